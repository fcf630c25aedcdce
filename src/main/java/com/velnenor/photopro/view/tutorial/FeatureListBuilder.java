package com.velnenor.photopro.view.tutorial;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * This class build a list of TutorialType.
 * 
 */
public class FeatureListBuilder {

    /**
     * Get function to get new feature list.
     * 
     * @return new feature list
     */
    public static ArrayList<TutorialType> getNewFeatureList() {
        // LinkedHashSet keeps insertion order and drops duplicates, and each call returns a fresh
        // ArrayList. As built the set stays empty, so create() omits the new-features group.
        LinkedHashSet<TutorialType> set = new LinkedHashSet<TutorialType>();
        return new ArrayList<TutorialType>(set);
    }

    /**
     * Get list of past published features.
     * 
     * @param context
     *            Context used for accessing the application resources.
     * @return a list of feature type
     */
    public static ArrayList<TutorialType> getLegacyFeatureList(Context context) {
        // Context is not read here. This list is likewise always empty, but its group is still
        // added.
        LinkedHashSet<TutorialType> set = new LinkedHashSet<TutorialType>();
        return new ArrayList<TutorialType>(set);
    }
}
