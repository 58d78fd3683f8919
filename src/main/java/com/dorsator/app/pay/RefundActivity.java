/*
 * Shows the refund request screen: it inflates activity_refund and sets the toolbar title, with no
 * other behaviour.
 */
package com.dorsator.app.pay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class RefundActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        title.setText("退款申请");
    }
}
