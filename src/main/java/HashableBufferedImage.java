import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * An image that compares and hashes by its size and ARGB pixels, so that it
 * can serve as a key in a map.
 */
public class HashableBufferedImage
{
    public final BufferedImage image;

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
        BufferedImage other = ((HashableBufferedImage) obj).image;
        return image.getWidth() == other.getWidth() && image.getHeight() == other.getHeight()
                && Arrays.equals(pixels(), ((HashableBufferedImage) obj).pixels());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(pixels());
    }
}
