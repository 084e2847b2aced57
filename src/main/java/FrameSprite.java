/*
 * A mob sprite whose images live in one static array shared by every instance. They come from
 * archive "mob" plus kind, one image per initStats call, until the array is full. update runs a
 * three-state machine (idle, walking, attacking) chosen through onEvent, and sets the frame index
 * that drawSprite looks up. Walk frames run from facing*4 to facing*4+3, and idle and attack
 * frames start at 16 + facing*2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Sprite {
    public static Image[] frames;
    public static int loadedCount = 0;

    public FrameSprite(TOB3 game, int kind) {
        super(game, kind);
    }

    // Loads one frame per call; returns true once all frames are loaded.
    public final boolean initStats() {
        super.initStats();
        if (frames == null || loadedCount != frames.length) {
            if (loadedCount == 0) {
                game.resources.openArchive(new StringBuffer("mob").append(kind).toString());
                // getMaxIndex returns the frame count, since the offset table has one extra entry.
                frames = new Image[game.resources.getMaxIndex()];
            }
            frames[loadedCount] = game.resources.loadImage(loadedCount++);
            // Returning false until the last image arrives lets the caller spread loading over
            // several calls.
            return loadedCount == frames.length;
        } else
            return true;
    }

    public final void unload() {
        if (frames == null)
            return;
        for (int i = 0; i < frames.length; i++)
            frames[i] = null;

        frames = null;
        loadedCount = 0;
    }

    public final void drawSprite(Graphics g, int x, int y) {
        // Attack frames are baseFrame + 1 = facing*2 + 17, that is 17, 19, 21 or 23. For example,
        // facing 1 gives frame 19, which is drawn 7 pixels further left.
        switch (frame) {
            case 17:
            case 23:
                x += 7;
                break;
            case 19:
            case 21:
                x -= 7;
                break;
        }
        g.drawImage(frames[frame], x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update() {
        super.update();
        switch (state) {
            case 0:
                frame = baseFrame;
                break;
            case 1:
                // A blocked move ends walking, and param -1 keeps the current facing.
                if (!game.game.spawner.moveWithCollision(this)) {
                    frame = baseFrame;
                    onEvent(0, -1);
                } else
                    frame = (baseFrame + (tick & 3));
                break;
            case 2:
                int elapsed = elapsedTicks();
                // For the first seven ticks the frame alternates between the first walk frame and
                // the idle frame. At tick 7 it holds the attack frame, and from tick 8 the attack
                // resolves.
                if (elapsed < 7) {
                    if ((elapsed & 1) == 0)
                        frame = (facing * 4);
                    else
                        frame = baseFrame;
                    break;
                }
                frame = (baseFrame + 1);
                if (elapsed >= 8) {
                    game.game.spawner.blockedBySprite(this);
                    // moving must be cleared before calling onEvent, because onEvent ignores every
                    // event while it is set.
                    moving = false;
                    onEvent(0, -1);
                }
                break;
        }
        updateScreenBounds();
    }

    public final void onEvent(int state, int param) {
        // Events are dropped for the whole attack, from state 2 until update clears moving.
        if (moving)
            return;
        if (param >= 0)
            facing = param;
        this.state = state;
        switch (state) {
            case 0:
                baseFrame = (facing * 2 + 16);
                setState(0);
                break;
            case 1:
                baseFrame = (facing * 4);
                setState(4);
                break;
            case 2:
                startTimer(attackDelay);
                moving = true;
                baseFrame = (facing * 2 + 16);
                break;
        }
        super.onEvent(state, param);
    }
}
