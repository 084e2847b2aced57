/*
 * Plays a two-stage spell effect over the game screen. The constructor fixes colour, direction and
 * a random seed, setBounds takes the target's centre and base line, and draw is then called once
 * per frame. Stage 0 redraws the HUD and a fixed ring of streaks until progress passes 1080. Stage
 * 1 draws a fan of trails that moves outward with the square of tick and returns true when done.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BurstAnimation extends Sprite2 {
    public int baseAngle;
    public int phase;
    public int baseColor;
    public Random random;
    public int seed;
    public int styleIndex;
    public int centerX;
    public int baseY;
    public int burstScale;

    public BurstAnimation(final TOB3 context) {
        super(context);
        this.burstScale = 0;
        final int[] baseColors = { 0, 32768, 65280, 32896, 255, 65535 };
        // spellLevels[1] must lie in 0..5, because it indexes the six-entry colour table and also
        // sets the fan step to 10 - styleIndex.
        this.styleIndex = context.game.spellLevels[1];
        this.baseColor = baseColors[this.styleIndex];
        this.baseAngle = context.game.hero.facing * 90;
        this.phase = 0;
        // The seed is kept so that phase 0 can replay the same random sequence on each frame.
        this.seed = context.randomInt(16777215);
        this.random = new Random(this.seed);
    }

    public final void setBounds(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.centerX = n + n3 / 2;
        this.baseY = n2 + n4 - 16;
        this.setRate(20);
    }

    public final boolean draw(final Graphics graphics) {
        switch (this.phase) {
            case 0: {
                final int progress = this.progress();
                this.context.game.drawHud(graphics);
                // Reseeding keeps the streaks identical on every frame
                this.random.setSeed(this.seed);
                this.drawStreaks(graphics, progress / 2);
                if (progress > 1080) {
                    ++this.phase;
                    this.setRate(20);
                    break;
                }
                break;
            }
            case 1: {
                final int tick = this.tick();
                // Squaring tick makes the fan accelerate: the offset is 16 at tick 4 and 225 at
                // tick 15.
                this.burstScale = tick * tick;
                // Vertical offsets shift one bit further than horizontal ones, so every circle
                // here is drawn as an ellipse half as tall as it is wide.
                this.drawBurst(graphics, this.baseAngle, this.centerX + (TrigTable.sin(this.baseAngle + 45) * this.burstScale >> 10), this.baseY + (TrigTable.cos(this.baseAngle + 45) * this.burstScale >> 11), tick);
                this.context.game.drawHud(graphics);
                if (tick > 15) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final void drawStreaks(final Graphics graphics, final int n) {
        int n2 = 97;
        // Draws eleven rays, each 3 pixels above the last, with a radius taken from the sine of
        // 97, 112 and so on, and a random start angle added to n.
        for (int i = 1; i < 12; ++i) {
            this.drawRay(graphics, n + this.random.nextInt(), 8, TrigTable.sin(n2) >> 6, this.baseY - i * 3);
            n2 += 15;
        }
    }

    public final void drawRay(final Graphics graphics, int n, final int n2, final int n3, final int n4) {
        int sin = TrigTable.sin(n) * n3 >> 10;
        int cos = TrigTable.cos(n) * n3 >> 11;
        // The ray's tint shifts with its starting vertical offset, mixing white and baseColor;
        // each later segment then fades further toward black.
        final int blendColor = world.blendColor(50 + cos * 50 / n3, 16777215, this.baseColor);
        for (int i = 0; i < n2; ++i) {
            // Each segment steps the angle back 4, so the 8 segments drawStreaks asks for span 32
            // units of arc.
            n -= 4;
            final int sin2 = TrigTable.sin(n) * n3 >> 10;
            final int cos2 = TrigTable.cos(n) * n3 >> 11;
            graphics.setColor(world.blendColor(i * 100 / n2, blendColor, 0));
            graphics.drawLine(sin + this.centerX, cos + n4, sin2 + this.centerX, cos2 + n4);
            sin = sin2;
            cos = cos2;
        }
    }

    public final void drawBurst(final Graphics graphics, int n, final int n2, final int n3, final int n4) {
        // styleIndex 0 gives a step of 10, which is 9 trails across the 90-unit fan; styleIndex 5
        // gives a step of 5, which is 18 trails.
        final int n5 = 10 - this.styleIndex;
        for (int i = 0; i < 90; i += n5) {
            final int n6 = TrigTable.sin(n) >> 5;
            final int n7 = TrigTable.cos(n) >> 6;
            // abs is 0 at the fan's middle and 45 at its edges, so trails near the edges grow
            // longer with tick and take a larger colour weight.
            final int abs = Math.abs(i - 45);
            this.drawSegments(graphics, n6 + n2, n7 + n3, 1 + (abs * n4 >> 5), world.blendColor(abs * 2, 16777215, this.baseColor));
            n += n5;
        }
    }

    public final void drawSegments(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        for (int i = 0; i < 4; ++i) {
            n7 += n3;
            graphics.setColor(world.blendColor(i * 25, n4, 0));
            // baseAngle + 225 points opposite to the baseAngle + 45 direction the burst moves in,
            // so each trail extends behind its point.
            final int n8 = TrigTable.sin(this.baseAngle + 225) * n7 >> 10;
            final int n9 = TrigTable.cos(this.baseAngle + 225) * n7 >> 11;
            graphics.drawLine(n + n5, n2 + n6, n + n8, n2 + n9);
            n5 = n8;
            n6 = n9;
        }
    }
}
