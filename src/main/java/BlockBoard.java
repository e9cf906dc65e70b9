/**
 * Runs a tile-matching board of stacked tiles: it loads a layer layout, deals shuffled tile types
 * onto the occupied cells, draws the stack, and handles cursor movement and pair selection from
 * key codes. The board lives in grid[layer][x][y], where 0 or less means empty and a positive
 * value is a tile type plus one; each tile covers two half-steps in x and y. findCandidates
 * rebuilds the list of free tiles in reading order after every change, and handleKey moves the
 * cursor only through that list. A matched pair is removed from the grid at once, but its count,
 * diamond tally and any reshuffle are settled by draw once the match animation ends, so draw must
 * keep being called while matchInProgress is set.
 */
public final class BlockBoard {
    /**
     * Tile types dealt in timed games: two copies of each type from 0 to 21 with no type 1, so the
     * reshuffling pair never appears. assignTiles shuffles this array in place, so its order
     * carries over between levels.
     */
    int[] timedGameTiles = {0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    /**
     * Tile types dealt in level games: four copies of each type from 0 to 21. It is shuffled in
     * place like the timed list, and its length sizes the tileIds and candidates buffers.
     */
    int[] levelGameTiles = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    /**
     * Indexed [layer][x][y] with 5 layers, 18 columns and 12 rows. After loadLayout a cell holds 0
     * or 1, and after assignTiles an occupied cell holds its tile type plus one. A matched cell is
     * set back to 0.
     */
    private int[][][] grid;
    /**
     * Tiles still on the board. assignTiles sets it, and draw lowers it by two when a match
     * animation finishes, not when the pair is taken.
     */
    public int tileCount;
    /**
     * One int per layer and row, 60 per layout, read in layer-then-row order. Bit x of each int
     * marks an occupied cell at column x.
     */
    private int[][] levelLayouts = {{4096, 0, 5460, 0, 4112, 256, 4112, 0, 21840, 0, 16, 0, 0, 0, 5392, 0, 4112, 256, 4112, 0, 4432, 0, 0, 0, 0, 0, 5136, 0, 16, 0, 4096, 0, 4176, 0, 0, 0, 0, 0, 4112, 0, 0, 0, 0, 0, 4112, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 70917, 0, 21525, 0, 86100, 0, 82257, 0, 66884, 0, 0, 0, 66821, 0, 5140, 0, 20560, 0, 82241, 0, 66820, 0, 0, 0, 66821, 0, 5140, 0, 20560, 0, 82240, 0, 66820, 0, 0, 0, 260, 0, 1040, 0, 4160, 0, 16640, 0, 66560, 0, 0, 0, 260, 0, 0, 0, 4160, 0, 0, 0, 66560, 0}, {0, 87297, 0, 65877, 0, 87297, 0, 65877, 0, 87297, 0, 65877, 0, 86273, 0, 65813, 0, 86273, 0, 65813, 0, 86273, 0, 65813, 0, 81920, 0, 65541, 0, 81921, 0, 65541, 0, 81921, 0, 5, 0, 65536, 0, 1, 0, 65536, 0, 1, 0, 65536, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {21845, 0, 21845, 0, 20500, 0, 20500, 0, 87380, 0, 87380, 0, 5376, 0, 5396, 0, 20500, 0, 20500, 0, 20816, 0, 336, 0, 5120, 0, 5140, 0, 20, 0, 20480, 0, 20560, 0, 80, 0, 4096, 0, 4116, 0, 0, 0, 0, 0, 20496, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Shared scratch buffer: tile values of the candidates in findCandidates, and gathered tile
     * types in shuffleTiles before they are passed to assignTiles.
     */
    private int[] tileIds;
    /**
     * Free tiles as {x, layer, y}. findCandidates sorts them by row and then column, so each row's
     * entries are contiguous, which the up and down keys depend on.
     */
    private int[][] candidates;
    private int candidateIndex;
    private int candidateCount;
    /**
     * Animation frame 0 to 2 used for diamond tiles. draw advances it.
     */
    private int spriteFrame;
    private int cursorX;
    private int cursorLayer;
    private int cursorY;
    /**
     * -1 in all three selected and pair fields means nothing is selected.
     */
    private int selectedX;
    private int selectedLayer;
    private int selectedY;
    private int pairX;
    private int pairLayer;
    private int pairY;
    private int score;
    /**
     * Counts down while timerRunning is set and counts up otherwise. handleKey changes it once per
     * call.
     */
    private int timer;
    private boolean timerRunning;
    /**
     * Ticks since setTimer, capped at 5999 seconds' worth. The match score is based on it.
     */
    private int elapsed;
    private int highlightSprite;
    private int cursorSprite;
    private int cursorSpriteAlt;
    private int selectEffectSprite;
    private int blockedEffectSprite;
    private int diamondSprite2;
    private int diamondSprite3;
    private int blinkTick = 0;
    private int matchSprite;
    private int matchStep;
    private boolean matchInProgress;
    /**
     * Remaining drawCursor calls that show the select or blocked effect.
     */
    private int effectTimer;
    private boolean pointerEffect;
    private boolean blockEffect;
    private boolean playing;
    private boolean gameOver;
    /**
     * While set, keys other than the timers are ignored and no cursor is drawn.
     */
    private boolean stalled;
    /**
     * Static, so every board shares the latest tile size and origin.
     */
    private static int tileWidth;
    private static int tileHeight;
    private static int boardOriginX;
    private static int boardOriginY;
    private int[] tileImages;
    private int hintCharges;
    private MidiPlayer noTileSound;
    private MidiPlayer clearSound;
    private MidiPlayer rightClearSound;
    /**
     * Tiles of type 0 left on the board. assignTiles counts them, and draw subtracts cleared ones
     * after the animation.
     */
    private int diamondsLeft;
    private int firstTileType;
    private int secondTileType;
    private int frameCounter = 0;

    /**
     * Takes 30 consecutive image ids from resources starting at offset: 22 tile faces, then the
     * cursor, effect, diamond and match images. The array must reach offset + 29.
     */
    public BlockBoard(int[] resources, int offset) {
        tileImages = new int[22];
        tileIds = new int[levelGameTiles.length];
        candidates = new int[levelGameTiles.length][3];

        for (int i = 0; i < 22; i++) {
            tileImages[i] = resources[offset + i];
        }
        cursorSprite = resources[offset + 22];
        cursorSpriteAlt = resources[offset + 23];
        highlightSprite = resources[offset + 24];
        selectEffectSprite = resources[offset + 25];
        blockedEffectSprite = resources[offset + 26];
        diamondSprite2 = resources[offset + 27];
        diamondSprite3 = resources[offset + 28];
        matchSprite = resources[offset + 29];
        // The first tile image fixes the size of every tile.
        tileWidth = ImageBank.widthOf(tileImages[0]);
        tileHeight = ImageBank.heightOf(tileImages[0]);

        noTileSound = new MidiPlayer("NO_TILE.MID");
        clearSound = new MidiPlayer("CLEAR.MID");
        rightClearSound = new MidiPlayer("RCLEAR.MID");
        score = 0;
        // Cells stay zero here, so startLevel must run before the board is drawn or played.
        grid = new int[5][18][12];
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    public final int getHintCharges() {
        return hintCharges;
    }

    public final void useHint() {
        // Clamped so the count never goes below zero.
        hintCharges = hintCharges > 0 ? hintCharges - 1 : 0;
    }

    /**
     * Clears the grid, centres a 9 by 6 tile area on screen, fills the layout and deals tiles from
     * the chosen list. It then resets all play state. The cursor stays at -1 until resetCursor is
     * called.
     */
    public final void startLevel(int levelIndex, boolean levelGame, boolean shuffleTiles) {
        int i;
        int j;
        int k;
        for (i = 0; i < 5; ++i) {
            for (j = 0; j < 18; ++j) {
                for (k = 0; k < 12; ++k) {
                    this.grid[i][j][k] = -1;
                }
            }
        }

        // Example: a 240-pixel screen and 24-pixel tiles give an origin x of (240 - 216) / 2 = 12.
        boardOriginX = (BaseCanvas.screenWidth() - 9 * tileWidth) / 2;
        boardOriginY = (BaseCanvas.screenHeight() - 6 * tileHeight) / 2;
        this.selectedX = -1;
        this.selectedLayer = -1;
        this.selectedY = -1;
        this.pairX = -1;
        this.pairLayer = -1;
        this.pairY = -1;
        this.loadLayout(levelIndex);
        // The list must hold at least as many entries as the layout has occupied cells, or
        // assignTiles reads past its end.
        if (levelGame) {
            this.assignTiles(this.levelGameTiles, this.levelGameTiles.length, shuffleTiles);
        } else {
            this.assignTiles(this.timedGameTiles, this.timedGameTiles.length, shuffleTiles);
        }

        this.playing = true;
        this.gameOver = false;
        this.stalled = false;
        this.selectedX = -1;
        this.selectedLayer = -1;
        this.selectedY = -1;
        this.pairX = -1;
        this.pairLayer = -1;
        this.pairY = -1;
        this.cursorX = -1;
        this.cursorLayer = -1;
        this.cursorY = -1;
        this.matchInProgress = false;
        this.effectTimer = 0;
        this.pointerEffect = false;
        this.blockEffect = false;
        // Hints start at zero here, so a board with no matching free pair ends at the next
        // findCandidates.
        this.hintCharges = 0;
        this.score = 0;
    }

    public final void resetCursor() {
        // Starts at column 10, layer 0, row 5. findCandidates then moves the cursor to the nearest
        // free tile and builds the candidate list.
        this.cursorX = 10;
        this.cursorLayer = 0;
        this.cursorY = 5;
        this.findCandidates(true);
    }

    /**
     * Any positive count starts a countdown, and zero or less makes the timer count up from that
     * value. Both cases restart elapsed.
     */
    public final void setTimer(int ticks) {
        if (ticks > 0) {
            this.timerRunning = true;
        } else {
            this.timerRunning = false;
        }
        this.timer = ticks;
        this.elapsed = 0;
    }

    public final int getTimer() {
        return this.timer;
    }

    public final int getDiamondsLeft() {
        return this.diamondsLeft;
    }

    /**
     * Out-of-range indexes past the last layout fall back to layout 0. Every cell is rewritten
     * with 0 or 1.
     */
    public final void loadLayout(int levelIndex) {
        if (levelIndex >= this.levelLayouts.length) {
            levelIndex = 0;
        }

        int index = 0;
        for (int layer = 0; layer < 5; ++layer) {
            for (int y = 0; y < 12; ++y) {
                for (int x = 0; x < 18; ++x) {
                    // Example: a row value of 5 has bits 0 and 2 set, which occupies columns 0 and
                    // 2 on that layer and row.
                    this.grid[layer][x][y] = this.levelLayouts[levelIndex][index] >> x & 1;
                }
                ++index;
            }
        }
    }

    /**
     * Keeps the remaining tiles in their cells but redistributes their types at random. It then
     * reopens play and rebuilds the candidate list.
     */
    public final void shuffleTiles() {
        int count = 0;
        for (int layer = 0; layer < 5; ++layer) {
            for (int y = 0; y < 12; ++y) {
                for (int x = 0; x < 18; ++x) {
                    // Values are converted back to raw types by subtracting one, because
                    // assignTiles adds it again.
                    if (this.grid[layer][x][y] > 0) {
                        this.tileIds[count++] = this.grid[layer][x][y] - 1;
                    }
                }
            }
        }

        this.assignTiles(this.tileIds, count, true);
        this.playing = true;
        this.stalled = false;
        this.findCandidates(true);
    }

    /**
     * Lists every free tile: nothing on the layer above in the 3 by 3 cells around it, and at
     * least one side open. The cursor moves to the free tile nearest its old x and y, with layer
     * ignored and ties going to the earlier tile in scan order. With includeCursor false, the tile
     * at the old cursor position is left out. If no two free tiles share a value and no hints
     * remain, play stops.
     */
    private void findCandidates(boolean includeCursor) {
        int oldX = this.cursorX;
        int oldLayer = this.cursorLayer;
        int oldY = this.cursorY;
        int found = 0;
        int bestY = 0;
        int bestLayer = 0;
        int bestDistance = 1000000;
        int bestX = 0;
        int hasPair = 0;
        this.candidateCount = 0;

        for (int layer = 0; layer < 5; ++layer) {
            for (int x = 0; x < 18; ++x) {
                for (int y = 0; y < 12; ++y) {
                    if (this.grid[layer][x][y] <= 0) continue;
                    // Layer 4 is the top, so its tiles are never covered.
                    if (layer < 4) {
                        int topLayer = layer + 1;
                        boolean blocked = true;
                        // The flag stays true only when no tile sits on the next layer within one
                        // step. A tile with anything above it is skipped.
                        for (int dy = -1; dy <= 1; ++dy) {
                            for (int dx = -1; dx <= 1; ++dx) {
                                if (!this.hasTileAt(x + dx, topLayer, y + dy)) continue;
                                blocked = false;
                                break;
                            }
                            if (!blocked) break;
                        }
                        if (!blocked) continue;
                    }

                    if (includeCursor || x != oldX || layer != oldLayer || y != oldY) {
                        this.cursorX = x;
                        this.cursorLayer = layer;
                        this.cursorY = y;
                        // isSideOpen reads the cursor fields, so the cursor is moved onto each
                        // probed tile first. It is restored to the best match below.
                        if (!this.isSideOpen()) continue;
                        // The stored values include the +1, which is fine because only equality is
                        // tested.
                        this.tileIds[this.candidateCount] = this.grid[layer][x][y];
                        this.candidates[this.candidateCount][0] = x;
                        this.candidates[this.candidateCount][1] = layer;
                        this.candidates[this.candidateCount][2] = y;
                        // Compares the new tile with every earlier candidate until one pair is
                        // found. Example: values 5, 9, 5 set the flag on the third tile.
                        if (hasPair == 0) {
                            for (int k = this.candidateCount - 1; k >= 0; --k) {
                                if (this.tileIds[k] != this.tileIds[this.candidateCount]) continue;
                                hasPair = 1;
                                break;
                            }
                        }
                        ++this.candidateCount;

                        // Squared distance on x and y only. Example: from (10, 5) a tile at (8, 4)
                        // scores 4 + 1 = 5.
                        int dx = x - oldX;
                        int dy = y - oldY;
                        int distance = dx * dx + dy * dy;
                        if (distance >= bestDistance) continue;
                        bestDistance = distance;
                        bestX = x;
                        bestY = y;
                        bestLayer = layer;
                        found = 1;
                    }
                }
            }
        }

        // Found is set whenever any free tile was listed, since the first distance is always below
        // 1000000.
        if (found != 0) {
            this.cursorX = bestX;
            this.cursorY = bestY;
            this.cursorLayer = bestLayer;

            // Moves the smallest y among the remaining entries to position i, which sorts by row
            // in ascending order.
            for (int i = 0; i < this.candidateCount; ++i) {
                for (int j = this.candidateCount - 1; j > i; --j) {
                    if (this.candidates[j][2] >= this.candidates[i][2]) continue;
                    int x = this.candidates[j][0];
                    int layer = this.candidates[j][1];
                    int y = this.candidates[j][2];
                    this.candidates[j][0] = this.candidates[i][0];
                    this.candidates[j][1] = this.candidates[i][1];
                    this.candidates[j][2] = this.candidates[i][2];
                    this.candidates[i][0] = x;
                    this.candidates[i][1] = layer;
                    this.candidates[i][2] = y;
                }
            }

            // Reorders only entries on the same row, by column. Same-row entries are already
            // adjacent, so the list ends in reading order.
            for (int i = 0; i < this.candidateCount; ++i) {
                for (int j = this.candidateCount - 1; j > i; --j) {
                    if (this.candidates[j][0] >= this.candidates[i][0] || this.candidates[j][2] != this.candidates[i][2]) continue;
                    int x = this.candidates[j][0];
                    int layer = this.candidates[j][1];
                    int y = this.candidates[j][2];
                    this.candidates[j][0] = this.candidates[i][0];
                    this.candidates[j][1] = this.candidates[i][1];
                    this.candidates[j][2] = this.candidates[i][2];
                    this.candidates[i][0] = x;
                    this.candidates[i][1] = layer;
                    this.candidates[i][2] = y;
                }
            }

            // Points candidateIndex at the cursor's entry so the left and right keys step from
            // there.
            for (int i = 0; i < this.candidateCount; ++i) {
                if (this.candidates[i][0] != this.cursorX || this.candidates[i][1] != this.cursorLayer || this.candidates[i][2] != this.cursorY) continue;
                this.candidateIndex = i;
                break;
            }
        } else {
            this.stalled = true;
        }

        // Ends play only when no pair of equal free tiles exists and no hint charge is left.
        if (hasPair == 0 && this.getHintCharges() == 0) {
            this.playing = false;
            this.stalled = true;
            // During a match animation, game over is left to draw, which checks playing when the
            // animation ends.
            if (!this.matchInProgress) {
                this.gameOver = true;
            }
        }
    }

    /**
     * Cells outside 18 by 12 by 5 count as empty, so edge tiles have nothing beside or above them.
     */
    private boolean hasTileAt(int x, int layer, int y) {
        if (x < 0 || y < 0 || layer < 0 || x >= 18 || y >= 12 || layer >= 5) {
            return false;
        }
        return this.grid[layer][x][y] > 0;
    }

    /**
     * Optionally swaps each entry with a random one, which changes the caller's array. It then
     * deals the entries in order onto occupied cells, scanning layer, then x, then y. Each
     * occupied cell becomes its raw type plus one, and type 0 is counted as a diamond.
     */
    public final void assignTiles(int[] rawTiles, int rawTileCount, boolean shuffleTiles) {
        if (shuffleTiles) {
            for (int i = 0; i < rawTileCount; ++i) {
                int other = AppUtil.randomInt(0, rawTileCount - 1);
                int temp = rawTiles[i];
                rawTiles[i] = rawTiles[other];
                rawTiles[other] = temp;
            }
        }
        int index = 0;
        this.diamondsLeft = 0;
        for (int layer = 0; layer < 5; ++layer) {
            for (int x = 0; x < 18; ++x) {
                for (int y = 0; y < 12; ++y) {
                    if (this.grid[layer][x][y] > 0) {
                        if (rawTiles[index] == 0) {
                            ++this.diamondsLeft;
                        }
                        this.grid[layer][x][y] = rawTiles[index++] + 1;
                    }
                }
            }
        }
        // Number of tiles dealt, which equals the number of occupied cells.
        this.tileCount = index;
    }

    /**
     * A tile is open when the tile slots two columns to its left or right on the same layer, over
     * rows y-1 to y+1, hold no tile on at least one side. Columns 0 and 17 always count as open.
     */
    private boolean isSideOpen() {
        boolean left = true;
        boolean right = true;
        if (this.cursorX > 0 && this.cursorX < 17) {
            for (int dy = -1; dy <= 1; ++dy) {
                if (this.hasTileAt(this.cursorX - 2, this.cursorLayer, this.cursorY + dy)) {
                    left = false;
                }
                if (!this.hasTileAt(this.cursorX + 2, this.cursorLayer, this.cursorY + dy)) continue;
                right = false;
            }
        }
        if (!left && !right) {
            return false;
        }
        return true;
    }

    /**
     * Draws one frame: tiles from the lowest layer up, with the selection highlight and cursor
     * drawn at their own layer. It then advances and finishes any match animation.
     */
    public final void draw() {
        ++this.frameCounter;
        // The diamond frame changes every quarter second's worth of calls. Example: 20 ticks per
        // second changes it every 5 calls.
        if (this.frameCounter >= BaseCanvas.ticksPerSecond() >> 2) {
            this.spriteFrame = this.spriteFrame + 1 < 3 ? this.spriteFrame + 1 : 0;
            this.frameCounter = 0;
        }

        for (int layer = 0; layer < 5; ++layer) {
            for (int x = 0; x < 18; ++x) {
                for (int y = 0; y < 12; ++y) {
                    if (this.grid[layer][x][y] > 0) {
                        // Each grid step is half a tile, and each layer shifts up and left by 2
                        // pixels. Example: x = 4, layer 2 with 30-pixel tiles gives 60 - 4 = 56.
                        int translateX = x * tileWidth >> 1;
                        int translateY = y * tileHeight >> 1;
                        int offsetX = translateX - (layer << 1);
                        int offsetY = translateY - (layer << 1);
                        int index;
                        // Type 0 is the diamond, which cycles through its tile face and two extra
                        // images.
                        if ((index = this.grid[layer][x][y] - 1) == 0) {
                            switch (this.spriteFrame) {
                                case 0: {
                                    ImageBank.draw(this.tileImages[index], boardOriginX + offsetX, boardOriginY + offsetY);
                                    break;
                                }
                                case 1: {
                                    ImageBank.draw(this.diamondSprite2, boardOriginX + offsetX, boardOriginY + offsetY);
                                    break;
                                }
                                case 2: {
                                    ImageBank.draw(this.diamondSprite3, boardOriginX + offsetX, boardOriginY + offsetY);
                                    break;
                                }
                                default:
                                    break;
                            }
                            continue;
                        }
                        ImageBank.draw(this.tileImages[index], boardOriginX + offsetX, boardOriginY + offsetY);
                    }
                }
                // Drawn before higher layers, so tiles above the selection cover it.
                if (!this.matchInProgress && this.selectedLayer == layer) {
                    this.drawSelection();
                }
            }
            // The cursor is drawn right after its own layer's tiles, so tiles on higher layers
            // overlap it.
            if (this.cursorLayer != layer) continue;
            this.drawCursor();
        }

        // The removed pair is still shown at its old cells with image ids matchSprite to
        // matchSprite + 4, each shown for two calls.
        if (this.matchInProgress) {
            int translateX = this.selectedX * tileWidth >> 1;
            int translateY = this.selectedY * tileHeight >> 1;
            int offsetX = translateX - (this.selectedLayer << 1);
            int offsetY = translateY - (this.selectedLayer << 1);
            ImageBank.draw(this.matchSprite + (this.matchStep >> 1), boardOriginX + offsetX, boardOriginY + offsetY);
            translateX = this.pairX * tileWidth >> 1;
            translateY = this.pairY * tileHeight >> 1;
            offsetX = translateX - (this.pairLayer << 1);
            offsetY = translateY - (this.pairLayer << 1);
            ImageBank.draw(this.matchSprite + (this.matchStep >> 1), boardOriginX + offsetX, boardOriginY + offsetY);
            ++this.matchStep;
            // Finishes on the tenth call. Counts, diamonds and selection are settled only here.
            if (this.matchStep >> 1 >= 5) {
                this.matchInProgress = false;
                this.tileCount -= 2;
                if (this.firstTileType == 0) {
                    --this.diamondsLeft;
                }
                if (this.secondTileType == 0) {
                    --this.diamondsLeft;
                }
                // A pair of type 1 reshuffles the remaining tiles.
                if (this.firstTileType == 1 && this.secondTileType == 1) {
                    this.shuffleTiles();
                }
                this.selectedX = -1;
                this.selectedLayer = -1;
                this.selectedY = -1;
                this.pairX = -1;
                this.pairLayer = -1;
                this.pairY = -1;
                // Game over needs play to have stopped while tiles and diamonds remain. Clearing
                // the last pair leaves tileCount at zero, so it does not end the game here.
                if (!this.playing && this.tileCount > 0 && this.diamondsLeft > 0) {
                    this.gameOver = true;
                }
            }
        }
    }

    /**
     * Draws the highlight 2 pixels up and left of the selected tile. Here the tile width is halved
     * before multiplying, unlike in draw.
     */
    public final void drawSelection() {
        int drawX = this.selectedX * (tileWidth / 2);
        int drawY = this.selectedY * (tileHeight / 2);
        int tx = drawX - this.selectedLayer * 2;
        int ty = drawY - this.selectedLayer * 2;
        ImageBank.draw(this.highlightSprite, boardOriginX + tx - 2, boardOriginY + ty - 2);
    }

    /**
     * Centres the cursor image over a box the size of the select effect at the cursor tile. It
     * alternates between two images every four calls and overlays the active effect while
     * effectTimer counts down.
     */
    public final void drawCursor() {
        if (this.stalled) {
            return;
        }
        int baseX = this.cursorX * tileWidth / 2;
        int baseY = this.cursorY * tileHeight / 2;
        int tileX = baseX - this.cursorLayer * 2;
        int tileY = baseY - this.cursorLayer * 2;
        int frameX = boardOriginX + tileX - (ImageBank.widthOf(this.cursorSprite) - ImageBank.widthOf(this.selectEffectSprite)) / 2;
        int frameY = boardOriginY + tileY - (ImageBank.heightOf(this.cursorSprite) - ImageBank.heightOf(this.selectEffectSprite)) / 2;
        this.blinkTick = (this.blinkTick + 1) % 8;
        ImageBank.draw(this.blinkTick <= 3 ? this.cursorSprite : this.cursorSpriteAlt, frameX + 1, frameY + 1);
        // The timer drops by one per call here, so the effect lasts as many drawCursor calls as
        // startSelectEffect set.
        if (this.effectTimer != 0) {
            --this.effectTimer;
            int effectX = frameX + ImageBank.widthOf(this.cursorSprite) / 2 - ImageBank.widthOf(this.selectEffectSprite) / 2;
            int effectY = frameY + ImageBank.heightOf(this.cursorSprite) / 2 - ImageBank.heightOf(this.selectEffectSprite) / 2;
            if (this.pointerEffect) {
                ImageBank.draw(this.selectEffectSprite, effectX + 1, effectY + 1);
            } else if (this.blockEffect) {
                ImageBank.draw(this.blockedEffectSprite, effectX + 1, effectY + 1);
            }
        }
    }

    /**
     * Uses the same frame position as drawCursor and places the four given images above, below,
     * left and right of it. The top and bottom images are centred using the top image's width, and
     * the side images using the left image's height.
     */
    public final void drawCursorFrame(int topSprite, int bottomSprite, int leftSprite, int rightSprite) {
        int baseX = this.cursorX * tileWidth / 2;
        int baseY = this.cursorY * tileHeight / 2;
        int tileX = baseX - this.cursorLayer * 2;
        int tileY = baseY - this.cursorLayer * 2;
        int frameX = boardOriginX + tileX - (ImageBank.widthOf(this.cursorSprite) - ImageBank.widthOf(this.selectEffectSprite)) / 2;
        int frameY = boardOriginY + tileY - (ImageBank.heightOf(this.cursorSprite) - ImageBank.heightOf(this.selectEffectSprite)) / 2;
        int cursorWidth = ImageBank.widthOf(this.cursorSprite);
        int leftHeight = ImageBank.heightOf(leftSprite);
        int centerX = frameX + ImageBank.widthOf(this.cursorSprite) / 2 - ImageBank.widthOf(topSprite) / 2;
        int centerY = frameY + ImageBank.heightOf(this.cursorSprite) / 2 - leftHeight / 2;
        ImageBank.draw(topSprite, centerX + 1, frameY - ImageBank.heightOf(topSprite) + 1);
        ImageBank.draw(bottomSprite, centerX + 1, frameY + ImageBank.heightOf(this.cursorSprite) + 1);
        ImageBank.draw(leftSprite, frameX - ImageBank.widthOf(leftSprite) + 1, centerY + 1);
        ImageBank.draw(rightSprite, frameX + cursorWidth + 1, centerY + 1);
    }

    public final int getScore() {
        return this.score;
    }

    public final void addScore(int points) {
        this.score += points;
    }

    /**
     * Clamps the score at zero.
     */
    public final void subtractScore(int points) {
        this.score -= points;
        this.score = this.score < 0 ? 0 : this.score;
    }

    public final void startSelectEffect() {
        // One second's worth of ticks. Selecting the pointer effect clears the blocked one, and
        // startBlockedEffect does the reverse.
        this.effectTimer = 1 * BaseCanvas.ticksPerSecond();
        this.pointerEffect = true;
        this.blockEffect = false;
    }

    public final void startBlockedEffect() {
        this.effectTimer = 1 * BaseCanvas.ticksPerSecond();
        this.pointerEffect = false;
        this.blockEffect = true;
    }

    public final void disableSelection() {
        this.stalled = true;
    }

    /**
     * Advances the timers once per call even when no key acts, then applies the key unless
     * stalled. Codes 2/11 and 8/12 change row, 4/13 and 6/14 step through the list, and 5/17
     * selects. Always returns 0.
     */
    public final int handleKey(int key) {
        // The countdown has no lower bound, while the count-up stops at 5999 seconds' worth of
        // ticks.
        if (this.timerRunning) {
            --this.timer;
        } else {
            this.timer = this.timer >= 5999 * BaseCanvas.ticksPerSecond() ? this.timer : this.timer + 1;
        }
        this.elapsed = this.elapsed >= 5999 * BaseCanvas.ticksPerSecond() ? this.elapsed : this.elapsed + 1;
        if (!this.stalled) {
            switch (key) {
                // Moves up one row. Walking back from the current entry, the first smaller y fixes
                // the target row, and the nearest entry on that row wins. Example: from x = 6, y =
                // 4 with row 2 tiles at x = 2, 6 and 10, the distances are 20, 4 and 20, so x = 6
                // is chosen.
                case 2:
                case 11: {
                    this.effectTimer = 0;
                    this.pointerEffect = false;
                    int targetRow = this.cursorY;
                    int bestDistance = 100000;
                    boolean rowFound = false;
                    int best = this.candidateIndex;
                    for (int i = this.candidateIndex - 1; i >= 0; --i) {
                        if (!rowFound && this.candidates[i][2] < targetRow) {
                            rowFound = true;
                            targetRow = this.candidates[i][2];
                        }
                        if (!rowFound) continue;
                        // The list is in reading order, so a still smaller y means the target row
                        // is finished.
                        if (this.candidates[i][2] < targetRow) break;
                        int dx = this.candidates[i][0] - this.cursorX;
                        int dy = this.candidates[i][2] - this.cursorY;
                        int distance = dx * dx + dy * dy;
                        if (distance >= bestDistance) continue;
                        bestDistance = distance;
                        best = i;
                    }
                    this.candidateIndex = best;
                    this.cursorX = this.candidates[best][0];
                    this.cursorLayer = this.candidates[best][1];
                    this.cursorY = this.candidates[best][2];
                    break;
                }
                // Selection key: the first press selects and a second press on the same tile
                // deselects. A press on a tile with a different value clears the selection, and
                // one with an equal value starts a match.
                case 5:
                case 17: {
                    if (this.matchInProgress) break;
                    // A tile with both sides closed gets the blocked effect and sound. An empty
                    // cell only clears the selection.
                    if (!this.hasTileAt(this.cursorX, this.cursorLayer, this.cursorY) || !this.isSideOpen()) {
                        this.selectedX = -1;
                        this.selectedLayer = -1;
                        this.selectedY = -1;
                        this.pairX = -1;
                        this.pairLayer = -1;
                        this.pairY = -1;
                        if (!this.hasTileAt(this.cursorX, this.cursorLayer, this.cursorY)) break;
                        this.startBlockedEffect();
                        this.noTileSound.play();
                        break;
                    }
                    if (this.selectedX == -1 && this.selectedLayer == -1 && this.selectedY == -1) {
                        this.selectedX = this.cursorX;
                        this.selectedLayer = this.cursorLayer;
                        this.selectedY = this.cursorY;
                        this.startSelectEffect();
                        break;
                    }
                    if (this.selectedX == this.cursorX && this.selectedLayer == this.cursorLayer && this.selectedY == this.cursorY) {
                        this.selectedX = -1;
                        this.selectedLayer = -1;
                        this.selectedY = -1;
                        break;
                    }
                    // Compares stored values. Both include the +1, so equal values mean equal
                    // types.
                    if (this.grid[this.selectedLayer][this.selectedX][this.selectedY] != this.grid[this.cursorLayer][this.cursorX][this.cursorY]) {
                        this.selectedX = -1;
                        this.selectedLayer = -1;
                        this.selectedY = -1;
                        this.pairX = -1;
                        this.pairLayer = -1;
                        this.pairY = -1;
                        break;
                    }
                    this.pairX = this.cursorX;
                    this.pairLayer = this.cursorLayer;
                    this.pairY = this.cursorY;
                    this.matchInProgress = true;
                    this.matchStep = 0;
                    // Types are kept for draw, which settles diamonds and the reshuffle after the
                    // animation.
                    this.firstTileType = this.grid[this.selectedLayer][this.selectedX][this.selectedY] - 1;
                    this.secondTileType = this.grid[this.cursorLayer][this.cursorX][this.cursorY] - 1;
                    // The cells empty at once, so findCandidates below already sees the pair gone.
                    this.grid[this.selectedLayer][this.selectedX][this.selectedY] = 0;
                    this.grid[this.cursorLayer][this.cursorX][this.cursorY] = 0;
                    // Score drops with time since setTimer. Example: 30 seconds gives (180 - 30) *
                    // 11 = 1650, and 159 seconds gives 231. From 160 seconds on, each match scores
                    // 220.
                    if (this.elapsed < 160 * BaseCanvas.ticksPerSecond()) {
                        this.score += (180 - this.elapsed / BaseCanvas.ticksPerSecond()) * 11;
                    } else {
                        this.score += 220;
                    }
                    if (this.firstTileType == 1 && this.secondTileType == 1) {
                        this.rightClearSound.play();
                    } else {
                        this.clearSound.play();
                    }
                    // tileCount still includes the pair, which is why two is subtracted here.
                    if (this.tileCount - 2 > 0) {
                        this.findCandidates(false);
                        break;
                    }
                    // Last pair taken: play stops, but draw does not set game over because
                    // tileCount will reach zero.
                    this.playing = false;
                    this.stalled = true;
                    break;
                }
                // Mirror of the up key: walks forward to the first larger y and picks the nearest
                // entry on that row.
                case 8:
                case 12: {
                    this.effectTimer = 0;
                    this.pointerEffect = false;
                    int targetRow = this.cursorY;
                    int bestDistance = 100000;
                    boolean rowFound = false;
                    int best = this.candidateIndex;
                    for (int i = this.candidateIndex + 1; i < this.candidateCount; ++i) {
                        if (!rowFound && this.candidates[i][2] > targetRow) {
                            rowFound = true;
                            targetRow = this.candidates[i][2];
                        }
                        if (!rowFound) continue;
                        if (this.candidates[i][2] > targetRow) break;
                        int dx = this.candidates[i][0] - this.cursorX;
                        int dy = this.candidates[i][2] - this.cursorY;
                        int distance = dx * dx + dy * dy;
                        if (distance >= bestDistance) continue;
                        bestDistance = distance;
                        best = i;
                    }
                    this.candidateIndex = best;
                    this.cursorX = this.candidates[best][0];
                    this.cursorLayer = this.candidates[best][1];
                    this.cursorY = this.candidates[best][2];
                    break;
                }
                // Previous entry in reading order, staying at the first entry.
                case 4:
                case 13: {
                    this.candidateIndex = this.candidateIndex - 1 < 0 ? 0 : this.candidateIndex - 1;
                    this.cursorX = this.candidates[this.candidateIndex][0];
                    this.cursorLayer = this.candidates[this.candidateIndex][1];
                    this.cursorY = this.candidates[this.candidateIndex][2];
                    this.effectTimer = 0;
                    this.pointerEffect = false;
                    break;
                }
                // Next entry in reading order, staying at the last entry.
                case 6:
                case 14: {
                    this.candidateIndex = this.candidateIndex + 1 >= this.candidateCount ? this.candidateCount - 1 : this.candidateIndex + 1;
                    this.cursorX = this.candidates[this.candidateIndex][0];
                    this.cursorLayer = this.candidates[this.candidateIndex][1];
                    this.cursorY = this.candidates[this.candidateIndex][2];
                    this.effectTimer = 0;
                    this.pointerEffect = false;
                }
            }
        }
        return 0;
    }
}
