package com.velnenor.photopro.view.focus;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The views {@link FocusRectangles} draws into: the container over the preview and the
 * pre-inflated face, tracked-object and touch-focus views.
 */
public class FocusRectanglesViewList {
    public RelativeLayout rectanglesContainer;
    public View[] faceViewList;
    public TaggedRectangle trackedObjectView;
    public RelativeLayout touchAfView;
}
