package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList
{
  public static int width = MigMessengerCanvas.screenWidth, height = MigMessengerCanvas.contentTop;
  private int firstIndex = -1, lastIndex = -1;
  public int selected = -1;
  private MigMessengerCanvas owner;
  private ContactListView contactSource;
  private Vector items;

  public ContactList(MigMessengerCanvas canvas, ContactListView contactList)
  {
    owner = canvas;
    contactSource = contactList;
    items = new Vector();
  }

  public final ChatView getItem(int index)
  {
    return (ChatView)items.elementAt(index);
  }

  public final void updatePresence(int contactId, int presence)
  {
    synchronized (items)
    {
      int idx = -1;

      for (int i = 0; i < items.size(); i++)
        if (((ChatView)items.elementAt(i)).getId() != -1 && ((ChatView)items.elementAt(i)).getId() == contactId)
        { idx = i; break; }

      if (idx != -1)
      {
        // Only a real change of presence adds a status line. 1 is online, 3 busy, 4 away, anything
        // else offline.
        if (((ChatView)items.elementAt(idx)).getPresence() != presence)
        {
          ((ChatView)items.elementAt(idx)).addWrapped(3, "Info", (((ChatView)items.elementAt(idx)).getDisplayName() + (presence == 1 ? " is online" : presence == 3 ? " is busy" : presence == 4 ? " is away" : " is offline")).trim());

          if (selected != idx && !((ChatView)items.elementAt(idx)).unseen)
          {
            ((ChatView)items.elementAt(idx)).unseen = true;
            owner.startBlink();
          }

          if (MigMessengerCanvas.getSetting(2) == 1)
            AlertType.INFO.playSound(owner.display);
        }
      }
    }
  }

  public final void removeSelected()
  {
    synchronized (this)
    {
      synchronized (items)
      {
        if (selected != -1)
        {
          items.removeElementAt(selected);
          // If the tab slid out past the end, the window shifts one left. An empty list drops back
          // to -1, the Contacts tab. Otherwise the next tab takes the removed slot and the window
          // stays.
          if (selected == lastIndex)
          {
            if ((items.size() <= 0 || lastIndex != 0) && lastIndex > items.size() - 1)
            {
              if (items.size() == 0 && lastIndex == 0)
              {
                selected--;
                lastIndex--;
              }
              else
              {
                selected--;
                lastIndex--;
                firstIndex--;
              }
            }
          }
          else if (selected == firstIndex)
          {
            selected--;
            firstIndex--;
            lastIndex--;
          }
        }
      }

      // Page 10 is shown while Contacts (-1) is selected, and 6 for a chat tab.
      MigMessengerCanvas.setPage(selected == -1 ? 10 : 6);
    }
  }

  public final void upsertContact(ListItem item, int kind, int type)
  {
    // Methods holding both locks take this before items. Keep that order.
    synchronized (this)
    {
      synchronized (items)
      {
        int chatItem = -1;
        // Matches on the username or the MSN username, and swaps in the fresh contact object.
        for (int i = 0; i < items.size(); i++)
          if (((ChatView)items.elementAt(i)).getUser() != null && ((ChatView)items.elementAt(i)).getUser().equals(item.mig33Username) || ((ChatView)items.elementAt(i)).getMsnUsername() != null && ((ChatView)items.elementAt(i)).getMsnUsername().equals(item.msnUsername))
          {
            ((ChatView)items.elementAt(i)).contact = item;
            chatItem = i;
            break;
          }

        if (chatItem != -1)
        {
          ((ChatView)items.elementAt(chatItem)).kind = kind;
          setSelected(chatItem);
          if (((ChatView)items.elementAt(chatItem)).unseen)
          {
            ((ChatView)items.elementAt(chatItem)).unseen = false;
            // Blinking stops once the last unseen count is cleared.
            if (--owner.unseenCount <= 0)
              owner.blinkEnabled = false;
          }
        }
        else
        {
          ChatView newItem = new ChatView(owner, item, kind, null, type);
          items.addElement(newItem);
          // The new tab becomes the right one of the two visible. For the first item firstIndex is
          // -1, which puts Contacts at its left.
          firstIndex = items.size() - 2;
          lastIndex = items.size() - 1;
          selected = lastIndex;
        }
      }

      owner.screenState = 0;
      MigMessengerCanvas.setPage(6);
    }
  }

  public final void convertToGroupChat(String room, String username)
  {
    synchronized (this)
    {
      int entryIndex = -1;
      // A null username targets the selected tab. With Contacts selected (-1) nothing changes.
      if (username != null)
      {
        for (int i = 0; i < items.size(); i++)
          if (username.equals(((ChatView)items.elementAt(i)).getUser()))
          { entryIndex = i; break; }
      }
      else
        entryIndex = selected;

      if (entryIndex != -1)
      {
        ChatView item = (ChatView)items.elementAt(entryIndex);
        item.room = room;
        item.contact = null; item.type = 2;
      }
    }
  }

  public final void receiveMessage(int msgType, int contactId, String message, int kind, String from, String name, int type, String room)
  {
    synchronized (this)
    {
      synchronized (items)
      {
        ChatView chatItem = null;
        int idx = -1;
        for (int i = 0; i < items.size(); i++)
        {
          ChatView item = (ChatView)items.elementAt(i);

          // Matches the sender by the handle of its network: kind 1 uses the username, 4 MSN, and
          // 6 Yahoo. Only types 2 and 3 then fall back to matching by room, so room must be
          // non-null for them.
          if (from == null || kind != 1 || item.getUser() == null || !item.getUser().equals(from))
            if (from == null || kind != 4 || item.getMsnUsername() == null || !item.getMsnUsername().equals(from))
              if (from == null || kind != 6 || item.getYahooId() == null || !item.getYahooId().equals(from))
                if ((type == 3 || type == 2) && item.room != null && item.room.equals(room))
                {
                  idx = i;
                  break;
                }
                else
                { }
              else
              {
                idx = i;
                break;
              }
            else
            {
              idx = i;
              break;
            }
          else
          {
            idx = i;
            break;
          }
        }

        if (idx != -1)
        {
          if (type == 3 || type == 2)
          {
            // A line whose name equals the room is shown as a system line, msgType 3.
            if (room.equals(name))
              msgType = 3;
            ((ChatView)items.elementAt(idx)).addWrapped(msgType, msgType == 3 && type == 2 ? "Group Chat" : name, message.trim());
          }
          else
            ((ChatView)items.elementAt(idx)).addWrapped(msgType, ((ChatView)items.elementAt(idx)).getDisplayName() != null ? ((ChatView)items.elementAt(idx)).getDisplayName() : name, message.trim());
        }
        else
        {
          ChatView newItem;
          if (type == 3 || type == 2)
          {
            newItem = new ChatView(owner, null, kind, room, type);
            if (room.equals(name))
              msgType = 3;
          }
          else
          {
            if (contactId != -1)
            {
              int entryIdx = contactSource.findContactIndex(contactId);
              newItem = new ChatView(owner, ContactListView.getItem(entryIdx).getContact(), kind, null, type);
            }
            else
            {
              ListItem newEntry = new ListItem(from, -1, -1, 0);
              newEntry.setField(57, from);
              newItem = new ChatView(owner, newEntry, kind, null, type);
            }
          }

          items.addElement(newItem);
          idx = items.size() - 1;
          // When both bounds are -1, this opens the window so the new tab shows next to Contacts.
          if (lastIndex == firstIndex)
            lastIndex = idx;

          ((ChatView)items.elementAt(idx)).addWrapped(msgType, newItem.getDisplayName() != null ? newItem.getDisplayName() : msgType == 3 && newItem.type == 2 ? "Group Chat" : room, message.trim());

          // Only type 3 takes focus. Other new tabs just appear and are marked unseen below.
          if (type == 3)
          {
            setSelected(idx);
            MigMessengerCanvas.setPage(6);
          }
        }

        // A tab is flagged and startBlink called only on the change to unseen, not again for each
        // further message.
        if (selected != idx && !((ChatView)items.elementAt(idx)).unseen)
        {
          ((ChatView)items.elementAt(idx)).unseen = true;
          owner.startBlink();
        }
      }

      // The sound plays for every message when setting 2 is 1, whether the tab is new or existing.
      if (MigMessengerCanvas.getSetting(2) == 1)
        AlertType.INFO.playSound(owner.display);
    }
  }

  public final void paint(Graphics g)
  {
    synchronized (this)
    {
      synchronized (items)
      {
        boolean scroll;

        // A vertical gradient fills rows 0 to height-2 and a border line closes the last row.
        for (int i = 0; i < height - 1; i++)
        {
          int[] interp = interpolate(197, 218, 247, 243, 248, 254, i, 0, height - 2);
          g.setColor(interp[0], interp[1], interp[2]);
          g.drawLine(0, i, width, i);
        }
        g.setColor(59, 97, 156);
        g.drawLine(0, height - 1, width, height - 1);

        // The left arrow shows when tabs are hidden on the left. It blinks, vanishing while
        // blinkState is off, if any of them is unseen.
        if (firstIndex > -1)
        {
          scroll = false;
          for (int i = 0; i < firstIndex; i++)
            if (((ChatView)items.elementAt(i)).unseen)
            { scroll = true; break; }

          int arrowY = height / 2 + 3;
          if (scroll)
          {
            if (owner.blinkState)
            {
              g.setColor(0, 0, 0);
              g.drawLine(1, arrowY - 4, 5, arrowY - 8);
              g.drawLine(5, arrowY - 8, 5, arrowY);
              g.drawLine(5, arrowY, 1, arrowY - 4);
              g.setColor(255, 128, 0);
              g.drawLine(2, arrowY - 4, 2, arrowY - 4);
              g.drawLine(3, arrowY - 5, 3, arrowY - 3);
              g.drawLine(4, arrowY - 6, 4, arrowY - 2);
            }
          }
          else
          {
            g.setColor(0, 0, 0);
            g.drawLine(1, arrowY - 4, 5, arrowY - 8);
            g.drawLine(5, arrowY - 8, 5, arrowY);
            g.drawLine(5, arrowY, 1, arrowY - 4);
          }
        }

        // The right arrow shows when tabs are hidden past lastIndex, with the same blink rule.
        if (lastIndex < items.size() - 1)
        {
          scroll = false;
          for (int i = items.size() - 1; i > lastIndex; i--)
            if (((ChatView)items.elementAt(i)).unseen)
            { scroll = true; break; }

          int arrowY = height / 2 + 3;
          if (scroll)
          {
            if (owner.blinkState)
            {
              g.setColor(0, 0, 0);
              g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
              g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
              g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
              g.setColor(255, 128, 0);
              g.drawLine(width - 5, arrowY - 6, width - 5, arrowY - 2);
              g.drawLine(width - 4, arrowY - 5, width - 4, arrowY - 3);
              g.drawLine(width - 3, arrowY - 4, width - 3, arrowY - 4);
            }
          }
          else
          {
            g.setColor(0, 0, 0);
            g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
            g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
            g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
          }
        }

        drawTabs(g);
      }
    }
  }

  private int drawTab(int x, int tabIndex, boolean selected, Graphics g)
  {
    int tabWidth = (width - 12) / 2;
    g.setColor(59, 97, 156);
    g.drawLine(x, height - 1, x + height - 1, 0);
    g.drawLine(x + height - 1, 0, x + tabWidth, 0);
    g.drawLine(x + tabWidth, 0, x + tabWidth, height - 1);
    g.setColor(255, 255, 255);
    g.drawLine(x + 2, height - 2, x + height - 1, 1);
    g.drawLine(x + height - 1, 1, x + tabWidth - 1, 1);
    g.drawLine(x + tabWidth - 1, 2, x + tabWidth - 1, selected ? height - 1 : height - 2);

    for (int i = 2; i <= height - 2; i++)
    {
      // A tab blinks orange only while it is unseen and blinkState is on. Otherwise it gets the
      // plain gradient.
      int[] interp = selected ? interpolate(213, 230, 251, 142, 179, 231, i, 3, height - 1) : tabIndex != -1 && tabIndex < items.size() && ((ChatView)items.elementAt(tabIndex)).unseen && owner.blinkState ? interpolate(245, 194, 88, 255, 128, 0, i, 3, height - 2) : interpolate(228, 238, 252, 192, 216, 249, i, 3, height - 2);
      g.setColor(interp[0], interp[1], interp[2]);
      g.drawLine(x + height + 1 - i, i, x + tabWidth - 2, i);
    }

    if (selected)
    {
      g.setColor(142, 179, 231);
      g.drawLine(x + 2, height - 1, x + tabWidth - 1, height - 1);
      g.setColor(255, 255, 255);
      g.drawLine(x + 1, height - 1, x + 1, height - 1);
      g.drawLine(x + tabWidth - 1, height - 1, x + tabWidth - 1, height - 1);
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
    String tabText = "Contacts";
    if (tabIndex != -1)
    {
      if (((ChatView)items.elementAt(tabIndex)).type == 2)
        tabText = "Group Chat";
      else if (((ChatView)items.elementAt(tabIndex)).type == 3)
        tabText = ((ChatView)items.elementAt(tabIndex)).room;
      else
        tabText = ((ChatView)items.elementAt(tabIndex)).getDisplayName();
    }
    tabText = MigMessengerCanvas.truncateText(tabText, tabWidth - height, g);
    g.setColor(0, 0, 0);
    g.drawString(tabText, x + height + (tabWidth - height) / 2 - g.getFont().stringWidth(tabText) / 2, 2, Graphics.TOP | Graphics.LEFT);
    return tabWidth;
  }

  private void drawTabs(Graphics g)
  {
    int currX = 8, selectedX = 8;
    // Each tab after the first steps right by its width minus height/2, so tabs overlap. With
    // width 176 and height 20 that step is 82 - 10 = 72. This finds the x of the rightmost visible
    // tab.
    for (int i = firstIndex; i < lastIndex; i++)
      currX += (width - 12) / 2 - height / 2;
    // Drawing goes right to left, so each left tab overlaps its right neighbour. The selected tab
    // is skipped here and drawn last so it sits on top.
    for (int i = lastIndex; i >= firstIndex; i--)
      if (i == selected)
      { selectedX = currX; currX -= (width - 12) / 2 - height / 2; }
      else
        currX -= this.drawTab(currX, i, false, g) - height / 2;
    // Index -1 is the Contacts tab. An empty list always shows Contacts as selected.
    this.drawTab(selectedX, items.size() == 0 ? -1 : selected, true, g);
  }

  public final void setSelected(int value)
  {
    synchronized (this)
    {
      selected = value;
      if (selected != -1)
      {
        // The window is always two tabs wide: the previous tab and the chosen one.
        firstIndex = value - 1;
        lastIndex = value;
      }
      else
      {
        firstIndex = -1;
        // With Contacts chosen, the first chat tab, if any, shows at its right.
        lastIndex = items.size() > 0 ? value + 1 : -1;
      }
    }
  }

  /**
   * Blends (v1,v2,v3) at pos == start into (v4,v5,v6) at pos == end, per channel. For example,
   * start 0, end 10, pos 5, v1 200 and v4 100 give 150. start must differ from end or the division
   * throws.
   */
  public static int[] interpolate(int v1, int v2, int v3, int v4, int v5, int v6, int pos, int start, int end)
  {
    int[] result = new int[3];
    result[0] = (v4 * (pos - start) + v1 * (end - pos)) / (end - start);
    result[1] = (v5 * (pos - start) + v2 * (end - pos)) / (end - start);
    result[2] = (v6 * (pos - start) + v3 * (end - pos)) / (end - start);
    return result;
  }

  public final void moveSelection(int delta)
  {
    synchronized (this)
    {
      // delta 1 moves left and 2 right. Any other value only refreshes the page and unseen state.
      if (delta == 1)
        if (selected > -1)
        {
          selected--;
          if (selected < firstIndex)
          {
            firstIndex--;
            lastIndex--;
          }
        }
      if (delta == 2)
        if (selected < items.size() - 1)
        {
          selected++;
          if (selected > lastIndex)
          {
            firstIndex++;
            lastIndex++;
          }
        }
      if (selected == -1)
        MigMessengerCanvas.setPage(10);
      else
      {
        // Landing on a tab clears its unseen flag.
        if (((ChatView)items.elementAt(selected)).unseen)
        {
          ((ChatView)items.elementAt(selected)).unseen = false;
          owner.stopBlink();
        }
        MigMessengerCanvas.setPage(6);
      }
    }
  }
}
