import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StoryTest {
    static int dialogIndex() throws Exception {
        return (Byte) GameDriver.get(GameCanvas.class, "dialogIndex");
    }

    static String[] lines() throws Exception {
        return (String[]) GameDriver.get(GameDriver.canvas, "dialogLines");
    }

    static int scriptLength() throws Exception {
        return ((String[][]) GameDriver.get(GameDriver.canvas, "scriptLines")).length;
    }

    /** From the menu's story entry to the choice line of stage 0. */
    static void toTheChoice() throws Exception {
        GameDriver.waitFor("the story", () -> GameDriver.state() == 13);
        assertEquals(0, GameCanvas.stage);
        // stage 0 opens with the portrait scroll, closed by a key once it has passed
        GameDriver.waitFor("the portrait to pass", () -> (Integer) GameDriver.get(GameCanvas.class, "selected") >= 50);
        GameDriver.press(GameDriver.FIRE);
        // Stage 0's first line once the portrait has passed.
        assertEquals("（第1幕）占位对白，第一句。", lines()[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("小罗，这是第1幕的占位对白。", lines()[0]);
        GameDriver.press(GameDriver.FIRE);
        // The choice line holds its options from index 1 on.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("选项二", lines()[1]);
    }

    @Test
    public void aStageRunsItsScriptThroughAMatchToTheNextStage() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        GameDriver.menu(0);
        toTheChoice();
        // the first option drops the line that its '%' fields name; leaving the story and coming
        // back reads the whole script again
        GameDriver.press(GameDriver.FIRE);
        // Dropping one of the ten script lines leaves nine.
        assertEquals(9, scriptLength());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        GameDriver.menu(0);
        toTheChoice();
        // Coming back reads the script again, so all ten lines are back.
        assertEquals(10, scriptLength());
        // the second option jumps to the line its '%' field names
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, dialogIndex());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // A story match opens in cue state 2, showing a message (state2 11).
        GameDriver.waitFor("the match", () -> GameDriver.state() == 10 && GameDriver.cue().state2 == 11);
        assertEquals(2, GameDriver.cue().state);
        assertEquals(5, (byte) (Byte) GameDriver.get(GameDriver.canvas, "selectedChar"));

        // the match is won as updateState decides it
        GameDriver.cue().players[0].won = true;
        GameDriver.cue().enterState((byte) 10, (byte) 8);
        // As with the portrait, the key is pressed only once the cursor has passed 50.
        GameDriver.waitFor("the results", () -> GameDriver.state() == 11 && GameCanvas.cursor > 50);
        GameDriver.press(GameDriver.FIRE);
        // The lines can still be null when state 13 is first seen, so they are checked before
        // reading.
        GameDriver.waitFor("the story after the win", () -> GameDriver.state() == 13 && lines() != null
                && "赢了比赛。".equals(lines()[0]));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // stage 1 is saved, then asks for a name; a blank one is refused
        GameDriver.waitFor("the name form", () -> BallMIDlet.display.getCurrent() instanceof Form);
        assertEquals(1, GameCanvas.stage);
        // Byte 22 of the record is the stage, as in the saved progress layout.
        assertEquals(1, ResourceUtil.accessRecordStore(true, null, "RWY")[22]);
        Form form = (Form) BallMIDlet.display.getCurrent();
        TextField field = (TextField) GameDriver.get(GameDriver.canvas, "nameField");
        Command ok = (Command) GameDriver.get(GameDriver.canvas, "okCommand");
        // A name of only spaces is refused, and the form stays on screen.
        field.setString("  ");
        GameDriver.canvas.commandAction(ok, form);
        assertSame(form, BallMIDlet.display.getCurrent());
        field.setString("阿明");
        GameDriver.canvas.commandAction(ok, form);
        GameDriver.waitFor("the canvas", () -> BallMIDlet.display.getCurrent() == GameDriver.canvas);
        assertEquals("阿明", GameCanvas.playerName);
        // the form hid the canvas, so the game shows paused until the right soft key
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // closing the last stage ends back at the menu
        GameCanvas.stage = 21;
        GameDriver.set(GameDriver.canvas, "dialogState", (byte) 2);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        // Ending the last stage resets the stage to 0 and clears the name.
        assertEquals(0, GameCanvas.stage);
        assertTrue(GameCanvas.playerName == null);
    }
}
