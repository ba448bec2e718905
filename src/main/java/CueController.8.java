import javax.microedition.lcdui.Image;

/**
 * Holds the game's images; each single-image loader fills its field only while it is null, so
 * repeated calls reuse the loaded image.
 */
public final class CueController {

   static CueController instance;

   private int teamSize;

   private byte cueX;
   private byte cueY;
   private byte phase = 0;
   private byte bounceStep = 10;
   private byte waitTimer = 20;
   private byte side;
   private byte aimDelay = 0;
   private byte nextState;
   private byte aimX3;
   private byte aimY4;
   private int ballCount;
   private byte ballRadius = 8;
   private int gridCols;
   private Image background2;
   private Image heartImage;
   private Image hudImage;
   private Image aimImage;
   private Image shadowImage;
   private Image ballShadowImage;
   private Image ballFrameImage;
   private Image bottomBarImage;
   private Image barSprite;
   private Image cueBallImage;
   private Image backgroundImage;
   private Image arrowImage;
   private Image ballAimImage;
   private Image arrowImage2;
   private Image arrowImage3;
   Image[] ballImages;
   private Image[] centerBallImages;

   final void loadArrowAndNumberImages() {
      if (arrowImage2 == null) {
         arrowImage2 = Draw.loadImage("/game/arrow.png");
      }
      if (arrowImage3 == null) {
         arrowImage3 = Draw.loadImage("/game/rNum.png");
      }
   }
   final void loadBackgroundImage() {
      if (backgroundImage == null) {
         backgroundImage = Draw.loadImage("/game/background.png");
      }
   }
   /**
    * The text-field image is kept in arrowImage; the arrow itself goes in arrowImage2.
    */
   final void loadTextFieldImage() {
      if (arrowImage == null) {
         arrowImage = Draw.loadImage("/game/textfield.png");
      }
   }

   /**
    * The array is replaced on every call, so every slot starts null and all ballCount images load
    * again, from /game/ball/0.png up to (ballCount-1).png; zero gives an empty array and a
    * negative count throws NegativeArraySizeException.
    */
   final void loadBallImages() {
      ballImages = new Image[this.ballCount];
      int i = 0;
      for (; i < ballImages.length; ++i) {
         if (ballImages[i] == null) {
            ballImages[i] = Draw.loadImage("/game/ball/" + i + ".png");
         }
      }
   }
   /**
    * Same pattern with a fixed four images, shahu0.png to shahu3.png, all reloaded on each call.
    */
   private void loadShahuImages() {
      centerBallImages = new Image[4];
      int i = 0;
      for (; i < 4; ++i) {
         if (centerBallImages[i] == null) {
            centerBallImages[i] = Draw.loadImage("/game/shahu" + i + ".png");
         }
      }
   }
   final void loadMiniPlayerImage() {
      if (ballAimImage == null) {
         ballAimImage = Draw.loadImage("/game/miniplayer0.png");
      }
   }

   final void loadShowAndCueImages() {
      if (background2 == null) {
         background2 = Draw.loadImage("/game/show0.png");
      }
      if (aimImage == null) {
         aimImage = Draw.loadImage("/game/cue.png");
      }
   }

   final void loadTableImage() {
      if (shadowImage == null) {
         shadowImage = Draw.loadImage("/game/table.png");
      }
   }
   final void loadHandImage() {
      if (ballShadowImage == null) {
         ballShadowImage = Draw.loadImage("/game/hand.png");
      }
   }

   final void loadCoinImage() {
      if (ballFrameImage == null) {
         ballFrameImage = Draw.loadImage("/game/coin.png");
      }
   }

   final void loadBorderImage() {
      if (barSprite == null) {
         barSprite = Draw.loadImage("/game/border.png");
      }
   }

   final void loadCueBallImage() {
      if (cueBallImage == null) {
         cueBallImage = Draw.loadImage("/game/cueball.png");
      }
   }

   final void loadPowerBarImage() {
      if (bottomBarImage == null) {
         bottomBarImage = Draw.loadImage("/game/powerbar.png");
      }

   }
   /**
    * These two load from /png/, not /game/.
    */
   final void loadHeartAndLipsImages() {
      if (heartImage == null) {
         heartImage = Draw.loadImage("/png/heart.png");
      }
      if (hudImage == null) {
         hudImage = Draw.loadImage("/png/lips.png");
      }
   }


}
