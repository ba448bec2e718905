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
            byte turn = GameDriver.cue().state2;
            if (turn == 6) {
                GameDriver.waitFor("the computer's shot", () -> GameDriver.cue().state2 == 8);
                computerShot = true;
                GameDriver.settle();
            } else if (turn == 7 || turn == 9) {
                int[] shot = GameDriver.shoot(0);
                Sprite ball = ((Sprite[]) GameDriver.get(GameDriver.cue(), "pieces"))[0];
                GameDriver.frames(1);
                long dx = ball.worldX - shot[0];
                long dy = ball.worldY - shot[1];
                // the ball moved along the aim, not across it
                assertTrue(dx * shot[2] + dy * shot[3] > 0);
                assertTrue(Math.abs(dx * shot[3] - dy * shot[2]) * 4 < Math.abs(dx * shot[2] + dy * shot[3]));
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
