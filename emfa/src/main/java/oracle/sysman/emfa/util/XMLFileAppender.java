/*
 * Merges a tree of XML files into one XML document for each immediate subdirectory of the given
 * directory. For every nested directory, append writes an element named after that directory. For
 * every nested XML file, it writes an element named after the file, placed between start and end
 * comments. The file's own elements are copied in by parsing it with this object as the SAX
 * handler, so startElement and endElement emit the content through the inherited emit and nl.
 * Directory walking and the element callbacks share indentLevel, so every increment is matched by
 * a decrement.
 */
package oracle.sysman.emfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Description: Appends a given directory.
 */
public class XMLFileAppender
        extends XMLFileHandler {

    /**
     * Replaced for each output file in append, so it only ever points at the document currently
     * being written.
     */
    private Writer writer;
    private String directoryName;
    /**
     * Set when a tag opens and cleared when one closes, so an element with no child elements gets
     * its end tag on the same line.
     */
    private boolean currentElementStarted;

    public XMLFileAppender(String directoryName) {
        this.directoryName = directoryName;
        // Starts at -1 so the first increment in writeDirectory puts the outermost element at
        // level 0.
        indentLevel = -1;
    }

    public void append()
            throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
        File directory = new File(directoryName);
        // XML files lying directly in the top directory are ignored, so only deeper ones count; if
        // there are none, no output file is created.
        if (containsXMLFiles(directory, true)) {
            for (File subdirectory : getSubdirectories(directory)) {
                // For example, the subdirectory conf/a produces conf/a.xml beside it; if that file
                // already exists, FileOutputStream truncates it.
                File file = new File(subdirectory.getPath() + ".xml");
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
                initializeDocument();
                try {
                    // Passing true skips XML files lying directly in this subdirectory; only its
                    // nested directories contribute their files.
                    writeDirectory(subdirectory, true);
                }
                finally {
                    // Closes the file even when a nested XML file fails to parse.
                    finalizeDocument();
                }
            }
        }
    }

    /*
    *Returns whether supplied directory (or one of its subdirectories) contains XML files.
    */
    private boolean containsXMLFiles(File directory, boolean ignoreChildXMLFiles) {
        if (directory.isDirectory()) {
            if (!ignoreChildXMLFiles) {
                File[] files = directory.listFiles(new XMLFilenameFilter());
                if (files.length > 0) {
                    return true;
                }
            }
            File[] files = directory.listFiles(new DirectoryFilenameFilter());
            for (int i = 0; i < files.length; i++) {
                if (containsXMLFiles(files[i], false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<File> getSubdirectories(File directory) {
        List<File> subdirectories = new ArrayList<File>();
        if (directory.isDirectory()) {
            File[] files = directory.listFiles(new DirectoryFilenameFilter());
            for (int i = 0; i < files.length; i++) {
                subdirectories.add(files[i]);
            }
        }
        return subdirectories;
    }

    private void writeDirectory(File directory, boolean ignoreChildXMLFiles)
            throws ParserConfigurationException, SAXException, IOException {
        if (directory.isDirectory()) {
            // Each directory element is one level deeper than its parent and is undone after its
            // closing tag.
            indentLevel++;
            nl();
            emit("<" + directory.getName() + ">");
            // Child directories are written before the directory's own files, so their elements
            // come first.
            for (File subdirectory : getSubdirectories(directory)) {
                writeDirectory(subdirectory, false);
            }
            if (!ignoreChildXMLFiles) {
                File[] files = directory.listFiles(new XMLFilenameFilter());
                for (int i = 0; i < files.length; i++) {
                    // Puts the comments and wrapper element one level below the directory element;
                    // parsed elements then go deeper still.
                    indentLevel++;
                    nl();
                    emit("<!-- " + files[i].getName() + " start -->");
                    // Cuts at the first ".xml", so users.xml becomes users and a.xml.xml becomes
                    // a.
                    String fileName = files[i].getName().substring(0, files[i].getName().indexOf(".xml"));
                    nl();
                    emit("<" + fileName + ">");
                    writeFile(files[i]);
                    nl();
                    emit("</" + fileName + ">");
                    nl();
                    emit("<!-- " + files[i].getName() + " end -->");
                    indentLevel--;
                }
            }
            nl();
            emit("</" + directory.getName() + ">");
            indentLevel--;
        }
    }

    private void writeFile(File file)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // With both features off, the parser does not read external entity content into the
        // output.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser saxParser = saxParserFactory.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        // Routes lexical callbacks to this object, which must implement LexicalHandler or
        // setProperty throws.
        xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
        saxParser.parse(file, this);
    }

    public Writer getWriter() {
        return writer;
    }

    /**
     * Left empty because one output file holds many parsed files; its start and end are written in
     * append instead.
     */
    public void startDocument()
            throws SAXException {
    }

    public void endDocument()
            throws SAXException {
    }

    public void startElement(String namespaceURI, String simpleName, String qualifiedName, Attributes attributes)
            throws SAXException {
        echoText();
        String elementName = simpleName;
        // Without namespace awareness, which the default factory lacks, the local name is empty
        // and the qualified name is used.
        if ("".equals(elementName)) {
            elementName = qualifiedName;
        }
        String attributeString = null;
        if (attributes != null) {
            attributeString = "";
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeName = attributes.getLocalName(i);
                if ("".equals(attributeName)) {
                    attributeName = attributes.getQName(i);
                }
                // Values pass through forXML before quoting; for example, an attribute id with
                // value 7 adds ` id="7"`.
                attributeString += " " + attributeName + "=\"" + forXML(attributes.getValue(i)) + "\"";
            }
        }
        indentLevel++;
        currentElementStarted = true;
        nl();
        emit("<" + elementName + (attributeString != null ? attributeString : "") + ">");
    }

    public void endElement(String namespaceURI, String simpleName, String qualifiedName)
            throws SAXException {
        echoText();
        String elementName = simpleName;
        if ("".equals(elementName)) {
            elementName = qualifiedName;
        }
        // A new line is emitted only after child elements, so an empty element stays on one line
        // as `<a></a>`.
        if (!currentElementStarted) {
            nl();
        }
        currentElementStarted = false;
        indentLevel--;
        emit("</" + elementName + ">");
    }

    private class XMLFilenameFilter
            implements FilenameFilter {
        public boolean accept(File directory, String name) {
            // The match is case-sensitive, so a file named data.XML is not picked up.
            return name.endsWith(".xml");
        }
    }

    private class DirectoryFilenameFilter
            implements FilenameFilter {
        public boolean accept(File directory, String name) {
            // The entry name is rebuilt into a full path so that isDirectory tests the actual
            // child entry.
            return (new File(directory.getPath() + File.separator + name)).isDirectory();
        }
    }

}
