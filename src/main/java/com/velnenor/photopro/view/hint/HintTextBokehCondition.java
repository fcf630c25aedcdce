package com.velnenor.photopro.view.hint;

/**
 * Hint with no button and an opaque background. The button message resource id is always -1.
 */
public class HintTextBokehCondition extends HintTextContent {
    private int mResourceId;

    public HintTextBokehCondition(int id) {
        mTransparentBackground = false;
        mResourceId = id;
    }

    @Override
    public int getMessageResourceId() {
        return mResourceId;
    }

    @Override
    public int getButtonMessageResourceId() {
        return -1;
    }
}
