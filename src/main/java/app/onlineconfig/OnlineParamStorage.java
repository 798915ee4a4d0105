/*
 * Static helpers for persisting online parameters. encrypt prefixes the channel name to AES
 * ciphertext, and decryptIfPrefixed strips that prefix and decrypts, so values without the prefix
 * pass through unchanged. The file helpers read and write the app-private files directory through
 * Context. parseJsonToMap turns JSON into a map and never returns null. Two logging methods write
 * under separate debug tags.
 */
package app.onlineconfig;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ChannelUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import cipher.CipherKeyProvider;

class OnlineParamStorage {
    private static final String key = CipherKeyProvider.decode(new byte[]{}, new byte[]{});

    /**
     * The result is channel + ciphertext; for example, channel "abc" and ciphertext "XYZ" give
     * "abcXYZ", which decryptIfPrefixed reverses by stripping "abc".
     */
    public static String encrypt(String str) {
        String channelStr = ChannelUtil.getInstance().getChannel();
        String encryptSt = AesCipherUtil.encryptText(str, key);
        return channelStr + encryptSt;
    }

    public static String decrypt(String str) {
        return AesCipherUtil.decryptText(str, key, "0000000000000000");
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    public static boolean fileExists(Context context, String fileName) {
        File f = new File(context.getFilesDir(), fileName);
        return f.exists();
    }

    /**
     * MODE_PRIVATE replaces any existing file, and the bytes use the platform default charset; on
     * a write error the partly written file is deleted, so later reads find no file rather than
     * truncated content.
     */
    public static void writeFile(Context context, String fileName, String content) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // 写入字符串内容到文件中
            fileOutputStream.write(content.getBytes());
        } catch (Exception e) {
            // 写入异常时，删除文件
            deleteFile(context, fileName);
            e.printStackTrace();
        } finally {
            // 关闭文件输出流
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "" when the file is missing, since that error is an IOException caught below; lines
     * are joined without separators, so lines "a" and "b" read back as "ab".
     */
    public static String readFile(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fileInputStream = null;
        try {
//            通过openFileInput方法以字节流形式读取文件
            fileInputStream = context.openFileInput(fileName);
//            字节流转为字符流，字符流转为缓冲字符流
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
//            读取文件中所有行并加入到stringBuilder中
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    public static void logOnlineParam(String msg) {
        AppLogger.debug("COM-NewOnlineParams", msg);
    }

    public static void logGameCallback(String msg) {
        AppLogger.debug("COM-NewOnlineParams_gameCallback", msg);
    }

    public static String decryptIfPrefixed(String value) {
        String channel = ChannelUtil.getInstance().getChannel();
        // Empty values and values without the channel prefix are returned as given.
        if (!TextUtils.isEmpty(value) && value.startsWith(channel)) {
            String encrypted = value.substring(channel.length());
            return decrypt(encrypted);
        }
        return value;
    }

    public static Map<String, Object> parseJsonToMap(String json) {
        Map<String, Object> configMap = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return configMap;
        }
        try {
            Gson gson = new Gson();
            // With Map<String, Object>, Gson turns JSON numbers into Double and nested objects
            // into maps.
            configMap = gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
            // Gson yields null for input such as "null", so callers still get an empty map.
            if (configMap == null) {
                configMap = new HashMap<>();
            }
        } catch (Exception e) {
            logOnlineParam("JSON转ObjectMap失败: " + e.getMessage());
            configMap = new HashMap<>();
        }
        return configMap;
    }
}
