package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.lib.JsbBridgeWrapper.ScriptEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the script's side of the bridge against a launched AppActivity. */
public final class Game {
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;

    private Game(ActivityController<AppActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static Game launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static Game launch(Intent intent) {
        Game game = new Game(Robolectric.buildActivity(AppActivity.class, intent).setup());
        game.events();
        return game;
    }

    /** Drops a singleton kept in a private static field, so the next launch makes it anew. */
    public static void clearStatic(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Sends an event as the script does, lets posted work run, and returns the replies. */
    public List<ScriptEvent> send(String name, String arg) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(name, arg);
        return events();
    }

    /** Runs the main looper's pending work and returns every event sent to the script since. */
    public List<ScriptEvent> events() {
        shadowOf(Looper.getMainLooper()).idle();
        return JsbBridgeWrapper.getInstance().takeEventsToScript();
    }

    /** The arguments of the events of that name. */
    public static List<String> args(List<ScriptEvent> events, String name) {
        List<String> args = new ArrayList<>();
        for (ScriptEvent event : events) {
            if (event.name.equals(name)) {
                args.add(event.arg);
            }
        }
        return args;
    }
}
