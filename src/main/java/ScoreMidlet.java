/*
 * Keeps a five-entry high-score table, a key/value settings map and an expiry timestamp in the
 * device record stores, and looks up localized strings and packed resources bundled with the
 * application. initStorage runs the expiry and storage check through shouldContinue, then
 * loadSettings, which builds the name dialog, loads the scores and migrates old-format settings.
 * recordScore blocks on showNameDialog until commandAction sets dialogResult, then inserts the
 * score and rewrites the score record. getText pages strings from a locale file into a circular
 * cache. openResourceEntry and loadResource read entries from one packed file through the shared
 * static dataLength and resourceFlags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreMidlet extends MIDlet implements CommandListener {

	public String playerName;

	public int entryCount;

	public String[] entryNames;

	public int[] entryScores;

	private String scoreStoreName;

	private String dataStoreName;

	private String flagStoreName;

	protected RaceScreen view;

	protected Display display;

	boolean saveFailed;

	protected Command exitCommand;

	private Hashtable settingsMap = new Hashtable();

	public boolean enabledFlag;

	public boolean hiddenFlag;

	public boolean resetFlag;

	String localeIniPath;

	String locale;

	int cacheCapacity;

	int pageSize;

	String[] cachedValues;

	short[] cachedKeys;

	int cachedCount;

	int cacheNext;

	static String resourcePath;

	static int dataLength;

	static int resourceFlags;

	static long randomSeed;

	public Command saveCommand;

	public Command cancelCommand;

	public Command backCommand;

	public TextBox nameInput;

	private volatile int dialogResult;

	protected RaceScreen engine = null;

	static {
		System.gc();
		randomSeed = System.currentTimeMillis();
	}

	/**
	 * Also allocates the arrays loadEntries and insertEntry write into, so it must run before
	 * either; buildNameInput does this before loadSettings reads the scores.
	 */
	public final void resetEntries() {
		this.playerName = "";
		this.entryNames = new String[5];
		this.entryScores = new int[5];
		this.entryCount = 0;
	}

	/**
	 * Stops at the first strictly lower score, so ties go below existing entries: with scores 90,
	 * 80, 80 a new 80 gets index 3, and a result of 5 means the table is full and the score is too
	 * low.
	 */
	final int findInsertIndex(int _score) {
		int _j = 0;
		while (_j < this.entryCount) {
			if (_score > this.entryScores[_j]) {
				break;
			}
			++_j;
		}
		return _j;
	}

	public final int submitScore(int _score) {
		// The name is asked for only when the score would make the table.
		if (findInsertIndex(_score) < 5) {
			recordScore(_score);
		}
		return 3;
	}

	public final boolean recordScore(int _score) {
		// Back in the dialog abandons the entry without touching the table or the stored record.
		if (!showNameDialog(null)) {
			return false;
		}
		insertEntry(_score, this.playerName);
		saveHighScores(toBytes());
		return true;
	}

	public final String trimName(String _name) {
		// The twelve-character limit matches the capacity given to the name TextBox.
		String _trimmed = _name.replace('\n', ' ');
		if (_trimmed.length() > 12) {
			_trimmed = _trimmed.substring(0, 12);
		}
		return _trimmed;
	}

	public final boolean insertEntry(int _score, String _name) {
		int _j = findInsertIndex(_score);
		if (_j == 5) {
			return false;
		}
		// When the table is full the count stays at 5 and the shift loop overwrites the last
		// entry, so the lowest score drops out.
		if (this.entryCount < 5) {
			++this.entryCount;
		}
		// Shifts entries down from the end so each moves before its old slot is overwritten;
		// inserting at 1 into 90, 80, 70 gives 90, new, 80, 70.
		int _k = this.entryCount - 1;
		while (_k > _j) {
			this.entryNames[_k] = this.entryNames[_k - 1];
			this.entryScores[_k] = this.entryScores[_k - 1];
			--_k;
		}
		this.entryScores[_j] = _score;
		this.entryNames[_j] = _name;
		return true;
	}

	/**
	 * Reads the layout written by toBytes: count, then name and score pairs, then the last player
	 * name. Any read error, including a count above 5, resets the whole table rather than keeping
	 * part of it.
	 */
	public final void loadEntries(DataInputStream _source) {
		try {
			if (_source != null) {
				this.entryCount = _source.readInt();
				int _j = 0;
				while (_j < this.entryCount) {
					this.entryNames[_j] = _source.readUTF();
					this.entryScores[_j] = _source.readInt();
					++_j;
				}
				this.playerName = _source.readUTF();
			}
		} catch (Exception _err) {
			resetEntries();
		}
	}

	/**
	 * Returns null on a write error, which writeRecord then cannot store.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
			DataOutputStream _output = new DataOutputStream(_buffer);
			_output.writeInt(this.entryCount);
			int _j = 0;
			while (_j < this.entryCount) {
				_output.writeUTF(this.entryNames[_j]);
				_output.writeInt(this.entryScores[_j]);
				++_j;
			}
			_output.writeUTF(this.playerName != null ? this.playerName : "");
			return _buffer.toByteArray();
		} catch (Exception _err) {
		}
		return null;
	}

	public static final String buildResourcePath(int _resId, String _ext) {
		StringBuffer _path = new StringBuffer();
		// The id is written in upper-case hex, so id 255 gives "/_FF." followed by the extension.
		_path.append("/_").append(Integer.toHexString(_resId).toUpperCase()).append(".").append(_ext);
		return _path.toString();
	}

	final String resourceExists(String _path) {
		if (getClass().getResourceAsStream(_path) != null) {
			return _path;
		}
		return null;
	}

	/**
	 * Tries the full lower-cased locale, then its first two characters, then the default file; for
	 * "en-us" that is "/sr_en-us.ini", "/sr_en.ini" and "/sr.ini". If none exists the path stays
	 * null and getText repeats this search on its next call.
	 */
	final void chooseLocaleFile() {
		this.locale = System.getProperty("microedition.locale");
		if (this.locale == null) {
			this.locale = "";
		}
		this.locale = this.locale.toLowerCase();
		this.localeIniPath = resourceExists("/sr_" + this.locale + ".ini");
		if (this.localeIniPath != null) {
			return;
		}
		if (this.locale.length() > 2) {
			this.localeIniPath = resourceExists("/sr_" + this.locale.substring(0, 2) + ".ini");
			if (this.localeIniPath != null) {
				return;
			}
		}
		this.localeIniPath = resourceExists("/sr.ini");
		if (this.localeIniPath != null) {
			return;
		}
	}

	/**
	 * Slots with key -1 are empty; cachedCount grows to the capacity and cacheNext wraps, making
	 * the arrays a ring that overwrites its oldest entries.
	 */
	public final void initCache(int _capacity, int _pageSize) {
		this.cacheCapacity = _capacity;
		this.pageSize = _pageSize;
		this.cachedValues = new String[_capacity];
		this.cachedKeys = new short[_capacity];
		int _j = 0;
		while (_j < this.cachedKeys.length) {
			this.cachedKeys[_j] = -1;
			++_j;
		}
		this.cacheNext = 0;
		this.cachedCount = 0;
	}

	public final String getText(int _id) {
		if (this.localeIniPath == null) {
			initCache(50, 25);
			chooseLocaleFile();
		}
		int _startSlot;
		// Only the most recently loaded page is searched, starting pageSize slots behind
		// cacheNext; with capacity 50, page 25 and cacheNext 10 on a full ring, the search starts
		// at slot 35.
		if (this.cachedCount == this.cacheCapacity) {
			_startSlot = (this.cacheNext + this.cacheCapacity - this.pageSize) % this.cacheCapacity;
		} else {
			_startSlot = Math.max(0, this.cacheNext - this.pageSize);
		}
		int _i = _startSlot;
		int _j = 0;
		while (_j < this.cachedCount) {
			if (this.cachedKeys[_i] == _id) {
				return this.cachedValues[_i];
			}
			++_i;
			if (_i >= this.cacheCapacity) {
				_i = 0;
			}
			++_j;
		}
		try {
			DataInputStream _in = new DataInputStream(getClass().getResourceAsStream(this.localeIniPath));
			int _count = _in.readInt();
			int _bytesRead = 4;
			int _k = 0;
			String _language;
			int _offset;
			// locale table: language prefix and offset of its string block
			do {
				_language = _in.readUTF();
				_offset = _in.readInt();
				// Counts the bytes consumed so far so the skip below lands on the block offset,
				// which is measured from the start of the file; the two bytes are the UTF length
				// prefix.
				_bytesRead += 4 + _language.length() + 2;
				++_k;
			} while (_k < _count && !this.locale.startsWith(_language));
			_in.skip(_offset - _bytesRead);
			_count = _in.readInt();
			_in.readInt();
			// Loads the whole page around the id, so id 37 with page size 25 caches ids 25 to 49
			// and later lookups in that range need no file read.
			int _start = _id / this.pageSize * this.pageSize;
			int _end = _start + this.pageSize - 1;
			int _match = -1;
			_j = 0;
			while (_j < _count) {
				int _currentId = _in.readInt();
				// Ids are expected in ascending order, so reading ends once past the page.
				if (_currentId > _end) {
					break;
				}
				String _value = _in.readUTF();
				if (_currentId >= _start) {
					this.cachedValues[this.cacheNext] = _value;
					this.cachedKeys[this.cacheNext] = (short) _currentId;
					if (_currentId == _id) {
						_match = this.cacheNext;
					}
					++this.cacheNext;
					if (this.cachedCount < this.cacheCapacity) {
						++this.cachedCount;
					}
					if (this.cacheNext == this.cacheCapacity) {
						this.cacheNext = 0;
					}
				}
				++_j;
			}
			_in.close();
			if (_match != -1) {
				return this.cachedValues[_match];
			}
		} catch (Exception _err) {
			return null;
		}
		return null;
	}

	/**
	 * Returns false when shouldContinue has put up a blocking message; settings are loaded only
	 * while entryNames is still null, so repeated calls do not reload them.
	 */
	public final boolean initStorage() {
		if (!shouldContinue()) {
			return false;
		}
		setResourcePath("/res.raw");
		this.scoreStoreName = "RSHS7";
		this.dataStoreName = "RSAD8";
		this.flagStoreName = "RSAD9";
		if (this.entryNames == null) {
			loadSettings();
		}
		return true;
	}

	public final void putString(String _key, String _val, boolean _persist) {
		putBytes(_key, _val == null ? null : _val.getBytes(), _persist);
	}

	public final String getString(String _key) {
		byte[] _data = (byte[]) this.settingsMap.get(_key);
		if (_data == null) {
			return null;
		}
		return new String(_data);
	}

	/**
	 * A null value deletes the key; passing persist as false lets several changes be written later
	 * with a single flushSettings.
	 */
	private void putBytes(String _key, byte[] _val, boolean _persist) {
		if (_val == null) {
			this.settingsMap.remove(_key);
		} else {
			this.settingsMap.put(_key, _val);
		}
		if (_persist) {
			flushSettings();
		}
	}

	public final byte[] readFirstRecord(String _name) {
		// Record store names are limited to 32 characters, so longer keys are cut to fit.
		if (_name.length() > 32) {
			_name = _name.substring(0, 32);
		}
		RecordStore _store = null;
		try {
			_store = RecordStore.openRecordStore(_name, false);
			RecordEnumeration _enum = _store.enumerateRecords(null, null, false);
			// Returns only the first record, because writeRecord keeps each store to one record;
			// an empty or missing store gives null.
			if (_enum.hasNextElement()) {
				byte[] _rec = _enum.nextRecord();
				_enum.destroy();
				_store.closeRecordStore();
				return _rec;
			}
			_enum.destroy();
			_store.closeRecordStore();
		} catch (Exception _x) {
			try {
				if (_store != null) {
					_store.closeRecordStore();
				}
			} catch (RecordStoreException _y) {
			}
		}
		return null;
	}

	public final DataInputStream openRecordStream(String _key) {
		byte[] _data = readFirstRecord(_key);
		if (_data != null) {
			return new DataInputStream(new ByteArrayInputStream(_data));
		}
		return null;
	}

	protected final void loadSettings() {
		buildNameInput();
		loadEntries(openRecordStream(this.scoreStoreName));
		try {
			// without the flag record the settings are in the older string format
			boolean _hasFlag = openRecordStream(this.flagStoreName) != null;
			// The new format stores each value as a length and raw bytes, the old one as a UTF
			// string.
			DataInputStream _in = openRecordStream(this.dataStoreName);
			if (_in != null) {
				int _count = _in.readInt();
				int _index = 0;
				while (_index < _count) {
					_index++;
					String _key = _in.readUTF();
					if (_hasFlag) {
						int _length = _in.readInt();
						byte[] _data = new byte[_length];
						_in.readFully(_data, 0, _length);
						this.settingsMap.put(_key, _data);
					} else {
						this.settingsMap.put(_key, _in.readUTF().getBytes());
					}
				}
			}
			if (!_hasFlag) {
				// After reading the older format, the settings are saved in the new format and the
				// flag is written, so the next start reads them in the new format.
				flushSettings();
				writeRecord(this.flagStoreName, new byte[] { 1 });
			}
		} catch (Exception _x) {
		}
	}

	public final void saveHighScores(byte[] _src) {
		writeRecord(this.scoreStoreName, _src);
	}

	/**
	 * Adds the new record before deleting the old one, so a failed add leaves the previous data in
	 * place. The outcome is kept in saveFailed, which shouldContinue reads.
	 */
	public final void writeRecord(String _name, byte[] _data) {
		if (_name.length() > 32) {
			_name = _name.substring(0, 32);
		}
		RecordStore _store = null;
		try {
			_store = RecordStore.openRecordStore(_name, true);
			int _delId = -1;
			if (_store.getNumRecords() > 0) {
				RecordEnumeration _enum = _store.enumerateRecords(null, null, false);
				_delId = _enum.nextRecordId();
				_enum.destroy();
			}
			_store.addRecord(_data, 0, _data.length);
			if (_delId != -1) {
				_store.deleteRecord(_delId);
			}
			_store.closeRecordStore();
			this.saveFailed = false;
		} catch (Exception _x) {
			this.saveFailed = true;
			try {
				if (_store != null) {
					_store.closeRecordStore();
				}
			} catch (RecordStoreException _y) {
			}
		}
	}

	public final void flushSettings() {
		try {
			ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
			DataOutputStream _out = new DataOutputStream(_buffer);
			// Writes the format that loadSettings reads when the flag record exists: count, then
			// each key with a length-prefixed byte value.
			_out.writeInt(this.settingsMap.size());
			if (!this.settingsMap.isEmpty()) {
				Enumeration _keys = this.settingsMap.keys();
				Enumeration _vals = this.settingsMap.elements();
				while (_keys.hasMoreElements()) {
					String _key = (String) _keys.nextElement();
					byte[] _val = (byte[]) _vals.nextElement();
					_out.writeUTF(_key);
					_out.writeInt(_val.length);
					_out.write(_val);
				}
			}
			writeRecord(this.dataStoreName, _buffer.toByteArray());
		} catch (Exception _x) {
		}
	}

	final boolean isExpired() {
		// The string with id 98 is read as a day limit; with no such string there is no expiry,
		// and text that is not a number counts as expired.
		String _msg = getText(98);
		if (_msg == null) {
			return false;
		}
		int _days;
		try {
			_days = Integer.parseInt(_msg);
		} catch (Exception _e) {
			return true;
		}
		String _recordName = "TS";
		long _now = System.currentTimeMillis();
		long _startTime = _now;
		long _totalPlay = 0L;
		DataInputStream _in = openRecordStream(_recordName);
		try {
			if (_in != null) {
				// The stored pair is the time of the last check and the total time accumulated so
				// far.
				_startTime = _in.readLong();
				_totalPlay = _in.readLong();
			}
		} catch (Exception _x) {
			_startTime = _now;
		}
		// Adds the wall-clock time since the last check, so the total covers all elapsed time, not
		// only play; a clock set back adds nothing.
		_totalPlay += Math.max(0L, _now - _startTime);
		ByteArrayOutputStream _outData = new ByteArrayOutputStream();
		try {
			DataOutputStream _out = new DataOutputStream(_outData);
			_out.writeLong(_now);
			_out.writeLong(_totalPlay);
		} catch (Exception _x) {
		}
		writeRecord(_recordName, _outData.toByteArray());
		// A stored time later than now, meaning the clock moved back, also counts as expired; with
		// a limit of 7 days the total must stay at or under 604800000 ms.
		if (_startTime > _now || _totalPlay > _days * 24L * 60L * 60L * 1000L) {
			return true;
		}
		return false;
	}

	final boolean shouldContinue() {
		this.display = Display.getDisplay(this);
		String _msg = null;
		// isExpired runs first and writes its record, so saveFailed here reflects that write.
		if (isExpired()) {
			_msg = getText(99);
		} else if (this.saveFailed) {
			_msg = getText(26);
		}
		this.exitCommand = new Command(getText(9), 3, 10);
		if (_msg != null) {
			// Avoids replacing a form that is already showing; either way the caller is told to
			// stop.
			if (!(this.display.getCurrent() instanceof Form)) {
				Form _form = new Form(getText(14));
				_form.append(_msg);
				_form.setCommandListener(this);
				_form.addCommand(this.exitCommand);
				this.display.setCurrent(_form);
			}
			return false;
		}
		return true;
	}

	public static final byte[] readResourceBytes(String _path) {
		try {
			DataInputStream _stream = new DataInputStream(_path.getClass().getResourceAsStream(_path));
			ByteArrayOutputStream _sink = new ByteArrayOutputStream();
			int _byte;
			while ((_byte = _stream.read()) != -1) {
				_sink.write(_byte);
			}
			_stream.close();
			return _sink.toByteArray();
		} catch (Throwable _err) {
		}
		return null;
	}

	public final int getResourceFlags() {
		return resourceFlags;
	}

	public static final void setResourcePath(String _path) {
		collectGarbage();
		resourcePath = _path;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final InputStream openResourceEntry(int _id) {
		try {
			DataInputStream _stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
			// Skips a four-byte header and reads a one-byte entry count.
			_stream.skip(4L);
			int _count = _stream.read() & 0xFF;
			int _entriesRead = 0;
			int _idx;
			int _flags;
			int _dataOffset;
			int _size;
			// each index entry is 10 bytes: id, flags, offset, size
			do {
				_idx = _stream.readByte() & 0xFF;
				_flags = _stream.readByte() & 0xFF;
				_dataOffset = _stream.readInt();
				_size = _stream.readInt();
				++_entriesRead;
			} while (_entriesRead < _count && _id != _idx);
			if (_id != _idx) {
				_stream.close();
				return null;
			}
			// Skips the index entries not yet read and then the data offset, so offsets are
			// counted from the end of the index; with 3 entries and a match on the first, 20 bytes
			// plus the offset are skipped.
			_stream.skip(_dataOffset + (_count - _entriesRead) * 10);
			dataLength = _size;
			resourceFlags = _flags;
			return _stream;
		} catch (Exception _ex) {
		}
		return null;
	}

	public static final synchronized byte[] loadResource(int _id) {
		try {
			// Relies on the static dataLength set by openResourceEntry, which is why this method
			// is synchronized.
			DataInputStream _stream = (DataInputStream) openResourceEntry(_id);
			byte[] _data = new byte[dataLength];
			_stream.readFully(_data);
			_stream.close();
			return _data;
		} catch (Exception _e) {
		}
		return null;
	}

	public static final int randomBelow(int _bound) {
		randomSeed = randomSeed * 1091289595L + 2542161L & (-1L);
		// Takes bits 16 to 31 of the state as a fraction of 65536 and scales it; with those bits
		// at 32768 and a bound of 10 the result is 5, and results always fall in 0 to bound minus
		// 1.
		return (int) ((randomSeed >> 16 & 0xFFFF) * _bound / 65536L);
	}

	final void buildNameInput() {
		this.nameInput = new TextBox(getText(18), this.playerName, 12, TextField.ANY);
		this.saveCommand = new Command(getText(21), Command.OK, 0);
		this.nameInput.addCommand(this.saveCommand);
		this.backCommand = new Command(getText(22), Command.BACK, 0);
		this.nameInput.addCommand(this.backCommand);
		this.nameInput.setCommandListener(this);
		// Clears the table and player name after the TextBox is built, so loadEntries must run
		// after this.
		resetEntries();
	}

	public final boolean showNameDialog(Alert _alert) {
		Display _display;
		this.dialogResult = 0;
		this.nameInput.setString(this.playerName != null ? this.playerName : "");
		_display = Display.getDisplay(this);
		if (_alert != null) {
			_display.setCurrent(_alert, this.nameInput);
		} else {
			showScreen(this.nameInput);
		}
		try {
			// Blocks the calling thread, polling every 250 ms until commandAction sets a result,
			// so this must run on a thread other than the one delivering commands.
			while (this.dialogResult == 0) {
				Thread.sleep(250L);
			}
		} catch (Exception _e) {
			return false;
		}
		// Results 1 and 2 are accepted names; 3 is Back.
		if (this.dialogResult < 3) {
			return true;
		}
		return false;
	}

	public final void commandAction(Command _action, Displayable _target) {
		if (_action == this.cancelCommand || _action == this.saveCommand) {
			this.playerName = trimName(this.nameInput.getString());
			// A name under three characters shows an error alert and leaves dialogResult at 0, so
			// showNameDialog keeps waiting.
			if (this.playerName.length() < 3) {
				showScreen(this.view.createAlert(getText(1), getText(23), null, AlertType.ERROR, this.nameInput));
				return;
			}
			if (_action == this.saveCommand) {
				this.dialogResult = 2;
			} else {
				this.dialogResult = 1;
			}
		} else if (_action == this.backCommand) {
			this.dialogResult = 3;
		} else if (_action == this.exitCommand) {
			try {
				destroyApp(true);
			} catch (Exception _e) {
			}
		}
	}

	public final void startApp() {
		// A later startApp after a pause only resumes the existing view; if createView throws,
		// view stays null and the next call tries again.
		if (this.view != null) {
			this.view.showNotify();
			return;
		}
		try {
			this.view = createView();
		} catch (Exception _ex) {
			return;
		}
		this.view.resumePrevious();
	}

	public final void pauseApp() {
		if (this.view != null) {
			this.view.hideNotify();
		}
		notifyPaused();
	}

	public final void shutdown(boolean _forced) {
		this.view.stopThread();
		this.view.saveOptions();
		this.view.stopAudio();
		notifyDestroyed();
	}

	public final void showScreen(Displayable _screen) {
		if (this.view != null) {
			this.view.showScreen(_screen);
		}
	}

	public final void destroyApp(boolean _forced) {
		// A match in progress is saved before the view is stopped and its options written.
		if (this.engine.matchUnderWay()) {
			this.engine.saveGame(false);
		}
		shutdown(_forced);
	}

	public final RaceScreen createView() throws IOException {
		this.engine = new RaceScreen(this);
		return this.engine;
	}
}
