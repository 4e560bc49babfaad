/*
 * Shared base for the update tests. Before each test it starts the app on a stub Device and serves
 * the temporary releases folder through UpdateServer, signed with UpdateServer.key(). After each
 * test it stops the server. release writes a kind's properties file and its artifact into that
 * folder, and call invokes an AppUpdates method with the server's origin.
 */
package com.soltario.updates;

import com.soltario.stubs.Device;
import com.soltario.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What the update tests share: the app started on a device, and the update server stand-in. */
abstract class ServedUpdates {
    /**
     * The folder the server reads. Each test gets a new one, so releases never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    Device device;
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

    /**
     * Restarts serving with another signing key, for example one the app does not expect. The old
     * server is stopped first so only one serves the folder.
     */
    void serve(PrivateKey key) throws Exception {
        if (server != null) server.stop(0);
        server = UpdateServer.start(releases.getRoot(), key);
    }

    /** Writes a release of the test build; extra lines override its fields. */
    void release(String kind, long sequence, String... fields) throws Exception {
        // Fields shared by both kinds. file names the artifact as kind plus sequence, for example
        // ota2.
        StringBuilder text = new StringBuilder("kind=" + kind + "\nappId=ank777\npackageName=com.soltario.user.test\n"
            + "sequence=" + sequence + "\nreleaseNotes=Release " + sequence + "\nmandatory=false\ntest=true\nfile=" + kind + sequence + "\n");
        // APK releases are always versionCode 2 with minimum supported 1. Bundles get versionName
        // 1.0.SEQUENCE, for example 1.0.2, plus a fixed runtimeId.
        text.append(kind.equals("apk") ? "versionName=1.1.0\nversionCode=2\nminimumSupportedVersionCode=1\n"
            : "versionName=1.0." + sequence + "\nruntimeId=a8637663f5685ad8dfbda05b13eb5b4a4f7d1bab70c9e2baae81037ef5d5f712\n");
        // Extra fields are appended after the defaults, which is how they override them.
        for (String field : fields) text.append(field).append("\n");
        // There is one properties file per kind, so a later release of the same kind replaces the
        // earlier one.
        Files.writeString(new File(releases.getRoot(), kind + ".properties").toPath(), text.toString());
        File artifact = new File(releases.getRoot(), kind + sequence);
        // An existing artifact is left alone, so a zip written before release is called keeps its
        // content.
        if (!artifact.exists()) Files.writeString(artifact.toPath(), "artifact " + kind + sequence);
    }

    /** Calls AppUpdates.METHOD with the stand-in's origin and the kind. */
    JSONObject call(String method, String kind) throws Exception {
        return device.call("AppUpdates", method, new JSONObject().put("origin", UpdateServer.ORIGIN).put("kind", kind));
    }
}
