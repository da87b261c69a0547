// Stand-in for the Agora voice SDK's ChannelMediaOptions: options passed to joinChannel.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Integer channelProfile;
    public Boolean autoSubscribeAudio;
    public Boolean publishMicrophoneTrack;
}
