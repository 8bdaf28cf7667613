/*
 * Sends a barcode scan request over a binder and returns the results. It packs a callback binder
 * and scan options into a Parcel, issues transaction code 1 and reads the reply back as an array
 * of zzu.
 */
package app.codec;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mlkit_vision_barcode.zzan;
import com.google.android.gms.internal.mlkit_vision_barcode.zzu;

import com.google.android.gms.internal.mlkit_vision_barcode.zza;

public final class BarcodeScannerProxy extends zza {
    public BarcodeScannerProxy(IBinder binder, String descriptor, int version) {
        super(binder, descriptor);
    }

    /**
     * The data parcel is written in a fixed order: callback binder, then the int 1, then the
     * options' own fields. The reply is recycled once its array is read.
     */
    public final zzu[] scanBarcodes(IBinder scannerCallback, zzan options) throws RemoteException {
        Parcel data = zza();
        data.writeStrongBinder(scannerCallback);
        data.writeInt(1);
        options.writeToParcel(data, 0);
        Parcel reply = zzb(1, data);
        zzu[] results = reply.createTypedArray(zzu.CREATOR);
        reply.recycle();
        return results;
    }
}
