/*
 * Runs the home screen of a payment terminal: a three-column grid of function tiles, the merchant
 * and cashier header, and today's and last totals, plus the entry points for collecting payment,
 * scanning, printing summaries and settlement. onStart asks the server for the device's details
 * and stores them in shared fields on PayApp, which onResume and the tile actions read later. It
 * uses the token request when a device token is held and the device-id request otherwise. Each
 * server call is enqueued with OkHttp, and its response body is read on the callback thread.
 * Parsing then runs on the UI thread, where a code of 0 means success. Scan results arrive through
 * onActivityResult or the device scanner listener, and both open orderActivity with the scanned
 * text as "id".
 */
package com.dorsator.app.pay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsator.app.pay.utils.AidlUtil;
import com.shelwee.update.UpdateHelper;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;
import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.ScannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    public static final int CONNECT_TIMEOUT = 60;
    public static final int READ_TIMEOUT = 100;
    public static final int WRITE_TIMEOUT = 60;

    private String codeType;
    /**
     * Holds the VALUE of the last entry in the most recent request-1 scan result; onActivityResult
     * resets it to empty before each parse.
     */
    private String codeValue;
    /**
     * Read once when the activity is constructed; it is null on hardware without Bluetooth, which
     * hasScanGun checks first.
     */
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private RecyclerView mRecyclerView;
    /**
     * Grid content in display order, one adapter position per entry. A null activity class means
     * the click is handled by the title-id checks in MyViewHolder rather than by launching an
     * activity.
     */
    private final Tile[] tiles = { //
         new Tile(R.string.account,R.drawable.wdzh, null),
         new Tile(R.string.total,R.drawable.total, RecordTotalActivity.class),
         new Tile(R.string.record,R.drawable.record, RecordListActivity.class),
         new Tile(R.string.barcode,R.drawable.barcode, null),
         new Tile(R.string.manager,R.drawable.sp, ManageActivity.class),
         new Tile(R.string.settlement,R.drawable.selt, null),
         new Tile(R.string.setting,R.drawable.setting, SettingActivity.class)
    };

    /**
     * Title string resource, icon drawable resource and, optionally, the activity a tile opens
     * after the token check.
     */
    private class Tile {
        private final int titleId;
        private final int iconResID;
        private final Class<? extends Activity> activityClass;
        public Tile(int titleId,int iconResID,Class<? extends Activity> activityClass) {
            this.titleId = titleId;
            this.iconResID = iconResID;
            this.activityClass = activityClass;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Kept for every later step, because the session token, merchant data, totals and device
        // model all live on the application object.
        payApp = (PayApp) getApplication();
        setContentView(R.layout.activity_main);
        setupRecyclerView();
    }

    /**
     * Runs every time the activity becomes visible, so the device lookup repeats on each return:
     * the authenticated one while a session token is held, else the unauthenticated one. The
     * device id is shown until the response replaces it with the cashier name.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final TextView tvCashier = (TextView) findViewById(R.id.cashierName);
        tvCashier.setText(payApp.deviceId);
        if (!payApp.DeviceToken.equals("")) {
            getDeviceByToken();
            // Returning here ensures only one of the two device lookups runs on each onStart.
            return;
        }

        // Unauthenticated lookup by device id, with no Authorization header; its response fills
        // fewer fields than getDeviceByToken (no bursar, totals or payment flags).
        String url = payApp.getUrl("device/" + payApp.deviceId, "");
        final TextView tvMerchantName = (TextView) findViewById(R.id.tv_toolbar_title);
        // Created on the main thread now and used later inside the UI-thread callbacks for either
        // the failure dialog or the unregistered-device dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs the call on OkHttp's worker thread, so both callbacks leave the main thread
        // and must hop back with runOnUiThread before touching views.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 回调在后台线程，对话框须在主线程显示
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.setTitle("错误");
                        builder.setMessage("请求服务器数据失败！");
                        builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        });
                        builder.create().show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() does blocking I/O
                // and can consume the body only once; just the resulting text crosses to the UI
                // thread.
                final String htmlStr = response.body().string();

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject mJsonObject = new JSONObject(htmlStr);
                            // getInt throws JSONException when "code" is missing or not numeric,
                            // which lands in the catch below and goes to showFailure.
                            int code = mJsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject mObjData = mJsonObject.getJSONObject("data");
                                // Each getString/getInt throws on a missing key, so an incomplete
                                // data object aborts before any view is updated. Fields assigned
                                // before the missing one stay changed on payApp.
                                payApp.merchantName = mObjData.getString("merchantName");
                                payApp.cashierName = mObjData.getString("cashierName");
                                payApp.cashierId = mObjData.getInt("cashierId");
                                payApp.merchantId = mObjData.getInt("merchantId");
                                payApp.platformName = mObjData.getString("platformName");

                                tvMerchantName.setText(payApp.merchantName);
                                tvCashier.setText(payApp.cashierName);
                                // Registers merchantName and cashierName as push tags; the
                                // callback body is empty, so the tag result is not acted on.
                                payApp.mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
                                    @Override
                                    public void onMessage(final boolean isSuccess, final ITagManager.Result result) {
                                    }
                                }, payApp.merchantName, payApp.cashierName);

                                // The logo address is payApp.site followed by "../.." and the
                                // server's logo path; the token path below joins with ".."
                                // instead.
                                String imageUrl = payApp.site + "../.." + mObjData.getString("logo");

                                ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
                                // Any exception from starting the image task is swallowed, so a
                                // logo problem does not stop the update check that follows.
                                try {
                                    new LoadImagesTask(ivLogo).execute(imageUrl);
                                } catch (Exception ex) {
                                }

                                // The update check is skipped on model "N900"; the token path runs
                                // its check on every model with a different version path.
                                if (!payApp.model.equals("N900")) {
                                    UpdateHelper.Builder builder = new UpdateHelper.Builder(MainActivity.this);
                                    builder.checkUrl(payApp.getUrl("version", ""))
                                            .isAutoInstall(true)
                                            .build()
                                            .check();
                                }
                            } else {
                                // A non-zero code is reported as an unregistered device with its
                                // id; this dialog has no exit button, so the activity stays open.
                                builder.setTitle("错误");
                                builder.setMessage("设备未注册:" + payApp.deviceId);
                                builder.create().show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(MainActivity.this, e);
                        }
                    }
                });

            }
        });

    }

    /**
     * Authenticated device lookup that sends DeviceToken as the raw Authorization header. On
     * success it fills the full session on payApp: merchant, cashier, bursar, both totals and the
     * payment flags. It then updates the header, the totals and the deposit button, loads the logo
     * and checks for updates. On a non-zero code it shows the server's msg with an exit button,
     * and on a transport failure it shows a fixed error dialog that also offers to exit.
     */
    public void getDeviceByToken() {
        final TextView tvCashier = (TextView) findViewById(R.id.cashierName);

        String url = payApp.getUrl("/device", "");
        final TextView tvMerchantName = (TextView) findViewById(R.id.tv_toolbar_title);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 回调在后台线程，对话框须在主线程显示
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.setTitle("错误");
                        builder.setMessage("请求服务器数据失败！");
                        builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        });
                        builder.create().show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject mJsonObject = new JSONObject(htmlStr);
                            int code = mJsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject mObjData = mJsonObject.getJSONObject("data");
                                payApp.merchantName = mObjData.getString("merchantName");
                                payApp.cashierName = mObjData.getString("cashierName");
                                payApp.cashierId = mObjData.getInt("cashierId");
                                payApp.merchantId = mObjData.getInt("merchantId");
                                payApp.platformName = mObjData.getString("platformName");
                                payApp.bursarName = mObjData.getString("bursarName");
                                payApp.bursarId = mObjData.getInt("bursarId");
                                // Totals arrive as JSON numbers and are shown with two decimals,
                                // e.g. 12.5 becomes "12.50".
                                payApp.totalMoney = mObjData.getDouble("total");
                                payApp.lastMoney = mObjData.getDouble("last");
                                // Each flag is true only for the integer 1; 0 or any other value
                                // gives false.
                                payApp.mustOpt = mObjData.getInt("must_opt") == 1;
                                payApp.isWeixinPay = mObjData.getInt("weixin") == 1;
                                payApp.isAliPay = mObjData.getInt("alipay") == 1;
                                payApp.wxDeposit = mObjData.getInt("wx_deposit") == 1;

                                tvMerchantName.setText(payApp.merchantName);
                                tvCashier.setText(payApp.cashierName);
                                payApp.mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
                                    @Override
                                    public void onMessage(final boolean isSuccess, final ITagManager.Result result) {
                                    }
                                }, payApp.merchantName, payApp.cashierName);

                                // The deposit button and its separator are hidden when wx_deposit
                                // is not 1; nothing here sets them visible again.
                                if (!payApp.wxDeposit) {
                                    findViewById(R.id.btn_yajin).setVisibility(View.GONE);
                                    findViewById(R.id.spe_yajin).setVisibility(View.GONE);
                                }

                                ((TextView) findViewById(R.id.tvLastMoney))
                                        .setText(String.format("%.2f", payApp.lastMoney));

                                ((TextView) findViewById(R.id.tvTodayMoney))
                                        .setText(String.format("%.2f", payApp.totalMoney));

                                // Logo address here is payApp.site plus ".." plus the logo path,
                                // one level shorter than the "../.." used by the device-id path.
                                String imageUrl = payApp.site + ".." + mObjData.getString("logo");

                                ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
                                try {
                                    new LoadImagesTask(ivLogo).execute(imageUrl);
                                } catch (Exception ex) {
                                }

                                // This local builder shadows the outer AlertDialog builder only
                                // inside the success branch; the else branch below still uses the
                                // outer dialog builder.
                                UpdateHelper.Builder builder = new UpdateHelper.Builder(MainActivity.this);
                                builder.checkUrl(payApp.getUrl("version/android/true", ""))
                                        .isAutoInstall(true)
                                        .build()
                                        .check();

                            } else {
                                // The server's own msg is shown, and the exit button finishes this
                                // activity.
                                builder.setTitle("错误");
                                builder.setMessage(mJsonObject.getString("msg"));
                                builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.finish();
                                    }
                                });
                                builder.create().show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(MainActivity.this, e);
                        }
                    }
                });

            }
        });

    }

    /**
     * Takes a View so it fits the click-handler signature; without a token it sends the user to
     * login instead of opening QrcodeActivity.
     */
    public void qrcode(View v) {
        if (payApp.DeviceToken.equals("")) {
            showLogin();
        } else {
            startActivity(new Intent(this, QrcodeActivity.class));
        }
    }

    /**
     * Opens receiverActivity with the "Yajin" extra set to false; receiverYajin is the same path
     * with true.
     */
    public void receiver(View v) {
        if (payApp.DeviceToken.equals("")) {
            showLogin();
        } else {
            Intent intent = new Intent(this, receiverActivity.class);
            intent.putExtra("Yajin", false);
            startActivity(intent);
        }
    }

    /**
     * Same token check as receiver, but passes "Yajin" true so receiverActivity gets the other
     * mode.
     */
    public void receiverYajin(View v) {
        if (payApp.DeviceToken.equals("")) {
            showLogin();
        } else {
            Intent intent = new Intent(this, receiverActivity.class);
            intent.putExtra("Yajin", true);
            startActivity(intent);
        }
    }

    /**
     * 设置视图
     */
    private void setupRecyclerView() {
        // Three columns, so the seven tiles lay out as rows of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_main);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(new TileAdapter());
    }

    /**
     * LoginActivity is pushed on top of this one. When it closes, onStart runs again and repeats
     * the device lookup, taking the token path if a token is now held.
     */
    private void showLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Binds each Tile to an inflated work_item view; all click behaviour lives in MyViewHolder.
     */
    class TileAdapter extends RecyclerView.Adapter<TileAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View tileItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_item, parent, false);
            return new MyViewHolder(tileItem);
        }

        /**
         * Context.getDrawable(int) exists only from API 21; the annotation silences the lint check
         * and does not add a fallback.
         */
        @TargetApi(21)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The holder's tile is replaced on every bind because holders are recycled, and the
            // click listener reads whichever tile is bound at click time.
            holder.tile = tiles[position];
            holder.tv.setText(tiles[position].titleId);
            Drawable lb = getDrawable(tiles[position].iconResID);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set
            // explicitly to 75 by 75 pixels.
            lb.setBounds(0, 0, 75, 75);
            holder.tv.setCompoundDrawables(null, lb, null, null);
        }

        @Override
        public int getItemCount() {
            return tiles.length;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv;
            Tile tile;

            /**
             * One click listener is attached per holder at creation and reused across rebinds
             * through the tile field.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                tv = (TextView) itemView.findViewById(R.id.worktext);
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tiles with an activity class pass the token check and then start that
                        // activity. In the tiles array none of them has a title id tested below,
                        // so a click runs one branch at most.
                        if (tile != null && tile.activityClass != null) {
                            // Unlike qrcode and receiver, the tile paths also treat a null token
                            // as logged out.
                            if (payApp.DeviceToken == null || payApp.DeviceToken.equals("")) {
                                showLogin();
                            } else {
                                startActivity(new Intent(MainActivity.this, tile.activityClass));
                            }
                        }

                        // The account tile opens a three-button dialog titled with the bursar
                        // name: print summary, sign off, or cancel.
                        if (tile.titleId == R.string.account)
                        {
                            if (payApp.DeviceToken == null || payApp.DeviceToken.equals("")) {
                                showLogin();
                            } else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setIcon(R.drawable.wdzh);
                                builder.setTitle(payApp.bursarName).setMessage("你想要做什么？");
                                builder.setNeutralButton("打印汇总", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Model "M2" asks the server to print through
                                        // yunPrintCashierRecord; every other model fetches the
                                        // summary and prints locally through printCashierRecord.
                                        if (payApp.model.equals("M2")) {
                                            yunPrintCashierRecord();
                                        } else {
                                            printCashierRecord();
                                        }
                                    }
                                });
                                builder.setNegativeButton("下班", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sign-off clears the in-memory session first, so any
                                        // later token check in this process sees an empty token.
                                        payApp.DeviceToken = "";
                                        payApp.bursarId = 0;
                                        payApp.bursarName = "";
                                        payApp.lastMoney = 0;
                                        payApp.totalMoney = 0;
                                        // Removes the same five session values from the
                                        // preferences file named by the push_agent string, so they
                                        // are not restored on the next launch.
                                        SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.push_agent), MODE_PRIVATE).edit();
                                        edit.remove("token");
                                        edit.remove("bursarName");
                                        edit.remove("bursarId");
                                        edit.remove("totalMoney");
                                        edit.remove("lastMoney");
                                        // commit writes synchronously and finishes before the
                                        // goodbye dialog is shown.
                                        edit.commit();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle("你已下线").setMessage("祝您生活幸福！");
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The activity finishes only after the user confirms
                                                // the goodbye dialog.
                                                MainActivity.this.finish();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                });
                                builder.setPositiveButton("取消", null);
                                builder.show();
                            }
                        }

                        // The settlement tile needs a token; with one, settlement asks for
                        // confirmation before any request is sent.
                        if (tile.titleId == R.string.settlement) {
                            if (payApp.DeviceToken == null || payApp.DeviceToken.equals("")) {
                                MainActivity.this.showLogin();
                            } else {
                                settlement();
                            }
                        }

                        // Barcode scanning depends on the model. "V1" and "M2" launch an external
                        // scanner app whose result returns through onActivityResult with request
                        // code 1. "N900" uses the device service scanner on a background thread.
                        // Any other model does nothing after the token check.
                        if (tile.titleId == R.string.barcode) {
                            if (payApp.DeviceToken == null || payApp.DeviceToken.equals("")) {
                                MainActivity.this.showLogin();
                            } else if(payApp.model.equals("V1")||payApp.model.equals("M2")) {
                                Intent scanqrcode = new Intent("com.summi.scan");
                                scanqrcode.setPackage("com.sunmi.sunmiqrcodescanner");
                                // IS_SHOW_ALBUM false is passed to the scanner app along with the
                                // intent.
                                scanqrcode.putExtra("IS_SHOW_ALBUM", false);
                                // Request code 1 selects the list-of-maps branch in
                                // onActivityResult.
                                startActivityForResult(scanqrcode, 1);
                            } else if (payApp.model.equals("N900")) {
                                // The device service scanner is used only after isDeviceInit
                                // reports true; otherwise the attempt is just logged.
                                if (payApp.isDeviceInit()) {
                                    // The binder calls to the device service run on a new thread,
                                    // not on the UI thread that handles the click.
                                    Thread mThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.e("Scaner", "前置开始扫描...");
                                                try {
                                                    // frontCamera true selects scanner index 1, false
                                                    // selects index 0.
                                                    IScanner scanner = IScanner.Stub.asInterface(PayApp.getDeviceService().getScanner(payApp.frontCamera?1:0));
                                                    // The listener reports one of four outcomes; only
                                                    // onSuccess acts, and the others just log.
                                                    scanner.startScan(10L, new ScannerListener.Stub() {
                                                        @Override
                                                        public void onCancel() throws RemoteException {
                                                            Log.e("Scaner", "用户取消扫描...");
                                                        }

                                                        @Override
                                                        public void onError(int error, String message) throws RemoteException {
                                                            Log.e("Scaner", "扫描异常，异常码：" + error + ";异常信息：" + message);
                                                        }

                                                        @Override
                                                        public void onSuccess(String value) throws RemoteException {
                                                            Log.e("Scaner", "扫描成功,数据：" + value);
                                                            // An empty scan value is ignored; any other value,
                                                            // null included, opens orderActivity with it as
                                                            // "id".
                                                            if (!"".equals(value)) {
                                                                Intent intent = new Intent(MainActivity.this, orderActivity.class);
                                                                intent.putExtra("id", value);
                                                                startActivity(intent);
                                                            }
                                                        }

                                                        @Override
                                                        public void onTimeout() throws RemoteException {
                                                            Log.e("Scaner", "扫描超时");
                                                        }
                                                    });
                                                } catch (RemoteException e) {
                                                    // Remote failures from getScanner or startScan are
                                                    // printed; anything else, such as a failure from
                                                    // getDeviceService, is caught by the outer handler
                                                    // and logged.
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e) {
                                                Log.e("Scaner", "扫描异常：" + e.getMessage());
                                            }
                                        }
                                    });
                                    mThread.start();
                                } else {
                                    Log.e("Scaner", "设备未初始化");
                                }
                            }
                        }

                        // Connects the printer service when it is not connected, then issues the
                        // print straight after the connect call returns, at size 24 with both
                        // boolean options false.
                        if (tile.titleId == R.string.function_threeline) {
                            if (!AidlUtil.getInstance().isConnect()) {
                                AidlUtil.getInstance().connectPrinterService(MainActivity.this.getApplication().getBaseContext());
                            }
                            AidlUtil.getInstance().printText("欢迎使用示例收银管理系统", 24.0F, false, false);
                        }

                        if (tile.titleId == R.string.function_voice) {
                            // Speaks a fixed sentence through payApp.speak, with no token check.
                            payApp.speak("收到微信支付 1.00元！");
                        }

                    }
                });
            }
        }
    }

    /**
     * Redraws both totals from payApp every time the activity resumes. They show whatever payApp
     * holds at that moment, and getDeviceByToken overwrites them when its response arrives.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((TextView) findViewById(R.id.tvLastMoney)).setText(String.format("%.2f", payApp.lastMoney));
        ((TextView) findViewById(R.id.tvTodayMoney)).setText(String.format("%.2f", payApp.totalMoney));
    }

    /**
     * Fetches the cashier summary with the token and reads every expected field from data. It
     * collects the "list" and "refundlist" arrays into string lists and passes the lot to
     * payApp.printTotal. Any missing key throws before printing starts, so nothing is printed and
     * showFailure reports the error.
     */
    public void printCashierRecord() {
        String url = payApp.getUrl("cashierRecord", "");
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(MainActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject mJsonObject = new JSONObject(htmlStr);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            int code = mJsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject mObjData = mJsonObject.getJSONObject("data");
                                String platform = mObjData.getString("platform");

                                String incomeCount = mObjData.getString("incomeCount");
                                String incomeMoney = mObjData.getString("incomeMoney");

                                String incomeCount_wx = mObjData.getString("incomeCount_wx");
                                String incomeMoney_wx = mObjData.getString("incomeMoney_wx");

                                String incomeCount_alipay = mObjData.getString("incomeCount_alipay");
                                String incomeMoney_alipay = mObjData.getString("incomeMoney_alipay");

                                String cashierName = mObjData.getString("cashierName");
                                String bursarName = mObjData.getString("bursarName");
                                String date = mObjData.getString("date");

                                List<String> payList = new ArrayList<>();
                                JSONArray mJsonList = mObjData.getJSONArray("list");
                                // Copies each element as a string, in array order; an empty array
                                // gives an empty list.
                                for (int i = 0; i < mJsonList.length(); i++) {
                                    payList.add(mJsonList.getString(i));
                                }

                                String refundCount = mObjData.getString("refundCount");
                                String refundMoney = mObjData.getString("refundMoney");

                                String refundCount_wx = mObjData.getString("refundCount_wx");
                                String refundMoney_wx = mObjData.getString("refundMoney_wx");

                                String refundCount_alipay = mObjData.getString("refundCount_alipay");
                                String refundMoney_alipay = mObjData.getString("refundMoney_alipay");

                                String amount = mObjData.getString("amount");

                                List<String> refundList = new ArrayList<>();
                                JSONArray mRefundList = mObjData.getJSONArray("refundlist");
                                for (int i = 0; i < mRefundList.length(); i++) {
                                    refundList.add(mRefundList.getString(i));
                                }

                                // The arguments are all strings and lists, matched by position to
                                // printTotal's parameters, so their order here must match that
                                // method exactly.
                                payApp.printTotal(platform,
                                        incomeCount, incomeMoney,
                                        incomeCount_wx, incomeMoney_wx,
                                        incomeCount_alipay, incomeMoney_alipay,
                                        cashierName, bursarName, date, payList,
                                        refundCount, refundMoney,
                                        refundCount_wx, refundMoney_wx,
                                        refundCount_alipay, refundMoney_alipay,
                                        amount,refundList);
                            } else {
                                // A non-zero code prints nothing and shows the server's msg in a
                                // dismiss-only dialog.
                                builder.setTitle("错误");
                                builder.setMessage(mJsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(MainActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a confirmation dialog titled with the bursar name. The settlement request is sent only
     * when "立即结算" is tapped, and "取消" just closes the dialog. The result dialog shows either a
     * fixed success message or the server's msg.
     */
    private void settlement() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.wdzh);
        builder.setTitle(payApp.bursarName).setMessage("你确定要进行结算吗？");
        builder.setNeutralButton("立即结算", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No method is set on the builder, so this goes out as a GET carrying the token
                // header.
                String url = payApp.getUrl("settlement", "");
                OkHttpClient httpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", payApp.DeviceToken)
                        .build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        payApp.showFailure(MainActivity.this, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String htmlStr = response.body().string();

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog.Builder payAlertBuilder = new AlertDialog.Builder(MainActivity.this);
                                    JSONObject mJsonObject = new JSONObject(htmlStr);
                                    int code = mJsonObject.getInt("code");
                                    if (code == 0) {
                                        payAlertBuilder.setTitle("结算完成");
                                        payAlertBuilder.setMessage("数据已经结算！");
                                        payAlertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        payAlertBuilder.create().show();
                                    } else {
                                        payAlertBuilder.setTitle("错误");
                                        payAlertBuilder.setMessage(mJsonObject.getString("msg"));
                                        payAlertBuilder.setPositiveButton("确定", null);
                                        payAlertBuilder.create().show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    payApp.showFailure(MainActivity.this, e);
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.setPositiveButton("取消", null);
        builder.show();
    }

    /**
     * Asks the server to send the cashier summary to a cloud printer. Nothing is printed locally;
     * the device only shows whether the server accepted the request or returned a msg.
     */
    public void yunPrintCashierRecord() {
        String url = payApp.getUrl("yunPrintCashierRecord", "");
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(MainActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            JSONObject mJsonObject = new JSONObject(htmlStr);
                            int code = mJsonObject.getInt("code");
                            if (code == 0) {
                                builder.setTitle("打印成功");
                                builder.setMessage("指令已经发送给云打印机！");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.create().show();
                            } else {
                                builder.setTitle("错误");
                                builder.setMessage(mJsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(MainActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles two request codes. Code 1 reads a serializable list of maps with TYPE and VALUE
     * keys. Code 2 reads a string extra named "code". In both, a non-empty value opens
     * orderActivity. The branch is chosen by request code and non-null data only; resultCode is
     * not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && data != null) {
            Bundle b = data.getExtras();
            ArrayList<HashMap<String, String>> result = (ArrayList<HashMap<String, String>>) b.getSerializable("data");

            // Only the last entry survives the loop. An empty list leaves codeValue empty.
            this.codeValue = "";
            for (HashMap<String, String> barcodeStr : result) {
                this.codeType = barcodeStr.get("TYPE");
                this.codeValue = barcodeStr.get("VALUE");
                Log.i("sunmi", barcodeStr.get("TYPE"));
                Log.i("sunmi", barcodeStr.get("VALUE"));
            }
            // Only the empty string is skipped. A null VALUE still opens orderActivity.
            if (!"".equals(this.codeValue)) {

                Intent intent = new Intent(MainActivity.this, orderActivity.class);
                intent.putExtra("id", this.codeValue);
                startActivity(intent);

            }
        } else if (requestCode == 2 && data != null) {
            // A null "code" extra passes the empty-string check and is passed on as "id".
            String codeValue = data.getExtras().getString("code");
            if (!"".equals(codeValue)) {

                Intent intent = new Intent(MainActivity.this, orderActivity.class);
                intent.putExtra("id", codeValue);
                startActivity(intent);

            }
        }
        // Called after the scan handling, so orderActivity is already started when the superclass
        // sees the result.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Returns true only when the first bonded device whose major class is PERIPHERAL reports
     * BOND_BONDED. It returns false when there is no adapter, no bonded devices, or no peripheral
     * among them.
     */
    public boolean hasScanGun() {

        if (mBluetoothAdapter == null) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        boolean bRet = false;
        // When Bluetooth is off, getBondedDevices returns an empty set, so the result is false.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            // only the first paired peripheral device is checked
            for (BluetoothDevice device : pairedDevices) {
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bRet = true;
                    }
                    break;
                }
            }
        }
        return bRet;

    }
}
