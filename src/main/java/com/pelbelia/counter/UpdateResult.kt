/*
 * Lists the outcomes an update check can report; every case except UpToDate carries one string.
 */
package com.pelbelia.counter

/** Result of an update check. */
sealed interface UpdateResult {
    data class NeedsPermission(val versionName: String) : UpdateResult
    data class NeedsUser(val versionName: String) : UpdateResult
    /**
     * The only case without data, so it is a single object.
     */
    data object UpToDate : UpdateResult
    data class Ready(val versionName: String) : UpdateResult
    data class Installing(val versionName: String) : UpdateResult
    data class Failed(val code: String) : UpdateResult
}
