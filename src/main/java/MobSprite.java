/*
 * Animated enemy drawn as three copies of one image circling on a flattened ring, with an attack
 * overlay placed beside it by facing. Its images are static and shared by every instance. They
 * load one per initStats call until that call returns true, and unload drops them so the next load
 * starts over. update drives the idle, move and attack states that onEvent sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MobSprite extends Sprite {

	public static Image[] frames;
	public static int loadedCount = 0;

	public int radius = 8;
	public long startTime = 0L;
	public int lastStep = -1;

	public MobSprite(TOB3 gc, int type) {
		super(gc, type);
	}

	public final boolean initStats() {
		super.initStats();
		if (MobSprite.frames != null && loadedCount == MobSprite.frames.length)
			return true;
		// Only the first call opens the archive named "mob" followed by kind, and sizes the shared
		// array from the archive's highest index.
		if (loadedCount == 0) {
			game.resources.openArchive(new StringBuffer("mob").append(kind).toString());
			MobSprite.frames = new Image[game.resources.getMaxIndex()];
		}
		MobSprite.frames[loadedCount] = game.resources.loadImage(loadedCount++);
		if (loadedCount == MobSprite.frames.length)
			return true;
		return false;
	}

	public final void unload() {
		if (frames == null)
			return;
		for (int idx = 0; idx < frames.length; idx++)
			frames[idx] = null;
		frames = null;
		loadedCount = 0;
	}

	public final int getElapsedTime() {
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
			return 0;
		}
		return (int) (System.currentTimeMillis() - startTime);
	}

	public final void drawSprite(Graphics g, int x, int y) {
		int elapsed;
		// frameIdx steps through 0 to 3 every 32 ms. elapsed, quartered unless inPlace, then
		// serves as the angle of the first of three copies placed 120 degrees apart.
		int frameIdx = ((elapsed = getElapsedTime()) >> 5) & 3;
		if (!inPlace)
			elapsed >>= 2;
		if (TrigTable.cos(elapsed) > 0)
			elapsed -= 120;
		if (TrigTable.cos(elapsed) > 0)
			elapsed -= 120;
		for (int k = 0; k < 3; k++) {
			int dx = (TrigTable.sin(elapsed) * radius) >> 10;
			int dy = (TrigTable.cos(elapsed) * radius) >> 11;
			g.drawImage(frames[frameIdx], x + dx, y + dy, Graphics.BOTTOM | Graphics.HCENTER);
			elapsed += 120;
		}
		if (state == 10)
			return;
		switch (facing) {
		case 0:
			y += 12;
			x += 14;
			break;
		case 1:
			y += 12;
			x -= 14;
			break;
		case 2:
			x -= 13;
			break;
		case 3:
			x += 13;
			break;
		default:
			break;
		}
		// Attack frames start at 4 + facing * 2 in onEvent, so adding frameIdx & 1 flips between
		// that facing's two images.
		if (frame >= 4)
			g.drawImage(frames[frame + (frameIdx & 1)], x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void update() {
		super.update();
		radius = 8;
		switch (state) {
		case 0:
			frame = baseFrame;
			break;
		case 1:
			if (!game.game.spawner.moveWithCollision(this))
				onEvent(0, -1);
			frame = 0;
			break;
		case 2:
			int elapsed = elapsedTicks();
			size = elapsed * 2 + 1;
			if (lastStep != elapsed)
				lastStep = elapsed;
			// During an attack, the ring radius shrinks from 8 to 2 over ticks 0 to 6 and then
			// stays at 1; from tick 8 the attack ends.
			if (elapsed < 7) {
				radius = 8 - elapsed;
				frame = 0;
			} else {
				radius = 1;
				frame = baseFrame;
				if (elapsed >= 8) {
					game.game.spawner.blockedBySprite(this);
					moving = false;
					onEvent(0, -1);
				}
			}
			break;
		default:
			break;
		}
		updateScreenBounds();
	}

	public final void onEvent(int event, int direction) {
		// Events are ignored while moving, so an attack ends only after update has cleared moving.
		if (moving)
			return;
		if (direction >= 0)
			facing = direction;
		state = event;
		switch (event) {
		case 0:
			size = 1;
			baseFrame = 0;
			setState(0);
			break;
		case 1:
			baseFrame = 0;
			setState(2);
			break;
		case 2:
			startTimer(attackDelay);
			moving = true;
			baseFrame = 4 + facing * 2;
			break;
		default:
			break;
		}
		super.onEvent(event, direction);
	}
}
