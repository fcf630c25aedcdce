package com.velnenor.photopro.view;

/**
 * Auto review of a captured content; only its event listener type is used.
 */
public class AutoReviewController {
    public interface OnAutoReviewEventListener {
    }
}
