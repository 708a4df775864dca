package app.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApkUpdateManager {
    private fun commitHandler(candidate: ApkUpdateTransaction?, transaction: ApkUpdateTransaction): Boolean {
        // With no candidate, the transaction is stored only when none is saved yet; the result
        // tells whether it was stored.
        if (candidate == null) {
            return if (getStore(this).load() == null) {
                getStore(this).save(transaction)
                true
            } else {
                false
            }
        }
        return applyDownloadStateAccess(this, candidate, transaction)
    }

    private fun resetBlock(): ApkUpdateTransaction? {
        return getCurrentUpdateAccess(this)
    }

    private suspend fun loadAndApply() {
        // The saved transaction is read on the IO dispatcher.
        val saved = withContext(Dispatchers.IO) {
            ApkUpdateManager.getStore(this@ApkUpdateManager).load()
        }
        // When nothing is saved, the progress notification is cleared before recovery runs.
        if (saved == null) {
            ApkUpdateManager.getProgressNotifier(this).clear()
            recoverAccess(this)
        } else {
            downloadAndInstallAccess(this, saved, true)
        }
    }
}
