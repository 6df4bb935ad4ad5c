import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static byte loadedHeader;
    public static byte saveHeader;
    public static byte flagLevel;
    public static byte currentSlot;
    public static int selectedIndex;
    public long remainingTime;
    public int[]  slotOffsets;
    public int state;
    private int cursor;
    private static String[] stringTable;
    private static byte[] data;
    private int paintCount = 0;
    private int frameDelay                       = 64;
    private long lastSpawnTime        = 2048;
    private static long elapsedTime              = 0;
    private static MIDlet midlet          = null;
    private Image iconImage                    = null;
    private byte headerMarker = 1 + 1;
    private final byte[] keyBuffer         = new byte[256];
    private int hitPoints                   = 0;
    private int minTimer                  = 0;
    private int hashA               = 0;
    private int    hashB                   = 0;
    private int    hashC               = 0;
    private int    hashD                 = 0;
    private int    carryOver             = 0;    
    private long   hashLength				= 0L;
    private int    bufferedLength            = 0;
    private byte[] blockBuffer             = null;
    private int[] offsetArray               = null;
    private static int loadCount                 = 0;

    // Recomputes the entry for the current slot and its remaining time when it changes.
    public void refreshSelection() {
            int index = Lookup.indexOf(Tables.timedEntries, currentSlot);
            if (selectedIndex != index) {
                    // remainingTime is -1 when the slot has no timed entry or its end time has
                    // passed.
                    if (index > -1 && GameData.endTimes[index] > Game.currentTime) {
                            remainingTime = GameData.endTimes[index] - Game.currentTime;
                    } else {
                            remainingTime = -1L;
                    }
                    if (index > -1) {
                            // Bit 0 of the entry's flags is cleared only when the selection
                            // changes.
                            GameData.flags[index] &= ~1;
                    }
                    selectedIndex = index;
            }
    }

    // Serializes the game state into the given save slot.
    public static void saveState(int slot) {
            // 79 fixed bytes are header 1, items 38, slots 10, progress 1, stats 18, the two count
            // bytes, mode/option/level 3 and records 6. Per-element parts are 3 per entry, 5 per
            // item, 4 for totals, 20 for the four slot pairs and 17 per timed entry (1 + 8 + 8).
            // Field order and loop direction must match loadState exactly.
            byte[] buffer = new byte[79 + GameData.entryCount * 3 + GameData.itemCount * 5 + 4 + 20 + Tables.timedEntries.length * 17];
            int pos = 0;
            buffer[pos++] = saveHeader;
            for (int k = 37; k >= 0; k--) {
                    buffer[pos++] = Inventory.items[k].level;
            }
            for (int k = 0; k < 10; k++) {
                    buffer[pos++] = Inventory.slots[k];
            }
            buffer[pos++] = GameData.progress;
            for (int k = 0; k < 9; k++) {
                    buffer[pos++] = (byte) (GameData.stats[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.stats[k] & 0xff);
            }
            // Counts are stored in one signed byte, so only 0..127 read back unchanged in
            // loadState.
            buffer[pos++] = (byte) GameData.entryCount;
            for (int k = GameData.entryCount - 1; k >= 0; k--) {
                    buffer[pos++] = (byte) (GameData.entryIds[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.entryIds[k] & 0xff);
                    buffer[pos++] = GameData.entryValues[k];
            }
            buffer[pos++] = (byte) GameData.itemCount;
            for (int k = GameData.itemCount - 1; k >= 0; k--) {
                    for (int shift = 3; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.itemValues[k] >>> (shift << 3) & 0xff);
                    }
                    buffer[pos++] = GameData.flags[k];
            }
            // This loop runs only for k = 0, so only totals[0] is written, which is the "+ 4" in
            // the size.
            for (int k = 0; k >= 0; k--) {
                    for (int shift = 3; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.totals[k] >>> (shift << 3) & 0xff);
                    }
            }
            for (int k = 3; k >= 0; k--) {
                    buffer[pos++] = GameData.slotTypes[k];
                    for (int shift = 3; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.slotValues[k] >>> (shift << 3) & 0xff);
                    }
            }
            buffer[pos++] = GameData.modeByte;
            buffer[pos++] = GameData.optionByte;
            buffer[pos++] = GameData.levelByte;
            for (int k = 2; k >= 0; k--) {
                    buffer[pos++] = (byte) (GameData.records[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.records[k] & 0xff);
            }
            for (int k = Tables.timedEntries.length - 1; k >= 0; k--) {
                    buffer[pos++] = GameData.timerStates[k];
                    for (int shift = 7; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (int) (GameData.endTimes[k] >>> (shift << 3) & 0xffL);
                    }
                    for (int shift = 7; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (int) (GameData.startTimes[k] >>> (shift << 3) & 0xffL);
                    }
            }
            Game.store.write(slot, buffer);
    }

    // Restores the game state from the given save slot, if it holds any data.
    public static void loadState(int slot) {
            byte[] buffer = Game.store.read(slot);
            if (buffer == null) {
                    return;
            }
            int pos = 0;
            loadedHeader = buffer[pos++];
            for (int k = 37; k >= 0; k--) {
                    Inventory.items[k].level = buffer[pos++];
            }
            for (int k = 0; k < 10; k++) {
                    Inventory.slots[k] = buffer[pos++];
            }
            GameData.progress = buffer[pos++];
            for (int k = 0; k < 9; k++) {
                    // Addition binds before &, so (b + 256) & 0xff turns a signed byte into
                    // 0..255. Java evaluates left to right, so the high byte is read first. For
                    // example, bytes 0x01, 0x02 give 258.
                    GameData.stats[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
            }
            GameData.entryCount = buffer[pos++];
            // Arrays grow only past 10, so the existing arrays must already hold 10. For example,
            // a count of 23 allocates 30.
            if (GameData.entryCount > 10) {
                    // grow to the next multiple of 10
                    GameData.entryIds = new short[(GameData.entryCount + 10 - 1) / 10 * 10];
                    GameData.entryValues = new byte[GameData.entryIds.length];
            }
            for (int k = GameData.entryCount - 1; k >= 0; k--) {
                    GameData.entryIds[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
                    GameData.entryValues[k] = buffer[pos++];
            }
            // After the loop, flagLevel is 2 if any item has flag bits 1 and 2 set, 1 if some item
            // has only bit 1, otherwise -1. Once it reaches 2 it stays there.
            flagLevel = -1;
            GameData.itemCount = buffer[pos++];
            if (GameData.itemCount > 10) {
                    GameData.itemValues = new int[(GameData.itemCount + 10 - 1) / 10 * 10];
                    GameData.flags = new byte[GameData.itemValues.length];
            }
            for (int k = GameData.itemCount - 1; k >= 0; k--) {
                    GameData.itemValues[k] = bytesToInt(buffer, pos);
                    pos += 4;
                    GameData.flags[k] = buffer[pos++];
                    if (flagLevel != 2 && (GameData.flags[k] & 1) == 1) {
                            if ((GameData.flags[k] & 2) == 2) {
                                    flagLevel = 2;
                            } else {
                                    flagLevel = 1;
                            }
                    }
            }
            for (int k = 0; k >= 0; k--) {
                    GameData.totals[k] = bytesToInt(buffer, pos);
                    pos += 4;
            }
            for (int k = 3; k >= 0; k--) {
                    GameData.slotTypes[k] = buffer[pos++];
                    GameData.slotValues[k] = bytesToInt(buffer, pos);
                    pos += 4;
            }
            GameData.modeByte = buffer[pos++];
            GameData.optionByte = buffer[pos++];
            GameData.levelByte = buffer[pos++];
            for (int k = 2; k >= 0; k--) {
                    GameData.records[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
            }
            for (int k = Tables.timedEntries.length - 1; k >= 0; k--) {
                    GameData.timerStates[k] = buffer[pos++];
                    GameData.endTimes[k] = bytesToLong(buffer, pos);
                    pos += 8;
                    GameData.startTimes[k] = bytesToLong(buffer, pos);
                    pos += 8;
            }
            // Items are checked in priority order. The first one at level 4 decides the tier, even
            // if a lower-tier item is also at 4.
            if (Inventory.items[26].level == 4) {
                    GameData.upgradeTier = 3;
            } else if (Inventory.items[34].level == 4) {
                    GameData.upgradeTier = 2;
            } else if (Inventory.items[3].level == 4) {
                    GameData.upgradeTier = 1;
            } else {
                    GameData.upgradeTier = 0;
            }
            if (Inventory.items[31].level == 4) {
                    GameData.bonusTier = 4;
            } else if (Inventory.items[25].level == 4) {
                    GameData.bonusTier = 3;
            } else if (Inventory.items[17].level == 4) {
                    GameData.bonusTier = 2;
            } else if (Inventory.items[1].level == 4) {
                    GameData.bonusTier = 1;
            } else {
                    GameData.bonusTier = 0;
            }
    }

    /**
     * This reads a 4-byte big-endian int. The shifts never overlap, so += acts as OR. For example,
     * 00 00 01 02 gives 258.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
            int value = 0;
            for (int shift = 3; shift >= 0; shift--) {
                    value += (bytes[offset++] + 256 & 0xff) << (shift << 3);
            }
            return value;
    }

    /**
     * This reads an 8-byte big-endian long.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
            long value = 0L;
            for (int k = 7; k >= 0; k--) {
                    value = (value << 8) + (bytes[offset++] + 256 & 0xff);
            }
            return value;
    }

    public GameCanvas(MIDlet midletApp, int unusedIndex) {
            elapsedTime = 0L;
            midlet = midletApp;
            loadResources();
            setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(this);
    }
    public void run() {
            int sleepTime = 0;
            // elapsedTime advances by frameDelay per shown frame whatever time really passed. It
            // only advances while the canvas is shown.
            while(elapsedTime<lastSpawnTime) { // 이 숫자가 커질수록 오래 로딩한다
                    if(isShown()) {
                            long startTime = System.currentTimeMillis();
                            update();
                            repaint();
                            serviceRepaints();
                            sleepTime =(int)(System.currentTimeMillis()-startTime);
                            if ( sleepTime < frameDelay) {
                                    try {
                                            Thread.sleep(frameDelay - sleepTime);
                                    }catch (Exception ignored) { }
                                    elapsedTime += frameDelay ;
                            }else {
                                    elapsedTime += frameDelay;
                            }
                    }
            }
            // loadCount becomes 1 here. That switches paint, currentTime, openResource and
            // currentDisplayable out of their loading behaviour.
            incrementUnlock();
            try {
                    startGame();
            } catch(Exception ignored) {
            }
    }

    private void update() {
    }
    public void start2() {
            new Thread(this).start();
    }
    public void paint(Graphics graphics) {
            if(loadCount < 1) {
                    // One string table entry is decoded per frame, so the first 20 entries need 20
                    // painted frames before they are usable.
                    if (paintCount  < 20) {
                            stringTable[paintCount] = decodeString(stringTable[paintCount]);
                            paintCount++;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(16777215);
                    if (iconImage != null) {
                            // Anchor 3 is HCENTER | VCENTER.
                            graphics.drawImage(iconImage, getWidth() / -2, getHeight() / -2, 3);
                    }
                    return;
            }
    }
    
    
    public void startGame() throws Exception {
            ((Main)midlet).startGameA();
            ((Main)midlet).startGameB();
    }

    private static final int hashString(String text) {
            int hash = 147;
            byte[] bytes = text.getBytes();
            try {
                    int length = bytes.length; 
                    // Bytes are read last to first and sign-extended. The result depends on the
                    // platform default encoding used by getBytes.
                    while (length > 0)
                            hash = (hash * 147) ^ bytes[--length];  
            }catch(Exception e) {
            }
            return hash;
    }
    
    public static long currentTime() {
            // Returns 0 until loading has finished.
            return loadCount >= 1? System.currentTimeMillis() : 0;
    }
    

    public static boolean verifyChecksum18() {
            // Returns true when the stored value differs. elapsedTime is part of the comparison,
            // and run leaves it at exactly 2048 (32 frames of 64). Changing frameDelay or
            // lastSpawnTime so 2048 is no longer a multiple of the step changes the result of all
            // three checks.
            return checksum18 != hashString(stringTable[18]) - elapsedTime;
    }

    public static boolean verifyChecksum5() {
        return checksum5 != hashString(stringTable[5]) - elapsedTime;
    }

    public static boolean verifyChecksum13() {
        return checksum13 != hashString(stringTable[13]) - elapsedTime;
    }

    public static InputStream openResource(Class type, String name) {
            if(loadCount >= 1) {
                    if(type != null) {
                            return type.getResourceAsStream(name);
                    }
                    // With no class given, the name is made absolute and resolved from the String
                    // class.
                    if(!name.startsWith("/")) {
                            name = "/" + name;
                    }
                    return "".getClass().getResourceAsStream(name);
            }
            return null;
    }

    private String decodeString(String text) {
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            int pos = 0;
            for(int k = 0; k < chars.length; k++) {
                    // Each char has 1 subtracted and is then XORed with its index. For example,
                    // 'b' at index 0 gives 'a', and 'c' at index 1 gives 'c'.
                    chars[k] = (char)(pos++ ^ (chars[k] - 1));
            }
            return new String(chars);
    }
    
    /**
     * This is the RC4 output step. hitPoints and minTimer hold the i/j indices, so consecutive
     * calls continue one keystream rather than restarting it.
     */
    private void cipherBytes(byte[] data, int dataOffset, byte[] result, int resultOffset, int length) {
            int p = hitPoints;
            int q = minTimer;

            for (int i = 0; i < length; i++) {
                    p = ((p + 1) & 0xFF);
                    q = (q + (keyBuffer[p] & 0xFF)) & 0xFF;
                    //swap
                    byte tmp = keyBuffer[p];
                    keyBuffer[p] = keyBuffer[q];
                    keyBuffer[q] = tmp;
                    // The signed bytes are summed, then masked, which gives the unsigned sum mod
                    // 256.
                    int k = keyBuffer[p] + keyBuffer[q] & 0xFF;
                    result[i + resultOffset] = (byte)(keyBuffer[k] ^ data[i + dataOffset]);
            }

            hitPoints = p;
            minTimer = q;
    }

    /**
     * This is the RC4 key schedule. An empty keySequence throws ArithmeticException from % 0.
     */
    private void initCipher(byte[] keySequence) {
            for(int index = 0; index < 256; index++) {
                    keyBuffer[index] = (byte)index;
            }
            int altValue = 0;
            for(int index = 0; index < 256; index++) {
                    altValue = (altValue + keyBuffer[index] + keySequence[index % keySequence.length]) & 0xff;
                    //swap
                    byte tmp = keyBuffer[index];
                    keyBuffer[index] = keyBuffer[altValue];
                    keyBuffer[altValue] = tmp;
            }
            hitPoints = 0;
            minTimer = 0;
    }

    /**
     * These are the SHA-1 initial values. carryOver is the fifth word, so its first assignment is
     * overwritten. The buffers are allocated here and released by finishDigest, so a reset must
     * precede every digest.
     */
    private final void resetDigest() {
            hashA = 1732584193;
            hashB = -271733879;
            hashC = -1732584194;
            hashD = 271733878;
            carryOver = 0;
            hashLength = 0L;
            bufferedLength = 0;
            carryOver = -1009589776;
            blockBuffer = new byte[64];
            offsetArray = new int[80];
    }

    private static void writeBigEndianInt(byte[] data, int offset, int value) {
            data[offset] = (byte)(value >>> 24);
            data[offset + 1] = (byte)(value >>> 16);
            data[offset + 2] = (byte)(value >>> 8);
            data[offset + 3] = (byte)value;
    }

    //sha1 block
    private void processBlock(byte[] data, int offset) {
            int[] indices = offsetArray;
            for(int index = 0; index < 16; index++) {
                    indices[index] = data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                    offset += 4;
            }
            for(int index = 16; index < 80; index++) {
                    int blockVal = indices[index - 3] ^ indices[index - 8] ^ indices[index - 14] ^ indices[index - 16];
                    indices[index] = blockVal << 1 | blockVal >>> 31;
            }
            int a = hashA;
            int b = hashB;
            int c = hashC;
            int dstack = hashD;
            int e = carryOver;
            int round;
            for(round = 0; round < 20; round++) {
                    int temp = (a << 5 | a >>> 27) + (b & c | ~b & dstack) + e + indices[round] + 1518500249;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 40; round++) {
                    int temp = (a << 5 | a >>> 27) + (b ^ c ^ dstack) + e + indices[round] + 1859775393;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 60; round++) {
                    int temp = (a << 5 | a >>> 27) + (b & c | b & dstack | c & dstack) + e + indices[round] + -1894007588;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 80; round++) {
                    int temp = (a << 5 | a >>> 27) + (b ^ c ^ dstack) + e + indices[round] + -899497514;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            hashA += a;
            hashB += b;
            hashC += c;
            hashD += dstack;
            carryOver += e;
            // hashLength counts bits, 512 per 64-byte block.
            hashLength += 512L;
    }

    private final void finishDigest(byte[] output, int offset) {
            byte[] block = blockBuffer;
            if (block != null) {
                    int i = bufferedLength;
                    // The bit count is taken before padding, because processing the extra padding
                    // block below raises hashLength.
                    long digesttmp = hashLength + (i << 3);
                    block[i++] =  (byte) -128;
                    // The 0x80 marker plus the 8-byte length must fit. If more than 56 bytes are
                    // used, a full zero-padded block is processed first.
                    if (i > 56) {
                            for (; i < 64; i++) {
                                    block[i] =  (byte) 0;
                            }
                            processBlock(block, 0);
                            i = 0;
                    }
                    for (; i < 56; i++) {
                            block[i] =  (byte) 0;
                    }
                    writeBigEndianInt(block, 56, (int) (digesttmp >> 32));
                    writeBigEndianInt(block, 60, (int) digesttmp);
                    processBlock(block, 0);
                    // With the buffers gone, a second call skips padding and writes the same
                    // digest again.
                    blockBuffer = null;
                    offsetArray = null;
            }
            writeBigEndianInt(output, offset, hashA);
            writeBigEndianInt(output, offset + 4, hashB);
            writeBigEndianInt(output, offset + 8, hashC);
            writeBigEndianInt(output, offset + 12, hashD);
            writeBigEndianInt(output, offset + 16, carryOver);
    }

    private final byte[] getDigest() {
            byte[] result = new byte[20];
            finishDigest(result, 0);
            return result;
    }

    private final void updateDigest(byte[] data, int offset, int length) {
            // A partial block is completed first. If the input is too short to complete it, the
            // loop is skipped and the bytes are only appended.
            if (bufferedLength > 0) {
                    int tmp2 = 64 - bufferedLength;
                    if (length >= tmp2) {
                            System.arraycopy(data, offset, blockBuffer, bufferedLength, tmp2);
                            processBlock(blockBuffer, 0);
                            bufferedLength = 0;
                            offset += tmp2;
                            length -= tmp2;
                    }
            }
            while (length >= 64) {
                    processBlock(data, offset);
                    offset += 64;
                    length -= 64;
            }
            System.arraycopy(data, offset, blockBuffer, bufferedLength, length);
            bufferedLength += length;
    }
    public static Displayable currentDisplayable() {
            // Returns null until loading has finished.
            return Display.getDisplay(midlet).getCurrent() == null ? null : loadCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }
    private void incrementUnlock() {
            loadCount++;
    }
    private static int readBigEndianInt(byte[] data, int offset) {
            return (data[offset] & 255) << 24 | (data[offset+1] & 255) << 16 | (data[offset+2] & 255) << 8 | data[offset+3] & 255;
    }

    private byte[] decryptPayload(byte[] keyPart, byte[] dataPart) {
            int length = dataPart.length;
            // The minimum of 36 bytes is 8 raw header bytes, 8 plaintext header bytes and a
            // 20-byte digest. Byte 0 must equal headerMarker, which is 2.
            if(length < 4 * 9 || dataPart[0] != headerMarker) {
                    throw new IllegalArgumentException();
            }
            // The keystream key is the SHA-1 of raw bytes 1..7 followed by keyPart. The same 7
            // bytes with a different keyPart give a different keystream.
            resetDigest();
            updateDigest(dataPart, 1, 7);
            updateDigest(keyPart, 0, keyPart.length);
            initCipher(getDigest());
            byte[] resultBuffer = new byte[length - 8];
            cipherBytes(dataPart, 8, resultBuffer, 0, length - 8);
            // The integrity digest covers all 8 raw header bytes plus the plaintext minus its
            // trailing 20 bytes. It is compared against those trailing 20 bytes.
            resetDigest();
            updateDigest(dataPart, 0, 8);
            updateDigest(resultBuffer, 0, length - 8 - 20);
            byte[] digestBuffer = getDigest();
            for(int index = 0; index < 20; index++) {
                    if(digestBuffer[index] != resultBuffer[length - 8 - 20 + index]) {
                            throw new IllegalArgumentException();
                    }
            }
            // The plaintext starts with the output length, then a word that must be -1. The
            // declared length must be at least length - 36, or the copy below throws. A larger
            // value leaves zeros at the end.
            int hashPos = readBigEndianInt(resultBuffer, 0);
            int hashLength = readBigEndianInt(resultBuffer, 4);
            byte[] output = new byte[hashPos];
            if (hashLength != -0x1) {
                    throw new IllegalArgumentException();
            } else {
                    System.arraycopy(resultBuffer, 8, output, 0, length - 4 * 9);
                    return output;
            }
    }

    private byte[] loadPayload() {
            try {
                    byte[] keyPart = new byte[16];
                    // Each decoded string must yield 8 bytes from getBytes, or arraycopy throws
                    // and null is returned.
                    System.arraycopy(decodeString("4d1;3187").getBytes(), 0, keyPart, 0, 8);
                    System.arraycopy(decodeString("g753be??").getBytes(), 0, keyPart, 8, 8);
                    return decryptPayload(keyPart, data);
            } catch(Exception e) {
            }
            return null;
    }

    private void loadResources() {
            try {
                    data = loadPayload();
                    int pos = 0;
                    // The leading 4-byte big-endian words become decimal strings. The image starts
                    // at byte 80, after 20 such words.
                    for (int i = 0; i < stringTable.length; i++) {
                            stringTable[i] =  new StringBuffer().append("").append((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255).toString();
                            pos += 4;
                    }
                    iconImage = Image.createImage(data, 80, data.length - 80);
                    // The payload is dropped once the image is built.
                    data = null;
                    if (iconImage == null)
                            midlet.notifyDestroyed();
            } catch(Exception e) {
                    data = null;
                    midlet.notifyDestroyed();
            }
    }
    
    /**
     * Draws the text in black at four one-pixel offsets, then in white (0xFFFFFF) on top, to give
     * an outline.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
            graphics.setColor(0);
            graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT); 
            graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    private static long checksum5 =  -72193853;
    private static long checksum13 = -270746416;
    private static int checksum18 = 19545;
}
