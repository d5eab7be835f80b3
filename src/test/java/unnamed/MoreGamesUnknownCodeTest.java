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
    new GameLauncher((BundleMidlet) Phone.start("src/test/resources/mg-unknown.jad"));
    assertTrue(GameLauncher.state.isActive());
    assertArrayEquals(new String[] {"TET", "BEJ"}, GameLauncher.state.productIds);
  }
}
