/*
 * Implements a compact tagged binary encoding for nested values, plus a sleep helper. `dumps`
 * writes a one-byte type tag followed by little-endian lengths and payload. The tags are 0 null,
 * 1–3 integers, 4–5 lists, 6–8 byte arrays, 9 int arrays, 10 strings, 11 string arrays, 12 longs
 * and 13–14 maps. `dumplen` predicts the byte count `dumps` produces. `loads` reads the tags back
 * recursively, calling `checkLength` before each allocation to reject declared lengths the
 * remaining input cannot hold.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class util {

    /**
     * Mirrors `dumps` case by case: a tag byte plus length bytes plus payload. For example, a
     * `Vector` holding `5` and `"ab"` gives 2 (header) + 2 (int8) + 7 (tag, 2 length bytes, 2
     * bytes per char) = 11. Types not listed count 0, matching `dumps`, which writes nothing for
     * them.
     */
    public static final int dumplen(Object value) {
        int result = 0;

        if (value == null) {
            result = 1;
        } else if (value instanceof Integer) {
            int n = ((Integer) value).intValue();
            // Integers take the smallest of int8, int16 or int32 that fits, plus the tag byte.
            if (n >= -128 && n <= 127)
                result = 2;
            else if (n >= -32768 && n <= 32767)
                result = 3;
            else
                result = 5;
        } else if (value instanceof Vector) {
            Vector vec = (Vector) value;
            if (vec.size() <= 255)
                result = 2;
            else
                result = 3;

            for (int idx = 0; idx < vec.size(); idx++)
                result += dumplen(vec.elementAt(idx));
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;

            if (bytes.length <= 255)
                result = 2;
            else if (bytes.length <= 65535)
                result = 3;
            else
                result = 5;

            result += bytes.length;
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;

            result = 1 + 2 + ints.length * 4;
        } else if (value instanceof String) {
            String str = (String) value;

            // Strings are counted in UTF-16 code units, two bytes each, not in encoded characters.
            result = 1 + 2 + str.length() * 2;
        } else if (value instanceof String[]) {
            String[] strs = (String[]) value;

            result = 1 + 2;
            for (int idx = 0; idx < strs.length; idx++) {
                if (strs[idx] != null) {
                    String str = strs[idx];
                    result += 2 + str.length() * 2;
                } else {
                    // A null element still costs its 2-byte zero length.
                    result += 2;
                }
            }
        } else if (value instanceof Long) {
            result = 1 + 8;
        } else if (value instanceof HashMap) {
            HashMap map = (HashMap) value;

            if (map.size() <= 255)
                result = 2;
            else
                result = 3;

            for (Object key : map.keySet())
                result += dumplen(key) + dumplen(map.get(key));
        }
        return result;
    }

    public static final void dumps(OutputStream out, Object value)
            throws IOException {
        // Null is the only value encoded as the bare tag byte 0; unsupported types write nothing
        // at all.
        if (value == null) {
            out.write(0); // NULL
        } else if (value instanceof Integer) {
            int n = ((Integer) value).intValue();
            if (n >= -128 && n <= 127) {
                // int8
                out.write(1);
                out.write(n & 0xff);
            } else if (n >= -32768 && n <= 32767) {
                // int16
                out.write(2);
                // Little-endian. For example, -300 (0xFED4 as 16 bits) is written as tag 2, then
                // 0xD4, 0xFE.
                out.write(n & 0xff);
                out.write((n >> 8) & 0xff);
            } else {
                // int32
                out.write(3);
                out.write(n & 0xff);
                out.write((n >> 8) & 0xff);
                out.write((n >> 16) & 0xff);
                out.write((n >> 24) & 0xff);
            }
        } else if (value instanceof Vector) {
            Vector vec = (Vector) value;
            if (vec.size() <= 255) {
                out.write(4); // list
                // The single count byte holds sizes up to 255; larger lists use the two-byte form
                // with tag 5.
                out.write(vec.size());
            } else {
                out.write(5); // list16
                out.write(vec.size() & 0xff);
                out.write((vec.size() >> 8) & 0xff);
            }
            for (int idx = 0; idx < vec.size(); idx++)
                dumps(out, vec.elementAt(idx));
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (bytes.length <= 255) {
                out.write(6);
                out.write(bytes.length);
            } else if (bytes.length <= 65535) {
                out.write(7);
                out.write(bytes.length & 0xff);
                out.write((bytes.length >> 8) & 0xff);
            } else {
                out.write(8);
                out.write(bytes.length & 0xff);
                out.write((bytes.length >> 8) & 0xff);
                out.write((bytes.length >> 16) & 0xff);
                out.write((bytes.length >> 24) & 0xff);
            }

            out.write(bytes);
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;

            out.write(9);
            out.write(ints.length & 0xff);
            out.write((ints.length >> 8) & 0xff);

            for (int idx = 0; idx < ints.length; idx++) {
                // `OutputStream.write(int)` keeps only the low 8 bits, so no masking is needed
                // here.
                out.write(ints[idx]);
                out.write(ints[idx] >> 8);
                out.write(ints[idx] >> 16);
                out.write(ints[idx] >> 24);
            }
        } else if (value instanceof String) {
            String str = (String) value;

            out.write(10);
            out.write(str.length() & 0xff);
            out.write((str.length() >> 8) & 0xff);
            for (int idx = 0; idx < str.length(); idx++) {
                // Each char goes out low byte first, then high byte.
                out.write(str.charAt(idx));
                out.write((str.charAt(idx) >> 8));
            }
        } else if (value instanceof String[]) {
            String[] strs = (String[]) value;

            out.write(11);
            out.write(strs.length & 0xff);
            out.write((strs.length >> 8) & 0xff);
            for (int idx = 0; idx < strs.length; idx++) {
                if (strs[idx] != null) {
                    String str = strs[idx];
                    out.write(str.length() & 0xff);
                    out.write((str.length() >> 8) & 0xff);
                    for (int c = 0; c < str.length(); c++) {
                        out.write(str.charAt(c));
                        out.write((str.charAt(c) >> 8));
                    }
                } else {
                    // A null element is written as length 0, so it decodes as an empty string, not
                    // null.
                    out.write(0);
                    out.write(0);
                }
            }

        } else if (value instanceof Long) {
            long longValue = ((Long) value).longValue();
            out.write(12);
            out.write((int) (longValue & 0xff));
            out.write((int) ((longValue >> 8) & 0xff));
            out.write((int) ((longValue >> 16) & 0xff));
            out.write((int) ((longValue >> 24) & 0xff));
            out.write((int) ((longValue >> 32) & 0xff));
            out.write((int) ((longValue >> 40) & 0xff));
            out.write((int) ((longValue >> 48) & 0xff));
            out.write((int) ((longValue >> 56) & 0xff));
        } else if (value instanceof HashMap) {
            HashMap map = (HashMap) value;
            if (map.size() <= 255) {
                out.write(13); // map
                out.write(map.size());
            } else {
                out.write(14); // map16
                out.write(map.size() & 0xff);
                out.write((map.size() >> 8) & 0xff);
            }
            // Keys and values alternate, each fully tagged. The entry order follows `HashMap`
            // iteration, so equal maps may encode in different orders.
            for (Object key : map.keySet()) {
                dumps(out, key);
                dumps(out, map.get(key));
            }
        }
    }

    /**
     * Returns whatever was written before any failure. With a `ByteArrayOutputStream` the result
     * is the complete encoding.
     */
    public static final byte[] dumps(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            dumps(out, value);
            out.close();
        } catch (IOException ioe) {
            LogUtils.w("failed to dumps object %s", value);
        }

        return out.toByteArray();
    }

    public static final Object loads(byte[] s) {
        ByteArrayInputStream in = new ByteArrayInputStream(s);
        Object ret = loads(in);
        try {
            in.close();
        } catch (IOException e) {
            LogUtils.w("Failed to loads : %s", s);
        }
        return ret;
    }

    /**
     * Tag 0, any unknown tag and end of input (read returns -1) all yield null. Oversized declared
     * lengths throw `IllegalArgumentException` from `checkLength`.
     */
    public static final Object loads(ByteArrayInputStream in) {
        Object result = null;
        int type = in.read();
        int len;

        switch (type) {
            case 1: // int8
                // The `(byte)` cast sign-extends. For example, 0xFE decodes as -2.
                result = new Integer((byte) in.read());
                break;
            case 2: // int16
                // The `(short)` cast restores the sign. For example, bytes 0xD4, 0xFE give 0xFED4,
                // which is -300.
                result = new Integer((short) ((in.read() << 0)
                        | (in.read() << 8)));
                break;
            case 3: // int32
                result = new Integer((in.read() << 0) | (in.read() << 8)
                        | (in.read() << 16) | (in.read() << 24));
                break;

            case 4: // list
            case 5: // list16
                len = in.read();
                if (type == 5)
                    len |= (in.read()) << 8;

                // Each list element needs at least one tag byte, so the length can't exceed the
                // bytes left.
                checkLength(in, len, 1);
                Vector list = new Vector(len);
                for (int i = 0; i < len; i++)
                    list.addElement(loads(in));

                result = list;
                break;

            case 6: // byte
            case 7: // byte16
            case 8: // byte32
                // A 32-bit length with the top bit set becomes negative, and `checkLength` rejects
                // it.
                len = in.read();
                if (type == 7) {
                    len |= (in.read()) << 8;
                } else if (type == 8) {
                    len |= (in.read()) << 8;
                    len |= (in.read()) << 16;
                    len |= (in.read()) << 24;
                }

                checkLength(in, len, 1);
                byte[] b = new byte[len];

                try {
                    // `checkLength` already confirmed enough bytes remain, so this read fills `b`.
                    // The catch exists only because `InputStream.read(byte[])` declares
                    // `IOException`.
                    in.read(b);
                }
                catch (IOException ioe) {
                }

                result = b;
                break;

            case 9: // int[]
                len = in.read();
                len |= (in.read()) << 8;

                checkLength(in, len, 4);
                int[] ints = new int[len];
                for (int i = 0; i < len; i++) {
                    ints[i] = in.read();
                    ints[i] |= (in.read()) << 8;
                    ints[i] |= (in.read()) << 16;
                    ints[i] |= (in.read()) << 24;
                }

                result = ints;
                break;

            case 10: // String
                len = in.read();
                len |= (in.read()) << 8;

                checkLength(in, len, 2);
                StringBuilder sb = new StringBuilder(len);

                for (int i = 0; i < len; i++) {
                    int ch = in.read();
                    // Low byte first, then high byte, rebuilt into one UTF-16 code unit.
                    ch |= ((char) in.read()) << 8;
                    sb.append((char) ch);
                }

                result = sb.toString();
                break;

            case 11: // String[]
                len = in.read();
                len |= (in.read()) << 8;

                checkLength(in, len, 2);
                String[] strs = new String[len];

                for (int idx = 0; idx < len; idx++) {
                    sb = new StringBuilder();

                    int strLen = in.read();
                    strLen |= (in.read()) << 8;
                    // Each inner string is checked separately, since the outer check only ensured
                    // two bytes per element.
                    checkLength(in, strLen, 2);

                    for (int c = 0; c < strLen; c++) {
                        int ch = in.read();
                        ch |= ((char) in.read()) << 8;
                        sb.append((char) ch);
                    }
                    strs[idx] = sb.toString();
                }

                result = strs;
                break;

            case 12: // Long
                result = new Long(in.read() | ((long) in.read()) << 8
                        | ((long) in.read()) << 16 | ((long) in.read()) << 24
                        | ((long) in.read()) << 32 | ((long) in.read()) << 40
                        | ((long) in.read()) << 48 | ((long) in.read()) << 56);
                break;

            case 13: // Map
            case 14: // Map16
                len = in.read();
                if (type == 14)
                    len |= in.read() << 8;

                // The unit is 2 because each entry needs at least a key tag and a value tag.
                checkLength(in, len, 2);
                HashMap map = new HashMap(len);
                for (int i = 0; i < len; i++) {
                    Object key = loads(in);
                    map.put(key, loads(in));
                }
                result = map;
                break;
        }

        return result;
    }

    private static void checkLength(ByteArrayInputStream in, int len, int unit) {
        // The multiply is done in `long` so a large length times the unit can't overflow `int` and
        // slip past the check.
        if (len < 0 || (long) len * unit > in.available()) {
            throw new IllegalArgumentException("invalid length " + len);
        }
    }

    /**
     * An interruption ends the sleep early and is only logged; the thread's interrupt status is
     * not restored.
     */
    public static void safeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LogUtils.i("Failed to sleep:" + e);
        }
    }

}
