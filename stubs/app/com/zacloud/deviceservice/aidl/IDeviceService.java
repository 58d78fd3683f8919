/*
 * Stand-in for the N900 device service interface IDeviceService (com.zacloud.deviceservice.aidl), which is not
 * published as a library. Only the members the app calls; the binder is local to the process.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceService extends IInterface {
    IBinder getPrinter() throws RemoteException;

    IBinder getScanner(int cameraId) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceService asInterface(IBinder obj) {
            return obj == null ? null : (IDeviceService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
