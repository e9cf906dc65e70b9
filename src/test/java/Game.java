import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator as the phone does, presses its keys and reads what it shows
final class Game {
    /**
     * Key codes handed to GameScreen.keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final File HOME = new File("target/phone").getAbsoluteFile();

    static {
        // Set before any start, so MicroEmulator keeps its files, and startNew deletes them, under
        // target/phone.
        System.setProperty("user.home", HOME.getPath());
    }

    MIDlet midlet;
    GameScreen screen;
    BlockBoard board;
    Thread loop;

    // A phone with no record store yet
    static Game startNew() throws Exception {
        delete(new File(HOME, ".microemulator"));
        return start();
    }

    static Game start() throws Exception {
        // Threads that were running before, so frameLoop finds only the loop of this start and not
        // one of a game still ending.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // With "--rms file" the record stores stay on disk, so a later start reads back what the
        // last one saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main"});
        final Game game = new Game();
        game.midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil("the game screen shows", () -> Display.getDisplay(game.midlet).getCurrent() instanceof GameScreen);
        game.screen = (GameScreen) Display.getDisplay(game.midlet).getCurrent();
        // A thread that has just been started may not show BaseCanvas.run on its stack yet
        waitUntil("the frame loop runs", () -> (game.loop = frameLoop(before)) != null);
        return game;
    }

    // The new thread that runs BaseCanvas.run, or null
    private static Thread frameLoop(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (!before.contains(entry.getKey()) && frame.getClassName().equals("BaseCanvas") && frame.getMethodName().equals("run")) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    Game toMenu() {
        waitUntil("the main menu shows", () -> at(6, 0));
        board = screen.board;
        return this;
    }

    // The phone ends the MIDlet as MicroEmulator does: destroyApp unless it has ended itself, then it
    // interrupts the MIDlet's threads and the frame loop ends
    void stop() throws Exception {
        // The context is null once the MIDlet has ended itself, and destroyApp is not called a
        // second time.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        endLoop();
    }

    // Ends the frame loop as MicroEmulator does, by interrupting it
    void endLoop() {
        waitUntil("the frame loop has ended", () -> {
            // Interrupts again on every poll until the thread has died.
            loop.interrupt();
            return !loop.isAlive();
        });
    }

    // Hands the key to the game between two frames, then waits until it was taken and the next frame was painted
    void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Holds the monitor that run() keeps during update and paint, so the key lands between
            // two frames.
            synchronized (screen) {
                screen.keyPressed(keyCode);
            }
            // Relies on GameScreen setting its key field to 10 once it has taken the key.
            waitUntil("key " + keyCode + " is taken", () -> value("key") == 10);
            // lastTick is read through reflection as a boxed object, so equals() compares the
            // values.
            final Object tick = get(screen, "lastTick");
            waitUntil("the next frame", () -> !get(screen, "lastTick").equals(tick));
        }
    }

    void choose(int item) {
        for (int i = 0; i < item; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    boolean at(int state, int mode) {
        return value("state") == state && value("mode") == mode;
    }

    boolean at(int state, int mode, int subState) {
        return at(state, mode) && value("subState") == subState;
    }

    void waitFor(final int state, final int mode, final int subState) {
        waitUntil("state " + state + "/" + mode + "/" + subState, () -> at(state, mode, subState));
    }

    int value(String field) {
        return ((Integer) get(screen, field)).intValue();
    }

    int boardValue(String field) {
        return ((Integer) get(board, field)).intValue();
    }

    int[][][] grid() {
        return (int[][][]) get(board, "grid");
    }

    // The free tiles that the cursor visits, in its order: x, layer, y
    int[][] freeTiles() {
        // Holds the screen lock so candidates and candidateCount come from the same frame. Each
        // row is cloned, so later frames leave the result alone.
        synchronized (screen) {
            int[][] candidates = (int[][]) get(board, "candidates");
            int[][] free = new int[boardValue("candidateCount")][];
            for (int i = 0; i < free.length; ++i) {
                free[i] = candidates[i].clone();
            }
            return free;
        }
    }

    int kindAt(int[] tile) {
        // The grid is indexed [layer][x][y] while tiles are {x, layer, y}. A cell holds kind + 1,
        // so an empty cell gives -1.
        return grid()[tile[1]][tile[0]][tile[2]] - 1;
    }

    // Deals the given kinds as the menu's retry does: kinds[i] goes to the i-th tile in the board's order
    void deal(int[] kinds) {
        synchronized (screen) {
            int level = value("selectedOption");
            // Level 0 is the timed game. Any other level writes the level game's tiles.
            System.arraycopy(kinds, 0, level != 0 ? board.levelGameTiles : board.timedGameTiles, 0, kinds.length);
            board.startLevel(level, level != 0, false);
            board.resetCursor();
        }
    }

    // Kinds for a deal that puts the given kinds on the given tiles, and fill (-1: the kind there now) on the others
    int[] kindsWith(int fill, int[][] tiles, int... kinds) {
        // Walks layer, then x, then y over 5 x 18 x 12 cells. The number of occupied cells must
        // equal tileCount, or deal is too short or has unset slots.
        int[][][] grid = grid();
        int[] deal = new int[board.tileCount];
        int index = 0;
        for (int layer = 0; layer < 5; ++layer) {
            for (int x = 0; x < 18; ++x) {
                for (int y = 0; y < 12; ++y) {
                    if (grid[layer][x][y] > 0) {
                        // The grid stores kind + 1, so -1 brings back the kind. Example: fill 2
                        // makes every tile kind 2 except the listed ones.
                        deal[index] = fill < 0 ? grid[layer][x][y] - 1 : fill;
                        for (int t = 0; t < tiles.length; ++t) {
                            if (tiles[t][0] == x && tiles[t][1] == layer && tiles[t][2] == y) {
                                deal[index] = kinds[t];
                            }
                        }
                        ++index;
                    }
                }
            }
        }
        return deal;
    }

    // From the main menu, starts a timed game (item 0) or a level game (item 1) of the first level
    void startPlay(int item) {
        toMenu().choose(item);
        if (item == 1) {
            // The level game first shows the level choice (6/1/0), and fire takes the level shown.
            waitFor(6, 1, 0);
            press(FIRE);
        }
        // 6/1/1 is the getting-ready state in which deal() can still change the tiles before play
        // begins.
        waitFor(6, 1, 1);
    }

    // While the game gets ready: deals the diamonds (kind 0) on the given free tiles and kind 2 on all
    // others, then waits until play begins; returns the free tiles
    int[][] dealDiamonds(int... diamonds) {
        int[][] free = freeTiles();
        int[][] tiles = new int[diamonds.length][];
        for (int i = 0; i < diamonds.length; ++i) {
            tiles[i] = free[diamonds[i]];
        }
        // new int[n] holds n zeros, that is, n diamonds of kind 0.
        deal(kindsWith(2, tiles, new int[diamonds.length]));
        waitFor(6, 1, 2);
        return free;
    }

    // Wins a level game by clearing its four diamonds; returns when the win shows
    void winLevelGame() {
        startPlay(1);
        int[][] free = dealDiamonds(0, 1, 2, 3);
        clearPair(free[0], free[1]);
        clearPair(free[2], free[3]);
        waitFor(6, 1, 3);
        // Waits until waitTimer is 0, so the caller's next fire press confirms the win.
        waitUntil("the win can be confirmed", () -> value("waitTimer") == 0);
    }

    void moveTo(int[] tile) {
        int[][] free = freeTiles();
        int target = -1;
        for (int i = 0; i < free.length; ++i) {
            if (free[i][0] == tile[0] && free[i][1] == tile[1] && free[i][2] == tile[2]) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("the cursor cannot reach " + tile[0] + "," + tile[1] + "," + tile[2]);
        }
        // Relies on RIGHT and LEFT each moving candidateIndex by one along the free tiles.
        while (boardValue("candidateIndex") < target) {
            press(RIGHT);
        }
        while (boardValue("candidateIndex") > target) {
            press(LEFT);
        }
    }

    // Picks two tiles with fire and waits until the pair has gone
    void clearPair(int[] first, int[] second) {
        // Taken before either pick. A cleared pair takes tileCount down by exactly 2.
        final int tiles = board.tileCount;
        moveTo(first);
        press(FIRE);
        moveTo(second);
        press(FIRE);
        waitUntil("the pair has gone", () -> board.tileCount == tiles - 2);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, int value) {
        try {
            field(target, name).setInt(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // A declared field of the object's class, or of target where it is a class, opened for reading and writing
    private static Field field(Object target, String name) {
        try {
            // A Class target reads a static field of that class.
            Class type = target instanceof Class ? (Class) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 60 s, polling every 5 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void delete(File file) {
        // Empties a directory before deleting it. A missing file is ignored: listFiles() gives
        // null and delete() gives false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
