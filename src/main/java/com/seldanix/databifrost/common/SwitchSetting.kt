/*
 * Draws a switch preference with the custom setting_switch layout and the optional divider. The
 * divider flag is read from XML attributes during construction. Each bind shows or hides the
 * divider and propagates isEnabled to the title, summary and platform switch widget. Disabled text
 * is faded to half opacity.
 */
package com.seldanix.databifrost.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import com.seldanix.databifrost.R

class SwitchSetting @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.preference.R.attr.switchPreferenceStyle
) : SwitchPreference(context, attrs, defStyleAttr) {

    private var showCustomDivider = true

    init {
        setLayoutResource(R.layout.setting_switch)

        // Both zeros mean no default style is applied, so only XML or theme values can change the
        // default of true.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CustomPreference, 0, 0)
        try {
            // Stays true when attrs is null or the attribute is unset.
            showCustomDivider = typedArray.getBoolean(R.styleable.CustomPreference_showCustomDivider, true)
        } finally {
            typedArray.recycle()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The base bind runs first and sets the text and the checked state, which the lines after
        // then adjust.
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.divider).visibility = if (showCustomDivider) View.VISIBLE else View.GONE

        val title = holder.findViewById(android.R.id.title) as TextView
        title.isEnabled = isEnabled
        val summary = holder.findViewById(android.R.id.summary) as TextView
        summary.isEnabled = isEnabled

        // The layout must contain a Switch with the platform switch_widget ID, or this cast
        // throws.
        val switchWidget = holder.findViewById(android.R.id.switch_widget) as Switch
        switchWidget.isEnabled = isEnabled
        // Both branches set alpha because views are reused across binds.
        if (!isEnabled) {
            title.alpha = 0.5f
            summary.alpha = 0.5f
        } else {
            title.alpha = 1f
            summary.alpha = 1f
        }
    }

    companion object {
        val TAG: String = SwitchSetting::class.java.simpleName
    }
}
