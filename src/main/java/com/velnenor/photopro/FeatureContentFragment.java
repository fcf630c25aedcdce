/*
 * Shows the tutorial for one TutorialType, taken from the arguments, inside a root view rotated to
 * fit the current orientation. onCreateView inflates the layout and keeps the root view and
 * container width. onActivityCreated then builds the TutorialController on that root view, applies
 * the layout and opens the tutorial. Orientation changes rerun the layout, back key releases step
 * back through tutorial pages, and closing the tutorial pops the back stack or finishes the
 * activity. Opening and closing slide the view horizontally by the container width.
 */
package com.velnenor.photopro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.view.LayoutDependencyResolver;
import com.velnenor.photopro.view.tutorial.TutorialController;
import com.velnenor.photopro.view.tutorial.TutorialType;

import java.util.ArrayList;
import java.util.List;

public class FeatureContentFragment extends Fragment {

    public static final String FRAGMENT_NAME_FEATURE_CONTENT = "feature_content_fragment";
    public static final String KEY_ORIENTATION = "key_orientation";
    public static final String KEY_TUTORIAL_TYPE = "key_tutorial_type";
    private TutorialType mType;
    private TutorialController mTutorial;
    private ViewGroup mRootView = null;
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Measured in onCreateView and used as the slide distance. It is 0 if the container had not
     * been laid out by then, and the slide then moves nothing.
     */
    private int mContainerWidth;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry KEY_TUTORIAL_TYPE. mRootView is already set, because
        // onCreateView runs before this callback.
        Bundle bundle = getArguments();
        mType = (TutorialType) bundle.getSerializable(KEY_TUTORIAL_TYPE);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        mOrientation = bundle.getInt(KEY_ORIENTATION);
        mOrientation = getResources().getConfiguration().orientation;
        mTutorial = new TutorialController(mRootView, activity.getWindow());
        mTutorial.setUiOrientation(mOrientation);
        mTutorial.setOnClickTutorialButtonListener(mOnClickTutorialButtonListener);
        setupLayout();
        List<TutorialType> tutorialTypes = new ArrayList<>();
        tutorialTypes.add(mType);
        // Opens a one-element list, since this fragment shows a single type.
        mTutorial.open(new TutorialController.OpenType(tutorialTypes, false, true), null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The title comes from the tutorial type, which onActivityCreated set before resume.
            activity.getSupportActionBar().setTitle(mType.getFeatureListTitleId());
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // Opening slides in from the right edge (translationX from the container width to 0),
            // and closing slides back out the same way. Other transits keep the default animation.
            return ObjectAnimator.ofFloat(getView(), "translationX", mContainerWidth, 0);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return ObjectAnimator.ofFloat(getView(), "translationX", 0, mContainerWidth);
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_feature_content_layout, container, false);
        // The view is made focusable in touch mode and given focus so that the key listener
        // receives the back key.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only. The controller's result decides whether the back key
                // is consumed or passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return mTutorial.backToPreviousPage();
                }
                return false;
            }
        });
        view.requestFocus();
        mContainerWidth = container.getWidth();
        mRootView = (ViewGroup) view.findViewById(R.id.features_tutorial_root_view);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is redone only when the orientation actually differs.
        boolean isChangedOrientation = mOrientation != newConfig.orientation;
        if (isChangedOrientation) {
            mOrientation = newConfig.orientation;
            if (mTutorial != null) {
                mTutorial.setUiOrientation(mOrientation);
            }
            setupLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupLayout() {
        // In portrait, the root keeps the viewfinder size, is rotated 90 degrees about its
        // top-left corner, and is then shifted right by its height so it lands back on screen. For
        // example, with a 1600x900 rect the rotation maps x to the range -900..0, and a
        // translationX of 900 moves it to 0..900.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams params = mRootView.getLayoutParams();
            Rect rect = LayoutDependencyResolver.getViewFinderSize(getContext());
            int layoutHeight = rect.height();
            params.width = rect.width();
            params.height = layoutHeight;
            mRootView.setPivotX(0);
            mRootView.setPivotY(0);
            mRootView.setRotation(90);
            mRootView.setTranslationX(layoutHeight);
        } else {
            ViewGroup.LayoutParams params = mRootView.getLayoutParams();
            Rect rect = LayoutDependencyResolver.getViewFinderSize(getContext());
            int layoutHeight = rect.height();
            params.width = rect.width();
            params.height = layoutHeight;
            // Landscape undoes the rotation and the shift; the pivot has no effect at 0 degrees.
            mRootView.setRotation(0);
            mRootView.setTranslationX(0);
        }
    }

    private void closeContentFragment() {
        FragmentActivity activity = getActivity();
        // With more than one entry, pops back to the previous fragment; otherwise the activity is
        // finished.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Only onClose is acted on; accept and deny clicks are ignored here.
     */
    private final TutorialController.OnClickButtonListener mOnClickTutorialButtonListener
            = new TutorialController.OnClickButtonListener() {
        @Override
        public void onAccepted(TutorialType type) {
        }

        @Override
        public void onDenied(TutorialType type) {
        }

        @Override
        public void onClose(List<TutorialType> tutorialTypes) {
            closeContentFragment();
        }
    };
}
