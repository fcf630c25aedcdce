/*
 * Checks the camera settings store on Robolectric. setUp clears its singleton before every test,
 * so each test's CameraProSetting.getInstance builds a new store, which the tests then drive
 * through changeCameraSetting, set, get and resetCameraSetting. A setting is read only after
 * changeCameraSetting has loaded one pair of capturing mode and camera. The first test also opens
 * that pair's preferences file directly to see what was written. The platform capability has to
 * finish preparing before any store is built.
 */
package com.velnenor.photopro.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The settings store: a value set through CameraProSetting is kept in its preferences file, read
 * back by a fresh load, reset to its default, and a dependent setting follows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCameraCharacteristics.class)
public class CameraProSettingTest {
    /**
     * Application context, used only to open the preferences file that the store writes for a mode
     * and camera pair.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Setup fails unless the platform capability reports SUCCEEDED within five seconds, and
        // the store is built only after this returns.
        assertEquals(PlatformCapability.PrepareResult.SUCCEEDED,
                PlatformCapability.awaitPrepare(5, TimeUnit.SECONDS));
        // Because the singleton is cleared first, getInstance inside a test creates a new store
        // instead of reusing the one from an earlier test.
        freshLoad();
    }

    /** Drops the loaded store, as a new process would start without it. */
    private static CameraProSetting freshLoad() throws Exception {
        // sInstance is a private static field, so set takes a null target object. Putting null in
        // it makes the next getInstance call create and load a new store.
        Field instance = CameraProSetting.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CameraProSetting.getInstance();
    }

    @Test
    public void setStoresReloadsResolvesDependantAndResets() throws Exception {
        CameraProSetting setting = CameraProSetting.getInstance();
        // This pair both names the preferences file and is what changeCameraSetting loads; get is
        // asked only after that load.
        Pair<CapturingMode, CameraId> key = setting.getCurrentPrimaryKey();
        setting.changeCameraSetting(key.first, key.second);
        assertEquals(AspectRatio.FOUR_TO_THREE, setting.get(CameraSettings.ASPECT_RATIO));

        // Resolution depends on aspect ratio: setting the ratio also replaces the resolution,
        // which the next lines check in memory and in the file.
        setting.set(CameraSettings.ASPECT_RATIO, AspectRatio.SIXTEEN_TO_NINE);

        Resolution resolution = setting.get(CameraSettings.RESOLUTION);
        assertEquals(AspectRatio.SIXTEEN_TO_NINE, AspectRatio.getAspectRatio(
                resolution.getPictureRect().width(), resolution.getPictureRect().height()));
        // The same SharedPreferences object is kept to the end of the test, so the last check sees
        // what the reset wrote.
        SharedPreferences file = mContext.getSharedPreferences(
                CameraProPreferences.getCameraSettingPreferencesName(key.first, key.second),
                Context.MODE_PRIVATE);
        // Values are stored as enum names under the setting's name, for example ASPECT_RATIO =
        // SIXTEEN_TO_NINE, with the dependent RESOLUTION stored beside it.
        assertEquals(AspectRatio.SIXTEEN_TO_NINE.name(), file.getString("ASPECT_RATIO", null));
        assertEquals(resolution.name(), file.getString("RESOLUTION", null));

        // A new store holds nothing in memory, so the values seen after changeCameraSetting can
        // only have come from the file.
        setting = freshLoad();
        setting.changeCameraSetting(key.first, key.second);
        assertEquals(AspectRatio.SIXTEEN_TO_NINE, setting.get(CameraSettings.ASPECT_RATIO));
        assertEquals(resolution, setting.get(CameraSettings.RESOLUTION));

        // The reset brings back the defaults for the loaded pair in memory, with the resolution
        // taken from Resolution.getDefaultValue for the same pair, and writes them to the file.
        setting.resetCameraSetting();
        assertEquals(AspectRatio.FOUR_TO_THREE, setting.get(CameraSettings.ASPECT_RATIO));
        assertEquals(Resolution.getDefaultValue(key.first, key.second),
                setting.get(CameraSettings.RESOLUTION));
        assertTrue(file.getString("ASPECT_RATIO", "").equals(AspectRatio.FOUR_TO_THREE.name()));
    }

    @Test
    public void aCameraChangeCarriesTheTakeOverValueOfThePreviousCamera() {
        CameraProSetting setting = CameraProSetting.getInstance();
        setting.changeCameraSetting(CapturingMode.MANUAL_P, CameraId.WIDE);
        // EV is set while only the wide camera's settings in MANUAL_P are loaded.
        setting.set(CameraSettings.EV, Ev.P1_3);

        // The tele camera's settings were not loaded when EV was set: the change brings it over.
        setting.changeCameraSetting(CapturingMode.MANUAL_P, CameraId.TELE);
        assertEquals(Ev.P1_3, setting.get(CameraSettings.EV));
    }
}
