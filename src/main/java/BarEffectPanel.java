/*
 * Plays a three-phase bar animation. A white line fades in and widens into a bar with a fading
 * trapezoid below it, then the bar swings vertically, then it grows until its half-width reaches
 * centerX. draw dispatches on phase, and each phase method advances phase when its end test holds.
 * draw returns true once phase passes 2.
 */
import javax.microedition.lcdui.Graphics;

public final class BarEffectPanel extends Sprite2 {
    
    public int phase;
    public int lastPhase;
    public int centerX;
    public int centerY;

    public BarEffectPanel(TOB3 ctx) {
      super(ctx);
    }
    
    public final boolean draw(Graphics gc) {
        // A phase change calls setRate(30) once. After setBounds both fields are 0, so phase 0
        // starts without this call.
        if (phase != lastPhase) {
          this.setRate(30);
          lastPhase = phase;
        }
        switch (phase) {
          case 0:
            drawFirstPhase(gc);
            break;
          case 1:
            drawSecondPhase(gc);
            break;
          case 2:
            drawThirdPhase(gc);
            break;
          default:
            return true;
        }
        return false;
    }

  public final void drawFirstPhase(Graphics ctx) {
    int step = this.progress();
    if (step <= 10) {
      ctx.setColor( world.blendColor(10 * step, 0, 0xFFFFFF));
      ctx.drawLine(centerX, centerY - (height / 10), centerX, centerY + (height / 10));
    } else {
      step -= 10;
      if (step > 32) step = 32;
      int stepsMax = 32;
      // The half-width grows linearly to height/20 over 32 steps. With height 200 it is 5 at step
      // 16 and 10 at step 32, which ends the phase.
      int width = (((height / 20) * step) / stepsMax);
      ctx.setColor(0xFFFFFF);
      ctx.fillRect(centerX - width, centerY - (height / 10), width + width, height / 5);
      int len = (height * 2) / 5;
      int endY = centerY + (height / 10);
      // Each of the 2*height/5 rows below the bar widens from width to about 3*width, while its
      // blend weight rises from 0 toward 100.
      for (int i=0;i<len;i++) {
        int offset = ((width + (((width + width) * i) / len)));
        ctx.setColor( world.blendColor(((100 * i) / len), 0xFFFFFF, 0));
        ctx.drawLine(centerX - offset, endY, centerX + offset - 1, endY);
        endY++;
      }
      if (step == stepsMax) {
        phase++;
      }
    }
  }

  public final void drawSecondPhase(Graphics ctx) {
        int step = this.progress();
        int delta = (step*step);

        context.fillBackground(ctx, 0);
        int freeSpaceY = 0;
        // Squaring step makes the cosine argument speed up, while the swing amplitude grows
        // linearly with step.
        int y = centerY + (((TrigTable.cos(delta) * step)>>11));
        
        drawBar(ctx, height, centerX, y);
        
        if (step > 25) {
          phase++;
        }
    }

  public final void drawBar(Graphics ctx, int height, int x, int y) {
    int width = height / 20;
    
    ctx.setColor(0xFFFFFF);
    ctx.fillRect(x - width, y - (height / 10), width+width, height / 5);
    int len = ((height * 2) / 5);
    int endY = y + (height / 10);
    for (int i=0;i<len;i++) {
      // Rows stop at the panel's own height field, not at the height argument.
      if (endY >= super.height) break;
      int offset = ((width + (((width + width) * i) / len)));
      ctx.setColor( world.blendColor( ((100*i) / len), 0xFFFFFF, 0));
      ctx.drawLine(x - offset, endY, x + offset - 1, endY);
      endY++;
    }
  }

  public final void drawThirdPhase(Graphics ctx) {
    int step = this.progress();
    int delta = (step*step);
    // Height scales by 1 + step²/20000. With height 200 and centerX 120, height reaches 2409 at
    // step 470, so height/20 becomes 120 and the phase ends.
    int height = this.height + ((this.height * delta) / 20000);
    ctx.setColor(0x000000);
    ctx.fillRect(super.x, super.y, super.width, super.height);
    drawBar(ctx, height, centerX, centerY);
    
    if (centerX <= (height / 20)) {
      phase++;
    }
  }    
  
  public final void setBounds(Graphics gc, int x, int y, int width, int height) {
    super.x = x;
    super.y = y;
    super.width = width;
    super.height = height;
    phase = 0;
    lastPhase = 0;
    centerX = super.x + super.width / 2;
    centerY = super.y + super.height / 2;
  }
         
}
