/*
 * Inflates the previous, next and got-it buttons and a row of page icons into this frame. setPage
 * rebuilds the icons and picks a visibility pattern from the page position. Buttons that end up
 * visible share one click listener, which passes the click to the OnNavigateListener.
 */
package com.velnenor.photopro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.photopro.R;

/**
 * The buttons under a paging tutorial: previous, next, got it, and one icon per page.
 */
public class PagingTutorialNormalNavigator extends FrameLayout {

    /**
     * Receives the navigation button clicks.
     */
    public interface OnNavigateListener {
        void onPrevious();
        void onNext();
        void onGotIt();
    }

    protected View mPrevIcon;
    protected View mNext;
    protected View mGotIt;
    protected LinearLayout mPageIcons;
    private OnNavigateListener mListener;

    /**
     * One listener serves all three buttons and tells them apart by view identity. A click on any
     * other view does nothing.
     */
    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before setOnNavigateListener is called, or after a null listener is set, are
            // ignored.
            if (mListener == null) {
                return;
            }
            if (v == mPrevIcon) {
                mListener.onPrevious();
            } else if (v == mNext) {
                mListener.onNext();
            } else if (v == mGotIt) {
                mListener.onGotIt();
            }
        }
    };

    public PagingTutorialNormalNavigator(Context context) {
        super(context);
        inflateButtons();
    }

    public PagingTutorialNormalNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateButtons();
    }

    public PagingTutorialNormalNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateButtons();
    }

    private void inflateButtons() {
        // attachToRoot is true, so the layout's views become children of this frame and
        // findViewById can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.paging_tutorial_navigator, this, true);
        mPrevIcon = findViewById(R.id.tutorial_prev);
        mNext = findViewById(R.id.tutorial_next);
        mGotIt = findViewById(R.id.tutorial_got_it);
        mPageIcons = (LinearLayout) findViewById(R.id.tutorial_page_icons);
    }

    public void setOnNavigateListener(OnNavigateListener listener) {
        mListener = listener;
    }

    /**
     * Shows the buttons for the given page (0-based) of pageNum pages and marks its page icon.
     */
    public void setPage(int page, int pageNum) {
        // The icons are rebuilt on every call, so earlier icons never pile up.
        mPageIcons.removeAllViews();
        for (int i = 0; i < pageNum; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(R.drawable.photopro_tutorial_page_icn);
            icon.setSelected(i == page);
            // The current page's icon is fully opaque and the others are at 0.3.
            icon.setAlpha(i == page ? 1.0f : 0.3f);
            mPageIcons.addView(icon);
        }
        // For example, with pageNum 3, page 0 is the first page, page 1 is a middle page and page
        // 2 is the last page. pageNum 1, or 0 with no icons at all, shows only got-it.
        if (pageNum <= 1) {
            doSingleContent();
        } else if (page == 0) {
            doFirstPage();
        } else if (page == pageNum - 1) {
            doLastPage();
        } else {
            doMiddlePage();
        }
    }

    protected void doSingleContent() {
        showButtons(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
    }

    protected void doFirstPage() {
        showButtons(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
    }

    protected void doMiddlePage() {
        showButtons(View.VISIBLE, View.VISIBLE, View.INVISIBLE);
    }

    protected void doLastPage() {
        showButtons(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
    }

    /**
     * Visibility is set before the listeners are updated, so updateClickEventListener reads the
     * new state. The page icons are always made visible.
     */
    private void showButtons(int prev, int next, int gotIt) {
        mPrevIcon.setVisibility(prev);
        mNext.setVisibility(next);
        mGotIt.setVisibility(gotIt);
        mPageIcons.setVisibility(View.VISIBLE);
        updateClickEventListener(mPrevIcon);
        updateClickEventListener(mNext);
        updateClickEventListener(mGotIt);
    }

    /**
     * Only a visible button reacts to clicks.
     */
    protected void updateClickEventListener(View view) {
        // An invisible button has its listener set to null. A button that becomes visible again
        // gets the shared listener back on the next setPage.
        view.setOnClickListener(view.getVisibility() == View.VISIBLE ? mClickListener : null);
    }
}
