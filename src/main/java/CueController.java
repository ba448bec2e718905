import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single controller for the table: ball sprites, turn and foul counters, score, aiming fields and
 * images. The constructor publishes itself through the static instance, so the most recently
 * constructed controller is the one other code reaches.
 */
public final class CueController {
    static CueController instance;
    private PuckPhysics puckPhys;
    private Sprite[] mPuck;
    private GameCanvas iCanvasMain;
    byte gameMode;
    byte subMode;
    private int ballsPerSide;
    private int sideScore1;
    private int sideScore2;
    /**
     * Index 0 is 110, the horizontal centre of tableXBounds ((40 + 180) / 2). Mode 3, sub-mode 1
     * places the cue ball at (cueStartX[0], 234).
     */
    private static int[] cueStartX = {110, 74};
    private Sprite mMiniCar2;
    private Sprite mMiniCar3;
    private Sprite mMiniCar4;
    Effect[] effects;
    private ScorePanel scorePanel;
    private int currentPlayer;
    private byte aiLevel;
    private byte roundIndex;
    private boolean gameOver = false;
    private boolean shotTaken;
    byte foulCount1 = 0;
    byte foulCount2 = 0;
    private byte messageIndex = 0;
    private byte messageTimer = 0;
    private byte messageDelay = 10;
    private byte messageDuration = 20;
    byte turnOwner;
    int shotPower;
    int maxPower = 22528;
    private int aimAngle;
    private byte aimStep;
    byte winner;
    boolean soundOn = true;
    private byte hintIndex = 0;
    boolean demoMode = false;
    private byte shotCount;
    byte pocketedThisShot;
    private byte rowIndex;
    private byte colIndex;
    /**
     * Six pockets, each given as two (x, y) points. The last three mirror the first three about x
     * = 110 (48 ↔ 172, 40 ↔ 180), and the middle pair sits at y 97 and 111.
     */
    private static int[][][] pocketEdges = {{{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}},
            {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}};
    /**
     * Random cue ball placement stays 6 units inside these bounds, so x ranges over 46..174.
     */
    private static int[] tableXBounds = {40, 180};
    private static int[] tableYBounds = {20, 300};
    /**
     * The rails lie outside the playing bounds: 8 units beyond x 40/180, and 6 units beyond y
     * 20/300. 160 is the midpoint of 14 and 306.
     */
    static final int[] RAIL_X = {32, 188};
    static final int[] RAIL_Y = {14, 160, 306};
    int aimX;
    private int aimY;
    private int targetX;
    private int targetY;
    private int cueLength;
    private int aimFactor = FixedMath.sin(90);
    private int aimDelta;
    private boolean overlapping;
    int spinX;
    private int ballCount;
    int ballsLeft;
    private int spinY = 0;
    private boolean aiThinking;
    private boolean breakShot = true;
    private boolean cueBallPocketed;
    private boolean firstHitValid;
    private boolean railHit;
    private boolean foul;
    private boolean canShoot = true;
    boolean player1Won = false;
    boolean player2Won = false;
    int remaining1 = 0;
    int remaining2 = 0;
    byte targetGroup;
    private int aiDelay;
    private String[] messages;
    private int messageId = 0;
    private byte lastBallNumber = 8;
    int score1;
    int score2;
    int bonus1;
    int bonus2;
    int[] pottedBalls;
    int[] pottedFrames;
    int pottedCount1;
    int pottedCount2;
    private byte cueBallState;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private int cueBallX;
    private int cueBallY;
    private int[][][] ballTrails;
    int[][][] guideLine;
    private int[] guideX;
    private int[] guideY;
    private int guideCount = 0;
    private int[] ballOrder;
    private int cueTipX;
    private int cueTipY;
    private int cueEndX;
    private int cueEndY;
    private int powerBarY = 204;
    private int powerBarLength;
    private int hitX;
    private int hitY;
    private int[] cornersY;
    private int[] cornersX;
    private int scrollOffset = 0;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogTimer;
    private int dialogLine;
    private int lineSpacing = 11;
    private int lineWidth = 20;
    int selection;
    private int menuIndex;
    private int frameDelay = 50;
    private boolean shaking = false;
    private boolean showGuide = true;
    int turns1;
    int turns2;
    int comboCount = 0;
    int[] group1Balls;
    int[] group2Balls;
    int[][] hitTable1 = new int[7][7];
    int[][] hitTable2 = new int[7][7];
    boolean tipShown = false;
    boolean endShown = false;
    private int cushionLimit = 1208320;
    private int spinAngle;
    private int spinPower;
    private int ghostX;
    private int ghostY;
    private short frameCounter = 0;
    private int shotTimer;
    int cursorX;
    int cursorY;
    private int dragStartX;
    private int dragStartY;
    int hintTimer = 0;
    private int turnTime = 60;
    private int aiSkill;
    private int panelX = 206;
    private int panelY = 20;
    private int panelOffset = 0;
    private Image tableImage;
    private Image cueImage;
    private Image ballsImage;
    private Image powerBarImage;
    private Image pocketImage;
    private Image shadowImage;
    private Image arrowImage;
    private Image numberImage;
    private Image frameImage;
    private Image panelImage;
    private Image headImage;
    private Image spinImage;
    private Image guideImage;
    private Image dialogImage;
    private Image miniHeadImage;
    Image backgroundImage;
    private Image markerImage;
    Image titleImage;
    private Image winImage;
    private Image loseImage;
    private Image foulImage;
    private Image iconImage;
    private Image cursorImage;
    Image[] girlImages;
    private Image[] ballImages;
    Image[] effectImages;

    /**
     * ballCount 16 is the cue ball at index 0 plus 15 object balls, which matches ballsLeft = 15
     * and the 15-slot potted arrays.
     */
    public CueController(GameCanvas iCanvasMain) {
        this.iCanvasMain = iCanvasMain;
        instance = this;
        currentPlayer = 1;
        aiLevel = 4;
        roundIndex = 0;
        ballCount = 16;
    }

    /**
     * Each call builds a new PuckPhysics and new ball sprites, so no ball state from an earlier
     * game carries over. Scratch arrays are allocated only while null and are then reused without
     * being cleared. A gameMode or subMode with no case resets only the counters above and leaves
     * the sprites as they were.
     */
    public final void startGame() {
        puckPhys = new PuckPhysics();
        gameOver = false;
        breakShot = true;
        pottedCount1 = 0;
        pottedCount2 = 0;
        turns1 = 0;
        turns2 = 0;
        foulCount1 = 0;
        foulCount2 = 0;
        // Cleared before branching on the mode so every mode starts with empty hit tables; both
        // tables already exist from their field initialisers.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                hitTable1[row][col] = 0;
                hitTable2[row][col] = 0;
            }
        }
        if (iCanvasMain.hardMode) {
            aiSkill = 5;
        } else {
            aiSkill = 2;
        }
        switch (gameMode) {
            case 1:
                {
                    canShoot = true;
                    // Must be set before resetObjectBalls runs, since that loop covers 2 *
                    // ballsPerSide balls.
                    ballsPerSide = 7;
                    sideScore1 = 0;
                    sideScore2 = 0;
                    ballsLeft = 15;
                    mPuck = new Sprite[ballCount];
                    for (int i = 0; i < ballCount; i++) {
                        mPuck[i] = new Sprite();
                    }
                    mMiniCar2 = new Sprite();
                    mMiniCar2.type = 16;
                    mMiniCar2.active = true;
                    mMiniCar3 = new Sprite();
                    mMiniCar3.type = 17;
                    mMiniCar3.active = true;
                    mMiniCar4 = new Sprite();
                    mMiniCar4.type = 18;
                    mMiniCar4.active = true;
                    // Here the cue ball sprite is left as new Sprite() built it; only the object
                    // balls are reset.
                    resetObjectBalls();
                    loadResources();
                    initMessages();
                    // Allocated once per controller and kept across games.
                    if (ballTrails == null) {
                        ballTrails = new int[ballCount][4][6];
                    }
                    if (guideLine == null) {
                        guideLine = new int[1][4][1];
                    }
                    if (guideX == null) {
                        guideX = new int[4];
                    }
                    if (guideY == null) {
                        guideY = new int[4];
                    }
                    if (ballOrder == null) {
                        ballOrder = new int[ballCount];
                    }
                    if (cornersX == null) {
                        cornersX = new int[4];
                    }
                    if (cornersY == null) {
                        cornersY = new int[4];
                    }
                    if (hitTable1 == null) {
                        hitTable1 = new int[7][7];
                    }
                    if (hitTable1 == null) {
                        hitTable2 = new int[7][7];
                    }
                    if (group1Balls == null) {
                        group1Balls = new int[7];
                    }
                    if (group2Balls == null) {
                        group2Balls = new int[7];
                    }
                    if (pottedBalls == null) {
                        pottedBalls = new int[15];
                    }
                    if (pottedFrames == null) {
                        pottedFrames = new int[15];
                    }
                    // The AI wait is drawn between 35 and 40 in whatever way Util.random treats
                    // its bounds. Mode 3 never sets it.
                    aiDelay = Util.random(35, 40);
                    setState((byte) 11, (byte) -1);
                    return;
                }
            case 2:
                {
                    canShoot = true;
                    remaining1 = 7;
                    remaining2 = 7;
                    score1 = 0;
                    score2 = 0;
                    cueBallState = 0;
                    mPuck = new Sprite[ballCount];
                    for (int i = 0; i < ballCount; i++) {
                        mPuck[i] = new Sprite();
                    }
                    mMiniCar2 = new Sprite();
                    mMiniCar2.type = 16;
                    mMiniCar2.active = true;
                    mMiniCar3 = new Sprite();
                    mMiniCar3.type = 17;
                    mMiniCar3.active = true;
                    mMiniCar4 = new Sprite();
                    mMiniCar4.type = 18;
                    mMiniCar4.active = true;
                    // Runs before placeCueBallRandomly and initRack. breakShot was just set to
                    // true, so placement takes the break branch, which does not test for overlaps
                    // with balls not yet racked.
                    resetCueBall();
                    placeCueBallRandomly();
                    initRack();
                    loadResources();
                    initMessages();
                    // Only mode 2 loads this head image, and it does so after loadResources.
                    miniHeadImage = Util.loadImage("/game/miniHead/6.png");
                    if (ballTrails == null) {
                        ballTrails = new int[ballCount][4][6];
                    }
                    if (guideLine == null) {
                        guideLine = new int[1][4][1];
                    }
                    if (guideX == null) {
                        guideX = new int[4];
                    }
                    if (guideY == null) {
                        guideY = new int[4];
                    }
                    if (ballOrder == null) {
                        ballOrder = new int[ballCount];
                    }
                    if (cornersX == null) {
                        cornersX = new int[4];
                    }
                    if (cornersY == null) {
                        cornersY = new int[4];
                    }
                    if (group1Balls == null) {
                        group1Balls = new int[7];
                    }
                    if (group2Balls == null) {
                        group2Balls = new int[7];
                    }
                    if (pottedBalls == null) {
                        pottedBalls = new int[15];
                    }
                    if (pottedFrames == null) {
                        pottedFrames = new int[15];
                    }
                    aiDelay = Util.random(35, 40);
                    setState((byte) 11, (byte) -1);
                    return;
                }
            case 3:
                {
                    switch (subMode) {
                        case 0:
                            canShoot = true;
                            ballsPerSide = 7;
                            sideScore1 = 0;
                            sideScore2 = 0;
                            ballsLeft = 15;
                            cueBallState = 0;
                            mPuck = new Sprite[ballCount];
                            for (int i = 0; i < ballCount; i++) {
                                mPuck[i] = new Sprite();
                            }
                            mMiniCar2 = new Sprite();
                            mMiniCar2.type = 16;
                            mMiniCar2.active = true;
                            mMiniCar3 = new Sprite();
                            mMiniCar3.type = 17;
                            mMiniCar3.active = true;
                            mMiniCar4 = new Sprite();
                            mMiniCar4.type = 18;
                            mMiniCar4.active = true;
                            // 6 is the same type resetObjectBalls gives to balls ballsPerSide + 1
                            // through 2 * ballsPerSide.
                            targetGroup = 6;
                            resetObjectBalls();
                            loadResources();
                            initMessages();
                            if (ballTrails == null) {
                                ballTrails = new int[ballCount][4][6];
                            }
                            if (guideLine == null) {
                                guideLine = new int[1][4][1];
                            }
                            if (guideX == null) {
                                guideX = new int[4];
                            }
                            if (guideY == null) {
                                guideY = new int[4];
                            }
                            if (ballOrder == null) {
                                ballOrder = new int[ballCount];
                            }
                            if (cornersX == null) {
                                cornersX = new int[4];
                            }
                            if (cornersY == null) {
                                cornersY = new int[4];
                            }
                            if (hitTable1 == null) {
                                hitTable1 = new int[7][7];
                            }
                            if (hitTable1 == null) {
                                hitTable2 = new int[7][7];
                            }
                            if (group1Balls == null) {
                                group1Balls = new int[7];
                            }
                            if (group2Balls == null) {
                                group2Balls = new int[7];
                            }
                            if (pottedBalls == null) {
                                pottedBalls = new int[15];
                            }
                            if (pottedFrames == null) {
                                pottedFrames = new int[15];
                            }
                            // Mode 3 enters state 12 rather than the 11 used by modes 1 and 2.
                            setState((byte) 12, (byte) -1);
                            return;
                        // This sub-mode recreates only mMiniCar2. mMiniCar3 and mMiniCar4 keep
                        // whatever an earlier game left, which is null if none ran.
                        case 1:
                            canShoot = true;
                            score1 = 0;
                            score2 = 0;
                            remaining1 = 7;
                            remaining2 = 7;
                            mPuck = new Sprite[ballCount];
                            for (int i = 0; i < ballCount; i++) {
                                mPuck[i] = new Sprite();
                            }
                            mMiniCar2 = new Sprite();
                            mMiniCar2.type = 16;
                            mMiniCar2.active = true;
                            resetCueBall();
                            // Fixed start at the table's horizontal centre instead of a random
                            // spot, applied after resetCueBall has cleared motion.
                            mPuck[0].setPosition(cueStartX[0], 234);
                            initRack();
                            targetGroup = 6;
                            loadResources();
                            initMessages();
                            if (ballTrails == null) {
                                ballTrails = new int[ballCount][4][6];
                            }
                            if (guideLine == null) {
                                guideLine = new int[1][4][1];
                            }
                            if (guideX == null) {
                                guideX = new int[4];
                            }
                            if (guideY == null) {
                                guideY = new int[4];
                            }
                            if (ballOrder == null) {
                                ballOrder = new int[ballCount];
                            }
                            if (cornersX == null) {
                                cornersX = new int[4];
                            }
                            if (cornersY == null) {
                                cornersY = new int[4];
                            }
                            if (hitTable1 == null) {
                                hitTable1 = new int[7][7];
                            }
                            if (hitTable1 == null) {
                                hitTable2 = new int[7][7];
                            }
                            if (group1Balls == null) {
                                group1Balls = new int[7];
                            }
                            if (group2Balls == null) {
                                group2Balls = new int[7];
                            }
                            if (pottedBalls == null) {
                                pottedBalls = new int[15];
                            }
                            if (pottedFrames == null) {
                                pottedFrames = new int[15];
                            }
                            setState((byte) 12, (byte) -1);
                            return;
                        // Any other sub-mode returns with mPuck and the resources untouched.
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * The array is allocated on first use and refilled on every call, so indices 0..44 always hold
     * these entries after it runs.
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
     * Clears the cue ball's motion and display fields whether or not it is active. restoreCueBall
     * only covers the inactive case, so the assignments below apply either way.
     */
    private void resetCueBall() {
        restoreCueBall();
        mPuck[0].type = 0;
        mPuck[0].speedX = 0;
        mPuck[0].speedY = 0;
        mPuck[0].speed = 0;
        mPuck[0].active = true;
        mPuck[0].moving = false;
        mPuck[0].angle = 0;
        mPuck[0].scale = 4096;
        mPuck[0].frame = 0;
        mPuck[0].state = 0;
    }

    // Resets the cue ball only when it is no longer on the table.
    private void restoreCueBall() {
        if (!mPuck[0].active) {
            mPuck[0].type = 0;
            mPuck[0].speedX = 0;
            mPuck[0].speedY = 0;
            mPuck[0].speed = 0;
            mPuck[0].active = true;
            mPuck[0].moving = false;
            mPuck[0].angle = 0;
            mPuck[0].scale = 4096;
            mPuck[0].frame = 0;
            mPuck[0].state = 0;
        }
    }

    // On the break the cue ball goes into the lower area; otherwise anywhere
    // on the table where it does not overlap another ball.
    private void placeCueBallRandomly() {
        // Break placement uses the lower band, y 240..294 and x 46..174, and checks for no
        // overlaps.
        if (breakShot) {
            cueBallX = Util.random(tableXBounds[0] + 6, tableXBounds[1] - 6);
            // Keeps the coordinate non-negative whatever sign Util.random returns.
            cueBallX = cueBallX < 0 ? -cueBallX : cueBallX;
            cueBallY = Util.random(240, tableYBounds[1] - 6);
            cueBallY = cueBallY < 0 ? -cueBallY : cueBallY;
            mPuck[0].setPosition(cueBallX, cueBallY);
            return;
        }
        // Retries until the cue ball touches none of indices 1..ballCount-1. Nothing bounds the
        // number of attempts, so it only ends once a free spot is drawn.
        overlapping = true;
        while (overlapping) {
            cueBallX = Util.random(tableXBounds[0] + 6, tableXBounds[1] - 6);
            cueBallX = cueBallX < 0 ? -cueBallX : cueBallX;
            // 26 is tableYBounds[0] + 6, so outside the break the full height 26..294 is allowed.
            cueBallY = Util.random(26, tableYBounds[1] - 6);
            cueBallY = cueBallY < 0 ? -cueBallY : cueBallY;
            mPuck[0].setPosition(cueBallX, cueBallY);
            // Leaving the loop at the first overlap keeps overlapping true and forces another
            // draw. overlapping ends up false only when every ball passes.
            for (int i = 1; i < ballCount; i++) {
                overlapping = puckPhys.overlaps(mPuck[0], mPuck[i]);
                if (overlapping) {
                    break;
                }
            }
        }
    }

    // Balls 1..ballsPerSide belong to the first group, the rest to the second.
    private void resetObjectBalls() {
        // With ballsPerSide 7 this covers indices 1..14: 1..7 get type 3 and 8..14 get type 6.
        // Index 15 and the cue ball at 0 are not touched.
        for (int i = 1; i <= 2 * ballsPerSide; i++) {
            if (i <= ballsPerSide) {
                mPuck[i].type = 3;
            } else {
                mPuck[i].type = 6;
            }
            mPuck[i].speedX = 0;
            mPuck[i].speedY = 0;
            mPuck[i].speed = 0;
            // Every object ball leaves this method inactive with state 2 and no speed; no position
            // is set here.
            mPuck[i].active = false;
            mPuck[i].moving = false;
            mPuck[i].state = 2;
        }
    }
}
