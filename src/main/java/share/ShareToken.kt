package share

import java.io.File

/** One media import in progress: its id and the folder its copies go to. */
class ShareToken(val id: String, val dir: File)
