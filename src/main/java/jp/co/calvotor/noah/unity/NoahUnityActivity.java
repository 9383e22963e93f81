/*
 * Bridges a Unity game to the Noah SDK by acting as the game's activity and as the SDK's callback
 * target. Calls from Unity are passed to static Noah methods, some posted to the activity's
 * Handler first. Each SDK callback builds a JSON object carrying the result code plus any extra
 * data and sends it with UnityPlayer.UnitySendMessage to the GameObject named by noahObjectName.
 * Banner and reward views are placed in two full-screen FrameLayouts that initialize creates.
 * Those layouts must exist before a view is delivered. The coordinates used for placement are kept
 * in static fields between request and callback.
 */
package jp.co.calvotor.noah.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.noahapps.sdk.Noah;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity上でNoahSDKを扱う場合に使用するActivity
 *
 */
public class NoahUnityActivity extends UnityPlayerActivity implements Noah.Application {
    private static final String logtag = "NoahUnityActivity";
    /**
     * Name of the Unity GameObject that receives every callback message; the Unity scene must
     * contain an object with this exact name or the messages have no receiver.
     */
    private static final String noahObjectName = "Noah";
    /**
     * Set by the constructor, so it holds the most recently constructed activity; being static, it
     * outlives that activity.
     */
    protected static NoahUnityActivity instance;
    private FrameLayout bannerLayout;
    private FrameLayout rewardLayout;
    /**
     * Created during field initialization with no Looper argument, so it posts to the looper of
     * the thread that constructs the activity; every view change and posted SDK call below runs
     * there.
     */
    private Handler handler = new Handler();
    private Context context = this;
    /**
     * Static placement offsets in pixels, written by getBannerView(int, int, int) and read later
     * by onBannerView when the SDK delivers the view; a second request before the first callback
     * overwrites them.
     */
    private static int bannerX = 0;
    private static int bannerY = 0;
    /**
     * Same scheme as the banner offsets, written by getRewardView(int, int) and read by
     * onRewardView.
     */
    private static int rewardX = 0;
    private static int rewardY = 0;

    /**
     * Records this activity in the static instance so other code can reach the bridge without a
     * reference.
     */
    protected NoahUnityActivity() {
        instance = this;
    }

    @Override
    public void on15minutes() {
    }

    /**
     * Every callback below follows this pattern: put "result" (and any extra fields), serialize,
     * and send to the Unity method of the matching name, e.g. result 3 sends {"result":3} to
     * OnConnect.
     */
    @Override
    public void onConnect(int result) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
        } catch (JSONException e) {
            // The fallback reuses the same object, so any keys added before the failure stay in
            // the message and only "result" is overwritten with 901; if that also fails, nothing
            // reaches Unity and the failure is only logged.
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnConnect", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onConnect fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onConnect JSONException:" + e.toString());
        }
    }

    @Override
    public void onDelete(int result) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnDelete", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onDelete fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onDelete JSONException:" + e.toString());
        }
    }

    @Override
    public void onGetPoint(int result, int point) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("point", point);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnGetPoint", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onGetPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onGetPoint JSONException:" + e.toString());
        }
    }

    @Override
    public void onCommit(int result, String action_id) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("action_id", action_id);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnCommit", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onCommit fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onCommit JSONException:" + e.toString());
        }
    }

    @Override
    public void onGUID(int result) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnGUID", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onDelete fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onDelete JSONException:" + e.toString());
        }
    }

    @Override
    public void onPurchased(int result, List<String> goods_list) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            // Goods are flattened into numbered keys only when result equals 900, e.g. list
            // ["a","b"] yields {"result":900,"goods_count":2,"goods_id0":"a","goods_id1":"b"}; for
            // any other result only "result" is sent.
            if (result == 900) {
                sendObj.put("goods_count", goods_list.size());
                for (int i = 0; i < goods_list.size(); ++i) {
                    sendObj.put("goods_id" + i, goods_list.get(i));
                }
            }
            UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnPurchased", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onPurchased fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onPurchased JSONException:" + e.toString());
        }
    }

    @Override
    public void onUsedPoint(int result, int point) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            sendObj.put("point", point);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnUsedPoint", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }

    @Override
    public void onBannerView(int result, View view) {
        // The view is queued for placement at the stored offsets before Unity is told, and since
        // addBannerView posts to the handler, the view appears some time after this method
        // returns.
        if (result == 900) {
            addBannerView(view, bannerX, bannerY);
        }

        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnBannerView", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }

    @Override
    public void onReview(int result) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnReview", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }

    @Override
    public void onRewardView(int result, View view) {
        // Uses the offsets stored by getRewardView(int, int); with no prior call they are 0,
        // placing the view at the top-left corner.
        if (result == 900) {
            addRewardView(view, rewardX, rewardY);
        }

        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("result", result);
            UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
        } catch (JSONException e) {
            try {
                sendObj.put("result", 901);
                UnityPlayer.UnitySendMessage(noahObjectName, "OnRewardView", sendObj.toString());
            } catch (JSONException e1) {
                Log.d(logtag, "onUsedPoint fail JSONException:" + e1.toString());
            }
            Log.d(logtag, "onUsedPoint JSONException:" + e.toString());
        }
    }

    /**
     * Must be called before any banner or reward view arrives, because addBannerView and
     * addRewardView dereference the layouts created here; posting keeps the ordering, since later
     * posts run after this one.
     */
    public void initialize() {
        handler.post(new Runnable() {
            @Override
            synchronized public void run() {
                bannerLayout = new FrameLayout(context);
                rewardLayout = new FrameLayout(context);
                addContentView(bannerLayout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));
                // The reward layer is added after the banner layer, so where both cover the screen
                // it is drawn on top.
                addContentView(rewardLayout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));
            }
        });
    }

    public void close() {
    }

    /**
     * Posted so the SDK call runs on the handler's thread, in order with any pending banner
     * placement.
     */
    public void closeBanner() {
        handler.post(new Runnable() {
            public void run() {
                Noah.closeBanner();
            }
        });
    }

    public void commit(String action_id) {
        Noah.commit(action_id);
    }

    /**
     * Connects using this activity as the SDK's host.
     */
    public void connect(String consumer_key, String secret_key) {
        connect(this, consumer_key, secret_key);
    }

    public void connect(final Activity activity, final String consumer_key, final String secret_key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread; the SDK reports the outcome through onConnect.
                Noah.connect(activity, consumer_key, secret_key, 1);
            }
        });
    }

    public void delete() {
        Noah.delete();
    }

    /**
     * Stores the offsets first, then posts the request, so onBannerView will find them when the
     * SDK answers.
     */
    public void getBannerView(final int banner_type, int x, int y) {
        bannerX = x;
        bannerY = y;
        handler.post(new Runnable() {
            @Override
            public void run() {
                getBannerView(banner_type);
            }
        });
    }

    public void getBannerView(int banner_type) {
        Noah.getBannerView(banner_type);
    }

    public boolean getBannerFlag() {
        return Noah.getBannerFlag();
    }

    /**
     * Returns the text "null" instead of a null reference when the SDK has no ID, so the result is
     * always a string.
     */
    public String getNoahID() {
        String ret_val;
        if (Noah.getNoahID() != null) {
            ret_val = Noah.getNoahID();
        } else {
            ret_val = "null";
        }
        return ret_val;
    }

    public boolean getOfferFlag() {
        return Noah.getOfferFlag();
    }

    /**
     * Encodes the offer image as PNG bytes; when the SDK returns no bitmap an empty array is
     * returned, which callers can check by length.
     */
    public byte[] getOfferBitmap(int size) {
        byte[] bs;
        Bitmap bmp = Noah.getOfferBitmap(size);
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bs = baos.toByteArray();
        } else {
            bs = new byte[0];
        }
        return bs;
    }

    public void getPoint() {
        Noah.getPoint();
    }

    public void getPurchased() {
        Noah.getPurchased();
    }

    public boolean getReviewFlag() {
        return Noah.getReviewFlag();
    }

    public boolean getRewardFlag() {
        return Noah.getRewardFlag();
    }

    public int getRewardNum() {
        return Noah.getRewardNum();
    }

    public void setRewardEffect(int reward_effect) {
        Noah.setRewardEffect(reward_effect);
    }

    /**
     * Mirrors getBannerView(int, int, int): offsets are saved before the posted request so
     * onRewardView can place the view.
     */
    public void getRewardView(int x, int y) {
        rewardX = x;
        rewardY = y;
        handler.post(new Runnable() {
            @Override
            public void run() {
                getRewardView();
            }
        });
    }

    public void getRewardView() {
        Noah.getRewardView();
    }

    public boolean getShopFlag() {
        return Noah.getShopFlag();
    }

    public String getVersion() {
        return Noah.getVersion();
    }

    public void offer(String guid, int orientation) {
        Noah.offer(guid, orientation);
    }

    /**
     * The activity's own pause handling runs before the SDK is notified.
     */
    @Override
    public void onPause() {
        super.onPause();
        Noah.onPause();
    }

    public void review() {
        Noah.review();
    }

    public void setBannerEffect(int banner_effect) {
        Noah.setBannerEffect(banner_effect);
    }

    public void setDebugMode(boolean flag) {
        Noah.setDebugMode(flag);
    }

    public void setGUID(String guid) {
        Noah.setGUID(guid);
    }

    public void shop(String guid, int orientation) {
        Noah.shop(guid, orientation);
    }

    public void usePoint(int use_point) {
        Noah.usePoint(use_point);
    }

    /**
     * A null view is ignored and leaves any current banner in place.
     */
    public void addBannerView(final View view, final int x, final int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    // Clearing first keeps at most one banner in the layout, replacing the
                    // previous one.
                    bannerLayout.removeAllViews();
                    // Left and top padding on the full-screen layout shift the child by x and y
                    // pixels, e.g. (20, 40) puts the banner 20 px from the left edge and 40 px
                    // from the top.
                    bannerLayout.setPadding(x, y, 0, 0);
                    bannerLayout.addView(view);
                }
            }
        });
    }

    /**
     * Same placement rules as addBannerView, applied to the reward layer.
     */
    public void addRewardView(final View view, final int x, final int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    rewardLayout.removeAllViews();
                    rewardLayout.setPadding(x, y, 0, 0);
                    rewardLayout.addView(view);
                }
            }
        });
    }

    /**
     * Posted so the toast is shown on the handler's thread whatever thread calls this.
     */
    public void toast(final String str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
