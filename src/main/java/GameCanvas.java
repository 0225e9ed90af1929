/*
 * Runs the whole game on one full-screen canvas: a thread loop ticks every 50 ms, draws the
 * current screen into a 320×240 offscreen image, then handles keys for that screen. Screens are
 * numbered states in gameState; setState switches them and runs each state's entry work, while
 * drawScreen and updateState dispatch on the same numbers, and band wipes started by
 * startTransition or beginTransition hold the loop to repainting until they end. Key presses live
 * as bits in one mask that handlers read with isKeyHeld or consumeKey. In battle (state 10)
 * drawing also advances the game: drawBattle moves enemies, releases waves and checks for the wave
 * end on each paint, then updateBattle reads keys for the current gamePhase. Shop purchases are
 * recorded in saveData, and progress goes to record stores through writer and reader methods that
 * share one field order.
 */
import com.PayCanvas;
import com.SmsPay;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas
        implements Runnable, SmsPay {
    /**
     * Payment screen, created during startup step 0. showPurchaseText and the shop's left soft key
     * bring it up, and the result comes back through updateSmsPay.
     */
    public static PayCanvas payCanvas;
    /**
     * State restored when the pause screen (-5) is left. hideNotify never stores -5 here, so a
     * second hide keeps the state from before the first.
     */
    private int savedState = -1;
    /**
     * Current screen number, read by drawScreen and updateState. Change it through setState so
     * stateTimer and the entry work stay in step.
     */
    public static int gameState = 1;
    /**
     * Holds the state that was active before the last setState.
     */
    public static int previousState = -1;
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * Frames since the last setState, raised once per loop pass in run. Timed screens compare it
     * with fixed counts, and the scrolling text screens also change it in their key handlers.
     */
    private static int stateTimer = 0;
    /**
     * Cycles from 0 to 15 while the item screen is active.
     */
    public static int frameCounter = 0;
    /**
     * Every screen is drawn into this image first; paint then copies it, or altImage when
     * useAltImage is set, to the display.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static boolean useAltImage;
    public static Image altImage;
    /**
     * Held keys as bits from mapKeyCode. keyPressed sets a key's bit, keyReleased clears it, and
     * clearKeys and consumeKey drop every bit at once.
     */
    private static int keyMask = 0;
    public static String playerName = "";
    public static boolean hasSmsConfig;
    public static int menuSelectFlag;
    /**
     * Purchase bytes, stored as one 15-byte record. Indexes 0 to 7 count the eight shop items,
     * with -100 marking an item that is owned for good, and index 14 adds up the SMS cost paid so
     * far. Index 7 is also written into the progress records.
     */
    public static byte[] saveData = new byte[15];
    /**
     * Multiplier behind every entry of unitCounts.
     */
    private static byte defaultCount = 1;
    // SMS cost of each of the eight purchase items
    private static byte[] smsCosts = {4, 2, 2, 2, 2, 2, 4, 4};
    /**
     * Divisor per item used by getPurchaseStock; with defaultCount 1 each entry is 1.
     */
    public static int[] unitCounts = {1 * defaultCount, 1 * defaultCount, 1 * defaultCount,
            1 * defaultCount, 1 * defaultCount, 1 * defaultCount, 1 * defaultCount,
            1 * defaultCount};
    /**
     * Text lines of the shop list; drawShopList shows shopVisibleCount of them from shopScroll on.
     */
    private static String[] shopNames;
    private static byte shopItemCount;
    private static byte shopScroll = 0;
    /**
     * Positive when the shop list needs a scroll bar and reacts to up and down; starts at -1.
     */
    private static byte shopScrollable = -1;
    /**
     * shopItemCount is still 0 when this initializer runs, so this also starts at 0.
     */
    private static byte shopVisibleCount = shopItemCount;
    /**
     * SMS destination used by confirmPurchase, replaced from the config file when it carries SMS
     * settings.
     */
    private static String smsNumber = "10086";
    private static String smsText;
    /**
     * Shop item names, indexed by the item ids 0 to 7 that purchaseList, saveData and smsCosts
     * also use.
     */
    private static final String[] itemNames = {"K\u00edch ho\u1ea1t ch\u00ednh h\u00e3ng", "To\u00e0n qu\u00e2n",
            "Binh Th\u1ea3o", "Kim Th\u00e1p", "H\u1ecfa Binh", "V\u00f5 T\u01b0\u1edbng", "Song B\u1ed9i",
            "\u0110\u1ea1i L\u1ec5 Bao"};
    public static boolean inGame = false;
    private static int targetState;
    public static int selectedItemIndex = 0;
    private static int scrollOffset = 0;
    /**
     * Item ids the current shop offers. enterSubState replaces it, and selectedItemIndex picks one
     * entry.
     */
    public static byte[] purchaseList = {0};
    private static int purchaseCount;
    private static int visibleCount;
    private static String itemDescription;
    /**
     * State the shop returns to on success or on back. enterSubState records it unless the shop
     * (-2) is already showing.
     */
    private static int returnState;
    /**
     * Code per item id, handed to paySms together with the item's name, description and cost.
     */
    public static final String[] smsCodes = {"02", "05", "06", "07", "08", "09", "10", "11"};
    /**
     * canAffordRequirement is true only when this is above zero, so at -1 every check through it
     * is false.
     */
    private static byte requiredGold = -1;
    public static String alreadyOwnedText = "\u0110\u00e3 m\u1edf ho\u1eb7c \u0111\u00e3 MAX";
    public static String cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua l\u1ea1i";
    /**
     * Set before sending and again after a successful send; confirmPurchase treats false as a
     * failure.
     */
    public boolean smsPending = false;
    private static boolean hasTitleMusic;
    private static String titleText;
    private static boolean hasSecondText;
    private static String secondText;
    /**
     * When true, run reads the SMS centre property at start, initMenuItems loads the purchase
     * record and checkSound may redirect to the shop.
     */
    public static boolean splashDone;
    private static boolean hasSplash;
    /**
     * Step of the startup screen (state 1): 0 shows the logo, 1 the loading text, and 2 does the
     * heavy loading once and moves on to state 3.
     */
    public static int loadStep;
    /**
     * Fill colour of the splash screen: white (0xFFFFFF) unless the config's first string is "70".
     */
    public static int titleColor;
    private static Image splashImage;
    private static Image splashOverlay;
    /**
     * Codes of the title menu entries in display order. Each code is both the row of the banner
     * strip drawn for the entry and the action run on confirm.
     */
    public static byte[] menuItems;
    public static byte menuItemCount;
    public static byte menuSelection;
    /**
     * Width of the title banner, measured from the main menu image only on the first load.
     */
    private static short bannerWidth;
    public static Image levelImage;
    /**
     * Counts title menu draws; divided by animDivisor it is passed to the background as a frame.
     */
    public static int levelAnim;
    private static int animDivisor;
    private int comboIndex;
    /**
     * Digits keyed on the title menu, compared one by one with GameData.cheatCode.
     */
    private static int[] comboInput;
    public static int menuGridRow;
    public static String[] menuLines;
    private static int menuLineOffset;
    private static int menuPageCount;
    private static int lineVisible;
    public static int menuLineCount;
    /**
     * 0 for help, 1 for about; selects frame 6 or 7 of the hill image drawn above the text.
     */
    private static int helpPage;
    /**
     * State that the settings and help screens return to on confirm; the title menu sets it to 4.
     */
    public static int menuReturnState;
    public static byte selectedMap;
    public static byte levelId;
    /**
     * True while a closing wipe runs toward a state change; false during beginTransition's opening
     * wipe, where the bands shrink.
     */
    private static boolean transitionDrawing;
    public static boolean introPending;
    public static boolean battlePending;
    /**
     * 0 when the level select was chosen from the title, -1 after the story scroll starts, -100
     * after resetPendingAction. The loading steps in updateStateMachine test for 0 and -1.
     */
    public static byte pendingAction;
    private static Sprite loadingSprite;
    private static Image loadingLeft;
    private static Image loadingRight;
    public static Image bigFrameImage;
    public static Image towerIconImage;
    public static Image towerIconDisabledImage;
    private static Image stopImage;
    private static Image cursorCornerImage;
    private static Image sellImage;
    private static Image upgradeImage;
    private static Image upgradeDisabledImage;
    private static Image maxLevelImage;
    public static Image fuImage;
    public static Image arrowImage;
    public static Image shellImage;
    public static Image shellImage2;
    public static Image shadowImage;
    public static Image notUsableImage;
    public static Image hotImage;
    public static Image effect01Image;
    public static Image effect144Image;
    public static Image effect48Image;
    public static Image effect64Image;
    public static Image effect80Image;
    public static Image chooseImage;
    public static Image overlayImage;
    /**
     * Direction of the running wipe: 0 and 1 use vertical bands, 2 and 3 horizontal bands.
     */
    private static int transitionDir;
    /**
     * Number of bands: 10 for vertical wipes, 16 for horizontal ones.
     */
    private static int transitionCell;
    /**
     * Band spacing for vertical wipes: 320 / 10 = 32 px.
     */
    private static int transitionCols;
    /**
     * Band spacing for horizontal wipes: 240 / 16 = 15 px.
     */
    private static int transitionRows;
    /**
     * Grows by 2 each frame of a vertical wipe and sets the band width; transitionPosY does the
     * same for horizontal wipes.
     */
    private static int transitionPosX;
    private static int transitionPosY;
    /**
     * While true, run only repaints every 50 ms; stateTimer, updateState and enemy updates all
     * wait for the wipe to end.
     */
    private static boolean transitionRunning;
    public static String levelName;
    public static char[] levelChars;
    /**
     * State that finishTransition enters once a closing wipe from startTransition covers the
     * screen.
     */
    private static byte transitionTarget;
    public static boolean levelLoaded;
    public static int nextLevelArg;
    /**
     * Bit set changed by unlockFlag and clearFlag; bit n stands for index n.
     */
    public static long flagBitsA;
    public static int levelTicks;
    /**
     * Read by hasFlag.
     */
    public static long flagBitsE;
    /**
     * setFlag and clearFlagHigh keep indexes below 61 here and the rest in flagBitsC, shifted down
     * by 61.
     */
    private static long flagBitsB;
    private static long flagBitsC;
    /**
     * Set and cleared by setFlagLow and clearFlagLow, tested by isFlagNotSet.
     */
    public static long flagBitsD;
    public static int textScroll;
    private static int textCount;
    private static int textVisible;
    private static String[] textLines;
    /**
     * Top-left corner of the cursor cell in map pixels, moved in 32-px steps; towers are placed at
     * and found by this position.
     */
    public static int cursorDefaultX;
    public static int cursorDefaultY;
    /**
     * The same cursor in screen pixels after the view offset; the cursor box and the menus are
     * drawn from these.
     */
    private static int cursorX2;
    private static int cursorY2;
    /**
     * Top-left corner for drawCursorImage, set by setCursor.
     */
    private static int cursorBoxX;
    private static int cursorBoxY;
    /**
     * Counts 0 to 7 for the cursor pulse and advances only while the cursor sits on free ground.
     */
    private static int cursorBlinkTick;
    public static boolean altSpawnPath;
    /**
     * True during the short break after a wave is cleared. updateWaveTimer counts breakTicks and
     * places the next wave at 18.
     */
    private static boolean betweenWaves;
    /**
     * Kind of hero skill: 0 and 3 let the player pick a route for the hero to walk, 1 starts the
     * timed strike and 2 the effect sequence at once.
     */
    public static int skillType;
    /**
     * Stage of the sequence skill: 0 intro animation, 1 effects, 2 closing animation, 3 finish.
     */
    private static int sequenceStep;
    /**
     * Vertical shift of a skill effect once it moves to its second action.
     */
    private static int spawnOffsetY;
    /**
     * Area the sequence skill scatters its effects over; x runs from 10 up to 310.
     */
    private static int spawnMinX;
    private static int spawnMinY;
    private static int spawnMaxX;
    private static int spawnMaxY;
    /**
     * New generators each time a sequence skill starts: randomA picks positions, randomB start
     * delays.
     */
    private static Random randomA;
    private static Random randomB;
    /**
     * Frames since the current skill started; drawSkillStrike and drawSequenceEffects time their
     * stages by it.
     */
    public static int skillTick;
    /**
     * Length of the strike skill in frames, about 2.9 s at 50 ms a frame.
     */
    public static int skillDuration;
    /**
     * Frame counter of the route choice, cycling 1 to 150: the first 75 frames show route A, the
     * next 75 route B.
     */
    public int routeTick;
    /**
     * Set by handleRouteInput on confirm; drawRoute then sends the hero along the route shown at
     * that moment.
     */
    public static boolean routeReady;
    /**
     * True while the player picks a route. drawBattle then draws the routes, and updateBattleFrame
     * sends keys to the route handlers.
     */
    public static boolean routeSelecting;
    /**
     * Route being shown or walked; checkRouteDone steps the hero along it.
     */
    public static int[] routeFrame;
    /**
     * Keeps a cleared level from resetting the loading bar and saving more than once; loading
     * frame 20 clears it.
     */
    public static boolean levelSaved;
    /**
     * Makes checkWaveEnd count a cleared wave once, although it runs every frame until the next
     * wave is placed.
     */
    private static boolean waveAdvanced;
    /**
     * Set by resetWave; the next updateWaveTimer restarts the delay clock.
     */
    public static boolean waveReset;
    /**
     * Start, last reading and length of the delay before a wave's enemies start walking.
     */
    private static long waveStart;
    private static long waveNow;
    private static long waveDelay;
    /**
     * Frames spent in the break between waves.
     */
    private static int breakTicks;
    /**
     * Next enemy slot to release, 0 to 12.
     */
    private static int spawnIndex;
    /**
     * Time of the last enemy release; stays 0 until the wave delay first passes.
     */
    private static long lastSpawnTime;
    private static long spawnNow;
    /**
     * Raised once a second by updateSpawnTimer and used up when an enemy is released.
     */
    private static boolean spawnReady;
    /**
     * True while the wave still has enemies to release; cleared when spawnIndex reaches 12.
     */
    public static boolean spawning;
    /**
     * Highlighted menu entry: 0 to 5 in the build menu, 0 (upgrade) or 1 (sell) in the tower menu.
     */
    public static int menuCursor;
    /**
     * True when the cursor cell holds a tower, so the open menu is the upgrade and sell menu.
     */
    public static boolean towerSelected;
    /**
     * Index into GameData.towers of the tower under the cursor, valid while towerSelected is set.
     */
    public static int selectedTower;
    /**
     * Enemy health bar: 18 px wide, 3 px high, 64 px above the sprite's reference point.
     */
    private static int barHeight;
    private static int barWidth;
    private static int barOffsetY;
    /**
     * True when the hero skill can be used; false for 90 s after each use.
     */
    private static boolean timerActive;
    /**
     * Milliseconds since cooldownStart while cooling; the skill gauge shows it in seconds.
     */
    private static long timerElapsed;
    private static long cooldownStart;
    /**
     * Panel message shown by drawTowerPanel: 0 skill not ready, 1 locked item, 2 not enough gold,
     * 4 castle hit with red border. Each start method sets it, so a newer message replaces an
     * older one.
     */
    public static int panelMode;
    /**
     * Each panel message runs on its own countdown, which its draw method lowers once per frame
     * before hiding the message.
     */
    private static boolean flashActive;
    private static int flashTimer;
    private static boolean warnActive;
    private static int warnTimer;
    public static boolean noticeVisible;
    public static int noticeTimer;
    public static String noticeText;
    private static boolean blinkActive;
    private static int blinkTimer;
    private static int blinkDir;
    private static boolean riseActive;
    private static int riseTimer;
    private static boolean slideActive;
    private static int slideTimer;
    private static int slideKind;
    /**
     * True while the build or tower menu is open; the cursor box is hidden and keys go to the menu
     * handlers.
     */
    public static boolean towerMenuOpen;
    /**
     * Counts battle draws, wrapping from 299 to 0.
     */
    public static int gameFrame;
    /**
     * Battle sub-screen: 0 play, 1 victory, 2 defeat, 3 revive offer, 4 guide. drawGame draws its
     * overlay and updateBattle reads keys for it.
     */
    public static int gamePhase;
    /**
     * Last phase set by the castle and wave checks, so that each of them switches phase only once.
     */
    public static int lastPhase;
    public static boolean resultFlag;
    /**
     * Battle frames since a held direction key last acted.
     */
    public static int moveTick;
    private static int moveDelay;
    /**
     * Set on frames where a held direction key must wait; updateBattleFrame then skips every
     * handler except the final fire clear.
     */
    public static boolean moveBlocked;
    public static boolean skipFlag;
    private static String[] storyLines;
    private static String pauseLabel;
    private static int storyLineCount;
    private static boolean storyPaused;
    private static Image endImage;
    private static byte unlockCount;
    private static byte extraCount;
    private static int unlockBits;
    /**
     * Two rows of ten bytes, all -1 at start; loading reads entry 9 of row menuGridRow to choose
     * the first title selection.
     */
    public static byte[][] menuGrid;
    /**
     * Handle for whichever store is being read or written; each method opens and closes it.
     */
    private static RecordStore recordStore;
    /**
     * Set after an SMS payment result so that handlePurchaseInput ignores keys for one frame.
     */
    public boolean skipNextInput = false;

    static {
        String[] retryOptions = {"Th\u1eed l\u1ea1i", "Tr\u1edf l\u1ea1i Menu Ch\u00ednh"};
        titleText = null;
        secondText = null;
        splashDone = true;
        hasSplash = false;
        loadStep = 0;
        titleColor = 16777215;
        menuItemCount = 0;
        menuSelection = 0;
        bannerWidth = 0;
        animDivisor = 3;
        byte[] comboA = {1, 2, 0};
        byte[] comboB = {1, 2, 0};
        byte[] comboC = {2, 1, 0};
        byte[] comboD = {0, 1, 2};
        comboInput = new int[9];
        menuGridRow = 0;
        menuLineOffset = 0;
        menuPageCount = 0;
        lineVisible = 0;
        menuLineCount = 0;
        selectedMap = 0;
        levelId = 0;
        transitionDrawing = false;
        introPending = false;
        battlePending = false;
        pendingAction = -1;
        transitionRunning = false;
        levelName = null;
        levelChars = null;
        levelLoaded = false;
        nextLevelArg = -1;
        flagBitsA = 0L;
        levelTicks = 0;
        flagBitsE = 0L;
        flagBitsB = 0L;
        flagBitsC = 0L;
        flagBitsD = 0L;
        textScroll = 0;
        textCount = 0;
        textVisible = 0;
        textLines = null;
        cursorBoxX = 0;
        cursorBoxY = 0;
        cursorBlinkTick = 0;
        altSpawnPath = false;
        betweenWaves = false;
        spawnOffsetY = 270;
        spawnMinX = 10;
        spawnMinY = 0;
        spawnMaxX = 310;
        // 240 − 270 = −30. drawSequenceStart uses it to lay skill effects out in rows of five,
        // each row 6 px higher than the one before.
        spawnMaxY = 240 - spawnOffsetY;
        skillDuration = 58;
        int[] waveSizes = {1, 1, 1, 2, 2, 3, 1, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
        levelSaved = false;
        waveAdvanced = false;
        breakTicks = 0;
        spawnIndex = 0;
        barHeight = 3;
        barWidth = 18;
        barOffsetY = 64;
        blinkDir = 1;
        resultFlag = false;
        moveTick = 0;
        moveDelay = 2;
        moveBlocked = false;
        skipFlag = false;
        storyLines = null;
        pauseLabel = null;
        storyLineCount = 0;
        storyPaused = false;
        endImage = null;
        unlockCount = 0;
        extraCount = 0;
        unlockBits = 0;
        menuGrid = new byte[][]{
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    }

    /**
     * Stops the loop before it starts if canCreateMessage returns true, then creates the buffer.
     * loadConfig also picks the first state, -1 or 1, through setState.
     */
    public GameCanvas() {
        if (canCreateMessage()) {
            stopGame();
        }
        createBuffer();
        loadConfig();
    }

    /**
     * Runs when the canvas is hidden: it silences sound, remembers the state and shows the pause
     * screen -5. It does nothing once the loop has stopped, or on the shop outside battle, which
     * stays up while the payment screen covers it.
     */
    public final void hideNotify() {
        if (!running) {
            return;
        }
        if (gameState == -2 && !inGame) {
            return;
        }
        GameData.stopSound();
        // A state of -5 is not stored, so hiding twice still returns to the state from before the
        // first hide.
        if (gameState != -5) {
            this.savedState = gameState;
        }
        setState(-5);
        paused = true;
    }

    /**
     * Unpauses the loop and drops keys that were down while the canvas was covered.
     */
    public final void showNotify() {
        paused = false;
        clearKeys();
    }

    /**
     * Switches screen, restarts stateTimer and runs the new state's entry work. States 9 and 10
     * return before clearKeys, so keys held as a battle starts still count; every other state
     * starts with no keys.
     */
    public static void setState(int newState) {
        if (previousState != gameState) {
            previousState = gameState;
        }
        gameState = newState;
        stateTimer = 0;
        switch (gameState) {
            case -1:
            case 21: {
                initLoadingState();
                break;
            }
            case 1: {
                loadMenuImages();
                break;
            }
            case 4: {
                enterTitleMenu();
                break;
            }
            case 5: {
                initHelpText();
                break;
            }
            case 6: {
                initScrollText();
                break;
            }
            case 7: {
                pickLoadingTip();
                break;
            }
            case 9: {
                return;
            }
            case 10: {
                return;
            }
            case 13: {
                handleUnused();
                break;
            }
            case 14: {
                handleUnused2();
                break;
            }
            case 15: {
                initScrollEnd();
                break;
            }
            case 25: {
                GameScreen.releaseMenuBackground();
                GameScreen.loadLevelSelectImages();
                break;
            }
            case 30: {
                GameScreen.unlockHero(GameScreen.bossSpawned);
                break;
            }
        }
        clearKeys();
    }

    private static void stopGame() {
        GameData.stopSound();
        running = false;
    }

    /**
     * Game loop, one 50 ms frame per pass. stateTimer rises, slowed enemies recover in states 8 to
     * 10, the screen is painted (which in battle also moves the game on), keys are handled, and
     * the thread sleeps for what is left of the frame. When running turns false the loop ends and
     * the MIDlet is destroyed.
     */
    public final void run() {
        if (splashDone) {
            System.getProperty("wireless.messaging.sms.smsc");
        }
        while (running) {
            // While hidden the thread only yields, so stateTimer and all timers based on frames
            // stand still.
            if (paused) {
                Thread.yield();
            } else {
                // During a wipe only the picture advances; no state logic runs until
                // drawTransition ends the wipe.
                if (transitionRunning) {
                    sleepMillis(50);
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    ++stateTimer;
                    long frameEnd = System.currentTimeMillis() + 50L;
                    switch (gameState) {
                        case 8:
                        case 9:
                        case 10: {
                            Enemy.updateAnimations();
                            break;
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                    this.updateState();
                    // Sleeps only when painting and updating took under 50 ms; slower frames
                    // follow each other without a pause.
                    if (frameEnd > System.currentTimeMillis()) {
                        sleepMillis((int) (frameEnd - System.currentTimeMillis()));
                    }
                }
            }
        }
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Sleeps for the given time; an interruption is ignored.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Runs the frame's input and logic for gameState. Nothing runs while a TextRenderer message or
     * dialog is up, so those hold the screen beneath them.
     */
    private void updateState() {
        if (TextRenderer.messageShowing || TextRenderer.dialogShowing) {
            return;
        }
        switch (gameState) {
            case -5: {
                // 196640 is the left soft key, fire or '5' (bits 131072, 65536 and 32 in
                // mapKeyCode).
                if (consumeKey(196640)) {
                    // No menu sound when returning to state -2 or -4.
                    if (this.savedState != -2 && this.savedState != -4) {
                        GameData.playSound(GameData.menuSound);
                    }
                    setState(this.savedState);
                    clearKeys();
                }
                break;
            }
            case -2: {
                this.handlePurchaseInput();
                break;
            }
            case -1: {
                handleSplashInput();
                break;
            }
            case 1: {
                GameData.update();
                this.handleLoadingInput();
                break;
            }
            case 3: {
                handleSettingsInput();
                break;
            }
            case 4: {
                this.handleTitleMenuInput();
                break;
            }
            case 5: {
                handleHelpTextInput();
                break;
            }
            case 6: {
                handleScrollInput();
                break;
            }
            case 7: {
                this.updateStateMachine();
                break;
            }
            case 8:
            case 11:
            case 13:
            case 19: {
                break;
            }
            case 9: {
                Enemy.update();
                break;
            }
            case 10: {
                this.updateBattle();
                break;
            }
            case 12: {
                handleSkillInput();
                break;
            }
            case 14: {
                handleExitInputAlt();
                break;
            }
            case 15: {
                handleScrollKeyInput();
                break;
            }
            case 18: {
                this.handleItemInput();
                break;
            }
            case 20: {
                GameScreen.handleMainMenuInput();
                break;
            }
            case 21: {
                waitForTimeout();
                break;
            }
            case 25: {
                GameScreen.handleLevelSelectInput();
                break;
            }
            case 30: {
                GameScreen.handleNewHeroInput();
                break;
            }
            case 93: {
                handleExitInput();
                break;
            }
        }
    }

    /**
     * State 21 stops the game after 20 frames, about one second.
     */
    private static void waitForTimeout() {
        if (stateTimer > 20) {
            stopGame();
        }
    }

    /**
     * Item screen keys. Down or '8' moves to a lower slot and up or '2' to a higher one, clamped
     * to 0 and slotCount − 1, and each move redraws the icons. Confirm picks the slot's item, and
     * the right soft key wipes back to battle.
     */
    private void handleItemInput() {
        if (Enemy.itemScreenActive) {
            ++frameCounter;
            if (frameCounter > 15) {
                frameCounter = 0;
            }
            if (consumeKey(33024)) {
                Enemy.selectedSlot = ((Enemy.selectedSlot - 1 < 0) ? 0 : (Enemy.selectedSlot - 1));
                drawTowerSlots();
            } else if (consumeKey(16388)) {
                Enemy.selectedSlot = ((Enemy.selectedSlot + 1 > Enemy.slotCount - 1) ? (Enemy.slotCount - 1) : (Enemy.selectedSlot + 1));
                drawTowerSlots();
            } else if (consumeKey(196640)) {
                Enemy.selectSlot(TextRenderer.slotOrder[Enemy.selectedSlot]);
            } else if (consumeKey(262144)) {
                beginTransition((byte) 10);
                Enemy.closeItemScreen();
            }
        }
    }

    /**
     * Places each slot's icon at screen (160, 160) plus that item's offset. Icon frames come in
     * pairs per item and the selected slot uses the odd one: item 2 uses frame 4, or 5 when
     * selected.
     */
    private static void drawTowerSlots() {
        for (int i = 0; i < Enemy.slotCount; ++i) {
            if (i == Enemy.selectedSlot) {
                GameData.towerIcons[TextRenderer.slotOrder[i]].place(Camera.getX() + 160 + TextRenderer.slotOffsets[TextRenderer.slotOrder[i]][0], Camera.getY() + 160 + TextRenderer.slotOffsets[TextRenderer.slotOrder[i]][1], (byte) ((TextRenderer.slotOrder[i] << 1) + 1));
            } else {
                GameData.towerIcons[TextRenderer.slotOrder[i]].place(Camera.getX() + 160 + TextRenderer.slotOffsets[TextRenderer.slotOrder[i]][0], Camera.getY() + 160 + TextRenderer.slotOffsets[TextRenderer.slotOrder[i]][1], (byte) (TextRenderer.slotOrder[i] << 1));
            }
        }
    }

    /**
     * The buffer has the fixed 320×240 size that all drawing code assumes.
     */
    private static void createBuffer() {
        bufferImage = Image.createImage(320, 240);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Redraws the whole current screen into the buffer on each paint and then copies it out. In
     * battle drawScreen also runs the game step, so each paint is one step.
     */
    public final void paint(Graphics graphics) {
        this.drawScreen(bufferGraphics);
        if (useAltImage) {
            graphics.drawImage(altImage, 0, 0, 0);
        } else {
            graphics.drawImage(bufferImage, 0, 0, 0);
        }
    }

    /**
     * Anchor 17 is top plus horizontal centre, 36 bottom-left and 40 bottom-right, so the two
     * labels sit in the lower corners.
     */
    private static void drawExitConfirm(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        TextRenderer.drawString(graphics, "Tho\u00e1t kh\u1ecfi Tr\u00f2 Ch\u01a1i?", 160, 120, 17, 16777215);
        TextRenderer.drawString(graphics, "Ok", 0, 240, 36, 16777215);
        TextRenderer.drawString(graphics, "Kh\u00f4ng", 320, 240, 40, 16777215);
    }

    /**
     * Confirm goes to state 21, which stops the game shortly after; the right soft key returns to
     * the title menu. isKeyHeld does not clear keys, so each branch clears them itself.
     */
    private static void handleExitInput() {
        if (isKeyHeld(196640)) {
            setState(21);
            clearKeys();
        } else if (isKeyHeld(262144)) {
            setState(4);
            clearKeys();
        }
    }

    /**
     * Draws the screen for gameState, then the layers shared by all screens in a fixed order:
     * overlay, messages, wipe bands and the Hud last, so the bands cover the screen but not the
     * Hud.
     */
    private void drawScreen(Graphics graphics) {
        switch (gameState) {
            case -5: {
                TextRenderer.fillScreen(graphics, 0);
                TextRenderer.drawString(graphics, "T\u1ea1m d\u1eebng Tr\u00f2 ch\u01a1i", 160, 120, 33, 16777215);
                TextRenderer.drawString(graphics, "\u1ea4n ph\u00edm x\u00e1c nh\u1eadn", 160, 238, 33, 16777215);
                break;
            }
            case -2: {
                this.drawPurchaseScreen(graphics);
                break;
            }
            case -1: {
                drawSplashScreen(graphics);
                break;
            }
            case 1: {
                this.drawIntroScreen(graphics);
                break;
            }
            case 3: {
                drawSettings(graphics);
                break;
            }
            case 4: {
                drawTitleMenu(graphics);
                break;
            }
            case 5: {
                drawHelpText(graphics);
                break;
            }
            case 6: {
                drawScrollText(graphics);
                break;
            }
            case 7: {
                this.drawLoadingScreen(graphics);
                break;
            }
            case 10: {
                this.drawGame(graphics);
                break;
            }
            case 15: {
                drawScrollEnd(graphics);
                break;
            }
            case 18: {
                TextRenderer.drawItemScreen(graphics);
                break;
            }
            case 20: {
                GameScreen.drawMainMenu(graphics);
                break;
            }
            case 25: {
                GameScreen.drawLevelSelect(graphics);
                break;
            }
            case 30: {
                GameScreen.drawNewHero(graphics);
                break;
            }
            case 93: {
                drawExitConfirm(graphics);
                break;
            }
        }
        TextRenderer.drawOverlay(graphics);
        TextRenderer.drawMessages(graphics);
        this.drawTransition(graphics);
        Hud.draw(graphics);
    }

    /**
     * Unmapped key codes give 0 and leave the mask as it was.
     */
    public final void keyPressed(int key) {
        keyMask |= mapKeyCode(key);
    }

    public final void keyReleased(int key) {
        keyMask &= ~mapKeyCode(key);
    }

    /**
     * True when any bit of mask is held, so one call can accept several keys.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keyMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Like isKeyHeld, but a hit clears every held key, not only those in mask. A press therefore
     * acts once, and any other key down at the same time is dropped too.
     */
    public static boolean consumeKey(int mask) {
        boolean pressed;
        if (pressed = ((keyMask & mask) != 0)) {
            clearKeys();
        }
        return pressed;
    }

    public static void clearKeys() {
        keyMask = 0;
    }

    /**
     * Turns a key code into one bit. Negative codes are the device's direction, fire and soft
     * keys; each digit shares its bit with one letter, so keypad and keyboard behave alike.
     * Handlers test sums of bits, e.g. 4112 = 4096 + 16 for left or '4'.
     */
    private static int mapKeyCode(int key) {
        switch (key) {
            case -1:
                return 16384;  // UP
            case -2:
                return 32768;  // DOWN
            case -3:
                return 4096;   // LEFT
            case -4:
                return 8192;   // RIGHT
            case -5:
                return 65536;  // FIRE
            case -6:
                return 131072; // LEFT_SOFT
            case -7:
                return 262144; // RIGHT_SOFT
            case 48:        // '0'
            case 109:       // 'm'
                return 1;
            case 49:        // '1'
            case 114:       // 'r'
                return 2;
            case 50:        // '2'
            case 116:       // 't'
                return 4;
            case 51:        // '3'
            case 121:       // 'y'
                return 8;
            case 52:        // '4'
            case 102:       // 'f'
                return 16;
            case 53:        // '5'
            case 103:       // 'g'
                return 32;
            case 54:        // '6'
            case 104:       // 'h'
                return 64;
            case 55:        // '7'
            case 118:       // 'v'
                return 128;
            case 56:        // '8'
            case 98:        // 'b'
                return 256;
            case 57:        // '9'
            case 110:       // 'n'
                return 512;
            case 35:        // '#'
            case 106:       // 'j'
                return 1024;
            case 42:        // '*'
            case 117:       // 'u'
                return 2048;
            default:
                return 0;
        }
    }

    /**
     * Reads /config.hy field by field, so the reads must match the file's layout: player name, a
     * skipped string, two link strings, a skipped int, a flag choosing the first state, a skipped
     * byte and optional SMS settings. An IOException stops the reading; fields not yet reached
     * keep their defaults, and if it comes before the flag no first state is set here.
     */
    private static void loadConfig() {
        DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/config.hy"));
        try {
            playerName = dis.readUTF();
            if (playerName.equals("70")) {
                titleColor = -16775409;
            }
            dis.readUTF();
            secondText = dis.readUTF();
            // A non-empty string adds the title entry with code 5, which opens it as a link.
            if (!secondText.equals("")) {
                hasSecondText = true;
            }
            titleText = dis.readUTF();
            // Likewise a non-empty titleText adds title entry 7; hasTitleMusic only records that
            // it is present.
            if (!titleText.equals("")) {
                hasTitleMusic = true;
            }
            dis.readInt();
            // True starts with the splash screen -1, which passes to state 1 after five frames.
            if (dis.readBoolean()) {
                setState(-1);
            } else {
                setState(1);
            }
            dis.readByte();
            hasSmsConfig = dis.readBoolean();
            if (hasSmsConfig) {
                smsNumber = dis.readUTF();
                smsText = dis.readUTF();
                dis.readUTF().toCharArray();
            }
            dis.close();
        } catch (IOException exception) {
        }
    }

    private static void loadSaveAndInit() {
        loadSaveData();
    }

    private static boolean canCreateMessage() {
        try {
            ((MessageConnection) null).send(null);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True for an item byte of -100 or below. applyPurchase writes -100 for items that are kept
     * for good.
     */
    private static boolean isItemMaxed(int index) {
        if (saveData[index] < -99) {
            return true;
        }
        return false;
    }

    /**
     * While splashDone is set, index 1 returns false and opens the shop for item 0 unless that
     * item is owned; every other case returns true.
     */
    public static boolean checkSound(int index) {
        if (splashDone) {
            if (index == 1) {
                if (isItemMaxed(0)) {
                    return true;
                }
                enterSubState(-1, true);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Opens a shop. A negative subState −k offers only item k − 1 and hands it straight to the
     * payment screen through showPurchaseText, so -3 offers item 2. A subState of 1 opens the
     * battle list of items 7, 2, 3, 4, 5 and 6. Other values keep the previous purchaseList and
     * inGame. showShop decides whether the screen switches to state -2.
     */
    public static void enterSubState(int subState, boolean showShop) {
        targetState = subState;
        if (gameState != -2) {
            returnState = gameState;
        }
        selectedItemIndex = 0;
        menuSelectFlag = 0;

        switch (targetState) {
            case -8: {
                purchaseList = new byte[]{7};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -7: {
                purchaseList = new byte[]{6};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -6: {
                purchaseList = new byte[]{5};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -5: {
                purchaseList = new byte[]{4};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -4: {
                purchaseList = new byte[]{3};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -3: {
                purchaseList = new byte[]{2};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -2: {
                purchaseList = new byte[]{1};
                inGame = false;
                showPurchaseText();
                break;
            }
            case -1: {
                purchaseList = new byte[]{0};
                inGame = false;
                showPurchaseText();
                break;
            }
            case 1: {
                purchaseList = new byte[]{7, 2, 3, 4, 5, 6};
                inGame = true;
                break;
            }
        }

        // Sound is stopped only for shops outside battle.
        if (!inGame) {
            GameData.stopSound();
        }
        purchaseCount = purchaseList.length;
        // At most four entries are listed at once, so the six battle items give visibleCount 4.
        if (purchaseCount > 4) {
            visibleCount = 4;
        } else {
            visibleCount = purchaseCount;
        }
        if (showShop) {
            setState(-2);
        }
    }

    /**
     * In battle GameScreen draws the shop, with the guide on top on guide screens 5 and 9. Outside
     * battle menuSelectFlag picks the view: -3 failed, -2 bought, -1 waiting, 0 item text.
     */
    private void drawPurchaseScreen(Graphics graphics) {
        if (inGame) {
            GameScreen.drawShop(graphics);
            if (gamePhase == 4 &&
                    (GameScreen.screenId == 5 || GameScreen.screenId == 9)) {
                GameScreen.drawGuide(graphics);
            }
            return;
        }

        switch (menuSelectFlag) {
            case -3: {
                TextRenderer.fillScreen(graphics, 0);
                drawPurchaseMessage(graphics, "Mua th\u1ea5t b\u1ea1i!", "Mua l\u1ea1i?");
                TextRenderer.drawSoftKeys(graphics, "Ok", "Kh\u00f4ng", 65280);
                break;
            }
            case -2: {
                TextRenderer.fillScreen(graphics, 0);
                drawPurchaseMessage(graphics, "Mua th\u00e0nh c\u00f4ng!", "\u0110\u00e3 l\u01b0u");
                TextRenderer.drawSoftKeys(graphics, "OK", "", 15526577);
                break;
            }
            case -1: {
                if (canAffordRequirement()) {
                    drawPurchaseMessage(graphics, "Vui l\u00f2ng \u0111\u1ee3i", "");
                } else {
                    drawPurchaseMessage(graphics, "Vui l\u00f2ng \u0111\u1ee3i", "");
                }
                break;
            }
            case 0: {
                TextRenderer.fillScreen(graphics, 0);
                drawShopList(graphics);
                break;
            }
        }
    }

    private static void drawPurchaseMessage(Graphics graphics, String line1, String line2) {
        TextRenderer.drawString(graphics, line1, 160, 68, 17, 15526577);
        TextRenderer.drawString(graphics, line2, 160, 93, 17, 16711680);
    }

    /**
     * True when requiredGold is positive and the SMS total in saveData[14] has reached it. sendSms
     * then reports success without sending, and getPurchaseStock returns 0.
     */
    private static boolean canAffordRequirement() {
        if (requiredGold <= 0) {
            return false;
        }
        if (saveData[14] >= requiredGold) {
            return true;
        }
        return false;
    }

    /**
     * Lists the item text unless the item is owned, in which case two lines say it cannot be
     * bought again. Rows sit fontHeight + 2 px apart from the top, and the scroll bar shows only
     * when shopScrollable is positive.
     */
    private static void drawShopList(Graphics graphics) {
        if (getPurchaseStock() != 0) {
            for (int i = 0; i < shopVisibleCount; ++i) {
                TextRenderer.drawString(graphics, shopNames[i + shopScroll], 160, (i + 1) * (TextUtil.fontHeight + 2), 17, 15526577);
            }
            if (shopScrollable > 0) {
                TextRenderer.drawScrollBar(graphics, 305, TextUtil.fontHeight + 2, shopVisibleCount * (TextUtil.fontHeight + 2), shopNames.length - shopVisibleCount + 1, scrollOffset);
            }
        } else if (!isItemMaxed(purchaseList[selectedItemIndex])) {
            for (int i = 0; i < shopVisibleCount; ++i) {
                TextRenderer.drawString(graphics, shopNames[i + shopScroll], 160, (i + 1) * (TextUtil.fontHeight + 2), 17, 15526577);
            }
            if (shopScrollable > 0) {
                TextRenderer.drawScrollBar(graphics, 305, TextUtil.fontHeight + 2, shopVisibleCount * (TextUtil.fontHeight + 2), shopNames.length - shopVisibleCount + 1, scrollOffset);
            }
        } else {
            TextRenderer.drawString(graphics, alreadyOwnedText, 160, 98, 17, 14335812);
            TextRenderer.drawString(graphics, cannotRebuyText, 160, 122, 17, 14335812);
        }
        TextRenderer.drawSoftKeys(graphics, "OK", "Tr\u1edf L\u1ea1i", 16777215);
    }

    /**
     * Returns 0 when the requirement is met, when the item byte is negative, or when its unit
     * count is not positive. Otherwise it returns the item count modulo its unit count, which is 0
     * with unit counts of 1: 3 % 1 = 0.
     */
    private static int getPurchaseStock() {
        if (canAffordRequirement()) {
            return 0;
        }
        if (saveData[purchaseList[selectedItemIndex]] < 0) {
            return 0;
        }
        if (unitCounts[purchaseList[selectedItemIndex]] <= 0) {
            return 0;
        }
        return saveData[purchaseList[selectedItemIndex]] % unitCounts[purchaseList[selectedItemIndex]];
    }

    /**
     * Shop keys. Outside battle, menuSelectFlag -2 waits for confirm to leave, -1 sends the SMS
     * and 0 scrolls the list. After -3 and 0 the soft keys below also act: left pays again, right
     * goes back.
     */
    private void handlePurchaseInput() {
        // Ignores keys for one frame after updateSmsPay sets the flag.
        if (this.skipNextInput) {
            this.skipNextInput = false;
            return;
        }

        if (inGame) {
            if (gamePhase == 4 && (GameScreen.screenId == 5 || GameScreen.screenId == 9)) {
                GameScreen.updateGuide();
            } else {
                GameScreen.handleShopInput();
            }
            return;
        }

        switch (menuSelectFlag) {
            case -3: {
                break;
            }
            case -2: {
                if (consumeKey(196640)) {
                    scrollOffset = 0;
                    // After a success, single-item shops opened from a menu (items 0 and 1) return
                    // to the saved state and the battle shop stays in battle. Other items go to
                    // GameScreen.savedKeyState, or back into battle when that is -2.
                    switch (targetState) {
                        case -2:
                        case -1: {
                            setState(returnState);
                            break;
                        }
                        case 1: {
                            inGame = true;
                            break;
                        }
                        default: {
                            if (GameScreen.savedKeyState == -2) {
                                inGame = true;
                            } else {
                                setState(GameScreen.savedKeyState);
                            }
                            break;
                        }
                    }
                    GameData.playSound(GameData.menuSound);
                    // Progress is not saved while the cheat is on.
                    if (!GameData.cheatEnabled) {
                        saveProgress();
                    }
                    clearKeys();
                }
                return;
            }
            case -1: {
                this.confirmPurchase();
                return;
            }
            case 0: {
                // Scrolls only when the item is not owned and the list can scroll. scrollOffset
                // and shopScroll move together and stay between 0 and shopNames.length −
                // shopVisibleCount.
                if (!isItemMaxed(purchaseList[selectedItemIndex]) && shopScrollable > 0) {
                    if (consumeKey(16388)) {
                        if (shopVisibleCount > 1) {
                            --scrollOffset;
                            --shopScroll;
                            if (scrollOffset <= 0) {
                                scrollOffset = 0;
                                shopScroll = 0;
                                if (shopScroll < 0) {
                                    shopScroll = 0;
                                }
                            }
                        }
                    } else if (consumeKey(33024) && shopVisibleCount > 1) {
                        ++scrollOffset;
                        ++shopScroll;
                        if (scrollOffset > shopNames.length - shopVisibleCount) {
                            scrollOffset = shopNames.length - shopVisibleCount;
                            shopScroll = (byte) (shopNames.length - shopVisibleCount);
                        }
                    }
                }
                break;
            }
            default: {
                return;
            }
        }

        // The left soft key brings the payment screen back for the item unless it is owned.
        if (consumeKey(131072)) {
            if (saveData[purchaseList[selectedItemIndex]] != -100) {
                String smsAddress = "10086";
                boolean showConfirm = false;
                payCanvas.paySms(showConfirm, (int) purchaseList[selectedItemIndex], itemNames[purchaseList[selectedItemIndex]], itemDescription,
                        (int) smsCosts[purchaseList[selectedItemIndex]], 15526577, 5127726, '\n', smsCodes[purchaseList[selectedItemIndex]], "27",
                        false, smsAddress);
                Display.getDisplay(Midlet.instance).setCurrent(payCanvas);
            }
            clearKeys();
        } else if (consumeKey(262144)) {
            scrollOffset = 0;
            shopScroll = 0;
            // Back: from item 1 (the revive offer) the game wipes to the title menu, item 0
            // returns to the title menu and restarts music when the volume is on, and the battle
            // shop resumes play.
            switch (targetState) {
                case -2: {
                    gamePhase = 0;
                    GameData.battlePaused = false;
                    startTransition((byte) 4);
                    GameData.playSound(GameData.menuSound);
                    return;
                }
                case -1: {
                    setState(4);
                    if (GameData.volume != 0) {
                        GameData.resumeMusic();
                    }
                    GameData.playSound((byte) 0);
                    break;
                }
                case 1: {
                    inGame = true;
                    gamePhase = 0;
                    GameData.battlePaused = false;
                    GameData.playSound(GameData.menuSound);
                    return;
                }
                default: {
                    if (GameScreen.savedKeyState == -2) {
                        inGame = true;
                    } else {
                        setState(GameScreen.savedKeyState);
                    }
                    GameData.playSound(GameData.menuSound);
                    break;
                }
            }
            clearKeys();
        }
    }

    /**
     * Records a paid purchase. It adds the item's SMS cost to saveData[14] and raises the item's
     * count; since getPurchaseStock then returns 0, it grants the item and shows the success view.
     * Most items are set to -100 so they show as owned, while items 1 and 2 stay buyable. The
     * purchase record is written every time, the progress record unless the cheat is on.
     */
    private static void applyPurchase() {
        System.out.println("adadasd");
        // Keeps the byte in range: the largest cost is 4, and 123 + 4 = 127 is the byte maximum.
        if (saveData[14] < 124) {
            saveData[14] += smsCosts[purchaseList[selectedItemIndex]];
        }
        saveData[purchaseList[selectedItemIndex]]++;
        if (getPurchaseStock() != 0) {
            scrollOffset = 0;
            menuSelectFlag = 0;
            showPurchaseText();
        } else {
            // Item 0 unlocks the full game and wipes to loading level 1.
            if (purchaseList[selectedItemIndex] == 0) {
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.fullVersion = true;
                levelId = 1;
                selectedMap = 1;
                startTransition((byte) 7);
            } else if (purchaseList[selectedItemIndex] == 1) {
                saveData[purchaseList[selectedItemIndex]] = 0;
                GameData.castleHp = 20;
                GameScreen.targetGold = GameData.castleHp;
                GameData.addGold(500);
                gamePhase = 0;
                GameData.battlePaused = false;
            } else if (purchaseList[selectedItemIndex] == 2) {
                // Item 2 adds 2000 to the saved gold, and its byte keeps counting.
                GameData.setSavedGold(GameData.getSavedGold() + 2000);
                GameData.addGold(0);
            } else if (purchaseList[selectedItemIndex] == 3) {
                // Item 3 sets the wall upgrade and adds 10 castle points when the castle has 10 or
                // fewer: 7 becomes 17, 12 stays 12.
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.wallUpgrade = true;
                if (GameData.castleHp <= 10) {
                    GameData.castleHp = 10 + GameData.castleHp;
                }
            } else if (purchaseList[selectedItemIndex] == 4) {
                // Item 4 unlocks the fire soldier and opens the new hero screen (state 30).
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.fireSoldierUnlocked = true;
                GameScreen.bossSpawned = true;
                setState(30);
            } else if (purchaseList[selectedItemIndex] == 5) {
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.heroSkillUnlocked = true;
            } else if (purchaseList[selectedItemIndex] == 6) {
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.doubleGold = true;
            } else if (purchaseList[selectedItemIndex] == 7) {
                // bundle: gold plus the wall, fire soldier and hero skill items
                saveData[purchaseList[selectedItemIndex]] = -100;
                GameData.setSavedGold(GameData.getSavedGold() + 2000);
                GameData.addGold(0);
                GameData.wallUpgrade = true;
                GameData.fireSoldierUnlocked = true;
                GameData.heroSkillUnlocked = true;
                if (GameData.castleHp <= 10) {
                    GameData.castleHp = 10 + GameData.castleHp;
                }
                // After the bundle, item 2 counts as owned only once saved gold has reached 96000.
                if (GameData.getSavedGold() >= 96000) {
                    saveData[2] = -100;
                } else {
                    saveData[2] = 0;
                }
                if (GameData.wallUpgrade) {
                    saveData[3] = -100;
                }
                if (GameData.fireSoldierUnlocked) {
                    saveData[4] = -100;
                }
                if (GameData.heroSkillUnlocked) {
                    saveData[5] = -100;
                }
            }
            menuSelectFlag = -2;
        }
        // The purchase bytes are written even when the cheat blocks the progress save.
        savePurchaseData();
        if (!GameData.cheatEnabled) {
            saveProgress();
        }
    }

    /**
     * Runs while menuSelectFlag is -1. It sends the SMS and applies the purchase on success,
     * otherwise it shows the failure view; either way the flag leaves -1, so it runs once.
     */
    private void confirmPurchase() {
        this.smsPending = true;
        boolean sent = this.sendSms(smsNumber, smsText);
        if (!sent || !this.smsPending) {
            menuSelectFlag = -3;
            return;
        }
        applyPurchase();
    }

    /**
     * Sets the item's description, then shows the payment screen. For an owned item the list view
     * 0 shows the owned message instead.
     */
    private static void showPurchaseText() {
        shopScroll = 0;
        switch (purchaseList[selectedItemIndex]) {
            case 0:
                itemDescription = "\u3010Tam Qu\u1ed1c t\u1ee9 \u0111\u1ea1i chi\u1ebfn d\u1ecbch,16 \u0111\u1ea1i t\u01b0\u1edbng\u3011\uff0c\u0111\u00e1o l\u0129nh Th\u1ee5c qu\u1ed1c v\u00f5 t\u01b0\u1edbng\uff0cTh\u1ec3 nghi\u1ec7m thinh th\u1ea7n chi\u1ebfn\uff0ckh\u00f4ng th\u1ec3 b\u1ecf qua\uff01";
                break;
            case 1:
                itemDescription = "Kh\u00e1n th\u00e0nh b\u1ea1i!Nh\u00e2n sinh H\u1ea3o!Th\u00e0nh ch\u00ednh kh\u00f4i ph\u1ee5c 20 \u0111i\u1ec3m!T\u0103ng 500 v\u00e0ng,Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i.";
                break;
            case 2:
                itemDescription = "L\u1eadp t\u1ee9c nh\u1eadn 1500 V\u00e0ng,T\u1eb7ng th\u00eam 500 v\u00e0ng.";
                break;
            case 3:
                itemDescription = "T\u01b0\u1eddng cao! V\u00e1ch d\u1ea7y!T\u0103ng 10 \u0111i\u1ec3m ph\u00f2ng ng\u1ef1 cho th\u00e0nh.";
                break;
            case 4:
                itemDescription = "Thi\u00ean binh th\u1ea7n t\u01b0\u1edbng!Chi\u00eau m\u1ed9 H\u1ecfa Binh si\u00eau s\u00e1t binh";
                break;
            case 5:
                itemDescription = "V\u00f5 T\u01b0\u1edbng - v\u1ea1n phu b\u1ea5t \u0111\u1ecbch.M\u1edf k\u1ef9 n\u0103ng v\u00f5 t\u01b0\u1edbng.d\u00f9ng k\u1ef9 n\u0103ng si\u00eau c\u01b0\u1eddng t\u1ea5n c\u00f4ng k\u1ebb \u0111\u1ecbch.";
                break;
            case 6:
                itemDescription = "Song B\u1ed9i kim b\u1ea3o,nh\u00e2n \u0111\u00f4i ti\u1ec1n nh\u1eadn \u0111\u01b0\u1ee3c!";
                break;
            case 7:
                itemDescription = "L\u1eadp t\u1ee9c \u0111\u1ea1t \u0111\u01b0\u1ee3c\u3010Kim Th\u00e1p\u3011\u3001\u3010H\u1ecfa Binh\u3011\u3001\u3010Binh Th\u1ea3o\u3011\u3001\u3010V\u00f5 T\u01b0\u1edbng\u3011!";
                break;
            default:
                itemDescription = "";
                break;
        }

        if (saveData[purchaseList[selectedItemIndex]] != -100) {
            String smsAddress = "10086";
            boolean showConfirm = false;
            payCanvas.paySms(showConfirm, (int) purchaseList[selectedItemIndex], itemNames[purchaseList[selectedItemIndex]], itemDescription,
                    (int) smsCosts[purchaseList[selectedItemIndex]], 15526577, 5127726, '\n', smsCodes[purchaseList[selectedItemIndex]], "27",
                    false, smsAddress);
            Display.getDisplay(Midlet.instance).setCurrent(payCanvas);
        } else {
            menuSelectFlag = 0;
        }
    }

    private synchronized boolean sendSms(String number, String text) {
        if (canAffordRequirement()) {
            this.smsPending = true;
            return true;
        }
        String address = new StringBuffer().append("sms://").append(number).toString();
        boolean success;
        try {
            MessageConnection msgConn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) msgConn.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(text);
            msgConn.send(msg);
            this.smsPending = true;
            msgConn.close();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        showNotify();
        return success;
    }

    /**
     * Builds the title menu codes: start (0) first, exit (8) last, settings and help entries 2, 3
     * and 4 between, and entries 7 and 5 only when their link strings are present. With only
     * secondText set the menu is 0, 5, 2, 3, 4, 8. It also arms the sound prompt (hasSplash) for
     * state 3 and loads the purchase record.
     */
    private static void initMenuItems() {
        hasSplash = true;
        if (splashDone) {
            loadSaveAndInit();
        }
        if (hasTitleMusic && hasSecondText) {
            menuItems = new byte[]{0, 7, 5, 2, 3, 4, 8};
        } else if (hasTitleMusic) {
            menuItems = new byte[]{0, 7, 2, 3, 4, 8};
        } else if (hasSecondText) {
            menuItems = new byte[]{0, 5, 2, 3, 4, 8};
        } else {
            menuItems = new byte[]{0, 2, 3, 4, 8};
        }
        menuItemCount = (byte) menuItems.length;
    }

    /**
     * Entry of state 1: loads the logos and the sound prompt images and restarts the startup
     * steps.
     */
    private static void loadMenuImages() {
        loadStep = 0;
        GameData.splashLogo = GameData.loadImage("/l/l1");
        GameData.loadingLogo = GameData.loadImage("/l/l");
        splashImage = GameData.loadUiImage("/u/sf1");
        splashOverlay = GameData.loadUiImage("/u/sf2");
    }

    /**
     * Startup screen: the logo centred (anchor 3, horizontal and vertical centre) in step 0, the
     * loading text in step 1. Step 2 draws nothing, so the buffer keeps the previous picture for
     * that frame.
     */
    private void drawIntroScreen(Graphics graphics) {
        switch (loadStep) {
            case 0: {
                TextRenderer.fillScreen(graphics, 0);
                TextRenderer.drawImageAnchored(graphics, GameData.loadingLogo, 0, 160, 120, 3);
                return;
            }
            case 1: {
                TextRenderer.fillScreen(graphics, 0);
                drawLoadingText(graphics, 16777215);
                return;
            }
        }
    }

    /**
     * Step 0 holds the logo for five frames and step 1 the loading text until frame 10. Step 2
     * loads shared images, the menu, game data and saved progress (skipped after a reset request
     * or while the cheat is on), then opens state 3.
     */
    private void handleLoadingInput() {
        switch (loadStep) {
            case 0: {
                String providerCode = "54";
                // A new PayCanvas is made on each frame of step 0; the last one stays in
                // payCanvas.
                payCanvas = new PayCanvas(Midlet.instance, this, providerCode, playerName, "01", "APP_ID", 320, 240, false, true);
                if (stateTimer > 5) {
                    loadStep = 1;
                }
                break;
            }
            case 1: {
                if (stateTimer > 10) {
                    loadStep = 2;
                }
                break;
            }
            case 2: {
                GameData.splashLogo = null;
                GameData.loadingLogo = null;
                GameScreen.loadCommonImages();
                initLoadingImages();
                initMenuItems();
                GameData.initData();
                if (GameData.resetRequested) {
                    GameData.resetData();
                } else if (!GameData.cheatEnabled) {
                    loadRecord("tower1");
                }
                GameData.dialogImage = GameData.loadUiImage("/u/d");
                menuSelection = 0;
                initLevelAssets();
                // Entry 9 of the current grid row sets the first title selection: -1 gives 0, any
                // other value 1.
                if (menuGrid[menuGridRow][9] == -1) {
                    menuSelection = 0;
                } else {
                    menuSelection = 1;
                }
                setState(3);
                break;
            }
        }
    }

    private static void initLoadingState() {
        GameData.splashLogo = GameData.loadImage("/l/l1");
        loadStep = 0;
    }

    private static void drawSplashScreen(Graphics graphics) {
        TextRenderer.fillScreen(graphics, titleColor);
        TextRenderer.drawImageAnchored(graphics, GameData.splashLogo, 0, 160, 120, 3);
    }

    /**
     * The splash lasts five frames, then the startup screen follows.
     */
    private static void handleSplashInput() {
        if (stateTimer > 5) {
            setState(1);
        }
    }

    /**
     * State 3 is the first-run sound prompt while hasSplash is set, and the volume screen
     * afterwards.
     */
    private static void drawSettings(Graphics graphics) {
        if (hasSplash) {
            TextRenderer.fillScreen(graphics, 0);
            TextRenderer.drawImageAnchored(graphics, splashImage, 0, 160, 120, 33);
            TextRenderer.drawRegion(graphics, splashOverlay, 0, 0, 29, 25, 0, 2, 213);
            TextRenderer.drawRegion(graphics, splashOverlay, 29, 0, 28, 25, 0, 290, 213);
        } else {
            GameScreen.drawBackground(graphics);
            GameScreen.drawBobbingFrame(graphics, GameScreen.hillImage, 9, 8, (320 - GameScreen.hillImage.getWidth()) / 2, GameScreen.hillImage.getHeight() / 9, 20);
            TextRenderer.drawMenuFrame(graphics, true, false);
            GameScreen.drawVolume(graphics);
        }
    }

    /**
     * In the prompt, confirm starts with volume 4 and the right soft key with 0; both go to the
     * title menu and drop the prompt images. Later, right or '6' and left or '4' change the volume
     * within 0 to 8, and confirm returns to menuReturnState.
     */
    private static void handleSettingsInput() {
        if (hasSplash) {
            if (consumeKey(196640)) {
                GameData.volume = 4;
                GameData.playSound((byte) 0);
                setState(4);
                hasSplash = false;
                splashImage = null;
                splashOverlay = null;
            } else if (consumeKey(262144)) {
                GameData.volume = 0;
                GameData.playSound((byte) 0);
                setState(4);
                hasSplash = false;
                splashImage = null;
                splashOverlay = null;
            }
        } else if (consumeKey(196640)) {
            setState(menuReturnState);
        } else if (consumeKey(8256)) {
            if (GameData.volume < 8) {
                ++GameData.volume;
                GameData.playSound(GameData.menuSound);
            }
        } else if (consumeKey(4112)) {
            if (GameData.volume > 0) {
                --GameData.volume;
                GameData.playSound(GameData.menuSound);
            }
        }
    }

    /**
     * Loads the title art and starts the Hud that drawTitleMenu draws over the menu; the banner
     * width is measured only on the first call.
     */
    private static void initLevelAssets() {
        levelImage = GameData.loadUiImage("/l/a");
        GameData.loadUiImage("/u/m");
        if (bannerWidth == 0) {
            bannerWidth = (short) GameScreen.mainMenuImage.getWidth();
        }
        Hud.start(15);
    }

    private static void endLevel() {
        levelImage = null;
        Hud.stop();
    }

    /**
     * Entry of state 4: restarts the title animation, loads the title assets and background, and
     * frees the result, main menu and level select images. Tutorial images are freed only while
     * the tutorial is unfinished.
     */
    private static void enterTitleMenu() {
        levelAnim = 0;
        menuSelection = 0;
        initLevelAssets();
        GameScreen.loadMenuBackground();
        GameScreen.releaseResultImages();
        GameScreen.releaseMainMenuImages();
        GameScreen.releaseLevelSelectImages();
        if (!GameData.tutorialDone) {
            GameScreen.releaseTutorialImages();
        }
    }

    /**
     * The banner strip holds nine rows of equal height, and the row of the selected code is cut
     * out and centred at y 200. With code 8 and a 270-px strip the rows are 30 px, so the cut
     * starts at 8 × 270 / 9 = 240. The arrows switch every 8 frames.
     */
    private static void drawTitleMenu(Graphics graphics) {
        drawTitleMenuBackground(graphics, levelAnim / animDivisor);
        TextRenderer.drawRegion(graphics, GameScreen.mainMenuImage, 0, menuItems[menuSelection] * GameScreen.mainMenuImage.getHeight() / 9, bannerWidth, GameScreen.mainMenuImage.getHeight() / 9, 0, 160 - (bannerWidth >> 1), 200);
        TextRenderer.drawSelectionArrows(graphics, 107, 195, bannerWidth, (stateTimer >> 3) % 2, false);
        Hud.drawBackground(graphics);
        ++levelAnim;
    }

    /**
     * frame is not used; the background is one still image.
     */
    private static void drawTitleMenuBackground(Graphics graphics, int frame) {
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(GameScreen.deskImage, 0, 0, 20);
    }

    /**
     * Compares the digit just stored at comboIndex with the same position of GameData.cheatCode: a
     * match moves on, a miss starts over at 0.
     */
    private void checkCombo() {
        if (comboIndex < 9) {
            if (GameData.cheatCode[comboIndex] != comboInput[comboIndex]) {
                comboIndex = 0;
            } else {
                ++comboIndex;
            }
        }
    }

    /**
     * Stores the held digit key as 0 to 9 and checks it, and nine matches in a row turn the cheat
     * on. Keys are read here without being cleared, so a digit held across several frames is
     * checked on each of them.
     */
    private void readComboKeys() {
        if (isKeyHeld(1)) {
            comboInput[comboIndex] = 0;
            checkCombo();
        } else if (isKeyHeld(2)) {
            comboInput[comboIndex] = 1;
            checkCombo();
        } else if (isKeyHeld(4)) {
            comboInput[comboIndex] = 2;
            checkCombo();
        } else if (isKeyHeld(8)) {
            comboInput[comboIndex] = 3;
            checkCombo();
        } else if (isKeyHeld(16)) {
            comboInput[comboIndex] = 4;
            checkCombo();
        } else if (isKeyHeld(32)) {
            comboInput[comboIndex] = 5;
            checkCombo();
        } else if (isKeyHeld(64)) {
            comboInput[comboIndex] = 6;
            checkCombo();
        } else if (isKeyHeld(128)) {
            comboInput[comboIndex] = 7;
            checkCombo();
        } else if (isKeyHeld(256)) {
            comboInput[comboIndex] = 8;
            checkCombo();
        } else if (isKeyHeld(512)) {
            comboInput[comboIndex] = 9;
            checkCombo();
        }

        if (comboIndex >= 9) {
            GameData.cheatEnabled = true;
        }
    }

    /**
     * Left or '4' and right or '6' step through the entries with wrap-around, and confirm runs the
     * entry's action. While the cheat is on, applyCheat runs here on every frame.
     */
    private void handleTitleMenuInput() {
        if (!GameData.cheatEnabled) {
            this.readComboKeys();
        }
        if (isKeyHeld(4112)) {
            --menuSelection;
            if (menuSelection < 0) {
                menuSelection = (byte) (menuItemCount - 1);
            }
            clearKeys();
        } else if (isKeyHeld(8256)) {
            ++menuSelection;
            if (menuSelection > menuItemCount - 1) {
                menuSelection = 0;
            }
            clearKeys();
        } else if (isKeyHeld(196640)) {
            switch (menuItems[menuSelection]) {
                case 0: {
                    // Start: a wipe leads to the level select (state 25), and pendingAction 0
                    // tells the loading steps that the player came from the title.
                    pendingAction = 0;
                    startTransition((byte) 25);
                    break;
                }
                case 2: {
                    menuReturnState = 4;
                    setState(3);
                    break;
                }
                case 3:
                case 4: {
                    menuReturnState = 4;
                    setState(5);
                    break;
                }
                case 5: {
                    openUrl(secondText);
                    break;
                }
                case 7: {
                    openUrl(titleText);
                    break;
                }
                case 8: {
                    setState(93);
                    break;
                }
            }
            clearKeys();
        }
        if (GameData.cheatEnabled) {
            GameData.applyCheat();
        }
    }

    /**
     * Marks the story as done and frees its text.
     */
    private static void resetPendingAction() {
        pendingAction = -100;
        storyLines = null;
        pauseLabel = null;
        storyPaused = false;
        Hud.stop();
    }

    /**
     * Entry of state 6: wraps the story text to lines of up to 156 px and starts the Hud behind
     * it.
     */
    private static void initScrollText() {
        pendingAction = -1;
        Camera.reset();
        storyLines = TextUtil.wrapText("&", 156);
        storyLineCount = storyLines.length;
        pauseLabel = "T\u1ea1m d\u1eebng";
        storyPaused = false;
        Hud.start(10);
    }

    /**
     * Lines sit 25 px apart and rise one pixel for every two counts of stateTimer; each line is
     * drawn only while inside the panel, and the first one is indented. Soft key labels appear
     * after ten frames.
     */
    private static void drawScrollText(Graphics graphics) {
        TextRenderer.fillScreen(graphics, 0);
        if (stateTimer >= 20) {
            Hud.drawBackground(graphics);
        }
        TextRenderer.drawPanel(graphics, 72, 18 + TextUtil.lineHeight, 176, 204 - 2 * TextUtil.lineHeight);
        for (int i = 0; i < storyLineCount; ++i) {
            if (i * 25 - (stateTimer >> 1) < 0 && (i + 1) * 25 - (stateTimer >> 1) > TextUtil.lineHeight - 204) {
                if (i == 0) {
                    TextRenderer.drawText(graphics, storyLines[i], 72 + (TextUtil.indent << 1) + 10, 222 + i * 25 - (stateTimer >> 1) - TextUtil.lineHeight, 20, 15526577, 0);
                } else {
                    TextRenderer.drawText(graphics, storyLines[i], 82, 222 + i * 25 - (stateTimer >> 1) - TextUtil.lineHeight, 20, 15526577, 0);
                }
            }
        }
        if (stateTimer >= 10) {
            TextRenderer.drawSoftKeys(graphics, "B\u1ecfQua", "", 16777215);
            TextRenderer.drawSoftKeys(graphics, "", pauseLabel, 16777215);
        }
    }

    /**
     * Works on top of run's own stateTimer increment. Unpaused adds one more, so the text rises a
     * pixel per frame; paused takes one away, so the text stands still. The left soft key skips to
     * loading, the right one toggles pause.
     */
    private static void handleScrollInput() {
        if (storyPaused) {
            pauseLabel = "Ti\u1ebfp t\u1ee5c";
            --stateTimer;
        } else {
            pauseLabel = "T\u1ea1m d\u1eebng";
            ++stateTimer;
        }
        if (stateTimer >= 10) {
            if (consumeKey(131072)) {
                startTransition((byte) 7);
            }
            if (consumeKey(262144)) {
                storyPaused = !storyPaused;
            }
        }
        // Ends once the whole text (25 px per line) and the panel height have passed.
        if (stateTimer >> 1 > storyLineCount * 25 + 204 - 2 * TextUtil.lineHeight) {
            startTransition((byte) 7);
        }
    }

    /**
     * Hands url to the platform and stops the game; if the request throws, the game keeps running
     * with sound stopped.
     */
    private static void openUrl(String url) {
        try {
            GameData.stopSound();
            Midlet.instance.platformRequest(url);
            stopGame();
        } catch (Exception exception) {
        }
    }

    /**
     * Wraps the help (code 3) or about (code 4) text to 146 px and works out scrolling with six
     * lines visible. menuPageCount is the number of start positions: 10 lines give 5, offsets 0 to
     * 4, while 4 lines give one page showing all 4.
     */
    private static void initHelpText() {
        menuLineOffset = 0;
        switch (menuItems[menuSelection]) {
            case 3: {
                menuLines = TextUtil.wrapText(TextUtil.helpText, 146);
                helpPage = 0;
                break;
            }
            case 4: {
                menuLines = TextUtil.wrapText(TextUtil.aboutText, 146);
                helpPage = 1;
                break;
            }
        }
        menuLineCount = menuLines.length - 6 + 1;
        if (menuLineCount > 0) {
            menuPageCount = menuLineCount;
            lineVisible = 6;
        } else {
            menuPageCount = 1;
            lineVisible = menuLines.length;
        }
    }

    /**
     * Lines sit 24 px apart from y 53; the page arrows go in both bottom corners.
     */
    private static void drawHelpText(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawBobbingFrame(graphics, GameScreen.hillImage, 9, 6 + helpPage, (320 - GameScreen.hillImage.getWidth()) / 2, GameScreen.hillImage.getHeight() / 9, 20);
        TextRenderer.drawScrollBar(graphics, 228, 43, 149, menuPageCount, menuLineOffset);
        TextRenderer.drawHelpFrame(graphics);
        for (int i = 0; i < lineVisible; ++i) {
            TextRenderer.drawString(graphics, menuLines[i + menuLineOffset], 82, 53 + i * 24, 20, 15526577);
        }
        GameScreen.drawFrame(graphics, GameScreen.pageArrowImage, 6, 0, -8, 240 - GameScreen.pageArrowImage.getHeight() / 6 / 4 + 0, 36);
        GameScreen.drawFrame(graphics, GameScreen.pageArrowImage, 6, 1, 328, 240 - GameScreen.pageArrowImage.getHeight() / 6 / 4 + 0, 40);
    }

    /**
     * Up or '2' and down or '8' scroll within 0 to menuPageCount − 1. Fire, '5' or either soft key
     * (458784) goes back and frees the lines.
     */
    private static void handleHelpTextInput() {
        if (isKeyHeld(16388)) {
            if (menuLineOffset > 0) {
                --menuLineOffset;
            }
            clearKeys();
        } else if (isKeyHeld(33024)) {
            if (menuLineOffset < menuPageCount - 1) {
                ++menuLineOffset;
            }
            clearKeys();
        } else if (consumeKey(458784)) {
            setState(menuReturnState);
            menuLines = null;
            clearKeys();
        }
    }

    /**
     * Entry of state 7: picks a random tip and keeps its characters in levelChars for the loading
     * screen.
     */
    private static void pickLoadingTip() {
        levelName = TextUtil.getTip(RandomUtil.nextInt(0, 24));
        levelChars = new char[levelName.length()];
        System.arraycopy(levelName.toCharArray(), 0, levelChars, 0, levelChars.length);
        transitionDrawing = false;
    }

    private static void initLoadingImages() {
        loadingSprite = GameData.createSprite(50);
        loadingSprite.setAction((byte) 1);
        loadingLeft = GameData.loadImage("/o/load1");
        loadingRight = GameData.loadImage("/o/load2");
    }

    /**
     * Puts the view at the map origin and the loading runner back at the left edge.
     */
    public static void resetLoading() {
        Camera.setX(0);
        Camera.setY(0);
        loadingSprite.setX(0);
        loadingSprite.setY(186);
    }

    /**
     * The bar fills as 320 × stateTimer / 20 px, full at frame 20 when the loading steps leave for
     * battle; frame 10 shows 160 px. The empty image is tiled across the whole width, then the
     * full image over the filled part only.
     */
    private static void drawLoadingBar(Graphics graphics) {
        loadingSprite.setX(320 * stateTimer / 20);
        loadingSprite.setY(186);
        loadingSprite.draw(graphics);
        graphics.setClip(0, 190, 320, loadingLeft.getHeight());
        for (int i = 0; i < 320 / loadingLeft.getWidth() + 1; ++i) {
            graphics.drawImage(loadingLeft, loadingLeft.getWidth() * i, 190, 20);
        }
        graphics.setClip(0, 190, 320 * stateTimer / 20, loadingRight.getHeight());
        for (int i = 0; i < 320 / loadingRight.getWidth() + 1; ++i) {
            graphics.drawImage(loadingRight, loadingRight.getWidth() * i, 190, 20);
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        drawTitleText(graphics);
        drawLoadingBar(graphics);
    }

    // loads the battle step by step, one step per frame of the loading screen
    private void updateStateMachine() {
        // stateTimer rises by one per frame, so each case runs once and frames without a case do
        // nothing: the map at 2, images at 8, enemy slots cleared at 14, resources at 15 to 18,
        // battle setup at 19, guides and the wipe into battle at 20.
        switch (stateTimer) {
            case 2: {
                betweenWaves = false;
                waveAdvanced = false;
                breakTicks = 0;
                GameData.stopSound();
                // The map comes first; the battle later reads its routes and tiles.
                Camera.loadMap();
                GameScreen.resetTransition();
                return;
            }
            case 3: {
                GameScreen.releaseLevelSelectImages();
                // Coming from the title, the title assets are freed here.
                if (pendingAction == 0) {
                    endLevel();
                    return;
                }
                if (!introPending && !battlePending) {
                    break;
                }
                GameData.stopSound();
                return;
            }
            case 8: {
                if (pendingAction == -1) {
                    resetPendingAction();
                }
                Enemy.loadImages();
                return;
            }
            case 10: {
                return;
            }
            case 12: {
                return;
            }
            case 14: {
                if (endImage != null) {
                    endImage = null;
                }
                Enemy.initSprites();
                return;
            }
            case 15: {
                GameData.loadMapResources();
                return;
            }
            case 16: {
                GameData.loadTowerResources();
                return;
            }
            case 17: {
                GameData.loadEnemyResources();
                return;
            }
            case 18: {
                GameData.loadEffectResources();
                return;
            }
            case 19: {
                // Enemy templates are copied before spawnWave, which copies them into the wave's
                // slots.
                resetPanelTimers();
                copyEnemyTemplates();
                // Fills the slots of the first wave (currentWave was set to 0 at frame 14); those
                // enemies wait until the spawn timer releases them.
                spawnWave(Balance.waves[levelId], GameData.currentWave);
                GameScreen.resetResultCounters();
                GameData.resetLevelData();
                resetCursor();
                initTowerImages();
                makeSkillReady();
                GameData.resetTowers();
                TextRenderer.resetMessages();
                GameScreen.loadResultImages();
                GameScreen.createHeroSprite();
                GameScreen.loadTutorialImages();
                GameScreen.loadMainMenuImages();
                if (!GameData.tutorialDone) {
                    GameScreen.releaseDialogImages();
                }
                GameData.prepareBattle();
                if (GameData.cheatEnabled) {
                    GameData.applyCheat();
                }
                if (!GameData.level2HintShown && levelId == 1) {
                    GameScreen.loadDialogImages();
                }
                if (!GameData.level4HintShown && levelId == 3) {
                    GameScreen.loadDialogImages();
                    return;
                }
                break;
            }
            // Starts the guides on the first play of levels 0, 1 and 3, plays sound 1 and opens
            // battle state 10 with an opening wipe.
            case 20: {
                levelSaved = false;
                if (!GameData.tutorialDone && levelId == 0) {
                    GameScreen.startGuide(-1);
                    GameScreen.waveHintShown = false;
                }
                if (!GameData.level2HintShown && levelId == 1) {
                    GameScreen.startGuide(16);
                }
                if (!GameData.level4HintShown && levelId == 3) {
                    GameScreen.startGuide(17);
                }
                GameData.playSound((byte) 1);
                beginTransition((byte) 10);
                break;
            }
        }
    }

    private static void initTowerImages() {
        loadBattleImages();
    }

    /**
     * Builds an image of img's size filled with one ARGB colour, alpha kept.
     */
    private static Image createSolidImage(Image img, int color) {
        int width = img.getWidth();
        int height = img.getHeight();
        int size;
        int[] rgb = new int[size = width * height];
        for (int i = 0; i < size; ++i) {
            rgb[i] = color;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Integer.MIN_VALUE is 0x80000000, black at alpha 128, so the result is a half-transparent
     * black image of img's size.
     */
    private static Image fillImage(Image img) {
        Graphics g;
        (g = img.getGraphics()).setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return createSolidImage(img, Integer.MIN_VALUE);
    }

    /**
     * Loads the battle images; the 32×32 overlay matches one grid cell.
     */
    private static void loadBattleImages() {
        overlayImage = Image.createImage(32, 32);
        overlayImage = fillImage(overlayImage);
        stopImage = GameData.loadImage("/o/stop");
        cursorCornerImage = GameData.loadImage("/o/kuang");
        hotImage = GameData.loadImage("/o/hot");
        shadowImage = GameData.loadImage("/o/shadow");
        notUsableImage = GameData.loadImage("/o/notuse");
        GameData.loadImage("/o/notbuy");
        bigFrameImage = GameData.loadImage("/o/bigkuang");
        sellImage = GameData.loadImage("/o/shop");
        upgradeImage = GameData.loadImage("/o/updata");
        upgradeDisabledImage = GameData.loadImage("/o/notuplv");
        maxLevelImage = GameData.loadImage("/o/max");
        fuImage = GameData.loadImage("/o/fu");
        arrowImage = GameData.loadImage("/o/gongjian");
        shellImage = GameData.loadImage("/o/paodan");
        shellImage2 = GameData.loadImage("/o/paodan1");
        GameData.loadImage("/o/shuiquan");
        GameData.loadImage("/o/yudi");
        towerIconImage = GameData.loadImage("/o/j2");
        towerIconDisabledImage = GameData.loadImage("/o/j3");
        effect01Image = GameData.loadImage("/o/f01");
        effect64Image = GameData.loadImage("/o/f64");
        effect80Image = GameData.loadImage("/o/f80");
        effect48Image = GameData.loadImage("/o/f48");
        effect144Image = GameData.loadImage("/o/f144_288");
        chooseImage = GameData.loadImage("/o/choseB");
    }

    /**
     * Draws a w×h window. With n ≥ 0 it shows cell n of a horizontal strip by shifting the image
     * left by w × n, so w 20 and n 3 draw at x − 60; with n < 0 the image is drawn at (x, y),
     * clipped to w×h.
     */
    private static void drawClipped(Graphics graphics, Image image, int x, int y, int w,
                                    int h, int anchor, int n) {
        if (n >= 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - w * n, y, anchor);
        } else {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Starts a closing wipe that ends in state target; ignored while another wipe runs. Vertical
     * wipes use 10 bands 32 px apart and horizontal ones 16 bands 15 px apart, each growing 2 px
     * per frame, so the screen is covered after 16 or 8 frames.
     */
    public static void startTransition(byte target) {
        if (!transitionRunning) {
            transitionRunning = true;
            transitionDrawing = true;
            transitionDir = RandomUtil.nextInt(0, 3);
            switch (transitionDir) {
                case 0:
                case 1: {
                    transitionCell = 10;
                    transitionCols = 320 / transitionCell;
                    transitionPosX = 0;
                    break;
                }
                case 2:
                case 3: {
                    transitionCell = 16;
                    transitionRows = 240 / transitionCell;
                    transitionPosY = 0;
                    break;
                }
            }
            transitionTarget = target;
        }
    }

    /**
     * Changes to state at once and plays an opening wipe over it, whose bands start nearly full
     * and shrink. Unlike startTransition it also restarts a wipe that is already running.
     */
    public static void beginTransition(byte state) {
        transitionRunning = true;
        transitionDir = RandomUtil.nextInt(0, 3);
        switch (transitionDir) {
            case 0:
            case 1: {
                transitionCell = 10;
                transitionCols = 320 / transitionCell;
                transitionPosX = 0;
                break;
            }
            case 2:
            case 3: {
                transitionCell = 16;
                transitionRows = 240 / transitionCell;
                transitionPosY = 0;
                break;
            }
        }
        setState(state);
    }

    /**
     * A closing wipe draws bands as wide as the position, then blacks out the screen and switches
     * state in finishTransition. An opening wipe draws bands of spacing minus position and ends
     * with endTransition.
     */
    private void drawTransition(Graphics graphics) {
        if (transitionRunning) {
            if (transitionDrawing) {
                switch (transitionDir) {
                    case 0:
                    case 1: {
                        if (transitionPosX < transitionCols) {
                            drawTransitionBands(graphics, transitionCell, transitionPosX += 2);
                        } else {
                            TextRenderer.fillScreen(graphics, 0);
                            finishTransition();
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (transitionPosY < transitionRows) {
                            drawTransitionBands(graphics, transitionCell, transitionPosY += 2);
                        } else {
                            TextRenderer.fillScreen(graphics, 0);
                            finishTransition();
                        }
                        break;
                    }
                }
            } else {
                switch (transitionDir) {
                    case 0:
                    case 1: {
                        if (transitionPosX < transitionCols) {
                            drawTransitionBands(graphics, transitionCell, transitionCols -
                                    (transitionPosX += 2));
                        } else {
                            endTransition();
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (transitionPosY < transitionRows) {
                            drawTransitionBands(graphics, transitionCell, transitionRows -
                                    (transitionPosY += 2));
                        } else {
                            endTransition();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws bandCount bands: direction 0 grows each band right from its left edge, 1 left from its
     * right edge, 2 up from its bottom edge and 3 down from its top edge. For direction 0 at size
     * 8 the bands cover x 0 to 8, 32 to 40 and so on up to 288 to 296.
     */
    private static void drawTransitionBands(Graphics graphics, int bandCount, int size) {
        switch (transitionDir) {
            case 0: {
                for (int i = 0; i < bandCount; ++i) {
                    TextRenderer.fillBand(graphics, i * transitionCols, 0, size, 240, 0);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < bandCount; ++j) {
                    TextRenderer.fillBand(graphics, (j + 1) * transitionCols - transitionPosX, 0, size, 240, 0);
                }
                break;
            }
            case 2: {
                for (int k = 0; k < bandCount; ++k) {
                    TextRenderer.fillBand(graphics, 0, (k + 1) * transitionRows - transitionPosY, 320, size, 0);
                }
                break;
            }
            case 3: {
                for (int l = 0; l < bandCount; ++l) {
                    TextRenderer.fillBand(graphics, 0, l * transitionRows, 320, size, 0);
                }
                break;
            }
        }
    }

    private static void endTransition() {
        transitionDrawing = false;
        transitionRunning = false;
        clearKeys();
    }

    /**
     * Loading screen text: the title centred at the top, then the tip wrapped to 310 px over at
     * most 10 lines, two lines down.
     */
    private static void drawTitleText(Graphics graphics) {
        TextRenderer.fillScreen(graphics, 0);
        TextRenderer.drawString(graphics, "Tam Qu\u1ed1c Ph\u00e2n Tranh 2", 160, 10, 17, 15526577);
        drawWrappedText(graphics, 5, TextUtil.lineHeight + TextUtil.lineHeight, levelChars, 0, 10, 310, 16777215, 20);
    }

    private static void finishTransition() {
        setState(transitionTarget);
        transitionDrawing = false;
        transitionRunning = false;
        clearKeys();
    }

    private static void drawLoadingText(Graphics graphics, int color) {
        TextRenderer.drawString(graphics, "\u0110ang T\u1ea3i", 260, 215, 40, color);
    }

    /**
     * Sets the level to load and nextLevelArg, then wipes to the loading screen.
     */
    public static void setLevelParams(int level, int arg) {
        levelId = (byte) level;
        nextLevelArg = arg;
        startTransition((byte) 7);
    }

    /**
     * Sets bit index of flagBitsA for any non-negative index. Indexes 1, 2, 3, 4 and 16 also count
     * as an unlock the first time; their bit in unlockBits keeps a repeat from counting again, and
     * each new unlock writes the settings record.
     */
    public static void unlockFlag(byte index) {
        if (index > -1) {
            flagBitsA |= (1L << index);
        }
        if ((index == 1 || index == 2 || index == 3 || index == 4 || index == 16) &&
                (unlockBits & (1 << index)) == 0) {
            unlockBits |= (1 << index);
            unlockCount++;
            saveSettings(false);
        }
    }

    public static void clearFlag(byte index) {
        if (index > -1) {
            flagBitsA &= ~(1L << index);
        }
    }

    /**
     * Splits indexes over two longs: 0 to 60 go to flagBitsB, 61 and above to flagBitsC at index −
     * 61, so index 63 is bit 2 of flagBitsC.
     */
    public static void setFlag(byte index) {
        if (index > -1) {
            if (index < 61) {
                flagBitsB |= (1L << index);
            } else {
                flagBitsC |= (1L << (index - 61));
            }
        }
    }

    public static void clearFlagHigh(byte index) {
        if (index > -1) {
            if (index < 61) {
                flagBitsB &= ~(1L << index);
            } else {
                flagBitsC &= ~(1L << (index - 61));
            }
        }
    }

    public static void setFlagLow(byte index) {
        if (index > -1) {
            flagBitsD |= (1L << index);
        }
    }

    public static void clearFlagLow(byte index) {
        if (index > -1) {
            flagBitsD &= ~(1L << index);
        }
    }

    public static boolean isFlagNotSet(byte index) {
        if ((flagBitsD & (1L << index)) == 0L) {
            return true;
        }
        return false;
    }

    public static boolean hasFlag(byte index) {
        if ((flagBitsE & (1L << index)) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the lines and shows at most six at a time, starting at the top.
     */
    public static void setTextLines(String[] text) {
        textScroll = 0;
        textLines = text;
        textCount = textLines.length;
        if (textCount > 6) {
            textVisible = 6;
        } else {
            textVisible = textCount;
        }
    }

    /**
     * Puts the cursor on map cell (96, 160) with the view at the origin, so map and screen
     * positions match.
     */
    private static void resetCursor() {
        cursorDefaultX = 96;
        cursorDefaultY = 160;
        cursorX2 = 96;
        cursorY2 = 160;
        Camera.setX(0);
        Camera.setY(0);
    }

    private static void setCursor(int x, int y) {
        cursorBoxX = x;
        cursorBoxY = y;
    }

    /**
     * Map to screen: subtracts the view's left edge.
     */
    private static int toLocalX(int screenX) {
        return screenX - Camera.getX();
    }

    private static int toLocalY(int screenY) {
        return screenY - Camera.getY();
    }

    private static void drawCursorImage(Image image, Graphics graphics) {
        graphics.setClip(cursorBoxX, cursorBoxY, image.getWidth(), image.getHeight());
        graphics.drawImage(image, cursorBoxX, cursorBoxY, 20);
    }

    /**
     * Draws the 32-px cursor as corner images at the cell's four corners, pushed 1 px outward on
     * four frames out of every eight. If the map cell under the cursor is not free ground, the
     * stop image is drawn instead and the pulse stands still. The check always uses the map
     * cursor's cell, also when the box marks a menu entry.
     */
    private static void drawCursorBox(Graphics graphics, int x, int y) {
        if (cursorBlinkTick % 8 == 0) {
            cursorBlinkTick = 0;
        }
        int expand = 0;
        int expandY = 0;
        if (cursorBlinkTick == 0 || cursorBlinkTick == 1 || cursorBlinkTick == 2 || cursorBlinkTick == 3) {
            expand = 1;
            expandY = 1;
        }
        graphics.setClip(x - expand, y - expandY, 32 + 2 * expand, 32 + 2 * expandY);
        if (!isCellOccupied(cursorDefaultX, cursorDefaultY)) {
            graphics.drawImage(cursorCornerImage, x - expand, y - expandY, 20);
            TextRenderer.drawRegion(graphics, cursorCornerImage, 0, 0, cursorCornerImage.getWidth(), cursorCornerImage.getHeight(), 8192, x + 32 - cursorCornerImage.getWidth() + expand, y - expandY);
            TextRenderer.drawRegion(graphics, cursorCornerImage, 0, 0, cursorCornerImage.getWidth(), cursorCornerImage.getHeight(), 24576, x + 32 - cursorCornerImage.getWidth() + expand, y + 32 - cursorCornerImage.getHeight() + expandY);
            TextRenderer.drawRegion(graphics, cursorCornerImage, 0, 0, cursorCornerImage.getWidth(), cursorCornerImage.getHeight(), 16384, x - expand, y + 32 - cursorCornerImage.getHeight() + expandY);
            ++cursorBlinkTick;
        } else {
            setCursor(x, y);
            drawCursorImage(stopImage, graphics);
        }
    }

    /**
     * Puts a new tower of towerType at the cursor. The first inactive slot below towerCount is
     * reused; otherwise the tower is added at towerCount, which then grows. Types 0, 3, 6, 9, 12
     * and 15 pick the six tower classes.
     */
    private static void spawnTower(Sprite animSprite, int towerType) {
        boolean reusedSlot = false;
        int i;
        for (i = 0; i < GameData.towerCount; ++i) {
            if (!GameData.towerActive[i]) {
                reusedSlot = true;
                break;
            }
        }

        if (reusedSlot) {
            switch (towerType) {
                case 0: {
                    GameData.towers[i] = new MeleeTower(towerType);
                    break;
                }
                case 3: {
                    GameData.towers[i] = new ArrowTower(towerType);
                    break;
                }
                case 6: {
                    GameData.towers[i] = new MagicTower(towerType);
                    break;
                }
                case 9: {
                    GameData.towers[i] = new SpearTower(towerType);
                    break;
                }
                case 12: {
                    GameData.towers[i] = new SiegeTower(towerType);
                    break;
                }
                case 15: {
                    GameData.towers[i] = new FireTower(towerType);
                    break;
                }
            }
            GameData.towerSprites[i] = Sprite.copy(animSprite);
            GameData.towerActive[i] = true;
            GameData.towerTypes[i] = towerType;
            GameData.towerPositions[i][0] = cursorDefaultX;
            GameData.towerPositions[i][1] = cursorDefaultY;
            GameData.towers[i].level = 0;
            GameData.towers[i].type = towerType;
        } else {
            switch (towerType) {
                case 0: {
                    GameData.towers[GameData.towerCount] = new MeleeTower(towerType);
                    break;
                }
                case 3: {
                    GameData.towers[GameData.towerCount] = new ArrowTower(towerType);
                    break;
                }
                case 6: {
                    GameData.towers[GameData.towerCount] = new MagicTower(towerType);
                    break;
                }
                case 9: {
                    GameData.towers[GameData.towerCount] = new SpearTower(towerType);
                    break;
                }
                case 12: {
                    GameData.towers[GameData.towerCount] = new SiegeTower(towerType);
                    break;
                }
                case 15: {
                    GameData.towers[GameData.towerCount] = new FireTower(towerType);
                    break;
                }
            }
            GameData.towerSprites[GameData.towerCount] = Sprite.copy(animSprite);
            GameData.towerActive[GameData.towerCount] = true;
            GameData.towerTypes[GameData.towerCount] = towerType;
            GameData.towerPositions[GameData.towerCount][0] = cursorDefaultX;
            GameData.towerPositions[GameData.towerCount][1] = cursorDefaultY;
            GameData.towers[GameData.towerCount].level = 0;
            GameData.towers[GameData.towerCount].type = towerType;
            ++GameData.towerCount;
        }
    }

    /**
     * Fills slot enemyCount with an enemy of enemyType and moves enemyCount on. Health grows by
     * 75% of the base per wave, truncated: base 14 at wave 3 gives 14 + (int) 31.5 = 45. The enemy
     * is alive but not moving, with its target at (−500, −500), until the spawn timer releases it.
     */
    private static void spawnEnemy(Sprite spriteSrc, int waveIndex, int enemyType) {
        GameData.enemies[GameData.enemyCount] = new Enemy(enemyType);
        GameData.enemySprites[GameData.enemyCount] = Sprite.copy(spriteSrc);
        int hp = GameData.enemies[GameData.enemyCount].baseHp + (int) (GameData.enemies[GameData.enemyCount].baseHp * 0.75 * waveIndex);
        GameData.enemyIds[GameData.enemyCount] = GameData.enemyCount;
        GameData.enemyHp[GameData.enemyCount] = hp;
        GameData.enemyMaxHp[GameData.enemyCount] = hp;
        GameData.enemySprites[GameData.enemyCount].type = enemyType;
        GameData.enemySprites[GameData.enemyCount].verticalDir = 0;
        GameData.enemyAlive[GameData.enemyCount] = true;
        GameData.enemyTargets[GameData.enemyCount][0] = -500;
        GameData.enemyTargets[GameData.enemyCount][1] = -500;
        GameData.enemyEffectSprites[GameData.enemyCount] = Sprite.copy(GameData.hitEffectSprite);
        GameData.enemyHit[GameData.enemyCount] = false;
        ++GameData.enemyCount;
        System.gc();
    }

    /**
     * waveData[waveId][t] is how many enemies of type t the wave has; they fill the slots from 0
     * in type order, so {2, 0, 1} puts type 0 in slots 0 and 1 and type 2 in slot 2. enemyCount
     * goes back to 0 afterwards, so the next wave also fills from slot 0.
     */
    private static void spawnWave(int[][] waveData, int waveId) {
        GameData.enemyCount = 0;
        for (int t = 0; t < waveData[waveId].length; ++t) {
            for (int h = 0; h < waveData[waveId][t]; ++h) {
                spawnEnemy(GameData.enemyTemplates[t], waveId, t);
            }
        }
        GameData.enemyCount = 0;
    }

    /**
     * Copies the sprite templates of enemy types 0 to 8 except type 4, starting at
     * enemyTemplateOffset.
     */
    private static void copyEnemyTemplates() {
        for (int p = 0; p < 9; ++p) {
            if (p != 4) {
                GameData.enemyTemplates[p] = Sprite.copy(GameData.spriteTemplates[GameData.enemyTemplateOffset + p]);
            }
        }
    }

    private static void updateHeroWalk() {
        checkRouteDone();
    }

    /**
     * Draws the sequence skill's current stage with the hero fixed at screen (160, 176). Each
     * stage moves sequenceStep on when it finishes, and stage 3 ends the skill.
     */
    public static void drawSkillSequence(Graphics graphics) {
        GameData.skillSprite.setX(160 + Camera.getX());
        GameData.skillSprite.setY(176 + Camera.getY());
        switch (sequenceStep) {
            case 0: {
                drawSequenceStart(graphics);
                break;
            }
            case 1: {
                drawSequenceEffects(graphics);
                break;
            }
            case 2: {
                drawSequenceEnd(graphics);
                break;
            }
            case 3: {
                endSkill();
                break;
            }
        }
    }

    /**
     * Plays the hero's first action to its last frame, then scatters the effects. Each effect gets
     * a start delay under 25 frames and a random x from 10 up to 310; effects go in rows of five,
     * y 0 to 5 for the first row, −6 to −1 for the next, and so on.
     */
    private static void drawSequenceStart(Graphics graphics) {
        if (GameData.skillSprite.frame != GameData.skillSprite.getFrameCount()) {
            GameData.skillSprite.draw(graphics);
            return;
        }
        randomA = new Random();
        randomB = new Random();
        GameData.skillSprite.frame = 0;
        GameData.skillSprite.setAction((byte) 1);
        for (int q = 0; q < GameData.skillEffectSprites.length; ++q) {
            int yOffset = (spawnMaxY - spawnMinY) / 5 * (q / 5);
            GameData.skillEffectDelays[q] = randomB.nextInt(25);
            GameData.skillEffectPositions[q * 2 + 0] = randomA.nextInt(spawnMaxX - spawnMinX) + spawnMinX;
            GameData.skillEffectPositions[q * 2 + 1] = randomA.nextInt((spawnMinY - spawnMaxY) / 5) + yOffset;
        }
        sequenceStep++;
    }

    /**
     * An effect starts once skillTick passes its delay. Action 0 plays in place; when it ends the
     * effect switches to action 1, drawn 270 px lower, and is no longer drawn when that action
     * ends.
     */
    private static void drawSkillEffects(Graphics graphics) {
        for (int i = 0; i < GameData.skillEffectSprites.length; ++i) {
            if (skillTick > GameData.skillEffectDelays[i]) {
                GameData.skillEffectSprites[i].setX(GameData.skillEffectPositions[i * 2] + Camera.getX());
                if (GameData.skillEffectSprites[i].action == 0) {
                    GameData.skillEffectSprites[i].setY(GameData.skillEffectPositions[i * 2 + 1] + Camera.getY());
                    if (GameData.skillEffectSprites[i].frame == GameData.skillEffectSprites[i].getFrameCount()) {
                        GameData.skillEffectSprites[i].setAction((byte) 1);
                    } else {
                        GameData.skillEffectSprites[i].draw(graphics);
                    }
                } else if (GameData.skillEffectSprites[i].action == 1) {
                    GameData.skillEffectSprites[i].setY(GameData.skillEffectPositions[i * 2 + 1] + spawnOffsetY + Camera.getY());
                    if (GameData.skillEffectSprites[i].frame != GameData.skillEffectSprites[i].getFrameCount()) {
                        GameData.skillEffectSprites[i].draw(graphics);
                    }
                }
            }
        }
    }

    /**
     * Plays the effects until skillTick passes 30, then starts the hero's closing action.
     */
    private static void drawSequenceEffects(Graphics graphics) {
        GameData.skillSprite.draw(graphics);
        drawSkillEffects(graphics);
        ++skillTick;
        if (skillTick > 30) {
            GameData.skillSprite.frame = 0;
            GameData.skillSprite.setAction((byte) 2);
            sequenceStep++;
        }
    }

    /**
     * Waits for the closing action's last frame, then moves to stage 3, where drawSkillSequence
     * ends the skill.
     */
    private static void drawSequenceEnd(Graphics graphics) {
        if (GameData.skillSprite.frame != GameData.skillSprite.getFrameCount()) {
            GameData.skillSprite.draw(graphics);
            return;
        }
        GameData.skillSprite.frame = 0;
        sequenceStep++;
    }

    /**
     * Timeline by skillTick with skillDuration 58: ticks 0 to 11 the hero drops from the top, from
     * 12 on the hero stays drawn, from 28 the waves play, and at 58 the skill ends and enemies
     * take damage.
     */
    public static void drawSkillStrike(Graphics graphics) {
        if (skillTick < skillDuration) {
            if (skillTick < 12) {
                drawStrikeDrop(graphics);
            }
            if (skillTick < skillDuration && skillTick >= 28) {
                drawStrikeWaves(graphics);
            }
            if (skillTick < skillDuration && skillTick >= 12) {
                drawStrikeHero(graphics);
            }
        }
        if (skillTick >= skillDuration) {
            endSkill();
        }
        ++skillTick;
    }

    /**
     * The hero falls 13 px per tick: tick 11 puts it 143 px below the view's top, the last drop
     * frame, where it switches to action 1.
     */
    private static void drawStrikeDrop(Graphics graphics) {
        int xPos = 160 + Camera.getX();
        int yPos = 13 * skillTick + Camera.getY();
        GameData.skillSprite.setX(xPos);
        GameData.skillSprite.setY(yPos);
        GameData.skillSprite.draw(graphics);
        if (skillTick == 11) {
            GameData.skillSprite.setAction((byte) 1);
        }
    }

    private static void drawStrikeHero(Graphics graphics) {
        GameData.skillSprite.draw(graphics);
    }

    /**
     * The three groups start at different ticks: the first at 28 at y 240, the second past 34 at y
     * 200, and the third past 40 at y 160, shifted 120 px left.
     */
    private static void drawStrikeWaves(Graphics graphics) {
        drawSpriteGroup(graphics, 0, 240, new Sprite[]{GameData.skillWaveSprites[0], GameData.skillWaveSprites[1]});
        if (skillTick > 40) {
            drawSpriteGroup(graphics, -120, 160, new Sprite[]{GameData.skillWaveSprites[2], GameData.skillWaveSprites[3], GameData.skillWaveSprites[4]});
        }
        if (skillTick > 34) {
            drawSpriteGroup(graphics, 0, 200, new Sprite[]{GameData.skillWaveSprites[5], GameData.skillWaveSprites[6]});
        }
    }

    /**
     * Draws up to three sprites 240 px apart from xOffset + 120. Each later sprite starts once the
     * one before has passed a sixth of the first sprite's frame count, and each stops being drawn
     * at its last frame.
     */
    private static void drawSpriteGroup(Graphics graphics, int xOffset, int yPos, Sprite[] sprites) {
        if (sprites[0].frame != sprites[0].getFrameCount()) {
            sprites[0].setX(xOffset + 120);
            sprites[0].setY(yPos);
            sprites[0].draw(graphics);
        }
        if (sprites[0].frame > sprites[0].getFrameCount() / 6 && sprites[1].frame != sprites[1].getFrameCount()) {
            sprites[1].setX(xOffset + 120 + 240);
            sprites[1].setY(yPos);
            sprites[1].draw(graphics);
        }
        if (sprites.length == 3 && sprites[1].frame > sprites[0].getFrameCount() / 6 &&
                sprites[2].frame != sprites[1].getFrameCount()) {
            sprites[2].setX(xOffset + 120 + 480);
            sprites[2].setY(yPos);
            sprites[2].draw(graphics);
        }
    }

    /**
     * Resets the sprites of the skill type, then every walking enemy is slowed and loses
     * skillDamageRate of its maximum health.
     */
    private static void endSkill() {
        if (skillType == 1) {
            resetStrikeSkill();
        } else if (skillType == 2) {
            resetSequenceSkill();
        }
        damageMovingEnemies();
    }

    /**
     * Puts the effects and the hero back on their first action and resumes the battle.
     */
    private static void resetSequenceSkill() {
        sequenceStep = 0;
        skillTick = 0;
        for (int n = 0; n < GameData.skillEffectSprites.length; ++n) {
            GameData.skillEffectSprites[n].frame = 0;
            GameData.skillEffectSprites[n].setAction((byte) 0);
            GameData.skillEffectSprites[n].frame = 0;
        }
        GameData.skillSprite.setAction((byte) 0);
        GameData.skillActive = false;
        GameData.battlePaused = false;
    }

    /**
     * Puts the wave sprites and the hero back on their first action and resumes the battle.
     */
    private static void resetStrikeSkill() {
        for (int n = 0; n < GameData.skillWaveSprites.length; ++n) {
            GameData.skillWaveSprites[n].setAction((byte) 0);
        }
        GameData.skillSprite.setAction((byte) 0);
        skillTick = 0;
        GameData.skillActive = false;
        GameData.battlePaused = false;
    }

    /**
     * Hits only enemies that have been released onto the map; enemies still waiting in their slots
     * are spared.
     */
    private static void damageMovingEnemies() {
        for (int i = 0; i < GameData.enemyHp.length; ++i) {
            if (GameData.enemyMoving[i]) {
                GameData.enemies[i].slowed = true;
                GameData.enemyHp[i] -= GameData.enemyMaxHp[i] * GameData.skillDamageRate;
            }
        }
    }

    /**
     * Hits walking enemies whose point (x, y − 8) lies inside a 96-px square centred on (hero x,
     * hero y − 16), taking skillDamageRate of their current health. With the hero at (200, 150), x
     * 153 to 247 and y 87 to 181 count, the bounds being strict.
     */
    public static void damageEnemiesInRange() {
        for (int p = 0; p < GameData.enemyHp.length; ++p) {
            if (GameData.enemyMoving[p]) {
                int rangeX = GameData.skillSprite.x - 48;
                int rangeY = GameData.skillSprite.y - 16 - 48;
                short enemyX = GameData.enemySprites[p].x;
                int enemyY = GameData.enemySprites[p].y - 8;
                if (enemyX > rangeX && enemyX < rangeX + 96 &&
                        enemyY > rangeY && enemyY < rangeY + 96) {
                    GameData.enemies[p].slowed = true;
                    GameData.enemyHp[p] -= GameData.enemyHp[p] * GameData.skillDamageRate;
                }
            }
        }
    }

    /**
     * Starts the hero at the route's last point, where enemies reach the castle, heading for the
     * point before it.
     */
    private void setPathTarget(Sprite sprite, int[] pathPoints) {
        sprite.pathIndex = pathPoints.length - 1;
        sprite.nextPathIndex = pathPoints.length - 2;
        moveSpriteTo(sprite, pathPoint(pathPoints[pathPoints.length - 1]));
    }

    /**
     * Moves the hero one point back along the route. When the next index would reach 0, both
     * become 0, which stepRoute reads as the end of the walk; on five points the legs are (4,3),
     * (3,2), (2,1), then (0,0).
     */
    private static void advancePathStep() {
        int currentIndex = GameData.skillSprite.pathIndex - 1;
        int nextIndex = GameData.skillSprite.nextPathIndex - 1;
        if (nextIndex > 0) {
            GameData.skillSprite.pathIndex = currentIndex;
            GameData.skillSprite.nextPathIndex = nextIndex;
        } else {
            GameData.skillSprite.pathIndex = 0;
            GameData.skillSprite.nextPathIndex = 0;
        }
    }

    /**
     * Moves the hero 8 px per call along a straight leg and takes the next leg once within 8 px of
     * the end. Legs are expected to be horizontal or vertical; a leg that changes both x and y
     * moves nothing. The walk action changes only when the horizontal direction changes.
     */
    private static void moveAlongPath(int[] start, int[] end, int[] pathPoints) {
        if (start[0] == end[0]) {
            int yPos;
            if (start[1] > end[1]) {
                yPos = GameData.skillSprite.y - 8;
            } else {
                yPos = GameData.skillSprite.y + 8;
            }
            GameData.skillSprite.setY(yPos);
            if (start[1] > end[1]) {
                if (yPos - 8 <= end[1]) {
                    advancePathStep();
                }
            } else if (yPos + 8 >= end[1]) {
                advancePathStep();
            }
        } else if (start[1] == end[1]) {
            int xPos;
            if (start[0] > end[0]) {
                xPos = GameData.skillSprite.x - 8;
                if (GameData.skillSprite.horizontalDir != 2) {
                    GameData.skillSprite.setAction((byte) 0);
                }
                GameData.skillSprite.horizontalDir = 2;
            } else {
                xPos = GameData.skillSprite.x + 8;
                if (GameData.skillSprite.horizontalDir != 3) {
                    GameData.skillSprite.setAction((byte) 1);
                }
                GameData.skillSprite.horizontalDir = 3;
            }
            GameData.skillSprite.setX(xPos);
            if (start[0] > end[0]) {
                if (xPos - 8 <= end[0]) {
                    advancePathStep();
                }
            } else if (xPos + 8 >= end[0]) {
                advancePathStep();
            }
        }
    }

    /**
     * levelId / 4 == 3 covers levels 12 to 15, where the route points are raised 25 px.
     */
    private static void moveAlongRoute(int[] pathPoints) {
        int[] startPoint = pathPoint(pathPoints[GameData.skillSprite.pathIndex]);
        int[] endPoint = pathPoint(pathPoints[GameData.skillSprite.nextPathIndex]);
        if (levelId / 4 == 3) {
            startPoint[1] -= 25;
            endPoint[1] -= 25;
        }
        moveAlongPath(startPoint, endPoint, pathPoints);
    }

    /**
     * When both indexes meet, the walk is over and the battle resumes; the move below still runs
     * once on that frame.
     */
    private static void stepRoute(int[] pathPoints) {
        if (GameData.skillSprite.pathIndex == GameData.skillSprite.nextPathIndex) {
            GameData.skillMoving = false;
            GameData.battlePaused = false;
        }
        moveAlongRoute(pathPoints);
    }

    // alternates between the two paths every 75 frames while a route is chosen
    private void drawRoute(Graphics graphics) {
        // routeTick 1 to 75 shows route A and resets the marker to action 0 on its first frame; 0
        // and 76 to 150 show route B with action 1. Past 150 it wraps to 1.
        if (routeTick > 0 && routeTick <= 75) {
            routeFrame = Camera.pathA;
            if (routeTick == 1) {
                GameData.routeMarker.setAction((byte) 0);
            }
        } else {
            routeFrame = Camera.pathB;
            if (routeTick == 76) {
                GameData.routeMarker.setAction((byte) 1);
            }
        }
        this.drawRouteFrame(graphics, routeFrame);
        ++routeTick;
        if (routeTick > 150) {
            routeTick -= 150;
        }

        // Confirming sends the hero along whichever route is on screen at that frame, so the
        // player chooses by confirming while the wanted route shows.
        if (routeReady) {
            setPathTarget(GameData.skillSprite, routeFrame);
            routeReady = false;
            routeSelecting = false;
            routeTick = 0;
            GameData.skillMoving = true;
        }
    }

    /**
     * Marks every route point but the first and last, then draws the castle sprite at screen (160,
     * 160).
     */
    private void drawRouteFrame(Graphics graphics, int[] pathPoints) {
        for (int i = 1; i < pathPoints.length - 1; ++i) {
            placeSprite(GameData.routeMarker, markerPoint(pathPoints[i]));
            GameData.routeMarker.draw(graphics);
        }
        GameData.castleSprite.setX(160 + Camera.getX());
        GameData.castleSprite.setY(160 + Camera.getY());
        GameData.castleSprite.draw(graphics);
    }

    private static void checkRouteDone() {
        if (GameData.skillMoving) {
            stepRoute(routeFrame);
        }
    }

    /**
     * Tile index to map pixels: (column × 16 + 16, row × 16 + 20). With 20 columns, index 45 is
     * column 5, row 2, giving (96, 52).
     */
    private static int[] markerPoint(int tileIndex) {
        int xPos = tileIndex % Camera.getColumns() * 16;
        int yPos = tileIndex / Camera.getColumns() * 16;
        return new int[]{
                xPos + Camera.getTileSize(),
                yPos + Camera.getTileSize() * 5 / 4
        };
    }

    /**
     * Fire, '5' or the left soft key confirms the route and starts the 90 s cooldown; the right
     * soft key cancels and resumes the battle without using the skill.
     */
    public static void handleRouteInput() {
        if (isKeyHeld(65568) || isKeyHeld(131072)) {
            startSkillCooldown();
            routeReady = true;
            clearKeys();
        } else if (isKeyHeld(262144)) {
            GameData.battlePaused = false;
            routeSelecting = false;
            clearKeys();
        }
    }

    private static void moveSpriteTo(Sprite sprite, int[] pos) {
        sprite.setX(pos[0]);
        sprite.setY(pos[1]);
    }

    public static void placeSprite(Sprite sprite, int[] pos) {
        sprite.setX(pos[0]);
        sprite.setY(pos[1]);
    }

    /**
     * Puts an enemy on the first point of its route. With two routes, even waves take route A and
     * odd waves route B, so wave 3 uses B; otherwise the main route.
     */
    private void placeAtPathStart(Sprite sprite) {
        if (Camera.hasPathA && Camera.hasPathB) {
            if (GameData.currentWave % 2 == 0) {
                sprite.pathIndex = 0;
                sprite.nextPathIndex = 1;
                moveSpriteTo(sprite, pathPoint(Camera.pathA[0]));
            } else {
                sprite.pathIndex = 0;
                sprite.nextPathIndex = 1;
                moveSpriteTo(sprite, pathPoint(Camera.pathB[0]));
            }
        } else {
            sprite.pathIndex = 0;
            sprite.nextPathIndex = 1;
            moveSpriteTo(sprite, pathPoint(Camera.mainPath[0]));
        }
    }

    /**
     * Moves an enemy one point on. At the last point both indexes stay on it, which updateEnemies
     * reads as reaching the castle.
     */
    private static void advanceEnemyStep(int[] pathPoints, int enemyIndex) {
        int currentStep = GameData.enemySprites[enemyIndex].pathIndex + 1;
        int nextStep = GameData.enemySprites[enemyIndex].nextPathIndex + 1;
        if (nextStep < pathPoints.length) {
            GameData.enemySprites[enemyIndex].pathIndex = currentStep;
            GameData.enemySprites[enemyIndex].nextPathIndex = nextStep;
        } else {
            GameData.enemySprites[enemyIndex].pathIndex = pathPoints.length - 1;
            GameData.enemySprites[enemyIndex].nextPathIndex = pathPoints.length - 1;
        }
    }

    /**
     * Steps an enemy by its speed along a straight leg and takes the next leg within one step of
     * the end. At speed 2 heading down from y 50 to 56 it moves to 52, then 54, where 54 + 2 ≥ 56
     * moves it on. Slowed enemies move at half speed, at least 1 px.
     */
    private static void moveEnemyAlongPath(int[] start, int[] end, int[] pathPoints, int enemyIndex) {
        if (start[0] == end[0]) {
            int yPos;
            if (start[1] > end[1]) {
                yPos = GameData.enemySprites[enemyIndex].y - GameData.enemies[enemyIndex].getSpeed();
                // Facing up
                GameData.enemySprites[enemyIndex].verticalDir = 1;
            } else {
                yPos = GameData.enemySprites[enemyIndex].y + GameData.enemies[enemyIndex].getSpeed();
                // Facing down
                GameData.enemySprites[enemyIndex].verticalDir = 0;
            }
            GameData.enemySprites[enemyIndex].setY(yPos);
            if (start[1] > end[1]) {
                if (yPos - GameData.enemies[enemyIndex].getSpeed() <= end[1]) {
                    advanceEnemyStep(pathPoints, enemyIndex);
                }
            } else if (yPos + GameData.enemies[enemyIndex].getSpeed() >= end[1]) {
                advanceEnemyStep(pathPoints, enemyIndex);
            }
        } else if (start[1] == end[1]) {
            int xPos;
            if (start[0] > end[0]) {
                xPos = GameData.enemySprites[enemyIndex].x - GameData.enemies[enemyIndex].getSpeed();
                if (GameData.enemySprites[enemyIndex].horizontalDir != 2) {
                    GameData.enemySprites[enemyIndex].setAction((byte) 0);
                }
                GameData.enemySprites[enemyIndex].horizontalDir = 2;
            } else {
                xPos = GameData.enemySprites[enemyIndex].x + GameData.enemies[enemyIndex].getSpeed();
                if (GameData.enemySprites[enemyIndex].horizontalDir != 3) {
                    GameData.enemySprites[enemyIndex].setAction((byte) 1);
                }
                GameData.enemySprites[enemyIndex].horizontalDir = 3;
            }
            GameData.enemySprites[enemyIndex].setX(xPos);
            if (start[0] > end[0]) {
                if (xPos - GameData.enemies[enemyIndex].getSpeed() <= end[0]) {
                    advanceEnemyStep(pathPoints, enemyIndex);
                }
            } else if (xPos + GameData.enemies[enemyIndex].getSpeed() >= end[0]) {
                advanceEnemyStep(pathPoints, enemyIndex);
            }
        }
    }

    /**
     * Picks the route by the same wave parity as placeAtPathStart, so each enemy keeps to its
     * starting route; the wave number changes only after every enemy is gone.
     */
    private static void moveEnemyRoute(int enemyIndex, boolean altPath) {
        if (altPath) {
            if (GameData.currentWave % 2 == 0) {
                moveEnemyAlongPath(pathPoint(Camera.pathA[GameData.enemySprites[enemyIndex].pathIndex]),
                        pathPoint(Camera.pathA[GameData.enemySprites[enemyIndex].nextPathIndex]), Camera.pathA, enemyIndex);
            } else {
                moveEnemyAlongPath(pathPoint(Camera.pathB[GameData.enemySprites[enemyIndex].pathIndex]),
                        pathPoint(Camera.pathB[GameData.enemySprites[enemyIndex].nextPathIndex]), Camera.pathB, enemyIndex);
            }
        } else {
            moveEnemyAlongPath(pathPoint(Camera.mainPath[GameData.enemySprites[enemyIndex].pathIndex]),
                    pathPoint(Camera.mainPath[GameData.enemySprites[enemyIndex].nextPathIndex]), Camera.mainPath, enemyIndex);
        }
    }

    /**
     * Moves each released enemy in the twelve slots. An enemy whose indexes meet has reached the
     * castle: the castle loses that type's damage, the hit panels show and the slot is freed. At
     * zero castle health the battle pauses, and the tutorial level goes to defeat while other
     * levels offer a revive (phase 3).
     */
    private static void updateEnemies() {
        for (int w = 0; w < 12; ++w) {
            if (GameData.enemyAlive[w] && GameData.enemyMoving[w]) {
                if (GameData.enemySprites[w].pathIndex == GameData.enemySprites[w].nextPathIndex) {
                    // the enemy reached the castle
                    GameData.castleHp -= Balance.enemyDamage[GameData.enemySprites[w].type];
                    startPanelFlash();
                    startPanelBlink();
                    GameData.removeEnemy(w);
                    GameData.enemyMoving[w] = false;
                    GameData.enemyAlive[w] = false;
                    if (GameData.castleHp <= 0) {
                        GameData.battlePaused = true;
                        if (levelId == 0 && !GameData.tutorialDone) {
                            if (lastPhase != gamePhase) {
                                gamePhase = 2;
                                lastPhase = 2;
                                towerMenuOpen = false;
                            }
                        } else {
                            gamePhase = 3;
                            towerMenuOpen = false;
                        }
                    }
                } else if (Camera.hasPathA && Camera.hasPathB) {
                    moveEnemyRoute(w, true);
                } else {
                    moveEnemyRoute(w, false);
                }
            }
        }
    }

    /**
     * Runs the wave-end check once all twelve slots are empty.
     */
    private static void checkWaveDone() {
        boolean anyAlive = false;
        for (int i = 0; i < 12; ++i) {
            if (GameData.enemyAlive[i]) {
                anyAlive = true;
                break;
            }
        }
        if (!anyAlive) {
            checkWaveEnd();
        }
    }

    /**
     * Runs every frame while no enemy is alive. If waves remain, it starts the break and resets
     * the wave timers. After the last wave it shows defeat or the revive offer when the castle has
     * fallen; otherwise it records the best score, shows victory once and saves once.
     */
    private static void checkWaveEnd() {
        int nextWave = GameData.currentWave;
        if (!waveAdvanced) {
            nextWave = GameData.currentWave + 1;
            waveAdvanced = true;
        }
        // Clearing wave 2 of 10 sets currentWave to 3 on the first call; later calls reuse 3,
        // since waveAdvanced stays set until updateWaveTimer places wave 3.
        if (nextWave < GameData.waveCount) {
            GameData.currentWave = nextWave;
            if (!betweenWaves) {
                betweenWaves = true;
                breakTicks = 0;
            }
            resetWave();
            // On the tutorial level, guide 8 appears once when wave 6 is reached.
            if (!GameScreen.waveHintShown && !GameData.tutorialDone && levelId == 0 && GameData.currentWave == 6) {
                GameScreen.startGuide(8);
                menuCursor = 0;
                towerMenuOpen = false;
                GameScreen.waveHintShown = true;
            }
        } else {
            GameData.currentWave = nextWave;
            if (GameData.castleHp <= 0) {
                GameData.battlePaused = true;
                if (levelId != 0 || GameData.tutorialDone) {
                    // once: the revive offer's "no" moves on to the defeat screen
                    if (lastPhase != 3) {
                        gamePhase = 3;
                        lastPhase = 3;
                    }
                    towerMenuOpen = false;
                    return;
                }
                if (lastPhase != gamePhase) {
                    gamePhase = 2;
                    lastPhase = 2;
                    towerMenuOpen = false;
                }
            } else if (!GameScreen.transitioning) {
                if (GameData.bestScores[levelId] < GameData.levelScores[levelId]) {
                    GameData.bestScores[levelId] = GameData.levelScores[levelId];
                }
                if (lastPhase != 1) {
                    gamePhase = 1;
                    lastPhase = 1;
                    towerMenuOpen = false;
                }
                // Clearing the level at index unlockProgress − 1, with unlockProgress 1 to 3,
                // opens the new hero screen.
                if (GameData.unlockProgress < 4 && GameData.unlockProgress > 0 && !GameScreen.tipVisible && GameData.unlockProgress - 1 == levelId) {
                    GameScreen.bossSpawned = false;
                    setState(30);
                }
                if (!levelSaved) {
                    resetLoading();
                }
                if (!GameData.cheatEnabled && !levelSaved) {
                    saveProgress();
                    levelSaved = true;
                }
            }
        }
    }

    /**
     * Snaps a pixel to its 32-px cell: gridStartX(70) is 64 and gridCenterX(70) is 80.
     */
    public static int gridStartX(int x) {
        int col = x / 32;
        return col * 32;
    }

    public static int gridCenterX(int x) {
        int col = x / 32;
        return col * 32 + 16;
    }

    public static int gridStartY(int y) {
        int row = y / 32;
        return row * 32;
    }

    public static int gridCenterY(int y) {
        int row = y / 32;
        return row * 32 + 16;
    }

    /**
     * Tile index to the point enemies and the hero walk through: (column × 16 + 16, row × 16 +
     * 24), 4 px below markerPoint.
     */
    private static int[] pathPoint(int tileIndex) {
        int xPos = tileIndex % Camera.getColumns() * Camera.getTileSize();
        int yPos = tileIndex / Camera.getColumns() * Camera.getTileSize();
        return new int[]{
                xPos + Camera.getTileSize(),
                yPos + Camera.getTileSize() * 6 / 4
        };
    }

    /**
     * Adds the same (16, 24) offset to a position already in pixels.
     */
    public static int[] offsetPoint(int[] gridCoords) {
        int x = gridCoords[0];
        int y = gridCoords[1];
        return new int[]{
                x + Camera.getTileSize(),
                y + Camera.getTileSize() * 6 / 4
        };
    }

    /**
     * Snaps to the 32-px cell and adds (16, 24), so (70, 40) becomes (80, 56).
     */
    public static int[] snapPoint(int[] pixelPosition) {
        int gridX = pixelPosition[0] / 32;
        int gridY = pixelPosition[1] / 32;
        int pixelX = gridX * 32;
        int pixelY = gridY * 32;
        return new int[]{
                pixelX + Camera.getTileSize(),
                pixelY + Camera.getTileSize() * 6 / 4
        };
    }

    /**
     * After resetWave the delay clock restarts: 5 s before the first wave, 1 s before later ones.
     * In the break the next wave fills its slots when breakTicks is 18; outside it waveSpawning
     * turns on once the delay has passed. Between waves that gives about 0.9 s of break, 1 s of
     * delay and one more second before the first enemy walks.
     */
    private static void updateWaveTimer() {
        if (waveReset) {
            if (GameData.currentWave == 0) {
                waveDelay = 5000L;
            } else {
                waveDelay = 1000L;
            }
            waveStart = System.currentTimeMillis();
            waveReset = false;
        }
        if (GameData.currentWave < GameData.waveCount) {
            if (betweenWaves) {
                if (breakTicks == 18) {
                    spawnWave(Balance.waves[levelId], GameData.currentWave);
                    betweenWaves = false;
                    waveAdvanced = false;
                    System.out.println(new StringBuffer().append("Res.Now_BoNum  33").append(GameData.currentWave).toString());
                }
                ++breakTicks;
            } else {
                waveNow = System.currentTimeMillis();
                if (!GameData.waveSpawning && waveNow - waveStart > waveDelay) {
                    lastSpawnTime = waveNow;
                    GameData.waveSpawning = true;
                }
            }
        }
    }

    /**
     * Rearms the wave: restarts the delay clock and points the release back at slot 0.
     */
    public static void resetWave() {
        waveReset = true;
        GameData.waveSpawning = false;
        spawnIndex = 0;
        spawnReady = false;
        spawning = true;
    }

    // releases one enemy of the wave per second
    private void updateSpawnTimer() {
        // lastSpawnTime is 0 until the wave delay passes, so nothing is released before that.
        // spawnWave leaves no gaps, so the first slot not alive ends the wave's releases and
        // spawnIndex stays on it.
        if (spawning) {
            spawnNow = System.currentTimeMillis();
            if (lastSpawnTime != 0L && spawnNow - lastSpawnTime > 1000L && spawnIndex < 12) {
                lastSpawnTime = spawnNow;
                spawnReady = true;
            }
            if (GameData.waveSpawning && spawnReady) {
                if (GameData.enemyAlive[spawnIndex]) {
                    GameData.enemyMoving[spawnIndex] = true;
                    this.placeAtPathStart(GameData.enemySprites[spawnIndex]);
                    ++spawnIndex;
                    // Tutorial guides appear after the 2nd enemy of wave 0 and the 9th enemy of
                    // wave 4.
                    if (!GameData.tutorialDone && levelId == 0 && GameData.currentWave == 0 && spawnIndex == 2) {
                        GameScreen.startGuide(1);
                    }
                    if (!GameData.tutorialDone && levelId == 0 && GameData.currentWave == 4 && spawnIndex == 9) {
                        GameScreen.startGuide(4);
                        towerMenuOpen = false;
                        menuCursor = 0;
                    }
                }
                spawnReady = false;
            }
            if (spawnIndex == 12) {
                spawning = false;
            }
        }
    }

    /**
     * Index of the active tower on the cursor cell, or -1.
     */
    private static int findCursorTower() {
        for (int i = 0; i < GameData.towerPositions.length; ++i) {
            if (GameData.towerActive[i] && cursorDefaultX == GameData.towerPositions[i][0] &&
                    cursorDefaultY == GameData.towerPositions[i][1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the tower under the cursor as selected and every other active tower as not.
     */
    private static void updateTowerSelection() {
        for (int i = 0; i < GameData.towerPositions.length; ++i) {
            if (GameData.towerActive[i]) {
                if (cursorDefaultX == GameData.towerPositions[i][0] && cursorDefaultY == GameData.towerPositions[i][1]) {
                    GameData.towers[i].selected = true;
                } else {
                    GameData.towers[i].selected = false;
                }
            }
        }
    }

    private static void findSelectedTower() {
        int selected = findCursorTower();
        if (selected != -1) {
            selectedTower = selected;
            towerSelected = true;
        } else {
            towerSelected = false;
        }
    }

    /**
     * Places a boxW×boxH menu below and right of the 32-px cursor cell, flipping above or left
     * where it would leave the 320×240 screen. If it fits on neither side it goes 32 px right of
     * the left position: baseX 288 with width 100 gives x 188.
     */
    private static int[] buildBoxPosition(int baseX, int baseY, int boxW, int boxH) {
        int y;
        int x;
        if (baseY + 32 + boxH > 240) {
            y = baseY - boxH;
        } else {
            y = baseY + 32;
        }
        if (baseX + 32 + boxW > 320) {
            x = baseX - boxW;
        } else {
            x = baseX + 32;
        }
        if (baseX + 32 + boxW > 320 && baseX - boxW < 0) {
            x += 32;
        }
        return new int[]{x, y};
    }

    /**
     * Upgrade and sell buttons around the selected tower. Near the left edge sell goes right and
     * upgrade above or below; near the right edge upgrade goes left and sell above or below;
     * elsewhere upgrade is left and sell right. Prices go under the buttons, or above them when
     * the cursor is near the bottom.
     */
    private static void drawTowerInfo(Graphics graphics, int baseX, int baseY) {
        int width = sellImage.getWidth();
        int height = sellImage.getHeight();
        int btnW = upgradeImage.getWidth();
        int btnH = upgradeImage.getHeight();
        int symbolW = GameData.digitImages[4].getWidth() / 11;
        int symbolH = GameData.digitImages[4].getHeight();
        int totalW = width;
        int totalH = height + symbolH;
        int upgradeX;
        int sellX;
        int sellY;
        int upgradeY;
        if (baseX - totalW < 0) {
            upgradeX = baseX + (totalW - width) / 2;
            sellX = baseX + totalW + (totalW - btnW) / 2;
            sellY = baseY + (totalH - btnW) / 2;
            if (baseY < 120) {
                upgradeY = baseY + totalH - (totalH - height) / 2;
            } else {
                upgradeY = baseY - totalH + (totalH - height) / 2;
            }
        } else if (baseX + totalW * 2 >= 320) {
            upgradeX = baseX - totalW + (totalW - width) / 2;
            upgradeY = baseY + (totalH - height) / 2;
            sellX = baseX + (totalW - btnW) / 2;
            if (baseY < 120) {
                sellY = baseY + totalH - (totalH - btnH) / 2;
            } else {
                sellY = baseY - totalH + (totalH - btnH) / 2;
            }
        } else {
            upgradeX = baseX - totalW + (totalW - width) / 2;
            upgradeY = baseY + (totalH - height) / 2;
            sellX = baseX + totalW + (totalW - btnW) / 2;
            sellY = baseY + (totalH - btnW) / 2;
        }
        int sellPriceY;
        int upgradePriceY;
        if (cursorY2 < 240 - totalH) {
            sellPriceY = sellY + sellImage.getHeight() + 2;
            upgradePriceY = upgradeY + maxLevelImage.getHeight() + 2;
        } else {
            sellPriceY = sellY - GameData.goldIcon.getHeight() - 2;
            upgradePriceY = upgradeY - GameData.goldIcon.getHeight() - 2;
        }
        drawClipped(graphics, sellImage, sellX, sellY, width, height, 20, -1);
        graphics.setClip(sellX + sellImage.getWidth() / 2 - symbolW - 1 - GameData.goldIcon.getWidth(), sellPriceY, GameData.goldIcon.getWidth(), GameData.goldIcon.getHeight());
        graphics.drawImage(GameData.goldIcon, sellX + sellImage.getWidth() / 2 - symbolW - 1 - GameData.goldIcon.getWidth(), sellPriceY, 20);
        int spent = 0;
        // Costs are kept three per tower type at type + level, so this adds up every level paid
        // for: a tower bought for 40 and upgraded for 60 has cost 100.
        for (int lv = 0; lv <= GameData.towers[selectedTower].level; ++lv) {
            spent += Balance.towerCosts[GameData.towers[selectedTower].type + lv];
        }
        // a tower sells for half of what was spent on it
        drawNumber(graphics, sellX + sellImage.getWidth() / 2 - symbolW, sellPriceY, 3, spent / 2, 4);
        // An upgrade is offered below the last level, greyed out when gold is short of the next
        // level's cost.
        if (GameData.towers[selectedTower].level < GameData.towers[selectedTower].maxLevel - 1) {
            if (GameData.getGold() < Balance.towerCosts[GameData.towers[selectedTower].type + GameData.towers[selectedTower].level + 1]) {
                drawClipped(graphics, upgradeDisabledImage, upgradeX, upgradeY, btnW, btnH, 20, -1);
            } else {
                drawClipped(graphics, upgradeImage, upgradeX, upgradeY, btnW, btnH, 20, -1);
            }
            graphics.setClip(upgradeX + maxLevelImage.getWidth() / 2 - symbolW - 1 - GameData.goldIcon.getWidth(), upgradePriceY, GameData.goldIcon.getWidth(), GameData.goldIcon.getHeight());
            graphics.drawImage(GameData.goldIcon, upgradeX + maxLevelImage.getWidth() / 2 - symbolW - 1 - GameData.goldIcon.getWidth(), upgradePriceY, 20);
            drawNumber(graphics, upgradeX + maxLevelImage.getWidth() / 2 - symbolW, upgradePriceY, 3, Balance.towerCosts[GameData.towers[selectedTower].type + GameData.towers[selectedTower].level + 1], 4);
        } else {
            drawClipped(graphics, maxLevelImage, upgradeX, upgradeY, btnW, btnH, 20, -1);
        }
        // menuCursor 0 marks upgrade, 1 marks sell.
        if (menuCursor == 0) {
            drawCursorBox(graphics, upgradeX, upgradeY);
        } else {
            drawCursorBox(graphics, sellX, sellY);
        }
    }

    /**
     * Build menu: a framed box of 5×3 cells beside the cursor holds six tower icons in two rows of
     * three, slot n at column n % 3 and row n / 3, each with its level-0 price below. Slots below
     * unlockProgress + bonusTowers are open and slot 5 needs the fire soldier. Open slots turn
     * grey when gold is short, and closed ones show the locked icon.
     */
    private static void drawTowerMenu(Graphics graphics, int baseX, int baseY) {
        TextRenderer.drawMenuCursor(graphics, baseX, baseY, menuCursor);
        int paddingW = towerIconImage.getWidth() / 6;
        int paddingH = towerIconImage.getHeight();
        int cellW = bigFrameImage.getWidth() / 9;
        int cellH = bigFrameImage.getHeight();
        int[] offset = buildBoxPosition(baseX, baseY, cellW * 5, cellH * 3);
        int origX = offset[0];
        int origY = offset[1];
        drawBoxFrame(graphics, origX, origY, cellW * 5, cellH * 3);
        int totalPadW = GameData.digitImages[4].getWidth() / 11;
        for (int col = 0; col < 6; ++col) {
            if (col != 5) {
                if (col < GameData.unlockProgress + GameData.bonusTowers) {
                    if (GameData.getGold() < Balance.towerCosts[col * 3]) {
                        drawClipped(graphics, towerIconDisabledImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
                    } else {
                        drawClipped(graphics, towerIconImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
                    }
                } else {
                    drawClipped(graphics, notUsableImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, 0);
                }
            } else if (GameData.fireSoldierUnlocked) {
                if (GameData.getGold() < Balance.towerCosts[col * 3]) {
                    drawClipped(graphics, towerIconDisabledImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
                } else {
                    drawClipped(graphics, towerIconImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
                }
            } else if (GameData.getGold() < Balance.towerCosts[col * 3]) {
                drawClipped(graphics, towerIconDisabledImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
            } else {
                drawClipped(graphics, towerIconImage, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2, paddingW, paddingH, 20, col);
            }
            if (col == menuCursor) {
                drawCursorBox(graphics, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2 - 1, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2 - 1);
            }
            graphics.setClip(origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2 + paddingW / 2 - totalPadW - 1 - GameData.goldIcon.getWidth(), origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2 + paddingH, GameData.goldIcon.getWidth(), GameData.goldIcon.getHeight());
            graphics.drawImage(GameData.goldIcon, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2 + paddingW / 2 - totalPadW - 1 - GameData.goldIcon.getWidth(), origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2 + paddingH, 20);
            drawNumber(graphics, origX + col % 3 * (cellW * 5 / 3) + (cellW * 5 / 3 - paddingW) / 2 + paddingW / 2 - totalPadW, origY + col / 3 * (cellH * 3 / 2) + (cellH * 3 / 2 - paddingH) / 2 + paddingH, 3, Balance.towerCosts[col * 3], 4);
        }
    }

    /**
     * Builds a frame from a nine-cell strip by shifting it behind one-cell clips: corners are
     * cells 0 to 3, left and right edges 4 and 5, top and bottom edges 6 and 7, and the inside 8.
     * Sizes are whole cells, so 3 cells high gives one inner row.
     */
    private static void drawBoxFrame(Graphics graphics, int xPos, int yPos, int width, int height) {
        int tileW = bigFrameImage.getWidth() / 9;
        int tileH = bigFrameImage.getHeight();
        int cols = width / tileW;
        int rows = height / tileH;
        int row = 0;
        for (int col = 0; col < cols; ++col) {
            if (col == 0) {
                graphics.setClip(xPos + tileW * col, yPos + tileH * 0, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col, yPos + tileH * 0, 20);
            } else if (col == cols - 1) {
                graphics.setClip(xPos + tileW * col, yPos + tileH * 0, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col - tileW, yPos + tileH * 0, 20);
            } else {
                graphics.setClip(xPos + tileW * col, yPos + tileH * 0, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col - 6 * tileW, yPos + tileH * 0, 20);
            }
        }
        ++row;
        for (int r = 1; r <= rows - 2; ++r) {
            for (int col = 0; col < cols; ++col) {
                if (col == 0) {
                    graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                    graphics.drawImage(bigFrameImage, xPos + tileW * col - 4 * tileW, yPos + tileH * row, 20);
                } else if (col == cols - 1) {
                    graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                    graphics.drawImage(bigFrameImage, xPos + tileW * col - 5 * tileW, yPos + tileH * row, 20);
                } else {
                    graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                    graphics.drawImage(bigFrameImage, xPos + tileW * col - 8 * tileW, yPos + tileH * row, 20);
                }
            }
            ++row;
        }
        for (int col = 0; col < cols; ++col) {
            if (col == 0) {
                graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col - 2 * tileW, yPos + tileH * row, 20);
            } else if (col == cols - 1) {
                graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col - 3 * tileW, yPos + tileH * row, 20);
            } else {
                graphics.setClip(xPos + tileW * col, yPos + tileH * row, tileW, tileH);
                graphics.drawImage(bigFrameImage, xPos + tileW * col - 7 * tileW, yPos + tileH * row, 20);
            }
        }
    }

    /**
     * Green (0x00FF00) in proportion to health and red (0xFF0000) for the rest: with 9 of 36
     * health on 18 px, green is 9 × 18 / 36 = 4 px (truncated) and red 14 px.
     */
    private static void drawBar(Graphics graphics, int current, int max, int x, int y) {
        int filled = current * barWidth / max;
        graphics.setClip(x, y, barWidth, barHeight);
        graphics.setColor(65280);
        graphics.fillRect(x, y, filled, barHeight);
        graphics.setColor(16711680);
        graphics.fillRect(x + filled, y, barWidth - filled, barHeight);
    }

    /**
     * The bar is centred on the sprite's x, 64 px above its y, then turned into screen
     * coordinates.
     */
    public static void drawEnemyHealth(Graphics graphics, int enemyIndex) {
        int baseX = GameData.enemySprites[enemyIndex].x - barWidth / 2;
        int baseY = GameData.enemySprites[enemyIndex].y - barOffsetY;
        int mapX = toLocalX(baseX);
        int mapY = toLocalY(baseY);
        drawBar(graphics, GameData.enemyHp[enemyIndex], GameData.enemyMaxHp[enemyIndex], mapX, mapY);
    }

    /**
     * Frees each alive slot whose health is 0 or below, paying its gold (doubled with the
     * double-gold item) and adding its score to the level.
     */
    public static void removeDeadEnemies() {
        for (int r = 0; r < GameData.enemySprites.length; ++r) {
            if (GameData.enemyAlive[r] && GameData.enemyHp[r] <= 0) {
                if (GameData.doubleGold) {
                    GameData.addGold(GameData.enemies[r].goldReward * 2);
                } else {
                    GameData.addGold(GameData.enemies[r].goldReward);
                }
                GameData.levelScores[levelId] += GameData.enemies[r].scoreReward;
                GameData.removeEnemy(r);
                GameData.enemyAlive[r] = false;
                GameData.enemyMoving[r] = false;
            }
        }
    }

    /**
     * When no enemy is alive, every active tower is updated with no target (all -1).
     */
    private static void updateIdleTowers() {
        boolean activeFound = false;
        for (int i = 0; i < GameData.enemyAlive.length; ++i) {
            if (GameData.enemyAlive[i]) {
                activeFound = true;
                break;
            }
        }
        if (!activeFound) {
            for (int i = 0; i < GameData.towerActive.length; ++i) {
                if (GameData.towerActive[i]) {
                    GameData.towers[i].update(GameData.towerSprites[i], -1, -1, -1, -1, false);
                }
            }
        }
    }

    /**
     * Skill available now, with the gauge showing 0 seconds.
     */
    private static void makeSkillReady() {
        timerActive = true;
        timerElapsed = 0L;
        cooldownStart = 0L;
    }

    /**
     * Starts the 90 s cooldown from now.
     */
    private static void startSkillCooldown() {
        timerActive = false;
        timerElapsed = 90000L;
        cooldownStart = System.currentTimeMillis();
    }

    private static int cooldownSeconds() {
        return (int) (timerElapsed / 1000L);
    }

    /**
     * Ends the cooldown once 90 000 ms have passed.
     */
    private static void updateSkillCooldown() {
        if (!timerActive) {
            timerElapsed = System.currentTimeMillis() - cooldownStart;
            if (timerElapsed >= 90000L) {
                timerActive = true;
            }
        }
    }

    /**
     * Ticks the skill cooldown and draws the one message panelMode names. Mode 3, set by
     * startPanelFlash, draws nothing here; updateEnemies follows it at once with startPanelBlink,
     * which draws both the blink panel and the border.
     */
    private static void drawTowerPanel(Graphics graphics) {
        updateSkillCooldown();
        switch (panelMode) {
            case 0: {
                drawWarnPanel(graphics);
                break;
            }
            case 1: {
                drawSlidePanel(graphics);
                break;
            }
            case 2: {
                drawRisePanel(graphics);
                break;
            }
            case 4: {
                drawBlinkPanel(graphics);
                drawFlashBorder(graphics);
                break;
            }
        }
    }

    private static void resetPanelTimers() {
        flashTimer = 0;
        warnTimer = 0;
        noticeTimer = 0;
        riseTimer = 0;
        slideTimer = 0;
    }

    /**
     * Red screen border for two frames, paired in updateEnemies with the blink panel.
     */
    private static void startPanelFlash() {
        flashActive = true;
        flashTimer = 2;
        panelMode = 3;
        blinkTimer = 0;
    }

    private static void drawFlashBorder(Graphics graphics) {
        if (flashActive) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, 320, 2);
            graphics.fillRect(0, 0, 2, 240);
            graphics.fillRect(318, 0, 2, 240);
            graphics.fillRect(0, 238, 320, 2);
            --flashTimer;
            if (flashTimer <= 0) {
                flashActive = false;
            }
        }
    }

    /**
     * Skill not ready: the top half of messageImage for 21 frames.
     */
    private static void startWarnFlash() {
        warnTimer = 20;
        warnActive = true;
        panelMode = 0;
    }

    private static void drawWarnPanel(Graphics graphics) {
        if (warnActive) {
            graphics.setClip(160 - GameData.messageImage.getWidth() / 2, 60, GameData.messageImage.getWidth(), GameData.messageImage.getHeight() / 2);
            graphics.drawImage(GameData.messageImage, 160 - GameData.messageImage.getWidth() / 2, 60, 20);
            --warnTimer;
            if (warnTimer < 0) {
                warnActive = false;
            }
        }
    }

    /**
     * Shows message in the title bar for 31 frames, after which drawNotice hides it.
     */
    public static void showNotice(String message) {
        noticeTimer = 30;
        noticeVisible = true;
        noticeText = message;
    }

    public static void drawNotice(Graphics graphics) {
        if (noticeVisible) {
            GameScreen.drawTitleBar(graphics);
            TextRenderer.drawString(graphics, noticeText, 160, GameScreen.topY + 30, 17, GameScreen.whiteColor);
            --noticeTimer;
            if (noticeTimer < 0) {
                noticeVisible = false;
            }
        }
    }

    private static void startPanelBlink() {
        blinkTimer = 20;
        blinkActive = true;
        panelMode = 4;
    }

    /**
     * lifeLostImage holds two halves; the panel swaps halves whenever the timer is even, so the
     * message flickers for 21 frames.
     */
    private static void drawBlinkPanel(Graphics graphics) {
        if (blinkActive) {
            graphics.setClip(160 - GameData.lifeLostImage.getWidth() / 2, 60, GameData.lifeLostImage.getWidth(), GameData.lifeLostImage.getHeight() / 2);
            if (blinkDir > 0) {
                graphics.drawImage(GameData.lifeLostImage, 160 - GameData.lifeLostImage.getWidth() / 2, 60, 20);
            } else {
                graphics.drawImage(GameData.lifeLostImage, 160 - GameData.lifeLostImage.getWidth() / 2, 60 - GameData.lifeLostImage.getHeight() / 2, 20);
            }
            if (blinkTimer % 2 == 0) {
                blinkDir = -blinkDir;
            }
            --blinkTimer;
            if (blinkTimer < 0) {
                blinkActive = false;
            }
        }
    }

    private static void startPanelRise() {
        riseTimer = 20;
        riseActive = true;
        panelMode = 2;
    }

    /**
     * Not enough gold: shows the bottom half of messageImage by drawing it half its height higher
     * inside the same clip as the warning.
     */
    private static void drawRisePanel(Graphics graphics) {
        if (riseActive) {
            graphics.setClip(160 - GameData.messageImage.getWidth() / 2, 60, GameData.messageImage.getWidth(), GameData.messageImage.getHeight() / 2);
            graphics.drawImage(GameData.messageImage, 160 - GameData.messageImage.getWidth() / 2, 60 - GameData.messageImage.getHeight() / 2, 20);
            --riseTimer;
            if (riseTimer < 0) {
                riseActive = false;
            }
        }
    }

    private static void startPanelSlide(int type) {
        slideKind = type;
        slideTimer = 20;
        slideActive = true;
        panelMode = 1;
    }

    /**
     * Kind 5 shows the skill-locked image and any other kind the locked-item image.
     * handleSkillKeys passes 5 for a locked skill and the build menu passes the slot index, so a
     * locked sixth slot shows the skill-locked image too.
     */
    private static void drawSlidePanel(Graphics graphics) {
        if (slideActive) {
            if (slideKind != 5) {
                graphics.setClip(160 - GameData.lockedImage.getWidth() / 2, 60, GameData.lockedImage.getWidth(), GameData.lockedImage.getHeight());
                graphics.drawImage(GameData.lockedImage, 160 - GameData.lockedImage.getWidth() / 2, 60, 20);
            } else {
                graphics.setClip(160 - GameData.skillLockedImage.getWidth() / 2, 60, GameData.skillLockedImage.getWidth(), GameData.skillLockedImage.getHeight());
                graphics.drawImage(GameData.skillLockedImage, 160 - GameData.skillLockedImage.getWidth() / 2, 60, 20);
            }
            --slideTimer;
            if (slideTimer < 0) {
                slideActive = false;
            }
        }
    }

    /**
     * Lays the top counters out left to right, each returning its width, with 20 px between them.
     * Soft key art and score are left out while the screen cursor is at y 208 or lower, unless
     * screenId is 4 or 8.
     */
    private static void drawHudPanel(Graphics graphics) {
        int x = 0;
        x += drawWaveCounter(graphics, x);
        x += 20;
        x += drawCastleCounter(graphics, x);
        x += 20;
        x += drawGoldCounter(graphics, x);
        x += 20;
        x += drawPauseIcon(graphics, x);
        x += 20;
        drawSkillGauge(graphics, x);
        if (cursorY2 < 208 || GameScreen.screenId == 4 || GameScreen.screenId == 8) {
            drawSoftKeyImages(graphics);
            drawScore(graphics);
        }
    }

    public static void drawSoftKeyImages(Graphics graphics) {
        graphics.setClip(0, 240 - GameData.softKeyLeftImage.getHeight(), GameData.softKeyLeftImage.getWidth(), GameData.softKeyLeftImage.getHeight());
        graphics.drawImage(GameData.softKeyLeftImage, 0, 240 - GameData.softKeyLeftImage.getHeight(), 20);
        graphics.setClip(320 - GameData.softKeyRightImage.getWidth(), 240 - GameData.softKeyRightImage.getHeight(), GameData.softKeyRightImage.getWidth(), GameData.softKeyRightImage.getHeight());
        graphics.drawImage(GameData.softKeyRightImage, 320 - GameData.softKeyRightImage.getWidth(), 240 - GameData.softKeyRightImage.getHeight(), 20);
    }

    /**
     * Six digits starting 3 digit widths left of 160, so the number is centred.
     */
    private static void drawScore(Graphics graphics) {
        drawNumber(graphics, 160 - 3 * (GameData.digitImages[0].getWidth() / 11), 240 - GameData.digitImages[0].getHeight() - 5, 6, GameData.levelScores[levelId], 0);
    }

    // draws value with count digits, padding it with leading zeros
    public static int drawNumber(Graphics graphics, int x, int y, int count, int value, int imageIndex) {
        // limit starts at 10^(count − 1), and zeros are drawn until value reaches it; the whole
        // value then goes out in one drawDigits call. Count 5 with value 42 draws zeros at
        // positions 0 to 2 and 42 from position 3. The full count width is returned either way.
        int digitWidth = GameData.digitImages[imageIndex].getWidth() / 11;
        int limit = 1;
        int position = 0;
        for (int i = 1; i < count; ++i) {
            limit *= 10;
        }
        for (int i = 0; i < count; ++i) {
            if (value >= limit) {
                TextRenderer.drawDigits(graphics, value, x + position * digitWidth, y, imageIndex, imageIndex, 20);
                break;
            }
            TextRenderer.drawDigits(graphics, 0, x + position * digitWidth, y, imageIndex, imageIndex, 20);
            ++position;
            limit /= 10;
        }
        return count * digitWidth;
    }

    /**
     * Draws cell 10, the last of the eleven digit cells; drawWaveCounter places it between the
     * wave number and the wave count.
     */
    private static int drawDigit(Graphics graphics, int x, int y, int imageIndex) {
        int digitWidth = GameData.digitImages[imageIndex].getWidth() / 11;
        graphics.setClip(x, y, digitWidth, GameData.digitImages[imageIndex].getHeight());
        graphics.drawImage(GameData.digitImages[imageIndex], x - digitWidth * 10, y, 20);
        return digitWidth;
    }

    /**
     * Icon, current wave (shown from 1) in two digits, the separator cell, then the wave count.
     * The numbers start 40 px left of the icon's end, and only the icon's width is returned.
     */
    private static int drawWaveCounter(Graphics graphics, int x) {
        int startX = x;
        graphics.setClip(x, 0, GameData.waveIcon.getWidth(), GameData.waveIcon.getHeight());
        graphics.drawImage(GameData.waveIcon, x, 0, 20);
        int endX = x + GameData.waveIcon.getWidth();
        int pos = endX + drawNumber(graphics, endX - 40, 6, 2, GameData.currentWave + 1, 3);
        drawNumber(graphics, pos + drawDigit(graphics, pos - 40, 6, 3) - 40, 6, 2, GameData.waveCount, 3);
        return endX - startX;
    }

    private static int drawCastleCounter(Graphics graphics, int x) {
        int startX = x;
        graphics.setClip(x, 0, GameData.castleIcon.getWidth(), GameData.castleIcon.getHeight());
        graphics.drawImage(GameData.castleIcon, x, 0, 20);
        x += GameData.castleIcon.getWidth();
        drawNumber(graphics, x - 23, 6, 2, GameData.castleHp, 1);
        return x - startX;
    }

    /**
     * Gold above 99999 shows as 99999, the most that five digits hold.
     */
    private static int drawGoldCounter(Graphics graphics, int x) {
        int startX = x;
        graphics.setClip(x, 0, GameData.goldPanelImage.getWidth(), GameData.goldPanelImage.getHeight());
        graphics.drawImage(GameData.goldPanelImage, x, 0, 20);
        x += GameData.goldPanelImage.getWidth();
        if (GameData.getGold() > 99999) {
            drawNumber(graphics, x - 40, 6, 5, 99999, 3);
        } else {
            drawNumber(graphics, x - 40, 6, 5, GameData.getGold(), 3);
        }
        return x - startX;
    }

    private static int drawPauseIcon(Graphics graphics, int x) {
        int startX = x;
        graphics.setClip(x, 0, GameData.pauseIcon.getWidth(), GameData.pauseIcon.getHeight());
        if (!GameData.battlePaused) {
            graphics.drawImage(GameData.pauseIcon, x, 0, 20);
        } else {
            graphics.drawImage(GameData.playIcon, x, 0, 20);
        }
        x += GameData.pauseIcon.getWidth();
        return x - startX;
    }

    /**
     * The skill strip has eight cells: four icons picked by levelId / 4, and their dimmed versions
     * four cells further on. When ready and unlocked the plain icon shows; otherwise the dimmed
     * one covers it from fillH down, and fillH grows with cooldown seconds. At 45 s with a 30-px
     * segment, fillH is 15 and the lower part stays dimmed.
     */
    private static int drawSkillGauge(Graphics graphics, int x) {
        int startX = x;
        int segH = GameData.skillIcons.getHeight() * 2 / 3;
        int fillH = cooldownSeconds() * segH / 90;
        int segW = GameData.skillIcons.getWidth() / 8;
        int typeIndex = GameData.skillIconIndex[levelId / 4];
        graphics.setClip(x, 0, GameData.skillFrame.getWidth(), GameData.skillFrame.getHeight());
        graphics.drawImage(GameData.skillFrame, x, 0, 20);
        if (timerActive && GameData.heroSkillUnlocked) {
            graphics.setClip(x, 0, GameData.skillFrame.getWidth(), GameData.skillFrame.getHeight());
            graphics.drawImage(GameData.skillIcons, x - typeIndex * segW, 0, 20);
        } else {
            graphics.setClip(x, 0, GameData.skillFrame.getWidth(), GameData.skillFrame.getHeight());
            graphics.drawImage(GameData.skillIcons, x - typeIndex * segW, 0, 20);
            graphics.setClip(x, fillH, GameData.skillFrame.getWidth(), GameData.skillFrame.getHeight() - fillH);
            graphics.drawImage(GameData.skillIcons, x - (typeIndex + 4) * segW, 0, 20);
        }
        x += GameData.skillFrame.getWidth();
        return x - startX;
    }

    private void updateGameLogic() {
        // While the battle runs: the wave timer, then enemy movement, then enemy release, once
        // each per frame.
        if (!GameData.battlePaused) {
            updateWaveTimer();
            updateEnemies();
            this.updateSpawnTimer();
        } else {
            // shift the wave timer so that paused time is not counted
            long currentTime = System.currentTimeMillis();
            waveStart = waveStart + currentTime - waveNow;
            waveNow = currentTime;
        }
    }

    /**
     * Draws the battle, which also runs its logic, then the overlay for gamePhase.
     */
    private void drawGame(Graphics graphics) {
        this.drawBattle(graphics);
        if (gamePhase == 1) {
            GameScreen.drawVictory(graphics);
        } else if (gamePhase == 2) {
            GameScreen.drawDefeat(graphics);
        } else if (gamePhase == 3) {
            GameScreen.drawRevive(graphics);
        } else if (gamePhase == 4) {
            GameScreen.drawGuide(graphics);
        }
        ++gameFrame;
        if (gameFrame == 300) {
            gameFrame = 0;
        }
    }

    /**
     * One battle frame. It draws the map and objects, runs the logic in the middle of drawing
     * (hero walk, waves, enemies, idle towers, wave end), then puts menus, HUD and panels on top.
     * The logic thus runs once per paint, and moveTick rises at the end for throttleMoveKeys.
     */
    private void drawBattle(Graphics graphics) {
        Camera.draw(graphics, Camera.getX(), Camera.getY());
        TextRenderer.drawMapObjects(graphics);
        updateTowerSelection();
        if (routeSelecting) {
            this.drawRoute(graphics);
        }
        if (!towerMenuOpen) {
            drawCursorBox(graphics, cursorX2, cursorY2);
        }
        TextRenderer.drawUi(graphics);
        updateHeroWalk();
        this.updateGameLogic();
        updateIdleTowers();
        checkWaveDone();
        if (towerMenuOpen) {
            if (towerSelected) {
                drawTowerInfo(graphics, cursorX2, cursorY2);
            } else {
                drawTowerMenu(graphics, cursorX2, cursorY2);
            }
        }
        drawHudPanel(graphics);
        drawTowerPanel(graphics);
        incrementFrame();
    }

    /**
     * Direction keys move the map cursor one 32-px cell and place the view so the cursor sits at
     * screen x 96 moving left, x 128 moving right and y 160 vertically, clamped to the map. Moving
     * right to x 288 on a 640-px map gives view x 160 and screen x 128. Keys '1', '3', '7' and '9'
     * pan the view one 16-px tile instead and move the screen cursor the opposite way.
     */
    public static void handleCursorInput() {
        if (isKeyHeld(4112)) {
            int targetX = cursorDefaultX - 32;
            if (targetX > -32) {
                cursorDefaultX = targetX;
            }
            targetX = cursorDefaultX - 96;
            if (targetX < 0) {
                Camera.setX(Camera.getMinX());
            } else if (targetX > Camera.getMaxX()) {
                Camera.setX(Camera.getMaxX());
            } else {
                Camera.setX(targetX);
            }
            // Where the view is clamped at a map edge, the screen cursor comes from that edge
            // instead: cursorDefaultX − map width + 320.
            if (cursorDefaultX < 96) {
                cursorX2 = cursorDefaultX;
            } else if (cursorDefaultX > Camera.getWidth() - 224) {
                cursorX2 = cursorDefaultX - Camera.getWidth() + 320;
            } else {
                cursorX2 = 96;
            }
        } else if (isKeyHeld(8256)) {
            int targetX = cursorDefaultX + 32;
            if (targetX < Camera.getWidth()) {
                cursorDefaultX = targetX;
            }
            targetX = cursorDefaultX - 128;
            if (targetX < 0) {
                Camera.setX(Camera.getMinX());
            } else if (targetX > Camera.getMaxX()) {
                Camera.setX(Camera.getMaxX());
            } else {
                Camera.setX(targetX);
            }
            if (cursorDefaultX < 128) {
                cursorX2 = cursorDefaultX;
            } else if (cursorDefaultX > Camera.getWidth() - 192) {
                cursorX2 = cursorDefaultX - Camera.getWidth() + 320;
            } else {
                cursorX2 = 128;
            }
        } else if (isKeyHeld(16388)) {
            int targetY = cursorDefaultY - 32;
            // The target must be above 0, so the cursor stops at y 32 and never reaches the top
            // row.
            if (targetY > 0) {
                cursorDefaultY = targetY;
            }
            targetY = cursorDefaultY - 160;
            if (targetY < 0) {
                Camera.setY(Camera.getMinY());
            } else if (targetY > Camera.getMaxY()) {
                Camera.setY(Camera.getMaxY());
            } else {
                Camera.setY(targetY);
            }
            if (cursorDefaultY < 160) {
                cursorY2 = cursorDefaultY;
            } else if (cursorDefaultY > Camera.getHeight() - 80) {
                cursorY2 = cursorDefaultY - Camera.getHeight() + 240;
            } else {
                cursorY2 = 160;
            }
        } else if (isKeyHeld(33024)) {
            int targetY = cursorDefaultY + 32;
            if (targetY < Camera.getHeight()) {
                cursorDefaultY = targetY;
            }
            targetY = cursorDefaultY - 160;
            if (targetY < 0) {
                Camera.setY(Camera.getMinY());
            } else if (targetY > Camera.getMaxY()) {
                Camera.setY(Camera.getMaxY());
            } else {
                Camera.setY(targetY);
            }
            if (cursorDefaultY < 160) {
                cursorY2 = cursorDefaultY;
            } else if (cursorDefaultY > Camera.getHeight() - 80) {
                cursorY2 = cursorDefaultY - Camera.getHeight() + 240;
            } else {
                cursorY2 = 160;
            }
        } else if (isKeyHeld(2)) {
            if (Camera.getX() <= Camera.getMinX()) {
                Camera.setX(Camera.getMinX());
            } else {
                int targetX = Camera.getX() - Camera.getTileSize();
                if (targetX >= Camera.getMinX()) {
                    Camera.setX(targetX);
                    cursorX2 += Camera.getTileSize();
                    Camera.moved = true;
                }
            }
        } else if (isKeyHeld(8)) {
            if (Camera.getX() >= Camera.getMaxX()) {
                Camera.setX(Camera.getMaxX());
            } else {
                int targetX = Camera.getX() + Camera.getTileSize();
                if (targetX <= Camera.getMaxX()) {
                    Camera.setX(targetX);
                    cursorX2 -= Camera.getTileSize();
                    Camera.moved = true;
                }
            }
        } else if (isKeyHeld(128)) {
            if (Camera.getY() <= Camera.getMinY()) {
                Camera.setY(Camera.getMinY());
            } else {
                int targetY = Camera.getY() - Camera.getTileSize();
                if (targetY >= Camera.getMinY()) {
                    Camera.setY(targetY);
                    cursorY2 += Camera.getTileSize();
                    Camera.moved = true;
                }
            }
        } else if (isKeyHeld(512)) {
            if (Camera.getY() < Camera.getMaxY()) {
                int targetY = Camera.getY() + Camera.getTileSize();
                if (targetY <= Camera.getMaxY()) {
                    Camera.setY(targetY);
                    cursorY2 -= Camera.getTileSize();
                    Camera.moved = true;
                }
            } else {
                Camera.setY(Camera.getMaxY());
            }
        }
    }

    /**
     * Fire or '5' opens a menu when the cursor's top-left tile is free ground: the upgrade menu if
     * a tower stands there, otherwise the build menu.
     */
    public static void handleOpenMenuInput() {
        if (isKeyHeld(65568) && !isCellOccupied(cursorDefaultX, cursorDefaultY)) {
            findSelectedTower();
            towerMenuOpen = true;
        }
    }

    /**
     * The left soft key opens the main menu (state 20) and the right soft key the battle shop;
     * both hide the notice.
     */
    public static void handleSoftKeys() {
        if (isKeyHeld(131072)) {
            noticeTimer = 0;
            noticeVisible = false;
            setState(20);
            clearKeys();
        } else if (isKeyHeld(262144)) {
            noticeTimer = 0;
            noticeVisible = false;
            enterSubState(1, true);
            clearKeys();
        }
    }

    /**
     * '*' uses the hero skill. Route skills (0, 3) pause the battle for a route choice and start
     * the cooldown on confirm, while timed skills (1, 2) start at once. A skill still cooling
     * shows the warning panel and a locked one the locked panel. '#' pauses the battle.
     */
    public static void handleSkillKeys() {
        if (isKeyHeld(2048)) {
            if (GameData.heroSkillUnlocked) {
                if (timerActive) {
                    GameData.battlePaused = true;
                    switch (skillType) {
                        case 0:
                        case 3: {
                            routeSelecting = true;
                            break;
                        }
                        case 1:
                        case 2: {
                            startSkillCooldown();
                            GameData.skillActive = true;
                            break;
                        }
                    }
                } else {
                    startWarnFlash();
                }
            } else {
                startPanelSlide(5);
            }
            clearKeys();
        } else if (isKeyHeld(1024)) {
            GameData.battlePaused = true;
            clearKeys();
        }
    }

    /**
     * Confirm buys the highlighted tower when it is open and affordable, otherwise it shows the
     * gold or locked panel; the menu closes in every case. Up and down move by a row of three,
     * left and right by one, within 0 to 5: from 4, up gives 1 and left gives 3.
     */
    public static void handleBuildMenuInput() {
        if (isKeyHeld(65568) || isKeyHeld(131072)) {
            if (menuCursor != 5) {
                if (menuCursor < GameData.unlockProgress + GameData.bonusTowers) {
                    if (GameData.getGold() < Balance.towerCosts[menuCursor * 3]) {
                        towerMenuOpen = false;
                        startPanelRise();
                        menuCursor = 0;
                    } else {
                        towerMenuOpen = false;
                        buyTower(menuCursor);
                        menuCursor = 0;
                    }
                } else {
                    towerMenuOpen = false;
                    startPanelSlide(menuCursor);
                    menuCursor = 0;
                }
            } else if (GameData.fireSoldierUnlocked) {
                if (GameData.getGold() < Balance.towerCosts[menuCursor * 3]) {
                    towerMenuOpen = false;
                    startPanelRise();
                    menuCursor = 0;
                } else {
                    towerMenuOpen = false;
                    buyTower(menuCursor);
                    menuCursor = 0;
                }
            } else {
                towerMenuOpen = false;
                startPanelSlide(menuCursor);
                menuCursor = 0;
            }
            clearKeys();
        } else if (isKeyHeld(262144)) {
            menuCursor = 0;
            towerMenuOpen = false;
            clearKeys();
        } else if (isKeyHeld(16388)) {
            int idx = menuCursor - 3;
            if (idx >= 0) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(33024)) {
            int idx = menuCursor + 3;
            if (idx < 6) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(4112)) {
            int idx = menuCursor - 1;
            if (idx >= 0) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(8256)) {
            int idx = menuCursor + 1;
            if (idx < 6) {
                menuCursor = idx;
            }
        }
    }

    /**
     * Confirm on sell marks the tower for selling. On upgrade, below the last level and with
     * enough gold, it pays the next level's cost and marks the tower upgrading; a repeat while it
     * upgrades pays nothing. The menu closes in every case.
     */
    public static void handleTowerMenuConfirm() {
        if (isKeyHeld(65568) || isKeyHeld(131072)) {
            if (menuCursor != 0) {
                GameData.towers[selectedTower].selling = true;
            } else if (GameData.towers[selectedTower].level < GameData.towers[selectedTower].maxLevel - 1) {
                if (GameData.getGold() < Balance.towerCosts[GameData.towers[selectedTower].type + GameData.towers[selectedTower].level + 1]) {
                    startPanelRise();
                } else {
                    if (!GameData.towers[selectedTower].upgrading) {
                        GameData.spendGold(Balance.towerCosts[GameData.towers[selectedTower].type + GameData.towers[selectedTower].level + 1]);
                    }
                    GameData.towers[selectedTower].upgrading = true;
                }
            }
            menuCursor = 0;
            towerMenuOpen = false;
            clearKeys();
        }
    }

    /**
     * Any direction key moves between upgrade (0) and sell (1); the right soft key closes the
     * menu.
     */
    public static void handleTowerMenuMove() {
        if (isKeyHeld(4112)) {
            int idx = menuCursor - 1;
            if (idx >= 0) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(8256)) {
            int idx = menuCursor + 1;
            if (idx < 2) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(16388)) {
            int idx = menuCursor - 1;
            if (idx >= 0) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(33024)) {
            int idx = menuCursor + 1;
            if (idx < 2) {
                menuCursor = idx;
            }
        } else if (isKeyHeld(262144)) {
            menuCursor = 0;
            towerMenuOpen = false;
            clearKeys();
        }
    }

    /**
     * '#' resumes a paused battle.
     */
    public static void handleResumeKey() {
        if (isKeyHeld(1024)) {
            GameData.battlePaused = false;
            clearKeys();
        }
    }

    /**
     * Reads keys for gamePhase: play, or the victory, defeat, revive and guide screens.
     */
    private void updateBattle() {
        switch (gamePhase) {
            case 0: {
                updateBattleFrame();
                break;
            }
            case 1: {
                GameScreen.handleVictoryInput();
                break;
            }
            case 2: {
                GameScreen.handleDefeatInput();
                break;
            }
            case 3: {
                GameScreen.handleReviveInput();
                break;
            }
            case 4: {
                GameScreen.updateGuide();
                break;
            }
        }
    }

    /**
     * Routes battle input. With no menu open, a running battle takes cursor, soft, menu and skill
     * keys; a paused one takes route keys while a route skill is being chosen, and otherwise
     * cursor, soft, menu and resume keys. With a menu open the tower or build menu handler runs.
     * Blocked frames skip it all.
     */
    private static void updateBattleFrame() {
        throttleMoveKeys();
        if (!towerMenuOpen) {
            if (!moveBlocked) {
                if (!GameData.battlePaused) {
                    handleCursorInput();
                    handleSoftKeys();
                    handleOpenMenuInput();
                    handleSkillKeys();
                } else {
                    switch (skillType) {
                        case 0:
                        case 3: {
                            if (routeSelecting) {
                                handleCursorInput();
                                handleRouteInput();
                            }
                            break;
                        }
                    }
                    if (!routeSelecting) {
                        handleCursorInput();
                        handleSoftKeys();
                        handleOpenMenuInput();
                        handleResumeKey();
                    }
                }
            }
        } else if (!moveBlocked) {
            if (towerSelected) {
                handleTowerMenuMove();
                handleTowerMenuConfirm();
            } else {
                handleBuildMenuInput();
            }
        }
        // Clears keys while fire or '5' is still held, so the press does not act again on the next
        // frame.
        consumeFireKey();
    }

    /**
     * Called at the end of drawBattle; throttleMoveKeys compares it with moveDelay and resets it.
     */
    private static void incrementFrame() {
        ++moveTick;
    }

    // lets a held direction key act only every few frames
    public static void throttleMoveKeys() {
        // moveTick resets when a key acts and rises once per paint, so a held key acts every third
        // frame (moveTick 3 > moveDelay 2).
        moveBlocked = false;
        if (isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(4112) || isKeyHeld(8256)) {
            if (moveTick > moveDelay) {
                moveTick = 0;
                return;
            }
            moveBlocked = true;
        }
    }

    public static void consumeFireKey() {
        if (isKeyHeld(65568)) {
            clearKeys();
        }
    }

    /**
     * Takes map pixels, not cells: it reads the 16-px tile at (x / 16, y / 16) and treats any kind
     * but grass (0) as taken. A 32-px cursor cell checks only its top-left tile, so (96, 160)
     * reads column 6, row 10.
     */
    private static boolean isCellOccupied(int col, int row) {
        if (Camera.getTile(col / 16 + row / 16 * Camera.getColumns()) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Slot n builds tower type n × 3, whose level-0 cost is towerCosts[n × 3]; the towers are
     * sorted again after every try.
     */
    private static void buyTower(int slot) {
        int towerType = slot * 3;
        if (GameData.getGold() < Balance.towerCosts[towerType]) {
            startPanelRise();
        } else {
            GameData.spendGold(Balance.towerCosts[towerType]);
            spawnTower(GameData.spriteTemplates[towerType + GameData.towerTemplateOffset], towerType);
        }
        sortTowers();
    }

    // orders towers by their y position so that lower towers are drawn first
    private static void sortTowers() {
        // Exchange sort: an active tower swaps with any later active tower that lies lower on the
        // map (larger y); inactive slots stay where they are.
        int count = GameData.towerSprites.length;
        for (int i = 0; i < count - 1; ++i) {
            if (GameData.towerActive[i]) {
                for (int j = i + 1; j < count; ++j) {
                    if (GameData.towerActive[j] && GameData.towerPositions[i][1] < GameData.towerPositions[j][1]) {
                        swapTowers(i, j);
                    }
                }
            }
        }
    }

    /**
     * Every per-tower array is swapped together, so one index keeps describing one tower.
     */
    private static void swapTowers(int i, int j) {
        Tower tower = GameData.towers[i];
        GameData.towers[i] = GameData.towers[j];
        GameData.towers[j] = tower;
        Sprite sprite = GameData.towerSprites[i];
        GameData.towerSprites[i] = GameData.towerSprites[j];
        GameData.towerSprites[j] = sprite;
        boolean active = GameData.towerActive[i];
        GameData.towerActive[i] = GameData.towerActive[j];
        GameData.towerActive[j] = active;
        int type = GameData.towerTypes[i];
        GameData.towerTypes[i] = GameData.towerTypes[j];
        GameData.towerTypes[j] = type;
        int[] position = GameData.towerPositions[i];
        GameData.towerPositions[i] = GameData.towerPositions[j];
        GameData.towerPositions[j] = position;
        boolean flag = GameData.towerFlags[i];
        GameData.towerFlags[i] = GameData.towerFlags[j];
        GameData.towerFlags[j] = flag;
    }

    /**
     * Draws chars from start on up to maxLines lines, lineHeight apart, each holding the
     * characters that fit under maxWidth. A line grows one character at a time, and when it
     * reaches maxWidth the last character moves to the next line: if 12 characters reach the
     * width, 11 are drawn. Returns the index after the last drawn character, or chars.length when
     * all of it fit.
     */
    public static int drawWrappedText(Graphics graphics, int baseX, int baseY, char[] chars, int start, int maxLines,
                                      int maxWidth, int color, int anchor) {
        graphics.setColor(color);
        graphics.setFont(TextUtil.font);
        int visualLine = 0;
        int startOffset = start;
        int totalChars = chars.length;
        for (int currentLine = 0; currentLine < maxLines; ++currentLine) {
            int charCount = 1;
            while (startOffset < totalChars) {
                if (TextUtil.font.charsWidth(chars, startOffset, charCount) >= maxWidth) {
                    graphics.drawChars(chars, startOffset, charCount - 1, baseX, baseY + visualLine * TextUtil.lineHeight, anchor);
                    startOffset += charCount - 1;
                    ++visualLine;
                    break;
                }
                if (startOffset + charCount >= totalChars) {
                    graphics.drawChars(chars, startOffset, charCount, baseX, baseY + visualLine * TextUtil.lineHeight, anchor);
                    return startOffset + charCount;
                }
                ++charCount;
            }
        }
        return startOffset;
    }

    /**
     * Entry of state 13: picks a tip and clears both pending flags.
     */
    private static void handleUnused() {
        pickLoadingTip();
        introPending = false;
        battlePending = false;
    }

    /**
     * Entry of state 14: picks a tip.
     */
    private static void handleUnused2() {
        pickLoadingTip();
    }

    /**
     * State 14 plays sound 2 and moves to state 9 (with Enemy.startIntro) or battle state 10,
     * depending on which flag is pending, then clears both flags.
     */
    private static void handleExitInputAlt() {
        GameData.stopSound();
        GameData.playSound((byte) 2);
        if (introPending) {
            beginTransition((byte) 9);
            Enemy.startIntro();
        } else if (battlePending) {
            beginTransition((byte) 10);
        }
        introPending = false;
        battlePending = false;
    }

    /**
     * Entry of state 15: loads the ending image and wraps the closing text to 176 px.
     */
    private static void initScrollEnd() {
        endImage = GameData.loadUiImage("/u/end");
        storyLines = TextUtil.wrapText("&", 176);
        storyLineCount = storyLines.length;
        pauseLabel = "T\u1ea1m d\u1eebng";
        storyPaused = false;
    }

    /**
     * The panel is the ending image's height, centred: 240 − h >> 1 means (240 − h) >> 1, since
     * subtraction binds tighter than a shift. Lines start below the panel and rise as on the story
     * screen.
     */
    private static void drawScrollEnd(Graphics graphics) {
        Camera.draw(graphics, Camera.getX(), Camera.getY());
        TextRenderer.fillScreen(graphics, 0);
        TextRenderer.drawImageAnchored(graphics, endImage, 0, 160, 120, 3);
        TextRenderer.drawPanel(graphics, 72, 240 - endImage.getHeight() >> 1, 176, endImage.getHeight());
        for (int i = 0; i < storyLineCount; ++i) {
            if (i * 25 - (stateTimer >> 1) < 0 && (i + 1) * 25 - (stateTimer >> 1) > -endImage.getHeight()) {
                if (i == 0) {
                    TextRenderer.drawText(graphics, storyLines[i], 72 + (TextUtil.indent << 1), (240 - endImage.getHeight() >> 1) + endImage.getHeight() + i * 25 - (stateTimer >> 1), 20, 15526577, 0);
                } else {
                    TextRenderer.drawText(graphics, storyLines[i], 72, (240 - endImage.getHeight() >> 1) + endImage.getHeight() + i * 25 - (stateTimer >> 1), 20, 15526577, 0);
                }
            }
        }
        TextRenderer.drawSoftKeys(graphics, "", pauseLabel, 16777215);
    }

    /**
     * Same timing as handleScrollInput. Once every line and the image height have passed,
     * setLevelParams(41, 100) starts the loading screen with those values.
     */
    private static void handleScrollKeyInput() {
        if (storyPaused) {
            pauseLabel = "Ti\u1ebfp t\u1ee5c";
            --stateTimer;
        } else {
            pauseLabel = "T\u1ea1m d\u1eebng";
            ++stateTimer;
        }
        if (stateTimer >> 1 > storyLineCount * 25 + endImage.getHeight()) {
            setLevelParams(41, 100);
        }
        if (consumeKey(262144)) {
            storyPaused = !storyPaused;
        }
    }

    /**
     * State 12: confirm goes to exit state 21, the right soft key to the title menu.
     */
    private static void handleSkillInput() {
        if (consumeKey(196640)) {
            setState(21);
        } else if (consumeKey(262144)) {
            setState(4);
        }
    }

    /**
     * Writes the progress bytes to the store "tower1".
     */
    public static void saveProgress() {
        saveRecord("tower1");
    }

    /**
     * Reads the 15 purchase bytes from record 1 of store "xmj_l3", creating the store if needed.
     * With no record it returns false and leaves saveData as it is; an empty record zeroes all 15
     * bytes and also returns false.
     */
    private static boolean loadSaveData() {
        try {
            recordStore = RecordStore.openRecordStore("xmj_l3", true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            int recordSize = recordStore.getRecordSize(1);
            if (recordSize != 0) {
                for (int i = 0; i < recordSize; ++i) {
                    saveData[i] = recordStore.getRecord(1)[i];
                }
                recordStore.closeRecordStore();
                System.gc();
                return true;
            }
            for (int i = 0; i < 15; ++i) {
                saveData[i] = 0;
            }
            recordStore.closeRecordStore();
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Writes the 15 purchase bytes as record 1, adding the record the first time.
     */
    private static boolean savePurchaseData() {
        try {
            recordStore = RecordStore.openRecordStore("xmj_l3", true);
            boolean shouldAdd = false;
            if (recordStore.getNumRecords() < 1) {
                shouldAdd = true;
            }
            if (shouldAdd) {
                recordStore.addRecord(saveData, 0, 15);
            } else {
                recordStore.setRecord(1, saveData, 0, 15);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Restores progress from record 1 of the named store; with no record, or an empty one,
     * progress stays as it is.
     */
    private static boolean loadRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            byte[] recordData = recordStore.getRecord(1);
            restoreProgress(recordData);
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the progress bytes as record 1 of the named store, adding it the first time.
     */
    private static boolean saveRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            boolean shouldAdd = false;
            if (recordStore.getNumRecords() < 1) {
                shouldAdd = true;
            }
            byte[] payload = buildProgressBytes();
            if (shouldAdd) {
                recordStore.addRecord(payload, 0, payload.length);
            } else {
                recordStore.setRecord(1, payload, 0, payload.length);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads fields in exactly the order buildProgressBytes writes them, so the two must change
     * together, and the array lengths are taken from the current arrays. A short record ends the
     * reading at the IOException, leaving the remaining fields unchanged. An unlockProgress of 0
     * becomes 1, and levels 0 and 1 are always unlocked after loading.
     */
    private static void restoreProgress(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);
            saveData[7] = dis.readByte();
            GameData.highestLevel = dis.readInt();
            GameData.unlockProgress = dis.readInt();
            if (GameData.unlockProgress == 0) {
                GameData.unlockProgress = 1;
            }
            GameData.setSavedGold(dis.readInt());
            GameData.level2HintShown = dis.readBoolean();
            GameData.level4HintShown = dis.readBoolean();
            GameData.tutorialDone = dis.readBoolean();
            GameData.fullVersion = dis.readBoolean();
            GameData.wallUpgrade = dis.readBoolean();
            GameData.heroSkillUnlocked = dis.readBoolean();
            GameData.fireSoldierUnlocked = dis.readBoolean();
            GameData.doubleGold = dis.readBoolean();
            for (int i = 0; i < GameData.bestScores.length; ++i) {
                GameData.bestScores[i] = dis.readInt();
            }
            for (int i = 0; i < GameData.levelUnlocked.length; ++i) {
                GameData.levelUnlocked[i] = dis.readBoolean();
            }
            GameData.levelUnlocked[0] = true;
            GameData.levelUnlocked[1] = true;
            for (int i = 0; i < GameData.levelStars.length; ++i) {
                GameData.levelStars[i] = dis.readInt();
            }
            dis.close();
            stream.close();
        } catch (IOException exception) {
        }
    }

    /**
     * Progress layout: item byte 7, highest level, unlock progress, saved gold, eight flags, then
     * best scores, unlocked levels and stars per level.
     */
    private static byte[] buildProgressBytes() {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeByte(saveData[7]);
            dos.writeInt(GameData.highestLevel);
            dos.writeInt(GameData.unlockProgress);
            dos.writeInt(GameData.getSavedGold());
            dos.writeBoolean(GameData.level2HintShown);
            dos.writeBoolean(GameData.level4HintShown);
            dos.writeBoolean(GameData.tutorialDone);
            dos.writeBoolean(GameData.fullVersion);
            dos.writeBoolean(GameData.wallUpgrade);
            dos.writeBoolean(GameData.heroSkillUnlocked);
            dos.writeBoolean(GameData.fireSoldierUnlocked);
            dos.writeBoolean(GameData.doubleGold);
            for (int i = 0; i < GameData.bestScores.length; ++i) {
                dos.writeInt(GameData.bestScores[i]);
            }
            for (int i = 0; i < GameData.levelUnlocked.length; ++i) {
                dos.writeBoolean(GameData.levelUnlocked[i]);
            }
            for (int i = 0; i < GameData.levelStars.length; ++i) {
                dos.writeInt(GameData.levelStars[i]);
            }
        } catch (IOException exception) {
        }
        return stream.toByteArray();
    }

    /**
     * Writes the same progress bytes to the store "xmj_l0", adding record 1 the first time.
     */
    private static boolean saveSettings(boolean forceCreate) {
        try {
            recordStore = RecordStore.openRecordStore("xmj_l0", true);
            boolean shouldAdd = false;
            if (recordStore.getNumRecords() < 1) {
                shouldAdd = true;
            }
            byte[] payload = buildSaveBytes();
            if (shouldAdd) {
                recordStore.addRecord(payload, 0, payload.length);
            } else {
                recordStore.setRecord(1, payload, 0, payload.length);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same layout as buildProgressBytes.
     */
    private static byte[] buildSaveBytes() {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeByte(saveData[7]);
            dos.writeInt(GameData.highestLevel);
            dos.writeInt(GameData.unlockProgress);
            dos.writeInt(GameData.getSavedGold());
            dos.writeBoolean(GameData.level2HintShown);
            dos.writeBoolean(GameData.level4HintShown);
            dos.writeBoolean(GameData.tutorialDone);
            dos.writeBoolean(GameData.fullVersion);
            dos.writeBoolean(GameData.wallUpgrade);
            dos.writeBoolean(GameData.heroSkillUnlocked);
            dos.writeBoolean(GameData.fireSoldierUnlocked);
            dos.writeBoolean(GameData.doubleGold);
            for (int i = 0; i < GameData.bestScores.length; ++i) {
                dos.writeInt(GameData.bestScores[i]);
            }
            for (int i = 0; i < GameData.levelUnlocked.length; ++i) {
                dos.writeBoolean(GameData.levelUnlocked[i]);
            }
            for (int i = 0; i < GameData.levelStars.length; ++i) {
                dos.writeInt(GameData.levelStars[i]);
            }
        } catch (IOException exception) {
        }
        return stream.toByteArray();
    }

    /**
     * Receives a payment result: 0 shows the failure view, 1 applies the purchase. For item 0,
     * applyPurchase has already started the wipe to loading, so the second startTransition is
     * ignored while that wipe runs. Item 1 resumes the battle, and other items skip one frame of
     * shop keys. The menu sound plays for any result.
     */
    public final void updateSmsPay(int result) {
        if (result == 0) {
            menuSelectFlag = -3;
        } else if (result == 1) {
            applyPurchase();
            if (purchaseList[selectedItemIndex] == 0) {
                levelId = 1;
                selectedMap = 1;
                startTransition((byte) 7);
            } else if (purchaseList[selectedItemIndex] == 1) {
                gamePhase = 0;
                GameData.battlePaused = false;
            } else {
                this.skipNextInput = true;
            }
        }
        GameData.playSound(GameData.menuSound);
    }

    public final void drawOther(Graphics graphics) {
    }

    public final void keyPointerOther() {
    }
}
