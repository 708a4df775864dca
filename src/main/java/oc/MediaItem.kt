package oc

/** One shared file copied into the app: where it is, its preview thumbnail (a file URI, or empty) and what it holds. */
data class MediaItem(
    val mediaType: String,
    val localPath: String,
    val previewUrl: String,
    val fileName: String,
    val fileSize: Long,
    val width: Int,
    val height: Int,
    val duration: Long,
    val mime: String,
)
