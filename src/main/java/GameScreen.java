/*
 * Draws the game's menu-side screens and runs their input: a framed backdrop, the six-slot shop
 * grid, the five-row main menu, level select, the victory, defeat and revive result screens, the
 * new-hero panel, and a chain of in-battle tutorial guides. Images sit in static fields that load
 * methods fill and release methods set to null, so a screen's load method must run before its draw
 * method. Most screens pair a per-frame draw method with a handler that reads GameCanvas key
 * masks, moves a static cursor, and on confirm or back changes GameCanvas state, sub-state or
 * gamePhase and clears keys. Guides are picked by screenId, which startGuide sets and drawGuide
 * and updateGuide dispatch on; their handlers move on by calling startGuide with the next id or
 * endGuide. Animation counters are shared statics advanced inside draw methods, so the number of
 * draw calls per frame sets their pace.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
 /**
  * drawLoading passes frameFlag >> 3 to its gauge, so the gauge reading changes once per eight
  * units of this value; 40 would give 5.
  */
 private static byte frameFlag = 0;

 /**
  * Image fields are filled by the load methods below and set to null by the matching release
  * methods. The draw methods call getWidth and drawImage on them with no null checks, so drawing a
  * screen after its images are released throws NullPointerException.
  */
 public static Image skyImage;
 public static Image panelImage;
 public static Image panelCornerImage;
 public static Image pageArrowImage;
 public static Image frameCornerImage;
 public static Image groundImage;
 public static Image cornerGemImage;
 public static Image hillImage;
 public static Image cloudImage;
 public static Image barImage;
 public static Image barEdgeImage;
 public static Image groundTileImage;
 public static Image failImage;
 public static Image tiaoImage;
 public static Image zhanImage;
 public static Image barFillImage;
 public static Image barEmptyImage;
 /**
  * Four entries each, one per level-select page, created by loadLevelSelectImages and indexed by
  * cursorSlot / 4. Each image holds four row frames side by side, and a row picks its frame by
  * shifting the image left under a one-frame clip.
  */
 public static Image[] unitFrontImages;
 public static Image[] unitBackImages;
 public static Image selectFrameImage;
 public static Image unitTitleImage;
 public static Image unitMarkImage;
 public static Image unitBannerImage;
 public static Image unitSlotImage;
 public static Image unitHealthImage;
 public static Image notOpenImage;
 public static Image battleTitleImage;
 public static Image battleSubtitleImage;
 public static Image cursorImage;
 public static Image titleBarImage;
 public static Image padImage1;
 public static Image padImage2;
 public static Image padImage3;
 public static Image padImage4;
 public static Image padImage5;
 public static Image keyImage0;
 public static Image dialogImage;
 public static Image dialogOverlayImage;
 public static Image deskImage;
 public static Image mainMenuImage;
 public static Image slotImage;
 public static Image slotSelectedImage;
 public static Image generalImage;
 public static Image selectBorderImage;
 public static Image dividerImage;
 public static Image congratsImage;
 public static Image newHeroNameImage;
 public static Image hotHeroImage;
 public static Image smsRecommendImage;
 public static Image smsTitleImage;
 public static Image smsIntroImage;
 public static Image starImage;
 public static Image emptyStarImage;
 
 /**
  * Shared by drawBobbingFrame and drawFrame, which both add one per call and wrap it at 10; how
  * many of those calls a frame makes sets how often bobDirection flips.
  */
 private static int frameCounter = 0;
 /**
  * Sign flips when drawBobbingFrame finds frameCounter at 0; its size of 2 is how far, in pixels,
  * the title image and its side frames bob.
  */
 private static int bobDirection = 2;
 /**
  * Only written by drawShopGrid to follow selectedItem.
  */
 private static int prevSelection = -1;
 /**
  * Shop cursor, 0 to 5, laid out three per row: 0 to 2 on the top row and 3 to 5 below. The
  * hero-shop and recruit guides set it to 5 and 3 before their purchase steps check it.
  */
 private static int selectedItem = 0;
 private static Sprite heroSprite;
 /**
  * Main menu cursor, 0 to 4; reset to 0 after any confirm or back there and by the two notice
  * handlers.
  */
 public static int selectedIndex = 0;
 /**
  * Recomputed from frameCornerImage's height by each list draw; it centres the hill title in the
  * top band and is where menu rows start.
  */
 public static int borderHeight = 0;
 /**
  * Counts 0 to 3, advanced by drawShopGrid and drawMenuList and wrapped at 4; it drives the shop
  * border flash and the menu gem bob.
  */
 private static int animFrame = 0;
 /**
  * Plus or minus one; flips when animFrame is a multiple of 4, and is added to the main menu gem's
  * y.
  */
 private static int flipDirection = 1;
 /**
  * Set to GameCanvas.gameState just before a shop or main-menu purchase entry is acted on.
  */
 public static int savedKeyState = 0;
 /**
  * Counts drawVictory frames; handleVictoryInput ignores keys until tickerFrame / 2 exceeds 30,
  * i.e. from 62 draws on. resetResultCounters zeroes it.
  */
 private static int tickerFrame = 0;
 /**
  * Set to castleHp by a paid revive; drawVictory rates the castle against it for the second and
  * third stars.
  */
 public static int targetGold;
 /**
  * Set when a victory or defeat screen is left; resetTransition clears it.
  */
 public static boolean transitioning = false;
 private static int bgFrame = 0;
 /**
  * Set by unlockHero; cleared by resetTransition and by every drawRewardGuide call.
  */
 public static boolean tipVisible = false;
 public static boolean bossSpawned = false;
 public static boolean waveHintShown = false;
 /**
  * Created by unlockHero, drawn by drawNewHeroPanel and dropped by handleNewHeroInput, so
  * unlockHero must run before each new-hero screen.
  */
 private static Sprite effectSprite;
 /**
  * Both set by unlockHero; skillIndex picks one of the four rows of newHeroNameImage.
  */
 private static String skillDescription;
 private static int skillIndex;
 /**
  * Level select cursor, 0 to 15: page is cursorSlot / 4 and row is cursorSlot % 4, so slot 9 is
  * page 2, row 1.
  */
 private static int cursorSlot = 0;
 /**
  * animTick counts 0 to 7 in drawLevelList; bobOffset flips between 1 and -1 each time animTick is
  * 0 there, moving the arrows and the row gem.
  */
 private static int animTick = 0;
 private static int bobOffset = 1;
 /**
  * showNotOpen sets the timer to 20; drawNotOpen shows the image, then counts down and hides it
  * once the timer drops below 0, giving 21 drawn frames.
  */
 private static boolean flashActive = false;
 private static int flashTimer = 0;
 /**
  * Text colours passed to TextRenderer by the guides and the revive screen.
  */
 public static int whiteColor = 0xFFFFFF;
 public static int redColor = 0xFF335A;
 /**
  * Id of the active guide, set by startGuide; ids 7, 10, 12 and 15 have no case in drawGuide or
  * updateGuide.
  */
 public static int screenId;
 /**
  * tickCounter counts drawKeyPadGuide frames; hintBobDir flips when it is a multiple of 4 and
  * picks which of the key image's two frames shows.
  */
 private static int tickCounter = 0;
 private static int hintBobDir = 1;
 /**
  * Plus or minus one pixel added to the guide pointers' position; flipped by the guide draw
  * methods on gameFrame and by the shop pointers on cursorBlink.
  */
 private static int shakeOffset = 1;
 /**
  * Build-guide tip state: showBuildTip sets the text and zeroes the timer, and drawBuildGuide
  * hides the tip when the timer reaches 20.
  */
 private static int tipTimer = 0;
 private static boolean tipShowing = false;
 private static String tipText;
 /**
  * Same scheme for the upgrade guide, run by showUpgradeTip and drawUpgradeGuide.
  */
 private static int tip2Timer = 0;
 private static boolean tip2Showing = false;
 private static String tip2Text;
 /**
  * Counts 0 to 4 in the two shop pointer screens; shakeOffset flips when it is 0, so the pointer
  * moves once every five draws.
  */
 public static int cursorBlink = 0;
 public static boolean pauseRequested = false;
 /**
  * dialogFrames counts drawRewardGuide calls and sets dialogDone at 40; dialogTimer and
  * secondDialogDone time the 20-frame reminder in drawFireBuildGuide.
  */
 private static int dialogFrames = 0;
 private static boolean dialogDone = false;
 private static int dialogTimer = 0;
 private static boolean secondDialogDone = false;
 /**
  * Top edge of the guide title bar; guide text is drawn 22 or 30 pixels below it.
  */
 public static int topY = 17;

 /**
  * The argument is ignored; the call only switches GameCanvas to state 11.
  */
 public static void enterState(int unused) {
  GameCanvas.setState(11);
 }

 /**
  * GameData.load runs first, then the frame images that drawBackground and the page arrows need,
  * then the menu backdrop.
  */
 public static void loadCommonImages() {
  GameData.load();
  loadFrameImages();
  loadMenuBackground();
 }

 /**
  * Loads the pointer, title bar, five pad images and the two-frame key image used by the guide
  * screens; the first loaded image is not kept in a field.
  */
 public static void loadTutorialImages() {
  GameData.loadImage("/o/way4");
  cursorImage = GameData.loadImage("/o/way8");
  titleBarImage = GameData.loadImage("/o/stringdesk");
  padImage1 = GameData.loadImage("/o/yd1");
  padImage2 = GameData.loadImage("/o/yd2");
  padImage3 = GameData.loadImage("/o/yd3");
  padImage4 = GameData.loadImage("/o/yd4");
  padImage5 = GameData.loadImage("/o/yd5");
  keyImage0 = GameData.loadImage("/o/key0");
 }

 public static void releaseTutorialImages() {
  cursorImage = null;
  titleBarImage = null;
  padImage1 = null;
  padImage2 = null;
  padImage3 = null;
  padImage4 = null;
  padImage5 = null;
  keyImage0 = null;
 }

 /**
  * The notice guides 16 and 17 draw these two images; drawNoticeDialog needs them loaded.
  */
 public static void loadDialogImages() {
  dialogImage = GameData.loadImage("/menu/dk9");
  dialogOverlayImage = GameData.loadImage("/menu/dk10");
 }

 public static void releaseDialogImages() {
  dialogImage = null;
  dialogOverlayImage = null;
 }

 /**
  * These images back drawBackground, the bobbing title, the page arrows and the corner gem, so any
  * screen using those needs this call first.
  */
 private static void loadFrameImages() {
  skyImage = GameData.loadImage("/menu/c22");
  selectFrameImage = GameData.loadImage("/menu/t9");
  frameCornerImage = GameData.loadImage("/menu/a3");
  cornerGemImage = GameData.loadImage("/menu/a4");
  hillImage = GameData.loadImage("/menu/a5");
  pageArrowImage = GameData.loadImage("/menu/a6");
  groundImage = GameData.loadImage("/menu/a7");
  cloudImage = GameData.loadImage("/menu/a8");
  groundTileImage = GameData.loadImage("/menu/a13");
 }

 /**
  * Paired with releaseMenuBackground.
  */
 public static void loadMenuBackground() {
  deskImage = GameData.loadImage("/menu/deskBeiJing");
  mainMenuImage = GameData.loadImage("/menu/mainmenu");
 }

 public static void releaseMenuBackground() {
  deskImage = null;
  mainMenuImage = null;
 }

 /**
  * Fresh arrays are made on each call, so a second call replaces both arrays rather than reusing
  * them.
  */
 public static void loadLevelSelectImages() {
  unitFrontImages = new Image[4];
  unitBackImages = new Image[4];
  barFillImage = GameData.loadImage("/menu/bk21");
  barEmptyImage = GameData.loadImage("/menu/bk22");
  unitFrontImages[0] = GameData.loadImage("/menu/c1");
  unitBackImages[0] = GameData.loadImage("/menu/c2");
  unitFrontImages[1] = GameData.loadImage("/menu/c3");
  unitBackImages[1] = GameData.loadImage("/menu/c4");
  unitFrontImages[2] = GameData.loadImage("/menu/c5");
  unitBackImages[2] = GameData.loadImage("/menu/c6");
  unitFrontImages[3] = GameData.loadImage("/menu/c7");
  unitBackImages[3] = GameData.loadImage("/menu/c8");
  unitTitleImage = GameData.loadImage("/menu/t1");
  unitMarkImage = GameData.loadImage("/menu/t3");
  unitBannerImage = GameData.loadImage("/menu/t6");
  unitSlotImage = GameData.loadImage("/menu/t7");
  unitHealthImage = GameData.loadImage("/menu/t8");
  notOpenImage = GameData.loadImage("/o/notopenclass");
 }

 /**
  * System.gc is asked to run after the references are dropped so the images can be reclaimed
  * before another screen loads its own.
  */
 public static void releaseLevelSelectImages() {
  barFillImage = null;
  barEmptyImage = null;
  unitFrontImages = null;
  unitBackImages = null;
  unitTitleImage = null;
  unitMarkImage = null;
  unitBannerImage = null;
  unitSlotImage = null;
  unitHealthImage = null;
  notOpenImage = null;
  System.gc();
 }

 /**
  * Loads the main menu and shop images plus the congrats, hero name and hot-hero images used by
  * the new-hero and shop screens; two images are loaded without being stored.
  */
 public static void loadMainMenuImages() {
  GameCanvas.loadStep = 0;
  panelImage = GameData.loadImage("/menu/a2");
  panelCornerImage = GameData.loadImage("/menu/a1");
  barImage = GameData.loadImage("/menu/a9");
  barEdgeImage = GameData.loadImage("/menu/a10");
  GameData.loadImage("/menu/a11");
  GameData.loadImage("/menu/a12");
  slotImage = GameData.loadImage("/menu/bk");
  slotSelectedImage = GameData.loadImage("/menu/bk3");
  generalImage = GameData.loadImage("/menu/wujiang");
  selectBorderImage = GameData.loadImage("/menu/xzk1");
  dividerImage = GameData.loadImage("/menu/ds");
  congratsImage = GameData.loadImage("/menu/gongxi");
  newHeroNameImage = GameData.loadImage("/menu/newheroname");
  hotHeroImage = GameData.loadImage("/menu/hothero1");
  smsRecommendImage = GameData.loadImage("/menu/smstuijian");
  smsTitleImage = GameData.loadImage("/menu/smsbiaoti");
  smsIntroImage = GameData.loadImage("/menu/smsjieshao");
 }

 /**
  * slotSelectedImage, congratsImage, newHeroNameImage and hotHeroImage are not cleared here, so
  * they stay loaded after this call.
  */
 public static void releaseMainMenuImages() {
  panelImage = null;
  panelCornerImage = null;
  barImage = null;
  barEdgeImage = null;
  slotImage = null;
  generalImage = null;
  selectBorderImage = null;
  dividerImage = null;
  smsRecommendImage = null;
  smsTitleImage = null;
  smsIntroImage = null;
  System.gc();
 }

 /**
  * Images for drawVictory, drawDefeat and drawRevive; one loaded image is not stored.
  */
 public static void loadResultImages() {
  battleTitleImage = GameData.loadImage("/menu/b10");
  battleSubtitleImage = GameData.loadImage("/menu/b9");
  starImage = GameData.loadImage("/menu/star2");
  emptyStarImage = GameData.loadImage("/menu/notstar");
  GameData.loadImage("/menu/gui");
  failImage = GameData.loadImage("/menu/shibai");
  tiaoImage = GameData.loadImage("/menu/tiao");
  zhanImage = GameData.loadImage("/menu/zhan");
 }

 public static void releaseResultImages() {
  battleTitleImage = null;
  battleSubtitleImage = null;
  starImage = null;
  emptyStarImage = null;
  failImage = null;
  tiaoImage = null;
  zhanImage = null;
  System.gc();
 }

 /**
  * Resets the clip to the whole 320 by 240 screen first, since earlier draws leave small clips
  * behind, then fills it with a solid colour under the layers below.
  */
 public static void drawBackground(Graphics graphics) {
  graphics.setClip(0, 0, 320, 240);
  graphics.setColor(11356744);
  graphics.fillRect(0, 0, 320, 240);
  // The sky image is drawn four times to fill the upper screen: as is at the top left, mirrored
  // (transform 2) against the right edge, flipped vertically (transform 1) below the first copy,
  // and turned 180 degrees (transform 3) below the mirrored one.
  graphics.drawRegion(skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight(), 0, 0, 0, 20);
  graphics.drawRegion(skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight(), 2, 320, 0, 24);
  graphics.drawRegion(skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight(), 1, 0, skyImage.getHeight(), 20);
  graphics.drawRegion(skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight(), 3, 320, skyImage.getHeight(), 24);
  // Clouds go over the sky and under the ground and corners drawn after.
  drawCloudBorder(graphics);
  int k7 = 0;
  // Rounds up so the tiles reach the right edge; a 48-wide tile gives 320 % 48 = 32, so 6 + 1 = 7
  // tiles covering 336 pixels.
  if (320 % groundTileImage.getWidth() > 0) {
   k7 = 320 / groundTileImage.getWidth() + 1;
  } else {
   k7 = 320 / groundTileImage.getWidth();
  }

  for(int i=0;i<k7;i++){
   // Anchor 36 is bottom-left, so each tile's bottom sits at the top of the ground strip.
   graphics.drawImage(groundTileImage, (i)*groundTileImage.getWidth(), 240-groundImage.getHeight(), 36);
  }
  // Floor division counts only whole images; a 100-wide ground image gives 3 copies covering 300
  // pixels, bottom-anchored on the screen's lower edge.
  for(int i=0;i<320/groundImage.getWidth();i++){
   graphics.drawImage(groundImage, (i)*groundImage.getWidth(), 240, 36);
  }
  // Corner pieces: as is at the bottom left, mirrored at the bottom right, flipped vertically at
  // the top left and turned 180 degrees at the top right, each anchored to its own screen corner.
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0, 0, 240, 36);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2, 320, 240, 40);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 1, 0, 0, 20);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 3, 320, 0, 24);
 }

 // The cloud strip holds five tiles: corners, top edge and the two side edges.
 private static void drawCloudBorder(Graphics graphics) {
  // One tile is a fifth of the strip's width; a 200-wide strip gives 40-pixel tiles.
  int k1 = cloudImage.getWidth() / 5;
  int l1 = cloudImage.getHeight();
  // Drawing the strip at x 0 under a one-tile clip shows tile 0, the top-left corner.
  graphics.setClip(0, 0, k1, l1);
  graphics.drawImage(cloudImage, 0, 0, 20);
  // The strip is shifted left by four tiles so tile 4 lands in the clip at the right edge; with
  // 40-pixel tiles it is drawn at 120 and shows from 280.
  graphics.setClip(320 - k1, 0, k1, l1);
  graphics.drawImage(cloudImage, 320 - k1 - k1 * 4, 0, 20);
  // Fills the top edge between the corners with tile 1; with 40-pixel tiles i1 runs 1 to 6 and
  // covers x 40 to 279.
  for (int i1 = 1; i1 < 320 / k1 - 1; i1++) {
   graphics.setClip(k1 * i1, 0, k1, l1);
   graphics.drawImage(cloudImage, k1 * i1 - k1 * 1, 0, 20);
  }

  // Row 0 is the corners' row, so side rows start at 1; tile 2 fills the left side and tile 3 the
  // right. With 40-pixel rows, rows 1 to 5 cover y 40 to 239.
  for (int j1 = 1; j1 < 240 / l1; j1++) {
   graphics.setClip(0, j1 * l1, k1, l1);
   graphics.drawImage(cloudImage, 0 - k1 * 2, j1 * l1, 20);
   graphics.setClip(320 - k1, j1 * l1, k1, l1);
   graphics.drawImage(cloudImage, 320 - k1 - k1 * 3, j1 * l1, 20);
  }
  // Restores the full-screen clip so later drawing is not cut to the last tile.
  graphics.setClip(0, 0, 320, 240);
 }

 // Draws one frame of a vertical strip with a bobbing selection frame on both sides.
 public static void drawBobbingFrame(Graphics graphics, Image image, int frameCount, int frame, int x, int y, int anchor) {
  // The strip is frameCount frames stacked vertically; a 270-high strip with 9 frames gives
  // 30-pixel frames.
  int width = image.getWidth();
  int height = image.getHeight() / frameCount;
  // With three calls in total per frame, as drawShopGrid makes, this call sees frameCounter 0, 3,
  // 6, 9, 2, 5, 8, 1, 4, 7 and then 0 again, so the direction flips once every ten frames.
  if (frameCounter % 10 == 0) {
   bobDirection = -bobDirection;
  }
  // Anchors 24, 36 and 40 (top-right, bottom-left, bottom-right) are turned into a top-left
  // position so the clip and the later drawImage with anchor 20 agree; any other anchor is taken
  // as top-left.
  if (anchor == 24) {
   x -= width;
  } else if (anchor == 36) {
   y -= height;
  } else if (anchor == 40) {
   x -= width;
   y -= height;
  }
  // Frames 0, 1, 6 and 7 have the side frames tucked 22 pixels inward over the image edges; other
  // frames place them flush outside. The left one is drawn as is and the right one mirrored.
  if (frame == 0 || frame == 1 || frame == 7 || frame == 6) {
   graphics.setClip(x - selectFrameImage.getWidth() + 22, y + bobDirection, selectFrameImage.getWidth(), selectFrameImage.getHeight());
   graphics.drawRegion(selectFrameImage, 0, 0, selectFrameImage.getWidth(), selectFrameImage.getHeight(), 0, x - selectFrameImage.getWidth() + 22, y + bobDirection, 20);
   graphics.setClip(x + width - 22 - 4, y + bobDirection, selectFrameImage.getWidth(), selectFrameImage.getHeight());
   graphics.drawRegion(selectFrameImage, 0, 0, selectFrameImage.getWidth(), selectFrameImage.getHeight(), 2, x + width - 22 - 4, y + bobDirection, 20);
  } else {
   graphics.setClip(x - selectFrameImage.getWidth() + 0, y + bobDirection, selectFrameImage.getWidth(), selectFrameImage.getHeight());
   graphics.drawRegion(selectFrameImage, 0, 0, selectFrameImage.getWidth(), selectFrameImage.getHeight(), 0, x - selectFrameImage.getWidth() + 0, y + bobDirection, 20);
   graphics.setClip(x + width - 0, y + bobDirection, selectFrameImage.getWidth(), selectFrameImage.getHeight());
   graphics.drawRegion(selectFrameImage, 0, 0, selectFrameImage.getWidth(), selectFrameImage.getHeight(), 2, x + width - 0, y + bobDirection, 20);
  }
  // The side frames move by +bobDirection and the image by -bobDirection, so the two move in
  // opposite directions.
  graphics.setClip(x, y - bobDirection, width, height);
  // Shifting the image up by height * frame under a one-frame clip shows that frame; with a 270-pixel
  // strip of 9 frames each frame is 30 high and frame 2 is drawn 60 pixels up.
  graphics.drawImage(image, x, y - height * frame - bobDirection, 20);
  // Wraps at 10, the same period used for the flip test above.
  frameCounter++;
  if (frameCounter == 10) {
   frameCounter = 0;
  }
 }

 // Draws one frame of a vertical strip at the given anchor.
 public static void drawFrame(Graphics graphics, Image image, int frameCount, int frame, int x, int y, int anchor) {
  // Same frame selection as drawBobbingFrame, with no bobbing and no side frames.
  int width = image.getWidth();
  int height = image.getHeight() / frameCount;
  if (anchor == 24) {
   x -= width;
  } else if (anchor == 36) {
   y -= height;
  } else if (anchor == 40) {
   x -= width;
   y -= height;
  }
  graphics.setClip(x, y, width, height);
  graphics.drawImage(image, x, y - height * frame, 20);
  // Also advances the shared frameCounter, so each drawFrame call shifts when drawBobbingFrame
  // next flips bobDirection.
  frameCounter++;
  if (frameCounter == 10) {
   frameCounter = 0;
  }
 }

 /**
  * Needs loadFrameImages and loadMainMenuImages done first, plus the GameData slot icons.
  */
 public static void drawShop(Graphics graphics) {
  drawBackground(graphics);
  drawShopGrid(graphics, 6);
  GameCanvas.drawSoftKeyImages(graphics);
 }

 /**
  * Takes the same icon entry as unlockHero's default case and sets action 2 on the new sprite.
  */
 public static void createHeroSprite() {
  heroSprite = GameData.createSprite(GameData.iconIndex[15 + GameData.towerTemplateOffset]);
  heroSprite.setAction((byte)2);
 }

 private static void drawShopGrid(Graphics graphics, int k1) {
  if (prevSelection != selectedItem) {
   prevSelection = selectedItem;
  }
  // Centres hill frame 0 in the band as tall as the corner image; a 40-pixel band with 30-pixel
  // frames gives y 5.
  borderHeight = frameCornerImage.getHeight();
  drawBobbingFrame(graphics, hillImage, 9, 0, (320 - hillImage.getWidth()) / 2, (borderHeight - hillImage.getHeight() / 9) / 2, 20);
  if (animFrame == 0) {
   animFrame = -animFrame;
  }
  for (int i2 = 0; i2 < k1; i2++) {
   // Column is i2 % 3 and row i2 / 3 from origin (90, 48); with 40 by 40 slots, slot 4 is column
   // 1, row 1 at x 135, y 92.
   int j2 = i2 % 3 * (slotImage.getWidth() + 5);
   int k2 = i2 / 3 * (slotImage.getHeight() + 4);
   // l2 and i3 are reference points from the border's size, used only for the clip of slot 2's
   // icon.
   int l2 = 90 + j2 + selectBorderImage.getWidth() / 2 - 4;
   int i3 = 48 + k2 + selectBorderImage.getHeight() - 15;
   // The selected slot draws the highlighted slot image and the border, then its icon; the icon
   // uses whatever clip was last set.
   if (i2 == selectedItem) {
    graphics.setClip(90 + j2, 48 + k2, slotImage.getWidth(), slotImage.getHeight());
    graphics.drawImage(slotSelectedImage, 90 + j2, 48 + k2, 20);
    graphics.setClip(90 + j2 - 1, 48 + k2 - 1, selectBorderImage.getWidth(), selectBorderImage.getHeight());
    graphics.drawImage(selectBorderImage, 90 + j2 - 1, 48 + k2 - 1, 20);
    // animFrame is 1 to 3 on three draws out of four, so the border is drawn a second time on
    // those draws.
    if (animFrame > 0) {
     graphics.drawImage(selectBorderImage, 90 + j2 - 1, 48 + k2 - 1, 20);
    }
    switch (selectedItem) {
    case 0:
     graphics.drawImage(GameData.slotIcon0, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 1:
     graphics.drawImage(GameData.slotIcon1, 90 + j2 + 6, 48 + k2 + 4, 20);
     break;

    // Slot 2's icon has its own clip taken from l2 and i3, so it is cut to that rectangle rather
    // than to the slot.
    case 2:
     graphics.setClip(l2 + 3 - GameData.slotIcon2.getWidth() / 2, i3 + 9 - GameData.slotIcon2.getHeight(), GameData.slotIcon2.getWidth(), GameData.slotIcon2.getHeight());
     graphics.drawImage(GameData.slotIcon2, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 3:
     graphics.drawImage(hotHeroImage, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 4:
     graphics.drawImage(GameData.slotIcon4, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 5:
     graphics.drawImage(generalImage, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;
    }
   } else {
    // Unselected slots are clipped to the border's size, not the slot's, and their icons stay
    // under that clip.
    graphics.setClip(90 + j2, 48 + k2, selectBorderImage.getWidth(), selectBorderImage.getHeight());
    graphics.drawImage(slotImage, 90 + j2, 48 + k2, 20);
    switch (i2) {
    case 0:
     graphics.drawImage(GameData.slotIcon0, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 1:
     graphics.drawImage(GameData.slotIcon1, 90 + j2 + 6, 48 + k2 + 4, 20);
     break;

    case 2:
     graphics.setClip(l2 + 3 - GameData.slotIcon2.getWidth() / 2, i3 + 9 - GameData.slotIcon2.getHeight(), GameData.slotIcon2.getWidth(), GameData.slotIcon2.getHeight());
     graphics.drawImage(GameData.slotIcon2, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 3:
     graphics.drawImage(hotHeroImage, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 4:
     graphics.drawImage(GameData.slotIcon4, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;

    case 5:
     graphics.drawImage(generalImage, 90 + j2 + 3, 48 + k2 + 4, 20);
     break;
    }
   }
  }

  // The divider row sits 12 pixels below the second slot row and is tiled in whole images across
  // the screen.
  graphics.setClip(0, 48 + 2 * (slotImage.getHeight() + 4) + 12, 320, dividerImage.getHeight());
  for (int j3 = 0; j3 < 320 / dividerImage.getWidth(); j3++) {
   graphics.drawImage(dividerImage, j3 * dividerImage.getWidth(), 48 + 2 * (slotImage.getHeight() + 4) + 12, 20);
  }

  // smsTitleImage and smsIntroImage hold six rows, one per shop item; selectedItem picks the row.
  // A 180-high intro image gives 30-pixel rows, so item 3 is drawn 90 pixels up.
  int k3 = smsTitleImage.getWidth();
  int l3 = smsTitleImage.getHeight() / 6;
  int l3_y = 48 + 2 * (selectBorderImage.getHeight() + 4) - l3 * 2 / 4 + 5;
  int l3_x = 160 - smsIntroImage.getWidth() / 2;
  int i4 = 48 + 2 * (selectBorderImage.getHeight() + 4) - l3 / 4 + 5;
  int i4_x = smsIntroImage.getWidth();
  int j4_y = smsIntroImage.getHeight() / 6;
  graphics.setClip(5, l3_y, k3, l3);
  graphics.drawImage(smsTitleImage, 5, l3_y - selectedItem * l3, 20);
  graphics.setClip(l3_x, i4, i4_x, j4_y);
  graphics.drawImage(smsIntroImage, l3_x, i4 - selectedItem * j4_y, 20);
  // Page arrows use frames 0 and 1 of the six-frame pageArrowImage, placed 8 pixels past each side
  // edge with their bottoms a quarter frame above the screen's bottom.
  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
  // Wraps at 4, giving the border flash its four-draw cycle.
  animFrame++;
  if (animFrame == 4) {
   animFrame = 0;
  }
 }

 /**
  * Writes -100 or 0 into saveData slots 3 to 6 from the matching GameData flags, and into slot 2
  * from whether saved gold is below 96000; 95999 gives 0 and 96000 gives -100.
  */
 private static void updatePurchaseFlags() {
  if (GameData.wallUpgrade) {
   GameCanvas.saveData[3] = -100;
  } else {
   GameCanvas.saveData[3] = 0;
  }
  if (GameData.doubleGold) {
   GameCanvas.saveData[6] = -100;
  } else {
   GameCanvas.saveData[6] = 0;
  }
  if (GameData.fireSoldierUnlocked) {
   GameCanvas.saveData[4] = -100;
  } else {
   GameCanvas.saveData[4] = 0;
  }
  if (GameData.heroSkillUnlocked) {
   GameCanvas.saveData[5] = -100;
  } else {
   GameCanvas.saveData[5] = 0;
  }
  if (GameData.getSavedGold() < 96000) {
   GameCanvas.saveData[2] = 0;
  } else {
   GameCanvas.saveData[2] = -100;
  }
  // Slot 7 is set to -100 only when all three unlocks hold; this method never sets it back to 0.
  if (GameData.wallUpgrade && GameData.fireSoldierUnlocked && GameData.heroSkillUnlocked) {
   GameCanvas.saveData[7] = -100;
  }
 }

 /**
  * Each branch clears keys and returns, so one call acts on at most one key, checked in the order
  * written.
  */
 public static void handleShopInput() {
  // Mask 4112 steps back by one and mask 8256 forward by one, clamped to 0 and 5; stepping crosses
  // rows, so item 3 steps back to 2.
  if (GameCanvas.isKeyHeld(4112)) {
   if (selectedItem <= 0) {
    selectedItem = 0;
   } else {
    selectedItem--;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(8256)) {
   if (selectedItem >= 5) {
    selectedItem = 5;
   } else {
    selectedItem++;
   }
   GameCanvas.clearKeys();
   return;
  }
  // Mask 16388 moves up a row and mask 33024 moves down a row; from the top row up does nothing,
  // and from the bottom row down does nothing.
  if (GameCanvas.isKeyHeld(16388)) {
   if (selectedItem < 3) {
    selectedItem = selectedItem;
   } else {
    selectedItem -= 3;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(33024)) {
   if (selectedItem >= 3) {
    selectedItem = selectedItem;
   } else {
    selectedItem += 3;
   }
   GameCanvas.clearKeys();
   return;
  }
  // Confirm refreshes the purchase flags before acting. Before the tutorial is done only a message appears;
  // otherwise an unpaid entry enters a sub-state with its own negative id and a paid entry grants
  // its reward directly.
  if (GameCanvas.isKeyHeld(131072)) {
   GameCanvas.moveTick = 0;
   GameCanvas.moveBlocked = false;
   updatePurchaseFlags();
   if (GameData.tutorialDone) {
    savedKeyState = GameCanvas.gameState;
    // Each entry sets the two GameCanvas message strings before branching, so they hold this
    // entry's text whichever branch runs.
    switch (selectedItem) {
    case 0:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.packPaid) {
      GameCanvas.enterSubState(-8, true);
     } else {
      // A paid pack adds 2000 saved gold and turns on all three unlocks at once, the same grant as
      // main menu entry 0.
      GameData.setSavedGold(GameData.getSavedGold() + 2000);
      GameData.addGold(0);
      GameData.wallUpgrade = true;
      GameData.fireSoldierUnlocked = true;
      GameData.heroSkillUnlocked = true;
     }
     break;

    case 1:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 max c\u1ea5p \u0111\u1ed9";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua";
     if (!GameData.maxLevelPaid) {
      GameCanvas.enterSubState(-3, true);
     } else {
      GameData.setSavedGold(GameData.getSavedGold() + 2000);
      GameData.addGold(0);
     }
     break;

    case 2:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.cityPaid) {
      GameCanvas.enterSubState(-4, true);
     } else {
      GameData.wallUpgrade = true;
      // The 10-point bonus is added only while castleHp is at most 10, so an 8 becomes 18 but a
      // 12 stays 12.
      if (GameData.castleHp <= 10) {
       GameData.castleHp = 10 + GameData.castleHp;
      }
     }
     break;

    case 3:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.fireTroopPaid) {
      GameCanvas.enterSubState(-5, true);
     } else {
      GameData.fireSoldierUnlocked = true;
     }
     break;

    case 4:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.specialPaid) {
      GameCanvas.enterSubState(-7, true);
     } else {
      GameData.doubleGold = true;
     }
     break;

    case 5:
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.heroPaid) {
      GameCanvas.enterSubState(-6, true);
     } else {
      GameData.heroSkillUnlocked = true;
     }
     break;
    }
   } else {
    GameCanvas.showNotice("T\u00ednh n\u0103ng n\u00e0y t\u1ea1m th\u1eddi ch\u01b0a m\u1edf");
   }
   // After any confirm, tutorial done or not, the cursor goes back to item 0.
   selectedItem = 0;
   GameCanvas.clearKeys();
   return;
  }
  // Back resets the move throttle and goes to state 10 with the cursor reset.
  if (GameCanvas.isKeyHeld(262144)) {
   GameCanvas.moveTick = 0;
   GameCanvas.moveBlocked = false;
   GameCanvas.setState(10);
   selectedItem = 0;
   GameCanvas.clearKeys();
  }
 }

 /**
  * image holds the highlighted labels and image1 the normal ones, each with k1 rows stacked
  * vertically; row l2 shows label l2 from the chosen strip.
  */
 private static void drawMenuList(Graphics graphics, Image image, Image image1, int k1) {
  int l1 = image.getWidth();
  int i2 = image.getHeight() / k1;
  borderHeight = frameCornerImage.getHeight();
  int j2 = (320 - panelImage.getWidth()) / 2;
  int k2 = (320 - l1) / 2;
  // The title uses hill frame 1 here, where the shop uses frame 0.
  drawBobbingFrame(graphics, hillImage, 9, 1, (320 - hillImage.getWidth()) / 2, (borderHeight - hillImage.getHeight() / 9) / 2, 20);
  for (int l2 = 0; l2 < k1; l2++) {
   // Row pitch is the upper sky height less the border band, split over k1 rows; a 120-high sky
   // and a 30-high band with 5 rows give (240 - 60 - 30) / 5 = 30.
   int i3 = (skyImage.getHeight() * 2 - skyImage.getHeight() / 2 - borderHeight) / k1;
   int j3 = borderHeight + l2 * i3;
   // Centres a label row in its panel; a 30-high panel with 20-high labels puts the label 5 pixels
   // down.
   int k3 = j3 + (panelImage.getHeight() - i2) / 2;
   if (selectedIndex == l2) {
    // The selected row draws panelImage under a clip the size of panelCornerImage, so both states
    // fill the same rectangle.
    graphics.setClip(j2, j3, panelCornerImage.getWidth(), panelCornerImage.getHeight());
    graphics.drawImage(panelImage, j2, j3, 20);
    graphics.setClip(k2, k3, l1, i2);
    graphics.drawImage(image, k2, k3 - l2 * i2, 20);
    if (animFrame % 4 == 0) {
     flipDirection = -flipDirection;
    }
    // The gem starts a third of its width left of the panel's right edge and is centred on the
    // panel vertically, bobbing by flipDirection.
    int l3 = (j2 + panelCornerImage.getWidth()) - cornerGemImage.getWidth() / 3;
    int i4 = j3 + (panelCornerImage.getHeight() - cornerGemImage.getHeight()) / 2;
    graphics.setClip(l3, i4, cornerGemImage.getWidth(), cornerGemImage.getHeight());
    graphics.drawImage(cornerGemImage, l3, i4 + flipDirection, 20);
   } else {
    graphics.setClip(j2, j3, panelCornerImage.getWidth(), panelCornerImage.getHeight());
    graphics.drawImage(panelCornerImage, j2, j3, 20);
    graphics.setClip(k2, k3, l1, i2);
    graphics.drawImage(image1, k2, k3 - l2 * i2, 20);
   }
  }

  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
  animFrame++;
  if (animFrame == 4) {
   animFrame = 0;
  }
 }

 public static void drawMainMenu(Graphics graphics) {
  drawBackground(graphics);
  // Five rows: barImage holds the highlighted labels and barEdgeImage the normal ones.
  drawMenuList(graphics, barImage, barEdgeImage, 5);
  GameCanvas.drawSoftKeyImages(graphics);
 }

 public static void handleMainMenuInput() {
  // Mask 16388 moves up and mask 33024 moves down, clamped to 0 and 4; each returns after clearing
  // keys.
  if (GameCanvas.isKeyHeld(16388)) {
   if (selectedIndex <= 0) {
    selectedIndex = 0;
   } else {
    selectedIndex--;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(33024)) {
   if (selectedIndex >= 4) {
    selectedIndex = 4;
   } else {
    selectedIndex++;
   }
   GameCanvas.clearKeys();
   return;
  }
  // Either mask 65568 or mask 131072 confirms; the throttle is reset before the entry runs.
  if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
   GameCanvas.moveTick = 0;
   GameCanvas.moveBlocked = false;
   switch (selectedIndex) {
   case 0:
    // Unlike shop entry 0, savedKeyState is recorded here even when the tutorial is not done.
    savedKeyState = GameCanvas.gameState;
    if (GameData.tutorialDone) {
     GameCanvas.alreadyOwnedText = "\u0110\u00e3 m\u1edf t\u00ednh n\u0103ng";
     GameCanvas.cannotRebuyText = "Kh\u00f4ng th\u1ec3 mua th\u00eam";
     if (!GameData.packPaid) {
      GameCanvas.enterSubState(-8, true);
     } else {
      GameData.setSavedGold(GameData.getSavedGold() + 2000);
      GameData.addGold(0);
      GameData.wallUpgrade = true;
      GameData.fireSoldierUnlocked = true;
      GameData.heroSkillUnlocked = true;
     }
    } else {
     GameCanvas.showNotice("T\u00ednh n\u0103ng n\u00e0y t\u1ea1m th\u1eddi ch\u01b0a m\u1edf");
    }
    break;

   case 1:
    // Loading is reset and the battle unpaused before state 7 is entered.
    GameCanvas.resetLoading();
    GameData.battlePaused = false;
    GameCanvas.setState(7);
    break;

   case 2:
    // menuReturnState is set to 10 before each of the next two states is entered.
    GameCanvas.menuReturnState = 10;
    GameCanvas.setState(3);
    break;

   case 3:
    // menuItemCount 4, 5 and 6 map to menuSelection 1, 2 and 3; every other value maps to 4.
    if (GameCanvas.menuItemCount == 4) {
     GameCanvas.menuSelection = 1;
    } else if (GameCanvas.menuItemCount == 5) {
     GameCanvas.menuSelection = 2;
    } else if (GameCanvas.menuItemCount == 6) {
     GameCanvas.menuSelection = 3;
    } else {
     GameCanvas.menuSelection = 4;
    }
    GameCanvas.menuReturnState = 10;
    GameCanvas.setState(5);
    break;

   case 4:
    // The sequence used for leaving to state 4: reset loading, unpause, zero a nonzero heal count,
    // set mode 0, then switch state.
    GameCanvas.resetLoading();
    GameData.battlePaused = false;
    if (GameData.healCount != 0) {
     GameData.resetHealCount();
    }
    GameData.setMode((byte)0);
    GameCanvas.setState(4);
    break;
   }
   selectedIndex = 0;
   GameCanvas.clearKeys();
   return;
  }
  // Back leaves for state 10 with the cursor reset.
  if (GameCanvas.isKeyHeld(262144)) {
   GameCanvas.moveTick = 0;
   GameCanvas.moveBlocked = false;
   GameCanvas.setState(10);
   selectedIndex = 0;
   GameCanvas.clearKeys();
  }
 }

 /**
  * One extra row and column are drawn so a partial tile covers the remainder; a 64-wide tile gives
  * 6 columns covering 384 pixels.
  */
 private static void drawTiledBackground(Graphics graphics) {
  for (int row = 0; row < 240 / GameCanvas.overlayImage.getHeight() + 1; row++) {
   for (int col = 0; col < 320 / GameCanvas.overlayImage.getWidth() + 1; col++) {
    graphics.setClip(col * GameCanvas.overlayImage.getWidth(), row * GameCanvas.overlayImage.getHeight(), GameCanvas.overlayImage.getWidth(), GameCanvas.overlayImage.getHeight());
    graphics.drawImage(GameCanvas.overlayImage, col * GameCanvas.overlayImage.getWidth(), row * GameCanvas.overlayImage.getHeight(), 20);
   }

  }

 }

 /**
  * Call before showing victory or defeat; tickerFrame gates victory input, so a stale count would
  * let keys through at once.
  */
 public static void resetResultCounters() {
  tickerFrame = 0;
  bgFrame = 0;
 }

 /**
  * Needs loadResultImages, loadFrameImages and GameData.titleImage loaded.
  */
 public static void drawVictory(Graphics graphics) {
  drawTiledBackground(graphics);
  int k1 = (320 - GameData.titleImage.getWidth()) / 2;
  graphics.setClip(k1, 23, GameData.titleImage.getWidth(), GameData.titleImage.getHeight());
  graphics.drawImage(GameData.titleImage, k1, 23, 20);
  int l1;
  // The middle star sits at screen centre and the side stars two star widths to each side, half a
  // star lower; 30-wide stars give x 145, 85 and 205.
  int i2 = l1 = (320 - starImage.getWidth()) / 2;
  int k2 = l1 -= 2 * starImage.getWidth();
  int i3 = 103 + starImage.getHeight() / 2;
  int k3 = i2 + 2 * starImage.getWidth();
  int j3 = 103 + starImage.getHeight() / 2;
  int j = targetGold;
  graphics.setClip(k2, i3, starImage.getWidth(), starImage.getHeight());
  graphics.drawImage(starImage, k2, i3, 20);
  // The rating is written into levelStars as a side effect of drawing, on every frame this screen
  // is drawn: 1, then 2 past the first threshold, then 3 past the second; a better stored rating
  // stays.
  GameData.levelStars[GameCanvas.levelId] = Math.max(GameData.levelStars[GameCanvas.levelId], 1);
  // The threshold is targetGold scaled by starFactors[1] and truncated by the int cast; for example a
  // target of 15 and a factor of 0.5 give 7.
  if (GameData.castleHp >= (int)(j * Balance.starFactors[1])) {
   graphics.setClip(i2, 103, emptyStarImage.getWidth(), emptyStarImage.getHeight());
   graphics.drawImage(starImage, i2, 103, 20);
   GameData.levelStars[GameCanvas.levelId] = Math.max(GameData.levelStars[GameCanvas.levelId], 2);
  } else {
   graphics.setClip(i2, 103, emptyStarImage.getWidth(), emptyStarImage.getHeight());
   graphics.drawImage(emptyStarImage, i2, 103, 20);
  }
  if (GameData.castleHp >= j) {
   graphics.setClip(k3, j3, starImage.getWidth(), starImage.getHeight());
   graphics.drawImage(starImage, k3, j3, 20);
   GameData.levelStars[GameCanvas.levelId] = Math.max(GameData.levelStars[GameCanvas.levelId], 3);
  } else {
   graphics.setClip(k3, j3, starImage.getWidth(), starImage.getHeight());
   graphics.drawImage(emptyStarImage, k3, j3, 20);
  }
  // Centres five digits, taking one digit as an eleventh of digitImages[5]'s width.
  GameCanvas.drawNumber(graphics, (320 - 5 * GameData.digitImages[5].getWidth() / 11) / 2, 173, 5, GameData.levelScores[GameCanvas.levelId], 5);
  graphics.setClip(0, 0, 320, 240);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0, 0, 240, 36);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2, 320, 240, 40);
  // The next-level arrow frames 2 and 3 are left out for levelId 15, matching handleVictoryInput,
  // which does not advance past 15.
  if (GameCanvas.levelId != 15) {
   drawFrame(graphics, pageArrowImage, 6, 2, 0, 240 - pageArrowImage.getHeight() / 6, 36);
   drawFrame(graphics, pageArrowImage, 6, 3, 0, 240, 36);
  }
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
  // Counted after drawing; handleVictoryInput reads it to hold off input for the first 62 draws.
  tickerFrame++;
 }

 public static void resetTransition() {
  transitioning = false;
  tipVisible = false;
 }

 public static void handleVictoryInput() {
  // Keys held during the first 62 draws are neither handled nor cleared here.
  if (tickerFrame / 2 > 30) {
   if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
    // On levelId 15 confirm does not move to another level; it only runs the shared tail below.
    if (GameCanvas.levelId != 15) {
     transitioning = true;
     GameData.battlePaused = false;
     GameCanvas.gamePhase = 0;
     // unlockProgress grows only when the finished level is the newest unlocked one, and never past
     // 16; replaying an older level leaves it alone.
     if (GameData.unlockProgress < 16 && GameData.unlockProgress - 1 == GameCanvas.levelId) {
      GameData.unlockProgress++;
     }
     // Winning level 0 marks the tutorial done, then either asks for the full-game purchase
     // (sub-state -1) or opens it and jumps straight to level 1.
     if (GameCanvas.levelId == 0) {
      if (!GameData.tutorialDone) {
       GameData.setFlag(true);
       GameData.tutorialDone = true;
      }
      if (!GameData.fullVersion) {
       if (!GameData.fullGamePaid) {
        GameCanvas.enterSubState(-1, true);
       } else {
        GameData.fullVersion = true;
        GameCanvas.levelId = 1;
        GameCanvas.selectedMap = 1;
        GameCanvas.setState(7);
       }
      } else {
       GameCanvas.levelId++;
       GameCanvas.selectedMap++;
       GameCanvas.setState(7);
      }
     } else {
      GameCanvas.levelId++;
      GameCanvas.selectedMap++;
      GameCanvas.setState(7);
     }
    }
    // Shared tail for confirm: lastPhase to -1, progress saved unless cheatEnabled, and music
    // resumed if stopped.
    GameCanvas.lastPhase = -1;
    if (!GameData.cheatEnabled) {
     GameCanvas.saveProgress();
    }
    if (!GameData.musicPlaying) {
     GameData.resumeMusic();
    }
    GameCanvas.clearKeys();
    return;
   }
   // Back still records progress and the finished tutorial before leaving for state 4.
   if (GameCanvas.isKeyHeld(262144)) {
    if (GameData.unlockProgress < 16 && GameData.unlockProgress - 1 == GameCanvas.levelId) {
     GameData.unlockProgress++;
    }
    if (!GameData.tutorialDone) {
     GameData.tutorialDone = true;
     GameData.setFlag(true);
    }
    transitioning = true;
    GameData.battlePaused = false;
    GameCanvas.gamePhase = 0;
    if (GameData.healCount != 0) {
     GameData.resetHealCount();
    }
    GameData.setMode((byte)0);
    GameCanvas.setState(4);
    GameCanvas.lastPhase = -1;
    if (!GameData.cheatEnabled) {
     GameCanvas.saveProgress();
    }
    if (!GameData.musicPlaying) {
     GameData.resumeMusic();
    }
    GameCanvas.clearKeys();
   }
  }
 }

 /**
  * Needs loadResultImages and loadFrameImages loaded.
  */
 public static void drawDefeat(Graphics graphics) {
  drawTiledBackground(graphics);
  graphics.setClip(83, 30, tiaoImage.getWidth(), tiaoImage.getHeight());
  graphics.drawImage(tiaoImage, 83, 30, 20);
  graphics.setClip(143, 61, zhanImage.getWidth(), zhanImage.getHeight());
  graphics.drawImage(zhanImage, 143, 61, 20);
  graphics.setClip(83, 107, failImage.getWidth(), failImage.getHeight());
  graphics.drawImage(failImage, 83, 107, 20);
  graphics.setClip(0, 0, 320, 240);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0, 0, 240, 36);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2, 320, 240, 40);
  // A finished tutorial or any level but 0 shows arrow frames 4 and 5; a failed first tutorial run
  // shows frames 2 and 3, the same as victory.
  if (GameData.tutorialDone || GameCanvas.levelId != 0) {
   drawFrame(graphics, pageArrowImage, 6, 4, -4, (240 - pageArrowImage.getHeight() / 6) + 0, 36);
   drawFrame(graphics, pageArrowImage, 6, 5, -4, 240, 36);
  } else {
   drawFrame(graphics, pageArrowImage, 6, 2, 0, 240 - pageArrowImage.getHeight() / 6 + 0, 36);
   drawFrame(graphics, pageArrowImage, 6, 3, 0, 240, 36);
  }
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
  bgFrame++;
 }

 /**
  * Defeat input is not delayed; unlike victory, nothing here checks bgFrame.
  */
 public static void handleDefeatInput() {
  if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
   GameCanvas.resetLoading();
   // Outside the first tutorial run, confirm re-enters state 7 with levelId unchanged, replaying
   // the same level.
   if (GameData.tutorialDone || GameCanvas.levelId != 0) {
    if (!GameData.tutorialDone && GameCanvas.levelId == 0) {
     GameData.setFlag(false);
    }
    GameData.battlePaused = false;
    GameCanvas.gamePhase = 0;
    GameCanvas.setState(7);
   } else {
    GameData.battlePaused = false;
    GameCanvas.gamePhase = 0;
    if (GameData.unlockProgress < 16 && GameData.unlockProgress - 1 == GameCanvas.levelId) {
     GameData.unlockProgress++;
    }
    GameData.setFlag(true);
    GameData.tutorialDone = true;
    if (!GameData.fullVersion) {
     if (!GameData.fullGamePaid) {
      GameCanvas.enterSubState(-1, true);
     } else {
      GameData.fullVersion = true;
      GameCanvas.levelId = 1;
      GameCanvas.selectedMap = 1;
      GameCanvas.setState(7);
     }
    }
   }
   GameCanvas.lastPhase = -1;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
   return;
  }
  // Back leaves for state 4 by the same sequence as victory's back, without advancing
  // unlockProgress or saving.
  if (GameCanvas.isKeyHeld(262144)) {
   if (!GameData.tutorialDone && GameCanvas.levelId == 0) {
    GameData.setFlag(false);
   }
   transitioning = true;
   GameData.battlePaused = false;
   GameCanvas.gamePhase = 0;
   if (GameData.healCount != 0) {
    GameData.resetHealCount();
   }
   GameData.setMode((byte)0);
   GameCanvas.setState(4);
   GameCanvas.lastPhase = -1;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
  }
 }

 /**
  * Needs loadResultImages and loadFrameImages loaded.
  */
 public static void drawRevive(Graphics graphics) {
  drawTiledBackground(graphics);
  // The subtitle uses the title's width for its x, so both share a left edge.
  graphics.setClip((320 - battleTitleImage.getWidth()) / 2, (80 - battleSubtitleImage.getHeight() / 2) - 50, battleSubtitleImage.getWidth(), battleSubtitleImage.getHeight());
  graphics.drawImage(battleSubtitleImage, (320 - battleTitleImage.getWidth()) / 2, (80 - battleSubtitleImage.getHeight() / 2) - 50, 20);
  graphics.setClip((320 - battleTitleImage.getWidth()) / 2, (120 - battleTitleImage.getHeight() / 2) - 50, battleTitleImage.getWidth(), battleTitleImage.getHeight());
  graphics.drawImage(battleTitleImage, (320 - battleTitleImage.getWidth()) / 2, (120 - battleTitleImage.getHeight() / 2) - 50, 20);
  // Text is wrapped to 170 pixels; the first line lands at y 105 (180 - 25 - 50) and each further
  // line one lineHeight lower.
  String[] lines = TextUtil.wrapText("$Kh\u00e1n th\u00e0nh b\u1ea1i!Nh\u00e2n sinh H\u1ea3o!$Th\u00e0nh ch\u00ednh kh\u00f4i ph\u1ee5c 20 \u0111i\u1ec3m!$T\u0103ng 500 v\u00e0ng,Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i.", 170);
  for (int i = 0; i < lines.length; i++) {
   TextRenderer.drawString(graphics, lines[i], 75, (180 + i * TextUtil.lineHeight) - 25 - 50, 20, whiteColor);
  }

  graphics.setClip(0, 0, 320, 240);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0, 0, 240, 36);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2, 320, 240, 40);
  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
 }

 /**
  * Confirm and back both clear keys; any other key is left alone.
  */
 public static void handleReviveInput() {
  if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
   // Unpaid goes to sub-state -2. Paid sets castleHp to 20, copies it into targetGold and adds
   // 500 gold; targetGold is what drawVictory rates against.
   if (!GameData.revivePaid) {
    GameCanvas.enterSubState(-2, true);
   } else {
    GameData.castleHp = 20;
    targetGold = GameData.castleHp;
    GameData.addGold(500);
    GameCanvas.gamePhase = 0;
    GameData.battlePaused = false;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(262144)) {
   // Back does not resume play; it moves to gamePhase 2.
   GameCanvas.gamePhase = 2;
   GameCanvas.clearKeys();
  }
 }

 /**
  * Needs loadFrameImages and loadMainMenuImages, and unlockHero called first to set effectSprite.
  */
 public static void drawNewHero(Graphics graphics) {
  drawBackground(graphics);
  drawNewHeroPanel(graphics);
 }

 public static void handleNewHeroInput() {
  // Confirm frees the hero sprite, gives initialGold only when there is no save yet, and goes to
  // state 10.
  if (GameCanvas.isKeyHeld(131072)) {
   effectSprite = null;
   System.gc();
   if (!GameData.hasSave()) {
    GameData.addGold(GameData.initialGold);
   }
   GameCanvas.setState(10);
   GameCanvas.clearKeys();
  }
 }

 /**
  * flag forces the last hero. Otherwise the hero is chosen by unlockProgress + 1, capped at 5;
  * unlockProgress 2 gives 3, skillIndex 1. Values below 2 also fall to the default case.
  */
 public static void unlockHero(boolean flag) {
  int k1 = 0;
  if (!flag) {
   k1 = GameData.unlockProgress + 1;
  } else {
   k1 = 5;
  }
  if (k1 >= 5) {
   k1 = 5;
  }
  // Cases 2, 3 and 4 take icon 6, 9 or 12 plus towerTemplateOffset plus 2; the default takes 15
  // plus the offset. skillIndex runs 0 to 3 in the same order.
  switch(k1) {
  case 2:
   effectSprite = GameData.createSprite(GameData.iconIndex[6 + GameData.towerTemplateOffset + 2]);
   skillDescription = "S\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt t\u1ea5n c\u00f4ng k\u1ebb th\u00f9,k\u1ebb th\u00f9 s\u1ebd b\u1ecb hi\u1ec7u \u1ee9ng slow.";
   GameData.unlockedSkills[2] = true;
   skillIndex = 0;
   break;

  case 3:
   effectSprite = GameData.createSprite(GameData.iconIndex[9 + GameData.towerTemplateOffset + 2]);
   skillDescription = "C\u00f4ng k\u00edch xuy\u00ean gi\u00e1p,\u0111\u00e1nh xuy\u00ean qua 2 m\u1ee5c ti\u00eau \u0111\u1ed1i ph\u01b0\u01a1ng.";
   GameData.unlockedSkills[3] = true;
   skillIndex = 1;
   break;

  case 4:
   effectSprite = GameData.createSprite(GameData.iconIndex[12 + GameData.towerTemplateOffset + 2]);
   skillDescription = "D\u00f9ng th\u1ea1ch kh\u1ed1i t\u1ea5n c\u00f4ng,t\u1ea1o s\u00e1t th\u01b0\u01a1ng lan t\u1ecfa.";
   GameData.unlockedSkills[4] = true;
   skillIndex = 2;
   break;

  default:
   effectSprite = GameData.createSprite(GameData.iconIndex[15 + GameData.towerTemplateOffset]);
   skillDescription = "C\u00f3 ph\u1ea1m vi c\u00f4ng k\u00edch r\u1ed9ng l\u1edbn,l\u1ef1c t\u1ea5n c\u00f4ng c\u1ee7a l\u1eeda r\u1ea5t m\u1ea1nh.";
   GameData.unlockedSkills[5] = true;
   skillIndex = 3;
   break;
  }
  // tipVisible is set after the hero is chosen, in every case.
  tipVisible = true;
 }

 /**
  * Everything is centred on x 160: the congrats image at y 6, one name row at y 36, the slot
  * ending at y 146, the sprite at 136 and the wrapped text from y 156.
  */
 private static void drawNewHeroPanel(Graphics graphics) {
  graphics.setClip(160 - congratsImage.getWidth() / 2, 6, congratsImage.getWidth(), congratsImage.getHeight());
  graphics.drawImage(congratsImage, 160 - congratsImage.getWidth() / 2, 6, 20);
  graphics.setClip(160 - newHeroNameImage.getWidth() / 2, 36, newHeroNameImage.getWidth(), newHeroNameImage.getHeight() / 4);
  // skillIndex times the full height is divided by 4, so an 80-high image with skillIndex 2 is
  // drawn 40 pixels up and shows its third row.
  graphics.drawImage(newHeroNameImage, 160 - newHeroNameImage.getWidth() / 2, 36 - skillIndex * newHeroNameImage.getHeight() / 4, 20);
  graphics.setClip(160 - slotImage.getWidth() / 2, (136 - slotImage.getHeight()) + 10, slotImage.getWidth(), slotImage.getHeight());
  graphics.drawImage(slotImage, 160 - slotImage.getWidth() / 2, (136 - slotImage.getHeight()) + 10, 20);
  // The sprite gets the screen position plus Camera.getX() and Camera.getY().
  effectSprite.setX(160 + Camera.getX());
  effectSprite.setY(136 + Camera.getY());
  effectSprite.draw(graphics);
  graphics.setClip(0, 0, 320, 240);
  // The description is wrapped to 176 pixels starting at x 72, in white.
  GameCanvas.drawWrappedText(graphics, 72, 156, skillDescription.toCharArray(), 0, 3, 176, 0xffffff, 20);
  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
 }

 /**
  * The not-open message is drawn last so it covers the list.
  */
 public static void drawLevelSelect(Graphics graphics) {
  drawBackground(graphics);
  drawLevelList(graphics);
  drawNotOpen(graphics);
 }

 private static void drawLevelList(Graphics graphics) {
  int k1;
  // k1 is animTick % 8 and also drives the arrow animation below; bobOffset flips when it is 0.
  if ((k1 = animTick % 8) == 0) {
   bobOffset = -bobOffset;
  }
  int i2 = cursorSlot / 4;
  borderHeight = frameCornerImage.getHeight();
  // Pages 0 to 3 pick hill frames 2 to 5 as the title.
  drawBobbingFrame(graphics, hillImage, 9, 2 + i2, (320 - hillImage.getWidth()) / 2, (borderHeight - hillImage.getHeight() / 9) / 2, 20);
  int j2 = (borderHeight - hillImage.getHeight() / 9) / 2 + (hillImage.getHeight() / 9) + 2;
  int k2 = barFillImage.getWidth() / 4;
  int l2 = barFillImage.getHeight();
  // The page bar is one quarter of the bar image wide, centred, and drawn just below the title.
  int i3 = (320 - k2) / 2;
  int j3 = j2;
  graphics.setClip(i3, j3, k2, l2);
  // barFillImage and barEmptyImage are four frames side by side, one per page; the filled one
  // shows once unlockProgress reaches page * 4.
  if (GameData.unlockProgress >= i2 * 4) {
   graphics.drawImage(barFillImage, i3 - i2 * k2, j3, 20);
  } else {
   graphics.drawImage(barEmptyImage, i3 - i2 * k2, j3, 20);
  }
  int k3 = unitTitleImage.getWidth() / 4;
  int l3 = unitTitleImage.getHeight();
  // The left arrow shows from page 1 on and the right arrow through page 2, so neither points past
  // pages 0 and 3.
  if (cursorSlot >= 4) {
   int i4 = ((i3 - k3) * 2) / 3 - bobOffset;
   int j4 = j3 + (l2 - l3) / 2;
   graphics.setClip(i4, j4, k3, l3);
   // unitTitleImage has four frames side by side; k1 / 2 steps through them once every two ticks,
   // so a full cycle takes eight ticks.
   graphics.drawRegion(unitTitleImage, (k1 / 2) * k3, 0, k3, l3, 0, i4, j4, 20);
  }
  if (cursorSlot < 12) {
   // The two arrows use opposite signs of bobOffset, so they move apart and together; the right
   // one is mirrored.
   int k4 = i3 + k2 + (i3 - k3) / 3 + bobOffset;
   int l4 = j3 + (l2 - l3) / 2;
   graphics.setClip(k4, l4, k3, l3);
   graphics.drawRegion(unitTitleImage, (k1 / 2) * k3, 0, k3, l3, 2, k4, l4, 20);
  }
  // The top banner is two halves meeting at x 160, the right half mirrored.
  int i5 = j3 + (l2 + 2);
  int j5 = unitBannerImage.getWidth();
  int k5 = unitBannerImage.getHeight();
  int l5 = 160 - j5;
  int i6 = i5;
  graphics.setClip(l5, i6, j5, k5);
  graphics.drawRegion(unitBannerImage, 0, 0, j5, k5, 0, l5, i6, 20);
  graphics.setClip(l5 + j5, i6, j5, k5);
  graphics.drawRegion(unitBannerImage, 0, 0, j5, k5, 2, l5 + j5, i6, 20);
  int j6 = i5 + k5;
  int k6 = unitFrontImages[0].getWidth() / 4;
  int l6 = unitFrontImages[0].getHeight();
  // Four rows, one per level on the page, each a slot image split into a normal left half and a
  // mirrored right half at x 160.
  for (int i7 = 0; i7 < 4; i7++) {
   graphics.setClip(160 - unitSlotImage.getWidth(), j6, unitSlotImage.getWidth(), unitSlotImage.getHeight());
   graphics.drawRegion(unitSlotImage, 0, 0, unitSlotImage.getWidth(), unitSlotImage.getHeight(), 0, 160 - unitSlotImage.getWidth(), j6, 20);
   graphics.setClip(160, j6, unitSlotImage.getWidth(), unitSlotImage.getHeight());
   graphics.drawRegion(unitSlotImage, 0, 0, unitSlotImage.getWidth(), unitSlotImage.getHeight(), 2, 160, j6, 20);
   // The row under the cursor gets the marker image over its slot halves, drawn the same way.
   if (cursorSlot % 4 == i7) {
    graphics.setClip(160 - unitMarkImage.getWidth(), j6, unitMarkImage.getWidth(), unitMarkImage.getHeight());
    graphics.drawRegion(unitMarkImage, 0, 0, unitMarkImage.getWidth(), unitMarkImage.getHeight(), 0, 160 - unitMarkImage.getWidth(), j6, 20);
    graphics.setClip(160, j6, unitMarkImage.getWidth(), unitMarkImage.getHeight());
    graphics.drawRegion(unitMarkImage, 0, 0, unitMarkImage.getWidth(), unitMarkImage.getHeight(), 2, 160, j6, 20);
   }
   int j7 = cursorSlot;
   int j8;
   int k8;
   // A row's level is page * 4 + row (j8 + i7) and is unlocked when below unlockProgress; cursor on
   // page 2 makes row 1 level 9, unlocked once unlockProgress is 10.
   if ((j8 = (k8 = (j7 = cursorSlot) / 4) * 4) + i7 < GameData.unlockProgress) {
    int i9 = 160 - unitMarkImage.getWidth() + 6;
    graphics.setClip(i9, j6 + (unitSlotImage.getHeight() - l6) / 2, k6, l6);
    // Unlocked rows show frame i7 of the page's front image; with 32-pixel frames, row 2 is drawn
    // 64 pixels left.
    graphics.drawImage(unitFrontImages[i2], i9 - i7 * k6, j6 + (unitSlotImage.getHeight() - l6) / 2, 20);
    int l7 = i9 + (k6 + 6);
    for (int k9 = 0; k9 < 3; k9++) {
     graphics.setClip(l7, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, unitHealthImage.getWidth() / 2, unitHealthImage.getHeight());
     // Each of the three marks is half of unitHealthImage: the left half while k9 is below the
     // level's levelStars rating, the right half otherwise; a rating of 2 gives two left halves and
     // one right half.
     if (k9 < GameData.levelStars[j8 + i7]) {
      graphics.drawImage(unitHealthImage, l7, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, 20);
     } else {
      graphics.drawImage(unitHealthImage, l7 - unitHealthImage.getWidth() / 2, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, 20);
     }
     l7 += unitHealthImage.getWidth() / 2;
    }

    l7 += 6;
    // The level's unitLevels value goes after the three marks and a 6-pixel gap, sized from
    // digitImages[2].
    GameCanvas.drawNumber(graphics, l7, j6 + (unitSlotImage.getHeight() - GameData.digitImages[2].getHeight()) / 2, 2, GameData.unitLevels[j8 + i7], 5);
   } else {
    int j9 = 160 - unitMarkImage.getWidth() + 6;
    graphics.setClip(j9, j6 + (unitSlotImage.getHeight() - l6) / 2, k6, l6);
    graphics.drawImage(unitBackImages[i2], j9 - i7 * k6, j6 + (unitSlotImage.getHeight() - l6) / 2, 20);
    int i8 = j9 + (k6 + 6);
    for (int l8 = 0; l8 < 3; l8++) {
     graphics.setClip(i8, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, unitHealthImage.getWidth() / 2, unitHealthImage.getHeight());
     if (l8 < GameData.levelStars[j8 + i7]) {
      graphics.drawImage(unitHealthImage, i8, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, 20);
     } else {
      graphics.drawImage(unitHealthImage, i8 - unitHealthImage.getWidth() / 2, j6 + (unitSlotImage.getHeight() - unitHealthImage.getHeight()) / 2, 20);
     }
     i8 += unitHealthImage.getWidth() / 2;
    }

    i8 += 6;
    GameCanvas.drawNumber(graphics, i8, j6 + (unitSlotImage.getHeight() - GameData.digitImages[2].getHeight()) / 2, 2, GameData.unitLevels[j8 + i7], 5);
   }
   // The gem sits half its width in from the right end of the cursor's row and bobs with
   // bobOffset.
   if (cursorSlot % 4 == i7) {
    int j10 = 160 + unitSlotImage.getWidth() - cornerGemImage.getWidth() / 2;
    int k10 = j6 + (unitSlotImage.getHeight() - cornerGemImage.getHeight()) / 2;
    graphics.setClip(j10, k10 + bobOffset, cornerGemImage.getWidth(), cornerGemImage.getHeight());
    graphics.drawImage(cornerGemImage, j10, k10 + bobOffset, 20);
   }
   j6 += unitSlotImage.getHeight();
  }

  // The bottom banner repeats the top one flipped vertically (transforms 1 and 3).
  int k7 = j6;
  graphics.setClip(l5, k7, j5, k5);
  graphics.drawRegion(unitBannerImage, 0, 0, j5, k5, 1, l5, k7, 20);
  graphics.setClip(l5 + j5, k7, j5, k5);
  graphics.drawRegion(unitBannerImage, 0, 0, j5, k5, 3, l5 + j5, k7, 20);
  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
  // Wraps at 8, the period of both the bob flip and the arrow frames.
  animTick++;
  if (animTick == 8) {
   animTick = 0;
  }
 }

 public static void handleLevelSelectInput() {
  // Mask 4112 moves back a page, keeping the row, only when not on page 0; mask 8256 moves forward
  // only when below page 3, so cursorSlot stays within 0 to 15.
  if (GameCanvas.isKeyHeld(4112)) {
   int k1;
   int l1 = (k1 = cursorSlot / 4) * 4;
   int i2 = cursorSlot - 4;
   if (l1 > 0) {
    cursorSlot = i2;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(8256)) {
   int j1;
   int k2 = (j1 = cursorSlot / 4) * 4;
   int j2 = cursorSlot + 4;
   if (k2 < 12) {
    cursorSlot = j2;
   }
   GameCanvas.clearKeys();
   return;
  }
  // Mask 16388 steps up one row and wraps within the page; slot 4 becomes 3, which is below the
  // page start, so it becomes 7.
  if (GameCanvas.isKeyHeld(16388)) {
   int i1;
   int k2 = (i1 = cursorSlot / 4) * 4;
   int j2 = cursorSlot - 1;
   if (k2 > j2) {
    cursorSlot = j2 + 4;
   } else {
    cursorSlot = j2;
   }
   GameCanvas.clearKeys();
   return;
  }
  // Mask 33024 steps down one row and wraps within the page; slot 7 becomes 8, which reaches the
  // next page, so it becomes 4.
  if (GameCanvas.isKeyHeld(33024)) {
   int h1;
   int k2 = (h1 = cursorSlot / 4) * 4;
   int j2 = cursorSlot + 1;
   if (k2 + 4 <= j2) {
    cursorSlot = j2 - 4;
   } else {
    cursorSlot = j2;
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
   // Only slots below unlockProgress can start; slot 1 needs the full game open and otherwise
   // enters sub-state -1.
   if (cursorSlot < GameData.unlockProgress) {
    if (!GameData.fullVersion && cursorSlot == 1) {
     GameCanvas.enterSubState(-1, true);
    } else {
     // cursorSlot 0 to 15 fits the byte cast unchanged.
     GameCanvas.levelId = (byte)cursorSlot;
     GameCanvas.selectedMap = (byte)cursorSlot;
     GameCanvas.setState(7);
    }
   } else {
    showNotOpen();
   }
   GameCanvas.clearKeys();
   return;
  }
  // Back leaves for state 4 by the same heal-count and mode reset used elsewhere.
  if (GameCanvas.isKeyHeld(262144)) {
   if (GameData.healCount != 0) {
    GameData.resetHealCount();
   }
   GameData.setMode((byte)0);
   GameCanvas.setState(4);
   GameCanvas.clearKeys();
  }
 }

 /**
  * Starts a 21-frame display of the not-open image.
  */
 private static void showNotOpen() {
  flashTimer = 20;
  flashActive = true;
 }

 private static void drawNotOpen(Graphics graphics) {
  if (flashActive) {
   graphics.setClip(160 - notOpenImage.getWidth() / 2, 60, notOpenImage.getWidth(), notOpenImage.getHeight());
   graphics.drawImage(notOpenImage, 160 - notOpenImage.getWidth() / 2, 60, 20);
   flashTimer--;
   if (flashTimer < 0) {
    flashActive = false;
   }
  }
 }

 /**
  * Lays the pad images out below the height of GameData.waveIcon: two copies of padImage4 with
  * padImage5 centred between them, padImage1 under padImage5, and padImage2 and padImage3 side by
  * side below.
  */
 private static void drawKeyPadGuide(Graphics graphics) {
  int k1 = GameData.waveIcon.getHeight();
  int l1 = 4 + padImage4.getWidth();
  int i2 = k1 + padImage5.getHeight();
  graphics.setClip(l1, i2, padImage1.getWidth(), padImage1.getHeight());
  graphics.drawImage(padImage1, l1, i2, 20);
  int j2 = k1 + padImage4.getHeight();
  graphics.setClip(2, j2, padImage2.getWidth(), padImage2.getHeight());
  graphics.drawImage(padImage2, 2, j2, 20);
  int k2 = 2 + padImage2.getWidth() + 2;
  int l2 = k1 + padImage4.getHeight();
  graphics.setClip(k2, l2, padImage3.getWidth(), padImage3.getHeight());
  graphics.drawImage(padImage3, k2, l2, 20);
  int i3 = k1;
  graphics.setClip(4, i3, padImage4.getWidth(), padImage4.getHeight());
  graphics.drawImage(padImage4, 4, i3, 20);
  int j3 = l1 + padImage1.getWidth();
  graphics.setClip(j3, i3, padImage4.getWidth(), padImage4.getHeight());
  graphics.drawImage(padImage4, j3, i3, 20);
  int k3 = l1 + padImage1.getWidth() / 2;
  int l3 = k1;
  graphics.setClip(k3, l3, padImage5.getWidth(), padImage5.getHeight());
  graphics.drawImage(padImage5, k3, l3, 20);
  // keyImage0 holds two frames stacked; each sits so its bottom edge is at the midpoint of the
  // space below padImage3, and hintBobDir picks the top or bottom frame.
  int i4 = keyImage0.getHeight() / 2;
  int j4 = 160 - keyImage0.getWidth() / 2;
  int k4 = l2 + padImage3.getHeight() + ((240 - l2 - padImage3.getHeight()) / 2 - i4);
  graphics.setClip(j4, k4, keyImage0.getWidth(), i4);
  if (tickCounter % 4 == 0) {
   hintBobDir = -hintBobDir;
  }
  if (hintBobDir > 0) {
   graphics.drawImage(keyImage0, j4, k4, 20);
  } else {
   graphics.drawImage(keyImage0, j4, k4 - i4, 20);
  }
  tickCounter++;
 }

 private static void handleKeyPadGuide() {
  // Mask 1 restarts the frame count and moves to guide 0.
  if (GameCanvas.isKeyHeld(1)) {
   tickCounter = 0;
   startGuide(0);
   GameCanvas.clearKeys();
  }
 }

 private static void showBuildTip(String s) {
  tipShowing = true;
  tipTimer = 0;
  tipText = s;
 }

 /**
  * Until a tip shows, two prompt lines are drawn; each starts at 160 less half the width of a
  * full-line string, and x advances by each drawn piece's length times TextUtil.charWidth.
  */
 private static void drawBuildGuide(Graphics graphics) {
  drawTitleBar(graphics);
  if (!tipShowing) {
   String s;
   int k1 = 160 - (s = "X\u00e1c \u0111\u1ecbnh v\u1ecb tr\u00ed \u1ea5n ph\u00edm 5").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "V\u1ecb Tr\u00ed", k1, topY + 22, 20, whiteColor);
   TextRenderer.drawString(graphics, "\u1ea4n 5", k1 += "V\u1ecb Tr\u00ed".length() * TextUtil.charWidth, topY + 22, 20, redColor);
   k1 += "\u1ea4n 5".length();
   s = "X\u00e2y d\u1ef1ng \u0110ao Binh";
   k1 = 160 - s.length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "X\u00e2y d\u1ef1ng", k1, topY + 22 + TextUtil.lineHeight, 20, whiteColor);
   TextRenderer.drawString(graphics, "\u0110ao binh", (k1 += "X\u00e2y d\u1ef1ng".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  } else {
   // Anchor 17 is top and horizontal centre, so the tip is centred on x 160.
   TextRenderer.drawString(graphics, tipText, 160, 85, 17, 0xffffff);
  }
  // The pointer is turned 180 degrees and anchored bottom-right at (116, 180) less the camera
  // offset; the clip starts one image size up and left of that point, which is the image's own
  // rectangle.
  graphics.setClip(96 - cursorImage.getWidth() + 20 + shakeOffset - Camera.getX(), 160 - cursorImage.getHeight() + 20 + shakeOffset - Camera.getY(), cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, 116 + shakeOffset - Camera.getX(), 180 + shakeOffset - Camera.getY(), 40);
  // shakeOffset is shared by every guide pointer and flips whenever gameFrame is a multiple of
  // 5.
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
  // Counts up on every draw, so a tip shows for 20 draws after showBuildTip.
  tipTimer++;
  if (20 == tipTimer) {
   tipShowing = false;
  }
 }

 private static void handleBuildGuide() {
  // Move keys are throttled before anything else, and handlers below run only while moveBlocked is
  // false.
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.towerMenuOpen) {
   if (!GameCanvas.moveBlocked) {
    GameCanvas.handleCursorInput();
    GameCanvas.handleSoftKeys();
    if (GameCanvas.isKeyHeld(65568)) {
     // The fire key opens the tower menu only on the 32-pixel cell (3, 5); cursor 100, 170 is that
     // cell, while 130, 170 is column 4 and gets the tip.
     if (GameCanvas.cursorDefaultX / 32 == 3 && GameCanvas.cursorDefaultY / 32 == 5) {
      GameCanvas.handleOpenMenuInput();
     } else {
      showBuildTip("H\u00e3y thao t\u00e1c");
     }
    }
   }
  } else if (!GameCanvas.moveBlocked) {
   // With a tower selected, its menu moves and confirms; otherwise direction keys go to the build
   // menu and confirm is checked below.
   if (GameCanvas.towerSelected) {
    GameCanvas.handleTowerMenuMove();
    GameCanvas.handleTowerMenuConfirm();
   } else if (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256) || GameCanvas.isKeyHeld(33024)) {
    GameCanvas.handleBuildMenuInput();
   } else if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
    // Only menuCursor 0 advances to guide 3; other steps show a tip and leave the guide where it
    // is.
    if (GameCanvas.menuCursor == 0) {
     startGuide(3);
     GameData.battlePaused = false;
     GameCanvas.handleBuildMenuInput();
    } else {
     showBuildTip("X\u00e1c \u0111\u1ecbnh binh ch\u1ee7ng!");
    }
   }
  }
  // Every call ends by consuming the fire key, whatever branch ran.
  GameCanvas.consumeFireKey();
 }

 private static void showUpgradeTip(String s) {
  tip2Showing = true;
  tip2Timer = 0;
  tip2Text = s;
 }

 private static void drawUpgradeGuide(Graphics graphics) {
  drawTitleBar(graphics);
  if (!tip2Showing) {
   String s;
   int k1 = 160 - (s = "Ch\u1ecdn \u0110ao Binh,\u1ea5n 5 \u0111\u1ec3 t\u0103ng").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "Ch\u1ecdn \u0110ao Binh", k1, topY + 22, 20, whiteColor);
   TextRenderer.drawString(graphics, "V\u00e0o c\u1ee7a h\u00e0ng chi\u00eau m\u1ed9 H\u1ecfa Binh", (k1 += "Ch\u1ecdn \u0110ao Binh".length() * TextUtil.charWidth), topY + 22, 20, whiteColor);
   k1 += "V\u00e0o c\u1ee7a h\u00e0ng chi\u00eau m\u1ed9 H\u1ecfa Binh".length();
   s = "C\u00f3 th\u1ec3 n\u00e2ng cao l\u1ef1c c\u00f4ng k\u00edch";
   k1 = 160 - s.length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "                 T\u0103ng", k1, topY + 22 + TextUtil.lineHeight, 20, whiteColor);
   TextRenderer.drawString(graphics, "L\u1ef1c", (k1 += "                 T\u0103ng".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  } else {
   TextRenderer.drawString(graphics, tip2Text, 160, topY + 30, 17, whiteColor);
  }
  // Same pointer as the build guide, ten pixels further up and left.
  graphics.setClip(96 - cursorImage.getWidth() + 10 + shakeOffset - Camera.getX(), 160 - cursorImage.getHeight() + 10 + shakeOffset - Camera.getY(), cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, 106 + shakeOffset - Camera.getX(), 170 + shakeOffset - Camera.getY(), 40);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
  tip2Timer++;
  if (20 == tip2Timer) {
   tip2Showing = false;
  }
 }

 private static void handleUpgradeGuide() {
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.towerMenuOpen) {
   if (!GameCanvas.moveBlocked) {
    GameCanvas.handleCursorInput();
    GameCanvas.handleSoftKeys();
    if (GameCanvas.isKeyHeld(65568)) {
     // Needs the same cell (3, 5) as the build guide before the menu opens.
     if (GameCanvas.cursorDefaultX / 32 == 3 && GameCanvas.cursorDefaultY / 32 == 5) {
      GameCanvas.handleOpenMenuInput();
     } else {
      showUpgradeTip("H\u00e3y thao t\u00e1c");
     }
    }
   }
  } else if (!GameCanvas.moveBlocked) {
   if (GameCanvas.towerSelected) {
    // Direction keys and mask 262144 run the tower menu's move and confirm; confirm keys are
    // checked next.
    if (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256) || GameCanvas.isKeyHeld(33024) || GameCanvas.isKeyHeld(262144)) {
     GameCanvas.handleTowerMenuMove();
     GameCanvas.handleTowerMenuConfirm();
    } else if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
     GameCanvas.handleTowerMenuMove();
     // Only menuCursor 0 moves on to the pause guide (2); others show a tip.
     if (GameCanvas.menuCursor == 0) {
      GameCanvas.handleTowerMenuConfirm();
      startGuide(2);
     } else {
      showUpgradeTip("H\u00e3y n\u00e2ng \u0110ao Binh");
     }
    }
   } else {
    // With no tower selected, every key goes to the build menu input.
    GameCanvas.handleBuildMenuInput();
   }
  }
  GameCanvas.consumeFireKey();
 }

 private static void drawPauseGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "Hi\u1ec7n t\u1ea1i \u0111ang t\u1ea1m d\u1eebng,\u1ea5n #").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Hi\u1ec7n t\u1ea1i", k1, topY + 22, 20, whiteColor);
  TextRenderer.drawString(graphics, "T\u1ea1m d\u1eebng", (k1 += "Hi\u1ec7n t\u1ea1i".length() * TextUtil.charWidth), topY + 22, 20, redColor);
  TextRenderer.drawString(graphics, "\u1ea5n", (k1 += "T\u1ea1m d\u1eebng".length() * TextUtil.charWidth), topY + 22, 20, whiteColor);
  TextRenderer.drawString(graphics, "Ph\u00edm #", (k1 += "\u1ea5n".length() * TextUtil.charWidth), topY + 22, 20, redColor);
  k1 += "Ph\u00edm #".length();
  s = "C\u00f3 th\u1ec3 t\u1ea1m d\u1eebng v\u00e0 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "  Thay \u0111\u1ed5i", k1, topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "T\u1ea1m d\u1eebng/Ti\u1ebfp t\u1ee5c", (k1 += "  Thay \u0111\u1ed5i".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "Tr\u00f2 Ch\u01a1i", (k1 += "T\u1ea1m d\u1eebng/Ti\u1ebfp t\u1ee5c".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  k1 += "Tr\u00f2 Ch\u01a1i".length();
  // The pointer is placed 36 pixels past the summed widths of the wave, castle and gold images,
  // mirrored, at y 18; shakeOffset is subtracted from x but added to y, so it moves diagonally.
  graphics.setClip((GameData.waveIcon.getWidth() + GameData.castleIcon.getWidth() + GameData.goldPanelImage.getWidth() - shakeOffset) - 24 + 20 + 20 + 20, 6 + shakeOffset + 12, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, (GameData.waveIcon.getWidth() + GameData.castleIcon.getWidth() + GameData.goldPanelImage.getWidth() - shakeOffset) - 24 + 20 + 20 + 20, 6 + shakeOffset + 12, 20);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void handlePauseGuide() {
  GameCanvas.throttleMoveKeys();
  // Only mask 1024, with the tower menu closed and moves not blocked, resumes play and ends the
  // guide.
  if (!GameCanvas.towerMenuOpen && !GameCanvas.moveBlocked && GameCanvas.isKeyHeld(1024)) {
   GameCanvas.handleResumeKey();
   endGuide();
  }
  GameCanvas.consumeFireKey();
 }

 /**
  * updateGuide has no handler for id 3, so this guide reacts to no keys in this class.
  */
 private static void drawRangeGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "\u0110\u00e2y l\u00e0m ph\u1ea1m vi c\u00f4ng k\u00edch").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "\u0110\u00e2y l\u00e0", k1, topY + 22, 20, whiteColor);
  TextRenderer.drawString(graphics, "Ph\u1ea1m vi c\u00f4ng k\u00edch", (k1 += "\u0110\u00e2y l\u00e0".length() * TextUtil.charWidth), topY + 22, 20, redColor);
  k1 += "Ph\u1ea1m vi c\u00f4ng k\u00edch".length();
  s = "Phamj vi c\u1ee7a binh s\u0129 kh\u00e1c nhau s\u1ebd kh\u00e1c nhau";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Binh s\u0129 kh\u00e1c", k1, topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "Trong", (k1 += "Binh s\u0129 kh\u00e1c".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "Ph\u1ea1m vi", (k1 += "Trong".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  k1 += "Ph\u1ea1m vi".length();
  // Same pointer as the build guide, ten pixels further up and left than the upgrade one, at (86,
  // 150).
  graphics.setClip(96 - cursorImage.getWidth() - 10 + shakeOffset - Camera.getX(), 160 - cursorImage.getHeight() - 10 + shakeOffset - Camera.getY(), cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, 86 + shakeOffset - Camera.getX(), 150 + shakeOffset - Camera.getY(), 40);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void drawHeroShopGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "nh\u1ea5p v\u00e0o \u0111\u1ec3 xu\u1ea5t hi\u1ec7n nhanh").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "T\u1ed1c \u0111\u1ed9 nhanh", k1, topY + 22, 20, whiteColor);
  TextRenderer.drawString(graphics, "K\u1ef5 binh xu\u1ea5t hi\u1ec7n", (k1 += "T\u1ed1c \u0111\u1ed9 nhanh".length() * TextUtil.charWidth), topY + 22, 20, redColor);
  TextRenderer.drawString(graphics, "Nh\u1ea5n", (k1 += "K\u1ef5 binh xu\u1ea5t hi\u1ec7n".length() * TextUtil.charWidth), topY + 22, 20, whiteColor);
  k1 += "Nh\u1ea5n".length();
  s = "Ph\u00edm m\u1ec1m ph\u1ea3i v\u00e0o Shop mua T\u01b0\u1edbng";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Ph\u00edm m\u1ec1m", k1, topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "V\u00e0o", (k1 += "Ph\u00edm m\u1ec1m".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "  Shop", (k1 += "V\u00e0o".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "Mua", (k1 += "  Shop".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "T\u01b0\u1edbng", (k1 += "Mua".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  k1 += "T\u01b0\u1edbng".length();
  // The pointer sits over the right soft key, found from GameData.softKeyRightImage's width, 45
  // pixels above the bottom edge.
  graphics.setClip(320 - GameData.softKeyRightImage.getWidth() + shakeOffset + 8, (240 + shakeOffset) - 45, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, (320 - GameData.softKeyRightImage.getWidth()) + shakeOffset + 8, (240 + shakeOffset) - 45, 20);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void handleHeroShopGuide() {
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.moveBlocked) {
   // Mask 262144 passes on to the soft keys, preselects shop item 5 and moves to guide 5; mask
   // 131072 only passes on to the soft keys.
   if (GameCanvas.isKeyHeld(262144)) {
    GameCanvas.handleSoftKeys();
    selectedItem = 5;
    startGuide(5);
   } else if (GameCanvas.isKeyHeld(131072)) {
    GameCanvas.handleSoftKeys();
   }
  }
  GameCanvas.consumeFireKey();
 }

 /**
  * Shakes on cursorBlink rather than gameFrame, since this screen runs its own five-step counter.
  */
 private static void drawHeroShopPointer(Graphics graphics) {
  if (cursorBlink % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
  GameCanvas.drawSoftKeyImages(graphics);
  // The pointer is flipped vertically (transform 1) near the left soft key area.
  graphics.setClip(40 + shakeOffset, (240 - cursorImage.getHeight()) - 20 - shakeOffset, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 1, 40 + shakeOffset, (240 - cursorImage.getHeight()) - 20 - shakeOffset, 20);
  cursorBlink++;
  if (5 == cursorBlink) {
   cursorBlink = 0;
  }
 }

 private static void handleHeroShopPurchase() {
  // Direction keys go to the shop's own handler so the cursor can move.
  if (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyHeld(33024) || GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256)) {
   handleShopInput();
   return;
  }
  if (GameCanvas.isKeyHeld(131072)) {
   // Only item 5 completes the step: the skill unlocks, guide 6 is set, then state 10.
   if (selectedItem == 5) {
    GameData.heroSkillUnlocked = true;
    startGuide(6);
    GameCanvas.setState(10);
   } else {
    GameCanvas.showNotice("K\u00edch ho\u1ea1t tri\u1ec7u h\u1ed3i v\u00f5 t\u01b0\u1edbng!");
   }
   GameCanvas.clearKeys();
   return;
  }
  // Back only shows the notice, so this step has no way out but buying item 5.
  if (GameCanvas.isKeyHeld(262144)) {
   GameCanvas.showNotice("K\u00edch ho\u1ea1t tri\u1ec7u h\u1ed3i v\u00f5 t\u01b0\u1edbng!");
   GameCanvas.clearKeys();
  }
 }

 private static void drawHeroSkillGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "Tri\u1ec7u h\u1ed3i th\u00e0nh c\u00f4ng").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "T\u01b0\u1edbng", k1, topY + 22, 20, redColor);
  TextRenderer.drawString(graphics, "\u1ea4n ph\u00edm * k\u00edch ho\u1ea1t", (k1 += "T\u01b0\u1edbng".length() * TextUtil.charWidth), topY + 22, 20, whiteColor);
  k1 += "\u1ea4n ph\u00edm * k\u00edch ho\u1ea1t".length();
  s = "Ph\u00edm * g\u1ecdi t\u01b0\u1edbng t\u1ea5n c\u00f4ng";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Ph\u00edm *", k1, topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "Mua", (k1 += "Ph\u00edm *".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "V\u00f5 t\u01b0\u1edbng", (k1 += "Mua".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "t\u1ea5n c\u00f4ng k\u1ebb th\u00f9", (k1 += "V\u00f5 t\u01b0\u1edbng".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  k1 += "t\u1ea5n c\u00f4ng k\u1ebb th\u00f9".length();
  // Same as the pause guide's pointer, moved further right by the pause icon's width and 20 more
  // pixels.
  graphics.setClip((((GameData.waveIcon.getWidth() + GameData.castleIcon.getWidth()) + GameData.goldPanelImage.getWidth()) + GameData.pauseIcon.getWidth() - shakeOffset) - 24 + 20 + 20 + 20 + 20, 6 + shakeOffset + 12, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, ((GameData.waveIcon.getWidth() + GameData.castleIcon.getWidth()) + GameData.goldPanelImage.getWidth() + GameData.pauseIcon.getWidth() - shakeOffset) - 24 + 20 + 20 + 20 + 20, 6 + shakeOffset + 12, 20);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void handleHeroSkillGuide() {
  GameCanvas.throttleMoveKeys();
  // Mask 2048 runs the skill keys and moves to guide 11.
  if (!GameCanvas.moveBlocked && GameCanvas.isKeyHeld(2048)) {
   GameCanvas.handleSkillKeys();
   startGuide(11);
  }
  GameCanvas.consumeFireKey();
 }

 private static void drawRecruitGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "   K\u1ebb \u0111\u1ecbch ng\u00e0y c\u00e0ng m\u1ea1nh").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "   K\u1ebb \u0111\u1ecbch ng\u00e0y c\u00e0ng m\u1ea1nh", k1, topY + 22, 20, whiteColor);
  k1 += "   K\u1ebb \u0111\u1ecbch ng\u00e0y c\u00e0ng m\u1ea1nh".length();
  s = "Ph\u00edm m\u1ec1m ph\u1ea3i \u0111\u1ec3 chi\u00eau m\u1ed9";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Ph\u00edm m\u1ec1m", k1, topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "V\u00e0o", (k1 += "Ph\u00edm m\u1ec1m".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "  Shop", (k1 += "V\u00e0o".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "Chi\u00eau m\u1ed9", (k1 += "  Shop".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "H\u1ecfa Binh !", (k1 += "Chi\u00eau m\u1ed9".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  k1 += "H\u1ecfa Binh !".length();
  graphics.setClip(320 - GameData.softKeyRightImage.getWidth() + shakeOffset + 8, (240 + shakeOffset) - 45, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, (320 - GameData.softKeyRightImage.getWidth()) + shakeOffset + 8, (240 + shakeOffset) - 45, 20);
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void handleRecruitGuide() {
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.moveBlocked) {
   // Mask 262144 preselects shop item 3 and moves to guide 9; mask 131072 only passes on to the
   // soft keys.
   if (GameCanvas.isKeyHeld(262144)) {
    GameCanvas.handleSoftKeys();
    selectedItem = 3;
    startGuide(9);
   } else if (GameCanvas.isKeyHeld(131072)) {
    GameCanvas.handleSoftKeys();
   }
  }
  GameCanvas.consumeFireKey();
 }

 private static void drawRecruitPointer(Graphics graphics) {
  if (cursorBlink % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
  GameCanvas.drawSoftKeyImages(graphics);
  graphics.setClip(40 + shakeOffset, (240 - cursorImage.getHeight()) - 20 - shakeOffset, cursorImage.getWidth(), cursorImage.getHeight());
  graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 1, 40 + shakeOffset, (240 - cursorImage.getHeight()) - 20 - shakeOffset, 20);
  cursorBlink++;
  if (5 == cursorBlink) {
   cursorBlink = 0;
  }
 }

 private static void handleRecruitPurchase() {
  if (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyHeld(33024) || GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256)) {
   handleShopInput();
   return;
  }
  if (GameCanvas.isKeyHeld(131072)) {
   // Only item 3 completes the step: fire soldiers unlock, guide 13 starts, 150 gold is added,
   // bossSpawned is set and state 30 is entered.
   if (selectedItem == 3) {
    GameData.fireSoldierUnlocked = true;
    startGuide(13);
    GameData.addGold(150);
    bossSpawned = true;
    GameCanvas.setState(30);
   } else {
    GameCanvas.showNotice("Chi\u00eau m\u1ed9 H\u1ecfa Binh !");
   }
   GameCanvas.clearKeys();
   return;
  }
  if (GameCanvas.isKeyHeld(262144)) {
   GameCanvas.showNotice("Chi\u00eau m\u1ed9 H\u1ecfa Binh !");
   GameCanvas.clearKeys();
  }
 }

 /**
  * Draws only text; the shakeOffset flip below still runs though no pointer is drawn here.
  */
 private static void drawHeroPlacementGuide(Graphics graphics) {
  drawTitleBar(graphics);
  String s;
  int k1 = 160 - (s = "Nh\u1ea5n 5 \u0111\u1ec3 s\u1eed d\u1ee5ng k\u1ef5 t\u01b0\u1edbng!").length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Ph\u00edm 5", k1, topY + 22, 20, redColor);
  TextRenderer.drawString(graphics, "C\u00f3 th\u1ec3 thi\u1ebft l\u1eadp l\u1ea1i", (k1 += "Ph\u00edm 5".length() * TextUtil.charWidth), topY + 22, 20, whiteColor);
  TextRenderer.drawString(graphics, "T\u01b0\u1edbng!", (k1 += "C\u00f3 th\u1ec3 thi\u1ebft l\u1eadp l\u1ea1i".length() * TextUtil.charWidth), topY + 22, 20, redColor);
  k1 += "T\u01b0\u1edbng!".length();
  s = "Lam l\u1ed9 tuy\u1ebfn 1, \u0110\u1ecf l\u1ed9 tuy\u1ebfn 2";
  k1 = 160 - s.length() * TextUtil.charWidth / 2;
  TextRenderer.drawString(graphics, "Lam", k1, topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "L\u1ed9 tuy\u1ebfn 1,", (k1 += "Lam".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  TextRenderer.drawString(graphics, "\u0110\u1ecf", (k1 += "L\u1ed9 tuy\u1ebfn 1,".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, redColor);
  TextRenderer.drawString(graphics, "L\u1ed9 tuy\u1ebfn 2", (k1 += "\u0110\u1ecf".length() * TextUtil.charWidth), topY + 22 + TextUtil.lineHeight, 20, whiteColor);
  k1 += "L\u1ed9 tuy\u1ebfn 2".length();
  if (GameCanvas.gameFrame % 5 == 0) {
   shakeOffset = -shakeOffset;
  }
 }

 private static void handleHeroPlacementGuide() {
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.moveBlocked && GameCanvas.isKeyHeld(65568)) {
   // Route input runs only for skill types 0 and 3 while a route is being chosen.
   switch(GameCanvas.skillType) {
   case 0:
   case 3:
    if (GameCanvas.routeSelecting) {
     GameCanvas.handleRouteInput();
    }
    break;
   }
   // endGuide clears battlePaused and the next line sets it again, so play stays paused after this
   // guide.
   endGuide();
   GameData.battlePaused = true;
  }
  GameCanvas.consumeFireKey();
 }

 private static void drawRewardGuide(Graphics graphics) {
  drawTitleBar(graphics);
  // For the first 40 draws the reward line shows; after that the build prompt does.
  if (dialogDone) {
   String s;
   int k1 = 160 - (s = "Ch\u1ecdn m\u1ed9t n\u01a1i \u0111\u1ec3 x\u00e2y d\u1ef1ng").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "Ch\u1ecdn m\u1ed9t n\u01a1i", k1, topY + 30, 20, whiteColor);
   TextRenderer.drawString(graphics, "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh", (k1 += "Ch\u1ecdn m\u1ed9t n\u01a1i".length() * TextUtil.charWidth), topY + 30, 20, redColor);
   k1 += "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh".length();
  } else {
   String s;
   int k1 = 160 - (s = "Thao t\u00e1c ch\u00ednh x\u00e1c t\u1eb7ng,150 v\u00e0ng").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "Thao t\u00e1c ch\u00ednh x\u00e1c,t\u1eb7ng", k1, topY + 30, 20, whiteColor);
   TextRenderer.drawString(graphics, "150\u91d1\u5e01", (k1 += "Thao t\u00e1c ch\u00ednh x\u00e1c,t\u1eb7ng".length() * TextUtil.charWidth), topY + 30, 20, redColor);
   k1 += "150\u91d1\u5e01".length();
  }
  dialogFrames++;
  if (40 == dialogFrames) {
   dialogDone = true;
  }
  // Cleared on every draw, undoing the set from unlockHero while this guide is shown.
  tipVisible = false;
 }

 private static void handleRewardGuide() {
  // Input is ignored until the reward line has shown for 40 draws.
  if (dialogDone) {
   GameCanvas.throttleMoveKeys();
   if (!GameCanvas.towerMenuOpen) {
    if (!GameCanvas.moveBlocked) {
     GameCanvas.handleCursorInput();
     GameCanvas.handleSoftKeys();
     GameCanvas.handleOpenMenuInput();
     // The move to guide 14 happens in the same call that handles the cursor; dialogTimer starts
     // at 21 so drawFireBuildGuide's check for 20 does not hide anything until showBuildReminder
     // zeroes it.
     startGuide(14);
     dialogTimer = 21;
    }
   } else if (!GameCanvas.moveBlocked) {
    if (GameCanvas.towerSelected) {
     GameCanvas.handleTowerMenuMove();
     GameCanvas.handleTowerMenuConfirm();
    } else {
     GameCanvas.handleBuildMenuInput();
    }
   }
   GameCanvas.consumeFireKey();
  }
 }

 /**
  * Starts a 20-draw reminder in drawFireBuildGuide.
  */
 private static void showBuildReminder() {
  secondDialogDone = true;
  dialogTimer = 0;
 }

 private static void drawFireBuildGuide(Graphics graphics) {
  drawTitleBar(graphics);
  if (!secondDialogDone) {
   String s;
   int k1 = 160 - (s = "Ch\u1ecdn m\u1ed9t n\u01a1i \u0111\u1ec3 x\u00e2y d\u1ef1ng").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "Ch\u1ecdn m\u1ed9t n\u01a1i", k1, topY + 30, 20, whiteColor);
   TextRenderer.drawString(graphics, "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh", (k1 += "Ch\u1ecdn m\u1ed9t n\u01a1i".length() * TextUtil.charWidth), topY + 30, 20, redColor);
   k1 += "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh".length();
  } else {
   String s;
   int k1 = 160 - (s = "X\u00e2y d\u1ef1ng H\u1ecfa Binh").length() * TextUtil.charWidth / 2;
   TextRenderer.drawString(graphics, "H\u00e3y", k1, topY + 30, 20, whiteColor);
   TextRenderer.drawString(graphics, "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh", (k1 += "H\u00e3y".length() * TextUtil.charWidth), topY + 30, 20, redColor);
   k1 += "X\u00e2y d\u1ef1ng Th\u1ea7n H\u1ecfa K\u1ef3 Binh".length();
  }
  // Counts every draw; the reminder ends when the count reaches 20.
  dialogTimer++;
  if (20 == dialogTimer) {
   secondDialogDone = false;
  }
 }

 private static void handleFireBuildGuide() {
  GameCanvas.throttleMoveKeys();
  if (!GameCanvas.towerMenuOpen) {
   if (!GameCanvas.moveBlocked) {
    GameCanvas.handleCursorInput();
    GameCanvas.handleSoftKeys();
    GameCanvas.handleOpenMenuInput();
   }
  } else if (!GameCanvas.moveBlocked) {
   if (GameCanvas.towerSelected) {
    GameCanvas.handleTowerMenuMove();
    GameCanvas.handleTowerMenuConfirm();
   } else if (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyHeld(33024) || GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256)) {
    GameCanvas.handleBuildMenuInput();
   } else if (GameCanvas.isKeyHeld(65568) || GameCanvas.isKeyHeld(131072)) {
    // Only menuCursor 5 finishes the guide; any other step shows the reminder for 20 frames.
    if (GameCanvas.menuCursor != 5) {
     showBuildReminder();
    } else {
     GameCanvas.handleBuildMenuInput();
     endGuide();
    }
    GameCanvas.clearKeys();
   } else if (GameCanvas.isKeyHeld(262144)) {
    GameCanvas.menuCursor = 0;
    GameCanvas.towerMenuOpen = false;
    GameCanvas.clearKeys();
   }
  }
  GameCanvas.consumeFireKey();
 }

 private static void drawFirstNotice(Graphics graphics) {
  drawNoticeDialog(graphics);
 }

 private static void handleFirstNotice() {
  // Back ends the guide and marks the hint seen; confirm does the same and enters sub-state 1.
  // Both reset the shop and menu cursors and resume music if stopped.
  if (GameCanvas.isKeyHeld(262144)) {
   endGuide();
   selectedIndex = selectedItem = 0;
   GameData.level2HintShown = true;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
  } else if (GameCanvas.isKeyHeld(131072)) {
   endGuide();
   selectedIndex = selectedItem = 0;
   GameCanvas.enterSubState(1, true);
   GameData.level2HintShown = true;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
  }
 }

 private static void drawSecondNotice(Graphics graphics) {
  drawNoticeDialog(graphics);
 }

 private static void handleSecondNotice() {
  // Same as the first notice, marking level4HintShown instead.
  if (GameCanvas.isKeyHeld(262144)) {
   endGuide();
   selectedIndex = selectedItem = 0;
   GameData.level4HintShown = true;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
  } else if (GameCanvas.isKeyHeld(131072)) {
   endGuide();
   selectedIndex = selectedItem = 0;
   GameCanvas.enterSubState(1, true);
   GameData.level4HintShown = true;
   if (!GameData.musicPlaying) {
    GameData.resumeMusic();
   }
   GameCanvas.clearKeys();
  }
 }

 /**
  * Needs loadDialogImages; the overlay is drawn over the dialog at the same centred spot, under
  * the dialog's clip.
  */
 private static void drawNoticeDialog(Graphics graphics) {
  int k1 = 160 - dialogImage.getWidth() / 2;
  int l1 = 120 - dialogImage.getHeight() / 2;
  graphics.setClip(k1, l1, dialogImage.getWidth(), dialogImage.getHeight());
  graphics.drawImage(dialogImage, k1, l1, 20);
  graphics.drawImage(dialogOverlayImage, k1, l1, 20);
  graphics.setClip(0, 0, 320, 240);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0, 0, 240, 36);
  graphics.drawRegion(frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2, 320, 240, 40);
  drawFrame(graphics, pageArrowImage, 6, 0, -8, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 36);
  drawFrame(graphics, pageArrowImage, 6, 1, 328, 240 - pageArrowImage.getHeight() / 6 / 4 + 0, 40);
 }

 /**
  * Pauses play, saves gamePhase into lastPhase and switches to the guide phase 4;
  * drawGuide and updateGuide then dispatch on screenId.
  */
 public static void startGuide(int id) {
  GameData.battlePaused = true;
  screenId = id;
  GameCanvas.lastPhase = GameCanvas.gamePhase;
  GameCanvas.gamePhase = 4;
 }

 /**
  * Sets gamePhase to 0, not to the value saved by startGuide.
  */
 private static void endGuide() {
  GameData.battlePaused = false;
  GameCanvas.gamePhase = 0;
 }

 /**
  * The bar is two copies meeting at x 160: a mirrored one on the left and the image as is on the
  * right, under a single clip covering both.
  */
 public static void drawTitleBar(Graphics graphics) {
  int k1 = 160 - titleBarImage.getWidth();
  graphics.setClip(k1, topY, titleBarImage.getWidth() * 2, titleBarImage.getHeight());
  graphics.drawImage(titleBarImage, k1 + titleBarImage.getWidth(), topY, 20);
  graphics.drawRegion(titleBarImage, 0, 0, titleBarImage.getWidth(), titleBarImage.getHeight(), 2, k1, topY, 20);
 }

 /**
  * Ids with no case draw nothing.
  */
 public static void drawGuide(Graphics graphics) {
  switch (screenId) {
  case -1: 
   drawKeyPadGuide(graphics);
   break;

  case 0:
   drawBuildGuide(graphics);
   break;

  case 1:
   drawUpgradeGuide(graphics);
   break;

  case 2:
   drawPauseGuide(graphics);
   break;

  case 3:
   drawRangeGuide(graphics);
   break;

  case 4:
   drawHeroShopGuide(graphics);
   break;

  case 5:
   drawHeroShopPointer(graphics);
   break;

  case 6:
   drawHeroSkillGuide(graphics);
   break;

  case 8:
   drawRecruitGuide(graphics);
   break;

  case 9:
   drawRecruitPointer(graphics);
   break;

  case 11:
   drawHeroPlacementGuide(graphics);
   break;

  case 13:
   drawRewardGuide(graphics);
   break;

  case 14:
   drawFireBuildGuide(graphics);
   break;

  case 16:
   drawFirstNotice(graphics);
   break;

  case 17:
   drawSecondNotice(graphics);
   break;
  }
 }

 /**
  * Id 3 has an empty case and ids with no case handle nothing, so those guides ignore keys here.
  */
 public static void updateGuide() {
  switch (screenId) {
  case -1: 
   handleKeyPadGuide();
   break;

  case 0:
   handleBuildGuide();
   break;

  case 1:
   handleUpgradeGuide();
   break;

  case 2:
   handlePauseGuide();
   break;

  case 3:
   break;

  case 4:
   handleHeroShopGuide();
   break;

  case 5:
   handleHeroShopPurchase();
   break;

  case 6:
   handleHeroSkillGuide();
   break;

  case 8:
   handleRecruitGuide();
   break;

  case 9:
   handleRecruitPurchase();
   break;

  case 11:
   handleHeroPlacementGuide();
   break;

  case 13:
   handleRewardGuide();
   break;

  case 14:
   handleFireBuildGuide();
   break;

  case 16:
   handleFirstNotice();
   break;

  case 17:
   handleSecondNotice();
   break;
  }
 }

 public static void drawLoading(Graphics graphics) {
  // A 140 by 60 panel at (90, 90) with loadingItems[6] anchored bottom-centre (33) at (160, 118).
  TextRenderer.drawPanel(graphics, 90, 90, 140, 60);
  TextRenderer.drawImageAnchored(graphics, GameData.loadingItems[6], 0, 160, 118, 33);
  // Eight bars 9 wide and 10 apart, growing 2 pixels each from 2 to 16 high; each top is raised as
  // the bar grows, so all bottoms line up at y 137. Bars below healCount are yellow, the rest
  // black.
  for (int i = 0; i < 8; i++) {
   TextRenderer.fillBand(graphics, 120 + i * 10, 121 + (7 - i) * 2, 9, (1 + i) * 2, i < GameData.healCount ? 0xffff00 : 0);
  }

  TextRenderer.drawGauge(graphics, 110, 120, 100, frameFlag >> 3, false);
 }

 // The settings screen's volume bar: eight bars like drawLoading's, lit below GameData.volume.
 public static void drawVolume(Graphics graphics) {
  for (int i = 0; i < 8; i++) {
   TextRenderer.fillBand(graphics, 120 + i * 10, 121 + (7 - i) * 2, 9, (1 + i) * 2, i < GameData.volume ? 0xffff00 : 0x404040);
  }
 }
}
