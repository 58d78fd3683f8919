/*
 * Keeps one shared binding to the printer service and forwards print requests to it.
 * connectPrinterService binds through the application context. The ServiceConnection sets
 * woyouService when the bind completes and clears it on disconnect. Each print method checks that
 * field first, so a call made before the bind completes does nothing. Remote errors are logged,
 * not thrown.
 */
package com.dorsator.app.pay.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Client of the Sunmi printer service on the V1. Each print call is handed to the bound service;
 * while it is not bound the call is dropped.
 */
public class AidlUtil {
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    /**
     * With a single instance, the binding and woyouService are shared by every caller.
     */
    private static final AidlUtil instance = new AidlUtil();
    private IWoyouService woyouService;

    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    public static AidlUtil getInstance() {
        return instance;
    }

    public void connectPrinterService(Context context) {
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_ACTION);
        // Binding is asynchronous: isConnect stays false until onServiceConnected runs.
        context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public void disconnectPrinterService(Context context) {
        // It only unbinds once the service has connected. Clearing the field right away makes
        // later prints drop without waiting for onServiceDisconnected.
        if (woyouService != null) {
            context.getApplicationContext().unbindService(connService);
            woyouService = null;
        }
    }

    public boolean isConnect() {
        return woyouService != null;
    }

    /** One line of text, followed by a line feed. */
    public void printLine(String content, int size, boolean isBold, boolean isUnderLine) {
        // The int size is widened to float for printText.
        printText(content + "\n", size, isBold, isUnderLine);
    }

    /** Bold and underline are switched on with ESC E / ESC - around the text. */
    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        if (woyouService == null) return;
        try {
            // Both style commands are sent before the text on every call, so an unstyled call also
            // switches off the styles left on by the previous call.
            woyouService.sendRAWData(new byte[]{0x1B, 0x45, (byte) (isBold ? 1 : 0)}, null);
            woyouService.sendRAWData(new byte[]{0x1B, 0x2D, (byte) (isUnderLine ? 1 : 0)}, null);
            woyouService.printTextWithFont(content, null, size, null);
        } catch (RemoteException e) {
            Log.e("AidlUtil", "print failed", e);
        }
    }

    public void printBarCode(String data, int symbology, int height, int width, int textPosition) {
        if (woyouService == null) return;
        try {
            woyouService.printBarCode(data, symbology, height, width, textPosition, null);
        } catch (RemoteException e) {
            Log.e("AidlUtil", "print failed", e);
        }
    }

    public void print1Line() {
        feed(1);
    }

    public void print3Line() {
        feed(3);
    }

    private void feed(int lines) {
        if (woyouService == null) return;
        try {
            // lines is the number of line feeds: 1 for print1Line, 3 for print3Line.
            woyouService.lineWrap(lines, null);
        } catch (RemoteException e) {
            Log.e("AidlUtil", "print failed", e);
        }
    }
}
