/*
 * Draws and animates a mob sprite whose frame images live in a static array shared by every
 * instance, filled from the archive named "mob" plus kind. initStats loads one image per call and
 * reports when the array is full, while unload empties it for all instances at once. onEvent picks
 * a base frame from state and facing, update advances the frame from that base each tick, and
 * drawSprite paints the current frame with small per-frame offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite2 extends Sprite {
    public static Image[] frames;
    public static int loadIndex = 0;

    public FrameSprite2(TOB3 ctx, int archiveId) {
        super(ctx, archiveId);
    }

    public final boolean initStats() {
        super.initStats();
        // Once every image is loaded, later calls only run the superclass step; otherwise each
        // call loads one image, so loading can be spread over calls and completes when loadIndex
        // reaches the array length.
        if (frames != null && loadIndex == frames.length) return true;

        if (loadIndex == 0) {
            // open archive and pre-allocate image array
            game.resources.openArchive("mob" + kind);
            frames = new Image[game.resources.getMaxIndex()];
        }

        frames[loadIndex] = game.resources.loadImage(loadIndex);
        loadIndex++;

        return loadIndex == frames.length;
    }

    public final void unload() {
        if (frames == null) return;
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = null;
        }
        frames = null;
        loadIndex = 0;
    }

    public final void drawSprite(Graphics g, int x, int y) {
        // per-frame drawing offsets
        switch (frame) {
        case 0: case 4: case 8: case 12:
            y += 2;
            break;
        // Frame 19 falls through into case 21, moving down 4 and left 4; frame 17 likewise falls
        // into case 23, moving down 4 and right 4.
        case 19:
            y += 4;
        case 21:
            x -= 4;
            break;
        case 17:
            y += 4;
        case 23:
            x += 4;
        default:
            break;
        }
        g.drawImage(frames[frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void update() {
        super.update();
        switch (state) {
        case 0: // idle
            frame = baseFrame;
            break;
        case 1: // walking
            if (!game.game.spawner.moveWithCollision(this)) {
                frame = baseFrame;
                onEvent(0, -1);
            } else {
                // Walking cycles four frames, matching the four per facing set in onEvent: facing
                // 2 shows frames 8 to 11.
                frame = baseFrame + (tick & 3);
            }
            break;
        case 2:
            {
                int elapsed = elapsedTicks();
                if (elapsed < 7) {
                    frame = baseFrame;
                } else {
                    frame = baseFrame + 1;
                    if (elapsed >= 8) {
                        game.game.spawner.blockedBySprite(this);
                        // moving must be cleared before onEvent is called, since onEvent ignores
                        // every call while it is true.
                        moving = false;
                        onEvent(0, -1);
                    }
                }
            }
            break;
        }
        updateScreenBounds();
    }

    public final void onEvent(int newState, int dir) {
        // A dir of -1 keeps the current facing. Idle frames start at 16 + facing * 2, so facing 1
        // uses 18; state 2 reuses that pair and switches to the second frame at 7 ticks.
        if (moving) return;
        if (dir >= 0) facing = dir;
        state = newState;
        switch (state) {
        case 0: // idle
            baseFrame = 16 + facing * 2;
            setState(0);
            break;
        case 1: // walk
            baseFrame = 0 + facing * 4;
            setState(2);
            break;
        case 2:
            startTimer(attackDelay);
            moving = true;
            baseFrame = 16 + facing * 2;
            break;
        }
        super.onEvent(newState, dir);
    }
}
