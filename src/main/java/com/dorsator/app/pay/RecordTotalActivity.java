/*
 * Shows a payment summary for a chosen date and time range and prints it. The date and time fields
 * act as pickers through selectDate and selectTime. getList builds millisecond bounds from those
 * fields, asks the server for totals, and on the UI thread fills orderList, which OrderAdapter
 * renders as rows. getList also leaves the server's data object in resultJson. printTotal reads
 * resultJson and the same fields, and either asks a cloud printer (model M2) or prints locally.
 * printTotal needs a successful getList first; until then it only shows a no-data notice.
 */
package com.dorsator.app.pay;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import android.widget.TimePicker;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 交易汇总统计界面
public class RecordTotalActivity extends AppCompatActivity {
    /**
     * Application object, used for URLs, the device token, error dialogs, local printing and the
     * device model check.
     */
    private PayApp payApp;
    private TextView tvStartDate;
    private TextView tvEndDate;
    /**
     * Null until a getList reply arrives; after a code-0 reply it holds the server's data object,
     * and printTotal prints nothing while it is null.
     */
    private JSONObject resultJson;

    // 汇总记录列表
    private List<OrderInfo> orderList = new ArrayList<>();
    // 汇总表
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total);

        payApp = (PayApp) getApplication();
        tvStartDate = (TextView) findViewById(R.id.tv_start_time);
        tvEndDate = (TextView) findViewById(R.id.tv_end_time);
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        title.setText("交易汇总统计");

        // Calendar months are zero-based, so 1 is added, and month and day below 10 get a leading
        // zero: month index 0 becomes 01 and day 7 becomes 07, matching the yyyy-MM-dd pattern
        // selectDate parses.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        String nowdate = new StringBuilder().append(c.get(Calendar.YEAR)).append("-")
                .append((month < 10) ? "0" + month : month).append("-")
                .append((day < 10) ? "0" + day : day).toString();

        tvStartDate.setText(nowdate);
        tvEndDate.setText(nowdate);


    }

    /**
     * Click handler shared by both date fields: it opens a picker seeded from the clicked field's
     * own text and writes the chosen date back to that field. Text not in yyyy-MM-dd form makes
     * parse throw ParseException before any dialog opens.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void selectDate(final View v) throws ParseException {
        final int viewId = v.getId();
        String default_time = ((TextView)v).getText().toString();

        final Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date d = f.parse(default_time);
        c.setTime(d);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The field is found again by the id captured when the dialog opened, so the
                // result goes to the view that was clicked.
                TextView tvDate = (TextView) findViewById(viewId);
                // Picker months are zero-based as well; padding keeps the text parseable by the
                // next selectDate, e.g. month index 8 and day 3 give -09-03.
                int nowMonth = month + 1;
                String nowdate = new StringBuilder().append(year).append("-")
                        .append((nowMonth < 10) ? "0" + nowMonth : nowMonth).append("-")
                        .append((day < 10) ? "0" + day : day).toString();
                tvDate.setText(nowdate);
            }
        };
        DatePickerDialog dialog =
                new DatePickerDialog(this, onDateSetListener, c.get(Calendar.YEAR), c.get
                        (Calendar.MONTH), c.get(Calendar.DATE));
        dialog.show();
    }

    /**
     * Click handler for the time fields: it parses HH:mm from the field into a calendar, whose
     * date part is never shown, and opens a 24-hour picker seeded with that hour and minute.
     */
    public void selectTime(final View v) throws ParseException {
        final TextView tvTime = (TextView) v;
        String default_time = tvTime.getText().toString();
        final  Calendar c = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date d = sdf.parse(default_time);
        c.setTime(d);
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog
                .OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Only hour and minute of the captured calendar change, and sdf formats them back
                // as HH:mm, e.g. hour 9 and minute 5 give 09:05.
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                tvTime.setText(sdf.format(c.getTime()));
            }
        };
        TimePickerDialog dialog = new TimePickerDialog(this, onTimeSetListener,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        dialog.show();
    }

    public void getList(View v) throws ParseException {
        // Seconds are appended so the start is the first second of its minute and the end the
        // last: times 09:30 and 18:00 become 09:30:00 and 18:00:59, which keeps the end minute
        // inside the range.
        String startTime = tvStartDate.getText().toString() + " " + ((TextView) findViewById(R.id.tvStartTime)).getText().toString() + ":00";
        String endTime = tvEndDate.getText().toString() + " " + ((TextView) findViewById(R.id.tvEndTime)).getText().toString() + ":59";

        // Both bounds are turned into epoch milliseconds for the from and to query parameters;
        // size is fixed at 1000.
        long start = PayApp.strToDateLong(startTime).getTime();
        long end = PayApp.strToDateLong(endTime).getTime();


        String urlPath = payApp.getUrl("cashierTotal","from="+String.valueOf(start)+"&to="+String.valueOf(end)+"&size=1000");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //获取一个OKhttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        // The device token goes in the Authorization header; enqueue returns at once and the
        // callbacks run off the UI thread.
        Request request = new Request.Builder().addHeader("Authorization", payApp.DeviceToken).url(urlPath).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // A failed request is shown in a dialog; the table and resultJson keep the last result.
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(RecordTotalActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread, and only the resulting string is handed
                // to the UI thread.
                final String resp =response.body().string();
                RecordTotalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list the table shows is changed on the UI thread only.
                        orderList.clear();
                        try {
                            // resultJson first holds the whole response. On code 0 it is
                            // replaced by "data", which is the object printTotal reads its fields
                            // from; any other code sets it to null.
                            resultJson= new JSONObject(resp);
                            //返回的结果查询成功
                            if(resultJson.getInt("code")==0){
                                resultJson = resultJson.getJSONObject("data");
                                // Row order is total, WeChat, Alipay, POS, using key suffixes "",
                                // "_wx", "_alipay", "_pos". A missing key throws and leaves the rows
                                // added before it.
                                orderList.add(new OrderInfo("总额",resultJson.getDouble("amount"),resultJson.getInt("incomeCount"),resultJson.getDouble("incomeMoney"),resultJson.getInt("refundCount"),resultJson.getDouble("refundMoney")));
                                orderList.add(new OrderInfo("微信支付",resultJson.getDouble("amount_wx"),resultJson.getInt("incomeCount_wx"),resultJson.getDouble("incomeMoney_wx"),resultJson.getInt("refundCount_wx"),resultJson.getDouble("refundMoney_wx")));
                                orderList.add(new OrderInfo("支付宝",resultJson.getDouble("amount_alipay"),resultJson.getInt("incomeCount_alipay"),resultJson.getDouble("incomeMoney_alipay"),resultJson.getInt("refundCount_alipay"),resultJson.getDouble("refundMoney_alipay")));
                                orderList.add(new OrderInfo("POS 机",resultJson.getDouble("amount_pos"),resultJson.getInt("incomeCount_pos"),resultJson.getDouble("incomeMoney_pos"),resultJson.getInt("refundCount_pos"),resultJson.getDouble("refundMoney_pos")));
                            }else{
                                builder.setTitle("错误");
                                builder.setMessage(resultJson.getString("msg"));
                                // With a null listener, pressing this button only closes the
                                // dialog.
                                builder.setPositiveButton("退出程序", null);
                                builder.create().show();
                                // An error reply holds no data to print.
                                resultJson = null;
                            }
                        }catch (JSONException e) {
                            // After a parse failure, setupRecyclerView below still runs, so the
                            // table shows whatever rows were added before the exception.
                            e.printStackTrace();
                            payApp.showFailure(RecordTotalActivity.this, e);
                        }
                        // Runs on every reply path, so a nonzero code leaves an empty table.
                        setupRecyclerView();

                    }
                });

            }
        });

    }
    /**
     * Builds a one-column grid, so each OrderInfo fills a full-width row; both reply handlers call
     * it.
     */
    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this,1);
        mRecyclerView = (RecyclerView) findViewById(R.id.orders_rv);
        mRecyclerView.setLayoutManager(layoutManager);
        // A new adapter is set after each reply instead of notifying the old one.
        mRecyclerView.setAdapter(new OrderAdapter());
    }
    /**
     * Reads orderList directly, so the list's size and contents at bind time decide what is shown;
     * the list is only changed on the UI thread.
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder>{

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_total, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecordTotalActivity.OrderAdapter.MyViewHolder holder, int position) {
            // Money values come from String.valueOf on a double, so 12.5 shows as 12.5元 and 12
            // shows as 12.0元.
            holder.order = orderList.get(position);
            holder.tvName.setText(holder.order.name);
            // The overall amount field from the server goes into the tv_income view.
            holder.tvAmount.setText(String.valueOf(holder.order.income)+"元");
            holder.tvPayCount.setText(String.valueOf(holder.order.payCount)+"笔");
            holder.tvPayMoney.setText(String.valueOf(holder.order.payMoney)+"元");
            holder.tvRefundCount.setText(String.valueOf(holder.order.refundCount)+"笔");
            holder.tvRefundMoney.setText(String.valueOf(holder.order.refundMoney)+"元");
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }

        /**
         * Looks up the six text views once per inflated row so binding needs no further lookups;
         * order keeps the item last bound.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            OrderInfo order;
            TextView tvName;
            TextView tvAmount;
            TextView tvPayCount;
            TextView tvPayMoney;
            TextView tvRefundCount;
            TextView tvRefundMoney;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tv_Name);
                tvAmount = (TextView) itemView.findViewById(R.id.tv_income);
                tvPayCount = (TextView) itemView.findViewById(R.id.tv_payCount);
                tvPayMoney = (TextView) itemView.findViewById(R.id.tv_payMoney);
                tvRefundCount = (TextView) itemView.findViewById(R.id.tv_refundCount);
                tvRefundMoney = (TextView) itemView.findViewById(R.id.tv_refundMoney);
            }
        }
    }

    // 订单信息
    private class OrderInfo {
        private final String name;// 标识
        private final double income;// 收入；元
        private final int payCount;//收款笔数
        private final double payMoney;//收款金额
        private final int refundCount;//退款笔数
        private final double refundMoney;//退款金额

        /**
         * Argument order is name, amount, income count, income money, refund count, refund money,
         * which is the order the getList calls pass them.
         */
        public OrderInfo(String name, double income,int payCount,double payMoney, int refundCount, double refundMoney) {
            this.name = name;
            this.income = income;
            this.payCount=payCount;
            this.payMoney=payMoney;
            this.refundCount=refundCount;
            this.refundMoney=refundMoney;
        }
    }
    /**
     * Click handler for printing; it acts only on data kept from the last successful getList.
     */
    public void printTotal(View v) throws ParseException {
        if (resultJson != null){
            // M2 机型通过云打印机打印，否则本机打印
            if(payApp.model.equals("M2")){
                // The range is rebuilt from the fields as text, not milliseconds, so it follows
                // what is on screen now, which can differ from the range resultJson was fetched
                // for.
                String startTime = tvStartDate.getText().toString() + " " + ((TextView) findViewById(R.id.tvStartTime)).getText().toString() + ":00";
                String endTime = tvEndDate.getText().toString() + " " + ((TextView) findViewById(R.id.tvEndTime)).getText().toString() + ":59";
                String urlPath = payApp.getUrl("yunPrintSearchRecord","start="+startTime+"&end="+endTime);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //获取一个OKhttpClient对象
                OkHttpClient okHttpClient = new OkHttpClient();
                // This request is sent without the Authorization header that getList adds.
                Request request = new Request.Builder().url(urlPath).build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        payApp.showFailure(RecordTotalActivity.this, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String resp =response.body().string();
                        RecordTotalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any reply, success or error, empties the table before its dialog
                                // appears.
                                orderList.clear();
                                setupRecyclerView();
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RecordTotalActivity.this);
                                    // Code 0 brings the success dialog; any other code shows msg.
                                    JSONObject result = new JSONObject(resp);
                                    if (result.getInt("code") != 0) {
                                        builder.setTitle("错误").setMessage(result.getString("msg")).setPositiveButton("确定", null).create().show();
                                        return;
                                    }
                                    builder.setTitle("打印成功");
                                    builder.setMessage("指令已经发送给云打印机！");
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.create().show();
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    payApp.showFailure(RecordTotalActivity.this, e);
                                }

                            }
                        });

                    }
                });

            }else{
                try {
                    // Each value is read with getString, so numbers pass as text. Arguments are
                    // positional and must follow printSearchTotal's parameter order. A missing key
                    // such as "cashierName" throws, and nothing prints.
                    payApp.printSearchTotal(resultJson.getString("platform"), resultJson.getString("incomeCount"),
                            resultJson.getString("incomeMoney"), resultJson.getString("incomeCount_wx"), resultJson.getString("incomeMoney_wx"),
                            resultJson.getString("incomeCount_alipay"), resultJson.getString("incomeMoney_alipay"), resultJson.getString("incomeCount_pos"),
                            resultJson.getString("incomeMoney_pos"), resultJson.getString("cashierName"), resultJson.getString("bursarName"),
                            resultJson.getString("from"), resultJson.getString("to"), resultJson.getString("refundCount"), resultJson.getString("refundMoney"),
                            resultJson.getString("refundCount_wx"), resultJson.getString("refundMoney_wx"), resultJson.getString("refundCount_alipay"),
                            resultJson.getString("refundMoney_alipay"), resultJson.getString("refundCount_pos"), resultJson.getString("refundMoney_pos"),
                            resultJson.getString("amount"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    payApp.showFailure(RecordTotalActivity.this, e);
                }
            }

        }else{
            // Reached before any successful getList, or after a reply whose code was not 0.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("无交易数据");
            builder.setPositiveButton("确定", null);
            builder.create().show();
        }
    }
}
