/*
 * Shows the setting categories as a vertical strip of tabs that split the parent's height equally
 * between them. Binding draws each tab from its item's icon, title, colour resource and selected
 * flag. A tap sets the selected flag on every item in the shared list so that only the tapped one
 * is true, then reports the item and its position to the listener. The adapter never calls a
 * notify method itself, so after a click or after setCategoryItems the owner must trigger a rebind
 * before the change becomes visible.
 */
package com.velnenor.photopro.view.setting.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingCategoryItem;

import java.util.List;

class CameraSettingsCategoryAdapter
        extends RecyclerView.Adapter<CameraSettingsCategoryAdapter.CategoryViewHolder> {

    /**
     * The caller's list, held without copying. Click handling writes the selected flags into these
     * items directly.
     */
    private List<CameraSettingCategoryItem> mCategoryItems;
    private final OnCategoryItemClickListener mListener;

    private final  Context mContext;

    CameraSettingsCategoryAdapter(Context context,
                                  List<CameraSettingCategoryItem> categoryList,
                                  OnCategoryItemClickListener listener) {
        mContext = context;
        setCategoryItems(categoryList);
        mListener = listener;
    }

    /**
     * Swaps the reference only. Rows already on screen keep their old content until the owner
     * notifies the adapter.
     */
    void setCategoryItems(List<CameraSettingCategoryItem> categoryList) {
        mCategoryItems = categoryList;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_setting_list_category, parent, false);
        ViewGroup.LayoutParams param = v.getLayoutParams();
        // Each row gets an equal share of the parent's height by integer division. For example,
        // 800 px across 3 categories gives 266 px each and leaves 2 px unused. Before the parent
        // has been laid out its height is 0, so rows come out 0 px high.
        param.height = parent.getHeight() / mCategoryItems.size();
        v.setLayoutParams(param);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int pos) {
        final CameraSettingCategoryItem item = mCategoryItems.get(pos);
        // The listener keeps the bind-time position and looks the item up again at click time, so
        // it acts on whatever item sits at that index in the current list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettingCategoryItem selectItem = mCategoryItems.get(pos);
                // Uses equals to compare items, so any item equal to the tapped one is also marked
                // selected.
                for (CameraSettingCategoryItem data : mCategoryItems) {
                    data.setSelected(selectItem.equals(data));
                }
                mListener.onClick(selectItem, pos);
            }
        });
        ImageView iconView = holder.imageView;
        // The icon's parent view carries the colour background, and its selected state drives
        // which drawable state is shown.
        View backgroundView = ((View) iconView.getParent());
        backgroundView.setSelected(item.isSelected());
        backgroundView.setBackground(ContextCompat.getDrawable(mContext,
                item.getBackgroundColor()));
        iconView.setImageDrawable(ContextCompat.getDrawable(mContext, item.getDrawableResId()));
        // Unselected tabs show their icon at 25% opacity, and the selected tab shows it at full
        // opacity.
        iconView.setAlpha(item.isSelected() ? 1f : 0.25f);
        holder.textView.setSelected(item.isSelected());
        holder.textView.setText(item.getCategoryNameResId());
    }

    @Override
    public int getItemCount() {
        return mCategoryItems.size();
    }

    /**
     * Called after the selected flags have been updated, so the receiver already sees the new
     * selection in the list.
     */
    interface OnCategoryItemClickListener {
        void onClick(CameraSettingCategoryItem item, int pos);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearLayout;
        TextView textView;
        ImageView imageView;

        CategoryViewHolder(View view) {
            super(view);
            linearLayout = (LinearLayout) view.findViewById(R.id.category_root);
            textView = (TextView) view.findViewById(R.id.category_name);
            imageView = (ImageView) view.findViewById(R.id.category_image);
        }
    }
}
