package me.norrerio.foChatGames;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnableDisableTest extends HostTestBase {
    @Test
    void firstStartWritesDefaultsAndDisableStopsEverything() throws InterruptedException {
        start();
        for (String path : new String[]{"config.yml", "messages.yml", "guis/editor.yml", "dialogs/editor-text-input.yml",
                "dialogs/editor-number-input.yml", "word-lists/example.txt", "games/guess_the_number.yml",
                "word-lists/minecraft-items.txt", "userdata.db"}) {
            assertTrue(dataFile(path).isFile(), path);
        }
        assertTrue(plugin.isEnabled());
        lines("stop");
        assertFalse(plugin.isEnabled());
        assertTrue(server.output().contains("[log] INFO [FoChatGames] Game scheduler stopped."));
    }
}
