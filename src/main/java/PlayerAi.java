/*
 * Holds one computer-controlled player's money, energy, card hand and timed card effects, and
 * makes its choices on its turn from the shared GameScreen and MapScreen. A timed effect lives in
 * two arrays: cardSlots holds up to five effect types, and cardCharges, indexed by type minus one,
 * holds the turns left. setStatus writes a slot, tickCards counts each slot down, and applyCards
 * acts on slots that have run out or are still running. playTurn picks a branch from its state
 * argument: finish the action, play a card, or buy cards. The two card-playing branches set
 * game.cardId, game.selectedPlayer or the game cursor before calling game.showMessage.
 */
import java.util.Vector;

public final class PlayerAi implements Drawable {
    GameScreen game;
    private MapScreen board;  //地图类实例
    public int playerIndex;  //gamescreen 玩家人数位置
    public int gold;  //玩家拥有金钱
    public int energy;  //能量
    public int[][] priceTiers = {
        {6000, 3},
        {8000, 4},
        {10000, 5}
    };
    /**
     * Integer card ids. addCard and drawCards stop adding once handLimit is reached.
     */
    public Vector hand;   //抽取卡片列表
    public int handLimit;  //卡片上限
    public int phase;
    public int nextState;  
    public int[] buildingCounts;
    public Vector ownedPlots;
    /**
     * 0 means an empty slot, and 1..11 is an effect type whose counter is cardCharges[type - 1];
     * two slots with the same type share one counter.
     */
    public int[] cardSlots;
    public int[] cardCharges;
    /**
     * Each entry is {type - 1, turns left}, rebuilt from the slots by rebuildActiveList and
     * tickCards.
     */
    public Vector activeCards;
    public int oneStepMoves;
    public int rank;
    public int level;
    public int passCount;
    int homeStyle;
    public Vector homeOptions;
    /**
     * Index 6 lowers the energy cost checked in pickHome by one.
     */
    public boolean[] effectFlags;

    public boolean hospitalCardUsed;  //手牌中有28号卡并已使用


    public PlayerAi(GameScreen game, int pIdx) {
        this.hand = new Vector();
        this.handLimit = 12;
        this.buildingCounts = new int[3];
        this.ownedPlots = new Vector();
        this.cardSlots = new int[5];
        this.cardCharges = new int[11];
        this.activeCards = new Vector();
        this.oneStepMoves = 0;
        this.homeStyle = -1;
        this.effectFlags = new boolean[10];
        this.hospitalCardUsed = false;
        this.game = game;
        this.board = this.game.board;
        this.playerIndex = pIdx;
    }

    /**
     * homeOptions is not set in the constructor and must be assigned before this or pickHome runs.
     */
    public final int homesBuilt() {
        // For example, with 7 options still listed this returns 3.
        return 10 - this.homeOptions.size();
    }

    /**
     * Energy is clamped at zero: with energy 3, spend(5) leaves 0 rather than -2.
     */
    public final void spend(int amount) {
        this.energy -= amount;
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    public final void resetCards() {
        for (int i = 0; i < this.cardSlots.length; ++i) {
            this.cardSlots[i] = 0;
        }
        for (int i = 0; i < this.cardCharges.length; ++i) {
            this.cardCharges[i] = 0;
        }
        this.activeCards.removeAllElements();
    }

    /**
     * slot must be 0..4 and type 1..11, or the array write throws. The catch then swallows it,
     * leaving the effects of the switch already applied.
     */
    public final void setStatus(int slot, int type, int turns) {
        try {
            switch (type) {
                case 1:
                    int i = 0;
                    // findHandCard returns the card id, 28 here, so removeCard below can remove it
                    // by value.
                    this.hospitalCardUsed = ((i = findHandCard(new int[] { 28 })) != -1);
                    if (this.hospitalCardUsed) {
                        removeCard(i);
                        // Only a player sent on its own turn gains or pays on entry.
                        if (this.playerIndex == this.game.currentPlayer) {
                            this.gold += 500;
                        }
                    } else if (this.playerIndex == this.game.currentPlayer) {
                        this.game.applyTransferAmount(400);
                    }
                    this.phase = 3;
                    this.oneStepMoves = 0;
                    // This runs before the slot is written below, so for type 1 the new card
                    // becomes the only active one.
                    resetCards();
                    break;

                case 10:
                    this.oneStepMoves = 0;
                    this.phase = 1;
                    break;
            }

            // The old type's counter is cleared first. For example, if slot 2 held type 2 and
            // setStatus(2, 5, 3) runs, cardCharges[1] becomes 0, slot 2 becomes 5 and
            // cardCharges[4] becomes 3.
            if (this.cardSlots[slot] != 0) {
                this.cardCharges[this.cardSlots[slot] - 1] = 0;
            }
            this.cardSlots[slot] = type;
            this.cardCharges[type - 1] = turns;
            rebuildActiveList();
        } catch (Exception ex) {}
    }

    //更新卡片激活列表
    public final void rebuildActiveList() {
        this.activeCards.removeAllElements();
        for (int i = 0; i < this.cardSlots.length; ++i) {
            if (this.cardSlots[i] > 0) {
                // Type 1 maps to entry type 0, so the list stores zero-based types.
                this.activeCards.addElement(new int[] { this.cardSlots[i] - 1, this.cardCharges[this.cardSlots[i] - 1] });
            }
        }
    }
    //应用卡片
    public final void applyCards() {
        for (int i = 0; i < this.cardSlots.length; ++i) {
            if (this.cardSlots[i] > 0) {
                // A slot whose counter has reached zero is resolved here and then emptied, since
                // tickCards only counts down and never clears slots.
                if (this.cardCharges[this.cardSlots[i] - 1] <= 0) {
                    switch (this.cardSlots[i]) {
                        case 1: {
                            //卡片1效果结束: 当前玩家回到起始格
                            // Both the active player and this player return to phase 0.
                            game.activePlayer.phase = 0;
                            game.activePlayer.nextState = -1;
                            try {
                                // The mark at the old cell on layer 1 is cleared before the
                                // current player's position is moved to spawnPos and the view is
                                // set there.
                                board.tileLayers[1][board.cellX][board.cellY] = 0;
                                board.charPos[game.currentPlayer][0] = board.cellX = board.spawnPos[0];
                                board.charPos[game.currentPlayer][1] = board.cellY = board.spawnPos[1];
                                board.setPosition(board.cellX, board.cellY);
                            } catch (Exception ex) {}
                            this.hospitalCardUsed = false;
                            this.phase = 0;
                            break;
                        }
                    }

                    this.cardSlots[i] = 0;
                } else {
                    switch (this.cardSlots[i]) {
                        case 1:
                            if (this.hospitalCardUsed) {
                                this.game.showMessage(6, 22);
                            } else {
                                this.game.showMessage(0, 5);
                            }
                            break;

                        case 3:
                            // A running type 3 effect zeroes the remaining steps and marks the
                            // board ready, which makes nextState 7 below.
                            this.board.stepsLeft = 0;
                            this.board.isReady = true;
                            break;
                    }
                }
            }
        }

        if (this.board.isReady) {
            this.nextState = 7;
        } else {
            this.nextState = 0;
        }
    }

    public final void tickCards() {
        this.activeCards.removeAllElements();
        for (int i = 0; i < this.cardSlots.length; ++i) {
            if (this.cardSlots[i] > 0) {
                // If two slots hold the same type, its shared counter drops twice per call.
                --this.cardCharges[this.cardSlots[i] - 1];
                if (this.cardCharges[this.cardSlots[i] - 1] > 0) {
                    this.activeCards.addElement(new int[] { this.cardSlots[i] - 1, this.cardCharges[this.cardSlots[i] - 1] });
                }
            }
        }
    }

    //玩家AI行动规则  参数: 1正常 2使用卡片 3购买卡片
    public final void playTurn(int state) {
        try {
            switch (state) {
                case 1: //正常
                    game.finishAction();
                    return;
                case 3: //购买卡片
                    // Buying happens only with more than 2000 gold and at least three free hand
                    // places; with limit 12 the hand may hold at most 9 cards.
                    if (this.gold <= 2000 || this.hand.size() > this.handLimit - 3) {
                        return;
                    }

                    // With 4 cards and limit 12 this is a roll in 2..8; a roll of 7 or 8 becomes
                    // 5, while 6 stays 6.
                    int buyNum = game.randomInRange(2, this.handLimit - this.hand.size());
                    if (buyNum > 6) {
                        buyNum = 5;
                    }
                    System.out.println("==================   AI buyCard: buyNum=" + buyNum);
                    int bought = 0;
                    int price = 0;
                    boolean duplicate = false;
                    int[] boughtIds = new int[buyNum];
                    int card = 0;
                    while (bought < buyNum) {
                        duplicate = false;
                        // randomCardText(1) sets game.cardId, which is read as the candidate card.
                        game.randomCardText(1);
                        card = game.cardId;
                        for (int c = 0; c < buyNum; c++) {
                            // boughtIds starts as zeros and card ids start at 1, so empty
                            // entries never match. Cards 14 and 21 may be bought more than once.
                            if (card == boughtIds[c] && card != 14 && card != 21) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            //前两张必买, 之后只买有几率且买得起的卡
                            if (bought < 2 ||
                                (0 < cardChances[card - 1][1] && this.gold > cardPrices[card - 1])) {
                                price = cardPrices[card - 1];
                                System.out.println("AI buyCard ok~~~~~~~~~~~~~~~~~~~~~~~: c_id=" + card);
                                // The price goes to game.applyTransferAmount, and buying stops as
                                // soon as gold falls to 1000 or less.
                                game.applyTransferAmount(price);
                                boughtIds[bought] = card;
                                addCard(card);
                                bought++;
                                if (this.gold <= 1000) {
                                    return;
                                }
                            }
                        }
                    }
                    break;

                case 2: //使用卡片
                    try {
                        int goldCard = 0;
                        int maxGold = 0;
                        int[] goldCards = {16, 23};
                        // With under 2000 gold, a held card 16 or 23 is played only when some
                        // other player has the most gold.
                        if (this.gold < 2000 && (goldCard = findHandCard(goldCards)) != -1)
                        {

                            int richest = -1;
                            for (int i = 0; i < this.game.players.length; ++i) {
                                // The comparison is strict and starts from 0, so players with 0
                                // gold are never picked. If all have 0, richest stays -1, which
                                // differs from playerIndex, so the card is still played.
                                if (maxGold < this.game.players[i].gold) //领先
                                {
                                    richest = i;
                                    maxGold = this.game.players[i].gold;
                                }
                            }

                            if (richest != this.playerIndex) //不是自己金钱最多
                            {
                                this.game.cardId = goldCard;
                                this.game.showMessage(6, 0);
                            } else {
                                // Kept: the turn goes on to the dice, as when no card is played.
                                this.game.actionCounter++;
                            }
                            return;
                        }

                        int chosen = 0;
                        int handIndex = -1;
                        if (this.hand.size() > 0) {
                            final int[] useCardList = {21, 20, 14, 15, 22, 23, 26, 27};
                            // chosen walks the list of preferred ids; when one is in the hand the
                            // loop stops with chosen at its list position, which is then swapped
                            // for the id.
                            while (handIndex == -1 && chosen < useCardList.length &&
                                   (handIndex = this.hand.indexOf(new Integer(useCardList[chosen]))) == -1) {
                                ++chosen;
                            }
                            if (handIndex != -1) {
                                chosen = useCardList[chosen];
                            } else {
                                // When no preferred card is held, a random card from the hand is
                                // chosen.
                                chosen = ((Integer)this.hand.elementAt(game.randomInRange(0, hand.size() - 1)));
                            }
                            System.out.println("AI useCard_id:" + chosen);
                            switch (chosen) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 22:
                                case 26:
                                case 27:
                                    this.game.cardId = chosen;
                                    this.game.showMessage(6, 0);
                                    return;

                                // Card 14 is played only if findBarrierPos has put a cell in the
                                // game cursor; otherwise the turn moves on without it.
                                case 14:
                                    if (findBarrierPos())
                                    {
                                        this.game.cardId = chosen;
                                        this.game.showMessage(6, 0);
                                        return;
                                    }
                                    this.game.actionCounter++;
                                    this.nextState = 4;
                                    return;

                                case 15:
                                case 20:
                                case 21:
                                case 24:
                                    this.game.cardId = chosen;
                                    // These cards need an opponent; -1 from chooseCardTarget skips
                                    // the card and moves on.
                                    this.game.selectedPlayer = chooseCardTarget();
                                    if (this.game.selectedPlayer == -1) { //没有可选目标
                                        this.game.actionCounter++;
                                        this.nextState = 4;
                                        return;
                                    }
                                    this.game.showMessage(6, 1);
                                    return;

                                case 17:
                                case 18:
                                default:
                                    // Any other card is removed from the hand without being
                                    // played.
                                    hand.removeElement(new Integer(chosen));
                                    this.game.actionCounter++;
                                    this.nextState = 4;
                                    return;

                            }
                        }
                        // Reached with an empty hand; the same fallback runs on any exception, so
                        // the turn always moves on with nextState 4.
                        this.game.actionCounter++;
                        this.nextState = 4;
                        return;
                    } catch (Exception ex) {
                        this.game.actionCounter++;
                        this.nextState = 4;
                        return;
                    }
            }

        } catch (Exception e) {
            System.out.println("AI err:" + e.toString());
        }
    }

    private int findHandCard(int[] cardList) { //返回手牌中第一张指定卡的id, 没有则返回-1
        int i = 0;
        int card = -1;
        // For example, hand [23, 5] and list {16, 23}: 16 is not found, i becomes 1, 23 is found,
        // and 23 is returned.
        while (card == -1 && i < cardList.length &&
               (card = this.hand.indexOf(new Integer(cardList[i]))) == -1) {
            i++;
        }

        if (card != -1) {
            card = cardList[i];
        }
        return card;
    }
    /**
     * Searches up to three cells and, on success, stores the chosen cell in game.cursorMapX and
     * cursorMapY. Any exception gives false.
     */
    private boolean findBarrierPos() {

        System.out.println("------------findBarrierPos:");
        int[] newPos;
        try {
            final int px = this.board.cellX;
            final int py = this.board.cellY;
            //手牌不多于2张且金钱充足时, 在前方三格内寻找可放置的格子
            if (hand.size() <= 2 && gold >= 1500) {
                newPos = board.nextCell(px, py);
                for (int cc = 1; cc <= 3; cc++) {
                    // The cell must be of kind 3 on layer 0 and have nothing on layer 1.
                    if (board.tileLayers[0][newPos[0]][newPos[1]] == 3 &&
                        board.tileLayers[1][newPos[0]][newPos[1]] == 0) {
                        this.game.cursorMapX = newPos[0];
                        this.game.cursorMapY = newPos[1];
                        return true;
                    }
                    newPos = board.nextCell(newPos[0], newPos[1]);
                }
            }
            //前10回合: 在前方三格内寻找无主建筑
            if (this.game.roundNumber <= 10) {
                newPos = board.nextCell(px, py);
                for (int cc = 1; cc <= 3; cc++) {
                    final BuildInfo b = board.getBuildAt(newPos);
                    if (b.isBuilding && b.buKind == -1 && board.tileLayers[1][newPos[0]][newPos[1]] == 0) {
                        this.game.cursorMapX = newPos[0];
                        this.game.cursorMapY = newPos[1];
                        return true;
                    }
                    newPos = board.nextCell(newPos[0], newPos[1]);
                }
                // In the first 10 rounds the backward search below is never reached.
                return false;
            }
            //否则在后方三格内寻找自己的建筑
            newPos = board.getPrevRoad(px, py);
            for (int cc = 1; cc <= 3; cc++) {
                final BuildInfo b = board.getBuildAt(newPos);
                if (b.isBuilding && b.buKind == this.playerIndex &&
                    board.tileLayers[1][newPos[0]][newPos[1]] == 0) {
                    this.game.cursorMapX = newPos[0];
                    this.game.cursorMapY = newPos[1];
                    return true;
                }
                newPos = board.getPrevRoad(newPos[0], newPos[1]);
            }
            return false;
        } catch (Exception ex1) {}
        return false;
    }
    /**
     * Returns an index into homeOptions, or -1 when none is affordable or the list is empty.
     */
    public final int pickHome() {
        int i = -1;
        if (this.homeOptions.size() == 0) {
            return -1;
        }

        // Starting from a random index and stepping before each check gives each option exactly
        // one check, in wrapped order; with 3 options and a roll of 1 the order is 2, 0, 1.
        int pick = this.game.randomInRange(0, this.homeOptions.size() - 1);
        int n = 0;

        while (n < this.homeOptions.size()) {
            ++pick;
            pick %= this.homeOptions.size();
            final int[] t = (int[]) this.homeOptions.elementAt(pick);
            // t[1] is the energy cost; with effectFlags[6] set, energy equal to cost minus one is
            // enough.
            if (this.energy >= t[1] - (this.effectFlags[6] ? 1 : 0)) {
                i = pick;
                break;
            }
            n++;
        }

        return i;
    }

    private int chooseCardTarget() {
        int richest = -1;
        int maxGold = 0;
        int unavailable = 0;
        // Counts opponents whose phase is above 1; if two or more are unavailable, no target is
        // returned.
        for (int i = 0; i < this.game.players.length; i++) {
            if (i != this.playerIndex && this.game.players[i].phase > 1) {
                unavailable++;
            }
        }

        int chance = 0;
        if (unavailable >= 2) {
            System.out.println("no one can use card:");
            return -1;
        }

        if ((this.game.cardId == 15) || (this.game.cardId == 20) || (this.game.cardId == 21)) {
            //优先选择金钱最多的玩家
            for (int i = 0; i < this.game.players.length; i++) {
                // Only opponents with phase 1 or less and more than 0 gold can be picked as
                // richest.
                if (i != this.playerIndex && this.game.players[i].phase <= 1 &&
                    maxGold < this.game.players[i].gold) {
                    richest = i;
                    maxGold = this.game.players[i].gold;
                }
            }

            // The richest available opponent is taken on a roll of 1..5 out of 10, so half the
            // time, unless they are state.sel[1].
            if ((richest != -1) && (richest != this.game.state.sel[1])) {
                chance = this.game.randomInRange(1, 10);
                if (chance < 6) {
                    return richest;
                }
            }
            // Otherwise falls back to state.sel[1] if that player's phase is 1 or less.
            if (this.game.players[this.game.state.sel[1]].phase <= 1) {
                return this.game.state.sel[1];
            } else {
                return -1;
            }
        } else {
            chance = this.game.randomInRange(1, 100);
            // The threshold grows with game.level: at level 2 it is 60, so rolls 1..59 choose
            // state.sel[1] when available.
            if (chance < 40 + this.game.level * 10) {
                if (this.game.players[this.game.state.sel[1]].phase <= 1) {
                    return this.game.state.sel[1];
                }
            }

            // Only players 0..2 are checked. The first one that is neither this player nor
            // state.sel[1] decides the result, and state.sel[1] is returned even if its phase
            // is above 1.
            for (int i = 0; i < 3; i++) {
                if (i != this.playerIndex && i != this.game.state.sel[1]) {
                    if (this.game.players[i].phase <= 1) {
                        return i;
                    } else {
                        return this.game.state.sel[1];
                    }
                }
            }
            return this.game.state.sel[1];
        }
    }
    public final void drawCards(int cardNum) { //抽取卡片
        int i = 0;
        while (i < cardNum) {
            // Stops with a message once the hand is full, so fewer than cardNum cards may be
            // added.
            if (this.hand.size() >= this.handLimit) {
                this.game.showMessage(1, 2);
                return;
            }

            int j = 0;
            int cardType;
            //按几率抽卡, 最多重抽5次
            do {
                ++j;
                // A drawn card is kept when a 1..100 roll is below its chance, column 0 if this is
                // the current player and 1 otherwise. After six draws the last one is kept
                // whatever the roll.
                cardType = cardPool[this.game.randomInRange(0, cardPool.length - 1)];
            } while (game.randomInRange(1, 100) >=
                     cardChances[cardType - 1][(this.playerIndex == this.game.currentPlayer) ? 0 : 1] &&
                     j <= 5);
            this.hand.addElement(new Integer(cardType));
            ++i;
        }
    }
    public final void addCard(int cardType) { //加入手牌
        if (this.hand.size() >= this.handLimit) {
            return;
        }
        // A full hand makes this a silent no-op.
        this.hand.addElement(new Integer(cardType));
    }

    public final void discardRandom(int cardCount) {
        for (int i = 0; i < cardCount; ++i) {
            // Stops early when the hand empties, so asking for more cards than are held is
            // allowed.
            if (this.hand.size() < 1) {
                break;
            }
            this.hand.removeElementAt(this.game.randomInRange(0, this.hand.size() - 1));
        }
    }

    public final void removeCard(int cardType) { //从手牌删除一张
        try {
            // Removes the first matching id by value, not by index; nothing happens if the card is
            // not held.
            this.hand.removeElement(new Integer(cardType));
            if (this.game.isPlayerTurn) {
                // The card image is unloaded only while game.isPlayerTurn is set.
                GameScreen.unloadImages(new String[] { "card_" + cardType });
            }
        } catch (Exception ex) {}
    }

    public final void resetBoard() {
        try {
            this.phase = 4;
            this.resetCards();
            for (int i = 0; i < this.ownedPlots.size(); ++i) {
                final int[] location = (int[]) this.ownedPlots.elementAt(i);
                // Each owned plot gets tile kind 21 on layer 0, and its layer 1 is cleared.
                this.board.tileLayers[0][location[0]][location[1]] = 21;
                this.board.tileLayers[1][location[0]][location[1]] = 0;
            }
            this.ownedPlots.removeAllElements();
            this.buildingCounts = new int[3];
            // Clears a 4 by 5 block on layer 1 starting at this player's buildingOffset.
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.board.tileLayers[1][this.board.buildingOffset[this.playerIndex][0] + i][this.board.buildingOffset[this
                            .playerIndex][1] + j] = 0;
                }
            }
            this.effectFlags = new boolean[10];
            this.gold = 0;
            this.energy = 0;
        } catch (Exception ex) {}
    }
}
