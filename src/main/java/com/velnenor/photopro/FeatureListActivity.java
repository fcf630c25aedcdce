/*
 * Hosts the feature list fragment under a toolbar and routes back navigation through the fragment
 * back stack, finishing when only the first entry remains. A screen-off receiver, registered in
 * onCreate and removed in onDestroy, clears the lock-screen flags and finishes the activity when
 * the caller asked for that. A first press of the focus key finishes with result
 * RESULT_CAMERA_HW_KEY_BACK.
 */
package com.velnenor.photopro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.util.CamLog;

public class FeatureListActivity extends AppCompatActivity {
    public static final String EXTRA_FINISH_WHEN_SCREEN_OFF_FLAG = "extra_key_finish_when_screen_off";
    /**
     * Result code set when the focus key closes this activity.
     */
    public static final int RESULT_CAMERA_HW_KEY_BACK = 2;
    private static final String STATE_FINISH_WHEN_SCREEN_OFF = "finish_when_screen_off";

    private boolean mIsFinishWhenScreenOff = false;

    private ScreenOffReceiver mScreenOffReceiver;

    private class ScreenOffReceiver extends ScreenOffReceiverBase {
        @Override
        public void onScreenOff() {
            if (CamLog.VERBOSE) {
                CamLog.d("invoked");
            }
            // Cleared on every screen off, so the activity no longer shows over the keyguard or
            // turns the screen on, even when it is not finished.
            setShowWhenLocked(false);
            setTurnScreenOn(false);
            if (!isFinishing() && !isDestroyed() && mIsFinishWhenScreenOff) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_feature_list_main);

        // On recreation the fragment manager restores the fragment, so it is added only on a fresh
        // start. The flag comes from the intent on a fresh start and from saved state afterwards.
        if (savedInstanceState == null) {
            mIsFinishWhenScreenOff = getIntent().getBooleanExtra(EXTRA_FINISH_WHEN_SCREEN_OFF_FLAG, false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FeatureListFragment fragment = new FeatureListFragment();
            transaction.add(R.id.contents, fragment, "feature_list_fragment");
            // Adding the list itself to the back stack makes it entry 1, which onBackPressed
            // treats as the point to finish instead of popping to an empty container.
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            mIsFinishWhenScreenOff = savedInstanceState.getBoolean(STATE_FINISH_WHEN_SCREEN_OFF);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.feature_list_action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScreenOffReceiver = new ScreenOffReceiver();
        mScreenOffReceiver.registerTo(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FINISH_WHEN_SCREEN_OFF, mIsFinishWhenScreenOff);
    }

    @Override
    protected void onDestroy() {
        if (mScreenOffReceiver != null) {
            mScreenOffReceiver.unregisterFrom(this);
            mScreenOffReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (CamLog.VERBOSE) {
            CamLog.d("onBackPressed()");
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            // Only the first press acts; repeats from holding the key go to the default handling.
            if (event.getRepeatCount() == 0) {
                setResult(RESULT_CAMERA_HW_KEY_BACK);
                this.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
