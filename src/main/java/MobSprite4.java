/*
 * Animated mob sprite whose images load step by step into a class-wide array and are chosen by a
 * small state machine. initStats is called repeatedly until it returns true, loading one image per
 * call, and unload releases them so a later load starts over. onEvent sets the state and base
 * frame, update advances movement or the attack sequence, and drawSprite picks the image, cycling
 * images 0 to 3 over time when frame is 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MobSprite4 extends Sprite {

    /**
     * Both are static, so all instances share one loaded set and one load position.
     */
    public static int loadIndex = 0;
    public static Image[] frames;
    public long startTime = 0L;

    public MobSprite4(TOB3 g, int k) {
        super(g, k);
    }

    final public boolean initStats() {
        super.initStats();
        if (frames != null && loadIndex == frames.length) {
            return true;
        }
        if (loadIndex == 0) {
            // The archive name is "mob" followed by the kind of the instance making the first
            // call, and its max index sizes the frame array.
            game.resources.openArchive(new StringBuffer("mob").append(kind).toString());
            frames = new Image[game.resources.getMaxIndex()];

        }
        // one frame is loaded per call
        frames[loadIndex] = game.resources.loadImage(loadIndex++);
        if (loadIndex == frames.length) {
            return true;
        } else {
            return false;
        }

    }

    final public void unload() {
        if (frames == null) {
            return;
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
        // Resetting the index makes the next initStats reopen the archive.
        loadIndex = 0;
    }

    final public int elapsedMs() {
        // The clock starts on the first call, which returns 0.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            return 0;
        }
        return (int) (System.currentTimeMillis() - startTime);
    }

    final public void drawSprite(Graphics g, int m, int n) {
        int a = frame;
        // Frame 0 means animate over images 0 to 3, at 128 ms per image when inPlace and 256 ms
        // otherwise: 700 ms in place gives 700 >> 7 = 5, and 5 & 3 = 1.
        if (a == 0) {
            if (inPlace) {
                a = (elapsedMs() >> 7) & 3;
            } else {
                a = (elapsedMs() >> 8) & 3;
            }
        }
        g.drawImage(frames[a], m, n, Graphics.BOTTOM | Graphics.HCENTER);
    }

    final public void update() {
        super.update();
        switch (state) {
            case 0:
                frame = baseFrame;
                break;
            case 1:
                frame = 0;
                // A failed move returns the mob to idle and keeps its facing.
                if (!game.game.spawner.moveWithCollision(this)) {
                    onEvent(0, -1);
                }
                break;
            case 2: {
                int ticks = elapsedTicks();
                // Attack timing: frame 0 for ticks 0 to 5, then baseFrame and baseFrame + 1 at
                // ticks 6 and 7; at tick 8 the attack resolves.
                if (ticks < 6) {
                    frame = 0;
                } else {
                    frame = baseFrame + (ticks - 6);
                }
                if (ticks >= 8) {
                    game.game.spawner.blockedBySprite(this);
                    // moving must be cleared first, because onEvent ignores every call while it is
                    // set.
                    moving = false;
                    onEvent(0, -1);
                    frame = 3;
                }
            }
            break;
        }
        updateScreenBounds();

    }

    final public void onEvent(int newState, int newFacing) {
        // While an attack runs, new events are dropped; a negative facing keeps the current one.
        if (moving) {
            return;
        }
        if (newFacing >= 0) {
            facing = newFacing;
        }
        state = newState;
        switch (newState) {
            case 0:
                baseFrame = 3;
                setState(0);
                break;
            case 1:
                baseFrame = 0;
                setState(3);
                break;
            case 2:
            case 3:
                startTimer(attackDelay);
                moving = true;
                // Attack images start at index 4, two per facing: facing 1 uses 6 and 7.
                baseFrame = (facing * 2 + 4);
                break;
        }
        super.onEvent(newState, newFacing);
    }
}
