/*
 * Decides at startup which downloaded web bundle the Capacitor bridge serves, and keeps a
 * trial-and-rollback scheme for it in one private SharedPreferences file. prepare runs its state
 * changes once per process: it clears all update keys when the bundled config's runtimeId changes,
 * rolls back a trial that was never acknowledged, and promotes a newer staged bundle to trial.
 * watch then arms a 60-second main-thread watchdog that rolls back and repoints the bridge unless
 * acknowledge first turns the trial into the "good" bundle and deletes other bundle folders. stage
 * records a verified release for the next start, and every state-changing method locks on the
 * class.
 */
package com.soltario.updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.ServerPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class UpdateBoot {
    /**
     * Bound to the main looper so the watchdog runs on the UI thread; watch and acknowledge share
     * it so the pending callback can be cancelled.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Runnable watchdog;

    /**
     * Set on the first prepare call, even when that call fails, so rollback and promotion run at
     * most once per process.
     */
    private static boolean prepared;

    private UpdateBoot() {}

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("ank777.updates", Context.MODE_PRIVATE);
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "app-updates");
    }

    /**
     * Reads the bundled JSON config in 4096-byte chunks, capped at 16,000 bytes: after three
     * chunks (12,288 bytes) a fourth full chunk would reach 16,384, so it throws before writing.
     */
    static JSONObject config(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("ank777-update-config.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) {
                if (output.size() + read > 16_000) throw new IOException();
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Returns the bundle folder only for a 64-character lowercase hex digest whose folder holds an
     * index.html file. The pattern keeps the name to "bundle-" plus hex, with no separators, and a
     * null digest gives null.
     */
    static File bundle(Context context, String digest) {
        if (digest == null || !digest.matches("[a-f0-9]{64}")) return null;
        File bundle = new File(root(context), "bundle-" + digest);
        return new File(bundle, "index.html").isFile() ? bundle : null;
    }

    /**
     * Marks the trial digest as failed and makes the last good bundle active again, committing
     * synchronously so the state is stored before the bridge reloads. The returned fallback may be
     * empty, in which case bundle() yields null.
     */
    private static String rollback(Context context, SharedPreferences preferences) {
        String failed = preferences.getString("trial", "");
        String fallback = preferences.getString("good", "");
        preferences.edit()
            .putString("failed", failed)
            .remove("trial")
            .remove("trialSequence")
            .putString("active", fallback)
            .putBoolean("rolledBack", true)
            .commit();
        return fallback;
    }

    public static synchronized ServerPath prepare(Context context) {
        if (prepared) {
            SharedPreferences preferences = state(context);
            return path(context, preferences.getString("active", ""));
        }
        prepared = true;
        try {
            SharedPreferences preferences = state(context);
            String runtime = config(context).getString("runtimeId");
            // A new native runtime invalidates every stored bundle, so all update keys are dropped
            // and only the runtime id is kept.
            if (!runtime.equals(preferences.getString("runtime", "")))
                preferences.edit().putString("runtime", runtime).remove("active").remove("good").remove("trial").remove("staged").remove("stagedSequence").remove("trialSequence").remove("failed").remove("bundleVersion").remove("bundleSequence").remove("rolledBack").remove("previous").remove("stagedVersion").remove("trialVersion").commit();
            UpdateSecurity.remove(new File(root(context), "download.partial"));
            String active = preferences.getString("active", "");
            // A trial still set at startup means the previous launch never acknowledged it, so it
            // is rolled back before any staged bundle is considered.
            if (!preferences.getString("trial", "").isEmpty()) active = rollback(context, preferences);
            String staged = preferences.getString("staged", "");
            // Promotes only a bundle newer than the accepted one that is present on disk and is
            // not the digest that just failed. With bundleSequence 5, a staged sequence of 6 is
            // promoted and 5 stays staged.
            if (!staged.isEmpty() && preferences.getLong("stagedSequence", 0) > preferences.getLong("bundleSequence", 0) && bundle(context, staged) != null && !staged.equals(preferences.getString("failed", ""))) {
                // Removing the staged keys means a staged bundle gets one trial; if that trial
                // fails, the failed key blocks it from being promoted again.
                preferences.edit().putString("active", staged).putString("trial", staged).putString("trialVersion", preferences.getString("stagedVersion", "")).putLong("trialSequence", preferences.getLong("stagedSequence", 0)).remove("staged").remove("stagedSequence").commit();
                active = staged;
            }
            return path(context, active);
        } catch (Exception error) {
            return null;
        }
    }

    private static ServerPath path(Context context, String digest) {
        File bundle = bundle(context, digest);
        return bundle == null ? null : new ServerPath(ServerPath.PathType.BASE_PATH, bundle.getAbsolutePath());
    }

    /**
     * Cancels any earlier watchdog so at most one is pending; with no trial running, nothing is
     * scheduled.
     */
    public static synchronized void watch(Context context, Bridge bridge) {
        if (watchdog != null) handler.removeCallbacks(watchdog);
        if (state(context).getString("trial", "").isEmpty()) return;

        // The callback re-checks the trial under the class lock, because acknowledge may have
        // finished just before it ran.
        watchdog = () -> {
            synchronized (UpdateBoot.class) {
                SharedPreferences preferences = state(context);
                if (preferences.getString("trial", "").isEmpty()) return;
                File fallback = bundle(context, rollback(context, preferences));
                // With no good bundle left, the bridge falls back to its built-in "public" assets.
                if (fallback == null) bridge.setServerAssetPath("public");
                else bridge.setServerBasePath(fallback.getAbsolutePath());
            }
        };
        handler.postDelayed(watchdog, 60_000);
    }

    /**
     * Stages only a release newer than the accepted bundle and only while no trial is pending;
     * otherwise it does nothing. Short-circuit evaluation means the edit runs only when both
     * conditions hold, and the exception comes only from a failed commit.
     */
    static synchronized void stage(Context context, UpdateRelease release) throws Exception {
        SharedPreferences preferences = state(context);
        if (release.sequence > preferences.getLong("bundleSequence", 0)
            && preferences.getString("trial", "").isEmpty()
            && !preferences.edit()
                .putString("staged", release.digest)
                .putLong("stagedSequence", release.sequence)
                .putString("stagedVersion", release.json.getString("versionName"))
                .commit()) throw new IOException("Cannot save staged update.");
    }

    /**
     * Accepts the trial only when the bridge is actually serving that bundle. It then keeps the
     * old good digest as "previous" and copies the trial version and sequence into the accepted
     * keys.
     */
    static synchronized void acknowledge(Context context, Bridge bridge)
        throws Exception {
        SharedPreferences preferences = state(context);
        String started = preferences.getString("trial", "");
        if (started.isEmpty()) return;
        File bundle = bundle(context, started);
        if (bundle == null || !bundle.getAbsolutePath().equals(bridge.getServerBasePath()))
            throw new SecurityException("Update startup has not completed.");
        preferences.edit()
            .putString("previous", preferences.getString("good", ""))
            .putString("good", started)
            .putBoolean("rolledBack", false)
            .putString("bundleVersion", preferences.getString("trialVersion", ""))
            .putLong("bundleSequence", preferences.getLong("trialSequence", 0))
            .remove("trial").remove("trialSequence").commit();
        if (watchdog != null) {
            handler.removeCallbacks(watchdog);
        }

        // Deletes every bundle folder except the accepted, previous and staged ones; listFiles
        // returns null when the root folder does not exist.
        File[] bundles = root(context).listFiles();
        String previous = preferences.getString("previous", "");
        if (bundles != null) {
            for (File directory : bundles) {
                if (directory.getName().startsWith("bundle-")
                    && !directory.getName().equals("bundle-" + started)
                    && !directory.getName().equals("bundle-" + previous)
                    && !directory.getName().equals(
                        "bundle-" + preferences.getString("staged", "")
                    )) UpdateSecurity.remove(directory);
            }
        }
    }
}
