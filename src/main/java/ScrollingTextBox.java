import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolls text upward through an off-screen buffer at a given pixel speed,
// drawing a new line from the source every 15 pixels. Once the source runs
// out, a few more blank rows scroll by before the widget stops and hides.
public final class ScrollingTextBox extends Widget {

    public TextLoader source;
    public String text;
    public Image buffer;
    public Graphics bufferGraphics;
    public int lifetime;
    public long startTime;
    public int speed;
    public int charsShown;
    public long pausedElapsed;
    public int lastRow;

    public ScrollingTextBox(TextLoader resource, int speed) {
        lifetime = 3;
        charsShown = 0;
        this.text = text;
        this.speed = speed;
        startTime = 0L;
        lastRow = -1;
        source = resource;
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The extra 15 pixels hold the next text row just below the visible area until it scrolls
        // in.
        buffer = Image.createImage(w, h + 15);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, w, h + 15);
    }

    public final boolean drawText(UiDrawer drawer, int y) {
        String line = null;
        drawer.setColors(0xFFFFFF, 0);
        if ((line = source.readLine()) != null) {
            if (line.length() == 0)
                return true;
            drawer.drawText(bufferGraphics, line, width / 2, y, Graphics.TOP | Graphics.HCENTER);
            return true;
        }
        // Once the source is exhausted this returns true twice more, giving two blank rows, and
        // false on the third call.
        lifetime--;
        if (lifetime > 0)
            return true;
        return false;
    }

    public final void paint(Graphics g, UiDrawer d) {
        phase = 0;

        if (!needsRedraw || speed == 0) return;
        g.setClip(posX, posY, width, height);

        if (startTime == 0L)
            startTime = System.currentTimeMillis();

        // Total pixels that should have scrolled by now
        int visibleTarget = (int)(speed * (System.currentTimeMillis() - startTime + pausedElapsed) / 1000L);
        int newChars = visibleTarget - charsShown;
        // Capping the step at one row height crosses at most one row boundary per frame, so no
        // text line is skipped after a stall.
        if (newChars > 15) newChars = 15;

        // Entered a new 15-pixel row - draw the next text line
        if (lastRow != charsShown / 15) {
            // Puts the new row where the bottom row now sits. With charsShown 32, the row is 2
            // pixels into its scroll, so it is drawn at height - 2.
            int rowY = height - charsShown % 15;

            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, rowY, width, 15);
            if (!drawText(d, rowY)) {
                speed = 0;
                phase = 2;
                needsRedraw = false;
            }
            lastRow = charsShown / 15;
        }

        // Scroll the buffer up by the newly elapsed pixels
        charsShown += newChars;
        if (newChars > 0) {
            bufferGraphics.drawImage(buffer, 0, -newChars, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, height + 15 - newChars, width, newChars);
        }

        // Blit visible portion to screen
        d.saveClip(g);
        g.setClip(posX, posY, width, height);
        g.drawImage(buffer, posX, posY, Graphics.TOP | Graphics.LEFT);
        d.restoreClip(g);
    }
}
