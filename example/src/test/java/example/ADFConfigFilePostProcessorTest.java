/*
 * Drives ADFConfigFilePostProcessor in the same way as AgentExample's adf job, with the agent
 * state directory created in a temporary folder. The tests expect the document to be written to
 * state/<targetGUID><fileName>/<fileName>, overwriting any earlier copy, and returned as one row
 * with one column; null or empty data to return currResult itself; and a missing property to fail.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emfa.fetchlets.adf.ADFConfigFilePostProcessor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ADFConfigFilePostProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String agentStateDir;

    @Before
    public void createAgentStateDirectory() {
        new File(folder.getRoot(), "sysman/emd/state").mkdirs();
        // The property is built once here, since each test passes it along with its own
        // properties.
        agentStateDir = "agentStateDir=" + folder.getRoot();
    }

    /**
     * Every vararg is NAME=VALUE, so properties are read from index 0.
     */
    private CollectionResult process(Object data, CollectionResult currResult, String... properties) throws Exception {
        return new ADFConfigFilePostProcessor().processMetricResult(null, data, currResult,
                AgentExample.properties(properties, 0), new TargetID(), null, new CollectionFactory(),
                new ArrayList<Fetchlet.ColumnDesc>());
    }

    @Test
    public void writesTheDocumentOverAnOlderOneAndReturnsItAsOneRow() throws Exception {
        process("<old/>", null, "targetGUID=G1", agentStateDir, "fileName=adf-config.xml");
        CollectionResult result = process("<new/>", null, "targetGUID=G1", agentStateDir, "fileName=adf-config.xml");

        // The directory name joins targetGUID and fileName with nothing between them, as in
        // G1adf-config.xml.
        File file = new File(folder.getRoot(), "sysman/emd/state/G1adf-config.xml/adf-config.xml");
        assertEquals("<new/>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(1, result.getRows().size());
        assertEquals("<new/>", result.getRows().get(0).getColumns().get(0).getValue());
    }

    @Test
    public void nullOrEmptyDataReturnsCurrResult() throws Exception {
        CollectionResult currResult = new CollectionResult();
        // assertSame, because the expected result is the very object passed in, not an equal one.
        assertSame(currResult, process(null, currResult, "targetGUID=G1", agentStateDir, "fileName=a.xml"));
        assertSame(currResult, process("", currResult, "targetGUID=G1", agentStateDir, "fileName=a.xml"));
    }

    @Test
    public void aMissingPropertyIsAnError() {
        // fileName is left out.
        Exception error = assertThrows(Exception.class, () -> process("<doc/>", null, "targetGUID=G1", agentStateDir));
        assertTrue(error.getMessage().startsWith("One or more properties missing"));
    }
}
