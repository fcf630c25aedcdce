/*
 * Maps a scene mode reported by the camera to the drawable id shown in the status bar. create
 * looks the mode up by name, and getIconId returns the drawable id fixed for each constant.
 */
package com.velnenor.photopro.view;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraParameterConverter.SceneMode;

/**
 * The status bar icon of a scene recognized by the camera. AUTO and scenes without an icon give
 * -1 (no icon).
 */
public enum RecognizedScene {
    /**
     * Its -1 is what create returns for any scene mode that matches no constant here.
     */
    NONE(-1),
    PORTRAIT(R.drawable.photopro_header_scene_portrait_icn),
    NIGHT_PORTRAIT(R.drawable.photopro_header_scene_night_portrait_icn),
    LANDSCAPE(R.drawable.photopro_header_scene_landscape_icn),
    NIGHT(R.drawable.photopro_header_scene_night_icn),
    SNOW(R.drawable.photopro_header_scene_snow_icn),
    SPORTS(R.drawable.photopro_header_scene_sports_icn),
    PARTY(R.drawable.photopro_header_scene_party_icn),
    BEACH(R.drawable.photopro_header_scene_beach_icn),
    FIREWORKS(R.drawable.photopro_header_scene_fireworks_icn),
    ACTION(R.drawable.photopro_header_scene_action_icn),
    THEATRE(R.drawable.photopro_header_scene_theatre_icn),
    SUNSET(R.drawable.photopro_header_scene_sunset_icn),
    STEADYPHOTO(R.drawable.photopro_header_scene_steadyphoto_icn),
    CANDLELIGHT(R.drawable.photopro_header_scene_candlelight_icn),
    DOCUMENT(R.drawable.photopro_header_scene_document_icn),
    BACKLIGHT(R.drawable.photopro_header_scene_backlight_icn),
    BACKLIGHT_PORTRAIT(R.drawable.photopro_header_scene_backlight_portrait_icn),
    DARK(R.drawable.photopro_header_scene_dark_icn),
    BABY(R.drawable.photopro_header_scene_baby_icn),
    SPOTLIGHT(R.drawable.photopro_header_scene_spotlight_icn),
    DISH(R.drawable.photopro_header_scene_dish_icn);

    private final int mIconId;

    /**
     * Each constant's id is set once, when the enum is loaded; getIconId returns it unchanged.
     */
    RecognizedScene(int iconId) {
        mIconId = iconId;
    }

    /**
     * Scenes are matched by name; a scene mode with no constant here (AUTO, BARCODE) or null
     * gives NONE.
     */
    public static RecognizedScene create(SceneMode sceneMode) {
        if (sceneMode != null) {
            for (RecognizedScene scene : values()) {
                // The scan compares the spelling of both enums, so renaming a constant on either
                // side sends that scene to NONE without any error.
                if (scene.name().equals(sceneMode.name())) {
                    return scene;
                }
            }
        }
        return NONE;
    }

    public int getIconId() {
        return mIconId;
    }
}
