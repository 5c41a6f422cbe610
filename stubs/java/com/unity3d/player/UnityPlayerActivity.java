/*
 * Stand-in for the Unity engine's activity, which no registry serves: a plain Activity that the
 * notifications open.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's activity creates its player view and shows it.
 */
public class UnityPlayerActivity extends Activity {
}
