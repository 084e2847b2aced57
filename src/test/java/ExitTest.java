/*
 * Opens the main menu's exit entry (5) twice: answer 1 must bring back the main menu panel, and
 * answer 0 must end the MIDlet, seen as MicroEmulator's current MIDlet no longer being this game.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitNoReturnsYesEndsTheProgram() {
        TOB3 game = HeadlessPhone.toMainMenu();
        HeadlessPhone.choose(5);
        HeadlessPhone.waitFor("the exit question", () -> game.panelId == 80 && game.subState == 1);
        HeadlessPhone.choose(1);
        HeadlessPhone.waitFor("the main menu", () -> game.state == 4096 && game.panelId == 100 && game.subState == 1);
        HeadlessPhone.choose(5);
        HeadlessPhone.waitFor("the exit question", () -> game.panelId == 80 && game.subState == 1);
        HeadlessPhone.choose(0);
        HeadlessPhone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
