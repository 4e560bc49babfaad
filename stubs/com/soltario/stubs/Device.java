package com.soltario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.soltario.user.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone under Robolectric, and the web app's side of the bridge: the host's part
 * that the start (com.soltario.user.Start) and the tests share. It gives the device what
 * Robolectric lacks for the bridge (a WebView provider whose user agent has a Chrome token, the
 * service-worker controller through ShadowServiceWorkerController, the keystore through
 * AndroidKeyStore), and the apps it has, so that it starts an activity only when one of them
 * handles it, as Android does (a browser, a UPI app, the chooser, the document picker with its
 * storage in Documents, the settings screen, the package installer). The installed app is signed
 * with the update server stand-in's certificate. It launches MainActivity, posts plugin calls to
 * the bridge's MessageHandler as the WebView's JavaScript does, and writes down each answer, each
 * event and each started activity.
 */
public final class Device {
    public static final String WEBVIEW = "com.google.android.webview";
    public static final String WEBVIEW_VERSION = "131.0.6778.200";
    public static final String BROWSER = "com.android.browser";
    public static final String UPI_APP = "com.upi.pay";

    /** The app's static fields and the values they have before it first runs. */
    private static final Map<Field, Object> STATICS = new LinkedHashMap<>();

    static {
        try (Stream<Path> files = Files.walk(Paths.get("target/classes/com/soltario"))) {
            for (Path file : (Iterable<Path>) files.filter(name -> name.toString().endsWith(".class"))::iterator) {
                String name = Paths.get("target/classes").relativize(file).toString();
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), true, Device.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    STATICS.put(field, field.get(null));
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public final Application application = RuntimeEnvironment.getApplication();
    /** What happened, a line each: "< " answers and events, "! " started activities. */
    public final List<String> log = new ArrayList<>();
    public ActivityController<MainActivity> app;
    private int callbackIds;
    private int scriptsRead;
    private final Map<String, JSONObject> answers = new HashMap<>();
    /** The last call that got no answer yet: it may wait for another app's result. */
    private String waiting;

    /** A new device, whose app has not run yet. */
    public Device() throws Exception {
        newProcess();
        PackageInfo webView = new PackageInfo();
        webView.packageName = WEBVIEW;
        webView.versionName = WEBVIEW_VERSION;
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; K) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/" + WEBVIEW_VERSION + " Mobile Safari/537.36");
        // A new device has an empty keystore.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        shadowOf(application).checkActivities(true);
        install(BROWSER, filter(Intent.ACTION_VIEW, "https", "http"));
        install(UPI_APP, filter(Intent.ACTION_VIEW, "upi"));
        install("android", filter(Intent.ACTION_CHOOSER));
        IntentFilter picker = IntentFilter.create(Intent.ACTION_CREATE_DOCUMENT, "*/*");
        picker.addCategory(Intent.CATEGORY_DEFAULT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        install("com.android.documentsui", picker);
        Robolectric.buildContentProvider(Documents.class).create(Documents.AUTHORITY);
        install("com.android.settings", filter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package"));
        IntentFilter installer = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        installer.addCategory(Intent.CATEGORY_DEFAULT);
        install("com.android.packageinstaller", installer);
        // The installed app was signed with the update server stand-in's certificate.
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(UpdateServer.certificate())});
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signing;
    }

    /** Gives the device an app whose one activity handles the filter. */
    public void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        try {
            packages.addIntentFilterForActivity(activity, filter);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public void uninstall(String packageName) {
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.removeActivity(new ComponentName(packageName, packageName + ".Main"));
        packages.removePackage(packageName);
    }

    public static IntentFilter filter(String action, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Ends the app's process and starts it again with its data kept: the old activity goes, the
     * work its handlers had queued dies with it, the app's static fields get back the values they
     * had when it first started, and Android launches MainActivity anew.
     */
    public MainActivity restart() throws Exception {
        app.pause().stop().destroy();
        newProcess();
        return start();
    }

    private static void newProcess() throws Exception {
        for (Map.Entry<Field, Object> field : STATICS.entrySet()) {
            Object value = field.getKey().get(null);
            if (value instanceof Handler) ((Handler) value).removeCallbacksAndMessages(null);
            if (!Modifier.isFinal(field.getKey().getModifiers())) field.getKey().set(null, field.getValue());
        }
    }

    /** The user lets this app install other apps, in the settings screen. */
    public void allowInstalls() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** That much time passes on the device's clock. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(null);
    }

    /** Android launches the app from its launcher icon. */
    public MainActivity start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        scriptsRead = 0;
        settle(null);
        return app.get();
    }

    /** Posts a plugin call and returns its answer (the object fromNative gets), or null. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = post(pluginId, methodName, options);
        // A listener is kept for its events and gets no answer of its own.
        JSONObject answer = settle(methodName.equals("addListener") ? null : callbackId);
        if (answer == null) waiting = callbackId;
        return answer;
    }

    /** Posts a plugin call as the web app does and goes on at once; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = Integer.toString(++callbackIds);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
        messageHandler().postMessage(message.toString());
        return callbackId;
    }

    public JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, null);
    }

    /**
     * The app that MainActivity last started for a result answers, the way Android hands the
     * result back: {"resultCode":-1,"data":"URI","extras":{"name":"text"}}. Returns the answer of
     * the call that was waiting for it.
     */
    public JSONObject answer(JSONObject answer) throws Exception {
        ShadowActivity activity = shadowOf(app.get());
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult next; (next = activity.getNextStartedActivityForResult()) != null;) last = next;
        if (last == null) throw new IllegalStateException("The app started no activity for a result.");
        Intent data = null;
        if (answer.has("data") || answer.has("extras")) {
            data = new Intent();
            if (answer.has("data")) data.setData(Uri.parse(answer.getString("data")));
            JSONObject extras = answer.optJSONObject("extras");
            for (Iterator<String> names = extras == null ? Collections.emptyIterator() : extras.keys(); names.hasNext();) {
                String name = names.next();
                data.putExtra(name, extras.getString(name));
            }
        }
        activity.receiveResult(last.intent, answer.optInt("resultCode", Activity.RESULT_OK), data);
        return settle(waiting);
    }

    private com.getcapacitor.MessageHandler messageHandler() {
        return (com.getcapacitor.MessageHandler)
            shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /**
     * Runs the device until the call with that id is answered, or the app has started another app
     * (whose answer comes later), or nothing more happens; logs what the bridge sent meanwhile.
     */
    public JSONObject settle(String callbackId) {
        boolean startedOther = false;
        int quiet = 0;
        for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline;) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean news = false;
            for (JSONObject sent : sent()) {
                news = true;
                log.add("< " + sent);
                if (!sent.optBoolean("save")) answers.put(sent.optString("callbackId"), sent);
            }
            for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null;) {
                news = startedOther = true;
                log.add("! start " + describe(started));
            }
            if (answers.containsKey(callbackId)) return answers.get(callbackId);
            quiet = news ? 0 : quiet + 1;
            if ((callbackId == null || startedOther) && quiet > 30) return null;
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private List<JSONObject> sent() {
        List<JSONObject> sent = new ArrayList<>();
        ShadowRecordingWebView webView = Shadow.extract(app.get().getBridge().getWebView());
        while (scriptsRead < webView.scripts.size()) {
            String script = webView.scripts.get(scriptsRead++);
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            try {
                sent.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        return sent;
    }

    public static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
            + " package=" + intent.getPackage()
            + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " grants read" : "")
            + (inner == null ? "" : " of [" + describe(inner) + "]");
    }
}
