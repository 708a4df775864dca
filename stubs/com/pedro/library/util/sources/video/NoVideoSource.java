// Stand-in for RootEncoder (com.pedro, not served by any registry): a stream without picture.
package com.pedro.library.util.sources.video;

public class NoVideoSource extends VideoSource {
}
