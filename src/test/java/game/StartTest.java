package game;

import static org.junit.Assert.assertEquals;

import core.ui.GameDriver;
import game.account.StartMenuScreen;
import game.ui.TextPanel;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
  @Test
  public void startMenuShowsAndItsHelpOpens() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    final StartMenuScreen menu = game.waitFor(StartMenuScreen.class);
    Thread.sleep(1500); // the carrier's answer enables the menu
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    TextPanel help = game.waitFor(TextPanel.class);
    assertEquals(menu, game.canvas.getScreens().toArray()[0]);
    game.press(GameConfig.closeKeyCode);
    game.until("help closed", new GameDriver.Condition() {
      public boolean holds() {
        return game.find(TextPanel.class) == null;
      }
    });
  }
}
