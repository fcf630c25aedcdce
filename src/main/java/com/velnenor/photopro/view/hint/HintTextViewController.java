/*
 * Keeps a list of posted hint contents and shows at most one of them at a time in the holder view.
 * Every change goes through update: a post, cancel, clear, show or hide, or a timeout firing on
 * the main-looper handler. update picks the content to display, swaps the holder's child only when
 * that choice changes, and reports hidden, shown and state changes to the listener. Two hint views
 * are inflated lazily and reused, the plain one and the fault-detection one with its own buttons.
 */
package com.velnenor.photopro.view.hint;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.photopro.R;
import com.velnenor.photopro.view.HapticFeedback;
import com.velnenor.photopro.view.hint.HintTextContent.HintPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queue of hint texts shown in a holder view. Of the contents posted and not cancelled, the one
 * of highest priority (the latest of equal ones) is displayed, if its priority is currently shown.
 * A content with the tag of a queued one replaces it; timed-out contents remove themselves.
 * Content of fault detection is shown in its own view, with its check and close buttons.
 * Must be used on the UI thread.
 */
public class HintTextViewController {

    public interface HintTextContentListener {
        void onContentButtonClick(HintTextViewController controller, HintTextContent content);

        void onStateChanged();

        void onHintTextShown(HintTextContent content);

        void onHintTextHidden(HintTextContent content);
    }

    public interface HintTextFaultDetectionPreviewEventLister {
        void onClose();
    }

    private final ViewGroup mHolder;
    private final HintTextContentListener mListener;
    private final int mGravity;
    private final boolean mIsInfo;
    /**
     * Timeouts run on the main looper, matching the UI-thread use.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Order matters: update prefers the later of two contents of equal priority.
     */
    private final List<HintTextContent> mContents = new ArrayList<>();
    /**
     * Keyed by content instance, so removing a content can also cancel its pending timeout.
     */
    private final Map<HintTextContent, Runnable> mTimeouts = new HashMap<>();
    /**
     * Tags displayed since the last reset. A content vibrates only on its first display.
     */
    private final Set<String> mAlreadyDisplayedTags = new HashSet<>();
    /**
     * The lowest priority displayed; null while hidden.
     */
    private HintPriority mShownPriority = HintPriority.LOW;
    private HintTextView mHintTextView;
    private HintTextFaultDetectionView mFaultDetectionView;
    /**
     * The view and content currently in the holder; both are null when nothing is displayed.
     */
    private HintTextView mDisplayedView;
    private HintTextContent mDisplayedContent;
    private HintTextFaultDetectionPreviewEventLister mFaultDetectionPreviewEventListener;

    /**
     * @param isInfo info hints are stacked above the other hints of the holder.
     */
    public HintTextViewController(ViewGroup holder, HintTextContentListener listener,
            int gravity, boolean isInfo) {
        mHolder = holder;
        mListener = listener;
        mGravity = gravity;
        mIsInfo = isInfo;
    }

    public void setHintTextFaultDetectionPreviewEventLister(
            HintTextFaultDetectionPreviewEventLister listener) {
        mFaultDetectionPreviewEventListener = listener;
    }

    public void post(final HintTextContent content) {
        // Any queued content with the same tag is dropped first and its timeout cancelled, so at
        // most one content per tag is queued and the new one goes last.
        removeContents(content.getTag(), false);
        mContents.add(content);
        long timeout = content.getTimedOutDuration();
        // A timeout of zero or -1 sets no timer; such a content stays until it is cancelled or
        // cleared.
        if (timeout > 0) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper after the timeout, removes the content and lets
                    // update pick the next one.
                    mTimeouts.remove(content);
                    mContents.remove(content);
                    update();
                }
            };
            mTimeouts.put(content, task);
            mHandler.postDelayed(task, timeout);
        }
        update();
        // A content posted again while displayed may have changed its text.
        if (mDisplayedContent == content) {
            // update returns early when the same instance stays displayed, so its view is
            // refreshed here instead.
            mDisplayedView.setContent(content);
        }
    }

    /**
     * Displays the contents of this priority and higher.
     */
    public void show(HintPriority priority) {
        // The list is not filtered: lower-priority contents stay queued and appear once the shown
        // priority is lowered.
        mShownPriority = priority;
        update();
    }

    public void showAll() {
        show(HintPriority.LOW);
    }

    /**
     * Hides every content; they stay queued until shown again.
     */
    public void hide() {
        // null makes isHintTextVisible false for every priority, so update takes the displayed
        // view away.
        mShownPriority = null;
        update();
    }

    public void clearAll() {
        // A null tag with timedOutOnly false removes every content.
        removeContents(null, false);
        update();
    }

    /**
     * Removes the timed-out notices.
     */
    public void clearToastContent() {
        // Only contents with a positive timeout are removed; the others stay queued.
        removeContents(null, true);
        update();
    }

    public void cancel(String tag) {
        removeContents(tag, false);
        update();
    }

    public boolean isHintTextDisplayed(String tag) {
        return mDisplayedContent != null && mDisplayedContent.getTag().equals(tag);
    }

    public boolean isFaultDetectionHintDisplayed(String tag) {
        return isHintTextDisplayed(tag) && mDisplayedView == mFaultDetectionView;
    }

    public boolean isHintTextVisible(HintPriority priority) {
        // HIGH has ordinal 0, so with MIDDLE (1) shown, HIGH and MIDDLE pass and LOW (2) does not.
        return mShownPriority != null && priority.ordinal() <= mShownPriority.ordinal();
    }

    public void resetHintTextAlreadyDisplayedFlags() {
        // After this, the next display of each tag may vibrate again.
        mAlreadyDisplayedTags.clear();
    }

    /**
     * Removes the contents with the tag (all when null), or only the timed-out ones.
     */
    private void removeContents(String tag, boolean timedOutOnly) {
        // The iterator's own remove is used so that deleting during the loop does not throw
        // ConcurrentModificationException.
        Iterator<HintTextContent> iterator = mContents.iterator();
        while (iterator.hasNext()) {
            HintTextContent content = iterator.next();
            if ((tag == null || tag.equals(content.getTag()))
                    && (!timedOutOnly || content.getTimedOutDuration() > 0)) {
                // Cancelling the pending runnable keeps a removed content from running update
                // later.
                Runnable task = mTimeouts.remove(content);
                if (task != null) {
                    mHandler.removeCallbacks(task);
                }
                iterator.remove();
            }
        }
    }

    private void update() {
        HintTextContent next = null;
        // The <= comparison lets a later content win over an earlier one of equal priority: of two
        // MIDDLE contents, the one posted second is chosen.
        for (HintTextContent content : mContents) {
            if (isHintTextVisible(content.getPriority()) && (next == null
                    || content.getPriority().ordinal() <= next.getPriority().ordinal())) {
                next = content;
            }
        }
        // The same choice, including null both times, needs no view change and no listener calls.
        if (next == mDisplayedContent) {
            return;
        }
        HintTextContent previous = mDisplayedContent;
        if (mDisplayedView != null) {
            // The old view leaves the holder first; the cached views would otherwise still have a
            // parent when added again.
            mHolder.removeView(mDisplayedView);
            mDisplayedView = null;
        }
        mDisplayedContent = null;
        if (previous != null) {
            // Hidden is reported before the next content is shown, and onStateChanged comes last,
            // once per change.
            mListener.onHintTextHidden(previous);
        }
        if (next != null) {
            display(next);
            mListener.onHintTextShown(next);
        }
        mListener.onStateChanged();
    }

    private void display(final HintTextContent content) {
        HintTextView view;
        // Both fault-detection types share one view, which has extra buttons.
        if (content instanceof HintTextFaultDetectionPreview
                || content instanceof HintTextFaultDetectionSnapshot) {
            if (mFaultDetectionView == null) {
                mFaultDetectionView = HintTextFaultDetectionView.inflate(mHolder.getContext());
            }
            setupFaultDetectionButtons(content);
            view = mFaultDetectionView;
        } else {
            if (mHintTextView == null) {
                mHintTextView = (HintTextView) LayoutInflater.from(mHolder.getContext())
                        .inflate(R.layout.hint_text, mHolder, false);
            }
            view = mHintTextView;
        }
        view.setContent(content);
        // The listener is set again on each display because the view is reused, so the button
        // reports the content shown now.
        view.findViewById(R.id.hint_text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContentButtonClick(HintTextViewController.this, content);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Horizontal centring is always added to the configured gravity.
        params.gravity = mGravity | Gravity.CENTER_HORIZONTAL;
        // Info hints go first in the holder and the others last.
        mHolder.addView(view, mIsInfo ? 0 : mHolder.getChildCount(), params);
        mDisplayedView = view;
        mDisplayedContent = content;

        // The tag is recorded on every first display, even when the content does not vibrate.
        if (mAlreadyDisplayedTags.add(content.getTag()) && content.shouldVibrate()) {
            HapticFeedback.perform(view);
        }
    }

    private void setupFaultDetectionButtons(final HintTextContent content) {
        mFaultDetectionView.initFaultDetectionButton();
        // Snapshots get the check button only when they supply a listener; previews get the close
        // button instead.
        if (content instanceof HintTextFaultDetectionSnapshot) {
            View.OnClickListener listener =
                    ((HintTextFaultDetectionSnapshot) content).getShowContentButtonClickListener();
            if (listener != null) {
                mFaultDetectionView.setFaultDetectionCheckButtonVisible();
                mFaultDetectionView.setFaultDetectionCheckButtonOnClickListener(listener);
            }
        } else {
            mFaultDetectionView.setFaultDetectionCloseButtonVisibility(View.VISIBLE);
            mFaultDetectionView.setFaultDetectionCloseButtonOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing cancels the content by its tag, which hides it through update, and
                    // then tells the preview listener if one is set.
                    cancel(content.getTag());
                    if (mFaultDetectionPreviewEventListener != null) {
                        mFaultDetectionPreviewEventListener.onClose();
                    }
                }
            });
        }
    }
}
