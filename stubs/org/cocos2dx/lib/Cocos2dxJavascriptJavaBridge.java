/*
 * Stand-in for cocos2d-x, the game engine: the bridge from Java to the JS game. It logs the script
 * it would hand to the JS engine under the tag "Cocos2dxJavascriptJavaBridge".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
    }
}
