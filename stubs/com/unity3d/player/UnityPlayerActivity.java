// Stand-in for the Unity engine's activity (not the real engine): it creates a UnityPlayer and
// shows its view, which subclasses lay their own views over.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this).getView());
    }
}
