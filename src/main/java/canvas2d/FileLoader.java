/*
 * Single-method contract that turns a File into an untyped result and signals failure through
 * AssetWrapException.
 */
package canvas2d;

import java.io.File;

public interface FileLoader {
    Object load(File file) throws AssetWrapException;
}
