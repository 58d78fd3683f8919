/*
 * Stand-in for the update-check library com.shelwee.update (not served by any registry). It reads
 * its own answer format from the check URL: {"versionCode": n, "versionName": "x", "apkUrl": "…"}.
 * When versionCode is above the installed one it downloads the APK and, with auto-install, opens
 * it in the package installer.
 */
package com.shelwee.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateHelper {
    private final Context context;
    private final String checkUrl;
    private final boolean autoInstall;

    private UpdateHelper(Builder builder) {
        context = builder.context;
        checkUrl = builder.checkUrl;
        autoInstall = builder.autoInstall;
    }

    public static class Builder {
        private final Context context;
        private String checkUrl;
        private boolean autoInstall;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder checkUrl(String url) {
            checkUrl = url;
            return this;
        }

        public Builder isAutoInstall(boolean auto) {
            autoInstall = auto;
            return this;
        }

        public UpdateHelper build() {
            return new UpdateHelper(this);
        }
    }

    public void check() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject info;
                    try (Response response = client.newCall(new Request.Builder().url(checkUrl).build()).execute()) {
                        info = new JSONObject(response.body().string());
                    }
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (info.getInt("versionCode") <= installed) return;
                    File apk = new File(context.getExternalCacheDir(), "update-" + info.getString("versionName") + ".apk");
                    try (Response response = client.newCall(new Request.Builder().url(info.getString("apkUrl")).build()).execute();
                         FileOutputStream out = new FileOutputStream(apk)) {
                        out.write(response.body().bytes());
                    }
                    if (autoInstall) {
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".update", apk);
                        context.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                } catch (Exception e) {
                    Log.e("UpdateHelper", "update check failed: " + e);
                }
            }
        }).start();
    }
}
