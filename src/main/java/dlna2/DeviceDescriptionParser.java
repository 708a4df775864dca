/*
 * Builds a DlnaDevice from a UPnP device description XML and the SSDP search response that pointed
 * to it. The device chosen is the first device element with an AVTransport service that has both
 * serviceType and controlURL. The XML goes through parseDocument, candidate devices are scanned in
 * document order, and relative URLs are resolved against URLBase or, without it, the description
 * URL. Missing names and identifiers fall back to values from the search response or the URL. Any
 * failure is logged and returns null rather than an exception.
 */
package dlna2;

import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kotlin.jvm.internal.Intrinsics;

import dlna.DlnaDevice;

public final class DeviceDescriptionParser {

    /**
     * Shared instance; the class has no instance fields, so one object can serve every caller.
     */
    public static final DeviceDescriptionParser INSTANCE = new DeviceDescriptionParser();

    public final DlnaDevice parseDevice(String descriptionUrl, String xml, SsdpResponse searchResponse) {
        Intrinsics.checkNotNullParameter(descriptionUrl, "descriptionUrl");
        Intrinsics.checkNotNullParameter(xml, "xml");
        Intrinsics.checkNotNullParameter(searchResponse, "searchResponse");

        // Any exception from XML parsing, URL resolution or URI construction, and any Error, lands
        // in the catch below and turns into a null result.
        try {
            Document doc = parseDocument(xml);
            // getElementsByTagName returns every descendant device, embedded ones included, in
            // document order, so a root device is checked before the devices nested inside it.
            NodeList devices = doc.getElementsByTagName("device");
            if (devices.getLength() == 0) {
                DlnaLogger.INSTANCE.debug("parseDevice no device element location=" + descriptionUrl);
                return null;
            }

            // The first device exposing an AVTransport service with a control URL wins
            for (int i = 0; i < devices.getLength(); i++) {

                Node node = devices.item(i);
                Element device = node instanceof Element ? (Element) node : null;
                if (device != null) {
                    // findAvTransportService looks only at this device's direct serviceList child,
                    // so a nested device's services are never credited to its parent.
                    Element avTransportService = findAvTransportService(device);
                    if (avTransportService != null) {
                        String serviceType = getChildText(avTransportService, "serviceType");
                        String controlUrl = getChildText(avTransportService, "controlURL");
                        // A device whose AVTransport service lacks either value is logged below
                        // and skipped, and the scan moves on to the next device element.
                        if (serviceType != null && !StringsKt.isBlank(serviceType) && controlUrl != null && !StringsKt.isBlank(controlUrl)) {

                            String baseUrl;
                            // URLBase is looked up in the whole document, so one base applies to
                            // every candidate; when it is absent or empty, relative URLs resolve
                            // against the description URL itself.
                            String urlBase = getTagText(doc, "URLBase");
                            if (urlBase != null) {
                                baseUrl = urlBase;
                            } else {
                                baseUrl = descriptionUrl;
                            }
                            String resolvedControl = resolveUrl(baseUrl, controlUrl);
                            String resolvedEventSub = null;
                            // eventSubURL and presentationURL are optional and stay null when
                            // absent, but a resolveUrl that throws on either one still discards
                            // the whole device through the outer catch.
                            String eventSubUrl = getChildText(avTransportService, "eventSubURL");
                            if (eventSubUrl != null) {
                                resolvedEventSub = resolveUrl(baseUrl, eventSubUrl);
                            }

                            String resolvedPresentation = null;
                            String presentationUrl = getChildText(device, "presentationURL");
                            if (presentationUrl != null) {
                                resolvedPresentation = resolveUrl(baseUrl, presentationUrl);
                            }

                            String friendlyName = getChildText(device, "friendlyName");
                            if (friendlyName == null) {
                                // Without a friendlyName the host of the description URL is used,
                                // then the whole URL; a malformed description URL throws
                                // URISyntaxException here and ends in the outer catch.
                                friendlyName = new URI(descriptionUrl).getHost();
                                if (friendlyName == null) {
                                    friendlyName = descriptionUrl;
                                }
                            }

                            // The USN falls back to the LOCATION header and then to an empty
                            // string, not to descriptionUrl as location below does.
                            String usn = searchResponse.getUsn();

                            if (usn == null) {
                                String location = searchResponse.getLocation();
                                if (location == null) {
                                    location = "";
                                }
                                usn = location;
                            }

                            String location = searchResponse.getLocation();
                            if (location == null) {
                                location = descriptionUrl;
                            }

                            String searchTarget = searchResponse.getSearchTarget();
                            if (searchTarget == null) {
                                searchTarget = "";
                            }

                            String manufacturer = getChildText(device, "manufacturer");
                            String manufacturerUrl = getChildText(device, "manufacturerURL");
                            String modelName = getChildText(device, "modelName");
                            // The UDN text is stored as the uuid exactly as written, with no
                            // prefix removed.
                            String uuid = getChildText(device, "UDN");
                            String server = searchResponse.getServer();

                            return new DlnaDevice(
                                    usn,
                                    location,
                                    searchTarget,
                                    friendlyName,
                                    manufacturer,
                                    manufacturerUrl,
                                    modelName,
                                    uuid,
                                    resolvedControl,
                                    resolvedEventSub,
                                    serviceType,
                                    resolvedPresentation,
                                    server
                            );


                        } else {
                            DlnaLogger.INSTANCE.debug("parseDevice skip candidate location=" + descriptionUrl + " deviceType=" + getChildText(device, "deviceType") + " friendlyName=" + getChildText(device, "friendlyName") + " serviceType=" + serviceType + " controlUrl=" + controlUrl);
                        }
                    }
                }
            }

            // Reached when no device qualifies; the count covers every device element, nested ones
            // included.
            DlnaLogger.INSTANCE.debug("parseDevice no AVTransport-capable device location=" + descriptionUrl + " devices=" + devices.getLength());

            return null;
        } catch (Throwable error) {
            // Every successful path returns from inside the try.
            DlnaLogger.INSTANCE.warn("parseDevice failed location=" + descriptionUrl + " xml=" + LogSnippets.summarizeDefault(xml, 0, 1, null), error);
            return null;
        }

    }

    // Parser is hardened against DOCTYPE declarations, external entities and XInclude
    public final Document parseDocument(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, tag names are compared by their literal qualified text, so
        // a prefixed tag such as u:device would not match "device".
        factory.setNamespaceAware(false);
        // Each feature is set on its own, so a parser that rejects one name loses only that
        // setting and the others still apply.
        INSTANCE.setFeatureSafely(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        INSTANCE.setFeatureSafely(factory, "http://xml.org/sax/features/external-general-entities", false);
        INSTANCE.setFeatureSafely(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        INSTANCE.setFeatureSafely(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        INSTANCE.setXIncludeSafely(factory, false);
        factory.setExpandEntityReferences(false);
        // Leading whitespace is trimmed because an XML declaration must come first in the
        // document; a blank or truncated string makes parse throw SAXException.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(StringsKt.trim((CharSequence) xml).toString())));
    }

    /**
     * Any Throwable from setFeature, such as ParserConfigurationException for an unknown name, is
     * dropped, leaving the factory's previous value for that feature.
     */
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

    /**
     * Returns the first service in the direct serviceList child whose serviceType contains
     * "AVTransport" in any case, for example urn:schemas-upnp-org:service:AVTransport:1; null when
     * there is no serviceList or no such service.
     */
    public final Element findAvTransportService(Element root) {
        Element serviceList = findChildElement(root, "serviceList");
        if (serviceList == null) {
            return null;
        }
        List<Element> children = getChildElements(serviceList, "service");
        for (Element service : children) {
            // A service without serviceType is treated as an empty string, which never contains
            // the word and so is skipped.
            String nullableString = getChildText(service, "serviceType");
            if (nullableString == null) {
                nullableString = "";
            }
            if (StringsKt.contains(nullableString, "AVTransport", true)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children, not deeper descendants, and returns the first element whose
     * tag name matches exactly, case included.
     */
    public final Element findChildElement(Element parent, String name) {
        int i = 0;
        int length = parent.getChildNodes().getLength();
        while (i < length) {
            Node item = parent.getChildNodes().item(i);
            Element element = item instanceof Element ? (Element) item : null;
            if (element == null || !Intrinsics.areEqual(element.getTagName(), name)) {
                i++;
            } else {
                return element;
            }
        }
        return null;
    }

    /**
     * Collects every direct child element with the given tag in document order; the list is empty,
     * not null, when none match.
     */
    public final List getChildElements(Element parent, String tagName) {
        ArrayList list = new ArrayList();
        int count = parent.getChildNodes().getLength();

        for (int index = 0; index < count; index++) {
            Node item = parent.getChildNodes().item(index);
            Element element = (Element) (item instanceof Element ? item : null);
            if (element != null && Intrinsics.areEqual(element.getTagName(), tagName)) {
                list.add(element);
            }
        }
        return list;
    }

    // Falls back to a "./"-relative reference when direct resolution fails
    public final String resolveUrl(String baseUrl, String relativeUrl) throws URISyntaxException {
        // A malformed base throws URISyntaxException to the caller before either resolution is
        // tried.
        URI base = new URI(baseUrl);
        String trimmed = StringsKt.trim((CharSequence) relativeUrl).toString();
        String str = null;


        try {
            // URI.resolve throws IllegalArgumentException when the reference is not a valid URI;
            // in that case the "./" form below is tried.
            str = base.resolve(trimmed).toString();
            return str;
        } catch (Throwable t) {
            // Tried again below as a "./"-relative reference.
        }


        // If this second attempt also throws, the exception reaches parseDevice's catch and that
        // device description gives null.
        str = base.resolve("./" + trimmed).toString();
        Intrinsics.checkNotNullExpressionValue(str, "toString(...)");

        return str;

    }

    /**
     * Returns the trimmed text of the first direct child with that name, or null when the child is
     * missing or its text is empty or whitespace; getTextContent also includes text from nested
     * elements.
     */
    public final String getChildText(Element parent, String name) {
        Element child = findChildElement(parent, name);
        String nullableString = child != null ? child.getTextContent() : null;
        if (nullableString != null) {
            String value = StringsKt.trim((CharSequence) nullableString).toString();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    public final String getTagText(Document document, String name) {

        // Takes the first element with that name anywhere in the document, in document order,
        // unlike getChildText which stays within one parent.
        Node element = document.getElementsByTagName(name).item(0) instanceof Element ? document.getElementsByTagName(name).item(0) : null;
        String nullableString = element != null ? element.getTextContent() : null;
        if (nullableString != null) {
            String value = StringsKt.trim((CharSequence) nullableString).toString();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }
}
