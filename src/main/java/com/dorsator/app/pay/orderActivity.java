/*
 * Shows one payment order fetched from the server and lets the operator print it or start a
 * refund, a deposit consume or a deposit reverse on it. onCreate reads the order reference from
 * the intent and calls showOrder, whose OkHttp callback parses the JSON reply on the UI thread
 * into the activity's fields and fills the labels. Those fields are the shared state: the handlers
 * refund, consume, reverse and printTicket read them, and the first three open dialogs whose
 * confirm buttons call postRefund, postConsume or postReverse. Every request here reads a JSON
 * reply in which code 0 means success, and any other code shows its msg in an alert.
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
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click handlers are public, return void and take a single View, the form a layout's
 * android:onClick attribute can target.
 */
public class orderActivity extends AppCompatActivity {


    /**
     * Set in onCreate before any request; it builds every URL, holds the Authorization token, does
     * the printing and shows failures.
     */
    private PayApp payApp;
    /**
     * Order id from the intent's "id" extra; showOrder uses it only when the "no" extra is null or
     * empty.
     */
    private String payId;
    private String Id;
    private String transaction_id;
    private String payTime;
    private String payType;
    /**
     * Paid amount from the order's "money"; it is shown on screen, preset in the reverse dialog
     * and printed with two decimals.
     */
    private double money;
    private String nickname;
    /**
     * Kept as the exact string the server sent, not parsed as a number.
     */
    private String refund_count;
    private double refund_money;
    /**
     * Filled from "refund_max" and 0.0 until then; it is shown as the real amount and preset in
     * both the refund and the consume dialogs.
     */
    private double maxRefund=0.0;
    private String cashierName;
    private String bursarName;
    private String merchantName;
    private String address;
    private String tel;
    /**
     * True only when "is_deposit" is exactly "1"; handed to printTicket.
     */
    private boolean isYajin;
    private String openid;
    /**
     * Intent "no" extra; when present and non-empty it takes precedence over payId.
     */
    private String out_trade_no;
    private String platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        //显示label
        TextView labelView = (TextView) findViewById(R.id.tv_toolbar_title);
        // Must happen before showOrder, which reads payApp to build the URL and the header.
        payApp = (PayApp) getApplication();
        labelView.setText("收银详情");
        payId = getIntent().getStringExtra("id");
        out_trade_no = getIntent().getStringExtra("no");
        // The call returns at once; the labels keep their layout values until the reply is parsed.
        showOrder(payId,out_trade_no);
    }

    /**
     * Loads one order by trade number or by id and, on success, stores its fields and fills the
     * screen.
     */
    private void showOrder(String id,String no) {

        String url;
        // Example: no "T100" gives the path "order_info?no=T100"; no null or "" with id "42" gives
        // "orders/42".
        if(no!=null&&!no.equals("")) {
            url = payApp.getUrl("order_info?no="+no,"");
        }else {
            url = payApp.getUrl("orders/" + id, "");
        }
        // Created here on the calling thread and captured by the callback, which uses it only for
        // the error alert.
        final AlertDialog.Builder builder = new AlertDialog.Builder(orderActivity.this);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's worker thread, not the UI thread, unlike the parse-failure path
                // further down.
                payApp.showFailure(orderActivity.this, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, still on the worker thread, because string() consumes the
                // stream and the Runnable needs only the finished text.
                final String htmlStr =  response.body().string();

                // Views may only be touched on the UI thread, so parsing and filling the screen
                // are posted there.
                orderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // A reply without an integer "code" throws JSONException and ends in
                            // showFailure instead of either branch.
                            if(json.getInt("code")==0){
                                JSONObject data = json.getJSONObject("data");
                                // Id comes from the response, not from the intent's payId. It
                                // stays null until this response is parsed, and it is the value
                                // that refund, consume, reverse and print send; their dialogs
                                // open only once it is set.
                                Id= data.getString("id");
                                // Each getString or getDouble throws if its key is absent, which
                                // stops the rest; fields assigned before that keep their new
                                // values, including Id.
                                transaction_id = data.getString("transaction_id");
                                payTime = data.getString("pay_time");
                                // The raw pay_type code goes through PayApp.getPayTypeName, so
                                // payType holds the converted name that is shown and printed.
                                payType = PayApp.getPayTypeName(data.getString("pay_type"));
                                money = data.getDouble("money");
                                nickname = data.getString("nickname");
                                refund_count = data.getString("refund_count");
                                refund_money = data.getDouble("refund_money");
                                platform = data.getString("platform");
                                merchantName = data.getString("merchant_name");
                                cashierName = data.getString("cashier_name");
                                bursarName = data.getString("bursar_name");
                                address = data.getString("cz_address");
                                tel = data.getString("cz_tel");
                                openid = data.getString("openid");
                                // Example: "1" gives true; "0", "" or any other text gives false.
                                isYajin = data.getString("is_deposit").equals("1")?true:false;
                                ((TextView) findViewById(R.id.tvTid)).setText(transaction_id);
                                ((TextView) findViewById(R.id.tvOrderDesc)).setText(payTime);
                                ((TextView) findViewById(R.id.tvPayType)).setText(payType);
                                ((TextView) findViewById(R.id.tvMoney)).setText(String.valueOf(money));
                                ((TextView) findViewById(R.id.tvPayUser)).setText(nickname);
                                ((TextView) findViewById(R.id.tvCashier)).setText(cashierName);
                                ((TextView) findViewById(R.id.tvBursar)).setText(String.valueOf(bursarName));
                                ((TextView) findViewById(R.id.tvRefundCount)).setText(refund_count);
                                ((TextView) findViewById(R.id.tvRefundMoney)).setText(String.valueOf(refund_money));

                                // Read after the labels above are set, so a missing "refund_max"
                                // leaves the rest of the screen filled but maxRefund and both
                                // buttons unchanged.
                                maxRefund = data.getDouble("refund_max");
                                // Shown only when all three hold: is_deposit "1", is_consumed "0",
                                // is_reversed "0". Example: a deposit with is_consumed "1" hides
                                // the button.
                                findViewById(R.id.btn_consume).setVisibility((data.getString("is_deposit").equals("1") && data.getString("is_consumed").equals("0") && data.getString("is_reversed").equals("0"))?View.VISIBLE:View.GONE);
                                // Same three-part condition as the consume button, so the two
                                // always appear or hide together.
                                findViewById(R.id.btn_reverse).setVisibility((data.getString("is_deposit").equals("1") && data.getString("is_consumed").equals("0") && data.getString("is_reversed").equals("0"))?View.VISIBLE:View.GONE);
                                ((TextView) findViewById(R.id.tvRealMoney)).setText(String.valueOf(maxRefund));

                            }else{
                                // A non-zero code leaves every field as it was and shows the
                                // server's msg in an alert.
                                builder.setTitle("错误");
                                builder.setMessage(json.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }

                        } catch (JSONException e) {
                            // Covers both malformed JSON and any missing key in a success reply.
                            e.printStackTrace();
                            payApp.showFailure(orderActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    public void printTicket(View view) {

        // Sends the fields stored by the last successful load; money goes as "%.2f" in the default
        // locale, so 12.5 becomes "12.50".
        payApp.printTicket(Id,platform,merchantName,address,tel,cashierName,bursarName,payType,nickname,openid,transaction_id,String.format("%.2f",money),payTime,isYajin);
    }

    public void refund(View view) {
        // Until the order has loaded there is no id to send.
        if (Id == null) return;
        AlertDialog.Builder builder=new AlertDialog.Builder(orderActivity.this);
        // Inflated with no parent because the dialog, not the activity layout, owns the form.
        final LinearLayout refundForm = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_refund,null);
        ((TextView)refundForm.findViewById(R.id.tv_max_refund)).setText(String.valueOf(maxRefund));
        builder.setView(refundForm);
        builder.setTitle("退款申请");
        builder.setPositiveButton("确定申请", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both inputs are read when the button is pressed and sent as typed; nothing here
                // checks that the amount is a number or within maxRefund.
                String reason = ((EditText)refundForm.findViewById(R.id.etFor)).getText().toString();
                String refundM = ((EditText)refundForm.findViewById(R.id.etMoney)).getText().toString();
                // Uses the Id field as it is at click time, which is the id from the loaded order.
                postRefund(Id,refundM,reason);
            }
        });
        // A null listener means the button only dismisses the dialog.
        builder.setNeutralButton("取消", null);
        builder.create().show();
    }

    public void consume(View view) {
        // Until the order has loaded there is no id to send.
        if (Id == null) return;
        AlertDialog.Builder builder=new AlertDialog.Builder(orderActivity.this);
        final LinearLayout consumeForm = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_consume,null);
        ((TextView)consumeForm.findViewById(R.id.tv_pay_money)).setText(String.valueOf(maxRefund));
        builder.setView(consumeForm);
        builder.setTitle("消费收款");
        builder.setPositiveButton("确定收款", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String reason = ((EditText)consumeForm.findViewById(R.id.etFor)).getText().toString();
                String consumeM = ((EditText)consumeForm.findViewById(R.id.etMoney)).getText().toString();
                // The entered amount and note are posted as the "money" and "desc" form fields.
                postConsume(Id,consumeM,reason);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.create().show();

    }

    public void reverse(View view) {
        // Until the order has loaded there is no id to send.
        if (Id == null) return;
        AlertDialog.Builder builder=new AlertDialog.Builder(orderActivity.this);
        final LinearLayout reverseForm = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_reverse,null);
        ((TextView)reverseForm.findViewById(R.id.tv_pay_money)).setText(String.valueOf(money));
        builder.setView(reverseForm);
        builder.setTitle("撤单退押金");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String reason = ((EditText)reverseForm.findViewById(R.id.etFor)).getText().toString();
                // Only the order id and the reason reach the server.
                postReverse(Id,reason);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.create().show();
    }

    /**
     * Posts a refund request for the given order and shows the outcome in an alert.
     */
    private void postRefund(String id,String money,String reason) {
        String url = payApp.getUrl("refund","");
        // Form-encoded fields: the amount travels as "refund" and the note as "desc"; an empty
        // input is sent as an empty string.
        FormBody body = new FormBody.Builder()
                .add("id",id)
                .add("refund",money)
                .add("desc",reason)
                .build();
        // Captured by the callback; success and error both show through this one builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(orderActivity.this);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors land here on the worker thread; no alert from the builder is
                // shown for them.
                payApp.showFailure(orderActivity.this, e);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read before switching threads, for the same reason as in showOrder.
                final String htmlStr =  response.body().string();
                orderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // Only the server's code decides success; the stored order fields and
                            // labels are not reloaded afterwards.
                            if (json.getInt("code") == 0) {
                                //show success message
                                builder.setTitle("提交成功");
                                builder.setMessage("退款申请已经提交！");
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            } else {
                                //show error message
                                builder.setTitle("错误");
                                builder.setMessage(json.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(orderActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts a consume on a deposit order with the amount and note, then reports the outcome.
     */
    private void postConsume(String id,String money,String reason) {
        String url = payApp.getUrl("consume","");
        // Differs from postRefund in the path and in naming the amount field "money" rather than
        // "refund".
        FormBody body = new FormBody.Builder()
                .add("id",id)
                .add("money",money)
                .add("desc",reason)
                .build();
        final AlertDialog.Builder builder = new AlertDialog.Builder(orderActivity.this);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(orderActivity.this, e);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String htmlStr =  response.body().string();
                orderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // On success the buttons stay as they were, since the order is not
                            // fetched again.
                            if (json.getInt("code") == 0) {
                                //show success message
                                builder.setTitle("消费完成");
                                builder.setMessage("消费已经处理！");
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            } else {
                                //show error message
                                builder.setTitle("错误");
                                builder.setMessage(json.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(orderActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts a reverse on a deposit order with only its id and a reason.
     */
    private void postReverse(String id,String reason) {
        String url = payApp.getUrl("reverse","");
        FormBody body = new FormBody.Builder()
                .add("id",id)
                .add("desc",reason)
                .build();
        final AlertDialog.Builder builder = new AlertDialog.Builder(orderActivity.this);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(orderActivity.this, e);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String htmlStr =  response.body().string();
                orderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // Success shows a fixed message; the amount shown in the reverse
                            // dialog is not part of this request.
                            if (json.getInt("code") == 0) {
                                //show success message
                                builder.setTitle("已经撤单");
                                builder.setMessage("押金已经全额退给客户！");
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            } else {
                                //show error message
                                builder.setTitle("错误");
                                builder.setMessage(json.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(orderActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches one refund record by its number and sends its details to printRefundTicket.
     */
    private void printRefundInfo(String refundNo) {
        String url = payApp.getUrl("refund/"+refundNo,"");
        final AlertDialog.Builder builder = new AlertDialog.Builder(orderActivity.this);
        OkHttpClient okHttpClient = new OkHttpClient();
        // Built with no Authorization header, unlike the other four requests in this class.
        final Request request = new Request.Builder()
                .url(url)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(orderActivity.this, e);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String htmlStr =  response.body().string();
                orderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // Unlike showOrder, the values are read from the top level of the
                            // reply, not from a "data" object.
                            if (json.getInt("code") == 0) {

                                // These assignments overwrite the order fields shared with
                                // printTicket, so a later printTicket prints the values from this
                                // reply.
                                transaction_id = json.getString("transaction_id");
                                payTime = json.getString("pay_time");
                                platform = json.getString("platform");
                                payType = PayApp.getPayTypeName(json.getString("pay_type"));

                                money = json.getDouble("money");
                                nickname = json.getString("nickname");
                                refund_count = json.getString("refund_count");
                                refund_money = json.getDouble("refund_money");
                                // These keys are camelCase ("merchantName", "address") while
                                // showOrder reads snake_case names for the same fields.
                                merchantName = json.getString("merchantName");
                                cashierName = json.getString("cashierName");
                                bursarName = json.getString("bursarName");
                                address = json.getString("address");
                                tel = json.getString("tel");
                                openid = json.getString("openid");

                                // Amounts are formatted two ways: sum_refund_money and
                                // refund_money through String.valueOf, so 30.0 gives "30.0", and
                                // money through "%.2f", giving "30.00".
                                payApp.printRefundTicket(
                                        json.getString("out_refund_no"),
                                        platform,
                                        merchantName,
                                        address,
                                        tel,
                                        cashierName,
                                        bursarName,
                                        transaction_id,
                                        json.getString("create_time"),
                                        json.getString("approver"),
                                        json.getString("proposer"),
                                        payTime,
                                        String.valueOf(json.getDouble("sum_refund_money")),
                                        String.valueOf(refund_count),
                                        String.valueOf(refund_money),
                                        json.getString("desc"),
                                        json.getString("refund_time"),
                                        json.getString("approval_time"),
                                        payType,
                                        nickname,openid,
                                        transaction_id,
                                        String.format("%.2f",money),
                                        payTime,
                                        json.getString("is_consume").equals("1")?true:false,
                                        json.getString("is_reverse").equals("1")?true:false
                                        );

                            } else {
                                //show error message
                                builder.setTitle("错误");
                                // An error reply leaves the fields already overwritten above
                                // untouched only if it arrives before them; with a non-zero code
                                // no field is changed.
                                builder.setMessage(json.getString("msg"));
                                builder.setPositiveButton("确定", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            // A missing key stops the assignments partway, so fields set before it
                            // keep the refund record's values and nothing is printed.
                            e.printStackTrace();
                            payApp.showFailure(orderActivity.this, e);
                        }
                    }
                });
            }
        });
    }
}
