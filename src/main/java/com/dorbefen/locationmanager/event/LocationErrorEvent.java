/*
 * Holds an error code and message for a location error, and also carries a static string coder
 * built on AES-128 tables. On first use, initCipherTables fills keyTable with the tables and a key
 * schedule, and locateCallerIndex picks a stack depth. Each decrypt call seeds a 128-bit state
 * from the hash of the frame at that depth. It re-encrypts the state every eight chars and XORs
 * the 16-bit halves of its words onto the chars. Because XOR undoes itself, the same call both
 * encodes and decodes for the same frame.
 */
package com.dorbefen.locationmanager.event;

public class LocationErrorEvent {
    public Integer code;
    public String message;

    public LocationErrorEvent(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Sets message to an empty string rather than null, so readers of message need no null check.
     */
    public LocationErrorEvent(Integer code) {
        this.code = code;
        this.message ="";
    }

    /**
     * a << -b shifts by 32 - b, because Java uses only the low five bits of an int shift count;
     * for example, b = 8 moves the low byte to the top.
     */
    private static final int rotateRight(int a, int b) {
        return a >>> b | a << -b;
    }

    /**
     * Replaces each of the four bytes of i with its entry in the 256-entry table b and keeps each
     * byte in its position, so bits 8..15 of the result come from b[(i >> 8) & 0xFF]. The masks
     * keep every index in 0..255.
     */
    private static final int subWord(byte[] b, int i) {
        int fallback = b[0x0E] << 16;
        try {
            return (b[i & 0xFF] & 0xFF)
                    | ((b[(i >> 8) & 0xFF] & 0xFF) << 8)
                    | ((b[(i >> 16) & 0xFF] & 0xFF) << 16)
                    | (b[(i >> 24) & 0xFF] << 24);
        } catch (Exception e) {
            try {
                return b[i & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Builds, in order, the GF(2^8) power table, the S-box, four rotated round tables, the round
     * constants and a 44-word key schedule. It then stores them in keyTable and has
     * locateCallerIndex fill slot 7. decrypt relies on this slot layout: slot 0 is the S-box, 1-4
     * are the round tables, 5 is the schedule, 6 holds four words mixed into the start state, and
     * 7 is the frame depth.
     */
    private static final void initCipherTables() {
        int[] exp = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] s0 = new int[0x100];
        int[] s1 = new int[0x100];
        int[] s2 = new int[0x100];
        int[] s3 = new int[0x100];
        int[] rcon = new int[0x1E];

        int x = 0x01;
        // exp[k] is 3^k, because x ^ xtime(x) multiplies by 3. Multiplying 0x11B by the old bit 7
        // clears the overflow bit; for example, 0x80 becomes 0x80 ^ 0x100 ^ 0x11B = 0x9B.
        for (int k = 0x00; k < 0x100; k += 0x01) {
            exp[k] = x;
            x ^= (x << 0x01) ^ ((x >>> 0x07) * 0x11B);
        }

        // Zero has no inverse, so its entry is set directly and the loop fills the other 255.
        sbox[0x00] = 0x63;
        try {
            for (int k = 0x00; k < 0xFF; k += 0x01) {
                // exp[255 - k] is the inverse of exp[k] since 3^255 = 1; copying it into the upper
                // byte lets the right shifts act as 8-bit rotations in the affine step.
                int e = exp[0xFF - k];
                e |= e << 0x08;
                sbox[exp[k]] = (byte) ((e ^ (e >> 0x04) ^ (e >> 0x05) ^ (e >> 0x06)
                        ^ (e >> 0x07) ^ 0x63) & 0xFF);
            }
            for (int k = 0x00; k < 0x100; k += 0x01) {
                int s = sbox[k] & 0xFF;
                // s_bis is 2·s, so w packs the column 2s, s, s, 3s from low byte to high; s1..s3
                // are w rotated left by 8, 16 and 24 bits.
                int s_bis = (s << 0x01) ^ ((s >>> 0x07) * 0x11B);

                int w = ((s ^ s_bis) << 0x18) ^ (s << 0x10) ^ (s << 0x08) ^ s_bis;

                s0[k] = w;
                s1[k] = (w << 0x08) | (w >>> 0x18);
                s2[k] = (w << 0x10) | (w >>> 0x10);
                s3[k] = (w << 0x18) | (w >>> 0x08);
            }
            int u = 0x01;
            // Successive powers of 2 in GF(2^8); a 128-bit key uses only the first ten.
            for (int k = 0x00; k < 0x1E; k += 0x01) {
                rcon[k] = u;
                u = (u << 0x01) ^ ((u >>> 0x07) * 0x11B);
            }
        } catch (Exception e) {
            // keep whatever part of the tables was built
        }

        // key material is a placeholder
        byte[] key = new byte[16];

        // NK = 4 key words gives NR = 10 rounds, so the schedule needs (10 + 1) * 4 = 44 words.
        int NK = 0x04;
        int NR = NK + 0x06;
        int[] session = new int[(NR + 1) * 4];
        try {
            // Packs the 16 key bytes into four little-endian words.
            for (int k = 0x00; k < 0x10; k += 0x04) {
                session[k >> 2] = (key[k] & 0xFF) | ((key[k + 1] & 0xFF) << 8)
                        | ((key[k + 2] & 0xFF) << 16) | (key[k + 3] << 24);
            }
            for (int offset = NK; offset < (NR + 1) * 4; offset += 0x01) {
                int h = session[offset - 1];
                // Every fourth word is rotated, substituted and XORed with a round constant; the
                // right rotation by 8 is RotWord in this little-endian layout. The NK > 6 branch
                // never runs with NK = 4.
                if (offset % NK == 0) {
                    h = subWord(sbox, rotateRight(h, 8)) ^ rcon[(offset / NK) - 1];
                } else if (NK > 6 && offset % NK == 4) {
                    h = subWord(sbox, h);
                }
                session[offset] = session[offset - NK] ^ h;
            }
        } catch (Exception e) {
            // keep whatever part of the key schedule was built
        }

        // placeholder values
        int[] m = new int[]{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

        // keyTable must be assigned before locateCallerIndex runs, because that method writes slot
        // 7 of this array.
        keyTable = new Object [ ] {
                sbox, s0, s1, s2, s3, session, m, null
        };
        locateCallerIndex();
    }

    /**
     * Walks the current stack from index 1 and records in keyTable[7] the index of the first frame
     * whose class name plus method name hashes to tag; when no frame matches or the walk throws,
     * slot 7 ends as 3.
     */
    private static final void locateCallerIndex() {
        try {
            int i1 = 1;
            StackTraceElement[] copy = Thread.currentThread().getStackTrace();
            int len = copy.length;
            int tag = -2047573655;
            while (i1 < len) {
                int index = 0;
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(copy[i1].getClassName())
                            .append(copy[i1].getMethodName());
                } catch (Exception e) {
                    keyTable[7] = 4;
                } finally {
                    // The hash check sits in finally, so it runs even when building the name
                    // threw.
                    String templ = sb.toString();
                    index = templ.hashCode();
                    if (index == tag) {
                        keyTable[7] = i1;
                        return;
                    }
                }
                i1 += 1;
            }
            keyTable[7] = 3;
        } catch (Exception e) {
            keyTable[0x07] = 3;
        }
    }

    private static Object[] keyTable;

    /**
     * The keystream depends on the class and method name of the frame at depth keyTable[7], so
     * callers whose frame there differs get different output. A null argument throws at
     * toCharArray, outside the try block.
     */
    final static String decrypt(String obfusced) {
        if (keyTable == null) initCipherTables();

        StackTraceElement[] copie = Thread.currentThread().getStackTrace();
        String kT =
                copie[(int) keyTable[7]].getClassName()
                        + copie[(int) keyTable[7]].getMethodName();
        int tag = kT.hashCode();
        // The frame hash XORed with each of the four words in slot 6 forms the starting state.
        int s0 = tag ^ ((int[])  keyTable[6])[0];
        int s1 = tag ^ ((int[])  keyTable[6])[1];
        int s2 = tag ^ ((int[])  keyTable[6])[2];
        int s3 = tag ^ ((int[])  keyTable[6])[3];
        int t0 = 0;
        int t1 = 0;

        int[] session = (int[]) keyTable[5];

        int[] s0_bis = (int[]) keyTable[1];

        int[] s1_bis = (int[]) keyTable[2];

        int[] s2_bis = (int[]) keyTable[3];

        int[] s3_bis = (int[]) keyTable[4];

        int t2;
        int t;
        byte[] sbox = (byte[]) keyTable[0];

        char[] c = obfusced.toCharArray();
        try {
            int s = c.length;
            for (int k = 0x00; k < s; k+=0x01) {

                // every 8 chars the state is run through one block encryption
                if (k % 8 ==  0) {
                    // This is the initial key addition with schedule words 0..3. The state is the
                    // previous block's output, so each block feeds the next.
                    t0 = s0 ^ session[0];
                    t1 = s1 ^ session[1];
                    t2 = s2 ^ session[2];
                    t = s3 ^ session[3];

                    int r = 0x04;
                    // Each pass runs two full rounds on words r..r+7; r takes the values 4, 12, 20
                    // and 28 and exits at 36, giving eight rounds.
                    while (r < 0x24) {
                        s0 = s0_bis[t0 & 0xFF] ^ s1_bis[(t1 >> 0x08) & 0xFF] ^ s2_bis[(t2 >> 0x10) & 0xFF] ^ s3_bis[(t >>> 0x18)] ^ session[r ];
                        s1 = s0_bis[t1 & 0xFF] ^ s1_bis[(t2 >> 0x08) & 0xFF] ^ s2_bis[(t >> 0x10) & 0xFF] ^ s3_bis[(t0 >>> 0x18)] ^ session[r + 1];
                        s2 = s0_bis[t2 & 0xFF] ^ s1_bis[(t >> 0x08) & 0xFF] ^ s2_bis[(t0 >> 0x10) & 0xFF] ^ s3_bis[(t1 >>> 0x18)] ^ session[r + 2];
                        s3 = s0_bis[t & 0xFF] ^ s1_bis[(t0 >> 0x08) & 0xFF] ^ s2_bis[(t1 >> 0x10) & 0xFF] ^ s3_bis[(t2 >>> 0x18)] ^ session[r + 3];

                        r += 0x04;

                        t0 = s0_bis[s0 & 0xFF] ^ s1_bis[(s1 >> 0x08) & 0xFF] ^ s2_bis[(s2 >> 0x10) & 0xFF] ^ s3_bis[(s3 >>> 0x18)] ^ session[r];
                        t1 = s0_bis[s1 & 0xFF] ^ s1_bis[(s2 >> 0x08) & 0xFF] ^ s2_bis[(s3 >> 0x10) & 0xFF] ^ s3_bis[(s0 >>> 0x18)] ^ session[r + 1];
                        t2 = s0_bis[s2 & 0xFF] ^ s1_bis[(s3 >> 0x08) & 0xFF] ^ s2_bis[(s0 >> 0x10) & 0xFF] ^ s3_bis[(s1 >>> 0x18)] ^ session[r + 2];
                        t = s0_bis[s3 & 0xFF] ^ s1_bis[(s0 >> 0x08) & 0xFF] ^ s2_bis[(s1 >> 0x10) & 0xFF] ^ s3_bis[(s2 >>> 0x18)] ^ session[r + 3];

                        r += 0x04;
                    }

                    // The ninth round uses words 36..39.
                    s0 = s0_bis[t0 & 0xFF] ^ s1_bis[(t1 >> 0x08) & 0xFF] ^ s2_bis[(t2 >> 0x10) & 0xFF] ^ s3_bis[(t >>> 0x18)] ^ session[r];
                    s1 = s0_bis[t1 & 0xFF] ^ s1_bis[(t2 >> 0x08) & 0xFF] ^ s2_bis[(t >> 0x10) & 0xFF] ^ s3_bis[(t0 >>> 0x18)] ^ session[r + 1];
                    s2 = s0_bis[t2 & 0xFF] ^ s1_bis[(t >> 0x08) & 0xFF] ^ s2_bis[(t0 >> 0x10) & 0xFF] ^ s3_bis[(t1 >>> 0x18)] ^ session[r + 2];
                    s3 = s0_bis[t & 0xFF] ^ s1_bis[(t0 >> 0x08) & 0xFF] ^ s2_bis[(t1 >> 0x10) & 0xFF] ^ s3_bis[(t2 >>> 0x18)] ^ session[r + 3];

                    // The last round skips the column mix: it applies plain S-box bytes with
                    // shifted rows and then words 40..43.
                    t0 = sbox[s0 & 0xFF] & 0xFF ^ ((sbox[(s1 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^ ((sbox[(s2 >> 0x10) & 0xFF] & 0xFF) << 0x10)
                            ^ (sbox[(s3 >>> 0x18)] << 0x18) ^ session[r + 0x04];
                    t1 = sbox[s1 & 0xFF] & 0xFF ^ ((sbox[(s2 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^ ((sbox[(s3 >> 0x10) & 0xFF] & 0xFF) << 0x10)
                            ^ (sbox[(s0 >>> 0x18)] << 0x18) ^ session[r + 0x05];
                    t2 = sbox[s2 & 0xFF] & 0xFF ^ ((sbox[(s3 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^ ((sbox[(s0 >> 0x10) & 0xFF] & 0xFF) << 0x10)
                            ^ (sbox[(s1 >>> 0x18)] << 0x18) ^ session[r + 0x06];
                    t = sbox[s3 & 0xFF] & 0xFF ^ ((sbox[(s0 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^ ((sbox[(s1 >> 0x10) & 0xFF] & 0xFF) << 0x10)
                            ^ (sbox[(s2 >>> 0x18)] << 0x18) ^ session[r + 0x07];

                    // The output block becomes the new state for the next eight chars.
                    s0 = t0;
                    s1 = t1;
                    s2 = t2;
                    s3 = t;
                }

                // Each word supplies two chars, high half first, from s0 through s3. The char cast
                // keeps the low 16 bits, so s0 = 0x12345678 gives 0x1234 for char 0 and 0x5678 for
                // char 1.
                int _index = k % 8;
                switch (_index) {
                    case 0:
                        c[k] ^= (char)(s0 >> 0x10);
                        break;
                    case 1:
                        c[k] ^= (char) (s0);
                        break;
                    case 2:
                        c[k] ^= (char)(s1 >> 0x10);
                        break;
                    case 3:
                        c[k] ^= (char) (s1);
                        break;
                    case 4:
                        c[k] ^= (char)(s2 >> 0x10);
                        break;
                    case 5:
                        c[k] ^= (char) (s2);
                        break;
                    case 6:
                        c[k] ^= (char)(s3 >> 0x10);
                        break;
                    case 7:
                        c[k] ^= (char) (s3);
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        return new String(c);
    }
}
