package solmemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap scaler class.
 * 
 */
public final class BitmapScaler
{
    public final int originalHeight;
    public final int originalWidth;
    private final Bitmap bitmap;
    private final byte[] originalData;

    private int offsetX = 0;
    private int offsetY = 0;
    private int width;
    private int height;
    private float scale = 1;


    /**
     * Construct a new {@link BitmapScaler} from the given byte array.
     * 
     * @param data
     *            The byte array holding the bitmap data.
     */
    public BitmapScaler(byte[] data)
    {
        originalData = data;
        // decodeByteArray returns null for undecodable data, which is turned into an exception
        // here.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
        {
            throw new IllegalArgumentException("Could not decode image data.");
        }

        originalWidth = width = bitmap.getWidth();
        originalHeight = height = bitmap.getHeight();
    }


    /**
     * Scale the bitmap to fit into a box with given width and height.
     * 
     * @param width
     *            The maximum width of the scaled bitmap.
     * @param height
     *            The maximum height of the scaled bitmap.
     */
    public void scaleToFit(int width, int height)
    {
        if (this.width > width || this.height > height)
        {
            // Keeps the aspect ratio and never enlarges. For example, 400x200 into 100x100 gives
            // scale 0.25, i.e. 100x50. A smaller image keeps scale 1.
            scale = Math.min((float) width / (float) this.width, (float) height / (float) this.height);
        }
    }


    /**
     * Get the scaled bitmap's data.
     * 
     * @return A byte array containing the bitmap data as PNG.
     */
    public byte[] toPngBytes()
    {
        final Bitmap perfectlyScaledBitmap;
        // The matrix scales the selected region with filtering. Without scaling or cropping, the
        // input bytes are returned as given, in their own format rather than as PNG.
        if (scale < 1)
        {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            perfectlyScaledBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height, matrix, true);
        }
        else if (width < originalWidth || height < originalHeight)
        {
            perfectlyScaledBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
        }
        else
        {
            // no modification necessary
            return originalData;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        perfectlyScaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }
}
