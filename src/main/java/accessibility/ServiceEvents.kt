package accessibility

import tv.huan.mobile.xiaoyou.cast.mirror.control.MirrorController

/** Which modules have PC control turned on; control is on while any of them has it on. */
object ServiceEvents {
    private val enabledOwners = mutableSetOf<Any>()

    val isEnabled: Boolean get() = synchronized(enabledOwners) { enabledOwners.isNotEmpty() }

    fun setEnabled(owner: Any, enabled: Boolean) {
        synchronized(enabledOwners) { if (enabled) enabledOwners.add(owner) else enabledOwners.remove(owner) }
        MirrorController.notifyListeners()
    }

    fun unregister(owner: Any) = setEnabled(owner, false)
}
