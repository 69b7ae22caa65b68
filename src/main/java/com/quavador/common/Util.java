/*
 * Groups independent static helpers. They decode text, convert and measure 16-bit audio, copy
 * assets into the app's files dir/res folder, and read device identifiers. Each identifier lookup
 * catches its own failures, logs a warning and returns "" or a fallback, so callers never have to
 * handle exceptions from them.
 */
package com.quavador.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers: text, audio samples, the resource folder and device identifiers.
 */
public final class Util {

    private static final String TAG = "Util";

    /** The folder under the app's files dir that assets are copied into. */
    private static final String RESOURCE_FOLDER = "res";

    /** What Android returns in place of a MAC address it will not give out. */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    private Util() {
    }

    /** Decodes bytes as UTF-8; null gives "". */
    public static String newUTF8String(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The folder assets are copied into (files dir/res), created when missing. Returns "" without
     * a context.
     */
    public static String getResourceDir(Context context) {
        if (context == null) {
            return "";
        }
        File dir = new File(context.getFilesDir(), RESOURCE_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Same as {@link #copyResource(Context, String, String)} with the asset at the assets root. */
    public static int copyResource(Context context, String name) {
        return copyResource(context, name, null);
    }

    /**
     * Copies the asset assetFolder/name (name alone when assetFolder is empty) to
     * {@link #getResourceDir(Context)}/name, replacing an older copy. An absolute path to an
     * existing file is used where it is and nothing is copied.
     *
     * @return 0 when the resource is in place, -1 when the asset is missing or cannot be copied
     */
    public static int copyResource(Context context, String name, String assetFolder) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        // An absolute name is never copied: for example, "/sdcard/vad.bin" gives 0 if that regular
        // file exists and -1 otherwise.
        File file = new File(name);
        if (file.isAbsolute()) {
            return file.isFile() ? 0 : -1;
        }
        if (context == null) {
            return -1;
        }
        // For example, name "vad.bin" with folder "models" reads asset "models/vad.bin" and writes
        // files/res/vad.bin. A name like "a/b.bin" first creates files/res/a.
        String asset = TextUtils.isEmpty(assetFolder) ? name : assetFolder + "/" + name;
        File target = new File(getResourceDir(context), name);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates any older copy, and try-with-resources closes both streams on
        // success or failure.
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            Logger.warn(TAG, "copy " + asset + " failed: " + e);
            return -1;
        }
    }

    /** Reads 16-bit little-endian samples; a trailing odd byte is ignored. */
    public static short[] toShortArray(byte[] data) {
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked to 0–255 and the high byte keeps its sign. For example,
            // 0x34,0x12 gives 4660 and 0x00,0x80 gives -32768.
            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return samples;
    }

    /**
     * The volume of the samples in dB: 10 * log10(1 + mean square), so 0 for silence and about 90
     * for a full-scale signal.
     */
    public static double calcVolume(short[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short sample : data) {
            // The sum is kept in a double because squares of up to 32768² over many samples would
            // overflow an int.
            sum += (double) sample * sample;
        }
        // For example, constant ±32767 samples give a mean square of about 1.07e9, so 10·log10 of
        // that is about 90.3.
        return 10 * Math.log10(1 + sum / data.length);
    }

    /**
     * Takes the recording channel (the first) out of interleaved 2-channel 16-bit audio.
     */
    public static byte[] getRecChannelData(byte[] data) {
        // Each 4-byte frame holds two 2-byte samples, and the first sample is kept. A trailing
        // partial frame is dropped, so 10 bytes give 2 frames and 4 bytes.
        byte[] channel = new byte[data.length / 4 * 2];
        for (int i = 0, j = 0; j < channel.length; i += 4, j += 2) {
            channel[j] = data[i];
            channel[j + 1] = data[i + 1];
        }
        return channel;
    }

    /** The MAC address of eth0, or "" when there is none. */
    public static String getEthMacAddress() {
        return getMacAddress("eth0");
    }

    /** The Wi-Fi MAC address, from WifiManager or else wlan0; "" when unavailable. */
    @SuppressWarnings("deprecation")
    public static String getWIFIMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // An empty address or the withheld placeholder falls through to reading wlan0
            // directly.
            if (!TextUtils.isEmpty(mac) && !HIDDEN_MAC.equals(mac)) {
                return mac;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "wifi mac: " + e);
        }
        return getMacAddress("wlan0");
    }

    private static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                if (text.length() > 0) {
                    text.append(':');
                }
                // Each byte is written as two lower-case hex digits joined by colons, like
                // "0a:1b:2c:3d:4e:5f".
                text.append(String.format("%02x", b & 0xff));
            }
            // The withheld placeholder counts as no address.
            return HIDDEN_MAC.equals(text.toString()) ? "" : text.toString();
        } catch (Exception e) {
            Logger.warn(TAG, interfaceName + " mac: " + e);
            return "";
        }
    }

    /** The device's IMEI, or "" when it is unavailable or not permitted. */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A missing permission or absent telephony service lands in the catch below or returns
            // null, and either way gives "".
            String imei = telephony == null ? null : telephony.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Logger.warn(TAG, "imei: " + e);
            return "";
        }
    }

    /** The user id sent with requests: the device's ANDROID_ID, or "unknown_user_id". */
    public static String getUserId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID falls back to "unknown_user_id" rather than "".
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "user id: " + e);
        }
        return "unknown_user_id";
    }

    /**
     * The app's external files dir when external storage is mounted, otherwise its files dir;
     * "" without a context.
     */
    public static String getAvaiableExternalDataDir(Context context) {
        if (context == null) {
            return "";
        }
        File dir = null;
        // The external files dir is used only while external storage is mounted. It can still be
        // null, and then the internal files dir is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
