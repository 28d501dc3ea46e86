/*
 * Runs each job of the game on a freshly launched MIDlet, using the base class's key presses and
 * reflective field reads to walk through the menu, intro, hero choice, play, win, loss, pause and
 * exit paths. Every test starts at the main menu with the roll fixed at 299 by the base's setup,
 * and ends with an exit request. The splash test instead stops and relaunches the MIDlet itself so
 * it can watch the splash. Each press holds the key for 250 ms and then waits 120 ms, so an
 * assertion right after a press reads state the game loop has already ticked over.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One test for each job in the jobs list, each run from the MIDlet's start. */
public class JobsTest
   extends GameTestBase
{
   @Test
   public void startShowsSplashThenMainMenu()
   {
      // The setup has already passed the splash, so the MIDlet is stopped and launched again to
      // watch it while gameState is still 0.
      stopMidlet();
      launch();
      // Collects each distinct splashTicks value seen while the splash lasts. Sampling every 2 ms
      // catches each paint, and the set keeps repeated samples from counting twice.
      java.util.Set<Long> splashPaints = new java.util.HashSet<Long>();
      while (num("gameState") == 0)
      {
         splashPaints.add(num("splashTicks"));
         sleep(2);
      }
      // Requiring 6 distinct values rather than 7 leaves room for one paint falling between
      // samples.
      assertTrue("the splash stays for 7 paints: " + splashPaints, splashPaints.size() >= 6);
      assertNotNull("splash logo was drawn", get("logoImage"));
      assertEquals(0, num("splashTicks"));
      assertEquals(25, num("gameState"));
      assertEquals(0, num("menuPage"));
      assertTrue(((Thread) get("thread")).isAlive());
   }

   @Test
   public void mainMenuWrapsAndPicksIntro()
   {
      // Four downward presses from item 0 visit items 1, 2 and 3, then wrap back to 0.
      int[] down = {1, 2, 3, 0};
      for (int i = 0; i < down.length; i++)
      {
         press(DOWN);
         assertEquals(down[i], num("menuIndex"));
      }
      // From item 0, UP wraps to the last item, 3. One DOWN then returns to item 0, whose left
      // soft key opens the intro, state 45.
      press(UP);
      assertEquals(3, num("menuIndex"));
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(45, num("gameState"));
   }

   @Test
   public void helpShowsAndRightSoftKeyGoesBack()
   {
      // Two DOWN presses light item 2, whose left soft key opens the help page, state 1.
      press(DOWN);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(1, num("gameState"));
      press(SOFT_RIGHT);
      assertEquals(25, num("gameState"));
   }

   @Test
   public void soundOffPlaysNoEffects()
   {
      // Item 1 opens the sound page, state 40. RIGHT and LEFT switch the pending choice between 42
      // and 41 without touching soundOn until the page is left.
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(40, num("gameState"));
      press(RIGHT);
      assertEquals(42, num("soundChoice"));
      press(LEFT);
      assertEquals(41, num("soundChoice"));
      press(RIGHT);
      assertTrue("the choice applies only on leaving", flag("soundOn"));
      press(SOFT_RIGHT);
      assertEquals(25, num("gameState"));
      assertFalse(flag("soundOn"));
      // UP moves the highlight from item 1 back to item 0, which startLevel expects.
      press(UP);
      startLevel();
      // makeEffects replaces every sound field with a counter before the effects run, so all four
      // counts staying 0 shows no play call reaches them with sound off.
      int[] plays = makeEffects();
      assertEquals("shot, hit, enemy fire, charged shot", "[0, 0, 0, 0]", java.util.Arrays.toString(plays));
   }

   @Test
   public void introRevealsScrollsAndHandsOverByItself()
   {
      press(SOFT_LEFT);
      assertEquals(45, num("gameState"));
      // Starts at 0 and keeps the most negative scroll offset seen, since the intro scrolls upward
      // until it hands over on its own.
      long lowestScroll = 0;
      while (num("gameState") == 45)
      {
         lowestScroll = Math.min(lowestScroll, num("introScrollY"));
         sleep(20);
      }
      // The intro hands over only after scrolling to -250 and revealing down to 58, and it lands
      // on menu page 5, the page where the hero is chosen.
      assertEquals(-250, lowestScroll);
      assertEquals(58, num("introRevealY"));
      assertEquals(25, num("gameState"));
      assertEquals(5, num("menuPage"));
   }

   @Test
   public void rightSoftKeySkipsIntro()
   {
      press(SOFT_LEFT);
      press(SOFT_RIGHT);
      assertEquals(25, num("gameState"));
      assertEquals(5, num("menuPage"));
      // introScrollY still at 0 shows the skip landed before any scroll step.
      assertEquals("skipped before the first scroll", 0, num("introScrollY"));
   }

   @Test
   public void heroChoiceAnimatesAndLoadsTheChosenHero()
   {
      press(SOFT_LEFT);
      press(SOFT_RIGHT);
      // RIGHT lights the girl, heroImageId 17, and only the lit hero's frame counter advances.
      press(RIGHT);
      assertEquals(17, num("heroImageId"));
      long boy = num("boyFrame");
      assertTrue("the girl animates", sampleChanges("girlFrame"));
      assertEquals("the boy stands still", boy, num("boyFrame"));
      press(LEFT);
      assertEquals(16, num("heroImageId"));
      assertTrue("the boy animates", sampleChanges("boyFrame"));
      press(RIGHT);
      // Choosing with 17 lit loads the girl's portrait and sprite, each checked against its
      // placeholder art by one pixel.
      press(SOFT_LEFT);
      waitFor("level 1", () -> num("gameState") == 15);
      assertEquals(1, num("level"));
      assertTrue(shows("portraitImage", "/17.png"));
      assertTrue(shows("heroImage", "/19.png"));
   }

   /**
    * Polls a field 40 times, 10 ms apart (about 400 ms), and reports whether it ever differed from
    * its first value.
    */
   private boolean sampleChanges(String name)
   {
      long first = num(name);
      for (int i = 0; i < 40; i++)
      {
         sleep(10);
         if (num(name) != first)
         {
            return true;
         }
      }
      return false;
   }

   @Test
   public void playMovesFiresAndEnemiesSway()
   {
      startLevel();
      long x = num("heroX");
      press(RIGHT);
      assertTrue(num("heroX") > x);
      x = num("heroX");
      // Keys 52 and 54 are the number keys 4 and 6, which move the hero just as LEFT and RIGHT do.
      press(52);
      assertTrue("key 4 moves left", num("heroX") < x);
      x = num("heroX");
      press(54);
      assertTrue("key 6 moves right", num("heroX") > x);
      x = num("heroX");
      press(LEFT);
      assertTrue(num("heroX") < x);
      // Key 50 is held rather than pressed, so the wait can see bulletCount reach 1 before the
      // bullet leaves the screen.
      canvas.keyPressed(50);
      waitFor("a shot from key 2", () -> num("bulletCount") == 1);
      canvas.keyReleased(50);
      long y = row("bulletY")[0];
      // Passes if the bullet rose or has already gone, since either shows it travels.
      waitFor("the bullet to rise", () -> num("bulletCount") == 0 || row("bulletY")[0] < y);
      long sway = num("enemySwayOffset");
      long bossX = num("bossX");
      // 300 ms spans several ticks, enough for both the grid's sway offset and the boss's patrol
      // position to change.
      sleep(300);
      assertNotEquals("the grid sways", sway, num("enemySwayOffset"));
      assertNotEquals("the boss patrols", bossX, num("bossX"));
      // Health stays at the starting 8 because the fixed roll of 299 keeps enemies from firing.
      assertEquals(8, num("heroHealth"));
   }

   @Test
   public void winningExplodesTheBossFadesAndLoadsTheNextLevel()
   {
      startLevel();
      freeze();
      clearGrid();
      set("bossHealth", 0);
      // With the grid cleared and boss health set to 0, one bullet placed inside the boss sets
      // bossDefeated.
      placeBullet((int) num("bossX") + 16, (int) num("bossY") + 10);
      resume();
      waitFor("the boss to fall", () -> flag("bossDefeated"));
      // Keeps the highest bossDeathStep seen while play lasts; the explosion reaches step 6 before
      // the fade, state 17, begins.
      long steps = 0;
      while (num("gameState") == 15)
      {
         steps = Math.max(steps, num("bossDeathStep"));
         sleep(5);
      }
      assertEquals("three bursts of two paints", 6, steps);
      assertEquals(17, num("gameState"));
      waitFor("the win picture", () -> num("gameState") == 16);
      assertTrue(shows("resultImage", "/win.png"));
      // Key 5 on the win picture loads the next level, whose settings must match level 2 of the
      // level table.
      press(KEY_5);
      waitFor("level 2", () -> num("gameState") == 15);
      assertEquals(2, num("level"));
      assertEquals(2, num("maxBullets"));
      assertEquals(9000, num("diveInterval"));
      assertEquals(100, ints("enemyHealth")[0][0]);
   }

   @Test
   public void losingShowsTheLostPictureAndReplaysTheLevelWithFullHealth()
   {
      startLevel();
      winLevel();
      press(KEY_5);
      waitFor("level 2", () -> num("gameState") == 15);
      // A single enemy bullet placed on the hero at health 1 ends the level.
      freeze();
      set("heroHealth", 1);
      ints("enemyBulletCount")[0][0] = 1;
      ((int[][][]) get("enemyBulletX"))[0][0][0] = (int) num("heroX") + 2;
      ((int[][][]) get("enemyBulletY"))[0][0][0] = (int) num("heroY") + 2;
      resume();
      waitFor("the fade", () -> num("gameState") == 17);
      assertEquals(0, num("heroHealth"));
      waitFor("the lost picture", () -> num("gameState") == 16);
      assertTrue(shows("resultImage", "/lost.png"));
      // Key 5 on the lost picture returns to the main menu with the level kept at 2, and starting
      // again replays level 2 with health back to 8.
      press(KEY_5);
      assertEquals(25, num("gameState"));
      assertEquals(0, num("menuPage"));
      assertEquals(2, num("level"));
      startLevel();
      assertEquals(2, num("level"));
      assertEquals(8, num("heroHealth"));
   }

   /** Puts a won level 1 in the place of a won level 8, on the result picture. */
   void reachEndScreen()
   {
      startLevel();
      winLevel();
      set("level", 8);
      // With the level set to 8 on the win picture, key 5 goes to the end screen, state 20,
      // instead of loading another level.
      press(KEY_5);
      assertEquals(20, num("gameState"));
   }

   @Test
   public void finishShowsYouPassedAndLeftSoftKeyGoesToLevelOne()
   {
      reachEndScreen();
      // The left soft key on the end screen resets to level 1 and the main menu, and the game
      // thread keeps running for a new game.
      press(SOFT_LEFT);
      assertEquals(25, num("gameState"));
      assertEquals(0, num("menuPage"));
      assertEquals(1, num("level"));
      startLevel();
      assertEquals(8, num("heroHealth"));
      assertTrue(((Thread) get("thread")).isAlive());
   }

   @Test
   public void pauseWrapsResumesAndReturns()
   {
      startLevel();
      press(SOFT_RIGHT);
      assertEquals(30, num("gameState"));
      long bossX = num("bossX");
      // The pause menu has three items: DOWN steps to 1, then 2, then wraps to 0, and UP wraps
      // from 0 to 2, then steps back to 1 and 0.
      int[] keys = {DOWN, DOWN, DOWN, UP, UP, UP};
      int[] expected = {1, 2, 0, 2, 1, 0};
      for (int i = 0; i < keys.length; i++)
      {
         press(keys[i]);
         assertEquals(expected[i], num("pauseIndex"));
      }
      // An unchanged bossX across all the presses shows that pause stops the ticking.
      assertEquals("play stands still", bossX, num("bossX"));
      press(SOFT_LEFT);
      assertEquals(15, num("gameState"));
      assertEquals(1, num("level"));
      waitFor("play to go on", () -> num("bossX") != bossX);
      // Item 1 of the pause menu returns to the main menu at level 1.
      press(SOFT_RIGHT);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(25, num("gameState"));
      assertEquals(0, num("menuPage"));
      assertEquals(1, num("level"));
      startLevel();
      assertTrue(((Thread) get("thread")).isAlive());
   }

   @Test
   public void exitFromMenuPauseAndEndScreenDestroysTheMidlet()
   {
      // UP from item 0 wraps to item 3, whose left soft key exits.
      press(UP);
      press(SOFT_LEFT);
      assertDestroyed();

      // Once the MIDlet is destroyed, startMidlet launches a fresh one for the next path.
      startMidlet();
      startLevel();
      // In pause, UP wraps from item 0 to item 2, the exit item.
      press(SOFT_RIGHT);
      press(UP);
      press(SOFT_LEFT);
      assertDestroyed();

      startMidlet();
      reachEndScreen();
      // On the end screen the right soft key exits.
      press(SOFT_RIGHT);
      assertDestroyed();
   }
}
