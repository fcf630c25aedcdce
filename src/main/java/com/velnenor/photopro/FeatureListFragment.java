/*
 * Shows the tutorial features in an expandable list whose groups all stay open, and opens a
 * FeatureContentFragment for the tapped child. The orientation, the first visible row and that
 * row's pixel offset live in fields. onCreateView fills them from the saved bundle or the
 * resolver, onDestroyView reads them from the list, onConfigurationChanged updates the
 * orientation, and onSaveInstanceState writes them out. setSelectionFromTop then puts the list
 * back where the user left it each time the view is rebuilt.
 */
package com.velnenor.photopro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.util.LayoutOrientationResolver;
import com.velnenor.photopro.view.tutorial.FeatureListAdapter;
import com.velnenor.photopro.view.tutorial.TutorialType;

/**
 * This fragment is used to show the list of tutorial features.
 */
public class FeatureListFragment extends Fragment {

    public static final String FRAGMENT_NAME_FEATURE_LIST = "feature_list_fragment";
    private static final String STATE_ORIENTATION = "orientation";
    private static final String STATE_POSITION = "position";
    private static final String STATE_SCROLL_Y = "scroll_y";
    /**
     * Passed to the content fragment under "key_orientation". It stays undefined until
     * onCreateView sets it.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Top of the first visible row in pixels, relative to the list. It is zero or negative when
     * that row is partly scrolled off.
     */
    private int mScrollY = 0;
    /**
     * Flat position of the first visible row, counting group and child rows together.
     */
    private int mPosition = 0;

    /**
     * Default constructor
     */
    public FeatureListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no saved bundle, only the orientation is reset. mPosition and mScrollY keep their
        // values, so a view rebuilt for this same instance reuses what onDestroyView captured.
        if (savedInstanceState == null) {
            mOrientation = LayoutOrientationResolver.getInstance()
                    .getConfigurationOrientation();
        } else {
            // getInt yields 0 for a missing key, which restores to the top of the list.
            mOrientation = savedInstanceState.getInt(STATE_ORIENTATION);
            mPosition = savedInstanceState.getInt(STATE_POSITION);
            mScrollY = savedInstanceState.getInt(STATE_SCROLL_Y);
        }

        View rootView =
                inflater.inflate(R.layout.fragment_feature_list_layout, container, false);
        final ExpandableListView featureListView =
                (ExpandableListView) rootView.findViewById(R.id.feature_list);
        // The adapter's children are TutorialType values, as the cast in onChildClick expects.
        featureListView.setAdapter(new FeatureListAdapter(getContext()));
        featureListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            /**
             * Click listener for each list item.
             * Transfer to FeatureContentFragment if clicked.
             */
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                TutorialType tutorialType =
                        (TutorialType) adapter.getChild(groupPosition, childPosition);
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // A detached fragment has no activity, so the click is ignored and nothing
                // navigates.
                if (activity == null) {
                    return false;
                }

                Bundle arguments = new Bundle();
                arguments.putSerializable("key_tutorial_type", tutorialType);
                arguments.putInt("key_orientation", mOrientation);

                FeatureContentFragment fragment = new FeatureContentFragment();
                fragment.setArguments(arguments);
                FragmentTransaction transaction = activity.getSupportFragmentManager()
                        .beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // This fragment's view is replaced in the contents container. The back-stack entry
                // lets Back return here, and the list view is then rebuilt and restored from the
                // fields.
                transaction.replace(R.id.contents, fragment, "feature_content_fragment");
                transaction.addToBackStack(null);
                transaction.commit();
                // False reports the click as unhandled, so the list's default child-click handling
                // still runs.
                return false;
            }
        });
        featureListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            /**
             * Click listener for each group item.
             */
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // True consumes every group tap, so no group can be collapsed. Together with the
                // loop below, all groups stay expanded.
                return true;
            }
        });
        // Feature lists are expanded
        for (int i = 0; i < featureListView.getExpandableListAdapter().getGroupCount(); i++) {
            featureListView.expandGroup(i);
        }
        // Restores the row and its offset. For example, mPosition 5 and mScrollY -40 put row 5
        // with its top 40 px above the list's top edge.
        featureListView.setSelectionFromTop(mPosition, mScrollY);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getView() still returns the view at this point, so the scroll position can be read
        // before the view is discarded.
        saveScrollPosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeping the current orientation means the next content fragment opened receives it.
        boolean isOrientationChanged = (mOrientation != newConfig.orientation);
        if (isOrientationChanged) {
            mOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the field values as last captured or restored. The live list is not re-read
        // here.
        outState.putInt(STATE_ORIENTATION, mOrientation);
        outState.putInt(STATE_POSITION, mPosition);
        outState.putInt(STATE_SCROLL_Y, mScrollY);
        super.onSaveInstanceState(outState);
    }

    private void saveScrollPosition() {
        // With no view, the previously stored values are left unchanged.
        if (getView() != null) {
            ExpandableListView featureListView =
                    (ExpandableListView) getView().findViewById(R.id.feature_list);
            mPosition = featureListView.getFirstVisiblePosition();
            mScrollY = featureListView.getChildAt(0).getTop();
        }
    }
}
