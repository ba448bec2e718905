/*
 * Represents one ball. It keeps a fixed-point world position and an integer screen position in
 * step, derives a unit direction from its velocity, and draws itself from images held by
 * CueController.instance. draw picks an 11x11 ball frame by state, or a digit overlay when
 * showNumbers is set; drawShadow adds the shadow and drawFalling a 7x7 falling frame. Every draw
 * method reads the screen x and y and never worldX or worldY, so code that moves the world
 * position directly must call updateScreenPos before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	/**
	 * Index into ballImages and ballDownImages and the value shown by the digit overlay; 0 has
	 * only two ball frames.
	 */
	int   number;
	/**
	 * Screen pixels with y growing downward, kept from worldX and worldY by the position setters.
	 */
	int   x;
	int   y;
	int   parkOffset;
	/**
	 * Fixed-point world coordinates with y growing upward.
	 */
	int   worldX;
	int   worldY;
	/**
	 * Speed magnitude, fixed-point, written by computeDirection.
	 */
	int   length;
	/**
	 * Direction components set by computeDirection; they keep their old values while the speed is
	 * zero.
	 */
	int   dirX;
	int   dirY;
	/**
	 * Fixed-point velocity components, read here only by computeDirection.
	 */
	int   velX;
	int   velY;
	boolean alive;
	boolean falling;
	int    group;
	/**
	 * Selects the 11-pixel column of the ball's frame strip, so state 3 reads from source x = 33.
	 */
	int    state;
	int    frameCount;
	/**
	 * Column of the 7-pixel falling strip used by drawFalling.
	 */
	int fallFrame;
	
	public Sprite()
	{
		this.state = 0;
		this.fallFrame = 0;
	}
	
	// World coordinates are fixed-point with the y axis pointing up; screen y is flipped against a 320 pixel height.
	final void setWorldPos(int wx,int wy)
	{
		worldX = wx;
		this.worldY = wy;
		x = FixedMath.toInt(worldX);
		// Example: wy of 100.0 (409600) gives y = 320 - 100 = 220; toInt rounds halves away from
		// zero.
		y = 320 - FixedMath.toInt(this.worldY);
	}
	
	final void setScreenPos(final int sx,final int sy)
	{
		x = sx;
		y = sy;
		worldX = FixedMath.fromInt(sx);
		// Inverse of setWorldPos: sy = 220 gives worldY = 100.0, exact because screen values are
		// whole pixels.
		this.worldY = FixedMath.fromInt(320 - y);
	}
	
	final void draw(Graphics g)
	{
		// With number 0, only states 0 and 1 draw anything; any other state draws nothing.
		if (this.number == 0)
		{
			switch (this.state)
			{
			case 0:
				// The frame corner sits one ball radius left of and above the centre (x, y), moved
				// sideways by the shared shakeOffset.
				Draw.drawRegion( g, CueController.instance.ballImages[0], 0, 0, 11, 11,
										CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
										this.y - FixedMath.toInt(CueController.instance.ballRadius));
				break;
			case 1:
				Draw.drawRegion( g, CueController.instance.ballImages[0], 11, 0, 11, 11,
										CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
										this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			}
		}else if(!CueController.instance.showNumbers)
		{
			// Each state n reads the frame at source x = 11 * n from the ball's own strip; states
			// above 5 draw nothing.
			switch (this.state)
			{
			case 0:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 0, 0, 11, 11,
										CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
										this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			case 1:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 11, 0, 11, 11,
						CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
						this.y - FixedMath.toInt(CueController.instance.ballRadius));
				
				 break;
			case 2:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 22, 0, 11, 11,
						CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
						this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			case 3:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 33, 0, 11, 11,
						CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
						this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			case 4:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 44, 0, 11, 11,
						CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
						this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			case 5:
				Draw.drawRegion( g, CueController.instance.ballImages[this.number], 55, 0, 11, 11,
						CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius),
						this.y - FixedMath.toInt(CueController.instance.ballRadius));
				 break;
			}
		}else{
			
			g.setClip(0, 0, 240, 320);
			// For number 1 to 9 the source x is 9 * number, so case 4 reads from x = 36.
			// Values outside 1 to 15 draw nothing.
			switch (this.number)
			{
			case 1:
				// A single digit is a 9x13 cell whose corner is 5 pixels left of and above the
				// ball centre.
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 2:
				Draw.drawRegion( g, CueController.instance.numberImage, 18, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 3:
				Draw.drawRegion( g, CueController.instance.numberImage, 27, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 4:
				Draw.drawRegion( g, CueController.instance.numberImage, 36, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 5:
				Draw.drawRegion( g, CueController.instance.numberImage, 45, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 6:
				Draw.drawRegion( g, CueController.instance.numberImage, 54, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 7:
				Draw.drawRegion( g, CueController.instance.numberImage, 63, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 8:
				 Draw.drawRegion( g, CueController.instance.numberImage, 72, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				 break;
			case 9:
				Draw.drawRegion( g, CueController.instance.numberImage, 81, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 5,
						this.y - 5);
				break;
			// Cases 10 to 15 draw two 9x13 cells side by side, 9 pixels apart. The left cell is
			// always the one at x = 9, and the right one starts at 9 * (number - 10), so case
			// 12 uses x = 18.
			case 10:
				// The left cell starts 11 pixels left of the centre and the right cell 2 pixels
				// left, so the pair spans 18 pixels around x.
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);	
				Draw.drawRegion( g, CueController.instance.numberImage, 0, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
			case 11:
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);		
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
			case 12:
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);	
				Draw.drawRegion( g, CueController.instance.numberImage, 18, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
			case 13:
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);	
				Draw.drawRegion( g, CueController.instance.numberImage, 27, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
			case 14:
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);	
				Draw.drawRegion( g, CueController.instance.numberImage, 36, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
			case 15:
				Draw.drawRegion( g, CueController.instance.numberImage, 9, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 11,
						this.y - 5);				
				Draw.drawRegion( g, CueController.instance.numberImage, 45, 0, 9, 13,
						CueController.instance.shakeOffset + this.x - 2,
						this.y - 5);
				break;
		   }
		}
	}
	
	final void drawShadow(Graphics g)
	{
		// The 14x14 shadow sits one pixel further left than the ball frame, with the same top edge
		// and shakeOffset.
		Draw.drawRegion( g, CueController.instance.shadowImage, 0, 0, 14, 14,CueController.instance.shakeOffset + this.x - FixedMath.toInt(CueController.instance.ballRadius)-1,
				this.y - FixedMath.toInt(CueController.instance.ballRadius));			
	}

	/**
	 * The source x is 7 * fallFrame. Values outside 0 to 5 draw nothing. Unlike draw, this adds
	 * no shakeOffset.
	 */
	final void drawFalling(Graphics g)
	{
		switch (this.fallFrame)
		{
		case 0:
			// Positioned with the same radius offset as draw, so its corner matches the corner of
			// the full ball frame.
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 0, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
				this.y - FixedMath.toInt(CueController.instance.ballRadius));				
			 break;
		case 1:
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 7, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
					this.y - FixedMath.toInt(CueController.instance.ballRadius));
			 break;
		case 2:
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 14, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
					this.y - FixedMath.toInt(CueController.instance.ballRadius));
			 break;
		case 3:
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 21, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
					this.y - FixedMath.toInt(CueController.instance.ballRadius));
			 break;
		case 4:
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 28, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
					this.y - FixedMath.toInt(CueController.instance.ballRadius));
				break;
		case 5:
			Draw.drawRegion( g, CueController.instance.ballDownImages[this.number], 35, 0, 7, 7,
					this.x - FixedMath.toInt(CueController.instance.ballRadius),
					this.y - FixedMath.toInt(CueController.instance.ballRadius));
			 break;
		}
	}	
	
	final void computeDirection()
	{
		// Example: velocity (3.0, 4.0) gives 9.0 + 16.0 = 25.0 and a length of about 5.0 (20480).
		this.length = FixedMath.sqrt(FixedMath.add(FixedMath.multiply(this.velX, this.velX), 
										           FixedMath.multiply(this.velY, this.velY)));
		// Zero speed skips the division, which would throw, and leaves dirX and dirY as they were.
		if (this.length != 0) {			
			// dirX is velY / length and dirY is velX / length: with velocity (3.0, 4.0) and length
			// 5.0, dirX is 16384 / 5 = 3276 (about 0.8) and dirY is 2457 (about 0.6).
			this.dirX = FixedMath.divide(this.velY, this.length);
			this.dirY = FixedMath.divide(this.velX, this.length);
		}
	}

	final void updateScreenPos()
	{
		// Same conversion as setWorldPos, but the world values stay as they are.
		this.x = FixedMath.toInt(this.worldX);
		this.y = 320 - FixedMath.toInt(this.worldY);
	}
}
