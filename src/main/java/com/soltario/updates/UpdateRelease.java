/*
 * Parses and validates a signed update manifest for either an "apk" or an "ota" release. The
 * constructor checks that the envelope has exactly two canonical Base64 strings, verifies the
 * payload signature with the config's public key through UpdateSecurity.authenticate, and only
 * then parses and checks the JSON. Fields must have the right types and contract numbers, match
 * this app, package and test flag, carry a consistent digest and artifact name, stay within size
 * bounds, and meet rules specific to each kind. Any mismatch throws SecurityException, and integer
 * enforces whole numbers within range.
 */
package com.soltario.updates;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateRelease {
    // Every signed-manifest property is verified in the constructor.
    final JSONObject json;
    final String digest;
    final String artifact;
    final String kind;
    final String runtime;
    final long sequence;
    final long size;
    /**
     * The versionCode for apk releases and 0 for ota releases.
     */
    final long version;
    final boolean mandatory;

    UpdateRelease(Context context, JSONObject envelope, JSONObject config,
                  String expectedKind) throws Exception {
        // Any extra or missing key in the envelope rejects it.
        if (envelope.length() != 2) throw new SecurityException("Invalid signed update.");
        if (!(envelope.get("payload") instanceof String)
            || !(envelope.get("signature") instanceof String)) throw new SecurityException("Invalid update envelope.");
        // A decode-then-encode round trip must reproduce the input, so only one spelling of each
        // value is accepted, with no line breaks or other variants.
        for (String name : new String[] {"payload", "signature"})
            if (!Base64.encodeToString(Base64.decode(envelope.getString(name),
                Base64.NO_WRAP), Base64.NO_WRAP).equals(envelope.getString(name)))
                throw new SecurityException("Invalid update encoding.");
        byte[] payload = UpdateSecurity.authenticate(
            Base64.decode(envelope.getString("payload"), Base64.NO_WRAP),
            Base64.decode(envelope.getString("signature"), Base64.NO_WRAP),
            Base64.decode(config.getString("publicKey"), Base64.NO_WRAP)
        );
        // The JSON is parsed only from bytes whose signature has already been verified.
        json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        for (String name : new String[] {
            "kind", "appId", "packageName", "sha256", "artifact", "releaseNotes", "versionName"
        }) if (!(json.get(name) instanceof String)) throw new SecurityException("Invalid update text.");
        // JSONObject.get throws when a key is absent, so a missing field also rejects the
        // manifest.
        if (!(json.get("test") instanceof Boolean) || !(json.get("mandatory") instanceof Boolean)
            || integer(json, "schemaVersion") != 1 || integer(json, "apiContract") != 1)
            throw new SecurityException("Invalid update contract.");
        kind = json.getString("kind");
        digest = json.getString("sha256");
        artifact = json.getString("artifact");
        sequence = integer(json, "sequence");
        size = integer(json, "sizeBytes");
        mandatory = json.getBoolean("mandatory");
        // Optional here; an ota release with an empty runtimeId fails the hex pattern below.
        runtime = json.optString("runtimeId", "");
        version = kind.equals("apk") ? integer(json, "versionCode") : 0;
        // Builds whose package name ends in ".test" accept only test manifests and a test config,
        // and other builds accept only non-test ones.
        boolean test = context.getPackageName().endsWith(".test");
        if (json.getInt("schemaVersion") != 1 || json.getInt("apiContract") != 1
            || !kind.equals(expectedKind) || !json.getString("appId").equals(config.getString("appId"))
            || !json.getString("packageName").equals(context.getPackageName())
            || json.getBoolean("test") != test || config.getBoolean("test") != test
            || !digest.matches("[a-f0-9]{64}")
            || !artifact.equals(digest + (kind.equals("apk") ? ".apk" : ".zip"))
            || sequence < 1 || size < 1
            || size > (kind.equals("apk") ? UpdateSecurity.MAX_APK : UpdateSecurity.MAX_OTA)
            || json.getString("releaseNotes").length() > 2000
            || json.getString("versionName").length() > 64
            || !json.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw new SecurityException("This update does not match this app.");
        // Content updates can never be mandatory and must target the same runtime as the installed
        // config.
        if (kind.equals("ota")
            && (mandatory || !runtime.matches("[a-f0-9]{64}")
                || !runtime.equals(config.getString("runtimeId"))))
            throw new SecurityException("This update needs a new Android app.");
        // The installed major.minor must match: installed 2.3.1 with manifest 2.3.7 gives "2.3" on
        // both sides and passes, while 2.4.0 fails.
        if (kind.equals("ota")
            && !majorMinor(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .equals(majorMinor(json.getString("versionName"))))
            throw new SecurityException("This content update belongs to a different Android version.");
        // The minimum supported versionCode must lie between 1 and the release's own versionCode.
        if (kind.equals("apk")
            && (version < 1
                || version > 2_100_000_000
                || integer(json, "minimumSupportedVersionCode") < 1
                || integer(json, "minimumSupportedVersionCode") > version))
            throw new SecurityException("Invalid Android version.");
    }

    /**
     * For example "1.2.3" gives "1.2", "7" has fewer than two parts and is returned whole, and
     * null gives "?".
     */
    static String majorMinor(String name) {
        if (name == null) return "?";
        String[] parts = name.split("\\.");
        return parts.length < 2 ? name : parts[0] + "." + parts[1];
    }

    /**
     * Accepts only integral JSON numbers from 0 to 9,007,199,254,740,991 (2^53 − 1, the largest
     * integer a double holds exactly); Double and Float values are rejected even when whole.
     */
    static long integer(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof Number) || value instanceof Double || value instanceof Float)
            throw new SecurityException("Invalid update number.");
        long number = ((Number) value).longValue();
        if (number > 9_007_199_254_740_991L || number < 0)
            throw new SecurityException("Invalid update number.");
        return number;
    }

    String fence() {
        // Identifies the update variant: the kind, plus the runtime for content updates.
        return kind + (kind.equals("ota") ? "." + runtime : "");
    }
}
