package com.velnenor.photopro.view.hint;

/**
 * Hint with no button and an opaque background. The message resource id is always -1.
 */
public class HintTextBokehCondition extends HintTextContent {
    private int mResourceId;

    public HintTextBokehCondition(int id) {
        mTransparentBackground = false;
        mResourceId = -1;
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
