/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emInternalSDK.muws.common.api.property;

import java.util.HashMap;
import java.util.Map;

/** The named properties of a query. */
public class QueryProperties {

    private final Map<String, String> properties = new HashMap<String, String>();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
