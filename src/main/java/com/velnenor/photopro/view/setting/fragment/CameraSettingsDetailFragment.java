/*
 * Shows the detail page for one camera setting: a switch bar, a single-choice list of values, or
 * neither, depending on the item's layout type, plus an optional description and an information
 * text. The item comes from newInstance, or from the saved-state bundle after recreation.
 * onItemChanged replaces the item and redraws the same views. User choices are not applied here.
 * They go to the host activity through OnDetailChangedListener, which is attached in onResume and
 * cleared in onPause, so taps while the fragment is not resumed are dropped. The list is sized to
 * its full content height in onStart.
 */
package com.velnenor.photopro.view.setting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.parameter.dependency.DependencyGuide;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingCategoryItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem.CameraSettingValueItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItemChangedListener;
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType;

import java.util.List;

public class CameraSettingsDetailFragment extends Fragment
        implements CameraSettingItemChangedListener {

    /**
     * Bundle key under which the Serializable item is saved and restored.
     */
    private static final String STATE_ITEM_KEY = "CameraSettingItem";

    private CameraSettingItem mCameraSettingItem;
    private OnDetailChangedListener mOnDetailChangedListener;

    /**
     * The item lives only in the field. It survives recreation because onSaveInstanceState writes
     * it and onCreateView reads it back.
     */
    public static CameraSettingsDetailFragment newInstance(CameraSettingItem item) {
        CameraSettingsDetailFragment fragment = new CameraSettingsDetailFragment();
        fragment.mCameraSettingItem = item;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Restore the item before updateViews, because updateViews dereferences mCameraSettingItem
        // straight away.
        if (savedInstance != null) {
            mCameraSettingItem = (CameraSettingItem) savedInstance.getSerializable(STATE_ITEM_KEY);
        }
        View view = inflater.inflate(R.layout.fragment_setting_detail, null);
        updateViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so getView is available. Fixing the list to its total row
        // height lets it show every value without scrolling on its own.
        adjustListViewHeightBasedOnChildren();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The listener is only set when the host activity implements the interface. Otherwise
        // value changes are silently not reported.
        if (activity != null && activity instanceof OnDetailChangedListener) {
            mOnDetailChangedListener = (OnDetailChangedListener) activity;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that clicks handled while paused do not reach the activity.
        mOnDetailChangedListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_ITEM_KEY, mCameraSettingItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemChanged(CameraSettingItem item) {
        mCameraSettingItem = item;
        // mCameraSettingItem is updated, try to update View
        if (getView() != null) {
            updateViews(getView());
        }
    }

    @Override
    public void onItemListChanged(List<CameraSettingCategoryItem> categoryItems) {
        // Intentionally empty
    }

    /**
     * Rebuilds all visible state from mCameraSettingItem. In the values layout it installs a fresh
     * adapter on every call, so the checked row always reflects the item's current selection.
     */
    private void updateViews(View view) {
        SettingLayoutType layoutType = mCameraSettingItem.getSettingLayoutType();
        CameraSettingValueItem selectedValue = mCameraSettingItem.getSelectedValueItem();

        View detailBar = view.findViewById(R.id.detail_bar);
        TextView detailTitle = (TextView) view.findViewById(R.id.detail_title);
        ListView valueList = (ListView) view.findViewById(R.id.value_list);

        TextView description = (TextView) view.findViewById(R.id.description);
        View informationContainer = view.findViewById(R.id.info_container);
        TextView information = (TextView) view.findViewById(R.id.information);
        View informationIcon = view.findViewById(R.id.info_icn);
        View informationDivider = view.findViewById(R.id.info_divider);
        ImageButton detailBackKey = (ImageButton) view.findViewById(R.id.detail_back_key);

        if (layoutType == SettingLayoutType.SWITCH_DETAIL) {
            detailBar.setVisibility(View.VISIBLE);
            detailTitle.setVisibility(View.VISIBLE);
            valueList.setVisibility(View.GONE);

            // The switch is on whenever the selected value is not the item's off value.
            boolean switchChecked = !selectedValue.isOffValue();
            Switch switchWidget = (Switch) detailBar.findViewById(R.id.switch_widget);
            if (switchWidget != null) {
                switchWidget.setChecked(switchChecked);
            }
            if (switchChecked) {
                detailTitle.setTextColor(
                        ContextCompat.getColor(getContext(),
                                R.color.settings_detail_active_text_color));
            } else {
                detailTitle.setTextColor(
                        ContextCompat.getColor(getContext(),
                                R.color.settings_detail_inactive_text_color));
            }
            detailTitle.setText(selectedValue.getNameResId());
            detailBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSwitchBarClicked(v);
                }
            });
            // The bar's background switches between the active and inactive drawables to match the
            // switch state.
            detailBar.setBackground(
                    ContextCompat.getDrawable(getContext(),
                            switchChecked
                                    ? R.drawable.settings_detail_switch_active
                                    : R.drawable.settings_detail_switch_inactive));
        } else if (layoutType == SettingLayoutType.VALUES_DETAIL) {
            detailBar.setVisibility(View.VISIBLE);
            detailTitle.setVisibility(View.VISIBLE);
            valueList.setVisibility(View.VISIBLE);

            detailTitle.setText(mCameraSettingItem.getTitleResId());
            // The adapter gets the index of the selected option at build time. That index decides
            // which row is drawn checked.
            valueList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            valueList.setAdapter(new ValueArrayAdapter(getContext(),
                    mCameraSettingItem.getOptions(),
                    getInitialSelectedValuePos()));
            valueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemClicked(parent, position);
                }
            });
        } else {
            detailBar.setVisibility(View.GONE);
            detailTitle.setVisibility(View.GONE);
            valueList.setVisibility(View.GONE);
        }

        // A description resource of -1 means the item has no description, and the view is hidden.
        int descriptionResId = mCameraSettingItem.getDescriptionResId();
        if (descriptionResId != -1) {
            description.setVisibility(View.VISIBLE);
            description.setText(descriptionResId);
            description.setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            description.setVisibility(View.GONE);
        }

        // Information is shown when the resource is not -1. The text is only replaced when
        // getInformationText returns something non-empty; otherwise the layout's existing text
        // stays.
        int informationResId = mCameraSettingItem.getInformationResId();
        if (informationResId != -1) {
            informationContainer.setVisibility(View.VISIBLE);
            information.setVisibility(View.VISIBLE);
            String dependencyDescription = getInformationText();
            if (!TextUtils.isEmpty(dependencyDescription)) {
                information.setText(dependencyDescription);
            }
            informationIcon.setVisibility(View.VISIBLE);
        } else {
            informationContainer.setVisibility(View.GONE);
            information.setVisibility(View.GONE);
            informationIcon.setVisibility(View.GONE);
        }

        // The divider follows the information text's final visibility, so it only appears when
        // information is shown.
        if (information.getVisibility() == View.VISIBLE) {
            informationDivider.setVisibility(View.VISIBLE);
        } else {
            informationDivider.setVisibility(View.GONE);
        }

        detailBackKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Returns the index of the first option marked selected. For options A, B (selected) and C it
     * returns 1. If no option is selected it returns the list size, so no row is drawn checked.
     */
    private int getInitialSelectedValuePos() {
        int position = 0;
        for (CameraSettingValueItem valueItem : mCameraSettingItem.getOptions()) {
            if (valueItem.isSelected()) {
                break;
            }
            position++;
        }
        return position;
    }

    /**
     * Measures every row with spec 0, which is MeasureSpec UNSPECIFIED, and sums the heights. For
     * example, three 48 px rows give a list height of 144 px. It does nothing when the list is
     * missing, hidden or has no adapter.
     */
    private void adjustListViewHeightBasedOnChildren() {
        View fragmentRootView = getView();
        if (fragmentRootView == null) {
            return;
        }
        ListView listView = ((ListView) fragmentRootView.findViewById(R.id.value_list));
        if (listView == null || listView.getVisibility() == View.GONE) {
            return;
        }
        Adapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    /**
     * Computes the target state as the opposite of the switch's current state, then takes the
     * first option whose off flag does not match that target. For example, with options OFF and ON
     * and the switch unchecked, the target is true, OFF is skipped and ON at index 1 is chosen.
     */
    private void handleSwitchBarClicked(View v) {
        Switch switchView = (Switch) v.findViewById(R.id.switch_widget);
        if (switchView == null || switchView.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean checked = !switchView.isChecked();
        int position = 0;
        for (CameraSettingValueItem valueItem : mCameraSettingItem.getOptions()) {
            if (valueItem.isOffValue() != checked) {
                break;
            }
            position++;
        }
        // Only reports the choice and leaves the item unchanged here. The switch redraws when a
        // new item arrives through onItemChanged.
        if (mOnDetailChangedListener != null) {
            CameraSettingValueItem valueItem = mCameraSettingItem.getOptions().get(position);
            mOnDetailChangedListener.onValueChanged(valueItem.getValue().getSettingKey(),
                    valueItem.getValue(),
                    valueItem.getAppearance());
        }
    }

    /**
     * ENABLED values are reported to the listener. DISABLED_WITH_MESSAGE values ask
     * CameraSettingsActivity to show its disabled-value dialog. Any other appearance does nothing,
     * and the adapter's isEnabled already keeps such rows from being clicked.
     */
    private void handleItemClicked(AdapterView<?> parent, int position) {
        ValueArrayAdapter adapter = (ValueArrayAdapter) parent.getAdapter();
        CameraSettingValueItem valueItem = adapter.getItem(position);
        if (valueItem == null) {
            return;
        }

        SettingAppearance appearance = valueItem.getAppearance();
        if (appearance == SettingAppearance.ENABLED) {
            if (mOnDetailChangedListener != null) {
                // Re-reads the value from the item's current options at the same position before
                // reporting it.
                valueItem = mCameraSettingItem.getOptions().get(position);
                mOnDetailChangedListener.onValueChanged(valueItem.getValue().getSettingKey(),
                        valueItem.getValue(),
                        valueItem.getAppearance());
            }
        } else if (appearance == SettingAppearance.DISABLED_WITH_MESSAGE) {
            FragmentActivity activity = getActivity();
            if (activity instanceof CameraSettingsActivity) {
                UserSettingValue value = valueItem.getValue();
                ((CameraSettingsActivity) activity).showValueDisabledDialog(value);
            }
        }
    }

    /**
     * Draws each value as a checkable row. The checked row is fixed when the adapter is built, and
     * the adapter itself does not track clicks.
     */
    private static class ValueArrayAdapter extends ArrayAdapter<CameraSettingValueItem> {

        private int mSelectedIndex;

        ValueArrayAdapter(Context context, List<CameraSettingValueItem> options,
                int selectedPos) {
            super(context, R.layout.fragment_setting_detail_list_item, R.id.checked_text, options);
            mSelectedIndex = selectedPos;
        }

        /**
         * Rows with DISABLED_WITH_MESSAGE count as enabled so they can still be clicked to show
         * their dialog, even though getView draws them greyed out.
         */
        @Override
        public boolean isEnabled(int position) {
            CameraSettingValueItem value = getItem(position);
            return value != null && (value.getAppearance() == SettingAppearance.ENABLED ||
                    value.getAppearance()
                            == SettingAppearance.DISABLED_WITH_MESSAGE);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.fragment_setting_detail_list_item,
                        parent, false);
            } else {
                view = convertView;
            }

            CameraSettingValueItem valueItem = getItem(position);
            if (valueItem == null) {
                CamLog.w("lost CameraSettingValueItem");
                return view;
            }

            // Only ENABLED values are drawn enabled. Every other appearance, including
            // DISABLED_WITH_MESSAGE, is drawn disabled.
            boolean isEnabled =
                    valueItem.getAppearance() == SettingAppearance.ENABLED;

            CheckedTextView title = (CheckedTextView) view.findViewById(R.id.checked_text);
            title.setChecked(position == mSelectedIndex);
            title.setEnabled(isEnabled);
            TextView description = (TextView) view.findViewById(R.id.title);
            description.setText(valueItem.getNameResId());
            description.setEnabled(isEnabled);
            TextView subDescription = (TextView) view.findViewById(R.id.sub_description);
            String subDescriptionText = valueItem.getSubDescriptionText();
            // A row with sub-description text gets the taller multi-line minimum height, and a row
            // without it gets the single-line height.
            if (!TextUtils.isEmpty(subDescriptionText)) {
                subDescription.setVisibility(View.VISIBLE);
                subDescription.setText(subDescriptionText);
                subDescription.setEnabled(isEnabled);
                view.setMinimumHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.settings_list_item_multi_height));
            } else {
                subDescription.setVisibility(View.GONE);
                view.setMinimumHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.settings_list_item_single_height));
            }
            // Gives accessibility services the item's extra text for this row.
            view.setContentDescription(valueItem.getAdditionalTextForAccessibility());
            return view;
        }
    }

    /**
     * Implemented by the host activity, which receives the value's key, the value itself and its
     * appearance.
     */
    public interface OnDetailChangedListener {
        void onValueChanged(SettingKey.Key key, UserSettingValue value,
                SettingAppearance appearance);
    }

    /**
     * Returns null when there is no information resource, and the plain string when the item is
     * not exclusion info. For exclusion info it adds, after the string and a line break, each
     * option that has dependency guides: a line break, the value's name, and another line break.
     */
    @Nullable
    private String getInformationText() {
        int resourceId = mCameraSettingItem.getInformationResId();
        if (resourceId == -1) {
            return null;
        }
        if (!mCameraSettingItem.isExclusionInfo()) {
            return getString(resourceId);
        }
        StringBuilder builder = new StringBuilder(getString(resourceId));
        // dependency detail information generation
        builder.append(System.lineSeparator());
        for (CameraSettingValueItem valueItem : mCameraSettingItem.getOptions()) {
            List<DependencyGuide> guides = valueItem.getDependencyGuideList();
            if (guides.size() > 0) {
                builder.append(System.lineSeparator());
                builder.append(getValueString(valueItem.getValue()));
                builder.append(System.lineSeparator());
                for (DependencyGuide guide : guides) {
                    if (guide.getDependencyValues().length > 0) {
                        throw new UnsupportedOperationException("Please define string ID");
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Looks up the display text resource of the value.
     */
    private String getValueString(UserSettingValue value) {
        return getString(value.getTextId());
    }
}
