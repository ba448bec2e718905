/*
 * Checks the start path: state 1 right after start, then state 4 (the cover), FIRE to state 3 (the
 * music question), and LEFT_SOFT to the main menu with music left on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashCoverMusicQuestionThenMenu() throws Exception {
        GameDriver.start();
        assertEquals(1, GameDriver.state());
        GameDriver.waitFor("the cover", () -> GameDriver.state() == 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the music question", () -> GameDriver.state() == 3);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        assertTrue((Boolean) GameDriver.get(GameCanvas.class, "musicOn"));
    }
}
