/*
 * Drives the camera status bar inside the owning fragment's view. It writes shutter speed,
 * aperture, ISO and EV text, shows or hides the exposure-lock and EV views, highlights one footer
 * value for a while, and shows an autofocus icon. Setting changes arrive through
 * applySettingsToViews, and live metering arrives through onSsIsoEvDetected, which fills shutter
 * speed and ISO only when those settings are auto. Views are looked up again on each call through
 * getView, except the focus icon, which is held by the controller that onViewCreated must create
 * before any focus call, onPause or focus-mode change. Focus events run through a small state
 * machine in FocusIconController, whose current state picks the next state and its icon.
 */
package com.velnenor.photopro.view.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ResourceConvertUtils;
import com.velnenor.photopro.util.capability.CameraSensorInfo;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.List;

public class CameraStatusBarPresenter {
	/**
	 * Ten seconds (1000*10 = 10 000 ms) is how long a footer value stays highlighted after
	 * onValueChanged.
	 */
	private static final long DURATION_IN_MILLIS = 1000*10;

	private final Fragment mFragment;

	private FocusIconController mFocusIconController;

	/**
	 * Last converted shutter-speed, ISO and EV values. A new reading redraws a view only when it
	 * differs from the cached value.
	 */
	private int mSs;
	private int mIso;
	private int mEv;
	private FooterTextStateListener mOnTextColorChangeListener;
	private FooterTextType mFooterText;
	/**
	 * Times the current highlight. It is replaced on each onValueChanged, and resetTextColor
	 * cancels and clears it.
	 */
	private ViewPropertyAnimator mFooterTextAnimator;

	/**
	 * Constructs this presenter.
	 * @param fragment Fragment which owns Camera status bar.
	 */
	public CameraStatusBarPresenter(Fragment fragment) {
		mFragment = fragment;
	}

	/**
	 * The controller searches the fragment's root view for the status bar and keeps its focus icon
	 * view.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mFocusIconController = new FocusIconController(view);
	}

	/**
	 * Presents UI states as initial UI.
	 */
	public void onPause() {
		onFocusCanceled();
		setVisibility(R.id.ael, View.INVISIBLE);
		// Passing -1 makes setText clear the text instead of loading a resource.
		setText(R.id.ss, -1);
		setText(R.id.f_number, -1);
		setVisibility(R.id.ev, View.INVISIBLE);
		setText(R.id.iso, -1);
		mFocusIconController.performEvent(FocusEvent.EVENT_RESET);
		resetTextColor();

		// Zeroing the caches makes any nonzero value detected after resume count as a change, so
		// it is written again into the cleared texts.
		mSs = 0;
		mIso = 0;
		mEv = 0;
	}

	/**
	 * Applies all settings to Views.
	 * @param settings all CameraSettings.
	 */
	public void applySettingsToViews(CameraSettingsHolder settings) {
		// Each key goes through the same single-key path that a partial change uses.
		for (String key: new String[] {
				CommonSettings.CAMERA_ID.getName(),
				CommonSettings.CAPTURING_MODE.getName(),
				CameraSettings.AUTO_EXPOSURE_LOCK.getName(),
				CameraSettings.SHUTTER_SPEED.getName(),
				CameraSettings.ISO.getName(),
				CameraSettings.EV.getName(),
				CameraSettings.FOCUS_MODE.getName(),
		}) {
			applySettingsToViews(settings, key);
		}
	}

	/**
	 * Applies a specified setting to Views.
	 *
	 * @param settings all CameraSettings.
	 * @param keys Keys that are changed.
	 */
	public void applySettingsToViews(
			CameraSettingsHolder settings, List<String> keys) {
		for (String key : keys) {
			applySettingsToViews(settings, key);
		}
	}

	private void applySettingsToViews(CameraSettingsHolder settings, String key) {
		// Returns quietly while the fragment has no view, for example before its view exists.
		if (getView() == null) {
			return;
		}
		if (CommonSettings.CAMERA_ID.getName().equals(key)) {
			// The f-number depends only on the sensor of the chosen camera, so only a camera-id
			// change rewrites it.
			setText(R.id.f_number, CameraSensorInfo.getFNumberTextId(
					PlatformCapability.getSensorName(settings.getCameraId())));
		} else if (CommonSettings.CAPTURING_MODE.getName().equals(key)) {
			// EV visibility depends on both capturing mode and ISO, so both the mode branch and
			// the ISO branch recompute it.
			setEvVisibility(settings.getCapturingMode().getLayoutMode(), settings.getIso());
		} else if (CameraSettings.AUTO_EXPOSURE_LOCK.getName().equals(key)) {
			if (settings.getAutoExposureLock() == AutoExposureLock.ON) {
				setVisibility(R.id.ael, View.VISIBLE);
			} else {
				setVisibility(R.id.ael, View.INVISIBLE);
			}
		} else if (CameraSettings.SHUTTER_SPEED.getName().equals(key)) {
			// With auto shutter speed the text is left alone, and onSsIsoEvDetected fills it with
			// the metered value.
			if (settings.getShutterSpeed() != ShutterSpeed.AUTO) {
				setText(R.id.ss, settings.getShutterSpeed().getTextId());
			}
		} else if (CameraSettings.ISO.getName().equals(key)) {
			setEvVisibility(settings.getCapturingMode().getLayoutMode(), settings.getIso());
			// With auto ISO the text is likewise left for onSsIsoEvDetected.
			if (settings.getIso() != Iso.ISO_AUTO) {
				setText(R.id.iso, settings.getIso().getTextId());
			}
		} else if (CameraSettings.FOCUS_MODE.getName().equals(key)) {
			// A focus-mode change drops any running focus state back to idle, which clears the
			// icon.
			mFocusIconController.performEvent(FocusEvent.EVENT_RESET);
		}
	}

	/**
	 * Sets SS, ISO, and EV.
	 *
	 * @param ns   Nanosecond.
	 * @param iso  ISO value.
	 * @param step EV value.
	 */
	public void onSsIsoEvDetected(long ns, int iso, int step) {
		// Dividing by 1000 turns nanoseconds into microseconds, for example 8 333 333 ns becomes 8
		// 333 µs. Integer division drops the remainder.
		int ss = ResourceConvertUtils.convertSs(ns / 1000);
		if (mSs != ss) {
			mSs = ss;
			// The cache updates even when shutter speed is manual, but the text is written only
			// while the setting is auto.
			if (CameraProSetting.getInstance().get(CameraSettings.SHUTTER_SPEED) == ShutterSpeed.AUTO) {
				setText(R.id.ss, ss);
			}
		}
		int tempIso = ResourceConvertUtils.convertIso(iso);
		if (mIso != tempIso) {
			mIso = tempIso;
			if (CameraProSetting.getInstance().get(CameraSettings.ISO) == Iso.ISO_AUTO) {
				setText(R.id.iso, tempIso);
			}
		}
		int ev = ResourceConvertUtils.convertEv(step);
		if (mEv != ev) {
			mEv = ev;
			// The EV text is written on every change whatever the mode. Whether it is seen is
			// decided by setEvVisibility.
			setText(R.id.ev, ev);
		}
	}

	/**
	 * A resId of -1 clears the view. A call without format arguments passes an empty varargs array
	 * rather than null, so it also takes the getString path.
	 */
	private void setText(int viewId, int resId, Object... formatArgs) {
		TextView textView = (TextView) getView().findViewById(viewId);
		if (resId != -1) {
			if (formatArgs != null) {
				textView.setText(getContext().getString(resId, formatArgs));
			} else {
				textView.setText(resId);
			}
		} else {
			textView.setText(null);
		}
	}

	/**
	 * Modes P and S always show EV, and mode M shows it only with auto ISO, so M with a fixed ISO
	 * hides it. Every other mode hides it.
	 */
	private void setEvVisibility(CapturingMode capturingMode, Iso iso) {
		switch (capturingMode) {
		case MANUAL_P:
		case MANUAL_S:
			setVisibility(R.id.ev, View.VISIBLE);
			break;
		case MANUAL_M:
			setVisibility(R.id.ev, iso == Iso.ISO_AUTO ? View.VISIBLE : View.INVISIBLE);
			break;
		default:
			setVisibility(R.id.ev, View.INVISIBLE);
		}
	}

	/**
	 * A view id not found in the status bar is ignored.
	 */
	private void setVisibility(int viewId, int visibility) {
		View view = getView().findViewById(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public void show() {
		if (getView() != null) {
			getView().setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (getView() != null) {
			getView().setVisibility(View.INVISIBLE);
		}
	}

	private Context getContext() {
		return mFragment.getContext();
	}

	/**
	 * Returns the status bar subview of the fragment's view, or null while the fragment has no
	 * view.
	 */
	private View getView() {
		View frameFragmentView = mFragment.getView();
		return frameFragmentView == null
			? null
			: frameFragmentView.findViewById(R.id.fragment_view_finder_camera_status_bar);
	}

	public void onResume() {
		// no implementation
	}

	public interface FooterTextStateListener {
		void onColorChanged(boolean active);
	}

	/**
	 * Removing the listener before cancelling keeps the old animation's callbacks from reaching
	 * unactivateFooterText. The highlight then moves straight from the old value to the new one in
	 * activateFooterText.
	 */
	public void onValueChanged(final FooterTextType type) {
		if (mFooterTextAnimator != null) {
			mFooterTextAnimator.setListener(null);
			mFooterTextAnimator.cancel();
		}

		mFooterText = type;

		startFooterTextAnimator(type);
	}


	public void setOnTextColorChangeListener(FooterTextStateListener listener) {
		mOnTextColorChangeListener = listener;
	}

	/**
	 * No property is animated, so the animator acts as a 10 000 ms timer. Its start highlights
	 * type, and its natural end removes every highlight. getView must be non-null here.
	 */
	private void startFooterTextAnimator(final FooterTextType type) {
		View view = getView().findViewById(type.resId);
		mFooterTextAnimator = view.animate();
		mFooterTextAnimator
			.setDuration(DURATION_IN_MILLIS)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					activateFooterText(type);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					unactivateFooterText();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					// no implementation
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					// no implementation
				}
			}
		);

		mFooterTextAnimator.start();
	}


	/**
	 * For example, with SS highlighted and type ISO, SS is deactivated and ISO activated, and
	 * isCurrentActive is true, so the listener is not told. Only when nothing was highlighted does
	 * the listener get onColorChanged(true). A listener must be set before any animation starts.
	 */
	private void activateFooterText(FooterTextType type) {
		View parentView = getView();
		boolean isCurrentActive = false;
		for (FooterTextType t : FooterTextType.values()) {
			View v = parentView.findViewById(t.resId);
			if (v.isActivated()) {
				if (t != type) {
					v.setActivated(false);
				}
				isCurrentActive = true;
			} else if (t == type) {
				v.setActivated(true);
			}
		}
		if (!isCurrentActive) {
			mOnTextColorChangeListener.onColorChanged(true);
		}
	}


	/**
	 * Clears every highlighted value and reports onColorChanged(false) only if at least one was
	 * highlighted. A second call in a row finds nothing active and stays silent.
	 */
	private void unactivateFooterText() {
		View parentView = getView();
		boolean isCurrentActive = false;
		for (FooterTextType t : FooterTextType.values()) {
			View v = parentView.findViewById(t.resId);
			if (v.isActivated()) {
				v.setActivated(false);
				isCurrentActive = true;
			}
		}

		if (isCurrentActive) {
			mOnTextColorChangeListener.onColorChanged(false);
		}
	}




	/**
	 * The listener stays attached here, unlike in onValueChanged.
	 */
	public void resetTextColor() {
		mFooterText = null;
		if(mFooterTextAnimator != null) {
			mFooterTextAnimator.cancel();
			mFooterTextAnimator = null;
		}
	}


	/**
	 * The focus mode is read when focus starts, and the idle state chooses the AF-S, AF-C or MF
	 * path from it.
	 */
	public void onFocusStarted() {
		final FocusMode focusMode = CameraProSetting.getInstance().get(CameraSettings.FOCUS_MODE);
		mFocusIconController.performEvent(FocusEvent.EVENT_FOCUS_STARTED, focusMode);
	}

	public void onFocusStateLocked(boolean success) {
		mFocusIconController.performEvent(FocusEvent.EVENT_FOCUS_LOCKED, success);
	}

	public void onFocusAreaUpdated(boolean focused) {
		mFocusIconController.performEvent(FocusEvent.EVENT_FOCUS_AREA_UPDATE, focused);
	}

	public void onFocusCanceled() {
		mFocusIconController.performEvent(FocusEvent.EVENT_RESET);
	}

	enum FocusEvent {
		EVENT_FOCUS_STARTED,
		EVENT_FOCUS_LOCKED,
		EVENT_FOCUS_AREA_UPDATE,
		EVENT_RESET,
	}


	private static class FocusIconController {
		private static final int INVALID_ICON_ID = -1;

		private final ImageView mIconView;

		private FocusControllerState mCurrentState = new StateIdle();

		private FocusIconController(View view) {
			final View root = view.findViewById(R.id.fragment_view_finder_camera_status_bar);
			mIconView = (ImageView) root.findViewById(R.id.focus_status);
		}

		/**
		 * args[0] must be a FocusMode for STARTED and a Boolean for LOCKED and AREA_UPDATE. RESET
		 * takes no argument. A wrong type throws ClassCastException, and a missing argument throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private void performEvent(FocusEvent event, Object... args) {
			FocusControllerState curState = mCurrentState;
			CamLog.v("FocusStatus event = " + event
						+ ", state:" + curState.getClass().getSimpleName());

			switch (event) {
			case EVENT_FOCUS_STARTED: {
				FocusMode focusMode = (FocusMode) args[0];
				curState.handleEventFocusStarted(focusMode);
				break;
			}
			case EVENT_FOCUS_LOCKED: {
				boolean success = (Boolean) args[0];
				curState.handleEventFocusLockedSuccess(success);
				break;
			}
			case EVENT_FOCUS_AREA_UPDATE: {
				boolean focused = (Boolean)args[0];
				curState.handleEventFocusStatusUpdated(focused);
				break;
			}
			case EVENT_RESET: {
				curState.handleEventCancel();
				break;
			}
			default:
				break;
			}
		}

		/**
		 * An event a state does not override is logged as unexpected, and the state stays. A reset
		 * from any state returns to idle.
		 */
		private abstract class FocusControllerState {
			void handleEventFocusStarted(FocusMode focusMode) {
				CamLog.e("Unexpected event.");
			}

			void handleEventFocusLockedSuccess(boolean success) {
				CamLog.e("Unexpected event.");
			}

			void handleEventFocusStatusUpdated(boolean focused) {
				CamLog.e("Unexpected event.");
			}

			void handleEventCancel() {
				changeStateTo(new StateIdle());
			}

			abstract void updateIcon();
		}

		/**
		 * The new state's icon is applied before the state becomes current.
		 */
		private void changeStateTo(FocusControllerState newState) {
			CamLog.v("State changed from " + mCurrentState + " to " + newState);
			newState.updateIcon();
			mCurrentState = newState;
		}

		/**
		 * Stops an animated old drawable before it is replaced, then starts the new one if it is
		 * animatable.
		 */
		private void setIcon(int resId) {
			if (mIconView.getDrawable() instanceof Animatable) {
				((Animatable)mIconView.getDrawable()).stop();
			}
			if (resId == INVALID_ICON_ID) {
				mIconView.setImageDrawable(null);
			} else {
				mIconView.setImageResource(resId);
			}
			if (mIconView.getDrawable() instanceof Animatable) {
				((Animatable)mIconView.getDrawable()).start();
			}
		}

		/**
		 * Idle is the only state that leaves on focus start. In the AF states a repeated focus
		 * start without a reset is logged and ignored.
		 */
		private class StateIdle extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(INVALID_ICON_ID);
			}

			@Override
			void handleEventFocusStarted(FocusMode focusMode) {
				switch (focusMode) {
				case AF_S:
					changeStateTo(new StateSingleAfFocusing());
					break;
				case AF_C:
					changeStateTo(new StateContinuousAfFocusing());
					break;
				case MF:
					changeStateTo(new StateMf());
					break;
				default:
					CamLog.e("Unexpected Focus mode; Event is ignored.");
				}
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}
		}

		/**
		 * Single AF shows no icon while focusing. The lock result then picks the focused or
		 * not-focused icon, and later area updates are ignored.
		 */
		private class StateSingleAfFocusing extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(INVALID_ICON_ID);
			}

			@Override
			void handleEventFocusLockedSuccess(boolean success) {
				if (success) {
					changeStateTo(new StateSingleAfFocused());
				} else {
					changeStateTo(new StateSingleAfNotFocused());
				}
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}
		}

		private class StateSingleAfFocused extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(R.drawable.photopro_footer_focus_center_dot_icn);
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}
		}

		private class StateSingleAfNotFocused extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(R.drawable.photopro_footer_focus_blinking_dot);
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}
		}

		/**
		 * Continuous AF shows waves while focusing. After the lock result, area updates switch
		 * between the focused and not-focused states.
		 */
		private class StateContinuousAfFocusing extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(R.drawable.photopro_footer_focus_side_waves_icn);
			}

			@Override
			void handleEventFocusLockedSuccess(boolean success) {
				if (success) {
					changeStateTo(new StateContinuousAfFocused());
				} else {
					changeStateTo(new StateContinuousAfNotFocused());
				}
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}
		}

		private class StateContinuousAfFocused extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(R.drawable.photopro_footer_focus_dot_and_waves);
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
				if (!focused) {
					changeStateTo(new StateContinuousAfNotFocused());
				}
			}
		}

		private class StateContinuousAfNotFocused extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(R.drawable.photopro_footer_focus_side_waves_icn);
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
				if (focused) {
					changeStateTo(new StateContinuousAfFocused());
				}
			}
		}

		/**
		 * Manual focus shows no icon and silently ignores every event except reset.
		 */
		private class StateMf extends FocusControllerState {
			@Override
			void updateIcon() {
				setIcon(INVALID_ICON_ID);
			}

			@Override
			void handleEventFocusStarted(FocusMode focusMode) {
			}

			@Override
			void handleEventFocusStatusUpdated(boolean focused) {
			}

			@Override
			void handleEventFocusLockedSuccess(boolean success) {
			}
		}

	}

	/**
	 * Each value maps to the text view that onValueChanged highlights.
	 */
	public enum FooterTextType {
		SS(R.id.ss),
		ISO(R.id.iso),
		EV(R.id.ev);

		private final int resId;

		FooterTextType(int resId) {
			this.resId = resId;
		}
	}
}
