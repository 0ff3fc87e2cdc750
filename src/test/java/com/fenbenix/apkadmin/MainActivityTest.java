/*
 * Tests the main activity's life-cycle behaviour: its tabs, menu and permission request at launch,
 * and the About screen. It also covers reaction to package broadcasts while the activity is open,
 * receiver cleanup on destroy and the shortcut offer on repeated launches. Broadcasts go through
 * the application, and the main looper is then idled so receivers run.
 */
package com.fenbenix.apkadmin;

import static com.fenbenix.apkadmin.ListasTest.apk;
import static com.fenbenix.apkadmin.ListasTest.esperar;
import static com.fenbenix.apkadmin.ListasTest.iniciar;
import static com.fenbenix.apkadmin.ListasTest.instalar;
import static com.fenbenix.apkadmin.ListasTest.marcar;
import static com.fenbenix.apkadmin.ListasTest.nombres;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void montar() {
        // Only storage is mounted here; AsyncTask work is made inline only in the test that needs
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void arrancaDesdeElLanzador() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenbenix.apkadmin");
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        TabHost host = (TabHost) actividad.findViewById(android.R.id.tabhost);
        // Tab tags tab1 and tab2 carry the storage and installed labels.
        assertEquals("Almacenamiento", shadowOf(shadowOf(host).getSpecByTag("tab1")).getIndicatorLabel());
        assertEquals("Instaladas", shadowOf(shadowOf(host).getSpecByTag("tab2")).getIndicatorLabel());
        assertNotNull(actividad.barra.getMenu().findItem(R.id.acercaDe));
        // Launching by itself asks for the storage write permission.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void acercaDeAbreInformacionConNombreYVersion() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(actividad).clickMenuItem(R.id.acercaDe);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Informacion.class.getName(), intent.getComponent().getClassName());
        // The intent from the About item builds Informacion, whose label and version come from
        // this app's own package: Apk admin and 1.0.
        Informacion informacion = Robolectric.buildActivity(Informacion.class, intent).setup().get();
        assertEquals("Apk admin", ((TextView) informacion.findViewById(R.id.textView0)).getText().toString());
        assertEquals("1.0", ((TextView) informacion.findViewById(R.id.dato2)).getText().toString());
    }

    @Test
    public void paquetesInstaladosYQuitadosMientrasEstaAbierta() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An APK for com.ejemplo.nuevo is put on storage and marked before the same package is
        // installed.
        apk(Environment.getExternalStorageDirectory(), "n.apk", "com.ejemplo.nuevo", "Nuevo", "1.0");
        MainActivity actividad = iniciar(true);
        marcar(actividad, actividad.lista_almacenamiento, 0);
        actividad.host.setCurrentTab(1);
        // Reverse name order is chosen first, so Nuevo landing before Apk admin shows that the
        // order survives the reload.
        actividad.barra.getMenu().performIdentifierAction(R.id.nombreInversoMenu, 0);
        instalar("com.ejemplo.nuevo", "Nuevo", false, 10, 10);
        // The package-added broadcast clears the storage marks and reloads the installed list with
        // Nuevo.
        avisar(actividad, Intent.ACTION_PACKAGE_ADDED);
        assertTrue(actividad.getAdaptador(actividad.lista_almacenamiento).appsMarcadas.isEmpty());
        final Adaptador_app instaladas = actividad.getAdaptador(actividad.lista_sistema);
        assertEquals("[Nuevo, Apk admin]", nombres(instaladas).toString());
        marcar(actividad, actividad.lista_sistema, 0);
        assertEquals("1", actividad.txtAppsm.getText().toString());
        assertEquals("[Abrir, Detalles, Guardar, Play Store]", AccionesTest.tocar(actividad, actividad.lista_sistema, 1).toString());
        // Filtering by "nu" leaves one row, and the package is then removed while the filter is
        // active.
        actividad.busqueda.setQuery("nu", false);
        esperar(() -> instaladas.getCount() == 1);
        shadowOf(actividad.pm).deletePackage("com.ejemplo.nuevo");
        avisar(actividad, Intent.ACTION_PACKAGE_REMOVED);
        // After removal the list falls back to this app alone, the search box is cleared and the
        // marks are gone.
        esperar(() -> instaladas.getCount() == 1 && instaladas.getItem(0).nombre.equals("Apk admin"));
        assertEquals("[Apk admin]", nombres(instaladas).toString());
        assertEquals("", actividad.busqueda.getQuery().toString());
        assertTrue(instaladas.appsMarcadas.isEmpty());
        ActivityController<MainActivity> otra = Robolectric.buildActivity(MainActivity.class).setup();
        int receptores = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        otra.destroy();
        // Destroying a second activity must unregister exactly one receiver.
        assertEquals(receptores - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    static void avisar(MainActivity actividad, String accion) {
        // The data URI always names com.ejemplo.nuevo, whatever the action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(accion, Uri.parse("package:com.ejemplo.nuevo")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ofreceElAccesoDirectoDesdeElCuartoInicio() {
        // Three launches show no dialog; the fourth asks whether to create a home-screen shortcut.
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Crear acceso directo en escritorio?", ((TextView) dialogo.findViewById(R.id.alertTitle)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent atajo = null;
        // Keeps the last INSTALL_SHORTCUT broadcast the application sent.
        for (Intent enviado : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (enviado.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
                atajo = enviado;
            }
        }
        // The shortcut is named Admin, disallows duplicates, uses the launcher icon resource and
        // opens MainActivity.
        assertEquals("Admin", atajo.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertFalse(atajo.getBooleanExtra("duplicate", true));
        assertEquals(R.drawable.ic_launcher, RuntimeEnvironment.getApplication().getResources().getIdentifier(
                ((Intent.ShortcutIconResource) atajo.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName, null, null));
        Intent abre = atajo.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        // A fifth launch adds no dialog, so only the earlier one has been shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
