/*
 * Shows a vertical list of selectable text rows, each optionally led by its own image or by a
 * frame from a shared icon strip. Rows come from addItem or parseItems, and both recount through
 * updateLayout. setBounds must run before painting so that visibleCount is known. canRespond only
 * records a pending move or a selection change; paint applies it, wraps the selection and scrolls
 * the window. It then redraws everything, just the two changed rows, or only the selected row. The
 * static savedSelection carries the chosen row into the next list that is constructed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableList extends Widget {
    /**
     * Index of the first row shown in the window.
     */
    public int topIndex;
    /**
     * drawnTopIndex and drawnSelectedIndex record what the last paint drew. Their starting value
     * of -1 can never equal an in-range index, so the first paint always takes the full-redraw
     * path.
     */
    public int drawnTopIndex;
    /**
     * Shared by all lists: each constructor copies it into selectedIndex, and canRespond writes or
     * clears it.
     */
    public static int savedSelection = 0;
    /**
     * Holds -1, 0 or 1. canRespond sets it and the next paint consumes it.
     */
    public int pendingMove;
    public int itemCount;
    public int selectedIndex;
    public int drawnSelectedIndex;
    public int visibleCount;
    /**
     * Pixel height of a row's content. Each row occupies itemHeight + 2, because two separator
     * lines are drawn under it.
     */
    public int itemHeight;
    public boolean scrollbarVisible;
    public Image icon;
    public int iconWidth;
    public Vector items;
    /**
     * Number of pixels the selected row's text shifts left while textScrollFlip is set; drawItem
     * computes it.
     */
    public int textScrollOffset;
    public boolean textScrollFlip;
    /**
     * Time of the last flip, used to alternate the shift about once per second.
     */
    public long lastScrollFlipTime;

    public ScrollableList(int n, int n2) {
        this.itemHeight = 12;
        this.drawnSelectedIndex = -1;
        this.scrollbarVisible = false;
        this.drawnTopIndex = -1;
        this.topIndex = 0;
        this.textScrollOffset = 0;
        this.textScrollFlip = false;
        this.lastScrollFlipTime = 0L;
        this.itemHeight = n;
        this.items = new Vector(n2);
        this.pendingMove = 0;
        // Restore the selection remembered from the last confirmed list
        this.selectedIndex = savedSelection;
    }

    public final void setBounds(int n, int n2, int n3, int n4) {
        super.setBounds(n, n2, n3, n4);
        // A 100-pixel height with 12-pixel rows gives 100 / 14, which is 7 whole rows.
        this.visibleCount = n4 / (this.itemHeight + 2);
        this.updateLayout();
    }

    public final void setIcon(Image icon, int iconWidth) {
        this.icon = icon;
        this.iconWidth = iconWidth;
    }

    public final int getFrameIndex(final int n) {
        return ((ScrollableListItem) this.items.elementAt(n)).frameIndex;
    }

    public final void addItem(final Image image, final String s) {
        this.items.addElement(new ScrollableListItem(this, image, s));
        this.updateLayout();
    }

    public final void addItem(final int n, final String s) {
        this.items.addElement(new ScrollableListItem(this, n, s));
        this.updateLayout();
    }

    // Parses "frame/text/" pairs; an empty frame field means no icon frame
    public final void parseItems(final String s) {
        int start = 0;
        int end;
        // 47 is '/'. Tracing "3/Sword//Key/" gives (3, "Sword") and then (-1, "Key"). Every text
        // field must end with '/', or the substring range turns negative. Every non-empty frame
        // field must be a valid integer for Integer.parseInt.
        while ((end = s.indexOf(47, start)) != -1) {
            final int n = (start == end) ? -1 : Integer.parseInt(s.substring(start, end));
            final int start2 = end + 1;
            final int n2 = (end = s.indexOf(47, start2)) - start2;
            String substring;
            if (n2 != 0) {
                substring = s.substring(start2, n2 + start2);
            } else {
                substring = "";
            }
            this.items.addElement(new ScrollableListItem(this, n, substring));
            start = end + 1;
        }
        this.updateLayout();
    }

    public final void setFrameIndex(final int n, final int frameIndex) {
        ((ScrollableListItem) this.items.elementAt(n)).frameIndex = frameIndex;
    }

    public final void updateLayout() {
        this.itemCount = this.items.size();
        // The bar appears only when the rows together are taller than the widget, so itemCount is
        // always above zero wherever paint divides by it.
        this.scrollbarVisible = (this.itemCount * (this.itemHeight + 2) > this.height);
    }

    /**
     * Draws window row n, which is item n + topIndex, at (n2, n3) and returns the y coordinate
     * where the next row starts.
     */
    public final int drawItem(final Graphics graphics, final UiDrawer uiDrawer, final int n, final int n2, final int n3) {
        final int topIndex = this.topIndex;
        int width = 0;
        int n4 = 0;
        // The usable width leaves 5 pixels for a scrollbar and 2 for the border.
        final int n5 = this.width - (this.scrollbarVisible ? 5 : 0) - 2;
        final ScrollableListItem scrollableListItem = (ScrollableListItem) this.items.elementAt(n + topIndex);
        if (scrollableListItem.image != null) {
            graphics.drawImage(scrollableListItem.image, n2, n3, Graphics.TOP | Graphics.LEFT);
            width = scrollableListItem.image.getWidth();
        }
        // When an item has both, the icon-strip frame's width replaces the image's width as the
        // text indent.
        if (this.icon != null && scrollableListItem.frameIndex >= 0) {
            uiDrawer.drawClippedTiled(graphics, this.icon, scrollableListItem.frameIndex, n2, n3, this.iconWidth, this.itemHeight);
            width = this.iconWidth;
        }
        int width2 = 0;
        uiDrawer.saveClip(graphics);
        int n7 = 0;
        // Text starts 1 pixel below the row's top, and each line after a '\n' sits 12 pixels
        // lower.
        ++n4;
        int n8 = 0;
        // The clip keeps the text and the highlight inside the row and to the right of the icon.
        graphics.setClip(n2 + width, n3, n5 - width, this.itemHeight);
        if (n + topIndex == this.selectedIndex) {
            graphics.setColor(5132140);
            uiDrawer.drawAnimatedGradient(graphics, n2 + this.iconWidth, n3, n5 - this.iconWidth, this.itemHeight, 5132140, 12303567);
        }
        uiDrawer.setTextColor(16777215);
        // While flipped, the text starts textScrollOffset pixels further left, so the end of an
        // overlong line comes into view.
        if (this.textScrollFlip) {
            width -= this.textScrollOffset;
        }
        int n9;
        while ((n9 = scrollableListItem.text.indexOf('\n', n7)) != -1) {
            final int drawText = uiDrawer.drawText(graphics, scrollableListItem.text.substring(n7, n9), n2 + width, n3 + n4, Graphics.TOP | Graphics.LEFT);
            // n8 tracks the widest line drawn, which is compared later with the space available.
            if (!this.textScrollFlip && drawText > n8) {
                n8 = drawText;
            }
            n7 = n9 + 1;
            n4 += 12;
        }
        final int drawText2 = uiDrawer.drawText(graphics, scrollableListItem.text.substring(n7), n2 + width, n3 + n4, Graphics.TOP | Graphics.LEFT);
        if (drawText2 > n8) {
            n8 = drawText2;
        }
        uiDrawer.restoreClip(graphics);
        // Remember how far an overlong selected line must scroll to show its end
        if (n + topIndex == this.selectedIndex && !this.textScrollFlip && n8 > n5 - width + 1) {
            // For example, a 150-pixel line in a 100-pixel area gives an offset of 50.
            this.textScrollOffset = n8 - (n5 - width);
        }
        // Two separator lines, one dark and one light, close each row.
        final int height = n3 + this.itemHeight;
        graphics.setColor(3684686);
        graphics.drawLine(n2, height, n2 + n5, height);
        graphics.setColor(12303567);
        graphics.drawLine(n2, height + 1, n2 + n5, height + 1);
        return height + 2;
    }

    public final void paint(final Graphics graphics, final UiDrawer uiDrawer) {
        // Applies the move that canRespond recorded. Moving past either end wraps around, so
        // moving down from the last row selects row 0.
        this.selectedIndex += this.pendingMove;
        this.pendingMove = 0;
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
        }
        // Keeps the selection inside the window: with 7 visible rows, selecting row 9 from
        // topIndex 0 sets topIndex to 3.
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        if (this.selectedIndex >= this.topIndex + this.visibleCount) {
            this.topIndex = this.selectedIndex - this.visibleCount + 1;
        }
        graphics.setClip(this.posX, this.posY, this.width, this.height);
        // Nothing has changed since the last paint, so only the selected row is redrawn. This lets
        // an overlong label alternate its shift every 1000 ms.
        if (!this.needsRedraw && this.selectedIndex == this.drawnSelectedIndex) {
            if (this.selectedIndex == this.drawnSelectedIndex) {
                if (this.textScrollOffset > 0 && this.lastScrollFlipTime + 1000L < System.currentTimeMillis()) {
                    this.lastScrollFlipTime = System.currentTimeMillis();
                    this.textScrollFlip = !this.textScrollFlip;
                }
                this.drawItem(graphics, uiDrawer, this.selectedIndex - this.topIndex, this.posX + 1, this.posY + 1 + (this.selectedIndex - this.topIndex) * (this.itemHeight + 2));
            }
            graphics.setColor(0);
            graphics.drawRect(this.posX - 1, this.posY - 1, this.width + 1, this.height + 1);
            return;
        }
        // The 4-pixel scrollbar column is left out of the row background and the border.
        int width = this.width - (this.scrollbarVisible ? 4 : 0);
        // A new selection or window always starts with its text unshifted.
        this.textScrollOffset = 0;
        this.textScrollFlip = false;
        int n = this.posX;
        int n2 = this.posY;
        final int n3 = n + 1;
        final int n4 = n2 + 1;
        if (this.drawnTopIndex == this.topIndex && !this.needsRedraw) {
            // Only the previously and newly selected rows need repainting
            graphics.setColor(5132140);
            graphics.fillRect(this.posX + 1, this.posY + 1 + (this.drawnSelectedIndex - this.topIndex) * (this.itemHeight + 2), width - 2, this.itemHeight + 2);
            this.drawItem(graphics, uiDrawer, this.drawnSelectedIndex - this.topIndex, this.posX + 1, this.posY + 1 + (this.drawnSelectedIndex - this.topIndex) * (this.itemHeight + 2));
            this.drawItem(graphics, uiDrawer, this.selectedIndex - this.topIndex, this.posX + 1, this.posY + 1 + (this.selectedIndex - this.topIndex) * (this.itemHeight + 2));
            n = n3;
            n2 = n4;
        } else {
            // Full redraw: a two-tone border and the background, then rows until the window fills
            // or the items run out.
            graphics.setColor(12303567);
            graphics.drawRect(this.posX, this.posY, width - 1, this.height - 1);
            graphics.setColor(3684686);
            graphics.drawRect(this.posX + 1, this.posY + 1, width - 2, this.height - 2);
            graphics.setColor(5132140);
            graphics.fillRect(this.posX + 1, this.posY + 1, width - 2, this.height - 2);
            int n5 = 0;
            n = n3;
            n2 = n4;
            while (true) {
                if (n5 >= this.visibleCount || n5 + this.topIndex >= this.itemCount) {
                    break;
                }
                final int drawItem = this.drawItem(graphics, uiDrawer, n5, n, n2);
                ++n5;
                n2 = drawItem;
            }
        }
        this.drawnSelectedIndex = this.selectedIndex;
        this.drawnTopIndex = this.topIndex;
        if (this.scrollbarVisible) {
            width = this.width;
            graphics.setColor(0);
            graphics.fillRect(this.posX + width - 5, this.posY, 5, this.height);
            final int n7 = this.posX + width - 4;
            // The thumb's position and length are proportional to topIndex and visibleCount over
            // itemCount. With height 100, 20 items, 7 visible and topIndex 13, the thumb starts at
            // 63 and is 34 long. The clamp limit is also 63, so the thumb ends inside the track.
            int n8 = (this.height - 3) * this.topIndex / this.itemCount;
            final int n9 = (this.height - 2) * this.visibleCount / this.itemCount;
            if (n8 > this.height - n9 - 3) {
                n8 = this.height - n9 - 3;
            }
            final int n10 = n8 + (this.posY + 1);
            int n11;
            // The thumb is at least 2 pixels long, however many items there are.
            if ((n11 = n9) < 2) {
                n11 = 2;
            }
            graphics.setColor(16777215);
            graphics.drawRect(n7, n10, 2, n11);
            graphics.setColor(8421504);
            graphics.fillRect(n7 + 1, n10 + 1, 2, n11);
            graphics.setColor(13947080);
            graphics.fillRect(n7 + 1, n10 + 1, 1, n11 - 1);
        }
        graphics.setColor(0);
        graphics.drawRect(this.posX - 1, this.posY - 1, width + 1, this.height + 1);
        this.needsRedraw = false;
    }

    /**
     * Codes 1 and 6 queue a move of one row up or down. Codes 8 and 11 store the selection for the
     * next list and set zOrder to 1. Codes 10 and 12 clear the stored selection and set zOrder to
     * 32768. Any other code returns false.
     */
    public final boolean canRespond(final int n) {
        switch (n) {
            case 1: {
                this.pendingMove = -1;
                return true;
            }
            case 6: {
                this.pendingMove = 1;
                return true;
            }
            case 10:
            case 12: {
                this.zOrder = 32768;
                savedSelection = 0;
                return true;
            }
            case 8:
            case 11: {
                savedSelection = this.selectedIndex;
                this.zOrder = 1;
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
