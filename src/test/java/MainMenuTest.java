/*
 * Drives the main menu's options, help and about entries with key presses. The options test turns
 * sound on, lowers game speed and flips hints, leaves, then overwrites the fields and calls
 * loadSettings to prove the new values were stored. The help test opens topic 1 and backs out
 * twice. The about test looks for the version string in the text store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    private static ScrollableList list(TOB3 game) {
        return (ScrollableList) game.widgets.itemAt(0);
    }

    @Test
    public void optionsChangeSoundSpeedAndHintsAndAreSaved() {
        TOB3 game = HeadlessPhone.toMainMenu();
        HeadlessPhone.choose(2);
        HeadlessPhone.waitFor("the options", () -> game.state == 1024 && game.subState == 1);
        assertEquals(3, list(game).itemCount);
        // toMainMenu answers the intro with sound off, so the sound row starts on frame 0; one
        // RIGHT step raises the volume to 33.
        assertEquals("sound off shows its icon", 0, list(game).getFrameIndex(0));
        HeadlessPhone.press(HeadlessPhone.RIGHT);
        HeadlessPhone.waitFor("the sound on icon", () -> list(game).getFrameIndex(0) == 1);
        assertEquals("one step up from off", 33, game.sound.volume);
        int speed = game.gameSpeed;
        HeadlessPhone.press(HeadlessPhone.DOWN);
        HeadlessPhone.press(HeadlessPhone.LEFT);
        // LEFT on the speed row steps down with wrap: adding 4 modulo 5 is one less, so speed 0
        // becomes 4 and speed 3 becomes 2.
        assertEquals((speed + 4) % 5, game.gameSpeed);
        HeadlessPhone.press(HeadlessPhone.DOWN);
        boolean hints = game.hintsOn;
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the hints toggle", () -> game.hintsOn != hints && game.subState == 1);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
        int volume = game.sound.volume;
        int level = game.gameSpeed;
        // The fields are overwritten first, so loadSettings can only restore the new values if
        // leaving the options saved them; hints goes back to its old value, and reading back its
        // negation shows the toggle was stored.
        game.sound.volume = 0;
        game.gameSpeed = 0;
        game.hintsOn = hints;
        game.loadSettings();
        assertEquals(volume, game.sound.volume);
        assertEquals(level, game.gameSpeed);
        assertEquals(!hints, game.hintsOn);
    }

    @Test
    public void helpTopicOpensItsPageAndBackReturns() {
        TOB3 game = HeadlessPhone.toMainMenu();
        HeadlessPhone.choose(3);
        HeadlessPhone.waitFor("the topics", () -> game.state == 0x10003 && game.subState == 1);
        assertEquals(6, list(game).itemCount);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the page", () -> game.state == 0x10004 && game.subState == 1);
        assertEquals(20, game.selectedOption);
        assertTrue(((RichTextPanel) game.widgets.itemAt(0)).totalHeight > 1);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the topics again", () -> game.state == 0x10003 && game.subState == 1);
        HeadlessPhone.press(HeadlessPhone.SOFT_RIGHT);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
    }

    @Test
    public void aboutShowsTheVersion() {
        TOB3 game = HeadlessPhone.toMainMenu();
        HeadlessPhone.choose(4);
        HeadlessPhone.waitFor("the about page", () -> game.state == 0x10004 && game.subState == 1);
        assertEquals(80, game.selectedOption);
        // Only the first length chars of the buffer are taken as the page text.
        String text = new String(game.textStore.buffer, 0, game.textStore.length);
        assertTrue(text, text.indexOf("version 1.0.0") > 0);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100);
    }
}
