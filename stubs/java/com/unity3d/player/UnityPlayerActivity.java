/*
 * Stand-in for the Unity engine's UnityPlayerActivity: a plain stand-in, not the real library.
 * It runs no game; it is only the Activity that NorvinexUnityPlayerActivity extends.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike Unity's activity, which creates and drives a player view, these overrides only call
 * Activity's.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
