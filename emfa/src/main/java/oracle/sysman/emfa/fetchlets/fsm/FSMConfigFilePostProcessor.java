package oracle.sysman.emfa.fetchlets.fsm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import oracle.sysman.emInternalSDK.muws.common.api.handler.MessageHandler;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emfa.util.XMLFileAppender;
import oracle.sysman.emfa.util.XMLFileSplitter;

import org.w3c.dom.Element;

/**
 * The postprocessor writes the configuration information of FSM to the file system.
 * 
 * Postprocessing steps
 * 1. Deletes and recreates the export directory
 * 2. Serializes the export data into the export directory
 * 3. Appends all FND_APP_* directories
 * 4. Splits the resulting XML files
 * 5. Removes files larger than the maximum file size, if it is defined
 *  
 * 
 * The exported data is structured as follows:
 * <exportID>
 *    FND_APP_<UID'd_App_Path>		# these folder contain xml files 
 *    ...
 *    <other files> 
 *    ...
 *    <other folders>
 *       <files>
 */
public class FSMConfigFilePostProcessor implements MessageHandler {

	private final static String PROPERTY_TARGETGUID  = "targetGUID";
	private final static String PROPERTY_AGENTSTATEDIR = "agentStateDir";
	private final static String PROPERTY_SERVICENAME = "ServiceName";
	private final static String PROPERTY_EXPORTID = "exportID";
	private final static String PROPERTY_MAXFILESIZE = "maxFileSize";
    private static Logger m_logger = null;
	
	static
	{
		try
        {
        	m_logger = LoggerFactory.getLogger(FSMConfigFilePostProcessor.class);
        }
        catch(Throwable error)
        {
        	error.printStackTrace();
        }
	}

	/**
	 * Do nothing
	 */
	@Override
	public SOAPMessage preprocess(SOAPMessage message,
			Map<String, String> namespaceMap, Properties queryProperties) {
		return message;
	}

	/**
	 * Parse the file, look for any data tag and process the base64 entries
	 */
	@Override
	public SOAPMessage postprocess(SOAPMessage message,
			Map<String, String> namespaceMap, Properties queryProperties) {
		m_logger.debug("Entering FSMConfigFilePostProcessor...");
		
		String targetGUID = queryProperties.getProperty(PROPERTY_TARGETGUID);
		String agentStateDir = queryProperties.getProperty(PROPERTY_AGENTSTATEDIR);
		String serviceName = queryProperties.getProperty(PROPERTY_SERVICENAME);
		String exportID = queryProperties.getProperty(PROPERTY_EXPORTID);
		String maxFileSize = queryProperties.getProperty(PROPERTY_MAXFILESIZE);

		// maxFileSize is optional. The message and the other four properties are required. Every
		// failure path logs and returns the message unchanged, so the SOAP response always passes
		// through.
		if ((message != null) && (targetGUID != null) && (agentStateDir != null) && (serviceName != null) && (exportID != null))
		{
	        // Create and empty the directory to store the extracted content
			StringBuilder fileBuilder = new StringBuilder(agentStateDir.replace('/', File.separatorChar).replace('\\', File.separatorChar));
			// The directory name is the three values joined with no separator, as in
			// "state/<targetGUID><serviceName><exportID>".
			fileBuilder.append(File.separator).append("sysman").append(File.separator).append("emd").append(File.separator).append("state").append(File.separator).append(targetGUID).append(serviceName).append(exportID);
			File directory = new File(fileBuilder.toString());
			// Any earlier export is removed first so its files cannot mix into this run. If it
			// cannot be removed, nothing is extracted.
			if (directory.exists())
			{
				if (!deleteDirectory(directory))
				{
					m_logger.error("Unable to delete existing directory " + directory.getPath());
					return message;
				}
				m_logger.debug("Deleted existing directory " + directory.getPath());
			}
    		if (!directory.mkdir())
    		{
    			m_logger.error("Cannot create directory " + directory.getPath());
    			return message;
    		}
    		m_logger.debug("Created directory " + directory.getPath());
    		
    		// Extract the export data into the directory
			try 
			{
				serializeExportData(message, directory);
			}
			catch (Throwable error)
			{
				// Partial output is removed on every failure so a half-built export is not left
				// behind.
				deleteDirectory(directory);
				m_logger.error("Cannot serialize export data into " + directory.getPath(), error);
				return message;
			}
			
			// Append all FND_APP_* directories
			File[] directories = directory.listFiles(new FNDAPPFilenameFilter());
			// Appending and splitting run only when at least one FND_APP_ directory was extracted.
			// Otherwise the extracted files are kept as they are.
			if (directories.length > 0)
			{
				// For FND_APP_* directories, append them to create a single XML file for each directories
				XMLFileAppender xmlFileAppender = new XMLFileAppender(directory.getPath());
				try 
				{
					xmlFileAppender.append();
				}
				catch (Throwable error)
				{
					deleteDirectory(directory);
					m_logger.error("Cannot append files in the directory " + directory.getPath(), error);
					return message;
				}
				
				// Delete all the FND_APP_* directories
				for (int i=0; i<directories.length; i++)
				{
					deleteDirectory(directories[i]);
				}
				
				// Split any large XML files into multiple XML files
				File[] files = directory.listFiles(new XMLFilenameFilter());
				for (int i=0; i<files.length; i++)
				{
					XMLFileSplitter splitter = new XMLFileSplitter(files[i].getPath(), 3, true);
					try 
					{
						splitter.split();
					}
					catch (Throwable error)
					{
						deleteDirectory(directory);
						m_logger.error("Cannot split files in the directory " + directory.getPath(), error);
						return message;
					}
				}
			}
    		
			// Remove files that are > maximum file size if it is defined
			if (maxFileSize != null)
			{
				// maxFileSize is in bytes and must parse as a long. A file exactly at the limit is
				// kept. Only top-level entries are checked.
				long size = Long.parseLong(maxFileSize);
				File[] files = directory.listFiles(); 
				for (int i=0; i<files.length; i++)
				{
					long fileSize = files[i].length();
					if (fileSize > size)
					{
						m_logger.warn(files[i].getName() + " file size (" + fileSize + " bytes) exported from " + serviceName 
										+ " exceeds maximum size of " + size + " bytes. The file will not be uploaded to OMS.");
						files[i].delete();
					}
				}
			}
		}
		else
		{
			m_logger.error("One or more required metric properties are missing. Required properties are: "  
							+ PROPERTY_TARGETGUID + ", " 
							+ PROPERTY_AGENTSTATEDIR + ", " 
							+ PROPERTY_SERVICENAME + ", "  
							+ PROPERTY_EXPORTID);
		}
		
		m_logger.debug("Exiting FSMConfigFilePostProcessor...");
		
		return message;
	}
	
	/*******************************************************************************************************************
	 * Private functions
	 ******************************************************************************************************************/
	/**
	 * Delete the files in the directory and the directory itself
	 * @param directory
	 * @return true if the directory was deleted
	 */
    private boolean deleteDirectory(File directory)
    {
    	// Recurses into subdirectories and ignores individual delete results. The return value
    	// reflects only the final delete of the directory itself, which fails if anything is left
    	// inside.
    	if (directory.exists() && directory.isDirectory())
    	{
        	File[] files = directory.listFiles();
        	for (int i=0; i<files.length; i++) 
        	{
                if (files[i].isDirectory()) 
                {
                    deleteDirectory(files[i]);
                } 
                else 
                {
                	files[i].delete();
                }
            }
    	}
        return(directory.delete());
    }

	/**
	 * Serialize the export data in message to download directory
	 * @param message
	 * @param downloadDir
	 * @throws SOAPException
	 * @throws IOException
	 */
	private void serializeExportData(SOAPMessage message, File downloadDir) throws SOAPException, IOException 
	{        
        SOAPEnvelope env = message.getSOAPPart().getEnvelope();
        SOAPBody body = env.getBody();

        // Decode the Data tag
        Base64.Decoder decoder = Base64.getMimeDecoder();
        String data = getElementValue(body, "Data");

        // If any data found, unzip all zip files inside and put extract directory
        if ((data != null) && (data.length() > 0))
        {
        	// The Data text is Base64 and must decode to a zip archive. A missing or empty Data
        	// element leaves the directory empty without error.
        	byte[] dataAttachmentBytes = decoder.decode(data);
        	unarchiveZipFiles(downloadDir, dataAttachmentBytes);
        }
	}
    
    /**
     * Unzip all entries in byteArray and put the extracted files to downloadDir
     * @param downloadDir
     * @param byteArray
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void unarchiveZipFiles(File downloadDir, byte[] byteArray) throws FileNotFoundException, IOException
    {
    	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(byteArray)));
    	
    	ZipEntry zipEntry = null;
    	// Each entry is buffered fully in memory before it is written.
    	while ((zipEntry = zis.getNextEntry()) != null)
    	{
    		// Read the content of the file into byteFileBuffer
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; 
            int n = 0; 
            // read returns -1 at the end of the current entry, not at the end of the archive.
            while ((n = zis.read(buf, 0, buf.length)) > -1)
            {
            	baos.write(buf, 0, n);
            }
            
            // Save the file
            try
            {
                saveFile(zipEntry.getName(), downloadDir, baos.toByteArray());
            }
            finally
            {
            	baos.close(); 
            	zis.closeEntry();
            }
    	}
    	zis.close();
    }

    /**
     * Save the content to a file of the given name in the directory
     * @param filename
     * @param directory
     * @param fileContent
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void saveFile(String filename, File directory, byte[] fileContent) throws UnsupportedEncodingException, FileNotFoundException, IOException
    {
    	File file = new File(directory.getPath() + File.separator + filename);
    	// Skip entries that would be written outside of the directory
    	if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
    	{
    		m_logger.error("Skipping file outside of the export directory: " + filename);
    		return;
    	}
    	// A directory entry, named with a trailing slash, is made as a folder and holds no content.
    	if (filename.endsWith("/"))
    	{
    		file.mkdirs();
    		return;
    	}
    	// Entry names may contain subfolders, so parent directories are created on demand.
    	new File(file.getParent()).mkdirs();
    	
		FileOutputStream fos = new FileOutputStream(file);
        try 
        {
        	fos.write(fileContent);
        	fos.flush();
        } 
        finally 
        { 
            try {
				fos.close();
			} catch (Exception e) {
				m_logger.error("Unable to close file: " + filename);
			}
        }	
    }
		
	/**
	 * Return the text of the first element with the given tag name, returns null if the tag is not found 
	 * @param element
	 * @param tagName
	 * @return
	 */
	private String getElementValue(Element element, String tagName)
	{
		String tagValue = null; 
		// Searches all descendants. Only the first match is used, and its text includes the text
		// of nested children.
		if (element.getElementsByTagName(tagName).getLength() > 0)
		{
			tagValue = element.getElementsByTagName(tagName).item(0).getTextContent();
		}
		return tagValue;
	}
	
	/**
	 * Filename filter that accepts only .xml files
	 *
	 */
	private class XMLFilenameFilter implements FilenameFilter 
	{
		public boolean accept(File dir, String name) 
		{
	        return name.endsWith(".xml"); 
	    }
	}
	
	/**
	 * FNDAPP filename filter that accepts only directories prefixed with FND_APP_
	 *
	 */
	private class FNDAPPFilenameFilter implements FilenameFilter 
	{
		public boolean accept(File dir, String filename)
		{
			// Only directories count. A plain file named FND_APP_x is not matched.
			return ((filename.startsWith("FND_APP_")) && ((new File(dir.getPath() + File.separator + filename)).isDirectory()));
		}
	}
}
