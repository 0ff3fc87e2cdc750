/*
 * Lists Android apps in two tabs: APK files found by recursively scanning external storage, and
 * the packages installed on the device, and lets the user act on a multi-selection of them. Two
 * background tasks fill aplicaciones1 and aplicaciones2 through crearApp, then attach an
 * Adaptador_app to each ListView, and the adapters report the current selection back through
 * itemMarcado into lstApps. The options menu reads lstApps to share, install, uninstall or delete,
 * and ordenar re-sorts the adapters by the mode kept in formaDeOrden. A broadcast receiver keeps
 * the installed tab in step with package additions and removals, and onItemClick builds per-app
 * option and detail dialogs.
 */
package com.fenbenix.apkadmin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as the item-click listener for both lists and as the Adaptador_app selection callback, so
 * each adapter pushes its marked apps back here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Adaptador_app.onItemMarcado {
    PackageManager pm;
    ListView lista_almacenamiento, lista_sistema;
    TabHost host;
    TextView txtAppsm,titulo;
    Toolbar barra;
    PackageInfo paquete;
    /**
     * aplicaciones1 holds APKs found on storage, aplicaciones2 installed apps, and lstApps the
     * selection last reported by an adapter; the first two are filled on background threads and
     * then wrapped by the adapters.
     */
    List<app> aplicaciones1 = new ArrayList<>(),aplicaciones2 = new ArrayList<>(),lstApps = new ArrayList<>();
    /**
     * Root of external storage, used both as the start of the recursive APK scan and for the
     * free-space check before saving a copy.
     */
    final File SD_CARD = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    SearchView busqueda;
    ImageButton cancelar;
    MenuItem compartir,instalar,desinstalar,sistema,acercaDe,ordenarMenu;
    SharedPreferences lectorprf;
    /**
     * Stays null until the user picks a sort option, so every caller falls back to "Nombre".
     */
    String formaDeOrden;
    AlertDialog dialogo,detalles;
    AlertDialog.Builder detallesb,opcionesb;
    BroadcastReceiver br;
    boolean appsAlmacenamiento = false;
    /**
     * Prototype object that crearApp clones for each new app entry.
     */
    app plantilla = new app();
    ImageView icono;
    View vista;
    AdView ad;
    AdRequest req;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pm = getPackageManager();
        lectorprf = getSharedPreferences("Configuracion",MODE_PRIVATE);
        lista_almacenamiento = (ListView) findViewById(R.id.lista_almacenamiento);
        lista_sistema = (ListView) findViewById(R.id.lista_sistema);
        host = (TabHost) findViewById(android.R.id.tabhost);
        // The TabHost is looked up with findViewById, so setup() must run before any addTab call.
        host.setup();
        //pestañas
        host.addTab(host.newTabSpec("tab1").setIndicator("Almacenamiento").setContent(R.id.lista_almacenamiento));
        // Tab index 0 is storage and 1 is installed; the getCurrentTab() checks throughout the
        // class depend on this order.
        host.addTab(host.newTabSpec("tab2").setIndicator("Instaladas").setContent(R.id.lista_sistema));

        txtAppsm = (TextView) findViewById(R.id.elementos);
        cancelar = (ImageButton)findViewById(R.id.cancelar);
        barra = (Toolbar) findViewById(R.id.barra);
        setSupportActionBar(barra);
        if (getSupportActionBar() != null) {
            // Hides the default title so the toolbar shows only its own views.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ad = (AdView)findViewById(R.id.prueba);
        // Initializes the ads library with the app id before the banner's first request is loaded.
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        req = new AdRequest.Builder().build();
        ad.loadAd(req);

        // Builds the home-screen shortcut prompt; both buttons store "No mostrar" so the prompt is
        // never offered again once answered.
        AlertDialog.Builder d = new AlertDialog.Builder(this).setTitle("¿Crear acceso directo en escritorio?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent atajo = new Intent(MainActivity.this, MainActivity.class);
                atajo.setAction(Intent.ACTION_MAIN);
                Intent añadiratajo = new Intent();
                añadiratajo.putExtra(Intent.EXTRA_SHORTCUT_INTENT, atajo);
                añadiratajo.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(MainActivity.this, R.drawable.ic_launcher));
                añadiratajo.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Admin");
                // Legacy launcher broadcast for adding a shortcut; the "duplicate" extra set to
                // false asks the launcher not to add a second copy.
                añadiratajo.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                añadiratajo.putExtra("duplicate", false);
                MainActivity.this.sendBroadcast(añadiratajo);
                lectorprf.edit().putBoolean("No mostrar", true).apply();
                // dialogo is assigned before the prompt is shown, so it is set by the time either
                // button fires.
                dialogo.dismiss();
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                lectorprf.edit().putBoolean("No mostrar", true).apply();
                dialogo.dismiss();
            }
        });
        // From API 23 on, loading waits for the permission result in onRequestPermissionsResult.
        // If external storage is not mounted, no request is made and only the installed apps,
        // which need no storage, are loaded on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                new AplicacionesInstaladas().execute();
            }
        } else{
            new AplicacionesAlmacenamiento().execute();
            new AplicacionesInstaladas().execute();
        }
        // "Inicio" counts launches up to 3. Stored 0, 1 and 2 are just incremented; on the fourth
        // launch the stored 3 is not below 3, so the shortcut prompt appears unless "No mostrar"
        // is set.
        int inicio = lectorprf.getInt("Inicio",0);
        if(inicio < 3){
            lectorprf.edit().putInt("Inicio",++inicio).apply();
        }else{
            if(!lectorprf.getBoolean("No mostrar",false)) {
                dialogo = d.create();
                dialogo.show();
            }
        }
        IntentFilter filtroIntent = new IntentFilter();
        filtroIntent.addAction(Intent.ACTION_PACKAGE_ADDED);
        filtroIntent.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so the filter needs this scheme or no
        // intent would match it.
        filtroIntent.addDataScheme("package");
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a URI like "package:com.example.app" the scheme-specific part is the bare
                // package name.
                String paquete = intent.getData().getSchemeSpecificPart();
                String accion = intent.getAction();
                try {
                    // On removal the installed adapter's filtered entries are searched for the
                    // package; the match is removed, dropped from the selection, the search text
                    // is cleared and the list refreshed, stopping at the first match.
                    if(accion.contentEquals(Intent.ACTION_PACKAGE_REMOVED) & !accion.contentEquals("android.intent.action.ACTION_PACKAGE_REPLACED")){
                        Adaptador_app b = getAdaptador(lista_sistema);
                        for(app a:b.aplicacionesFiltradas){
                            if(a.paquete.equals(paquete)){
                                b.remove(a);
                                b.desmarcarApp(paquete);
                                busqueda.setQuery("",true);
                                b.actualizar();
                                break;
                            }
                        }
                    }
                    // On install a new entry is built with lista_sistema, so its date is the
                    // package's last update time, and the installed adapter is rebuilt over the
                    // whole list. A new adapter has no listener, so the selection callback is
                    // registered again, and the list is re-sorted with the current mode.
                    if(accion.contentEquals(Intent.ACTION_PACKAGE_ADDED)){
                        aplicaciones2.add(crearApp(pm.getPackageInfo(paquete,0),lista_sistema));
                        lista_sistema.setAdapter(new Adaptador_app(MainActivity.this,aplicaciones2));
                        Adaptador_app almacenamiento = getAdaptador(lista_almacenamiento);
                        // The storage tab has no adapter when no APK was found.
                        if (almacenamiento != null) {
                            almacenamiento.desmarcarApp(paquete);
                        }
                        getAdaptador(lista_sistema).setOnItemMarcado(MainActivity.this);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ordenar(formaDeOrden == null?"Nombre":formaDeOrden,2);
                            }
                        });
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        };
        // Stays registered for the activity's lifetime and is removed in onDestroy.
        registerReceiver(br,filtroIntent);
        opcionesb = new AlertDialog.Builder(this);
        detallesb = new AlertDialog.Builder(this);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the marks of whichever tab is visible.
                getAdaptadorActual().desmarcar();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one request, code 1, is made, so requestCode is not checked. With the grant both
        // lists load; without it only installed apps, which need no storage access.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new AplicacionesAlmacenamiento().execute();
            new AplicacionesInstaladas().execute();
        }else{
            new AplicacionesInstaladas().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(br);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare; clearing first avoids duplicate items, and the
        // fields below are re-pointed at the new MenuItem objects that itemMarcado changes.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu, menu);
        instalar = menu.findItem(R.id.instalar);
        desinstalar = menu.findItem(R.id.desinstalar);
        compartir = menu.findItem(R.id.compartir);
        ordenarMenu = menu.findItem(R.id.ordenar);
        acercaDe = menu.findItem(R.id.acercaDe);
        sistema = menu.findItem(R.id.appsSistema);
        sistema.setChecked(lectorprf.getBoolean("Aplicaciones del sistema",false));
        // Reapplies the current selection's visibility rules to the freshly inflated items.
        itemMarcado(lstApps);
        //Se desactivan opciones para tabla de apps a almacenamiento
        if (host.getCurrentTab() == 0) {
            sistema.setEnabled(false);
        }
        busqueda = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.busqueda));
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (host.getCurrentTab() == 1) {
                    sistema.setEnabled(true);
                }else {
                    sistema.setEnabled(false);
                }
                // The '&' and '|' here are non-short-circuit. The storage tab is refreshed only
                // when it has apps, because with none found its ListView has no adapter and
                // getAdaptadorActual would return null. An empty storage tab has nothing marked,
                // so the selection bar is cleared instead.
                if((host.getCurrentTab() == 0 & aplicaciones1.size() > 0) | host.getCurrentTab() == 1){
                    getAdaptadorActual().actualizar();
                }else{
                    itemMarcado(new ArrayList<app>());
                }
            }
        });
        busqueda.setQueryHint("Aplicacion");
        busqueda.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The storage tab has no adapter when no APK was found, so there is nothing to
                // filter.
                Adaptador_app actual = getAdaptadorActual();
                if (actual != null) {
                    actual.getFilter().filter(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sorting targets both lists (3) when storage has apps, otherwise only the installed list
        // (2), since the storage ListView then has no adapter.
        int opc = aplicaciones1.size()>0?3:2;
        switch (item.getItemId()) {
            case R.id.compartir:
                compartir();
                break;
            case R.id.instalar:
                instalar();
                break;
            case R.id.desinstalar:
                // On the storage tab this item deletes the selected APK files after confirmation;
                // on the installed tab it starts uninstallation.
                if(host.getCurrentTab() == 0){
                    dialogoE();
                }else{
                    desinstalar();
                }
                break;
            case R.id.nombreMenu:
                formaDeOrden = "Nombre";
                ordenar("Nombre",opc);
                item.setChecked(true);
                break;
            case R.id.tamañoMenu:
                formaDeOrden = "Tamaño";
                ordenar("Tamaño",opc);
                item.setChecked(true);
                break;
            case R.id.fechaMenu:
                formaDeOrden = "Fecha";
                ordenar("Fecha",opc);
                item.setChecked(true);
                break;
            case R.id.nombreInversoMenu:
                formaDeOrden = "Nombre Inverso";
                ordenar("Nombre Inverso", opc);
                item.setChecked(true);
                break;
            case R.id.tamañoInversoMenu:
                formaDeOrden = "Tamaño Inverso";
                ordenar("Tamaño Inverso", opc);
                item.setChecked(true);
                break;
            case R.id.fechaInversaMenu:
                formaDeOrden = "Fecha Inversa";
                ordenar("Fecha Inversa", opc);
                item.setChecked(true);
                break;
            case R.id.appsSistema:
                // Flips the check, saves it, then clears the installed list before reloading,
                // because the loader appends to aplicaciones2 and reads this preference per
                // package.
                item.setChecked(!item.isChecked());
                lectorprf.edit().putBoolean("Aplicaciones del sistema",item.isChecked()).apply();
                aplicaciones2.clear();
                new AplicacionesInstaladas().execute();
                break;
            case R.id.acercaDe:
                startActivity(new Intent(this,Informacion.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void analizar_SD(File directorio) {
        // Recursive walk: hidden directories are skipped, while hidden files are still checked.
        // The ".apk" match is case-sensitive, so a name ending in ".APK" is not picked up.
        File[] lstarch = directorio.listFiles();
        // listFiles() devuelve null si el directorio no se puede leer
        if (lstarch != null && lstarch.length > 0) {
            for (File f : lstarch) {
                if (!f.isHidden() & f.isDirectory()) {
                    analizar_SD(f);
                }
                if (f.isFile() & f.getPath().endsWith(".apk")) {
                    buscar_APK(f);
                }
            }
        }
    }

    void buscar_APK(File f) {
        // Parses the archive; null when the file is not a readable package, and then it is
        // skipped.
        paquete = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
        if (paquete != null) {
            final ApplicationInfo info = paquete.applicationInfo;
            // Both paths are set to the file so loadIcon and loadLabel can read resources from the
            // archive, and crearApp takes the entry's path and size from them.
            info.sourceDir = f.getAbsolutePath();
            info.publicSourceDir = f.getAbsolutePath();
            aplicaciones1.add(crearApp(paquete,lista_almacenamiento));
        }
    }
    void compartir(){
        // Collects a file URI for each selected APK and sends them in one multi-item intent
        // limited to the Bluetooth package.
        ArrayList<Uri> lst = new ArrayList<>();
        Intent blue = new Intent(Intent.ACTION_SEND_MULTIPLE);
        for(app c:lstApps){
            lst.add(Uri.fromFile(new File(c.directorio)));
        }
        blue.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lst);
        blue.setType("*/*");
        blue.setPackage("com.android.bluetooth");
        startActivity(Intent.createChooser(blue,"Compartir"));
    }
    void instalar(){
        // Starts one install screen per selected APK, each with the package-archive MIME type.
        for(app i:lstApps){
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///" + i.directorio), "application/vnd.android.package-archive"));
        }
    }
    void desinstalar(){
        // Starts one uninstall request per selected package; itemMarcado hides this action when
        // any selected app is a system app.
        for(app d:lstApps){
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + d.paquete)));
        }
    }
    void eliminar(){
        // Deletes each selected file and removes its entry from the visible adapter, then
        // refreshes the list once at the end.
        for (app e:lstApps){
            new File(e.directorio).delete();
            getAdaptadorActual().remove(e);
        }
        getAdaptadorActual().actualizar();
    }
    void dialogoE(){
        new AlertDialog.Builder(this).setTitle("¿Eliminar aplicaciones seleccionadas?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.eliminar();
            }
        }).setNegativeButton("Cancelar",null).create().show();
    }
    Adaptador_app getAdaptadorActual(){
        // Each tab's content view is its ListView, so this returns that list's adapter, or null
        // for a storage tab with no APKs.
        return (Adaptador_app)((ListView)host.getCurrentView()).getAdapter();
    }

    /**
     * forma picks the comparator, and any unknown value leaves it null. listas selects the target:
     * 1 is storage, 2 is installed, 3 is both.
     */
    public void ordenar(String forma, int listas) {
        Comparator<app> n = new Comparator<app>() {
            @Override
            public int compare(app a, app b) {
                // Compares lowercase names, so "apk" and "Apk" sort as equal.
                return a.nombre.toLowerCase().compareTo(b.nombre.toLowerCase());
            }
        };
        // Size order returns -1, 0 or 1 instead of a long difference cast to int; sizes 5 and 3
        // give 1, so the larger one sorts after.
        Comparator<app> t = new Comparator<app>() {
            @Override
            public int compare(app a, app b) {
                int d = 0;
                if (a.tamaño > b.tamaño) {
                    d = 1;
                }
                if (b.tamaño > a.tamaño) {
                    d = -1;
                }
                return d;
            }
        };
        Comparator<app> f = new Comparator<app>() {
            @Override
            public int compare(app a, app b) {
                // Ascending by last-update time in milliseconds, oldest first.
                return Long.valueOf(a.ultimaActualizacion).compareTo(b.ultimaActualizacion);
            }
        };
        Comparator<app> comparador = null;
        switch (forma) {
            case "Nombre":
                comparador = n;
                break;
            case "Tamaño":
                comparador = t;
                break;
            case "Fecha":
                comparador = f;
                break;
            case "Nombre Inverso":
                // The reverse modes wrap the same comparators, so "Nombre Inverso" puts Z before
                // A.
                comparador = Collections.reverseOrder(n);
                break;
            case "Tamaño Inverso":
                comparador = Collections.reverseOrder(t);
                break;
            case "Fecha Inversa":
                comparador = Collections.reverseOrder(f);
                break;
        }
        switch (listas){
            case 1:
                // Called from the storage loader only after it has set the adapter.
                getAdaptador(lista_almacenamiento).sort(comparador);
                break;
            case 2:
                getAdaptador(lista_sistema).sort(comparador);
                break;
            case 3:
                // The storage list is sorted only when it is readable and has apps, since
                // otherwise it has no adapter.
                if (SD_CARD.canRead() & aplicaciones1.size() > 0) {
                    getAdaptador(lista_almacenamiento).sort(comparador);
                }
                getAdaptador(lista_sistema).sort(comparador);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current, possibly filtered, entries.
        final app c = getAdaptadorActual().getItem(position);
        vista = getLayoutInflater().inflate(R.layout.informacion, null);
        DateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        final Intent tienda = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+c.paquete));
        // Null when the package has no launcher activity or is not installed, which is the case
        // for storage APKs.
        final Intent launch = pm.getLaunchIntentForPackage(c.paquete);
        final List<String> opciones = new ArrayList<>();
        // Options depend on the tab: an installed app with a launcher gets Abrir, Detalles,
        // Guardar, Play Store, while a storage APK gets only Detalles and Play Store.
        if(launch!= null & host.getCurrentTab() == 1){
            opciones.add("Abrir");
        }
        opciones.add("Detalles");
        if(host.getCurrentTab() == 1){
            opciones.add("Guardar");
        }
        opciones.add("Play Store");
        opcionesb.setItems(opciones.toArray(new String[opciones.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by its label rather than its index, because the set and
                // order of options vary.
                switch (opciones.get(which)){
                    case "Abrir":
                        startActivity(launch);
                        break;
                    case "Detalles":
                        // detalles is created at the end of onItemClick, before any option can be
                        // tapped.
                        detalles.show();
                        break;
                    case "Guardar":
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each copy keeps its own streams, so two saves at once do not
                                // share them.
                                FileInputStream entrada = null;
                                FileOutputStream salida = null;
                                try {
                                    // The copy starts only if the app's size fits the free space
                                    // of external storage.
                                    if (c.tamaño <= SD_CARD.getFreeSpace()) {
                                        entrada = new FileInputStream(c.directorio);
                                        // Copies go into an "Apk admin" folder at the storage
                                        // root, created when missing.
                                        File f = new File(Environment.getExternalStorageDirectory().getPath()+ "/Apk admin");
                                        if(!f.exists()){
                                            f.mkdir();
                                        }
                                        // The target file is named after the app label, so an
                                        // existing copy with the same label is overwritten.
                                        salida = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + "Apk admin" + "/" + c.nombre + ".apk");
                                        byte[] buffer = new byte[1024];
                                        int longitud;
                                        // Copies in 1 KB chunks until read returns -1 at end of
                                        // file.
                                        while ((longitud = entrada.read(buffer)) > 0) {
                                            salida.write(buffer, 0, longitud);
                                        }
                                        // Toasts are posted to the UI thread because this code
                                        // runs on the worker thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this,"Guardado en "+Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"Apk admin",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this,"Espacio insuficiente",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (IOException error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this,"No se pudo guardar",Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } finally {
                                    // Both streams are closed here whether or not the copy failed;
                                    // errors while closing are ignored.
                                    try {
                                        if (entrada != null) {
                                            entrada.close();
                                        }
                                        if (salida != null) {
                                            salida.close();
                                        }
                                    } catch (IOException error) {
                                    }
                                }
                            }
                        }).start();
                        break;
                    case "Play Store":
                        // resolveActivity is null when no app handles market: URIs, and then a
                        // toast is shown instead.
                        if(tienda.resolveActivity(pm) != null) {
                            startActivity(tienda);
                        }else{
                            Toast.makeText(MainActivity.this,"No tienes Playstore instalado",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        icono = (ImageView) vista.findViewById(R.id.imageView);
        titulo = (TextView) vista.findViewById(R.id.textView0);
        detallesb.setView(vista);
        // Row 0 holds labels and row 1 the matching values, one column per detail line.
        String dat[][] = new String[2][6];
        dat[0][0] = "Nombre: ";
        dat[1][0] = c.nombre;
        dat[0][1] = "Paquete: ";
        dat[1][1] = c.paquete;
        dat[0][2] = "Directorio: ";
        dat[1][2] = c.directorio;
        dat[0][3] = "Tamaño: ";
        // The size text is taken from the clicked row's view, so it matches what the list shows.
        dat[1][3] = (String) ((TextView) view.findViewById(R.id.tamaño)).getText();
        dat[0][4] = "Version: ";
        dat[1][4] = c.version;
        dat[0][5] = "Ultima actualizacion:";
        dat[1][5] = formato.format(new Date(c.ultimaActualizacion));
        icono.setImageDrawable(c.icono);
        titulo.setText(c.nombre);
        // Inflates one label/value row for each of the six columns into the details layout.
        for (int i = 0; i <= 5; i++) {
            View textos = getLayoutInflater().inflate(R.layout.datos, null);
            TextView dato1 = (TextView) textos.findViewById(R.id.dato1);
            TextView dato2 = (TextView) textos.findViewById(R.id.dato2);
            dato1.setText(dat[0][i]);
            dato2.setText(dat[1][i]);
            ((LinearLayout) vista.findViewById(R.id.listaDatos)).addView(textos);
        }
        // The builders are fields reused on every click; setItems and setView replace the previous
        // content, so each dialog reflects the clicked app.
        opcionesb.create().show();
        detalles = detallesb.create();
    }
    @Override
    public void itemMarcado(List<app> apps) {
        // Stores the selection for the menu actions, then updates the toolbar to match it.
        lstApps = apps;
        boolean t = apps.size()>0;
        boolean sis = false;
        for(app c:apps){
            if(c.sistema){
                sis = true;
            }
        }
        int visibilidad = t?View.VISIBLE:View.GONE;
        // Install is offered only on the storage tab with a selection, and uninstall only when no
        // selected app is flagged as system. With two selected apps and one of them system, the
        // count reads 2 and uninstall is hidden.
        instalar.setVisible(host.getCurrentTab()==0 & t);
        desinstalar.setVisible(!sis & t);
        // A selection turns the toolbar lighter and swaps About and Sort for the selection
        // actions.
        barra.setBackgroundColor(Color.parseColor(t?"#2196F3":"#3F51B5"));
        txtAppsm.setText(String.valueOf(apps.size()));
        txtAppsm.setVisibility(visibilidad);
        cancelar.setVisibility(visibilidad);
        compartir.setVisible(t);
        acercaDe.setVisible(!t);
        ordenarMenu.setVisible(!t);
    }
    //Funcion para crear un objeto app
    public app crearApp(PackageInfo paquete,ListView lista){
        // A failed clone leaves c null and it is returned as null.
        app c = null;
        try {
            // Every app object is a clone of the template instance plantilla. If cloning fails,
            // null is returned.
            c = (app) plantilla.clone() ;
            c.icono = paquete.applicationInfo.loadIcon(pm);
            c.nombre = (String) paquete.applicationInfo.loadLabel(pm);
            // directorio is the public path and the size comes from the file at sourceDir.
            c.directorio = paquete.applicationInfo.publicSourceDir;
            c.tamaño = new File(paquete.applicationInfo.sourceDir).length();
            c.paquete = paquete.applicationInfo.packageName;
            c.version = paquete.versionName;
            // Storage APKs use the file's modification time; installed apps use the package
            // manager's last update time.
            c.ultimaActualizacion = lista.getId() == R.id.lista_almacenamiento?new File(paquete.applicationInfo.sourceDir).lastModified():paquete.lastUpdateTime;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return c;
    }
    public Adaptador_app getAdaptador(ListView l){
        // Returns null when no adapter has been set on the list.
        return (Adaptador_app)l.getAdapter();
    }
    public ProgressDialog crearDialogoCarga(ProgressDialog pd){
        // Each loader gets its own indeterminate, non-cancelable progress dialog, so both can show
        // at once.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage("Cargando aplicaciones...");
        return pd;
    }
    /**
     * Loads APKs found on external storage into the storage tab.
     */
    public class AplicacionesAlmacenamiento extends AsyncTask<Void,Void,List<app>>{
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = crearDialogoCarga(pd);
            pd.show();
        }

        @Override
        protected List<app> doInBackground(Void... params) {
            // An unreadable root skips the scan, and the task ends with an empty list.
            if (SD_CARD.canRead()) {
                analizar_SD(SD_CARD);
            }
            return aplicaciones1;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<app> aplicaciones) {
            super.onPostExecute(aplicaciones);
            // With APKs found, the adapter and both listeners are attached and the list sorted
            // with the current mode; with none, only a toast is shown and the tab has no adapter.
            if (aplicaciones != null) {
                if (aplicaciones1.size() > 0) {
                    appsAlmacenamiento = true;
                    lista_almacenamiento.setAdapter(new Adaptador_app(MainActivity.this,aplicaciones1));
                    getAdaptador(lista_almacenamiento).setOnItemMarcado(MainActivity.this);
                    lista_almacenamiento.setOnItemClickListener(MainActivity.this);
                    ordenar(formaDeOrden == null?"Nombre":formaDeOrden,1);
                } else {
                    Toast.makeText(MainActivity.this,"No tienes aplicaciones en tu tarjeta",Toast.LENGTH_LONG).show();
                }
            }
            pd.dismiss();
        }
    }
    /**
     * Loads installed packages into the installed tab, applying the "Aplicaciones del sistema"
     * preference.
     */
    public class AplicacionesInstaladas extends AsyncTask<Void,Void,List<app>>{
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = crearDialogoCarga(pd);
            pd.show();
        }

        @Override
        protected List<app> doInBackground(Void... params) {
            for (PackageInfo p : pm.getInstalledPackages(0)) {
                app a = crearApp(p,lista_sistema);
                // With the preference on, every package is added and system ones are flagged; with
                // it off, packages with FLAG_SYSTEM set are left out.
                if(lectorprf.getBoolean("Aplicaciones del sistema",false)){
                    if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
                        a.sistema = true;
                    }
                    aplicaciones2.add(a);
                }else{
                    if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                        aplicaciones2.add(a);
                    }
                }
            }
            return aplicaciones2;
        }

        @Override
        protected void onPostExecute(List<app> aplicaciones) {
            super.onPostExecute(aplicaciones);
            // A new adapter is made on every load, so the selection and click listeners are
            // attached again and the list is re-sorted.
            lista_sistema.setAdapter(new Adaptador_app(MainActivity.this,aplicaciones));
            getAdaptador(lista_sistema).setOnItemMarcado(MainActivity.this);
            lista_sistema.setOnItemClickListener(MainActivity.this);
            ordenar(formaDeOrden == null?"Nombre":formaDeOrden,2);
            pd.dismiss();
        }
    }
}
