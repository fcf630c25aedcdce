package com.velnenor.photopro.view.tutorial;

import java.util.List;

/**
 * One group of the feature list: its header text and the tutorial types listed under it.
 */
public class FeatureGroupItem {

    private final String mGroup;
    private final List<TutorialType> mChild;

    public FeatureGroupItem(String group, List<TutorialType> child) {
        mGroup = group;
        mChild = child;
    }

    public String getGroup() {
        return mGroup;
    }

    public List<TutorialType> getChild() {
        return mChild;
    }
}
