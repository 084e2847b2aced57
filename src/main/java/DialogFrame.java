/*
 * Draws bordered dialog boxes with image corners, an animated zoom-in of such a box, and a
 * full-screen header and footer layout, all through the game context and its renderer. attach must
 * run before any drawing, since every drawing method reads the fields it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogFrame {

	public UiDrawer renderer;
	public TOB3 context;
	public static final Image[] frameImages = new Image[6];

	public final void attach(TOB3 gc) {
		renderer = gc.renderer;
		context = gc;
	}

	/**
	 * Pauses the calling thread and discards any exception, including an interruption.
	 */
	public final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	public final boolean drawZoomBox(Graphics graphics, int x, int y, int w, int h) {
		// reveal follows the state's tick count from 0 to 4, so zoom runs 60, 70, 80, 90 and 100.
		// With reveal 2 and w 100, the frame is 80 wide and starts 40 left of the centre. The
		// method returns true only at full size, and vibrateOn skips straight to it.
		int reveal = context.stateTicks > 4 ? 4 : context.stateTicks;
		if (context.vibrateOn)
			reveal = 4;
		context.setClipRect(x, y, w, h);
		int centerX = x + w / 2;
		int centerY = y + h / 2;
		int zoom = 100 - (4 - reveal) * 10;
		drawFrame(graphics, centerX - w * zoom / 200, centerY - h * zoom / 200, w * zoom / 100, h * zoom / 100);
		if (zoom == 100)
			return true;
		return false;
	}

	/**
	 * Builds a three-colour border from five nested rectangles one pixel apart, then a dark fill
	 * inset by 5, then the four corner images anchored to the box's corners.
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 4, y + 4, w - 9, h - 9);
		graphics.setColor(0x303840);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
		graphics.setColor(0xffffff);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(0x121718);
		graphics.fillRect(x + 5, y + 5, w - 10, h - 10);
		graphics.drawImage(frameImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(frameImages[1], x + w, y, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(frameImages[2], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(frameImages[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		renderer.setBounds(x + w, y, w, h);
	}

	public final void drawHeaderFooter(Graphics graphics) {
		int leftX = -context.offsetX;
		int topY = -context.offsetY;
		context.fillBackground(graphics, 0);
		graphics.setColor(0xff00);
		graphics.drawImage(frameImages[4], context.contentWidth / 2, topY + (26 - frameImages[4].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		topY += 26;
		graphics.drawLine(leftX, topY, context.contentWidth, topY);
		graphics.drawLine(leftX, context.clipHeight - 30, context.contentWidth, context.clipHeight - 30);
		graphics.drawImage(frameImages[5], context.contentWidth / 2,
				context.clipHeight - 30 + (30 - frameImages[5].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		// The clip leaves out 30 pixels at the top and bottom. The eight keyed images below sit 22
		// pixels apart, starting 88 left of centre, so their 176-pixel span is centred on centerX.
		graphics.setClip(-context.offsetX, -context.offsetY + 30, context.canvasWidth, context.fullHeight - 60);
		for (int idx = 0; idx < 8; idx++)
			renderer.drawKeyedImage(graphics, 6, idx, context.centerX - 88 + idx * 22, context.centerY, Graphics.VCENTER | Graphics.LEFT);
	}
}
