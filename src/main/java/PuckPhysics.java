/**
 * Moves pool balls one step at a time, keeps them on the table, bounces them off the rails and the
 * corner-pocket jaws, resolves contacts between pairs of balls and takes potted balls out of play.
 * Each ball keeps a world position (worldX, worldY) in FixedMath units alongside screen x and y,
 * and world Y is derived as 320 minus screen y. Throughout the class the pairing of axes is
 * swapped: velX and deltaY go with dirY and normalY, while velY and deltaX go with dirX and
 * normalX. The methods read and write shared game state on CueController.instance, such as
 * first-hit tracking, shot locks, spin, group counters and the per-player lists. The scratch
 * fields are overwritten by every collide or isColliding call, so they hold meaningful values only
 * during a single call.
 */
public final class PuckPhysics {
    /**
     * Holds the world Y difference between the two balls, despite its name; deltaY holds the X
     * difference. Both are overwritten by each collide or isColliding call.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Squared centre distance; collide later replaces it in place with its square root.
     */
    private int distanceSq;
    /**
     * Scratch used only to exchange the two normal speeds in collide.
     */
    private int swapTemp;
    /**
     * Contact normal, the separation divided by the distance; normalX pairs with world Y and
     * normalY with world X.
     */
    private int normalX;
    private int normalY;
    /**
     * Ball A's direction projected onto the contact tangent and the normal; the B pair below does
     * the same for ball B.
     */
    private int tangentialA;
    private int normalA;
    private int tangentialB;
    private int normalB;
    /**
     * Ball A's speed along the normal (velocityA) and along the tangent (dotA), found by scaling
     * the projections by length.
     */
    private int velocityA;
    private int dotA;
    private int velocityB;
    private int dotB;
    /**
     * Scratch for exchanging dirX and dirY when a jaw reflects the ball in bounceOffWalls.
     */
    private int temp;
    /**
     * Sideways shift of a pocket centre in checkPockets: -3 for the middle pocket of column 0, 3
     * for that of column 1, and 0 for the corner pockets.
     */
    private int offset;

    
    /**
     * Advances one ball by a single step and clamps it inside the table; a ball whose length is
     * zero or negative is put at rest instead.
     */
    final void update(Sprite puck){
        if (puck.length > 0) {
            // length works as speed: each step takes 90 off it, and Math.max stops it at zero
            // rather than letting it go negative.
            puck.length = Math.max(0, FixedMath.subtract(puck.length, 90));
            // The velocity is rebuilt from the reduced length every step, so it shrinks along with
            // the speed. velX takes dirY and velY takes dirX, which is the class's swapped
            // pairing.
            puck.velX = FixedMath.multiply(puck.length, puck.dirY);
            puck.velY = FixedMath.multiply(puck.length, puck.dirX);
            puck.worldX = FixedMath.add(puck.worldX, puck.velX);
            puck.worldY = FixedMath.add(puck.worldY, puck.velY);
            // The corner tests use screen x and y from the last updateScreenPos, not the position
            // just moved to. A squared distance of at most 400 means within 20 screen units; for
            // example, offsets of 12 and 16 give 144 + 256 = 400, which counts. Near a corner
            // pocket only that corner's two limits apply, each kept one ballRadius inside, so the
            // ball can roll past the rail lines toward the pocket.
            if (distanceSquared(CueController.columnX[0], CueController.rowY[0], puck.x, puck.y) <= 400) {
                if (puck.worldX < 131072 + CueController.instance.ballRadius) {
                    puck.worldX = 131072 + CueController.instance.ballRadius;
                }
                if (puck.worldY > 1253376 - CueController.instance.ballRadius) {
                    puck.worldY = 1253376 - CueController.instance.ballRadius;
                }
            } else if (distanceSquared(CueController.columnX[0], CueController.rowY[2], puck.x, puck.y) <= 400) {
                if (puck.worldX < 131072 + CueController.instance.ballRadius) {
                    puck.worldX = 131072 + CueController.instance.ballRadius;
                }
                if (puck.worldY < 57344 + CueController.instance.ballRadius) {
                    puck.worldY = 57344 + CueController.instance.ballRadius;
                }
            } else if (distanceSquared(CueController.columnX[1], CueController.rowY[0], puck.x, puck.y) <= 400) {
                if (puck.worldX > 741376 - CueController.instance.ballRadius) {
                    puck.worldX = 741376 - CueController.instance.ballRadius;
                }
                if (puck.worldY > 1253376 - CueController.instance.ballRadius) {
                    puck.worldY = 1253376 - CueController.instance.ballRadius;
                }
            } else if (distanceSquared(CueController.columnX[1], CueController.rowY[2], puck.x, puck.y) <= 400) {
                if (puck.worldX > 741376 - CueController.instance.ballRadius) {
                    puck.worldX = 741376 - CueController.instance.ballRadius;
                }
                if (puck.worldY < 57344 + CueController.instance.ballRadius) {
                    puck.worldY = 57344 + CueController.instance.ballRadius;
                }
            } else if (puck.worldY > 696320 || puck.worldY < 614400) {
                if (puck.worldX <= 184320) {
                    puck.worldX = 184320;
                }
                if (puck.worldX >= 716800) {
                    puck.worldX = 716800;
                }
                if (puck.worldY >= 1208320) {
                    puck.worldY = 1208320;
                }
                if (puck.worldY <= 102400) {
                    puck.worldY = 102400;
                }
            }
            // Screen coordinates are refreshed from the new world position, and the next update's
            // corner tests read them.
            puck.updateScreenPos();
            return;
        }
        // Friction stops at zero, so the puck never runs backwards; a stopped puck is set to rest
        // here.
        puck.length = 0;
        // At rest, the world position is rebuilt from screen x and y using the same 320 - y flip
        // that the pocket and jaw code use. The direction is reset to dirX 0 and dirY 4096.
        puck.worldX = FixedMath.fromInt(puck.x);
        puck.worldY = FixedMath.fromInt(320 - puck.y);
        puck.dirX = 0;
        puck.dirY = 4096;
    } 
     /**
     * Bounces the puck off the pocket edges and the rails.
     * @param puck the moving puck
     * @returns the rail that was hit (0 to 3), or -1 if none
     */
      public final int bounceOffWalls(Sprite puck){
        // The middle band that update leaves unclamped gets no bounce either, so a ball there
        // passes through without being reflected.
        if (puck.worldY <= 696320 && puck.worldY >= 614400) {
            return -1;
        }
        // Near a corner pocket the ball is tested against that pocket's two jaw edges, and the
        // method returns -1 because no rail was struck. Here a hit swaps dirX and dirY with
        // negation, so dirX 1000 and dirY 3000 become dirX -3000 and dirY -1000. Both jaw tests
        // run, so if both hit in one call the two reflections cancel and the direction is left
        // unchanged.
        if (distanceSquared(CueController.columnX[0], CueController.rowY[0], puck.x, puck.y) <= 400) {
            // Edge ends are given in world units: screen x is shifted by ballRadius and screen y
            // is flipped as 320 minus y, so the test runs against the ball's centre.
            if (hitsSegment(FixedMath.fromInt(CueController.columnX[0]) - CueController.instance.ballRadius, FixedMath.fromInt(320 - (CueController.rowY[0] + 16)), FixedMath.fromInt(40) - CueController.instance.ballRadius, FixedMath.fromInt(284), puck)) {
                temp = puck.dirX;
                puck.dirX = -puck.dirY;
                puck.dirY = -temp;
            }
            if (hitsSegment(FixedMath.fromInt(46) + CueController.instance.ballRadius, FixedMath.fromInt(306), FixedMath.fromInt(51) + CueController.instance.ballRadius, FixedMath.fromInt(300), puck)) {
                temp = puck.dirX;
                puck.dirX = -puck.dirY;
                puck.dirY = -temp;
            }
            return -1;
        }
        // At this corner the reflection is a plain swap with no negation: dirX 1000 and dirY 3000
        // become dirX 3000 and dirY 1000.
        if (distanceSquared(CueController.columnX[0], CueController.rowY[2], puck.x, puck.y) <= 400) {
            if (hitsSegment(FixedMath.fromInt(CueController.columnX[0]) - CueController.instance.ballRadius, FixedMath.fromInt(320 - (CueController.rowY[2] - 14)), FixedMath.fromInt(40) - CueController.instance.ballRadius, FixedMath.fromInt(34), puck)) {
                temp = puck.dirX;
                puck.dirX = puck.dirY;
                puck.dirY = temp;
            }
            if (hitsSegment(FixedMath.fromInt(48) + CueController.instance.ballRadius, FixedMath.fromInt(14), FixedMath.fromInt(52) + CueController.instance.ballRadius, FixedMath.fromInt(20), puck)) {
                temp = puck.dirX;
                puck.dirX = puck.dirY;
                puck.dirY = temp;
            }
            return -1;
        }
        // The column 1, row 0 corner also reflects by a plain swap, while the column 1, row 2
        // corner below negates, like column 0, row 0.
        if (distanceSquared(CueController.columnX[1], CueController.rowY[0], puck.x, puck.y) <= 400) {
            if (hitsSegment(FixedMath.fromInt(CueController.columnX[1]) + CueController.instance.ballRadius, FixedMath.fromInt(320 - (CueController.rowY[0] + 15)), FixedMath.fromInt(180) + CueController.instance.ballRadius, FixedMath.fromInt(286), puck)) {
                temp = puck.dirX;
                puck.dirX = puck.dirY;
                puck.dirY = temp;
            }
            if (hitsSegment(FixedMath.fromInt(167) - CueController.instance.ballRadius, FixedMath.fromInt(300), FixedMath.fromInt(175) - CueController.instance.ballRadius, FixedMath.fromInt(306), puck)) {
                temp = puck.dirX;
                puck.dirX = puck.dirY;
                puck.dirY = temp;
            }
            return -1;
        }
        if (distanceSquared(CueController.columnX[1], CueController.rowY[2], puck.x, puck.y) <= 400) {
            if (hitsSegment(FixedMath.fromInt(CueController.columnX[1]) + CueController.instance.ballRadius, FixedMath.fromInt(28), FixedMath.fromInt(180) + CueController.instance.ballRadius, FixedMath.fromInt(32), puck)) {
                temp = puck.dirX;
                puck.dirX = -puck.dirY;
                puck.dirY = -temp;
            }
            if (hitsSegment(FixedMath.fromInt(174) - CueController.instance.ballRadius, FixedMath.fromInt(14), FixedMath.fromInt(168) - CueController.instance.ballRadius, FixedMath.fromInt(20), puck)) {
                temp = puck.dirX;
                puck.dirX = -puck.dirY;
                puck.dirY = -temp;
            }
            return -1;
        }
        // On a rail hit the ball is put back on the limit, the velocity component across the rail
        // is negated together with its paired direction component, and the rail's index is
        // returned. The rails are tested in order low x, high x, high y, low y, and only the first
        // hit is reported.
        if (puck.worldX <= 184320) {
            puck.velX = -puck.velX;
            puck.dirY = -puck.dirY;
            puck.worldX = 184320;
            // Only the cue ball, number 0, takes the extra impulse from spin. Modes 3 and 4
            // apply it at 3x and modes 7 and 8 at 6x. With impulse 2 in mode 3, dirX changes by 30
            // toward the inside.
            if (puck.number == 0) {
                switch (CueController.instance.spinPosition) {
                    case 3:
                    case 4:
                        puck.dirX += -5 * CueController.instance.spinImpulse * 3;
                        break;
                    case 7:
                    case 8:
                        puck.dirX += -5 * CueController.instance.spinImpulse * 6;
                        break;
                    default:
                        break;
                }
                // Spin is used up on the first rail the cue ball touches in any spin mode, so
                // later rail bounces get no extra push unless spinImpulse is set again.
                CueController.instance.spinImpulse = 0;
            }
            return 0; 
        }
        // Mirror of the low-x rail with the spin term's sign flipped: for example, impulse 2 in
        // mode 7 adds 5 × 2 × 6 = 60 to dirX.
        if (puck.worldX >= 716800) {
            puck.velX = -puck.velX;
            puck.dirY = -puck.dirY;
            puck.worldX = 716800;
            if (puck.number == 0) {
                switch (CueController.instance.spinPosition) {
                    case 3:
                    case 4:
                        puck.dirX += 5 * CueController.instance.spinImpulse * 3;
                        break;
                    case 7:
                    case 8:
                        puck.dirX += 5 * CueController.instance.spinImpulse * 6;
                        break;
                    default:
                        break;
                }
                CueController.instance.spinImpulse = 0;
            }
            return 1; 
        }
        // The top and bottom rails flip velY and dirX, and they apply spin to dirY rather than
        // dirX.
        if (puck.worldY >= 1208320) {
            puck.velY = -puck.velY;
            puck.dirX = -puck.dirX;
            puck.worldY = 1208320;
            if (puck.number == 0) {
                switch (CueController.instance.spinPosition) {
                    case 3:
                    case 4:
                        puck.dirY += -5 * CueController.instance.spinImpulse * 3;
                        break;
                    case 7:
                    case 8:
                        puck.dirY += -5 * CueController.instance.spinImpulse * 6;
                        break;
                    default:
                        break;
                }
                CueController.instance.spinImpulse = 0;
            }
            return 2; 
        }
        if (puck.worldY <= 102400) {
            puck.velY = -puck.velY;
            puck.dirX = -puck.dirX;
            puck.worldY = 102400;
            if (puck.number == 0) {
                switch (CueController.instance.spinPosition) {
                    case 3:
                    case 4:
                        puck.dirY += 5 * CueController.instance.spinImpulse * 3;
                        break;
                    case 7:
                    case 8:
                        puck.dirY += 5 * CueController.instance.spinImpulse * 6;
                        break;
                    default:
                        break;
                }
                CueController.instance.spinImpulse = 0;
            }
            return 3; 
        }
        // Reached when the ball is outside the middle band, near no corner and inside every rail
        // limit.
        return -1;
      } 


    /**
     * Tests one live ball against the six pocket centres (two columns by three rows). On a hit it
     * takes the ball out of play, updates the counters and records the ball in the active player's
     * lists.
     */
    final void checkPockets(Sprite sprite) {
        if (sprite.alive) {
            for (int column = 0; column < 2; column++) {
                for (int row = 0; row < 3; row++) {
                    if (row == 1) {
                        if (column == 0) {
                            this.offset = -3;
                        } else if (column == 1) {
                            this.offset = 3;
                        }
                    } else {
                        this.offset = 0;
                    }

                    // The pocket centre is converted to world units with y flipped as 320 - rowY,
                    // so it can be compared to worldX and worldY with the fixed-point distance.
                    int pocketDistance = distance(FixedMath.fromInt(CueController.columnX[column] + this.offset), FixedMath.fromInt(320 - CueController.rowY[row]), sprite.worldX, sprite.worldY);

                    // A ball whose centre lies within 57344 world units of a pocket centre counts
                    // as potted.
                    if (pocketDistance <= 57344) {
                            // The group counters never go below zero. The 8-ball (number
                            // 8) does not take from them.
                            if (sprite.number != 8 && sprite.group == 2) {
                                CueController.instance.group2Left--;
                                if (CueController.instance.group2Left <= 0) {
                                    CueController.instance.group2Left = 0;
                                }
                            }
                            if (sprite.number != 8 && sprite.group == 1) {
                                CueController.instance.group1Left--;
                                if (CueController.instance.group1Left <= 0) {
                                    CueController.instance.group1Left = 0;
                                }
                            }
                            // ballsLeft counts object balls only, so potting the cue ball does not
                            // lower it.
                            if (sprite.number != 0) {
                                CueController.instance.ballsLeft--;
                            }
                            // These flags are set for any ball carrying group 1 or 2, with no
                            // check on its number.
                            if (sprite.group == 1) {
                                CueController.instance.group1Potted = true;
                            } else if (sprite.group == 2) {
                                CueController.instance.group2Potted = true;
                            }
                            // falling marks the ball as sinking. Clearing length, velocity and
                            // direction leaves it in the same state as update's rest branch.
                            sprite.alive = false;
                            sprite.falling = true;
                            if (sprite.number != 0) {
                                CueController.instance.parkedCount++;
                            }
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.length = 0;
                            sprite.dirX = 0;
                            sprite.dirY = 4096;
                            // Potted object balls are spaced 7 apart by how many have been parked,
                            // so the third one parked gets parkOffset 21. The cue ball takes the
                            // current count without raising it.
                            sprite.parkOffset = CueController.instance.parkedCount * 7;
                            if (sprite.number != 0) {
                                // Object balls are moved to screen point (12, 110) and the cue
                                // ball to (110, 240).
                                sprite.setScreenPos(12, 110);
                            } else {
                                sprite.setScreenPos(110, 240);
                            }

                            // The active player's lists collect pocketed object balls, but only in
                            // states 2 and 3. The cue ball and the 8-ball are left out, except in
                            // openIdsB.
                            if (CueController.instance.players[0].active) {
                                // When player 0 pots a ball of player 1's group, it is appended to
                                // opponentIdsA and scoreA loses 10. The counters are not reset or
                                // bounded here, so the arrays must be large enough for every entry
                                // made during a shot.
                                if (sprite.group == CueController.instance.players[1].group) {
                                    if (sprite.number != 0) {
                                        if (sprite.number != 8) {
                                                switch (CueController.instance.state) {
                                                    case 2:
                                                    case 3:
                                                    CueController.instance.opponentIdsA[CueController.instance.opponentCountA] = sprite.number;
                                                    CueController.instance.opponentCountA++;
                                                    CueController.instance.scoreA -= 10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // A ball of player 0's group, or any object ball while player 0
                                // has no group (group 0), is stored in the current row pottedRowA
                                // of pottedRowsA at index comboCountA.
                                if (sprite.group == CueController.instance.players[0].group || CueController.instance.players[0].group == 0) {
                                    if (sprite.number != 0) {
                                        if (sprite.number != 8) {
                                                switch (CueController.instance.state) {
                                                    case 2:
                                                    case 3:
                                                    CueController.instance.pottedRowsA[CueController.instance.pottedRowA][CueController.instance.comboCountA] = sprite.number;
                                                    CueController.instance.comboCountA++;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // While player 0 has no group, every potted object ball except the
                                // 8-ball is also listed in openIdsA.
                                if (CueController.instance.players[0].group == 0 && sprite.number != 0) {
                                    if (sprite.number != 8) {
                                            switch (CueController.instance.state) {
                                                case 2:
                                                case 3:
                                                CueController.instance.openIdsA[CueController.instance.openCountA] = sprite.number;
                                                CueController.instance.openCountA++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            // Same bookkeeping for player 1, using the B lists and scoreB.
                            if (CueController.instance.players[1].active) {
                                if (sprite.group == CueController.instance.players[0].group) {
                                    if (sprite.number != 0) {
                                        if (sprite.number != 8) {
                                                switch (CueController.instance.state) {
                                                    case 2:
                                                    case 3:
                                                    CueController.instance.opponentIdsB[CueController.instance.opponentCountB] = sprite.number;
                                                    CueController.instance.opponentCountB++;
                                                    CueController.instance.scoreB -= 10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                if (sprite.group == CueController.instance.players[1].group || CueController.instance.players[1].group == 0) {
                                    if (sprite.number != 0) {
                                        if (sprite.number != 8) {
                                                switch (CueController.instance.state) {
                                                    case 2:
                                                    case 3:
                                                    CueController.instance.pottedRowsB[CueController.instance.pottedRowB][CueController.instance.comboCountB] = sprite.number;
                                                    CueController.instance.comboCountB++;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // Entry here depends on players[0].group being 0, and there is no
                                // ball-number filter, so any potted ball is added in states 2 and
                                // 3.
                                if (CueController.instance.players[0].group == 0) {
                                        switch (CueController.instance.state) {
                                            case 2:
                                            case 3:
                                            CueController.instance.openIdsB[CueController.instance.openCountB] = sprite.number;
                                            CueController.instance.openCountB++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    
    /**
     * Resolves contact between two live balls. It records the first ball the cue ball touches,
     * releases shot locks when another ball is hit, pushes the balls apart, exchanges their normal
     * speeds, applies cue-ball spin and steers a locked target ball. It returns true only for
     * exactly coincident centres or for overlapping balls that are both at rest. A resolved
     * collision returns false, as does a pair that is not touching.
     */
    final boolean collide(Sprite spriteA, Sprite spriteB) {
        if (spriteA.alive && spriteB.alive) {
            // Coincident centres give no normal direction, so only the first-hit and lock
            // bookkeeping runs and neither ball is moved.
            if (spriteB.worldX == spriteA.worldX && spriteB.worldY == spriteA.worldY) {
                // In this branch the first hit is taken only when the other ball is numbered 1 to
                // 15, which excludes the cue ball itself.
                if (spriteA.number == 0 && CueController.instance.awaitingFirstHit && spriteB.number < 16 && spriteB.number != 0) {
                    CueController.instance.firstHit = (byte)spriteB.number;
                    CueController.instance.awaitingFirstHit = false;
                } else if (spriteB.number == 0 && CueController.instance.awaitingFirstHit && spriteA.number < 16 && spriteA.number != 0) {
                    CueController.instance.firstHit = (byte)spriteA.number;
                    CueController.instance.awaitingFirstHit = false;
                }

                // The player's lock is released when spriteB is not the aimed ball. Only spriteB
                // is compared, so the outcome depends on the order of the arguments.
                if (spriteB.number != CueController.instance.aimedBall && CueController.instance.playerShotLocked && CueController.instance.aimedBall != 0) {
                    CueController.instance.playerShotLocked = false;
                    CueController.instance.aiShotLocked = false;
                }

                // The AI's lock is released the same way when spriteB is not the first entry of
                // bestMove.
                if (spriteB.number != CueController.instance.bestMove[0][0][0] && CueController.instance.aiShotLocked) {
                    CueController.instance.playerShotLocked = false;
                    CueController.instance.aiShotLocked = false;
                }
                return true;
            }
            this.deltaX = FixedMath.subtract(spriteB.worldY, spriteA.worldY);
            this.deltaY = FixedMath.subtract(spriteB.worldX, spriteA.worldX);
            this.distanceSq = FixedMath.add(FixedMath.multiply(this.deltaX, this.deltaX), FixedMath.multiply(this.deltaY, this.deltaY));

            // 495616 is the squared contact threshold, in the same units as distanceSq.
            // isColliding uses the same value, so the two methods agree on what counts as
            // touching.
            if (this.distanceSq < 495616) {
                if (spriteB.number != CueController.instance.aimedBall && CueController.instance.playerShotLocked && CueController.instance.aimedBall != 0) {
                    CueController.instance.playerShotLocked = false;
                    CueController.instance.aiShotLocked = false;
                }

                if (spriteB.number != CueController.instance.bestMove[0][0][0] && CueController.instance.aiShotLocked) {
                    CueController.instance.playerShotLocked = false;
                    CueController.instance.aiShotLocked = false;
                }

                // The square root is skipped at zero, which leaves distanceSq at 0.
                if (this.distanceSq > 0) {
                    this.distanceSq = FixedMath.sqrt(this.distanceSq);
                }

                // While a called shot is locked and no ball has been hit yet, a preset normal from
                // the controller replaces the geometric one.
                if (CueController.instance.awaitingFirstHit && CueController.instance.playerShotLocked) {
                    this.normalX = CueController.instance.dirY;
                    this.normalY = CueController.instance.dirX;
                } else {
                    this.normalX = FixedMath.divide(this.deltaX, this.distanceSq);
                    this.normalY = FixedMath.divide(this.deltaY, this.distanceSq);
                }

                // Two resting balls that overlap are reported as touching but are not pushed apart
                // or given speed.
                if (spriteA.length == 0 && spriteB.length == 0) {
                    return true;
                }

                // Unlike the coincident branch, here any ball numbered below 16 can be recorded as
                // the first hit.
                if (spriteA.number == 0 && CueController.instance.awaitingFirstHit && spriteB.number < 16) {
                    CueController.instance.firstHit = (byte)spriteB.number;
                    CueController.instance.awaitingFirstHit = false;
                } else if (spriteB.number == 0 && CueController.instance.awaitingFirstHit && spriteA.number < 16) {
                    CueController.instance.firstHit = (byte)spriteA.number;
                    CueController.instance.awaitingFirstHit = false;
                }
                // Push the two balls apart along the contact normal, from the midpoint taken before
                // either moves.
                int midX = FixedMath.multiply(2048, FixedMath.add(spriteA.worldX, spriteB.worldX));
                int midY = FixedMath.multiply(2048, FixedMath.add(spriteA.worldY, spriteB.worldY));
                // Each ball is placed 22528 from the midpoint along the normal, on opposite sides,
                // so after contact they sit the same distance apart however deeply they
                // overlapped.
                spriteA.worldX = FixedMath.subtract(midX, FixedMath.multiply(22528, this.normalY));
                spriteA.worldY = FixedMath.subtract(midY, FixedMath.multiply(22528, this.normalX));
                spriteB.worldX = FixedMath.add(midX, FixedMath.multiply(22528, this.normalY));
                spriteB.worldY = FixedMath.add(midY, FixedMath.multiply(22528, this.normalX));

                // Refreshing the screen positions keeps x and y in step with the moved world
                // positions, which the corner tests in update and bounceOffWalls read.
                spriteA.updateScreenPos();
                spriteB.updateScreenPos();

                // Each direction is split into tangent and normal parts using the swapped pairing,
                // with dirX going with normalY.
                this.tangentialA = FixedMath.subtract(FixedMath.multiply(spriteA.dirX, this.normalY), FixedMath.multiply(spriteA.dirY, this.normalX));
                this.normalA = FixedMath.add(FixedMath.multiply(spriteA.dirY, this.normalY), FixedMath.multiply(spriteA.dirX, this.normalX));
                this.tangentialB = FixedMath.subtract(FixedMath.multiply(spriteB.dirX, this.normalY), FixedMath.multiply(spriteB.dirY, this.normalX));
                this.normalB = FixedMath.add(FixedMath.multiply(spriteB.dirY, this.normalY), FixedMath.multiply(spriteB.dirX, this.normalX));
                this.velocityA = FixedMath.multiply(spriteA.length, this.normalA);
                this.dotA = FixedMath.multiply(spriteA.length, this.tangentialA);
                this.velocityB = FixedMath.multiply(spriteB.length, this.normalB);
                this.dotB = FixedMath.multiply(spriteB.length, this.tangentialB);
                // The balls exchange their velocity components along the normal.
                this.swapTemp = this.velocityA;
                this.velocityA = this.velocityB;
                this.velocityB = this.swapTemp;
                // Velocities are rebuilt from the exchanged normal speeds and each ball's own
                // tangential speed. So when a moving ball strikes a still one head-on, the mover
                // keeps only its tangential part and the still ball takes the normal part.
                spriteA.velX = FixedMath.subtract(FixedMath.multiply(this.velocityA, this.normalY), FixedMath.multiply(this.dotA, this.normalX));
                spriteB.velX = FixedMath.subtract(FixedMath.multiply(this.velocityB, this.normalY), FixedMath.multiply(this.dotB, this.normalX));
                spriteA.velY = FixedMath.add(FixedMath.multiply(this.velocityA, this.normalX), FixedMath.multiply(this.dotA, this.normalY));
                spriteB.velY = FixedMath.add(FixedMath.multiply(this.velocityB, this.normalX), FixedMath.multiply(this.dotB, this.normalY));
                // Spin applies only when the cue ball is passed as spriteA. Modes 1 and 5 add half
                // of the other ball's new velocity, and modes 2 and 6 subtract all of it, each
                // scaled by power times spinImpulse. spinImpulse is then cleared whatever the
                // mode.
                if (spriteA.number == 0) {
                    switch (CueController.instance.spinPosition) {
                        case 1:
                            spriteA.velY += FixedMath.multiply(FixedMath.divide(spriteB.velY, FixedMath.fromInt(2)), FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            spriteA.velX += FixedMath.multiply(FixedMath.divide(spriteB.velX, FixedMath.fromInt(2)), FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            break;
                        case 2:
                            spriteA.velY -= FixedMath.multiply(spriteB.velY, FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            spriteA.velX -= FixedMath.multiply(spriteB.velX, FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            break;
                        case 5:
                            spriteA.velY += FixedMath.multiply(FixedMath.divide(spriteB.velY, FixedMath.fromInt(2)), FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            spriteA.velX += FixedMath.multiply(FixedMath.divide(spriteB.velX, FixedMath.fromInt(2)), FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            break;
                        case 6:
                            spriteA.velY -= FixedMath.multiply(spriteB.velY, FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            spriteA.velX -= FixedMath.multiply(spriteB.velX, FixedMath.multiply(FixedMath.fromInt(CueController.instance.power), CueController.instance.spinImpulse));
                            break;
                        default:
                            break;
                    }

                    CueController.instance.spinImpulse = 0;
                }

                // Run only after all the velocity changes above, so each sprite sees its final
                // velocity.
                spriteA.computeDirection();
                spriteB.computeDirection();

                // A locked target ball hit by the cue ball is handed to updateCar.
                if (spriteA.number == CueController.instance.aimedBall && spriteB.number == 0 && CueController.instance.playerShotLocked && CueController.instance.aimedBall != 0) {
                    CueController.instance.steerTargetBall(spriteA.number);
                }

                if (spriteB.number == CueController.instance.aimedBall && spriteA.number == 0 && CueController.instance.playerShotLocked && CueController.instance.aimedBall != 0) {
                    CueController.instance.steerTargetBall(spriteB.number);
                }

                // The AI case matches on bestMove[0][0][0] and needs only aiShotLocked, with no
                // aimedBall check.
                if (spriteA.number == CueController.instance.bestMove[0][0][0] && spriteB.number == 0 && CueController.instance.aiShotLocked) {
                    CueController.instance.steerTargetBall(spriteA.number);
                }

                if (spriteB.number == CueController.instance.bestMove[0][0][0] && spriteA.number == 0 && CueController.instance.aiShotLocked) {
                    CueController.instance.steerTargetBall(spriteB.number);
                }
            }
        }

        return false;
    } 

    /**
     * The same touching test as collide, with no effect on the balls or the game state. It still
     * overwrites the deltaX, deltaY and distanceSq scratch fields.
     */
    final boolean isColliding(Sprite spriteA, Sprite spriteB) {
        if (spriteA.alive && spriteB.alive) {
            if (spriteB.worldX == spriteA.worldX && spriteB.worldY == spriteA.worldY) {
                return true;
            }
            this.deltaX = FixedMath.subtract(spriteB.worldY, spriteA.worldY);
            this.deltaY = FixedMath.subtract(spriteB.worldX, spriteA.worldX);
            this.distanceSq = FixedMath.add(FixedMath.multiply(this.deltaX, this.deltaX), FixedMath.multiply(this.deltaY, this.deltaY));
            if (this.distanceSq < 495616) {
                return true;
            }
        }
        return false;
    } 
    
    /**
     * Fixed-point Euclidean distance built from FixedMath operations; checkPockets uses it on
     * world coordinates.
     */
    static int distance(int startX, int startY, int endX, int endY) {
        return FixedMath.sqrt(FixedMath.add(FixedMath.multiply(FixedMath.subtract(endX, startX), FixedMath.subtract(endX, startX)), FixedMath.multiply(FixedMath.subtract(endY, startY), FixedMath.subtract(endY, startY))));
    } 
    
    /**
     * Plain int squared distance with no fixed-point scaling, so it suits small screen
     * coordinates: (0, 0) to (12, 16) gives 400. Differences in world units would overflow int.
     */
    static int distanceSquared(int startX, int startY, int endX, int endY) {
        return (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
    } 

    /**
     * Slope (deltaW - deltaY) / (deltaZ - deltaX) by FixedMath.divide, returning -1 when the x
     * difference is zero.
     */
    static int computeRatio(int deltaX, int deltaY, int deltaZ, int deltaW) {
        if (FixedMath.subtract(deltaZ, deltaX) != 0) {
            return FixedMath.divide(FixedMath.subtract(deltaW, deltaY), FixedMath.subtract(deltaZ, deltaX));
        }
        return -1;
    }

    // Tells whether the ball lies within the widened bounds of the edge and close enough to its line.
    static boolean hitsSegment(int edgeStartX, int edgeStartY, int edgeEndX, int edgeEndY, Sprite ballSprite) {
        int minX, maxX, minY, maxY;
        // The edge's bounding box, which is then widened by ballRadius on every side.
        minX = (edgeStartX < edgeEndX) ? edgeStartX : edgeEndX;
        maxX = (edgeStartX > edgeEndX) ? edgeStartX : edgeEndX;
        minY = (edgeStartY < edgeEndY) ? edgeStartY : edgeEndY;
        maxY = (edgeStartY > edgeEndY) ? edgeStartY : edgeEndY;

        minX -= CueController.instance.ballRadius;
        maxX += CueController.instance.ballRadius;
        minY -= CueController.instance.ballRadius;
        maxY += CueController.instance.ballRadius;

        // The line test runs only for a ball inside the widened box, which keeps the infinite line
        // from catching balls beyond the edge's ends.
        if (minX <= ballSprite.worldX && ballSprite.worldX <= maxX && ballSprite.worldY <= maxY && minY <= ballSprite.worldY) {
            int deltaY = FixedMath.subtract(edgeEndY, edgeStartY);
            int deltaX = FixedMath.subtract(edgeEndX, edgeStartX);
            // The line through both ends is deltaY·x − deltaX·y + lineOffset = 0. The absolute
            // value of that expression at the ball, divided by the edge's length, gives the
            // perpendicular distance.
            int lineOffset = FixedMath.subtract(FixedMath.multiply(edgeStartY, deltaX), FixedMath.multiply(edgeStartX, deltaY));
            int distance = FixedMath.divide(Math.abs(FixedMath.add(FixedMath.subtract(FixedMath.multiply(deltaY, ballSprite.worldX), FixedMath.multiply(deltaX, ballSprite.worldY)), lineOffset)), FixedMath.sqrt(FixedMath.add(FixedMath.multiply(deltaY, deltaY), FixedMath.multiply(deltaX, deltaX))));
            
            // A hit needs the ball's centre to be within 45056 of the line.
            if (distance <= 45056) {
                return true;
            }
            return false;
        } 
        return false;
    }
}
