/*
 * Draws a scrollable minimap of the 60-by-60 maze grid inside the bounds given to setBounds, four
 * pixels per cell, with the hero, stored markers and optionally enemies drawn on top. setBounds
 * centres the view on the hero's cell and starts the colour timer. Each draw call then adds the
 * scroll step dx/dy to the view, repaints cells, markers and hero, and draws a line pointing
 * toward anything that falls outside the box. handleKey sets the scroll step or recentres while
 * the UI sub-state is 1, and reset stops scrolling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final public class Minimap extends Sprite2 {

    public GameplayScreen game;
    public int mapX;
    public int mapY;
    /**
     * Scroll step in cells, added to mapX/mapY on every draw call; handleKey sets it, and
     * setBounds and reset clear it.
     */
    public int dx;
    public int dy;
    /**
     * Marker colours, indexed like game.maze.spawns.
     */
    public int[] colors = {
        0xff00ff, 0x0000ff, 0x00ff00
    };

    public Minimap(GameplayScreen h_) {
        super(h_.midlet);
        game = h_;
    }

    final public void setBounds(Graphics g, int x_, int y_, int width_, int height_) {
        super.setBounds(g, x_, y_, width_, height_);
        g.setColor(0);
        g.fillRect(x_, y_, width_, height_);
        // Shifting world coordinates right by 6 gives the maze cell, so worldX 640 puts the view
        // at cell 10.
        mapX = game.hero.worldX >> 6;
        mapY = game.hero.worldY >> 6;
        dx = dy = 0;
        // The rate of ten is passed to setRate, which restarts the timer; draw reads progress()
        // from it to cycle the hero dot's colour.
        setRate(10);
    }

    final public void drawMap(Graphics g, boolean trans) {
        g.setColor(0);
        g.fillRect(x, y, width + 1, height + 1);
        int cx = x;
        int cy = y;

        // The view spans 18 cells each way, starting 8 cells before mapX/mapY, so cell mapX lands
        // 32 pixels in from the left edge, the same offset the hero, marker and enemy formulas
        // add. The loop update still advances cy on skipped rows, which keeps later rows aligned.
        for (int ty = mapY - 8, oy = 0; oy < 18; oy++, ty++, cy += 4) {
            if (ty < 0 || ty >= 60) {
                continue;
            }
            cx = x;

            // cx likewise advances on skipped columns.
            for (int tx = mapX - 8, ox = 0; ox < 18; ox++, tx++, cx += 4) {
                if (tx < 0 || tx >= 60) {
                    continue;
                }
                byte cell = MazeGenerator.cellAt(tx, ty);

                // Only cells whose two low bits are both set are drawn; every other cell stays
                // black.
                if ((cell & 3) != 3) {
                    continue;
                }
                // Without trans, a cell also needs bit 64 set to appear.
                if (!trans && (cell & 64) <= 0) {
                    continue;
                }
                g.setColor(0x38394e);
                g.fillRect(cx, cy, 4, 4);
                g.setColor(0xbbbccf);

                // Each side whose neighbour is not a drawn cell gets a light edge line along that
                // side of the 4-pixel square.
                if (isOpen(tx - 1, ty)) {
                    g.drawLine(cx, cy, cx, cy + 3);
                }
                if (isOpen(tx, ty - 1)) {
                    g.drawLine(cx, cy, cx + 3, cy);
                }
                if (isOpen(tx + 1, ty)) {
                    g.drawLine(cx + 3, cy, cx + 3, cy + 3);
                }
                if (isOpen(tx, ty + 1)) {
                    g.drawLine(cx, cy + 3, cx + 3, cy + 3);
                }
            }
        }
    }

    final public boolean draw(Graphics g) {
        // progress() counts thousandths of the timer duration, so num rises by one per hundredth
        // and num % 100 sweeps the blend once per duration.
        int num = progress() / 10;
        mapX += dx;
        mapY += dy;
        drawMap(g, game.isUnlocked(450 + game.stage));
        drawMarkers(g, game.isUnlocked(450 + game.stage));

        if (game.hasSlotItem(203)) {
            drawEnemies(g);
        }
        g.setColor(world.blendColor(num % 100, 0xffd900, 0));
        int x2, y2;
        // World units divided by 16 give pixels (four pixels per 64-unit cell), then the view
        // origin is applied: the hero at worldX 640 with mapX 10 gives 40 + 32 - 40 = 32.
        x2 = (game.hero.worldX >> 4) + 32 - mapX * 4;
        y2 = (game.hero.worldY >> 4) + 32 - mapY * 4;

        if (x2 >= 0 && x2 < width && y2 >= 0 && y2 < height) {
            g.fillRect(x2 + x, y2 + y, 2, 2);
        } else {
            drawPointer(g, x2, y2);
        }
        // Four slices of cooldownIcon go just outside the top, bottom, left and right edges,
        // centred on each side.
        game.textRenderer.drawClippedCentered(g, game.cooldownIcon, x + width / 2 - 4, y - 6, 0, 0, 9, 5);
        game.textRenderer.drawClippedCentered(g, game.cooldownIcon, x + width / 2 - 4, y + height + 2, 0, 4, 9, 5);
        game.textRenderer.drawClippedCentered(g, game.cooldownIcon, x - 6, y + height / 2 - 4, 0, 0, 5, 9);
        game.textRenderer.drawClippedCentered(g, game.cooldownIcon, x + width + 2, y + height / 2 - 4, 4, 0, 5, 9);
        return false;
    }
    /**
     * Draws a line from a point on the box edge to the fixed inner point (36, 36), aimed at the
     * off-box target (x2, y2). The local dx and dy shadow the scroll fields, so scrolling is
     * untouched.
     */
    final public void drawPointer(Graphics g, int x2, int y2) {
        int dx = 0;
        int dy = 0;
        int x3 = 36 - x2;
        int y3 = 36 - y2;

        // The dominant axis offset is scaled to 36 to find where the ray crosses the edge: target
        // (-36, 0) gives x3 72, y3 36 and dy 18, and because x2 <= 0 the line starts at (0, 18) on
        // the left edge.
        if (Math.abs(x3) > Math.abs(y3)) {
            dy = y3 * 36 / x3;
            if (x2 <= 0) {
                dx = 0;
                dy = 36 - dy;
            }
            if (x2 >= width) {
                dx = width;
                dy += 36;
            }
        } else {
            dx = x3 * 36 / y3;
            if (y2 <= 0) {
                dy = 0;
                dx = 36 - dx;
            }
            if (y2 >= height) {
                dy = height - 1;
                dx += 36;
            }
        }
        g.drawLine(dx + x, dy + y, x + 36, y + 36);
    }

    /**
     * True when the cell lacks at least one of its two low bits, the opposite of the test drawMap
     * uses to draw a cell.
     */
    final public boolean isOpen(int x_, int y_) {
        if ((MazeGenerator.cellAt(x_, y_) & 3) != 3) {
            return true;
        }
        return false;
    }

    final public void drawMarkers(Graphics g, boolean trans) {
        for (int c = 0; c < 3; c++) {
            // A zero entry means that slot has no marker.
            if (game.maze.spawns[c] == 0) {
                continue;
            }
            // unpack the marker's stored position into minimap pixels
            int x_ = (game.maze.spawns[c] & 0xff) * 2 + 32 - mapX * 4;
            // x comes from the low byte times two and y from the value shifted right by 7, each
            // then offset like the hero.
            int y_ = (game.maze.spawns[c] >> 7) + 32 - mapY * 4;
            g.setColor(colors[c]);
            if (x_ >= 0 && x_ < width && y_ >= 0 && y_ < height) {
                g.fillRect(x_ + x, y_ + y, 3, 3);
            } else {
                drawPointer(g, x_, y_);
            }
        }
    }

    final public void drawEnemies(Graphics g) {
        for (int i = 0; i < game.spawner.sprites.length; i++) {
            if (game.spawner.sprites[i] == null) {
                continue;
            }
            int x_ = (game.spawner.sprites[i].worldX >> 4) + 32 - mapX * 4;
            int y_ = (game.spawner.sprites[i].worldY >> 4) + 32 - mapY * 4;
            // The bounds are shrunk by one on the right and bottom so the outline stays inside the
            // box.
            if (x_ < 0 || x_ >= width - 1 || y_ < 0 || y_ >= height - 1) {
                continue;
            }
            // The hero is among the spawner's sprites and is skipped here because it gets its own
            // dot.
            if (game.spawner.sprites[i] == game.hero) {
                continue;
            }
            g.setColor(0xff0000);
            g.drawRect(x_ + x, y_ + y, 2, 2);
        }
    }

    final public void handleKey(UiState r, int command) {
        // Keys act only while the sub-state is 1. A direction key sets a step that keeps scrolling
        // every frame until reset, so two perpendicular keys give a diagonal.
        if (r.subState == 1) {
            switch (command) {
                case Canvas.KEY_NUM2:
                case Canvas.UP:
                    dy = -1;
                    break;
                case Canvas.KEY_NUM4:
                case Canvas.LEFT:
                    dx = -1;
                    break;
                case Canvas.KEY_NUM6:
                case Canvas.RIGHT:
                    dx = 1;
                    break;
                case Canvas.KEY_NUM8:
                case Canvas.DOWN:
                    dy = 1;
                    break;
                // Codes 8 and 11 recentre on the hero without clearing the scroll step.
                case 8:
                case 11:
                    mapX = game.hero.worldX >> 6;
                    mapY = game.hero.worldY >> 6;
                    break;
                case 10:
                case 12:
                    // Codes 10 and 12 move the sub-state to 999, which this handler then ignores.
                    r.subState = 999;
                    break;
            }
        }
    }

    /**
     * Stops scrolling; both parameters are ignored.
     */
    final public void reset(UiState r, int c) {
        dx = dy = 0;
    }
}
