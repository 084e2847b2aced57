/*
 * Shows the two newest of up to three scrolling text lines, stacked upward 12 pixels apart from
 * the given point, and hides them once its countdown runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageLog extends Sprite2 {

	public String[] lines = new String[3];
	public boolean centered;
	public int timeLeft = 0;

	public MessageLog(TOB3 gc, boolean centered) {
		super(gc);
		for (int idx = 0; idx < 3; idx++)
			lines[idx] = null;
		this.centered = centered;
		setRate(10);
	}

	public final void addMessage(String message) {
		scrollLines();
		lines[0] = message;
		// Each new message resets the countdown to 2, and each scroll lowers it by one, so a
		// message stays visible for two scroll periods.
		timeLeft = 2;
	}

	public final void scrollLines() {
		System.arraycopy(lines, 0, lines, 1, 2);
		setRate(10);
		lines[0] = null;
		if (timeLeft > 0)
			--timeLeft;
	}

	public final boolean drawMessages(Graphics graphics, int x, int y) {
		if (timeLeft == 0)
			return true;
		int offset;
		// Lines slide up with the timer's progress shifted right by 5; once that passes 12, the
		// lines scroll and the slide restarts.
		if ((offset = progress() >> 5) > 12) {
			offset = 0;
			scrollLines();
		}
		int lineY = y - offset;
		for (int idx = 0; idx < 2; idx++) {
			if (lines[idx] != null) {
				context.renderer.setColors(0xffffff, -1);
				context.renderer.drawText(graphics, lines[idx], x, lineY, centered ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.BOTTOM | Graphics.LEFT);
			}
			lineY -= 12;
		}
		return true;
	}
}
