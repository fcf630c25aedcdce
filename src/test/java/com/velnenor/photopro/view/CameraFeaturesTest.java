package com.velnenor.photopro.view;

import static com.velnenor.photopro.CameraScreen.await;
import static com.velnenor.photopro.CameraScreen.awaitCameraSettled;
import static com.velnenor.photopro.CameraScreen.clickSubmenuItem;
import static com.velnenor.photopro.CameraScreen.idle;
import static com.velnenor.photopro.CameraScreen.jpegCount;
import static com.velnenor.photopro.CameraScreen.plainScene;
import static com.velnenor.photopro.CameraScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.CameraScreen;
import com.velnenor.photopro.CameraScreen.ShadowRecordingSession;
import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AwbPriority;
import com.velnenor.photopro.configuration.parameters.BackSoftSkin;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.FaceDetection;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.ShutterTrigger;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.view.focus.TaggedRectangle;
import com.velnenor.photopro.view.hint.HintTextFaultDetectionView;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDetailFragment;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDialogFragment;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;
import com.velnenor.standin.camera.StandInCamera;
import com.velnenor.standin.display.ShadowStandInSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The camera features offered by the product's camera (fault photo detection, face and eye AF,
 * smile capture, object tracking, soft skin, bokeh, AWB priority, RAW), each used from the start
 * of PhotoProActivity on the stand-in camera and display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
public class CameraFeaturesTest {
    private Application mApp;
    // Controls the camera screen's lifecycle, which openSettings and closeSettings step through as
    // the settings screen comes and goes.
    private ActivityController<PhotoProActivity> mController;
    private PhotoProActivity mActivity;
    private CameraProSetting mSetting;
    // The intent the menu button started, kept so closeSettings can answer that same request with
    // the settings screen's result.
    private Intent mSettingsRequest;
    // Folder where the saved photos are counted and the DNG files are looked for.
    private File mDcim;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(mApp);
        mSetting = CameraProSetting.getInstance();
        mDcim = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");
        mController = CameraScreen.launch(new Intent(mApp, PhotoProActivity.class));
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // Photos still being saved report to this screen.
        idle(1000);
        StandInCamera.sPreviewScene = null;
        StandInCamera.sFaces = Collections.singletonList(new StandInCamera.SceneFace(
                StandInCamera.FACE.getBounds(), 0, false));
        // Stopped only after the idle above, so pending saves finish while the screen can still
        // receive their results.
        mController.pause().stop().destroy();
    }

    // Fault photo detection

    @Test
    public void faultDetectionTurnedOnInAutoOnlyTriesTheModelsWhichStayUnavailable() {
        // P (the first mode) offers only Off: the row is greyed, the models are never read and a
        // dark scene gives no hint.
        StandInCamera.sPreviewScene = plainScene(0);
        // isRestricted is read from the row as the settings list shows it in P, before any mode
        // change.
        assertTrue(settingsRow(CameraSettings.FAULT_DETECTION).isRestricted());
        idle(1000);
        // Each attempt to read the model key logs one "Failed to get secure key." line, so this
        // count is the number of times the detector started.
        assertEquals(0, secureKeyReads());
        assertFalse(faultHintShown());

        // On in Auto, from the settings screen: the detector starts once; its models stay locked,
        // so it is unavailable. The camera's AF failure in the dark shows the preview hint, and a
        // photo is still saved.
        turnModeDialTo(CapturingMode.I_AUTO);
        changeInSettings(FaultDetection.SNAPSHOT_AND_PREVIEW);
        // Expected counts over the test: 0 in P, 1 after Auto is entered, still 1 after a photo, 2
        // after leaving and coming back to Auto, and still 2 once the feature is off.
        await(() -> secureKeyReads() == 1, "one try of the model key");
        await(this::faultHintShown, "the out-of-focus hint");
        // The dark scene is cleared so the photo is taken under the default preview scene.
        StandInCamera.sPreviewScene = null;
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        await(() -> jpegCount(mDcim) == 1, "the photo");
        idle(1000);
        assertEquals(1, secureKeyReads());

        // Not in P; back in Auto it tries again; turned off it stops, and photos are saved.
        turnModeDialTo(CapturingMode.MANUAL_P);
        turnModeDialTo(CapturingMode.I_AUTO);
        await(() -> secureKeyReads() == 2, "the second try");
        changeInSettings(FaultDetection.OFF);
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        await(() -> jpegCount(mDcim) == 2, "the second photo");
        assertEquals(2, secureKeyReads());
    }

    // Reads the whole Robolectric log for the test; lines are counted, not removed, so the counts
    // only grow.
    private static int secureKeyReads() {
        return (int) ShadowLog.getLogs().stream()
                .filter(log -> "Failed to get secure key.".equals(log.msg)).count();
    }

    private boolean faultHintShown() {
        ViewGroup holder = (ViewGroup) mActivity.getWindow().getDecorView();
        return find(holder, HintTextFaultDetectionView.class) != null;
    }

    // Depth-first search for the first view of the type that is shown. isShown also needs every
    // ancestor visible, so a hint inside a hidden container is not found.
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Face/Eye AF

    @Test
    public void faceEyeAfDrawsTheEyeTheCameraFindsOffAndCenterAreaDrawNoFace() {
        // Offered and on (the default where the camera finds eyes): the face frame with a mark on
        // its left eye, a third down and a third in on the sensor (the finder turns it).
        assertEquals(2, settingsRow(CameraSettings.FACE_DETECTION).getOptions().size());
        assertEquals(FaceDetection.FACE_AND_EYE_DETECTION, mSetting.get(CameraSettings.FACE_DETECTION));
        await(() -> marks().size() == 2, "the face and eye marks");
        Rect face = marks().get(0);
        Rect eye = marks().get(1);
        assertTrue(face.contains(eye));
        // A mark a third in from the left sits a sixth of the width from the centre: for a face
        // 300 wide the eye's centre is 50 from the face's centre, allowing 2 pixels for rounding.
        // The vertical check works the same way.
        assertEquals(face.width() / 6f, Math.abs(eye.exactCenterX() - face.exactCenterX()), 2);
        assertEquals(face.height() / 6f, Math.abs(eye.exactCenterY() - face.exactCenterY()), 2);
        // At least one recorded request asked the camera for full face detection, which includes
        // the face landmarks.
        assertTrue(ShadowRecordingSession.sRequests.stream().anyMatch(r -> Integer.valueOf(
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL).equals(
                r.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE))));

        // An animal's face gets its eye marked as well.
        StandInCamera.sFaces = Collections.singletonList(new StandInCamera.SceneFace(
                new Rect(400, 400, 1200, 1200), 0, true));
        // The new face has other bounds, so a different largest mark shows that the marks now
        // follow the animal's face.
        await(() -> marks().size() == 2 && !marks().get(0).equals(face), "the animal's eye");

        // Off: no face is looked for; with the centre focus area face detection is not used.
        changeInSettings(FaceDetection.OFF);
        idle(1000);
        assertEquals(0, marks().size());
        changeInSettings(FaceDetection.FACE_AND_EYE_DETECTION);
        await(() -> marks().size() == 2, "the marks back");
        // With the centre focus area, face detection is not used even though the setting is still
        // FACE_AND_EYE_DETECTION.
        click(R.id.fn_focus_area);
        clickSubmenuItem(mActivity, FocusArea.CENTER);
        await(() -> marks().isEmpty(), "no face marks with the centre area");
    }

    /** The face and eye marks on the finder, largest first. */
    private List<Rect> marks() {
        // Each mark's place comes from its RelativeLayout margins and size, so the rectangles are
        // relative to the focus_rectangles container, the same frame onFinder returns.
        List<Rect> marks = new ArrayList<>();
        ViewGroup frames = (ViewGroup) view(R.id.focus_rectangles);
        for (int i = 0; i < frames.getChildCount(); i++) {
            View mark = frames.getChildAt(i);
            if (mark instanceof TaggedRectangle && mark.isShown()) {
                RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) mark.getLayoutParams();
                marks.add(new Rect(place.leftMargin, place.topMargin,
                        place.leftMargin + place.width, place.topMargin + place.height));
            }
        }
        // Sorted by width, largest first, so with one face and its eye the face is index 0 and the
        // eye index 1.
        marks.sort((a, b) -> b.width() - a.width());
        return marks;
    }

    // Smile capture

    @Test
    public void smileShutterTakesAPictureASecondAtMostWhenTheSmilePassesTheLevel() {
        changeInSettings(ShutterTrigger.SLIGHT_SMILE);
        // A score of 10 stays under the slight smile level: after two seconds nothing has been
        // saved.
        smile(10);
        idle(2000);
        assertEquals(0, jpegCount(mDcim));
        // A smile past the slight level, held for three seconds: a picture, and at most one a
        // second.
        smile(50);
        await(() -> jpegCount(mDcim) >= 1, "the smile's picture");
        idle(3000);
        smile(0);
        idle(2000);
        await(() -> view(R.id.menu).isEnabled(), "the capture's end");
        int taken = jpegCount(mDcim);
        // A smile held for about three seconds with at most one picture a second allows 2 to 5
        // pictures, counting the first and any capture still in progress.
        assertTrue(taken + " pictures", taken >= 2 && taken <= 5);

        // The big smile level wants more; off, no smile takes a picture.
        changeInSettings(ShutterTrigger.BIG_SMILE);
        smile(50);
        idle(2000);
        // 50 was enough for the slight level but not for the big one, so the count stays as it
        // was.
        assertEquals(taken, jpegCount(mDcim));
        smile(90);
        await(() -> jpegCount(mDcim) > taken, "the big smile's picture");
        smile(0);
        // The menu opens once the smile's last capture has ended.
        await(() -> view(R.id.menu).isEnabled(), "the capture's end");
        changeInSettings(ShutterTrigger.OFF);
        // Counted only after the setting is off, so later pictures would be the smile's.
        int all = jpegCount(mDcim);
        smile(90);
        idle(2000);
        assertEquals(all, jpegCount(mDcim));
    }

    private static void smile(int score) {
        StandInCamera.sFaces = Collections.singletonList(new StandInCamera.SceneFace(
                StandInCamera.FACE.getBounds(), score, false));
    }

    // Object tracking

    @Test
    public void objectTrackingFollowsTheTouchedObjectUntilLostNotWhileSavingPower() {
        // With no faces in the scene, face marks cannot be mistaken for the tracking frame.
        StandInCamera.sFaces = Collections.emptyList();
        Rect place = new Rect(8, 6, 16, 12);
        StandInCamera.sPreviewScene = sceneWith(place, 0xd02020);
        assertTrue(settingsRow(CameraSettings.TOUCH_INTENTION).getOptions().stream()
                .anyMatch(v -> v.getValue() == TouchIntention.OBJECT_TRACKING));
        changeInSettings(TouchIntention.OBJECT_TRACKING);

        // A touch on the red object: the camera tracks it and the finder frames it.
        tapOnSensor(place);
        await(() -> marks().size() == 1 && marks().get(0).contains(onFinder(place).centerX(),
                onFinder(place).centerY()), "the tracked frame on the object");
        // It moves, and the frame with it; it leaves the scene, and the frame goes.
        Rect moved = new Rect(24, 16, 32, 22);
        StandInCamera.sPreviewScene = sceneWith(moved, 0xd02020);
        await(() -> marks().size() == 1 && marks().get(0).contains(onFinder(moved).centerX(),
                onFinder(moved).centerY()), "the frame following the object");
        // An empty Rect paints nothing, leaving all grey, so the object disappears from the scene.
        StandInCamera.sPreviewScene = sceneWith(new Rect(), 0);
        await(() -> marks().isEmpty(), "the lost object's frame gone");

        // Once the phone warns of heat, this camera saves power: a touch on a (blue) object tracks
        // nothing.
        shadowOf(mApp.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        StandInCamera.sPreviewScene = sceneWith(place, 0x2020d0);
        // Only requests recorded after this index can belong to the second tap.
        int from = ShadowRecordingSession.sRequests.size();
        tapOnSensor(place);
        idle(1000);
        // No request after the tap sets the object select trigger to 1, so the camera was never
        // asked to start tracking.
        assertFalse(ShadowRecordingSession.sRequests.stream().skip(from).anyMatch(r ->
                Integer.valueOf(1).equals(
                        r.get(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER))));
        assertTrue(marks().isEmpty());
    }

    /** A grey scene (40 x 30) with a block of colour. */
    private static BufferedImage sceneWith(Rect block, int rgb) {
        // The loops are half-open, left to right-1 and top to bottom-1, so an empty Rect changes
        // no pixel.
        BufferedImage scene = plainScene(0x808080);
        for (int y = block.top; y < block.bottom; y++) {
            for (int x = block.left; x < block.right; x++) {
                scene.setRGB(x, y, rgb);
            }
        }
        return scene;
    }

    /** Where a block of the 40 x 30 scene shows on the finder, relative to the preview. */
    private Rect onFinder(Rect block) {
        Rect sensor = StandInCamera.ACTIVE_ARRAY;
        // Scene pixels are scaled to the active array by width/40 and height/30. For an active
        // array 4000 wide, block x 8 to 16 becomes 800 to 1600, which PositionConverter then maps
        // onto the view.
        Rect onScreen = PositionConverter.getInstance().convertFromActiveArrayToView(new Rect(
                block.left * sensor.width() / 40, block.top * sensor.height() / 30,
                block.right * sensor.width() / 40, block.bottom * sensor.height() / 30));
        int[] preview = new int[2];
        view(R.id.focus_rectangles).getLocationOnScreen(preview);
        // Subtracting the preview's screen position puts the rectangle in the same frame as the
        // marks, so marks().get(0).contains can compare them.
        onScreen.offset(-preview[0], -preview[1]);
        return onScreen;
    }

    private void tapOnSensor(Rect block) {
        Rect target = onFinder(block);
        int[] preview = new int[2];
        int[] finder = new int[2];
        view(R.id.focus_rectangles).getLocationOnScreen(preview);
        view(R.id.finder_area).getLocationOnScreen(finder);
        // The tap is sent to finder_area, so the target's centre moves from preview coordinates to
        // screen coordinates and then to the finder's own coordinates.
        float x = target.exactCenterX() + preview[0] - finder[0];
        float y = target.exactCenterY() + preview[1] - finder[1];
        long now = SystemClock.uptimeMillis();
        View area = view(R.id.finder_area);
        // A down and an up at the same point 50 ms apart make a tap, not a drag or a long press.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    // Soft skin, AWB priority and bokeh

    @Test
    public void softSkinAwbPriorityAndBokehGoIntoTheRequestBokehRefusesZoom() {
        // Each is a row of the settings; its value is stored and goes into the request.
        changeInSettings(BackSoftSkin.ON);
        // 5 is the soft skin level expected in the request with the setting on, and 0 with it off.
        awaitRequest(SomcCaptureRequestKeys.CONTROL_SOFT_SKIN_LEVEL, 5);
        changeInSettings(BackSoftSkin.OFF);
        awaitRequest(SomcCaptureRequestKeys.CONTROL_SOFT_SKIN_LEVEL, 0);
        changeInSettings(AwbPriority.AMBIENCE);
        awaitRequest(SomcCaptureRequestKeys.CONTROL_AWB_PRIORITY, 1);
        changeInSettings(AwbPriority.WHITE);
        awaitRequest(SomcCaptureRequestKeys.CONTROL_AWB_PRIORITY, 2);
        changeInSettings(Bokeh.ON);
        awaitRequest(SomcCaptureRequestKeys.LOGICAL_MULTI_CAMERA_BOKEH_MODE, 1);

        // With bokeh on, zoom is refused with its hint; off, the zoom key zooms.
        String refused = mActivity.getString(R.string.photopro_strings_zoom_not_supported_in_bokeh_txt);
        press(mActivity, KeyEvent.KEYCODE_ZOOM_IN);
        await(() -> find(mActivity.getWindow().getDecorView(), refused) != null, "the bokeh hint");
        changeInSettings(Bokeh.OFF);
        awaitRequest(SomcCaptureRequestKeys.LOGICAL_MULTI_CAMERA_BOKEH_MODE, 0);
        int from = ShadowRecordingSession.sRequests.size();
        // The zoom key is held for 500 ms between down and up, so zooming has time to move the
        // crop region.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        idle(500);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        // A crop region whose left edge is above 0 has been narrowed from the full sensor, which
        // shows a zoom.
        await(() -> ShadowRecordingSession.sRequests.stream().skip(from)
                .anyMatch(r -> r.get(CaptureRequest.SCALER_CROP_REGION).left > 0),
                "a zoomed crop region");
    }

    // Waits until the newest recorded request holds the value; earlier requests may still carry
    // the old one.
    private static <T> void awaitRequest(CaptureRequest.Key<T> key, T value) {
        await(() -> value.equals(ShadowRecordingSession.sRequests.get(
                ShadowRecordingSession.sRequests.size() - 1).get(key)), key.getName() + " " + value);
    }

    /** A shown text view with the text. */
    private static View find(View view, String text) {
        // contentEquals compares the characters of the view's CharSequence, so styled text matches
        // plain text with the same characters.
        if (view instanceof TextView && view.isShown()
                && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition checks the ViewGroup type first, so leaf views simply end the search
        // here.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // RAW and RAW+JPEG

    @Test
    public void rawSavesADngAndRawJpegBothInTheMediaStoreNotInBurst() throws Exception {
        StandInCamera.sPreviewScene = plainScene(0xc8a064);
        click(R.id.fn_photo_format);
        clickSubmenuItem(mActivity, PhotoFormat.RAW);
        // The camera's session is made again with the RAW stream: a key before it is dropped.
        awaitCameraSettled();
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        await(() -> mediaRows("image/x-adobe-dng") == 1, "the DNG in the media store");
        // The row comes first; the file (and its folder) as it is written.
        await(() -> {
            File[] dngs = mDcim.listFiles((dir, name) -> name.endsWith(".DNG"));
            // The length check waits for a full write: more than 2016 x 1512 samples at two bytes
            // each, 6,096,384 bytes.
            return dngs != null && dngs.length == 1 && dngs[0].length() > 2016 * 1512 * 2;
        }, "the DNG written");
        File[] dngs = mDcim.listFiles((dir, name) -> name.endsWith(".DNG"));
        // RAW alone saves no JPEG.
        assertEquals(0, jpegCount(mDcim));
        // A TIFF whose first pixel is the red of the scene under the red filter: 200 of 255.
        byte[] dng = Files.readAllBytes(dngs[0].toPath());
        // "II" marks a little-endian TIFF and "*" is its magic number 42.
        assertEquals("II*", new String(dng, 0, 3, StandardCharsets.US_ASCII));
        // In TIFF, tag 273 holds the offset of the first strip, so the short read at that offset
        // is the first pixel sample.
        int pixels = tiffValue(dng, 273);
        // Expected 10-bit value: 200 * 1023 / 255 = 204600 / 255 = 802 in integer division.
        assertEquals(200 * 1023 / 255, ByteBuffer.wrap(dng).order(ByteOrder.LITTLE_ENDIAN)
                .getShort(pixels));

        click(R.id.fn_photo_format);
        clickSubmenuItem(mActivity, PhotoFormat.RAW_JPEG);
        awaitCameraSettled();
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        // The counts include the DNG from the RAW shot: RAW+JPEG adds one DNG and one JPEG, making
        // 2 and 1.
        await(() -> mediaRows("image/x-adobe-dng") == 2 && mediaRows("image/jpeg") == 1,
                "the DNG and the JPEG in the media store");

        // Continuous shooting takes JPEGs only: the format cannot be chosen.
        click(R.id.fn_drive_mode);
        clickSubmenuItem(mActivity, DriveMode.BURST_SHOT_DEFAULT);
        assertFalse(view(R.id.fn_photo_format).isEnabled());
    }

    private int mediaRows(String mime) {
        // Counts rows of the given MIME type in the external files collection; a null cursor
        // counts as 0.
        try (Cursor c = mApp.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, MediaStore.MediaColumns.MIME_TYPE + "=?", new String[] {mime}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The value (or offset) of the tag in the first IFD of a little-endian TIFF. */
    private static int tiffValue(byte[] tiff, int tag) {
        ByteBuffer buffer = ByteBuffer.wrap(tiff).order(ByteOrder.LITTLE_ENDIAN);
        // The first IFD's offset is the int at byte 4; at that offset a short gives the entry
        // count, and each 12-byte entry begins two bytes later.
        int ifd = buffer.getInt(4);
        for (int i = 0; i < buffer.getShort(ifd); i++) {
            int entry = ifd + 2 + i * 12;
            if ((buffer.getShort(entry) & 0xffff) == tag) {
                // Within an entry, the tag is 2 bytes, the type 2, the count 4, and the last 4, at
                // +8, hold the value or the offset of the data.
                return buffer.getInt(entry + 8);
            }
        }
        throw new AssertionError("no tag " + tag);
    }

    // The screen, as a user works it.

    /**
     * Opens the settings from the menu button, picks the value in the row of its key (or flips
     * its switch), and comes back to the camera.
     */
    private void changeInSettings(UserSettingValue value) {
        // A settings screen started from the menu button; closeSettings below resumes the camera
        // screen before returning.
        CameraSettingsActivity settings = openSettings();
        clickRow(settings, value.getSettingKey());
        DialogFragment fragment = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(CameraSettingsDialogFragment.class.getSimpleName());
        Fragment detail = settings.getSupportFragmentManager().findFragmentByTag(
                CameraSettingsDetailFragment.class.getSimpleName());
        // The values show either in a dialog's list or in a detail fragment's value_list. When
        // neither exists the row click itself is taken as the change, which covers a switch.
        ListView values = fragment != null ? ((AlertDialog) fragment.getDialog()).getListView()
                : detail != null ? detail.getView().findViewById(R.id.value_list) : null;
        for (int i = 0; values != null && i < values.getAdapter().getCount(); i++) {
            if (((CameraSettingItem.CameraSettingValueItem) values.getAdapter().getItem(i))
                    .getValue() == value) {
                values.performItemClick(values.getAdapter().getView(i, null, values), i, i);
            }
        }
        idle(200);
        // The change has to reach the store before returning, whichever way it was made.
        assertEquals(value, mSetting.get(value.getSettingKey()));
        // A detail fragment is left with one back press so the next back press closes the settings
        // screen.
        if (detail != null) {
            settings.onBackPressed();
        }
        closeSettings(settings);
    }

    private CameraSettingItem settingsRow(SettingKey.Key key) {
        CameraSettingsActivity settings = openSettings();
        CameraSettingItem row = null;
        // Four categories are searched in order, stopping after the first category that has the
        // row; within it the last matching item is kept.
        for (int category = 0; row == null && category < 4; category++) {
            showCategory(settings, category);
            ListView items = settings.findViewById(R.id.item_list);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((CameraSettingItem) items.getAdapter().getItem(i)).getKey().equals(key)) {
                    row = (CameraSettingItem) items.getAdapter().getItem(i);
                }
            }
        }
        // Closed before the assertion, so a missing row still leaves the camera screen resumed.
        closeSettings(settings);
        assertNotNull("row " + key, row);
        return row;
    }

    private CameraSettingsActivity openSettings() {
        click(R.id.menu);
        // Robolectric does not start the activity the menu button asked for; the intent is taken
        // from the shadow and the settings screen is built by hand.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The camera screen is paused and stopped as it would be behind the settings screen, and
        // closeSettings undoes this.
        mController.pause().stop();
        mSettingsRequest = intent;
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class,
                new Intent(intent)).setup().get();
        idle(200);
        return settings;
    }

    private void closeSettings(CameraSettingsActivity settings) {
        // The back press finishes the settings screen and sets its result code and intent.
        settings.onBackPressed();
        idle(200);
        // The result goes to the camera screen through the shadow, answering the request kept in
        // mSettingsRequest.
        shadowOf(mActivity).receiveResult(mSettingsRequest, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        mController.start().resume();
        // Returns only once the camera has settled after resuming, so later presses and requests
        // reach a running camera.
        awaitCameraSettled();
    }

    // Clicks the first row whose key matches, searching the four categories in order, and fails if
    // none has it.
    private void clickRow(CameraSettingsActivity settings, SettingKey.Key key) {
        for (int category = 0; category < 4; category++) {
            showCategory(settings, category);
            ListView items = settings.findViewById(R.id.item_list);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((CameraSettingItem) items.getAdapter().getItem(i)).getKey().equals(key)) {
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    idle(200);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void showCategory(CameraSettingsActivity settings, int category) {
        ((RecyclerView) settings.findViewById(R.id.category_recycler_view))
                .findViewHolderForAdapterPosition(category).itemView.performClick();
        idle(100);
    }

    private void turnModeDialTo(CapturingMode mode) {
        CameraScreen.turnModeDialTo(mActivity, mode);
        // Turning the dial alone is not enough; the wait lasts until the stored capturing mode has
        // changed.
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == mode, "mode " + mode);
    }

    private void click(int id) {
        CameraScreen.click(mActivity, id);
    }

    private View view(int id) {
        return CameraScreen.view(mActivity, id);
    }
}
