/*
 * Checks FSMConfigFilePostProcessor on SOAP responses built with AgentExample.exportResponse
 * around zips made in memory. The first test expects the export directory to end up with the XML
 * files renamed after their top directory and file and wrapped in elements for their path, plain
 * files kept, a file larger than maxFileSize left out, and the message returned unchanged. The
 * second expects nothing to be written when exportID is missing.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.emfa.fetchlets.fsm.FSMConfigFilePostProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSMConfigFilePostProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FSMConfigFilePostProcessor processor = new FSMConfigFilePostProcessor();
    private final Map<String, String> namespaceMap = new HashMap<String, String>();

    /** A zip of the given entry names and contents. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate name and content, so an odd count throws; a directory entry is a
        // name ending in "/" with empty content.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private SOAPMessage handle(SOAPMessage response, String... properties) {
        // The state directory must exist before each call; the message returned by preprocess is
        // what postprocess receives, with the same map and properties.
        new File(folder.getRoot(), "sysman/emd/state").mkdirs();
        Properties queryProperties = AgentExample.properties(properties, 0);
        return processor.postprocess(processor.preprocess(response, namespaceMap, queryProperties), namespaceMap,
                queryProperties);
    }

    @Test
    public void theExportEndsAsNamedPartsBesideTheOtherFiles() throws Exception {
        // 3000 one-byte characters exceed maxFileSize=2000, so large.txt is expected to be
        // missing.
        char[] large = new char[3000];
        Arrays.fill(large, 'x');
        // Directory entries, as most archives hold, come before the files in them.
        SOAPMessage response = AgentExample.exportResponse(zip("FND_APP_fin/", "", "FND_APP_fin/ledgers/", "",
                "FND_APP_fin/ledgers/ledger.xml", "<ledgers><ledger id=\"L1\">USD</ledger></ledgers>",
                "FND_APP_fin/ledgers/calendar.xml", "<calendar><period name=\"Jan\"/></calendar>",
                "readme.txt", "export notes",
                "large.txt", new String(large)));
        String[] properties = { "targetGUID=G1", "agentStateDir=" + folder.getRoot(), "ServiceName=SetupService",
                "exportID=42", "maxFileSize=2000" };

        assertSame(response, handle(response, properties));

        File directory = AgentExample.exportDirectory(AgentExample.properties(properties, 0));
        String[] files = directory.list();
        Arrays.sort(files);
        // FND_APP_fin/ledgers/calendar.xml becomes FND_APP_fin_calendar.xml: the top directory and
        // the file name, without the ledgers in between.
        assertEquals(Arrays.asList("FND_APP_fin_calendar.xml", "FND_APP_fin_ledger.xml", "readme.txt"),
                Arrays.asList(files));
        // The path survives as elements: FND_APP_fin, then ledgers, then ledger for the file, then
        // the file's own content.
        assertEquals("USD", XPathFactory.newInstance().newXPath().evaluate(
                "/FND_APP_fin/ledgers/ledger/ledgers/ledger[@id='L1']", DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new File(directory, "FND_APP_fin_ledger.xml"))));
    }

    @Test
    public void aMissingPropertyLeavesNoExportDirectoryAndTheMessagePassesThrough() throws Exception {
        SOAPMessage response = AgentExample.exportResponse(zip("readme.txt", "export notes"));

        // exportID is missing from the properties.
        assertSame(response, handle(response, "targetGUID=G1", "agentStateDir=" + folder.getRoot(),
                "ServiceName=SetupService"));

        // Nothing was created under the state directory.
        assertEquals(0, new File(folder.getRoot(), "sysman/emd/state").list().length);
    }
}
