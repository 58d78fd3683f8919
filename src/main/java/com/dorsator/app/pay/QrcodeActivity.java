/*
 * Cashier screen for taking a payment. An on-screen keypad builds the amount in inputKey and shows
 * it with two decimals in tvMoney. The WeChat or Alipay button, when payApp enables that channel,
 * sets payType and calls getCode, which requests a QR code for the displayed amount and shows it
 * in a dialog. The dialog's print button passes the returned time to printTicket, which fetches
 * the order, updates payApp's totals, announces the amount by voice and prints the copies on
 * payApp.copyQueue. HTTP callbacks read bodies on the OkHttp thread and touch views only through
 * runOnUiThread.
 */
package com.dorsator.app.pay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.app.pay.utils.AidlUtil;
import com.dorsator.app.pay.utils.BitmapUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeActivity extends BaseActivity  {

    /**
     * Timeouts in seconds for the OkHttp clients built in getCode and printTicket; reads get the
     * longest wait.
     */
    public static final int CONNECT_TIMEOUT = 60;
    public static final int READ_TIMEOUT = 100;
    public static final int WRITE_TIMEOUT = 60;

    /**
     * Values sent as the type query parameter; they also decide how code_url is read from the
     * reply.
     */
    private static final Integer PAY_WEIXIN = 0;
    private static final Integer PAY_ALIPAY = 1;

    private String codeValue = "";
    private String codeType;

    private Integer payType; // 0 微信 1 支付宝

    /**
     * Hides the payApp inherited from BaseActivity; onCreate sets both to the same application
     * object.
     */
    private PayApp payApp;

    private TextView tvMoney;
    /**
     * Raw keypad text. It starts at "0", so digits are appended after a leading zero that parsing
     * drops: "0" followed by 1 gives "01", shown as 1.00.
     */
    private String inputKey = "0";
    /**
     * Flags carried between key presses: hasPoint means a point is pending and goes in front of
     * the next digit, and has0 makes the next digit follow ".0".
     */
    private boolean has0 = false;
    private boolean hasPoint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode);
        payApp = (PayApp) getApplication();

        tvMoney = (TextView) findViewById(R.id.tv_money);

        TextView myTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        myTitle.setText("生成收款码");
    }

    /**
     * 数字键盘点击事件
     * @param view
     */
    public void numberBtnClick(View view) {
        // The button's label is used as the key, so each keypad button must show exactly one digit
        // or a point.
        String key = ((TextView)view).getText().toString();


        // A point only sets the flag, unless the amount has one already; the display stays the same
        // until a digit follows.
        if(key.equals(".")) {
            hasPoint = !inputKey.contains(".");
        } else {
            // The cap is checked on the amount before this key is added, so only amounts already
            // at 100000 or more refuse further digits.
            if(ConvertUtil.StringToFloat(inputKey, 0) >= 100000) return;

            int lastPoint = inputKey.lastIndexOf(".");

            // With two decimals already typed, the new digit replaces the last one. Trace from
            // "0": 1 gives "01", the point sets hasPoint, 5 gives "01.5", 2 gives "01.52", and 3
            // gives "01.53", shown as 1.53.
            if (lastPoint > 0 && inputKey.substring(lastPoint, inputKey.length()).length() == 3) {
                inputKey = inputKey.substring(0, inputKey.length() - 1) + key;
            } else {
                // A pending point is written in front of the digit here, which is how "01" becomes
                // "01.5".
                inputKey += (hasPoint ? "." : has0 ? ".0" : "") + key;
            }

            // 记录
            if(hasPoint && key == "0") {
                has0 = true;
            } else {
                has0 = false;
            }

            if(key != "0") hasPoint = false;

            // The display is always rounded to two decimals, whatever extra text inputKey holds.
            Float money = ConvertUtil.StringToFloat(inputKey, 0);
            tvMoney.setText(String.format("%.2f", money));
        }
    }

    /**
     * 退格键
     */
    public void backBtnClick(View view) {
        // Removes one character; once inputKey is empty, the next press resets it to "0". An empty
        // string parses to the default 0, shown as 0.00.
        if(inputKey.length() > 0)
            inputKey = inputKey.substring(0, inputKey.length() - 1);
        else inputKey = "0";
        Float money = ConvertUtil.StringToFloat(inputKey, 0);
        tvMoney.setText(String.format("%.2f", money));
    }

    public void payWeixin(View view) {
        // Each channel is gated by a payApp flag; a disabled channel only shows an error dialog
        // and sends nothing.
        if(payApp.isWeixinPay) {
            payType = PAY_WEIXIN;
            getCode();
        } else {
            AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
            dialog.setTitle("错误");
            dialog.setMessage("未开通此支付渠道");
            dialog.create().show();
        }
    }

    public void payAlipay(View view) {
        if(payApp.isAliPay) {
            payType = PAY_ALIPAY;
            getCode();
        } else {
            AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
            dialog.setTitle("错误");
            dialog.setMessage("未开通此支付渠道");
            dialog.create().show();
        }
    }

    /**
     * 获取payCode
     */
    private void getCode() {
        // Get
        Float tv = ConvertUtil.StringToFloat(((TextView)findViewById(R.id.tv_money)).getText().toString(), 0);
        // tv is read back from the displayed two-decimal text, not from inputKey, so the request
        // and the dialog carry the rounded value; for example, 1.5 is sent as money=1.5.
        String desc = "money="+tv.toString();
        desc += "&code="+codeValue;
        desc += "&type="+payType.toString();
        desc += "&merchant="+payApp.merchantId.toString();
        desc += "&desc=";
        String url = payApp.getUrl("qrcode", desc);
        // One builder serves both callbacks, and each uses it only inside runOnUiThread.
        final AlertDialog.Builder dialog = new  AlertDialog.Builder(this);


        // 新建一个OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // 回调在后台线程，对话框须在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setTitle("请求失败");
                        dialog.setMessage(e.getMessage());
                        dialog.create().show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before switching threads: the body can be consumed only once, and not on
                // the main thread.
                final String htmlStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // This endpoint reports status as errNo, unlike the code key used by
                            // the login and refund endpoints.
                            Integer errNo = json.getInt("errNo");
                            if(errNo.equals(0)) {

                                dialog.setTitle("请扫码付款");
                                String url = "";

                                // WeChat replies with code_url as an object whose "0" key holds
                                // the link, while Alipay replies with a plain string; any other
                                // payType leaves url empty.
                                if(payType.equals(PAY_WEIXIN)) {
                                    dialog.setTitle("微信扫码付款");
                                    JSONObject code = json.getJSONObject("code_url");
                                    url = code.getString("0");
                                }
                                if(payType.equals(PAY_ALIPAY)) {
                                    dialog.setTitle("支付宝扫码付款");
                                    url = json.getString("code_url");
                                }

                                // Kept for printTicket, which sends it with the cashier id to look
                                // up this payment's order.
                                final String time = json.getString("time");

                                LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.qrcode_layout, null);
                                dialog.setView(layout);
                                ImageView iv = (ImageView)layout.findViewById(R.id.qrcodeImage);
                                // The link is drawn as a 512 by 512 QR bitmap inside the inflated
                                // qrcode_layout.
                                iv.setImageBitmap(BitmapUtil.generateBitmap(url, 9, 512, 512));
                                TextView tvQrcodeMoney = (TextView)layout.findViewById(R.id.tvQrcodeMoney);
                                // The dialog shows the same rounded amount that was sent.
                                tvQrcodeMoney.setText("￥" + tv.toString() + "元");
                                dialog.setNeutralButton("打印小票", null);
                                dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                // The neutral listener is attached after show() because getButton
                                // returns null before then. A listener set this way replaces the
                                // default dismissing one, so the dialog stays open and the receipt
                                // can be requested more than once.
                                final AlertDialog dialogDo = dialog.create();
                                dialogDo.show();
                                dialogDo.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        printTicket(time);
                                    }
                                });

                            } else {
                                dialog.setTitle("错误");
                                dialog.setMessage(json.getString("msg"));
                                dialog.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(QrcodeActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 请求打印
     * @param time
     */
    protected void printTicket(String time) {
        // Looks up the paid order by cashier id plus the time taken from the QR reply.
        String desc="id="+payApp.cashierId;
        desc += "&time="+time;

        String url = payApp.getUrl("orders/", desc);

        // 新建一个OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // 回调在后台线程，对话框须在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new  AlertDialog.Builder(QrcodeActivity.this);
                        dialog.setTitle("请求失败");
                        dialog.setMessage(e.getMessage());
                        dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        dialog.create().show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new  AlertDialog.Builder(QrcodeActivity.this);
                        try {
                            final JSONObject json = new JSONObject(htmlStr);
                            Integer errNo = json.getInt("errNo");
                            if(errNo.equals(0)) {
                                // payApp's running totals are replaced with the server's figures
                                // before printing starts.
                                payApp.lastMoney = json.getDouble("money");
                                payApp.totalMoney = json.getDouble("total");
                                // Binds the printer service on first use, using the application's
                                // base context rather than this activity.
                                if(!AidlUtil.getInstance().isConnect())
                                    AidlUtil.getInstance().connectPrinterService(getApplication().getBaseContext());
                                Integer num = json.getInt("copies");
                                // A copies value below 1, such as 0, still prints one copy.
                                if(num<1) num = 1;
                                // The announcement reads the payment type and then the raw double,
                                // so 12.5 is spoken as 12.5元, not 12.50.
                                payApp.speak("收到"+json.getString("payType")+String.valueOf(json.getDouble("money"))+"元");

                                // The copies print on payApp.copyQueue, 10 seconds apart.
                                final int copies = num;
                                // The loop reads json on the queue's thread; json is not changed
                                // after parsing, and a missing key stops the remaining copies.
                                payApp.copyQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            for(int i=0;i<copies;i++) {
                                                // Money is formatted to two decimals for the
                                                // receipt, and is_deposit counts as true only for
                                                // the exact string 1.
                                                payApp.printTicket(
                                                        json.getString("id"),
                                                        json.getString("platform"),
                                                        json.getString("merchantName"),
                                                        json.getString("address"),
                                                        json.getString("tel"),
                                                        json.getString("cashierName"),
                                                        json.getString("bursarName"),
                                                        json.getString("payType"),
                                                        json.getString("nickname"),
                                                        json.getString("openid"),
                                                        json.getString("transactionId"),
                                                        String.format("%.2f", json.getDouble("money")),
                                                        json.getString("time"),
                                                        json.getString("is_deposit").equals("1")
                                                );
                                                // The sleep also follows the last copy, so three
                                                // copies keep this task running about 30 seconds.
                                                Thread.sleep(10000);
                                            }
                                        } catch (JSONException | InterruptedException e) {
                                            e.printStackTrace();
                                            payApp.showFailure(QrcodeActivity.this, e);
                                        }
                                    }
                                });
                            } else {
                                dialog.setTitle("错误");
                                dialog.setMessage(json.getString("msg"));
                                dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                dialog.create();
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not JSON or lacks errNo, money, total,
                            // copies or payType, or, on errors, msg.
                            e.printStackTrace();
                            payApp.showFailure(QrcodeActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    private void listenPrint() {

    }
}
