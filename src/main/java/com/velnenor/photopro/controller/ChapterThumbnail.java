package com.velnenor.photopro.controller;

/**
 * A thumbnail of a chapter added to the video being recorded, handed to
 * CameraAccessor.RecordingCallback.onAddVideoChapter.
 */
public class ChapterThumbnail {
}
