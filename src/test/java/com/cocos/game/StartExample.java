package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper.ScriptEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start example (not part of the test run): launches the game and feeds it the script events
 * of the file named by the system property "events", one "name argument" a line, printing every
 * event sent back to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Game game = Game.launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.trim().split(" ", 2);
            System.out.println("> " + line.trim());
            for (ScriptEvent event : game.send(parts[0], parts.length > 1 ? parts[1] : "")) {
                System.out.println("< " + event);
            }
        }
    }
}
