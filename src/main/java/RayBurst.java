/*
 * Animates a burst of ten bent rays swirling around a point near the bottom centre of the given
 * bounds, tinted from a palette chosen by spell level 0. draw eases the rotation in quadratically,
 * then fades and finishes, repainting the HUD each frame; drawRays builds each ray from four
 * segments.
 */
import javax.microedition.lcdui.Graphics;

public final class RayBurst extends Sprite2 {
    public int cx, cy, elapsed, lastElapsed, level, color;

    public RayBurst(TOB3 ctx) {
        super(ctx);
        elapsed = lastElapsed = 0;
        int[] palette = { 0x000000, 0x008000, 0x00FF00, 0x008080,
                      0x0000FF, 0x00FFFF };
        level = ctx.game.spellLevels[0];
        color = palette[level];
    }

    public final void setBounds(Graphics g, int x, int y, int w, int h) {
        cx = x + w / 2;
        cy = y + h - 16;
        setRate(20);
    }

    public final boolean draw(Graphics g) {
        int p = progress() >> 2;
        if (elapsed - lastElapsed >= 45) {
            lastElapsed = elapsed;
        }

        int fade = 0;
        if (elapsed > 360) {
            // Past 360 the angle advances 18 per call and fade rises by one per call up to 10,
            // which also lifts each ray by up to 10 per segment; draw reports completion after
            // 720.
            elapsed += 18;
            fade = (elapsed - 360) / 18;
            if (fade > 10) fade = 10;
            context.game.drawHud(g);
        } else {
            // The angle grows with the square of progress: p = 600 gives 360, and once elapsed
            // passes 360 the other branch takes over.
            elapsed = (p * p) / 1000;
        }

        for (int i = 0; i < 10; ++i) {
            drawRays(g, elapsed + i * 36, cx, cy, 2, fade);
        }
        // Before the fade the HUD is painted over the rays; during it the HUD goes first, so the
        // rays show on top.
        if (elapsed <= 360) {
            context.game.drawHud(g);
        }
        if (elapsed > 720) return true;

        return false;
    }

    public final void drawRays(Graphics g, int startAngle, int cx, int cy,
            int radius, int step) {
        int sx = (TrigTable.sin(startAngle) * radius) >> 10;
        // The y offset shifts one bit more than x, halving vertical reach so the rays trace a
        // flattened circle.
        int sy = (TrigTable.cos(startAngle) * radius) >> 11;
        int r = radius, a = startAngle;
        for (int k = 0; k < 4; ++k) {
            // Each segment turns 30 degrees back and doubles its length, so r runs 4, 8, 16, 32
            // and the colour weight r * 100 / 64 grows from 6 to 50.
            a -= 30;
            r <<= 1;
            int ex = (TrigTable.sin(a) * r) >> 10;
            int ey = (TrigTable.cos(a) * r) >> 11;
            g.setColor(world.blendColor(r * 100 / 64, 0xFFFFFF, color));
            g.drawLine(sx + cx, cy + sy, ex + cx, cy + ey);
            sx = ex;
            sy = ey;
            cy -= step;
        }

        // Sparks appear only once fade is capped at 10, and then only when randomInt(6) falls
        // below level.
        if (level > 0 && step == 10
                && context.randomInt(6) < level) {
            g.setColor(color);
            g.fillRect(sx + cx - 1, cy + sy, 3, 40);
            g.setColor(0xFFFFFF);
            g.drawLine(sx + cx, cy + sy, sx + cx, cy + sy + 40);
        }
    }
}
