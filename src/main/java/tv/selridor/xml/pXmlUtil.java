/*
 * Parses an XML string into a DOM Document with a parser set up to read nothing from outside the
 * string, so a DOCTYPE or an external entity never triggers a file or network read.
 */
package tv.selridor.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public class pXmlUtil {
    private pXmlUtil() {
    }

    /**
     * Parses the XML text p_xml into a document. A DOCTYPE is accepted but its external DTD is
     * not loaded (so the parse needs no network).
     */
    public static Document readString(String p_xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory i_factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness a name such as "dc:title" stays one plain name with no
        // namespace URI.
        i_factory.setNamespaceAware(false);
        i_factory.setValidating(false);
        // Entity references are kept as EntityReference nodes instead of being replaced by their
        // text.
        i_factory.setExpandEntityReferences(false);
        // The factory throws ParserConfigurationException here if it does not recognise one of
        // these feature names. The first stops loading the external DTD named in a DOCTYPE; the
        // next two stop resolving external general and parameter entities.
        i_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        i_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        i_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder i_builder = i_factory.newDocumentBuilder();
        return i_builder.parse(new InputSource(new StringReader(p_xml)));
    }
}
