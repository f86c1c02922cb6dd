/*
 * Carries a service endpoint URL from a JMX metric run to a later query through a small file in
 * the agent state directory. processMetricResult takes the InternalEndPoint entry from the first
 * TabularData of the JMX result and writes it as the file's only content. process then reads the
 * first line, sets ServiceEndpoint to that URL plus '/' and the service name, and deletes the
 * file. Both methods build the same path from targetGUID, ServiceName, exportID and a fixed
 * suffix, so the writer must run before the reader for the same four values, and each stored file
 * is used by one read only.
 */
package oracle.sysman.emfa.fetchlets.fsm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;
import oracle.sysman.emInternalSDK.muws.common.api.property.QueryProperties;
import oracle.sysman.emInternalSDK.muws.common.api.property.QueryPropertyConverter;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXFetchletPostProcessor;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

/**
 * Stores the InternalEndPoint from the JMX results in a file and sets it as the ServiceEndpoint query property.
 * 
 * This converter only supports the ServiceEndPoint. 
 */

public class FSMPropertyConverter extends QueryPropertyConverter implements
		JMXFetchletPostProcessor {

	private final static String PROPERTY_TARGETGUID  = "targetGUID";
	private final static String PROPERTY_EXPORTID = "exportID";
	private final static String PROPERTY_AGENTSTATEDIR = "agentStateDir";
	private final static String PROPERTY_SERVICENAME = "ServiceName";
	private final static String PROPERTY_SERVICEENDPOINT = "ServiceEndpoint";
	private final static String PROPERTY_INTERNALENDPOINT = "InternalEndPoint";
	/**
	 * Set once when the class loads; if the lookup throws, the stack trace is printed and the
	 * field stays null.
	 */
	private static Logger m_logger = null;
	
	static
	{
		try
        {
        	m_logger = LoggerFactory.getLogger(FSMPropertyConverter.class);
        }
        catch(Throwable error)
        {
        	error.printStackTrace();
        }
	}

	@Override
	public void process(QueryProperties queryProperties,
			ArrayList<QueryCredential> queryCredentials) {
		// Obtain the properties necessary to get the ServiceEndpoint, if they cannot be obtained, the metric cannot continue
		String targetGUID = queryProperties.getProperty(PROPERTY_TARGETGUID);
		String exportID = queryProperties.getProperty(PROPERTY_EXPORTID);
		String agentStateDir = queryProperties.getProperty(PROPERTY_AGENTSTATEDIR);
		String serviceName = queryProperties.getProperty(PROPERTY_SERVICENAME);
		
		// Unlike processMetricResult, this method has no case that tolerates missing properties:
		// any of the four being null throws, so the query cannot go on without an endpoint.
		if ((targetGUID != null) && (agentStateDir != null) && (exportID != null) && (serviceName != null))
		{
			StringBuilder fileBuilder = new StringBuilder(agentStateDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
			// This is the same path the writer uses: agentStateDir "/agent", targetGUID "G",
			// ServiceName "S" and exportID "E" on Unix give
			// /agent/sysman/emd/state/GSEServiceEndpoint.
			fileBuilder.append(File.separator).append("sysman").append(File.separator).append("emd").append(File.separator).append("state").append(File.separator).append(targetGUID).append(serviceName).append(exportID).append(PROPERTY_SERVICEENDPOINT);
	
			// The configuration has been stored, use the information locally
			File file = new File(fileBuilder.toString());
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try 
				{
					String serviceEndpointURL = reader.readLine();
					queryProperties.setProperty(PROPERTY_SERVICEENDPOINT, serviceEndpointURL + '/' + serviceName);
				}
				finally
				{
		    	    try
		    	    {
		    	    	reader.close();
		    	    }
		    	    catch (Exception e)
		    	    { 
		    	    	m_logger.error("Unable to close file: " + file.getName());
		    	    }
				}
			}
			catch (Exception error)
			{
				// Checked failures are rethrown unchecked because process declares no exceptions;
				// this includes a missing file when no endpoint was stored.
				throw new RuntimeException(error);
			}
			finally
			{	
				// The file is removed whether or not the read succeeded, so a later run cannot
				// pick up an old endpoint; the next read needs a new processMetricResult call
				// first.
				file.delete();
			}
		}
		else
		{
			throw new RuntimeException("One or more properties missing. Required properties are: " 
							+ PROPERTY_TARGETGUID + ' ' + PROPERTY_AGENTSTATEDIR + ' ' 
							+ PROPERTY_SERVICENAME + ' ' + PROPERTY_EXPORTID);
		}
	}

	/**
	 * Store the InternalEndPoint extracted from the JMX result in a file
	 */
	@Override
	public CollectionResult processMetricResult(ObjectName mbean,
			Object dataObj, CollectionResult currResult, Properties p,
			TargetID targetID, FetchletContext context,
			CollectionFactory collectionFactory,
			ArrayList<Fetchlet.ColumnDesc> expectedColumns) throws Exception 
	{
		String targetGUID = p.getProperty(PROPERTY_TARGETGUID);
		String exportID = p.getProperty(PROPERTY_EXPORTID);
		String agentStateDir = p.getProperty(PROPERTY_AGENTSTATEDIR);
		String serviceName = p.getProperty(PROPERTY_SERVICENAME);
		
		// Store the InternalEndPoint if found
		if ((targetGUID != null) && (agentStateDir != null) && (exportID != null) && (serviceName != null) && (dataObj != null))
		{
			// Only the first element of the array is used; if dataObj is some other type or the
			// array is empty, the cast or the index throws.
			Map<String, String> rawServiceAttributes = tabularDataToStringStringMap(((TabularData[]) dataObj)[0]);
			String serviceEndpoint = rawServiceAttributes.get(PROPERTY_INTERNALENDPOINT);
			
			// Without InternalEndPoint nothing is written and the metric fails, since process
			// would then find no file.
			if (serviceEndpoint != null)
			{
				// Build the path of the file storing the ServiceEndpoint
				StringBuilder fileBuilder = new StringBuilder(agentStateDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
				fileBuilder.append(File.separator).append("sysman").append(File.separator).append("emd").append(File.separator).append("state").append(File.separator).append(targetGUID).append(serviceName).append(exportID).append(PROPERTY_SERVICEENDPOINT);
		        
				// The delete just below removes any earlier endpoint file at this path, so only
				// the newest URL is kept.
				File file = new File(fileBuilder.toString());
				
		        // Delete the file if it exists
				file.delete();
				
				// Store the endpoint URL to the file
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	        	try 
	        	{
	        		// The URL is written with no newline, so readLine in process returns it whole.
	        		writer.write(serviceEndpoint);
	        	    writer.flush();
	        	} 
	        	finally 
	        	{ 
	        	    try
	        	    {
	        	    	// A close failure is only logged, so a completed write still lets the
	        	    	// metric finish.
	        	    	writer.close();
	        	    }
	        	    catch (Exception e)
	        	    { 
	        	    	m_logger.error("Unable to close file: " + file.getName());
	        	    }
	        	}
			}
			else
			{
				throw new Exception("Unable to retrieve service endpoint URL"); 
			}
		}
		else
		{
			if (dataObj != null)
			{
				// Data with no place to be stored is an error, while a null dataObj with missing
				// properties is only logged.
				throw new Exception("One or more properties missing. Required properties are: " 
								+ PROPERTY_TARGETGUID + ' ' + PROPERTY_AGENTSTATEDIR + ' ' 
								+ PROPERTY_SERVICENAME + ' ' + PROPERTY_EXPORTID);
			}
			else
			{
				m_logger.debug("Data object is null");
			}
		}
		
		// The collection result is passed on unchanged; writing the file is this method's only
		// effect.
		return currResult;
	}
	
	/**
	 * Convert tabular to a HashMap
	 * @param rawAttrs
	 * @return
	 */
	private Map<String, String> tabularDataToStringStringMap(TabularData rawAttrs) 
	{
		Map<String, String> map = new HashMap<String, String>();
		
		// A null table gives an empty map, which the caller handles like a missing endpoint.
		if (rawAttrs != null)
		{
			for (Object obj : rawAttrs.keySet()) 
			{
				List<?> list = (List<?>) obj;
				for (Object listObj : list)
				{
					// Each row key is a List of index values, and each value is used alone as a
					// one-element index to fetch its row; the row's "value" item becomes the
					// entry. A table indexed by one name column thus maps InternalEndPoint to its
					// URL, and a repeated name keeps the last value read.
					CompositeData compositeData = (CompositeData) rawAttrs.get(new Object[] { listObj });
					String value = (String) compositeData.get("value");
					map.put((String) listObj, value);
				}
			}
		}
		return map;
	}
}
