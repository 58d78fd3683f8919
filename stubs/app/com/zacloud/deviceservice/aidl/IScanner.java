/*
 * Stand-in for the N900 device service interface IScanner (com.zacloud.deviceservice.aidl), which is not
 * published as a library. Only the members the app calls; the binder is local to the process.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanner extends IInterface {
    void startScan(long timeout, ScannerListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IScanner {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IScanner";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanner asInterface(IBinder obj) {
            return obj == null ? null : (IScanner) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
