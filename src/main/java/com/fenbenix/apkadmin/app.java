package com.fenbenix.apkadmin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one installed app's data plus its marcado selection flag, and can be passed between
 * components in a Parcel.
 */
class app implements Cloneable,Parcelable{
    Drawable icono;
    String nombre;
    String directorio;
    long tamaño;
    String paquete;
    String version;
    long ultimaActualizacion;
    boolean sistema=false;
    boolean marcado;

    app(){
    }

    app(Drawable i,String n,String d,long t,String p,String v,long u){
        icono=i;
        nombre=n;
        directorio=d;
        tamaño=t;
        paquete=p;
        version=v;
        ultimaActualizacion=u;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The icon comes back as
     * a BitmapDrawable.
     */
    protected app(Parcel in){
        Bitmap imagen=in.readParcelable(Bitmap.class.getClassLoader());
        icono=imagen==null?null:new BitmapDrawable(imagen);
        nombre=in.readString();
        directorio=in.readString();
        tamaño=in.readLong();
        paquete=in.readString();
        version=in.readString();
        ultimaActualizacion=in.readLong();
        marcado=in.readByte()!=0;
        sistema=in.readByte()!=0;
    }

    /**
     * This is a shallow copy: the Drawable and the strings are shared with the source object.
     */
    @Override protected Object clone() throws CloneNotSupportedException{
        return super.clone();
    }

    @Override public int describeContents(){
        return 0;
    }

    /**
     * The write order is icon, name, directory, size, package, version, last update, then marcado
     * and sistema as one byte each (1 or 0). A Drawable is not Parcelable, so the icon is drawn
     * into a Bitmap. Any change here must be mirrored in the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest,int flags){
        Bitmap imagen=null;
        if(icono!=null){
            imagen=Bitmap.createBitmap(Math.max(icono.getIntrinsicWidth(),1),Math.max(icono.getIntrinsicHeight(),1),Bitmap.Config.ARGB_8888);
            Rect limites=icono.copyBounds();
            icono.setBounds(0,0,imagen.getWidth(),imagen.getHeight());
            icono.draw(new Canvas(imagen));
            icono.setBounds(limites);
        }
        dest.writeParcelable(imagen,0);
        dest.writeString(nombre);
        dest.writeString(directorio);
        dest.writeLong(tamaño);
        dest.writeString(paquete);
        dest.writeString(version);
        dest.writeLong(ultimaActualizacion);
        dest.writeByte((byte)(marcado?1:0));
        dest.writeByte((byte)(sistema?1:0));
    }

    public static final Creator<app> CREATOR=new Creator<app>(){
        @Override public app createFromParcel(Parcel in){
            return new app(in);
        }

        @Override public app[] newArray(int size){
            return new app[size];
        }
    };
}
