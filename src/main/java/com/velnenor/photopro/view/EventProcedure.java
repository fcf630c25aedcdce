/*
 * Routes hardware key presses and touch gestures on the camera view to actions on the shared
 * FragmentController. A key down with repeat count 0 is translated and can start zoom, focus lock,
 * capture or the self-timer. Later repeats only decide whether the event is consumed, and key up
 * stops zoom, ends AF-on timing or cancels capture. Key zoom runs a main-looper ticker that moves
 * a VariableIndex by elapsed time, while pinch zoom moves one by scale factor. Each zoom that ends
 * on a different step is logged as an IddSettingEvent. Touch sources are looked up in a map, and
 * the finder area resolves to a photo or video, front or rear procedure from the current capturing
 * mode.
 */
package com.velnenor.photopro.view;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.idd.event.IddAfOnEvent;
import com.velnenor.photopro.idd.event.IddPhotoEvent;
import com.velnenor.photopro.idd.event.IddSettingEvent;
import com.velnenor.photopro.idd.value.IddCaptureTrigger;
import com.velnenor.photopro.idd.value.IddUserControl;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.KeyEventTranslator;
import com.velnenor.photopro.view.angle.KeyZoomStepCalculator;
import com.velnenor.photopro.view.angle.PinchZoomStepCalculator;
import com.velnenor.photopro.view.angle.VariableIndex;
import com.velnenor.photopro.view.focus.FocusRectangles;

import java.util.HashMap;
import java.util.Map;

/**
 * Inner classes are non-static so that every procedure reaches the same mFragmentController and
 * the shared getVariableIndex helper.
 */
public class EventProcedure {

    /**
     * Field initializers run before the constructor body, so this manager and all its procedures
     * are built while mFragmentController is still null; none of their constructors may touch the
     * controller.
     */
    private TouchEventProcedureManager mTouchEventProcedures = new TouchEventProcedureManager();
    private KeyEventProcedure mKeyEventProcedure = new KeyEventProcedure();
    private KeyEventTranslator mKeyEventTranslator = new KeyEventTranslator();
    private FragmentController mFragmentController;

    /**
     * Events based on touch, key, etc...
     */
    public EventProcedure(FragmentController controller) {
        mFragmentController = controller;
    }

    /**
     * Returns null for any source that was never registered, which in the shown code means every
     * source except UiComponent.FINDER_AREA.
     */
    public TouchEventProcedure getTouchEventProcedure(TouchEventSource source) {
        return mTouchEventProcedures.find(source);
    }

    public KeyEventProcedure getKeyEventProcedure() {
        return mKeyEventProcedure;
    }

    /**
     * Builds a fresh index from the current camera's maximum zoom step, a minimum of 0 and the
     * controller's current step. It is called at each zoom start so it reflects a camera or step
     * change since the last zoom.
     */
    private VariableIndex getVariableIndex() {
        return new VariableIndex(ZoomStep.getMaxZoomStep(CameraProSetting.getInstance()
                .getCurrentCameraId()), 0,
                mFragmentController.getZoomStep(), 20.0F,
                ZoomStep.ZOOM_MAGNIFICATION_COEFFICIENT);
    }

    /**
     * Keeps key-zoom state between the key down that starts zooming and the key up that stops it.
     */
    public class KeyEventProcedure {
        private final VariableUserEventTicker mKeyEventTicker = new VariableUserEventTicker();

        /**
         * Null while no key zoom is active; set in prepareZooming and cleared at the end of
         * stopZooming.
         */
        private VariableIndex mVariableIndex;
        /**
         * Step at zoom start, compared with the final step to decide whether a zoom change is
         * logged.
         */
        private int mInitialZoomStep;
        private VariableIndex.Calculator mVariableIndexCalculator;

        /**
         * The return value tells the caller whether the key was consumed.
         */
        public boolean sendKeyDown(KeyEvent event) {
            if (CamLog.DEBUG) {
                CamLog.d("KeyEventProcedure#sendKeyDown");
            }
            return dispatchKeyDown(event);
        }

        public boolean sendKeyUp(KeyEvent event) {
            if (CamLog.DEBUG) {
                CamLog.d("KeyEventProcedure#sendKeyUp");
            }
            return dispatchKeyUp(event);
        }

        public boolean sendKeyLongPress(KeyEvent event) {
            if (CamLog.DEBUG) {
                CamLog.d("KeyEventProcedure#sendKeyLongPress");
            }
            return dispatchKeyLongPress(event);
        }

        /**
         * Handles only the initial press. Translated codes that are not listed fall to default and
         * return false, meaning not consumed.
         */
        private boolean dispatchKeyDownInTheFirstTime(KeyEvent event) {
            boolean result = true;
            // If the controller refuses to start handling this key, the event is still reported as
            // consumed (result is true) but nothing is done.
            if (false == mFragmentController.startEventHandling(KeyEventSource.from(event.getKeyCode()))) {
                return result;
            }
            final DriveMode mode = CameraProSetting.getInstance().get(CameraSettings.DRIVE_MODE);
            switch (mKeyEventTranslator.translateKeyCodeOnDown(event.getKeyCode())) {
                case ZOOM_UP_KEY:
                    // Zooming starts only when the controller accepted prepareZoom; startZooming
                    // then checks isZooming once more before ticking.
                    if (prepareZooming(true)) {
                        startZooming();
                    }
                    break;
                case ZOOM_DOWN_KEY:
                    if (prepareZooming(false)) {
                        startZooming();
                    }
                    break;
                case VOLUME: {
                    CapturingMode capturingMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
                    // A volume key is consumed only in a video capturing mode; in other modes it
                    // is reported as not consumed.
                    result = capturingMode.isVideo();
                    break;
                }
                // In self-timer mode the focus key only hides menus. Otherwise a successful
                // capture-ready request locks focus, and the AF-on start time is recorded unless
                // AF lock is ON, pairing with setAfOnEndTime on key up.
                case FOCUS:
                    if (mode.isSelftimerMode()) {
                        mFragmentController.hideAllMenuWindow();
                    } else {
                        if (mFragmentController.requestCaptureReady()) {
                            if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) != AutoFocusLock.ON) {
                                IddAfOnEvent.Context.setAfOnStartTime();
                            }
                            mFragmentController.requestLayoutFocusLock();
                        }
                    }
                    break;
                case SHUTTER:
                case FOCUS_AND_SHUTTER_UP_KEY:
                case FOCUS_AND_SHUTTER_DOWN_KEY:
                    if (!mode.isSelftimerMode()) {
                        // Capture needs the controller to accept a capture and to be in preview,
                        // capture-ready or focus search; otherwise the key is consumed without
                        // effect.
                        if (mFragmentController.canCaptureAccepted()
                                && (mFragmentController.isPreview()
                                || mFragmentController.isCaptureReadyWorking()
                                || mFragmentController.isInFocusSearch())) {
                            if (!mFragmentController.requestCaptureReady()) {
                                // If requestCaptureReady() fails, we should return without sending IddPhotoEvent.
                                // Because it is only when capture shutter is accepted.
                                break;
                            }
                            // TAKE_PHOTO gives a single shot, and every other drive mode reaching
                            // here (not self-timer) requests a burst.
                            if (mode == DriveMode.TAKE_PHOTO) {
                                mFragmentController.requestCapture();
                            } else {
                                mFragmentController.requestBurstCapture();
                            }
                            // Volume key codes can reach these shutter cases, so the recorded
                            // trigger is chosen from the raw key code rather than the translated
                            // one.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                IddPhotoEvent.Context.getEnv().setCaptureTrigger(IddCaptureTrigger.VOLUME_KEY);
                            }  else {
                                IddPhotoEvent.Context.getEnv().setCaptureTrigger(IddCaptureTrigger.CAMERA_KEY);
                            }
                        }
                    } else {
                        // In a self-timer drive mode every shutter-type key toggles the timer,
                        // whatever the capture state.
                        mFragmentController.toggleSelfTimer();
                        IddPhotoEvent.Context.getEnv().setCaptureTrigger(IddCaptureTrigger.SELF_TIMER);
                    }
                    break;
                case BACK:
                case MENU:
                case IGNORED:
                case ENTER:
                    break;  /* Do Nothing */
                default:
                    result = false;
                    return result;
            }
            return result;
        }

        /**
         * Repeats take no action, so holding a zoom key does not restart the ticker. All repeats
         * are consumed except volume, which is always left unconsumed here even in video mode.
         */
        private boolean dispatchKeyDownAfterTheSecondTime(KeyEvent event) {
            KeyEventTranslator.TranslatedKeyCode result = mKeyEventTranslator.translateKeyCodeOnDown(event.getKeyCode());
            switch (result) {
                case VOLUME: // Repeated volume key events are not consumed.
                    return false;
                default:
                    return true;
            }
        }

        private boolean dispatchKeyDown(KeyEvent event) {
            // Repeat count 0 marks the first down event of a press; any higher count is
            // auto-repeat.
            if (event.getRepeatCount() > 0) {
                return dispatchKeyDownAfterTheSecondTime(event);
            }
            return dispatchKeyDownInTheFirstTime(event);
        }

        /**
         * Unlike key down there is no startEventHandling check here, so releases are always
         * processed.
         */
        private boolean dispatchKeyUp(KeyEvent event) {
            boolean result = true;
            final DriveMode mode = CameraProSetting.getInstance().get(CameraSettings.DRIVE_MODE);
            switch (mKeyEventTranslator.translateKeyCodeOnUp(event.getKeyCode())) {
                case ZOOM_UP_KEY:
                case ZOOM_DOWN_KEY:
                    // Safe without a matching start: the ticker is stopped and the method returns
                    // early when the controller is not zooming.
                    stopZooming();
                    break;
                case VOLUME: {
                    CapturingMode capturingMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
                    result = capturingMode.isVideo();
                    break;
                }
                case FOCUS:
                    // Outside self-timer mode, releasing focus sends the AF-on event with its end
                    // time (unless AF lock is ON). It then cancels capture unless a single capture
                    // is in progress, so a release abandons focus lock but not a shot already
                    // being taken.
                    if (mode.isSelftimerMode()) {
                        // Nothing to do in self-timer mode.
                    } else {
                        if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK)
                                != AutoFocusLock.ON) {
                            IddAfOnEvent.Context.setAfOnEndTime();
                            CameraInfo.CameraId currentCameraId = CameraProSetting.getInstance().getCurrentCameraId();
                            new IddAfOnEvent().lens(currentCameraId).send();
                        }
                        if (!mFragmentController.isInSingleCapture()) {
                            mFragmentController.requestCaptureCancel();
                        }
                    }
                    break;
                case FOCUS_AND_SHUTTER_UP_KEY:
                case FOCUS_AND_SHUTTER_DOWN_KEY:
                    // In burst mode releasing a focus-and-shutter key ends the burst; control then
                    // falls through to the shared break.
                    if (mode.isBurstMode()) {
                        mFragmentController.requestCaptureCancel();
                    }
                case SHUTTER:
                case BACK:
                case MENU:
                case IGNORED:
                case ENTER:
                    break;  /* Do Nothing */
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Always returns false, so a long press is never reported as consumed, whatever the
         * translated code.
         */
        private boolean dispatchKeyLongPress(KeyEvent event) {
            KeyEventTranslator.TranslatedKeyCode result = mKeyEventTranslator.translateKeyCodeOnLongPress(event.getKeyCode());
            switch (result) {
                case BACK:
                case IGNORED:
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Picks the direction calculator, snapshots the zoom range and current step, and remembers
         * the start step. It returns false without touching state if the controller cannot prepare
         * a zoom.
         */
        private boolean prepareZooming(boolean zoomIn) {
            if (mFragmentController.prepareZoom()) {
                mVariableIndexCalculator = new KeyZoomStepCalculator(zoomIn);
                mVariableIndex = getVariableIndex();
                mInitialZoomStep = mVariableIndex.getIndex();
                return true;
            }
            return false;
        }

        /**
         * The first tick is posted with no delay, then ticks repeat about every 16 ms until
         * stopZooming.
         */
        private void startZooming() {
            if (!mFragmentController.isZooming()) {
                return;
            }
            mKeyEventTicker.start(VariableUserEventTicker.INTERVAL_60_FPS, new VariableUserEventTicker.OnEventTickedListener() {
                @Override
                public void onTicked(VariableUserEventTicker ticker) {
                    performKeyZooming();
                }
            });
        }

        /**
         * Each tick passes the current uptime to the calculator and keeps the returned index. The
         * controller is updated only when the step actually changed, so ticks that stay on the
         * same step cost nothing there.
         */
        private void performKeyZooming() {
            if (!mFragmentController.isZooming()) {
                return;
            }
            int beforIndex = mVariableIndex.getIndex();
            mVariableIndex = mVariableIndexCalculator.calculate(mVariableIndex, SystemClock.uptimeMillis());

            if (beforIndex != mVariableIndex.getIndex()) {
                mFragmentController.setZoomStep(mVariableIndex.getIndex());
            }
        }

        private void stopZooming() {
            // Stopping the ticker first guarantees no tick runs after finishZoom.
            mKeyEventTicker.stop();
            // When the controller is no longer zooming, this returns before clearing the fields;
            // the next prepareZooming overwrites them anyway.
            if (!mFragmentController.isZooming()) {
                return;
            }
            if (mVariableIndex != null) {
                mFragmentController.finishZoom();

                // Logged only on a real change, for example a zoom from step 0 to step 5 sends the
                // ratios for 0 and 5. VOLUME_KEY is recorded as the location for both zoom
                // directions.
                if (mInitialZoomStep != mVariableIndex.getIndex()) {
                    new IddSettingEvent()
                            .changeLocation(IddUserControl.VOLUME_KEY)
                            .setting(CameraSettings.ZOOM_RATIO,
                                    ZoomStep.getZoomRatio(mInitialZoomStep),
                                    ZoomStep.getZoomRatio(mVariableIndex.getIndex()))
                            .send();
                }
            }
            mVariableIndex = null;
            mVariableIndexCalculator = null;
        }
    }

    /**
     * Repeatedly runs a listener on the main thread. The runnable reposts itself after each tick,
     * adjusting the delay for the time the tick took.
     */
    private static class VariableUserEventTicker implements Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * 16 ms is roughly one frame at 60 frames per second.
         */
        private static final int INTERVAL_60_FPS = 16;

        private OnEventTickedListener mOnTickingListener;
        private int mInterval;

        void start(int interval, OnEventTickedListener listener) {
            mInterval = interval;
            mOnTickingListener = listener;
            postSchedule(0);
        }

        /**
         * Clearing the listener makes a reschedule already under way return early. A listener that
         * calls stop inside onTicked therefore ends the loop.
         */
        void stop() {
            mHandler.removeCallbacks(this);
            mOnTickingListener = null;
        }

        /**
         * Removing pending callbacks before posting keeps at most one tick queued, even when start
         * is called again while running.
         */
        private void postSchedule(long delayMillis) {
            if (mOnTickingListener == null) {
                return;
            }
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, delayMillis);
        }

        @Override
        public void run() {
            // run is only posted while a listener is set, so the listener is non-null here.
            long before = SystemClock.uptimeMillis();
            mOnTickingListener.onTicked(this);
            int elapsed = (int) (SystemClock.uptimeMillis() - before);
            // With interval 16 and a 5 ms tick the next one is posted after 11 ms. A 20 ms tick
            // gives -4, which is clamped to 0 so the next tick runs at once.
            int nextEventDelay = mInterval - elapsed;
            postSchedule(nextEventDelay < 0 ? 0 : nextEventDelay);
        }

        public interface OnEventTickedListener {
            void onTicked(VariableUserEventTicker holder);
        }
    }

    /**
     * Maps each touch source to the procedure that handles it; one procedure may be registered for
     * several sources.
     */
    private class TouchEventProcedureManager {
        private final Map<TouchEventSource, TouchEventProcedure> mProcedures
                = new HashMap<TouchEventSource, TouchEventProcedure>();

        public TouchEventProcedureManager() {
            // Only the finder area is registered, so all other sources resolve to null in find.
            register(new CaptureAreaTouchEventProcedureSelector(),
                    UiComponent.FINDER_AREA);
        }

        public TouchEventProcedure find(TouchEventSource source) {
            TouchEventProcedure procedure = mProcedures.get(source);
            if (CamLog.DEBUG) {
                if (procedure != null) {
                    CamLog.d("find(" + source.toString() + ") TouchEventProcedure:" + procedure.getClass().getSimpleName());
                } else {
                    CamLog.d("find(" + source.toString() + ") TouchEventProcedure:not found");
                }
            }
            return procedure;
        }

        /**
         * HashMap.put replaces any earlier procedure for the same source, so the last registration
         * wins.
         */
        private void register(TouchEventProcedure procedure, TouchEventSource... sources) {
            for (final TouchEventSource source : sources) {
                mProcedures.put(source, procedure);
            }
        }
    }

    /**
     * Forwards every gesture callback to one of four procedures. The choice is made again on each
     * call, so a capturing mode change mid-gesture sends later callbacks to a different procedure.
     */
    private class CaptureAreaTouchEventProcedureSelector extends TouchEventProcedure {
        private final PhotoCaptureAreaEventProcedure mPhoto = new PhotoCaptureAreaEventProcedure();
        private final FrontPhotoCaptureAreaEventProcedure mPhotoFront =
                new FrontPhotoCaptureAreaEventProcedure();
        private final VideoCaptureAreaEventProcedure mVideo = new VideoCaptureAreaEventProcedure();
        private final FrontVideoCaptureAreaEventProcedure mVideoFront =
                new FrontVideoCaptureAreaEventProcedure();

        /**
         * Video and front flags select the procedure: video front goes to mVideoFront, video rear
         * to mVideo, photo front to mPhotoFront and photo rear to mPhoto.
         */
        public TouchEventProcedure getCaptureAreaProcedure() {
            CapturingMode capturingMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
            if (capturingMode.isVideo()) {
                if (capturingMode.isFront()) {
                    return mVideoFront;
                } else {
                    return mVideo;
                }
            } else {
                if (capturingMode.isFront()) {
                    return mPhotoFront;
                } else {
                    return mPhoto;
                }
            }
        }

        @Override
        void doTouchDown() {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doTouchDown");
            }
            getCaptureAreaProcedure().doTouchDown();
        }

        @Override
        void doTouchUp(Point point) {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doTouchUp");
            }
            getCaptureAreaProcedure().doTouchUp(point);
        }

        @Override
        void doClick(Point point) {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doClick  pointX = " + point.x + " pointY = " + point.y);
            }
            getCaptureAreaProcedure().doClick(point);
        }

        @Override
        void doLongClick(Point hardwarePoint) {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doLongClick  pointX = " + hardwarePoint.x + " pointY = " + hardwarePoint.y);
            }
            getCaptureAreaProcedure().doLongClick(hardwarePoint);
        }

        @Override
        void doCancel() {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doCancel");
            }
            getCaptureAreaProcedure().doCancel();
        }

        @Override
        void doTouchAreaScaleReady() {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doTouchAreaScaleReady");
            }
            getCaptureAreaProcedure().doTouchAreaScaleReady();
        }

        @Override
        void doTouchAreaScaling(float factor) {
            if (CamLog.DEBUG) {
                CamLog.d("CaptureAreaTouchEventProcedure#doTouchAreaScaling");
            }
            getCaptureAreaProcedure().doTouchAreaScaling(factor);
        }
    }

    /**
     * Shared base for the four finder-area procedures; cancel and both position setters do nothing
     * here.
     */
    private class CaptureAreaEventProcedure extends TouchEventProcedure {
        @Override
        public void doCancel() {
        }

        void setSelectedObjectPositionToDeviceAndViewFinder(Point point) {
            return;
        }

        void setFocusPositionToDeviceAndViewFinder(
                Point point, FocusRectangles.FocusSetType scale) {
            return;
        }
    }

    /**
     * Front video ignores touch up and cancel, so tapping the finder has no effect there.
     */
    private class FrontVideoCaptureAreaEventProcedure extends CaptureAreaEventProcedure {
        @Override
        public void doTouchUp(Point point) {
        }

        @Override
        public void doCancel() {
        }
    }

    /**
     * Rear video also ignores both pinch callbacks, so pinch zoom does nothing in video modes.
     */
    private class VideoCaptureAreaEventProcedure extends FrontVideoCaptureAreaEventProcedure {
        @Override
        public void doTouchUp(Point point) {
        }

        @Override
        public void doTouchAreaScaleReady() {
        }

        @Override
        public void doTouchAreaScaling(float factor) {
        }
    }

    private class FrontPhotoCaptureAreaEventProcedure extends CaptureAreaEventProcedure {
        /**
         * Cleared on every touch down; the rear photo procedure inherits it.
         */
        protected boolean mIsBurst = false;

        @Override
        public void doTouchDown() {
            mIsBurst = false;
        }

        @Override
        public void doTouchUp(Point point) {
        }

        @Override
        public void doClick(Point point) {
        }

        @Override
        public void doLongClick(Point point) {
        }

        @Override
        public void doCancel() {
        }
    }

    /**
     * Rear photo is the only finder-area procedure that handles taps (lens menu or touch focus)
     * and pinch zoom.
     */
    private class PhotoCaptureAreaEventProcedure extends FrontPhotoCaptureAreaEventProcedure {

        /**
         * Null outside an active pinch; set in doTouchAreaScaleReady and cleared in
         * finishZoomIfNeeded.
         */
        private VariableIndex mVariableIndex;
        private int mInitialZoomStep;
        private VariableIndex.Calculator mVariableIndexCalculator;

        private PhotoCaptureAreaEventProcedure() {
            // One calculator is built once and reused for every pinch, unlike key zoom, which
            // builds a new calculator per press.
            mVariableIndexCalculator = new PinchZoomStepCalculator();
        }
        @Override
        public void doTouchUp(Point point) {
            // A tap while not zooming hides the lens menu if it is shown, otherwise focuses at the
            // point. Any active pinch zoom is then finished, so lifting the fingers ends the zoom.
            if (!mFragmentController.isZooming()) {
                if (mFragmentController.isLensMenuShown()) {
                    mFragmentController.hideLensMenu();
                } else {
                    mFragmentController.touchFocus(point);
                }
            }
            finishZoomIfNeeded();
        }

        private void startAutoFocusAfterObjectTrackedIfPossible(Point point) {
        }

        @Override
        public void doTouchAreaScaleReady() {
            // If the controller cannot prepare a zoom, mVariableIndex stays null and the following
            // scaling calls are ignored.
            if (mFragmentController.prepareZoom()) {
                mVariableIndex = getVariableIndex();
                mInitialZoomStep = mVariableIndex.getIndex();
            }
        }

        @Override
        public void doTouchAreaScaling(float factor) {
            if (!mFragmentController.isZooming() || mVariableIndex == null) {
                return;
            }

            // The calculator's return value is not kept; the step sent to the controller is read
            // back from mVariableIndex, and it is sent on every scaling event, even when
            // unchanged.
            mVariableIndexCalculator.calculate(mVariableIndex, factor);
            mFragmentController.setZoomStep(mVariableIndex.getIndex());
        }

        @Override
        public void doCancel() {
            finishZoomIfNeeded();
        }

        /**
         * Finishes a pinch zoom at most once: clearing mVariableIndex makes a later touch up or
         * cancel return at the guard.
         */
        private void finishZoomIfNeeded() {
            if (!mFragmentController.isZooming() || mVariableIndex == null) {
                return;
            }

            mFragmentController.finishZoom();

            // Sent only when the step changed, with PINCH_IN_OUT as the location and the start and
            // end ratios.
            if (mInitialZoomStep != mVariableIndex.getIndex()) {
                new IddSettingEvent()
                        .changeLocation(IddUserControl.PINCH_IN_OUT)
                        .setting(CameraSettings.ZOOM_RATIO,
                                ZoomStep.getZoomRatio(mInitialZoomStep),
                                ZoomStep.getZoomRatio(mVariableIndex.getIndex()))
                        .send();
            }

            mVariableIndex = null;
        }
    }

    /**
     * Default gesture callbacks all do nothing, so subclasses override only the gestures they
     * handle.
     */
    public class TouchEventProcedure {
        void doTouchDown() {
        }

        void doTouchUp(Point point) {
        }

        void doClick(Point point) {
        }

        void doLongClick(Point point) {
        }

        void doCancel() {
        }

        void doTouchAreaScaleReady() {
        }

        void doTouchAreaScaling(float factor) {
        }
    }

    public interface EventSource {
    }

    public interface TouchEventSource extends EventSource {
    }

    /**
     * Identifies a hardware key by its key code; equality and hash use only that code, so two
     * from() calls with the same code are equal map keys.
     */
    public static class KeyEventSource implements EventSource {
        private static KeyEventSource CAMERA = from(KeyEvent.KEYCODE_CAMERA);
        private static KeyEventSource FOCUS = from(KeyEvent.KEYCODE_FOCUS);
        private final int mKeyCode;

        private KeyEventSource(int keyCode) {
            mKeyCode = keyCode;
        }

        @Override
        public boolean equals(Object rhs) {
            if (this == rhs) {
                return true;
            } else if (rhs == null) {
                return false;
            } else if (getClass() != rhs.getClass()) {
                return false;
            }
            return mKeyCode == ((KeyEventSource) rhs).mKeyCode;
        }

        @Override
        public int hashCode() {
            return mKeyCode;
        }

        public static KeyEventSource from(int keyCode) {
            return new KeyEventSource(keyCode);
        }
    }

    /**
     * Touch sources for view areas; only FINDER_AREA has a registered procedure.
     */
    public enum UiComponent implements TouchEventSource {
        FINDER_AREA,
        ANGLE_CHANGE_BUTTON,
    }

    /**
     * Button touch sources; none is registered with the manager, so find returns null for each.
     */
    public enum ButtonType implements TouchEventSource {
        CAPTURE_LARGE,
        TOUCH_CAPTURE,
        START_SELFTIMER,
        TOUCH_CAPTURE_SELFTIMER_LONG,
        TOUCH_CAPTURE_SELFTIMER_SHORT,
        CANCEL_SELFTIMER,
    }

    public enum NotifierType implements EventSource {
        DIALOG,
        FATAL_DIALOG,
        HINT,
        FATAL_HINT
    }
}
