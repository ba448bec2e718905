import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame rendering for the match screens. Everything is laid out for a fixed 240x320 screen,
 * and every clip reset below restores that full area.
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
    * Horizontal centre used by the state 12 indicator box and the state 13 portrait. The box is
    * drawn from anchor[0] - 10, so it spans x 100..130.
    */
   private static int[] anchor = new int[]{110, 74};
   private Sprite bullet;
   private Sprite aim;
   GameState[] players;
   private byte cueX;
   byte comboCount = 0;
   byte count = 0;
   private byte phase = 0;
   byte state2;
   int angleBase = 22528;
   private int baseColor;
   private byte side;
   private byte aimY3 = 0;
   private static int[][][] courtZones = new int[][][]{
      {{48, 20}, {40, 30}}, {{40, 97}, {40, 111}}, {{48, 300}, {40, 290}}, {{172, 20}, {180, 30}}, {{180, 97}, {180, 111}}, {{172, 300}, {180, 290}}
   };
   /**
    * The court rectangle drawn in state 9 runs from leftBounds[0] to leftBounds[0] + 140, which is
    * x 40..180 and matches leftBounds[1]. panelYs gives its top and bottom, y 20..300.
    */
   private static int[] leftBounds = new int[]{40, 180};
   private static int[] panelYs = new int[]{20, 300};
   static final int[] columnX = new int[]{32, 188};
   int power;
   private int ballCount;
   private int fieldCount = 0;
   private boolean canFire = true;
   byte headIndex;
   private int delay;
   private String[] messages;
   private int messageIndex = 0;
   int courtMinX;
   int courtMinY;
   private int bestDistanceA;
   private int bestDistanceB;
   private boolean confirmExit = false;
   int courtOffsetX;
   int courtOffsetY;
   int[][] gridCounts = new int[7][7];
   int[][] gridHits = new int[7][7];
   private int cardOffset;
   private short dialogChoice = 0;
   private int timeLimit = 60;
   private Image heartImage;
   private Image hudImage;
   private Image ballShadowImage;
   private Image ballFrameImage;
   private Image barSprite;
   private Image banner;
   private Image arrowImage;
   private Image portraitSprite;
   private Image iconImage;
   Image[] ballImages;

   /**
    * Draws whatever state2 selects. States 6, 7, 8, 9, 11, 12 and 13 first draw the same layers:
    * backdrop, power meter, table, then pieces. State 10 is a results screen with no table. Any
    * other state2 draws nothing here, but the exit overlay can still appear.
    */
   protected final void paint(Graphics graphics) {
      switch (state2) {
         case 6: {
            this.drawBackdrop(graphics);
            this.drawPowerMeter(graphics);
            this.drawTable(graphics);

            // Every shadow is drawn in its own pass before any piece. This keeps a neighbour's
            // shadow from landing on top of a piece.
            for (int i = 0; i < this.ballCount; i++) {
               if (this.pieces[i].alive) {
                  this.pieces[i].drawShadow(graphics);
               }
            }

            for (int i = 0; i < this.ballCount; i++) {
               if (this.pieces[i].alive) {
                  this.pieces[i].draw(graphics);
               } else if (i != 0 && !this.pieces[i].alive) {
                  this.pieces[i].drawSpark(graphics);
               }
            }

            // Reset the clip to the full screen so the guide line is not cut off by a clip left by
            // the draws above.
            graphics.setClip(0, 0, 240, 320);
            // aiming guide line in front of the ball
            int i;
            // Gap between the piece and the start of the guide. It grows with power but never
            // drops below 4. For example, power 10 gives 5, and power 3 gives 4.
            if (this.power > 4) {
               i = this.power >> 1;
            } else {
               i = 4;
            }

            int startX = 0;
            int endX = 0;
            int startY = 0;
            int endY = 0;
            // The guide runs along (-dirY, dirX) of the aiming piece. It starts angleBase + gap
            // along that direction and ends timeLimit pixels further out, so with the default
            // timeLimit of 60 the line is 60 pixels long. When state is neither 1 nor 2, all four
            // ends stay 0 and a short line is drawn at the screen origin.
            switch (this.state) {
               case 1:
                  startX = this.pieces[this.blockCount + this.teamSize].x
                     + FixedMath.toInt(
                        FixedMath.multiply(
                           -this.pieces[this.blockCount + this.teamSize].dirY,
                           this.angleBase + FixedMath.fromInt(i)
                        )
                     );
                  endX = this.pieces[this.playerIndex].x
                     + FixedMath.toInt(
                        FixedMath.multiply(
                           -this.pieces[this.blockCount + this.teamSize].dirY,
                           this.angleBase + FixedMath.fromInt(this.timeLimit) + FixedMath.fromInt(i)
                        )
                     );
                  startY = this.pieces[this.playerIndex].y
                     + FixedMath.toInt(
                        FixedMath.multiply(this.pieces[this.blockCount + this.teamSize].dirX, this.angleBase + FixedMath.fromInt(i))
                     );
                  endY = this.pieces[this.playerIndex].y
                     + FixedMath.toInt(
                        FixedMath.multiply(
                           this.pieces[this.blockCount + this.teamSize].dirX,
                           this.angleBase + FixedMath.fromInt(this.timeLimit) + FixedMath.fromInt(i)
                        )
                     );
                  break;
               case 2:
                  startX = this.pieces[0].x + FixedMath.toInt(FixedMath.multiply(-this.pieces[0].dirY, this.angleBase + FixedMath.fromInt(i)));
                  endX = this.pieces[0].x
                     + FixedMath.toInt(
                        FixedMath.multiply(
                           -this.pieces[0].dirY, this.angleBase + FixedMath.fromInt(this.timeLimit) + FixedMath.fromInt(i)
                        )
                     );
                  startY = this.pieces[0].y + FixedMath.toInt(FixedMath.multiply(this.pieces[0].dirX, this.angleBase + FixedMath.fromInt(i)));
                  endY = this.pieces[0].y
                     + FixedMath.toInt(
                        FixedMath.multiply(this.pieces[0].dirX, this.angleBase + FixedMath.fromInt(this.timeLimit) + FixedMath.fromInt(i))
                     );
                  break;
               default:
                  break;
            }

            graphics.setColor(214, 120, 79);
            // drawLine is one pixel wide. Three copies shifted by -1, 0 and +1 in x make the guide
            // three pixels thick.
            graphics.drawLine(startX - 1, startY, endX - 1, endY);
            graphics.drawLine(startX, startY, endX, endY);
            graphics.drawLine(startX + 1, startY, endX + 1, endY);
            break;
         }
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
                  this.pieces[i].drawSpark(graphics);
               }
            }

            graphics.setClip(0, 0, 240, 320);
            this.drawScene(graphics);
            break;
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
                  this.pieces[i].drawSpark(graphics);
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

            // Drawing starts at 1, so piece 0 is never drawn in this state. The highlight frame
            // below marks the active piece instead.
            for (int i = 1; i < this.ballCount; i++) {
               if (this.pieces[i].alive) {
                  this.pieces[i].draw(graphics);
               } else if (i != 0 && !this.pieces[i].alive) {
                  this.pieces[i].drawSpark(graphics);
               }
            }

            switch (this.state) {
               case 1:
                  // aimY3 picks one of two frames from ballShadowImage: 0 picks the left 20x18
                  // frame and 1 the 19x18 frame at x 20. Any other value draws no highlight. The
                  // -10 offsets roughly centre the frame on the piece.
                  if (this.aimY3 == 0) {
                     Draw.drawRegion(
                        graphics, this.ballShadowImage, 0, 0, 20, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                     );
                  }

                  if (this.aimY3 == 1) {
                     Draw.drawRegion(
                        graphics, this.ballShadowImage, 20, 0, 19, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                     );
                  }
                  break;
               case 2:
                  if (this.aimY3 == 0) {
                     Draw.drawRegion(graphics, this.ballShadowImage, 0, 0, 20, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                  }

                  if (this.aimY3 == 1) {
                     Draw.drawRegion(graphics, this.ballShadowImage, 20, 0, 19, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                  }
                  break;
               case 3:
                  // In state 3, subMode 0 highlights either piece blockCount + teamSize or the
                  // player piece, depending on side. subMode 1 highlights piece 0.
                  switch (this.subMode) {
                     case 0:
                        if (this.side == 1) {
                           if (this.aimY3 == 0) {
                              Draw.drawRegion(
                                 graphics,
                                 this.ballShadowImage,
                                 0,
                                 0,
                                 20,
                                 18,
                                 this.pieces[this.blockCount + this.teamSize].x - 10,
                                 this.pieces[this.blockCount + this.teamSize].y - 10
                              );
                           }

                           if (this.aimY3 == 1) {
                              Draw.drawRegion(
                                 graphics,
                                 this.ballShadowImage,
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
                           if (this.aimY3 == 0) {
                              Draw.drawRegion(
                                 graphics, this.ballShadowImage, 0, 0, 20, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                              );
                           }

                           if (this.aimY3 == 1) {
                              Draw.drawRegion(
                                 graphics, this.ballShadowImage, 20, 0, 19, 18, this.pieces[this.playerIndex].x - 10, this.pieces[this.playerIndex].y - 10
                              );
                           }
                        }
                        break;
                     case 1:
                        if (this.aimY3 == 0) {
                           Draw.drawRegion(graphics, this.ballShadowImage, 0, 0, 20, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
                        }

                        if (this.aimY3 == 1) {
                           Draw.drawRegion(graphics, this.ballShadowImage, 20, 0, 19, 18, this.pieces[0].x - 10, this.pieces[0].y - 10);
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
            // The colour shows fieldCount: red unless it is 0 or 4, white otherwise. canFire
            // chooses the box. When true, only the bottom 70 pixels of the court are framed (y
            // 230..300); otherwise the whole 140x280 court is framed.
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
            // While config.newGame is set, this results screen draws nothing. Only the exit
            // overlay can still appear on top.
            if (!this.config.newGame) {
               int i;
               switch (this.state) {
                  case 1:
                  case 2:
                     // Both players' paused flags lead to the same icon image, so the backdrop
                     // shows whenever either flag is set.
                     if (this.players[0].paused) {
                        graphics.drawImage(this.iconImage, 0, 0, 0);
                     } else if (this.players[1].paused) {
                        graphics.drawImage(this.iconImage, 0, 0, 0);
                     }

                     switch (this.state) {
                        case 1:
                           graphics.setColor(16777215);
                           graphics.drawString("玩家最近距离：", 20, 130, 0);
                           graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceA)), 130, 130, 0);
                           graphics.drawString("NPC最近距离：", 20, 180, 0);
                           graphics.drawString(Integer.toString(FixedMath.toInt(this.bestDistanceB)), 130, 180, 0);
                           break;
                        case 2:
                           // Each row shows its non-zero gridCounts entries as 11-pixel icons. The
                           // first zero ends the row and moves later rows right by (j + 2) * 11.
                           // For example, a row of 3 balls stops at j = 3 and adds 55, which
                           // leaves a two-icon gap. A row with no zero adds nothing, so the next
                           // row starts where this one started.
                           for (i = 0; i < this.courtMinX; i++) {
                              boolean done = false;

                              for (int j = 0; j < 7 && !done; j++) {
                                 if (this.gridCounts[i][j] != 0) {
                                    // The grid value is used directly as an index into ballImages,
                                    // so every stored value must be a valid index there.
                                    Draw.drawRegion(
                                       graphics,
                                       this.ballImages[this.gridCounts[i][j]],
                                       0,
                                       0,
                                       11,
                                       11,
                                       20 + this.cardOffset + j * 11,
                                       135
                                    );
                                 }

                                 if (this.gridCounts[i][j] == 0) {
                                    this.cardOffset += (j + 2) * 11;
                                    done = true;
                                 }
                              }
                           }

                           // cardOffset exists only while a row of icons is being laid out.
                           // Resetting it here means the next frame starts again at x 20.
                           this.cardOffset = 0;
                     }

                     graphics.setClip(0, 0, 240, 320);
                     graphics.setColor(16777215);
                     graphics.drawString("玩家得分：", 20, 220, 0);
                     graphics.drawString(Integer.toString(this.courtOffsetX), 100, 220, 0);
                     graphics.drawString("好感度：", 20, 245, 0);
                     // affinity has only six entries to read here, so headIndex 6 or above shows
                     // no hearts.
                     if (this.headIndex < 6) {
                        // Above 8, a single hudImage replaces the hearts. Otherwise affinity / 2
                        // hearts are drawn, each heartImage width + 3 apart, starting after the
                        // label (40 + 4 * charWidth). For example, an affinity of 6 gives 3
                        // hearts.
                        if (GameCanvas.affinity[this.headIndex] > 8) {
                           graphics.drawImage(this.hudImage, 50, 245, 0);
                        } else {
                           for (i = 0; i < GameCanvas.affinity[this.headIndex] / 2; i++) {
                              graphics.drawImage(this.heartImage, 40 + 4 * this.config.charWidth + i * (this.heartImage.getWidth() + 3), 245, 0);
                           }

                           switch (GameCanvas.affinity[this.headIndex] % 2) {
                              case 1:
                                 Draw.drawRegion(
                                    graphics,
                                    this.heartImage,
                                    40
                                       + 4 * this.config.charWidth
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
                  // States 1 and 2 fall through into this break, so nothing after them runs in the
                  // same frame.
                  default:
                     break;
                  case 3:
                     graphics.setClip(0, 0, 240, 320);
                     graphics.setColor(16777215);
                     graphics.drawImage(this.iconImage, 0, 0, 0);
                     // players[0].paused selects the first of the two winner strings. In every
                     // other case the second string is shown.
                     if (this.players[0].paused) {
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
                           // by j * 11 with no added gap. The gridCounts rows are drawn at y 135
                           // and the gridHits rows at y 225.
                           for (i = 0; i < this.courtMinX; i++) {
                              for (int j = 0; j < 7; j++) {
                                 if (this.gridCounts[i][j] != 0) {
                                    Draw.drawRegion(
                                       graphics,
                                       this.ballImages[this.gridCounts[i][j]],
                                       0,
                                       0,
                                       11,
                                       11,
                                       20 + this.cardOffset + j * 11,
                                       135
                                    );
                                 }

                                 if (this.gridCounts[i][j] == 0) {
                                    this.cardOffset += j * 11;
                                    break;
                                 }
                              }
                           }

                           this.cardOffset = 0;

                           for (i = 0; i < this.courtMinY; i++) {
                              for (int j = 0; j < 7; j++) {
                                 if (this.gridHits[i][j] != 0) {
                                    Draw.drawRegion(
                                       graphics,
                                       this.ballImages[this.gridHits[i][j]],
                                       0,
                                       0,
                                       11,
                                       11,
                                       20 + this.cardOffset + j * 11,
                                       225
                                    );
                                 }

                                 if (this.gridHits[i][j] == 0) {
                                    this.cardOffset += j * 11;
                                    break;
                                 }
                              }
                           }

                           this.cardOffset = 0;
                     }

                     graphics.drawString("玩家一得分：", 20, 175, 0);
                     graphics.drawString(Integer.toString(this.courtOffsetX), 70, 175, 0);
                     graphics.drawString("玩家二得分：", 20, 265, 0);
                     graphics.drawString(Integer.toString(this.courtOffsetY), 70, 265, 0);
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
                  this.pieces[i].drawSpark(graphics);
               }
            }

            graphics.setClip(0, 0, 240, 320);
            // The message box slides up from the bottom edge. Its top is 320 - messageIndex, so
            // messageIndex is how many pixels of the box are on screen. The banner is
            // right-aligned above it.
            graphics.drawImage(this.banner, 240 - this.banner.getWidth(), 320 - this.messageIndex, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(this.baseColor);
            // The box fill covers x 3..237. The 3-pixel borders drawn next sit at x 0 and x 237.
            graphics.fillRect(3, 320 - this.messageIndex + this.banner.getHeight(), 234, 60);
            Draw.drawRegion(graphics, this.arrowImage, 27, 0, 3, 9, 0, 320 - this.messageIndex + this.banner.getHeight());
            Draw.drawRegion(graphics, this.arrowImage, 24, 0, 3, 9, 237, 320 - this.messageIndex + this.banner.getHeight());

            // Seven 31-pixel strips starting at x 3 reach x 220. The extra strip at 206 ends at
            // 237 and closes the gap; the strips overlap.
            for (int i = 0; i < 7; i++) {
               Draw.drawRegion(graphics, this.arrowImage, 0, 39, 31, 3, 3 + i * 31, 320 - this.messageIndex + this.banner.getHeight());
            }

            Draw.drawRegion(graphics, this.arrowImage, 0, 39, 31, 3, 206, 320 - this.messageIndex + this.banner.getHeight());
            // Text longer than textWidth gets a taller frame, with its bottom edge at +48 instead
            // of +28, so there is room for two lines.
            if (this.messages[this.delay].length() > this.config.textWidth) {
               Draw.drawRegion(graphics, this.arrowImage, 9, 0, 3, 26, 0, 320 - this.messageIndex + this.banner.getHeight() + 9);
               Draw.drawRegion(graphics, this.arrowImage, 3, 0, 3, 26, 237, 320 - this.messageIndex + this.banner.getHeight() + 9);
               Draw.drawRegion(graphics, this.arrowImage, 9, 0, 3, 26, 0, 320 - this.messageIndex + this.banner.getHeight() + 22);
               Draw.drawRegion(graphics, this.arrowImage, 3, 0, 3, 26, 237, 320 - this.messageIndex + this.banner.getHeight() + 22);
               Draw.drawRegion(graphics, this.arrowImage, 3, 32, 4, 4, 0, 320 - this.messageIndex + this.banner.getHeight() + 47);
               Draw.drawRegion(graphics, this.arrowImage, 8, 32, 4, 4, 236, 320 - this.messageIndex + this.banner.getHeight() + 47);

               // Same idea for the bottom edge: seven strips from x 4 reach 221, and the strip at
               // 205 ends at 236.
               for (int i = 0; i < 7; i++) {
                  Draw.drawRegion(graphics, this.arrowImage, 0, 36, 31, 3, 4 + i * 31, 320 - this.messageIndex + this.banner.getHeight() + 48);
               }

               Draw.drawRegion(graphics, this.arrowImage, 0, 36, 31, 3, 205, 320 - this.messageIndex + this.banner.getHeight() + 48);
            } else {
               Draw.drawRegion(graphics, this.arrowImage, 9, 0, 3, 26, 0, 320 - this.messageIndex + this.banner.getHeight() + 9);
               Draw.drawRegion(graphics, this.arrowImage, 3, 0, 3, 26, 237, 320 - this.messageIndex + this.banner.getHeight() + 9);
               Draw.drawRegion(graphics, this.arrowImage, 3, 32, 4, 4, 0, 320 - this.messageIndex + this.banner.getHeight() + 27);
               Draw.drawRegion(graphics, this.arrowImage, 8, 32, 4, 4, 236, 320 - this.messageIndex + this.banner.getHeight() + 27);

               for (int i = 0; i < 7; i++) {
                  Draw.drawRegion(graphics, this.arrowImage, 0, 36, 31, 3, 4 + i * 31, 320 - this.messageIndex + this.banner.getHeight() + 28);
               }

               Draw.drawRegion(graphics, this.arrowImage, 0, 36, 31, 3, 205, 320 - this.messageIndex + this.banner.getHeight() + 28);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            // Long text is split once. The first textWidth characters go on the first line and
            // everything else goes on the second, one lineHeight + 3 lower. Nothing wraps past the
            // second line.
            if (this.messages[this.delay].length() > this.config.textWidth) {
               graphics.drawSubstring(this.messages[this.delay], 0, this.config.textWidth, 5, 320 - this.messageIndex + this.banner.getHeight() + 5, 0);
               graphics.drawSubstring(
                  this.messages[this.delay],
                  this.config.textWidth,
                  this.messages[this.delay].length() - this.config.textWidth,
                  5,
                  320 - this.messageIndex + this.banner.getHeight() + this.config.lineHeight + 3,
                  0
               );
            } else {
               // Short text is nudged down to y + 7 so the single line sits inside the smaller
               // frame.
               graphics.drawString(this.messages[this.delay], 5, 320 - this.messageIndex + this.banner.getHeight() + 7, 0);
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
                  this.pieces[i].drawSpark(graphics);
               }
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(this.baseColor);
            // 30x30 box at x 100..130, y 145..175. It is cleared to baseColor before the frame for
            // cueX is drawn over it.
            graphics.fillRect(anchor[0] - 10, 145, 30, 30);
            // Each cueX from 1 to 8 takes a different-width frame from ballFrameImage. The x
            // offsets centre each frame about 16 pixels into the box; for example, width 20 at
            // offset 6 spans 6..26. Any other cueX leaves the box empty.
            switch (this.cueX) {
               case 1:
                  Draw.drawRegion(graphics, this.ballFrameImage, 51, 0, 23, 27, anchor[0] - 10 + 5, 145);
                  break;
               case 2:
                  Draw.drawRegion(graphics, this.ballFrameImage, 134, 0, 10, 27, anchor[0] - 10 + 11, 145);
                  break;
               case 3:
                  Draw.drawRegion(graphics, this.ballFrameImage, 94, 0, 20, 27, anchor[0] - 10 + 6, 145);
                  break;
               case 4:
                  Draw.drawRegion(graphics, this.ballFrameImage, 25, 0, 26, 27, anchor[0] - 10 + 3, 145);
                  break;
               case 5:
                  Draw.drawRegion(graphics, this.ballFrameImage, 74, 0, 20, 27, anchor[0] - 10 + 6, 145);
                  break;
               case 6:
                  Draw.drawRegion(graphics, this.ballFrameImage, 144, 0, 10, 27, anchor[0] - 10 + 11, 145);
                  break;
               case 7:
                  Draw.drawRegion(graphics, this.ballFrameImage, 114, 0, 20, 27, anchor[0] - 10 + 6, 145);
                  break;
               case 8:
                  Draw.drawRegion(graphics, this.ballFrameImage, 0, 0, 25, 27, anchor[0] - 10 + 4, 145);
            }

            // The arrows above (y 135) and below (y 173) the box, and the barSprite edges between
            // them, are drawn after the frame so they sit on top of it.
            Draw.drawRegion(graphics, this.arrowImage, 23, 27, 9, 9, anchor[0] - 10 + 11, 135);
            Draw.drawRegion(graphics, this.barSprite, 0, 55, 33, 3, anchor[0] - 10, 142);
            Draw.drawRegion(graphics, this.barSprite, 32, 38, 3, 17, anchor[0] - 10, 145);
            Draw.drawRegion(graphics, this.barSprite, 36, 29, 3, 26, anchor[0] - 10 + 29, 145);
            Draw.drawRegion(graphics, this.barSprite, 18, 43, 3, 11, anchor[0] - 10, 162);
            Draw.drawRegion(graphics, this.barSprite, 18, 52, 13, 2, anchor[0] - 10, 171);
            Draw.drawRegion(graphics, this.barSprite, 0, 58, 19, 3, anchor[0] - 10 + 13, 171);
            Draw.drawRegion(graphics, this.arrowImage, 13, 27, 9, 9, anchor[0] - 10 + 11, 173);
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
                  this.pieces[i].drawSpark(graphics);
               }
            }

            graphics.setClip(0, 0, 240, 320);
            // The portrait is centred on anchor[0]. Its y is messageIndex, so the same counter
            // that slides the message box in state 11 moves the portrait here.
            graphics.drawImage(this.portraitSprite, anchor[0] - (this.portraitSprite.getWidth() >> 1), this.messageIndex, 0);
      }

      // exit confirmation overlay
      if (this.confirmExit) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         // Anchor 65 is HCENTER | BASELINE, so the prompt is centred on x 120, half of the
         // 240-pixel width.
         graphics.drawString("是否退出比赛", 120, 106, 65);
         // dialogChoice 0 shows the upper option (y 160) in yellow, and 1 shows the lower option
         // (y 198) in yellow. Any other value draws only the prompt, with no options.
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
