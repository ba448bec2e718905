/*
 * Pauses the game while the strike animation runs. Frames still pass, but the animation stands
 * still and the music stops. Fire is ignored, and only the right soft key resumes and turns the
 * music back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndOnlyTheRightSoftKeyResumesWithTheMusic() throws Exception {
        GameDriver.toMenu(true);
        // the strike animation stands still while the game is paused
        GameDriver.press(GameDriver.FIRE);
        GameDriver.canvas.hideNotify();
        assertTrue((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        // frameCounter keeps changing while paused, so these frame waits still end.
        GameDriver.frames(1);
        Object selected = GameDriver.get(GameCanvas.class, "selected");
        GameDriver.frames(3);
        assertEquals(selected, GameDriver.get(GameCanvas.class, "selected"));
        assertFalse((Boolean) GameDriver.get(GameCanvas.class, "musicOn"));
        // Fire is swallowed by the pause and does not resume.
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        GameDriver.canvas.keyPressed(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        assertTrue((Boolean) GameDriver.get(GameCanvas.class, "musicOn"));
    }
}
