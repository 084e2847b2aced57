import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TOB3 extends MIDlet {
    public Renderer renderer = null;
    public SoundPlayer settings = null;
    public ResourceLoader resources = null;
    public AuxModule aux = null;
    public TextStore textStore = null;
    public WidgetManager widgets = null;
    public GameCanvas canvas;
    public DialogFrame panel = null;
    public Random random = null;
    public GameEngine game = null;
    public int keyCooldown = 0;
    public boolean sfxOn;
    public boolean vibrateOn;
    public boolean hintsOn;
    public int state;
    public int prevState;
    public int stateTicks;
    public int subState;
    public int prevSubState;
    public int difficulty = 2;
    public int volumeLevel = 4;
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
    public int[] stack = new int[9];
    public int stackSize = 0;
    // Key codes per vendor: fire, soft left, soft right, up, down, left, right, clear
    private int[][] keyMaps = {{-5, -6, -7, -1, -2, -3, -4, -8}, {-20, -21, -22, -1, -6, -2, -5, 100},
            {20, 21, 22, 1, 6, 2, 5, 100}, {-26, -1, -4, -59, -60, -61, -62, 100}, {-5, -202, -203, -1, -2, -3, -4, -8},
            {-5, -7, -6, -1, -2, -3, -4, -8}};
    public int keyFire = -5;
    public int keySoftLeft = -6;
    public int keySoftRight = -7;
    public int keyUp = -1;
    public int keyDown = -2;
    public int keyLeft = -3;
    public int keyRight = -4;
    public int keyClear = -8;
    public static boolean cheatEnabled;
    public static int designWidth;
    public int hudX;
    public String version = "1.0.0";
    public int speed = 3;
    public int soundMode = 2;
    public String[] texts = null;
    public int pendingSelect = -1;
    public int lastIndex = -1;
    public int dialogHeight = 0;
    public int dialogWidth = 0;
    public int menuResult;
    public int panelId;
    public int[] panelValues = new int[10];
    public String[] panelStrings = new String[4];
    public boolean afterSave = false;
    public int portraitFrame;
    public int resumeCommand;
    public boolean dialogClosable = true;
    public int dialogSignal = 0;
    public ScrollableList menuList = null;
    public ValuePopup popup = null;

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

    public final void setClipRect(int x, int y, int width, int height) {
        clipX = x + offsetX;
        clipY = y + offsetY;
        clipW = width;
        clipH = height;
    }

    public final void setClipToRegion(Region region) {
        clipX = region.x + offsetX;
        clipY = region.y + offsetY;
        clipW = region.width;
        clipH = region.height;
    }

    public final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(-offsetX, -offsetY, canvas.getWidth(), canvas.getHeight());
    }

    public final void loadSettings() {
        RecordStream stream = new RecordStream();
        settings.volume = settings.maxVolume / 3 * 2;
        difficulty = 2;
        volumeLevel = speed;
        sfxOn = true;
        vibrateOn = false;
        hintsOn = false;
        if (stream.open("TB3cfg", false)) {
            settings.volume = stream.readInt();
            difficulty = stream.readInt();
            volumeLevel = stream.readInt();
            sfxOn = stream.readBoolean();
            vibrateOn = stream.readBoolean();
            hintsOn = stream.readBoolean();
            stream.close();
        }
        settings.applyVolume();
    }

    public final void saveSettings() {
        RecordStream stream = new RecordStream();
        if (stream.open("TB3cfg", true)) {
            stream.writeInt(settings.volume);
            stream.writeInt(difficulty);
            stream.writeInt(volumeLevel);
            stream.writeBoolean(sfxOn);
            stream.writeBoolean(vibrateOn);
            stream.writeBoolean(hintsOn);
            stream.close();
        }
    }

    public final void changeVolume(boolean increase) {
        settings.volume /= 33;
        settings.volume += increase ? soundMode : -soundMode;
        if (settings.volume < 0) {
            settings.volume = soundMode;
        } else if (settings.volume > soundMode) {
            settings.volume = 0;
        }
        settings.volume *= 33;
        settings.volume = (settings.volume + settings.maxVolume + 1) % (settings.maxVolume + 1);
        settings.applyVolume();
        if (state == 1024) {
            selectItem(SoundPlayer.optionsTrack, false);
        }
    }

    public final void storeCurrentTrack() {
        lastIndex = settings.stop();
    }

    public final void selectItem(int track, boolean loop) {
        if (settings.volume != 0 && track != -1) {
            pendingSelect = track;
            settings.setLooping(loop);
            settings.play(settings.tracks[track]);
        }
    }

    public final void pushState(int newState) {
        stack[stackSize++] = state;
        state = newState;
        updateClip(false);
    }

    public final void popState() {
        if (stackSize > 0) {
            prevState = state;
            state = stack[--stackSize];
            if (prevState != state && (game.mode == 515 || game.mode == 516)) {
                GameEngine.needsRefresh = true;
            }
        } else {
            state = 512;
        }
        updateClip(false);
    }

    public TOB3() {
        canvas = new GameCanvas(this);
    }

    public final int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    public final void createComponents() {
        renderer = new Renderer();
        settings = new SoundPlayer();
        resources = new ResourceLoader();
        aux = new AuxModule();
        textStore = new TextStore();
        widgets = new WidgetManager();
        panel = new DialogFrame();
        random = new Random();
        game = new GameEngine(this);
    }

    public final void loadResources() {
        texts = textStore.loadTexts("txt_in");
        settings.init();
        renderer.init(resources);
        panel.init(this);
        resources.open("midiTOB3");
        settings.tracks = new MusicTrack[resources.count()];
        for (int i = 0; i < resources.count(); i++) {
            settings.tracks[i] = resources.loadTrack(i);
            settings.tracks[i].index = i;
        }
        resources.close();
    }

    public final void startApp() {
        canvas.display = Display.getDisplay(this);
        canvas.display.setCurrent(canvas);
    }

    public final void startGame() {
        state = 260;
        loadSettings();
        saveSettings();
    }

    public final void pauseApp() {
        updateClip(true);
    }

    public final void destroyApp(boolean unconditional) {}

    public final void enterPanel(int id) {
        textStore.openSection(0, 0);
        this.panelId = id;
        pushState(4096);
    }

    public final void renderState(Graphics graphics) {
        switch (subState) {
            case 0:
                if (stateTicks == 0) {
                    textStore.sectionMode = true;
                    renderer.setTextColors(16777215, 1185565);
                    widgets.flags &= ~1;
                    RichTextPanel textPanel;
                    if (panelId >= 100) {
                        dialogWidth = 128;
                        dialogHeight = panelId == 100 ? 110 : 96;
                        (textPanel = new RichTextPanel(centerX - (dialogWidth - 18) / 2, centerY - dialogHeight / 2 + 10,
                                dialogWidth - 14, dialogHeight - 16, true)).framed = true;
                    } else {
                        dialogWidth = 128;
                        dialogHeight = 70;
                        renderer.drawBox(graphics, centerX - dialogWidth / 2, centerY - dialogHeight / 2, dialogWidth,
                                dialogHeight);
                        textPanel = new RichTextPanel(centerX - 56, centerY - dialogHeight / 2 + 10, 112, 52, true);
                    }
                    textPanel.setStyle(true, true, false);
                    textPanel.setContent(textStore, panelId, panelValues, panelStrings);
                    widgets.add(textPanel);
                    if (panelId == 100) {
                        textPanel.selection = lastMainSelected;
                    }
                    if (panelId == 101) {
                        textPanel.selection = lastSelected;
                    }
                }
                if (!panel.animateOpen(graphics, centerX - dialogWidth / 2, centerY - dialogHeight / 2, dialogWidth,
                        dialogHeight)) {
                    return;
                }
                widgets.setActive(true);
                subState++;
                return;
            case 2:
                for (int i = 0; i < widgets.items.size() && !widgets.get(i).done; i++) {}
                menuResult = ((RichTextPanel) widgets.get(0)).selection;
                popState();
                renderer.clearOverlay(graphics);
                for (int i = 0; i < panelStrings.length; i++) {
                    panelStrings[i] = null;
                }
                textStore.sectionMode = false;
                return;
            default:
                subState = 1;
                widgets.paint(graphics, renderer);
                return;
        }
    }

    public final void startDialog(int id) {
        portraitFrame = 99;
        textStore.openSection(0, id);
        pushState(8192);
    }

    public final void updateChoiceFlags(RichTextPanel textPanel) {
        for (int i = 0; i < textPanel.enabled.length; i++) {
            int command;
            // Large values refer to items the player must own
            if ((command = textStore.valueAt(i)) >= 10000000) {
                textPanel.enabled[i] = game.indexOf(command) >= 0;
            }
        }
    }

    public final void updateSubState(Graphics graphics) {
        switch (subState) {
            case 0:
                dialogClosable = false;
                renderer.setTextColors(16777215, 1185565);
                widgets.add(new RichTextPanel(textStore, 0, 10, contentHeight - 72, contentWidth - 20, 65, true))
                        .setStyle(true, true, false);
                updateChoiceFlags((RichTextPanel) widgets.get(0));
                panel.drawFrame(graphics, 0, contentHeight - 80, contentWidth, 80);
                widgets.setActive(true);
                if (lastMainSelected == 0 && game.mode == 2) {
                    widgets.flags &= ~1;
                }
                portraitFrame = 100;
                resumeCommand = game.currentScene == null ? 1016 : 1015;
                if (((RichTextPanel) widgets.get(0)).pageMode == 0) {
                    subState = 2;
                } else {
                    subState = 1;
                }
                updateSubState(graphics);
                return;
            case 3:
                subState = 1;
                if (portraitFrame < 99) {
                    renderer.drawSprite(graphics, 2, portraitFrame, 0, contentHeight - 80, 36);
                }
            case 4:
                renderer.setTextColors(16777215, 1185565);
                ((RichTextPanel) widgets.get(0)).selection++;
            case 2:
                {
                    subState = 1;
                    RichTextPanel textPanel;
                    if ((textPanel = (RichTextPanel) widgets.get(0)).pageMode == 0) {
                        while (!textPanel.enabled[textPanel.selection]) {
                            textPanel.selection++;
                        }
                    }
                    int command = textStore.valueAt(textPanel.selection);
                    if (afterSave) {
                        afterSave = false;
                        command = 70;
                    }
                    // Run game commands until a text line is reached
                    while (true) {
                        if (textStore.seek(command)) {
                            textPanel.load(command, false);
                            updateChoiceFlags(textPanel);
                            if (textPanel.pageMode == 0) {
                                subState = 2;
                                updateSubState(graphics);
                                return;
                            }
                            break;
                        }
                        if (command >= 1015 && command <= 1019) {
                            portraitFrame = 100;
                            resumeCommand = command;
                        }
                        if ((command = game.runCommand(graphics, command)) < 0) {
                            if (subState != 1) {
                                updateSubState(graphics);
                            }
                            return;
                        }
                    }
                }
            case 99:
                if (subState == 99 || dialogSignal == 2) {
                    if (dialogSignal == 2) {
                        dialogSignal = 0;
                    }
                    panel.drawFrame(graphics, 0, contentHeight - 80, contentWidth, 80);
                    game.runCommand(graphics, resumeCommand);
                    renderer.setTextColors(16777215, 1185565);
                    widgets.refresh();
                    if (portraitFrame < 99) {
                        renderer.drawSprite(graphics, 2, portraitFrame, 0, contentHeight - 80, 36);
                    }
                }
            default:
                subState = 1;
                renderer.setRegion(contentWidth, contentHeight - 80, contentWidth, 80);
                if (!dialogClosable) {
                    widgets.flags &= ~1;
                }
                if (dialogSignal == 1) {
                    widgets.flags |= 1;
                }
                widgets.paint(graphics, renderer);
                break;
            case 999:
                subState = 1;
                if (dialogClosable && game.mode != 2 || dialogSignal == 1) {
                    if (dialogSignal == 1) {
                        dialogSignal = 0;
                    }
                    popState();
                    return;
                }
                break;
        }
    }

    public final void openListMenu() {
        pushState(12288);
        menuList = new ScrollableList(12, 2);
    }

    public final void renderMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                {
                    menuList.setBounds(menuList.left, menuList.top, 56, menuList.count * 14);
                    widgets.add(menuList);
                    widgets.setActive(true);
                    renderer.setTextColors(16777215, -1);
                    subState = 1;
                    return;
                }
            case 1:
                widgets.paint(graphics, renderer);
                return;
            default:
                if (subState == 999) {
                    menuResult = -1;
                } else {
                    menuResult = menuList.idAt(menuList.selected);
                }
                menuList = null;
                popState();
                return;
        }
    }

    public final void openPopup(int value) {
        this.menuResult = value;
        pushState(20480);
        popup = new ValuePopup(value, 4, 16777215, 2115488);
    }

    public final void renderResult(Graphics graphics) {
        switch (subState) {
            case 0:
                {
                    popup.setBounds(popup.left, popup.top, 28, 14);
                    widgets.add(popup);
                    widgets.setActive(true);
                    renderer.setTextColors(16777215, 2115488);
                    graphics.setColor(2115488);
                    subState = 1;
                    return;
                }
            case 1:
                widgets.paint(graphics, renderer);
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

    public final void showItemInfo(TextStore store, int item) {
        store.seek(item & 0xfff);
        panelStrings[0] = store.nextLine();
        panelStrings[1] = store.nextLine();
        for (int i = 0; i < 9; i++) {
            panelValues[i] = store.valueAt(i);
        }
        panelValues[1] = ItemData.baseValue(item);
        pushState(16384);
        int category;
        if ((category = (item & 0xfff) / 100) < 2) {
            panelValues[3] = 4000 / panelValues[3];
            panelValues[4] = (item >> 20 & 0xff) * panelValues[3] / 99;
        }
        textStore.openSection(1, 3);
        if (category == 4) {
            category = 40 + store.valueAt(2);
        }
        if (!textStore.seek(category)) {
            category = 40;
        }
        panelId = category;
    }

    public final void showStatus() {
        panelValues[0] = game.rank;
        panelValues[1] = game.experience;
        panelValues[2] = game.computeWorth(true);
        panelValues[3] = game.gold;
        panelValues[4] = game.player.level;
        panelValues[5] = game.player.strength;
        panelValues[6] = game.player.maxHealth;
        panelValues[7] = panelValues[6] - game.player.healthLost;
        panelValues[8] = game.player.maxMana;
        panelValues[9] = panelValues[8] - game.player.manaLost;
        String[] slotNames = {"-------", texts[25], texts[26], texts[27], texts[28], texts[29]};
        panelStrings[0] = slotNames[game.equipment[0]];
        panelStrings[1] = slotNames[game.equipment[1]];
        panelStrings[2] = slotNames[game.equipment[2]];
        pushState(16384);
        textStore.openSection(1, 3);
        panelId = 100;
    }

    public final void renderPanel(Graphics graphics) {
        switch (subState) {
            case 0:
                if (stateTicks == 0) {
                    Object unused = null;
                    RichTextPanel textPanel;
                    if (panelId == 100) {
                        textPanel = new RichTextPanel(centerX - 54, centerY - 64, 109, 105, true);
                    } else {
                        textPanel = new RichTextPanel(centerX - 62, centerY - 64 + 16, 124, 87, true);
                    }
                    textPanel.setStyle(true, true, false);
                    textPanel.setContent(textStore, panelId, panelValues, panelStrings);
                    widgets.add(textPanel);
                }
                if (panelId == 100) {
                    if (!panel.animateOpen(graphics, centerX - 62, centerY - 72, 124, 120)) {
                        return;
                    }
                    renderer.setTextColors(16777215, 1185565);
                } else {
                    int left = centerX - 62;
                    int top = centerY - 64 + 16;
                    int unusedOffset = 0;
                    graphics.setColor(5393738);
                    graphics.fillRect(left - 2, top - 2, 126, 2);
                    graphics.fillRect(left - 2, top + 87, 126, 2);
                    graphics.fillRect(left - 2, top - 2, 2, 91);
                    graphics.fillRect(left + 124, top - 2, 2, 91);
                    renderer.setTextColors(16777215, 0);
                }
                widgets.setActive(true);
                subState++;
                return;
            case 1:
                subState = 1;
                widgets.paint(graphics, renderer);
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
