/*
 * Takes a payment amount typed on an on-screen keypad and posts it to the payment server, either
 * as a plain POS charge or as a micropay charge that carries a scanned code. The keypad handlers
 * build the raw inputKey string and show it in tvMoney with two decimals. doPosPay and doMicroPay
 * later read that shown text back, not inputKey. getCode picks a code source (a paired scan gun,
 * an external scanner app, or the device-service scanner), and on success each route reaches
 * doMicroPay, through onActivityResult or through the scanner listener. When the server returns
 * code 0, both payment paths update the totals in PayApp, speak the amount, queue ticket printing
 * unless the model is "M2", and close the screen.
 */
package com.dorsator.app.pay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.ScannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isYajin is read once in onCreate and switches both the toolbar title and the deposit field sent
 * by both payment requests.
 */
public class receiverActivity extends BaseActivity {
    /**
     * Timeouts are in seconds, applied through TimeUnit.SECONDS to the client each request builds.
     * Reads may wait 100 s, and writes and connects 60 s.
     */
    public static final int READ_TIMEOUT = 100;
    public static final int WRITE_TIMEOUT = 60;
    public static final int CONNECT_TIMEOUT = 60;

    private TextView tvMoney;
    private PayApp payApp;
    /**
     * Raw keypad text, not the displayed amount. It starts as "0", so a first press of 5 gives
     * "05", which still parses as 5 and shows "5.00".
     */
    private String inputKey = "0";
    private boolean has0 = false;
    /**
     * hasPoint holds a pressed "." until a digit is appended. It is set only while inputKey has no
     * point yet.
     */
    private boolean hasPoint = false;
    private boolean isYajin = false;
    /**
     * Holds the last VALUE from the scanner app's result list, so when several results come back
     * only the final one is paid.
     */
    private String codeValue;
    /**
     * Null when the device has no Bluetooth, which hasScanGun checks first.
     */
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Assigned on the worker thread started by getCode, from the device service's scanner.
     */
    private IScanner scannerModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so a plain launch takes a normal payment and sends deposit "0".
        isYajin = getIntent().getBooleanExtra("Yajin",false);
        payApp = (PayApp)getApplication();
        setContentView(R.layout.activity_receiver);
        tvMoney = (TextView)findViewById(R.id.tv_money);
        TextView tv_title = (TextView)findViewById(R.id.tv_toolbar_title);
        tv_title.setText( isYajin ? "扫码收押金" : "扫码收银");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 is the scanner app launched by getCode; its extras hold a serializable list of
        // maps with TYPE and VALUE keys. Request 2 is ScanGunActivity, which returns a single
        // "code" string.
        if (requestCode == 1 && data != null)
        {
            ArrayList<HashMap> dataList = (ArrayList<HashMap>)data.getExtras().getSerializable("data");
            // The loop overwrites codeValue on each pass, so with two results only the second is
            // sent to doMicroPay.
            for (HashMap<String, String> item : dataList) {
                codeValue = item.get("VALUE");
                Log.i("sunmi", item.get("TYPE"));
                Log.i("sunmi", item.get("VALUE"));
            }
            doMicroPay(codeValue);
        }
        else if(requestCode == 2 && data != null )
        {
            doMicroPay(data.getExtras().getString("code"));
        }
        // super runs as soon as the request is enqueued, because doMicroPay returns without
        // waiting for the server.
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Posts the shown amount as a charge without a code. Unlike doMicroPay, desc here is the same
     * tv_money text rather than the tvDesc input.
     */
    private void doPosPay()
    {
            // Built on the UI thread here and reused by the callbacks, which show it only through
            // runOnUiThread.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The amount comes from the formatted display, so it has at most two decimals:
            // inputKey "05.39" shows "5.39" and sends 5.39.
            Float money = ConvertUtil.StringToFloat(((TextView) findViewById(R.id.tv_money)).getText().toString(),0.0f);
            String desc = ((TextView) findViewById(R.id.tv_money)).getText().toString();
            String deposit = isYajin ? "1" : "0";
            String url = payApp.getUrl("pos_pay","");

            RequestBody body = new FormBody.Builder()
                    .add("money", money.toString())
                    .add("deposit", deposit)
                    .add("desc", desc)
                    .build();

            // A new client is built on every call, so these timeouts apply per request.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization",payApp.DeviceToken)
                    .build();

            Call call = okHttpClient.newCall(request);
            //加入队列 异步操作
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    receiverActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            builder.setTitle("请求失败");
                            builder.setMessage(e.getMessage());
                            builder.create().show();
                        }
                    });
                }

                //收到响应时执行的方法
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //获得返回体
                    final String htmlStr = response.body().string();
                    // The body is read on the network thread before posting, since string()
                    // blocks. A non-JSON body then fails in the JSONObject constructor and reaches
                    // showFailure.
                    receiverActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(htmlStr);
                                // Only a code of 0 counts as paid. Any other code shows the
                                // server's msg and leaves the screen open.
                                if(jsonObject.getInt("code") == 0){
                                    final JSONObject order_info = jsonObject.getJSONObject("data");
                                    payApp.lastMoney = order_info.getDouble("money");
                                    payApp.totalMoney = order_info.getDouble("total_paid");
                                    Integer copies = order_info.getInt("copies");
                                    // The server's copies value is raised to at least 1, so both 0
                                    // and -2 print one ticket.
                                    if(copies < 1){copies=1;}
                                    payApp.speak("收到"+(isYajin ? "押金" : "")+order_info.getString("payType")+String.valueOf(order_info.getDouble("money"))+"元");

                                    // On the "M2" model no ticket is printed here, but the totals
                                    // and the spoken announcement still happen.
                                    if(!payApp.model.equals("M2")) {
                                        // The copies print on payApp.copyQueue, so the screen closes at once.
                                        final int count = copies;
                                        payApp.copyQueue.execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    // With count 3 this prints three tickets and sleeps
                                                    // 8000 ms twice, about 16 s of pauses, all inside
                                                    // the task handed to copyQueue rather than on the UI
                                                    // thread.
                                                    for (int i = 0; i < count; i++) {
                                                        payApp.printTicket(order_info.getString("id"),order_info.getString("platform"),order_info.getString("merchantName"),order_info.getString("address"),order_info.getString("tel"),order_info.getString("cashierName"),order_info.getString("bursarName"),order_info.getString("payType"),order_info.getString("nickname"),order_info.getString("openid"),order_info.getString("transactionId"),String.format("%.2f", order_info.getDouble("money")),order_info.getString("time"),isYajin);
                                                        if(i < count-1) {
                                                            try {
                                                                Thread.sleep(8000);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // finish runs right after the print task is queued, without
                                    // waiting for it. The task keeps its own reference to
                                    // order_info.
                                    receiverActivity.this.finish();
                                }else {
                                    builder.setTitle("错误");
                                    builder.setMessage(jsonObject.getString("msg"));
                                    builder.create().show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                payApp.showFailure(receiverActivity.this, e);
                            }
                        }
                    });
                }
            });
    }

    /**
     * An empty code sends nothing and shows nothing. Otherwise the request matches doPosPay except
     * for the added code field and the desc taken from the tvDesc input.
     */
    private void doMicroPay(String code) {

        if(!code.equals("")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Float money = ConvertUtil.StringToFloat(((TextView) findViewById(R.id.tv_money)).getText().toString(), 0.0f);
            String desc = ((EditText) findViewById(R.id.tvDesc)).getText().toString();
            String deposit = isYajin ? "1" : "0";
            // The "micropay" endpoint receives the scanned code with the amount, and the response
            // is handled exactly as in doPosPay.
            String url = payApp.getUrl("micropay", "");

            RequestBody body = new FormBody.Builder()
                    .add("money", money.toString())
                    .add("code", code)
                    .add("deposit", deposit)
                    .add("desc", desc)
                    .build();

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", payApp.DeviceToken)
                    .build();

            Call call = okHttpClient.newCall(request);
            //加入队列 异步操作
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    receiverActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            builder.setTitle("请求失败");
                            builder.setMessage(e.getMessage());
                            builder.create().show();
                        }
                    });
                }

                //收到响应时执行的方法
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //获得返回体
                    final String htmlStr = response.body().string();
                    receiverActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(htmlStr);
                                if(jsonObject.getInt("code") == 0){
                                    final JSONObject order_info = jsonObject.getJSONObject("data");
                                    payApp.lastMoney = order_info.getDouble("money");
                                    payApp.totalMoney = order_info.getDouble("total_paid");
                                    Integer copies = order_info.getInt("copies");
                                    if(copies < 1){copies=1;}
                                    payApp.speak("收到"+(isYajin ? "押金" : "")+order_info.getString("payType")+String.valueOf(order_info.getDouble("money"))+"元");

                                    if(!payApp.model.equals("M2")) {
                                        // The copies print on payApp.copyQueue, so the screen closes at once.
                                        final int count = copies;
                                        payApp.copyQueue.execute(new Runnable() {
                                            public void run() {
                                                try {
                                                    // With count 3 the task sleeps three times, 24 s in
                                                    // all, so it ends 8 s after its last ticket.
                                                    for (int i = 0; i < count; i++) {
                                                        payApp.printTicket(order_info.getString("id"),order_info.getString("platform"),order_info.getString("merchantName"),order_info.getString("address"),order_info.getString("tel"),order_info.getString("cashierName"),order_info.getString("bursarName"),order_info.getString("payType"),order_info.getString("nickname"),order_info.getString("openid"),order_info.getString("transactionId"),String.format("%.2f", order_info.getDouble("money")),order_info.getString("time"),isYajin);
                                                        try {
                                                            // Unlike doPosPay, this pauses after every copy,
                                                            // including the last.
                                                            Thread.sleep(8000);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // As in doPosPay, the screen closes while printing goes on
                                    // through copyQueue.
                                    receiverActivity.this.finish();
                                }else {
                                    builder.setTitle("错误");
                                    builder.setMessage(jsonObject.getString("msg"));
                                    builder.create().show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                payApp.showFailure(receiverActivity.this, e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A "." press is only remembered in hasPoint; the point is written together with the next
     * digit. Pressing "." then "5" on "0" gives "0.5". A second point is ignored.
     */
    public void numberBtnClick(View v){
        // The key is the button's own label, which is how every keypad button can share this
        // handler.
        String key = ((TextView)v).getText().toString();
        // A second "." on "05.3" sets hasPoint false, so the next digit is appended without
        // another point.
        if (key.equals("."))
            hasPoint = !inputKey.contains(".");
        else if(ConvertUtil.StringToFloat(inputKey,0.00f) < 100000){
            int dotpos = inputKey.lastIndexOf(".");
            // Once two decimals exist, a new digit replaces the last one: "05.37" plus "9" becomes
            // "05.39", not "05.379".
            if (dotpos > 0 && inputKey.substring(dotpos,inputKey.length()).length() == 3){
                inputKey = inputKey.substring(0,inputKey.length()-1)+key;
            }
            else
                inputKey += (hasPoint ? "." : (has0 ? ".0" : "")) + key;
            // has0 records a "0" pressed while a point is pending. When no point is pending, it
            // makes the next append add ".0" before the digit.
            if(hasPoint && key=="0")
                has0 = true;
            else
                has0 = false;
            // A pending point survives a "0" key and is cleared by any other digit.
            if(key != "0")
                hasPoint = false;
            Float numberMoney = ConvertUtil.StringToFloat(inputKey,0.00f);
            // tvMoney always shows two decimals, whatever inputKey holds.
            tvMoney.setText(String.format("%.2f",numberMoney));
        }
    }

    /**
     * Removes one character from inputKey: "05.39" becomes "05.3" and shows "5.30". "5" becomes an
     * empty string, and only a press on an already empty string resets it to "0".
     */
    public void backBtnClick(View v){
        if (inputKey.length() > 0)
            inputKey = inputKey.substring(0,inputKey.length()-1);
        else
            inputKey = "0";
        Float numberMoney = ConvertUtil.StringToFloat(inputKey,0.00f);
        tvMoney.setText(String.format("%.2f",numberMoney));
    }

    /**
     * Starts code collection. Payment follows only once the source chosen by getCode returns a
     * code.
     */
    public void handleMicropay(View view) {
        getCode();
    }

    /**
     * Charges the shown amount directly, with no code step.
     */
    public void handlePosPay(View view) {
        doPosPay();
    }

    /**
     * Returns true only if the first paired device whose major class is PERIPHERAL is in
     * BOND_BONDED state. Later peripherals are not checked, and having no peripheral at all gives
     * false.
     */
    public boolean hasScanGun(){
        if(mBluetoothAdapter == null) return false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices == null || pairedDevices.size() <= 0) return false;
        // 只看第一个外设
        for(BluetoothDevice device : pairedDevices){
            int classType = device.getBluetoothClass().getMajorDeviceClass();
            if(classType == BluetoothClass.Device.Major.PERIPHERAL) {//外设
                int bondState = device.getBondState();//10:BOND_NONE  11:BOND_BONDING  12:BOND_BONDED
                return bondState == BluetoothDevice.BOND_BONDED; //已绑定
            }
        }
        return false;
    }

    /**
     * Picks one code source in order: a bonded scan gun (request 2), then the scanner app on "M2"
     * or "V1" (request 1), then the device-service scanner on "N900". Other models start nothing.
     */
    private void getCode() {
        if(hasScanGun()){
            startActivityForResult(new Intent(receiverActivity.this, ScanGunActivity.class), 2);
        }
        else {
            if (payApp.model.equals("M2") || payApp.model.equals("V1")) {
                Intent intent = new Intent("com.summi.scan");
                // The explicit package limits the intent to one scanner app, and the album option
                // is turned off.
                intent.setPackage("com.sunmi.sunmiqrcodescanner");//添加一个识别包名
                intent.putExtra("IS_SHOW_ALBUM", false);//是否打开相册
                startActivityForResult(intent, 1);
            } else if(payApp.model.equals("N900")){
                // initDevice is tried once and the state is checked again, so a failed init only
                // logs.
                if(!payApp.isDeviceInit()){
                    payApp.initDevice();
                }
                if(payApp.isDeviceInit()){
                    // The scanner is bound and started off the UI thread, and its listener calls
                    // doMicroPay directly with the result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("Scaner", "前置开始扫描...");
                                try {
                                    // frontCamera selects scanner 1, otherwise 0. A
                                    // RemoteException is only printed; if scannerModule is then
                                    // still null, startScan throws and the outer catch logs the
                                    // message.
                                    scannerModule = IScanner.Stub.asInterface(PayApp.getDeviceService().getScanner(payApp.frontCamera ? 1 : 0));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                scannerModule.startScan(10, new ScannerListener.Stub() {
                                    @Override
                                    public void onSuccess(String result) throws RemoteException {
                                        Log.e("Printer", "取得扫码结果");
                                        doMicroPay(result);
                                        Log.e("Scaner", "扫描成功,数据：" + result);
                                    }

                                    @Override
                                    public void onCancel() throws RemoteException {
                                        Log.e("Scaner", "用户取消扫描...");
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) throws RemoteException {
                                        Log.e("Scaner", "扫描异常，异常码：" + errorCode + ";异常信息：" + message);

                                    }

                                    @Override
                                    public void onTimeout() throws RemoteException {
                                        Log.e("Scaner", "扫描超时");
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("Scaner", "扫描异常：" + ex.getMessage());
                            }
                        }
                    }).start();
                }else
                    Log.e("Scaner", "设备未初始化");
            }
        }
    }

}
