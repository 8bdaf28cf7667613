package app.codec;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mlkit_vision_barcode.zzan;
import com.google.android.gms.internal.mlkit_vision_barcode.zzu;

import app.binder.ScannerCallback;
import app.service.ServiceHandle;

public final class BarcodeScannerProxy extends ServiceHandle {
    public BarcodeScannerProxy(IBinder binder, String descriptor, int version) {
        super(binder, descriptor, version);
    }

    /**
     * Writes the callback binder, then the options; the remote side reads them in this order.
     */
    public final zzu[] scanBarcodes(ScannerCallback scannerCallback, zzan options) throws RemoteException {
        Parcel data = obtainParcel();
        int code = TransactionCodes.DEFAULT_CODE;
        data.writeStrongBinder(scannerCallback);
        // The 1 marks a present parcelable ahead of its fields.
        data.writeInt(1);
        options.writeToParcel(data, 0);
        Parcel reply = transact(data, 1);
        zzu[] results = reply.createTypedArray(zzu.CREATOR);
        // The reply is recycled only after the typed array has been read from it.
        reply.recycle();
        return results;
    }
}
