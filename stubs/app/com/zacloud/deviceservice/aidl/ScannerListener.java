/*
 * Stand-in for the N900 device service interface ScannerListener (com.zacloud.deviceservice.aidl), which is not
 * published as a library. Only the members the app calls; the binder is local to the process.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScannerListener extends IInterface {
    void onSuccess(String barcode) throws RemoteException;

    void onError(int error, String message) throws RemoteException;

    void onTimeout() throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class Stub extends Binder implements ScannerListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.ScannerListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScannerListener asInterface(IBinder obj) {
            return obj == null ? null : (ScannerListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
