/*
 * Builds menu images. The name tet is loaded as it is. Every other name has its base PNG drawn
 * onto a new 100 by 85 image, then overlaid with a PNG named by the base name followed by the
 * current language number. A missing base gives null, and a missing overlay gives the bare base.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Special image loader. Composes a base image with a language-specific overlay. */
final class SpriteLoader extends MoreGamesMenu
{
    SpriteLoader(MainMenu menu, int x, int y)
    {
        super(x, y);
    }

    /** Load the specified image based on our current settings.
     * @param name Name of image
     * @return Loaded image, or null on error
     */
    public final Image loadImage(String name)
    {
        try
        {
            int lang = GameCanvas.instance.language;
            name = name.toLowerCase();
            if (name.equals("tet"))
                return Image.createImage("/" + name + ".png");

            Image core = Image.createImage(100, 85);
            Graphics g = core.getGraphics();

            Image b = null;
            try
            {
                b = Image.createImage("/" + name + ".png");
            }
            catch(Exception ex)
            {
                return null;
            }
            g.drawImage(b, 0, 0, Graphics.TOP | Graphics.LEFT);

            Image w = null;
            int xx = 0;
            int yy = 0;

            // With language 1, sm2 looks for sm21.png and draws it at offset 16, 34; every other
            // overlay is drawn at 0, 0.
            String w2 = name + lang;

            if (name.equals("sm2"))
            {
                xx = 16;
                yy = 34;
            }
            else if (name.equals("mhn"))
            {
                xx = 0;
                yy = 0;
            }

            if (w2 != null)
            {
                try
                {
                    w = Image.createImage("/" + w2 + ".png");
                }
                catch(Exception ex)
                {
                    return core;
                }
                g.drawImage(w, xx, yy, Graphics.TOP | Graphics.LEFT);
            }

            return core;
        }
        catch(IOException ex)
        {
            // Only the tet load can throw here, since the other loads catch their own exceptions.
            return null;
        }
    }
}
