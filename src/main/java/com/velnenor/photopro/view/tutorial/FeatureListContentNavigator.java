package com.velnenor.photopro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class describes content navigator for the feature list.
 * 
 */
public class FeatureListContentNavigator extends PagingTutorialNormalNavigator {

    /**
     * Constructor of FeatureListContentNavigator.
     * 
     * @param context
     *            The context to use. This Context object can be used to access constant resources.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will be applied (beyond what is included in
     *            the theme). This may either be an attribute resource, whose value will be retrieved from the current
     *            theme, or an explicit style resource.
     */
    public FeatureListContentNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor of FeatureListContentNavigator.
     * 
     * @param context
     *            The context to use. This Context object can be used to access constant resources.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public FeatureListContentNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor of FeatureListContentNavigator.
     * 
     * @param context
     *            The context to use. This Context object can be used to access constant resources.
     */
    public FeatureListContentNavigator(Context context) {
        super(context);
    }

    @Override
    protected void doSingleContent() {
        // These views exist only after inflation. Calling earlier throws here instead of failing
        // later on a null view.
        if (mPrevIcon == null || mNext == null || mGotIt == null) {
            throw new IllegalStateException("called before inflation");
        }
        mNext.setVisibility(View.INVISIBLE);
        mPrevIcon.setVisibility(View.INVISIBLE);
        mGotIt.setVisibility(View.VISIBLE);
        // With a single page, only Got it is shown. The page indicator is hidden because there is
        // nothing to page through.
        mPageIcons.setVisibility(View.INVISIBLE);
        // This runs after all visibility changes, so it sees the final state of all three buttons.
        // The same holds in each page method.
        updateClickEventActivation();
    }

    @Override
    protected void doFirstPage() {
        if (mPrevIcon == null || mNext == null || mGotIt == null) {
            throw new IllegalStateException("called before inflation");
        }
        // Previous is hidden only if visible, leaving an already hidden button untouched.
        if (mPrevIcon.getVisibility() == View.VISIBLE) {
            mPrevIcon.setVisibility(View.INVISIBLE);
        }
        // Got it gives way to Next only when Got it is showing, as after the last page or single
        // content. Otherwise Next keeps its current visibility.
        if (mGotIt.getVisibility() == View.VISIBLE) {
            mGotIt.setVisibility(View.INVISIBLE);
            mNext.setVisibility(View.VISIBLE);
        }
        updateClickEventActivation();
    }

    @Override
    protected void doMiddlePage() {
        if (mPrevIcon == null || mNext == null || mGotIt == null) {
            throw new IllegalStateException("called before inflation");
        }
        mPrevIcon.setVisibility(View.VISIBLE);
        // Coming back from the last page, Got it is swapped back for Next.
        if (mGotIt.getVisibility() == View.VISIBLE) {
            mGotIt.setVisibility(View.INVISIBLE);
            mNext.setVisibility(View.VISIBLE);
        }
        updateClickEventActivation();
    }

    @Override
    protected void doLastPage() {
        if (mPrevIcon == null || mNext == null || mGotIt == null) {
            throw new IllegalStateException("called before inflation");
        }
        mPrevIcon.setVisibility(View.VISIBLE);
        // Next becomes Got it only when Next is visible, so the two never show together after this
        // step.
        if (mNext.getVisibility() == View.VISIBLE) {
            mNext.setVisibility(View.INVISIBLE);
            mGotIt.setVisibility(View.VISIBLE);
        }
        updateClickEventActivation();
    }

    /**
     * Update enabling status of these click event listener.
     */
    private void updateClickEventActivation() {
        updateClickEventListener(mNext);
        updateClickEventListener(mPrevIcon);
        updateClickEventListener(mGotIt);
    }
}
