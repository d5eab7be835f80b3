package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wrapper.BundleMidlet;

/** A product code the game does not know is dropped from MG_PRODUCTS. */
public class MoreGamesUnknownCodeTest
{
  @Test
  public void unknownProductIsDropped() throws Exception
  {
    // Only the launcher is built, with no key press. The asserts show the product list is already
    // parsed when its constructor returns.
    new GameLauncher((BundleMidlet) Phone.start("src/test/resources/mg-unknown.jad"));
    assertTrue(GameLauncher.moreGames.isActive());
    assertArrayEquals(new String[] {"TET", "BEJ"}, GameLauncher.moreGames.productIds);
  }
}
