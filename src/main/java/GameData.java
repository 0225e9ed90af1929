/*
 * Holds the game's shared state in public static fields that the canvas, screens and towers read
 * and write directly. Loader methods fill the image and sprite fields from resources: load() takes
 * the HUD images, and the map, tower, enemy and effect loaders build sprites through createSprite,
 * which pairs a number list read by readNumbers with the image of the same id. Battle units live
 * in parallel arrays indexed by slot, 12 for enemies and 40 for towers. Gold is kept in two
 * counters that are spent battle-first, initData and resetData reset progress, and playSound keeps
 * at most one music player and one effect player alive. loadEffectResources and prepareBattle read
 * GameCanvas.levelId, so it must be set before they run.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The game's state: art, sprites, the battle, gold, progress and sound.
public final class GameData {
    public static Image splashLogo;
    public static Image loadingLogo;
    public static Image dialogImage;
    /**
     * Six strip images, each cut by TextRenderer.drawDigits into 11 equal cells.
     */
    public static Image[] digitImages;
    public static Image goldIcon;
    public static Image waveIcon;
    public static Image castleIcon;
    public static Image goldPanelImage;
    public static Image pauseIcon;
    public static Image playIcon;
    public static Image skillFrame;
    public static Image skillIcons;
    public static Image softKeyLeftImage;
    public static Image softKeyRightImage;
    public static Image messageImage;
    public static Image lifeLostImage;
    public static Image lockedImage;
    public static Image skillLockedImage;
    public static Image titleImage;
    public static Image slotIcon0;
    public static Image slotIcon1;
    public static Image slotIcon2;
    public static Image slotIcon4;
    public static Image[] loadingItems;
    // HUD skill icon of each level group
    public static int[] skillIconIndex = {0, 1, 2, 3};

    // sprite ids behind spriteTemplates: 18 towers (type + level), then 9 enemies
    public static int[] iconIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            20, 21, 22, 23, 24, 25, 26, 27, 28};
    /**
     * Template k of spriteTemplates is built from sprite file iconIndex[k]: towers fill 0..17 from
     * files 0..17, and enemies fill 18..26 from files 20..28.
     */
    public static int towerTemplateOffset = 0;
    public static int enemyTemplateOffset = 18;
    /**
     * 27 slots, 18 tower templates plus 9 enemy templates.
     */
    public static Sprite[] spriteTemplates = new Sprite[27];
    public static Sprite[] enemyTemplates = new Sprite[9];
    public static Sprite[] towerIcons;
    public static Sprite castleSprite;
    public static Sprite routeMarker;
    public static Sprite hitEffectSprite;
    public static Sprite skillSprite;
    public static Sprite[] skillEffectSprites;
    public static Sprite[] skillWaveSprites;
    public static int[] skillEffectDelays = new int[15];
    public static int[] skillEffectPositions = new int[30];

    /**
     * Index i in each of these 12-long arrays refers to the same enemy slot; the drawing code
     * treats a slot as on the field only when enemyMoving and enemyAlive are both true.
     */
    public static Enemy[] enemies = new Enemy[12];
    public static Sprite[] enemySprites = new Sprite[12];
    public static int[] enemyHp = new int[12];
    public static int[] enemyMaxHp = new int[12];
    public static boolean[] enemyAlive = new boolean[12];
    public static boolean[] enemyMoving = new boolean[12];
    public static int[] enemyIds = new int[12];
    public static int[][] enemyTargets = new int[12][2];
    public static Sprite[] enemyEffectSprites = new Sprite[12];
    public static boolean[] enemyHit = new boolean[12];
    public static int enemyCount;
    /**
     * Index i in each of these 40-long arrays is one tower slot, and towerActive marks a used
     * slot; resetTowers clears only towers, towerSprites and towerActive, leaving types, positions
     * and flags as they were.
     */
    public static Tower[] towers = new Tower[40];
    public static Sprite[] towerSprites = new Sprite[40];
    public static boolean[] towerActive = new boolean[40];
    public static int[] towerTypes = new int[40];
    public static int[][] towerPositions = new int[40][2];
    public static boolean[] towerFlags = new boolean[40];
    public static int towerCount;
    public static int currentWave;
    public static int waveCount;
    public static boolean waveSpawning;
    public static int castleHp;
    public static boolean battlePaused;
    public static boolean skillActive;
    public static boolean skillMoving;
    public static float skillDamageRate = 0.3f;

    /**
     * Battle gold: prepareBattle sets it to initialGold. savedGold is not touched by prepareBattle
     * and is cleared only by initData, so it carries across battles; both are private and read
     * through getGold and getSavedGold.
     */
    private static int gold;
    private static int savedGold;
    public static int initialGold = 300;

    public static int highestLevel;
    public static int unlockProgress = 1;
    public static int bonusTowers = 1;
    public static int[] bestScores = new int[16];
    public static int[] levelScores = new int[16];
    public static boolean[] levelUnlocked = new boolean[16];
    public static int[] levelStars = new int[16];
    public static int[] unitLevels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public static boolean[] unlockedSkills = new boolean[6];
    public static boolean tutorialDone;
    public static boolean fullVersion;
    public static boolean wallUpgrade;
    public static boolean heroSkillUnlocked;
    public static boolean fireSoldierUnlocked;
    public static boolean doubleGold;
    public static boolean level2HintShown;
    public static boolean level4HintShown;
    public static boolean resetRequested;
    public static int healCount;
    public static byte mode;

    // billing state: nothing in the program sets these
    public static boolean packPaid;
    public static boolean fullGamePaid;
    public static boolean revivePaid;
    public static boolean maxLevelPaid;
    public static boolean cityPaid;
    public static boolean fireTroopPaid;
    public static boolean specialPaid;
    public static boolean heroPaid;

    public static int[] cheatCode = {7, 3, 9, 1, 8, 2, 0, 3, 7};
    public static boolean cheatEnabled;

    public static int volume;
    /**
     * Sound ids below this value are music in playSound: they loop and replace the current music.
     */
    public static byte menuSound = 3;
    public static boolean musicPlaying;
    /**
     * -1 means no music has been chosen yet, and resumeMusic then does nothing.
     */
    private static byte musicId = -1;
    private static Player music;
    private static Player effect;

    /**
     * Appends ".png" to the path; a missing resource gives null instead of an exception, so the
     * image fields can hold null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException exception) {
            return null;
        }
    }

    public static Image loadUiImage(String path) {
        return loadImage(path);
    }

    // the HUD and result images the battle screens draw
    public static void load() {
        // Strips num0 to num5.
        digitImages = new Image[6];
        for (int i = 0; i < digitImages.length; ++i) {
            digitImages[i] = loadImage("/o/num" + i);
        }
        goldIcon = loadImage("/o/gold");
        waveIcon = loadImage("/o/wave");
        castleIcon = loadImage("/o/castle");
        goldPanelImage = loadImage("/o/money");
        pauseIcon = loadImage("/o/pause");
        playIcon = loadImage("/o/play");
        skillFrame = loadImage("/o/skillbox");
        skillIcons = loadImage("/o/skill");
        softKeyLeftImage = loadImage("/o/menukey");
        softKeyRightImage = loadImage("/o/shopkey");
        messageImage = loadImage("/o/message");
        lifeLostImage = loadImage("/o/lost");
        lockedImage = loadImage("/o/lock");
        skillLockedImage = loadImage("/o/skilllock");
        titleImage = loadImage("/menu/win");
        slotIcon0 = loadImage("/menu/i0");
        slotIcon1 = loadImage("/menu/i1");
        slotIcon2 = loadImage("/menu/i2");
        slotIcon4 = loadImage("/menu/i4");
    }

    // the whitespace-separated integers of a text resource
    public static int[] readNumbers(String path) {
        // Starts with room for 64 numbers and doubles when full; the final result is trimmed to
        // the count read.
        int[] numbers = new int[64];
        int count = 0;
        try {
            InputStream in = GameData.class.getResourceAsStream(path);
            int value = 0;
            // sign 0 means no number is in progress; '-' sets it to -1, and the first digit sets
            // it to 1 unless it is already -1.
            int sign = 0;
            int c;
            do {
                c = in.read();
                if (c == '-') {
                    sign = -1;
                } else if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    sign = sign == 0 ? 1 : sign;
                } else if (sign != 0) {
                    if (count == numbers.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(numbers, 0, grown, 0, count);
                        numbers = grown;
                    }
                    numbers[count++] = sign * value;
                    value = 0;
                    sign = 0;
                }
            } while (c != -1);
            in.close();
        } catch (IOException exception) {
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    // sprite data: frame width, frame height, then the frame count of each action (negative: plays once)
    public static Sprite createSprite(int id) {
        // The file must hold at least two numbers. Example "32 48 4 -6": frames are 32 by 48,
        // action 0 has 4 looping frames, and action 1 has 6 frames that play once.
        int[] data = readNumbers("/sp/" + id + ".txt");
        int[] frameCounts = new int[data.length - 2];
        System.arraycopy(data, 2, frameCounts, 0, frameCounts.length);
        return new Sprite(loadImage("/sp/" + id), data[0], data[1], frameCounts);
    }

    public static void loadMapResources() {
        // Sprite files 30 and 31.
        castleSprite = createSprite(30);
        routeMarker = createSprite(31);
    }

    public static void loadTowerResources() {
        for (int i = 0; i < 18; ++i) {
            spriteTemplates[towerTemplateOffset + i] = createSprite(iconIndex[towerTemplateOffset + i]);
        }
        // Six icons share sprite 46's image and frame table through copy, and each keeps its own
        // position and frame.
        towerIcons = new Sprite[6];
        towerIcons[0] = createSprite(46);
        for (int i = 1; i < towerIcons.length; ++i) {
            towerIcons[i] = Sprite.copy(towerIcons[0]);
        }
    }

    public static void loadEnemyResources() {
        // Enemy index 4 (sprite file 24) is skipped, so spriteTemplates[22] is left null here.
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                spriteTemplates[enemyTemplateOffset + i] = createSprite(iconIndex[enemyTemplateOffset + i]);
            }
        }
        hitEffectSprite = createSprite(32);
    }

    // the hero skill of the level group
    public static void loadEffectResources() {
        // Groups of four levels share one skill sprite: levelId 0..3 uses file 40, and levelId 5
        // gives 40 + 5 / 4 = 41.
        skillSprite = createSprite(40 + GameCanvas.levelId / 4);
        // 15 effect copies and 7 wave copies of one sprite each, so every copy can animate on its
        // own.
        skillEffectSprites = new Sprite[15];
        skillEffectSprites[0] = createSprite(44);
        for (int i = 1; i < skillEffectSprites.length; ++i) {
            skillEffectSprites[i] = Sprite.copy(skillEffectSprites[0]);
        }
        skillWaveSprites = new Sprite[7];
        skillWaveSprites[0] = createSprite(45);
        for (int i = 1; i < skillWaveSprites.length; ++i) {
            skillWaveSprites[i] = Sprite.copy(skillWaveSprites[0]);
        }
    }

    public static void resetLevelData() {
        // The number of waves is the length of this level's row in Balance.waves.
        waveCount = Balance.waves[GameCanvas.levelId].length;
        // The castle starts with 20 with the wall upgrade and 10 without it.
        castleHp = wallUpgrade ? 20 : 10;
        levelScores[GameCanvas.levelId] = 0;
        battlePaused = false;
        skillActive = false;
        skillMoving = false;
        GameCanvas.towerMenuOpen = false;
        GameCanvas.menuCursor = 0;
        // Runs after the flags above are cleared.
        GameCanvas.resetWave();
    }

    public static void resetTowers() {
        for (int i = 0; i < towers.length; ++i) {
            towers[i] = null;
            towerSprites[i] = null;
            towerActive[i] = false;
        }
        towerCount = 0;
    }

    public static void prepareBattle() {
        gold = initialGold;
        // Copies the castleHp set by resetLevelData, so resetLevelData must run first. The skill
        // type uses the same levelId / 4 grouping as loadEffectResources.
        GameScreen.targetGold = castleHp;
        GameCanvas.skillType = GameCanvas.levelId / 4;
    }

    /**
     * Zeroes only the HP and the hit flag; enemyAlive and enemyMoving are left for other code to
     * change.
     */
    public static void removeEnemy(int index) {
        enemyHp[index] = 0;
        enemyHit[index] = false;
    }

    // battle gold: what the battle earned plus the saved gold that purchases added
    public static int getGold() {
        return gold + savedGold;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    // spends the battle's gold first, then the saved gold
    public static void spendGold(int amount) {
        // Takes from battle gold first, and the shortfall comes out of savedGold. Example: gold
        // 50, savedGold 200, spend 80 → gold -30 → savedGold 170, gold 0, so getGold goes from 250
        // to 170. Nothing checks the total, so callers compare with getGold first, or savedGold
        // goes negative.
        gold -= amount;
        if (gold < 0) {
            savedGold += gold;
            gold = 0;
        }
    }

    public static int getSavedGold() {
        return savedGold;
    }

    public static void setSavedGold(int amount) {
        savedGold = amount;
    }

    public static void initData() {
        // Resets the in-memory progress only: levels 0 and 1 start unlocked. Battle gold,
        // unlockedSkills and cheatEnabled are left as they are.
        highestLevel = 0;
        unlockProgress = 1;
        bonusTowers = 1;
        savedGold = 0;
        tutorialDone = false;
        fullVersion = false;
        wallUpgrade = false;
        heroSkillUnlocked = false;
        fireSoldierUnlocked = false;
        doubleGold = false;
        level2HintShown = false;
        level4HintShown = false;
        for (int i = 0; i < 16; ++i) {
            bestScores[i] = 0;
            levelScores[i] = 0;
            levelStars[i] = 0;
            levelUnlocked[i] = i < 2;
        }
    }

    public static void resetData() {
        // Clears memory first, then deletes the "tower1" store; any exception, such as a store
        // that does not exist, is ignored.
        initData();
        try {
            RecordStore.deleteRecordStore("tower1");
        } catch (Exception exception) {
        }
        resetRequested = false;
    }

    public static boolean hasSave() {
        try {
            // Opens with create set to false, so a missing store raises an exception and gives
            // false instead of creating an empty store.
            RecordStore store = RecordStore.openRecordStore("tower1", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records > 0;
        } catch (Exception exception) {
            return false;
        }
    }

    // records the end of the tutorial, and the progress won with it
    public static void setFlag(boolean done) {
        tutorialDone = done;
        // Progress is not saved while the cheat is on.
        if (!cheatEnabled) {
            GameCanvas.saveProgress();
        }
    }

    public static void resetHealCount() {
        healCount = 0;
    }

    public static void setMode(byte newMode) {
        mode = newMode;
    }

    // opens the tower slots that play opens; nothing that is sold
    public static void applyCheat() {
        bonusTowers = 4;
    }

    // sounds 0 to 2 are music and loop, the others play once
    public static void playSound(byte id) {
        // A music id stops the current music and is remembered even when the volume is 0, so
        // resumeMusic can start it once the volume is raised.
        if (id < menuSound) {
            stopSound();
            musicId = id;
        }
        // At volume 0 no player is created.
        if (volume == 0) {
            return;
        }
        try {
            Player player = Manager.createPlayer(GameData.class.getResourceAsStream("/s/" + id + ".wav"), "audio/x-wav");
            // The player is realized before setLevel asks it for its VolumeControl, and
            // setLoopCount(-1), endless looping, is set before start.
            player.realize();
            if (id < menuSound) {
                player.setLoopCount(-1);
                music = player;
            } else {
                // The previous effect is closed, so at most one effect player stays open.
                if (effect != null) {
                    effect.close();
                }
                effect = player;
            }
            setLevel(player);
            player.start();
            // Music sets the flag; an effect leaves it as it was. If creating or starting the
            // player fails, the exception is dropped after any old music was already closed.
            musicPlaying = id < menuSound || musicPlaying;
        } catch (Exception exception) {
        }
    }

    public static void stopSound() {
        // musicId is kept, so resumeMusic restarts the same track.
        musicPlaying = false;
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void resumeMusic() {
        if (musicId >= 0) {
            playSound(musicId);
        }
    }

    // keeps the music at the volume of the settings
    public static void update() {
        // Only the music player is updated; a playing effect keeps the level it started with.
        if (music != null) {
            setLevel(music);
        }
    }

    private static void setLevel(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // Maps volume onto the 0..100 level in eighths: 8 gives 100, and 3 gives 300 / 8 = 37.
            control.setLevel(volume * 100 / 8);
        }
    }
}
