// Stand-in for Unity's UnityPlayer, the host that loads these plug-ins; no registry serves Unity.
// It only writes each message to Android's log, where the example and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String kLogTag = "UnityPlayer";

	// Logs "gameObject methodName message"
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Real Unity calls methodName on that GameObject instead.
		Log.i(kLogTag, gameObject + " " + methodName + " " + message);
	}
}
