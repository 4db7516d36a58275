package com.pelbelia.counter

/**
 * The installer's result routing, without Android: turn one PackageInstaller status
 * callback into exactly one user-visible answer:
 *   SUCCESS                 -> reported as success.
 *   PENDING_USER_ACTION     -> shown right away when the home screen is visible and a confirm
 *                              intent came along; otherwise kept for later, a notification is
 *                              raised if the home screen is not visible, and "needs_confirmation"
 *                              is reported.
 *   anything else           -> failure code "install_<status>".
 */
class InstallOutcome<T>(
    private val homeVisible: () -> Boolean,
    private val ui: Ui<T>,
) {
    /**
     * Generic so the routing can be exercised with any value in place of an Intent.
     */
    interface Ui<T> {
        /** Open the confirmation now. */
        fun showConfirmation(confirm: T)
        /** A notification that opens the app's confirmation screen. */
        fun notifyReady()
        /** Keep the intent so the notification can open it. */
        fun keepForLater(confirm: T?)
        /** Report the outcome with an optional error code. */
        fun report(ok: Boolean, code: String?)
    }

    /** [confirm] is the PackageInstaller consent intent, when one came along. */
    fun onStatus(status: Int, confirm: T?) {
        when (status) {
            // A missing intent or a hidden home screen both take the deferred path, and both
            // report not-ok with needs_confirmation.
            STATUS_PENDING_USER_ACTION -> if (confirm == null || !homeVisible()) {
                ui.keepForLater(confirm)
                // This re-checks visibility, so with the home screen visible but no intent nothing
                // is notified.
                onNeedsUser()
                ui.report(false, NEEDS_CONFIRMATION)
            } else {
                // No report on this path; the shown confirmation is the answer.
                ui.showConfirmation(confirm)
            }
            STATUS_SUCCESS -> ui.report(true, null)
            else -> ui.report(false, "install_$status")
        }
    }

    /** Raises the notification when the home screen is not visible. */
    fun onNeedsUser() {
        if (!homeVisible()) ui.notifyReady()
    }

    companion object {
        const val STATUS_SUCCESS = 0
        /**
         * Same values as PackageInstaller.STATUS_SUCCESS and STATUS_PENDING_USER_ACTION, kept here
         * so this class builds without Android.
         */
        const val STATUS_PENDING_USER_ACTION = -1
        const val NEEDS_CONFIRMATION = "needs_confirmation"
    }
}
