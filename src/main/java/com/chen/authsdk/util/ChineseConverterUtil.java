/*
 * Converts Chinese text between simplified and traditional script with HanLP. It can also pick the
 * script from the device's default locale.
 */
package com.chen.authsdk.util;

import com.hankcs.hanlp.HanLP;

import java.util.Locale;

/**
 * 中文简繁体转换工具类
 */
public class ChineseConverterUtil {

    /**
     * 简体转繁体
     *
     * @param simplifiedText 简体字
     * @return 繁体字
     */
    public static String toTraditional(String simplifiedText) {
        return HanLP.convertToTraditionalChinese(simplifiedText);
    }

    /**
     * 繁体转简体
     *
     * @param traditionalText 繁体字
     * @return 简体字
     */
    public static String toSimplified(String traditionalText) {
        return HanLP.convertToSimplifiedChinese(traditionalText);
    }

    /**
     * 根据系统区域返回不同的中文
     *
     * @param simplifiedText 简体字
     * @return 繁体字或简体字
     */
    public static String convertIfTraditional(String simplifiedText) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Only language zh with country TW, HK or MO is converted. For example, zh_CN or en_HK
        // returns the input unchanged.
        if ("zh".equals(language) && (
                "TW".equals(country) ||  // 台灣
                        "HK".equals(country) ||  // 香港
                        "MO".equals(country)     // 澳門
        )) {
            return toTraditional(simplifiedText);
        }
        return simplifiedText;
    }
    
    /**
     * Prints one conversion in each direction as a quick manual check.
     */
    public static void main(String[] args) {
        String traditional = ChineseConverterUtil.toTraditional("简体字");
        System.out.println("简体转繁体: " + traditional);

        String simplified = ChineseConverterUtil.toSimplified("繁體字");
        System.out.println("繁体转简体: " + simplified);
    }
}
