// Stand-in for the preference helper of an outside ad SDK wrapper that no reachable registry
// serves. It reads the same "share_data" preferences file the app's SharedPreferencesUtils writes.
package com.xiamenafujia.gromore;

import android.content.Context;

public class SPUtils {

    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object defaultObject) {
        Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? defaultObject : value;
    }
}
