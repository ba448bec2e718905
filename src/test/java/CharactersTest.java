/*
 * Plays shuffle matches against the second character and checks how each result changes that
 * character's affinity. A win at 9 raises it to 10, stores it and plays the ceremony before the
 * info page. A loss lowers it back to 9 and returns straight to the info page. Each match is ended
 * by forcing the last state through enterState rather than playing every puck.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharactersTest {
    static void playShuffleAgainstTheSelectedCharacter() throws Exception {
        GameDriver.waitFor("the mode choice", () -> GameDriver.state() == 8);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Down then fire picks shuffle; the match begins with its message panel in state2 11.
        GameDriver.waitFor("the match", () -> GameDriver.state() == 10 && GameDriver.cue().state2 == 11);
        // Mode 1 is shuffle, and headIndex 1 is the character chosen by moving right once on the
        // portraits.
        assertEquals(1, GameDriver.cue().state);
        assertEquals(1, GameDriver.cue().headIndex);
    }

    /** Ends the match as enterState does after the last puck, with the given winner and score. */
    static void finish(boolean won, int score) throws Exception {
        GameDriver.cue().players[0].won = won;
        // On a win scoreA is set 100 below the given score; on a loss it is the score itself.
        GameDriver.cue().scoreA = score - (won ? 100 : 0);
        GameDriver.cue().enterState((byte) 10, (byte) 8);
        // The results appear as state 11 or 12, and fire is held back until cursor passes 50.
        GameDriver.waitFor("the results", () -> (GameDriver.state() == 11 || GameDriver.state() == 12) && GameCanvas.cursor > 50);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void aWinRaisesAffinityAndPlaysTheCeremonyOnceALossLowersIt() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        GameDriver.menu(1);
        GameDriver.waitFor("the portraits", () -> GameDriver.state() == 6);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.cursor);
        GameDriver.press(GameDriver.FIRE);
        GameCanvas.affinity[1] = 9;
        playShuffleAgainstTheSelectedCharacter();

        finish(true, 300);
        assertEquals(10, GameCanvas.affinity[1]);
        // Byte 5 of the "RWY" record holds the new affinity right after the win.
        assertEquals(10, ResourceUtil.accessRecordStore(true, null, "RWY")[5]);
        GameDriver.waitFor("the ceremony", () -> GameDriver.state() == 17);
        GameDriver.waitFor("the picture to rise", () -> (Integer) GameDriver.get(GameCanvas.class, "selected") >= 50);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the info page", () -> GameDriver.state() == 6 && GameCanvas.cursor == 1);

        GameDriver.press(GameDriver.FIRE);
        playShuffleAgainstTheSelectedCharacter();
        finish(false, 300);
        assertEquals(9, GameCanvas.affinity[1]);
        GameDriver.waitFor("the info page", () -> GameDriver.state() == 6 && GameCanvas.cursor == 1);
    }
}
