/*
 * Checks the activation gate. While messages are unsent, each of the first three menu entries
 * shows the notice, and leaving by either soft key keeps the game locked. Only recordSent raises
 * the count, and after two calls the first entry opens the story.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivationTest {
    @Test
    public void lockedEntriesShowTheNoticeAndTheSendKeyLeavesTheGameUnpaid() throws Exception {
        GameDriver.toMenu();
        SaveSlot slot = (SaveSlot) GameDriver.get(GameDriver.canvas, "saveSlot");
        assertEquals(2, slot.requiredCount);
        for (int entry = 0; entry < 3; entry++) {
            GameDriver.menu(entry);
            GameDriver.waitFor("the activation screen", () -> GameDriver.state() == 21);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        }
        // The notice lines the activation screen draws, checked after the three visits.
        assertArrayEquals(new String[] {"本游戏需要激活后才能继续", "激活需发送2条短信", "每条短信为示例资费", "发送后即可进入全部内容"},
                slot.lines);

        GameDriver.menu(0);
        GameDriver.waitFor("the activation screen", () -> GameDriver.state() == 21);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        // Leaving by the left soft key returns to the menu without counting a message.
        assertEquals(0, slot.sentCount);

        // only the test's own call counts messages as sent; the count is kept in the "buy" store
        assertFalse(slot.recordSent());
        // The first call reaches one of two; the second reaches the required count.
        assertTrue(slot.recordSent());
        // Byte 0 of record 1 in the "buy" store now holds the same count as the slot.
        assertEquals(2, ResourceUtil.accessRecordStore(true, null, "buy")[0]);
        GameDriver.menu(0);
        GameDriver.waitFor("the story", () -> GameDriver.state() == 13);
    }
}
