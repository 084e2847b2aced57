/*
 * Draws a short-lived burst of eight rays around a point, plays a sound once, and clears the
 * target's effectOver once the rays reach full length. setIntensity picks the tint that drawRay
 * blends toward.
 */
import javax.microedition.lcdui.Graphics;

public final class Burst extends Sprite2 {

	public boolean soundPlayed;
	public int color;

	public Burst(TOB3 gc) {
		super(gc);
		soundPlayed = false;
	}

	/**
	 * Buckets intensity into four tints at the thresholds -6, -2 and 2; for example, 0 passes the
	 * first two tests, which gives index 2 and 0xa0a000.
	 */
	public final void setIntensity(int intensity) {
		int index = 0;
		if (intensity > -6)
			++index;
		if (intensity > -2)
			++index;
		if (intensity > 2)
			++index;
		color = (new int[] { 0, 0x7f00, 0xa0a000, 0x7f0000 })[index];
	}

	public final boolean drawWith(Graphics graphics, Sprite target, int cx, int cy) {
		int size = tick() + 1;
		if (!soundPlayed && size > 1) {
			soundPlayed = true;
			context.sound.playTrackIndex(4);
		}
		if (size > 5)
			size = 5;
		int offset = context.randomInt(360);
		for (int ray = 0; ray < 8; ray++)
			drawRay(graphics, size << 1, cx, cy, offset + ray * (360 / 8));
		if (size >= 5)
			target.effectOver = null;
		return true;
	}

	public final void drawRay(Graphics graphics, int length, int cx, int cy, int angle) {
		// fade is the angle's distance from 90 within a half turn, from 0 to 90; at 45 it is 45,
		// which becomes a 50 percent blend.
		int fade = Math.abs(Math.abs(angle % 180) - 90);
		int dx = (TrigTable.sin(angle) * length) >> 10;
		int dy = (TrigTable.cos(angle) * length) >> 11;
		if (dy > 0)
			graphics.setColor(world.blendColor((fade * 100) / 90, 0xffffff, color));
		else
			graphics.setColor(world.blendColor((fade * 100) / 90, 0x808080, color));
		graphics.drawLine(dx + cx, 0, dx + cx, dy + cy);
	}
}
