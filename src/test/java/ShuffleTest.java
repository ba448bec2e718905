/*
 * Plays a shuffle match against the computer until each side has shot once, branching on
 * cue.state2. On the player's turn it measures the puck's distance to the point (110, 246) and
 * checks that scoreA rose by that distance's band.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShuffleTest {
    /**
     * For example, a distance of 50000 lies in [36864, 69632), so it scores 10, while negative
     * distances and anything from 102400 up score 0.
     */
    static int band(int distance) {
        return distance < 0 ? 0 : distance < 36864 ? 15 : distance < 69632 ? 10 : distance < 102400 ? 5 : 0;
    }

    @Test
    public void aPlacedPuckScoresByItsDistanceBandAndTheComputerTakesItsTurn() throws Exception {
        GameDriver.toMenu();
        GameDriver.pay();
        GameDriver.characterMatch(1);
        GameDriver.closeMessage();
        GameDriver.coinToss();
        CueController cue = GameDriver.cue();
        boolean computerShot = false;
        boolean playerShot = false;
        while (!computerShot || !playerShot) {
            byte turn = cue.state2;
            if (turn == 6) {
                GameDriver.waitFor("the computer's shot", () -> cue.state2 == 8);
                computerShot = true;
                GameDriver.settle();
            } else if (turn == 9) {
                // The score is captured before the shot so that the later difference covers only
                // this shot's award.
                int score = cue.scoreA;
                int piece = (Integer) GameDriver.get(cue, "playerIndex");
                GameDriver.shoot(piece);
                GameDriver.settle();
                Sprite puck = ((Sprite[]) GameDriver.get(cue, "pieces"))[piece];
                // The target is at x 110 and y 320 - 74 = 246, converted with FixedMath.fromInt.
                int distance = PuckPhysics.distance(puck.worldX, puck.worldY, FixedMath.fromInt(110), FixedMath.fromInt(320 - 74));
                assertEquals(distance, (int) (Integer) GameDriver.get(cue, "bestDistanceA"));
                // Closes each message (state 11) until the turn comes back to 6, when the award
                // has been added.
                while (cue.state2 != 6) {
                    GameDriver.waitFor("the message", () -> cue.state2 == 11 || cue.state2 == 6);
                    if (cue.state2 == 11) {
                        GameDriver.closeMessage();
                    }
                }
                assertEquals(score + band(distance), cue.scoreA);
                playerShot = true;
            } else if (turn == 11) {
                GameDriver.closeMessage();
            } else {
                // For any other state, wait for it to change before checking again.
                GameDriver.waitFor("the next turn", () -> cue.state2 != turn);
            }
        }
    }
}
