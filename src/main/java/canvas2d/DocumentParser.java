/*
 * Turns a JSON string into a Canvas2DDocument and rejects anything outside a strict schema with
 * AssetException. parseDocument parses the text with Gson and hands the root object to
 * parseDocumentObject. That method checks the document header and sends each entry of nodes to
 * parseImageNode or parseTextNode according to its type. The node parsers validate fields in a
 * fixed order through shared require and optional helpers, each of which throws on a missing or
 * wrongly typed value, so the first failing check decides the error. Each object is screened by
 * rejectUnknownFields first, and messages carry a dotted path such as
 * document.nodes[2].frame.width.
 */
package canvas2d;

import kotlin.text.Regex;
import kotlin.KotlinNothingValueException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class DocumentParser {
    /**
     * Shared parser used by the static parseDocument and by the node parsers; it keeps no per-call
     * state.
     */
    public static final DocumentParser instance = new DocumentParser();
    /**
     * Accepts exactly a hash sign followed by six hex digits of either case, so "#fff" or
     * "#FFFFFF80" fail.
     */
    public static final Regex hexColorPattern = new Regex("^#[0-9A-Fa-f]{6}$");
    /**
     * Exactly 64 hex digits of either case; digests that match are lowercased before they are
     * stored.
     */
    public static final Regex sha256Pattern = new Regex("^[0-9A-Fa-f]{64}$");

    public static final Canvas2DDocument parseDocument(String json) throws AssetException {
        Intrinsics.checkNotNullParameter(json, "json");
        // A blank string is rejected before Gson sees it, so empty or whitespace-only input
        // reports a blank document rather than a JSON syntax error.
        if (kotlin.text.StringsKt.isBlank(json)) {
            instance.fail("documentJson must not be blank");
            throw new KotlinNothingValueException();
        }
        try {
            DocumentParser documentParser = instance;
            JsonElement parse = new JsonParser().parse(json);
            Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
            return documentParser.parseDocumentObject(documentParser.requireObject(parse, "document"));
        } catch (AssetException e) {
            throw e;
        } catch (JsonParseException e) {
            throw new AssetException("INVALID_DOCUMENT", "documentJson is not valid JSON", null, e, 4, null);
        } catch (IllegalStateException e) {
            throw new AssetException("INVALID_DOCUMENT", "documentJson has an invalid value type", null, e, 4, null);
        } catch (NumberFormatException e) {
            throw new AssetException("INVALID_DOCUMENT", "documentJson has an invalid number", null, e, 4, null);
        }
    }

    /**
     * Default-argument bridge: when bit 4 of mask is set the node id passed on is null.
     */
    public static void requireHexColor$default(DocumentParser documentParser, String value, String path, String nodeIdForError, int mask, Object marker) throws AssetException {
        documentParser.requireHexColor(value, path, (mask & 4) != 0 ? null : nodeIdForError);
    }

    /**
     * field names the value in the message, e.g. "document must be an object" for a root that is
     * an array.
     */
    public final JsonObject requireObject(JsonElement value, String field) throws AssetException {
        if (!value.isJsonObject()) {
            fail(field + " must be an object");
            throw new KotlinNothingValueException();
        }
        JsonObject asJsonObject = value.getAsJsonObject();
        Intrinsics.checkNotNullExpressionValue(asJsonObject, "getAsJsonObject(...)");
        return asJsonObject;
    }

    /**
     * Always throws; callers follow it with a throw only to give the compiler an ending statement,
     * and the Void return type lets it stand where a value is expected.
     */
    public final Void fail(String message) throws AssetException {
        throw new AssetException("INVALID_DOCUMENT", message, null, null, 12, null);
    }

    /**
     * An absent key yields null, while a present value that is not a JSON string, including an
     * explicit JSON null, fails.
     */
    public final String optionalString(JsonObject json, String key, String parentPath) throws AssetException {
        JsonElement jsonElement = json.get(key);
        if (jsonElement == null) {
            return null;
        }
        if (!jsonElement.isJsonPrimitive() || !jsonElement.getAsJsonPrimitive().isString()) {
            fail(parentPath + "." + key + " must be a string when present");
            throw new KotlinNothingValueException();
        }
        return jsonElement.getAsString();
    }

    /**
     * Checks header fields in a fixed order (unknown fields, schema version, id, revision, size,
     * background, nodes) and then parses the nodes in array order.
     */
    public final Canvas2DDocument parseDocumentObject(JsonObject json) throws AssetException {
        rejectUnknownFields(json, new String[]{"schemaVersion", "documentId", "revision", "logicalSize", "backgroundColor", "nodes"}, "document");
        int requireInt = requireInt(json, "schemaVersion", "document");
        // Only version 1 is accepted; any other version throws UNSUPPORTED_SCHEMA rather than
        // INVALID_DOCUMENT.
        if (requireInt != 1) {
            throw new AssetException("UNSUPPORTED_SCHEMA", "schemaVersion " + requireInt + " is not supported", null, null, 12, null);
        }
        String requireNonBlankString = requireNonBlankString(json, "documentId", "document");
        long requireLong = requireLong(json, "revision", "document");
        // 9007199254740992 is 2^53, so revision runs from 0 to 2^53 - 1; for example
        // 9007199254740991 passes and 9007199254740992 fails.
        if (!(0 <= requireLong && requireLong < 9007199254740992L)) {
            fail("document.revision must be a non-negative JavaScript safe integer");
            throw new KotlinNothingValueException();
        }
        JsonObject requireObjectMember = requireObjectMember(json, "logicalSize", "document");
        rejectUnknownFields(requireObjectMember, new String[]{"width", "height"}, "document.logicalSize");
        // Width and height go through requireInt, so fractional or out-of-int-range values fail
        // before the size check.
        Canvas2DSize canvas2DSize = new Canvas2DSize(requireInt(requireObjectMember, "width", "document.logicalSize"), requireInt(requireObjectMember, "height", "document.logicalSize"));
        // The logical size is fixed; any other size, even a proportional one such as 3840x2160, is
        // rejected.
        if (canvas2DSize.getWidth() != 1920 || canvas2DSize.getHeight() != 1080) {
            fail("document.logicalSize must be 1920x1080");
            throw new KotlinNothingValueException();
        }
        String optionalString = optionalString(json, "backgroundColor", "document");
        // The string is stored as written, so the case of its hex digits is kept.
        if (optionalString != null) {
            instance.requireHexColor(optionalString, "document.backgroundColor", null);
        }
        JsonArray requireArray = requireArray(json, "nodes", "document");
        // An empty nodes array is allowed; more than 32 entries fail before any node is parsed.
        if (requireArray.size() > 32) {
            fail("document.nodes must contain at most 32 nodes");
            throw new KotlinNothingValueException();
        }
        // Collects node ids so uniqueness is enforced across image and text nodes together.
        HashSet hashSet = new HashSet(requireArray.size());
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(requireArray, 10));
        int i = 0;
        for (Object element : requireArray) {
            int nextIndex = i + 1;
            // Guards the running index against int overflow.
            if (i < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
            }
            JsonElement jsonElement = (JsonElement) element;
            DocumentParser documentParser = instance;
            Intrinsics.checkNotNull(jsonElement);
            JsonObject requireObject = documentParser.requireObject(jsonElement, "document.nodes[" + i + "]");
            // type is read before dispatch; the node parsers list it as an allowed field but do
            // not check it again.
            String type = documentParser.requireString(requireObject, "type", "document.nodes[" + i + "]");
            Canvas2DFontFace node;
            if (Intrinsics.areEqual(type, "image")) {
                node = documentParser.parseImageNode(requireObject, i);
            } else if (Intrinsics.areEqual(type, "text")) {
                node = documentParser.parseTextNode(requireObject, i);
            } else {
                // Type names are case-sensitive, so "Image" also lands here with
                // UNSUPPORTED_NODE_TYPE.
                throw new AssetException("UNSUPPORTED_NODE_TYPE", "document.nodes[" + i + "].type must be image or text", null, null, 12, null);
            }
            // A duplicate id fails only after that node has fully validated, and the repeated id
            // is attached to the error.
            if (!hashSet.add(node.getId())) {
                throw new AssetException("INVALID_DOCUMENT", "node id must be unique", node.getId(), null, 8, null);
            }
            arrayList.add(node);
            i = nextIndex;
        }
        return new Canvas2DDocument(requireInt, requireNonBlankString, requireLong, canvas2DSize, optionalString, arrayList);
    }

    /**
     * Reads x, y, width and height and requires the rectangle to stay usable both as double and as
     * float coordinates.
     */
    public final Canvas2DRect parseFrame(JsonObject json, String path, String nodeIdForError) throws AssetException {
        String framePath = path + ".frame";
        rejectUnknownFields(json, new String[]{"x", "y", "width", "height"}, framePath);
        Canvas2DRect canvas2DRect = new Canvas2DRect(requireNumber(json, "x", framePath), requireNumber(json, "y", framePath), requireNumber(json, "width", framePath), requireNumber(json, "height", framePath));
        // Zero or negative width or height fails here; NaN cannot arrive because requireNumber
        // rejects non-finite numbers.
        if (!(canvas2DRect.getWidth() > 0.0d && canvas2DRect.getHeight() > 0.0d)) {
            throw new AssetException("INVALID_DOCUMENT", framePath + " dimensions must be positive", nodeIdForError, null, 8, null);
        }
        // Edges and centers must stay finite both as doubles and once narrowed to float.
        if (!(Math.abs(canvas2DRect.getX() + canvas2DRect.getWidth()) <= Double.MAX_VALUE)
                || !(Math.abs(canvas2DRect.getY() + canvas2DRect.getHeight()) <= Double.MAX_VALUE)
                || !(Math.abs(canvas2DRect.centerX()) <= Double.MAX_VALUE)
                || !(Math.abs(canvas2DRect.centerY()) <= Double.MAX_VALUE)
                || !(Math.abs((float) canvas2DRect.getX()) <= Float.MAX_VALUE)
                || !(Math.abs((float) canvas2DRect.getY()) <= Float.MAX_VALUE)
                || (float) canvas2DRect.getWidth() <= 0.0f
                || (float) canvas2DRect.getHeight() <= 0.0f
                || !(Math.abs((float) (canvas2DRect.getX() + canvas2DRect.getWidth())) <= Float.MAX_VALUE)
                || !(Math.abs((float) (canvas2DRect.getY() + canvas2DRect.getHeight())) <= Float.MAX_VALUE)) {
            // Examples: x = 1e308 with width = 1e308 sums to infinity; x = 1e39 is finite as a
            // double but becomes infinite as a float; width = 1e-50 narrows to 0.0f. Each of these
            // lands here.
            throw new AssetException("INVALID_DOCUMENT", framePath + " produces non-finite derived coordinates", nodeIdForError, null, 8, null);
        }
        return canvas2DRect;
    }

    /**
     * Validates an image node one field at a time; the first failing check throws and carries the
     * node id once it has been read.
     */
    public final Canvas2DImageNode parseImageNode(JsonObject json, int index) throws AssetException {
        String nodePath = "document.nodes[" + index + "]";
        rejectUnknownFields(json, new String[]{"id", "type", "zIndex", "visible", "frame", "sourceType", "source", "fit", "clip", "transform", "interactive"}, nodePath);
        // The id is read early so that every later error can name the node.
        String id = requireNonBlankString(json, "id", nodePath);
        String sourceTypeName = requireString(json, "sourceType", nodePath);
        SourceType sourceType;
        if (Intrinsics.areEqual(sourceTypeName, "PRESET")) {
            sourceType = SourceType.PRESET;
        } else if (Intrinsics.areEqual(sourceTypeName, "CUSTOM")) {
            sourceType = SourceType.CUSTOM;
        } else {
            // Source type names are case-sensitive, so "preset" fails.
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".sourceType must be PRESET or CUSTOM", id, null, 8, null);
        }
        JsonObject source = requireObjectMember(json, "source", nodePath);
        rejectUnknownFields(source, new String[]{"uri", "sha256", "previewUri"}, nodePath + ".source");
        String uri = requireNonBlankString(source, "uri", nodePath + ".source");
        // The main uri follows the image URI rules and the preview follows the HTTPS rules; both
        // errors keep the validator's code with the field path put in front.
        validateSourceUri(uri, nodePath + ".source.uri", id);
        String previewUri = optionalString(source, "previewUri", nodePath + ".source");
        if (previewUri != null) {
            instance.validatePreviewUri(previewUri, nodePath + ".source.previewUri", id);
        }
        String sha256 = optionalString(source, "sha256", nodePath + ".source");
        if (sha256 != null && !sha256Pattern.matches(sha256)) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".source.sha256 must contain 64 hexadecimal characters", id, null, 8, null);
        }
        String fitName = requireString(json, "fit", nodePath);
        FitMode fitMode;
        if (Intrinsics.areEqual(fitName, "cover")) {
            fitMode = FitMode.COVER;
        } else if (Intrinsics.areEqual(fitName, "stretch")) {
            fitMode = FitMode.STRETCH;
        } else {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".fit must be cover or stretch", id, null, 8, null);
        }
        // CUSTOM images may only use cover, while PRESET images may use either fit.
        if (sourceType == SourceType.CUSTOM && fitMode != FitMode.COVER) {
            throw new AssetException("INVALID_DOCUMENT", "CUSTOM images must use cover fit", id, null, 8, null);
        }
        // The clip object may hold only type, which must be "rect"; the stored clip is built
        // without any parsed values.
        JsonObject clip = requireObjectMember(json, "clip", nodePath);
        rejectUnknownFields(clip, new String[]{"type"}, nodePath + ".clip");
        if (!Intrinsics.areEqual(requireString(clip, "type", nodePath + ".clip"), "rect")) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".clip.type must be rect", id, null, 8, null);
        }
        JsonObject transform = requireObjectMember(json, "transform", nodePath);
        rejectUnknownFields(transform, new String[]{"translateX", "translateY", "scale", "rotation"}, nodePath + ".transform");
        // All four transform numbers are required and must be finite; only scale gets a range
        // check.
        ImageTransform imageTransform = new ImageTransform(requireNumber(transform, "translateX", nodePath + ".transform"), requireNumber(transform, "translateY", nodePath + ".transform"), requireNumber(transform, "scale", nodePath + ".transform"), requireNumber(transform, "rotation", nodePath + ".transform"));
        // The bounds are inclusive, so 0.3 and 4.0 pass and 0.29 reaches the throw at the end of
        // the method; the frame and all later fields are parsed only inside this branch.
        if (0.3d <= imageTransform.getScale() && imageTransform.getScale() <= 4.0d) {
            Canvas2DRect frame = parseFrame(requireObjectMember(json, "frame", nodePath), nodePath, id);
            // The image center is the frame center shifted by the translation; e.g. centerX 1e308
            // with translateX 1e308 overflows to infinity and fails.
            if (!(Math.abs(frame.centerX() + imageTransform.getTranslateX()) <= Double.MAX_VALUE) || !(Math.abs(frame.centerY() + imageTransform.getTranslateY()) <= Double.MAX_VALUE)) {
                throw new AssetException("INVALID_DOCUMENT", nodePath + ".transform produces a non-finite image center", id, null, 8, null);
            }
            boolean interactive = requireBoolean(json, "interactive", nodePath);
            // Together these checks make interactive equal to sourceType == CUSTOM, yet the parsed
            // flag is still stored.
            if (sourceType == SourceType.PRESET && interactive) {
                throw new AssetException("INVALID_DOCUMENT", "PRESET images cannot be interactive", id, null, 8, null);
            }
            if (sourceType == SourceType.CUSTOM && !interactive) {
                throw new AssetException("INVALID_DOCUMENT", "CUSTOM images must be interactive", id, null, 8, null);
            }
            // zIndex is any int, with no ordering or uniqueness rule across nodes.
            int zIndex = requireInt(json, "zIndex", nodePath);
            boolean visible = requireBoolean(json, "visible", nodePath);
            // Locale.ROOT keeps lowercasing independent of the default locale; an absent digest
            // stays null.
            String lowerCase = sha256 != null ? sha256.toLowerCase(Locale.ROOT) : null;
            return new Canvas2DImageNode(id, zIndex, visible, frame, sourceType, new Canvas2DImageSource(uri, lowerCase, previewUri), fitMode, new Canvas2DRectClip(null, 1, null), imageTransform, interactive);
        }
        throw new AssetException("INVALID_DOCUMENT", nodePath + ".transform.scale must be between 0.3 and 4.0", id, null, 8, null);
    }

    /**
     * Validates a text node in this order: font, layout options, frame, content and color; each
     * check throws on the first failure.
     */
    public final TextNode parseTextNode(JsonObject json, int index) throws AssetException {
        Canvas2DRect frame;
        String nodePath = "document.nodes[" + index + "]";
        rejectUnknownFields(json, new String[]{"id", "type", "zIndex", "visible", "frame", "content", "font", "color", "align", "direction", "letterSpacing", "lineHeight", "clipToFrame"}, nodePath);
        String id = requireNonBlankString(json, "id", nodePath);
        JsonObject font = requireObjectMember(json, "font", nodePath);
        rejectUnknownFields(font, new String[]{"uri", "sha256", "fallback", "size"}, nodePath + ".font");
        // The font uri is optional and, when present, must pass the same rules as image sources.
        String fontUri = optionalString(font, "uri", nodePath + ".font");
        if (fontUri != null) {
            instance.validateSourceUri(fontUri, nodePath + ".font.uri", id);
        }
        String fontSha256 = optionalString(font, "sha256", nodePath + ".font");
        if (fontSha256 != null && !sha256Pattern.matches(fontSha256)) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".font.sha256 must contain 64 hexadecimal characters", id, null, 8, null);
        }
        // A digest without a uri fails, but a uri without a digest is allowed.
        if (fontUri == null && fontSha256 != null) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".font.sha256 requires font.uri", id, null, 8, null);
        }
        String fallback = requireString(font, "fallback", nodePath + ".font");
        // Only "systemSans" is accepted as the fallback.
        if (!Intrinsics.areEqual(fallback, "systemSans")) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".font.fallback must be systemSans", id, null, 8, null);
        }
        double fontSize = requireNumber(font, "size", nodePath + ".font");
        if (fontSize <= 0.0d) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".font.size must be positive", id, null, 8, null);
        }
        // The size must also survive narrowing to float: 1e-50 becomes 0.0f and 1e39 becomes
        // infinity, and both get the "must be positive" message; the stored size is still the
        // double.
        float sizeAsFloat = Double.valueOf(fontSize).floatValue();
        boolean sizeFitsFloat = false;
        if (sizeAsFloat > 0.0f && Math.abs(sizeAsFloat) <= Float.MAX_VALUE) {
            sizeFitsFloat = true;
        }
        if (!sizeFitsFloat) {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".font.size must be positive", id, null, 8, null);
        }
        String alignName = requireString(json, "align", nodePath);
        // Hash-guarded string dispatch: each branch compares the precomputed hash first, and
        // equals confirms the match so a string with a colliding hash cannot pass.
        int hashCode = alignName.hashCode();
        TextAlign textAlign;
        if (hashCode == -1364013995 && alignName.equals("center")) {
            textAlign = TextAlign.CENTER;
        } else if (hashCode == 3317767 && alignName.equals("left")) {
            textAlign = TextAlign.LEFT;
        } else if (hashCode == 108511772 && alignName.equals("right")) {
            textAlign = TextAlign.RIGHT;
        } else {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".align must be left, center, or right", id, null, 8, null);
        }
        String directionName = requireString(json, "direction", nodePath);
        TextDirection textDirection;
        if (Intrinsics.areEqual(directionName, "horizontal")) {
            textDirection = TextDirection.HORIZONTAL;
        } else if (Intrinsics.areEqual(directionName, "vertical")) {
            textDirection = TextDirection.VERTICAL;
        } else {
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".direction must be horizontal or vertical", id, null, 8, null);
        }
        double letterSpacing = requireNumber(json, "letterSpacing", nodePath);
        float spacingAsFloat = Double.valueOf(letterSpacing).floatValue();
        // Passes when letterSpacing is not negative, its float form is finite, and a positive
        // value does not narrow to 0.0f; e.g. 1e-50 fails with the non-negative message below.
        if (!(letterSpacing < 0.0d) && Math.abs(spacingAsFloat) <= Float.MAX_VALUE && (letterSpacing <= 0.0d || spacingAsFloat > 0.0f)) {
            // Vertical text allows only zero spacing, while horizontal text keeps any value that
            // passed above.
            if (textDirection == TextDirection.VERTICAL && letterSpacing != 0.0d) {
                throw new AssetException("INVALID_DOCUMENT", nodePath + ".letterSpacing must be 0 for vertical text", id, null, 8, null);
            }
            double lineHeight = requireNumber(json, "lineHeight", nodePath);
            // lineHeight must be positive as a double and also positive and finite after narrowing
            // to float; any failure reaches the lineHeight error below.
            if (!(lineHeight <= 0.0d)) {
                float lineHeightAsFloat = Double.valueOf(lineHeight).floatValue();
                if (!(lineHeightAsFloat <= 0.0f) && Math.abs(lineHeightAsFloat) <= Float.MAX_VALUE) {
                    // clipToFrame must be present and true, which is why the node is built with a
                    // literal true.
                    if (!requireBoolean(json, "clipToFrame", nodePath)) {
                        throw new AssetException("INVALID_DOCUMENT", nodePath + ".clipToFrame must be true", id, null, 8, null);
                    }
                    int zIndex = requireInt(json, "zIndex", nodePath);
                    boolean visible = requireBoolean(json, "visible", nodePath);
                    JsonObject frameJson = requireObjectMember(json, "frame", nodePath);
                    // The frame is parsed only after all font and typography checks pass, so a
                    // document with several faults reports those earlier faults first.
                    frame = parseFrame(frameJson, nodePath, id);
                    String content = requireString(json, "content", nodePath);
                    String lowerCase = fontSha256 != null ? fontSha256.toLowerCase(Locale.ROOT) : null;
                    Canvas2DFont textFont = new Canvas2DFont(fontUri, lowerCase, fallback, fontSize);
                    // Color is checked last and must be #RRGGBB; content has no restriction and
                    // may be empty.
                    String color = requireString(json, "color", nodePath);
                    instance.requireHexColor(color, nodePath + ".color", id);
                    return new TextNode(id, zIndex, visible, frame, content, textFont, color, textAlign, textDirection, letterSpacing, lineHeight, true);
                }
            }
            throw new AssetException("INVALID_DOCUMENT", nodePath + ".lineHeight must be positive", id, null, 8, null);
        }
        throw new AssetException("INVALID_DOCUMENT", nodePath + ".letterSpacing must be non-negative", id, null, 8, null);
    }

    /**
     * A missing or JSON null value reports "is required" through requireMember before the type
     * check runs.
     */
    public final JsonArray requireArray(JsonObject json, String key, String path) throws AssetException {
        JsonElement requireMember = requireMember(json, key, path);
        if (!requireMember.isJsonArray()) {
            fail(path + "." + key + " must be an array");
            throw new KotlinNothingValueException();
        }
        JsonArray asJsonArray = requireMember.getAsJsonArray();
        Intrinsics.checkNotNullExpressionValue(asJsonArray, "getAsJsonArray(...)");
        return asJsonArray;
    }

    public final boolean requireBoolean(JsonObject json, String key, String path) throws AssetException {
        JsonElement requireMember = requireMember(json, key, path);
        if (!requireMember.isJsonPrimitive() || !requireMember.getAsJsonPrimitive().isBoolean()) {
            fail(path + "." + key + " must be a boolean");
            throw new KotlinNothingValueException();
        }
        return requireMember.getAsBoolean();
    }

    public final JsonElement requireMember(JsonObject json, String key, String path) throws AssetException {
        JsonElement jsonElement = json.get(key);
        // A key that is absent or explicitly null counts as missing.
        JsonElement member = true ^ (jsonElement == null || jsonElement.isJsonNull()) ? jsonElement : null;
        if (member != null) {
            return member;
        }
        fail(path + "." + key + " is required");
        throw new KotlinNothingValueException();
    }

    public final double requireNumber(JsonObject json, String key, String path) throws AssetException {
        JsonElement requireMember = requireMember(json, key, path);
        if (!requireMember.isJsonPrimitive() || !requireMember.getAsJsonPrimitive().isNumber()) {
            fail(path + "." + key + " must be a number");
            throw new KotlinNothingValueException();
        }
        // Very large literals such as 1e400 become infinity when converted to double, and this
        // check rejects them.
        double asDouble = requireMember.getAsDouble();
        if (Math.abs(asDouble) <= Double.MAX_VALUE) {
            return asDouble;
        }
        instance.fail(path + "." + key + " must be finite");
        throw new KotlinNothingValueException();
    }

    public final int requireInt(JsonObject json, String key, String path) throws AssetException {
        double requireNumber = requireNumber(json, key, path);
        // Accepts only whole numbers inside int range: 3.0 gives 3, 2.5 and -2.5 leave a nonzero
        // remainder, and 2147483648 is out of range.
        if (!((requireNumber % ((double) 1) > 0.0d ? 1 : (requireNumber % ((double) 1) == 0.0d ? 0 : -1)) == 0) || requireNumber < -2.147483648E9d || requireNumber > 2.147483647E9d) {
            fail(path + "." + key + " must be an integer");
            throw new KotlinNothingValueException();
        }
        return (int) requireNumber;
    }

    public final long requireLong(JsonObject json, String key, String path) throws AssetException {
        JsonElement requireMember = requireMember(json, key, path);
        if (!requireMember.isJsonPrimitive() || !requireMember.getAsJsonPrimitive().isNumber()) {
            fail(path + "." + key + " must be an integer");
            throw new KotlinNothingValueException();
        }
        // Parses the number's text instead of its double value, so values above 2^53 keep full
        // precision; text with a fraction or exponent, or beyond the long range, yields null and
        // fails.
        String asString = requireMember.getAsString();
        Intrinsics.checkNotNull(asString);
        Long parseLongOrNull = kotlin.text.StringsKt.toLongOrNull(asString);
        if (parseLongOrNull != null) {
            return parseLongOrNull.longValue();
        }
        fail(path + "." + key + " must be an integer");
        throw new KotlinNothingValueException();
    }

    /**
     * Whitespace-only strings count as blank and fail.
     */
    public final String requireNonBlankString(JsonObject json, String key, String path) throws AssetException {
        String requireString = requireString(json, key, path);
        if (!kotlin.text.StringsKt.isBlank(requireString)) {
            return requireString;
        }
        instance.fail(path + "." + key + " must not be blank");
        throw new KotlinNothingValueException();
    }

    /**
     * The nested path names the member, e.g. "document.logicalSize must be an object".
     */
    public final JsonObject requireObjectMember(JsonObject json, String key, String path) throws AssetException {
        return requireObject(requireMember(json, key, path), path + "." + key);
    }

    /**
     * Reports only the first key, in the object's iteration order, that is not in allowed, and an
     * empty object passes. Callers run it before reading fields, so a misspelled key is reported
     * as unsupported rather than as a missing field.
     */
    public final void rejectUnknownFields(JsonObject json, String[] allowed, String path) throws AssetException {
        Object key;
        Iterator<String> it = json.keySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                key = null;
                break;
            }
            key = it.next();
            if (!kotlin.collections.ArraysKt.contains(allowed, (String) key)) {
                break;
            }
        }
        String unknownField = (String) key;
        if (unknownField != null) {
            fail(path + " contains unsupported field " + unknownField);
            throw new KotlinNothingValueException();
        }
    }

    public final String requireString(JsonObject json, String key, String path) throws AssetException {
        JsonElement requireMember = requireMember(json, key, path);
        if (!requireMember.isJsonPrimitive() || !requireMember.getAsJsonPrimitive().isString()) {
            fail(path + "." + key + " must be a string");
            throw new KotlinNothingValueException();
        }
        String asString = requireMember.getAsString();
        Intrinsics.checkNotNullExpressionValue(asString, "getAsString(...)");
        return asString;
    }

    /**
     * Runs the image URI rules and rethrows any failure with the same error code, the field path
     * in front of the message, the node id attached, and the original exception as cause.
     */
    public final void validateSourceUri(String uri, String path, String nodeIdForError) throws AssetException {
        try {
            ImageUriValidator.INSTANCE.parseImageUri(uri);
        } catch (AssetException e) {
            throw new AssetException(e.getErrorCode(), path + " " + e.getMessage(), nodeIdForError, e);
        }
    }

    /**
     * The case of the hex digits is not changed.
     */
    public final void requireHexColor(String value, String path, String nodeIdForError) throws AssetException {
        if (!hexColorPattern.matches(value)) {
            throw new AssetException("INVALID_DOCUMENT", path + " must use #RRGGBB", nodeIdForError, null, 8, null);
        }
    }

    /**
     * Same rewrapping as validateSourceUri, but it applies the HTTPS-only rules.
     */
    public final void validatePreviewUri(String uri, String path, String nodeIdForError) throws AssetException {
        try {
            ImageUriValidator.INSTANCE.parseHttpsUri(uri);
        } catch (AssetException e) {
            throw new AssetException(e.getErrorCode(), path + " " + e.getMessage(), nodeIdForError, e);
        }
    }
}
