// Stand-in for the Unity engine's player (not the real engine): only the members this project
// calls. There is no game here, so the view is a plain placeholder and the GL calls draw nothing.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer
{
    private static final String TAG = "Unity";
    private final View view;

    public UnityPlayer(ContextWrapper context) {
        // Placeholder for the game's GL view: one solid colour.
        view = new View(context);
        view.setBackgroundColor(Color.rgb(0x20, 0x30, 0x60));
        view.setFocusable(true);
    }

    /** No settings are shipped, so every caller's default applies. */
    public Bundle getSettings() {
        return new Bundle();
    }

    public void init(int glesMode, boolean translucent) {
    }

    public View getView() {
        return view;
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onDrawFrame(GL10 gl) {
    }

    /** Logs what a game object would be sent, so a run shows each message Unity gets. */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
