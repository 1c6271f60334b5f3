/*
 * Derives a keystream from AES-128 and XORs it into strings, sixteen bits per character. Two
 * independent table sets are built on first use, aesTables for decryptString and aesTablesAlt for
 * encryptString. Each set holds the S-box, four round tables, the 44-word expanded key, a
 * four-word seed and a stack depth. Each transform hashes the class and method name of the frame
 * at that depth and XORs the hash into the seed to form a starting block. It then encrypts that
 * block repeatedly, getting eight characters of keystream per block. The Text fields run a literal
 * through encryptString and then decryptString when Text is initialized.
 */
package com.dorbefen.locationmanager;

public class Constants {
public static class Text {
    /**
     * Each value is computed when the nested class is first initialized, which also triggers the
     * lazy table setup in both transforms; the four fields differ only in name.
     */
    public static final String textFirst = Constants.decryptString(Constants.encryptString(""));
    public static final String textSecond = Constants.decryptString(Constants.encryptString(""));
    public static final String textThird = Constants.decryptString(Constants.encryptString(""));
    public static final String textFourth = Constants.decryptString(Constants.encryptString(""));
}

/**
 * Rotates right because Java masks shift counts to five bits, so value << -distance shifts left by
 * 32 - distance; with distance 8, 0x11223344 becomes 0x44112233.
 */
private static final int rotateRightWord(int value, int distance)
{ return value >>> distance | value << -distance; }

/**
 * Passes each of the four bytes of value through table and reassembles them in place, low byte
 * first; the top byte needs no mask because shifting it left by 24 discards its sign-extended
 * bits.
 */
private static final int substituteWord(byte[] table, int value)
{
    try
    {
        return table[value & 0xff] & 0xff | (table[value >> 8 & 0xff] & 0xff) << 8
                | (table[value >> 16 & 0xff] & 0xff) << 16 | table[value >> 24 & 0xff] << 24;
    }
    catch (Exception e)
    {
        return table[value & 0x7f] >> 8;
    }
}

// Builds the S-box, round tables and expanded key used to decode string constants.
private static final void initAesTables()
{
    // powTab[i] will hold 3 to the power i in the AES field GF(2^8), where 3 generates all 255
    // nonzero elements.
    final int[] powTab = new int[256];
    final byte[] sBox = new byte[256];
    final int[] te0 = new int[256];
    final int[] te1 = new int[256];
    final int[] te2 = new int[256];
    final int[] te3 = new int[256];
    final int[] roundConst = new int[30];
    int power = 1;
    for (int i = 0; i < 256; i++)
    {
        powTab[i] = power;
        // Multiplies by 3 in the field: power << 1 doubles, (power >>> 7) * 283 XORs in 0x11B to
        // reduce when bit 7 was set, and the outer XOR adds the original; from 1 this gives 1, 3,
        // 5, 15.
        power ^= power << 1 ^ (power >>> 7) * 283;
    }
    // Zero has no inverse, so its entry is set directly to 0x63, the affine constant applied to
    // zero.
    sBox[0] = 99;
    try
    {
        for (int i = 0; i < 255; i++)
        {
            // 3^(255-i) times 3^i is 3^255 = 1, so this is the multiplicative inverse of
            // powTab[i].
            int inverse = powTab[255 - i];
            // Copying the byte into bits 8 to 15 makes right shifts by 4 to 7 act as left
            // rotations by 4 to 1 of the low byte; XOR with them and 0x63 is the AES affine step,
            // and the byte cast keeps the low eight bits.
            int doubled = inverse | inverse << 8;
            sBox[powTab[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++)
        {
            int s = sBox[i] & 0xff;
            // s2 is s times 2 in the field, so s ^ s2 is s times 3.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            // Packs the MixColumns column 2s, s, s, 3s from low byte to high byte; the & ~0 mask
            // leaves the value unchanged.
            int column = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            te0[i] = column;
            // te1 to te3 are te0 rotated left by 8, 16 and 24 bits, since a shift count of -8 acts
            // as 24; this lets one lookup per byte serve each row position.
            te1[i] = column << 8 | column >>> -8;
            te2[i] = column << 16 | column >>> -16;
            te3[i] = column << 24 | column >>> -24;
        }
        int rcon = 1;
        // Round constants are successive doublings 1, 2, 4 up to 0x80, then 0x1B, reduced the same
        // way; the 128-bit key expansion below reads only the first ten.
        for (int i = 0; i < 30; i++)
        {
            roundConst[i] = rcon;
            rcon = rcon << 1 ^ (rcon >>> 7) * 283;
        }
    }
    catch (Exception e)
    {
    }
    final byte[] key = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    // A 16-byte key gives Nk = 4 words and Nr = 10 rounds, so the schedule has (10 + 1) * 4 = 44
    // words.
    final int Nk = 4;
    final int Nr = Nk + 6;
    final int[] w = new int[(Nr + 1) * 4];
    for (int word = 0, offset = 0; offset < 16; offset += 4, word++)
    {
        // Key bytes are packed little endian; because + binds before &, the index reduces to word
        // & 3, which equals word for words 0 to 3.
        w[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
    }
    int total = Nr + 1 << 2;
    for (int i = Nk; i < total; i++)
    {
        // The index (i >> 2) * 4 + (i & 3) equals i, so c is the previous word.
        int c = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
        if (i % Nk == 0)
        {
            // Every fourth word is rotated and substituted; right rotation by 8 of a little-endian
            // word moves the lowest-addressed byte to the end, and roundConst[i / 4 - 1] indexes 0
            // to 9 for i from 4 to 40.
            c = substituteWord(sBox, rotateRightWord(c, 8)) ^ roundConst[i / Nk - 1];
        }
        else if (Nk > 6 && i % Nk == 4)
        {
            c = substituteWord(sBox, c);
        }
        // Each new word is the word four places back XORed with c, filling w[4] through w[43].
        w[(i >> 2) * 4 + (i & 3)] = w[(i - Nk >> 2) * 4 + (i - Nk & 3)] ^ c;
    }
    // Fixed words that decryptString XORs with a stack-frame hash to form its first block.
    final int[] seed = new int[4];
    seed[0] = 602778619;
    seed[1] = 52234322;
    seed[2] = -1869789328;
    seed[3] = 1221543659;
    // Slot layout read by decryptString: 0 S-box, 1 to 4 round tables, 5 expanded key, 6 seed, 7
    // stack depth as an Integer.
    aesTables = new Object[8];
    aesTables[0] = sBox;
    aesTables[1] = te0;
    aesTables[2] = te1;
    aesTables[3] = te2;
    aesTables[4] = te3;
    aesTables[5] = w;
    aesTables[6] = seed;
    // Runs after the array is assigned, because findCallerIndex writes slot 7 of aesTables.
    findCallerIndex();
}

// Stores the stack depth of the frame whose class and method name hash to the expected value.
private static final void findCallerIndex()
{
    try
    {
        // Frame 0 is getStackTrace itself, so the search starts at findCallerIndex and moves
        // outward through initAesTables and its callers.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int callerHash = -629155431;
        for (int depth = 1; depth < length; depth++)
        {
            StringBuilder builder = new StringBuilder();
            try
            {
                builder = builder.append(stackTrace[depth].getClassName())
                        .append(stackTrace[depth].getMethodName());
            }
            catch (Exception e)
            {
                // A failure while appending records depth 4, but the finally block still tests the
                // partial name and the loop goes on, so a later match or the fallback of 3
                // replaces it.
                aesTables[7] = 4;
            }
            finally
            {
                // Only the 32-bit String.hashCode of class name followed directly by method name
                // is compared, so the first frame with an equal hash ends the search.
                if (builder.toString().hashCode() == callerHash)
                {
                    aesTables[7] = depth;
                    return;
                }
            }
        }
        // No frame matched, so depth 3 is stored.
        aesTables[7] = 3;
    }
    catch (Exception e)
    {
        aesTables[7] = 3;
    }
}

/**
 * Returns a new String whose characters are message XORed with keystream; the keystream depends on
 * the seed and the frame at the stored depth, so one input can give different results from
 * different call sites.
 */
static final String decryptString(String message)
{
    // Tables are built only on the first call, which also fixes the stack depth used by every
    // later call.
    if (Constants.aesTables == null) initAesTables();
    final StackTraceElement[] stea = Thread.currentThread().getStackTrace();
    // The stored depth indexes this method's own trace, where index 0 is getStackTrace and 1 is
    // decryptString.
    final int csum = (stea[((Integer) Constants.aesTables[7]).intValue()].getClassName()
            + stea[((Integer) Constants.aesTables[7]).intValue()].getMethodName()).hashCode();
    final int[] seed = (int[]) Constants.aesTables[6];
    // The starting block is the frame hash XORed into each of the four seed words.
    int b0 = csum ^ seed[0];
    int b1 = csum ^ seed[1];
    int b2 = csum ^ seed[2];
    int b3 = csum ^ seed[3];
    final int[] aw = (int[]) Constants.aesTables[5];
    final int[] te0 = (int[]) Constants.aesTables[1];
    final int[] te1 = (int[]) Constants.aesTables[2];
    final int[] te2 = (int[]) Constants.aesTables[3];
    final int[] te3 = (int[]) Constants.aesTables[4];
    final byte[] sBox = (byte[]) Constants.aesTables[0];
    final char[] i_array = message.toCharArray();
    try
    {
        int length = i_array.length;
        for (int i = 0; i < length; i++)
        {
            // One 128-bit block covers eight 16-bit characters, so blocks are made at indices 0,
            // 8, 16 and so on; for 10 characters, characters 8 and 9 use b0 of the second block.
            if (i % 8 == 0)
            {
                // Initial AddRoundKey with expanded-key words 0 to 3.
                int x0 = b0 ^ aw[0];
                int x1 = b1 ^ aw[1];
                int x2 = b2 ^ aw[2];
                int x3 = b3 ^ aw[3];
                int roundNum;
                int nextRound;
                // Each pass applies two rounds, with aw[roundNum..+3] and then aw[roundNum+4..+7];
                // passes start at 4, 12, 20 and 28, so eight rounds run and roundNum ends at 36.
                for (roundNum = 4; roundNum < 36; roundNum = nextRound + 4)
                {
                    // Each te lookup does SubBytes and MixColumns for one byte, and taking byte j
                    // from word x(k+j) does ShiftRows; the top byte uses >>> 24 because a signed
                    // shift of a negative word would give a negative index.
                    int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ aw[roundNum];
                    int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ aw[roundNum + 1];
                    int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ aw[roundNum + 2];
                    int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ aw[roundNum + 3];
                    nextRound = roundNum + 4;
                    x0 = te0[y0 & 0xff] ^ te1[y1 >> 8 & 0xff] ^ te2[y2 >> 16 & 0xff] ^ te3[y3 >>> 24] ^ aw[nextRound];
                    x1 = te0[y1 & 0xff] ^ te1[y2 >> 8 & 0xff] ^ te2[y3 >> 16 & 0xff] ^ te3[y0 >>> 24] ^ aw[nextRound + 1];
                    x2 = te0[y2 & 0xff] ^ te1[y3 >> 8 & 0xff] ^ te2[y0 >> 16 & 0xff] ^ te3[y1 >>> 24] ^ aw[nextRound + 2];
                    x3 = te0[y3 & 0xff] ^ te1[y0 >> 8 & 0xff] ^ te2[y1 >> 16 & 0xff] ^ te3[y2 >>> 24] ^ aw[nextRound + 3];
                }
                // The ninth round uses words 36 to 39.
                int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ aw[roundNum];
                int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ aw[roundNum + 1];
                int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ aw[roundNum + 2];
                int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ aw[roundNum + 3];
                int lastRound = roundNum + 4;
                // The last round skips MixColumns, reading the S-box directly and XORing words 40
                // to 43; the result replaces b0 to b3, so the next block encrypts this one, as in
                // output feedback mode.
                b0 = sBox[y0 & 0xff] & 0xff ^ (sBox[y1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y3 >>> 24] << 24 ^ aw[lastRound + 0];
                b1 = sBox[y1 & 0xff] & 0xff ^ (sBox[y2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y0 >>> 24] << 24 ^ aw[lastRound + 1];
                b2 = sBox[y2 & 0xff] & 0xff ^ (sBox[y3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y1 >>> 24] << 24 ^ aw[lastRound + 2];
                b3 = sBox[y3 & 0xff] & 0xff ^ (sBox[y0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y2 >>> 24] << 24 ^ aw[lastRound + 3];
            }
            // Even indices take the high 16 bits of a word and odd indices the low 16, since the
            // char cast keeps only the low half; index 3, for example, uses the low half of b1.
            switch (i % 8)
            {
                case 0: i_array[i] = (char) (b0 >> 16 ^ i_array[i]);
                    break;
                case 1: i_array[i] = (char) (b0 ^ i_array[i]);
                    break;
                case 2: i_array[i] = (char) (b1 >> 16 ^ i_array[i]);
                    break;
                case 3: i_array[i] = (char) (b1 ^ i_array[i]);
                    break;
                case 4: i_array[i] = (char) (b2 >> 16 ^ i_array[i]);
                    break;
                case 5: i_array[i] = (char) (b2 ^ i_array[i]);
                    break;
                case 6: i_array[i] = (char) (b3 >> 16 ^ i_array[i]);
                    break;
                case 7: i_array[i] = (char) (b3 ^ i_array[i]);
                    break;
                default:
                    break;
            }
        }
    }
    catch (Exception e)
    {
    }
    // The array is returned whether or not the loop finished; because each step is an XOR,
    // applying the same keystream twice restores the input.
    return new String(i_array);
}

/**
 * Same right rotation as rotateRightWord, called only from initAesTablesAlt.
 */
private static final int rotateRightWordAlt(int value, int distance)
{ return value >>> distance | value << -distance; }

/**
 * Same byte substitution as substituteWord, called only by the key expansion in initAesTablesAlt.
 */
private static final int substituteWordAlt(byte[] table, int value)
{
    try
    {
        return table[value & 0xff] & 0xff | (table[value >> 8 & 0xff] & 0xff) << 8
                | (table[value >> 16 & 0xff] & 0xff) << 16 | table[value >> 24 & 0xff] << 24;
    }
    catch (Exception e)
    {
        return table[value & 0x7f] >> 8;
    }
}

// Builds the second set of tables and expanded key used to decode string constants.
private static final void initAesTablesAlt()
{
    // Builds the same field tables and key schedule as initAesTables; only the seed words, the
    // caller hash and the target array differ.
    final int[] powTab = new int[256];
    final byte[] sBox = new byte[256];
    final int[] te0 = new int[256];
    final int[] te1 = new int[256];
    final int[] te2 = new int[256];
    final int[] te3 = new int[256];
    final int[] roundConst = new int[30];
    int power = 1;
    for (int i = 0; i < 256; i++)
    {
        powTab[i] = power;
        power ^= power << 1 ^ (power >>> 7) * 283;
    }
    sBox[0] = 99;
    try
    {
        for (int i = 0; i < 255; i++)
        {
            int inverse = powTab[255 - i];
            int doubled = inverse | inverse << 8;
            sBox[powTab[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++)
        {
            int s = sBox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int column = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            te0[i] = column;
            te1[i] = column << 8 | column >>> -8;
            te2[i] = column << 16 | column >>> -16;
            te3[i] = column << 24 | column >>> -24;
        }
        int rcon = 1;
        for (int i = 0; i < 30; i++)
        {
            roundConst[i] = rcon;
            rcon = rcon << 1 ^ (rcon >>> 7) * 283;
        }
    }
    catch (Exception e)
    {
    }
    final byte[] key = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    final int Nk = 4;
    final int Nr = Nk + 6;
    final int[] w = new int[(Nr + 1) * 4];
    for (int word = 0, offset = 0; offset < 16; offset += 4, word++)
    {
        w[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
    }
    int total = Nr + 1 << 2;
    for (int i = Nk; i < total; i++)
    {
        int c = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
        if (i % Nk == 0)
        {
            c = substituteWordAlt(sBox, rotateRightWordAlt(c, 8)) ^ roundConst[i / Nk - 1];
        }
        else if (Nk > 6 && i % Nk == 4)
        {
            c = substituteWordAlt(sBox, c);
        }
        w[(i >> 2) * 4 + (i & 3)] = w[(i - Nk >> 2) * 4 + (i - Nk & 3)] ^ c;
    }
    // Seed words for encryptString, distinct from those in initAesTables, so the two transforms
    // start from different blocks for the same frame hash.
    final int[] seed = new int[4];
    seed[0] = 1190667569;
    seed[1] = 1935017200;
    seed[2] = -718418790;
    seed[3] = 1464809645;
    // Same slot layout as aesTables.
    aesTablesAlt = new Object[8];
    aesTablesAlt[0] = sBox;
    aesTablesAlt[1] = te0;
    aesTablesAlt[2] = te1;
    aesTablesAlt[3] = te2;
    aesTablesAlt[4] = te3;
    aesTablesAlt[5] = w;
    aesTablesAlt[6] = seed;
    // Runs after aesTablesAlt is assigned because findCallerIndexAlt writes its slot 7.
    findCallerIndexAlt();
}

// Stores the stack depth of the frame whose class and method name hash to the expected value.
private static final void findCallerIndexAlt()
{
    try
    {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        // A different target hash from findCallerIndex, so the two transforms can select different
        // frames.
        int callerHash = -342863761;
        for (int depth = 1; depth < length; depth++)
        {
            StringBuilder builder = new StringBuilder();
            try
            {
                builder = builder.append(stackTrace[depth].getClassName())
                        .append(stackTrace[depth].getMethodName());
            }
            catch (Exception e)
            {
                aesTablesAlt[7] = 4;
            }
            finally
            {
                if (builder.toString().hashCode() == callerHash)
                {
                    aesTablesAlt[7] = depth;
                    return;
                }
            }
        }
        // Fallback depth 3 when no frame matches, as in findCallerIndex.
        aesTablesAlt[7] = 3;
    }
    catch (Exception e)
    {
        aesTablesAlt[7] = 3;
    }
}

/**
 * Delegates to encryptString, adding this method's frame to the trace that encryptString inspects.
 */
static final String success(String message) { return encryptString(message); }

/**
 * Same keystream XOR as decryptString, driven by aesTablesAlt, its seed and its stored depth.
 */
static final String encryptString(String message)
{
    // Builds the alternate tables on the first call only.
    if (Constants.aesTablesAlt == null) initAesTablesAlt();
    final StackTraceElement[] stea = Thread.currentThread().getStackTrace();
    final int csum = (stea[((Integer) Constants.aesTablesAlt[7]).intValue()].getClassName()
            + stea[((Integer) Constants.aesTablesAlt[7]).intValue()].getMethodName()).hashCode();
    final int[] seed = (int[]) Constants.aesTablesAlt[6];
    int b0 = csum ^ seed[0];
    int b1 = csum ^ seed[1];
    int b2 = csum ^ seed[2];
    int b3 = csum ^ seed[3];
    final int[] aw = (int[]) Constants.aesTablesAlt[5];
    final int[] te0 = (int[]) Constants.aesTablesAlt[1];
    final int[] te1 = (int[]) Constants.aesTablesAlt[2];
    final int[] te2 = (int[]) Constants.aesTablesAlt[3];
    final int[] te3 = (int[]) Constants.aesTablesAlt[4];
    final byte[] sBox = (byte[]) Constants.aesTablesAlt[0];
    final char[] i_array = message.toCharArray();
    try
    {
        int length = i_array.length;
        for (int i = 0; i < length; i++)
        {
            if (i % 8 == 0)
            {
                int x0 = b0 ^ aw[0];
                int x1 = b1 ^ aw[1];
                int x2 = b2 ^ aw[2];
                int x3 = b3 ^ aw[3];
                int roundNum;
                int nextRound;
                // Ten rounds as in decryptString: eight in this loop, one with words 36 to 39,
                // then a final S-box round with words 40 to 43.
                for (roundNum = 4; roundNum < 36; roundNum = nextRound + 4)
                {
                    int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ aw[roundNum];
                    int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ aw[roundNum + 1];
                    int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ aw[roundNum + 2];
                    int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ aw[roundNum + 3];
                    nextRound = roundNum + 4;
                    x0 = te0[y0 & 0xff] ^ te1[y1 >> 8 & 0xff] ^ te2[y2 >> 16 & 0xff] ^ te3[y3 >>> 24] ^ aw[nextRound];
                    x1 = te0[y1 & 0xff] ^ te1[y2 >> 8 & 0xff] ^ te2[y3 >> 16 & 0xff] ^ te3[y0 >>> 24] ^ aw[nextRound + 1];
                    x2 = te0[y2 & 0xff] ^ te1[y3 >> 8 & 0xff] ^ te2[y0 >> 16 & 0xff] ^ te3[y1 >>> 24] ^ aw[nextRound + 2];
                    x3 = te0[y3 & 0xff] ^ te1[y0 >> 8 & 0xff] ^ te2[y1 >> 16 & 0xff] ^ te3[y2 >>> 24] ^ aw[nextRound + 3];
                }
                int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ aw[roundNum];
                int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ aw[roundNum + 1];
                int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ aw[roundNum + 2];
                int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ aw[roundNum + 3];
                int lastRound = roundNum + 4;
                b0 = sBox[y0 & 0xff] & 0xff ^ (sBox[y1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y3 >>> 24] << 24 ^ aw[lastRound + 0];
                b1 = sBox[y1 & 0xff] & 0xff ^ (sBox[y2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y0 >>> 24] << 24 ^ aw[lastRound + 1];
                b2 = sBox[y2 & 0xff] & 0xff ^ (sBox[y3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y1 >>> 24] << 24 ^ aw[lastRound + 2];
                b3 = sBox[y3 & 0xff] & 0xff ^ (sBox[y0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y2 >>> 24] << 24 ^ aw[lastRound + 3];
            }
            // Characters alternate between the high and low halves of b0 to b3, as in
            // decryptString.
            switch (i % 8)
            {
                case 0: i_array[i] = (char) (b0 >> 16 ^ i_array[i]);
                    break;
                case 1: i_array[i] = (char) (b0 ^ i_array[i]);
                    break;
                case 2: i_array[i] = (char) (b1 >> 16 ^ i_array[i]);
                    break;
                case 3: i_array[i] = (char) (b1 ^ i_array[i]);
                    break;
                case 4: i_array[i] = (char) (b2 >> 16 ^ i_array[i]);
                    break;
                case 5: i_array[i] = (char) (b2 ^ i_array[i]);
                    break;
                case 6: i_array[i] = (char) (b3 >> 16 ^ i_array[i]);
                    break;
                case 7: i_array[i] = (char) (b3 ^ i_array[i]);
                    break;
                default:
                    break;
            }
        }
    }
    catch (Exception e)
    {
    }
    // Returned even if the loop stopped on an exception.
    return new String(i_array);
}

/**
 * Null until decryptString first runs, then holds the eight slots filled by initAesTables.
 */
private static Object[] aesTables;
/**
 * Null until encryptString first runs, then filled by initAesTablesAlt with the same layout.
 */
private static Object[] aesTablesAlt;
}
