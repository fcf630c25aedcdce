/*
 * Inflates each item's layout as many times as its count, and returns the detached views keyed by
 * item so they can be added to the hierarchy later.
 */
package com.velnenor.photopro.viewfinder;

import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Inflates the given items off the UI thread, without a parent; each item maps to its copies.
 */
public class InflateTask implements Callable<Map<InflateItem, List<View>>> {
    private final LayoutInflater mInflater;
    private final List<InflateItem> mItems;

    public InflateTask(LayoutInflater inflater, List<InflateItem> items) {
        mInflater = inflater;
        mItems = items;
    }

    @Override
    public Map<InflateItem, List<View>> call() {
        Map<InflateItem, List<View>> result = new HashMap<>();
        for (InflateItem item : mItems) {
            List<View> views = new ArrayList<>();
            // A count of zero or less leaves an empty list, but the item is still put in the map.
            for (int i = 0; i < item.getCount(); i++) {
                // With a null root, the views have no parent, and the layout_ attributes of the
                // root element are not applied.
                views.add(mInflater.inflate(item.getLayoutId(), null));
            }
            result.put(item, views);
        }
        return result;
    }
}
