/*
 * Area-damage effect drawn in two phases chosen by animTimer, which starts at 20. While animTimer
 * is zero or more, random chords join points on an ellipse whose radius follows animTimer. Once it
 * is negative, a ring of 60 vertical ticks is drawn, its radius growing with the negative count,
 * and each draw calls the spawner's updateAreaEffect. Colours blend toward a red tone scaled by
 * damage.
 */
import javax.microedition.lcdui.Graphics;

final public class RadialEffect extends Sprite {
  
    public int color;
    public int tickScale;
    public RadialEffect(TOB3 g, int k, int damage) {
        super(g,k);
        attack = damage;
        size = 1;
        tickScale = 100;
        // Half the damage is the blend weight between dark and full red.
        color = world.blendColor(damage / 2,0x400000,0xff0000);
        facing = -1;
        animTimer = 20;
        state = 13;
    }
  
    final public void drawSprite(Graphics g, int a, int b) {
        if(animTimer >= 0) {
            // The chord count is (12 - animTimer) * 4, so nothing is drawn until animTimer drops
            // below 12; the radius is animTimer * 4 + 4.
            drawSpokes(g,game.randomInt(360),(12 - animTimer) * 4,a,b,animTimer * 4 + 4);
            if(animTimer == 0) { return; }
        }
        else {
            // Radius and tick scale grow by 16 and 20 per step below zero; from -4 on, the spawner
            // call passes true.
            labelOffsetY = -animTimer * 16;
            tickScale = -animTimer * 20;
            game.game.spawner.updateAreaEffect(this,animTimer <= -4);
            drawSpinner(g,a,b);
        }
    }
  
    final public void drawSpokes(Graphics g, int m, int n, int a, int b, int c) {
        // The vertical term shifts one bit further, so the shape is an ellipse half as tall as it
        // is wide.
        int m_ = ((TrigTable.sin(m) * c) >> 10);
        int n_ = ((TrigTable.cos(m) * c) >> 11);
        g.setColor(world.blendColor(animTimer * 10,0xffff00,color));
        int x_,y_,i;
        for(i = 0; i < n; i++) {
            m += game.randomInt(360);
            x_ = ((TrigTable.sin(m) * c) >> 10);
            y_ = ((TrigTable.cos(m) * c) >> 11);
            g.drawLine(m_ + a,n_ + b,x_ + a,y_ + b);
            m_ = x_;
            n_ = y_;
        }
    }
  
  
    final public void drawTick(Graphics g, int a, int b, int c, int q, int m) {
        // diff is 0 at 90 and 270 degrees and 90 at 0 and 180, and it serves as the blend weight.
        int diff = Math.abs(Math.abs(m % 180) - 90);
        int px = ((TrigTable.sin(m) * a) >> 10);
        int py = ((TrigTable.cos(m) * a) >> 11);
        // front half of the ring is drawn brighter
        if(py > 0) {
            g.setColor(world.blendColor(diff * 100 / 90,0xffff00,color));
        }
        else {
            g.setColor(world.blendColor(diff * 100 / 90,0x404000,color));
        }
        g.drawLine(px + c,py + q - b,px + c,py + q);
    }
  
    final public void update() {
        super.update();
        updateScreenBounds();
    }
  
    final public boolean drawSpinner(Graphics g, int a, int b) {
        int m = game.randomInt(360);
        for(int j = 0; j < 60; j++) {
            // Tick height is attack * 10 / tickScale: attack 40 at animTimer -2 gives radius 32
            // and height 10.
            drawTick(g,labelOffsetY,attack * 10 / tickScale,a,b,m + j * 6);
        }
        return true;
    }
}
