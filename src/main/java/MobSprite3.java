/*
 * Animates a monster whose frames are static and shared by all instances. initStats loads them one
 * image per call, update drives the idle, walk and timed states, and onEvent switches state and
 * picks the facing's block of four frames. A frame number is facing*4 plus an offset, and frames
 * 16 to 19 are overlays for each facing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MobSprite3 extends Sprite {

    public static Image[] frames;
    public static int loadIndex = 0;
    public boolean priority = false;
    
    public MobSprite3(TOB3 ctx, int monsterId) {
      super(ctx, monsterId);
    }
    
    /** Loads one frame image per call; true once all frames are loaded */
    public final boolean initStats() {
      // The base stats load only on the first call; later calls return early inside it.
      super.initStats();
      if (frames != null && loadIndex == frames.length) {
        return true;
      }
      // The archive is opened and the array sized only before the first frame, so callers keep
      // calling until true is returned.
      if (loadIndex == 0) {
          game.resources.openArchive("mob"+kind);
          frames = new Image[game.resources.getMaxIndex()];
      }
      frames[loadIndex] =game.resources.loadImage(loadIndex);
      loadIndex++;
      if (loadIndex == frames.length) {
          return true;
      }
      return false;
    }
    
    /** Releases the shared frame images */
    public final void unload() {
        if (frames == null) return;
        for (int i=0;i<frames.length;i++) {
            frames[i] = null;
        }
        frames = null;
        loadIndex = 0;
    }
        
    public final void drawSprite(Graphics ctx, int x, int y) {
      ctx.drawImage(frames[frame], x, y, Graphics.BOTTOM| Graphics.HCENTER);
      
      // While inPlace, on even ticks, the offset-3 frames 3, 7, 11 and 15 also draw that facing's
      // overlay at a fixed offset.
      if (inPlace && ( (tick & 1) == 0) && (frame & 3) == 3) {
        switch (frame) {
          case 3:
            ctx.drawImage(frames[16], x - 11, y - 8, Graphics.BOTTOM| Graphics.HCENTER);
            break;
          case 7:
            ctx.drawImage(frames[17], x + 11, y - 8, Graphics.BOTTOM| Graphics.HCENTER);
            break;
          case 11:
            ctx.drawImage(frames[18], x + 5, y - 2, Graphics.BOTTOM| Graphics.HCENTER);
            break;
          case 15:
            ctx.drawImage(frames[19], x - 5, y - 2, Graphics.BOTTOM| Graphics.HCENTER);
            break;
        }
      }
    }
    
    public final void update() {
        super.update();
        int tock;
        switch (state) {
            case 0: {// idling 
              frame = baseFrame;
              break;
            }
            case 1: { // moving
              // tock cycles 0-7 normally but 0-255 when inPlace. An in-place mob therefore shows
              // the first three frames only at the start of each 256 ticks and tries to move on
              // the rest.
              if (inPlace) {
                tock = tick & 255;
              } else {
                tock = tick & 7;
              }
              moving = false;
              if (tock < 3) {
                frame = baseFrame + tock;
              } else {
                // A blocked move ends walking with an idle event, and inPlace is cleared.
                if (game.game.spawner.moveWithCollision(this)) {
                  frame = baseFrame + 3;
                  moving = true;
                } else {
                  frame = baseFrame;
                  onEvent(0, -1);
                  inPlace = false;
                }
              }
              break;
            }
            
            case 3: {
              int elapsedTicks = this.elapsedTicks();
              // priority lets one Spinner spawn per idle event, once more than 3 timer ticks have
              // passed.
              if (priority && elapsedTicks > 3) {
                game.game.spawner.addSprite(new Spinner(this));
                priority = false;
              }
                frame = baseFrame;
              if (elapsedTicks >= 4) {
                frame = baseFrame + 3;
              }
              // moving is cleared before the idle event because onEvent ignores events while
              // moving.
              if (elapsedTicks >= 8) {
                frame = baseFrame + 1;
                moving = false;
                onEvent(0, -1);
              }
                break;
            }
        }
        this.updateScreenBounds();
    }
    
    public final void onEvent(int eventType, int facing) {
      // Events are dropped while a timed action runs, and a negative facing keeps the current
      // facing.
      if (moving) return;
      if (facing >= 0) {
        this.facing = facing;
      }
      this.state = eventType;
        switch (this.state) {
            case 0: {// idle
                priority = true;
                this.baseFrame = (this.facing << 2) + 1;
                // setState only resets tick and animTimer; the state field already holds
                // eventType.
                setState(1);
                break;
            }
            case 1: {// moving
                this.baseFrame = (this.facing << 2);
                setState(5);
                break;
            }
            case 3: {
                startTimer( rangedDelay);
                moving = true;
                this.baseFrame = (this.facing << 2);
                break;
            }
        }
      super.onEvent(eventType, facing);
    }

}
