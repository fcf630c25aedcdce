/*
 * Drives PhotoProActivity under Robolectric, with the camera session, image reader, surface
 * utilities, camera characteristics and surface view shadowed, and checks each main-screen control
 * against three things it can observe: values stored in CameraProSetting, views on screen, and the
 * CaptureRequests recorded in ShadowRecordingSession.sRequests. Most checks follow one pattern:
 * note requestCount(), act through clicks, key events or synthesized touches, then awaitRequest
 * for a later request that matches a predicate. setUp installs a returning user and launches the
 * activity before each test, and tearDown takes it through pause, stop and destroy. Static scene
 * state on StandInCamera is put back in finally blocks so it does not carry into later tests.
 */
package com.velnenor.photopro.view;

import static com.velnenor.photopro.CameraScreen.await;
import static com.velnenor.photopro.CameraScreen.clickSubmenuItem;
import static com.velnenor.photopro.CameraScreen.idle;
import static com.velnenor.photopro.CameraScreen.jpegCount;
import static com.velnenor.photopro.CameraScreen.plainScene;
import static com.velnenor.photopro.CameraScreen.press;
import static com.velnenor.photopro.CameraScreen.turnModeDialTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.CameraScreen;
import com.velnenor.photopro.CameraScreen.ShadowRecordingSession;
import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.MemoryRecallActivity;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.GridLine;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.photopro.view.widget.ArcRuler;
import com.velnenor.photopro.view.widget.HistogramView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The controls of the main camera screen, each run from the start of PhotoProActivity on the
 * stand-in camera and display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
public class MainScreenControlsTest {
    // Application from Robolectric, used for the returning-user install and as the context of the
    // launch Intent.
    private Application mApp;
    // Lifecycle handle for the launched activity; the DISP and menu tests pause, stop and resume
    // through it directly, and tearDown ends it.
    private ActivityController<PhotoProActivity> mController;
    private PhotoProActivity mActivity;
    // Settings singleton, fetched once per test; assertions read stored values here rather than
    // through the views.
    private CameraProSetting mSetting;

    // installReturningUser runs before the launch, so the activity sees that state when it starts;
    // mActivity is taken from the controller that launch returns.
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(mApp);
        mSetting = CameraProSetting.getInstance();
        mController = CameraScreen.launch(new Intent(mApp, PhotoProActivity.class));
        mActivity = mController.get();
    }

    // The tests that pause or stop the activity bring it back to resumed before their last step,
    // so this chain starts from a resumed activity.
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    // 1. Focus and exposure

    @Test
    public void touchFocusFocusKeyAfOnAeLockFocusModeAreaAndDistance() {
        // Focus mode and area are stored and shown.
        click(R.id.fn_focus_mode);
        // The preceding click opened the Fn submenu; clickSubmenuItem picks the entry for the
        // given value inside it.
        clickSubmenuItem(mActivity, FocusMode.AF_S);
        await(() -> mSetting.get(CameraSettings.FOCUS_MODE) == FocusMode.AF_S, "AF-S");
        click(R.id.fn_focus_area);
        clickSubmenuItem(mActivity, FocusArea.CENTER);
        await(() -> mSetting.get(CameraSettings.FOCUS_AREA) == FocusArea.CENTER, "center area");
        // The button's content description must contain the localized name of the chosen area,
        // which shows the choice reached the button and not only the setting.
        assertTrue(view(R.id.fn_focus_area).getContentDescription().toString()
                .contains(mActivity.getString(FocusArea.CENTER.getTextId())));

        // The focus key locks focus, its release unlocks it.
        int from = requestCount();
        // KEYCODE_FOCUS is the half-press of the camera key; only ACTION_DOWN is sent here, and
        // the matching ACTION_UP follows once the lock is seen.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        // Passing from makes awaitRequest ignore requests sent before the key press, so an earlier
        // AF trigger cannot satisfy the check.
        awaitRequest(from, r -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
                r.get(CaptureRequest.CONTROL_AF_TRIGGER)), "AF lock by the focus key");
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        // The AF-ON button being enabled again is the sign used here that the key's release ended
        // the lock.
        await(() -> view(R.id.afon).isEnabled(), "the focus key's unlock");

        // AF-ON locks focus; AE lock goes into the request and the status bar.
        from = requestCount();
        // from was captured just above, so only an AF trigger sent after this click counts.
        click(R.id.afon);
        awaitRequest(from, r -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
                r.get(CaptureRequest.CONTROL_AF_TRIGGER)), "AF lock by AF-ON");
        assertEquals(AutoFocusLock.ON, mSetting.get(CameraSettings.AUTO_FOCUS_LOCK));
        // A second click on AF-ON before the AE lock step; its effect is not asserted.
        click(R.id.afon);
        from = requestCount();
        // The AE lock button is looked up inside the right pane because the status bar also holds
        // a view with the id ael, checked at the next assert.
        View aeLock = view(R.id.fragment_operation_right_pane).findViewById(R.id.ael);
        aeLock.performClick();
        awaitRequest(from, r -> Boolean.TRUE.equals(r.get(CaptureRequest.CONTROL_AE_LOCK)), "AE lock");
        // isShown is true only when the view and all its ancestors are visible, so this proves the
        // status bar as a whole displays the AE lock mark.
        assertTrue(view(R.id.fragment_view_finder_camera_status_bar).findViewById(R.id.ael).isShown());

        // A tap on the finder: the touch focus frame shows and the request carries the region.
        View finder = view(R.id.finder_area);
        from = requestCount();
        // The tap lands 100 px right and 50 px below the finder's centre.
        tap(finder, finder.getWidth() / 2f + 100, finder.getHeight() / 2f + 50);
        // A metering weight above 0 rules out a zero-weight region, so only a request carrying a
        // real touch region passes.
        awaitRequest(from, r -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
                r.get(CaptureRequest.CONTROL_AF_TRIGGER)) && r.get(
                CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight() > 0, "touch AF region");
        // touchFocusFrame is polled because the frame appears only after the touch is handled.
        await(() -> touchFocusFrame() != null, "touch focus frame");

        // Manual focus with its distance slider.
        click(R.id.fn_focus_mode);
        clickSubmenuItem(mActivity, FocusMode.MF);
        // The MF distance slider is part of the submenu that opens once MF is chosen.
        SeekBar distance = (SeekBar) view(R.id.submenu_mf_slider_seek_bar);
        assertTrue(distance.isShown());
        from = requestCount();
        // onKeyDown is called on the SeekBar itself, not dispatched through the activity, so the
        // key moves the slider's progress by one key step without focus handling.
        distance.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT));
        // AF mode OFF together with any non-null focus distance shows the slider drives the lens
        // in manual focus.
        awaitRequest(from, r -> Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_OFF).equals(
                r.get(CaptureRequest.CONTROL_AF_MODE))
                && r.get(CaptureRequest.LENS_FOCUS_DISTANCE) != null, "a focus distance");
    }

    @Test
    public void shutterSpeedOfSAndMReachesTheCameraAndTheStatusBarShowsTheCameraValues() {
        // In AUTO the status bar shows the shutter speed the camera exposes with.
        String cameraSpeed = statusText(R.id.ss);
        assertTrue(!cameraSpeed.isEmpty());
        // P: an EV step goes into the request, and the status bar shows it from the camera.
        turnModeDialTo(mActivity, CapturingMode.MANUAL_P);
        int from = requestCount();
        // The right arrow of the EV pane; the expected compensation index 1 is one step, shown as
        // +0.3 in the status bar.
        click(R.id.fragment_operation_right_pane_ctrl_ev, R.id.arrow_right_button);
        awaitRequest(from, r -> Integer.valueOf(1).equals(
                r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)), "EV +1/3");
        String plusThird = mActivity.getString(
                R.string.photopro_strings_exposure_value_positive_03_txt);
        await(() -> plusThird.equals(statusText(R.id.ev)), "EV +0.3 in the status bar");

        // S and M: the chosen exposure time, with AE off.
        turnModeDialTo(mActivity, CapturingMode.MANUAL_S);
        // Each click moves one shutter step, so the array lists the speeds expected after the
        // first and second click from entering S; speed is the loop variable, effectively final
        // for the lambda.
        for (ShutterSpeed speed : new ShutterSpeed[] {ShutterSpeed.D8000, ShutterSpeed.D6400}) {
            from = requestCount();
            click(R.id.fragment_operation_right_pane_ctrl_ss, R.id.arrow_right_button);
            // SENSOR_EXPOSURE_TIME is in nanoseconds, so getExposureTime must give nanoseconds for
            // the Long comparison to match; AE must also be OFF in that same request.
            awaitRequest(from, r -> Long.valueOf(speed.getExposureTime()).equals(
                    r.get(CaptureRequest.SENSOR_EXPOSURE_TIME)) && Integer.valueOf(CaptureRequest
                    .CONTROL_AE_MODE_OFF).equals(r.get(CaptureRequest.CONTROL_AE_MODE)),
                    speed.name());
        }
        turnModeDialTo(mActivity, CapturingMode.MANUAL_M);
        from = requestCount();
        // Steps until the stored speed reaches D1; from was captured before the loop, so a request
        // from any of these clicks counts.
        while (mSetting.get(CameraSettings.SHUTTER_SPEED) != ShutterSpeed.D1) {
            click(R.id.fragment_operation_right_pane_ctrl_ss, R.id.arrow_right_button);
        }
        // 1_000_000_000 ns is one second, the exposure D1 stands for in the label.
        awaitRequest(from, r -> Long.valueOf(1_000_000_000L).equals(
                r.get(CaptureRequest.SENSOR_EXPOSURE_TIME)), "1 s");
        assertEquals(mActivity.getString(ShutterSpeed.D1.getTextId()), statusText(R.id.ss));
        // Back in AUTO the camera's shutter speed shows again, not 1 s.
        turnModeDialTo(mActivity, CapturingMode.I_AUTO);
        // The status bar must go back to the exact text captured in AUTO at the start, not keep
        // the manual 1 s.
        await(() -> cameraSpeed.equals(statusText(R.id.ss)), "the camera's shutter speed");
    }

    @Test
    public void meteringModesGiveTheirAeRegions() {
        // Metering is set in P, where the AE regions are expected in the request.
        turnModeDialTo(mActivity, CapturingMode.MANUAL_P);
        Rect sensor = StandInCamera.ACTIVE_ARRAY;
        for (Metering metering : new Metering[] {Metering.CENTER, Metering.SPOT, Metering.MULTI}) {
            // The metering submenu is reopened on every pass because choosing an item closes it.
            click(R.id.fn_metering);
            int from = requestCount();
            clickSubmenuItem(mActivity, metering);
            // MULTI must send no AE region; CENTER and SPOT must send one centred on the array
            // horizontally, CENTER half the array wide and SPOT width / 20 * 2. For a 4000 px wide
            // array that is 2000 and 400; for 4010 px the division truncates first, 4010 / 20 =
            // 200, times 2 = 400.
            awaitRequest(from, r -> {
                MeteringRectangle[] regions = r.get(CaptureRequest.CONTROL_AE_REGIONS);
                Rect region = regions == null ? null : regions[0].getRect();
                return metering == Metering.MULTI ? region == null : region != null
                        && region.centerX() == sensor.centerX() && region.width() == (metering
                        == Metering.CENTER ? sensor.width() / 2 : sensor.width() / 20 * 2);
            }, metering.name());
        }
    }

    @Test
    public void afSAndAfCDriveAfTheirWayAndATouchWhileLockedFocusesAtTheNewPoint() {
        // AF_S comes again after AF_C so the switch back is checked too and the touches below run
        // in AF-S.
        for (FocusMode mode : new FocusMode[] {FocusMode.AF_S, FocusMode.AF_C, FocusMode.AF_S}) {
            click(R.id.fn_focus_mode);
            int from = requestCount();
            clickSubmenuItem(mActivity, mode);
            // The expected vendor AF drive value: 1 for AF-S, 0 for AF-C, boxed so equals works
            // against the request's Integer.
            Integer driveMode = mode == FocusMode.AF_S ? 1 : 0;
            awaitRequest(from, r -> driveMode.equals(
                    r.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AF_DRIVE_MODE)), mode.name());
        }
        // Two touches: the second, while AF is locked, focuses again at its point on the sensor.
        View finder = view(R.id.finder_area);
        // Holds the AF rectangle of each tap; an array because the predicate lambda cannot assign
        // a local.
        Rect[] focused = new Rect[2];
        for (int i = 0; i < 2; i++) {
            int from = requestCount();
            // The first tap is 100 px right of the finder's centre, the second 100 px left, at the
            // same height.
            tap(finder, finder.getWidth() / 2f + (i == 0 ? 100 : -100), finder.getHeight() / 2f);
            // A copy of i, since the loop variable is not effectively final and cannot be
            // captured.
            int touch = i;
            awaitRequest(from, r -> {
                if (!Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
                        r.get(CaptureRequest.CONTROL_AF_TRIGGER))) {
                    return false;
                }
                // Records the region of the first request with an AF trigger; later matches are
                // not looked at because anyMatch stops there.
                focused[touch] = r.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
                return true;
            }, "AF at touch " + i);
            // Each focus region must lie wholly inside the sensor's active array.
            assertTrue(StandInCamera.ACTIVE_ARRAY.contains(focused[i]));
        }
        // The finder's x runs along the sensor's y.
        assertTrue(focused[0].centerY() < focused[1].centerY());
    }

    @Test
    public void aTouchAfterTheFocusKeyHasEndedTheAfLockFocuses() {
        click(R.id.fn_focus_mode);
        clickSubmenuItem(mActivity, FocusMode.AF_S);
        View finder = view(R.id.finder_area);
        // One predicate for both taps: an AF trigger start with a region of positive weight.
        Predicate<CaptureRequest> afAtTouch = r -> Integer.valueOf(CaptureRequest
                .CONTROL_AF_TRIGGER_START).equals(r.get(CaptureRequest.CONTROL_AF_TRIGGER))
                && r.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight() > 0;
        int from = requestCount();
        // The first tap lays down a focus frame 100 px right of centre, which the second tap must
        // avoid.
        tap(finder, finder.getWidth() / 2f + 100, finder.getHeight() / 2f);
        awaitRequest(from, afAtTouch, "AF at the touch");
        // The focus key held until the status bar shows focus, then released: the AF lock ends.
        ImageView focus = view(R.id.fragment_view_finder_camera_status_bar)
                .findViewById(R.id.focus_status);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        // The status bar's focus icon gets a drawable once focus is reached, which is the cue to
        // release the key.
        await(() -> focus.getDrawable() != null, "focus by the focus key");
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        await(() -> focus.getDrawable() == null, "the focus key's release");
        // A touch beside the first one's frame (a touch on the frame cancels) focuses there.
        from = requestCount();
        tap(finder, finder.getWidth() / 2f - 100, finder.getHeight() / 2f);
        awaitRequest(from, afAtTouch, "AF at the touch after the focus key");
    }

    // Reads a TextView's text by id, scoped to the status bar so the lookup hits the status bar's
    // copy.
    private String statusText(int id) {
        return ((TextView) view(R.id.fragment_view_finder_camera_status_bar).findViewById(id))
                .getText().toString();
    }

    // Returns the first child of focus_rectangles that is a ViewGroup, shown and narrower than the
    // container; children as wide as the container are skipped, and null means no such frame is
    // showing yet.
    private View touchFocusFrame() {
        ViewGroup frames = (ViewGroup) view(R.id.focus_rectangles);
        for (int i = 0; i < frames.getChildCount(); i++) {
            View frame = frames.getChildAt(i);
            if (frame instanceof ViewGroup && frame.isShown()
                    && frame.getWidth() < frames.getWidth()) {
                return frame;
            }
        }
        return null;
    }

    // The number of requests recorded so far, used as the from index so only requests after an
    // action are examined.
    private static int requestCount() {
        return ShadowRecordingSession.sRequests.size();
    }

    // skip(from) drops the requests recorded before the action, and anyMatch ends at the first
    // request passing test; what labels the wait.
    private static void awaitRequest(int from, Predicate<CaptureRequest> test, String what) {
        // The list's stream is a snapshot; a sub-list of it fails once the camera adds a request.
        await(() -> ShadowRecordingSession.sRequests.stream().skip(from).anyMatch(test), what);
    }

    // Sends DOWN and UP at the same point with event times 50 ms apart and meta state 0, a single
    // finger tap on the view.
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // 2. Zoom

    @Test
    public void pinchAndZoomKeyChangeZoomRatioInTheRequestAndTheRuler() {
        int from = requestCount();
        pinchOut(view(R.id.finder_area));
        // cropLeft is -1 for a request without a crop region, so only a crop whose left edge moved
        // inward past 0 passes.
        awaitRequest(from, r -> cropLeft(r) > 0, "a crop region zoomed by the pinch");
        // The left edge of the latest recorded request is the baseline the key zoom must go
        // beyond.
        int pinched = cropLeft(ShadowRecordingSession.sRequests.get(requestCount() - 1));

        // The lens button opens the overlay holding the arc ruler, whose progress must already be
        // above 0 after the pinch.
        click(R.id.lens);
        ArcRuler ruler = view(R.id.fragment_operation_overlay_lens).findViewById(R.id.arc);
        int step = ruler.getProgress();
        assertTrue(step > 0);
        from = requestCount();
        // The zoom key is held for 500 ms of idle time before its release, so the zoom advances
        // while it is held.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        idle(500);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        awaitRequest(from, r -> cropLeft(r) > pinched, "a crop region zoomed further by the key");
        await(() -> ruler.getProgress() > step, "the ruler following the zoom");
    }

    // Left edge of the request's crop region, or -1 when the request has none.
    private static int cropLeft(CaptureRequest request) {
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        return crop == null ? -1 : crop.left;
    }

    /** Two fingers on the view spread apart from 200 to 260 px. */
    private static void pinchOut(View view) {
        // One down time is shared by all events of the gesture, as Android expects within a single
        // gesture.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // First finger alone, at the centre minus half of 200 px.
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, x, y, 200, 1));
        // The second pointer's index 1 is shifted into the action bits, so POINTER_DOWN applies to
        // it.
        view.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 200, 2));
        // Six moves widen the span by 10 px each, from 210 to 260, at event times 30 to 130 ms
        // after the down; idle(50) lets the app handle each move before the next.
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(touch(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, x, y,
                    200 + i * 10, 2));
            idle(50);
        }
        // The second finger lifts at the final span of 260; the closing UP carries one pointer,
        // which sits at the centre minus 130 px.
        view.dispatchTouchEvent(touch(down, down + 200, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 260, 2));
        view.dispatchTouchEvent(touch(down, down + 210, MotionEvent.ACTION_UP, x, y, 260, 1));
    }

    // Builds an event with pointers placed symmetrically about x: pointer 0 at x - span / 2 and
    // pointer 1 at x + span / 2, both at y. With x = 540 and span = 200 they sit at 440 and 640.
    private static MotionEvent touch(long down, long time, int action, float x, float y,
            float span, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, touchscreen source and flags 0.
        return MotionEvent.obtain(down, time, action, pointers, properties, coords, 0, 0, 1, 1, 0,
                0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // 3. Mode dial

    @Test
    public void modeDialSwitchesModeAndManualPaneAndOpensMemoryRecall() {
        turnModeDialTo(mActivity, CapturingMode.MANUAL_P);
        // Each turn is confirmed in the stored mode and, for P, S and AUTO, in the right-pane
        // control that mode brings up.
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == CapturingMode.MANUAL_P, "P");
        await(() -> view(R.id.fragment_operation_right_pane_ctrl_ev).isShown(), "the EV pane");
        turnModeDialTo(mActivity, CapturingMode.MANUAL_S);
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == CapturingMode.MANUAL_S, "S");
        await(() -> view(R.id.fragment_operation_right_pane_ctrl_ss).isShown(), "the SS pane");
        turnModeDialTo(mActivity, CapturingMode.MANUAL_M);
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == CapturingMode.MANUAL_M, "M");
        turnModeDialTo(mActivity, CapturingMode.I_AUTO);
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == CapturingMode.I_AUTO, "I_AUTO");
        await(() -> view(R.id.fragment_operation_right_pane_ctrl_auto).isShown(), "the auto pane");

        // MR does not switch the pane; the dial launches MemoryRecallActivity, found as the next
        // activity started after a short idle.
        turnModeDialTo(mActivity, CapturingMode.MR);
        idle(200);
        Intent recall = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MemoryRecallActivity.class.getName(), recall.getComponent().getClassName());
    }

    // 4. Fn buttons and dials

    @Test
    public void fnButtonsAndDialsStoreSettingsShowThemAndRestrictions() {
        // Drive mode from the grid: stored and shown on the button.
        click(R.id.fn_drive_mode);
        clickSubmenuItem(mActivity, DriveMode.BURST_SHOT_DEFAULT);
        await(() -> mSetting.get(CameraSettings.DRIVE_MODE) == DriveMode.BURST_SHOT_DEFAULT,
                "drive mode");
        assertTrue(view(R.id.fn_drive_mode).getContentDescription().toString()
                .contains(mActivity.getString(DriveMode.BURST_SHOT_DEFAULT.getTextId())));
        // Choosing a drive mode closes the submenu overlay completely.
        assertEquals(View.GONE, view(R.id.fragment_operation_overlay_submenu).getVisibility());

        // Flash is restricted in continuous shooting: its dialog shows instead of the menu,
        // upright and whole on the screen.
        click(R.id.fn_flash);
        // Flash is restricted while burst is the drive mode, so its click shows a dialog, taken as
        // the latest dialog Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ViewGroup decor = (ViewGroup) dialog.getWindow().getDecorView();
        View screen = mActivity.getWindow().getDecorView();
        // The dialog content's rotation must be 0 and its decor no larger than the activity's
        // decor in either dimension.
        assertEquals(0f, decor.getChildAt(0).getRotation(), 0f);
        assertTrue(decor.getWidth() <= screen.getWidth() && decor.getHeight() <= screen.getHeight());
        assertTrue(((TextView) decor.findViewById(android.R.id.message)).isShown());
        dialog.dismiss();
        idle(200);

        // ISO from its Fn dial: stored, shown on the button and in the status bar.
        click(R.id.fn_iso);
        View isoMenu = view(R.id.fragment_operation_overlay_submenu_iso);
        assertTrue(isoMenu.isShown());
        // One step right from the ISO dial leaves ISO_AUTO; the exact value reached is not fixed
        // here, so the text is read from the stored setting.
        isoMenu.findViewById(R.id.arrow_right_button).performClick();
        await(() -> mSetting.get(CameraSettings.ISO) != Iso.ISO_AUTO, "a manual ISO");
        idle(200);
        // The expected text comes from the stored ISO's text id and must appear both on the Fn
        // button and in the iso view.
        String iso = mActivity.getString(mSetting.get(CameraSettings.ISO).getTextId());
        assertEquals(iso, ((TextView) view(R.id.fn_iso).findViewById(R.id.value)).getText()
                .toString());
        assertEquals(iso, ((TextView) view(R.id.iso)).getText().toString());
        click(R.id.fragment_operation_overlay_submenu);

        // Shutter speed from the main dial of S.
        turnModeDialTo(mActivity, CapturingMode.MANUAL_S);
        await(() -> view(R.id.fragment_operation_right_pane_ctrl_ss).isShown(), "the SS pane");
        View ssPane = view(R.id.fragment_operation_right_pane_ctrl_ss);
        // One step on the SS pane's right arrow leaves AUTO, and the ss view must show the stored
        // speed's text.
        ssPane.findViewById(R.id.arrow_right_button).performClick();
        await(() -> mSetting.get(CameraSettings.SHUTTER_SPEED) != ShutterSpeed.AUTO, "a manual SS");
        idle(200);
        assertEquals(mActivity.getString(
                mSetting.get(CameraSettings.SHUTTER_SPEED).getTextId()),
                ((TextView) view(R.id.ss)).getText().toString());
    }

    // 5. White balance

    @Test
    public void whiteBalancePresetsPaletteAndCustomWb() {
        // White balance is set in P; the dial change is confirmed before the Fn menu opens.
        turnModeDialTo(mActivity, CapturingMode.MANUAL_P);
        await(() -> mSetting.get(CommonSettings.CAPTURING_MODE) == CapturingMode.MANUAL_P, "P");

        // A preset goes into the request; Adjust opens the palette, whose buttons shift it.
        click(R.id.fn_white_balance);
        int from = requestCount();
        clickSubmenuItem(mActivity, WhiteBalance.DAYLIGHT);
        awaitRequest(from, r -> Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT).equals(
                r.get(CaptureRequest.CONTROL_AWB_MODE)), "daylight");
        click(R.id.white_balance_bottom_button_adjust);
        assertTrue(view(R.id.wb_palette).isShown());
        // The four shift buttons and the palette background must not overlap; the nested loop
        // checks each pair once, 10 pairs for 5 views.
        int[] places = {R.id.wb_grid_a, R.id.wb_grid_b, R.id.wb_grid_g, R.id.wb_grid_m,
                R.id.wb_palette_background};
        for (int i = 0; i < places.length; i++) {
            for (int j = i + 1; j < places.length; j++) {
                assertTrue(!Rect.intersects(onScreen(view(places[i])), onScreen(view(places[j]))));
            }
        }
        // A past the end of the range stays at A7; with G2 and then B7/M2 the thumb stays inside.
        shiftPalette(R.id.wb_grid_a, 8, R.id.wb_grid_g, 2, new int[] {7, -2});
        assertTrue(((TextView) view(R.id.abgm_text_top_ab)).getText().toString().endsWith(" A7"));
        shiftPalette(R.id.wb_grid_b, 14, R.id.wb_grid_m, 4, new int[] {-7, 2});
        // Reset brings the centre back, and the A button shifts it from there.
        click(R.id.white_balance_abgm_reset);
        from = requestCount();
        click(R.id.wb_grid_a);
        // After reset, a single A click gives {1, 0}: AB 1, GM 0.
        awaitRequest(from, r -> Arrays.equals(new int[] {1, 0},
                r.get(SomcCaptureRequestKeys.CONTROL_AWB_COLOR_COMPENSATION_AB_GM)), "A1");
        assertTrue(((TextView) view(R.id.abgm_text_top_ab)).getText().toString().endsWith(" A1"));
        // Closing stores the white balance and its shift.
        click(R.id.submenu_close_btn);
        assertEquals(WhiteBalance.DAYLIGHT, mSetting.get(CameraSettings.WHITE_BALANCE));
        // The shift is stored per preset, looked up here under the key daylight.
        assertArrayEquals(new int[] {1, 0},
                mSetting.get(CameraSettings.WB_EXTENSION_DATA).getAbGmValue("daylight"));
        // Reset belongs to the palette: not in another Fn menu.
        click(R.id.fn_metering);
        // Reset must be hidden when another Fn menu, metering here, is open.
        assertTrue(!view(R.id.white_balance_abgm_reset).isShown());
        click(R.id.submenu_close_btn);

        // Custom WB on a warm scene: Set shows the sampling rectangle, Set measures, Done stores.
        StandInCamera.sPreviewScene = plainScene(0xc8a064); // R 200, G 160, B 100
        // The finally clears the static preview scene so the warm and black scenes do not reach
        // later tests.
        try {
            click(R.id.fn_white_balance);
            clickSubmenuItem(mActivity, WhiteBalance.CUSTOM1);
            // The Set button of the white balance row leads to the sampling rectangle; the custom
            // Set beside it then measures the scene.
            click(R.id.white_balance_bottom_button_set);
            assertTrue(view(R.id.center_rectangle).isShown());
            click(R.id.white_balance_custom_bottom_button_set);
            await(() -> view(R.id.white_balance_custom_bottom_button_done).isShown(),
                    "the confirmation");
            from = requestCount();
            click(R.id.white_balance_custom_bottom_button_done);
            // The white balance is stored as CUSTOM1 as soon as Done is clicked, while the request
            // with the ratio is awaited after it.
            assertEquals(WhiteBalance.CUSTOM1, mSetting.get(CameraSettings.WHITE_BALANCE));
            assertArrayEquals(new int[] {1250, 625},
                    mSetting.get(CameraSettings.WB_EXTENSION_DATA).getCustomRatio("custom1"));
            awaitRequest(from, r -> Arrays.equals(new int[] {1250, 625},
                    r.get(SomcCaptureRequestKeys.CONTROL_WB_CUSTOM_RATIO)), "the custom ratio");

            // A black scene cannot be measured: the fail view; Retry goes back to the fetch view.
            StandInCamera.sPreviewScene = plainScene(0);
            click(R.id.fn_white_balance);
            click(R.id.white_balance_bottom_button_set);
            click(R.id.white_balance_custom_bottom_button_set);
            String failed = mActivity.getString(R.string.photopro_strings_whitebalance_cwb_failed_txt);
            await(() -> failed.contentEquals(((TextView) view(R.id.explain_text)).getText()),
                    "the fail view");
            click(R.id.white_balance_custom_bottom_button_retry);
            // Retry brings back the measuring Set button.
            assertTrue(view(R.id.white_balance_custom_bottom_button_set).isShown());
        } finally {
            StandInCamera.sPreviewScene = null;
        }
    }

    // Clicks button x xSteps times, then button y ySteps times, and waits for a request whose
    // AB/GM pair equals abGm exactly; intermediate requests are ignored, and the thumb must then
    // sit inside the palette background.
    private void shiftPalette(int x, int xSteps, int y, int ySteps, int[] abGm) {
        int from = requestCount();
        for (int i = 0; i < xSteps; i++) {
            view(x).performClick();
        }
        for (int i = 0; i < ySteps; i++) {
            view(y).performClick();
        }
        awaitRequest(from, r -> Arrays.equals(abGm,
                r.get(SomcCaptureRequestKeys.CONTROL_AWB_COLOR_COMPENSATION_AB_GM)), "the shift");
        assertTrue(onScreen(view(R.id.wb_palette_background)).contains(
                onScreen(view(R.id.wb_palette_thumb))));
    }

    // Builds the view's bounds in screen coordinates; Rect.intersects treats shared edges as no
    // overlap, so adjacent views pass the overlap check.
    private static Rect onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    }

    // 6. DISP

    // Native graphics, as the start command draws: the histogram's frame reader still works there.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dispCyclesStatusBarHistogramAndLevelMeterAndThePauseThrowsNothing()
            throws Exception {
        // The DISP button cycles STANDBY, HIDDEN, SHOWN and back to STANDBY, one step per click.
        assertEquals(DisplayMode.STANDBY, mSetting.get(CameraSettings.DISPLAY_MODE));
        click(R.id.disp);
        assertEquals(DisplayMode.HIDDEN, mSetting.get(CameraSettings.DISPLAY_MODE));
        // In HIDDEN the storage view stays laid out but invisible, while the histogram frame is
        // removed from layout.
        assertEquals(View.INVISIBLE, view(R.id.storage).getVisibility());
        assertEquals(View.GONE, view(R.id.histogram_frame).getVisibility());

        click(R.id.disp);
        assertEquals(DisplayMode.SHOWN, mSetting.get(CameraSettings.DISPLAY_MODE));
        assertTrue(view(R.id.storage).isShown());
        assertTrue(view(R.id.histogram_frame).isShown());
        assertTrue(view(R.id.level_meter).isShown());
        // The histogram draws the preview's frames.
        Field data = HistogramView.class.getDeclaredField("mHistogram");
        data.setAccessible(true);
        await(() -> get(data, view(R.id.histogram)) != null, "histogram data");
        // The camera closes on pause with histogram frames in flight: none of its callbacks fails
        // after the close, and the histogram comes back on resume.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous handler is kept and put back in finally, even if the await fails.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            mController.pause();
            // The wait ends when no thread named CreateCaptureSessionCallback is left alive.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                    t -> t.getName().equals("CreateCaptureSessionCallback")), "the callbacks' end");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print the uncaught throwables.
        assertEquals(Collections.emptyList(), uncaught);
        // The field is cleared so the await after resume can only pass on histogram data drawn
        // after the resume.
        data.set(view(R.id.histogram), null);
        mController.resume();
        await(() -> get(data, view(R.id.histogram)) != null, "histogram data after resume");

        click(R.id.disp);
        assertEquals(DisplayMode.STANDBY, mSetting.get(CameraSettings.DISPLAY_MODE));
        assertEquals(View.GONE, view(R.id.histogram_frame).getVisibility());
        // In STANDBY the grid line view is shown exactly when the stored grid line setting is ON.
        assertEquals(mSetting.get(CommonSettings.GRID_LINE) == GridLine.ON,
                view(R.id.grid_line).isShown());
    }

    // 7. Burst

    @Test
    public void burstWithHeldCameraKeyCountsAndStopsOnRelease() {
        click(R.id.fn_drive_mode);
        clickSubmenuItem(mActivity, DriveMode.BURST_SHOT_DEFAULT);
        File burst = new File(Environment.getExternalStorageDirectory(),
                "DCIM/PHOTOGRAPHY_PRO/BURST");
        TextView counter = (TextView) view(R.id.burst_count_text);

        // The camera key pressed through its focus stage and held: the counter counts the frames.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
        // The focus stage goes down before the camera key, as a full press passes through the
        // half-press first.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        mActivity.dispatchKeyEvent(down);
        // One-element array so the lambda can raise the repeat count on every poll.
        int[] repeat = {0};
        // Each poll sends a repeat of the camera key with the current time and the next repeat
        // count, simulating a held key, until the counter shows more than one frame.
        await(() -> {
            mActivity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(),
                    ++repeat[0]));
            return counter.isShown() && Integer.parseInt(counter.getText().toString()) > 1;
        }, "a counted burst");

        // Release: the burst ends and the counter goes; every counted frame is saved, no more.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        await(() -> !counter.isShown(), "the counter hidden");
        // The counter is hidden but still holds the final count, which is the number of frames
        // expected on disk.
        int shot = Integer.parseInt(counter.getText().toString());
        await(() -> jpegCount(burst) >= shot, shot + " frames saved");
        // After all frames arrive, another second of idle checks that no extra frames are saved
        // past the count.
        idle(1000);
        assertEquals(shot, jpegCount(burst));
    }

    @Test
    public void quickTapsEndTheBurstWithTheFramesTakenAndTheNextBurstSaves() {
        click(R.id.fn_drive_mode);
        clickSubmenuItem(mActivity, DriveMode.BURST_SHOT_DEFAULT);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");
        TextView counter = (TextView) view(R.id.burst_count_text);
        // A tap released at once (the cancel comes before the burst is prepared), then one
        // released once it is prepared (before its first frame, unless that frame is quicker).
        for (boolean isPrepared : new boolean[] {false, true}) {
            // Files already saved are the baseline, so each round checks only its own frames.
            int saved = jpegCount(dir);
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
            if (isPrepared) {
                await(counter::isShown, "the burst prepared");
            }
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
            // The burst ends with the frames it took, all saved, well before its 100 frames.
            await(() -> !counter.isShown() && burstCount(counter) > 0
                    && jpegCount(dir) == saved + burstCount(counter), "the tapped burst saved");
            assertTrue(burstCount(counter) < 100);
            // A second of idle between the rounds before the next baseline is read.
            idle(1000);
        }
    }

    // An empty counter counts as 0 instead of failing in parseInt.
    private static int burstCount(TextView counter) {
        String count = counter.getText().toString();
        return count.isEmpty() ? 0 : Integer.parseInt(count);
    }

    // 8. Self-timer

    @Test
    public void selfTimerCountsDownWithSoundThenCapturesAndCancelStops() {
        click(R.id.fn_drive_mode);
        // The 3-second timer, so one second in the countdown is still running and three seconds
        // later it is over.
        clickSubmenuItem(mActivity, DriveMode.SELF_TIMER_3SEC);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");
        ImageView icon = view(R.id.fn_drive_mode).findViewById(R.id.icon_no_value);

        // The countdown shows on the drive button and beeps; the photo is taken at its end, and
        // the beeps end with the countdown.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        idle(1000);
        assertEquals(R.drawable.photopro_drivemode_selftimer_3_in_progress_icn, iconOf(icon));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > tones);
        // One second in, the countdown icon shows and beeps have played, but no photo exists yet.
        assertEquals(0, jpegCount(dir));
        await(() -> jpegCount(dir) == 1, "the self-timer photo");
        await(() -> iconOf(icon) != R.drawable.photopro_drivemode_selftimer_3_in_progress_icn,
                "the drive icon back");
        // A new baseline after the photo; two more seconds with no new tones shows the beeps ended
        // with the countdown.
        tones = ShadowToneGenerator.getPlayedTones().size();
        idle(2000);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());

        // A tap on the drive button during the countdown cancels it: no photo, no more beeps.
        press(mActivity, KeyEvent.KEYCODE_CAMERA);
        idle(1000);
        assertEquals(R.drawable.photopro_drivemode_selftimer_3_in_progress_icn, iconOf(icon));
        // The drive button click during the countdown restores the icon at once.
        click(R.id.fn_drive_mode);
        assertTrue(iconOf(icon) != R.drawable.photopro_drivemode_selftimer_3_in_progress_icn);
        tones = ShadowToneGenerator.getPlayedTones().size();
        // Four seconds is past the 3-second timer, so a countdown still running would have taken a
        // second photo.
        idle(4000);
        assertEquals(1, jpegCount(dir));
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
    }

    // The drawable's source resource id, compared with the countdown icon's id.
    private static int iconOf(ImageView icon) {
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    // 10. Menu

    @Test
    public void menuOpensSettingsAndChangedValueIsAppliedOnReturn() {
        click(R.id.menu);
        // The menu button starts CameraSettingsActivity; its Intent is reused to build that
        // activity and to return the result.
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        GridLine before = mSetting.get(CommonSettings.GRID_LINE);
        // The main activity is paused and stopped while the settings activity runs.
        mController.pause().stop();
        CameraSettingsActivity settingsActivity = Robolectric.buildActivity(
                CameraSettingsActivity.class, new Intent(settings)).setup().get();
        idle(200);
        ((RecyclerView) settingsActivity.findViewById(R.id.category_recycler_view))
                .findViewHolderForAdapterPosition(3).itemView.performClick(); // Setup
        idle(200);
        ListView items = settingsActivity.findViewById(R.id.item_list);
        // Every item is checked and the grid line item is clicked once, which must change the
        // stored value, as the assertion after back requires.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((CameraSettingItem) items.getAdapter().getItem(i)).getKey()
                    .equals(CommonSettings.GRID_LINE)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        settingsActivity.onBackPressed();
        idle(200);
        GridLine after = mSetting.get(CommonSettings.GRID_LINE);
        assertTrue(before != after);
        // The settings result is handed to the main activity before it starts and resumes, so the
        // new grid line applies on return.
        shadowOf(mActivity).receiveResult(settings, shadowOf(settingsActivity).getResultCode(),
                shadowOf(settingsActivity).getResultIntent());
        mController.start().resume();
        await(() -> (view(R.id.grid_line).getVisibility() == View.VISIBLE) == (after == GridLine.ON),
                "the grid line " + after);
    }

    // Rethrows IllegalAccessException as AssertionError so lambdas can read the field without a
    // checked exception.
    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // The button is looked up inside the pane because the same arrow id is used by several panes;
    // the 200 ms idle lets the click take effect.
    private void click(int paneId, int buttonId) {
        view(paneId).findViewById(buttonId).performClick();
        idle(200);
    }

    // Delegates to CameraScreen.click with this test's activity.
    private void click(int id) {
        CameraScreen.click(mActivity, id);
    }

    // Delegates to CameraScreen.view to find a view by id in this test's activity.
    private View view(int id) {
        return CameraScreen.view(mActivity, id);
    }
}
