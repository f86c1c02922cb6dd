/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.fetchlet.jmx;

import java.util.ArrayList;
import java.util.Properties;

import javax.management.ObjectName;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

/** Called by the JMX fetchlet with the result it collected from an MBean. */
public interface JMXFetchletPostProcessor {

    CollectionResult processMetricResult(ObjectName mbean, Object dataObj, CollectionResult currResult, Properties p,
            TargetID targetID, FetchletContext context, CollectionFactory collectionFactory,
            ArrayList<Fetchlet.ColumnDesc> expectedColumns) throws Exception;
}
