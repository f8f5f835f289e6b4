/*
 * Holds one tagged value and converts it to the big-endian bytes of its wire form. The numeric
 * constructors keep a boxed value with a type code (2 byte, 4 short, 3 int) and a fixed length.
 * The string and byte-array constructors store a copied byte array as type 1. The typed getters
 * return the stored box when the type matches, or decode the leading bytes of a type 1 array, so
 * attributes read from a stream can be queried as any type. toBytes writes only the value; the tag
 * and length header are written by the list that owns the attribute.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents an attribute. It has a 16-bit integer tag, a length (in
 * bytes) and a value.
 * 
 */
public final class Attribute {
	/**
	 * Key used by the owning list, where an attribute with an equal tag replaces an earlier one.
	 */
	public short tag;

	/**
	 * Number of value bytes: fixed by the numeric constructors, and the array length for type 1.
	 */
	public int length;

	private byte type;

	private Object value;

	// Simple types

	public Attribute(short t, byte v) {
		tag = t;
		type = 2;
		length = 1;
		value = new Byte(v);
	}

	public Attribute(short t, short v) {
		tag = t;
		type = 4;
		length = 2;
		value = new Short(v);
	}

	public Attribute(short t, int v) {
		tag = t;
		type = 3;
		length = 4;
		value = new Integer(v);
	}

	/**
	 * The string is stored as UTF-8 bytes (type 1), falling back to the platform encoding if that
	 * fails; getString decodes it back with the same rule.
	 */
	public Attribute(short t, String v) {
		tag = t;

		try {
			setBytes(v.getBytes("UTF-8"));
		} catch (Exception e) {
			setBytes(v.getBytes());
		}
	}

	// Extended types

	public Attribute(short t, byte[] v) {
		tag = t;
		setBytes(v);
	}

	// Size of the attribute in bytes, including the tag and length header

	public final int getSize() {
		// 6 covers the 2-byte tag and the 4-byte length, so a 5-byte string gives 11.
		return 6 + length;
	}

	// Get an attribute of the specified type

	public final Byte getByte() {
		Byte v = null;

		if (type == 2) {
			v = (Byte) value;
		} else if (type == 1) {
			byte[] val = (byte[]) value;
			v = new Byte(val[0]);
		}

		return v;
	}

	public final Integer getInt() {
		Integer v = null;

		if (type == 3) {
			v = (Integer) value;
		} else if (type == 1) {
			// Reads the first four bytes big-endian, e.g. {0,0,1,2} gives 258; fewer than four
			// bytes raise EOFException, which is caught here so the result stays null.
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				v = new Integer(dis.readInt());
			} catch (IOException ioe) {
			}
		}

		return v;
	}

	private Long getLong() {
		Long v = null;

		if (type == 5) {
			v = (Long) value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				v = new Long(dis.readLong());
			} catch (IOException ioe) {
			}
		}

		return v;
	}

	private Short getShort() {
		Short v = null;

		if (type == 4) {
			v = (Short) value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				v = new Short(dis.readShort());
			} catch (IOException ioe) {
			}
		}

		return v;
	}

	public final String getString() {
		String v = null;

		if (type == 7) {
			v = (String) value;
		} else if (type == 1) {
			try {
				v = new String((byte[]) value, "UTF-8");
			} catch (Exception e) {
				v = new String((byte[]) value);
			}
		}

		return v;
	}

	// Create a byte array with the current state of the attribute

	public final byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			switch (type) {
			case 2:
				dos.writeByte(getByte().byteValue());

				break;
			case 4:
				dos.writeShort(getShort().shortValue());

				break;
			case 3:
				dos.writeInt(getInt().intValue());

				break;
			case 5:
				dos.writeLong(getLong().longValue());

				break;
			case 7: {
				byte[] bytes = getString().getBytes("UTF-8");
				dos.write(bytes, 0, bytes.length);
			}

				break;
			case 1: {
				byte[] bytes = (byte[]) value;
				dos.write(bytes, 0, bytes.length);
			}

				break;
			}
		} catch (IOException ioe) {
			return null;
		}

		return bos.toByteArray();
	}

	// Set extended type value

	private void setBytes(byte[] v) {
		// Copies the array so later changes to the caller's array do not alter this attribute.
		type = 1;

		byte[] bytes = new byte[v.length];
		System.arraycopy(v, 0, bytes, 0, v.length);

		length = bytes.length;
		value = bytes;
	}
}
