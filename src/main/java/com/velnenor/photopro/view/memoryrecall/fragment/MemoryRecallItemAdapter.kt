/*
 * Supplies the rows of a list of MemoryRecallItem values to an AdapterView. Each new row is
 * inflated once, and a ViewHolder holding its two TextViews is stored in the view's tag, so
 * recycled rows skip the lookups. getView sets the row height and accessibility text, fills the
 * title and sub-description from the item, and for restricted items replaces the accessibility
 * text last.
 */
package com.velnenor.photopro.view.memoryrecall.fragment

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velnenor.photopro.R
import com.velnenor.photopro.view.memoryrecall.memoryrecallitem.MemoryRecallItem

class MemoryRecallItemAdapter(context: Context, private val items: List<MemoryRecallItem>) : BaseAdapter() {

    data class ViewHolder(val title: TextView, val subDescription: TextView)

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MemoryRecallItem = items[position]

    /**
     * Ids are just positions, so they do not stay with an item if the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, viewHolder) = if (convertView == null) {
            layoutInflater.inflate(R.layout.fragment_memory_recall_list_item,
                    parent, false).let { view ->
                val title = view.findViewById<TextView>(R.id.title)
                val subDescription = view.findViewById<TextView>(R.id.sub_description)
                val tag = ViewHolder(title, subDescription)
                view.tag = tag
                Pair(view, tag)
            }
        } else {
            // A recycled view must be a row this adapter inflated, because its tag is cast
            // straight to ViewHolder.
            Pair(convertView, convertView.tag as ViewHolder)
        }

        view.apply {
            minimumHeight = context.resources
                    .getDimensionPixelSize(R.dimen.memory_recall_list_item_height)
            contentDescription = getItem(position).getAdditionalTextForAccessibility(context)
        }

        setTitle(viewHolder, getItem(position))
        setSubDescription(viewHolder, getItem(position))

        // For restricted items this replaces the description set above with the title and the
        // not-configurable string only, dropping the value text.
        if (getItem(position).isRestricted) {
            view.contentDescription = "${getItem(position).title} ${view.context.getString(
                R.string.photopro_strings_accessibility_not_configurable_txt)}"
        }

        return view
    }

    private fun setTitle(viewHolder: ViewHolder, item: MemoryRecallItem) =
        viewHolder.title.let { s ->
            s.text = item.title
            // A restricted item's title is shown disabled.
            s.isEnabled = !item.isRestricted
        }

    private fun setSubDescription(viewHolder: ViewHolder, item: MemoryRecallItem) =
        viewHolder.subDescription.let { s ->
            if (TextUtils.isEmpty(item.valueText)) {
                s.visibility = View.GONE
            } else {
                if (item.isLayoutTypeSwitch) {
                    // Switch items show a localized on or off string from booleanValue instead of
                    // valueText, which still has to be non-empty to get here.
                    s.setText(if (item.booleanValue) {
                        R.string.photopro_strings_settings_on_txt
                    } else {
                        R.string.photopro_strings_settings_off_txt
                    })
                } else {
                    s.text = item.valueText
                }
                // Reset explicitly because the recycled row may have been hidden for an earlier
                // item.
                s.visibility = View.VISIBLE
                s.isEnabled = !item.isRestricted
            }
        }

}
