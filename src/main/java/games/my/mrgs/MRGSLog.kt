/*
 * Writes debug and error messages to the system log under one fixed tag.
 */
package games.my.mrgs

import android.util.Log

object MRGSLog {
    private const val TAG = "MRGS"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }
}
