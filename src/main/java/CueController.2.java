import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CueController {

    static CueController instance;

    private static int[] anchor = {110, 74};

    private int baseColor;
    private int limit;
    private int homeX;
    private int fadeTicks;

    private int ballCount;
    int serveTimer;

    byte headIndex;
    byte state;
    byte subMode;
    byte state2;

    private byte pending;

    private int maxDistance = 204;
    private int floorY = 206;

    private int angle2;
    private int gridCols;
    private int heading;
    private int angle3;

    private Image background2;

    private byte phase = 0;
    private Image barSprite;
    private Image cueBallImage;
    private Image backgroundImage;
    private Image bannerImage;
    private Image arrowImage2;
    private Image arrowImage3;
    private Image[] centerBallImages;

    private Sprite[] pieces;
    private PaletteImage background;

    GameState[] players;
    private Graphics bufferGraphics;
    private Image backBuffer;

    int angleBase = 22528;
    private int ballSpeedY;
    private int ballSpeedX;
    private int[] ballXs;
    private int[] ballYs;

    private void initPieces() {
        // Piece 0 is skipped and keeps its state. Only indices 1 to 15 get rack positions, so
        // pieces must hold at least 16 entries. Indices 16 and up keep their earlier ticks and
        // spin.
        serveTimer = ballCount - 1;

        for (int i = 1; i < ballCount; ++i) {
            pieces[i].animIndex = i;
            pieces[i].velX = 0;
            pieces[i].velY = 0;
            pieces[i].length = 0;
            pieces[i].alive = true;
            pieces[i].landed = false;
            pieces[i].dirX = 0;
            pieces[i].dirY = 4096;

            // Pieces 1 to 7, pieces 9 to 15 and piece 8 each get their own ticks and spin pair.
            if (i < 8 && i > 0) {
                pieces[i].ticks = 2;
                pieces[i].spin = 2;
            } else if (i < 16 && i > 8) {
                pieces[i].ticks = 1;
                pieces[i].spin = 6;
            } else if (i == 8) {
                pieces[i].ticks = 3;
                pieces[i].spin = 2;
            }
        }

        // Rack positions in fixed point, spaced by one ball (11 px) per row
        int baseX = FixedMath.fromInt(anchor[0]);
        // 320 - 74 - 30 places the apex ball 216 pixels down, at x 110.
        int baseY = FixedMath.fromInt(320 - anchor[1] - 30);

        pieces[1].setWorldPos(baseX, baseY);
        // 22528 is half of the 45056 step, so the two-ball and four-ball rows sit half a spacing
        // off the centre line, while the odd rows use 0, 11 and 22. 8192, 12288 and 16384 are 2, 3
        // and 4 times 4096, the value given to dirY, which puts rows two to four that many
        // spacings below the apex.
        pieces[2].setWorldPos(FixedMath.add(baseX, this.angleBase), FixedMath.add(baseY, FixedMath.fromInt(11)));
        pieces[3].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[4].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11) + this.angleBase), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[5].setWorldPos(FixedMath.subtract(baseX, FixedMath.multiply(FixedMath.fromInt(11), 8192)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[6].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[7].setWorldPos(FixedMath.subtract(baseX, this.angleBase), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[8].setWorldPos(baseX, FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[9].setWorldPos(baseX, FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[10].setWorldPos(FixedMath.add(baseX, this.angleBase), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[11].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[12].setWorldPos(FixedMath.add(baseX, FixedMath.multiply(FixedMath.fromInt(11), 8192)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 16384)));
        pieces[13].setWorldPos(FixedMath.subtract(baseX, FixedMath.fromInt(11) + this.angleBase), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 12288)));
        pieces[14].setWorldPos(FixedMath.add(baseX, FixedMath.fromInt(11)), FixedMath.add(baseY, FixedMath.multiply(FixedMath.fromInt(11), 8192)));
        pieces[15].setWorldPos(FixedMath.subtract(baseX, this.angleBase), FixedMath.add(baseY, FixedMath.fromInt(11)));
    }

    private void initShots() {
        this.players = new GameState[2];
        this.players[0] = new GameState();
        this.players[1] = new GameState();
    }

    final void render() {
        switch (this.state) {
            case 1:
                this.loadShahuImages();

                // Even headIndex values up to 8 pick centerBallImages[1] and odd values up to 9
                // pick [0]. Any other value keeps the previous banner.
                switch (this.headIndex) {
                    case 0:
                    case 4:
                    case 8:
                        this.bannerImage = this.centerBallImages[1];
                        break;
                    case 1:
                    case 5:
                    case 9:
                        this.bannerImage = this.centerBallImages[0];
                        break;
                    case 2:
                    case 6:
                        this.bannerImage = this.centerBallImages[1];
                        break;
                    case 3:
                    case 7:
                        this.bannerImage = this.centerBallImages[0];
                }
                break;
            case 2:
            default:
                break;
            case 3:

                switch (this.subMode) {
                    case 0:
                        this.loadShahuImages();
                        this.bannerImage = this.centerBallImages[1];
                }
        }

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

        // Every call makes a new 240 by 320 buffer that replaces the previous one.
        this.backBuffer = Image.createImage(240, 320);
        this.bufferGraphics = this.backBuffer.getGraphics();

        // The extra tile covers the remainder when 240 is not a multiple of the tile width. A
        // width of 50 gives five tiles, reaching 250.
        for (int i = 0; i < 240 / this.backgroundImage.getWidth() + 1; ++i) {
            this.bufferGraphics.drawImage(this.backgroundImage, i * this.backgroundImage.getWidth(), 0, 0);
        }

        Draw.drawRegion(this.bufferGraphics, this.arrowImage2, 0, 0, 9, 6, 0, 314);
        // The clip is reset to the full 240 by 320 buffer before the plain drawImage call.
        this.bufferGraphics.setClip(0, 0, 240, 320);
        this.bufferGraphics.drawImage(this.arrowImage3, 240 - 12, 313, 0);

        Draw.drawRegion(this.bufferGraphics, this.barSprite, 0, 0, 12, 55, 3, 105);
        Draw.drawRegion(this.bufferGraphics, this.barSprite, 26, 0, 13, 26, 3, 160);
        Draw.drawRegion(this.bufferGraphics, this.barSprite, 13, 0, 13, 36, 3, 186);
        Draw.drawRegion(this.bufferGraphics, this.cueBallImage, 0, 0, 33, 20, this.floorY, 130);

        this.bufferGraphics.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP | LEFT. Anchor 0 also draws from the top-left corner.
        this.bufferGraphics.drawImage(this.background2, this.floorY + 3, 116, 20);
        // Both images are dropped once they are copied into the back buffer. A second render needs
        // backgroundImage set again, or getWidth throws.
        this.cueBallImage = null;
        this.backgroundImage = null;
    }

    private void updateHeading(int targetX, int targetY, int pieceIndex) {
        this.angle2 = PuckPhysics.distance(this.pieces[pieceIndex].worldX, this.pieces[pieceIndex].worldY, targetX, targetY);
        // heading = sqrt(2 * angle2 / maxDistance) and angle3 = maxDistance * heading, so angle3
        // grows with the square root of the distance.
        int ratio = FixedMath.divide(FixedMath.multiply(this.angle2, FixedMath.fromInt(2)), this.maxDistance);
        int root = FixedMath.sqrt(ratio);
        this.heading = root;
        int product = FixedMath.multiply(this.maxDistance, root);
        this.angle3 = product;
    }

    private void setTarget(int targetKind, int pieceIndex) {
        // homeX takes the target x and fadeTicks the target y. Kinds 0 to 3 index ballXs and
        // ballYs, so those arrays need at least four entries. Any kind above 5 leaves both fields
        // unchanged.
        if (targetKind == 0) {
            this.homeX = this.ballXs[0];
            this.fadeTicks = this.ballYs[0];
        } else if (targetKind == 1) {
            this.homeX = this.ballXs[1];
            this.fadeTicks = this.ballYs[1];
        } else if (targetKind == 2) {
            this.homeX = this.ballXs[2];
            this.fadeTicks = this.ballYs[2];
        } else if (targetKind == 3) {
            this.homeX = this.ballXs[3];
            this.fadeTicks = this.ballYs[3];
        } else if (targetKind == 4) {
            this.homeX = this.ballSpeedY;
            this.fadeTicks = this.ballSpeedX;
        } else if (targetKind == 5) {
            this.homeX = this.pieces[pieceIndex].worldX;
            this.fadeTicks = this.pieces[pieceIndex].worldY;
        }
    }

    private void stepPosition(int targetX, int targetY, Sprite sprite, int direction) {
        int newX = 0;
        int newY = 0;
        int dx = Math.abs(FixedMath.subtract(targetX, sprite.worldX));
        int dy = Math.abs(FixedMath.subtract(targetY, sprite.worldY));
        FixedMath.sqrt(FixedMath.add(FixedMath.multiply(dx, dx), FixedMath.multiply(dy, dy)));
        int dist = PuckPhysics.distance(sprite.worldX, sprite.worldY, targetX, targetY);
        // Both steps are the fixed 45056 step scaled by dy/dist and dx/dist, so every move has the
        // same length. A 3-4-5 offset gives about 27034 in x and 36045 in y. dx and dy are
        // absolute values, so only the direction sets the signs.
        int stepY = FixedMath.divide(FixedMath.multiply(dy, 45056), dist);
        int stepX = FixedMath.divide(FixedMath.multiply(dx, 45056), dist);
        switch (direction) {
            case 0:
                newX = sprite.worldX + stepX;
                newY = sprite.worldY - stepY;

                break;
            case 1:
                // When level with the target, the whole 45056 step goes into x. Otherwise the sign
                // of y follows the comparison with targetY.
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

        // The new x is stored in ballSpeedY and the new y in ballSpeedX. setTarget kind 4 reads
        // them back in that same pairing. A direction outside 0 to 5 stores 0, 0.
        this.ballSpeedY = newX;
        this.ballSpeedX = newY;
    }

}
