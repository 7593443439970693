package parse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a stream and dispatches each byte to the registered items, those of higher priority first.
 * Items may be registered and unregistered while a byte is dispatched: an item unregistered then
 * doesn't get the byte, an item registered then gets the bytes after it.
 */
public class ScanReader
{
	private final InputStream in;

	private final List<Item> items = new ArrayList<Item>();

	private int changes = 0;

	private int offset = -1;


	public ScanReader(InputStream in)
	{
		this.in = in;
	}


	/**
	 * Returns the offset of the byte being dispatched (of the last one after {@link #readToEnd()}), -1
	 * before the first.
	 */
	public int getOffset()
	{
		return offset;
	}


	/**
	 * Registers an item, unless it is registered already.
	 */
	public void register(Item item)
	{
		if (items.contains(item))
		{
			return;
		}
		int index = items.size();
		while (index > 0 && items.get(index - 1).priority < item.priority)
		{
			--index;
		}
		items.add(index, item);
		++changes;
	}


	/**
	 * Unregisters an item.
	 */
	public void unregister(Item item)
	{
		if (items.remove(item))
		{
			++changes;
		}
	}


	/**
	 * Unregisters all items.
	 */
	public void unregisterAll()
	{
		items.clear();
		++changes;
	}


	/**
	 * Reads the stream to its end, dispatching each byte.
	 */
	public void readToEnd() throws IOException
	{
		byte[] buffer = new byte[8192];
		Item[] snapshot = new Item[0];
		int snapshotChanges = -1;
		int count;
		while ((count = in.read(buffer)) >= 0)
		{
			for (int i = 0; i < count; ++i)
			{
				++offset;
				if (snapshotChanges != changes)
				{
					snapshot = items.toArray(new Item[items.size()]);
					snapshotChanges = changes;
				}
				int dispatchChanges = changes;
				for (int j = 0; j < snapshot.length; ++j)
				{
					if (dispatchChanges == changes || items.contains(snapshot[j]))
					{
						snapshot[j].scan(buffer[i]);
					}
				}
			}
		}
	}
}
