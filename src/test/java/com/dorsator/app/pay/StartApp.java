package com.dorsator.app.pay;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.PayServer;
import standin.Terminal;

/**
 * The start (see README): the back-end replacement and the terminal of -Dmodel come up, PayApp and
 * MainActivity start as on the device, and what the main screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    @Test
    public void start() throws Exception {
        String model = System.getProperty("model", "V1");
        PayServer server = new PayServer(Terminal.DEVICE_ID, "zhang", "123456", "张三").start();
        try {
            Terminal.boot(model);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Terminal.speechReady(((PayApp) main.getApplication()).mTts);
            Ui.await(() -> !Terminal.DEVICE_ID.equals(Ui.text(main, R.id.cashierName)) || Ui.dialog() != null);
            StringBuilder tiles = new StringBuilder();
            RecyclerView grid = main.findViewById(R.id.rv_main);
            for (int i = 0; i < grid.getChildCount(); i++) tiles.append(' ').append(((TextView) grid.getChildAt(i)).getText());
            System.out.println("==== " + model + " 主屏幕 ====");
            System.out.println("标题: " + Ui.text(main, R.id.tv_toolbar_title));
            System.out.println("收银台: " + Ui.text(main, R.id.cashierName));
            System.out.println("上笔: " + Ui.text(main, R.id.tvLastMoney) + "  今日: " + Ui.text(main, R.id.tvTodayMoney));
            System.out.println("功能:" + tiles);
            System.out.println("对话框: " + Ui.dialog());
        } finally {
            server.stop();
        }
    }
}
