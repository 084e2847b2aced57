/*
 * A short-lived spinning object spawned at another sprite's position, copying its facing and
 * attack. Each frame it draws a shadow, an optional red dot and five spokes that turn 10 angle
 * units per tick. It removes itself when spawner.tryInteract succeeds or animTimer reaches zero,
 * and update forces that zero when a move is blocked.
 */
import javax.microedition.lcdui.Graphics;

public final class Spinner extends Sprite {
    public int highlightColor = 0xFF8080, baseColor = 0xFF0000;
    public boolean showDot = true;

    public Spinner(Sprite spawn) {
        super(spawn.game, 99);
        worldX = spawn.worldX;
        worldY = spawn.worldY;
        facing = spawn.facing;
        state = 13;
        attackDelay = 1;
        pauseTimer = 0;
        hpMax = 5;
        hpCurrent = 5;
        attack = spawn.attack;
        armor = 1;
        speedDiv = 8;
        inPlace = true;
        size = 1;
        labelOffsetY = 16;
        animTimer = 30;
        sightRange = 16;
        // A spawn of kind 11 gives a spinner that blends from cyan to black and has no dot.
        if (spawn.kind == 11) {
            highlightColor = 0xFFFF;
            baseColor = 0;
            showDot = false;
        }
    }

    public final void drawSprite(Graphics g, int x, int y) {
        // Removal is requested before drawing, so the final frame is still painted.
        if (game.game.spawner.tryInteract(this) || animTimer <= 0) {
            game.game.spawner.removeSprite(this);
            labelOffsetY = 0;
        }
        g.setColor(0);
        g.fillArc(x - 5, y - 2, 10, 5, 0, 360);
        if (showDot) {
            g.setColor(0xFF0000);
            g.fillArc(x - 5, y - 15, 10, 10, 0, 360);
        }
        drawSpokes(g, x, y - 10);
    }

    public final void drawSpokes(Graphics g, int x, int y) {
        // This draws five spokes, 72 angle units apart.
        for (int i = 0; i < 360; i += 72)
            drawSegments(g, i + (tick * 10), x, y, 5,
                    highlightColor);
    }

    public final void drawSegments(Graphics g, int angle, int x, int y, int spread, int color) {
        int dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0;
        int radius = 0;
        for (int i = 0; i < 3; i++) {
            radius += spread;
            g.setColor(world.blendColor(i * 33, color, baseColor));
            // Shifting by 11 rather than 10 halves the reach. The radius grows 5, 10, 15, so the
            // three segments form one line from the centre, pointing opposite the given angle,
            // with blend weights 0, 33 and 66.
            dx1 = (TrigTable.sin(angle + 180) * radius) >> 11;
            dy1 = (TrigTable.cos(angle + 180) * radius) >> 11;

            g.drawLine(x + dx2, y + dy2, x + dx1, y + dy1);

            dx2 = dx1;
            dy2 = dy1;
        }
    }

    public final void update() {
        super.update();

        // A blocked move zeroes the timer, and the next drawSprite then removes the spinner.
        if (!game.game.spawner.moveWithCollision(this))
            animTimer = 0;

        updateScreenBounds();
    }
}
