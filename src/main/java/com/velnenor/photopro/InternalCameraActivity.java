/*
 * Declares no members of its own, so it behaves exactly as PhotoProActivity.
 */
package com.velnenor.photopro;

public class InternalCameraActivity extends PhotoProActivity {
}
