package share

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Copies a shared stream into the app. */
object FileCopier {
    /** The copy's file name: the sender's name without path or reserved characters, with ext when it has none. */
    fun fileName(
        name: String?,
        ext: String,
    ): String {
        val base = name.orEmpty().substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\\p{Cntrl}]"), "_").trim()
        if (base.isEmpty() || base.all { it == '.' }) return "\u5206\u4eab\u5185\u5bb9.$ext"
        return if (base.contains('.')) base else "$base.$ext"
    }

    /** Copies input to target and closes it; over limit bytes is NO_SPACE, nothing read is EMPTY_FILE. Returns the size. */
    fun copy(
        input: InputStream,
        target: File,
        limit: Long,
        cancelled: () -> Boolean,
    ): Long {
        var total = 0L
        try {
            input.use { source ->
                FileOutputStream(target).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled()) throw ShareException("CANCELLED")
                        val n = source.read(buffer)
                        if (n < 0) break
                        total += n
                        if (total > limit) throw ShareException("NO_SPACE")
                        out.write(buffer, 0, n)
                    }
                }
            }
            if (total == 0L) throw ShareException("EMPTY_FILE")
            return total
        } catch (e: Exception) {
            target.delete()
            throw e
        }
    }
}
