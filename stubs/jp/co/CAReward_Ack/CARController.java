// Stand-in for the CA Reward ad-tracking SDK (not the real SDK): it keeps the fields the project
// sets and logs each notice, as no tracking server is reached from here.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARController
{
    private static final String TAG = "CARController";

    public static String appkey;
    public static String cid;
    public static String pid;
    public static boolean mcwait;
    public static int nor;
    public static String cpi;
    public static boolean analytics;
    public static String ext_track;

    public static void notifyAppLaunch(Context context, Intent intent) {
        Log.i(TAG, "notifyAppLaunch appkey=" + appkey + " cid=" + cid + " pid=" + pid + " nor=" + nor
                + " cpi=" + cpi + " mcwait=" + mcwait + " ext_track=" + ext_track
                + " data=" + intent.getData());
    }

    public static void notifyAnalyticsStart(Context context) {
        Log.i(TAG, "notifyAnalyticsStart analytics=" + analytics);
    }
}
