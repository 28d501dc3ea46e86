/*
 * Runs a vertical shooter on a 128 by 128 px full-screen canvas: a background thread (run)
 * advances the game about every 100 ms and asks for a repaint, while paint both draws the screen
 * and does the work of entering some states, such as loading and freeing images and resetting a
 * level. Key callbacks only record the key; run replays the held key through handleKey once per
 * pass, so moves, shots and menu steps happen on the loop thread's timing. gameState is shared by
 * paint, run and handleKey, and each switches on it; screens go from splash to menu, intro, hero
 * choice, level load, play, a fade, and a win or loss picture. startThread must be called to start
 * the loop, and the end of the loop destroys the midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas so paint draws the whole 128 px square and raw key codes, including
 * the negative ones tested below, reach keyPressed and keyReleased; implements Runnable so
 * startThread can run the game loop in run on its own thread.
 */
public class ArrowGameCanvas
   extends FullCanvas
   implements Runnable
{
   /**
    * Milliseconds the last pass of run took, measured from its start; the pass then sleeps
    * whatever is left of 100 ms, so a 35 ms pass sleeps 65 ms and a pass of 100 ms or more does
    * not sleep at all.
    */
   long frameTime;
   private SheDiao midlet;
   /**
    * paint sets the same font again on every call.
    */
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Loop condition of run, set by the exit item of the main menu, the exit item of the pause menu
    * and one key on the end screen; once true the current pass finishes, then run releases
    * resources and destroys the midlet.
    */
   private boolean exitRequested = false;
   /**
    * keyHeld and heldKeyCode are set by keyPressed and cleared by keyReleased; run replays
    * heldKeyCode through handleKey once per pass while keyHeld is true, which is how a held key
    * repeats. The fade and the win path also clear keyHeld so a key held over them does not act on
    * the next screen.
    */
   private boolean keyHeld;
   private int heldKeyCode;
   /**
    * Current screen, one of the STATE_ values; paint, run and handleKey may each change it, so a
    * change made in handleKey is seen by the next paint and by the next pass of run.
    */
   private int gameState;
   private int menuPage;
   /**
    * Level number, 1 to 8, read by the level-loading switch in paint; a won result raises it, a
    * lost one keeps it, and returning to the menu from pause or restarting from the end screen
    * sets it back to 1.
    */
   private int level = 1;
   /**
    * Fifteen sprite slots filled from "/0.png" to "/14.png" by loadImages; the IMG_ constants hold
    * the indexes the code writes as literals. Slots 0 to 4 hold the sprite of each enemy row,
    * since paint draws images[row], and level cases swap slots 0 to 5, 7 and 14 for level-specific
    * pictures.
    */
   private Image[] images;
   private Sound enemyFireSound;
   private Sound shotSound;
   private Sound chargedShotSound;
   private Sound hitSound;
   private Sound extraSound;
   private Sound backgroundSound = null;
   private Thread thread;
   private int heroX;
   private int heroY;
   private int keyRepeatCount;
   private int holdCount = 0;
   private long lastFireTime = 0L;
   private int enemyX;
   private int enemyY;
   /**
    * Boss hit points: a normal bullet takes 25 and a charged shot 50, and the bar at the top is 2
    * * (bossHealth / 25) px wide, so full health of 500 gives a 40 px bar that shrinks 2 px per
    * normal hit.
    */
   private int bossHealth = 500;
   private boolean bossDefeated = false;
   /**
    * Five hit-spark slots drawn where a normal bullet struck the boss; the slot used is the index
    * of the bullet that hit, which stays below five because the bullet arrays hold five. Each slot
    * keeps an active flag, its last frame-change time, its position and its current frame.
    */
   private boolean[] hitSparkActive = new boolean[5];
   private long[] hitSparkTime = new long[5];
   private int[] hitSparkX = new int[5];
   private int[] hitSparkY = new int[5];
   private int[] hitSparkFrames = {0, 1};
   private long[] hitSparkStart = new long[5];
   private int[] hitSparkFrame = new int[5];
   private final int DEFAULT_DELAY;
   private int delay;
   private boolean gameOver;
   private int menuIndex;
   /**
    * Hero choice, 16 or 17: the level-1 load reads the portrait from "/" + heroImageId + ".png"
    * and the play sprite from the id plus 2, and the hero page animates boyImage for 16 and
    * girlImage for 17. Every level case sets it back to 16 after loading.
    */
   private int heroImageId;
   private Image bufferImage;
   private int resumeFlag;
   /**
    * Width and height of one frame per image slot: sprite strips are laid out side by side, so
    * initImages divides the strip width by the frame count; drawFrame uses these sizes to clip out
    * one frame.
    */
   private int[] frameWidths;
   private int[] frameHeights;
   private int[] enemyFrames;
   private int[] bossFrames;
   private int[] explosionFrames;
   private int[] chargedFrames;
   private int[] heroHitFrames;
   private int[] glacier0Frames;
   private int[] glacier1Frames;
   private int heroHitFrame;
   private int heroHitWidth;
   private int heroHitHeight;
   /**
    * Current animation frame of each of the five enemy rows; paint steps all five together every
    * ANIMATION_DELAY ms.
    */
   private int[] enemyRowFrame;
   private int[] groundFrames;
   private int groundFrame;
   private int groundOffset;
   private int groundStep;
   private int decorCount;
   private int[] decorX;
   private int[] decorY;
   private long lastDecorTime;
   /**
    * Player bullets, five slots; the first bulletCount entries are live and stay packed at the
    * front, because removal shifts later entries down. handleKey adds one only while bulletCount
    * is below maxBullets, which the level sets to 1, 2 or 3.
    */
   private int[] bulletX;
   private int[] bulletY;
   private int bulletCount;
   private long lastBossFrameTime;
   private long lastEnemyFrameTime;
   private long lastChargedFrameTime;
   private long lastBoyFrameTime;
   private long lastGirlFrameTime;
   private long lastExplosionTime;
   private long lastHeroHitTime;
   private long lastGlacier0Time;
   private long lastGlacier1Time;
   private int bossDeathX;
   private int bossDeathY;
   private int bossDeathStep;
   /**
    * Only the distinctness of these state codes matters; being final fields with constant
    * initialisers they are compile-time constants, which the switch statements need for case
    * labels.
    */
   private final int STATE_SPLASH = 0;
   private final int STATE_INTRO = 45;
   private final int STATE_HELP = 1;
   private final int STATE_LOAD_LEVEL = 2;
   private final int STATE_IDLE = 10;
   private final int STATE_PLAYING = 15;
   private final int STATE_RESULT = 16;
   private final int STATE_TRANSITION = 17;
   private final int STATE_PASSED = 20;
   private final int STATE_MENU = 25;
   private final int STATE_PAUSE = 30;
   private final int STATE_RECORDS = 35;
   private final int STATE_SOUND = 40;
   private final int PAGE_MAIN = 0;
   private final int PAGE_HERO = 5;
   private final int SUBMENU_MAIN;
   private final int SUBMENU_HERO;
   private final int FIRST_LEVEL;
   private final int MAX_HEALTH;
   private final int IMG_ENEMY_ROW_0;
   private final int IMG_ENEMY_ROW_1;
   private final int IMG_BACKGROUND;
   private final int IMG_HERO_HIT;
   private final int IMG_DECOR;
   private final int IMG_BULLET;
   private final int IMG_BOSS;
   private final int IMG_EXPLOSION;
   private final int IMG_ENEMY_BULLET;
   private final int IMG_CHARGED_BULLET;
   private final int IMG_BOSS_BULLET;
   private final int IMG_GROUND;
   /**
    * Top y of the first enemy row, 30 on levels 1 and 2 and 20 on the rest; each descent adds 10
    * only while it is at most 60, so it never passes 70.
    */
   private int enemyTopY;
   private final int BOSS_HEALTH_MAX;
   private final int DIVE_INTERVAL;
   private final int FIRE_RANGE;
   private final int ANIMATION_DELAY;
   /**
    * Chance that one living enemy fires on one pass, out of FIRE_RANGE (300): the level sets 3 to
    * 10 and each of the two kill-count speed-ups doubles it, so level 1's 3 becomes 12 after both.
    */
   private int enemyFireChance;
   private final int HEALTH_NONE;
   private final int HEALTH_LEVEL_1;
   private final int HEALTH_LEVEL_2;
   private final int HEALTH_LEVEL_3;
   private final int HEALTH_LEVEL_4;
   private final int HEALTH_LEVEL_5;
   private final int HEALTH_LEVEL_6;
   private boolean timersStarted;
   private Image menuImage;
   private Image menuStartImage;
   private Image menuSetupImage;
   private Image menuIntroImage;
   private Image menuExitImage;
   private int pauseIndex;
   private Image pauseMenuImage;
   private Image pauseResumeImage;
   private Image pauseReturnImage;
   private Image pauseExitImage;
   private Image coverImage;
   private Image boyImage;
   private int[] boyFrames;
   private int boyFrame;
   private Image girlImage;
   private int[] girlFrames;
   private int girlFrame;
   private Image overlayImage;
   private Image glacier0Image;
   private Image glacier1Image;
   private int glacier0Width;
   private int glacier0Height;
   private int glacier1Width;
   private int glacier1Height;
   private int glacier0Frame;
   private int glacier1Frame;
   private Image titleImage;
   private int[] titleFrames;
   private int titleFrame;
   private int titleX;
   private int titleY;
   private long lastTitleTime;
   private boolean bossDeathPositionSet;
   private Image resultImage;
   private int fadeX;
   private int fadeY;
   private int fadeWidth;
   private int fadeHeight;
   private boolean fading;
   /**
    * Horizontal sway added to every grid enemy's x: it climbs 1 px per pass to 15, then falls back
    * to 0, with swayingBack giving the direction.
    */
   private int enemySwayOffset;
   private boolean swayingBack;
   private int swaySpeed;
   private int bossFrame;
   private int bossX;
   private int bossY;
   /**
    * Boss dive: diveX and diveY are the boss's position while diving, diveStart is where it left
    * the patrol line, diveTarget the hero's position at launch, diveTurn the point where it turned
    * back, and diveReturning marks the climb back up.
    */
   private int diveX;
   private int diveY;
   private int diveStartX;
   private int diveStartY;
   private int diveTargetX;
   private int diveTargetY;
   private int diveTurnX;
   private int diveTurnY;
   private boolean diveReturning;
   private int bossDrawX;
   private int bossDrawY;
   private boolean bossDiving;
   private long lastDiveTime;
   private boolean bossMovingLeft;
   private int explosionFrame;
   /**
    * Charged shots: the arrays hold three, chargedCount entries are live, and a new one is made
    * only while none is in flight. chargeStartTime and chargeReleaseTime are the press and release
    * times of the charge key, stamped by keyPressed and keyReleased.
    */
   private int chargedCount;
   private int[] chargedX;
   private int[] chargedY;
   private int chargedFrame;
   private long chargeStartTime;
   private long chargeReleaseTime;
   private int pendingState;
   private boolean hitByEnemy;
   private boolean hitByEnemyBullet;
   private boolean hitByBossBullet;
   private boolean invincible;
   private long lastBossBulletHitTime;
   private long lastEnemyBulletHitTime;
   private long lastBossHitTime;
   private long lastEnemyHitTime;
   private int hitCount;
   private int missCount;
   private long lastEnemyDiveTime;
   private int[] bossBulletX;
   private int[] bossBulletY;
   private boolean bossShooting;
   private int bossBulletCount;
   private int bossBulletsPerVolley;
   private int enemyRows;
   private int enemyColumns;
   /**
    * Per-enemy state for a grid of up to 5 by 5, indexed [row][col]; only the first enemyRows rows
    * and enemyColumns columns are in use, and each level case resets that part before play.
    */
   private int[][] enemyHealth;
   private int enemiesDown;
   private int[][] enemyPosX;
   private int[][] enemyPosY;
   private int[][] diverX;
   private int[][] diverY;
   private boolean[][] enemyDead;
   private boolean[][] enemyCanDive;
   private boolean[][] enemyDiving;
   private boolean[][] enemyExplosionDone;
   private boolean[][] enemyDiveFinished;
   /**
    * Scratch tables built by chooseDiver: in each, the string form of i maps to the row or the
    * column of the i-th dive candidate, and both are cleared after a pick.
    */
   private Hashtable candidateRows;
   private Hashtable candidateColumns;
   /**
    * Enemy bullets per grid cell, in a third dimension sized three; the firing check keeps at most
    * two live per enemy.
    */
   private int[][] enemyBulletCount;
   private int[][][] enemyBulletX;
   private int[][][] enemyBulletY;
   private Random random;
   private int fireRoll;
   private long groundElapsed;
   private long lastGroundTime;
   private int pendingBonus;
   /**
    * Grid cell of the current or most recent diver, chosen by chooseDiver; run moves and paint
    * draws the diver at this cell.
    */
   private int diverRow;
   private int diverColumn;
   private int scrollX;
   private int scrollY;
   /**
    * Index of the centre column, 5 / 2 = 2, fixed at construction; chooseDiver uses it to split
    * each row into a left and a right half.
    */
   private int middleColumn;
   /**
    * True while a key is down; run skips the timed descent while it is set, and keyPressed also
    * restarts the 30 s descent timer.
    */
   private boolean keyActive;
   private long lastDescendTime;
   /**
    * How many of the two kill-count speed-ups have run this level (0, 1 or 2); the checks in run
    * use it to make each speed-up happen once and in order.
    */
   private int speedUpsApplied;
   /**
    * Grid pitch: each column sits 20 px right of the one before it and each row 15 px below the
    * one above.
    */
   private final int ENEMY_SPACING_X;
   private final int ENEMY_SPACING_Y;
   private int bossGunX;
   private int bossGunY;
   /**
    * Screen-shake offsets; paint flips their signs on each draw while the hero is hit. The
    * constructor sets the vertical part to 0 and every level load sets it to 1.
    */
   private int shakeOffsetX;
   private int shakeOffsetY;
   /**
    * Grid position of the most recent kill; paint draws the explosion there for any enemy whose
    * explosion has not finished.
    */
   private int explosionX;
   private int explosionY;
   private boolean explosionTimerStarted;
   private boolean heroHitTimerStarted;
   private Image portraitImage;
   private int[] portraitFrames;
   private int portraitFrame;
   private long lastPortraitTime;
   private int portraitWidth;
   private int portraitHeight;
   private Image heroImage;
   private int heroWidth;
   private int heroHeight;
   private boolean hitByBoss;
   private int maxBullets;
   private boolean hitSparksExpired;
   private int hitSparkTicks;
   private boolean soundOn;
   private Image soundOnImage;
   private Image soundOffImage;
   private int soundChoice;
   /**
    * Kills needed before enemies start diving: rows * columns / 3, which is 3 for the 2 by 5 grid,
    * 5 for 3 by 5 and 6 for 4 by 5.
    */
   private int divingThreshold;
   /**
    * Hero hit points, drawn 2 px per point at the right edge: a boss bullet costs 2, a diving
    * enemy or the diving boss 4, an enemy bullet 1; a kill adds 2 and a boss defeat 5, but only
    * while health is 32 or less. Reaching 0 sets gameOver.
    */
   private int heroHealth;
   private boolean showBossHealth;
   private Image introImage;
   /**
    * Intro scroller: introTick counts passes from 1 to 6, introRevealY is the y below which the
    * intro picture is blacked out, and introScrollY shifts the picture up to show its later pages.
    */
   private int introTick;
   private int introRevealY;
   private int introScrollY;
   private Image logoImage;
   private Image logoTextImage;
   private Image publisherImage;
   private Image copyrightImage;
   /**
    * Sound page selection: 41 means sound on, 42 off; the confirm key copies it into soundOn.
    */
   private Image brandImage;
   private Image splashExtraImage;
   private Image loadingImage;
   private int splashTick;
   private int[][] diveStartXs;
   private int[][] diveStartYs;
   private int diveAimX;
   private int diveAimY;
   /**
    * Divisor of the horizontal step of enemy divers: 10 at every level start and one less per
    * descent, so later divers cross faster. Descents stop at enemyTopY 70, so from 20 it can fall
    * to 5 and from 30 to 6.
    */
   private int diveSpeedDivisor;
   /**
    * Least number of ms between boss dives, set per level from 10000 down to 5000; after it
    * passes, a dive starts with a 1 in 100 chance per pass.
    */
   private int diveInterval;
   private boolean suspended;
   private int livesLeft;
   private Image[] hitEffectImages;
   private long lastHitEffectTime;
   private int hitEffectFrame;
   private boolean effectPlaying;
   private boolean keyReady;
   /**
    * Paints left before the splash gives way to the menu; each splash paint takes one off.
    */
   private int splashTicks;
   private Image helpImage;
   byte[] shotSoundData;
   byte[] enemyFireSoundData;
   byte[] hitSoundData;
   byte[] chargedShotSoundData;
   byte[] extraSoundData;
   /**
    * Set when a kill-count speed-up happens; the check that follows in the same pass does the
    * descent and clears it.
    */
   boolean speedUpPending;
   int points;
   int tickStep;
   /**
    * Time taken at the start of each playing pass; the descent and enemy-dive timers compare
    * against it and handleKey copies it into lastFireTime.
    */
   long currentTime;
   /**
    * Extra step added to each sideways move while a move key is held: it grows by 2 per replay
    * until it passes 6, ending at 8, and keyReleased sets it back to 0.
    */
   int moveBoost;

   /**
    * Sets the defaults and builds the five Sound objects; no images are loaded here, since the
    * splash, menu and level code in paint load each picture when it is first needed. The midlet is
    * kept so run can destroy it when the loop ends.
    */
   public ArrowGameCanvas(SheDiao midlet)
   {
      DEFAULT_DELAY = 200;
      delay = DEFAULT_DELAY;
      gameOver = false;
      menuIndex = 0;
      heroImageId = 16;
      bufferImage = null;
      resumeFlag = 0;
      frameWidths = new int[15];
      frameHeights = new int[15];
      enemyFrames = new int[]{0, 1};
      bossFrames = new int[]{0, 1};
      explosionFrames = new int[]{0, 1};
      chargedFrames = new int[]{0, 1};
      heroHitFrames = new int[]{0, 1};
      glacier0Frames = new int[]{0, 1};
      glacier1Frames = new int[]{0, 1};
      heroHitFrame = 0;
      enemyRowFrame = new int[5];
      groundFrames = new int[]{0, 1, 2};
      groundOffset = 0;
      groundStep = 0;
      decorCount = 0;
      decorX = new int[4];
      decorY = new int[4];
      lastDecorTime = 0L;
      bulletX = new int[5];
      bulletY = new int[5];
      bulletCount = 0;
      bossDeathX = 0;
      bossDeathY = 0;
      bossDeathStep = 0;
      SUBMENU_MAIN = 0;
      SUBMENU_HERO = 5;
      FIRST_LEVEL = 1;
      MAX_HEALTH = 100;
      IMG_ENEMY_ROW_0 = 0;
      IMG_ENEMY_ROW_1 = 1;
      IMG_BACKGROUND = 5;
      IMG_HERO_HIT = 6;
      IMG_DECOR = 7;
      IMG_BULLET = 8;
      IMG_BOSS = 9;
      IMG_EXPLOSION = 10;
      IMG_ENEMY_BULLET = 11;
      IMG_CHARGED_BULLET = 12;
      IMG_BOSS_BULLET = 13;
      IMG_GROUND = 14;
      enemyTopY = 30;
      BOSS_HEALTH_MAX = 500;
      DIVE_INTERVAL = 5000;
      FIRE_RANGE = 300;
      ANIMATION_DELAY = 200;
      enemyFireChance = 2;
      HEALTH_NONE = 0;
      HEALTH_LEVEL_1 = 100;
      HEALTH_LEVEL_2 = 100;
      HEALTH_LEVEL_3 = 150;
      HEALTH_LEVEL_4 = 200;
      HEALTH_LEVEL_5 = 200;
      HEALTH_LEVEL_6 = 200;
      timersStarted = false;
      menuImage = null;
      menuStartImage = null;
      menuSetupImage = null;
      menuIntroImage = null;
      menuExitImage = null;
      pauseIndex = 0;
      pauseMenuImage = null;
      pauseResumeImage = null;
      pauseReturnImage = null;
      pauseExitImage = null;
      coverImage = null;
      boyImage = null;
      boyFrames = new int[]{0, 1};
      boyFrame = 0;
      girlImage = null;
      girlFrames = new int[]{0, 1};
      girlFrame = 0;
      overlayImage = null;
      glacier0Image = null;
      glacier1Image = null;
      titleImage = null;
      titleFrames = new int[]{0, 1};
      titleFrame = 0;
      titleX = 0;
      titleY = 0;
      lastTitleTime = 0L;
      bossDeathPositionSet = false;
      resultImage = null;
      fadeX = 64;
      fadeY = 64;
      fadeWidth = 0;
      fadeHeight = 0;
      fading = false;
      enemySwayOffset = 0;
      swayingBack = false;
      swaySpeed = 2;
      bossFrame = 1;
      diveReturning = false;
      bossDiving = false;
      lastDiveTime = 0L;
      bossMovingLeft = false;
      explosionFrame = 0;
      chargedCount = 0;
      chargedX = new int[3];
      chargedY = new int[3];
      chargedFrame = 0;
      chargeStartTime = 0L;
      chargeReleaseTime = 0L;
      pendingState = 0;
      hitByEnemy = false;
      hitByEnemyBullet = false;
      hitByBossBullet = false;
      invincible = false;
      lastEnemyHitTime = 0L;
      hitCount = 0;
      missCount = 0;
      lastEnemyDiveTime = 0L;
      bossBulletX = new int[6];
      bossBulletY = new int[6];
      bossShooting = false;
      bossBulletCount = 0;
      bossBulletsPerVolley = 0;
      enemyRows = 3;
      enemyColumns = 5;
      enemyHealth = new int[5][5];
      enemiesDown = 0;
      enemyPosX = new int[5][5];
      enemyPosY = new int[5][5];
      diverX = new int[5][5];
      diverY = new int[5][5];
      enemyDead = new boolean[5][5];
      enemyCanDive = new boolean[5][5];
      enemyDiving = new boolean[5][5];
      enemyExplosionDone = new boolean[5][5];
      enemyDiveFinished = new boolean[5][5];
      candidateRows = new Hashtable();
      candidateColumns = new Hashtable();
      enemyBulletCount = new int[5][5];
      enemyBulletX = new int[5][5][3];
      enemyBulletY = new int[5][5][3];
      random = new Random();
      groundElapsed = 0L;
      lastGroundTime = 0L;
      pendingBonus = 0;
      scrollX = 0;
      scrollY = 0;
      middleColumn = enemyColumns / 2;
      keyActive = false;
      speedUpsApplied = 0;
      ENEMY_SPACING_X = 20;
      ENEMY_SPACING_Y = 15;
      shakeOffsetX = 1;
      shakeOffsetY = 0;
      explosionTimerStarted = false;
      heroHitTimerStarted = false;
      portraitImage = null;
      portraitFrames = new int[]{0, 1};
      portraitFrame = 0;
      lastPortraitTime = 0L;
      portraitWidth = 0;
      portraitHeight = 0;
      heroImage = null;
      hitByBoss = false;
      maxBullets = 0;
      hitSparksExpired = false;
      hitSparkTicks = 0;
      soundOn = true;
      soundChoice = 41;
      // The level-1 load sets this to 8 before play begins.
      heroHealth = 10;
      showBossHealth = false;
      introImage = null;
      introTick = 1;
      introRevealY = 15;
      introScrollY = 0;
      logoImage = null;
      logoTextImage = null;
      publisherImage = null;
      copyrightImage = null;
      brandImage = null;
      splashExtraImage = null;
      loadingImage = null;
      splashTick = 0;
      diveStartXs = new int[5][5];
      diveStartYs = new int[5][5];
      diveSpeedDivisor = 10;
      diveInterval = 10000;
      suspended = false;
      livesLeft = 1;
      hitEffectImages = new Image[5];
      lastHitEffectTime = 0L;
      hitEffectFrame = 0;
      effectPlaying = false;
      splashTicks = 7;
      helpImage = null;
      // Nokia smart messaging ringtone data for the sound effects
      shotSoundData = new byte[]{2, 74, 58, 64, 4, 0, 19, 28, -125, 84, 81, -86, -96, -91, 20, 74, -128, 0};
      enemyFireSoundData = new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -126, -12, 0, 4, 0, 7, 28, -126, -12, 0};
      hitSoundData = new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -125, 116, 0};
      chargedShotSoundData = new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -125, 84, 0};
      extraSoundData = new byte[]{2, 74, 58, 64, 4, 0, 9, 28, 106, -120, 49, 64, 0};
      points = 0;
      tickStep = 10;
      moveBoost = 0;
      // Must follow the byte-array assignments above: createSounds builds each Sound from those
      // arrays, which are still null before them.
      createSounds();
      this.midlet = midlet;
   }

   /**
    * Loads the fifteen numbered images, then derives frame sizes: two-frame strips divide their
    * width by 2, the ground strip by 3, and the boss bullet is a single frame. It reads heroImage
    * and portraitImage, so the caller must load those first, as the level-1 case does.
    */
   private final void initImages()
   {
      loadImages(15);
      frameWidths[0] = images[0].getWidth() / enemyFrames.length;
      frameHeights[0] = images[0].getHeight();
      frameWidths[1] = images[1].getWidth() / enemyFrames.length;
      frameHeights[1] = images[1].getHeight();
      frameWidths[2] = images[2].getWidth() / enemyFrames.length;
      frameHeights[2] = images[2].getHeight();
      frameWidths[3] = images[3].getWidth() / 2;
      frameHeights[3] = images[3].getHeight();
      frameWidths[4] = images[4].getWidth() / 2;
      frameHeights[4] = images[4].getHeight();
      frameWidths[12] = images[12].getWidth() / chargedFrames.length;
      frameHeights[12] = images[12].getHeight();
      frameWidths[13] = images[13].getWidth();
      frameHeights[13] = images[13].getHeight();
      heroWidth = heroImage.getWidth();
      heroHeight = heroImage.getHeight();
      frameWidths[6] = images[6].getWidth() / heroHitFrames.length;
      frameHeights[6] = images[6].getHeight();
      frameWidths[9] = images[9].getWidth() / bossFrames.length;
      frameHeights[9] = images[9].getHeight();
      frameWidths[10] = images[10].getWidth() / explosionFrames.length;
      frameHeights[10] = images[10].getHeight();
      portraitWidth = portraitImage.getWidth() / 2;
      portraitHeight = portraitImage.getHeight();
      bossY = 0;
      // Centres the hero on the bottom edge: a 14 px wide sprite gives heroX = (128 - 14) / 2 =
      // 57, and heroY puts its feet on y 128.
      heroX = (128 - heroWidth) / 2;
      heroY = 128 - heroHeight;
      heroHitWidth = images[6].getWidth() / heroHitFrames.length;
      heroHitHeight = images[6].getHeight();
      frameWidths[14] = images[14].getWidth() / groundFrames.length;
      frameHeights[14] = images[14].getHeight();
      // Boss-bullet hit effect: five frames from "/1000.png" to "/1004.png", shown in order by
      // paint.
      for (int i = 0; i < 5; i++)
      {
         hitEffectImages[i] = loadImage("/" + (1000 + i) + ".png");
      }
      // These 100s are a default for a 3 by 5 grid; the level case that calls this method
      // overwrites the health for its own grid size right after.
      for (int row = 0; row < enemyRows; row++)
      {
         for (int col = 0; col < enemyColumns; col++)
         {
            enemyHealth[row][col] = 100;
         }
      }
      enemyX = 10;
      enemyY = enemyTopY;
      diveInterval = 10000;
   }

   /**
    * Starts the game loop; each call starts another thread running run on the same fields, and a
    * loop ends when exitRequested is set or an exception leaves the loop.
    */
   final void startThread()
   {
      thread = new Thread(this);
      thread.start();
   }

   /**
    * Called by run after its loop ends, just before the midlet is destroyed; it drops the enemy
    * fire Sound and the thread reference.
    */
   private final void releaseResources()
   {
      enemyFireSound = null;
      thread = null;
   }

   /**
    * Draws the screen for gameState and also does the work of entering some states: loading and
    * freeing images, resetting a level, counting splash frames. Because of that, a state that
    * needs loading, such as STATE_LOAD_LEVEL, takes effect on the next repaint, which run asks for
    * on every pass.
    */
   public void paint(Graphics graphics)
   {
      // The first paint starts the 30 s descent timer, so time before drawing began does not count
      // toward a descent.
      if (!timersStarted)
      {
         lastDescendTime = now();
         timersStarted = true;
      }
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      switch (gameState)
      {
         case STATE_SPLASH:
            // Splash pictures are loaded on the first splash paint and freed when the intro
            // starts.
            if (logoImage == null)
            {
               logoImage = loadImage("/cwa.png");
               logoTextImage = loadImage("/c_w_a.png");
               publisherImage = loadImage("/hywx.png");
               copyrightImage = loadImage("/copyright.png");
               brandImage = loadImage("/imy.png");
               loadingImage = loadImage("/loading.png");
            }
            // x 64 centres these images on the 128 px screen.
            graphics.drawImage(logoImage, 64, 27, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(logoTextImage, 64, 44, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(publisherImage, 64, 105, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(copyrightImage, 64, 118, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(brandImage, 77, 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(loadingImage, 26, 92, Graphics.LEFT | Graphics.TOP);
            // Counts paints, not time: starting at 7, the seventh splash paint switches to the
            // menu, about seven loop passes when run repaints once per 100 ms pass.
            splashTicks--;
            if (splashTicks == 0)
            {
               gameState = STATE_MENU;
            }
            break;
         case STATE_HELP:
            // Help screen: a black fill, then the help lines in white, 15 px apart and anchored
            // top-left (anchor 20 is TOP | LEFT).
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(255, 255, 255);
            graphics.drawString("        \u4e3b\u4eba\u516c\u7684\u63a7\u5236\uff1a", 0, 10, 20);
            graphics.drawString("\u5de6\u53f3\u7bad\u5934\u63a7\u5236\u79fb\u52a8\u65b9\u5411 .", 0, 25, 20);
            graphics.drawString("\u4e0a\u7bad\u5934\u53d1\u5c04\u666e\u901a\u5b50\u5f39 .\u4e0b", 0, 40, 20);
            graphics.drawString("\u7bad\u5934\u53d1\u5c04\u84c4\u529b\u5b50\u5f39 .\u6570\u5b57", 0, 55, 20);
            graphics.drawString("\u952e2,4,6,8\u5bf9\u5e94\u5404\u7bad\u5934 ,\u5de6", 0, 70, 20);
            graphics.drawString("\u8f6f\u952e\u4e3a\u786e\u5b9a ,\u53f3\u8f6f\u952e\u8fd4\u56de", 0, 85, 20);
            graphics.drawString("\u952e.", 0, 100, 20);
            graphics.setColor(16777215);
            graphics.drawString("000-00000000-000", 3, 115, 20);
            break;
         case STATE_LOAD_LEVEL:
            // Frees the menu, hero-choice and help pictures and collects garbage before any level
            // pictures are loaded.
            menuImage = null;
            menuStartImage = null;
            menuSetupImage = null;
            menuIntroImage = null;
            coverImage = null;
            menuExitImage = null;
            bufferImage = null;
            boyImage = null;
            girlImage = null;
            helpImage = null;
            System.gc();
            // Every level starts with the dive divisor and the boss death animation rearmed.
            diveSpeedDivisor = 10;
            bossDeathStep = 0;
            bossDeathPositionSet = false;
            // Level table set by the cases below: rows, enemy health, max bullets, fire chance out
            // of 300, boss dive interval in ms, boss volley size. 1: 2, 80, 1, 3, 10000, 2. 2: 2,
            // 100, 2, 4, 9000, 2. 3: 3, 100, 2, 5, 8000, 3. 4: 3, 150, 2, 6, 7000, 3. 5: 3, 150,
            // 3, 7, 6000, 3. 6: 3, 200, 3, 8, 5000, 3. 7: 4, 200, 3, 9, 5000, 4. 8: 4, 200, 3, 10,
            // 5000, 4. Each case ends by switching to STATE_PLAYING.
            switch (level)
            {
               case 1:
                  // Level 1 is the full load: it drops the level pictures, loads the pause menu
                  // pictures once, loads the chosen hero's portrait and sprite, then initImages
                  // rebuilds all fifteen slots, which also restores any slot an earlier result
                  // screen cleared.
                  portraitImage = null;
                  heroImage = null;
                  resultImage = null;
                  glacier0Image = null;
                  glacier1Image = null;
                  menuImage = null;
                  menuStartImage = null;
                  menuSetupImage = null;
                  menuIntroImage = null;
                  coverImage = null;
                  menuExitImage = null;
                  bufferImage = null;
                  boyImage = null;
                  girlImage = null;
                  System.gc();
                  if (pauseMenuImage == null)
                  {
                     pauseMenuImage = loadImage("/menu_stop.png");
                     pauseResumeImage = loadImage("/menu_resume.png");
                     pauseReturnImage = loadImage("/menu_return.png");
                     pauseExitImage = loadImage("/menu_exit.png");
                  }
                  if (portraitImage == null)
                  {
                     portraitImage = loadImage("/" + heroImageId + ".png");
                     heroImage = loadImage("/" + (heroImageId + 2) + ".png");
                  }
                  initImages();
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, 128, 128);
                  enemyRows = 2;
                  enemyColumns = 5;
                  // 2 * 5 / 3 = 3 kills before divers may start, though run lets enemies dive only
                  // from level 3 on.
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 80;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  gameOver = false;
                  // Only level 1 sets health unconditionally; levels 2 to 8 keep the health
                  // carried from the level before and reset it to 8 only when the last attempt was
                  // lost.
                  heroHealth = 8;
                  maxBullets = 1;
                  enemyFireChance = 3;
                  bossY = 0;
                  enemyTopY = 30;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  gameOver = false;
                  bossBulletsPerVolley = 2;
                  bossBulletCount = 0;
                  bossHealth = BOSS_HEALTH_MAX;
                  delay = DEFAULT_DELAY;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  diveInterval = 10000;
                  showBossHealth = false;
                  gameState = STATE_PLAYING;
                  break;
               case 2:
                  System.gc();
                  resultImage = null;
                  // Level 2 clears the background and the first two enemy row slots first, so the
                  // null test that follows passes and they are reloaded each time.
                  images[5] = null;
                  images[0] = null;
                  images[1] = null;
                  if (images[0] == null)
                  {
                     images[5] = loadImage("/image_bg3.png");
                     images[0] = loadImage("/2.png");
                     images[1] = loadImage("/jc.png");
                  }
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  enemyRows = 2;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 100;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  // gameOver is still true here when the player lost this level and restarted it
                  // from the menu; then health goes back to 8.
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  maxBullets = 2;
                  enemyFireChance = 4;
                  bossY = 0;
                  enemyTopY = 30;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  gameOver = false;
                  bossBulletCount = 0;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 9000;
                  bossBulletsPerVolley = 2;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 3:
                  resultImage = null;
                  images[0] = null;
                  images[1] = null;
                  // Levels 3 to 8 reload only when their test slot is empty; both a win and a loss
                  // have already cleared slots 0, 1, 5, 7 and 14 before the next load, so the test
                  // passes after either.
                  if (images[5] == null)
                  {
                     images[5] = loadImage("/image_bg2.png");
                     images[0] = loadImage("/cy.png");
                     images[1] = loadImage("/23.png");
                     images[2] = loadImage("/1.png");
                  }
                  enemyRows = 3;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 100;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 2;
                  enemyFireChance = 5;
                  bossY = 0;
                  // From level 3 on the grid starts 10 px higher, at y 20, which leaves room for
                  // five 10 px descents instead of four.
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossBulletCount = 0;
                  bossDefeated = false;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 8000;
                  bossBulletsPerVolley = 3;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 4:
                  resultImage = null;
                  if (images[5] == null)
                  {
                     images[5] = loadImage("/southpole.png");
                     glacier0Image = loadImage("/glacier0.png");
                     glacier1Image = loadImage("/glacier1.png");
                     images[0] = loadImage("/hc1.png");
                     images[1] = loadImage("/4.png");
                     images[2] = loadImage("/3.png");
                  }
                  // The glacier strips have two frames each; these lines read glacier0Image and
                  // glacier1Image, which this case loads only inside the branch above.
                  glacier0Width = glacier0Image.getWidth() / 2;
                  glacier0Height = glacier0Image.getHeight();
                  glacier1Width = glacier1Image.getWidth() / 2;
                  glacier1Height = glacier1Image.getHeight();
                  enemyRows = 3;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 150;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 2;
                  enemyFireChance = 6;
                  bossY = 0;
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  bossBulletCount = 0;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 7000;
                  bossBulletsPerVolley = 3;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 5:
                  glacier0Image = null;
                  glacier1Image = null;
                  resultImage = null;
                  System.gc();
                  // Level 5 tests slot 0 instead of slot 5 and also refills the decor slot 7 and
                  // the ground slot 14, which the ground and decor drawing for levels 1 and 5
                  // reads.
                  if (images[0] == null)
                  {
                     images[5] = loadImage("/5.png");
                     images[0] = loadImage("/0.png");
                     images[1] = loadImage("/1.png");
                     images[2] = loadImage("/2.png");
                     images[4] = loadImage("/4.png");
                     images[7] = loadImage("/7.png");
                     images[14] = loadImage("/14.png");
                  }
                  enemyRows = 3;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 150;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 3;
                  enemyFireChance = 7;
                  bossY = 0;
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  gameOver = false;
                  bossBulletCount = 0;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 6000;
                  bossBulletsPerVolley = 3;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 6:
                  resultImage = null;
                  System.gc();
                  if (images[5] == null)
                  {
                     images[5] = loadImage("/image_bg3.png");
                     images[0] = loadImage("/2.png");
                     images[1] = loadImage("/jc.png");
                     images[2] = loadImage("/wz.png");
                     images[3] = loadImage("/cy.png");
                  }
                  enemyRows = 3;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 200;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 3;
                  enemyFireChance = 8;
                  bossY = 0;
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossBulletCount = 0;
                  bossDefeated = false;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 5000;
                  bossBulletsPerVolley = 3;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 7:
                  resultImage = null;
                  System.gc();
                  if (images[5] == null)
                  {
                     images[5] = loadImage("/image_bg2.png");
                     images[0] = loadImage("/cy.png");
                     images[1] = loadImage("/23.png");
                     images[2] = loadImage("/jc.png");
                     images[3] = loadImage("/hc1.png");
                     images[4] = loadImage("/2.png");
                  }
                  // Four rows from level 7 on, so slot 3, the fourth row's sprite, is loaded as
                  // well.
                  enemyRows = 4;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 200;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 3;
                  enemyFireChance = 9;
                  bossY = 0;
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  bossShooting = false;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  bossBulletCount = 0;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 5000;
                  bossBulletsPerVolley = 4;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               case 8:
                  resultImage = null;
                  System.gc();
                  if (images[5] == null)
                  {
                     images[5] = loadImage("/southpole.png");
                     glacier0Image = loadImage("/glacier0.png");
                     glacier1Image = loadImage("/glacier1.png");
                     images[0] = loadImage("/hc1.png");
                     images[1] = loadImage("/wz.png");
                     images[2] = loadImage("/1.png");
                     images[3] = loadImage("/3.png");
                     images[4] = loadImage("/4.png");
                  }
                  glacier0Width = glacier0Image.getWidth() / 2;
                  glacier0Height = glacier0Image.getHeight();
                  glacier1Width = glacier1Image.getWidth() / 2;
                  glacier1Height = glacier1Image.getHeight();
                  enemyRows = 4;
                  enemyColumns = 5;
                  divingThreshold = enemyRows * enemyColumns / 3;
                  for (int row = 0; row < enemyRows; row++)
                  {
                     for (int col = 0; col < enemyColumns; col++)
                     {
                        enemyBulletCount[row][col] = 0;
                        enemyCanDive[row][col] = false;
                        enemyExplosionDone[row][col] = false;
                        enemyHealth[row][col] = 200;
                        enemyDead[row][col] = false;
                        enemyDiveFinished[row][col] = false;
                        enemyDiving[row][col] = false;
                     }
                  }
                  if (gameOver)
                  {
                     heroHealth = 8;
                  }
                  gameOver = false;
                  introTick = 1;
                  introRevealY = 15;
                  introScrollY = 0;
                  maxBullets = 3;
                  enemyFireChance = 10;
                  bossY = 0;
                  enemyTopY = 20;
                  bossDiving = false;
                  diveX = bossX;
                  diveY = bossY;
                  hitByBossBullet = false;
                  bossDefeated = false;
                  bossBulletCount = 0;
                  bossShooting = false;
                  bossHealth = BOSS_HEALTH_MAX;
                  holdCount = 0;
                  lastFireTime = 0L;
                  chargedCount = 0;
                  bulletCount = 0;
                  enemiesDown = 0;
                  menuIndex = 0;
                  heroImageId = 16;
                  bossDeathX = 0;
                  bossDeathY = 0;
                  bossBulletCount = 0;
                  shakeOffsetX = 1;
                  shakeOffsetY = 1;
                  speedUpsApplied = 0;
                  fadeX = 64;
                  fadeY = 64;
                  fadeWidth = 0;
                  fadeHeight = 0;
                  showBossHealth = false;
                  diveInterval = 5000;
                  bossBulletsPerVolley = 4;
                  bossBulletCount = 0;
                  gameState = STATE_PLAYING;
                  break;
               default:
                  break;
            }
            break;
         // Drawing order makes the layers: background, ground and decor or glaciers, the enemy
         // grid with explosions and enemy bullets, player shots, boss bullets, health bars and
         // portrait, the hero, then the boss and the hit sparks on top.
         case STATE_PLAYING:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(images[5], 0, 0, 20);
            if (level == 1 || level == 5)
            {
               // Ground strip for levels 1 and 5: three frames along the bottom edge, stepping
               // every 500 ms; the decor items moved by run are drawn over it.
               drawFrame(graphics, images[14], frameWidths[14], frameHeights[14], 0, 128 - frameHeights[14], groundFrames, groundFrame);
               groundElapsed = now() - lastGroundTime;
               if (groundElapsed > 500L)
               {
                  lastGroundTime = now();
                  groundFrame++;
                  groundFrame %= groundFrames.length;
               }
               for (int i = 0; i < decorCount; i++)
               {
                  graphics.drawImage(images[7], decorX[i], decorY[i], 20);
               }
            }
            if (level == 4 || level == 8)
            {
               // Levels 4 and 8 draw two two-frame glaciers at (20, 70) and (60, 100), each
               // stepping every ANIMATION_DELAY ms on its own timer.
               drawFrame(graphics, glacier0Image, glacier0Width, glacier0Height, 20, 70, glacier0Frames, glacier0Frame);
               if (now() - lastGlacier0Time > ANIMATION_DELAY)
               {
                  lastGlacier0Time = now();
                  glacier0Frame++;
                  glacier0Frame %= glacier0Frames.length;
               }
               drawFrame(graphics, glacier1Image, glacier1Width, glacier1Height, 60, 100, glacier1Frames, glacier1Frame);
               if (now() - lastGlacier1Time > ANIMATION_DELAY)
               {
                  lastGlacier1Time = now();
                  glacier1Frame++;
                  glacier1Frame %= glacier1Frames.length;
               }
            }
            // Grid positions are recomputed on every playing paint and run's hit tests read
            // enemyPosX and enemyPosY, so hits are tested against the layout of the last paint.
            enemyX = 10;
            enemyY = enemyTopY;
            // lay out the enemy grid and draw enemies, explosions and their bullets
            for (int row = 0; row < enemyRows; row++)
            {
               for (int col = 0; col < enemyColumns; col++)
               {
                  // Cell [r][c] is at x = 10 + 20c + sway and y = enemyTopY + 15r; for example row
                  // 1, column 2 with top 30 and sway 5 is at (55, 45).
                  enemyPosX[row][col] = enemyX + enemySwayOffset;
                  enemyPosY[row][col] = enemyY;
                  // Grid enemies are drawn in their cells only while alive and not diving; a diver
                  // is drawn separately at its own position, and a finished diver is not drawn.
                  if (!enemyDead[row][col] && !enemyDiving[row][col] && !enemyDiveFinished[row][col])
                  {
                     drawFrame(graphics, images[row], frameWidths[row], frameHeights[row], enemyPosX[row][col], enemyPosY[row][col], enemyFrames, enemyRowFrame[row]);
                  }
                  // The diver at diverRow and diverColumn is drawn at diverX and diverY while it
                  // is diving, alive and not finished.
                  if (!enemyDead[diverRow][diverColumn] && !enemyDiveFinished[diverRow][diverColumn] && enemyDiving[diverRow][diverColumn])
                  {
                     drawFrame(graphics, images[diverRow], frameWidths[diverRow], frameHeights[diverRow], diverX[diverRow][diverColumn], diverY[diverRow][diverColumn], enemyFrames, enemyRowFrame[row]);
                  }
                  // Explosion of a fresh kill: one shared timer starts on the first draw, and
                  // after 150 ms the cell is marked done so it is not drawn again. The sprite goes
                  // at explosionX and explosionY, the last killed cell, whichever cell is
                  // exploding.
                  if (enemyDead[row][col] && !enemyDiving[row][col] && !enemyExplosionDone[row][col])
                  {
                     if (!explosionTimerStarted)
                     {
                        lastExplosionTime = now();
                        explosionTimerStarted = true;
                     }
                     if (now() - lastExplosionTime > 150L)
                     {
                        explosionFrame++;
                        explosionFrame %= explosionFrames.length;
                        enemyExplosionDone[row][col] = true;
                        explosionTimerStarted = false;
                        explosionFrame = 0;
                     }
                     drawFrame(graphics, images[10], frameWidths[10], frameHeights[10], explosionX + 2, explosionY, explosionFrames, explosionFrame);
                  }
                  // Bullets of a dead enemy are neither drawn here nor moved in run, so they
                  // disappear with it.
                  if (!enemyDead[row][col])
                  {
                     for (int k = 0; k < enemyBulletCount[row][col]; k++)
                     {
                        graphics.drawImage(images[11], enemyBulletX[row][col][k], enemyBulletY[row][col][k], 20);
                     }
                  }
                  enemyX += ENEMY_SPACING_X;
               }
               enemyX = 10;
               enemyY += ENEMY_SPACING_Y;
            }
            // The five row counters advance together every ANIMATION_DELAY ms, including rows the
            // level does not use.
            if (now() - lastEnemyFrameTime > ANIMATION_DELAY)
            {
               lastEnemyFrameTime = now();
               enemyRowFrame[0]++;
               enemyRowFrame[0] %= enemyFrames.length;
               enemyRowFrame[1]++;
               enemyRowFrame[1] %= enemyFrames.length;
               enemyRowFrame[2]++;
               enemyRowFrame[2] %= enemyFrames.length;
               enemyRowFrame[3]++;
               enemyRowFrame[3] %= enemyFrames.length;
               enemyRowFrame[4]++;
               enemyRowFrame[4] %= enemyFrames.length;
            }
            enemyX = 10;
            for (int i = 0; i < bulletCount; i++)
            {
               graphics.drawImage(images[8], bulletX[i], bulletY[i], 20);
            }
            // The charged shot's frame advances whenever any time has passed since its last
            // change, so in practice on each paint that draws a charged shot.
            for (int i = 0; i < chargedCount; i++)
            {
               drawFrame(graphics, images[12], frameWidths[12], frameHeights[12], chargedX[i] + 2, chargedY[i], chargedFrames, chargedFrame);
               if (now() - lastChargedFrameTime > 0L)
               {
                  lastChargedFrameTime = now();
                  chargedFrame++;
                  chargedFrame %= chargedFrames.length;
               }
            }
            for (int i = 0; i < bossBulletCount; i++)
            {
               // Boss bullets are drawn upside down.
               DirectUtils.getDirectGraphics(graphics).drawImage(images[13], bossBulletX[i], bossBulletY[i], 20, DirectGraphics.FLIP_VERTICAL);
            }
            graphics.setColor(255, 0, 0);
            // Health bar grows up from the bottom right corner: with 8 health it is 16 px tall,
            // from y 112 to the bottom, and 5 px wide.
            graphics.fillRect(123, 128 - 2 * heroHealth, 5, 2 * heroHealth);
            if (showBossHealth)
            {
               graphics.fillRect(0, 0, 2 * (bossHealth / 25), 5);
            }
            // Hero portrait at the bottom left; its two frames alternate only while a hit is being
            // shown.
            drawFrame(graphics, portraitImage, portraitWidth, portraitHeight, 4, 107, portraitFrames, portraitFrame);
            // Enemy-bullet hits do not shake the screen; enemy bodies, boss bullets and the boss
            // do. The translation stays in force for everything drawn after it in this paint.
            if (hitByEnemy || hitByBossBullet || hitByBoss)
            {
               // shake the screen while the hero is hit
               shakeOffsetX = -shakeOffsetX;
               shakeOffsetY = -shakeOffsetY;
               graphics.translate(shakeOffsetX, shakeOffsetY);
            }
            if (!hitByEnemy && !hitByEnemyBullet && !hitByBossBullet && !hitByBoss)
            {
               graphics.drawImage(heroImage, heroX, heroY, 20);
            }
            else
            {
               // While any hit flag is set the hero is drawn with the two-frame hit sprite,
               // stepping every 150 ms, and the portrait flips every 100 ms.
               if (now() - lastPortraitTime > 100L)
               {
                  portraitFrame++;
                  portraitFrame %= 2;
                  lastPortraitTime = now();
               }
               if (!heroHitTimerStarted)
               {
                  lastHeroHitTime = now();
                  heroHitTimerStarted = true;
               }
               if (now() - lastHeroHitTime > 150L)
               {
                  heroHitFrame++;
                  heroHitFrame %= heroHitFrames.length;
                  heroHitTimerStarted = false;
               }
               drawFrame(graphics, images[6], frameWidths[6], frameHeights[6], heroX, heroY, heroHitFrames, heroHitFrame);
               // Boss-bullet hits also show the five-frame effect from hitEffectImages, 10 px left
               // of and 5 px above the hero: once 200 ms have passed since the hit it advances on
               // each paint, and reaching frame 4 clears the flag.
               if (hitByBossBullet)
               {
                  graphics.drawImage(hitEffectImages[hitEffectFrame], heroX - 10, heroY - 5, 20);
                  if (hitEffectFrame == 4)
                  {
                     hitByBossBullet = false;
                     hitEffectFrame = 0;
                  }
                  if (now() - lastBossBulletHitTime > 200L)
                  {
                     hitEffectFrame++;
                     hitEffectFrame %= 5;
                  }
               }
               // Each hit flag clears 1000 ms after its own hit time, so overlapping hits of
               // different kinds end separately.
               if (now() - lastEnemyHitTime > 1000L)
               {
                  hitByEnemy = false;
               }
               if (now() - lastEnemyBulletHitTime > 1000L)
               {
                  hitByEnemyBullet = false;
                  portraitFrame = 0;
               }
               if (now() - lastBossHitTime > 1000L)
               {
                  hitByBoss = false;
               }
            }
            // Losing frees the level images, loads the loss picture and starts the fade
            // (STATE_TRANSITION). The fade then shows the picture (STATE_RESULT).
            if (gameOver)
            {
               images[0] = null;
               images[1] = null;
               images[5] = null;
               images[7] = null;
               images[14] = null;
               System.gc();
               resultImage = loadImage("/lost.png");
               gameState = STATE_TRANSITION;
            }
            // Boss defeat plays a short death sequence: two paints of explosion at each of three
            // offsets from where the boss was when it died, (+15, 0), (+35, 0) and (+25, +10),
            // then frees the level pictures and starts the fade to the win picture.
            if (bossDefeated)
            {
               int length = explosionFrames.length;
               if (bossDeathStep == 0 || bossDeathStep == 1)
               {
                  for (int i = 0; i < length; i++)
                  {
                     drawFrame(graphics, images[10], frameWidths[10], frameHeights[10], bossDeathX + 15, bossDeathY, explosionFrames, explosionFrame);
                     if (now() - lastExplosionTime > 150L)
                     {
                        lastExplosionTime = now();
                        explosionFrame++;
                        explosionFrame %= explosionFrames.length;
                     }
                  }
                  bossDeathStep++;
               }
               else if (bossDeathStep == 2 || bossDeathStep == 3)
               {
                  for (int i = 0; i < length; i++)
                  {
                     drawFrame(graphics, images[10], frameWidths[10], frameHeights[10], bossDeathX + 35, bossDeathY, explosionFrames, explosionFrame);
                     if (now() - lastExplosionTime > 150L)
                     {
                        lastExplosionTime = now();
                        explosionFrame++;
                        explosionFrame %= explosionFrames.length;
                     }
                  }
                  bossDeathStep++;
               }
               else if (bossDeathStep == 4 || bossDeathStep == 5)
               {
                  for (int i = 0; i < length; i++)
                  {
                     drawFrame(graphics, images[10], frameWidths[10], frameHeights[10], bossDeathX + 25, bossDeathY + 10, explosionFrames, explosionFrame);
                     if (now() - lastExplosionTime > 150L)
                     {
                        lastExplosionTime = now();
                        explosionFrame++;
                        explosionFrame %= explosionFrames.length;
                     }
                  }
                  bossDeathStep++;
               }
               else
               {
                  images[0] = null;
                  images[1] = null;
                  images[7] = null;
                  images[14] = null;
                  images[5] = null;
                  System.gc();
                  // If a loss in this same paint already loaded the loss picture, it is kept and
                  // the fade leads to it.
                  if (resultImage == null)
                  {
                     resultImage = loadImage("/win.png");
                  }
                  gameState = STATE_TRANSITION;
               }
            }
            else
            {
               // While the boss lives it is drawn at bossDrawX and bossDrawY, which run sets to
               // the dive position during a dive, and its two frames step every 300 ms.
               drawFrame(graphics, images[9], frameWidths[9], frameHeights[9], bossDrawX, bossDrawY, bossFrames, bossFrame);
               if (now() - lastBossFrameTime > 300L)
               {
                  lastBossFrameTime = now();
                  bossFrame++;
                  bossFrame %= bossFrames.length;
               }
            }
            // Active sparks are drawn 3 px above the hit point with the explosion sprite, each
            // slot stepping its two frames on its own 100 ms timer.
            for (int i = 0; i < 5; i++)
            {
               if (hitSparkActive[i])
               {
                  drawFrame(graphics, images[10], frameWidths[10], frameHeights[10], hitSparkX[i], hitSparkY[i] - 3, hitSparkFrames, hitSparkFrame[i]);
               }
               if (now() - hitSparkTime[i] > 100L)
               {
                  hitSparkTime[i] = now();
                  hitSparkFrame[i]++;
                  hitSparkFrame[i] %= 2;
                  hitSparkTicks++;
               }
               if (hitSparkTicks == 1)
               {
                  hitSparksExpired = true;
               }
               if (hitSparksExpired)
               {
                  hitSparkActive[i] = false;
               }
            }
            break;
         // Win or loss picture over the whole screen; handleKey moves on from it on the next
         // replayed key.
         case STATE_RESULT:
            graphics.drawImage(resultImage, 0, 0, 20);
            break;
         // Black square growing from the centre, sized by the fade fields that run enlarges on
         // each pass.
         case STATE_TRANSITION:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(fadeX, fadeY, fadeWidth, fadeHeight);
            break;
         // End screen after level 8: frees the last background and glacier pictures, then draws
         // the passed message and two key labels. keyReady is cleared on each paint.
         case STATE_PASSED:
            images[5] = null;
            glacier0Image = null;
            glacier1Image = null;
            System.gc();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.drawString("YOU PASSED \uff01", 30, 50, 20);
            graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 0, 115, 20);
            graphics.drawString("\u9000\u51fa", 110, 110, 20);
            keyReady = false;
            break;
         // The menu paint frees the result and intro pictures and loads the menu pictures once.
         case STATE_MENU:
            resultImage = null;
            introImage = null;
            System.gc();
            if (menuImage == null)
            {
               menuImage = loadImage("/menu.png");
               menuStartImage = loadImage("/start.png");
               menuSetupImage = loadImage("/setup.png");
               menuIntroImage = loadImage("/intro.png");
               coverImage = loadImage("/cover.png");
               menuExitImage = loadImage("/exit.png");
            }
            switch (menuPage)
            {
               case PAGE_MAIN:
                  graphics.drawImage(coverImage, 0, 0, 20);
                  // Main page: the cover, the menu frame, then the selected item drawn over it;
                  // item n sits at y 40 + 17n, so 40, 57, 74 and 91.
                  switch (menuIndex)
                  {
                     case 0:
                        graphics.drawImage(menuImage, 10, 40, 20);
                        graphics.drawImage(menuStartImage, 10, 40, 20);
                        break;
                     case 1:
                        graphics.drawImage(menuImage, 10, 40, 20);
                        graphics.drawImage(menuSetupImage, 10, 57, 20);
                        break;
                     case 2:
                        graphics.drawImage(menuImage, 10, 40, 20);
                        graphics.drawImage(menuIntroImage, 10, 74, 20);
                        break;
                     case 3:
                        graphics.drawImage(menuImage, 10, 40, 20);
                        graphics.drawImage(menuExitImage, 10, 91, 20);
                        break;
                     default:
                        break;
                  }
                  break;
               // Hero choice page: only the chosen hero animates, stepping every 100 ms, with 16
               // animating boyImage and 17 girlImage; both are cut with fixed frame sizes of 25 by
               // 72 and 27 by 73.
               case PAGE_HERO:
                  introImage = null;
                  System.gc();
                  if (boyImage == null)
                  {
                     boyImage = loadImage("/boy.png");
                     girlImage = loadImage("/girl.png");
                  }
                  switch (heroImageId)
                  {
                     case 16:
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(255, 100, 255);
                        graphics.drawString("\u9009\u62e9\u4e3b\u4eba\u516c\uff1a", 15, 15, 20);
                        drawFrame(graphics, boyImage, 25, 72, 25, 40, boyFrames, boyFrame);
                        if (now() - lastBoyFrameTime > 100L)
                        {
                           lastBoyFrameTime = now();
                           boyFrame++;
                           boyFrame %= 2;
                        }
                        drawFrame(graphics, girlImage, 27, 73, 80, 40, girlFrames, girlFrame);
                        break;
                     case 17:
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(255, 100, 255);
                        graphics.drawString("\u9009\u62e9\u4e3b\u4eba\u516c\uff1a", 15, 15, 20);
                        drawFrame(graphics, boyImage, 25, 72, 25, 40, boyFrames, boyFrame);
                        drawFrame(graphics, girlImage, 27, 73, 80, 40, girlFrames, girlFrame);
                        if (now() - lastGirlFrameTime > 100L)
                        {
                           lastGirlFrameTime = now();
                           girlFrame++;
                           girlFrame %= 2;
                        }
                        break;
                     default:
                        break;
                  }
                  // Writes back the same state and page, so the hero page stays up.
                  gameState = STATE_MENU;
                  menuPage = PAGE_HERO;
                  break;
               default:
                  break;
            }
            break;
         case STATE_PAUSE:
            // Pause box at (40, 40) with the highlighted item over it: 0 at y 39, 1 at 54, 2 at
            // 70. run has no case for this state, so the game does not advance until it is
            // resumed.
            switch (pauseIndex)
            {
               case 0:
                  graphics.drawImage(pauseMenuImage, 40, 40, 20);
                  graphics.drawImage(pauseResumeImage, 40, 39, 20);
                  break;
               case 1:
                  graphics.drawImage(pauseMenuImage, 40, 40, 20);
                  graphics.drawImage(pauseReturnImage, 40, 54, 20);
                  break;
               case 2:
                  graphics.drawImage(pauseMenuImage, 40, 40, 20);
                  graphics.drawImage(pauseExitImage, 40, 70, 20);
                  break;
               default:
                  break;
            }
            break;
         case STATE_SOUND:
            if (soundOnImage == null)
            {
               soundOnImage = loadImage("/sound_on.png");
               soundOffImage = loadImage("/sound_off.png");
            }
            // Sound page: a white frame marks the current choice, around the on icon at x 17 for
            // 41 or around the off icon at x 77 for 42.
            switch (soundChoice)
            {
               case 41:
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 128, 128);
                  graphics.setColor(255, 255, 255);
                  graphics.setStrokeStyle(Graphics.SOLID);
                  graphics.drawRect(17, 46, 35, 40);
                  graphics.drawImage(soundOnImage, 22, 50, 20);
                  graphics.drawImage(soundOffImage, 82, 50, 20);
                  break;
               case 42:
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 128, 128);
                  graphics.setColor(255, 255, 255);
                  graphics.setStrokeStyle(Graphics.SOLID);
                  graphics.drawRect(77, 46, 35, 40);
                  graphics.drawImage(soundOnImage, 22, 50, 20);
                  graphics.drawImage(soundOffImage, 82, 50, 20);
                  break;
               default:
                  break;
            }
            break;
         // Intro: frees the splash and sound pictures, loads the intro picture once, draws it
         // shifted up by introScrollY and blacks out everything from introRevealY down, so raising
         // introRevealY uncovers more of it.
         case STATE_INTRO:
            logoImage = null;
            logoTextImage = null;
            publisherImage = null;
            copyrightImage = null;
            brandImage = null;
            loadingImage = null;
            soundOnImage = null;
            soundOffImage = null;
            System.gc();
            if (introImage == null)
            {
               introImage = loadImage("/intr.png");
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(introImage, 0, introScrollY, 20);
            graphics.fillRect(0, introRevealY, 128, 128 - introRevealY);
            break;
         default:
            break;
      }
   }

   // draws one frame of a horizontal sprite strip at (x, y)
   private void drawFrame(Graphics graphics, Image image, int frameWidth, int frameHeight, int x, int y, int[] frames, int frame)
   {
      // Shifts the origin left by the frame's offset so that frame's columns land at x, clips to
      // the frame box, draws the strip at x, then undoes the shift. Example: frame index 1 of a 13
      // px strip at x 55 translates by -13, clips at 68 (55 on screen) for 13 px and draws the
      // strip at 55 (42 on screen), so screen columns 55 to 67 show strip columns 13 to 25.
      graphics.translate(-frames[frame] * frameWidth, 0);
      graphics.setClip(x + frames[frame] * frameWidth, y, frameWidth, frameHeight);
      graphics.drawImage(image, x, y, 20);
      graphics.translate(frames[frame] * frameWidth, 0);
      // Widening the clip back to the full screen replaces any clip the caller had set.
      graphics.setClip(0, 0, 128, 128);
   }

   /**
    * Game loop: each pass runs the logic for the current state, replays a held key, repaints,
    * collects garbage and sleeps so a pass takes at least 100 ms. States with no case here
    * (splash, level load, pause, sound) still get the repaint at the end of the pass, which is
    * what drives their work in paint.
    */
   public void run()
   {
      try
      {
         while (!exitRequested)
         {
            long frameStart = System.currentTimeMillis();
            switch (gameState)
            {
               // The help screen is static; the pass only redraws it.
               case STATE_HELP:
                  gameState = STATE_HELP;
                  repaint();
                  serviceRepaints();
                  break;
               case STATE_PLAYING:
                  {
                     // One timestamp for the whole pass, used by the descent and enemy-dive
                     // timers.
                     currentTime = now();
                     // The boss phase begins when the kill count reaches the grid size: from then
                     // its health bar shows, it fires volleys, and player shots can hit it.
                     if (enemiesDown >= enemyRows * enemyColumns)
                     {
                        showBossHealth = true;
                     }
                     // once all enemies are down the boss fires a volley
                     if (bossBulletCount == 0 && !bossDiving && enemiesDown >= enemyRows * enemyColumns)
                     {
                        // The muzzle is the centre of the boss frame, 10 px below its patrol y. A
                        // new volley is made only once every bullet of the last one is gone and
                        // the boss is not diving; bossBulletsPerVolley is 2 to 4 and the arrays
                        // hold six.
                        bossGunX = bossX + frameWidths[9] / 2;
                        bossGunY = bossY + 10;
                        for (int i = 0; i < bossBulletsPerVolley; i++)
                        {
                           bossBulletX[i] = bossGunX;
                           bossBulletY[i] = bossGunY;
                        }
                        bossBulletCount = bossBulletsPerVolley;
                     }
                     // The hit test compares centres: the x gap must be under half the hero width
                     // plus half the bullet width, and the y gap under half the hero height plus
                     // the full bullet height. A hit costs 2 health and removes the bullet by
                     // shifting the later ones down.
                     for (int i = 0; i < bossBulletCount; i++)
                     {
                        if (Math.abs(bossBulletX[i] + frameWidths[13] / 2 - (heroX + heroWidth / 2)) < heroWidth / 2 + frameWidths[13] / 2
                              && Math.abs(bossBulletY[i] + frameHeights[13] / 2 - (heroY + heroHeight / 2)) < heroHeight / 2 + frameHeights[13])
                        {
                           lastBossBulletHitTime = now();
                           heroHealth -= heroHealth >= 0 ? 2 : 0;
                           if (heroHealth <= 0)
                           {
                              heroHealth = 0;
                              gameOver = true;
                           }
                           hitByBossBullet = true;
                           System.arraycopy(bossBulletX, i + 1, bossBulletX, i, bossBulletCount - i);
                           System.arraycopy(bossBulletY, i + 1, bossBulletY, i, bossBulletCount - i);
                           bossBulletCount--;
                        }
                        // Bullets past the left edge or below the bottom are removed the same way;
                        // the bullet in this slot then falls 7 px.
                        if (bossBulletX[i] < 0 || bossBulletY[i] > 128)
                        {
                           System.arraycopy(bossBulletX, i + 1, bossBulletX, i, bossBulletCount - i);
                           System.arraycopy(bossBulletY, i + 1, bossBulletY, i, bossBulletCount - i);
                           bossBulletCount--;
                        }
                        bossBulletY[i] += 7;
                     }
                     // Spread is chosen by the number of live bullets: with 2 they drift 1 px per
                     // pass left and right, with 3 the outer ones drift 2 px and the middle one is
                     // held at the muzzle x, with 4 the drifts are 3 and 1 px. After a bullet is
                     // removed the rest follow the pattern for the smaller count.
                     if (bossBulletCount == 2)
                     {
                        bossBulletX[0]--;
                        bossBulletX[1]++;
                     }
                     if (bossBulletCount == 3)
                     {
                        bossBulletX[0] -= 2;
                        bossBulletX[1] = bossGunX;
                        bossBulletX[2] += 2;
                     }
                     if (bossBulletCount == 4)
                     {
                        bossBulletX[0] -= 3;
                        bossBulletX[1]--;
                        bossBulletX[2]++;
                        bossBulletX[3] += 3;
                     }
                     // Speed-ups at a third and at two thirds of the grid, with integer division
                     // first: for 2 by 5 that is 10 / 3 = 3 and then 3 * 2 = 6 kills, for 3 by 5
                     // it is 5 and 10. The tests use equality, so each applies on a pass where
                     // enemiesDown equals that value.
                     if (enemiesDown == enemyRows * enemyColumns / 3 && speedUpsApplied == 0)
                     {
                        speedUpPending = true;
                        enemyFireChance *= 2;
                        speedUpsApplied++;
                     }
                     if (enemiesDown == enemyRows * enemyColumns / 3 * 2 && speedUpsApplied == 1)
                     {
                        speedUpPending = true;
                        enemyFireChance *= 2;
                        speedUpsApplied++;
                     }
                     // Each speed-up also lowers the boss and the grid by 10 px and makes divers
                     // faster, but only while enemyTopY is 60 or less; the doubling of the fire
                     // chance above happens either way.
                     if (speedUpPending)
                     {
                        if (enemyTopY <= 60)
                        {
                           bossY += 10;
                           enemyTopY += 10;
                           diveSpeedDivisor--;
                        }
                        speedUpPending = false;
                     }
                     // Timed descent: every 30 s the formation drops as for a speed-up unless a
                     // key is down. keyPressed restarts this timer, so each press pushes the next
                     // drop back.
                     if (currentTime - lastDescendTime > 30000L)
                     {
                        if (!keyActive && enemyTopY <= 60)
                        {
                           bossY += 10;
                           enemyTopY += 10;
                           diveSpeedDivisor--;
                        }
                        lastDescendTime = currentTime;
                     }
                     // Divers from level 3 on: at least 5 s after the last dive, with a 2 in 900
                     // chance per pass, and only after divingThreshold kills. The dive aims at the
                     // hero's position at launch and keeps that aim while the hero moves.
                     if (level >= 3)
                     {
                        if (currentTime - lastEnemyDiveTime > 5000L && randomInt(900) < 2 && enemiesDown >= divingThreshold)
                        {
                           chooseDiver();
                           enemyDiving[diverRow][diverColumn] = true;
                           diveStartXs[diverRow][diverColumn] = enemyPosX[diverRow][diverColumn];
                           diveStartYs[diverRow][diverColumn] = enemyPosY[diverRow][diverColumn];
                           diverX[diverRow][diverColumn] = diveStartXs[diverRow][diverColumn];
                           diverY[diverRow][diverColumn] = diveStartYs[diverRow][diverColumn];
                           diveAimX = heroX;
                           diveAimY = heroY;
                           lastEnemyDiveTime = currentTime;
                        }
                        if (!enemyDead[diverRow][diverColumn] && !enemyDiveFinished[diverRow][diverColumn] && enemyDiving[diverRow][diverColumn])
                        {
                           // The test treats the hero as a 14 by 18 box around (heroX + 7, heroY +
                           // 9) and the diver as a square of its frame width. A touch costs 4
                           // health and counts the diver as killed.
                           if (Math.abs(diverX[diverRow][diverColumn] + frameWidths[diverRow] / 2 - (heroX + 7)) <= frameWidths[diverRow] / 2 + 7
                                 && Math.abs(diverY[diverRow][diverColumn] + frameWidths[diverRow] / 2 - (heroY + 9)) <= frameWidths[diverRow] / 2 + 9)
                           {
                              lastEnemyHitTime = now();
                              hitByEnemy = true;
                              enemyDead[diverRow][diverColumn] = true;
                              enemyDiveFinished[diverRow][diverColumn] = true;
                              enemiesDown++;
                              heroHealth -= heroHealth >= 0 ? 4 : 0;
                              if (heroHealth <= 0)
                              {
                                 heroHealth = 0;
                                 gameOver = true;
                              }
                           }
                           else if (diverX[diverRow][diverColumn] <= 128 && diverX[diverRow][diverColumn] >= -10 && diverY[diverRow][diverColumn] <= 128 && diverY[diverRow][diverColumn] >= -10)
                           {
                              // Inside the screen, with 10 px slack above and to the left, the
                              // diver moves a fixed step per pass: x by |startX - aimX| /
                              // diveSpeedDivisor toward the aim and y by (aimY - startY) / 7. From
                              // (50, 45) toward (80, 110) with divisor 10 that is +3 x and +9 y
                              // per pass.
                              if (diveStartXs[diverRow][diverColumn] >= diveAimX)
                              {
                                 diverX[diverRow][diverColumn] -= (diveStartXs[diverRow][diverColumn] - diveAimX) / diveSpeedDivisor;
                              }
                              else
                              {
                                 diverX[diverRow][diverColumn] += (diveAimX - diveStartXs[diverRow][diverColumn]) / diveSpeedDivisor;
                              }
                              diverY[diverRow][diverColumn] += (diveAimY - diveStartYs[diverRow][diverColumn]) / 7;
                           }
                           else
                           {
                              // A diver that leaves the screen also counts as down, so grid
                              // enemies can be cleared without being shot.
                              enemyDiveFinished[diverRow][diverColumn] = true;
                              enemyDead[diverRow][diverColumn] = true;
                              enemiesDown++;
                              diverX[diverRow][diverColumn] = 0;
                              diverY[diverRow][diverColumn] = 0;
                           }
                        }
                     }
                     if (level == 1 || level == 5)
                     {
                        // At most three decor items: one is added every 5 s at a random x from 0
                        // to 132, starting 15 px above the screen; each falls 1 px per pass and is
                        // removed once below y 138, roughly 15 s later.
                        if (now() - lastDecorTime > 5000L && decorCount < 3)
                        {
                           lastDecorTime = now();
                           decorX[decorCount] = randomInt(133);
                           decorY[decorCount++] = -15;
                        }
                        for (int k = 0; k < decorCount; k++)
                        {
                           if (decorY[k] > 138)
                           {
                              System.arraycopy(decorY, k + 1, decorY, k, decorCount - k);
                              System.arraycopy(decorX, k + 1, decorX, k, decorCount - k);
                              decorCount--;
                           }
                           else
                           {
                              decorY[k]++;
                           }
                        }
                     }
                     // Boss dive launch: once diveInterval ms have passed since the last dive,
                     // each pass has a 1 in 100 chance; the dive aims at where the hero is at that
                     // moment.
                     if (now() - lastDiveTime > diveInterval && randomInt(100) == 0)
                     {
                        lastDiveTime = now();
                        diveStartX = bossX;
                        diveStartY = bossY;
                        bossDiving = true;
                        diveX = bossX;
                        diveY = bossY;
                        diveTargetX = heroX;
                        diveTargetY = heroY;
                     }
                     if (bossDiving)
                     {
                        // Contact test puts the hero's top-left point inside the boss frame at its
                        // dive position; hitByBoss allows one hit until paint clears the flag 1000
                        // ms later or the dive ends.
                        if (!hitByBoss && heroX > diveX && heroX < diveX + frameWidths[9] && heroY > diveY && heroY < diveY + frameHeights[9])
                        {
                           heroHealth -= heroHealth >= 0 ? 4 : 0;
                           if (heroHealth <= 0)
                           {
                              heroHealth = 0;
                              gameOver = true;
                           }
                           hitByBoss = true;
                           lastBossHitTime = now();
                        }
                        // The dive ends as soon as the boss is back above its patrol y; it snaps
                        // to the patrol position and clears the contact flag.
                        if (diveY < bossY)
                        {
                           diveX = bossX;
                           diveY = bossY;
                           bossDiving = false;
                           diveReturning = false;
                           hitByBoss = false;
                        }
                        // Climb back: each pass covers a tenth of the gap between the turn point
                        // and the current patrol position, so the path follows the patrolling
                        // boss. Turned at (40, 90) with the patrol at (70, 0), a pass moves 3
                        // right and 9 up.
                        if (diveReturning)
                        {
                           if (diveStartX > bossX)
                           {
                              diveX -= (diveTurnX - bossX) / 10;
                              diveY -= (diveTurnY - bossY) / 10;
                           }
                           else
                           {
                              diveX += (bossX - diveTurnX) / 10;
                              diveY -= (diveTurnY - bossY) / 10;
                           }
                        }
                        else if (diveY >= 128 - frameHeights[9] - heroHeight + 3)
                        {
                           diveReturning = true;
                           diveTurnX = diveX;
                           diveTurnY = diveY;
                        }
                        else if (diveStartX < heroX)
                        {
                           diveX += (diveTargetX + frameWidths[6] / 2 - (diveStartX + frameWidths[9] / 2)) / 10;
                           diveY += (diveTargetY - diveStartY) / 10;
                        }
                        else if (diveStartX > heroX)
                        {
                           diveX -= (diveStartX + frameWidths[9] / 2 - (diveTargetX + frameWidths[6])) / 15;
                           diveY += (diveTargetY - diveStartY) / 15;
                        }
                        else
                        {
                           diveX = diveStartX + frameWidths[9] / 2;
                           diveY += (diveTargetY - diveStartY) / 15;
                        }
                     }
                     // Patrol: the boss moves 3 px per pass and turns at x 0 and at 128 minus its
                     // frame width; it keeps patrolling during a dive, which moves the point a
                     // returning dive heads for.
                     if (!bossMovingLeft)
                     {
                        bossX += 3;
                        if (bossX >= 128 - frameWidths[9])
                        {
                           bossMovingLeft = true;
                        }
                     }
                     else
                     {
                        bossX -= 3;
                        if (bossX <= 0)
                        {
                           bossMovingLeft = false;
                        }
                     }
                     // The grid sways 1 px per pass between 0 and 15, a full cycle of 30 passes,
                     // about 3 s.
                     if (!swayingBack)
                     {
                        enemySwayOffset++;
                        if (enemySwayOffset >= 15)
                        {
                           enemySwayOffset = 15;
                           swayingBack = true;
                        }
                     }
                     else
                     {
                        enemySwayOffset--;
                        if (enemySwayOffset <= 0)
                        {
                           enemySwayOffset = 0;
                           swayingBack = false;
                        }
                     }
                     // Hit tests below and the boss drawing in paint both use this draw position,
                     // so a diving boss is hit where it is drawn.
                     if (bossDiving)
                     {
                        bossDrawX = diveX;
                        bossDrawY = diveY;
                     }
                     else
                     {
                        bossDrawX = bossX;
                        bossDrawY = bossY;
                     }
                     // A bullet whose top is within 3 px of the top edge is removed; the rest are
                     // tested against the boss frame in the boss phase, then rise 10 px.
                     for (int k = 0; k < bulletCount; k++)
                     {
                        if (bulletY[k] - 3 < 0)
                        {
                           System.arraycopy(bulletX, k + 1, bulletX, k, bulletCount - k);
                           System.arraycopy(bulletY, k + 1, bulletY, k, bulletCount - k);
                           bulletCount--;
                        }
                        else
                        {
                           if (enemiesDown >= enemyRows * enemyColumns && bulletX[k] >= bossDrawX && bulletX[k] <= bossDrawX + frameWidths[9] && bulletY[k] >= bossDrawY
                                 && bulletY[k] <= bossDrawY + frameHeights[9])
                           {
                              // The spark takes the slot index of the bullet that hit.
                              hitSparkX[k] = bulletX[k];
                              hitSparkY[k] = bulletY[k];
                              hitSparkActive[k] = true;
                              hitSparkTime[k] = now();
                              System.arraycopy(bulletX, k + 1, bulletX, k, bulletCount - k);
                              System.arraycopy(bulletY, k + 1, bulletY, k, bulletCount - k);
                              bulletCount--;
                              // Health is checked before it is reduced, so the boss dies on the
                              // hit after it reaches 0: 20 normal hits take 500 to 0 and the 21st
                              // defeats it. Its position is stored for the death animation on the
                              // first defeating hit of the level.
                              if (bossHealth <= 0)
                              {
                                 bossHealth = 0;
                                 bossDefeated = true;
                                 heroHealth += heroHealth <= 32 ? 5 : 0;
                                 if (!bossDeathPositionSet)
                                 {
                                    bossDeathX = bossX;
                                    bossDeathY = bossY;
                                    bossDeathPositionSet = true;
                                 }
                              }
                              else
                              {
                                 bossHealth -= 25;
                              }
                           }
                           bulletY[k] -= 10;
                        }
                     }
                     for (int row = 0; row < enemyRows; row++)
                     {
                        for (int col = 0; col < enemyColumns; col++)
                        {
                           // A diving enemy is hit where it is drawn, not in its grid cell.
                           int[][] hitX = enemyDiving[row][col] ? diverX : enemyPosX;
                           int[][] hitY = enemyDiving[row][col] ? diverY : enemyPosY;
                           for (int k = 0; k < bulletCount; k++)
                           {
                              // Normal bullets use a fixed 13 by 7 box from the enemy's top-left
                              // and deal 25: a level-1 enemy with 80 health takes four hits, 80,
                              // 55, 30, 5, then -20.
                              if (!enemyDead[row][col] && bulletX[k] >= hitX[row][col] && bulletX[k] <= hitX[row][col] + 13
                                    && bulletY[k] >= hitY[row][col] && bulletY[k] <= hitY[row][col] + 7)
                              {
                                 if (soundOn)
                                 {
                                    hitSound.play(1);
                                 }
                                 // The bullet is removed as soon as it hits, even when the enemy
                                 // survives.
                                 System.arraycopy(bulletX, k + 1, bulletX, k, bulletCount - k);
                                 System.arraycopy(bulletY, k + 1, bulletY, k, bulletCount - k);
                                 bulletCount--;
                                 enemyHealth[row][col] -= 25;
                                 if (enemyHealth[row][col] <= 0)
                                 {
                                    // A kill restores 2 health while it is 32 or less, marks the
                                    // cell dead and moves the shared explosion to this cell's grid
                                    // position.
                                    heroHealth += heroHealth <= 32 ? 2 : 0;
                                    enemyDead[row][col] = true;
                                    explosionX = enemyPosX[row][col];
                                    explosionY = enemyPosY[row][col];
                                    enemiesDown++;
                                 }
                              }
                           }
                        }
                     }
                     for (int row = 0; row < enemyRows; row++)
                     {
                        for (int col = 0; col < enemyColumns; col++)
                        {
                           int[][] hitX = enemyDiving[row][col] ? diverX : enemyPosX;
                           int[][] hitY = enemyDiving[row][col] ? diverY : enemyPosY;
                           for (int k = 0; k < chargedCount; k++)
                           {
                              // Charged shots use the row's real frame size and deal 100, so one
                              // kills a level-1 enemy (80) and two are needed from 150 health up.
                              if (!enemyDead[row][col] && chargedX[k] >= hitX[row][col] && chargedX[k] <= hitX[row][col] + frameWidths[row]
                                    && chargedY[k] >= hitY[row][col] && chargedY[k] <= hitY[row][col] + frameHeights[row])
                              {
                                 System.arraycopy(chargedX, k + 1, chargedX, k, chargedCount - k);
                                 System.arraycopy(chargedY, k + 1, chargedY, k, chargedCount - k);
                                 chargedCount--;
                                 enemyHealth[row][col] -= 100;
                                 if (enemyHealth[row][col] <= 0)
                                 {
                                    explosionX = enemyPosX[row][col];
                                    explosionY = enemyPosY[row][col];
                                    heroHealth += heroHealth <= 32 ? 2 : 0;
                                    enemyDead[row][col] = true;
                                    enemiesDown++;
                                 }
                              }
                           }
                        }
                     }
                     for (int k = 0; k < chargedCount; k++)
                     {
                        // Charged shots leave at the top edge, hit the boss for 50 in the boss
                        // phase and otherwise climb 10 px per pass; as with bullets, the boss is
                        // defeated only by a hit landing once its health is already 0.
                        if (chargedY[k] < 0)
                        {
                           System.arraycopy(chargedX, k + 1, chargedX, k, chargedCount - k);
                           System.arraycopy(chargedY, k + 1, chargedY, k, chargedCount - k);
                           chargedCount--;
                        }
                        else
                        {
                           if (enemiesDown >= enemyRows * enemyColumns && chargedX[k] >= bossDrawX && chargedX[k] <= bossDrawX + frameWidths[9] && chargedY[k] >= bossDrawY
                                 && chargedY[k] <= bossDrawY + frameHeights[9])
                           {
                              System.arraycopy(chargedX, k + 1, chargedX, k, chargedCount - k);
                              System.arraycopy(chargedY, k + 1, chargedY, k, chargedCount - k);
                              chargedCount--;
                              if (bossHealth <= 0)
                              {
                                 bossHealth = 0;
                                 bossDefeated = true;
                                 heroHealth += heroHealth <= 32 ? 5 : 0;
                                 if (!bossDeathPositionSet)
                                 {
                                    bossDeathX = bossX;
                                    bossDeathY = bossY;
                                    bossDeathPositionSet = true;
                                 }
                              }
                              else
                              {
                                 bossHealth -= 50;
                              }
                           }
                           chargedY[k] -= 10;
                        }
                     }
                     // a charged shot fires when the charge key was held long enough
                     if (chargeReleaseTime - chargeStartTime > 700L && chargedCount < 1)
                     {
                        if (soundOn)
                        {
                           chargedShotSound.play(3);
                        }
                        // The shot starts 3 px right of the hero's x and 10 px above its top.
                        chargedX[chargedCount] = heroX + 3;
                        chargedY[chargedCount++] = heroY - 10;
                        // Copying the release time into the start time makes the measured hold
                        // zero, so one release fires one shot.
                        chargeStartTime = chargeReleaseTime;
                     }
                     for (int row = 0; row < enemyRows; row++)
                     {
                        for (int col = 0; col < enemyColumns; col++)
                        {
                           if (!enemyDead[row][col])
                           {
                              // Enemy bullets fall 10 px per pass and are removed once below the
                              // bottom edge.
                              for (int k = 0; k < enemyBulletCount[row][col]; k++)
                              {
                                 if (enemyBulletY[row][col][k] > 128)
                                 {
                                    System.arraycopy(enemyBulletX[row][col], k + 1, enemyBulletX[row][col], k, enemyBulletCount[row][col] - k);
                                    System.arraycopy(enemyBulletY[row][col], k + 1, enemyBulletY[row][col], k, enemyBulletCount[row][col] - k);
                                    enemyBulletCount[row][col]--;
                                 }
                                 else
                                 {
                                    // The hit test puts the bullet's top-left point inside the
                                    // hero's full rectangle.
                                    if (enemyBulletX[row][col][k] >= heroX && enemyBulletX[row][col][k] <= heroX + heroWidth
                                          && enemyBulletY[row][col][k] >= heroY && enemyBulletY[row][col][k] <= heroY + heroHeight)
                                    {
                                       lastEnemyBulletHitTime = now();
                                       // Each enemy bullet hit costs 1 health and removes the bullet
                                       // that hit.
                                       System.arraycopy(enemyBulletX[row][col], k + 1, enemyBulletX[row][col], k, enemyBulletCount[row][col] - k);
                                       System.arraycopy(enemyBulletY[row][col], k + 1, enemyBulletY[row][col], k, enemyBulletCount[row][col] - k);
                                       enemyBulletCount[row][col]--;
                                       heroHealth -= heroHealth >= 0 ? 1 : 0;
                                       if (heroHealth <= 0)
                                       {
                                          heroHealth = 0;
                                          gameOver = true;
                                       }
                                       hitByEnemyBullet = true;
                                    }
                                    enemyBulletY[row][col][k] += 10;
                                 }
                              }
                           }
                        }
                     }
                     for (int row = 0; row < enemyRows; row++)
                     {
                        for (int col = 0; col < enemyColumns; col++)
                        {
                           // Each living enemy rolls 0 to 299 on every pass and fires when the
                           // roll is below enemyFireChance and it has fewer than two bullets out:
                           // at level 1 (3) that is 1% per enemy per pass, so ten enemies average
                           // about one shot per second at 10 passes per second.
                           fireRoll = (random.nextInt() & 0x7fffffff) % FIRE_RANGE;
                           if (!enemyDead[row][col] && fireRoll < enemyFireChance && enemyBulletCount[row][col] < 2)
                           {
                              if (soundOn)
                              {
                                 enemyFireSound.play(1);
                              }
                              // The bullet starts at the middle of the enemy's bottom edge.
                              enemyBulletX[row][col][enemyBulletCount[row][col]] = enemyPosX[row][col] + frameWidths[row] / 2;
                              enemyBulletY[row][col][enemyBulletCount[row][col]++] = enemyPosY[row][col] + frameHeights[row];
                           }
                        }
                     }
                     repaint();
                     serviceRepaints();
                     System.gc();
                     break;
                  }
               case STATE_RESULT:
                  break;
               case STATE_TRANSITION:
                  // The fade square grows 2 px on each side per tick, from 64 down to 0, which is
                  // 32 ticks (about 3.2 s). The tick that switches to the result picture still
                  // grows it once more. A key still held from play is let go, so the picture waits
                  // for a new press.
                  if (fadeX == 0)
                  {
                     gameState = STATE_RESULT;
                     keyHeld = false;
                  }
                  fadeX -= 2;
                  fadeY -= 2;
                  fadeWidth += 4;
                  fadeHeight += 4;
                  repaint();
                  serviceRepaints();
                  break;
               // The end screen is static and is redrawn on each pass.
               case STATE_PASSED:
                  gameState = STATE_PASSED;
                  repaint();
                  serviceRepaints();
                  break;
               case STATE_MENU:
                  gameState = STATE_MENU;
                  break;
               case STATE_INTRO:
                  menuImage = null;
                  menuStartImage = null;
                  menuSetupImage = null;
                  menuIntroImage = null;
                  coverImage = null;
                  menuExitImage = null;
                  bufferImage = null;
                  System.gc();
                  // 58 is reached only on the third page (13, 28, 43, 58); the first page steps
                  // 15, 30, ... and the second 12, 27, ..., missing it. Reaching it hands over to
                  // the hero page, and since the value stays 58, entering the intro again goes
                  // back to the hero page on its first pass until a level load resets it.
                  if (introRevealY == 58)
                  {
                     gameState = STATE_MENU;
                     menuPage = PAGE_HERO;
                     introTick++;
                     if (introTick == 7)
                     {
                        introTick = 1;
                        introRevealY += 15;
                     }
                  }
                  else
                  {
                     // Page changes: at 120 the first page ends, the picture moves up 120 px and
                     // the reveal restarts at 12; at 147 the second ends, moving to -250 and
                     // restarting at 13. With 15 px every six passes the intro runs about 42 + 54
                     // + 18 = 114 passes, a little over 11 s.
                     if (introRevealY >= 147)
                     {
                        introRevealY = 13;
                        introScrollY = -250;
                     }
                     if (introRevealY == 120)
                     {
                        introRevealY = 12;
                        introScrollY = -120;
                     }
                     introTick++;
                     if (introTick == 7)
                     {
                        introTick = 1;
                        introRevealY += 15;
                     }
                     gameState = STATE_INTRO;
                  }
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            // Keys act through this replay, not in keyPressed, so a press acts on the next pass
            // and a held key repeats about every 100 ms; holding right moves 6, 8, 10, then 12 px
            // per pass as moveBoost grows.
            if (keyHeld)
            {
               handleKey(heldKeyCode);
            }
            repaint();
            serviceRepaints();
            System.gc();
            frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < 100L)
            {
               Thread.sleep(100L - frameTime);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // Runs after the loop for both a normal exit and an exception.
      releaseResources();
      midlet.destroyApp(true);
   }

   // picks a random enemy on the edge of the formation to dive at the hero
   private void chooseDiver()
   {
      // The first pass, from the bottom-right cell backwards, marks living enemies in the first
      // column, the last column or the bottom row as able to dive, and for each cleared cell may
      // open a neighbour toward the middle. leftCleared and rightCleared start at 1 on each call
      // and, once set to 0, stay 0 for the rest of it.
      int leftCleared = 1;
      int rightCleared = 1;
      for (int row = enemyRows - 1; row >= 0; row--)
      {
         for (int col = enemyColumns - 1; col >= 0; col--)
         {
            if (!enemyDead[row][col] && !enemyCanDive[row][col] && !enemyDiving[row][col] && (col == 0 || row == enemyRows - 1 || col == enemyColumns - 1))
            {
               enemyCanDive[row][col] = true;
            }
            if (enemyDead[row][col] || enemyDiveFinished[row][col])
            {
               // Left half, up to middleColumn: if every cell to the left in the row is dead, the
               // first cell to the right up to the middle that is not both dead and diving becomes
               // able to dive. row <= enemyColumns - 2 is 3 or less, which covers every row in use
               // since there are at most four.
               if (col <= middleColumn && row <= enemyColumns - 2)
               {
                  for (int k = 0; k <= col - 1; k++)
                  {
                     if (!enemyDead[row][k])
                     {
                        leftCleared = 0;
                        break;
                     }
                  }
                  if (leftCleared != 0)
                  {
                     for (int k = col + 1; k <= middleColumn; k++)
                     {
                        if (!enemyDead[row][k] || !enemyDiving[row][k])
                        {
                           enemyCanDive[row][k] = true;
                           break;
                        }
                     }
                  }
               }
               // Right half: if this cell and every cell to its right are dead, the cell to its
               // left may dive, as long as it is still right of the middle column.
               if (col > middleColumn && row <= enemyColumns - 2)
               {
                  for (int k = col; k <= enemyColumns - 1; k++)
                  {
                     if (!enemyDead[row][k])
                     {
                        rightCleared = 0;
                        break;
                     }
                  }
                  if (rightCleared != 0 && col - 1 > middleColumn)
                  {
                     enemyCanDive[row][col - 1] = true;
                  }
               }
            }
         }
      }
      // The second pass collects living, diveable cells that are neither diving nor finished under
      // keys "0", "1" and so on, and one is picked uniformly. With no candidate the method returns
      // and diverRow and diverColumn keep their old values.
      int count = 0;
      for (int row = 0; row < enemyRows; row++)
      {
         for (int col = 0; col < enemyColumns; col++)
         {
            if (!enemyDead[row][col] && enemyCanDive[row][col] && !enemyDiving[row][col] && !enemyDiveFinished[row][col])
            {
               candidateRows.put("" + count, "" + row);
               candidateColumns.put("" + count++, "" + col);
            }
         }
      }
      int size = candidateRows.size();
      if (size == 0)
      {
         return;
      }
      int pick = randomInt(size);
      diverRow = Integer.parseInt(candidateRows.get("" + pick).toString());
      diverColumn = Integer.parseInt(candidateColumns.get("" + pick).toString());
      candidateRows.clear();
      candidateColumns.clear();
   }

   /**
    * Replaces the whole array with a new one filled from "/0.png" upward; a failure prints the
    * stack trace and stops the loop, leaving that slot and the later ones null.
    */
   private final void loadImages(int count)
   {
      try
      {
         images = new Image[count];
         for (int i = 0; i < count; i++)
         {
            images[i] = Image.createImage("/" + i + ".png");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Returns null when the image cannot be created; callers store the result as is and draw it
    * later.
    */
   private final Image loadImage(String path)
   {
      try
      {
         return Image.createImage(path);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }

   private long now()
   {
      return System.currentTimeMillis();
   }

   /**
    * Clearing the sign bit gives a non-negative int, so the result lies in 0 to bound - 1; bound
    * must be positive, because % 0 throws ArithmeticException, which is why chooseDiver returns
    * before calling it with 0.
    */
   private int randomInt(int bound)
   {
      return (random.nextInt() & 0x7fffffff) % bound;
   }

   /**
    * Only records the key; handleKey acts on it from run's next pass. In play the charge key (-2
    * or 8) stamps the charge start, and every press marks a key active, restarts the 30 s descent
    * timer and sets keyReady, which the menus use to take one step per press.
    */
   public final void keyPressed(int keyCode)
   {
      if (gameState == STATE_PLAYING && (keyCode == -2 || keyCode == KEY_NUM8))
      {
         chargeStartTime = now();
      }
      keyActive = true;
      lastDescendTime = now();
      keyHeld = true;
      keyReady = true;
      heldKeyCode = keyCode;
   }

   /**
    * Clears the held key and the move boost; in play, releasing the charge key stamps the release
    * time, and run fires a charged shot if release minus press is over 700 ms. Any release clears
    * keyHeld, even of a key other than the one being replayed.
    */
   public final void keyReleased(int keyCode)
   {
      moveBoost = 0;
      keyActive = false;
      if (gameState == STATE_PLAYING && (keyCode == -2 || keyCode == KEY_NUM8))
      {
         chargeReleaseTime = now();
      }
      keyHeld = false;
      keyRepeatCount = 0;
      holdCount = 0;
   }

   /**
    * Builds one Sound per effect from the ringtone arrays, each with type 1; play(1) is used for
    * most effects and play(3) for the charged shot.
    */
   private final void createSounds()
   {
      enemyFireSound = new Sound(enemyFireSoundData, 1);
      shotSound = new Sound(shotSoundData, 1);
      hitSound = new Sound(hitSoundData, 1);
      chargedShotSound = new Sound(chargedShotSoundData, 1);
      extraSound = new Sound(extraSoundData, 1);
   }

   /**
    * Acts on one key for the current state; in the shown code it is called from run's replay of
    * the held key, once per pass while the key is down. The menu and pause screens check and clear
    * keyReady so a held key steps them once.
    */
   public final void handleKey(int keyCode)
   {
      switch (gameState)
      {
         case STATE_HELP:
            switch (keyCode)
            {
               case -7:
                  helpImage = null;
                  gameState = STATE_MENU;
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            break;
         case STATE_PLAYING:
            switch (keyCode)
            {
               // In play -7 pauses, -3 or 4 moves left, -4 or 6 moves right, and -1 or 2 fires a
               // normal bullet; the charge key has no case here and works through the press and
               // release times.
               case -7:
                  gameState = STATE_PAUSE;
                  repaint();
                  serviceRepaints();
                  break;
               case -4:
                  // Each replay adds 2 to moveBoost until it passes 6, so steps are 6, 8, 10 and
                  // then 12 px. The edge test is made before the step, so the hero can end up to
                  // one step beyond 110 or below 2.
                  moveBoost += moveBoost <= 6 ? 2 : 0;
                  heroX += heroX <= 110 ? 4 + moveBoost : 0;
                  repaint();
                  serviceRepaints();
                  break;
               case -3:
                  moveBoost += moveBoost <= 6 ? 2 : 0;
                  heroX -= heroX >= 2 ? 4 + moveBoost : 0;
                  repaint();
                  serviceRepaints();
                  break;
               case -1:
                  // A bullet is added only while fewer than maxBullets are out, starting at heroX
                  // + 7 on the hero's top edge.
                  if (bulletCount < maxBullets)
                  {
                     if (soundOn)
                     {
                        shotSound.play(1);
                     }
                     bulletX[bulletCount] = heroX + 7;
                     bulletY[bulletCount++] = heroY;
                  }
                  lastFireTime = currentTime;
                  repaint();
                  serviceRepaints();
                  break;
               case KEY_NUM2:
                  if (bulletCount < maxBullets)
                  {
                     if (soundOn)
                     {
                        shotSound.play(1);
                     }
                     bulletX[bulletCount] = heroX + 7;
                     bulletY[bulletCount++] = heroY;
                  }
                  lastFireTime = currentTime;
                  repaint();
                  serviceRepaints();
                  break;
               case KEY_NUM4:
                  moveBoost += moveBoost <= 6 ? 2 : 0;
                  heroX -= heroX >= 2 ? 4 + moveBoost : 0;
                  repaint();
                  serviceRepaints();
                  break;
               case KEY_NUM6:
                  moveBoost += moveBoost <= 6 ? 2 : 0;
                  heroX += heroX <= 110 ? 4 + moveBoost : 0;
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            break;
         case STATE_RESULT:
            keyReady = false;
            switch (keyCode)
            {
               default:
                  System.gc();
                  // After level 8 is won a key goes to the end screen. A win loads the next level. A
                  // loss goes back to the main menu and keeps the same level number.
                  if (level == 8 && !gameOver)
                  {
                     gameState = STATE_PASSED;
                     // The key is let go, so it does not act on the end screen at once.
                     keyHeld = false;
                  }
                  else
                  {
                     gameState = STATE_LOAD_LEVEL;
                     // gameOver is left true after a loss; the level case reads it on the next
                     // load to reset health to 8.
                     if (!gameOver)
                     {
                        level++;
                     }
                     if (gameOver)
                     {
                        gameState = STATE_MENU;
                        menuPage = PAGE_MAIN;
                     }
                     // Restarts the boss dive timer so no dive starts in the first diveInterval ms
                     // of the next attempt.
                     lastDiveTime = now();
                  }
                  repaint();
                  serviceRepaints();
                  break;
            }
            break;
         case STATE_PASSED:
            keyReady = false;
            switch (keyCode)
            {
               // -7 quits the game; -6 returns to the main menu at level 1 and empties every image
               // slot, which the level-1 load later refills through initImages.
               case -7:
                  exitRequested = true;
                  repaint();
                  serviceRepaints();
                  break;
               case -6:
                  gameState = STATE_MENU;
                  menuPage = PAGE_MAIN;
                  level = 1;
                  menuImage = null;
                  menuStartImage = null;
                  menuSetupImage = null;
                  menuIntroImage = null;
                  coverImage = null;
                  menuExitImage = null;
                  bufferImage = null;
                  boyImage = null;
                  girlImage = null;
                  menuImage = null;
                  menuStartImage = null;
                  menuSetupImage = null;
                  menuIntroImage = null;
                  coverImage = null;
                  menuExitImage = null;
                  bufferImage = null;
                  boyImage = null;
                  girlImage = null;
                  helpImage = null;
                  System.gc();
                  for (int i = 0; i < 15; i++)
                  {
                     images[i] = null;
                  }
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            break;
         case STATE_MENU:
            // keyReady is set by each press and cleared by each menu step, so holding a key moves
            // the selection once.
            if (keyReady)
            {
               switch (menuPage)
               {
                  case PAGE_MAIN:
                     switch (keyCode)
                     {
                        // -2 steps forward, wrapping from 3 to 0, and -1 steps back, wrapping from
                        // 0 to 3, each by first setting the value one past the end.
                        case -2:
                           if (menuIndex == 3)
                           {
                              menuIndex = -1;
                           }
                           menuIndex++;
                           keyReady = false;
                           System.out.println("1:" + System.currentTimeMillis());
                           System.out.println("2:" + System.currentTimeMillis());
                           repaint();
                           serviceRepaints();
                           break;
                        case -1:
                           if (menuIndex == 0)
                           {
                              menuIndex = 4;
                           }
                           menuIndex--;
                           keyReady = false;
                           repaint();
                           serviceRepaints();
                           break;
                        default:
                           break;
                     }
                     // -6 selects the highlighted item: 0 starts the intro, which leads to the
                     // hero page, 1 opens the sound page, 2 help and 3 exits.
                     if (keyCode == -6)
                     {
                        switch (menuIndex)
                        {
                           case 0:
                              gameState = STATE_INTRO;
                              repaint();
                              serviceRepaints();
                              break;
                           case 1:
                              gameState = STATE_SOUND;
                              repaint();
                              serviceRepaints();
                              break;
                           case 2:
                              gameState = STATE_HELP;
                              break;
                           case 3:
                              exitRequested = true;
                              break;
                           default:
                              break;
                        }
                     }
                     break;
                  case PAGE_HERO:
                     switch (keyCode)
                     {
                        case -6:
                           // Starting loads level data on the next paint (STATE_LOAD_LEVEL) using
                           // the current level number.
                           gameState = STATE_LOAD_LEVEL;
                           repaint();
                           serviceRepaints();
                           break;
                        case -4:
                           // -4 picks hero 17 and -3 hero 16; the choice is read when level 1
                           // loads the portrait and sprite.
                           heroImageId = 17;
                           repaint();
                           serviceRepaints();
                           break;
                        case -3:
                           heroImageId = 16;
                           repaint();
                           serviceRepaints();
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
            }
            break;
         case STATE_PAUSE:
            if (keyReady)
            {
               switch (keyCode)
               {
                  // -6 acts on the selected item: 0 resumes play, 1 frees the pictures and returns
                  // to the main menu at level 1, 2 exits; -2 and -1 move the selection with
                  // wrap-around over the three items.
                  case -6:
                     if (pauseIndex == 1)
                     {
                        resumeFlag = 0;
                     }
                     switch (pauseIndex)
                     {
                        // Wall-clock timers kept running during the pause, so a boss dive or a
                        // hit-flag timeout that fell due is acted on in the first passes after
                        // resuming.
                        case 0:
                           soundOnImage = null;
                           soundOffImage = null;
                           System.gc();
                           gameState = STATE_PLAYING;
                           break;
                        case 1:
                           keyReady = false;
                           menuImage = null;
                           menuStartImage = null;
                           menuSetupImage = null;
                           menuIntroImage = null;
                           coverImage = null;
                           menuExitImage = null;
                           bufferImage = null;
                           boyImage = null;
                           girlImage = null;
                           menuImage = null;
                           menuStartImage = null;
                           menuSetupImage = null;
                           menuIntroImage = null;
                           coverImage = null;
                           menuExitImage = null;
                           bufferImage = null;
                           boyImage = null;
                           girlImage = null;
                           helpImage = null;
                           System.gc();
                           for (int i = 0; i < 15; i++)
                           {
                              images[i] = null;
                           }
                           for (int i = 0; i < 5; i++)
                           {
                              hitEffectImages[i] = null;
                           }
                           images[0] = null;
                           images[1] = null;
                           images[7] = null;
                           images[5] = null;
                           images[9] = null;
                           System.gc();
                           // The hero-choice pictures are reloaded here after being cleared above;
                           // the other menu pictures are reloaded by the next menu paint.
                           if (boyImage == null)
                           {
                              boyImage = loadImage("/boy.png");
                              girlImage = loadImage("/girl.png");
                           }
                           gameState = STATE_MENU;
                           menuPage = PAGE_MAIN;
                           level = 1;
                           repaint();
                           serviceRepaints();
                           break;
                        case 2:
                           exitRequested = true;
                           repaint();
                           serviceRepaints();
                           break;
                        default:
                           break;
                     }
                     break;
                  case -2:
                     if (pauseIndex == 2)
                     {
                        pauseIndex = -1;
                     }
                     pauseIndex++;
                     keyReady = false;
                     repaint();
                     serviceRepaints();
                     break;
                  case -1:
                     if (pauseIndex == 0)
                     {
                        pauseIndex = 3;
                     }
                     pauseIndex--;
                     keyReady = false;
                     repaint();
                     serviceRepaints();
                     break;
                  default:
                     break;
               }
            }
            break;
         case STATE_SOUND:
            switch (keyCode)
            {
               // -7 confirms: 41 turns sound on, 42 off, and the sound pictures are freed. -4
               // selects off and -3 on; soundOn is checked before each play call.
               case -7:
                  if (soundChoice == 41)
                  {
                     soundOn = true;
                  }
                  else
                  {
                     soundOn = false;
                  }
                  soundOnImage = null;
                  soundOffImage = null;
                  System.gc();
                  gameState = STATE_MENU;
                  repaint();
                  serviceRepaints();
                  break;
               case -4:
                  soundChoice = 42;
                  gameState = STATE_SOUND;
                  repaint();
                  serviceRepaints();
                  break;
               case -3:
                  soundChoice = 41;
                  gameState = STATE_SOUND;
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            break;
         case STATE_INTRO:
            switch (keyCode)
            {
               // -7 skips the rest of the intro and goes to the hero page.
               case -7:
                  gameState = STATE_MENU;
                  menuPage = PAGE_HERO;
                  repaint();
                  serviceRepaints();
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Empty: no commands are handled here, and input arrives through the key callbacks above.
    */
   public void commandAction(Command command, Displayable displayable) {}
}
