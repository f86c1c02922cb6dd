/* Stand-in for the monitoring agent's SDK, which can't be had here: only what the plug-ins and the example call. */
package oracle.sysman.emInternalSDK.muws.common.api.handler;

import java.util.Map;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/** Called by the agent with a SOAP request before it is sent and with the response after it comes back. */
public interface MessageHandler {

    SOAPMessage preprocess(SOAPMessage message, Map<String, String> namespaceMap, Properties queryProperties);

    SOAPMessage postprocess(SOAPMessage message, Map<String, String> namespaceMap, Properties queryProperties);
}
