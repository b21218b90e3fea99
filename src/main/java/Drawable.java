/**
 * Constant tables shared by the canvas, the map, the message boxes and the players: sprite sheet
 * grids, font and layout numbers, the rule tables, and the draw offsets of map objects. Offsets
 * marked "plus 256" are stored with 256 added, and the drawing code subtracts it again.
 */
public interface Drawable {

    // ---- Screens and text -------------------------------------------------------------------

    /**
     * "name,cols,rows" of every sprite sheet; a frame is the image size divided by the grid and
     * frames are numbered row by row.
     */
    String[] frameNames = {
            "wordm,1,13",      // menu entries 0 to 6 by id; 7 to 9 filled save slots, 10 to 12 empty ones
            "char1,3,4",       // direction * 3 + step
            "char2,3,4",
            "char3,5,4",       // direction * 5 + step
            "name,1,3",        // one name per player
            "s_building,4,1",  // the four home styles
            "no,13,1",         // digits 0 to 9, then 10 spare, 11 minus, 12 slash
            "no1,13,1",
            "no2,13,1",        // digits 0 to 9, then 10 hidden count, 11 slash, 12 spare
            "die,6,1",         // faces 1 to 6
            "die2,1,2",        // one die, two dice
            "bar4,5,1",        // roll, hand, home, map, save
            "face,3,3",        // player * 3 + calm, glad, sad
            "end_w,3,3",       // 0 to 2 lost, 3 to 5 won, by player; 7 and 8 on the level-won panel
            "win2,1,2",
            "symbol,2,1",      // in hospital, eliminated
            "info5,2,1",       // more text above, below
            "word2,1,4",       // side labels
            "word3,1,7",       // soft-key labels
            "board,3,3",       // box tiles: corners, edges and middle
            "arrow,2,1"        // scroll up, down
    };

    /** Font heights aimed at for the normal text (normalFont) and the larger text (largeFont). */
    int[] targetSize = {14, 17};

    /** Widest character allowed for each of the two sizes; only the larger one is checked. */
    int[] maxSize = {14, 16};

    /** Pixels added to each character's width, per font size (small, medium, large). */
    int[] fontPadding = {1, 1, 1};

    /** Section keys of String.txt; entry 0 is read at start. */
    String[] stringKeys = {"//MENU", "//PLAY", "//GAME_CARD", "//HOME", "//ROAD_BUILDING", "//CHAR_STATE",
            "//CHAR_NAME"};

    /**
     * MessageBox padding: left, top, right, bottom. The right side leaves room for the 5 px scroll
     * bar inside the 8 px box border.
     */
    int[] defaultPadding = {10, 10, 16, 8};

    /**
     * Images loaded on entering and dropped on leaving each screen state: logo, splash, menu,
     * play (never read), about.
     */
    String[][] stateImages = {
            {"0logo", "0sound"},
            {"1splash"},
            {"1splash", "wordm", "wordm_off", "s_building"},
            {},
            {"1splash", "about"}
    };

    // ---- Rules ------------------------------------------------------------------------------
    // A weight w keeps (w - 1)% of the picks that land on its entry.

    /** Chance tile 1, message category 3. */
    int[] chanceTableA = {
            5,  // 0: 10000 gold
            20, // 1: gold halved
            30, // 2: 3000 gold
            60, // 3: 1000 gold
            30, // 4: half the hand discarded
            50, // 5: every player draws a card
            60, // 6: one energy
            60  // 7: one energy
    };

    /** Chance tile 2, message category 4; messages 8 and 9 follow other events and are not drawn. */
    int[] chanceTableB = {
            25, // 0: to the hospital
            50, // 1: draw two cards
            40, // 2: no rent for a round
            50, // 3: lose one energy
            10, // 4: pay 5000 gold
            30, // 5: two energy
            20, // 6: lose a bought plot
            60  // 7: 1000 gold
    };

    /** Card ids the store and card draws pick from. 19 has no effect and is left out. */
    int[] cardPool = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26,
            27, 28};

    /**
     * cardChances[card - 1]: weight on the human's turn, and on an AI's. An AI buys only cards
     * whose second weight is above 0, so cards it can only discard (17, 18, 25) get 0.
     */
    int[][] cardChances = {
            {60, 40}, {60, 40}, {60, 40}, {60, 40}, {60, 40}, {60, 40}, // 1 to 6: move 1 to 6
            {40, 30}, {40, 30}, {40, 30}, {40, 30}, {40, 30}, {40, 30}, // 7 to 12: move 7 to 12
            {20, 20}, // 13: move 15
            {30, 30}, // 14: road block
            {30, 30}, // 15: take a card
            {20, 25}, // 16: everyone gets the average gold
            {25, 0},  // 17: raise own building
            {25, 0},  // 18: lower a building
            {0, 0},   // 19: no effect
            {20, 25}, // 20: bar a player from cards, plots, homes and the store for three turns
            {15, 20}, // 21: send a player to the hospital
            {15, 15}, // 22: shuffle all hands
            {15, 20}, // 23: swap richest and poorest gold
            {20, 15}, // 24: swap places
            {25, 0},  // 25: stop a player, or rerun one's own tile
            {10, 10}, // 26: fill every hand
            {20, 15}, // 27: clear the road
            {20, 10}  // 28: not played; works from the hand when its holder goes to hospital
    };

    /** cardPrices[card - 1]: store price in gold. */
    int[] cardPrices = {
            300, 300, 300, 300, 300, 300, // 1 to 6
            500, 500, 500, 500, 500, 500, // 7 to 12
            800,  // 13
            600,  // 14
            800,  // 15
            1500, // 16
            1200, // 17
            1000, // 18
            0,    // 19
            1200, // 20
            1500, // 21
            600,  // 22
            2000, // 23
            800,  // 24
            700,  // 25
            1000, // 26
            500,  // 27
            800   // 28
    };

    /** Gold to build road building type 1 to 3 (index 0 to 2), and to raise it a floor. */
    int[] roadCosts = {500, 1000, 1500};

    /** roadPointTable[type][floor]: energy for building it (floor 0) and for each upgrade. */
    int[][] roadPointTable = {
            {1, 1, 2},
            {2, 2, 3},
            {3, 3, 4}
    };

    /** roadProduction[type]: rent by floor as in incomeTable; [0] is shown when choosing a building. */
    int[][] roadProduction = {
            {400, 1200, 2400},
            {700, 2100, 4200},
            {1000, 3000, 6000}
    };

    /** incomeTable[type][floor - 1]: rent per tile of the run; about the build cost at floor 1, x3 and x6 above. */
    int[][] incomeTable = {
            {400, 1200, 2400},
            {700, 2100, 4200},
            {1000, 3000, 6000}
    };

    /**
     * buildLayouts[style]: row 0 {home-origin tile id, 0}, rows 1 to 10 {home id, energy cost}.
     * Building the home in slot k sets effectFlags[k - 1]: 1 new buildings start a floor up, 2
     * double rent, 3 hand limit 20, 4 toll at the home stop, 5 larger store, 6 travel between
     * stops, 7 homes cost one energy less, 8 one-die rolls, 9 the others lose two energy, 10 the
     * style's bonus. A slot costs the same in every style.
     */
    int[][][] buildLayouts = {
            {{121, 0}, {122, 4}, {123, 5}, {124, 1}, {125, 3}, {126, 1}, {127, 2}, {128, 2}, {129, 2}, {130, 3},
                    {131, 4}},
            {{132, 0}, {133, 4}, {134, 5}, {135, 1}, {136, 3}, {137, 1}, {138, 2}, {139, 2}, {140, 2}, {141, 3},
                    {142, 4}},
            {{143, 0}, {144, 4}, {145, 5}, {146, 1}, {147, 3}, {148, 1}, {149, 2}, {150, 2}, {151, 2}, {152, 3},
                    {153, 4}},
            {{154, 0}, {155, 4}, {156, 5}, {157, 1}, {158, 3}, {159, 1}, {160, 2}, {161, 2}, {162, 2}, {163, 3},
                    {164, 4}}
    };

    /**
     * homeLevels[id - 121]: a home's level, its slot in its layout, which picks its text pair in
     * //HOME. Origins are never offered and have 0.
     */
    int[] homeLevels = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, // 121 to 131, style 0
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, // 132 to 142, style 1
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, // 143 to 153, style 2
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10  // 154 to 164, style 3
    };

    /**
     * homeOffsets[id - 121][style]: [2] column and [3] row of the home inside its owner's 4 x 5
     * home area, whose corner (0, 0) holds the origin; [0] and [1] are unused. Each style has its
     * own pattern, a slot sitting at the same place whichever style's home fills it: style 0 a
     * checkerboard, 1 a ring, 2 two full rows, 3 two middle columns and a side pair.
     */
    int[][][] homeOffsets = {
            {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, // 121 origin
            {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}, {0, 0, 1, 0}}, // 122
            {{0, 0, 3, 0}, {0, 0, 2, 0}, {0, 0, 1, 1}, {0, 0, 2, 0}}, // 123
            {{0, 0, 0, 1}, {0, 0, 3, 0}, {0, 0, 2, 1}, {0, 0, 1, 1}}, // 124
            {{0, 0, 2, 1}, {0, 0, 4, 0}, {0, 0, 3, 1}, {0, 0, 2, 1}}, // 125
            {{0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 1, 2}}, // 126
            {{0, 0, 1, 2}, {0, 0, 4, 2}, {0, 0, 0, 2}, {0, 0, 2, 2}}, // 127
            {{0, 0, 3, 2}, {0, 0, 4, 3}, {0, 0, 1, 2}, {0, 0, 1, 3}}, // 128
            {{0, 0, 0, 3}, {0, 0, 3, 3}, {0, 0, 2, 2}, {0, 0, 2, 3}}, // 129
            {{0, 0, 2, 3}, {0, 0, 2, 3}, {0, 0, 3, 2}, {0, 0, 4, 1}}, // 130
            {{0, 0, 4, 3}, {0, 0, 1, 3}, {0, 0, 4, 2}, {0, 0, 4, 2}}, // 131
            {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, // 132 origin
            {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}, {0, 0, 1, 0}}, // 133
            {{0, 0, 3, 0}, {0, 0, 2, 0}, {0, 0, 1, 1}, {0, 0, 2, 0}}, // 134
            {{0, 0, 0, 1}, {0, 0, 3, 0}, {0, 0, 2, 1}, {0, 0, 1, 1}}, // 135
            {{0, 0, 2, 1}, {0, 0, 4, 0}, {0, 0, 3, 1}, {0, 0, 2, 1}}, // 136
            {{0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 1, 2}}, // 137
            {{0, 0, 1, 2}, {0, 0, 4, 2}, {0, 0, 0, 2}, {0, 0, 2, 2}}, // 138
            {{0, 0, 3, 2}, {0, 0, 4, 3}, {0, 0, 1, 2}, {0, 0, 1, 3}}, // 139
            {{0, 0, 0, 3}, {0, 0, 3, 3}, {0, 0, 2, 2}, {0, 0, 2, 3}}, // 140
            {{0, 0, 2, 3}, {0, 0, 2, 3}, {0, 0, 3, 2}, {0, 0, 4, 1}}, // 141
            {{0, 0, 4, 3}, {0, 0, 1, 3}, {0, 0, 4, 2}, {0, 0, 4, 2}}, // 142
            {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, // 143 origin
            {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}, {0, 0, 1, 0}}, // 144
            {{0, 0, 3, 0}, {0, 0, 2, 0}, {0, 0, 1, 1}, {0, 0, 2, 0}}, // 145
            {{0, 0, 0, 1}, {0, 0, 3, 0}, {0, 0, 2, 1}, {0, 0, 1, 1}}, // 146
            {{0, 0, 2, 1}, {0, 0, 4, 0}, {0, 0, 3, 1}, {0, 0, 2, 1}}, // 147
            {{0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 1, 2}}, // 148
            {{0, 0, 1, 2}, {0, 0, 4, 2}, {0, 0, 0, 2}, {0, 0, 2, 2}}, // 149
            {{0, 0, 3, 2}, {0, 0, 4, 3}, {0, 0, 1, 2}, {0, 0, 1, 3}}, // 150
            {{0, 0, 0, 3}, {0, 0, 3, 3}, {0, 0, 2, 2}, {0, 0, 2, 3}}, // 151
            {{0, 0, 2, 3}, {0, 0, 2, 3}, {0, 0, 3, 2}, {0, 0, 4, 1}}, // 152
            {{0, 0, 4, 3}, {0, 0, 1, 3}, {0, 0, 4, 2}, {0, 0, 4, 2}}, // 153
            {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, // 154 origin
            {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}, {0, 0, 1, 0}}, // 155
            {{0, 0, 3, 0}, {0, 0, 2, 0}, {0, 0, 1, 1}, {0, 0, 2, 0}}, // 156
            {{0, 0, 0, 1}, {0, 0, 3, 0}, {0, 0, 2, 1}, {0, 0, 1, 1}}, // 157
            {{0, 0, 2, 1}, {0, 0, 4, 0}, {0, 0, 3, 1}, {0, 0, 2, 1}}, // 158
            {{0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 4, 1}, {0, 0, 1, 2}}, // 159
            {{0, 0, 1, 2}, {0, 0, 4, 2}, {0, 0, 0, 2}, {0, 0, 2, 2}}, // 160
            {{0, 0, 3, 2}, {0, 0, 4, 3}, {0, 0, 1, 2}, {0, 0, 1, 3}}, // 161
            {{0, 0, 0, 3}, {0, 0, 3, 3}, {0, 0, 2, 2}, {0, 0, 2, 3}}, // 162
            {{0, 0, 2, 3}, {0, 0, 2, 3}, {0, 0, 3, 2}, {0, 0, 4, 1}}, // 163
            {{0, 0, 4, 3}, {0, 0, 1, 3}, {0, 0, 4, 2}, {0, 0, 4, 2}} // 164
    };

    // ---- Map drawing ------------------------------------------------------------------------
    // Offsets from a cell's screen position, the top-left corner of its 32 x 16 diamond. Images
    // stand with their bottom edge on the diamond's bottom corner, centred across it.

    /** Characters 1 to 3, 24 x 32 frames, plus 256. */
    int[][] charDrawOffsets = {{260, 234}, {260, 234}, {260, 234}};

    /** Objects 101 and 102 (npc_101, npc_102, 24 x 32), plus 256. */
    int[][] npcDrawOffsets = {{260, 234}, {260, 234}};

    /**
     * Buildings 191 to 219, plus 256. Ids are 193 + 9 * (type - 1) + 3 * (floor - 1) + owner; all
     * are 32 wide and 20 + 4 * (type - 1) + 8 * (floor - 1) high.
     */
    int[][] buildingDrawOffsets = {
            {256, 248}, {256, 248}, // 191, 192: construction, 32 x 24
            {256, 252}, {256, 252}, {256, 252}, // 193 to 195: type 1, floor 1, 32 x 20
            {256, 244}, {256, 244}, {256, 244}, // 196 to 198: type 1, floor 2, 32 x 28
            {256, 236}, {256, 236}, {256, 236}, // 199 to 201: type 1, floor 3, 32 x 36
            {256, 248}, {256, 248}, {256, 248}, // 202 to 204: type 2, floor 1, 32 x 24
            {256, 240}, {256, 240}, {256, 240}, // 205 to 207: type 2, floor 2, 32 x 32
            {256, 232}, {256, 232}, {256, 232}, // 208 to 210: type 2, floor 3, 32 x 40
            {256, 244}, {256, 244}, {256, 244}, // 211 to 213: type 3, floor 1, 32 x 28
            {256, 236}, {256, 236}, {256, 236}, // 214 to 216: type 3, floor 2, 32 x 36
            {256, 228}, {256, 228}, {256, 228}  // 217 to 219: type 3, floor 3, 32 x 44
    };

    /**
     * Scenery 71 to 100 (view_N, 32 x 32), plus 256. The hospital, 74, is 64 x 48 and covers the
     * 2 x 2 cells from its own down to the next row and column.
     */
    int[][] viewDrawOffsets = {
            {256, 240}, {256, 240}, {256, 240}, {240, 240}, {256, 240}, // 71 to 75
            {256, 240}, {256, 240}, {256, 240}, {256, 240}, {256, 240}, // 76 to 80
            {256, 240}, {256, 240}, {256, 240}, {256, 240}, {256, 240}, // 81 to 85
            {256, 240}, {256, 240}, {256, 240}, {256, 240}, {256, 240}, // 86 to 90
            {256, 240}, {256, 240}, {256, 240}, {256, 240}, {256, 240}, // 91 to 95
            {256, 240}, {256, 240}, {256, 240}, {256, 240}, {256, 240}  // 96 to 100
    };

    /** The fire over a plot being lost (32 x 32), plus 256. */
    int[] fireDrawOffset = {256, 240};

    /** structureDrawOffsets[id - 121][style]: homes (32 x 32), no bias. */
    int[][][] structureDrawOffsets = {
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 121
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 122
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 123
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 124
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 125
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 126
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 127
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 128
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 129
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 130
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 131
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 132
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 133
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 134
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 135
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 136
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 137
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 138
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 139
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 140
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 141
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 142
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 143
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 144
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 145
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 146
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 147
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 148
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 149
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 150
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 151
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 152
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 153
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 154
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 155
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 156
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 157
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 158
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 159
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 160
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 161
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 162
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}}, // 163
            {{0, -16}, {0, -16}, {0, -16}, {0, -16}} // 164
    };

    // ---- Screen positions on 240 x 320 ------------------------------------------------------

    /** Highlight around a choice of the 120 x 40 sound prompt; the second choice is 55 px right. */
    int[] soundRectOffset = {8, 20};
    int[] soundRectSize = {50, 18};

    /** The "off" mark over the 80 x 16 menu word, from the word's corner. */
    int[] wordmOffset = {56, 0};

    /** X of the gold, hand and energy numbers in the 240 x 24 top bar. */
    int[] statOffsets = {30, 120, 200};

    /** Left edge of the action bar's five 40 px slots, right of the 48 px face at x -8. */
    int[] barX = {40};

    // Face 48 x 48 and end_w 96 x 32 stand side by side, centred across the screen.
    int[] gameOverFacePos = {48, 180};
    int[] gameOverEndPos = {96, 188};
    /** gameover, 200 x 64. */
    int[] gameOverPos = {20, 90};
    /** rainbow, 200 x 80. */
    int[] rainbowPos = {20, 50};
    int[] winFacePos = {48, 140};
    int[] winEndPos = {96, 148};
    /** win2 frames and win1, both 160 x 32. */
    int[] win2Pos = {40, 200};
    int[] winTextPos = {40, 200};
    int[] loseFacePos = {48, 136};
    int[] loseEndPos = {96, 144};

    /** Level-won panel: x of the other two players' faces, then of end_w frame 8. */
    int[] playerFaceX = {16, 72, 128};

    /** Status sheet, from the corner of each 224 x 80 board4 row: face, name and numbers. */
    int[] faceOffset = {8, 16};
    int[] nameOffset = {64, 6};
    /** Gold, energy, homes built, then buildings of type 1, 2 and 3. */
    int[][] numberOffsets = {{72, 28}, {168, 28}, {72, 46}, {72, 62}, {128, 62}, {184, 62}};

    /** Card rows inside board2 (stock) and board3 (hand), 212 x 64 each; five 40 x 56 cards. */
    int[] cardListOffset = {4, 4};
    int[] cardListOffset2 = {4, 4};
}
