/*
 * Draws an editable text preference with the custom setting_edittext layout and an optional
 * divider. The showCustomDivider XML attribute is read once in the constructor. Each bind then
 * applies it to the divider and copies the preference's enabled state onto the title, summary and
 * arrow, dimming the text to half opacity when disabled.
 */
package com.seldanix.databifrost.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import com.seldanix.databifrost.R

class EditTextSetting @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.preference.R.attr.editTextPreferenceStyle
) : EditTextPreference(context, attrs, defStyleAttr) {

    private var showCustomDivider = true

    init {
        setLayoutResource(R.layout.setting_edittext)

        // With no default style attribute or resource (both 0), only values set directly in XML or
        // by the theme are read.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CustomPreference, 0, 0)
        try {
            // Stays true when attrs is null or the attribute is unset.
            showCustomDivider = typedArray.getBoolean(R.styleable.CustomPreference_showCustomDivider, true)
        } finally {
            // Recycling in finally returns the array even if reading the attribute throws.
            typedArray.recycle()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The base bind fills in the title and summary first, so the enabled and alpha settings
        // below take effect over it.
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.divider).visibility = if (showCustomDivider) View.VISIBLE else View.GONE

        // The layout must contain title, summary, arrow and divider views, because each cast
        // throws if its view is absent.
        val title = holder.findViewById(android.R.id.title) as TextView
        title.isEnabled = isEnabled
        val summary = holder.findViewById(android.R.id.summary) as TextView
        summary.isEnabled = isEnabled
        val arrow = holder.findViewById(R.id.arrow) as ImageView
        arrow.isEnabled = isEnabled
        // Alpha is set on both branches because the holder's views are reused, so a view dimmed in
        // an earlier bind would otherwise stay at 0.5.
        if (!isEnabled) {
            title.alpha = 0.5f
            summary.alpha = 0.5f
        } else {
            title.alpha = 1f
            summary.alpha = 1f
        }
    }

    companion object {
        val TAG: String = EditTextSetting::class.java.simpleName
    }
}
