/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;

/** One row of a result, its column values in order. */
public class CollectionRow {

    private final List<CollectionStringValue> columns = new ArrayList<CollectionStringValue>();

    public void addCollectionRowColumn(CollectionStringValue value) {
        columns.add(value);
    }

    public List<CollectionStringValue> getColumns() {
        return columns;
    }
}
