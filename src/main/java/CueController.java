/*
 * Runs a table game with sixteen ball sprites in three modes: state 1 (and state 3 with subMode 0)
 * shoots team pieces toward a fixed anchor, while state 2 (and state 3 with subMode 1) racks
 * object balls into groups, with an automatic shooter for profile 1 in state 2. Screen phases live
 * in state2, which update and paint switch on and which only enterState changes, along with its
 * scoring and turn bookkeeping. A shot goes from aiming (phase 6 or 7) to the roll (8), where
 * PuckPhysics moves the pieces, and then updateState picks the next phase. startGame, the loaders
 * and render must run before update and paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Methods mostly communicate through shared fields rather than return values; for example,
 * stepPosition writes contactX and contactY for its callers. Sprite direction fields are used
 * swapped throughout: dirY holds the x part of a unit vector and dirX the y part. The anchor
 * checks treat world y as 320 minus the screen row, and fixed-point values use 4096 as one.
 */
public final class CueController {
    /**
     * Set by the constructor to the newest controller, so other classes can reach it without
     * holding a reference. Constructing a second controller replaces it.
     */
    static CueController instance;
    /**
     * Rebuilt by every startGame and set to null when phase 10 is left. It answers overlap tests
     * and runs the pair collisions, movement, cushions and pockets during the roll.
     */
    private PuckPhysics collisionChecker;

    // All balls on the table; index 0 is the cue ball.
    private Sprite[] pieces;
    /**
     * Owning canvas. It is read for newGame, textWidth, lineHeight and charWidth, and called to
     * restart, save and report round results.
     */
    private GameCanvas canvas;

    // Current game mode (1, 2 or 3).
    byte state;

    // Who is shooting in mode 3 (0 or 1).
    byte subMode;

    /**
     * Pieces per side in the anchor modes, set to 7 by startGame. Side A uses indices 1..teamSize
     * and side B teamSize + 1..2 * teamSize, so with 7 the sides are 1..7 and 8..14.
     */
    private int teamSize;

    /**
     * Pieces side B has brought in; its current piece is pieces[blockCount + teamSize]. It is
     * raised on entering phase 6 in mode 1 and on entering phase 9 for side 1 in mode 3, so with
     * teamSize 7 side B's first piece is index 8.
     */
    private int blockCount;

    /**
     * Index of side A's current piece in the anchor modes. It starts at 0 and phase 9 raises it
     * before use, so the first piece side A shoots is pieces[1].
     */
    private int playerIndex;
    /**
     * Index 0 is 110, the horizontal centre of tableXBounds ((40 + 180) / 2). Mode 3, sub-mode 1
     * places the cue ball at (anchor[0], 234). This is also the reference point for the distance
     * checks, used in world space as (110, 320 - 74) = (110, 246); changing it moves the target for
     * state 1 and for subMode 0 of state 3 together. It is the centre point for the banner and
     * centre ball, new pieces are placed at its x, and the state 12 indicator box is drawn from
     * anchor[0] - 10, so it spans x 100..130.
     */
    private static int[] anchor = {110, 74};

    // Ghost ball used to trace the aiming path.
    private Sprite ghostBall;
    /**
     * Scratch sprite for the automatic shot in mode 2. It is placed on the contact spot and
     * collided with probeBall, and the direction it leaves with feeds the cue ball speed formula
     * and later steerTargetBall.
     */
    private Sprite probeCue;
    /**
     * Scratch target for that collision, placed at rest where the chosen ball sits.
     */
    private Sprite probeBall;
    /**
     * Profile 0 and profile 1, replaced by initShots on each startGame. Their active, group and
     * won fields decide whose turn it is, which balls count for whom and who won.
     */
    GameState[] players;
    /**
     * Cloth image that render builds from the table resource and recolours per headIndex.
     * drawTable draws it, and entering phase 10 drops it.
     */
    private PaletteImage background;
    /**
     * Toggled between 1 and 2 by up or down in phase 12 before the toss; it starts at 1.
     */
    private int coinCall;
    /**
     * Coin face 1..8 drawn in phase 12. It starts at 4 and wraps from 8 to 1 while spinning.
     */
    private byte coinFrame;
    /**
     * Coin frames still to play. Each phase 12 frame with this non-zero advances coinFrame by one
     * and lowers this by one.
     */
    private byte coinSpin;
    /**
     * Set by the first fire in phase 12 so the toss happens once per game. startGame clears it,
     * and so does entering phase 10.
     */
    private boolean coinTossed = false;
    /**
     * Outcome of the toss, true when the spin lasted 32 frames. The second fire reads it to pick
     * which side starts.
     */
    private boolean coinKeepsFace;
    /**
     * Combo counters for side A and side B. They are turned into triangular bonus points when a
     * side's turn is banked, and reset when the turn passes.
     */
    byte comboCountA = 0;
    byte comboCountB = 0;
    /**
     * Counts profile 0's mode 2 turns that end with the cue ball down and ball 8 still up. A count
     * of 1 shows portrait 11, 2 shows only the panel, and 3 or more shows portrait 12. startGame
     * does not reset it.
     */
    private byte phase = 0;
    /**
     * Counts advanceRound calls in mode 2. A count of 1 shows portrait 9, 2 shows only the panel,
     * and 3 or more shows portrait 10. startGame does not reset it.
     */
    private byte retryCount = 0;
    /**
     * Phase 13 bounce. bounceStep is the per-frame change of panelOffset and bounceHeight is the
     * depth of the next dip; entering phase 13 sets them to 5 and 20.
     */
    private byte bounceStep = 10;
    private byte bounceHeight = 20;
    /**
     * Current screen phase that update and paint switch on; only enterState writes it.
     */
    byte state2;
    /**
     * Side-spin value chosen from spinPosition by applySpin, its only writer here.
     */
    int spinImpulse;

    // Ball radius in fixed point.
    int ballRadius = 22528;
    /**
     * Fill colour for the message box and the coin box. Every cloth case in render sets the same
     * value.
     */
    private int baseColor;

    // Which of the two shooters is aiming in mode 3 (0 or 1).
    private byte side;
    /**
     * Read by updateState as pieces[firstHit], whose group is compared with the shooter's group.
     * Its default of 0 names the cue ball.
     */
    byte firstHit;
    /**
     * True between shots. It gates the table shake in phase 8 and is set back to true after every
     * roll. When it is still true at the end of a roll, updateState takes the branch that restarts
     * or passes the turn in modes 2 and 3.
     */
    boolean awaitingFirstHit = true;
    /**
     * Hand cursor frame for placement: movePuck and moveCueBall set it to 1 while a move key is
     * held and to 0 otherwise.
     */
    private byte handFrame = 0;
    /**
     * Flipped by key 524288 on each press, in every phase.
     */
    boolean showNumbers = false;
    /**
     * Phase that phase 11 enters once its panel has closed. Phase 13 leads to it too, since phase
     * 13 always ends in phase 11.
     */
    private byte nextState;
    /**
     * Last phase entered among 6 to 9 and 11 to 13. The exit key enters phase 14 with it passed as
     * the old state.
     */
    byte pendingState;
    /**
     * Pixel offsets that move a pocket centre 8 px toward the table for the search: ±8 for x, and
     * 8, 0 or -8 for y.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Same pairs as shootRangeRectangle below.
     */
    private static int[][][] pocketEdges = {{{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}},
            {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}};
    /**
     * Table x limits in pixels for the random placements; same values as leftBounds and
     * shootRange.
     */
    private static int[] tableXBounds = {40, 180};
    /**
     * Table y limits in pixels; same values as panelYs and shootRange2.
     */
    private static int[] tableYBounds = {20, 300};
    /**
     * Pocket columns in pixels, same as columnX and centerCoorRange.
     */
    static final int[] RAIL_X = {32, 188};
    /**
     * Pocket rows in pixels, same as rowY and centerCoorRange2.
     */
    static final int[] RAIL_Y = {14, 160, 306};
    /**
     * Spin spot 0..8, where 0 is the centre. The arrow keys move it in phase 7's spin substate and
     * applySpin maps it. Entering phases 6, 7, 9, 11 and 12 resets it to 0.
     */
    int spinPosition;
    /**
     * Screen position of the spin marker. Whenever spinPosition is reset, it is re-centred on
     * showImage at (panelX + 3 + width / 2, 116 + height / 2).
     */
    private int spinMarkerX;
    private int spinMarkerY;
    /**
     * World point the automatic shooter aims the cue ball at, chosen by setTarget.
     */
    private int aimTargetX;
    private int aimTargetY;

    // Aiming angle in degrees, fixed point.
    private int angle = FixedMath.fromInt(90);

    /**
     * Fine turn per frame for held left and right in steerHeading, in 4096 units of a degree.
     * drawScene sets it to 1200 when the guide meets a ball and to 2048 when it meets a cushion;
     * it is 0 until then.
     */
    private int turnStep;
    /**
     * Loop flag shared by the placement loops, the overlap checks and the collision pass. Every
     * user sets it before reading it.
     */
    private boolean searching;

    /**
     * Meter value 0..40 drawn by drawPowerMeter. The player's meter moves 2 per frame and the
     * automatic one moves 1; it is set to 0 once the balls stop.
     */
    int power;

    /**
     * 16, set by the constructor: the cue ball at index 0 plus object balls 1..15. Every piece
     * loop runs up to it.
     */
    private int ballCount;
    /**
     * Object balls in play: 15 at setup, and initPieces also sets it to ballCount - 1.
     */
    int ballsLeft;
    /**
     * Counter 0..7 advanced on each placement frame. Paint phase 9 uses it to blink the placement
     * box.
     */
    private int fieldCount = 0;
    /**
     * Placement is live while this is set. movePuck and moveCueBall move a piece only then, and a
     * confirmed placement clears it.
     */
    private boolean fired;
    /**
     * True until the first cue ball placement of a game is confirmed. While it is set, the cue
     * ball can only be placed in the bottom area, and phase 9 outlines only that area. The coin
     * toss clears it in mode 2 when profile 1 breaks straight away. startGame and entering phase
     * 10 set it again.
     */
    private boolean canFire = true;
    /**
     * Spin substate of phase 7: while set, the arrow keys move the spin marker.
     */
    private boolean ballInPlay;
    /**
     * Aiming substate of phase 7, set on entering phase 7 or phase 9 in the anchor modes. Fire
     * moves on to spin selection.
     */
    private boolean holding;
    /**
     * Power substate of phase 7: the meter sweeps, and the next fire takes the shot.
     */
    private boolean outOfBounds;
    /**
     * Direction of the meter sweep, true while power is rising.
     */
    private boolean meterRising;
    /**
     * True from startGame until play reaches the coin toss. In modes 1 and 2 the first closed
     * panel leads to phase 12 and clears it; in mode 3 the toss itself clears it. Entering phase
     * 10 sets it again.
     */
    private boolean canInput = true;
    /**
     * Flags read by updateState and stepState: group2Potted pairs with group 2 and group1Potted
     * with group 1. Both are cleared after every updateState call.
     */
    boolean group2Potted = false;
    boolean group1Potted = false;
    /**
     * Balls each group still has. finishStates promotes the profile holding a group to group 3
     * once that group's count is 0. Both are set to 7 at setup and on entering phase 10.
     */
    int group1Left = 0;
    int group2Left = 0;
    /**
     * Opponent picture index set by loadMiniHeadImages, and set to 6 by mode 3. render picks the
     * cloth colours and banner from it, and values 7 to 9 select the later message ranges.
     */
    byte headIndex;
    /**
     * Index into messages for the phase 11 panel. It is set from random ranges and fixed values
     * across the turn logic, and made non-negative on entering phase 11.
     */
    private int delay;
    /**
     * The 45 panel texts from initMessages, indexed by delay.
     */
    private String[] messages;
    /**
     * How far the phase 11 panel has slid in, in pixels. Phase 13 reuses it as the portrait's y.
     */
    private int panelOffset = 0;
    /**
     * Panel slide step: +8 while opening, and -8 after fire until the panel is closed.
     */
    private byte slideStep = 8;
    /**
     * Next row to fill in pottedRowsA and pottedRowsB. The row index moves on once the row's first
     * cell holds a ball number.
     */
    int pottedRowA;
    int pottedRowB;
    int openCountA;
    int openCountB;
    /**
     * Ball ids checked when side A's turn is banked in mode 2. The first opponentCountA entries
     * are read, and setting element 0 to 0 marks the list empty.
     */
    int[] opponentIdsA;
    int[] opponentIdsB;
    int opponentCountA;
    int opponentCountB;

    /**
     * Piece most recently brought into play: side B's on phase 6, side A's or side B's on phase 9
     * in the anchor modes, and 0 after mode 2 setup. drawScene relaxes its cushion stops while
     * this piece is in a pocket zone.
     */
    private byte lastBallId;
    /**
     * 240x320 backdrop built by render and copied whole by drawBackdrop on each frame.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Scratch pixel coordinates for random placement.
     */
    private int aimX;
    private int aimY;
    /**
     * Pocket shots for the automatic search, indexed [ball][field][n]. The fields are ball index,
     * pocket 0..5, target kind and angle score. Released on leaving phase 10 and reallocated by
     * startGame.
     */
    private int[][][] candidates;

    /**
     * The chosen shot, stored as [0][field][0] with the same four fields as candidates.
     */
    int[][][] bestMove;
    /**
     * Points for setTarget kinds 0 to 3 and for the matching pathLength legs.
     */
    private int[] ballXs;
    private int[] ballYs;
    /**
     * Pocket number 0..5 while one ball is scanned. It is also the direction passed to
     * stepPosition.
     */
    private int pocketIndex = 0;
    /**
     * Number of candidates found per ball in the current search.
     */
    private int[] candidateCounts;
    /**
     * World distance from the chosen ball to its pocket point, set by computeLaunchSpeed.
     * steerTargetBall divides by it to get a unit direction.
     */
    private int travelDistance;
    /**
     * Cue ball travel used in the automatic speed formula.
     */
    private int pathLength;
    /**
     * Frames for a ball to stop under the chosen deceleration, set by computeLaunchSpeed or by
     * phase 6 in mode 1.
     */
    private int travelTime;
    /**
     * Starting speed that stops a ball after travelDistance. steerTargetBall gives it to the
     * chosen ball.
     */
    private int launchSpeed;
    /**
     * 204 is about 0.05 px per frame per frame with 4096 as one. It is used by computeLaunchSpeed
     * and the cue ball speed formula.
     */
    private int deceleration = 204;
    /**
     * Output point of stepPosition, in world units. steerTargetBall briefly reuses contactX for a
     * squared distance.
     */
    private int contactX;
    private int contactY;
    private int hitY;
    private int[] aiTargets;
    private int[] aiSpeeds;
    /**
     * Bob offset 0..2 of the spin marker, stepped each frame while canMove holds.
     */
    private int cycle = 0;
    /**
     * Sine and cosine of angle, refreshed by drawScene on every paint of phase 7 and read when the
     * player's shot is taken.
     */
    private int aimSin;
    private int aimCos;
    /**
     * Nearest distance to the anchor for each side, in world units. 36864, 69632 and 102400 are 9,
     * 17 and 25 px, which are the scoring and message bands.
     */
    private int bestDistanceA;
    private int bestDistanceB;
    /**
     * Height the phase 11 panel slides to: 140 px, plus a line for long messages.
     */
    private int panelHeight;

    /**
     * Running minimum used by updateState.
     */
    private int bestDistance;
    /**
     * Frames the player's meter waits at 40 before falling; reset to 11 at the bottom of the
     * sweep.
     */
    private int peakHold = 11;
    /**
     * Frames of shake left after a hard shot; reset to 20 when the balls stop.
     */
    private int shakeTime = 20;
    /**
     * Horizontal shake of the cloth and borders, ±2 px while shaking.
     */
    int shakeOffset;
    /**
     * Meter value at which the automatic shooter fires, 0..40.
     */
    private int aiPower;
    private int bounceCount = 50;
    /**
     * The exit dialog is open; paint draws it last, over the whole screen.
     */
    private boolean confirmExit = false;
    /**
     * Lets the spin marker bob. Any spin key clears it, and the power substate sets it again.
     */
    private boolean canMove = true;
    /**
     * Side scores. scoreA collects distance points, combo bonuses and 100 for a win.
     */
    int scoreA;
    int scoreB;
    /**
     * Set to 0 on entering phase 10.
     */
    int parkedCount = 0;
    int[] openIdsA;
    int[] openIdsB;
    /**
     * Potted balls per side for the results screen: up to 7 rows of 7 ball numbers, where a 0 ends
     * a row. startGame zeroes both.
     */
    int[][] pottedRowsA = new int[7][7];
    int[][] pottedRowsB = new int[7][7];
    /**
     * Set when the player shoots with the guide ending on a ball. The next in-range
     * steerTargetBall call then snaps the cue ball to the ghost spot and sends the hit ball along
     * dirX and dirY.
     */
    boolean playerShotLocked = false;
    /**
     * Set after a successful automatic search in mode 2. The next in-range steerTargetBall call
     * then gives the chosen ball its pocket direction and speed.
     */
    boolean aiShotLocked = false;

    /**
     * Highest worldY allowed while placing: 1208320 (295 px) anywhere, or 348160 (85 px) on the
     * break. With world y as 320 minus the screen row, 85 is screen row 235.
     */
    private int placeLimitY = 1208320;
    /**
     * Running x offset for potted-ball rows on the results screen, set back to 0 after each list.
     */
    private int cardOffset;
    /**
     * Scratch distance and unit vector shared by the automatic aim and updateLimits.
     */
    private int dist;
    private int distX;
    private int distY;
    /**
     * Highlighted exit dialog option, 0 or 1.
     */
    private short dialogChoice = 0;
    /**
     * x part of the unit vector toward a pocket's second edge point, from updateLimits.
     */
    private int secondEdgeDirX;

    /**
     * Unit vector from the ghost spot to the ball the guide hits, from drawScene. steerTargetBall
     * gives it to that ball for the player's shot.
     */
    int dirX;
    int dirY;
    /**
     * World vector from the ghost spot to the hit ball, about one ball width long after the
     * back-off.
     */
    private int aimedOffsetX;
    private int aimedOffsetY;

    // Index of the ball the aiming path hits, 0 when none.
    int aimedBall = 0;

    /**
     * Cue and guide length in pixels.
     */
    private int cueLength = 60;

    /**
     * Guide length multiplier, used only when canvas.newGame is set.
     */
    private int guideScale;
    /**
     * Left edge of the side panel. The meter, portraits and spin box are all placed relative to
     * it.
     */
    private int panelX = 206;

    /**
     * Counter reset to 20 on entering phases 6 and 7. updateState lowers it and hands the turn on
     * when it reaches 0, and drawTable blinks the centre picture from it.
     */
    private int countdown = 20;
    /**
     * Scratch sum for a combo bonus, cleared after each use.
     */
    private int comboBonus = 0;
    /**
     * Spin box image; its size is used to centre the spin marker.
     */
    private Image showImage;
    private Image heartImage;
    private Image lipsImage;
    private Image cueImage;
    private Image tableImage;
    private Image handImage;
    private Image coinImage;
    private Image powerBarImage;
    private Image borderImage;
    private Image banner;
    private Image cueBallImage;
    private Image backgroundImage;
    private Image textFieldImage;
    private Image tableBorderImage;
    private Image miniPlayerImage;
    Image shadowImage;
    private Image bannerImage;
    Image numberImage;
    private Image arrowImage;
    private Image rNumImage;
    private Image miniHeadImage;
    private Image portraitSprite;
    private Image resultImage;
    /**
     * Ball pictures indexed by ball number, 16 of them from loadBallImages. The results rows and
     * the group marker read them.
     */
    Image[] ballImages;
    /**
     * Four images from loadShahuImages. Entries 0 and 1 are the banner choices, and 2 and 3 are
     * the plain and blinking centre pictures drawTable uses.
     */
    private Image[] shahuImages;
    /**
     * Falling-ball pictures, 16 of them from loadBallDownImages; released on leaving phase 10.
     */
    Image[] ballDownImages;
    /**
     * Same values as tableXBounds; used for random placement in phase 6 and for the placement box.
     */
    private static int[] leftBounds = {40, 180};
    /**
     * Same values as tableYBounds.
     */
    private static int[] panelYs = {20, 300};
    /**
     * Pocket columns and rows in pixels, used by the search and by steerTargetBall.
     */
    static final int[] columnX = {32, 188};
    static final int[] rowY = {14, 160, 306};

    // Pairs of edge points beside each of the six pockets.
    private static int[][][] shootRangeRectangle = {{{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}}, {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}};

    // Table borders in pixels: x limits and y limits.
    private static int[] shootRange = {40, 180};
    private static int[] shootRange2 = {20, 300};

    // Pocket centres: x columns and y rows.
    static final int[] centerCoorRange = {32, 188};
    static final int[] centerCoorRange2 = {14, 160, 306};

    /**
     * Only sets defaults and registers the instance; startGame must follow before update or paint
     * use the pieces.
     */
    public CueController(GameCanvas canvas) {
        this.canvas = canvas;
        instance = this;
        coinCall = 1;
        coinFrame = 4;
        coinSpin = 0;
        ballCount = 16;
    }

    /**
     * Each call builds a new PuckPhysics and new ball sprites, so no ball state from an earlier
     * game carries over. Scratch arrays are allocated only while null and are then reused without
     * being cleared. A state or subMode with no case resets only the counters above and leaves
     * the sprites as they were.
     */
    public final void startGame() {
        // A fresh physics object for each game.
        collisionChecker = new PuckPhysics();
        coinTossed = false;
        canFire = true;
        opponentCountA = 0;
        opponentCountB = 0;
        scoreA = 0;
        scoreB = 0;
        comboCountA = 0;
        comboCountB = 0;
        // Clears both 7x7 potted tables in place, so the results screen starts empty.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                pottedRowsA[row][col] = 0;
                pottedRowsB[row][col] = 0;
            }
        }
        if (canvas.newGame) {
            guideScale = 5;
        } else {
            guideScale = 2;
        }
        // Modes 1 and 2 open with a message panel (phase 11), and mode 3 goes straight to the coin
        // toss (phase 12).
        switch (state) {
            case 1:
                {
                    canInput = true;
                    // Must be set before resetObjectBalls runs, since that loop covers 2 *
                    // teamSize balls.
                    teamSize = 7;
                    blockCount = 0;
                    playerIndex = 0;
                    ballsLeft = 15;
                    pieces = new Sprite[ballCount];
                    for (int i = 0; i < ballCount; i++) {
                        pieces[i] = new Sprite();
                    }
                    // The ghost, probe cue and probe ball get numbers 16, 17 and 18, after the
                    // ball numbers 0..15, and are alive from the start.
                    ghostBall = new Sprite();
                    ghostBall.number = 16;
                    ghostBall.alive = true;
                    probeCue = new Sprite();
                    probeCue.number = 17;
                    probeCue.alive = true;
                    probeBall = new Sprite();
                    probeBall.number = 18;
                    probeBall.alive = true;
                    // Mode 1 uses only the team pieces, all dead and unplaced; phases 6 and 9
                    // bring them in one at a time, and no rack is built.
                    resetObjectBalls();
                    // New profiles for each game, so groups and won flags from an earlier game are
                    // dropped.
                    initShots();
                    initMessages();
                    // Scratch arrays are allocated once and reused. candidates needs one row per
                    // ball, with four fields of up to six pockets.
                    if (candidates == null) {
                        candidates = new int[ballCount][4][6];
                    }
                    if (bestMove == null) {
                        bestMove = new int[1][4][1];
                    }
                    if (ballXs == null) {
                        ballXs = new int[4];
                    }
                    if (ballYs == null) {
                        ballYs = new int[4];
                    }
                    if (candidateCounts == null) {
                        candidateCounts = new int[ballCount];
                    }
                    if (aiSpeeds == null) {
                        aiSpeeds = new int[4];
                    }
                    if (aiTargets == null) {
                        aiTargets = new int[4];
                    }
                    if (pottedRowsA == null) {
                        pottedRowsA = new int[7][7];
                    }
                    if (pottedRowsA == null) {
                        pottedRowsB = new int[7][7];
                    }
                    if (openIdsA == null) {
                        openIdsA = new int[7];
                    }
                    if (openIdsB == null) {
                        openIdsB = new int[7];
                    }
                    if (opponentIdsA == null) {
                        opponentIdsA = new int[15];
                    }
                    if (opponentIdsB == null) {
                        opponentIdsB = new int[15];
                    }
                    // The AI wait is drawn between 35 and 40 in whatever way Draw.randomRange treats
                    // its bounds. Mode 3 never sets it.
                    delay = Draw.randomRange(35, 40);
                    // Old state -1 matches no release case in enterState, so only the phase 11
                    // entry work runs.
                    enterState((byte) 11, (byte) -1);
                    return;
                }
            case 2:
                {
                    canInput = true;
                    group1Left = 7;
                    group2Left = 7;
                    pottedRowA = 0;
                    pottedRowB = 0;
                    lastBallId = 0;
                    pieces = new Sprite[ballCount];
                    for (int i = 0; i < ballCount; i++) {
                        pieces[i] = new Sprite();
                    }
                    ghostBall = new Sprite();
                    ghostBall.number = 16;
                    ghostBall.alive = true;
                    probeCue = new Sprite();
                    probeCue.number = 17;
                    probeCue.alive = true;
                    probeBall = new Sprite();
                    probeBall.number = 18;
                    probeBall.alive = true;
                    // Runs before placeCueBallRandomly and initPieces. canFire was just set to
                    // true, so placement takes the break branch, which does not test for overlaps
                    // with balls not yet racked.
                    resetCueBall();
                    // Break placement: a random screen spot with x 46..174 and y 240..294.
                    placeCueBallRandomly();
                    // Racks balls 1 to 15 and sets their groups; ball 8 is the only one in group
                    // 3.
                    initPieces();
                    initShots();
                    initMessages();
                    // Only mode 2 loads this head image, and it does so after initShots.
                    miniPlayerImage = Draw.loadImage("/game/miniHead/6.png");
                    if (candidates == null) {
                        candidates = new int[ballCount][4][6];
                    }
                    if (bestMove == null) {
                        bestMove = new int[1][4][1];
                    }
                    if (ballXs == null) {
                        ballXs = new int[4];
                    }
                    if (ballYs == null) {
                        ballYs = new int[4];
                    }
                    if (candidateCounts == null) {
                        candidateCounts = new int[ballCount];
                    }
                    if (aiSpeeds == null) {
                        aiSpeeds = new int[4];
                    }
                    if (aiTargets == null) {
                        aiTargets = new int[4];
                    }
                    if (openIdsA == null) {
                        openIdsA = new int[7];
                    }
                    if (openIdsB == null) {
                        openIdsB = new int[7];
                    }
                    if (opponentIdsA == null) {
                        opponentIdsA = new int[15];
                    }
                    if (opponentIdsB == null) {
                        opponentIdsB = new int[15];
                    }
                    // Same starting panel range as mode 1.
                    delay = Draw.randomRange(35, 40);
                    enterState((byte) 11, (byte) -1);
                    return;
                }
            case 3:
                {
                    switch (subMode) {
                        case 0:
                            canInput = true;
                            teamSize = 7;
                            blockCount = 0;
                            playerIndex = 0;
                            ballsLeft = 15;
                            lastBallId = 0;
                            pieces = new Sprite[ballCount];
                            for (int i = 0; i < ballCount; i++) {
                                pieces[i] = new Sprite();
                            }
                            ghostBall = new Sprite();
                            ghostBall.number = 16;
                            ghostBall.alive = true;
                            probeCue = new Sprite();
                            probeCue.number = 17;
                            probeCue.alive = true;
                            probeBall = new Sprite();
                            probeBall.number = 18;
                            probeBall.alive = true;
                            // 6 is the same type resetObjectBalls gives to balls teamSize + 1
                            // through 2 * teamSize.
                            headIndex = 6;
                            resetObjectBalls();
                            initShots();
                            initMessages();
                            if (candidates == null) {
                                candidates = new int[ballCount][4][6];
                            }
                            if (bestMove == null) {
                                bestMove = new int[1][4][1];
                            }
                            if (ballXs == null) {
                                ballXs = new int[4];
                            }
                            if (ballYs == null) {
                                ballYs = new int[4];
                            }
                            if (candidateCounts == null) {
                                candidateCounts = new int[ballCount];
                            }
                            if (aiSpeeds == null) {
                                aiSpeeds = new int[4];
                            }
                            if (aiTargets == null) {
                                aiTargets = new int[4];
                            }
                            if (pottedRowsA == null) {
                                pottedRowsA = new int[7][7];
                            }
                            if (pottedRowsA == null) {
                                pottedRowsB = new int[7][7];
                            }
                            if (openIdsA == null) {
                                openIdsA = new int[7];
                            }
                            if (openIdsB == null) {
                                openIdsB = new int[7];
                            }
                            if (opponentIdsA == null) {
                                opponentIdsA = new int[15];
                            }
                            if (opponentIdsB == null) {
                                opponentIdsB = new int[15];
                            }
                            // Mode 3 starts with the coin toss; the anchor pieces stay dead until
                            // phase 9 brings them in.
                            enterState((byte) 12, (byte) -1);
                            return;
                        // This sub-mode recreates only ghostBall. probeCue and probeBall keep
                        // whatever an earlier game left, which is null if none ran.
                        case 1:
                            canInput = true;
                            pottedRowA = 0;
                            pottedRowB = 0;
                            group1Left = 7;
                            group2Left = 7;
                            pieces = new Sprite[ballCount];
                            for (int i = 0; i < ballCount; i++) {
                                pieces[i] = new Sprite();
                            }
                            ghostBall = new Sprite();
                            ghostBall.number = 16;
                            ghostBall.alive = true;
                            resetCueBall();
                            pieces[0].setScreenPos(anchor[0], 234);
                            initPieces();
                            // Same head index as subMode 0, which fixes the cloth colour set that
                            // render picks.
                            headIndex = 6;
                            initShots();
                            initMessages();
                            if (candidates == null) {
                                candidates = new int[ballCount][4][6];
                            }
                            if (bestMove == null) {
                                bestMove = new int[1][4][1];
                            }
                            if (ballXs == null) {
                                ballXs = new int[4];
                            }
                            if (ballYs == null) {
                                ballYs = new int[4];
                            }
                            if (candidateCounts == null) {
                                candidateCounts = new int[ballCount];
                            }
                            if (aiSpeeds == null) {
                                aiSpeeds = new int[4];
                            }
                            if (aiTargets == null) {
                                aiTargets = new int[4];
                            }
                            if (pottedRowsA == null) {
                                pottedRowsA = new int[7][7];
                            }
                            if (pottedRowsA == null) {
                                pottedRowsB = new int[7][7];
                            }
                            if (openIdsA == null) {
                                openIdsA = new int[7];
                            }
                            if (openIdsB == null) {
                                openIdsB = new int[7];
                            }
                            if (opponentIdsA == null) {
                                opponentIdsA = new int[15];
                            }
                            if (opponentIdsB == null) {
                                opponentIdsB = new int[15];
                            }
                            enterState((byte) 12, (byte) -1);
                            return;
                        // Any other sub-mode returns with pieces and the resources untouched.
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Allocates the array once and overwrites it on each call. Other methods pick from it with
     * randomRange(0, 8) after close shots and pots, and (9, 17) after far shots and lost turns.
     * For headIndex 7 to 9 they use (23, 28) and (29, 34) instead, and (35, 40) at the start.
     * Fixed values 21 and 22 are used at a newGame finish and 41 to 44 in mode 3.
     */
    private void initMessages() {
        if (messages == null) {
            messages = new String[45];
        }
        messages[0] = "\u4f60\u597d\u68d2\u54e6\uff01\u6211\u6709\u70b9\u559c\u6b22\u4e0a\u4f60\u4e86\uff01";
        messages[1] = "\u5f88\u5e05\u7684\u6253\u6cd5\u5440\uff01\u665a\u4e0a\u6559\u6559\u6211\u600e\u9ebd\u6837\uff1f";
        messages[2] = "\u4f60\u662f\u6211\u5fc3\u76ee\u4e2d\u7684\u767d\u9a6c\u738b\u5b50\u54e6\uff01";
        messages[3] = "\u5f88\u7075\u6d3b\u7684\u8eab\u624b\u5440\uff01";
        messages[4] = "\u5f88\u6f02\u4eae\u7684\u8fdb\u7403\u6709\u5174\u8da3\u966a\u6211\u559d\u4e00\u676f\u5417\uff1f";
        messages[5] = "\u548c\u4f60\u6253\u7403\u771f\u662f\u4e00\u79cd\u4eab\u53d7\u5440\uff01";
        messages[6] = "\u55ef\uff01\u4e00\u6d41\u7684\u6c34\u51c6\u561b\uff01";
        messages[7] = "\u4f60\u662f\u6211\u6b23\u8d4f\u7684\u7c7b\u578b\u3002";
        messages[8] = "\u8d62\u4e86\u8fd9\u5c40\u665a\u4e0a\u6211\u966a\u4f60\uff01";
        messages[9] = "\u4e0d\u8981\u770b\u5230\u7f8e\u5973\u5c31\u4e0d\u4f1a\u6253\u7403\u4e86\uff01";
        messages[10] = "\u7403\u6746\u4e0d\u9519\uff0c\u6162\u6162\u6253\uff01";
        messages[11] = "\u6ca1\u5173\u7cfb\u6162\u6162\u5c31\u4f1a\u597d\u7684\uff01";
        messages[12] = "\u8fd9\u7403\u6253\u7684\u6211\u6709\u70b9\u56f0\u4e86\uff01";
        messages[13] = "\u770b\u6765\u4f60\u8fd8\u662f\u86ee\u6709\u7ec5\u58eb\u98ce\u5ea6\u7684\u561b\uff01";
        messages[14] = "\u563b\u563b\uff01\u5c31\u8fd9\u7403\u6280\u60f3\u770b\u6211\u53ef\u6ca1\u95e8\u54e6\uff01";
        messages[15] = "\u4e0d\u62ff\u51fa\u70b9\u771f\u672c\u4e8b\u6765\u6211\u53ef\u8d70\u5566\uff01";
        messages[16] = "\u60f3\u770b\u6211\u4f60\u8fd8\u5f97\u52aa\u529b\u54e6\uff01";
        messages[17] = "\u4e13\u5fc3\u6253\u7403\u603b\u770b\u6211\u505a\u4ec0\u9ebd\uff01";
        messages[18] = "";
        messages[19] = "";
        messages[20] = "";
        messages[21] = "\u4e0d\u8981\u5f97\u610f\u54e6\uff01\u53ea\u6709\u8ba9\u6211\u4eec4\u59d0\u59b9\u90fd\u6ee1\u610f\u624d\u884c\u5462\uff01";
        messages[22] = "\u628a\u6211\u4eec\u90fd\u4fd8\u83b7\u4ee5\u5f8c\uff0c\u6211\u4eec\u5927\u59d0\u5c31\u4f1a\u51fa\u6765\u8fce\u63a5\u4f60\u54e6\uff01";
        messages[23] = "\u5466\uff01\u5c0f\u5b50\u7403\u6280\u8fd8\u4e0d\u9519\u561b\uff01";
        messages[24] = "\u8eab\u624b\u4e0d\u9519\u561b\uff01";
        messages[25] = "\u81ed\u5c0f\u5b50\uff01\u4e0d\u8981\u592a\u72c2\u4e86\uff01";
        messages[26] = "\u5144\u5f1f\u8eab\u624b\u8fd8\u53ef\u4ee5\u561b\uff01";
        messages[27] = "\u563f\uff01\u539f\u6765\u662f\u9ad8\u624b\u6765\u4e86\uff01";
        messages[28] = "\u8eab\u624b\u591f\u5201\u7684\u5440\uff01";
        messages[29] = "\u563f\u563f\uff01\u5c0f\u5b50\u4e0d\u7075\u5440\uff01";
        messages[30] = "\u4e0d\u62ff\u51fa\u70b9\u771f\u672c\u4e8b\u4f60\u5c31\u60e8\u4e86";
        messages[31] = "\u54c8\u54c8\uff01\u5c31\u8fd9\u70b9\u672c\u4e8b\u4e5f\u8d76\u6765\uff1f";
        messages[32] = "\u8fd9\u79cd\u8eab\u624b\u662f\u600e\u9ebd\u8fdb\u6765\u7684\uff1f";
        messages[33] = "\u8fd9\u4e5f\u53eb\u9ad8\u624b\uff1f";
        messages[34] = "\u54c8\u54c8\uff01\u4f60\u8fd8\u662f\u51c9\u5feb\u4e00\u4f1a\u5427\uff01";
        messages[35] = "\u6211\u4eec\u5f00\u59cb\u6bd4\u8d5b\u5427\uff01";
        messages[36] = "\u597d\u5427\uff0c\u6211\u4eec\u5f00\u59cb\u5427\uff01";
        messages[37] = "\u6211\u662f\u4e0d\u4f1a\u624b\u4e0b\u7559\u60c5\u7684\uff01";
        messages[38] = "\u795d\u4f60\u597d\u8fd0\uff01";
        messages[39] = "\u60f3\u529e\u6cd5\u6218\u80dc\u6211\u5427\uff01";
        messages[40] = "\u52a0\u6cb9\u5427\uff0c\u6211\u53ef\u662f\u5f88\u5389\u5bb3\u7684\uff01";
        messages[41] = "\u73a9\u5bb6\u4e00\u5f00\u7403\uff01";
        messages[42] = "\u73a9\u5bb6\u4e8c\u5f00\u7403\uff01";
        messages[43] = "\u73a9\u5bb6\u4e00\u51fb\u7403\uff01";
        messages[44] = "\u73a9\u5bb6\u4e8c\u51fb\u7403\uff01";
    }

    /**
     * Puts the cue ball back alive and at rest, with unit direction (0, 4096). Its position is
     * kept, so callers place it afterwards.
     */
    private void resetCueBall() {
        restoreCueBall();
        pieces[0].number = 0;
        pieces[0].velX = 0;
        pieces[0].velY = 0;
        pieces[0].length = 0;
        pieces[0].alive = true;
        pieces[0].falling = false;
        pieces[0].dirX = 0;
        pieces[0].dirY = 4096;
        pieces[0].fallFrame = 0;
        pieces[0].state = 0;
    }

    // Resets the cue ball only when it is no longer on the table.
    private void restoreCueBall() {
        if (!pieces[0].alive) {
            pieces[0].number = 0;
            pieces[0].velX = 0;
            pieces[0].velY = 0;
            pieces[0].length = 0;
            pieces[0].alive = true;
            pieces[0].falling = false;
            pieces[0].dirX = 0;
            pieces[0].dirY = 4096;
            pieces[0].fallFrame = 0;
            pieces[0].state = 0;
        }
    }

    // On the break the cue ball goes into the lower area; otherwise anywhere
    // on the table where it does not overlap another ball.
    private void placeCueBallRandomly() {
        if (canFire) {
            // x stays 6 px inside both side cushions, so it falls in 46..174.
            aimX = Draw.randomRange(tableXBounds[0] + 6, tableXBounds[1] - 6);
            // Keeps the coordinate non-negative whatever sign Draw.randomRange returns.
            aimX = aimX < 0 ? -aimX : aimX;
            aimY = Draw.randomRange(240, tableYBounds[1] - 6);
            aimY = aimY < 0 ? -aimY : aimY;
            pieces[0].setScreenPos(aimX, aimY);
            return;
        }
        // Retries until the cue ball overlaps none of pieces 1..15. Every index is passed to
        // isColliding whether alive or not, and the number of tries is not limited.
        searching = true;
        while (searching) {
            aimX = Draw.randomRange(tableXBounds[0] + 6, tableXBounds[1] - 6);
            aimX = aimX < 0 ? -aimX : aimX;
            // Any y from 26 to 294.
            aimY = Draw.randomRange(26, tableYBounds[1] - 6);
            aimY = aimY < 0 ? -aimY : aimY;
            pieces[0].setScreenPos(aimX, aimY);
            for (int i = 1; i < ballCount; i++) {
                searching = collisionChecker.isColliding(pieces[0], pieces[i]);
                if (searching) {
                    break;
                }
            }
        }
    }

    // Balls 1..ballsPerSide belong to the first group, the rest to the second.
    private void resetObjectBalls() {
        // With teamSize 7 this covers indices 1..14: 1..7 get type 3 and 8..14 get type 6.
        // Index 15 and the cue ball at 0 are not touched.
        for (int i = 1; i <= 2 * teamSize; i++) {
            if (i <= teamSize) {
                pieces[i].number = 3;
            } else {
                pieces[i].number = 6;
            }
            pieces[i].velX = 0;
            pieces[i].velY = 0;
            pieces[i].length = 0;
            // Pieces start dead; phases 6 and 9 bring them in.
            pieces[i].alive = false;
            pieces[i].falling = false;
            pieces[i].state = 2;
        }
    }

    private void initPieces() {
        // Piece 0 is skipped and keeps its state. Only indices 1 to 15 get rack positions, so
        // pieces must hold at least 16 entries. Indices 16 and up keep their earlier group and
        // frameCount.
        ballsLeft = ballCount - 1;

        // Every rack ball is alive, at rest and pointing along (0, 4096).
        for (int i = 1; i < ballCount; ++i) {
            pieces[i].number = i;
            pieces[i].velX = 0;
            pieces[i].velY = 0;
            pieces[i].length = 0;
            pieces[i].alive = true;
            pieces[i].falling = false;
            pieces[i].dirX = 0;
            pieces[i].dirY = 4096;

            // Pieces 1 to 7, pieces 9 to 15 and piece 8 each get their own group and frameCount pair.
            if (i < 8 && i > 0) {
                pieces[i].group = 2;
                pieces[i].frameCount = 2;
            } else if (i < 16 && i > 8) {
                pieces[i].group = 1;
                pieces[i].frameCount = 6;
            } else if (i == 8) {
                pieces[i].group = 3;
                pieces[i].frameCount = 2;
            }
        }

        // Rack positions in fixed point, spaced by one ball (11 px) per row
        int baseX = FixedMath.fromInt(anchor[0]);
        // Ball 1 sits at world (110, 216). The multipliers 8192, 12288 and 16384 are 2, 3 and 4,
        // so the rows lie 0, 11, 22, 33 and 44 px further along world y and hold 1, 2, 3, 4 and 5
        // balls, with x offsets of half or whole ball widths. Ball 8 ends up in the middle of the
        // third row.
        int baseY = FixedMath.fromInt(320 - anchor[1] - 30);

        pieces[1].setWorldPos(baseX, baseY);
        pieces[2].setWorldPos(FixedMath.add(baseX, this.ballRadius), FixedMath.add(baseY, FixedMath.fromInt(11)));
        pieces[3].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[4].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11) + this.ballRadius), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[5].setWorldPos(FixedMath.subtract(baseX, FixedMath.multiply(FixedMath.fromInt(11), 8192)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[6].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[7].setWorldPos(FixedMath.subtract(baseX, this.ballRadius), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[8].setWorldPos(baseX, FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[9].setWorldPos(baseX, FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[10].setWorldPos(FixedMath.add(baseX, this.ballRadius), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[11].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[12].setWorldPos(FixedMath.add(baseX, FixedMath.multiply(FixedMath.fromInt(11), 8192)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[13].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11) + this.ballRadius), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[14].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[15].setWorldPos(FixedMath.subtract(baseX, this.ballRadius), FixedMath.add(baseY, FixedMath.fromInt(11)));
    }

    /**
     * Two fresh profiles; any reference to an old profile is dropped.
     */
    private void initShots() {
        this.players = new GameState[2];
        this.players[0] = new GameState();
        this.players[1] = new GameState();
    }

    /**
     * Builds the static picture for a game: the banner choice, the recoloured cloth and
     * backBuffer. It draws backgroundImage, arrowImage, rNumImage, borderImage, cueBallImage and
     * showImage, so their loaders must have run first. It then releases cueBallImage and
     * backgroundImage, so a second call needs both loaded again.
     */
    final void render() {
        switch (this.state) {
            case 1:
                // Mode 1 reloads all four images on every call.
                this.loadShahuImages();

                // Even headIndex values up to 8 pick shahuImages[1] and odd values up to 9
                // pick [0]. Any other value keeps the previous banner.
                switch (this.headIndex) {
                    case 0:
                    case 4:
                    case 8:
                        this.bannerImage = this.shahuImages[1];
                        break;
                    case 1:
                    case 5:
                    case 9:
                        this.bannerImage = this.shahuImages[0];
                        break;
                    case 2:
                    case 6:
                        this.bannerImage = this.shahuImages[1];
                        break;
                    case 3:
                    case 7:
                        this.bannerImage = this.shahuImages[0];
                }
                break;
            case 2:
            default:
                break;
            case 3:

                switch (this.subMode) {
                    case 0:
                        this.loadShahuImages();
                        this.bannerImage = this.shahuImages[1];
                }
        }

        // The table image is loaded fresh on every call, so recolouring always starts from the
        // resource's own colours. If loading fails, the trace is printed and background keeps its
        // previous value, which is null on the first call.
        try {
            this.background = PaletteImage.load("/game/table.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Recolour the table cloth for the selected table
        switch (this.headIndex) {
            case 0:
            case 4:
            case 8:
                this.baseColor = 7677508;
                this.background.replaceColor(4013373, 5836097);
                this.background.replaceColor(5526612, 7869782);
                this.background.replaceColor(6579300, 8790372);
                this.background.replaceColor(7303023, 9513326);
                this.background.replaceColor(7960953, 10235510);
                this.background.replaceColor(8553090, 10891902);
                this.background.replaceColor(9276813, 11679879);
                this.background.replaceColor(10000536, 12533137);
                break;
            case 1:
            case 5:
            case 9:
                this.baseColor = 7677508;
                this.background.replaceColor(4013373, 342549);
                this.background.replaceColor(5526612, 610595);
                this.background.replaceColor(6579300, 1529899);
                this.background.replaceColor(7303023, 1793845);
                this.background.replaceColor(7960953, 2189886);
                this.background.replaceColor(8553090, 2455107);
                this.background.replaceColor(9276813, 2655047);
                this.background.replaceColor(10000536, 3117393);
                break;
            case 2:
            case 6:
                this.baseColor = 7677508;
                this.background.replaceColor(4013373, 209465);
                this.background.replaceColor(5526612, 476242);
                this.background.replaceColor(6579300, 1266016);
                this.background.replaceColor(7303023, 1727591);
                this.background.replaceColor(7960953, 2058101);
                this.background.replaceColor(8553090, 2388096);
                this.background.replaceColor(9276813, 2585476);
                this.background.replaceColor(10000536, 3047570);
                break;
            case 3:
            case 7:
                this.baseColor = 7677508;
                this.background.replaceColor(4013373, 4915203);
                this.background.replaceColor(5526612, 5833477);
                this.background.replaceColor(6579300, 6882823);
                this.background.replaceColor(7303023, 7932168);
                this.background.replaceColor(7960953, 8720656);
                this.background.replaceColor(8553090, 9705238);
                this.background.replaceColor(9276813, 10689819);
                this.background.replaceColor(10000536, 11739937);
        }

        // A new buffer on each call.
        this.backBuffer = Image.createImage(240, 320);
        this.bufferGraphics = this.backBuffer.getGraphics();

        // Tiles the background across 240 px; for a 50 px tile, 240 / 50 + 1 gives 5 copies at x
        // 0..200.
        for (int i = 0; i < 240 / this.backgroundImage.getWidth() + 1; ++i) {
            this.bufferGraphics.drawImage(this.backgroundImage, i * this.backgroundImage.getWidth(), 0, 0);
        }

        // Arrow strip at the bottom left (y 314) and number strip 12 px from the right edge (y
        // 313).
        Draw.drawRegion(this.bufferGraphics, this.arrowImage, 0, 0, 9, 6, 0, 314);
        this.bufferGraphics.setClip(0, 0, 240, 320);
        this.bufferGraphics.drawImage(this.rNumImage, 240 - 12, 313, 0);

        // Left border pieces at x 3 covering y 105 to 222.
        Draw.drawRegion(this.bufferGraphics, this.borderImage, 0, 0, 12, 55, 3, 105);
        Draw.drawRegion(this.bufferGraphics, this.borderImage, 26, 0, 13, 26, 3, 160);
        Draw.drawRegion(this.bufferGraphics, this.borderImage, 13, 0, 13, 36, 3, 186);
        // Side panel header at panelX, y 130.
        Draw.drawRegion(this.bufferGraphics, this.cueBallImage, 0, 0, 33, 20, this.panelX, 130);

        this.bufferGraphics.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP | LEFT in the Graphics anchor flags. showImage sits 3 px in from panelX
        // at y 116; it is the box the spin marker is centred on.
        this.bufferGraphics.drawImage(this.showImage, this.panelX + 3, 116, 20);
        this.cueBallImage = null;
        this.backgroundImage = null;
    }

    private void computeLaunchSpeed(int targetX, int targetY, int pieceIndex) {
        // Distance from the chosen ball to the pocket point, kept for steerTargetBall.
        this.travelDistance = PuckPhysics.distance(this.pieces[pieceIndex].worldX, this.pieces[pieceIndex].worldY, targetX, targetY);
        // travelTime = sqrt(2 * travelDistance / deceleration) and launchSpeed = deceleration *
        // travelTime, so launchSpeed grows with the square root of the distance.
        int ratio = FixedMath.divide(FixedMath.multiply(this.travelDistance, FixedMath.fromInt(2)), this.deceleration);
        // For 40 px, 2 * 40 / 0.05 is about 1606, so travelTime is about 40 frames and launchSpeed
        // about 2 px per frame, near 8190 raw.
        this.travelTime = FixedMath.sqrt(ratio);
        this.launchSpeed = FixedMath.multiply(this.deceleration, this.travelTime);
    }

    private void setTarget(int targetKind, int pieceIndex) {
        // aimTargetX takes the target x and aimTargetY the target y. Kinds 0 to 3 index ballXs and
        // ballYs, so those arrays need at least four entries. Any kind above 5 leaves both fields
        // unchanged.
        if (targetKind == 0) {
            this.aimTargetX = this.ballXs[0];
            this.aimTargetY = this.ballYs[0];
        } else if (targetKind == 1) {
            this.aimTargetX = this.ballXs[1];
            this.aimTargetY = this.ballYs[1];
        } else if (targetKind == 2) {
            this.aimTargetX = this.ballXs[2];
            this.aimTargetY = this.ballYs[2];
        } else if (targetKind == 3) {
            this.aimTargetX = this.ballXs[3];
            this.aimTargetY = this.ballYs[3];
        } else if (targetKind == 4) {
            this.aimTargetX = this.contactX;
            this.aimTargetY = this.contactY;
        } else if (targetKind == 5) {
            this.aimTargetX = this.pieces[pieceIndex].worldX;
            this.aimTargetY = this.pieces[pieceIndex].worldY;
        }
    }

    /**
     * Finds the spot one ball width (45056, 11 px) from the sprite. The distances are taken as
     * absolute values and the signs come only from direction. In the pocket search direction is
     * column * 3 + row: 0..2 push right, 3..5 push left, and rows 0 and 2 push toward lower and
     * higher world y. For every pocket that is the side away from it, the spot the cue ball's
     * centre must reach to drive the ball at the pocket.
     */
    private void stepPosition(int targetX, int targetY, Sprite sprite, int direction) {
        int newX = 0;
        int newY = 0;
        int dx = Math.abs(FixedMath.subtract(targetX, sprite.worldX));
        int dy = Math.abs(FixedMath.subtract(targetY, sprite.worldY));
        FixedMath.sqrt(FixedMath.add(FixedMath.multiply(dx, dx), FixedMath.multiply(dy, dy)));
        // dist must be non-zero, since the two divisions below use it.
        int dist = PuckPhysics.distance(sprite.worldX, sprite.worldY, targetX, targetY);
        // Each part is scaled by 11 / dist, so the offset is 11 px long. A gap of 3 by 4 px (dist
        // 5) gives steps of 6.6 and 8.8 px.
        int stepY = FixedMath.divide(FixedMath.multiply(dy, 45056), dist);
        int stepX = FixedMath.divide(FixedMath.multiply(dx, 45056), dist);
        switch (direction) {
            case 0:
                newX = sprite.worldX + stepX;
                newY = sprite.worldY - stepY;

                break;
            case 1:
                // Middle pockets: the y sign follows which side of the pocket row the sprite is
                // on, and a sprite level with the row moves 11 px in x only.
                if (sprite.worldY == targetY) {
                    newX = sprite.worldX + 45056;
                    newY = sprite.worldY;
                } else if (sprite.worldY < targetY) {
                    newX = sprite.worldX + stepX;
                    newY = sprite.worldY - stepY;
                } else if (sprite.worldY > targetY) {
                    newX = sprite.worldX + stepX;
                    newY = sprite.worldY + stepY;
                }
                break;
            case 2:
                newX = sprite.worldX + stepX;
                newY = sprite.worldY + stepY;
                break;
            case 3:
                newX = sprite.worldX - stepX;
                newY = sprite.worldY - stepY;
                break;
            case 4:
                if (sprite.worldY == targetY) {
                    newX = sprite.worldX - 45056;
                    newY = sprite.worldY;
                } else if (sprite.worldY < targetY) {
                    newX = sprite.worldX - stepX;
                    newY = sprite.worldY - stepY;
                } else if (sprite.worldY > targetY) {
                    newX = sprite.worldX - stepX;
                    newY = sprite.worldY + stepY;
                }
                break;
            case 5:
                newX = sprite.worldX - stepX;
                newY = sprite.worldY + stepY;
        }

        // The new x is stored in contactX and the new y in contactY. setTarget kind 4 reads
        // them back in that same pairing. A direction outside 0 to 5 stores 0, 0.
        this.contactX = newX;
        this.contactY = newY;
    }


    /**
     * One frame of logic. Falling balls are handled first, then the global keys and the exit
     * dialog, then the branch for state2. Most branches end in enterState or return early.
     */
    protected final void update() {
        // Index 0 is the striking piece and is skipped here. Balls that are no longer alive but
        // still falling drop 2 pixels per frame, with fallFrame cycling 0..frameCount-1. They come to
        // rest at y = 223 - parkOffset, where falling is cleared so they stop moving.
        for (int i = 1; i < this.ballCount; i++) {
            if (!this.pieces[i].alive && this.pieces[i].falling) {
                this.pieces[i].fallFrame++;
                if (this.pieces[i].fallFrame >= this.pieces[i].frameCount) {
                    this.pieces[i].fallFrame = 0;
                }
                this.pieces[i].y += 2;
                if (this.pieces[i].y > 223 - this.pieces[i].parkOffset) {
                    this.pieces[i].y = 223 - this.pieces[i].parkOffset;
                    this.pieces[i].falling = false;
                }
            }
        }
        // Key 262144 only acts in states 7, 9 and 11. With canvas.newGame set it opens the exit
        // confirmation; otherwise it goes straight to state 14, keeping pendingState.
        if (GameCanvas.wasPressed(262144)) {
            switch (this.state2) {
                case 7:
                case 9:
                case 11:
                    if (this.canvas.newGame) {
                        this.confirmExit = true;
                        break;
                    } else {
                        enterState((byte) 14, this.pendingState);
                        break;
                    }
            }
        }
        if (GameCanvas.wasPressed(524288)) {
            this.showNumbers = !this.showNumbers;
        }
        // Up/down wrap dialogChoice between 0 and 1. Confirming 0 restarts through
        // canvas.startGame, and confirming 1 just closes the dialog. The state logic below still
        // runs in frames while the dialog is open.
        if (this.confirmExit) {
            if (GameCanvas.wasPressed(2048) || GameCanvas.wasPressed(8)) {
                this.dialogChoice--;
                if (this.dialogChoice < 0) {
                    this.dialogChoice = 1;
                }
            } else if (GameCanvas.wasPressed(4096) || GameCanvas.wasPressed(512)) {
                this.dialogChoice++;
                if (this.dialogChoice > 1) {
                    this.dialogChoice = 0;
                }
            } else if (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) {
                switch (this.dialogChoice) {
                    case 0:
                        this.canvas.startGame();
                        this.confirmExit = false;
                        break;
                    case 1:
                        this.confirmExit = false;
                        break;
                }
            }
        }
        // Phases: 6 is the automatic turn; 7 is the player's aim, spin and power; 8 is the roll; 9
        // is placement; 11 is the message panel; 12 is the coin toss; 13 is the portrait bounce;
        // 14 is a restart. Phases 10 and 15 have no logic here.
        switch (this.state2) {
            case 6:
                // Only modes 1 and 2 have setup here; mode 3 goes straight to the meter below.
                switch (this.state) {
                    case 1:
                        if (this.players[1].active) switch (this.state) {
                            case 1:
                                // Picks random screen spots with x 46..174 and y 240..294 until
                                // side B's piece overlaps none of pieces 1 to 2 * teamSize - 1
                                // other than itself.
                                this.searching = true;
                                while (this.searching) {
                                    this.aimX = Draw.randomRange(leftBounds[0] + 6, leftBounds[1] - 6);
                                    this.aimX = this.aimX < 0 ? -this.aimX : this.aimX;
                                    this.aimY = Draw.randomRange(240, panelYs[1] - 6);
                                    this.aimY = this.aimY < 0 ? -this.aimY : this.aimY;
                                    this.pieces[this.blockCount + this.teamSize].setScreenPos(this.aimX, this.aimY);
                                    for (int i = 1; i < (this.teamSize << 1); i++) {
                                        if (i != this.blockCount + this.teamSize)
                                            this.searching = this.collisionChecker.isColliding(this.pieces[this.blockCount + this.teamSize], this.pieces[i]);
                                        if (this.searching) break;
                                    }
                                }
                                this.pieces[this.blockCount + this.teamSize].setScreenPos(this.aimX, this.aimY);
                                break;
                            case 3:
                                switch (this.subMode) {
                                    case 0:
                                        this.pieces[this.blockCount + this.teamSize].alive = true;
                                        this.pieces[this.blockCount + this.teamSize].setScreenPos(anchor[0], 240);
                                        break;
                                }
                                break;
                        }
                        // If profile 0 is active instead, its current piece is put back at screen
                        // (110, 240).
                        if (this.players[0].active) {
                            this.pieces[this.playerIndex].alive = true;
                            this.pieces[this.playerIndex].setScreenPos(anchor[0], 240);
                        }
                        // Aims side B's piece at the anchor. The unit vector is stored swapped,
                        // with dirY taking the x part and dirX the y part.
                        this.dist = PuckPhysics.distance(this.pieces[this.blockCount + this.teamSize].worldX, this.pieces[this.blockCount + this.teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                        this.distX = FixedMath.subtract(FixedMath.fromInt(anchor[0]), this.pieces[this.blockCount + this.teamSize].worldX);
                        this.distX = FixedMath.divide(this.distX, this.dist);
                        this.distY = FixedMath.subtract(FixedMath.fromInt(320 - anchor[1]), this.pieces[this.blockCount + this.teamSize].worldY);
                        this.distY = FixedMath.divide(this.distY, this.dist);
                        this.pieces[this.blockCount + this.teamSize].dirY = this.distX;
                        this.pieces[this.blockCount + this.teamSize].dirX = this.distY;
                        // Speed from the same law as computeLaunchSpeed, but with deceleration 90
                        // (about 0.022). For 100 px, travelTime is about sqrt(200 / 0.022),
                        // roughly 95 frames, and the speed is about 2.1 px per frame.
                        this.travelTime = FixedMath.sqrt(FixedMath.divide(FixedMath.multiply(this.dist, FixedMath.fromInt(2)), 90));
                        this.launchSpeed = FixedMath.multiply(90, this.travelTime);
                        this.pieces[this.blockCount + this.teamSize].length = this.launchSpeed;
                        break;
                    case 2:
                        // The search runs on each phase 6 frame until the meter matches aiPower.
                        // noCandidate stays true until a pocket shot is recorded; noClearLine
                        // stays true until some ball has a free line from the cue ball.
                        boolean noCandidate = true;
                        boolean noClearLine = true;
                        int objectBall = 1;
                        while (objectBall < this.ballCount) {
                            // A ball qualifies when its group equals players[1].group, or, when
                            // that group is 0, when it is any ball other than index 8.
                            // candidates[objectBall][field][n] holds the ball index, the pocket, kind 4
                            // and the angle score. candidateCounts[objectBall] counts the candidates. pocketIndex
                            // restarts at 0 for each qualifying ball.
                            if (this.pieces[objectBall].alive && (this.pieces[objectBall].group == this.players[1].group || (this.players[1].group == 0 && objectBall != 8))) {
                                this.pocketIndex = 0;
                                this.candidateCounts[objectBall] = 0;
                                boolean blocked = false;
                                int other = 1;
                                // The direct-line test considers a ball only when no other alive
                                // ball lies on the segment from piece 0 to it. Finding one such
                                // ball clears noClearLine, which marks that at least one ball can be struck
                                // directly.
                                while (!blocked && other < this.ballCount) {
                                    if (other != objectBall && this.pieces[other].alive)
                                        blocked = PuckPhysics.hitsSegment(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[objectBall].worldX, this.pieces[objectBall].worldY, this.pieces[other]);
                                    other++;
                                }
                                if (!blocked) {
                                    noClearLine = false;
                                    for (int column = 0; column < 2; column++) {
                                        for (int row = 0; row < 3; row++) {
                                            if (column == 0) {
                                                this.offsetX = 8;
                                            } else if (column == 1) {
                                                this.offsetX = -8;
                                            }
                                            if (row == 0) {
                                                this.offsetY = 8;
                                            } else if (row == 1) {
                                                this.offsetY = 0;
                                            } else if (row == 2) {
                                                this.offsetY = -8;
                                            }
                                            // Pockets are tried column first, then row, so
                                            // pocketIndex runs 0..5 as column*3 + row. That value
                                            // is the pocket number stored with each candidate and
                                            // matched by the pocket dispatch below. The ±8 offsets
                                            // move each point 8 pixels toward the middle of the
                                            // table. For example, the left column uses 32 + 8 and
                                            // the top row uses 14 + 8.
                                            stepPosition(FixedMath.fromInt(columnX[column] + this.offsetX), FixedMath.fromInt(320 - (rowY[row] + this.offsetY)), this.pieces[objectBall], this.pocketIndex);
                                            boolean pathBlocked = false;
                                            int obstacle = 1;
                                            // obstacle starts at 1, so the cue ball at index 0 is
                                            // not tested against the ball-to-pocket segment.
                                            while (!pathBlocked && obstacle < this.ballCount) {
                                                if (obstacle != objectBall && this.pieces[obstacle].alive)
                                                    pathBlocked = PuckPhysics.hitsSegment(this.pieces[objectBall].worldX, this.pieces[objectBall].worldY, FixedMath.fromInt(columnX[column] + this.offsetX), FixedMath.fromInt(320 - (rowY[row] + this.offsetY)), this.pieces[obstacle]);
                                                obstacle++;
                                            }
                                            // A candidate is kept only if two things hold. First,
                                            // no other alive ball lies on the segment from this
                                            // ball to the pocket point. Second, (contactX,
                                            // contactY), as read right after stepPosition, is
                                            // nearer to piece 0 than the ball is, by more than
                                            // 2048 raw.
                                            if (!pathBlocked && PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.contactX, this.contactY) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[objectBall].worldX, this.pieces[objectBall].worldY) - 2048) {
                                                this.candidates[objectBall][0][this.candidateCounts[objectBall]] = objectBall;
                                                this.candidates[objectBall][1][this.candidateCounts[objectBall]] = this.pocketIndex;
                                                this.candidates[objectBall][2][this.candidateCounts[objectBall]] = 4;
                                                int cueSlope = PuckPhysics.computeRatio(this.pieces[0].worldX, this.pieces[0].worldY, this.contactX, this.contactY);
                                                int ballSlope = PuckPhysics.computeRatio(this.pieces[objectBall].worldX, this.pieces[objectBall].worldY, FixedMath.fromInt(columnX[column] + this.offsetX), FixedMath.fromInt(320 - (rowY[row] + this.offsetY)));
                                                // The score has the form |(m2 - m1) / (1 + m1 * m2)|
                                                // with 4096 as one, which is the tangent of the
                                                // angle between lines with slopes cueSlope and
                                                // ballSlope. A straighter shot scores lower, and a
                                                // product of exactly -1 stores 0.
                                                this.candidates[objectBall][3][this.candidateCounts[objectBall]] = FixedMath.multiply(cueSlope, ballSlope) != FixedMath.fromInt(-1) ? Math.abs(FixedMath.divide(FixedMath.subtract(ballSlope, cueSlope), FixedMath.add(4096, FixedMath.multiply(ballSlope, cueSlope)))) : 0;
                                                this.candidateCounts[objectBall]++;
                                                noCandidate = false;
                                            }
                                            // pocketIndex stops at 5, so it never passes the last
                                            // pocket number.
                                            if (this.pocketIndex < 5) {
                                                this.pocketIndex++;
                                            }
                                        }
                                    }
                                }
                            }
                            objectBall++;
                        }
                        // Sorts each qualifying ball's candidates by score, smallest first,
                        // swapping all four fields together, and copies the best into bestMove.
                        // After this pass bestMove holds the best shot of the last such ball.
                        for (int ball = 1; ball < this.ballCount; ball++) {
                            if (this.pieces[ball].alive && (this.pieces[ball].group == this.players[1].group || this.players[1].group == 0) && this.candidateCounts[ball] != 0) {
                                for (int j = 0; j < this.candidateCounts[ball] - 1; j++) {
                                    for (int k = j + 1; k < this.candidateCounts[ball]; k++) {
                                        if (this.candidates[ball][3][j] > this.candidates[ball][3][k]) {
                                            int swap = this.candidates[ball][0][j];
                                            this.candidates[ball][0][j] = this.candidates[ball][0][k];
                                            this.candidates[ball][0][k] = swap;
                                            swap = this.candidates[ball][1][j];
                                            this.candidates[ball][1][j] = this.candidates[ball][1][k];
                                            this.candidates[ball][1][k] = swap;
                                            swap = this.candidates[ball][2][j];
                                            this.candidates[ball][2][j] = this.candidates[ball][2][k];
                                            this.candidates[ball][2][k] = swap;
                                            swap = this.candidates[ball][3][j];
                                            this.candidates[ball][3][j] = this.candidates[ball][3][k];
                                            this.candidates[ball][3][k] = swap;
                                        }
                                    }
                                }
                                this.bestMove[0][0][0] = this.candidates[ball][0][0];
                                this.bestMove[0][1][0] = this.candidates[ball][1][0];
                                this.bestMove[0][2][0] = this.candidates[ball][2][0];
                                this.bestMove[0][3][0] = this.candidates[ball][3][0];
                            }
                        }
                        // Takes any ball whose best score is no larger than bestMove's, so the
                        // lowest score wins and ties go to the higher index. Scores 3, 5 and 3 for
                        // balls 1, 2 and 3 end on ball 3.
                        for (int ball = 1; ball < this.ballCount; ball++) {
                            if (this.pieces[ball].alive && (this.pieces[ball].group == this.players[1].group || this.players[1].group == 0) && this.candidateCounts[ball] != 0 && this.bestMove[0][3][0] >= this.candidates[ball][3][0]) {
                                this.bestMove[0][0][0] = this.candidates[ball][0][0];
                                this.bestMove[0][1][0] = this.candidates[ball][1][0];
                                this.bestMove[0][2][0] = this.candidates[ball][2][0];
                                this.bestMove[0][3][0] = this.candidates[ball][3][0];
                            }
                        }
                        // Fallback when no ball has a clear line from piece 0. The first alive
                        // ball is aimed at the first pocket whose aim point is nearer than the
                        // ball, with kind 5 and score 0. pocket counts the pockets passed over, so it
                        // ends as the pocket number. The scan needs at least one alive ball at
                        // index 1 or above.
                        if (noClearLine) {
                            int ball;
                            // first ball still on the table
                            for (ball = 1; !this.pieces[ball].alive; ball++) {
                            }
                            // pocket ends as the first pocket whose contact spot is nearer the cue
                            // ball than the ball is, or at 6 when no pocket qualifies.
                            int pocket = 0;
                            boolean found = false;
                            for (int column = 0; column < 2 && !found; column++) {
                                for (int row = 0; row < 3 && !found; row++) {
                                    if (column == 0) {
                                        this.offsetX = 8;
                                    } else if (column == 1) {
                                        this.offsetX = -8;
                                    }
                                    if (row == 0) {
                                        this.offsetY = 8;
                                    } else if (row == 1) {
                                        this.offsetY = 0;
                                    } else if (row == 2) {
                                        this.offsetY = -8;
                                    }
                                    stepPosition(FixedMath.fromInt(columnX[column] + this.offsetX), FixedMath.fromInt(320 - (rowY[row] + this.offsetY)), this.pieces[ball], this.pocketIndex);
                                    if (PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.contactX, this.contactY) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[ball].worldX, this.pieces[ball].worldY))
                                        found = true;
                                    else
                                        pocket++;
                                }
                            }
                            this.bestMove[0][0][0] = ball;
                            this.bestMove[0][1][0] = pocket;
                            this.bestMove[0][2][0] = 5;
                            this.bestMove[0][3][0] = 0;
                        }
                        // Fallback when clear lines exist but none produced a pocket candidate. It
                        // runs the same pocket scan for the first ball of players[1]'s group. When
                        // that group is 0, the scan stops at once at index 1, whether or not that
                        // ball is alive.
                        if (!noClearLine && noCandidate) {
                            int ball;
                            // first ball of the current player's group still on the table
                            for (ball = 1; (!this.pieces[ball].alive || this.pieces[ball].group != this.players[1].group) && this.players[1].group != 0; ball++) {
                            }
                            int pocket = 0;
                            boolean found = false;
                            for (int column = 0; column < 2 && !found; column++) {
                                for (int row = 0; row < 3 && !found; row++) {
                                    if (column == 0) {
                                        this.offsetX = 8;
                                    } else if (column == 1) {
                                        this.offsetX = -8;
                                    }
                                    if (row == 0) {
                                        this.offsetY = 8;
                                    } else if (row == 1) {
                                        this.offsetY = 0;
                                    } else if (row == 2) {
                                        this.offsetY = -8;
                                    }
                                    stepPosition(FixedMath.fromInt(columnX[column] + this.offsetX), FixedMath.fromInt(320 - (rowY[row] + this.offsetY)), this.pieces[ball], this.pocketIndex);
                                    if (PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.contactX, this.contactY) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[ball].worldX, this.pieces[ball].worldY))
                                        found = true;
                                    else
                                        pocket++;
                                }
                            }
                            this.bestMove[0][0][0] = ball;
                            this.bestMove[0][1][0] = pocket;
                            this.bestMove[0][2][0] = 5;
                            this.bestMove[0][3][0] = 0;
                        }
                        // This re-runs stepPosition and computeLaunchSpeed with the same pocket
                        // coordinates the search used. It then sets the target of the chosen kind,
                        // passing the ball index as the second argument.
                        if (this.bestMove[0][1][0] == 0) {
                            // Pocket 1 is the left middle spot (40, 160) and pocket 2 the
                            // lower-left spot (40, 22) in world units. Pockets 3 to 5 use the same
                            // rows at x 180.
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 1) {
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt(320 - rowY[1]), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 2) {
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 3) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 4) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt(320 - rowY[1]), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 5) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            computeLaunchSpeed(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.bestMove[0][0][0]);
                            setTarget(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        }
                        // Aims the cue ball at aimTargetX/Y, which is the contact spot for kind 4
                        // and the ball itself for kind 5.
                        this.dist = PuckPhysics.distance(this.aimTargetX, this.aimTargetY, this.pieces[0].worldX, this.pieces[0].worldY);
                        this.distX = FixedMath.subtract(this.aimTargetX, this.pieces[0].worldX);
                        this.distX = FixedMath.divide(this.distX, this.dist);
                        this.distY = FixedMath.subtract(this.aimTargetY, this.pieces[0].worldY);
                        this.distY = FixedMath.divide(this.distY, this.dist);
                        this.pieces[0].dirY = this.distX;
                        this.pieces[0].dirX = this.distY;
                        // probeCue is placed at (contactX, contactY), moving along piece 0's new
                        // direction with length 6144. probeBall is placed at rest on the chosen ball,
                        // and the two are collided. probeCue.dirY is read after this collide by
                        // the speed formula.
                        this.probeCue.length = 6144;
                        this.probeBall.length = 0;
                        this.probeCue.dirY = this.distX;
                        this.probeCue.dirX = this.distY;
                        this.probeCue.worldX = this.contactX;
                        this.probeCue.worldY = this.contactY;
                        this.probeBall.worldX = this.pieces[this.bestMove[0][0][0]].worldX;
                        this.probeBall.worldY = this.pieces[this.bestMove[0][0][0]].worldY;
                        this.collisionChecker.collide(this.probeCue, this.probeBall);
                        // pathLength is the cue ball's travel: straight to the contact spot for
                        // kinds 4 and 5, while kinds 0..3 first pass through a ballXs/ballYs
                        // point.
                        if (this.bestMove[0][2][0] == 0) {
                            this.pathLength = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[0], this.ballYs[0]) + PuckPhysics.distance(this.ballXs[0], this.ballYs[0], this.contactX, this.contactY);
                        } else if (this.bestMove[0][2][0] == 1) {
                            this.pathLength = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[1], this.ballYs[1]) + PuckPhysics.distance(this.ballXs[1], this.ballYs[1], this.contactX, this.contactY);
                        } else if (this.bestMove[0][2][0] == 2) {
                            this.pathLength = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[2], this.ballYs[2]) + PuckPhysics.distance(this.ballXs[2], this.ballYs[2], this.contactX, this.contactY);
                        } else if (this.bestMove[0][2][0] == 3) {
                            this.pathLength = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[3], this.ballYs[3]) + PuckPhysics.distance(this.ballXs[3], this.ballYs[3], this.contactX, this.contactY);
                        } else if (this.bestMove[0][2][0] == 4 || this.bestMove[0][2][0] == 5) {
                            this.pathLength = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.contactX, this.contactY);
                        }
                        // This has the form v = sqrt(2·a·d + v0²), with deceleration as a, pathLength
                        // as d, and v0 = deceleration·travelTime / probeCue.dirY.
                        this.pieces[0].length = FixedMath.sqrt(FixedMath.add(FixedMath.multiply(FixedMath.multiply(FixedMath.fromInt(2), this.deceleration), this.pathLength), FixedMath.multiply(FixedMath.divide(FixedMath.multiply(this.deceleration, this.travelTime), this.probeCue.dirY), FixedMath.divide(FixedMath.multiply(this.deceleration, this.travelTime), this.probeCue.dirY))));
                        // This cap keeps the meter target inside the 0..40 range that power sweeps
                        // through. Treating 4096 as one, 26624 is 6.5, so 25500 * 6.5 gives 165750
                        // raw, which toInt turns into 40. A larger length would give a aiPower
                        // the meter can never equal.
                        if (this.pieces[0].length > 25500) {
                            this.pieces[0].length = 25500;
                        }
                        this.aiPower = FixedMath.toInt(FixedMath.multiply(this.pieces[0].length, 26624));
                        // The lock that lets steerTargetBall steer the chosen ball is set only
                        // when the search found a real candidate, not for the two fallbacks.
                        if (!noClearLine && !noCandidate) {
                            this.aiShotLocked = true;
                        }
                        break;
                }
                // This is the computer's meter. power steps by one per frame, bouncing between 0
                // and 40, and the shot goes to state 8 on the frame it equals aiPower. With
                // aiPower capped at 40 and a step of one, that happens within one sweep. State 1
                // also falls through to here once its setup is done.
                if (this.power == this.aiPower) {
                    enterState((byte) 8, (byte) 6);
                    return;
                }
                this.bounceCount--;
                // The sweep bounces between 0 and 40. Starting from power 0, an aiPower of 25 is
                // matched on the 26th frame.
                if (this.power <= 0) {
                    this.power = 0;
                    this.meterRising = true;
                } else if (this.power >= 40) {
                    this.power = 40;
                    this.meterRising = false;
                }
                if (this.meterRising) {
                    this.power++;
                    return;
                } else if (!this.meterRising) {
                    this.power--;
                    return;
                } else {
                    return;
                }
            case 7:
                // Phase 7 runs three substates in order: holding steers the aim, ballInPlay moves
                // the spin marker, and outOfBounds runs the meter. Fire moves holding to
                // ballInPlay, then moves ballInPlay to outOfBounds through applySpin, and in
                // outOfBounds takes the shot.
                if (this.ballInPlay) {
                    // While canMove holds, the marker bobs through 0, 1 and 2.
                    if (this.canMove) {
                        this.cycle++;
                        if (this.cycle > 2) {
                            this.cycle = 0;
                        }
                    }
                    if (GameCanvas.wasPressed(8192) || GameCanvas.wasPressed(32)) {
                        this.canMove = false;
                        this.cycle = 0;
                        // Left walks spinPosition along the chain 8→4→0→3→7, moving spinMarkerX by 5. From
                        // 1, 2, 5 or 6 it drops to 3 and corrects spinMarkerY by ±5 or ±10. At 7 nothing
                        // changes.
                        switch (this.spinPosition) {
                            case 0:
                                this.spinPosition = 3;
                                this.spinMarkerX -= 5;
                                break;
                            case 1:
                                this.spinPosition = 3;
                                this.spinMarkerX -= 5;
                                this.spinMarkerY += 5;
                                break;
                            case 2:
                                this.spinPosition = 3;
                                this.spinMarkerX -= 5;
                                this.spinMarkerY -= 5;
                                break;
                            case 3:
                                this.spinPosition = 7;
                                this.spinMarkerX -= 5;
                                break;
                            case 4:
                                this.spinPosition = 0;
                                this.spinMarkerX -= 5;
                                break;
                            case 5:
                                this.spinPosition = 3;
                                this.spinMarkerX -= 5;
                                this.spinMarkerY += 10;
                                break;
                            case 6:
                                this.spinPosition = 3;
                                this.spinMarkerX -= 5;
                                this.spinMarkerY -= 10;
                                break;
                            case 8:
                                this.spinPosition = 4;
                                this.spinMarkerX -= 5;
                                break;
                        }
                    } else if (GameCanvas.wasPressed(16384) || GameCanvas.wasPressed(128)) {
                        this.canMove = false;
                        this.cycle = 0;
                        switch (this.spinPosition) {
                            case 0:
                                this.spinPosition = 4;
                                this.spinMarkerX += 5;
                                break;
                            case 1:
                                this.spinPosition = 4;
                                this.spinMarkerX += 5;
                                this.spinMarkerY += 5;
                                break;
                            case 2:
                                this.spinPosition = 4;
                                this.spinMarkerX += 5;
                                this.spinMarkerY -= 5;
                                break;
                            case 3:
                                this.spinPosition = 0;
                                this.spinMarkerX += 5;
                                break;
                            case 4:
                                this.spinPosition = 8;
                                this.spinMarkerX += 5;
                                break;
                            case 5:
                                this.spinPosition = 4;
                                this.spinMarkerX += 5;
                                this.spinMarkerY += 10;
                                break;
                            case 6:
                                this.spinPosition = 4;
                                this.spinMarkerX += 5;
                                this.spinMarkerY -= 10;
                                break;
                            case 7:
                                this.spinPosition = 3;
                                this.spinMarkerX += 5;
                                break;
                        }
                    } else if (GameCanvas.wasPressed(2048) || GameCanvas.wasPressed(8)) {
                        stepUp();
                        this.canMove = false;
                        this.cycle = 0;
                    } else if (GameCanvas.wasPressed(4096) || GameCanvas.wasPressed(512)) {
                        stepDown();
                        this.canMove = false;
                        this.cycle = 0;
                    }
                }
                // steerHeading turns the aim only in the holding substate.
                if (this.holding) {
                    steerHeading();
                }
                // Power substate: power climbs by 2 from 1 (1, 3, ..., 39, then 41 clamped to 40).
                // It waits at 40 while peakHold counts down from 11 to 0, then falls by 2 back to
                // 1 and starts again.
                if (this.outOfBounds) {
                    this.canMove = true;
                    if (this.power <= 1) {
                        this.power = 1;
                        this.peakHold = 11;
                        this.meterRising = true;
                    } else if (this.power >= 40) {
                        this.power = 40;
                        this.peakHold--;
                        this.meterRising = false;
                    }
                    if (this.meterRising) {
                        this.power += 2;
                    } else if (!this.meterRising && this.peakHold == 0) {
                        this.power -= 2;
                    }
                }
                if (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) {
                    // The first fire leaves aiming for spin selection.
                    if (this.holding) {
                        this.ballInPlay = true;
                        this.holding = false;
                        return;
                    }
                    // The third fire takes the shot from aimCos and aimSin, which drawScene
                    // refreshed during the last paint.
                    if (this.outOfBounds) {
                        this.outOfBounds = false;
                        switch (this.state) {
                            case 1:
                                // The shot runs opposite the drawn cue: the cue is drawn toward
                                // +cos, +sin on screen, while the shot moves -cos in world x and
                                // +sin in world y.
                                this.pieces[this.playerIndex].dirY = -this.aimCos;
                                this.pieces[this.playerIndex].dirX = this.aimSin;
                                // This is the inverse of the computer's aiPower conversion:
                                // length = power / 26624 in fixed point. power 40 gives
                                // fromInt(40) * 4096 / 26624 = 25206 raw, just under the 25500 cap
                                // the computer uses.
                                this.pieces[this.playerIndex].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                break;
                            case 2:
                                this.pieces[0].dirY = -this.aimCos;
                                this.pieces[0].dirX = this.aimSin;
                                this.pieces[0].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                break;
                            case 3:
                                switch (this.subMode) {
                                    case 0:
                                        switch (this.side) {
                                            case 0:
                                                this.pieces[this.playerIndex].dirY = -this.aimCos;
                                                this.pieces[this.playerIndex].dirX = this.aimSin;
                                                this.pieces[this.playerIndex].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                                break;
                                            case 1:
                                                // In mode 3 subMode 0, side 1 shoots its own current
                                                // piece.
                                                this.pieces[this.blockCount + this.teamSize].dirY = -this.aimCos;
                                                this.pieces[this.blockCount + this.teamSize].dirX = this.aimSin;
                                                this.pieces[this.blockCount + this.teamSize].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                                break;
                                        }
                                        break;
                                    case 1:
                                        this.pieces[0].dirY = -this.aimCos;
                                        this.pieces[0].dirX = this.aimSin;
                                        this.pieces[0].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                        break;
                                }
                                break;
                        }
                        // Only a guide that ended on a ball sets this lock.
                        if (this.aimedBall != 0) {
                            this.playerShotLocked = true;
                        }
                        enterState((byte) 8, (byte) 7);
                        return;
                    }
                    if (this.ballInPlay) {
                        // The second fire fixes the spin and starts the meter.
                        applySpin();
                        this.outOfBounds = true;
                        this.ballInPlay = false;
                        this.cycle = 0;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // After a hard shot (power above 35) with awaitingFirstHit false, shakeTime counts down
                // from 20 while shakeOffset swings between 2 and -2 each frame. shakeOffset is 0 once
                // shakeTime is spent. power still holds the shot value here because it is only
                // cleared after everything stops.
                if (!this.awaitingFirstHit && this.power > 35) {
                    this.shakeTime--;
                    if (this.shakeTime % 2 == 0) {
                        this.shakeOffset = 2;
                    } else {
                        this.shakeOffset = -2;
                    }
                }
                if (this.shakeTime <= 0) {
                    this.shakeOffset = 0;
                }
                // Rolling pieces step their animation frame, wrapping at frameCount.
                for (int i = 1; i < this.ballCount; i++) {
                    if (this.pieces[i].length != 0) {
                        this.pieces[i].state++;
                        if (this.pieces[i].state >= this.pieces[i].frameCount) {
                            this.pieces[i].state = 0;
                        }
                    }
                }
                // Each pair is collided once per frame, cue ball pairs first. searching records
                // whether the cue ball met anything this frame.
                this.searching = false;
                for (int i = 1; i < this.ballCount; i++) {
                    if (!this.searching) {
                        this.searching = this.collisionChecker.collide(this.pieces[0], this.pieces[i]);
                    } else {
                        this.collisionChecker.collide(this.pieces[0], this.pieces[i]);
                    }
                    for (int j = i + 1; j < this.ballCount; j++) {
                        this.collisionChecker.collide(this.pieces[i], this.pieces[j]);
                    }
                }
                // Pieces move only after every pairwise collision for the frame has been applied.
                // Walls and pockets come next, for every piece including 0.
                for (int i = 0; i < this.ballCount; i++) {
                    this.collisionChecker.update(this.pieces[i]);
                    this.collisionChecker.bounceOffWalls(this.pieces[i]);
                    this.collisionChecker.checkPockets(this.pieces[i]);
                }
                // true once every ball has stopped
                boolean stopped = true;
                for (int i = 0; stopped && i < this.ballCount; i++) {
                    stopped = this.pieces[i].length == 0;
                }
                if (!stopped) {
                    return;
                }
                this.power = 0;
                // Records the resting distance of the shot piece to the anchor: only side 0 in
                // mode 1, and either side in mode 3 subMode 0.
                switch (this.state) {
                    case 1:
                        switch (this.side) {
                            case 0:
                                this.bestDistanceA = PuckPhysics.distance(this.pieces[this.playerIndex].worldX, this.pieces[this.playerIndex].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                break;
                        }
                        break;
                    case 3:
                        switch (this.subMode) {
                            case 0:
                                switch (this.side) {
                                    case 0:
                                        this.bestDistanceA = PuckPhysics.distance(this.pieces[this.playerIndex].worldX, this.pieces[this.playerIndex].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                        break;
                                    case 1:
                                        this.bestDistanceB = PuckPhysics.distance(this.pieces[this.blockCount + this.teamSize].worldX, this.pieces[this.blockCount + this.teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                        break;
                                }
                                break;
                        }
                        break;
                }
                // updateState reads the potted flags before they are cleared, and finishStates
                // then promotes a profile whose group has run out.
                updateState();
                this.group2Potted = false;
                this.group1Potted = false;
                finishStates();
                // Reset for the next shot.
                this.slideStep = 8;
                this.awaitingFirstHit = true;
                this.shakeTime = 20;
                return;
            case 9:
                // Placement: mode 1 and mode 3 subMode 0 move a team piece, while mode 2 and mode
                // 3 subMode 1 move the cue ball.
                switch (this.state) {
                    case 1:
                        movePuck();
                        return;
                    case 2:
                        moveCueBall();
                        return;
                    case 3:
                        switch (this.subMode) {
                            case 0:
                                movePuck();
                                return;
                            case 1:
                                moveCueBall();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 11:
                // The panel slide moves panelOffset by slideStep (±8) and clamps it to
                // 0..panelHeight. panelHeight is 140, or 140 + lineHeight + 5 when messages[delay]
                // is longer than textWidth. At 8 per frame, 140 is reached on the 18th frame. Fire
                // is only accepted once the panel is fully out, and it reverses the slide.
                if (this.messages[this.delay].length() > this.canvas.textWidth) {
                    this.panelHeight = 140 + this.canvas.lineHeight + 5;
                } else {
                    this.panelHeight = 140;
                }
                this.panelOffset += this.slideStep;
                if (this.panelOffset > this.panelHeight) {
                    this.panelOffset = this.panelHeight;
                } else if (this.panelOffset < 0) {
                    this.panelOffset = 0;
                }
                if (this.panelOffset == this.panelHeight && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                    this.slideStep = -8;
                }
                // Panel closed. With newGame set and ball 8 down, the finish chose delay 21:
                // closing that panel moves to 22 and loads banner 3, and closing 22 goes to the
                // results.
                if (this.panelOffset == 0) {
                    if (this.canvas.newGame && !this.pieces[8].alive) {
                        this.slideStep = 8;
                        this.delay++;
                        switch (this.delay) {
                            case 22:
                                this.banner = Draw.loadImage("/png/rw/3.png");
                                break;
                        }
                        if (this.delay > 22) {
                            enterState((byte) 10, (byte) 11);
                            return;
                        } else {
                            enterState((byte) 11, (byte) 11);
                            return;
                        }
                    } else if (this.canInput) {
                        enterState((byte) 12, (byte) 11);
                        this.canInput = false;
                        return;
                    } else {
                        enterState(this.nextState, (byte) 11);
                        return;
                    }
                }
                return;
            case 12:
                // While coinSpin counts down, coinFrame advances one step per frame, wrapping from 8 back
                // to 1.
                if (this.coinSpin != 0) {
                    this.coinSpin--;
                    this.coinFrame++;
                    if (this.coinFrame > 8) {
                        this.coinFrame = 1;
                    }
                }
                // Up/down toggles coinCall between 1 and 2, but only when idle and before the spin has
                // started.
                if ((GameCanvas.wasPressed(2048) || GameCanvas.wasPressed(4096)) && !this.coinTossed && this.coinSpin == 0) {
                    this.coinSpin = 4;
                    this.coinCall++;
                    if (this.coinCall > 2) {
                        this.coinCall = 1;
                    }
                }
                // Fire starts the spin only once. Draw.randomRange(7, 8) sets coinSpin to 28 or 32
                // frames, and coinKeepsFace marks the 8 result. Starting from a coinFrame in 1..8, 32 steps
                // end on the same value, while 28 steps end four values away.
                if ((GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) && !this.coinTossed) {
                    this.coinTossed = true;
                    int turns = FixedMath.abs(Draw.randomRange(7, 8));
                    this.coinSpin = (byte) (turns * 4);
                    if (turns == 7) {
                        this.coinKeepsFace = false;
                    } else if (turns == 8) {
                        this.coinKeepsFace = true;
                    }
                }
                // This is a second fire after the spin settles. coinKeepsFace and !coinKeepsFace give
                // mirrored outcomes. In states 1 and 2, one goes to 6 and the other to 9. In state
                // 3 they swap which player is active and whether message 41 or 42 is shown, then
                // go to state 11 with nextState 9.
                if (this.coinSpin == 0 && this.coinKeepsFace && this.coinTossed && (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768))) {
                    switch (this.state) {
                        case 1:
                            // Mode 1 with the kept face: side B shoots first in phase 6.
                            enterState((byte) 6, (byte) 12);
                            return;
                        case 2:
                            // Mode 2 with the kept face: profile 0 places the cue ball first.
                            enterState((byte) 9, (byte) 12);
                            this.fired = true;
                            return;
                        case 3:
                            switch (this.subMode) {
                                case 0:
                                    this.players[1].active = true;
                                    this.players[0].active = false;
                                    this.delay = 42;
                                    this.nextState = 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                case 1:
                                    this.players[0].active = true;
                                    this.players[1].active = false;
                                    this.delay = 41;
                                    this.nextState = 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                } else if (this.coinSpin == 0 && !this.coinKeepsFace && this.coinTossed && (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768))) {
                    switch (this.state) {
                        case 1:
                            // Mode 1 with the other face: side A places first.
                            enterState((byte) 9, (byte) 12);
                            this.fired = true;
                            return;
                        case 2:
                            // Mode 2 with the other face: profile 1 breaks at once from the random
                            // spot set in startGame, and canFire is cleared because no placement
                            // happens.
                            enterState((byte) 6, (byte) 12);
                            this.canFire = false;
                            return;
                        case 3:
                            switch (this.subMode) {
                                case 0:
                                    this.players[0].active = true;
                                    this.players[1].active = false;
                                    this.delay = 41;
                                    this.nextState = 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                case 1:
                                    this.players[1].active = true;
                                    this.players[0].active = false;
                                    this.delay = 42;
                                    this.nextState = 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 13:
                // The bounce rises 10 per frame to 100. Each time it hits 100, bounceHeight halves and
                // the value drops by 5 until it is below 100 - bounceHeight, then rises by 5 again.
                // From bounceHeight 20 it dips to 85, then to 90. On the third hit bounceHeight is 2,
                // under 5, so it ends at 100 and moves to state 11. bounceHeight and bounceStep are
                // not reset here.
                this.panelOffset += this.bounceStep;
                if (this.panelOffset >= 100) {
                    this.panelOffset = 100;
                    this.bounceHeight >>= 1;
                    this.bounceStep = -5;
                }
                if (this.bounceStep < 0 && this.panelOffset < 100 - this.bounceHeight) {
                    this.bounceStep = 5;
                }
                if (this.bounceHeight < 5) {
                    this.panelOffset = 100;
                    enterState((byte) 11, (byte) 13);
                    return;
                }
                return;
            case 14:
                // Restarts through the canvas and puts its cursor and menu row back to 0.
                this.canvas.frameDelay = 50;
                this.canvas.startGame();
                GameCanvas.cursor = 0;
                this.canvas.menuRow = 0;
                return;
            case 15:
                // Phase 15 has no logic here.
                return;
            default:
                return;
        }
    }


    /**
     * 根据当前状态决定是否切换主状态
     */
    private void updateState() {
        // State 1 and subMode 0 of state 3 score distances to the anchor. State 2 and subMode 1 of
        // state 3 decide the outcome from whether pieces[0] and pieces[8] are alive, group2Potted, group1Potted,
        // each profile's group and pieces[firstHit].group. Any other state does nothing
        // here.
        switch (state) {
            case 1:
                {
                    // 双方人数齐全时，比较各队离锚点的最近距离，较近的一方获胜
                    if (blockCount == teamSize && playerIndex == teamSize) {
                        // Team A occupies pieces[1..playerIndex] and team B occupies pieces[teamSize
                        // + 1 .. teamSize + blockCount]. pieces therefore needs at least 2 *
                        // teamSize + 1 entries.
                        bestDistance = bestDistanceA;
                        // bestDistance starts from the last shot's bestDistanceA, then takes the
                        // minimum over pieces 1..playerIndex. Pieces at 12, 7 and 30 px leave 7 px
                        // (28672).
                        for (int i = 1; i <= playerIndex; i++) {
                            bestDistanceA = PuckPhysics.distance(pieces[i].worldX, pieces[i].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                            bestDistance = bestDistance < bestDistanceA ? bestDistance : bestDistanceA;
                        }
                        bestDistanceA = bestDistance;
                        // Side B's minimum starts with piece teamSize + 1 and covers pieces up to
                        // teamSize + blockCount.
                        bestDistanceB = PuckPhysics.distance(pieces[1 + teamSize].worldX, pieces[1 + teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                        bestDistance = bestDistanceB;
                        for (int i = 2; i <= blockCount; i++) {
                            bestDistanceB = PuckPhysics.distance(pieces[i + teamSize].worldX, pieces[i + teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                            bestDistance = bestDistance < bestDistanceB ? bestDistance : bestDistanceB;
                        }
                        bestDistanceB = bestDistance;
                        // Equal distances give the win to profile 1.
                        if (bestDistanceA < bestDistanceB) {
                            players[0].won = true;
                        } else {
                            players[1].won = true;
                        }
                        enterState((byte) 10, (byte) 8);
                        return;
                    }
                    // 按距离选择提示图片
                    if (bestDistanceA < 36864) {
                        portraitSprite = Draw.loadImage("/game/goalzi/8.png");
                        delay = Draw.randomRange(0, 8);
                    }
                    if (bestDistanceA >= 36864 && bestDistanceA < 69632) {
                        portraitSprite = Draw.loadImage("/game/goalzi/6.png");
                        delay = Draw.randomRange(0, 8);
                    }
                    if (bestDistanceA >= 69632 && bestDistanceA < 102400) {
                        portraitSprite = Draw.loadImage("/game/goalzi/2.png");
                        delay = Draw.randomRange(0, 8);
                    }
                    if (bestDistanceA >= 102400) {
                        portraitSprite = Draw.loadImage("/game/goalzi/10.png");
                        delay = Draw.randomRange(9, 17);
                    }
                    // A close shot, under 9 px, lowers countdown; any other shot sets it to 0,
                    // which ends the turn on this call.
                    if (players[0].active) {
                        if (bestDistanceA < 36864) {
                            countdown--;
                        } else {
                            countdown = 0;
                        }
                        // Profile 0's turn ends by showing the portrait in phase 13 and then the
                        // panel, after which phase 6 gives side B its next piece.
                        if (countdown == 0) {
                            nextState = 6;
                            enterState((byte) 13, (byte) 8);
                            return;
                        }
                        break;
                    }
                    if (players[1].active) {
                        if (bestDistanceB < 36864) {
                            countdown--;
                        } else {
                            countdown = 0;
                        }
                        // Profile 1's turn ends in placement for side A.
                        if (countdown == 0) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                    }
                    break;
                }
            case 2:
                // Here pieces[0] is gone. If pieces[8] is also gone, the active profile loses. If
                // pieces[8] remains, profile 0 restarts according to phase and profile 1 goes to
                // state 9.
                if (!pieces[0].alive) {
                    if (!pieces[8].alive) {
                        if (canvas.newGame) {
                            delay = 21;
                            banner = Draw.loadImage("/png/rw/7.png");
                            nextState = 10;
                            enterState((byte) 11, (byte) 8);
                        }
                        if (players[0].active) {
                            players[1].won = true;
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        if (players[1].active) {
                            players[0].won = true;
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        break;
                    }
                    // Picks randomRange(29, 34) for headIndex 7 to 9 and randomRange(9, 17)
                    // otherwise; every lost turn of profile 0 below uses the same pair.
                    if (players[0].active) {
                        switch (headIndex) {
                            case 7:
                            case 8:
                            case 9:
                                delay = Draw.randomRange(29, 34);
                                break;
                            default:
                                delay = Draw.randomRange(9, 17);
                                break;
                        }
                        // phase counts these turns; the cue ball is then put back at random where
                        // it overlaps nothing.
                        phase++;
                        resetCueBall();
                        placeCueBallRandomly();
                        nextState = 6;
                        if (phase == 1) {
                            portraitSprite = Draw.loadImage("/game/goalzi/11.png");
                            enterState((byte) 13, (byte) 8);
                            return;
                        }
                        if (phase > 2) {
                            portraitSprite = Draw.loadImage("/game/goalzi/12.png");
                            enterState((byte) 13, (byte) 8);
                            return;
                        }
                        // On the second such turn only the panel is shown.
                        enterState((byte) 11, (byte) 8);
                        return;
                    }
                    if (players[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // Here pieces[0] is still present but pieces[8] is gone. This decides the game,
                // unless canvas.newGame is set; in that case banner 7 is loaded with delay 21
                // and state 11 leads on to state 10.
                if (!pieces[8].alive) {
                    if (canvas.newGame) {
                        delay = 21;
                        banner = Draw.loadImage("/png/rw/7.png");
                        nextState = 10;
                        enterState((byte) 11, (byte) 8);
                        return;
                    }
                    // With one profile active, that profile wins only if all three hold: its
                    // group is 3, neither group2Potted nor group1Potted is set, and
                    // pieces[firstHit].group is 3. Any other finish gives the win to the
                    // other profile. If neither profile is active, no winner is set, but state 10
                    // is still entered.
                    if (!players[0].active || players[0].group != 3 || group2Potted || group1Potted || pieces[firstHit].group != 3) {
                        if (players[1].active && players[1].group == 3 && !group2Potted && !group1Potted && pieces[firstHit].group == 3) {
                            players[1].won = true;
                        } else if (players[0].active && players[0].group != 3) {
                            players[1].won = true;
                        } else if (!players[1].active || players[1].group == 3) {
                            if (players[0].active && players[0].group == 3 && (group2Potted || group1Potted || pieces[firstHit].group != 3)) {
                                players[1].won = true;
                            } else if (players[1].active && players[1].group == 3 && (group2Potted || group1Potted || pieces[firstHit].group != 3)) {
                                players[0].won = true;
                            }
                        } else {
                            players[0].won = true;
                        }
                    } else {
                        players[0].won = true;
                    }
                    enterState((byte) 10, (byte) 8);
                    return;
                }
                // When awaitingFirstHit is set, profile 0 restarts through advanceRound and then state 13
                // with nextState 6. Profile 1 goes to state 9.
                if (awaitingFirstHit) {
                    if (players[0].active) {
                        switch (headIndex) {
                            case 7:
                            case 8:
                            case 9:
                                delay = Draw.randomRange(29, 34);
                                break;
                            default:
                                delay = Draw.randomRange(9, 17);
                                break;
                        }
                        advanceRound();
                        resetCueBall();
                        placeCueBallRandomly();
                        nextState = 6;
                        enterState((byte) 13, (byte) 8);
                        return;
                    }
                    if (players[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // A group of 0 on profile 0 hands off to stepState, whichever profile is
                // active.
                if (players[0].group == 0) {
                    stepState();
                    return;
                }
                // From here on, the flags are read against group: 1 pairs with group1Potted and 2
                // pairs with group2Potted. When both flags are set, profile 0 advances the round and
                // profile 1 goes to state 9.
                if (group2Potted && group1Potted) {
                    if (players[0].active) {
                        switch (headIndex) {
                            case 7:
                            case 8:
                            case 9:
                                delay = Draw.randomRange(29, 34);
                                break;
                            default:
                                delay = Draw.randomRange(9, 17);
                                break;
                        }
                        advanceRound();
                        return;
                    }
                    if (players[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // With neither flag set, the active side continues only if
                // pieces[firstHit].group equals the side's group. Profile 0 then goes to state 6
                // and profile 1 to state 7. Otherwise profile 0 is reset into state 11 with
                // nextState 6, and profile 1 goes to state 9.
                if (!group2Potted && !group1Potted) {
                    if (players[0].active) {
                        switch (headIndex) {
                            case 7:
                            case 8:
                            case 9:
                                delay = Draw.randomRange(29, 34);
                                break;
                            default:
                                delay = Draw.randomRange(9, 17);
                                break;
                        }
                        if (pieces[firstHit].group != players[0].group) {
                            resetCueBall();
                            placeCueBallRandomly();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    if (players[1].active) {
                        if (pieces[firstHit].group != players[1].group) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 7, (byte) 8);
                        return;
                    }
                    break;
                }
                // Exactly one flag is set, and it is the one paired with profile 0's group. A
                // matching group shows the move for profile 0 or sends profile 1 to state 6.
                // A mismatch resets profile 0 into state 11, or sends profile 1 to state 9.
                if (players[0].active && players[0].group == 1 && group1Potted && !group2Potted || players[0].active && players[0].group == 2 && !group1Potted && group2Potted) {
                    if (players[0].active) {
                        if (pieces[firstHit].group != players[0].group) {
                            switch (headIndex) {
                                case 7:
                                case 8:
                                case 9:
                                    delay = Draw.randomRange(29, 34);
                                    break;
                                default:
                                    delay = Draw.randomRange(9, 17);
                                    break;
                            }
                            resetCueBall();
                            placeCueBallRandomly();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        // A matching pot by profile 0 shows the combo portrait and then returns to
                        // aiming in phase 7.
                        showPlayerMove();
                        return;
                    }
                    if (players[1].active) {
                        if (pieces[firstHit].group != players[1].group) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    break;
                }
                // Same outcomes as the block above, but keyed on profile 1's group. The inner
                // checks still route by which profile is active.
                if (players[1].active && players[1].group == 1 && group1Potted && !group2Potted || players[1].active && players[1].group == 2 && !group1Potted && group2Potted) {
                    if (players[0].active) {
                        if (pieces[firstHit].group != players[0].group) {
                            switch (headIndex) {
                                case 7:
                                case 8:
                                case 9:
                                    delay = Draw.randomRange(29, 34);
                                    break;
                                default:
                                    delay = Draw.randomRange(9, 17);
                                    break;
                            }
                            resetCueBall();
                            placeCueBallRandomly();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        showPlayerMove();
                        return;
                    }
                    if (players[1].active) {
                        if (pieces[firstHit].group != players[1].group) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    break;
                }
                // Reached with exactly one flag that does not pair with group, or with group
                // 3. Profile 0 advances the round only for group 1 with group2Potted or group 2
                // with group1Potted. Otherwise delay is set and nothing else changes on this call.
                // Profile 1 goes to state 9 under the same pairs.
                if (players[0].active) {
                    switch (headIndex) {
                        case 7:
                        case 8:
                        case 9:
                            delay = Draw.randomRange(29, 34);
                            break;
                        default:
                            delay = Draw.randomRange(9, 17);
                            break;
                    }
                    if (players[0].group == 1 && group2Potted) {
                        advanceRound();
                        return;
                    }
                    if (players[0].group == 2 && group1Potted) {
                        advanceRound();
                        return;
                    }
                    break;
                }
                if (players[1].active) {
                    if (players[1].group == 1 && group2Potted) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    if (players[1].group == 2 && group1Potted) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                }
                break;
            case 3:
                switch (subMode) {
                    case 0:
                        // The game ends once both sides have brought in all teamSize pieces; the
                        // comparison is the same as in mode 1.
                        if (blockCount == teamSize && playerIndex == teamSize) {
                            bestDistance = bestDistanceA;
                            for (int i = 1; i <= playerIndex; i++) {
                                bestDistanceA = PuckPhysics.distance(pieces[i].worldX, pieces[i].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                bestDistance = bestDistance < bestDistanceA ? bestDistance : bestDistanceA;
                            }
                            bestDistanceA = bestDistance;
                            bestDistanceB = PuckPhysics.distance(pieces[1 + teamSize].worldX, pieces[1 + teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                            bestDistance = bestDistanceB;
                            for (int i = 2; i <= blockCount; i++) {
                                bestDistanceB = PuckPhysics.distance(pieces[i + teamSize].worldX, pieces[i + teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                bestDistance = bestDistance < bestDistanceB ? bestDistance : bestDistanceB;
                            }
                            bestDistanceB = bestDistance;
                            if (bestDistanceA < bestDistanceB) {
                                players[0].won = true;
                            } else {
                                players[1].won = true;
                            }
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        // countdown drops once here on every call, and once more below for a close
                        // shot.
                        countdown--;
                        if (players[0].active) {
                            if (bestDistanceA < 36864) {
                                countdown--;
                            } else {
                                countdown = 0;
                            }
                            // On hand-off, the other profile becomes active, and side is
                            // set to the index of the profile now active. State 11 is entered with
                            // nextState 9.
                            if (countdown == 0) {
                                side = 1;
                                players[0].active = false;
                                players[1].active = true;
                                delay = 44;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        if (players[1].active) {
                            if (bestDistanceB < 36864) {
                                countdown--;
                            } else {
                                countdown = 0;
                            }
                            if (countdown == 0) {
                                side = 0;
                                players[1].active = false;
                                players[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                            }
                        }
                        break;
                    case 1:
                        // If pieces[0] is gone but pieces[8] remains, the turn passes to the other
                        // profile. If both are gone, the inactive profile wins.
                        if (!pieces[0].alive) {
                            if (!pieces[8].alive) {
                                if (players[0].active) {
                                    players[1].won = true;
                                    enterState((byte) 10, (byte) 8);
                                    return;
                                }
                                if (players[1].active) {
                                    players[0].won = true;
                                    enterState((byte) 10, (byte) 8);
                                    return;
                                }
                                break;
                            }
                            // Cue ball down with ball 8 still up passes the turn. Message 44 is
                            // shown when profile 1 takes over and message 43 when profile 0 does.
                            if (players[0].active) {
                                players[0].active = false;
                                players[1].active = true;
                                delay = 44;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (players[1].active) {
                                players[1].active = false;
                                players[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        // The active profile wins only with group 3, no flag set and group
                        // 3. An active profile whose group is not 3 loses. Profile 0 is tested
                        // first.
                        if (!pieces[8].alive) {
                            if (players[0].active && players[0].group == 3 && !group2Potted && !group1Potted && pieces[firstHit].group == 3) {
                                players[0].won = true;
                            } else if (players[1].active && players[1].group == 3 && !group2Potted && !group1Potted && pieces[firstHit].group == 3) {
                                players[1].won = true;
                            } else if (players[0].active && players[0].group != 3) {
                                players[1].won = true;
                            } else if (players[1].active && players[1].group != 3) {
                                players[0].won = true;
                            }
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        // When awaitingFirstHit is set, the turn passes to the other profile and state 11
                        // leads to state 9.
                        if (awaitingFirstHit) {
                            if (players[0].active) {
                                delay = 44;
                                players[0].active = false;
                                players[1].active = true;
                                nextState = 9;
                                fired = true;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            if (players[1].active) {
                                delay = 43;
                                players[1].active = false;
                                players[0].active = true;
                                nextState = 9;
                                fired = true;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            break;
                        }
                        // Open table: stepState assigns the groups from the flags.
                        if (players[0].group == 0) {
                            stepState();
                            return;
                        }
                        // A shot that sets both flags passes the turn through the panel and then
                        // placement (nextState 9).
                        if (group2Potted && group1Potted) {
                            if (players[0].active) {
                                delay = 44;
                                players[0].active = false;
                                players[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (players[1].active) {
                                delay = 43;
                                players[1].active = false;
                                players[0].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        // With neither flag set, the turn passes either way. A group matching
                        // the active group leads to nextState 7 without setting fired. A
                        // mismatch leads to nextState 9 with fired set.
                        if (!group2Potted && !group1Potted) {
                            if (players[0].active) {
                                if (pieces[firstHit].group != players[0].group) {
                                    delay = 44;
                                    players[0].active = false;
                                    players[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                delay = 43;
                                players[0].active = false;
                                players[1].active = true;
                                nextState = 7;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            if (players[1].active) {
                                if (pieces[firstHit].group != players[1].group) {
                                    delay = 43;
                                    players[1].active = false;
                                    players[0].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                delay = 43;
                                players[1].active = false;
                                players[0].active = true;
                                nextState = 7;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            break;
                        }
                        // A matching group enters state 7 directly and keeps the same profile
                        // active. A mismatch passes the turn.
                        if (players[0].active && players[0].group == 1 && group1Potted && !group2Potted || players[0].active && players[0].group == 2 && !group1Potted && group2Potted) {
                            if (players[0].active) {
                                if (pieces[firstHit].group != players[0].group) {
                                    delay = 44;
                                    players[0].active = false;
                                    players[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            if (players[1].active) {
                                if (pieces[firstHit].group != players[1].group) {
                                    players[1].active = false;
                                    players[0].active = true;
                                    delay = 43;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            break;
                        }
                        if (players[1].active && players[1].group == 1 && group1Potted && !group2Potted || players[1].active && players[1].group == 2 && !group1Potted && group2Potted) {
                            if (players[0].active) {
                                if (pieces[firstHit].group != players[0].group) {
                                    delay = 44;
                                    players[0].active = false;
                                    players[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            if (players[1].active) {
                                if (pieces[firstHit].group != players[1].group) {
                                    players[1].active = false;
                                    players[0].active = true;
                                    delay = 43;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            break;
                        }
                        // group 1 with group2Potted, or group 2 with group1Potted, passes the turn. Any
                        // other combination leaves the state unchanged.
                        if (players[0].active) {
                            if (players[0].group == 1 && group2Potted) {
                                delay = 44;
                                players[0].active = false;
                                players[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (players[0].group == 2 && group1Potted) {
                                delay = 43;
                                players[0].active = false;
                                players[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        if (players[1].active) {
                            if (players[1].group == 1 && group2Potted) {
                                players[1].active = false;
                                players[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (players[1].group == 2 && group1Potted) {
                                players[1].active = false;
                                players[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns scoreA as it is.
     */
    public final int getScore() {
        return scoreA;
    }

    /**
     * Maps spinPosition to spinImpulse. Steps 1 to 3 give 41, step 4 gives -41, steps 5 to 7 give
     * 82 (twice 41), and step 8 gives -82. spinPosition 0, and any value outside 0..8, leaves
     * spinImpulse as it was.
     */
    private void applySpin() {
        switch (spinPosition) {
        case 0:
            return;

        case 1:
        case 2:
            spinImpulse = 41;
            return;

        case 3:
            spinImpulse = 41;
            return;

        case 4:
            spinImpulse = -41;
            return;

        case 5:
        case 6:
            spinImpulse = 82;
            return;

        case 7:
            spinImpulse = 82;
            return;

        case 8:
            spinImpulse = -82;
            break;

        default:
            break;
        }

    }

    /**
     * headIndex 7 to 9 take delay 23..28, and all others take 0..8. comboCountA picks the picture:
     * 1 gives 1.png, 2 gives 2.png, 3 gives 4.png, 4 gives 6.png, and 5 to 7 give 8.png. A
     * comboCountA of 0 or above 7 keeps the current portraitSprite. The method always ends in state
     * 13 with nextState 7.
     */
    private void showPlayerMove() {
        switch (headIndex) {
        case 7:
        case 8:
        case 9:
            delay = Draw.randomRange(23, 28);
            break;

        default:
            delay = Draw.randomRange(0, 8);
            break;
        }

        switch (comboCountA) {
        case 1:
            portraitSprite = Draw.loadImage("/game/goalzi/1.png");
            break;

        case 2:
            portraitSprite = Draw.loadImage("/game/goalzi/2.png");
            break;

        case 3:
            portraitSprite = Draw.loadImage("/game/goalzi/4.png");
            break;

        case 4:
            portraitSprite = Draw.loadImage("/game/goalzi/6.png");
            break;

        case 5:
        case 6:
        case 7:
            portraitSprite = Draw.loadImage("/game/goalzi/8.png");
            break;

        default:
            break;
        }

        nextState = 7;
        enterState((byte) 13, (byte) 8);
    }

    /**
     * Mode 2 only: each call re-places the cue ball at random and sets nextState 6. retryCount
     * picks portrait 9 on the first call and portrait 10 from the third, both through phase 13,
     * while the second call shows only the panel. Mode 1 returns at once, and other modes do
     * nothing.
     */
    private void advanceRound() {
        switch (state) {
        case 1:
            return;
        case 2:
            retryCount++;
            if (retryCount == 1) {
                portraitSprite = Draw.loadImage("/game/goalzi/9.png");
                resetCueBall();
                placeCueBallRandomly();
                nextState = 6;
                enterState((byte) 13, (byte) 8);
                return;
            }
            if (retryCount > 2) {
                portraitSprite = Draw.loadImage("/game/goalzi/10.png");
                resetCueBall();
                placeCueBallRandomly();
                nextState = 6;
                enterState((byte) 13, (byte) 8);
                return;
            }

            resetCueBall();
            placeCueBallRandomly();
            nextState = 6;
            enterState((byte) 11, (byte) 8);
            break;
        default:
            break;
        }

    }

    /**
     * Resolves a turn from group2Potted and group1Potted in states 2 and 3. Exactly one of the four flag
     * combinations matches, so each active-player branch returns. group2Potted alone gives the active
     * player group 2 and the other 1, and group1Potted alone does the reverse. Both flags leave the
     * groups unchanged, and neither flag passes the turn to the other player. Nothing happens if
     * no player is active or the state is not 2 or 3.
     */
    private void stepState() {
        switch(this.state) {
            case 1:
            default:
                break;
            case 2:
                if (this.players[0].active) {
                    if (this.group2Potted && !this.group1Potted) {
                        this.showPlayerMove();
                        this.players[0].group = 2;
                        this.players[1].group = 1;
                        return;
                    }

                    if (this.group1Potted && !this.group2Potted) {
                        this.showPlayerMove();
                        this.players[0].group = 1;
                        this.players[1].group = 2;
                        return;
                    }

                    if (!this.group1Potted && !this.group2Potted) {
                        this.players[0].active = false;
                        this.players[1].active = true;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && this.group2Potted) {
                        this.showPlayerMove();
                        return;
                    }
                } else if (this.players[1].active) {
                    if (this.group2Potted && !this.group1Potted) {
                        this.players[0].group = 1;
                        this.players[1].group = 2;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && !this.group2Potted) {
                        this.players[0].group = 2;
                        this.players[1].group = 1;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (!this.group1Potted && !this.group2Potted) {
                        this.players[1].active = false;
                        this.players[0].active = true;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && this.group2Potted) {
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }
                }
                break;
            case 3:
                // Mode 3 keeps the shooter aiming in phase 7 after a pot. When neither flag is
                // set, it swaps profiles and shows message 44 or 43 before phase 7.
                if (this.players[0].active) {
                    if (this.group2Potted && !this.group1Potted) {
                        this.enterState((byte) 7, (byte) 8);
                        this.players[0].group = 2;
                        this.players[1].group = 1;
                        return;
                    }

                    if (this.group1Potted && !this.group2Potted) {
                        this.enterState((byte) 7, (byte) 8);
                        this.players[0].group = 1;
                        this.players[1].group = 2;
                        return;
                    }

                    if (!this.group1Potted && !this.group2Potted) {
                        this.players[0].active = false;
                        this.players[1].active = true;
                        this.delay = 44;
                        this.nextState = 7;
                        this.enterState((byte) 11, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && this.group2Potted) {
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }
                } else if (this.players[1].active) {
                    if (this.group2Potted && !this.group1Potted) {
                        this.players[0].group = 1;
                        this.players[1].group = 2;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && !this.group2Potted) {
                        this.players[0].group = 2;
                        this.players[1].group = 1;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (!this.group1Potted && !this.group2Potted) {
                        this.players[1].active = false;
                        this.players[0].active = true;
                        this.delay = 43;
                        this.nextState = 7;
                        this.enterState((byte) 11, (byte) 8);
                        return;
                    }

                    if (this.group1Potted && this.group2Potted) {
                        this.enterState((byte) 7, (byte) 8);
                    }
                }
        }

    }

    /**
     * Promotes groups to 3. When group2Left is 0 the holder of 2 is promoted, and when group1Left
     * is 0 the holder of 1. Player 0 is checked first, and each rule promotes at most one player.
     * A group just raised to 3 no longer matches the second rule, so none is raised twice.
     */
    private void finishStates() {
        if (this.group2Left == 0) {
            if (this.players[0].group == 2) {
                this.players[0].group = 3;
            } else if (this.players[1].group == 2) {
                this.players[1].group = 3;
            }
        }

        if (this.group1Left == 0) {
            if (this.players[0].group == 1) {
                this.players[0].group = 3;
            } else if (this.players[1].group == 1) {
                this.players[1].group = 3;
            }
        }

    }

    /**
     * Applies a locked shot once the cue ball is near pieces[index]. contactX is reused for the
     * squared screen distance, and only values 122..199 (just over 11 px up to about 14.1 px) act.
     * The first call in that range clears both locks, so a shot is steered at most once.
     */
    public final void steerTargetBall(int index) {
        this.contactX = PuckPhysics.distanceSquared(this.pieces[index].x, this.pieces[index].y, this.pieces[0].x, this.pieces[0].y);
        if (this.contactX > 121 && this.contactX < 200) {
            if (this.playerShotLocked) {
                // Player's shot: the cue ball jumps to the ghost spot, and the hit ball takes
                // drawScene's contact direction, stored swapped with dirY as the x part.
                this.pieces[0].worldX = this.ghostBall.worldX;
                this.pieces[0].worldY = this.ghostBall.worldY;
                this.pieces[index].dirY = this.dirX;
                this.pieces[index].dirX = this.dirY;
            }

            if (this.aiShotLocked) {
                // Automatic shot: pieces[index] takes probeCue's outgoing direction. The chosen
                // ball, which may be the same piece, then gets launchSpeed and a direction toward
                // its pocket spot.
                this.pieces[index].dirY = this.probeCue.dirY;
                this.pieces[index].dirX = this.probeCue.dirX;
                this.pieces[this.bestMove[0][0][0]].length = this.launchSpeed;
                // aim the chosen piece at one of the six target spots
                switch(this.bestMove[0][1][0]) {
                    // Spots 0 to 2 use columnX[0] + 8 and spots 3 to 5 use columnX[1] - 8. Rows
                    // use 320 - rowY with offsets -8, 0 and +8. Spot 0 aims at (40, 298) and spot
                    // 5 at (180, 22). The offset from the piece's world position is divided by
                    // travelDistance.
                    case 0:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[0] - 8), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    case 1:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    case 2:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[2] + 8), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    case 3:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[0] - 8), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    case 4:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    case 5:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.travelDistance);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[2] + 8), this.pieces[this.bestMove[0][0][0]].worldY), this.travelDistance);
                        break;
                    default:
                        break;
                }
                // menuMode 0 adds randomBelow((stage - 21) * 20) to both direction parts.
                switch(GameCanvas.menuMode) {
                    case 0:
                        this.pieces[this.bestMove[0][0][0]].dirY += Draw.randomBelow((GameCanvas.stage - 21) * 20);
                        this.pieces[this.bestMove[0][0][0]].dirX += Draw.randomBelow((GameCanvas.stage - 21) * 20);
                        break;
                    default:
                        break;
                }

                // newGame adds extra jitter to dirY only, while dirX gets randomBelow(500) on
                // every aiShotLocked shot.
                if (this.canvas.newGame) {
                    this.pieces[this.bestMove[0][0][0]].dirY += Draw.randomBelow(500);
                }

                this.pieces[this.bestMove[0][0][0]].dirX += Draw.randomBelow(500);
            }

            this.playerShotLocked = false;
            this.aiShotLocked = false;
        }

    }

    /**
     * While fired is set, moves one piece per call. Side 0 drives pieces[playerIndex] and side 1
     * drives pieces[blockCount + teamSize]. Only one direction applies per call, and handFrame is 1
     * while a direction key is held and 0 otherwise.
     */
    private void movePuck() {
        // placeLimitY is the upper limit for worldY below and is fixed at 348160 in this mode.
        this.placeLimitY = 348160;
        // fieldCount cycles through 0..7 to drive the blinking box in paint phase 9.
        this.fieldCount++;
        if (this.fieldCount > 7) {
            this.fieldCount = 0;
        }

        if (this.fired) {
            if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
                this.handFrame = 1;
                if (this.side == 0) {
                    this.pieces[this.playerIndex].worldX -= 20480;
                    // Each step moves 20480. worldX is clamped to 188416..712704 and worldY to
                    // 102400..placeLimitY.
                    if (this.pieces[this.playerIndex].worldX <= 188416) {
                        this.pieces[this.playerIndex].worldX = 188416;
                    }
                }

                if (this.side == 1) {
                    this.pieces[this.blockCount + this.teamSize].worldX -= 20480;
                    if (this.pieces[this.blockCount + this.teamSize].worldX <= 188416) {
                        this.pieces[this.blockCount + this.teamSize].worldX = 188416;
                    }
                }
            } else if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
                this.handFrame = 1;
                if (this.side == 0) {
                    this.pieces[this.playerIndex].worldX += 20480;
                    if (this.pieces[this.playerIndex].worldX >= 712704) {
                        this.pieces[this.playerIndex].worldX = 712704;
                    }
                }

                if (this.side == 1) {
                    this.pieces[this.blockCount + this.teamSize].worldX += 20480;
                    if (this.pieces[this.blockCount + this.teamSize].worldX >= 712704) {
                        this.pieces[this.blockCount + this.teamSize].worldX = 712704;
                    }
                }
            } else if (GameCanvas.isHeld(2048) || GameCanvas.isHeld(8)) {
                this.handFrame = 1;
                if (this.side == 0) {
                    // Key 2048 or 8 raises worldY, which moves toward the top of the screen under
                    // the 320-minus-row convention.
                    this.pieces[this.playerIndex].worldY += 20480;
                    if (this.pieces[this.playerIndex].worldY >= this.placeLimitY) {
                        this.pieces[this.playerIndex].worldY = this.placeLimitY;
                    }
                }

                if (this.side == 1) {
                    this.pieces[this.blockCount + this.teamSize].worldY += 20480;
                    if (this.pieces[this.blockCount + this.teamSize].worldY >= this.placeLimitY) {
                        this.pieces[this.blockCount + this.teamSize].worldY = this.placeLimitY;
                    }
                }
            } else if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(512)) {
                this.handFrame = 1;
                if (this.side == 0) {
                    this.pieces[this.playerIndex].worldY -= 20480;
                    if (this.pieces[this.playerIndex].worldY <= 102400) {
                        this.pieces[this.playerIndex].worldY = 102400;
                    }
                }

                if (this.side == 1) {
                    this.pieces[this.blockCount + this.teamSize].worldY -= 20480;
                    if (this.pieces[this.blockCount + this.teamSize].worldY <= 102400) {
                        this.pieces[this.blockCount + this.teamSize].worldY = 102400;
                    }
                }
            } else {
                this.handFrame = 0;
            }

            // Both team pieces refresh their screen positions every frame, whichever side moved.
            this.pieces[this.playerIndex].updateScreenPos();
            this.pieces[this.blockCount + this.teamSize].updateScreenPos();
            int i;
            // Fire confirms only when the moved piece overlaps no alive piece among 1..2 *
            // teamSize other than itself.
            if (this.side == 0) {
                this.searching = false;

                for(i = 1; i <= 2 * this.teamSize; ++i) {
                    if (this.pieces[i].alive && i != this.playerIndex) {
                        this.searching = this.collisionChecker.isColliding(this.pieces[this.playerIndex], this.pieces[i]);
                    }

                    if (this.searching) {
                        break;
                    }
                }

                if (!this.searching && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                    this.fired = false;
                    this.enterState((byte) 7, (byte) 9);
                }
            }

            if (this.side == 1) {
                this.searching = false;

                for(i = 1; i <= 2 * this.teamSize; ++i) {
                    if (i != this.blockCount + this.teamSize && this.pieces[i].alive) {
                        this.searching = this.collisionChecker.isColliding(this.pieces[this.blockCount + this.teamSize], this.pieces[i]);
                    }

                    if (this.searching) {
                        break;
                    }
                }

                if (!this.searching && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                    this.fired = false;
                    this.enterState((byte) 7, (byte) 9);
                    return;
                }
            }

        }
    }

    /**
     * Cue ball placement for mode 2 and mode 3 subMode 1. x is limited to 46..174 px, and worldY
     * to 25..85 px while canFire holds or 25..295 px afterwards, with 5 px (20480) per frame of
     * held key.
     */
    private void moveCueBall() {
        if (this.canFire) {
            this.placeLimitY = 348160;
        } else {
            this.placeLimitY = 1208320;
        }

        ++this.fieldCount;
        if (this.fieldCount > 7) {
            this.fieldCount = 0;
        }

        if (this.fired) {
            if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
                this.handFrame = 1;
                this.pieces[0].worldX -= 20480;
                if (this.pieces[0].worldX <= 188416) {
                    this.pieces[0].worldX = 188416;
                }
            } else if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
                this.handFrame = 1;
                this.pieces[0].worldX += 20480;
                if (this.pieces[0].worldX >= 712704) {
                    this.pieces[0].worldX = 712704;
                }
            } else if (GameCanvas.isHeld(2048) || GameCanvas.isHeld(8)) {
                this.handFrame = 1;
                this.pieces[0].worldY += 20480;
                if (this.pieces[0].worldY >= this.placeLimitY) {
                    this.pieces[0].worldY = this.placeLimitY;
                }
            } else if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(512)) {
                this.handFrame = 1;
                this.pieces[0].worldY -= 20480;
                if (this.pieces[0].worldY <= 102400) {
                    this.pieces[0].worldY = 102400;
                }
            } else {
                this.handFrame = 0;
            }

            this.pieces[0].updateScreenPos();

            // Every index 1..15 is passed to isColliding, alive or not.
            for(int i = 1; i < this.ballCount; ++i) {
                this.searching = this.collisionChecker.isColliding(this.pieces[0], this.pieces[i]);
                if (this.searching) {
                    break;
                }
            }

            if (!this.searching && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                // restoreCueBall runs before fired is cleared and the state changes.
                this.restoreCueBall();
                this.fired = false;
                this.enterState((byte) 7, (byte) 9);
                // The first confirmed placement ends the break restriction; later ones leave
                // canFire false.
                if (this.canFire) {
                    this.canFire = false;
                    return;
                }
            }

        }
    }

    // coarse turns by 45 degrees, fine turns by turnStep while held and by 1024 on a press
    private void steerHeading() {
        // angle is in degrees with 4096 as one, so 1474560 is 360. A press of 2048 or holding 8
        // turns 45 degrees one way, and a press of 4096 or holding 512 turns 45 degrees the other
        // way; both wrap back into 0..360.
        if (GameCanvas.wasPressed(2048) || GameCanvas.isHeld(8)) {
            this.angle -= FixedMath.fromInt(45);
            if (this.angle < 0) {
                this.angle += FixedMath.fromInt(360);
            }
        }

        if (GameCanvas.wasPressed(4096) || GameCanvas.isHeld(512)) {
            this.angle += FixedMath.fromInt(45);
            if (this.angle > FixedMath.fromInt(360)) {
                this.angle -= FixedMath.fromInt(360);
            }
        }

        // Holding 8192 or 32 subtracts turnStep each frame (1200 or 2048 raw, about 0.29 or 0.5
        // degree). A press of 8192 or holding 32 subtracts another 1024 (0.25 degree). Dropping
        // below 0 restarts at 360 minus turnStep.
        if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
            this.angle -= this.turnStep;
            if (this.angle < 0) {
                this.angle = 1474560 - this.turnStep;
            }
        }

        if (GameCanvas.wasPressed(8192) || GameCanvas.isHeld(32)) {
            this.angle -= 1024;
            if (this.angle < 0) {
                this.angle = 1474560 - this.turnStep;
            }
        }

        // Right mirrors left; going past 360 restarts at turnStep.
        if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
            this.angle += this.turnStep;
            if (this.angle > FixedMath.fromInt(360)) {
                this.angle = this.turnStep;
            }
        }

        if (GameCanvas.wasPressed(16384) || GameCanvas.isHeld(128)) {
            this.angle += 1024;
            if (this.angle > FixedMath.fromInt(360)) {
                this.angle = this.turnStep;
            }
        }

    }

    // True when two circles of radius aRadius and bRadius overlap.
    private static boolean isInRange(int ax, int ay, int aRadius, int bx, int by, int bRadius) {
        // Compares the squared distance with the squared sum of the radii, so no square root is
        // needed. Two 5.5 px balls overlap when their centres are less than 11 px apart.
        ax = FixedMath.subtract(bx, ax);
        ay = FixedMath.subtract(by, ay);
        aRadius = FixedMath.add(aRadius, bRadius);
        return FixedMath.add(
                FixedMath.multiply(ax, ax),
                FixedMath.multiply(ay, ay))
                < FixedMath.multiply(aRadius, aRadius);
    }

    // Direction cosines from the ball to the two edge points beside a pocket.
    private void updateLimits(Sprite ball, int firstX, int firstY, int secondX, int secondY) {
        // Results go into fields, not a return value. distX and distY are the unit direction
        // toward (firstX, firstY), and secondEdgeDirX is the x part of the unit direction toward
        // (secondX, secondY). The ball must not sit exactly on either point, or the divisor is zero.
        dist = PuckPhysics.distance(ball.worldX, ball.worldY, firstX, firstY);
        distX = FixedMath.divide(FixedMath.subtract(firstX, ball.worldX), dist);
        distY = FixedMath.divide(FixedMath.subtract(firstY, ball.worldY), dist);
        dist = PuckPhysics.distance(ball.worldX, ball.worldY, secondX, secondY);
        secondEdgeDirX = FixedMath.divide(FixedMath.subtract(secondX, ball.worldX), dist);
    }

    // Pocket zone (1-6) the ball lies in, 0 when none.
    private int zoneOf(Sprite ball) {
        // Tests zones 1 to 6 in order and returns the first match. Corner zones 1, 3, 4 and 6 lie
        // within 18 px (73728) of a corner pocket centre at x 32 or 188 and world y 306 or 14.
        // Side zones 2 and 5 need x within one radius of a side cushion and world y strictly
        // between 149 and 171.
        return PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[0]), FixedMath.fromInt(320 - centerCoorRange2[0]), ball.worldX, ball.worldY) < 73728 ? 1
                : ball.worldX < FixedMath.fromInt(shootRange[0]) + ballRadius && ball.worldY < FixedMath.fromInt(320 - centerCoorRange2[1] + 11) && ball.worldY > FixedMath.fromInt(320 - centerCoorRange2[1] - 11) ? 2
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[0]), FixedMath.fromInt(320 - centerCoorRange2[2]), ball.worldX, ball.worldY) < 73728 ? 3
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[1]), FixedMath.fromInt(320 - centerCoorRange2[0]), ball.worldX, ball.worldY) < 73728 ? 4
                : ball.worldX > FixedMath.fromInt(shootRange[1]) - ballRadius && ball.worldY < FixedMath.fromInt(320 - centerCoorRange2[1] + 11) && ball.worldY > FixedMath.fromInt(320 - centerCoorRange2[1] - 11) ? 5
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[1]), FixedMath.fromInt(320 - centerCoorRange2[2]), ball.worldX, ball.worldY) < 73728 ? 6 : 0;
    }

    // Draws the cue, the ghost ball at the end of the aiming path and the predicted deflection.
    private void drawScene(Graphics g) {

        // Also refreshes aimCos and aimSin, which the shot in update reads, so a shot uses the
        // angle from the last paint.
        g.setColor(16777215);

        // angle is turned from degrees into radians (PI * a / 180) before cos and sin;
        // for example, 90 becomes PI / 2.
        aimCos = FixedMath.cos(FixedMath.divide(FixedMath.multiply(FixedMath.PI, angle), FixedMath.fromInt(180)));
        aimSin = FixedMath.sin(FixedMath.divide(FixedMath.multiply(FixedMath.PI, angle), FixedMath.fromInt(180)));

        // The cue gap grows with the meter: power / 2 px once power is above 4, else 4 px. At
        // power 30 the cue is drawn 15 px back from the ball.
        int offset = power > 4 ? (power >> 1) : 4;

        int lineStartX = 0;
        int lineEndX = 0;
        int lineStartY = 0;
        int lineEndY = 0;

        switch (state) {
            case 1:
                // The cue spans radius + offset to radius + cueLength + offset from the shooter, so it
                // is cueLength pixels long. It is drawn at +cos, +sin on screen, the side opposite the
                // traced shot.
                lineStartX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(offset)));
                lineEndX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                lineStartY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(offset)));
                lineEndY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                break;

            case 2:
                lineStartX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(offset)));
                lineEndX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                lineStartY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(offset)));
                lineEndY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            lineStartX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(offset)));
                            lineEndX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                            lineStartY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(offset)));
                            lineEndY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                        }

                        if (side == 1) {
                            lineStartX = pieces[blockCount + teamSize].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(offset)));
                            lineEndX = pieces[blockCount + teamSize].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                            lineStartY = pieces[blockCount + teamSize].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(offset)));
                            lineEndY = pieces[blockCount + teamSize].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                        }
                        break;

                    case 1:
                        lineStartX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(offset)));
                        lineEndX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(aimCos, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                        lineStartY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(offset)));
                        lineEndY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(aimSin, ballRadius + FixedMath.fromInt(cueLength) + FixedMath.fromInt(offset)));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Three lines one pixel apart make the cue 3 px wide.
        g.setColor(214, 120, 79);
        g.drawLine(lineStartX - 1, lineStartY, lineEndX - 1, lineEndY);
        g.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
        g.drawLine(lineStartX + 1, lineStartY, lineEndX + 1, lineEndY);
        g.setColor(16777215);

        // The ghost starts on the shooter's screen spot.
        switch (state) {
            case 1:
                ghostBall.setScreenPos(pieces[playerIndex].x, pieces[playerIndex].y);
                break;

            case 2:
                ghostBall.setScreenPos(pieces[0].x, pieces[0].y);
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            ghostBall.setScreenPos(pieces[playerIndex].x, pieces[playerIndex].y);
                        }

                        if (side == 1) {
                            ghostBall.setScreenPos(pieces[blockCount + teamSize].x, pieces[blockCount + teamSize].y);
                        }
                        break;

                    case 1:
                        ghostBall.setScreenPos(pieces[0].x, pieces[0].y);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // One step is one ball radius along the shot, -cos in world x and +sin in world y. At the
        // default angle of 90, cos is 0 and sin is 1, so each step is 5.5 px along world y.
        int stepX = FixedMath.multiply(-aimCos, ballRadius);
        int stepY = FixedMath.multiply(aimSin, ballRadius);

        aimedBall = 0;

        // Holds the decide result that ended the trace, or 0 when a ball ended it.
        int wallHit;
        // Step the ghost ball until it hits a cushion, drops toward a pocket or touches a ball.
        while (true) {
            int ghostX = ghostBall.worldX;
            int ghostY = ghostBall.worldY;

            int result;
            // Result codes are 1 and 2 for the low and high x cushion, 3 and 4 for the low and
            // high y cushion, 5 for ending the path on pieces[lastBallId], and 0 for keep
            // stepping. The first test that fires wins, so branch order matters.
            decide:
            {
                // The four plain cushion tests apply only while pieces[lastBallId] is in no
                // pocket zone. Otherwise the checks below decide which cushions still stop the
                // path.
                if (FixedMath.subtract(ghostX, ballRadius) <= FixedMath.fromInt(shootRange[0]) && zoneOf(pieces[lastBallId]) == 0) {
                    result = 1;
                } else if (FixedMath.add(ghostX, ballRadius) >= FixedMath.fromInt(shootRange[1]) && zoneOf(pieces[lastBallId]) == 0) {
                    result = 2;
                } else if (FixedMath.add(ghostY, ballRadius) <= FixedMath.fromInt(shootRange2[0]) && zoneOf(pieces[lastBallId]) == 0) {
                    result = 3;
                } else if (FixedMath.subtract(ghostY, ballRadius) >= FixedMath.fromInt(shootRange2[1]) && zoneOf(pieces[lastBallId]) == 0) {
                    result = 4;
                } else {
                    // When pieces[lastBallId] lies near a corner or side pocket, only the
                    // cushions away from that pocket stop the path, so the ghost can keep running
                    // toward it.
                    if (pieces[lastBallId].worldX < FixedMath.fromInt(shootRange[0]) + ballRadius && pieces[lastBallId].worldY < FixedMath.fromInt(shootRange2[0]) + ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) >= FixedMath.fromInt(shootRange[1])) {
                            result = 2;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) >= FixedMath.fromInt(shootRange2[1])) {
                            result = 4;
                            break decide;
                        }
                    }

                    if (pieces[lastBallId].worldX > FixedMath.fromInt(shootRange[1]) - ballRadius && pieces[lastBallId].worldY < FixedMath.fromInt(shootRange2[0]) + ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) <= FixedMath.fromInt(shootRange[0])) {
                            result = 1;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) >= FixedMath.fromInt(shootRange2[1])) {
                            result = 4;
                            break decide;
                        }
                    }

                    if (pieces[lastBallId].worldX < FixedMath.fromInt(shootRange[0]) + ballRadius && pieces[lastBallId].worldY > FixedMath.fromInt(shootRange2[1]) - ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) >= FixedMath.fromInt(shootRange[1])) {
                            result = 2;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) <= FixedMath.fromInt(shootRange2[0])) {
                            result = 3;
                            break decide;
                        }
                    }

                    if (pieces[lastBallId].worldX > FixedMath.fromInt(shootRange[1]) - ballRadius && pieces[lastBallId].worldY > FixedMath.fromInt(shootRange2[1]) - ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) <= FixedMath.fromInt(shootRange[0])) {
                            result = 1;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) <= FixedMath.fromInt(shootRange2[0])) {
                            result = 3;
                            break decide;
                        }
                    }

                    if (pieces[lastBallId].worldX < FixedMath.fromInt(shootRange[0]) + ballRadius && pieces[lastBallId].worldY > FixedMath.fromInt(shootRange2[0]) + ballRadius && pieces[lastBallId].worldY < FixedMath.fromInt(shootRange2[1]) - ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) >= FixedMath.fromInt(shootRange[1])) {
                            result = 2;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) <= FixedMath.fromInt(shootRange2[0])) {
                            result = 3;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) >= FixedMath.fromInt(shootRange2[1])) {
                            result = 4;
                            break decide;
                        }
                    }

                    if (pieces[lastBallId].worldX > FixedMath.fromInt(shootRange[1]) - ballRadius && pieces[lastBallId].worldY > FixedMath.fromInt(shootRange2[0]) + ballRadius && pieces[lastBallId].worldY < FixedMath.fromInt(shootRange2[1]) - ballRadius) {
                        if (FixedMath.add(ghostX, ballRadius) <= FixedMath.fromInt(shootRange[0])) {
                            result = 1;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) <= FixedMath.fromInt(shootRange2[0])) {
                            result = 3;
                            break decide;
                        }

                        if (FixedMath.add(ghostY, ballRadius) >= FixedMath.fromInt(shootRange2[1])) {
                            result = 4;
                            break decide;
                        }
                    }

                    // Near a cushion, the aim is compared with the directions to the two edge
                    // points of the zone holding pieces[lastBallId]. If the comparisons pass, the
                    // path keeps stepping (0); otherwise it ends on that ball (5). Outside every
                    // zone the path keeps stepping.
                    if (ghostBall.worldX <= FixedMath.fromInt(shootRange[0]) + ballRadius || ghostBall.worldX >= FixedMath.fromInt(shootRange[1]) - ballRadius || ghostBall.worldY <= FixedMath.fromInt(shootRange2[0]) + ballRadius || ghostBall.worldY >= FixedMath.fromInt(shootRange2[1]) - ballRadius) {
                        switch (zoneOf(pieces[lastBallId])) {
                            case 1:
                                // updateLimits overwrites distX, distY and secondEdgeDirX, so they
                                // are read straight after each call.
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[0][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[0][0][1]), FixedMath.fromInt(shootRangeRectangle[0][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[0][1][1]));
                                // The path continues past zone 1 only when the shot's world x part
                                // (-aimCos) is positive and greater than secondEdgeDirX, and its
                                // world y part (aimSin) is below distY. The other zones use the
                                // mirrored tests.
                                if (-aimCos > secondEdgeDirX && -aimCos > 0 && aimSin < distY) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            case 2:
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[1][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[1][0][1]), FixedMath.fromInt(shootRangeRectangle[1][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[1][1][1]));
                                if (-aimCos > secondEdgeDirX && aimCos < distX) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            case 3:
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[2][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[2][0][1]), FixedMath.fromInt(shootRangeRectangle[2][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[2][1][1]));
                                if (-aimCos > secondEdgeDirX && -aimCos > 0 && aimSin > distY) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            case 4:
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[3][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[3][0][1]), FixedMath.fromInt(shootRangeRectangle[3][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[3][1][1]));
                                if (-aimCos < secondEdgeDirX && -aimCos < 0 && aimSin < distY) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            case 5:
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[4][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[4][0][1]), FixedMath.fromInt(shootRangeRectangle[4][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[4][1][1]));
                                if (-aimCos < secondEdgeDirX && aimCos > distX) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            case 6:
                                updateLimits(pieces[lastBallId], FixedMath.fromInt(shootRangeRectangle[5][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[5][0][1]), FixedMath.fromInt(shootRangeRectangle[5][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[5][1][1]));
                                if (-aimCos < secondEdgeDirX && -aimCos < 0 && aimSin > distY) {
                                    result = 0;
                                    break;
                                }
                                result = 5;
                                break;

                            default:
                                result = 0;
                                break;
                        }
                    } else {
                        result = 0;
                    }
                }
            }

            wallHit = result;

            if (result != 0) {
                break;
            }
            ghostBall.worldX += stepX;
            ghostBall.worldY += stepY;

            // After each step the ghost is tested against alive pieces. The team modes skip the
            // shooter itself, and mode 2 scans 1..15, so the cue ball is never the hit ball.
            switch (state) {
                case 1: {
                    int index = 1;
                    while (index <= (teamSize << 1)) {
                        if (pieces[index].alive && isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[index].worldX, pieces[index].worldY, ballRadius) && index != playerIndex) {
                            aimedBall = index;
                            // Meeting a ball sets fine turning to 1200 per frame.
                            turnStep = 1200;
                            break;
                        }
                        index++;
                    }
                    break;
                }

                case 2: {
                    int index = 1;
                    while (index < ballCount) {
                        if (pieces[index].alive && isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[index].worldX, pieces[index].worldY, ballRadius)) {
                            aimedBall = index;
                            turnStep = 1200;
                            break;
                        }
                        index++;
                    }
                    break;
                }

                case 3:
                    switch (subMode) {
                        case 0:
                            for (int index = 1; index <= (teamSize << 1); index++) {
                                if (pieces[index].alive) {
                                    if (side == 0 && isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[index].worldX, pieces[index].worldY, ballRadius) && index != playerIndex) {
                                        aimedBall = index;
                                        turnStep = 1200;
                                        break;
                                    }

                                    if (side == 1 && isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[index].worldX, pieces[index].worldY, ballRadius) && index != blockCount + teamSize) {
                                        aimedBall = index;
                                        turnStep = 1200;
                                        break;
                                    }
                                }
                            }
                            break;

                        case 1: {
                            int index = 1;
                            while (index < ballCount) {
                                if (pieces[index].alive && isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[index].worldX, pieces[index].worldY, ballRadius)) {
                                    aimedBall = index;
                                    turnStep = 1200;
                                    break;
                                }
                                index++;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            // No ball met yet, so another step is taken.
            if (aimedBall == 0) {
                continue;
            }
            // Back off until the ghost ball just touches the hit ball.
            while (isInRange(ghostBall.worldX, ghostBall.worldY, ballRadius, pieces[aimedBall].worldX, pieces[aimedBall].worldY, ballRadius)) {
                // stepX / ballRadius is the unit direction in 4096 units, so each back-off moves
                // one pixel.
                ghostBall.worldX -= FixedMath.divide(stepX, ballRadius);
                ghostBall.worldY -= FixedMath.divide(stepY, ballRadius);
            }
            break;
        }

        // A cushion stop clamps the ghost one radius inside the border and reverses the matching
        // step component, so the guide drawn afterwards shows the rebound. Result 5 puts the ghost
        // on pieces[lastBallId] and leaves the step unchanged.
        if (wallHit != 0) {
            // A cushion stop sets fine turning to 2048 per frame.
            turnStep = 2048;
            switch (wallHit) {
                case 1:
                    ghostBall.worldX = FixedMath.fromInt(shootRange[0]) + ballRadius;
                    stepX = -stepX;
                    break;

                case 2:
                    ghostBall.worldX = FixedMath.fromInt(shootRange[1]) - ballRadius;
                    stepX = -stepX;
                    break;

                case 3:
                    ghostBall.worldY = FixedMath.fromInt(shootRange2[0]) + ballRadius;
                    stepY = -stepY;
                    break;

                case 4:
                    ghostBall.worldY = FixedMath.fromInt(shootRange2[1]) - ballRadius;
                    stepY = -stepY;
                    break;

                case 5:
                    ghostBall.worldX = pieces[lastBallId].worldX;
                    ghostBall.worldY = pieces[lastBallId].worldY;
                    break;

                default:
                    break;
            }
        }

        ghostBall.updateScreenPos();
        // No ring is drawn when the path ends on pieces[lastBallId].
        if (wallHit != 5) {
            // A 6 px ring centred on the ghost spot.
            g.drawArc(ghostBall.x - 3, ghostBall.y - 3, 6, 6, 0, 360);
        }

        // Path line from the ghost spot back to the shooter.
        switch (state) {
            case 1:
                g.drawLine(ghostBall.x, ghostBall.y, pieces[playerIndex].x, pieces[playerIndex].y);
                break;

            case 2:
                g.drawLine(ghostBall.x, ghostBall.y, pieces[0].x, pieces[0].y);
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            g.drawLine(ghostBall.x, ghostBall.y, pieces[playerIndex].x, pieces[playerIndex].y);
                        }

                        if (side == 1) {
                            g.drawLine(ghostBall.x, ghostBall.y, pieces[blockCount + teamSize].x, pieces[blockCount + teamSize].y);
                        }
                        break;

                    case 1:
                        g.drawLine(ghostBall.x, ghostBall.y, pieces[0].x, pieces[0].y);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Contact guides: aimedOffset runs from the ghost spot to the hit ball, and
        // shooterDx/shooterDy from the hit ball to the shooter; both are normalised below. dirX
        // and dirY keep the first vector for steerTargetBall.
        if (aimedBall != 0) {
            aimedOffsetX = pieces[aimedBall].worldX - ghostBall.worldX;
            aimedOffsetY = pieces[aimedBall].worldY - ghostBall.worldY;

            int shooterDx = 0;
            int shooterDy = 0;
            switch (state) {
                case 1:
                    shooterDx = pieces[playerIndex].worldX - pieces[aimedBall].worldX;
                    shooterDy = pieces[playerIndex].worldY - pieces[aimedBall].worldY;
                    break;

                case 2:
                    shooterDx = pieces[0].worldX - pieces[aimedBall].worldX;
                    shooterDy = pieces[0].worldY - pieces[aimedBall].worldY;
                    break;

                case 3:
                    switch (subMode) {
                        case 0:
                            if (side == 0) {
                                shooterDx = pieces[playerIndex].worldX - pieces[aimedBall].worldX;
                                shooterDy = pieces[playerIndex].worldY - pieces[aimedBall].worldY;
                            }

                            if (side == 1) {
                                shooterDx = pieces[blockCount + teamSize].worldX - pieces[aimedBall].worldX;
                                shooterDy = pieces[blockCount + teamSize].worldY - pieces[aimedBall].worldY;
                            }
                            break;

                        case 1:
                            shooterDx = pieces[0].worldX - pieces[aimedBall].worldX;
                            shooterDy = pieces[0].worldY - pieces[aimedBall].worldY;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            // Each length sums the squared products before taking the root.
            int targetDist = FixedMath.sqrt(FixedMath.multiply(aimedOffsetX, aimedOffsetX) + FixedMath.multiply(aimedOffsetY, aimedOffsetY));
            int shooterDist = FixedMath.sqrt(FixedMath.multiply(shooterDx, shooterDx) + FixedMath.multiply(shooterDy, shooterDy));

            dirX = FixedMath.divide(aimedOffsetX, targetDist);
            dirY = FixedMath.divide(aimedOffsetY, targetDist);

            int shooterDirX = FixedMath.divide(shooterDx, shooterDist);
            int shooterDirY = FixedMath.divide(shooterDy, shooterDist);

            g.setColor(16776960);
            if (canvas.newGame) {
                // The yellow line runs from the ghost past the hit ball by guideScale times the
                // contact vector, or twice it otherwise. y is negated to turn the world vector
                // into a screen direction. With the ghost about two radii away, the default line
                // reaches about six radii from the ghost.
                g.drawLine(ghostBall.x, ghostBall.y, pieces[aimedBall].x + FixedMath.toInt(FixedMath.multiply(aimedOffsetX, FixedMath.fromInt(guideScale))), pieces[aimedBall].y + FixedMath.toInt(FixedMath.multiply(-aimedOffsetY, FixedMath.fromInt(guideScale))));
            } else {
                g.drawLine(ghostBall.x, ghostBall.y, pieces[aimedBall].x + FixedMath.toInt(FixedMath.multiply(aimedOffsetX, FixedMath.fromInt(2))), pieces[aimedBall].y + FixedMath.toInt(FixedMath.multiply(-aimedOffsetY, FixedMath.fromInt(2))));
            }
            g.setColor(16777215);

            // Deflection of the cue ball, to one side or the other of the hit line.
            if (shooterDirY < 0) {
                // The deflection line is perpendicular to the hit line on screen: (-aimedOffsetY,
                // -aimedOffsetX) or (aimedOffsetY, aimedOffsetX) against (aimedOffsetX, -aimedOffsetY). Its side comes
                // from comparing shooterDirX with the aim, flipped by the sign of shooterDirY. If
                // shooterDirY is 0 or shooterDirX equals aimCos, no deflection line is drawn.
                if (shooterDirX < aimCos) {
                    g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(-aimedOffsetY, FixedMath.fromInt(2))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(-aimedOffsetX, FixedMath.fromInt(2))));
                } else if (shooterDirX > aimCos) {
                    g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(aimedOffsetY, FixedMath.fromInt(2))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(aimedOffsetX, FixedMath.fromInt(2))));
                }
            }
            if (shooterDirY > 0) {
                if (shooterDirX < aimCos) {
                    g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(aimedOffsetY, FixedMath.fromInt(2))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(aimedOffsetX, FixedMath.fromInt(2))));
                } else if (shooterDirX > aimCos) {
                    g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(-aimedOffsetY, FixedMath.fromInt(2))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(-aimedOffsetX, FixedMath.fromInt(2))));
                }
            }
        } else {
            // With no ball hit, the trace ended on a cushion or on pieces[lastBallId]. The
            // rebound guide is guideScale + 3 steps long, or 5 steps (five radii) otherwise. It
            // is skipped when the ghost sits on pieces[lastBallId], that is after result 5.
            if (canvas.newGame) {
                if (ghostBall.worldX != pieces[lastBallId].worldX || ghostBall.worldY != pieces[lastBallId].worldY) {
                    g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(stepX, FixedMath.fromInt(guideScale + 3))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(-stepY, FixedMath.fromInt(guideScale + 3))));
                }
            } else if (ghostBall.worldX != pieces[lastBallId].worldX || ghostBall.worldY != pieces[lastBallId].worldY) {
                g.drawLine(ghostBall.x, ghostBall.y, ghostBall.x + FixedMath.toInt(FixedMath.multiply(stepX, FixedMath.fromInt(5))), ghostBall.y + FixedMath.toInt(FixedMath.multiply(-stepY, FixedMath.fromInt(5))));
            }
        }
    }

    /**
     * Draws the charge bar, side indicator and aim marker; every piece is placed relative to
     * panelX.
     */
    private void drawPowerMeter(Graphics g) {
        // Black well, 20x90, at panelX + 7, y 160.
        g.setColor(0);
        g.fillRect(this.panelX + 7, 160, 20, 90);

        // Bar goes from green to yellow, then from yellow to red
        for(int i = 0; i <= this.power; ++i) {
            // The colour runs from (15, 255, 0) at 0 through (255, 255, 0) at 20 to (255, 15, 0)
            // at 40. Each step fills a 2 px band rising from y 246, so power 40 reaches y 166.
            if (i <= 20) {
                g.setColor(i * 12 + 15, 255, 0);
            } else {
                g.setColor(255, 255 - (i - 20) * 12, 0);
            }

            g.fillRect(this.panelX + 7, 246 - i * 2, 20, 2);
        }

        g.setClip(0, 0, 240, 320);
        // Portrait of whichever profile is active.
        if (this.players[1].active) {
            g.drawImage(this.miniHeadImage, this.panelX, 80, 0);
        } else if (this.players[0].active) {
            g.drawImage(this.miniPlayerImage, this.panelX, 80, 0);
        }

        // Frame pieces around the portrait, 33 px wide from panelX.
        Draw.drawRegion(g, this.borderImage, 0, 55, 33, 3, this.panelX, 80);
        Draw.drawRegion(g, this.borderImage, 32, 38, 3, 17, this.panelX, 83);
        Draw.drawRegion(g, this.borderImage, 36, 29, 3, 26, this.panelX + 29, 83);
        Draw.drawRegion(g, this.borderImage, 18, 43, 13, 11, this.panelX, 100);
        Draw.drawRegion(g, this.borderImage, 0, 58, 19, 3, this.panelX + 13, 109);
        // Only groups 1 to 3 have a marker ball; any other group draws none.
        switch(this.players[this.side].group) {
        case 1:
            Draw.drawRegion(g, this.ballImages[12], 0, 0, 7, 7, this.panelX + 4, 103);
            break;
        case 2:
            Draw.drawRegion(g, this.ballImages[3], 0, 0, 7, 7, this.panelX + 4, 103);
            break;
        case 3:
            Draw.drawRegion(g, this.ballImages[8], 0, 0, 7, 7, this.panelX + 4, 103);
        }

        g.setClip(0, 0, 240, 320);
        // cycle adds a vertical offset to the aim marker, which is drawn at (spinMarkerX, spinMarkerY).
        g.drawImage(this.cueImage, this.spinMarkerX, this.spinMarkerY + this.cycle, 17);
        // Meter frame: top cap at y 160, sides from y 167 and base at y 245.
        Draw.drawRegion(g, this.powerBarImage, 0, 86, 33, 7, this.panelX, 160);
        Draw.drawRegion(g, this.powerBarImage, 0, 0, 12, 86, this.panelX, 167);
        Draw.drawRegion(g, this.powerBarImage, 12, 78, 21, 8, this.panelX + 12, 245);
        Draw.drawRegion(g, this.powerBarImage, 13, 0, 12, 78, this.panelX + 22, 167);
    }

    /**
     * Every border piece is offset by shakeOffset, so the whole table shifts horizontally with it.
     */
    private void drawTable(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Cloth at x 32 plus shake and y 14; 21 border pieces follow around it.
        g.drawImage(this.background.getImage(), this.shakeOffset + 40 - 8, 14, 0);
        Draw.drawRegion(g, this.tableBorderImage, 0, 0, 16, 75, this.shakeOffset + 188, 177);
        Draw.drawRegion(g, this.tableBorderImage, 16, 0, 16, 75, this.shakeOffset + 188, 35);
        Draw.drawRegion(g, this.tableBorderImage, 32, 0, 16, 75, this.shakeOffset + 16, 177);
        Draw.drawRegion(g, this.tableBorderImage, 48, 0, 16, 75, this.shakeOffset + 16, 35);
        Draw.drawRegion(g, this.tableBorderImage, 0, 142, 19, 19, this.shakeOffset + 32, 0);
        Draw.drawRegion(g, this.tableBorderImage, 64, 0, 16, 36, this.shakeOffset + 188, 141);
        Draw.drawRegion(g, this.tableBorderImage, 0, 75, 16, 35, this.shakeOffset + 188, 285);
        Draw.drawRegion(g, this.tableBorderImage, 16, 75, 16, 35, this.shakeOffset + 188, 0);
        Draw.drawRegion(g, this.tableBorderImage, 32, 75, 16, 35, this.shakeOffset + 16, 285);
        Draw.drawRegion(g, this.tableBorderImage, 48, 75, 16, 35, this.shakeOffset + 16, 0);
        Draw.drawRegion(g, this.tableBorderImage, 48, 110, 19, 19, this.shakeOffset + 169, 0);
        Draw.drawRegion(g, this.tableBorderImage, 64, 39, 16, 36, this.shakeOffset + 16, 141);
        Draw.drawRegion(g, this.tableBorderImage, 19, 142, 19, 19, this.shakeOffset + 169, 302);
        Draw.drawRegion(g, this.tableBorderImage, 38, 142, 19, 19, this.shakeOffset + 32, 302);
        Draw.drawRegion(g, this.tableBorderImage, 0, 175, 75, 14, this.shakeOffset + 32 + 21, 0);
        Draw.drawRegion(g, this.tableBorderImage, 0, 161, 75, 14, this.shakeOffset + 32 + 21, 306);
        Draw.drawRegion(g, this.tableBorderImage, 16, 110, 16, 33, this.shakeOffset + 16, 110);
        Draw.drawRegion(g, this.tableBorderImage, 0, 110, 16, 33, this.shakeOffset + 188, 110);
        Draw.drawRegion(g, this.tableBorderImage, 32, 110, 16, 33, this.shakeOffset + 16, 252);
        Draw.drawRegion(g, this.tableBorderImage, 64, 75, 16, 33, this.shakeOffset + 188, 252);
        Draw.drawRegion(g, this.tableBorderImage, 0, 189, 40, 14, this.shakeOffset + 169 - 41, 306);
        Draw.drawRegion(g, this.tableBorderImage, 40, 189, 40, 14, this.shakeOffset + 169 - 44, 0);
        g.setClip(0, 0, 240, 320);
        // The anchor modes draw the target banner centred on the anchor. The centre picture
        // appears only while side A's last distance is under 9 px, and it blinks while countdown
        // is 18..19, 12..13 or 5..7.
        if (this.state == 1 || this.state == 3 && this.subMode == 0) {
            g.drawImage(this.bannerImage, anchor[0] - (this.bannerImage.getWidth() >> 1), anchor[1] - (this.bannerImage.getHeight() >> 1), 0);
            if (this.bestDistanceA < 36864 && this.bestDistanceA >= 0) {
                // Blink the center ball during three windows of the countdown
                if (this.countdown < 20 && this.countdown > 17 || this.countdown < 14 && this.countdown > 11 || this.countdown < 8 && this.countdown > 4) {
                    g.drawImage(this.shahuImages[3], anchor[0] - (this.shahuImages[3].getWidth() >> 1), anchor[1] - (this.shahuImages[3].getHeight() >> 1), 0);
                    return;
                }

                g.drawImage(this.shahuImages[2], anchor[0] - (this.shahuImages[2].getWidth() >> 1), anchor[1] - (this.shahuImages[2].getHeight() >> 1), 0);
            }
        }
    }

    /**
     * render must have built backBuffer before this is called.
     */
    private void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.backBuffer, 0, 0, 0);
    }

    /**
     * Changes phase in three steps: release work keyed on the old phase, entry work keyed on the
     * new phase, then the state2 assignment and a System.gc call. Any exception prints its trace
     * and skips the rest, leaving state2 unchanged.
     */
    protected final void enterState(byte newState, byte oldState) {
        try {
            switch(oldState) {
            // Leaving the results frees the search arrays, messages, profiles, every piece, the
            // probes, the ball pictures and the physics; startGame and the loaders rebuild them.
            case 10:
                this.candidates = null;
                this.bestMove = null;
                this.ballXs = null;
                this.ballYs = null;
                this.candidateCounts = null;
                this.aiSpeeds = null;
                this.aiTargets = null;
                this.openIdsA = null;
                this.openIdsB = null;
                this.opponentIdsA = null;
                this.opponentIdsB = null;
                this.messages = null;
                this.players[0] = null;
                this.players[1] = null;

                for(int i = 0; i < this.ballCount; ++i) {
                    this.pieces[i] = null;
                }

                this.ghostBall = null;
                this.probeCue = null;
                this.probeBall = null;
                this.resultImage = null;
                this.heartImage = null;
                this.lipsImage = null;

                for(int i = 0; i < this.ballImages.length; ++i) {
                    this.ballImages[i] = null;
                }

                for(int i = 0; i < this.ballDownImages.length; ++i) {
                    this.ballDownImages[i] = null;
                }

                this.collisionChecker = null;
            }

            switch(newState) {
            // Phase 6 hands the turn to profile 1, on side 1.
            case 6:
                this.pendingState = 6;
                switch(this.state) {
                // Mode 1: side B brings in its next piece, and side A's last shot scores 5 under
                // 25 px, 10 under 17 px and 15 under 9 px. A distance of 12 px (49152) gives 10.
                case 1:
                    ++this.blockCount;
                    this.lastBallId = (byte)(this.blockCount + this.teamSize);
                    this.countdown = 20;
                    if (this.bestDistanceA < 102400 && this.bestDistanceA >= 69632) {
                        this.scoreA += 5;
                    }

                    if (this.bestDistanceA < 69632 && this.bestDistanceA >= 36864) {
                        this.scoreA += 10;
                    }

                    if (this.bestDistanceA < 36864 && this.bestDistanceA >= 0) {
                        this.scoreA += 15;
                    }

                    this.pieces[this.blockCount + this.teamSize].alive = true;
                    break;
                case 2:
                    // pottedRowsA is 7 by 7, so pottedRowA has to stay below 7 for this lookup.
                    if (this.pottedRowsA[this.pottedRowA][0] != 0) {
                        ++this.pottedRowA;
                    }

                    // The penalty pass needs a recorded id and an assigned group, and it empties
                    // the list afterwards.
                    if (this.opponentIdsA[0] != 0 && this.players[0].group != 0) {
                        for(int i = 0; i < this.opponentCountA; ++i) {
                            // Each of the first opponentCountA pieces whose group differs from the left player's
                            // group costs one combo step before the bonus is summed.
                            if (this.pieces[this.opponentIdsA[i]].group != this.players[0].group) {
                                --this.comboCountA;
                            }
                        }

                        this.opponentIdsA[0] = 0;
                    }

                    if (this.players[0].group != 0) {
                        // Combo bonus: sum of the triangular numbers up to the combo count
                        for(int i = 1; i <= this.comboCountA; ++i) {
                            for(int j = 1; j <= i; ++j) {
                                this.comboBonus += j;
                            }
                        }

                        // Worked example: a comboCountA of 3 gives 1 + 3 + 6 = 10, so scoreA grows
                        // by 100. A comboCountA of 0 or below adds nothing.
                        this.scoreA += 10 * this.comboBonus;
                    }

                    this.comboBonus = 0;
                    // The cue ball is alive again for profile 1's shot.
                    this.pieces[0].alive = true;
                }

                // Profile 0's combo is spent.
                this.playerShotLocked = false;
                this.comboCountA = 0;
                this.side = 1;
                this.players[0].active = false;
                this.players[1].active = true;
                this.ballInPlay = false;
                this.spinPosition = 0;
                // showImage must still be loaded here; entering state 10 sets it to null, so this
                // line would throw until it is loaded again.
                this.spinMarkerX = this.panelX + 3 + this.showImage.getWidth() / 2;
                this.spinMarkerY = 116 + this.showImage.getHeight() / 2;
                break;
            case 7:
                // Phase 7 gives the aim to the player side. Mode 2 banks profile 1's combo and
                // makes profile 0 active; mode 3 banks the waiting side's combo and keeps the
                // active profile.
                this.pendingState = 7;
                switch(this.state) {
                case 2:
                    // Same triangular sum as the combo bonus; starting i and j at 0 adds only zeros. A
                    // comboCountB of 2 gives 0 + 1 + 3 = 4, so scoreB grows by 40.
                    for(int i = 0; i <= this.comboCountB; ++i) {
                        for(int j = 0; j <= i; ++j) {
                            this.comboBonus += j;
                        }
                    }

                    this.scoreB += 10 * this.comboBonus;
                    this.comboBonus = 0;
                    this.comboCountB = 0;
                }

                this.countdown = 20;
                switch(this.state) {
                case 2:
                    this.aiShotLocked = false;
                    this.side = 0;
                    this.players[0].active = true;
                    this.players[1].active = false;
                    this.ballInPlay = false;
                    this.holding = true;
                    break;
                case 3:
                    // Mode 3: the side about to shoot is the active profile, and the other side's
                    // combo and potted row are banked first.
                    if (this.players[0].active) {
                        this.side = 0;
                        if (this.pottedRowsB[this.pottedRowB][0] != 0) {
                            ++this.pottedRowB;
                        }

                        for(int i = 0; i <= this.comboCountB; ++i) {
                            for(int j = 0; j <= i; ++j) {
                                this.comboBonus += j;
                            }
                        }

                        this.scoreB += 10 * this.comboBonus;
                        this.comboBonus = 0;
                        this.comboCountB = 0;
                    }

                    if (this.players[1].active) {
                        this.side = 1;
                        if (this.pottedRowsA[this.pottedRowA][0] != 0) {
                            ++this.pottedRowA;
                        }

                        for(int i = 0; i <= this.comboCountA; ++i) {
                            for(int j = 0; j <= i; ++j) {
                                this.comboBonus += j;
                            }
                        }

                        this.scoreA += 10 * this.comboBonus;
                        this.comboBonus = 0;
                    }

                    this.ballInPlay = false;
                    this.holding = true;
                }

                this.spinPosition = 0;
                this.spinMarkerX = this.panelX + 3 + this.showImage.getWidth() / 2;
                this.spinMarkerY = 116 + this.showImage.getHeight() / 2;
                break;
            case 8:
                this.pendingState = 8;
                break;
            case 9:
                // Phase 9 is placement. Mode 1 brings side A's next piece to screen (110, 240) and
                // hands control to profile 0. Mode 2 makes the cue ball alive for profile 0. Mode
                // 3 takes side from the active profile and, in subMode 0, brings in that side's
                // next piece.
                this.pendingState = 9;
                switch(this.state) {
                case 1:
                    this.side = 0;
                    ++this.playerIndex;
                    this.lastBallId = (byte)this.playerIndex;
                    this.pieces[this.playerIndex].alive = true;
                    this.pieces[this.playerIndex].setScreenPos(anchor[0], 240);
                    this.players[0].active = true;
                    this.players[1].active = false;
                    this.ballInPlay = false;
                    this.holding = true;
                    break;
                case 2:
                    this.pieces[0].alive = true;
                    this.aiShotLocked = false;
                    this.side = 0;
                    this.players[0].active = true;
                    this.players[1].active = false;
                    break;
                case 3:
                    if (this.players[0].active) {
                        this.side = 0;
                    }

                    if (this.players[1].active) {
                        this.side = 1;
                    }

                    if (this.subMode == 1) {
                        this.pieces[0].alive = true;
                    }

                    if (this.subMode == 0) {
                        switch(this.side) {
                        case 0:
                            ++this.playerIndex;
                            this.lastBallId = (byte)this.playerIndex;
                            this.pieces[this.playerIndex].alive = true;
                            this.pieces[this.playerIndex].setScreenPos(anchor[0], 240);
                            break;
                        case 1:
                            ++this.blockCount;
                            this.lastBallId = (byte)(this.blockCount + this.teamSize);
                            this.pieces[this.blockCount + this.teamSize].alive = true;
                            this.pieces[this.blockCount + this.teamSize].setScreenPos(anchor[0], 240);
                        }
                    }
                }

                this.spinPosition = 0;
                this.spinMarkerX = this.panelX + 3 + this.showImage.getWidth() / 2;
                this.spinMarkerY = 116 + this.showImage.getHeight() / 2;
                break;
            case 10:
                // Results: banks side A's remaining combo, releases the play images, loads the
                // result picture, reports to the canvas, and resets the rack and groups for
                // another game.
                if (this.pottedRowsA[this.pottedRowA][0] != 0) {
                    ++this.pottedRowA;
                }

                // Same triangular sum as in phase 6: a comboCountA of 3 adds 100.
                for(int i = 1; i <= this.comboCountA; ++i) {
                    for(int j = 1; j <= i; ++j) {
                        this.comboBonus += j;
                    }
                }

                this.scoreA += 10 * this.comboBonus;
                this.comboBonus = 0;
                this.banner = null;
                this.showImage = null;
                this.cueImage = null;
                this.handImage = null;
                this.coinImage = null;
                // shahuImages are released only in the states where drawTable draws them (state
                // 1, and state 3 with subMode 0).
                switch(this.state) {
                case 1:
                    for(int i = 0; i < this.shahuImages.length; ++i) {
                        this.shahuImages[i] = null;
                    }
                    break;
                case 3:
                    switch(this.subMode) {
                    case 0:
                        for(int i = 0; i < this.shahuImages.length; ++i) {
                            this.shahuImages[i] = null;
                        }
                    }
                }

                this.miniPlayerImage = null;
                this.powerBarImage = null;
                this.borderImage = null;
                this.arrowImage = null;
                this.rNumImage = null;
                this.shadowImage = null;
                this.bannerImage = null;
                this.textFieldImage = null;
                this.tableBorderImage = null;
                this.numberImage = null;
                this.miniHeadImage = null;
                this.portraitSprite = null;
                this.background = null;
                // Modes 1 and 2 load lose.png for a loss, and a win falls through to win.png,
                // which mode 3 always loads.
                switch(this.state) {
                case 1:
                case 2:
                    if (!this.players[0].won) {
                        this.resultImage = Draw.loadImage("/png/lose.png");
                        break;
                    }
                case 3:
                    this.resultImage = Draw.loadImage("/png/win.png");
                }

                // Wins in modes 1 and 2 add 100 to scoreA. In mode 2 with newGame set, the canvas
                // restarts and saves instead, and newGame is cleared.
                switch(this.state) {
                case 1:
                    if (this.players[0].won) {
                        this.scoreA += 100;
                        this.canvas.roundWon();
                    } else {
                        this.canvas.roundLost();
                    }
                    break;
                case 2:
                    if (this.canvas.newGame) {
                        this.canvas.startGame();
                        this.canvas.newGame = false;
                        this.canvas.saveGame();
                    } else if (this.players[0].won) {
                        this.scoreA += 100;
                        this.canvas.roundWon();
                    } else {
                        this.canvas.roundLost();
                    }
                    break;
                case 3:
                    this.canvas.roundWon();
                }

                this.canvas.frameDelay = 50;
                this.canInput = true;
                this.coinTossed = false;
                // The release at the top runs only when leaving phase 10, so pieces still exist
                // here for the rack reset.
                this.initPieces();
                this.resetCueBall();
                this.parkedCount = 0;
                // Groups return to 0, and each group count returns to 7.
                this.players[0].group = 0;
                this.players[1].group = 0;
                this.group2Left = 7;
                this.group1Left = 7;
                // The aim resets to 90 degrees.
                this.angle = FixedMath.fromInt(90);
                this.canFire = true;
                break;
            case 11:
                this.pendingState = 11;
                // delay is made non-negative so it can index messages.
                this.delay = this.delay >= 0 ? this.delay : -this.delay;
                this.panelOffset = 0;
                this.spinPosition = 0;
                this.spinMarkerX = this.panelX + 3 + this.showImage.getWidth() / 2;
                this.spinMarkerY = 116 + this.showImage.getHeight() / 2;
                break;
            case 12:
                this.pendingState = 12;
                this.spinPosition = 0;
                this.spinMarkerX = this.panelX + 3 + this.showImage.getWidth() / 2;
                this.spinMarkerY = 116 + this.showImage.getHeight() / 2;
                break;
            case 13:
                this.pendingState = 13;
                // The bounce starts 20 px down, with a 5 px step and a first dip of 20.
                this.panelOffset = 20;
                this.bounceHeight = 20;
                this.bounceStep = 5;
            }

            this.state2 = newState;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverse of stepUp on the same chain (5 to 1 to 0 to 2 to 6), stopping at 6. Each move shifts
     * spinMarkerY by 5 px, and states 3, 4, 7 and 8 also return spinMarkerX to the centre column.
     */
    private void stepDown() {
        switch(this.spinPosition) {
        case 0:
            this.spinPosition = 2;
            this.spinMarkerY += 5;
            break;
        case 1:
            this.spinPosition = 0;
            this.spinMarkerY += 5;
            break;
        case 2:
            this.spinPosition = 6;
            this.spinMarkerY += 5;
            break;
        case 3:
            this.spinPosition = 2;
            this.spinMarkerY += 5;
            this.spinMarkerX += 5;
            break;
        case 4:
            this.spinPosition = 2;
            this.spinMarkerY += 5;
            this.spinMarkerX -= 5;
            break;
        case 5:
            this.spinPosition = 1;
            this.spinMarkerY += 5;
            break;
        case 6:
        default:
            break;
        case 7:
            this.spinPosition = 2;
            this.spinMarkerY += 5;
            this.spinMarkerX += 10;
            break;
        case 8:
            this.spinPosition = 2;
            this.spinMarkerY += 5;
            this.spinMarkerX -= 10;
        }

    }

    /**
     * Vertical steps run 5, 1, 0, 2, 6 from top to bottom, each 5 px apart on spinMarkerY; stepUp walks
     * that chain upward and stops at 5. States 3 and 4 sit on row 0, 5 px left and right of centre,
     * and states 7 and 8 sit 10 px off, so leaving them moves spinMarkerX back to the centre column.
     */
    private void stepUp() {
        switch(this.spinPosition) {
        case 0:
            this.spinPosition = 1;
            this.spinMarkerY -= 5;
            break;
        case 1:
            this.spinPosition = 5;
            this.spinMarkerY -= 5;
            break;
        case 2:
            this.spinPosition = 0;
            this.spinMarkerY -= 5;
            break;
        case 3:
            this.spinPosition = 1;
            this.spinMarkerY -= 5;
            this.spinMarkerX += 5;
            break;
        case 4:
            this.spinPosition = 1;
            this.spinMarkerY -= 5;
            this.spinMarkerX -= 5;
            break;
        case 5:
        default:
            break;
        case 6:
            this.spinPosition = 2;
            this.spinMarkerY -= 5;
            break;
        case 7:
            this.spinPosition = 1;
            this.spinMarkerY -= 5;
            this.spinMarkerX += 10;
            break;
        case 8:
            this.spinPosition = 1;
            this.spinMarkerY -= 5;
            this.spinMarkerX -= 10;
        }

    }

    /**
     * Chooses the opponent's mini head, banner and headIndex. menuMode 0 maps the stage number to
     * a head, menuMode 1 loads files for the current headIndex, and menuMode 2 loads head 6 with
     * banner 0. Stages 1, 4, 16 and any unlisted stage change nothing.
     */
    final void loadMiniHeadImages() {
        label55:
        switch(GameCanvas.menuMode) {
        case 0:
            switch(GameCanvas.stage) {
            case 0:
            case 20:
                this.banner = Draw.loadImage("/png/rw/0.png");
                this.miniHeadImage = Draw.loadImage("/game/miniHead/5.png");
                this.headIndex = 5;
                break label55;
            case 1:
            case 4:
            case 16:
            default:
                break label55;
            case 2:
                this.headIndex = 4;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/4.png");
                this.banner = Draw.loadImage("/png/rw/9.png");
                break label55;
            case 3:
            case 17:
                this.headIndex = 0;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/0.png");
                this.banner = Draw.loadImage("/png/rw/3.png");
                break label55;
            case 5:
            case 11:
                this.headIndex = 7;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/7.png");
                this.banner = Draw.loadImage("/png/rw/5.png");
                break label55;
            case 6:
            case 13:
                this.headIndex = 1;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/1.png");
                this.banner = Draw.loadImage("/png/rw/4.png");
                break label55;
            case 7:
            case 9:
            case 19:
                this.headIndex = 8;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/8.png");
                this.banner = Draw.loadImage("/png/rw/6.png");
                break label55;
            case 8:
            case 14:
                this.headIndex = 3;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/3.png");
                this.banner = Draw.loadImage("/png/rw/7.png");
                break label55;
            case 10:
            case 15:
                this.headIndex = 2;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/2.png");
                this.banner = Draw.loadImage("/png/rw/8.png");
                break label55;
            case 12:
            case 18:
                this.headIndex = 4;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/4.png");
                this.banner = Draw.loadImage("/png/rw/9.png");
                break label55;
            case 21:
                this.headIndex = 9;
                this.miniHeadImage = Draw.loadImage("/game/miniHead/9.png");
                this.banner = Draw.loadImage("/png/rw/10.png");
                break label55;
            }
        case 1:
            switch(this.headIndex) {
            case 0:
            case 1:
                // The banner numbers match menuMode 0's pairs: headIndex 0 gives rw/3 and 1 gives
                // rw/4, while 2 + 6 gives rw/8 and 3 + 4 gives rw/7.
                this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 3).append(".png").toString());
                this.miniHeadImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
                break label55;
            case 2:
                this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 6).append(".png").toString());
                this.miniHeadImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
                break label55;
            case 3:
                this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 4).append(".png").toString());
                this.miniHeadImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
                break label55;
            case 4:
                this.banner = Draw.loadImage("/png/rw/9.png");
                this.miniHeadImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
                break label55;
            case 5:
                this.banner = Draw.loadImage("/png/rw/0.png");
                this.miniHeadImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
                break label55;
            // A headIndex above 5 leaves banner and miniHeadImage unchanged.
            default:
                break label55;
            }
        case 2:
            this.miniHeadImage = Draw.loadImage("/game/miniHead/6.png");
            this.banner = Draw.loadImage("/png/rw/0.png");
        }
    }

    final void loadNumberImage() {
        // Loaded once; entering state 10 clears numberImage, so the next call loads it again.
        if (this.numberImage == null) {
            this.numberImage = Draw.loadImage("/game/number.png");
        }
    }

    final void loadBallDownImages() {
        // A fresh array on each call, so all 16 pictures are loaded every time.
        this.ballDownImages = new Image[16];

        for(int i = 0; i < this.ballDownImages.length; ++i) {
            if (this.ballDownImages[i] == null) {
                this.ballDownImages[i] = Draw.loadImage((new StringBuffer()).append("/game/ballDown/").append(i).append(".png").toString());
            }
        }

    }

    final void loadShadowImage() {
        if (this.shadowImage == null) {
            this.shadowImage = Draw.loadImage("/game/shadow.png");
        }

    }

    final void loadTableBorderImage() {
        if (this.tableBorderImage == null) {
            this.tableBorderImage = Draw.loadImage("/game/tableborder.png");
        }

    }


    final void loadArrowAndNumberImages() {
        if (arrowImage == null) {
            arrowImage = Draw.loadImage("/game/arrow.png");
        }
        if (rNumImage == null) {
            rNumImage = Draw.loadImage("/game/rNum.png");
        }
    }
    final void loadBackgroundImage() {
        if (backgroundImage == null) {
            backgroundImage = Draw.loadImage("/game/background.png");
        }
    }
    final void loadTextFieldImage() {
        if (textFieldImage == null) {
            textFieldImage = Draw.loadImage("/game/textfield.png");
        }
    }

    final void loadBallImages() {
        // A fresh array on each call, so every ball picture is loaded again.
        ballImages = new Image[this.ballCount];
        int i = 0;
        for (; i < ballImages.length; ++i) {
            if (ballImages[i] == null) {
                ballImages[i] = Draw.loadImage("/game/ball/" + i + ".png");
            }
        }
    }
    private void loadShahuImages() {
        // A fresh array on each call, so all four pictures are loaded again.
        shahuImages = new Image[4];
        int i = 0;
        for (; i < 4; ++i) {
            if (shahuImages[i] == null) {
                shahuImages[i] = Draw.loadImage("/game/shahu" + i + ".png");
            }
        }
    }
    final void loadMiniPlayerImage() {
        if (miniPlayerImage == null) {
            miniPlayerImage = Draw.loadImage("/game/miniplayer0.png");
        }
    }

    /**
     * showImage must be loaded before any phase entry that resets the spin marker.
     */
    final void loadShowAndCueImages() {
        if (showImage == null) {
            showImage = Draw.loadImage("/game/show0.png");
        }
        if (cueImage == null) {
            cueImage = Draw.loadImage("/game/cue.png");
        }
    }

    final void loadTableImage() {
        if (tableImage == null) {
            tableImage = Draw.loadImage("/game/table.png");
        }
    }
    final void loadHandImage() {
        if (handImage == null) {
            handImage = Draw.loadImage("/game/hand.png");
        }
    }

    final void loadCoinImage() {
        if (coinImage == null) {
            coinImage = Draw.loadImage("/game/coin.png");
        }
    }

    final void loadBorderImage() {
        if (borderImage == null) {
            borderImage = Draw.loadImage("/game/border.png");
        }
    }

    final void loadCueBallImage() {
        if (cueBallImage == null) {
            cueBallImage = Draw.loadImage("/game/cueball.png");
        }
    }

    final void loadPowerBarImage() {
        if (powerBarImage == null) {
            powerBarImage = Draw.loadImage("/game/powerbar.png");
        }

    }
    final void loadHeartAndLipsImages() {
        if (heartImage == null) {
            heartImage = Draw.loadImage("/png/heart.png");
        }
        if (lipsImage == null) {
            lipsImage = Draw.loadImage("/png/lips.png");
        }
    }


    /**
     * Draws the phase in state2. Phases 6 to 9 and 11 to 13 share the backdrop, meter, table and
     * balls and add their own layer. Phase 10 draws only the results, and an open exit dialog is
     * drawn last, over everything.
     */
    protected final void paint(Graphics graphics) {
        switch (state2) {
            case 6: {
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                // Shadows for all alive pieces are drawn before any ball, so no shadow covers a
                // ball.
                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                // Dead object balls are drawn through drawFalling; a dead cue ball is not drawn.
                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                // aiming guide line in front of the ball
                int i;
                // Same gap rule as the cue in drawScene.
                if (this.power > 4) {
                    i = this.power >> 1;
                } else {
                    i = 4;
                }

                int startX = 0;
                int endX = 0;
                int startY = 0;
                int endY = 0;
                // The guide runs along (-dirY, dirX) of the aiming piece. It starts ballRadius + gap
                // along that direction and ends cueLength pixels further out, so with the default
                // cueLength of 60 the line is 60 pixels long. When state is neither 1 nor 2, all four
                // ends stay 0 and a short line is drawn at the screen origin.
                switch (this.state) {
                    // Mode 1 draws the cue behind side B's piece and mode 2 behind the cue ball,
                    // opposite each piece's direction of travel.
                    case 1:
                        startX = this.pieces[this.blockCount + this.teamSize].x
                            + FixedMath.toInt(
                                FixedMath.multiply(
                                    -this.pieces[this.blockCount + this.teamSize].dirY,
                                    this.ballRadius + FixedMath.fromInt(i)
                                )
                            );
                        endX = this.pieces[this.blockCount + this.teamSize].x
                            + FixedMath.toInt(
                                FixedMath.multiply(
                                    -this.pieces[this.blockCount + this.teamSize].dirY,
                                    this.ballRadius + FixedMath.fromInt(this.cueLength) + FixedMath.fromInt(i)
                                )
                            );
                        startY = this.pieces[this.blockCount + this.teamSize].y
                            + FixedMath.toInt(
                                FixedMath.multiply(this.pieces[this.blockCount + this.teamSize].dirX, this.ballRadius + FixedMath.fromInt(i))
                            );
                        endY = this.pieces[this.blockCount + this.teamSize].y
                            + FixedMath.toInt(
                                FixedMath.multiply(
                                    this.pieces[this.blockCount + this.teamSize].dirX,
                                    this.ballRadius + FixedMath.fromInt(this.cueLength) + FixedMath.fromInt(i)
                                )
                            );
                        break;
                    case 2:
                        startX = this.pieces[0].x + FixedMath.toInt(FixedMath.multiply(-this.pieces[0].dirY, this.ballRadius + FixedMath.fromInt(i)));
                        endX = this.pieces[0].x
                            + FixedMath.toInt(
                                FixedMath.multiply(
                                    -this.pieces[0].dirY, this.ballRadius + FixedMath.fromInt(this.cueLength) + FixedMath.fromInt(i)
                                )
                            );
                        startY = this.pieces[0].y + FixedMath.toInt(FixedMath.multiply(this.pieces[0].dirX, this.ballRadius + FixedMath.fromInt(i)));
                        endY = this.pieces[0].y
                            + FixedMath.toInt(
                                FixedMath.multiply(this.pieces[0].dirX, this.ballRadius + FixedMath.fromInt(this.cueLength) + FixedMath.fromInt(i))
                            );
                        break;
                    default:
                        break;
                }

                graphics.setColor(214, 120, 79);
                graphics.drawLine(startX - 1, startY, endX - 1, endY);
                graphics.drawLine(startX, startY, endX, endY);
                graphics.drawLine(startX + 1, startY, endX + 1, endY);
                break;
            }
            // Phase 7 adds drawScene's aiming aids.
            case 7:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                this.drawScene(graphics);
                break;
            // Phase 8 draws only the rolling table.
            case 8:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }
                break;
            case 9:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                // The ball pass starts at 1, so during placement the cue ball shows only its
                // shadow.
                for (int i = 1; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                switch (this.state) {
                    case 1:
                        // handFrame picks one of two frames from handImage: 0 picks the left 20x18
                        // frame and 1 the 19x18 frame at x 20. Any other value draws no highlight. The
                        // -10 offsets roughly centre the frame on the piece.
                        if (this.handFrame == 0) {
                            Draw.drawRegion(
                                graphics, this.handImage, 0, 0, 20, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                            );
                        }

                        if (this.handFrame == 1) {
                            Draw.drawRegion(
                                graphics, this.handImage, 20, 0, 19, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                            );
                        }
                        break;
                    case 2:
                        if (this.handFrame == 0) {
                            Draw.drawRegion(graphics, this.handImage, 0, 0, 20, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                        }

                        if (this.handFrame == 1) {
                            Draw.drawRegion(graphics, this.handImage, 20, 0, 19, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                        }
                        break;
                    case 3:
                        switch (this.subMode) {
                            case 0:
                                if (this.side == 1) {
                                    if (this.handFrame == 0) {
                                        Draw.drawRegion(
                                            graphics,
                                            this.handImage,
                                            0,
                                            0,
                                            20,
                                            18,
                                            this.pieces[this.blockCount + this.teamSize].x - 10,
                                            this.pieces[this.blockCount + this.teamSize].y - 10
                                        );
                                    }

                                    if (this.handFrame == 1) {
                                        Draw.drawRegion(
                                            graphics,
                                            this.handImage,
                                            20,
                                            0,
                                            19,
                                            18,
                                            this.pieces[this.blockCount + this.teamSize].x - 10,
                                            this.pieces[this.blockCount + this.teamSize].y - 10
                                        );
                                    }
                                }

                                if (this.side == 0) {
                                    if (this.handFrame == 0) {
                                        Draw.drawRegion(
                                            graphics, this.handImage, 0, 0, 20, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                                        );
                                    }

                                    if (this.handFrame == 1) {
                                        Draw.drawRegion(
                                            graphics, this.handImage, 20, 0, 19, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                                        );
                                    }
                                }
                                break;
                            case 1:
                                if (this.handFrame == 0) {
                                    Draw.drawRegion(graphics, this.handImage, 0, 0, 20, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                                }

                                if (this.handFrame == 1) {
                                    Draw.drawRegion(graphics, this.handImage, 20, 0, 19, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                graphics.setClip(0, 0, 240, 320);
                // The box blinks: it is red when fieldCount is 1..3 or 5..7 and white at 0 and 4.
                // On the break it frames x 40..180, y 230..300; otherwise it frames the whole
                // table, y 20..300.
                if (this.fieldCount != 0 && this.fieldCount != 4) {
                    if (this.canFire) {
                        graphics.setColor(16711680);
                        graphics.drawRect(leftBounds[0], panelYs[1] - 70, 140, 70);
                    } else {
                        graphics.setColor(16711680);
                        graphics.drawRect(leftBounds[0], panelYs[0], 140, 280);
                    }
                } else if (this.canFire) {
                    graphics.setColor(16777215);
                    graphics.drawRect(leftBounds[0], panelYs[1] - 70, 140, 70);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawRect(leftBounds[0], panelYs[0], 140, 280);
                }
                break;
            case 10:
                // While canvas.newGame is set, this results screen draws nothing. Only the exit
                // overlay can still appear on top.
                if (!this.canvas.newGame) {
                    int i;
                    switch (this.state) {
                        case 1:
                        case 2:
                            if (this.players[0].won) {
                                graphics.drawImage(this.resultImage, 0, 0, 0);
                            } else if (this.players[1].won) {
                                graphics.drawImage(this.resultImage, 0, 0, 0);
                            }

                            switch (this.state) {
                                case 1:
                                    graphics.setColor(16777215);
                                    // Mode 1 shows both sides' nearest distances in whole pixels.
                                    graphics.drawString("玩家最近距离：", 20, 130, 0);
                                    graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceA)), 130, 130, 0);
                                    graphics.drawString("NPC最近距离：", 20, 180, 0);
                                    graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceB)), 130, 180, 0);
                                    break;
                                case 2:
                                    // Each row shows its non-zero pottedRowsA entries as 11-pixel icons. The
                                    // first zero ends the row and moves later rows right by (j + 2) * 11.
                                    // For example, a row of 3 balls stops at j = 3 and adds 55, which
                                    // leaves a two-icon gap. A row with no zero adds nothing, so the next
                                    // row starts where this one started.
                                    for (i = 0; i < this.pottedRowA; i++) {
                                        boolean done = false;

                                        for (int j = 0; j < 7 && !done; j++) {
                                            if (this.pottedRowsA[i][j] != 0) {
                                                Draw.drawRegion(
                                                    graphics,
                                                    this.ballImages[this.pottedRowsA[i][j]],
                                                    0,
                                                    0,
                                                    11,
                                                    11,
                                                    20 + this.cardOffset + j * 11,
                                                    135
                                                );
                                            }

                                            if (this.pottedRowsA[i][j] == 0) {
                                                this.cardOffset += (j + 2) * 11;
                                                done = true;
                                            }
                                        }
                                    }

                                    this.cardOffset = 0;
                            }

                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawString("玩家得分：", 20, 220, 0);
                            graphics.drawString(Integer.toString(this.scoreA), 100, 220, 0);
                            graphics.drawString("好感度：", 20, 245, 0);
                            // Affinity is shown only for headIndex 0..5.
                            if (this.headIndex < 6) {
                                // Above 8, a single lipsImage replaces the hearts. Otherwise affinity / 2
                                // hearts are drawn, each heartImage width + 3 apart, starting after the
                                // label (40 + 4 * charWidth). For example, an affinity of 6 gives 3
                                // hearts.
                                if (GameCanvas.affinity[this.headIndex] > 8) {
                                    graphics.drawImage(this.lipsImage, 50, 245, 0);
                                } else {
                                    for (i = 0; i < GameCanvas.affinity[this.headIndex] / 2; i++) {
                                        graphics.drawImage(this.heartImage, 40 + 4 * this.canvas.charWidth + i * (this.heartImage.getWidth() + 3), 245, 0);
                                    }

                                    // An odd affinity adds the left half of one more heart, so 7
                                    // shows three hearts and a half.
                                    switch (GameCanvas.affinity[this.headIndex] % 2) {
                                        case 1:
                                            ResourceUtil.drawClipped(
                                                graphics,
                                                this.heartImage,
                                                40
                                                    + 4 * this.canvas.charWidth
                                                    + GameCanvas.affinity[this.headIndex] / 2 * (this.heartImage.getWidth() + 3),
                                                245,
                                                0,
                                                0,
                                                this.heartImage.getWidth() / 2,
                                                this.heartImage.getHeight()
                                            );
                                    }
                                }
                            }
                        default:
                            break;
                        // Mode 3 results: the winner line, then either the distances or the potted
                        // rows depending on subMode, then both scores.
                        case 3:
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawImage(this.resultImage, 0, 0, 0);
                            // players[0].won selects the first of the two winner strings. In every
                            // other case the second string is shown.
                            if (this.players[0].won) {
                                graphics.drawString("玩家一胜利！", 20, 90, 0);
                            } else {
                                graphics.drawString("玩家二胜利！", 20, 90, 0);
                            }

                            switch (this.subMode) {
                                case 0:
                                    graphics.drawString("玩家一最近距离：", 20, 135, 0);
                                    graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceA)), 110, 135, 0);
                                    graphics.drawString("玩家二最近距离：", 20, 225, 0);
                                    graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceB)), 110, 225, 0);
                                    break;
                                case 1:
                                    // Same row layout as above, except that a row's end advances the offset
                                    // by j * 11 with no added gap. The pottedRowsA rows are drawn at y 135
                                    // and the pottedRowsB rows at y 225.
                                    for (i = 0; i < this.pottedRowA; i++) {
                                        for (int j = 0; j < 7; j++) {
                                            if (this.pottedRowsA[i][j] != 0) {
                                                Draw.drawRegion(
                                                    graphics,
                                                    this.ballImages[this.pottedRowsA[i][j]],
                                                    0,
                                                    0,
                                                    11,
                                                    11,
                                                    20 + this.cardOffset + j * 11,
                                                    135
                                                );
                                            }

                                            if (this.pottedRowsA[i][j] == 0) {
                                                this.cardOffset += j * 11;
                                                break;
                                            }
                                        }
                                    }

                                    this.cardOffset = 0;

                                    for (i = 0; i < this.pottedRowB; i++) {
                                        for (int j = 0; j < 7; j++) {
                                            if (this.pottedRowsB[i][j] != 0) {
                                                Draw.drawRegion(
                                                    graphics,
                                                    this.ballImages[this.pottedRowsB[i][j]],
                                                    0,
                                                    0,
                                                    11,
                                                    11,
                                                    20 + this.cardOffset + j * 11,
                                                    225
                                                );
                                            }

                                            if (this.pottedRowsB[i][j] == 0) {
                                                this.cardOffset += j * 11;
                                                break;
                                            }
                                        }
                                    }

                                    this.cardOffset = 0;
                            }

                            graphics.drawString("玩家一得分：", 20, 175, 0);
                            graphics.drawString(Integer.toString(this.scoreA), 70, 175, 0);
                            graphics.drawString("玩家二得分：", 20, 265, 0);
                            graphics.drawString(Integer.toString(this.scoreB), 70, 265, 0);
                    }
                }
                break;
            case 11:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                // The message box slides up from the bottom edge. Its top is 320 - panelOffset, so
                // panelOffset is how many pixels of the box are on screen. The banner is
                // right-aligned above it.
                graphics.drawImage(this.banner, 240 - this.banner.getWidth(), 320 - this.panelOffset, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(this.baseColor);
                // The box body is 234 x 60 under the banner, with 3 px side pieces and a top edge
                // of seven 31 px strips plus one more at x 206.
                graphics.fillRect(3, 320 - this.panelOffset + this.banner.getHeight(), 234, 60);
                Draw.drawRegion(graphics, this.textFieldImage, 27, 0, 3, 9, 0, 320 - this.panelOffset + this.banner.getHeight());
                Draw.drawRegion(graphics, this.textFieldImage, 24, 0, 3, 9, 237, 320 - this.panelOffset + this.banner.getHeight());

                for (int i = 0; i < 7; i++) {
                    Draw.drawRegion(graphics, this.textFieldImage, 0, 39, 31, 3, 3 + i * 31, 320 - this.panelOffset + this.banner.getHeight());
                }

                Draw.drawRegion(graphics, this.textFieldImage, 0, 39, 31, 3, 206, 320 - this.panelOffset + this.banner.getHeight());
                // Long messages get a taller frame, with the bottom corners 47 px below the banner
                // instead of 27.
                if (this.messages[this.delay].length() > this.canvas.textWidth) {
                    Draw.drawRegion(graphics, this.textFieldImage, 9, 0, 3, 26, 0, 320 - this.panelOffset + this.banner.getHeight() + 9);
                    Draw.drawRegion(graphics, this.textFieldImage, 3, 0, 3, 26, 237, 320 - this.panelOffset + this.banner.getHeight() + 9);
                    Draw.drawRegion(graphics, this.textFieldImage, 9, 0, 3, 26, 0, 320 - this.panelOffset + this.banner.getHeight() + 22);
                    Draw.drawRegion(graphics, this.textFieldImage, 3, 0, 3, 26, 237, 320 - this.panelOffset + this.banner.getHeight() + 22);
                    Draw.drawRegion(graphics, this.textFieldImage, 3, 32, 4, 4, 0, 320 - this.panelOffset + this.banner.getHeight() + 47);
                    Draw.drawRegion(graphics, this.textFieldImage, 8, 32, 4, 4, 236, 320 - this.panelOffset + this.banner.getHeight() + 47);

                    for (int i = 0; i < 7; i++) {
                        Draw.drawRegion(graphics, this.textFieldImage, 0, 36, 31, 3, 4 + i * 31, 320 - this.panelOffset + this.banner.getHeight() + 48);
                    }

                    Draw.drawRegion(graphics, this.textFieldImage, 0, 36, 31, 3, 205, 320 - this.panelOffset + this.banner.getHeight() + 48);
                } else {
                    Draw.drawRegion(graphics, this.textFieldImage, 9, 0, 3, 26, 0, 320 - this.panelOffset + this.banner.getHeight() + 9);
                    Draw.drawRegion(graphics, this.textFieldImage, 3, 0, 3, 26, 237, 320 - this.panelOffset + this.banner.getHeight() + 9);
                    Draw.drawRegion(graphics, this.textFieldImage, 3, 32, 4, 4, 0, 320 - this.panelOffset + this.banner.getHeight() + 27);
                    Draw.drawRegion(graphics, this.textFieldImage, 8, 32, 4, 4, 236, 320 - this.panelOffset + this.banner.getHeight() + 27);

                    for (int i = 0; i < 7; i++) {
                        Draw.drawRegion(graphics, this.textFieldImage, 0, 36, 31, 3, 4 + i * 31, 320 - this.panelOffset + this.banner.getHeight() + 28);
                    }

                    Draw.drawRegion(graphics, this.textFieldImage, 0, 36, 31, 3, 205, 320 - this.panelOffset + this.banner.getHeight() + 28);
                }

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                // The split falls at textWidth characters, and the second line sits lineHeight + 3
                // px lower than the banner's bottom.
                if (this.messages[this.delay].length() > this.canvas.textWidth) {
                    graphics.drawSubstring(this.messages[this.delay], 0, this.canvas.textWidth, 5, 320 - this.panelOffset + this.banner.getHeight() + 5, 0);
                    graphics.drawSubstring(
                        this.messages[this.delay],
                        this.canvas.textWidth,
                        this.messages[this.delay].length() - this.canvas.textWidth,
                        5,
                        320 - this.panelOffset + this.banner.getHeight() + this.canvas.lineHeight + 3,
                        0
                    );
                } else {
                    graphics.drawString(this.messages[this.delay], 5, 320 - this.panelOffset + this.banner.getHeight() + 7, 0);
                }
                break;
            case 12:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(this.baseColor);
                // 30x30 box at x 100..130, y 145..175. It is cleared to baseColor before the frame for
                // coinFrame is drawn over it.
                graphics.fillRect(anchor[0] - 10, 145, 30, 30);
                // Each coinFrame from 1 to 8 takes a different-width frame from coinImage. The x
                // offsets centre each frame about 16 pixels into the box; for example, width 20 at
                // offset 6 spans 6..26. Any other coinFrame leaves the box empty.
                switch (this.coinFrame) {
                    case 1:
                        Draw.drawRegion(graphics, this.coinImage, 51, 0, 23, 27, anchor[0] - 10 + 5, 145);
                        break;
                    case 2:
                        Draw.drawRegion(graphics, this.coinImage, 134, 0, 10, 27, anchor[0] - 10 + 11, 145);
                        break;
                    case 3:
                        Draw.drawRegion(graphics, this.coinImage, 94, 0, 20, 27, anchor[0] - 10 + 6, 145);
                        break;
                    case 4:
                        Draw.drawRegion(graphics, this.coinImage, 25, 0, 26, 27, anchor[0] - 10 + 3, 145);
                        break;
                    case 5:
                        Draw.drawRegion(graphics, this.coinImage, 74, 0, 20, 27, anchor[0] - 10 + 6, 145);
                        break;
                    case 6:
                        Draw.drawRegion(graphics, this.coinImage, 144, 0, 10, 27, anchor[0] - 10 + 11, 145);
                        break;
                    case 7:
                        Draw.drawRegion(graphics, this.coinImage, 114, 0, 20, 27, anchor[0] - 10 + 6, 145);
                        break;
                    case 8:
                        Draw.drawRegion(graphics, this.coinImage, 0, 0, 25, 27, anchor[0] - 10 + 4, 145);
                }

                // The arrows above (y 135) and below (y 173) the box, and the borderImage edges between
                // them, are drawn after the frame so they sit on top of it.
                Draw.drawRegion(graphics, this.textFieldImage, 23, 27, 9, 9, anchor[0] - 10 + 11, 135);
                Draw.drawRegion(graphics, this.borderImage, 0, 55, 33, 3, anchor[0] - 10, 142);
                Draw.drawRegion(graphics, this.borderImage, 32, 38, 3, 17, anchor[0] - 10, 145);
                Draw.drawRegion(graphics, this.borderImage, 36, 29, 3, 26, anchor[0] - 10 + 29, 145);
                Draw.drawRegion(graphics, this.borderImage, 18, 43, 3, 11, anchor[0] - 10, 162);
                Draw.drawRegion(graphics, this.borderImage, 18, 52, 13, 2, anchor[0] - 10, 171);
                Draw.drawRegion(graphics, this.borderImage, 0, 58, 19, 3, anchor[0] - 10 + 13, 171);
                Draw.drawRegion(graphics, this.textFieldImage, 13, 27, 9, 9, anchor[0] - 10 + 11, 173);
                break;
            case 13:
                this.drawBackdrop(graphics);
                this.drawPowerMeter(graphics);
                this.drawTable(graphics);

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].drawShadow(graphics);
                    }
                }

                for (int i = 0; i < this.ballCount; i++) {
                    if (this.pieces[i].alive) {
                        this.pieces[i].draw(graphics);
                    } else if (i != 0 && !this.pieces[i].alive) {
                        this.pieces[i].drawFalling(graphics);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                // The portrait is centred on anchor[0]. Its y is panelOffset, so the same counter
                // that slides the message box in state 11 moves the portrait here.
                graphics.drawImage(this.portraitSprite, anchor[0] - (this.portraitSprite.getWidth() >> 1), this.panelOffset, 0);
        }

        // exit confirmation overlay
        if (this.confirmExit) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // Anchor 65 is HCENTER | BASELINE, which centres the question on x 120.
            graphics.drawString("是否退出比赛", 120, 106, 65);
            // The current choice is drawn in yellow. Choice 0 highlights the upper option at y
            // 160, which restarts in update; choice 1 highlights the lower option at y 198, which
            // closes the dialog.
            switch (this.dialogChoice) {
                case 0:
                    graphics.setColor(16777215);
                    graphics.drawString("返回", 106, 198, 0);
                    graphics.setColor(16776960);
                    graphics.drawString("确定", 106, 160, 0);
                    break;
                case 1:
                    graphics.setColor(16776960);
                    graphics.drawString("返回", 106, 198, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("确定", 106, 160, 0);
            }
        }
    }
}
