public final class CueController {

    /**
     * These form the aiming grid of two columns by three rows, six spots in all. Rows are used as
     * 320 - rowY.
     */
    static final int[] columnX = new int[]{32, 188};
    static final int[] rowY = new int[]{14, 160, 306};

    private Sprite backupCar;
    private Sprite bullet;

    private int ballCount;
    private byte cueX;
    private int cursor;
    private byte cueY = 0;

    private GameCanvas config;

    private int delay;
    byte state;
    private byte phase = 0;
    private int angle = FixedMath.fromInt(90);
    private int turnStep;

    private byte nextState;
    private int messageIndex = 0;

    boolean flagA = false;
    boolean alerted = false;

    private int teamSize;

    private Sprite[] pieces;

    private GameMath geometry;
    private int ballSpeedY;
    private int fieldCount = 0;

    private int blockCount;
    private int playerIndex;
    int leftLock = 0;

    boolean bonusPending = false;
    int pendingState2 = 0;

    GameState[] players;
    boolean gameOver = false;

    private int angle2;
    private int angle3;

    /**
     * Used as the upper limit on worldY while moving pieces. The move methods set it to 348160 or
     * 1208320.
     */
    private int shadowColor = 1208320;
    private boolean fired;
    private boolean canFire = true;

    static CueController instance;

    /**
     * bestMove[0][0][0] is the piece to shoot and bestMove[0][1][0] is the target spot, 0 to 5.
     */
    int[][][] bestMove;
    private byte side;

    int dirX;
    int dirY;

    private int aimX;
    private int aimY;

    private boolean searching;

    /**
     * Resolves a turn from flagA and alerted in states 2 and 3. Exactly one of the four flag
     * combinations matches, so each active-player branch returns. flagA alone gives the active
     * player score 2 and the other 1, and alerted alone does the reverse. Both flags leave the
     * scores unchanged, and neither flag passes the turn to the other player. Nothing happens if
     * no player is active or the state is not 2 or 3.
     */
    private void stepState() {
        switch(this.state) {
            case 1:
            default:
                break;
            case 2:
                if (this.players[0].active) {
                    if (this.flagA && !this.alerted) {
                        this.showPlayerMove();
                        this.players[0].score = 2;
                        this.players[1].score = 1;
                        return;
                    }

                    if (this.alerted && !this.flagA) {
                        this.showPlayerMove();
                        this.players[0].score = 1;
                        this.players[1].score = 2;
                        return;
                    }

                    if (!this.alerted && !this.flagA) {
                        this.players[0].active = false;
                        this.players[1].active = true;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (this.alerted && this.flagA) {
                        this.showPlayerMove();
                        return;
                    }
                } else if (this.players[1].active) {
                    if (this.flagA && !this.alerted) {
                        this.players[0].score = 1;
                        this.players[1].score = 2;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (this.alerted && !this.flagA) {
                        this.players[0].score = 2;
                        this.players[1].score = 1;
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }

                    if (!this.alerted && !this.flagA) {
                        this.players[1].active = false;
                        this.players[0].active = true;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (this.alerted && this.flagA) {
                        this.enterState((byte) 6, (byte) 8);
                        return;
                    }
                }
                break;
            case 3:
                if (this.players[0].active) {
                    if (this.flagA && !this.alerted) {
                        this.enterState((byte) 7, (byte) 8);
                        this.players[0].score = 2;
                        this.players[1].score = 1;
                        return;
                    }

                    if (this.alerted && !this.flagA) {
                        this.enterState((byte) 7, (byte) 8);
                        this.players[0].score = 1;
                        this.players[1].score = 2;
                        return;
                    }

                    // With neither flag set, the turn passes through state 11 with nextState 7.
                    // This hand-over uses delay 44, and the opposite one uses 43.
                    if (!this.alerted && !this.flagA) {
                        this.players[0].active = false;
                        this.players[1].active = true;
                        this.delay = 44;
                        this.nextState = 7;
                        this.enterState((byte) 11, (byte) 8);
                        return;
                    }

                    if (this.alerted && this.flagA) {
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }
                } else if (this.players[1].active) {
                    if (this.flagA && !this.alerted) {
                        this.players[0].score = 1;
                        this.players[1].score = 2;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (this.alerted && !this.flagA) {
                        this.players[0].score = 2;
                        this.players[1].score = 1;
                        this.enterState((byte) 7, (byte) 8);
                        return;
                    }

                    if (!this.alerted && !this.flagA) {
                        this.players[1].active = false;
                        this.players[0].active = true;
                        this.delay = 43;
                        this.nextState = 7;
                        this.enterState((byte) 11, (byte) 8);
                        return;
                    }

                    if (this.alerted && this.flagA) {
                        this.enterState((byte) 7, (byte) 8);
                    }
                }
        }

    }

    /**
     * Promotes scores to 3. When pendingState2 is 0 the holder of 2 is promoted, and when leftLock
     * is 0 the holder of 1. Player 0 is checked first, and each rule promotes at most one player.
     * A score just raised to 3 no longer matches the second rule, so none is raised twice.
     */
    private void finishStates() {
        if (this.pendingState2 == 0) {
            if (this.players[0].score == 2) {
                this.players[0].score = 3;
            } else if (this.players[1].score == 2) {
                this.players[1].score = 3;
            }
        }

        if (this.leftLock == 0) {
            if (this.players[0].score == 1) {
                this.players[0].score = 3;
            } else if (this.players[1].score == 1) {
                this.players[1].score = 3;
            }
        }

    }

    public final void updateCar(int index) {
        this.ballSpeedY = GameMath.distanceSquared(this.pieces[index].x, this.pieces[index].y, this.pieces[0].x, this.pieces[0].y);
        // Acts only when the squared distance to piece 0 is strictly between 121 and 200, so the
        // real distance must be just over 11 and under about 14.1. For example, an offset of 12
        // gives 144 and passes, while 11 gives 121 and fails.
        if (this.ballSpeedY > 121 && this.ballSpeedY < 200) {
            if (this.bonusPending) {
                this.pieces[0].worldX = this.bullet.worldX;
                this.pieces[0].worldY = this.bullet.worldY;
                this.pieces[index].dirY = this.dirX;
                this.pieces[index].dirX = this.dirY;
            }

            if (this.gameOver) {
                // If index is also the chosen piece, the aiming below overwrites this direction.
                this.pieces[index].dirY = this.backupCar.dirY;
                this.pieces[index].dirX = this.backupCar.dirX;
                // bestMove[0][0][0] picks the piece and bestMove[0][1][0] the spot. A spot outside
                // 0 to 5 leaves that piece's direction as it was.
                this.pieces[this.bestMove[0][0][0]].length = this.angle3;
                // aim the chosen piece at one of the six target spots
                switch(this.bestMove[0][1][0]) {
                    // Spots 0 to 2 use columnX[0] + 8 and spots 3 to 5 use columnX[1] - 8. Rows
                    // use 320 - rowY with offsets -8, 0 and +8. Spot 0 aims at (40, 298) and spot
                    // 5 at (180, 22). The offset from the piece's world position is divided by
                    // angle2.
                    case 0:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[0] - 8), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    case 1:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    case 2:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[0] + 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[2] + 8), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    case 3:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[0] - 8), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    case 4:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[1]), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    case 5:
                        this.pieces[this.bestMove[0][0][0]].dirY = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(columnX[1] - 8), this.pieces[this.bestMove[0][0][0]].worldX), this.angle2);
                        this.pieces[this.bestMove[0][0][0]].dirX = FixedMath.divide(FixedMath.subtract(FixedMath.fromInt(320 - rowY[2] + 8), this.pieces[this.bestMove[0][0][0]].worldY), this.angle2);
                        break;
                    default:
                        break;
                }
                switch(GameCanvas.menuMode) {
                    case 0:
                        // The jitter bound grows by 20 per stage above 21, so stage 26 gives
                        // randomBelow(100).
                        this.pieces[this.bestMove[0][0][0]].dirY += Draw.randomBelow((GameCanvas.stage - 21) * 20);
                        this.pieces[this.bestMove[0][0][0]].dirX += Draw.randomBelow((GameCanvas.stage - 21) * 20);
                        break;
                    default:
                        break;
                }

                // newGame adds extra jitter to dirY only, while dirX gets randomBelow(500) on
                // every gameOver shot.
                if (this.config.newGame) {
                    this.pieces[this.bestMove[0][0][0]].dirY += Draw.randomBelow(500);
                }

                this.pieces[this.bestMove[0][0][0]].dirX += Draw.randomBelow(500);
            }

            // Both flags are cleared only inside the distance window. Outside it they stay set and
            // take effect on a later call.
            this.bonusPending = false;
            this.gameOver = false;
        }

    }

    /**
     * While fired is set, moves one piece per call. Side 0 drives pieces[playerIndex] and side 1
     * drives pieces[blockCount + teamSize]. Only one direction applies per call, and phase is 1
     * while a direction key is held and 0 otherwise.
     */
    private void moveSelectedCar() {
        // shadowColor is the upper limit for worldY below and is fixed at 348160 in this mode.
        this.shadowColor = 348160;
        this.fieldCount++;
        if (this.fieldCount > 7) {
            this.fieldCount = 0;
        }

        if (this.fired) {
            if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
                this.phase = 1;
                if (this.side == 0) {
                    this.pieces[this.playerIndex].worldX -= 20480;
                    // Each step moves 20480. worldX is clamped to 188416..712704 and worldY to
                    // 102400..shadowColor.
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
                this.phase = 1;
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
                this.phase = 1;
                if (this.side == 0) {
                    this.pieces[this.playerIndex].worldY += 20480;
                    if (this.pieces[this.playerIndex].worldY >= this.shadowColor) {
                        this.pieces[this.playerIndex].worldY = this.shadowColor;
                    }
                }

                if (this.side == 1) {
                    this.pieces[this.blockCount + this.teamSize].worldY += 20480;
                    if (this.pieces[this.blockCount + this.teamSize].worldY >= this.shadowColor) {
                        this.pieces[this.blockCount + this.teamSize].worldY = this.shadowColor;
                    }
                }
            } else if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(512)) {
                this.phase = 1;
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
                this.phase = 0;
            }

            // Both candidate pieces are refreshed every call, whichever side moved.
            this.pieces[this.playerIndex].updateScreenPos();
            this.pieces[this.blockCount + this.teamSize].updateScreenPos();
            int i;
            if (this.side == 0) {
                this.searching = false;

                // Checks the moved piece against pieces 1 to 2 * teamSize, skipping itself and
                // dead pieces, and stops at the first overlap. pieces needs at least 2 * teamSize
                // + 1 entries.
                for(i = 1; i <= 2 * this.teamSize; ++i) {
                    if (this.pieces[i].alive && i != this.playerIndex) {
                        this.searching = this.geometry.isColliding(this.pieces[this.playerIndex], this.pieces[i]);
                    }

                    if (this.searching) {
                        break;
                    }
                }

                // Confirm is accepted only while the piece overlaps nothing. Clearing fired stops
                // movement until it is set again.
                if (!this.searching && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                    this.fired = false;
                    this.enterState((byte) 7, (byte) 9);
                }
            }

            if (this.side == 1) {
                this.searching = false;

                for(i = 1; i <= 2 * this.teamSize; ++i) {
                    if (i != this.blockCount + this.teamSize && this.pieces[i].alive) {
                        this.searching = this.geometry.isColliding(this.pieces[this.blockCount + this.teamSize], this.pieces[i]);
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
     * Single-piece variant that moves pieces[0]. While canFire is set, worldY is capped at 348160,
     * and after that at 1208320. The first accepted confirm clears canFire.
     */
    private void moveSingleCar() {
        if (this.canFire) {
            this.shadowColor = 348160;
        } else {
            this.shadowColor = 1208320;
        }

        // fieldCount cycles through 0..7.
        ++this.fieldCount;
        if (this.fieldCount > 7) {
            this.fieldCount = 0;
        }

        if (this.fired) {
            if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
                this.phase = 1;
                this.pieces[0].worldX -= 20480;
                if (this.pieces[0].worldX <= 188416) {
                    this.pieces[0].worldX = 188416;
                }
            } else if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
                this.phase = 1;
                this.pieces[0].worldX += 20480;
                if (this.pieces[0].worldX >= 712704) {
                    this.pieces[0].worldX = 712704;
                }
            } else if (GameCanvas.isHeld(2048) || GameCanvas.isHeld(8)) {
                this.phase = 1;
                this.pieces[0].worldY += 20480;
                if (this.pieces[0].worldY >= this.shadowColor) {
                    this.pieces[0].worldY = this.shadowColor;
                }
            } else if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(512)) {
                this.phase = 1;
                this.pieces[0].worldY -= 20480;
                if (this.pieces[0].worldY <= 102400) {
                    this.pieces[0].worldY = 102400;
                }
            } else {
                this.phase = 0;
            }

            this.pieces[0].updateScreenPos();

            // Compares piece 0 with pieces 1 to ballCount - 1 without an alive check. With
            // ballCount of 1 or less the loop does not run, and searching keeps its previous
            // value.
            for(int i = 1; i < this.ballCount; ++i) {
                this.searching = this.geometry.isColliding(this.pieces[0], this.pieces[i]);
                if (this.searching) {
                    break;
                }
            }

            if (!this.searching && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64))) {
                // ensureLeftPlayer runs before fired is cleared and the state changes.
                this.ensureLeftPlayer();
                this.fired = false;
                this.enterState((byte) 7, (byte) 9);
                if (this.canFire) {
                    this.canFire = false;
                    return;
                }
            }

        }
    }

    // coarse turns by 45 degrees, fine turns by turnStep while held and by 1024 on a press
    private void steerHeading() {
        // The coarse steps wrap by a full turn and keep exactly 360, so angle stays within 0..360
        // degrees. Keys 8 and 512 use isHeld, so the 45 degree step repeats every call while held.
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

        // The fine steps drop the overshoot. Below 0 the angle jumps to 1474560 - turnStep, and
        // above 360 it jumps to turnStep.
        if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
            this.angle -= this.turnStep;
            if (this.angle < 0) {
                this.angle = 1474560 - this.turnStep;
            }
        }

        // Holding 32 satisfies both this block and the previous one, so each call subtracts
        // turnStep + 1024. Holding 128 does the same to the right.
        if (GameCanvas.wasPressed(8192) || GameCanvas.isHeld(32)) {
            this.angle -= 1024;
            if (this.angle < 0) {
                this.angle = 1474560 - this.turnStep;
            }
        }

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

}
