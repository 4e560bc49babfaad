/*
 * Tests the APK path of AppUpdates. check reads the served release, and download fetches and
 * verifies the APK into the cache's app-update-apks folder. allowInstall sends the user to the
 * unknown-sources setting, and install hands the kept file to the installer through a content URI.
 * The APKs are prebuilt in target/updates. The installed version is changed on Robolectric's
 * package manager to simulate the update landing.
 */
package com.soltario.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest extends ServedUpdates {
    /** Serves APK FILE from target/updates as versionCode 2 (or as the fields say) and checks. */
    private JSONObject serveAndCheck(String file, String... fields) throws Exception {
        String[] all = new String[fields.length + 1];
        // Points the release's file at the prebuilt APK by absolute path, instead of the default
        // apk1 artifact. It goes first so the caller's fields follow and can still override.
        all[0] = "file=" + new File("target/updates/" + file).getAbsolutePath();
        System.arraycopy(fields, 0, all, 1, fields.length);
        release("apk", 1, all);
        JSONObject checked = call("check");
        assertTrue(checked.toString(), checked.getBoolean("success"));
        return checked;
    }

    private JSONObject call(String method) throws Exception {
        return call(method, "apk");
    }

    private String[] kept() {
        // Names of the APK files that download has kept. The list is empty after a refused
        // download.
        return new File(device.application.getCacheDir(), "app-update-apks").list();
    }

    private void installedVersion(long versionCode) {
        // Sets the version the package manager reports for the app itself, as if the update had
        // been installed.
        shadowOf(device.application.getPackageManager()).getInternalMutablePackageInfo(device.application.getPackageName())
            .setLongVersionCode(versionCode);
    }

    @Test
    public void downloadsTheApkAndHandsItToTheInstallerOnceAllowed() throws Exception {
        serveAndCheck("ank777-test-1.1.0.apk");
        assertTrue(call("download").getJSONObject("data").getJSONObject("apk").getBoolean("downloaded"));
        // install is refused until this app may install packages. allowInstall opens that setting
        // for the app's package, and device.allowInstalls grants it.
        assertFalse(call("install").getBoolean("success"));
        assertTrue(call("allowInstall").getBoolean("success"));
        assertTrue(device.log.toString(), device.log.contains("! start action=android.settings.MANAGE_UNKNOWN_APP_SOURCES"
            + " data=package:com.soltario.user.test type=null package=null"));
        device.allowInstalls();
        assertTrue(call("install").getJSONObject("data").getBoolean("handedOff"));
        // The kept APK is named by its digest. The installer receives it through the app's updates
        // provider with a read grant.
        String digest = kept()[0].replace(".apk", "");
        assertTrue(device.log.toString(), device.log.contains("! start action=android.intent.action.VIEW data=content://"
            + "com.soltario.user.test.updates/app-update-apks/" + digest + ".apk type=application/vnd.android.package-archive"
            + " package=null grants read"));

        // installedUpdate becomes true once the installed versionCode reaches the release's 2, and
        // the apk entry is then dropped from the status.
        assertFalse(call("getStatus").getJSONObject("data").getBoolean("installedUpdate"));
        installedVersion(2);
        JSONObject status = call("getStatus").getJSONObject("data");
        assertTrue(status.getBoolean("installedUpdate"));
        assertFalse(status.has("apk"));
    }

    /** The download is refused and nothing is kept. One case a test: the device caches an APK's manifest by path. */
    private void assertRefused(String file, String... fields) throws Exception {
        serveAndCheck(file, fields);
        assertFalse(call("download").getBoolean("success"));
        assertEquals(0, kept().length);
    }

    @Test
    public void refusesAnApkOfAnotherSigner() throws Exception {
        assertRefused("another-signer.apk");
    }

    @Test
    public void refusesAnApkOfAnotherPackage() throws Exception {
        assertRefused("another-package.apk");
    }

    @Test
    public void refusesAnApkWhoseVersionIsNotTheSignedOne() throws Exception {
        // The release claims versionCode 3 for the same APK file, so the signed version and the
        // file's own version disagree.
        assertRefused("ank777-test-1.1.0.apk", "versionCode=3");
    }

    @Test
    public void aReleaseNotNewerThanTheInstalledAppIsNeitherDownloadedNorInstalled() throws Exception {
        serveAndCheck("ank777-test-1.1.0.apk");
        call("download");
        device.allowInstalls();
        // With the app already at versionCode 2, the release is not newer. download, install and
        // allowInstall are all refused, even after an earlier download and with installs allowed.
        installedVersion(2);
        assertFalse(call("download").getBoolean("success"));
        assertFalse(call("install").getBoolean("success"));
        assertFalse(call("allowInstall").getBoolean("success"));
    }
}
