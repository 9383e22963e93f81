/*
 * Activity that creates the custom Unity player, makes it its full-screen content view, and
 * forwards lifecycle, configuration, focus and key events to it. Its public text-texture and font
 * methods pass straight through to the player. They rely on onCreate having run first, since
 * unityPlayer is null before then.
 */
package jp.co.quavilix.diva_live;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

// Unity Player 実行クラス

public class CustomUnityPlayerActivity extends Activity
{
    private CustomUnityPlayer unityPlayer;
    
    public void SetTexture(int texID,String text,int width,int height,int renderW,int renderH,int alnH,int alnV,int size,int bckID,boolean wrap) {
        unityPlayer.SetTexture(texID,text,width,height,renderW,renderH,alnH,alnV,size,bckID,wrap);
    }
    public void RemoveTexture(int texID) {
        unityPlayer.RemoveTexture(texID);
    }
    public float GetTextWidth(String text,int size) {
        return unityPlayer.GetTextWidth(text,size);
    }
    public float GetTextHeight(String text,int size) {
        return unityPlayer.GetTextHeight(text,size);
    }
    /**
     * Loads the typeface from the app's assets at path; Typeface.createFromAsset throws if the
     * asset cannot be loaded, and the player then keeps its previous font.
     */
    public void SetFont(String path) {
        Typeface tf = Typeface.createFromAsset(getAssets(),path);
        unityPlayer.SetFont(tf);
    }
    /**
     * Restores the same serif typeface that onCreate starts with.
     */
    public void SetSystemFont() {
        Typeface tf = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
        unityPlayer.SetFont(tf);
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Theme and title are set before setContentView, as window features must be requested
        // before content is added.
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Typeface tf = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
        unityPlayer = new CustomUnityPlayer(this,tf);
        // Both player settings fall back to defaults when absent: the status bar is hidden unless
        // hide_status_bar is false, and gles_mode defaults to 1.
        if (unityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        unityPlayer.init (unityPlayer.getSettings ().getInt ("gles_mode", 1), false);

        setContentView(unityPlayer.getView());
        // Focus goes to the player view so it receives key input.
        unityPlayer.getView().requestFocus();
    }

    @Override protected void onDestroy ()
    {
        super.onDestroy();
        unityPlayer.quit();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        unityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        unityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Returns the player's result without calling super, so the activity's default key handling,
     * such as Back finishing it, does not run here.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return unityPlayer.onKeyDown (keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return unityPlayer.onKeyUp(keyCode, event);
    }
}
