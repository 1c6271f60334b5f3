/*
 * Parses a schedule string into a start and end Calendar, plus either a list of weekday numbers or
 * one fixed calendar date, and then tells whether a given moment falls inside that schedule. parse
 * splits the input into a day part and a time part; the day part is a single date, a weekday range
 * that is expanded into a list, or a plain list of weekdays. For weekday schedules, matches and
 * updateDate move start and end onto the date being tested before any comparison, so these two
 * public fields are shared state that each check overwrites. The format, pattern, separator and
 * label strings all come from decode, which builds its lookup tables on its first call and derives
 * its key stream from the name of a calling frame.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    /**
     * One formatter shared by every instance; only toString uses it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleEvent.decodeString(decode("")));
    /**
     * parse uses this to tell a single date apart from a two-number weekday range, since both
     * contain the same separator.
     */
    private static Pattern datePattern = Pattern.compile(ScheduleEvent.decodeString(decode("")));

    public Calendar start;
    public Calendar end;
    /**
     * Holds weekday numbers in Calendar.DAY_OF_WEEK numbering, which is what matches passes to
     * containsDay; the list stays empty for date-specific schedules, and duplicate entries do no
     * harm to contains.
     */
    private List<Integer> days = new ArrayList<>();
    private boolean dateSpecific = false;
    // Cipher tables used by decode(), built on first use
    private static Object[] tables;

    /**
     * Parsing happens at once, so malformed input throws here, from parse, as
     * ArrayIndexOutOfBoundsException or NumberFormatException.
     */
    public Schedule(String value) {
        parse(value);
    }

    /**
     * For weekday schedules this first moves start and end onto the day of date, so a call changes
     * this object's fields; only end is compared, so a time before start still returns true when
     * its weekday is listed.
     */
    public boolean matches(Calendar date) {
        if (!dateSpecific) {
            updateDate(date);
            if (!containsDay(date.get(Calendar.DAY_OF_WEEK))) return false;
        }
        // The bound is exclusive: a date exactly equal to end returns false.
        return date.before(end);
    }

    public boolean isDateSpecific() {
        return dateSpecific;
    }

    /**
     * For weekday schedules, end carries whichever date updateDate last received, or the parse
     * date if updateDate has not been called.
     */
    public boolean isExpired() {
        return Calendar.getInstance(Locale.US).after(end);
    }

    /**
     * Only year and day of year are copied, so the parsed hour and minute stay. Example: a 22:00
     * to 02:00 schedule updated to 5 March gets start 5 March 22:00 and end 5 March 02:00; end is
     * before start, so it moves to 6 March 02:00.
     */
    public void updateDate(Calendar date) {
        if (dateSpecific) return;
        start.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, date.get(Calendar.YEAR));
        // This test must come after both fields are on the same day; without the roll, end would
        // sit before start and matches would reject every time in an overnight window.
        if (end.before(start)) {
            // Then this event crosses to midnight.  The shedule must belong to today's events start-date.
            // Since we're updating an end-date that ends after midnight we need it to reflect tomorrow's date.
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * tokens[0] is the day part and tokens[1] the time part; both Calendars start at the current
     * moment, and only the fields set below change, so weekday schedules keep today's date until
     * updateDate runs.
     */
    private void parse(String schedule) {
        String[] tokens = schedule.split(ScheduleEvent.decodeString(decode("")));
        start = Calendar.getInstance(Locale.US);
        end = Calendar.getInstance(Locale.US);

        // A day part containing this separator is a date when datePattern matches the whole token,
        // and otherwise a two-number weekday range.
        if (tokens[0].contains(ScheduleEvent.decodeString(decode("")))) {
            if (datePattern.matcher(tokens[0]).matches()) {
                // Then this is a date-specific event.
                dateSpecific = true;
                String[] dateTokens = tokens[0].split(ScheduleEvent.decodeString(decode("")));
                start.set(Calendar.YEAR, Integer.parseInt(dateTokens[0]));
                // Calendar.MONTH counts from zero, so a parsed 12 is stored as 11.
                start.set(Calendar.MONTH, Integer.parseInt(dateTokens[1])-1);
                start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTokens[2]));
                // Copy the date.  Fix the time-components below
                end.set(Calendar.YEAR, start.get(Calendar.YEAR));
                end.set(Calendar.MONTH, start.get(Calendar.MONTH));
                end.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
            } else {
                // Make a list of days between bounds.
                String[] weekdayTokens = tokens[0].split(ScheduleEvent.decodeString(decode("")));
                Integer weekdayStart = Integer.parseInt(weekdayTokens[0]);
                Integer weekdayEnd = Integer.parseInt(weekdayTokens[1]);
                // Both ends are included: 2 and 6 give [2, 3, 4, 5, 6]; when the first number is
                // larger, nothing is added and no weekday can match.
                for (int n=weekdayStart;n<=weekdayEnd;n++) {
                    days.add(n);
                }
            }
        } else {
            // Else simply parse a days-list
            String[] weekDayTokens = tokens[0].split(ScheduleEvent.decodeString(decode("")));
            // Each token must be an integer, or NumberFormatException is thrown.
            for (int n=0;n<weekDayTokens.length;n++) {
                days.add(Integer.parseInt(weekDayTokens[n]));
            }
        }
        // The time part splits into a start and an end time, and each of those into hour and
        // minute; a missing piece throws ArrayIndexOutOfBoundsException.
        String[] timeTokens = tokens[1].split(ScheduleEvent.decodeString(decode("")));

        String[] timeStartTokens = timeTokens[0].split(ScheduleEvent.decodeString(decode("")));
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStartTokens[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(timeStartTokens[1]));
        // Seconds and milliseconds are cleared so the bounds fall exactly on the minute rather
        // than keeping the fraction left from getInstance.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        String[] timeEndTokens = timeTokens[1].split(ScheduleEvent.decodeString(decode("")));
        end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeEndTokens[0]));
        end.set(Calendar.MINUTE, Integer.parseInt(timeEndTokens[1]));
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // Only date-specific schedules roll over here; weekday schedules get the same roll in
        // updateDate each time they are moved. Example: 10 June, 23:00 to 01:00, gives end 11 June
        // 01:00.
        if (dateSpecific && end.before(start)) {
            // Then this event crosses to midnight.  The shedule must belong to today's events start-date.
            // Since we're updating an end-date that ends after midnight we need it to reflect tomorrow's date.
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public Boolean containsDay(int d) {
        return days.contains(d);
    }

    /**
     * Builds a debug text from both bounds, formatted through dateFormat, and the days list.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ScheduleEvent.decodeString(decode(""))).append(dateFormat.format(start.getTime()));
        sb.append(ScheduleEvent.decodeString(decode(""))).append(dateFormat.format(end.getTime()));
        sb.append(ScheduleEvent.decodeString(decode(""))).append(days);
        sb.append(ScheduleEvent.decodeString(decode("")));
        return sb.toString();
    }

    // Rotates the word right by the given distance
    private static final int compare(int value, int distance) {
        // Java masks shift counts to five bits, so -distance acts as 32 - distance; distance 8
        // gives value >>> 8 | value << 24.
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of the word
    private static final int subWord(byte[] sbox, int word) {
        // The top byte needs no & 0xff because the left shift by 24 drops its sign-extended bits.
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    /**
     * Fills the shared tables array once: a byte substitution table, four column tables, round
     * constants and 44 expanded key words, then the caller depth in slot 7.
     */
    private static final void buildTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            // Bit 8 of x << 1 is cleared by XOR with 283 whenever bit 7 of x was set, so each
            // entry stays below 256.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Index 0 is set apart because the loop below writes only at indexes taken from powers.
        sbox[0] = 99;
        for (int n = 0; n < 255; n++) {
            int inverse = powers[255 - n];
            int v = inverse | inverse << 8;
            sbox[powers[n]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
        }
        for (int n = 0; n < 256; n++) {
            int s = sbox[n] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int column = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            t0[n] = column;
            // Each table is t0 rotated by another 8 bits, so the rounds in decode read one byte
            // per table and never rotate at run time.
            t1[n] = column << 8 | column >>> -8;
            t2[n] = column << 16 | column >>> -16;
            t3[n] = column << 24 | column >>> -24;
        }
        int rd = 1;
        for (int n = 0; n < 30; n++) {
            rcon[n] = rd;
            rd = rd << 1 ^ (rd >>> 7) * 283;
        }

        byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Key expansion
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // The shift binds after the addition: (10 + 1) << 2 gives 44 words, four per round key.
        int total = rounds + 1 << 2;
        for (int n = keyWords; n < total; n++) {
            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
            // Every fourth word is rotated, substituted and XORed with a round constant; the
            // keyWords > 6 branch never runs, since keyWords is 4.
            if (n % keyWords == 0) {
                temp = subWord(sbox, compare(temp, 8)) ^ rcon[n / keyWords - 1];
            } else if (keyWords > 6 && n % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
        }

        int[] seed = new int[] { 2030986777, -219650094, -1716955555, -1365856302 };

        // Slot layout read by decode: 0 substitution table, 1 to 4 column tables, 5 round keys, 6
        // seed, 7 stack depth.
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = t0;
        built[2] = t1;
        built[3] = t2;
        built[4] = t3;
        built[5] = roundKeys;
        built[6] = seed;
        // tables must be assigned before verifyCaller runs, because that method writes slot 7 of
        // this array.
        tables = built;
        verifyCaller();
    }

    // Finds the stack depth of the frame used to derive the key stream
    private static final void verifyCaller() {
        try {
            StackTraceElement stack[] = Thread.currentThread().getStackTrace();
            for (int n = 1, len = stack.length; n < len; n++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stack[n].getClassName())
                            .append(stack[n].getMethodName());
                } catch (Exception ex) {
                    // After 4 is stored, the finally block still runs its check and the loop goes
                    // on, so a later match or the fallback of 3 can replace it.
                    tables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -618016256) {
                        tables[7] = n;
                        return;
                    }
                }
            }
            tables[7] = 3;
        } catch (Exception ex) {
            tables[7] = 3;
        }
    }

    /**
     * Forwards to decode; the extra frame shifts which frame sits at the stored depth, so the key
     * stream can differ from a direct call.
     */
    static final String c(String text) {
        return decode(text);
    }

    static final String decode(String text) {
        if (tables == null) {
            buildTables();
        }
        // The key stream depends on the class and method name of the calling frame
        StackTraceElement stack[] = Thread.currentThread().getStackTrace();
        // The hash of that frame's class and method name is XORed into all four seed words, so the
        // same text gives different characters when read from a different frame.
        int hash = (stack[((Integer) tables[7]).intValue()].getClassName()
                + stack[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int b0 = hash ^ seed[0];
        int b1 = hash ^ seed[1];
        int b2 = hash ^ seed[2];
        int b3 = hash ^ seed[3];
        int[] rkeys = (int[]) tables[5];
        int[] s0 = (int[]) tables[1];
        int[] s1 = (int[]) tables[2];
        int[] s2 = (int[]) tables[3];
        int[] s3 = (int[]) tables[4];
        byte[] s5 = (byte[]) tables[0];

        char[] chars = text.toCharArray();
        // Each block yields four 32-bit words, split into eight 16-bit halves, so a new block is
        // needed every 8 characters.
        for (int n = 0, len = chars.length; n < len; n++) {
            // The block input is b0 to b3, which hold the hashed seed at first and then the
            // previous block's output.
            if ((n % 8) == 0) {
                // Encrypt the counter block to produce the next 8 characters of key stream
                int q0 = b0 ^ rkeys[0];
                int q1 = b1 ^ rkeys[1];
                int q2 = b2 ^ rkeys[2];
                int q3 = b3 ^ rkeys[3];
                int round;
                int next;
                // round runs 4, 12, 20 and 28, two table rounds per pass; one more round uses keys
                // 36 to 39, and the last, substitution-only round uses keys 40 to 43, so all 44
                // words are used.
                for (round = 4; round < 36; round = next + 4) {
                    int u0 = s0[q0 & 0xff] ^ s1[q1 >> 8 & 0xff] ^ s2[q2 >> 16 & 0xff] ^ s3[q3 >>> 24] ^ rkeys[round];
                    int u1 = s0[q1 & 0xff] ^ s1[q2 >> 8 & 0xff] ^ s2[q3 >> 16 & 0xff] ^ s3[q0 >>> 24] ^ rkeys[round + 1];
                    int u2 = s0[q2 & 0xff] ^ s1[q3 >> 8 & 0xff] ^ s2[q0 >> 16 & 0xff] ^ s3[q1 >>> 24] ^ rkeys[round + 2];
                    int u3 = s0[q3 & 0xff] ^ s1[q0 >> 8 & 0xff] ^ s2[q1 >> 16 & 0xff] ^ s3[q2 >>> 24] ^ rkeys[round + 3];
                    next = round + 4;
                    q0 = s0[u0 & 0xff] ^ s1[u1 >> 8 & 0xff] ^ s2[u2 >> 16 & 0xff] ^ s3[u3 >>> 24] ^ rkeys[next];
                    q1 = s0[u1 & 0xff] ^ s1[u2 >> 8 & 0xff] ^ s2[u3 >> 16 & 0xff] ^ s3[u0 >>> 24] ^ rkeys[next + 1];
                    q2 = s0[u2 & 0xff] ^ s1[u3 >> 8 & 0xff] ^ s2[u0 >> 16 & 0xff] ^ s3[u1 >>> 24] ^ rkeys[next + 2];
                    q3 = s0[u3 & 0xff] ^ s1[u0 >> 8 & 0xff] ^ s2[u1 >> 16 & 0xff] ^ s3[u2 >>> 24] ^ rkeys[next + 3];
                }
                int u0 = s0[q0 & 0xff] ^ s1[q1 >> 8 & 0xff] ^ s2[q2 >> 16 & 0xff] ^ s3[q3 >>> 24] ^ rkeys[round];
                int u1 = s0[q1 & 0xff] ^ s1[q2 >> 8 & 0xff] ^ s2[q3 >> 16 & 0xff] ^ s3[q0 >>> 24] ^ rkeys[round + 1];
                int u2 = s0[q2 & 0xff] ^ s1[q3 >> 8 & 0xff] ^ s2[q0 >> 16 & 0xff] ^ s3[q1 >>> 24] ^ rkeys[round + 2];
                int u3 = s0[q3 & 0xff] ^ s1[q0 >> 8 & 0xff] ^ s2[q1 >> 16 & 0xff] ^ s3[q2 >>> 24] ^ rkeys[round + 3];
                int last = round + 4;
                b0 = s5[u0 & 0xff] & 0xff ^ (s5[u1 >> 8 & 0xff] & 0xff) << 8
                        ^ (s5[u2 >> 16 & 0xff] & 0xff) << 16 ^ s5[u3 >>> 24] << 24 ^ rkeys[last + 0];
                b1 = s5[u1 & 0xff] & 0xff ^ (s5[u2 >> 8 & 0xff] & 0xff) << 8
                        ^ (s5[u3 >> 16 & 0xff] & 0xff) << 16 ^ s5[u0 >>> 24] << 24 ^ rkeys[last + 1];
                b2 = s5[u2 & 0xff] & 0xff ^ (s5[u3 >> 8 & 0xff] & 0xff) << 8
                        ^ (s5[u0 >> 16 & 0xff] & 0xff) << 16 ^ s5[u1 >>> 24] << 24 ^ rkeys[last + 2];
                b3 = s5[u3 & 0xff] & 0xff ^ (s5[u0 >> 8 & 0xff] & 0xff) << 8
                        ^ (s5[u1 >> 16 & 0xff] & 0xff) << 16 ^ s5[u2 >>> 24] << 24 ^ rkeys[last + 3];
            }
            // XOR Next character
            switch (n % 8) {
                case 0:
                    chars[n] = (char) (b0 >> 16 ^ chars[n]);
                    break;
                case 1:
                    chars[n] = (char) (b0 ^ chars[n]);
                    break;
                case 2:
                    chars[n] = (char) (b1 >> 16 ^ chars[n]);
                    break;
                case 3:
                    chars[n] = (char) (b1 ^ chars[n]);
                    break;
                case 4:
                    chars[n] = (char) (b2 >> 16 ^ chars[n]);
                    break;
                case 5:
                    chars[n] = (char) (b2 ^ chars[n]);
                    break;
                case 6:
                    chars[n] = (char) (b3 >> 16 ^ chars[n]);
                    break;
                case 7:
                    chars[n] = (char) (b3 ^ chars[n]);
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }
}
