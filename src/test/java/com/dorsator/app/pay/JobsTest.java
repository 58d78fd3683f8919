/*
 * Drives the app the way a user would, one test per job, through the AppTest helpers. Each test
 * starts or logs in on a V1 or M2 terminal and builds back-end state directly with paid and api.
 * It then taps screens and checks their text, the latest dialog, spoken text, Terminal.paper or
 * server.cloudPrints. Tests share the server field, the application object and the latest dialog.
 * Many end by stopping the server and expecting 请求失败 or 请求服务器数据失败！.
 */
package com.dorsator.app.pay;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.PayServer;
import standin.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 17: each started the way a user starts it, against the back-end replacement. */
public class JobsTest extends AppTest {
    /**
     * Orders paid with WX_CODE show 微信 as their pay type, and typing 微信 as a key selects them, as
     * the tests below check.
     */
    static final String WX_CODE = "134567890123456789", ALI_CODE = "284567890123456789";

    @Test
    public void startShowsTheDeviceAndRegistersPush() {
        PushAgent push = PushAgent.getInstance(null);
        // The push agent is a shared instance, so aliases left by an earlier test are cleared.
        // Otherwise the await below could pass before this start registers anything.
        push.aliases.clear();
        MainActivity main = start("V1");
        assertEquals(PayServer.MERCHANT, text(main, R.id.tv_toolbar_title));
        assertEquals(PayServer.CASHIER, text(main, R.id.cashierName));
        assertEquals(Integer.valueOf(1), app().cashierId);
        // The alias is awaited because it lands after start returns. Its name comes from the
        // push_agent string and its value is the device ID.
        await(() -> Terminal.DEVICE_ID.equals(push.aliases.get(app().getString(R.string.push_agent))));
        // DeviceToken is still empty here, because registering for push does not log in.
        assertEquals("the push token is no session", "", app().DeviceToken);
        assertTrue(push.getTagManager().tags.contains(PayServer.CASHIER));
        assertNull(dialog());
    }

    @Test
    public void unknownDeviceThenNoServerShowTheirErrors() throws Exception {
        server.stop();
        // This back end knows only another device, so this terminal's lookup fails with 设备未注册
        // followed by its own device ID.
        server = new PayServer("another-device").start();
        start("V1");
        assertEquals("错误: 设备未注册:" + Terminal.DEVICE_ID, awaitDialog("错误"));
        // The dialog is dismissed first: awaitDialog would otherwise return at once on it, since
        // it carries the same 错误 title.
        ShadowDialog.getLatestDialog().dismiss();
        server.stop();
        // Restarting the main screen repeats the lookup, now with no server, which gives the
        // connection error instead.
        main.pause().stop().restart().resume();
        assertEquals("错误: 请求服务器数据失败！", awaitDialog("错误"));
    }

    @Test
    public void loginFromATileWithAWrongThenTheRightPassword() {
        MainActivity main = start("V1");
        tile(main, R.string.record);
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.etUsername, "zhang");
        // 654321 is the other account's password, so this user is refused.
        type(login, R.id.etPassword, "654321");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("登录错误: 用户名或密码错误", awaitDialog("登录错误"));
        press(AlertDialog.BUTTON_POSITIVE);
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        awaitDialog("登录成功");
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the success dialog closes the login screen. The session token is kept under
        // token in the preferences named by push_agent.
        assertTrue(login.isFinishing());
        assertEquals("张三", app().bursarName);
        assertEquals(app().DeviceToken, app().getSharedPreferences(app().getString(R.string.push_agent), Context.MODE_PRIVATE)
                .getString("token", ""));
        server.stop();
        // A fresh login screen clicked while the back end is stopped ends in 请求失败.
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btnLogin).performClick();
        awaitDialog("请求失败");
    }

    @Test
    public void loggedInMainScreenLoadsChannelsTotalsLogoAndUpdate() throws Exception {
        // With wxDeposit off, the deposit button stays hidden.
        server.wxDeposit = false;
        login("V1");
        paid("12.50", WX_CODE, false);
        paid("7.00", ALI_CODE, false);
        // reshow repeats the lookup so the totals include both payments made at the back end: last
        // is 7.00, and today is 12.50 + 7.00 = 19.50.
        MainActivity main = reshow();
        assertEquals("7.00", text(main, R.id.tvLastMoney));
        assertEquals("19.50", text(main, R.id.tvTodayMoney));
        assertTrue(app().isWeixinPay && app().isAliPay);
        assertEquals(View.GONE, main.findViewById(R.id.btn_yajin).getVisibility());
        ImageView logo = main.findViewById(R.id.ivLogo);
        await(() -> logo.getDrawable() != null);
        // Once versionCode is raised, the next lookup starts an activity with the Android
        // package-archive MIME type.
        server.versionCode = 35;
        reshow();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
        server.stop();
        this.main.pause().stop().restart().resume();
        assertEquals("错误: 请求服务器数据失败！", awaitDialog("错误"));
    }

    @Test
    public void qrCodeCollectionShowsTheCodePrintsAndSpeaks() {
        // With alipay off, the 支付宝 button ends in 未开通此支付渠道.
        server.alipay = false;
        MainActivity main = login("V1");
        tap(main, "收款码");
        QrcodeActivity qr = follow(main, QrcodeActivity.class);
        keys(qr, "12.5");
        // Keys 1, 2, . and 5 show as 12.50 on the keypad screen, while the QR dialog shows the
        // amount unformatted as ￥12.5元.
        assertEquals("12.50", text(qr, R.id.tv_money));
        tap(qr, "支付宝");
        assertEquals("错误: 未开通此支付渠道", awaitDialog("错误"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(qr, "微信");
        awaitDialog("微信扫码付款");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.qrcodeImage)).getDrawable());
        assertEquals("￥12.5元", ((TextView) dialog.findViewById(R.id.tvQrcodeMoney)).getText().toString());
        // The neutral button prints. The under-5000 ms bound checks that the screen does not block
        // while the receipt prints, and the spoken text and totalMoney confirm the 12.5 payment.
        long asked = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> Terminal.paper.indexOf("交易金额：￥12.50") >= 0);
        assertTrue("the screen waits for no copy", System.currentTimeMillis() - asked < 5000);
        assertEquals("收到微信12.5元", shadowOf(app().mTts).getLastSpokenText());
        assertEquals(12.5, app().totalMoney, 0.001);
    }

    @Test
    public void scannedCodeAndDepositByPosAreCollected() {
        MainActivity main = login("M2");
        tap(main, "扫码收款");
        receiverActivity receiver = follow(main, receiverActivity.class);
        keys(receiver, "8.8");
        type(receiver, R.id.tvDesc, "午餐");
        tap(receiver, "扫码收款");
        // scannerAppReads returns WX_CODE to the screen as a scanner result, and the screen
        // finishes once the payment goes through.
        Terminal.scannerAppReads(receiver, WX_CODE);
        await(receiver::isFinishing);
        assertEquals("收到微信8.8元", shadowOf(app().mTts).getLastSpokenText());

        tap(main, "收押金");
        receiverActivity deposit = follow(main, receiverActivity.class);
        // The deposit job opens the same screen class, here titled 扫码收押金.
        assertEquals("扫码收押金", text(deposit, R.id.tv_toolbar_title));
        keys(deposit, "50");
        tap(deposit, "POS收款");
        await(deposit::isFinishing);
        // POS collection speaks the amount as a double, 50.0. The total adds both jobs: 8.8 + 50.0
        // = 58.8.
        assertEquals("收到押金POS机50.0元", shadowOf(app().mTts).getLastSpokenText());
        assertEquals(58.8, app().totalMoney, 0.001);
    }

    @Test
    public void accountTilePrintsTheShiftOnTheCloudAndSignsOff() {
        MainActivity main = login("M2");
        tile(main, R.string.account);
        // dialog() is read without waiting, because the account tile shows its choice dialog at
        // once.
        assertEquals("张三: 你想要做什么？", dialog());
        // On an M2, the neutral choice prints the shift through the back end, which counts it in
        // server.cloudPrints.
        press(AlertDialog.BUTTON_NEUTRAL);
        awaitDialog("打印成功");
        assertEquals(1, server.cloudPrints.size());
        tile(main, R.string.account);
        // The negative choice signs off: DeviceToken is emptied and the stored token is removed.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("你已下线: 祝您生活幸福！", dialog());
        assertEquals("", app().DeviceToken);
        assertFalse(app().getSharedPreferences(app().getString(R.string.push_agent), Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void settlementClosesTheShift() throws Exception {
        MainActivity main = login("V1");
        paid("20.00", WX_CODE, false);
        tile(main, R.string.settlement);
        assertEquals("张三: 你确定要进行结算吗？", dialog());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("结算完成: 数据已经结算！", awaitDialog("结算完成"));
        // incomeCount reads 0 after settling, even though 20.00 was paid in the shift.
        assertEquals(0, api("cashierRecord").getJSONObject("data").getInt("incomeCount"));
    }

    @Test
    public void scannedOrderCodeOpensTheOrder() throws Exception {
        MainActivity main = login("V1");
        String id = paid("30.00", WX_CODE, false);
        tile(main, R.string.barcode);
        // The scanned text is the order id, which opens that order; 30.00 shows as 30.0.
        Terminal.scannerAppReads(main, id);
        orderActivity order = follow(main, orderActivity.class);
        await(() -> text(order, R.id.tvMoney).equals("30.0"));
        assertEquals("微信", text(order, R.id.tvPayType));
    }

    /**
     * Opens an order screen directly with the id extra, and waits until tvRealMoney is filled,
     * which marks the load as finished.
     */
    static orderActivity order(String id) {
        orderActivity order = Robolectric.buildActivity(orderActivity.class, new Intent().putExtra("id", id)).setup().get();
        await(() -> !text(order, R.id.tvRealMoney).isEmpty());
        return order;
    }

    /**
     * Fills the latest dialog's fields and submits them with its positive button. A null money
     * leaves etMoney untouched, as the reversal steps need.
     */
    static void fill(String money, String reason) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        if (money != null) type(form, R.id.etMoney, money);
        type(form, R.id.etFor, reason);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void orderDetailAsksRefundsAndSettlesDeposits() throws Exception {
        login("V1");
        orderActivity order = order(paid("30.00", WX_CODE, false));
        // An ordinary payment hides the consume button, while a deposit shows it below.
        assertEquals(View.GONE, order.findViewById(R.id.btn_consume).getVisibility());
        tap(order, "退款");
        // 40 is above the 30.00 paid, so the back end refuses it with 超出可退金额; the 10 that follows
        // goes through.
        fill("40", "多收");
        assertTrue(awaitDialog("错误").contains("超出可退金额"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(order, "退款");
        fill("10", "多收");
        assertEquals("提交成功: 退款申请已经提交！", awaitDialog("提交成功"));

        String depositId = paid("100.00", WX_CODE, true);
        orderActivity deposit = order(depositId);
        assertEquals(View.VISIBLE, deposit.findViewById(R.id.btn_consume).getVisibility());
        tap(deposit, "消费");
        fill("60", "房费");
        assertEquals("消费完成: 消费已经处理！", awaitDialog("消费完成"));
        // After 60 of the 100.00 deposit is consumed, the order is marked consumed and refund_max
        // reads 60.
        JSONObject consumed = api("orders/" + depositId).getJSONObject("data");
        assertEquals("1", consumed.getString("is_consumed"));
        assertEquals(60, consumed.getDouble("refund_max"), 0.001);

        orderActivity reversed = order(paid("80.00", WX_CODE, true));
        tap(reversed, "撤单");
        // The reversal is given only a reason and returns the whole 80.00 deposit.
        fill(null, "取消入住");
        assertEquals("已经撤单: 押金已经全额退给客户！", awaitDialog("已经撤单"));

        // Order 999 does not exist, so loading fails. Tapping 退款 then opens no form, and the error
        // dialog is still the one showing.
        orderActivity unknown = Robolectric.buildActivity(orderActivity.class, new Intent().putExtra("id", "999")).setup().get();
        awaitDialog("错误");
        tap(unknown, "退款");
        assertTrue("no form for an order that did not load", dialog().startsWith("错误"));
        // From here the back end is down, so each request ends in 请求失败. Each dialog is dismissed
        // so the next awaitDialog does not match the previous one with the same title.
        server.stop();
        Robolectric.buildActivity(orderActivity.class, new Intent().putExtra("id", depositId)).setup();
        awaitDialog("请求失败");
        ShadowDialog.getLatestDialog().dismiss();
        tap(order, "退款");
        fill("1", "多收");
        awaitDialog("请求失败");
        ShadowDialog.getLatestDialog().dismiss();
        tap(deposit, "消费");
        fill("1", "房费");
        awaitDialog("请求失败");
        ShadowDialog.getLatestDialog().dismiss();
        tap(deposit, "撤单");
        fill(null, "取消入住");
        awaitDialog("请求失败");
    }

    @Test
    public void totalsByPeriod() throws Exception {
        MainActivity main = login("V1");
        paid("10.00", WX_CODE, false);
        paid("5.00", ALI_CODE, false);
        tile(main, R.string.total);
        RecordTotalActivity totals = follow(main, RecordTotalActivity.class);
        tap(totals, "查询");
        // Waiting for row 3 makes sure the list holds at least four entries before it scrolls back
        // to the top, where the income of 10.00 + 5.00 shows as 15.0元.
        row(totals, R.id.orders_rv, 3);
        totals.<RecyclerView>findViewById(R.id.orders_rv).scrollToPosition(0);
        await(() -> text(totals, R.id.tv_income).equals("15.0元"));
        shownAfterAnExpiredSession(totals, R.id.orders_rv);
    }

    /** The session expires and the screen asks again: the error shows and so does the emptied list. */
    static void shownAfterAnExpiredSession(android.app.Activity screen, int listId) {
        // The back end does not accept this token, so the next query fails as it would with an
        // expired session.
        app().DeviceToken = "expired";
        tap(screen, "查询");
        awaitDialog("错误");
        // The failed query empties the list instead of leaving the earlier rows.
        assertEquals(0, screen.<RecyclerView>findViewById(listId).getChildCount());
    }

    @Test
    public void totalsAndRecordsPrintOnTheCloudFromAnM2() throws Exception {
        MainActivity main = login("M2");
        paid("10.00", WX_CODE, false);
        tile(main, R.string.total);
        cloudPrinted(follow(main, RecordTotalActivity.class));
        tile(main, R.string.record);
        cloudPrinted(follow(main, RecordListActivity.class));
        assertEquals(2, server.cloudPrints.size());
    }

    /** Queries, prints, and finds the printed list cleared from the screen as from the data. */
    static void cloudPrinted(android.app.Activity screen) {
        tap(screen, "查询");
        // Waiting for row 0 makes sure there is something to print.
        row(screen, R.id.orders_rv, 0);
        tap(screen, "打印");
        awaitDialog("打印成功");
        // The emptied list is awaited because it clears asynchronously after the print.
        await(() -> screen.<RecyclerView>findViewById(R.id.orders_rv).getChildCount() == 0);
    }

    @Test
    public void recordsByPeriodOpenPaymentsAndRefunds() throws Exception {
        MainActivity main = login("V1");
        String id = paid("10.00", WX_CODE, false);
        // A 6.00 deposit reversed at once gives the list a refund entry alongside the payments.
        api("reverse", "id", paid("6.00", WX_CODE, true), "desc", "取消");
        tile(main, R.string.record);
        RecordListActivity records = follow(main, RecordListActivity.class);
        tap(records, "查询");
        // row clicks row 0, the 10.00 payment with desc 午餐, whose tvOrderDesc starts with 20.
        // follow then picks up the order screen that click started.
        row(records, R.id.orders_rv, 0);
        View first = records.<RecyclerView>findViewById(R.id.orders_rv).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("午餐", ((TextView) first.findViewById(R.id.tvDesc)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvOrderDesc)).getText().toString().startsWith("20"));
        orderActivity order = follow(records, orderActivity.class);
        await(() -> text(order, R.id.tvTid).length() > 0);
        assertEquals(id, order.getIntent().getStringExtra("id"));
        // Row 2 is the refund of the reversed deposit; it opens the refund screen showing 6.0.
        row(records, R.id.orders_rv, 2);
        refundInfoActivity refund = follow(records, refundInfoActivity.class);
        await(() -> text(refund, R.id.tvRefundMoneyA).equals("6.0"));
        shownAfterAnExpiredSession(records, R.id.orders_rv);
    }

    @Test
    public void refundRequestsAreApprovedOrRejected() throws Exception {
        MainActivity main = login("V1");
        String id = paid("30.00", WX_CODE, false);
        // Two refund requests on one 30.00 order become two to-do rows, 5 first and 3 second.
        api("refund", "id", id, "refund", "5", "desc", "少找");
        api("refund", "id", id, "refund", "3", "desc", "重复");
        tile(main, R.string.manager);
        ManageActivity todo = follow(main, ManageActivity.class);
        row(todo, R.id.rvTodolist, 0);
        refundDoActivity first = follow(todo, refundDoActivity.class);
        await(() -> text(first, R.id.tvRefundMoneyA).equals("5.0"));
        tap(first, "同意");
        // Both 同意 and 驳回 ask for confirmation, which the positive button gives here.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("审核通过: 款项已经退还！", awaitDialog("审核通过"));
        tap(first, "打印小票");
        assertTrue(Terminal.paper.toString(), Terminal.paper.indexOf("本单退款：5.0") >= 0);
        row(todo, R.id.rvTodolist, 1);
        refundDoActivity second = follow(todo, refundDoActivity.class);
        await(() -> text(second, R.id.tvRefundMoneyA).equals("3.0"));
        tap(second, "驳回");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("操作成功: 退款申请已经驳回！", awaitDialog("操作成功"));
        // With both requests handled, the to-do list is empty, and refund_max is 30 − 5 = 25, so
        // only the approved refund counts.
        assertEquals(0, api("refund_todo").getJSONArray("data").length());
        assertEquals(25, api("orders/" + id).getJSONObject("data").getDouble("refund_max"), 0.001);
        server.stop();
        for (String button : new String[]{"同意", "驳回"}) {
            tap(second, button);
            press(AlertDialog.BUTTON_POSITIVE);
            awaitDialog("请求失败");
            ShadowDialog.getLatestDialog().dismiss();
        }
        Robolectric.buildActivity(ManageActivity.class).setup();
        awaitDialog("请求失败");
    }

    @Test
    public void refundDetailAsksAFurtherRefund() throws Exception {
        login("V1");
        String depositId = paid("40.00", WX_CODE, true);
        api("consume", "id", depositId, "money", "25", "desc", "房费");
        // Consuming 25 of a 40.00 deposit yields the test's only refund record, shown as 15.0 = 40
        // − 25. The query from 0 to Long.MAX_VALUE covers every record.
        String refundId = api("cashierRecord?from=0&to=" + Long.MAX_VALUE).getJSONObject("data")
                .getJSONArray("refundObjectList").getJSONObject(0).getString("id");
        refundInfoActivity refund = Robolectric.buildActivity(refundInfoActivity.class,
                new Intent().putExtra("id", refundId)).setup().get();
        await(() -> text(refund, R.id.tvRefundMoneyA).equals("15.0"));
        tap(refund, "退款");
        fill("5", "找零");
        assertEquals("提交成功: 退款申请已经提交！", awaitDialog("提交成功"));
        // refund_max reads 20 after the further 5 is asked for.
        assertEquals(20, api("orders/" + depositId).getJSONObject("data").getDouble("refund_max"), 0.001);
        server.stop();
        tap(refund, "退款");
        fill("5", "找零");
        awaitDialog("请求失败");
        ShadowDialog.getLatestDialog().dismiss();
        Robolectric.buildActivity(refundInfoActivity.class, new Intent().putExtra("id", refundId)).setup();
        awaitDialog("请求失败");
    }

    @Test
    public void settingsKeepTheFrontCamera() {
        MainActivity main = login("V1");
        tile(main, R.string.setting);
        SettingActivity settings = follow(main, SettingActivity.class);
        ((Switch) settings.findViewById(R.id.switchCamera)).setChecked(true);
        tap(settings, "保存");
        assertEquals("保存成功: 参数设置已经生效！", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming closes settings, and the choice is kept both on the application and under
        // frontCamera in the push_agent preferences.
        assertTrue(settings.isFinishing());
        assertTrue(app().frontCamera);
        assertTrue(app().getSharedPreferences(app().getString(R.string.push_agent), Context.MODE_PRIVATE)
                .getBoolean("frontCamera", false));
    }

    @Test
    public void orderQueryByDateOpensAnOrder() throws Exception {
        login("V1");
        String id = paid("9.90", WX_CODE, false);
        // This screen is built directly rather than from a tile; the 9.90 payment shows as 9.9 on
        // the order it opens.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        tap(records, "查询");
        row(records, R.id.orders_rv, 0);
        orderActivity order = follow(records, orderActivity.class);
        await(() -> text(order, R.id.tvMoney).equals("9.9"));
        assertEquals(id, order.getIntent().getStringExtra("id"));
        shownAfterAnExpiredSession(records, R.id.orders_rv);
    }

    @Test
    public void refundQueryByDateAndKeyOpensARefund() throws Exception {
        login("V1");
        // Two reversals, one for each code. Typing 微信 into tv_orders_no2 filters the list, so row
        // 0 is the 6.00 one.
        api("reverse", "id", paid("6.00", WX_CODE, true), "desc", "");
        api("reverse", "id", paid("7.00", ALI_CODE, false), "desc", "");
        refundRecordActivity records = Robolectric.buildActivity(refundRecordActivity.class).setup().get();
        type(records, R.id.tv_orders_no2, "微信");
        tap(records, "查询");
        row(records, R.id.orders_rv, 0);
        refundInfoActivity refund = follow(records, refundInfoActivity.class);
        await(() -> text(refund, R.id.tvRefundMoneyA).equals("6.0"));
        server.stop();
        tap(records, "查询");
        awaitDialog("请求失败");
    }

    @Test
    public void refundFormScreenShowsItsForm() {
        // Only start is needed: the refund form screen shows its fields without a login.
        start("V1");
        RefundActivity form = Robolectric.buildActivity(RefundActivity.class).setup().get();
        assertEquals("退款申请", text(form, R.id.tv_toolbar_title));
        assertNotNull(form.findViewById(R.id.etMoney));
        assertNotNull(form.findViewById(R.id.tv_max_refund));
    }
}
