/*
 * Opens the feature list and checks it has a single Features group. It then places a tutorial page
 * in front, as a click on a list entry would. It does this by replacing the contents container
 * with the page and adding the change to the back stack. The page's next, prev and got-it buttons
 * act at once, so the title read after each click shows which page is current. Got it pops the
 * page off the back stack, and the list is shown again.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.view.tutorial.FeatureGroupItem;
import com.velnenor.photopro.view.tutorial.TutorialType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureListActivityTest {

    @Test
    public void featureListOpensAndATutorialPageTurnsWithItsButtons() {
        FeatureListActivity activity = Robolectric.buildActivity(FeatureListActivity.class,
                new Intent().putExtra(FeatureListActivity.EXTRA_FINISH_WHEN_SCREEN_OFF_FLAG, true))
                .setup().get();
        ExpandableListAdapter adapter =
                ((ExpandableListView) activity.findViewById(R.id.feature_list)).getExpandableListAdapter();
        // One group, whose label is Features.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Features", ((FeatureGroupItem) adapter.getGroup(0)).getGroup());

        // A tutorial page is opened the way a click on a list entry opens it.
        Bundle arguments = new Bundle();
        arguments.putSerializable(FeatureContentFragment.KEY_TUTORIAL_TYPE, TutorialType.PHOTO_PRO_WIZARD);
        FeatureContentFragment page = new FeatureContentFragment();
        page.setArguments(arguments);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The back stack entry is what lets got it remove the page; the tag is how the page is
        // found afterwards.
        fragments.beginTransaction().replace(R.id.contents, page, "feature_content_fragment")
                .addToBackStack(null).commit();
        // Commits the transaction so the tutorial views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.tutorial_title);
        View prev = activity.findViewById(R.id.tutorial_prev);
        View next = activity.findViewById(R.id.tutorial_next);
        View gotIt = activity.findViewById(R.id.tutorial_got_it);
        assertEquals("Welcome to PhotoPro", title.getText().toString());
        // On the first page prev is hidden, so it cannot step back before the start.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        next.performClick();
        assertEquals("How to shoot", title.getText().toString());
        // On the second page got it becomes visible.
        assertEquals(View.VISIBLE, gotIt.getVisibility());
        prev.performClick();
        assertEquals("Welcome to PhotoPro", title.getText().toString());
        next.performClick();
        // Got it is pressed from the second page; the idle runs the pop of the back stack.
        gotIt.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Got it closes the page and the list is back.
        assertNull(fragments.findFragmentByTag("feature_content_fragment"));
        assertNotNull(activity.findViewById(R.id.feature_list));
    }
}
