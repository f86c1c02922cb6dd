/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

/** A credential of a query; only passed through. */
public class QueryCredential {
}
