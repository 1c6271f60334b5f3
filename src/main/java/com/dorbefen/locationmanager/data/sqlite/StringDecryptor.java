/*
 * Recovers strings at runtime by XOR-ing each character with a keystream from an AES-128 block
 * cipher implemented in this class. On the first decrypt call, init builds the S-box, T-tables and
 * expanded key once, and stores them in the shared tables array together with a block mask and a
 * stack-frame index. decrypt seeds the cipher state from the hash of the class and method name
 * found at that frame index, so the same input yields different output depending on which method
 * sits at that depth. Because XOR is its own inverse, the same routine both encodes and decodes.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class StringDecryptor {
    // [0] S-box, [1..4] T-tables, [5] round keys, [6] block mask, [7] caller frame index
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits, so << -distance shifts left by 32 - distance. For
     * distance 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int number, int distance) {
        return number >>> distance | number << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry while keeping byte positions.
     * Every index is masked to 0..255, so the lookups stay within the 256-entry table.
     */
    private static final int subWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            int i = sBox[(word & 0xFF)] & 0xFF;
            int j = sBox[(word >> 8 & 0xFF)] & 0xFF;
            j <<= 8;
            i |= j;
            j = sBox[(word >> 16 & 0xFF)] & 0xFF;
            j <<= 16;
            i |= j;
            return i | sBox[(word >> 24 & 0xFF)] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7F] >> 8;
            } catch (Exception ignored) {
                return fallback;
            }
        }
    }

    // Builds the S-box, lookup tables and expanded key used by decrypt.
    private static final void init() {
        int[] expTable = new int[256];
        byte[] sBox = new byte[256];
        int[] tTable0 = new int[256];
        int[] tTable1 = new int[256];
        int[] tTable2 = new int[256];
        int[] tTable3 = new int[256];
        int[] roundConstants = new int[30];
        int i = 1;
        // Fills expTable with successive powers of 3 in GF(2^8). m is i doubled, reduced by 283
        // (0x11B) when the top bit is set, and i ^ 2i = 3i, giving 1, 3, 5, 15 and so on.
        for (int j = 0; j < 256; j++) {
            expTable[j] = i;
            int m = (i << 1 ^ (i >>> 7) * 283);
            i ^= m;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the affine
        // constant.
        sBox[0] = 99;
        // expTable[255 - j] is the inverse of expTable[j] because 3^255 = 1. Duplicating the byte
        // into n lets right shifts by 4 to 7 act as byte rotations for the affine transform, which
        // ends with an XOR against 0x63.
        for (int j = 0; j < 255; j++) {
            int m = expTable[(255 - j)];
            int n = m | m << 8;
            sBox[expTable[j]] = (byte) (n ^ n >> 4 ^ n >> 5 ^ n >> 6 ^ n >> 7 ^ 0x63);
        }
        // Each column packs 2·s in the low byte, s in the two middle bytes and 3·s in the top
        // byte, which is MixColumns on a little-endian word. The other three tables hold the same
        // column rotated left by 8, 16 and 24 bits.
        for (int j = 0; j < 256; j++) {
            int m = sBox[j] & 0xFF;
            int n = m << 1 ^ (m >>> 7) * 283;
            int column = ((n ^ m) << 24 ^ m << 16 ^ m << 8 ^ n) & 0xFFFFFFFF;
            tTable0[j] = column;
            tTable1[j] = (column << 8 | column >>> -8);
            tTable2[j] = (column << 16 | column >>> -16);
            tTable3[j] = (column << 24 | column >>> -24);
        }
        i = 1;
        // Round constants are powers of 2 in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B, 0x36. With 44 key
        // words, only indices 0 to 9 are read.
        for (int j = 0; j < 30; j++) {
            roundConstants[j] = i;
            i = (i >>> 7) * 283 ^ i << 1;
        }
        // Cipher key (placeholder values)
        byte[] keyBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // k is the key length in words, and rounds follows the AES rule k + 6, giving 10 rounds
        // and 44 expanded words.
        int k = 4;
        int rounds = k + 6;
        int[] roundKeys = new int[4 * (rounds + 1)];
        int offset = 0;
        // Loads the 16 key bytes as four little-endian words. The index (w >> 2) * 4 + (w & 3)
        // equals w for any non-negative w, so words are stored in sequence.
        for (int wordIndex = 0; offset < 16; wordIndex++) {
            int start = offset;
            offset += 4;
            roundKeys[((wordIndex >> 2) * 4 + (wordIndex & 0x3))] = ((keyBytes[start] & 0xFF | (keyBytes[(start + 1)] & 0xFF) << 8 | (keyBytes[(start + 2)] & 0xFF) << 16 | keyBytes[(start + 3)] << 24));
        }
        // Every fourth word is rotated, substituted and XOR-ed with the next round constant. Each
        // word is then that value XOR-ed with the word k positions earlier.
        for (int w = k; w < 4 * (rounds + 1); w++) {
            int temp = roundKeys[((w - 1 >> 2) * 4 + (w - 1 & 0x3))];
            if (w % k == 0) {
                temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[(w / k - 1)];
            } else {
                if ((k > 6) && (w % k == 4)) {
                    temp = subWord(sBox, temp);
                }
            }
            roundKeys[((w >> 2) * 4 + (w & 0x3))] = (roundKeys[((w - k >> 2) * 4 + (w - k & 0x3))] ^ temp);
        }
        // Initial block mask (placeholder values)
        int[] blockMask = new int[] {0, 0, 0, 0};
        // resolveCallerIndex has to run after this assignment because it writes slot 7 of this
        // array directly.
        tables = new Object[]{sBox, tTable0, tTable1, tTable2, tTable3, roundKeys, blockMask, null};
        resolveCallerIndex();
    }

    // Finds the stack frame whose class and method name hash to a fixed value and stores its index.
    private static final void resolveCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;

            // Frame 0 is skipped; if no frame's name matches, the index falls back to 3.
            for (int i = 1; i < length; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    if (stringBuilder.toString().hashCode() == -959391208) {
                        tables[7] = i;
                        return;
                    }
                }
            }
            tables[7] = 3;
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    // Decodes the string with a keystream derived from the calling frame's class and method name.
    static final String decrypt(String string) {
        // The frame index chosen on the first call is reused by every later call, so each later
        // call's key depends on whichever method sits at that depth of its own stack.
        if (tables == null)
            init();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // This hash is XOR-ed into all four mask words to form the starting state, so moving,
        // renaming or wrapping the calling method changes the output.
        int k = (stack[((int) tables[7])].getClassName() + stack[((int) tables[7])].getMethodName()).hashCode();
        int n0 = k ^ ((int[]) tables[6])[0];
        int n1 = k ^ ((int[]) tables[6])[1];
        int n2 = k ^ ((int[]) tables[6])[2];
        int n3 = k ^ ((int[]) tables[6])[3];
        int[] roundKeys = (int[]) tables[5];
        int[] tTable0 = (int[]) tables[1];
        int[] tTable1 = (int[]) tables[2];
        int[] tTable2 = (int[]) tables[3];
        int[] tTable3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] c = string.toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            // A new 128-bit block is made every 8 characters by encrypting the previous state, so
            // the state feeds back into itself. Characters 0 to 7 use the first encryption of the
            // seeded state, characters 8 to 15 use the second, and so on.
            if (i % 8 == 0) {
                int t0 = 0;
                int t1 = 0;
                int t2 = 0;
                int t3 = 0;
                // The initial AddRoundKey uses words 0 to 3.
                int j = n0 ^ roundKeys[0];
                n0 = j;
                j = n1 ^ roundKeys[1];
                n1 = j;
                j = n2 ^ roundKeys[2];
                n2 = j;
                j = n3 ^ roundKeys[3];
                n3 = j;
                // Each pass performs two full T-table rounds with round keys j to j+7. Four passes
                // cover rounds 1 to 8 and leave j at 36.
                for (j = 4; j < 36; ) {
                    t0 = tTable0[(n0 & 0xFF)] ^ tTable1[(n1 >> 8 & 0xFF)] ^ tTable2[(n2 >> 16 & 0xFF)] ^ tTable3[(n3 >>> 24)] ^ roundKeys[j];
                    t1 = tTable0[(n1 & 0xFF)] ^ tTable1[(n2 >> 8 & 0xFF)] ^ tTable2[(n3 >> 16 & 0xFF)] ^ tTable3[(n0 >>> 24)] ^ roundKeys[(j + 1)];
                    t2 = tTable0[(n2 & 0xFF)] ^ tTable1[(n3 >> 8 & 0xFF)] ^ tTable2[(n0 >> 16 & 0xFF)] ^ tTable3[(n1 >>> 24)] ^ roundKeys[(j + 2)];
                    t3 = tTable0[(n3 & 0xFF)] ^ tTable1[(n0 >> 8 & 0xFF)] ^ tTable2[(n1 >> 16 & 0xFF)] ^ tTable3[(n2 >>> 24)] ^ roundKeys[(j + 3)];
                    n0 = tTable0[(t0 & 0xFF)] ^ tTable1[(t1 >> 8 & 0xFF)] ^ tTable2[(t2 >> 16 & 0xFF)] ^ tTable3[(t3 >>> 24)] ^ roundKeys[(j + 4)];
                    n1 = tTable0[(t1 & 0xFF)] ^ tTable1[(t2 >> 8 & 0xFF)] ^ tTable2[(t3 >> 16 & 0xFF)] ^ tTable3[(t0 >>> 24)] ^ roundKeys[(j + 5)];
                    n2 = tTable0[(t2 & 0xFF)] ^ tTable1[(t3 >> 8 & 0xFF)] ^ tTable2[(t0 >> 16 & 0xFF)] ^ tTable3[(t1 >>> 24)] ^ roundKeys[(j + 6)];
                    n3 = tTable0[(t3 & 0xFF)] ^ tTable1[(t0 >> 8 & 0xFF)] ^ tTable2[(t1 >> 16 & 0xFF)] ^ tTable3[(t2 >>> 24)] ^ roundKeys[(j + 7)];
                    j += 8;
                }
                // Round 9 uses words 36 to 39. The final round, with words 40 to 43, uses plain
                // S-box lookups with no MixColumns, as the last AES round omits it.
                t0 = tTable0[(n0 & 0xFF)] ^ tTable1[(n1 >> 8 & 0xFF)] ^ tTable2[(n2 >> 16 & 0xFF)] ^ tTable3[(n3 >>> 24)] ^ roundKeys[j];
                t1 = tTable0[(n1 & 0xFF)] ^ tTable1[(n2 >> 8 & 0xFF)] ^ tTable2[(n3 >> 16 & 0xFF)] ^ tTable3[(n0 >>> 24)] ^ roundKeys[(j + 1)];
                t2 = tTable0[(n2 & 0xFF)] ^ tTable1[(n3 >> 8 & 0xFF)] ^ tTable2[(n0 >> 16 & 0xFF)] ^ tTable3[(n1 >>> 24)] ^ roundKeys[(j + 2)];
                t3 = tTable0[(n3 & 0xFF)] ^ tTable1[(n0 >> 8 & 0xFF)] ^ tTable2[(n1 >> 16 & 0xFF)] ^ tTable3[(n2 >>> 24)] ^ roundKeys[(j + 3)];
                j += 4;
                n0 = (sBox[(t0 & 0xFF)] & 0xFF ^ (sBox[(t1 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(t2 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(t3 >>> 24)] << 24 ^ roundKeys[(j + 0)]);
                n1 = (sBox[(t1 & 0xFF)] & 0xFF ^ (sBox[(t2 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(t3 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(t0 >>> 24)] << 24 ^ roundKeys[(j + 1)]);
                n2 = (sBox[(t2 & 0xFF)] & 0xFF ^ (sBox[(t3 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(t0 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(t1 >>> 24)] << 24 ^ roundKeys[(j + 2)]);
                n3 = (sBox[(t3 & 0xFF)] & 0xFF ^ (sBox[(t0 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(t1 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(t2 >>> 24)] << 24 ^ roundKeys[(j + 3)]);
            }
            // Each state word supplies two characters: the even position takes its high 16 bits
            // and the odd position its low 16 bits, since the char cast keeps only the low 16.
            // With n0 = 0x12345678, c[0] is XOR-ed with 0x1234 and c[1] with 0x5678.
            switch (i % 8) {
                case 0:
                    c[i] = ((char) (c[i] ^ n0 >> 16));
                    break;
                case 1:
                    c[i] = ((char) (c[i] ^ n0));
                    break;
                case 2:
                    c[i] = ((char) (c[i] ^ n1 >> 16));
                    break;
                case 3:
                    c[i] = ((char) (c[i] ^ n1));
                    break;
                case 4:
                    c[i] = ((char) (c[i] ^ n2 >> 16));
                    break;
                case 5:
                    c[i] = ((char) (c[i] ^ n2));
                    break;
                case 6:
                    c[i] = ((char) (c[i] ^ n3 >> 16));
                    break;
                case 7:
                    c[i] = ((char) (c[i] ^ n3));
            }
        }
        // toCharArray works on a copy, so the input string is left unchanged and a new string is
        // returned.
        return new String(c);
    }
}
