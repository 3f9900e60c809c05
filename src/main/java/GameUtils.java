import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers for soft-key detection, text drawing and record store save and load. All state is
 * static, so every caller shares one scroll position, one text cache and one open store.
 */
class GameUtils {


    public static int leftSoftKey = 0;
    public static int starKey = 0;
    public static int rightSoftKey = 0;
    public static int hashKey = 0;
    static Image[] textImages = new Image[18];
    static int scrollTop = 0;
    static int lineCount = 0;
    static int visibleLines = 0;
    public static int scrollX = 0;
    public static int textY = 0;
    public static int scrollStart = 0;
    public static int scrollEnd = 0;
    public static StringBuffer scrollText;
    private static short recordIdCounter = 1;
    /**
     * Static initialisers run in declaration order, so these ids are 1, 2 and 3. They match the
     * three default records that openRecordStore adds to a new store.
     */
    final static short quickRecordId = recordIdCounter++;
    final static short saveRecordId = recordIdCounter++;
    final static short soundRecordId = recordIdCounter++;
    /**
     * A flag record is one byte: offset 0 holds the true byte and offset 1 the false byte.
     */
    private static final byte[] flagBytes = {'T', 'F'};
    /**
     * There is one handle for every store name, and it is held only between openRecordStore and
     * closeRecordStore.
     */
    private static RecordStore recordStore = null;

    /**
     * Probes run from most to least specific. Each early return stops later probes from
     * overwriting keys already chosen.
     */
    public static void initSoftKeys(Canvas canvas) {
        // initialise the soft keys
        starKey = '*';
        hashKey = '#';
        // attempt to create Siemens specific instance
        try {
            // Only the presence of the vendor class is tested, and ClassNotFoundException means
            // try the next probe.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftSoftKey = -1;
            rightSoftKey = -4;
            GameView.menuEnabled[2] = false;
            return;
        }
        // fall through to the else clause if the Siemens version fails.
        catch (ClassNotFoundException e) {
        }
        // attempt to create Motorola specific instance
        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // looks like Motorola so check keyname
            if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        }
        // fall through to the else clause if the Motorola version fails
        catch (ClassNotFoundException e) {
        }
        // get here and it's not a Siemens or Motorola so we need to determine the soft key values
        boolean foundSoftKeys = false;
        // most will return one of these values for the key names 
        try {
            if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = 21;
                rightSoftKey = 22;
                foundSoftKeys = true;
            }
            // This is checked after code 21, so if both names contain SOFT then -6 and -7 win.
            if (canvas.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -6;
                rightSoftKey = -7;
                foundSoftKeys = true;
            }
        } catch (Exception e) {
        }

        if (foundSoftKeys == false) {
            // no soft key values yet, so walk through all possible values and search for names containing the string "SOFT" and values 1/2 in them.
            // -6 and -7 stay unless a name is found; a key code the phone does not know throws.
            leftSoftKey = -6;
            rightSoftKey = -7;
            for (int i = -127; i < 127; i++) {
                try {
                    // get the name
                    if (canvas.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                        // look for 1 or 2 to identify the key
                        if (canvas.getKeyName(i).indexOf("1") >= 0) {
                            leftSoftKey = i;
                        }
                        if (canvas.getKeyName(i).indexOf("2") >= 0) {
                            rightSoftKey = i;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void createTextImage(int pos, Font textFont, StringBuffer inString) {
        int width = textFont.stringWidth(inString.toString()) + 2;
        // Adds 2 pixels each way so the one-pixel outline drawn from (1,1) fits. For example, a font
        // height of 12 gives an image 14 high.
        int height = textFont.getHeight() + 2;
        textImages[pos] = Image.createImage(width, height);
        Graphics g = textImages[pos].getGraphics();
        g.setFont(textFont);
        g.setClip(0, 0, width, height);
        g.setColor(0x303060);
        g.fillRect(0, 0, width, height);
        // Black rim, white fill.
        GameUtils.drawOutlinedString(g, inString, 1, 1, Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
    }

    // this routine assumes - no word will be bigger than the width of the text area
    // plus there will be a unique set of characters that indicate when scrolling is allowed
    // only complete words are allowed to scroll
    public static void drawScrollableText(Graphics g, Font textFont, int textHeight, StringBuffer sampleString, int x, int y, int width, int height) {
        // setup any border area
        int borderHeight = 4;
        // Uses lineCount and visibleLines from the last computeLineCount run, so they must be
        // reset when the text changes.
        int linesToDraw = 0;
        int yPos = 0;

        if (lineCount < visibleLines) {
            linesToDraw = lineCount;
            // Centres the text block inside the border. For example, height 100, border 4 and 5
            // lines of 12 give (100 - 8 - 60) >> 1 = 16, before y and the border are added.
            yPos = (height - (borderHeight * 2) - (linesToDraw * textHeight)) >> 1;
        } else {
            linesToDraw = visibleLines;
            yPos = (height - (borderHeight * 2) - (linesToDraw * textHeight)) >> 1;
        }
        yPos += y;
        yPos += borderHeight;
        int drawHeight = linesToDraw * textHeight;
        // set the drawing window
        g.setClip(x, y, width, height);
        // MIDP setColor ignores the high byte, so this fills with 0x000020.
        g.setColor(0x80000020);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        // see if we have text to scroll up
        if (visibleLines + scrollTop < lineCount) {
            g.drawLine(x + (width >> 1) - 2, y + height - borderHeight, x + (width >> 1) + 2, y + height - borderHeight);
            g.drawLine(x + (width >> 1) - 2, y + height - borderHeight, x + (width >> 1), y + height - 1);
            g.drawLine(x + (width >> 1) + 2, y + height - borderHeight, x + (width >> 1), y + height - 1);
        }
        // see if we have text to scroll down
        if (scrollTop != 0) {
            g.drawLine(x + (width >> 1) - 2, y + borderHeight, x + (width >> 1) + 2, y + borderHeight);
            g.drawLine(x + (width >> 1) - 2, y + borderHeight, x + (width >> 1), y + 1);
            g.drawLine(x + (width >> 1) + 2, y + borderHeight, x + (width >> 1), y + 1);
        }
        // set the clip area to within the border and vertically centre it
        g.setClip(x + borderHeight, yPos, width - (borderHeight * 2), drawHeight);
        drawWrappedText(g, textFont, textHeight, sampleString);
    }

    /**
     * Words end at ' ', and '|' forces a line break. Lines before scrollTop are measured but not
     * drawn, and drawing stops once the next line would pass the clip bottom.
     */
    public static void drawWrappedText(Graphics g, Font textFont, int textHeight, StringBuffer sampleString) {
        // Line counts are measured only once per text, while lineCount is 0. Empty text keeps it
        // at 0, so it is measured again on every call.
        if (lineCount == 0) {
            computeLineCount(textFont, textHeight, sampleString, g.getClipWidth(), g.getClipHeight());
        }
        // holds parsing information
        int lineStart = 0;
        int line = 0;
        int lineEonWord = 0;
        int width = g.getClipWidth();
        int xPos = g.getClipX() + (width >> 1);
        int y = g.getClipY();
        // This is the last y at which a whole line still fits. For example, clip y 20, height 60
        // and text 12 give 68.
        int yLimit = y + g.getClipHeight() - textHeight;

        for (int nC = 0; nC < sampleString.length(); nC++) {
            if (sampleString.charAt(nC) == ' ' || sampleString.charAt(nC) == '|') {

                // end of word
                boolean lineFull = textFont.stringWidth(sampleString.toString().substring(lineStart, nC)) > width;
                if (lineFull) {

                    // reached end of line
                    if ((line >= scrollTop) && ((lineStart <= lineEonWord))) {
                        // draw line
                        g.drawString(sampleString.toString().substring(lineStart, lineEonWord), xPos, y, Graphics.TOP | Graphics.HCENTER);
                        y += textHeight;

                        if (y > yLimit) {
                            break;
                        }

                    }

                    // position to write next line
                    lineStart = lineEonWord + 1;
                    // frame for next line
                    line++;
                }
                // A '|' ends the line there, after the word that did not fit if the line was
                // full, and the next line starts after it.
                if (sampleString.charAt(nC) == '|') {
                    // forced line break
                    if (line >= scrollTop) {
                        // draw line
                        g.drawString(sampleString.toString().substring(lineStart, nC), xPos, y, Graphics.TOP | Graphics.HCENTER);
                        y += textHeight;

                        if (y > yLimit) {
                            break;
                        }
                    }
                    lineStart = nC + 1;
                    line++;
                } else if (!lineFull) {
                    // Remembers this space as the cut point in case the next word overflows.
                    lineEonWord = nC;
                }
            }
            // this is to handle the end of the string 
            else if (nC + 1 >= sampleString.length()) {
                // On the last character, an overflowing remainder is first cut at the last space,
                // and the rest is then drawn as a final line.
                if (textFont.stringWidth(sampleString.toString().substring(lineStart, nC + 1)) > width) {
                    if ((line >= scrollTop) && ((lineStart <= lineEonWord))) {
                        // draw line
                        g.drawString(sampleString.toString().substring(lineStart, lineEonWord), xPos, y, Graphics.TOP | Graphics.HCENTER);
                        y += textHeight;
                        if (y > yLimit) {
                            break;
                        }

                    }

                    // position to write next line
                    lineStart = lineEonWord + 1;
                    // frame for next line
                    line++;
                }
                // write left over stuff
                g.drawString(sampleString.toString().substring(lineStart, nC + 1), xPos, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Uses the same wrapping rules as drawWrappedText without drawing. Its result sets the scroll
     * limits and arrows, so the two must wrap identically.
     */
    public static void computeLineCount(Font textFont, int textHeight, StringBuffer sampleString, int width, int height) {
        // holds parsing information
        int lineStart = 0;
        int line = 0;
        int lineEonWord = 0;
        for (int nC = 0; nC < sampleString.length(); nC++) {
            if (sampleString.charAt(nC) == ' ' || sampleString.charAt(nC) == '|') {

                // end of word
                if (textFont.stringWidth(sampleString.toString().substring(lineStart, nC)) > width) {
                    // reached end of line
                    if (sampleString.charAt(nC) == '|') {
                        // position to write next line
                        lineStart = nC + 1;
                        // the line cut at its last space, then the word that did not fit
                        line += 2;

                    } else {
                        // position to write next line
                        lineStart = lineEonWord + 1;
                        // frame for next line
                        line++;
                    }
                } else // word fits or forced line break
                {
                    // '|' always starts a new line after itself.
                    if (sampleString.charAt(nC) == '|') {
                        lineStart = nC + 1;
                        line++;
                    } else {
                        lineEonWord = nC;
                    }
                }
            }
            // this is to handle the end of the string 
            else if (nC + 1 >= sampleString.length()) {
                // check for length
                if (textFont.stringWidth(sampleString.toString().substring(lineStart, nC + 1)) > width) {
                    // reached end of line

                    // position to write next line
                    lineStart = lineEonWord + 1;
                    // frame for next line
                    line++;
                }

                // The final line is counted when the last character is reached. A text ending in a
                // separator gets no extra line.
                line++;// this last line
            }
        }
        lineCount = line;
        // Integer division: height 50 with text height 12 gives 4 visible lines. A text height of
        // 0 throws ArithmeticException.
        visibleLines = height / textHeight;
    }

    // only works centre top left and right
    public static void drawOutlinedString(Graphics g, StringBuffer numString, int x, int y, int anchor, int rim, int fillColour) {
        // Draws the string at its eight neighbouring offsets in the rim colour, then in the centre
        // in the fill colour, which gives a one-pixel outline.
        g.setColor(rim);
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                if (i != 0 || j != 0) {
                    g.drawString(numString.toString(), x + j, y + i, anchor);
                }
            }
        }
        g.setColor(fillColour);
        g.drawString(numString.toString(), x, y, anchor);
    }

    /**
     * Horizontal ticker. scrollX is the x of character 0, and only the characters from scrollStart
     * to scrollEnd are drawn. scrollText must be set, and scrollStart and scrollEnd must stay
     * within its length.
     */
    public static void drawScrollingLine(Graphics g, Font fieldFont, int dx, int clipWidth) {
        scrollX += dx;
        while (
        // scrolling left: skip characters that have left the clip area
        (dx <= 0 && (scrollX + fieldFont.stringWidth(scrollText.toString().substring(0, scrollStart))) < 0)
                ||
                // scrolling right: skip characters beyond the clip width
                (dx > 0 && (scrollX + fieldFont.stringWidth(scrollText.toString().substring(0, scrollStart))) > clipWidth)) {
            scrollStart++;
            if (scrollStart >= scrollText.length()) {
                // When every character has passed, the text re-enters from the opposite edge.
                scrollX = dx <= 0 ? clipWidth : 0; // start at the other end
                scrollStart = 0;
                scrollEnd = 0;
            }
        }
        // adjust back 1 char so if that adjusted position is < 0 we can display more characters
        if (scrollStart > 0) {
            // Steps back one character so a partly visible character at the edge is still drawn.
            scrollStart--;
        }
        if (scrollEnd < scrollStart) {
            scrollEnd = scrollStart;
        }
        int prevX = scrollX + fieldFont.stringWidth(scrollText.toString().substring(0, scrollStart));

        // Extends the drawn part until it reaches clipWidth or the end of the text.
        while (scrollX + fieldFont.stringWidth(scrollText.toString().substring(scrollStart, scrollEnd)) < clipWidth) {
            scrollEnd++;
            if (scrollEnd > scrollText.length()) {
                scrollEnd--;
                break;
            }
        }
        g.setColor(0xffffff);

        g.drawString(scrollText.toString().substring(scrollStart, scrollEnd), prevX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A store with no records gets three one-byte false flags, so records 1 to 3 exist for
     * setRecord. A failure there escapes as IllegalArgumentException, which is not a
     * RecordStoreException.
     */
    private static void openRecordStore(StringBuffer sectorName) throws RecordStoreException {
        // An already open handle is reused whatever name is passed.
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore(sectorName.toString(), true);
        }
        if (recordStore.getNumRecords() == 0) {
            // add default records
            try {
                recordStore.addRecord(flagBytes, 1, 1);
                recordStore.addRecord(flagBytes, 1, 1);
                recordStore.addRecord(flagBytes, 1, 1);
            } catch (RecordStoreException e) {
                throw new IllegalArgumentException("openRecordStore has failed: ");
            }
        }
    }

    private static void closeRecordStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            // Nulling the handle lets the next openRecordStore open a different store by name.
            recordStore = null;
        }
    }

    /**
     * Writes the state into record 1 of the quick or full save store, then marks that slot in the
     * flag store. The byte order must match loadGame field for field. On failure the flag is
     * cleared and IllegalArgumentException is thrown.
     */
    public static void saveGame(boolean quick, GameView gameView, SceneRenderer worldTile) {
        // store holding the save flags
        StringBuffer flagStoreName = new StringBuffer("DUNS");
        StringBuffer sectorName;
        int avail = 0;
        if (quick) {
            sectorName = new StringBuffer("DUNQUIK");
        } else {
            sectorName = new StringBuffer("DUNSAVE");
        }
        byte[] levelState = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // open the store
            openRecordStore(sectorName);


            // write all game data
            dos.writeByte((byte) gameView.state);
            dos.writeByte(gameView.chapter);
            dos.writeByte((byte) gameView.health);
            dos.writeByte((byte) gameView.dexterity);
            dos.writeByte((byte) gameView.attack);
            dos.writeByte((byte) gameView.defense);
            dos.writeByte((byte) gameView.damageDisplay);
            dos.writeByte((byte) gameView.hitFlashTimer);
            dos.writeByte((byte) gameView.lastFacing);
            for (int i = 0; i < 16; i++) {
                dos.writeByte(gameView.inventory[i]);
            }
            // game view properties
            dos.writeByte((byte) gameView.playerX);
            dos.writeByte((byte) gameView.playerY);
            dos.writeByte((byte) gameView.facing);
            for (int i = 0; i < 32; i++) {
                dos.writeByte(worldTile.doorState[i]);
            }
            for (int i = 0; i < 16; i++) {
                dos.writeByte(worldTile.facing[i]);
                dos.writeByte(worldTile.unitState[i]);
                dos.writeByte(worldTile.posX[i]);
                dos.writeByte(worldTile.posY[i]);
                dos.writeByte(worldTile.hitPoints[i]);
                dos.writeByte(worldTile.cooldown[i]);
            }
            for (int i = 0; i < 16; i++) {
                dos.writeByte(worldTile.kindOf[i]);
                dos.writeByte(worldTile.carried[i]);
                if (worldTile.fixtureDoor[i] == 0) // switch
                {
                    // levelBytes rows are 32 wide: groupId 3 and linkPos 2 give index 3 + 64 = 67.
                    // Only bit 0 is stored.
                    dos.writeByte((byte) (worldTile.levelBytes[worldTile.groupId[i] + (worldTile.linkPos[i] << 5)] & 1));
                } else // door
                {
                    // A placeholder keeps the record a fixed length, so loadGame stays aligned.
                    dos.writeByte(0);  // not used for doors
                }
            }
            for (int i = 0; i < 16; i++) {
                if (worldTile.triggerKind[i] >= 2 && worldTile.triggerKind[i] != 4) {
                    dos.writeByte((byte) (worldTile.levelBytes[worldTile.triggerSlot[i] + (worldTile.triggerPos[i] << 5)] & 1));
                } else {
                    dos.writeByte(0);  // not used for global
                }
            }
            for (int i = 0; i < 48; i++) {
                dos.writeByte(worldTile.itemKind[i]);
            }
            for (int i = 0; i < 48; i++) {
                dos.writeByte(worldTile.itemX[i]);
            }
            for (int i = 0; i < 48; i++) {
                dos.writeByte(worldTile.itemY[i]);
            }
            // The stream has no length field. loadGame reads by the current array length, so
            // resizing this array makes older saves unreadable.
            for (int i = 0; i < worldTile.effectTimers.length; i++) {
                dos.writeByte(worldTile.effectTimers[i]);
            }
            // bool flag matrix
            // bit 2 of eight tile flags is packed into a single byte
            // so the 32x32 matrix takes 128 bytes
            for (int x = 0; x < 32; x++) {
                // Each byte packs bit 2 of rows 8y to 8y+7 in column x, with row 8y in bit 7. For
                // example, (4 << 5) = 128. That is 32 × 4 = 128 bytes, and other flag bits are not
                // saved.
                for (int y = 0; y < 32 >> 3; y++) {
                    dos.writeByte(((worldTile.tileFlags[(y << 3) + 0][x] & 4) << 5) +
                            ((worldTile.tileFlags[(y << 3) + 1][x] & 4) << 4) +
                            ((worldTile.tileFlags[(y << 3) + 2][x] & 4) << 3) +
                            ((worldTile.tileFlags[(y << 3) + 3][x] & 4) << 2) +
                            ((worldTile.tileFlags[(y << 3) + 4][x] & 4) << 1) +
                            ((worldTile.tileFlags[(y << 3) + 5][x] & 4)) +
                            ((worldTile.tileFlags[(y << 3) + 6][x] & 4) >> 1) +
                            ((worldTile.tileFlags[(y << 3) + 7][x] & 4) >> 2));
                }
            }
            for (int i = 0; i < 5; i++) {
                dos.writeByte(worldTile.triggerFired[i]);
            }

            levelState = baos.toByteArray();
            avail = recordStore.getSizeAvailable();
            recordStore.setRecord(1, levelState, 0, levelState.length);
            // The save store is closed before the flag is written. setRecordFlag uses the same
            // shared handle and would otherwise write into this store.
            closeRecordStore();
            dos.close();
            baos.close();
            if (quick) {
                // The flag is set only after the data record is written.
                GameUtils.setRecordFlag(quickRecordId, true, flagStoreName);
                gameView.menuEnabled[0] = true;
            } else {
                GameUtils.setRecordFlag(saveRecordId, true, flagStoreName);
                gameView.menuEnabled[3] = true;
            }
        } catch (Exception ex) {
            // just set flag to false
            try {
                // Clears the slot's flag, and errors while clearing are ignored. The save store is
                // closed first, so the flag goes into the flag store.
                closeRecordStore();
                if (quick) {
                    GameUtils.setRecordFlag(quickRecordId, false, flagStoreName);
                } else {
                    GameUtils.setRecordFlag(saveRecordId, false, flagStoreName);

                }
            } catch (Exception e) {
            }

            StringBuffer temp = new StringBuffer("");
            temp.append(avail);
            StringBuffer temp1 = new StringBuffer("");
            temp1.append(levelState == null ? 0 : levelState.length);
            // The message shows 0 for any value not reached before the failure.
            throw new IllegalArgumentException("Store Failed - mem avail " + temp.toString() + " : req " + temp1.toString());
        }
    }

    /**
     * Reads in exactly the order saveGame writes. With state 4 or loadAll false, only
     * the header and inventory are applied. Any error becomes IllegalArgumentException.
     */
    static void loadGame(boolean quick, GameView gameView, SceneRenderer worldTile, boolean loadAll) {
        StringBuffer sectorName;
        if (quick) {
            sectorName = new StringBuffer("DUNQUIK");
        } else {
            sectorName = new StringBuffer("DUNSAVE");
        }
        byte[] levelState = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {

            openRecordStore(sectorName);
            levelState = recordStore.getRecord(1);
            // found something so start load
            bais = new ByteArrayInputStream(levelState);
            dis = new DataInputStream(bais);

            // read all game data
            gameView.state = dis.readByte();
            gameView.chapter = dis.readByte();
            gameView.health = dis.readByte();
            gameView.dexterity = dis.readByte();
            gameView.attack = dis.readByte();
            gameView.defense = dis.readByte();
            gameView.damageDisplay = dis.readByte();
            gameView.hitFlashTimer = dis.readByte();
            gameView.lastFacing = dis.readByte();
            for (int i = 0; i < 16; i++) {
                gameView.inventory[i] = dis.readByte();
            }
            // are we doing next chapter ?
            if (gameView.state == 4) {
                gameView.chapter++;
            } else // load up everything
            {
                if (loadAll) {
                    gameView.playerX = dis.readByte();
                    gameView.playerY = dis.readByte();
                    gameView.facing = dis.readByte();

                    for (int i = 0; i < 32; i++) {
                        worldTile.doorState[i] = dis.readByte();
                    }
                    for (int i = 0; i < 16; i++) {
                        worldTile.facing[i] = dis.readByte();
                        worldTile.unitState[i] = dis.readByte();
                        worldTile.posX[i] = dis.readByte();
                        worldTile.posY[i] = dis.readByte();
                        worldTile.hitPoints[i] = dis.readByte();
                        worldTile.cooldown[i] = dis.readByte();
                    }
                    // reset all doors/switches that might be locked and re-flag pos
                    for (int i = 0; i < worldTile.levelBytes.length; i++) {
                        // Clears bit 6 (value 64) of every level byte and keeps the other bits.
                        worldTile.levelBytes[i] = (byte) (worldTile.levelBytes[i] & 0xbf);
                    }
                    for (int i = 0; i < 16; i++) {
                        worldTile.kindOf[i] = dis.readByte();
                        worldTile.carried[i] = dis.readByte();
                        if (worldTile.fixtureDoor[i] == 0) // switch
                        {
                            // Keeps every bit but bit 0, which takes the saved 0 or 1.
                            worldTile.levelBytes[worldTile.groupId[i] + (worldTile.linkPos[i] << 5)] = (byte) ((worldTile.levelBytes[worldTile.groupId[i] + (worldTile.linkPos[i] << 5)] & 254) | dis.readByte());
                        } else // door
                        {
                            // Reads the placeholder to stay aligned with the saved layout.
                            dis.readByte();  // not used for doors
                        }
                    }
                    // the state of these triggers is stored in the level table
                    // so here we just restore the state
                    for (int i = 0; i < 16; i++) {
                        if (worldTile.triggerKind[i] >= 2 && worldTile.triggerKind[i] != 4) {
                            worldTile.levelBytes[worldTile.triggerSlot[i] + (worldTile.triggerPos[i] << 5)] = (byte) ((worldTile.levelBytes[worldTile.triggerSlot[i] + (worldTile.triggerPos[i] << 5)] & 254) | dis.readByte());
                        } else {
                            dis.readByte();  // not used for global
                        }
                    }
                    for (int i = 0; i < 48; i++) {
                        worldTile.itemKind[i] = dis.readByte();
                    }
                    for (int i = 0; i < 48; i++) {
                        worldTile.itemX[i] = dis.readByte();
                    }
                    for (int i = 0; i < 48; i++) {
                        worldTile.itemY[i] = dis.readByte();
                    }
                    for (int i = 0; i < worldTile.effectTimers.length; i++) {
                        worldTile.effectTimers[i] = dis.readByte();
                    }
                    // unpack the bool flag matrix
                    for (int x = 0; x < 32; x++) {
                        for (int y = 0; y < 32 >> 3; y++) {
                            byte flags = dis.readByte();

                            // Each tile gets 0 or 4, so every other bit is reset. For example,
                            // flags 128 sets row 8y to 4.
                            worldTile.tileFlags[(y << 3) + 0][x] = (byte) ((flags & 128) >> 5);
                            worldTile.tileFlags[(y << 3) + 1][x] = (byte) ((flags & 64) >> 4);
                            worldTile.tileFlags[(y << 3) + 2][x] = (byte) ((flags & 32) >> 3);
                            worldTile.tileFlags[(y << 3) + 3][x] = (byte) ((flags & 16) >> 2);
                            worldTile.tileFlags[(y << 3) + 4][x] = (byte) ((flags & 8) >> 1);
                            worldTile.tileFlags[(y << 3) + 5][x] = (byte) (flags & 4);
                            worldTile.tileFlags[(y << 3) + 6][x] = (byte) ((flags & 2) << 1);
                            worldTile.tileFlags[(y << 3) + 7][x] = (byte) ((flags & 1) << 2);
                        }
                    }
                    // restore monsters, after the flag matrix so that the corpse marks stay
                    for (int i = 0; i < 16; i++) {
                        // only mess with alive ones
                        if (worldTile.hitPoints[i] > 0) {
                            // Stores i + 1 so that 0 can mean an empty cell.
                            worldTile.tileOwner[worldTile.posX[i]][worldTile.posY[i]] = (byte) (i + 1);
                        } else if (worldTile.posX[i] != 0 || worldTile.posY[i] != 0) {
                            worldTile.tileFlags[worldTile.posX[i]][worldTile.posY[i]] |= 2;
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        worldTile.triggerFired[i] = dis.readByte();
                    }
                }
            }
            closeRecordStore();
            dis.close();
            bais.close();
        } catch (Exception ex) {
            try {
                closeRecordStore();
            } catch (RecordStoreException e) {
            }
            throw new IllegalArgumentException("Load failed");
        }
    }

    /**
     * Writes the true or false byte into record id of the named store, opening and closing it. No
     * other store may be open at the time, or that store receives the write.
     */
    public static void setRecordFlag(int id, boolean val, StringBuffer sector) throws RecordStoreException {
        openRecordStore(sector);
        if (val) {
            recordStore.setRecord(id, flagBytes, 0, 1);
        } else {
            recordStore.setRecord(id, flagBytes, 1, 1);
        }
        closeRecordStore();
    }

    public static boolean getRecordFlag(int id, StringBuffer sector) {

        byte[] byteRec = null;
        try {
            openRecordStore(sector);
            boolean retVal = false;

            byteRec = recordStore.getRecord(id);
            if (byteRec != null && byteRec.length == 1) {
                // Returns true only for a one-byte record equal to the true byte, and returns
                // false if a RecordStoreException occurs.
                retVal = byteRec[0] == flagBytes[0];
            }
            closeRecordStore();
            return retVal;
        } catch (RecordStoreException ex) {
            return false;
        }
    }
}
