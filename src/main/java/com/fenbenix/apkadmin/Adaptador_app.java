/*
 * Shows a list of apps as checkable rows and can filter that list by name. getView fills a
 * recycled row from aplicacionesFiltradas, the list the rows show. AppsFiltro swaps that list for
 * apps whose name matches, while aplicaciones keeps the full list. A checkbox click flips
 * app.marcado, and actualizar then rebuilds appsMarcadas and passes it to the listener given to
 * setOnItemMarcado, so that listener must be set before any row is clicked.
 */
package com.fenbenix.apkadmin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Adaptador_app extends ArrayAdapter implements Filterable {
    Context contexto;
    /**
     * aplicaciones holds every app and aplicacionesFiltradas holds the shown ones; both start as
     * the same list object. appsMarcadas is rebuilt from the shown apps only.
     */
    List<app> aplicaciones,aplicacionesFiltradas,appsMarcadas=new ArrayList<>();
    AppsFiltro filtro;
    /**
     * One holder field is shared and reassigned on each getView call, so it is only valid within
     * that call.
     */
    Contenedor holder;
    onItemMarcado listener;
    TypedValue typedValue=new TypedValue();

    Adaptador_app(Context c,List<app> apps) {
        super(c,R.layout.apps_item,apps);
        contexto=c;
        aplicaciones=apps;
        aplicacionesFiltradas=aplicaciones;
        filtro=new AppsFiltro();
    }

    @Override @NonNull public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent){
        // Views are looked up only when a new row is inflated; the tag lets recycled rows skip
        // findViewById.
        if(convertView==null){
            convertView=((LayoutInflater)contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.apps_item,null);
            holder=new Contenedor();
            holder.icono=(ImageView)convertView.findViewById(R.id.icono);
            holder.nombre=(TextView)convertView.findViewById(R.id.nombre);
            holder.directorio=(TextView)convertView.findViewById(R.id.directorio);
            holder.tamaño=(TextView)convertView.findViewById(R.id.tamaño);
            holder.check=(CheckBox)convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        }
        else
            holder=(Contenedor)convertView.getTag();
        app aplicacion=aplicacionesFiltradas.get(position);
        if(aplicacion!=null){
            // The background is set in both branches because rows are recycled; otherwise a system
            // app's color would stay on a reused row.
            contexto.getTheme().resolveAttribute(R.attr.fondo, typedValue, true);
            if(aplicacion.sistema)
                convertView.setBackgroundColor(Color.parseColor("#FFCCBC"));
            else
                convertView.setBackgroundColor(typedValue.data);
            holder.icono.setImageDrawable(aplicacion.icono);
            holder.nombre.setText(aplicacion.nombre);
            holder.directorio.setText(aplicacion.version);
            holder.tamaño.setText(tamañoApp(aplicacion.tamaño));
            // The listener is replaced on every bind, so a click on a recycled row toggles the app
            // at its current position.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v){
                    app appClickeada=aplicacionesFiltradas.get(position);
                    appClickeada.marcado=!appClickeada.marcado;
                    actualizar();
                }
            });
            // setChecked runs on every bind so a reused checkbox shows this app's state, not the
            // previous one's.
            holder.check.setChecked(aplicacion.marcado);
        }
        return convertView;
    }

    void actualizar(){
        //Se usa para actualizar la lista de items marcados
        appsMarcadas.clear();
        // Apps hidden by the filter are skipped even if checked, so the listener only receives
        // visible checked apps.
        for(app a:aplicacionesFiltradas)
            if(a.marcado)
                appsMarcadas.add(a);
        notifyDataSetChanged();
        if(appsMarcadas!=null)
            listener.itemMarcado(appsMarcadas);
    }

    void setOnItemMarcado(onItemMarcado listener){this.listener=listener;}

    interface onItemMarcado{
        void itemMarcado(List<app> marcadas);
    }

    /**
     * desmarcar loops over the full list, so apps hidden by the filter are unchecked too.
     */
    void desmarcar(){
        //Se usa para desmarcar todos los items marcados
        for(app a:aplicaciones)
            if(a.marcado)
                a.marcado=false;
        // Se actualiza la listnaview para que se refleje en cada elemento
        actualizar();
        notifyDataSetChanged();
    }

    /**
     * desmarcarApp only looks in appsMarcadas, so it matches by package name among the apps last
     * reported as checked.
     */
    void desmarcarApp(String paquete){
        //Se usa para desmarcar una app de la lista
        for(app a:appsMarcadas){
            if(a.paquete.equals(paquete))
                a.marcado=false;
        }
        //Se actualiza la listnaview para que se refleje en el elemento
        actualizar();
    }

    /**
     * Each unit is checked from largest to smallest with two decimals, for example 1536 gives 1.50
     * KB, 3145728 gives 3.00 MB and 500 gives 500BYTES.
     */
    String tamañoApp(long tamaño){
        if(tamaño>=Math.pow(1024,3))
            return String.format(Locale.getDefault(),"%.2f %s",tamaño/Math.pow(1024,3),"GB");
        else if(tamaño>=Math.pow(1024,2))
            return String.format(Locale.getDefault(),"%.2f %s",tamaño/Math.pow(1024,2),"MB");
        else if(tamaño>=1024)
            return String.format(Locale.getDefault(),"%.2f %s",tamaño/Math.pow(1024,1),"KB");
        else
            return String.valueOf(tamaño)+"BYTES";
    }

    @SuppressLint("DefaultLocale") private class AppsFiltro extends Filter{
        @Override protected FilterResults performFiltering(CharSequence constraint){
            ArrayList<app> listaResultados=new ArrayList<>();
            // An empty query returns the full list itself, not a copy, which restores the
            // unfiltered view.
            if(constraint.length()>0)
                for(app o:aplicaciones){
                    String nombre=o.nombre;
                    // The match is a case-insensitive substring search on the app name.
                    if(nombre.toLowerCase().contains(((String)constraint).toLowerCase()))
                        listaResultados.add(o);
                }
            else
                listaResultados=(ArrayList<app>)aplicaciones;
            FilterResults resultados=new FilterResults();
            resultados.values=listaResultados;
            resultados.count=listaResultados.size();
            return resultados;
        }

        @SuppressWarnings("unchecked") @Override
        protected void publishResults(CharSequence constraint,FilterResults results){
            // Once the list is swapped, getCount, getItem and getView all read the new list.
            aplicacionesFiltradas=(ArrayList<app>)results.values;
            notifyDataSetChanged();
        }
    }

    @Override @NonNull public Filter getFilter(){return filtro;}

    @Override @Nullable public app getItem(int position){return aplicacionesFiltradas.get(position);}

    @Override public int getCount(){return aplicacionesFiltradas.size();}

    static class Contenedor{
        ImageView icono;
        TextView nombre,directorio,tamaño;
        CheckBox check;
    }

}
