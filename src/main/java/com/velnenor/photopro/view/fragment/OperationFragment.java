/*
 * Builds and drives a camera control screen. The screen has a left pane (mode, menu, display and
 * lens buttons), a right pane of function buttons, manual dials and lock toggles, a lens/zoom
 * overlay, a mode dial, a capture progress view and a thumbnail strip run by
 * ContentsViewController. Current values are read from the CameraProSetting singleton. User
 * actions go out through the registered listeners, and each change is logged with an
 * IddSettingEvent before and after value. The host pushes state back in through
 * changeToLayoutPattern, applySettingsToViews, onCaptureRequestDone and onStoreFinished. Those
 * calls recompute which controls are enabled from the lock and AF-on toggles, submenu visibility,
 * self-timer countdown, capture state and snapshot saving. The white balance submenu is a small
 * state machine (select, fetch, confirm, fail, palette): its stage and the active function button
 * decide the titles, which AB/GM text views are written and when the modal-menu callbacks fire.
 */
package com.velnenor.photopro.view.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.FocusDistance;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.idd.event.IddAbGmEvent;
import com.velnenor.photopro.idd.event.IddCwbEvent;
import com.velnenor.photopro.idd.event.IddPhotoEvent;
import com.velnenor.photopro.idd.event.IddResetAbgmEvent;
import com.velnenor.photopro.idd.event.IddRetryCwbEvent;
import com.velnenor.photopro.idd.event.IddSettingEvent;
import com.velnenor.photopro.idd.value.IddLock;
import com.velnenor.photopro.idd.value.IddSettingKey;
import com.velnenor.photopro.idd.value.IddUserControl;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingAppearanceChecker;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.storage.Storage.StorageState;
import com.velnenor.photopro.storage.Storage.StorageType;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.capability.CameraSensorInfo;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.FragmentController.LayoutPattern;
import com.velnenor.photopro.view.HapticFeedback;
import com.velnenor.photopro.view.KeyEventListener;
import com.velnenor.photopro.view.WhiteBalancePaletteLayout;
import com.velnenor.photopro.view.contentsview.ContentLoader;
import com.velnenor.photopro.view.contentsview.ContentPallet;
import com.velnenor.photopro.view.contentsview.ContentsViewController;
import com.velnenor.photopro.view.contentsview.contents.Content;
import com.velnenor.photopro.view.feedback.CaptureProgressCircleView;
import com.velnenor.photopro.view.feedback.CaptureProgressView;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.menu.SubmenuAdapter;
import com.velnenor.photopro.view.menu.SubmenuItem;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingResource;
import com.velnenor.photopro.view.widget.ArcRuler;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter.FooterTextType;
import com.velnenor.photopro.view.widget.DialPicker;
import com.velnenor.photopro.view.widget.FnButton;
import com.velnenor.photopro.view.widget.FnButtonBase;
import com.velnenor.photopro.view.widget.ModeDial;
import com.velnenor.photopro.view.widget.TextWidthAlignConstraintLayout;
import com.velnenor.photopro.view.widget.WhiteBalanceFnButton;
import com.velnenor.photopro.view.widget.ZoomRuler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OperationFragment extends Fragment {
    /**
     * Receives every setting change and button action. Most handlers call it without a null check,
     * so it has to be registered before the view can be touched.
     */
    private FunctionButtonListener mFunctionButtonListener;
    /**
     * Optional; the display button handler is the one place that checks it for null before calling
     * it.
     */
    private DispButtonSelectListener mDispButtonSelectListener;
    private DialChangedListener mDialChangedListener;
    /**
     * Told when the submenu enters or leaves a modal white balance stage; setSubmenuType calls it
     * without a null check.
     */
    private UiStateChangedListener mUiStateChangedListener;
    /**
     * Told whenever a submenu opens, changes stage or closes; hideSubmenu calls it unguarded when
     * a view exists.
     */
    private PreviewOverlayVisibilityListener mPreviewOverlayVisibilityListener;
    private MessageController mMessageController;
    /**
     * Current stage of the white balance submenu. Together with mCurrentFnType it decides the
     * modal state, the title and which pair of AB/GM text views updateAbGmText writes.
     */
    private WbSubmenuType mWbSubmenuType = WbSubmenuType.SELECT;
    /**
     * White balance picked in the submenu. It is previewed through onWhiteBalanceSelected but only
     * written as the WHITE_BALANCE setting when hideSubmenu(true) commits it.
     */
    private WhiteBalance mSelectedWhiteBalance;
    private ContentsViewController mContentsViewController;
    /**
     * Largest capture queue size seen so far. It is reset to 0 on resume, and together with
     * mIsSnapshotSaving it lets only growing or equal queue sizes change the saving state.
     */
    private int mLastCaptureRequestId;
    /**
     * True between a capture request finishing and its store finishing. While set, the three lens
     * buttons and the aspect ratio submenu items are disabled.
     */
    private boolean mIsSnapshotSaving;
    /**
     * Custom white balance ratio, taken from showWbConfirmation or from stored extension data when
     * a custom white balance is picked. It is written back on commit only when it differs from the
     * stored one.
     */
    private int[] mWbRatio;
    /**
     * Palette thumb position: X is the A(+)/B(-) axis and Y the G(+)/M(-) axis. Y is stored
     * negated in the extension data, so every read and write flips its sign.
     */
    private int mPositionX;
    private int mPositionY;
    /**
     * Must be set through setThumbnailLayoutProperty before onCreateView and before onResume,
     * because both dereference it to build the contents controller.
     */
    private ThumbnailProperty mThumbnailProperty;
    /**
     * Set in onPause before the menus are closed, so that hideSubmenu reports the preview overlay
     * as not visible while paused.
     */
    private boolean mIsPaused;
    /**
     * Last pattern given to changeToLayoutPattern. It is kept even when there is no view, so that
     * later calls which re-apply it (submenu close, capture queue updates) use the latest state.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;
    /**
     * One-shot action for the submenu back button. Each submenu stage replaces it with the step
     * that returns to the previous stage.
     */
    private Runnable mSubmenuBackAction = null;
    /**
     * Action run once the next time the submenu is hidden, then cleared. Only the EV submenu sets
     * it.
     */
    private Runnable mSubmenuCloseAction = null;
    private KeyEventListener mKeyEventListener;
    /**
     * Function button whose submenu is currently open, or NONE when closed; its change against
     * mWbSubmenuType drives the modal-menu callbacks.
     */
    private FnType mCurrentFnType = FnType.NONE;
    /**
     * One entry per FnType except NONE, refilled from the new view in each onCreateView. It is a
     * HashMap, so loops over it visit buttons in no fixed order.
     */
    private final Map<FnType, FnButtonBase> mFnButtonMap = new HashMap<>();
    /**
     * Read by setEnabledForManualControls to check whether the save destination is full or
     * read-only; it must be set before the enable state is first computed.
     */
    private Storage mStorage;
    private ContentLoader.SecurityLevel mSecurityLevel;
    /**
     * Told when a touch lands outside the main dial, or when the ISO or EV submenu is closed.
     */
    private MainDialReleaseListener mMainDialReleaseListener;

    public static OperationFragment newInstance() {
        return new OperationFragment();
    }

    public void registerKeyEventListener(KeyEventListener listener) {
        mKeyEventListener = listener;
    }

    public void registerFunctionButtonListener(FunctionButtonListener listener) {
        mFunctionButtonListener = listener;
    }

    public void registerDispButtonSelectListener(DispButtonSelectListener listener) {
        mDispButtonSelectListener = listener;
    }

    public void registerDialChangedListener(DialChangedListener listener) {
        mDialChangedListener = listener;
    }

    public void registerUiStateChangedListener(UiStateChangedListener listener) {
        mUiStateChangedListener = listener;
    }

    public void registerPreviewOverlayVisibilityListener(PreviewOverlayVisibilityListener listener) {
        mPreviewOverlayVisibilityListener = listener;
    }

    public void setMessageController(MessageController controller) {
        mMessageController = controller;
    }

    /**
     * Only valid between onCreateView and onDestroyView, because onDestroyView drops the contents
     * controller.
     */
    public List<Content.ContentInfo> getLocalContentInfo() {
        return mContentsViewController.getLocalContentInfo();
    }

    public int getContentRequestId() {
        return mContentsViewController.getCurrentRequestId();
    }
    /**
     * Rebuilds the local content cache first, so that reloading the top content uses the rebuilt
     * list.
     */
    public void getReconstructLocalCache() {
        mContentsViewController.reconstructLocalCache();
        mContentsViewController.reloadTopContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operation, null);
        // This first controller is replaced again in onResume; it reads mThumbnailProperty, which
        // throws if setThumbnailLayoutProperty was not called first.
        mContentsViewController = new ContentsViewController(view, inflater,
                                                            mThumbnailProperty.storage,
                                                            mSecurityLevel,
                                                            mThumbnailProperty.isCoreCameraApp,
                                                            mThumbnailProperty.thumbnailStateListener,
                                                            getContext());
        View layoutLeft = view.findViewById(R.id.fragment_operation_left_pane);
        View layoutRight = view.findViewById(R.id.fragment_operation_right_pane);
        View layoutRightFn = layoutRight.findViewById(R.id.fragment_operation_right_pane_fn);
        // Cleared so that a recreated view does not keep buttons from the previous one.
        mFnButtonMap.clear();
        mFnButtonMap.put(FnType.DRIVE_MODE, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_drive_mode));
        mFnButtonMap.put(FnType.FOCUS_MODE, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_focus_mode));
        mFnButtonMap.put(FnType.FOCUS_AREA, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_focus_area));
        mFnButtonMap.put(FnType.EV, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_ev));
        mFnButtonMap.put(FnType.ISO, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_iso));
        mFnButtonMap.put(FnType.METERING, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_metering));
        mFnButtonMap.put(FnType.FLASH, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_flash));
        mFnButtonMap.put(FnType.WB, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_white_balance));
        mFnButtonMap.put(FnType.FACE_DETECTION, (FnButtonBase)layoutRightFn.findViewById(R.id.fn_face));
        mFnButtonMap.put(FnType.ASPECT_RATIO, (FnButtonBase) layoutRightFn.findViewById(R.id.fn_aspect_ratio));
        mFnButtonMap.put(FnType.PHOTO_FORMAT, (FnButtonBase) layoutRightFn.findViewById(R.id.fn_photo_format));

        // Flash, aspect ratio and photo format get listeners that first ask
        // SettingAppearanceChecker for a restriction dialog; every other button opens its submenu
        // directly.
        for (Map.Entry<FnType, FnButtonBase> fnButton : mFnButtonMap.entrySet()) {
            if (fnButton.getKey() == FnType.FLASH) {
                fnButton.getValue().setOnClickListener(new FnClickListenerForFlash());
            } else if (fnButton.getKey() == FnType.ASPECT_RATIO) {
                fnButton.getValue().setOnClickListener(new FnClickListenerForAspectRatio());
            } else if (fnButton.getKey() == FnType.PHOTO_FORMAT) {
                fnButton.getValue().setOnClickListener(new FnClickListenerForPhotoFormat());
            } else {
                fnButton.getValue().setOnClickListener(new FnClickListener(fnButton.getKey()));
            }
        }

        // Mode button: haptic tick, then the mode dial is filled and shown.
        layoutLeft.findViewById(R.id.mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HapticFeedback.perform(v);
                onModeSettingsMenuSelected();
            }
        });
        layoutLeft.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFunctionButtonListener.onSettingButtonClicked();
            }
        });
        // Display button: the next display mode is computed from the stored one and handed to the
        // listener. The stored setting is not changed here; the event still logs current as the
        // before value and next as the after value.
        layoutLeft.findViewById(R.id.disp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMode current = CameraProSetting.getInstance().get(CameraSettings.DISPLAY_MODE);
                DisplayMode next = DisplayMode.getNextState(current);
                if (null != mDispButtonSelectListener) {
                    mDispButtonSelectListener.onDispButtonSelected(next);
                }
                new IddSettingEvent().changeLocation(IddUserControl.STANDBY).setting(
                        CameraSettings.DISPLAY_MODE, current, next).send();
            }
        });
        // AF-on toggle. Menus are closed without committing a pending white balance. isChecked
        // already holds the state after the click, so the logged before value is its opposite.
        layoutRight.findViewById(R.id.afon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllMenuWindow(false);
                boolean isAfOn = ((CompoundButton) v).isChecked();
                mFunctionButtonListener.onAfLockChanged(isAfOn ? AutoFocusLock.ON : AutoFocusLock.OFF);

                new IddSettingEvent().changeLocation(IddUserControl.STANDBY).setting(
                        CameraSettings.AUTO_FOCUS_LOCK,
                        isAfOn ? AutoFocusLock.OFF : AutoFocusLock.ON,
                        isAfOn ? AutoFocusLock.ON : AutoFocusLock.OFF).send();
            }
        });
        // AE-lock toggle. Unlike AF-on it leaves open menus in place, and it logs before and after
        // the same way.
        layoutRight.findViewById(R.id.ael).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isMeteringOn = ((CompoundButton) v).isChecked();
                mFunctionButtonListener.onAeLockChanged(isMeteringOn ? AutoExposureLock.ON : AutoExposureLock.OFF);

                new IddSettingEvent().changeLocation(IddUserControl.STANDBY).setting(
                        CameraSettings.AUTO_EXPOSURE_LOCK,
                        isMeteringOn ? AutoExposureLock.OFF : AutoExposureLock.ON,
                        isMeteringOn ? AutoExposureLock.ON : AutoExposureLock.OFF).send();
            }
        });
        ((CompoundButton) layoutRight.findViewById(R.id.lock))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Lock toggle. Because this is a checked-change listener it also fires on programmatic
            // setChecked calls, such as the uncheck in onPause.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Update the enabled state of the controls for the new lock state.
                setEnabledForOtherControls();
                // Passing true lets the lens enable flags decide on their own, since those flags
                // already read the lock toggle and submenu visibility.
                setEnabledForLensControls(true);

                // Update the lock state at photo event
                IddPhotoEvent.Context.setLock(
                        isChecked ? IddLock.ON : IddLock.OFF);
                // Logged with the before value inverted, as for the AF-on and AE-lock toggles.
                new IddSettingEvent().changeLocation(IddUserControl.STANDBY)
                        .setting(IddSettingKey.LOCK)
                        .before(isChecked ? IddLock.OFF : IddLock.ON)
                        .after(isChecked ? IddLock.ON : IddLock.OFF)
                        .send();
            }
        });
        // Opens the lens overlay with the zoom dial closed; changeToLayoutPattern(ZOOMING) is the
        // path that opens it with the dial expanded.
        layoutLeft.findViewById(R.id.lens).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLensSettingsMenuSelected(false);
            }
        });

        // Only the recycler layout is prepared here; adapters are attached each time a submenu
        // opens.
        setupSubmenu(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the paused flag and the capture bookkeeping, so the first queue size reported
        // after resuming is treated as new.
        mIsPaused = false;
        mLastCaptureRequestId = 0;
        mIsSnapshotSaving = false;

        // The local content list is copied before the old controller is released, then handed to
        // the new one, so thumbnails survive a pause.
        List<Content.ContentInfo> localContents = null;
        if (mContentsViewController != null) {
            localContents = new LinkedList<>();
            localContents.addAll(mContentsViewController.getLocalContentInfo());
            mContentsViewController.release();
        }

        // A new controller is built on every resume, against the current view; getView() must be
        // non-null here.
        mContentsViewController = new ContentsViewController(getView(), getLayoutInflater(),
                mThumbnailProperty.storage,
                mSecurityLevel,
                mThumbnailProperty.isCoreCameraApp,
                mThumbnailProperty.thumbnailStateListener,
                getContext());
        if (localContents != null){
            mContentsViewController.getLocalContentInfo().addAll(localContents);
        }
        // setup has to run before reload so the new controller is bound to the view it will fill.
        mContentsViewController.setup(getView(), getLayoutInflater());
        mContentsViewController.reload();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unchecking the lock fires its checked-change listener only if it was checked, which
        // re-enables controls and logs the lock being turned off.
        View view = getView();
        if (view != null) {
            // Release lock button when paused.
            ((CompoundButton) view.findViewById(R.id.fragment_operation_right_pane)
                    .findViewById(R.id.lock)).setChecked(false);
        }

        // Set before hideAllMenuWindow so hideSubmenu passes visible = false to the preview
        // overlay listener.
        mIsPaused = true;
        // Commits the picked white balance if the white balance submenu is the one open.
        hideAllMenuWindow();
        mContentsViewController.remove();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, methods that use the contents controller without a null check must not be
        // called until onCreateView runs again.
        if (mContentsViewController != null) {
            mContentsViewController.release();
            mContentsViewController = null;
        }
    }

    /**
     * Shows both overlay views and arms them. The first ACTION_DOWN on either one reports the main
     * dial as released and hides both overlays again.
     */
    public void enableMainDialReleaseChecker() {
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    onMainDialReleased();
                }
                // Returning false leaves the touch unconsumed by this listener, so the overlay
                // view still handles it normally.
                return false;
            }
        };
        for (View targetView : findMainDialReleaseCheckViews()) {
            targetView.setVisibility(View.VISIBLE);
            targetView.setOnTouchListener(onTouchListener);
        }
    }

    /**
     * Hides the overlays without telling the release listener.
     */
    public void stopMainDialReleaseCheck() {
        for (View targetView : findMainDialReleaseCheckViews()) {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty list without a view, so callers simply loop over nothing.
     */
    private List<View> findMainDialReleaseCheckViews() {
        View view = getView();
        if (view == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(view.findViewById(R.id.fragment_operation_overlay_except_right),
                view.findViewById(R.id.right_pane_overlay_except_first_dial));
    }

    /**
     * The listener is notified before the overlays are hidden; both steps run even if no listener
     * is set.
     */
    private void onMainDialReleased() {
        if (mMainDialReleaseListener != null) {
            mMainDialReleaseListener.onReleased();
        }
        for (View targetView : findMainDialReleaseCheckViews()) {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Update thumbnail.
     *
     * @param requestId the content loading request id for a thumbnail that is already prepared.
     * @param uri the content uri for the thumbnail.
     */
    public void updateThumbnail(final int requestId, final Uri uri) {
        // requestId should be one returned by prepareThumbnailId, which created the empty frame
        // this content fills.
        mContentsViewController.addContent(requestId, uri);
    }

    /**
     * Update thumbnail with bitmap.
     *
     * @param requestId the content loading request id for a thumbnail that is already prepared.
     * @param thumb the thumbnail that is used for the contents preview image.
     */
    public void updateThumbnail(int requestId, Bitmap thumb) {
        // Shows a temporary bitmap in the frame for requestId until the content for its uri
        // arrives.
        mContentsViewController.setTemporaryThumbnail(requestId, thumb);
    }

    /**
     * Prepare content frame.
     *
     * @return thumbnail loading request id.
     */
    public int prepareThumbnailId() {
        // Call this first; the id it returns ties the later updateThumbnail calls to the frame
        // created here.
        return mContentsViewController.createEmptyContentFrame();
    }

    /**
     * Apply settings to the views.
     * @param settings the settings to be applied.
     */
    public void applySettingsToViews(CameraSettingsHolder settings) {
        // Applies each listed key in turn; every call also refreshes the matching function button
        // icon, text and description. Shutter speed is not in this list and is applied only
        // through the list overload.
        applySettingsToViews(settings, CommonSettings.CAPTURING_MODE.getName());
        applySettingsToViews(settings, CommonSettings.CAMERA_ID.getName());
        applySettingsToViews(settings, CameraSettings.ISO.getName());
        applySettingsToViews(settings, CameraSettings.DRIVE_MODE.getName());
        applySettingsToViews(settings, CameraSettings.HDR.getName());
        applySettingsToViews(settings, CameraSettings.METERING.getName());
        applySettingsToViews(settings, CameraSettings.WHITE_BALANCE.getName());
        applySettingsToViews(settings, CameraSettings.FLASH.getName());
        applySettingsToViews(settings, CameraSettings.ZOOM_RATIO.getName());
        applySettingsToViews(settings, CameraSettings.FOCUS_MODE.getName());
        applySettingsToViews(settings, CameraSettings.AUTO_FOCUS_LOCK.getName());
        applySettingsToViews(settings, CameraSettings.FOCUS_AREA.getName());
        applySettingsToViews(settings, CameraSettings.AUTO_EXPOSURE_LOCK.getName());
        applySettingsToViews(settings, CameraSettings.FOCUS_DISTANCE.getName());
        applySettingsToViews(settings, CameraSettings.WB_EXTENSION_DATA.getName());
        applySettingsToViews(settings, CameraSettings.EV.getName());
        applySettingsToViews(settings, CameraSettings.FACE_DETECTION.getName());
        applySettingsToViews(settings, CameraSettings.ASPECT_RATIO.getName());
        applySettingsToViews(settings, CameraSettings.PHOTO_FORMAT.getName());
    }

    /**
     * Apply settings to the views.
     * @param settings the settings to be applied.
     * @param names the settings to be applied.
     */
    public void applySettingsToViews(CameraSettingsHolder settings, List<String> names) {
        // Keys not handled by the per-key method do nothing there, so any subset of names can be
        // passed.
        for (String key : names) {
            applySettingsToViews(settings, key);
        }
    }

    /**
     * Apply the storage state to the views.
     * @param storageType the storage type of which the state changed.
     * @param storageState the storage state to be applied.
     */
    public void applyStorageStateToUi(StorageType storageType, StorageState storageState) {
        //Update UI
        setEnabledForManualControls(true);
    }

    /**
     * Hide all menu windows.
     */
    public void hideAllMenuWindow() {
        // Commits a pending white balance only when the white balance submenu is the one open.
        hideAllMenuWindow(mCurrentFnType == FnType.WB);
    }

    /**
     * Closes the submenu, the mode dial and the lens overlay in that order; the flag only affects
     * the submenu.
     */
    private void hideAllMenuWindow(boolean shouldChangeWbIfNeeded) {
        hideSubmenu(shouldChangeWbIfNeeded);
        hideModeDial();
        hideLensMenu();
    }

    /**
     * Hide Mode dial menu.
     */
    public void hideModeDial() {
        // No-op without a view.
        View view = getView();
        if (view != null) {
            ((ModeDial)view.findViewById(R.id.mode_dial)).hide();
        }
    }

    /**
     * Hide Lens menu.
     */
    public void hideLensMenu() {
        // No-op without a view.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.fragment_operation_overlay_lens).setVisibility(View.GONE);
        }
    }

    /**
     * Check if lens menu is shown or not.
     * @return true if the lens menu is shown.
     */
    public boolean isLensMenuShown() {
        // INVISIBLE counts as shown here; only GONE means hidden.
        if (getView() == null) {
            return false;
        }
        return !(getView().findViewById(R.id.fragment_operation_overlay_lens)
                .getVisibility() == View.GONE);
    }

    /**
     * Hide submenu.
     */
    public void hideSubmenu() {
        // Closes without committing the picked white balance.
        hideSubmenu(false);
    }

    /**
     * Closes the submenu. With shouldChangeWbIfNeeded set it also writes the picked white balance,
     * its custom ratio and its AB/GM offset to the settings, and resets the submenu stage to
     * NONE/SELECT.
     */
    private void hideSubmenu(boolean shouldChangeWbIfNeeded) {
        if (CamLog.DEBUG) {
            CamLog.d("invoke");
        }

        View view = getView();
        if (view != null) {
            // The EV slider and ISO picker inside the overlay are disabled on close; their setup
            // methods enable them again when the submenu reopens.
            View submenuView = view.findViewById(R.id.fragment_operation_overlay_submenu);
            if (submenuView != null) {
                submenuView.setVisibility(View.GONE);
                SeekBar seekBar = (SeekBar) submenuView.findViewById(R.id.slider);
                if (seekBar != null) {
                    seekBar.setEnabled(false);
                }
                DialPicker picker = (DialPicker) submenuView.findViewById(R.id.picker);
                if (picker != null) {
                    picker.setEnabled(false);
                }
            }
            // Re-applying the current pattern recomputes every enable state now that
            // isSubmenuVisible returns false.
            changeToLayoutPattern(mCurrentLayoutPattern);
            // Run once and cleared, so a close action set by one submenu cannot fire when a later
            // one closes.
            if (mSubmenuCloseAction != null) {
                mSubmenuCloseAction.run();
                mSubmenuCloseAction = null;
            }
            // Visible is false while paused; the two true flags request animation and a data
            // update.
            mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(!mIsPaused, true, true);
        }

        // The commit runs even without a view, as long as a listener exists and a white balance
        // was picked.
        if (shouldChangeWbIfNeeded && mFunctionButtonListener != null && mSelectedWhiteBalance != null) {
            // update white balance setting and save it.
            mFunctionButtonListener.onItemSelected(CameraSettings.WHITE_BALANCE,
                                                    mSelectedWhiteBalance);
            // The custom ratio is saved only for a custom white balance whose ratio changed. The
            // AB/GM pair is then stored as {mPositionX, -mPositionY}; for example A3 and G2 on the
            // palette are stored as {3, -2}, which updateAbGmView flips back.
            String currentWb = mSelectedWhiteBalance.getValue();
            WbExtensionData data = new WbExtensionData(CameraProSetting.getInstance()
                    .get(CameraSettings.WB_EXTENSION_DATA));
            // if custom WB is changed, save custom WB data.
            if (WhiteBalance.isWhiteBalanceCustom(mSelectedWhiteBalance)
                    && mWbRatio != null && !Arrays.equals(data.getCustomRatio(currentWb), mWbRatio)) {
                data.setCustomRatio(currentWb, mWbRatio);
            }
            // Ab&Gm
            data.setAbGmValue(currentWb, new int[]{mPositionX, -mPositionY});
            // The whole extension data object is written back, so ratio and AB/GM changes are
            // saved together.
            CameraProSetting.getInstance().set(CameraSettings.WB_EXTENSION_DATA, data);

            mFunctionButtonListener.onCustomWbStopped();
        }

        // Resetting the stage fires onModalMenuClosed if the submenu was in the fetch, confirm or
        // fail stage.
        setSubmenuType(FnType.NONE, WbSubmenuType.SELECT);
    }

    /**
     * Back the submenu.
     */
    public void backSubmenu() {
        // The field is cleared before the action runs, so an action that installs a new back
        // action (as showWbDataFetch does) keeps it.
        if (mSubmenuBackAction != null) {
            Runnable backup = mSubmenuBackAction;
            mSubmenuBackAction = null;
            backup.run();
        }
    }

    /**
     * @return is submenu visible.
     */
    public boolean isSubmenuVisible() {
        // Only VISIBLE counts; INVISIBLE or GONE, or having no view, reads as not visible.
        View view = getView();
        if (view != null) {
            View submenuView = view.findViewById(R.id.fragment_operation_overlay_submenu);
            if (submenuView != null && submenuView.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set thumbnail layout property.
     * @param storage the storage instance.
     * @param isCoreCameraApp true if the caller is the core application.
     * @param thumbnailStateListener the listener for thumbnail state.
     */
    public void setThumbnailLayoutProperty(Storage storage, boolean isCoreCameraApp,
                                           ContentPallet.ThumbnailStateListener thumbnailStateListener) {
        // A new holder is created on each call, so later changes take effect the next time the
        // contents controller is built.
        mThumbnailProperty = new ThumbnailProperty();
        mThumbnailProperty.storage = storage;
        mThumbnailProperty.isCoreCameraApp = isCoreCameraApp;
        mThumbnailProperty.thumbnailStateListener = thumbnailStateListener;
    }

    public void setSecurityLevel(ContentLoader.SecurityLevel level) {
        mSecurityLevel = level;
    }

    public void setStorage(Storage storage) {
        mStorage = storage;
    }

    public void setMainDialReleaseListener(MainDialReleaseListener listener) {
        mMainDialReleaseListener = listener;
    }

    /**
     * Acts only while the progress view is GONE. Intermediate progress never brings it up, the
     * last progress shows it, and the animation runs only when requested, with interval as its
     * duration. Once shown, further calls do nothing until it is hidden.
     */
    public void showCaptureProgress(int interval, boolean isLastProgress, boolean animation,
            CaptureProgressCircleView.AnimationProgressListener listener) {
        // The first lookup inflates the view from its stub if it has not been inflated yet.
        CaptureProgressView view = findOrInflateViewById(
                R.id.fragment_operation_overlay_capture_progress);
        if (view != null && view.getVisibility() == View.GONE) {
            if (!isLastProgress) {
                // not show if it's not shown yet
                return;
            }
            view.setVisibility(View.VISIBLE);
            if (!animation) {
                return;
            }
            view.setAnimationProgressListener(listener);
            view.setDuration(interval);
            view.startAnimation();
        }
    }

    public void hideCaptureProgressView() {
        CaptureProgressView view = findOrInflateViewById(
                R.id.fragment_operation_overlay_capture_progress);
        // Detaches the listener and cancels the animation before hiding, and does nothing when
        // already GONE.
        if (view != null && view.getVisibility() != View.GONE) {
            view.setAnimationProgressListener(null);
            view.cancelAnimation();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The lookup can inflate the progress stub as a side effect.
     */
    public boolean isCaptureProgressViewShown() {
        CaptureProgressView view = findOrInflateViewById(
                R.id.fragment_operation_overlay_capture_progress);
        if (view != null && view.getVisibility() != View.GONE) {
            return true;
        }
        return false;
    }

    /**
     * A request counts only if the queue size grew. For example, last 0 and queue 1 turns saving
     * on and stores 1; a repeated call with 1 is ignored.
     */
    public void onCaptureRequestDone(int queueSize) {
        if (mLastCaptureRequestId < queueSize) {
            mIsSnapshotSaving = true;
            // Re-applies the current pattern so controls that read mIsSnapshotSaving are
            // recomputed.
            changeToLayoutPattern(mCurrentLayoutPattern);
            mLastCaptureRequestId = queueSize;
        }
    }

    /**
     * Uses <= so the store matching the last request clears the flag: after
     * onCaptureRequestDone(1), onStoreFinished(1) passes, while a stale onStoreFinished(0) is
     * ignored.
     */
    public void onStoreFinished(int queueSize) {
        if (mLastCaptureRequestId <= queueSize) {
            mIsSnapshotSaving = false;
            changeToLayoutPattern(mCurrentLayoutPattern);
            mLastCaptureRequestId = queueSize;

            // The aspect ratio items depend on the saving flag, so an open submenu is refreshed.
            updateSubMenu();
        }
    }

    /**
     * Asks the current adapter to recompute the aspect ratio items and redraws every row; does
     * nothing when no adapter is attached.
     */
    private void updateSubMenu() {
        View root = getView();
        if (root == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.submenu_recycler_view);
        SubmenuAdapter adapter = (SubmenuAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItemSeletability(CameraSettings.ASPECT_RATIO);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The new pattern is stored before the view check. previousId lets ZOOMING open the lens
     * overlay only when it is entered, not on repeated ZOOMING calls.
     */
    public void changeToLayoutPattern(LayoutPattern patternId) {
        LayoutPattern previousId = mCurrentLayoutPattern;
        mCurrentLayoutPattern = patternId;
        View view = getView();
        if (view == null) {
            return;
        }
        switch (patternId) {
            // PREVIEW also hides the capture progress, then falls through to the same enabling as
            // a countdown; changeSelftimerIcon picks the countdown or normal drive icon from the
            // pattern.
            case PREVIEW:
                hideCaptureProgressView();
                // fall through
            case SELFTIMER_COUNTING_DOWN:
                view.setEnabled(true);
                setEnabledForAllControls();
                changeSelftimerIcon(patternId);
                break;
            // The root is disabled, but child states are still recomputed for when it is enabled
            // again.
            case WAITING_PREVIEW:
                view.setEnabled(false);
                setEnabledForAllControls();
                break;
            // Buttons and lens controls are shut off; the manual dials stay usable only in
            // AUTO_FOCUS_LOCK.
            case FOCUS_LOCK:
            case AUTO_FOCUS_LOCK:
            case CAPTURING:
            case BURST_CAPTURING:
                view.setEnabled(true);
                setEnabledForOtherControls();
                setEnabledForManualControls(patternId == LayoutPattern.AUTO_FOCUS_LOCK);
                setEnabledForLensControls(false);
                break;
            // Only the root is disabled; child enable states are left as they were.
            case FOCUS_CANCELING:
            case FOCUS_SEARCHING:
            case AUTO_FOCUS_SEARCHING:
                view.setEnabled(false);
                break;
            // The lens overlay opens with the zoom dial expanded only on entry into zooming.
            case ZOOMING:
                view.setEnabled(false);
                setEnabledForLensControls(true);
                if (previousId != LayoutPattern.ZOOMING) {
                    onLensSettingsMenuSelected(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Submenu item taps are honoured only in these three patterns.
     */
    private boolean isShutterReady() {
        return LayoutPattern.PREVIEW == mCurrentLayoutPattern
                || LayoutPattern.AUTO_FOCUS_LOCK == mCurrentLayoutPattern
                || LayoutPattern.FOCUS_LOCK == mCurrentLayoutPattern;
    }

    /**
     * Runs the per-group checks with no extra lock, so each group's own conditions decide.
     */
    private void setEnabledForAllControls() {
        setEnabledForOtherControls();
        setEnabledForManualControls(true);
        setEnabledForLensControls(true);
    }

    /**
     * Recomputes the function buttons, left pane, lock toggle and thumbnail from the lock and
     * AF-on toggles, submenu visibility and the current pattern.
     */
    private void setEnabledForOtherControls() {
        boolean isLocked = isLocked();
        boolean isAfOn = isAfOn();
        boolean isSubmenuVisible = isSubmenuVisible();
        boolean isSelfTimerCountingDown = mCurrentLayoutPattern
                == LayoutPattern.SELFTIMER_COUNTING_DOWN;
        // Capturing covers FOCUS_LOCK but not AUTO_FOCUS_LOCK.
        boolean isCapturing = mCurrentLayoutPattern == LayoutPattern.FOCUS_LOCK
                || mCurrentLayoutPattern == LayoutPattern.CAPTURING
                || mCurrentLayoutPattern == LayoutPattern.BURST_CAPTURING;

        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        for (FnType fnType : mFnButtonMap.keySet()) {
            updateFnButtonEnabled(fnType, cameraProSetting, isCapturing, isLocked, isAfOn,
                    isSubmenuVisible, isSelfTimerCountingDown);
        }

        // The left pane needs every condition clear.
        setLeftPanelEnabled(!isLocked && !isAfOn && !isSubmenuVisible
                && !isSelfTimerCountingDown && !isCapturing);
        // The lock toggle ignores its own state and AF-on, so the user can always turn the lock
        // off again.
        setLockEnabled(!isSubmenuVisible && !isSelfTimerCountingDown && !isCapturing);
        // The thumbnail stays usable while AF-on is checked.
        setThumbnailEnabled(!isLocked && !isSubmenuVisible && !isSelfTimerCountingDown
                && !isCapturing);
    }

    private void setLeftPanelEnabled(boolean enabled) {
        View view = getView();
        if (view == null) {
            return;
        }
        View layoutLeft = view.findViewById(R.id.fragment_operation_left_pane);
        layoutLeft.findViewById(R.id.mode).setEnabled(enabled);
        layoutLeft.findViewById(R.id.menu).setEnabled(enabled);
        layoutLeft.findViewById(R.id.disp).setEnabled(enabled);
        layoutLeft.findViewById(R.id.lens).setEnabled(enabled);
    }

    /**
     * Dimmed to 40% alpha when disabled, with its label following.
     */
    private void setLockEnabled(boolean enabled) {
        View view = getView();
        if (view == null) {
            return;
        }
        View layoutRight = view.findViewById(R.id.fragment_operation_right_pane);
        View lock = layoutRight.findViewById(R.id.lock);
        View lockLabel = layoutRight.findViewById(R.id.lock_label);
        lock.setEnabled(enabled);
        lock.setAlpha(enabled ? 1.0f : 0.4f);
        lockLabel.setEnabled(enabled);
    }

    /**
     * Uses the contents controller unguarded, so it must exist whenever a view does.
     */
    private void setThumbnailEnabled(boolean enabled) {
        View view = getView();
        if (view == null) {
            return;
        }
        if (enabled) {
            mContentsViewController.enableClick();
            view.findViewById(R.id.contents_container).setAlpha(1.0f);
        } else {
            mContentsViewController.disableClick();
            view.findViewById(R.id.contents_container).setAlpha(0.4f);
        }
    }

    /**
     * Enables the auto panel, the shutter speed, ISO and EV controls, and the AF-on and AE-lock
     * toggles. Each view's state is combined with lockState and with submenu visibility.
     */
    private void setEnabledForManualControls(boolean lockState) {
        View view = getView();
        if (view == null) {
            return;
        }

        View layoutRight = view.findViewById(R.id.fragment_operation_right_pane);
        View ss = layoutRight.findViewById(R.id.fragment_operation_right_pane_ctrl_ss);
        View iso = layoutRight.findViewById(R.id.fragment_operation_right_pane_ctrl_iso);
        View ev = layoutRight.findViewById(R.id.fragment_operation_right_pane_ctrl_ev);
        // views and states below are paired by index and must keep the same length and order;
        // there are 17 entries in each.
        View[] views = new View[]{
                layoutRight.findViewById(R.id.fragment_operation_right_pane_ctrl_auto),
                ss.findViewById(R.id.title),
                ss.findViewById(R.id.picker),
                ss.findViewById(R.id.arrow_left_button),
                ss.findViewById(R.id.arrow_right_button),
                iso.findViewById(R.id.title),
                iso.findViewById(R.id.picker),
                iso.findViewById(R.id.arrow_left_button),
                iso.findViewById(R.id.arrow_right_button),
                ev.findViewById(R.id.title),
                ev.findViewById(R.id.slider),
                ev.findViewById(R.id.arrow_left_button),
                ev.findViewById(R.id.arrow_right_button),
                ev.findViewById(R.id.minus),
                ev.findViewById(R.id.plus),
                layoutRight.findViewById(R.id.afon),
                layoutRight.findViewById(R.id.ael)
        };

        // A self-timer countdown disables everything in this group.
        boolean isSelfTimerCountingDown = mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN;

        CameraProSetting setting = CameraProSetting.getInstance();
        CapturingMode mode = setting.get(CommonSettings.CAPTURING_MODE);
        CameraId cameraId = setting.getCurrentCameraId();
        Iso currentIso = setting.get(CameraSettings.ISO);
        ShutterSpeed currentShutterSpeed = setting.get(CameraSettings.SHUTTER_SPEED);
        FocusMode focusMode = setting.get(CameraSettings.FOCUS_MODE);
        // EV controls need manual mode and are blocked in MANUAL_M with a fixed ISO. For example,
        // MANUAL_M with ISO AUTO enables them, and MANUAL_M with a fixed ISO disables them.
        boolean isManualEnabled = !isSelfTimerCountingDown && mode.isManual()
                && !(mode.getLayoutMode() == CapturingMode.MANUAL_M && currentIso != Iso.ISO_AUTO);
        // A full or read-only save destination blocks the AF-on toggle.
        boolean isFull = false;
        StorageType type = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION)
                .getType();
        StorageState state = mStorage.getCurrentState(type);
        if (state == StorageState.FULL || state == StorageState.READ_ONLY) {
            isFull = true;
        }
        // Order: auto panel (never enabled), 8 shutter speed and ISO views, 6 EV views, AF-on
        // (manual mode, not MF, storage writable) and AE-lock (manual mode, ISO or shutter speed
        // on auto, and supported by the platform for the current camera).
        boolean[] states = new boolean[]{
                false,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                !isSelfTimerCountingDown,
                isManualEnabled,
                isManualEnabled,
                isManualEnabled,
                isManualEnabled,
                isManualEnabled,
                isManualEnabled,
                !isSelfTimerCountingDown && mode.isManual() && (focusMode != FocusMode.MF && !isFull),
                !isSelfTimerCountingDown && mode.isManual() && (currentIso == Iso.ISO_AUTO
                        || currentShutterSpeed == ShutterSpeed.AUTO)
                        && PlatformCapability.isAeLockAvailable(cameraId)
        };

        boolean isSubmenuVisible = isSubmenuVisible();
        // Any visible submenu, or lockState false, disables every view in the group.
        for (int i = 0; i < views.length; i++) {
            views[i].setEnabled(lockState && !isSubmenuVisible && states[i]);
        }
    }

    /**
     * Enables the three lens buttons, the zoom dial toggle and the arc. The lens buttons also need
     * no snapshot to be saving, while the toggle and arc do not.
     */
    private void setEnabledForLensControls(boolean lockState) {
        View view = getView();
        if (view == null) {
            return;
        }
        View zoom = view.findViewById(R.id.fragment_operation_overlay_lens);
        View[] views = new View[]{
                zoom.findViewById(R.id.lens_tele),
                zoom.findViewById(R.id.lens_wide),
                zoom.findViewById(R.id.lens_ultra_wide),
                zoom.findViewById(R.id.open_close),
                zoom.findViewById(R.id.arc)
        };

        // A visible submenu is treated like the lock here.
        boolean isLocked = isLocked() || isSubmenuVisible();
        boolean isSelfTimerCountingDown = mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN;

        boolean[] flags = new boolean[]{
                !isLocked && !isSelfTimerCountingDown && !mIsSnapshotSaving,
                !isLocked && !isSelfTimerCountingDown && !mIsSnapshotSaving,
                !isLocked && !isSelfTimerCountingDown && !mIsSnapshotSaving,
                !isLocked && !isSelfTimerCountingDown,
                !isLocked && !isSelfTimerCountingDown
        };
        // Views that cannot be found are skipped.
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setEnabled(lockState && flags[i]);
            }
        }
    }

    /**
     * Updates the views tied to one setting key. This includes the AF-on and AE-lock toggles;
     * AF-on shows checked only when the lock is ON and the focus mode is an AF mode. Those toggles
     * use click listeners, so setting their checked state here does not send the change back to
     * the listener.
     */
    private void applySettingsToViews(CameraSettingsHolder settings, String key) {
        View view = getView();
        if (view == null) {
            return;
        }
        View layoutLeft = view.findViewById(R.id.fragment_operation_left_pane);
        View layoutRight = view.findViewById(R.id.fragment_operation_right_pane);

        // Memory recall modes show the memory recall icon instead of their own mode icon.
        if (CommonSettings.CAPTURING_MODE.getName().equals(key)) {
            int modeIconId = settings.getCapturingMode().isMemoryRecall() ?
                    CameraSettingResource.getMrModeIconResId() :
                    CameraSettingResource.getModeIconResId(settings.getCapturingMode());
            // A mode without an icon (-1: the one-shot modes) shows none.
            ((ImageView) layoutLeft.findViewById(R.id.mode))
                    .setImageResource(modeIconId == -1 ? 0 : modeIconId);
            // Picks the right-pane control group: the auto panel for non-manual layouts, EV for
            // MANUAL_P and shutter speed for any other manual layout.
            if (!settings.getCapturingMode().getLayoutMode().isManual()) {
                toggleMainControls(R.id.fragment_operation_right_pane_ctrl_auto);
            } else if (settings.getCapturingMode().getLayoutMode() == CapturingMode.MANUAL_P) {
                toggleMainControls(R.id.fragment_operation_right_pane_ctrl_ev);
            } else {
                toggleMainControls(R.id.fragment_operation_right_pane_ctrl_ss);
            }
        } else if (CommonSettings.CAMERA_ID.getName().equals(key)) {
            // The lens label shows the focal length text for the sensor of the new camera, and the
            // zoom arc takes that camera's range and labels.
            String sensorName = PlatformCapability.getSensorName(settings.getCameraId());
            ((TextView) layoutLeft.findViewById(R.id.lens)
                    .findViewById(R.id.label))
                    .setText(getString(CameraSensorInfo.getFocalLengthTextId(sensorName)));
            View lensMenu = view.findViewById(R.id.fragment_operation_overlay_lens);
            final ZoomRuler arc = (ZoomRuler) lensMenu.findViewById(R.id.arc);
            if (arc != null) {
                arc.setZoomRange(settings.getCameraId());
                arc.setLabels(settings.getCameraId());
            }
        } else if (CameraSettings.SHUTTER_SPEED.getName().equals(key)) {
            // AE-lock and EV enabling depend on shutter speed and ISO, so both keys recompute the
            // manual controls; they read from CameraProSetting, not from the holder.
            setEnabledForManualControls(true);
        } else if (CameraSettings.ISO.getName().equals(key)) {
            setEnabledForManualControls(true);
        } else if (CameraSettings.ZOOM_RATIO.getName().equals(key)) {
            // The zoom ratio is mapped to an arc step through ZoomStep.
            View lensMenu = view.findViewById(R.id.fragment_operation_overlay_lens);
            final ArcRuler arc = (ArcRuler) lensMenu.findViewById(R.id.arc);
            if (arc != null) {
                arc.setProgress(ZoomStep.getZoomStep(settings.getZoomRatio()));
            }
        } else if (CameraSettings.AUTO_FOCUS_LOCK.getName().equals(key)) {
            ((ToggleButton) layoutRight.findViewById(R.id.afon))
                    .setChecked(settings.getAutoFocusLock() == AutoFocusLock.ON
                            && settings.getFocusMode().isAf());
        } else if (CameraSettings.AUTO_EXPOSURE_LOCK.getName().equals(key)) {
            ((ToggleButton) layoutRight.findViewById(R.id.ael))
                    .setChecked(settings.getAutoExposureLock() == AutoExposureLock.ON);
        } else if (CameraSettings.FOCUS_DISTANCE.getName().equals(key)) {
            // The seek bar may be absent until showMfSlider has inflated its container, hence the
            // null check.
            SeekBar slider = (SeekBar)view.findViewById(R.id.submenu_mf_slider_seek_bar);
            if (slider != null) {
                slider.setProgress(FocusDistance.calculateFocusStep(
                        settings.getCameraId(), settings.getFocusDistance()));
            }
        }
        // Every key goes through both button updates; each one ignores keys it does not handle.
        updateFnButtonIcon(settings, key);
        updateFnButtonText(settings, key);
    }

    /**
     * Maps an icon-type key to its button and value; EV and ISO buttons show text instead and are
     * handled in updateFnButtonText.
     */
    private void updateFnButtonIcon(CameraSettingsHolder settings, String key) {
        FnButtonBase button = null;
        UserSettingValue target = null;
        CameraSettings.Key settingKey = null;
        if (CameraSettings.DRIVE_MODE.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.DRIVE_MODE);
            target = settings.getDriveMode();
            settingKey = CameraSettings.DRIVE_MODE;
        } else if (CameraSettings.FOCUS_MODE.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.FOCUS_MODE);
            target = settings.getFocusMode();
            settingKey = CameraSettings.FOCUS_MODE;
        } else if (CameraSettings.FOCUS_AREA.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.FOCUS_AREA);
            target = settings.getFocusArea();
            settingKey = CameraSettings.FOCUS_AREA;
        } else if (CameraSettings.METERING.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.METERING);
            target = settings.getMetering();
            settingKey = CameraSettings.METERING;
        } else if (CameraSettings.FLASH.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.FLASH);
            target = settings.getFlash();
            settingKey = CameraSettings.FLASH;
        } else if (CameraSettings.WHITE_BALANCE.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.WB);
            target = settings.getWhiteBalance();
            settingKey = CameraSettings.WHITE_BALANCE;
        } else if (CameraSettings.FACE_DETECTION.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.FACE_DETECTION);
            target = settings.getFaceDetection();
            settingKey = CameraSettings.FACE_DETECTION;
        } else if (CameraSettings.ASPECT_RATIO.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.ASPECT_RATIO);
            target = settings.getAspectRatio();
            settingKey = CameraSettings.ASPECT_RATIO;
        } else if (CameraSettings.PHOTO_FORMAT.getName().equals(key)) {
            button = mFnButtonMap.get(FnType.PHOTO_FORMAT);
            target = settings.getPhotoFormat();
            settingKey = CameraSettings.PHOTO_FORMAT;
        }

        // When a button is matched, target is non-null only if the holder returns a value for that
        // key.
        if (button != null) {
            button.setIcon(target.getIconId());
            updateFnButtonDescription(button, settingKey, target);
        }
    }

    /**
     * ISO also refreshes the EV button, because the EV text depends on ISO in MANUAL_M. White
     * balance and its extension data both refresh the AB/GM text, and photo format only refreshes
     * the description.
     */
    private void updateFnButtonText(CameraSettingsHolder settings, String key) {
        if (CameraSettings.EV.getName().equals(key)) {
            FnButton button = (FnButton)mFnButtonMap.get(FnType.EV);
            updateEvFnButtonText(button, settings);
            updateFnButtonDescription(button, CameraSettings.EV, settings.getEv());
        } else if (CameraSettings.ISO.getName().equals(key)) {
            FnButton button = (FnButton)mFnButtonMap.get(FnType.ISO);
            if (button != null) {
                button.setTextId(settings.getIso().getTextId());
                updateFnButtonDescription(button, CameraSettings.ISO, settings.getIso());
            }

            button = (FnButton)mFnButtonMap.get(FnType.EV);
            if (null != button) {
                updateEvFnButtonText(button, settings);
                updateFnButtonDescription(button, CameraSettings.EV, settings.getEv());
            }
        } else if (CameraSettings.WHITE_BALANCE.getName().equals(key)
                || CameraSettings.WB_EXTENSION_DATA.getName().equals(key)) {
            WhiteBalanceFnButton button = (WhiteBalanceFnButton) mFnButtonMap.get(FnType.WB);
            updateWbFnButtonText(button, settings);
        } else if (CameraSettings.PHOTO_FORMAT.getName().equals(key)) {
            FnButton button = (FnButton)mFnButtonMap.get(FnType.PHOTO_FORMAT);
            updateFnButtonDescription(button, CameraSettings.PHOTO_FORMAT, settings.getPhotoFormat());
        }
    }

    private void updateEvFnButtonText(final FnButton button, final CameraSettingsHolder settings) {
        CapturingMode mode = settings.getCapturingMode();
        Iso iso = settings.getIso();
        // In manual M mode with a manual ISO value, the EV.ZERO text is shown
        // instead of the real EV value.
        if (mode.getLayoutMode() == CapturingMode.MANUAL_M && iso != Iso.ISO_AUTO) {
            button.setTextId(Ev.ZERO.getTextId());
        } else {
            button.setTextId(settings.getEv().getTextId());
        }
    }

    /**
     * The stored G/M value is negated for display. Stored {2, -3} shows A2 and G3; stored {-1, 0}
     * shows B1 with no G/M text; {0, 0} shows the icon alone.
     */
    private void updateWbFnButtonText(final WhiteBalanceFnButton button, final CameraSettingsHolder settings) {
        String abText, gmText, strAb, strGm;
        int[] abgmValue = settings.getAbGm();
        int ab = abgmValue[0];
        int gm = -abgmValue[1];
        if(ab == 0 && gm == 0) {
            button.setType(FnButtonBase.Type.ICON);
        } else {
            button.setType(FnButtonBase.Type.ICON_WITH_VALUE);

            if (ab > 0) {
                strAb = "A" + ab;
                abText = strAb;
            } else if(ab == 0) {
                abText = null;
            } else {
                strAb = "B" + (-ab);
                abText = strAb;
            }

            if (gm > 0) {
                strGm = "G" + gm;
                gmText = strGm;
            } else if(gm == 0) {
                gmText = null;
            } else {
                strGm = "M" + (-gm);
                gmText = strGm;
            }
            button.setAbGmText(abText, gmText);
        }
    }

    /**
     * The description is the setting title, a space, then the value text, or a not-configurable
     * text when the button is not ENABLED.
     */
    private void updateFnButtonDescription(FnButtonBase fnButton, CameraSettings.Key key, UserSettingValue userSettingValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(CameraSettingResource.getTitleTextId(key)));
        sb.append(" ");
        if (fnButton.getAppearance() == SettingAppearance.ENABLED) {
            // Aspect ratio reads the resolution text for the current capturing mode and camera
            // instead of the ratio's own text.
            if (userSettingValue instanceof AspectRatio) {
                sb.append(getString(Resolution.getValueFromAspectRatio(CameraProSetting.getInstance()
                                .get(CommonSettings.CAPTURING_MODE),
                        CameraProSetting.getInstance().getCurrentCameraId(), (AspectRatio) userSettingValue).getTextId()));
            } else {
                sb.append(getString(userSettingValue.getTextId()));
            }
        } else {
            sb.append(getString(R.string.photopro_strings_accessibility_not_configurable_txt));
        }
        fnButton.setContentDescription(sb.toString());
    }

    /**
     * The drive mode button stays enabled during a countdown so tapping it can cancel the timer.
     * Any capture, lock, AF-on, open submenu or countdown disables the others, EV is disabled in
     * MANUAL_P, and otherwise SettingAppearanceChecker decides.
     */
    private void updateFnButtonEnabled(FnType fnType, CameraProSetting cameraProSetting,
            boolean isCapturing, boolean isLocked, boolean isAfOn, boolean issSubmenuVisible,
            boolean isSelfTimerCountingDown) {
        FnButtonBase button = mFnButtonMap.get(fnType);
        if (button == null) {
            return;
        }

        if (fnType == FnType.DRIVE_MODE && isSelfTimerCountingDown) {
            button.setAppearance(SettingAppearance.ENABLED);
            return;
        }

        if (isCapturing || isLocked || isAfOn || issSubmenuVisible || isSelfTimerCountingDown) {
            button.setAppearance(SettingAppearance.DISABLED);
            return;
        }

        if (fnType == FnType.EV
                && cameraProSetting.get(CommonSettings.CAPTURING_MODE).getLayoutMode() ==
                        CapturingMode.MANUAL_P) {
            button.setAppearance(SettingAppearance.DISABLED);
            return;
        }

        SettingAppearance appearance = new SettingAppearanceChecker(cameraProSetting)
                .checkKey(fnType.getSettingKey());
        button.setAppearance(appearance);
    }

    /**
     * Fills the mode dial with every valid capturing mode, marks the current one and shows the
     * dial at that position, or at 0 when no value matches.
     */
    private void onModeSettingsMenuSelected() {
        View view = getView();
        if (view == null) {
            return;
        }

        final List<SubmenuItem> dataSet = new ArrayList<>();

        CapturingMode current = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
        int initialPosition = 0;
        for (CapturingMode item : CapturingMode.getValidOptions()) {
            boolean isSelected = current.getValue().equals(item.getValue());
            dataSet.add(new SubmenuItem(-1, CameraSettingResource
                    .getModeTitleResId(item), CameraSettingResource.getModeIconResId(item),
                    isSelected, SettingAppearance.ENABLED, null, item, null));
            // The index is taken after adding, so size() - 1 is the position of this item.
            if (isSelected) {
                initialPosition = dataSet.size() - 1;
            }
        }

        // The dial does not loop, and a click on it closes it.
        final ModeDial dial = (ModeDial) view.findViewById(R.id.mode_dial);
        dial.setLoopRotation(false);
        dial.setSoundEffectsEnabled(false);
        dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideModeDial();
            }
        });
        dial.setItemViewFactory(new ModeDial.ItemViewFactory() {
            @Override
            public int getItemCount() {
                return dataSet.size();
            }

            @Override
            public View createView(int position, ViewGroup parent) {
                ImageView icon = (ImageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mode_dial_item, parent, false);
                icon.setImageResource(dataSet.get(position).itemImageId);
                icon.setContentDescription(
                        getString(dataSet.get(position).itemDescriptionStringId));
                return icon;
            }
        });
        // Each change is sent at once. Switching to MR is not logged; switching away from it is.
        dial.setOnItemChangedListener(new ModeDial.OnItemChangedListener() {
            @Override
            public void onChanged(int before, int current) {
                CapturingMode beforeMode = (CapturingMode)dataSet.get(before).itemValue;
                CapturingMode currentMode = (CapturingMode)dataSet.get(current).itemValue;
                mFunctionButtonListener.onModeSelected(currentMode);

                if (currentMode != CapturingMode.MR){
                    new IddSettingEvent().changeLocation(IddUserControl.DIAL_1).setting(
                            CommonSettings.CAPTURING_MODE, beforeMode, currentMode).send();
                }
            }
        });
        // Accessibility focus is requested after showing so the dial is announced.
        dial.show(initialPosition);
        dial.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

    }

    /**
     * Resets the close buttons and title state of the shutter speed, EV and ISO groups, then shows
     * exactly the group for resId. Non-auto groups are rebuilt with events logged as DIAL_1. An
     * unknown id changes only the reset parts.
     */
    private void toggleMainControls(int resId) {
        View view = getView();
        if (view == null) {
            return;
        }
        View view1 = view.findViewById(R.id.fragment_operation_right_pane_ctrl_auto);
        View view2 = view.findViewById(R.id.fragment_operation_right_pane_ctrl_ss);
        view2.findViewById(R.id.close).setVisibility(View.INVISIBLE);
        view2.findViewById(R.id.title).setActivated(true);
        View view3 = view.findViewById(R.id.fragment_operation_right_pane_ctrl_ev);
        view3.findViewById(R.id.close).setVisibility(View.INVISIBLE);
        view3.findViewById(R.id.title).setActivated(true);
        View view4 = view.findViewById(R.id.fragment_operation_right_pane_ctrl_iso);
        view4.findViewById(R.id.close).setVisibility(View.INVISIBLE);
        view4.findViewById(R.id.title).setActivated(true);

        switch (resId) {
            case R.id.fragment_operation_right_pane_ctrl_auto:
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.INVISIBLE);
                break;
            case R.id.fragment_operation_right_pane_ctrl_ss:
                setupSsSettingsMenu(view2, false);

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.INVISIBLE);
                break;
            case R.id.fragment_operation_right_pane_ctrl_ev:
                setupEvSettingsMenu(view3, false);

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.VISIBLE);
                view4.setVisibility(View.INVISIBLE);
                break;
            case R.id.fragment_operation_right_pane_ctrl_iso:
                setupIsoSettingsMenu(view4, false);

                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds the shutter speed picker to the settings. Each step is applied at once, one event is
     * logged per scroll gesture, and the arrows step one position. With shouldAddIddEvent set,
     * events are logged as FUNCTION, otherwise as DIAL_1.
     */
    private void setupSsSettingsMenu(View ss, final boolean shouldAddIddEvent) {
        final CameraProSetting setting = CameraProSetting.getInstance();

        ((TextView) ss.findViewById(R.id.title)).setText(R.string.photopro_strings_shutter_speed_txt);
        final DialPicker picker = (DialPicker) ss.findViewById(R.id.picker);
        final View arrow_left_button = ss.findViewById(R.id.arrow_left_button);
        final View arrow_left_icon = ss.findViewById(R.id.arrow_left_icon);
        final View arrow_right_button = ss.findViewById(R.id.arrow_right_button);
        final View arrow_right_icon = ss.findViewById(R.id.arrow_right_icon);
        List<ShutterSpeed> allOptions = new ArrayList<ShutterSpeed>() {
            {
                addAll(Arrays.asList(setting.getOptions(CameraSettings.SHUTTER_SPEED)));
            }
        };
        // Reversing the options and moving AUTO to the front turns [AUTO, s1, s2, s3] into [AUTO,
        // s3, s2, s1].
        Collections.reverse(allOptions);
        if (allOptions.contains(ShutterSpeed.AUTO)) {
            allOptions.remove(ShutterSpeed.AUTO);
            allOptions.add(0, ShutterSpeed.AUTO);
        }
        final ShutterSpeed[] options = allOptions.toArray(new ShutterSpeed[0]);

        ShutterSpeed current = setting.get(CameraSettings.SHUTTER_SPEED);
        List<String> items = new ArrayList<>();
        for (ShutterSpeed item : options) {
            items.add(getString(item.getTextId()));
        }
        picker.setItems(items, Arrays.asList(options).indexOf(current));

        // Arrows show only where a further step exists: the left one above index 0, the right one
        // below the last index.
        arrow_left_button.setVisibility((picker.getSelectedItemPosition() > 0) ? View.VISIBLE : View.INVISIBLE);
        arrow_left_icon.setVisibility((picker.getSelectedItemPosition() > 0) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_button.setVisibility((picker.getSelectedItemPosition() < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_icon.setVisibility((picker.getSelectedItemPosition() < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
        picker.setOnValueChangedListener(new DialPicker.OnValueChangedListener() {
            // Position at the last gesture end, starting from the position the picker was opened
            // at.
            private int before = picker.getSelectedItemPosition();

            @Override
            public void onValueChanged(DialPicker view, int current, int next) {
                mFunctionButtonListener.onItemSelected(CameraSettings.SHUTTER_SPEED, options[next]);
                arrow_left_button.setVisibility((next > 0) ? View.VISIBLE : View.INVISIBLE);
                arrow_left_icon.setVisibility((next > 0) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_button.setVisibility((next < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_icon.setVisibility((next < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
                mDialChangedListener.onDialChanged(FooterTextType.SS);
            }

            @Override
            public void onStopValueChange(DialPicker picker) {
                int after = picker.getSelectedItemPosition();
                if (before != after) {
                    // Logged only when the gesture moved the picker, with before and after read
                    // from the option array.
                    new IddSettingEvent().changeLocation(shouldAddIddEvent ? IddUserControl.FUNCTION : IddUserControl.DIAL_1)
                            .setting(CameraSettings.SHUTTER_SPEED, options[before], options[after]).send();
                }
                before = after;
            }
        });
        // The arrows scroll the picker one step; the value change itself is reported by the picker
        // listener.
        arrow_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.smoothScrollToPosition(picker.getSelectedItemPosition() - 1);
            }
        });
        arrow_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.smoothScrollToPosition(picker.getSelectedItemPosition() + 1);
            }
        });
    }

    /**
     * Same behaviour as the shutter speed picker, except that options keep the order given by the
     * settings and the picker is re-enabled first, because hideSubmenu disables it.
     */
    private void setupIsoSettingsMenu(View iso, final boolean shouldAddIddEvent) {
        CameraProSetting setting = CameraProSetting.getInstance();
        ((TextView) iso.findViewById(R.id.title)).setText(R.string.photopro_strings_iso_txt);
        final DialPicker picker = (DialPicker) iso.findViewById(R.id.picker);
        final View arrow_left_button = iso.findViewById(R.id.arrow_left_button);
        final View arrow_left_icon = iso.findViewById(R.id.arrow_left_icon);
        final View arrow_right_button = iso.findViewById(R.id.arrow_right_button);
        final View arrow_right_icon = iso.findViewById(R.id.arrow_right_icon);
        final Iso[] options = setting.getOptions(CameraSettings.ISO);
        Iso current = setting.get(CameraSettings.ISO);
        List<String> items = new ArrayList<String>();
        for (Iso item : options) {
            items.add(getString(item.getTextId()));
        }
        picker.setEnabled(true);
        picker.setItems(items, Arrays.asList(options).indexOf(current));
        arrow_left_button.setVisibility((picker.getSelectedItemPosition() > 0) ? View.VISIBLE : View.INVISIBLE);
        arrow_left_icon.setVisibility((picker.getSelectedItemPosition() > 0) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_button.setVisibility((picker.getSelectedItemPosition() < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_icon.setVisibility((picker.getSelectedItemPosition() < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
        picker.setOnValueChangedListener(new DialPicker.OnValueChangedListener() {
            private int before = picker.getSelectedItemPosition();

            @Override
            public void onValueChanged(DialPicker view, int current, int next) {
                // Crossing between ISO AUTO and a fixed ISO turns AE lock off before the new ISO
                // is sent. Moving from AUTO to a fixed value does, moving between two fixed values
                // does not.
                boolean isIsoAuto = options[current] == Iso.ISO_AUTO;
                boolean isNextIsoAuto = options[next] == Iso.ISO_AUTO;
                if (isIsoAuto != isNextIsoAuto) {
                    mFunctionButtonListener.onAeLockChanged(AutoExposureLock.OFF);
                }
                mFunctionButtonListener.onItemSelected(CameraSettings.ISO, options[next]);
                arrow_left_button.setVisibility((next > 0) ? View.VISIBLE : View.INVISIBLE);
                arrow_left_icon.setVisibility((next > 0) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_button.setVisibility((next < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_icon.setVisibility((next < options.length - 1) ? View.VISIBLE : View.INVISIBLE);
                mDialChangedListener.onDialChanged(FooterTextType.ISO);
            }

            @Override
            public void onStopValueChange(DialPicker picker) {
                int after = picker.getSelectedItemPosition();
                if (before != after) {
                    new IddSettingEvent().changeLocation(shouldAddIddEvent ? IddUserControl.FUNCTION : IddUserControl.DIAL_1)
                            .setting(CameraSettings.ISO, options[before], options[after]).send();
                }
                before = after;
            }
        });
        arrow_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.smoothScrollToPosition(picker.getSelectedItemPosition() - 1);
            }
        });
        arrow_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.smoothScrollToPosition(picker.getSelectedItemPosition() + 1);
            }
        });
    }

    /**
     * Binds the EV slider: progress 0 is the middle option and each step is one option. Changes
     * are applied at once, the touch area and arrows drive the slider, and events are logged per
     * touch gesture or per arrow tap.
     */
    private void setupEvSettingsMenu(final View ev, final boolean shouldAddIddEvent) {
        final CameraProSetting setting = CameraProSetting.getInstance();

        ((TextView) ev.findViewById(R.id.title)).setText(R.string.photopro_strings_exposure_value_txt);
        final SeekBar slider = (SeekBar) ev.findViewById(R.id.slider);
        final View arrow_left_button = ev.findViewById(R.id.arrow_left_button);
        final View arrow_left_icon = ev.findViewById(R.id.arrow_left_icon);
        final View arrow_right_button = ev.findViewById(R.id.arrow_right_button);
        final View arrow_right_icon = ev.findViewById(R.id.arrow_right_icon);
        View sliderTouchArea = ev.findViewById(R.id.slider_touch_area);

        final Ev[] options = setting.getOptions(CameraSettings.EV);
        // Re-enabled because hideSubmenu disables the slider.
        slider.setEnabled(true);
        // The range is centred on zero. With 13 options it runs from -6 to 6, the option index is
        // 6 + progress, and an option at index 8 gives progress 2.
        slider.setMax(options.length / 2);
        slider.setMin(-options.length / 2);
        Ev current = CameraProSetting.getInstance().get(CameraSettings.EV);
        slider.setProgress(Arrays.asList(options).indexOf(current) - options.length / 2);

        arrow_left_button.setVisibility((slider.getProgress() > slider.getMin()) ? View.VISIBLE : View.INVISIBLE);
        arrow_left_icon.setVisibility((slider.getProgress() > slider.getMin()) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_button.setVisibility((slider.getProgress() < slider.getMax()) ? View.VISIBLE : View.INVISIBLE);
        arrow_right_icon.setVisibility((slider.getProgress() < slider.getMax()) ? View.VISIBLE : View.INVISIBLE);
        // Attached after the initial setProgress, so restoring the position does not send the
        // setting back.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private Ev current;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                HapticFeedback.perform(ev);
                // Runs for programmatic changes too, which is how the arrow buttons apply their
                // step; the footer update is sent here only for user drags.
                mFunctionButtonListener.onItemSelected(
                        CameraSettings.EV, options[options.length / 2 + progress]);
                arrow_left_button.setVisibility((progress > seekBar.getMin()) ? View.VISIBLE : View.INVISIBLE);
                arrow_left_icon.setVisibility((progress > seekBar.getMin()) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_button.setVisibility((progress < seekBar.getMax()) ? View.VISIBLE : View.INVISIBLE);
                arrow_right_icon.setVisibility((progress < seekBar.getMax()) ? View.VISIBLE : View.INVISIBLE);
                if (fromUser) {
                    mDialChangedListener.onDialChanged(FooterTextType.EV);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The value before the drag, used as the before value of the event.
                current = setting.get(CameraSettings.EV);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logs on every drag end, even when the value did not change.
                Ev after = setting.get(CameraSettings.EV);
                new IddSettingEvent().changeLocation(shouldAddIddEvent ? IddUserControl.FUNCTION : IddUserControl.DIAL_1)
                        .setting(CameraSettings.EV, current, after).send();
            }
        });
        arrow_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ev current = setting.get(CameraSettings.EV);
                HapticFeedback.perform(slider);
                // setProgress triggers onProgressChanged, which applies the option; the setting is
                // read again afterwards so the event carries the new value.
                slider.setProgress(slider.getProgress() - 1);
                mDialChangedListener.onDialChanged(FooterTextType.EV);
                Ev after = setting.get(CameraSettings.EV);
                new IddSettingEvent().changeLocation(shouldAddIddEvent ? IddUserControl.FUNCTION : IddUserControl.DIAL_1)
                        .setting(CameraSettings.EV, current, after).send();
            }
        });
        arrow_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ev current = setting.get(CameraSettings.EV);
                HapticFeedback.perform(slider);
                slider.setProgress(slider.getProgress() + 1);
                mDialChangedListener.onDialChanged(FooterTextType.EV);
                Ev after = setting.get(CameraSettings.EV);
                new IddSettingEvent().changeLocation(shouldAddIddEvent ? IddUserControl.FUNCTION : IddUserControl.DIAL_1)
                        .setting(CameraSettings.EV, current, after).send();
            }
        });
        // Forwards touches from a larger area to the slider, and returns whatever the slider
        // returns.
        sliderTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return slider.dispatchTouchEvent(event);
            }
        });
    }

    /**
     * Shows the lens overlay and binds its parts: the dismiss targets, the zoom arc, the zoom dial
     * toggle and the lens radio group. With RAW format on a camera that supports RAW capture, the
     * zoom dial is hidden and its toggle disabled.
     */
    private void onLensSettingsMenuSelected(boolean isZooming) {
        // Inflates the overlay from its stub the first time.
        final View view = findOrInflateViewById(R.id.fragment_operation_overlay_lens);
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        // A touch on the right pane area hides the overlay; returning false leaves the touch
        // unconsumed by the listener.
        view.findViewById(R.id.right_pane_area).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.setVisibility(View.GONE);
                return false;
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setVisibility(View.GONE);
            }
        };
        view.findViewById(R.id.camera_status_bar_area).setOnClickListener(onClickListener);
        view.findViewById(R.id.close).setOnClickListener(onClickListener);

        final ZoomRuler arc = (ZoomRuler) view.findViewById(R.id.arc);
        arc.setListener(new ArcRuler.SimpleOnSliderChangeListener() {
            // -1 means no drag has started, so no zoom event is logged.
            private int mInitialZoomStep = -1;

            @Override
            public void onStartTrackingTouch(ArcRuler arc) {
                mInitialZoomStep = arc.getProgress();
            }

            @Override
            public void onProgressChanged(ArcRuler arc, int progress, boolean fromUser) {
                // Only user drags change the zoom, so programmatic progress updates are not sent
                // back.
                if (fromUser) {
                    mFunctionButtonListener.onZoomStepSelected(progress);
                }
            }

            @Override
            public void onStopTrackingTouch(ArcRuler arc) {
                // Logs once per drag, converting the start and end steps back to zoom ratios.
                if (mInitialZoomStep >= 0 && arc.getProgress() != mInitialZoomStep) {
                    new IddSettingEvent()
                            .changeLocation(IddUserControl.STANDBY)
                            .setting(CameraSettings.ZOOM_RATIO,
                                    ZoomStep.getZoomRatio(mInitialZoomStep),
                                    ZoomStep.getZoomRatio(arc.getProgress()))
                            .send();
                }
            }
        });
        final CameraId currentCameraId = CameraProSetting.getInstance().getCurrentCameraId();
        arc.setZoomRange(currentCameraId);
        arc.setLabels(currentCameraId);

        final ToggleButton open_close = (ToggleButton) view.findViewById(R.id.open_close);
        // The toggle listener is removed before unchecking, so hiding the dial does not fire it,
        // and jumpDrawablesToCurrentState skips the toggle animation.
        if (PlatformCapability.isRawCaptureSupported(currentCameraId)
            && CameraProSetting.getInstance().get(CameraSettings.PHOTO_FORMAT) == PhotoFormat.RAW) {
            open_close.setClickable(false);
            open_close.setVisibility(View.INVISIBLE);
            open_close.setOnCheckedChangeListener(null);
            open_close.setChecked(false);
            open_close.jumpDrawablesToCurrentState();
            arc.setVisibility(View.INVISIBLE);
        } else {
            open_close.setClickable(true);
            open_close.setVisibility(View.VISIBLE);
            open_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    arc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) {
                        mFunctionButtonListener.onZoomDialOpened();
                    }
                }
            });
            // The listener is attached before setChecked, so opening with isZooming true (when the
            // toggle was unchecked) shows the arc and reports onZoomDialOpened. The arc visibility
            // is then set directly for the case where the state did not change.
            open_close.setChecked(isZooming);
            open_close.jumpDrawablesToCurrentState();
            arc.setVisibility(open_close.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.lens_radio);
        // The listener is removed so that checking the current lens does not report a lens switch.
        radioGroup.setOnCheckedChangeListener(null);
        switch (currentCameraId) {
            case TELE:
                radioGroup.check(R.id.lens_tele);
                break;
            case WIDE:
                radioGroup.check(R.id.lens_wide);
                break;
            case ULTRA_WIDE:
                radioGroup.check(R.id.lens_ultra_wide);
                break;
        }
        // Lens buttons for cameras the platform does not support are hidden.
        setupLensButton(radioGroup, R.id.lens_tele, CameraId.TELE);
        setupLensButton(radioGroup, R.id.lens_wide, CameraId.WIDE);
        setupLensButton(radioGroup, R.id.lens_ultra_wide, CameraId.ULTRA_WIDE);
        // A lens change logs the switch from the current camera, notifies the listener, then
        // reconfigures the zoom toggle for the new camera. Any unknown id falls back to WIDE.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final CameraId nextCameraId;
                switch (checkedId) {
                    case R.id.lens_tele:
                        nextCameraId = CameraId.TELE;
                        break;
                    case R.id.lens_ultra_wide:
                        nextCameraId = CameraId.ULTRA_WIDE;
                        break;
                    default:
                        nextCameraId = CameraId.WIDE;
                        break;
                }
                PerfLog.LENS_BUTTON_TAP.transit();
                new IddSettingEvent()
                        .changeLocation(IddUserControl.STANDBY)
                        .setting(CommonSettings.CAMERA_ID,
                                CameraProSetting.getInstance().getCurrentCameraId()
                               ,nextCameraId)
                        .send();
                mFunctionButtonListener.onLensButtonClicked(nextCameraId);

                // In this branch the toggle keeps its checked state, and its new listener only
                // shows or hides the arc.
                if (PlatformCapability.isRawCaptureSupported(nextCameraId)
                    && CameraProSetting.getInstance().get(CameraSettings.PHOTO_FORMAT)
                    == PhotoFormat.RAW) {
                    open_close.setClickable(false);
                    open_close.setVisibility(View.INVISIBLE);
                    open_close.setOnCheckedChangeListener(null);
                    open_close.setChecked(false);
                    open_close.jumpDrawablesToCurrentState();
                    arc.setVisibility(View.INVISIBLE);
                } else {
                    open_close.setClickable(true);
                    open_close.setVisibility(View.VISIBLE);
                    open_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            arc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    });
                    arc.setVisibility(open_close.isChecked() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Supported cameras show their sensor's focal length text; unsupported ones are removed from
     * the layout.
     */
    private void setupLensButton(RadioGroup group, int buttonId, CameraId cameraId) {
        RadioButton button = (RadioButton) group.findViewById(buttonId);
        if (PlatformCapability.isCameraSupported(cameraId)) {
            String sensorName = PlatformCapability.getSensorName(cameraId);
            button.setVisibility(View.VISIBLE);
            button.setText(getString(CameraSensorInfo.getFocalLengthTextId(sensorName)));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * False without a view, so every lock-dependent control reads as unlocked then.
     */
    private boolean isLocked() {
        View view = getView();
        if (view == null) {
            return false;
        }
        return ((CompoundButton) view
        .findViewById(R.id.fragment_operation_right_pane).findViewById(R.id.lock)).isChecked();
    }

    /**
     * False without a view.
     */
    private boolean isAfOn() {
        View view = getView();
        if (view == null) {
            return false;
        }
        return ((CompoundButton) view
                .findViewById(R.id.fragment_operation_right_pane).findViewById(R.id.afon))
                .isChecked();
    }

    /**
     * Returns the view for id, inflating it first if it is still a ViewStub; returns null without
     * a view. The cast is unchecked, so the caller's type must match.
     */
    private <T> T findOrInflateViewById(int id) {
        View view = getView();
        if (view == null) {
            return null;
        }
        View child = view.findViewById(id);
        if (child instanceof ViewStub) {
            child = ((ViewStub) child).inflate();
        }
        // The inflated root is given the stub's id so later findViewById calls reach it directly.
        child.setId(id);
        return (T) child;
    }

    /**
     * Change icon of FnButton to Self-timer icon.
     * @param patternId Current state of LayoutPattern.
     */
    private void changeSelftimerIcon(LayoutPattern patternId) {
        // During a countdown the drive button shows the countdown icon for the current drive mode,
        // otherwise its normal drive icon.
        if (getView() != null) {
            DriveMode mode = CameraProSetting.getInstance().get(CameraSettings.DRIVE_MODE);
            ((FnButton) getView().findViewById(R.id.fn_drive_mode))
                    .setIcon(LayoutPattern.SELFTIMER_COUNTING_DOWN.equals(patternId) ?
                            CameraSettingResource.getSelftimerCountingDownIconResId(mode) :
                                CameraSettingResource.getDriveModeIconResId(mode));
        }
    }

    private void setupSubmenu(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.submenu_recycler_view);
        // Three-column grid for the popup submenu items.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Change animations are off so notifyDataSetChanged redraws rows in place.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
    }

    /**
     * Returns -1 for NONE, EV and ISO, which have no list title.
     */
    private int getSubmenuTitleResId(FnType fnType) {
        switch (fnType) {
            case DRIVE_MODE:
                return R.string.photopro_strings_drive_mode_txt;
            case FOCUS_MODE:
                return R.string.photopro_strings_focus_mode_txt;
            case FLASH:
                return R.string.photopro_strings_flash_txt;
            case METERING:
                return R.string.photopro_strings_metering_txt;
            case WB:
                // The fetch and confirm stages share a custom white balance title, and the palette
                // has its own; select and fail use the plain title.
                switch (mWbSubmenuType) {
                    case FETCH:
                    case CONFIRM:
                        return R.string.photopro_strings_whitebalance_cwb_title_txt;
                    case PALETTE:
                        return R.string.photopro_strings_whitebalance_adjust_abgm_title_txt;
                    default:
                        return R.string.photopro_strings_whitebalance_txt;
                }
            case FOCUS_AREA:
                return R.string.photopro_strings_focus_area_txt;
            case FACE_DETECTION:
                return R.string.photopro_strings_face_eye_af_settings_txt;
            case ASPECT_RATIO:
                return R.string.photopro_strings_aspect_ratio_txt;
            case PHOTO_FORMAT:
                return R.string.photopro_strings_file_format_txt;
            default:
                return -1;
        }
    }

    private void setSubmenuTitle(View view, FnType fnType) {
        int resId = getSubmenuTitleResId(fnType);
        // Both stage titles are format strings filled with the picked white balance name, so
        // mSelectedWhiteBalance must be set before they are shown.
        if (resId != -1) {
            ((TextView)view.findViewById(R.id.submenu_title_text))
                    .setText(
                            (resId == R.string.photopro_strings_whitebalance_cwb_title_txt || resId == R.string.photopro_strings_whitebalance_adjust_abgm_title_txt) ?
                                    String.format(getString(resId), getString(mSelectedWhiteBalance.getTextId())) :
                                    getString(resId));
        }
    }

    /**
     * Returns an empty list for NONE, EV and ISO.
     */
    private List<SubmenuItem> createSubmenuDataSet(FnType fnType) {
        List<SubmenuItem> dataSet = new ArrayList<>();
        switch (fnType) {
            case DRIVE_MODE:
                dataSet.addAll(createDataSet(fnType, CameraSettings.DRIVE_MODE));
                break;
            case FOCUS_MODE:
                dataSet.addAll(createDataSet(fnType, CameraSettings.FOCUS_MODE));
                break;
            case FLASH:
                dataSet.addAll(createDataSet(fnType, CameraSettings.FLASH));
                break;
            case METERING:
                dataSet.addAll(createDataSet(fnType, CameraSettings.METERING));
                break;
            case WB:
                dataSet.addAll(createDataSet(fnType, CameraSettings.WHITE_BALANCE));
                break;
            case FOCUS_AREA:
                dataSet.addAll(createDataSet(fnType, CameraSettings.FOCUS_AREA));
                break;
            case FACE_DETECTION:
                dataSet.addAll(createDataSet(fnType, CameraSettings.FACE_DETECTION));
                break;
            case ASPECT_RATIO:
                dataSet.addAll(createDataSet(fnType, CameraSettings.ASPECT_RATIO));
                break;
            case PHOTO_FORMAT:
                dataSet.addAll(createDataSet(fnType, CameraSettings.PHOTO_FORMAT));
                break;
        }
        return dataSet;
    }

    /**
     * Builds one item per option of key, each with its icon, text, selection flag, appearance from
     * SettingAppearanceChecker and its own click listener.
     */
    private <T> List<SubmenuItem> createDataSet(FnType fnType, SettingKey.Key<T> key) {
        List<SubmenuItem> dataSet = new ArrayList<>();
        CameraProSetting setting = CameraProSetting.getInstance();
        SettingAppearanceChecker checker = new SettingAppearanceChecker(setting);
        T current = setting.get(key);
        for (T item : setting.getOptions(key)) {
            final UserSettingValue value = (UserSettingValue) item;
            int imageId = value.getIconId();
            int resId = value.getTextId();
            int descriptionId = value.getTextId();
            // The listener needs the item it belongs to, so it is created first and linked once
            // the item exists.
            SubmenuItemClickListener listener = new SubmenuItemClickListener(fnType);
            boolean isSelected = current.equals(item);
            SettingAppearance appearance = checker.checkValue(value);
            // Aspect ratio items show the resolution text for the current mode and camera, and are
            // disabled while a snapshot is saving.
            if (item instanceof AspectRatio) {
                resId = Resolution.getValueFromAspectRatio(setting.get(CommonSettings.CAPTURING_MODE),
                        setting.getCurrentCameraId(), (AspectRatio)item).getTextId();
                descriptionId = resId;
                if (mIsSnapshotSaving) {
                    appearance = SettingAppearance.DISABLED;
                }
            }
            SubmenuItem subMenuItem = new SubmenuItem(resId, descriptionId, imageId, isSelected, appearance, key, item, listener);
            listener.setSubmenuItem(subMenuItem);
            dataSet.add(subMenuItem);
        }
        return dataSet;
    }

    /**
     * Binds the submenu's close, back and white balance buttons for fnType. White balance gets its
     * stage-aware handlers; every other type gets a plain close and has the white balance bar
     * hidden.
     */
    private void setSubmenuBehavior(final FnType fnType) {
        View view = getView();
        if (view == null) {
            return;
        }

        if (fnType == FnType.WB) {
            // The white balance when the submenu opened, compared on close to log whether it
            // changed.
            final WhiteBalance current = CameraProSetting.getInstance().get(CameraSettings.WHITE_BALANCE);
            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During fetch, confirm and fail, taps on the overlay background are ignored,
                    // so only the explicit buttons close those stages.
                    if (v.getId() == R.id.fragment_operation_overlay_submenu && (mWbSubmenuType == WbSubmenuType.FETCH
                            || mWbSubmenuType == WbSubmenuType.CONFIRM || mWbSubmenuType == WbSubmenuType.FAIL)) {
                        return;
                    }

                    // Logs the stage being left: a successful custom capture, the AB/GM result, or
                    // a failed capture.
                    switch (mWbSubmenuType) {
                        case CONFIRM:
                            new IddCwbEvent(true).send();
                            break;
                        case PALETTE:
                            new IddAbGmEvent().target(mSelectedWhiteBalance)
                                    .abgm(mPositionX, mPositionY).send();
                            break;
                        case FAIL:
                            new IddCwbEvent(false).send();
                            break;
                    }

                    // Commits the picked white balance, then stops custom capture and logs the
                    // change by identity against the opening value.
                    hideSubmenu(true);
                    mFunctionButtonListener.onCustomWbStopped();
                    if (current != mSelectedWhiteBalance) {
                        new IddSettingEvent().changeLocation(IddUserControl.FUNCTION).setting(
                                CameraSettings.WHITE_BALANCE, current, mSelectedWhiteBalance).send();
                    }
                }
            };
            // Leaves the custom capture screen if it is showing, stopping capture in that case,
            // then opens the AB/GM palette.
            View.OnClickListener adjust = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCustomWhiteBalance = hideCustomWhiteBalanceIfNeeded();
                    if (isCustomWhiteBalance) {
                        mFunctionButtonListener.onCustomWbStopped();
                    }
                    showWBColorPallet(isCustomWhiteBalance);
                }
            };

            view.findViewById(R.id.submenu_back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backSubmenu();
                }
            });
            view.findViewById(R.id.submenu_close_btn).setOnClickListener(close);
            view.findViewById(R.id.fragment_operation_overlay_submenu).setOnClickListener(close);
            view.findViewById(R.id.white_balance_bottom_button_adjust).setOnClickListener(adjust);
            view.findViewById(R.id.white_balance_custom_confirm_button_adjust).setOnClickListener(adjust);
            // In the select stage it prepares custom capture and shows the fetch screen; in the
            // fetch stage it starts capture; other stages ignore it.
            view.findViewById(R.id.white_balance_bottom_button_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(mWbSubmenuType) {
                        case SELECT:
                            mFunctionButtonListener.onCustomWbReady();
                            showWbDataFetch();
                            break;
                        case FETCH:
                            mFunctionButtonListener.onCustomWbStarted();
                            break;
                    }
                }
            });
            view.findViewById(R.id.white_balance_custom_bottom_button_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFunctionButtonListener.onCustomWbStarted();
                }
            });
            // The done button behaves like close.
            view.findViewById(R.id.white_balance_custom_bottom_button_done).setOnClickListener(close);
        } else {
            view.findViewById(R.id.submenu_white_balance_setting_bar).setVisibility(View.GONE);

            // Non-white-balance submenus close without committing anything.
            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSubmenu();
                }
            };

            view.findViewById(R.id.submenu_close_btn).setOnClickListener(close);
            view.findViewById(R.id.fragment_operation_overlay_submenu).setOnClickListener(close);
            // Removes the white balance set handler left by an earlier white balance submenu.
            view.findViewById(R.id.white_balance_bottom_button_set).setOnClickListener(null);
        }
    }

    /**
     * When the palette is showing, it is hidden, the item list is restored and the AB/GM position
     * is reloaded from the stored data for the picked white balance. The reloaded value is then
     * sent to the listener, replacing any palette move that was not committed.
     */
    private void hideWhiteBalancePaletteIfNeeded() {
        View view = getView();
        if (view != null) {
            WhiteBalancePaletteLayout palette = (WhiteBalancePaletteLayout) view.findViewById(R.id.wb_palette);
            if (palette.getVisibility() == View.VISIBLE) {
                palette.setVisibility(View.GONE);
                view.findViewById(R.id.wb_palette_thumb).setVisibility(View.GONE);
                view.findViewById(R.id.submenu_recycler_view).setVisibility(View.VISIBLE);
                updateAbGmView(view);
                mFunctionButtonListener.onWhiteBalanceAbGmChanged(mPositionX, mPositionY);
            }
        }
    }

    // return true if custom WB view is changed.
    private boolean hideCustomWhiteBalanceIfNeeded() {
        View view = getView();
        if (view != null) {
            ConstraintLayout cwb = (ConstraintLayout) view.findViewById(R.id.submenu_custom_white_balance);
            // Only a VISIBLE custom capture view counts as changed.
            if (cwb.getVisibility() == View.VISIBLE) {
                cwb.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the white balance select stage. With isInitialState false the current setting becomes
     * the picked white balance and the item list is rebuilt. With it true, as when returning from
     * the fetch screen, the earlier selection and adapter are kept.
     */
    private void wbButton(FnType fnType, boolean isInitialState) {
        final View view = getSubmenuView(R.id.submenu_area);
        if (view == null) {
            return;
        }
        // Back from the select stage commits and closes.
        mSubmenuBackAction = new Runnable() {
            @Override
            public void run() {
                hideSubmenu(true);
            }
        };

        if (!isInitialState) {
            setSubmenuVisibility(view.getId());
            mSelectedWhiteBalance = CameraProSetting.getInstance().get(CameraSettings.WHITE_BALANCE);
            mFunctionButtonListener.onWhiteBalanceSelected(mSelectedWhiteBalance);
        }
        // Entering select from fetch fires onModalMenuClosed.
        setSubmenuType(FnType.WB, WbSubmenuType.SELECT);

        mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(true, true, true);

        // Reads mSelectedWhiteBalance, which has to be set by this point.
        updateAbGmView(view);

        // Lays out the select stage: the bottom bar with adjust and set, the AB/GM values under
        // the list, and no back button.
        TextWidthAlignConstraintLayout wbMenu = (TextWidthAlignConstraintLayout) view.findViewById(R.id.submenu_white_balance_setting_bar);
        wbMenu.setVisibility(View.VISIBLE);
        wbMenu.setTargtChildIdList(Arrays.asList(
                R.id.white_balance_bottom_button_adjust, R.id.white_balance_bottom_button_set));
        view.findViewById(R.id.submenu_close_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_bottom_button_adjust).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_bottom_button_set).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_custom_ab).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_custom_gm).setVisibility(View.VISIBLE);
        view.findViewById(R.id.abgm_text).setVisibility(View.VISIBLE);
        view.findViewById(R.id.abgm_text_top).setVisibility(View.GONE);
        view.findViewById(R.id.submenu_back_btn).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.submenu_recycler_view);
        recyclerView.setVisibility(View.VISIBLE);

        setSubmenuTitle(view, fnType);

        if (!isInitialState) {
            final List<SubmenuItem> dataSet = createSubmenuDataSet(fnType);
            int initialPosition = 0;
            // The first selected item gives the start position.
            for (; initialPosition < dataSet.size(); initialPosition++) {
                if (dataSet.get(initialPosition).itemSelected) {
                    break;
                }
            }

            recyclerView.setAdapter(new SubmenuAdapter(getContext(), dataSet, initialPosition,
                    new SubmenuAdapter.ViewHolderAvailableListener() {
                        @Override
                        public void onViewHolderAvailable(SubmenuAdapter.SubmenuViewHolder holder, int position) {
                            boolean isSelected = dataSet.get(position).itemSelected;
                            switch (dataSet.get(position).itemSelectability) {
                                case ENABLED:
                                    holder.setEnabled(true);
                                    holder.setImageGray(false);
                                    holder.setTextGray(false, isSelected);
                                    break;

                                case DISABLED:
                                    holder.setEnabled(false);
                                    holder.setImageGray(true);
                                    holder.setTextGray(true, isSelected);
                                    break;

                                // Restricted items stay clickable but grey, so a tap can show the
                                // restriction dialog.
                                case DISABLED_WITH_MESSAGE:
                                    holder.setEnabled(true);
                                    holder.setImageGray(true);
                                    holder.setTextGray(true, isSelected);
                                    break;
                            }
                        }
                    }));
            Button btnSet = (Button) view.findViewById(R.id.white_balance_bottom_button_set);
            // Set is enabled only when the highlighted white balance is a custom one, because set
            // starts custom capture.
            boolean enable = WhiteBalance.isWhiteBalanceCustom((WhiteBalance) dataSet.get(initialPosition).itemValue);
            btnSet.setEnabled(enable);
        }

        view.findViewById(R.id.submenu_title_text).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // The MF slider shares the submenu area, so it is hidden here.
        hideMfSlider();
    }

    /**
     * Shows the AB/GM palette stage. When coming from custom capture the palette starts at the
     * initial AB/GM value, otherwise at the stored value for the picked white balance.
     */
    private void showWBColorPallet(boolean isCustomWhiteBalance) {
        // Show color pallet
        final View view = getSubmenuView(R.id.submenu_area);
        if (view == null) {
            return;
        }
        setSubmenuVisibility(view.getId());
        setSubmenuType(FnType.WB, WbSubmenuType.PALETTE);

        if (isCustomWhiteBalance) {
            int[] initialAbGm = WhiteBalance.INITIAL_AB_GM_VALUE;
            updateAbGmText(view, initialAbGm[0], initialAbGm[1]);
            updateThumbPosition(view, initialAbGm[0], initialAbGm[1]);
        } else {
            updateAbGmView(view);
        }

        // Overlay kept visible but without animation or a data update.
        mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(true, false, false);

        // back button action
        view.findViewById(R.id.submenu_back_btn).setVisibility(View.VISIBLE);
        final View root = view;
        // Back commits and closes, hides the palette, reopens the select list, stops custom
        // capture and re-sends the picked white balance.
        mSubmenuBackAction = new Runnable() {
            @Override
            public void run() {
                hideSubmenu(true);
                hideWhiteBalancePaletteIfNeeded();
                wbButton(FnType.WB, false);
                mFunctionButtonListener.onCustomWbStopped();
                mFunctionButtonListener.onWhiteBalanceSelected(mSelectedWhiteBalance);
            }
        };

        view.findViewById(R.id.white_balance_custom_ab).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_custom_gm).setVisibility(View.VISIBLE);
        view.findViewById(R.id.abgm_text_top).setVisibility(View.VISIBLE);
        view.findViewById(R.id.abgm_text).setVisibility(View.GONE);
        view.findViewById(R.id.submenu_close_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.submenu_back_btn).setVisibility(View.GONE);
        view.findViewById(R.id.white_balance_bottom_button_set).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.submenu_white_balance_setting_bar).setVisibility(View.GONE);
        ((RecyclerView) view.findViewById(R.id.submenu_recycler_view)).setVisibility(View.INVISIBLE);
        setSubmenuTitle(view, FnType.WB);
        view.findViewById(R.id.submenu_title_text).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        ((Button) view.findViewById(R.id.white_balance_bottom_button_adjust)).setVisibility(View.GONE);

        WhiteBalancePaletteLayout palette = (WhiteBalancePaletteLayout) view.findViewById(R.id.wb_palette);
        palette.setVisibility(View.VISIBLE);
        view.findViewById(R.id.wb_palette_thumb).setVisibility(View.VISIBLE);
        // The AB and GM limits of the current camera decide when each edge button switches to its
        // single icon.
        CameraSettingsHolder holder = CameraProSetting.getInstance().createCameraSettingsHolder();
        final int ab_range_up = PlatformCapability.getMaxAwbColorCompensationAb(holder.getCameraId());
        final int ab_range_down = PlatformCapability.getMinAwbColorCompensationAb(holder.getCameraId());
        final int gm_range_up = PlatformCapability.getMaxAwbColorCompensationGm(holder.getCameraId());
        final int gm_range_down = PlatformCapability.getMinAwbColorCompensationGm(holder.getCameraId());
        // Each move stores the position, updates the text and sends it to the listener. For
        // example, with an A/B maximum of 7, reaching x = 7 shows the single A icon, and any other
        // x shows the arrow icon.
        palette.setOnPositionChangedListener(new WhiteBalancePaletteLayout.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int setX, int setY) {
                mPositionX = setX;
                mPositionY = setY;

                updateAbGmText(view, setX, setY);
                mFunctionButtonListener.onWhiteBalanceAbGmChanged(setX, setY);
                ImageButton buttonA = (ImageButton) root.findViewById(R.id.wb_grid_a);
                ImageButton buttonB = (ImageButton) root.findViewById(R.id.wb_grid_b);
                ImageButton buttonM = (ImageButton) root.findViewById(R.id.wb_grid_m);
                ImageButton buttonG = (ImageButton) root.findViewById(R.id.wb_grid_g);
                if(setX == ab_range_up) {
                    buttonA.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_single_a_icn));
                }
                else {
                    buttonA.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_arrow_right_a_icn));
                }
                if(setX == ab_range_down) {
                    buttonB.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_single_b_icn));
                }
                else {
                    buttonB.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_arrow_left_b_icn));
                }
                if(setY == gm_range_up) {
                    buttonG.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_single_g_icn));
                }
                else {
                    buttonG.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_arrow_up_g_icn));
                }
                if(setY == gm_range_down) {
                    buttonM.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_single_m_icn));
                }
                else {
                    buttonM.setImageDrawable(getResources().getDrawable(R.drawable.photopro_wb_abgm_arrow_down_m_icn));
                }
            }
        });

        // Reset moves the text and thumb to the initial AB/GM value, sends it to the listener and
        // logs the reset.
        root.findViewById(R.id.white_balance_abgm_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhiteBalancePaletteLayout palette = (WhiteBalancePaletteLayout) root.findViewById(R.id.wb_palette);
                int[] initialAbGm = WhiteBalance.INITIAL_AB_GM_VALUE;
                // AbGm text
                updateAbGmText(view, initialAbGm[0], initialAbGm[1]);
                // Thumb position
                updateThumbPosition(view, initialAbGm[0], initialAbGm[1]);
                mFunctionButtonListener.onWhiteBalanceAbGmChanged(initialAbGm[0], initialAbGm[1]);
                new IddResetAbgmEvent().send();
            }
        });
    }

    /**
     * Shows the custom capture (fetch) stage with an explanation text and the cancel and set
     * buttons. Entering it from select fires onModalMenuOpened, and the preview overlay is hidden.
     */
    private void showWbDataFetch() {
        // Show WB data fetch view
        View view = getSubmenuView(R.id.submenu_area);
        if (view == null) {
            return;
        }
        setSubmenuVisibility(view.getId());
        setSubmenuType(FnType.WB, WbSubmenuType.FETCH);
        mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(false, false, false);

        view.findViewById(R.id.submenu_back_btn).setVisibility(View.VISIBLE);
        // Back hides the capture view, returns to the select stage keeping the current list, and
        // stops custom capture.
        mSubmenuBackAction = new Runnable() {
            @Override
            public void run() {
                hideCustomWhiteBalanceIfNeeded();
                wbButton(FnType.WB, true);
                mFunctionButtonListener.onCustomWbStopped();
            }
        };

        view.findViewById(R.id.submenu_white_balance_setting_bar).setVisibility(View.GONE);
        view.findViewById(R.id.white_balance_custom_bottom_button_cancel_and_set).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_balance_custom_bottom_button_retry_and_done).setVisibility(View.GONE);
        view.findViewById(R.id.white_balance_custom_confirm_abgm_adjust).setVisibility(View.GONE);
        view.findViewById(R.id.white_balance_bottom_button_set).setVisibility(View.VISIBLE);
        view.findViewById(R.id.submenu_close_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.submenu_back_btn).setVisibility(View.GONE);
        view.findViewById(R.id.white_balance_custom_ab).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.white_balance_custom_gm).setVisibility(View.INVISIBLE);
        ((RecyclerView) view.findViewById(R.id.submenu_recycler_view)).setVisibility(View.INVISIBLE);
        setSubmenuTitle(view, FnType.WB);
        view.findViewById(R.id.submenu_title_text).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        ConstraintLayout cwb = (ConstraintLayout) view.findViewById(R.id.submenu_custom_white_balance);
        cwb.setVisibility(View.VISIBLE);
        TextView explainText = (TextView) view.findViewById(R.id.explain_text);
        explainText.setText(R.string.photopro_strings_whitebalance_cwb_description_txt);
        explainText.setVisibility(View.VISIBLE);
        ((Button) view.findViewById(R.id.white_balance_bottom_button_adjust)).setVisibility(View.INVISIBLE);

        // The lens overlay is closed so it does not cover the capture screen.
        hideLensMenu();

        // Cancel reads the back action at click time, so it runs whichever back action is current
        // then.
        view.findViewById(R.id.white_balance_custom_bottom_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubmenuBackAction.run();
            }
        });
    }

    /**
     * Show ab gm adjust view.
     * @param ratio WB ratio to be set.
     */
    public void showWbConfirmation(final int[] ratio) {
        // Shows the confirmation stage after a successful custom capture. The stage and overlay
        // state are set before the view check, so the listeners are notified even without a view.
        final View root = getView();
        setSubmenuType(FnType.WB, WbSubmenuType.CONFIRM);
        mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(false, false, false);

        if (root == null) {
            return;
        }
        // Keeps the captured ratio for the commit in hideSubmenu, and starts AB/GM at the initial
        // value.
        mWbRatio = ratio;
        mPositionX = WhiteBalance.INITIAL_AB_GM_VALUE[0];
        mPositionY = WhiteBalance.INITIAL_AB_GM_VALUE[1];

        root.findViewById(R.id.submenu_back_btn).setVisibility(View.VISIBLE);
        // Back, and retry through it, stops capture, re-sends the picked white balance, prepares
        // capture again and reopens the fetch screen.
        mSubmenuBackAction = new Runnable() {
            @Override
            public void run() {
                mFunctionButtonListener.onCustomWbStopped();
                mFunctionButtonListener.onWhiteBalanceSelected(mSelectedWhiteBalance);
                mFunctionButtonListener.onCustomWbReady();
                showWbDataFetch();
            }
        };

        root.findViewById(R.id.submenu_white_balance_setting_bar).setVisibility(View.GONE);
        root.findViewById(R.id.submenu_back_btn).setVisibility(View.GONE);
        root.findViewById(R.id.white_balance_custom_confirm_abgm_adjust).setVisibility(View.VISIBLE);
        root.findViewById(R.id.white_balance_custom_bottom_button_cancel_and_set).setVisibility(View.GONE);
        root.findViewById(R.id.white_balance_custom_bottom_button_retry_and_done).setVisibility(View.VISIBLE);
        root.findViewById(R.id.white_balance_bottom_button_set).setVisibility(View.INVISIBLE);

        // The stage is already CONFIRM, so updateAbGmText writes the confirmation text views.
        updateAbGmText(root, mPositionX, mPositionY);

        TextView explainText = (TextView) root.findViewById(R.id.explain_text);
        explainText.setText(R.string.photopro_strings_whitebalance_cwb_successful_txt);
        ((Button) root.findViewById(R.id.white_balance_custom_confirm_button_adjust)).setVisibility(View.VISIBLE);

        root.findViewById(R.id.white_balance_custom_bottom_button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IddRetryCwbEvent().send();
                mSubmenuBackAction.run();
            }
        });
    }

    /**
     * Show the view when fetching white balance data is failed
     */
    public void showWbFetchFail() {
        // Shows the failure stage; like confirmation, the stage and overlay state are set even
        // without a view.
        final View root = getView();
        // set type
        setSubmenuType(FnType.WB, WbSubmenuType.FAIL);
        mPreviewOverlayVisibilityListener.onPreviewOverlayVisibilityChanged(false, false, false);

        if (root == null) {
            return;
        }
        root.findViewById(R.id.submenu_white_balance_setting_bar).setVisibility(View.GONE);
        root.findViewById(R.id.white_balance_custom_bottom_button_retry_and_done).setVisibility(View.VISIBLE);
        root.findViewById(R.id.white_balance_custom_confirm_abgm_adjust).setVisibility(View.GONE);
        root.findViewById(R.id.white_balance_custom_bottom_button_cancel_and_set).setVisibility(View.GONE);
        root.findViewById(R.id.white_balance_bottom_button_set).setVisibility(View.INVISIBLE);
        root.findViewById(R.id.submenu_back_btn).setVisibility(View.GONE);

        // "Try Again" action : return to the screen to fetch the white balance data
        root.findViewById(R.id.white_balance_custom_bottom_button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IddRetryCwbEvent().send();
                // Reads the back action at click time, which is the one assigned just below.
                mSubmenuBackAction.run();
            }
        });

        // Back, and retry through it, stops capture, prepares it again and reopens the fetch
        // screen; unlike the confirmation back, it does not re-send the white balance.
        mSubmenuBackAction = new Runnable() {
            @Override
            public void run() {
                mFunctionButtonListener.onCustomWbStopped();
                mFunctionButtonListener.onCustomWbReady();
                showWbDataFetch();
            }
        };

        TextView explainText = (TextView) root.findViewById(R.id.explain_text);
        explainText.setText(R.string.photopro_strings_whitebalance_cwb_failed_txt);
    }

    /**
     * Shows the submenu overlay and, of its three panels, only the one whose id equals resId; the
     * others are set GONE.
     */
    private void setSubmenuVisibility(final int resId) {
        View view = getView();
        if (view == null) {
            return;
        }
        View root = view.findViewById(R.id.fragment_operation_overlay_submenu);
        root.setVisibility(View.VISIBLE);
        View[] views = new View[]{
                root.findViewById(R.id.submenu_area),
                root.findViewById(R.id.fragment_operation_overlay_submenu_ev),
                root.findViewById(R.id.fragment_operation_overlay_submenu_iso)
        };
        for (View target : views) {
            target.setVisibility((target.getId() == resId) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null without a view.
     */
    private View getSubmenuView(final int resId) {
        View view = getView();
        if (view == null) {
            return null;
        }

        return view.findViewById(R.id.fragment_operation_overlay_submenu).findViewById(resId);
    }

    /**
     * The modal callbacks fire only when the modal state flips. For example, SELECT to FETCH
     * opens, FETCH to CONFIRM does nothing, and CONFIRM to NONE closes.
     */
    private void setSubmenuType(FnType nextFnType, WbSubmenuType nextWbSubmenuType) {
        boolean isCurrentModalMenuType = isModalMenuType(mCurrentFnType, mWbSubmenuType);
        boolean isNextModalMenuType = isModalMenuType(nextFnType, nextWbSubmenuType);
        if (isCurrentModalMenuType != isNextModalMenuType) {
            if (isNextModalMenuType) {
                mUiStateChangedListener.onModalMenuOpened();
            } else {
                mUiStateChangedListener.onModalMenuClosed();
            }
        }

        mCurrentFnType = nextFnType;
        mWbSubmenuType = nextWbSubmenuType;
    }

    /**
     * Modal means the white balance submenu in the fetch, confirm or fail stage.
     */
    private boolean isModalMenuType(FnType type, WbSubmenuType submenuType) {
        if (type == FnType.WB && (submenuType == WbSubmenuType.FETCH ||
                submenuType == WbSubmenuType.CONFIRM || submenuType == WbSubmenuType.FAIL)) {
            return true;
        }
        return false;
    }

    /**
     * Loads the stored AB/GM of the picked white balance, flipping its second value. Stored {3,
     * -2} gives X = 3 and Y = 2, shown as A3 and G2 with the thumb moved there.
     */
    private void updateAbGmView(View view) {
        int[] abgmValue = getAbGmValueArray(mSelectedWhiteBalance);
        mPositionX = abgmValue[0];
        mPositionY = -abgmValue[1];

        updateAbGmText(view, mPositionX, mPositionY);

        // Thumb position
        updateThumbPosition(view, mPositionX, mPositionY);
    }

    /**
     * Writes AB and GM labels into the view pair for the current stage.
     */
    private void updateAbGmText(View view, int positionX, int positionY) {
        TextView viewAb, viewGm;
        String abText, gmText, strAb, strGm;

        // Select uses the texts under the list, confirm uses the confirmation texts, and palette,
        // fetch and fail use the top texts.
        if (mWbSubmenuType.equals(WbSubmenuType.SELECT)) {
            viewAb = (TextView)view.findViewById(R.id.white_balance_custom_ab);
            viewGm = (TextView)view.findViewById(R.id.white_balance_custom_gm);
        } else if (mWbSubmenuType.equals(WbSubmenuType.CONFIRM)) {
            viewAb = (TextView)view.findViewById(R.id.white_balance_custom_confirm_ab);
            viewGm = (TextView)view.findViewById(R.id.white_balance_custom_confirm_gm);
        } else {
            viewAb = (TextView)view.findViewById(R.id.abgm_text_top_ab);
            viewGm = (TextView)view.findViewById(R.id.abgm_text_top_gm);
        }

        // Zero is shown as "0" here, whereas the function button hides a zero axis.
        if (positionX > 0) {
            strAb = "A" + positionX;
            abText = strAb;
        } else if( positionX == 0) {
            strAb = "0";
            abText = strAb;
        } else {
            strAb = "B" + (-positionX);
            abText = strAb;
        }

        if (positionY > 0) {
            strGm = "G" + positionY;
            gmText = strGm;
        } else if( positionY == 0) {
            strGm = "0";
            gmText = strGm;
        } else {
            strGm = "M" + (-positionY);
            gmText = strGm;
        }

       // Each value gets its localised label and a space in front.
       abText = getString(R.string.photopro_strings_whitebalance_adjust_abgm_ab_colon_txt)
               + " " + abText;
       gmText = getString(R.string.photopro_strings_whitebalance_adjust_abgm_gm_colon_txt)
               + " " + gmText;


       viewAb.setText(abText);
       viewGm.setText(gmText);
    }

    private void updateThumbPosition(View view, int positionX, int positionY) {
        WhiteBalancePaletteLayout palette = (WhiteBalancePaletteLayout) view.findViewById(R.id.wb_palette);
        palette.updateThumbByPosition(positionX, positionY);
    }

    /**
     * Looks up the stored AB/GM pair keyed by the white balance value string; wb must not be null.
     */
    private int[] getAbGmValueArray(WhiteBalance wb) {
        return CameraProSetting.getInstance().get(CameraSettings.WB_EXTENSION_DATA).getAbGmValue(wb.getValue());
    }

    /**
     * Shows the manual focus slider, inflating it on first use, and binds it to the focus distance
     * of the current camera.
     */
    private void showMfSlider() {
        final View view = findOrInflateViewById(R.id.submenu_mf_slider);
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);

        final CameraId id = CameraProSetting.getInstance().getCurrentCameraId();
        float fd = CameraProSetting.getInstance().get(CameraSettings.FOCUS_DISTANCE);

        final SeekBar slider = (SeekBar)view.findViewById(R.id.submenu_mf_slider_seek_bar);
        // The listener is attached before the range and progress are set, but it forwards only
        // user changes, so restoring the position does not send a focus distance back.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float fd = FocusDistance.calculateFocusDistance(id, progress);
                    mFunctionButtonListener.onFocusDistanceChanged(fd);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });
        // The slider spans 0 to the focus step count, and the progress is the step for the stored
        // distance.
        slider.setMax(FocusDistance.getStepSize());
        slider.setProgress(FocusDistance.calculateFocusStep(id, fd));
    }

    /**
     * No-op without a view or without the slider container.
     */
    private void hideMfSlider() {
        View view = getView();
        if (view == null) {
            return;
        }
        View mfSlider = view.findViewById(R.id.submenu_mf_slider);
        if (mfSlider == null) {
            return;
        }
        mfSlider.setVisibility(View.GONE);
    }

    /**
     * An interface used for handling the release of the main dial.
     */
    public interface MainDialReleaseListener {
        /**
         * This is called when a touch outside the main dial is pressed down.
         */
        void onReleased();
    }

    /**
     * An interface used for handling UI state changing.
     */
    public interface UiStateChangedListener {
        /**
         * This is called when a modal menu is opened.
         */
        void onModalMenuOpened();

        /**
         * This is called when a modal menu is closed.
         */
        void onModalMenuClosed();
    }

    /**
     * An interface used for handling dial changes.
     */
    public interface DialChangedListener {
        /**
         * This is called when the value of camera setting dial is changed.
         * @param type the type of footer to update indicator.
         */
        void onDialChanged(FooterTextType type);
    }

    /**
     * An interface used for handling the preview overlay visibility.
     */
    public interface PreviewOverlayVisibilityListener {
        /**
         * Called with (!paused, true, true) on close, (true, true, true) for white balance select,
         * (true, false, false) for the palette and (false, false, false) for the fetch, confirm
         * and fail stages.
         */
        void onPreviewOverlayVisibilityChanged(boolean visible, boolean animation, boolean updateData);
    }

    /**
     * An interface used for handling the function buttons and the camera mode dial clicking.
     */
    public interface FunctionButtonListener {
        /**
         * Called after the lens change has been logged.
         */
        void onLensButtonClicked(CameraId cameraId);
        /**
         * Called when any function button is tapped during a self-timer countdown.
         */
        void onSelfTimerCanceled();
        void onSettingButtonClicked();
        /**
         * Also called with OFF when metering changes or ISO crosses between auto and fixed.
         */
        void onAeLockChanged(AutoExposureLock value);
        /**
         * Also called with OFF when a focus mode is picked while AF lock is ON.
         */
        void onAfLockChanged(AutoFocusLock value);
        void onModeSelected(CapturingMode mode);
        void onFacingChangeButtonClicked();

        /**
         * Called to preview a white balance; the setting itself is written through onItemSelected
         * on commit.
         */
        void onWhiteBalanceSelected(WhiteBalance wb);
        void onPhotoFormatChanged(PhotoFormat format);

        <T> void onItemSelected(SettingKey.Key<T> key, T value);

        /**
         * Position in palette orientation, with G positive; int values are passed through.
         */
        void onWhiteBalanceAbGmChanged(float positionX, float positionY);
        void onZoomDialOpened();
        void onZoomStepSelected(int step);
        /**
         * Called before showing the fetch screen.
         */
        void onCustomWbReady();
        /**
         * Called from the set button in the fetch stage.
         */
        void onCustomWbStarted();
        /**
         * Called when the custom capture screen is left or a white balance stage closes.
         */
        void onCustomWbStopped();
        /**
         * Called only for user moves of the MF slider.
         */
        void onFocusDistanceChanged(float fd);
    }

    /**
     * An interface for a controller to a view for displaying messages.
     */
    public interface MessageController {
        /**
         * Show a given hint text information.
         *
         * @param hintText A hint text information.
         */
        void showHintText(HintTextContent hintText);

        /**
         * Display a dialog screen for a given title and an explanation.
         * @param messageId An ID for dialog screen.
         */
        void showDialog(DialogId messageId);
    }

    /**
     * An interface for a listener for disp button.
     */
    public interface DispButtonSelectListener {
        /**
         * Called when the disp button is tapped.
         * @param nextDisplayMode The display mode to be set next.
         */
        void onDispButtonSelected(DisplayMode nextDisplayMode);
    }

    /**
     * Click handler for one submenu item. It applies the item's value, or explains why it cannot,
     * and closes popup menus after an enabled pick.
     */
    private class SubmenuItemClickListener implements View.OnClickListener {
        private final FnType mFnType;
        private SubmenuItem mSubmenuItem;

        private SubmenuItemClickListener(FnType fnType) {
            mFnType = fnType;
        }

        /**
         * Must be called before the item can be clicked, since onClick uses the item.
         */
        private void setSubmenuItem(SubmenuItem subMenuItem) {
            mSubmenuItem = subMenuItem;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored unless the layout is in PREVIEW, FOCUS_LOCK or AUTO_FOCUS_LOCK.
            if (!isShutterReady()) {
                return;
            }

            handleItemClicked(mSubmenuItem);
            // Only plain popup menus close after a pick, and only for enabled items. White balance
            // and focus submenus have their own types and stay open or close themselves.
            if (mFnType.getSubmenuType() == SubmenuType.POPUP) {
                switch (mSubmenuItem.itemSelectability) {
                    case ENABLED:
                        hideSubmenu();
                        break;
                }
            }
        }

        @SuppressWarnings("unchecked")
        private <T> void handleItemClicked(SubmenuItem<T> item) {
            // A white balance pick is only previewed and marked; the setting is written when the
            // submenu is committed.
            if (item.itemKey == CameraSettings.WHITE_BALANCE) {
                View view = getView();
                if (view == null) {
                    return;
                }

                WhiteBalance wb = (WhiteBalance) item.itemValue;
                mSelectedWhiteBalance = wb;
                Button btnSet = (Button) view.findViewById(R.id.white_balance_bottom_button_set);
                boolean enable = WhiteBalance.isWhiteBalanceCustom(wb);
                btnSet.setEnabled(enable);
                mFunctionButtonListener.onWhiteBalanceSelected(mSelectedWhiteBalance);
                if (WhiteBalance.isWhiteBalanceCustom(mSelectedWhiteBalance)) {
                    // A custom white balance loads its stored ratio, so an unchanged ratio is not
                    // saved again on commit.
                    mWbRatio = CameraProSetting.getInstance()
                            .get(CameraSettings.WB_EXTENSION_DATA)
                            .getCustomRatio(mSelectedWhiteBalance.getValue());
                }
                updateAbGmView(view);
                updateSubmenuSelectedPosition(view);
                return;
            } else if (item.itemSelectability == SettingAppearance.DISABLED_WITH_MESSAGE) {
                DialogId dialogId = new SettingAppearanceChecker(CameraProSetting.getInstance())
                        .getValueRestrictionDialogId((UserSettingValue)item.itemValue);
                if (dialogId != DialogId.DLG_INVALID) {
                    mMessageController.showDialog(dialogId);
                    return;
                }
            }

            // Metering changes turn AE lock off.
            if (item.itemKey == CameraSettings.METERING) {
                mFunctionButtonListener.onAeLockChanged(AutoExposureLock.OFF);
            } else if (item.itemKey == CameraSettings.FOCUS_MODE) {
                // MF keeps the submenu open with the distance slider, and other focus modes close
                // it; either way an active AF lock is turned off.
                if (item.itemValue == FocusMode.MF) {
                    showMfSlider();
                    updateSubmenuSelectedPosition(getView());
                } else {
                    hideSubmenu();
                }
                if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) ==
                        AutoFocusLock.ON) {
                    mFunctionButtonListener.onAfLockChanged(AutoFocusLock.OFF);
                }
            } else if (item.itemKey == CameraSettings.PHOTO_FORMAT) {
                mFunctionButtonListener.onPhotoFormatChanged((PhotoFormat)item.itemValue);
            }

            // Compared by identity; the event is logged even for values that are not applied
            // below.
            T before = CameraProSetting.getInstance().get(item.itemKey);
            if (before != item.itemValue) {
                new IddSettingEvent().changeLocation(IddUserControl.FUNCTION).setting(
                        item.itemKey, before, item.itemValue).send();
            }

            // Only enabled values are sent as setting changes.
            if (item.itemSelectability == SettingAppearance.ENABLED) {
                mFunctionButtonListener.onItemSelected(item.itemKey, item.itemValue);
            }
        }

        /**
         * Moves the adapter's highlight to this listener's item; no-op without a view or adapter.
         */
        private void updateSubmenuSelectedPosition(View view) {
            if (view == null) {
                return;
            }
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.submenu_recycler_view);
            SubmenuAdapter adapter = (SubmenuAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setSelectedItemPosition(mSubmenuItem);
            }
        }
    }

    /**
     * Opens the submenu for one function button, or cancels the self-timer when one is counting
     * down.
     */
    private class FnClickListener implements View.OnClickListener {
        protected FnType mFnType;

        protected FnClickListener(FnType fnType) {
            mFnType = fnType;
        }

        @Override
        public void onClick(View v) {
            // The list may have been hidden by the palette or fetch screens, so it is made visible
            // again first.
            final View root = getView();
            if (root != null) {
                ((RecyclerView) root.findViewById(R.id.submenu_recycler_view))
                        .setVisibility(View.VISIBLE);
            }

            if (mCurrentLayoutPattern != null
                    && mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN) {
                mFunctionButtonListener.onSelfTimerCanceled();
                return;
            }

            // Switching to this button's select stage can end a modal white balance stage, firing
            // onModalMenuClosed.
            setSubmenuType(mFnType, WbSubmenuType.SELECT);
            // Leftover palette and custom capture views are cleared before the new submenu is
            // bound.
            hideWhiteBalancePaletteIfNeeded();
            hideCustomWhiteBalanceIfNeeded();
            setSubmenuBehavior(mFnType);
            // The opener depends on the button's submenu type; the focus popup shows the MF slider
            // when MF is the current mode.
            switch (mFnType.getSubmenuType()) {
                case WB:
                    wbButton(FnType.WB, false);
                    break;
                case POPUP:
                    popupMenu(false);
                    break;
                case POPUP_FOCUS:
                    boolean showSlider = CameraProSetting.getInstance().get(
                            CameraSettings.FOCUS_MODE) == FocusMode.MF;
                    popupMenu(showSlider);
                    break;
                case EV:
                    evButton();
                    break;
                case ISO:
                    isoButton();
                    break;
            }
            // Recomputed after opening, so the now-visible submenu disables the other controls.
            setEnabledForAllControls();
        }

        /**
         * Shows the grid of options for mFnType with the current one highlighted, and back closes
         * it.
         */
        private void popupMenu(final boolean showSlider) {
            final View submenu = getSubmenuView(R.id.submenu_area);
            if (submenu == null) {
                return;
            }
            mSubmenuBackAction = new Runnable() {
                @Override
                public void run() {
                    hideSubmenu();
                }
            };

            setSubmenuVisibility(submenu.getId());
            submenu.findViewById(R.id.submenu_back_btn).setVisibility(View.INVISIBLE);
            View closeBtn = submenu.findViewById(R.id.submenu_close_btn);
            closeBtn.setVisibility(View.VISIBLE);

            if (showSlider) {
                showMfSlider();
            } else {
                hideMfSlider();
            }

            RecyclerView recyclerView = (RecyclerView) submenu.findViewById(R.id.submenu_recycler_view);
            setSubmenuTitle(submenu, mFnType);

            final List<SubmenuItem> dataSet = createSubmenuDataSet(mFnType);
            int initialPosition = 0;
            for (; initialPosition < dataSet.size(); initialPosition++) {
                if (dataSet.get(initialPosition).itemSelected) {
                    break;
                }
            }
            // Row states: ENABLED is normal, DISABLED is grey and not clickable, and
            // DISABLED_WITH_MESSAGE is grey but clickable so its dialog can be shown.
            SubmenuAdapter adapter = new SubmenuAdapter(getContext(), dataSet, initialPosition,
                    new SubmenuAdapter.ViewHolderAvailableListener() {
                @Override
                public void onViewHolderAvailable(SubmenuAdapter.SubmenuViewHolder holder, int position) {
                    boolean isSelected = dataSet.get(position).itemSelected;
                    switch (dataSet.get(position).itemSelectability) {
                        case ENABLED:
                            holder.setEnabled(true);
                            holder.setImageGray(false);
                            holder.setTextGray(false, isSelected);
                            break;

                        case DISABLED:
                            holder.setEnabled(false);
                            holder.setImageGray(true);
                            holder.setTextGray(true, isSelected);
                            break;

                        case DISABLED_WITH_MESSAGE:
                            holder.setEnabled(true);
                            holder.setImageGray(true);
                            holder.setTextGray(true, isSelected);
                            break;
                    }
                }
            });
            recyclerView.setAdapter(adapter);

            submenu.findViewById(R.id.submenu_title_text).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        /**
         * Shows the ISO picker panel, logging events as FUNCTION.
         */
        private void isoButton() {
            View view = getView();
            if (view == null) {
                return;
            }

            View submenu = view.findViewById(R.id.fragment_operation_overlay_submenu);
            final View iso = submenu.findViewById(R.id.fragment_operation_overlay_submenu_iso);
            final DialPicker picker = (DialPicker) iso.findViewById(R.id.picker);
            mSubmenuBackAction = new Runnable() {
                @Override
                public void run() {
                    hideSubmenu();
                }
            };
            // Closing by the overlay or the close button hides the submenu, stops the picker
            // scroll and reports the main dial as released.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSubmenu();
                    picker.stopScroll();
                    onMainDialReleased();
                }
            };
            submenu.setOnClickListener(onClickListener);
            iso.findViewById(R.id.close).setOnClickListener(onClickListener);
            setSubmenuVisibility(iso.getId());

            setupIsoSettingsMenu(iso, true);
        }

        /**
         * Shows the EV slider panel, logging events as FUNCTION.
         */
        private void evButton() {
            final View view = getView();
            if (view == null) {
                return;
            }

            View submenu = view.findViewById(R.id.fragment_operation_overlay_submenu);
            final View ev = submenu.findViewById(R.id.fragment_operation_overlay_submenu_ev);
            // On close, the main-pane EV slider is rebuilt so it shows the value changed here, and
            // the main dial is reported as released.
            mSubmenuCloseAction = new Runnable() {
                @Override
                public void run() {
                    setupEvSettingsMenu(view.findViewById(R.id.fragment_operation_right_pane_ctrl_ev), false);
                    if (mMainDialReleaseListener != null) {
                        mMainDialReleaseListener.onReleased();
                    }
                }
            };

            mSubmenuBackAction = new Runnable() {
                @Override
                public void run() {
                    hideSubmenu();
                }
            };

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSubmenu();
                }
            };
            submenu.setOnClickListener(onClickListener);
            ev.findViewById(R.id.close).setOnClickListener(onClickListener);
            setSubmenuVisibility(ev.getId());

            setupEvSettingsMenu(ev, true);
        }
    }

    /**
     * Shows a restriction dialog for flash when one applies, otherwise opens the submenu.
     */
    private class FnClickListenerForFlash extends FnClickListener {
        private FnClickListenerForFlash() {
            super(FnType.FLASH);
        }

        @Override
        public void onClick(View v) {
            DialogId dialogId = new SettingAppearanceChecker(CameraProSetting.getInstance())
                    .getKeyRestrictionDialogId(CameraSettings.FLASH);
            if (dialogId != DialogId.DLG_INVALID) {
                mMessageController.showDialog(dialogId);
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Same restriction check for aspect ratio.
     */
    private class FnClickListenerForAspectRatio extends FnClickListener {
        private FnClickListenerForAspectRatio() {
            super(FnType.ASPECT_RATIO);
        }

        @Override
        public void onClick(View v) {
            DialogId dialogId = new SettingAppearanceChecker(CameraProSetting.getInstance())
                    .getKeyRestrictionDialogId(CameraSettings.ASPECT_RATIO);
            if (dialogId != DialogId.DLG_INVALID) {
                mMessageController.showDialog(dialogId);
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Same restriction check for photo format.
     */
    private class FnClickListenerForPhotoFormat extends FnClickListener {
        private FnClickListenerForPhotoFormat() {
            super(FnType.PHOTO_FORMAT);
        }

        @Override
        public void onClick(View v) {
            DialogId dialogId = new SettingAppearanceChecker(CameraProSetting.getInstance())
                    .getKeyRestrictionDialogId(CameraSettings.PHOTO_FORMAT);
            if (dialogId != DialogId.DLG_INVALID) {
                mMessageController.showDialog(dialogId);
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Values needed to build the contents controller, kept until the view exists.
     */
    private class ThumbnailProperty {
        Storage storage;
        boolean isCoreCameraApp;
        ContentPallet.ThumbnailStateListener thumbnailStateListener;
    }

    /**
     * Picks which opener FnClickListener uses for a button.
     */
    private enum SubmenuType {
        POPUP, WB, POPUP_FOCUS, EV, ISO
    }

    /**
     * Binds each function button to the setting key SettingAppearanceChecker inspects and to its
     * submenu type.
     */
    private enum FnType {
        /**
         * NONE marks no open submenu; it has no key or type and is never put in the button map.
         */
        NONE(null, null),
        DRIVE_MODE(CameraSettings.DRIVE_MODE, SubmenuType.POPUP),
        FOCUS_MODE(CameraSettings.FOCUS_MODE, SubmenuType.POPUP_FOCUS),
        FOCUS_AREA(CameraSettings.FOCUS_AREA, SubmenuType.POPUP),
        EV(CameraSettings.EV, SubmenuType.EV),
        ISO(CameraSettings.ISO, SubmenuType.ISO),
        METERING(CameraSettings.METERING, SubmenuType.POPUP),
        FLASH(CameraSettings.FLASH, SubmenuType.POPUP),
        WB(CameraSettings.WHITE_BALANCE, SubmenuType.WB),
        FACE_DETECTION(CameraSettings.FACE_DETECTION, SubmenuType.POPUP),
        ASPECT_RATIO(CameraSettings.ASPECT_RATIO, SubmenuType.POPUP),
        PHOTO_FORMAT(CameraSettings.PHOTO_FORMAT, SubmenuType.POPUP);

        private SubmenuType mSubmenuType;
        private SettingKey.Key mSettingKey;

        FnType(SettingKey.Key key, SubmenuType submenuType) {
            mSettingKey = key;
            mSubmenuType = submenuType;
        }

        SubmenuType getSubmenuType() {
            return mSubmenuType;
        }

        SettingKey.Key getSettingKey() {
            return mSettingKey;
        }
    }

    /**
     * White balance stages: the option list, custom capture, a successful capture awaiting
     * confirmation, AB/GM adjustment, and a failed capture.
     */
    private enum WbSubmenuType {
        SELECT, FETCH, CONFIRM, PALETTE, FAIL;
    }
}
