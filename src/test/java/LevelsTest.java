/*
 * Plays all eight levels in one run. After each load it checks the level's fields against a row of
 * TABLE and that its images are present, then forces both speed-ups and a win before moving on.
 * Enemy bullets are left in flight before each win, so zero bullet counts in the next level show
 * the reload clears them. The win on level 8 leads to the end screen, state 20.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every level, won in turn, loads its own images and the settings of the level table. */
public class LevelsTest
   extends GameTestBase
{
   // rows, enemy health, max bullets, fire chance, boss dive interval, boss volley: levels 1 to 8
   private static final int[][] TABLE = {
      {2, 80, 1, 3, 10000, 2}, {2, 100, 2, 4, 9000, 2}, {3, 100, 2, 5, 8000, 3},
      {3, 150, 2, 6, 7000, 3}, {3, 150, 3, 7, 6000, 3}, {3, 200, 3, 8, 5000, 3},
      {4, 200, 3, 9, 5000, 4}, {4, 200, 3, 10, 5000, 4}};

   @Test
   public void allEightLevelsLoadFromTheTableAndTheLastEndsTheGame()
   {
      startLevel();
      for (int level = 1; level <= 8; level++)
      {
         String at = "level " + level;
         int[] settings = TABLE[level - 1];
         assertEquals(at, level, num("level"));
         assertEquals(at, settings[0], num("enemyRows"));
         // Health is read from the last column of the last filled row, index rows-1, so the row
         // count and the health fill are checked together.
         assertEquals(at, settings[1], ints("enemyHealth")[settings[0] - 1][4]);
         assertEquals(at, settings[2], num("maxBullets"));
         assertEquals(at, settings[3], num("enemyFireChance"));
         assertEquals(at, settings[4], num("diveInterval"));
         assertEquals(at, settings[5], num("bossBulletsPerVolley"));
         Image[] images = (Image[]) get("images");
         // Slots 0 to rows-1 and slot 5 must be loaded on every level, slots 7 and 14 only on
         // levels 1 and 5, and the glacier images only on levels 4 and 8.
         for (int slot = 0; slot < settings[0]; slot++)
         {
            assertNotNull(at + " enemy row " + slot, images[slot]);
         }
         assertNotNull(at, images[5]);
         if (level == 1 || level == 5)
         {
            assertNotNull(at + " decoration", images[7]);
            assertNotNull(at + " ground", images[14]);
         }
         if (level == 4 || level == 8)
         {
            assertNotNull(at + " glacier", get("glacier0Image"));
            assertNotNull(at + " glacier", get("glacier1Image"));
         }
         for (int r = 0; r < 5; r++)
         {
            for (int c = 0; c < 5; c++)
            {
               assertEquals(at + " no bullet left from the last level", 0, ints("enemyBulletCount")[r][c]);
            }
         }
         // Every level starts with diveSpeedDivisor at 10, so the previous level's speed-ups must
         // not carry over.
         assertEquals(at, 10, num("diveSpeedDivisor"));

         // Both speed-ups lower the dive divisor, and the grid is left with bullets in flight.
         int enemies = settings[0] * 5;
         set("enemiesDown", enemies / 3);
         // Integer division sets the thresholds: 10 enemies give 3 and 6, 15 give 5 and 10, and 20
         // give 6 and 12.
         waitFor("the first speed-up", () -> num("speedUpsApplied") == 1);
         set("enemiesDown", enemies / 3 * 2);
         waitFor("the second speed-up", () -> num("speedUpsApplied") == 2);
         freeze();
         for (int r = 0; r < settings[0]; r++)
         {
            for (int c = 0; c < 5; c++)
            {
               ints("enemyBulletCount")[r][c] = 2;
            }
         }
         winLevel();
         // winLevel puts the boss at x 48 before the fatal shot, so a death position within 3 of
         // 48 shows it was taken where the boss fell.
         assertTrue(at + " boss death taken where it fell", num("bossDeathX") >= 45 && num("bossDeathX") <= 51);
         press(KEY_5);
         // After level 8, key 5 leads to the end screen rather than to play, so there is nothing
         // to wait for.
         if (level < 8)
         {
            waitFor("the next level", () -> num("gameState") == 15);
         }
      }
      assertEquals(20, num("gameState"));
   }
}
