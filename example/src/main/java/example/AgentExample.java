/*
 * Plays the agent for a single job named by the first argument: it builds what the agent would
 * hand the plug-in class (a document, a JMX table, a SOAP message, or an MBean server), calls the
 * class, and prints the result or the path and size of each file written. The public helpers are
 * also used by the tests, so their shapes must match what the plug-ins read. An exception thrown
 * by run ends the process with status 1.
 */
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import managedserver.ManagedProcess;
import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;
import oracle.sysman.emInternalSDK.muws.common.api.property.QueryProperties;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emfa.fetchlets.adf.ADFConfigFilePostProcessor;
import oracle.sysman.emfa.fetchlets.fsm.FSMConfigFilePostProcessor;
import oracle.sysman.emfa.fetchlets.fsm.FSMPropertyConverter;
import oracle.sysman.emfa.util.XMLFileAppender;
import oracle.sysman.emfa.util.XMLFileSplitter;
import oracle.sysman.fa.agent.pojo.gop.GOPProcessControl;

/**
 * Does the monitoring agent's part: creates the plug-in classes, hands them what the agent would, and prints what
 * they give back. Usage: AgentExample JOB INPUT... [NAME=VALUE...]
 */
public class AgentExample {

    /** The name the managed process's MBean is registered under in the gop job. */
    public static final String MANAGED_PROCESS = "example:type=ManagedProcess,name=server1";

    public static void main(String[] args) {
        try {
            run(args);
        }
        catch (Exception e) {
            // The message is printed on one line, falling back to toString when there is no
            // message, as with a bare NullPointerException.
            System.out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()).replace('\n', ' '));
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // A missing job becomes "", which falls through to the usage exception.
        String job = args.length > 0 ? args[0] : "";
        if ("adf".equals(job)) {
            String document = new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8");
            // currResult is passed as null, so a processor that hands back currResult, as it does
            // for empty data, returns null here.
            CollectionResult result = new ADFConfigFilePostProcessor().processMetricResult(null, document, null,
                    properties(args, 2), new TargetID(), null, new CollectionFactory(),
                    new ArrayList<Fetchlet.ColumnDesc>());
            if (result == null) {
                System.out.println("no result: currResult returned");
                return;
            }
            // Prints every column of every row; for a document, the ADF test expects one row
            // holding it.
            for (CollectionRow row : result.getRows()) {
                for (CollectionStringValue column : row.getColumns()) {
                    System.out.println(column.getValue());
                }
            }
        }
        else if ("fsm-endpoint".equals(job)) {
            Properties properties = properties(args, 2);
            FSMPropertyConverter converter = new FSMPropertyConverter();
            // This call must come first: it receives the JMX table and stores the endpoint under
            // the agent state directory, and process later reads that endpoint into
            // ServiceEndpoint and removes the stored copy.
            converter.processMetricResult(null, endpointResult(args[1]), null, properties, new TargetID(), null,
                    new CollectionFactory(), new ArrayList<Fetchlet.ColumnDesc>());
            // Built from the same properties the first step received, so both steps see the same
            // targetGUID, ServiceName and exportID.
            QueryProperties queryProperties = queryProperties(properties);
            converter.process(queryProperties, new ArrayList<QueryCredential>());
            System.out.println("ServiceEndpoint=" + queryProperties.getProperty("ServiceEndpoint"));
        }
        else if ("fsm-export".equals(job)) {
            Properties properties = properties(args, 2);
            SOAPMessage response = exportResponse(Files.readAllBytes(new File(args[1]).toPath()));
            Map<String, String> namespaceMap = new HashMap<String, String>();
            FSMConfigFilePostProcessor processor = new FSMConfigFilePostProcessor();
            // preprocess and postprocess share namespaceMap and properties; the line below prints
            // whether postprocess gave back the same message object.
            processor.preprocess(response, namespaceMap, properties);
            SOAPMessage passed = processor.postprocess(response, namespaceMap, properties);
            System.out.println("message passed through: " + (passed == response));
            // An empty prefix lists every file in the export directory.
            printFiles(exportDirectory(properties), "");
        }
        else if ("append".equals(job)) {
            new XMLFileAppender(args[1]).append();
            // The appender writes DIRECTORY/NAME.xml for each subdirectory NAME; a subdirectory
            // with nothing to embed may have no such file, so only the existing ones are printed.
            for (File subdirectory : listFiles(new File(args[1]))) {
                File written = new File(subdirectory.getPath() + ".xml");
                if (subdirectory.isDirectory() && written.exists()) {
                    printFile(written);
                }
            }
        }
        else if ("split-size".equals(job) || "split-level".equals(job)) {
            // The original is removed only when a fourth argument is present and reads "true",
            // ignoring case.
            boolean removeOriginal = args.length > 3 && Boolean.parseBoolean(args[3]);
            // The splitter writes its parts beside the file; the absolute path lets them be listed there.
            File file = new File(args[1]).getAbsoluteFile();
            // The argument type selects the mode: for example, "split-size data.xml 1000" passes
            // 1000L as the size limit, while split-level passes an int level.
            XMLFileSplitter splitter = "split-size".equals(job)
                    ? new XMLFileSplitter(file.getPath(), Long.parseLong(args[2]), removeOriginal)
                    : new XMLFileSplitter(file.getPath(), Integer.parseInt(args[2]), removeOriginal);
            splitter.split();
            System.out.println("original " + (file.exists() ? "kept" : "removed"));
            // The prefix is the name up to its last dot plus "_", so data.xml lists data_1.xml and
            // data_2.xml; a name without a dot makes substring throw.
            printFiles(file.getParentFile(), file.getName().substring(0, file.getName().lastIndexOf('.')) + "_");
        }
        else if ("gop".equals(job)) {
            MBeanServer server = MBeanServerFactory.newMBeanServer();
            // A fresh MBean server holds one ManagedProcess, so extraParams in args[2] must name
            // an MBean that matches MANAGED_PROCESS.
            server.registerMBean(new ManagedProcess(), new ObjectName(MANAGED_PROCESS));
            Map<String, String> result = new GOPProcessControl().handleRepoProcessControl(gopRequest(server, args[1],
                    args[2]));
            System.out.println("respMessageStr=" + result.get("respMessageStr"));
            // The GOP tests expect exitCode "0" on success and "1" on failure.
            System.out.println("exitCode=" + result.get("exitCode"));
        }
        else {
            throw new IllegalArgumentException("Usage: AgentExample (adf DOCUMENT | fsm-endpoint INTERNAL_END_POINT"
                    + " | fsm-export ZIP) NAME=VALUE... | append DIRECTORY | split-size FILE MAX_SIZE [removeOriginal]"
                    + " | split-level FILE MAX_LEVEL [removeOriginal] | gop ACTION_ID EXTRA_PARAMS");
        }
    }

    /** The NAME=VALUE arguments from index first on; a property left out stays out. */
    public static Properties properties(String[] args, int first) {
        Properties properties = new Properties();
        for (String arg : Arrays.copyOfRange(args, first, args.length)) {
            // The name is split at the first '=', so "dir=/a=b" gives dir the value "/a=b"; an
            // argument without '=' makes substring throw, and a repeated name keeps its last
            // value.
            int equals = arg.indexOf('=');
            properties.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
        }
        return properties;
    }

    /** The same properties as the agent hands them to a query. */
    public static QueryProperties queryProperties(Properties properties) {
        QueryProperties queryProperties = new QueryProperties();
        // stringPropertyNames also includes names from defaults, so these are copied too.
        for (String name : properties.stringPropertyNames()) {
            queryProperties.setProperty(name, properties.getProperty(name));
        }
        return queryProperties;
    }

    /** The JMX result as the agent's JMX fetchlet hands it in: a table with a row keyed InternalEndPoint. */
    public static TabularData[] endpointResult(String internalEndPoint) throws Exception {
        String[] items = { "key", "value" };
        // The item names also serve as their descriptions; rows are indexed by key, and the single
        // row maps InternalEndPoint to the given URL.
        CompositeType rowType = new CompositeType("attribute", "a service attribute", items, items,
                new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING });
        TabularDataSupport table =
                new TabularDataSupport(new TabularType("attributes", "the service attributes", rowType, new String[] {
                "key"
                }));
        table.put(new CompositeDataSupport(rowType, items, new Object[] { "InternalEndPoint", internalEndPoint }));
        return new TabularData[] { table };
    }

    /** The export service's SOAP response: a body holding a Data element whose text is the zip's Base64. */
    public static SOAPMessage exportResponse(byte[] zip) throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The MIME encoder breaks lines every 76 characters, so the text of Data spans several
        // lines.
        message.getSOAPBody().addChildElement("Data").addTextNode(Base64.getMimeEncoder().encodeToString(zip));
        return message;
    }

    /** Where FSMConfigFilePostProcessor extracts the export, under the agent's state directory. */
    public static File exportDirectory(Properties properties) {
        // For example, agentStateDir=/s, targetGUID=G1, ServiceName=SetupService and exportID=42
        // give /s/sysman/emd/state/G1SetupService42; a missing property appears as "null" in the
        // name.
        return new File(properties.getProperty("agentStateDir") + "/sysman/emd/state",
                properties.getProperty("targetGUID") + properties.getProperty("ServiceName")
                + properties.getProperty("exportID"));
    }

    /** The request the agent hands GOPProcessControl. */
    public static Map<String, Object> gopRequest(MBeanServerConnection connection, String actionId,
            String extraParams) {
        Map<String, Object> request = new HashMap<String, Object>();
        // target and type are fixed; the MBean server itself is passed as the connection, since
        // MBeanServer extends MBeanServerConnection.
        request.put("target", "server1");
        request.put("type", "managed_process");
        request.put("actionId", actionId);
        request.put("JMXConnection", connection);
        request.put("extraParams", extraParams);
        return request;
    }

    private static File[] listFiles(File directory) {
        File[] files = directory.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read, which here
        // becomes an empty listing.
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static void printFiles(File directory, String prefix) {
        for (File file : listFiles(directory)) {
            // The files are compared by name; an empty prefix matches all of them.
            if (file.getName().startsWith(prefix)) {
                printFile(file);
            }
        }
    }

    private static void printFile(File file) {
        System.out.println(file.getPath() + " " + file.length() + " bytes");
    }
}
