/*
 * Runs the game's screen. A background thread asks for a repaint of the host's clip rectangle and
 * then sleeps 30 ms. Each paint call advances a state machine whose variables live in the TOB3
 * host: state, subState, stateTicks and a state stack. Paint then hands off to the render or
 * handler method for the current state code. Key events are mapped through the host and go either
 * to the gameplay screen or to the widget list of the current menu, mostly by bumping subState,
 * which the next paint acts on. Save slots are kept in a four-entry index record plus one record
 * per slot.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set by showNotify and hideNotify. The next paint then clears the whole canvas and calls
	 * restoreScreen, which resets this flag.
	 */
	public boolean needsRedraw;
	public Display display;
	public TOB3 host;
	public Thread gameThread;
	public boolean paused = false;
	/**
	 * Flipped by toggleRunning when cheats are enabled and key code 0x37 is pressed.
	 */
	public boolean running = true;
	/**
	 * Labels and counts for the four save slots. They are null until syncSaveIndex first runs, and
	 * renderSaveLoad sets them back to null when its screen exits.
	 */
	public String saveNames[];
	public int saveCounts[];
	/**
	 * Set when saving onto an occupied slot. After the confirmation panel pops back, paint resets
	 * subState to 0, and renderSaveLoad then finishes the save if menuResult is 0.
	 */
	public boolean overwritePending = false;
	/**
	 * Slot waiting for overwrite confirmation; -1 means none.
	 */
	public int selectedSave = -1;
	public int animFrame = 0;
	/**
	 * Set by handleIntroKey. renderIntro reads it in subState 3 and clears it.
	 */
	public boolean confirmed = false;
	/**
	 * Stays -1 until the opening scene's first frame has cleared the screen. This stops that first
	 * step from running again on a later tick-0 frame. It is reset to -1 when the scene ends.
	 */
	public int cutsceneStep = -1;
	/**
	 * Options row highlighted on the previous frame. When the row changes, widgets.updateAll runs.
	 */
	public int lastOption = -1;
	/**
	 * True while the gameplay timer runs. It starts true, so the first non-gameplay frame calls
	 * pauseTimer.
	 */
	public boolean gameLoaded = true;
	/**
	 * Last top-level screen drawn: 512 for menus and the ending, 65536 for gameplay. restoreScreen
	 * picks its backdrop from this value.
	 */
	public int lastRenderState = 0;

	/**
	 * The host setup order matters. Properties choose the key map. Components must exist before
	 * resources load into them. updateViewDimensions writes into host.game, which createComponents
	 * builds. startGame sets state 260 and loads settings before the paint thread starts.
	 */
	public GameCanvas(TOB3 host) {
		this.host = host;

		// Full screen mode is set before updateViewDimensions, so getWidth and getHeight report
		// the whole display.
		setFullScreenMode(true);

		host.readAppProperties();
		host.createComponents();
		host.loadResources();
		updateViewDimensions();
		host.startGame();

		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * The requested track becomes the one to resume. needsRedraw makes the next paint run
	 * restoreScreen, which restarts that track in the states it lists.
	 */
	public final void showNotify() {
		host.resumeTrack = host.requestedTrack;
		paused = false;
		needsRedraw = true;
	}

	/**
	 * During active play, checkPause pushes the pause state and the music is left alone. Otherwise
	 * the music is stopped and what sound.stop returns is kept in resumeTrack.
	 */
	public final void hideNotify() {
		if (!checkPause()) {
			host.storeCurrentTrack();
		}
		needsRedraw = true;
		paused = true;
	}

	public final void toggleRunning() {
		if (!running) {
			running = true;
		} else {
			running = false;
		}
	}

	/**
	 * Endless loop. Any exception, including an interrupted sleep, is swallowed and the loop
	 * continues. serviceRepaints waits until paint has run, so each frame is complete before the
	 * 30 ms sleep.
	 */
	public final void run() {
		while (true) {
			try {
				// Only the host's clip rectangle is requested. TOB3.updateClip switches it between
				// the whole canvas and the centred content area.
				repaint(host.clipX, host.clipY, host.clipW, host.clipH);
				serviceRepaints();
				Thread.sleep(30L);
			} catch (Exception exception) {
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (needsRedraw) {
			host.updateClip(true);
			host.fillBackground(graphics, 0);
		}
		// An accepted key press raises keyCooldown to 1, and each painted frame lowers it. So
		// keyPressed accepts at most one press per frame.
		if (host.keyCooldown > 0) {
			host.keyCooldown--;
		}

		// From here on, drawing uses content coordinates. The matching negative translate at the
		// end keeps the next frame starting from the canvas origin.
		graphics.translate(host.offsetX, host.offsetY);
		if (needsRedraw) {
			restoreScreen(graphics);
		}

		// stateTicks counts frames since the last state or sub-state change. Many screens do their
		// one-time setup when it is 0.
		host.stateTicks++;
		// Restart the tick counter whenever the state or sub-state changes
		if (host.state != host.prevState) {
			host.stateTicks = 0;
			host.subState = 0;
			host.prevSubState = 0;
			host.prevState = host.state;
			// Widgets belong to one state, so they are discarded on every state change, including
			// a return through popState.
			host.widgets.clear();
		} else if (host.subState != host.prevSubState) {
			host.stateTicks = 0;
			host.prevSubState = host.subState;
		}

		// In gameplay with game.state 3, the world is drawn directly. The first such frame after
		// another screen resumes the timer and runs a full onFrame instead.
		if (host.state == 65536 && host.game.state == 3) {
			if (!gameLoaded) {
				host.game.resumeTimer();
				host.game.onFrame(graphics);
				gameLoaded = true;
			} else {
				host.game.stateTicks++;
				host.game.drawWorld(graphics, true);
			}
		} else {
			if (gameLoaded) {
				host.game.pauseTimer();
				gameLoaded = false;
			}
			renderCurrentState(graphics);
		}

		graphics.translate(-host.offsetX, -host.offsetY);
	}

	/**
	 * Restarts music for the listed states, then redraws the backdrop of the last top-level
	 * screen. It returns early for the dialog state and for stacks opened from 513 or 1281.
	 */
	public final void restoreScreen(Graphics graphics) {
		int cmd = -1;
		needsRedraw = false;

		if (host.sound.volume > 0) {
			if (host.state == 261 || host.state == 2457 || host.game.state == 2 && host.state == 8192
					|| host.state == 65536 && host.game.state == 5 && host.state != 4096
					|| host.state == 65536 && host.game.state == 3 && host.state != 4096) {
				host.resumeTrack = host.requestedTrack;
				// requestedTrack is cleared before playTrack, which sets it again if it actually
				// plays.
				if (host.sound.isValidMode(host.resumeTrack)) {
					host.requestedTrack = MidiPlayer.NO_TRACK;
					host.playTrack(host.resumeTrack, true);
				}
			}
			host.resumeTrack = MidiPlayer.NO_TRACK;
		}

		// The bottom stack entry tells which screen the current stack of screens was opened from.
		if (host.stackSize > 0) {
			cmd = host.stack[0];
		}

		// Dialog state: the backdrop goes black and subState 99 makes updateSubState redraw the
		// frame and rerun resumeCommand.
		if (host.state == 8192) {
			host.fillBackground(graphics, 0);
			host.subState = 99;
			return;
		}

		host.fillBackground(graphics, 0xffffff);

		// The current popup is abandoned. Example: with one entry 513 on the stack, popState
		// restores 513 and the decrement gives 512, which rebuilds the main menu. 1281 becomes
		// 1280 in the same way.
		switch (cmd) {
		case 513:
		case 1281:
			host.popState();
			host.state--;
			return;
		}

		switch (lastRenderState) {
		case 512:
			host.updateClip(true);
			host.panel.drawHeaderFooter(graphics);
			break;

		case 65536:
			// game.state 2 and 4 get only a black fill, and they also skip the prevState reset
			// below.
			if (host.game.state == 2 || host.game.state == 4) {
				host.fillBackground(graphics, 0);
				return;
			}
			host.updateClip(true);
			if (host.game.drawState == 4) {
				host.game.drawFullScreen(graphics);
			} else if (host.game.drawState == 2) {
				host.game.drawWorld(graphics, false);
			}

			host.updateClip(true);

			if (host.game.overlay != null) {
				host.game.overlay.paintImage(graphics, false);

				// Overlay bounds are 115 by 128 pixels, starting 58 pixels right of centre and 64
				// above it.
				host.renderer.setBounds(host.centerX - 57 + 115, host.centerY - 64, 115, 128);

				host.renderer.drawArrows(graphics, 255);
				host.game.overlay.draw(graphics);

			} else if (host.game.state < 768) {
				host.game.lastPhase = -1;
			}
			break;
		}
		// Forces paint's state-change branch on this same frame. That zeroes stateTicks and
		// subState and clears the widgets, so the current screen builds itself again.
		host.prevState = -1;
	}

	/**
	 * The content area is as wide as the canvas and at most 176 pixels high, centred vertically
	 * with an even offset. Example on 176 by 220: contentHeight 176, offsetY 22, clipHeight 198,
	 * centerY 88. anchorY is 83, rounded down to 82. viewWidth is 176/32+2 = 7, viewHeight
	 * 220/16+2 = 15, and hudX (176-128)/2 = 24.
	 */
	public final void updateViewDimensions() {
		// designWidth takes the real width, so offsetX below works out to 0 and contentWidth keeps
		// the full width.
		host.canvasWidth = host.contentWidth = TOB3.designWidth = getWidth();
		host.fullHeight = host.contentHeight = host.clipHeight = getHeight();
		if (host.contentHeight > 176)
			host.contentHeight = 176;
		// Masking with 0xfffe clears the low bit, keeping the vertical offset even.
		host.offsetY = (getHeight() - host.contentHeight) / 2 & 0xfffe;
		host.offsetX = (getWidth() - TOB3.designWidth) / 2;
		host.clipHeight -= host.offsetY;
		host.contentWidth -= host.offsetX;

		host.centerY = host.contentHeight / 2;
		host.centerX = TOB3.designWidth / 2;
		host.game.anchorX = host.centerX;
		host.game.anchorY = host.centerY - 5;
		host.game.anchorY &= 0xfffe;
		host.game.viewWidth = host.canvasWidth / 32 + 2;
		host.game.viewHeight = host.fullHeight / 0x10 + 2;
		host.hudX = (host.contentWidth - 128) / 2;
	}

	/**
	 * The cheat toggle is checked on the raw code, before the cooldown gate. After mapping,
	 * gameplay gets every key. Other screens accept keys only while subState is 1 or 3, so screens
	 * that are still building or exiting ignore presses.
	 */
	public final void keyPressed(int keyCode) {
		if (TOB3.cheatEnabled && keyCode == 0x37) {
			toggleRunning();
		}
		if (host.keyCooldown > 0) {
			return;
		}
		host.keyCooldown++;

		keyCode = host.mapKey(keyCode);
		switch (host.state) {
		case 65536:
			host.game.onTap(keyCode);
			return;
		default:
			// Only subState 1 (waiting) and 3 accept input on menu screens.
			if (host.subState != 3 && host.subState != 1) {
				return;
			}

			switch (host.state) {
			case 1024:
				handleOptionsKey(keyCode);
				return;
			default:
				if (!host.widgets.isEmpty()) {
					if (host.state == 260) {
						handleIntroKey(keyCode);
						return;
					}
					handleWidgetKey(keyCode);
					return;
				}
				// With no widgets, state 256 ignores keys, and any other screen advances one
				// sub-state per press. The title screen leaves through this path.
				if (host.state != 256) {
					advanceSubState(keyCode);
				}
			}
			return;
		}
	}

	/**
	 * Releases bypass keyCooldown. A widget cursor of 6 after the release sends the screen to
	 * subState 99 with a full-screen clip, even when the list is empty.
	 */
	public final void keyReleased(int key) {
		key = host.mapKey(key);
		switch (host.state) {
		case 65536:
			host.game.onReleaseKey(key);
			return;

		default:

			if (!host.widgets.isEmpty()) {
				host.widgets.applyAction(key);
			}

			if (host.widgets.cursor == 6) {
				host.updateClip(true);
				host.subState = 99;
			}
		}
	}

	/**
	 * Repeats reach only the widgets and are dropped when the list is empty.
	 */
	public final void keyRepeated(int key) {
		if (!host.widgets.isEmpty()) {
			key = host.mapKey(key);
			host.widgets.tickItems(key);
		}
	}

	/**
	 * Link 1 of the intro panel, or clear (10) or key 0x32, marks sound off. Fire (8) or key 0x31
	 * moves on, and link 1 still decides the choice. subState 3 makes renderIntro apply it.
	 */
	public final void handleIntroKey(int cmd) {
		handleWidgetKey(cmd);
		RichTextPanel richPanel;
		richPanel = (RichTextPanel) host.widgets.itemAt(0);
		if (richPanel.selectedLink == 1) {
			confirmed = true;
		}
		switch (cmd) {
		case 8:
		case 0x31:
			host.subState = 3;
			if (richPanel.selectedLink == 1) {
				confirmed = true;
			}
			break;

		case 10:
		case 0x32:
			host.subState = 3;
			confirmed = true;
			break;
		}
	}

	/**
	 * Row 0 steps the volume down with 2 and up with 5, 8 or 11. Turning sound on or off sets
	 * subState 3 so renderOptions refreshes the row icon. Row 1 changes gameSpeed.
	 */
	public final void handleOptionsKey(int cmd) {
		handleWidgetKey(cmd);
		ScrollableList list;
		list = (ScrollableList) host.widgets.itemAt(0);
		int vol;
		switch (list.selectedIndex) {
		case 0:
			vol = host.sound.volume;
			switch (cmd) {
			case 2:
				host.changeVolume(false);
				if (vol == 0 || host.sound.volume == 0) {
					host.subState = 3;
				}
				return;
			case 5:
			case 8:
			case 11:
				host.changeVolume(true);
				if (vol != 0 && host.sound.volume != 0) {
					return;
				}

				host.subState = 3;
				return;
			}
			break;
		case 1:
			switch (cmd) {
			case 2:
				host.gameSpeed--;
				break;
			case 5:
			case 8:
			case 11:
				host.gameSpeed++;
				break;
			}
			// Adding 5 keeps the result in 0..4. From 0, left gives -1, then (-1+5)%5 = 4. From 4,
			// right gives 5, then 0.
			host.gameSpeed = (host.gameSpeed + 5) % 5;
			break;
		}
	}

	/**
	 * After the widgets handle the key, the low 16 bits of their cursor decide the outcome. 1
	 * moves to the next sub-state, which screens usually treat as a selection. 6 goes to 99 and
	 * 32768 to 999; both are exits. dialogSignal 1 becomes 2 on an advance.
	 */
	public final void handleWidgetKey(int key) {
		host.widgets.handleKey(key);
		switch ((host.widgets.cursor & 0xffff)) {
		case 1:
			host.subState++;
			if (host.dialogSignal == 1) {
				host.dialogSignal = 2;
			}
			return;
		case 6:
			host.subState = 99;
			host.updateClip(true);
			return;
		case 32768:
			host.subState = 999;
			return;
		}
	}

	public final void advanceSubState(int key) {
		host.subState++;
	}

	/**
	 * Creates four empty slots labelled '<' + texts[31] + '>' with count 0 on first use. It then
	 * writes all name/count pairs to record "FAT" or reads them back. Both directions pass 16 as
	 * the string length, so the two loops must keep the same layout. If the record cannot be
	 * opened for reading, the empty labels stay.
	 */
	public final void syncSaveIndex(boolean write) {
		if (saveNames == null) {
			saveNames = new String[4];
			saveCounts = new int[4];
			for (int k = 0; k < 4; k++) {
				saveNames[k] = (new StringBuffer("<")).append(host.texts[31])
						.append(">").toString();
				saveCounts[k] = 0;
			}

		}
		RecordStream recordstream = new RecordStream();
		if (write) {
			recordstream.open("FAT", true);
			for (int l = 0; l < 4; l++) {
				recordstream.writeString(saveNames[l], 16);
				recordstream.writeInt(saveCounts[l]);
			}

			recordstream.close();
			return;
		}
		if (recordstream.open("FAT", false)) {
			for (int i = 0; i < 4; i++) {
				saveNames[i] = recordstream.readString(16);
				saveCounts[i] = recordstream.readInt();
			}

			recordstream.close();
		}
	}

	/**
	 * Builds text from a number of seconds, appending texts[32], texts[33] and texts[34] after the
	 * three numbers. Example: 3725 gives 1, 2 and 5 with those suffixes. 3600 gives 1, 0 and 0,
	 * since seconds are added whenever the total is positive. 0 gives an empty string.
	 */
	public final String formatTime(int time) {
		String txt = "";
		if (time >= 3600) {
			txt = (new StringBuffer(String.valueOf(txt)))
					.append(time / 3600).append(host.texts[32]).toString();
		}
		if (time >= 60) {
			txt = (new StringBuffer(String.valueOf(txt)))
					.append(time % 3600 / 60).append(host.texts[33]).toString();
		}
		if (time > 0) {
			txt = (new StringBuffer(String.valueOf(txt)))
					.append(time % 60).append(host.texts[34]).toString();
		}
		return txt;
	}

	/**
	 * Shared by saving (768) and loading (769). subState 0 first finishes a confirmed overwrite.
	 * On tick 0 it reads the slot index, and on later frames it builds the list once the zoom box
	 * is drawn. subState 2 acts on the highlighted slot. 999 pops the state and falls into the
	 * default, which releases the slot arrays.
	 */
	public final void renderSaveLoad(Graphics graphics, boolean saving) {
		switch (host.subState) {
		case 0: {
			// Overwrite confirmed in the previous dialog
			if (overwritePending && selectedSave > -1) {
				overwritePending = false;
				RecordStream recordstream;
				// menuResult 0 counts as yes from the confirmation panel. Slot records are named
				// "SAVE" plus the slot number.
				if (host.menuResult == 0 && (recordstream = new RecordStream()).open(
						new StringBuffer("SAVE").append(selectedSave).toString(), saving)) {
					// 9999 lands in the default branch on the recursive call below, releasing the
					// slot arrays and the renderer cache.
					host.subState = 9999;
					host.popState();
					if (saving) {
						saveNames[selectedSave] = new StringBuffer(String.valueOf(host.game.stage + 1)).append(".")
								.append(host.texts[51]).toString();
						saveCounts[selectedSave] = host.game.saveState(recordstream);
						// Each save costs 10 coins, deducted only after saveState has run.
						host.game.coins -= 10;
						syncSaveIndex(true);
						selectedSave = 0;
					}
					recordstream.close();
					renderSaveLoad(graphics, saving);
					if (saving) {
						// After saving, the dialog named by the current page entry's target
						// starts. afterSave makes updateSubState begin it at command 70.
						host.startDialog(host.game.pageEntries[host.game.pageIndex].target);
						host.afterSave = true;
						return;
					}
				}
			}
			// Tick 0 only sets the clip and reads the index. Building waits for later frames.
			if (host.stateTicks == 0) {
				host.updateClip(false);
				syncSaveIndex(false);
				return;
			}
			// Building continues only once drawZoomBox returns true; until then this branch
			// repeats every frame.
			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}
			host.renderer.setColors(0xffffff, -1);
			host.renderer.drawText(graphics, saving ? host.texts[35] : host.texts[36], host.centerX,
					host.centerY - 52, Graphics.TOP | Graphics.HCENTER);
			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);
			ScrollableList list = new ScrollableList(24, 3);
			host.widgets.addItem(list).setBounds(host.centerX - 50, host.centerY - 30, 100, 78);
			host.widgets.selectNext(true);
			for (int i = 0; i < 4; i++) {
				list.addItem(null, new StringBuffer(String.valueOf(saveNames[i])).append('\n')
						.append(formatTime(saveCounts[i])).toString());
			}
			host.renderer.setColors(0xffffff, -1);
			host.subState++;
			break;
		}
		case 1:
			break;
		case 2: {
			host.subState = 1;
			ScrollableList list = (ScrollableList) host.widgets.itemAt(0);
			// Saving onto a slot whose label differs from the empty label asks first by pushing
			// panel 75. When that panel pops, paint resets subState to 0, where overwritePending
			// is handled.
			if (saving && !saveNames[list.selectedIndex]
					.equals(new StringBuffer("<").append(host.texts[31]).append(">").toString())) {
				selectedSave = list.selectedIndex;
				overwritePending = true;
				host.enterPanel(75);
				return;
			}
			RecordStream recordstream;
			if ((recordstream = new RecordStream()).open(new StringBuffer("SAVE").append(list.selectedIndex).toString(),
					saving)) {
				host.subState = 9999;
				host.popState();
				if (saving) {
					saveNames[list.selectedIndex] = new StringBuffer(String.valueOf(host.game.stage + 1)).append(".")
							.append(host.texts[51]).toString();
					saveCounts[list.selectedIndex] = host.game.saveState(recordstream);
					host.game.coins -= 10;
					syncSaveIndex(true);
				} else {
					// Loading clears the maze flags and game state before reading the slot. It
					// then enters gameplay with game.state 4 and an empty stack.
					host.game.maze.clearFlags();
					host.game.resetState();
					host.game.loadState(recordstream);
					host.state = 65536;
					host.game.state = 4;
					host.stackSize = 0;
				}
				recordstream.close();
				renderSaveLoad(graphics, saving);
				if (saving) {
					host.startDialog(host.game.pageEntries[host.game.pageIndex].target);
					host.afterSave = true;
					return;
				}
			}
			return;
		}
		case 999:
			host.popState();
		default:
			saveNames = null;
			saveCounts = null;
			host.updateClip(false);
			host.renderer.clearCache();
			return;
		}
		ScrollableList list;
		(list = (ScrollableList) host.widgets.itemAt(0)).visible = saving || saveCounts[list.selectedIndex] != 0;
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Runs after quit confirmation panel 99 pops. menuResult 1 reopens the pause menu through
	 * 1280. Anything else resets the game and returns to the main menu with an empty stack.
	 */
	public final void handleQuitToTitle(Graphics graphics) {
		if (host.menuResult == 1) {
			host.state = 1280;
			return;
		}
		host.renderer.clearCache();
		host.state = 512;
		host.stackSize = 0;
		host.game.resetState();
		host.updateClip(true);
	}

	/**
	 * Runs after panel 80 pops. menuResult 1 returns to the main menu, and any other result ends
	 * the MIDlet.
	 */
	public final void handleExitConfirm(Graphics graphics) {
		if (host.menuResult == 1) {
			host.state = 512;
			return;
		}
		host.notifyDestroyed();
	}

	/**
	 * Moves to handler state 1281 before enterPanel pushes panel 101. When the panel pops, 1281
	 * reads menuResult.
	 */
	public final void openPauseMenu(Graphics graphics) {
		host.sound.stop();
		host.state = 1281;
		host.enterPanel(101);
		host.game.drawWorldFrame(graphics);
	}

	/**
	 * Choices 1 to 3 set state 1280 before pushing load, options or help topics, so popping back
	 * from them reopens the pause menu. 0 resumes play by popping. 4 goes to the quit
	 * confirmation.
	 */
	public final void handlePauseMenu(Graphics graphics) {
		host.game.lastTickTime = 0;
		// Kept so renderState highlights the same link when the pause panel opens again.
		host.lastSelected = host.menuResult;
		switch (host.menuResult) {
		case 1: // '\001'
			host.state = 1280;
			host.pushState(769);
			return;

		case 0: // '\0'
			host.popState();
			if (host.game.state == 3) {
				host.playTrack(MidiPlayer.titleTrack, true);
			}
			return;

		case 2: // '\002'
			host.state = 1280;
			host.pushState(1024);
			return;

		case 3: // '\003'
			host.state = 1280;
			host.pushState(0x10003);
			return;

		case 4: // '\004'
			host.state = 1282;
			host.game.drawWorldFrame(graphics);
			host.enterPanel(99);
			return;
		}
	}

	/**
	 * state becomes 512 first, so every screen pushed here returns to the main menu. 0 starts a
	 * new game at game.state 1, and 5 asks for exit confirmation.
	 */
	public final void handleMainMenu(Graphics graphics) {
		host.state = 512;
		host.lastMainSelected = host.menuResult;
		switch (host.menuResult) {
		case 0: // '\0'
			host.state = 65536;
			host.game.state = 1;
			return;
		case 4: // '\004'
			host.textStore.loadScript(1, 4);
			host.selectedOption = 80;
			host.pushState(65540);
			return;
		case 2: // '\002'
			host.pushState(1024);
			return;
		case 1: // '\001'
			host.pushState(769);
			return;
		case 3: // '\003'
			host.pushState(65539);
			return;
		case 5: // '\005'
			host.state = 514;
			host.enterPanel(80);
			return;
		}
	}

	/**
	 * Pushes the pause state only during play (game.state 5 or 3). The result tells hideNotify
	 * whether to leave the music alone.
	 */
	public final boolean checkPause() {
		if (host.state == 65536 && (host.game.state == 5 || host.game.state == 3)) {
			host.pushState(1280);
			return true;
		}
		return false;
	}

	/**
	 * Draws the menu backdrop once, then leaves handler 513 under panel 100. When the panel pops,
	 * 513 reads the choice.
	 */
	public final void openMainMenu(Graphics graphics) {
		host.renderer.clearCache();
		host.fillBackground(graphics, 0x000000);
		host.sound.stop();
		host.panel.drawHeaderFooter(graphics);
		host.state = 513;
		host.enterPanel(100);
	}

	/**
	 * Tick 0 loads the intro images into the dialog frame and renderer and loads script (1,4).
	 * Later frames draw the zoom box, the title of entry 100 and a rich panel formatted from entry
	 * 101. subState 3 applies the sound choice and moves to the title screen, 261. Other exits
	 * push 261 without touching the sound.
	 */
	public final void renderIntro(Graphics graphics) {
		switch (host.subState) {
		case 0: {
			if (host.stateTicks == 0) {
				host.widgets.flags &= ~1;
				host.renderer.clearImageCache();
				host.resources.openArchive("imgIntro");
				for (int i = 0; i < 4; i++) {
					DialogFrame.frameImages[i] = host.resources.loadImage(1 + i);
				}
				DialogFrame.frameImages[4] = host.resources.loadImage(6);
				DialogFrame.frameImages[5] = host.resources.loadImage(7);
				host.renderer.iconSheet = host.resources.loadImage(5);
				host.renderer.barSheet = host.resources.loadImage(8);
				host.resources.close();
				host.textStore.loadScript(1, 4);
				host.selectedOption = 100;

				host.fillBackground(graphics, 0xffffff);

				host.updateClip(false);
				return;
			}

			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}

			host.textStore.readValues(host.selectedOption);

			host.renderer.setColors(0xffffff, 0x121721);
			host.renderer.drawText(graphics, host.textStore.readLine(), host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);
			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);

			RichTextPanel richPanel;
			(richPanel = new RichTextPanel(host.centerX - 54, host.centerY - 30, 108, 78, true)).setFlags(true,
					true, false);
			richPanel.renderFormatted(host.textStore, host.selectedOption + 1, null, null);
			host.widgets.addItem(richPanel);

			host.widgets.selectNext(true);
			host.renderer.setColors(0xffffff, 0x121721);
			host.subState++;
			break;
		}
		case 1:
			break;

		case 3:
			// Sound off was chosen on the intro screen
			if (confirmed) {
				confirmed = false;
				host.sound.volume = 0;
			} else if (host.sound.volume == 0) {
				host.sound.volume = host.soundMode * 33;
			}
			host.sound.applyVolume();
			host.renderer.clearCache();
			// state is set to 261 before pushState, so the saved entry is also 261 and popping
			// from the title stays on the title.
			host.state = 261;
			host.selectedOption = 100;
			host.pushState(261);
			return;

		default:
			host.updateClip(false);
			host.pushState(261);
			return;
		}
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Tick 0 loads 11 title images into the renderer cache and starts the title track. subState 10
	 * then shows three keyed images for 50 frames each. subState 1 draws a prompt that is visible
	 * 10 frames out of every 20. Any other sub-state, such as 2 after a key press, moves to the
	 * main menu.
	 */
	public final void renderTitle(Graphics graphics) {
		switch (host.subState) {
		case 0:
			if (host.stateTicks == 0) {
				host.playTrack(MidiPlayer.titleTrack, true);
				host.resources.openArchive("imgTitle");
				for (int i = 0; i < 11; i++) {
					host.renderer.imageCache[i] = host.resources.loadImage(i);
				}
				host.resources.close();
				host.updateClip(true);
			}
			// subState 10 is neither 1 nor 3, so keys are ignored until the prompt appears.
			animFrame = 0;
			host.subState = 10;
			return;

		case 1:
			host.renderer.drawCacheGrid(graphics, host.clipX, host.clipY, host.clipW, host.clipH);
			if (animFrame % 20 >= 10) {
				host.renderer.drawText(graphics, host.texts[30], host.centerX, host.contentHeight - 30, Graphics.TOP | Graphics.HCENTER);
			}
			animFrame++;
			return;
		case 10:
			host.renderer.drawCacheGrid(graphics, host.clipX, host.clipY, host.clipW, host.clipH);
			if (animFrame < 50) {
				host.renderer.drawKeyedImage(graphics, 13, 8, host.centerX, host.contentHeight - 50, Graphics.TOP | Graphics.HCENTER);
			} else if (animFrame < 100) {
				host.renderer.drawKeyedImage(graphics, 13, 9, host.centerX, host.contentHeight - 50, Graphics.TOP | Graphics.HCENTER);
			} else if (animFrame < 150) {
				host.renderer.drawKeyedImage(graphics, 13, 10, host.centerX, host.contentHeight - 50, Graphics.TOP | Graphics.HCENTER);
			} else {
				host.subState = 1;
			}
			animFrame++;
			return;
		default:
			animFrame = 0;
			host.renderer.clearCache();
			host.state = 512;
			host.updateClip(true);
			return;
		}
	}

	/**
	 * The first tick-0 frame only clears to black. The next frame adds a scrolling text box from
	 * script (1,5). subState 2 draws it until its first item reaches phase 2. The last step starts
	 * a new game in game.state 2 with the opening track and dialog 100.
	 */
	public final void renderOpeningScene(Graphics graphics) {
		switch (host.subState) {
		case 0:
			if (host.stateTicks == 0 && cutsceneStep == -1) {
				host.updateClip(true);
				host.fillBackground(graphics, 0);
				cutsceneStep++;
				return;
			}
			host.textStore.loadScript(1, 5);
			host.widgets.addItem(new ScrollingTextBox(host.textStore, 16)).setBounds(-host.offsetX,
					host.centerY - 50, host.canvasWidth, 100);
			host.subState = 1;
			break;

		case 1:
			break;

		case 2:
			host.fillBackground(graphics, 0);
			host.renderer.drawBadge(graphics, host.widgets.flags);
			host.widgets.drawVisible(graphics, host.renderer);
			if (host.widgets.itemAt(0).phase == 2) {
				host.subState++;
			}
			return;

		default:
			cutsceneStep = -1;
			host.fillBackground(graphics, 0);
			host.state = 65536;
			host.game.state = 2;
			host.game.startNewGame();
			host.playTrack(MidiPlayer.openingTrack, true);
			host.startDialog(100);
			return;
		}
		// Case 0 sets 1 and this makes it 2, so the box is drawn from the next frame.
		host.subState++;
		host.fillBackground(graphics, 0);
		host.renderer.setBounds(host.contentWidth, host.contentHeight, host.contentWidth, 0);
	}

	/**
	 * Resets the game on the first frame and scrolls the ending script (1,6) until its box reaches
	 * phase 2. It then returns to the main menu with panel 90 pushed over it.
	 */
	public final void renderEnding(Graphics graphics) {
		switch (host.subState) {
		case 0:
			if (host.stateTicks == 0) {
				host.updateClip(true);
				host.game.resetState();
				System.gc();
				return;
			}
			host.textStore.loadScript(1, 6);
			host.widgets.addItem(new ScrollingTextBox(host.textStore, 16)).setBounds(-host.offsetX,
					host.centerY - 60, host.canvasWidth, 120);
			host.subState = 1;
			break;

		case 1:
			break;

		case 2:
			host.fillBackground(graphics, 0);
			if (!host.dialogClosable) {
				host.widgets.flags &= ~4;
			}
			host.renderer.setPosition(0, -100);
			host.widgets.drawItems(graphics, host.renderer);
			if (host.widgets.itemAt(0).phase == 2) {
				host.subState++;
			}
			return;

		default:
			host.updateClip(true);
			host.renderer.clearCache();
			host.state = 512;
			host.enterPanel(90);
			return;
		}
		host.subState++;
		host.fillBackground(graphics, 0);
	}

	/**
	 * Maps each state code to its renderer. The host's shared screens are 4096 (panel), 8192
	 * (script dialog), 12288 (list menu), 16384 (info panel) and 20480 (number popup). Pairs such
	 * as 512/513 and 1280/1281 split a menu into an opening frame and a handler that reads
	 * menuResult after the panel pops.
	 */
	public final void renderCurrentState(Graphics graphics) {
		switch (host.state) {
		case 260:
			renderIntro(graphics);
			return;

		case 768:
			renderSaveLoad(graphics, true);
			return;

		case 769:
			renderSaveLoad(graphics, false);
			return;

		case 1024:
			renderOptions(graphics);
			return;

		case 65540:
			renderHelpPage(graphics);
			return;

		case 0x10003:
			renderHelpTopics(graphics);
			return;

		case 4096:
			host.renderState(graphics);
			return;

		case 8192:
			host.updateSubState(graphics);
			return;

		case 65536:
			// Recording 65536 lets restoreScreen redraw the world after the canvas is shown again.
			lastRenderState = 65536;
			host.game.onFrame(graphics);
			return;
		case 20480:
			host.renderResult(graphics);
			return;
		case 12288:
			host.renderMenu(graphics);
			return;
		case 16384:
			host.renderPanel(graphics);
			return;
		case 2457:
			lastRenderState = 512;
			renderEnding(graphics);
			break;

		case 512:
			lastRenderState = 512;
			openMainMenu(graphics);
			return;
		case 513:
			handleMainMenu(graphics);
			return;

		case 514:
			handleExitConfirm(graphics);
			return;

		case 65537:
			renderMissionList(graphics);
			return;

		case 65538:
			renderMissionDetail(graphics);
			return;

		case 261:
			renderTitle(graphics);
			return;

		case 1281:
			handlePauseMenu(graphics);
			return;

		case 1280:
			openPauseMenu(graphics);
			return;

		case 1282:
			handleQuitToTitle(graphics);
			return;

		// 259 and any unlisted state draw nothing.
		case 259:
			return;
		}
	}

	/**
	 * Shows help entry selectedOption: its first line becomes the title, and the following entry
	 * is formatted into a rich panel. Any sub-state past 1 pops back.
	 */
	public final void renderHelpPage(Graphics graphics) {
		switch (host.subState) {

		case 0: {
			if (host.stateTicks == 0) {
				host.updateClip(false);
				return;
			}
			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}
			host.widgets.flags &= ~2;
			host.textStore.readValues(host.selectedOption);
			host.renderer.setColors(0xffffff, 0x121721);
			host.renderer.drawText(graphics, host.textStore.readLine(), host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);
			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);

			RichTextPanel richPanel;
			richPanel = new RichTextPanel(host.centerX - 54, host.centerY - 30, 108, 78, true);
			RichTextPanel.version = host.version;
			richPanel.setFlags(true, true, false);
			richPanel.renderFormatted(host.textStore, host.selectedOption + 1, null, null);
			host.widgets.addItem(richPanel);

			host.widgets.selectNext(true);

			host.renderer.setColors(0xffffff, 0x121721);
			host.subState++;
			break;
		}
		case 1:
			break;
		default:
			host.updateClip(false);
			host.popState();
			return;
		}
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Lists the lines of entry 0 of script (1,4), each stored with the value at its position,
	 * while firstOnly is set. Choosing a row with a non-negative value pushes 0x10004 (65540), the
	 * help page. firstOnly is cleared on exit.
	 */
	public final void renderHelpTopics(Graphics graphics) {
		switch (host.subState) {

		case 0: {
			if (host.stateTicks == 0) {
				host.updateClip(false);
				host.textStore.loadScript(1, 4);
				return;
			}

			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}
			host.renderer.setColors(0xffffff, -1);
			host.renderer.drawText(graphics, host.texts[38], host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);

			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);

			ScrollableList list;
			list = new ScrollableList(12, 3);
			host.widgets.addItem(list).setBounds(host.centerX - 50, host.centerY - 34, 100, 84);
			host.widgets.selectNext(true);
			host.textStore.firstOnly = true;
			host.textStore.readValues(0);
			int i = 0;
			String s;

			while ((s = host.textStore.readLine()) != null) {
				list.addItem(host.textStore.getValue(i), s);
				i++;
			}

			host.subState++;
			break;
		}
		case 1:
			break;

		case 2: {
			host.subState = 1;
			ScrollableList list = (ScrollableList) host.widgets.itemAt(0);
			host.selectedOption = list.getFrameIndex(list.selectedIndex);
			if (host.selectedOption >= 0) {
				host.pushState(0x10004);
			}

			return;
		}
		default:
			host.textStore.firstOnly = false;
			host.updateClip(false);
			host.popState();
			return;
		}
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Scans game.missions for the one whose index equals selectedOption. It shows the title from
	 * script (4, selectedOption) and formats entry 10 with that mission's progress and display
	 * names.
	 */
	public final void renderMissionDetail(Graphics graphics) {
		switch (host.subState) {

		case 0: {
			if (host.stateTicks == 0) {
				host.updateClip(false);
				return;
			}

			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}

			Mission mission = null;
			Enumeration mi = host.game.missions.elements();
			// The loop stops at the first match. If nothing matches, mission holds the last
			// element scanned.
			while (mi.hasMoreElements() && (mission = (Mission) mi.nextElement()).index != host.selectedOption) {
			}

			host.textStore.loadScript(4, host.selectedOption);
			host.textStore.readValues(0);
			host.renderer.drawText(graphics, host.textStore.readLine(), host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);

			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);

			RichTextPanel richPanel;
			(richPanel = new RichTextPanel(host.centerX - 50, host.centerY - 30, 100, 78, true)).setFlags(true,
					true, false);
			richPanel.renderFormatted(host.textStore, 10, mission.progress, mission.displayNames);
			host.widgets.addItem(richPanel);

			host.widgets.selectNext(true);

			host.renderer.setColors(0xffffff, 0x121721);
			host.subState++;
			break;
		}
		case 1:
			break;
		default:
			host.updateClip(false);
			host.popState();
			return;
		}
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Adds one row per mission, keyed by its index, with texts[47] in brackets when it is done. An
	 * empty list gets one row of texts[48] with value -1, which the selection branch ignores.
	 * Choosing a row pushes 0x10002 (65538), the mission detail.
	 */
	public final void renderMissionList(Graphics graphics) {

		switch (host.subState) {
		case 0: {
			host.widgets.flags &= ~2;
			if (host.stateTicks == 0) {
				host.updateClip(false);
				return;
			}

			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}

			host.renderer.setColors(0xffffff, -1);
			host.renderer.drawText(graphics, host.texts[46], host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);

			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);

			ScrollableList list;
			list = new ScrollableList(12, 3);
			host.widgets.addItem(list).setBounds(host.centerX - 50, host.centerY - 34, 100, 84);
			host.widgets.selectNext(true);

			Enumeration mi = host.game.missions.elements();
			while (mi.hasMoreElements()) {
				Mission mission = (Mission) mi.nextElement();
				list.addItem(mission.index, ""
						+ mission.title
						+ (mission.done ? "(" + host.texts[47] + ")" : ""));
			}

			if (list.itemCount == 0) {
				list.addItem(-1, host.texts[48]);
			}
			host.subState++;
			break;
		}
		case 1:
			break;

		case 2: {
			host.subState = 1;
			ScrollableList list = (ScrollableList) host.widgets.itemAt(0);
			host.selectedOption = list.getFrameIndex(list.selectedIndex);
			if (host.selectedOption >= 0)
				host.pushState(0x10002);
			return;
		}
		default:
			host.updateClip(false);
			host.popState();
			return;
		}
		host.widgets.drawItems(graphics, host.renderer);
	}

	/**
	 * Tick 0 builds the list from entry 102 of script (0,0) with an icon from "imgIntro". Once the
	 * zoom box is drawn, case 0 falls into case 3, which sets row 0's frame from sound on/off and
	 * row 2's from hintsOn. Each drawn frame adds a label or speed slider under the highlighted
	 * row. Exit saves settings and pops.
	 */
	public final void renderOptions(Graphics graphics) {
		switch (host.subState) {
		default:
			host.saveSettings();
			host.popState();
			return;

		case 0:
			if (host.stateTicks == 0) {
				host.updateClip(true);
				host.textStore.loadScript(0, 0);
				host.textStore.readValues(102);
				ScrollableList list;
				list = new ScrollableList(19, 2);
				host.widgets.addItem(list).setBounds(host.centerX - 50, host.centerY - 34, 100, 63);
				host.resources.openArchive("imgIntro");
				list.setIcon(host.resources.loadImage(0), 12);
				host.resources.close();
				list.parseItems(host.textStore.readLine());
				host.widgets.selectNext(true);
				return;
			}
			if (!host.panel.drawZoomBox(graphics, host.centerX - 60, host.centerY - 60, 120, 120)) {
				return;
			}
			host.renderer.setColors(0xffffff, -1);
			host.renderer.drawText(graphics, host.texts[39], host.centerX, host.centerY - 52, Graphics.TOP | Graphics.HCENTER);
			host.renderer.drawGradientEdges(graphics, host.centerX, host.centerY - 40, 50, 0, 0xffffff, 0, 3);
		// Reached by fall-through from case 0 and from subState 3, which handleOptionsKey and case
		// 2 set. So the frames refresh after every change.
		case 3: {
			ScrollableList list;
			(list = (ScrollableList) host.widgets.itemAt(0)).setFrameIndex(0, host.sound.volume == 0 ? 0 : 1);
			list.setFrameIndex(2, host.hintsOn ? 1 : 0);
			host.widgets.updateAll();
			host.subState = 1;
			break;
		}
		case 1:
			break;

		case 2:
			// Selecting toggles only row 2, the hints. Volume and speed change with left and right
			// in handleOptionsKey.
			switch (((ScrollableList) host.widgets.itemAt(0)).selectedIndex) {
			case 2:
				host.hintsOn = !host.hintsOn;
				break;
			}
			host.subState = 3;
			return;
		}

		host.renderer.setColors(0xffffff, -1);
		ScrollableList list;
		list = (ScrollableList) host.widgets.itemAt(0);
		host.widgets.drawItems(graphics, host.renderer);
		if (list.selectedIndex != lastOption) {
			host.widgets.updateAll();
			lastOption = list.selectedIndex;
		}
		switch (list.selectedIndex) {
		default:
			break;

		case 0: // '\0'
			// Shows texts[54] when sound is on and texts[55] when off, 21 pixels per row below the
			// list top.
			host.renderer.drawText(graphics, host.texts[54 + (host.sound.volume == 0 ? 1 : 0)],
					host.centerX, (host.centerY - 34) + list.selectedIndex * 21 + 10, Graphics.TOP | Graphics.HCENTER);
			break;

		case 1: // '\001'
			// The percentage is 20 + 20 × gameSpeed: speed 0 shows 20% and speed 4 shows 100%.
			drawSlider(graphics, host.centerX + 2, host.centerY - 34 + list.selectedIndex * 21 + 10,
					host.gameSpeed, 4, (host.gameSpeed * 80) / 4 + 20);
			break;
		}
	}

	/**
	 * Draws a black 46 by 10 box with a bar 44 × index / total wide. Its colour comes from
	 * blendColor with 100 × index / total. End markers switch at index 0 and at total, and p is
	 * printed with '%' in the centre. Example: index 2 of 4 gives a 22-pixel bar and a blend
	 * argument of 50.
	 */
	public final void drawSlider(Graphics graphics, int x, int y, int index, int total, int p) {
		graphics.setColor(0);
		graphics.fillRect(x, y, 46, 10);
		int w = 44 * index / total;
		graphics.setColor(host.renderer.blendColor(100 * index / total, 664682, 10930928));
		graphics.fillRect(x + 1, y + 1, w, 8);
		host.renderer.setColors(0, -1);
		host.renderer.drawText(graphics, index == 0 ? "{" : "<", x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		host.renderer.setColors(0xffffff, -1);
		host.renderer.drawText(graphics, index == total ? "}" : ">", x + 46, y + 1, Graphics.TOP | Graphics.RIGHT);
		host.renderer.drawOutlinedText(graphics, (new StringBuffer(String.valueOf(Integer
				.toString(p)))).append("%").toString(), x + 23, y + 1,
				Graphics.TOP | Graphics.HCENTER);
	}

}
