package share

import oc.MediaItem
import java.io.File

/** A committed media share: its items, copied under dir, waiting for the JS app (claimed once it takes them). */
class SharePlan(val planId: String, val dir: File, val items: List<MediaItem>, val claimed: Boolean) {
    fun id(): String = planId
}
