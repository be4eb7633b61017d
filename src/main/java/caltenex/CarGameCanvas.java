/*
 * Runs a pseudo-3D road shooter on a MIDP canvas. startThread runs run once, and run then queues
 * itself through Display.callSerially, so each tick advances the current state with updateState,
 * moves the pausable gameTime clock forward and repaints. A byte state machine, switched by
 * changeState or by direct assignment, picks which update and draw steps run, and key handlers
 * move between menu, level info, play, pause, level end and game over. Roadside objects, shots,
 * cars, barrels and effects live in flat int arrays of fixed-size slots whose first field marks a
 * free slot; objects spawn at depth trackLength and approach as depth falls, while shots climb.
 * Draw methods project each slot through projectPosition in 1/64-pixel fixed point and save its
 * screen rectangle, which later update and collision steps test against the player car, and sprite
 * regions come from the frame table loadObjects reads from /gfx.obj.
 */
package caltenex;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.telrivia.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

public class CarGameCanvas extends FullCn implements Runnable, CommandListener {
    /**
     * The constructor calls applyLowResConfig for 40, drawBackground and drawRegion branch on it,
     * and at 40 updateGame fires shots by itself on every tick while the car moves.
     */
    static int sizeMode = 40; // 40 - low res, 60 - hi res

    public static CarGameCanvas instance;
    public volatile Thread gameThread = null;
    public boolean running;
    /**
     * Pausable game clock in ms: run adds the wall-clock time since lastSyncTime only while not
     * paused, so every timer keyed to gameTime stops during the pause menu. startTime is the wall
     * clock at startThread; lastSyncTime is the offset from it at the last sync.
     */
    public static long gameTime = 0;
    public static long startTime;
    public static long lastSyncTime;
    /**
     * One of the STATE_ values. changeState sets it together with stateStartTime, while pausing,
     * resuming and failing assign it directly and set stateStartTime by hand or keep it.
     */
    private byte state;
    /**
     * Target of the INTERPHASE fade, which drawMenu hands to changeState after 700 ms; -1 when no
     * fade is pending.
     */
    private byte nextState;
    /**
     * gameTime at which the current state was entered; the intro countdown, the time limit, fades
     * and the key-delay guards all measure from it.
     */
    private long stateStartTime;
    /**
     * Static so that the static drawRegion can draw flipped images with it; paint fetches it on
     * the first frame and drawBackground fetches it again on each low-res frame.
     */
    private static DirectGraphics directGraphics = null;

    private final byte STATE_GAME = 0;
    private final byte STATE_GAMEOVER = 1;
    private final byte STATE_MENU = 2;
    private final byte STATE_CREDITS = 3;
    private final byte STATE_CREDITS_FADE = 4;
    private final byte STATE_INTERPHASE = 5;
    private final byte STATE_LOADING = 6;
    private final byte STATE_HELP = 7;
    private final byte STATE_HISCORES = 8;
    private final byte STATE_HISCORES_FADE = 9;
    private final byte STATE_HELP_FADE = 10;
    private final byte STATE_PAUSE = 13;
    private final byte STATE_LEVEL_COMPLETED = 14;
    private final byte STATE_LEVEL_INFO = 15;
    private final byte STATE_GAME_FINISHED = 16;

    /**
     * Chooses the two explanation lines drawMessageBox shows under the failure title.
     */
    private final byte messageFailed = 0;
    private final byte messageNotEnough = 1;
    private final byte messageOutOfTime = 2;
    byte messageKind = 0;

    private final byte CAR_TYPE_NONE = 0;
    private final byte CAR_TYPE_ONE = 1;
    private final byte CAR_TYPE_TWO = 2;

    /**
     * Drive speedGauge in updateGame: ACCELERATE adds half the elapsed ms up to 1000, BRAKE
     * subtracts twice the elapsed ms down to 100 and then switches to ACCELERATE. START and IDLE
     * leave the gauge alone; startLevel sets START and paint switches to ACCELERATE 2800 ms into
     * play.
     */
    private final byte GAUGE_IDLE = 0;
    private final byte GAUGE_ACCELERATE = 1;
    private final byte GAUGE_BRAKE = 2;
    private final byte GAUGE_START = 4;

    /**
     * updateGame sets OFF when playerX leaves [roadMinX, roadMaxX] and ON when it returns,
     * restarting offRoadTime on each change.
     */
    private final byte ROAD_STATE_ON = 0;
    private final byte ROAD_STATE_OFF = 2;

    private final int unusedInt1 = -1;
    private final int unusedInt2 = 0;
    private final int unusedInt3 = 1;
    private final int unusedInt4 = 2;
    private final int unusedInt5 = -1;
    private final int unusedInt6 = 1;
    private final int unusedInt7 = 2;
    private final int unusedInt8 = 0;
    private final int unusedInt9 = 1;
    private final int unusedInt10 = 2;

    /**
     * Screen layout for the 176x208 mode; applyLowResConfig overwrites these for the 128x128 mode.
     */
    private int hudSpeedX = 6;
    private int hudSpeedY = 3;
    private int scoreX = 100;
    private int scoreY = 3;
    private int scoreDigitOffset = 36;
    private int timerX = 40;
    private int timerY = 3;
    private int livesX = 130;
    private int livesY = 194;
    private int livesSpacing = 15;
    private int msgX = 20;
    private int msgY = 60;
    private int msgW = 130;
    private int msgH = 85;
    private int msgLineH = 15;
    /**
     * Selected line of the game-over box, 0 to retry and 1 to return to the menu; KEYPRESSED
     * clamps it to that range.
     */
    private int menuSel = 0;
    private int winX = 2;
    private int winY = 100;
    private int winW = 172;
    private int winH = 20;
    private int overX = 20;
    private int overY = 70;
    private int overW = 130;
    private int overH = 50;
    private int textLineH = 15;
    private int infoX = 5;
    private int infoY = 60;
    private int infoW = 164;
    private int infoH = 66;
    private int infoLineH = 15;
    private int countdownX = 1;
    private int countdownY = 199;
    private int digitW = 18;

    private int menuX = 60;
    private int menuY = 196;
    private int menuItemW = 75;
    private int menuYOffset = -3;

    /**
     * playerX bounds of the road surface; outside them updateGame raises speedPenalty and spawns
     * splashes.
     */
    private int roadMinX = 40;
    private int roadMaxX = 140;
    /**
     * Offsets from the car centre where off-road splashes appear, one to the left and one to the
     * right, spawnYBias pixels below the centre.
     */
    private int spawnYBias = 13;
    private int spawnXLeft = 15;
    private int spawnXRight = 10;
    /**
     * Position and middle-row count of the frame box that drawFrameBox draws behind credits, help
     * and records.
     */
    private int frameY = 10;
    private int frameX = 10;
    private int frameRows = 6;
    /**
     * Change of lateralPos per ms of steering, in 1/64 pixel: 17 over 40 ms is 680, about 10.6 px.
     */
    private int steerRate = 17;
    /**
     * Bounds of playerX; updateGame clamps lateralPos to them times 64.
     */
    private int leftLimit = 30;
    private int rightLimit = 150;
    /**
     * World x of roadside objects by type, which getSideX scales by 64: type 0 at the right, type
     * 1 at the left, type 2 in the centre.
     */
    private int sideLeft = -90;
    private int sideRight = 90;
    private int sideCenter = 0;
    /**
     * Depth at which objects spawn and shots are freed. Depth falls as objects approach, and they
     * leave play once it drops below 0.
     */
    private int trackLength = 462000;
    /**
     * Divisor of speed*dt for roadside objects and barrels; at speed 1000 they close in about 167
     * depth units per ms, crossing the 462000-deep track in about 2.8 s.
     */
    private int objectDrag = 6;

    /**
     * Depth scale for choosing car frames in getCarFrame, kept apart from trackLength though set
     * to the same value in both modes.
     */
    private int trackLengthAlt = 462000;
    private int carDrag = 6;
    /**
     * World x of cars and barrels by lane: 0 left, 1 right, 2 centre. Lane 0 is on the left while
     * roadside type 0 is on the right, so spawn checks pair type 1 with lane 0.
     */
    private int laneLeftX = -90;
    private int laneRightX = 90;
    private int laneCenterX = 0;
    /**
     * Divisor of speed*dt for shots: at speed 1000 a shot climbs 250 depth units per ms, faster
     * than objects approach.
     */
    private int shotDrag = 4;

    /**
     * Perspective constants in pixels; the constructor and applyLowResConfig shift them into the
     * 1/64-pixel projectionScale and cameraHeight.
     */
    private static int CAMERA_DISTANCE = 900;
    private static int CAMERA_HEIGHT = 90;

    /**
     * Menu item ids; drawMenu also uses each id as the frame number of its caption in /text.png.
     */
    private final byte MENU_ITEM_START = 0;
    private final byte MENU_ITEM_HI = 2;
    private final byte MENU_ITEM_HELP = 1;
    private final byte MENU_ITEM_ABOUT = 3;
    private final byte MENU_ITEM_EXIT = 4;
    private final byte MENU_ITEM_CONTINUE = 11;

    private int aboutX = 20;
    private int aboutY = 40;
    private int aboutLineH = 14;
    private int helpX = 23;
    private int helpY = 24;
    private int helpLineH = 14;
    private int recordX = 23;
    private int recordY = 44;
    private int recordLineH = 14;
    private int recordScoreOffset = 103;

    private int recordsTitleX = 60;
    private int recordsTitleY = 21;
    private int pauseX = 36;
    private int pauseY = 43;
    private int pauseW = 100;
    private int pauseH = 39;
    private int pauseLineH = 17;

    private int INFINITE_LIVES_LEFT = 66;
    private int INFINITE_LIVES_RIGHT = 63;

    /**
     * roadObjects slot layout: [0] type (-1 free, 0 right side, 1 left side mirrored, 2 centre),
     * [1] depth, [2] time of last move, [3]..[6] last on-screen rectangle, [7] previous depth.
     */
    private final int ROAD_OBJECT_STRIDE = 8;
    /**
     * Active roadside slots, 2 in low res. The constructor sizes the array for 5 before
     * applyLowResConfig runs, so low res uses only the first two slots.
     */
    private int roadObjectCount = 5;
    private int[] roadObjects;

    /**
     * shots slot layout: [0] 1 when active or -1 when free, [1] x relative to the
     * screen centre (x64), [2] depth z, [3] time of last move, [4],[5] last screen top-left, [6]
     * previous depth.
     */
    private final int SHOT_STRIDE = 7;
    private final int SHOT_COUNT = 8;
    private int[] shots;

    /**
     * cars slot layout: [0] car type 1 or 2 (-1 free), [1] depth, [2] time of last move, [3]..[6]
     * last on-screen rectangle, [7] previous depth, [8] lane, [9] hits left, 2 at spawn.
     */
    private final int CAR_STRIDE = 10;
    private final int CAR_COUNT = 2;
    private int[] cars;

    private final int LANE_LEFT = 0;
    private final int LANE_RIGHT = 1;
    private final int LANE_CENTER = 2;
    /**
     * barrels slot layout: [0] 1 for a bonus or 2 for double shot (-1 free), [1] depth, [2] time
     * of last move, [3]..[6] last on-screen rectangle, [7] previous depth, [8] lane.
     */
    private final int BARREL_STRIDE = 9;
    private final int BARREL_COUNT = 2;
    private int[] barrels;

    /**
     * effects slot layout: [0] type or EFFECT_FREE, [1] gameTime at spawn, [2] and [3] screen
     * centre. drawEffects frees a slot once it is older than EFFECT_DURATION ms.
     */
    private final int EFFECT_TYPE_EXPLOSION = 0;
    private final int EFFECT_TYPE_CRASH = 1;
    private final int EFFECT_FREE = 2;
    private final int EFFECT_TYPE_SPLASH = 3;
    private final int EFFECT_DURATION = 300;
    private final int EFFECT_STRIDE = 8;
    private final int EFFECT_COUNT = 9;
    private int[] effects;

    /**
     * Perspective constants in 1/64 pixel for projectPosition; static so applyLowResConfig can
     * replace them for the smaller screen.
     */
    private static int projectionScale = 100;
    private static int cameraHeight = 100;

    /**
     * 0 straight, 1 left, 2 right; set by key presses and cleared by releases in KEYRELEASED.
     */
    private byte steer = 0;
    public Font bigFont;
    public Font smallFont;
    private boolean paused = false;
    /**
     * Maps a resource path to its decoded Image; loadImage fills it and clearImageCache empties
     * the known entries.
     */
    public Hashtable imageCache;
    /**
     * Fixed seed, so spawn sides, car types and effect positions repeat in the same order on each
     * launch.
     */
    public Random random = new Random(100);
    private long lastUpdateTime = 0;
    private long lastBgTime = 0;
    /**
     * Current background image 0..2 of the three-image road cycle.
     */
    private long bgFrame = 0;
    private int lastEffectTime = 0;
    private long lastIngameTime = 0;
    private byte ingameFrame = 0;
    /**
     * Divided by speed to give the ms between player sprite frames: 10 ms at speed 1000, 100 ms at
     * speed 100.
     */
    private int ingameAnimPeriod = 10000;
    /**
     * Current speed, 0..1000, recomputed each updateGame as speedGauge minus speedPenalty; it
     * scales object motion, animation rates and the speed ticks in the HUD.
     */
    private int speed = 1000;
    /**
     * Off-road slowdown, 0..500, grown off road and shrunk on road by half the elapsed ms.
     */
    private int speedPenalty = 0;
    /**
     * Speed before the off-road penalty, driven by gaugeMode.
     */
    private int speedGauge = 0;
    private long lastSplashTime = 0;
    /**
     * Divided by speed to give the ms between background frames: 20 ms at speed 1000, 200 ms at
     * speed 100.
     */
    private int bgAnimPeriod = 20000;
    /**
     * Screen centre of the car and the size of its last drawn frame; drawPlayer refreshes the
     * size, and collisions and the game-over explosions use all four.
     */
    private int playerX = 100;
    private int playerW = 100;
    private int playerH = 100;
    /**
     * Car x in 1/64 pixel, the value steering changes; playerX is this shifted right by 6.
     */
    private int lateralPos = 100*64;
    private int playerY = 190;
    /**
     * Minimum ms between volleys in spawnShots.
     */
    private int shotCooldown = 50;
    private int lastShotTime = 0;
    private long lastCrashTime = 0;
    private long lastBonusTime = 0;
    /**
     * gameTime of the last gauge step; the gauge steps only once more than 30 ms have passed.
     */
    private int gaugeMode = 0;
    private int gaugeTime = 0;
    private int offRoad = 0;
    private int offRoadTime = 0;
    /**
     * Distance driven this level, adding speed*dt/1000 each update; the level ends when it reaches
     * levelTimeLimit. At speed 1000 it grows 1 per ms, so the level lasts 60 s at full speed.
     */
    private int elapsedTime = 0;
    private int levelTimeLimit = 60000;
    /**
     * score runs across levels and goes into the high scores; levelScore restarts each level and
     * is tested against a points goal.
     */
    private int score = 0;
    private int levelScore = 0;
    private boolean doubleShot = false;
    private int lives = 3;
    /**
     * Minimum gap from the far end before the next roadside object, and before the next car or
     * barrel, may spawn; startLevel replaces both from the level table.
     */
    private int roadSpawnGap = trackLength/3;
    private int carSpawnGap = trackLength*4/10;
    /**
     * Flip-flop shared by the bonus and crash flashes in paint and the blinking prompt in
     * drawIntro.
     */
    private boolean blink;
    private long flashTime = 0;

    /**
     * Screen y of the car by its distance in pixels from the screen centre, so the car rises as it
     * nears either edge; applyLowResConfig rescales it in place.
     */
    private int[] roadProfile = new int[] { 192, 192, 192, 192, 192, 192, 192, 192, 192,
            191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191,
            190, 190, 190, 190, 190, 189, 189, 189, 189, 189, 188, 188, 188, 188, 187, 187, 187,
            186, 186, 186, 185, 185, 185, 184, 184, 184, 183, 183, 183, 182, 181, 181,
            180, 180, 179, 179, 178, 178, 177, 177, 176, 176, 175, 174, 173, 172, 172,
            171, 170, 169, 169, 168, 167, 166, 166 };

    /**
     * Depth-indexed frame tables: an object at depth z uses entry z*(length-1)/trackLength, so
     * entry 0 is drawn when near and the last entry at the far end.
     */
    private int[] objectFrames = new int[]{0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    private int[] shotFrames = new int[]{10, 10, 11, 11, 11, 12, 12, 12};
    private int[] carFrames = new int[]{0, 1, 1, 1, 2, 2, 2, 2, 2};
    /**
     * Effect frame tables, stepped through over EFFECT_DURATION ms by getEffectFrame.
     */
    private int[] explosionFrames = new int[]{50, 51, 52, 53, 54};
    private int[] crashFrames = new int[]{60, 61, 62};
    private int[] splashFrames = new int[]{56, 57, 58, 56, 57, 58};
    private int[] bonusBarrelFrames = new int[]{110, 111, 111, 112, 112, 112, 112, 112};
    private int[] doubleShotBarrelFrames = new int[]{101, 102, 102, 103, 103, 103, 103, 103};
    /**
     * Menu order as item ids; refreshMenuOptions replaces it whenever the menu is entered.
     */
    private byte[] menuOptions = new byte[]{0, 2, 1, 3, 4};
    private int menuIndex = 0;
    int pauseSel = 0;

    /**
     * x offsets inside the speed meter for each of its ten ticks.
     */
    private int[] timerTicks = new int[]{1, 5, 8, 11, 15, 19, 24, 30, 37, 44};
    /**
     * Screen size used for projection, centring and clipping; static so applyLowResConfig can set
     * 128x128.
     */
    private static int screenW = 176;
    private static int screenH = 208;
    private static final int unusedStaticInt = 6;

    /**
     * One row per level: [0] 1 for a points goal or 0 for a time goal, [1] time limit in seconds,
     * [2] points needed, [3] roadSpawnGap, [4] carSpawnGap. The rows alternate points and time
     * goals.
     */
    private int[][] levels = new int[][]{
            { 1, 0, 200, trackLength/2, trackLength/3 },
            { 0, 90, 0, trackLength/2, trackLength/3 },

            { 1, 0, 400, trackLength/2, trackLength/3 },
            { 0, 80, 0, trackLength/2, trackLength/3 },

            { 1, 0, 700, trackLength/2, trackLength/3 },
            { 0, 80, 0, trackLength/3, trackLength/2 },

            { 1, 0, 800, trackLength/3, trackLength/2 },
            { 0, 70, 0, trackLength/3, trackLength/2 },

            { 1, 0, 1000, trackLength/3, trackLength/2 },
            { 0, 65, 0, trackLength/3, trackLength/2 },
    };

    int levelIndex = 0;

    private String missionFailedTitle = "Миссия провалена!";
    private String notEnoughPts1 = "Вы не набрали нужное";
    private String notEnoughPts2 = "к-во очков.";

    private String timeUp1 = "Вы не уложились в";
    private String timeUp2 = "отведенное время.";

    private String noLives1 = "У вас закончились все";
    private String noLives2 = "жизни.";

    private String retryText = "Попробовать еще раз";
    private String menuText = "Вернуться в меню";
    private String congratsText = "      Поздравляем! ";
    private String finishedText1 = "Вы успешно прошли";
    private String finishedText2 = "все уровни!";

    private String[] levelPassedLines = new String[]{"Поздравляем!", "Уровень пройден!"};

    private String recordsTitle = "Рекорды";
    private String resumeText = "Вернуться в игру";
    private String exitText = "Выйти из игры";
    private String levelLabel = "          Уровень: ";
    private String timeGoalLine1 = "Для перехода на";
    private String timeGoalLine2 = "следующий уровень";
    private String timeGoalLine3 = "необходимо проехать";
    private String timeLabel = "трассу за: ";

    private String pointsGoalLine1 = "Для перехода на ";
    private String pointsGoalLine2 = "следующий уровень";
    private String pointsGoalLine3 = "необходимо набрать";
    private String minLabel = "минимум: ";
    private String pointsSuffix = "очков.";

    private String[] aboutLines = new String[]{"         Об игре:", "Тормозилки v1.0",
            "Разработчик:", "   Redwood Studio", "Издатель:", "   Bluefin Press", "Дистрибутор:",
            "      Mobicart", "www.mobicart.example"};

    private String[] helpLines = new String[]{"        Помощь:", "6,4-Вправо, влево.", "5 - Стрельба.",
            "Для максимальной", "скорости стара-", "йтесь держаться", "середины дороги.",
            "Избегайте стол-", "кновений с про-", "тивниками и при-", "пятствиями."};

    /**
     * Maps an image path such as "/ingame.png" to a Hashtable from Integer frame number to the
     * Rect of that frame inside the image.
     */
    private Hashtable frameTable;

    /**
     * Confirms the name typed in the high-score TextBox; commandAction compares against this
     * instance.
     */
    private static final Command enterCommand = new Command("Enter", Command.OK, 0);

    /**
     * The frame table must be loaded before anything is drawn, and the slot arrays must be marked
     * free before the first tick touches them.
     */
    public CarGameCanvas() {
        instance = this;
        imageCache = new Hashtable();
        frameTable = new Hashtable();

        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        loadGraphics();

        // state still holds its default 0, the game state, so this goes straight to the menu
        // without the fade, and it builds menuOptions from the stored continue level.
        changeState(STATE_MENU);

        // A free roadside slot has -1 in [0]; depth and move time are only set to defined values
        // here.
        roadObjects = new int[8*roadObjectCount];

        for(int i=0;i!=roadObjectCount;i++) {
            roadObjects[i*8] = -1;
            roadObjects[i*8 + 1] = 8;
            roadObjects[i*8 + 2] = 0;
        }

        shots = new int[56];
        for(int i=0;i!=8;i++) {
            shots[i*7] = -1;
        }
        cars = new int[20];
        for(int i=0;i!=2;i++) {
            cars[i*10] = -1;
        }
        effects = new int[72];
        for(int i=0;i!=9;i++) {
            effects[i*8] = EFFECT_FREE;
        }
        barrels = new int[18];
        for(int i=0;i!=2;i++) {
            barrels[i*9] = -1;
        }

        // Derived once here for hi res; applyLowResConfig derives them again after lowering
        // CAMERA_HEIGHT.
        projectionScale = CAMERA_DISTANCE<<6;
        cameraHeight = CAMERA_HEIGHT<<6;

        // Runs after the slot arrays are allocated, so the array sizes stay those of hi res.
        if(sizeMode == 40) applyLowResConfig();
    }

    /**
     * One tick: advance the game, move the clock, request a paint, then queue the next tick on the
     * display's serial queue, which keeps the loop going without a loop in this thread.
     */
    public void run() {
         updateState();

         // The wall-clock delta is added to gameTime only when not paused, but lastSyncTime
         // advances regardless, so time spent paused is skipped instead of arriving in one jump on
         // resume.
         if(lastSyncTime != System.currentTimeMillis() - startTime) {
             if(!paused) {
                gameTime += System.currentTimeMillis() - startTime - lastSyncTime;
             }
             lastSyncTime = System.currentTimeMillis() - startTime;
         }
         repaint();
         Display.getDisplay(Caltenex.getInstance()).callSerially(this);
    }

    /**
     * Advances the world for the current state; states not listed here only change through keys
     * and paint.
     */
    public void updateState() {
        // During the level briefing only the car is updated: gaugeMode is still START, so speed
        // stays 0 and steering works while nothing approaches.
        if(this.state==STATE_LEVEL_INFO) updateGame();

        // Moves come before checkLaneCollisions because the collision test compares each slot's
        // previous depth, saved by the move step, with its new one.
        if(this.state==STATE_GAME) {
            updateGame();
            updateRoadObjects();
            moveShots();
            checkLaneCollisions();
            updateCars();
            updateBarrels();

            // No spawning while stopped, so the road stays empty through the intro until
            // acceleration starts.
            if(speed!=0) {
                spawnRoadObject();
                spawnCar();
                spawnBarrel();
            }
        }

        // After the level ends, the world keeps scrolling out, but neither collisions nor spawns
        // run; checkCollision would also ignore hits outside the game state.
        if(this.state==STATE_LEVEL_COMPLETED || this.state==STATE_GAME_FINISHED) {
            updateGame();
            updateRoadObjects();
            moveShots();
            updateCars();
            updateBarrels();
        }

        // Freezes the road while the failure box is shown.
        if(this.state==STATE_GAMEOVER) {

            speed = 0;
            speedPenalty = 0;
            speedGauge = 0;

            // explosions around the crashed car
            if((int)(gameTime - stateStartTime) < 4000 && (int)(gameTime - lastEffectTime) > 50) {
                lastEffectTime = (int)gameTime;
                int sizeX = playerW;
                int sizeY = playerH;
                int leftPointX1 = playerX - (playerW>>1);
                int leftPointY1 = playerY - (playerH>>1);

                spawnEffect(EFFECT_TYPE_EXPLOSION, leftPointX1 + Math.abs(random.nextInt()) % sizeX, leftPointY1 + Math.abs(random.nextInt()) % sizeY);
            }
        }
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    /**
     * Draws each state's layers back to front. In play, drawing also saves the screen rectangles
     * that collisions use, and the game state also starts acceleration here.
     */
    public void paint(Graphics g) {
        if(directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        // Game over redraws the world without the car, with the failure box over it.
        if(this.state ==STATE_GAMEOVER) {
            drawBackground(g);
            drawRoadsideObjects(g);
            drawCars(g);
            drawBarrels(g);
            drawEffects(g);
            drawHud(g);
            drawMessageBox(g);
        }

        if(this.state ==STATE_LEVEL_INFO) {
            drawBackground(g);
            drawRoadsideObjects(g);
            drawCars(g);
            drawBarrels(g);
            drawEffects(g);
            drawPlayer(g);
            drawHud(g);
            drawLevelInfo(g);
        }

        if(this.state ==STATE_LEVEL_COMPLETED) {
            drawBackground(g);
            drawPlayer(g);
            drawEffects(g);

            drawHud(g);
            drawWinMessage(g);
        }
        if(this.state ==STATE_GAME_FINISHED) {
            drawBackground(g);
            drawRoadsideObjects(g);
            drawCars(g);

            drawBarrels(g);
            drawPlayer(g);
            drawEffects(g);

            drawHud(g);
            drawGameFinished(g);
        }
        if(this.state == STATE_PAUSE) {
            drawBackground(g);
            drawRoadsideObjects(g);
            drawCars(g);
            drawBarrels(g);
            drawPlayer(g);
            drawEffects(g);
            drawHud(g);

            drawPauseMenu(g);
        }

        if(this.state ==STATE_MENU||this.state ==STATE_INTERPHASE) {
            drawMenu(g);
        }
        // Only the game state draws shots.
        if(this.state ==STATE_GAME) {
            drawBackground(g);
            drawRoadsideObjects(g);
            drawShots(g);
            drawCars(g);
            drawBarrels(g);
            drawPlayer(g);
            drawEffects(g);
            drawHud(g);

            int cutTime = (int)(gameTime - stateStartTime);

            if(cutTime < 5000) {
                drawIntro(g, cutTime);
            }

            // Acceleration begins 2800 ms after play starts, just before the intro's GO prompt at
            // 3000 ms; the speed and gauge checks keep it from restarting while already
            // accelerating or moving.
            if(cutTime>2800 && speed==0 && gaugeMode!=GAUGE_ACCELERATE) {
                gaugeMode = GAUGE_ACCELERATE;
                gaugeTime = (int)gameTime;
            }

            // A blue flash for 220 ms after a bonus and a red one for 400 ms after a crash,
            // toggling blink on each frame so the screen alternates.
            if(gameTime - lastBonusTime<220) {
                blink = !blink;

                if(blink) {
                    g.setColor(0x03b3fd);
                    g.fillRect(0, 0, screenW, screenH);
                }
            }
            if(gameTime - lastCrashTime<400) {
                blink = !blink;

                if(blink) {
                    g.setColor(0xff0000);
                    g.fillRect(0, 0, screenW, screenH);
                }
            }
       }
        if(this.state ==STATE_LOADING) {
            drawLoading(g);
        }
        if(this.state ==this.STATE_CREDITS||this.state ==this.STATE_CREDITS_FADE) {
            drawCredits(g);
        }
        if(this.state ==this.STATE_HISCORES||this.state ==this.STATE_HISCORES_FADE) {
            drawHighScores(g);
        }
        if(this.state ==this.STATE_HELP||this.state ==this.STATE_HELP_FADE) {
            drawHelp(g);
        }
    }

    /**
     * Synchronized with the running flag so repeated calls start at most one loop; the clock
     * restarts at 0.
     */
    synchronized void startThread() {
        // The loop queues itself for good, so a startApp after a pause finds it still running.
        if(running) return;
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        startTime = System.currentTimeMillis();
        gameTime = 0;
        lastSyncTime = 0;
    }

    /**
     * Decodes each path once and keeps it in imageCache until clearImageCache removes it; a decode
     * failure is printed to the error stream.
     */
    public Image loadImage(String path) {
        Image i = (Image)imageCache.get(path);
        if(i==null) {
            try {
                i = Image.createImage(path);
            } catch(IOException e) {
                System.err.println(e.toString());
            }
            imageCache.put(path, i);
            return i;
        }
        return i;
    }

    /** reads an integer stored in little endian order */
    public int readIntLE(DataInputStream dis) throws IOException {
        // readInt reads big-endian, so the bytes are reversed: bytes 01 00 00 00 read as
        // 0x01000000 and return 1.
        int bits = dis.readInt();
        return ((bits&0xFF)<<24)|((bits>>8&0xFF)<<16)|((bits>>16&0xFF)<<8)|(bits>>24&0xFF);
    }

    /**
     * Draws the w x h region at (srcX, srcY) of im to (X, Y) by clipping to the target and drawing
     * the whole image shifted by the source offset; a nonzero flip goes through DirectGraphics
     * with that manipulation.
     */
    public static void drawRegion(Graphics gc, Image im, int X, int Y, int srcX, int srcY, int w, int h, int flip) {
        int cH = gc.getClipHeight();
        int cW = gc.getClipWidth();
        if(flip==0) {
            gc.setClip(X, Y, w, h);
            gc.drawImage(im, X - srcX, Y - srcY, Graphics.LEFT | Graphics.TOP);
        } else {
            gc.setClip(X, Y, w, h);
            directGraphics.drawImage(im, X - srcX, Y - srcY, 0, flip);
        }
        // The entry clip is not restored as it was: hi res resets the clip to the full 176x208
        // screen, low res to a rectangle at the origin built from the clip height and width read
        // on entry.
        if(sizeMode==60)
            gc.setClip(0, 0, 176, 208);
        else
            gc.setClip(0, 0, cH, cW);
    }

    /**
     * Reads a little-endian length and then that many bytes, decoded with the platform's default
     * encoding.
     */
    private String readString(DataInputStream dis) throws IOException {
        int size = readIntLE(dis);
        byte[] d  = new byte[size];
        for(int i=0;i!=size;i++) {
            d[i] = dis.readByte();
        }
        return new String(d);
    }

    /**
     * Same region drawing as drawRegion without flipping.
     */
    public static void drawImageClipped(Graphics gc, Image im, int X, int Y, int srcX, int srcY, int w, int h) {
        int cX = gc.getClipX();
        int cY = gc.getClipY();
        int cH = screenH;
        int cW = screenW;
        gc.setClip(X, Y, w, h);
        gc.drawImage(im, X - srcX, Y - srcY, Graphics.LEFT | Graphics.TOP);
        // Restores the clip origin but sets its size to the full screen, so a clip smaller than
        // the screen is widened after the call.
        gc.setClip(cX, cY, cW, cH);
    }

    /**
     * Reads the sprite table: a header string, an image count, then per image a file name and a
     * frame count followed by, per frame, its number, x, y, width and height, all as little-endian
     * ints. Any earlier table is cleared first.
     */
    public void loadObjects(String path) {
        DataInputStream stream = null;
        try {
            frameTable.clear();

            InputStream f = getClass().getResourceAsStream(path);
            stream = new DataInputStream(f);

            // Header string, read only to skip it.
            readString(stream);

            int imageCount = readIntLE(stream);

            for(int i=0;i!=imageCount;i++) {
                Hashtable framesHt = new Hashtable();
                String imageFilename = readString(stream);
                int frameCount = readIntLE(stream);
                for(int j=0;j!=frameCount;j++) {
                  int index = readIntLE(stream);
                  int x = readIntLE(stream);
                  int y= readIntLE(stream);
                  int width = readIntLE(stream);
                  int height= readIntLE(stream);
                  framesHt.put(new Integer(index), new Rect(x, y, width, height));
                }
                // Swaps the last four characters of the name for ".png" and adds a leading slash,
                // so "objects.tga" is stored as "/objects.png", the key that getFrame callers use.
                imageFilename = "/" + imageFilename.substring(0, imageFilename.length() - 4) + ".png";
                frameTable.put(imageFilename, framesHt);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        } finally {
            try {
                if(stream!=null) stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The upper bound is applied first and the lower bound second, so if min exceeds max the
     * result is min; clamp(5, 0, 1) returns 1.
     */
    public static int clamp(int v, int min, int max) {
        int val = v;
        if(val>max) val=max;
        if(val<min) val=min;
        return val;
    }

    /**
     * An unknown image or frame yields a 0x0 Rect, which draws nothing; a found frame is the Rect
     * stored in the table itself, so callers must not change it.
     */
    public Rect getFrame(String imPath, int id) {
      Rect rc = new Rect(0, 0, 0, 0);
      Hashtable ht = (Hashtable)frameTable.get(imPath);
      if(ht==null) return rc;

      Rect found = (Rect)ht.get(new Integer(id));
      if(found==null) return rc;
      return found;
    }

    /**
     * Perspective divide in 1/64 pixel with the camera projectionScale in front of depth 0. Hi
     * res, a point at z 0 and y 0 gives y (5760*57600/57600 + 6656) >> 6 = 194, and at z 462000 it
     * gives (5760*57600/519600 + 6656) >> 6 = 113, so the road spans screen rows 113 to 194.
     */
    public final void projectPosition(Position out, Position pos) {
        int depth = pos.z + projectionScale;
        if(depth==0) depth = 1;
        try {
            out.x = pos.x*projectionScale/depth + (screenW<<5);
            out.y = -((pos.y - cameraHeight)*projectionScale/depth) + (screenH<<5);
        } catch(ArithmeticException e) {
            System.err.println(e.toString());
        }
    }

    private void loadGraphics() {
        loadObjects("/gfx.obj");
    }

    /**
     * Cycles the three road images every 20 ms regardless of speed, whereas drawBackground scales
     * the rate with speed.
     */
    private void drawBackgroundSimple(Graphics g) {
        if(gameTime - lastBgTime > 20) {
            lastBgTime = gameTime;
            bgFrame++;
            if(bgFrame>2) {
                bgFrame = 0;
            }
        }
        Image im = loadImage("/tr1.1.png");
        switch((int)bgFrame) {
            case 0 : im = loadImage("/tr1.1.png");
                break;
            case 1 : im = loadImage("/tr1.2.png");
                break;
            case 2 : im = loadImage("/tr1.3.png");
                break;
        }

        g.drawImage(im, 0, 0, 0);
    }

    /**
     * Handles a key press for the current state; each block ends with return once it changes
     * state, so a press triggers at most one transition.
     */
    public void KEYPRESSED(int keyCode) {
        // Time since entering the state, used to ignore confirm keys until a state's message has
        // been on screen long enough.
        int cutTime = (int)Math.abs(gameTime - stateStartTime);

        int action = 0;
        // An unmapped key code leaves action at 0, which matches no direction case.
        try {
          action = this.getGameAction(keyCode);
        } catch(IllegalArgumentException e) {
          System.err.println(e.toString());
        }

        if(this.state ==STATE_GAME) {
           switch (action) {
               case LEFT:
                    steer = 1;
                    break;
                case RIGHT:
                    steer = 2;
                    break;
           }

           // Assigns the state directly instead of calling changeState, keeping stateStartTime;
           // with the clock stopped by setPaused, the intro and time limit resume exactly where
           // they were.
           if(keyCode==KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM7) {
               this.state = STATE_PAUSE;
               setPaused(true);
               return;
           }
        }

        if(this.state ==STATE_CREDITS && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3|| keyCode == KEY_NUM5)) {
            changeState(STATE_CREDITS_FADE);
            return;
        }

        // The briefing accepts confirm only after 1 s; changeState restarts stateStartTime, so the
        // intro countdown and time limit start from this press.
        if (this.state == STATE_LEVEL_INFO && cutTime>1000 && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5)) {
            changeState(STATE_GAME);
            return;
        }

        // After 5 s the next level starts with lives reset to 3, double shot lost and levelScore
        // cleared, while score carries over.
        if (this.state == STATE_LEVEL_COMPLETED && Math.abs(gameTime - stateStartTime)>5000
                && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5)) {
            pauseSel = 0;
            setPaused(false);
            levelIndex++;

            // After the last level, levelIndex wraps to 0 and the finished screen shows.
            if(levelIndex == levels.length) {
                levelIndex = 0;
                changeState(STATE_GAME_FINISHED);
            } else {
                levelScore = 0;
                lives = 3;
                doubleShot = false;
                startLevel();
            }
            return;
        }

        // After 2 s on the finished screen, the high-score check runs and returns to the menu.
        if (this.state == STATE_GAME_FINISHED && cutTime>2000 && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5)) {
            checkHighScore();
            return;
        }

        if(this.state ==STATE_PAUSE) {
            if(keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5) {

                // Option 0 resumes play with the same stateStartTime; option 1 abandons the run.
                if(pauseSel==0) {
                    this.state = STATE_GAME;
                    setPaused(false);
                    return;
                }

                pauseSel = 0;
                setPaused(false);

                clearImageCache();

                checkHighScore();
                return;
            }

            switch(action) {
                case UP:
                    pauseSel--;
                    break;
                case DOWN:
                    pauseSel++;
                    break;
            }
            pauseSel = clamp(pauseSel, 0, 1);
        }

        // Game-over keys are ignored for the first 3 s, while the explosions play.
        if(this.state ==STATE_GAMEOVER && cutTime>3000) {
            if(keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5) {
                // Retry replays the same levelIndex with the score reset to 0.
                if(menuSel==0) {
                    score = 0;
                    levelScore = 0;
                    lives = 3;
                    doubleShot = false;
                    startLevel();

                    return;
                }

                menuSel = 0;
                setPaused(false);

                clearImageCache();

                checkHighScore();
                return;
            }

            switch(action) {
                case UP:
                menuSel--;
                break;
                case DOWN:
                menuSel++;
                break;
            }

            menuSel = clamp(menuSel, 0, 1);
        }

        if(this.state ==STATE_HISCORES && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3|| keyCode == KEY_NUM5)) {
            changeState(STATE_HISCORES_FADE);
            return;
        }
        if(this.state ==STATE_HELP && (keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3|| keyCode == KEY_NUM5)) {
            changeState(STATE_HELP_FADE);
            return;
        }
        // LEFT and RIGHT cycle through menuOptions and wrap at both ends.
        if(this.state == STATE_MENU) {
            switch(action) {
                case LEFT:
                menuIndex--;
                if(menuIndex<0) {
                    menuIndex = menuOptions.length-1;
                }
                break;
                case RIGHT:
                menuIndex++;
                if(menuIndex>=menuOptions.length) {
                    menuIndex = 0;
                }
                break;
            }

            if(keyCode == KEY_SOFTKEY2||keyCode==KEY_SOFTKEY1||keyCode==KEY_SOFTKEY3 || keyCode == KEY_NUM5) {
                // A new game clears and preloads the images behind a loading screen, then
                // startLevel shows the briefing through the menu fade.
                if(menuOptions[menuIndex]==MENU_ITEM_START) {
                    score = 0;
                    levelScore = 0;
                    doubleShot = false;
                    lives = 3;
                    levelIndex = 0;

                    clearImageCache();
                    reloadAssets();

                    startLevel();
                    return;
                }
                // Continue starts from the level stored by updateGame when a level was completed.
                if(menuOptions[menuIndex]==MENU_ITEM_CONTINUE) {
                    score = 0;
                    levelScore = 0;
                    doubleShot = false;
                    lives = 3;
                    levelIndex = SettingsStore.getContinueLevel();

                    clearImageCache();
                    reloadAssets();

                    startLevel();

                    return;
                }
                if(menuOptions[menuIndex]==MENU_ITEM_ABOUT) {
                    changeState(STATE_CREDITS);
                    return;
                }

                if(menuOptions[menuIndex]==MENU_ITEM_HELP) {
                    changeState(STATE_HELP);
                    return;
                }

                if(menuOptions[menuIndex]==MENU_ITEM_HI) {
                    changeState(STATE_HISCORES);
                    return;
                }

                // Exit notifies the MIDlet it is being destroyed and then tells the platform it is
                // done.
                if(menuOptions[menuIndex]==MENU_ITEM_EXIT) {
                    try {
                        Caltenex.getInstance().destroyApp(false);
                        Caltenex.getInstance().notifyDestroyed();
                    } catch (MIDletStateChangeException e) {
                    }
                }
            }
        }
    }

    /**
     * Releasing any direction or keys 1, 3, 7 or 9 stops steering.
     */
    public void KEYRELEASED(int keyCode) {
        int action = 0;
        try {
          action = this.getGameAction(keyCode);
        } catch(IllegalArgumentException e) {
          System.err.println(e.toString());
        }
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || keyCode == KEY_NUM1 || keyCode == KEY_NUM7|| keyCode == KEY_NUM3|| keyCode == KEY_NUM9)
            steer = 0;

        // Firing happens on the release of 5, and only above speed 100, so no shots are fired
        // while stopped or crawling.
        if (state == STATE_GAME && keyCode == KEY_NUM5 && speed>100) {
            spawnShots();
        }
    }

    /**
     * The road image changes every bgAnimPeriod/speed ms: 20 ms at speed 1000, 200 ms at 100, and
     * it holds still at speed 0.
     */
    private void drawBackground(Graphics g) {
        long sinceLastFrame = gameTime - lastBgTime;

        // The speed test comes first, so the division by speed never runs with speed 0.
        if(speed!=0 && sinceLastFrame > bgAnimPeriod/speed) {
            lastBgTime = gameTime;
            bgFrame++;
            if(bgFrame>2) {
                bgFrame = 0;
            }
        }
        Image im = loadImage("/tr1.1.png");
        switch((int)bgFrame) {
            case 0 : im = loadImage("/tr1.1.png");
                break;
            case 1 : im = loadImage("/tr1.2.png");
                break;
            case 2 : im = loadImage("/tr1.3.png");
                break;
        }

        g.drawImage(im, 0, 0, 0);

        if(sizeMode == 60) {
            g.drawImage(im, 0, 0, 0);
        } else {
            // Low res draws the image mirrored at x = 0 and again unmirrored at x = 64 to fill the
            // 128-wide screen.
            directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawImage(im, 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL);

            g.drawImage(im, 64, 0, 0);
        }
    }

    /**
     * Cycles player frames 0..2 of /ingame.png at a rate that grows with speed and draws the frame
     * centred on playerX, playerY.
     */
    private void drawPlayer(Graphics g) {
        long sinceLastFrame = gameTime - lastIngameTime;
        if(speed!=0 && Math.abs(sinceLastFrame) > ingameAnimPeriod/speed) {
            ingameFrame++;
            if(ingameFrame==3) {
                ingameFrame = 0;
            }

            lastIngameTime = gameTime;
        }

        Rect mrc = getFrame("/ingame.png", ingameFrame);

        // The size of the frame just drawn becomes the car's hit box for checkCollision and the
        // game-over explosions.
        playerW = mrc.width;
        playerH = mrc.height;

        drawImageClipped(g, loadImage("/ingame.png"), playerX - (mrc.width>>1), playerY - (mrc.height>>1), mrc.x, mrc.y, mrc.width, mrc.height);
    }

    // screen Y of the car for a given X, taken from the road profile table
    private int lookupRoadY(int x) {
        // Indexes by distance from the centre column, so both sides share the table and distances
        // past its end use its last value. Hi res, playerX 100 gives index 12 and y 191, while
        // playerX 30 gives index 58 and y 178.
        int length = roadProfile.length;
        int y;
        if(x > screenW>>1) {
            y = roadProfile[clamp(x - (screenW>>1), 0, length - 1)];
        } else {
            y = roadProfile[clamp((screenW>>1) - x, 0, length - 1)];
        }
        return y;
    }

    /**
     * One physics step: distance, steering, speed gauge, off-road penalty, then the level's goal
     * checks. The step length is the gameTime since the previous call, so it scales with frame
     * time.
     */
    private void updateGame() {
        long deltaTime = gameTime - this.lastUpdateTime;
        this.lastUpdateTime = gameTime;

        // Distance adds speed*ms/1000: speed 500 over 40 ms adds 20.
        this.elapsedTime+=((speed*deltaTime)/1000);

        // Steering moves lateralPos by steerRate per ms, scaled by the same step length.
        if(steer==1) {
            this.lateralPos-=deltaTime*steerRate;
        }

        if(steer==2) {
            this.lateralPos+=deltaTime*steerRate;
        }

        // Clamping in 1/64 pixel before shifting keeps playerX inside [leftLimit, rightLimit].
        this.lateralPos = clamp(this.lateralPos, leftLimit<<6, rightLimit<<6);

        playerX = this.lateralPos>>6;
        playerY = lookupRoadY(playerX);

        // if accelerating
        if(gaugeMode==GAUGE_ACCELERATE) {
            // Steps only after 30+ ms and adds half the elapsed ms, so the gauge climbs from 0 to
            // 1000 in about 2 s, then stops at 1000 and goes idle.
            long dd = Math.abs(gameTime - gaugeTime);
            if(dd>30) {
                gaugeTime = (int)gameTime;
                speedGauge+=dd/2;

                if(speedGauge>1000) {
                    gaugeMode=GAUGE_IDLE;
                    speedGauge = 1000;
                }
            }
        }

        // slowing down after a crash
        if(gaugeMode==GAUGE_BRAKE) {
            // After a crash the gauge falls by twice the elapsed ms: from 1000 it reaches the
            // floor of 100 in about 450 ms and then accelerates again.
            long dd = Math.abs(gameTime - gaugeTime);
            if(dd>30) {
                gaugeTime = (int)gameTime;
                speedGauge-=dd*2;

                if(speedGauge<100) {
                    gaugeMode=GAUGE_ACCELERATE;
                    speedGauge = 100;
                    gaugeTime = (int)gameTime;
                }
            }
        }

        // Entering off-road from either edge restarts offRoadTime, so the penalty counts from the
        // moment the car left the road.
        if(playerX<roadMinX) {
            if(offRoad!=ROAD_STATE_OFF) {
                offRoad = ROAD_STATE_OFF;
                offRoadTime = (int)gameTime;
            }
        }

        // collision with edge
        if(playerX>roadMaxX) {
            if(offRoad!=ROAD_STATE_OFF) {
                offRoad = ROAD_STATE_OFF;
                offRoadTime = (int)gameTime;
            }
        }

        // on road
        if(playerX>=roadMinX && playerX<=roadMaxX && offRoad==ROAD_STATE_OFF) {
            // Returning to the road restarts the timer too, so recovery counts from this moment.
            offRoad = ROAD_STATE_ON;
            offRoadTime = (int)gameTime;
        }

        // ms since the penalty last changed; in each state it moves only after 30+ ms.
        long dt = Math.abs(gameTime - offRoadTime);

        // Off road the penalty grows by half the elapsed ms up to 500: with the gauge at 1000,
        // speed falls to 500 after about 1 s off road.
        if(offRoad==ROAD_STATE_OFF) {
            if(dt>30) {
                speedPenalty+=((int)dt)/2;
                offRoadTime = (int)gameTime;
            }

            // spawn effect at the side on the road
            if(Math.abs(gameTime - lastSplashTime) > 100 + Math.abs(random.nextInt())%100 && speed!=0) {
                // Splashes come at random 100..199 ms intervals, a pair each time, with a few
                // pixels of random spread.
                lastSplashTime = gameTime;

                int randomX = Math.abs(random.nextInt())%3;
                int randomY = Math.abs(random.nextInt())%4;
                spawnEffect(EFFECT_TYPE_SPLASH, randomX + (playerX - spawnXLeft - 1), randomY + (playerY - 2 + spawnYBias));
                randomX = Math.abs(random.nextInt())%3;
                randomY = Math.abs(random.nextInt())%4;
                spawnEffect(EFFECT_TYPE_SPLASH, randomX + (playerX + spawnXRight - 1), randomY + (playerY - 2 + spawnYBias));
            }
        } else {
            if(dt>30) {
                speedPenalty-=((int)dt)/2;
                offRoadTime = (int)gameTime;
            }
        }

        // The penalty range is 0..500, so being off road can at most halve full speed.
        this.speedPenalty = clamp(this.speedPenalty, 0, 500);

        // Speed is the gauge minus the penalty, kept within 0..1000; gauge 300 with penalty 500
        // gives 0.
        this.speed = this.speedGauge - speedPenalty;
        this.speed = clamp(this.speed, 0, 1000);

        // Time goal: the limit starts counting 3000 ms after play begins, after the intro
        // countdown.
        if(levels[levelIndex][0] == 0) {
            if(this.state==STATE_GAME) {
                long levelTime = (int) Math.abs(gameTime - stateStartTime) - 3000L;

                if(levelTime>=0) {
                    int remaining_time = levels[levelIndex][1]*1000 - (int)levelTime;

                    // Running out of time fails the level at once, setting the failure state
                    // fields by hand instead of through changeState.
                    if(remaining_time < 0) {
                        stateStartTime = gameTime;
                        this.state = STATE_GAMEOVER;
                        messageKind = messageOutOfTime;
                        lastEffectTime = (int)gameTime;
                    }
                }
            }
        }

        // Reaching the distance ends the level. A points-goal level still short of its points
        // fails here, and because that leaves the game state, the completion block below then does
        // nothing.
        if(elapsedTime>=levelTimeLimit) {
            if(levels[levelIndex][0] == 1) {
                if(this.state==STATE_GAME && levels[levelIndex][2] > this.levelScore) {
                    stateStartTime = gameTime;
                    this.state = STATE_GAMEOVER;
                    messageKind = messageNotEnough;
                    lastEffectTime = (int)gameTime;
                }
            }

            // The state check also stops the 500-point bonus from repeating on later ticks, since
            // elapsedTime stays at or above the limit after completion.
            if(this.state==STATE_GAME) {
                 score += 500;
                 changeState(STATE_LEVEL_COMPLETED);

                 // The stored continue level only moves forward, to the next level's index.
                 int lc = SettingsStore.getContinueLevel();

                 if(levelIndex+1>lc) {
                     SettingsStore.setContinueLevel((byte)(levelIndex+1));
                 }

                 // Finishing the last level stores 0, and refreshMenuOptions offers Continue only
                 // when the stored level is nonzero.
                 if(levelIndex+1 == levels.length) {
                     SettingsStore.setContinueLevel((byte)0);
                 }
            }
        }

        // automatic fire in low res mode
        if(sizeMode == 40 && speed!=0) {
            // spawnShots enforces its own cooldown, so this call fires at most every 50+ ms.
            spawnShots();
        }
    }

    /**
     * Draws each line in red small font, y1 pixels apart from y downward.
     */
    private void drawLines(Graphics g, String[] lines, int x, int y, int y1) {
        g.setColor(0xFF0000);
        g.setFont(smallFont);
        for(int i=0;i!=lines.length;i++) {
            g.drawString(lines[i], x, y + y1*i, 0);
        }
    }

    /**
     * Maps characters '0'..'9' to frames 70..79 and returns the drawn width so the caller can
     * advance; any other byte leaves a 0x0 Rect and draws nothing.
     */
    private int drawDigit(Graphics g, byte c, int X, int Y, String imagePath)
    {
        Image image = loadImage(imagePath);

        Rect rc = new Rect();
        switch (c)
        {
            case '0':
                rc = getFrame(imagePath, 70);
                break;
            case '1':
                rc = getFrame(imagePath, 71);
                break;
            case '2':
                rc = getFrame(imagePath, 72);
                break;
            case '3':
                rc = getFrame(imagePath, 73);
                break;
            case '4':
                rc = getFrame(imagePath, 74);
                break;
            case '5':
                rc = getFrame(imagePath, 75);
                break;
            case '6':
                rc = getFrame(imagePath, 76);
                break;
            case '7':
                rc = getFrame(imagePath, 77);
                break;
            case '8':
                rc = getFrame(imagePath, 78);
                break;
            case '9':
                rc = getFrame(imagePath, 79);
                break;
        }

        drawImageClipped(g, image, X, Y, rc.x, rc.y, rc.width, rc.height);
        return rc.width;
    }

    // draws a number, padded with leading zeros up to minDigits
    private void drawNumber(Graphics g, int number, int X, int Y, int minDigits, String path)
    {
        // Pads with zero digits, then draws each character, moving 1 px past each digit's width:
        // 42 with minDigits 4 draws "0042".
        byte[] cNumber = Integer.toString(number).getBytes();
        int i = minDigits - cNumber.length; // number of leading zeros
        if(i>0) {
            for (int a = 0; a != i; a++)
            {
                X += 1+drawDigit(g, (byte)'0', X, Y, path);
            }
        }

        for (int b = 0; b != cNumber.length; b++)
        {
            X += 1+drawDigit(g, cNumber[b], X, Y, path);
        }
    }

    /**
     * Only type 1, the left roadside object, is mirrored.
     */
    int getFlipFlag(int type) {
        if(type==1) return DirectGraphics.FLIP_HORIZONTAL;
        return 0;
    }

    /**
     * World x in 1/64 pixel for a roadside type: 90 becomes 5760 in hi res.
     */
    int getSideX(int type) {
        int angle = 0;

        switch(type) {
            case 0 : angle = sideRight;break;
            case 1 : angle = sideLeft;break;
            case 2 : angle = sideCenter;break;
        }
        return (angle<<6);
    }

    /**
     * Frame from the depth-indexed objectFrames table: centre objects use the listed frames, side
     * objects the same numbers plus 10. At depth 231000, index 231000*17/462000 = 8 selects entry
     * 3, so frame 3 or 13.
     */
    Rect getObjectFrame(int type, int z) {
        Rect rc = new Rect();
        int ind = 0;
        if(type==2) {
            if(z!=0) ind = z * (objectFrames.length - 1) / trackLength;
            ind = clamp(ind, 0, objectFrames.length - 1);
            rc = getFrame("/objects.png", objectFrames[ind]);
        }
        if(type==0) {
            if(z!=0) ind = z * (objectFrames.length - 1) / trackLength;
            ind = clamp(ind, 0, objectFrames.length - 1);
            rc = getFrame("/objects.png", objectFrames[ind]+10);
        }

        if(type==1) {
            if(z!=0) ind = z * (objectFrames.length - 1) / trackLength;
            ind = clamp(ind, 0, objectFrames.length - 1);
            rc = getFrame("/objects.png", objectFrames[ind]+10);
        }

        return rc;
    }

    /**
     * Shot frames 10..12 from shotFrames, indexed by depth the same way.
     */
    private Rect getShotFrame(int z) {
        int ind = 0;
        if(z!=0) ind = z * (shotFrames.length - 1) / trackLength;
        ind = clamp(ind, 0, shotFrames.length - 1);
        return getFrame("/ingame.png", shotFrames[ind]);
    }

    /**
     * World x in 1/64 pixel for a car lane.
     */
    int getCarLaneX(int lane) {
        int angle = 0;

        switch(lane) {
            case 0 : angle = laneLeftX;break;
            case 1 : angle = laneRightX;break;
            case 2 : angle = laneCenterX;break;
        }
        return (angle<<6);
    }

    /**
     * Car type 1 uses frames 20..22 and type 2 frames 30..32, chosen by depth through carFrames.
     */
    Rect getCarFrame(int type, int z) {
        Rect rc = new Rect();

        int ind = 0;

        if(type==CAR_TYPE_ONE) {
            if(z!=0) ind = z * (carFrames.length - 1) / trackLengthAlt;
            ind = clamp(ind, 0, carFrames.length - 1);
            rc = getFrame("/ingame.png", carFrames[ind]+20);
        }

        if(type==CAR_TYPE_TWO) {
            if(z!=0) ind = z * (carFrames.length - 1) / trackLengthAlt;
            ind = clamp(ind, 0, carFrames.length - 1);
            rc = getFrame("/ingame.png", carFrames[ind]+30);
        }

        return rc;
    }

    /**
     * Draws cars from slot 1 to slot 0, each centred on its projected lane position at road level.
     */
    private void drawCars(Graphics g) {
        Position pos = new Position();
        Position pos1 = new Position();
        for(int i=1;i>=0;i--) {
            if(cars[(i)*10] != -1) {
                pos.x = getCarLaneX(cars[i*10+8]);
                pos.y= 0;
                pos.z = cars[i*10+1];
                projectPosition(pos1, pos);
                int x = pos1.x >> 6;
                int y = pos1.y >> 6;

                Rect rc = getCarFrame(cars[i*10+0], cars[i*10+1]);
                drawImageClipped(g, loadImage("/ingame.png"), x - (rc.width>>1), y - (rc.height>>1), rc.x, rc.y, rc.width, rc.height);
                int x1 = x - (rc.width >> 1);
                int y1 = y - (rc.height >> 1);
                int x2 = x1 + rc.width;
                int y2 = y1 + rc.height;
                // The rectangle is saved only while its top-left or bottom-right corner lies
                // inside the screen, so once a car slides off the bottom, its slot keeps the last
                // visible rectangle, the one updateCars tests against the player when the car
                // passes.
                if((x1 > 0 && x1 < screenW && y1 > 0 && y1 < screenH)
                        || (x2 > 0 && x2 < screenW && y2 > 0 && y2  < screenH)) {
                    cars[i*10+3] = x1;
                    cars[i*10+4] = y1;
                    cars[i*10+5] = rc.width;
                    cars[i*10+6] = rc.height;
                }
            }
        }
    }

    /**
     * Picks a frame by age over EFFECT_DURATION: an explosion 150 ms old gets index 150*4/300 = 2,
     * frame 52. An unknown type gets a 0x0 Rect.
     */
    Rect getEffectFrame(int type, int spawnTime) {
        Rect rc = new Rect();

        int ind = 0;

        int t = (int) gameTime - spawnTime;

        if(type==EFFECT_TYPE_EXPLOSION) {
            ind = clamp(t*(explosionFrames.length - 1) / EFFECT_DURATION, 0, explosionFrames.length - 1);
            rc = getFrame("/ingame.png", explosionFrames[ind]);
        }
        if(type==EFFECT_TYPE_CRASH) {
            ind = clamp(t*(crashFrames.length - 1) / EFFECT_DURATION, 0, crashFrames.length - 1);
            rc = getFrame("/ingame.png", crashFrames[ind]);
        }
        if(type==EFFECT_TYPE_SPLASH) {
            ind = clamp(t*(splashFrames.length - 1) / EFFECT_DURATION, 0, splashFrames.length - 1);
            rc = getFrame("/ingame.png", splashFrames[ind]);
        }

        return rc;
    }

    /**
     * Effects are freed here while drawing, so an effect lasts until the first frame painted after
     * it turns 300 ms old.
     */
    private void drawEffects(Graphics g) {
        for(int i=8;i>=0;i--) {
            if(effects[(i)*8] != EFFECT_FREE) {
                Rect rc = getEffectFrame(effects[(i)*8], effects[i*8+1]);
                drawImageClipped(g, loadImage("/ingame.png"), effects[i*8+2] - (rc.width >> 1), effects[i*8+3] - (rc.height >> 1), rc.x, rc.y, rc.width, rc.height);

                if((int)gameTime-effects[i*8+1] > EFFECT_DURATION) {
                    effects[(i)*8] = EFFECT_FREE;
                }
            }
        }
    }

    /**
     * Takes the highest free slot; with all nine busy the effect is dropped.
     */
    void spawnEffect(int type, int x, int y) {
        for(int i=8;i>=0;i--) {
            if(effects[(i)*8] == EFFECT_FREE) {
                effects[i*8] = type;
                effects[i*8 + 1] = (int)gameTime;
                effects[i*8 + 2] = x;
                effects[i*8 + 3] = y;
                return;
            }
        }
    }

    /**
     * Draws each active shot at its projected position along the road.
     */
    private void drawShots(Graphics g)
    {
        Position pos = new Position();
        Position pos1 = new Position();
        for(int i=7;i>=0;i--) {
            if(shots[(i)*7] != -1) {
                pos.x = shots[i*7+1];
                pos.y= 0;
                pos.z = shots[i*7+2];
                projectPosition(pos1, pos);
                int x = pos1.x >> 6;
                int y = pos1.y >> 6;
                Rect rc = getShotFrame(shots[i*7+2]);
                drawImageClipped(g, loadImage("/ingame.png") , x - (rc.width >> 1), y - (rc.height >> 1), rc.x, rc.y, rc.width, rc.height);
                // Saves the sprite's top-left corner, the point checkLaneCollisions tests against
                // objects and cars.
                shots[i*7+4] = x - (rc.width >> 1);
                shots[i*7+5] = y - (rc.height >> 1);
            }
        }
    }

    /**
     * Draws roadside objects at their side's world x, mirroring the left-side ones, and saves
     * their on-screen rectangles like drawCars.
     */
    private void drawRoadsideObjects(Graphics g) {
        Position pos = new Position();
        Position pos1 = new Position();
        for(int i=(roadObjectCount-1);i>=0;i--) {
            if(roadObjects[(i)*8] != -1) {
                pos.x = getSideX(roadObjects[i*8+0]);
                pos.y= 0;
                pos.z = roadObjects[i*8+1];
                projectPosition(pos1, pos);
                int x = pos1.x >> 6;
                int y = pos1.y >> 6;

                Rect rc = getObjectFrame(roadObjects[i*8+0], roadObjects[i*8+1]);
                int flipValue = getFlipFlag(roadObjects[i*8+0]);

                int calcx = rc.x;
                // A mirrored draw flips the whole image, so the source x is mirrored across the
                // image width: width 200 with a frame at x 20, 30 wide gives 150.
                if(flipValue==DirectGraphics.FLIP_HORIZONTAL) {
                    calcx = loadImage("/objects.png").getWidth() - (rc.x+rc.width);
                }

                drawRegion(g, loadImage("/objects.png"), x - (rc.width >> 1), y - (rc.height >> 1), calcx, rc.y, rc.width, rc.height, flipValue);
                int x1 = x - (rc.width >> 1);
                int y1 = y - (rc.height >> 1);
                int x2 = x1 + rc.width;
                int y2 = y1 + rc.height;
                if((x1 > 0 && x1 < screenW && y1 > 0 && y1 < screenH)
                        || (x2 > 0 && x2 < screenW && y2 > 0 && y2  < screenH)) {
                    roadObjects[i*8+3] = x1;
                    roadObjects[i*8+4] = y1;
                    roadObjects[i*8+5] = rc.width;
                    roadObjects[i*8+6] = rc.height;
                }
            }
        }
    }

    /**
     * Type 1 uses the bonus frames 110..112, any other type the double-shot frames 101..103,
     * indexed by depth.
     */
    Rect getBarrelFrame(int z, int type) {
        Rect rc;

        int ind = 0;

        if(type==1) {
            if(z!=0) ind = z * (bonusBarrelFrames.length - 1) / trackLength;
            ind = clamp(ind, 0, bonusBarrelFrames.length - 1);
            rc = getFrame("/ingame.png", bonusBarrelFrames[ind]);
        } else {
            if(z!=0) ind = z * (doubleShotBarrelFrames.length - 1) / trackLength;
            ind = clamp(ind, 0, doubleShotBarrelFrames.length - 1);
            rc = getFrame("/ingame.png", doubleShotBarrelFrames[ind]);
        }

        return rc;
    }

    int getBarrelLaneX(int lane) {
        int angle = 0;

        switch(lane) {
            case 0 : angle = laneLeftX;break;
            case 1 : angle = laneRightX;break;
            case 2 : angle = laneCenterX;break;
        }
        return (angle<<6);
    }

    /**
     * Draws barrels by lane and depth and saves their on-screen rectangles like drawCars.
     */
    private void drawBarrels(Graphics g) {
        Position pos = new Position();
        Position pos1 = new Position();
        for(int i=1;i>=0;i--) {
            if(barrels[(i)*9] != -1) {
                pos.x = getBarrelLaneX(barrels[i*9+8]);
                pos.y= 0;
                pos.z = barrels[i*9+1];
                projectPosition(pos1, pos);
                int x = pos1.x >> 6;
                int y = pos1.y >> 6;

                Rect rc = getBarrelFrame(barrels[i*9+1], barrels[i*9+0]);
                drawImageClipped(g, loadImage("/ingame.png"), x - (rc.width>>1), y - (rc.height>>1), rc.x, rc.y, rc.width, rc.height);
                int x1 = x - (rc.width >> 1);
                int y1 = y - (rc.height >> 1);
                int x2 = x1 + rc.width;
                int y2 = y1 + rc.height;
                if((x1 > 0 && x1 < screenW && y1 > 0 && y1 < screenH)
                        || (x2 > 0 && x2 < screenW && y2 > 0 && y2  < screenH)) {
                    barrels[i*9+3] = x1;
                    barrels[i*9+4] = y1;
                    barrels[i*9+5] = rc.width;
                    barrels[i*9+6] = rc.height;
                }
            }
        }
    }

    /**
     * Maps a random 0..2 to roadside type 2, 0 or 1, each about a third of the time.
     */
    int randomSide() {
        int rs = Math.abs(random.nextInt())%3;
        switch(rs) {
            case 0 : return 2;
            case 1 : return 0;
            case 2 : return 1;
            default : return 0;
        }
    }

    /**
     * Runs on every moving tick: it reuses the highest free slot and spawns at the far end only
     * when the farthest active object is more than roadSpawnGap closer.
     */
    void spawnRoadObject() {
        int r = randomSide();

        int freeID = -1;
        for(int i=roadObjectCount-1;i>=0;i--) {
            if(roadObjects[(i)*8] == -1) {
                freeID = i*8;
                break;
            }
        }

        if(freeID!=-1) {
            int maxID = 0;
            for(int i=roadObjectCount-1;i>=0;i--) {
                if(roadObjects[(i)*8] == -1) continue;

                if(roadObjects[i*8 + 1] > maxID) {
                    maxID = roadObjects[i*8 + 1];
                }
            }

            // With a gap of 154000, an object farthest at 320000 leaves 142000 of room, so nothing
            // spawns yet.
            if(trackLength - maxID>roadSpawnGap) {
                roadObjects[freeID+0] = r;
                roadObjects[freeID+1] = trackLength;
                roadObjects[freeID+2] = (int)gameTime;
            }
        }
    }

    /**
     * Every destroyed car scores 10 toward both totals, whatever its type.
     */
    void addScore(int type) {
        this.score+=10;
        this.levelScore+=10;
    }

    /**
     * Moves cars toward the player and retires those that passed the car or ran out of hits.
     */
    void updateCars() {
        for(int i=1;i>=0;i--) {
            if(cars[(i)*10] == -1) continue;

            int obY = cars[i*10+1];

            cars[i*10+7] = obY;

            // Cars move only after 40+ ms, by the full elapsed time: at speed 1000, 42 ms moves
            // 42*1000/6 = 7000 depth units.
            long dt = Math.abs(gameTime - cars[i*10 + 2]);

            if(dt>40) {
                obY = (int)(obY - dt*(speed)/carDrag);
                cars[i*10+2] = (int)gameTime;
            }

            // A car still holding hits that passes depth 0 is tested against the player with its
            // last saved screen rectangle; a car with exactly 0 hits scores, and in both cases the
            // slot is freed.
            if(obY<0||cars[i*10 + 9]<=0) {
                if(cars[i*10 + 9]>0) {
                    checkCollision(new Rect(cars[i*10 + 3], cars[i*10 + 4], cars[i*10 + 5], cars[i*10 + 6]), 0);
                }

                if(cars[i*10 + 9]==0) {
                    addScore(cars[i*10]);
                }

                cars[i*10] = -1;
            }
            cars[i*10+1] = obY;
        }
    }

    /**
     * Moves roadside objects the same way as cars; an object that passes depth 0 is tested against
     * the player with its last saved rectangle.
     */
    void updateRoadObjects() {
        for(int i=roadObjectCount-1;i>=0;i--) {
            if(roadObjects[(i)*8] == -1) continue;

            int objectY = roadObjects[(i)*8 + 1];
            roadObjects[(i)*8 + 7] = objectY;

            long dt = Math.abs(gameTime - roadObjects[(i)*8 + 2]);
            if(dt>40) {
                objectY = (int)(objectY - dt*(speed)/objectDrag);
                roadObjects[(i)*8 + 2] = (int)gameTime;
            }

            if(objectY<0) {
                checkCollision(new Rect(roadObjects[i*8 + 3], roadObjects[i*8 + 4], roadObjects[i*8 + 5], roadObjects[i*8 + 6]), 0);
                roadObjects[(i)*8] = -1;
            }
            roadObjects[(i)*8 + 1] = objectY;
        }
    }

    /**
     * Moves barrels like roadside objects; a passing barrel reports its type so checkCollision can
     * award the pickup.
     */
    void updateBarrels() {
        for(int i=1;i>=0;i--) {
            if(barrels[(i)*9] == -1) continue;

            int obY = barrels[i*9+1];

            barrels[i*9+7] = obY;

            long dt = Math.abs(gameTime - barrels[i*9 + 2]);

            if(dt>40) {
                obY = (int)(obY - dt*(speed)/objectDrag);
                barrels[i*9+2] = (int)gameTime;
            }

            if(obY<0) {
                checkCollision(new Rect(barrels[i*9 + 3], barrels[i*9 + 4], barrels[i*9 + 5], barrels[i*9 + 6]), barrels[i*9 + 0]);
                barrels[i*9] = -1;
            }
            barrels[i*9+1] = obY;
        }
    }

    // type 0 - crash, 1 - bonus, 2 - double shot
    void checkCollision(Rect rc, int type) {
        // Only play counts hits, so scrolling after the level ends or after failing never costs
        // lives.
        if(this.state!=STATE_GAME)
            return;

        // Player box from the last drawn frame, centred on playerX, playerY.
        Rect rc1 = new Rect(playerX - (playerW>>1), playerY - (playerH>>1), playerW, playerH);

        // A hit is any of the object's four corners inside the player box. A crash brakes the car,
        // starts the red flash, costs a life and drops double shot; the last life switches to game
        // over.
        if((rc1.contains(rc.x, rc.y) || rc1.contains(rc.x + rc.width, rc.y) || rc1.contains(rc.x + rc.width, rc.y + rc.height) || rc1.contains(rc.x, rc.y + rc.height)) && type==0) {
                lastCrashTime = gameTime;
                gaugeMode=GAUGE_BRAKE;
                gaugeTime = (int)gameTime;

                lives--;
                doubleShot = false;
                if(lives==0) {
                    stateStartTime = gameTime;
                    this.state = STATE_GAMEOVER;
                    messageKind = messageFailed;
                    lastEffectTime = (int)gameTime;
                }
        }

        // A bonus barrel adds 20 to both totals and starts the blue flash.
        if((rc1.contains(rc.x, rc.y) || rc1.contains(rc.x + rc.width, rc.y) || rc1.contains(rc.x + rc.width, rc.y + rc.height) || rc1.contains(rc.x, rc.y + rc.height)) && type==1) {
                lastBonusTime = gameTime;
                score+=20;
                levelScore+=20;
        }

        // A double-shot barrel makes each volley two shots until the next crash or level.
        if((rc1.contains(rc.x, rc.y) || rc1.contains(rc.x + rc.width, rc.y) || rc1.contains(rc.x + rc.width, rc.y + rc.height) || rc1.contains(rc.x, rc.y + rc.height)) && type==2) {
            doubleShot = true;
        }
    }

    /**
     * Two passes: shots against roadside objects, then shots against cars. Each pair must first
     * pass a depth test built from the shot's and the target's previous and current depths, then
     * the shot's saved top-left point must lie inside the target's saved screen rectangle.
     */
    void checkLaneCollisions() {
        for(int i=7;i>=0;i--) {
            if(shots[(i)*7] == -1) continue;

            int tAY1 = shots[i*7+2];
            int tAY2 = shots[i*7+6];

            for(int j=roadObjectCount-1;j>=0;j--) {
                if(roadObjects[j*8 + 0] == -1) continue;

                // A shot moving 100 to 200 passes the depth test against a target moving 250 to 50
                // by the third term, but against one moving 80 to 60 it fails every term, since
                // that target is already behind it.
                int oAY1 = roadObjects[j*8+1];
                int oAY2 = roadObjects[j*8+7];

                // check overlap along the track
                if( !(tAY2<oAY1 && oAY1>tAY1 || tAY2<oAY2 && oAY2>tAY1 || tAY2>oAY1 && oAY2>tAY1 || tAY2<oAY1 && oAY2<tAY1) ) continue;

                // check if the shot's top left corner is inside the object's screen area
                Rect collisionZone = new Rect(roadObjects[j*8 + 3], roadObjects[j*8 + 4], roadObjects[j*8 + 5], roadObjects[j*8 + 6]);

                if(collisionZone.contains(shots[i*7+4], shots[i*7+5]))
                {
                    // A roadside object absorbs the shot and stays on the road.
                    shots[i*7+0] = -1;
                    spawnEffect(EFFECT_TYPE_CRASH, shots[i*7+4], shots[i*7+5]);

                    break;
                }
            }
        }

        // shots against cars
        for(int i=7;i>=0;i--) {
            if(shots[(i)*7] == -1) continue;

            int tAY1 = shots[i*7+2];
            int tAY2 = shots[i*7+6];

            for(int j=1;j>=0;j--) {
                if(cars[(j)*10] == -1) continue;
                int cAY1 = cars[j*10+1];
                int cAY2 = cars[j*10+7];

                // check overlap along the track
                if( !(tAY2<cAY1 && cAY1>tAY1 || tAY2<cAY2 && cAY2>tAY1 || tAY2>cAY1 && cAY2>tAY1 || tAY2<cAY1 && cAY2<tAY1) ) continue;

                // check if the shot's top left corner is inside the car's screen area
                Rect collisionZone = new Rect(cars[j*10 + 3], cars[j*10 + 4], cars[j*10 + 5], cars[j*10 + 6]);

                if(collisionZone.contains(shots[i*7+4], shots[i*7+5]))
                {
                    shots[i*7+0] = -1;
                    // Cars take two hits: the first shows a crash effect and the second an
                    // explosion, and updateCars then scores and removes the car.
                    cars[j*10+9]--;

                    if(cars[j*10+9]==0) {
                        spawnEffect(EFFECT_TYPE_EXPLOSION, shots[i*7+4], shots[i*7+5]);
                    } else {
                        spawnEffect(EFFECT_TYPE_CRASH, shots[i*7+4], shots[i*7+5]);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Shots move away from the player at speed/shotDrag per ms and vanish at the far end. They
     * stand still at speed 0.
     */
    void moveShots() {
        for(int i=7;i>=0;i--) {
            if(shots[(i)*7] == -1) continue;

            int obY = shots[(i)*7 + 2];

            shots[(i)*7 + 6] = obY;

            // Shots move only after 40+ ms: at speed 1000, 40 ms adds 40*1000/4 = 10000 depth, so
            // a shot spawned at 20000 reaches 462000 in about 1.8 s.
            long dt = Math.abs(gameTime - shots[(i)*7 + 3]);
            if(dt>40) {
                obY = (int)(obY + dt*(speed)/(shotDrag));
                shots[(i)*7 + 3] = (int)gameTime;
            }

            if(obY>=trackLength) {
                shots[(i)*7] = -1;
            }
            shots[(i)*7 + 2] = obY;
        }
    }

    /**
     * Fires one volley per cooldown: one shot, or two with double shot, each in the highest free
     * slot; with no free slot that shot is skipped.
     */
    void spawnShots() {
        if(Math.abs(gameTime - lastShotTime) > shotCooldown) {
            lastShotTime = (int)gameTime;

            int lanes = 1;
            if(doubleShot) lanes = 2;

            for(int lane=0;lane!=lanes;lane++) {

                for(int i=7;i>=0;i--) {
                    if(shots[(i)*7] != -1) continue;

                    shots[i*7 + 0] = 1;

                    // x relative to the screen centre in 1/64 pixel: hi res with lateralPos 6400,
                    // that is 6400 - 5632 = 768, 12 px right of centre.
                    if(lanes==1) shots[i*7 + 1] = lateralPos - (screenW<<5);
                    // Double shot places the two shots 640 units, 10 px, either side of the car.
                    if(lanes==2) shots[i*7 + 1] = lateralPos - (screenW<<5) - 640 + 1280*lane;

                    // Shots start at depth 20000, just ahead of the car.
                    shots[i*7 + 2] = 400*50;
                    if(sizeMode == 40) {
                        shots[i*7 + 2] = 400*50;
                    }
                    shots[i*7 + 3] = (int)gameTime;
                    break;
                }

            }
        }
    }

    /**
     * Car type 1 or 2 with equal odds.
     */
    int randomCarType() {
        int rs = Math.abs(random.nextInt())%2;
        switch(rs) {
            case 0 : return 1;
            case 1 : return 2;
            default : return 0;
        }
    }

    /**
     * Lane 2, 0 or 1, each about a third of the time.
     */
    int randomCarLane() {
        int rs = Math.abs(random.nextInt())%3;
        switch(rs) {
            case 0 : return LANE_CENTER;
            case 1 : return 0;
            case 2 : return 1;
            default : return 0;
        }
    }

    int randomBarrelLane() {
        int rs = Math.abs(random.nextInt())%3;
        switch(rs) {
            case 0 : return LANE_CENTER;
            case 1 : return 0;
            case 2 : return 1;
            default : return 0;
        }
    }

    /**
     * Picks type and lane first, then the highest free slot, and spawns at the far end only if
     * both the farthest roadside object on the same side and the farthest car in the same lane are
     * more than carSpawnGap away.
     */
    void spawnCar() {
        int carType = randomCarType();
        int side = randomCarLane();

        int freeID = -1;
        for(int i=1;i>=0;i--) {
            if(cars[(i)*10] == -1) {
                freeID = i*10;

                break;
            }
        }

        int maxObjectID = 0;
        int maxCarID = 0;

        if(freeID!=-1) {
            // Roadside type 1 sits on the left like lane 0, and type 0 on the right like lane 1,
            // hence the crossed pairs.
            for(int i=roadObjectCount-1;i>=0;i--) {
                if(roadObjects[(i)*8] == -1) continue;

                // only road objects on the same side
                if( !((roadObjects[i*8] == 1 && side == 0) || (roadObjects[i*8] == 0 && side == 1) || (roadObjects[i*8] == 2 && side == 2))) continue;
                if(roadObjects[i*8 + 1] > maxObjectID) {
                    maxObjectID = roadObjects[i*8 + 1];
                }
            }

            for(int i=1;i>=0;i--) {
                if(cars[(i)*10] == -1) {
                    continue;
                }

                // only cars in the same lane
                if(! ((cars[i*10+8] == 0 && side==0) || (cars[i*10+8] == 1 && side==1) || (cars[i*10+8] == 2 && side==2)) ) continue;

                if(cars[i*10 + 1] > maxCarID) {
                    maxCarID = cars[i*10 + 1];
                }
            }

            if(trackLength - maxObjectID > carSpawnGap && trackLength - maxCarID > carSpawnGap) {
                cars[freeID]=carType;
                cars[freeID+1]=trackLength;
                cars[freeID+2]=(int)gameTime;
                cars[freeID+8]=side;
                // Each car needs two shots to destroy.
                cars[freeID+9]=2;
            }
        }
    }

    /**
     * Spawns barrels under the same spacing rules as cars, using carSpawnGap; other barrels are
     * not checked.
     */
    void spawnBarrel() {
        int lane = randomBarrelLane();

        int freeID = -1;
        for(int i=1;i>=0;i--) {
            if(barrels[(i)*9] == -1) {
                freeID = i*9;

                break;
            }
        }

        int maxObjectID = 0;
        int maxCarID = 0;

        if(freeID!=-1) {
            for(int i=roadObjectCount-1;i>=0;i--) {
                if(roadObjects[(i)*8] == -1) continue;

                // only road objects on the same side
                if(! ((roadObjects[i*8] == 1 && lane == 0) || (roadObjects[i*8] == 0 && lane == 1) || (roadObjects[i*8] == 2 && lane == 2)) ) continue;

                if(roadObjects[i*8 + 1] > maxObjectID) {
                    maxObjectID = roadObjects[i*8 + 1];
                }
            }

            for(int i=1;i>=0;i--) {
                if(cars[(i)*10] == -1) {
                    continue;
                }

                // only cars in the same lane
                if(! ((cars[i*10+8] == 0 && lane == 0) || (cars[i*10+8] == 1 && lane == 1) || (cars[i*10+8] == 2 && lane == 2) )) continue;

                if(cars[i*10 + 1] > maxCarID) {
                    maxCarID = cars[i*10 + 1];
                }
            }

            if(trackLength - maxObjectID > carSpawnGap && trackLength - maxCarID > carSpawnGap) {
                int r = Math.abs(random.nextInt())%3;

                // One in three barrels, those with r equal to 1, gives double shot; the rest are
                // bonuses.
                barrels[freeID]=1;

                if(r==1) barrels[freeID]=2;

                barrels[freeID+1]=trackLength;
                barrels[freeID+2]=(int)gameTime;
                barrels[freeID+8]=lane;
            }
        }
    }

    /**
     * Draws the distance meter, score, speed ticks and lives, then the time or points countdown
     * for the level's goal type.
     */
    void drawHud(Graphics g) {
        Rect rc = getFrame("/ingame.png", 40);
        drawImageClipped(g, loadImage("/ingame.png") , hudSpeedX, hudSpeedY, rc.x, rc.y, rc.width, rc.height);

        // The distance marker rises as elapsedTime nears the limit: with a 60 px meter at half
        // distance, sY is 3 + 60 - 30 - 4 = 29, and hudSpeedY is added again when drawing, giving
        // y 32.
        int sY = hudSpeedY + rc.height - rc.height*elapsedTime/levelTimeLimit - 4;
        Rect rcs = getFrame("/ingame.png", 41);

        sY = clamp(sY, hudSpeedY, 1000);
        drawImageClipped(g, loadImage("/ingame.png") , hudSpeedX, hudSpeedY + sY, rcs.x, rcs.y, rcs.width, rcs.height);

        rc = getFrame("/ingame.png", 80);
        drawImageClipped(g, loadImage("/ingame.png") , scoreX, scoreY, rc.x, rc.y, rc.width, rc.height);

        drawNumber(g, score, scoreDigitOffset+scoreX, scoreY, 4, "/ingame.png");

        rc = getFrame("/ingame.png", 100);
        drawImageClipped(g, loadImage("/ingame.png") , timerX, timerY, rc.x, rc.y, rc.width, rc.height);

        // One tick per 100 speed: speed 550 draws 5 ticks, frames 90..94, at the first five
        // timerTicks offsets.
        int qty =  (speed*timerTicks.length)/1000;

        for(int i=0;i!=qty;i++) {
            rc = getFrame("/ingame.png", i+90);
            drawImageClipped(g, loadImage("/ingame.png"), timerX + timerTicks[i], timerY + 1, rc.x, rc.y, rc.width, rc.height);
        }

        rc = getFrame("/ingame.png", 45);

        for(int i=0;i!=lives;i++) {
            drawImageClipped(g, loadImage("/ingame.png"), livesX + i*livesSpacing, livesY, rc.x, rc.y, rc.width, rc.height);
        }

        // time meter on bottom left
        if(levels[levelIndex][0] == 0) {
            // The countdown appears only during play, from 3 s in, matching the limit in
            // updateGame.
            if(this.state ==STATE_GAME) {
                int levelTime = (int) Math.abs(gameTime - stateStartTime) - 3000;

                if(levelTime>=0) {
                    Rect rcLabel = getFrame("/ingame.png", 59);
                    int labelLength = rcLabel.width;
                    drawImageClipped(g, loadImage("/ingame.png"), countdownX, countdownY, rcLabel.x, rcLabel.y, rcLabel.width, rcLabel.height);

                    // Splits the remaining ms into minutes, seconds and hundredths: 75430 ms shows
                    // 01, 15 and 43, with dots between.
                    int remaining_time = levels[levelIndex][1]*1000 - levelTime;

                    int ml = remaining_time/60000;
                    int sec = (remaining_time - ml*60000)/1000;
                    int ms = ((remaining_time - ml*60000) - sec*1000)/10;
                    Rect rcsdot = getFrame("/ingame.png", 46);

                    drawNumber(g, ml, countdownX + labelLength, countdownY, 2, "/ingame.png");
                    drawImageClipped(g, loadImage("/ingame.png"), countdownX + labelLength + digitW*8/10, countdownY, rcsdot.x, rcsdot.y, rcsdot.width, rcsdot.height);

                    drawNumber(g, sec, countdownX + digitW + labelLength, countdownY, 2, "/ingame.png");
                    drawImageClipped(g, loadImage("/ingame.png"), countdownX + labelLength + digitW + digitW*8/10, countdownY, rcsdot.x, rcsdot.y, rcsdot.width, rcsdot.height);

                    drawNumber(g, ms, countdownX + 2*digitW + labelLength, countdownY, 2, "/ingame.png");
                }
            }
        }

        // points left on bottom left
        if(levels[levelIndex][0] == 1) {
            // The points countdown also shows under the pause menu and disappears once the goal is
            // met.
            if(this.state ==STATE_GAME || this.state ==STATE_PAUSE) {

                int levelTime = (int) Math.abs(gameTime - stateStartTime) - 3000;

                if(levelTime>=0) {
                    int remaining_points = levels[levelIndex][2] - levelScore;

                    if(remaining_points > 0) {
                        Rect rcLabel = getFrame("/ingame.png", 59);
                        int labelLength = rcLabel.width;
                        drawImageClipped(g, loadImage("/ingame.png"), countdownX, countdownY, rcLabel.x, rcLabel.y, rcLabel.width, rcLabel.height);
                        drawNumber(g, remaining_points, countdownX + labelLength, countdownY, 4, "/ingame.png");
                    }
                }
            }
        }
    }

    void drawWinMessage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(winX, winY, winW, winH);
        g.setColor(255, 0, 0);
        g.drawRect(winX, winY, winW, winH);
        g.setFont(smallFont);
        drawLines(g, levelPassedLines, winX + 4, winY + 4, textLineH);
    }

    void drawGameFinished(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(overX, overY, overW, overH);
        g.setColor(255, 0, 0);
        g.drawRect(overX, overY, overW, overH);
        g.setFont(smallFont);

        g.drawString(congratsText, overX + 4, overY + 4, 0);
        g.drawString(finishedText1, overX + 4, overY + 4 + textLineH, 0);
        g.drawString(finishedText2, overX + 4, overY + 4 + textLineH*2, 0);
    }

    /**
     * Shows the failure title, the reason chosen by messageKind, and the retry and menu options
     * with a box around the one menuSel selects.
     */
    void drawMessageBox(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(msgX, msgY, msgW, msgH);
        g.setColor(255, 0, 0);
        g.drawRect(msgX, msgY, msgW, msgH);
        g.setFont(smallFont);

        g.drawString(missionFailedTitle, msgX + 4, msgY + 4, 0);

        String fail_line1 = "";
        String fail_line2 = "";

        if(messageKind==this.messageFailed) {
            fail_line1 = noLives1;
            fail_line2 = noLives2;
        }

        if(messageKind==this.messageNotEnough) {
            fail_line1 = notEnoughPts1;
            fail_line2 = notEnoughPts2;
        }

        if(messageKind==this.messageOutOfTime) {
            fail_line1 = timeUp1;
            fail_line2 = timeUp2;
        }

        g.drawString(fail_line1, msgX + 4, msgY + 4 + msgLineH, 0);
        g.drawString(fail_line2, msgX + 4, msgY + 4 + 2*msgLineH, 0);
        g.drawString(retryText, msgX + 4, msgY + 10+ 3*msgLineH, 0);
        g.drawString(menuText, msgX + 4, msgY + 10 + 4*msgLineH, 0);

        // The highlight box starts 2 px above the selected option's text line: option 0 text is at
        // msgY + 10 + 3*msgLineH, the box at msgY + 8 + 3*msgLineH.
        int tt = menuSel*msgLineH + (6 + 3*msgLineH);
        g.drawRect(msgX + 2, msgY + 2 + tt, msgW - 4, msgLineH);
    }

    /**
     * Continue comes first only when a nonzero level is stored; the index is clamped because the
     * list shrinks from six items to five when it disappears.
     */
    void refreshMenuOptions() {
        if(SettingsStore.getContinueLevel()!=0) {
            menuOptions = new byte[]{MENU_ITEM_CONTINUE,MENU_ITEM_START,MENU_ITEM_HI,MENU_ITEM_HELP,MENU_ITEM_ABOUT, MENU_ITEM_EXIT};
        } else {
            menuOptions = new byte[]{MENU_ITEM_START,MENU_ITEM_HI,MENU_ITEM_HELP,MENU_ITEM_ABOUT, MENU_ITEM_EXIT};
        }

        menuIndex = clamp(menuIndex, 0, menuOptions.length-1);
    }

    /**
     * Every state change restarts stateStartTime, and entering the menu rebuilds its options.
     */
    void changeState(byte newState) {
        stateStartTime = gameTime;
        if(newState == STATE_MENU) refreshMenuOptions();

        // leaving the menu goes through the block fade first
        if(state==STATE_MENU && newState!=STATE_LOADING && newState!=STATE_GAME) {
            // Leaving the menu for anything but loading or play goes through the 700 ms block
            // fade, so starting a level from the menu fades into the briefing.
            this.nextState = newState;
            state=STATE_INTERPHASE;
        } else {
            this.nextState = -1;
            state=newState;
        }
    }

    /**
     * Draws the cover with the selected caption centred between two arrows, or, during INTERPHASE,
     * the block fade that ends in the pending state.
     */
    void drawMenu(Graphics g) {
        if(this.state ==STATE_MENU) {
            Image textImg = loadImage("/text.png");
            g.drawImage(loadImage("/cover.png"), 0, 0, 0);

            Rect rc = getFrame("/text.png", menuOptions[menuIndex]);
            drawImageClipped(g, textImg, menuX + ((menuItemW-rc.width)>>1), menuY + menuYOffset, rc.x, rc.y, rc.width, rc.height);

            Rect arrowRc = getFrame("/text.png", 7);
            Rect arrowRc2 = getFrame("/text.png", 6);
            drawImageClipped(g, textImg, menuX - arrowRc.width, menuY, arrowRc.x, arrowRc.y, arrowRc.width, arrowRc.height);
            drawImageClipped(g, textImg, menuX+menuItemW, menuY, arrowRc2.x, arrowRc2.y, arrowRc2.width, arrowRc2.height);
        }

        // menu fade after selecting item
        if(this.state ==STATE_INTERPHASE) {
            g.setColor(0, 0, 0);
            int blockS = 10;
            int cutTime = (int) (gameTime - stateStartTime);

            // Two extra columns and rows keep the centred squares covering the right and bottom
            // edges.
            int numWide = screenW/blockS + 2;
            int numHigh = screenH/blockS + 2;
            // Squares grow from 0 to full size over 600 ms and hold for the last 100 ms: at 300 ms
            // they are 5 px, shifted 2 px up and left.
            int s = (cutTime%700)*blockS / (600);

            int z = s>>1;

            for(int i=0;i!=numWide;i++) {
                for(int j=0;j!=numHigh;j++) {
                    g.fillRect(i*blockS - z, j*blockS - z, s, s);
                }
            }

            // The state change happens during painting, once the fade has run 700 ms.
            if(cutTime>700) {
                changeState(nextState);
            }
        }
    }

    /**
     * Drops the seven known images so the next loadImage decodes them again and asks the runtime
     * to collect garbage; the frame table is kept.
     */
    private void clearImageCache() {
        if(imageCache.containsKey("/text.png"))
            imageCache.remove("/text.png");

        if(imageCache.containsKey("/cover.png"))
            imageCache.remove("/cover.png");

        if(imageCache.containsKey("/objects.png"))
            imageCache.remove("/objects.png");

        if(imageCache.containsKey("/ingame.png"))
            imageCache.remove("/ingame.png");

        if(imageCache.containsKey("/tr1.1.png"))
            imageCache.remove("/tr1.1.png");

        if(imageCache.containsKey("/tr1.2.png"))
            imageCache.remove("/tr1.2.png");

        if(imageCache.containsKey("/tr1.3.png"))
            imageCache.remove("/tr1.3.png");

        // Request a collection so the dropped images can be reclaimed before new ones load.
        Runtime.getRuntime().gc();
    }

    /**
     * Shows the loading screen for about 2 s, then preloads the five play images and restores the
     * previous state.
     */
    private void reloadAssets() {
        Vector images = new Vector();
        images.addElement("/ingame.png");
        images.addElement("/objects.png");

        images.addElement("/tr1.1.png");
        images.addElement("/tr1.2.png");
        images.addElement("/tr1.3.png");

        byte lastState = this.state;
        // The loading state is set by assignment, with no fade and no restart of stateStartTime.
        this.state = STATE_LOADING;

        this.repaint();
        // serviceRepaints blocks until the loading screen is painted, so it is visible during the
        // sleeps.
        this.serviceRepaints();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e2) {
        }

        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e2) {
        }

        // Clearing again just before preloading means the five play images are decoded freshly
        // here.
        clearImageCache();

        for(int i=0;i!=images.size();i++) {
            loadImage((String)images.elementAt(i));
        }

        updateState();

        // Restoring the caller's state lets the caller's following changeState decide whether to
        // fade.
        this.state = lastState;
    }

    /**
     * Empties every pool, zeroes speed and distance, applies the level's spawn gaps and shows the
     * briefing.
     */
    void startLevel() {
        for(int i=0;i!=roadObjectCount;i++) {
            roadObjects[(i)*8] = -1;
            roadObjects[(i)*8 + 1] = 8;
            roadObjects[(i)*8 + 2] = 0;
        }

        for(int i=0;i!=8;i++) {
            shots[(i)*7] = -1;
        }
        for(int i=0;i!=2;i++) {
            cars[(i)*10] = -1;
        }
        for(int i=0;i!=9;i++) {
            effects[(i)*8] = EFFECT_FREE;
        }
        for(int i=0;i!=2;i++) {
            barrels[(i)*9] = -1;
        }

        speed = 0;
        flashTime = 0;
        elapsedTime = 0;
        speedPenalty = 0;
        speedGauge = 0;
        // START is not acted on by updateGame, so speed stays 0 until paint switches to
        // acceleration in play.
        gaugeMode = GAUGE_START; // initial gauging

        // The tick of run, without queueing run again: the game loop already runs.
        updateState();
        // Same clock step as in run, so time spent in the loading sleeps counts toward gameTime
        // before the briefing's stateStartTime is set.
        if(!paused) gameTime += System.currentTimeMillis() - startTime - lastSyncTime;
        lastSyncTime = System.currentTimeMillis() - startTime;

        // From the menu this goes through the block fade; from game over or level end it switches
        // straight to the briefing.
        changeState(STATE_LEVEL_INFO);

        // Spawn gaps come from columns 3 and 4 of the level row.
        roadSpawnGap = levels[levelIndex][3];
        carSpawnGap = levels[levelIndex][4];

        lateralPos = 100*64;
    }

    /**
     * Shows the 1-based level number and its goal: the time limit for time levels, the minimum
     * points for points levels.
     */
    private void drawLevelInfo(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(infoX, infoY, infoW, infoH);
        g.setColor(255, 0, 0);
        g.drawRect(infoX, infoY, infoW, infoH);
        g.setFont(smallFont);
        g.drawString(levelLabel + (levelIndex+1), infoX + 4, infoY + 4, 0);

        if(levels[levelIndex][0] == 0) {
            g.drawString(timeGoalLine1, infoX + 4, infoY + 4 + infoLineH * 1, 0);
            g.drawString(timeGoalLine2, infoX + 4, infoY + 4 + infoLineH * 2, 0);
            g.drawString(timeGoalLine3, infoX + 4, infoY + 4 + infoLineH * 3, 0);

            // Seconds are split into minutes and seconds without zero padding: 90 shows as 1:30,
            // 65 as 1:5.
            int i = levels[levelIndex][1]/60;
            int i2 = levels[levelIndex][1] - i*60;

            g.drawString(timeLabel + i + ":" + i2, infoX + 4, infoY + 4 + infoLineH * 4, 0);
        }
        if(levels[levelIndex][0] == 1) {
            g.drawString(pointsGoalLine1, infoX + 4, infoY + 4 + infoLineH * 1, 0);
            g.drawString(pointsGoalLine2, infoX + 4, infoY + 4 + infoLineH * 2, 0);
            g.drawString(pointsGoalLine3, infoX + 4, infoY + 4 + infoLineH * 3, 0);

            g.drawString(minLabel + levels[levelIndex][2] + " " + pointsSuffix, infoX + 4, infoY + 4 + infoLineH * 4, 0);
        }
    }

    /**
     * Black screen with frame 5 of /text.png centred.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);
        Rect rc = getFrame("/text.png", 5);
        drawImageClipped(g, loadImage("/text.png"), (screenW-rc.width)>>1, (screenH-rc.height)>>1, rc.x, rc.y, rc.width, rc.height);
    }

    /**
     * Fades the text in over 1 s by raising its red component from 0 to 255 with green and blue at
     * 30, and in the fade state lowers it again.
     */
    private void drawCredits(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);

        drawFrameBox(g, frameY, frameRows, frameX);

        int cutTime = (int) (gameTime - stateStartTime);
        // 500 ms in, the red component is 127.
        int alpha = (cutTime)*255/(1000);

        if(this.state ==STATE_CREDITS_FADE) {
            alpha = 255 -(cutTime)*255/(1000);
        }
        int alpha1 = clamp(alpha, 0, 255);

        g.setColor(alpha1, 30, 30);
        g.setFont(bigFont);
        if(sizeMode == 40) g.setFont(smallFont);
        for(int i=0;i!=aboutLines.length;i++) {
            g.drawString(aboutLines[i], aboutX, aboutY + aboutLineH*i, 0);
        }

        // The fade-out returns to the menu once the red component falls below 2, about 1 s after
        // it starts.
        if(this.state ==STATE_CREDITS_FADE && alpha1<2) {
            changeState(STATE_MENU);
        }
    }

    /**
     * Stacks frame 8 on top, rows copies of frame 9 and frame 10 at the bottom, each placed right
     * under the last.
     */
    private void drawFrameBox(Graphics g, int startY, int rows, int startX) {
        int sX = startX;
        int sY = startY;

        Rect rcUp = getFrame("/text.png", 8);
        Rect rcMiddle = getFrame("/text.png", 9);
        Rect rcDown = getFrame("/text.png", 10);

        drawImageClipped(g, loadImage("/text.png"), sX, sY, rcUp.x, rcUp.y, rcUp.width, rcUp.height);

        int frmsY = sY + rcUp.height;

        for(int i = 0;i!=rows;i++) {
            drawImageClipped(g, loadImage("/text.png"), sX, frmsY, rcMiddle.x, rcMiddle.y, rcMiddle.width, rcMiddle.height);
            frmsY+=rcMiddle.height;
        }

        drawImageClipped(g, loadImage("/text.png"), sX, frmsY, rcDown.x, rcDown.y, rcDown.width, rcDown.height);
    }

    /**
     * Same fade scheme as drawCredits, in pure red, listing the stored records.
     */
    private void drawHighScores(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);

        drawFrameBox(g, frameY, frameRows, frameX);

        int cutTime = (int) (gameTime - stateStartTime);
        int alpha = (cutTime)*255/(1000);

        if(this.state ==STATE_HISCORES_FADE) {
            alpha = 255 -(cutTime)*255/(1000);
        }
        int alpha1 = clamp(alpha, 0, 255);

        g.setColor(alpha1, 0, 0);
        g.setFont(bigFont);
        if(sizeMode == 40) g.setFont(smallFont);

        g.drawString(recordsTitle, recordsTitleX, recordsTitleY, 0);

        // The list alternates a String name and an Integer score and is reloaded on every paint.
        Vector dt = SettingsStore.loadHighScores();

        for(int i=0;i!=dt.size()/2;i++) {
            String name = (String)dt.elementAt(i*2);
            Integer points = (Integer)dt.elementAt(i*2+1);
            g.drawString(name, recordX, recordY + recordLineH * i, 0);
            g.drawString(""+points, recordX+recordScoreOffset, recordY + recordLineH * i, 0);
        }

        if(this.state ==STATE_HISCORES_FADE && alpha1<2) {
            changeState(STATE_MENU);
        }
    }

    private void drawHelp(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);

        drawFrameBox(g, frameY, frameRows, frameX);

        int cutTime = (int) (gameTime - stateStartTime);
        int alpha = (cutTime)*255/(1000);

        if(this.state ==STATE_HELP_FADE) {
            alpha = 255 -(cutTime)*255/(1000);
        }
        int alpha1 = clamp(alpha, 0, 255);

        g.setColor(alpha1, 30, 30);
        g.setFont(bigFont);
        if(sizeMode == 40) g.setFont(smallFont);
        for(int i=0;i!=helpLines.length;i++) {
            g.drawString(helpLines[i], helpX, helpY + helpLineH*i, 0);
        }

        if(this.state ==STATE_HELP_FADE && alpha1<2) {
            changeState(STATE_MENU);
        }
    }

    /**
     * Looks at the first ten stored scores; if any is below the current score, it opens an
     * 8-character name box and commandAction inserts the entry, otherwise it just returns to the
     * menu.
     */
    private void checkHighScore() {
        Vector highscores = SettingsStore.loadHighScores();

        for(int i=0;i!=10;i+=1) {
            // Scores sit at odd positions 1, 3, ... 19, after their names, so the list must hold
            // at least 20 entries.
            if(((Integer)highscores.elementAt(i*2 + 1)).intValue()<score) {
                TextBox iText = new TextBox("Enter you name:", "", 8, TextField.ANY);
                iText.addCommand(enterCommand);
                iText.setCommandListener(this);

                Display.getDisplay(Caltenex.getInstance()).setCurrent(iText);

                // The canvas moves to the menu behind the TextBox, which commandAction replaces
                // with this canvas when the name is entered.
                changeState(STATE_MENU);
                return;
            }
        }

        changeState(STATE_MENU);
    }

    /**
     * Inserts the typed name and the current score before the first lower score and saves the
     * list; score is left untouched in the menu, so it still holds the finished run's total.
     */
    public synchronized void commandAction(Command comm, Displayable disp) {
        if(comm == enterCommand) {
            String message =((TextBox) disp).getString();
            // An empty name is stored as "noname".
            if("".equals(message)) message = "noname";

            Display.getDisplay(Caltenex.getInstance()).setCurrent(this);
            Vector highscores = SettingsStore.loadHighScores();

            for(int i=0;i!=10;i+=1) {
                if(((Integer)highscores.elementAt(i*2 + 1)).intValue()<score) {
                    // Inserting the score and then the name at the same index leaves the name
                    // first and the score after it, keeping the name-score pairs in order.
                    highscores.insertElementAt(new Integer(score), i*2);
                    highscores.insertElementAt(message, i*2);

                    break;
                }
            }

            SettingsStore.saveHighScores(highscores);
        }
    }

    /**
     * Two options with a box around the one pauseSel selects, one pauseLineH apart.
     */
    private void drawPauseMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(pauseX, pauseY, pauseW, pauseH);
        g.setColor(255, 0, 0);
        g.drawRect(pauseX, pauseY, pauseW, pauseH);
        g.setFont(smallFont);
        g.drawString(resumeText, pauseX +4, pauseY +4, 0);
        g.drawString(exitText, pauseX +4, pauseY +4 + pauseLineH, 0);

        int resumeY = pauseSel * (pauseLineH);
        g.drawRect(pauseX + 2, pauseY + 2 + resumeY, pauseW - 4, pauseLineH);
    }

    /**
     * Shows frames 122, 121 and 120 for the first, second and third second, then from 3 s frame 49
     * blinking every 200 ms until paint stops calling at 5 s; at exactly 1000 or 2000 ms no number
     * shows.
     */
    private void drawIntro(Graphics g, int cutTime) {
        int countdownFrame = -1;
        if(cutTime<1000) {
            countdownFrame = 122;
        }
        if(cutTime>1000&&cutTime<2000) {
            countdownFrame = 121;
        }
        if(cutTime>2000&&cutTime<3000) {
            countdownFrame = 120;
        }

        if(countdownFrame!=-1) {
            Rect rcN = getFrame("/ingame.png", countdownFrame);
            drawImageClipped(g, loadImage("/ingame.png"), (screenW-rcN.width)>>1, (screenH-rcN.height)>>1, rcN.x, rcN.y, rcN.width, rcN.height);
        }

        if(cutTime>3000) {
            Rect rcM = getFrame("/ingame.png", 49);

            if(cutTime - flashTime > 200) {
                blink = !blink;
                flashTime = cutTime;
            }

            if(blink)
            drawImageClipped(g, loadImage("/ingame.png"), (screenW-rcM.width)>>1, (screenH-rcM.height)>>1, rcM.x, rcM.y, rcM.width, rcM.height);
        }
    }

    /**
     * Switches every layout, physics and projection value to the 128x128 mode. It rescales
     * roadProfile in place, so it must run only once.
     */
    void applyLowResConfig() {
        hudSpeedX = 4;
        hudSpeedY = 2;
        scoreX = 72;
        scoreY = 2;
        scoreDigitOffset = 26;
        timerX = 29;
        timerY = 2;
        livesX = 94;
        livesY = 119;
        livesSpacing = 11;
        msgX = 1;
        msgY = 36;
        msgW = 126;
        msgH = 65;
        msgLineH = 11;
        menuSel = 0;
        winX = 13;
        winY = 43;
        winW = 102;
        winH = 26;
        overX = 14;
        overY = 43;
        overW = 95;
        overH = 31;
        textLineH = 10;
        infoX = 2;
        infoY = 36;
        infoW = 121;
        infoH = 58;
        infoLineH = 10;
        countdownX = 1;
        countdownY = 119;
        digitW = 13;
        menuX = 29;
        menuY = 117;
        menuItemW = 75;
        menuYOffset = -3;
        roadMinX = 28;
        roadMaxX = 101;
        spawnYBias = 9;
        spawnXLeft = 11;
        spawnXRight = 7;
        steerRate = 5;
        leftLimit = 21;
        rightLimit = 109;
        sideLeft = -65;
        sideRight = 65;
        sideCenter = 0;
        trackLength = 462000;
        objectDrag = 6;
        trackLengthAlt = 462000;
        carDrag = 6;
        laneLeftX = -65;
        laneRightX = 65;
        laneCenterX = 0;
        aboutX = 14;
        aboutY = 24;
        aboutLineH = 10;
        helpX = 16;
        helpY = 14;
        helpLineH = 10;
        recordX = 16;
        recordY = 20;
        recordLineH = 10;
        recordScoreOffset = 73;
        recordsTitleX = 43;
        recordsTitleY = 12;
        pauseX = 14;
        pauseY = 26;
        pauseW = 99;
        pauseH = 26;
        pauseLineH = 11;
        INFINITE_LIVES_LEFT = 47;
        INFINITE_LIVES_RIGHT = 38;
        frameY = 3;
        frameX = 5;
        frameRows = 7;
        // Rows scale by 133/208: 192 becomes 122, close to the 123 that projectPosition gives at
        // depth 0 with the low-res camera.
        for(int i=0;i!=roadProfile.length;i++) {
            roadProfile[i] = roadProfile[i]*133/208;
        }
        timerTicks[0] = 2;
        timerTicks[1] = 5;
        timerTicks[2] = 8;
        timerTicks[3] = 11;
        timerTicks[4] = 14;
        timerTicks[5] = 17;
        timerTicks[6] = 20;
        timerTicks[7] = 23;
        timerTicks[8] = 26;
        timerTicks[9] = 29;
        // Changes the static screen size used for projection, centring and clipping.
        screenW = 128;
        screenH = 128;
        CAMERA_HEIGHT = 59;
        // Rederived here because CAMERA_HEIGHT has just changed.
        projectionScale = CAMERA_DISTANCE<<6;
        cameraHeight = CAMERA_HEIGHT<<6;
        roadObjectCount = 2;
    }
}
