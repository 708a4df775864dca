/*
 * Builds a new HippyMap on each call that describes Canvas2DModule: its name, contract version 1,
 * three method names, a features map and a limits map. Both helpers turn varargs into HippyArrays
 * in argument order, and every list entry is built through them.
 */
package app.media;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

/**
 * Capability descriptor for Canvas2DModule.
 */
public abstract class CanvasModuleDescriptor {

    public static final HippyMap buildDescriptor() {
        HippyMap result = new HippyMap();
        result.pushString("moduleName", "Canvas2DModule");
        result.pushInt("contractVersion", 1);
        // stringArray("renderToFile", "cancel", "releaseFile") gives a three-element array in that
        // order.
        result.pushArray("methods", stringArray("renderToFile", "cancel", "releaseFile"));

        HippyMap features = new HippyMap();
        features.pushString("componentName", "XyCanvas2DView");
        features.pushArray("schemaVersions", intArray(1));
        features.pushArray("nodeTypes", stringArray("image", "text"));
        features.pushArray("gestures", stringArray("pan", "pinch", "rotate"));
        features.pushArray("localImageSchemes", stringArray("file"));
        features.pushArray("remoteImageSchemes", stringArray("https"));
        features.pushBoolean("selectionOverlay", true);
        features.pushBoolean("interactionBarrier", true);
        features.pushBoolean("outputAlpha", true);
        features.pushBoolean("previewImageSource", true);
        features.pushBoolean("progressiveFontPreview", true);
        features.pushString("verticalText", "singleColumnUpright");
        result.pushMap("features", features);

        // Limits mix int, string and double entries. The scale bounds go in as doubles 0.30 and
        // 4.0, and the intersection minimums as 160.0.
        HippyMap limits = new HippyMap();
        limits.pushInt("outputWidth", 1920);
        limits.pushInt("outputHeight", 1080);
        limits.pushString("outputMimeType", "image/png");
        limits.pushInt("maxNodes", 32);
        limits.pushDouble("minUserScale", 0.30);
        limits.pushDouble("maxUserScale", 4.0);
        limits.pushDouble("minCanvasIntersectionX", 160.0);
        limits.pushDouble("minCanvasIntersectionY", 160.0);
        result.pushMap("limits", limits);
        return result;
    }

    /**
     * Pushes each value in order. With no arguments it returns an empty array, and a null varargs
     * array throws NullPointerException in the loop.
     */
    public static final HippyArray stringArray(String... values) {
        HippyArray result = new HippyArray();
        for (String value : values) result.pushString(value);
        return result;
    }

    /**
     * Works like stringArray but for ints; intArray(1) gives a one-element array holding 1.
     */
    public static final HippyArray intArray(int... values) {
        HippyArray result = new HippyArray();
        for (int value : values) result.pushInt(value);
        return result;
    }

}
