/*
 * Adapter that draws each setting as a row with a title, optional value text and an optional
 * switch, and greys out restricted settings. The caller swaps lists with setSettingItems and must
 * then call notifyDataSetChanged. getSettingItem finds a row's setting by its key.
 */
package com.velnenor.photopro.view.setting.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType;

import java.util.List;

public class CameraSettingsItemAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * May be null, in which case the count is 0.
     */
    private List<CameraSettingItem> mSettingItems;

    /**
     * Constructor.
     *
     * @param context       context
     * @param settingItems  setting items
     */
    CameraSettingsItemAdapter(Context context, List<CameraSettingItem> settingItems) {
        mContext = context;
        setSettingItems(settingItems);
    }

    /**
     * Does not notify by itself; callers follow it with notifyDataSetChanged.
     */
    void setSettingItems(List<CameraSettingItem> settingItems) {
        mSettingItems = settingItems;
    }

    @Override
    public int getCount() {
        return mSettingItems == null ? 0 : mSettingItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSettingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Because no parent is passed, the root's layout attributes are not applied; the row
            // height is set below with setMinimumHeight instead.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_setting_list_item,
                    null);
        }
        CameraSettingItem cameraSettingItem = mSettingItems.get(position);
        // A restricted item with no restriction dialog marks its row clickable. In a ListView,
        // such a row absorbs its own taps, so onItemClick does not fire for it. A restricted item
        // that has a dialog id still passes its taps through.
        boolean isClickable = cameraSettingItem.isRestricted() &&
                cameraSettingItem.getRestrictMessageDialogId() == DialogId.DLG_INVALID;
        convertView.setClickable(isClickable);
        convertView.setSelected(isClickable);
        //title
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(cameraSettingItem.getTitleResId());
        title.setEnabled(!cameraSettingItem.isRestricted());

        //sub-description
        String subDescriptionText = cameraSettingItem.getValueText();
        TextView subDescription = (TextView) convertView.findViewById(R.id.sub_description);
        // Value text appears only on non-switch rows and only when it is not empty. A switch row
        // shows its state through the switch instead.
        if (cameraSettingItem.getSettingLayoutType() != SettingLayoutType.SWITCH && !TextUtils
                .isEmpty(subDescriptionText)) {
            subDescription.setText(subDescriptionText);
            subDescription.setVisibility(View.VISIBLE);
            subDescription.setEnabled(!cameraSettingItem.isRestricted());
        } else {
            subDescription.setVisibility(View.GONE);
        }
        int itemHeight = mContext.getResources()
                .getDimensionPixelSize(R.dimen.settings_list_item_height);
        convertView.setMinimumHeight(itemHeight);

        //switch
        Switch switchWidget = (Switch) convertView.findViewById(R.id.switch_widget);
        // The switch is on when a value is selected and is not the off value; with no selected
        // value, it is off.
        if (cameraSettingItem.getSettingLayoutType() == SettingLayoutType.SWITCH) {
            CameraSettingItem.CameraSettingValueItem selectedValue =
                    cameraSettingItem.getSelectedValueItem();
            if (selectedValue != null) {
                switchWidget.setChecked(!selectedValue.isOffValue());
            } else {
                switchWidget.setChecked(false);
            }
            switchWidget.setVisibility(View.VISIBLE);
            switchWidget.setEnabled(!cameraSettingItem.isRestricted());
        } else {
            switchWidget.setVisibility(View.GONE);
        }
        convertView.setContentDescription(cameraSettingItem.getAdditionalTextForAccessibility());
        return convertView;
    }

    /**
     * Retrieves setting item for specific key.
     *
     * @param key the key of setting item
     * @return specific item. null if not found.
     */
    CameraSettingItem getSettingItem(SettingKey.Key key) {
        // Scans only the current list and compares keys by identity. It returns the first match,
        // or null if none matches or the list is null or empty.
        for (int i = 0; i < getCount(); i++) {
            CameraSettingItem item = mSettingItems.get(i);
            if (item.getKey() == key) {
                return item;
            }
        }
        return null;
    }
}
