package com.soltario.user;

import android.os.Bundle;

import com.soltario.security.DeviceEnvironmentPlugin;
import com.soltario.security.PaymentLauncherPlugin;
import com.soltario.security.ReportFilesPlugin;
import com.soltario.security.SecureSessionsPlugin;
import com.soltario.updates.AppUpdatesPlugin;
import com.soltario.updates.UpdateBoot;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

/**
 * Registers the native plugins and starts the OTA updates of the
 * Capacitor part.
 *
 * {@link UpdateBoot#prepare} may return an alternate server path
 * for the bridge; if it returns none, the default one is used.
 * {@link UpdateBoot#watch} watches the bridge once it is loaded.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void load() {
        ServerPath serverPath = UpdateBoot.prepare(this);
        // The alternate path must reach the builder before super.load() creates the bridge; null
        // keeps the default path.
        if (serverPath != null) bridgeBuilder.setServerPath(serverPath);
        super.load();
        // Runs after super.load() so that getBridge() returns the bridge just built.
        UpdateBoot.watch(this, getBridge());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Secure sessions.
        registerPlugin(SecureSessionsPlugin.class);
        // Device environment.
        registerPlugin(DeviceEnvironmentPlugin.class);
        // Payment launcher.
        registerPlugin(PaymentLauncherPlugin.class);
        // Reports.
        registerPlugin(ReportFilesPlugin.class);
        // OTA updates.
        registerPlugin(AppUpdatesPlugin.class);
        // Plugins are registered first because super.onCreate() builds the bridge with the plugins
        // registered so far.
        super.onCreate(savedInstanceState);
    }
}
