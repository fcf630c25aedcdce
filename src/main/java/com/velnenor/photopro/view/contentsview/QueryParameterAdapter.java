package com.velnenor.photopro.view.contentsview;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media store locations of the queries. Multi pictures (MPO) are images of the media store.
 */
public class QueryParameterAdapter {
    public static final Uri MPO_3DPICTURES_CONTENT_URI =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
}
