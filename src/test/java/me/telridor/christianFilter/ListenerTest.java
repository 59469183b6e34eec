/*
 * Drives chat, signs, books and commands through the server and checks three things. Blocked
 * content is held back and the player is told, bypass permissions skip their matching rules, and
 * sign and command filtering follow their config switches.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ListenerTest extends StandInTest {

    @Test
    void chatIsBlockedOrBroadcastAndBypassesSkipTheirRules() throws Exception {
        run("join Bob");
        String blocked = run("chat Bob you are shit");
        assertTrue(blocked.contains("[to Bob] Your message was blocked."));
        // A blocked message must not also be broadcast.
        assertFalse(blocked.contains("<Bob>"));
        assertTrue(run("chat Bob hello there").contains("<Bob> hello there"));

        run("join Cat", "perm Cat christianfilter.bypass.links");
        assertTrue(run("chat Cat see grabify.link").contains("<Cat> see grabify.link"));
        // bypass.links lets links through but not words.
        assertTrue(run("chat Cat shit").contains("[to Cat] Your message was blocked."));

        run("join Dan", "perm Dan christianfilter.bypass.all");
        // bypass.all skips every rule.
        assertTrue(run("chat Dan you are shit").contains("<Dan> you are shit"));
    }

    @Test
    void mutedPlayersChatIsRefusedWithMinutesLeft() throws Exception {
        run("join Bob", "chat Bob shit", "chat Bob damn");
        await("[to Bob] You are muted for 10 minutes.");
        String refused = run("chat Bob hello there");
        // The minutes left are matched as any number, and the output must be only this one line.
        assertTrue(refused.matches("(?s)\\[to Bob] You are muted for \\d+ more minutes\\.\\R"), refused);
    }

    @Test
    void signsAndBooks() throws Exception {
        run("join Bob");
        assertTrue(run("sign Bob hello|you bitch").contains("[to Bob] Your sign was blocked."));
        assertTrue(run("book Bob once upon a time|damn it").contains("[to Bob] Your book was blocked."));
        assertTrue(run("book Bob once upon a time|the end").contains("Bob wrote a book"));

        editConfig("filter-signs: true", "filter-signs: false");
        assertTrue(run("sign Bob hello|you bitch").contains("Bob wrote a sign"));
    }

    @Test
    void commandsAreCheckedOnlyWhenSwitchedOn() throws Exception {
        run("join Bob");
        // Command filtering is off at first, so the command reaches the server, which does not
        // know /msg.
        assertTrue(run("cmd Bob /msg Ann shit").contains("[to Bob] Unknown command: msg Ann shit"));

        editConfig("filter-commands: false", "filter-commands: true");
        String blocked = run("cmd Bob /msg Ann shit");
        assertTrue(blocked.contains("[to Bob] Your command was blocked."));
        // A blocked command is cancelled before the server tries to run it.
        assertFalse(blocked.contains("Unknown command"));
    }
}
