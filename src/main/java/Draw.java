/*
 * Static helpers for loading images, drawing one rectangle cut from a larger image, and drawing
 * random integers from one shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw
{
    private static Random random = new Random();
    public static Image loadImage(String ImageName) 
        {
            try 
            {
    
                   return Image.createImage(ImageName);                     
            }
            catch (Exception e) 
            {
                 // Any failure, such as a missing resource, yields null, so callers must check the
                 // result.
                 return null;
            }
    }
    public static void drawRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int dstTopLeftX, int dstTopLeftY)
    {
        // Clips to the destination rectangle and offsets the whole image so that its point (x_src,
        // y_src) lands on the destination corner; the clip stays set after the call.
        g.setClip(dstTopLeftX, dstTopLeftY, width, height);
    	g.drawImage(image, dstTopLeftX - x_src, dstTopLeftY - y_src, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Shifting left and then unsigned right clears the sign bit, so randomRange(3, 5) is
     * randomBelow(3) + 3, giving 3, 4 or 5.
     */
    private static int nextNonNegative() { return (random.nextInt() << 1) >>> 1; }
    public static int randomBelow(int bound) { return nextNonNegative() % bound; }
    public static int randomRange(int lower,int upper) { return randomBelow(upper - lower + 1) + lower; }
}
