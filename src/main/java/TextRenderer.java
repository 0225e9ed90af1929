/*
 * Static drawing helpers for a 320 by 240 screen: outlined text, panels, a scroll bar, digit
 * strips, and the battle's layers. drawMapObjects draws the castle, updates and draws each active
 * tower, draws enemies, then tower shots, and finally removes dead enemies. drawUi adds health
 * bars and skill effects, and drawOverlay and drawMessages add notices and the dialog. Many
 * helpers set the clip to the full screen, because the cell-drawing calls leave it narrowed to one
 * cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text, frames and the battle's layers.
public final class TextRenderer {
    /**
     * Copies GameCanvas.noticeVisible as of the last drawOverlay call.
     */
    public static boolean messageShowing;
    public static boolean dialogShowing;
    public static int[] slotOrder = {0, 1, 2, 3, 4, 5};
    /**
     * Six x, y offsets: the first three have negative y, the last three positive.
     */
    public static int[][] slotOffsets = {{-48, -32}, {0, -48}, {48, -32}, {-48, 16}, {0, 32}, {48, 16}};

    private static final int PANEL_COLOR = 0x2A1C10;
    private static final int BORDER_COLOR = 0xD8B070;
    private static final int TRACK_COLOR = 0x5A4630;
    private static final int THUMB_COLOR = 0xF0D890;
    private static final int SCROLL_WIDTH = 4;
    // MIDP transforms of the Nokia ones: none, horizontal flip, vertical flip, both
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public static void drawString(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setFont(TextUtil.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
        // Draws the text four times, one pixel left, right, up and down, in the outline color,
        // then the main text on top; an outline of 0 means no outline, so black cannot be used as
        // one.
        if (outline != 0) {
            drawString(graphics, text, x - 1, y, anchor, outline);
            drawString(graphics, text, x + 1, y, anchor, outline);
            drawString(graphics, text, x, y - 1, anchor, outline);
            drawString(graphics, text, x, y + 1, anchor, outline);
        }
        drawString(graphics, text, x, y, anchor, color);
    }

    public static void fillScreen(Graphics graphics, int color) {
        fillBand(graphics, 0, 0, 320, 240, color);
    }

    public static void fillBand(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawSoftKeys(Graphics graphics, String left, String right, int color) {
        drawString(graphics, left, 2, 238, Graphics.LEFT | Graphics.BOTTOM, color);
        drawString(graphics, right, 318, 238, Graphics.RIGHT | Graphics.BOTTOM, color);
    }

    // transform is Nokia-style: 0, 8192 horizontal flip, 16384 vertical flip, 24576 both
    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Clipped to the destination rectangle.
        graphics.setClip(x, y, width, height);
        // The index is transform >> 13: 16384 gives 2, which maps to 1, the MIDP mirror with
        // 180-degree rotation, which is a vertical flip. Only 0, 8192, 16384 and 24576 give an
        // index inside the table.
        graphics.drawRegion(image, srcX, srcY, width, height, TRANSFORMS[transform >> 13], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageAnchored(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        graphics.setClip(0, 0, 320, 240);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform >> 13], x, y, anchor);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        fillBand(graphics, x, y, width, height, PANEL_COLOR);
        graphics.setColor(BORDER_COLOR);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int height, int pages, int page) {
        fillBand(graphics, x, y, SCROLL_WIDTH, height, TRACK_COLOR);
        // pages must be 1 or more. Example: height 100, pages 4, page 2 → thumb 25, top 75 * 2 / 3
        // = 50. One page gives a thumb of full height at the top.
        int thumb = Math.max(height / pages, 6);
        int top = pages > 1 ? (height - thumb) * page / (pages - 1) : 0;
        fillBand(graphics, x, y + top, SCROLL_WIDTH, thumb, THUMB_COLOR);
    }

    // digit d is cell d of the 11 cells of the image
    public static void drawDigits(Graphics graphics, int value, int x, int y, int imageIndex, int clipIndex, int anchor) {
        Image image = GameData.digitImages[imageIndex];
        // Digit cells are cut from imageIndex's strip, but their spacing and clip size come from
        // clipIndex's strip. Example 305: the strings '3', '0' and '5' land in clip cells 0 to 2,
        // each drawn with the image shifted left by the digit times cellWidth.
        int cellWidth = image.getWidth() / 11;
        int clipWidth = GameData.digitImages[clipIndex].getWidth() / 11;
        int clipHeight = GameData.digitImages[clipIndex].getHeight();
        // Only the characters '0' to '9' map to cells, so value must be zero or more.
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); ++i) {
            graphics.setClip(x + i * clipWidth, y, clipWidth, clipHeight);
            graphics.drawImage(image, x + i * clipWidth - (digits.charAt(i) - '0') * cellWidth, y, anchor);
        }
    }

    // the settings screen: a panel around the volume bars at x 120..199, y 121..137
    public static void drawMenuFrame(Graphics graphics, boolean okKey, boolean backKey) {
        // A 120 by 66 panel; the title is centred at x 160, and each soft key label is empty when
        // its flag is false.
        drawPanel(graphics, 100, 84, 120, 66);
        drawString(graphics, "\u00c2m l\u01b0\u1ee3ng", 160, 93, Graphics.HCENTER | Graphics.TOP, BORDER_COLOR);
        drawSoftKeys(graphics, okKey ? "OK" : "", backKey ? "Tr\u1edf l\u1ea1i" : "", 0xFFFFFF);
    }

    // the help text box; its fill leaves out the scroll bar drawn before at x 228
    public static void drawHelpFrame(Graphics graphics) {
        // The fills cover x 72..227 and 232..235, leaving 228..231 (SCROLL_WIDTH wide) uncovered
        // for the scroll bar; the border spans x 71..236 and y 42..192.
        fillBand(graphics, 72, 43, 156, 149, PANEL_COLOR);
        fillBand(graphics, 228 + SCROLL_WIDTH, 43, 4, 149, PANEL_COLOR);
        graphics.setColor(BORDER_COLOR);
        graphics.drawRect(71, 42, 165, 150);
    }

    // arrows beside the main-menu banner, which is drawn at y 200
    public static void drawSelectionArrows(Graphics graphics, int x, int y, int width, int frame, boolean vertical) {
        // frame pushes both arrows outward by that many pixels. Each arrow is 10 pixels tall,
        // points away from the item and sticks out 6 pixels.
        int centerY = 200 + GameScreen.mainMenuImage.getHeight() / 18;
        int left = x - 4 - frame;
        int right = x + width + 4 + frame;
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(THUMB_COLOR);
        graphics.fillTriangle(left, centerY - 5, left, centerY + 5, left - 6, centerY);
        graphics.fillTriangle(right, centerY - 5, right, centerY + 5, right + 6, centerY);
    }

    // marks the 32x32 cell of the open build menu with the icon of the chosen slot
    public static void drawMenuCursor(Graphics graphics, int x, int y, int slot) {
        Image icons = GameCanvas.towerIconImage;
        // The icon image is a strip of six cells; the chosen cell is centred in the 32 by 32
        // square, which then gets a two-pixel border.
        int width = icons.getWidth() / 6;
        int height = icons.getHeight();
        int left = x + (32 - width) / 2;
        int top = y + (32 - height) / 2;
        graphics.setClip(left, top, width, height);
        graphics.drawImage(icons, left - slot * width, top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(THUMB_COLOR);
        graphics.drawRect(x, y, 31, 31);
        graphics.drawRect(x + 1, y + 1, 29, 29);
    }

    public static void drawGauge(Graphics graphics, int x, int y, int width, int value, boolean vertical) {
        // The fill is value pixels wide, at most width - 2, and 5 pixels tall, inside a
        // 7-pixel-tall border.
        fillBand(graphics, x + 1, y + 1, Math.min(value, width - 2), 5, THUMB_COLOR);
        graphics.setColor(BORDER_COLOR);
        graphics.drawRect(x, y, width - 1, 6);
    }

    public static void drawMapObjects(Graphics graphics) {
        // The castle stands on the last cell of the main path: with 20 columns, cell 47 lies at
        // column 7, row 2, which is (112, 32) before offsetPoint.
        int end = Camera.mainPath[Camera.mainPath.length - 1];
        GameCanvas.placeSprite(GameData.castleSprite, GameCanvas.offsetPoint(new int[]{end % Camera.getColumns() * 16, end / Camera.getColumns() * 16}));
        GameData.castleSprite.draw(graphics);
        // Towers are updated before enemies are drawn, and their shots drawn after, so shots sit
        // on top. Dead enemies are removed only after every hit of the frame.
        for (int i = 0; i < GameData.towers.length; ++i) {
            if (GameData.towerActive[i]) {
                updateTower(graphics, i);
            }
        }
        for (int j = 0; j < GameData.enemySprites.length; ++j) {
            if (GameData.enemyMoving[j] && GameData.enemyAlive[j]) {
                drawEnemy(graphics, j);
            }
        }
        for (int i = 0; i < GameData.towers.length; ++i) {
            if (GameData.towerActive[i]) {
                GameData.towers[i].draw(graphics);
            }
        }
        GameCanvas.removeDeadEnemies();
    }

    // aims tower i at the first two enemies in its range, then draws it unless it was sold
    private static void updateTower(Graphics graphics, int i) {
        Sprite sprite = GameData.towerSprites[i];
        // The sprite is placed first because findTarget measures from its x and y.
        GameCanvas.placeSprite(sprite, GameCanvas.snapPoint(GameData.towerPositions[i]));
        int range = GameData.towers[i].range;
        int target = findTarget(sprite, range, 0);
        // The second search starts after the first target, so the two always differ; -1 means
        // none.
        int second = target < 0 ? -1 : findTarget(sprite, range, target + 1);
        int targetX = target < 0 ? -1 : GameData.enemySprites[target].x;
        int targetY = target < 0 ? -1 : GameData.enemySprites[target].y;
        GameData.towers[i].update(sprite, targetX, targetY, target, second, true);
        // update can clear the slot, for example when a tower is sold, and receives the sprite, so
        // the slot is checked again and the sprite re-placed before drawing.
        if (GameData.towerActive[i]) {
            GameCanvas.placeSprite(GameData.towerSprites[i], GameCanvas.snapPoint(GameData.towerPositions[i]));
            GameData.towerSprites[i].draw(graphics);
        }
    }

    // the first moving live enemy from index from on within range of the tower, or -1
    private static int findTarget(Sprite tower, int range, int from) {
        for (int j = from; j < GameData.enemySprites.length; ++j) {
            if (GameData.enemyMoving[j] && GameData.enemyAlive[j]) {
                int dx = GameData.enemySprites[j].x - tower.x;
                // Distance is measured to a point 16 pixels above the tower's base.
                int dy = GameData.enemySprites[j].y - (tower.y - 16);
                // Compared as squares to avoid a root: with range 40, dx 24 and dy 32 give 576 +
                // 1024 = 1600, exactly in range.
                if (dx * dx + dy * dy <= range * range) {
                    return j;
                }
            }
        }
        return -1;
    }

    private static void drawEnemy(Graphics graphics, int j) {
        Sprite sprite = GameData.enemySprites[j];
        // The slow mark is drawn first, centred on the enemy's base point, so the enemy covers it.
        if (GameData.enemies[j].slowed) {
            graphics.setClip(0, 0, 320, 240);
            graphics.drawImage(Enemy.slowImage, sprite.x - Camera.getX(), sprite.y - Camera.getY(), Graphics.HCENTER | Graphics.VCENTER);
        }
        sprite.draw(graphics);
        if (GameData.enemyHit[j]) {
            // the hit effect plays once, then waits for the next hit
            Sprite effect = GameData.enemyEffectSprites[j];
            effect.setX(sprite.x);
            effect.setY(sprite.y - 8);
            effect.draw(graphics);
            // This end test works only when the effect's action plays once; a looping action's
            // frame never reaches the count.
            if (effect.frame >= effect.getFrameCount()) {
                GameData.enemyHit[j] = false;
                effect.setAction((byte) 0);
            }
        }
    }

    public static void drawUi(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        // Health bars are drawn after the map objects, so they stay on top.
        for (int j = 0; j < GameData.enemySprites.length; ++j) {
            if (GameData.enemyMoving[j] && GameData.enemyAlive[j]) {
                GameCanvas.drawEnemyHealth(graphics, j);
            }
        }
        if (GameData.skillActive) {
            // Only skill types 1 and 2 draw here.
            if (GameCanvas.skillType == 1) {
                GameCanvas.drawSkillStrike(graphics);
            } else if (GameCanvas.skillType == 2) {
                GameCanvas.drawSkillSequence(graphics);
            }
        }
        if (GameData.skillMoving) {
            // While the skill sprite moves, it is drawn and damage is applied every frame.
            GameData.skillSprite.draw(graphics);
            GameCanvas.damageEnemiesInRange();
        }
    }

    public static void drawOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        if (GameCanvas.noticeVisible) {
            GameCanvas.drawNotice(graphics);
        }
        messageShowing = GameCanvas.noticeVisible;
    }

    public static void drawMessages(Graphics graphics) {
        if (dialogShowing) {
            // Centred on the screen.
            drawImageAnchored(graphics, GameData.dialogImage, 0, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void resetMessages() {
        messageShowing = false;
        dialogShowing = false;
        GameCanvas.noticeVisible = false;
    }

    /**
     * Draws nothing.
     */
    public static void drawItemScreen(Graphics graphics) {
    }
}
