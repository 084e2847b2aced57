/*
 * Rotating ring of icon slots, turned by key presses and animated one slot at a time until the
 * shown slot catches up with the requested one. rotate moves the target pendingSteps, and draw
 * advances currentSlot toward it. loadImages must run before draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RingMenu extends Sprite2 {

	public int slotCount = 4;
	public int pendingSteps = 0;
	public int currentSlot = 0;
	public boolean reversed = false;

	public RingMenu(TOB3 midlet) {
		super(midlet);
	}

	public final int getSlotIndex() {
		// currentSlot may go negative; with 4 slots, -1 maps to (4 + -1) % 4 = 3.
		if (currentSlot >= 0)
			return currentSlot % slotCount;
		return (slotCount + (currentSlot % slotCount)) % slotCount;
	}

	public final void loadImages() {
		frames = new Image[slotCount];
		context.resources.openArchive("subRTM");
		for (int slot = 0; slot < slotCount; slot++)
			frames[slot] = context.resources.loadImage(slot);
	}

	public final void rotate(boolean reverse) {
		// Restarts the timer only when the ring is idle, so further presses during a turn queue up
		// more steps.
		if (pendingSteps == currentSlot)
			setRate(10);
		pendingSteps += reverse ? -1 : 1;
		reversed = pendingSteps < currentSlot;
	}

	public final boolean draw(Graphics graphics) {
		int centerX = x + width / 2;
		int centerY = y + height / 2;
		int snapAngle = currentSlot * (360 / slotCount) - 90;
		paintImage(graphics, false);
		graphics.setColor(0xffd900);
		graphics.drawRect(centerX - 11, y, 21, 21);
		graphics.drawRect(centerX - 12, y - 1, 23, 23);
		if (pendingSteps == currentSlot) {
			drawIcons(graphics, snapAngle, centerX, centerY, (width - 20) / 2);
			world.setColors(0xffffff, -1);
			world.drawText(graphics, context.texts[19 + getSlotIndex()], centerX, centerY + 43, Graphics.VCENTER | Graphics.HCENTER);
			return true;
		}
		int step;
		// The angle grows with the timer's progress divided by slotCount - 1. Past one slot's arc
		// (90 degrees for 4 slots) it is clamped, the timer restarts and currentSlot moves one
		// step.
		if ((step = progress() / (slotCount - 1)) > 360 / slotCount) {
			step = 360 / slotCount;
			setRate(10);
			currentSlot += reversed ? -1 : 1;
		}
		drawIcons(graphics, reversed ? snapAngle - step : snapAngle + step, centerX, centerY, (width - 20) / 2);
		return false;
	}

	public final void drawIcons(Graphics graphics, int angle, int cx, int cy, int radius) {
		for (int slot = 0; slot < slotCount; slot++) {
			int dx = (TrigTable.sin(angle) * radius) >> 10;
			int dy = (TrigTable.cos(angle) * radius) >> 10;
			graphics.drawImage(frames[slot], cx + dx, cy + dy, Graphics.VCENTER | Graphics.HCENTER);
			angle -= 360 / slotCount;
		}
	}

	public final void handleKey(UiState panel, int key) {
		// Keys act only while the panel's subState is 1; the last two key pairs set subState to 2
		// or 999.
		if (panel.subState != 1)
			return;
		switch (key) {
		case 2:
		case 52:
			rotate(false);
			break;
		case 5:
		case 54:
			rotate(true);
			break;
		case 8:
		case 11:
			panel.subState = 2;
			break;
		case 10:
		case 12:
			panel.subState = 999;
			break;
		default:
			break;
		}
	}
}
