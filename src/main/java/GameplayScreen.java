/*
 * Runs one play session of a maze game and keeps all of the player's progress: score, level,
 * stage, coins, unlock bits, inventory, six quick slots, spell levels and missions. That progress
 * is written to and read from a RecordStream in a fixed field order. Each frame, onFrame picks a
 * draw routine from the inherited state number, and each routine moves the inherited subState on
 * by one step per call, so loading, menus and effects are spread over many frames. Keys arrive
 * through onTap and onReleaseKey and are routed by the same state, while events from items and
 * sprites come back through onTrigger, which updates missions, the hero and the HUD. The HUD is
 * painted into an off-screen image through hudGraphics, so buildHud must run before any HUD
 * drawing. A clock that can be paused times the item cooldowns.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state and subState fields and the pushState and popState calls used throughout come from
 * UiState: state picks the screen and subState the step within it.
 */
public final class GameplayScreen extends UiState {
    /**
     * Owning MIDlet; shared random generator, resources, panels, sound and the dialog state all go
     * through it.
     */
    public TOB3 midlet;
    public UiDrawer textRenderer;
    /**
     * Its seed field is compared in prepareFloor to decide whether the map has to be rebuilt.
     */
    public MazeGenerator maze;
    /**
     * Started as a Thread in drawFloorLoading when a new map is needed; its counter feeds the
     * loading percentage.
     */
    public TileMap tileMap;
    /**
     * Holds the floor's sprites; visibleSprites and visibleCount are what the world drawing walks.
     */
    public SpriteManager spawner;
    /**
     * Screen point at which the hero is drawn; the camera offset is the hero's screen position
     * minus this anchor.
     */
    public int anchorX;
    /**
     * Passed as width and as last tile row to the tile and sprite drawing calls.
     */
    public int viewWidth;
    public int anchorY;
    public int viewHeight;
    public HeroSprite hero;
    /**
     * Experience total; computeLevel derives level from it with thresholds of 0, 150, 450, 900 and
     * so on.
     */
    public int score;
    /**
     * Used as a divisor in prepareFloor, so it must be at least 1 before a floor is built;
     * startNewGame sets 1 and computeLevel returns at least 1 for a non-negative score.
     */
    public int level;
    /**
     * Current floor number; stages 11 and 12 get special spawns and labels, and it also picks the
     * town script, tile set and map seed.
     */
    public int stage;
    /**
     * Game seed taken from the clock on a new game; together with stage it fixes the map of every
     * floor.
     */
    public int seed;
    /**
     * Flag bits, 32 per word: flag n lives in word n >> 5 at bit n & 31.
     */
    public int[] unlockBits;
    public int coins;
    /**
     * Six quick slots, each packed as item id in bits 0-11, icon index in bits 12-19 and count
     * from bit 20 up; zero means empty.
     */
    public int[] slotItems;
    public Inventory inventory;
    /**
     * Ten values zeroed on a new game and carried through save and load.
     */
    public int[] timers;
    /**
     * One level per spell kind 0-2; raised in drawSpellCast up to 5.
     */
    public int[] spellLevels;
    /**
     * Casts counted since the spell kind last went up a level.
     */
    public int[] spellCasts;
    /**
     * Wall-clock start of the part of playSeconds not yet added; saveState folds it in and
     * restarts it.
     */
    public long sessionStart;
    public int playSeconds;
    /**
     * Vector of Mission objects; setFlag adds at most one per index and onTrigger event 5 removes
     * finished ones.
     */
    public Vector missions;
    /**
     * Which maze spawn entry placeHero uses: 0, 1 or 2, set by changeStage and drawPendingAction.
     */
    public int entryIndex;
    /**
     * Weapon and armour condition on a 0-99 scale, mirrored into the equipped item's count bits
     * and drawn as HUD bars.
     */
    public int weaponCondition;
    public int armorCondition;
    /**
     * Pause clock: pausedTotal sums all finished pauses and pauseStart marks the open one.
     */
    public boolean timerPaused;
    public long pausedTotal;
    public long pauseStart;
    public int drawState;
    /**
     * Current transition panel of a loading or page phase; its draw returns true once the
     * transition has finished.
     */
    public Sprite2 overlay;
    /**
     * Message logs created when a floor finishes loading and set to null on entering a town, which
     * is why event 4 checks for null.
     */
    public MessageLog topLog;
    public MessageLog bottomLog;
    /**
     * Floor-loading time limit; when it passes, the step moves to 10, which refreshes the clip and
     * sets a new limit 10 seconds ahead.
     */
    public long phaseDeadline;
    /**
     * Time of the last updateTick, used to pace frames; zero means no frame has been paced yet.
     */
    public long lastTickTime;
    /**
     * Target frame length in milliseconds for each midlet.gameSpeed value 0-4; 200 ms is 5 frames
     * a second and 40 ms is 25.
     */
    public int[] frameMillis;
    public Sprite2 transition;
    /**
     * Town-page subState at the end of the last drawTownPage call; -1 means a key has already
     * queued a change, and later keys are ignored until a frame has handled it.
     */
    public int lastPhase;
    /**
     * Non-null only while a town is loaded, so several methods test it to tell town from floor.
     */
    public TextLoader townData;
    /**
     * pageIndex may step one past either end; drawTownPage wraps it into 0 .. pageCount-1.
     */
    public int pageIndex;
    public int pageCount;
    /**
     * Backdrop value read from the town script; drawFullScreen clamps it to 0 or 3.
     */
    public int backdrop;
    public PageEntry[] pageEntries;
    public String pageTitle;
    /**
     * Shop stock rolled each time the town finishes loading; item menu modes 3 and 4 show stockA
     * and stockB.
     */
    public Inventory stockA;
    public Inventory stockB;
    /**
     * Created once when first needed and then kept, so its images load only once.
     */
    public RingMenu ringMenu;
    public ItemGridPanel gridPanel;
    /**
     * Static flag telling the item menu to repaint its whole grid on the next frame; drawItemMenu
     * clears it whenever it repaints.
     */
    public static boolean needsRedraw = false;
    public Minimap minimap;
    /**
     * Off-screen HUD strip, contentWidth wide and 34 high, drawn under the play area by drawHud.
     */
    public Image hudImage;
    public Image hudFrame;
    public Image barFill;
    public Image numberSheet;
    public Image cooldownIcon;
    public Image slotFrame;
    public Graphics hudGraphics;
    /**
     * Start time per cooldown group, on the elapsedMillis clock; zero lets the first use through
     * at once.
     */
    public long[] cooldownStart;
    /**
     * Cooldown length per group 0-3: 1, 2, 5 and 10 seconds.
     */
    public int[] cooldownLength;
    /**
     * Per quick slot, the cell of numberSheet drawn in the slot's top-left corner.
     */
    public static final int[] slotFrameIndex = {11, 0, 12, 1, 7, 9};
    /**
     * Health gauge height currently shown, 0-16; drawTopBar moves it one step per call toward the
     * real value.
     */
    public int displayedBar;
    /**
     * End of the health gauge's wave animation; gauge redraws stop one second after it.
     */
    public long barAnimEnd;

    /**
     * Maze must exist before tileMap, which takes it, and spawner takes this object itself;
     * textRenderer is taken from the midlet, so its renderer must already be set.
     */
    public GameplayScreen(final TOB3 midlet) {
        this.anchorX = 88;
        this.anchorY = 108;
        this.unlockBits = new int[15];
        this.slotItems = new int[6];
        this.inventory = new Inventory();
        this.timers = new int[10];
        this.spellLevels = new int[3];
        this.spellCasts = new int[3];
        this.missions = new Vector();
        this.weaponCondition = 0;
        this.armorCondition = 0;
        this.timerPaused = false;
        this.pausedTotal = 0L;
        this.pauseStart = 0L;
        this.drawState = 0;
        this.lastTickTime = 0L;
        this.frameMillis = new int[]{200, 100, 66, 50, 40};
        this.lastPhase = 0;
        this.townData = null;
        this.ringMenu = null;
        this.gridPanel = null;
        this.minimap = null;
        this.hudImage = null;
        this.hudFrame = null;
        this.barFill = null;
        this.numberSheet = null;
        this.cooldownIcon = null;
        this.slotFrame = null;
        this.hudGraphics = null;
        this.cooldownStart = new long[4];
        this.cooldownLength = new int[]{1000, 2000, 5000, 10000};
        this.displayedBar = 0;
        this.barAnimEnd = 0L;
        this.midlet = midlet;
        this.textRenderer = midlet.renderer;
        this.maze = new MazeGenerator(midlet);
        this.tileMap = new TileMap(midlet, this.maze);
        this.hero = new HeroSprite(midlet, 0);
        this.spawner = new SpriteManager(this);
    }

    /**
     * While paused the value stays frozen: with pausedTotal 2000 and a pause begun at 10000 it
     * reads 8000; after resuming at 13000, pausedTotal becomes 5000, and at 13000 it still reads
     * 8000, so the clock carries on without a jump.
     */
    public final long elapsedMillis() {
        if (this.timerPaused) {
            // pauseStart minus pausedTotal is the frozen time at the moment the pause began.
            return this.pauseStart - this.pausedTotal;
        }
        return System.currentTimeMillis() - this.pausedTotal;
    }

    /**
     * Must be paired with resumeTimer; the gap between the two calls is what gets added to
     * pausedTotal.
     */
    public final void pauseTimer() {
        this.timerPaused = true;
        this.pauseStart = System.currentTimeMillis();
    }

    public final void resumeTimer() {
        this.timerPaused = false;
        // Adds the length of the pause just ended, so cooldowns do not run on while the game is
        // paused.
        this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
    }

    /**
     * Drops sprites, town pages, tile images, cached text and missions, but leaves the progress
     * fields alone.
     */
    public final void resetState() {
        this.spawner.resetSprites();
        this.clearPages();
        this.tileMap.clearTileImages();
        this.textRenderer.clearCache();
        this.missions.removeAllElements();
    }

    /**
     * Sets every progress field for a fresh run, then gives the starting items and equips them;
     * playSeconds restarts and sessionStart is taken last.
     */
    public final void startNewGame() {
        // Keeps only the low 32 bits of the current time in milliseconds as the game seed.
        this.seed = (int) Calendar.getInstance().getTime().getTime();
        this.resetState();
        this.stage = 0;
        this.coins = 0;
        this.score = 0;
        this.level = 0;
        this.entryIndex = 0;
        this.clearUnlocks();
        // hpMax is cleared before hero.initStats so that nothing from the previous run is carried
        // into the new stats.
        this.hero.hpMax = 0;
        this.level = 1;
        // With TOB3.cheatEnabled the run starts with 1000 coins and ten of item 400 instead of 300
        // coins and one.
        if (TOB3.cheatEnabled) {
            this.coins = 1000;
        }
        else {
            this.coins = 300;
        }
        int i = 0;
        while (i < this.inventory.slots.length) {
            this.inventory.slots[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.slotItems.length) {
            this.slotItems[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.timers.length) {
            this.timers[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.spellLevels.length) {
            this.spellLevels[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.spellCasts.length) {
            this.spellCasts[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.cooldownStart.length) {
            this.cooldownStart[i] = 0L;
            ++i;
        }
        // Base attack and armour are taken from the fresh stats before any gear is equipped, so
        // level-up gains add to unequipped values.
        this.hero.initStats();
        this.hero.baseAttack = this.hero.attack;
        this.hero.baseArmor = this.hero.armor;
        if (TOB3.cheatEnabled) {
            this.giveItem(1, 99);
            this.giveItem(100, 99);
            this.giveItem(400, 10);
            this.giveItem(402, 10);
            this.giveItem(414, 5);
        }
        else {
            this.giveItem(1, 99);
            this.giveItem(100, 99);
            this.giveItem(400, 1);
            this.giveItem(402, 10);
            this.giveItem(414, 5);
        }
        // Equips whatever sits at inventory indices 0, 1, 3 and 4 after the gifts; equipSlot
        // returns -1 for an empty cell and a negative code for items that cannot be equipped.
        this.equipSlot(0);
        this.equipSlot(1);
        this.equipSlot(3);
        this.equipSlot(4);
        this.playSeconds = 0;
        this.sessionStart = System.currentTimeMillis();
    }

    /**
     * Reads in exactly the order saveState writes; any change to one must be made to the other, or
     * every later field is misread.
     */
    public final void loadState(final RecordStream recordStream) {
        this.hero.loadState(recordStream);
        this.score = recordStream.readInt();
        this.level = recordStream.readInt();
        this.stage = recordStream.readInt();
        this.seed = recordStream.readInt();
        recordStream.readInts(this.unlockBits);
        this.coins = recordStream.readInt();
        recordStream.readInts(this.slotItems);
        this.inventory.loadState(recordStream);
        recordStream.readInts(this.timers);
        recordStream.readInts(this.spellLevels);
        recordStream.readInts(this.spellCasts);
        // The mission count comes first, and each Mission reads its own data from the stream.
        final int missionCount = recordStream.readInt();
        this.missions.removeAllElements();
        int i = 0;
        while (i < missionCount) {
            this.missions.addElement(new Mission(this, recordStream));
            ++i;
        }
        this.playSeconds = recordStream.readInt();
        // Time spent before loading is not counted; play time restarts from now.
        this.sessionStart = System.currentTimeMillis();
        // Inventory.stats must be ready before equipSlot, which reads item values from it.
        Inventory.ensureStats();
        // Re-equips the weapon and armour cells that carry the equipped flag, restoring hero
        // frames and conditions; if none is flagged, findFlagged gives a negative index and
        // equipSlot does nothing.
        this.equipSlot(this.inventory.findFlagged(0));
        this.equipSlot(this.inventory.findFlagged(1));
    }

    /**
     * Returns the total play seconds after adding the time since sessionStart; the sprite entries
     * are written separately by saveTmp.
     */
    public final int saveState(final RecordStream recordStream) {
        this.hero.saveState(recordStream);
        recordStream.writeInt(this.score);
        recordStream.writeInt(this.level);
        recordStream.writeInt(this.stage);
        recordStream.writeInt(this.seed);
        recordStream.writeInts(this.unlockBits);
        recordStream.writeInt(this.coins);
        recordStream.writeInts(this.slotItems);
        this.inventory.saveState(recordStream);
        recordStream.writeInts(this.timers);
        recordStream.writeInts(this.spellLevels);
        recordStream.writeInts(this.spellCasts);
        recordStream.writeInt(this.missions.size());
        final Enumeration<Mission> elements = (Enumeration<Mission>) this.missions.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().save(recordStream);
        }
        // Only whole seconds are added and the remainder is lost: 2.9 seconds since the last save
        // adds 2.
        this.playSeconds += (int) ((System.currentTimeMillis() - this.sessionStart) / 1000L);
        recordStream.writeInt(this.playSeconds);
        this.sessionStart = System.currentTimeMillis();
        return this.playSeconds;
    }

    /**
     * Item menus are states 512-516 for modes 0-4 and spell casts 768-770 for kinds 0-2; any other
     * state, such as the pending confirmations 4096-4100, goes to drawPendingAction.
     */
    @Override
    public final void onFrame(final Graphics graphics) {
        super.onFrame(graphics);
        switch (this.state) {
            case 1: {
                this.midlet.canvas.renderOpeningScene(graphics);
                return;
            }
            case 2: {
                this.drawState = 2;
                this.drawFloorLoading(graphics);
                return;
            }
            case 3: {
                this.drawWorld(graphics, true);
                return;
            }
            case 4: {
                this.drawState = 4;
                this.drawTownLoading(graphics);
                return;
            }
            case 5: {
                this.drawTownPage(graphics);
                return;
            }
            case 7: {
                this.drawCredits(graphics);
                return;
            }
            case 261: {
                this.drawRingMenu(graphics);
                return;
            }
            case 262: {
                this.drawPopup(graphics);
                return;
            }
            case 512: {
                this.drawItemMenu(graphics, 0);
                return;
            }
            case 513: {
                this.drawItemMenu(graphics, 1);
                return;
            }
            case 514: {
                this.drawItemMenu(graphics, 2);
                return;
            }
            case 515: {
                this.drawItemMenu(graphics, 3);
                return;
            }
            case 516: {
                this.drawItemMenu(graphics, 4);
                return;
            }
            case 768: {
                this.drawSpellCast(graphics, 0);
                return;
            }
            case 769: {
                this.drawSpellCast(graphics, 1);
                return;
            }
            case 770: {
                this.drawSpellCast(graphics, 2);
                return;
            }
            default: {
                this.drawPendingAction(graphics);
                return;
            }
        }
    }

    /**
     * Seeds the random generator with the game seed and takes its (stage+1)-th value as the map
     * seed, so each stage has the same map for the whole run. It fills the spawner, then returns
     * true only when the maze had to be rebuilt.
     */
    public final boolean prepareFloor() {
        int mapSeed = 0;
        int mapSize = 800;
        // Reseeding means stage 2 always gets the third value drawn after setSeed(seed).
        this.midlet.random.setSeed(this.seed);
        int i = 0;
        while (i <= this.stage) {
            mapSeed = this.midlet.random.nextInt();
            ++i;
        }
        this.refreshHud();
        final int stage = this.stage;
        // The creature level passed is (stage*3+k)/level with integer division; at stage 4 and
        // level 3 the three groups get 13/3=4, 14/3=4 and 15/3=5.
        if (stage != 11) {
            if (stage != 12) {
                int j = 0;
                while (j < 10) {
                    // Ordinary stages get ten creatures of kind stage+1, five of stage+2 and one
                    // of stage+3.
                    this.spawner.spawnCreature(this.stage + 1, (this.stage * 3 + 1) / this.level);
                    ++j;
                }
                int k = 0;
                while (k < 5) {
                    this.spawner.spawnCreature(this.stage + 2, (this.stage * 3 + 2) / this.level);
                    ++k;
                }
                int l = 0;
                while (l < 1) {
                    this.spawner.spawnCreature(this.stage + 3, (this.stage * 3 + 3) / this.level);
                    ++l;
                }
            }
            else {
                // Stage 12 uses a smaller map and a single creature of kind 14, whose defeat is
                // caught by onTrigger event 10.
                mapSize = 100;
                this.spawner.spawnCreature(14, 0);
            }
        }
        else {
            int j = 0;
            while (j < 9) {
                this.spawner.spawnCreature(this.stage + 1, (this.stage * 3 + 1) / this.level);
                ++j;
            }
            int k = 0;
            while (k < 7) {
                this.spawner.spawnCreature(this.stage + 2, (this.stage * 3 + 2) / this.level);
                ++k;
            }
        }
        // Creatures are spawned before this check, so they are added even when the map is kept; a
        // kept map starts no tile thread.
        if (this.maze.seed == mapSeed) {
            return false;
        }
        this.maze.init(mapSeed, mapSize, 80);
        return true;
    }

    /**
     * Zeroes maze spawn entry 1 on stage 11, and entries 1 and 2 on stage 12; placeHero leaves the
     * hero where it is when the chosen entry is zero.
     */
    public final void removeStairs() {
        switch (this.stage) {
            case 11: {
                this.maze.spawns[1] = 0;
                return;
            }
            case 12: {
                this.maze.spawns[1] = (this.maze.spawns[2] = 0);
                break;
            }
        }
    }

    /**
     * Loads a floor over several frames: step 0 prepares, step 1 shows a percentage until
     * everything is ready, steps 2-4 place the hero, load tiles and wait for sprites, and the end
     * block saves a restore point and switches to play.
     */
    public final void drawFloorLoading(final Graphics graphics) {
        switch (this.subState) {
            // Step 0 runs once, builds the HUD before prepareFloor, because refreshHud draws into
            // hudGraphics, and sets phaseDeadline to zero so the first step-1 frame moves on to
            // step 10 at once.
            case 0: {
                this.subState = 1;
                this.clearPages();
                this.textRenderer.clearCache();
                this.midlet.fillBackground(graphics, 0);
                this.buildHud();
                this.midlet.sound.stop();
                this.overlay = new Ring(this.midlet);
                this.overlay.setBounds(graphics, this.midlet.centerX - 21, this.midlet.centerY - 40, 40, 40);
                this.overlay.setRate(10);
                this.midlet.setClipToRegion(this.overlay);
                this.hero.initStats();
                // The first three sprite images are loaded only once, while slot 0 is still empty.
                if (Sprite.images[0] == null) {
                    this.midlet.resources.openArchive("imgFO");
                    int i = 0;
                    while (i < 3) {
                        Sprite.images[i] = this.midlet.resources.loadImage(i);
                        ++i;
                    }
                }
                // The tile thread starts only for a new map; a kept map keeps its tiles.
                if (this.prepareFloor()) {
                    new Thread(this.tileMap).start();
                }
                this.phaseDeadline = 0L;
                break;
            }
            // Step 10 sets a new ten-second limit and clip, then falls through to step 1 in the
            // same frame.
            case 10: {
                this.phaseDeadline = System.currentTimeMillis() + 10000L;
                this.midlet.setClipToRegion(this.overlay);
                this.subState = 1;
            }
            // falls through into the loading phase
            case 1: {
                // Once the limit has passed, the clip is refreshed through step 10 on the next
                // frame.
                if (this.phaseDeadline < System.currentTimeMillis()) {
                    this.subState = 10;
                    this.midlet.updateClip(false);
                }
                this.overlay.draw(graphics);
                // Maze building gives up to 10 points, tiles up to 40 once counter reaches 120,
                // and hero frames up to 50; for example, a finished maze, counter 60 and half the
                // frames give 10+20+25=55.
                int percent = this.maze.placed * 10 / this.maze.steps + this.tileMap.counter * 40 / 120;
                if (HeroSprite.frames != null) {
                    percent += HeroSprite.loadIndex * 50 / HeroSprite.frames.length;
                }
                this.textRenderer.drawText(graphics, new StringBuffer(String.valueOf(percent)).append("%").toString(), this.midlet.centerX, this.midlet.centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
                // loadStep is evaluated first, so hero loading moves on every frame, even while
                // the percentage is still below 100.
                if (this.hero.loadStep(0) && percent >= 100) {
                    this.overlay.paintImage(graphics, true);
                    this.subState = 2;
                    // Replaces the small ring with a full-screen effect for the rest of the load.
                    this.overlay = new BarEffectPanel(this.midlet);
                    this.overlay.setBounds(graphics, -this.midlet.offsetX, -this.midlet.offsetY, this.midlet.canvasWidth, this.midlet.fullHeight);
                    this.overlay.setRate(10);
                    this.midlet.setClipToRegion(this.overlay);
                    System.gc();
                }
                return;
            }
            // The random generator is reseeded from the clock after the hero is placed, so events
            // on the floor are not tied to the map seed.
            case 2: {
                this.midlet.fillBackground(graphics, 0);
                this.placeHero();
                this.midlet.random.setSeed(System.currentTimeMillis());
                this.spawner.updateAll();
                ++this.subState;
                break;
            }
            case 3: {
                // Tile set index is (stage+1)/7: stages 0-5 use 0, stages 6-12 use 1 and stages 13
                // and up use 2.
                if (this.tileMap.loadTileSet((this.stage + 1) / 7)) {
                    ++this.subState;
                }
                break;
            }
            // Step 4 waits for all sprites to finish.
            case 4: {
                if (this.spawner.allFinished()) {
                    ++this.subState;
                }
                break;
            }
        }
        // Reached by every step except 1. The transition may finish before the sprites do, so the
        // loop waits for them before anything uses them.
        if (this.overlay.draw(graphics) && this.subState >= 4) {
            // waits until every sprite has finished loading
            while (!this.spawner.allFinished()) {
            }
            this.midlet.fillBackground(graphics, 0);
            // The restore point written here is what drawPendingAction reloads after a 4099
            // confirmation.
            this.saveTmp();
            System.gc();
            this.topLog = new MessageLog(this.midlet, true);
            this.bottomLog = new MessageLog(this.midlet, false);
            this.midlet.updateClip(false);
            // On the first floor ever entered, flag 345 is still clear, so the world is drawn
            // once, the flag is set and an opening dialog is pushed over play.
            if (!this.isUnlocked(345)) {
                this.drawWorld(graphics, true);
                this.setFlag(345, true);
                this.midlet.textStore.loadScript(1, 4);
                this.midlet.selectedOption = 90;
                this.midlet.pushState(65540);
            }
            // From here on, onFrame draws the floor with drawWorld.
            this.state = 3;
            this.midlet.playTrack(GameConstants.CUE_GAMEPLAY, true);
        }
    }

    /**
     * Writes the progress fields and then the sprite entries to record "tmpSave"; nothing is
     * written if the record cannot be opened.
     */
    public final void saveTmp() {
        final RecordStream recordStream = new RecordStream();
        if (recordStream.open("tmpSave", true)) {
            this.saveState(recordStream);
            this.spawner.saveEntries(recordStream);
            recordStream.close();
        }
    }

    /**
     * Reads back in the same order saveTmp wrote; entryIndex is not stored, so placeHero puts the
     * hero at the spawn from the current entryIndex.
     */
    public final void loadTmp() {
        final RecordStream recordStream = new RecordStream();
        if (recordStream.open("tmpSave", false)) {
            this.loadState(recordStream);
            this.spawner.loadEntries(recordStream);
            recordStream.close();
            // The hero is placed after the sprites are read.
            this.placeHero();
        }
    }

    /**
     * The HUD is drawn first and the clip is set afterwards to the area above the 34-pixel HUD, so
     * tiles and sprites cannot cover it; update=false redraws without moving sprites or pacing the
     * frame.
     */
    public final void drawWorld(final Graphics graphics, final boolean update) {
        if (update) {
            this.spawner.collectNearby();
            this.updateTick();
        }
        // Tile and sprite drawing take this offset to turn world positions into screen positions,
        // keeping the hero at the anchor.
        final int offsetX = this.hero.screenX - this.anchorX;
        final int offsetY = this.hero.screenY - this.anchorY;
        this.drawHud(graphics);
        graphics.setClip(0, 0, TOB3.designWidth, this.midlet.contentHeight - 34);
        this.tileMap.drawTileRows(graphics, offsetX, offsetY, this.viewWidth, this.viewHeight);
        this.drawSpriteLayer(graphics, offsetX, offsetY, this.viewWidth, this.viewHeight);
        this.topLog.drawMessages(graphics, this.midlet.centerX, 36);
        this.bottomLog.drawMessages(graphics, 0, this.midlet.contentHeight - 34);
        // The top bar appears only during normal play, not when this is called to redraw behind a
        // dialog.
        if (this.state == 3) {
            this.textRenderer.drawTopBar(graphics, 0, this.midlet.fullHeight - 7 - 34, this.midlet.contentWidth);
        }
    }

    /**
     * Keeps frames at the speed's target length: at gameSpeed 2 (66 ms), if 20 ms have passed
     * since the last tick, it asks for a 46 ms sleep; the first call, or a frame already longer
     * than the target, sleeps not at all.
     */
    public final void updateTick() {
        if (this.lastTickTime != 0L) {
            final int elapsed = (int)(System.currentTimeMillis() - this.lastTickTime);
            // elapsed > 0 skips the sleep when the clock reads the same time or runs backwards.
            if (elapsed > 0 && this.frameMillis[this.midlet.gameSpeed] > elapsed) {
                this.midlet.panel.sleep(this.frameMillis[this.midlet.gameSpeed] - elapsed);
            }
        }
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Plays the effect of spell kind 0-2 in three steps: create and place it, draw it until it
     * ends, then apply it, count the cast and return to the previous state.
     */
    public final void drawSpellCast(final Graphics graphics, final int kind) {
        switch (this.subState) {
            case 0: {
                switch (kind) {
                    case 0: {
                        this.transition = new RayBurst(this.midlet);
                        break;
                    }
                    case 1: {
                        this.transition = new BurstAnimation(this.midlet);
                        break;
                    }
                    case 2: {
                        this.transition = new SparkleEffect(this.midlet);
                        break;
                    }
                }
                ++this.subState;
                this.midlet.fillBackground(graphics, 0);
                this.drawHud(graphics);
                // The effect box, 65 pixels square, is centred above the hero's anchor point.
                this.transition.setBounds(graphics, this.anchorX - 32, this.anchorY - 50, 65, 65);
                this.transition.setRate(10);
                return;
            }
            // The clip keeps the effect above the HUD while the background is cleared each frame.
            case 1: {
                graphics.setClip(0, 0, TOB3.designWidth, this.midlet.contentHeight - 34);
                this.midlet.fillBackground(graphics, 0);
                if (this.transition.draw(graphics)) {
                    ++this.subState;
                    return;
                }
                break;
            }
            // Step 2: the effect is applied only once the animation has ended.
            default: {
                this.spawner.applyEffect(this.hero, kind);
                ++this.spellCasts[kind];
                // A level rises when casts exceed 8 << level: at level 1 the 17th cast lifts it to
                // 2 and the count restarts. At level 5 the count still restarts after 256 casts,
                // but the level stays.
                if (8 << this.spellLevels[kind] < this.spellCasts[kind]) {
                    if (this.spellLevels[kind] < 5) {
                        ++this.spellLevels[kind];
                    }
                    this.spellCasts[kind] = 0;
                }
                this.transition = null;
                this.popState();
                break;
            }
        }
    }

    /**
     * Draws the visible sprites with the same camera offset as drawWorld, but with no tile rows
     * between them.
     */
    public final void drawSprites(final Graphics graphics) {
        int i = 0;
        while (i < this.spawner.visibleCount) {
            this.spawner.visibleSprites[i].render(graphics, this.hero.screenX - this.anchorX, this.hero.screenY - this.anchorY);
            ++i;
        }
    }

    /**
     * Loads a town: step 0 frees floor resources, reads the pages once and starts a ripple effect,
     * steps 1-2 play it, and step 3 rolls the shop stock and switches to the town page.
     */
    public final void drawTownLoading(final Graphics graphics) {
        switch (this.subState) {
            case 0: {
                this.gridPanel = null;
                this.tileMap.clearTileImages();
                this.spawner.resetSprites();
                this.textRenderer.clearCache();
                System.gc();
                this.buildHud();
                this.refreshHud();
                // Pages are read only when no town is loaded, and buildPages must set backdrop
                // before RippleEffect below reads it.
                if (this.townData == null) {
                    this.townData = new TextLoader();
                    this.townData.loadScript(3, this.stage);
                    this.pageIndex = 0;
                    this.buildPages();
                }
                // The effect covers the whole canvas, so it starts at minus the canvas offset.
                this.overlay = new RippleEffect(this.midlet, this.backdrop);
                this.overlay.setBounds(graphics, -this.midlet.offsetX, -this.midlet.offsetY, this.midlet.canvasWidth, this.midlet.fullHeight);
                this.overlay.setRate(10);
                this.midlet.setClipToRegion(this.overlay);
                ++this.subState;
                return;
            }
            case 1: {
                this.midlet.fillBackground(graphics, 0);
                this.subState = 2;
            }
            // falls through
            case 2: {
                if (this.overlay.draw(graphics)) {
                    this.subState = 3;
                    return;
                }
                break;
            }
            // Step 3 rolls each stock from its own loot section of the town script.
            case 3: {
                this.stockA = new Inventory();
                this.stockB = new Inventory();
                final LootTable lootTable = new LootTable(this.midlet, -1);
                // Section 100 feeds stockA and section 101 feeds stockB.
                this.townData.readValues(100);
                lootTable.readEntries(this.townData);
                int i = 0;
                // stockA gets 10+2*stage rolls and stockB 20+4*stage; at stage 2 that is 14 and
                // 28. Equal results add to the same item through addAmount.
                while (i < 10 + this.stage * 2) {
                    this.stockA.addAmount(lootTable.rollDrop(), 1);
                    ++i;
                }
                this.townData.readValues(101);
                lootTable.readEntries(this.townData);
                int j = 0;
                while (j < 20 + this.stage * 4) {
                    this.stockB.addAmount(lootTable.rollDrop(), 1);
                    ++j;
                }
                // Setting the logs to null marks that no floor is shown; event 4 then skips its
                // log message.
                this.bottomLog = (this.topLog = null);
                this.state = 5;
                this.midlet.updateClip(false);
                // Entering a town restores full health.
                this.hero.hpCurrent = this.hero.hpMax;
                break;
            }
        }
    }

    /**
     * Shows a progress panel until it ends, then returns to the menu music and main-menu state,
     * clears the session and opens dialog 1.
     */
    public final void drawCredits(final Graphics graphics) {
        switch (this.subState) {
            case 0: {
                this.overlay = new ProgressPanel(this.midlet);
                this.overlay.setBounds(graphics, -this.midlet.offsetX, -this.midlet.offsetY, this.midlet.canvasWidth, this.midlet.fullHeight);
                ++this.subState;
                return;
            }
            case 1: {
                if (this.overlay.draw(graphics)) {
                    ++this.subState;
                    return;
                }
                break;
            }
            // Step 2 runs once the panel is done; resetState clears missions and town data, but
            // not the progress fields.
            case 2: {
                this.midlet.fillBackground(graphics, 0);
                this.midlet.playTrack(GameConstants.CUE_MENU, true);
                this.midlet.state = 2457;
                this.resetState();
                this.midlet.startDialog(1);
                break;
            }
        }
    }

    /**
     * Town page loop: step 0 starts the music and cursor ring, step 2 wraps the page and places
     * the ring at that page's entry, step 1 idles and redraws, and step 3 opens the dialog for the
     * page.
     */
    public final void drawTownPage(final Graphics graphics) {
        switch (this.subState) {
            // Step 0 falls through to step 2, so a new visit places the cursor in the same frame.
            case 0: {
                this.midlet.playTrack(GameConstants.CUE_MENU, true);
                this.overlay = new Ring(this.midlet);
                ((Ring) this.overlay).pulsing = true;
                this.drawFullScreen(graphics);
            }
            // falls through
            case 2: {
                // Wraps one step past either end: with 5 pages, -1 becomes 4 and 5 becomes 0.
                this.pageIndex = (this.pageIndex + this.pageCount) % this.pageCount;
                // When the step changed since the last frame the whole screen is repainted;
                // otherwise only the label bar is.
                if (this.subState != this.lastPhase) {
                    this.drawFullScreen(graphics);
                }
                else {
                    this.drawTopLabel(graphics);
                }
                // The ring sits at the entry's offset from a point 50 pixels left of centre and 94
                // above the bottom, moved up and left by 12 so that its 24-pixel box centres on
                // that point.
                this.overlay.setBounds(graphics, this.midlet.centerX - 50 + this.pageEntries[this.pageIndex].offsetX - 12, this.midlet.fullHeight - 34 - 60 + this.pageEntries[this.pageIndex].offsetY - 12, 24, 24);
                this.overlay.setRate(10);
                this.subState = 1;
                break;
            }
            case 1: {
                this.overlay.draw(graphics);
                this.drawHud(graphics);
                this.textRenderer.drawTopBar(graphics, 0, this.midlet.fullHeight - 7 - 34, this.midlet.contentWidth);
                break;
            }
            // Step 3 is set by the select key; after the dialog the loop starts again from step 0.
            case 3: {
                this.midlet.startDialog(this.pageEntries[this.pageIndex].target);
                this.subState = 0;
                break;
            }
        }
        // Recording the step here lets the next frame see whether it changed; it also overwrites
        // the -1 set by onGameKey.
        this.lastPhase = this.subState;
    }

    /**
     * Clamps backdrop to 0 or 3 in the field itself, then draws image set 3 or 6: backdrop 1 gives
     * set 3 and backdrop 5 gives set 6.
     */
    public final void drawFullScreen(final Graphics graphics) {
        if (this.backdrop >= 3) {
            this.backdrop = 3;
        }
        else {
            this.backdrop = 0;
        }
        this.drawBackdrop(graphics, 3 + this.backdrop);
        this.drawTopLabel(graphics);
        this.drawHud(graphics);
    }

    /**
     * Setting townData to null is also how the rest of the class learns that no town is loaded;
     * entries are set to null one by one before the array is dropped.
     */
    public final void clearPages() {
        this.townData = null;
        this.textRenderer.clearCache();
        if (this.pageEntries != null) {
            int i = 0;
            while (i < this.pageEntries.length) {
                this.pageEntries[i] = null;
                ++i;
            }
        }
        this.pageEntries = null;
        this.pageTitle = null;
        this.stockB = (this.stockA = null);
        System.gc();
    }

    /**
     * Clears the canvas to black and lays images 0-3 of the set rightward from centre and images
     * 4-7 leftward, in 16-pixel steps, all resting on the top of the HUD.
     */
    public final void drawBackdrop(final Graphics graphics, final int imageSet) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.midlet.canvasWidth, this.midlet.fullHeight);
        for (int i = 0; i < 4; ++i) {
            this.textRenderer.drawKeyedImage(graphics, imageSet, i, this.midlet.centerX + i * 16, this.midlet.fullHeight - 34, Graphics.BOTTOM | Graphics.LEFT);
            this.textRenderer.drawKeyedImage(graphics, imageSet, i + 4, this.midlet.centerX - i * 16, this.midlet.fullHeight - 34, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Reads section 10 for the page count, backdrop and title, then sections 0 .. count-1 for each
     * page. Each label is read with readLine right after its section's values, so the order of
     * these calls matters.
     */
    public final void buildPages() {
        this.townData.readValues(10);
        this.pageCount = this.townData.getValue(0);
        this.backdrop = this.townData.getValue(1);
        this.pageTitle = this.townData.readLine();
        this.pageEntries = new PageEntry[this.pageCount];
        int i = 0;
        while (i < this.pageCount) {
            // Each page section gives cursor x and y offsets and the dialog number opened by the
            // select key.
            this.townData.readValues(i);
            this.pageEntries[i] = new PageEntry();
            this.pageEntries[i].offsetX = this.townData.getValue(0);
            this.pageEntries[i].offsetY = this.townData.getValue(1);
            this.pageEntries[i].target = this.townData.getValue(2);
            this.pageEntries[i].label = this.townData.readLine();
            ++i;
        }
    }

    /**
     * Draws the 32-pixel label bar: the place name at the left and the current page label at the
     * right, white on no background.
     */
    public final void drawTopLabel(final Graphics graphics) {
        this.midlet.panel.drawFrame(graphics, 0, 0, this.midlet.contentWidth, 32);
        this.textRenderer.setColors(16777215, -1);
        // Stage 11 shows texts[0] alone with no town title, and its special page is index 3 rather
        // than 4.
        if (this.stage == 11) {
            final String string = this.midlet.texts[0];
            this.textRenderer.drawText(graphics, string, 10, 7, Graphics.TOP | Graphics.LEFT);
            // The special page gets "(texts[53] stage+1)" after its label: on stage 4 and page 4
            // that is label + "(" + texts[53] + "5)".
            if (this.pageIndex == 3) {
                this.textRenderer.drawText(graphics, new StringBuffer(String.valueOf(this.pageEntries[this.pageIndex].label)).append("(").append(this.midlet.texts[53]).append(this.stage + 1).append(")").toString(), this.midlet.contentWidth - 10, 17, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            this.textRenderer.drawText(graphics, this.pageEntries[this.pageIndex].label, this.midlet.contentWidth - 10, 17, Graphics.TOP | Graphics.RIGHT);
        }
        else {
            final String string = new StringBuffer(String.valueOf(this.pageTitle)).append(" ").append(this.midlet.texts[0]).toString();
            this.textRenderer.drawText(graphics, string, 10, 7, Graphics.TOP | Graphics.LEFT);
            if (this.pageIndex == 4) {
                this.textRenderer.drawText(graphics, new StringBuffer(String.valueOf(this.pageEntries[this.pageIndex].label)).append("(").append(this.midlet.texts[53]).append(this.stage + 1).append(")").toString(), this.midlet.contentWidth - 10, 17, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            this.textRenderer.drawText(graphics, this.pageEntries[this.pageIndex].label, this.midlet.contentWidth - 10, 17, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The 90x105 frame around the anchor is redrawn on every call; step 0 prepares the menu, step
     * 1 draws it and step 2 acts on the chosen slot.
     */
    public final void drawRingMenu(final Graphics graphics) {
        this.midlet.panel.drawFrame(graphics, this.anchorX - 45, this.anchorY - 52, 90, 105);
        switch (this.subState) {
            case 0: {
                // The ring menu is created and its images loaded only the first time.
                if (this.ringMenu == null) {
                    this.ringMenu = new RingMenu(this.midlet);
                    this.ringMenu.loadImages();
                }
                // A town gets three slots, the floor four.
                this.ringMenu.slotCount = ((this.townData != null) ? 3 : 4);
                this.ringMenu.setBounds(graphics, this.anchorX - 36, this.anchorY - 37 - 4, 72, 74);
                ++this.subState;
                return;
            }
            // The text area is placed just to the right of the frame for the widgets and arrows.
            case 1: {
                this.textRenderer.setBounds(this.anchorX - 45 + 90, this.anchorY - 52, 90, 105);
                this.ringMenu.draw(graphics);
                this.midlet.widgets.drawVisible(graphics, this.textRenderer);
                this.textRenderer.drawArrows(graphics, this.midlet.widgets.flags);
                return;
            }
            case 2: {
                // The menu is popped before the choice is acted on, so the state pushed next sits
                // where the ring menu was.
                this.popState();
                switch (this.ringMenu.getSlotIndex()) {
                    case 0: {
                        this.pushState(512);
                        break;
                    }
                    case 1: {
                        this.midlet.pushState(65537);
                        break;
                    }
                    case 2: {
                        this.midlet.showStatus();
                        break;
                    }
                    case 3: {
                        this.pushState(262);
                        break;
                    }
                }
                break;
            }
        }
        // Step 999, set from outside, closes the menu without a choice.
        if (this.subState == 999) {
            this.popState();
        }
        // Runs on every call, after whichever step ran.
        this.ringMenu.paintImage(graphics, true);
    }

    /**
     * Item menu: mode 0 is the inventory from the ring menu, modes 1 and 2 show the inventory for
     * trading, and modes 3 and 4 show stockA and stockB. Step 0 builds the panel, step 1 idles,
     * step 2 builds the action list, step 3 acts on the choice, steps 4-7 handle confirmations and
     * quantities, and step 99 repaints.
     */
    public final void drawItemMenu(final Graphics graphics, final int mode) {
        switch (this.subState) {
            case 0: {
                // The title is texts[1+mode]; mode % 5 leaves 0-4 unchanged.
                switch (mode) {
                    case 0:
                    case 1:
                    case 2: {
                        this.gridPanel = new ItemGridPanel(this, this.midlet.texts[1 + mode % 5], this.inventory);
                        break;
                    }
                    case 3: {
                        this.gridPanel = new ItemGridPanel(this, this.midlet.texts[1 + mode % 5], this.stockA);
                        break;
                    }
                    case 4: {
                        this.gridPanel = new ItemGridPanel(this, this.midlet.texts[1 + mode % 5], this.stockB);
                        break;
                    }
                }
                // Modes other than 0 repaint the town screen behind the panel.
                if (mode != 0) {
                    this.drawFullScreen(graphics);
                }
                this.gridPanel.setBounds(graphics, this.midlet.centerX - 57, this.midlet.centerY - 64, 115, 128);
                ++this.subState;
                GameplayScreen.needsRedraw = false;
                return;
            }
            // Step 1 repaints the whole grid only when needsRedraw is set, then draws the panel's
            // changing parts.
            case 1: {
                if (GameplayScreen.needsRedraw) {
                    GameplayScreen.needsRedraw = false;
                    this.gridPanel.drawAll(graphics);
                }
                this.textRenderer.setBounds(this.midlet.centerX - 64 + 128, this.midlet.centerY - 64, 128, 128);
                this.textRenderer.drawArrows(graphics, 255);
                this.gridPanel.draw(graphics);
                return;
            }
            // Step 2 returns to step 1 for an empty cell; otherwise it decodes the item and fills
            // the list menu.
            case 2: {
                this.subState = 1;
                final int item = this.gridPanel.itemIds[this.gridPanel.selectedIndex];
                if (item == 0) {
                    return;
                }
                // Group is id/100, count comes from bits 20-27, limits holds the group's allowed
                // actions and bit 28 marks the item as equipped.
                final int group = (item & 0xFFF) / 100;
                final int count = item >> 20 & 0xFF;
                final int limits = Inventory.slotLimits[group];
                final boolean equipped = (item & 0x10000000) > 0;
                this.subState = 3;
                this.midlet.openListMenu();
                // The grid has 6 columns of 19 by 20 pixels: columns 0-2 open the menu to the
                // right and 3-5 to the left. For cell 10 (column 4, row 1), posX = 76 + x - 56.
                if (this.gridPanel.selectedIndex % 6 > 2) {
                    this.midlet.menuList.posX = this.gridPanel.selectedIndex % 6 * 19 + this.gridPanel.x - 56;
                }
                else {
                    this.midlet.menuList.posX = this.gridPanel.selectedIndex % 6 * 19 + this.gridPanel.x + 20;
                }
                this.midlet.menuList.posY = this.gridPanel.selectedIndex / 6 * 20 + this.gridPanel.y + 16;
                // Result 8 is the trade action. Mode 1 offers it for groups 0-1 and ids 421 and
                // 422 (0x1A5, 0x1A6), mode 2 for groups above 2 other than those ids, and modes
                // 3-4 offer it under texts[6].
                if ((limits & 0x8) > 0) {
                    switch (mode) {
                        case 1: {
                            if (group <= 1 || (item & 0xFFF) == 0x1A5 || (item & 0xFFF) == 0x1A6) {
                                this.midlet.menuList.addItem(8, this.midlet.texts[7]);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (group > 2 && (item & 0xFFF) != 0x1A5 && (item & 0xFFF) != 0x1A6) {
                                this.midlet.menuList.addItem(8, this.midlet.texts[7]);
                                break;
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            this.midlet.menuList.addItem(8, this.midlet.texts[6]);
                            break;
                        }
                    }
                }
                // Result 32 needs a count below 99, mode 0 or 1 and limits bit 0x20. In mode 0 the
                // player must also hold item 421 for a group-0 item or 422 for a group-1 item.
                if (count < 99 && (mode == 1 || mode == 0) && (limits & 0x20) > 0 && (mode == 1 || (group == 0 && this.gridPanel.slots.sumCount(421) > 0) || (group == 1 && this.gridPanel.slots.sumCount(422) > 0))) {
                    this.midlet.menuList.addItem(32, this.midlet.texts[8]);
                }
                // Result 16, the use action of useItem, is offered only on the plain inventory.
                if (mode == 0 && (limits & 0x10) > 0) {
                    this.midlet.menuList.addItem(16, this.midlet.texts[9]);
                }
                // Results 2 and 4 equip or place in a quick slot; 258 and 260 (256 plus the same
                // bit) undo that when the equipped bit is set.
                if (mode <= 2 && (limits & 0x2) > 0) {
                    this.midlet.menuList.addItem(equipped ? 258 : 2, equipped ? this.midlet.texts[11] : this.midlet.texts[45]);
                }
                if (mode <= 2 && (limits & 0x4) > 0) {
                    this.midlet.menuList.addItem(equipped ? 260 : 4, equipped ? this.midlet.texts[11] : this.midlet.texts[12]);
                }
                // Result 1, the item info, is always offered.
                this.midlet.menuList.addItem(1, this.midlet.texts[10]);
                // Result 0 leads through step 4 to the item being removed, and is offered only in
                // modes 0-2 and not for groups 2 and 3.
                if (mode <= 2 && group != 3 && group != 2) {
                    this.midlet.menuList.addItem(0, this.midlet.texts[13]);
                    return;
                }
                break;
            }
            // Step 3 defaults to 99 so the grid is repainted next frame, unless a result below
            // moves to a confirmation step.
            case 3: {
                this.subState = 99;
                switch (this.midlet.menuResult) {
                    case 0: {
                        this.midlet.enterPanel(30);
                        this.midlet.panelStrings[0] = Inventory.statName(this.gridPanel.selectedItem());
                        this.subState = 4;
                        return;
                    }
                    case 1: {
                        this.midlet.showItemInfo(Inventory.stats, this.gridPanel.selectedItem());
                        return;
                    }
                    case 2: {
                        this.equipSlot(this.gridPanel.selectedIndex);
                        this.gridPanel.drawRow(graphics, this.gridPanel.selectedItem());
                        this.midlet.playTrack(GameConstants.CUE_EQUIP, false);
                        break;
                    }
                    // Result 4 needs a free quick slot; when all six are taken, panel 72 is shown
                    // instead.
                    case 4: {
                        if (this.countEmptySlots() == 0) {
                            this.midlet.enterPanel(72);
                            break;
                        }
                        this.equipSlot(this.gridPanel.selectedIndex);
                        this.gridPanel.drawRow(graphics, this.gridPanel.selectedItem());
                        this.midlet.playTrack(GameConstants.CUE_EQUIP, false);
                        break;
                    }
                    // Step 5 uses menuResult as the quantity and starts it at 1.
                    case 8: {
                        this.subState = 5;
                        this.midlet.menuResult = 1;
                        GameplayScreen.needsRedraw = true;
                        final int sumCount = this.gridPanel.slots.sumCount(this.gridPanel.selectedItem());
                        // Only ids 200 and up with more than one held get a quantity popup, placed
                        // by the same cell arithmetic with a left shift from column 4.
                        if (sumCount > 1 && (this.gridPanel.selectedItem() & 0xFFF) >= 200) {
                            this.midlet.openPopup(sumCount);
                            if (this.gridPanel.selectedIndex % 6 > 3) {
                                this.midlet.popup.posX = this.gridPanel.selectedIndex % 6 * 19 + this.gridPanel.x - 28;
                            }
                            else {
                                this.midlet.popup.posX = this.gridPanel.selectedIndex % 6 * 19 + this.gridPanel.x + 20;
                            }
                            this.midlet.popup.posY = this.gridPanel.selectedIndex / 6 * 20 + this.gridPanel.y + 16;
                            if (GameplayScreen.needsRedraw) {
                                GameplayScreen.needsRedraw = false;
                                this.gridPanel.drawAll(graphics);
                            }
                        }
                        this.gridPanel.draw(graphics);
                        break;
                    }
                    // useItem's return value is ignored here; step 99 repaints whatever changed.
                    case 16: {
                        this.useItem(this.gridPanel.selectedItem());
                        break;
                    }
                    // Mode 1 goes to step 6 with a price of 5 in panel 51; otherwise step 7 asks
                    // to spend one item 421 or 422, chosen as group+421.
                    case 32: {
                        if (mode == 1) {
                            this.midlet.enterPanel(51);
                            this.midlet.panelStrings[0] = Inventory.statName(this.gridPanel.selectedItem());
                            this.midlet.panelValues[0] = 5;
                            this.subState = 6;
                            break;
                        }
                        this.midlet.enterPanel(50);
                        this.midlet.panelStrings[0] = Inventory.statName(this.gridPanel.selectedItem());
                        this.midlet.panelStrings[1] = Inventory.statName((this.gridPanel.selectedItem() & 0xFFF) / 100 + 421);
                        this.subState = 7;
                        break;
                    }
                    // Both undo results go through unequipSlot, which handles equipped gear and
                    // quick slots alike.
                    case 258:
                    case 260: {
                        this.unequipSlot(this.gridPanel.selectedIndex);
                        this.gridPanel.drawRow(graphics, this.gridPanel.selectedItem());
                        break;
                    }
                }
                if (this.subState == 1) {
                    this.refreshHud();
                    this.drawHud(graphics);
                    return;
                }
                break;
            }
            // When confirmed, the item is cleared from the grid's cell, the list is compacted and
            // event 6 tells missions and gear checks it is gone.
            case 4: {
                this.subState = 99;
                if (this.midlet.menuResult == 0) {
                    final int item = this.gridPanel.itemIds[this.gridPanel.selectedIndex];
                    this.gridPanel.itemIds[this.gridPanel.selectedIndex] = 0;
                    this.gridPanel.slots.compact();
                    this.onTrigger(6, null, item);
                    this.subState = 99;
                    return;
                }
                break;
            }
            // Step 5 trades menuResult items at statScaled's price for each: modes 3-4 buy from
            // the stock and the other modes sell from the inventory.
            case 5: {
                this.subState = 1;
                final int itemId = this.gridPanel.selectedItem() & 0xFFF;
                // A request larger than the amount held is dropped, and the menu goes back to step
                // 1.
                if (this.gridPanel.slots.sumCount(itemId) >= this.midlet.menuResult) {
                    final int price = Inventory.statScaled(this.gridPanel.selectedItem());
                    // Buying needs room first, then enough coins. With a price of 30, a quantity
                    // of 3 and 70 coins, panel 40 shows a shortfall of 20.
                    if (mode >= 3) {
                        if (!this.hasRoomFor(itemId)) {
                            this.state = 4100;
                            this.midlet.enterPanel(71);
                            return;
                        }
                        if (this.coins < price * this.midlet.menuResult) {
                            this.midlet.enterPanel(40);
                            this.midlet.panelValues[0] = price * this.midlet.menuResult - this.coins;
                            return;
                        }
                        this.coins -= price * this.midlet.menuResult;
                        this.giveItem(itemId, this.midlet.menuResult);
                    }
                    else {
                        // Selling moves the items into the shop stock for that mode: stockA for
                        // mode 1 and stockB otherwise.
                        this.coins += price * this.midlet.menuResult;
                        if (mode == 1) {
                            this.stockA.addAmount(itemId, this.midlet.menuResult);
                        }
                        else {
                            this.stockB.addAmount(itemId, this.midlet.menuResult);
                        }
                    }
                    // Ids below 200 are cleared from their cell, while larger ids have only the
                    // traded amount removed.
                    if ((itemId & 0xFFF) < 200) {
                        this.gridPanel.slots.clearSlot(this.gridPanel.selectedIndex);
                    }
                    else {
                        this.gridPanel.slots.removeAmount(itemId, this.midlet.menuResult);
                    }
                    // Event 6 is fired only when the items left the player's inventory, which is
                    // the selling case.
                    if (this.gridPanel.slots == this.inventory) {
                        this.onTrigger(6, null, itemId);
                    }
                    this.gridPanel.drawHeader(graphics);
                    this.subState = 99;
                    return;
                }
                return;
            }
            // Step 6 charges 5 coins and calls addCount with 99 on the selected cell; an equipped
            // item is equipped again so that its condition is read from the new count.
            case 6: {
                this.subState = 99;
                if (this.midlet.menuResult == 0) {
                    if (this.coins < 5) {
                        this.midlet.enterPanel(40);
                        this.midlet.panelValues[0] = 5 - this.coins;
                        return;
                    }
                    this.coins -= 5;
                    this.inventory.addCount(this.gridPanel.selectedIndex, 99);
                    // Bit 28 is the equipped flag that equipSlot sets.
                    if ((this.gridPanel.itemIds[this.gridPanel.selectedIndex] & 0x10000000) > 0) {
                        this.equipSlot(this.gridPanel.selectedIndex);
                        return;
                    }
                }
                break;
            }
            // Step 7 calls addCount with 50 on the cell and takes one of item 421 or 422 in
            // return.
            case 7: {
                this.subState = 99;
                if (this.midlet.menuResult == 0) {
                    this.inventory.addCount(this.gridPanel.selectedIndex, 50);
                    this.takeItem((this.gridPanel.selectedItem() & 0xFFF) / 100 + 421, 1);
                    return;
                }
                break;
            }
            // Step 99 repaints grid and HUD and goes back to idle.
            case 99: {
                this.subState = 1;
                this.gridPanel.drawAll(graphics);
                this.refreshHud();
                this.drawHud(graphics);
                return;
            }
            // Any other step closes the menu: the panel is released, the state popped, and the
            // play music resumed if play is showing again.
            default: {
                this.gridPanel = null;
                System.gc();
                this.popState();
                if (this.state == 3) {
                    this.midlet.playTrack(GameConstants.CUE_GAMEPLAY, true);
                }
                break;
            }
        }
    }

    /**
     * Step 0 draws the frame, the text and a black box with three nested outlines, then places the
     * minimap in the box; step 1 draws the minimap each frame; any later step closes it.
     */
    public final void drawPopup(final Graphics graphics) {
        switch (this.subState) {
            case 0: {
                this.midlet.panel.drawFrame(graphics, this.midlet.centerX - 64, this.midlet.centerY - 64, 128, 128);
                // Clears bit value 2 of the widget flags before the popup's widgets are drawn.
                this.midlet.widgets.flags &= 0xFFFFFFFD;
                // The minimap is created once per opening and set to null again on close.
                if (this.minimap == null) {
                    this.minimap = new Minimap(this);
                }
                final int frameX = this.midlet.centerX - 40;
                final int frameY = this.midlet.centerY - 60 + 16;
                graphics.setColor(0);
                graphics.fillRect(frameX, frameY + 20, 81, 81);
                graphics.setColor(1580056);
                graphics.drawRect(frameX + 3, frameY + 3 + 20, 74, 74);
                graphics.setColor(3223593);
                graphics.drawRect(frameX + 1, frameY + 1 + 20, 78, 78);
                graphics.setColor(5393738);
                graphics.drawRect(frameX + 2, frameY + 2 + 20, 76, 76);
                this.midlet.textStore.loadScript(0, 0);
                this.textRenderer.setColors(16777215, -1);
                final RichTextPanel richTextPanel = new RichTextPanel(this.midlet.centerX - 64 + 4 + 2, this.midlet.centerY - 64 + 5, 120, 42, false);
                richTextPanel.setFlags(true, true, false);
                this.midlet.panelValues[0] = this.stage + 1;
                // Text 60 is formatted with the floor number counted from 1.
                richTextPanel.renderFormatted(this.midlet.textStore, 60, this.midlet.panelValues, null);
                richTextPanel.paint(graphics, this.textRenderer);
                // The 72x72 minimap sits 4 pixels inside the 81x81 black box, clear of the
                // outlines.
                this.minimap.setBounds(graphics, frameX + 4, frameY + 4 + 20, 72, 72);
                ++this.subState;
                return;
            }
            // Step 1 is also the only step that onTap forwards keys in.
            case 1: {
                this.textRenderer.setBounds(this.midlet.centerX - 64 + 128, this.midlet.centerY - 64, 128, 128);
                this.minimap.draw(graphics);
                this.midlet.widgets.drawItems(graphics, this.textRenderer);
                return;
            }
            // Steps beyond 1 are set by the minimap's key handling and close the popup.
            default: {
                this.minimap = null;
                this.midlet.updateClip(false);
                this.popState();
                return;
            }
        }
    }

    /**
     * Draws tiles and sprites in depth order: before each sprite, every 16-pixel tile row down to
     * the sprite's row is drawn, so rows further down cover it. This works as a depth sort only
     * when visibleSprites is ordered by screenY; a sprite whose row was already drawn goes on top.
     */
    public final void drawSpriteLayer(final Graphics graphics, final int offsetX, final int offsetY, final int width, final int lastRow) {
        int i = 0;
        int nextRow = 0;
        while (i < this.spawner.visibleCount) {
            final int spriteY = this.spawner.visibleSprites[i].screenY - offsetY;
            if (spriteY > 0 && spriteY < this.midlet.contentHeight) {
                // A sprite at spriteY 50 lies in row 3: rows nextRow to 3 are drawn, then the
                // sprite, and nextRow becomes 4.
                final int stripRow = spriteY >> 4;
                // Sprites above the view (spriteY <= 0) or below it are skipped and draw no rows.
                if (nextRow <= stripRow) {
                    this.tileMap.drawTileRange(graphics, offsetX, offsetY, width, nextRow, stripRow);
                }
                this.spawner.visibleSprites[i].render(graphics, offsetX, offsetY);
                nextRow = stripRow + 1;
            }
            ++i;
        }
        // The rows below the last sprite are drawn down to lastRow.
        if (nextRow <= lastRow) {
            this.tileMap.drawTileRange(graphics, offsetX, offsetY, width, nextRow, lastRow);
        }
    }

    /**
     * Returns early once the HUD image exists. Otherwise it loads the frame, gauge, digits,
     * cooldown and slot images from archive imgUI and paints the black strip with the frame at
     * hudX.
     */
    public final void buildHud() {
        if (this.hudImage != null) {
            return;
        }
        // Only a non-null hudImage stops this method from running again, so everything below
        // happens once per image.
        this.hudImage = Image.createImage(this.midlet.contentWidth, 34);
        this.midlet.resources.openArchive("imgUI");
        this.hudFrame = this.midlet.resources.loadImage(0);
        this.barFill = this.midlet.resources.loadImage(1);
        this.numberSheet = this.midlet.resources.loadImage(2);
        this.cooldownIcon = this.midlet.resources.loadImage(8);
        this.slotFrame = this.midlet.resources.loadImage(9);
        this.midlet.resources.close();
        (this.hudGraphics = this.hudImage.getGraphics()).setColor(0);
        this.hudGraphics.fillRect(0, 0, this.midlet.contentWidth, 34);
        this.hudGraphics.drawImage(this.hudFrame, 0 + this.midlet.hudX, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints every static part of the HUD image: health, level bar, all six slots and both
     * condition bars.
     */
    public final void refreshHud() {
        this.drawTopBar();
        this.drawExperienceBar();
        int i = 0;
        while (i < 6) {
            this.refreshSlot(i);
            ++i;
        }
        // Conditions are taken again from the flagged inventory cells before their bars are drawn.
        this.weaponCondition = this.inventory.countFlagged(0);
        this.armorCondition = this.inventory.countFlagged(1);
        this.drawWeaponBar();
        this.drawArmorBar();
    }

    /**
     * Redraws only the parts that change over time, then copies the whole strip to the bottom of
     * the content area.
     */
    public final void drawHud(final Graphics graphics) {
        this.drawTopBar();
        this.drawSlotIcons();
        this.drawSlotBadges();
        graphics.drawImage(this.hudImage, 0, this.midlet.contentHeight - 34, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Recomputes the level from score and applies the level-up gains once per call in which it
     * rose, whatever the size of the rise. It then redraws the level digits and the 23-pixel
     * progress bar.
     */
    public final void drawExperienceBar() {
        final int hudX = this.midlet.hudX;
        final int previousLevel = this.level;
        // Level must be updated first, because levelProgress below reads it.
        this.level = this.computeLevel();
        // A rise gives +20 hpMax, +4 base attack and +2 base armour; flags 303, 304 and 305 add +2
        // attack, +10 hp, and +1 armour with an attack delay one lower, down to 50.
        if (this.level > previousLevel) {
            this.hero.effectOver = new Burst(this.midlet);
            this.hero.effectOver.setRate(10);
            ((Burst) this.hero.effectOver).color = 127;
            this.hero.hpMax += 20;
            this.hero.baseAttack += 4;
            this.hero.baseArmor += 2;
            if (this.isUnlocked(303)) {
                this.hero.baseAttack += 2;
            }
            if (this.isUnlocked(304)) {
                this.hero.hpMax += 10;
            }
            if (this.isUnlocked(305)) {
                ++this.hero.baseArmor;
                if (this.hero.attackDelay > 50) {
                    --this.hero.attackDelay;
                }
            }
            // Full heal on level-up; syncPosition runs after the stat changes.
            this.hero.hpCurrent = this.hero.hpMax;
            this.hero.syncPosition();
        }
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(hudX + 8, 22, 9, 9);
        this.drawNumber(this.hudGraphics, hudX + 9, 24, this.level);
        // Bar width in pixels, 0-23, from levelProgress.
        final int levelProgress = this.levelProgress(false);
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(hudX + 20, 24, 23, 6);
        this.hudGraphics.setColor(9398352);
        this.hudGraphics.fillRect(hudX + 20, 24, levelProgress, 6);
    }

    /**
     * Maps an item id to a cooldown group: ids below 408 to 1 (2 s), 408-413 to 2 (5 s), 414-419
     * and 423 to 3 (10 s), and 420 up except 423 to 0 (1 s).
     */
    public final int cooldownGroup(final int itemId) {
        if (itemId < 408) {
            return 1;
        }
        if (itemId < 414) {
            return 2;
        }
        if (itemId >= 420 && itemId != 423) {
            return 0;
        }
        return 3;
    }

    /**
     * Stamps the group start on the pausable clock, so every item in the same group shares the
     * cooldown.
     */
    public final void startCooldown(final int itemId) {
        this.cooldownStart[this.cooldownGroup(itemId)] = this.elapsedMillis();
    }

    /**
     * For each filled slot, draws a one-pixel line across the top of the slot whose length is the
     * cooldown progress, in one colour while charging and another once it reaches 18.
     */
    public final void drawSlotIcons() {
        int i = 0;
        while (i < 6) {
            // Slots are 17 pixels apart, starting 22 pixels from the HUD's left edge.
            final int slotOffset = 22 + 17 * i;
            final int slotX = slotOffset + this.midlet.hudX;
            this.hudGraphics.setColor(0);
            this.hudGraphics.fillRect(slotX, 1, 16, 1);
            if (this.slotItems[i] > 0) {
                // Only the 12-bit item id is passed, so the count bits do not affect the cooldown
                // group.
                final int cooldownProgress = this.cooldownProgress(this.slotItems[i] & 0xFFF);
                if (cooldownProgress > 0) {
                    this.hudGraphics.setColor((cooldownProgress < 18) ? 32768 : 65280);
                    this.hudGraphics.fillRect(slotX, 1, cooldownProgress, 1);
                }
            }
            ++i;
        }
    }

    /**
     * Returns 0-18 for how far the item's group cooldown has run: for group 2 (5000 ms), 2500 ms
     * since its start gives 9. useItem needs 18.
     */
    public final int cooldownProgress(final int itemId) {
        // Item 203 always reports 0, so useItem refuses it.
        if (itemId == 203) {
            return 0;
        }
        final int cooldownGroup = this.cooldownGroup(itemId);
        // Multiplying before dividing keeps precision; the long arithmetic keeps the product from
        // overflowing.
        long progress = (this.elapsedMillis() - this.cooldownStart[cooldownGroup]) * 18L / this.cooldownLength[cooldownGroup];
        if (progress > 18L) {
            progress = 18L;
        }
        return (int)progress;
    }

    /**
     * For slots holding ids 200-202, fills a coloured background and draws the matching badge. The
     * colour shifts with the charge and pulses once the charge reaches 99.
     */
    public final void drawSlotBadges() {
        // Phase runs from 0 to 99 and then repeats, once every 800 ms of the pausable clock.
        final int phase = (int)((this.elapsedMillis() >> 3) % 100L);
        for (int i = 0; i < 6; ++i) {
            final int badge = (this.slotItems[i] & 0xFFF) - 200;
            // Badge 0-2 is the id minus 200; other ids give values outside 0-2 and are skipped.
            if (badge >= 0 && badge <= 2) {
                final int slotOffset = 22 + 17 * i;
                final int slotX = slotOffset + this.midlet.hudX;
                final int charge = this.slotItems[i] >> 20 & 0xFF;
                // A full charge of 99 blends by the changing phase, and anything lower blends by
                // the charge itself.
                if (charge == 99) {
                    this.hudGraphics.setColor(this.textRenderer.blendColor(phase, 16767232, 0));
                }
                else {
                    this.hudGraphics.setColor(this.textRenderer.blendColor(charge, 8811008, 16767232));
                }
                this.hudGraphics.fillRect(slotX, 3, 16, 16);
                this.textRenderer.drawKeyedImage(this.hudGraphics, 9, badge, slotX, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clears the slot cell and draws its frame, then for a filled slot its icon, its count when
     * more than one, and its corner glyph.
     */
    public final void refreshSlot(final int slot) {
        final int item = this.slotItems[slot];
        final int slotX = 22 + slot * 17 + this.midlet.hudX;
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(slotX, 3, 16, 16);
        // Slot frame images are 7 pixels apart in slotFrame, one per slot.
        this.textRenderer.drawClippedOffset(this.hudGraphics, this.slotFrame, slot * 7, slotX + 4, 7, 7, 8);
        if (item > 0) {
            final int group = (item & 0xFFF) / 100;
            // The count is read with a 12-bit mask here, while other readers use 8 bits.
            final int count = item >> 20 & 0xFFF;
            // The icon image set is 7+group, and the image within it is taken from bits 12-19.
            this.textRenderer.drawKeyedImage(this.hudGraphics, 7 + group, item >> 12 & 0xFF, slotX, 3, Graphics.TOP | Graphics.LEFT);
            // A count of 1 shows no number.
            if (count > 1) {
                this.hudGraphics.setColor(0);
                this.hudGraphics.fillRect(slotX + 8, 13, 8, 6);
                this.drawNumber(this.hudGraphics, slotX + 8, 14, count);
            }
            if (count > 0) {
                this.hudGraphics.setColor(0);
                // Slot 2 takes its glyph as a 5x5 cell at three times its index, and the other
                // slots as 3x5 tiles.
                if (slot == 2) {
                    this.hudGraphics.fillRect(slotX + 1, 4, 6, 6);
                    this.textRenderer.drawClippedOffset(this.hudGraphics, this.numberSheet, GameplayScreen.slotFrameIndex[slot] * 3, slotX + 1, 4, 5, 5);
                    return;
                }
                this.hudGraphics.fillRect(slotX + 1, 4, 4, 6);
                this.textRenderer.drawClippedTiled(this.hudGraphics, this.numberSheet, GameplayScreen.slotFrameIndex[slot], slotX + 1, 4, 3, 5);
            }
        }
    }

    /**
     * Bar width is 23*condition/100: condition 50 gives 11 pixels, and the maximum of 99 gives 22.
     */
    public final void drawWeaponBar() {
        final int hudX = this.midlet.hudX;
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(hudX + 59, 24, 23, 6);
        this.hudGraphics.setColor(this.textRenderer.blendColor(this.weaponCondition, 16711680, 65280));
        // The colour is blended from the condition between the two end colours.
        this.hudGraphics.fillRect(hudX + 59, 24, 23 * this.weaponCondition / 100, 6);
    }

    public final void drawArmorBar() {
        final int hudX = this.midlet.hudX;
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(hudX + 98, 24, 23, 6);
        this.hudGraphics.setColor(this.textRenderer.blendColor(this.armorCondition, 16711680, 16776960));
        this.hudGraphics.fillRect(hudX + 98, 24, 23 * this.armorCondition / 100, 6);
    }

    /**
     * Animates the 16-step health gauge inside the HUD image. A change in health opens a 2-second
     * wave window, and the gauge moves one step per call; one second after the window ends it
     * stops redrawing.
     */
    public final void drawTopBar() {
        final int hudX = this.midlet.hudX;
        int target = 0;
        int waveShift = 8;
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.hero.hpCurrent > 0) {
            // With 30 of 120 hp the target is 4, and zero or negative hp gives 0 without dividing.
            target = this.hero.hpCurrent * 16 / this.hero.hpMax;
        }
        // Any difference from the shown height restarts the window, so the wave keeps going until
        // the gauge catches up.
        if (target != this.displayedBar) {
            this.barAnimEnd = currentTimeMillis + 2000L;
        }
        // Calls made more than a second after the window ends return before any drawing, which
        // leaves the last gauge in the image.
        if (currentTimeMillis > this.barAnimEnd + 1000L) {
            return;
        }
        // A larger gap keeps a shift of 8; within 4 steps it becomes 9 and within 2 steps 10, so
        // the wave flattens as the gauge settles.
        final int abs = Math.abs(target - this.displayedBar);
        if (abs < 4) {
            waveShift = 9;
        }
        if (abs < 2) {
            waveShift = 10;
        }
        if (target < this.displayedBar) {
            --this.displayedBar;
        }
        if (target > this.displayedBar) {
            ++this.displayedBar;
        }
        this.hudGraphics.setColor(0);
        this.hudGraphics.setClip(hudX + 6, 3, 15, 16);
        // The gauge image is drawn full and the empty part is then painted black over it from the
        // top.
        this.hudGraphics.drawImage(this.barFill, hudX + 6, 3, Graphics.TOP | Graphics.LEFT);
        // During the window each of the 15 columns gets its own black line, whose end rises and
        // falls with a sine of time and column.
        if (currentTimeMillis < this.barAnimEnd) {
            final int wavePhase = (int)(currentTimeMillis >> 1);
            int i = 6;
            while (i < 21) {
                // 20 - displayedBar is the resting top of the fill; the sine term bends it by up
                // to the table value shifted right by waveShift.
                final int lineEnd = 20 - this.displayedBar + (TrigTable.sin(wavePhase + (i << 4)) >> waveShift);
                this.hudGraphics.drawLine(hudX + i, 2, hudX + i, lineEnd - 1);
                ++i;
            }
        }
        else {
            // After the window the empty part is a plain rectangle 16 - displayedBar high.
            this.hudGraphics.fillRect(hudX + 6, 3, 15, 16 - this.displayedBar);
        }
        // The frame is drawn over the gauge to cover its edges, then the clip is reset to the HUD
        // strip.
        this.hudGraphics.drawImage(this.hudFrame, hudX + 0, 0, Graphics.TOP | Graphics.LEFT);
        this.hudGraphics.setClip(hudX + 0, 0, 128, 34);
    }

    /**
     * Draws 0-99 with 3x5 digit tiles 4 pixels apart: 42 draws 4 at x and 2 at x+4, 7 draws a
     * single 7 at x+2 to centre it, and any value above 99 draws tile 10 twice.
     */
    public final void drawNumber(final Graphics graphics, int x, final int y, final int value) {
        // Values above 99 draw tile 10 twice in place of digits.
        if (value > 99) {
            this.textRenderer.drawClippedTiled(graphics, this.numberSheet, 10, x, y, 3, 5);
            this.textRenderer.drawClippedTiled(graphics, this.numberSheet, 10, x + 4, y, 3, 5);
            return;
        }
        if (value > 9) {
            this.textRenderer.drawClippedTiled(graphics, this.numberSheet, value / 10, x, y, 3, 5);
            x += 4;
        }
        else {
            // Single digits move right by half a digit so they stay centred in the two-digit
            // space.
            x += 2;
        }
        this.textRenderer.drawClippedTiled(graphics, this.numberSheet, value % 10, x, y, 3, 5);
    }

    /**
     * Moves the hero to the spawn chosen by entryIndex and sets its facing with onEvent; a zero
     * spawn leaves the hero unchanged.
     */
    public final void placeHero() {
        // A zero spawn entry means the entry is absent, as removeStairs sets it.
        if (this.maze.spawns[this.entryIndex] == 0) {
            return;
        }
        // A spawn packs the tile column in the low 8 bits and the row above them, and << 5 turns
        // tiles into 32-pixel world units: 0x0305 gives x 160 and y 96.
        this.hero.worldX = (this.maze.spawns[this.entryIndex] & 0xFF) << 5;
        this.hero.worldY = this.maze.spawns[this.entryIndex] >> 8 << 5;
        // Entry 0 is offset by (24, 48) with facing 1, while entries 1 and 2 are offset by (48,
        // 24) with facing 0.
        switch (this.entryIndex) {
            case 0: {
                this.hero.worldX += 24;
                this.hero.worldY += 48;
                this.hero.onEvent(0, 1);
                return;
            }
            case 1:
            case 2: {
                this.hero.worldX += 48;
                this.hero.worldY += 24;
                this.hero.onEvent(0, 0);
                break;
            }
        }
    }

    /**
     * Counts how many level thresholds the score has reached. The thresholds are 0, 150, 450, 900,
     * 1500, so level n starts at 150*n*(n-1)/2; score 500 passes 0, 150 and 450 and gives level 3.
     * A non-negative score always gives at least 1.
     */
    public final int computeLevel() {
        int i = 0;
        int threshold = 0;
        int step = 150;
        while (this.score >= threshold) {
            threshold += step;
            step += 150;
            ++i;
        }
        return i;
    }

    /**
     * Progress within the current level, as a percentage or as pixels of the 23-pixel bar. It
     * assumes level already matches score.
     */
    public final int levelProgress(final boolean percent) {
        int base = 0;
        int step = 150;
        int i = 0;
        // After the loop, base is where the level starts and step is its size, 150*level: level 3
        // gives base 450 and step 450.
        while (i < this.level - 1) {
            base += step;
            step += 150;
            ++i;
        }
        // With score 500 at level 3, progress is 50, which is 11 percent or 2 pixels.
        final int progress = this.score - base;
        if (percent) {
            return progress * 100 / step;
        }
        return progress * 23 / step;
    }

    /**
     * Flags below 500 are stored bits; 500-508 are worked out from items, coins and free cells.
     * Flags 507 and 508 also set midlet.dialogSignal when true, and any other flag from 500 up is
     * false.
     */
    public final boolean isUnlocked(final int flag) {
        if (flag < 500) {
            // Bit flag & 31 of word flag >> 5.
            return (this.unlockBits[flag >> 5] & 1 << (flag & 0x1F)) != 0x0;
        }
        switch (flag) {
            // 500 to 503 also accept any of the later items of the range
            case 500: {
                if (this.inventory.sumCount(300) > 0) {
                    return true;
                }
            }
            case 501: {
                if (this.inventory.sumCount(301) > 0) {
                    return true;
                }
            }
            case 502: {
                if (this.inventory.sumCount(302) > 0) {
                    return true;
                }
            }
            case 503: {
                if (this.inventory.sumCount(303) > 0) {
                    return true;
                }
                break;
            }
            // Flags 504, 505 and 506 test for at least 10, 50 and 2 coins.
            case 504: {
                if (this.coins >= 10) {
                    return true;
                }
                break;
            }
            case 505: {
                if (this.coins >= 50) {
                    return true;
                }
                break;
            }
            case 506: {
                if (this.coins >= 2) {
                    return true;
                }
                break;
            }
            // Flag 507 needs an empty inventory cell.
            case 507: {
                if (this.inventory.countEmpty() > 0) {
                    this.midlet.dialogSignal = 1;
                    return true;
                }
                break;
            }
            // Flag 508 is always true and always raises the dialog signal.
            case 508: {
                this.midlet.dialogSignal = 1;
                return true;
            }
        }
        return false;
    }

    public final void clearUnlocks() {
        int i = 0;
        while (i < this.unlockBits.length) {
            this.unlockBits[i] = 0;
            ++i;
        }
    }

    /**
     * Setting a flag below 100 makes sure a mission with that index exists and selects it. Setting
     * a flag from 200 to 299 completes the mission at flag-200 through event 5, before the bit
     * itself changes.
     */
    public final void setFlag(final int flag, final boolean value) {
        if (value) {
            // The duplicate check walks every mission, so one index is never added twice.
            if (flag < 100) {
                boolean found = false;
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    if (elements.nextElement().index == flag) {
                        found = true;
                    }
                }
                if (!found) {
                    this.missions.addElement(new Mission(this, flag));
                }
                this.midlet.selectedOption = flag;
            }
            // Only setting, never clearing, fires event 5.
            if (flag >= 200 && flag < 300) {
                this.onTrigger(5, null, flag);
            }
        }
        // The old value is tested before the bit is written; an actual change sets
        // midlet.hudVisible to false.
        if (value != this.isUnlocked(flag)) {
            this.midlet.hudVisible = false;
        }
        // flag >> 5 selects one of the 15 words, so flags up to 479 fit.
        final int bits = this.unlockBits[flag >> 5];
        int updated;
        if (value) {
            updated = (bits | 1 << (flag & 0x1F));
        }
        else {
            updated = (bits & ~(1 << (flag & 0x1F)));
        }
        this.unlockBits[flag >> 5] = updated;
    }

    /**
     * useItem starts the cooldown itself for ordinary items, but not for spell items 200-202, so
     * the start here covers those; both stamp the same time.
     */
    public final void useSlot(final int slot) {
        final int itemId = this.slotItems[slot] & 0xFFF;
        // Negative results (cooldown running, not held, or no effect) leave the cooldown
        // untouched.
        if (this.useItem(itemId) == 0) {
            this.startCooldown(itemId);
        }
    }

    public final boolean hasSlotItem(final int itemId) {
        int i = 0;
        while (i < this.slotItems.length) {
            if ((this.slotItems[i] & 0xFFF) == itemId) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Room exists when any inventory cell is empty. With no empty cell, only items of group 4 and
     * up already held can still be added, for example a second 402 when a 402 is held.
     */
    public final boolean hasRoomFor(final int item) {
        final int itemId = item & 0xFFF;
        final int group = itemId / 100;
        boolean allowed = true;
        final int countEmpty = this.inventory.countEmpty();
        // Groups 0-3 always need a free cell of their own.
        if (countEmpty == 0) {
            allowed = false;
            if (this.inventory.sumCount(itemId) > 0 && group > 3) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Returns 0 when used, -1 when it cannot be used (cooldown running, not held, or a group
     * without the 0x10 use bit), and -2 when the effect would do nothing now, in which case the
     * item is kept.
     */
    public final int useItem(final int item) {
        final int itemId = item & 0xFFF;
        final int group = itemId / 100;
        final int limits = Inventory.slotLimits[group];
        // The check comes first, so even a spell item waits for its group's cooldown.
        if (this.cooldownProgress(itemId) < 18) {
            return -1;
        }
        // Spell items 200-202 need a full charge of exactly 99; using one removes 98, which leaves
        // 1, and pushes the cast state 768+kind.
        if (itemId >= 200 && itemId <= 202) {
            if (this.inventory.sumCount(itemId) == 99) {
                this.inventory.removeAmount(itemId, 98);
                this.refreshSlotCounts();
                this.pushState(itemId - 200 + 768);
                return 0;
            }
            return -1;
        }
        else {
            // Other items need the use bit for their group and at least one held.
            if ((limits & 0x10) == 0 || this.inventory.sumCount(itemId) == 0) {
                return -1;
            }
            // Effect type is stat value 2 and strength is stat value 3.
            Inventory.stats.readValues(itemId);
            final int amount = Inventory.stats.getValue(3);
            // The effect type picks the action: 1 heals, 2 adds charge to items, 4 goes to town, 5
            // sets the stage flag, 7 and 8 repair weapon and armour, and 9 starts a spawner
            // effect.
            switch (Inventory.stats.getValue(2)) {
                case 1: {
                    if (this.hero.hpCurrent < this.hero.hpMax) {
                        this.hero.hpCurrent += amount;
                        if (this.hero.hpCurrent > this.hero.hpMax) {
                            this.hero.hpCurrent = this.hero.hpMax;
                            break;
                        }
                        break;
                    }
                    else {
                        // At full health nothing is healed and the item is kept.
                        return -2;
                    }
                }
                // Item 423 returns right after adding the charge, so it is neither consumed nor
                // put on cooldown.
                case 2: {
                    this.inventory.applyScaled(amount);
                    this.refreshSlotCounts();
                    if (itemId == 423) {
                        return 0;
                    }
                    break;
                }
                // Type 4 moves to town loading, unless on stage 12 or already in a town.
                case 4: {
                    if (this.stage == 12) {
                        return -2;
                    }
                    if (this.townData == null) {
                        this.state = 4;
                        break;
                    }
                    return -2;
                }
                // Type 5 sets flag 450+stage once per stage.
                case 5: {
                    if (!this.isUnlocked(450 + this.stage)) {
                        this.setFlag(450 + this.stage, true);
                        break;
                    }
                    return -2;
                }
                // Type 7 needs an equipped weapon below 99 condition; the repair is capped at 99
                // and written to the weapon's count, and re-equipping reads it back.
                case 7: {
                    final int weaponSlot = this.inventory.findFlagged(0);
                    if (weaponSlot < 0 || this.weaponCondition >= 99) {
                        return -2;
                    }
                    this.weaponCondition += amount;
                    if (this.weaponCondition > 99) {
                        this.weaponCondition = 99;
                    }
                    // inventory.setCount takes 0 here and 1 for armour below.
                    this.inventory.setCount(0, this.weaponCondition);
                    this.drawWeaponBar();
                    this.equipSlot(weaponSlot);
                    break;
                }
                case 8: {
                    final int armorSlot = this.inventory.findFlagged(1);
                    if (armorSlot < 0 || this.armorCondition >= 99) {
                        return -2;
                    }
                    this.armorCondition += amount;
                    if (this.armorCondition > 99) {
                        this.armorCondition = 99;
                    }
                    this.inventory.setCount(1, this.armorCondition);
                    this.drawArmorBar();
                    this.equipSlot(armorSlot);
                    break;
                }
                // Type 9 is refused when spawnEffect reports failure.
                case 9: {
                    if (!this.spawner.spawnEffect(amount)) {
                        return -2;
                    }
                    break;
                }
            }
            // An effect type not listed above still uses up the item and starts its cooldown.
            this.takeItem(itemId, 1);
            this.startCooldown(itemId);
            return 0;
        }
    }

    /**
     * Equips gear (limits bit 0x2) or places an item in a quick slot (bit 0x4). Returns 0 on
     * success, -1 for a negative index or empty cell, -2 when neither applies, -3 when all quick
     * slots are full and -4 when the item is already in one.
     */
    public final int equipSlot(final int index) {
        if (index < 0) {
            return -1;
        }
        final int item = this.inventory.slots[index];
        if (item == 0) {
            return -1;
        }
        final int group = (item & 0xFFF) / 100;
        final int limits = Inventory.slotLimits[group];
        // Gear branch: setFlagged is called with false for the group before this cell is marked;
        // group 0 sets the body frame and weapon condition and group 1 the weapon frame and armour
        // condition, both from the item's count bits.
        if ((limits & 0x2) > 0) {
            // For a group, this runs before the new cell is flagged below.
            this.inventory.setFlagged(0, group, false);
            Inventory.stats.readValues(item & 0xFFF);
            switch (group) {
                case 0: {
                    this.hero.setBodyFrame(Inventory.stats.getValue(2), item & 0xFFF);
                    this.weaponCondition = (item >> 20 & 0xFF);
                    break;
                }
                case 1: {
                    this.hero.setWeaponFrame(Inventory.stats.getValue(2), item & 0xFFF);
                    this.armorCondition = (item >> 20 & 0xFF);
                    break;
                }
            }
            // Bit 28 is the equipped flag that the menus and loadState look for.
            this.inventory.slots[index] |= 0x10000000;
            return 0;
        }
        // Quick-slot branch: the same item id must not already be in a slot, and storeSlot takes
        // the first free one.
        if ((limits & 0x4) > 0) {
            if (this.findSlot(index) < 0) {
                if (this.storeSlot(index)) {
                    this.inventory.setFlagged(item, -1, true);
                    return 0;
                }
                return -3;
            }
            else {
                return -4;
            }
        }
        else {
            return -2;
        }
    }

    /**
     * Reverses equipSlot: gear loses bit 28, its condition is set to 0 and the hero's frame to 0;
     * a quick-slot item is taken out of its slot. Returns 0, or -1 or -2 like equipSlot.
     */
    public final int unequipSlot(final int index) {
        if (index < 0) {
            return -1;
        }
        final int item = this.inventory.slots[index];
        if (item == 0) {
            return -1;
        }
        final int group = (item & 0xFFF) / 100;
        final int limits = Inventory.slotLimits[group];
        if ((limits & 0x2) > 0) {
            this.inventory.setFlagged(0, group, false);
            // Masking with 0xFFFFFFF keeps the low 28 bits, which clears only the equipped flag.
            this.inventory.slots[index] &= 0xFFFFFFF;
            switch (group) {
                case 0: {
                    this.hero.setBody(this.weaponCondition = 0);
                    break;
                }
                case 1: {
                    this.hero.setWeapon(this.armorCondition = 0);
                    break;
                }
            }
            return 0;
        }
        // A quick-slot item not found in any slot falls through to -2.
        if ((limits & 0x4) > 0) {
            final int slot = this.findSlot(index);
            if (slot >= 0) {
                this.slotItems[slot] = 0;
                this.inventory.setFlagged(item, -1, false);
                return 0;
            }
        }
        return -2;
    }

    /**
     * Puts the cell's item into the first empty quick slot; returns false when all six are taken.
     */
    public final boolean storeSlot(final int index) {
        int i = 0;
        while (i < 6) {
            if (this.slotItems[i] == 0) {
                // Keeps id and icon bits (low 20) and stores the total held in bits 20 up: 5 held
                // gives 5 << 20.
                this.slotItems[i] = ((this.inventory.slots[index] & 0xFFFFF) | this.inventory.sumCount(this.inventory.slots[index]) << 20);
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Counts quick slots that hold zero.
     */
    public final int countEmptySlots() {
        int empty = 0;
        int i = 0;
        while (i < 6) {
            if (this.slotItems[i] == 0) {
                ++empty;
            }
            ++i;
        }
        return empty;
    }

    /**
     * For group-4 items in quick slots, recounts what is held: an emptied stack clears the slot
     * and repaints an empty cell, otherwise only the count digits are repainted.
     */
    public final void refreshSlotLevels() {
        for (int i = 0; i < 6; ++i) {
            if ((this.slotItems[i] & 0xFFF) / 100 == 4) {
                final int sumCount = this.inventory.sumCount(this.slotItems[i]);
                final int slotOffset = 22 + i * 17;
                final int slotX = slotOffset + this.midlet.hudX;
                // The slot frame image is drawn again so the empty cell looks like a fresh one.
                if (sumCount == 0) {
                    this.slotItems[i] = 0;
                    this.hudGraphics.setColor(0);
                    this.hudGraphics.fillRect(slotX, 3, 16, 16);
                    this.textRenderer.drawClippedOffset(this.hudGraphics, this.slotFrame, i * 7, slotX + 4, 7, 7, 8);
                }
                else {
                    this.slotItems[i] = ((this.slotItems[i] & 0xFFFFF) | sumCount << 20);
                    this.hudGraphics.setColor(0);
                    this.hudGraphics.fillRect(slotX + 8, 13, 8, 6);
                    this.drawNumber(this.hudGraphics, slotX + 8, 14, sumCount);
                }
            }
        }
    }

    /**
     * Updates the stored count of group-2 items without drawing; drawSlotBadges reads the new
     * count on the next drawHud.
     */
    public final void refreshSlotCounts() {
        for (int i = 0; i < 6; ++i) {
            if ((this.slotItems[i] & 0xFFF) / 100 == 2) {
                final int sumCount = this.inventory.sumCount(this.slotItems[i]);
                this.slotItems[i] = ((this.slotItems[i] & 0xFFFFF) | sumCount << 20);
            }
        }
    }

    /**
     * Matches on the 12-bit item id only, so icon and count bits do not matter; returns -1 when no
     * slot holds it.
     */
    public final int findSlot(final int index) {
        int i = 0;
        while (i < 6) {
            if ((this.slotItems[i] & 0xFFF) == (this.inventory.slots[index] & 0xFFF)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Adds the item only if hasRoomFor allows it, then fires event 4 so missions, the log and the
     * slots see the pickup; returns whether it was added.
     */
    public final boolean giveItem(final int itemId, final int amount) {
        final boolean hasRoom = this.hasRoomFor(itemId);
        if (hasRoom) {
            this.inventory.addAmount(itemId, amount);
            this.onTrigger(4, null, itemId);
        }
        return hasRoom;
    }

    /**
     * Group-3 items are removed up to 99 at once, which clears the stack, while other groups lose
     * amount. Event 6 fires either way.
     */
    public final void takeItem(final int itemId, final int amount) {
        // The group is taken from the 12-bit id, so a packed slot value works as well as a plain
        // id.
        if ((itemId & 0xFFF) / 100 == 3) {
            this.inventory.removeAmount(itemId, 99);
        }
        else {
            this.inventory.removeAmount(itemId, amount);
        }
        this.onTrigger(6, null, itemId);
    }

    /**
     * Central handler for game events, with a meaning per event number. Events 1 and 3 open
     * confirmations that drawPendingAction settles, 2 rewards a defeat, 4 and 6 follow items
     * coming and going, 5 finishes a mission, 7 renames missions, 8 and 9 wear down gear, and 10
     * ends the game.
     */
    public final void onTrigger(final int event, final Sprite sprite, final int value) {
        switch (event) {
            // Value 0 asks through panel 1 on stage 0 and panel 0 otherwise, and is ignored from
            // stage 12 up; values 1 and 2 use panels 10 and 20.
            case 1: {
                switch (value) {
                    case 0: {
                        if (this.stage < 12) {
                            this.state = 4096;
                            this.midlet.enterPanel((this.stage == 0) ? 1 : 0);
                            return;
                        }
                        return;
                    }
                    case 1: {
                        this.state = 4097;
                        this.midlet.enterPanel(10);
                        return;
                    }
                    case 2: {
                        this.state = 4098;
                        this.midlet.enterPanel(20);
                        break;
                    }
                }
                return;
            }
            case 2: {
                final int levelGap = sprite.level - this.level;
                int reward = 1;
                // Score by level gap (sprite minus hero): 1 for -6 and below, 5+level for -5 to
                // -2, 10+2*level for -1 to 2, and 20+4*level above 2. A level-4 sprite against a
                // level-3 hero gives 18.
                if (levelGap > -6 && levelGap <= -2) {
                    reward = 5 + sprite.level;
                }
                if (levelGap > -2 && levelGap <= 2) {
                    reward = 10 + sprite.level * 2;
                }
                if (levelGap > 2) {
                    reward = 20 + sprite.level * 4;
                }
                this.score += reward;
                this.drawExperienceBar();
                // The charge added to items is never below 10, even when the score gain is.
                if (reward < 10) {
                    reward = 10;
                }
                this.inventory.applyScaled(reward);
                this.refreshSlotCounts();
                // Holding item 305 costs a sixth of current hp per defeat, and only while hp is
                // above 1.
                if (this.inventory.sumCount(305) > 0 && this.hero.hpCurrent > 1) {
                    this.hero.hpCurrent = this.hero.hpCurrent * 5 / 6;
                }
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onProgress(sprite);
                }
                return;
            }
            // Confirmation 4099 reloads the tmpSave restore point or leaves to state 512.
            case 3: {
                this.midlet.enterPanel(70);
                this.state = 4099;
                return;
            }
            // Pickup: a log line when a floor log exists, then mission hits and slot recounts; the
            // sound is skipped while a floor is loading.
            case 4: {
                if (this.bottomLog != null) {
                    this.bottomLog.addMessage(Inventory.statName(value));
                }
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onHit(value);
                }
                this.refreshSlotLevels();
                // State 2 is floor loading.
                if (this.state != 2) {
                    this.midlet.playTrack(GameConstants.CUE_PICKUP, false);
                    return;
                }
                break;
            }
            // Each mission whose index equals value-200 gets its reward and is removed from the
            // Vector.
            case 5: {
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    final Mission mission;
                    if ((mission = elements.nextElement()).index == value - 200) {
                        mission.applyReward();
                        this.missions.removeElement(mission);
                    }
                }
                this.refreshSlotLevels();
                return;
            }
            // Item removal: missions are told, slots recounted, and if no cell is flagged as
            // weapon or armour any more, that condition and hero frame are reset to 0.
            case 6: {
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onRelease(value);
                }
                this.refreshSlotLevels();
                // findFlagged returns -1 when nothing is flagged.
                if (this.inventory.findFlagged(0) == -1) {
                    this.weaponCondition = 0;
                    this.hero.setBody(0);
                }
                if (this.inventory.findFlagged(1) == -1) {
                    this.armorCondition = 0;
                    this.hero.setWeapon(0);
                    return;
                }
                break;
            }
            // Asks every mission to refresh its names.
            case 7: {
                final Enumeration<Mission> elements = this.missions.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().refreshNames();
                }
                return;
            }
            // Each event 8 or 9 costs one condition point and writes it back to the equipped
            // item's count; at 0 the hero frame is set to 0.
            case 8: {
                if (this.weaponCondition > 0) {
                    --this.weaponCondition;
                    this.drawWeaponBar();
                    this.inventory.setCount(0, this.weaponCondition);
                }
                if (this.weaponCondition == 0) {
                    this.hero.setBody(0);
                    return;
                }
                break;
            }
            case 9: {
                if (this.armorCondition > 0) {
                    --this.armorCondition;
                    this.drawArmorBar();
                    this.inventory.setCount(1, this.armorCondition);
                }
                if (this.armorCondition == 0) {
                    this.hero.setWeapon(0);
                }
                break;
            }
            // Defeating a kind-14 sprite, the one stage 12 spawns, switches to state 7, which is
            // drawCredits.
            case 10: {
                if (sprite.kind == 14) {
                    this.state = 7;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Decodes condition*10000000 + flag*10000 + result. Conditions 1 and 5 need the flag clear, 2
     * and 6 need it set, and others pass; it returns result, or -1 for codes below 10000000 or an
     * unmet condition. 21230045 gives condition 2, flag 123 and result 45. Unlike applyAction, it
     * never changes the flag.
     */
    public final int decodeCommand(final int code) {
        if (code < 10000000) {
            return -1;
        }
        // Conditions of 3 and over make the code exceed what an int can hold, so only conditions 1
        // and 2 can actually be passed.
        final int condition = code / 10000000;
        final int flag = code % 10000000 / 10000;
        final int result = code % 10000;
        // Conditions 3, 4 and any others are not tested here.
        switch (condition) {
            case 1:
            case 5: {
                if (this.isUnlocked(flag)) {
                    return -1;
                }
                break;
            }
            case 2:
            case 6: {
                if (!this.isUnlocked(flag)) {
                    return -1;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Runs a dialog action number and returns the next result for encoded actions, else -1.
     * 1000-1019, 998 and 999 are fixed commands, 1100-1199 set a portrait frame, and 10000000 up
     * is a code tested like decodeCommand that may also set or clear its flag.
     */
    public final int applyAction(final Graphics graphics, final int action) {
        // With TOB3.cheatEnabled, 996 and 997 move one stage up or down for 50 coins and reload
        // the town; the fixed switch below has neither number.
        if (TOB3.cheatEnabled) {
            int stage = this.stage;
            switch (action) {
                case 996: {
                    if (this.stage < 14) {
                        ++stage;
                    }
                    if (stage != this.stage) {
                        this.spawner.resetSprites();
                        this.clearPages();
                        this.coins -= 50;
                        this.stage = stage;
                        this.state = 4;
                        break;
                    }
                    break;
                }
                case 997: {
                    if (this.stage > 0) {
                        --stage;
                    }
                    if (stage != this.stage) {
                        this.spawner.resetSprites();
                        this.clearPages();
                        this.coins -= 50;
                        this.stage = stage;
                        this.state = 4;
                        break;
                    }
                    break;
                }
            }
        }
        // Actions that leave the dialog pop the midlet state first, so the state set next takes
        // over from the dialog.
        switch (action) {
            case 1000: {
                this.midlet.popState();
                this.state = 4;
                break;
            }
            // 1001 returns to the current stage's floor through changeStage(0), which enters at
            // spawn 2.
            case 1001: {
                this.midlet.popState();
                this.clearPages();
                this.changeStage(0);
                break;
            }
            // 1002-1004 move to stages 2, 5 and 8 ((action-1002)*3+2) for 50 coins and load that
            // town; choosing the current stage does nothing.
            case 1002:
            case 1003:
            case 1004: {
                this.midlet.popState();
                // 1003 gives (1)*3+2 = stage 5.
                final int targetStage = (action - 1002) * 3 + 2;
                if (targetStage != this.stage) {
                    this.spawner.resetSprites();
                    this.clearPages();
                    this.coins -= 50;
                    this.stage = targetStage;
                    this.state = 4;
                    break;
                }
                break;
            }
            // 1005-1009 push the spell cast 768 and the item menus 515 (stockA), 513, 516 (stockB)
            // and 514.
            case 1005: {
                this.midlet.popState();
                this.midlet.pushState(768);
                break;
            }
            // pushState here is UiState's own, while 1005 uses the midlet's.
            case 1006: {
                this.midlet.popState();
                this.pushState(515);
                break;
            }
            case 1007: {
                this.midlet.popState();
                this.pushState(513);
                break;
            }
            case 1008: {
                this.midlet.popState();
                this.pushState(516);
                break;
            }
            case 1009: {
                this.midlet.popState();
                this.pushState(514);
                break;
            }
            // 1010-1012 start spell kind 0-2 at level 1 and give its item, 200-202.
            case 1010:
            case 1011:
            case 1012: {
                this.spellLevels[action - 1010] = 1;
                this.giveItem(200 + (action - 1010), 1);
                this.midlet.subState = 4;
                break;
            }
            case 1013: {
                this.midlet.popState();
                this.changeStage(1);
                break;
            }
            // 1014 takes 2 coins, which flag 506 checks in a dialog.
            case 1014: {
                this.coins -= 2;
                this.midlet.subState = 4;
                break;
            }
            // 1015, 1016, 1018 and 1019 repaint behind the dialog while keeping the bottom 80
            // pixels clear: the world or town, a blank screen, or backdrop set 6.
            case 1015: {
                graphics.setClip(0, 0, this.midlet.contentWidth, this.midlet.contentHeight - 80);
                this.drawWorldFrame(graphics);
                this.midlet.subState = 4;
                break;
            }
            case 1016: {
                graphics.setClip(0, 0, this.midlet.contentWidth, this.midlet.contentHeight - 80);
                this.drawWorldFrame(graphics);
                this.midlet.subState = 4;
                break;
            }
            case 1018: {
                graphics.setClip(0, 0, this.midlet.contentWidth, this.midlet.contentHeight - 80);
                this.midlet.fillBackground(graphics, 0);
                this.midlet.subState = 4;
                break;
            }
            case 1019: {
                graphics.setClip(0, 0, this.midlet.contentWidth, this.midlet.contentHeight - 80);
                this.drawBackdrop(graphics, 6);
                this.midlet.subState = 4;
                break;
            }
            // 999 and 998 refresh mission names and close the dialog; 998 then repaints the floor
            // or town and pushes state 65538.
            case 999: {
                this.onTrigger(7, null, 0);
                this.midlet.popState();
                break;
            }
            case 998: {
                this.onTrigger(7, null, 0);
                this.midlet.popState();
                if (this.townData == null) {
                    this.drawWorld(graphics, false);
                }
                else {
                    this.drawFullScreen(graphics);
                }
                this.midlet.pushState(65538);
                break;
            }
        }
        // This runs after the switch above, for actions that matched none of its cases.
        if (action >= 1100 && action < 1200) {
            this.midlet.subState = 3;
            this.midlet.portraitFrame = action - 1100;
        }
        // Conditions 4 and 5 set the flag and 3 and 6 clear it, after the test above. So 51230045
        // sets flag 123 and returns 45 only while the flag is clear, and gives -1 once it is set.
        if (action >= 10000000) {
            // encoded as condition * 10000000 + flag * 10000 + result
            final int condition = action / 10000000;
            final int flag = action % 10000000 / 10000;
            final int result = action % 10000;
            switch (condition) {
                case 1:
                case 5: {
                    if (this.isUnlocked(flag)) {
                        return -1;
                    }
                    break;
                }
                case 2:
                case 6: {
                    if (!this.isUnlocked(flag)) {
                        return -1;
                    }
                    break;
                }
            }
            // The flag is changed only when the test above has passed.
            switch (condition) {
                case 4:
                case 5: {
                    this.setFlag(flag, true);
                    break;
                }
                case 3:
                case 6: {
                    this.setFlag(flag, false);
                    break;
                }
            }
            return result;
        }
        return -1;
    }

    /**
     * With no town title loaded, redraws the floor without moving anything and repaints the HUD;
     * in a town it repaints the town screen.
     */
    public final void drawWorldFrame(final Graphics graphics) {
        // pageTitle is null whenever clearPages has run and no town pages have been read.
        if (this.pageTitle == null) {
            this.tileMap.drawTileRows(graphics, this.hero.screenX - this.anchorX, this.hero.screenY - this.anchorY, this.viewWidth, this.viewHeight);
            this.drawSpriteLayer(graphics, this.hero.screenX - this.anchorX, this.hero.screenY - this.anchorY, this.viewWidth, this.viewHeight);
            this.refreshHud();
            this.drawHud(graphics);
            return;
        }
        this.drawFullScreen(graphics);
    }

    /**
     * Moves by direction floors and starts loading: -1 enters at spawn 1, +1 at spawn 0 and 0 at
     * spawn 2; sprites are cleared only when the stage changes.
     */
    public final void changeStage(final int direction) {
        this.entryIndex = 2;
        if (direction == -1) {
            this.entryIndex = 1;
        }
        if (direction == 1) {
            this.entryIndex = 0;
        }
        this.stage += direction;
        // With direction 0 the sprites stay, and prepareFloor still adds its creatures.
        if (direction != 0) {
            this.spawner.resetSprites();
        }
        // State 2 makes the next frame run drawFloorLoading.
        this.state = 2;
    }

    /**
     * Settles confirmations opened by onTrigger or the item menu, using midlet.menuResult, where 0
     * means yes.
     */
    public final void drawPendingAction(final Graphics graphics) {
        switch (this.state) {
            // 4096: on stage 0 a yes opens dialog 100, on stage 12 it does nothing, and on other
            // stages it moves up one floor; any answer returns to play first.
            case 4096: {
                this.state = 3;
                if (this.midlet.menuResult == 0) {
                    this.drawWorld(graphics, false);
                    if (this.stage == 0) {
                        this.midlet.startDialog(100);
                        break;
                    }
                    if (this.stage == 12) {
                        break;
                    }
                    this.changeStage(-1);
                    break;
                }
                break;
            }
            // 4097 opens the stage's dialog, number 101 plus stage.
            case 4097: {
                this.state = 3;
                if (this.midlet.menuResult == 0) {
                    this.drawWorld(graphics, false);
                    this.midlet.startDialog(101 + this.stage);
                    break;
                }
                break;
            }
            // 4098 leaves for the town, with entryIndex 2 ready for the floor entered later.
            case 4098: {
                if (this.midlet.menuResult == 0) {
                    this.drawWorld(graphics, false);
                    this.entryIndex = 2;
                    this.state = 4;
                    break;
                }
                this.state = 3;
                break;
            }
            // 4099 restores the tmpSave point and resets hero, sprites and maze flags before play
            // resumes.
            case 4099: {
                if (this.midlet.menuResult == 0) {
                    this.loadTmp();
                    this.hero.resetState();
                    this.spawner.updateAll();
                    this.maze.clearFlags();
                    this.hero.onEvent(9, -1);
                    this.hero.effectBehind = this.spawner.navigator;
                    this.refreshHud();
                    this.state = 3;
                    break;
                }
                // A no sets the midlet's own state to 512.
                this.midlet.state = 512;
                break;
            }
            // 4100 comes from the item menu's no-room case and returns to the town page.
            case 4100: {
                if (this.midlet.menuResult == 0) {
                    this.state = 5;
                    this.drawFullScreen(graphics);
                    break;
                }
                break;
            }
        }
    }

    /**
     * During play (state 3) and in state 1, keys go straight to their handlers; other screens take
     * keys only in their idle step 1.
     */
    @Override
    public final void onTap(final int keyCode) {
        final int mapKey = this.midlet.mapKey(keyCode);
        // Only play and state 1 skip the idle-step check below.
        if (this.state == 3) {
            this.onMenuKey(mapKey);
            return;
        }
        if (this.state == 1) {
            this.onPauseKey(mapKey);
            return;
        }
        // Keys pressed during a build or transition step are dropped.
        if (this.subState != 1) {
            return;
        }
        switch (this.state) {
            case 5: {
                this.onGameKey(mapKey);
                return;
            }
            case 261: {
                if (this.ringMenu != null) {
                    this.ringMenu.handleKey(this, mapKey);
                    return;
                }
                break;
            }
            case 262: {
                if (this.minimap != null) {
                    this.minimap.handleKey(this, mapKey);
                }
                break;
            }
            case 512:
            case 513:
            case 514:
            case 515:
            case 516: {
                if (this.gridPanel != null) {
                    this.gridPanel.onKey(this, mapKey);
                    return;
                }
                break;
            }
        }
    }

    /**
     * During play, releasing a key sends hero event (0, -1) unless the hero is in state 2; the
     * popup's minimap also gets releases in its idle step.
     */
    @Override
    public final void onReleaseKey(final int keyCode) {
        // All releases are handled the same way, whichever key was let go.
        if (this.state == 3 && this.hero.state != 2) {
            this.hero.onEvent(0, -1);
            return;
        }
        if (this.subState != 1) {
            return;
        }
        switch (this.state) {
            case 262: {
                if (this.minimap != null) {
                    this.minimap.reset(this, keyCode);
                }
                break;
            }
        }
    }

    /**
     * Keys 10 and 12 set the midlet's subState to 3; other keys are ignored.
     */
    public final void onPauseKey(final int key) {
        switch (key) {
            case 10:
            case 12: {
                this.midlet.subState = 3;
                break;
            }
        }
    }

    /**
     * Play keys: four pairs of codes send hero event 1 with directions 3, 2, 0 and 1, three codes
     * send event 2, 10 and 12 open the ring menu, 11 pushes midlet state 1280, six codes use quick
     * slots 0-5 and 51 toggles hints.
     */
    public final void onMenuKey(final int key) {
        switch (key) {
            // Each pair maps two key codes to the same action.
            case 1:
            case 50: {
                this.hero.onEvent(1, 3);
                return;
            }
            case 2:
            case 52: {
                this.hero.onEvent(1, 2);
                return;
            }
            case 5:
            case 54: {
                this.hero.onEvent(1, 0);
                return;
            }
            case 6:
            case 56: {
                this.hero.onEvent(1, 1);
                return;
            }
            case 8:
            case 9:
            case 53: {
                this.hero.onEvent(2, -1);
                return;
            }
            // The ring menu is pushed as state 261, which onFrame draws with drawRingMenu.
            case 10:
            case 12: {
                this.pushState(261);
                return;
            }
            case 11: {
                this.midlet.pushState(1280);
                return;
            }
            // Quick slots by key: 42 uses 0, 48 uses 1, 35 uses 2, 49 uses 3, 55 uses 4 and 57
            // uses 5.
            case 35: {
                this.useSlot(2);
                break;
            }
            case 42: {
                this.useSlot(0);
                return;
            }
            case 48: {
                this.useSlot(1);
                return;
            }
            case 49: {
                this.useSlot(3);
                return;
            }
            case 51: {
                this.midlet.hintsOn = !this.midlet.hintsOn;
                return;
            }
            case 55: {
                this.useSlot(4);
                return;
            }
            case 57: {
                this.useSlot(5);
                return;
            }
        }
    }

    /**
     * Town page keys move the page, select it or open menus; with TOB3.cheatEnabled, 49 and 55
     * also step the stage up, while below 13, or down, while above 0.
     */
    public final void onGameKey(final int key) {
        if (TOB3.cheatEnabled) {
            // applyAction gets a null Graphics here, which is fine because actions 996 and 997
            // draw nothing.
            switch (key) {
                case 49: {
                    if (this.stage < 13) {
                        this.applyAction(null, 996);
                        break;
                    }
                    break;
                }
                case 55: {
                    if (this.stage > 0) {
                        this.applyAction(null, 997);
                        break;
                    }
                    break;
                }
            }
        }
        // A key already handled this frame has set lastPhase to -1, so later keys wait for
        // drawTownPage to take it.
        if (this.lastPhase == -1) {
            return;
        }
        // Page moves may leave pageIndex one past either end; step 2 of drawTownPage wraps it on
        // the next frame.
        switch (key) {
            case 1:
            case 2:
            case 50:
            case 52: {
                --this.pageIndex;
                this.subState = 2;
                this.lastPhase = -1;
                return;
            }
            case 5:
            case 6:
            case 54:
            case 56: {
                ++this.pageIndex;
                this.subState = 2;
                this.lastPhase = -1;
                return;
            }
            // Select goes to step 3, which opens the page's dialog.
            case 8:
            case 53: {
                this.subState = 3;
                this.lastPhase = -1;
                return;
            }
            case 10:
            case 12: {
                this.pushState(261);
                return;
            }
            case 11: {
                this.midlet.pushState(1280);
                break;
            }
        }
    }

    /**
     * One town page read by buildPages: the label shown at the right of the label bar, the dialog
     * number opened by select, and the cursor offsets from the page's anchor point.
     */
    static class PageEntry
    {
        String label;
        int target;
        int offsetX;
        int offsetY;
    }
}
