/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emInternalSDK.muws.common.api.property;

import java.util.ArrayList;

import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;

/** Called by the agent before a query runs, to set or change its properties. */
public abstract class QueryPropertyConverter {

    public abstract void process(QueryProperties queryProperties, ArrayList<QueryCredential> queryCredentials);
}
