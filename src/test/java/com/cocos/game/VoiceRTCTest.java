/*
 * Tests the voice chat controller driven by script events: startup that asks for record-audio and
 * phone-state permissions before creating the engine, joining and leaving a channel, the
 * microphone switch, and the toast sent on refusal. Each test clears the VoiceRTC _instance field
 * and sets the permission state on the application before launching, so no engine from an earlier
 * test remains. The engine is read by reflection from the private rtcEngine field, and counts of
 * log lines on the "Cocos" tag show whether a join or leave actually took place.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import io.agora.rtc2.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRTCTest {
    /**
     * Order matters: assertAsked compares the requested array element by element.
     */
    static final String[] PERMS = {"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};
    /**
     * userId is a JSON number here; the bad-args test shows that a string userId or an empty
     * imAppId starts nothing.
     */
    static final String START = "{\"imAppId\":\"app\",\"userId\":7}";
    static final String MIKE_ON = "{\"mike\":true}";

    static Game launch(boolean granted) throws Exception {
        Game.clearStatic(VoiceRTC.class, "_instance");
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(PERMS);
        else shadowOf(app).denyPermissions(PERMS);
        return Game.launch();
    }

    /**
     * Returns null until a startup has created the engine.
     */
    static RtcEngine engine() throws Exception {
        Field f = VoiceRTC.class.getDeclaredField("rtcEngine");
        f.setAccessible(true);
        return (RtcEngine) f.get(VoiceRTC.Ins());
    }

    static void assertAsked(Game game) {
        PermissionsRequest r = shadowOf(game.activity).getLastRequestedPermission();
        // Permission requests use request code 22, the same code the tests pass back into
        // onRequestPermissionsResult.
        assertEquals(22, r.requestCode);
        assertArrayEquals(PERMS, r.requestedPermissions);
    }

    static long logs(String msg) {
        return ShadowLog.getLogsForTag("Cocos").stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void startupAsksThenGrantCreatesEngineWithMicOff() throws Exception {
        Game game = launch(false);
        game.send("VoiceStartup", START);
        assertAsked(game);
        assertNull(engine());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        game.activity.onRequestPermissionsResult(22, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting sends no event back to the script, and the engine now exists with local audio
        // off.
        assertTrue(game.events().isEmpty());
        assertFalse(engine().isLocalAudioEnabled());
    }

    @Test
    public void startupWithPermissionsCreatesAtOnceAndBadArgsStartNothing() throws Exception {
        Game game = launch(true);
        game.send("VoiceStartup", "{\"imAppId\":\"\",\"userId\":7}");
        game.send("VoiceStartup", "{\"imAppId\":\"app\",\"userId\":\"x\"}");
        assertNull(engine());
        game.send("VoiceStartup", START);
        assertFalse(engine().isLocalAudioEnabled());
    }

    @Test
    public void joinOnceThenLeaveOnce() throws Exception {
        Game game = launch(true);
        game.send("VoiceStartup", START);
        game.send("JoinVoiceRoom", "{\"imToken\":\"tok\",\"imChannel\":\"room1\"}");
        // The joined channel reads as channel:userId, so userId 7 from START gives "room1:7".
        assertEquals("room1:7", engine().getJoinedChannel());
        assertEquals(1, logs("----- 加入频道成功 -----"));
        // A second join while already in a channel is ignored: the channel stays room1 and the
        // join log line is still counted once.
        game.send("JoinVoiceRoom", "{\"imToken\":\"tok\",\"imChannel\":\"room2\"}");
        assertEquals("room1:7", engine().getJoinedChannel());
        assertEquals(1, logs("----- 加入频道成功 -----"));
        game.send("LeaveVoiceRoom", "");
        assertNull(engine().getJoinedChannel());
        // Leaving twice logs the leave line only once, so the second leave does nothing.
        game.send("LeaveVoiceRoom", "");
        assertEquals(1, logs("----- 离开频道成功 -----"));
    }

    @Test
    public void microphoneOnWhenRunningElseAsksAgain() throws Exception {
        Game game = launch(false);
        // Without permissions the microphone switch asks for them again instead of enabling audio.
        game.send("VoiceMicrophone", MIKE_ON);
        assertAsked(game);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        game.send("VoiceStartup", START);
        // After startup the same event turns local audio on.
        game.send("VoiceMicrophone", MIKE_ON);
        assertTrue(engine().isLocalAudioEnabled());
    }

    @Test
    public void refusalSendsToast() throws Exception {
        Game game = launch(false);
        game.send("VoiceStartup", START);
        // One denied entry out of two is enough: a single ToastMessage event with the denial text
        // is sent and no engine is created.
        game.activity.onRequestPermissionsResult(22, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        List<String> toasts = Game.args(game.events(), "ToastMessage");
        assertEquals(List.of("Voice Permission Denied"), toasts);
        assertNull(engine());
    }
}
