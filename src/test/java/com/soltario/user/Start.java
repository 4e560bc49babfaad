package com.soltario.user;

import com.soltario.stubs.Device;
import com.soltario.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches MainActivity, then this plays the web app with the
 * calls file named by -Dcalls, one JSON line each: {"pluginId","methodName","options"} is posted to
 * the bridge as the WebView's JavaScript posts it. It prints each line, then each answer and event
 * ("< ") and each activity the app starts ("! "). Device steps: {"answer":{"resultCode","data",
 * "extras"}} is the answer of the app that MainActivity last started for a result; {"restart":true}
 * ends the app's process and starts it again; {"wait":MS} lets that much time pass. A call with
 * "noWait":true is posted without waiting for its answer; {"allowInstalls":true} is the user
 * allowing this app to install apps. Host step: {"serve":"FOLDER"} (re)starts the update server stand-in on the releases in FOLDER.
 *
 * mvn -q test -Dtest=Start -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Device device = new Device();
        started(device, device.start());
        HttpServer server = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("serve")) {
                if (server != null) server.stop(0);
                server = UpdateServer.start(new File(step.getString("serve")), UpdateServer.key());
                System.out.println("update server stand-in serves " + step.getString("serve") + " on " + UpdateServer.ORIGIN);
            } else if (step.has("answer")) device.answer(step.getJSONObject("answer"));
            else if (step.has("allowInstalls")) device.allowInstalls();
            else if (step.has("restart")) started(device, device.restart());
            else if (step.has("wait")) {
                device.pass(step.getLong("wait"));
                System.out.println("serves " + device.app.get().getBridge().getServerBasePath());
            } else if (step.optBoolean("noWait")) device.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
            else device.call(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
            flush(device);
        }
        if (server != null) server.stop(0);
    }

    private static void started(Device device, MainActivity activity) {
        System.out.println("started " + activity.getComponentName().flattenToShortString()
            + ", serves " + activity.getBridge().getServerBasePath());
        flush(device);
    }

    private static void flush(Device device) {
        device.log.forEach(System.out::println);
        device.log.clear();
    }
}
