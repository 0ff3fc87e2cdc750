/*
 * Drives the main screen's row and toolbar actions under Robolectric and checks what they hand to
 * the system: started intents, dialogs, toasts and files on external storage. Each test starts the
 * activity through the shared helpers in ListasTest with storage permission granted. It then marks
 * or taps rows and reads back the next started activity or the latest dialog. AsyncTask work runs
 * inline, and the main looper is idled after each dialog choice, so results can be checked on the
 * next line.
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
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccionesTest {
    /**
     * sd is the emulated external storage root. a and b are real APKs built there before each
     * test, and the tests treat alfa as storage row 0 and Beta as row 1.
     */
    File sd, a, b;

    @Before
    public void montar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes AsyncTask work run on the calling thread, so background work the activity starts
        // finishes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sd = Environment.getExternalStorageDirectory();
        a = apk(sd, "a.apk", "com.ejemplo.alfa", "alfa", "1.0");
        b = apk(sd, "b.apk", "com.ejemplo.beta", "Beta", "2.0");
    }

    @Test
    public void compartirEnviaLosArchivosMarcadosPorBluetooth() {
        // Passing true grants the storage permission, which the storage list needs before it lists
        // the two APKs.
        MainActivity actividad = iniciar(true);
        marcar(actividad, actividad.lista_almacenamiento, 0);
        marcar(actividad, actividad.lista_almacenamiento, 1);
        // Sharing wraps a SEND_MULTIPLE intent aimed at the Bluetooth package inside a chooser
        // titled Compartir. Its stream URIs follow row order, a then b.
        actividad.barra.getMenu().performIdentifierAction(R.id.compartir, 0);
        Intent selector = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Compartir", selector.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.SEND_MULTIPLE", envio.getAction());
        assertEquals("com.android.bluetooth", envio.getPackage());
        assertEquals("*/*", envio.getType());
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instalarAbreCadaApkMarcado() {
        MainActivity actividad = iniciar(true);
        marcar(actividad, actividad.lista_almacenamiento, 0);
        marcar(actividad, actividad.lista_almacenamiento, 1);
        actividad.barra.getMenu().performIdentifierAction(R.id.instalar, 0);
        List<File> archivos = new ArrayList<>();
        // Two rows are marked, so two VIEW intents are expected. getNextStartedActivity hands back
        // the most recent intent first, so inserting each at index 0 rebuilds the order in which
        // they were started.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(actividad).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            archivos.add(0, new File(intent.getData().getPath()));
        }
        assertEquals(Arrays.asList(a, b), archivos);
    }

    @Test
    public void desinstalarPideBorrarCadaPaqueteMarcado() throws Exception {
        // Installs a 10-byte user package. This app is listed first, so Uno sits at row 1 of the
        // installed list.
        instalar("com.ejemplo.uno", "Uno", false, 10, 10);
        MainActivity actividad = iniciar(true);
        actividad.host.setCurrentTab(1);
        marcar(actividad, actividad.lista_sistema, 1);
        // On the installed tab this menu item uninstalls: it starts ACTION_DELETE with a package:
        // URI naming the marked package.
        actividad.barra.getMenu().performIdentifierAction(R.id.desinstalar, 0);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.ejemplo.uno", intent.getDataString());
    }

    @Test
    public void eliminarBorraLosApkMarcadosTrasConfirmar() {
        MainActivity actividad = iniciar(true);
        marcar(actividad, actividad.lista_almacenamiento, 0);
        // On the storage tab the same item deletes files, and only after a confirmation dialog.
        actividad.barra.getMenu().performIdentifierAction(R.id.desinstalar, 0);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Eliminar aplicaciones seleccionadas?", ((TextView) dialogo.findViewById(R.id.alertTitle)).getText().toString());
        // Cancelling must leave the file in place. Idling the looper lets any work posted by the
        // dialog run before the check.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
        actividad.barra.getMenu().performIdentifierAction(R.id.desinstalar, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only the marked file is deleted and the list is rebuilt without it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals("[Beta]", nombres(actividad.getAdaptador(actividad.lista_almacenamiento)).toString());
    }

    @Test
    public void opcionesDeUnaFilaAbrirYDetalles() {
        MainActivity actividad = iniciar(true);
        actividad.host.setCurrentTab(1);
        // Installed rows offer four options. Row 0 is this app, whose launch intent exists under
        // Robolectric, so Abrir can be checked against it.
        assertEquals("[Abrir, Detalles, Guardar, Play Store]", tocar(actividad, actividad.lista_sistema, 0).toString());
        opcion("Abrir");
        assertEquals(actividad.pm.getLaunchIntentForPackage("com.fenbenix.apkadmin").getComponent(),
                shadowOf(actividad).getNextStartedActivity().getComponent());
        actividad.host.setCurrentTab(0);
        // A storage row offers only Detalles and Play Store.
        assertEquals("[Detalles, Play Store]", tocar(actividad, actividad.lista_almacenamiento, 1).toString());
        opcion("Detalles");
        AlertDialog detalles = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Beta", ((TextView) detalles.findViewById(R.id.textView0)).getText().toString());
        LinearLayout datos = (LinearLayout) detalles.findViewById(R.id.listaDatos);
        List<String> lineas = new ArrayList<>();
        // Each detail row uses the two-column row layout, and label and value are joined with
        // nothing between them. So "Nombre: " carries its own trailing space, while the update
        // date label has none.
        for (int i = 0; i < datos.getChildCount(); i++) {
            lineas.add(((TextView) datos.getChildAt(i).findViewById(R.id.dato1)).getText() + "" + ((TextView) datos.getChildAt(i).findViewById(R.id.dato2)).getText());
        }
        assertEquals(Arrays.asList("Nombre: Beta", "Paquete: com.ejemplo.beta", "Directorio: " + b.getPath(),
                "Tamaño: " + actividad.getAdaptador(actividad.lista_almacenamiento).tamañoApp(b.length()), "Version: 2.0",
                "Ultima actualizacion:" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(b.lastModified()))), lineas);
    }

    @Test
    public void guardarCopiaElApkSiHayEspacio() throws Exception {
        // Uno's APK is 1234 bytes and Enorme's is 2^42 bytes, which the free-space check is
        // expected to refuse. By name the installed rows are Apk admin, Enorme, Uno, so Uno is at
        // row 2.
        instalar("com.ejemplo.uno", "Uno", false, 1234, 10);
        instalar("com.ejemplo.enorme", "Enorme", false, 1L << 42, 10);
        MainActivity actividad = iniciar(true);
        actividad.host.setCurrentTab(1);
        tocar(actividad, actividad.lista_sistema, 2);
        opcion("Guardar");
        // The toast is awaited by polling rather than checked at once.
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Guardado en " + sd.getAbsolutePath() + "/Apk admin", ShadowToast.getTextOfLatestToast());
        // The copy lands in an "Apk admin" folder at the storage root, named after the label, with
        // the source file's exact size.
        assertEquals(1234, new File(sd, "Apk admin/Uno.apk").length());
        ShadowToast.reset();
        tocar(actividad, actividad.lista_sistema, 1);
        opcion("Guardar");
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Espacio insuficiente", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(sd, "Apk admin/Enorme.apk").exists());
    }

    @Test
    public void playStoreAbreLaFichaOAvisaSiNoHayTienda() {
        MainActivity actividad = iniciar(true);
        tocar(actividad, actividad.lista_almacenamiento, 0);
        opcion("Play Store");
        // With nothing resolving the market details intent, the action only shows a toast.
        assertEquals("No tienes Playstore instalado", ShadowToast.getTextOfLatestToast());
        Intent ficha = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ejemplo.alfa"));
        ResolveInfo tienda = new ResolveInfo();
        tienda.activityInfo = new ActivityInfo();
        tienda.activityInfo.packageName = "com.android.vending";
        tienda.activityInfo.name = "Tienda";
        // Registering a resolver for the exact market URI of row 0's package makes the second
        // attempt start that intent instead.
        shadowOf(actividad.pm).addResolveInfoForIntent(ficha, tienda);
        tocar(actividad, actividad.lista_almacenamiento, 0);
        opcion("Play Store");
        assertEquals(ficha.getData(), shadowOf(actividad).getNextStartedActivity().getData());
    }

    /** Taps a row as the list does, and returns the options that the dialog lists. */
    static List<String> tocar(MainActivity actividad, ListView lista, int posicion) {
        // Builds the row's view through the adapter and clicks it at the same position. The option
        // labels are then read from the latest dialog, which the click is expected to have opened.
        lista.performItemClick(actividad.getAdaptador(lista).getView(posicion, null, lista), posicion, 0);
        ListView opciones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < opciones.getCount(); i++) {
            nombres.add(opciones.getItemAtPosition(i).toString());
        }
        return nombres;
    }

    /**
     * Clicks every option in the latest dialog whose label equals nombre, passing no view, then
     * idles the main looper so posted work runs. An unknown name clicks nothing, and later asserts
     * fail.
     */
    static void opcion(String nombre) {
        ListView opciones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < opciones.getCount(); i++) {
            if (opciones.getItemAtPosition(i).toString().equals(nombre)) {
                opciones.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
