/*
 * Opens the sixth menu entry, checks that the portal screen holds the configured address, and
 * checks that the left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void thePortalVisitsTheConfiguredAddressThenQuits() throws Exception {
        GameDriver.toMenu();
        GameDriver.menu(5);
        GameDriver.waitFor("the portal screen", () -> GameDriver.state() == 19);
        assertEquals("http://localhost:8080/", GameDriver.get(GameDriver.canvas, "portalUrl"));
        // Pressed directly, without the frame waits that press adds.
        GameDriver.canvas.keyPressed(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(BallMIDlet.instance) == null);
    }
}
