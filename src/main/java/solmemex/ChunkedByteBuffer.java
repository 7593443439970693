package solmemex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds an in-memory representation of data.
 * <p>
 * This works like a simple ByteArrayOutputStream, but creates a chain of new byte arrays with a fixed size automatically instead of increasing the capacity of a single byte array as
 * necessary.
 * </p>
 * <p>
 * This has some disadvantages, for example you need memory for the chunk references, and the last chunk will usually not be full.
 * </p>
 * 
 */
public final class ChunkedByteBuffer
{
    /**
     * The size of the small byte arrays we're using.
     */
    private final int chunkSize;
    /**
     * The list of all allocated small arrays.
     */
    private final List<byte[]> chunks = new LinkedList<byte[]>();
    /**
     * The current chunk we're writing to.
     */
    private byte[] current;
    /**
     * The position within the current chunk.
     */
    private int position = 0;


    /**
     * Create a new buffer with the given chunk size.
     * 
     * @param chunkSize
     *            The size of each chunk.
     */
    public ChunkedByteBuffer(int chunkSize)
    {
        // A chunkSize of 0 would make write loop forever, because every new chunk would already be
        // full and len would never shrink.
        if (chunkSize <= 0)
        {
            throw new IllegalArgumentException("capacity must be greater than 0 (" + chunkSize + " <= 0)");
        }
        this.chunkSize = chunkSize;
        // There is always at least one chunk, so current is never null and size() is never
        // negative.
        allocateChunk();
    }


    /**
     * Allocates a new chunk and sets {@link #position} to 0.
     */
    private void allocateChunk()
    {
        current = new byte[chunkSize];
        chunks.add(current);
        position = 0;
    }


    /**
     * Write a given value to the buffer. This will increase the size of the buffer if necessary.
     * 
     * @param buf
     *            The array to get the data from.
     * @param offset
     *            The offset from where to get the data.
     * @param len
     *            The amount of data to read.
     * @return This {@link ChunkedByteBuffer} for daisy-chaining.
     */
    public ChunkedByteBuffer write(byte[] buf, int offset, int len)
    {
        int chunkSize = this.chunkSize;

        // split the incoming data over as many chunks as needed
        do
        {
            // Chunks are allocated only when the next write needs room. A full last chunk
            // therefore stays the tail with position equal to chunkSize, which size() relies on. A
            // len of 0 still runs once and may allocate an empty chunk.
            if (position == chunkSize)
            {
                // this chunk is full, we need a new one
                allocateChunk();
            }
            // Example: chunkSize 4, position 3, len 6. This copies 1 byte here, then 4 into a new
            // chunk, then the last 1 into a third chunk.
            int l = Math.min(len, chunkSize - position);
            System.arraycopy(buf, offset, current, position, l);
            len -= l;
            position += l;
            offset += l;
        }
        while (len > 0);
        return this;
    }


    /**
     * Create a byte array from the buffers data.
     * 
     * @return A new byte array with the buffer's content and a length of the buffer's size.
     */
    public byte[] toByteArray()
    {
        int pos = 0;
        byte[] res = new byte[size()];
        for (Iterator<byte[]> it = chunks.iterator(); it.hasNext();)
        {
            byte[] chunk = it.next();
            // Every chunk before the last is full. Only the last chunk contributes position bytes,
            // e.g. 3 chunks of 4 with position 1 give 9 bytes.
            System.arraycopy(chunk, 0, res, pos, it.hasNext() ? chunkSize : position);
            pos += chunkSize;
        }
        return res;
    }


    /**
     * Returns the size of the data within the buffer.
     * 
     * @return The size of the data.
     */
    public int size()
    {
        // just return the position within the last chunk and add the capacity of the previous ones
        return (chunks.size() - 1) * chunkSize + position;
    }


    @Override
    public String toString()
    {
        // A single chunk is decoded without copying. Both paths use the platform default charset.
        if (chunks.size() == 1)
        {
            return new String(current, 0, position);
        }
        else
        {
            return new String(toByteArray());
        }
    }

}
