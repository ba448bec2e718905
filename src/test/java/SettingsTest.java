/*
 * Goes from the main menu into settings entry 3, turns music on with UP and off with DOWN, and
 * checks that FIRE returns to the main menu with the cursor still on that entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    /**
     * Reads the static field by reflection through GameDriver.get, which returns an Object.
     */
    static boolean musicOn() throws Exception {
        return (Boolean) GameDriver.get(GameCanvas.class, "musicOn");
    }

    @Test
    public void upAndDownSwitchTheMusicOnAndOff() throws Exception {
        GameDriver.toMenu();
        GameDriver.menu(3);
        GameDriver.waitFor("the settings", () -> GameDriver.state() == 15);
        GameDriver.press(GameDriver.UP);
        assertTrue(musicOn());
        GameDriver.press(GameDriver.DOWN);
        assertFalse(musicOn());
        assertNull(GameDriver.get(GameDriver.canvas, "player"));
        // Unboxes the Byte, then widens it so assertEquals compares two integral values against 0.
        assertEquals(0, (byte) (Byte) GameDriver.get(GameDriver.canvas, "musicToggle"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        assertEquals(3, GameCanvas.cursor);
    }
}
