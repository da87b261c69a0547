// Stand-in for the Agora voice SDK's RtcEngine: a local voice engine that keeps channel and
// microphone state and reports join/leave to its handler on the main looper.
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RtcEngine {
    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean localAudio = true;
    private String channel;
    private int uid;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(RtcEngineConfig config) {
        return new RtcEngine(config.mEventHandler);
    }

    public int enableLocalAudio(boolean enabled) {
        localAudio = enabled;
        return 0;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        channel = channelId;
        this.uid = uid;
        long start = SystemClock.elapsedRealtime();
        main.post(() -> handler.onJoinChannelSuccess(channelId, uid,
                (int) (SystemClock.elapsedRealtime() - start)));
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        main.post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    // Host-side: whether the local microphone captures.
    public boolean isLocalAudioEnabled() {
        return localAudio;
    }

    // Host-side: the joined channel and uid as "channel:uid", or null when not in a channel.
    public String getJoinedChannel() {
        return channel == null ? null : channel + ":" + uid;
    }
}
