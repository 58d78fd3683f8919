/*
 * Lets a cashier pick a date range, fetch the orders in it from the server, and then view, open or
 * print them. onCreate fills both date fields with today's date, and selectDate edits either field
 * through a date picker. getList sends the range; its reply, handled on the UI thread, refills
 * orderList and orderStrings and rebinds the RecyclerView through setupRecyclerView. OrderAdapter
 * draws orderList rows and opens orderActivity for a tapped row. printList totals the same
 * orderList and hands it, with orderStrings, to PayApp for printing, so it prints whatever the
 * last reply loaded.
 */
package com.dorsator.app.pay;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//收银对账
public class RecordActivity extends AppCompatActivity {
    /**
     * Both date fields hold text in yyyy-MM-dd form, and selectDate and getList read them back in
     * that form.
     */
    private TextView  tvStartDate, tvEndDate, tvKey;
    private Integer bursar_key = 0;

    /**
     * Printable lines from the reply's orderlist array; they are cleared and refilled together
     * with orderList on each reply and passed unchanged to printMonthlyPay.
     */
    List<String> orderStrings = new ArrayList<>();

    private PayApp payApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        payApp = (PayApp)getApplication();
        tvStartDate = (TextView) findViewById(R.id.tv_start_time);
        tvEndDate = (TextView) findViewById(R.id.tv_end_time);
        tvKey = (TextView) findViewById(R.id.tv_orders_no2);
        TextView tvTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        tvTitle.setText("收银记录查询");
        Calendar calendar = Calendar.getInstance();
        int mon = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Month and day are padded to two digits so the text matches the yyyy-MM-dd pattern that
        // selectDate parses; the fifth of March gives month index 2, so mon is 3 and the text ends
        // in -03-05.
        String beginDate =  calendar.get(Calendar.YEAR) + "-" +( mon < 10 ? "0"+mon:mon)  + "-" + ( day < 10 ? "0"+day:day);
        tvStartDate.setText(beginDate);
        tvEndDate.setText(beginDate);
    }

    /**
     * Bound as the click handler of a date field: the field's current text seeds the picker, and
     * the chosen date is written back to that same field. df.parse throws ParseException if the
     * text is not in yyyy-MM-dd form, so the field must keep that format.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void selectDate(View view) throws ParseException {
        final TextView tvView = (TextView) view;
        String beginDateStr = tvView.getText().toString();
        final Calendar calendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        calendar.setTime(df.parse(beginDateStr));
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker gives a zero-based month, so 1 is added before padding; January
                // arrives as 0 and is written as 01.
                int mon = month + 1;
                String beginDate =  year + "-" + ( mon < 10 ? "0"+mon:mon) + "-" + ( dayOfMonth < 10 ? "0"+dayOfMonth:dayOfMonth);
                tvView.setText(beginDate);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dateDialog.show();
    }

    /**
     * Sends the range to the orders endpoint with the device token as the Authorization header,
     * asking for up to 1000 records. The call runs on OkHttp's thread, so nothing has changed when
     * this method returns; the lists only change later, inside the reply handler.
     */
    public void getList(View view) throws ParseException {
        String startDate = tvStartDate.getText().toString();
        String endDate = tvEndDate.getText().toString();
        String Key = tvKey.getText().toString();

        String url = payApp.getUrl("orders","start="+startDate+"&end="+endDate+"&size=1000");
        // The builder is made here, on the calling thread, and is only shown later from the
        // UI-thread runnable when the server answers with a non-zero code.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().addHeader("Authorization",payApp.DeviceToken).url(url).build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(RecordActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread, before switching threads, and
                // handed to the runnable as a final string.
                final String htmlStr = response.body().string();
                // Clearing, parsing, list building and the dialog all run on the main thread,
                // because views and the list they show may only be touched there.
                RecordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderList.clear();
                        orderStrings.clear();
                        try {
                            JSONObject o = new JSONObject(htmlStr);

                            // Code 0 means success: each data entry becomes an OrderInfo, and a
                            // pay_type of wx is labelled as WeChat Pay while any other value is
                            // labelled as Alipay.
                            if (o.getInt("code") == 0){
                                JSONArray data = o.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject iItem = data.getJSONObject(i);
                                    OrderInfo info = new OrderInfo(iItem.getInt("id"),iItem.getString("transaction_id"), iItem.getString("nickname"), iItem.getDouble("money"), iItem.getString("pay_time"), iItem.getString("pay_type").equals("wx")?"微信支付":"支付宝");
                                    orderList.add(info);
                                }
                                // The same variable is reused for the orderlist array, whose
                                // entries are kept as plain strings for printing.
                                data = o.getJSONArray("orderlist");
                                for (int j = 0; j < data.length(); j++) {
                                    orderStrings.add(data.getString(j));
                                }
                            }
                            else{
                                builder.setTitle("错误");
                                builder.setMessage(o.getString("msg"));
                                builder.setPositiveButton("退出程序", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            // If parsing fails part way, the entries added before the failure stay
                            // in both lists and are still shown, because setupRecyclerView runs
                            // after the catch.
                            e.printStackTrace();
                            payApp.showFailure(RecordActivity.this, e);
                        }
                        // A fresh adapter is set after every reply, so the view shows the
                        // rebuilt orderList.
                        setupRecyclerView();

                    }
                });

            }
        });

    }

    private RecyclerView mRecyclerView;
    private List<OrderInfo> orderList = new ArrayList<OrderInfo>();

    /**
     * A single-column grid, so rows stack like a plain list.
     */
    private void setupRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(RecordActivity.this, 1);
        mRecyclerView = (RecyclerView) findViewById(R.id.orders_rv);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(new RecordActivity.OrderAdapter());
    }

    //打印该段时间内对账总金额
    public void printList(View view) throws ParseException {
        // Sums money over every row of the last reply. For rows of 10.0 and 2.5, the count is "2"
        // and %.2f formats the total as "12.50". With no loaded rows it prints a count of "0" and
        // a total of "0.00".
        double amount = 0;
        for (int i = 0; i < orderList.size(); i++) {
            amount += orderList.get(i).money;
        }
        payApp.printMonthlyPay(
                String.valueOf(orderList.size()),
                String.format("%.2f", amount),
                "全部",
                payApp.bursarName,
                String.valueOf(tvStartDate.getText()),
                String.valueOf(tvEndDate.getText()),
                orderStrings
                );
    }

    /**
     * Binds orderList rows to orderinfolayout; getItemCount reads the size of orderList directly,
     * so the adapter always reflects the list's current content.
     */
    class OrderAdapter extends RecyclerView.Adapter<RecordActivity.OrderAdapter.MyViewHolder> {
        @Override
        public RecordActivity.OrderAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.orderinfolayout, parent, false);
            return new MyViewHolder(view);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set in onBindViewHolder, so the click handler opens the order last bound to this
             * recycled holder.
             */
            OrderInfo order;
            public MyViewHolder(View itemView) {
                super(itemView);
                tvTid = (TextView) itemView.findViewById(R.id.tvTransactionId);
                tvMoney = (TextView) itemView.findViewById(R.id.tvMoney);
                tvTime = (TextView) itemView.findViewById(R.id.tvOrderDesc);
                tvType = (TextView) itemView.findViewById(R.id.tvPayType);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The numeric order id is passed as a string extra named id.
                        Intent intent = new Intent(RecordActivity.this,orderActivity.class);
                        intent.putExtra("id", String.valueOf(order.payId));
                        startActivity(intent);
                    }
                });

            }

            TextView tvTid;
            TextView tvMoney;
            TextView tvTime;
            TextView tvType;
        }

        @Override
        public void onBindViewHolder(RecordActivity.OrderAdapter.MyViewHolder holder, int position) {
            holder.order = orderList.get(position);
            holder.tvTid.setText(holder.order.transactionId);
            // String.valueOf of a double, so 12.5 shows as "12.5", not with two decimals.
            holder.tvMoney.setText(String.valueOf(holder.order.money));
            // payTime is shown in the tvOrderDesc view.
            holder.tvTime.setText(holder.order.payTime);
            holder.tvType.setText(holder.order.payType);
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }
    }

    /**
     * Immutable row built from one data entry of the reply; nickName is stored but not bound to
     * any view by the adapter.
     */
    private class OrderInfo {
        private final int payId;
        private final String nickName;
        private final String transactionId;
        private final double money;
        private final String payTime;
        private final String payType;

        public OrderInfo(int payId, String transactionId, String nickName, double money, String payTime, String payType) {
            this.nickName = nickName;
            this.transactionId = transactionId;
            this.money = money;
            this.payTime = payTime;
            this.payType = payType;
            this.payId = payId;
        }
    }

}
