// Stand-in for the Noah ad and reward SDK (not the real SDK): there is no Noah server here, so
// each request is answered at once through the Application that connect was given, with plain
// placeholder views and no points, goods or offers.
package jp.noahapps.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Noah
{
    private static final String TAG = "Noah";
    private static final int OK = 900;
    private static final int FAILED = 901;

    public interface Application {
        void on15minutes();
        void onConnect(int result);
        void onDelete(int result);
        void onGetPoint(int result, int point);
        void onCommit(int result, String action_id);
        void onGUID(int result);
        void onPurchased(int result, List<String> goods_list);
        void onUsedPoint(int result, int point);
        void onBannerView(int result, View view);
        void onReview(int result);
        void onRewardView(int result, View view);
    }

    private static Application app;
    private static boolean connected;
    private static String noahId;
    private static int points;
    private static View banner;

    /** Keeps the activity as the Application; a connection needs both keys. */
    public static void connect(Activity act, String consumerKey, String secretKey, int mode) {
        app = (Application) act;
        connected = consumerKey != null && !consumerKey.isEmpty() && secretKey != null && !secretKey.isEmpty();
        noahId = connected ? UUID.randomUUID().toString() : null;
        points = 0;
        app.onConnect(result());
    }

    /** 900 once connected, 901 before. */
    private static int result() {
        return connected ? OK : FAILED;
    }

    /** Before the first connect there is no Application to answer through. */
    private static boolean canAnswer(String request) {
        if (app == null) {
            Log.w(TAG, request + " before connect: no Application to answer");
        }
        return app != null;
    }

    private static View placeholder(int color) {
        View view = new View((Activity) app);
        view.setBackgroundColor(color);
        view.setLayoutParams(new ViewGroup.LayoutParams(320, 50));
        return view;
    }

    public static void getBannerView(int bannerType) {
        if (canAnswer("getBannerView")) {
            banner = connected ? placeholder(Color.rgb(0xe0, 0x80, 0x20)) : null;
            app.onBannerView(result(), banner);
        }
    }

    public static void getRewardView() {
        if (canAnswer("getRewardView")) {
            app.onRewardView(result(), connected ? placeholder(Color.rgb(0x30, 0xa0, 0x40)) : null);
        }
    }

    /** Takes the banner that getBannerView handed out off the screen. */
    public static void closeBanner() {
        if (banner != null && banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }

    public static void commit(String actionId) {
        if (canAnswer("commit")) app.onCommit(result(), actionId);
    }

    public static void delete() {
        if (canAnswer("delete")) app.onDelete(result());
    }

    public static void setGUID(String guid) {
        if (canAnswer("setGUID")) app.onGUID(result());
    }

    public static void review() {
        if (canAnswer("review")) app.onReview(result());
    }

    public static void getPoint() {
        if (canAnswer("getPoint")) app.onGetPoint(result(), points);
    }

    /** Succeeds only for a positive amount within the points held; none are earned here. */
    public static void usePoint(int usePoint) {
        if (!canAnswer("usePoint")) return;
        if (connected && usePoint > 0 && usePoint <= points) {
            points -= usePoint;
            app.onUsedPoint(OK, points);
        } else {
            app.onUsedPoint(FAILED, points);
        }
    }

    /** Nothing is ever bought here: the list of goods is empty. */
    public static void getPurchased() {
        if (canAnswer("getPurchased")) app.onPurchased(result(), new ArrayList<String>());
    }

    public static String getNoahID() {
        return noahId;
    }

    public static Bitmap getOfferBitmap(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x80, 0x40, 0xc0));
        return bitmap;
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }

    public static boolean getBannerFlag() {
        return false;
    }

    public static boolean getOfferFlag() {
        return false;
    }

    public static boolean getReviewFlag() {
        return false;
    }

    public static boolean getRewardFlag() {
        return false;
    }

    public static boolean getShopFlag() {
        return false;
    }

    public static int getRewardNum() {
        return 0;
    }

    public static void offer(String guid, int orientation) {
        Log.i(TAG, "offer " + guid + " " + orientation);
    }

    public static void shop(String guid, int orientation) {
        Log.i(TAG, "shop " + guid + " " + orientation);
    }

    public static void setDebugMode(boolean flag) {
    }

    public static void setBannerEffect(int bannerEffect) {
    }

    public static void setRewardEffect(int rewardEffect) {
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
