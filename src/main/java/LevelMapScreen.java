/*
 * Drives the level-select map: staged loading, per-frame input and camera logic, and drawing of
 * the scrolling map strips with their level nodes. load(stage) must run stages 0 to 3 in order,
 * because each stage reads what the one before built. getPhase reports 0 once stage 3 finishes.
 * After that, enter sets the selection and scroll start. handleKey stores key bits and raw codes
 * that update consumes next frame. update returns 1 to enter the selected level, 0 on key code 13
 * and -1 to stay, and paint draws the result. Much of the progress state is static on GameScreen
 * and shared with other screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMapScreen {

    // ---- Input state ----
    private int pressedKeys;
    /**
     * Set together with pressedKeys on press but left alone on release, so a tap that is pressed
     * and released between two updates still reaches update. Bit 1 is left, 2 right and 16 accept.
     * Bits 4 and 8 are cleared without any effect.
     */
    private int heldKeys;
    /**
     * -1 means no pending raw key. handleKey stores a key here for event type 3, and update
     * compares it against 13, 14, 0 and 1.
     */
    private int lastKeyCode = -1;

    // ---- Animation flags ----
    private boolean leaving;

    // ---- Level selection ----
    public boolean atFurthestLevel;

    // ---- Loading ----
    private boolean loaded;
    private LoadContext loader = new LoadContext();
    /**
     * While true, update steps the cursor animation each timer tick. Reaching its last frame
     * switches walking on.
     */
    private boolean animating;
    /**
     * Turns on the popup menu and the path sprites, both in update and in paint.
     */
    private boolean walking;
    /**
     * False until the horizontal scroll first settles on its target. Until then update keeps
     * stepping scrollX left, and flushRedraw offers only command 14.
     */
    private boolean scrolling;

    // ---- Graphics ----
    private Bitmap levelSprites;        // main level map spritesheet
    private Listener cursorSprite;
    /**
     * Entries 0 to 2 are drawn for positions below the selected level's rating, and entries 3 to 5
     * for the remaining positions, in paint.
     */
    private Listener[] pathSprites = new Listener[6];
    private Bitmap iconSprites;         // level icon spritesheet
    private Listener nodeSprite;
    /**
     * One sprite per map strip. Slot 4 is never animated or drawn because levelFrames[4] is -1.
     */
    private Listener[] nodeSprites = new Listener[5];
    private Listener[] nodeOverlaySprites = new Listener[5];

    // Frame indices into iconSprites for node base icons
    private static final byte[] levelFrames = new byte[] {
        6, 7, 5, 8, -1
    };
    // Frame indices into iconSprites for node overlay icons
    private static final byte[] overlayFrames = new byte[] {
        9, 11, 10, 14, -1
    };

    private Listener markerSprite;
    private Listener selectedSprite;
    private Listener currentSprite;
    private Listener lockedSprite;
    private Listener unlockedSprite;

    // ---- State ----
    private int timer;
    /**
     * Only the first four slots are ever loaded, because load stops one short of the length. Slot
     * 4 stays null, which createBubbles checks for.
     */
    private Image[] levelImages = new Image[5];
    private Image[] levelOverlayImages = new Image[5];
    private static final int[] imageIds = new int[] {
        327747, 327748, 393216, 393217, -1
    };
    private static final int[] overlayIds = new int[] {
        393218, 393219, 393220, 393221, -1
    };
    /**
     * Left x of each strip in map coordinates, built as a running sum of strip widths. With four
     * strips 240 wide it holds 0, 240, 480, 720, and slot 4 stays 0.
     */
    private short[] xOffsets = new short[5];
    private int scrollX;
    private int scrollY;
    /**
     * Counts delta down. Each time it goes negative, update runs one camera pan step.
     */
    private int frameTimer;

    private int selectedLevel;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean confirm;

    // ---- Dialog / menu ----
    private TextPainter painter;
    private boolean dialogOpen;
    private String msgNew;
    private String msgContinued;
    private String msgSelect;

    /**
     * Rects taken from cursorSprite animation 1 in stage 1. Entry 2 supplies the popup width and
     * its top y.
     */
    private int[][] levelSpots;
    private int cameraOffsetY;
    private int cameraTargetX;
    /**
     * Upward shift applied to the cursor, path sprites and popup. Stage 3 computes it, and it
     * stays 0 if they already fit.
     */
    private int bottomPad;

    private Bitmap bubbleSheet;
    /**
     * Stays null when the space below the strips is too small. Every use checks for null first.
     */
    private Listener[] bubbles;
    private int[][] bubblePositions;

    /** Used for dialog panel background rendering */
    private SoundManager soundManager;

    /** Notification dialog */
    private MessageMenu dialog;

    /** Per-level selection popup menus */
    private MessageMenu[] levelMenus;

    // ---- Text ids for the per-level popup menus ----
    public static int[] popupTextIds = new int[] {
        197, 198, 199, 200, 201, 202,
        197, 198, 199, 200, 201, 202,
        197, 198, 199, 200, 201, 202,
        197, 198, 199, 200, 201, 202
    };

    public static final int[] levelTextIds = new int[] { 197, 198, 199, 200, 201, 202 };
    public static final int[] bonusTextIds = new int[] { 203, 204, 205, 206, 207, 208 };
    public static final int[] overlayTextIds = new int[] { 209, 210, 211, 212, 213, 214 };
    public static final int[] labelTextIds = new int[] { 215, 216, 217, 218, 219, 220 };

    /**
     * Static, so it survives new instances. The first update sets it, and from then on enter and
     * resolveMode treat the map as already shown.
     */
    public static boolean introShown;

    // ======== Constructor ========

    public LevelMapScreen(TextPainter painter, SoundManager soundManager) {
        this.painter = painter;
        this.soundManager = soundManager;
    }

    // ======== Screen lifecycle ========

    public final void enter() {
        // Without a kept selection, selects the furthest unlocked level: unlockedLevels 5 gives
        // level 4. setSelectedLevel caps the value at 23.
        if (!GameScreen.keepSelection) {
            setSelectedLevel(GameScreen.unlockedLevels - 1);
        }
        cameraOffsetY = 0;

        // Returning from a level starts at the current section's strip with the cursor on its last
        // frame, so the first animation tick wraps it and starts walking.
        if (leaving || introShown) {
            // Map already shown once: jump to the current section
            scrollX = xOffsets[GameScreen.section];
            cursorSprite.setAnimation(0);
            cursorSprite.setFrame(cursorSprite.getFrameCount() - 1);
            animating = true;
        } else {
            // First visit: start scrolled to the far end of the map
            scrollX = xOffsets[xOffsets.length - 2] + xOffsets[1];
            cursorSprite.setAnimation(0);
            cursorSprite.setFrame(cursorSprite.getFrameCount() - 1);
            animating = false;
            walking = false;
        }

        // Update the map section for the selected level
        GameScreen.section = tierFor(selectedLevel);

        // Drops keys pressed before this screen was entered, so they cannot move or confirm a
        // selection.
        resetInput();
        redraw = true;
    }

    /** Compute the map section for a given level index, notifying GameScreen when it changes */
    private static int tierFor(int level) {
        if (level >= GameScreen.sectionStarts[4]) {
            if (GameScreen.section != 4) GameScreen.clearSavedFlag();
            return 4;
        }
        if (level >= GameScreen.sectionStarts[3]) {
            if (GameScreen.section != 3) GameScreen.clearSavedFlag();
            return 3;
        }
        if (level >= GameScreen.sectionStarts[2]) {
            if (GameScreen.section != 2) GameScreen.clearSavedFlag();
            return 2;
        }
        if (level >= GameScreen.sectionStarts[1]) {
            if (GameScreen.section != 1) GameScreen.clearSavedFlag();
            return 1;
        }
        if (GameScreen.section != 0) GameScreen.clearSavedFlag();
        return 0;
    }

    /**
     * Returns 0 to leave the map on key code 13, 1 when a level has been chosen
     * (GameScreen.currentLevel is set), and -1 to stay on this screen.
     */
    public final int update(int delta) {
        if (dialog != null) {
            dialog.update(delta);
        }

        // Camera: scroll to show top of level strip if screen is short
        if (DeviceInfo.getScreenHeight() < levelImages[0].getHeight()) {
            cameraOffsetY = nodeSprite.getRect(selectedLevel)[1];
        }

        if (!introShown) {
            introShown = true;
        }

        if (lastKeyCode == 13) {
            GameScreen.keepSelection = false;
            return 0;
        }

        if (walking) {
            levelMenus[selectedLevel].update(delta);
        }

        // Jumps straight to the current section's strip and marks scrolling done, skipping the
        // rest of the slide.
        if (lastKeyCode == 14) {
            scrollX = xOffsets[GameScreen.section];
            animating = true;
            scrolling = true;
            redraw = true;
            resetInput();
        }

        timer -= delta;
        int previousLevel = selectedLevel;

        // While a dialog is open, the move request is still consumed but the selection does not
        // change. Left stops at 0, and right stops at getMaxTotal() - 1.
        if (moveLeft) {
            if (!dialogOpen) {
                selectedLevel = Math.max(0, --selectedLevel);
            }
            moveLeft = false;
            redraw = true;
        }
        if (moveRight) {
            if (!dialogOpen) {
                selectedLevel = Math.min(GameScreen.getMaxTotal() - 1, ++selectedLevel);
            }
            moveRight = false;
            redraw = true;
        }
        // A new selection may cross into another section, so the section is recomputed, queued
        // keys are dropped and the new level's popup commands are applied.
        if (previousLevel != selectedLevel) {
            GameScreen.section = tierFor(selectedLevel);
            resetInput();
            levelMenus[selectedLevel].applyCommands();
        }

        // Confirm is resolved in order. An unfinished scroll is completed first, then an open
        // dialog is closed. Only after that is an unlocked level entered. Confirming on a locked
        // level does nothing.
        if (confirm || lastKeyCode == 1 || lastKeyCode == 0) {
            confirm = false;
            resetInput();

            if (scrollX != xOffsets[GameScreen.section]) {
                // Skip scroll animation
                scrollX = xOffsets[GameScreen.section];
                animating = true;
                scrolling = true;
                redraw = true;
            } else if (dialogOpen) {
                dialogOpen = false;
                redraw = true;
                closeDialog();
                flushRedraw();
            } else if (selectedLevel < GameScreen.unlockedLevels) {
                // Enter selected level
                atFurthestLevel = (selectedLevel == GameScreen.unlockedLevels - 1);
                GameScreen.levelStage = 0;
                GameScreen.currentLevel = selectedLevel;
                leaving = true;
                animating = false;
                walking = false;
                return 1;
            }
        }

        frameTimer -= delta;
        if (frameTimer < 0) {
            // frameTimer is negative here, so the remainder takes the sign of 45. For -10 it
            // becomes 45 - 5 = 40, and for -3 it becomes 45 - 0 = 45.
            frameTimer = 45 - 45 % frameTimer;

            // Vertical camera pan
            int[] nodePos = nodeSprite.getRect(selectedLevel);
            // Pans up when the node's bottom plus one extra node height passes the screen bottom.
            // For a 320-high screen and a node at y 300 with height 20, 340 > 320 gives
            // cameraOffsetY = -20.
            if (nodePos[1] + (nodePos[3] << 1) > DeviceInfo.getScreenHeight()) {
                cameraOffsetY = -DeviceInfo.getScreenHeight() + nodePos[1] + (nodePos[3] << 1);
                cameraOffsetY = -cameraOffsetY;
            } else {
                cameraOffsetY = 0;
            }
            // Moves scrollY 8 pixels per step toward the target and clamps it, so it never
            // overshoots.
            if (scrollY > cameraOffsetY) {
                scrollY -= 8;
                if (scrollY < cameraOffsetY)
                    scrollY = cameraOffsetY;
            } else if (scrollY < cameraOffsetY) {
                scrollY += 8;
                if (scrollY > cameraOffsetY)
                    scrollY = cameraOffsetY;
            }

            // Horizontal camera scroll
            int tier = tierFor(selectedLevel);
            if (nodePos[0] + (nodePos[2] << 1) > xOffsets[tier] + DeviceInfo.getScreenWidth()) {
                cameraTargetX = xOffsets[tier] - (xOffsets[tier] - nodePos[0] + (nodePos[2] << 1));
            } else {
                cameraTargetX = xOffsets[tier];
            }
            // Before scrolling is set, this branch always steps left, whatever the target's side,
            // so the first-visit start position slides back. Reaching or passing the target snaps
            // to it and marks the map settled.
            if (scrollX > cameraTargetX || !scrolling) {
                scrollX -= 8;
                if (scrollX <= cameraTargetX) {
                    scrollX = cameraTargetX;
                    animating = true;
                    scrolling = true;
                    redraw = true;
                }
            } else if (scrollX < cameraTargetX) {
                scrollX += 8;
                if (scrollX >= cameraTargetX) {
                    scrollX = cameraTargetX;
                    animating = true;
                    scrolling = true;
                    redraw = true;
                }
            }
        }

        // Sprite animations advance once per 100 units of delta, separately from the camera step.
        if (timer <= 0) {
            timer = 100;

            // Animate bubbles
            if (bubbles != null) {
                for (int idx = 0; idx < bubbles.length; idx++) {
                    bubbles[idx].nextFrame();
                }
            }

            // Animate cursor walk
            if (animating) {
                // The cursor wraps from its last frame to 0 and starts walking. Since enter leaves
                // it on the last frame, this happens on the first tick.
                if (cursorSprite.getFrame() >= cursorSprite.getFrameCount() - 1) {
                    cursorSprite.setFrame(0);
                    walking = true;
                }
                cursorSprite.nextFrame();
            }

            // Animate path walk
            if (walking) {
                // Picks the cursor animation by position: 3 for the first level, 4 for the last
                // and 2 for any level in between.
                if (selectedLevel > 0 && selectedLevel < GameScreen.getMaxTotal() - 1) {
                    cursorSprite.playAnimation(2, 0);
                } else if (selectedLevel == 0) {
                    cursorSprite.playAnimation(3, 0);
                } else if (selectedLevel == GameScreen.getMaxTotal() - 1) {
                    cursorSprite.playAnimation(4, 0);
                } else {
                    cursorSprite.playAnimation(1, 0);
                }
                cursorSprite.nextFrame();

                // Advances as many path sprites as the selected level's rating, counting from
                // index 0.
                for (int idx = 0; idx < GameScreen.levelRatings[selectedLevel]; idx++) {
                    pathSprites[idx].nextFrame();
                }
            }

            // Animate level nodes
            for (int idx = 0; idx < nodeSprites.length; idx++) {
                if (levelFrames[idx] > -1) {
                    nodeSprites[idx].nextFrame();
                    nodeOverlaySprites[idx].nextFrame();
                }
            }
            markerSprite.nextFrame();
            selectedSprite.nextFrame();
            currentSprite.nextFrame();
            lockedSprite.nextFrame();
        }

        // Translate key bits into movement and confirm requests
        if ((pressedKeys & 4) != 0 || (heldKeys & 4) != 0) {
            heldKeys &= ~4;
        }
        if ((pressedKeys & 8) != 0 || (heldKeys & 8) != 0) {
            heldKeys &= ~8;
        }
        if ((pressedKeys & 1) != 0 || (heldKeys & 1) != 0) {
            moveLeft = true;
            heldKeys &= ~1;
        }
        if ((pressedKeys & 2) != 0 || (heldKeys & 2) != 0) {
            moveRight = true;
            heldKeys &= ~2;
        }
        if ((pressedKeys & 16) != 0 || (heldKeys & 16) != 0) {
            confirm = true;
            heldKeys &= ~2;
        }
        // Returns -1 to stay on the map after publishing any pending command changes.
        flushRedraw();
        return -1;
    }

    /**
     * Spreads bubbles through the band from 20 pixels below the strips to 20 pixels above the
     * screen bottom. The band must be at least 20 pixels tall. The count is one per 100 pixels of
     * total strip width: four 240-wide strips give 960 / 100 = 9. Animations alternate between 0
     * and 1, and each bubble starts on a random frame.
     */
    private void createBubbles() {
        int topY = levelImages[0].getHeight() + 20;
        int bottomY = DeviceInfo.getScreenHeight() - 20;
        if (bottomY - topY < 20) {
            return;
        }

        int totalWidth = 0;
        for (int idx = 0; idx < levelImages.length; idx++) {
            if (levelImages[idx] != null) {
                totalWidth += levelImages[idx].getWidth();
            }
        }

        int bubbleCount = totalWidth / 100;
        bubbles = new Listener[bubbleCount];
        bubblePositions = new int[bubbleCount][2];
        for (int idx = 0; idx < bubbles.length; idx++) {
            bubbles[idx] = new Listener(bubbleSheet, 0, 0);
            bubbles[idx].setAnimation(idx % 2);
            bubbles[idx].setFrame(GameScreen.random(bubbles[idx].getFrameCount()));
            int bubbleX = idx * 100 + GameScreen.random(50);
            int bubbleY = topY + GameScreen.random(bottomY - topY);
            bubblePositions[idx][0] = bubbleX;
            bubblePositions[idx][1] = bubbleY;
        }
    }

    /**
     * Caps the selection at 23, the last of the 24 level slots.
     */
    public final void setSelectedLevel(int level) {
        selectedLevel = Math.min(level, 23);
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Stage 0 fills levelImages and xOffsets. Stage 1 reads those widths for the bubbles and
     * builds levelSpots and nodeSprite. Stage 2 reads levelSpots. Stage 3 reads nodeSprite and
     * levelSpots, then sets loaded.
     */
    public final void load(int stage) {
        switch (stage) {
            case 0:
                // Stage 0: Init measurements, load level strip images
                GameScreen.screenWidth = DeviceInfo.getScreenWidth();
                GameScreen.screenHeight = DeviceInfo.getScreenHeight();
                // Orientation picks the column and row counts: 19 by 14 in landscape, 14 by 19
                // otherwise.
                if (GameScreen.screenWidth > GameScreen.screenHeight) {
                    GameScreen.columns = 19;
                    GameScreen.rows = 14;
                    GameScreen.landscape = true;
                } else {
                    GameScreen.columns = 14;
                    GameScreen.rows = 19;
                    GameScreen.landscape = false;
                }
                animating = false;
                walking = false;
                scrolling = false;
                redraw = true;
                msgNew = DeviceInfo.getText(102);
                msgContinued = DeviceInfo.getText(103);
                msgSelect = DeviceInfo.getText(19);
                // Opens a dialog when achievements are found or messages are pending. All queued
                // messages are joined into one text after a prompt chosen by how many there are.
                dialogOpen = GameScreen.checkAchievements() || GameScreen.messagesPending;
                if (dialogOpen) {
                    GameScreen.messagesPending = false;
                    String prompt;
                    if (GameScreen.messages.size() > 1) {
                        prompt = msgContinued;
                    } else {
                        prompt = msgNew;
                    }

                    // Build achievement text
                    String message = prompt + "\\n";
                    int count = GameScreen.messages.size() - 1;
                    for (int idx = 0; idx <= count; idx++) {
                        message = message + (String) GameScreen.messages.elementAt(idx);
                        if (idx < count) {
                            message = message + "\\n";
                        }
                    }
                    // The queue is emptied and progress saved before the dialog is built.
                    GameScreen.messages.removeAllElements();
                    GameScreen.saveProgress();

                    // Create achievement dialog
                    closeDialog();
                    DeviceInfo.prepareDialog();
                    dialog = new MessageMenu();
                    dialog.setStyle(1, 1, 3);
                    dialog.setPainters(painter, painter, painter);
                    dialog.setMode(2);
                    dialog.setLine(0, 1, message, null, 0);
                    // The width is 80% of the screen (240 gives 192). The height budget is the
                    // screen height minus four line heights, and measure returns the height the
                    // text needs within it.
                    int y = DeviceInfo.getScreenHeight() - (DeviceInfo.getLineHeight() << 2);
                    int x = DeviceInfo.getScreenWidth() * 8 / 10;
                    int height = dialog.measure(x, y);
                    dialog.setSize(x, height);
                    MidletHolder.getInstance().refresh();
                }

                // Load level map strip images and compute x-offsets
                for (int idx = 0; idx < levelImages.length - 1; idx++) {
                    levelImages[idx] = DeviceInfo.getImage(imageIds[idx]);
                    if (overlayIds[idx] > -1) {
                        levelOverlayImages[idx] = DeviceInfo.getImage(overlayIds[idx]);
                    }
                    if (idx > 0) {
                        xOffsets[idx] = (short) (xOffsets[idx - 1] + levelImages[idx - 1].getWidth());
                    } else {
                        xOffsets[idx] = 0;
                    }
                }
                break;

            case 1:
                // If any of the three loads throws, the exception is dropped and the sprite setup
                // below runs anyway.
                try {
                    iconSprites = ResourceLoader.load(65620, false, loader);
                    levelSprites = ResourceLoader.load(65614, false, loader);
                    bubbleSheet = ResourceLoader.load(65622, false, loader);
                } catch (Exception e) {
                    // ignore
                }
                // Needs bubbleSheet, loaded just above, and the strip widths from stage 0.
                createBubbles();
                cursorSprite = new Listener(levelSprites, 0, 0);
                cursorSprite.setAnimation(1);
                // Rects are read from animation 1 before the cursor switches to animation 0.
                levelSpots = new int[cursorSprite.getRectCount()][];
                for (int idx = 0; idx < cursorSprite.getRectCount(); idx++) {
                    levelSpots[idx] = cursorSprite.getRect(idx);
                }
                cursorSprite.setAnimation(0);
                cursorSprite.setFrame(cursorSprite.getFrameCount() - 1);

                // Path sprites from the level spritesheet
                pathSprites[0] = new Listener(levelSprites, 0, 0);
                pathSprites[0].setAnimation(5);
                pathSprites[1] = new Listener(levelSprites, 0, 0);
                pathSprites[1].setAnimation(7);
                pathSprites[2] = new Listener(levelSprites, 0, 0);
                pathSprites[2].setAnimation(9);
                pathSprites[3] = new Listener(levelSprites, 0, 0);
                pathSprites[3].setAnimation(6);
                pathSprites[4] = new Listener(levelSprites, 0, 0);
                pathSprites[4].setAnimation(8);
                pathSprites[5] = new Listener(levelSprites, 0, 0);
                pathSprites[5].setAnimation(10);
                // Every path sprite starts on its last frame.
                for (int idx = 0; idx < pathSprites.length; idx++) {
                    pathSprites[idx].setFrame(pathSprites[idx].getFrameCount() - 1);
                }

                // Node icon sprites from icon spritesheet
                nodeSprite = new Listener(iconSprites, 0, 0);
                nodeSprite.setAnimation(4);
                for (int idx = 0; idx < nodeSprites.length; idx++) {
                    nodeSprites[idx] = new Listener(iconSprites, 0, 0);
                    nodeOverlaySprites[idx] = new Listener(iconSprites, 0, 0);
                    // Slots whose levelFrames entry is -1 keep their default animation.
                    if (levelFrames[idx] > -1) {
                        nodeSprites[idx].setAnimation(levelFrames[idx]);
                        if (overlayFrames[idx] > -1) {
                            nodeOverlaySprites[idx].setAnimation(overlayFrames[idx]);
                        }
                    }
                }
                markerSprite = new Listener(iconSprites, 0, 0);
                markerSprite.setAnimation(2);
                selectedSprite = new Listener(iconSprites, 0, 0);
                selectedSprite.setAnimation(1);
                currentSprite = new Listener(iconSprites, 0, 0);
                currentSprite.setAnimation(0);
                unlockedSprite = new Listener(iconSprites, 0, 0);
                unlockedSprite.setAnimation(23);
                lockedSprite = new Listener(iconSprites, 0, 0);
                lockedSprite.setAnimation(3);
                break;

            case 2:
                // Initialize level selection popup menus (one per level)
                animating = false;
                // One menu per popupTextIds entry (24). Unlocked levels get their own text id;
                // locked levels get msgSelect.
                levelMenus = new MessageMenu[popupTextIds.length];
                for (int idx = 0; idx < popupTextIds.length; idx++) {
                    MessageMenu menu = new MessageMenu();
                    menu.setStyle(1, 0, 3);
                    menu.setPainters(painter, painter, painter);
                    if (GameScreen.unlockedLevels > idx) {
                        menu.addText(DeviceInfo.getText(popupTextIds[idx]), null, 3);
                        menu.setOption(0, 0);
                    } else {
                        menu.addText(msgSelect, null, 3);
                    }
                    // Every popup has the width of levelSpots[2], and every popup gets option 13.
                    // Option 0 is added only for unlocked levels.
                    menu.setSize(levelSpots[2][2], DeviceInfo.getScreenHeight());
                    menu.setOption(13, 1);
                    levelMenus[idx] = menu;
                }
                break;

            case 3:
                // Stage 3: Find topmost node position for the popup offset
                int topY = DeviceInfo.getScreenHeight();
                int[] nodeRect = new int[4];
                // topY ends as the smallest node top. After the loop, nodeRect holds the last
                // rect read.
                for (int idx = 0; idx < nodeSprite.getRectCount(); idx++) {
                    nodeRect = nodeSprite.getRect(idx);
                    if (nodeRect[1] < topY) {
                        topY = nodeRect[1];
                    }
                }
                // bottomPad becomes the amount by which the last node's height plus the popup
                // spot's bottom passes the highest node top. For a node height of 20, a spot at y
                // 100 with height 60 and topY 150, that is 180 - 150 = 30.
                if (nodeRect[3] + levelSpots[2][1] + levelSpots[2][3] > topY) {
                    bottomPad = (nodeRect[3] + levelSpots[2][1] + levelSpots[2][3]) - topY;
                }
                loaded = true;
                break;
        }
    }

    /**
     * Returns 0 once stage 3 has completed, and 4 until then.
     */
    public final int getPhase() {
        if (loaded) {
            return 0;
        }
        return 4;
    }

    // ======== Rendering ========

    public final void paint(Graphics graphics) {
        int width = DeviceInfo.getScreenWidth();
        int height = DeviceInfo.getScreenHeight();
        graphics.setColor(2105376);
        graphics.fillRect(0, 0, width, height);

        // Draw level map strip images with horizontal scroll
        int scrollLeft = Math.min(scrollX, xOffsets[xOffsets.length - 2] - (width - levelImages[3].getWidth()));
        for (int idx = 0; idx < levelImages.length - 1; idx++) {
            graphics.drawImage(levelImages[idx], xOffsets[idx] - scrollLeft, 0 + scrollY, 20);
            // The overlay is drawn only on the strip of the furthest unlocked level's section,
            // capped at 3 because only four strips exist.
            if (idx == Math.min(tierFor(GameScreen.unlockedLevels - 1), 3)) {
                graphics.drawImage(levelOverlayImages[idx], xOffsets[idx] - scrollLeft, 0 + scrollY, 20);
            }
        }

        // Draw node base icons
        for (int idx = 0; idx < nodeSprites.length; idx++) {
            if (levelFrames[idx] > -1) {
                nodeSprites[idx].setPosition(-scrollLeft, scrollY);
                nodeSprites[idx].paint(graphics);
            }
        }

        // Draw bubbles
        if (bubbles != null) {
            for (int idx = 0; idx < bubbles.length; idx++) {
                bubbles[idx].setPosition(bubblePositions[idx][0] - scrollLeft, bubblePositions[idx][1]);
                bubbles[idx].paint(graphics);
            }
        }

        // Draw achievement dialog overlay
        if (dialogOpen) {
            // Centers the dialog. The subtraction binds before the shift, so the result is half of
            // the remaining space.
            int dx = width - dialog.getWidth() >> 1;
            int dy = height - dialog.getHeight() >> 1;
            soundManager.paintPanel(graphics, dx, dy, dialog.getWidth(), dialog.getHeight());
            dialog.paint(graphics, dx, dy);
            return;
        }

        // Draw level flags/markers
        for (int idx = 0; idx < nodeSprite.getRectCount(); idx++) {
            int cx = nodeSprite.getRect(idx)[0] + (nodeSprite.getRect(idx)[2] >> 1) - scrollLeft;
            int cy = nodeSprite.getRect(idx)[1] + (nodeSprite.getRect(idx)[3] >> 1) + scrollY;
            // A level found in GameScreen.records shows unlockedSprite whether or not it is
            // unlocked. Otherwise unlocked levels show the marker and locked ones the lock.
            if (idx < GameScreen.unlockedLevels) {
                // Unlocked level
                if (GameScreen.indexOf(GameScreen.records, idx) > -1) {
                    unlockedSprite.setPosition(cx, cy);
                    unlockedSprite.paint(graphics);
                } else {
                    markerSprite.setPosition(cx, cy);
                    markerSprite.paint(graphics);
                }
            } else {
                // Locked level
                if (GameScreen.indexOf(GameScreen.records, idx) > -1) {
                    unlockedSprite.setPosition(cx, cy);
                    unlockedSprite.paint(graphics);
                } else {
                    lockedSprite.setPosition(cx, cy);
                    lockedSprite.paint(graphics);
                }
            }
            // Marker for the selected level or for levels before it
            if (idx == selectedLevel) {
                currentSprite.setPosition(cx, cy);
                currentSprite.paint(graphics);
            } else if (idx < selectedLevel) {
                selectedSprite.setPosition(cx, cy);
                selectedSprite.paint(graphics);
            }
        }

        // Draw node overlay icons
        for (int idx = 0; idx < nodeSprites.length; idx++) {
            if (overlayFrames[idx] > -1) {
                nodeOverlaySprites[idx].setPosition(-scrollLeft, scrollY);
                nodeOverlaySprites[idx].paint(graphics);
            }
        }

        // Draw cursor animation
        if (animating || walking) {
            // The cursor is centered horizontally and raised by bottomPad. The path sprites and
            // popup use the same shift.
            cursorSprite.setPosition(width >> 1, 0 - bottomPad);
            cursorSprite.paint(graphics);
            if (walking) {
                // Draw path sprites, filled up to the selected level's rating
                if (GameScreen.indexOf(GameScreen.records, selectedLevel) == -1) {
                    for (int idx = 0; idx < 3; idx++) {
                        if (idx < GameScreen.levelRatings[selectedLevel]) {
                            pathSprites[idx].setPosition(width >> 1, 0 - bottomPad);
                            pathSprites[idx].paint(graphics);
                        } else {
                            pathSprites[idx + 3].setPosition(width >> 1, 0 - bottomPad);
                            pathSprites[idx + 3].paint(graphics);
                        }
                    }
                }
                // Draw level info popup menu
                MessageMenu menu = levelMenus[selectedLevel];
                menu.paint(graphics, width - menu.getWidth() >> 1, levelSpots[2][1] - bottomPad);
            }
        }
    }

    // ======== Input ========

    private void resetInput() {
        moveLeft = false;
        moveRight = false;
        confirm = false;
        lastKeyCode = -1;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Event type 0 sets key bits and type 1 clears pressedKeys bits. Type 3 stores the raw key for
     * update and can also set accept through its command type. The dialog receives every event
     * first.
     */
    public final void handleKey(int key, int eventType) {
        // Forward to achievement dialog if open
        if (dialog != null) {
            dialog.keyEvent(key, eventType);
        }

        int gameKey = DeviceInfo.getKeyChar(key);
        boolean accept;

        // Game key 53 on press, or a key with action 0 on event type 3, confirms
        accept = (eventType == 0 && gameKey == 53) || (eventType == 3 && DeviceInfo.getCommandType(key) == 0);
        if (accept) {
            pressedKeys |= 16;
            heldKeys |= 16;
        }

        if (eventType == 0 || eventType == 1) {
            int mask = 0;
            switch (gameKey) {
                case 50:
                case 52:
                    mask = 1;   // left
                    break;
                case 53:
                    mask = 16;  // accept
                    break;
                case 54:
                case 56:
                    mask = 2;   // right
                    break;
            }
            if (eventType == 0) {
                pressedKeys |= mask;
                heldKeys |= mask;
            } else {
                // On release only pressedKeys is cleared. heldKeys keeps the bit until update
                // consumes it.
                pressedKeys &= ~mask;
            }
        } else if (eventType == 3) {
            lastKeyCode = key;
        }
    }

    // ======== Rendering flush ========

    private boolean redraw;

    /**
     * Rebuilds the command set only when redraw is set. Before scrolling settles, only command 14
     * is offered. Afterwards an open dialog offers command 1, and otherwise the selected level's
     * popup supplies its own.
     */
    private void flushRedraw() {
        if (redraw) {
            redraw = false;
            DeviceInfo.clearCommands();
            if (scrolling) {
                if (dialogOpen) {
                    DeviceInfo.addCommand(1, 0);
                } else {
                    levelMenus[selectedLevel].applyCommands();
                }
            } else {
                DeviceInfo.addCommand(14, 3);
            }
        }
    }

    // ======== Mode resolution ========

    /**
     * Returns a mode code for the current progress, or -1 if no special case applies.
     */
    public static int resolveMode() {
        if (GameScreen.unlockAll) {
            // Set progress to all 24 levels
            GameScreen.unlockAll = false;
            GameScreen.unlockedLevels = 24;
            return 8;
        }
        if (!introShown && GameScreen.levelStage == 0 && GameScreen.currentLevel == 0 && GameScreen.section == 0 && GameScreen.unlockedLevels < 2) {
            return 0;
        }
        if (!GameScreen.keepSelection) {
            return -1;
        }
        if (GameScreen.levelStage == 0 && GameScreen.currentLevel == 6 && GameScreen.section == 0) {
            return 2;
        }
        if (GameScreen.levelStage == 0 && GameScreen.currentLevel == 12 && GameScreen.section == 1) {
            return 4;
        }
        if (GameScreen.levelStage == 0 && GameScreen.currentLevel == 18 && GameScreen.section == 2) {
            return 6;
        }
        return -1;
    }

    // ======== Cleanup ========

    public final void reset() {
        selectedLevel = 0;
        leaving = false;
    }

    /**
     * Progress is saved even when nothing was loaded. The rest runs only after stage 3, emptying
     * both sprite sheets' entries and dropping the images and sprites so load must run again.
     */
    public final void unload() {
        GameScreen.saveProgress();
        if (!loaded) {
            return;
        }
        loaded = false;
        for (int idx = 0; idx < levelImages.length; idx++) {
            levelImages[idx] = null;
            levelOverlayImages[idx] = null;
        }
        iconSprites.entries.removeAllElements();
        levelSprites.entries.removeAllElements();
        cursorSprite = null;
        unlockedSprite = null;
        for (int idx = 0; idx < pathSprites.length; idx++) {
            pathSprites[idx] = null;
        }
        nodeSprite = null;
        for (int idx = 0; idx < nodeSprites.length; idx++) {
            nodeSprites[idx] = null;
            nodeOverlaySprites[idx] = null;
        }
        if (bubbles != null) {
            for (int idx = 0; idx < bubbles.length; idx++) {
                bubbles[idx] = null;
            }
        }
        markerSprite = null;
        selectedSprite = null;
        currentSprite = null;
        lockedSprite = null;
    }
}
