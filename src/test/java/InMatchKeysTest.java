/*
 * Starts a match from the third menu entry and toggles the ball numbers while the message shows.
 * It then leaves to the menu and resumes the same controller from the first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InMatchKeysTest {
    @Test
    public void rightSoftTogglesNumbersLeftSoftLeavesAndTheFirstEntryResumes() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        GameDriver.menu(2);
        GameDriver.waitFor("the mode choice", () -> GameDriver.state() == 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.coinToss();
        CueController cue = GameDriver.cue();
        GameDriver.waitFor("the message", () -> cue.state2 == 11);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(cue.showNumbers);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        // Leaving puts the controller in state2 14, and the first menu entry then brings its
        // message back.
        assertEquals(14, cue.state2);
        GameDriver.menu(0);
        GameDriver.waitFor("the match again", () -> GameDriver.state() == 10 && cue.state2 == 11);
    }
}
