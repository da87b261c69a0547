/*
 * Stand-in for the Cocos engine's JsbBridgeWrapper (com.cocos.lib): the event bridge between the
 * game's scripts and native code. Native code registers listeners by event name and dispatches
 * events to the script; the script side is played by dispatchEventToNative and
 * takeEventsToScript.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {

    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    /** One event sent from native code to the script. */
    public static final class ScriptEvent {
        public final String name;
        public final String arg;

        ScriptEvent(String name, String arg) {
            this.name = name;
            this.arg = arg;
        }

        @Override
        public String toString() {
            return arg == null ? name : name + "(" + arg + ")";
        }
    }

    private static JsbBridgeWrapper sInstance;

    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();
    private final List<ScriptEvent> toScript = new ArrayList<>();

    public static synchronized JsbBridgeWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new JsbBridgeWrapper();
        }
        return sInstance;
    }

    /** A new engine instance starts with an empty bridge. */
    static synchronized void restart() {
        sInstance = new JsbBridgeWrapper();
    }

    public synchronized void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        synchronized (toScript) {
            toScript.add(new ScriptEvent(eventName, arg));
        }
    }

    public void dispatchEventToScript(String eventName) {
        dispatchEventToScript(eventName, null);
    }

    /** Script side: sends an event to every native listener of that name, in the calling thread. */
    public void dispatchEventToNative(String eventName, String arg) {
        List<OnScriptEventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (OnScriptEventListener listener : targets) {
            listener.onScriptEvent(arg);
        }
    }

    /** Script side: every event native code has sent since the last call, in order. */
    public List<ScriptEvent> takeEventsToScript() {
        synchronized (toScript) {
            List<ScriptEvent> events = new ArrayList<>(toScript);
            toScript.clear();
            return events;
        }
    }
}
