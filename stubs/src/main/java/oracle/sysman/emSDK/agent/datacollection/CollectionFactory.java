/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.datacollection;

/** Makes the results and rows that a collection returns. */
public class CollectionFactory {

    public CollectionResult newTableCollectionResult() {
        return new CollectionResult();
    }

    public CollectionRow newCollectionRow() {
        return new CollectionRow();
    }
}
