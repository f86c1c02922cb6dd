/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

/** A string value of a result column. */
public class CollectionStringValue {

    private final String value;

    public CollectionStringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
