// Stand-in for the Agora voice SDK's IRtcEngineEventHandler: engine callbacks, empty by default.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {}

    public void onError(int err) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}
}
