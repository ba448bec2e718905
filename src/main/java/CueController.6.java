import javax.microedition.lcdui.Graphics;

public final class CueController {
    static CueController instance;

    private PuckPhysics collisionChecker;

    // All balls on the table; index 0 is the cue ball.
    private CuePieceSprite[] pieces;

    private GameCanvas config;

    // Current game mode (1, 2 or 3).
    byte state;

    // Who is shooting in mode 3 (0 or 1).
    byte subMode;

    /**
     * Pieces 1 to 2 * teamSize are searched for hits in state 1 and in state 3, subMode 0.
     */
    private int teamSize;

    /**
     * blockCount + teamSize is the shooter's index for side 1 in state 3.
     */
    private int blockCount;

    /**
     * This is the shooter's index in state 1 and for side 0; that piece is skipped in its own hit
     * search.
     */
    private int playerIndex;

    // Ghost ball used to trace the aiming path.
    private CuePieceSprite bullet;

    private CuePieceSprite plot;

    private byte phase = 0;

    byte mode;

    // Ball radius in fixed point.
    int angleBase = 22528;

    // Which of the two shooters is aiming in mode 3 (0 or 1).
    private byte side;

    // Pairs of edge points beside each of the six pockets.
    private static int[][][] shootRangeRectangle = {{{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}}, {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}};

    // Table borders in pixels: x limits and y limits.
    private static int[] shootRange = {40, 180};
    /**
     * These y limits are compared with world y directly, unlike the pocket tables, which are
     * flipped with 320 - y.
     */
    private static int[] shootRange2 = {20, 300};

    // Pocket centres: x columns and y rows.
    static final int[] centerCoorRange = {32, 188};
    /**
     * These are screen rows; zoneOf converts them with 320 - y.
     */
    static final int[] centerCoorRange2 = {14, 160, 306};

    // Aiming angle in degrees, fixed point.
    private int aimLength = FixedMath.fromInt(90);

    /**
     * Set to 1200 on a ball hit and to 2048 on a cushion or pocket stop.
     */
    private int impactValue;

    /**
     * Above 4, the cue is drawn power / 2 pixels back from the ball.
     */
    int power;

    /**
     * Balls 1 to ballCount - 1 are searched in state 2 and in state 3, subMode 1.
     */
    private int ballCount;

    /**
     * The pocket zone of this ball decides which cushions stop the aiming path, and result 5 ends
     * the path on it.
     */
    private byte fallenTriID;

    private int angleOverlineY;

    private int angleOverlineX;

    private int limitDistance;

    private int distX;

    private int distY;

    private int barGobalAngle;

    /**
     * Unit vector along the predicted hit line, updated only when the path hits a ball.
     */
    int dirX;

    int dirY;

    private int autoDiff;

    private int autoXY;

    // Index of the ball the aiming path hits, 0 when none.
    int comboCount2 = 0;

    /**
     * Cue length in pixels.
     */
    private int grad = 60;

    /**
     * Guide length multiplier, used only when config.newGame is set.
     */
    private int randomLimit;

    // True when two circles of radius var2 and var5 overlap.
    private static boolean isInRange(int var0, int var1, int var2, int var3, int var4, int var5) {
        var0 = FixedMath.subtract(var3, var0);
        var1 = FixedMath.subtract(var4, var1);
        var2 = FixedMath.add(var2, var5);
        return FixedMath.add(
                FixedMath.multiply(var0, var0),
                FixedMath.multiply(var1, var1))
                < FixedMath.multiply(var2, var2);
    }

    // Direction cosines from the ball to the two edge points beside a pocket.
    private void updateLimits(CuePieceSprite var1, int var2, int var3, int var4, int var5) {
        // Results go into fields, not a return value. distX and distY are the unit direction
        // toward (var2, var3), and barGobalAngle is the x offset to (var4, var5) scaled by that
        // same first distance. The ball must not sit exactly on (var2, var3), or the divisor is
        // zero.
        limitDistance = PuckPhysics.distance(var1.worldX, var1.worldY, var2, var3);
        distX = FixedMath.divide(FixedMath.subtract(var2, var1.worldX), limitDistance);
        distY = FixedMath.divide(FixedMath.subtract(var3, var1.worldY), limitDistance);
        PuckPhysics.distance(var1.worldX, var1.worldY, var4, var5);
        barGobalAngle = FixedMath.divide(FixedMath.subtract(var4, var1.worldX), limitDistance);
    }

    // Pocket zone (1-6) the ball lies in, 0 when none.
    private int zoneOf(CuePieceSprite var1) {
        // World y is 320 minus the screen row in the tables. Corner zones 1, 3, 4 and 6 are
        // circles of distance 73728 around the pocket centres. Side zones 2 and 5 need the ball
        // within one radius of an x border and within 11 rows of the middle pocket row. For
        // example, with centerCoorRange2[1] = 160 the world y must lie between 149 and 171.
        return PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[0]), FixedMath.fromInt(320 - centerCoorRange2[0]), var1.worldX, var1.worldY) < 73728 ? 1
                : var1.worldX < FixedMath.fromInt(shootRange[0]) + angleBase && var1.worldY < FixedMath.fromInt(320 - centerCoorRange2[1] + 11) && var1.worldY > FixedMath.fromInt(320 - centerCoorRange2[1] - 11) ? 2
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[0]), FixedMath.fromInt(320 - centerCoorRange2[2]), var1.worldX, var1.worldY) < 73728 ? 3
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[1]), FixedMath.fromInt(320 - centerCoorRange2[0]), var1.worldX, var1.worldY) < 73728 ? 4
                : var1.worldX > FixedMath.fromInt(shootRange[1]) - angleBase && var1.worldY < FixedMath.fromInt(320 - centerCoorRange2[1] + 11) && var1.worldY > FixedMath.fromInt(320 - centerCoorRange2[1] - 11) ? 5
                : PuckPhysics.distance(FixedMath.fromInt(centerCoorRange[1]), FixedMath.fromInt(320 - centerCoorRange2[2]), var1.worldX, var1.worldY) < 73728 ? 6 : 0;
    }

    // Draws the cue, the ghost ball at the end of the aiming path and the predicted deflection.
    private void drawScene(Graphics g) {

        g.setColor((int) 16777215L);

        // aimLength is turned from degrees into radians (PI * a / 180) before cosDeg and sinDeg;
        // for example, 90 becomes PI / 2.
        angleOverlineX = FixedMath.cosDeg(FixedMath.divide(FixedMath.multiply(FixedMath.PI, aimLength), FixedMath.fromInt(180)));
        angleOverlineY = FixedMath.sinDeg(FixedMath.divide(FixedMath.multiply(FixedMath.PI, aimLength), FixedMath.fromInt(180)));

        // The cue pulls back as power grows. Power 20 leaves a 10 pixel gap past the ball's edge,
        // and any power up to 4 keeps the minimum gap of 4.
        int offset = power > 4 ? (power >> 1) : 4;

        int lineStartX = 0;
        int lineEndX = 0;
        int lineStartY = 0;
        int lineEndY = 0;

        // The shooter is pieces[playerIndex] in state 1 and in state 3, subMode 0, side 0. It is
        // pieces[blockCount + teamSize] for side 1, and pieces[0] in state 2 and in state 3,
        // subMode 1. The same choice is repeated in the switches below and must stay in step with
        // them. Any other state or subMode leaves all four cue ends at 0.
        switch (state) {
            case 1:
                // The cue spans radius + offset to radius + grad + offset from the shooter, so it
                // is grad pixels long. It is drawn at +cos, +sin on screen, the side opposite the
                // traced shot.
                lineStartX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(offset)));
                lineEndX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                lineStartY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(offset)));
                lineEndY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                break;

            case 2:
                lineStartX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(offset)));
                lineEndX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                lineStartY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(offset)));
                lineEndY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            lineStartX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(offset)));
                            lineEndX = pieces[playerIndex].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                            lineStartY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(offset)));
                            lineEndY = pieces[playerIndex].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                        }

                        if (side == 1) {
                            lineStartX = pieces[blockCount + teamSize].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(offset)));
                            lineEndX = pieces[blockCount + teamSize].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                            lineStartY = pieces[blockCount + teamSize].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(offset)));
                            lineEndY = pieces[blockCount + teamSize].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                        }
                        break;

                    case 1:
                        lineStartX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(offset)));
                        lineEndX = pieces[0].x + FixedMath.toInt(FixedMath.multiply(angleOverlineX, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                        lineStartY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(offset)));
                        lineEndY = pieces[0].y + FixedMath.toInt(FixedMath.multiply(angleOverlineY, angleBase + FixedMath.fromInt(grad) + FixedMath.fromInt(offset)));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        g.setColor(214, 'x', 'O');
        // Three lines one pixel apart in x give the cue a width of three pixels.
        g.drawLine(lineStartX - 1, lineStartY, lineEndX - 1, lineEndY);
        g.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
        g.drawLine(lineStartX + 1, lineStartY, lineEndX + 1, lineEndY);
        g.setColor((int) 16777215L);

        switch (state) {
            case 1:
                // This places the ghost ball on the shooter before tracing. With no matching state
                // it is not repositioned.
                bullet.setScreenPos(pieces[playerIndex].x, pieces[playerIndex].y);
                break;

            case 2:
                bullet.setScreenPos(pieces[0].x, pieces[0].y);
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            bullet.setScreenPos(pieces[playerIndex].x, pieces[playerIndex].y);
                        }

                        if (side == 1) {
                            bullet.setScreenPos(pieces[blockCount + teamSize].x, pieces[blockCount + teamSize].y);
                        }
                        break;

                    case 1:
                        bullet.setScreenPos(pieces[0].x, pieces[0].y);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // One step moves the ghost by one ball radius. World y runs opposite to screen y, so x
        // takes -cos and y takes +sin, which points away from the cue drawn above.
        int stepX = FixedMath.multiply(-angleOverlineX, angleBase);
        int stepY = FixedMath.multiply(angleOverlineY, angleBase);

        // Every hit search starts at index 1, so the cue ball is never reported as hit and 0 can
        // mean no hit.
        comboCount2 = 0;

        int wallHit;
        // Step the ghost ball until it hits a cushion, drops toward a pocket or touches a ball.
        while (true) {
            int __xtmp = bullet.worldX;
            int __ytmp = bullet.worldY;

            int __result;
            // Result codes are 1 and 2 for the low and high x cushion, 3 and 4 for the low and
            // high y cushion, 5 for ending the path on pieces[fallenTriID], and 0 for keep
            // stepping. The first test that fires wins, so branch order matters.
            decide:
            {
                // The four plain cushion tests apply only while pieces[fallenTriID] is in no
                // pocket zone. Otherwise the checks below decide which cushions still stop the
                // path.
                if (FixedMath.subtract(__xtmp, angleBase) <= FixedMath.fromInt(shootRange[0]) && zoneOf(pieces[fallenTriID]) == 0) {
                    __result = 1;
                } else if (FixedMath.add(__xtmp, angleBase) >= FixedMath.fromInt(shootRange[1]) && zoneOf(pieces[fallenTriID]) == 0) {
                    __result = 2;
                } else if (FixedMath.add(__ytmp, angleBase) <= FixedMath.fromInt(shootRange2[0]) && zoneOf(pieces[fallenTriID]) == 0) {
                    __result = 3;
                } else if (FixedMath.subtract(__ytmp, angleBase) >= FixedMath.fromInt(shootRange2[1]) && zoneOf(pieces[fallenTriID]) == 0) {
                    __result = 4;
                } else {
                    // When pieces[fallenTriID] lies near a corner or side pocket, only the
                    // cushions away from that pocket stop the path, so the ghost can keep running
                    // toward it.
                    if (pieces[fallenTriID].worldX < FixedMath.fromInt(shootRange[0]) + angleBase && pieces[fallenTriID].worldY < FixedMath.fromInt(shootRange2[0]) + angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) >= FixedMath.fromInt(shootRange[1])) {
                            __result = 2;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) >= FixedMath.fromInt(shootRange2[1])) {
                            __result = 4;
                            break decide;
                        }
                    }

                    if (pieces[fallenTriID].worldX > FixedMath.fromInt(shootRange[1]) - angleBase && pieces[fallenTriID].worldY < FixedMath.fromInt(shootRange2[0]) + angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) <= FixedMath.fromInt(shootRange[0])) {
                            __result = 1;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) >= FixedMath.fromInt(shootRange2[1])) {
                            __result = 4;
                            break decide;
                        }
                    }

                    if (pieces[fallenTriID].worldX < FixedMath.fromInt(shootRange[0]) + angleBase && pieces[fallenTriID].worldY > FixedMath.fromInt(shootRange2[1]) - angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) >= FixedMath.fromInt(shootRange[1])) {
                            __result = 2;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) <= FixedMath.fromInt(shootRange2[0])) {
                            __result = 3;
                            break decide;
                        }
                    }

                    if (pieces[fallenTriID].worldX > FixedMath.fromInt(shootRange[1]) - angleBase && pieces[fallenTriID].worldY > FixedMath.fromInt(shootRange2[1]) - angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) <= FixedMath.fromInt(shootRange[0])) {
                            __result = 1;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) <= FixedMath.fromInt(shootRange2[0])) {
                            __result = 3;
                            break decide;
                        }
                    }

                    if (pieces[fallenTriID].worldX < FixedMath.fromInt(shootRange[0]) + angleBase && pieces[fallenTriID].worldY > FixedMath.fromInt(shootRange2[0]) + angleBase && pieces[fallenTriID].worldY < FixedMath.fromInt(shootRange2[1]) - angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) >= FixedMath.fromInt(shootRange[1])) {
                            __result = 2;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) <= FixedMath.fromInt(shootRange2[0])) {
                            __result = 3;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) >= FixedMath.fromInt(shootRange2[1])) {
                            __result = 4;
                            break decide;
                        }
                    }

                    if (pieces[fallenTriID].worldX > FixedMath.fromInt(shootRange[1]) - angleBase && pieces[fallenTriID].worldY > FixedMath.fromInt(shootRange2[0]) + angleBase && pieces[fallenTriID].worldY < FixedMath.fromInt(shootRange2[1]) - angleBase) {
                        if (FixedMath.add(__xtmp, angleBase) <= FixedMath.fromInt(shootRange[0])) {
                            __result = 1;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) <= FixedMath.fromInt(shootRange2[0])) {
                            __result = 3;
                            break decide;
                        }

                        if (FixedMath.add(__ytmp, angleBase) >= FixedMath.fromInt(shootRange2[1])) {
                            __result = 4;
                            break decide;
                        }
                    }

                    // Near a cushion, the aim is compared with the directions to the two edge
                    // points of the zone holding pieces[fallenTriID]. If the comparisons pass, the
                    // path keeps stepping (0); otherwise it ends on that ball (5). Outside every
                    // zone the path keeps stepping.
                    if (bullet.worldX <= FixedMath.fromInt(shootRange[0]) + angleBase || bullet.worldX >= FixedMath.fromInt(shootRange[1]) - angleBase || bullet.worldY <= FixedMath.fromInt(shootRange2[0]) + angleBase || bullet.worldY >= FixedMath.fromInt(shootRange[1]) - angleBase) {
                        switch (zoneOf(pieces[fallenTriID])) {
                            case 1:
                                // updateLimits overwrites distX, distY and barGobalAngle, so they
                                // are read straight after each call.
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[0][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[0][0][1]), FixedMath.fromInt(shootRangeRectangle[0][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[0][1][1]));
                                if (-angleOverlineX > barGobalAngle && -angleOverlineX > 0 && angleOverlineY < distY) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            case 2:
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[1][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[1][0][1]), FixedMath.fromInt(shootRangeRectangle[1][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[1][1][1]));
                                if (-angleOverlineX > barGobalAngle && angleOverlineX < distX) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            case 3:
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[2][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[2][0][1]), FixedMath.fromInt(shootRangeRectangle[2][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[2][1][1]));
                                if (-angleOverlineX > barGobalAngle && -angleOverlineX > 0 && angleOverlineY > distY) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            case 4:
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[3][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[3][0][1]), FixedMath.fromInt(shootRangeRectangle[3][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[3][1][1]));
                                if (-angleOverlineX < barGobalAngle && -angleOverlineX < 0 && angleOverlineY < distY) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            case 5:
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[4][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[4][0][1]), FixedMath.fromInt(shootRangeRectangle[4][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[4][1][1]));
                                if (-angleOverlineX < barGobalAngle && angleOverlineX > distX) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            case 6:
                                updateLimits(pieces[fallenTriID], FixedMath.fromInt(shootRangeRectangle[5][0][0]), FixedMath.fromInt(320 - shootRangeRectangle[5][0][1]), FixedMath.fromInt(shootRangeRectangle[5][1][0]), FixedMath.fromInt(320 - shootRangeRectangle[5][1][1]));
                                if (-angleOverlineX < barGobalAngle && -angleOverlineX < 0 && angleOverlineY > distY) {
                                    __result = 0;
                                    break;
                                }
                                __result = 5;
                                break;

                            default:
                                __result = 0;
                                break;
                        }
                    } else {
                        __result = 0;
                    }
                }
            }

            wallHit = __result;

            // The stop test runs before the step, so on a cushion or pocket result the ghost keeps
            // its last position.
            if (__result != 0) {
                break;
            }
            bullet.worldX += stepX;
            bullet.worldY += stepY;

            switch (state) {
                case 1: {
                    int index = 1;
                    // Indices 1 to 2 * teamSize are searched and the shooter's own piece is
                    // skipped. The first live overlapping piece in index order wins, and break
                    // leaves only this search loop. pieces must hold more than 2 * teamSize
                    // entries.
                    while (index <= (teamSize << 1)) {
                        if (pieces[index].alive && isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[index].worldX, pieces[index].worldY, angleBase) && index != playerIndex) {
                            comboCount2 = index;
                            impactValue = 1200;
                            break;
                        }
                        index++;
                    }
                    break;
                }

                case 2: {
                    int index = 1;
                    // Balls 1 to ballCount - 1 are searched here; pieces[0] is the shooter.
                    while (index < ballCount) {
                        if (pieces[index].alive && isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[index].worldX, pieces[index].worldY, angleBase)) {
                            comboCount2 = index;
                            impactValue = 1200;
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
                                    if (side == 0 && isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[index].worldX, pieces[index].worldY, angleBase) && index != playerIndex) {
                                        comboCount2 = index;
                                        impactValue = 1200;
                                        break;
                                    }

                                    if (side == 1 && isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[index].worldX, pieces[index].worldY, angleBase) && index != blockCount + teamSize) {
                                        comboCount2 = index;
                                        impactValue = 1200;
                                        break;
                                    }
                                }
                            }
                            break;

                        case 1: {
                            int index = 1;
                            while (index < ballCount) {
                                if (pieces[index].alive && isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[index].worldX, pieces[index].worldY, angleBase)) {
                                    comboCount2 = index;
                                    impactValue = 1200;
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

            // With no hit yet, stepping goes on until a cushion, a pocket zone or a ball stops the
            // trace.
            if (comboCount2 == 0) {
                continue;
            }
            // Back off until the ghost ball just touches the hit ball.
            while (isInRange(bullet.worldX, bullet.worldY, angleBase, pieces[comboCount2].worldX, pieces[comboCount2].worldY, angleBase)) {
                // Each back-off step is the step divided by the radius, which is the aim's unit
                // direction. The ghost therefore ends at the first position that no longer
                // overlaps, within one unit of contact.
                bullet.worldX -= FixedMath.divide(stepX, angleBase);
                bullet.worldY -= FixedMath.divide(stepY, angleBase);
            }
            break;
        }

        // A cushion stop clamps the ghost one radius inside the border and reverses the matching
        // step component, so the guide drawn afterwards shows the rebound. Result 5 puts the ghost
        // on pieces[fallenTriID] and leaves the step unchanged.
        if (wallHit != 0) {
            impactValue = 2048;
            switch (wallHit) {
                case 1:
                    bullet.worldX = FixedMath.fromInt(shootRange[0]) + angleBase;
                    stepX = -stepX;
                    break;

                case 2:
                    bullet.worldX = FixedMath.fromInt(shootRange[1]) - angleBase;
                    stepX = -stepX;
                    break;

                case 3:
                    bullet.worldY = FixedMath.fromInt(shootRange2[0]) + angleBase;
                    stepY = -stepY;
                    break;

                case 4:
                    bullet.worldY = FixedMath.fromInt(shootRange2[1]) - angleBase;
                    stepY = -stepY;
                    break;

                case 5:
                    bullet.worldX = pieces[fallenTriID].worldX;
                    bullet.worldY = pieces[fallenTriID].worldY;
                    break;

                default:
                    break;
            }
        }

        bullet.updateScreenPos();
        // No ring is drawn when the path ends on pieces[fallenTriID].
        if (wallHit != 5) {
            g.drawArc(bullet.x - 3, bullet.y - 3, 6, 6, 0, 360);
        }

        switch (state) {
            case 1:
                g.drawLine(bullet.x, bullet.y, pieces[playerIndex].x, pieces[playerIndex].y);
                break;

            case 2:
                g.drawLine(bullet.x, bullet.y, pieces[0].x, pieces[0].y);
                break;

            case 3:
                switch (subMode) {
                    case 0:
                        if (side == 0) {
                            g.drawLine(bullet.x, bullet.y, pieces[playerIndex].x, pieces[playerIndex].y);
                        }

                        if (side == 1) {
                            g.drawLine(bullet.x, bullet.y, pieces[blockCount + teamSize].x, pieces[blockCount + teamSize].y);
                        }
                        break;

                    case 1:
                        g.drawLine(bullet.x, bullet.y, pieces[0].x, pieces[0].y);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        if (comboCount2 != 0) {
            // This is the world vector from the ghost to the hit ball. After the back-off its
            // length is about two radii.
            autoDiff = pieces[comboCount2].worldX - bullet.worldX;
            autoXY = pieces[comboCount2].worldY - bullet.worldY;

            int shooterDx = 0;
            int shooterDy = 0;
            switch (state) {
                case 1:
                    shooterDx = pieces[playerIndex].worldX - pieces[comboCount2].worldX;
                    shooterDy = pieces[playerIndex].worldY - pieces[comboCount2].worldY;
                    break;

                case 2:
                    shooterDx = pieces[0].worldX - pieces[comboCount2].worldX;
                    shooterDy = pieces[0].worldY - pieces[comboCount2].worldY;
                    break;

                case 3:
                    switch (subMode) {
                        case 0:
                            if (side == 0) {
                                shooterDx = pieces[playerIndex].worldX - pieces[comboCount2].worldX;
                                shooterDy = pieces[playerIndex].worldY - pieces[comboCount2].worldY;
                            }

                            if (side == 1) {
                                shooterDx = pieces[blockCount + teamSize].worldX - pieces[comboCount2].worldX;
                                shooterDy = pieces[blockCount + teamSize].worldY - pieces[comboCount2].worldY;
                            }
                            break;

                        case 1:
                            shooterDx = pieces[0].worldX - pieces[comboCount2].worldX;
                            shooterDy = pieces[0].worldY - pieces[comboCount2].worldY;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            int targetDist = FixedMath.sqrt(FixedMath.multiply(autoDiff, autoDiff) + FixedMath.multiply(autoXY, autoXY));
            int shooterDist = FixedMath.sqrt(FixedMath.multiply(shooterDx, shooterDx) + FixedMath.multiply(shooterDy, shooterDy));

            dirX = FixedMath.divide(autoDiff, targetDist);
            dirY = FixedMath.divide(autoXY, targetDist);

            // This is the unit direction from the hit ball back to the shooter, used only to
            // choose the side of the deflection line.
            int plotGra = FixedMath.divide(shooterDx, shooterDist);
            int plotYGra = FixedMath.divide(shooterDy, shooterDist);

            g.setColor((int) 16776960L);
            if (config.newGame) {
                // The yellow line runs from the ghost past the hit ball by randomLimit times the
                // contact vector, or twice it otherwise. y is negated to turn the world vector
                // into a screen direction. With the ghost about two radii away, the default line
                // reaches about six radii from the ghost.
                g.drawLine(bullet.x, bullet.y, pieces[comboCount2].x + FixedMath.toInt(FixedMath.multiply(autoDiff, FixedMath.fromInt(randomLimit))), pieces[comboCount2].y + FixedMath.toInt(FixedMath.multiply(-autoXY, FixedMath.fromInt(randomLimit))));
            } else {
                g.drawLine(bullet.x, bullet.y, pieces[comboCount2].x + FixedMath.toInt(FixedMath.multiply(autoDiff, FixedMath.fromInt(2))), pieces[comboCount2].y + FixedMath.toInt(FixedMath.multiply(-autoXY, FixedMath.fromInt(2))));
            }
            g.setColor((int) 16777215L);

            // Deflection of the cue ball, to one side or the other of the hit line.
            if (plotYGra < 0) {
                // The deflection line is perpendicular to the hit line on screen: (-autoXY,
                // -autoDiff) or (autoXY, autoDiff) against (autoDiff, -autoXY). Its side comes
                // from comparing plotGra with the aim, flipped by the sign of plotYGra. If
                // plotYGra is 0 or plotGra equals angleOverlineX, no deflection line is drawn.
                if (plotGra < angleOverlineX) {
                    g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(-autoXY, FixedMath.fromInt(2))), bullet.y + FixedMath.toInt(FixedMath.multiply(-autoDiff, FixedMath.fromInt(2))));
                } else if (plotGra > angleOverlineX) {
                    g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(autoXY, FixedMath.fromInt(2))), bullet.y + FixedMath.toInt(FixedMath.multiply(autoDiff, FixedMath.fromInt(2))));
                }
            }
            if (plotYGra > 0) {
                if (plotGra < angleOverlineX) {
                    g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(autoXY, FixedMath.fromInt(2))), bullet.y + FixedMath.toInt(FixedMath.multiply(autoDiff, FixedMath.fromInt(2))));
                } else if (plotGra > angleOverlineX) {
                    g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(-autoXY, FixedMath.fromInt(2))), bullet.y + FixedMath.toInt(FixedMath.multiply(-autoDiff, FixedMath.fromInt(2))));
                }
            }
        } else {
            // With no ball hit, the trace ended on a cushion or on pieces[fallenTriID]. The
            // rebound guide is randomLimit + 3 steps long, or 5 steps (five radii) otherwise. It
            // is skipped when the ghost sits on pieces[fallenTriID], that is after result 5.
            if (config.newGame) {
                if (bullet.worldX != pieces[fallenTriID].worldX || bullet.worldY != pieces[fallenTriID].worldY) {
                    g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(stepX, FixedMath.fromInt(randomLimit + 3))), bullet.y + FixedMath.toInt(FixedMath.multiply(-stepY, FixedMath.fromInt(randomLimit + 3))));
                }
            } else if (bullet.worldX != pieces[fallenTriID].worldX || bullet.worldY != pieces[fallenTriID].worldY) {
                g.drawLine(bullet.x, bullet.y, bullet.x + FixedMath.toInt(FixedMath.multiply(stepX, FixedMath.fromInt(5))), bullet.y + FixedMath.toInt(FixedMath.multiply(-stepY, FixedMath.fromInt(5))));
            }
        }
    }
}
