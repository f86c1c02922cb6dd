/*
 * Starts or stops a process exposed as a JMX MBean and reports the outcome as a result map.
 * handleRepoProcessControl reads the action id, the JMX connection and a semicolon-separated MBean
 * name from the input map. It takes the first MBean matching that name as a pattern and invokes
 * "stop" or "start" on it with no arguments. It then maps the reply to a localized message under
 * "respMessageStr" and an "exitCode" of "0" or "1". queryNames and invoke are protected, so a
 * subclass can override the JMX calls.
 */
package oracle.sysman.fa.agent.pojo.gop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class GOPProcessControl
{
	private static final String GOP_AGENT_MSG_BUNDLE = "oracle.sysman.fa.agent.pojo.rsc.GOP_FaAgentMsg"	;

	/**
	 * Passing null as the query expression returns every name matching the pattern, unfiltered.
	 */
	protected Set queryNames( MBeanServerConnection mbeanConn, ObjectName objPattern ) throws IOException {
		return mbeanConn.queryNames( objPattern, null );
	}
	
	protected Object invoke( MBeanServerConnection mbeanConn, ObjectName objectName, final String action ) throws
		InstanceNotFoundException, MBeanException, ReflectionException, IOException 
	{
		return mbeanConn.invoke( objectName, action, new Object[0], new String[0]);
	}
	
	private ObjectName getObjectName( MBeanServerConnection mbeanConn, String targetName, String targetType, String mbeanName) throws MalformedObjectNameException, IOException {
		ObjectName objName = null;
		
		// Appending ",*" makes a property-list pattern, so MBeans with extra key properties also
		// match; "d:type=A" becomes "d:type=A,*".
		String mbeanPattern = mbeanName + ",*";
		ObjectName objPattern = new ObjectName( mbeanPattern );
		Set beans = queryNames( mbeanConn, objPattern );
		// If several names match, which one is returned depends on the set's iteration order.
		for( Object next : beans ) {
			if(next instanceof ObjectName) {
				objName = (ObjectName) next;
				break;
			}
		}
		
		return objName;
	}
	
	public Map<String, String> handleRepoProcessControl(Map<String, Object> map) {
		Map<String, String> result = new HashMap<String, String>();
		Locale locale = Locale.getDefault();
		// Uses the JVM default locale; a missing bundle throws MissingResourceException before any
		// JMX call.
		ResourceBundle rb = ResourceBundle.getBundle(GOP_AGENT_MSG_BUNDLE, locale);
		
		String targetName = (String)map.get("target");
		String targetType = (String)map.get("type");
		String actionId   = (String)map.get("actionId");
		MBeanServerConnection mbeanConn = (MBeanServerConnection)map.get("JMXConnection");
		String semicolonMbeanName = (String)map.get("extraParams");
		
		// The MBean name is passed with ';' in place of ',' between its key properties.
		
		String mbeanName = semicolonMbeanName.replace(';', ',');
		
		ObjectName objectName = null;
		try {
			objectName = getObjectName( mbeanConn, targetName, targetType, mbeanName );
		} catch (Exception ex) {
			// A malformed name or a failed query is reported with the exception's message and exit
			// code "1".
			result.put("respMessageStr", ex.getLocalizedMessage());
			result.put("exitCode", "1");
			return result;
		}

		if(null == objectName) {
			result.put("respMessageStr", rb.getString("NULL_OBJECTNAME"));
			result.put("exitCode", "1");
			return result;
		}
		
		// Any actionId other than "shutdown", including null, selects "start".
		String action = "shutdown".equals(actionId) ? "stop" : "start";
		
		Object response = null;
		try {
			response = invoke( mbeanConn, objectName, action );
		} catch (Exception e) {
			result.put("respMessageStr", e.getLocalizedMessage());
			result.put("exitCode", "1");
			return result;
		}
		
		// A non-string reply, including null, falls through to UNKNOWN_RESPONSE.
		if(response instanceof String) {
			String strResponse = (String)response;
			if("stop".equals(action)) {
				if("Stopped".equals(strResponse)) {
					// Successful Condition
					result.put("respMessageStr", rb.getString("SUCCESS_STOPPED"));
					result.put("exitCode", "0");
					return result;
				}
				
				// Failed ! !
				result.put("respMessageStr", rb.getString("FAILED_TO_STOP"));
				result.put("exitCode", "1");
				return result;
			} 
			else {
				if("Started".equals(strResponse)) {
					// Successful Condition
					result.put("respMessageStr", rb.getString("SUCCESS_STARTED"));
					result.put("exitCode", "0");
					return result;
				}
				
				// Failed...!
				result.put("respMessageStr", rb.getString("FAILED_TO_START"));
				result.put("exitCode", "1");
				return result;
			}
		}
		
		result.put("respMessageStr", rb.getString("UNKNOWN_RESPONSE"));
		result.put("exitCode", "1");
		return result;
	}
}
