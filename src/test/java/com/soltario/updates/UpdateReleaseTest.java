/*
 * Checks UpdateRelease and UpdateSecurity against signed update manifests. The helpers build a
 * valid OTA payload and an APK payload derived from it. The stub UpdateServer signs each payload
 * with its key into an envelope of payload and signature. UpdateRelease is then built from that
 * envelope, the app config from UpdateBoot and the expected kind. Each test changes one field or
 * the envelope and expects construction to throw, or expects it to succeed; origins are checked on
 * their own through UpdateSecurity.origin.
 */
package com.soltario.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.soltario.stubs.UpdateServer;

import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a signed manifest must pass before the app believes it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReleaseTest {
    /**
     * Sixty-four lowercase hex characters ("ab" 32 times), used both as the sha256 and as the
     * artifact file name before its extension.
     */
    private static final String DIGEST = "ab".repeat(32);
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The OTA payload the tests treat as valid: its runtimeId is read from the app's own config so
     * that it matches, and sequence 3 is what the first test expects back.
     */
    private JSONObject ota() throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("apiContract", 1).put("kind", "ota").put("appId", "ank777")
            .put("packageName", "com.soltario.user.test").put("versionName", "1.0.4").put("releaseNotes", "Notes")
            .put("runtimeId", UpdateBoot.config(context).getString("runtimeId")).put("sequence", 3)
            .put("mandatory", false).put("test", true).put("sha256", DIGEST).put("sizeBytes", 10).put("artifact", DIGEST + ".zip");
    }

    private JSONObject apk() throws Exception {
        JSONObject apk = ota().put("kind", "apk").put("versionName", "2.0.0").put("versionCode", 5)
            .put("minimumSupportedVersionCode", 1).put("artifact", DIGEST + ".apk");
        // The APK form is built without a runtimeId, and its kind, versionName, versionCode and
        // .apk artifact also differ from the OTA form.
        apk.remove("runtimeId");
        return apk;
    }

    private UpdateRelease release(JSONObject envelope, String kind) throws Exception {
        return new UpdateRelease(context, envelope, UpdateBoot.config(context), kind);
    }

    /**
     * Signs with the server stub's key and takes the expected kind from the payload itself, so
     * only the payload's content decides the outcome.
     */
    private UpdateRelease release(JSONObject payload) throws Exception {
        return release(new JSONObject(UpdateServer.envelope(payload.toString(), UpdateServer.key())), payload.getString("kind"));
    }

    private void assertRefused(JSONObject payload) {
        // The payload text is the failure message, so a variant that is wrongly accepted can be
        // identified.
        assertThrows(payload.toString(), Exception.class, () -> release(payload));
    }

    private static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    @Test
    public void acceptsSignedManifestsOfThisApp() throws Exception {
        UpdateRelease ota = release(ota());
        // The fence joins the kind and the runtimeId with a dot.
        assertEquals("ota." + UpdateBoot.config(context).getString("runtimeId"), ota.fence());
        assertEquals(3, ota.sequence);
        // version comes from the APK's versionCode of 5.
        assertEquals(5, release(apk()).version);
    }

    @Test
    public void refusesEnvelopesThatAreNotExactlyPayloadAndSignatureInCanonicalBase64() throws Exception {
        JSONObject good = new JSONObject(UpdateServer.envelope(ota().toString(), UpdateServer.key()));
        assertThrows(Exception.class, () -> release(new JSONObject(good.toString()).put("extra", 1), "ota"));
        assertThrows(Exception.class, () -> release(new JSONObject(good.toString()).put("signature", 7), "ota"));
        String payload = good.getString("payload");
        // Inserts a line break after 76 characters; the base64 is otherwise correct, so only the
        // strict format check can refuse it.
        String wrapped = payload.substring(0, 76) + "\n" + payload.substring(76);
        assertThrows(Exception.class, () -> release(new JSONObject(good.toString()).put("payload", wrapped), "ota"));
        // The same kind of payload, encoded without its padding characters.
        String bare = Base64.getEncoder().withoutPadding().encodeToString(ota().put("releaseNotes", "N").toString().getBytes());
        assertThrows(Exception.class, () -> release(new JSONObject(good.toString()).put("payload", bare), "ota"));
        // A valid OTA envelope is still refused when the caller expects an APK.
        assertThrows(Exception.class, () -> release(good, "apk"));
    }

    @Test
    public void refusesBadSignaturesSmallKeysAndLargePayloads() throws Exception {
        JSONObject good = new JSONObject(UpdateServer.envelope(ota().toString(), UpdateServer.key()));
        // New payload bytes under the old signature, so the signature check fails with
        // SecurityException.
        String tampered = Base64.getEncoder().encodeToString(ota().put("sequence", 4).toString().getBytes());
        assertThrows(SecurityException.class, () -> release(new JSONObject(good.toString()).put("payload", tampered), "ota"));
        // Correctly signed, but with a fresh 3072-bit key that the app's config does not hold.
        assertThrows(SecurityException.class, () -> release(new JSONObject(UpdateServer.envelope(ota().toString(), rsa(3072).getPrivate())), "ota"));
        byte[] publicKey = Base64.getDecoder().decode(UpdateBoot.config(context).getString("publicKey"));
        KeyPair small = rsa(2048);
        JSONObject envelope = new JSONObject(UpdateServer.envelope("{}", small.getPrivate()));
        // The signature matches its 2048-bit key, yet the key is refused for its size.
        assertThrows(SecurityException.class, () -> UpdateSecurity.authenticate(Base64.getDecoder().decode(envelope.getString("payload")),
            Base64.getDecoder().decode(envelope.getString("signature")), small.getPublic().getEncoded()));
        // An 18001-byte payload is refused with the real key and a 384-byte signature, the size a
        // 3072-bit RSA signature has.
        assertThrows(SecurityException.class, () -> UpdateSecurity.authenticate(new byte[18001], new byte[384], publicKey));
    }

    @Test
    public void refusesManifestsThatBreakTheContract() throws Exception {
        assertRefused(ota().put("schemaVersion", 2));
        assertRefused(ota().put("sequence", 1.5));
        // sequence must be a positive JSON integer, so a fraction, a string or 0 fails.
        assertRefused(ota().put("sequence", "3"));
        assertRefused(ota().put("sequence", 0));
        assertRefused(ota().put("sizeBytes", -1));
        assertRefused(ota().put("mandatory", "no"));
        assertRefused(ota().put("appId", "other"));
        assertRefused(ota().put("packageName", "com.soltario.user"));
        assertRefused(ota().put("test", false));
        // The digest must be lowercase hex, and the artifact's extension must match the kind.
        assertRefused(ota().put("sha256", DIGEST.toUpperCase()));
        assertRefused(ota().put("artifact", DIGEST + ".apk"));
        // One byte over MAX_OTA fails for an OTA, but the same size is accepted for an APK.
        assertRefused(ota().put("sizeBytes", UpdateSecurity.MAX_OTA + 1));
        assertRefused(ota().put("releaseNotes", "n".repeat(2001)));
        // A two-part versionName is refused.
        assertRefused(ota().put("versionName", "1.0"));
        release(apk().put("sizeBytes", UpdateSecurity.MAX_OTA + 1));
    }

    @Test
    public void appliesTheVersionAndRuntimeRules() throws Exception {
        // 1.0.4 passes and 1.1.0 does not, so an OTA here may not change the second part of the
        // version; it also may not be mandatory or name another runtime.
        assertRefused(ota().put("versionName", "1.1.0"));
        assertRefused(ota().put("mandatory", true));
        assertRefused(ota().put("runtimeId", "cd".repeat(32)));
        assertRefused(ota().put("runtimeId", "short"));
        // An APK may be mandatory and may carry any well-formed versionName.
        release(apk().put("mandatory", true).put("versionName", "9.9.9"));
        // versionCode must be at least 1 and no more than about two billion, and
        // minimumSupportedVersionCode must lie between 1 and the versionCode (5).
        assertRefused(apk().put("versionCode", 0));
        assertRefused(apk().put("versionCode", 2_100_000_001L));
        assertRefused(apk().put("minimumSupportedVersionCode", 6));
        assertRefused(apk().put("minimumSupportedVersionCode", 0));
    }

    @Test
    public void originsMustBeHttpsWithNoPathUserQueryOrFragment() throws Exception {
        // A trailing slash is dropped and an explicit port is kept.
        assertEquals("https://updates.example.com", UpdateSecurity.origin("https://updates.example.com/").toString());
        assertEquals("https://updates.example.com:8443", UpdateSecurity.origin("https://updates.example.com:8443").toString());
        // Each one breaks a single rule: plain http, user info, a path, a query, a fragment, or no
        // host.
        for (String bad : new String[] {"http://updates.example.com", "https://user@updates.example.com",
            "https://updates.example.com/api", "https://updates.example.com?x=1", "https://updates.example.com#top", "https:///x"})
            assertThrows(bad, SecurityException.class, () -> UpdateSecurity.origin(bad));
    }
}
