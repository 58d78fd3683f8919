/*
 * Login screen: a button click posts the typed username and password, with payApp.deviceId, as a
 * form to the login URL from payApp.getUrl. The reply is read into a string on the OkHttp
 * background thread and parsed on the UI thread. A code of 0 copies the token and cashier info
 * into payApp fields and private SharedPreferences, then shows a dialog whose button finishes the
 * activity; any other code shows the server's msg. Network and JSON errors go to
 * payApp.showFailure.
 */
package com.dorsator.app.pay;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        TextView myTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        myTitle.setText("用户登录");

        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read at click time, so the request carries whatever is typed
                // when the button is pressed, empty values included.
                String name = ((EditText)findViewById(R.id.etUsername)).getText().toString();
                String pass = ((EditText)findViewById(R.id.etPassword)).getText().toString();

                String url = payApp.getUrl("login", "");

                FormBody.Builder builder = new FormBody.Builder();
                RequestBody formBody = builder
                        .add("username", name)
                        .add("password", pass)
                        .add("deviceId", payApp.deviceId)
                        .build();

                // The builder is created here on the UI thread and captured by the callback, which
                // uses it only inside runOnUiThread.
                final AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);

                // 新建一个OkHttpClient对象
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                // enqueue runs the call off the main thread; each click builds a new client and
                // request, so repeated clicks send repeated logins.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        payApp.showFailure(LoginActivity.this, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read here on the background thread because network reads are
                        // not allowed on the main thread; only the finished string crosses to
                        // runOnUiThread.
                        final String htmlStr = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(htmlStr);
                                    Integer errNo = json.getInt("code");
                                    if(errNo == 0) {
                                        JSONObject data = json.getJSONObject("data");
                                        // DeviceToken is what ManageActivity later sends as its
                                        // Authorization header.
                                        payApp.DeviceToken = data.getString("token");
                                        JSONObject info = data.getJSONObject("info");
                                        payApp.bursarName = info.getString("bursarName");
                                        payApp.bursarId = info.getInt("bursarId");
                                        payApp.totalMoney = info.getDouble("total");
                                        payApp.lastMoney = info.getDouble("last");
                                        // The preferences file is named by the push_agent string
                                        // resource; the totals are narrowed from double to float
                                        // for putFloat, and apply writes them in the background.
                                        SharedPreferences.Editor pushAgentSp = getSharedPreferences(getString(R.string.push_agent), MODE_PRIVATE).edit();
                                        pushAgentSp.putString("token", payApp.DeviceToken);
                                        pushAgentSp.putString("bursarName", payApp.bursarName);
                                        pushAgentSp.putInt("bursarId", payApp.bursarId);
                                        pushAgentSp.putFloat("totalMoney", (float)payApp.totalMoney);
                                        pushAgentSp.putFloat("lastMoney", (float)payApp.lastMoney);
                                        pushAgentSp.apply();

                                        dialog.setTitle("登录成功");
                                        dialog.setMessage("祝您工作顺利！");
                                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Closes the login screen once the user confirms the
                                                // success dialog.
                                                finish();
                                            }
                                        });
                                        dialog.create().show();
                                    } else {
                                        dialog.setTitle("登录错误");
                                        dialog.setMessage(json.getString("msg"));
                                        dialog.setPositiveButton("确定", null);
                                        dialog.create().show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that is not JSON, or lacks any key read above, ends
                                    // up here.
                                    payApp.showFailure(LoginActivity.this, e);
                                }
                            }
                        });
                    }
                });

            }
        });
    }

}
