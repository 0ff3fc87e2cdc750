/*
 * Fills the About layout from the package manager's record of this app's own package. The icon and
 * label go into fixed views, and a version row is inflated from the two-column row layout and
 * appended to the data list.
 */
package com.fenbenix.apkadmin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The About screen: the app's icon, its name and its version, read from the package manager for
 * this app's own package.
 */
public class Informacion extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacion);
        PackageManager pm = getPackageManager();
        try {
            PackageInfo paquete = pm.getPackageInfo(getPackageName(), 0);
            ((ImageView) findViewById(R.id.imageView)).setImageDrawable(paquete.applicationInfo.loadIcon(pm));
            ((TextView) findViewById(R.id.textView0)).setText(paquete.applicationInfo.loadLabel(pm));
            // The row is inflated without a parent, so its root layout attributes are not applied;
            // addView then gives it the list's default params.
            View textos = getLayoutInflater().inflate(R.layout.datos, null);
            ((TextView) textos.findViewById(R.id.dato1)).setText("Version: ");
            ((TextView) textos.findViewById(R.id.dato2)).setText(paquete.versionName);
            ((LinearLayout) findViewById(R.id.listaDatos)).addView(textos);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; if it does, the screen
            // keeps the layout's defaults.
            e.printStackTrace();
        }
    }
}
