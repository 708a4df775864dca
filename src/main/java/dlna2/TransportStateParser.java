/*
 * Extracts the AVTransport transport state from a UPnP response or event body. parseTransportState
 * parses the body, then parseLastChangeState looks for a LastChange element whose text is itself
 * an XML document and reads the state from that inner document; without LastChange it reads the
 * outer document. The state comes from TransportState or, failing that, CurrentTransportState, and
 * a val attribute wins over element text. Parse failures return null, but only a failure of the
 * outer body is logged.
 */
package dlna2;

import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kotlin.jvm.internal.Intrinsics;

public final class TransportStateParser {

    public static final TransportStateParser INSTANCE = new TransportStateParser();

    public final String parseTransportState(String body) {
        Intrinsics.checkNotNullParameter(body, "body");

        try {
            return parseLastChangeState(parseDocument(body));
        } catch (Throwable error) {
            // Mask 1 makes summarizeDefault use its default limit, so at most 240 characters of
            // the body, with line breaks shown as " | ", reach the log.
            DlnaLogger.INSTANCE.warn("parseTransportState failed body=" + LogSnippets.summarizeDefault(body, 0, 1, null), error);
            return null;
        }
    }

    public final String parseLastChangeState(Document document) {
        String lastChange = readTagText(document, "LastChange");

        // A missing or blank LastChange falls through to reading the state from the outer
        // document.
        if (lastChange == null) {
            lastChange = null;
        } else if (StringsKt.isBlank(lastChange)) {
            lastChange = null;
        }

        // The LastChange element carries its own XML document with the state values
        if (lastChange != null && !StringsKt.isBlank(lastChange)) {

            // getTextContent has already decoded escaped markup such as &lt;Event&gt;, so the text
            // can be parsed as its own document; if that parse fails, null is returned without
            // logging and the outer document is not consulted.
            try {
                return readTransportState(parseDocument(lastChange));
            } catch (Throwable e) {
                return null;
            }

        }

        return readTransportState(document);
    }

    public final String readTransportState(Document document) {
        String nullableString = readTagValue(document, "TransportState");
        // CurrentTransportState is read only when TransportState is missing or has neither a
        // non-blank val nor non-blank text.
        return nullableString == null ? readTagValue(document, "CurrentTransportState") : nullableString;
    }

    // Prefers the "val" attribute, falling back to the element's text
    public final String readTagValue(Document document, String tagName) {
        // Only the first element with that tag, anywhere in the document, is read.
        Node item = document.getElementsByTagName(tagName).item(0);
        Element element = item instanceof Element ? (Element) item : null;
        if (element == null) {
            return null;
        }
        // getAttribute returns an empty string for a missing attribute, so an absent or blank val
        // falls through to the element text; for example <TransportState val="PLAYING"/> gives
        // PLAYING.
        String valueAttribute = element.getAttribute("val");
        if (valueAttribute != null) {
            String inlineValue = StringsKt.trim((CharSequence) valueAttribute).toString();
            if (inlineValue != null) {
                inlineValue = inlineValue.length() > 0 ? inlineValue : null;
                if (inlineValue != null) {
                    return inlineValue;
                }
            }
        }
        String textContent = element.getTextContent();
        if (textContent != null) {
            String value = StringsKt.trim((CharSequence) textContent).toString();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    public final String readTagText(Document document, String tagName) {
        // Unlike readTagValue this ignores attributes and returns only the trimmed text, or null
        // when the element is missing or its text is blank.
        Element element = document.getElementsByTagName(tagName).item(0) instanceof Element ? (Element) document.getElementsByTagName(tagName).item(0) : null;
        String textContent = element != null ? element.getTextContent() : null;
        if (textContent != null) {
            String value = StringsKt.trim((CharSequence) textContent).toString();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    // Parser is hardened against DOCTYPE declarations, external entities and XInclude
    public final Document parseDocument(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Each feature is set on its own, so a parser that rejects one name keeps the other
        // settings.
        INSTANCE.setFeatureSafely(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        INSTANCE.setFeatureSafely(factory, "http://xml.org/sax/features/external-general-entities", false);
        INSTANCE.setFeatureSafely(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        INSTANCE.setFeatureSafely(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        INSTANCE.setXIncludeSafely(factory, false);
        factory.setExpandEntityReferences(false);
        // The input is trimmed so that no leading whitespace comes before the XML declaration; a
        // parse failure reaches the caller as SAXException or IOException.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(StringsKt.trim((CharSequence) xml).toString())));
    }

    public final void setFeatureSafely(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Throwable t) {
            // A parser that rejects the feature still builds, without it.
        }
    }

    public final void setXIncludeSafely(DocumentBuilderFactory factory, boolean value) {
        try {
            factory.setXIncludeAware(value);
        } catch (Throwable t) {
            // A parser that rejects the feature still builds, without it.
        }
    }

}
