/*
 * Holds static helpers with no state beyond constant tables. They decode a two-byte signed float
 * from device data, format bytes as hex or as a serial string, and build temp-file names. They
 * also map level and icon numbers to labels and drawables, and make SHA-1 hex digests. Small
 * SharedPreferences save/get pairs share a key per setting, so each pair must keep using the same
 * key string. Another helper restarts the app through AlarmManager.
 */
package net.zenvevan.ifamily.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import net.zenvevan.ifamily.R;
import net.zenvevan.ifamily.SplashActivity;

public class MyUtil {

    private static final char[] AtoF = new char[]{'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Maps a value 0–35 to a digit or uppercase letter; bytesToSerialNum uses it, and only these
     * 36 indices are valid.
     */
    static final char[] serialNums = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Index 0 is the empty label; getDoctorLevel sends any level past the end back to 0.
     */
    public static final String DOCTOR_LEVELS[] = {"", "主治", "副主任", "正主任"};
    /**
     * Indices 0 and 1 are empty labels; getServiceType clamps larger values to the last entry.
     */
    public static final String SERVICE_LEVELS[] = {"", "", "银卡", "金卡", "钻石卡", "VIP卡"};
    /**
     * Indexed by the icon number; with 7 entries only 0–6 resolve in getDoctorIconId.
     */
    public static final int DOCTOR_HEAD_ICON_IDS[] = {
            R.mipmap.head0,
            R.mipmap.head1,
            R.mipmap.head2,
            R.mipmap.head3,
            R.mipmap.head5,
            R.mipmap.head6,
            R.mipmap.head7};
    /**
     * Indexed by the icon number; with 11 entries only 0–10 resolve in getUserIconId.
     */
    public static final int USER_HEAD_ICON_IDS[] = {
            R.mipmap.head200,
            R.mipmap.head201,
            R.mipmap.head202,
            R.mipmap.head203,
            R.mipmap.head204,
            R.mipmap.head205,
            R.mipmap.head206,
            R.mipmap.head207,
            R.mipmap.head208,
            R.mipmap.head209,
            R.mipmap.head210,
    };

    /**
     * Masks the sign extension, so e.g. (byte)0xF0 gives 240, not -16.
     */
    public static int ToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Any length other than 2, including empty, yields 0 instead of an error.
     */
    public static float ToSFloat(byte[] bytes) {
        if (bytes.length != 2)
            return 0;
        return ToSFloat(bytes[0], bytes[1]);
    }

    /**
     * Reads the low size bits as two's complement, where 1 << size - 1 means 1 << (size - 1); e.g.
     * (0xFFF, 12) has bit 11 set and gives -(2048 - 2047) = -1, and (0x800, 12) gives -2048.
     */
    public static int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }

    /**
     * The mantissa is a signed 12-bit value from the low byte plus the high byte's low nibble, and
     * the exponent is the high nibble as signed 4 bits. E.g. low 0x72 and high 0xF0 give mantissa
     * 114 and exponent 15, which becomes -1, so the result is 11.4.
     */
    public static float ToSFloat(byte low, byte high) {
        int mantissa = unsignedToSigned(ToInt(low) + ((ToInt(high) & 0x0F) << 8), 12);
        int exponent = unsignedToSigned(ToInt(high) >> 4, 4);
        return (float) (mantissa * Math.pow(10, exponent));
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, bytes.length);
    }

    /**
     * Writes "0x" then two uppercase hex digits per byte, high nibble first; e.g. {0x1A,
     * (byte)0xFF} gives "0x1AFF". byteNum must not exceed bytes.length, and 0 gives "0x".
     */
    public static String bytesToHexString(byte[] bytes, int byteNum) {
        char[] chars = new char[byteNum * 2 + 2];
        chars[0] = '0';
        chars[1] = 'x';
        for (int index = 0; index < byteNum; index++) {
            int byte2;
            byte2 = bytes[index] & 0x0f;
            chars[index * 2 + 3] = AtoF[byte2];
            // The & 0x0f drops the sign bits that >> copies in for negative bytes.
            byte2 = (bytes[index] >> 4) & 0x0f;
            chars[index * 2 + 2] = AtoF[byte2];
        }
        return new String(chars);
    }

    public static String byteToHexString(byte oneByte) {
        char[] chars = new char[4];
        chars[0] = '0';
        chars[1] = 'x';
        int byte2 = oneByte & 0x0f;
        chars[3] = AtoF[byte2];
        byte2 = (oneByte >> 4) & 0x0f;
        chars[2] = AtoF[byte2];
        return new String(chars);
    }

    /**
     * Falls back to the current directory "." when the java.io.tmpdir property is unset.
     */
    public static String getTmpDir() {
        return System.getProperty("java.io.tmpdir", ".");
    }

    public static String createMsgThumbnailFileName(int msgId) {
        return getTmpDir() + "/" + "ignThumb" + msgId + ".png";
    }

    public static String createMsgAudioFileName(int msgId) {
        return getTmpDir() + "/" + "zenvevan" + msgId + ".3gp";
    }

    public static String getMemberCacheFileName(int familyId) {
        return getTmpDir() + "/" + "zenvevanMsg" + familyId + ".json";
    }

    /**
     * Unlike the other name builders this adds no extension.
     */
    public static String createMsgPhotoFileName(int msgId) {
        return getTmpDir() + "/" + "ignPhoto" + msgId;
    }

    /**
     * The id must name a view of the cast type in the activity's current layout, or the cast or
     * setText fails.
     */
    public static void setTextView(Activity activity, int id, String text) {
        TextView textView = (TextView) activity.findViewById(id);
        textView.setText(text);
    }

    public static void setTextEdit(Activity activity, int id, String text) {
        EditText view = (EditText) activity.findViewById(id);
        view.setText(text);
    }

    public static void setIcon(Activity activity, int id, int iconId) {
        ImageView imageView = (ImageView) activity.findViewById(id);
        imageView.setImageResource(iconId);
    }

    public static String getDoctorLevel(int level) {
        if (level >= DOCTOR_LEVELS.length) level = 0;
        return DOCTOR_LEVELS[level];
    }

    /**
     * Returns 0 instead of a resource id when the icon number is past the table; a negative number
     * throws.
     */
    public static int getDoctorIconId(int icon) {
        int id = 0;
        if (icon < DOCTOR_HEAD_ICON_IDS.length) id = DOCTOR_HEAD_ICON_IDS[icon];

        return id;
    }

    public static int getUserIconId(int icon) {
        int id = 0;
        if (icon < USER_HEAD_ICON_IDS.length)
            id = USER_HEAD_ICON_IDS[icon];

        return id;
    }

    /**
     * Accepts exactly 11 characters that parse to a long from 10000000000 to 99999999999. E.g.
     * "12345678901" passes, but "01234567890" parses to 1234567890, which is below the range, so a
     * leading zero fails.
     */
    public static boolean isCellphone(String number) {
        if (number.length() != 11)
            return false;
        try {
            long num = Long.valueOf(number).longValue();
            if (num >= 10000000000L && num <= 99999999999L)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Values past the table are clamped to the last label, e.g. 9 becomes 5; a negative level
     * throws.
     */
    public static String getServiceType(int serviceLevel) {
        int level = serviceLevel;
        if (level >= SERVICE_LEVELS.length) level = SERVICE_LEVELS.length - 1;
        return SERVICE_LEVELS[level];
    }

    public static String sha1(String input) {
        // Null or empty input gives null instead of the digest of an empty string.
        if(input==null || input.length()==0) return null;
        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        // 用來將位元輸出為16進位
        try {
            // Hashes the platform's default-charset bytes and yields 40 lowercase hex characters;
            // any exception, such as a missing algorithm, gives null.
            MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
            mdTemp.update(input.getBytes());
            byte[] md = mdTemp.digest();
            int j = md.length;
            char[] buf = new char[j*2];
            int k = 0; // 指向buf儲存格的索引
            for (int i = 0; i < j; i++) { // 轉換密碼為16進位的ASCII碼
                byte b = md[i];
                buf[k++] = hexDigits [b>>>4 & 0xf]; // 取出字元的高4位 並轉換為16進位
                buf[k++] = hexDigits [b & 0xf]; // 取出字元的低4位 並轉換為16進位
            }
            return new String(buf);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The password is always removed, but the user name is kept when the password is being
     * changed; commit writes synchronously.
     */
    public static void deleteLogin(Context context, boolean isChangePassword) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if(!isChangePassword) editor.remove("user_name");
        editor.remove("password");
        editor.commit();
    }

    /**
     * Uses bytes from index 5 up to but not including the last byte, each as an index into
     * serialNums. E.g. a length-8 array with 1 and 10 at indices 5 and 6 gives "1A". Any value
     * above 35, including negative bytes masked to 128–255, gives "".
     */
    public static String bytesToSerialNum(byte[] data) {
        String serialNum = "";
        for (int index = 5; index < data.length - 1; index++) {
            int idx = data[index] & 0xff;
            if (idx > 35) {
                serialNum = "";
                break;
            }
            serialNum += serialNums[idx];
        }
        return serialNum;
    }

    /**
     * Skips the first 4 and the last 2 bytes and turns each remaining byte directly into a char;
     * arrays of 6 or fewer bytes give "".
     */
    public static String bpBytesToSerialNo(byte[] data) {
        String serialNum = "";
        for (int index = 4; index < data.length - 2; index++) {
            serialNum += (char)data[index];
        }
        return serialNum;
    }

    public static void saveEkgUploadPending(Activity activity, boolean pending) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ekg_data_upload_pending", pending);
        editor.commit();
    }

    public static boolean getEkgUploadPending(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to false when nothing has been saved yet.
        return settings.getBoolean("ekg_data_upload_pending", false);

    }

    /**
     * isEkg chooses between two separate keys, so the EKG and BP reminders are stored
     * independently.
     */
    public static void saveNoDeviceReminder(Activity activity, boolean isEkg, boolean remind) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = "add_bp_reminder_cache";
        if(isEkg) preferenceKey = "add_ekg_reminder_cache";
        editor.putBoolean(preferenceKey, remind);
        editor.commit();
    }

    public static boolean getNoDeviceReminder(Activity activity, boolean isEkg) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String preferenceKey = "add_bp_reminder_cache";
        if(isEkg) preferenceKey = "add_ekg_reminder_cache";
        return settings.getBoolean(preferenceKey, false);

    }

    public static void saveIsTwoIntervals(Activity activity, boolean isTwoIntervals) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_two_intervals_cache", isTwoIntervals);
        editor.commit();
    }

    public static boolean getIsTwoIntervals(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Unlike the other flags this defaults to true when nothing has been saved.
        return settings.getBoolean("is_two_intervals_cache", true);

    }

    public static void saveIgnoreVersion(Activity activity, int ignoreVersion) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ignore_version_cache", ignoreVersion);
        editor.commit();
    }

    public static int getIgnoreVersion(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns -1 when nothing has been saved.
        return settings.getInt("ignore_version_cache",  -1);
    }

    /**
     * Schedules SplashActivity about 100 ms ahead through AlarmManager and then finishes the
     * caller. FLAG_CANCEL_CURRENT with a fixed request code replaces any restart still pending
     * from an earlier call.
     */
    public static void restartApp(Activity activity) {
        Log.d("Restart", "from "+ activity.getLocalClassName());
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, pIntent);
        activity.finish();
    }

    /**
     * Encodes the bitmap as PNG, whose lossless format ignores the quality argument; when
     * needRecycle is true the bitmap is recycled after compressing and must not be used again.
     */
    public static byte[] bmpToByteArray( final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
