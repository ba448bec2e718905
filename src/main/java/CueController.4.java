import javax.microedition.lcdui.Image;

/**
 * Drives the round flow through the byte codes in state and subMode. Every transition goes through
 * enterState, and 8 is always the second argument.
 */
public final class CueController {
    static CueController instance;
    private PuckPhysics physics;
    private Puck[] balls;
    private RoundState roundState;
    byte state;
    byte subMode;
    private int teamSize;
    private int teamBCount;
    private int teamACount;
    /**
     * The y value is mirrored before use. Distances are measured to (110, 320 - 74) = (110, 246),
     * converted with FixedMath.toFixed. Changing ANCHOR moves the target for state 1 and for
     * subMode 0 of state 3 together.
     */
    private static int[] ANCHOR = {110, 74};
    private Puck currentPuck;
    PlayerProfile[] profiles;
    private int frameCount;
    private byte teamSide;
    byte comboCount = 0;
    private byte phase = 0;
    private byte retryCount = 0;
    byte difficulty;
    int tick;
    private int waitTicks;
    private byte kickoffSide;
    byte pocketPick;
    boolean active = true;
    private byte nextState;
    int animStep;
    private int cameraX;
    private int rightAngle = FixedMath.toFixed(90);
    private int cameraY;
    private int cameraSpeed;
    private int cameraTarget = 0;
    private boolean fired;
    boolean flagB = false;
    boolean flagC = false;
    byte headIndex;
    private int delay;
    private int bestDistanceA;
    private int bestDistanceB;
    /**
     * Scratch minimum for the distance loops. After a full contest, bestDistanceA and
     * bestDistanceB hold each team's result.
     */
    private int bestDistance;
    int courtOffsetX;
    /**
     * Starts at 20. In state 1 each close result subtracts one, so twenty close results trigger
     * the transition. In subMode 0 of state 3 a close result subtracts two, so ten are enough. A
     * result at or beyond 36864 zeroes it at once.
     */
    private int countdown = 20;
    private Image banner;
    private Image portraitSprite;

    /**
     * 根据当前状态决定是否切换主状态
     */
    private void updateState() {
        // State 1 and subMode 0 of state 3 score distances to the anchor. State 2 and subMode 1 of
        // state 3 decide the outcome from whether balls[0] and balls[8] are alive, flagB, flagC,
        // each profile's slotMask and balls[pocketPick].startFrame. Any other state does nothing
        // here.
        switch (state) {
            case 1:
                {
                    // 双方人数齐全时，比较各队离锚点的最近距离，较近的一方获胜
                    if (teamBCount == teamSize && teamACount == teamSize) {
                        // Team A occupies balls[1..teamACount] and team B occupies balls[teamSize
                        // + 1 .. teamSize + teamBCount]. balls therefore needs at least 2 *
                        // teamSize + 1 entries.
                        bestDistance = bestDistanceA;
                        for (int i = 1; i <= teamACount; i++) {
                            bestDistanceA = PuckPhysics.distance(balls[i].x, balls[i].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                            bestDistance = bestDistance < bestDistanceA ? bestDistance : bestDistanceA;
                        }
                        bestDistanceA = bestDistance;
                        bestDistanceB = PuckPhysics.distance(balls[1 + teamSize].x, balls[1 + teamSize].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                        bestDistance = bestDistanceB;
                        for (int i = 2; i <= teamBCount; i++) {
                            bestDistanceB = PuckPhysics.distance(balls[i + teamSize].x, balls[i + teamSize].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                            bestDistance = bestDistance < bestDistanceB ? bestDistance : bestDistanceB;
                        }
                        bestDistanceB = bestDistance;
                        // Ties go to profile 1, because team A must be strictly closer to win.
                        if (bestDistanceA < bestDistanceB) {
                            profiles[0].winner = true;
                        } else {
                            profiles[1].winner = true;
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
                    // Profile 0 is checked first, and its branch always ends the case. Profile 1's
                    // countdown therefore runs only when profile 0 is not active. A far result
                    // zeroes countdown and transitions on this same call.
                    if (profiles[0].active) {
                        if (bestDistanceA < 36864) {
                            countdown--;
                        } else {
                            countdown = 0;
                        }
                        if (countdown == 0) {
                            nextState = 6;
                            enterState((byte) 13, (byte) 8);
                            return;
                        }
                        break;
                    }
                    if (profiles[1].active) {
                        if (bestDistanceB < 36864) {
                            countdown--;
                        } else {
                            countdown = 0;
                        }
                        if (countdown == 0) {
                            // Every entry into state 9 in this method also sets fired. So does
                            // every hand-off with nextState 9 in state 3.
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                    }
                    break;
                }
            case 2:
                // Here balls[0] is gone. If balls[8] is also gone, the active profile loses. If
                // balls[8] remains, profile 0 restarts according to phase and profile 1 goes to
                // state 9.
                if (!balls[0].alive) {
                    if (!balls[8].alive) {
                        // No return follows this branch. An active profile therefore still gets
                        // the winner set and state 10 entered below.
                        if (roundState.ended) {
                            delay = 21;
                            banner = Draw.loadImage("/png/rw/7.png");
                            nextState = 10;
                            enterState((byte) 11, (byte) 8);
                        }
                        if (profiles[0].active) {
                            profiles[1].winner = true;
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        if (profiles[1].active) {
                            profiles[0].winner = true;
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        break;
                    }
                    if (profiles[0].active) {
                        // headIndex 7, 8 and 9 get a longer delay, 29..34 rather than 9..17. The
                        // same choice is made before every profile 0 restart in state 2.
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
                        // phase counts these restarts. Restart 1 shows picture 11 through state
                        // 13. Restart 2 goes straight to state 11 with no new picture. Restart 3
                        // and later show picture 12 through state 13. All of them use nextState 6.
                        phase++;
                        resetPlayers();
                        resetBall();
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
                        enterState((byte) 11, (byte) 8);
                        return;
                    }
                    if (profiles[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // Here balls[0] is still present but balls[8] is gone. This decides the game,
                // unless roundState.ended is set; in that case banner 7 is loaded with delay 21
                // and state 11 leads on to state 10.
                if (!balls[8].alive) {
                    if (roundState.ended) {
                        delay = 21;
                        banner = Draw.loadImage("/png/rw/7.png");
                        nextState = 10;
                        enterState((byte) 11, (byte) 8);
                        return;
                    }
                    // With one profile active, that profile wins only if all three hold: its
                    // slotMask is 3, neither flagB nor flagC is set, and
                    // balls[pocketPick].startFrame is 3. Any other finish gives the win to the
                    // other profile. If neither profile is active, no winner is set, but state 10
                    // is still entered.
                    if (!profiles[0].active || profiles[0].slotMask != 3 || flagB || flagC || balls[pocketPick].startFrame != 3) {
                        if (profiles[1].active && profiles[1].slotMask == 3 && !flagB && !flagC && balls[pocketPick].startFrame == 3) {
                            profiles[1].winner = true;
                        } else if (profiles[0].active && profiles[0].slotMask != 3) {
                            profiles[1].winner = true;
                        } else if (!profiles[1].active || profiles[1].slotMask == 3) {
                            if (profiles[0].active && profiles[0].slotMask == 3 && (flagB || flagC || balls[pocketPick].startFrame != 3)) {
                                profiles[1].winner = true;
                            } else if (profiles[1].active && profiles[1].slotMask == 3 && (flagB || flagC || balls[pocketPick].startFrame != 3)) {
                                profiles[0].winner = true;
                            }
                        } else {
                            profiles[0].winner = true;
                        }
                    } else {
                        profiles[0].winner = true;
                    }
                    enterState((byte) 10, (byte) 8);
                    return;
                }
                // When active is set, profile 0 restarts through advanceRound and then state 13
                // with nextState 6. Profile 1 goes to state 9.
                if (active) {
                    if (profiles[0].active) {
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
                        resetPlayers();
                        resetBall();
                        nextState = 6;
                        enterState((byte) 13, (byte) 8);
                        return;
                    }
                    if (profiles[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // A slotMask of 0 on profile 0 hands off to stepState, whichever profile is
                // active.
                if (profiles[0].slotMask == 0) {
                    stepState();
                    return;
                }
                // From here on, the flags are read against slotMask: 1 pairs with flagC and 2
                // pairs with flagB. When both flags are set, profile 0 advances the round and
                // profile 1 goes to state 9.
                if (flagB && flagC) {
                    if (profiles[0].active) {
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
                    if (profiles[1].active) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    break;
                }
                // With neither flag set, the active side continues only if
                // balls[pocketPick].startFrame equals its slotMask. Profile 0 then goes to state 6
                // and profile 1 to state 7. Otherwise profile 0 is reset into state 11 with
                // nextState 6, and profile 1 goes to state 9.
                if (!flagB && !flagC) {
                    if (profiles[0].active) {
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
                        if (balls[pocketPick].startFrame != profiles[0].slotMask) {
                            resetPlayers();
                            resetBall();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    if (profiles[1].active) {
                        if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 7, (byte) 8);
                        return;
                    }
                    break;
                }
                // Exactly one flag is set, and it is the one paired with profile 0's slotMask. A
                // matching startFrame shows the move for profile 0 or sends profile 1 to state 6.
                // A mismatch resets profile 0 into state 11, or sends profile 1 to state 9.
                if (profiles[0].active && profiles[0].slotMask == 1 && flagC && !flagB || profiles[0].active && profiles[0].slotMask == 2 && !flagC && flagB) {
                    if (profiles[0].active) {
                        if (balls[pocketPick].startFrame != profiles[0].slotMask) {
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
                            resetPlayers();
                            resetBall();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        showPlayerMove();
                        return;
                    }
                    if (profiles[1].active) {
                        if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    break;
                }
                // Same outcomes as the block above, but keyed on profile 1's slotMask. The inner
                // checks still route by which profile is active.
                if (profiles[1].active && profiles[1].slotMask == 1 && flagC && !flagB || profiles[1].active && profiles[1].slotMask == 2 && !flagC && flagB) {
                    if (profiles[0].active) {
                        if (balls[pocketPick].startFrame != profiles[0].slotMask) {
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
                            resetPlayers();
                            resetBall();
                            nextState = 6;
                            enterState((byte) 11, (byte) 8);
                            return;
                        }
                        showPlayerMove();
                        return;
                    }
                    if (profiles[1].active) {
                        if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                            enterState((byte) 9, (byte) 8);
                            fired = true;
                            return;
                        }
                        enterState((byte) 6, (byte) 8);
                        return;
                    }
                    break;
                }
                // Reached with exactly one flag that does not pair with slotMask, or with slotMask
                // 3. Profile 0 advances the round only for slotMask 1 with flagB or slotMask 2
                // with flagC. Otherwise delay is set and nothing else changes on this call.
                // Profile 1 goes to state 9 under the same pairs.
                if (profiles[0].active) {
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
                    if (profiles[0].slotMask == 1 && flagB) {
                        advanceRound();
                        return;
                    }
                    if (profiles[0].slotMask == 2 && flagC) {
                        advanceRound();
                        return;
                    }
                    break;
                }
                if (profiles[1].active) {
                    if (profiles[1].slotMask == 1 && flagB) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                    if (profiles[1].slotMask == 2 && flagC) {
                        enterState((byte) 9, (byte) 8);
                        fired = true;
                        return;
                    }
                }
                break;
            case 3:
                switch (subMode) {
                    case 0:
                        // Same distance contest as in state 1, and ties again go to profile 1.
                        if (teamBCount == teamSize && teamACount == teamSize) {
                            bestDistance = bestDistanceA;
                            for (int i = 1; i <= teamACount; i++) {
                                bestDistanceA = PuckPhysics.distance(balls[i].x, balls[i].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                                bestDistance = bestDistance < bestDistanceA ? bestDistance : bestDistanceA;
                            }
                            bestDistanceA = bestDistance;
                            bestDistanceB = PuckPhysics.distance(balls[1 + teamSize].x, balls[1 + teamSize].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                            bestDistance = bestDistanceB;
                            for (int i = 2; i <= teamBCount; i++) {
                                bestDistanceB = PuckPhysics.distance(balls[i + teamSize].x, balls[i + teamSize].y, FixedMath.toFixed(ANCHOR[0]), FixedMath.toFixed(320 - ANCHOR[1]));
                                bestDistance = bestDistance < bestDistanceB ? bestDistance : bestDistanceB;
                            }
                            bestDistanceB = bestDistance;
                            if (bestDistanceA < bestDistanceB) {
                                profiles[0].winner = true;
                            } else {
                                profiles[1].winner = true;
                            }
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        // This extra decrement makes each close result cost two per call, so
                        // starting from 20, ten close results trigger the hand-off. It also runs
                        // when neither profile is active.
                        countdown--;
                        if (profiles[0].active) {
                            if (bestDistanceA < 36864) {
                                countdown--;
                            } else {
                                countdown = 0;
                            }
                            // On hand-off, the other profile becomes active, and kickoffSide is
                            // set to the index of the profile now active. State 11 is entered with
                            // nextState 9.
                            if (countdown == 0) {
                                kickoffSide = 1;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                delay = 44;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        if (profiles[1].active) {
                            if (bestDistanceB < 36864) {
                                countdown--;
                            } else {
                                countdown = 0;
                            }
                            if (countdown == 0) {
                                kickoffSide = 0;
                                profiles[1].active = false;
                                profiles[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                            }
                        }
                        break;
                    case 1:
                        // If balls[0] is gone but balls[8] remains, the turn passes to the other
                        // profile. If both are gone, the inactive profile wins.
                        if (!balls[0].alive) {
                            if (!balls[8].alive) {
                                if (profiles[0].active) {
                                    profiles[1].winner = true;
                                    enterState((byte) 10, (byte) 8);
                                    return;
                                }
                                if (profiles[1].active) {
                                    profiles[0].winner = true;
                                    enterState((byte) 10, (byte) 8);
                                    return;
                                }
                                break;
                            }
                            if (profiles[0].active) {
                                profiles[0].active = false;
                                profiles[1].active = true;
                                delay = 44;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (profiles[1].active) {
                                profiles[1].active = false;
                                profiles[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        // The active profile wins only with slotMask 3, no flag set and startFrame
                        // 3. An active profile whose slotMask is not 3 loses. Profile 0 is tested
                        // first.
                        if (!balls[8].alive) {
                            if (profiles[0].active && profiles[0].slotMask == 3 && !flagB && !flagC && balls[pocketPick].startFrame == 3) {
                                profiles[0].winner = true;
                            } else if (profiles[1].active && profiles[1].slotMask == 3 && !flagB && !flagC && balls[pocketPick].startFrame == 3) {
                                profiles[1].winner = true;
                            } else if (profiles[0].active && profiles[0].slotMask != 3) {
                                profiles[1].winner = true;
                            } else if (profiles[1].active && profiles[1].slotMask != 3) {
                                profiles[0].winner = true;
                            }
                            enterState((byte) 10, (byte) 8);
                            return;
                        }
                        // When active is set, the turn passes to the other profile and state 11
                        // leads to state 9.
                        if (active) {
                            if (profiles[0].active) {
                                delay = 44;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                nextState = 9;
                                fired = true;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            if (profiles[1].active) {
                                delay = 43;
                                profiles[1].active = false;
                                profiles[0].active = true;
                                nextState = 9;
                                fired = true;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            break;
                        }
                        if (profiles[0].slotMask == 0) {
                            stepState();
                            return;
                        }
                        if (flagB && flagC) {
                            if (profiles[0].active) {
                                delay = 44;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (profiles[1].active) {
                                delay = 43;
                                profiles[1].active = false;
                                profiles[0].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        // With neither flag set, the turn passes either way. A startFrame matching
                        // the active slotMask leads to nextState 7 without setting fired. A
                        // mismatch leads to nextState 9 with fired set.
                        if (!flagB && !flagC) {
                            if (profiles[0].active) {
                                if (balls[pocketPick].startFrame != profiles[0].slotMask) {
                                    delay = 44;
                                    profiles[0].active = false;
                                    profiles[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                delay = 43;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                nextState = 7;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            if (profiles[1].active) {
                                if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                                    delay = 43;
                                    profiles[1].active = false;
                                    profiles[0].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                delay = 43;
                                profiles[1].active = false;
                                profiles[0].active = true;
                                nextState = 7;
                                enterState((byte) 11, (byte) 8);
                                return;
                            }
                            break;
                        }
                        // A matching startFrame enters state 7 directly and keeps the same profile
                        // active. A mismatch passes the turn.
                        if (profiles[0].active && profiles[0].slotMask == 1 && flagC && !flagB || profiles[0].active && profiles[0].slotMask == 2 && !flagC && flagB) {
                            if (profiles[0].active) {
                                if (balls[pocketPick].startFrame != profiles[0].slotMask) {
                                    delay = 44;
                                    profiles[0].active = false;
                                    profiles[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            if (profiles[1].active) {
                                if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                                    profiles[1].active = false;
                                    profiles[0].active = true;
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
                        if (profiles[1].active && profiles[1].slotMask == 1 && flagC && !flagB || profiles[1].active && profiles[1].slotMask == 2 && !flagC && flagB) {
                            if (profiles[0].active) {
                                if (balls[pocketPick].startFrame != profiles[0].slotMask) {
                                    delay = 44;
                                    profiles[0].active = false;
                                    profiles[1].active = true;
                                    nextState = 9;
                                    enterState((byte) 11, (byte) 8);
                                    fired = true;
                                    return;
                                }
                                enterState((byte) 7, (byte) 8);
                                return;
                            }
                            if (profiles[1].active) {
                                if (balls[pocketPick].startFrame != profiles[1].slotMask) {
                                    profiles[1].active = false;
                                    profiles[0].active = true;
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
                        // slotMask 1 with flagB, or slotMask 2 with flagC, passes the turn. Any
                        // other combination leaves the state unchanged.
                        if (profiles[0].active) {
                            if (profiles[0].slotMask == 1 && flagB) {
                                delay = 44;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (profiles[0].slotMask == 2 && flagC) {
                                delay = 43;
                                profiles[0].active = false;
                                profiles[1].active = true;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            break;
                        }
                        if (profiles[1].active) {
                            if (profiles[1].slotMask == 1 && flagB) {
                                profiles[1].active = false;
                                profiles[0].active = true;
                                delay = 43;
                                nextState = 9;
                                enterState((byte) 11, (byte) 8);
                                fired = true;
                                return;
                            }
                            if (profiles[1].slotMask == 2 && flagC) {
                                profiles[1].active = false;
                                profiles[0].active = true;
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
     * Returns courtOffsetX as it is.
     */
    public final int getStep() {
        return courtOffsetX;
    }

    /**
     * Maps animStep to tick. Steps 1 to 3 give 41, step 4 gives -41, steps 5 to 7 give 82 (twice
     * 41), and step 8 gives -82. animStep 0, and any value outside 0..8, leaves tick as it was.
     */
    private void applyDirection() {
        switch (animStep) {
        case 0:
            return;

        case 1:
        case 2:
            tick = 41;
            return;

        case 3:
            tick = 41;
            return;

        case 4:
            tick = -41;
            return;

        case 5:
        case 6:
            tick = 82;
            return;

        case 7:
            tick = 82;
            return;

        case 8:
            tick = -82;
            break;

        default:
            break;
        }

    }

    /**
     * headIndex 7 to 9 take delay 23..28, and all others take 0..8. comboCount picks the picture:
     * 1 gives 1.png, 2 gives 2.png, 3 gives 4.png, 4 gives 6.png, and 5 to 7 give 8.png. A
     * comboCount of 0 or above 7 keeps the current portraitSprite. The method always ends in state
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

        switch (comboCount) {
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
     * Acts only in state 2; state 1 and any other state return without changes. retryCount counts
     * calls. Call 1 shows picture 9 through state 13, call 2 goes straight to state 11, and call 3
     * and later show picture 10 through state 13. Every path resets players and ball and sets
     * nextState 6. retryCount is a byte, so past 127 it wraps negative and takes the state 11
     * path.
     */
    private void advanceRound() {
        switch (state) {
        case 1:
            return;
        case 2:
            retryCount++;
            if (retryCount == 1) {
                portraitSprite = Draw.loadImage("/game/goalzi/9.png");
                resetPlayers();
                resetBall();
                nextState = 6;
                enterState((byte) 13, (byte) 8);
                return;
            }
            if (retryCount > 2) {
                portraitSprite = Draw.loadImage("/game/goalzi/10.png");
                resetPlayers();
                resetBall();
                nextState = 6;
                enterState((byte) 13, (byte) 8);
                return;
            }

            resetPlayers();
            resetBall();
            nextState = 6;
            enterState((byte) 11, (byte) 8);
            break;
        default:
            break;
        }

    }

}
