/*
 * Draws a hit burst: an optional damage number above a point, plus up to ten short coloured spokes
 * whose length grows with each tick. configure sets the text, colour and spoke count from one hit.
 * drawWith then redraws the whole effect every frame from the stored seed, so the spokes keep the
 * same angles.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Burst2 extends Sprite2 {
    public Random random;
    public int textSize = 8;
    public int color;
    public int seed, spokeSpan;
    public String text;
    public int spokeCount;

    public Burst2(TOB3 canvas, boolean big) {
        super(canvas);
        offset = 1;
        seed = canvas.randomInt(0xFFFFFF);
        random = new Random(seed);
    }

    public final void configure(boolean crit, int damage, Sprite entity) {
        textSize = 8;
        // The spoke count scales with the share of max HP dealt. For example, 15 damage on 100 HP
        // gives 300 / 100 + 1 = 4 spokes, while 60 damage would give 13, clamped to 10.
        spokeCount = (((damage * 20) / entity.hpMax) + 1);
        if (spokeCount > 10)
            spokeCount = 10;
        // Text is only set when damage is positive. A crit then overrides the colour to red and
        // enlarges the text to size 11.
        if (damage > 0) {
            color = 0xFFFF00;
            text = Integer.toString(damage);
        }
        if (crit) {
            color = 0xFF0000;
            textSize = 11;
        }
    }

    public final boolean drawWith(Graphics g, Sprite entity, int x, int y) {
        int radius = tick() * 4;
        // Reseeding with the seed from the constructor makes nextInt return the same sequence
        // every frame, so each spoke keeps its angle instead of jumping.
        random.setSeed(seed);
        if (text != null) {
            g.setColor(color);
            context.font.setSize(textSize, textSize);
            context.font.drawString(g, text, x, y - radius - 20, Graphics.BOTTOM | Graphics.HCENTER);
        }
        for (int i = 0; i < spokeCount; i++) {
            drawSpoke(g, random.nextInt() + (i * 120), x, y, radius, radius / 2);
        }
        // With radius = tick() * 4, this is first reached when tick() is 2 (radius 8), and it then
        // detaches the effect from the entity.
        if (radius >= 5) {
            entity.effectOver = null;
        }
        return true;
    }

    public final void drawSpoke(Graphics g, int angle, int x, int y, int radiusX, int radiusY) {
        int prevX = TrigTable.sin(angle) * radiusX >> 10;
        int prevY = TrigTable.cos(angle) * radiusY >> 10;
        // The angle never changes, so the three segments extend along one ray, growing 4 pixels
        // horizontally and 2 vertically per step. The first segment has equal endpoints.
        for (int i = 0; i < 3; i++) {
            int curX = TrigTable.sin(angle) * radiusX >> 10;
            int curY = TrigTable.cos(angle) * radiusY >> 10;
            g.setColor(world.blendColor(i * 100 / 3, 0, color));
            g.drawLine(prevX + x, y - prevY, curX + x, y - curY);
            prevX = curX;
            prevY = curY;
            radiusX += 4;
            radiusY += 2;
        }
    }
}
