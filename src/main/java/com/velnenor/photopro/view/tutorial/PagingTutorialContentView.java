package com.velnenor.photopro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.photopro.R;

/**
 * Shows one page of a tutorial: its picture, title and description.
 */
public class PagingTutorialContentView extends LinearLayout {

    /**
     * What kind of media a tutorial page shows.
     */
    public enum MediaContentsResourceType {
        IMAGE
    }

    private ImageView mImage;
    private TextView mTitle;
    private TextView mDescription;

    public PagingTutorialContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImage = (ImageView) findViewById(R.id.tutorial_image);
        mTitle = (TextView) findViewById(R.id.tutorial_title);
        mDescription = (TextView) findViewById(R.id.tutorial_description);
    }

    /**
     * Shows the given page (0-based) of the tutorial type.
     */
    public void setContent(TutorialType type, int page) {
        mImage.setImageResource(type.getContentsImageIdList()[page]);
        mTitle.setText(type.getContentsTitleIdList()[page]);
        mDescription.setText(type.getContentsDescriptionIdList()[page]);
    }
}
