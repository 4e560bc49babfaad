/*
 * Launches MainActivity on the Device stub and checks that the bridge registered each of the five
 * plugins. It then posts AppUpdates.getStatus as the web app would, waits for the answer that
 * carries its callback id, and checks the success flag and the reported package, version and
 * enabled state.
 */
package com.soltario.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.soltario.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithAllPluginsAndAnswersACall() throws Exception {
        Device device = new Device();
        Bridge bridge = device.start().getBridge();
        for (String plugin : new String[] {"SecureSessions", "DeviceEnvironment", "PaymentLauncher", "ReportFiles", "AppUpdates"})
            assertNotNull(plugin, bridge.getPlugin(plugin));

        JSONObject answer = device.call("AppUpdates", "getStatus");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject status = answer.getJSONObject("data");
        assertEquals("com.soltario.user.test", status.getString("packageName"));
        assertEquals("1.0.0", status.getString("versionName"));
        assertTrue(status.getBoolean("enabled"));
    }
}
