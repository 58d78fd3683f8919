package com.dorsator.app.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaidReceiver extends BroadcastReceiver {
    /**
     * Public no-argument constructor so the system can instantiate the receiver.
     */
    public PaidReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO: This method is called when the BroadcastReceiver is receiving
        // an Intent broadcast.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
