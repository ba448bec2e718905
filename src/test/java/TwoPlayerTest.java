import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TwoPlayerTest {
    /** Opens the scenes entry and starts the two-player match of the given mode choice. */
    static void scene(int choice) throws Exception {
        GameDriver.menu(2);
        GameDriver.waitFor("the mode choice", () -> GameDriver.state() == 8);
        // Choice 1 is the second entry; any other value takes the first.
        if (choice == 1) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the match", () -> GameDriver.state() == 10);
        // A two-player match opens in cue state 3, where a story match uses 2.
        assertEquals(3, GameDriver.cue().state);
        // The coin toss's message must be closed before anyone can shoot.
        GameDriver.coinToss();
        GameDriver.closeMessage();
    }

    /** The player whose turn it is shoots; then the turn passes to the other. */
    static void shotPassesTheTurn(int piece) throws Exception {
        CueController cue = GameDriver.cue();
        // The active flags of both players are checked to have swapped after the shot.
        boolean first = cue.players[0].active;
        GameDriver.shoot(piece);
        GameDriver.settle();
        // State2 11 is the hand-over message shown between turns.
        GameDriver.waitFor("the hand-over", () -> cue.state2 == 11);
        assertNotEquals(first, cue.players[0].active);
        assertEquals(first, cue.players[1].active);
    }

    @Test
    public void poolAndShufflePassTheTurnBetweenPlayers() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        scene(0);
        // Choice 0 gives subMode 1 and choice 1 gives subMode 0.
        assertEquals(1, GameDriver.cue().subMode);
        shotPassesTheTurn(0);

        // the match ends as enterState does after the 8-ball; a key returns to the menu
        GameDriver.cue().enterState((byte) 10, (byte) 8);
        GameDriver.waitFor("the results", () -> GameDriver.state() == 11 && GameCanvas.cursor > 50);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 5);
        scene(1);
        assertEquals(0, GameDriver.cue().subMode);
        CueController cue = GameDriver.cue();
        // If the first player starts, that player shoots first so the second player's turn
        // follows.
        if (cue.players[0].active) {
            shotPassesTheTurn((Integer) GameDriver.get(cue, "playerIndex"));
            GameDriver.closeMessage();
        }
        // the second player's own puck gives that side's distance
        GameDriver.waitFor("the second player's puck", () -> cue.state2 == 9);
        // The second player's puck comes after blockCount + teamSize entries in pieces.
        int piece = (Integer) GameDriver.get(cue, "blockCount") + (Integer) GameDriver.get(cue, "teamSize");
        shotPassesTheTurn(piece);
        Sprite puck = ((Sprite[]) GameDriver.get(cue, "pieces"))[piece];
        // bestDistanceB uses the same target point as the player's distance in the single-player
        // match.
        assertEquals(PuckPhysics.distance(puck.worldX, puck.worldY, FixedMath.fromInt(110), FixedMath.fromInt(320 - 74)),
                (int) (Integer) GameDriver.get(cue, "bestDistanceB"));
    }
}
