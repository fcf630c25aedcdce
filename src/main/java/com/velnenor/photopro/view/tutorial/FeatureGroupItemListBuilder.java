package com.velnenor.photopro.view.tutorial;

import android.content.Context;

import com.velnenor.photopro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class load a list of GroupItem.
 *
 */
public class FeatureGroupItemListBuilder {

    /**
     * Create feature FeatureGroupItem list.
     * 
     * @param context
     *            Context used for accessing the application resources.
     * @return group item list
     */
    public static List<FeatureGroupItem> create(Context context) {
        // The order matters: the new-features group, when present, always comes before the legacy
        // group.
        List<FeatureGroupItem> featureListGroup = new ArrayList<FeatureGroupItem>();

        // New features
        List<TutorialType> newTypesList = FeatureListBuilder.getNewFeatureList();
        // An empty new-features list adds no group, so no header appears without entries.
        if (newTypesList.size() > 0) {
            featureListGroup.add(new FeatureGroupItem(context.getString(R.string.tutorial_new_features), newTypesList));
        }

        // Past published features
        List<TutorialType> legacyTypesList = FeatureListBuilder.getLegacyFeatureList(context);
        // The legacy group is always added, even when empty, so the result holds at least one
        // group.
        featureListGroup.add(new FeatureGroupItem(context.getString(R.string.tutorial_legacy_features),
                legacyTypesList));

        return featureListGroup;
    }
}
