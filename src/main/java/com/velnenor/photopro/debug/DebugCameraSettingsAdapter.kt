/*
 * Feeds DebugCameraSettingItem rows to a RecyclerView, drawing GROUP rows as colored category
 * headers and all other rows as a title, a value text and a switch. The list is replaced as a
 * whole through updateItems or clear, and each of them redraws every row. Each view's click
 * listener is attached once at creation and finds its row through the position that
 * onBindViewHolder stores in the view's tag, then passes that row and position to the activity's
 * listener.
 */
package com.velnenor.photopro.debug

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnenor.photopro.R
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.debug.DebugCameraSettingItem.Companion.CAMERA_ID
import com.velnenor.photopro.debug.DebugCameraSettingItem.Companion.CAPTURING_MODE
import com.velnenor.photopro.debug.DebugCameraSettingItem.Companion.DISPLAY_MODE
import com.velnenor.photopro.debug.DebugCameraSettingItem.Companion.GROUP
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType
import java.util.ArrayList

class DebugCameraSettingsAdapter(private var context: Context,
                                 private var onClickListener: DebugCameraSettingsActivity.OnSettingItemClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until updateItems is called.
     */
    private var items: List<DebugCameraSettingItem> = ArrayList()

    fun updateItems(items: List<DebugCameraSettingItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun clear() {
        items = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Only GROUP rows get the header layout; CAPTURING_MODE, CAMERA_ID, DISPLAY_MODE and
     * SETTING_ITEM rows share the setting layout and are told apart later in bindData.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].type == GROUP) GROUP_ITEM_TYPE else SETTING_ITEM_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val holder: RecyclerView.ViewHolder

        if (viewType == GROUP_ITEM_TYPE) {
            view = LayoutInflater.from(context).inflate(R.layout.debugmenu_item_group_layout, parent, false)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.debugmenu_item_layout, parent, false)
        }
        // The listener is set once per created view, so it cannot capture a position; it reads the
        // tag written in onBindViewHolder at the moment of the click.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(itemView: View) {
                val position = itemView.tag as Int
                onClickListener.onClick(items[position], position)
            }
        })

        if (viewType == GROUP_ITEM_TYPE) {
            holder = DebugCameraSettingsGroupViewHolder(view)
        } else {
            holder = DebugCameraSettingsViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Recycled views move between positions, so the tag is refreshed on every bind; clickable
        // is reset because an earlier bind of a group or restricted row may have turned it off.
        holder.itemView.tag = position
        holder.itemView.isClickable = true
        if (getItemViewType(position) == GROUP_ITEM_TYPE) {
            val groupHolder = holder as DebugCameraSettingsGroupViewHolder
            groupHolder.bindData(context, items[position].categoryResId)
        } else {
            val viewHolder = holder as DebugCameraSettingsViewHolder
            viewHolder.bindData(context, items[position])
        }
    }

    class DebugCameraSettingsGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(context: Context, categoryResId: Int) {
            // Runs after onBindViewHolder has set clickable to true, so headers end up
            // non-clickable and their taps do not reach the shared listener.
            itemView.isClickable = false
            val tv = TypedValue()
            // Resolves the theme's colorAccent; because resolveRefs is true, tv.data holds the
            // final color value that is passed to setTextColor.
            context.theme.resolveAttribute(R.attr.colorAccent, tv, true)
            itemView.findViewById<TextView>(R.id.group_name).setTextColor(tv.data)
            itemView.findViewById<TextView>(R.id.group_name).setText(categoryResId)
        }
    }

    class DebugCameraSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(context: Context, viewItem: DebugCameraSettingItem) {
            // Resets every child to its default state first, because a recycled view may still
            // carry hidden or disabled children from a previous row.
            itemView.findViewById<TextView>(R.id.setting_title).isEnabled = true
            itemView.findViewById<TextView>(R.id.setting_value).isEnabled = true
            itemView.findViewById<TextView>(R.id.setting_value).visibility = View.VISIBLE
            itemView.findViewById<Switch>(R.id.setting_value_switch).visibility = View.GONE

            if (viewItem.type == CAPTURING_MODE) {
                val mode = viewItem.capturingMode
                itemView.findViewById<TextView>(R.id.setting_title).setText(R.string.debug_setting_capturing_mode_title_txt)
                // Known modes map to their full-name strings; any other mode shows its enum name,
                // and a null mode leaves the value empty.
                itemView.findViewById<TextView>(R.id.setting_value).text = when {
                    mode === CapturingMode.I_AUTO -> context.getString(R.string.photopro_strings_mode_auto_fullname_txt)
                    mode === CapturingMode.MANUAL_P -> context.getString(R.string.photopro_strings_mode_p_fullname_txt)
                    mode === CapturingMode.MANUAL_S -> context.getString(R.string.photopro_strings_mode_s_fullname_txt)
                    mode === CapturingMode.MANUAL_M -> context.getString(R.string.photopro_strings_mode_m_fullname_txt)
                    else -> mode?.name
                }
                // Returns early so the generic setting-item logic below never overwrites this row.
                return
            }
            if (viewItem.type == CAMERA_ID) {
                val id = viewItem.cameraId
                itemView.findViewById<TextView>(R.id.setting_title).setText(R.string.photopro_strings_lens_txt)
                // Lens rows follow the same pattern, mapping the three known camera ids to
                // focal-length labels and falling back to the enum name.
                itemView.findViewById<TextView>(R.id.setting_value).text = when {
                    id === CameraInfo.CameraId.TELE -> context.getString(R.string.photopro_strings_lens_70mm_txt)
                    id === CameraInfo.CameraId.WIDE -> context.getString(R.string.photopro_strings_lens_24mm_txt)
                    id === CameraInfo.CameraId.ULTRA_WIDE -> context.getString(R.string.photopro_strings_lens_16mm_txt)
                    else -> id?.name
                }
                return
            }
            if (viewItem.type == DISPLAY_MODE) {
                val displayMode = viewItem.displayMode
                itemView.findViewById<TextView>(R.id.setting_title).setText(R.string.photopro_strings_disp_txt)
                itemView.findViewById<TextView>(R.id.setting_value).text = displayMode?.name
                return
            }

            val item = viewItem.item
            if (item != null) {
                // A titleResId of -1 falls back to the key's name instead of a string resource.
                val title: String? = if (item.titleResId == -1) {
                    item.key.name
                } else {
                    context.resources.getString(item.titleResId)
                }
                val titleTextView = itemView.findViewById<TextView>(R.id.setting_title)
                titleTextView.text = title
                titleTextView.isEnabled = !item.isRestricted

                val valueText = item.valueText
                // Switch-type settings never show value text, and other settings show it only when
                // it is non-empty; otherwise the value view is hidden.
                if (item.settingLayoutType !== SettingLayoutType.SWITCH && !TextUtils.isEmpty(valueText)) {
                    val valueTextView = itemView.findViewById<TextView>(R.id.setting_value)
                    valueTextView.text = valueText
                    valueTextView.visibility = View.VISIBLE
                    valueTextView.isEnabled = !item.isRestricted
                    // A restricted item that has value text also makes the whole row
                    // non-clickable, while restricted rows without value text stay clickable.
                    if (!valueTextView.isEnabled) {
                        itemView.isClickable = false
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.setting_value).visibility = View.GONE
                }

                if (item.settingLayoutType === SettingLayoutType.SWITCH) {
                    val selectedItem = item.selectedValueItem
                    val switch = itemView.findViewById<Switch>(R.id.setting_value_switch)
                    // The switch is on whenever the selected value is not the off value, and it is
                    // disabled while the item is restricted.
                    switch.isChecked = !selectedItem.isOffValue
                    switch.visibility = View.VISIBLE
                    switch.isEnabled = !item.isRestricted
                } else {
                    itemView.findViewById<Switch>(R.id.setting_value_switch).visibility = View.GONE
                }
            }
        }
    }

    companion object {

        /**
         * View types returned by getItemViewType, kept separate from the row kinds in
         * DebugCameraSettingItem.
         */
        const val GROUP_ITEM_TYPE = 0
        const val SETTING_ITEM_TYPE = 1
    }
}
