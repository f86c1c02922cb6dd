/*
 * Checks XMLFileAppender and XMLFileSplitter by writing small XML files into a temporary folder,
 * running the tool, and reading the results back with DOM and XPath. The appender test expects the
 * XML files below each subdirectory to be embedded under elements named after their directories
 * and files, with comments kept and text escaped again. The splitter tests cover splitting by size
 * and by level, a parse failure, a bare file name, and a level that no element reaches.
 */
package oracle.sysman.emfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLFilesTest {

    /**
     * Each test gets a fresh root, so files() sees only what that test and the tool wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final XPath xpath = XPathFactory.newInstance().newXPath();

    /**
     * Parent directories are made first, so nested names such as "conf/servers/s1.xml" work; UTF-8
     * is the parser's default for a file without a declaration.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private Document parse(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder.getRoot(), name));
    }

    /**
     * Sorted, because File.list gives no order and the assertions compare lists.
     */
    private String[] files() {
        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void appendEmbedsTheXMLFilesBelowEachSubdirectory() throws Exception {
        write("conf/skipped.xml", "<skipped/>");
        write("conf/servers/s1.xml", "<server name=\"s1\"><!-- primary --><host>alpha &amp; &lt;beta&gt;</host></server>");
        write("conf/servers/extra/s2.xml", "<server name=\"s2\"><host>gamma</host></server>");

        new XMLFileAppender(folder.getRoot().getPath()).append();

        // The appender writes conf.xml beside the conf directory, with conf as its root element.
        Document document = parse("conf.xml");
        // The escaped text in s1.xml parses back to "alpha & <beta>" only if the appender escaped
        // it again when writing.
        assertEquals("alpha & <beta>", xpath.evaluate("/conf/servers/s1/server[@name='s1']/host", document));
        assertEquals(" primary ", xpath.evaluate("/conf/servers/s1/server/comment()", document));
        // Each embedded file is marked by a comment in its directory's element, here " s1.xml
        // start ".
        assertEquals(" s1.xml start ", xpath.evaluate("/conf/servers/comment()", document));
        assertEquals("gamma", xpath.evaluate("/conf/servers/extra/s2/server[@name='s2']/host", document));
        // skipped.xml lies directly in conf rather than in a subdirectory of it, so it is expected
        // to be left out.
        assertEquals("0", xpath.evaluate("count(//skipped)", document));
    }

    @Test
    public void splitBySizeWritesNumberedPartsThatCloseAndReopenTheirAncestors() throws Exception {
        StringBuilder xml = new StringBuilder("<catalog version=\"2\"><group name=\"g\">");
        for (int i = 0; i < 6; i++) {
            xml.append("<item>").append(i).append("</item>");
        }
        File file = write("data.xml", xml.append("</group></catalog>").toString());

        // The smallest size splits at every element end, the root's too.
        new XMLFileSplitter(file.getPath(), 1L, true).split();

        // removeOriginal is true, so a successful split deletes data.xml.
        assertFalse(file.exists());
        StringBuilder items = new StringBuilder();
        int part = 1;
        // Parts are numbered from 1 with no gaps, so the loop stops at the first missing number
        // and leaves part at one past the last part.
        for (; new File(folder.getRoot(), "data_" + part + ".xml").exists(); part++) {
            Document document = parse("data_" + part + ".xml");
            // Every part must repeat its ancestors with their attributes, here catalog with
            // version 2 and group with name g.
            assertEquals("2", xpath.evaluate("/catalog/@version", document));
            // The string value of a node set is the text of its first node, so "012345" results
            // only if the items 0 to 5 each start a part, in order.
            items.append(xpath.evaluate("/catalog/group[@name='g']/item", document));
        }
        assertEquals("012345", items.toString());
        // The folder holds part - 1 files, so it contains nothing but the parts.
        assertEquals(part - 1, files().length);
    }

    @Test
    public void splitFailingToParseKeepsTheOriginal() throws Exception {
        // The elements are never closed, so parsing fails before the split completes.
        File file = write("data.xml", "<catalog><group><item>1</item><item>2</item>");

        try {
            new XMLFileSplitter(file.getPath(), 1L, true).split();
            fail();
        }
        catch (SAXException expected) {
        }
        // The original stays even though removeOriginal is true.
        assertTrue(file.exists());
    }

    @Test
    public void splitByLevelWritesPartsNamedAfterTheirElements() throws Exception {
        File file = write("lv.xml", "<root><section name=\"s1\"><entry>one</entry></section>"
                + "<section name=\"s2\"><!-- c --><note>two</note></section>"
                + "<section name=\"s3\"><entry>three</entry></section></root>");

        // An int argument selects the level constructor, whereas the 1L above selects the size
        // constructor; level 3 is the entry and note elements.
        new XMLFileSplitter(file.getPath(), 3, true).split();

        // A part is named after the file and its element, and a repeated element name gets a
        // number, here lv_entry_3.xml for the second entry.
        assertEquals(Arrays.asList("lv_entry.xml", "lv_entry_3.xml", "lv_note.xml"), Arrays.asList(files()));
        assertEquals("one", xpath.evaluate("/root/section[@name='s1']/entry", parse("lv_entry.xml")));
        assertEquals("two", xpath.evaluate("/root/section[@name='s2']/note", parse("lv_note.xml")));
        assertEquals("three", xpath.evaluate("/root/section[@name='s3']/entry", parse("lv_entry_3.xml")));
    }

    @Test
    public void splitWritesThePartsOfABareFileNameInTheWorkingDirectory() throws Exception {
        // No directory is given, so the parts land in the working directory rather than in the
        // temporary folder.
        String[] names = { "bare-split.xml", "bare-split_a.xml", "bare-split_b.xml" };
        Files.write(new File(names[0]).toPath(), "<root><a>1</a><b>2</b></root>".getBytes("UTF-8"));
        // The finally block deletes all three names from the working directory even when an
        // assertion fails, since the temporary folder does not cover them.
        try {
            new XMLFileSplitter(names[0], 2, true).split();

            assertFalse(new File(names[0]).exists());
            assertEquals("2", xpath.evaluate("/root/b", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(names[2]))));
        }
        finally {
            for (String name : names) {
                new File(name).delete();
            }
        }
    }

    @Test
    public void splitByLevelKeepsTheOriginalWhenNoElementStandsAtTheLevel() throws Exception {
        File file = write("lv.xml", "<root><section><entry>one</entry></section></root>");

        // The levels are root 1, section 2 and entry 3, so level 4 matches no element and no part
        // is written.
        new XMLFileSplitter(file.getPath(), 4, true).split();

        assertTrue(file.exists());
        assertEquals(Arrays.asList("lv.xml"), Arrays.asList(files()));
    }
}
