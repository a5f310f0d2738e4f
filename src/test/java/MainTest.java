/*
 * Runs the program in a child JVM against a small tree rebuilt for each test, then reads back the
 * pages, icon files and settings it leaves. makeTree lays out the tree, run starts Main with the
 * temporary directory as its working directory, and page, row and icons read the results. Because
 * config.properties and style.css are read from that working directory, a test writes or deletes
 * them before the run that should see them. matchesPatterns instead calls Main's static methods
 * inside this JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, in a temporary working directory that
 * holds the tree "site", and reads the pages and files it writes.
 */
public class MainTest
{
    /**
     * JUnit makes a new directory for each test and removes it afterwards, so no test sees files
     * from another.
     */
    @TempDir
    Path tmp;

    Path site;

    @BeforeEach
    public void makeTree() throws Exception
    {
        // Names starting with "_", a name without extension, one with a double extension and one
        // holding "&" give each listing rule something to act on.
        site = tmp.resolve("site");
        Files.createDirectories(site.resolve("docs"));
        Files.createDirectories(site.resolve("_private"));
        Files.writeString(site.resolve("a.txt"), "hello");
        Files.writeString(site.resolve("b.tar.gz"), "gz");
        Files.writeString(site.resolve("README"), "readme");
        Files.writeString(site.resolve("Q&A.txt"), "q");
        // Gives a description to a.txt only, so b.tar.gz shows the fallback text.
        Files.writeString(site.resolve("Descriptions.properties"), "a.txt=Alpha\n");
        Files.writeString(site.resolve("docs/c.txt"), "c");
        Files.writeString(site.resolve("docs/_draft.txt"), "d");
        Files.writeString(site.resolve("_private/secret.txt"), "s");
    }

    private String run(String config, String... args) throws Exception
    {
        // A null config leaves any config.properties from an earlier run in place, so its settings
        // still apply.
        if (config != null)
        {
            Files.writeString(tmp.resolve("config.properties"), config);
        }
        // Uses the test's own java binary and class path so that Main and its libraries are found.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout and reading it all before waitFor keeps the child from
        // blocking on a full pipe and puts every message into the failure text.
        Process process = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private String page(String directory) throws Exception
    {
        return Files.readString(site.resolve(directory).resolve("index.xhtml"));
    }

    /**
     * Returns "" when no line links the name, so assertEquals("", ...) checks that an entry is
     * absent.
     */
    private String row(String page, String name)
    {
        return page.lines().filter(line -> line.contains(">" + name + "</a>")).findFirst().orElse("");
    }

    private Properties icons() throws Exception
    {
        Properties icons = new Properties();
        icons.load(new FileReader(site.resolve("Icons/Icons.properties").toFile()));
        return icons;
    }

    @Test
    public void indexesTree() throws Exception
    {
        // The second run checks that the program skips the index.xhtml and Icons folder written by
        // the first.
        run(null, "site");
        run(null, "site");
        String base = page(".");
        assertTrue(Files.exists(site.resolve("docs/index.xhtml")));
        assertFalse(Files.exists(site.resolve("_private/index.xhtml")));
        assertTrue(base.indexOf(">docs</a>") < base.indexOf(">README</a>"));
        for (String hidden : new String[] { "_private", "index.xhtml", "Icons", "Descriptions.properties" })
        {
            assertEquals("", row(base, hidden));
        }
        assertTrue(row(base, "docs").contains("<a href=\"docs/index.xhtml\">"));
        assertTrue(row(base, "docs").contains("<td class=\"size\">1</td>"));
        assertTrue(row(base, "a.txt").contains("<td class=\"size\">5</td>"));
        // Splitting on "<tr>" and subtracting 1 counts the rows on that line; it must be exactly
        // one.
        assertEquals(1, row(page("docs"), "c.txt").split("<tr>").length - 1);
        assertTrue(base.contains("<a href=\"Q&amp;A.txt\">Q&amp;A.txt</a>"));

        // a page that cannot be written is left out, the others still are
        Files.delete(site.resolve("index.xhtml"));
        // A directory in place of the base page makes its write fail; the run must still exit 0
        // and write the docs page in full.
        Files.createDirectory(site.resolve("index.xhtml"));
        Files.delete(site.resolve("docs/index.xhtml"));
        run(null, "site");
        assertTrue(page("docs").endsWith("</html>\n"));

        // A missing directory is reported, yet run still expects exit code 0.
        String output = run(null, "missing");
        assertTrue(output.contains("Either directory missing does not exist or is not a directory."));
        assertFalse(Files.exists(tmp.resolve("missing/index.xhtml")));
    }

    @Test
    public void showsDescriptions() throws Exception
    {
        run(null, "site");
        assertTrue(row(page("."), "a.txt").endsWith("<td class=\"desc\">Alpha</td></tr>"));
        assertTrue(row(page("."), "b.tar.gz").endsWith("<td class=\"desc\">-</td></tr>"));
    }

    @Test
    public void readsSettingsAndStyle() throws Exception
    {
        Files.writeString(tmp.resolve("style.css"), "td { color: red; }\n");
        // The path comes from the config here, so no argument is passed.
        run("path=site\ndescription=Files\nkeywords=k1\nauthor=Me\n");
        String base = page(".");
        assertTrue(base.contains("<meta name=\"description\" content=\"Files\" />"));
        assertTrue(base.contains("<meta name=\"keywords\" content=\"k1\" />"));
        assertTrue(base.contains("<meta name=\"author\" content=\"Me\" />"));
        // The style sheet's text is expected inline, each line indented by two spaces.
        assertTrue(base.contains("<style>\n  td { color: red; }\n  </style>"));

        Files.delete(tmp.resolve("style.css"));
        Files.delete(tmp.resolve("config.properties"));
        // With both files gone, the page falls back to its built-in style and leaves out the
        // optional meta tags.
        run(null, "site");
        base = page(".");
        assertFalse(base.contains("<meta name=\"author\""));
        assertTrue(base.contains("  td.size { text-align: right; }"));
    }

    @Test
    public void keepsIcons() throws Exception
    {
        run(null, "site");
        Properties icons = icons();
        assertEquals("icon_directory.png", icons.get("directory"));
        assertEquals("icon_txt.png", icons.get("*.txt"));
        assertEquals("icon_txt.png", icons.get("*.gz"));
        assertTrue(row(page("docs"), "c.txt").contains("<img src=\"../Icons/icon_txt.png\""));
        // Counted so the next run can be shown to add no icon files.
        int files = site.resolve("Icons").toFile().list().length;

        run(null, "site");
        assertEquals(files, site.resolve("Icons").toFile().list().length);

        // Replacing the stored picture with a blank 3 by 3 image means the .txt icon no longer
        // matches any saved file, so newIcons must write a new one numbered with the "_1" suffix.
        BufferedImage picture = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(picture, "png", site.resolve("Icons/icon_txt.png").toFile());
        run("newIcons=true\n", "site");
        assertEquals(files + 1, site.resolve("Icons").toFile().list().length);
        // docs/c.txt is the first .txt file met: directories come first
        assertEquals("icon_txt_1.png", icons().get("docs/c.txt"));
        // config.properties still holds newIcons=true from the previous run.
        run(null, "site");
        assertTrue(row(page("docs"), "c.txt").contains("<img src=\"../Icons/icon_txt_1.png\""));
    }

    @Test
    public void linksBackgroundAndParents() throws Exception
    {
        Files.writeString(tmp.resolve("bg.png"), "picture");
        run("background=bg.png\nreturnAtBaseDirectory=true\nreturnAtBaseDirectoryURL=home.html\n", "site");
        assertTrue(Files.exists(site.resolve("Icons/bg.png")));
        assertTrue(page(".").contains("<body background=\"Icons/bg.png\">"));
        assertTrue(page("docs").contains("<body background=\"../Icons/bg.png\">"));
        assertTrue(page("docs").contains("<a href=\"../index.xhtml\"><b>..</b></a>"));
        // At the base page the ".." link leads to the configured URL, resolved relative to the
        // site directory.
        assertTrue(page(".").contains("<a href=\"../home.html\"><b>..</b></a>"));

        run("returnAtBaseDirectory=false\n", "site");
        assertFalse(page(".").contains("<b>..</b>"));
    }

    @Test
    public void matchesPatterns() throws Exception
    {
        assertTrue(Main.match("a.txt", "a.txt"));
        assertTrue(Main.match("docs/a.txt", "*.txt"));
        assertTrue(Main.match("docs/a.txt", "docs/*"));
        assertTrue(Main.match("docs/a.txt", "docs/*.txt"));
        assertFalse(Main.match("docs/a.png", "*.txt"));
        assertFalse(Main.match("b.txt", "a.txt"));
        assertFalse(Main.match("a.txt.bak", "*.txt"));
        assertFalse(Main.match("old/docs/a.txt", "docs/*"));

        // keys with fewer dots are tried first
        Files.createDirectories(tmp.resolve("empty/Icons"));
        Files.writeString(tmp.resolve("empty/Icons/Icons.properties"), "*.tar.gz=targz.png\n*.gz=gz.png\n");
        // Runs in this JVM on a tree whose Icons.properties is already written, so findPattern
        // afterwards uses these two keys.
        Main.main(new String[] { tmp.resolve("empty").toString() });
        // b.tar.gz matches both keys; "*.gz" has one dot against two, so it is tried first and
        // wins.
        assertEquals("gz.png", Main.findPattern("b.tar.gz"));
        assertEquals("", Main.findPattern("b.txt"));
    }
}
