/*
 * Checks the DeviceEnvironment calls made by name through the stub Device. Each test starts a
 * fresh device. getWebViewInfo is driven by the user agent set on Robolectric's web settings
 * shadow and by the current WebView package. openWebViewUpdate is judged by the intents the device
 * writes to its log.
 */
package com.soltario.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.soltario.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    /**
     * The store page for the device's WebView package. Both openWebViewUpdate tests match logged
     * intents against it.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=" + Device.WEBVIEW;
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.start();
    }

    /**
     * Only the middle token changes, and the rest follows an Android WebView user agent. Tests can
     * therefore vary just the browser version that getWebViewInfo parses.
     */
    private void userAgent(String chrome) {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 " + chrome + " Mobile Safari/537.36");
    }

    @Test
    public void reportsTheActiveWebView() throws Exception {
        JSONObject info = device.call("DeviceEnvironment", "getWebViewInfo").getJSONObject("data");
        assertEquals(Device.WEBVIEW, info.getString("packageName"));
        assertEquals(Device.WEBVIEW_VERSION, info.getString("versionName"));
        // The device's default setup reports Chromium major 131, which is above the required
        // minimum of 111, so the WebView counts as supported.
        assertEquals(131, info.getInt("chromiumMajor"));
        assertEquals(111, info.getInt("minimumMajor"));
        assertTrue(info.getBoolean("supported"));
    }

    @Test
    public void anOldOrUnknownWebViewIsNotSupported() throws Exception {
        // Chrome 110 is one below the minimum of 111 and is unsupported. A Chromium/ token of
        // exactly 111 passes, so both token forms are read and the bound is inclusive.
        userAgent("Chrome/110.0.5481.153");
        assertFalse(device.call("DeviceEnvironment", "getWebViewInfo").getJSONObject("data").getBoolean("supported"));
        userAgent("Chromium/111.0.1");
        assertTrue(device.call("DeviceEnvironment", "getWebViewInfo").getJSONObject("data").getBoolean("supported"));
        // With no Chrome or Chromium version at all, the call fails outright instead of answering
        // unsupported.
        userAgent("Safari/604.1");
        assertFalse(device.call("DeviceEnvironment", "getWebViewInfo").getBoolean("success"));
        userAgent("Chrome/131.0");
        // A readable version but no current WebView package makes both calls fail.
        ShadowWebView.setCurrentWebViewPackage(null);
        assertFalse(device.call("DeviceEnvironment", "getWebViewInfo").getBoolean("success"));
        assertFalse(device.call("DeviceEnvironment", "openWebViewUpdate").getBoolean("success"));
    }

    @Test
    public void opensTheStorePageOfTheWebView() throws Exception {
        // When a store app that handles https VIEW intents is installed, the link is sent to that
        // app by package.
        device.install("com.android.vending", Device.filter(Intent.ACTION_VIEW, "https"));
        assertTrue(device.call("DeviceEnvironment", "openWebViewUpdate").getBoolean("success"));
        assertTrue(device.log.toString(), device.log.contains("! start action=android.intent.action.VIEW data="
            + STORE_LINK + " type=null package=com.android.vending"));
    }

    @Test
    public void withoutAStoreAppOpensThePlainLinkOrRejects() throws Exception {
        // Without a store app, the link starts with no package, so any browser may take it. Once
        // the device's browser is uninstalled, nothing handles it and the call fails.
        assertTrue(device.call("DeviceEnvironment", "openWebViewUpdate").getBoolean("success"));
        assertTrue(device.log.toString(), device.log.contains("! start action=android.intent.action.VIEW data="
            + STORE_LINK + " type=null package=null"));
        device.uninstall(Device.BROWSER);
        assertFalse(device.call("DeviceEnvironment", "openWebViewUpdate").getBoolean("success"));
    }
}
