/*
 * Tests over-the-air web bundles. A served zip is checked, downloaded and staged. On the next
 * restart the app serves it from a bundle-DIGEST folder as a trial, and acknowledgeStartup must
 * confirm the trial within sixty seconds or it rolls back. The preferences from UpdateBoot.state
 * hold bundleSequence, trial, failed and runtime, which tests edit before restarting.
 * UpdateSecurity's extract, remove, digest and verifyFile are also called directly to check the
 * archive rules.
 */
package com.soltario.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateBundleTest extends ServedUpdates {
    /**
     * Builds a zip in memory from alternating name and text arguments. An odd count fails on the
     * missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Serves bundle release SEQUENCE and returns its digest. */
    private String serve(long sequence, String... fields) throws Exception {
        File artifact = new File(releases.getRoot(), "ota" + sequence);
        // Each bundle's content names its sequence, so different sequences give different digests
        // and therefore different folders.
        Files.write(artifact.toPath(), zip("index.html", "<h1>" + sequence + "</h1>", "js/app.js", "let v = " + sequence + ";"));
        release("ota", sequence, fields);
        // This digest of the artifact's bytes is the suffix of the folder the app serves the
        // bundle from.
        return UpdateSecurity.digest(artifact);
    }

    private JSONObject call(String method) throws Exception {
        return call(method, "ota");
    }

    /** Checks, downloads and restarts into bundle SEQUENCE as the trial. */
    private String trial(long sequence) throws Exception {
        String digest = serve(sequence);
        call("check");
        assertTrue(call("download").getJSONObject("data").getBoolean("staged"));
        // A staged bundle is only taken up on restart, and then as a trial.
        device.restart();
        assertTrue(served().endsWith("bundle-" + digest));
        return digest;
    }

    private String served() {
        // The bridge's base path: public for the built-in assets, otherwise a bundle folder.
        return device.app.get().getBridge().getServerBasePath();
    }

    private SharedPreferences state() {
        return UpdateBoot.state(device.application);
    }

    @Test
    public void downloadsStartsAsATrialKeepsItOrRollsBack() throws Exception {
        // With a progress listener added, progress events reach the log. The downloaded count
        // equals the artifact's length once the download completes.
        device.call("AppUpdates", "addListener", new JSONObject().put("eventName", "progress"));
        String first = serve(1);
        call("check");
        assertTrue(call("download").getJSONObject("data").getBoolean("staged"));
        assertTrue(device.log.toString(), device.log.stream().anyMatch(line -> line.contains("\"methodName\":\"addListener\"")
            && line.contains("\"kind\":\"ota\"") && line.contains("\"downloaded\":" + new File(releases.getRoot(), "ota1").length())));
        device.restart();
        assertTrue(served().endsWith("bundle-" + first));
        JSONObject status = call("getStatus").getJSONObject("data");
        // Before acknowledgement the bundle is verifying, though its contentVersion already shows.
        // Acknowledging it makes it the kept bundle at sequence 1.
        assertTrue(status.getBoolean("verifying"));
        assertEquals("1.0.1", status.getString("contentVersion"));
        assertTrue(call("acknowledgeStartup").getBoolean("success"));
        status = call("getStatus").getJSONObject("data");
        assertEquals(1, status.getInt("bundleSequence"));
        assertFalse(status.getBoolean("verifying"));

        // Trial 2 is never acknowledged. The next restart returns to bundle 1, and check then
        // reports rolledBack and withholds the failed release from check and download.
        trial(2);
        device.restart();
        assertTrue(served().endsWith("bundle-" + first));
        status = call("check").getJSONObject("data");
        assertTrue(status.getBoolean("rolledBack"));
        assertEquals("1.0.1", status.getString("contentVersion"));
        assertFalse(status.has("ota"));
        assertFalse(call("download").getBoolean("success"));
    }

    @Test
    public void anUnacknowledgedTrialRollsBackAfterSixtySeconds() throws Exception {
        trial(1);
        // At 59 seconds the trial still runs, and the 60th second rolls it back. With nothing
        // acknowledged, that means the public assets. After bundle 2 is acknowledged, an
        // unacknowledged 3 rolls back to 2.
        device.pass(59_000);
        assertTrue(served().contains("bundle-"));
        device.pass(1_000);
        assertEquals("public", served());
        String good = trial(2);
        call("acknowledgeStartup");
        trial(3);
        device.pass(60_000);
        assertTrue(served().endsWith("bundle-" + good));
        assertTrue(call("getStatus").getJSONObject("data").getBoolean("rolledBack"));
    }

    @Test
    public void aCancelledDownloadAnswersTheCancelAndLeavesNoPartialFile() throws Exception {
        // 50 bytes per second keeps the download running long enough to cancel it.
        serve(1, "bytesPerSecond=50");
        call("check");
        // post leaves the download in flight so cancelDownload can run meanwhile. settle then
        // returns the download's answer.
        String download = device.post("AppUpdates", "download", new JSONObject().put("kind", "ota"));
        call("cancelDownload");
        assertEquals("Download cancelled. Your current app is unchanged.",
            device.settle(download).getJSONObject("error").getString("message"));
        // Cancelling deletes download.partial under the update root and leaves nothing staged.
        assertFalse(new File(UpdateBoot.root(device.application), "download.partial").exists());
        assertFalse(call("getStatus").getJSONObject("data").getBoolean("staged"));
    }

    @Test
    public void refusesUnsafeOrDamagedArchivesAndLeavesNoFolder() throws Exception {
        File folder = new File(releases.getRoot(), "bundle");
        File archive = releases.newFile("archive.zip");
        Files.write(archive.toPath(), zip("index.html", "<p>", "js/app.js", "x"));
        // A well-formed archive extracts with its subfolder, and remove deletes the folder again.
        UpdateSecurity.extract(archive, folder);
        assertTrue(new File(folder, "js/app.js").isFile());
        UpdateSecurity.remove(folder);

        byte[] good = zip("index.html", "<p>", "js/a.js", "x");
        // The bad archives, in order: a parent-directory path, a hidden file name, a disallowed
        // extension, no index.html, an html file under js in place of index.html, a duplicated
        // entry name, a wrong CRC, and stated sizes of 0 and 2 for one byte of content.
        byte[][] bad = {
            zip("index.html", "<p>", "../a.js", "x"), zip("index.html", "<p>", "js/.a.js", "x"), zip("index.html", "<p>", "a.exe", "x"),
            zip("js/a.js", "x"), new String(good, StandardCharsets.ISO_8859_1).replace("index.html", "js/aa.html")
                .getBytes(StandardCharsets.ISO_8859_1),
            zip("index.html", "<p>", "js/a.js", "x", "js/b.js", "x"), central(good, "js/a.js", 16, 12345),
            central(good, "js/a.js", 24, 0), central(good, "js/a.js", 24, 2)};
        // Renaming js/b.js to js/a.js in the raw bytes makes two entries share a name.
        // ZipOutputStream itself refuses to write such an archive.
        bad[5] = new String(bad[5], StandardCharsets.ISO_8859_1).replace("js/b.js", "js/a.js").getBytes(StandardCharsets.ISO_8859_1);
        for (byte[] zip : bad) {
            Files.write(archive.toPath(), zip);
            assertThrows(Exception.class, () -> UpdateSecurity.extract(archive, folder));
            // A refused extraction leaves no partly written folder behind.
            assertFalse(folder.exists());
        }
        // verifyFile throws SecurityException when the expected digest does not match the file's
        // contents.
        assertThrows(SecurityException.class, () -> UpdateSecurity.verifyFile(archive, archive.length(), "0".repeat(64)));
    }

    /** Sets a 4-byte field of NAME's central directory record: 16 is its CRC, 24 its size. */
    private static byte[] central(byte[] zip, String name, int offset, int value) {
        // Works on a copy, read little-endian because ZIP stores its fields that way.
        ByteBuffer buffer = ByteBuffer.wrap(zip.clone()).order(ByteOrder.LITTLE_ENDIAN);
        // Scans for central directory records by their signature value, then compares the name.
        // The name's length sits at offset 28, and the name starts after the 46-byte fixed header.
        for (int at = 0; at < zip.length - 46; at++) {
            if (buffer.getInt(at) == 0x02014b50 && new String(zip, at + 46, buffer.getShort(at + 28), StandardCharsets.UTF_8).equals(name)) {
                buffer.putInt(at + offset, value);
            }
        }
        return buffer.array();
    }

    @Test
    public void promotesOnlyNewerPresentAndNotFailedBundlesAndDropsAnotherRuntimesState() throws Exception {
        String digest = trial(1);
        call("acknowledgeStartup");
        String next = serve(2);
        call("check");
        call("download");
        // Each restart here must keep bundle 1. A stored sequence already at 2 makes release 2 not
        // newer, a release recorded as failed is not promoted, and a deleted bundle folder cannot
        // be.
        state().edit().putLong("bundleSequence", 2).commit();
        device.restart();
        assertTrue(served().endsWith("bundle-" + digest));
        state().edit().putLong("bundleSequence", 1).putString("failed", next).commit();
        device.restart();
        assertTrue(served().endsWith("bundle-" + digest));
        state().edit().remove("failed").commit();
        UpdateSecurity.remove(new File(UpdateBoot.root(device.application), "bundle-" + next));
        device.restart();
        assertTrue(served().endsWith("bundle-" + digest));

        // acknowledgeStartup fails when the recorded trial is not the bundle actually being
        // served.
        state().edit().putString("trial", digest).commit();
        device.app.get().getBridge().setServerAssetPath("public");
        assertFalse(call("acknowledgeStartup").getBoolean("success"));

        // State recorded for another runtime is dropped on boot, so the app falls back to public
        // assets at sequence 0.
        state().edit().putString("runtime", "another").commit();
        device.restart();
        assertEquals("public", served());
        assertEquals(0, call("getStatus").getJSONObject("data").getInt("bundleSequence"));
    }
}
