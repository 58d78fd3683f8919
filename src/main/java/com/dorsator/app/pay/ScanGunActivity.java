package com.dorsator.app.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * A paired Bluetooth scan gun types the code it reads as key presses and ends it with Enter. The
 * characters are collected here and returned to the caller as the extra "code".
 */
public class ScanGunActivity extends AppCompatActivity {
    private final StringBuilder code = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText("请使用扫码枪扫描付款码");
        hint.setTextSize(24);
        setContentView(hint);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            setResult(RESULT_OK, new Intent().putExtra("code", code.toString()));
            finish();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() != 0) {
            code.append((char) event.getUnicodeChar());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
