/*
 * Checks AttributeList's byte layout against hand-written packets. Each packet holds a lead byte
 * of 2, a big-endian code and minor, a four-byte body length, and then the attributes. Each
 * attribute is a two-byte tag, a four-byte length and the value bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

// The wire format of AttributeList and Attribute, against packets written out by hand.
public class WireTest {
	@Test
	public void writesAndReadsAPacket() throws Exception {
		AttributeList p = new AttributeList((short) 500);
		p.minor = 7;
		p.addAttribute(new Attribute((short) 8, "hé"));
		// For code 500 the code bytes are 0x01F4 and the minor bytes are 0, 7. The body length is
		// 9: a 2-byte tag, a 4-byte length and the 3 UTF-8 bytes of "hé".
		byte[] expected = { 2, 0x01, (byte) 0xF4, 0, 7, 0, 0, 0, 9, 0, 8, 0, 0, 0, 3, 'h', (byte) 0xC3, (byte) 0xA9 };
		assertArrayEquals(expected, p.toBytes());

		AttributeList[] read = AttributeList.parse(concat(expected, new byte[] { 2, 0, 3, 0, 0, 0, 0, 0, 0 }));
		assertEquals(2, read.length);
		assertEquals(500, read[0].code);
		assertEquals(7, read[0].minor);
		assertEquals("hé", read[0].getString((short) 8));
		assertEquals(3, read[1].code);
		assertNull(read[1].getString((short) 8));
		// Empty input parses to null, not to an empty array.
		assertNull(AttributeList.parse(new byte[0]));
	}

	@Test
	public void numbersAreBigEndian() throws Exception {
		AttributeList p = new AttributeList((short) 2);
		p.addAttribute(new Attribute((short) 1, 0x01020304));
		assertArrayEquals(new byte[] { 2, 0, 2, 0, 0, 0, 0, 0, 10, 0, 1, 0, 0, 0, 4, 1, 2, 3, 4 }, p.toBytes());
		// The body length is 17: the int attribute takes 10 bytes (2 + 4 + 4) and the one-byte
		// attribute holding -1 takes 7.
		AttributeList read = AttributeList.parse(new byte[] { 2, 0, 2, 0, 0, 0, 0, 0, 17, 0, 1, 0, 0, 0, 4, 1, 2, 3, 4, 0, 2, 0, 0, 0, 1, -1 })[0];
		assertEquals(0x01020304, read.getInt((short) 1).intValue());
		assertEquals(-1, read.getByte((short) 2).byteValue());
		assertNull(read.getInt((short) 3));
	}

	@Test
	public void rejectsBrokenPackets() {
		// The first packet has a lead byte of 3. The second claims a value of 9 bytes but carries
		// 1. The third ends inside the header.
		assertBroken(new byte[] { 3, 0, 2, 0, 0, 0, 0, 0, 0 });
		assertBroken(new byte[] { 2, 0, 2, 0, 0, 0, 0, 0, 7, 0, 1, 0, 0, 0, 9, 1 });
		assertBroken(new byte[] { 2, 0, 2, 0, 0 });
	}

	private static void assertBroken(byte[] data) {
		try {
			new AttributeList().read(new ByteArrayInputStream(data));
			fail("read a broken packet");
		} catch (IOException expected) {
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
