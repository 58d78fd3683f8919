/*
 * Lists pending refund requests. onCreate calls getTodoList, which GETs the refund_todo URL with
 * payApp.DeviceToken as the Authorization header. On a code of 0 the data array becomes RefundInfo
 * entries in refundList and a new adapter is attached; any other code shows the server's msg.
 * Tapping a row opens refundDoActivity with that refund's id. The class extends AppCompatActivity
 * directly, so BaseActivity's network toast and push start do not run here.
 */
package com.dorsator.app.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private PayApp payApp;
    /**
     * Shared by getTodoList, which fills it on the UI thread, and OrderAdapter, which reads it for
     * the row count and row contents.
     */
    private List<RefundInfo> refundList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage);
        payApp = (PayApp) getApplication();

        TextView myTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        myTitle.setText("待审批退款申请");

        // Loading starts in onCreate, so the list is fetched each time the activity is created.
        getTodoList();


    }

    /**
     * Relies on payApp.DeviceToken, which LoginActivity sets after a successful login.
     */
    public void getTodoList() {
        String url = payApp.getUrl("refund_todo","");
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // 新建一个OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", payApp.DeviceToken)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                payApp.showFailure(ManageActivity.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread, while parsing and list changes happen on
                // the UI thread, so the list is never changed while the adapter is laying out
                // rows.
                final String htmlStr = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Emptied before parsing, on the UI thread that shows it, so a reload
                        // replaces earlier results instead of appending to them.
                        refundList.clear();
                        try {
                            JSONObject json = new JSONObject(htmlStr);
                            // getInt throws JSONException when code is missing, which goes to
                            // showFailure below.
                            if(json.getInt("code") == 0) {
                                JSONArray dataArray = json.getJSONArray("data");

                                for (int i = 0; i < dataArray.length(); i++ ) {
                                    JSONObject order = dataArray.getJSONObject(i);

                                    // A missing key in any element aborts the loop into the catch;
                                    // the entries added so far stay in refundList, but no adapter
                                    // is set for them.
                                    RefundInfo info = new RefundInfo(
                                            order.getInt("id"),
                                            order.getString("nickname"),
                                            order.getString("proposer"),
                                            order.getDouble("refund_money"),
                                            order.getString("create_time")
                                            );
                                    refundList.add(info);
                                }

                                // A fresh adapter is set after every successful load, so no change
                                // notification is needed for the new list.
                                setupRecyclerView();
                            } else {
                                dialog.setTitle("错误");
                                dialog.setMessage(json.getString("msg"));
                                dialog.setPositiveButton("退出程序", null);
                                dialog.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payApp.showFailure(ManageActivity.this, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Immutable row data copied from one element of the refund_todo data array.
     */
    private class RefundInfo {
        private final String nickName;
        private final double money;
        private final String proposer;
        private final String createTime;
        private final int refundId;

        public RefundInfo (int refundId, String nickName, String proposer, double money, String createTime) {
            this.nickName = nickName;
            this.money = money;
            this.proposer = proposer;
            this.createTime = createTime;
            this.refundId = refundId;
        }
    }

    private void setupRecyclerView() {
        // A span count of 1 lays the rows out as a single column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        mRecyclerView = (RecyclerView)findViewById(R.id.rvTodolist);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(new OrderAdapter());
    }

    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View localView = inflater.inflate(R.layout.refund_sp_item, parent, false);
            MyViewHolder localViewHolder = new MyViewHolder(localView);
            return localViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The row is stored on the holder so that its click listener, attached once in the
            // constructor, always opens the refund currently bound to that recycled view.
            holder.order = refundList.get(position);
            holder.tvProposer.setText(holder.order.proposer);
            // The amount shows as Java's default double text, for example 12.5 rather than 12.50.
            holder.tvMoney.setText(String.valueOf(holder.order.money));
            holder.tvTime.setText(holder.order.createTime);
            holder.tvNickname.setText(holder.order.nickName);
        }

        @Override
        public int getItemCount() {
            return refundList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            RefundInfo order;

            TextView tvProposer;
            TextView tvMoney;
            TextView tvTime;
            TextView tvNickname;

            public MyViewHolder(View view){
                super(view);
                tvProposer = (TextView)view.findViewById(R.id.tvProposer);
                tvNickname = (TextView)view.findViewById(R.id.tvNickname);
                // The create_time text goes into the view with the id tvOrderDesc.
                tvTime = (TextView)view.findViewById(R.id.tvOrderDesc);
                tvMoney = (TextView)view.findViewById(R.id.tvMoney);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the refund id as an int extra under the key id.
                        Intent intent = new Intent(ManageActivity.this, refundDoActivity.class);
                        intent.putExtra("id", order.refundId);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
