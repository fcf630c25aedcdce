/*
 * Hint view for fault-detection messages that adds a confirmation text and a close button to the
 * base HintTextView. The static inflate method builds it from the fault-detection layout, whose
 * root must be this class for the cast to succeed, and onFinishInflate then looks up both child
 * views. The setters below dereference those views, so they need an instance created by inflation.
 * initFaultDetectionButton hides both controls and clears their click listeners, while callers
 * show the confirmation text, set the close button's visibility and attach listeners separately.
 * setContent lets the base class apply the content, then requests a new layout for the message and
 * the confirmation text.
 */
package com.velnenor.photopro.view.hint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.photopro.R;

public class HintTextFaultDetectionView extends HintTextView {
    private TextView mFaultDetectionConfirmationText;
    private ImageButton mFaultDetectionCloseButton;

    public HintTextFaultDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static HintTextFaultDetectionView inflate(Context context) {
        return (HintTextFaultDetectionView) View.inflate(context, R.layout.hint_text_fault_detection_indicator, null);
    }

    public void initFaultDetectionButton() {
        mFaultDetectionConfirmationText.setVisibility(View.GONE);
        mFaultDetectionConfirmationText.setOnClickListener(null);
        mFaultDetectionCloseButton.setVisibility(View.GONE);
        mFaultDetectionCloseButton.setOnClickListener(null);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mFaultDetectionConfirmationText = (TextView) findViewById(R.id.fault_detection_confirmation_text);
        mFaultDetectionCloseButton = (ImageButton) findViewById(R.id.fault_detection_close_btn);
    }

    public void setFaultDetectionCheckButtonVisible() {
        mFaultDetectionConfirmationText.setVisibility(View.VISIBLE);
    }

    public void setFaultDetectionCloseButtonVisibility(int visibility) {
        mFaultDetectionCloseButton.setVisibility(visibility);
    }

    public void setFaultDetectionCheckButtonOnClickListener(View.OnClickListener onClickListener) {
        mFaultDetectionConfirmationText.setOnClickListener(onClickListener);
    }

    public void setFaultDetectionCloseButtonOnClickListener(View.OnClickListener onClickListener) {
        mFaultDetectionCloseButton.setOnClickListener(onClickListener);
    }

    @Override
    public void setContent(HintTextContent hintTextContent) {
        super.setContent(hintTextContent);
        mMessage.requestLayout();
        mFaultDetectionConfirmationText.requestLayout();
    }
}
