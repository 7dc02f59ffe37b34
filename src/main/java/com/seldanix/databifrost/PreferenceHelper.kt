/*
 * Wraps the app's default SharedPreferences in a lazily created singleton and exposes typed
 * properties whose keys are read from string resources. Every getter reads the store again on each
 * access, so callers see the latest stored value without caching. Each setter writes a single key
 * through the KTX edit block, which applies asynchronously by default. The read-only properties
 * have no setter here, so they return the shown default until something else writes the same
 * resource key.
 */
package com.seldanix.databifrost

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

class PreferenceHelper private constructor(private val context: Context) {

    companion object {
        /**
         * Holds the single shared instance, created on the first getInstance call.
         */
        private var instance: PreferenceHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): PreferenceHelper {
            if (instance == null) {
                instance = PreferenceHelper(MyApplication.getAppContext())
            }
            // checkNotNull is needed because instance is a mutable var, so Kotlin cannot
            // smart-cast it to non-null after the assignment.
            return checkNotNull(instance)
        }
    }

    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A null from getString becomes "", so the property is never null and reads "" when nothing is
     * stored.
     */
    var privacyFlag: String
        get() = preferences.getString(context.resources.getString(R.string.privacy_flag), "") ?: ""
        set(value) = preferences.edit {
            putString(context.resources.getString(R.string.privacy_flag), value)
        }

    var permissionFlag: Boolean
        get() = preferences.getBoolean(
            context.resources.getString(R.string.permission_flag),
            false
        )
        set(value) = preferences.edit {
            putBoolean(context.resources.getString(R.string.permission_flag), value)
        }

    /**
     * Defaults to true when the key has never been written, as do autoPlay and writeClipBoard.
     */
    val autoPreview: Boolean
        get() = preferences.getBoolean(
            context.resources.getString(R.string.received_file_auto_preview),
            true
        )

    val autoPlay: Boolean
        get() = preferences.getBoolean(context.resources.getString(R.string.video_autoplay), true)

    val writeClipBoard: Boolean
        get() = preferences.getBoolean(context.resources.getString(R.string.write_clipboard), true)

    val shareWhole: Boolean
        get() = preferences.getBoolean(context.resources.getString(R.string.share_whole), false)

    /**
     * Returns 20 when no value is stored under the key.
     */
    val clipboardCacheSize: Int
        get() = preferences.getInt(context.resources.getString(R.string.clipboard_cache_size), 20)

    /**
     * Stored in milliseconds, because AboutActivity compares it with System.currentTimeMillis(); 0
     * means no check has been recorded, and AboutActivity hides the last-check prompt in that
     * case.
     */
    var lastCheckForUpdate: Long
        get() = preferences.getLong(context.resources.getString(R.string.last_check_for_update), 0)
        set(value) = preferences.edit {
            putLong(context.resources.getString(R.string.last_check_for_update), value)
        }

    /**
     * "" means no newer version is known, and AboutActivity relies on that to choose its update
     * state.
     */
    var latestVersion: String
        get() = preferences.getString(context.resources.getString(R.string.lasted_version), "") ?: ""
        set(value) = preferences.edit {
            putString(context.resources.getString(R.string.lasted_version), value)
        }

    var downloadUrl: String
        get() = preferences.getString(context.resources.getString(R.string.download_url), "") ?: ""
        set(value) = preferences.edit {
            putString(context.resources.getString(R.string.download_url), value)
        }

    var versionInfo: String
        get() = preferences.getString(context.resources.getString(R.string.version_info), "") ?: ""
        set(value) = preferences.edit {
            putString(context.resources.getString(R.string.version_info), value)
        }
}
