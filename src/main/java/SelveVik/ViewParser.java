package SelveVik;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an XML document and reports it to a ParseListener2, in the event meaning its listeners
 * (ViewFileLoader, JsonPathExtractor) give them: onText(name) opens an element, onStart(name)
 * closes it, onComment(text) carries character data.
 * <p>
 * The document is either a file (parse) or characters fed through write and read at finish.
 * The option StringProcessingOptions is a bit set; with bit 1 clear, entity references other
 * than the predefined ones are passed on as written ("&amp;name;") instead of being replaced.
 */
public class ViewParser {
    private final ParseListener2 listener;
    private StringBuilder input = new StringBuilder();
    private int stringProcessing = 0;

    public ViewParser(ParseListener2 listener) {
        this.listener = listener;
    }

    /**
     * Takes one "name=value" setting.
     */
    public void setOption(String option) throws Exception {
        int eq = option.indexOf('=');
        String name = (eq < 0 ? option : option.substring(0, eq)).trim();
        String value = eq < 0 ? "" : option.substring(eq + 1).trim();
        if (name.equalsIgnoreCase("StringProcessingOptions")) {
            stringProcessing = Integer.parseInt(value);
        } else {
            throw new IllegalArgumentException("Unknown option: " + name);
        }
    }

    /**
     * Reads and reports the whole file.
     */
    public void parse(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            XMLStreamReader reader = newFactory().createXMLStreamReader(in);
            try {
                report(reader);
            } finally {
                reader.close();
            }
        }
    }

    public void write(char[] data, int offset, int length) {
        input.append(data, offset, length);
    }

    /**
     * Reads and reports the characters fed through write, if any.
     */
    public void finish() throws Exception {
        if (input.length() == 0) {
            return;
        }
        Reader text = new StringReader(input.toString());
        input.setLength(0);
        XMLStreamReader reader = newFactory().createXMLStreamReader(text);
        try {
            report(reader);
        } finally {
            reader.close();
        }
    }

    public void close() {
        input = new StringBuilder();
    }

    private XMLInputFactory newFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // View files are plain documents: no DTDs and no external entities are read.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, (stringProcessing & 1) != 0);
        return factory;
    }

    private void report(XMLStreamReader reader) throws XMLStreamException {
        try {
            while (true) {
                switch (reader.getEventType()) {
                case XMLStreamConstants.START_DOCUMENT:
                    listener.onBegin();
                    if (reader.getCharacterEncodingScheme() != null) {
                        listener.onDeclaration(reader.getCharacterEncodingScheme());
                    }
                    break;
                case XMLStreamConstants.START_ELEMENT:
                    listener.onText(reader.getLocalName());
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    listener.onStart(reader.getLocalName());
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    listener.onComment(reader.getText());
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    listener.onComment("&" + reader.getLocalName() + ";");
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    listener.onProcessing(reader.getPITarget() + " " + reader.getPIData());
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    listener.onEnd();
                    return;
                default:
                    break;
                }
                reader.next();
            }
        } catch (XMLStreamException e) {
            int line = e.getLocation() == null ? -1 : e.getLocation().getLineNumber();
            listener.onError(line, e.getMessage());
            throw e;
        }
    }
}
