/*
 * Saves the text form of a JMX metric result as a UTF-8 file under the agent state directory and
 * reports the same text as a table result with one row and one column. The three query properties
 * set both the folder and the file name. The path is rebuilt on every call, so only what is on
 * disk carries over between calls, and each run replaces the earlier file for the same target and
 * file name.
 */
package oracle.sysman.emfa.fetchlets.adf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.ObjectName;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXFetchletPostProcessor;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class ADFConfigFilePostProcessor implements JMXFetchletPostProcessor
{
	private final static String PROPERTY_TARGETGUID  = "targetGUID";
	private final static String PROPERTY_AGENTSTATEDIR = "agentStateDir";
	private final static String PROPERTY_FILENAME = "fileName";
    /**
     * Set once when the class loads; if the lookup throws, the stack trace is printed and the
     * field stays null.
     */
    private static Logger m_logger = null;
	
	static
	{
		try
        {
        	m_logger = LoggerFactory.getLogger(ADFConfigFilePostProcessor.class);
        }
        catch(Throwable error)
        {
        	error.printStackTrace();
        }
	}

	
	/**
	 * Returns currResult unchanged unless all three properties are set and dataObj has non-empty
	 * text. Only then is the file rewritten and a new table result returned. Non-empty text with a
	 * property missing is an error.
	 */
	public CollectionResult processMetricResult(ObjectName mbean, Object dataObj, CollectionResult currResult, Properties p, 
			TargetID targetID, FetchletContext context, CollectionFactory collectionFactory, ArrayList<Fetchlet.ColumnDesc> expectedColumns) throws Exception 
	{
		m_logger.debug("Entering ADFConfigFilePostProcessor...");
		
		CollectionResult result = currResult;

		String targetGUID = p.getProperty(PROPERTY_TARGETGUID);
		String agentStateDir = p.getProperty(PROPERTY_AGENTSTATEDIR);
		String fileName = p.getProperty(PROPERTY_FILENAME);
		// toString() is called for this test, for the write and for the result row; an empty
		// string is handled like null and goes to the else branch.
		if ((targetGUID != null) && (agentStateDir != null) && (fileName != null) && (dataObj != null) && (dataObj.toString().length() > 0))
		{
			// Create the directory to store the configuration file
			StringBuilder fileBuilder = new StringBuilder(agentStateDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
			// Both kinds of slash first become the platform separator, and the folder name is the
			// GUID with the file name appended directly: agentStateDir "C:/agent", targetGUID "G"
			// and fileName "cfg.xml" on Windows give C:\agent\sysman\emd\state\Gcfg.xml.
			fileBuilder.append(File.separator).append("sysman").append(File.separator).append("emd").append(File.separator).append("state").append(File.separator).append(targetGUID).append(fileName);
			File directory = new File(fileBuilder.toString());
			
			// Setup to create the configuration file
			fileBuilder.append(File.separator).append(fileName);
			// The file sits inside that folder under the same name, so the example gives
			// ...\Gcfg.xml\cfg.xml; directory was built before this append because the builder is
			// reused.
			File file = new File(fileBuilder.toString());

	        // Create the directory if it does not exist, otherwise delete the configuration file if it exists
			if (!directory.exists())
			{
	    		// mkdir creates only the last level, so agentStateDir/sysman/emd/state must
	    		// already exist; otherwise the call throws and nothing is written.
	    		if (!directory.mkdir())
	    		{
	    			throw new Exception("Cannot create directory " + directory.getPath());
	    		}
	    		m_logger.debug("Created directory " + directory.getPath());
			}
			else if (file.exists())
			{
				// A folder that was just created cannot hold the file, so deletion is tried only
				// when the folder was already there; a failed delete stops the run with an
				// exception.
				if (!file.delete())
				{
					throw new Exception("Cannot delete existing file " + file.getPath());
				}
				m_logger.debug("Deleted existing file " + file.getPath());
			}


			// Store the Configuration Document to the file
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        	try 
        	{
        		writer.write(dataObj.toString());
        	    writer.flush();
        	} 
        	finally 
        	{ 
        	    try
        	    {
        	    	// A close failure is only logged, so an exception from the write above is not
        	    	// replaced and a completed write still returns its result.
        	    	writer.close();
        	    }
        	    catch (Exception e)
        	    { 
        	    	m_logger.debug("Unable to close file: " + file.getPath());
        	    }
        	}

			
			// Append XML to the result collection table
			result = collectionFactory.newTableCollectionResult();
			// The new result replaces currResult and holds the same text that was written to disk
			// as its only string column.
			CollectionRow row = collectionFactory.newCollectionRow();
			row.addCollectionRowColumn(new CollectionStringValue(dataObj.toString()));
			result.addCollectionRow(row);
			
		}
		else
		{
			if ((dataObj != null) && (dataObj.toString().length() > 0))
			{
				// Content that has no place to be stored is reported as an error rather than
				// passed on.
				throw new Exception("One or more properties missing. Required properties are: " 
									+ PROPERTY_TARGETGUID + ' ' + PROPERTY_AGENTSTATEDIR + ' ' + PROPERTY_FILENAME);
			}
			else
			{
				// Having nothing to save is not an error; currResult is returned as it was
				// received.
				m_logger.debug("Data object is null or empty");
			}
		}
		
		m_logger.debug("Exiting ADFConfigFilePostProcessor...");
		
		return result;
	}
}
