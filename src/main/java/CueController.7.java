import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
   private static int[] anchor;
   private Sprite bullet;
   private Sprite backupCar;
   private Sprite aim;
   GameState[] players;
   private PaletteImage background;
   private byte cueX;
   private boolean chargeStarted = false;
   byte comboCount = 0;
   byte count = 0;
   private byte phase = 0;
   private byte bounceStep = 10;
   private byte aimDelay = 20;
   byte state2;
   private byte side;
   byte pendingState;
   int animStep;
   private int originX;
   private int limit;
   private int angle = FixedMath.fromInt(90);
   int power;
   private int ballCount;
   private boolean canFire = true;
   private boolean ballInPlay;
   private boolean holding;
   private boolean canInput = true;
   int leftLock = 0;
   int pendingState2 = 0;
   byte headIndex;
   private int delay;
   private String[] messages;
   private int messageIndex = 0;
   int courtMinX;
   int courtMinY;
   int[] paddleX;
   int[] ballIds;
   int ballX;
   private byte lastBallId;
   private Image backBuffer;
   private int[][][] candidates;
   int[][][] bestMove;
   private int[] ballXs;
   private int[] ballYs;
   private int bonusTimer = 0;
   private int[] ballVx;
   private int angle2;
   private int[] aiTargets;
   private int[] aiSpeeds;
   private int cycle = 0;
   private int bestDistanceA;
   int playerId;
   int courtOffsetX;
   int courtOffsetY;
   int pocketCount = 0;
   int[] pocketX;
   int[] pocketY;
   int[][] gridCounts = new int[7][7];
   int[][] gridHits = new int[7][7];
   boolean bonusPending = false;
   boolean gameOver = false;
   private int floorY = 206;
   private int countdown = 20;
   private int comboBonus = 0;
   private Image background2;
   private Image heartImage;
   private Image hudImage;
   private Image aimImage;
   private Image ballShadowImage;
   private Image ballFrameImage;
   private Image bottomBarImage;
   private Image barSprite;
   private Image banner;
   private Image arrowImage;
   private Image tableBorderImage;
   private Image ballAimImage;
   Image coverImage;
   private Image bannerImage;
   Image courtImage;
   private Image arrowImage2;
   private Image arrowImage3;
   private Image effectImage;
   private Image portraitSprite;
   private Image iconImage;
   Image[] ballImages;
   private Image[] centerBallImages;
   Image[] ballDownImages;

   /**
    * Draws the charge bar, side indicator and aim marker; every piece is placed relative to
    * floorY.
    */
   private void drawPowerMeter(Graphics g) {
      g.setColor(0);
      g.fillRect(this.floorY + 7, 160, 20, 90);

      // Bar goes from green to yellow, then from yellow to red
      for(int i = 0; i <= this.power; ++i) {
         if (i <= 20) {
            g.setColor(i * 12 + 15, 255, 0);
         } else {
            g.setColor(255, 255 - (i - 20) * 12, 0);
         }

         g.fillRect(this.floorY + 7, 246 - i * 2, 20, 2);
      }

      g.setClip(0, 0, 240, 320);
      if (this.players[1].active) {
         g.drawImage(this.effectImage, this.floorY, 80, 0);
      } else if (this.players[0].active) {
         g.drawImage(this.ballAimImage, this.floorY, 80, 0);
      }

      Draw.drawRegion(g, this.barSprite, 0, 55, 33, 3, this.floorY, 80);
      Draw.drawRegion(g, this.barSprite, 32, 38, 3, 17, this.floorY, 83);
      Draw.drawRegion(g, this.barSprite, 36, 29, 3, 26, this.floorY + 29, 83);
      Draw.drawRegion(g, this.barSprite, 18, 43, 13, 11, this.floorY, 100);
      Draw.drawRegion(g, this.barSprite, 0, 58, 19, 3, this.floorY + 13, 109);
      // Only scores 1 to 3 have a marker ball; any other score draws none.
      switch(this.players[this.side].score) {
      case 1:
         Draw.drawRegion(g, this.ballImages[12], 0, 0, 7, 7, this.floorY + 4, 103);
         break;
      case 2:
         Draw.drawRegion(g, this.ballImages[3], 0, 0, 7, 7, this.floorY + 4, 103);
         break;
      case 3:
         Draw.drawRegion(g, this.ballImages[8], 0, 0, 7, 7, this.floorY + 4, 103);
      }

      g.setClip(0, 0, 240, 320);
      // cycle adds a vertical offset to the aim marker, which is drawn at (originX, limit).
      g.drawImage(this.aimImage, this.originX, this.limit + this.cycle, 17);
      Draw.drawRegion(g, this.bottomBarImage, 0, 86, 33, 7, this.floorY, 160);
      Draw.drawRegion(g, this.bottomBarImage, 0, 0, 12, 86, this.floorY, 167);
      Draw.drawRegion(g, this.bottomBarImage, 12, 78, 21, 8, this.floorY + 12, 245);
      Draw.drawRegion(g, this.bottomBarImage, 13, 0, 12, 78, this.floorY + 22, 167);
   }

   /**
    * Every border piece is offset by playerId, so the whole table shifts horizontally with it.
    */
   private void drawTable(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.background.getImage(), this.playerId + 40 - 8, 14, 0);
      Draw.drawRegion(g, this.tableBorderImage, 0, 0, 16, 75, this.playerId + 188, 177);
      Draw.drawRegion(g, this.tableBorderImage, 16, 0, 16, 75, this.playerId + 188, 35);
      Draw.drawRegion(g, this.tableBorderImage, 32, 0, 16, 75, this.playerId + 16, 177);
      Draw.drawRegion(g, this.tableBorderImage, 48, 0, 16, 75, this.playerId + 16, 35);
      Draw.drawRegion(g, this.tableBorderImage, 0, 142, 19, 19, this.playerId + 32, 0);
      Draw.drawRegion(g, this.tableBorderImage, 64, 0, 16, 36, this.playerId + 188, 141);
      Draw.drawRegion(g, this.tableBorderImage, 0, 75, 16, 35, this.playerId + 188, 285);
      Draw.drawRegion(g, this.tableBorderImage, 16, 75, 16, 35, this.playerId + 188, 0);
      Draw.drawRegion(g, this.tableBorderImage, 32, 75, 16, 35, this.playerId + 16, 285);
      Draw.drawRegion(g, this.tableBorderImage, 48, 75, 16, 35, this.playerId + 16, 0);
      Draw.drawRegion(g, this.tableBorderImage, 48, 110, 19, 19, this.playerId + 169, 0);
      Draw.drawRegion(g, this.tableBorderImage, 64, 39, 16, 36, this.playerId + 16, 141);
      Draw.drawRegion(g, this.tableBorderImage, 19, 142, 19, 19, this.playerId + 169, 302);
      Draw.drawRegion(g, this.tableBorderImage, 38, 142, 19, 19, this.playerId + 32, 302);
      Draw.drawRegion(g, this.tableBorderImage, 0, 175, 75, 14, this.playerId + 32 + 21, 0);
      Draw.drawRegion(g, this.tableBorderImage, 0, 161, 75, 14, this.playerId + 32 + 21, 306);
      Draw.drawRegion(g, this.tableBorderImage, 16, 110, 16, 33, this.playerId + 16, 110);
      Draw.drawRegion(g, this.tableBorderImage, 0, 110, 16, 33, this.playerId + 188, 110);
      Draw.drawRegion(g, this.tableBorderImage, 32, 110, 16, 33, this.playerId + 16, 252);
      Draw.drawRegion(g, this.tableBorderImage, 64, 75, 16, 33, this.playerId + 188, 252);
      Draw.drawRegion(g, this.tableBorderImage, 0, 189, 40, 14, this.playerId + 169 - 41, 306);
      Draw.drawRegion(g, this.tableBorderImage, 40, 189, 40, 14, this.playerId + 169 - 44, 0);
      g.setClip(0, 0, 240, 320);
      // The banner and centre ball appear only in state 1, or in state 3 with subMode 0.
      if (this.state == 1 || this.state == 3 && this.subMode == 0) {
         g.drawImage(this.bannerImage, anchor[0] - (this.bannerImage.getWidth() >> 1), anchor[1] - (this.bannerImage.getWidth() >> 1), 0);
         // Same nearest band that awards 15 points in enterState. The centre ball is drawn only
         // inside it.
         if (this.bestDistanceA < 36864 && this.bestDistanceA >= 0) {
            // Blink the center ball during three windows of the countdown
            if (this.countdown < 20 && this.countdown > 17 || this.countdown < 14 && this.countdown > 11 || this.countdown < 8 && this.countdown > 4) {
               g.drawImage(this.centerBallImages[3], anchor[0] - (this.centerBallImages[3].getHeight() >> 1), anchor[1] - (this.centerBallImages[3].getHeight() >> 1), 0);
               // Returns so the normal centre ball is not drawn over the blink frame.
               return;
            }

            g.drawImage(this.centerBallImages[2], anchor[0] - (this.centerBallImages[2].getHeight() >> 1), anchor[1] - (this.centerBallImages[2].getHeight() >> 1), 0);
         }
      }
   }

   private void drawBackdrop(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.backBuffer, 0, 0, 0);
   }

   /**
    * Entering from state 10 first drops the per-match arrays, sprites and images so System.gc can
    * reclaim them. Any exception is printed and swallowed, and state2 then keeps its previous
    * value because it is assigned last.
    */
   protected final void enterState(byte newState, byte oldState) {
      try {
         switch(oldState) {
         case 10:
            this.candidates = null;
            this.bestMove = null;
            this.ballXs = null;
            this.ballYs = null;
            this.ballVx = null;
            this.aiSpeeds = null;
            this.aiTargets = null;
            this.pocketX = null;
            this.pocketY = null;
            this.paddleX = null;
            this.ballIds = null;
            this.messages = null;
            this.players[0] = null;
            this.players[1] = null;

            // Only the first ballCount pieces are cleared; later slots keep their references.
            for(int i = 0; i < this.ballCount; ++i) {
               this.pieces[i] = null;
            }

            this.bullet = null;
            this.backupCar = null;
            this.aim = null;
            this.iconImage = null;
            this.heartImage = null;
            this.hudImage = null;

            for(int i = 0; i < this.ballImages.length; ++i) {
               this.ballImages[i] = null;
            }

            for(int i = 0; i < this.ballDownImages.length; ++i) {
               this.ballDownImages[i] = null;
            }

            this.collisionChecker = null;
         }

         switch(newState) {
         case 6:
            this.pendingState = 6;
            switch(this.state) {
            case 1:
               ++this.blockCount;
               this.lastBallId = (byte)(this.blockCount + this.teamSize);
               this.countdown = 20;
               // The three distance bands are disjoint, so at most one bonus applies: [69632,
               // 102400) gives 5, [36864, 69632) gives 10 and [0, 36864) gives 15. Larger or
               // negative values give nothing.
               if (this.bestDistanceA < 102400 && this.bestDistanceA >= 69632) {
                  this.courtOffsetX += 5;
               }

               if (this.bestDistanceA < 69632 && this.bestDistanceA >= 36864) {
                  this.courtOffsetX += 10;
               }

               if (this.bestDistanceA < 36864 && this.bestDistanceA >= 0) {
                  this.courtOffsetX += 15;
               }

               // Right-side pieces are stored after the first teamSize entries, so their index is
               // blockCount plus teamSize.
               this.pieces[this.blockCount + this.teamSize].alive = true;
               break;
            case 2:
               // gridCounts is 7 by 7, so courtMinX has to stay below 7 for this lookup.
               if (this.gridCounts[this.courtMinX][0] != 0) {
                  ++this.courtMinX;
               }

               if (this.paddleX[0] != 0 && this.players[0].score != 0) {
                  for(int i = 0; i < this.ballX; ++i) {
                     // Each of the first ballX pieces whose ticks differ from the left player's
                     // score costs one combo step before the bonus is summed.
                     if (this.pieces[this.paddleX[i]].ticks != this.players[0].score) {
                        --this.comboCount;
                     }
                  }

                  this.paddleX[0] = 0;
               }

               if (this.players[0].score != 0) {
                  // Combo bonus: sum of the triangular numbers up to the combo count
                  for(int i = 1; i <= this.comboCount; ++i) {
                     for(int j = 1; j <= i; ++j) {
                        this.comboBonus += j;
                     }
                  }

                  // Worked example: a comboCount of 3 gives 1 + 3 + 6 = 10, so courtOffsetX grows
                  // by 100. A comboCount of 0 or below adds nothing.
                  this.courtOffsetX += 10 * this.comboBonus;
               }

               // comboBonus only accumulates, so it must be zeroed after every payout or the next
               // one would include this one.
               this.comboBonus = 0;
               this.pieces[0].alive = true;
            }

            this.bonusPending = false;
            this.comboCount = 0;
            this.side = 1;
            this.players[0].active = false;
            this.players[1].active = true;
            this.ballInPlay = false;
            this.animStep = 0;
            // background2 must still be loaded here; entering state 10 sets it to null, so this
            // line would throw until it is loaded again.
            this.originX = this.floorY + 3 + this.background2.getWidth() / 2;
            this.limit = 116 + this.background2.getHeight() / 2;
            break;
         case 7:
            this.pendingState = 7;
            switch(this.state) {
            case 2:
               // Same triangular sum as the combo bonus; starting i and j at 0 adds only zeros. A
               // count of 2 gives 0 + 1 + 3 = 4, so courtOffsetY grows by 40.
               for(int i = 0; i <= this.count; ++i) {
                  for(int j = 0; j <= i; ++j) {
                     this.comboBonus += j;
                  }
               }

               this.courtOffsetY += 10 * this.comboBonus;
               this.comboBonus = 0;
               this.count = 0;
            }

            this.countdown = 20;
            switch(this.state) {
            case 2:
               this.gameOver = false;
               this.side = 0;
               this.players[0].active = true;
               this.players[1].active = false;
               this.ballInPlay = false;
               this.holding = true;
               break;
            case 3:
               if (this.players[0].active) {
                  this.side = 0;
                  if (this.gridHits[this.courtMinY][0] != 0) {
                     ++this.courtMinY;
                  }

                  for(int i = 0; i <= this.count; ++i) {
                     for(int j = 0; j <= i; ++j) {
                        this.comboBonus += j;
                     }
                  }

                  this.courtOffsetY += 10 * this.comboBonus;
                  this.comboBonus = 0;
                  this.count = 0;
               }

               if (this.players[1].active) {
                  this.side = 1;
                  if (this.gridCounts[this.courtMinX][0] != 0) {
                     ++this.courtMinX;
                  }

                  for(int i = 0; i <= this.comboCount; ++i) {
                     for(int j = 0; j <= i; ++j) {
                        this.comboBonus += j;
                     }
                  }

                  this.courtOffsetX += 10 * this.comboBonus;
                  this.comboBonus = 0;
               }

               this.ballInPlay = false;
               this.holding = true;
            }

            this.animStep = 0;
            this.originX = this.floorY + 3 + this.background2.getWidth() / 2;
            this.limit = 116 + this.background2.getHeight() / 2;
            break;
         case 8:
            this.pendingState = 8;
            break;
         case 9:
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
               this.gameOver = false;
               this.side = 0;
               this.players[0].active = true;
               this.players[1].active = false;
               break;
            case 3:
               // Both checks run; if both players are active, side ends up as 1.
               if (this.players[0].active) {
                  this.side = 0;
               }

               if (this.players[1].active) {
                  this.side = 1;
               }

               if (this.subMode == 1) {
                  this.pieces[0].alive = true;
               }

               // In subMode 0 the two sides take turns: side 0 takes the next left piece and side
               // 1 the next right piece. Both start at anchor[0], y 240.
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

            this.animStep = 0;
            this.originX = this.floorY + 3 + this.background2.getWidth() / 2;
            this.limit = 116 + this.background2.getHeight() / 2;
            break;
         case 10:
            if (this.gridCounts[this.courtMinX][0] != 0) {
               ++this.courtMinX;
            }

            for(int i = 1; i <= this.comboCount; ++i) {
               for(int j = 1; j <= i; ++j) {
                  this.comboBonus += j;
               }
            }

            this.courtOffsetX += 10 * this.comboBonus;
            this.comboBonus = 0;
            this.banner = null;
            this.background2 = null;
            this.aimImage = null;
            this.ballShadowImage = null;
            this.ballFrameImage = null;
            // centerBallImages are released only in the states where drawTable draws them (state
            // 1, and state 3 with subMode 0).
            switch(this.state) {
            case 1:
               for(int i = 0; i < this.centerBallImages.length; ++i) {
                  this.centerBallImages[i] = null;
               }
               break;
            case 3:
               switch(this.subMode) {
               case 0:
                  for(int i = 0; i < this.centerBallImages.length; ++i) {
                     this.centerBallImages[i] = null;
                  }
               }
            }

            this.ballAimImage = null;
            this.bottomBarImage = null;
            this.barSprite = null;
            this.arrowImage2 = null;
            this.arrowImage3 = null;
            this.coverImage = null;
            this.bannerImage = null;
            this.arrowImage = null;
            this.tableBorderImage = null;
            this.courtImage = null;
            this.effectImage = null;
            this.portraitSprite = null;
            this.background = null;
            // Cases 1 and 2 fall through to the win icon when the left player is paused; state 3
            // always loads the win icon.
            switch(this.state) {
            case 1:
            case 2:
               if (!this.players[0].paused) {
                  this.iconImage = Draw.loadImage("/png/lose.png");
                  break;
               }
            case 3:
               this.iconImage = Draw.loadImage("/png/win.png");
            }

            switch(this.state) {
            case 1:
               if (this.players[0].paused) {
                  this.courtOffsetX += 100;
                  this.config.chargeCue();
               } else {
                  this.config.releaseCue();
               }
               break;
            case 2:
               // A new game skips the paused or released cue handling and saves immediately
               // instead.
               if (this.config.newGame) {
                  this.config.startGame();
                  this.config.newGame = false;
                  this.config.saveGame();
               } else if (this.players[0].paused) {
                  this.courtOffsetX += 100;
                  this.config.chargeCue();
               } else {
                  this.config.releaseCue();
               }
               break;
            case 3:
               this.config.chargeCue();
            }

            this.config.frameDelay = 50;
            this.canInput = true;
            this.chargeStarted = false;
            // Pieces, scores and the aim angle are reset here, so the next match starts at 90
            // degrees with firing allowed.
            this.initPieces();
            this.initLeftPlayer();
            this.pocketCount = 0;
            this.players[0].score = 0;
            this.players[1].score = 0;
            this.pendingState2 = 7;
            this.leftLock = 7;
            this.angle = FixedMath.fromInt(90);
            this.canFire = true;
            break;
         case 11:
            this.pendingState = 11;
            // Makes delay non-negative for the message sequence that state 11 starts.
            this.delay = this.delay >= 0 ? this.delay : -this.delay;
            this.messageIndex = 0;
            this.animStep = 0;
            this.originX = this.floorY + 3 + this.background2.getWidth() / 2;
            this.limit = 116 + this.background2.getHeight() / 2;
            break;
         case 12:
            this.pendingState = 12;
            this.animStep = 0;
            this.originX = this.floorY + 3 + this.background2.getWidth() / 2;
            this.limit = 116 + this.background2.getHeight() / 2;
            break;
         case 13:
            this.pendingState = 13;
            this.messageIndex = 20;
            this.aimDelay = 20;
            this.bounceStep = 5;
         }

         // Assigned only after every step above succeeded, so state2 names the state whose setup
         // finished.
         this.state2 = newState;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reverse of stepUp on the same chain (5 to 1 to 0 to 2 to 6), stopping at 6. Each move shifts
    * limit by 5 px, and states 3, 4, 7 and 8 also return originX to the centre column.
    */
   private void stepDown() {
      switch(this.animStep) {
      case 0:
         this.animStep = 2;
         this.limit += 5;
         break;
      case 1:
         this.animStep = 0;
         this.limit += 5;
         break;
      case 2:
         this.animStep = 6;
         this.limit += 5;
         break;
      case 3:
         this.animStep = 2;
         this.limit += 5;
         this.originX += 5;
         break;
      case 4:
         this.animStep = 2;
         this.limit += 5;
         this.originX -= 5;
         break;
      case 5:
         this.animStep = 1;
         this.limit += 5;
         break;
      case 6:
      default:
         break;
      case 7:
         this.animStep = 2;
         this.limit += 5;
         this.originX += 10;
         break;
      case 8:
         this.animStep = 2;
         this.limit += 5;
         this.originX -= 10;
      }

   }

   /**
    * Vertical steps run 5, 1, 0, 2, 6 from top to bottom, each 5 px apart on limit; stepUp walks
    * that chain upward and stops at 5. States 3 and 4 sit on row 0, 5 px left and right of centre,
    * and states 7 and 8 sit 10 px off, so leaving them moves originX back to the centre column.
    */
   private void stepUp() {
      switch(this.animStep) {
      case 0:
         this.animStep = 1;
         this.limit -= 5;
         break;
      case 1:
         this.animStep = 5;
         this.limit -= 5;
         break;
      case 2:
         this.animStep = 0;
         this.limit -= 5;
         break;
      case 3:
         this.animStep = 1;
         this.limit -= 5;
         this.originX += 5;
         break;
      case 4:
         this.animStep = 1;
         this.limit -= 5;
         this.originX -= 5;
         break;
      case 5:
      default:
         break;
      case 6:
         this.animStep = 2;
         this.limit -= 5;
         break;
      case 7:
         this.animStep = 1;
         this.limit -= 5;
         this.originX += 10;
         break;
      case 8:
         this.animStep = 1;
         this.limit -= 5;
         this.originX -= 10;
      }

   }

   /**
    * menuMode 0 picks the head and banner from the stage, and every stage case breaks out, so it
    * never runs the menuMode 1 branch. menuMode 1 reuses the stored headIndex.
    */
   final void loadMiniHeadImages() {
      label55:
      switch(GameCanvas.menuMode) {
      case 0:
         switch(GameCanvas.stage) {
         case 0:
         case 20:
            this.banner = Draw.loadImage("/png/rw/0.png");
            this.effectImage = Draw.loadImage("/game/miniHead/5.png");
            this.headIndex = 5;
            break label55;
         case 1:
         case 4:
         case 16:
         default:
            break label55;
         case 2:
            this.headIndex = 4;
            this.effectImage = Draw.loadImage("/game/miniHead/4.png");
            this.banner = Draw.loadImage("/png/rw/9.png");
            break label55;
         case 3:
         case 17:
            this.headIndex = 0;
            this.effectImage = Draw.loadImage("/game/miniHead/0.png");
            this.banner = Draw.loadImage("/png/rw/3.png");
            break label55;
         case 5:
         case 11:
            this.headIndex = 7;
            this.effectImage = Draw.loadImage("/game/miniHead/7.png");
            this.banner = Draw.loadImage("/png/rw/5.png");
            break label55;
         case 6:
         case 13:
            this.headIndex = 1;
            this.effectImage = Draw.loadImage("/game/miniHead/1.png");
            this.banner = Draw.loadImage("/png/rw/4.png");
            break label55;
         case 7:
         case 9:
         case 19:
            this.headIndex = 8;
            this.effectImage = Draw.loadImage("/game/miniHead/8.png");
            this.banner = Draw.loadImage("/png/rw/6.png");
            break label55;
         case 8:
         case 14:
            this.headIndex = 3;
            this.effectImage = Draw.loadImage("/game/miniHead/3.png");
            this.banner = Draw.loadImage("/png/rw/7.png");
            break label55;
         case 10:
         case 15:
            this.headIndex = 2;
            this.effectImage = Draw.loadImage("/game/miniHead/2.png");
            this.banner = Draw.loadImage("/png/rw/8.png");
            break label55;
         case 12:
         case 18:
            this.headIndex = 4;
            this.effectImage = Draw.loadImage("/game/miniHead/4.png");
            this.banner = Draw.loadImage("/png/rw/9.png");
            break label55;
         case 21:
            this.headIndex = 9;
            this.effectImage = Draw.loadImage("/game/miniHead/9.png");
            this.banner = Draw.loadImage("/png/rw/10.png");
            break label55;
         }
      case 1:
         switch(this.headIndex) {
         case 0:
         case 1:
            // The added offsets keep the menuMode 0 pairings: head 0 uses banner 3 and head 1 uses
            // banner 4.
            this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 3).append(".png").toString());
            this.effectImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
            break label55;
         case 2:
            // Head 2 pairs with banner 8 (2 + 6).
            this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 6).append(".png").toString());
            this.effectImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
            break label55;
         case 3:
            // Head 3 pairs with banner 7 (3 + 4).
            this.banner = Draw.loadImage((new StringBuffer()).append("/png/rw/").append(this.headIndex + 4).append(".png").toString());
            this.effectImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
            break label55;
         case 4:
            this.banner = Draw.loadImage("/png/rw/9.png");
            this.effectImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
            break label55;
         case 5:
            this.banner = Draw.loadImage("/png/rw/0.png");
            this.effectImage = Draw.loadImage((new StringBuffer()).append("/game/miniHead/").append(this.headIndex).append(".png").toString());
            break label55;
         // A headIndex above 5 leaves banner and effectImage unchanged.
         default:
            break label55;
         }
      case 2:
         this.effectImage = Draw.loadImage("/game/miniHead/6.png");
         this.banner = Draw.loadImage("/png/rw/0.png");
      }
   }

   final void loadNumberImage() {
      // Loaded once; entering state 10 clears courtImage, so the next call loads it again.
      if (this.courtImage == null) {
         this.courtImage = Draw.loadImage("/game/number.png");
      }
   }

   final void loadBallDownImages() {
      // A new array is made on each call, so the null check always passes and all 16 images are
      // reloaded every time.
      this.ballDownImages = new Image[16];

      for(int i = 0; i < this.ballDownImages.length; ++i) {
         if (this.ballDownImages[i] == null) {
            this.ballDownImages[i] = Draw.loadImage((new StringBuffer()).append("/game/ballDown/").append(i).append(".png").toString());
         }
      }

   }

   final void loadShadowImage() {
      if (this.coverImage == null) {
         this.coverImage = Draw.loadImage("/game/shadow.png");
      }

   }

   final void loadTableBorderImage() {
      if (this.tableBorderImage == null) {
         this.tableBorderImage = Draw.loadImage("/game/tableborder.png");
      }

   }

   static {
      // Centre point for the banner and centre ball; new pieces are placed at its x.
      anchor = new int[]{110, 74};
   }
}
