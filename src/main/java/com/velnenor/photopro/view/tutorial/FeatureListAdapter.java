/*
 * Shows the grouped tutorial feature data as an expandable list. The constructor builds the group
 * list once through FeatureGroupItemListBuilder and keeps it in mFeatureListGroup; every count,
 * item and row-view callback then reads that same list by group and child position. Group rows
 * show the group label in a medium Roboto font, and child rows show a feature title and thumbnail
 * taken from the TutorialType's resource ids in a regular Roboto font.
 */
package com.velnenor.photopro.view.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.FontUtil;

import java.util.List;

/**
 * This class is a class, which display tutorial as list.
 * 
 */
public class FeatureListAdapter extends BaseExpandableListAdapter {

    /** Context used for accessing the application resources. */
    private Context mContext;
    /** Data which will be show as list using expand list. */
    private List<FeatureGroupItem> mFeatureListGroup;

    /**
     * This is a constructor of FeatureListAdapter.
     * 
     * @param context
     *            Context used for accessing the application resources.
     */
    public FeatureListAdapter(Context context) {
        mContext = context;
        // The list is built only here, so the adapter reflects the builder's output at
        // construction time.
        mFeatureListGroup = FeatureGroupItemListBuilder.create(mContext);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they stay stable only because mFeatureListGroup is not
        // changed after the constructor.
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mFeatureListGroup.get(groupPosition).getChild().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, for example child 0 of group 0 and child 0 of group 1
        // both get id 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call with no parent and without reusing convertView.
        View childView = layoutInflater.inflate(R.layout.feature_list_child, null);

        TextView titleView = (TextView) childView.findViewById(R.id.list_title);
        TutorialType tutorialType = mFeatureListGroup.get(groupPosition).getChild().get(childPosition);
        titleView.setText(mContext.getString(tutorialType.getFeatureListTitleId()));
        FontUtil.setRobotoFont(titleView, FontUtil.RobotoFontType.REGULAR);

        ImageView imageView = (ImageView) childView.findViewById(R.id.icon);
        try {

            // A bad thumbnail id only logs an error, and the row keeps the layout's own image
            // instead of failing the whole list.
            imageView.setImageDrawable(mContext.getResources().getDrawable(tutorialType.getFeatureListThumbnailId()));
        } catch (Resources.NotFoundException e) {

            CamLog.e("Image resource is not found");
        }

        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mFeatureListGroup.get(groupPosition).getChild().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mFeatureListGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mFeatureListGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View groupView = layoutInflater.inflate(R.layout.feature_list_group, null);

        TextView titleView = (TextView) groupView.findViewById(R.id.list_title);
        // The heading text is whatever toString returns for the group's label object.
        titleView.setText(mFeatureListGroup.get(groupPosition).getGroup().toString());
        FontUtil.setRobotoFont(titleView, FontUtil.RobotoFontType.MEDIUM);

        return groupView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
