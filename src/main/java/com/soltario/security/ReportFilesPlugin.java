/*
 * Saves a CSV or XLSX report through the system document picker. save checks the name, type and
 * payload size, then opens ACTION_CREATE_DOCUMENT. The Base64 payload stays in the saved call and
 * is decoded only in the saved callback, after the user has chosen a location. Size is checked
 * twice: the encoded string before the picker opens, and the decoded bytes before writing.
 */
package com.soltario.security;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "ReportFiles")
public class ReportFilesPlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");
        String base64 = call.getString("base64", "");
        // The name must be 1 to 80 letters, digits, underscores, dots or hyphens, so
        // "q3-report.csv" passes and "q3 report.csv" or any path is rejected.
        if (!name.matches("[A-Za-z0-9_.-]{1,80}") || base64.length() > 12_582_912
            || (!mime.equals("text/csv") && !mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
            call.reject("This report cannot be saved. Request a new export.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name);
        // "saved" must match the callback method's name below.
        startActivityForResult(call, intent, "saved");
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject response = new JSObject();
        // A cancelled picker or a result without a document URI resolves with saved false rather
        // than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            response.put("saved", false);
            call.resolve(response);
            return;
        }
        // Decoding and writing are handed to the bridge's executor instead of running in the
        // activity-result callback.
        getBridge().execute(() -> {
            try {
                // The payload is read again from the call; malformed Base64 throws here and
                // becomes the rejection below.
                byte[] data = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
                if (data.length > 8_388_608) throw new IllegalArgumentException("Too large");
                try (OutputStream output = getContext().getContentResolver()
                    .openOutputStream(result.getData().getData(), "wt")) {
                    if (output == null) throw new IllegalStateException("No document");
                    output.write(data);
                }
                response.put("saved", true);
                call.resolve(response);
            } catch (Exception ignored) {
                call.reject("The report could not be saved. Choose another folder and try again.");
            }
        });
    }
}
