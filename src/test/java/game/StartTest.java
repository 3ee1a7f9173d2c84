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
    GameDriver game = GameDriver.start("0001");
    GameConfig.soundLoaded = true; // no auto-login into a role another test saved
    if (game.find(StartMenuScreen.class) == null) {
      game.restart(); // another test has taken the client past its start
    }
    StartMenuScreen menu = game.startMenu(); // the carrier's answer enables the menu
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.waitFor(TextPanel.class);
    assertEquals(menu, game.canvas.getScreens().toArray()[0]);
    game.press(GameConfig.closeKeyCode);
    game.until("help closed", () -> game.find(TextPanel.class) == null);
  }
}
