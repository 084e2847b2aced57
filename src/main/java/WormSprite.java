/*
 * Animated enemy drawn as eight body segments whose positions come from a table of fifteen poses,
 * easing from the previous pose to the current one over a few updates. Its images are static,
 * shared by every instance, and loaded one per initStats call from the "mobw" archive. The preset
 * chooses which group of four images an instance uses and how fast they cycle. update sets the
 * pose in frame and snapshots the old pose into offsets when it changes, and drawSprite blends
 * between the two.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WormSprite extends Sprite {

	public static Image[] frames;
	public static int loadedCount = 0;

	/**
	 * One row of 16 values per pose, read as eight dx, dy pairs. Rows 0 to 2 serve idle and
	 * movement, and each facing from 0 to 3 has three attack rows starting at 3 + facing * 3.
	 */
	public static final int[][] offsetTable;

	/**
	 * Segment offsets of the pose being blended away from, already mirrored for facing.
	 */
	public int[] offsets = new int[16];
	public int frameBase;
	public int frameShift;
	public long startTime = 0L;
	/**
	 * Sway added to baseFrame while moving, which gives the pose sequence 0, 1, 0, 2.
	 */
	public int[] swayTable = { 0, 1, 0, 2 };
	public int prevState = 0;
	/**
	 * Blend step from 0 to 5; drawSprite moves each segment blend fifths of the way from offsets
	 * to the current pose.
	 */
	public int blend = 0;
	public int lastStep;

	public WormSprite(TOB3 gc, int type, int preset) {
		super(gc, type);
		applyOffsets(0);
		// Image groups begin at 0, 4, 8 or 12, and images change every 32, 64, 64 or 128 ms (2 to
		// the power frameShift); any other preset leaves both values at 0.
		switch (preset) {
		case 0:
			frameBase = 0;
			frameShift = 5;
			break;
		case 1:
			frameBase = 4;
			frameShift = 6;
			break;
		case 2:
			frameBase = 8;
			frameShift = 6;
			break;
		case 3:
			frameBase = 12;
			frameShift = 7;
			break;
		}
	}

	public final boolean initStats() {
		super.initStats();
		if (WormSprite.frames != null && loadedCount == WormSprite.frames.length)
			return true;
		if (loadedCount == 0) {
			game.resources.openArchive("mobw");
			WormSprite.frames = new Image[game.resources.getMaxIndex()];
		}
		WormSprite.frames[loadedCount] = game.resources.loadImage(loadedCount++);
		if (loadedCount == WormSprite.frames.length)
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

	public final void applyOffsets(int pose) {
		for (int k = 0; k < 16; k += 2) {
			int dx = WormSprite.offsetTable[pose][k];
			int dy = WormSprite.offsetTable[pose][k + 1];
			// Only the shared poses 0 to 2 are mirrored for odd facings; the attack rows carry
			// their own mirrored data.
			if (pose < 3 && (facing & 1) != 0)
				dx = -dx;
			offsets[k] = dx;
			offsets[k + 1] = dy;
		}
	}

	public final void drawSprite(Graphics g, int x, int y) {
		int elapsed;
		// frameIdx advances once per 2 to the frameShift ms and again for each segment, so
		// neighbouring segments show consecutive images of the group and the pattern ripples along
		// the body.
		int frameIdx = ((elapsed = getElapsedTime()) >> frameShift) & 3;
		for (int k = 0; k < 16; k += 2) {
			// For example, a dx of 10 with an offset of 0 and blend 2 places the segment at 0 + 10
			// * 2 / 5 = 4 pixels.
			int dx = WormSprite.offsetTable[frame][k];
			int dy = WormSprite.offsetTable[frame][k + 1];
			if (frame < 3 && (facing & 1) != 0)
				dx = -dx;
			// interpolate from the previous pose towards the current one
			int sx = ((dx - offsets[k]) * blend / 5) + offsets[k];
			int sy = ((dy - offsets[k + 1]) * blend / 5) + offsets[k + 1];
			g.drawImage(frames[frameBase + (frameIdx & 3)], x + sx, y + sy, Graphics.BOTTOM | Graphics.HCENTER);
			frameIdx++;
		}
	}

	public final void update() {
		super.update();
		switch (state) {
		case 0:
			frame = baseFrame;
			break;
		case 1:
			if (!game.game.spawner.moveWithCollision(this)) {
				frame = baseFrame;
				onEvent(0, -1);
			} else
				frame = baseFrame + swayTable[(tick / (inPlace ? 3 : 6)) & 3];
			break;
		case 2:
			int elapsed;
			// The tests run in order and each later one overrides the earlier, so ticks 0 to 5
			// show baseFrame, tick 6 shows baseFrame + 1 and tick 7 shows baseFrame + 2. From tick
			// 8 the attack ends and the pose returns to 0.
			if ((elapsed = elapsedTicks()) < 8)
				frame = baseFrame + 2;
			if (elapsed < 7)
				frame = baseFrame + 1;
			if (elapsed < 6)
				frame = baseFrame;
			if (lastStep != elapsed)
				lastStep = elapsed;
			if (elapsed >= 8) {
				frame = 0;
				game.game.spawner.blockedBySprite(this);
				moving = false;
				onEvent(0, -1);
			}
			break;
		default:
			break;
		}
		// On a pose change, the old pose's offsets are captured before prevState moves on, and
		// blend restarts, so the body eases from where it was.
		if (frame >= 0 && prevState != frame) {
			applyOffsets(prevState);
			prevState = frame;
			blend = 0;
		}
		// Blend reaches 5 after three updates in place or five updates otherwise, and stays capped
		// there.
		blend = inPlace ? blend + 2 : blend + 1;
		if (blend > 5)
			blend = 5;
		updateScreenBounds();
	}

	public final void onEvent(int event, int direction) {
		if (direction >= 0)
			facing = direction;
		state = event;
		switch (event) {
		case 0:
			baseFrame = 0;
			setState(0);
			break;
		case 1:
			baseFrame = 0;
			setState(8);
			break;
		case 2:
			startTimer(attackDelay);
			moving = true;
			// With facing from 0 to 3 this gives attack rows 3 to 14. Facing 3 uses rows 12, 13
			// and 14, the last rows of the table, so facing must stay below 4.
			baseFrame = 3 + facing * 3;
			break;
		default:
			break;
		}
		super.onEvent(event, direction);
	}

	static {
		// Entries that are not assigned stay 0. Rows 6 to 8 are rows 3 to 5 with every dx negated,
		// and rows 12 to 14 likewise mirror rows 9 to 11.
		int[][] tables = new int[15][];
		int[] table0 = new int[16];
		table0[0] = 13;
		table0[1] = -19;
		table0[2] = 8;
		table0[3] = -22;
		table0[4] = 6;
		table0[5] = -3;
		table0[7] = -24;
		table0[9] = -10;
		table0[10] = -8;
		table0[11] = -16;
		table0[12] = -6;
		table0[13] = 3;
		table0[14] = -12;
		table0[15] = -12;
		tables[0] = table0;
		int[] table1 = new int[16];
		table1[0] = 14;
		table1[1] = -14;
		table1[2] = 9;
		table1[3] = -19;
		table1[4] = 2;
		table1[5] = -5;
		table1[7] = -24;
		table1[9] = -10;
		table1[10] = -8;
		table1[11] = -18;
		table1[12] = -2;
		table1[13] = 5;
		table1[14] = -14;
		table1[15] = -14;
		tables[1] = table1;
		int[] table2 = new int[16];
		table2[0] = 12;
		table2[1] = -23;
		table2[2] = 6;
		table2[3] = -22;
		table2[4] = 10;
		table2[5] = -1;
		table2[7] = -24;
		table2[9] = -10;
		table2[10] = -6;
		table2[11] = -16;
		table2[12] = -10;
		table2[13] = 1;
		table2[14] = -6;
		table2[15] = -12;
		tables[2] = table2;
		int[] table3 = new int[16];
		table3[0] = 15;
		table3[1] = -18;
		table3[2] = 10;
		table3[3] = -24;
		table3[4] = 9;
		table3[7] = -22;
		table3[9] = -7;
		table3[10] = -10;
		table3[11] = -13;
		table3[12] = -9;
		table3[14] = -15;
		table3[15] = -2;
		tables[3] = table3;
		int[] table4 = new int[16];
		table4[0] = 14;
		table4[1] = -23;
		table4[2] = 10;
		table4[3] = -27;
		table4[4] = 9;
		table4[6] = 4;
		table4[7] = -24;
		table4[8] = 2;
		table4[9] = -8;
		table4[10] = -2;
		table4[11] = -11;
		table4[12] = -9;
		table4[14] = 15;
		table4[15] = -2;
		tables[4] = table4;
		int[] table5 = new int[16];
		table5[0] = 20;
		table5[1] = -6;
		table5[2] = 14;
		table5[3] = -18;
		table5[4] = 9;
		table5[6] = 4;
		table5[7] = -24;
		table5[8] = 2;
		table5[9] = -8;
		table5[10] = -8;
		table5[11] = -20;
		table5[12] = -9;
		table5[14] = -16;
		table5[15] = -10;
		tables[5] = table5;
		int[] table6 = new int[16];
		table6[0] = -15;
		table6[1] = -18;
		table6[2] = -10;
		table6[3] = -24;
		table6[4] = -9;
		table6[7] = -22;
		table6[9] = -7;
		table6[10] = 10;
		table6[11] = -13;
		table6[12] = 9;
		table6[14] = 15;
		table6[15] = -2;
		tables[6] = table6;
		int[] table7 = new int[16];
		table7[0] = -14;
		table7[1] = -23;
		table7[2] = -10;
		table7[3] = -27;
		table7[4] = -9;
		table7[6] = -4;
		table7[7] = -24;
		table7[8] = -2;
		table7[9] = -8;
		table7[10] = 2;
		table7[11] = -11;
		table7[12] = 9;
		table7[14] = -15;
		table7[15] = -2;
		tables[7] = table7;
		int[] table8 = new int[16];
		table8[0] = -20;
		table8[1] = -6;
		table8[2] = -14;
		table8[3] = -18;
		table8[4] = -9;
		table8[6] = -4;
		table8[7] = -24;
		table8[8] = -2;
		table8[9] = -8;
		table8[10] = 8;
		table8[11] = -20;
		table8[12] = 9;
		table8[14] = 16;
		table8[15] = -10;
		tables[8] = table8;
		int[] table9 = new int[16];
		table9[0] = 16;
		table9[1] = -23;
		table9[2] = 12;
		table9[3] = -25;
		table9[4] = 9;
		table9[7] = -22;
		table9[9] = -7;
		table9[10] = -8;
		table9[11] = -16;
		table9[12] = -9;
		table9[14] = -18;
		table9[15] = -10;
		tables[9] = table9;
		int[] table10 = new int[16];
		table10[0] = 18;
		table10[1] = -13;
		table10[2] = 7;
		table10[3] = -19;
		table10[4] = 9;
		table10[6] = -4;
		table10[7] = -20;
		table10[8] = -2;
		table10[9] = -6;
		table10[10] = -14;
		table10[11] = -20;
		table10[12] = -9;
		table10[14] = -17;
		table10[15] = -30;
		tables[10] = table10;
		int[] table11 = new int[16];
		table11[0] = -12;
		table11[1] = -30;
		table11[2] = 2;
		table11[3] = -29;
		table11[4] = 9;
		table11[6] = -4;
		table11[7] = -20;
		table11[8] = -2;
		table11[9] = -6;
		table11[10] = -6;
		table11[11] = -13;
		table11[12] = -9;
		table11[14] = -13;
		table11[15] = -1;
		tables[11] = table11;
		int[] table12 = new int[16];
		table12[0] = -16;
		table12[1] = -23;
		table12[2] = -12;
		table12[3] = -25;
		table12[4] = -9;
		table12[7] = -22;
		table12[9] = -7;
		table12[10] = 8;
		table12[11] = -16;
		table12[12] = 9;
		table12[14] = 18;
		table12[15] = -10;
		tables[12] = table12;
		int[] table13 = new int[16];
		table13[0] = -18;
		table13[1] = -13;
		table13[2] = -7;
		table13[3] = -19;
		table13[4] = -9;
		table13[6] = 4;
		table13[7] = -20;
		table13[8] = 2;
		table13[9] = -6;
		table13[10] = 14;
		table13[11] = -20;
		table13[12] = 9;
		table13[14] = 17;
		table13[15] = -30;
		tables[13] = table13;
		int[] table14 = new int[16];
		table14[0] = 12;
		table14[1] = -30;
		table14[2] = -2;
		table14[3] = -29;
		table14[4] = -9;
		table14[6] = 4;
		table14[7] = -20;
		table14[8] = 2;
		table14[9] = -6;
		table14[10] = 6;
		table14[11] = -13;
		table14[12] = 9;
		table14[14] = 13;
		table14[15] = -1;
		tables[14] = table14;
		offsetTable = tables;
	}
}
