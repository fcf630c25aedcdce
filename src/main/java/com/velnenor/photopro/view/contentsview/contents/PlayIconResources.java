package com.velnenor.photopro.view.contentsview.contents;

import com.velnenor.photopro.R;

/**
 * Provide resources of play icons associated with {@link com.velnenor.photopro.view.contentsview.contents.Content}s.
 */
class PlayIconResources {

    /**
     * Return a resource ID of a play icon specified by a content type
     *
     * @param contentsType to be queried
     * @return a resource ID
     */
    public static int get(Content.ContentsType contentsType) {
        // Only VIDEO has a play icon. Every other type returns -1, which is not a resource ID, so
        // callers must check before using it.
        switch (contentsType) {
            case VIDEO: return R.drawable.cam_core_photo_stack_video_icn;
            default: return -1;
        }
    }
}
