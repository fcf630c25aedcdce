/*
 * Shows a grid-style submenu in a RecyclerView, filled from a list of SubmenuItem entries, with
 * each row sized so that ROW_COUNT rows fill the parent's measured height. Attaching the adapter
 * registers a one-shot global layout listener that records the parent's height and rebinds every
 * row. Detaching drops the parent reference and unregisters that listener. Each bind first hands
 * the holder to the optional ViewHolderAvailableListener, then sets text, image, description,
 * selection state and click handler from the item. The selected row is tracked by its position,
 * and the holder exposes enable and graying helpers for callers to apply.
 */
package com.velnenor.photopro.view.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingAppearanceChecker;

import java.util.List;

public class SubmenuAdapter extends RecyclerView.Adapter<SubmenuAdapter.SubmenuViewHolder> {
    /**
     * Number of rows that share the parent's height; with a 900 px parent, each row is 900 / 3 =
     * 300 px tall.
     */
    public static final int ROW_COUNT = 3;
    private static final float PHOTOPRO_ALPHA_ITEM_SELECTABLE_ENABLED = 1.0f;
    private static final float PHOTOPRO_ALPHA_ITEM_SELECTABLE_DISABLED = 0.4f;
    private static final int PHOTOPRO_TEXT_PRIMARY_DISABLED =
            R.color.photopro_text_primary_disabled;
    private static final int PHOTOPRO_TEXT_HIGHLIGHT_DISABLED =
            R.color.photopro_text_highlight_disabled;

    public interface ViewHolderAvailableListener {
        void onViewHolderAvailable(SubmenuViewHolder viewHolder, int position);
    }

    private List<SubmenuItem> mDataSet;

    /**
     * Index into mDataSet of the row drawn as selected, compared with each bound position in
     * onBindViewHolder.
     */
    private int mSelectedItemPosition;

    private Context mContext;

    private ViewHolderAvailableListener mViewHolderAvailableListener;

    private RecyclerView mParent;

    /**
     * Parent height taken at the first global layout; it stays 0 until then, so rows bound earlier
     * get zero height until the listener's full rebind.
     */
    private int mParentHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Skips the work if a layout callback arrives after onDetachedFromRecyclerView has
            // cleared mParent.
            if (mParent != null) {
                // Removes itself first, so the height is read and the rows rebound once per
                // attach, not on every layout pass that the rebind itself would cause.
                mParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mParentHeight = mParent.getHeight();
                notifyDataSetChanged();
            }
        }
    };

    public SubmenuAdapter(Context context, List<SubmenuItem> dataSet, int selectedIndex,
            ViewHolderAvailableListener viewHolderAvailableListener) {
        mContext = context;
        mDataSet = dataSet;
        mSelectedItemPosition = selectedIndex;
        mViewHolderAvailableListener = viewHolderAvailableListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mParent = recyclerView;
        mParent.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mParent = null;
        // Also unregisters here, so a listener whose first layout never came does not outlive the
        // attachment.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public SubmenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_grid_submenu, parent,
                false);
        return new SubmenuViewHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(SubmenuViewHolder holder, final int position) {
        if (mViewHolderAvailableListener != null) {
            // Runs before the fields below are rebound; those steps reset text, image,
            // description, selection and click handler but not enabled state, text color or image
            // alpha, so listener changes to those persist.
            mViewHolderAvailableListener.onViewHolderAvailable(holder, position);
        }
        SubmenuItem submenuItem = mDataSet.get(position);
        // Integer division: a 100 px parent gives 33 px rows, leaving 1 px unfilled.
        holder.itemView.getLayoutParams().height = mParentHeight / ROW_COUNT;
        // -1 marks an absent resource for each of the three ids; clearing the view rather than
        // skipping it keeps a recycled holder from showing a previous item's text, description or
        // image.
        if (submenuItem.itemStringId != -1) {
            holder.textView.setText(submenuItem.itemStringId);
        } else {
            holder.textView.setText(null);
        }

        if (submenuItem.itemDescriptionStringId != -1) {
            holder.imageView.setContentDescription(mContext.getResources().getString(
                    submenuItem.itemDescriptionStringId));
        } else {
            holder.imageView.setContentDescription(null);
        }

        if (submenuItem.itemImageId != -1) {
            holder.imageView.setImageResource(submenuItem.itemImageId);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        // Set for every bind, so recycled holders are also deselected.
        holder.itemView.setSelected(mSelectedItemPosition == position);
        holder.itemView.setOnClickListener(submenuItem.itemClickListener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Redraws the previously selected row, then the new one. indexOf compares with equals, which
     * SubmenuItem does not override, so item must be the same instance held in the list.
     */
    public void setSelectedItemPosition(SubmenuItem item) {
        notifyItemChanged(mSelectedItemPosition);
        mSelectedItemPosition = mDataSet.indexOf(item);
        notifyItemChanged(mSelectedItemPosition);
    }

    /**
     * Recomputes itemSelectability for each item whose key is the same reference as key, using a
     * SettingAppearanceChecker over the CameraProSetting instance and casting itemValue to
     * UserSettingValue; nothing is redrawn here.
     */
    public void setItemSeletability(CameraSettings.Key key) {
        for (SubmenuItem item : mDataSet) {
            if (item.itemKey == key) {
                CameraProSetting setting = CameraProSetting.getInstance();
                item.itemSelectability =
                        new SettingAppearanceChecker(setting).checkValue((UserSettingValue) item.itemValue);
            }
        }
    }

    /**
     * Holds the row's text and image views, looked up once at creation, plus the Context used to
     * resolve colors.
     */
    public static class SubmenuViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        Context mContext;

        SubmenuViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
            textView = (TextView) itemView.findViewById(R.id.submenu_name);
            imageView = (ImageView) itemView.findViewById(R.id.submenu_image);
        }

        public void setEnabled(boolean enabled) {
            itemView.setEnabled(enabled);
        }

        /**
         * When checked, colors the text with one of two disabled colors chosen by
         * flashItemAvailability (false gives the primary one, true the highlight one); when
         * unchecked, reapplies the caption text appearance instead.
         */
        public void setTextGray(boolean checked, boolean flashItemAvailability) {
            if (checked) {
                if (!flashItemAvailability) {
                    textView.setTextColor(mContext.getResources().getColor(
                            PHOTOPRO_TEXT_PRIMARY_DISABLED));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(
                            PHOTOPRO_TEXT_HIGHLIGHT_DISABLED));
                }
            } else {
                    textView.setTextAppearance(R.style.TextAppearance_PhotoPro_Widget_Button_Caption1);
            }
        }

        /**
         * Dims the image to 40% opacity when checked and restores full opacity otherwise; holders
         * are recycled, so calling with false is what clears an earlier dimming.
         */
        public void setImageGray(boolean checked) {
            if (checked) {
                imageView.setAlpha(
                        PHOTOPRO_ALPHA_ITEM_SELECTABLE_DISABLED);
            } else {
                imageView.setAlpha(
                        PHOTOPRO_ALPHA_ITEM_SELECTABLE_ENABLED);
            }
        }
    }
}
