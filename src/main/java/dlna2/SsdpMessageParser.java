/*
 * Parses raw SSDP text into SsdpResponse objects. parseMessage splits the text into a start line
 * and a map of headers with lower-cased names. parseSearchResponse then accepts only HTTP/1.1 200
 * replies, and parseNotification only NOTIFY messages whose NTS is ssdp:alive. For notifications
 * the NT value is copied into st when st is missing, so both kinds expose the search target under
 * one key. A message with no start line or no usable header yields null.
 */
package dlna2;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SsdpMessageParser {

    public static final SsdpMessageParser INSTANCE = new SsdpMessageParser();
    /**
     * Splits on LF or CRLF; a lone CR does not split a line, though the trim that follows removes
     * CRs left at line ends.
     */
    public static final Regex LINE_SPLITTER = new Regex("\\r?\\n");

    /**
     * Equality and hash use both the start line and the header map, so two messages with the same
     * start line and headers compare equal.
     */
    public static final class ParsedMessage {
        public final Map headers;
        public final String startLine;

        public ParsedMessage(String startLine, Map headers) {
            Intrinsics.checkNotNullParameter(startLine, "startLine");
            Intrinsics.checkNotNullParameter(headers, "headers");
            this.startLine = startLine;
            this.headers = headers;
        }

        public final Map getHeaders() {
            return this.headers;
        }

        public final String getStartLine() {
            return this.startLine;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ParsedMessage)) {
                return false;
            }
            ParsedMessage parsedMessage = (ParsedMessage) other;
            if (!Intrinsics.areEqual(this.startLine, parsedMessage.startLine) || !Intrinsics.areEqual(this.headers, parsedMessage.headers)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (this.startLine.hashCode() * 31) + this.headers.hashCode();
        }

        @Override
        public String toString() {
            return "ParsedMessage(startLine=" + this.startLine + ", headers=" + this.headers + ")";
        }
    }

    public final SsdpResponse parseSearchResponse(String rawResponse) {
        Intrinsics.checkNotNullParameter(rawResponse, "rawResponse");
        ParsedMessage message = parseMessage(rawResponse);
        if (message == null) {
            return null;
        }
        // The prefix check ignores case, so "HTTP/1.1 200 OK" passes, while "HTTP/1.0 200 OK" or
        // any other status returns null.
        if (!StringsKt.startsWith(message.getStartLine(), "HTTP/1.1 200", true)) {
            return null;
        }
        return new SsdpResponse(message.getHeaders());
    }

    public final SsdpResponse parseNotification(String rawNotification) {
        Intrinsics.checkNotNullParameter(rawNotification, "rawNotification");
        ParsedMessage message = parseMessage(rawNotification);
        if (message == null) {
            return null;
        }
        // The start line must equal "NOTIFY * HTTP/1.1" apart from case; an ssdp:byebye
        // notification passes this check but fails the nts check below, so it also returns null.
        if (!StringsKt.equals(message.getStartLine(), "NOTIFY * HTTP/1.1", true)) {
            return null;
        }
        if (!StringsKt.equals((String) message.getHeaders().get("nts"), "ssdp:alive", true)) {
            return null;
        }
        // Notifications carry the target in NT; copy it to ST when ST is absent or blank
        Map headers = MapsKt.toMutableMap(message.getHeaders());
        // The copy lets st be added without changing the ParsedMessage's map. Example: NT
        // upnp:rootdevice with no ST gives st upnp:rootdevice; when both are blank or absent, the
        // headers are passed on without st.
        String st = (String) headers.get("st");
        boolean stMissing = false;
        if (st == null || StringsKt.isBlank(st)) {
            stMissing = true;
        }
        if (stMissing) {
            String nt = (String) headers.get("nt");
            boolean ntPresent = false;
            if (nt != null && !StringsKt.isBlank(nt)) {
                ntPresent = true;
            }
            if (ntPresent) {
                headers.put("st", nt);
            }
        }
        return new SsdpResponse(headers);
    }

    // Splits the message into a start line and lower-cased header map; null when either is missing
    public final ParsedMessage parseMessage(String raw) {
        // A limit of 0 places no cap on the number of pieces.
        Iterable lines = LINE_SPLITTER.split(raw, 0);
        List collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
        Iterator it = lines.iterator();

        while (it.hasNext()) {
            String next = (String) it.next();
            collection.add(StringsKt.trim((CharSequence) next).toString());
        }

        List instance = new ArrayList();
        Iterator trimmedIterator = collection.iterator();
        while (trimmedIterator.hasNext()) {
            Object element = trimmedIterator.next();
            String line = (String) element;
            // Blank lines, including the one that ends the header block, are removed, so the start
            // line is the first non-blank line.
            if (line.length() > 0) {
                instance.add(element);
            }
        }

        if (instance.isEmpty()) {
            return null;
        }

        Map headers = new LinkedHashMap();
        List<String> subList = CollectionsKt.drop(instance, 1);

        for (String line : subList) {
            int index = StringsKt.indexOf(line, ':', 0, false);
            if (index > 0) {

                String key = line.substring(0, index);
                Intrinsics.checkNotNullExpressionValue(key, "substring(...)");
                CharSequence temp = StringsKt.trim((CharSequence) key).toString();
                Locale locale = Locale.US;
                Intrinsics.checkNotNullExpressionValue(locale, "US");
                String normalizedKey = temp.toString().toLowerCase(locale);

                String valueRaw = line.substring(index + 1);
                Intrinsics.checkNotNullExpressionValue(valueRaw, "substring(...)");
                CharSequence value = StringsKt.trim((CharSequence) valueRaw).toString();
                boolean nonEmpty = true;
                if (value.length() <= 0) {
                    nonEmpty = false;
                }
                // Headers with empty values are dropped; a repeated name keeps the last value but
                // stays at its first position in the LinkedHashMap.
                if (nonEmpty) {
                    headers.put(normalizedKey, value);
                }
            }
        }

        // A start line with no valid header line yields null, so a bare status line is rejected.
        if (headers.isEmpty()) {
            return null;
        }
        return new ParsedMessage((String) instance.get(0), headers);

    }

}
