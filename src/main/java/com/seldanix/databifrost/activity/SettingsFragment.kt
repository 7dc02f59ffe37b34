/*
 * Inflates the settings preference hierarchy from the preference_setting XML, starting at the
 * given root key; TAG exposes the class name as a static Java field.
 */
package com.seldanix.databifrost.activity

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.seldanix.databifrost.R

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_setting, rootKey)

    }

    companion object {
        @JvmField
        val TAG: String = SettingsFragment::class.java.simpleName
    }
}
