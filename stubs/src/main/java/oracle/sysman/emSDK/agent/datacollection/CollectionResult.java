/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.ArrayList;
import java.util.List;

/** A table of collected rows. */
public class CollectionResult {

    private final List<CollectionRow> rows = new ArrayList<CollectionRow>();

    public void addCollectionRow(CollectionRow row) {
        rows.add(row);
    }

    public List<CollectionRow> getRows() {
        return rows;
    }
}
