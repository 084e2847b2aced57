/*
 * Draws the world with two red text lines centred on the panel, shaking now and then, and reports
 * completion once progress() passes 4000.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends Sprite2 {
    
    public int phase;
    public int lastPhase;
    public int centerX;
    public int centerY;
    public BitmapFont font;
    
    public ProgressPanel(TOB3 ctx) {
      super(ctx);
      this.font = ctx.font;
    }
    
    public final void setBounds(Graphics gc, int x, int y, int width, int height) {
      super.x = x;
      super.y = y;
      super.width = width;
      super.height = height;
      // Setting lastPhase to -1 makes the first draw call setRate(30).
      lastPhase = -1;
      phase = 0;
      centerX = super.x + super.width / 2;
      centerY = super.y + super.height / 2;
      // Text scales with panel width: a 140-pixel panel gives size 10.
      font.setSize( this.width / 14, this.width / 14);
    }
    
    public final boolean draw(Graphics gc) {
      if (phase != lastPhase) {
        this.setRate(30);
        lastPhase = phase;
      }
      switch (phase) {
        case 0:
          drawContents(gc);
          break;
        case 1:
          return true;
      }
      return false;
    }

    public final void drawContents(Graphics ctx) {
        context.fillBackground(ctx, 0);
        // When randomInt(5) returns below 1, the origin shifts by (5,5) before drawing, which
        // gives an occasional shake.
        if (context.randomInt(5) < 1) {
          ctx.translate(5, 5);
        }

        context.game.drawWorld(ctx, false);
        ctx.setColor( 0xFF0000);
        font.drawString(ctx, context.texts[49], centerX, centerY - (height / 12), Graphics.HCENTER| Graphics.VCENTER);
        font.drawString(ctx, context.texts[50], centerX, centerY, Graphics.HCENTER| Graphics.VCENTER);
        
        int frame;
        if ((frame = this.progress()) > 4000)
          phase++;
    }
         
}
