/*
 * Fills the inflated hint layout from a HintTextContent: the message text, an optional button with
 * its accessibility description, and the background.
 */
package com.velnenor.photopro.view.hint;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.photopro.R;

/**
 * Shows one hint text: its message and, when it has one, its button.
 */
public class HintTextView extends LinearLayout {
    protected TextView mMessage;
    private TextView mButton;

    public HintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Both views are found once after inflation, and setContent uses both, so it can only run
        // on an inflated view.
        mMessage = (TextView) findViewById(R.id.hint_text_message);
        mButton = (TextView) findViewById(R.id.hint_text_button);
    }

    public void setContent(HintTextContent hintTextContent) {
        int messageId = hintTextContent.getMessageResourceId();
        // A missing id clears the text, because the controller reuses the same view for other
        // contents.
        if (messageId > 0) {
            mMessage.setText(messageId);
        } else {
            mMessage.setText(null);
        }
        int buttonId = hintTextContent.getButtonMessageResourceId();
        if (buttonId > 0) {
            mButton.setText(buttonId);
            int descriptionId = hintTextContent.getButtonDescriptionResourceId();
            mButton.setContentDescription(
                    descriptionId > 0 ? getResources().getString(descriptionId) : null);
            mButton.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            mButton.setVisibility(View.GONE);
        }
        if (hintTextContent.isTransparentBackground()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(getResources().getColor(R.color.photopro_hint_text_background,
                    null));
        }
    }
}
