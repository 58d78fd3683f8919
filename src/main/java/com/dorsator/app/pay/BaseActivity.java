/*
 * Base activity for the app's screens. On creation it keeps the application object as payApp for
 * subclasses, shows a short toast when no network is connected, and reports app start to the Umeng
 * push agent. Its title and back-arrow helpers need the activity to have a support action bar.
 */
package com.dorsator.app.pay;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.umeng.message.PushAgent;

/**
 * 所有Activity基类
 */
public abstract class BaseActivity  extends AppCompatActivity {
    protected PayApp payApp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be PayApp; subclasses may use payApp only
        // after super.onCreate has run.
        payApp = (PayApp) getApplication();

        if(!payApp.isNetworkConnected(this))
            Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();

        PushAgent.getInstance(this).onAppStart();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 设置 Actionbar 标题
     * @param title
     */
    void setMyTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    void setMyTitle(@StringRes int titleId) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleId);

        // Only this overload sets the subtitle; setMyTitle(String) leaves the current subtitle
        // unchanged.
        if(!payApp.isAidl())
            actionBar.setSubtitle("bluetooth\u00AE");
        else
            actionBar.setSubtitle("");
    }

    void setBack() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
    }
}
