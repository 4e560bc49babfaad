/*
 * Exposes a Capacitor plugin that checks an update server for two kinds of release, an Android APK
 * and an OTA bundle tied to the configured runtimeId, then downloads, verifies and either places
 * or stages them. check reads each manifest, passes it through UpdateRelease and the sequence
 * fence in accept, persists it in preferences, and swaps the in-memory releases map and origin
 * under lock. download and install depend on that state through selected, which re-reads the saved
 * manifest and compares it with the copy in memory. download streams into a partial file and
 * checks size and digest; an APK is kept in the cache folder, while a bundle is extracted and
 * handed to UpdateBoot.stage. install passes the verified APK to the system installer.
 */
package com.soltario.updates;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
	/**
	 * Claimed by compareAndSet in download so only one download is queued at a time, cleared in
	 * its finally block, and reported by status.
	 */
	private final AtomicBoolean downloading = new AtomicBoolean(false);
	/**
	 * Reset at the start of each download; set by cancelDownload and handleOnDestroy, and polled
	 * between chunks and before staging.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * Volatile so a caller thread can see the live download connection and disconnect it, which
	 * makes the worker's blocked read fail.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * Guards releases and origin, which check replaces together and status, selected and download
	 * read.
	 */
	private final Object lock = new Object();
	/**
	 * Keyed only by "apk" and "ota"; filled by load from saved manifests and replaced as a whole
	 * by check.
	 */
	private final Map<String, UpdateRelease> releases = new HashMap<>();
	/**
	 * Stays empty until a check succeeds in this process, so download, which builds its URL from
	 * it, needs a prior check.
	 */
	private String origin = "";
	/**
	 * One worker thread runs queued work in order, so a getStatus issued during a download waits
	 * until the download finishes; the daemon flag keeps the thread from holding the process open.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor((Runnable run) -> {
		Thread thread = new Thread(run, "ank777-updates");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * After handleOnDestroy calls shutdownNow, execute throws RejectedExecutionException, and the
	 * call is rejected instead of being dropped.
	 */
	private void work(PluginCall call, Runnable run) {
		try {
			io.execute(run);
		} catch (RejectedExecutionException error) {
			call.reject("Close and reopen ANK777, then try the update again.");
		}
	}

	@Override
	protected void handleOnDestroy() {
		// Mirrors cancelDownload, and shutdownNow also interrupts the worker and discards queued
		// tasks.
		cancelled.set(true);
		HttpURLConnection opened = connection;
		if (opened != null) opened.disconnect();
		io.shutdownNow();
	}

	@Override
	public void load() {
		// Restores releases from manifests saved by accept; any failure is swallowed, leaving only
		// the kinds restored before it.
		try {
			UpdateSecurity.remove(new File(cache(), "download.partial"));
			JSONObject config = config();
			for (String kind : new String[] { "apk", "ota" }) {
				// Builds "apk" or "ota.<runtimeId>", the same key check uses when it falls back to
				// a saved manifest.
				String key = kind + (kind.equals("ota") ? "." + config.getString("runtimeId") : "");
				String saved = prefs().getString("manifest." + key, "");
				if (!saved.isEmpty()) releases.put(kind, verify(new JSONObject(saved), kind));
			}
		} catch (Exception loadError) {
		}
	}

	/**
	 * The flag follows the API level so that validateApk has signer data to compare against the
	 * archive.
	 */
	private PackageInfo installed() throws Exception {
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES);
	}

	private long version(PackageInfo info) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? info.getLongVersionCode()
			: info.versionCode;
	}

	private SharedPreferences prefs() {
		return UpdateBoot.state(getContext());
	}

	private JSONObject config() throws Exception {
		return UpdateBoot.config(getContext());
	}

	/**
	 * A missing config, a missing key, or a key of 100 characters or fewer all count as updates
	 * being disabled.
	 */
	private boolean enabled() {
		try {
			return config().getString("publicKey").length() > 100;
		} catch (Exception error) {
			return false;
		}
	}

	private File cache() throws Exception {
		File directory = new File(getContext().getCacheDir(), "app-update-apks");
		if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No update storage.");
		File[] files = directory.listFiles();
		// Only names of 64 lowercase hex characters plus ".apk" are pruned, so download.partial is
		// untouched; seven days is 604,800,000 ms.
		if (files != null) {
			for (File file : files) {
				// Prune week-old downloaded APKs, except the one handed to the installer.
				if (file.getName().matches("[a-f0-9]{64}\\.apk")
					&& !file.getName().equals(prefs().getString("apkHandoffFile", ""))
					&& System.currentTimeMillis() - file.lastModified() > 7L * 24 * 60 * 60 * 1000) {
					UpdateSecurity.remove(file);
				}
			}
		}
		return directory;
	}

	/**
	 * Builds the snapshot returned by most calls, and only the newer releases go into it: an "apk"
	 * or "ota" entry appears just when it would be offered.
	 */
	private JSObject status() throws Exception {
		JSONObject config = config();
		PackageInfo info = installed();
		JSObject result = new JSObject();
		result.put("enabled", enabled());
		result.put("packageName", info.packageName);
		result.put("versionCode", version(info));
		result.put("versionName", info.versionName);
		result.put("runtimeId", config.getString("runtimeId"));
		result.put("apiOrigin", config.optString("apiOrigin", ""));
		result.put("bundleSequence", prefs().getLong("bundleSequence", 0));
		// While a trial is set, the trial's version is reported; otherwise the active bundle's
		// version, with the app's versionName as the default.
		result.put("contentVersion", prefs().getString("trial", "").isEmpty()
			? prefs().getString("bundleVersion", info.versionName)
			: prefs().getString("trialVersion", info.versionName));
		result.put("staged",
			!prefs().getString("staged", "").isEmpty()
				&& prefs().getLong("stagedSequence", 0) > prefs().getLong("bundleSequence", 0));
		result.put("verifying", !prefs().getString("trial", "").isEmpty());
		result.put("rolledBack", prefs().getBoolean("rolledBack", false));
		result.put("downloading", downloading.get());
		result.put("canInstall", Build.VERSION.SDK_INT < Build.VERSION_CODES.O
			|| getContext().getPackageManager().canRequestPackageInstalls());
		String handoffVersion = prefs().getString("apkHandoff", "");
		// installedUpdate turns true once the running version code reaches the version recorded at
		// handoff: "42" with installed 42 gives true. A non-numeric value makes parseLong throw,
		// so status fails.
		result.put("installedUpdate", !handoffVersion.isEmpty() && version(info) >= Long.parseLong(handoffVersion));
		synchronized (lock) {
			for (String kind : new String[] { "apk", "ota" }) {
				UpdateRelease release = releases.get(kind);
				if (release == null) continue;
				// An APK counts as newer by version code; an OTA counts by sequence above
				// bundleSequence and must not carry the digest recorded as failed.
				boolean newer = kind.equals("apk")
					? release.version > version(info)
					: release.sequence > prefs().getLong("bundleSequence", 0)
						&& !release.digest.equals(prefs().getString("failed", ""));
				if (!newer) continue;
				JSObject record = JSObject.fromJSONObject(release.json);
				File file = new File(cache(), release.artifact);
				boolean ready = false;
				// Only APK entries can report downloaded true, by re-verifying the cached file; a
				// finished OTA shows up through staged.
				if (kind.equals("apk") && file.isFile()) {
					try {
						UpdateSecurity.verifyFile(file, release.size, release.digest);
						ready = true;
					} catch (Exception invalid) {
						ready = false;
					}
				}
				record.put("downloaded", ready);
				result.put(kind, record);
			}
		}
		return result;
	}

	@PluginMethod
	public void getStatus(PluginCall call) {
		work(call, () -> {
			try {
				call.resolve(status());
			} catch (Exception error) {
				call.reject("Could not read this app's version.");
			}
		});
	}

	@PluginMethod
	public void acknowledgeStartup(PluginCall call) {
		// Runs on the caller's thread rather than the worker queue, so it is not delayed by a
		// running download.
		try {
			UpdateBoot.acknowledge(getContext(), getBridge());
			call.resolve();
		} catch (Exception error) {
			call.reject("Could not finish update startup.");
		}
	}

	/**
	 * Redirects are off, so a 3xx reply becomes a non-200 failure; identity encoding makes the
	 * content length the real byte count, and the blank Cookie and Authorization headers plus
	 * disabled caching keep each request free of stored data.
	 */
	private HttpURLConnection open(String url, int timeout) throws Exception {
		HttpURLConnection opened = (HttpURLConnection) new URL(url).openConnection();
		opened.setInstanceFollowRedirects(false);
		opened.setConnectTimeout(timeout);
		opened.setReadTimeout(timeout);
		opened.setRequestProperty("Accept-Encoding", "identity");
		opened.setRequestProperty("Cookie", "");
		opened.setRequestProperty("Authorization", "");
		opened.setUseCaches(false);
		return opened;
	}

	/**
	 * A 404 or 204 returns null, meaning no release is published, and check then falls back to the
	 * saved manifest. The 12 s deadline is tested only after each read, while one stalled read is
	 * bounded by the 4000 ms timeout. With 30,000 bytes buffered, a further 4,096-byte read gives
	 * 34,096 bytes, past the 32,768 cap, and throws.
	 */
	private JSONObject readManifest(String url) throws Exception {
		HttpURLConnection opened = open(url, 4000);
		try {
			int code = opened.getResponseCode();
			if (code == 404 || code == 204) return null;
			if (code != 200) throw new IOException("Cannot reach updates.");
			long deadline = System.nanoTime() + 12000000000L;
			try (InputStream input = opened.getInputStream();
				 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// Cap the size of and the time spent reading update metadata.
					if (output.size() + read > 32_768 || System.nanoTime() > deadline) {
						throw new SecurityException("Update metadata too large or slow.");
					}
					output.write(buffer, 0, read);
				}
				return new JSONObject(output.toString("UTF-8"));
			}
		} finally {
			opened.disconnect();
		}
	}

	private UpdateRelease verify(JSONObject manifest, String kind) throws Exception {
		// Any exception from the UpdateRelease constructor propagates to the caller, which treats
		// it as a failed check or a refused release.
		return new UpdateRelease(getContext(), manifest, config(), kind);
	}

	private void accept(UpdateRelease release, JSONObject manifest) throws Exception {
		String fence = release.fence();
		// With seen=5, sequence 4 is refused, sequence 5 passes only with an identical signed
		// payload, and sequence 6 is accepted and becomes the new fence.
		long current = prefs().getLong("seen." + fence, 0);
		String signedPayload = manifest.getString("payload");
		// Refuse older sequences, and different signed metadata at the same sequence.
		if (release.sequence < current
			|| (release.sequence == current
				&& !signedPayload.equals(prefs().getString("signed." + fence, "")))) {
			throw new SecurityException("An older or conflicting update was refused.");
		}
		// commit writes synchronously and reports failure, so an unsaved fence aborts the check
		// before releases change.
		if (!prefs().edit()
			.putLong("seen." + fence, release.sequence)
			.putString("signed." + fence, signedPayload)
			.putString("manifest." + fence, manifest.toString()).commit()) {
			throw new IOException("Cannot save update state.");
		}
	}

	@PluginMethod
	public void check(PluginCall call) {
		// Without configuration, status is answered directly on the caller's thread with no
		// network use.
		if (!enabled()) {
			try {
				call.resolve(status());
			} catch (Exception error) {
				call.reject("Updates are not configured for this build.");
			}
			return;
		}
		work(call, () -> {
			try {
				String requested = call.getString("origin", "");
				// Only debuggable ".test" builds with the test flag may use the local
				// loopback origin; every other origin goes through validation.
				if (!getContext().getPackageName().endsWith(".test")
					|| !config().getBoolean("test")
					|| (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
					|| !requested.matches("http://127\\.0\\.0\\.1:3010")) {
					requested = UpdateSecurity.origin(requested).toString();
				}
				JSONObject config = config();
				String base = requested + "/api/v1/app-updates/" + config.getString("appId") + "/";
				// Results collect in a local map so that a failure on either kind leaves releases
				// and origin exactly as they were.
				Map<String, UpdateRelease> checked = new HashMap<>();
				for (String kind : new String[] { "apk", "ota" }) {
					JSONObject manifest = readManifest(base
						+ (kind.equals("apk") ? "apk.json" : "ota-" + config.getString("runtimeId") + ".json"));
					if (manifest != null) {
						UpdateRelease release = verify(manifest, kind);
						accept(release, manifest);
						checked.put(kind, release);
					} else {
						// With no manifest published, the last accepted manifest for this key is
						// re-read so a known release is still offered.
						String fence = kind + (kind.equals("ota") ? "." + config.getString("runtimeId") : "");
						String saved = prefs().getString("manifest." + fence, "");
						if (!saved.isEmpty()) checked.put(kind, verify(new JSONObject(saved), kind));
					}
				}
				synchronized (lock) {
					origin = requested;
					releases.clear();
					releases.putAll(checked);
				}
				call.resolve(status());
			} catch (Exception error) {
				call.reject("Could not check for updates. Check your connection or Server address and try again.");
			}
		});
	}

	/**
	 * Callers must have run check or load for this kind. Every refusal is a bare SecurityException
	 * that callers map to a generic message; reading preferences happens while lock is held.
	 */
	private UpdateRelease selected(String kind) throws Exception {
		if (!kind.equals("apk") && !kind.equals("ota")) throw new SecurityException();
		synchronized (lock) {
			UpdateRelease selected = releases.get(kind);
			if (selected == null) throw new SecurityException();
			// Re-read the release from the saved manifest and require it to match the
			// one held in memory.
			String saved = prefs().getString("manifest." + selected.fence(), "");
			UpdateRelease current = verify(new JSONObject(saved), kind);
			if (current.sequence != selected.sequence || !current.digest.equals(selected.digest)) {
				throw new SecurityException();
			}
			// An APK must still beat the installed version code, and an OTA must beat
			// bundleSequence and differ from the failed digest, so an update already applied
			// cannot be selected again.
			if (kind.equals("apk") && current.version <= version(installed())) throw new SecurityException();
			if (kind.equals("ota") && (current.sequence <= prefs().getLong("bundleSequence", 0)
				|| current.digest.equals(prefs().getString("failed", "")))) {
				throw new SecurityException();
			}
			return current;
		}
	}

	/**
	 * Size and digest are checked first; then the archive must carry the installed package name,
	 * exactly the manifest's version code and versionName, and a higher version code than the
	 * installed app.
	 */
	private void validateApk(File file, UpdateRelease release) throws Exception {
		UpdateSecurity.verifyFile(file, release.size, release.digest);
		PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES);
		PackageInfo installedInfo = installed();
		if (archive == null || !archive.packageName.equals(installedInfo.packageName)
			|| version(archive) != release.version
			|| version(archive) <= version(installedInfo)
			|| !archive.versionName.equals(release.json.getString("versionName"))) {
			throw new SecurityException("The Android update does not match this app.");
		}
		Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			&& archive.signingInfo != null
			? archive.signingInfo.getApkContentsSigners()
			: archive.signatures;
		Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			&& installedInfo.signingInfo != null
			? installedInfo.signingInfo.getApkContentsSigners()
			: installedInfo.signatures;
		// Equal non-zero counts are required, and the signers are then compared as sets of SHA-256
		// hex digests, so one installed signer against two archive signers is refused.
		if (archiveSigners == null || installedSigners == null
			|| archiveSigners.length != installedSigners.length
			|| archiveSigners.length == 0) {
			throw new SecurityException("Android update signing identity is missing.");
		}
		Set<String> installedKeys = new HashSet<>();
		Set<String> archiveKeys = new HashSet<>();
		for (Signature signer : installedSigners) {
			installedKeys.add(UpdateSecurity.hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
		}
		for (Signature signer : archiveSigners) {
			archiveKeys.add(UpdateSecurity.hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
		}
		if (!installedKeys.equals(archiveKeys)) {
			throw new SecurityException("The Android update has a different signing identity.");
		}
	}

	@PluginMethod
	public void download(PluginCall call) {
		// A second download is rejected at once instead of being queued behind the first.
		if (!downloading.compareAndSet(false, true)) {
			call.reject("An update is already downloading.");
			return;
		}
		// Reset before queuing, so a cancel issued before this download began has no effect on it.
		cancelled.set(false);
		work(call, () -> {
			File partial = null;
			String failure = null;
			try {
				if (cancelled.get()) throw new InterruptedIOException();
				String kind = call.getString("kind", "");
				UpdateRelease release = selected(kind);
				File root = kind.equals("apk") ? cache() : UpdateBoot.root(getContext());
				if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
				if (kind.equals("ota")) {
					// Remove extracted bundles that no saved role refers to.
					File[] children = root.listFiles();
					if (children != null) {
						for (File child : children) {
							String name = child.getName();
							// Bundle folders named after the active, good, previous or staged
							// digest are kept; other folders matching the pattern are deleted.
							if (name.matches("bundle-[a-f0-9]{64}")
								&& !name.equals("bundle-" + prefs().getString("active", ""))
								&& !name.equals("bundle-" + prefs().getString("good", ""))
								&& !name.equals("bundle-" + prefs().getString("previous", ""))
								&& !name.equals("bundle-" + prefs().getString("staged", ""))) {
								UpdateSecurity.remove(child);
							}
						}
					}
				}
				// A 10 MiB APK needs 30 MiB free; an OTA also reserves MAX_EXPANDED for
				// extraction.
				long required = release.size + (kind.equals("ota") ? UpdateSecurity.MAX_EXPANDED : 0)
					+ 20L * 1024 * 1024;
				if (root.getUsableSpace() < required) throw new IOException("Not enough storage.");
				partial = new File(root, "download.partial");
				String updateOrigin;
				synchronized (lock) {
					updateOrigin = origin;
				}
				HttpURLConnection opened = open(updateOrigin + "/api/v1/app-updates/"
					+ config().getString("appId") + "/files/" + release.artifact, 15000);
				// Published before the response is read so cancelDownload can disconnect it while
				// the request is blocked.
				connection = opened;
				if (opened.getResponseCode() != 200) throw new IOException();
				long reported = opened.getContentLengthLong();
				// -1 means the server gave no length and is allowed; any other value must equal
				// the manifest size.
				if (reported != -1 && reported != release.size) throw new SecurityException();
				long started = System.nanoTime();
				long copied = 0;
				long notified = 0;
				try (InputStream input = opened.getInputStream();
					 FileOutputStream output = new FileOutputStream(partial)) {
					byte[] buffer = new byte[65536];
					int read;
					while ((read = input.read(buffer)) != -1) {
						if (cancelled.get()) throw new InterruptedIOException();
						copied += read;
						// Exceeding the manifest size or 300 s in total stops the copy before the
						// excess bytes are written.
						if (copied > release.size || System.nanoTime() - started > 300000000000L) {
							throw new IOException();
						}
						output.write(buffer, 0, read);
						// For a 600 KiB file read in full 64 KiB chunks, progress fires at 320 KiB
						// and at 600 KiB, the exact end.
						if (copied - notified > 256 * 1024L || copied == release.size) {
							JSObject progress = new JSObject();
							progress.put("downloaded", copied);
							progress.put("total", release.size);
							progress.put("kind", kind);
							notifyListeners("progress", progress);
							notified = copied;
						}
					}
				}
				if (cancelled.get()) throw new InterruptedIOException();
				UpdateSecurity.verifyFile(partial, release.size, release.digest);
				// The saved manifest must still name the release that was downloaded.
				UpdateRelease freshRelease = selected(kind);
				if (freshRelease.sequence != release.sequence || !freshRelease.digest.equals(release.digest)) {
					throw new SecurityException("A newer update is available. Check again.");
				}
				if (kind.equals("apk")) {
					validateApk(partial, release);
					File apk = new File(root, release.artifact);
					boolean kept = false;
					// A verified copy already in place is kept and the partial is deleted in
					// finally; otherwise the partial is renamed over the old file.
					if (apk.exists()) {
						try {
							UpdateSecurity.verifyFile(apk, release.size, release.digest);
							// The same verified APK is already in place.
							kept = true;
						} catch (Exception invalid) {
							// An APK that no longer verifies is replaced below.
						}
					}
					if (!kept) {
						if (apk.exists() && !apk.delete()) throw new IOException();
						if (!partial.renameTo(apk)) throw new IOException();
					}
				} else {
					File bundle = new File(root, "bundle-" + release.digest);
					// Re-extract unless this digest is the active or known-good bundle.
					if (!release.digest.equals(prefs().getString("active", ""))
						&& !release.digest.equals(prefs().getString("good", ""))) {
						UpdateSecurity.remove(bundle);
					}
					if (!bundle.exists()) UpdateSecurity.extract(partial, bundle);
					if (cancelled.get()) throw new InterruptedIOException();
					// Staging happens only after extraction and a final cancel check, so a
					// cancelled download never stages.
					UpdateBoot.stage(getContext(), release);
				}
			} catch (Exception error) {
				// The message depends on cancelled at the time of failure, so any error after a
				// cancel is reported as a cancellation.
				failure = cancelled.get()
					? "Download cancelled. Your current app is unchanged."
					: "The update could not be downloaded or verified. Check your connection and storage, then try again.";
			} finally {
				// Runs before the call is settled, so the connection, the partial file and the
				// downloading flag are all released by the time the web side hears back.
				if (connection != null) connection.disconnect();
				connection = null;
				if (partial != null) UpdateSecurity.remove(partial);
				downloading.set(false);
			}
			if (failure != null) {
				call.reject(failure);
			} else {
				try {
					call.resolve(status());
				} catch (Exception statusError) {
					call.reject("The update is saved. Close and reopen ANK777 to check its status.");
				}
			}
		});
	}

	@PluginMethod
	public void cancelDownload(PluginCall call) {
		// Not queued on the worker, so it can interrupt a running download; it resolves at once
		// without waiting for the download to stop.
		cancelled.set(true);
		HttpURLConnection opened = connection;
		if (opened != null) opened.disconnect();
		call.resolve();
	}

	@PluginMethod
	public void allowInstall(PluginCall call) {
		try {
			// Throws unless a newer APK release is selected; below Android O there is no per-app
			// setting, so the call just resolves.
			selected("apk");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getActivity().startActivity(new Intent(
					android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getContext().getPackageName())));
			}
			call.resolve();
		} catch (Exception error) {
			call.reject("Open Android settings and allow updates from this app, then try again.");
		}
	}

	@PluginMethod
	public void install(PluginCall call) {
		work(call, () -> {
			try {
				// The cached APK is fully re-validated each time, so a file changed after download
				// is refused before handoff.
				UpdateRelease release = selected("apk");
				File apk = new File(cache(), release.artifact);
				validateApk(apk, release);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& !getContext().getPackageManager().canRequestPackageInstalls()) {
					throw new SecurityException();
				}
				// The authority is the package name plus ".updates" and must match a FileProvider
				// declared for the app.
				Uri uri = FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".updates", apk);
				Intent intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Setting ClipData as well as the data URI lets the read-permission flag cover the
				// URI when the installer is launched.
				intent.setClipData(ClipData.newRawUri("App update", uri));
				getActivity().runOnUiThread(() -> {
					try {
						getActivity().startActivity(intent);
						// Handoff is recorded only after the installer launches; apkHandoffFile
						// shields this APK from cache pruning, and apkHandoff feeds
						// installedUpdate in status.
						prefs().edit()
							.putString("apkHandoff", Long.toString(release.version))
							.putString("apkHandoffFile", release.artifact).commit();
						JSObject result = new JSObject();
						result.put("handedOff", true);
						call.resolve(result);
					} catch (Exception launchError) {
						call.reject("Android could not open the installer. Try again.");
					}
				});
			} catch (Exception error) {
				call.reject("The update is not ready to install. Check Android's install permission or download it again.");
			}
		});
	}
}
