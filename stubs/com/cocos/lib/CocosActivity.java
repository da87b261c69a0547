/*
 * Stand-in for the Cocos engine's CocosActivity (com.cocos.lib). The real class hosts the game's
 * renderer and script engine; this one is a plain Activity that starts a fresh script bridge and
 * registers itself as the engine's current activity.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new engine instance comes with its own bridge, so listeners of an earlier one are gone.
        JsbBridgeWrapper.restart();
        GlobalObject.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (GlobalObject.getActivity() == this) {
            GlobalObject.setActivity(null);
        }
    }
}
