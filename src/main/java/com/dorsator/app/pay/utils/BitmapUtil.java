/*
 * Turns a string into a black-and-white barcode or QR code bitmap using ZXing. codeType selects
 * one of ten formats. The hints set GBK character encoding and the highest error-correction level,
 * and the encoded bit matrix is copied pixel by pixel into an RGB_565 bitmap of the requested
 * width and height.
 */
package com.dorsator.app.pay.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class BitmapUtil {
    /**
     * Returns null for null or empty content or when encoding fails; width and height are in
     * pixels.
     */
    public static Bitmap generateBitmap(String content, int codeType, int width ,int height) {
        if(content == null || content.equals("")){
            return null;
        }
        // codeType 0 to 9 each map to a fixed format; for example, 8 gives CODE_128. Any other
        // value, including a negative one, takes the final branch.
        BarcodeFormat format;
        if(codeType == 0){
            format = BarcodeFormat.UPC_A;
        }
        else if(codeType == 1){
            format = BarcodeFormat.UPC_E;
        }
        else if(codeType == 2){
            format = BarcodeFormat.EAN_13;
        }
        else if(codeType == 3){
            format = BarcodeFormat.EAN_8;
        }
        else if(codeType == 4){
            format = BarcodeFormat.CODE_39;
        }
        else if(codeType == 5){
            format = BarcodeFormat.ITF;
        }
        else if(codeType == 6){
            format = BarcodeFormat.CODABAR;
        }
        else if(codeType == 7){
            format = BarcodeFormat.CODE_93;
        }
        else if(codeType == 8){
            format = BarcodeFormat.CODE_128;
        }
        else if(codeType == 9){
            format = BarcodeFormat.QR_CODE;
        }
        else {
            // unknown types fall back to a square QR code
            format = BarcodeFormat.QR_CODE;
            height = width;
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "GBK");
        // 设置二维码的容错性
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 高级别
        BitMatrix matrix = null;
        try {
            // If the writer rejects the content for the chosen format with a WriterException, the
            // method returns null instead of a bitmap.
            matrix = multiFormatWriter.encode(content, format, width, height,
                    hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // 二维矩阵转为一维像素数组(一直横着排)
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // A set bit becomes 0x00000000. RGB_565 has no alpha channel, so this draws
                    // black, and unset bits draw white.
                    pixels[y * width + x] = 0x00000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        // 生成二维码图片的格式，使用RGB_565

        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);


        return bitmap;
    }

}
