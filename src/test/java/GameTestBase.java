import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts SheDiao in MicroEmulator's headless host for every test, as the phone starts it, and
 * drives it through the canvas's keys while its own game thread ticks. State is read from the
 * canvas's fields.
 */
public abstract class GameTestBase
{
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int KEY_5 = 53;

   SheDiao midlet;
   ArrowGameCanvas canvas;

   /**
    * A random source with one roll. 299 never fires, dives or launches, so a level does only what
    * a test sets up.
    */
   static class FixedRandom
      extends Random
   {
      int value;

      FixedRandom(int value)
      {
         this.value = value;
      }

      public int nextInt()
      {
         return value;
      }
   }

   /** Counts the effects the game plays. */
   static class CountingSound
      extends Sound
   {
      int plays;

      CountingSound()
      {
         super(new byte[0], 1);
      }

      public void play(int loop)
      {
         plays++;
      }
   }

   /** The host starts the MIDlet, as the phone does. */
   void launch()
   {
      Headless.main(new String[]{"--appclassloader", "system", "SheDiao"});
      midlet = (SheDiao) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
   }

   @Before
   public void startMidlet()
   {
      launch();
      waitFor("the main menu", () -> num("gameState") == 25);
      set("random", new FixedRandom(299));
   }

   @After
   public void stopMidlet()
   {
      set("exitRequested", true);
      waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
   }

   Object get(String name)
   {
      try
      {
         Field field = ArrowGameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(canvas);
      }
      catch (ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
   }

   long num(String name)
   {
      return ((Number) get(name)).longValue();
   }

   boolean flag(String name)
   {
      return (Boolean) get(name);
   }

   void set(String name, Object value)
   {
      try
      {
         Field field = ArrowGameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(canvas, value);
      }
      catch (ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
   }

   static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
         throw new AssertionError(e);
      }
   }

   static void waitFor(String what, BooleanSupplier condition)
   {
      long end = System.currentTimeMillis() + 20000L;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
         {
            fail("timed out waiting for " + what);
         }
         sleep(5);
      }
   }

   /** Holds a key for the given time, across at least one tick of the game loop. */
   void hold(int keyCode, long ms)
   {
      canvas.keyPressed(keyCode);
      sleep(ms);
      canvas.keyReleased(keyCode);
      sleep(120);
   }

   void press(int keyCode)
   {
      hold(keyCode, 250);
   }

   /** From the main menu with the first item lit: intro, skipped, then level 1 with the boy. */
   void startLevel()
   {
      press(SOFT_LEFT);
      press(SOFT_RIGHT);
      press(SOFT_LEFT);
      waitFor("play", () -> num("gameState") == 15);
   }

   /** Stops the game ticking (the pause state) so a test can set up a moment of play. */
   void freeze()
   {
      set("gameState", 30);
      sleep(150);
   }

   void resume()
   {
      set("gameState", 15);
   }

   boolean[][] bools(String name)
   {
      return (boolean[][]) get(name);
   }

   int[][] ints(String name)
   {
      return (int[][]) get(name);
   }

   int[] row(String name)
   {
      return (int[]) get(name);
   }

   /** Puts one player bullet at (x, y). Call while frozen. */
   void placeBullet(int x, int y)
   {
      row("bulletX")[0] = x;
      row("bulletY")[0] = y;
      set("bulletCount", 1);
   }

   void placeBossBulletOnHero()
   {
      row("bossBulletX")[0] = (int) num("heroX") + 4;
      row("bossBulletY")[0] = (int) num("heroY") + 4;
      set("bossBulletCount", 1);
   }

   /** Every enemy of the level down, as if shot. Call while frozen. */
   void clearGrid()
   {
      int rows = (int) num("enemyRows");
      for (int r = 0; r < rows; r++)
      {
         for (int c = 0; c < 5; c++)
         {
            bools("enemyDead")[r][c] = true;
            bools("enemyExplosionDone")[r][c] = true;
         }
      }
      set("enemiesDown", rows * 5);
   }

   /**
    * Kills the boss with one bullet once the grid is down, then cuts the fade short to the result
    * picture.
    */
   void winLevel()
   {
      freeze();
      clearGrid();
      set("bossHealth", 0);
      set("bossX", 48);
      placeBullet(64, (int) num("bossY") + 10);
      resume();
      waitFor("the boss to fall", () -> flag("bossDefeated"));
      assertTrue("the boss explodes in bursts", num("bossDeathStep") < 6);
      waitFor("the fade", () -> num("gameState") == 17);
      set("fadeX", 2);
      waitFor("the result picture", () -> num("gameState") == 16);
   }

   CountingSound countSound(String name)
   {
      CountingSound sound = new CountingSound();
      set(name, sound);
      return sound;
   }

   /** Shot, enemy hit, enemy fire and charged shot in play; how often each sound played. */
   int[] makeEffects()
   {
      CountingSound shot = countSound("shotSound");
      CountingSound hit = countSound("hitSound");
      CountingSound fire = countSound("enemyFireSound");
      CountingSound charged = countSound("chargedShotSound");
      press(UP);
      waitFor("the shot to go", () -> num("bulletCount") == 0);
      freeze();
      placeBullet(ints("enemyPosX")[1][0] + 6, ints("enemyPosY")[1][0] + 13);
      set("random", new FixedRandom(0));
      resume();
      waitFor("the enemy to be hit", () -> ints("enemyHealth")[1][0] < 80);
      waitFor("enemy fire", () -> ints("enemyBulletCount")[0][1] > 0);
      set("random", new FixedRandom(299));
      hold(DOWN, 800);
      waitFor("the charged shot", () -> num("chargeStartTime") == num("chargeReleaseTime"));
      return new int[]{shot.plays, hit.plays, fire.plays, charged.plays};
   }

   /** True when the image holds the placeholder art of the named resource. */
   boolean shows(String imageField, String resource)
   {
      try
      {
         int[] argb = new int[1];
         ((Image) get(imageField)).getRGB(argb, 0, 1, 0, 0, 1, 1);
         return argb[0] == ImageIO.read(GameTestBase.class.getResource(resource)).getRGB(0, 0);
      }
      catch (java.io.IOException e)
      {
         throw new AssertionError(e);
      }
   }

   void assertDestroyed()
   {
      waitFor("the game loop to end", () -> get("thread") == null);
      waitFor("the host to be told", () -> MIDletBridge.getMIDletContext(midlet) == null);
      assertTrue(flag("exitRequested"));
   }
}
