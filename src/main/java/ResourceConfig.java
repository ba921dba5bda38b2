/*
 * Reads a text resource of comma-separated lines into a table keyed by each line's leading
 * integer, then copies chosen records into static settings: a screen size, a 19-entry level and
 * stage table, a volume and a touch flag with an orientation choice. loadRecords fills the table,
 * calls loadSettings and then drops the table, so the lookup helpers return null, false or -999
 * from then on. Field reads go through getRecordField, which keeps the last record's line so
 * several fields of one record need only one table lookup.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceConfig {

	/**
	 * A value of -1 means nothing is cached; it is reset to -1 when an id has no record, so the
	 * next call looks it up again.
	 */
	private static int cachedId = -1; 
	private static String cachedLine; 

	private static Hashtable records;
	static boolean hasScreenSize;
	static int screenWidth;
	static int screenHeight;
	static boolean hasLevelTable;
	static int[][] levelTable = new int[19][2];
	public static boolean hasVolume;
	public static int volume;
	static boolean touchMode;
	static boolean sizeInPortrait;
	static boolean sizeInLandscape;

	private static boolean hasRecord(int id) {
		if (records == null)
			return false;

		String line = getRecordField(id, 0); 
		if (line == null) 
			return false; 
		if (line.equals("")) 
			return false; 

		return true; 
	}

	/**
	 * -999 marks a missing table, record or empty field, while a non-numeric field throws
	 * NumberFormatException from parseInt.
	 */
	private static int getRecordInt(int id, int fld) {
		if (records == null)
			return -999;

		String line = getRecordField(id, fld); 
		if (line == null) 
			return -999; 
		if (line.equals("")) 
			return -999; 

		return Integer.parseInt(line);
	}

	private static String getRecordField(int id, int fld) {
		if (records == null)
			return null;

		if (cachedId != id) { 
			cachedLine = (String) records.get(new Integer(id)); 
			if (cachedLine == null) { 
				cachedId = -1; 
				return null; 
			}
			cachedId = id; 
		}

		return splitField(cachedLine, fld, ',');
	}

	// returns the trimmed field at the given index, or null if there is no line or fewer fields
	private static String splitField(String text, int fld, char separator) {
		int prevSep = -1;
		if (text == null)
			return null;

		// For example, with text "21, 240, 320" and fld 2 the loop stops on the comma at index 7,
		// no comma follows, and the trimmed tail "320" is returned.
		for (int i = 0; i < fld; i++) {
			if ((prevSep = text.indexOf(separator, prevSep + 1)) == -1)
				return null;
		}

		int nextSep;
		if ((nextSep = text.indexOf(separator, prevSep + 1)) == -1)
			return text.substring(prevSep + 1).trim();

		return text.substring(prevSep + 1, nextSep).trim();
	}

	private static void loadSettings() {
		hasRecord(1);
		hasRecord(3);

		hasRecord(11);
		getRecordInt(11, 1);

		hasScreenSize = hasRecord(21);
		screenWidth = getRecordInt(21, 1);
		screenHeight = getRecordInt(21, 2);

		hasLevelTable = hasRecord(41);
		if (hasLevelTable)
			for (int i = 0; i < 19; i++) {
				// Each field of record 41 is a level:stage pair; a missing entry gives null, which
				// parseInt rejects, so that slot stores -999 like any non-numeric part.
				String entry = getRecordField(41, i + 1);
				String level = splitField(entry, 0, ':');
				try {
					levelTable[i][0] = Integer.parseInt(level);
				} catch (NumberFormatException ne) {
					levelTable[i][0] = -999;
				}

				String stage = splitField(entry, 1, ':');
				try {
					levelTable[i][1] = Integer.parseInt(stage);
				} catch (NumberFormatException ne) {
					levelTable[i][1] = -999;
				}
			}

		hasRecord(61);

		hasRecord(68);

		hasVolume = hasRecord(74);
		volume = getRecordInt(74,1); // -999 when the record or its field is missing

		hasRecord(80);

		hasRecord(102);

		touchMode = hasRecord(131);
		// Field 1 selects the orientation: 1 gives sizeInPortrait, 2 gives sizeInLandscape, and anything else neither.
		sizeInPortrait = getRecordInt(131, 1) == 1;
		sizeInLandscape = getRecordInt(131, 1) == 2;

		hasRecord(231);

		hasRecord(236);

	}

	static boolean loadRecords() {
		String fname = "/boxal.inf";

		InputStream is = null;
		try {
			is = fname.getClass().getResourceAsStream(fname);
			if (is == null) {
				System.out.println("no stream");
				return false;
			}
			try {
				StringBuffer line = new StringBuffer();
				int c;
				records = new Hashtable();

				// Lines end at '\n' only, and a last line without one is not stored. Blank lines are
				// skipped. The key is the text before the first comma, or the whole line, which must
				// be numeric or loading fails.
				while ((c = is.read()) != -1) {
					int len;
					if (c == '\n') {
						String finalLine = line.toString().trim();
						if ((len = finalLine.indexOf(',')) == -1) {
							len = finalLine.length();
						}

						if (finalLine.length() > 0)
							records.put(new Integer(Integer.parseInt(finalLine.substring(0, len))), finalLine);
						line.delete(0, line.length());
					} else {
						line.append((char) c);
					}
				}
				is.close();
				loadSettings();
				// The table is needed only while loadSettings runs; the static fields keep the
				// results.
				records = null;

				return true; 
			} catch (Throwable th) {
				System.out.println(th.toString());
				// The stream opened successfully, so it is closed here before loading is reported
				// as failed.
				is.close();

				return false; 
			}
		} catch (Throwable th) {
			System.out.println(th.toString());

			return false; 
		}
	}
}
