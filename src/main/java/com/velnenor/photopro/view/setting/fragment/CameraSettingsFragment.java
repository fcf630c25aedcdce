/*
 * Two-pane settings screen with a RecyclerView of categories and a ListView of the settings in the
 * current category. The category list comes from newInstance, or from the host activity's
 * getLatestItemList when the fragment is recreated. A tapped setting goes to the host's
 * OnListItemClickListener, which is attached only between onResume and onPause. An optional key
 * given at creation picks the category that holds that setting, and after resuming it opens that
 * setting once, as if it had been tapped. onItemListChanged swaps in new lists while keeping the
 * chosen category.
 */
package com.velnenor.photopro.view.setting.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingCategoryItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItemChangedListener;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingsFragment extends Fragment implements CameraSettingItemChangedListener {

    /**
     * This value is always saved as true, so any restore fetches the list again from the activity.
     */
    private static final String STATE_ITEM_LIST_CHANGED_KEY = "itemListChanged";
    /**
     * Carried only through save and restore here.
     */
    private static final String STATE_SHOULD_NOT_REMAIN_RECENT = "shouldNotRemainRecentTask";
    /**
     * Indexed at mCategoryPosition without a bounds check, so it needs an element at that index
     * whenever the view is built or the list is changed.
     */
    private List<CameraSettingCategoryItem> mCategoryItems = new ArrayList<>();
    private CameraSettingsCategoryAdapter mCategoryAdapter;
    private CameraSettingsItemAdapter mItemAdapter;
    private OnListItemClickListener mOnListItemClickListener;
    private boolean mShouldNotRemainRecentTask;
    /**
     * Key of a setting to open on the next resume; cleared once that request has run.
     */
    private SettingKey.Key mToShowValueSettingDialog = null;
    /**
     * Index of the category whose settings the item list shows; it is kept when the list is
     * replaced.
     */
    private int mCategoryPosition = 0;

    /**
     * Fields are set directly; after recreation only the saved flags survive, and the key and
     * position return to their defaults.
     */
    public static CameraSettingsFragment newInstance(List<CameraSettingCategoryItem> items,
            boolean shouldNotRemain, SettingKey.Key key) {
        CameraSettingsFragment fragment = new CameraSettingsFragment();
        fragment.mCategoryItems = items;
        fragment.mShouldNotRemainRecentTask = shouldNotRemain;
        fragment.mToShowValueSettingDialog = key;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);
        if (savedInstanceState != null) {
            // Reacquire the item list from the activity after the state was restored.
            boolean isItemListChanged = savedInstanceState.getBoolean(STATE_ITEM_LIST_CHANGED_KEY,
                    false);
            mShouldNotRemainRecentTask =
                    savedInstanceState.getBoolean(STATE_SHOULD_NOT_REMAIN_RECENT);
            // If the host does not implement the interface, the list is not replaced.
            if (isItemListChanged) {
                FragmentActivity activity = getActivity();
                if (activity instanceof OnListItemClickListener) {
                    mCategoryItems = ((OnListItemClickListener) activity).getLatestItemList();
                }
            }
        }

        // The break leaves only the inner loop, so the scan goes on through later categories and
        // the last one holding the key wins. For example, a key in categories 1 and 3 gives
        // position 3. If no category holds the key, the position stays 0.
        if (mToShowValueSettingDialog != null) {
            for (int catergoryIndex = 0; catergoryIndex < mCategoryItems.size(); catergoryIndex++) {
                for (CameraSettingItem item : mCategoryItems.get(
                        catergoryIndex).getCameraSettingItems()) {
                    if (item.getKey() == mToShowValueSettingDialog) {
                        mCategoryPosition = catergoryIndex;
                        break;
                    }
                }
            }
        }

        mItemAdapter = new CameraSettingsItemAdapter(getContext(),
                mCategoryItems.get(mCategoryPosition).getCameraSettingItems());
        ListView itemListView = (ListView) view.findViewById(R.id.item_list);
        itemListView.setAdapter(mItemAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView adapter returns Object, so a cast back to the setting type is
                // needed.
                CameraSettingItem item = (CameraSettingItem) parent.getAdapter().getItem(position);
                if (item != null && mOnListItemClickListener != null) {
                    mOnListItemClickListener.onClick(item);
                }
            }
        });

        mCategoryAdapter = new CameraSettingsCategoryAdapter(getContext(), mCategoryItems,
                new CameraSettingsCategoryAdapter.OnCategoryItemClickListener() {
                    @Override
                    public void onClick(CameraSettingCategoryItem item, int position) {
                        // The position is recorded so that onItemListChanged keeps this category,
                        // and both adapters are then told to redraw so the category highlight and
                        // the item rows update together.
                        mCategoryPosition = position;
                        mItemAdapter.setSettingItems(item.getCameraSettingItems());
                        mCategoryAdapter.notifyDataSetChanged();
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
        RecyclerView categoryRecyclerView = (RecyclerView) view.findViewById(
                R.id.category_recycler_view);
        categoryRecyclerView.setAdapter(mCategoryAdapter);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        //disable change animations.
        ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        categoryRecyclerView.setItemAnimator(animator);

        View backButton = view.findViewById(R.id.header_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the activity so its own back handling decides what happens.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity instanceof OnListItemClickListener) {
            mOnListItemClickListener = (OnListItemClickListener) activity;
        }

        // The request is posted to the main looper so it runs after the current onResume returns.
        // The item is looked up in the category shown at that time.
        if (mToShowValueSettingDialog != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraSettingItem cameraSettingItem = null;
                    if (mItemAdapter != null) {
                        cameraSettingItem = mItemAdapter.getSettingItem(mToShowValueSettingDialog);
                    }
                    // Cleared before the callback, so a later resume does not open the same
                    // setting again.
                    mToShowValueSettingDialog = null;
                    // If no listener is attached or the key is not in the shown category, the
                    // request is dropped.
                    if (mOnListItemClickListener != null && cameraSettingItem != null) {
                        mOnListItemClickListener.onClick(cameraSettingItem);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mOnListItemClickListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always true; see onCreateView for the refetch this triggers.
        outState.putBoolean(STATE_ITEM_LIST_CHANGED_KEY, true);
        outState.putBoolean(STATE_SHOULD_NOT_REMAIN_RECENT, mShouldNotRemainRecentTask);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemListChanged(List<CameraSettingCategoryItem> items) {
        // Before the view exists, only the list is stored and the adapters are built from it
        // later. Afterwards, the same category position is reused, so the new list needs at least
        // mCategoryPosition + 1 categories.
        mCategoryItems = items;
        if (mCategoryAdapter != null) {
            mCategoryAdapter.setCategoryItems(items);
            // The category at the kept position is marked selected in the new list.
            items.get(mCategoryPosition).setSelected(true);
            mCategoryAdapter.notifyDataSetChanged();
        }
        if (mItemAdapter != null) {
            mItemAdapter.setSettingItems(items.get(mCategoryPosition).getCameraSettingItems());
            mItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemChanged(CameraSettingItem item) {
    }

    /**
     * Implemented by the host activity: it supplies the current list after a restore and receives
     * taps on settings.
     */
    public interface OnListItemClickListener {
        List<CameraSettingCategoryItem> getLatestItemList();

        void onClick(CameraSettingItem item);
    }
}
