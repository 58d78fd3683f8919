/*
 * Stand-ins for the payment terminal's devices, and the host wiring that hands them to the app
 * under Robolectric: the Sunmi printer service of the V1, the device service of the N900 (printer
 * and scanner), the Sunmi scanner app's answer, a paired Bluetooth scan gun, and a text-to-speech
 * engine that comes up. Printed receipts are written to the console and kept as text on `paper`.
 */
package standin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zacloud.deviceservice.aidl.IDeviceService;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.PrinterListener;
import com.zacloud.deviceservice.aidl.ScannerListener;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import static org.robolectric.Shadows.shadowOf;

public class Terminal {
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";
    /** Everything printed so far, on either printer. */
    public static final StringBuffer paper = new StringBuffer();
    /** Codes the N900 scanner reads next, one a scan. */
    public static final Queue<String> scannerCodes = new ArrayDeque<>();

    /** Before the app starts: the model, the device id, and the services the model binds. */
    public static void boot(String model) {
        paper.setLength(0);
        scannerCodes.clear();
        ShadowSystemProperties.override("ro.product.model", model);
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, DEVICE_ID);
        Object instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
        serve(instrumentation, "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService", new SunmiPrinter());
        serve(instrumentation, "com.zacloud.deviceservice", "com.zacloud.device_service", new DeviceService());
    }

    private static void serve(Object instrumentation, String pkg, String action, IBinder binder) {
        Intent intent = new Intent().setPackage(pkg).setAction(action);
        ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindServiceForIntent",
                ClassParameter.from(Intent.class, intent), ClassParameter.from(ComponentName.class, new ComponentName(pkg, action)),
                ClassParameter.from(IBinder.class, binder));
    }

    /** After the app started: its speech engine comes up with Chinese. */
    public static void speechReady(TextToSpeech tts) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The Sunmi scanner app answers the scan the activity asked for with this code. */
    public static void scannerAppReads(Activity activity, String code) {
        HashMap<String, String> item = new HashMap<>();
        item.put("TYPE", "QR_CODE");
        item.put("VALUE", code);
        Bundle result = new Bundle();
        result.putSerializable("data", new ArrayList<>(Collections.singletonList(item)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtras(result));
    }

    /** A Bluetooth scan gun (a peripheral) is paired with the terminal. */
    public static void pairScanGun() {
        BluetoothDevice gun = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(gun).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.PERIPHERAL)));
        shadowOf(gun).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(gun));
    }

    private static void print(String model, String text) {
        paper.append(text);
        System.out.print(text.replaceAll("(?m)^", "[" + model + " 打印] "));
    }

    /** The V1's printer service: text with its size, a barcode as a line naming its data, feeds. */
    static class SunmiPrinter extends IWoyouService.Stub {
        @Override
        public void printTextWithFont(String text, String typeface, float size, ICallback callback) {
            print("V1", size > 24 ? text.replace("\n", "  (" + (int) size + "号字)\n") : text);
        }

        @Override
        public void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) {
            print("V1", "[条码 " + data + "]\n");
        }

        @Override
        public void lineWrap(int n, ICallback callback) {
            print("V1", "\n".repeat(n));
        }

        @Override
        public void sendRAWData(byte[] data, ICallback callback) {
        }
    }

    /** The N900's device service: a printer that prints a job on startPrint, and the scanner. */
    static class DeviceService extends IDeviceService.Stub {
        @Override
        public IBinder getPrinter() {
            return new IPrinter.Stub() {
                private final StringBuilder job = new StringBuilder();

                @Override
                public void addText(Bundle format, String text) {
                    job.append(text).append('\n');
                }

                @Override
                public void addImage(Bundle format, byte[] imageData) {
                    job.append("[图片 ").append(imageData.length).append(" 字节]\n");
                }

                @Override
                public void addBarCode(Bundle format, String barCode) {
                    job.append("[条码 ").append(barCode).append("]\n");
                }

                @Override
                public void feedLine(int lines) {
                    job.append("\n".repeat(lines));
                }

                @Override
                public void startPrint(PrinterListener listener) throws RemoteException {
                    print("N900", job.toString());
                    job.setLength(0);
                    listener.onFinish();
                }
            };
        }

        @Override
        public IBinder getScanner(int cameraId) {
            return new IScanner.Stub() {
                @Override
                public void startScan(long timeout, ScannerListener listener) throws RemoteException {
                    String code = scannerCodes.poll();
                    if (code == null) listener.onTimeout();
                    else listener.onSuccess(code);
                }
            };
        }
    }
}
