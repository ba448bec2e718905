/*
 * Runs PuckPhysics on sprites built by hand, against a controller that has no canvas, checking
 * friction, rails, corner jaws, a head-on hit and pocketing. ball places a sprite at a screen
 * position moving along x: as the worked positions show, dirY carries the x part of the direction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {
    private CueController controller;
    private PuckPhysics physics;

    static Sprite ball(int index, int x, int y) {
        Sprite sprite = new Sprite();
        sprite.number = index;
        sprite.alive = true;
        sprite.dirY = 4096;
        sprite.setScreenPos(x, y);
        return sprite;
    }

    @Before
    public void table() throws Exception {
        // The spin and group fields that the tests set and read on this controller are the ones
        // the physics changes.
        controller = new CueController(null);
        GameDriver.call(controller, "initShots");
        controller.bestMove = new int[1][4][1];
        physics = new PuckPhysics();
    }

    @Test
    public void frictionSlowsAMovingBallUntilItRestsOnItsPixel() {
        Sprite sprite = ball(3, 100, 150);
        sprite.length = 4096;
        int x = sprite.worldX;
        physics.update(sprite);
        // One frame of friction takes the length from 4096 down to 4006, and worldX moves by the
        // new length, 4006.
        assertEquals(4006, sprite.length);
        assertEquals(x + 4006, sprite.worldX);
        for (int i = 0; i < 60; i++) {
            physics.update(sprite);
        }
        // After 61 frames the ball has stopped, worldX is snapped back to its pixel, and the
        // direction is left as it was.
        assertEquals(0, sprite.length);
        assertEquals(FixedMath.fromInt(sprite.x), sprite.worldX);
        assertEquals(0, sprite.dirX);
        assertEquals(4096, sprite.dirY);
    }

    @Test
    public void aRailReflectsAndClampsAndSpinActsOnce() {
        Sprite cueBall = ball(0, 40, 100);
        cueBall.worldX = 180000;
        cueBall.dirY = -4096;
        controller.spinPosition = 3;
        controller.spinImpulse = 2;
        assertEquals(0, physics.bounceOffWalls(cueBall));
        // 184320 is 45 pixels, so the ball is clamped to the rail; its x part flips from -4096 to
        // 4096, and the spin sets dirX to -30.
        assertEquals(184320, cueBall.worldX);
        assertEquals(4096, cueBall.dirY);
        assertEquals(-30, cueBall.dirX);
        // The impulse is spent on the first bounce, so the second bounce leaves dirX at -30.
        assertEquals(0, controller.spinImpulse);
        cueBall.worldX = 180000;
        physics.bounceOffWalls(cueBall);
        assertEquals(-30, cueBall.dirX);
        // the side pocket band has no rail
        Sprite side = ball(2, 40, 160);
        side.worldX = 180000;
        // -1 means no rail was hit, where the rail above returned 0, and the position is left
        // alone.
        assertEquals(-1, physics.bounceOffWalls(side));
        assertEquals(180000, side.worldX);
    }

    @Test
    public void aCornerJawMirrorsTheDirection() {
        Sprite sprite = ball(4, 30, 33);
        sprite.dirX = 1000;
        sprite.dirY = -3000;
        assertEquals(-1, physics.bounceOffWalls(sprite));
        // The jaw mirrors the direction across a diagonal: (1000, -3000) becomes (3000, -1000),
        // each new part being the other part negated.
        assertEquals(3000, sprite.dirX);
        assertEquals(-1000, sprite.dirY);
    }

    @Test
    public void aMovingBallHandsItsSpeedToTheBallItMeetsHeadOn() {
        Sprite a = ball(5, 100, 150);
        Sprite b = ball(6, 100, 150);
        b.worldX = a.worldX + FixedMath.fromInt(10);
        a.length = 4096;
        int sum = a.worldX + b.worldX;
        // Ten pixels apart the balls overlap; collide returns false, yet it separates them and
        // passes on the speed.
        assertFalse(physics.collide(a, b));
        // both are pushed apart from the same midpoint, to touching distance
        assertEquals(sum, a.worldX + b.worldX);
        assertEquals(FixedMath.fromInt(11), b.worldX - a.worldX);
        // Almost all of a's 4096 goes to b along +x, leaving a with under 100.
        assertTrue(b.length > 4000);
        assertTrue(b.dirY > 4000);
        assertTrue(a.length < 100);
    }

    @Test
    public void aPocketedBallCountsForItsGroup() {
        controller.group2Left = 7;
        controller.group1Left = 7;
        controller.ballsLeft = 15;
        Sprite low = ball(3, CueController.columnX[0], CueController.rowY[0]);
        low.group = 2;
        // Ball 3 at the first pocket falls. Group 2 drops from 7 to 6 and is marked potted, and
        // ballsLeft drops from 15 to 14.
        physics.checkPockets(low);
        assertFalse(low.alive);
        assertTrue(low.falling);
        assertEquals(6, controller.group2Left);
        assertEquals(7, controller.group1Left);
        assertTrue(controller.group2Potted);
        assertFalse(controller.group1Potted);
        assertEquals(14, controller.ballsLeft);
        assertEquals(7, low.parkOffset);

        // Three pixels off the pocket centre still pockets.
        Sprite high = ball(12, CueController.columnX[1] + 3, CueController.rowY[1]);
        high.group = 1;
        physics.checkPockets(high);
        assertEquals(6, controller.group1Left);
        assertTrue(controller.group1Potted);

        Sprite eight = ball(8, CueController.columnX[1], CueController.rowY[2]);
        eight.group = 3;
        // The 8-ball, group 3, changes neither group count.
        physics.checkPockets(eight);
        assertEquals(6, controller.group2Left);
        assertEquals(6, controller.group1Left);

        Sprite cueBall = ball(0, CueController.columnX[0], CueController.rowY[2]);
        physics.checkPockets(cueBall);
        assertEquals(12, controller.ballsLeft);
        // A pocketed cue ball is put back at (110, 240).
        assertEquals(110, cueBall.x);
        assertEquals(240, cueBall.y);

        Sprite far = ball(2, 110, 160);
        physics.checkPockets(far);
        // (110, 160) lies in no pocket, so the ball stays in play.
        assertTrue(far.alive);
    }
}
