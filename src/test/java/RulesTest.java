/*
 * Builds controllers of its own inside a running host and checks the rules the matches rest on:
 * the rack, drawing, the aim line, groups, fouls, the 8-ball, shuffle scoring, the computer's aim,
 * text splitting and the configuration. match repeats the loading screen's setup, with the
 * loaders, render and then startGame, so each test starts from a fresh rack. The tests then set
 * fields and call the step methods by name, without waiting for frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the matches rest on, run on a controller of the test's own inside the host. */
public class RulesTest {
    /**
     * match calls each loader by name, in this order, before render and startGame.
     */
    static final String[] LOADERS = {"loadArrowAndNumberImages", "loadBackgroundImage", "loadTextFieldImage",
        "loadBallImages", "loadMiniPlayerImage", "loadShowAndCueImages", "loadTableImage", "loadHandImage",
        "loadCoinImage", "loadBorderImage", "loadCueBallImage", "loadPowerBarImage", "loadHeartAndLipsImages",
        "loadMiniHeadImages", "loadNumberImage", "loadBallDownImages", "loadShadowImage", "loadTableBorderImage"};
    /**
     * Used here only for its overlap check.
     */
    static final PuckPhysics PHYSICS = new PuckPhysics();

    @BeforeClass
    public static void host() throws Exception {
        // The host starts once for the whole class, and every controller is built on its canvas.
        GameDriver.start();
    }

    /** A controller set up the way the loading screen sets it up. */
    static CueController match(int mode) throws Exception {
        CueController cue = new CueController(GameDriver.canvas);
        // The tests below use 2 for pool rules and 1 for shuffle.
        cue.state = (byte) mode;
        for (String loader : LOADERS) {
            GameDriver.call(cue, loader);
        }
        cue.render();
        cue.startGame();
        return cue;
    }

    static Sprite[] pieces(CueController cue) throws Exception {
        return (Sprite[]) GameDriver.get(cue, "pieces");
    }

    @Test
    public void theRackHoldsBothGroupsAndTheCueBallIsPlacedClear() throws Exception {
        CueController cue = match(2);
        Sprite[] p = pieces(cue);
        for (int i = 1; i < 16; i++) {
            assertTrue(p[i].alive);
            // Balls 1 to 7 are group 2, the 8-ball is group 3 and 9 to 15 are group 1; no two
            // racked balls overlap.
            assertEquals(i < 8 ? 2 : i == 8 ? 3 : 1, p[i].group);
            for (int j = i + 1; j < 16; j++) {
                assertFalse(PHYSICS.isColliding(p[i], p[j]));
            }
        }
        // The cue ball starts inside the box from x 46 to 174 and y 240 to 294.
        assertTrue(p[0].x >= 46 && p[0].x <= 174 && p[0].y >= 240 && p[0].y <= 294);
        GameDriver.set(cue, "canFire", false);
        for (int n = 0; n < 20; n++) {
            // Twenty random placements with canFire cleared, and none may overlap a racked ball.
            GameDriver.call(cue, "placeCueBallRandomly");
            for (int i = 1; i < 16; i++) {
                assertFalse(PHYSICS.isColliding(p[0], p[i]));
            }
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aMatchFrameDrawsTheRecolouredClothTheBallsTheRailAndTheNumbers() throws Exception {
        CueController cue = match(2);
        Sprite[] p = pieces(cue);
        // Ball 3 is marked pocketed and moved to (12, 200); state2 8 is a shot in progress.
        p[3].alive = false;
        p[3].setScreenPos(12, 200);
        cue.state2 = 8;
        Image frame = Image.createImage(240, 320);
        cue.paint(frame.getGraphics());
        // Pixel checks: the cloth colour at the table's middle, ball 1's yellow and the cue ball's
        // white at their centres, and red three pixels from the pocketed ball.
        assertEquals(342549, pixel(frame, 100, 150));
        assertEquals(0xFFD000, pixel(frame, p[1].x, p[1].y));
        assertEquals(0xFFFFFF, pixel(frame, p[0].x, p[0].y));
        assertEquals(0xFF2020, pixel(frame, 9, 197));
        cue.showNumbers = true;
        cue.paint(frame.getGraphics());
        // With numbers on, ball 1's centre turns white and the cue ball stays white.
        assertEquals(0xFFFFFF, pixel(frame, p[1].x, p[1].y));
        assertEquals(0xFFFFFF, pixel(frame, p[0].x, p[0].y));
    }

    @Test
    public void theResultsShowHalfAHeartForAnOddAffinity() throws Exception {
        // Mode 1 in state2 10 draws the shuffle results for character 0.
        CueController cue = match(1);
        cue.state2 = 10;
        cue.headIndex = 0;
        GameCanvas.affinity[0] = 7;
        Image frame = Image.createImage(240, 320);
        cue.paint(frame.getGraphics());
        // Hearts start at x 40 after a label four characters wide and lie 13 pixels apart, so half
        // is the left edge of the fourth heart; an affinity of 7 gives three full hearts and half
        // of the fourth.
        int half = 40 + 4 * (Byte) GameDriver.get(GameDriver.canvas, "charWidth") + 3 * 13;
        // The fourth heart's left part takes the heart colour while its right part stays white.
        assertEquals(0xFF3060, pixel(frame, half + 1, 246));
        assertEquals(0xFFFFFF, pixel(frame, half + 7, 246));
    }

    @Test
    public void anAimFromACornerPocketZoneRunsOnToABallInTheUpperHalf() throws Exception {
        CueController cue = match(2);
        Sprite[] p = pieces(cue);
        for (int i = 2; i < 16; i++) {
            p[i].alive = false;
        }
        // the cue ball lies just inside the lower left pocket's zone, clear of both cushions, and
        // is aimed straight up the table at ball 1 in the upper half
        p[0].worldX = 186778;
        p[0].worldY = 104858;
        p[0].x = 46;
        p[0].y = 294;
        // Ball 1 lies straight up the table in the same column, x 46.
        p[1].setScreenPos(46, 90);
        cue.state2 = 7;
        cue.paint(Image.createImage(240, 320).getGraphics());
        // Painting in state2 7 works out the aim. Ball 1 is found, and the ghost ball's worldY
        // passes 200 units.
        assertEquals(1, cue.aimedBall);
        assertTrue(((Sprite) GameDriver.get(cue, "ghostBall")).worldY > FixedMath.fromInt(200));
    }

    @Test
    public void theFirstPotSetsTheGroupsAndAnEmptyShotPassesTheTurn() throws Exception {
        CueController cue = match(2);
        cue.players[0].active = true;
        cue.group2Potted = true;
        // With player 0 to move and a group 2 pot, stepState gives player 0 group 2 and player 1
        // group 1, then goes to state2 13.
        GameDriver.call(cue, "stepState");
        assertEquals(2, cue.players[0].group);
        assertEquals(1, cue.players[1].group);
        assertEquals(13, cue.state2);
        cue.group2Potted = false;
        // A step with nothing potted hands the turn to player 1, in state2 6.
        GameDriver.call(cue, "stepState");
        assertTrue(cue.players[1].active);
        assertEquals(6, cue.state2);

        // a cleared group promotes its holder to the 8-ball, one player per rule
        cue.group2Left = 0;
        // Setting group2Left to 0 moves player 0, who holds group 2, to group 3. Player 1 keeps
        // group 1 until group1Left is 0 as well.
        GameDriver.call(cue, "finishStates");
        assertEquals(3, cue.players[0].group);
        assertEquals(1, cue.players[1].group);
        cue.group1Left = 0;
        GameDriver.call(cue, "finishStates");
        assertEquals(3, cue.players[1].group);
    }

    /**
     * Sets up a finished shot: who shot, groups 2 and 1, no pots and the first ball hit, where 0
     * means none. It then runs updateState from state2 8.
     */
    static void afterShot(CueController cue, boolean player, int firstBall) throws Exception {
        cue.players[0].active = player;
        cue.players[1].active = !player;
        cue.players[0].group = 2;
        cue.players[1].group = 1;
        cue.group2Potted = false;
        cue.group1Potted = false;
        cue.awaitingFirstHit = firstBall == 0;
        cue.firstHit = (byte) firstBall;
        cue.state2 = 8;
        GameDriver.call(cue, "updateState");
    }

    @Test
    public void foulsGiveBallInHandAndALegalMissPassesTheTurn() throws Exception {
        CueController cue = match(2);
        Sprite[] p = pieces(cue);
        // cue ball pocketed on the player's shot: it is placed again and the computer goes next
        p[0].alive = false;
        // Ball 3 was hit first but the cue ball went down. It is back in play, state2 13 follows,
        // and nextState 6 hands the computer the turn.
        afterShot(cue, true, 3);
        assertTrue(p[0].alive);
        assertEquals(13, cue.state2);
        assertEquals(6, (byte) (Byte) GameDriver.get(cue, "nextState"));
        // the computer hits no ball: the player gets the ball in hand
        afterShot(cue, false, 0);
        // A computer shot that hits nothing gives the player state2 9, the ball in hand, with
        // fired set.
        assertEquals(9, cue.state2);
        assertTrue((Boolean) GameDriver.get(cue, "fired"));
        // the player hits the other group first
        afterShot(cue, true, 12);
        // Ball 12 is in group 1, the opponent's, so a message follows in state2 11, then state2 6.
        assertEquals(11, cue.state2);
        assertEquals(6, (byte) (Byte) GameDriver.get(cue, "nextState"));
        // the player hits an own ball and pots nothing
        afterShot(cue, true, 3);
        // Hitting ball 3, an own ball, without a pot passes the turn straight to state2 6.
        assertEquals(6, cue.state2);
    }

    /** The player pots the 8-ball, hitting it first, with the given group score. */
    static CueController eightBallPotted(int score) throws Exception {
        CueController cue = match(2);
        pieces(cue)[8].alive = false;
        cue.players[0].active = true;
        // 3 is the group a player reaches after clearing, as finishStates shows above; 2 means
        // group 2 is still on the table.
        cue.players[0].group = score;
        cue.firstHit = 8;
        cue.awaitingFirstHit = false;
        GameDriver.call(cue, "updateState");
        assertEquals(10, cue.state2);
        return cue;
    }

    @Test
    public void theEightBallWinsOnlyAfterTheGroupIsCleared() throws Exception {
        // Holding group 3, player 0 wins. Still on group 2, the same pot loses and player 1 wins.
        assertTrue(eightBallPotted(3).players[0].won);
        CueController early = eightBallPotted(2);
        assertTrue(early.players[1].won);
        assertFalse(early.players[0].won);
    }

    @Test
    public void shuffleScoresByBandCountsDownAndTheNearestPuckWins() throws Exception {
        CueController cue = match(1);
        // Each pair gives bestDistanceA and the points that follow: 20000 earns 15, 50000 earns
        // 10, 80000 earns 5 and 200000 earns none.
        int[][] bands = {{20000, 15}, {50000, 10}, {80000, 5}, {200000, 0}};
        for (int[] band : bands) {
            int before = cue.scoreA;
            GameDriver.set(cue, "bestDistanceA", band[0]);
            // Entering state 6 from 8 scores the shot by bestDistanceA.
            cue.enterState((byte) 6, (byte) 8);
            assertEquals(band[1], cue.scoreA - before);
        }
        cue.players[0].active = true;
        cue.players[1].active = false;
        cue.state2 = 8;
        GameDriver.set(cue, "bestDistanceA", 20000);
        GameDriver.call(cue, "updateState");
        // At 20000 the controller stays in state2 8 with countdown at 19; at 50000 it moves on to
        // state2 13.
        assertEquals(19, (int) (Integer) GameDriver.get(cue, "countdown"));
        assertEquals(8, cue.state2);
        GameDriver.set(cue, "bestDistanceA", 50000);
        GameDriver.call(cue, "updateState");
        assertEquals(13, cue.state2);

        // with every puck played, the side whose nearest puck is nearer wins
        Sprite[] p = pieces(cue);
        for (int i = 1; i <= 14; i++) {
            // Pieces 1 to 14 sit in a row at y 200, apart from piece 10 at (110, 76).
            p[i].setScreenPos(i == 10 ? 110 : 60 + i, i == 10 ? 76 : 200);
        }
        // blockCount and playerIndex at 7 stand for every puck played, so this updateState decides
        // the match.
        GameDriver.set(cue, "blockCount", 7);
        GameDriver.set(cue, "playerIndex", 7);
        GameDriver.call(cue, "updateState");
        // The win goes to players[1], and state2 10 shows the results.
        assertTrue(cue.players[1].won);
        assertEquals(10, cue.state2);
    }

    @Test
    public void theComputerAimsAtTheBallItChose() throws Exception {
        CueController cue = match(2);
        Sprite[] p = pieces(cue);
        for (int i = 2; i < 16; i++) {
            p[i].alive = false;
        }
        p[1].setScreenPos(80, 120);
        p[0].setScreenPos(130, 260);
        // Only balls 0 and 1 are left, and state2 6 is the computer's turn, so a single update
        // chooses and fires the shot.
        cue.state2 = 6;
        cue.update();
        // bestMove records ball 1 as the target, and the cue ball has speed.
        assertEquals(1, cue.bestMove[0][0][0]);
        assertTrue(p[0].length > 0);
        double toBallX = p[1].worldX - p[0].worldX;
        double toBallY = p[1].worldY - p[0].worldY;
        // The cosine between the cue ball's direction, with dirY as its x part, and the line to
        // ball 1; above 0.95 is within about 18 degrees.
        double cos = (p[0].dirY * toBallX + p[0].dirX * toBallY) / 4096.0 / Math.hypot(toBallX, toBallY);
        assertTrue(cos > 0.95);
    }

    @Test
    public void textIsSplitWrappedAndMissingResourcesGiveNull() throws Exception {
        GameCanvas.playerName = "阿明";
        // '|' forces a break, and each line then holds at most two characters.
        assertArrayEquals(new String[] {"甲乙", "丙丁", "戊"}, ResourceUtil.splitByWidth("甲乙|丙丁戊", 2));
        assertArrayEquals(new String[] {"你好阿明。"}, ResourceUtil.splitByWidth("你好\uffe5。", 10));
        assertArrayEquals(new String[] {"一二三", ""}, ResourceUtil.splitByWidth("一二三\uffe5", 4));
        // splitByChar keeps empty pieces, the trailing one included.
        assertArrayEquals(new String[] {"a", "", "b", ""}, ResourceUtil.splitByChar("a@@b@", '@'));
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // wrapText breaks at the given char, 'n' here, and a doubled 'n' gives an empty line.
        assertArrayEquals(new String[] {"甲", "乙", "", "丙"},
                (String[]) GameDriver.call(GameCanvas.class, "wrapText", "甲n乙nn丙", 220, font, 'n'));
        String[] lines = (String[]) GameDriver.call(GameCanvas.class, "wrapText", "一二三四五六七八九十", 30, font, 'n');
        // Wrapping at 30 pixels loses no characters and keeps every line within the width.
        assertEquals("一二三四五六七八九十", String.join("", lines));
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 30);
        }
        // Each loader gives null for a resource that is not there.
        assertNull(ResourceUtil.readResourceString(GameDriver.canvas, "/missing.bin"));
        assertNull(ResourceUtil.loadImage("/missing"));
        assertNull(Draw.loadImage("/missing.png"));
    }

    @Test
    public void theConfigurationCarriesTheActivationAndPortalValues() {
        GameConfig config = new GameConfig("/qy", "n73");
        // Two sms lines of equal length make the total over one entry's length 2.
        assertEquals(2, config.getTotalLength() / config.getEntryLength());
        assertEquals("ACT 02", config.getSmsBody(2));
        // There is no third sms line, so the lookup gives an empty string.
        assertEquals("", config.getSmsBody(3));
        assertEquals("10000000", config.getSmsAddress());
        // endstr[0] is inclusive, hence the +1 in substring.
        assertTrue(config.strsms.substring(config.end[0], config.endstr[0] + 1).startsWith("本游戏"));
        assertTrue(config.strsms.substring(config.end[0], config.endstr[0] + 1).endsWith("全部内容"));
        // net parses as 1, smsonce is not "1", and a portal address is set.
        assertEquals(1, config.getNetSupport());
        assertFalse(config.isSmsOnce());
        assertTrue(config.hasPortal());
    }
}
