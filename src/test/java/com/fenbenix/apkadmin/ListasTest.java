/*
 * Tests how the main screen fills, filters, sorts and marks its two lists, and holds the helpers
 * the other test classes import. apk builds genuine APK files with the aapt tool on emulated
 * storage. instalar registers packages with Robolectric's package manager, backed by files of a
 * chosen size and update time. iniciar builds the activity and answers its permission request;
 * tests then reach the lists through the activity's adapter accessor, mark rows through their
 * checkboxes and poll with esperar for work that finishes later.
 */
package com.fenbenix.apkadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ListasTest {
    /**
     * Framework resources passed to aapt with -I so the manifest's android: attributes resolve.
     * The file must exist on the machine running the tests.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    @Before
    public void montar() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Makes a real APK with aapt from a tiny manifest. */
    static File apk(File carpeta, String archivo, String paquete, String etiqueta, String version) throws Exception {
        // Creates the folder and any missing parents, so nested and hidden paths can be used.
        carpeta.mkdirs();
        // Each call writes its manifest in a fresh temporary directory, so repeated builds never
        // share a manifest file.
        File manifiesto = new File(java.nio.file.Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        try (FileWriter w = new FileWriter(manifiesto)) {
            // Only package, versionName and label are set. Values are inserted unescaped, so they
            // must be plain XML-safe text.
            w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + paquete
                    + "\" android:versionName=\"" + version + "\"><application android:label=\"" + etiqueta + "\"/></manifest>");
        }
        File salida = new File(carpeta, archivo);
        // -f overwrites an existing output file, and inheritIO sends aapt's messages to the test
        // log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifiesto.getPath(), "-I", FRAMEWORK,
                "-F", salida.getPath()).inheritIO().start();
        // Any nonzero exit status fails the calling test; if aapt cannot be run at all, start
        // throws before this point.
        assertEquals(0, aapt.waitFor());
        return salida;
    }

    static MainActivity iniciar(boolean concedido) {
        // setup takes the activity through create, start and resume, so its permission request has
        // been made before the reply below.
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replies to the storage write permission request under request code 1, granting or
        // denying it according to concedido.
        actividad.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{concedido ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets list loading posted from the callback finish before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    /**
     * Collects each item's nombre in adapter order. Tests compare its toString, for example
     * "[alfa, Beta]".
     */
    static List<String> nombres(Adaptador_app adaptador) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < adaptador.getCount(); i++) {
            nombres.add(adaptador.getItem(i).nombre);
        }
        return nombres;
    }

    @Test
    public void almacenamientoListaLosApkDeLaTarjeta() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // Only valid APKs outside hidden folders are expected. b and the nested a are found; c
        // under .oculta and the text file falsa.apk are not.
        apk(new File(sd, "apps"), "b.apk", "com.ejemplo.beta", "Beta", "2.0");
        apk(new File(sd, "apps/sub"), "a.apk", "com.ejemplo.alfa", "alfa", "1.0");
        apk(new File(sd, ".oculta"), "c.apk", "com.ejemplo.oculta", "Oculta", "3.0");
        try (FileWriter w = new FileWriter(new File(sd, "falsa.apk"))) {
            w.write("no es un paquete");
        }
        MainActivity actividad = iniciar(true);
        Adaptador_app adaptador = actividad.getAdaptador(actividad.lista_almacenamiento);
        assertEquals(2, adaptador.getCount());
        // The name order ignores case: alfa precedes Beta, although 'B' sorts before 'a' by
        // character code.
        assertEquals("[alfa, Beta]", nombres(adaptador).toString());
        View fila = adaptador.getView(1, null, actividad.lista_almacenamiento);
        // On a storage row the directorio view shows the version, 2.0, and the size column shows
        // the adapter's formatting of the file length.
        assertEquals("2.0", ((TextView) fila.findViewById(R.id.directorio)).getText().toString());
        assertEquals(adaptador.tamañoApp(new File(sd, "apps/b.apk").length()),
                ((TextView) fila.findViewById(R.id.tamaño)).getText().toString());
    }

    @Test
    public void sinApkAvisaYSinPermisoSoloCargaInstaladas() {
        // With no APKs on storage the activity shows a toast and leaves the storage list with no
        // adapter.
        MainActivity actividad = iniciar(true);
        assertEquals("No tienes aplicaciones en tu tarjeta", ShadowToast.getTextOfLatestToast());
        assertNull(actividad.lista_almacenamiento.getAdapter());
        // Marking on the installed tab and then switching to the empty storage tab is expected to
        // leave the cancel button hidden.
        actividad.busqueda.setQuery("a", false);
        actividad.host.setCurrentTab(1);
        marcar(actividad, actividad.lista_sistema, 0);
        actividad.host.setCurrentTab(0);
        assertEquals(View.GONE, actividad.cancelar.getVisibility());
        ShadowToast.reset();
        // With permission denied no storage toast appears, yet the installed list still loads.
        actividad = iniciar(false);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("[Apk admin]", nombres(actividad.getAdaptador(actividad.lista_sistema)).toString());
    }

    @Test
    public void instaladasYAppsDelSistemaQueSeRecuerdan() throws Exception {
        // Uno is a user package and Sistema carries FLAG_SYSTEM; by default only this app and Uno
        // appear.
        instalar("com.ejemplo.uno", "Uno", false, 10, 10);
        instalar("com.ejemplo.sistema", "Sistema", true, 10, 10);
        MainActivity actividad = iniciar(true);
        assertEquals("[Apk admin, Uno]", nombres(actividad.getAdaptador(actividad.lista_sistema)).toString());
        actividad.host.setCurrentTab(1);
        // The appsSistema item adds system packages. The choice persists, so a fresh activity
        // starts with it checked and the same three rows.
        actividad.barra.getMenu().performIdentifierAction(R.id.appsSistema, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Adaptador_app adaptador = actividad.getAdaptador(actividad.lista_sistema);
        assertEquals("[Apk admin, Sistema, Uno]", nombres(adaptador).toString());
        // Row 1, the system package, gets a tinted background; user rows stay white.
        assertEquals(Color.parseColor("#FFCCBC"), fondo(adaptador, 1));
        assertEquals(Color.WHITE, fondo(adaptador, 2));
        actividad = iniciar(true);
        assertEquals("[Apk admin, Sistema, Uno]", nombres(actividad.getAdaptador(actividad.lista_sistema)).toString());
        assertTrue(actividad.sistema.isChecked());
    }

    @Test
    public void busquedaFiltraSinMayusculasYVaciaMuestraTodo() throws Exception {
        instalar("com.ejemplo.uno", "Uno", false, 10, 10);
        instalar("com.ejemplo.dos", "dos", false, 10, 10);
        MainActivity actividad = iniciar(true);
        actividad.host.setCurrentTab(1);
        final Adaptador_app adaptador = actividad.getAdaptador(actividad.lista_sistema);
        // "NO" matches inside Uno regardless of case. The filtered result arrives later, so the
        // test polls until the count changes.
        actividad.busqueda.setQuery("NO", false);
        esperar(() -> adaptador.getCount() == 1);
        assertEquals("[Uno]", nombres(adaptador).toString());
        // An empty query restores all three rows in name order.
        actividad.busqueda.setQuery("", false);
        esperar(() -> adaptador.getCount() == 3);
        assertEquals("[Apk admin, dos, Uno]", nombres(adaptador).toString());
    }

    @Test
    public void ordenaPorNombreTamañoYFechaYGuardaElOrden() throws Exception {
        // Sizes and update times make every order distinct. By size Uno 1,000,000 < Tres 2,000,000
        // < dos 3,000,000; by date dos 900 < Uno 1000 < Tres 20000.
        instalar("com.ejemplo.uno", "Uno", false, 1000000, 1000);
        instalar("com.ejemplo.dos", "dos", false, 3000000, 900);
        instalar("com.ejemplo.tres", "Tres", false, 2000000, 20000);
        MainActivity actividad = iniciar(true);
        int[] opciones = {R.id.nombreMenu, R.id.tamañoMenu, R.id.fechaMenu,
                R.id.nombreInversoMenu, R.id.tamañoInversoMenu, R.id.fechaInversaMenu};
        // Each reverse order is the exact reversal of its ascending order, which puts this app
        // last.
        String[] ordenes = {"[Apk admin, dos, Tres, Uno]", "[Apk admin, Uno, Tres, dos]", "[Apk admin, dos, Uno, Tres]",
                "[Uno, Tres, dos, Apk admin]", "[dos, Tres, Uno, Apk admin]", "[Tres, Uno, dos, Apk admin]"};
        for (int i = 0; i < opciones.length; i++) {
            actividad.barra.getMenu().performIdentifierAction(opciones[i], 0);
            assertEquals(ordenes[i], nombres(actividad.getAdaptador(actividad.lista_sistema)).toString());
        }
        // Reloading the list by toggling system apps keeps the last order chosen, reverse by date.
        actividad.host.setCurrentTab(1);
        actividad.barra.getMenu().performIdentifierAction(R.id.appsSistema, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ordenes[5], nombres(actividad.getAdaptador(actividad.lista_sistema)).toString());
    }

    @Test
    public void marcarMuestraLaBarraDeSeleccionYCancelarLaQuita() throws Exception {
        apk(Environment.getExternalStorageDirectory(), "a.apk", "com.ejemplo.alfa", "alfa", "1.0");
        instalar("com.ejemplo.sistema", "Sistema", true, 10, 10);
        // Presets the stored system-apps setting under the preference file and key the activity
        // reads, so Sistema is listed from the start.
        RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", 0).edit()
                .putBoolean("Aplicaciones del sistema", true).apply();
        MainActivity actividad = iniciar(true);
        marcar(actividad, actividad.lista_almacenamiento, 0);
        // Marking a storage row shows the install item.
        assertTrue(actividad.instalar.isVisible());
        actividad.host.setCurrentTab(1);
        // Marking on the installed tab switches the toolbar into selection mode. It changes colour
        // and shows a count, cancel, share and uninstall, while install, sort and About are
        // hidden.
        marcar(actividad, actividad.lista_sistema, 0);
        assertEquals(Color.parseColor("#2196F3"), ((ColorDrawable) actividad.barra.getBackground()).getColor());
        assertEquals("1", actividad.txtAppsm.getText().toString());
        assertEquals(View.VISIBLE, actividad.txtAppsm.getVisibility());
        assertEquals(View.VISIBLE, actividad.cancelar.getVisibility());
        assertTrue(actividad.compartir.isVisible() & actividad.desinstalar.isVisible());
        assertFalse(actividad.instalar.isVisible() | actividad.ordenarMenu.isVisible() | actividad.acercaDe.isVisible());
        // A second mark, on the system package at row 1, raises the count to 2 and hides
        // uninstall.
        marcar(actividad, actividad.lista_sistema, 1);
        assertEquals("2", actividad.txtAppsm.getText().toString());
        assertFalse(actividad.desinstalar.isVisible());
        // Cancel clears the marks and restores the normal toolbar colour and items.
        actividad.cancelar.performClick();
        assertTrue(actividad.getAdaptador(actividad.lista_sistema).appsMarcadas.isEmpty());
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) actividad.barra.getBackground()).getColor());
        assertEquals(View.GONE, actividad.cancelar.getVisibility());
        assertTrue(actividad.ordenarMenu.isVisible() & !actividad.compartir.isVisible());
    }

    @Test
    public void reglasDeTamañoYDesmarcarUnaApp() throws Exception {
        instalar("com.ejemplo.uno", "Uno", false, 10, 10);
        MainActivity actividad = iniciar(true);
        Adaptador_app adaptador = actividad.getAdaptador(actividad.lista_sistema);
        // Below 1024 bytes the count is printed with BYTES and no space; from 1024 it is KB with
        // two decimals. 1024*1024-1 bytes rounds to 1024.00 KB and only exactly 1024*1024 switches
        // to MB.
        assertEquals("1023BYTES", adaptador.tamañoApp(1023));
        assertEquals("1.00 KB", adaptador.tamañoApp(1024));
        assertEquals("1024.00 KB", adaptador.tamañoApp(1024 * 1024 - 1));
        assertEquals("1.00 MB", adaptador.tamañoApp(1024 * 1024));
        assertEquals("1.00 GB", adaptador.tamañoApp(1024L * 1024 * 1024));
        // Marks this app at row 0 and Uno at row 1. Unmarking by package name then removes only
        // Uno.
        marcar(actividad, actividad.lista_sistema, 0);
        marcar(actividad, actividad.lista_sistema, 1);
        adaptador.desmarcarApp("com.ejemplo.uno");
        assertEquals(1, adaptador.appsMarcadas.size());
        assertEquals("com.fenbenix.apkadmin", adaptador.appsMarcadas.get(0).paquete);
    }

    @Test
    public void unaAppPasaPorUnParcelConIconoYSistema() throws Exception {
        instalar("com.ejemplo.sistema", "Sistema", true, 10, 10);
        MainActivity actividad = iniciar(true);
        // crearApp builds the item from a PackageInfo. sistema and marcado are set by hand before
        // the round trip so both flags are exercised.
        app a = actividad.crearApp(actividad.pm.getPackageInfo("com.ejemplo.sistema", 0), actividad.lista_sistema);
        a.sistema = true;
        a.marcado = true;
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first field written.
        parcel.setDataPosition(0);
        app b = app.CREATOR.createFromParcel(parcel);
        assertTrue(b.icono != null & b.sistema & b.marcado);
        // tamaño is the APK file's length, 10 bytes, as instalar sized it.
        assertEquals("Sistema com.ejemplo.sistema 10", b.nombre + " " + b.paquete + " " + b.tamaño);
    }

    /** Installs a package through Robolectric's package manager, with a real file of the given size as its APK. */
    static void instalar(String paquete, String etiqueta, boolean sistema, long tamaño, long fecha) throws Exception {
        // The APK is a file named after the package in the app's files directory, and setLength
        // sizes it without writing content.
        File archivo = new File(RuntimeEnvironment.getApplication().getFilesDir(), paquete + ".apk");
        try (RandomAccessFile f = new RandomAccessFile(archivo, "rw")) {
            f.setLength(tamaño);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = paquete;
        info.versionName = "1.0";
        // fecha becomes lastUpdateTime, which the date ordering tests rely on; versionName is
        // always 1.0.
        info.lastUpdateTime = fecha;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = paquete;
        info.applicationInfo.nonLocalizedLabel = etiqueta;
        info.applicationInfo.sourceDir = archivo.getPath();
        info.applicationInfo.publicSourceDir = archivo.getPath();
        // Only FLAG_SYSTEM is set for a system package; user packages get no flags.
        info.applicationInfo.flags = sistema ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void marcar(MainActivity actividad, ListView lista, int posicion) {
        // Builds the row's view through the adapter and clicks its checkbox, so marking goes
        // through the row's own click handling.
        actividad.getAdaptador(lista).getView(posicion, null, lista).findViewById(R.id.checkBox).performClick();
    }

    static int fondo(Adaptador_app adaptador, int posicion) {
        // The row background must be a ColorDrawable, or the cast fails; getView is called with a
        // null parent.
        return ((ColorDrawable) adaptador.getView(posicion, null, null).getBackground()).getColor();
    }

    /** Lets the list filter's thread and the main looper run until the condition holds. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds. It returns silently on
        // timeout, so the caller's next assert reports the failure.
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
