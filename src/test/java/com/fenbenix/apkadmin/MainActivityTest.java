package com.fenbenix.apkadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void montar() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void arrancaDesdeElLanzador() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenbenix.apkadmin");
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        TabHost host = (TabHost) actividad.findViewById(android.R.id.tabhost);
        assertEquals("Almacenamiento", shadowOf(shadowOf(host).getSpecByTag("tab1")).getIndicatorLabel());
        assertEquals("Instaladas", shadowOf(shadowOf(host).getSpecByTag("tab2")).getIndicatorLabel());
        assertNotNull(actividad.barra.getMenu().findItem(R.id.acercaDe));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void acercaDeAbreInformacionConNombreYVersion() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(actividad).clickMenuItem(R.id.acercaDe);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Informacion.class.getName(), intent.getComponent().getClassName());
        Informacion informacion = Robolectric.buildActivity(Informacion.class, intent).setup().get();
        assertEquals("Apk admin", ((TextView) informacion.findViewById(R.id.textView0)).getText().toString());
        assertEquals("1.0", ((TextView) informacion.findViewById(R.id.dato2)).getText().toString());
    }
}
