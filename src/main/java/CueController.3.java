import javax.microedition.lcdui.Image;

/**
 * Per-frame shot and turn logic. state2 selects the screen stage, state and subMode select the
 * mode of play, and pieces[0] is the piece that strikes.
 */
public final class CueController {
    static CueController instance;
    private PuckPhysics collisionChecker;
    private Sprite[] pieces;
    private GameCanvas config;
    byte state;
    byte subMode;
    private int teamSize;
    private int blockCount;
    private int playerIndex;
    /**
     * This is the reference point for the distance checks, used in world space as (110, 320 - 74).
     */
    private static int[] anchor = {110, 74};
    private Sprite auxPiece;
    private Sprite backupCar;
    private Sprite aim;
    Player[] players;
    private int cueY;
    private byte cueX;
    private byte phase;
    private boolean chargeStarted = false;
    private boolean alternate;
    byte menuIndex = 0;
    byte menuOffset = 0;
    private byte menuTick = 0;
    private byte bounceStep = 10;
    private byte aimDelay = 20;
    byte state2;
    private byte side;
    boolean active = true;
    boolean animating = false;
    private byte nextState;
    byte pendingState;
    private byte offsetX;
    private byte offsetY;
    private static int[][][] pocketEdges = {{{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}},
            {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}};
    private static int[] leftBounds = {40, 180};
    private static int[] panelYs = {20, 300};
    /**
     * These are the screen positions of the six aim points, numbered column*3 + row by the shot
     * search. World y is taken as 320 minus the row value.
     */
    static final int[] columnX = {32, 188};
    static final int[] rowY = {14, 160, 306};
    int animStep;
    private int originX;
    private int limit;
    private int aimTargetX;
    private int aimTargetY;
    private int quarterTurn = FixedMath.fromInt(90);
    private boolean searching;
    int power;
    private int ballCount;
    private boolean fired;
    private boolean canFire = true;
    private boolean ballInPlay;
    private boolean holding;
    private boolean outOfBounds;
    private boolean doubleHit;
    private boolean canInput = true;
    boolean flagA = false;
    boolean alerted = false;
    private int delay;
    private String[] messages;
    private int messageIndex = 0;
    private byte ballRadius = 8;
    private int aimX;
    private int aimY;
    private int[][][] candidates;
    int[][][] bestMove;
    private int[] ballXs;
    private int[] ballYs;
    private int bonusTimer = 0;
    private int[] ballVx;
    private int stepCount;
    private int gridCols;
    private int heading;
    private int angle3;
    private int maxDistance = 204;
    private int targetX;
    private int ballSpeedX;
    private int cycle = 0;
    private int aimY2;
    private int aimX2;
    private int bestDistanceA;
    private int bestDistanceB;
    private int smashAmount;
    private int peakHold = 11;
    private int racketHeight = 20;
    int playerId;
    private int moveSpeed;
    private int bounceCount = 50;
    private boolean confirmExit = false;
    private boolean canMove = true;
    boolean bonusPending = false;
    boolean shotFound = false;
    private int dist;
    private int distX;
    private int distY;
    private short dialogChoice = 0;
    int comboCount2 = 0;
    private Image overlayImage;
    private Image banner;

    protected final void update() {
        // Index 0 is the striking piece and is skipped here. Balls that are no longer alive but
        // still landed fall 2 pixels per frame, with sparkFrame cycling 0..spin-1. They come to
        // rest at y = 223 - pad, where landed is cleared so they stop moving.
        for (int i = 1; i < this.ballCount; i++) {
            if (!this.pieces[i].alive && this.pieces[i].landed) {
                this.pieces[i].sparkFrame++;
                if (this.pieces[i].sparkFrame >= this.pieces[i].spin) {
                    this.pieces[i].sparkFrame = 0;
                }
                Sprite sprite = this.pieces[i];
                sprite.y += 2;
                if (this.pieces[i].y > 223 - this.pieces[i].pad) {
                    this.pieces[i].y = 223 - this.pieces[i].pad;
                    this.pieces[i].landed = false;
                }
            }
        }
        // Key 262144 only acts in states 7, 9 and 11. With config.newGame set it opens the exit
        // confirmation; otherwise it goes straight to state 14, keeping pendingState.
        if (GameCanvas.wasPressed(262144)) {
            switch (this.state2) {
                case 7:
                case 9:
                case 11:
                    if (this.config.newGame) {
                        this.confirmExit = true;
                        break;
                    } else {
                        enterState((byte) 14, this.pendingState);
                        break;
                    }
            }
        }
        if (GameCanvas.wasPressed(524288)) {
            this.animating = !this.animating;
        }
        // Up/down wrap dialogChoice between 0 and 1. Confirming 0 restarts through
        // config.startGame, and confirming 1 just closes the dialog. The state logic below still
        // runs in frames while the dialog is open.
        if (this.confirmExit) {
            if (GameCanvas.wasPressed(2048) || GameCanvas.wasPressed(8)) {
                this.dialogChoice = (short) (this.dialogChoice - 1);
                if (this.dialogChoice < 0) {
                    this.dialogChoice = (short) 1;
                }
            } else if (GameCanvas.wasPressed(4096) || GameCanvas.wasPressed(512)) {
                this.dialogChoice = (short) (this.dialogChoice + 1);
                if (this.dialogChoice > 1) {
                    this.dialogChoice = (short) 0;
                }
            } else if (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) {
                switch (this.dialogChoice) {
                    case 0:
                        this.config.startGame();
                        this.confirmExit = false;
                        break;
                    case 1:
                        this.confirmExit = false;
                        break;
                }
            }
        }
        switch (this.state2) {
            case 6:
                switch (this.state) {
                    case 1:
                        if (this.players[1].active) switch (this.state) {
                            case 1:
                                this.searching = true;
                                // Random spots in x 46..174 and y 240..294 are tried until the
                                // piece overlaps none of pieces 1..2*teamSize-1 other than itself.
                                // The loop only ends once such a spot is found. The abs keeps each
                                // coordinate non-negative.
                                while (this.searching) {
                                    this.aimX = Draw.randomRange(leftBounds[0] + 6, leftBounds[1] - 6);
                                    this.aimX = this.aimX < 0 ? -this.aimX : this.aimX;
                                    this.aimY = Draw.randomRange(240, panelYs[1] - 6);
                                    this.aimY = this.aimY < 0 ? -this.aimY : this.aimY;
                                    this.pieces[this.blockCount + this.teamSize].setScreenPos(this.aimX, this.aimY);
                                    for (int i3 = 1; i3 < (this.teamSize << 1); i3++) {
                                        if (i3 != this.blockCount + this.teamSize)
                                            this.searching = this.collisionChecker.isColliding(this.pieces[this.blockCount + this.teamSize], this.pieces[i3]);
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
                        if (this.players[0].active) {
                            this.pieces[this.playerIndex].alive = true;
                            this.pieces[this.playerIndex].setScreenPos(anchor[0], 240);
                        }
                        // This builds a unit vector from the placed piece toward anchor, with y
                        // taken into world space as 320 - anchor[1]. Every screen y in this method
                        // is converted the same way. length = 90 * sqrt(2 * dist / 90), the same v
                        // = sqrt(2·a·d) form.
                        this.dist = PuckPhysics.distance(this.pieces[this.blockCount + this.teamSize].worldX, this.pieces[this.blockCount + this.teamSize].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                        this.distX = FixedMath.subtract(FixedMath.fromInt(anchor[0]), this.pieces[this.blockCount + this.teamSize].worldX);
                        this.distX = FixedMath.divide(this.distX, this.dist);
                        this.distY = FixedMath.subtract(FixedMath.fromInt(320 - anchor[1]), this.pieces[this.blockCount + this.teamSize].worldY);
                        this.distY = FixedMath.divide(this.distY, this.dist);
                        this.pieces[this.blockCount + this.teamSize].dirX = this.distX;
                        this.pieces[this.blockCount + this.teamSize].dirY = this.distY;
                        this.heading = FixedMath.sqrt(FixedMath.divide(FixedMath.multiply(this.dist, FixedMath.fromInt(2)), 90));
                        this.angle3 = FixedMath.multiply(90, this.heading);
                        this.pieces[this.blockCount + this.teamSize].length = this.angle3;
                        break;
                    case 2:
                        boolean z = true;
                        boolean z2 = true;
                        int i4 = 1;
                        while (i4 < this.ballCount) {
                            // A ball qualifies when its ticks equal players[1].score, or, when
                            // that score is 0, when it is any ball other than index 8.
                            // candidates[ball][field][n] holds the ball index, the pocket, kind 4
                            // and the angle score. ballVx[ball] counts the candidates. bonusTimer
                            // restarts at 0 for each qualifying ball.
                            if (this.pieces[i4].alive && (this.pieces[i4].ticks == this.players[1].score || (this.players[1].score == 0 && i4 != 8))) {
                                this.bonusTimer = 0;
                                this.ballVx[i4] = 0;
                                boolean z3 = false;
                                int i5 = 1;
                                // The direct-line test considers a ball only when no other alive
                                // ball lies on the segment from piece 0 to it. Finding one such
                                // ball clears z2, which marks that at least one ball can be struck
                                // directly.
                                while (!z3 && i5 < this.ballCount) {
                                    if (i5 != i4 && this.pieces[i5].alive)
                                        z3 = PuckPhysics.hitsSegment(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[i4].worldX, this.pieces[i4].worldY, this.pieces[i5]);
                                    i5++;
                                }
                                if (!z3) {
                                    z2 = false;
                                    for (int i6 = 0; i6 < 2; i6++) {
                                        for (int i7 = 0; i7 < 3; i7++) {
                                            if (i6 == 0) {
                                                this.offsetX = 8;
                                            } else if (i6 == 1) {
                                                this.offsetX = -8;
                                            }
                                            if (i7 == 0) {
                                                this.offsetY = 8;
                                            } else if (i7 == 1) {
                                                this.offsetY = 0;
                                            } else if (i7 == 2) {
                                                this.offsetY = -8;
                                            }
                                            // Pockets are tried column first, then row, so
                                            // bonusTimer runs 0..5 as column*3 + row. That value
                                            // is the pocket number stored with each candidate and
                                            // matched by the pocket dispatch below. The ±8 offsets
                                            // move each point 8 pixels toward the middle of the
                                            // table. For example, the left column uses 32 + 8 and
                                            // the top row uses 14 + 8.
                                            stepPosition(FixedMath.fromInt(columnX[i6] + this.offsetX), FixedMath.fromInt(320 - (rowY[i7] + this.offsetY)), this.pieces[i4], this.bonusTimer);
                                            boolean z4 = false;
                                            int i10 = 1;
                                            while (!z4 && i10 < this.ballCount) {
                                                if (i10 != i4 && this.pieces[i10].alive)
                                                    z4 = PuckPhysics.hitsSegment(this.pieces[i4].worldX, this.pieces[i4].worldY, FixedMath.fromInt(columnX[i6] + this.offsetX), FixedMath.fromInt(320 - (rowY[i7] + this.offsetY)), this.pieces[i10]);
                                                i10++;
                                            }
                                            // A candidate is kept only if two things hold. First,
                                            // no other alive ball lies on the segment from this
                                            // ball to the pocket point. Second, (targetX,
                                            // ballSpeedX), as read right after stepPosition, is
                                            // nearer to piece 0 than the ball is, by more than
                                            // 2048 raw.
                                            if (!z4 && PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.targetX, this.ballSpeedX) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[i4].worldX, this.pieces[i4].worldY) - 2048) {
                                                this.candidates[i4][0][this.ballVx[i4]] = i4;
                                                this.candidates[i4][1][this.ballVx[i4]] = this.bonusTimer;
                                                this.candidates[i4][2][this.ballVx[i4]] = 4;
                                                int computeRatio = PuckPhysics.computeRatio(this.pieces[0].worldX, this.pieces[0].worldY, this.targetX, this.ballSpeedX);
                                                int computeRatio2 = PuckPhysics.computeRatio(this.pieces[i4].worldX, this.pieces[i4].worldY, FixedMath.fromInt(columnX[i6] + this.offsetX), FixedMath.fromInt(320 - (rowY[i7] + this.offsetY)));
                                                // The score is the tangent of the angle between the
                                                // line from piece 0 to the aim point and the line
                                                // from the ball to the target: |(m2 - m1) / (1 +
                                                // m1*m2)|. 4096 is added as one here, matching
                                                // fromInt(-1) on the same line. When the product is
                                                // exactly -1 the lines are perpendicular and the
                                                // divisor would be zero, so the score is set to 0
                                                // instead. The sort below prefers the smallest
                                                // score.
                                                this.candidates[i4][3][this.ballVx[i4]] = FixedMath.multiply(computeRatio, computeRatio2) != FixedMath.fromInt(-1) ? Math.abs(FixedMath.divide(FixedMath.subtract(computeRatio2, computeRatio), FixedMath.add(4096, FixedMath.multiply(computeRatio2, computeRatio)))) : 0;
                                                int[] iArr = this.ballVx;
                                                iArr[i4] = iArr[i4] + 1;
                                                z = false;
                                            }
                                            if (this.bonusTimer < 5) {
                                                this.bonusTimer++;
                                            }
                                        }
                                    }
                                }
                            }
                            i4++;
                        }
                        for (int i11 = 1; i11 < this.ballCount; i11++) {
                            if (this.pieces[i11].alive && (this.pieces[i11].ticks == this.players[1].score || this.players[1].score == 0) && this.ballVx[i11] != 0) {
                                // This exchange sort orders by score and swaps all four fields
                                // together, so each candidate row stays consistent. Afterwards
                                // slot 0 holds this ball's lowest score.
                                for (int i12 = 0; i12 < this.ballVx[i11] - 1; i12++) {
                                    for (int i13 = i12 + 1; i13 < this.ballVx[i11]; i13++) {
                                        if (this.candidates[i11][3][i12] > this.candidates[i11][3][i13]) {
                                            int i14 = this.candidates[i11][0][i12];
                                            this.candidates[i11][0][i12] = this.candidates[i11][0][i13];
                                            this.candidates[i11][0][i13] = i14;
                                            int i15 = this.candidates[i11][1][i12];
                                            this.candidates[i11][1][i12] = this.candidates[i11][1][i13];
                                            this.candidates[i11][1][i13] = i15;
                                            int i16 = this.candidates[i11][2][i12];
                                            this.candidates[i11][2][i12] = this.candidates[i11][2][i13];
                                            this.candidates[i11][2][i13] = i16;
                                            int i17 = this.candidates[i11][3][i12];
                                            this.candidates[i11][3][i12] = this.candidates[i11][3][i13];
                                            this.candidates[i11][3][i13] = i17;
                                        }
                                    }
                                }
                                this.bestMove[0][0][0] = this.candidates[i11][0][0];
                                this.bestMove[0][1][0] = this.candidates[i11][1][0];
                                this.bestMove[0][2][0] = this.candidates[i11][2][0];
                                this.bestMove[0][3][0] = this.candidates[i11][3][0];
                            }
                        }
                        // This pass picks the lowest slot-0 score across all balls that have at
                        // least one candidate. Because the comparison is >=, a tie goes to the
                        // higher ball index.
                        for (int i18 = 1; i18 < this.ballCount; i18++) {
                            if (this.pieces[i18].alive && (this.pieces[i18].ticks == this.players[1].score || this.players[1].score == 0) && this.ballVx[i18] != 0 && this.bestMove[0][3][0] >= this.candidates[i18][3][0]) {
                                this.bestMove[0][0][0] = this.candidates[i18][0][0];
                                this.bestMove[0][1][0] = this.candidates[i18][1][0];
                                this.bestMove[0][2][0] = this.candidates[i18][2][0];
                                this.bestMove[0][3][0] = this.candidates[i18][3][0];
                            }
                        }
                        // Fallback when no ball has a clear line from piece 0. The first alive
                        // ball is aimed at the first pocket whose aim point is nearer than the
                        // ball, with kind 5 and score 0. i20 counts the pockets passed over, so it
                        // ends as the pocket number. The scan needs at least one alive ball at
                        // index 1 or above.
                        if (z2) {
                            int i19;
                            // first ball still on the table
                            for (i19 = 1; !this.pieces[i19].alive; i19++) {
                            }
                            int i20 = 0;
                            boolean z5 = false;
                            for (int i21 = 0; i21 < 2 && !z5; i21++) {
                                for (int i22 = 0; i22 < 3 && !z5; i22++) {
                                    if (i21 == 0) {
                                        this.offsetX = 8;
                                    } else if (i21 == 1) {
                                        this.offsetX = -8;
                                    }
                                    if (i22 == 0) {
                                        this.offsetY = 8;
                                    } else if (i22 == 1) {
                                        this.offsetY = 0;
                                    } else if (i22 == 2) {
                                        this.offsetY = -8;
                                    }
                                    stepPosition(FixedMath.fromInt(columnX[i21] + this.offsetX), FixedMath.fromInt(320 - (rowY[i22] + this.offsetY)), this.pieces[i19], this.bonusTimer);
                                    if (PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.targetX, this.ballSpeedX) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[i19].worldX, this.pieces[i19].worldY))
                                        z5 = true;
                                    else
                                        i20++;
                                }
                            }
                            this.bestMove[0][0][0] = i19;
                            this.bestMove[0][1][0] = i20;
                            this.bestMove[0][2][0] = 5;
                            this.bestMove[0][3][0] = 0;
                        }
                        // Fallback when clear lines exist but none produced a pocket candidate. It
                        // runs the same pocket scan for the first ball of players[1]'s group. When
                        // that score is 0, the scan stops at once at index 1, whether or not that
                        // ball is alive.
                        if (!z2 && z) {
                            int i25;
                            // first ball of the current player's group still on the table
                            for (i25 = 1; (!this.pieces[i25].alive || this.pieces[i25].ticks != this.players[1].score) && this.players[1].score != 0; i25++) {
                            }
                            int i26 = 0;
                            boolean z6 = false;
                            for (int i27 = 0; i27 < 2 && !z6; i27++) {
                                for (int i28 = 0; i28 < 3 && !z6; i28++) {
                                    if (i27 == 0) {
                                        this.offsetX = 8;
                                    } else if (i27 == 1) {
                                        this.offsetX = -8;
                                    }
                                    if (i28 == 0) {
                                        this.offsetY = 8;
                                    } else if (i28 == 1) {
                                        this.offsetY = 0;
                                    } else if (i28 == 2) {
                                        this.offsetY = -8;
                                    }
                                    stepPosition(FixedMath.fromInt(columnX[i27] + this.offsetX), FixedMath.fromInt(320 - (rowY[i28] + this.offsetY)), this.pieces[i25], this.bonusTimer);
                                    if (PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.targetX, this.ballSpeedX) < PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.pieces[i25].worldX, this.pieces[i25].worldY))
                                        z6 = true;
                                    else
                                        i26++;
                                }
                            }
                            this.bestMove[0][0][0] = i25;
                            this.bestMove[0][1][0] = i26;
                            this.bestMove[0][2][0] = 5;
                            this.bestMove[0][3][0] = 0;
                        }
                        // This re-runs stepPosition and setTarget with the same pocket coordinates
                        // the search used. It then enters the chosen kind, passing the ball index
                        // as the second argument.
                        if (this.bestMove[0][1][0] == 0) {
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 1) {
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt(320 - rowY[1]), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 2) {
                            stepPosition(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[0] + 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 3) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[0]) - 8), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 4) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt(320 - rowY[1]), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        } else if (this.bestMove[0][1][0] == 5) {
                            stepPosition(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.pieces[this.bestMove[0][0][0]], this.bestMove[0][1][0]);
                            setTarget(FixedMath.fromInt(columnX[1] - 8), FixedMath.fromInt((320 - rowY[2]) + 8), this.bestMove[0][0][0]);
                            enterState(this.bestMove[0][2][0], this.bestMove[0][0][0]);
                        }
                        this.dist = PuckPhysics.distance(this.aimTargetX, this.aimTargetY, this.pieces[0].worldX, this.pieces[0].worldY);
                        this.distX = FixedMath.subtract(this.aimTargetX, this.pieces[0].worldX);
                        this.distX = FixedMath.divide(this.distX, this.dist);
                        this.distY = FixedMath.subtract(this.aimTargetY, this.pieces[0].worldY);
                        this.distY = FixedMath.divide(this.distY, this.dist);
                        this.pieces[0].dirX = this.distX;
                        this.pieces[0].dirY = this.distY;
                        // backupCar is placed at (targetX, ballSpeedX), moving along piece 0's new
                        // direction with length 6144. aim is placed at rest on the chosen ball,
                        // and the two are collided. backupCar.dirX is read after this collide by
                        // the speed formula.
                        this.backupCar.length = 6144;
                        this.aim.length = 0;
                        this.backupCar.dirX = this.distX;
                        this.backupCar.dirY = this.distY;
                        this.backupCar.worldX = this.targetX;
                        this.backupCar.worldY = this.ballSpeedX;
                        this.aim.worldX = this.pieces[this.bestMove[0][0][0]].worldX;
                        this.aim.worldY = this.pieces[this.bestMove[0][0][0]].worldY;
                        this.collisionChecker.collide(this.backupCar, this.aim);
                        // This sets the path length for the speed formula. Kinds 0 to 3 add a leg
                        // through waypoint ballXs/ballYs[kind] before the aim point; kinds 4 and 5
                        // go straight to it.
                        if (this.bestMove[0][2][0] == 0) {
                            this.gridCols = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[0], this.ballYs[0]) + PuckPhysics.distance(this.ballXs[0], this.ballYs[0], this.targetX, this.ballSpeedX);
                        } else if (this.bestMove[0][2][0] == 1) {
                            this.gridCols = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[1], this.ballYs[1]) + PuckPhysics.distance(this.ballXs[1], this.ballYs[1], this.targetX, this.ballSpeedX);
                        } else if (this.bestMove[0][2][0] == 2) {
                            this.gridCols = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[2], this.ballYs[2]) + PuckPhysics.distance(this.ballXs[2], this.ballYs[2], this.targetX, this.ballSpeedX);
                        } else if (this.bestMove[0][2][0] == 3) {
                            this.gridCols = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.ballXs[3], this.ballYs[3]) + PuckPhysics.distance(this.ballXs[3], this.ballYs[3], this.targetX, this.ballSpeedX);
                        } else if (this.bestMove[0][2][0] == 4 || this.bestMove[0][2][0] == 5) {
                            this.gridCols = PuckPhysics.distance(this.pieces[0].worldX, this.pieces[0].worldY, this.targetX, this.ballSpeedX);
                        }
                        // This has the form v = sqrt(2·a·d + v0²), with maxDistance as a, gridCols
                        // as d, and v0 = maxDistance·heading / backupCar.dirX.
                        this.pieces[0].length = FixedMath.sqrt(FixedMath.add(FixedMath.multiply(FixedMath.multiply(FixedMath.fromInt(2), this.maxDistance), this.gridCols), FixedMath.multiply(FixedMath.divide(FixedMath.multiply(this.maxDistance, this.heading), this.backupCar.dirX), FixedMath.divide(FixedMath.multiply(this.maxDistance, this.heading), this.backupCar.dirX))));
                        // This cap keeps the meter target inside the 0..40 range that power sweeps
                        // through. Treating 4096 as one, 26624 is 6.5, so 25500 * 6.5 gives 165750
                        // raw, which toInt turns into 40. A larger length would give a moveSpeed
                        // the meter can never equal.
                        if (this.pieces[0].length > 25500) {
                            this.pieces[0].length = 25500;
                        }
                        this.moveSpeed = FixedMath.toInt(FixedMath.multiply(this.pieces[0].length, 26624));
                        if (!z2 && !z) {
                            this.shotFound = true;
                        }
                        break;
                }
                // This is the computer's meter. power steps by one per frame, bouncing between 0
                // and 40, and the shot goes to state 8 on the frame it equals moveSpeed. With
                // moveSpeed capped at 40 and a step of one, that happens within one sweep. State 1
                // also falls through to here once its setup is done.
                if (this.power == this.moveSpeed) {
                    enterState((byte) 8, (byte) 6);
                    return;
                }
                this.bounceCount--;
                if (this.power <= 0) {
                    this.power = 0;
                    this.doubleHit = true;
                } else if (this.power >= 40) {
                    this.power = 40;
                    this.doubleHit = false;
                }
                if (this.doubleHit) {
                    this.power++;
                    return;
                } else if (!this.doubleHit) {
                    this.power--;
                    return;
                } else {
                    return;
                }
            case 7:
                if (this.ballInPlay) {
                    // cycle counts 0..2 only while canMove is set. Any direction press freezes it
                    // at 0 until the meter starts, which sets canMove again.
                    if (this.canMove) {
                        this.cycle++;
                        if (this.cycle > 2) {
                            this.cycle = 0;
                        }
                    }
                    if (GameCanvas.wasPressed(8192) || GameCanvas.wasPressed(32)) {
                        this.canMove = false;
                        this.cycle = 0;
                        // Left walks animStep along the chain 8→4→0→3→7, moving originX by 5. From
                        // 1, 2, 5 or 6 it drops to 3 and corrects limit by ±5 or ±10. At 7 nothing
                        // changes.
                        switch (this.animStep) {
                            case 0:
                                this.animStep = (byte) 3;
                                this.originX -= 5;
                                break;
                            case 1:
                                this.animStep = (byte) 3;
                                this.originX -= 5;
                                this.limit += 5;
                                break;
                            case 2:
                                this.animStep = (byte) 3;
                                this.originX -= 5;
                                this.limit -= 5;
                                break;
                            case 3:
                                this.animStep = (byte) 7;
                                this.originX -= 5;
                                break;
                            case 4:
                                this.animStep = (byte) 0;
                                this.originX -= 5;
                                break;
                            case 5:
                                this.animStep = (byte) 3;
                                this.originX -= 5;
                                this.limit += 10;
                                break;
                            case 6:
                                this.animStep = (byte) 3;
                                this.originX -= 5;
                                this.limit -= 10;
                                break;
                            case 8:
                                this.animStep = (byte) 4;
                                this.originX -= 5;
                                break;
                        }
                    } else if (GameCanvas.wasPressed(16384) || GameCanvas.wasPressed(128)) {
                        this.canMove = false;
                        this.cycle = 0;
                        // Right walks the same chain the other way, 7→3→0→4→8. From 1, 2, 5 or 6
                        // it goes to 4. At 8 nothing changes.
                        switch (this.animStep) {
                            case 0:
                                this.animStep = (byte) 4;
                                this.originX += 5;
                                break;
                            case 1:
                                this.animStep = (byte) 4;
                                this.originX += 5;
                                this.limit += 5;
                                break;
                            case 2:
                                this.animStep = (byte) 4;
                                this.originX += 5;
                                this.limit -= 5;
                                break;
                            case 3:
                                this.animStep = (byte) 0;
                                this.originX += 5;
                                break;
                            case 4:
                                this.animStep = (byte) 8;
                                this.originX += 5;
                                break;
                            case 5:
                                this.animStep = (byte) 4;
                                this.originX += 5;
                                this.limit += 10;
                                break;
                            case 6:
                                this.animStep = (byte) 4;
                                this.originX += 5;
                                this.limit -= 10;
                                break;
                            case 7:
                                this.animStep = (byte) 3;
                                this.originX += 5;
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
                if (this.holding) {
                    steerHeading();
                }
                // This is the player's meter. power climbs by 2 from 1 and is clamped to 40. It
                // then stays at 40 while peakHold counts down from 11. After that it falls by 2
                // down to the floor of 1, where peakHold is refilled. Example: 1, 3, ..., 39, 41
                // clamped to 40, ten frames at 40, then 38, 36, ...
                if (this.outOfBounds) {
                    this.canMove = true;
                    if (this.power <= 1) {
                        this.power = 1;
                        this.peakHold = 11;
                        this.doubleHit = true;
                    } else if (this.power >= 40) {
                        this.power = 40;
                        this.peakHold--;
                        this.doubleHit = false;
                    }
                    if (this.doubleHit) {
                        this.power += 2;
                    } else if (!this.doubleHit && this.peakHold == 0) {
                        this.power -= 2;
                    }
                }
                // One fire key walks the shot through stages: holding, then aiming (ballInPlay),
                // then the power meter (outOfBounds), then the shot in state 8. Each stage
                // returns, so a single press advances exactly one stage.
                if (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) {
                    if (this.holding) {
                        this.ballInPlay = true;
                        this.holding = false;
                        return;
                    }
                    if (this.outOfBounds) {
                        this.outOfBounds = false;
                        switch (this.state) {
                            case 1:
                                this.pieces[this.playerIndex].dirX = -this.aimX2;
                                this.pieces[this.playerIndex].dirY = this.aimY2;
                                // This is the inverse of the computer's moveSpeed conversion:
                                // length = power / 26624 in fixed point. power 40 gives
                                // fromInt(40) * 4096 / 26624 = 25206 raw, just under the 25500 cap
                                // the computer uses.
                                this.pieces[this.playerIndex].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                break;
                            case 2:
                                this.pieces[0].dirX = -this.aimX2;
                                this.pieces[0].dirY = this.aimY2;
                                this.pieces[0].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                break;
                            case 3:
                                switch (this.subMode) {
                                    case 0:
                                        switch (this.side) {
                                            case 0:
                                                this.pieces[this.playerIndex].dirX = -this.aimX2;
                                                this.pieces[this.playerIndex].dirY = this.aimY2;
                                                this.pieces[this.playerIndex].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                                break;
                                            case 1:
                                                this.pieces[this.blockCount + this.teamSize].dirX = -this.aimX2;
                                                this.pieces[this.blockCount + this.teamSize].dirY = this.aimY2;
                                                this.pieces[this.blockCount + this.teamSize].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                                break;
                                        }
                                        break;
                                    case 1:
                                        this.pieces[0].dirX = -this.aimX2;
                                        this.pieces[0].dirY = this.aimY2;
                                        this.pieces[0].length = FixedMath.divide(FixedMath.fromInt(this.power), 26624);
                                        break;
                                }
                                break;
                        }
                        if (this.comboCount2 != 0) {
                            this.bonusPending = true;
                        }
                        enterState((byte) 8, (byte) 7);
                        return;
                    }
                    if (this.ballInPlay) {
                        applyDirection();
                        this.outOfBounds = true;
                        this.ballInPlay = false;
                        this.cycle = 0;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // After a hard shot (power above 35) with active false, racketHeight counts down
                // from 20 while playerId swings between 2 and -2 each frame. playerId is 0 once
                // racketHeight is spent. power still holds the shot value here because it is only
                // cleared after everything stops.
                if (!this.active && this.power > 35) {
                    this.racketHeight--;
                    if (this.racketHeight % 2 == 0) {
                        this.playerId = 2;
                    } else {
                        this.playerId = -2;
                    }
                }
                if (this.racketHeight <= 0) {
                    this.playerId = 0;
                }
                for (int i31 = 1; i31 < this.ballCount; i31++) {
                    if (this.pieces[i31].length != 0) {
                        this.pieces[i31].state++;
                        if (this.pieces[i31].state >= this.pieces[i31].spin) {
                            this.pieces[i31].state = 0;
                        }
                    }
                }
                // searching becomes true if piece 0 touches any ball this frame. Once it is true,
                // later results are not stored, but those collisions still run. Each pair of balls
                // is handled once, with j greater than i.
                this.searching = false;
                for (int i32 = 1; i32 < this.ballCount; i32++) {
                    if (!this.searching) {
                        this.searching = this.collisionChecker.collide(this.pieces[0], this.pieces[i32]);
                    } else {
                        this.collisionChecker.collide(this.pieces[0], this.pieces[i32]);
                    }
                    for (int i33 = i32 + 1; i33 < this.ballCount; i33++) {
                        this.collisionChecker.collide(this.pieces[i32], this.pieces[i33]);
                    }
                }
                // Pieces move only after every pairwise collision for the frame has been applied.
                // Walls and bumpers come next, for every piece including 0.
                for (int i34 = 0; i34 < this.ballCount; i34++) {
                    this.collisionChecker.update(this.pieces[i34]);
                    this.collisionChecker.bounceOffWalls(this.pieces[i34]);
                    this.collisionChecker.checkBumpers(this.pieces[i34]);
                }
                // true once every ball has stopped
                boolean z7 = true;
                for (int i35 = 0; z7 && i35 < this.ballCount; i35++) {
                    z7 = this.pieces[i35].length == 0;
                }
                if (!z7) {
                    return;
                }
                // This runs once, on the frame every piece has stopped. It clears the meter and
                // records the distance to anchor for the side that shot, before updateState and
                // finishStates run.
                this.power = 0;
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
                                        this.bestDistanceB = PuckPhysics.distance(this.pieces[this.blockCount].worldX, this.pieces[this.blockCount].worldY, FixedMath.fromInt(anchor[0]), FixedMath.fromInt(320 - anchor[1]));
                                        break;
                                }
                                break;
                        }
                        break;
                }
                updateState();
                this.flagA = false;
                this.alerted = false;
                finishStates();
                this.ballRadius = (byte) 8;
                this.active = true;
                this.racketHeight = 20;
                return;
            case 9:
                switch (this.state) {
                    case 1:
                        moveSelectedCar();
                        return;
                    case 2:
                        moveSingleCar();
                        return;
                    case 3:
                        switch (this.subMode) {
                            case 0:
                                moveSelectedCar();
                                return;
                            case 1:
                                moveSingleCar();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 11:
                // The panel slide moves messageIndex by ballRadius (±8) and clamps it to
                // 0..smashAmount. smashAmount is 140, or 140 + lineHeight + 5 when messages[delay]
                // is longer than textWidth. At 8 per frame, 140 is reached on the 18th frame. Fire
                // is only accepted once the panel is fully out, and it reverses the slide.
                if (this.messages[this.delay].length() > this.config.textWidth) {
                    this.smashAmount = 140 + this.config.lineHeight + 5;
                } else {
                    this.smashAmount = 140;
                }
                this.messageIndex += this.ballRadius;
                if (this.messageIndex > this.smashAmount) {
                    this.messageIndex = this.smashAmount;
                } else if (this.messageIndex < 0) {
                    this.messageIndex = 0;
                }
                if (this.messageIndex == this.smashAmount && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                    this.ballRadius = (byte) -8;
                }
                // Once the panel is back at 0 there are three paths. In a new game with piece 8
                // gone, delay steps to the next message, the banner loads at 22, and the game
                // leaves for state 10 after 22. Otherwise state 12 is entered once, after which
                // canInput is false, and later closings go to nextState.
                if (this.messageIndex == 0) {
                    if (this.config.newGame && !this.pieces[8].alive) {
                        this.ballRadius = (byte) 8;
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
                // While phase counts down, cueX advances one step per frame, wrapping from 8 back
                // to 1.
                if (this.phase != 0) {
                    this.phase = (byte) (this.phase - 1);
                    this.cueX = (byte) (this.cueX + 1);
                    if (this.cueX > 8) {
                        this.cueX = (byte) 1;
                    }
                }
                // Up/down toggles cueY between 1 and 2, but only when idle and before the spin has
                // started.
                if ((GameCanvas.wasPressed(2048) || GameCanvas.wasPressed(4096)) && !this.chargeStarted && this.phase == 0) {
                    this.phase = (byte) 4;
                    this.cueY++;
                    if (this.cueY > 2) {
                        this.cueY = 1;
                    }
                }
                // Fire starts the spin only once. Draw.randomRange(7, 8) sets phase to 28 or 32
                // frames, and alternate marks the 8 result. Starting from a cueX in 1..8, 32 steps
                // end on the same value, while 28 steps end four values away.
                if ((GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768)) && !this.chargeStarted) {
                    this.chargeStarted = true;
                    int abs = FixedMath.abs(Draw.randomRange(7, 8));
                    this.phase = (byte) (abs * 4);
                    if (abs == 7) {
                        this.alternate = false;
                    } else if (abs == 8) {
                        this.alternate = true;
                    }
                }
                // This is a second fire after the spin settles. alternate and !alternate give
                // mirrored outcomes. In states 1 and 2, one goes to 6 and the other to 9. In state
                // 3 they swap which player is active and whether message 41 or 42 is shown, then
                // go to state 11 with nextState 9.
                if (this.phase == 0 && this.alternate && this.chargeStarted && (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768))) {
                    switch (this.state) {
                        case 1:
                            enterState((byte) 6, (byte) 12);
                            return;
                        case 2:
                            enterState((byte) 9, (byte) 12);
                            this.fired = true;
                            return;
                        case 3:
                            switch (this.subMode) {
                                case 0:
                                    this.players[1].active = true;
                                    this.players[0].active = false;
                                    this.delay = 42;
                                    this.nextState = (byte) 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                case 1:
                                    this.players[0].active = true;
                                    this.players[1].active = false;
                                    this.delay = 41;
                                    this.nextState = (byte) 9;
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
                } else if (this.phase == 0 && !this.alternate && this.chargeStarted && (GameCanvas.wasPressed(64) || GameCanvas.wasPressed(32768))) {
                    switch (this.state) {
                        case 1:
                            enterState((byte) 9, (byte) 12);
                            this.fired = true;
                            return;
                        case 2:
                            enterState((byte) 6, (byte) 12);
                            this.canFire = false;
                            return;
                        case 3:
                            switch (this.subMode) {
                                case 0:
                                    this.players[0].active = true;
                                    this.players[1].active = false;
                                    this.delay = 41;
                                    this.nextState = (byte) 9;
                                    enterState((byte) 11, (byte) 12);
                                    this.fired = true;
                                    this.canInput = false;
                                    return;
                                case 1:
                                    this.players[1].active = true;
                                    this.players[0].active = false;
                                    this.delay = 42;
                                    this.nextState = (byte) 9;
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
                // The bounce rises 10 per frame to 100. Each time it hits 100, aimDelay halves and
                // the value drops by 5 until it is below 100 - aimDelay, then rises by 5 again.
                // From aimDelay 20 it dips to 85, then to 90. On the third hit aimDelay is 2,
                // under 5, so it ends at 100 and moves to state 11. aimDelay and bounceStep are
                // not reset here.
                this.messageIndex += this.bounceStep;
                if (this.messageIndex >= 100) {
                    this.messageIndex = 100;
                    this.aimDelay >>= 1;
                    this.bounceStep = -5;
                }
                if (this.bounceStep < 0 && this.messageIndex < 100 - this.aimDelay) {
                    this.bounceStep = 5;
                }
                if (this.aimDelay < 5) {
                    this.messageIndex = 100;
                    enterState((byte) 11, (byte) 13);
                    return;
                }
                return;
            // This leaves the match: frame delay 50, a restart through startGame, and the menu
            // cursor and row set back to 0.
            case 14:
                this.config.frameDelay = 50;
                this.config.startGame();
                GameCanvas.cursor = 0;
                this.config.menuRow = 0;
                return;
            case 15:
                return;
            default:
                return;
        }
    }
}
