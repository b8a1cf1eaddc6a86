/*
 * Tests the POTP value encoding in util.dumps and util.loads. A vector holding each supported
 * type, with sizes chosen to span the length forms, must load back deep-equal. Input whose stated
 * lengths do not match its data must be rejected with IllegalArgumentException.
 */
package com.jalvedex.potp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
		return b;
	}

	@Test
	public void everyTypeLoadsBackEqualInEachLengthForm() {
		Vector<Object> list16 = new Vector<Object>();
		HashMap<Object, Object> map = new HashMap<Object, Object>(), map16 = new HashMap<Object, Object>();
		map.put("k", new Vector<Object>(Arrays.asList(1, "v")));
		// 300 entries exceed 255, so the list and the map need a wider count. The byte arrays of
		// 10, 300 and 70000 likewise span three sizes.
		for (int i = 0; i < 300; i++) {
			list16.add(i * 1000);
			map16.put(i, "v" + i);
		}
		Object[] values = {null, -5, -300, 70000, -70000, Long.MIN_VALUE + 7, "h\u00e9llo \u20ac", new String[] {"a", ""},
				new int[] {1, -2, 1 << 30}, bytes(10), bytes(300), bytes(70000), map, map16, list16};
		// deepEquals compares nested arrays by content, so the String, int and byte arrays must
		// come back as arrays of the same kind.
		Object back = util.loads(util.dumps(new Vector<Object>(Arrays.asList(values))));
		assertTrue(Arrays.deepEquals(values, ((Vector<?>) back).toArray()));
	}

	@Test
	public void truncatedOrLyingLengthIsRejected() {
		// byte16 of 300 with 3 bytes, byte32 with its length cut, a String of 5 chars with 1, a list of 3 with 1 item
		byte[][] bad = {{7, 44, 1, 1, 2, 3}, {8, 1, 0}, {10, 5, 0, 65, 0}, {4, 3, 1, 1}};
		for (byte[] b : bad) {
			try {
				// fail sits inside the try, but it throws AssertionError, which this catch does
				// not take, so a decode that succeeds still fails the test.
				util.loads(b);
				fail(Arrays.toString(b));
			} catch (IllegalArgumentException expected) {
				// rejected
			}
		}
	}
}
