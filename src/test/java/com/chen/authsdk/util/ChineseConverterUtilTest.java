/*
 * Captures System.out while ChineseConverterUtil.main runs and compares its two printed lines. The
 * stream is restored in finally, and "\r" is stripped so line separators match on any OS.
 */
package com.chen.authsdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class ChineseConverterUtilTest {

    @Test
    public void mainPrintsBothConversions() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ChineseConverterUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("简体转繁体: 簡體字\n繁体转简体: 繁体字\n", printed.toString(StandardCharsets.UTF_8).replace("\r", ""));
    }
}
