/*
 * Draws rotating ring effects. The normal form is three short fading arcs spaced 120 angle units
 * apart; the pulsing form is two counter-rotating squares whose colour swells and fades. drawWith
 * places the arcs on a fixed 20 by 10 ellipse around a given point, while draw fits them to the
 * sprite's own bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class Ring extends Sprite2 {
    public int color;
    public boolean pulsing = false;

    public Ring(TOB3 game) {
        super(game);
        color = 0xFFD900;
    }

    public Ring(TOB3 game, boolean blue) {
        super(game);
        color = 0xD9FF;
    }

    public final boolean drawWith(Graphics g, Sprite entity, int x, int y) {
        int phase = progress();
        for (int j = 0; j < 3; j++) {
            drawArcSegments(g, phase + (j * 120), 8, x, y, (20), (10));
        }
        return false;
    }

    public final boolean draw(Graphics g) {
        int t = progress();
        int cx = x + (width / 2);
        int cy = y + (height / 2);
        if (!pulsing) {
            for (int i = 0; i < 3; i++) {
                // The radii sit one pixel inside half the bounds, for example 19 for a width of
                // 40.
                drawArcSegments(g, t / rate + (i * 120), 8, cx, cy, (width / 2) - 1, (height / 2) - 1);
            }
            return false;
        } else {
            // This slows the squares' rotation to an eighth of the progress value.
            t >>= 3;

            int baseRadius = (width / 2);

            // The blend weight is abs(cos >> 3), so the brightness rises and falls as t advances.
            g.setColor(world.blendColor(Math.abs(TrigTable.cos(t) >> 3), 0, color));
            // The inner square uses 3/5 and the outer 9/10 of the half-width, and they turn in
            // opposite directions. A width of 40 gives radii of 12 and 18.
            drawSquare(g, cx, cy, 3 * (baseRadius) / 5, t);

            g.setColor(world.blendColor(Math.abs(TrigTable.sin(t) >> 3), 0, color));
            drawSquare(g, cx, cy, 9 * (baseRadius) / 10, -t);
            return false;
        }
    }

    public final void drawArcSegments(Graphics g, int start, int count, int cx, int cy, int rx, int ry) {
        int prevX = (TrigTable.sin(start) * rx) >> 10;
        int prevY = (TrigTable.cos(start) * ry) >> 10;
        for (int i = 0; i < count; i++) {
            // Each segment spans 4 angle units, so 8 segments cover 32. The colour weight steps
            // from 0 to 87 (i * 100 / 8).
            start += 4;
            int nextX = (TrigTable.sin(start) * rx) >> 10;
            int nextY = (TrigTable.cos(start) * ry) >> 10;
            g.setColor(world.blendColor(i * 100 / count, 0, color));
            g.drawLine(prevX + cx, prevY + cy, nextX + cx, nextY + cy);
            prevX = nextX;
            prevY = nextY;
        }
    }

    public final void drawSquare(Graphics g, int cx, int cy, int radius, int rotation) {
        int prevX = (TrigTable.sin(rotation) * radius) >> 10;
        int prevY = (TrigTable.cos(rotation) * radius) >> 10;
        // This joins four points 90 angle units apart in turn.
        for (int i = 0; i < 4; i++) {
            rotation += 90;
            int nextX = (TrigTable.sin(rotation) * radius) >> 10;
            int nextY = (TrigTable.cos(rotation) * radius) >> 10;
            g.drawLine(prevX + cx, prevY + cy, nextX + cx, nextY + cy);
            prevX = nextX;
            prevY = nextY;
        }
    }
}
