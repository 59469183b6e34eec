/*
 * Checks that /cf check fills in the rule and text placeholders, and that a reloaded message text
 * replaces the old one, with its <green> tags gone from console output.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageServiceTest extends StandInTest {

    @Test
    void placeholdersAreFilledAndReloadTakesNewTexts() throws Exception {
        assertEquals("Blocked by WORD rule: shit text: shit\n", run("cf check you are shit").replace("\r", ""));

        editConfig("That message is clean.", "<green>Clean: nothing to block.</green>");
        assertEquals("Clean: nothing to block.\n", run("cf check hello there").replace("\r", ""));
    }
}
