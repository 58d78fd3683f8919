/*
 * Covers the scan paths outside the scanner app, plus the voice. These are the N900's built-in
 * scanner reading an order code or a payment code, and a paired scan gun on the M2 that types a
 * payment code into ScanGunActivity. A code is queued in Terminal.scannerCodes or typed as key
 * events. The test then follows the screens the app opens and checks the order shown, the ticket
 * printed or the text spoken.
 */
package com.dorsator.app.pay;

import android.app.Activity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.Terminal;

import static com.dorsator.app.pay.JobsTest.WX_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scans the app takes besides the Sunmi scanner app (JobsTest), and the voice. */
public class ScanTest extends AppTest {
    @Test
    public void orderCodeFromTheN900Scanner() throws Exception {
        MainActivity main = login("N900");
        String id = paid("30.00", WX_CODE, false);
        // The order id is queued before the barcode tile is tapped, so the scan that tile starts
        // has a code to return.
        Terminal.scannerCodes.add(id);
        tile(main, R.string.barcode);
        // The scan answers asynchronously, so the test waits until the next activity has been
        // started before following it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        orderActivity order = follow(main, orderActivity.class);
        // The order screen shows the amount as "30.0" once the order is loaded.
        await(() -> text(order, R.id.tvMoney).equals("30.0"));
    }

    @Test
    public void paymentCodeFromTheN900ScannerIsChargedAndPrinted() {
        MainActivity main = login("N900");
        tap(main, "扫码收款");
        receiverActivity receiver = follow(main, receiverActivity.class);
        keys(receiver, "3");
        Terminal.scannerCodes.add(WX_CODE);
        long asked = System.currentTimeMillis();
        tap(receiver, "扫码收款");
        await(receiver::isFinishing);
        // As in the POS ticket test, the screen must close within 5 seconds rather than wait for
        // printing.
        assertTrue("the screen waits for no copy", System.currentTimeMillis() - asked < 5000);
        await(() -> Terminal.paper.indexOf("交易金额：￥3.00") >= 0);
        // The spoken amount is "3.0", not the two-decimal form on the ticket.
        assertEquals("收到微信3.0元", shadowOf(app().mTts).getLastSpokenText());
    }

    @Test
    public void scanGunTypesThePaymentCode() {
        MainActivity main = login("M2");
        Terminal.pairScanGun();
        tap(main, "扫码收款");
        receiverActivity receiver = follow(main, receiverActivity.class);
        keys(receiver, "5");
        tap(receiver, "扫码收款");
        ShadowActivity.IntentForResult asked = shadowOf(receiver).peekNextStartedActivityForResult();
        // The receiver asked the gun screen for a result with request code 2. The result is handed
        // back under that same request below.
        assertEquals(2, asked.requestCode);
        Activity gun = Robolectric.buildActivity(ScanGunActivity.class, asked.intent).setup().get();
        KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // The virtual keyboard map turns each character of the code into key events, and Enter
        // then ends the input.
        for (KeyEvent key : keyboard.getEvents(WX_CODE.toCharArray())) gun.dispatchKeyEvent(key);
        gun.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(gun.isFinishing());
        assertEquals(WX_CODE, shadowOf(gun).getResultIntent().getStringExtra("code"));
        // Delivers the gun's result code and intent to the receiver as if the gun screen had
        // returned, which starts the payment.
        shadowOf(receiver).receiveResult(asked.intent, shadowOf(gun).getResultCode(), shadowOf(gun).getResultIntent());
        await(receiver::isFinishing);
        assertEquals("收到微信5.0元", shadowOf(app().mTts).getLastSpokenText());
    }

    @Test
    public void voiceSpeaksChineseOrAsksForAnEngine() {
        start("V1");
        // The voice is set to Chinese as the app starts.
        assertEquals(Locale.CHINA, shadowOf(app().mTts).getCurrentLanguage());
        app().speak("收到微信支付 1.00元！");
        assertEquals("收到微信支付 1.00元！", shadowOf(app().mTts).getLastSpokenText());
        // With the shadow's state reset, onInit(SUCCESS) leads to the toast asking for a speech
        // engine. A success code alone therefore does not mean Chinese speech is available.
        ShadowTextToSpeech.reset();
        app().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("未安装语音引擎，请安装并启用讯飞语音+", ShadowToast.getTextOfLatestToast());
    }
}
