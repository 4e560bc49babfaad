/*
 * Reports on the system WebView that renders the app and sends the user to its update page, as two
 * JavaScript-callable methods. Both methods do their work inside runOnUiThread, because the bridge
 * WebView's settings must be read on the UI thread. Each call settles once, by resolving or
 * rejecting. getWebViewInfo compares the Chromium major version parsed from the user agent with a
 * fixed minimum. openWebViewUpdate opens the store listing for whichever package currently
 * provides the WebView.
 */
package com.soltario.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "DeviceEnvironment")
public class DeviceEnvironmentPlugin extends Plugin {
    /**
     * Lowest Chromium major version counted as supported; it is returned as minimumMajor, and the
     * test is >=, so a major of exactly 111 passes.
     */
    private static final int MINIMUM_CHROMIUM_MAJOR = 111;

    @PluginMethod
    public void getWebViewInfo(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(getContext());
                String userAgent = getBridge().getWebView().getSettings().getUserAgentString();
                // Captures the digits after the first "Chrome/" or "Chromium/" token, stopping at
                // the first dot, so "Chrome/120.0.6099.230" yields 120.
                Matcher match = Pattern.compile("(?:Chrome|Chromium)/(\\d+)").matcher(userAgent);
                // A missing WebView package and a user agent without that token both reject, so a
                // result never carries a guessed version.
                if (webView == null || !match.find()) {
                    call.reject("Could not identify the active Android WebView. Close and reopen the app, then try again.");
                    return;
                }
                // The group holds only digits, so parsing can fail only on int overflow, which
                // lands in the catch below.
                int major = Integer.parseInt(match.group(1));
                JSObject result = new JSObject();
                result.put("packageName", webView.packageName);
                result.put("versionName", webView.versionName);
                result.put("chromiumMajor", major);
                result.put("minimumMajor", MINIMUM_CHROMIUM_MAJOR);
                // For example, a major of 110 gives supported false, and 111 or higher gives true.
                result.put("supported", major >= MINIMUM_CHROMIUM_MAJOR);
                call.resolve(result);
            } catch (Exception ex) {
                // Any exception from the WebView or bridge becomes a rejection, so the JavaScript
                // promise is still settled.
                call.reject("Could not check Android WebView. Close and reopen the app, then try again.", ex);
            }
        });
    }

    @PluginMethod
    public void openWebViewUpdate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(getContext());
                if (webView == null) {
                    call.reject("Open your app store and update Android System WebView, then reopen this app.");
                    return;
                }
                // The listing id is the package actually providing the WebView, URL-encoded, so a
                // device with a non-default WebView provider is sent to that package's page.
                Uri marketUri = Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + Uri.encode(webView.packageName)
                );
                // Targets the store app's package first; if it is absent, the same link is opened
                // with no package so any handler, such as a browser, can take it.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri).setPackage("com.android.vending");
                try {
                    getActivity().startActivity(marketIntent);
                } catch (ActivityNotFoundException ignored) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                }
                // Resolves as soon as an activity was launched; whether the user actually updates
                // is not reported.
                call.resolve();
            } catch (Exception ex) {
                // Also reached when the fallback launch finds no handler, since that second
                // ActivityNotFoundException is not caught inside.
                call.reject(
                    "Could not open the update page. Update Android WebView through your app store or system settings, then reopen this app.",
                    ex
                );
            }
        });
    }
}
