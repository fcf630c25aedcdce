package com.velnenor.photopro.view;

/**
 * Told when the instant viewer opens and closes its review window.
 */
public interface ReviewWindowListener {
    void onReviewWindowOpen();

    void onReviewWindowClose();
}
