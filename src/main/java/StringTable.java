/*
 * Loads the user-visible strings for the device locale from a UTF-8 resource file, one string per
 * line, into an array indexed by the slot constants. loadStrings picks the file by locale prefix,
 * and decodeUtf8 turns the bytes into text up to a ']' marker. A line loop then fills slots from 1
 * upward and builds the key-help lines from the canvas's key names. getString returns a slot by
 * its number.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

class StringTable{

	private static short slotCounter		= 0;
	/**
	 * Static initializers run in textual order, so slotCounter is 0 here and each constant takes
	 * the next number, 0 through 112.
	 */
	static final short stringSlot0		= slotCounter++;
	static final short stringSlot1		= slotCounter++;
	static final short stringSlot2		= slotCounter++;
	static final short stringSlot3		= slotCounter++;
	static final short stringSlot4		= slotCounter++;
	static final short stringSlot5		= slotCounter++;
	static final short stringSlot6		= slotCounter++;
	static final short stringSlot7		= slotCounter++;
	static final short stringSlot8		= slotCounter++;
	static final short stringSlot9		= slotCounter++;
	static final short stringSlot10	= slotCounter++;
	static final short stringSlot11	= slotCounter++;
	static final short stringSlot12	= slotCounter++;
	static final short stringSlot13	= slotCounter++;
	static final short stringSlot14	= slotCounter++;
	static final short stringSlot15	= slotCounter++;
	static final short stringSlot16	= slotCounter++;
	static final short stringSlot17	= slotCounter++;
	static final short stringSlot18	= slotCounter++;
	static final short stringSlot19	= slotCounter++;
	static final short stringSlot20	= slotCounter++;
	static final short stringSlot21	= slotCounter++;
	static final short stringSlot22	= slotCounter++;
	static final short stringSlot23	= slotCounter++;
	static final short stringSlot24	= slotCounter++;
	static final short stringSlot25	= slotCounter++;
	static final short stringSlot26	= slotCounter++;
	static final short stringSlot27	= slotCounter++;
	static final short stringSlot28	= slotCounter++;
	static final short stringSlot29	= slotCounter++;
	static final short stringSlot30	= slotCounter++;
	static final short stringSlot31	= slotCounter++;
	static final short stringSlot32	= slotCounter++;
	static final short stringSlot33	= slotCounter++;
	static final short stringSlot34	= slotCounter++;
	static final short stringSlot35	= slotCounter++;
	static final short stringSlot36	= slotCounter++;
	static final short stringSlot37	= slotCounter++;
	static final short stringSlot38	= slotCounter++;
	static final short stringSlot39	= slotCounter++;
	static final short stringSlot40	= slotCounter++;
	static final short stringSlot41	= slotCounter++;
	static final short stringSlot42	= slotCounter++;
	static final short stringSlot43	= slotCounter++;
	static final short stringSlot44	= slotCounter++;
	static final short stringSlot45	= slotCounter++;
	static final short stringSlot46	= slotCounter++;
	static final short stringSlot47	= slotCounter++;
	static final short stringSlot48	= slotCounter++;
	static final short stringSlot49	= slotCounter++;
	static final short stringSlot50	= slotCounter++;
	static final short stringSlot51	= slotCounter++;
	static final short stringSlot52	= slotCounter++;
	static final short stringSlot53	= slotCounter++;
	static final short stringSlot54	= slotCounter++;
	static final short stringSlot55	= slotCounter++;
	static final short stringSlot56	= slotCounter++;
	static final short stringSlot57	= slotCounter++;
	static final short stringSlot58	= slotCounter++;
	static final short stringSlot59	= slotCounter++;
	static final short stringSlot60	= slotCounter++;
	static final short stringSlot61	= slotCounter++;
	static final short stringSlot62	= slotCounter++;
	static final short stringSlot63	= slotCounter++;
	static final short stringSlot64	= slotCounter++;
	static final short stringSlot65	= slotCounter++;
	static final short stringSlot66	= slotCounter++;
	static final short stringSlot67	= slotCounter++;
	static final short stringSlot68	= slotCounter++;
	static final short stringSlot69	= slotCounter++;
	static final short stringSlot70	= slotCounter++;
	static final short stringSlot71	= slotCounter++;
	static final short stringSlot72	= slotCounter++;
	static final short stringSlot73	= slotCounter++;
	static final short stringSlot74	= slotCounter++;
	static final short stringSlot75	= slotCounter++;
	static final short stringSlot76	= slotCounter++;
	static final short stringSlot77	= slotCounter++;
	static final short stringSlot78	= slotCounter++;
	static final short stringSlot79	= slotCounter++;
	static final short stringSlot80	= slotCounter++;
	static final short stringSlot81	= slotCounter++;
	static final short stringSlot82	= slotCounter++;
	static final short stringSlot83	= slotCounter++;
	static final short stringSlot84	= slotCounter++;
	static final short stringSlot85	= slotCounter++;
	static final short stringSlot86	= slotCounter++;
	static final short stringSlot87	= slotCounter++;
	static final short stringSlot88	= slotCounter++;
	static final short stringSlot89	= slotCounter++;
	static final short stringSlot90	= slotCounter++;
	static final short stringSlot91	= slotCounter++;
	static final short stringSlot92	= slotCounter++;
	static final short stringSlot93	= slotCounter++;
	static final short stringSlot94	= slotCounter++;
	static final short stringSlot95	= slotCounter++;
	static final short stringSlot96	= slotCounter++;
	static final short stringSlot97	= slotCounter++;
	static final short stringSlot98	= slotCounter++;
	static final short stringSlot99	= slotCounter++;
	static final short stringSlot100	= slotCounter++;
	static final short stringSlot101	= slotCounter++;
	static final short stringSlot102	= slotCounter++;
	static final short stringSlot103	= slotCounter++;
	static final short stringSlot104	= slotCounter++;
	static final short stringSlot105	= slotCounter++;
	static final short stringSlot106	= slotCounter++;
	static final short stringSlot107	= slotCounter++;
	static final short stringSlot108	= slotCounter++;
	static final short stringSlot109	= slotCounter++;
	static final short stringSlot110	= slotCounter++;
	static final short stringSlot111	= slotCounter++;
	static final short stringSlot112	= slotCounter++;



	
	// slot 1 holds the first menu entry; label indices are stored one above the label, so with
	// MENU_BASE at slot 1 each label below is its own slot
	static final short MENU_BASE		= stringSlot1;
	static final short MENU_SOUND_ON	= stringSlot6;
	static final short MENU_SOUND_OFF	= stringSlot7;
	static final short MENU_QUIT_GAME	= stringSlot9;
	static final short LABEL_ATTACK	= stringSlot10;
	static final short LABEL_ITEMS	= stringSlot12;
	static final short LABEL_MAP		= stringSlot13;
	static final short LABEL_DROP		= stringSlot14;
	static final short LABEL_SELECT	= stringSlot15;
	static final short LABEL_USE		= stringSlot18;
	static final short LABEL_BACK		= stringSlot19;
	static final short TEXT_INTRO		= stringSlot32;
	static final short LABEL_SWAP		= stringSlot33;
	static final short LABEL_MENU		= stringSlot34;
	static final short TEXT_WAIT		= stringSlot37;
	static final short LABEL_ATT		= stringSlot38;
	static final short LABEL_DEF		= stringSlot39;
	static final short LABEL_DEX		= stringSlot40;

	/**
	 * Declared after every slot so it reads 113, the table size loadStrings allocates.
	 */
	static final short stringCount					= slotCounter;
	private static StringTable instance			= null;
	static String locale;
	/**
	 * Used during loading to ask the device for the names of its LEFT, RIGHT, UP, DOWN and FIRE
	 * keys.
	 */
	GameCanvas canvas;
	
	private String[] strings;

	StringTable(GameCanvas c, String localeName, String enc) {
		canvas	 = c; 
		// Static, so the most recent constructor call sets the locale for every instance.
		locale = localeName;
		strings = loadStrings();
				
	}

	private String[] loadStrings() {

		String[] sTable = new String[stringCount];
		DataInputStream in = null;
		// Only the first 3000 bytes of the file are used; when the file is shorter, the rest of
		// the buffer stays zero.
		byte[] bl = new byte[3000];
		try {
			// Locales match by prefix: "de-DE" selects /de.txt and "es" selects /sp.txt, and
			// anything else falls back to /en.txt.
			if (locale.startsWith("de"))
				in = new DataInputStream(getClass().getResourceAsStream(
						"/de.txt"));
			else if (locale.startsWith("fr"))
				in = new DataInputStream(getClass().getResourceAsStream(
						"/fr.txt"));
			else if (locale.startsWith("it"))
				in = new DataInputStream(getClass().getResourceAsStream(
						"/it.txt"));
			else if (locale.startsWith("es"))
				in = new DataInputStream(getClass().getResourceAsStream(
						"/sp.txt"));
			else
// default a english
				in = new DataInputStream(getClass().getResourceAsStream(
						"/en.txt"));
			// readFully throws EOFException whenever the file is shorter than 3000 bytes, which
			// the next catch treats as normal.
			in.readFully(bl);
		} catch (EOFException eof) {
			// the file is shorter than the buffer: parse what was read
		} catch (Exception e) {
			// Any other failure, such as a missing resource or a null locale, leaves every slot
			// null.
			return sTable;

		} finally {
			try {
				if (in != null)
					in.close();
				in = null;
			} catch (Exception e) {
			}
		}

		String data = decodeUtf8(bl);
		if (data != null) {
			// Slot 0 is the empty string and the first line goes to slot 1. Each '\r' is dropped
			// so CRLF files parse the same, and text after the last newline is never stored.
			sTable[stringSlot0] = "";
			int stringNum = 1;
			int i = 0;
			StringBuffer line = null;
			while (i < data.length()){
				if (line == null)
					line = new StringBuffer("");

				if (data.charAt(i) == '\n') {
					switch (stringNum) {
					case 27:
						sTable[stringNum++] = "|"
								+ canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)) 
								+ " " + line.toString();

						break;
					case 28:
						sTable[stringNum++] = "|"
								+ canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT))
									+ " " + line.toString();
						break;
					case 29:
						sTable[stringNum++] = "|"
								+ canvas.getKeyName(canvas.getKeyCode(Canvas.UP))
									+ " " + line.toString();
						break;
					case 30:
						sTable[stringNum++] = "|"
								+ canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN))
									+ " " + line.toString();
						break;
					case 31:
						sTable[stringNum++] = "|"
								+ canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE))
									+ " " + line.toString();
						break;
					// This case has no break. It stores the concatenation of slots 26 to 31 in
					// slot 32, then falls into default, which puts the 32nd line into slot 33, so
					// every later line sits one slot above its line number.
					case 32:
						sTable[stringNum++] = sTable[26] + sTable[27]
								+ sTable[28] + sTable[29] + sTable[30]
								+ sTable[31];
					default:
						sTable[stringNum++] = line.toString();
					}
					line = null;
					// Stops at stringCount so surplus lines are ignored; slots for lines the file
					// lacks stay null.
					if (stringNum >= stringCount)
						return sTable;
					i++;
					continue;
				} else if (data.charAt(i) == '\r') {
					i++;
					continue;
				}
				line.append(data.charAt(i));
				i++;
			}
			return sTable;
		} else
			return sTable;

	}

	String getString(int id) {
		// Valid IDs run from 0 to 112; the result may still be null when the file had too few
		// lines.
		if (id < 0 || id >= strings.length)
			throw new IllegalArgumentException("Errore" + id + " " + strings.length);
		return strings[id];
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars; the output never holds more
	 * chars than there are input bytes, so the array is sized to the input length.
	 */
	static String decodeUtf8(byte[] in) {

		int inputLength = in.length;
		char[] out = new char[inputLength];
		int o = 0;
		for (int i = 0; i < inputLength; i++) {
			int c = in[i] & 255;
			if (c < 128) {
// ONE BYTE [0x00-0x7F]
				;
			} else {
				// Example: 0xC3 0xA9 gives (3 << 6) | 41 = 233, the character é.
				if (c < 224) {
// TWO BYTES [0xC0-0xDF][0x80-0xBF]
					c = (c & 31) << 6 | (in[++i] & 63);
				} else {
// THREE BYTES [0xE0-0xEF][0x80-0xBF][0x80-0xBF]
					c = (c & 15) << 12 | (in[++i] & 63) << 6 | (in[++i] & 63);
					// A byte order mark is skipped, so a file saved with one does not start with
					// an invisible character.
					if (c == 0xFEFF) {
						continue;
					}
				}
			}

			switch (c) {
			// A ']' ends decoding, so everything after it, including the zero padding of the read
			// buffer, is ignored.
			case ']':
				i = inputLength;
				break;
			default:
				out[o++] =(char)(c & 0x0000FFFF);
			}
		}

		return new String(out, 0, o);
	}
}
