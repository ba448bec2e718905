/*
 * Static helpers for a MIDP canvas: they read a UTF string resource, split text into lines, load
 * PNG images, draw a clipped strip of an image, and save or load one byte array in a record store.
 * The helpers share no state. Each one that touches resources or storage catches its exceptions
 * and returns null or nothing instead of throwing.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceUtil {  
    static
    {
        new Random();
        // Sine and cosine in steps of 15 degrees, scaled by 1024; built but never kept.
        int[] sineTable = {0, 265, 511, 724, 886, 989, 1024, 989, 886, 724, 511, 265, 0, -265, -512, -724, -886, -989, -1024,
                -989, -886, -724, -512, -265};
        int[] cosineTable = {1024, 989, 886, 724, 512, 265, 0, -265, -511, -724, -886, -989, -1024, -989, -886, -724, -512,
                -265, 0, 265, 512, 724, 886, 989};
    }
    /**
     * Reads a single readUTF-encoded string from a class resource. A missing resource or a read
     * error prints a note and returns null.
     */
    public static String readResourceString(Canvas canvas, String path)
    {
        String text = null;
        
        try
        {
            DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(path));
            text = stream.readUTF();
            stream.close();
        }
        catch (Exception e)
        {
            System.out.println("readString");
        }

        return text;
    }

    public static String[] splitByWidth(String text, int width)
    {
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();
        int index = 0;

        for (index = 0; index < text.length(); ++index)
        {
            StringBuffer candidate = new StringBuffer();
            candidate.append(current.toString());

            if (text.charAt(index) == '\uffe5')
            {
                candidate.append(GameCanvas.playerName);
            }
            else
            {
                candidate.append(text.charAt(index));
            }

            // When the next piece would exceed width, the current line is stored and the
            // overflowing character starts the next line. A '|', or a name marker that overflows,
            // is dropped instead of carried over. For example, "abcd" with width 3 gives "abc" and
            // "d".
            if (candidate.toString().length() > width || text.charAt(index) == '|')
            {
                lines.addElement(current.toString());
                current.delete(0, current.toString().length());

                if (text.charAt(index) != '|' && text.charAt(index) != '\uffe5')
                {
                    current.append(text.charAt(index));
                }
            }
            else
            {
                current = candidate;
            }
        }

        // The last line is always added, so empty text gives one empty string and a trailing '|'
        // gives a final empty line.
        lines.addElement(current.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits at every separator, and adjacent separators give empty strings: "a,,b" split on ','
     * gives "a", "", "b".
     */
    public static String[] splitByChar(String text, char separator)
    {
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();
        int index = 0;

        for (index = 0; index < text.length(); ++index)
        {
            if (text.charAt(index) == separator)
            {
                lines.addElement(current.toString());
                current.delete(0, current.toString().length());

                if (text.charAt(index) != separator)
                {
                    current.append(text.charAt(index));
                }
            }
            else
            {
                current.append(text.charAt(index));
            }
        }

        lines.addElement(current.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Adds ".png" only when the name contains no ".png" anywhere; any failure, such as a missing
     * image, returns null.
     */
    public static Image loadImage(String name)
    {
        try
        {
            String path;
            if (name.indexOf(".png")==-1) {
            	path=new StringBuffer().append(name).append(".png").toString();
                return Image.createImage(path);
            }
            return Image.createImage(name);


        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Draws the image shifted left by offsetX, so the strip starting offsetX pixels in shows at
     * (x, y) inside a width by height clip. The caller's clip is restored afterwards.
     */
    public static void drawClipped(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height)
    {
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x-offsetX, y, 0);
        graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * When load is true, returns record 1 of the store, or null if the store is empty or fails.
     * When load is false, stores data in the store and returns null; saving null data does
     * nothing.
     */
    public static byte[] accessRecordStore(boolean load, byte[] data, String storeName)
    {
        byte[] result = null;

        if (data == null && !load)
        {
            return null;
        }
        else
        {
            // Saving deletes the store first, so the open below normally creates an empty store
            // and takes the addRecord branch.
            if (!load)
            {
                try
                {
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception e)
                {
                    ;
                }
            }

            try
            {
                RecordStore store = RecordStore.openRecordStore(storeName, true);

                if (store.getNumRecords() == 0)
                {
                    if (!load)
                    {
                        store.addRecord(data, 0, data.length);
                    }
                }
                else if (load)
                {
                    result = store.getRecord(1);
                }
                else
                {
                    // Reached only when a save finds records already there, which can happen when
                    // the delete above failed.
                    store.setRecord(1, data, 0, data.length);
                }

                store.closeRecordStore();
            }
            catch (Exception e)
            {
                ;
            }

            return result;
        }
    }




}
