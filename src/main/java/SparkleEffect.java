/*
 * Draws a ring of short tinted rays around a point near the bottom centre of the bounds, with
 * density set by spell level 2. draw runs two phases off progress: a slow widening spin until
 * progress passes 800, then, after setRate, a faster phase that ends once p >> 2 passes 160. The
 * Random is seeded once per effect and keeps advancing across frames, so ray lengths change from
 * frame to frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SparkleEffect extends Sprite2 {
    public int cx, cy, phase, level, color, seed;
    public Random rng;

    public SparkleEffect(TOB3 ctx) {
        super(ctx);
        phase = 0;
        int[] palette = { 0x000000, 0x008000, 0x00FF00, 0x008080,
                     0x0000FF, 0x00FFFF };
        level = ctx.game.spellLevels[2];
        color = palette[level];
        seed = ctx.randomInt(0xFFFFFF);
    	rng = new Random(seed);
    }

    public final void setBounds(Graphics g, int x, int y, int w, int h) {
        cx = x + w / 2;
        cy = y + h - 16;
        setRate(20);
    }

    public final boolean draw(Graphics g) {
        int p = progress();
        switch (phase) {
        case 0:
            // In phase 0, p = 800 gives start angle 50 and radius 26.
            drawSparkles(g, p >> 4, p / 30);
            context.game.drawHud(g);
            if (p > 800) {
                ++phase;
                setRate(20);
            }
            break;
        case 1:
            p >>= 2;
            drawSparkles(g, p, p);
            context.game.drawHud(g);
            if (p > 160) return true;
            break;
        }

        return false;
    }

    public final void drawSparkles(Graphics g, int startAngle,
            int radius) {
        // A higher level packs rays closer: level 3 gives a step of 7 degrees, so 52 rays per
        // ring.
        int step = 10 - level;
        for (int d = 0; d < 360; d += step) {
            int sx = (TrigTable.sin(startAngle) * radius) >> 10;
            int sy = (TrigTable.cos(startAngle) * radius) >> 11;

            // The mask keeps arm length within 0 to 7 even when nextInt is negative, and arm * 14
            // sets the blend weight between white and the palette colour.
            int arm = (rng.nextInt()) & 7;

            drawRay(g, startAngle, sx + cx, sy + cy, arm,
                    world.blendColor(arm * 14, 0xFFFFFF, color));
            startAngle += step;
        }
    }

    public final void drawRay(Graphics g, int angle, int cx, int cy,
            int armLen, int tint) {
        int sx = 0, sy = 0, armTotal = 0;
        for (int k = 0; k < 4; ++k) {
            armTotal += armLen;
            g.setColor(world.blendColor(k * 25, tint, 0));
            // Each ray points at angle + 180, opposite its offset from the centre, so it aims
            // inward; each segment adds armLen to the reach and blends the tint with black by
            // weight k * 25.
            int ex = (TrigTable.sin(angle + 180) * armTotal) >> 10;
            int ey = (TrigTable.cos(angle + 180) * armTotal) >> 11;
            g.drawLine(cx + sx, cy + sy, cx + ex, cy + ey);
            sx = ex;
            sy = ey;
        }
    }
}
