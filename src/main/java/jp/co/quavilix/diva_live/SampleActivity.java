package jp.co.quavilix.diva_live;

import android.os.Bundle;

import unnamed.NoahUnityActivity;

// Built with unresolved compilation problems; construction and onCreate always fail.
public class SampleActivity extends NoahUnityActivity {

	/**
	 * Every construction throws Error, so this activity can never be created.
	 */
	public SampleActivity() {
		throw new Error("Unresolved compilation problems: \n\tNoahUnityActivity \u3092\u578b\u306b\u89e3\u6c7a\u3067\u304d\u307e\u305b\u3093\n\t\u578b SampleActivity \u306e\u30e1\u30bd\u30c3\u30c9 onCreate(Bundle) \u306f\u30b9\u30fc\u30d1\u30fc\u30af\u30e9\u30b9\u306e\u30e1\u30bd\u30c3\u30c9\u3092\u30aa\u30fc\u30d0\u30fc\u30e9\u30a4\u30c9\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\n\tNoahUnityActivity \u3092\u578b\u306b\u89e3\u6c7a\u3067\u304d\u307e\u305b\u3093\n\t\u30e1\u30bd\u30c3\u30c9 setContentView(int) \u306f\u578b SampleActivity \u3067\u672a\u5b9a\u7fa9\u3067\u3059\n");
	}

	/**
	 * Also always throws Error; no superclass code runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		throw new Error("Unresolved compilation problems: \n\t\u578b SampleActivity \u306e\u30e1\u30bd\u30c3\u30c9 onCreate(Bundle) \u306f\u30b9\u30fc\u30d1\u30fc\u30af\u30e9\u30b9\u306e\u30e1\u30bd\u30c3\u30c9\u3092\u30aa\u30fc\u30d0\u30fc\u30e9\u30a4\u30c9\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\n\tNoahUnityActivity \u3092\u578b\u306b\u89e3\u6c7a\u3067\u304d\u307e\u305b\u3093\n\t\u30e1\u30bd\u30c3\u30c9 setContentView(int) \u306f\u578b SampleActivity \u3067\u672a\u5b9a\u7fa9\u3067\u3059\n");
	}
}
