package com.velnenor.photopro.viewfinder;

/**
 * A layout to inflate ahead of use, and how many copies of it.
 */
public interface InflateItem {
    int getLayoutId();

    int getCount();
}
