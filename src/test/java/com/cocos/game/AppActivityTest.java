/*
 * Launches AppActivity under Robolectric and checks that the bridge answers getChannelInfo with
 * exactly one reply carrying wap.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchJoinsTheBridge() {
        Game game = Game.launch();
        assertEquals(List.of("wap"), Game.args(game.send("getChannelInfo", ""), "getChannelInfo"));
    }
}
