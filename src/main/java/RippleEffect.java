/*
 * Draws four centred white bars whose widths step from a quarter of TOB3.designWidth up to all of
 * it. Each bar's height grows with the square of the value from progress(), and each bar starts 50
 * units after the one before.
 */
import javax.microedition.lcdui.Graphics;

public final class RippleEffect extends Sprite2 {

	public int centerX, centerY;

	public RippleEffect(TOB3 parent, int id) {
		super(parent);
	}

	public final boolean draw(Graphics g) {
		// four nested white bars, each growing later than the one before
		int elapsed = progress();
		int unit = TOB3.designWidth/8;
		int top = centerY;
		for (int i=0; i<4; i++) {
			int barWidth = 2*(i+1)*unit;
			int left = centerX - barWidth/2;
			int t;
			if ((t = elapsed - i*50) < 0) t = 0;
			int barHeight = t*t/500;
			top = centerY - barHeight/2;
			g.setClip(left, top, barWidth, barHeight);
			g.setColor(0x00FFFFFF);
			g.fillRect(left, top, barWidth, barHeight);
		}
		// top holds the widest bar's edge, so this is true once that bar grows taller than the
		// sprite.
		if (top < y) return true;
		return false;
	}

	public final void setBounds(Graphics g, int x, int y, int confX, int confY) {
		this.x = x;
		this.y = y;
		width = confX;
		height = confY;
		centerX = this.x+width/2;
		centerY = this.y+height/2;
	}
}
