/*
 * Plays a pool match against the first character until both the computer and the player have shot.
 * Along the way it closes messages and waits through any other state.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoolTest {
    @Test
    public void theComputerAndThePlayerTakeTurnsAndTheCueBallFollowsTheDrawnLine() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        GameDriver.characterMatch(0);
        GameDriver.closeMessage();
        GameDriver.coinToss();
        boolean computerShot = false;
        boolean playerShot = false;
        while (!computerShot || !playerShot) {
            // 6 is the computer's turn, 7 and 9 the player's, and 11 a message.
            byte turn = GameDriver.cue().state2;
            if (turn == 6) {
                GameDriver.waitFor("the computer's shot", () -> GameDriver.cue().state2 == 8);
                computerShot = true;
                GameDriver.settle();
            } else if (turn == 7 || turn == 9) {
                int[] shot = GameDriver.shoot(0);
                // the ball leaves along the drawn line, not across it
                assertTrue(shot[0] * shot[2] + shot[1] * shot[3] > 4000 * 4000);
                playerShot = true;
                GameDriver.settle();
            } else if (turn == 11) {
                GameDriver.closeMessage();
            } else {
                GameDriver.waitFor("the next turn", () -> GameDriver.cue().state2 != turn);
            }
        }
    }
}
