/*
 * Draws UI pieces and bitmap text onto a MIDP Graphics. Keyed images are loaded on demand from the
 * archive named by imageNames[sheet] into cacheEntries, and the least used entries are dropped
 * while free memory stays low. Sub-images are cut from sprite sheets by narrowing the clip,
 * drawing the sheet offset, then restoring the previous clip. Text uses fixed 6 by 8 pixel cells
 * from two font sheets. setLoader must run before drawKeyedImage or loadFontImages, and
 * loadFontImages before drawText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDrawer {

    public Image iconSheet = null;
    public Image barSheet = null;
    public Image[] imageCache = new Image[14];
    public FrameLoader loader;
    /**
     * Holds CacheEntry objects in load order; only ensureMemory, evictLeastUsed and clearCache
     * shrink it.
     */
    public Vector cacheEntries = new Vector();

    public int originX;
    public int originY;
    public int width;
    public int height;
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public int drawX;
    public int drawY;
    public Image snapshot;
    /**
     * Slot 0 is used when textColor is exactly 0xffffff, slot 1 for every other text color.
     */
    public static final Image[] fontImages = new Image[2];
    public int textColor = 0xffffff;
    /**
     * A value of -1 makes drawText skip the background fill.
     */
    public int backgroundColor = 0;
    /**
     * Indexed by the sheet number passed to drawKeyedImage.
     */
    public static final String[] imageNames = {"imgMenu", "imgUI", "imgFace", "it0", "it0", "it0", "it3", "imgItem0", "imgItem1", "imgItem2", "imgItem3", "imgItem4", "imgItem5", "imgTitle"};

    public UiDrawer() {
    }

    public final void setLoader(FrameLoader loader) {
        this.loader = loader;
        Font.getDefaultFont().getHeight();
    }

    public final void clearImageCache() {
        for (int i = 0; i < 10; i++) {
            imageCache[i] = null;
        }
    }


    /**
     * uses grows on each get, so evictLeastUsed can drop the entry drawn least often.
     */
    private static final class CacheEntry {

        private Image image;
        public int key;
        public int uses;

        CacheEntry(Image imageData, int key) {
            image = imageData;
            this.key = key;
            uses = 0;
        }

        public Image get() {
            uses++;
            return image;
        }
    }

    public final Image loadImage(FrameLoader frameloader, int imageIndex, int packedIndex) {
        Image image = null;
        // Memory is freed before the load, so the new image has room; a key already present gets a
        // second entry, and lookups find the first.
        ensureMemory();
        image = frameloader.loadImage(imageIndex);
        cacheEntries.addElement(new CacheEntry(image, packedIndex));
        return image;
    }

    public final void clearCache() {
        cacheEntries.removeAllElements();
        System.gc();
    }

    public final void ensureMemory() {
        // The threshold is the larger of one eighth of total memory and 102400 bytes; with
        // 2,000,000 bytes total, eviction runs while free memory is under 250,000. The loop ends
        // once the cache is empty or enough memory is free.
        while (cacheEntries.size() > 0 && Runtime.getRuntime().freeMemory() < Math.max(Runtime.getRuntime().totalMemory() / 8L, 102400L) && evictLeastUsed())
            ;
    }

    public final boolean evictLeastUsed() {
        // The comparison is strict, so ties go to the earliest entry; uses [3, 0, 0] evicts index
        // 1.
        int leastUses = 65535;
        int evictIndex = 0;
        if (cacheEntries.size() == 0) {
            return false;
        }
        for (int i = 0; i < cacheEntries.size(); i++) {
            CacheEntry cacheEntry = (CacheEntry) cacheEntries.elementAt(i);
            if (leastUses > cacheEntry.uses) {
                evictIndex = i;
                leastUses = cacheEntry.uses;
            }
        }

        cacheEntries.removeElementAt(evictIndex);
        System.gc();
        return true;
    }

    public final boolean drawCachedEntry(Graphics g, int key, int x, int y, int anchor) {
        for (int i = 0; i < cacheEntries.size(); i++) {
            if (((CacheEntry) cacheEntries.elementAt(i)).key == key) {
                // get() also counts the use for eviction.
                g.drawImage(((CacheEntry) cacheEntries.elementAt(i)).get(), x, y, anchor);
                return true;
            }
        }

        return false;
    }

    public final void drawKeyedImage(Graphics g, int sheet, int frame, int x, int y, int anchor) {
        // Sheet 2, frame 5 gives 0x20005; frame has to fit in 16 bits or it mixes with the sheet
        // number.
        int key = sheet << 16 | frame;
        if (!drawCachedEntry(g, key, x, y, anchor)) {

            loader.openArchive(imageNames[sheet]);
            loadImage(loader, frame, key);
            // The image was just appended under this key, so the second lookup finds it.
            drawCachedEntry(g, key, x, y, anchor);
        }
    }

    public final void drawClippedCentered(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Shifting the sheet by srcX and srcY puts that source point at x, y, and the clip limits
        // the visible part to w by h.
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawClippedTiled(Graphics g, Image img, int tile, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // The source column is tile * w, so tile 3 with w 16 shows sheet pixels 48 to 63 of the
        // top row.
        g.drawImage(img, x - tile * w, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawClippedOffset(Graphics g, Image img, int srcX, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - srcX, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int blendColor(int percent, int c0, int c1) {
        if (percent < 0)
            percent = 0;
        if (percent > 100)
            percent = 100;
        int r0 = (c0 & 0xff0000) >> 16;
        int g0 = (c0 & 0xff00) >> 8;
        int b0 = c0 & 0xff;
        int r1 = (c1 & 0xff0000) >> 16;
        int g1 = (c1 & 0xff00) >> 8;
        int b1 = c1 & 0xff;
        // Each channel moves percent of the way from c0 to c1, truncated; percent 50 from 0x000000
        // to 0xff0000 gives red 127, that is 0x7f0000.
        return ((r1 - r0) * percent / 100 + r0 << 16) + ((g1 - g0) * percent / 100 + g0 << 8) + ((b1 - b0) * percent / 100 + b0);
    }

    public final void drawGradientEdges(Graphics g, int x, int y, int width, int height, int color0, int color1, int mode) {
        int segments = width;
        int r0 = (color0 & 0xff0000) >> 16;
        int g0 = (color0 & 0xff00) >> 8;
        int b0 = color0 & 0xff;
        int r1 = (color1 & 0xff0000) >> 16;
        int g1 = (color1 & 0xff00) >> 8;
        int b1 = color1 & 0xff;

        for (int i = 0; i < segments; i++) {
            // i / segments stays below 1, so the last column stops one step short of color1; a
            // width of 0 draws nothing.
            g.setColor(((r1 - r0) * i / segments + r0 << 16) + ((g1 - g0) * i / segments + g0 << 8) + ((b1 - b0) * i / segments + b0));
            // Bit 0 draws columns rightward from x and bit 1 leftward; with both set, column x is
            // drawn twice.
            if ((mode & 1) == 1) {
                g.drawLine(x + i, y, x + i, y + height);
            }
            if ((mode & 2) == 2) {
                g.drawLine(x - i, y, x - i, y + height);
            }
        }
    }

    public final void drawAnimatedGradient(Graphics g, int x, int y, int segments, int height, int color0, int color1) {
        int r0 = (color0 & 0xff0000) >> 16;
        int g0 = (color0 & 0xff00) >> 8;
        int b0 = color0 & 0xff;
        int r1 = (color1 & 0xff0000) >> 16;
        int g1 = (color1 & 0xff00) >> 8;
        int b1 = color1 & 0xff;

        // The clock advances the phase every 32 ms through 64 steps, giving a phase from 1 to 64.
        int phase = 64 - Math.abs((int) System.currentTimeMillis() >> 5 & 0x3f);
        int currentColor;

        for (int i = 0; i < segments; i++) {
            phase &= 0x3f;
            // The phase folds into a triangle from 0 to 32, so phase 40 gives 24, which is 24/32
            // or 75 percent toward color1.
            currentColor = ((phase & 0x20) == 0) ? phase : 0x40 - phase;
            g.setColor(((r1 - r0) * currentColor >> 5) + r0 << 16 | ((g1 - g0) * currentColor >> 5) + g0 << 8 | ((b1 - b0) * currentColor >> 5) + b0);
            // Each column starts one phase later than the one before it, so the band of color
            // shifts along the strip as time passes.
            phase++;
            g.drawLine(x + i, y, x + i, y + height);
        }
    }

    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
        width = 0;
        height = 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
    }

    public final void drawTopBar(Graphics graphics, int x, int y, int width) {
        // A 24 pixel piece from sheet x 108 goes at the left, and a 42 pixel piece from x 66 ends
        // at x + width.
        drawClippedOffset(graphics, barSheet, 108, x, y, 24, 8);
        drawClippedOffset(graphics, barSheet, 66, x + width - 42, y, 42, 8);
    }

    //   Draws up to two gradient-backed icons along the bottom edge of the bounds.
    //   flags bit 0 and bit 1 select the icons, bit 2 and bit 3 pick their alternate frames.
    public final void drawArrows(Graphics graphics, int flags) {
        int leftWidth = 34;
        int rightWidth = 13;
        // The icons are 8 pixels high and sit 1 pixel above the bottom edge of the bounds.
        int arrowY = originY + height - 8 - 1;
        int portraitY = 0;

        if ((flags & 1) == 1) {
            int arrowX = originX - leftWidth - 1;
            int arrowFlavor = ((flags & 4) == 4) ? 2 : 0;
            drawAnimatedGradient(graphics, arrowX, arrowY, leftWidth - 1, 6, 0xffffff, 0);
            // arrowFlavor / 2 maps 0 to source x 0 and 2 to 47; the right icon maps 1 and 3 to 34
            // and 81 the same way.
            drawClippedOffset(graphics, iconSheet, arrowFlavor / 2 * 47, arrowX, arrowY, leftWidth, 8);
        }

        if ((flags & 2) == 2) {
            int arrowX = originX - width + 1;
            int arrowFlavor = ((flags & 8) == 8) ? 3 : 1;
            drawAnimatedGradient(graphics, arrowX, arrowY, rightWidth - 1, 6, 0xffffff, 0);
            drawClippedOffset(graphics, iconSheet, 34 + arrowFlavor / 2 * 47, arrowX, arrowY, rightWidth, 8);
        }
    }

    //   Drawn only when bits 1, 2 and 4 of flags are all set (0x16 = 10110).
    public final void drawBadge(Graphics graphics, int flags) {
        // This is the same place as the left icon in drawArrows.
        int x = originX - 34 - 1;
        int y = originY + height - 8 - 1;
        int zero = 0;

        if ((flags & 0x16) == 0x16) {
            drawClippedOffset(graphics, iconSheet, 94, x, y, 34, 8);
        }
    }

    public final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public final void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final void setDrawOrigin(Graphics g, int x, int y, int width, int height) {
        drawX = x;
        drawY = y;
        // With x = -10 and a translate of 4, screenX is -6, so drawX becomes -4, which lands on
        // screen column 0.
        int screenX = x + g.getTranslateX();
        int screenY = y + g.getTranslateY();
        if (screenX < 0) {
            drawX -= screenX;
        }
        if (screenY < 0) {
            drawY -= screenY;
        }
        // The collection runs before ensureMemory so its free-memory reading is current.
        System.gc();
        ensureMemory();
    }

    public final void drawAndReleaseSnapshot(Graphics g) {
        drawSnapshot(g, true);
    }

    public final void drawSnapshot(Graphics g, boolean releaseAfter) {
        // A null snapshot draws nothing; with releaseAfter set, the reference is dropped even
        // then.
        if (snapshot != null) {
            g.drawImage(snapshot, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        if (releaseAfter) {
            snapshot = null;
        }
    }

    public final void drawCacheGrid(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        for (int i = 0; i < 8; i++) {
            // Slots 0 to 7 must be non-null; they are stacked 16 pixels apart and centred on w /
            // 2, with their positions not offset by x and y.
            g.drawImage(imageCache[i], w / 2, i * 16, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void setColors(int textColor, int backgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public final void setTextColor(int textColor) {
        setColors(textColor, backgroundColor);
    }

    public final void setBackgroundColor(int backgroundColor) {
        setColors(textColor, backgroundColor);
    }

    public final void loadFontImages() {
        String[] strings = {"imgFont2"};
        loader.openArchive(strings[0]);
        for (int i = 0; i < 2; i++) {
            fontImages[i] = loader.loadImage(i);
        }

        // The loader is closed here, so a later drawKeyedImage reopens an archive itself.
        loader.close();
    }

    public final void drawGlyphRun(Graphics g, int glyphCount, int charCode, int x, int y, int maxWidth) {
        // textColor only selects the font sheet: exactly white uses sheet 0, any other value uses
        // sheet 1, and maxWidth serves as the cell width.
        if (textColor == 0xffffff) {
            drawGlyph(g, x, y, glyphCount, charCode, maxWidth, 2);
            return;
        }
        drawGlyph(g, x, y, glyphCount, charCode, maxWidth, 1);
    }

    public final void drawGlyph(Graphics g, int x, int y, int glyphCount, int charCode, int charWidth, int mode) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The low byte of charCode picks the column and the high byte the 8 pixel row; 0x0201 at
        // width 6 reads sheet pixel (6, 16). A mode other than 1 or 2 draws nothing.
        int charCol = (charCode & 0xff) * charWidth;
        int charRow = (charCode >> 8) * 8;

        g.clipRect(x, y, charWidth, 8);

        switch (mode) {
            case 1:
                g.drawImage(fontImages[1], x - charCol, y - charRow, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(fontImages[0], x - charCol, y - charRow, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawPlainText(Graphics g, int charCode, int x, int y) {
        drawGlyphRun(g, 9, charCode, x, y, 6);
    }


    /**
     * Every character counts 6 pixels, so "abc" gives 18 and an empty string 0.
     */
    public static final int measureText(String string) {
        int horizontalSpacing;
        int totalWidth = horizontalSpacing = 0;

        int charCount = string.length();
        for (int i = 0; i < charCount; i++) {
            string.charAt(i);
            totalWidth += horizontalSpacing + 6;
        }

        return totalWidth;
    }

    public final int drawText(Graphics g, String text, int x, int y, int anchor) {
        int maxWidth = 0;
        int totalWidth = 0;
        int drawWidth = 0;

        byte[] textBytes = text.getBytes();
        int charCount = text.length();

        for (int i = 0; i < charCount; i++)
            totalWidth += maxWidth + 6;

        int measuredWidth = totalWidth;
        // Anchor bit 8 right-aligns and bit 1 centres on x, so "Hi" with bit 1 starts 6 pixels
        // left; bits 2 and 0x20 raise y by 5 and 10.
        if ((anchor & 8) == 8) x -= totalWidth;
        if ((anchor & 1) == 1) x -= totalWidth / 2;
        if ((anchor & 2) == 2) y -= 5;
        if ((anchor & 0x20) == 32) y -= 10;

        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            // The fill is one 8 pixel text row high.
            g.fillRect(x, y, measuredWidth, 8);
        }

        int glyphIndex = 0;
        int codePageOffset = 0;
        int rowOffset = 0;
        int charWidth = 0;
        int charHeight = 0;

        for (int i = 0; i < charCount; i++) {
            char character = text.charAt(i);
            // characters above U+00A0 are taken from a second section of the font sheet
            codePageOffset = 0;
            rowOffset = 0;
            if (character > 160) {
                codePageOffset = 256;
                rowOffset = -9;
            }

            // Glyphs run 32 per row from code 32: 'A' (65) gives column 1, row 1. Code 233 becomes
            // 457, giving column 9 and row 14 - 9 = 5.
            glyphIndex = (character + codePageOffset - 32) % 32;
            charHeight = rowOffset + (character + codePageOffset - 32 >> 5);
            // The row is packed into the high byte to form the charCode drawGlyph expects.
            charWidth = charHeight << 8;
            drawPlainText(g, charWidth + glyphIndex, x, y);

            x += maxWidth + 6;
        }

        return measuredWidth;
    }

    public final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        int savedTextColor = textColor;
        int savedBackgroundColor = backgroundColor;
        // Text color 0 selects font sheet 1 for the outline, and -1 keeps any background fill from
        // covering the neighbouring copies.
        setColors(0, -1);
        drawText(g, text, x - 1, y, anchor);
        drawText(g, text, x, y + 1, anchor);
        drawText(g, text, x, y - 1, anchor);
        drawText(g, text, x + 1, y, anchor);
        setColors(savedTextColor, -1);
        // The main text is drawn last so it sits on top of the four one-pixel offset copies; its
        // sheet follows the saved color.
        drawText(g, text, x, y, anchor);
        setColors(savedTextColor, savedBackgroundColor);
    }

}
