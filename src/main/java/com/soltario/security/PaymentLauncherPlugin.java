package com.soltario.security;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "PaymentLauncher")
public class PaymentLauncherPlugin extends Plugin {
    /**
     * Tried in this order, so the first package is used when both are installed.
     */
    private static final String[] WHATSAPP_PACKAGES = new String[] {
        "com.whatsapp",
        "com.whatsapp.w4b"
    };

    @PluginMethod
    public void payWithUpi(PluginCall call) {
        String uri = call.getString("uri");
        if (uri == null || !uri.startsWith("upi://pay?")) {
            call.reject("This payment link is not valid. Go back and start the payment again.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Finding no handler resolves with status NO_APP instead of rejecting, and this happens
        // before any chooser is shown.
        if (getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            JSObject result = new JSObject();
            result.put("status", "NO_APP");
            call.resolve(result);
            return;
        }

        try {
            // "upiResult" must match the callback method's name below; renaming one without the
            // other breaks result delivery.
            startActivityForResult(call, Intent.createChooser(intent, "Pay with"), "upiResult");
        } catch (ActivityNotFoundException exception) {
            JSObject result = new JSObject();
            result.put("status", "NO_APP");
            call.resolve(result);
        }
    }

    @ActivityCallback
    private void upiResult(PluginCall call, ActivityResult activityResult) {
        // When no saved call is passed there is nothing to resolve.
        if (call == null) {
            return;
        }

        JSObject result = new JSObject();
        Intent response = activityResult.getData();
        String responseText = response == null ? null : response.getStringExtra("response");
        // The "response" text is searched before the raw extras, so a status in the text wins over
        // a differing extra.
        String status = pick(responseText, response, "Status");
        // CANCELLED is inferred only when the app returned no data at all and a non-OK result
        // code; data without any status still ends as UNKNOWN.
        if (status == null && response == null && activityResult.getResultCode() != Activity.RESULT_OK) {
            status = "CANCELLED";
        }

        // The status key is always present, at worst as UNKNOWN; the fields below are omitted when
        // absent, and ApprovalRefNo is exposed as approvalRef.
        result.put("status", normalize(status));
        putIfPresent(result, "txnRef", pick(responseText, response, "txnRef"));
        putIfPresent(result, "txnId", pick(responseText, response, "txnId"));
        putIfPresent(result, "responseCode", pick(responseText, response, "responseCode"));
        putIfPresent(result, "approvalRef", pick(responseText, response, "ApprovalRefNo"));
        call.resolve(result);
    }

    @PluginMethod
    public void openWhatsapp(PluginCall call) {
        // Every non-digit is stripped first, so "+1 (555) 010-9999" becomes "15550109999" (11
        // digits) and passes; fewer than 10 digits rejects.
        String phone = call.getString("phone", "").replaceAll("[^0-9]", "");
        if (phone.length() < 10) {
            call.reject("The support WhatsApp number is not valid. Ask your Admin to check it.");
            return;
        }
        String text = call.getString("text", "");
        // The text parameter is added only when non-empty, and Uri.encode escapes spaces,
        // ampersands and similar characters.
        Uri uri = Uri.parse("https://wa.me/" + phone + (text.isEmpty() ? "" : "?text=" + Uri.encode(text)));

        // Resolves with the first package that accepts the intent; ActivityNotFoundException just
        // moves on to the next package.
        for (String packageName : WHATSAPP_PACKAGES) {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(packageName));
                JSObject result = new JSObject();
                result.put("app", packageName);
                call.resolve(result);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }

        // The unpinned fallback reports "browser" whatever app actually handles the link.
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            JSObject result = new JSObject();
            result.put("app", "browser");
            call.resolve(result);
        } catch (ActivityNotFoundException exception) {
            call.reject("WhatsApp is not installed on this phone. Install WhatsApp to chat with your Admin.");
        }
    }

    /**
     * Finds a field by case-insensitive name, first match winning. In "txnId=A1&Status=SUCCESS",
     * the name "status" returns "SUCCESS". Parts with no '=' or a leading '=' are skipped, and
     * values are URL-decoded. The extras are searched only when the text gives no match, and
     * non-string extras are turned to text with String.valueOf.
     */
    private static String pick(String responseText, Intent response, String name) {
        if (responseText != null) {
            for (String part : responseText.split("&")) {
                int equals = part.indexOf('=');
                if (equals > 0 && part.substring(0, equals).equalsIgnoreCase(name)) {
                    return Uri.decode(part.substring(equals + 1));
                }
            }
        }

        Bundle extras = response == null ? null : response.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.equalsIgnoreCase(name) && extras.get(key) != null) {
                    return String.valueOf(extras.get(key));
                }
            }
        }
        return null;
    }

    /**
     * Trims and upper-cases the status, so " success " gives SUCCESS and "failed" maps to FAILURE;
     * any other value, such as "PENDING", gives UNKNOWN.
     */
    private static String normalize(String status) {
        if (status == null) return "UNKNOWN";
        String value = status.trim().toUpperCase(Locale.ROOT);
        switch (value) {
            case "SUCCESS":
            case "FAILURE":
            case "FAILED":
            case "SUBMITTED":
            case "CANCELLED":
                return "FAILED".equals(value) ? "FAILURE" : value;
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Null and empty values are skipped, and longer values are cut to their first 100 characters.
     */
    private static void putIfPresent(JSObject result, String key, String value) {
        if (value == null || value.isEmpty()) return;
        result.put(key, value.length() > 100 ? value.substring(0, 100) : value);
    }
}
