/*
 * Loads one refund request from the server, shows its payment and refund details, and lets the
 * user approve or reject it or print a refund ticket. onCreate reads the refund id from the
 * launching intent and passes it to showOrder, which does an authorised GET and copies the JSON
 * "data" object into the activity's fields before filling the text views. printTicket reads those
 * same fields, so it prints nulls and zeros until the load has finished. The approve and reject
 * buttons each show a confirmation dialog whose positive button posts the stored refundId. Each
 * HTTP reply is parsed on the UI thread and reported in a dialog.
 */
package com.dorsator.app.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class refundDoActivity extends AppCompatActivity {

    private PayApp payApp;
    /**
     * Id taken from the intent in onCreate; showOrder, postAllowRefund and postRejectRefund all
     * use it, so every request from this screen targets the same refund.
     */
    private Integer refundId;
    private String proposer, approver;
    private String refund_time, approval_time;

    private String transaction_id;
    private String out_refund_no;
    private String create_time;
    private double money;
    private String nickname;
    private String payType;
    private String platform;
    private String payTime;

    private String refund_id;
    private String refund_count;
    private double refund_money;
    private double sum_refund_money;
    private double refund_max;

    private String cashierName;
    private String bursarName;
    private String merchantName;
    private double settlement_refund_fee;

    /**
     * Starts at 0 and is set from refund_max only after a successful load, so it stays 0 if the
     * load fails.
     */
    private double maxRefund = 0;

    private String desc, address, tel, openid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_do);

        TextView tv = findViewById(R.id.tv_toolbar_title);
        payApp = (PayApp) getApplication();
        tv.setText("退款审批");

        Intent intent = getIntent();
        // If the intent has no "id" extra, this falls back to 0 and the detail request is made for
        // "refund/0".
        refundId = intent.getIntExtra("id", 0);

        showOrder(refundId);
    }

    private void showOrder(Integer id) {
        // The refund id becomes part of the path, so id 42 gives the path "refund/42" passed to
        // payApp.getUrl.
        String url = payApp.getUrl("refund/" + id, "");

        // The dialog builder is created here on the UI thread and is configured and shown later
        // from inside the callback, and only when the server reports an error.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        // The call is asynchronous, so showOrder returns at once and the fields stay at their
        // defaults until the reply arrives.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read on OkHttp's worker thread, before switching threads. Any
                // HTTP status reaches this point, because success is decided by the JSON "code"
                // field and not by the status code.
                final String htmlStr = response.body().string();
                // Views can only be changed and dialogs shown on the main thread, so parsing and
                // display are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(htmlStr);
                            // A "code" of 0 means success; any other value shows the server's
                            // "msg" text instead.
                            if (jsonObject.getInt("code") == 0) {
                                JSONObject datas = jsonObject.getJSONObject("data");

                                // Every read below uses getString or getDouble, which throw
                                // JSONException when a key is missing. Because all reads come
                                // before any view is touched, one missing key leaves every view
                                // unchanged and sends control to the catch block.
                                transaction_id = datas.getString("transaction_id");
                                out_refund_no = datas.getString("out_refund_no");
                                payTime = datas.getString("pay_time");
                                platform = datas.getString("platform");
                                // Any pay_type other than "wx" is shown as Alipay, so an unknown
                                // type also gets the Alipay label.
                                payType = datas.getString("pay_type").equals("wx") ? "微信支付" : "支付宝";
                                money = datas.getDouble("money");
                                nickname = datas.getString("nickname");
                                create_time = datas.getString("create_time");
                                approval_time = datas.getString("approval_time");

                                refund_id = datas.getString("refund_id");
                                refund_count = datas.getString("refund_count");
                                refund_money = datas.getDouble("refund_money");
                                approver = datas.getString("approver");
                                proposer = datas.getString("proposer");
                                refund_time = datas.getString("refund_time");
                                settlement_refund_fee = datas.getDouble("settlement_refund_fee");
                                sum_refund_money = datas.getDouble("sum_refund_money");
                                refund_max = datas.getDouble("refund_max");

                                merchantName = datas.getString("merchantName");
                                desc = datas.getString("desc");
                                cashierName = datas.getString("cashierName");
                                bursarName = datas.getString("bursarName");
                                address = datas.getString("address");
                                tel = datas.getString("tel");
                                openid = datas.getString("openid");

                                // Text views are filled only after every field has been read, in
                                // the order the layout shows them.
                                TextView textView = (TextView) findViewById(R.id.tvTid);
                                textView.setText(transaction_id);//交易编号
                                textView = findViewById(R.id.tvRefundTime);
                                // This screen puts create_time, not refund_time, under the
                                // refund-time label.
                                textView.setText(create_time);      //退款时间
                                textView = findViewById(R.id.tvRefundId);
                                // The refund-number label shows out_refund_no, while refund_id is
                                // only passed on to the printed ticket.
                                textView.setText(out_refund_no);    //退款编号
                                textView = findViewById(R.id.tvOrderDesc);
                                textView.setText(payTime);
                                textView = findViewById(R.id.tvPayType);
                                textView.setText(payType);          //支付方式
                                textView = findViewById(R.id.tvPayMoney);
                                textView.setText(String.valueOf(money));//原始金额
                                textView = findViewById(R.id.tvUser);
                                textView.setText(nickname);         //原始支付者

                                textView = findViewById(R.id.tvCashier);
                                textView.setText(cashierName);//退款收银员
                                textView = findViewById(R.id.tvProposer);
                                textView.setText(proposer);         //退款申请人
                                textView = findViewById(R.id.tvBursar);
                                // The bursar view shows bursarName. String.valueOf turns a null
                                // value into the text "null".
                                textView.setText(String.valueOf(bursarName));//退款审批人
                                textView = findViewById(R.id.tvRefundCount);
                                textView.setText(refund_count);      //退款次数

                                textView = findViewById(R.id.tvRefundMoney);    //退款金额
                                // The first amount view shows the total refunded so far; the next
                                // one shows the amount of this request.
                                textView.setText(String.valueOf(sum_refund_money));
                                textView = findViewById(R.id.tvRefundMoneyA);   //退款金额
                                textView.setText(String.valueOf(refund_money));
                                // This reads refund_max again and keeps it in maxRefund for the
                                // view below.
                                maxRefund = datas.getDouble("refund_max");
                                textView = findViewById(R.id.tvRealMoney);
                                // This shows refund_max minus the original payment. For example,
                                // refund_max 30.0 and money 100.0 display "-70.0". String.valueOf
                                // prints the raw double, with no two-decimal formatting.
                                textView.setText(String.valueOf((maxRefund - money)));


                        }else {
                                // The server's error message is shown as returned, in a dialog
                                // with a single OK button and no further action.
                                builder.setTitle("错误");
                                builder.setMessage(jsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON and missing keys both end here and are passed to
                            // payApp.showFailure with this activity.
                            payApp.showFailure(refundDoActivity.this, e);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as no connection or a timeout are handed to
                // payApp.showFailure directly from OkHttp's callback thread.
                payApp.showFailure(refundDoActivity.this, e);
            }
        });
    }


    /**
     * Button handler that sends the loaded refund fields to payApp.printRefundTicket as strings.
     * The original amount is formatted to two decimals, so 12.5 becomes "12.50". The other amounts
     * use String.valueOf, so 12.5 stays "12.5".
     */
    public void printTicket(View view) {
        // payTime is passed in two argument positions. The last two arguments are fixed to false
        // here, whereas the detail screen passes flags it reads from the server.
        payApp.printRefundTicket(out_refund_no,
                platform,
                merchantName,
                address,
                tel,
                cashierName,
                bursarName,
                refund_id,
                create_time,
                proposer,
                approver,
                payTime,
                String.valueOf(sum_refund_money),
                String.valueOf(refund_count),
                String.valueOf(refund_money),
                desc,
                refund_time,
                approval_time,
                payType,
                nickname,
                openid,
                transaction_id,
                String.format("%.2f", money),
                payTime,
                false,
                false
        );
    }

    /**
     * Button handler. It sends nothing by itself; the POST starts only when the positive button of
     * this dialog is pressed.
     */
    public void   allowRefund(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("审核确认");
        builder.setMessage("确定要同意此退款申请吗？");
        builder.setPositiveButton("同意退款", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This uses the refundId field set in onCreate, not a value from the dialog.
                postAllowRefund(refundId);
            }
        });
        // The cancel button has no listener, so it only closes the dialog.
        builder.setNeutralButton("取消", null);
        builder.create().show();
    }

    /**
     * Posts the refund id as form field refund_id to the allow_refund endpoint with the device
     * token, then reports the outcome in a dialog.
     */
    private void postAllowRefund(Integer refundId) {
        String url = payApp.getUrl("allow_refund", "");

        // The id is sent as decimal text, so refundId 42 gives "refund_id=42".
        RequestBody formBody = new FormBody.Builder()
                .add("refund_id", String.valueOf(refundId))
                .build();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(htmlStr);
                            // On success only a confirmation dialog is shown. The details on
                            // screen are not reloaded, so they keep the values from before the
                            // approval.
                            if (jsonObject.getInt("code") == 0) {
                                builder.setTitle("审核通过");
                                builder.setMessage("款项已经退还！");
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            } else {
                                builder.setTitle("错误");
                                builder.setMessage(jsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(refundDoActivity.this, e);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(refundDoActivity.this, e);
            }
        });
    }

    /**
     * Mirrors allowRefund, but the positive button starts the reject request.
     */
    public void rejectRefund(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("驳回确认");
        builder.setMessage("确定要驳回此退款申请吗？");
        builder.setPositiveButton("驳回申请", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postRejectRefund(refundId);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.create().show();
    }

    /**
     * Same flow as postAllowRefund with the reject_refund endpoint; only the path and the success
     * text differ.
     */
    public void postRejectRefund(Integer refundId) {
        String url = payApp.getUrl("reject_refund", "");

        RequestBody formBody = new FormBody.Builder()
                .add("refund_id", String.valueOf(refundId))
                .build();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String htmlStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(htmlStr);
                            // A "code" of 0 confirms the rejection, and the on-screen details are
                            // left unchanged.
                            if (jsonObject.getInt("code") == 0) {
                                builder.setTitle("操作成功");
                                builder.setMessage("退款申请已经驳回！");
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            } else {
                                builder.setTitle("错误");
                                builder.setMessage(jsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(refundDoActivity.this, e);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors skip the dialog builder and go straight to payApp.showFailure.
                payApp.showFailure(refundDoActivity.this, e);
            }
        });
    }

    public void refund(View view) {
    }
}
