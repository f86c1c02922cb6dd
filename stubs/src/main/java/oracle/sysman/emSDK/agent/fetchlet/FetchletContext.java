/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent.fetchlet;

/** The context of a collection; only passed through. */
public interface FetchletContext {
}
