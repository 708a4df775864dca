/*
 * Every show* call goes through show(), which first dismisses the current dialog and shows nothing
 * for a finishing or destroyed activity. The progress dialog keeps its bar in progressBar, so
 * repeated showProgress calls move that bar instead of rebuilding the dialog. Button actions come
 * from the caller, and no dialog closes on back or an outside touch.
 */
package app.policy

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar
import app.update.UpdateCandidate
import app.update.UpdatePolicy
import tv.huan.mobile.xiaoyou.cast.R

/**
 * The update UI on the home screen: one dialog at a time, for the offer, the download progress,
 * the ready state, the install prompt and a failure. Showing one replaces the one before.
 */
class ProgressNotifier(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    /**
     * Non-null only while the progress dialog is current; any other show* call clears it through
     * dismiss().
     */
    private var progressBar: ProgressBar? = null

    fun showUpdatePrompt(candidate: UpdateCandidate, onUpdate: () -> Unit, onCancel: () -> Unit) {
        show(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.apk_update_prompt_title, candidate.displayVersionName))
                .setMessage(candidate.updateDescription)
                .setPositiveButton(R.string.apk_update_action_update) { _, _ -> onUpdate() }
                .setNegativeButton(R.string.apk_update_action_later) { _, _ -> onCancel() }
        )
    }

    /**
     * An unknown total (0) shows an indeterminate bar. While the progress dialog is up, later
     * calls only move its bar.
     */
    fun showProgress(candidate: UpdateCandidate, downloadedBytes: Long, totalBytes: Long) {
        val percent = UpdatePolicy.INSTANCE.percentOf(downloadedBytes, totalBytes)
        // The old bar is reused only while its dialog is still showing. If that dialog was
        // dismissed, or show() skipped a finishing activity, a new bar and dialog are built.
        val bar = progressBar?.takeIf { dialog?.isShowing == true } ?: ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply { max = 100 }.also { created ->
            show(
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.apk_update_prompt_title, candidate.displayVersionName))
                    .setView(created)
            )
            // Assigned after show() because show() calls dismiss(), which would null it.
            progressBar = created
        }
        // A null percent makes the bar indeterminate and resets its progress to 0.
        bar.isIndeterminate = percent == null
        bar.progress = percent ?: 0
    }

    fun showReady(candidate: UpdateCandidate) {
        show(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.apk_update_ready_title, candidate.displayVersionName))
                .setMessage(R.string.apk_update_ready_text)
        )
    }

    fun showInstallPrompt(candidate: UpdateCandidate, onInstall: () -> Unit, onLater: () -> Unit) {
        show(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.apk_update_install_title, candidate.displayVersionName))
                .setMessage(R.string.apk_update_install_text)
                .setPositiveButton(R.string.apk_update_action_install) { _, _ -> onInstall() }
                .setNegativeButton(R.string.apk_update_action_later) { _, _ -> onLater() }
        )
    }

    fun showFailure(candidate: UpdateCandidate, onRetry: () -> Unit, onCancel: () -> Unit) {
        show(
            AlertDialog.Builder(activity)
                .setTitle(R.string.apk_update_failure_title)
                .setMessage(activity.getString(R.string.apk_update_failure_text, candidate.displayVersionName))
                .setPositiveButton(R.string.apk_update_action_retry) { _, _ -> onRetry() }
                .setNegativeButton(R.string.apk_update_action_cancel) { _, _ -> onCancel() }
        )
    }

    fun dismiss() {
        // Both fields are cleared even when the dialog was already closed, so the next
        // showProgress builds a new dialog.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
        progressBar = null
    }

    private fun show(builder: AlertDialog.Builder) {
        dismiss()
        // No dialog is shown for a finishing or destroyed activity; dialog stays null from the
        // dismiss() above.
        if (activity.isFinishing || activity.isDestroyed) return
        // The dialog from showReady has no buttons and cannot be cancelled, so it stays until the
        // next show* call or dismiss().
        dialog = builder.setCancelable(false).show()
    }
}
