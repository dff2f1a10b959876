/*
 * Calls StringUtil directly, without the emulator: splitting that keeps empty pieces, limited
 * splitting, table and record parsing, percent encoding and its reverse, and number reading with a
 * fallback.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The protocol helpers the hall's replies rest on. */
public class StringUtilTest {
	@Test
	public void splitKeepsTheTrailingEmptyPiece() {
		assertArrayEquals(new String[] { "a", "OK", "" }, StringUtil.split("a|OK|", '|'));
		assertArrayEquals(new String[] { "OK", "" }, StringUtil.split("OK|", '|'));
		// Two spaces give an empty piece between "2" and "x".
		assertArrayEquals(new String[] { "HEAR", "2", "", "x" }, StringUtil.split("HEAR 2  x", ' '));
		// the awaited seat list is cut at the first OK|, the rest is read as lines
		assertArrayEquals(new String[] { "r1|r2|", "BEGIN|OK|" }, StringUtil.splitLimited("r1|r2|OK|BEGIN|OK|", "OK|", 2));
		assertArrayEquals(new String[] { "a", "b&c" }, StringUtil.splitLimited("a&b&c", "&", 2));
		// Without the separator the whole text is one piece.
		assertArrayEquals(new String[] { "abc" }, StringUtil.splitLimited("abc", "&", 2));
	}

	@Test
	public void tablesAndRecords() {
		// Only the two '^' rows become entries; the '&' inside a field is kept.
		String[][] games = StringUtil.parseTable(StringUtil.split("OK|tip|CQ^a^11071^NULL^3^d&n|SM^b^1^NULL^0^d&|", '|'));
		assertEquals(2, games.length);
		assertArrayEquals(new String[] { "CQ", "a", "11071", "NULL", "3", "d&n" }, games[0]);
		// Fields are read by position: 1st yoNumber, 2nd nickname, 3rd headIndex, 9th tableNo,
		// 10th playing as "1" or "0", 11th accountId.
		GameRecord[] r = StringUtil.parseItems("10001^Me^3^1^2000-01-01^x^50^g^2^1^u1|20001^Bot^0^0^-^-^9^g^2^0^u2|OK|");
		assertEquals(2, r.length);
		assertEquals("10001", r[0].yoNumber);
		assertEquals("Me", r[0].nickname);
		assertEquals("3", r[0].headIndex);
		assertEquals("2", r[0].tableNo);
		assertTrue(r[0].playing);
		assertTrue(!r[1].playing);
		assertEquals("u2", r[1].accountId);
		// an empty list empties the seat map
		assertEquals(0, StringUtil.parseItems("OK|").length);
	}

	@Test
	public void escaping() {
		String text = "\u4f60\u597d a+b|c%";
		String e = StringUtil.encode(text);
		assertTrue(e.indexOf('|') == -1 && e.indexOf(' ') == -1 && e.indexOf('+') == -1);
		// Each UTF-8 byte becomes %XX, and space becomes %20 rather than '+'.
		assertEquals("%E4%BD%A0%E5%A5%BD%20a%2Bb%7Cc%25", e);
		assertEquals(text, StringUtil.unescape(e));
		assertEquals("plain_1.-", StringUtil.encode("plain_1.-"));
	}

	@Test
	public void numbers() {
		// 12.5 is cut to 12; null and non-numeric text both give 0.
		assertEquals(12, StringUtil.toLong("12.5"));
		assertEquals(-5, StringUtil.toLong("-5"));
		assertEquals(0, StringUtil.toLong(null));
		assertEquals(0, StringUtil.toLong("x"));
	}
}
