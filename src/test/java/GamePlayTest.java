/*
 * Drives the whole game through Game, one player action per test: each test starts from an empty
 * record store, walks the menus with key presses and checks private fields of the screen and board
 * read by reflection. States are checked as the state, mode and subState numbers that Game waits
 * for. Any change the test thread makes to the board is made while holding the screen's lock,
 * which the frame loop also holds during each update and paint, so no frame sees a change half
 * made.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

// What a player does, one test each, through the game as MicroEmulator starts it
public class GamePlayTest extends GameFixture {

    @Test
    public void startShowsTitleThenMainMenuWithEverythingLoaded() throws Exception {
        game = Game.startNew();
        Game.waitUntil("the title shows", () -> game.at(5, 0));
        game.toMenu();
        // Every picture slot must hold an id, since loadImage and loadPackedImage give -1 when a
        // file fails to load.
        for (int index = 0; index < 69; ++index) {
            assertTrue("picture " + index, GameScreen.imageIds[index] >= 0);
        }
        // The font's text list is read from its private static field, and its size is the number
        // of texts loaded.
        assertEquals(11 + 88, ((Vector) Game.get(SpriteFont.class, "texts")).size());
        String[] sounds = {"NO_TILE", "CLEAR", "RCLEAR", "GAMEOVER", "HURRY_UP", "WIN"};
        for (String sound : sounds) {
            // Each sound file must parse as standard MIDI with exactly one track, read here with
            // the desktop MIDI library and not through the game.
            assertEquals(1, MidiSystem.getSequence(Main.class.getResourceAsStream("/" + sound + ".MID")).getTracks().length);
        }
    }

    @Test
    public void timedGameCountsDownClearsPairsAndEndsAtTimeUp() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        // The timer counts ticks at 15 a second, so three minutes start at 180 * 15 = 2700.
        assertEquals(180 * 15, game.board.getTimer());
        // Diamonds go on free tiles 15 and 16, so free[0] and free[1] both hold kind 2 and make a
        // pair.
        int[][] free = game.dealDiamonds(15, 16);
        int start = game.board.getTimer();
        Game.waitUntil("the clock counts down", () -> game.board.getTimer() < start);
        game.clearPair(free[0], free[1]);
        // The first level's board starts with 44 tiles, so one cleared pair leaves 42.
        assertEquals(42, game.board.tileCount);
        assertTrue(game.board.getScore() > 0);
        // Setting the timer under the screen's lock keeps it from changing during a frame; 15
        // ticks leave one second before time runs out.
        synchronized (game.screen) {
            game.board.setTimer(15);
        }
        game.waitFor(6, 1, 4);
    }

    @Test
    public void levelChoiceMovesBetweenThreeLevelsAndPlaysUntimed() throws Exception {
        game = Game.startNew();
        // Item 1 of the main menu leads to the level choice, which opens at level 1.
        game.toMenu().choose(1);
        game.waitFor(6, 1, 0);
        assertEquals(1, game.value("selectedOption"));
        game.press(Game.RIGHT);
        assertEquals(2, game.value("selectedOption"));
        // Right from level 2 goes to 3 and then wraps to 1; left from 1 wraps to 3.
        game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, game.value("selectedOption"));
        game.press(Game.LEFT);
        assertEquals(3, game.value("selectedOption"));
        game.press(Game.FIRE);
        game.waitFor(6, 1, 2);
        // The clock rises here instead of counting down, so waiting until it passes 15 ticks shows
        // one second of play.
        Game.waitUntil("the clock counts up", () -> game.board.getTimer() > 15);
        // Each layout int is one row: its index is layer * 12 + y, and bit x is set where a tile
        // stands. For layer 1, row 2 the index is 14, and a set bit 5 means a tile at x 5, layer
        // 1, y 2.
        int[] layout = ((int[][]) Game.get(game.board, "levelLayouts"))[3];
        int[][][] grid = game.grid();
        for (int layer = 0; layer < 5; ++layer) {
            for (int y = 0; y < 12; ++y) {
                for (int x = 0; x < 18; ++x) {
                    assertEquals((layout[layer * 12 + y] >> x & 1) == 1, grid[layer][x][y] > 0);
                }
            }
        }
    }

    @Test
    public void clearingEveryDiamondWinsWithBonusThenOffersTheNextLevelOnANewClock() throws Exception {
        game = Game.startNew();
        game.winLevelGame();
        // Only the four diamonds were cleared, so tiles remain on the board.
        assertTrue(game.board.tileCount > 0);
        // The score is the 10000 win bonus plus two pairs, each worth from 220 up to 1980
        // depending on the time taken.
        assertTrue(game.board.getScore() >= 10000 + 2 * 220 && game.board.getScore() <= 10000 + 2 * 1980);
        game.press(Game.FIRE);
        game.waitFor(6, 1, 8);
        // The right soft key leaves name entry, and the level table's last row then holds the same
        // name bytes as a name confirmed empty.
        game.press(Game.RIGHT_SOFT);
        game.waitFor(6, 1, 9);
        byte[] player1 = {25, 21, 10, 34, 14, 27, 1, 36};
        assertArrayEquals(player1, ((byte[][]) Game.get(game.screen, "nameTable2"))[4]);
        Game.waitUntil("the menu after a win shows", () -> game.value("menuItemCount") == 3);
        assertArrayEquals(new int[] {43, 93, 45}, Arrays.copyOf((int[]) Game.get(game.screen, "menuItems"), 3));
        // Item 1 goes on to the next level: the level choice opens at level 2 and the clock is
        // back at zero.
        game.choose(1);
        game.waitFor(6, 1, 0);
        assertEquals(2, game.value("selectedOption"));
        assertEquals(0, game.board.getTimer());
    }

    @Test
    public void clearingTwoShuffleTilesDealsTheOthersAgain() throws Exception {
        game = Game.startNew();
        game.startPlay(1);
        int[][] free = game.freeTiles();
        // Each tile keeps its current kind, except the first two free tiles, which get kind 1, the
        // shuffle tile.
        game.deal(game.kindsWith(-1, new int[][] {free[0], free[1]}, 1, 1));
        game.waitFor(6, 1, 2);
        // The copy is deep because the board changes its grid in place; the two picked cells are
        // then zeroed so the copy shows the board just after the pair goes.
        int[][][] before = copy(game.grid());
        game.moveTo(free[0]);
        game.press(Game.FIRE);
        game.moveTo(free[1]);
        game.press(Game.FIRE);
        before[free[0][1]][free[0][0]][free[0][2]] = 0;
        before[free[1][1]][free[1][0]][free[1][2]] = 0;
        // Only a new deal can make the grid differ from that copy.
        Game.waitUntil("the tiles are dealt again", () -> !Arrays.deepEquals(before, game.grid()));
        synchronized (game.screen) {
            // The level game starts with 88 tiles, so 86 remain after the pair. The count of each
            // kind is unchanged, because the new deal moves kinds between tiles but adds or
            // removes none.
            assertEquals(86, game.board.tileCount);
            assertEquals(kinds(before), kinds(game.grid()));
        }
    }

    @Test
    public void shuffleTilesClearedAsTheLastFreePairLetPlayGoOnWhenTheNewDealHasAPair() throws Exception {
        game = Game.startNew();
        game.startPlay(1);
        // Tiles are given as x, layer, y, while the grid is indexed layer, x, y.
        int[] first = {0, 0, 4};
        int[] second = {12, 0, 2};
        // Late in the game the two top rows are left, and the shuffle tiles (kind 1) are the only free pair:
        // the other free tiles are of ten kinds, which the covered tiles repeat up to four or two in all
        int[] kinds = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        synchronized (game.screen) {
            int[][][] grid = game.grid();
            for (int[][] layer : grid) {
                for (int[] column : layer) {
                    for (int y = 0; y < 12; ++y) {
                        // Only rows 0 to 4 keep their tiles, all set to kind 2 for now (stored as
                        // kind plus one), so that resetCursor can work out which of them are free.
                        column[y] = y < 5 && column[y] > 0 ? 1 + 2 : 0;
                    }
                }
            }
            game.board.resetCursor();
            int[][] free = game.freeTiles();
            int onFree = 0;
            int covered = 0;
            for (int layer = 0; layer < 5; ++layer) {
                for (int x = 0; x < 18; ++x) {
                    for (int y = 0; y < 12; ++y) {
                        int[] tile = {x, layer, y};
                        if (grid[layer][x][y] == 0) {
                            continue;
                        } else if (Arrays.equals(tile, first) || Arrays.equals(tile, second)) {
                            grid[layer][x][y] = 1 + 1;
                        } else if (contains(free, tile)) {
                            // Each free tile other than the two shuffle tiles takes the next of
                            // the ten kinds.
                            grid[layer][x][y] = 1 + kinds[onFree++];
                        } else {
                            // Covered tiles 0 to 20 take kinds[0] to kinds[6], three each (covered
                            // / 3), and covered tiles 21 to 23 take kinds[7] to kinds[9], one each
                            // (covered - 14). With the free tiles this gives four of each of the
                            // first seven kinds and two of each of the rest: 2 + 10 + 24 = 36
                            // tiles, including four diamonds because kinds[0] is 0.
                            grid[layer][x][y] = 1 + kinds[covered < 21 ? covered / 3 : covered - 14];
                            ++covered;
                        }
                    }
                }
            }
            // The board's counters must match the grid built by hand, or the game would count
            // tiles and diamonds that are not there.
            game.board.tileCount = 36;
            Game.set(game.board, "diamondsLeft", 4);
            game.board.resetCursor();
        }
        game.waitFor(6, 1, 2);
        game.clearPair(first, second);
        // One more key press waits for a frame to pass after the new deal.
        game.press(Game.RIGHT);
        // The new deal is random; it nearly always has a free pair, and then play goes on
        boolean pair = false;
        int[][] free = game.freeTiles();
        for (int[] tile : free) {
            for (int[] other : free) {
                pair |= !Arrays.equals(tile, other) && game.kindAt(tile) == game.kindAt(other);
            }
        }
        // Play must go on exactly when two different free tiles share a kind.
        assertEquals(pair, game.at(6, 1, 2));
    }

    @Test
    public void boardWithoutFreePairEndsInNoMoreMovesThenRetryDealsTheSameAgain() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        int[][] free = game.freeTiles();
        int[] distinct = new int[free.length];
        // Free tile 0 keeps kind 0 and free tile i gets kind i + 1, so kind 1 is skipped and no
        // two free tiles match; every covered tile gets kind 21.
        for (int i = 1; i < free.length; ++i) {
            distinct[i] = i + 1;
        }
        game.deal(game.kindsWith(21, free, distinct));
        // The deal is copied before play begins, to compare it with the retry's deal.
        int[][][] dealt = copy(game.grid());
        // With no free pair the game ends on its own; the test waits for waitTimer to reach 0
        // before confirming.
        game.waitFor(6, 1, 5);
        Game.waitUntil("the loss can be confirmed", () -> game.value("waitTimer") == 0);
        game.press(Game.FIRE);
        game.waitFor(6, 1, 10);
        assertArrayEquals(new int[] {44, 43, 45}, Arrays.copyOf((int[]) Game.get(game.screen, "menuItems"), 3));
        // Item 0 of the menu after a loss deals again, and the grid must match the first deal cell
        // for cell.
        game.choose(0);
        game.waitFor(6, 1, 1);
        assertTrue(Arrays.deepEquals(dealt, game.grid()));
    }

    @Test
    public void pauseKeepsTheClockAndQuitAsksBeforeTheMainMenuWhereANewGameIsWhole() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        // A single diamond on free tile 16 leaves free[0] and free[1] as a kind-2 pair.
        int[][] free = game.dealDiamonds(16);
        game.press(Game.LEFT_SOFT);
        game.waitFor(6, 1, 6);
        int paused = game.board.getTimer();
        // Key presses that take frames while paused must leave the clock as it was.
        game.press(Game.DOWN, Game.UP);
        assertEquals(paused, game.board.getTimer());
        game.press(Game.FIRE);
        game.waitFor(6, 1, 2);
        Game.waitUntil("the clock goes on", () -> game.board.getTimer() < paused);
        // After resuming, the clock has lost less than one second (15 ticks).
        assertTrue(game.board.getTimer() > paused - 15);
        game.moveTo(free[0]);
        game.press(Game.FIRE);
        game.moveTo(free[1]);
        // Pauses while the pair is going, then quits and starts again
        game.press(Game.FIRE, Game.LEFT_SOFT);
        // Item 2 of the pause menu asks before quitting; the left soft key confirms, and the main
        // menu shows straight away.
        game.choose(2);
        game.waitFor(6, 1, 7);
        game.press(Game.LEFT_SOFT);
        assertTrue(game.at(6, 0));
        game.choose(0);
        Game.waitUntil("play begins", () -> game.value("subState") != 1);
        // A new game starts whole with 44 tiles, so the pair picked before quitting did not carry
        // over.
        assertEquals(44, game.board.tileCount);
    }

    @Test
    public void highScoresShowFirstStartNamesAndTakeANewNameByMultiTap() throws Exception {
        game = Game.startNew();
        game.toMenu().choose(3);
        game.press(Game.FIRE);
        assertTrue(game.at(6, 5));
        // The first table's first-start names are texts 77, 79, 80, 76 and 78 by rank. Item 1 of
        // the next menu shows nameTable2, the table a level win writes, which holds the same names
        // in another order.
        assertTable("nameTable", 77, 79, 80, 76, 78);
        game.press(Game.FIRE);
        game.choose(1);
        assertTrue(game.at(6, 4));
        assertTable("nameTable2", 76, 80, 79, 77, 78);
        game.press(Game.FIRE, Game.RIGHT_SOFT);
        game.winLevelGame();
        int score = game.board.getScore();
        game.press(Game.FIRE);
        game.waitFor(6, 1, 8);
        // Key codes 50 and 51 are the number keys 2 and 3: two taps on 2 and one on 3 spell a name
        // by multi-tap, and the left soft key then confirms it.
        game.press(50, 50, 51, Game.LEFT_SOFT);
        game.waitFor(6, 1, 9);
        assertArrayEquals(new byte[] {11, 13, 36, 36, 36, 36, 36, 36}, ((byte[][]) Game.get(game.screen, "nameTable2"))[4]);
        // The win's score goes into the same last row as the name.
        assertEquals(score, ((int[]) Game.get(game.screen, "scores2"))[4]);
    }

    @Test
    public void helpPageScrollsDownToItsEndAndBackUp() throws Exception {
        game = Game.startNew();
        game.toMenu().choose(2);
        assertTrue(game.at(6, 2));
        game.press(Game.DOWN);
        // One press scrolls three lines of font 0.
        assertEquals(3 * SpriteFont.lineHeight(0), game.value("scrollPos"));
        int end = game.value("contentHeight") - BaseCanvas.screenHeight();
        // Presses are capped at 100, so a scroll that never reaches the end fails the assert
        // instead of looping forever.
        for (int i = 0; i < 100 && game.value("scrollPos") < end; ++i) {
            game.press(Game.DOWN);
        }
        // Scrolling stops at the content height minus the screen height, so the last screenful
        // fills the screen.
        assertEquals(end, game.value("scrollPos"));
        game.press(Game.UP);
        assertEquals(end - 3 * SpriteFont.lineHeight(0), game.value("scrollPos"));
        game.press(Game.FIRE);
        assertTrue(game.at(6, 0));
    }

    @Test
    public void soundItemCyclesOffLowHigh() throws Exception {
        game = Game.startNew();
        game.toMenu().choose(4);
        // Choosing the item moves the sound to level 1, which sets every sound's volume to 50.
        // Each fire moves one level on, and level 2 wraps to 0, at which play() stays silent.
        assertEquals(1, GameScreen.volumeLevel);
        assertEquals(50, Game.get(MidiPlayer.class, "volume"));
        game.press(Game.FIRE);
        assertEquals(2, GameScreen.volumeLevel);
        assertEquals(100, Game.get(MidiPlayer.class, "volume"));
        game.press(Game.FIRE);
        assertEquals(0, GameScreen.volumeLevel);
        assertEquals(0, Game.get(MidiPlayer.class, "volume"));
    }

    @Test
    public void exitSavesBothTablesAndANewStartLoadsThemBack() throws Exception {
        game = Game.startNew();
        game.toMenu().press(Game.RIGHT_SOFT);
        // The right soft key on the main menu asks before exiting; the left soft key confirms, and
        // the MIDlet ends itself.
        assertTrue(game.at(7, 0));
        game.press(Game.LEFT_SOFT);
        Game.waitUntil("the MIDlet has ended", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        // stop() finds no context for the ended MIDlet, so it only interrupts the frame loop.
        game.stop();
        assertFalse(game.loop.isAlive());
        RecordStore store = RecordStore.openRecordStore("BM_HIGHSCORE", false);
        // The store holds 30 records, and record 11 holds the score that is loaded into scores[0].
        assertEquals(30, store.getNumRecords());
        assertEquals(75064, game.screen.bytesToInt(store.getRecord(11)));
        // The four bytes are read lowest first: 57 + 48 * 256 = 12345, which a fresh start must
        // load back as the top score.
        store.setRecord(11, new byte[] {57, 48, 0, 0}, 0, 4);
        store.closeRecordStore();
        game = Game.start().toMenu();
        assertEquals(12345, ((int[]) Game.get(game.screen, "scores"))[0]);
    }

    /**
     * Checks each rank's name against the bytes of a text id, over the length of that text only,
     * so bytes after the name are not compared.
     */
    private void assertTable(String table, int... names) {
        byte[][] rows = (byte[][]) Game.get(game.screen, table);
        for (int rank = 0; rank < 5; ++rank) {
            byte[] name = SpriteFont.getTextBytes(names[rank]);
            assertArrayEquals(name, Arrays.copyOf(rows[rank], name.length));
        }
    }

    private static boolean contains(int[][] tiles, int[] tile) {
        for (int[] other : tiles) {
            if (Arrays.equals(other, tile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A deep copy, so later changes to the board's grid leave the copy as it was.
     */
    private static int[][][] copy(int[][][] grid) {
        int[][][] copy = new int[grid.length][][];
        for (int layer = 0; layer < grid.length; ++layer) {
            copy[layer] = new int[grid[layer].length][];
            for (int x = 0; x < grid[layer].length; ++x) {
                copy[layer][x] = grid[layer][x].clone();
            }
        }
        return copy;
    }

    /**
     * Counts cells by stored value, 1 to 22, and returns the counts as text, so two grids compare
     * by how many tiles of each kind they hold; empty cells fall into count 0, which is cleared.
     */
    private static String kinds(int[][][] grid) {
        int[] counts = new int[23];
        for (int[][] layer : grid) {
            for (int[] column : layer) {
                for (int cell : column) {
                    counts[cell > 0 ? cell : 0]++;
                }
            }
        }
        counts[0] = 0;
        return Arrays.toString(counts);
    }
}
