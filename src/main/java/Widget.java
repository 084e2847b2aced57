/*
 * Base UI element holding position, size, z-order and state flags; a new widget starts visible,
 * movable, collidable, unfrozen and marked for redraw. Subclasses override paint and the key hooks
 * to draw themselves and react to input.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {

    public int posX, posY, width, height, zOrder, phase;
    public boolean visible, selected, movable, collidable, frozen, needsRedraw;

    public void paint(Graphics g, UiDrawer d) {
    }

    public Widget() {
        visible = true;
        movable = true;
        collidable = true;
        frozen = false;
        needsRedraw = true;
    }

    public void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    public final void setFlags(boolean move, boolean coll, boolean freeze) {
        movable = move;
        collidable = coll;
        frozen = freeze;
    }

    public final void markDirty() {
        needsRedraw = true;
    }

    /**
     * By default no key is handled, so a plain widget ignores input.
     */
    public boolean canRespond(int key) {
        return false;
    }

    public void onPress(int key) {
    }

    public void onRelease(int key) {
    }

    public boolean isVisible() {
        return visible;
    }
}
