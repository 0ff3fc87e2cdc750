package com.fenbenix.apkadmin;

import android.graphics.Bitmap;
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
     * Fields must be read in exactly the order writeToParcel writes them. sistema is not read, so
     * a rebuilt app always has sistema false.
     */
    protected app(Parcel in){
        icono=(Drawable)in.readParcelable(Bitmap.class.getClassLoader());
        nombre=in.readString();
        directorio=in.readString();
        tamaño=in.readLong();
        paquete=in.readString();
        version=in.readString();
        ultimaActualizacion=in.readLong();
        marcado=in.readByte()!=0;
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
     * as one byte (1 or 0). Any change here must be mirrored in the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest,int flags){
        dest.writeParcelable((Parcelable)icono,0);
        dest.writeString(nombre);
        dest.writeString(directorio);
        dest.writeLong(tamaño);
        dest.writeString(paquete);
        dest.writeString(version);
        dest.writeLong(ultimaActualizacion);
        dest.writeByte((byte)(marcado?1:0));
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
