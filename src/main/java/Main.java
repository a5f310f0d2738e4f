/*
 * Generates a static XHTML directory listing. It loads config.properties and style.css from the
 * working directory, falling back to classpath resources, then walks the base directory and writes
 * an index.xhtml into every folder with one table row per visible child. Each row's icon is
 * resolved through Icons.properties inside the Icons folder, first by exact relative path and then
 * by wildcard pattern; otherwise the system icon is rendered and reused or written as a new PNG.
 * The static fields must be filled in main before the walk, because the page writers and the icon
 * lookup all read them, and the icon mapping the walk extends is saved back at the end.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class Main
{
    public static final String DIRECTORY_ICON_NAME = "directory";
    public static final String DIRECTORY_ICON_FILENAME = "icon_directory.png";

    public static final String DIRECTORY_FOR_ICONS = "Icons";
    public static final String FILE_FOR_DESCRIPTIONS = "Descriptions.properties";
    public static final String FILE_FOR_ICONS = "Icons.properties";

    /**
     * Hides a name if it starts with an underscore (case matters) or if it equals index.xhtml, the
     * icon folder name or the description file name (case ignored). Icons.properties stays hidden
     * only because its whole folder is skipped.
     */
    public static final FileFilter filter = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            // do not include files or directories beginning with an underscore
            if (file.getName().startsWith("_"))
            {
                return false;
            }

            // skip the generated index files, the icon directory and the
            // description files
            if (file.getName().equalsIgnoreCase("index.xhtml"))
            {
                return false;
            }
            if (file.getName().equalsIgnoreCase(DIRECTORY_FOR_ICONS))
            {
                return false;
            }
            if (file.getName().equalsIgnoreCase(FILE_FOR_DESCRIPTIONS))
            {
                return false;
            }
            return true;
        }
    };

    /**
     * Root of the walk: icon keys are paths relative to it, and the icon folder lives directly
     * under it.
     */
    public static File baseFile;
    /**
     * Program configuration, read while writing page headers and when deciding whether to keep
     * mapped icons (newIcons).
     */
    private static Properties properties;
    /**
     * Icon mapping from a key to a file name inside the icon folder. A key is a relative path, the
     * word directory, or a wildcard pattern such as *.txt. The walk adds entries, and main writes
     * the mapping back afterwards.
     */
    private static Properties icons;
    /**
     * Stylesheet lines copied into every page; when the list is empty, pages get no style element
     * at all.
     */
    public static List<String> css = new ArrayList<>();

    // background picture
    private static File bgFile;

    public static void main(String[] args)
    {
        properties = new Properties();
        try
        {
            // The file in the working directory wins; the bundled resource is read only when this
            // fails.
            properties.load(new FileReader(new File("config.properties")));
        }
        catch (IOException e)
        {
            try
            {
                System.out.println(e.getMessage() + " ...loading default config");
                properties.load(Main.class.getClassLoader().getResourceAsStream("config.properties"));
            }
            catch (IOException f)
            {
                System.out.println(f.getMessage());
            }
        }

        /* Load the style. */
        try (BufferedReader br = new BufferedReader(new FileReader(new File("style.css"))))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Lines are kept verbatim and only indented later, so the stylesheet is never
                // parsed.
                css.add(line);
            }
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage() + " ...loading default style");
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(Main.class.getClassLoader().getResourceAsStream("style.css"))))
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    css.add(line);
                }
            }
            catch (IOException f)
            {
                System.out.println(f.getMessage());
            }
        }

        File dir;
        // use given path as first argument
        if (args.length >= 1)
        {
            // A command-line path takes precedence over the path property.
            dir = new File(args[0]);
        }
        else
        {
            // else use path from property
            dir = new File(properties.getProperty("path"));
        }
        baseFile = dir;

        // prepare the icon directory and copy the background picture into it
        File imageDir = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS);

        // A folder that exists but cannot be listed only produces a warning; processing continues.
        if (imageDir.exists())
        {
            File files[] = imageDir.listFiles();
            if (files == null)
            {
                System.out.println("ImageDirectory corrupted.");
            }
        }
        else
        {
            // Creating the folder here lets the background copy and any new icons be written into
            // it.
            imageDir.mkdir();
        }

        String background = properties.getProperty("background");
        bgFile = null;
        if (background != null)
        {
            File file = new File(background);
            if (file.exists())
            {
                try
                {
                    // The background keeps its source file name inside the icon folder, so pages
                    // in every depth can link to it relatively; REPLACE_EXISTING refreshes the
                    // copy on every run.
                    bgFile = new File(imageDir.getPath() + "/" + file.getName());
                    Files.copy(file.toPath(), bgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // A null bgFile makes pages omit the body background attribute.
                    if (!bgFile.exists())
                    {
                        bgFile = null;
                    }
                }
                catch (IOException e)
                {
                    bgFile = null;
                    System.out.println(e.getMessage());
                }
            }
        }

        // after file verification we can build paths
        File iconsFile = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/" + FILE_FOR_ICONS);
        // With no readable mapping the table stays empty, and every icon is then derived from
        // system icons.
        icons = new Properties();
        try
        {
            icons.load(new FileReader(iconsFile));
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }

        // A null parent marks the root, whose page gets an up link only when returnAtBaseDirectory
        // is set.
        iterateThroughDirectoryRecursively(baseFile, null);

        // we have to propagate back all changes
        try
        {
            // Subclass whose keys() enumerates the mapping in a fixed order instead of hash order.
            Properties sortedIcons = new Properties()
            {
                @Override
                public synchronized Enumeration<Object> keys()
                {
                    // Orders keys as follows: directory first, then keys without a dot, then keys
                    // with a dot, each group alphabetically. Example: {*.txt, docs, directory}
                    // gives directory, docs, *.txt.
                    TreeSet<Object> treeSet = new TreeSet<>(new Comparator<Object>()
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            // directory entry is always at first
                            if (o1.toString().equals(DIRECTORY_ICON_NAME))
                            {
                                return -1;
                            }
                            else if (o2.toString().equals(DIRECTORY_ICON_NAME))
                            {
                                return 1;
                            }
                            else
                            {
                                // A dotless key scores -1 and a dotted key scores 1, so the
                                // difference puts dotless keys before pattern keys.
                                int i1 = (o1.toString().contains(".") ? 1 : -1);
                                int i2 = (o2.toString().contains(".") ? 1 : -1);
                                if (i1 == i2)
                                {
                                    return o1.toString().compareTo(o2.toString());
                                }
                                else
                                {
                                    return i1 - i2;
                                }
                            }
                        }
                    });

                    treeSet.addAll(super.keySet());
                    return Collections.enumeration(treeSet);
                }
            };
            // The sorted copy is needed because icons itself has hash ordering.
            sortedIcons.putAll(icons);
            sortedIcons.store(new FileWriter(iconsFile), "Assigns each file its icon.");
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Scans for all folders beginning from dir recursively. Every
     * directory will generate an index.xhtml file with all nested files and
     * directories. The style or look will be specified in style.css file.
     * 
     * @param dir
     *            is a directory which files should be checked
     */
    public static void iterateThroughDirectoryRecursively(File dir, File parentDirectory)
    {
        // Null when dir is not a directory or cannot be read; the filter removes the generated and
        // reserved entries.
        File[] files = dir.listFiles(filter);
        if (files != null)
        {
            // read in description for subordinated files and directories
            Properties descriptions = new Properties();
            try
            {
                // Descriptions are keyed by child name. A missing file leaves the table empty, so
                // every row shows a dash.
                descriptions.load(new FileInputStream(new File(dir.getPath() + "/" + FILE_FOR_DESCRIPTIONS)));
            }
            catch (IOException e)
            {
                System.out.println(e.getMessage());
            }

            /*
             * Create new output file.
             */
            PrintStream out = indexFileCreate(dir, parentDirectory);

            // The list is a view over the array, so sorting reorders files in place.
            List<File> list = Arrays.asList(files);
            // Puts directories first and compares within each kind by File.compareTo on the path.
            // Example: dir a, files c and b.txt gives a, b.txt, c.
            Collections.sort(list, new Comparator<File>()
            {
                public int compare(File o1, File o2)
                {
                    if (o1.isDirectory() == o2.isDirectory())
                    {
                        return o1.compareTo(o2);
                    }
                    else
                    {
                        if (o1.isDirectory() && !o2.isDirectory())
                        {
                            return -1;
                        }
                        else
                        {
                            return 1;
                        }
                    }
                }
            });

            /*
             * Add entry to output file and iterate through subdirectories
             */
            for (File file : list)
            {
                String description = (String) descriptions.get(file.getName());

                // The entry is written before recursing, so a subfolder's own page is produced
                // while this page's stream is still open.
                indexFileAddEntry(file, dir, description, out);

                if (file.isDirectory())
                {
                    // Passing dir lets the child page link back to this folder's index.
                    iterateThroughDirectoryRecursively(file, dir);
                }
            }
            // Closed only after all rows and all nested folders are done.
            indexFileClose(out);
        }
        else
        {
            System.out.println("Either directory " + dir.getPath() + " does not exist or is not a directory.");
        }
    }

    public static PrintStream indexFileCreate(File directory, File parentDirectory)
    {
        PrintStream out = null;
        try
        {
            // Any existing index.xhtml in the folder is overwritten.
            out = new PrintStream(new FileOutputStream(directory.getPath() + "/index.xhtml"));

            out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
            out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
            out.println(" <head>");
            out.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
            // A meta tag is written only when its property is present and non-empty, and the value
            // goes in as it stands.
            if (properties.containsKey("description") && properties.get("description") != null
                    && !properties.get("description").toString().isEmpty())
            {
                out.println("<meta name=\"description\" content=\"" + properties.get("description") + "\" />");
            }
            if (properties.containsKey("keywords") && properties.get("keywords") != null
                    && !properties.get("keywords").toString().isEmpty())
            {
                out.println("<meta name=\"keywords\" content=\"" + properties.get("keywords") + "\" />");
            }
            if (properties.containsKey("author") && properties.get("author") != null
                    && !properties.get("author").toString().isEmpty())
            {
                out.println("<meta name=\"author\" content=\"" + properties.get("author") + "\" />");
            }
            // The folder name is escaped so that characters such as & or < keep the markup well
            // formed.
            out.println("  <title>Index of " + Utility.escapeXml(directory.getName()) + "</title>");
            if (!css.isEmpty())
            {
                out.println("  <style>");
                for (String line : css)
                {
                    out.println("  " + line);
                }
                out.println("  </style>");
            }
            out.println(" </head>");
            if (bgFile != null)
            {
                // The background path is made relative to the page's own folder with / separators,
                // so a nested page refers upward to the icon folder.
                String bg = Utility.getRelativePath(bgFile.getPath(), directory.getPath(), "/");
                out.println(" <body background=\"" + bg + "\">");
            }
            else
            {
                out.println(" <body>");
            }
            out.println("<h1>Index of " + Utility.escapeXml(directory.getName()) + "</h1>");
            out.println("<table>");
            out.print("<tr>");
            out.print("<th>Icon</th>");
            out.print("<th>Name</th>");
            out.print("<th>Last modified</th>");
            out.print("<th>Size</th>");
            out.print("<th>Description</th>");
            out.print("</tr>");
            out.print("<tr>");
            out.print("<th colspan=\"5\"><hr></hr></th>");
            out.print("</tr>");
            out.println();
            // Boolean.valueOf gives false when the property is missing and true only for the text
            // true in any letter case.
            Boolean showItAtBase = Boolean.valueOf(properties.getProperty("returnAtBaseDirectory"));
            // Non-root pages always get an up row; the root gets one only when the flag is set.
            if (parentDirectory != null || showItAtBase)
            {
                out.print("<tr>");
                out.print("<td>-</td>");

                String url;
                if (showItAtBase && parentDirectory == null)
                {
                    // At the root the configured URL is made relative to the root folder.
                    url = Utility.getRelativePath(properties.getProperty("returnAtBaseDirectoryURL"), directory.getPath(),
                            "/");
                }
                else
                {
                    // Elsewhere the up link targets the parent folder's generated index page.
                    File path = new File(parentDirectory.getPath() + "/index.xhtml");
                    url = Utility.getRelativePath(path.getPath(), directory.getPath(), "/");
                }
                out.print("<td>");
                out.print("<a href=\"" + url + "\">");
                out.print("<b>..</b>");
                out.print("</a>");
                out.print("</td>");
                out.print("<td>-</td>");
                out.print("<td>-</td>");
                out.print("<td>-</td>");
                out.println("</tr>");
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println(e.getMessage());
            // A stream that discards output lets callers keep writing rows and closing without
            // null checks; this folder gets no page, but its subfolders are still processed.
            out = new PrintStream(OutputStream.nullOutputStream());
        }
        return out;
    }

    public static void indexFileAddEntry(File file, File dir, String description, PrintStream out)
    {
        /*
         * Add entry to output file
         */
        out.print("<tr>");

        // createOrGetIcon may create a new icon file and mapping entry as a side effect; the
        // result is made relative to the page's folder and escaped.
        String url = Utility.escapeXml(Utility.getRelativePath(createOrGetIcon(file).getPath(), dir.getPath(), "/"));
        out.print("<td class=\"icon\">");
        // The alt text shows the extension in brackets.
        out.print("<img src=\"" + url + "\" alt=\"[" + Utility.escapeXml(Utility.getFileExtensionName(file))
                + "]\"></img>");
        out.print("</td>");

        File path = file;
        // For a file, the size column shows its length in bytes.
        long size = file.length();
        if (file.isDirectory())
        {
            // A folder links to its generated index page and reports its count of visible children
            // instead of a byte size. Example: three children, one named _tmp, gives 2.
            path = new File(file.getPath() + "/index.xhtml");
            File[] children = file.listFiles(filter);
            size = (children == null) ? 0 : children.length;
        }
        url = Utility.escapeXml(Utility.getRelativePath(path.getPath(), dir.getPath(), "/"));
        out.print("<td class=\"name\">");
        out.print("<a href=\"" + url + "\">");
        out.print(Utility.escapeXml(file.getName()));
        out.print("</a>");
        out.print("</td>");

        // Medium date and time style in the default locale, so the text depends on the machine
        // running the tool.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String date = dateFormat.format(new Date(file.lastModified()));
        out.print("<td class=\"date\">");
        out.print(date);
        out.print("</td>");

        out.print("<td class=\"size\">");
        // English grouping keeps sizes uniform across locales, e.g. 1234567 becomes 1,234,567.
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        out.print(nf.format(size));
        out.print("</td>");
        out.print("<td class=\"desc\">");
        // A description is written without escaping; a missing or empty one shows as a dash.
        if (description == null || description.isEmpty())
        {
            out.print("-");
        }
        else
        {
            out.print(description);
        }
        out.print("</td>");
        out.println("</tr>");
    }

    public static void indexFileClose(PrintStream out)
    {
        // Writes the closing rule and tags, then closes the stream; call it once per page, after
        // its last entry.
        out.println("<tr><th colspan=\"5\"><hr></hr></th></tr>");
        out.println("</table>");
        out.println(" </body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Cache from a rendered icon image to its file in the icon folder. It is built lazily from the
     * mapping and extended each time writeIcon saves a new icon.
     */
    public static Map<HashableBufferedImage, File> images;

    /**
     * Always fill in the images if they were not previously initialized.
     * 
     * @return all known icon images mapped to their files
     */
    private static Map<HashableBufferedImage, File> getAllIcons()
    {
        // Built once from the mapping as it stands at the first call; entries added to icons later
        // reach the cache only through writeIcon.
        if (images == null)
        {
            images = new HashMap<>();
            for (Map.Entry<Object, Object> icon : icons.entrySet())
            {
                String path = icon.getValue().toString();
                File iconFile = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/" + path);
                try
                {
                    HashableBufferedImage bi = new HashableBufferedImage(ImageIO.read(iconFile));
                    images.put(bi, iconFile);
                }
                catch (IOException e)
                {
                    // An unreadable icon file is reported and left out of the cache; the other
                    // icons are still loaded.
                    new IOException("Cant read input file: " + iconFile, e).printStackTrace();
                }
            }
        }
        return images;
    }

    /**
     * Matches a given text for a pattern string.
     * 
     * @param text
     *            the text to be matched with mask
     * @param mask
     *            the pattern to be matched with text
     * @return true if pattern matched with text else false
     */
    public static boolean match(String text, String mask)
    {
        // The limit -1 keeps empty leading and trailing pieces, so *.txt splits into an empty
        // string and .txt. A mask with no star must equal the text exactly.
        String[] sections = mask.split("\\*", -1);
        if (sections.length == 1)
        {
            return text.equals(mask);
        }
        else
        {
            // Both anchored ends are checked first, because the loop below only tests that the
            // sections occur in order.
            if (!text.startsWith(sections[0]) || !text.endsWith(sections[sections.length - 1]))
            {
                return false;
            }
            for (String section : sections)
            {
                int index = text.indexOf(section);
                if (index == -1)
                {
                    return false;
                }
                else
                {
                    // Cutting the text after each found section forces later sections to appear
                    // after earlier ones. Example: docs/a.txt against *.txt matches the empty
                    // section at 0, then .txt, so the result is true.
                    text = text.substring(index + section.length());
                }
            }
            return true;
        }
    }

    public static String findPattern(String file)
    {
        // a key for the file itself comes before the patterns
        if (icons.containsKey(file))
        {
            // An exact relative-path key overrides every pattern.
            return icons.getProperty(file);
        }
        // keys with fewer dots are tried first
        Properties sortedIcons = new Properties()
        {
            @Override
            public synchronized Enumeration<Object> keys()
            {
                TreeSet<Object> treeSet = new TreeSet<>(new Comparator<Object>()
                {
                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        // Counts dots by split pieces: *.gz counts 1 and *.tar.gz counts 2, so
                        // *.gz is tried first. Ties are broken alphabetically.
                        int c1 = o1.toString().split("\\.").length - 1;
                        int c2 = o2.toString().split("\\.").length - 1;
                        if (c1 == c2)
                        {
                            return o1.toString().compareTo(o2.toString());
                        }
                        else
                        {
                            return c1 - c2;
                        }
                    }
                });

                treeSet.addAll(super.keySet());
                return Collections.enumeration(treeSet);
            }
        };
        sortedIcons.putAll(icons);
        Enumeration<Object> e = sortedIcons.keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            // Keys without a star, such as directory, match here only on exact equality.
            if (match(file, key.toString()))
            {
                // The first matching key in that order wins; an empty string means that nothing
                // matched.
                return icons.get(key).toString();
            }
        }
        return "";
    }

    /**
     * Gets or creates an icon according to given file.
     * 
     * @param file
     *            directory or simple file.
     * @return Icon file
     */
    public static File createOrGetIcon(File file)
    {
        // Key used for exact mapping entries: the file's path relative to the base, with /
        // separators, e.g. docs/a.pdf.
        String key = Utility.getRelativePath(file.getPath(), baseFile.getPath(), "/");

        // test file name extension or use the same name as for directory icon
        String extension = Utility.getFileExtensionName(file);
        String iconFileName;
        // Any name without an extension, folder or not, is handled as a directory. It falls back
        // to the directory entry or to icon_directory.png when no pattern matches.
        if (extension.isEmpty())
        {
            extension = DIRECTORY_ICON_NAME;
            iconFileName = findPattern(key);
            if (iconFileName.isEmpty())
            {
                iconFileName = icons.getProperty(DIRECTORY_ICON_NAME, DIRECTORY_ICON_FILENAME);
            }
        }
        else
        {
            // May be empty when no key matches; the existence check below then treats the icon as
            // unmapped.
            iconFileName = findPattern(key);
        }

        // With an empty name this points at the icon folder itself, which is why the check below
        // also tests for an empty name.
        File iconFile = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/" + iconFileName);
        // use actual system icon
        FileSystemView view = FileSystemView.getFileSystemView();
        Icon icon = view.getSystemIcon(file);
        // The rendered system icon is both the comparison key against known icons and the image
        // saved when a new icon is needed.
        HashableBufferedImage bi = Utility.iconToBufferedImage(icon);

        // if looking in icons file gives information about file existence
        if (!iconFileName.isEmpty() && iconFile != null && iconFile.exists())
        {
            // With newIcons set, a mapped icon is replaced by a newly written one when the system
            // image is not among the known icons.
            boolean newIcons = Boolean.parseBoolean(properties.getProperty("newIcons"));
            if (newIcons)
            {
                if (!getAllIcons().containsKey(bi))
                {
                    // would happen if name of files suggests their specific
                    // icons but they are not compatible
                    return writeIcon(key, extension, bi);
                }
            }
            // icon is similar or empty icon with same filetype was previously
            // used
            return iconFile;
        }
        else
        {
            // search for icon with same data
            iconFile = getAllIcons().get(bi);

            if (iconFile != null && iconFile.exists())
            {
                // add entry to icon file
                if (extension.equals(DIRECTORY_ICON_NAME))
                {
                    // For directories only an existing directory entry is redirected; for
                    // extensions a *.ext entry is added only when none exists, so configured
                    // patterns stay untouched.
                    if (icons.containsKey(extension))
                    {
                        icons.put(extension, iconFile.getName());
                    }
                }
                else
                {
                    if (!icons.containsKey("*." + extension))
                    {
                        icons.put("*." + extension, iconFile.getName());
                    }
                }
                return iconFile;
            }
            else
            {
                // No mapping and no matching image: the system image is saved as a new icon.
                return writeIcon(key, extension, bi);
            }
        }
    }

    private static File writeIcon(String key, String extension, HashableBufferedImage bi)
    {
        // Base name icon_ plus the extension, or icon_directory for names without an extension.
        String path = baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/icon_" + extension;
        int id = Utility.getFreeFileNameID(path, "png");
        File iconFile;
        // if the plain name is already taken -> add new entry for this key
        if (id > 0)
        {
            // When the plain name is taken, a numbered file is created and only this exact key
            // points to it. Example: id 2 for docs/a.pdf gives icon_pdf_2.png.
            path += "_" + id + ".png";
            iconFile = new File(path);
            icons.put(key, iconFile.getName());
        }
        else
        {
            path += ".png";
            iconFile = new File(path);
            // With the plain name free, the general entry is set: directory for names without an
            // extension, otherwise *.ext.
            if (extension.equals(DIRECTORY_ICON_NAME))
            {
                icons.put(extension, iconFile.getName());
            }
            else
            {
                icons.put("*." + extension, iconFile.getName());
            }
        }

        try
        {
            // After saving, the image is added to the cache so later identical images reuse this
            // file. If the write fails, the mapping entry and the returned File remain anyway.
            ImageIO.write(bi.image, "png", iconFile);
            getAllIcons().put(bi, iconFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return iconFile;
    }
}
