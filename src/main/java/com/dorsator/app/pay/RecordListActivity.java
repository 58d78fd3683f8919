/*
 * Queries a cashier's payment and refund records for a date-and-time range, lists them, and prints
 * a summary. onCreate sets both date fields to today, and selectDate and selectTime edit the date
 * and time fields. getList turns those fields into millisecond bounds; its reply fills orderList
 * and keeps the reply's data object in resultJson. printList depends on resultJson: on an M2 model
 * it asks the server to print through a cloud printer, and otherwise it passes the data object's
 * totals and lines to PayApp for local printing. OrderAdapter shows orderList and opens the
 * payment or refund detail screen for a tapped row.
 */
package com.dorsator.app.pay;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import android.widget.TimePicker;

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

//交易记录查询
public class RecordListActivity extends AppCompatActivity {
    private TextView  tvStartDate, tvEndDate;
    /**
     * Holds the data object of the last successful reply, or null before any load and after an
     * error reply; printList tests it to decide whether anything can be printed.
     */
    private JSONObject resultJson;
    private PayApp payApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record2);
        payApp = (PayApp)getApplication();
        tvStartDate = (TextView) findViewById(R.id.tv_start_time);
        tvEndDate = (TextView) findViewById(R.id.tv_end_time);

        TextView tvTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        tvTitle.setText("交易记录查询");

        Calendar calendar = Calendar.getInstance();
        int mon = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        // Zero padding keeps the text in the yyyy-MM-dd form that selectDate parses and that
        // getList joins with the time fields.
        String beginDate =  calendar.get(Calendar.YEAR) + "-" +( mon < 10 ? "0"+mon:mon)  + "-" + ( day < 10 ? "0"+day:day);
        tvStartDate.setText(beginDate);
        tvEndDate.setText(beginDate);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void selectDate(final View view) throws ParseException {
        // The listener's own parameter is also named view, which hides this one, so the field to
        // update is looked up again by its id.
        final int view_id = view.getId();
        String beginDateStr = ((TextView) view).getText().toString();
        final Calendar calendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Throws ParseException when the field text is not in yyyy-MM-dd form; the parsed date
        // seeds the picker.
        calendar.setTime(df.parse(beginDateStr));
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                TextView tvView = (TextView)findViewById(view_id);
                // The picker's month is zero-based, so March arrives as 2 and is written as 03.
                int mon = month + 1;
                String beginDate =  year + "-" + ( mon < 10 ? "0"+mon:mon) + "-" + ( dayOfMonth < 10 ? "0"+dayOfMonth:dayOfMonth);
                tvView.setText(beginDate);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }
    /**
     * Edits a time field in 24-hour HH:mm form. The parsed time seeds the picker, and the chosen
     * hour and minute are set on the same Calendar and formatted back with the same pattern, so
     * 9:05 is written as 09:05.
     */
    public void selectTime(View view) throws ParseException {
        final TextView tvTime = (TextView)view;
        String timeText = tvTime.getText().toString();
        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        c.setTime(sdf.parse(timeText));
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                tvTime.setText(sdf.format(c.getTime()));
            }
        }, c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE), true).show();
    }

    public void getList(View view) throws ParseException {
        // Joins date and time into full timestamps: a start of 08:30 becomes 08:30:00 and an end
        // of 17:45 becomes 17:45:59, so the whole end minute falls inside the range.
        String startTime = tvStartDate.getText().toString() + " "
                + ((TextView)findViewById(R.id.tvStartTime)).getText().toString()+":00";
        String endTime = tvEndDate.getText().toString()+ " "
                + ((TextView)findViewById(R.id.tvEndTime)).getText().toString()+":59";

        String desc = ((TextView)findViewById(R.id.etDesc)).getText().toString();
        // strToDateLong turns each timestamp into a Date, and getTime gives milliseconds since the
        // epoch, which the query sends as from and to.
        Long from = payApp.strToDateLong(startTime).getTime();
        Long to = payApp.strToDateLong(endTime).getTime();
        // At most 1000 records are asked for. The etDesc text is appended to the query encoded.
        String url = payApp.getUrl("cashierRecord","from="+String.valueOf(from)+"&to="+String.valueOf(to)+"&size=1000&desc="+Uri.encode(desc));
        // Built on the calling thread and shown from the UI-thread runnable only when the server
        // reports a non-zero code.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().addHeader("Authorization",payApp.DeviceToken).url(url).build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(RecordListActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's worker thread before the work is handed to the UI
                // thread.
                final String htmlStr = response.body().string();
                RecordListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list the view shows is changed on the UI thread only.
                        orderList.clear();
                        try {
                            // resultJson is set before the code check; an error reply sets it
                            // back to null.
                            resultJson = new JSONObject(htmlStr);
                            int code = resultJson.getInt("code");
                            if (code == 0){
                                // resultJson now points at the data object, which printList later
                                // reads for the list, refundlist and summary fields.
                                resultJson = resultJson.getJSONObject("data");
                                // Payments come first: each listObject entry becomes a non-refund
                                // row. Its type label is the pay type name followed by the deposit
                                // marker when is_deposit equals 1, or the cashier marker
                                // otherwise.
                                JSONArray array = resultJson.getJSONArray("listObject");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject iItem = array.getJSONObject(i);
                                    OrderInfo info = new OrderInfo(false, iItem.getString("id"),iItem.getString("transaction_id"), iItem.getString("desc"), iItem.getDouble("money"), iItem.getString("pay_time"), payApp.getPayTypeName(iItem.getString("pay_type"))+(iItem.getString("is_deposit").equals("1")?"押金":"收银"));
                                    orderList.add(info);
                                }

                                // Refunds are appended after the payments. A refund row shows
                                // refund_id, or out_refund_no when refund_id is empty, and has an
                                // empty description. Its label adds a consume-refund marker when
                                // is_consume is 1, else a cancel-refund marker when is_reverse is
                                // 1, else a plain refund marker.
                                array = resultJson.getJSONArray("refundObjectList");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject iItem = array.getJSONObject(i);
                                    OrderInfo info = new OrderInfo(true,iItem.getString("id"), iItem.getString("refund_id").equals("")?iItem.getString("out_refund_no"):iItem.getString("refund_id"), "", iItem.getDouble("refund_money"), iItem.getString("refund_time"), payApp.getPayTypeName(iItem.getString("pay_type"))+(iItem.getString("is_consume").equals("1")?"消费退款":(iItem.getString("is_reverse").equals("1")?"撤单退款":"退款")));
                                    orderList.add(info);
                                }
                            }
                            else{
                                builder.setTitle("错误");
                                builder.setMessage(resultJson.getString("msg"));
                                builder.setPositiveButton("退出程序", null);
                                builder.create().show();
                                // An error reply holds no data to print.
                                resultJson = null;
                            }
                        } catch (JSONException e) {
                            // If parsing fails after resultJson was assigned, resultJson keeps the
                            // last object assigned to it, and the rows added so far are still
                            // shown by setupRecyclerView below. If the first parse fails,
                            // resultJson keeps its value from the previous load.
                            e.printStackTrace();
                            payApp.showFailure(RecordListActivity.this, e);
                        }
                        setupRecyclerView();
                    }
                });

            }
        });

    }

    private RecyclerView mRecyclerView;
    private List<OrderInfo> orderList = new ArrayList<>();

    /**
     * A one-column grid with a new adapter, rebuilt after each load and after each cloud print
     * reply.
     */
    private void setupRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(RecordListActivity.this, 1);
        mRecyclerView = (RecyclerView) findViewById(R.id.orders_rv);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(new OrderAdapter());
    }

    //打印该段时间内对账总金额
    public void printList(View view) throws ParseException {

        // A null resultJson means no successful load, so only a notice dialog is shown and nothing
        // is sent to a printer.
        if (resultJson!=null) {
            if(payApp.model.equals("M2")) { //m2型号打印是通过云打印，这里的resultJSON是为了判断是否有数据，没有的话禁止打印
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String startTime = tvStartDate.getText().toString() + " "
                        + ((TextView) findViewById(R.id.tvStartTime)).getText().toString() + ":00";
                String endTime = tvEndDate.getText().toString() + " "
                        + ((TextView) findViewById(R.id.tvEndTime)).getText().toString() + ":59";
                // The cloud print request rebuilds the range as yyyy-MM-dd HH:mm:ss strings from
                // the current field text, not as the millisecond bounds, and does not send
                // resultJson.
                String url = payApp.getUrl("yunPrintSearchRecord", "start=" + startTime + "&end=" + endTime);
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                Call call = client.newCall(request);

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        payApp.showFailure(RecordListActivity.this, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String htmlStr = response.body().string();
                        RecordListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once the print reply arrives, the on-screen list is cleared and
                                // rebound empty, but resultJson is left as it was, so printList
                                // can be used again without reloading.
                                orderList.clear();
                                setupRecyclerView();
                                try {
                                    // Code 0 brings the success dialog; any other code shows msg.
                                    JSONObject o = new JSONObject(htmlStr);
                                    if (o.getInt("code") != 0) {
                                        builder.setTitle("错误").setMessage(o.getString("msg")).setPositiveButton("确定", null).create().show();
                                        return;
                                    }
                                    builder.setTitle("打印成功");
                                    builder.setMessage("指令已经发送给云打印机！");
                                    // The button listener does nothing beyond the dialog's own
                                    // dismissal.
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.create().show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    payApp.showFailure(RecordListActivity.this, e);
                                }

                            }
                        });

                    }
                });
            }
            else {
                //printSearchRecord
                try {
                    // Local printing: the list and refundlist arrays of the data object become
                    // string lists of payment and refund lines.
                    List<String> orderStrings = new ArrayList<>();
                    JSONArray array = resultJson.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        orderStrings.add(array.getString(i));
                    }
                    List<String> orderStrings2 = new ArrayList<>();
                    array = resultJson.getJSONArray("refundlist");
                    for (int i = 0; i < array.length(); i++) {
                        orderStrings2.add(array.getString(i));
                    }
                    // Every getString argument is evaluated before the call, so one missing key
                    // throws JSONException and nothing is printed; that failure is then reported
                    // through showFailure.
                    payApp.printSearchRecord(
                            resultJson.getString("platform"),
                            resultJson.getString("incomeCount"),
                            resultJson.getString("incomeMoney"),
                            resultJson.getString("incomeCount_wx"),
                            resultJson.getString("incomeMoney_wx"),
                            resultJson.getString("incomeCount_alipay"),
                            resultJson.getString("incomeMoney_alipay"),
                            resultJson.getString("incomeCount_pos"),
                            resultJson.getString("incomeMoney_pos"),
                            resultJson.getString("cashierName"),
                            resultJson.getString("bursarName"),
                            resultJson.getString("from"),
                            resultJson.getString("to"),
                            orderStrings,

                            resultJson.getString("refundCount"),
                            resultJson.getString("refundMoney"),
                            resultJson.getString("refundCount_wx"),
                            resultJson.getString("refundMoney_wx"),
                            resultJson.getString("refundCount_alipay"),
                            resultJson.getString("refundMoney_alipay"),
                            resultJson.getString("refundCount_pos"),
                            resultJson.getString("refundMoney_pos"),
                            resultJson.getString("amount"),
                            orderStrings2
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                    payApp.showFailure(RecordListActivity.this, e);
                }
            }
        }
        else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("提示");
            dialog.setMessage("无交易数据");
            dialog.setPositiveButton("确定", null);
            dialog.create().show();
        }

    }

    /**
     * Shows orderList rows in orderinfolayout; getItemCount reads the list size directly, so it
     * always matches the current list.
     */
    class OrderAdapter extends RecyclerView.Adapter<RecordListActivity.OrderAdapter.MyViewHolder> {
        @Override
        public RecordListActivity.OrderAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.orderinfolayout, parent, false);
            return new MyViewHolder(view);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set on each bind, so a click opens the record last bound to this recycled holder.
             */
            OrderInfo order;
            public MyViewHolder(View itemView) {
                super(itemView);
                tvTid = (TextView) itemView.findViewById(R.id.tvTransactionId);
                tvMoney = (TextView) itemView.findViewById(R.id.tvMoney);
                tvTime = (TextView) itemView.findViewById(R.id.tvOrderDesc);
                tvType = (TextView) itemView.findViewById(R.id.tvPayType);
                tvDesc = (TextView) itemView.findViewById(R.id.tvDesc);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Refund rows open refundInfoActivity and payment rows open orderActivity;
                        // both get the record's id string as the id extra.
                        if(!order.is_refund)
                        {
                            Intent intent = new Intent(RecordListActivity.this,orderActivity.class);
                            intent.putExtra("id", order.payId);
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(RecordListActivity.this,refundInfoActivity.class);
                            intent.putExtra("id", order.payId);
                            startActivity(intent);
                        }
                    }
                });

            }

            TextView tvTid;
            TextView tvMoney;
            TextView tvTime;
            TextView tvType;
            TextView tvDesc;

        }

        @Override
        public void onBindViewHolder(RecordListActivity.OrderAdapter.MyViewHolder holder, int position) {
            holder.order = orderList.get(position);
            holder.tvTid.setText(holder.order.transactionId);
            // String.valueOf prints the raw double, so 12.5 shows as 12.5; refund rows show their
            // refund_money here.
            holder.tvMoney.setText(String.valueOf(holder.order.money));
            holder.tvTime.setText(holder.order.payTime);
            holder.tvType.setText(holder.order.payType);
            // Refund rows bind an empty description.
            holder.tvDesc.setText(holder.order.desc);
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }
    }

    /**
     * Immutable row for one payment or refund; is_refund picks the detail screen on click, and
     * payId keeps the reply's id as a string.
     */
    private class OrderInfo {

        private final boolean is_refund;
        private final String payId;
        private final String desc;
        private final String transactionId;
        private final double money;
        private final String payTime;
        private final String payType;

        public OrderInfo(boolean is_refund, String payId, String transactionId, String desc, double money, String payTime, String payType) {

            this.is_refund = is_refund;
            this.desc = desc;
            this.transactionId = transactionId;
            this.money = money;
            this.payTime = payTime;
            this.payType = payType;
            this.payId = payId;
        }
    }

}
