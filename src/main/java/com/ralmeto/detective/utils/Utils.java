package com.ralmeto.detective.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The device language code, sent to the server as code=.
     */
    public static String lang() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isGoodJson(String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() || element.isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Unix seconds as a date and time.
     */
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time * 1000));
    }

    /**
     * The option letter: 0 is A, 1 is B.
     */
    public static String getCode(int index) {
        return String.valueOf((char) ('A' + index));
    }
}
