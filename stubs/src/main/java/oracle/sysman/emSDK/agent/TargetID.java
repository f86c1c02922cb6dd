/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emSDK.agent;

/** The target a metric is collected for; the plug-ins only pass it through. */
public class TargetID {
}
