/*
 * Base for screen widgets: it holds the bounds set by setBounds and a clock whose period depends
 * on difficulty. setRate must run before tick or progress, because it sets the duration and
 * interval they divide by, and it restarts the clock they share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {

    public UiDrawer world;
    public TOB3 context;
    public int rate;
    public int x;
    public int y;
    public int width;
    public int height;
    public int duration;
    public int offset = 0;
    public Image image;
    public Image[] frames;
    public long startTime;
    public int frameIndex;
    public int interval;

    public Sprite2() {
    }

    public Sprite2(TOB3 context_) {
        world = context_.renderer;
        this.context = context_;
    }

    final public void setRate(int rate_) {
        // Difficulty 2 keeps 1000 ms; each level above it takes 250 ms off and each level below
        // adds 500. Difficulty 3 with rate 10 gives duration 750 and interval 75.
        startTime = 0L;
        duration = 1000;
        if (context.difficulty > 2) {
            duration -= (context.difficulty - 2) * 250;
        }
        if (context.difficulty < 2) {
            duration += (2 - context.difficulty) * 500;
        }
        interval = duration / rate_;
        rate = rate_;
    }

    final public int tick() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            frameIndex = 0;
        }
        // frameIndex advances at most one step per call, so after a long stall it catches up over
        // several calls.
        if ((int) ((System.currentTimeMillis() - startTime) / interval) > frameIndex) {
            return ++frameIndex;
        } else {
            return frameIndex;
        }
    }

    final public int progress() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        // Elapsed time in thousandths of the duration: 375 ms of a 750 ms duration gives 500.
        return (int) ((System.currentTimeMillis() - startTime) * 1000L / duration);
    }

    public boolean draw(Graphics g) {
        return true;
    }

    public boolean drawWith(Graphics g, Sprite s, int x_, int y_) {
        return true;
    }

    public void setBounds(Graphics g, int x_, int y_, int width_, int height_) {
        x = x_;
        y = y_;
        width = width_;
        height = height_;
    }

    final public void paintImage(Graphics g, boolean empty) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // With empty set, the image is drawn once and then dropped.
        if (empty) {
            image = null;
        }
    }
}
