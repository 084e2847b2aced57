/*
 * A base character with stats read from a script, an isometric screen position and a timer counted
 * in sixteenths of a period. It also has a state machine for blinking, dying and respawning.
 * Subclasses supply drawSprite and frame choice and extend update and onEvent, while render layers
 * the behind and over effects around the body. Timed states need startTimer before elapsedTicks is
 * polled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public UiDrawer world;
    public TOB3 game;
    public int screenX;
    public int screenY;
    public int imageIndex;
    public static Image[] images = new Image[3];
    public int kind;
    public int worldX;
    public int worldY;
    public long timestamp;
    public int state = 0;
    public int facing = 3;
    public int frame = 0;
    public int baseFrame = 0;
    public boolean inPlace = false;
    public boolean moving = false;
    public int animTimer;
    public String name;
    public int size;
    public int hpMax;
    public int hpCurrent;
    public int attackDelay;
    public int level;
    public int tick;
    public int rangedDelay;
    public int frameCount;
    public int sightRange;
    public int celebrateTick = 0;
    public int attack;
    public Sprite2 effectBehind = null; // effect drawn behind the character
    public Sprite2 effectOver = null; // effect drawn over the character
    public int speedDiv;
    public int labelOffsetY;
    public int armor;
    public int fps;
    public int tickMillis;
    public int lastState = -1;
    public boolean effectSpawned;
    
    public Sprite(TOB3 game, int kind) {
      this.world = game.renderer;
      this.game = game;
      this.kind = kind;
      this.hpMax = 0;
      size = 10;
    }
    
    public Sprite() {
      
    }
    
    public final void setState(int state) {
      tick = 0;
      if (inPlace) {
        // setState leaves state unchanged and only sets animTimer. In place it is 64/speedDiv.
        // Otherwise state 0 gives 1, and other states give base plus randomInt(base) shifted left
        // by state-1. For size 100, base is 2, and state 5 shifts that sum left by 4.
        animTimer = state == 0 ? 0 : 64 / speedDiv;
      } else {
        if (state == 0) {
          animTimer = 1;
        } else {
          int base = Math.max(1, size / 40);
          animTimer = base + game.randomInt(base);
          animTimer <<= (state - 1);
        }
      }
    }
    
    public final void startTimer(int multiplier) {
      this.timestamp = 0L;
      // Zeroing timestamp makes the next elapsedTicks call record the start. A higher gameSpeed
      // shortens the period: 3000 at speed 1 gives 7500.
      this.tickMillis = ( (multiplier * 5) / (game.gameSpeed + 1) );
    }

    /**
     * Ticks elapsed since startTimer, advancing at most one per call.
     */
    public final int elapsedTicks() {
      if ( timestamp == 0L) {
        timestamp = game.game.elapsedMillis();
        frameCount = 0;
        fps = 0;
        return 0;
      }

      // fps counts sixteenths of tickMillis. With 7500 it rises by one every 468.75 ms, so 2000 ms
      // gives 4. frameCount then follows it by at most one per call.
      fps = (int) ( (game.game.elapsedMillis() - timestamp) << 4) / tickMillis;

      if (fps > frameCount) {
        frameCount++;
      }

      return frameCount;
    }
    
    public final void updateScreenBounds() {
      // Isometric projection: world (100, 40) maps to screen (3900, 70).
      screenX = worldX - worldY + 3840;
      screenY = ((this.worldX + this.worldY)>>1);
    }

    public boolean initStats() {
      // A positive hpMax marks the stats as loaded, so loading is skipped and true is returned;
      // the first load returns false.
      if (this.hpMax > 0) return true;
      
      // Values 0 to 9 of record kind in script 1 are read in order, followed by the name line.
      game.textStore.loadScript(1, 0);
      game.textStore.readValues(kind);
      level = game.textStore.getValue(0);
      hpCurrent = hpMax = game.textStore.getValue(1);
      attack = game.textStore.getValue(2);
      armor = game.textStore.getValue(3);
      speedDiv = game.textStore.getValue(4);
      size = game.textStore.getValue(5);

      attackDelay = game.textStore.getValue(6);
      rangedDelay = game.textStore.getValue(7); // ranged attack timer
      
      labelOffsetY = game.textStore.getValue(8); // top z
      sightRange = game.textStore.getValue(9);
      name = game.textStore.readLine();
      this.timestamp = 0L;
      this.moving = false;
      inPlace = false;
      return false;
    }
    

  public final void resetState() {
    hpCurrent = hpMax;
    pauseTimer = 0;
    this.timestamp = 0L;
    moving = false;
    inPlace = false;
  }
    
  public void unload() {
    
  }
    
  public void drawSprite(Graphics ctx, int x, int y){
    
  }
    
  public int pauseTimer;
  
  public final void render(Graphics ctx, int xOrigin, int yOrigin) {
    int x = screenX - xOrigin;
    int y = screenY - yOrigin;
    if (effectBehind != null) {
      effectBehind.drawWith(ctx, this, x, y - labelOffsetY);
    }
      // A paused sprite draws the static image instead of its frames. Once celebrateTick passes 20
      // it draws only on odd values, so it blinks.
      if (pauseTimer > 0) {
        if (celebrateTick > 20) {
          // blink once past 20 ticks
          if (celebrateTick % 2 == 1) {
            ctx.drawImage(images[imageIndex], x, y, Graphics.BOTTOM| Graphics.HCENTER);
          }
        } else {
          ctx.drawImage(images[imageIndex], x, y, Graphics.BOTTOM| Graphics.HCENTER);
        }
      } else if (frame >= 0) {
        drawSprite(ctx, x, y);
      }
      if (effectOver != null) {
        effectOver.drawWith(ctx, this, x, y - labelOffsetY);
      }
  }
  
  
    
    public void update() {
        tick++;
        // animTimer counts down only on updates where the state matches the previous update.
        if (lastState == state) {
          animTimer--;
        } else {
          lastState = state;
        }
        switch (state) {
            case 0: {// idling
                if (hpCurrent < hpMax) {
                  // regenerate every 16 ticks once the timer has run out
                  if (animTimer < 0 && (animTimer & 0xF) == 0) {
                    hpCurrent += hpMax / 100;
                  }
                }
                break;
            }
            case 9: {// blink, then return to idle
              if ( (tick & 1) == 0) {
                frame = baseFrame;
              } else {
                frame = -1;
              }

              // elapsedTicks rises by at most one per call, so the blink lasts at least ten
              // updates. moving is cleared first so that a subclass that ignores events while
              // moving still takes the idle event.
              if (this.elapsedTicks() > 8) {
                moving = false;
                effectBehind = null;
                onEvent(0, -1);
              }
              break;
            }
            case 10: {// blink with a burst effect, then finish
              if ( (tick & 1) == 0) {
                frame = baseFrame;
              } else {
                frame = -1;
              }
              // effectSpawned stops the burst being recreated during one blink, even after
              // effectOver is cleared.
              if (this.effectOver == null && !effectSpawned) {
                effectSpawned = true;
                this.effectOver = new Burst(this.game);
                effectOver.setRate(10);
                ((Burst)effectOver).setIntensity(( level - game.game.level ));
                if ( this.kind == 0) {
                  ((Burst)effectOver).color = 0xFF00FF;
                }
              }
              
              if (this.elapsedTicks() > 8) {
                moving = false;
                this.state = 14;
                startTimer( 3000);
                // Kind 14 fires trigger 10 instead of loot and respawn. Other kinds respawn at
                // once only when not paused.
                if ( this.kind == 14) {
                  game.game.onTrigger(10, this, 0);
                } else {
                  game.game.spawner.updateLootTables(this);
                  if (this.pauseTimer == 0) {
                    game.game.spawner.respawnSprite(this);
                  }
                }
              }
              break;
            }
            case 12: {
              game.game.spawner.respawnSprite(this);
              break;
            }
            case 14: { // wait, then switch to state 12
              // celebrateTick follows the restarted 3000 timer and also drives the blink in
              // render. Past 30 the sprite moves to state 12, which calls respawnSprite on every
              // update.
              this.celebrateTick = this.elapsedTicks();
                if (celebrateTick > 30) {
                  state = 12;
                }
                break;
            }
        }
    }
    
    public void onEvent(int eventType, int facing) {
      switch (eventType) {
        case 9:
        case 10:
          // Events 9 and 10 restart the timer and set moving so the blink runs its course. Other
          // events do nothing here.
          frame = baseFrame;
          startTimer( 3000);
          this.moving = true;
          this.effectSpawned = false;
          break;
        default:
          break;
      }
    }
    
}
