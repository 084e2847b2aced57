import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSoundOffTitleThenMainMenu() {
        TOB3 game = HeadlessPhone.start();
        HeadlessPhone.waitFor("the intro question", () -> game.state == 260 && game.subState == 1);
        RichTextPanel question = (RichTextPanel) game.widgets.itemAt(0);
        assertEquals("two answers", 1, question.lastIndex);
        HeadlessPhone.press(HeadlessPhone.DOWN);
        assertEquals(1, question.selected2);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the title", () -> game.state == 261);
        assertEquals("sound off sets the volume to 0", 0, game.settings.volume);
        HeadlessPhone.waitFor("press any key", () -> game.subState == 1);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.subState == 1);
        assertEquals(100, game.panelId);
        RichTextPanel menu = (RichTextPanel) game.widgets.itemAt(0);
        assertEquals("six entries", 5, menu.lastIndex);
        assertTrue(game.texts[30].length() > 0);
    }
}
