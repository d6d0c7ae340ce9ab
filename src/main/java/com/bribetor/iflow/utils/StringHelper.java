/*
 * Text checks used for login state and phone number entry.
 */
package com.bribetor.iflow.utils;

public class StringHelper {

    /**
     * null、空白及文本"null"均视为空
     */
    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0 && !str.equals("null");
    }

    /**
     * 11位中国电信手机号码
     */
    public static boolean phoneCheck(String mdn) {
        // Whole-string match: "18912340001" passes, "13812345678" fails on its prefix, and a
        // 10-digit number fails on length.
        return mdn != null && mdn.matches("(133|149|153|173|177|180|181|189|199)\\d{8}");
    }
}
