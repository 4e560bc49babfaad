/*
 * Tests AppUpdates.check, which fetches the signed release manifests of both kinds from the update
 * server and reports them. getStatus shows the saved result. A refused manifest leaves that saved
 * state unchanged, and a kind missing from the server keeps its last manifest.
 */
package com.soltario.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ServedUpdates {
    private JSONObject check() throws Exception {
        return call("check", "ota");
    }

    private JSONObject status() throws Exception {
        return call("getStatus", "ota").getJSONObject("data");
    }

    @Test
    public void checksTheSignedReleasesOfBothKinds() throws Exception {
        release("apk", 1);
        release("ota", 2);
        JSONObject status = check().getJSONObject("data");
        // The apk defaults give versionCode 2, and ota sequence 2 gives versionName 1.0.2.
        assertEquals(2, status.getJSONObject("apk").getInt("versionCode"));
        assertFalse(status.getJSONObject("apk").getBoolean("downloaded"));
        assertEquals("1.0.2", status.getJSONObject("ota").getString("versionName"));
        // A second check with nothing changed reports the same status.
        assertEquals(status.toString(), check().getJSONObject("data").toString());
    }

    @Test
    public void aRefusedManifestLeavesTheReleasesAsTheyWere() throws Exception {
        release("ota", 2);
        String before = check().getJSONObject("data").toString();
        // Refused in turn: a lower sequence, a changed release at the same sequence, another
        // package name, and a well-formed release signed by a freshly generated 3072-bit RSA key.
        release("ota", 1);
        assertFalse(check().getBoolean("success"));
        release("ota", 2, "releaseNotes=Changed at the same sequence");
        assertFalse(check().getBoolean("success"));
        release("ota", 3, "packageName=com.other.app");
        assertFalse(check().getBoolean("success"));
        release("ota", 3);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        serve(generator.generateKeyPair().getPrivate());
        assertFalse(check().getBoolean("success"));
        // After every refusal, the status still equals the first successful check.
        assertEquals(before, status().toString());
    }

    @Test
    public void aKindTheServerNoLongerHasKeepsItsSavedManifest() throws Exception {
        release("ota", 2);
        release("apk", 1);
        check();
        // Deleting the ota manifest from the server does not drop the saved ota release, and apk
        // is still reported.
        new File(releases.getRoot(), "ota.properties").delete();
        JSONObject status = check().getJSONObject("data");
        assertEquals(2, status.getJSONObject("ota").getInt("sequence"));
        assertTrue(status.has("apk"));
    }

    @Test
    public void anyOtherOriginMustBeHttps() throws Exception {
        // Plain http is refused for any origin other than the test server's, whether a local
        // address or a host name.
        assertFalse(device.call("AppUpdates", "check", new JSONObject().put("origin", "http://127.0.0.1:3011")).getBoolean("success"));
        assertFalse(device.call("AppUpdates", "check", new JSONObject().put("origin", "http://updates.example.com")).getBoolean("success"));
    }
}
