/*
 * Checks the rules of play one at a time. Each test freezes the game in the pause state, places
 * bullets, enemies or health by reflection, resumes and reads the outcome. The base's roll of 299
 * keeps enemies from firing or diving unless a test swaps in a roll of 0. rollForDivers does that
 * while blocking enemy fire and the boss's dive. Timing checks poll the fields every few
 * milliseconds while the game thread ticks.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a level is played by, in level 1 unless a test says otherwise. */
public class PlayRulesTest
   extends GameTestBase
{
   @Test
   public void effectsPlayWithSoundOn()
   {
      startLevel();
      // Every sound is replaced with a counter, so with sound on each of the four must have played
      // at least once.
      int[] plays = makeEffects();
      for (int i = 0; i < plays.length; i++)
      {
         assertTrue("effect " + i, plays[i] > 0);
      }
   }

   /** Holds a key for a while and lists every place the hero stood. */
   private String heroPlaces(int keyCode, int ms)
   {
      // Records heroX only when it changes, giving the list of positions the hero passes through
      // while the key stays down.
      java.util.List<Long> seen = new java.util.ArrayList<Long>();
      seen.add(num("heroX"));
      canvas.keyPressed(keyCode);
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(5))
      {
         if (seen.get(seen.size() - 1) != num("heroX"))
         {
            seen.add(num("heroX"));
         }
      }
      canvas.keyReleased(keyCode);
      return seen.toString();
   }

   @Test
   public void heroStepsGrowStopAtTheEdgeAndRestartSmall()
   {
      startLevel();
      // From 57 the steps grow 6, 8, 10 and 12, then stay at 12 until 117, where the hero stops at
      // the edge; 1200 ms is long enough to get there.
      assertEquals("[57, 63, 71, 81, 93, 105, 117]", heroPlaces(RIGHT, 1200));
      // A fresh press from 117 moves only 6, to 111, so the step size resets on release.
      assertTrue("the first step after a release is 6 again", heroPlaces(LEFT, 250).startsWith("[117, 111"));
   }

   @Test
   public void bulletsInFlightAreCappedByTheLevel()
   {
      startLevel();
      // With UP held across 60 samples 10 ms apart, the highest bulletCount seen must be 1, level
      // 1's maxBullets.
      canvas.keyPressed(UP);
      long most = 0;
      for (int i = 0; i < 60; i++)
      {
         most = Math.max(most, num("bulletCount"));
         sleep(10);
      }
      canvas.keyReleased(UP);
      assertEquals(1, most);
   }

   @Test
   public void chargedShotNeedsTheKeyHeldOver700Ms()
   {
      startLevel();
      // A 400 ms hold of DOWN is under the 700 ms threshold and fires no charged shot; the 850 ms
      // hold of key 56 fires one.
      hold(DOWN, 400);
      sleep(200);
      assertEquals(0, num("chargedCount"));
      hold(56, 850);
      assertEquals("fired from the hero", 1, num("chargedCount"));
   }

   @Test
   public void enemiesTakeDamageAndKillsHealUpTo32()
   {
      startLevel();
      freeze();
      // A bullet placed inside enemy (0,0) takes its 80 health to 55, a 25-point hit, and does not
      // heal the hero.
      placeBullet(ints("enemyPosX")[0][0] + 6, ints("enemyPosY")[0][0] + 13);
      resume();
      waitFor("a bullet hit", () -> num("bulletCount") == 0);
      sleep(150);
      assertEquals(55, ints("enemyHealth")[0][0]);
      assertEquals(8, num("heroHealth"));
      freeze();
      // A charged shot on enemy (0,1) takes its 80 to -20, 100 damage, which kills it and raises
      // hero health from 8 to 10.
      row("chargedX")[0] = ints("enemyPosX")[0][1] + 6;
      row("chargedY")[0] = ints("enemyPosY")[0][1] + 3;
      set("chargedCount", 1);
      resume();
      waitFor("a charged kill", () -> bools("enemyDead")[0][1]);
      assertEquals(-20, ints("enemyHealth")[0][1]);
      assertEquals(10, num("heroHealth"));
      assertEquals(1, num("enemiesDown"));
      freeze();
      set("heroHealth", 33);
      row("chargedX")[0] = ints("enemyPosX")[0][2] + 6;
      row("chargedY")[0] = ints("enemyPosY")[0][2] + 3;
      set("chargedCount", 1);
      resume();
      waitFor("a second kill", () -> bools("enemyDead")[0][2]);
      assertEquals("no healing above 32", 33, num("heroHealth"));
   }

   @Test
   public void bossTakesDamageOnlyOnceTheGridIsDown()
   {
      startLevel();
      freeze();
      // While the grid stands, a bullet inside the boss passes through without damage and the
      // boss's health bar stays hidden.
      placeBullet((int) num("bossX") + 16, (int) num("bossY") + 10);
      resume();
      waitFor("the bullet to pass", () -> num("bulletCount") == 0);
      assertEquals(500, num("bossHealth"));
      assertFalse(flag("showBossHealth"));
      freeze();
      clearGrid();
      // Once the grid is down, a bullet takes 25 of the boss's 500 and a charged shot another 50,
      // leaving 425.
      placeBullet((int) num("bossX") + 16, (int) num("bossY") + 10);
      resume();
      waitFor("a bullet hit", () -> num("bossHealth") == 475);
      assertTrue(flag("showBossHealth"));
      freeze();
      row("chargedX")[0] = (int) num("bossX") + 16;
      row("chargedY")[0] = (int) num("bossY") + 10;
      set("chargedCount", 1);
      resume();
      waitFor("a charged hit", () -> num("bossHealth") == 425);
   }

   @Test
   public void speedUpsAtAThirdAndTwoThirdsDown()
   {
      startLevel();
      set("enemiesDown", 3);
      waitFor("the first speed-up", () -> num("speedUpsApplied") == 1);
      assertEquals(6, num("enemyFireChance"));
      assertEquals(40, num("enemyTopY"));
      assertEquals(10, num("bossY"));
      set("enemiesDown", 6);
      waitFor("the second speed-up", () -> num("speedUpsApplied") == 2);
      assertEquals(12, num("enemyFireChance"));
      assertEquals(50, num("enemyTopY"));
      assertEquals(20, num("bossY"));
   }

   /** Lets every roll succeed, with no enemy fire and no boss dive, for a few ticks. */
   private void rollForDivers()
   {
      // enemiesDown is set to divingThreshold to meet the condition for diving, and the far-off
      // lastDiveTime keeps the boss's own dive from starting.
      freeze();
      set("enemyFireChance", 0);
      set("lastDiveTime", Long.MAX_VALUE / 2);
      set("enemiesDown", (int) num("divingThreshold"));
      set("random", new FixedRandom(0));
      resume();
   }

   private boolean anyDiving()
   {
      // Scans the whole 5 by 5 grid, whatever the level's row count.
      for (int r = 0; r < 5; r++)
      {
         for (int c = 0; c < 5; c++)
         {
            if (bools("enemyDiving")[r][c])
            {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void diversLeaveTheGridFromLevelThree()
   {
      startLevel();
      winLevel();
      press(KEY_5);
      waitFor("level 2", () -> num("gameState") == 15);
      // On level 2 no enemy dives, even with every roll succeeding.
      rollForDivers();
      sleep(400);
      assertFalse(anyDiving());
      set("random", new FixedRandom(299));
      winLevel();
      press(KEY_5);
      waitFor("level 3", () -> num("gameState") == 15);
      // From level 3 the same setup sends an enemy out of the grid.
      rollForDivers();
      waitFor("a diver", this::anyDiving);
      int r = (int) num("diverRow");
      int c = (int) num("diverColumn");
      // Waiting for diverY to pass its start ensures the diver is already heading down before it
      // is held.
      waitFor("the diver to head down", () -> ints("diverY")[r][c] > ints("diveStartYs")[r][c]);
      // Held in mid-dive: shots go through its empty cell and hit it where it is drawn.
      freeze();
      set("diveAimX", ints("diveStartXs")[r][c]);
      set("diveAimY", ints("diveStartYs")[r][c]);
      // The diver is moved to (100, 80), and a bullet aimed at its grid cell passes through,
      // leaving its health at 100.
      ints("diverX")[r][c] = 100;
      ints("diverY")[r][c] = 80;
      placeBullet(ints("enemyPosX")[r][c] + 6, ints("enemyPosY")[r][c] + 13);
      resume();
      waitFor("the shot at the cell to pass", () -> num("bulletCount") == 0);
      assertEquals(100, ints("enemyHealth")[r][c]);
      freeze();
      // A bullet at (106, 93), with the same 6 and 13 offsets used for grid cells, hits the diver
      // where it is drawn, taking 100 to 75.
      placeBullet(106, 93);
      resume();
      waitFor("the shot at the diver to land", () -> num("bulletCount") == 0);
      assertEquals(75, ints("enemyHealth")[r][c]);
   }

   @Test
   public void healthStopsAtZeroAndEndsTheGame()
   {
      startLevel();
      freeze();
      set("heroHealth", 1);
      // A boss bullet on the hero at health 1 takes health to 0, not below, sets gameOver and
      // starts the fade.
      placeBossBulletOnHero();
      resume();
      waitFor("the fade", () -> num("gameState") == 17);
      assertEquals(0, num("heroHealth"));
      assertTrue(flag("gameOver"));
   }

   @Test
   public void losingLevelEightGoesToTheMenuNotTheEndScreen()
   {
      startLevel();
      freeze();
      set("heroHealth", 1);
      placeBossBulletOnHero();
      resume();
      // Setting the level to 8 after the loss shows that a lost level 8 returns to the menu with
      // the level kept, unlike a won one.
      waitFor("the lost picture", () -> num("gameState") == 16);
      set("level", 8);
      press(KEY_5);
      assertEquals(25, num("gameState"));
      assertEquals(8, num("level"));
   }

   @Test
   public void enemyBulletThatHitsIsTheOneRemoved()
   {
      startLevel();
      freeze();
      int[][][] bx = (int[][][]) get("enemyBulletX");
      int[][][] by = (int[][][]) get("enemyBulletY");
      // Bullet 0 is on the hero and bullet 1 is far off at (20, 40). After the hit, slot 0 holds
      // the bullet that missed, still at x 20.
      bx[0][0][0] = (int) num("heroX") + 2;
      by[0][0][0] = (int) num("heroY") + 2;
      bx[0][0][1] = 20;
      by[0][0][1] = 40;
      ints("enemyBulletCount")[0][0] = 2;
      resume();
      waitFor("the hit", () -> flag("hitByEnemyBullet"));
      sleep(300);
      // Health 7 shows an enemy bullet costs 1 point.
      assertEquals(7, num("heroHealth"));
      assertEquals(1, ints("enemyBulletCount")[0][0]);
      assertEquals("the bullet in mid-air flies on", 20, bx[0][0][0]);
   }

   @Test
   public void bossBulletHitEffectStepsFrom200MsAfterTheHit()
   {
      startLevel();
      freeze();
      placeBossBulletOnHero();
      resume();
      waitFor("the hit", () -> flag("hitByBossBullet"));
      // For the first 170 ms after the hit the effect frame stays 0, inside the 200 ms delay with
      // margin for sampling.
      long hitTime = num("lastBossBulletHitTime");
      while (System.currentTimeMillis() - hitTime < 170)
      {
         assertEquals(0, num("hitEffectFrame"));
         sleep(3);
      }
      waitFor("the effect to finish", () -> !flag("hitByBossBullet"));
      // A boss bullet costs 2 points, from 8 to 6.
      assertEquals(6, num("heroHealth"));
   }

   @Test
   public void bossStraightDiveKeepsDescending()
   {
      startLevel();
      freeze();
      set("lastDiveTime", Long.MAX_VALUE / 2);
      set("diveStartX", (int) num("heroX"));
      set("diveStartY", 0);
      set("diveY", 0);
      set("diveTargetX", (int) num("heroX"));
      set("diveTargetY", (int) num("heroY"));
      set("bossDiving", true);
      resume();
      // The dive must reach the bottom, turn back, then end with the boss on patrol, so it cannot
      // stall part way.
      waitFor("the dive to turn at the bottom", () -> flag("diveReturning"));
      waitFor("the boss back on patrol", () -> !flag("bossDiving"));
   }
}
