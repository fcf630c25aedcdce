package com.velnenor.photopro.view.tutorial;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.velnenor.photopro.R;
import com.velnenor.photopro.view.LayoutDependencyResolver;

import java.util.List;

/**
 * Pages through the tutorials of an OpenType inside a root view that holds a
 * PagingTutorialContentView (tutorial_content) and a navigator (tutorial_navigator).
 */
public class TutorialController {

    /**
     * The tutorials to show, in order, and how the window is treated while they are open.
     */
    public static class OpenType {
        private final List<TutorialType> mTutorialTypes;
        private final boolean mIsFullScreen;
        private final boolean mIsKeepScreenOn;

        public OpenType(List<TutorialType> tutorialTypes, boolean isFullScreen,
                boolean isKeepScreenOn) {
            mTutorialTypes = tutorialTypes;
            mIsFullScreen = isFullScreen;
            mIsKeepScreenOn = isKeepScreenOn;
        }
    }

    /**
     * onAccepted is called when "got it" ends a tutorial, onClose after the last one.
     */
    public interface OnClickButtonListener {
        void onAccepted(TutorialType type);
        void onDenied(TutorialType type);
        void onClose(List<TutorialType> tutorialTypes);
    }

    private final Window mWindow;
    private final PagingTutorialContentView mContentView;
    private final PagingTutorialNormalNavigator mNavigator;
    private OnClickButtonListener mListener;
    private OpenType mOpenType;
    private int mTypeIndex;
    private int mPage;

    public TutorialController(ViewGroup root, Window window) {
        mWindow = window;
        mContentView = (PagingTutorialContentView) root.findViewById(R.id.tutorial_content);
        mNavigator = (PagingTutorialNormalNavigator) root.findViewById(R.id.tutorial_navigator);
        mNavigator.setOnNavigateListener(new PagingTutorialNormalNavigator.OnNavigateListener() {
            @Override
            public void onPrevious() {
                backToPreviousPage();
            }

            @Override
            public void onNext() {
                showPage(mTypeIndex, mPage + 1);
            }

            @Override
            public void onGotIt() {
                if (mListener != null) {
                    mListener.onAccepted(mOpenType.mTutorialTypes.get(mTypeIndex));
                }
                if (mTypeIndex + 1 < mOpenType.mTutorialTypes.size()) {
                    showPage(mTypeIndex + 1, 0);
                } else {
                    close();
                }
            }
        });
    }

    /**
     * Lays the picture beside the texts in landscape and above them in portrait.
     */
    public void setUiOrientation(int orientation) {
        mContentView.setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    public void setOnClickTutorialButtonListener(OnClickButtonListener listener) {
        mListener = listener;
    }

    /**
     * Shows the first page of the first tutorial, or of startType at startPage when given.
     */
    public void open(OpenType openType, TutorialType startType, Integer startPage) {
        mOpenType = openType;
        if (openType.mIsFullScreen) {
            LayoutDependencyResolver.requestToRemoveSystemUi(mWindow.getDecorView());
        }
        if (openType.mIsKeepScreenOn) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        int typeIndex = startType == null ? 0 : Math.max(0, openType.mTutorialTypes.indexOf(startType));
        showPage(typeIndex, startPage == null ? 0 : startPage);
    }

    /**
     * Goes back one page, into the previous tutorial if needed. Returns false on the very first
     * page or when nothing is open.
     */
    public boolean backToPreviousPage() {
        if (mOpenType == null) {
            return false;
        }
        if (mPage > 0) {
            showPage(mTypeIndex, mPage - 1);
            return true;
        }
        if (mTypeIndex > 0) {
            showPage(mTypeIndex - 1, mOpenType.mTutorialTypes.get(mTypeIndex - 1).getPageNum() - 1);
            return true;
        }
        return false;
    }

    private void showPage(int typeIndex, int page) {
        TutorialType type = mOpenType.mTutorialTypes.get(typeIndex);
        mTypeIndex = typeIndex;
        mPage = page;
        mContentView.setContent(type, page);
        mNavigator.setPage(page, type.getPageNum());
    }

    private void close() {
        List<TutorialType> tutorialTypes = mOpenType.mTutorialTypes;
        if (mOpenType.mIsKeepScreenOn) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mOpenType = null;
        if (mListener != null) {
            mListener.onClose(tutorialTypes);
        }
    }
}
