/*
 * Holds a contact's display name, presence, group and per-network usernames and presences, filled
 * in through numeric field codes passed to setField.
 */
package unnamed;

public final class ListItem {
  /**
   * Stays -1 until field 53 supplies an id.
   */
  public int id = -1;
  public int groupId;
  public String displayName;
  public String mobile;
  public String mig33Username;
  public byte mig33Presence;
  public String msnUsername;
  public byte msnPresence;
  public String yahooId;
  public byte yahooPresence;
  public byte presence;
  public byte hidden;

  public ListItem(String displayName, int presence, int groupId, int hidden) {
    this.displayName = displayName;
    this.groupId = groupId;
    this.presence = (byte) presence;
    this.hidden = (byte) hidden;
  }

  /**
   * Codes not listed are ignored. Numeric fields go through Integer.parseInt, so non-numeric text
   * throws NumberFormatException, and byte casts keep the low 8 bits, e.g. 300 becomes 44.
   */
  public final void setField(int field, String value) {
    switch (field) {
      case 1:
        mobile = value;
        break;
      case 4:
        displayName = value;
        break;
      case 53:
        id = Integer.parseInt(value);
        break;
      case 54:
        groupId = Integer.parseInt(value);
        break;
      case 57:
        mig33Username = value;
        break;
      case 58:
        mig33Presence = (byte) Integer.parseInt(value);
        break;
      case 59:
        msnUsername = value;
        break;
      case 60:
        msnPresence = (byte) Integer.parseInt(value);
        break;
      case 69:
        presence = (byte) Integer.parseInt(value);
        break;
      case 70:
        hidden = (byte) Integer.parseInt(value);
        break;
      case 75:
        yahooId = value;
        break;
      case 76:
        yahooPresence = (byte) Integer.parseInt(value);
    }
  }

  /**
   * True when at least one of the three network usernames is set; mobile and display name do not
   * count.
   */
  public final boolean hasContent() {
    return mig33Username != null || msnUsername != null || yahooId != null;
  }
}
