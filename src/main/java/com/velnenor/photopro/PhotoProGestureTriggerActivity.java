package com.velnenor.photopro;

/**
 * The camera screen started by a launch gesture (through CameraImageActivity); it behaves as
 * PhotoProActivity under its own component.
 */
public class PhotoProGestureTriggerActivity extends PhotoProActivity {
}
