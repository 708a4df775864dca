/*
 * Builds a new HippyMap on each call that describes AlbumModule's contract: its name, contract
 * version 1, a one-entry method list, a features map and a limits map. Each nested array or map is
 * filled before it is pushed into the result.
 */
package app.media;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

/**
 * Contract descriptor for AlbumModule.
 */
public abstract class AlbumModuleDescriptor {

    public static final HippyMap buildDescriptor() {
        HippyMap result = new HippyMap();

        // Module identity
        result.pushString("moduleName", "AlbumModule");
        result.pushInt("contractVersion", 1);

        // Available methods
        HippyArray methods = new HippyArray();
        methods.pushString("saveImage");
        result.pushArray("methods", methods);

        // Features
        HippyMap features = new HippyMap();
        features.pushString("inputKind", "rawPath");
        features.pushBoolean("customAlbum", false);
        features.pushBoolean("preservesOriginalFile", true);
        result.pushMap("features", features);

        // Runtime capability boundaries
        HippyMap limits = new HippyMap();
        // The limits map is pushed with no entries, so readers find the key but nothing under it.
        result.pushMap("limits", limits);

        return result;
    }
}
