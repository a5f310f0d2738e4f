import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.Icon;

public class Utility
{
    /**
     * Builds the relative path from a directory to a target.
     * 
     * @param targetPath
     *            the file or directory to point at
     * @param basePath
     *            the directory the path starts from
     * @param pathSeparator
     *            the separator between the names of the path
     * @return the path from basePath to targetPath
     */
    public static String getRelativePath(String targetPath, String basePath, String pathSeparator)
    {
        // Both are resolved against the working directory and normalized first; base "site" and
        // target "home.html" give "../home.html".
        Path base = Path.of(basePath).toAbsolutePath().normalize();
        Path target = Path.of(targetPath).toAbsolutePath().normalize();
        // Turns the platform separator, such as \ on Windows, into the one asked for.
        return base.relativize(target).toString().replace(File.separator, pathSeparator);
    }

    /**
     * Writes the characters that XML reserves as entities.
     * 
     * @param text
     *            the text to put into a page
     * @return the text with &amp;, &lt;, &gt; and &quot; escaped
     */
    public static String escapeXml(String text)
    {
        // The & must go first, or the & of each entity added after it would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Gets the extension of a file's name.
     * 
     * @param file
     *            the file
     * @return the extension without its dot, or an empty string for a
     *         directory or a name without one
     */
    public static String getFileExtensionName(File file)
    {
        String name = file.getName();
        // The last dot counts: "b.tar.gz" gives "gz", while "README" and "a." give "".
        int index = name.lastIndexOf('.');
        if (file.isDirectory() || index == -1)
        {
            return "";
        }
        return name.substring(index + 1);
    }

    /**
     * Paints an icon into an image of its own size.
     * 
     * @param icon
     *            the icon to paint
     * @return the painted image
     */
    public static HashableBufferedImage iconToBufferedImage(Icon icon)
    {
        // ARGB keeps transparent pixels, so equal icons give equal images; a zero width or height
        // makes the constructor throw.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new HashableBufferedImage(image);
    }

    /**
     * Finds a free file name for path and extension.
     * 
     * @param path
     *            the file's path without extension
     * @param extension
     *            the extension without its dot
     * @return 0 if path.extension is free, else the smallest n from 1 on for
     *         which path_n.extension is free
     */
    public static int getFreeFileNameID(String path, String extension)
    {
        if (!new File(path + "." + extension).exists())
        {
            return 0;
        }
        int id = 1;
        // With icon_txt.png and icon_txt_1.png taken, path "icon_txt" and extension "png" give 2.
        while (new File(path + "_" + id + "." + extension).exists())
        {
            id++;
        }
        return id;
    }
}
