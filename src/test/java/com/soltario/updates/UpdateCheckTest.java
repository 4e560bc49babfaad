package com.soltario.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltario.stubs.Device;
import com.soltario.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private Device device;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.start();
        serve(UpdateServer.key());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serve(PrivateKey key) throws Exception {
        if (server != null) server.stop(0);
        server = UpdateServer.start(releases.getRoot(), key);
    }

    /** Writes a release of the test build; extra lines override its fields. */
    static void release(File folder, String kind, long sequence, String... fields) throws Exception {
        StringBuilder text = new StringBuilder("kind=" + kind + "\nappId=ank777\npackageName=com.soltario.user.test\n"
            + "sequence=" + sequence + "\nreleaseNotes=Release " + sequence + "\nmandatory=false\ntest=true\nfile=" + kind + sequence + "\n");
        text.append(kind.equals("apk") ? "versionName=1.1.0\nversionCode=2\nminimumSupportedVersionCode=1\n"
            : "versionName=1.0." + sequence + "\nruntimeId=a8637663f5685ad8dfbda05b13eb5b4a4f7d1bab70c9e2baae81037ef5d5f712\n");
        for (String field : fields) text.append(field).append("\n");
        Files.writeString(new File(folder, kind + ".properties").toPath(), text.toString());
        File artifact = new File(folder, kind + sequence);
        if (!artifact.exists()) Files.writeString(artifact.toPath(), "artifact " + kind + sequence);
    }

    private JSONObject check() throws Exception {
        return device.call("AppUpdates", "check", new JSONObject().put("origin", UpdateServer.ORIGIN));
    }

    private JSONObject status() throws Exception {
        return device.call("AppUpdates", "getStatus").getJSONObject("data");
    }

    @Test
    public void checksTheSignedReleasesOfBothKinds() throws Exception {
        release(releases.getRoot(), "apk", 1);
        release(releases.getRoot(), "ota", 2);
        JSONObject status = check().getJSONObject("data");
        assertEquals(2, status.getJSONObject("apk").getInt("versionCode"));
        assertFalse(status.getJSONObject("apk").getBoolean("downloaded"));
        assertEquals("1.0.2", status.getJSONObject("ota").getString("versionName"));
        assertEquals(status.toString(), check().getJSONObject("data").toString());
    }

    @Test
    public void aRefusedManifestLeavesTheReleasesAsTheyWere() throws Exception {
        release(releases.getRoot(), "ota", 2);
        String before = check().getJSONObject("data").toString();
        release(releases.getRoot(), "ota", 1);
        assertFalse(check().getBoolean("success"));
        release(releases.getRoot(), "ota", 2, "releaseNotes=Changed at the same sequence");
        assertFalse(check().getBoolean("success"));
        release(releases.getRoot(), "ota", 3, "packageName=com.other.app");
        assertFalse(check().getBoolean("success"));
        release(releases.getRoot(), "ota", 3);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        serve(generator.generateKeyPair().getPrivate());
        assertFalse(check().getBoolean("success"));
        assertEquals(before, status().toString());
    }

    @Test
    public void aKindTheServerNoLongerHasKeepsItsSavedManifest() throws Exception {
        release(releases.getRoot(), "ota", 2);
        release(releases.getRoot(), "apk", 1);
        check();
        new File(releases.getRoot(), "ota.properties").delete();
        JSONObject status = check().getJSONObject("data");
        assertEquals(2, status.getJSONObject("ota").getInt("sequence"));
        assertTrue(status.has("apk"));
    }

    @Test
    public void anyOtherOriginMustBeHttps() throws Exception {
        assertFalse(device.call("AppUpdates", "check", new JSONObject().put("origin", "http://127.0.0.1:3011")).getBoolean("success"));
        assertFalse(device.call("AppUpdates", "check", new JSONObject().put("origin", "http://updates.example.com")).getBoolean("success"));
    }
}
