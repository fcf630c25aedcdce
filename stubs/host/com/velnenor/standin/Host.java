/*
 * Host side of the stand-ins (tests and the start command only): gives the app under Robolectric
 * what a phone gives it - one of its products, the stand-in camera, the stand-in media provider, a mounted external
 * storage with free space, a charged battery, the platform's camera permission group, and the camera and microphone
 * permissions. HostApplication installs it before the app starts.
 */
package com.velnenor.standin;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.os.BatteryManager;
import android.os.Environment;

import com.android.providers.media.MediaProvider;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.util.capability.CameraSensorInfo;
import com.velnenor.photopro.util.capability.ProductsSensorMap;
import com.velnenor.standin.camera.StandInCamera;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeSet;

public final class Host {
    private Host() {
    }

    public static void install(Application app) {
        // Each run is a fresh process: no settings loaded by an earlier one in this JVM.
        ReflectionHelpers.setStaticField(CameraProSetting.class, "sInstance", null);
        setProduct();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000,
                500_000);
        MediaProvider.install();
        StandInCamera.install(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The platform's permission group of the camera, with its label, as the system lists it.
        PermissionGroupInfo camera = new PermissionGroupInfo();
        camera.name = Manifest.permission_group.CAMERA;
        camera.packageName = "android";
        camera.nonLocalizedLabel = "Camera";
        Shadows.shadowOf(app.getPackageManager()).addPermissionGroupInfo(camera);
        // The battery's state, kept by the system for each new receiver: charged to 80 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * The stand-in phone is one of the app's products: the first, by name, whose lenses the app
     * has texts for.
     */
    private static void setProduct() {
        for (String product : new TreeSet<>(ProductsSensorMap.getAll().keySet())) {
            CameraInfo wide = ProductsSensorMap.get(product).get(CameraInfo.CameraId.WIDE);
            if (CameraSensorInfo.getFocalLengthTextId(wide.getSensorName()) != -1) {
                ShadowBuild.setModel(product);
                return;
            }
        }
    }
}
