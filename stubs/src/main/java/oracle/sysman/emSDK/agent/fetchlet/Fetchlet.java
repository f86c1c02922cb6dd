/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.fetchlet;

/** A collector of metric data; the plug-ins only name its column descriptions. */
public interface Fetchlet {

    /** Describes a column of a metric; only passed through. */
    class ColumnDesc {
    }
}
