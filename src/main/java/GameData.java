import javax.microedition.rms.RecordStore;

/**
 * Keeps the player's choices and the save slots in the MIDlet's record stores, so both survive a
 * restart. new GameData(canvas, stores, choices, kept, slots) takes the sizes of what is kept:
 * stores (2) is the number of record stores, "options" for the choices and "saves" for the slots;
 * choices (3) is the length of sel, the current choices (0 sound, 1 character, 2 home style);
 * kept (3) is the length of keptChoices, the choices kept in the "options" store; slots (3) is the
 * number of save slots, numbered from 0 as GameScreen's menuCursor counts them. The canvas is the
 * owner and is not needed here.
 *
 * "options" holds one record (id 1) with one byte per kept choice, written with the defaults on
 * the first start. "saves" holds one record per slot, slot n in record id n + 1, empty while the
 * slot holds no save.
 */
final class GameData {
	private static final String[] storeNames = { "options", "saves" };
	private static final int OPTIONS = 0;
	private static final int SAVES = 1;

	// The current choices: sel[0] sound (1 on, 0 off), sel[1] character, sel[2] home style.
	public int[] sel = null;
	// The kept choices; keptChoices[0] != 0 lets music play.
	public int[] keptChoices = null;
	// True when no choices were kept yet, so the logo screen asks about sound.
	public boolean askSound = false;

	private RecordStore[] stores = null;
	// Whether each slot holds a save, kept here so painting needs no store access.
	private boolean[] slotUsed = null;

	public GameData(GameCanvas canvas, int storeCount, int choiceCount, int keptCount,
			int slotCount) {
		stores = new RecordStore[storeCount];
		sel = new int[choiceCount];
		keptChoices = new int[keptCount];
		slotUsed = new boolean[slotCount];

		// Sound starts on until the player says otherwise.
		sel[0] = 1;
		keptChoices[0] = 1;
	}

	/**
	 * Reads the kept choices into keptChoices and sel and notes which slots hold a save. With no
	 * kept choices (or no usable store) the defaults stay and askSound is set.
	 */
	public synchronized void init() {
		askSound = true;
		try {
			RecordStore options = open(OPTIONS);
			if (options.getNumRecords() > 0) {
				byte[] data = options.getRecord(1);
				for (int i = 0; data != null && i < data.length && i < keptChoices.length; i++) {
					keptChoices[i] = data[i];
				}
				askSound = false;
			} else {
				// Keeps the defaults, so an answer left at sound on holds on later starts too.
				setOption(0, keptChoices[0]);
			}

			for (int i = 0; i < keptChoices.length && i < sel.length; i++) {
				sel[i] = keptChoices[i];
			}
		} catch (Exception e) {
			System.out.println("loadOption err:" + e.toString());
		}

		try {
			RecordStore saves = open(SAVES);
			for (int i = 0; i < slotUsed.length; i++) {
				slotUsed[i] = saves.getRecordSize(i + 1) > 0;
			}
		} catch (Exception e) {
			System.out.println("loadSlots err:" + e.toString());
		}
	}

	/**
	 * Keeps value as choice index: keptChoices[index] changes at once and the whole keptChoices
	 * array is written to the "options" record.
	 */
	public synchronized void setOption(int index, int value) {
		keptChoices[index] = value;
		try {
			byte[] data = new byte[keptChoices.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) keptChoices[i];
			}

			RecordStore options = open(OPTIONS);
			if (options.getNumRecords() == 0) {
				options.addRecord(data, 0, data.length);
			} else {
				options.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("saveOption err:" + e.toString());
		}
	}

	/**
	 * Replaces the contents of slot (0 to slots - 1) with data.
	 */
	public synchronized void saveData(int slot, byte[] data) {
		try {
			open(SAVES).setRecord(slot + 1, data, 0, data.length);
			slotUsed[slot] = data.length > 0;
		} catch (Exception e) {
			System.out.println("saveData err:" + slot + " " + e.toString());
		}
	}

	/**
	 * Returns the bytes kept in slot, or an empty array when the slot is empty or cannot be read.
	 */
	public synchronized byte[] loadData(int slot) {
		try {
			byte[] data = open(SAVES).getRecord(slot + 1);
			if (data != null) {
				return data;
			}
		} catch (Exception e) {
			System.out.println("loadData err:" + slot + " " + e.toString());
		}
		return new byte[0];
	}

	/**
	 * Whether slot holds a save, i.e. saveData has written a non-empty record to it.
	 */
	public boolean isSlotUsed(int slot) {
		return slot >= 0 && slot < slotUsed.length && slotUsed[slot];
	}

	/**
	 * Closes the open record stores. A later call that needs a store opens it again.
	 */
	public synchronized void close() {
		for (int i = 0; i < stores.length; i++) {
			if (stores[i] != null) {
				try {
					stores[i].closeRecordStore();
				} catch (Exception e) {
					System.out.println("closeStore err:" + e.toString());
				}
				stores[i] = null;
			}
		}
	}

	/**
	 * Opens store i on first use, creating it if needed. The saves store gets one empty record
	 * per slot, so slot n is always record id n + 1.
	 */
	private RecordStore open(int i) throws Exception {
		if (stores[i] == null) {
			stores[i] = RecordStore.openRecordStore(storeNames[i], true);
		}

		if (i == SAVES) {
			while (stores[i].getNextRecordID() <= slotUsed.length) {
				stores[i].addRecord(new byte[0], 0, 0);
			}
		}
		return stores[i];
	}
}
