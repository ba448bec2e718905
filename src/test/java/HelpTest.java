/*
 * Opens help from the fifth menu entry, scrolls it, shows the about text and goes back to help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsAndLeftSoftShowsTheAboutTextOfTheConfig() throws Exception {
        GameDriver.toMenu();
        GameDriver.menu(4);
        GameDriver.waitFor("the help", () -> GameDriver.state() == 16);
        String[] lines = (String[]) GameDriver.get(GameDriver.canvas, "helpLines");
        assertEquals("操作说明", lines[0]);
        // The help text is taller than 280 pixels, so there is room to scroll.
        assertTrue(lines.length * GameDriver.canvas.lineHeight > 280);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // The cursor holds the scroll as a negative line count: two downs give -2, and one up
        // returns to -1.
        assertEquals(-2, GameCanvas.cursor);
        GameDriver.press(GameDriver.UP);
        assertEquals(-1, GameCanvas.cursor);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the about text", () -> GameDriver.state() == 20);
        // The config's about value, with its continuation lines joined by line breaks.
        assertEquals("关于\n\n示例台球游戏\n版本：1.0.0", GameDriver.get(GameDriver.canvas, "aboutText"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the help", () -> GameDriver.state() == 16);
    }
}
