package com.dorsator.app.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.PayServer;
import standin.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh back-end replacement; the app starts lazily, after the test has picked
 * the terminal. Helpers drive the screens the way a user does and wait for the network.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTest {
    PayServer server;
    ActivityController<MainActivity> main;

    @Before
    public void serve() throws IOException {
        server = new PayServer(Terminal.DEVICE_ID, "zhang", "123456", "张三", "li", "654321", "李四").start();
    }

    @After
    public void stopServing() {
        server.stop();
    }

    static PayApp app() {
        return (PayApp) RuntimeEnvironment.getApplication();
    }

    /** Boots the terminal, starts the app and its main screen, and waits for the device lookup. */
    MainActivity start(String model) {
        Terminal.boot(model);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Terminal.speechReady(app().mTts);
        await(() -> !Terminal.DEVICE_ID.equals(text(main.get(), R.id.cashierName)) || dialog() != null);
        return main.get();
    }

    /** Logs in through the login screen, then comes back to the main screen and its lookup. */
    MainActivity login(String model) {
        start(model).qrcode(null);
        LoginActivity login = follow(main.get(), LoginActivity.class);
        type(login, R.id.etUsername, "zhang");
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        awaitDialog("登录成功");
        press(AlertDialog.BUTTON_POSITIVE);
        return reshow();
    }

    /** The main screen comes to the front again and makes its device lookup anew. */
    MainActivity reshow() {
        app().merchantId = null;
        main.pause().stop().restart().resume();
        await(() -> app().merchantId != null);
        return main.get();
    }

    /** The activity the given one started last, started as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Sends a request to the back end as another terminal would, with the app's session. */
    static JSONObject api(String path, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(app().getUrl(path, ""))
                .addHeader("Authorization", app().DeviceToken);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            request.post(body.build());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A payment made at the back end; gives the order id. */
    static String paid(String money, String code, boolean deposit) throws Exception {
        return api("micropay", "money", money, "code", code, "deposit", deposit ? "1" : "0", "desc", "午餐")
                .getJSONObject("data").getString("id");
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialog: " + dialog());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Title and message of the dialog on top, as "title: message", or null when none shows. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + ": " + (message == null ? "" : message.getText());
    }

    /** Waits for a dialog whose title starts so, and gives its text. */
    static String awaitDialog(String title) {
        await(() -> dialog() != null && dialog().startsWith(title));
        return dialog();
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Object screen, int id, String text) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((TextView) v).setText(text);
    }

    /** Clicks the screen's button that shows exactly this label. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    /** Taps each key of the keypad in turn. */
    static void keys(Activity activity, String keys) {
        for (char c : keys.toCharArray()) tap(activity, String.valueOf(c));
    }

    /** Clicks row i of a list once the list shows it. */
    static void row(Activity activity, int listId, int i) {
        RecyclerView list = activity.findViewById(listId);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        list.scrollToPosition(i);
        await(() -> list.findViewHolderForAdapterPosition(i) != null);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** Clicks the main screen's tile with this label. */
    static void tile(MainActivity main, int label) {
        RecyclerView grid = main.findViewById(R.id.rv_main);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(main.getString(label))) {
                grid.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no tile " + main.getString(label));
    }
}
