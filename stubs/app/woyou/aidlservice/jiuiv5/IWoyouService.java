/*
 * Stand-in for the Sunmi printer service interface (AIDL woyou.aidlservice.jiuiv5.IWoyouService),
 * which is not published as a library. Only the calls AidlUtil makes; the binder is local to the
 * process, so asInterface returns the service object itself.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            return obj == null ? null : (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
