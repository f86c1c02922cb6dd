package oracle.sysman.emfa.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Description: Writes what it parses back out, indented, to the writer of the subclass. It is also the parser's
 * lexical handler, so that comments are written out as well.
 */
public abstract class XMLFileHandler
        extends DefaultHandler
        implements LexicalHandler {

    private static final String INDENT = "  ";

    /**
     * The depth of the current element; nl() indents by it.
     */
    protected int indentLevel;

    /**
     * Text that characters() buffered since the last echoText().
     */
    private StringBuilder text = new StringBuilder();

    /**
     * Bytes emitted since the last resetSize(), as written in UTF-8.
     */
    private long size;

    public abstract Writer getWriter();

    protected void initializeDocument()
            throws SAXException {
        emit("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    protected void finalizeDocument()
            throws IOException {
        Writer writer = getWriter();
        writer.write(System.getProperty("line.separator"));
        writer.flush();
        writer.close();
    }

    protected void nl()
            throws SAXException {
        StringBuilder line = new StringBuilder(System.getProperty("line.separator"));
        for (int i = 0; i < indentLevel; i++) {
            line.append(INDENT);
        }
        emit(line.toString());
    }

    protected void emit(String s)
            throws SAXException {
        try {
            getWriter().write(s);
        }
        catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
        size += s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Writes the buffered text, escaped, and clears it. Text that is only white space is dropped, since nl() indents.
     */
    protected void echoText()
            throws SAXException {
        if (text.toString().trim().length() > 0) {
            emit(forXML(text.toString()));
        }
        text.setLength(0);
    }

    protected String forXML(String s) {
        StringBuilder escaped = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected long getSize() {
        return size;
    }

    protected void resetSize() {
        size = 0;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        text.append(ch, start, length);
    }

    public void comment(char[] ch, int start, int length)
            throws SAXException {
        echoText();
        // A comment is indented as a child of the element it stands in.
        indentLevel++;
        nl();
        indentLevel--;
        emit("<!--" + new String(ch, start, length) + "-->");
    }

    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
    }

    public void endDTD()
            throws SAXException {
    }

    public void startEntity(String name)
            throws SAXException {
    }

    public void endEntity(String name)
            throws SAXException {
    }

    public void startCDATA()
            throws SAXException {
    }

    public void endCDATA()
            throws SAXException {
    }
}
