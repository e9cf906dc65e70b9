/*
 * Runs the whole screen flow of a board game on one canvas. update advances a three-level state
 * machine (state, mode, subState) once per call, acting on the single key code that keyPressed
 * stores and clearing it afterwards. render draws whatever screen those three values select.
 * Start-up loads images, text and music in numbered steps, one per update, before a timed splash
 * and the main menu. During play the BlockBoard object handles moves, timer, score and hints,
 * while this class reads its values to decide win, timeout and game over. Results enter five-entry
 * score tables with a multi-tap name, and two of those tables are read from and written back to a
 * record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Screen size queries, ticksPerSecond, the soft-key side tests and startLoop are not defined here,
 * so they come from BaseCanvas or its supertypes. All drawing goes through ImageBank and
 * SpriteFont, using the ids kept in imageIds.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Shared table of ids returned by ImageBank, indexed by fixed slot. 0 is the logo, 1 to 3 and
     * 21 the four strips of the bar sheet, and 10 to 13 the arrows. 14 and 15 are the halves of
     * the help bar, the rest of 16 to 27 menu and play-screen art, 30 to 51 the tiles handed to
     * BlockBoard, and 52 to 68 cursor, result and help pictures. 69 slots cover the highest index
     * written, 68.
     */
    public static int[] imageIds;
    /**
     * Fill colour channels used only by the state 2 screen, behind the centred image in slot 29.
     */
    int bgRed;
    int bgGreen;
    int bgBlue;
    /**
     * Number of stacked buttons drawMenuButtons lays out from slot 4 upward. Their spacing divides
     * the free height by menuCount plus one.
     */
    int menuCount;
    /**
     * Current resource-loading step, where -1 means not started. update pre-increments it so the
     * first pass in state 4 runs step 0. render shows the five menu labels while it is -1 and a
     * progress bar once it is 0 or more.
     */
    private int loadStep = -1;
    /**
     * Three-level position of the state machine. state is the top level: 0 first load, 4 stepped
     * loading, 5 splash wait, 6 menus and play, 7 quit prompt, 8 save and exit. mode selects the
     * screen within state 6, and subState selects the phase of play when mode is 1. Change them
     * together through setState.
     */
    private int state;
    private int subState;
    private int mode;
    /**
     * Single remembered position written by saveState and read back by restoreState, used to
     * return from help and from the quit prompt. A second saveState before restoring overwrites
     * it.
     */
    private int savedState;
    private int savedMode;
    private int savedSubState;
    /**
     * Internal key code of the most recent press as mapped by keyPressed, with 10 meaning no key.
     * update sets it back to 10 at the end of every call, so each press is seen by one update
     * only.
     */
    private int key;
    /**
     * Index of the highlighted menu row. setState resets it to 0 on every transition, and
     * moveCursor keeps it within menuItemCount. The loading step that builds the language file
     * name also reads it.
     */
    private int selection;
    /**
     * Label focus for drawMenuLabels: -1, set here, draws all five labels, and any other value
     * draws only label focus plus 5. State 0 sets it to 0.
     */
    private int focus;
    /**
     * Frame countdown used for fixed pauses. update lowers it by one at the end of each call and
     * stops at 0, and several screens accept confirm only once it is 0. Values are set as
     * multiples of ticksPerSecond, so 2 * ticksPerSecond lasts two seconds' worth of frames.
     */
    private int waitTimer;
    /**
     * Y coordinate just below the last heading drawn by layoutHeading or layoutSubheading.
     * drawOptions with four or more rows and drawHighScores read it, so within one render the
     * heading calls must come before them.
     */
    private int lineOffset;
    /**
     * Text ids of the current menu rows, filled by the setMenuItems methods during render and read
     * by drawOptions and moveCursor. Only the first menuItemCount entries count. An entry of -1 is
     * skipped when drawing and cannot be selected.
     */
    private int[] menuItems;
    private int menuItemCount;
    /**
     * Four-byte buffer reused for every integer record. intToBytes fills it before addRecord, and
     * getRecord fills it before bytesToInt.
     */
    private byte[] scratch;
    /**
     * Offsets of the moving chequer pattern. Each scrollChequer call advances them by one pixel,
     * and they stay between 1 and the tile size.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Five rows of eight character codes, one row per rank. nameTable pairs with scores and times
     * for gameMode 0, and nameTable2 with scores2 and times2 for gameMode 1. The third and fourth
     * sets are shown in modes 6 and 7 and filled only by fillDummyTable. Only the first two sets
     * are read from and written to the record store.
     */
    private byte[][] nameTable;
    private byte[][] nameTable2;
    private byte[][] nameTable3;
    private byte[][] nameTable4;
    private int[] scores;
    private int[] scores2;
    private int[] scores3;
    private int[] scores4;
    /**
     * Eight character codes being typed on the name-entry screen, copied into the ranked row of
     * the matching name table once entry ends.
     */
    private byte[] enteredName;
    /**
     * Character code currently shown for the digit key being tapped repeatedly; it steps through
     * that key's range and wraps.
     */
    private int charIndex;
    /**
     * Previous key seen by name entry. 0 means no pending character (at the start or after a
     * timeout), and 13 or 14 mean the cursor was just moved. A digit key means a character is
     * still being cycled at cursorPos.
     */
    private int lastKey;
    /**
     * Row returned by insertScore for the last result: 0 to 4, or -1 when the result did not reach
     * the table. Name entry writes to this row and shows rank plus 1.
     */
    private int rank;
    /**
     * Name-entry cursor position, clamped to 0 through 7 by every move.
     */
    private int cursorPos;
    /**
     * Blink phase for the name cursor, cycling 0 to 3 once per drawNameEntry call. The underline
     * under the cursor shows in phases 0 and 1 and is hidden in 2 and 3.
     */
    private int blinkFrame;
    /**
     * Frames since the last digit press on the name screen. Once it exceeds one second's worth,
     * the cursor moves on to the next position.
     */
    private int keyRepeat;
    /**
     * Times in whole seconds, parallel to the score arrays. insertScore uses them as the tie
     * breaker, and the table screens show them as minutes and seconds.
     */
    private int[] times;
    private int[] times2;
    private int[] times3;
    private int[] times4;
    /**
     * Score and time in seconds of the result being entered, kept so drawNameEntry can show them
     * beside the name.
     */
    private int score;
    private int time;
    // Each row: entry type (0/1 text, 2 image), text or image id, y offset, height
    private int[][] menuLayout;
    /**
     * Pixels of help content scrolled off the top, kept between 0 and contentHeight minus the
     * screen height by the help-mode key handling.
     */
    private int scrollPos;
    /**
     * Total height of the help rows measured in loading step 10, plus a quarter of the screen
     * height as trailing space. It bounds both scrolling and the scroll bar.
     */
    private int contentHeight;
    /**
     * Wall-clock time of the previous update in milliseconds from System.currentTimeMillis, used
     * to spot a gap of over a second between frames.
     */
    private long lastTick;
    /**
     * Frame counter for the bobbing arrows on the level chooser. render advances it, so the bob
     * rate follows render calls.
     */
    private int animFrame;
    /**
     * Whether the cursor frame is drawn during play. It turns on once holdTime reaches twenty
     * seconds' worth of frames with no key.
     */
    private boolean flashing;
    /**
     * Consecutive play frames with no key, compared against 20 * ticksPerSecond to decide
     * flashing. Any key resets it to 0.
     */
    private int holdTime;
    private int fontId;
    /**
     * In mode 0 the board timer starts at 180 seconds and play ends when it runs out. In mode 1
     * the timer starts at 0 and is read back as the time taken. This value selects the score
     * table, the timer display and the menu rows shown after a result.
     */
    private int gameMode;
    /**
     * Option number passed to board.startLevel. It is always 0 in gameMode 0, and 1 to 3 in
     * gameMode 1, where the chooser and the win menu step it with wrap-around.
     */
    private int selectedOption;
    /**
     * X position of the ticker text that slides in from the right edge. Transitions into play
     * reset it to the screen width, and render moves it left until the text is fully off screen.
     */
    private int slideX;
    /**
     * Set once the hurry music has started in a timed game, so it plays only once per attempt.
     * Every start or restart clears it.
     */
    private boolean hurryPlayed;
    private MidiPlayer gameOverMusic;
    private MidiPlayer hurryMusic;
    private MidiPlayer winMusic;
    /**
     * volumeLevel cycles 0, 1, 2 from the volume menu row and is passed to MidiPlayer.setVolume
     * times 50, giving 0, 50 or 100. It also picks which volume text the menus show.
     */
    public static boolean ready;
    public static int volumeLevel;
    public Main midlet;
    /**
     * Board created in loading step 9. Moves, the timer, score, hint charges and the remaining
     * diamond and tile counts are all read from it.
     */
    public BlockBoard board;

    /**
     * Sets up the shared banks and every table before startLoop runs, so the loop starts with all
     * arrays allocated. The help layout rows get their type and their text or image id here. Their
     * y offset and height columns stay 0 until loading step 10 measures them.
     */
    public GameScreen(Main midlet) {
        this.midlet = midlet;
        ImageBank.init(210);
        SpriteFont.init(1);
        imageIds = new int[69];
        state = 0;
        menuItems = new int[10];
        focus = -1;
        nameTable = new byte[5][8];
        nameTable2 = new byte[5][8];
        nameTable3 = new byte[5][8];
        nameTable4 = new byte[5][8];
        scores = new int[5];
        scores2 = new int[5];
        scores3 = new int[5];
        scores4 = new int[5];
        enteredName = new byte[8];
        times = new int[5];
        times2 = new int[5];
        times3 = new int[5];
        times4 = new int[5];
        scratch = new byte[4];
        score = 0;
        time = 0;
        scrollX = 0;
        scrollY = 0;
        menuLayout = new int[20][4];
        scrollPos = 0;
        // Rows typed 2 hold an index into imageIds (30, 64 to 68 and 31) and are drawn as centred
        // pictures. Rows typed 0 or 1 hold text ids.
        menuLayout[0][0] = 1;
        menuLayout[0][1] = 23;
        menuLayout[1][0] = 2;
        menuLayout[1][1] = 30;
        menuLayout[2][0] = 0;
        menuLayout[2][1] = 62;
        menuLayout[3][0] = 2;
        menuLayout[3][1] = 64;
        menuLayout[4][0] = 0;
        menuLayout[4][1] = 63;
        menuLayout[5][0] = 2;
        menuLayout[5][1] = 65;
        menuLayout[6][0] = 0;
        menuLayout[6][1] = 66;
        menuLayout[7][0] = 2;
        menuLayout[7][1] = 66;
        menuLayout[8][0] = 0;
        menuLayout[8][1] = 64;
        menuLayout[9][0] = 2;
        menuLayout[9][1] = 67;
        menuLayout[10][0] = 2;
        menuLayout[10][1] = 68;
        menuLayout[11][0] = 0;
        menuLayout[11][1] = 65;
        menuLayout[12][0] = 0;
        menuLayout[12][1] = 67;
        menuLayout[13][0] = 0;
        menuLayout[13][1] = 68;
        menuLayout[14][0] = 0;
        menuLayout[14][1] = 69;
        menuLayout[15][0] = 0;
        menuLayout[15][1] = 70;
        menuLayout[16][0] = 2;
        menuLayout[16][1] = 31;
        menuLayout[17][0] = 0;
        menuLayout[17][1] = 71;
        menuLayout[18][0] = 0;
        menuLayout[18][1] = 72;
        menuLayout[19][0] = 0;
        menuLayout[19][1] = 73;
        ready = true;
        volumeLevel = 0;
        animFrame = 0;
        // The ticker starts just past the right edge so it slides into view.
        slideX = getWidth();
        startLoop();
    }

    // Advances the state machine by one frame: state, then mode, then subState
    public final void update() {
        long now;
        // A gap of more than 1000 ms between two updates while subState is 2 (play) drops into the
        // pause menu, subState 6. The test does not look at state or mode.
        if ((now = System.currentTimeMillis()) - lastTick > 1000L && subState == 2) {
            subState = 6;
        }

        // lastTick moves on every call, so only a single long gap triggers the pause above, not
        // time accumulated over several frames.
        lastTick = now;
        switch (state) {
            case 0:
                // The first frame loads only the logo, the global strings and the font. It then
                // enters stepped loading with loadStep still -1, so render shows the logo and
                // labels for one frame before the heavier steps begin.
                imageIds[0] = ImageBank.loadImage("/logo####.png");
                SpriteFont.loadStrings("/global.bin", 11);
                fontId = SpriteFont.loadFont("/font.cpk");
                focus = 0;
                selection = 0;
                setState(4, mode, subState);
                break;
            case 4:
                // One step runs per update, so render can draw the progress bar between steps.
                // Steps 0 to 11 end with the move to state 5.
                ++loadStep;
                switch (loadStep) {
                    case 0: {
                        ImageBank.openSheet("/bartex##.png");
                        // The bar sheet holds four equal horizontal strips. For a 64-pixel-tall
                        // sheet each strip is 16 pixels: the top one becomes slot 21, drawn by
                        // drawCeiling, and the next three become slots 1, 2 and 3 (left soft-key
                        // bar, floor bar, right soft-key bar). A height not divisible by four
                        // leaves its extra rows unused.
                        int barHeight = ImageBank.sheetHeight() / 4;
                        int barWidth = ImageBank.sheetWidth();
                        imageIds[21] = ImageBank.cutImage(0, 0, barWidth, barHeight);
                        imageIds[1] = ImageBank.cutImage(0, barHeight, barWidth, barHeight);
                        imageIds[2] = ImageBank.cutImage(0, barHeight * 2, barWidth, barHeight);
                        imageIds[3] = ImageBank.cutImage(0, barHeight * 3, barWidth, barHeight);
                        ImageBank.closeSheet();
                        break;
                    }
                    case 1:
                        imageIds[10] = ImageBank.loadImage("/2arrow##.png");
                        imageIds[11] = ImageBank.loadImage("/8arrow##.png");
                        gameOverMusic = new MidiPlayer("GAMEOVER.MID");
                        hurryMusic = new MidiPlayer("HURRY_UP.MID");
                        winMusic = new MidiPlayer("WIN.MID");
                        break;
                    case 2:
                        // selection was reset to 0 by setState when state 0 moved here, so the
                        // name built is /lang_1.bin.
                        SpriteFont.loadStrings(new StringBuffer().append("/lang_").append(selection + 1).append(".bin").toString(), -1);
                        break;
                    case 3:
                        imageIds[30] = ImageBank.loadImage("/0Tile###.png");
                        imageIds[31] = ImageBank.loadImage("/1Tile###.png");
                        imageIds[32] = ImageBank.loadImage("/2Tile###.png");
                        imageIds[33] = ImageBank.loadImage("/3Tile###.png");
                        imageIds[34] = ImageBank.loadImage("/4Tile###.png");
                        imageIds[35] = ImageBank.loadImage("/5Tile###.png");
                        imageIds[36] = ImageBank.loadImage("/6Tile###.png");
                        imageIds[37] = ImageBank.loadImage("/7Tile###.png");
                        imageIds[38] = ImageBank.loadImage("/8Tile###.png");
                        imageIds[39] = ImageBank.loadImage("/9Tile###.png");
                        imageIds[12] = ImageBank.loadImage("/4arrow##.png");
                        imageIds[13] = ImageBank.loadImage("/6arrow##.png");
                        imageIds[17] = ImageBank.loadImage("/chequer#.png");
                        imageIds[18] = ImageBank.loadImage("/menubox1.png");
                        imageIds[19] = ImageBank.loadImage("/menubox2.png");
                        imageIds[20] = ImageBank.loadImage("/menubox3.png");
                        imageIds[22] = ImageBank.loadImage("/backgrnd.png");
                        imageIds[23] = ImageBank.loadImage("/menukey#.png");
                        imageIds[24] = ImageBank.loadImage("/clock###.png");
                        imageIds[25] = ImageBank.loadImage("/counter#.png");
                        imageIds[16] = ImageBank.loadPackedImage("/title###.bak");
                        // Slot 26 shares the title image, so drawMenuBackdrop draws the same
                        // picture as drawTitleScreen.
                        imageIds[26] = imageIds[16];
                        imageIds[27] = ImageBank.loadImage("/menspace.png");
                        break;
                    case 4:
                        imageIds[40] = ImageBank.loadImage("/10Tile##.png");
                        imageIds[41] = ImageBank.loadImage("/11Tile##.png");
                        imageIds[42] = ImageBank.loadImage("/12Tile##.png");
                        imageIds[43] = ImageBank.loadImage("/13Tile##.png");
                        imageIds[44] = ImageBank.loadImage("/14Tile##.png");
                        imageIds[45] = ImageBank.loadImage("/15Tile##.png");
                        imageIds[46] = ImageBank.loadImage("/16Tile##.png");
                        imageIds[47] = ImageBank.loadImage("/17Tile##.png");
                        imageIds[48] = ImageBank.loadImage("/18Tile##.png");
                        imageIds[49] = ImageBank.loadImage("/19Tile##.png");
                        imageIds[50] = ImageBank.loadImage("/20Tile##.png");
                        imageIds[51] = ImageBank.loadImage("/21Tile##.png");
                        imageIds[52] = ImageBank.loadImage("/cursor##.png");
                        imageIds[53] = ImageBank.loadImage("/curflash.png");
                        imageIds[54] = ImageBank.loadImage("/select##.png");
                        imageIds[57] = ImageBank.loadImage("/dmond2##.png");
                        imageIds[58] = ImageBank.loadImage("/dmond3##.png");
                        break;
                    case 5: {
                        ImageBank.openSheet("/helpbar#.png");
                        // The help-bar sheet is split into left and right halves. The left half,
                        // slot 14, is the scroll thumb, and the right half, slot 15, is the track
                        // tile drawn by drawScrollingList. A 21-pixel-wide sheet gives two
                        // 10-pixel halves and leaves the last column unused.
                        int halfWidth = ImageBank.sheetWidth() >> 1;
                        int sheetHeight = ImageBank.sheetHeight();
                        imageIds[14] = ImageBank.cutImage(0, 0, halfWidth, sheetHeight);
                        imageIds[15] = ImageBank.cutImage(halfWidth, 0, halfWidth, sheetHeight);
                        ImageBank.closeSheet();
                        break;
                    }
                    case 6: {
                        // Split into halves the same way as the help bar, into slots 55 and 56.
                        ImageBank.openSheet("/yesno###.png");
                        int halfWidth = ImageBank.sheetWidth() >> 1;
                        int sheetHeight = ImageBank.sheetHeight();
                        imageIds[55] = ImageBank.cutImage(0, 0, halfWidth, sheetHeight);
                        imageIds[56] = ImageBank.cutImage(halfWidth, 0, halfWidth, sheetHeight);
                        ImageBank.closeSheet();
                        break;
                    }
                    case 7:
                        imageIds[59] = ImageBank.loadImage("/gone1###.png");
                        imageIds[60] = ImageBank.loadImage("/gone2###.png");
                        imageIds[61] = ImageBank.loadImage("/gone3###.png");
                        imageIds[62] = ImageBank.loadImage("/gone4###.png");
                        imageIds[63] = ImageBank.loadImage("/gone5###.png");
                        break;
                    case 8:
                        imageIds[64] = ImageBank.loadImage("/help1###.png");
                        imageIds[65] = ImageBank.loadImage("/help5###.png");
                        imageIds[66] = ImageBank.loadImage("/help2###.png");
                        imageIds[67] = ImageBank.loadImage("/help3###.png");
                        imageIds[68] = ImageBank.loadImage("/help4###.png");
                        break;
                    case 9:
                        // Built only after steps 3 and 4 have filled tile slots 30 to 51. It
                        // receives the shared imageIds array and the first tile slot, 30.
                        board = new BlockBoard(imageIds, 30);
                        SpriteFont.selectFont(fontId);
                        break;
                    case 10: {
                        // Measures each help row once and stores its y offset and height, so
                        // drawScrollingList and the scroll limits need no per-frame measuring.
                        // drawText with its fourth argument true is used for its returned height,
                        // as render also does before drawing.
                        int offset = 0;

                        for (int row = 0; row < 20; ++row) {
                            // Each row starts where the previous one ended. Text rows take their
                            // wrapped height plus two line heights, and picture rows the image
                            // height plus one. With a line height of 10, a 40-pixel picture takes
                            // 50 pixels.
                            menuLayout[row][2] = offset;
                            switch (menuLayout[row][0]) {
                                case 0:
                                    // Text is wrapped to the screen width less the scroll track
                                    // tile, the same width drawScrollingList sets when drawing.
                                    // The full width is set back straight afterwards.
                                    SpriteFont.setAreaWidth(screenWidth() - ImageBank.widthOf(imageIds[15]));
                                    menuLayout[row][3] = SpriteFont.drawText(menuLayout[row][1], 2, 0, true, 0) + SpriteFont.lineHeight(fontId) * 2;
                                    SpriteFont.setAreaWidth(screenWidth());
                                    break;
                                case 1:
                                    SpriteFont.setAreaWidth(screenWidth() - ImageBank.widthOf(imageIds[15]));
                                    menuLayout[row][3] = SpriteFont.drawText(menuLayout[row][1], 2, 0, true, 0) + SpriteFont.lineHeight(fontId) * 2;
                                    SpriteFont.setAreaWidth(screenWidth());
                                    break;
                                case 2:
                                    menuLayout[row][3] = ImageBank.heightOf(imageIds[menuLayout[row][1]]) + SpriteFont.lineHeight(fontId);
                                    break;
                                default:
                                    break;
                            }

                            offset += menuLayout[row][3];
                        }

                        // Adds a quarter screen of space after the last row. The largest scroll
                        // position is contentHeight minus getHeight.
                        contentHeight = offset + getHeight() / 4;
                        break;
                    }
                    case 11:
                        // Three-second splash in state 5, counted down by waitTimer. System.gc is
                        // requested once loading is finished.
                        waitTimer = 3 * ticksPerSecond();
                        setState(5, mode, subState);
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // High scores load only when the splash ends, after the language strings are in
                // place, because fillDummyTable takes its default names and blank character from
                // SpriteFont.
                if (waitTimer == 0) {
                    loadHighScores();
                    setState(6, 0, subState);
                    key = 10;
                }
                break;
            case 6:
                switch (mode) {
                    case 0:
                        AppUtil.tick();
                        moveCursor();
                        // Confirm is any of key 15, the digit 5 or fire (17), as mapped by
                        // keyPressed. The rows follow setMenuItems5 in render: 0 and 1 start the
                        // two game modes, 2 opens help, 3 the score menu, and 4 steps the volume.
                        if (key == 15 || key == 5 || key == 17) {
                            switch (selection) {
                                case 0:
                                    // The 180-second game skips the chooser and goes straight to
                                    // subState 1, the two-second lead-in that shows the cursor
                                    // frame, and then to play.
                                    gameMode = 0;
                                    selectedOption = 0;
                                    setState(state, 1, 1);
                                    waitTimer = 2 * ticksPerSecond();
                                    slideX = getWidth();
                                    hurryPlayed = false;
                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                    board.setTimer(180 * ticksPerSecond());
                                    board.resetCursor();
                                    break;
                                case 1:
                                    // The other mode opens the chooser, subState 0, on option 1
                                    // with the board timer at 0.
                                    gameMode = 1;
                                    selectedOption = 1;
                                    setState(state, 1, 0);
                                    hurryPlayed = false;
                                    board.startLevel(selectedOption, true, true);
                                    board.setTimer(0);
                                    break;
                                case 2:
                                    // The position is saved so that confirm on the help screen
                                    // returns here through restoreState.
                                    scrollPos = 0;
                                    selection = 0;
                                    saveState(state, mode, subState);
                                    setState(state, 2, subState);
                                    break;
                                case 3:
                                    setState(state, 3, subState);
                                    selection = 0;
                                    break;
                                case 4:
                                    // Cycles 0, 1, 2, 0; the ternary wraps after 2.
                                    volumeLevel = volumeLevel + 1 > 2 ? 0 : volumeLevel + 1;
                                    MidiPlayer.setVolume(volumeLevel * 50);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Key 16 opens the quit prompt in state 7 and saves this spot for its
                        // cancel.
                        if (key == 16) {
                            saveState(state, mode, subState);
                            setState(7, mode, subState);
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                // In the chooser, confirm starts the two-second lead-in on the
                                // previewed level. Keys 16, 14 (right) and 6 step to the next
                                // option, and 13 (left) and 4 to the previous one. Each step
                                // restarts the board to preview the option, wrapping within 1 to
                                // 3: from 3 next gives 1, and from 1 previous gives 3.
                                if (key == 15 || key == 5 || key == 17) {
                                    waitTimer = 2 * ticksPerSecond();
                                    setState(state, mode, 1);
                                    slideX = getWidth();
                                    hurryPlayed = false;
                                    board.resetCursor();
                                }

                                if (key == 16 || key == 14 || key == 6) {
                                    selectedOption = selectedOption + 1 > 3 ? 1 : selectedOption + 1;
                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                }

                                if (key == 13 || key == 4) {
                                    selectedOption = selectedOption - 1 < 1 ? 3 : selectedOption - 1;
                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                }
                                break;
                            case 1:
                                // After the lead-in, holdTime is preset to the threshold so the
                                // cursor frame keeps showing until the first key.
                                if (waitTimer == 0) {
                                    holdTime = 20 * ticksPerSecond();
                                    flashing = true;
                                    slideX = getWidth();
                                    setState(state, mode, 2);
                                }
                                break;
                            case 2:
                                // The board gets every key once per frame, including 10 for no
                                // key.
                                board.handleKey(key);
                                // Idle frames count toward showing the cursor frame again. With 20
                                // ticks per second that happens after 400 quiet frames, and any
                                // key clears the count.
                                if (key == 10) {
                                    ++holdTime;
                                    if (holdTime >= 20 * ticksPerSecond()) {
                                        flashing = true;
                                    } else {
                                        flashing = false;
                                    }
                                } else {
                                    holdTime = 0;
                                    flashing = false;
                                }

                                // Timed play ends when the board timer reaches 0 or below. The
                                // break skips the win, game-over and hint checks for this frame.
                                if (gameMode == 0 && board.getTimer() <= 0) {
                                    waitTimer = 1 * ticksPerSecond();
                                    gameOverMusic.play();
                                    setState(state, mode, 4);
                                    break;
                                }

                                // No diamonds left means a win, with a bonus of 100000 points if
                                // tileCount is also 0 and 10000 otherwise. There is no break here,
                                // so the isGameOver test below still runs in this frame and, if it
                                // is true, moves on to subState 5 instead.
                                if (board.getDiamondsLeft() <= 0) {
                                    winMusic.play();
                                    waitTimer = 1 * ticksPerSecond();
                                    setState(state, mode, 3);
                                    if (board.tileCount == 0) {
                                        board.addScore(100000);
                                    } else {
                                        board.addScore(10000);
                                    }
                                }

                                if (board.isGameOver()) {
                                    waitTimer = 1 * ticksPerSecond();
                                    gameOverMusic.play();
                                    setState(state, mode, 5);
                                    break;
                                }

                                // Key 15 opens the pause menu of subState 6 with its first row
                                // selected.
                                if (key == 15) {
                                    setState(state, mode, 6);
                                    selection = 0;
                                }

                                // A hint needs at least one charge and costs 10000 points before
                                // the board uses it and shuffles.
                                if (key == 16 && board.getHintCharges() > 0) {
                                    board.subtractScore(10000);
                                    board.useHint();
                                    board.shuffleTiles();
                                }
                                break;
                            case 3:
                                // The win screen accepts confirm only after its one-second wait.
                                // The timed mode stores elapsed seconds: with 20 ticks per second
                                // and 2400 ticks left, (3600 - 2400) / 20 = 60. The other mode
                                // stores the board timer converted to seconds.
                                if (waitTimer == 0) {
                                    if (key == 15 || key == 5 || key == 17) {
                                        lastKey = 0;
                                        if (gameMode == 0) {
                                            score = board.getScore();
                                            time = (180 * ticksPerSecond() - board.getTimer()) / ticksPerSecond();
                                            rank = insertScore(score, time, scores, nameTable, times);
                                        } else {
                                            score = board.getScore();
                                            time = board.getTimer() / ticksPerSecond();
                                            rank = insertScore(score, time, scores2, nameTable2, times2);
                                        }

                                        // The name starts blank, so an untouched name can be
                                        // recognised when entry ends.
                                        for (int pos = 0; pos < 8; ++pos) {
                                            enteredName[pos] = (byte) SpriteFont.blankChar();
                                        }

                                        // A ranked result opens name entry. Otherwise the win menu
                                        // opens after a further second.
                                        if (rank != -1) {
                                            setState(state, mode, 8);
                                            cursorPos = 0;
                                        } else {
                                            setState(state, mode, 9);
                                            waitTimer = 1 * ticksPerSecond();
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (waitTimer == 0) {
                                    if (key == 15 || key == 5 || key == 17) {
                                        lastKey = 0;
                                        score = board.getScore();
                                        // This screen is reached only from the timed game's
                                        // timeout, so the time is the full 180 seconds and the
                                        // timed table is used.
                                        time = 180;
                                        rank = insertScore(score, time, scores, nameTable, times);

                                        for (int pos = 0; pos < 8; ++pos) {
                                            enteredName[pos] = (byte) SpriteFont.blankChar();
                                        }

                                        if (rank != -1) {
                                            setState(state, mode, 8);
                                            cursorPos = 0;
                                        } else {
                                            // Unranked results here go to the retry menu, subState
                                            // 10, not to the win menu.
                                            setState(state, mode, 10);
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (waitTimer == 0) {
                                    if (key == 15 || key == 5 || key == 17) {
                                        lastKey = 0;
                                        // Game over from isGameOver can come in either mode, so
                                        // the table and the time follow gameMode as on the win
                                        // screen.
                                        score = board.getScore();
                                        if (gameMode == 0) {
                                            time = (180 * ticksPerSecond() - board.getTimer()) / ticksPerSecond();
                                            rank = insertScore(score, time, scores, nameTable, times);
                                        } else {
                                            time = board.getTimer() / ticksPerSecond();
                                            rank = insertScore(score, time, scores2, nameTable2, times2);
                                        }

                                        for (int pos = 0; pos < 8; ++pos) {
                                            enteredName[pos] = (byte) SpriteFont.blankChar();
                                        }

                                        if (rank != -1) {
                                            setState(state, mode, 8);
                                            cursorPos = 0;
                                        } else {
                                            setState(state, mode, 10);
                                        }
                                    }
                                }
                                break;
                            case 6:
                                // Pause menu rows follow setMenuItems5 in the subState 6 render.
                                // Row 0 resumes with the cursor frame shown, 1 restarts the same
                                // level and timer, 2 asks to leave, 3 opens help with this spot
                                // saved, and 4 steps the volume.
                                moveCursor();
                                if (key == 15 || key == 5 || key == 17) {
                                    switch (selection) {
                                        case 0:
                                            holdTime = 20 * ticksPerSecond();
                                            setState(state, mode, 2);
                                            break;
                                        case 1:
                                            setState(state, mode, 1);
                                            waitTimer = 2 * ticksPerSecond();
                                            slideX = getWidth();
                                            board.startLevel(selectedOption, selectedOption != 0, true);
                                            board.resetCursor();
                                            hurryPlayed = false;
                                            if (gameMode == 0) {
                                                board.setTimer(180 * ticksPerSecond());
                                            } else {
                                                board.setTimer(0);
                                            }
                                            break;
                                        case 2:
                                            setState(state, mode, 7);
                                            break;
                                        case 3:
                                            scrollPos = 0;
                                            selection = 0;
                                            saveState(state, mode, subState);
                                            setState(state, 2, subState);
                                            break;
                                        case 4:
                                            volumeLevel = volumeLevel + 1 > 2 ? 0 : volumeLevel + 1;
                                            MidiPlayer.setVolume(volumeLevel * 50);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 7:
                                // Leave prompt: confirm returns to the main menu, and key 16 goes
                                // back to the pause menu.
                                if (key == 15 || key == 5 || key == 17) {
                                    setState(state, 0, subState);
                                }

                                if (key == 16) {
                                    setState(state, mode, 6);
                                }
                                break;
                            case 8: {
                                // Multi-tap name entry: each digit key cycles through its own range of characters
                                int firstChar = -1;
                                int lastChar = -1;
                                // While a digit is pending, frames are counted. After more than
                                // one second without another digit the character is kept, the
                                // cursor moves on and lastKey is cleared, so the next digit begins
                                // a fresh character. Any digit press below resets the count.
                                if (lastKey != 0 && lastKey != 13 && lastKey != 14) {
                                    ++keyRepeat;
                                    if (keyRepeat > 1 * ticksPerSecond()) {
                                        cursorPos = cursorPos < 7 ? cursorPos + 1 : 7;
                                        lastKey = 0;
                                        keyRepeat = 0;
                                    }
                                }
                                // Digit keys 2 to 9 each own a run of character codes: three codes
                                // for most, four for 7 and 9. Keys 0 and 1 own none and do nothing
                                // here.
                                switch (key) {
                                    case 2:
                                        firstChar = 10;
                                        lastChar = 12;
                                        keyRepeat = 0;
                                        break;
                                    case 3:
                                        firstChar = 13;
                                        lastChar = 15;
                                        keyRepeat = 0;
                                        break;
                                    case 4:
                                        firstChar = 16;
                                        lastChar = 18;
                                        keyRepeat = 0;
                                        break;
                                    case 5:
                                        firstChar = 19;
                                        lastChar = 21;
                                        keyRepeat = 0;
                                        break;
                                    case 6:
                                        firstChar = 22;
                                        lastChar = 24;
                                        keyRepeat = 0;
                                        break;
                                    case 7:
                                        firstChar = 25;
                                        lastChar = 28;
                                        keyRepeat = 0;
                                        break;
                                    case 8:
                                        firstChar = 29;
                                        lastChar = 31;
                                        keyRepeat = 0;
                                        break;
                                    case 9:
                                        firstChar = 32;
                                        lastChar = 35;
                                        keyRepeat = 0;
                                        break;
                                    case 13:
                                        // Key 13 (left) blanks the current slot, steps back one
                                        // and blanks that slot too, so it works as backspace.
                                        // Setting lastKey to 13 keeps the next digit from moving
                                        // the cursor first.
                                        enteredName[cursorPos] = (byte) SpriteFont.blankChar();
                                        cursorPos = cursorPos > 0 ? cursorPos - 1 : 0;
                                        lastKey = key;
                                        keyRepeat = 0;
                                        enteredName[cursorPos] = (byte) SpriteFont.blankChar();
                                        break;
                                    case 14:
                                        // Key 14 (right) blanks the current slot and moves on,
                                        // blanking the next one as well.
                                        enteredName[cursorPos] = (byte) SpriteFont.blankChar();
                                        cursorPos = cursorPos < 7 ? cursorPos + 1 : 7;
                                        lastKey = key;
                                        keyRepeat = 0;
                                        enteredName[cursorPos] = (byte) SpriteFont.blankChar();
                                        break;
                                    default:
                                        break;
                                }

                                if (firstChar != -1 && lastChar != -1) {
                                    // A key different from the last one first moves the cursor on
                                    // if the last key was a digit, which commits that character.
                                    // If the slot already holds a code from this key's range, the
                                    // cycle continues from it; otherwise it starts at firstChar.
                                    // The same key again steps to the next code, so key 2 tapped
                                    // four times shows 10, 11, 12, then 10.
                                    if (lastKey != key) {
                                        if (lastKey != 13 && lastKey != 14 && lastKey != 0) {
                                            cursorPos = cursorPos < 7 ? cursorPos + 1 : 7;
                                        }

                                        if (enteredName[cursorPos] >= firstChar && enteredName[cursorPos] <= lastChar) {
                                            charIndex = enteredName[cursorPos] < lastChar ? enteredName[cursorPos] + 1 : firstChar;
                                        } else {
                                            charIndex = firstChar;
                                        }
                                        lastKey = key;
                                    } else {
                                        charIndex = charIndex < lastChar ? charIndex + 1 : firstChar;
                                    }

                                    enteredName[cursorPos] = (byte) charIndex;
                                }

                                if (key == 15 || key == 16) {
                                    // Skipping entry, or confirming an empty name, stores a default name
                                    if (key == 16) {
                                        enteredName[0] = 25;
                                        enteredName[1] = 21;
                                        enteredName[2] = 10;
                                        enteredName[3] = 34;
                                        enteredName[4] = 14;
                                        enteredName[5] = 27;
                                        enteredName[6] = 1;
                                        enteredName[7] = (byte) SpriteFont.blankChar();
                                    }

                                    if (key == 15) {
                                        // Confirming with all eight slots blank stores the same
                                        // default name as skipping.
                                        int hasName = 0;

                                        for (int pos = 0; pos < 8; ++pos) {
                                            if (enteredName[pos] != (byte) SpriteFont.blankChar()) {
                                                hasName = 1;
                                                break;
                                            }
                                        }

                                        if (0 == hasName) {
                                            enteredName[0] = 25;
                                            enteredName[1] = 21;
                                            enteredName[2] = 10;
                                            enteredName[3] = 34;
                                            enteredName[4] = 14;
                                            enteredName[5] = 27;
                                            enteredName[6] = 1;
                                            enteredName[7] = (byte) SpriteFont.blankChar();
                                        }
                                    }

                                    // The name goes into the row insertScore opened, in the table
                                    // for the mode just played.
                                    if (gameMode == 0) {
                                        for (int pos = 0; pos < 8; ++pos) {
                                            nameTable[rank][pos] = enteredName[pos];
                                        }
                                    } else {
                                        for (int pos = 0; pos < 8; ++pos) {
                                            nameTable2[rank][pos] = enteredName[pos];
                                        }
                                    }

                                    // With no diamonds left the result was a win, so the win menu
                                    // follows after one second; otherwise the retry menu opens.
                                    if (board.getDiamondsLeft() <= 0) {
                                        winMusic.play();
                                        setState(state, mode, 9);
                                        waitTimer = 1 * ticksPerSecond();
                                    } else {
                                        setState(state, mode, 10);
                                    }
                                }
                                break;
                            }
                            case 9:
                                // Win menu, active only after its wait. The timed mode has two
                                // rows: play the same level again with a fresh 180-second timer,
                                // or return to the main menu. The other mode has three: replay, go
                                // back to the chooser on the next option (3 wraps to 1), or the
                                // main menu. Key 16 is also held back until the wait ends.
                                if (waitTimer == 0) {
                                    moveCursor();
                                    if (key == 15 || key == 5 || key == 17) {
                                        if (gameMode == 0) {
                                            switch (selection) {
                                                case 0:
                                                    setState(state, mode, 1);
                                                    waitTimer = 2 * ticksPerSecond();
                                                    slideX = screenWidth();
                                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                                    board.resetCursor();
                                                    hurryPlayed = false;
                                                    board.setTimer(180 * ticksPerSecond());
                                                    break;
                                                case 1:
                                                    setState(state, 0, subState);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            switch (selection) {
                                                case 0:
                                                    setState(state, mode, 1);
                                                    waitTimer = 2 * ticksPerSecond();
                                                    slideX = getWidth();
                                                    hurryPlayed = false;
                                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                                    board.resetCursor();
                                                    board.setTimer(0);
                                                    break;
                                                case 1:
                                                    selectedOption = selectedOption + 1 > 3 ? 1 : selectedOption + 1;
                                                    board.startLevel(selectedOption, selectedOption != 0, true);
                                                    board.setTimer(0);
                                                    setState(state, mode, 0);
                                                    break;
                                                case 2:
                                                    setState(state, 0, subState);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    if (key == 16) {
                                        saveState(state, mode, subState);
                                        setState(7, mode, subState);
                                    }
                                }
                                break;
                            case 10:
                                moveCursor();
                                if (key == 15 || key == 5 || key == 17) {
                                    switch (selection) {
                                        case 0:
                                            setState(state, mode, 1);
                                            waitTimer = 2 * ticksPerSecond();
                                            slideX = screenWidth();
                                            hurryPlayed = false;
                                            // Retry rows 0 and 1 restart the level the same way
                                            // except for the last startLevel argument, false for
                                            // row 0 and true for row 1. Row 2 returns to the main
                                            // menu.
                                            board.startLevel(selectedOption, selectedOption != 0, false);
                                            board.resetCursor();
                                            if (gameMode == 0) {
                                                board.setTimer(180 * ticksPerSecond());
                                            } else {
                                                board.setTimer(0);
                                            }
                                            break;
                                        case 1:
                                            setState(state, mode, 1);
                                            waitTimer = 2 * ticksPerSecond();
                                            slideX = screenWidth();
                                            hurryPlayed = false;
                                            board.startLevel(selectedOption, selectedOption != 0, true);
                                            board.resetCursor();
                                            if (gameMode == 0) {
                                                board.setTimer(180 * ticksPerSecond());
                                            } else {
                                                board.setTimer(0);
                                            }
                                            break;
                                        case 2:
                                            setState(state, 0, subState);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (key == 16) {
                                    saveState(state, mode, subState);
                                    setState(7, mode, subState);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: {
                        // Help scrolls three lines per press, clamped at both ends. With a line
                        // height of 10 the step is 30. With contentHeight 500 and a 320-pixel
                        // screen the limit is 180, so one press down from 160 stops at 180, and
                        // one press up from 20 stops at 0.
                        int step = SpriteFont.lineHeight(fontId) * 3;
                        if (key == 11 || key == 2) {
                            scrollPos = scrollPos - step > 0 ? scrollPos - step : 0;
                        }

                        if (key == 12 || key == 8) {
                            scrollPos = scrollPos + step < contentHeight - getHeight() ? scrollPos + step : contentHeight - getHeight();
                        }

                        // Confirm returns to wherever help was opened from, as saved by saveState.
                        if (key == 15 || key == 5 || key == 17) {
                            restoreState();
                        }
                        break;
                    }
                    case 3:
                        // In the score menu, row 0 opens mode 5, the gameMode 0 table, and row 1
                        // opens mode 4, the gameMode 1 table. Key 16 goes back to the main menu.
                        moveCursor();
                        if (key == 15 || key == 5 || key == 17) {
                            switch (selection) {
                                case 0:
                                    setState(state, 5, subState);
                                    break;
                                case 1:
                                    setState(state, 4, subState);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (key == 16) {
                            setState(state, 0, subState);
                        }
                        break;
                    case 4:
                        // Both table screens return to the score menu on confirm.
                        if (key == 15 || key == 5 || key == 17) {
                            setState(state, 3, subState);
                        }
                        break;
                    case 5:
                        if (key == 15 || key == 5 || key == 17) {
                            setState(state, 3, subState);
                        }
                        break;
                    // Modes 6 and 7 show the third and fourth tables and pass between each other
                    // or into mode 12. Mode 12 returns to the score menu once its one-second wait
                    // ends.
                    case 6:
                        if (key == 15 || key == 5 || key == 17) {
                            setState(state, 7, subState);
                        }

                        if (key == 16) {
                            waitTimer = 1 * ticksPerSecond();
                            setState(state, 12, subState);
                        }
                        break;
                    case 7:
                        if (key == 15 || key == 5 || key == 17) {
                            waitTimer = 1 * ticksPerSecond();
                            setState(state, 12, subState);
                        }

                        if (key == 16) {
                            setState(state, 6, subState);
                        }
                        break;
                    case 8:
                        // Mode 8 only prints a message and moves to mode 9, which moves to mode 12
                        // on the next update.
                        System.out.println("UPLOADING.");
                        setState(state, 9, subState);
                        break;
                    case 9:
                        setState(state, 12, subState);
                        break;
                    case 10:
                        if (key == 15 || key == 5 || key == 17) {
                            setState(state, 6, subState);
                        }
                        break;
                    case 11:
                        if (key == 15 || key == 5 || key == 17) {
                            setState(state, 3, subState);
                        }
                        break;
                    case 12:
                        if (waitTimer == 0) {
                            setState(state, 3, subState);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Quit prompt: confirm moves to state 8 to save and exit, and key 16 returns to
                // the saved spot.
                if (key == 15 || key == 5 || key == 17) {
                    setState(8, 0, subState);
                }

                if (key == 16) {
                    restoreState();
                }
                break;
            case 8:
                // Scores are written before notifyDestroyed is called. If either call throws, the
                // message is printed and state stays 8, so the next update runs both again.
                try {
                    saveHighScores();
                    this.midlet.notifyDestroyed();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Destroying game exception: ").append(e.getMessage()).toString());
                }
                break;
            default:
                break;
        }

        // At the end of every frame the wait counter drops by one with a floor of 0, and the key
        // is consumed so it does not act again on the next frame.
        waitTimer = waitTimer > 0 ? waitTimer - 1 : 0;
        key = 10;
    }

    /**
     * Stores one position only; a later call replaces it.
     */
    public final void saveState(int state, int mode, int subState) {
        savedState = state;
        savedMode = mode;
        savedSubState = subState;
    }

    /**
     * Ends by going through setState, so the selection is reset to 0 as on any other transition;
     * setState repeats the three assignments above it.
     */
    public final void restoreState() {
        state = savedState;
        mode = savedMode;
        subState = savedSubState;
        setState(state, mode, subState);
    }

    /**
     * Every transition, even a subState change on the same screen, resets selection to 0, so menus
     * open on their first row. A caller that needs another selection must set it after this call.
     */
    public final void setState(int state, int mode, int subState) {
        this.state = state;
        this.mode = mode;
        this.subState = subState;
        selection = 0;
    }

    // Inserts a result into a five-entry table; returns its rank or -1 if it does not qualify
    public final int insertScore(int newScore, int newTime, int[] scoreList, byte[][] nameList, int[] timeList) {
        // Walks from the top, and the first entry beaten takes the result: a higher score wins, or
        // an equal score with a shorter time. Entries below it move down one place and the last is
        // dropped. Scores 500, 400, 300, 200, 100 with a new 350 give rank 2 and 500, 400, 350,
        // 300, 200. An equal score with an equal or longer time does not beat an entry.
        int position = -1;

        for (int entry = 0; entry < 5; ++entry) {
            if (newScore > scoreList[entry] || newScore == scoreList[entry] && newTime < timeList[entry]) {
                position = entry;

                for (int moved = 4; moved > entry; --moved) {
                    scoreList[moved] = scoreList[moved - 1];
                    timeList[moved] = timeList[moved - 1];

                    for (int pos = 0; pos < 8; ++pos) {
                        nameList[moved][pos] = nameList[moved - 1][pos];
                    }
                }

                // The name row at the new rank still holds the name that was copied down; name
                // entry overwrites it afterwards.
                scoreList[entry] = newScore;
                timeList[entry] = newTime;
                break;
            }
        }

        return position;
    }

    /**
     * Draws the screen chosen by state, mode and subState as update last left them. The text area
     * is reset to the full screen first because loading step 10 and drawScrollingList narrow it.
     */
    public final void render(Graphics g) {
        SpriteFont.setAreaWidth(screenWidth());
        SpriteFont.setAreaHeight(screenHeight());
        switch (state) {
            case 0:
                return;
            case 1:
                return;
            case 2: {
                g.setColor(bgRed, bgGreen, bgBlue);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                int imageWidth = ImageBank.widthOf(imageIds[29]);
                int imageHeight = ImageBank.heightOf(imageIds[29]);
                // Shift binds more loosely than minus, so this is (screen width - image width) /
                // 2: a 100-pixel image on a 240-pixel screen sits at x 70. The same pattern
                // centres images throughout this class.
                int imageX = screenWidth() - imageWidth >> 1;
                int imageY = screenHeight() - imageHeight >> 1;
                ImageBank.draw(imageIds[29], imageX, imageY);
                return;
            }
            case 3:
                drawSkyBackground(g);
                drawFloor();
                drawMenuButtons();
                // The primary soft-key label is the text id equal to the selected button, 0 to 4.
                switch (selection) {
                    case 0:
                        drawPrimarySoftKey(0);
                        break;
                    case 1:
                        drawPrimarySoftKey(1);
                        break;
                    case 2:
                        drawPrimarySoftKey(2);
                        break;
                    case 3:
                        drawPrimarySoftKey(3);
                        break;
                    case 4:
                        drawPrimarySoftKey(4);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (loadStep) {
                    case -1:
                        drawSkyBackground(g);
                        drawHeader();
                        drawMenuLabels();
                        return;
                    default:
                        // Loading progress bar
                        g.setColor(0, 0, 0);
                        // The bar grows by a tenth of the screen width per step. On a 176-pixel
                        // screen 174 / 10 is 17, so step 5 draws 85 pixels and step 10 draws 170.
                        g.fillRect(2, screenHeight() - 5, (screenWidth() - 2) / 10 * loadStep, 4);
                        return;
                }
            case 5:
                drawTitleScreen();
                drawHeader();
                // Three texts are first measured and their heights summed with the line gaps, then
                // drawn so the block ends at the bottom of the screen. When drawing, each drawText
                // call's return value is used as the y where the next text starts.
                if (ready) {
                    int textHeight = SpriteFont.drawText(86, 0, 0, true, 1);
                    textHeight += SpriteFont.lineHeight(fontId);
                    textHeight += SpriteFont.drawText(87, 0, 0, true, 1);
                    textHeight += SpriteFont.lineHeight(fontId) * 2;
                    textHeight += SpriteFont.drawText(90, 0, 0, true, 1);
                    textHeight += SpriteFont.lineHeight(fontId) * 2;
                    int textY = getHeight() - textHeight;
                    textY = SpriteFont.drawText(86, 0, textY, false, 1);
                    textY += SpriteFont.lineHeight(fontId);
                    textY = SpriteFont.drawText(87, 0, textY, false, 1);
                    textY += SpriteFont.lineHeight(fontId) * 2;
                    SpriteFont.drawText(90, 0, textY, false, 1);
                    return;
                }
                break;
            case 6:
                switch (mode) {
                    case 0:
                        drawTitleScreen();
                        // The fifth row shows the volume: text 29 for level 0, 27 for level 1 and
                        // 28 for level 2.
                        setMenuItems5(19, 20, 23, 24, volumeLevel > 0 ? (volumeLevel == 1 ? 27 : 28) : 29);
                        drawFloor();
                        drawPrimarySoftKey(12);
                        drawSecondarySoftKey(15);
                        drawOptions();
                        return;
                    case 1:
                        switch (subState) {
                            case 0: {
                                drawBackdrop(g);
                                board.draw();
                                drawCeiling();
                                // The heading is centred over the ceiling bar. x comes from the
                                // screen width less the text width in character cells, and y from
                                // the bar height less one line, both halved.
                                SpriteFont.drawText(46, getWidth() - SpriteFont.textLength(46) * SpriteFont.charWidth(fontId) >> 1, ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1, false, 0);
                                drawFloor();
                                drawPrimarySoftKey(12);
                                drawSecondarySoftKey(16);
                                int arrowHeight = ImageBank.heightOf(imageIds[12]);
                                int arrowWidth = ImageBank.widthOf(imageIds[12]);
                                int arrowY = (screenHeight() >> 1) - (arrowHeight >> 1);
                                // The arrows bob inward by half their width. With 20 ticks per
                                // second they are shifted for frames 1 to 10 and unshifted after
                                // that, and the counter returns to 0 once it passes 20.
                                int arrowShift = arrowWidth >> 1;
                                ++animFrame;
                                if (animFrame > ticksPerSecond() >> 1) {
                                    arrowShift = 0;
                                    if (animFrame > ticksPerSecond()) {
                                        animFrame = 0;
                                    }
                                }

                                ImageBank.draw(imageIds[12], 1 + arrowShift, arrowY);
                                ImageBank.draw(imageIds[13], screenWidth() - arrowWidth - 1 - arrowShift, arrowY);
                                return;
                            }
                            case 1:
                                drawBackdrop(g);
                                board.draw();
                                board.drawCursorFrame(imageIds[10], imageIds[11], imageIds[12], imageIds[13]);
                                drawCeiling();
                                SpriteFont.drawText(60, getWidth() - SpriteFont.textLength(60) * SpriteFont.charWidth(fontId) >> 1, ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1, false, 0);
                                drawFloor();
                                return;
                            case 2: {
                                drawBackdrop(g);
                                board.draw();
                                drawCeiling();
                                drawTimer();
                                drawCounter();
                                // The six-digit score is set flush right, one pixel from the edge.
                                int scoreY = ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1;
                                drawNumber(6, board.getScore(), getWidth() - 1 - SpriteFont.charWidth(fontId) * 6, scoreY);
                                drawFloor();
                                drawSoftKeyIcon(imageIds[23]);
                                if (flashing) {
                                    board.drawCursorFrame(imageIds[10], imageIds[11], imageIds[12], imageIds[13]);
                                }

                                // The ticker moves left half a character width per frame and stops
                                // being drawn once it has fully left the screen.
                                int tickerWidth = SpriteFont.textLength(91) * SpriteFont.charWidth(fontId);
                                if (slideX > -tickerWidth) {
                                    slideX -= SpriteFont.charWidth(fontId) >> 1;
                                    SpriteFont.drawLine(91, slideX, getHeight() - ImageBank.heightOf(imageIds[2]) - SpriteFont.lineHeight(fontId) - SpriteFont.lineHeight(fontId) / 2, false, 0);
                                }

                                if (gameMode == 0) {
                                    // Hurry-up message scrolls across during the last ten seconds
                                    int warnTime = 10 * ticksPerSecond();
                                    int scrollTime = 5 * ticksPerSecond();
                                    int warnWidth = (SpriteFont.textLength(81) + 1) * SpriteFont.charWidth(fontId);
                                    int travel = getWidth() + warnWidth;
                                    if (board.getTimer() < warnTime) {
                                        if (!hurryPlayed) {
                                            hurryMusic.play();
                                            hurryPlayed = true;
                                        }

                                        // The message starts at the right edge when ten seconds
                                        // remain and moves travel / scrollTime pixels per tick.
                                        // With 20 ticks per second, a 176-pixel screen and an
                                        // 80-pixel message, travel is 256 and scrollTime is 100,
                                        // so it moves 2 pixels per tick. With 150 ticks left, 50
                                        // have passed and x is 76.
                                        int warnX = getWidth() - (warnTime - board.getTimer()) * (travel / scrollTime);
                                        int warnY = ImageBank.heightOf(imageIds[21]) + (SpriteFont.lineHeight(fontId) >> 1);
                                        if (warnX > -warnWidth) {
                                            SpriteFont.drawLine(81, warnX, warnY, false, 0);
                                        }
                                    }
                                }

                                // The second soft-key label reflects the hint charges: text 96 for
                                // two charges, 95 for one, and no label at 0.
                                if (board.getHintCharges() == 2) {
                                    drawSecondarySoftKey(96);
                                    return;
                                } else if (board.getHintCharges() == 1) {
                                    drawSecondarySoftKey(95);
                                    return;
                                }
                                break;
                            }
                            case 3: {
                                drawBackdrop(g);
                                // Selection display is switched off before the board is drawn
                                // behind the result messages.
                                board.disableSelection();
                                board.draw();
                                drawCeiling();
                                int messageHeight;
                                if (board.tileCount == 0) {
                                    messageHeight = SpriteFont.drawText(83, 0, 0, true, 1);
                                    SpriteFont.drawText(83, 0, screenHeight() - messageHeight >> 1, false, 1);
                                } else {
                                    messageHeight = SpriteFont.drawText(82, 0, 0, true, 1);
                                    SpriteFont.drawText(82, 0, screenHeight() - messageHeight >> 1, false, 1);
                                }

                                drawFloor();
                                // The confirm label appears only once waitTimer is 0, the same
                                // point at which update starts accepting confirm.
                                if (waitTimer == 0) {
                                    drawPrimarySoftKey(13);
                                    return;
                                }
                                break;
                            }
                            case 4:
                                drawBackdrop(g);
                                board.disableSelection();
                                board.draw();
                                drawCeiling();
                                SpriteFont.drawText(74, 0, ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1, false, 1);
                                drawFloor();
                                if (waitTimer == 0) {
                                    drawPrimarySoftKey(13);
                                    return;
                                }
                                break;
                            case 5:
                                drawBackdrop(g);
                                board.disableSelection();
                                board.draw();
                                drawCeiling();
                                SpriteFont.drawText(51, 0, ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1, false, 1);
                                drawFloor();
                                if (waitTimer == 0) {
                                    drawPrimarySoftKey(13);
                                    return;
                                }
                                break;
                            case 6:
                                // Pause menu over the scrolling chequer; these are the rows that
                                // subState 6 in update acts on.
                                setMenuItems5(42, 43, 45, 23, volumeLevel > 0 ? (volumeLevel == 1 ? 27 : 28) : 29);
                                scrollChequer();
                                layoutHeading(41);
                                drawFloor();
                                drawPrimarySoftKey(12);
                                drawOptions();
                                return;
                            case 7:
                                drawSkyBackground(g);
                                drawCenteredText(75);
                                drawFloor();
                                drawPrimarySoftKey(49);
                                drawSecondarySoftKey(50);
                                return;
                            case 8:
                                drawSkyBackground(g);
                                if (gameMode == 0) {
                                    layoutHeading(37);
                                } else {
                                    layoutHeading(38);
                                }

                                drawNameEntry();
                                drawFloor();
                                drawPrimarySoftKey(13);
                                drawSecondarySoftKey(11);
                                return;
                            case 9:
                                // The rows are set and drawn only after the wait, and they match
                                // the two or three rows update handles for each gameMode.
                                drawMenuBackdrop(g);
                                layoutHeading(47);
                                if (waitTimer == 0) {
                                    if (gameMode == 0) {
                                        setMenuItems(43, 45);
                                    } else {
                                        setMenuItems3(43, 93, 45);
                                    }

                                    drawFloor();
                                    drawPrimarySoftKey(12);
                                    drawSecondarySoftKey(15);
                                    drawOptions();
                                    return;
                                }
                                break;
                            case 10:
                                setMenuItems3(44, 43, 45);
                                scrollChequer();
                                layoutHeading(61);
                                drawFloor();
                                drawPrimarySoftKey(12);
                                drawSecondarySoftKey(15);
                                drawOptions();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        drawSkyBackground(g);
                        drawScrollingList();
                        drawCeiling();
                        drawFloor();
                        drawPrimarySoftKey(13);
                        // Up and down arrows mark the scroll directions at the top centre and the
                        // bottom centre.
                        ImageBank.draw(imageIds[10], screenWidth() - ImageBank.widthOf(imageIds[10]) >> 1, 0);
                        ImageBank.draw(imageIds[11], screenWidth() - ImageBank.widthOf(imageIds[11]) >> 1, getHeight() - ImageBank.heightOf(imageIds[11]));
                        return;
                    case 3:
                        // Rows 19 and 20 lead to modes 5 and 4, whose subheadings use the same
                        // texts, so each table is labelled as in this menu.
                        setMenuItems(19, 20);
                        drawTitleScreen();
                        layoutHeading(24);
                        drawFloor();
                        drawPrimarySoftKey(12);
                        drawSecondarySoftKey(14);
                        drawOptions();
                        return;
                    case 4:
                        drawSkyBackground(g);
                        layoutHeading(24);
                        layoutSubheading(20);
                        drawFloor();
                        drawPrimarySoftKey(13);
                        drawHighScores(nameTable2, scores2, times2);
                        return;
                    case 5:
                        drawSkyBackground(g);
                        layoutHeading(24);
                        layoutSubheading(19);
                        drawFloor();
                        drawPrimarySoftKey(13);
                        drawHighScores(nameTable, scores, times);
                        return;
                    // The third and fourth tables take two subheadings, each continuing from the
                    // lineOffset left by the call before it.
                    case 6:
                        drawSkyBackground(g);
                        layoutHeading(24);
                        layoutSubheading(26);
                        layoutSubheading(19);
                        drawFloor();
                        drawPrimarySoftKey(16);
                        drawSecondarySoftKey(14);
                        drawHighScores(nameTable3, scores3, times3);
                        return;
                    case 7:
                        drawSkyBackground(g);
                        layoutHeading(24);
                        layoutSubheading(26);
                        layoutSubheading(20);
                        drawFloor();
                        drawPrimarySoftKey(13);
                        drawSecondarySoftKey(14);
                        drawHighScores(nameTable4, scores4, times4);
                        return;
                    case 8:
                        drawSkyBackground(g);
                        drawHeader();
                        SpriteFont.drawText(34, 2, (screenHeight() >> 1) - SpriteFont.lineHeight(fontId), false, 1);
                        drawFloor();
                        drawSecondarySoftKey(14);
                        return;
                    case 9:
                        drawSkyBackground(g);
                        drawHeader();
                        SpriteFont.drawText(34, 2, (getHeight() >> 1) - SpriteFont.lineHeight(fontId), false, 1);
                        drawFloor();
                        drawSecondarySoftKey(14);
                        return;
                    case 10:
                        drawSkyBackground(g);
                        drawFloor();
                        drawPrimarySoftKey(13);
                        return;
                    case 11:
                        drawSkyBackground(g);
                        SpriteFont.drawText(35, 2, (getHeight() >> 1) - SpriteFont.lineHeight(fontId), false, 1);
                        drawFloor();
                        drawPrimarySoftKey(13);
                        return;
                    case 12:
                        drawSkyBackground(g);
                        SpriteFont.drawText(94, 2, (getHeight() >> 1) - SpriteFont.lineHeight(fontId), false, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 7:
                drawSkyBackground(g);
                drawHeader();
                drawCenteredText(48);
                drawFloor();
                drawPrimarySoftKey(49);
                drawSecondarySoftKey(50);
                return;
            case 8:
                drawSkyBackground(g);
                drawHeader();
                drawCenteredText(98);
                return;
            default:
                break;
        }
    }

    // Maps key codes to internal keys: 0-9 digits, 10 none, 11-14 up/down/left/right, 15-17 soft keys and fire
    protected final void keyPressed(int keyCode) {
        // Codes -1 to -7 are negative device key codes for directions, fire and soft keys, and 48
        // to 57 are the characters '0' to '9'. Anything else becomes 10, no key. Digits also act
        // as directions elsewhere: 2 and 8 move up and down in moveCursor, and 4 and 6 step left
        // and right on the chooser.
        switch (keyCode) {
            case -7:
                key = 16;
                return;
            case -6:
                key = 15;
                return;
            case -5:
                key = 17;
                return;
            case -4:
                key = 14;
                return;
            case -3:
                key = 13;
                return;
            case -2:
                key = 12;
                return;
            case -1:
                key = 11;
                return;
            case 48:
                key = 0;
                return;
            case 49:
                key = 1;
                return;
            case 50:
                key = 2;
                return;
            case 51:
                key = 3;
                return;
            case 52:
                key = 4;
                return;
            case 53:
                key = 5;
                return;
            case 54:
                key = 6;
                return;
            case 55:
                key = 7;
                return;
            case 56:
                key = 8;
                return;
            case 57:
                key = 9;
                return;
            default:
                key = 10;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen; if play is running, it switches to
     * the pause menu.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * A press released before the next update is dropped, since update reads only the key held in
     * the field at that moment.
     */
    protected final void keyReleased(int keyCode) {
        key = 10;
    }

    /**
     * Only subState 2 (play) changes, to 6 (the pause menu); every other phase is left as it is.
     */
    public final void pauseGame() {
        if (subState == 2) {
            subState = 6;
        }
    }

    public final void moveCursor() {
        // Up (11 or 2) moves only if the row above exists and is not -1. Down (12 or 8) moves only
        // if the row below is within menuItemCount and not -1. There is no wrap: on a five-row
        // menu at row 4, down stays at 4.
        if (key == 11 || key == 2) {
            selection = selection - 1 >= 0 && menuItems[selection - 1] != -1 ? selection - 1 : selection;
        }

        if (key == 12 || key == 8) {
            selection = selection + 1 < menuItemCount && menuItems[selection + 1] != -1 ? selection + 1 : selection;
        }
    }

    public final void drawFloor() {
        int barWidth = ImageBank.widthOf(imageIds[2]);
        // One extra tile covers the remainder: 176 / 40 is 4, plus 1 gives five 40-pixel tiles
        // spanning 200 pixels.
        int count = getWidth() / barWidth + 1;
        int barY = getHeight() - ImageBank.heightOf(imageIds[2]);

        for (int column = 0; column < count; ++column) {
            ImageBank.draw(imageIds[2], column * barWidth, barY);
        }
    }

    /**
     * Same tiling as drawFloor, along the top edge with the top strip, slot 21.
     */
    public final void drawCeiling() {
        int barWidth = ImageBank.widthOf(imageIds[21]);
        int count = getWidth() / barWidth + 1;

        for (int column = 0; column < count; ++column) {
            ImageBank.draw(imageIds[21], column * barWidth, 0);
        }
    }

    public final void drawTitleScreen() {
        int tileWidth = ImageBank.widthOf(imageIds[17]);
        int tileHeight = ImageBank.heightOf(imageIds[17]);
        // The chequer grid gets one extra column and row so partial tiles reach the edges; the
        // title is then centred on top.
        int columns = getWidth() / tileWidth + 1;
        int rows = getHeight() / tileHeight + 1;

        for (int column = 0; column < columns; ++column) {
            for (int row = 0; row < rows; ++row) {
                ImageBank.draw(imageIds[17], column * tileWidth, row * tileHeight);
            }
        }

        int titleWidth = ImageBank.widthOf(imageIds[16]);
        int titleHeight = ImageBank.heightOf(imageIds[16]);
        int titleX = getWidth() - titleWidth >> 1;
        int titleY = getHeight() - titleHeight >> 1;
        ImageBank.draw(imageIds[16], titleX, titleY);
    }

    public final void drawSkyBackground(Graphics g) {
        // Fixed colour fill of the whole screen, drawn before anything else on these screens.
        g.setColor(100, 144, 216);
        g.fillRect(0, 0, screenWidth(), screenHeight());
    }

    public final void drawBackdrop(Graphics g) {
        int backWidth = ImageBank.widthOf(imageIds[22]);
        int backHeight = ImageBank.heightOf(imageIds[22]);
        // The chequer is drawn underneath only when the backdrop is narrower or shorter than the
        // screen. A larger backdrop is centred with negative offsets and cropped equally on both
        // sides.
        if (backWidth < screenWidth() || backHeight < screenHeight()) {
            int tileWidth = ImageBank.widthOf(imageIds[17]);
            int tileHeight = ImageBank.heightOf(imageIds[17]);
            int columns = getWidth() / tileWidth + 1;
            int rows = getHeight() / tileHeight + 1;

            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row < rows; ++row) {
                    ImageBank.draw(imageIds[17], column * tileWidth, row * tileHeight);
                }
            }
        }

        ImageBank.draw(imageIds[22], screenWidth() - backWidth >> 1, screenHeight() - backHeight >> 1);
    }

    public final void drawMenuBackdrop(Graphics g) {
        int tileWidth = ImageBank.widthOf(imageIds[17]);
        int tileHeight = ImageBank.heightOf(imageIds[17]);
        int columns = screenWidth() / tileWidth + 1;
        int rows = screenHeight() / tileHeight + 1;

        // Tiles are drawn from the last column and row back to the first, covering the same area
        // as the grid in drawTitleScreen.
        for (int column = columns - 1; column >= 0; --column) {
            for (int row = rows - 1; row >= 0; --row) {
                ImageBank.draw(imageIds[17], column * tileWidth, row * tileHeight);
            }
        }

        int titleWidth = ImageBank.widthOf(imageIds[26]);
        int titleHeight = ImageBank.heightOf(imageIds[26]);
        int titleX = screenWidth() - titleWidth >> 1;
        int titleY = screenHeight() - titleHeight >> 1;
        ImageBank.draw(imageIds[26], titleX, titleY);
    }

    public final void scrollChequer() {
        int tileWidth = ImageBank.widthOf(imageIds[17]);
        int tileHeight = ImageBank.heightOf(imageIds[17]);
        int columns = screenWidth() / tileWidth + 2;
        int rows = screenHeight() / tileHeight + 2;
        // Offsets step one pixel per call and return to 1 after reaching the tile size, so with
        // 16-pixel tiles scrollX goes 15, 16, 1. The grid is two tiles larger and starts one tile
        // left and up. At offset 1 the first column begins at -15, and the screen stays covered.
        scrollX = scrollX < ImageBank.widthOf(imageIds[17]) ? scrollX + 1 : 1;
        scrollY = scrollY < ImageBank.heightOf(imageIds[17]) ? scrollY + 1 : 1;

        for (int column = columns - 1; column >= 0; --column) {
            for (int row = rows - 1; row >= 0; --row) {
                ImageBank.draw(imageIds[17], scrollX + (column - 1) * tileWidth, scrollY + (row - 1) * tileHeight);
            }
        }
    }

    public final void drawHeader() {
        int logoWidth = ImageBank.widthOf(imageIds[0]);
        ImageBank.draw(imageIds[0], screenWidth() - logoWidth >> 1, 0);
    }

    public final void drawMenuLabels() {
        // x centres text focus + 5. With focus -1 the x is measured from text 4 and shared by all
        // five labels, 5 to 9, stacked two lines apart from two lines down. Otherwise the single
        // label sits at mid-height.
        int labelX = screenWidth() - SpriteFont.textLength(focus + 5) * SpriteFont.charWidth(fontId) >> 1;
        if (focus == -1) {
            int labelY = SpriteFont.lineHeight(fontId) * 2;

            for (int label = 0; label < 5; ++label) {
                SpriteFont.drawText(5 + label, labelX, labelY, false, 0);
                labelY += SpriteFont.lineHeight(fontId) << 1;
            }
        } else {
            int labelY = screenHeight() - SpriteFont.lineHeight(fontId) >> 1;
            SpriteFont.drawText(focus + 5, labelX, labelY, false, 0);
        }
    }

    public final void drawMenuButtons() {
        int buttonWidth = ImageBank.widthOf(imageIds[4]);
        int buttonHeight = ImageBank.heightOf(imageIds[4]);
        int buttonX = screenWidth() - buttonWidth >> 1;
        int area = screenHeight() - ImageBank.heightOf(imageIds[1]);
        // Buttons are spread evenly over the screen above the bar, splitting the free height into
        // menuCount + 1 gaps. With 200 pixels of area and three 40-pixel buttons, free is 80 and
        // gap is 20, giving tops at 20, 80 and 140.
        int free = area - menuCount * buttonHeight;
        int gap = free / (menuCount + 1);

        for (int button = 0; button < menuCount; ++button) {
            ImageBank.draw(imageIds[4 + button], buttonX, (button + 1) * gap + button * buttonHeight);
        }

        // The selection frame, slot 9, is centred on the selected button. Arrows 10 and 11 go
        // above and below it, inset by half the difference between the frame height and the height
        // of slot 28.
        int selectedY = (selection + 1) * gap + selection * buttonHeight;
        int frameWidth = ImageBank.widthOf(imageIds[9]);
        int frameHeight = ImageBank.heightOf(imageIds[9]);
        int extraWidth = frameWidth - buttonWidth;
        int frameY = selectedY - (ImageBank.heightOf(imageIds[9]) - buttonHeight >> 1);
        ImageBank.draw(imageIds[9], buttonX - (extraWidth >> 1), frameY);
        int arrowX = buttonX + (buttonWidth >> 1) - (ImageBank.widthOf(imageIds[10]) >> 1);
        int innerHeight = ImageBank.heightOf(imageIds[28]);
        int arrowInset = ImageBank.heightOf(imageIds[9]) - innerHeight >> 1;
        ImageBank.draw(imageIds[10], arrowX, frameY + arrowInset - ImageBank.heightOf(imageIds[10]));
        ImageBank.draw(imageIds[11], arrowX, frameY + frameHeight - arrowInset);
    }

    public final void drawTimer() {
        int barHeight = ImageBank.heightOf(imageIds[21]);
        int clockY = barHeight - ImageBank.heightOf(imageIds[24]) >> 1;
        int clockWidth = ImageBank.widthOf(imageIds[24]);
        int digitWidth = SpriteFont.charWidth(fontId);
        ImageBank.draw(imageIds[24], 1, clockY);
        int textY = ImageBank.heightOf(imageIds[21]) - SpriteFont.lineHeight(fontId) >> 1;
        // Ticks become whole minutes and seconds. With 20 ticks per second, a timer of 2500 gives
        // 125 seconds, drawn as 0, 2, text 59, 0, 5 in five character cells after the clock.
        int minutes = board.getTimer() / ticksPerSecond() / 60;
        SpriteFont.drawInt(minutes / 10, 1 + clockWidth + 1, textY, false);
        SpriteFont.drawInt(minutes % 10, 1 + clockWidth + 1 + digitWidth, textY, false);
        SpriteFont.drawText(59, 1 + clockWidth + 1 + digitWidth * 2, textY, false, 0);
        int seconds = board.getTimer() / ticksPerSecond() % 60;
        SpriteFont.drawInt(seconds / 10, 1 + clockWidth + 1 + digitWidth * 3, textY, false);
        SpriteFont.drawInt(seconds % 10, 1 + clockWidth + 1 + digitWidth * 4, textY, false);
    }

    public final void drawCounter() {
        int counterX = screenWidth() - ImageBank.widthOf(imageIds[25]) >> 1;
        ImageBank.draw(imageIds[25], counterX, 0);
        int textY = (ImageBank.heightOf(imageIds[25]) >> 1) - (SpriteFont.lineHeight(fontId) >> 1);
        // The tile count starts two character cells, plus 2 pixels, before the counter image's
        // right edge.
        int textX = counterX + ImageBank.widthOf(imageIds[25]) - 2 - (SpriteFont.charWidth(fontId) << 1);
        SpriteFont.drawInt(board.tileCount, textX, textY, false);
    }

    public final void drawSoftKeyIcon(int imageId) {
        // The icon goes in the bottom corner on the side primaryKeyOnLeft reports, with its bottom
        // 3 pixels above the screen bottom.
        if (primaryKeyOnLeft()) {
            ImageBank.draw(imageId, 2, screenHeight() - ImageBank.heightOf(imageId) - 3);
        } else {
            ImageBank.draw(imageId, screenWidth() - 2, screenHeight() - ImageBank.heightOf(imageId) - 3);
        }
    }

    public final void drawPrimarySoftKey(int textId) {
        int barHeight = ImageBank.heightOf(imageIds[2]);
        // The text is centred vertically in the bar: with a 20-pixel bar and a 10-pixel line it
        // starts 5 pixels below the bar top. On the left it starts 2 pixels in; on the right it
        // ends 2 pixels from the edge, its width taken as length times character width.
        int textY = screenHeight() - barHeight + (barHeight - SpriteFont.lineHeight(fontId) >> 1);
        if (primaryKeyOnLeft()) {
            ImageBank.draw(imageIds[1], 0, screenHeight() - barHeight);
            SpriteFont.drawText(textId, 2, textY, false, 0);
        } else {
            ImageBank.draw(imageIds[3], screenWidth() - ImageBank.widthOf(imageIds[3]), screenHeight() - barHeight);
            SpriteFont.drawText(textId, screenWidth() - 2 - SpriteFont.textLength(textId) * SpriteFont.charWidth(fontId), textY, false, 0);
        }
    }

    /**
     * Same layout as drawPrimarySoftKey, but the side comes from secondaryKeyOnLeft.
     */
    public final void drawSecondarySoftKey(int textId) {
        int barHeight = ImageBank.heightOf(imageIds[2]);
        int textY = screenHeight() - barHeight + (barHeight - SpriteFont.lineHeight(fontId) >> 1);
        if (secondaryKeyOnLeft()) {
            ImageBank.draw(imageIds[1], 0, screenHeight() - barHeight);
            SpriteFont.drawText(textId, 2, textY, false, 0);
        } else {
            ImageBank.draw(imageIds[3], screenWidth() - ImageBank.widthOf(imageIds[3]), screenHeight() - barHeight);
            SpriteFont.drawText(textId, screenWidth() - 2 - SpriteFont.textLength(textId) * SpriteFont.charWidth(fontId), textY, false, 0);
        }
    }

    public final void drawCenteredText(int textId) {
        // The text is measured first, then drawn centred in the area above the floor bar.
        int textHeight = SpriteFont.drawText(textId, 0, 0, true, 1);
        int area = getHeight() - ImageBank.heightOf(imageIds[2]);
        int free = area - textHeight;
        SpriteFont.drawText(textId, 0, free / 2, false, 1);
    }

    public final void layoutHeading(int textId) {
        // The heading starts two thirds of a line down; integer arithmetic makes a 10-pixel line
        // give 3 * 2 = 6. lineOffset then ends one line plus the same two thirds below the
        // heading's returned bottom, ready for layoutSubheading, drawOptions or drawHighScores.
        lineOffset = SpriteFont.drawText(textId, 2, SpriteFont.lineHeight(fontId) / 3 * 2, false, 1) + SpriteFont.lineHeight(fontId);
        lineOffset += SpriteFont.lineHeight(fontId) / 3 * 2;
    }

    public final void layoutSubheading(int textId) {
        // Continues from lineOffset, so it must follow layoutHeading or another layoutSubheading
        // in the same render. It advances lineOffset by the same spacing.
        lineOffset = SpriteFont.drawText(textId, 2, lineOffset, false, 1) + SpriteFont.lineHeight(fontId);
        lineOffset += SpriteFont.lineHeight(fontId) / 3 * 2;
    }

    /**
     * These setters overwrite only the first rows. Higher entries keep their old ids but fall
     * outside menuItemCount, which bounds both drawing and moveCursor.
     */
    public final void setMenuItems(int first, int second) {
        menuItems[0] = first;
        menuItems[1] = second;
        menuItemCount = 2;
    }

    public final void setMenuItems3(int first, int second, int third) {
        menuItems[0] = first;
        menuItems[1] = second;
        menuItems[2] = third;
        menuItemCount = 3;
    }

    public final void setMenuItems5(int first, int second, int third, int fourth, int fifth) {
        menuItems[0] = first;
        menuItems[1] = second;
        menuItems[2] = third;
        menuItems[3] = fourth;
        menuItems[4] = fifth;
        menuItemCount = 5;
    }

    public final void drawOptions() {
        int gap;
        int itemY;
        // Fewer than four rows are centred on the whole screen height; four or more are centred in
        // the space between lineOffset and the bottom bar. In both cases the gap is the free space
        // per row, capped at one line height. Three rows on a 200-pixel screen with 10-pixel lines
        // give space (200 - 30) / 3 = 56, gap 10, and a first row at (200 - 50) / 2 = 75.
        // menuItemCount must not be 0, since it divides.
        if (menuItemCount < 4) {
            int height = getHeight();
            int space = (height - SpriteFont.lineHeight(fontId) * menuItemCount) / menuItemCount;
            gap = space > SpriteFont.lineHeight(fontId) ? SpriteFont.lineHeight(fontId) : space;
            itemY = height - (menuItemCount * SpriteFont.lineHeight(fontId) + (menuItemCount - 1) * gap) >> 1;
        } else {
            int area = getHeight() - lineOffset - ImageBank.heightOf(imageIds[1]);
            int top = lineOffset;
            int space = (area - SpriteFont.lineHeight(fontId) * menuItemCount) / menuItemCount;
            gap = space > SpriteFont.lineHeight(fontId) ? SpriteFont.lineHeight(fontId) : space;
            int center = top + (area >> 1);
            // With four or more rows, the first row sits half the rows above the area's centre;
            // five rows go up two row pitches, since 5 / 2 is 2.
            itemY = center - menuItemCount / 2 * (SpriteFont.lineHeight(fontId) + gap);
        }

        int boxHeight = ImageBank.heightOf(imageIds[18]);
        // The highlight box is centred vertically on the selected row.
        int boxY = itemY + selection * (SpriteFont.lineHeight(fontId) + gap) - (boxHeight - SpriteFont.lineHeight(fontId)) / 2;
        int leftWidth = ImageBank.widthOf(imageIds[18]);
        int middleWidth = ImageBank.widthOf(imageIds[19]);
        int rightWidth = ImageBank.widthOf(imageIds[20]);
        ImageBank.draw(imageIds[18], 0, boxY);
        ImageBank.draw(imageIds[20], getWidth() - rightWidth, boxY);
        int middleSpace = getWidth() - leftWidth - rightWidth;
        // The box is left cap 18, then at least one middle piece 19 tiled after it, then right cap
        // 20 at the right edge. One more middle piece is drawn against the right cap to close the
        // gap left by integer division.
        int middleCount = middleSpace / middleWidth;
        if (middleCount <= 0) {
            middleCount = 1;
        }

        for (int piece = 0; piece < middleCount; ++piece) {
            ImageBank.draw(imageIds[19], leftWidth + piece * middleWidth, boxY);
        }

        ImageBank.draw(imageIds[19], getWidth() - rightWidth - middleWidth, boxY);

        // A row with id -1 draws no text but still takes its spacing.
        for (int item = 0; item < menuItemCount; ++item) {
            if (menuItems[item] != -1) {
                SpriteFont.drawText(menuItems[item], 2, itemY, false, 1);
            }

            itemY += SpriteFont.lineHeight(fontId) + gap;
        }

        int middleHeight = ImageBank.heightOf(imageIds[19]);
        int spaceHeight = ImageBank.heightOf(imageIds[27]);
        int arrowX = screenWidth() - ImageBank.widthOf(imageIds[10]) >> 1;
        // The arrows above and below the box are inset by half the difference between the middle
        // piece height and the menspace image height.
        int arrowInset = middleHeight - spaceHeight >> 1;
        ImageBank.draw(imageIds[10], arrowX, boxY - ImageBank.heightOf(imageIds[10]) + arrowInset);
        ImageBank.draw(imageIds[11], arrowX, boxY + middleHeight - arrowInset);
    }

    public final void drawScrollingList() {
        // Text width is narrowed by the track tile, the same width used when the rows were
        // measured; render resets it on the next frame.
        SpriteFont.setAreaWidth(screenWidth() - ImageBank.widthOf(imageIds[15]));
        int top = ImageBank.heightOf(imageIds[21]) + 2;

        for (int row = 0; row < 20; ++row) {
            if (menuLayout[row][2] <= scrollPos + screenHeight() || menuLayout[row][3] >= scrollPos) {
                // Each row is drawn at its stored offset less scrollPos, below the ceiling bar
                // plus 2 pixels. Rows typed 0 and 1 differ only in the last drawText argument, and
                // picture rows are centred horizontally.
                int rowY = menuLayout[row][2] - scrollPos;
                switch (menuLayout[row][0]) {
                    case 0:
                        SpriteFont.drawText(menuLayout[row][1], 2, rowY + top, false, 0);
                        break;
                    case 1:
                        SpriteFont.drawText(menuLayout[row][1], 2, rowY + top, false, 1);
                        break;
                    case 2:
                        ImageBank.draw(imageIds[menuLayout[row][1]], (getWidth() - ImageBank.widthOf(imageIds[menuLayout[row][1]])) / 2, rowY + top);
                        break;
                    default:
                        break;
                }
            }
        }

        // Track tiles run down the right edge, with one extra tile to cover the remainder.
        int barCount = 1 + screenHeight() / ImageBank.heightOf(imageIds[15]);
        int barWidth = ImageBank.widthOf(imageIds[15]);
        int barHeight = ImageBank.heightOf(imageIds[15]);

        for (int piece = 0; piece < barCount; ++piece) {
            ImageBank.draw(imageIds[15], screenWidth() - barWidth, barHeight * piece);
        }

        // Scroll bar thumb moves in fifty steps along the track
        int maxScroll = contentHeight - screenHeight();
        // With maxScroll 500 and a 250-pixel track, each step is 10 pixels of scroll and 5 of
        // track, so scrollPos 230 puts the thumb 115 pixels below the ceiling. At the end of
        // scrolling the thumb is pinned against the floor bar instead.
        int scrollStep = maxScroll / 50;
        int trackHeight = screenHeight() - ImageBank.heightOf(imageIds[21]) - ImageBank.heightOf(imageIds[2]);
        int trackStep = trackHeight / 50;
        int thumbY = ImageBank.heightOf(imageIds[21]) + trackStep * (scrollPos / scrollStep);
        if (scrollPos == maxScroll) {
            thumbY = screenHeight() - ImageBank.heightOf(imageIds[2]) - ImageBank.heightOf(imageIds[14]);
        }

        ImageBank.draw(imageIds[14], screenWidth() - barWidth, thumbY);
    }

    public final void drawNameEntry() {
        // The prompt starts at mid-screen. The name line is centred in the space left between the
        // prompt and the bar, and the score line sits at half that y.
        int promptBottom = SpriteFont.drawText(39, SpriteFont.charWidth(fontId), screenHeight() >> 1, false, 1) + SpriteFont.lineHeight(fontId);
        int nameY = promptBottom + (screenHeight() - ImageBank.heightOf(imageIds[1]) - promptBottom - SpriteFont.lineHeight(fontId) * 2 >> 1);
        int charWidth = SpriteFont.charWidth(fontId);
        int scoreY = nameY >> 1;
        int digitWidth = SpriteFont.charWidth(fontId);
        // Score and time share a 14-cell line: six score digits in cells 0 to 5, minutes in 9 and
        // 10, text 59 in 11 and seconds in 12 and 13, the same columns as drawHighScores.
        int scoreX = screenWidth() - 14 * digitWidth >> 1;
        drawNumber(6, score, scoreX, scoreY);
        int minutes = time / 60;
        SpriteFont.drawInt(minutes / 10, scoreX + 9 * digitWidth, scoreY, false);
        SpriteFont.drawInt(minutes % 10, scoreX + 10 * digitWidth, scoreY, false);
        SpriteFont.drawText(59, scoreX + 11 * digitWidth, scoreY, false, 0);
        int seconds = time % 60;
        SpriteFont.drawInt(seconds / 10, scoreX + 12 * digitWidth, scoreY, false);
        SpriteFont.drawInt(seconds % 10, scoreX + 13 * digitWidth, scoreY, false);
        // The name line is rank + 1, then text 59, then the eight characters, centred as ten
        // cells.
        int nameX = screenWidth() - SpriteFont.charWidth(fontId) * 10 >> 1;
        SpriteFont.drawInt(rank + 1, nameX, nameY, false);
        SpriteFont.drawText(59, nameX + charWidth, nameY, false, 0);
        SpriteFont.drawChars(enteredName, nameX + charWidth * 2, nameY, false, 0);
        int underlineY = nameY + SpriteFont.lineHeight(fontId) / 3;

        for (int pos = 0; pos < 8; ++pos) {
            // Underline marks, text 84, sit under each of the eight slots. The one under the
            // cursor shows only in blink phases 0 and 1.
            if (cursorPos != pos || cursorPos == pos && blinkFrame < 2) {
                SpriteFont.drawText(84, nameX + charWidth * 2 + pos * charWidth, underlineY, false, 0);
            }
        }

        blinkFrame = blinkFrame + 1 < 4 ? blinkFrame + 1 : 0;
    }

    // Draws value right-aligned in a field of the given number of digits, padded with zeros
    public final void drawNumber(int digits, int value, int x, int y) {
        // Digits are drawn from the right, so 6 digits of 1234 come out as 001234. Only the lowest
        // digits fit, so 1234567 shows 234567, and zero or a negative value shows all zeros.
        int digitX = x + digits * SpriteFont.charWidth(fontId);
        while (digits > 0) {
            digitX -= SpriteFont.charWidth(fontId);
            --digits;
            int digit;
            if (value > 0) {
                digit = value % 10;
                value /= 10;
            } else {
                digit = 0;
            }
            SpriteFont.drawInt(digit, digitX, y, false);
        }
    }

    public final void drawHighScores(byte[][] names, int[] scoreList, int[] timeList) {
        // Starts at lineOffset, so a heading must be laid out first. Each entry takes two lines,
        // name then score and time, and the space left is split into five gaps. With a 200-pixel
        // area and 10-pixel lines, free is 100 and gap is 20.
        int top = lineOffset;
        int area = getHeight() - ImageBank.heightOf(imageIds[1]) - top;
        int free = area - 5 * (SpriteFont.lineHeight(fontId) * 2);
        int gap = free / 5;
        int entryY = top + gap;
        int digitWidth = SpriteFont.charWidth(fontId);

        for (int entry = 0; entry < 5; ++entry) {
            // The rank label is text 54 + entry, with the name right after the label's width. The
            // second line aligns score and time to the name column.
            SpriteFont.drawText(54 + entry, digitWidth, entryY, false, 0);
            int nameX = digitWidth + SpriteFont.charWidth(fontId) * SpriteFont.textLength(54 + entry);
            SpriteFont.drawChars(names[entry], nameX, entryY, false, 0);
            int valueY = entryY + SpriteFont.lineHeight(fontId);
            drawNumber(6, scoreList[entry], nameX, valueY);
            int minutes = timeList[entry] / 60;
            SpriteFont.drawInt(minutes / 10, nameX + 9 * digitWidth, valueY, false);
            SpriteFont.drawInt(minutes % 10, nameX + 10 * digitWidth, valueY, false);
            SpriteFont.drawText(59, nameX + 11 * digitWidth, valueY, false, 0);
            int seconds = timeList[entry] % 60;
            SpriteFont.drawInt(seconds / 10, nameX + 12 * digitWidth, valueY, false);
            SpriteFont.drawInt(seconds % 10, nameX + 13 * digitWidth, valueY, false);
            entryY = valueY + (SpriteFont.lineHeight(fontId) + gap);
        }
    }

    // Little-endian conversion
    public final int bytesToInt(byte[] bytes) {
        // Byte 0 is the lowest, so bytes 0x34, 0x12, 0, 0 give 0x1234, which is 4660. Each byte is
        // masked with 255 so a negative byte adds no sign bits.
        int value = 0;
        value |= bytes[3] & 255;
        value <<= 8;
        value |= bytes[2] & 255;
        value <<= 8;
        value |= bytes[1] & 255;
        value <<= 8;
        value |= bytes[0] & 255;
        return value;
    }

    /**
     * Inverse of bytesToInt: it writes into the given array and returns it, so the result can go
     * straight to addRecord. The same 4660 gives 0x34, 0x12, 0, 0.
     */
    public final byte[] intToBytes(byte[] bytes, int value) {
        bytes[0] = (byte) (value & 255);
        bytes[1] = (byte) (value >> 8 & 255);
        bytes[2] = (byte) (value >> 16 & 255);
        bytes[3] = (byte) (value >> 24 & 255);
        return bytes;
    }

    /**
     * Defaults used when the store is missing, incomplete or unreadable. Every name slot is first
     * set to the blank character, then five texts from SpriteFont are spread over the rows in a
     * different order for each table; each text has to fit in an eight-byte row. The first two
     * tables get scores in descending and times in ascending order, as insertScore keeps them, and
     * the last two are zeroed.
     */
    public final void fillDummyTable() {
        System.out.println("Starting to fill dummy table.\n");

        for (int entry = 0; entry < 5; ++entry) {
            for (int pos = 0; pos < 8; ++pos) {
                nameTable[entry][pos] = (byte) SpriteFont.blankChar();
                nameTable2[entry][pos] = (byte) SpriteFont.blankChar();
                nameTable3[entry][pos] = (byte) SpriteFont.blankChar();
                nameTable4[entry][pos] = (byte) SpriteFont.blankChar();
            }
        }

        byte[] name = SpriteFont.getTextBytes(76);

        for (int pos = 0; pos < name.length; ++pos) {
            nameTable[3][pos] = name[pos];
            nameTable2[0][pos] = name[pos];
            nameTable3[0][pos] = name[pos];
            nameTable4[0][pos] = name[pos];
        }

        name = SpriteFont.getTextBytes(78);

        for (int pos = 0; pos < name.length; ++pos) {
            nameTable[4][pos] = name[pos];
            nameTable2[4][pos] = name[pos];
            nameTable3[1][pos] = name[pos];
            nameTable4[1][pos] = name[pos];
        }

        name = SpriteFont.getTextBytes(77);

        for (int pos = 0; pos < name.length; ++pos) {
            nameTable[0][pos] = name[pos];
            nameTable2[3][pos] = name[pos];
            nameTable3[2][pos] = name[pos];
            nameTable4[2][pos] = name[pos];
        }

        name = SpriteFont.getTextBytes(79);

        for (int pos = 0; pos < name.length; ++pos) {
            nameTable[1][pos] = name[pos];
            nameTable2[2][pos] = name[pos];
            nameTable3[3][pos] = name[pos];
            nameTable4[3][pos] = name[pos];
        }

        name = SpriteFont.getTextBytes(80);

        for (int pos = 0; pos < name.length; ++pos) {
            nameTable[2][pos] = name[pos];
            nameTable2[1][pos] = name[pos];
            nameTable3[4][pos] = name[pos];
            nameTable4[4][pos] = name[pos];
        }

        scores[0] = 75064;
        scores[1] = 40403;
        scores[2] = 31141;
        scores[3] = 20636;
        scores[4] = 15444;
        scores2[0] = 75768;
        scores2[1] = 46244;
        scores2[2] = 25905;
        scores2[3] = 25344;
        scores2[4] = 10142;
        times[0] = 169;
        times[1] = 171;
        times[2] = 173;
        times[3] = 176;
        times[4] = 179;
        times2[0] = 536;
        times2[1] = 562;
        times2[2] = 604;
        times2[3] = 891;
        times2[4] = 1054;

        for (int entry = 0; entry < 5; ++entry) {
            scores3[entry] = 0;
            scores4[entry] = 0;
            times3[entry] = 0;
            times4[entry] = 0;
        }

        System.out.println("Finished with dummy table.\n");
    }

    // The store holds 30 records: two name tables, then scores and times as 4-byte values
    public final void loadHighScores() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BM_HIGHSCORE", false);
            int recordCount = store.getNumRecords();
            System.out.println(new StringBuffer().append(" Records stored = [").append(recordCount).append("]").toString());
            if (recordCount != 30) {
                store.closeRecordStore();
                fillDummyTable();
                return;
            }

            // Ids are taken to run from 1 without gaps. saveHighScores deletes the store before
            // writing, and a new record store starts its ids at 1.
            int recordId = 1;

            for (int entry = 0; entry < 5; ++entry) {
                // Each name record is read straight into its eight-byte row.
                store.getRecord(recordId++, nameTable[entry], 0);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.getRecord(recordId++, nameTable2[entry], 0);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.getRecord(recordId++, scratch, 0);
                scores[entry] = bytesToInt(scratch);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.getRecord(recordId++, scratch, 0);
                scores2[entry] = bytesToInt(scratch);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.getRecord(recordId++, scratch, 0);
                times[entry] = bytesToInt(scratch);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.getRecord(recordId++, scratch, 0);
                times2[entry] = bytesToInt(scratch);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("different error: ").append(e.getMessage()).toString());
            fillDummyTable();
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Unable to close record store.").append(e.getMessage()).toString());
        }
    }

    /**
     * Deleting first makes the rewrite start from an empty store, so the 30 records get ids 1 to
     * 30 as loadHighScores expects. A failed delete, such as when no store exists yet, is printed
     * and ignored. Only the first two tables are stored.
     */
    public final void saveHighScores() {
        try {
            RecordStore.deleteRecordStore("BM_HIGHSCORE");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("delete error: ").append(e.getMessage()).toString());
        }

        try {
            RecordStore store = RecordStore.openRecordStore("BM_HIGHSCORE", true);

            for (int entry = 0; entry < 5; ++entry) {
                store.addRecord(nameTable[entry], 0, 8);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.addRecord(nameTable2[entry], 0, 8);
            }

            for (int entry = 0; entry < 5; ++entry) {
                // addRecord stores the bytes at the time of the call, so the same scratch buffer
                // can be refilled for the next record.
                store.addRecord(intToBytes(scratch, scores[entry]), 0, 4);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.addRecord(intToBytes(scratch, scores2[entry]), 0, 4);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.addRecord(intToBytes(scratch, times[entry]), 0, 4);
            }

            for (int entry = 0; entry < 5; ++entry) {
                store.addRecord(intToBytes(scratch, times2[entry]), 0, 4);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("add record error: ").append(e.getMessage()).toString());
        }
    }
}
