/*
 * Static helpers that turn text into numbers, returning the caller's default for null, empty or
 * unparsable input; for example, StringToInt("12a", 5) gives 5.
 */
package com.dorsator.app.pay;

import android.text.TextUtils;

public class ConvertUtil {
    public static float StringToFloat(String input, float def) {
        if(TextUtils.isEmpty(input)) return def;
        try {
            return Float.parseFloat(input);
        }catch (Exception e){
            return def;
        }
    }
    public static double StringToDouble(String input, double def) {
        if(TextUtils.isEmpty(input)) return def;
        try {
            return Double.parseDouble(input);
        }catch (Exception e){
            return def;
        }
    }

    public static int StringToInt(String input, int def) {
        if(TextUtils.isEmpty(input)) return def;
        try {
            return Integer.parseInt(input);
        }catch (Exception e){
            return def;
        }
    }

    /**
     * Accepts only ASCII digits; an empty string returns true and null throws.
     */
    public static boolean isNum(String input)
    {
        for(int i = 0;i < input.length();i++)
        {
            if('0' <= input.charAt(i) && input.charAt(i) <= '9')
                continue;
            return false;
        }
        return true;
    }


}
