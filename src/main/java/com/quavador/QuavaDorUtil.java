/*
 * Static helpers. One detects error replies in JSON text, two report available and total storage
 * as text for the data directory and external storage, and two wrap JSONObject put and remove,
 * printing any exception instead of passing it on.
 */
package com.quavador;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuavaDorUtil {
    /**
     * 判断是否是错误的返回结果
     * 
     * @param inputText
     *            json格式字符串
     * @return 是否包含errid字段
     */
    public static boolean isErrorResponse(String inputText) {
        if (TextUtils.isEmpty(inputText))
            return false;
        // Lowercasing makes key matching case-insensitive, so "ErrId" also counts; values are
        // lowercased too.
        String text = inputText.toLowerCase(Locale.ENGLISH);
        try {
            JSONObject root = null;
            if (!TextUtils.isEmpty(text)) {
                root = new JSONObject(text);
                // A reply is an error when the top level has errid or error, or when a nested
                // result object has errid or errorid. Unparseable text falls to the catch and
                // counts as no error.
                if (root.has("errid") || root.has("error")) {
                    return true;
                } else {
                    JSONObject result = root.optJSONObject("result");
                    return result != null
                            && (result.has("errid") || result.has("errorid"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the number and its unit separately. Division is integer, so 5000000 bytes becomes
     * 4882 KB and then 4 MB, giving {"4", "MB"}, while sizes under 1024 keep an empty suffix.
     * Grouping separators follow the default locale.
     */
    private static String[] formatSize(long size) {
        String suffix = "";
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        DecimalFormat formatter = new DecimalFormat();
        formatter.setGroupingSize(3);
        return new String[]{formatter.format(size), suffix};
    }

    public static String getRomInfo() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // Block count times block size gives bytes, shown as available/total.
        String[] total = formatSize(totalBlocks * blockSize);
        String[] available = formatSize(availableBlocks * blockSize);
        return "ROM " + available[0] + available[1] + "/" + total[0] + total[1];
    }

    public static String getSdCardInfo() {
        String state = Environment.getExternalStorageState();
        File path = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            String[] total = formatSize(totalBlocks * blockSize);
            String[] available = formatSize(availableBlocks * blockSize);
            return "SD " + available[0] + available[1] + "/" + total[0] + total[1];
        } else {
            // Any state other than mounted, including mounted read-only, gives this fixed text.
            return "SD CARD 已删除";
        }
    }

    /**
     * A failed put is printed and ignored, leaving the object unchanged for that key.
     */
    public static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeJson(JSONObject json, String key) {
        try {
            json.remove(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
