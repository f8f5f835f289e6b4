/*
 * Keeps a set of attributes keyed by tag under a code and minor header, and reads or writes that
 * set as one binary packet. The packet is a marker byte of 2, the two shorts, a 4-byte total of
 * the attribute bytes, then for each attribute its short tag, int length and value. toBytes and
 * read mirror each other, while parse reads back-to-back packets from one array. Every attribute
 * read from a stream is stored as raw bytes, so the typed getters rely on Attribute decoding type
 * 1 values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AttributeList {
  public short code;
  public short minor;
  /**
   * Hashtable keyed by Short tag; its enumeration order is not insertion order, so written
   * attributes may come out in any order.
   */
  public Hashtable attributes = new Hashtable();

  public AttributeList() {
  }

  public AttributeList(short id) {
    code = id;
  }

  private Attribute findAttribute(short tag) {
    return (Attribute) attributes.get(new Short(tag));
  }

  /**
   * An attribute whose tag is already present replaces the earlier one.
   */
  public final void addAttribute(Attribute a) {
    attributes.put(new Short(a.tag), a);
  }

  // Get a byte value from the attribute

  public final Byte getByte(short tag) {
    Attribute attribute;
    if ((attribute = findAttribute(tag)) == null) {
      return null;
    } else {
      return attribute.getByte();
    }
  }

  // Get an integer value from the attribute

  public final Integer getInt(short tag) {
    Attribute attribute;
    if ((attribute = findAttribute(tag)) == null) {
      return null;
    } else {
      return attribute.getInt();
    }
  }

  // Get a string value from the attribute

  public final String getString(short tag) {
    Attribute attribute;
    if ((attribute = findAttribute(tag)) == null) {
      return null;
    } else {
      return attribute.getString();
    }
  }

  /**
   * Sum of each attribute's 6-byte header plus value size; this is the total field written after
   * the packet header.
   */
  private int getTotalLength() {
    int n = 0;
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      Attribute attr = (Attribute) e.nextElement();
      n += attr.getSize();
    }
    return n;
  }

  // Byte stream representation's size

  private int getSize() {
    // 9 is the marker byte plus two shorts plus the 4-byte total.
    return 9 + getTotalLength();
  }

  // Read a byte stream and initialize the object with its data

  public final void read(InputStream is) throws IOException {
    DataInputStream dis = new DataInputStream(is);
    byte id = dis.readByte();
    if (id != 2) {
      throw new IOException("Invalid packet id:" + 2);
    }
    code = dis.readShort();
    minor = dis.readShort();

    // Discards any attributes held before, so read starts from an empty set.
    attributes = new Hashtable();

    short key;
    byte[] bytes;
    // n counts the declared attribute bytes still unread, and each pass consumes 6 header bytes
    // plus the value, e.g. a total of 10 with one 4-byte value ends at 0.
    for (int n = dis.readInt(); n > 0; n -= 6 + bytes.length) {
      key = dis.readShort();
      int len = dis.readInt();
      // The value plus its header must fit in what remains of the total, which also rejects
      // negative lengths.
      if (len < 0 || len > n - 6) {
        throw new IOException("Invalid attribute length:" + len);
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Reads in chunks of at most 1024 bytes so a large declared length does not allocate its
      // buffer before the data arrives; a stream that ends early raises EOFException.
      byte[] chunk = new byte[Math.min(len, 1024)];
      for (int left = len, r; left > 0; left -= r) {
        if ((r = dis.read(chunk, 0, Math.min(left, chunk.length))) < 0) {
          throw new EOFException();
        }
        data.write(chunk, 0, r);
      }
      bytes = data.toByteArray();
      addAttribute(new Attribute(key, bytes));
    }
  }

  // Write a byte stream with the current state and flush it out

  public final void write(OutputStream os) throws IOException {
    byte[] bytes = toBytes();
    os.write(bytes);
    os.flush();
  }

  public static AttributeList[] parse(byte[] data) throws IOException {
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    Vector v = new Vector();
    // Reads packets until the array is used up; a truncated final packet raises an exception from
    // read, and an empty array returns null.
    while (bis.available() > 0) {
      AttributeList al = new AttributeList();
      al.read(bis);
      v.addElement(al);
    }
    int n;
    if ((n = v.size()) == 0) {
      return null;
    }
    AttributeList[] attlist = new AttributeList[n];
    v.copyInto(attlist);
    return attlist;
  }

  // Create a byte array with the current state of the attribute list

  public final byte[] toBytes() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(getSize());
    DataOutputStream dos = new DataOutputStream(bos);
    dos.write(2);
    dos.writeShort(code);
    dos.writeShort(minor);
    dos.writeInt(getTotalLength());
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      Attribute attr = (Attribute) e.nextElement();
      dos.writeShort(attr.tag);
      dos.writeInt(attr.length);
      byte[] bytes = attr.toBytes();
      dos.write(bytes, 0, bytes.length);
    }
    return bos.toByteArray();
  }
}
