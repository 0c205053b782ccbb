/*
 * Every instance opens the same named file, so writes through one are visible to all.
 */
package com.solvivo.checkout.e

import android.content.Context
import android.content.SharedPreferences

/**
 * The checkout's private preferences file.
 */
class LocalStore(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("ac_local_store", Context.MODE_PRIVATE)
}
