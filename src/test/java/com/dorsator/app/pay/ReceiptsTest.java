/*
 * Checks that each receipt the app offers to print reaches the paper on both terminal models that
 * models() lists. Each test logs in with this run's model and makes payments through paid() or the
 * api() calls. It then opens the screen that offers the ticket, taps its print control and waits
 * in printed() until every expected fragment has appeared in Terminal.paper.
 */
package com.dorsator.app.pay;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;
import java.util.List;

import standin.PayServer;
import standin.Terminal;

import static com.dorsator.app.pay.JobsTest.ALI_CODE;
import static com.dorsator.app.pay.JobsTest.WX_CODE;
import static org.junit.Assert.assertTrue;

/** Each receipt PayApp prints, asked for from its screen, on the V1 and on the N900 printer. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ReceiptsTest extends AppTest {
    /**
     * The model name the runner gave this instance. Every login in this run uses it, so each test
     * runs once per model.
     */
    private final String model;

    public ReceiptsTest(String model) {
        this.model = model;
    }

    /**
     * The name pattern makes each run show its model, so a failure is reported against V1 or N900.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> models() {
        return Arrays.asList(new Object[]{"V1"}, new Object[]{"N900"});
    }

    static void printed(String... lines) {
        // Passes once every fragment occurs somewhere in the accumulated paper text, in any order.
        // A fragment with a line break, such as the net-total lines below, must match those two
        // lines back to back.
        await(() -> Arrays.stream(lines).allMatch(line -> Terminal.paper.indexOf(line) >= 0));
    }

    @Test
    public void ticketFromTheOrder() throws Exception {
        login(model);
        // The false flag makes this a plain payment. The deposit tests below pass true, because
        // consume and reverse only act on a deposit order.
        String id = paid("30.00", WX_CODE, false);
        orderActivity order = JobsTest.order(id);
        tap(order, "打印小票");
        // The bar code line must carry the id that paid() returned, tying the ticket to this
        // order.
        printed("支付凭证", "商户名称：" + PayServer.MERCHANT, "支付方式：微信收款", "交易金额：￥30.00", "[条码 " + id + "]");
    }

    @Test
    public void posPaymentPrintsItsCopiesAfterTheScreenCloses() {
        // Two copies per ticket, so the screen would stay open a long time if it waited for every
        // copy.
        server.copies = 2;
        MainActivity main = login(model);
        tap(main, "扫码收款");
        receiverActivity receiver = follow(main, receiverActivity.class);
        keys(receiver, "7");
        long asked = System.currentTimeMillis();
        tap(receiver, "POS收款");
        await(receiver::isFinishing);
        // Measured from the tap, the screen must close within 5 seconds. Printing the copies
        // therefore has to go on after the screen is gone.
        assertTrue("the screen waits for no copy", System.currentTimeMillis() - asked < 5000);
        // printed() only checks that each fragment is present, so one copy satisfies it.
        printed("支付方式：POS机收款", "交易金额：￥7.00");
    }

    @Test
    public void refundTicketOfAConsumedDeposit() throws Exception {
        login(model);
        // 25 of the 40.00 deposit is consumed, and the other 15 goes back as a finished refund: 40
        // − 25 = 15.
        api("consume", "id", paid("40.00", WX_CODE, true), "money", "25", "desc", "房费");
        // The range from 0 to Long.MAX_VALUE covers every time, and this test makes only one
        // refund, so element 0 is the refund just made.
        String refundId = api("cashierRecord?from=0&to=" + Long.MAX_VALUE).getJSONObject("data")
                .getJSONArray("refundObjectList").getJSONObject(0).getString("id");
        refundInfoActivity refund = Robolectric.buildActivity(refundInfoActivity.class,
                new Intent().putExtra("id", refundId)).setup().get();
        // Waiting for the screen to show the refund amount ensures the data is loaded before
        // printing. The screen shows "15.0" while the ticket below shows it the same way.
        await(() -> text(refund, R.id.tvRefundMoneyA).equals("15.0"));
        tap(refund, "打印小票");
        printed("消费凭证", "消费金额：25.00", "退款金额：15.0", "备注：房费");
    }

    @Test
    public void shiftSummaryFromTheAccountTile() throws Exception {
        MainActivity main = login(model);
        paid("20.00", WX_CODE, false);
        paid("5.00", ALI_CODE, false);
        tile(main, R.string.account);
        // The account tile opens a dialog, and its neutral button prints the shift summary. Two
        // payments give a count of 2 and a total of 20 + 5 = 25.00, split by channel.
        press(AlertDialog.BUTTON_NEUTRAL);
        printed("收银笔数：2", "收银总额：25.00", "收款净额：25.00\n微信：20.00元，支付宝：5.00元");
    }

    @Test
    public void periodTotal() throws Exception {
        MainActivity main = login(model);
        paid("10.00", WX_CODE, false);
        tile(main, R.string.total);
        RecordTotalActivity totals = follow(main, RecordTotalActivity.class);
        tap(totals, "查询");
        row(totals, R.id.orders_rv, 0);
        tap(totals, "打印");
        printed("交易汇总单", "收银员：张三", "收银总额：10.00", "收款净额：10.00\n微信：10.00元，支付宝：0.00元");
    }

    @Test
    public void periodRecord() throws Exception {
        MainActivity main = login(model);
        paid("10.00", WX_CODE, false);
        tile(main, R.string.record);
        RecordListActivity records = follow(main, RecordListActivity.class);
        tap(records, "查询");
        row(records, R.id.orders_rv, 0);
        tap(records, "打印");
        printed("交易汇总", "收银总额：10.00", "微信收款 10.00", "收款净额：10.00\n微信：10.00元，支付宝：0.00元");
    }

    @Test
    public void monthlyPay() throws Exception {
        login(model);
        paid("9.90", WX_CODE, false);
        // Built directly rather than reached through a tile on the main screen.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        tap(records, "查询");
        row(records, R.id.orders_rv, 0);
        tap(records, "打印");
        printed("收银员：张三", "收银笔数：1", "收银总额：9.90", "微信收款 9.90");
    }

    @Test
    public void monthlyRefund() throws Exception {
        login(model);
        // Reverse returns the whole 6.00 at once as a finished refund. That gives one refund of
        // 6.00 and the line "微信撤单退款 -6.00".
        api("reverse", "id", paid("6.00", WX_CODE, true), "desc", "");
        refundRecordActivity records = Robolectric.buildActivity(refundRecordActivity.class).setup().get();
        tap(records, "查询");
        row(records, R.id.orders_rv, 0);
        tap(records, "打印");
        printed("[退款]" + PayServer.MERCHANT, "退款笔数：1", "退款总额：6.00", "微信撤单退款 -6.00");
    }
}
