/*
 * Keeps one instance bound to the first Activity it is given, holding a room tag from the room
 * query parameter of the launch or new Intent's data URI. carriedQuery later sends a nonempty tag
 * to script as a ResponseRoom event and clears it, and roomShare opens a text share chooser.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Objects;

public class OasisRealize {
    /**
     * An empty string means no room is pending.
     */
    private String roomTag = "";
    private Activity activity;
    private OasisRealize(Activity ctx){
        activity = ctx;
    }

    private static OasisRealize _instance;
    /**
     * Logs and returns null until getInstance has created the instance.
     */
    public static OasisRealize Ins(){
        if(_instance == null){
            Log.e("Cocos","Context 未初始化");
        }
        return _instance;
    }
    /**
     * ctx is used only on the first call; later calls return the existing instance and ignore it.
     */
    public static OasisRealize getInstance(Activity ctx) {
        if(_instance == null) {
            _instance = new OasisRealize(ctx);
        }
        return _instance;
    }

    public void carriedQuery(){
        if(!Objects.equals(this.roomTag, "")){
            JsbGeneral.jsb.dispatchEventToScript("ResponseRoom", this.roomTag);
            // Cleared after dispatch so the same tag is sent only once.
            this.roomTag = "";
        }
    }

    public void enterApp(){
        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        if(uri != null){
            // A URI without a room parameter sets an empty tag, replacing any pending one.
            this.roomTag = Objects.toString(uri.getQueryParameter("room"), "");
        }else {
            Log.v("Cocos", "不存在房间分享!");
        }
    }

    public void relinkApp(Intent intent){
        Uri uri = intent.getData();
        if (uri != null) {
            // Replaces any pending tag with the new intent's value, empty when the parameter is
            // absent.
            this.roomTag = Objects.toString(uri.getQueryParameter("room"), "");
        }
    }
    
    public void roomShare(String shareDesc){
        //分享文字
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareDesc);
        activity.startActivity(Intent.createChooser(intent, "选择分享应用"));
    }
}
