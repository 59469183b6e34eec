/*
 * Checks the offense ladder on signs: a warning, a mute, a kick, then a tempban command the server
 * does not know. It also checks the operator alerts, the filter log, the hits and offenses tables,
 * the offense reset and the log-messages switch.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PunishmentTest extends StandInTest {

    @Test
    void offensesEscalateAreRecordedAndAlerted() throws Exception {
        // Ann is made op so that only she, not Cat, gets the staff alert.
        run("join Ann", "op Ann", "join Cat", "join Bob");
        run("sign Bob you bitch");
        await("[to Bob] Please keep the chat clean, Bob. Offense 1 (bitch).");
        run("sign Bob damn");
        await("[to Bob] You are muted for 10 minutes. Offense 2 (damn).");
        run("sign Bob shit");
        await("Bob was kicked: Kicked for offensive language. Offense 3 (shit).");
        // Bob was kicked at offense 3, so he rejoins before the fourth.
        run("join Bob", "sign Bob shit");
        // The fourth offense dispatches a tempban command, which this server reports as unknown.
        await("Unknown command: tempban Bob 60m Offensive language");

        assertTrue(output().contains("[to Ann] [CF] Bob blocked by WORD (bitch) you bitch"));
        assertFalse(output().contains("[to Cat] [CF]"));
        assertTrue(Files.readString(dataFile("logs/filter.log")).contains("Bob triggered WORD rule=bitch text=bitch message=\"you bitch\""));
        assertEquals(4, sql("SELECT COUNT(*) FROM hits WHERE player_name = 'Bob'"));
        assertEquals(4, sql("SELECT offense_count FROM offenses WHERE player_name = 'Bob'"));

        // An offense older than offense-reset-days starts the count over; below the mute threshold it warns.
        editConfig("threshold: 1", "threshold: 0");
        // Epoch 0 makes the last offense older than any reset window.
        sql("UPDATE offenses SET last_offense_epoch = 0");
        run("sign Bob shit");
        await("[to Bob] Please keep the chat clean, Bob. Offense 1 (shit).");
    }

    @Test
    void logMessagesOffLeavesTheMessageOutOfTheLog() throws Exception {
        editConfig("log-messages: true", "log-messages: false");
        run("join Bob", "chat Bob you are shit");
        await("Offense 1");
        assertFalse(Files.readString(dataFile("logs/filter.log")).contains("you are shit"));
    }
}
