/*
 * Drives the /cf admin command through the server console and checks its printed replies, its
 * edits to config.yml and their effect on filtering. The info test pins the counts in the config
 * written into each fresh folder, so a change to that default config means a change to these
 * tests. Chat results print later, so tests that chat wait with await before they read the output.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {

    @Test
    void reloadReadsNewRules() throws Exception {
        // The damn entry is replaced by damn plus heck, so this relies on the exact two-space list
        // indent in config.yml.
        editConfig("  - damn", "  - damn\n  - heck");
        assertTrue(output().contains("ChristianFilter reloaded."));
        assertTrue(run("cf check oh heck").contains("Blocked by WORD rule: heck"));
    }

    @Test
    void infoShowsTheCounts() throws Exception {
        // The version is matched loosely with \S+, and uptime reads 0h 0m right after start.
        assertTrue(run("cf info").matches("(?s)ChristianFilter \\S+ by telridor words: 6, patterns: 7, domains: 2, uptime: 0h 0m\\R"));
    }

    @Test
    void statsForAllAndForOnePlayer() throws Exception {
        run("join Bob", "chat Bob shit", "chat Bob you are shit", "join Cat", "chat Cat damn");
        // Waits for the first offense of both Bob and Cat before asking for stats.
        await("Offense 1", 2);
        run("cf stats");
        await("- Cat (1)");
        assertTrue(output().contains("Total today: 3"));
        assertTrue(output().contains("Total all-time: 3"));
        // Bob's two messages both hit shit and Cat's hit damn, so the top rules read 2 then 1.
        assertTrue(output().contains("Top rules:" + System.lineSeparator() + "- shit (2)" + System.lineSeparator() + "- damn (1)"));
        run("cf stats Bob");
        await("Total blocks: 2");
    }

    @Test
    void addwordAndRemovewordAreSavedAndInForce() throws Exception {
        assertTrue(run("cf addword Heck").contains("Added heck to the blocked words."));
        // Heck is saved lowercased as heck.
        assertTrue(Files.readString(dataFile("config.yml")).contains("- heck"));
        assertTrue(run("cf check oh heck").contains("Blocked by WORD"));

        assertTrue(run("cf removeword heck").contains("Removed heck"));
        assertFalse(Files.readString(dataFile("config.yml")).contains("- heck"));
        assertTrue(run("cf check oh heck").contains("clean"));
        assertTrue(run("cf removeword heck").contains("heck is not a blocked word."));
    }

    @Test
    void historyListsTheHits() throws Exception {
        run("join Bob", "chat Bob you are shit");
        run("cf history Bob");
        await("Offense history for Bob");
        assertTrue(output().contains("WORD -> shit | you are shit"));
    }

    @Test
    void pardonClearsMuteAndCountOnlineAndOffline() throws Exception {
        run("join Bob", "chat Bob shit", "chat Bob damn");
        // Bob quits after the mute, so this pardon is of an offline player.
        await("You are muted for 10 minutes.");
        run("quit Bob");
        assertTrue(run("cf pardon Bob").contains("Pardoned Bob"));
        run("join Bob");
        assertTrue(run("chat Bob hello").contains("<Bob> hello"));
        run("chat Bob shit");
        // The pardon reset the count, so the next hit is Offense 1 again; the 2 counts this line
        // together with the earlier one.
        await("Please keep the chat clean, Bob. Offense 1", 2);

        run("cf pardon Bob", "chat Bob shit");
        // Pardoning an online player resets the count too, giving a third Offense 1 line.
        await("Please keep the chat clean, Bob. Offense 1", 3);
    }

    @Test
    void unmuteOnlineAndOffline() throws Exception {
        run("join Bob", "chat Bob shit", "chat Bob damn", "join Cat", "chat Cat shit", "chat Cat damn");
        await("You are muted for 10 minutes.", 2);
        run("quit Cat");
        assertTrue(run("cf unmute Bob", "cf unmute Cat").contains("Unmuted Cat."));
        run("join Cat");
        assertTrue(run("chat Bob hello", "chat Cat hi").contains("<Bob> hello" + System.lineSeparator() + "<Cat> hi"));
    }

    @Test
    void tabCompletesSubcommandsAndPlayers() throws Exception {
        run("join Bob", "join Ann");
        assertTrue(run("tab cf ").startsWith("reload, info, stats, addword, removeword, check, history, pardon, unmute"));
        assertTrue(run("tab cf re").startsWith("reload, removeword"));
        // The prefix b matches Bob regardless of case, but not Ann.
        assertEquals("Bob", run("tab cf history b").trim());
    }

    @Test
    void refusals() throws Exception {
        run("join Bob");
        assertTrue(run("cmd Bob /cf info").contains("[to Bob] You do not have permission to do that."));
        assertTrue(run("cf").startsWith("Usage: /cf reload|info"));
        assertTrue(run("cf nonsense").startsWith("Usage: /cf reload|info"));
        assertTrue(run("cf addword").contains("Usage: /cf addword <word>"));
        assertTrue(run("cf history").contains("Usage: /cf history <player>"));
    }
}
