/*
 * Hosts the custom Unity player as the full-screen content view and forwards the text-texture and
 * font calls to it. onCreate must run first, because every forwarding method uses the player it
 * builds. Lifecycle, configuration, focus and key events are passed straight to the player. Font
 * changes go through SetFont, using either an asset font or the built-in serif face.
 */
package jp.co.quavilix.live;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class CustomUnityPlayerActivity extends Activity
{
	private CustomUnityPlayer unityPlayer;

	public void SetTexture(int id, String word, int wordWidth, int wordHeight, int outputWidth, int outputHeight, int alignmentH, int alignmentV, int fontSize, int typeSpace, int renderId, boolean wordWrap)
	{
		this.unityPlayer.SetTexture(id, word, wordWidth, wordHeight, outputWidth, outputHeight, alignmentH, alignmentV, fontSize, typeSpace, renderId, wordWrap);
	}

	public void RemoveTexture(int id)
	{
		this.unityPlayer.RemoveTexture(id);
	}

	public float GetTextWidth(String word, int fontSize)
	{
		return this.unityPlayer.GetTextWidth(word, fontSize);
	}

	public float GetTextHeight(String word, int fontSize, int wordWidth, int typeSpace, boolean wordWrap)
	{
		return this.unityPlayer.GetTextHeight(word, fontSize, wordWidth, typeSpace, wordWrap);
	}

	public void SetFont(String fontname)
	{
		// Loads Common/<fontname>.OTF from the app assets, e.g. "Gothic" becomes
		// Common/Gothic.OTF; the extension is upper case, as written here.
		Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "Common/" + fontname + ".OTF");
		this.unityPlayer.SetFont(typeFace);
	}

	public void SetSystemFont()
	{
		// Restores the same serif typeface the player is given at start-up.
		Typeface typeFace = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		this.unityPlayer.SetFont(typeFace);
	}

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		// Theme and title feature are set before any content view is attached, because
		// requestWindowFeature must come before setContentView.
		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Typeface typeFace = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		this.unityPlayer = new CustomUnityPlayer(this, typeFace);
 
		// The hide_status_bar setting defaults to true when missing, so the window goes full
		// screen unless it is set to false.
		if (this.unityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The gles_mode setting defaults to 1 when absent; init runs before the player's view is
		// placed in the layout.
		this.unityPlayer.init(this.unityPlayer.getSettings().getInt("gles_mode", 1), false);

		// Set the content view to the unity player layout
		setContentView(this.unityPlayer.getView());

		// Hook the input into the unity player
        this.unityPlayer.getView().requestFocus();
    }

	// Quit Unity
	@Override protected void onDestroy ()
	{
		super.onDestroy();

	    // The player quits only after the activity's own teardown has run.
	    this.unityPlayer.quit();
	}

	// Pause Unity
	@Override protected void onPause()
	{
	    super.onPause();
	    this.unityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
	    super.onResume();
	    this.unityPlayer.resume();
	}


	// Trigger onConfigurationChanged
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

	    this.unityPlayer.configurationChanged(newConfig);
	}


	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged (boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);

	    this.unityPlayer.windowFocusChanged(hasFocus);
	}


	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown     (int keyCode, KeyEvent event) { return this.unityPlayer.onKeyDown(keyCode, event); }
	/**
	 * Key up takes the same path as key down and returns the player's handled result.
	 */
	@Override public boolean onKeyUp       (int keyCode, KeyEvent event) { return this.unityPlayer.onKeyUp(keyCode, event); }

}
