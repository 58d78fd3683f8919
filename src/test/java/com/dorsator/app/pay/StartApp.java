package com.dorsator.app.pay;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (see README): the back-end replacement and the terminal of -Dmodel come up, PayApp and
 * MainActivity start as on the device, and what the main screen shows is printed.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        String model = System.getProperty("model", "V1");
        MainActivity main = start(model);
        StringBuilder tiles = new StringBuilder();
        RecyclerView grid = main.findViewById(R.id.rv_main);
        for (int i = 0; i < grid.getChildCount(); i++) tiles.append(' ').append(((TextView) grid.getChildAt(i)).getText());
        System.out.println("==== " + model + " 主屏幕 ====");
        System.out.println("标题: " + text(main, R.id.tv_toolbar_title));
        System.out.println("收银台: " + text(main, R.id.cashierName));
        System.out.println("上笔: " + text(main, R.id.tvLastMoney) + "  今日: " + text(main, R.id.tvTodayMoney));
        System.out.println("功能:" + tiles);
        System.out.println("对话框: " + dialog());
    }
}
