/*
 * Activity that adds nothing of its own to NoahUnityActivity.
 */
package jp.co.quavilix.diva_live;

import android.os.Bundle;

import jp.co.calvotor.noah.unity.NoahUnityActivity;

public class SampleActivity extends NoahUnityActivity {

	public SampleActivity() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
