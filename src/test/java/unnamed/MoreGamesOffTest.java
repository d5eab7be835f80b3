package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** With MG_Impl off in the descriptor, ProStreet offers no More Games. */
public class MoreGamesOffTest
{
  @Test
  public void moreGamesStaysHidden() throws Exception
  {
    Phone.start("src/test/resources/mg-off.jad");
    // FIRE (-5) opens the bundle menu's first entry, ProStreet.
    Phone.key(-5);
    Phone.waitFor(() -> Phone.current() instanceof GameCanvasView, 30000);
    assertFalse(GameLauncher.moreGames.isActive());
    assertFalse(GameCanvasView.moreGamesAvailable);
  }
}
