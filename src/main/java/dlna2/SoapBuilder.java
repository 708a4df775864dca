/*
 * Each builder passes an action name and its argument XML to envelope, which wraps them in a SOAP
 * body element u:<action> whose namespace is the escaped service type, with InstanceID 0 first;
 * the results are plain strings.
 */
package dlna2;

/**
 * SOAP envelopes of the AVTransport actions, all on InstanceID 0, and ConnectionManager's GetProtocolInfo. The SetAVTransportURI metadata
 * is the media title, sent as an escaped DIDL-Lite item (empty when there is no title).
 */
public final class SoapBuilder {
    public static final SoapBuilder INSTANCE = new SoapBuilder();

    public final String buildSetUri(String serviceType, String url, String metadata) {
        // The DIDL item is escaped again when placed in CurrentURIMetaData, so it travels as text:
        // a title A&B becomes A&amp;B inside the item and A&amp;amp;B in the envelope.
        String didl = metadata == null ? "" : "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(metadata) + "</dc:title>"
                + "<upnp:class>object.item</upnp:class><res protocolInfo=\"http-get:*:*:*\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
        return envelope(serviceType, "SetAVTransportURI",
                "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
    }

    public final String buildPlay(String serviceType) {
        // Speed 1 asks for normal playback speed.
        return envelope(serviceType, "Play", "<Speed>1</Speed>");
    }

    public final String buildStop(String serviceType) {
        return envelope(serviceType, "Stop", "");
    }

    public final String buildGetTransportInfo(String serviceType) {
        return envelope(serviceType, "GetTransportInfo", "");
    }

    public final String buildGetMediaInfo(String serviceType) {
        return envelope(serviceType, "GetMediaInfo", "");
    }

    /** ConnectionManager's GetProtocolInfo, the one action here without an InstanceID. */
    public final String buildGetProtocolInfo(String serviceType) {
        // Strips the InstanceID element that envelope always inserts.
        return envelope(serviceType, "GetProtocolInfo", "").replace("<InstanceID>0</InstanceID>", "");
    }

    private String envelope(String serviceType, String action, String arguments) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + escape(serviceType) + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
    }

    private static String escape(String text) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; <a> becomes &lt;a&gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
