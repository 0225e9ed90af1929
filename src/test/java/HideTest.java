/*
 * Shows another screen over the game during a battle and checks that the game pauses (state -5)
 * and its frame counter stops. The pause holds after the canvas returns, until fire resumes the
 * battle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HideTest {
    @Test
    public void hidingPausesTheBattleAndAConfirmAfterShowingResumesIt() {
        Phone.toMainMenu();
        Phone.toBattle(0);
        GameCanvas canvas = Phone.canvas();
        Display display = Display.getDisplay(Midlet.instance);
        // another screen, as a call would bring, hides the game
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> GameCanvas.gameState == -5);
        int frame = GameCanvas.gameFrame;
        Phone.sleep(200);
        assertEquals(frame, GameCanvas.gameFrame);

        // Showing the canvas again does not resume: after 200 ms the state is still -5 and the
        // frame has not moved.
        display.setCurrent(canvas);
        Phone.waitFor("the game's screen", () -> Phone.screen() == canvas);
        Phone.sleep(200);
        assertEquals(-5, GameCanvas.gameState);
        assertEquals(frame, GameCanvas.gameFrame);
        // Fire returns to the battle, state 10 and phase 0, after which the frame counter moves
        // again.
        Phone.tap(Phone.FIRE);
        assertEquals(10, GameCanvas.gameState);
        assertEquals(0, GameCanvas.gamePhase);
        Phone.sleep(200);
        assertTrue(GameCanvas.gameFrame != frame);
    }
}
