package navigation

import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity

/** The activities that deliveries go to, by role. */
object ActivityClassNames {
    private val names = mapOf("general" to HomeActivity::class.java.name)

    fun classNameFor(role: String): String = names.getValue(role)
}
