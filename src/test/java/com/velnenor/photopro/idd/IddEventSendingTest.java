package com.velnenor.photopro.idd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.idd.core.IddManager;
import com.velnenor.photopro.idd.event.IddContext;
import com.velnenor.photopro.idd.event.IddLaunchEvent;
import com.velnenor.photopro.idd.event.IddSettingEvent;
import com.velnenor.photopro.idd.value.IddUserControl;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.systemmonitor.BatteryChangedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IddEventSendingTest {

    @Test
    public void eventsReachIddWithTheAppStateOnlyWhilePrivacyPolicyIsAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IddManager.init(app, new IddCamLog());
        CameraProSetting setting = CameraProSetting.getInstance();
        setting.getCurrentPrimaryKey(); // waits until the stored common settings are loaded

        // App state the events are built from: the mode, the battery level and the GPS tag setting.
        IddContext.INSTANCE.mode(CapturingMode.MANUAL_S);
        BatteryChangedReceiver battery = new BatteryChangedReceiver();
        battery.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        IddLaunchEvent.Context.setBatteryChangedReceiver(battery);

        setting.set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.ACCEPT);
        sendLaunchAndGeotagChange(setting);
        List<String> sent = sentToIdd();
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("addEvent: PhotoProLaunched{launchedBy=OTHER, mode=S,"));
        assertTrue(sent.get(0), sent.get(0).endsWith("thermalStatus=NORMAL, batteryLevel=42}"));
        assertEquals("addEvent: PhotoProSettingChanged{launchedBy=OTHER, mode=S, before=OFF, after=ON,"
                + " changeLocation=MENU, setting=GEO_TAG}", sent.get(1));

        setting.set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.DECLINE);
        sendLaunchAndGeotagChange(setting);
        assertEquals(sent, sentToIdd());
    }

    private static void sendLaunchAndGeotagChange(CameraProSetting setting) {
        new IddLaunchEvent().send();
        Geotag before = setting.get(CommonSettings.GEOTAG);
        Geotag after = before == Geotag.ON ? Geotag.OFF : Geotag.ON;
        setting.set(CommonSettings.GEOTAG, after);
        new IddSettingEvent().changeLocation(IddUserControl.MENU)
                .setting(CommonSettings.GEOTAG, before, after).send();
    }

    /** Lets IddManagerThread handle what is queued, then returns what Idd.addEvent logged. */
    private static List<String> sentToIdd() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "IddManagerThread".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
