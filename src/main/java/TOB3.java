/*
 * Entry MIDlet and owner of the shared state. Its constructor builds the canvas, which calls back
 * here to read application properties, build components, load texts, fonts and music tracks, and
 * start at state 260. It holds the screen state machine's variables and state stack, the repaint
 * clip rectangle, key mapping, and settings persisted in record "TB3cfg". It also runs the generic
 * screens many states reuse: text panel, script dialog, list menu, info panel and number popup.
 * These hand their choice back through menuResult before popping.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TOB3 extends MIDlet {
    public UiDrawer renderer = null;
    public MidiPlayer sound = null;
    public FrameLoader resources = null;
    public BitmapFont font = null;
    public TextLoader textStore = null;
    public ItemList widgets = null;
    public GameCanvas canvas;
    public DialogFrame panel = null;
    public Random random = null;
    public GameplayScreen game = null;
    public int keyCooldown = 0;
    public boolean sfxOn;
    public boolean vibrateOn;
    public boolean hintsOn;
    public boolean hudVisible;
    /**
     * Current screen code. GameCanvas.renderCurrentState maps each code to its renderer.
     */
    public int state;
    /**
     * State seen on the previous frame. GameCanvas compares it with state to detect a change, and
     * -1 forces a rebuild.
     */
    public int prevState;
    public int stateTicks;
    /**
     * Step within the current screen. 1 usually means waiting for input; 99 and 999 are the exits
     * set by the widget handlers.
     */
    public int subState;
    public int prevSubState;
    public int difficulty = 2;
    /**
     * Kept in 0..4 by the options screen. loadSettings starts it from speed.
     */
    public int gameSpeed = 4;
    public int selectedOption;
    public int lastMainSelected = 0;
    public int lastSelected = 0;
    public int contentWidth;
    public int canvasWidth;
    public int fullHeight;
    public int contentHeight;
    public int clipHeight;
    public int offsetX;
    public int offsetY;
    public int centerX;
    public int centerY;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * Holds up to nine saved states, so screens can nest at most nine deep.
     */
    public int[] stack = new int[9];
    public int stackSize = 0;
    // Key codes per vendor: fire, soft left, soft right, up, down, left, right, clear
    private int[][] keyMaps = {{-5, -6, -7, -1, -2, -3, -4, -8}, {-20, -21, -22, -1, -6, -2, -5, 100},
            {20, 21, 22, 1, 6, 2, 5, 100}, {-26, -1, -4, -59, -60, -61, -62, 100}, {-5, -202, -203, -1, -2, -3, -4, -8},
            {-5, -7, -6, -1, -2, -3, -4, -8}};
    /**
     * Defaults equal row 0 of keyMaps; readAppProperties overwrites them.
     */
    public int keyFire = -5;
    public int keySoftLeft = -6;
    public int keySoftRight = -7;
    public int keyUp = -1;
    public int keyDown = -2;
    public int keyLeft = -3;
    public int keyRight = -4;
    public int keyClear = -8;
    public static boolean cheatEnabled;
    /**
     * Starts at 176 and is replaced by the canvas width in updateViewDimensions.
     */
    public static int designWidth;
    public int hudX;
    public String version = "1.0.0";
    /**
     * Game speed from the Default-Speed property, used when no settings record exists.
     */
    public int speed = 3;
    /**
     * Highest volume step: 1 or 3 from Default-Sound, otherwise 2. Each step is 33 volume units in
     * changeVolume.
     */
    public int soundMode = 2;
    public String[] texts = null;
    /**
     * requestedTrack is the last track playTrack started. resumeTrack is the one restoreScreen
     * restarts after the canvas is shown again.
     */
    public int requestedTrack = MidiPlayer.NO_TRACK;
    public int resumeTrack = MidiPlayer.NO_TRACK;
    public int dialogHeight = 0;
    public int dialogWidth = 0;
    /**
     * Result of the last panel, list menu or popup. The state that opened it reads this after it
     * pops.
     */
    public int menuResult;
    public int panelId;
    /**
     * Arguments formatted into panel text. The strings are cleared when a panel closes.
     */
    public int[] panelValues = new int[10];
    public String[] panelStrings = new String[4];
    public boolean afterSave = false;
    /**
     * Portrait image index for the dialog; 99 or more means no portrait is drawn.
     */
    public int portraitFrame;
    /**
     * Command rerun through game.applyAction when the dialog is redrawn.
     */
    public int resumeCommand;
    public boolean dialogClosable = true;
    /**
     * At 1, the dialog is forced closable and a 999 exit pops it. handleWidgetKey turns 1 into 2
     * on an advance. At 2, the next pass redraws with resumeCommand and resets this to 0.
     */
    public int dialogSignal = 0;
    public ScrollableList menuList = null;
    public NumberField popup = null;

    static {
        byte[] table = new byte[9];
        table[1] = 41;
        table[2] = 63;
        table[3] = 55;
        table[4] = 21;
        table[5] = -21;
        table[6] = -55;
        table[7] = -63;
        table[8] = -41;
        cheatEnabled = false;
        designWidth = 176;
    }

    /**
     * Translates device codes into game codes: up 1, left 2, right 5, down 6, fire 8, clear or -11
     * gives 10, soft left 11, soft right 12. Any other code, such as a digit key, passes through
     * unchanged. If two configured codes coincide, the earlier test wins.
     */
    public final int mapKey(int keyCode) {
        int mapped;
        if (keyCode == keyUp) {
            mapped = 1;
        } else if (keyCode == keyDown) {
            mapped = 6;
        } else if (keyCode == keyLeft) {
            mapped = 2;
        } else if (keyCode == keyRight) {
            mapped = 5;
        } else if (keyCode != keyClear && keyCode != -11) {
            if (keyCode == keyFire) {
                mapped = 8;
            } else if (keyCode == keySoftLeft) {
                mapped = 11;
            } else if (keyCode == keySoftRight) {
                mapped = 12;
            } else {
                mapped = keyCode;
            }
        } else {
            mapped = 10;
        }
        return mapped;
    }

    /**
     * Picks a keyMaps row from the Default-Vendor-Key property, using row 0 when nothing matches.
     * It then reads the cheat flag, version, default speed and sound mode. Each result is
     * dereferenced, so all these properties must be present, and Default-Speed must parse as an
     * integer. A failure would throw inside the canvas constructor.
     */
    public final void readAppProperties() {
        int vendor = 0;
        if (getAppProperty("Default-Vendor-Key").equals("MOTO1")) {
            vendor = 1;
        } else if (getAppProperty("Default-Vendor-Key").equals("MOTO2")) {
            vendor = 2;
        } else if (getAppProperty("Default-Vendor-Key").equals("SIEMENS")) {
            vendor = 3;
        } else if (getAppProperty("Default-Vendor-Key").equals("LGT")) {
            vendor = 4;
        } else if (getAppProperty("Default-Vendor-Key").equals("SAGEM")) {
            vendor = 5;
        }
        keyFire = keyMaps[vendor][0];
        keySoftLeft = keyMaps[vendor][1];
        keySoftRight = keyMaps[vendor][2];
        keyUp = keyMaps[vendor][3];
        keyDown = keyMaps[vendor][4];
        keyLeft = keyMaps[vendor][5];
        keyRight = keyMaps[vendor][6];
        keyClear = keyMaps[vendor][7];
        if (getAppProperty("Default-Cheat").equals("TRUE")) {
            cheatEnabled = true;
        }
        byte[] bytes = getAppProperty("MIDlet-Version").getBytes();
        version = new String(bytes);
        byte[] speedBytes = getAppProperty("Default-Speed").getBytes();
        speed = Integer.parseInt(new String(speedBytes));
        if (getAppProperty("Default-Sound").equals("1")) {
            soundMode = 1;
            return;
        }
        if (getAppProperty("Default-Sound").equals("3")) {
            soundMode = 3;
        }
    }

    /**
     * true covers the whole canvas. false covers the design-width column at offsetX and reaches 10
     * pixels above and below the content area.
     */
    public final void updateClip(boolean fullScreen) {
        if (fullScreen) {
            clipY = 0;
            clipX = 0;
            clipW = canvas.getWidth();
            clipH = canvas.getHeight();
            return;
        }
        clipX = offsetX;
        clipY = offsetY - 10;
        clipW = designWidth;
        clipH = contentHeight + 20;
    }

    /**
     * Takes content coordinates and shifts them into canvas coordinates with the offsets.
     */
    public final void setClipRect(int x, int y, int width, int height) {
        clipX = x + offsetX;
        clipY = y + offsetY;
        clipW = width;
        clipH = height;
    }

    public final void setClipToRegion(Sprite2 region) {
        clipX = region.x + offsetX;
        clipY = region.y + offsetY;
        clipW = region.width;
        clipH = region.height;
    }

    /**
     * Starts at minus the offsets, which is the canvas origin while paint's content translation is
     * in effect.
     */
    public final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(-offsetX, -offsetY, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Sets defaults first: volume two thirds of maxLevel (maxLevel 99 gives 66), difficulty 2,
     * gameSpeed from speed, sound effects on, vibration and hints off. If "TB3cfg" opens, its
     * values replace them. The read order must match saveSettings.
     */
    public final void loadSettings() {
        RecordStream stream = new RecordStream();
        sound.volume = sound.maxLevel / 3 * 2;
        difficulty = 2;
        gameSpeed = speed;
        sfxOn = true;
        vibrateOn = false;
        hintsOn = false;
        if (stream.open("TB3cfg", false)) {
            sound.volume = stream.readInt();
            difficulty = stream.readInt();
            gameSpeed = stream.readInt();
            sfxOn = stream.readBoolean();
            vibrateOn = stream.readBoolean();
            hintsOn = stream.readBoolean();
            stream.close();
        }
        sound.applyVolume();
    }

    /**
     * Writes the six fields in the order loadSettings reads them. Nothing is written if the record
     * cannot be opened.
     */
    public final void saveSettings() {
        RecordStream stream = new RecordStream();
        if (stream.open("TB3cfg", true)) {
            stream.writeInt(sound.volume);
            stream.writeInt(difficulty);
            stream.writeInt(gameSpeed);
            stream.writeBoolean(sfxOn);
            stream.writeBoolean(vibrateOn);
            stream.writeBoolean(hintsOn);
            stream.close();
        }
    }

    /**
     * Volume is stored at 33 units per step. The method converts to a step, moves one step with
     * wrap-around between 0 and soundMode, converts back, and wraps modulo maxLevel + 1. With
     * soundMode 3, 99 up becomes 0 and 0 down becomes 99. In the options state it plays the
     * options track once.
     */
    public final void changeVolume(boolean increase) {
        sound.volume /= 33;
        sound.volume += increase ? 1 : -1;
        if (sound.volume < 0) {
            sound.volume = soundMode;
        } else if (sound.volume > soundMode) {
            sound.volume = 0;
        }
        sound.volume *= 33;
        sound.volume = (sound.volume + sound.maxLevel + 1) % (sound.maxLevel + 1);
        sound.applyVolume();
        if (state == 1024) {
            playTrack(MidiPlayer.optionsTrack, false);
        }
    }

    /**
     * The value sound.stop returns is kept so restoreScreen can restart it.
     */
    public final void storeCurrentTrack() {
        resumeTrack = sound.stop();
    }

    /**
     * Does nothing when volume is 0 or the track is NO_TRACK. Otherwise it records the track as
     * requestedTrack so it can resume after the canvas is hidden. track indexes the tracks built
     * in loadResources.
     */
    public final void playTrack(int track, boolean loop) {
        if (sound.volume != 0 && track != MidiPlayer.NO_TRACK) {
            requestedTrack = track;
            sound.setLooping(loop);
            sound.playTrack(sound.tracks[track]);
        }
    }

    /**
     * Saves the current state and switches to the new one with the content-area clip. Paint then
     * sees the change and resets subState and the widgets.
     */
    public final void pushState(int newState) {
        stack[stackSize++] = state;
        state = newState;
        updateClip(false);
    }

    /**
     * Returns to the saved state, or to main menu 512 when the stack is empty. If the state
     * actually changes while game.state is 515 or 516, GameplayScreen.needsRedraw is set.
     */
    public final void popState() {
        if (stackSize > 0) {
            prevState = state;
            state = stack[--stackSize];
            if (prevState != state && (game.state == 515 || game.state == 516)) {
                GameplayScreen.needsRedraw = true;
            }
        } else {
            state = 512;
        }
        updateClip(false);
    }

    /**
     * Everything else is built inside the GameCanvas constructor, which calls back into this
     * object.
     */
    public TOB3() {
        canvas = new GameCanvas(this);
    }

    /**
     * Returns 0..bound-1. The remainder keeps nextInt's sign, and abs folds negatives. bound must
     * be nonzero.
     */
    public final int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    public final void createComponents() {
        renderer = new UiDrawer();
        sound = new MidiPlayer();
        resources = new FrameLoader();
        font = new BitmapFont();
        textStore = new TextLoader();
        widgets = new ItemList();
        panel = new DialogFrame();
        random = new Random();
        game = new GameplayScreen(this);
    }

    /**
     * Every chunk of archive "midiTOB3" becomes a track at its own chunk index, which is the
     * number playTrack takes.
     */
    public final void loadResources() {
        texts = textStore.loadLines("txt_in");
        sound.restart();
        renderer.setLoader(resources);
        renderer.loadFontImages();
        panel.attach(this);
        resources.openArchive("midiTOB3");
        sound.tracks = new ByteBuffer[resources.getMaxIndex()];
        for (int i = 0; i < resources.getMaxIndex(); i++) {
            sound.tracks[i] = resources.readChunk(i);
            sound.tracks[i].index = i;
        }
        resources.close();
    }

    /**
     * Can run again after pauseApp; it only makes the canvas current.
     */
    public final void startApp() {
        canvas.display = Display.getDisplay(this);
        canvas.display.setCurrent(canvas);
    }

    /**
     * Starts at the intro, state 260. Settings are loaded and then saved straight back.
     */
    public final void startGame() {
        state = 260;
        loadSettings();
        saveSettings();
    }

    public final void pauseApp() {
        updateClip(true);
    }

    public final void destroyApp(boolean unconditional) {}

    /**
     * Loads script (0,0) and pushes the generic panel state 4096. The opener reads menuResult once
     * it pops back.
     */
    public final void enterPanel(int id) {
        textStore.loadScript(0, 0);
        this.panelId = id;
        pushState(4096);
    }

    /**
     * subState 0 builds a rich text panel for panelId on tick 0 and waits for the zoom box, then
     * selects it and moves on. subState 2 stores the selected link as menuResult, pops, draws the
     * renderer's snapshot and clears panelStrings. Any other sub-state draws the widgets and
     * settles at 1.
     */
    public final void renderState(Graphics graphics) {
        switch (subState) {
            case 0:
                if (stateTicks == 0) {
                    textStore.firstOnly = true;
                    renderer.setColors(16777215, 1185565);
                    widgets.flags &= ~1;
                    RichTextPanel textPanel;
                    if (panelId >= 100) {
                        dialogWidth = 128;
                        // Panel 100 gets a 128 by 110 box and other ids from 100 up get 128 by 96;
                        // both loop their links. Lower ids get 128 by 70 with a drawing origin set
                        // first.
                        dialogHeight = panelId == 100 ? 110 : 96;
                        (textPanel = new RichTextPanel(centerX - (dialogWidth - 18) / 2, centerY - dialogHeight / 2 + 10,
                                dialogWidth - 14, dialogHeight - 16, true)).loop = true;
                    } else {
                        dialogWidth = 128;
                        dialogHeight = 70;
                        renderer.setDrawOrigin(graphics, centerX - dialogWidth / 2, centerY - dialogHeight / 2, dialogWidth,
                                dialogHeight);
                        textPanel = new RichTextPanel(centerX - 56, centerY - dialogHeight / 2 + 10, 112, 52, true);
                    }
                    textPanel.setFlags(true, true, false);
                    textPanel.renderFormatted(textStore, panelId, panelValues, panelStrings);
                    widgets.addItem(textPanel);
                    // The main menu (100) and pause menu (101) reopen with their previous choice
                    // highlighted.
                    if (panelId == 100) {
                        textPanel.selectedLink = lastMainSelected;
                    }
                    if (panelId == 101) {
                        textPanel.selectedLink = lastSelected;
                    }
                }
                if (!panel.drawZoomBox(graphics, centerX - dialogWidth / 2, centerY - dialogHeight / 2, dialogWidth,
                        dialogHeight)) {
                    return;
                }
                widgets.selectNext(true);
                subState++;
                return;
            case 2:
                for (int i = 0; i < widgets.items.size() && !widgets.itemAt(i).selected; i++) {}
                menuResult = ((RichTextPanel) widgets.itemAt(0)).selectedLink;
                popState();
                renderer.drawAndReleaseSnapshot(graphics);
                for (int i = 0; i < panelStrings.length; i++) {
                    panelStrings[i] = null;
                }
                textStore.firstOnly = false;
                return;
            default:
                subState = 1;
                widgets.drawItems(graphics, renderer);
                return;
        }
    }

    /**
     * portraitFrame 99 hides the portrait until updateSubState sets it.
     */
    public final void startDialog(int id) {
        portraitFrame = 99;
        textStore.loadScript(0, id);
        pushState(8192);
    }

    /**
     * Only choices whose value is at least 10000000 are rechecked. Such a choice is enabled when
     * decodeCommand returns a non-negative result. Other entries keep their flag.
     */
    public final void updateChoiceFlags(RichTextPanel textPanel) {
        for (int i = 0; i < textPanel.enabled.length; i++) {
            int command;
            // Large values refer to items the player must own
            if ((command = textStore.getValue(i)) >= 10000000) {
                textPanel.enabled[i] = game.decodeCommand(command) >= 0;
            }
        }
    }

    /**
     * Script dialog in the bottom 80 pixels. subState 0 builds the panel and recurses. 2, 3 and 4
     * run the chosen link's command chain until a text entry is laid out or applyAction returns a
     * negative value. 99, or dialogSignal 2, redraws the frame and reruns resumeCommand. 999
     * closes when allowed. Cases 3, 4, 2 and 99 fall through, in that order, into the default
     * draw.
     */
    public final void updateSubState(Graphics graphics) {
        switch (subState) {
            case 0:
                dialogClosable = false;
                renderer.setColors(16777215, 1185565);
                widgets.addItem(new RichTextPanel(textStore, 0, 10, contentHeight - 72, contentWidth - 20, 65, true))
                        .setFlags(true, true, false);
                updateChoiceFlags((RichTextPanel) widgets.itemAt(0));
                panel.drawFrame(graphics, 0, contentHeight - 80, contentWidth, 80);
                widgets.selectNext(true);
                if (lastMainSelected == 0 && game.state == 2) {
                    widgets.flags &= ~1;
                }
                portraitFrame = 100;
                // resumeCommand is 1016 when the game has no page title and 1015 otherwise.
                resumeCommand = game.pageTitle == null ? 1016 : 1015;
                // A panel whose text has zero height goes straight to command execution.
                if (((RichTextPanel) widgets.itemAt(0)).totalHeight == 0) {
                    subState = 2;
                } else {
                    subState = 1;
                }
                updateSubState(graphics);
                return;
            case 3:
                subState = 1;
                if (portraitFrame < 99) {
                    renderer.drawKeyedImage(graphics, 2, portraitFrame, 0, contentHeight - 80, Graphics.BOTTOM | Graphics.LEFT);
                }
            case 4:
                renderer.setColors(16777215, 1185565);
                ((RichTextPanel) widgets.itemAt(0)).selectedLink++;
            case 2:
                {
                    subState = 1;
                    RichTextPanel textPanel;
                    if ((textPanel = (RichTextPanel) widgets.itemAt(0)).totalHeight == 0) {
                        // For zero-height panels, the first enabled link at or after the current
                        // one is used. At least one must be enabled.
                        while (!textPanel.enabled[textPanel.selectedLink]) {
                            textPanel.selectedLink++;
                        }
                    }
                    int command = textStore.getValue(textPanel.selectedLink);
                    if (afterSave) {
                        afterSave = false;
                        // After a save, the chain restarts at command 70.
                        command = 70;
                    }
                    // Run game commands until a text line is reached
                    while (true) {
                        // When readValues succeeds, the command names a text entry, which is laid
                        // out and ends the chain. A zero-height result repeats the process from
                        // subState 2.
                        if (textStore.readValues(command)) {
                            textPanel.layout(command, false);
                            updateChoiceFlags(textPanel);
                            if (textPanel.totalHeight == 0) {
                                subState = 2;
                                updateSubState(graphics);
                                return;
                            }
                            break;
                        }
                        // Commands 1015 to 1019 become the new resumeCommand and reset the
                        // portrait.
                        if (command >= 1015 && command <= 1019) {
                            portraitFrame = 100;
                            resumeCommand = command;
                        }
                        // applyAction returns the next command. A negative value ends the chain.
                        // If the action moved subState away from 1, the new sub-state is handled
                        // at once.
                        if ((command = game.applyAction(graphics, command)) < 0) {
                            if (subState != 1) {
                                updateSubState(graphics);
                            }
                            return;
                        }
                    }
                }
            case 99:
                // Also reached by fall-through with subState 1, in which case the redraw is
                // skipped.
                if (subState == 99 || dialogSignal == 2) {
                    if (dialogSignal == 2) {
                        dialogSignal = 0;
                    }
                    panel.drawFrame(graphics, 0, contentHeight - 80, contentWidth, 80);
                    game.applyAction(graphics, resumeCommand);
                    renderer.setColors(16777215, 1185565);
                    widgets.updateAll();
                    if (portraitFrame < 99) {
                        renderer.drawKeyedImage(graphics, 2, portraitFrame, 0, contentHeight - 80, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            default:
                subState = 1;
                renderer.setBounds(contentWidth, contentHeight - 80, contentWidth, 80);
                if (!dialogClosable) {
                    widgets.flags &= ~1;
                }
                if (dialogSignal == 1) {
                    widgets.flags |= 1;
                }
                widgets.drawItems(graphics, renderer);
                break;
            case 999:
                subState = 1;
                // A 999 exit closes only when dialogClosable holds and game.state is not 2, or
                // when dialogSignal is 1. Otherwise the dialog stays open.
                if (dialogClosable && game.state != 2 || dialogSignal == 1) {
                    if (dialogSignal == 1) {
                        dialogSignal = 0;
                    }
                    popState();
                    return;
                }
                break;
        }
    }

    /**
     * menuList must hold its items and position by the first frame of 12288. renderMenu then sizes
     * it to 56 pixels wide and 14 per item.
     */
    public final void openListMenu() {
        pushState(12288);
        menuList = new ScrollableList(12, 2);
    }

    public final void renderMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                {
                    menuList.setBounds(menuList.posX, menuList.posY, 56, menuList.itemCount * 14);
                    widgets.addItem(menuList);
                    widgets.selectNext(true);
                    renderer.setColors(16777215, -1);
                    subState = 1;
                    return;
                }
            case 1:
                widgets.drawItems(graphics, renderer);
                return;
            default:
                // A 999 exit returns -1. Any other exit returns the value stored with the selected
                // row.
                if (subState == 999) {
                    menuResult = -1;
                } else {
                    menuResult = menuList.getFrameIndex(menuList.selectedIndex);
                }
                menuList = null;
                popState();
                return;
        }
    }

    /**
     * menuResult starts at the given value. renderResult replaces it with the edited value, or
     * with 0 on a 999 exit.
     */
    public final void openPopup(int value) {
        this.menuResult = value;
        pushState(20480);
        popup = new NumberField(value, 4, 16777215, 2115488);
    }

    public final void renderResult(Graphics graphics) {
        switch (subState) {
            case 0:
                {
                    popup.setBounds(popup.posX, popup.posY, 28, 14);
                    widgets.addItem(popup);
                    widgets.selectNext(true);
                    renderer.setColors(16777215, 2115488);
                    graphics.setColor(2115488);
                    subState = 1;
                    return;
                }
            case 1:
                widgets.drawItems(graphics, renderer);
                return;
            default:
                if (subState == 999) {
                    menuResult = 0;
                } else {
                    menuResult = popup.value;
                }
                popup = null;
                popState();
                return;
        }
    }

    /**
     * The low 12 bits of item select the entry, and its hundreds digit is the category. For
     * categories 0 and 1, value 3 becomes 4000 divided by itself, and value 4 scales it by bits 20
     * to 27 out of 99. Example: entry 105, value 3 of 20 becomes 200, and field 99 gives value 4 =
     * 200. Category 4 uses panel 40 plus value 2. A panel id with no entry in (1,3) falls back to
     * 40.
     */
    public final void showItemInfo(TextLoader store, int item) {
        store.readValues(item & 0xfff);
        panelStrings[0] = store.readLine();
        panelStrings[1] = store.readLine();
        for (int i = 0; i < 9; i++) {
            panelValues[i] = store.getValue(i);
        }
        panelValues[1] = Inventory.statScaled(item);
        pushState(16384);
        int category;
        if ((category = (item & 0xfff) / 100) < 2) {
            panelValues[3] = 4000 / panelValues[3];
            panelValues[4] = (item >> 20 & 0xff) * panelValues[3] / 99;
        }
        textStore.loadScript(1, 3);
        if (category == 4) {
            category = 40 + store.getValue(2);
        }
        if (!textStore.readValues(category)) {
            category = 40;
        }
        panelId = category;
    }

    /**
     * Fills ten values and three rank names for panel 100 of script (1,3). Rank index 0 shows
     * dashes and 1 to 5 come from texts[25] to texts[29], so each spell level must be in 0..5.
     */
    public final void showStatus() {
        panelValues[0] = game.level;
        panelValues[1] = game.score;
        panelValues[2] = game.levelProgress(true);
        panelValues[3] = game.coins;
        panelValues[4] = game.hero.attack;
        panelValues[5] = game.hero.armor;
        panelValues[6] = game.hero.hpMax;
        panelValues[7] = game.hero.hpCurrent;
        panelValues[8] = game.weaponCondition;
        panelValues[9] = game.armorCondition;
        String[] rankNames = {"-------", texts[25], texts[26], texts[27], texts[28], texts[29]};
        panelStrings[0] = rankNames[game.spellLevels[0]];
        panelStrings[1] = rankNames[game.spellLevels[1]];
        panelStrings[2] = rankNames[game.spellLevels[2]];
        pushState(16384);
        textStore.loadScript(1, 3);
        panelId = 100;
    }

    /**
     * Panel 100 gets a zoom-box frame. Other ids get a two-pixel border drawn immediately around a
     * 124 by 87 area. Any sub-state past 1 clears panelStrings and pops.
     */
    public final void renderPanel(Graphics graphics) {
        switch (subState) {
            case 0:
                if (stateTicks == 0) {
                    RichTextPanel textPanel;
                    if (panelId == 100) {
                        textPanel = new RichTextPanel(centerX - 54, centerY - 64, 109, 105, true);
                    } else {
                        textPanel = new RichTextPanel(centerX - 62, centerY - 64 + 16, 124, 87, true);
                    }
                    textPanel.setFlags(true, true, false);
                    textPanel.renderFormatted(textStore, panelId, panelValues, panelStrings);
                    widgets.addItem(textPanel);
                }
                if (panelId == 100) {
                    if (!panel.drawZoomBox(graphics, centerX - 62, centerY - 72, 124, 120)) {
                        return;
                    }
                    renderer.setColors(16777215, 1185565);
                } else {
                    int left = centerX - 62;
                    int top = centerY - 64 + 16;
                    graphics.setColor(5393738);
                    graphics.fillRect(left - 2, top - 2, 126, 2);
                    graphics.fillRect(left - 2, top + 87, 126, 2);
                    graphics.fillRect(left - 2, top - 2, 2, 91);
                    graphics.fillRect(left + 124, top - 2, 2, 91);
                    renderer.setColors(16777215, 0);
                }
                widgets.selectNext(true);
                subState++;
                return;
            case 1:
                subState = 1;
                widgets.drawItems(graphics, renderer);
                return;
            default:
                for (int i = 0; i < panelStrings.length; i++) {
                    panelStrings[i] = null;
                }
                popState();
                return;
        }
    }
}
