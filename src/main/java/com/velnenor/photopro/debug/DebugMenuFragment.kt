/*
 * Builds the menu in code rather than from a layout: a vertical list whose first row opens
 * DebugCameraSettingsActivity, followed by one Switch per entry of DebugParameterUtils.KEYS. Each
 * switch shows the stored value as the view is created and writes every toggle straight back
 * through setEnabled.
 */
package com.velnenor.photopro.debug

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velnenor.photopro.R

/**
 * Debug menu: opens the debug camera settings and turns the debug switches of
 * DebugParameterUtils on or off.
 */
class DebugMenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val menu = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        menu.addView(TextView(context).apply {
            setText(R.string.debug_setting_camera_setting_group_title_txt)
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                startActivity(Intent(context, DebugCameraSettingsActivity::class.java))
            }
        })
        for (key in DebugParameterUtils.KEYS) {
            menu.addView(Switch(context).apply {
                text = key
                setPadding(padding, padding, padding, padding)
                // Read through isEnabled, so on a user build every switch starts off even though
                // toggling it still writes the preference.
                isChecked = DebugParameterUtils.isEnabled(context, key)
                setOnCheckedChangeListener { _, isChecked ->
                    DebugParameterUtils.setEnabled(context, key, isChecked)
                }
            })
        }
        return menu
    }
}
