// Stand-in for Unity's UnityPlayer (the game engine is not here): what the game would receive is written to the Android log, tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /** Logs "gameObject methodName message", the three parts separated by one space. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
