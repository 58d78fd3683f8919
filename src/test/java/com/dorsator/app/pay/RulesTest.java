/*
 * Checks single rules the larger tests depend on, each against fixed inputs. They cover amount
 * entry on both keypad screens and the fallback values of ConvertUtil. They also cover URL
 * building, date parsing, pay-type names and the sizes and pixels of the bitmaps BitmapUtil draws.
 */
package com.dorsator.app.pay;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorsator.app.pay.utils.BitmapUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: amount entry, parsing, URLs, dates, pay type names, codes. */
public class RulesTest extends AppTest {
    @Test
    public void bothKeypadsEnterAmountsTheSameWay() {
        // Brings the app up on V1 before the keypad screens are built. The ConvertUtil and
        // BitmapUtil tests do without it.
        start("V1");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(QrcodeActivity.class, receiverActivity.class)) {
            Activity pad = Robolectric.buildActivity(screen).setup().get();
            keys(pad, "12.345");
            // Keys 1, 2, ., 3, 4 give 12.34, then 5 replaces the 4, giving 12.35.
            assertEquals("a third decimal replaces the second", "12.35", text(pad, R.id.tv_money));
            keys(pad, "←");
            // One backspace removes the last decimal, and the shown value is padded back to two
            // places.
            assertEquals("12.30", text(pad, R.id.tv_money));
            keys(pad, "←←←←←←←");
            // More backspaces than digits leave 0.00 rather than failing.
            assertEquals("0.00", text(pad, R.id.tv_money));
            keys(pad, ".05");
            assertEquals("0.05", text(pad, R.id.tv_money));
            // After clearing, 1 . 5 . 2 gives 1.52, because the second point is dropped.
            keys(pad, "←←←←1.5.2");
            assertEquals("a second point is ignored", "1.52", text(pad, R.id.tv_money));
            // A fresh screen, so the length limit is tested from empty.
            pad = Robolectric.buildActivity(screen).setup().get();
            keys(pad, "1000009");
            // 100000 is accepted, and the following 0 and 9 would pass the limit, so both are
            // dropped.
            assertEquals("no digit past 100000", "100000.00", text(pad, R.id.tv_money));
        }
    }

    @Test
    public void convertUtilFallsBackToTheDefault() {
        assertEquals(12.5f, ConvertUtil.StringToFloat("12.5", 0), 0);
        // An empty string and, below, a null or non-numeric string all give the supplied default
        // instead of throwing.
        assertEquals(3f, ConvertUtil.StringToFloat("", 3), 0);
        assertEquals(4.0, ConvertUtil.StringToDouble("x", 4), 0);
        assertEquals(7, ConvertUtil.StringToInt("7", 0));
        assertEquals(5, ConvertUtil.StringToInt(null, 5));
        assertTrue(ConvertUtil.isNum("0123"));
        // isNum accepts only digits, so a sign or a point fails it while a leading zero passes.
        assertFalse(ConvertUtil.isNum("-1.5"));
    }

    @Test
    public void urlsDatesAndPayTypeNames() {
        start("V1");
        // The base is loopback on port 8686, the port PayServer listens on. An empty query adds no
        // "?".
        assertEquals("http://127.0.0.1:8686/api/login", app().getUrl("login", ""));
        assertEquals("http://127.0.0.1:8686/api/orders?start=a", app().getUrl("orders", "start=a"));
        Calendar c = Calendar.getInstance();
        c.setTime(PayApp.strToDateLong("2026-12-17 08:05:09"));
        assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(9, c.get(Calendar.SECOND));
        // A date without a time part gives null rather than an exception.
        assertNull(PayApp.strToDateLong("2026-12-17"));
        assertEquals("微信", PayApp.getPayTypeName("wx"));
        assertEquals("支付宝", PayApp.getPayTypeName("alipay"));
        assertEquals("POS机", PayApp.getPayTypeName("pos"));
        // Any type besides wx, alipay and pos is named as cash.
        assertEquals("现金", PayApp.getPayTypeName("other"));
    }

    @Test
    public void bitmapUtilDrawsQrAndBarCodes() {
        Bitmap qr = BitmapUtil.generateBitmap("weixin://wxpay/bizpayurl?pr=1", 9, 512, 512);
        assertEquals(512, qr.getWidth());
        // The top-left pixel is white, so the code has a light margin.
        assertEquals(0xFFFFFF, qr.getPixel(0, 0) & 0xFFFFFF);
        boolean black = false;
        // Walks the diagonal in steps of 4 until a black pixel is found. The corner finder pattern
        // of a QR code lies on that diagonal.
        for (int x = 0; x < 512 && !black; x += 4) black = (qr.getPixel(x, x) & 0xFFFFFF) == 0;
        assertTrue("the finder pattern on the diagonal", black);
        Bitmap bar = BitmapUtil.generateBitmap("12345678", 8, 400, 80);
        assertEquals(80, bar.getHeight());
        // The type 42 is not one BitmapUtil knows, so it draws a QR code. Its height then equals
        // the 300 width, not the 80 that was asked for.
        assertEquals("unknown types give a square QR code", 300, BitmapUtil.generateBitmap("x", 42, 300, 80).getHeight());
        // Empty content gives null instead of a bitmap.
        assertNull(BitmapUtil.generateBitmap("", 9, 100, 100));
    }
}
