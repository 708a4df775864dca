package share

import android.content.Intent
import android.net.Uri
import oc.MediaItem
import java.io.File

/** The rules of an incoming share: text or files, which URIs, which type. */
object ShareHelper {
    /** At most this many items in one share. */
    private const val MAX_ITEMS = 20

    /** Text when the share carries no stream and is a single SEND with text, or a text type. */
    fun isTextShare(
        action: String?,
        mimeType: String?,
        hasStream: Boolean,
        hasClipDataUri: Boolean,
        hasExtraText: Boolean,
    ): Boolean {
        if (hasStream || hasClipDataUri || action != Intent.ACTION_SEND) return false
        return hasExtraText || mimeType?.startsWith("text/") == true
    }

    /** The share's URIs from EXTRA_STREAM and the clip: both given must agree; a single SEND holds one. */
    fun mergeUris(
        multiple: Boolean,
        streamed: List<Uri>?,
        clips: List<Uri>?,
    ): List<Uri> {
        if (!streamed.isNullOrEmpty() && !clips.isNullOrEmpty() && streamed.toSet() != clips.toSet()) {
            throw ShareException("CONFLICT")
        }
        val uris = if (!streamed.isNullOrEmpty()) streamed else clips.orEmpty()
        if (uris.isEmpty()) throw ShareException("UNREADABLE")
        if (!multiple && uris.size > 1) throw ShareException("CONFLICT")
        if (uris.size > MAX_ITEMS) throw ShareException("TOO_MANY")
        return uris
    }

    /** The provider's type unless it is missing or generic, then the intent's, then a binary type. */
    fun resolveType(
        providerType: String?,
        intentType: String?,
    ): String =
        providerType?.takeUnless { it.isBlank() || it == "*/*" || it == "application/octet-stream" }
            ?: intentType?.takeUnless { it.isBlank() || it == "*/*" }
            ?: "application/octet-stream"

    /** Builds one item per URI, in order, each in its own folder under the token's. */
    fun buildItems(
        token: ShareToken,
        uris: List<Uri>,
        build: (Uri, File, Int) -> MediaItem,
    ): List<MediaItem> =
        uris.mapIndexed { index, uri ->
            build(uri, File(token.dir, index.toString()).apply { mkdirs() }, index)
        }
}
