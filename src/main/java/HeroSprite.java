/*
 * Animates and draws the hero. The shared hero frame images load one per loadStep call, and
 * swappable body and weapon art groups load from their own archives and are layered around the
 * current frame. onEvent switches state and sets a base frame from the facing, and update then
 * picks the frame from state and tick. For facings 0..3 the frame falls in 0..39, and attack
 * overlays use ids 40..47. drawSprite uses that frame to index the offset tables and to decide
 * which art goes in front of or behind the hero frame. Attack and armor are kept as base values
 * plus the current body and weapon frame numbers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroSprite extends Sprite {

    public static Image[] frames; // hero frame images
    public static int loadIndex; // next frame index to load
    public int pose; // current body art frame (0 = none)
    public int weaponFrame; // current weapon art frame (0 = none)
    public int baseAttack; // base value of attack
    public int baseArmor; // base value of armor
    public int bodyFrame; // currently loaded body image group
    public int weaponId; // currently loaded weapon image group
    /**
     * Holds the four images of the loaded body group, one per slot chosen by poseSlot; the field
     * is static, so every instance shares it.
     */
    public static Image[] bodyImages;
    /**
     * Holds two weapon images: index 0 is drawn in front of the hero frame for facings 0 and 1,
     * and index 1 behind it for facings 2 and 3.
     */
    public static Image[] weaponImages;
    public static final int[] handOffsetX;
    public static final int[] handOffsetY; // overlay placement, indexed by overlay id - 40
    /**
     * These four tables and poseSlot each have 40 entries indexed by the current frame: frames
     * 0..31 are eight per facing (walk and idle) and frames 32..39 are two attack frames per
     * facing.
     */
    public static final int[] weaponOffsetX;
    public static final int[] weaponOffsetY; // per-pose weapon-art placement
    public static final int[] bodyOffsetX;
    public static final int[] bodyOffsetY; // per-pose body-art placement
    public static final int[] poseSlot; // per-pose body-group slot index
    public int overlayIndex; // frame overlay id drawn around the body
    public int drawnFacing; // copy of facing taken on each update
    public int attackCount; // attack sub-step counter

    public HeroSprite(final TOB3 game, final int kind) {
        super(game, kind);
        // Starting at -1 keeps drawSprite from drawing any overlay until update sets one in the
        // attack state.
        overlayIndex = -1;
    }

    static {
        HeroSprite.loadIndex = 0;
        HeroSprite.bodyImages = new Image[4];
        HeroSprite.weaponImages = new Image[2];
        handOffsetX = new int[] { 8, 20, -8, -20, -12, -12, 12, 12 };
        final int[] array = new int[8];
        array[0] = 8;
        array[1] = 4;
        array[2] = 8;
        array[3] = 4;
        array[4] = -12;
        array[5] = -2;
        array[6] = -12;
        handOffsetY = array;
        final int[] array2 = new int[40];
        array2[0] = 11;
        array2[1] = 9;
        array2[2] = 11;
        array2[3] = 10;
        array2[4] = 8;
        array2[5] = 8;
        array2[6] = 8;
        array2[7] = 8;
        array2[8] = 1;
        array2[9] = 3;
        array2[10] = 1;
        array2[11] = -1;
        array2[12] = 1;
        array2[16] = -6;
        array2[17] = -7;
        array2[18] = -7;
        array2[19] = -5;
        array2[20] = -6;
        array2[21] = -6;
        array2[22] = -6;
        array2[23] = -6;
        array2[25] = 2;
        array2[26] = 1;
        array2[32] = 2;
        array2[33] = 12;
        array2[34] = 1;
        array2[35] = 1;
        array2[36] = -6;
        array2[37] = -6;
        weaponOffsetX = array2;
        weaponOffsetY = new int[] { 20, 18, 20, 20, 13, 12, 13, 14, 16, 17, 16, 15, 13, 13, 12, 13, 18, 16, 18, 16,
                12, 13, 14, 13, 20, 19, 20, 18, 18, 19, 20, 19, 16, 15, 18, 17, 20, 18, 20, 20 };
        final int[] array3 = new int[40];
        array3[1] = -4;
        array3[2] = 2;
        array3[3] = 3;
        array3[4] = -1;
        array3[5] = -1;
        array3[6] = -1;
        array3[8] = -5;
        array3[9] = -3;
        array3[10] = -5;
        array3[11] = -3;
        array3[12] = -5;
        array3[13] = -5;
        array3[14] = -5;
        array3[15] = -5;
        array3[16] = 1;
        array3[17] = 2;
        array3[18] = 2;
        array3[20] = 1;
        array3[21] = 1;
        array3[22] = 1;
        array3[23] = 1;
        array3[24] = 5;
        array3[25] = 3;
        array3[26] = 4;
        array3[27] = 5;
        array3[28] = 3;
        array3[29] = 3;
        array3[30] = 3;
        array3[31] = 3;
        array3[32] = -2;
        array3[33] = 8;
        array3[34] = 2;
        array3[35] = -8;
        array3[37] = -2;
        array3[38] = 3;
        array3[39] = 5;
        bodyOffsetX = array3;
        bodyOffsetY = new int[] { 10, 14, 12, 11, 12, 11, 12, 11, 13, 12, 13, 14, 12, 11, 10, 11, 17, 15, 17, 15,
                15, 16, 17, 16, 14, 13, 14, 13, 10, 11, 12, 11, 20, 14, 20, 14, 23, 17, 20, 18 };
        final int[] array4 = new int[40];
        array4[0] = 3;
        array4[1] = 3;
        array4[2] = 3;
        array4[3] = 3;
        array4[4] = 3;
        array4[5] = 3;
        array4[6] = 3;
        array4[7] = 3;
        array4[8] = 2;
        array4[9] = 2;
        array4[10] = 2;
        array4[11] = 2;
        array4[12] = 2;
        array4[13] = 2;
        array4[14] = 2;
        array4[15] = 2;
        array4[16] = 2;
        array4[17] = 2;
        array4[18] = 2;
        array4[19] = 2;
        array4[20] = 2;
        array4[21] = 2;
        array4[22] = 2;
        array4[23] = 2;
        array4[24] = 3;
        array4[25] = 3;
        array4[26] = 3;
        array4[27] = 3;
        array4[28] = 3;
        array4[29] = 3;
        array4[30] = 3;
        array4[31] = 3;
        array4[32] = 2;
        array4[34] = 3;
        array4[35] = 1;
        array4[36] = 3;
        array4[37] = 1;
        array4[38] = 2;
        poseSlot = array4;
    }

    // loads one hero frame per call; returns true once all frames are loaded
    public final boolean loadStep(int nStep) {
        super.initStats();
        // Once loadIndex equals the array length, every further call returns true without touching
        // resources.
        if (HeroSprite.frames != null && HeroSprite.loadIndex == HeroSprite.frames.length) {
            return true;
        }
        // Only the first step opens the "hero" archive and sizes the array from its highest index;
        // later steps load by index without reopening it.
        if (HeroSprite.loadIndex == 0) {
            this.game.resources.openArchive("hero");
            HeroSprite.frames = new Image[this.game.resources.getMaxIndex()];
        }
        // The post-increment loads the image at the old index; with 48 frames, the call that loads
        // index 47 leaves loadIndex at 48 and returns true.
        HeroSprite.frames[HeroSprite.loadIndex] = this.game.resources.loadImage(HeroSprite.loadIndex++);
        return HeroSprite.loadIndex == HeroSprite.frames.length;
    }

    public final void syncPosition() {
        // Recomputes the derived stats the same way setBodyFrame and setWeaponFrame do: the body
        // frame number is added to baseAttack and the weapon frame number to baseArmor.
        this.attack = this.baseAttack + this.pose;
        this.armor = this.baseArmor + this.weaponFrame;
    }

    public final void setBody(final int n) {
        this.setBodyFrame(n, -1);
    }

    public final void setBodyFrame(final int pose, final int n) {
        this.pose = pose;
        this.attack = this.baseAttack + pose;
        // A zero pose means no body art, so all four images are dropped and bodyFrame becomes -1,
        // which makes the next nonzero group reload.
        if (this.pose == 0) {
            for (int i = 0; i < 4; ++i) {
                HeroSprite.bodyImages[i] = null;
            }
            this.bodyFrame = -1;
            return;
        }
        // Art reloads only when the group changes, so repeating the same group costs no archive
        // access.
        if (this.bodyFrame != n) {
            this.bodyFrame = n;
            // Groups are one-based with four images each; group 3 loads images 8..11 from
            // "imgESW".
            final int n2 = n * 4 - 4;
            this.game.resources.openArchive("imgESW");
            for (int j = 0; j < 4; ++j) {
                HeroSprite.bodyImages[j] = this.game.resources.loadImage(n2 + j);
            }
            this.game.resources.close();
        }
    }

    public final void setWeapon(final int n) {
        this.setWeaponFrame(n, -1);
    }

    public final void setWeaponFrame(final int weaponFrame, final int n) {
        this.weaponFrame = weaponFrame;
        this.armor = this.baseArmor + weaponFrame;
        // Zero means no weapon art: both images are dropped and weaponId is reset to -1.
        if (this.weaponFrame == 0) {
            HeroSprite.weaponImages[1] = (HeroSprite.weaponImages[0] = null);
            this.weaponId = -1;
            return;
        }
        if (this.weaponId != n) {
            this.weaponId = n;
            // Weapon groups start at 100 with two images each; group 103 loads images 6 and 7 from
            // "imgESD".
            final int n2 = (n - 100) * 2;
            this.game.resources.openArchive("imgESD");
            HeroSprite.weaponImages[0] = this.game.resources.loadImage(n2);
            HeroSprite.weaponImages[1] = this.game.resources.loadImage(n2 + 1);
            this.game.resources.close();
        }
    }

    public final void saveState(final RecordStream recordStream) {
        // Writes four ints in the order loadState reads them back; pose and weapon frame are not
        // stored.
        recordStream.writeInt(this.hpMax);
        recordStream.writeInt(this.baseAttack);
        recordStream.writeInt(this.baseArmor);
        recordStream.writeInt(this.size);
    }

    public final boolean loadState(final RecordStream recordStream) {
        this.hpMax = 0;
        super.initStats();
        // Restores hp at full. Attack and armor are set equal to their bases, with no body or
        // weapon bonus until setBodyFrame, setWeaponFrame or syncPosition runs again.
        this.hpCurrent = (this.hpMax = recordStream.readInt());
        this.baseAttack = (this.attack = recordStream.readInt());
        this.baseArmor = (this.armor = recordStream.readInt());
        this.size = recordStream.readInt();
        this.timestamp = 0L;
        this.moving = false;
        // Always reports false.
        return false;
    }

    // draws the weapon and body art either in front of (b) or behind the hero frame
    public final void drawLayer(final Graphics graphics, final int n, final int n2, final int n3, final int anchor,
            final int n4, final boolean b) {
        // When b is true this is the pass after the hero frame (in front); when false, the pass
        // before it (behind).
        if (b) {
            // n4 is the weapon index drawSprite derives from facing, and weapon 0 is drawn here
            // only for facings 0 and 1. Frame 0, for example, centres it at (x+11, y-20).
            if (n4 == 0 && HeroSprite.weaponImages[n4] != null) {
                graphics.drawImage(HeroSprite.weaponImages[n4], n + HeroSprite.weaponOffsetX[this.frame],
                        n2 - HeroSprite.weaponOffsetY[this.frame], Graphics.VCENTER | Graphics.HCENTER);
            }
            // Body art is drawn in front only for facing 0; every other facing draws it in the
            // behind pass.
            if (this.drawnFacing == 0 && HeroSprite.bodyImages[n3] != null) {
                graphics.drawImage(HeroSprite.bodyImages[n3], n + HeroSprite.bodyOffsetX[this.frame],
                        n2 - HeroSprite.bodyOffsetY[this.frame], anchor);
            }
        } else {
            // Weapon image 1, used by facings 2 and 3, always goes behind the hero frame.
            if (n4 == 1 && HeroSprite.weaponImages[n4] != null) {
                graphics.drawImage(HeroSprite.weaponImages[n4], n + HeroSprite.weaponOffsetX[this.frame],
                        n2 - HeroSprite.weaponOffsetY[this.frame], Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.drawnFacing != 0 && HeroSprite.bodyImages[n3] != null) {
                graphics.drawImage(HeroSprite.bodyImages[n3], n + HeroSprite.bodyOffsetX[this.frame],
                        n2 - HeroSprite.bodyOffsetY[this.frame], anchor);
            }
        }
    }

    public final void drawSprite(final Graphics graphics, final int n, final int n2) {
        int anchor = 0;
        // The slot picks which body image to draw and which corner anchors it: 0 top-left, 1
        // top-right, 2 bottom-right, 3 bottom-left. Frame 8, for example, maps to slot 2.
        final int n3 = HeroSprite.poseSlot[this.frame];
        int n4 = 0;
        switch (n3) {
            case 0: {
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            }
            case 1: {
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            }
            case 2: {
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
            }
            case 3: {
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            }
        }
        int n6 = 0;
        // Facings 0 and 1 use weapon image 0; facings 2 and 3 use image 1.
        final int n8 = this.drawnFacing > 1 ? 1 : 0;
        if (HeroSprite.bodyImages[n3] != null) {
            // Overlay ids 40..47 index the hand offset tables at id - 40, so id 40 lands at (x+8,
            // y+8). An overlay is drawn only while a body image is loaded for this slot.
            if (this.overlayIndex > 0) {
                n4 = n + HeroSprite.handOffsetX[this.overlayIndex - 40];
                n6 = n2 + HeroSprite.handOffsetY[this.overlayIndex - 40];
            }
            // Overlays above 43 come from facings 2 and 3 (base frames 36 and 38) and are drawn
            // before everything else, so they sit behind the hero.
            if (this.overlayIndex > 43) {
                graphics.drawImage(HeroSprite.frames[this.overlayIndex], n4, n6, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // Layers are built back to front: the behind pass, then the hero frame anchored at bottom
        // centre, then the front pass, then overlays 40..43.
        this.drawLayer(graphics, n, n2, n3, anchor, n8, false);
        graphics.drawImage(HeroSprite.frames[this.frame], n, n2, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawLayer(graphics, n, n2, n3, anchor, n8, true);
        // Overlays 40..43 belong to facings 0 and 1 and are drawn last, in front of every layer.
        if (HeroSprite.bodyImages[n3] != null && this.overlayIndex > 0 && this.overlayIndex <= 43) {
            graphics.drawImage(HeroSprite.frames[this.overlayIndex], n4, n6, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    @Override
    public final void update() {
        super.update();
        // Clearing the overlay each tick means it shows only on ticks where the attack branch sets
        // it again.
        this.overlayIndex = -1;
        // Drawing uses this copy, so it follows the facing in force at the last update.
        this.drawnFacing = this.facing;
        switch (this.state) {
            case 0: {
                // The idle frame advances every three ticks through four frames; tick 7 gives 7/3
                // & 3 = 2, so the frame is baseFrame+2.
                this.frame = this.baseFrame + (this.tick / 3 & 3);
                MazeGenerator.markArea(this);
                break;
            }
            case 1: {
                // A blocked move stops on the base frame and falls back to idle, and passing -1
                // keeps the facing.
                if (!this.game.game.spawner.moveWithCollision(this)) {
                    this.frame = this.baseFrame;
                    this.onEvent(0, -1);
                    break;
                }
                // Walking steps one frame per tick, cycling from baseFrame to baseFrame+3.
                this.frame = this.baseFrame + (this.tick & 0x3);
                MazeGenerator.markArea(this);
                break;
            }
            case 2: {
                this.elapsedTicks();
                // While fps is below 4, the attack holds its base frame and the counter resets.
                // From 4 on, each tick raises attackCount and shows baseFrame+1.
                if (this.fps < 4) {
                    this.frame = this.baseFrame;
                    this.attackCount = 0;
                } else {
                    ++this.attackCount;
                    this.frame = this.baseFrame + 1;
                }
                // The first counted tick shows overlay baseFrame+8. The second shows baseFrame+9,
                // plays a track and calls blockedBySprite. Later ticks show no overlay.
                if (this.attackCount == 1) {
                    this.overlayIndex = this.baseFrame + 8;
                }
                if (this.attackCount == 2) {
                    this.overlayIndex = this.baseFrame + 9;
                    final TOB3 game = this.game;
                    game.playTrack(MidiPlayer.NO_TRACK, false);
                    this.game.game.spawner.blockedBySprite(this);
                }
                // moving must be cleared first, because onEvent ignores state changes while it is
                // set.
                if (this.fps > 7 && this.attackCount > 1) {
                    this.moving = false;
                    this.onEvent(0, -1);
                    break;
                }
                break;
            }
        }
        this.updateScreenBounds();
    }

    @Override
    public final void onEvent(final int state, final int n) {
        // A negative n keeps the current facing, and the facing changes even when moving blocks
        // the state change below.
        if (n >= 0) {
            this.facing = n;
        }
        if (this.moving) {
            return;
        }
        // Re-entering the attack state while already attacking is ignored, so the attack timer is
        // not restarted.
        if (this.state == state && state == 2) {
            return;
        }
        this.state = state;
        switch (state) {
            case 0: {
                // Each facing owns eight frames: 0..3 walk and 4..7 idle, so facing 2 idles on
                // frames 20..23.
                this.baseFrame = this.facing * 8 + 4;
                break;
            }
            case 1: {
                this.baseFrame = this.facing * 8;
                break;
            }
            case 2: {
                this.startTimer(this.attackDelay);
                // Attack frames are two per facing from 32, so facing 3 uses 38 and 39.
                this.baseFrame = this.facing * 2 + 32;
                break;
            }
        }
        super.onEvent(state, n);
        if (state == 10 || state == 11) {
            final TOB3 game = this.game;
            game.playTrack(MidiPlayer.NO_TRACK, false);
        }
    }

}
