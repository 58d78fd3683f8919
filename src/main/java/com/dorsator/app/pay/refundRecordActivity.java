/*
 * Lets the user pick a start date, an end date and an optional key, fetches the matching refund
 * rows from the server and lists them, and opens a detail screen when a row is tapped. Both date
 * fields start at today, and selectDate changes them. getList reads the fields and sends one
 * asynchronous request. On the main thread, the reply refills orderList and orderStrings, and a
 * new adapter is attached. printList totals orderList and passes the result, the dates and
 * orderStrings to the application's print call, so it reflects whatever the last reply left in the
 * lists, which start empty.
 */
package com.dorsator.app.pay;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.net.Uri;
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

public class refundRecordActivity extends AppCompatActivity {
    private TextView tvStartDate;
    private TextView tvEndDate;
    /**
     * Sent as the bursar query parameter; nothing in this class assigns it after the initial 0.
     */
    private Integer bursar_key = 0;
    private TextView tvKey;

    /**
     * Rows parsed from the last reply. The adapter reads them for display and printList reads them
     * for the count and sum; they are changed only on the main thread.
     */
    private List<OrderInfo> orderList = new ArrayList<>();
    /**
     * Raw "orderlist" strings from the last successful reply, handed unchanged to
     * printMonthlyRefund.
     */
    List<String> orderStrings = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private PayApp payApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_record);
        payApp = (PayApp) getApplication();
        tvStartDate = (TextView)findViewById(R.id.tv_start_time);
        tvEndDate = (TextView)findViewById(R.id.tv_end_time);
        tvKey = findViewById(R.id.tv_orders_no2);
        TextView tvtitle = findViewById(R.id.tv_toolbar_title);
        tvtitle.setText("退款记录查询");
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. The parts are not zero-padded here, so
        // month index 2 is written as "3", where onDateSet would write "03"; the yyyy-MM-dd parse
        // in selectDate still reads both forms.
        String calendarString = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"  + calendar.get(Calendar.DAY_OF_MONTH);
        tvStartDate.setText(calendarString);
        tvEndDate.setText(calendarString);
    }

    /**
     * Click handler for either date field. It parses the field's current text as yyyy-MM-dd to
     * seed the picker, and on confirmation writes the chosen date back into the same view, found
     * again by its id. Text that does not match the pattern throws ParseException before any
     * dialog opens.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void selectDate(View view) throws ParseException {
        final int viewId = view.getId();
        final String text = ((TextView)view).getText().toString();
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        calendar.setTime(sdf.parse(text));
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        TextView textView = (TextView) findViewById(viewId);
                        // Zero-pads month and day: month index 0 and day 7 give "-01-07".
                        String res = year + "-" + ((month + 1)<10?("0"+(month + 1)):(month + 1)) + "-" + (day<10?("0" + day):day);
                        textView.setText(res);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
        );
        datePickerDialog.show();
    }
    /**
     * Builds the query from both date fields, bursar_key and the key field, then enqueues it so
     * the reply arrives on an OkHttp background thread. Each call creates its own client and
     * dialog builder, and the method returns before the reply comes.
     */
    public void getList(View view) throws ParseException {
        final String st = tvStartDate.getText().toString();
        final String end = tvEndDate.getText().toString();
        String k = tvKey.getText().toString();
        // Dates go into the query exactly as displayed, the key encoded.
        String url = payApp.getUrl("getRefundList", "start=" + st + "&end=" + end + "&bursar=" + bursar_key + "&key=" + Uri.encode(k));
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the lists are left alone, so they keep the rows of the
                // previous reply.
                payApp.showFailure(refundRecordActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread, because Android does not allow
                // network reads on the main thread.
                final String htmlStr = response.body().string();

                // Views, dialogs and the list the view shows can only be touched on the main
                // thread.
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        // Cleared before parsing, so an error reply or a JSON failure also empties
                        // the lists that printList totals and prints.
                        orderList.clear();
                        orderStrings.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(htmlStr);
                            // errNo 0 means success. Any other value shows the server's msg in a
                            // dialog and leaves both lists empty.
                            int errno = jsonObject.getInt("errNo");
                            if(errno == 0){
                                JSONArray orderinfolist = jsonObject.getJSONArray("list");
                                for(int i = 0; i < orderinfolist.length(); i++){
                                    JSONObject info = orderinfolist.getJSONObject(i);
                                    // A missing key throws JSONException, caught below; rows added
                                    // before it stay in orderList.
                                    OrderInfo order = new OrderInfo(info.getString("id"), info.getString("refund_id"), info.getString("nickname"), info.getDouble("refund_money"), info.getString("refund_time"), "微信支付");
                                    orderList.add(order);
                                }

                                // Read only after every row is parsed. If this key is missing,
                                // orderList is already full while orderStrings stays empty.
                                JSONArray orderlist = jsonObject.getJSONArray("orderlist");
                                for(int i = 0; i < orderlist.length(); i++){
                                    orderStrings.add(orderlist.getString(i));
                                }
                            }
                            else{
                                String errMsg = jsonObject.getString("msg");
                                builder.setTitle("错误");
                                builder.setMessage(errMsg);
                                builder.setPositiveButton("退出程序", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(refundRecordActivity.this, e);
                        }
                        // A new adapter is attached after each reply.
                        setupRecyclerView();
                    }
                });
            }
        });
    }
    /**
     * A one-column grid lays the rows out as a plain vertical list.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);
        mRecyclerView = (RecyclerView) findViewById(R.id.orders_rv);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new OrderAdapter());
    }
    /**
     * Adds up money over every row of the last reply. "%.2f" rounds the total to two decimals:
     * 12.5 plus 3.333 gives 15.833, which is printed as "15.83". With no rows, the count is "0"
     * and the sum is "0.00".
     */
    public void printList(View view) throws ParseException {
        double sum = 0;
        for(int i = 0; i < orderList.size(); i++){
            sum += orderList.get(i).money;
        }
        payApp.printMonthlyRefund(String.valueOf(orderList.size()), String.format("%.2f", sum), "全部", payApp.bursarName, String.valueOf(tvStartDate.getText()), String.valueOf(tvEndDate.getText()), orderStrings);
    }
    /**
     * One refund row. payId holds the reply's "id" and is what the detail screen receives; getList
     * always passes the same fixed payType.
     */
    private class OrderInfo{
        private final String refund_id;
        private final String nickName;
        private final double money;
        private final String refund_time;
        private final String payType;
        private final String payId;
        public OrderInfo(String id, String refund_id, String nickName, double money, String refund_time, String payType){
            this.nickName = nickName;
            this.refund_id = refund_id;
            this.money = money;
            this.refund_time = refund_time;
            this.payType = payType;
            this.payId = id;
        }
    }
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refundinfolayout, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The holder keeps the row it is bound to, because holders are reused. This lets the
            // click listener, which is set once in the constructor, open the row currently shown.
            holder.order = orderList.get(position);
            holder.tvTid.setText(holder.order.refund_id);
            // The amount is shown unformatted through String.valueOf, so 5.0 appears as "5.0",
            // unlike the two-decimal total in printList.
            holder.tvMoney.setText(String.valueOf(holder.order.money));
            holder.tvTime.setText(holder.order.refund_time);
            // The view named for the pay type shows the nickname.
            holder.tvType.setText(holder.order.nickName);
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvTid;
            TextView tvMoney;
            TextView tvTime;
            TextView tvType;
            OrderInfo order;
            public MyViewHolder(View itemView) {
                super(itemView);
                tvTid = (TextView) itemView.findViewById(R.id.tvTransactionId);
                tvMoney = (TextView) itemView.findViewById(R.id.tvMoney);
                tvTime = (TextView) itemView.findViewById(R.id.tvOrderDesc);
                tvType = (TextView) itemView.findViewById(R.id.tvPayType);
                // The listener reads order when the click happens, not when the holder is created.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(refundRecordActivity.this, refundInfoActivity.class);
                        intent.putExtra("id", order.payId);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
