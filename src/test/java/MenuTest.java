/*
 * Moves the menu cursor, opens the settings and checks that the cursor is kept on return.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void arrowsMoveTheCursorAndFireOpensTheEntryAfterTheStrike() throws Exception {
        GameDriver.toMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        // Three downs and one up leave the cursor on entry 2.
        assertEquals(2, GameCanvas.cursor);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Fire starts the strike animation first. The menu state holds until it ends, and only
        // then does the settings screen open.
        assertEquals(1, (byte) (Byte) GameDriver.get(GameDriver.canvas, "menuAnim"));
        assertEquals(5, GameDriver.state());
        GameDriver.waitFor("the settings screen", () -> GameDriver.state() == 15);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        assertEquals(3, GameCanvas.cursor);
    }
}
