/*
 * Stand-in for the cocos2d-x engine's activity: it only loads the game's native library and runs
 * GL-thread tasks on the UI thread. The engine itself is not rebuilt.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Runs runOnGLThread tasks on the UI thread, whereas cocos2d-x queues them on its GL thread.
 */
public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dcpp");
    }

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
