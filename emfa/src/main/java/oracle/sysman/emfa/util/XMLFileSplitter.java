package oracle.sysman.emfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Description: Splits the given file in as many parts as necessary so that no part is larger than the maximum file size.
 */
public class XMLFileSplitter
        extends XMLFileHandler {

    /**
     * Marks whichever limit, size or level, a constructor leaves unused.
     */
    private static int UNDEFINED = -1;

    private Writer writer;
    private long maxSize;
    private int maxLevel;
    private boolean removeOriginal;

    /**
     * Maps open elements by depth, with the root at 0, to their name and attribute string. Keys
     * stay 0..size-1 so ancestors can be closed and reopened in order.
     */
    private Map<Integer, String[]> elementLevel = new HashMap<Integer, String[]>();

    private boolean maxLevelReached;
    /**
     * The element names that parts of this split are already named after.
     */
    private Set<String> partNames = new HashSet<String>();
    private String maxLevelElementName;

    private File file;
    private int filePart = 0;
    private String fileName;
    private String filePath;
    private String fileExtension;

    private boolean currentElementStarted;

    private XMLFileSplitter(String fileName, boolean removeOriginal) {
        this.fileName = fileName;
        this.removeOriginal = removeOriginal;
        file = new File(fileName);
        // For out/data.xml this gives fileName data, filePath out made absolute and fileExtension
        // xml. A name without a dot makes substring throw.
        this.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        filePath = file.getAbsoluteFile().getParent();
        fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
        indentLevel = -1;
    }

    public XMLFileSplitter(String fileName, long maxSize, boolean removeOriginal) {
        this(fileName, removeOriginal);
        this.maxSize = maxSize;
        maxLevel = UNDEFINED;
    }

    public XMLFileSplitter(String fileName, int maxLevel, boolean removeOriginal) {
        this(fileName, removeOriginal);
        maxSize = UNDEFINED;
        this.maxLevel = maxLevel;
        maxLevelReached = false;
    }

    public void split()
            throws ParserConfigurationException, SAXException, IOException {
        // In size mode a file within maxSize is left untouched. Level mode always parses.
        if ((maxSize != UNDEFINED && file.length() > maxSize) || maxLevel != UNDEFINED) {
            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
                saxParser.parse(file, this);
                // Only a complete split removes the original. endDocument clears removeOriginal when
                // no element at maxLevel was found, so the original is kept.
                if (removeOriginal) {
                    file.delete();
                }
            }
            finally {
                // A failed parse leaves the current part open. Closing a closed writer does nothing.
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    public Writer getWriter() {
        return writer;
    }

    public void startDocument()
            throws SAXException {
        // The parser calls this once, and endElement calls it again at every split. Parts are
        // numbered from 1, e.g. data_1.xml, data_2.xml.
        File file = new File(filePath + File.separator + fileName + "_" + (++filePart) + "." + fileExtension);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            initializeDocument();
        }
        catch (IOException e) {
            // SAX callbacks can only throw SAXException, so I/O errors are wrapped.
            throw new SAXException("I/O error", e);
        }
    }

    public void endDocument()
            throws SAXException {
        try {
            finalizeDocument();
        }
        catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
        // In level mode, a part ending at a split is renamed after the element that closed it,
        // e.g. data_item.xml. The final part, holding what follows the last split, is deleted.
        if (maxLevel != UNDEFINED) {
            File originalFile = new File(filePath + File.separator + fileName + "_" + filePart + "." + fileExtension);
            if (maxLevelElementName != null) {
                // When a sibling of the same name already has that name, this part keeps its number
                // too, e.g. data_item_3.xml.
                File newFile =
                new File(filePath + File.separator + fileName + "_" + maxLevelElementName
                    + (partNames.add(maxLevelElementName) ? "" : "_" + filePart) + "." + fileExtension);
                maxLevelElementName = null;
                originalFile.renameTo(newFile);
            } else {
                if (!maxLevelReached) {
                    removeOriginal = false;
                }
                originalFile.delete();
            }
        }
    }

    public void startElement(String namespaceURI, String simpleName, String qualifiedName, Attributes attributes)
            throws SAXException {
        echoText();
        String elementName = simpleName;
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
                attributeString += " " + attributeName + "=\"" + forXML(attributes.getValue(i)) + "\"";
            }
        }
        indentLevel++;
        elementLevel.put(indentLevel, new String[] {
        elementName, attributeString
        });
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
        // After this removal, size() is the number of open ancestors. The level test therefore
        // fires when the closed element sat at depth maxLevel, counting the root as depth 1. With
        // maxLevel 2, closing a child of the root leaves size 1 and splits.
        elementLevel.remove(indentLevel);
        if (!currentElementStarted) {
            nl();
        }
        indentLevel--;
        currentElementStarted = false;
        // In size mode a split waits for an element end, so a part can exceed maxSize by the last
        // element written. The root's end splits no more, since nothing is left for a new part.
        emit("</" + elementName + ">");
        // Close all open ancestors, start a new part and reopen them there
        if ((maxSize != UNDEFINED && getSize() >= maxSize && !elementLevel.isEmpty())
            || (maxLevel != UNDEFINED && maxLevel == elementLevel.size() + 1)) {
            // Ancestors are closed innermost first. The part is then finalized before
            // startDocument replaces the writer.
            for (int i = elementLevel.size() - 1; i >= 0; i--) {
                nl();
                indentLevel--;
                emit("</" + elementLevel.get(i)[0] + ">");
            }
            // endDocument reads this to name the part being closed.
            maxLevelElementName = elementName;
            maxLevelReached = true;
            endDocument();
            resetSize();
            startDocument();
            // Indentation is rebuilt from the root. After the loop indentLevel equals size(), and
            // the decrement restores the innermost ancestor's level as before the split, e.g. 2
            // ancestors gives 1.
            indentLevel = 0;
            for (int i = 0; i < elementLevel.size(); i++) {
                nl();
                indentLevel++;
                String attributeString = elementLevel.get(i)[1];
                emit("<" + elementLevel.get(i)[0] + (attributeString != null ? attributeString : "") + ">");
            }
            indentLevel--;
        }
    }

}
