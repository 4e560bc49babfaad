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
 * Registra los plugins nativos y arranca las actualizaciones OTA de la
 * parte Capacitor.
 *
 * {@link UpdateBoot#prepare} puede devolver una ruta de servidor alternativa
 * para el bridge; si no devuelve ninguna se usa la predeterminada.
 * {@link UpdateBoot#watch} vigila el bridge una vez cargado.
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
        // Sesiones seguras.
        registerPlugin(SecureSessionsPlugin.class);
        // Entorno del dispositivo.
        registerPlugin(DeviceEnvironmentPlugin.class);
        // Lanzador de pagos.
        registerPlugin(PaymentLauncherPlugin.class);
        // Informes.
        registerPlugin(ReportFilesPlugin.class);
        // Actualizaciones OTA.
        registerPlugin(AppUpdatesPlugin.class);
        // Plugins are registered first because super.onCreate() builds the bridge with the plugins
        // registered so far.
        super.onCreate(savedInstanceState);
    }
}
