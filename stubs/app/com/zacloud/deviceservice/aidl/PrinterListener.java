/*
 * Stand-in for the N900 device service interface PrinterListener (com.zacloud.deviceservice.aidl), which is not
 * published as a library. Only the members the app calls; the binder is local to the process.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterListener extends IInterface {
    void onFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub extends Binder implements PrinterListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.PrinterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterListener asInterface(IBinder obj) {
            return obj == null ? null : (PrinterListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
