package unnamed;

public final class ListItem {
  public int index = -1;
  public int count;
  public String title;
  public String name;
  public String description;
  public byte style;
  public String url;
  public byte align;
  public String hint;
  public byte weight;
  public byte priority;
  public byte level;

  public ListItem(String _title, int _priority, int _count, int _level) {
    title = _title;
    count = _count;
    priority = (byte) _priority;
    level = (byte) _level;
  }

  public final void setField(int field, String value) {
    switch (field) {
      case 1:
        name = value;
        break;
      case 4:
        title = value;
        break;
      case 53:
        index = Integer.parseInt(value);
        break;
      case 54:
        count = Integer.parseInt(value);
        break;
      case 57:
        description = value;
        break;
      case 58:
        style = (byte) Integer.parseInt(value);
        break;
      case 59:
        url = value;
        break;
      case 60:
        align = (byte) Integer.parseInt(value);
        break;
      case 69:
        priority = (byte) Integer.parseInt(value);
        break;
      case 70:
        level = (byte) Integer.parseInt(value);
        break;
      case 75:
        hint = value;
        break;
      case 76:
        weight = (byte) Integer.parseInt(value);
    }
  }

  public final boolean hasContent() {
    return description != null || url != null || hint != null;
  }
}
