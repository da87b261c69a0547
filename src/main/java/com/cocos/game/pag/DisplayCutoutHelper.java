/*
 * Sets the display cutout layout mode on a window's layout parameters to the value the caller
 * passes.
 */
package com.cocos.game.pag;

import android.view.WindowManager;

abstract public class DisplayCutoutHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attr, int mode) {
        attr.layoutInDisplayCutoutMode = mode;
    }
}
