/*
 * Drives a headless game from launch through the sound-off intro answer and the title screen to
 * the main menu, asserting the state numbers, widget counts and sound volume on the way, then
 * checks that text lines load whole and that grey mode yields grey pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSoundOffTitleThenMainMenu() {
        TOB3 game = HeadlessPhone.start();
        HeadlessPhone.waitFor("the intro question", () -> game.state == 260 && game.subState == 1);
        RichTextPanel question = (RichTextPanel) game.widgets.itemAt(0);
        // lastIndex is zero-based, so 1 means two answers and the 5 below means six entries.
        assertEquals("two answers", 1, question.lastIndex);
        HeadlessPhone.press(HeadlessPhone.DOWN);
        assertEquals(1, question.selectedLink);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the title", () -> game.state == 261);
        assertEquals("sound off sets the volume to 0", 0, game.sound.volume);
        HeadlessPhone.waitFor("press any key", () -> game.subState == 1);
        HeadlessPhone.press(HeadlessPhone.FIRE);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.subState == 1);
        assertEquals(100, game.panelId);
        RichTextPanel menu = (RichTextPanel) game.widgets.itemAt(0);
        assertEquals("six entries", 5, menu.lastIndex);
        assertTrue(game.texts[30].length() > 0);

        // a text file whose lines, the last one too, end in a plain newline reads whole
        assertEquals("<0+1+100+12+4+8+10+60+0+12+0>", new TextLoader().loadLines("txtMisc_0")[0]);

        // grey mode rewrites a picture's palette and its checksum
        FrameLoader loader = new FrameLoader();
        loader.openArchive("imgUI");
        // Set after opening the archive and before loading, so the loaded picture is the grey one.
        loader.grayscale = true;
        int[] pixel = new int[1];
        loader.loadImage(0).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Red times 0x10101 copies one channel into all three, so red 0x40 must give 0x404040;
        // equality holds only when red, green and blue match.
        assertEquals("grey", (pixel[0] >> 16 & 0xff) * 0x10101, pixel[0] & 0xffffff);
    }
}
