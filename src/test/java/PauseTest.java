import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndOnlyTheRightSoftKeyResumesWithTheMusic() throws Exception {
        GameDriver.toMenu(true);
        GameDriver.canvas.hideNotify();
        assertTrue((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        assertFalse((Boolean) GameDriver.get(GameCanvas.class, "musicOn"));
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        GameDriver.canvas.keyPressed(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get(GameDriver.canvas, "paused"));
        assertTrue((Boolean) GameDriver.get(GameCanvas.class, "musicOn"));
    }
}
