/*
 * Lets the user switch between front and other camera use. onCreate shows PayApp.frontCamera in
 * the switch, and save writes the switch state back to that field and to SharedPreferences, then
 * confirms and closes the screen.
 */
package com.dorsator.app.pay;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity {
    private PayApp payApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        payApp = (PayApp) getApplication();
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        title.setText("设置");

        // The switch starts from the in-memory PayApp value, not from the preferences file.
        Switch s = (Switch) findViewById(R.id.switchCamera);
        s.setChecked(payApp.frontCamera);
    }

    public void save(View v) {
        Switch s = (Switch) findViewById(R.id.switchCamera);
        // The shared field is set before persisting, so the change applies at once even while
        // apply is still writing.
        payApp.frontCamera = s.isChecked();

        // The file name comes from the push_agent string resource and the key is frontCamera; a
        // reader must use both to see the saved value.
        String settingStr = getString(R.string.push_agent);
        SharedPreferences settings = this.getSharedPreferences(settingStr, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("frontCamera", payApp.frontCamera);
        editor.apply();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("保存成功");
        builder.setMessage("参数设置已经生效！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The screen closes only when the dialog button is pressed.
                finish();
            }
        });
        builder.create().show();
    }
}
