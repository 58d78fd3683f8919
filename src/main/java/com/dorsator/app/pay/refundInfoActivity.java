/*
 * Shows the details of one refund and lets the user print a refund ticket or submit a new refund
 * request for the same id. onCreate takes a string id from the intent extras and passes it to
 * showOrder, which makes an authorised GET, stores the JSON "data" fields, fills the views and
 * sets the two ticket flags. printTicket and the refund form both read these fields, so they only
 * carry real values after that load. The refund button opens a form dialog whose entered reason
 * and amount are posted by postRefund, with the result shown in a dialog.
 */
package com.dorsator.app.pay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class refundInfoActivity extends AppCompatActivity {

    private PayApp payApp;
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
     * Stays 0 until a successful load, so a refund form opened earlier shows 0 as the maximum.
     */
    private double maxRefund = 0;
    private String desc, address, tel, openid;
    private String payId;
    /**
     * Both flags are false by default. They become true only when the server returns the string
     * "1" for is_consume or is_reverse, and printTicket passes them to the printer.
     */
    private boolean is_consume = false, is_reverse = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_info);

        TextView tv = findViewById(R.id.tv_toolbar_title);
        payApp = (PayApp) getApplication();
        tv.setText("退款详情");

        Bundle bundle = getIntent().getExtras();
        // The id must come as a String extra. If the activity is started with no extras at all,
        // getExtras returns null and this call throws.
        payId = bundle.getString("id");

        showOrder(payId);
    }

    private void showOrder(String id) {
        // The same string id is used for the detail path here and as the "id" form field in
        // postRefund.
        String url = payApp.getUrl("refund/" + id, "");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full on the worker thread; the JSON "code" field, not the
                // HTTP status, decides success.
                final String htmlStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(htmlStr);
                            if (jsonObject.getInt("code") == 0) {
                                JSONObject datas = jsonObject.getJSONObject("data");

                                transaction_id = datas.getString("transaction_id");
                                out_refund_no = datas.getString("out_refund_no");
                                payTime = datas.getString("pay_time");
                                platform = datas.getString("platform");
                                // The pay-type label comes from PayApp.getPayTypeName instead of a
                                // fixed two-way choice.
                                payType = PayApp.getPayTypeName(datas.getString("pay_type"));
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

                                // As in the approval screen, every key is read before any view is
                                // set, so a missing key leaves all views unchanged and goes to the
                                // catch block.
                                TextView textView = (TextView) findViewById(R.id.tvTid);
                                textView.setText(transaction_id);//交易编号
                                textView = findViewById(R.id.tvRefundTime);
                                // The refund-time label shows refund_time and the refund-number
                                // label shows refund_id.
                                textView.setText(refund_time);      //退款时间
                                textView = findViewById(R.id.tvRefundId);
                                textView.setText(refund_id);    //退款编号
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
                                textView = findViewById(R.id.tvApprover);
                                textView.setText(approver);         //退款审批人
                                textView = findViewById(R.id.tvProposer);
                                textView.setText(proposer);         //退款申请人
                                textView = findViewById(R.id.tvBursar);
                                textView.setText(String.valueOf(bursarName));//退款审批人
                                textView = findViewById(R.id.tvRefundCount);
                                textView.setText(refund_count);      //退款次数

                                textView = findViewById(R.id.tvRefundMoney);    //退款金额
                                textView.setText(String.valueOf(sum_refund_money));
                                textView = findViewById(R.id.tvRefundMoneyA);   //退款金额
                                textView.setText(String.valueOf(refund_money));
                                maxRefund = datas.getDouble("refund_max");
                                textView = findViewById(R.id.tvRealMoney);
                                // This shows refund_max itself. It is the same value the refund
                                // form later displays as the maximum.
                                textView.setText(String.valueOf(maxRefund));

                                // These two keys are read after the views are filled. If either
                                // key is missing, the views are already updated but the throw
                                // skips the rest of this block, leaving the flags at their earlier
                                // values.
                                is_consume = datas.getString("is_consume").equals("1");
                                is_reverse = datas.getString("is_reverse").equals("1");

                            }else {
                                builder.setTitle("错误");
                                builder.setMessage(jsonObject.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Bad JSON or a missing key is passed to payApp.showFailure with this
                            // activity.
                            payApp.showFailure(refundInfoActivity.this, e);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors are handed to payApp.showFailure directly from OkHttp's callback
                // thread.
                payApp.showFailure(refundInfoActivity.this, e);
            }
        });
    }

    /**
     * Builds the ticket from the loaded fields; the original amount is formatted to two decimals,
     * so 8.0 becomes "8.00".
     */
    public void printTicket(View view) {
        // payTime fills two argument positions. The final two arguments are the is_consume and
        // is_reverse flags read in showOrder.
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
                is_consume,
                is_reverse
        );
    }


    /**
     * Button handler that inflates the refund form into a dialog. Nothing is sent unless the
     * positive button is pressed.
     */
    public void   refund(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A new form view is inflated on each tap, so the fields start empty every time the dialog
        // opens.
        final LinearLayout refundForm = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_refund, null);
        TextView textView = refundForm.findViewById(R.id.tv_max_refund);
        // The maximum is shown with String.valueOf, so 30.5 appears as "30.5", and it is 0.0 if
        // the details have not loaded.
        textView.setText(String.valueOf(maxRefund));
        builder.setView(refundForm);
        builder.setTitle("退款申请");
        builder.setPositiveButton("确定申请", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText) refundForm.findViewById(R.id.etFor);
                // This local desc hides the desc field, so the reason typed here does not change
                // the value used for ticket printing.
                String desc = editText.getText().toString();
                editText = refundForm.findViewById(R.id.etMoney);
                // The amount is sent exactly as typed, so an empty box sends an empty refund
                // value.
                String refund = editText.getText().toString();
                //post refund
                postRefund(payId, refund, desc);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.create().show();
    }

    /**
     * Posts id, refund and desc as form fields to the refund endpoint with the device token, then
     * reports the server's answer.
     */
    private void postRefund(String id, String refund, String desc) {
        String url = payApp.getUrl("refund", "");

        RequestBody formBody = new FormBody.Builder() .add("id", id)
                .add("refund", refund)
                .add("desc", desc)
                .build();

        // Created on the UI thread and used only inside the callback, for either the success or
        // the error dialog.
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
                            // On success only a confirmation is shown; the details on screen are
                            // not fetched again.
                            if (jsonObject.getInt("code") == 0) {
                                builder.setTitle("提交成功");
                                builder.setMessage("退款申请已经提交！");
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
                            payApp.showFailure(refundInfoActivity.this, e);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors from the submit go straight to payApp.showFailure.
                payApp.showFailure(refundInfoActivity.this, e);
            }
        });
    }
}
