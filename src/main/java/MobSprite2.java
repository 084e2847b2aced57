/*
 * Animates a mob sprite whose frames sit in the static images array, so every instance shares one
 * frame set. initStats loads the frames one per call from the archive named "mob" plus kind.
 * onEvent sets state, facing and baseFrame, and update then picks a frame offset from baseFrame
 * and, while walking, moves the sprite through the spawner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MobSprite2 extends Sprite {

    public static Image[] images;
    /**
     * Next frame to load; zero means the archive still has to be opened, which is why unload
     * resets it.
     */
    public static int loadIndex = 0;

    public MobSprite2(TOB3 game, int kind) {
        super(game, kind);
    }

    // Loads one frame per call; returns true once all frames are loaded.
    public final boolean initStats() {
        super.initStats();

        if (images != null && loadIndex == images.length) {
            return true; // already fully loaded
        }

        // Open the archive for this mob kind on first call
        if (loadIndex == 0) {
            game.resources.openArchive("mob" + kind);
            images = new Image[game.resources.getMaxIndex()];
        }

        images[loadIndex] = game.resources.loadImage(loadIndex);
        loadIndex++;

        return (loadIndex == images.length);
    }

    public final void unload() {
        if (images == null) return;

        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }

        images = null;
        loadIndex = 0;
    }

    public final void drawSprite(Graphics g, int screenX, int screenY) {
        // The given point is the frame's bottom centre, so frames of different heights share one
        // ground line.
        g.drawImage(images[frame], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update() {
        super.update();

        int state = this.state;
        switch (state) {
            case 0:
                frame = baseFrame;
                break;

            case 1: // walking
                // tick & 7 cycles 0 to 7: ticks 0 to 2 show baseFrame plus that value, and ticks 3
                // to 7 try a step, showing baseFrame + 3 while it succeeds.
                int elapsed = tick & 7;
                moving = false;

                if (elapsed < 3) {
                    frame = baseFrame + elapsed;
                } else if (!game.game.spawner.moveWithCollision(this)) {
                    frame = baseFrame;
                    onEvent(0, -1);
                } else {
                    frame = baseFrame + 3;
                    moving = true;
                }
                break;

            case 2:
                int ticks = elapsedTicks();
                if (ticks < 7) {
                    frame = baseFrame + (ticks & 1);
                } else {
                    frame = baseFrame + 2;
                    if (ticks >= 8) {
                        game.game.spawner.blockedBySprite(this);
                        // moving is cleared first because onEvent drops every event while moving
                        // is true.
                        moving = false;
                        onEvent(0, -1); // return to idle
                    }
                }

                break;
        }

        updateScreenBounds();
    }

    public final void onEvent(int state, int dir) {
        // Events are dropped while moving is set, which states 2 and 3 and a successful walk step
        // do; a dir of -1 keeps the current facing.
        if (moving) return;

        if (dir >= 0) {
            facing = dir;
        }

        this.state = state;

        switch (state) {
            case 0:
                // Frames for states 0, 2 and 3 start at 8, three per facing, so facing 2 gives 14;
                // state 1 uses 0 or 4 from the low facing bit.
                baseFrame = facing * 3 + 8;
                setState(0);
                break;

            case 1:
                baseFrame = (facing & 1) * 4;
                setState(2);
                break;

            case 2:
            case 3:
                startTimer(attackDelay);
                moving = true;
                baseFrame = facing * 3 + 8;
                break;
        }

        super.onEvent(state, dir);
    }
}
