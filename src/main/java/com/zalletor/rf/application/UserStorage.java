/*
 * Persists two strings, a gateway ID and a UDP IP address, in one private SharedPreferences file,
 * each under its own key, and reads them back. Each save writes synchronously with commit(), and
 * each read returns null when the key was never saved.
 */
package com.zalletor.rf.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserStorage {
    private static final String TAG = UserStorage.class.getSimpleName();

    /**
     * The commit() result is only logged, so a caller cannot learn whether the write reached disk.
     * A later save overwrites the previous value under the same key.
     */
    public static void saveGatewayId(Context context, String gatewayId) {
        Log.d(TAG, "saveGatewayId()-gatewayId=" + gatewayId);
        SharedPreferences sp = context.getSharedPreferences("ORVIBO",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("GATEWAYID", gatewayId);
        Log.d(TAG, "是否保存成功：" + editor.commit());
    }

    public static String getGatewayId(Context context) {
        Log.e(TAG, "getGatewayId()-context=" + context);
        SharedPreferences sp = context.getSharedPreferences("ORVIBO",
                Context.MODE_PRIVATE);
        Log.e(TAG, "getGatewayId()-sp=" + sp);
        return sp != null ? sp.getString("GATEWAYID", null) : null;
    }


    public static void saveUdpIp(Context context, String udpIp) {
        Log.d(TAG, "saveUdpIp()-udpIp=" + udpIp);
        SharedPreferences sp = context.getSharedPreferences("ORVIBO",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UDPIP", udpIp);
        Log.d(TAG, "是否保存成功：" + editor.commit());
    }

    /**
     * Unlike getGatewayId, an exception while opening the preferences is printed and swallowed.
     * That leaves sp null, so the method returns null instead of throwing.
     */
    public static String getUdpIp(Context context) {
        Log.e(TAG, "getUdpIp()-context=" + context);
        SharedPreferences sp = null;
        try {
            sp = context.getSharedPreferences("ORVIBO",
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "getUdpIp()-sp=" + sp);
        return sp != null ? sp.getString("UDPIP", null) : null;
    }
}
