import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * An image that compares and hashes by its size and ARGB pixels, so that it
 * can serve as a key in a map.
 */
public class HashableBufferedImage
{
    public final BufferedImage image;

    /**
     * Wraps an image.
     * 
     * @param image
     *            the image to compare by its pixels
     */
    public HashableBufferedImage(BufferedImage image)
    {
        this.image = image;
    }

    private int[] pixels()
    {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof HashableBufferedImage))
        {
            return false;
        }
        HashableBufferedImage other = (HashableBufferedImage) obj;
        // Size is compared first: 2 by 3 and 3 by 2 images give pixel arrays of equal length that
        // may hold the same values.
        return image.getWidth() == other.image.getWidth() && image.getHeight() == other.image.getHeight()
                && Arrays.equals(pixels(), other.pixels());
    }

    @Override
    public int hashCode()
    {
        // Recomputed on each call, so an image changed while it is a map key is no longer found.
        return Arrays.hashCode(pixels());
    }
}
