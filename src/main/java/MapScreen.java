/*
 * Keeps an isometric tile map in layered byte grids. It loads the map from a resource, builds the
 * closed road route and its stop cells, and tracks where characters, NPCs and buildings sit on the
 * object layer. Layer 0 holds terrain and building ownership, layer 1 holds object and image ids,
 * layer 2 holds road directions, and layer 3 serves as a variant index when structures are drawn.
 * The placement methods (setPosition, moveCharacter, gotoNextStop, gotoHospital) rewrite layer 1
 * and the scroll position that paintMap projects from. getBuildData, adjustBuilding and
 * computeRent read and change building tiles. setLevel has to run first, since most methods read
 * the arrays that readMapData fills.
 */
import java.io.InputStream;
import java.util.Vector;

public final class MapScreen implements Drawable {
    public GameScreen game;

    /**
     * Image size of one tile; paintMap skips terrain cells whose projected corner is at least this
     * far past the left edge or above the top bar.
     */
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Screen shift per unit of row or column: a column step moves a cell right by tileDx and down
     * by tileDy, and a row step moves it left by tileDx and down by tileDy.
     */
    public int tileDx = 0;
    public int tileDy = 0;
    /**
     * Projected vertical extent of the map, set by setLevel as tileDy * (rows + cols); with tileDy
     * 8 on a 20 by 30 map that is 400.
     */
    public int mapHeight = 0;

    /**
     * Screen point where the focused cell lands: setPosition and setViewOffset choose screenX and
     * screenY so that this cell projects exactly here, and paintMap draws the moving character at
     * this point.
     */
    public int originX;
    public int originY;

    /**
     * Zero-based level index, one less than the number passed to setLevel; it picks the map
     * resource and the row of npcTypes.
     */
    int level = 0;

    public int rows = 0;
    public int cols = 0;

    /**
     * Indexed [layer][row][col]; readMapData fills only the first three layers from the file, and
     * paintMap reads layer 3 as the variant index for structures.
     */
    public byte[][][] tileLayers = null;

    /**
     * Null until a map with a terrain-6 tile is read.
     */
    public int[] spawnPos = null;

    /**
     * Three cells placed relative to an object-74 tile: one row down and two columns right, the
     * same row two columns right, and one row down one column right; gotoHospital tries them in
     * this order.
     */
    private int[][] hospitalPos = null;

    /**
     * Cells of the first three terrain-9 tiles found in row-major order, shuffled after loading;
     * buildingOffset keeps each entry paired with the cell four rows up and one column left.
     */
    public int[][] buildingPos = new int[3][2];

    public int[][] buildingOffset = new int[3][2];

    /**
     * Road cells in travel order, from the start cell around the direction loop; since the walk
     * stops on returning to the start, no cell appears twice.
     */
    public Vector route = new Vector();
    /**
     * Terrain-4 cells of the route, kept in route order so that gotoNextStop can step to the next
     * one cyclically.
     */
    private Vector stops = new Vector();

    /**
     * Building that markBuildTile and computeRent act on; both dereference it directly, so it must
     * be set before either is called.
     */
    public BuildInfo currentBuild = null;

    /**
     * Scroll position: the projected screen point of cell (0, 0), from which every other cell is
     * drawn.
     */
    public int screenX = 0;
    public int screenY = 0;

    /**
     * Copy of the scroll position, taken whenever setPosition recenters; setViewOffset leaves it
     * unchanged.
     */
    public int lastScreenX = 0;
    public int lastScreenY = 0;

    /**
     * Cell of the active player; paintMap draws the moving sprite when it reaches this cell, and
     * gotoNextStop looks this cell up in stops.
     */
    int cellX = 0;
    int cellY = 0;

    int targetX = 0;
    int targetY = 0;

    /**
     * Cell of each of the three characters, indexed by player; setPosition, moveCharacter and
     * gotoHospital restamp layer 1 from it with id player + 1.
     */
    public int[][] charPos = new int[3][2];

    /**
     * Step for each direction code in layer 2: 0 goes up a row, 1 goes right a column, 2 goes down
     * a row and 3 goes left a column.
     */
    private int[][] dirs = {
            {-1, 0},
            {0, 1},
            {1, 0},
            {0, -1}
    };

    public int stepsLeft = 0;
    public int animFrame = 0;
    boolean stepDone = false;
    boolean isReady = false;
    public boolean moving = false;

    /**
     * Walk frame added to direction * 3 in paintMap, alternating between 1 and 2 with the parity
     * of animFrame.
     */
    private int[] frameOffsets = {1, 2};

    /**
     * Result of computeRent for currentBuild.
     */
    public int income = 0;

    /**
     * Owner index taken from currentBuild.buKind; terrain value 22 + plotOwner marks the tiles
     * that count toward the run.
     */
    public int plotOwner = 0;

    /**
     * Number of consecutive same-owner tiles found by computeRent, including the building's own
     * tile.
     */
    private int runLength = 0;

    /**
     * Respawn delay per NPC type, indexed by type - 1: type 1 waits 3 updates and type 2 waits 2.
     */
    private int[] cooldowns = {
            3,
            2
    };

    /**
     * NPC type for each NPC slot, one row per level: level 0 has two NPCs, level 1 has four and
     * level 2 has eight.
     */
    public int[][] npcTypes = {
            {1, 2},
            {1, 1, 2, 2},
            {1, 1, 1, 1, 2, 2, 2, 2}
    };

    /**
     * Per-NPC countdown and last placed cell, sized from npcTypes[level] by readMapData; the
     * timers start at zero, so the first updateNpcTimers call places every NPC.
     */
    public int[] timers = null;
    public int[][] lastPos = null;

    /**
     * Character id from 1 to 3 that paintMap wipes from layer 1 while drawing.
     */
    public int eliminatedChar = 0;

    public MapScreen(GameScreen game) {
        this.game = game;
    }

    /**
     * The level argument is one-based; mapHeight is computed after readMapData because rows and
     * cols come from the file header.
     */
    public final void setLevel(int level) {
        this.level = level - 1;
        readMapData("L" + level + ".dat");
        mapHeight = tileDy * (rows + cols);
    }

    /**
     * Recenters so that cell (x, y) lands on originX, originY: screenX = originX + (x - y) *
     * tileDx and screenY = originY - (x + y) * tileDy. With tileDx 16, tileDy 8, origin (100, 80)
     * and cell (2, 5), screenX is 52 and screenY is 24, and paintMap then draws (2, 5) at 52 + 3 *
     * 16 = 100, 24 + 7 * 8 = 80.
     */
    public final void setPosition(int x, int y) {
        try {
            this.targetX = x;
            cellX = x;
            this.targetY = y;
            cellY = y;

            screenX = -y * tileDx + x * tileDx + originX;
            screenY = -y * tileDy - x * tileDy + originY;

            lastScreenX = screenX;
            lastScreenY = screenY;

            //画像データの置き換え
            for (int i = 1; i <= game.players.length; i++) {
                int curt = (i + game.turnIndex) % 3;
                int c2 = game.turnOrder[curt];

                if (game.players[c2].phase != 4) {
                    tileLayers[1][charPos[c2][0]][charPos[c2][1]] = (byte) (1 + c2);
                }
            }

        } catch (Exception E) {
            System.out.println("setPosition err:" + E.toString());
        }
    }

    /**
     * Starts a walk of the given number of cells. Input is blocked, nextState 5 is queued for the
     * active player, and the player's cell on layer 1 is cleared because paintMap draws the mover
     * separately at the origin.
     */
    public final void moveCharacter(int steps) {
        System.out.println("Move s:" + steps);
        game.inputEnabled = false;

        moving = true;
        animFrame = 0;
        stepsLeft = steps;

        // oneStepMoves counts consecutive one-step moves in phase 0; any other move resets it.
        if (steps == 1 && game.activePlayer.phase == 0) {
            game.activePlayer.oneStepMoves++;
        } else {
            game.activePlayer.oneStepMoves = 0;
        }

        game.activePlayer.nextState = 5;

        tileLayers[1][cellX][cellY] = 0;

        //プレイヤー移動
        for (int j = 0; j < 3; j++) {
            if (j != game.currentPlayer && game.players[j].phase != 4) {
                tileLayers[1][charPos[j][0]][charPos[j][1]] = (byte) (j + 1);
            }
        }
    }

    /**
     * Centers the view on a cell with the same formula as setPosition but leaves cellX, cellY and
     * lastScreen untouched; the parameters shadow the targetX and targetY fields, which keep their
     * values. It then bumps eventTimer and stores the delay and the event to fire once it elapses.
     */
    public final void setViewOffset(int targetX, int targetY, int delay, int pendingEvent) {
        //ビュー位置指定する
        screenX = -targetY * tileDx + targetX * tileDx + originX;
        screenY = -targetY * tileDy - targetX * tileDy + originY;

        //少し間、開ける
        game.eventTimer = game.eventTimer + 1;
        game.eventDelay = delay;

        //上記、経過後,発生する
        game.pendingEvent = pendingEvent;
    }

    /**
     * Reads the resource for the current level: one byte of columns, one byte of rows, then three
     * layers of rows * cols bytes each in row-major order. Failures are printed, and whatever was
     * built before the failure stays in place.
     */
    private void readMapData(String bgfile) {
        System.out.println("readMapData:" + bgfile);
        InputStream stream = null;
        try {
            String fileName = "/L" + (level + 1) + ".MAP";
            stream = getClass().getResourceAsStream(fileName);

            //列数
            cols = stream.read();

            //行数
            rows = stream.read();
            tileLayers = new byte[4][rows][cols];

            // bu0, bu1 record the route's start cell from a terrain tile valued 1 to 19, and the
            // search stops once bu1 is nonzero; c counts the buildings recorded so far.
            int bu0 = 0, bu1 = 0, c = 0;

            for (int i = 0; i < 3; i++) {
                for (int row = 0; row < tileLayers[0].length; row++) {
                    for (int col = 0; col < tileLayers[0][0].length; col++) {
                        tileLayers[i][row][col] = (byte) stream.read();

                        switch (i) {
                            case 0:
                                //地形データ
                                if (bu1 == 0) {
                                    if (tileLayers[0][row][col] > 0 && tileLayers[0][row][col] < 20) {
                                        bu0 = row;
                                        bu1 = col;
                                    }
                                }

                                //バイルディング
                                if (c < 3 && tileLayers[0][row][col] == 9) {
                                    buildingPos[c][0] = row;
                                    buildingPos[c][1] = col;

                                    buildingOffset[c][0] = row - 4;
                                    buildingOffset[c][1] = col - 1;

                                    ++c;
                                }

                                // A later terrain-6 tile replaces an earlier one, so spawnPos ends
                                // at the last one in row-major order.
                                if (tileLayers[0][row][col] == 6) {
                                    spawnPos = new int[2];
                                    spawnPos[0] = row;
                                    spawnPos[1] = col;
                                }
                                break;
                            case 1:
                                //物体データ
                                if (tileLayers[1][row][col] == 74) {
                                    hospitalPos = new int[][]{
                                            {row + 1, col + 2},
                                            {row, col + 2},
                                            {row + 1, col + 1}
                                    };

                                    for (int k = 0; k < 3; k++) {
                                        System.out.println("k hospital:" + k + " " + hospitalPos[k][0] + " " + hospitalPos[k][1]);
                                    }
                                }
                                break;
                            case 2:
                                //数値データ
                                tileLayers[2][row][col] = (byte) ((tileLayers[2][row][col] & 0xff) - 220);
                                break;
                        }
                    }
                }
            }

            // shuffle the building positions
            for (int m = 0; m < 2; m++) {
                int val = game.randomInRange(0, 2);

                int[] tmp = buildingPos[0];
                int[] tmpOffset = buildingOffset[0];

                buildingPos[0] = buildingPos[val];
                buildingOffset[0] = buildingOffset[val];

                buildingPos[val] = tmp;
                buildingOffset[val] = tmpOffset;
            }

            // follow the direction layer from the first road cell until the loop closes
            route = new Vector();
            stops = new Vector();

            // The start cell enters the route first. The loop below follows nextCell and ends only
            // on returning to the start, so the direction layer must lead back to it; a step off
            // the grid throws and lands in the catch below.
            route.addElement(new int[]{bu0, bu1});

            if (tileLayers[0][bu0][bu1] == 4) {
                stops.addElement(new int[]{bu0, bu1});
            }

            for (int[] t = nextCell(bu0, bu1); !(t[0] == bu0 && t[1] == bu1); t = nextCell(t[0], t[1])) {
                if (tileLayers[0][t[0]][t[1]] == 4) {
                    stops.addElement(new int[]{t[0], t[1]});
                }

                route.addElement(t);
            }

            //npc
            timers = new int[npcTypes[level].length];
            lastPos = new int[npcTypes[level].length][2];

        } catch (Exception e) {
            System.out.println("readMapData err:" + e.toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Applies the direction code stored in layer 2 at the cell; a code outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int[] nextCell(final int row, final int col) {
        return new int[]{row + dirs[tileLayers[2][row][col]][0], col + dirs[tileLayers[2][row][col]][1]};
    }

    /**
     * Finds the cell in route by linear search and returns the entry before it, wrapping around:
     * in a route of 10 entries, index 0 gives index 9. A cell not on the route leaves idx at 0, so
     * the last entry is returned for it too.
     */
    public final int[] getPrevRoad(final int row, final int col) {
        int idx = 0;

        int[] rs = null;

        for (int i = 0; i < route.size(); i++) {
            rs = (int[]) route.elementAt(i);

            if (rs[0] == row && rs[1] == col) {
                idx = i;
                break;
            }
        }

        //前のcell
        int idx2 = (idx + route.size() - 1) % route.size();

        System.out.println("/////////////////////prevRoad_Arr:now_index prev_index=" + idx + " " + idx2);

        //prevRoadを返す
        int[] ret = (int[]) route.elementAt(idx2);
        return ret;
    }

    /**
     * Counts every NPC timer down by one. An NPC whose timer reaches zero or below moves to a
     * random road cell whose layer 1 is empty, gets its type's cooldown and is removed from its
     * old cell. The retry loop keeps drawing cells until it finds an empty one.
     */
    public final void updateNpcTimers() {
        int[] rs = null;

        for (int i = 0; i < timers.length; i++) {
            --timers[i];

            if (timers[i] <= 0) {
                boolean done = false;

                while (!done) {
                    // pick a random road cell
                    rs = (int[]) route.elementAt(game.randomInRange(0, route.size() - 1));

                    if (tileLayers[1][rs[0]][rs[1]] == 0) {
                        // The object id is 100 + type, so type 1 shows as 101 and type 2 as 102,
                        // inside the range that paintMap draws as NPCs.
                        tileLayers[1][rs[0]][rs[1]] = (byte) (101 + npcTypes[level][i] - 1);

                        // The old cell is cleared only if it still holds this NPC's id, so an
                        // object written there since is left alone; placing before clearing works
                        // because the new cell was empty and so differs from an old cell that
                        // still holds the NPC.
                        timers[i] = cooldowns[npcTypes[level][i] - 1];

                        // remove the npc from its previous cell
                        if (tileLayers[1][lastPos[i][0]][lastPos[i][1]] == (byte) (101 + npcTypes[level][i] - 1)) {
                            tileLayers[1][lastPos[i][0]][lastPos[i][1]] = 0;
                        }

                        lastPos[i][0] = rs[0];
                        lastPos[i][1] = rs[1];

                        done = true;
                    }
                }
            }
        }
    }

    /**
     * Moves the active player from the stop they stand on to the next stop in route order,
     * wrapping from the last stop to the first; with three stops, index 2 leads to index 0.
     * Nothing happens when the current cell is not a stop.
     */
    public final void gotoNextStop() {
        int[] ai = null;
        System.out.println("goto_Next_AirPort:" + cellX + " " + cellY);

        for (int i = 0; i < stops.size(); i++) {
            ai = (int[]) stops.elementAt(i);

            if (ai[0] == cellX && ai[1] == cellY) {
                //行方を指す
                int idx = (i + 1) % stops.size();

                int[] target = (int[]) stops.elementAt(idx);

                tileLayers[1][cellX][cellY] = 0;

                tileLayers[1][target[0]][target[1]] = (byte) (1 + game.currentPlayer);

                cellX = target[0];
                cellY = target[1];

                charPos[game.currentPlayer][0] = cellX;
                charPos[game.currentPlayer][1] = cellY;

                // setPosition recenters the view on the new cell and restamps the other
                // characters.
                setPosition(target[0], target[1]);
                break;
            }
        }
    }

    /**
     * Puts the player in phase 3 and moves them to the first hospital cell whose layer 1 is empty.
     * Every charPos entry is then restamped whatever its phase, and the view centers on the new
     * cell with a 1000 delay before pendingEvent fires. Exceptions, such as those from a map
     * without an object-74 tile, are swallowed.
     */
    public final void gotoHospital(final int player, final int pendingEvent) {
        try {
            game.players[player].phase = 3;

            int hos_0 = 0;
            int hos_1 = 0;

            //空きを探す
            for (int i = 0; i < 3; i++) {
                if (tileLayers[1][hospitalPos[i][0]][hospitalPos[i][1]] == 0) {
                    hos_0 = hospitalPos[i][0];
                    hos_1 = hospitalPos[i][1];
                    break;
                }
            }

            tileLayers[1][charPos[player][0]][charPos[player][1]] = 0;

            charPos[player][0] = hos_0;
            charPos[player][1] = hos_1;

            for (int i = 0; i < charPos.length; i++) {
                tileLayers[1][charPos[i][0]][charPos[i][1]] = (byte) (1 + i);
            }

            System.out.println("gotoHospital:hos_0,hos_1=" + hos_0 + " " + hos_1);

            setViewOffset(hos_0, hos_1, 1000, pendingEvent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a cell next to a building to the building's own cell: on terrain 12 the building is one
     * column left, otherwise one row up, so offset (5, 7) on terrain 12 gives (5, 6).
     */
    public final BuildInfo getBuildAt(final int[] offset) {
        final int[] cell = {-1, -1};

        if (tileLayers[0][offset[0]][offset[1]] == 12) {
            cell[0] = offset[0];
            cell[1] = offset[1] - 1;
        } else {
            cell[0] = offset[0] - 1;
            cell[1] = offset[1];
        }

        BuildInfo HS = getBuildData(cell[0], cell[1]);
        return HS;
    }

    /**
     * Builds a BuildInfo for a cell, and an ibu0 of -1 returns it with nothing set here. Terrain
     * 21 to 24 marks a building, and 22 to 24 also give the owner as buKind 0 to 2, matching the
     * 22 + player written by markBuildTile.
     */
    public final BuildInfo getBuildData(final int ibu0, final int ibu1) {
        System.out.println("getBuildData bu0 bu1:" + ibu0 + " " + ibu1);

        //出力
        BuildInfo bData = new BuildInfo();

        if (!(ibu0 == -1)) {
            bData.row = ibu0;
            bData.col = ibu1;

            byte tiletype = -1;

            try {
                //危険
                tiletype = tileLayers[0][bData.row][bData.col];
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            System.out.println("getBuildData bData.bu0 bData.bu1:" + bData.row + ", " + bData.col + ", " + tiletype);

            //building
            if (!(tiletype < 21 || tiletype > 24) && !(tiletype == -1)) {
                System.out.println("isBuilding = true: ");
                bData.isBuilding = true;

                if (tiletype >= 22 && tiletype <= 24) {
                    //building
                    bData.buKind = tiletype - 22;
                }

                //画像のIndex
                bData.imageId = (tileLayers[1][bData.row][bData.col] & 0xff);

                System.out.println("getBuildData bData.imgId:" + bData.imageId);

                // Building image ids 193 to 219 come in blocks of nine per type with three floors
                // each, plus the owner's kind: id = block start + buKind + 3 * (floor - 1). For
                // type 1 with buKind 1 and id 197, floor is (197 - 190 - 1) / 3 = 2.
                if (bData.imageId < 1) {
                    bData.buType = 0;
                    bData.buFloor = 0;
                } else if (bData.imageId >= 193 && bData.imageId <= 201) {
                    bData.buType = 1;
                    bData.buFloor = (bData.imageId - 190 - bData.buKind) / 3;
                } else if (bData.imageId >= 202 && bData.imageId <= 210) {
                    bData.buType = 2;
                    bData.buFloor = (bData.imageId - 199 - bData.buKind) / 3;
                } else if (bData.imageId >= 211 && bData.imageId <= 219) {
                    bData.buType = 3;
                    bData.buFloor = (bData.imageId - 208 - bData.buKind) / 3;
                }

                System.out.println("bData.buType bData.buFloor:" + bData.buType + " " + bData.buFloor);
            } else {
                System.out.println("isBuilding = false:");
                bData.isBuilding = false;
            }
        }

        return bData;
    }

    // clears every object above the characters from the road cells
    public final void clearRoadMarks() {
        for (int i = 0; i < route.size(); i++) {
            int[] c = (int[]) route.elementAt(i);

            // & 0xff reads ids above 127 as positive, so only empty cells and character ids 1 to 3
            // survive.
            if ((tileLayers[1][c[0]][c[1]] & 0xff) > 3) {
                tileLayers[1][c[0]][c[1]] = 0;
            }
        }
    }

    /**
     * Returns false when the cell's projected corner lies on screen between the top bar and the
     * bottom bar, allowing one game tile of overhang at the left and top, and true otherwise.
     */
    public final boolean isBlocked(final int row, final int col) {
        final int x = screenX + col * tileDx - row * tileDx;
        final int y = screenY + col * tileDy + row * tileDy;

        //判断
        if (x > -game.tileWidth && x < game.getWidth() && y > game.topBarHeight - game.tileHeight && y < game.bottomBarY) {
            return false;
        }
        return true;
    }

    /**
     * Steps a building image id one floor up or down. type is (id - 193) / 3, so type / 3 is the
     * building type minus one and type % 3 is the floor minus one. With delta 1 the id rises by 3
     * unless the building is already on floor 3; any other delta lowers it by 3, and a first-floor
     * building is cleared to 0.
     */
    public final void adjustBuilding(final int row, final int col, final int delta, final int unused) {
        final int val = (tileLayers[1][row][col] & 0xff);

        int type = (val - 193) / 3;

        if (type < 0 || type > 8) {
            return;
        }

        final int[] base = {
                199,
                208,
                217
        };

        if (delta == 1) {
            switch (type) {
                case 0:
                    // The compound assignment narrows back to byte, so the stored -59 for id 197
                    // becomes -56, which & 0xff reads as 200, floor 3 of the same owner kind.
                    tileLayers[1][row][col] += 3;
                    break;
                case 3:
                    tileLayers[1][row][col] += 3;
                    break;
                case 6:
                    tileLayers[1][row][col] += 3;
                    break;
                case 1:
                    tileLayers[1][row][col] += 3;
                    break;
                case 2:
                    break;
                case 4:
                    tileLayers[1][row][col] += 3;
                    break;
                case 5:
                    break;
                case 7:
                    tileLayers[1][row][col] += 3;
                    break;
                case 8:
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    tileLayers[1][row][col] = 0;
                    break;
                case 3:
                    tileLayers[1][row][col] = 0;
                    break;
                case 6:
                    tileLayers[1][row][col] = 0;
                    break;
                case 1:
                    tileLayers[1][row][col] -= 3;
                    break;
                case 2:
                    tileLayers[1][row][col] -= 3;
                    break;
                case 4:
                    tileLayers[1][row][col] -= 3;
                    break;
                case 5:
                    tileLayers[1][row][col] -= 3;
                    break;
                case 7:
                    tileLayers[1][row][col] -= 3;
                    break;
                case 8:
                    tileLayers[1][row][col] -= 3;
                    break;
            }

        }
    }

    public final void markBuildTile() {
        // The terrain value records the owner; getBuildData reads it back as buKind, and
        // computeRent counts neighbouring tiles with the same value.
        tileLayers[0][currentBuild.row][currentBuild.col] = (byte) (22 + game.currentPlayer);
    }

    /**
     * Draws in two row-major passes: terrain first, then layer 1 objects, the fire marker and the
     * active character, so objects cover terrain. An error is printed, and the rest of the frame
     * is skipped.
     */
    public final void paintMap() {
        //地形描く
        try {
            int row = 0;
            int col = 0;

            for (row = 0; row < tileLayers[0].length; row++) {
                for (col = 0; col < tileLayers[0][0].length; col++) {
                    final int x = screenX + col * tileDx - row * tileDx;
                    final int y = screenY + col * tileDy + row * tileDy;

                    //画面に留まる検出
                    if (x >= game.getWidth() || y >= game.bottomBarY) {
                        break;
                    }

                    if (x <= -tileWidth || y <= game.topBarHeight - tileHeight) {
                        continue;
                    }

                    if (tileLayers[0][row][col] > 0) {
                        int tid = tileLayers[0][row][col];

                        //tile
                        if (tileLayers[0][row][col] == 17 || tileLayers[0][row][col] == 18) {
                            tid -= 5;
                            game.drawImage("map_" + tid, x, y);
                        } else {
                            game.drawImage("map_" + tid, x, y);
                        }
                    }

                    boolean isSelected = game.mapSelectMode && row == game.cursorMapX && col == game.cursorMapY;

                    if (isSelected) {
                        game.drawImage("select", x, y);
                    }
                }
            }

            int row_0 = 0;
            int row_1 = 0;
            int row_2 = 0;
            int flag = 0;

            //ビルディング
            for (row_0 = 0; row_0 < tileLayers[0].length; row_0++) {
                for (row_1 = 0; row_1 < tileLayers[0][0].length; row_1++) {
                    final int x = screenX + row_1 * tileDx - row_0 * tileDx;
                    final int y = screenY + row_1 * tileDy + row_0 * tileDy;

                    // Sprites reach well outside their tile, so this pass culls with 300 and 150
                    // pixel margins and leaves the finer test to isInView.
                    if (x >= game.getWidth() + 300 || y >= game.getHeight() + 150) {
                        break;
                    }

                    if (x <= -300 || y <= -150) {
                        continue;
                    }

                    row_2 = tileLayers[1][row_0][row_1] & 0xff;

                    // Layer 1 id ranges choose what is drawn: 1 to 3 are characters, 71 to 100
                    // views, 101 to 120 NPCs, 121 to 190 structures and 191 to 219 buildings;
                    // other ids draw nothing.
                    if (row_2 > 0 && row_2 <= 3) {
                        // A character whose id equals eliminatedChar is removed from the object
                        // layer here, not just skipped; eliminatedChar 0 never matches.
                        if (row_2 == eliminatedChar) {
                            tileLayers[1][row_0][row_1] = 0;
                        } else {
                            // Character 3 has five frames per direction and the others have three,
                            // so the frame is the layer 2 direction times that count.
                            if (row_2 == 3) {
                                game.drawFrame("char3", (x + charDrawOffsets[row_2 - 1][0]) - 256, (y + charDrawOffsets[row_2 - 1][1]) - 256, tileLayers[2][row_0][row_1] * 5);
                            } else {
                                game.drawFrame("char" + tileLayers[1][row_0][row_1], (x + charDrawOffsets[row_2 - 1][0]) - 256, (y + charDrawOffsets[row_2 - 1][1]) - 256, tileLayers[2][row_0][row_1] * 3);
                            }
                        }
                    } else if (row_2 < 71 || row_2 >= 101) {
                        if (row_2 >= 101 && row_2 < 121) {
                            int val = (row_2 - 101);

                            int cx = (x + npcDrawOffsets[val][0]) - 256;
                            int cy = (y + npcDrawOffsets[val][1]) - 256;
                            if (isInView(cx, cy, "npc_" + row_2)) {
                                game.drawImageRepeated("npc_" + row_2, cx, cy, 0);
                            }
                        } else if (row_2 >= 121 && row_2 < 191) {
                            int val = (row_2 - 121);

                            int cx = x + structureDrawOffsets[val][tileLayers[3][row_0][row_1]][0];
                            // Structure 138 bobs down by 0, 5 or 10 pixels, changing every three
                            // frames.
                            int cy = (y + structureDrawOffsets[val][tileLayers[3][row_0][row_1]][1]) + (row_2 == 138 ? (game.frameCount / 3) % 3 * 5 : 0);

                            // For the building at buildX, buildY while event 2 is pending and
                            // eventTimer is positive, cy is raised by a per-frame step times a
                            // frame count derived from eventDelay and eventTimer.
                            if (row_0 == game.buildX && row_1 == game.buildY && game.pendingEvent == 2 && game.eventTimer > 0) {
                                cy -= ((cy + game.getImageHeight("building_" + row_2))
                                        / game.msToFrames(game.eventDelay - 500)) * ((game.msToFrames(game.eventDelay - 500) - game.eventTimer) > 0 ? game.msToFrames(game.eventDelay) - game.eventTimer : 0);
                            }

                            if (isInView(cx, cy, "building_" + row_2)) {
                                game.drawImageRepeated("building_" + row_2, cx, cy, 0);
                            }
                        } else if (row_2 >= 191 && row_2 < 220) {
                            int b = (row_2 - 191);

                            int bx = (x + buildingDrawOffsets[b][0]) - 256;
                            int by = (y + buildingDrawOffsets[b][1]) - 256;

                            if (isInView(bx, by, "building_" + row_2)) {
                                if (row_0 + 1 < tileLayers[0].length) {
                                    // flag is 1 when the cell one row down carries direction 1 or
                                    // 3, and it is passed through to drawImageRepeated.
                                    flag = tileLayers[2][row_0 + 1][row_1] == 1 || tileLayers[2][row_0 + 1][row_1] == 3 ? 1 : 0;
                                }

                                game.drawImageRepeated("building_" + row_2, bx, by, flag);
                            }
                        }
                    } else {
                        int base = row_2 - 71;

                        int gx = (x + viewDrawOffsets[base][0]) - 256;
                        int gy = (y + viewDrawOffsets[base][1]) - 256;

                        if (isInView(gx, gy, "view_" + row_2)) {
                            if (row_0 + 1 < tileLayers[0].length) {
                                int top = tileLayers[2][row_0 + 1][row_1];
                                flag = top == 1 || top == 3 ? 1 : 0;
                            }

                            game.drawImageRepeated("view_" + row_2, gx, gy, flag);
                        }
                    }

                    //check
                    if (game.pendingRoad && row_0 == game.pendingTile[0]
                            && row_1 == game.pendingTile[1]) {
                        game.drawImage("fire", x + fireDrawOffset[0] - 256, y + fireDrawOffset[1] - 256);
                    }

                    //check
                    if (row_0 == cellX && row_1 == cellY) {
                        // While moving, the first two players are drawn at the origin, where the
                        // scroll keeps their cell, with frame direction * 3 plus 1 or 2
                        // alternating on animFrame; drawing here lets objects in later cells
                        // overlap them.
                        if (moving && game.currentPlayer != 2) {
                            game.drawFrame("char" + (game.currentPlayer + 1), ((originX + charDrawOffsets[game.currentPlayer][0]) - 256), ((originY + charDrawOffsets[game.currentPlayer][1]) - 256), tileLayers[2][cellX][cellY] * 3 + frameOffsets[animFrame % 2]);
                        }

                        //フェイズ
                        if (game.char3Frame > 0) {
                            // A positive char3Frame is added to character 3's base frame of
                            // direction * 5.
                            game.drawFrame("char3", ((originX + charDrawOffsets[game.currentPlayer][0]) - 256), ((originY + charDrawOffsets[game.currentPlayer][1]) - 256), tileLayers[2][cellX][cellY] * 5 + game.char3Frame);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("bg paint err:" + e.toString());
        }
    }

    /**
     * True when the image rectangle at drawX, drawY overlaps the screen width and the band between
     * the top bar and the bottom bar.
     */
    private boolean isInView(int drawX, int drawY, final String id) {
        if (drawX < game.getWidth() && (drawX + game.getImageWidth(id) > 0
                && drawY < game.bottomBarY) && drawY + game.getImageHeight(id) > game.topBarHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets income for currentBuild. It counts the consecutive tiles carrying the owner's mark 22 +
     * plotOwner through the building's cell, scanning along its row when the current cell's
     * direction is 1 or 3 and along its column otherwise, each scan stopping at the first other
     * tile. It then multiplies a per-floor base by that run.
     */
    public final void computeRent() {
        plotOwner = currentBuild.buKind;

        int len = 1;

        int check1 = 0;
        int check2 = 0;

        int location = currentBuild.row;
        int location2 = currentBuild.col;

        //check rule
        if (tileLayers[2][cellX][cellY] == 1 || tileLayers[2][cellX][cellY] == 3) {
            //left
            for (check2 = location2; tileLayers[0][location][--check2] == plotOwner + 22; len++) {
            }

            //right
            for (check2 = location2; tileLayers[0][location][++check2] == plotOwner + 22; len++) {
            }
        } else {
            //up
            for (check1 = location; tileLayers[0][--check1][location2] == plotOwner + 22; len++) {
            }

            //down
            for (check1 = location; tileLayers[0][++check1][location2] == plotOwner + 22; len++) {
            }
        }

        // Floor 0 uses a base of 100: a run of 3 gives 300, effect 1 doubles that to 600, and
        // effect 9 with homeStyle 2 raises it by half to 900, with integer division truncating.
        runLength = len;

        //長さ （計算）
        income = (currentBuild.buFloor > 0 ? incomeTable[currentBuild.buType - 1][currentBuild.buFloor - 1] : 100) * runLength;

        //item
        if (game.players[plotOwner].effectFlags[1]) {
            income <<= 1;
        }

        //item
        if (game.players[plotOwner].effectFlags[9] && game.players[plotOwner].homeStyle == 2) {
            income = income * 150 / 100;
        }
    }
}
