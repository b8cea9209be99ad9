// Stand-in for the Unity player (the host engine, not rebuilt here): a message to a game object
// is written to the log (tag "Unity") where a run can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
