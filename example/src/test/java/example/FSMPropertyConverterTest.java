/*
 * Checks the two steps of FSMPropertyConverter: processMetricResult receives the JMX table from
 * AgentExample.endpointResult, and process later sets ServiceEndpoint in the query properties. The
 * first test expects the endpoint with the service name appended and an empty state directory
 * afterwards; the second expects a table without the InternalEndPoint row to be rejected.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.openmbean.TabularData;

import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;
import oracle.sysman.emInternalSDK.muws.common.api.property.QueryProperties;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emfa.fetchlets.fsm.FSMPropertyConverter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSMPropertyConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FSMPropertyConverter converter = new FSMPropertyConverter();

    private Properties properties() {
        // The state directory must exist before processMetricResult stores the endpoint below it.
        new File(folder.getRoot(), "sysman/emd/state").mkdirs();
        return AgentExample.properties(new String[] { "targetGUID=G1", "agentStateDir=" + folder.getRoot(),
                "ServiceName=SetupService", "exportID=42" }, 0);
    }

    private void processMetricResult(TabularData[] result, Properties properties) throws Exception {
        converter.processMetricResult(null, result, null, properties, new TargetID(), null, new CollectionFactory(),
                new ArrayList<Fetchlet.ColumnDesc>());
    }

    @Test
    public void theStoredEndpointBecomesServiceEndpointAndTheFileIsRemoved() throws Exception {
        // Both steps are given the same properties, so they agree on targetGUID, ServiceName and
        // exportID.
        Properties properties = properties();
        processMetricResult(AgentExample.endpointResult("http://fsm.test:7011/export"), properties);
        QueryProperties queryProperties = AgentExample.queryProperties(properties);

        converter.process(queryProperties, new ArrayList<QueryCredential>());

        // The endpoint followed by "/" and ServiceName: ".../export" gives
        // ".../export/SetupService".
        assertEquals("http://fsm.test:7011/export/SetupService", queryProperties.getProperty("ServiceEndpoint"));
        assertEquals(0, new File(folder.getRoot(), "sysman/emd/state").list().length);
    }

    @Test
    public void aResultWithoutInternalEndPointIsAnError() throws Exception {
        TabularData[] result = AgentExample.endpointResult("http://fsm.test:7011/export");
        // Removes the only row, so InternalEndPoint is missing.
        result[0].clear();

        Exception error = assertThrows(Exception.class, () -> processMetricResult(result, properties()));
        assertEquals("Unable to retrieve service endpoint URL", error.getMessage());
    }
}
