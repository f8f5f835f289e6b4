/*
 * Keeps the messenger's contact list as one flat Vector of Target rows, in which each group row is
 * followed directly by its contacts, and draws a scrolling window of it onto a Graphics. The
 * window is described by topIndex, endIndex and cursorIndex. The navigation and edit methods
 * change these while holding the items lock, and then layoutFrom walks down from topIndex,
 * skipping members of collapsed groups, to find endIndex. Inserts place groups in case-insensitive
 * name order and place contacts with non-99 presence ahead of those with 99. Status and network
 * updates work by removing a contact row and inserting it again. paint draws either down from
 * topIndex or up from endIndex so that the cursor row stays fully visible.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Most state is static, so the item list, topIndex and cursorIndex are shared by all instances,
 * while endIndex belongs to each instance; creating an instance replaces the shared list.
 */
public final class ContactListView {
    /**
     * Canvas that supplies the font height, the images, the selected group and the offline-contact
     * setting.
     */
    private MigMessengerCanvas host;

    /**
     * Height in pixels of every row. The constructor sets it to the host font height plus 6, and
     * never less than iconSize + 1. All scrolling arithmetic counts rows in these units.
     */
    public static int rowHeight;

    public static int marginX = 2;
    public static int iconGap = 3;

    /**
     * Computed once when the class is initialised from the canvas statics, so later changes to
     * contentHeight or screenWidth are not picked up; with marginX 2 each dimension is 4 pixels
     * smaller.
     */
    public static int visibleHeight = MigMessengerCanvas.contentHeight - 2 * marginX;
    public static int visibleWidth = MigMessengerCanvas.screenWidth - 2 * marginX;
    /**
     * Index of the last row of the window, as found by layoutFrom or the paging methods; it may
     * point at a collapsed group whose members are not shown.
     */
    public int endIndex = 0;
    public static int topIndex = 0;
    /**
     * 0 draws rows downward from topIndex and 1 draws upward from endIndex; paint keeps the
     * previous value while the cursor sits between the two ends.
     */
    private static int drawMode = 0;
    public static int indent = 4;
    private static int iconSize = 12;
    /**
     * Set by methods that move topIndex, so that the next paint draws top-down wherever the cursor
     * is; paint clears it.
     */
    private static boolean needsRedraw = false;
    /**
     * Flat list of rows in which each group row is followed directly by its contacts. It is also
     * the lock taken by every method that reads or changes the indices.
     */
    private static Vector items;
    private static int cursorIndex;
    public ContactListView(MigMessengerCanvas host) {
        this.host = host;
        // Starts a fresh shared list holding one entry from Target's no-argument constructor;
        // getGroups skips index 0, and clearItems restores the same entry.
        items = new Vector();
        cursorIndex = 0;
        // Example: fontHeight 10 gives rowHeight 16, while fontHeight 5 gives 11, which is raised
        // to 13 so the 12-pixel icon fits.
        rowHeight = this.host.fontHeight + 6;
        if(rowHeight < (iconSize + 1)){
            rowHeight = (iconSize + 1);
        }
        items.addElement(new Target());
    }
    public static void setNeedsRedraw(boolean flag) {
        needsRedraw = flag;
    }
    /**
     * Anchors the window at the end of the list and puts the cursor on the last reachable row. It
     * then walks backwards, charging one rowHeight per row and jumping over runs of hidden
     * contacts, until more than visibleHeight has been used.
     */
    public final void scrollToBottom() {
        synchronized(items) {
            int remaining = visibleHeight;
            int i = items.size() - 1;
            // When the last row is a contact with hidden 1, the do-while steps back over the whole
            // run of contacts to the first non-contact row above it.
            if(getItem(i).getType() == 1 && getItem(i).getContact().hidden == 1) {
                do i--;
                while(getItem(i).getType() == 1);
            }
            // With the cursor equal to endIndex, a following paint may switch to bottom-up
            // drawing.
            endIndex = i;
            cursorIndex = i;
            // i is decremented after each counted row, so the i + 1 below is the last row counted.
            for(; remaining >= 0 && i >= 0; i--) {
                remaining -= rowHeight;
                if(getItem(i).getType() == 1 && getItem(i).getContact().hidden == 1) {
                    do i--;
                    while(getItem(i).getType() == 1);
                }
            }

            topIndex = i + 1;
        }
    }
    /**
     * Pages down in two presses. The first press only moves the cursor to endIndex. The second
     * makes endIndex the new top and counts forward one rowHeight per visible row, jumping over
     * members of collapsed groups, to find the new bottom.
     */
    public final void scrollDown() {
        synchronized(items) {
            if(getCursorIndex() != endIndex) {
                cursorIndex = endIndex;
            } else {
                topIndex = endIndex;
                int used = 0;
                int i = endIndex;
                for(; used < visibleHeight && i <= items.size() - 1; i++) {
                    used += rowHeight;
                    if(getItem(i).getType() == 0 && getItem(i).getGroup().collapsed) {
                        i += getItem(i).getGroup().memberCount;
                    }
                }

                // Running out of rows before filling visibleHeight means the end of the list is
                // already in reach, so the window is anchored to the bottom instead.
                if(used < visibleHeight) {
                    scrollToBottom();
                } else {
                    // The loop leaves i one past the last counted row. Example: with visibleHeight
                    // 100, rowHeight 20, endIndex 8 and no collapsed groups, rows 8 to 12 fill 100
                    // pixels, i stops at 13, and endIndex and cursorIndex both become 12.
                    endIndex = i - 1;
                    cursorIndex = i - 1;
                }
            }
        }
    }
    public final void scrollToTop() {
        synchronized(items) {
            topIndex = 0;
            cursorIndex = 0;
            layoutFrom(topIndex);
        }
    }
    /**
     * Mirrors scrollDown. The first press moves the cursor to topIndex. The second makes topIndex
     * the new bottom and walks backwards, charging a row for each group, chat entry or shown
     * contact, but nothing for contacts with hidden 1.
     */
    public final void scrollUp() {
        synchronized(items) {
            if(getCursorIndex() != topIndex) {
                cursorIndex = topIndex;
            } else {
                endIndex = topIndex;
                int remaining = visibleHeight;
                int i = topIndex;
                for(; remaining >= 0 && i >= 0; i--) {
                    if(getItem(i).getType() == 1) {
                        if(getItem(i).getContact().hidden != 1) {
                            remaining -= rowHeight;
                        }
                    } else {
                        remaining -= rowHeight;
                    }
                }
                // A non-negative remainder means the walk passed index 0 without filling the
                // window, so the view returns to the top.
                if(remaining >= 0) {
                    scrollToTop();
                } else {
                    // Example: with visibleHeight 100, rowHeight 20, topIndex 10 and nothing
                    // hidden, rows 10 down to 5 take remaining from 100 to -20, i ends at 4, and
                    // topIndex and cursorIndex become 5.
                    topIndex = i + 1;
                    cursorIndex = i + 1;
                }
            }
        }
    }
    /**
     * Moves the cursor one visible row down. At the bottom of the window the view scrolls one row
     * along with the cursor, and when no visible row follows endIndex the cursor wraps to the top.
     */
    public final void selectNext() {
        synchronized(items) {
            if(getCursorIndex() >= endIndex) {
                // skipForward returns its argument unchanged when no visible row follows, which is
                // how the end of the list is detected.
                if(skipForward(endIndex) == endIndex) {
                    scrollToTop();
                    return;
                }
                cursorIndex = skipForward(getCursorIndex());
                topIndex = skipForward(topIndex);
            }else{
                cursorIndex = skipForward(getCursorIndex());
            }
            // endIndex is recomputed from the possibly moved topIndex.
            layoutFrom(topIndex);
        }
    }
    /**
     * Moves the cursor one row up, scrolling the view up one row when the cursor is on topIndex,
     * and wraps to the bottom when the cursor is already on row 0.
     */
    public final void selectPrevious() {
        synchronized(items) {
            if(getCursorIndex() > 0) {
                if(getCursorIndex() == topIndex) {
                    cursorIndex = topIndex = skipBackward(topIndex);
                    // The redraw flag makes the next paint draw top-down, so the new top row is
                    // shown in full.
                    setNeedsRedraw(true);
                } else {
                    cursorIndex = skipBackward(getCursorIndex());
                }
                layoutFrom(topIndex);
            } else {
                scrollToBottom();
            }
        }
    }
    /**
     * Returns the previous row that is not a hidden contact; an index past the end just steps back
     * by one. If the row above is a contact, runs of contacts with hidden 1 are skipped. Otherwise
     * a row of type 3 returns its own index. Example: a group at 5, hidden contacts at 6 and 7,
     * and i = 8 give 5. An in-range i must be at least 1, because row i - 1 is read.
     */
    private int skipBackward(int i) {
        synchronized(items) {
            if(i > items.size() - 1) {
                return i - 1;
            } else{
                if(getItem(i - 1).getType() == 1) {
                    while(getItem(i - 1).getType() == 1 && getItem(i - 1).getContact().hidden == 1) {
                        i--;
                    }
                } else if(getItem(i).getType() == 3) {
                    return i;
                }
                return i - 1;
            }
        }
    }
    /**
     * Returns the next row after i that is not a hidden contact, or i itself when there is none;
     * only a run of hidden contacts directly after i is skipped. Example: i = 3 with hidden
     * contacts at 4 and 5 and a group at 6 gives 6; if the list ended at 5 it gives 3.
     */
    private int skipForward(int i) {
        synchronized(items) {
            if(i + 1 <= items.size() - 1) {
                int j = i;
                switch(getItem(i + 1).getType()) {
                    case 1:
                        while(i + 1 <= items.size() - 1 && getItem(i + 1).getType() == 1 && getItem(i + 1).getContact().hidden == 1) {
                            i++;
                        }
                        break;
                }
                if(i + 1 > items.size() - 1) {
                    return j;
                } else{
                    return i + 1;
                }
            } else {
                return i;
            }
        }
    }

    /**
     * Sends an index on or beyond the last row back through skipBackward, so an index sitting on
     * the last row also steps back one.
     */
    private int adjustForEnd(int i) {
        synchronized(items) {
            if(i >= items.size() - 1) {
                return skipBackward(i);
            } else {
                return i;
            }
        }
    }

    /**
     * The target must be in the list, because indexOf returns items.size() when nothing matches
     * and removeElementAt then throws.
     */
    public final void removeItem(Target target) {
        synchronized(items) {
            int i = indexOf(target);
            // For a contact, the owning group row is found through a lookup Target built from the
            // contact's groupId, and its member count is adjusted before the row goes; here the
            // first argument is 1, where insertItem passes 0.
            if(target.getType() == 1) {
                Target item = getItem(indexOf(new Target(new ContactEntry("", target.getContact().groupId, false, 0))));
                item.getGroup().updateMemberCount(1, 1);
            }
            items.removeElementAt(i);
            // Removing a row before the window shifts later rows up by one, so topIndex and the
            // cursor step back to stay on the same rows.
            if(i < topIndex) {
                topIndex = skipBackward(topIndex);
            }
            if(i < getCursorIndex()) {
                cursorIndex = skipBackward(getCursorIndex());
            }
            cursorIndex = adjustForEnd(getCursorIndex());
            layoutFrom(topIndex);
        }
    }
    /**
     * Inserts a row at its sorted position, then either keeps the current view (select false) or
     * moves the window and cursor onto the new row. For a contact, collapsed false also expands
     * its group and sets field 70 to 0 on the group's existing members.
     */
    public final void insertItem(Target target, boolean select, boolean collapsed) {
        synchronized(items) {
            int i = 0;
            if(target.getType() == 0) {
                // A group goes before the first group whose lower-cased name is not smaller,
                // skipping every non-group row. Example: with groups Family and Work, inserting
                // Friends stops at Work, so the new group lands after Family's contacts.
                for( ; i < items.size() && (getItem(i).getType() != 0 || getItem(i).getGroup().name.toLowerCase().compareTo(target.getGroup().name.toLowerCase()) < 0); i++);
            } else if(target.getType() == 1) {
                for( ; i < items.size(); i++) {
                    if(getItem(i).getType() != 0 || getItem(i).getGroup().id != target.getContact().groupId) {
                        continue;
                    }
                    // Only the group whose id matches the contact's groupId is handled; its count
                    // is updated first so the memberCount == 1 test below includes the new
                    // contact.
                    getItem(i).getGroup().updateMemberCount(0, 1);
                    if(!collapsed) {
                        getItem(i).getGroup().collapsed = false;
                    }

                    // i now points at the first slot after the group row, and a group whose only
                    // member is the new contact takes it right there.
                    i++;
                    if(getItem(i - 1).getGroup().memberCount == 1) {
                        break;
                    }

                    if(!collapsed) {
                        // hideMembers reads row i without a type check, which holds here because
                        // the group already had members.
                        hideMembers(0, i);
                    }

                    // Members are ordered with every contact whose presence is not 99 first and
                    // those with 99 after. A contact with presence other than 99 goes before the
                    // first leading member whose name is not smaller than its own.
                    if(target.getContact().presence != 99) {
                        for( ; i <= items.size() - 1 && getItem(i).getType() == 1 && getItem(i).getContact().presence != 99; i++) {
                            if(getItem(i).getContact().displayName.toLowerCase().compareTo(target.getContact().displayName.toLowerCase()) < 0) {

                            } else{
                                break;
                            }
                        }
                        break;
                    }

                    // A contact with presence 99 first skips the leading part, then passes members
                    // whose names sort before it. Example: with Ann (1), Zed (1), Bob (99) and Dan
                    // (99), inserting Cat (99) skips Ann and Zed, passes Bob, and stops at Dan.
                    do { if(i > items.size() - 1 || getItem(i).getType() != 1 || getItem(i).getContact().presence == 99) {
                        break;
                    } i++; }
                    while(true);

                    do { if(i > items.size() - 1 || getItem(i).getType() != 1 || getItem(i).getContact().displayName.toLowerCase().compareTo(target.getContact().displayName.toLowerCase()) >= 0) {
                        break;
                    } i++; }
                    while(true);

                    break;
                }
            }
            // If the groupId matches no group, i ends at items.size() and the row is appended.
            items.insertElementAt(target, i);
            // Inserting at or before topIndex or the cursor pushes those rows down one, so both
            // indices move forward to follow them; if the cursor then lies past endIndex, the view
            // scrolls one more row.
            if(!select) {
                if(i <= topIndex) {
                    topIndex = skipForward(topIndex);
                }
                if(i <= getCursorIndex()) {
                    cursorIndex = skipForward(getCursorIndex());
                }
                layoutFrom(topIndex);
                if(endIndex < getCursorIndex()) {
                    topIndex = skipForward(topIndex);
                    layoutFrom(topIndex);
                }
            } else {
                topIndex = i;
                cursorIndex = i;
                layoutFrom(topIndex);
                setNeedsRedraw(true);
            }
        }
    }
    /**
     * Puts the window top and the cursor on row i and forces a top-down repaint; renameGroup uses
     * it to show the renamed group.
     */
    public final void setTopIndex(int i) {
        synchronized(items) {
            topIndex = i;
            cursorIndex = i;
            layoutFrom(topIndex);
            setNeedsRedraw(true);
        }
    }
    /**
     * Finds endIndex for a window starting at row i by charging one rowHeight per visible row
     * until visibleHeight is used or the list ends. A collapsed group's members are jumped over
     * only when another row still fits. It returns true, and requests a repaint, when space is
     * left. Example: with visibleHeight 100, rowHeight 20, i = 0 and no collapsed groups, endIndex
     * is 4.
     */
    private boolean layoutFrom(int i) {
        synchronized(items) {
            int j = i;
            int remaining = visibleHeight;
            for( ;remaining > 0 && j <= items.size() - 1; remaining -= rowHeight) {
                if(getItem(j).getType() == 0 && getItem(j).getGroup().memberCount > 0 && getItem(j).getGroup().collapsed) {
                    // A collapsed group whose members reach the end of the list is the last
                    // visible row, so the walk stops with endIndex on the group itself.
                    if(j + getItem(j).getGroup().memberCount == items.size() - 1) {
                        j++;
                        remaining -= rowHeight;
                        break;
                    }

                    if(remaining - rowHeight > 0) {
                        j += getItem(j).getGroup().memberCount;
                    }
                }
                j++;
            }
            endIndex = j - 1;

            if(remaining > 0) {
                setNeedsRedraw(true);
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Renames the group held in host.selectedGroup and moves it, with its members, to its new
     * sorted place. The members are first copied into new Targets and removed from the last one
     * backwards, so lower indices stay valid. Then the group and its copies are inserted again in
     * their old order.
     */
    public final void renameGroup(String name) {
        synchronized(items){
            host.selectedGroup.name = name;
            int idx = indexOf(new Target(host.selectedGroup));
            Vector members = new Vector();
            if(host.selectedGroup.memberCount > 0) {
                // The members occupy the memberCount rows right after the group row.
                for(int i = idx + 1; i <= idx + host.selectedGroup.memberCount; i++){
                    members.addElement(new Target(getItem(i).getContact()));
                }
                // The start is fixed before any removal and the bound is idx, so this loop does
                // not depend on memberCount while rows are removed.
                for(int i = idx + host.selectedGroup.memberCount; i > idx; i--){
                    removeItem(getItem(i));
                }
            }
            removeItem(new Target(host.selectedGroup));
            insertItem(new Target(host.selectedGroup), true, host.selectedGroup.collapsed);
            for(int j = 0; j < members.size(); j++) {
                // Each member is inserted with select true, so the window follows every insert
                // until setTopIndex puts the group back on top.
                insertItem((Target)members.elementAt(j), true, host.selectedGroup.collapsed);
            }
            setTopIndex(indexOf(new Target(host.selectedGroup)));
        }
    }
    /**
     * Writes new per-network presence values into one contact, recomputes its combined presence,
     * and then inserts the row again at its sorted place or drops it. A value of -1 leaves that
     * network's field unchanged, and only the first row with the given id is handled.
     */
    public final void updateStatus(int contactId, int mig33Presence, int msnPresence, int yahooPresence) {
        synchronized(items) {
            for(int z = 0; z < items.size(); z++) {
                if(getItem(z).getType() != 1 || getItem(z).getContact().id != contactId) {
                    continue;
                }
                boolean selected = false;
                ListItem listItem = getItem(z).getContact();

                if(mig33Presence != -1) {
                    listItem.setField(58, mig33Presence + "");
                }
                if(msnPresence != -1) {
                    listItem.setField(60, msnPresence + "");
                }
                if(yahooPresence != -1) {
                    listItem.setField(76, yahooPresence + "");
                }

                // The combined status is the presence of the first network, in the order mig33,
                // MSN, Yahoo, that has an account and a presence other than 99. Failing that, it
                // is the first network with an account, and with no account it stays 99. Example:
                // a mig33 account at 99 and MSN at 1 give 1.
                byte status = 99;
                if(listItem.mig33Username != null && listItem.mig33Presence != 99) {
                    status = listItem.mig33Presence;
                } else if(listItem.msnUsername != null && listItem.msnPresence != 99) {
                    status = listItem.msnPresence;
                } else if(listItem.yahooId != null && listItem.yahooPresence != 99) {
                    status = listItem.yahooPresence;
                } else if(listItem.mig33Username != null) {
                    status = listItem.mig33Presence;
                } else if(listItem.msnUsername != null) {
                    status = listItem.msnPresence;
                } else if(listItem.yahooId != null) {
                    status = listItem.yahooPresence;
                }

                host.updateContactStatus(contactId, status);
                listItem.setField(69, status + "");

                // The cursor position is noted so the reinserted row can be selected again.
                if(z == getCursorIndex()) {
                    selected = true;
                }

                // The row is dropped instead of reinserted when the host hides offline contacts,
                // the contact has no mobile and no mig33 account, and its MSN and Yahoo accounts,
                // at least one of which exists, all report 99.
                if(listItem.mobile == null && listItem.mig33Username == null && ((listItem.msnUsername != null && listItem.msnPresence == 99 && listItem.yahooId == null) || (listItem.yahooId != null && listItem.yahooPresence == 99 && listItem.msnUsername == null) || (listItem.msnUsername != null && listItem.msnPresence == 99 && listItem.yahooId != null && listItem.yahooPresence == 99)) && !host.showOfflineContacts) {
                    removeItem(getItem(z));
                } else {
                    removeItem(getItem(z));
                    // The hidden flag is passed as collapsed, so a hidden contact does not expand
                    // its group when it returns.
                    insertItem(new Target(listItem), selected, listItem.hidden == 1);
                }
                break;
            }
        }
    }
    /**
     * Restores the list to its single initial entry; topIndex, cursorIndex and endIndex are left
     * as they are.
     */
    public static void clearItems(){
        synchronized(items){
            items.removeAllElements();
            items.addElement(new Target());
        }
    }
    /**
     * Writes the flag into field 70 of row index and of each following row while it is a contact,
     * stopping at the next non-contact or the end of the list; the first row is written unchecked,
     * so it must be a contact.
     */
    private void hideMembers(int hidden, int index) {
        synchronized(items) {
            do {
                getItem(index).getContact().setField(70, hidden + "");

                index++;
            } while(index <= items.size() - 1 && getItem(index).getType() == 1);
        }
    }
    /**
     * Sets the presence of every contact on one network to 99 and re-sorts or drops those rows.
     * Network 1 uses the MSN account and field 60, network 2 uses Yahoo and field 76, and other
     * values touch no contact. Rows are collected first because removing and inserting while
     * scanning would shift the indices being scanned.
     */
    public final void setNetworkOffline(int network) {
        synchronized(items) {
            Vector contacts = new Vector();
            for(int idx = 0; idx < items.size(); idx++){
                if(getItem(idx).getType() == 1){
                    if(network == 1 && getItem(idx).getContact().msnUsername != null){
                        contacts.addElement(getItem(idx));
                    }
                    else if(network == 2 && getItem(idx).getContact().yahooId != null){
                        contacts.addElement(getItem(idx));
                    }
                }
            }
            for(int j = 0; j < contacts.size(); j++) {
                Target targetItem = (Target)contacts.elementAt(j);
                targetItem.getContact().setField(network == 1 ? 60 : 76, 99 + "");
                // A contact with no mig33 account and no mobile, linked to at most one of MSN and
                // Yahoo, has no network left and is removed.
                if(((targetItem.getContact().mig33Username == null) && (targetItem.getContact().mobile == null)) && (targetItem.getContact().msnUsername == null || targetItem.getContact().yahooId == null)) {
                    removeItem(targetItem);
                } else {
                    removeItem(targetItem);
                    // Field 69 is rebuilt starting from 99: it takes the mig33 presence if there
                    // is a mig33 account, then tries MSN and Yahoo in turn while presence still
                    // reads 99.
                    targetItem.getContact().setField(69, 99 + "");
                    if(targetItem.getContact().mig33Username != null) {
                        targetItem.getContact().setField(69, targetItem.getContact().mig33Presence + "");
                    }
                    if(targetItem.getContact().msnUsername != null && targetItem.getContact().presence == 99) {
                        targetItem.getContact().setField(69, targetItem.getContact().msnPresence + "");
                    }
                    if(targetItem.getContact().yahooId != null && targetItem.getContact().presence == 99) {
                        targetItem.getContact().setField(69, targetItem.getContact().yahooPresence + "");
                    }
                    insertItem(targetItem, false, targetItem.getContact().hidden == 1);
                }
            }

            // After all rows are re-sorted the view is reset to the top.
            cursorIndex = 0;
            topIndex = 0;
            layoutFrom(0);
        }
    }
    /**
     * Linear scan that returns the first matching row, or -1 when none matches; findGroupIndex
     * works the same way for groups.
     */
    public final int findContactIndex(int id) {
        synchronized(items) {
            for(int z = 0; z < items.size(); z++) {
                if(getItem(z).getType() == 1 && getItem(z).getContact().id == id) {
                    return z;
                }
            }
            return -1;
        }
    }
    public final int findGroupIndex(int id) {
        synchronized(items) {
            for(int z = 0; z < items.size(); z++) {
                if(getItem(z).getType() == 0 && getItem(z).getGroup().id == id) {
                    return z;
                }
            }
            return -1;
        }
    }

    /**
     * Finds a row by id: a group by its own id, and a contact only within the run of contacts
     * after the group whose id equals its groupId. Returns items.size() when nothing matches.
     */
    private int indexOf(Target target){
        synchronized(items) {
            int z;
            for(z = 0; z < items.size(); z++) {
                if(getItem(z).getType() == 0) {
                    if(target.getType() == 1) {
                        if(getItem(z).getGroup().id == target.getContact().groupId) {

                            for(z++; getItem(z).getType() == 1; z++) {

                                if(getItem(z).getContact().id != target.getContact().id) {
                                    continue;
                                } else {
                                    return z;
                                }
                            }
                        }
                    } else if(target.getType() == 0 && getItem(z).getGroup().id == target.getGroup().id) {
                        return z;
                    }
                }
            }

            return z;
        }
    }
    public static int getCursorIndex() {
        return cursorIndex;
    }
    /**
     * Starts at index 1, leaving out the entry kept at index 0, and returns the group objects in
     * list order, which is name order for inserted groups.
     */
    public final Vector getGroups() {
        synchronized(items) {
            Vector vector = new Vector();
            for(int i = 1; i < items.size(); i++) {
                if(getItem(i).getType() == 0) {
                    vector.addElement(getItem(i).getGroup());
                }
            }

            return vector;
        }
    }
    // Entry types: 0 = group, 1 = contact, 3 = chat rooms entry
    public static Target getItem(int i) {
        return (Target)items.elementAt(i);
    }
    /**
     * Sets the collapsed flag on the cursor row's group but writes field 70 on the rows after
     * index, so index is expected to be the cursor row; members get 1 when collapsing and 0 when
     * expanding.
     */
    public final void setCollapsed(boolean collapsed, int index) {
        synchronized(items) {
            getItem(cursorIndex).getGroup().collapsed = collapsed;
            hideMembers(collapsed ? 1 : 0, index + 1);
            layoutFrom(topIndex);
        }
    }
    /**
     * Draws background image 100 centred, then the window in one of two directions. Top-down
     * drawing starts at topIndex. Bottom-up drawing starts at endIndex, with the row bottom at
     * visibleHeight - marginX - 2, and goes upward, so a cursor on the last row is drawn in full
     * even if the top row is clipped.
     */
    public final void paint(Graphics g) {
        synchronized(items) {
            int mode = 0;
            int drawX = marginX;
            int drawY = MigMessengerCanvas.contentTop + marginX + 2;
            g.drawImage(host.getImage(100), drawX + visibleWidth / 2, drawY + visibleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // A pending redraw request forces top-down drawing once and is then cleared.
            if(needsRedraw) {
                setNeedsRedraw(false);
            } else if(topIndex != endIndex) {
                // With the cursor on endIndex, the rows from topIndex are recounted, and drawing
                // turns bottom-up if they overflow. Example: with visibleHeight 100, rowHeight 30
                // and four rows, remaining ends at -20, which gives mode 1.
                if(getCursorIndex() == endIndex) {
                    int remaining = visibleHeight;
                    int z = topIndex;
                    for(; remaining > 0 && z <= endIndex; z++) {
                        remaining -= rowHeight;
                        if(getItem(z).getType() == 0 && getItem(z).getGroup().memberCount > 0 && getItem(z).getGroup().collapsed) {
                            z += getItem(z).getGroup().memberCount;
                        }
                    }
                    mode = remaining > 0 ? 0 : 1;
                } else if(getCursorIndex() != topIndex) {
                    // With the cursor strictly between the ends the previous mode is kept, so the
                    // picture does not jump while the cursor moves inside the window.
                    mode = drawMode == 0 ? 0 : 1;
                }
            }
            drawMode = mode;
            int i2 = drawMode != 0 ? visibleHeight - marginX - 2 : 0;
            int l1 = drawMode != 0 ? endIndex : topIndex;
            if(drawMode == 0) {
                // Rows are drawn while their top edge is inside the area, so the last one may
                // extend past the bottom; a collapsed group's members are skipped together with
                // it.
                for( ; i2 < visibleHeight && l1 <= items.size() - 1; l1++) {
                    if(getItem(l1).getType() == 0) {
                        drawGroupHeader(drawX, drawY + i2, l1 == getCursorIndex(), getItem(l1).getGroup().name, getItem(l1).getGroup().collapsed, g);
                        if(getItem(l1).getGroup().memberCount > 0 && getItem(l1).getGroup().collapsed) {
                            l1 += getItem(l1).getGroup().memberCount;
                        }
                    } else if(getItem(l1).getType() == 1) {
                        ListItem item = getItem(l1).getContact();
                        // The network style follows the same order as the combined status in
                        // updateStatus, and defaults to mig33.
                        String style = "mig33";
                        if(item.mig33Username != null && item.mig33Presence != 99) {
                            // keep "mig33"
                        } else if(item.msnUsername != null && item.msnPresence != 99) {
                            style = "MSN";
                        } else if(item.yahooId != null && item.yahooPresence != 99) {
                            style = "Yahoo!";
                        } else if(item.mig33Username != null) {
                            // keep "mig33"
                        } else if(item.msnUsername != null) {
                            style = "MSN";
                        } else if(item.yahooId != null) {
                            style = "Yahoo!";
                        }
                        drawContact(drawX, drawY + i2, l1 == getCursorIndex(), item.displayName, item.presence, g, style);
                    } else if(getItem(l1).getType() == 3) {
                        drawGroupHeader(drawX, drawY + i2, l1 == getCursorIndex(), null, false, g);
                    }
                    i2 += rowHeight;
                }

                // i2 past visibleHeight means the last drawn row was cut off; the up arrow shows
                // whenever the window does not start at row 0.
                if(i2 > visibleHeight) {
                    MigMessengerCanvas.drawDownArrow(g, drawX + visibleWidth - 10, drawY + visibleHeight - 8);
                }
                if(topIndex != 0) {
                    MigMessengerCanvas.drawUpArrow(g, drawX + visibleWidth - 6, drawY + 2);
                }
            } else {
                // Each row is drawn with its bottom at i2, and i2 then moves up one rowHeight;
                // contacts whose hidden flag is not 0 take no space, and drawing stops once i2
                // reaches 0.
                for( ; i2 > 0 && l1 >= 0; l1--) {
                    if(getItem(l1).getType() == 0) {
                        drawGroupHeader(drawX, (drawY + i2) - rowHeight, l1 == getCursorIndex(), getItem(l1).getGroup().name, getItem(l1).getGroup().collapsed, g);
                        i2 -= rowHeight;
                    } else if(getItem(l1).getType() == 1) {
                        ListItem item = getItem(l1).getContact();
                        String style = "mig33";
                        if(item.mig33Username != null && item.mig33Presence != 99) {

                        } else if(item.msnUsername != null && item.msnPresence != 99) {
                            style = "MSN";
                        } else if(item.yahooId != null && item.yahooPresence != 99) {
                            style = "Yahoo!";
                        } else if(item.mig33Username != null) {

                        } else if(item.msnUsername != null) {
                            style = "MSN";
                        } else if(item.yahooId != null) {
                            style = "Yahoo!";
                        }

                        if(item.hidden == 0) {
                            drawContact(drawX, (drawY + i2) - rowHeight, l1 == getCursorIndex(), item.displayName, item.presence, g, style);
                            i2 -= rowHeight;
                        }
                    } else if(getItem(l1).getType() == 3) {
                        drawGroupHeader(drawX, (drawY + i2) - rowHeight, l1 == getCursorIndex(), null, false, g);
                        i2 -= rowHeight;
                    }
                }

                // i2 below 0 means the topmost drawn row was clipped.
                if(i2 < 0) {
                    MigMessengerCanvas.drawUpArrow(g, drawX + visibleWidth - 6, drawY + 2);
                }
                // The down arrow shows when rows follow endIndex and one of these holds: the next
                // row is a group, endIndex is a contact or an expanded group, or it is a collapsed
                // group whose members do not run to the end of the list.
                if(endIndex + 1 <= items.size() - 1) {
                    if(getItem(endIndex + 1).getType() == 0) {
                        MigMessengerCanvas.drawDownArrow(g, drawX + visibleWidth - 10, drawY + visibleHeight - 8);
                    } else if(getItem(endIndex).getType() == 1) {
                        MigMessengerCanvas.drawDownArrow(g, drawX + visibleWidth - 10, drawY + visibleHeight - 8);
                    } else if(!getItem(endIndex).getGroup().collapsed) {
                        MigMessengerCanvas.drawDownArrow(g, drawX + visibleWidth - 10, drawY + visibleHeight - 8);
                    } else if(getItem(endIndex).getGroup().memberCount + endIndex != items.size() - 1) {
                        MigMessengerCanvas.drawDownArrow(g, drawX + visibleWidth - 10, drawY + visibleHeight - 8);
                    }
                }
            }
        }
    }
    /**
     * Draws a group row, or the chat rooms entry when name is null. The icon sits at x + iconGap
     * and the text starts iconSize + 2 * iconGap + 2 pixels in. A selected row gets a bold font
     * and a light box with a blue border around the text only.
     */
    private void drawGroupHeader(int x, int y, boolean selected, String name, boolean collapsed, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = MigMessengerCanvas.measureFontHeight(g);
        // Text is cut to the width left after the icon, minus 10 pixels for a group or 4 for the
        // chat rooms entry; with iconGap 3 and iconSize 12, a group gets visibleWidth - 28.
        String text = MigMessengerCanvas.truncateText(name != null ? name : "Chat Rooms", (visibleWidth - 2 * iconGap - iconSize) - (name != null ? 10 : 4), g);
        if(selected) {
            g.setColor(242, 245, 251);
            g.fillRect((x + 2 * iconGap + iconSize), y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect((x + 2 * iconGap + iconSize), y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2);
        }
        if(name != null) {
            g.setColor(51, 85, 153);
            // The text top is placed so the font is centred in the row. Example: rowHeight 18 and
            // fontHeight 12 put it at y + 3.
            g.drawString(text, (x + 2 * iconGap + iconSize) + 2, y + rowHeight / 2 - (fontHeight / 2), Graphics.TOP | Graphics.LEFT);
            // Image 5 marks a collapsed group and image 6 an expanded one.
            g.drawImage(collapsed ? host.getImage(5) : host.getImage(6), x + iconGap, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.setColor(0, 0, 0);
            g.drawString(text, (x + 2 * iconGap + iconSize) + 2, y + rowHeight / 2 - (fontHeight / 2), Graphics.TOP | Graphics.LEFT);
            g.drawImage(host.getImage(2), x + iconGap, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }
    /**
     * Draws one contact row, with a presence icon at x + 2 * indent (x + 8) and the name at x + 3
     * * indent + iconSize + 2 (x + 26). A network string other than mig33 or MSN uses the Yahoo
     * images, and a presence other than 1, 3, 4 or 99 draws no icon.
     */
    private void drawContact(int x, int y, boolean selected, String name, int presence, Graphics g, String network) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = MigMessengerCanvas.measureFontHeight(g);
        // With indent 4 and iconSize 12, names are cut to visibleWidth minus 34 pixels.
        String text = MigMessengerCanvas.truncateText(name, (visibleWidth - iconSize - 3 * indent) - 10, g);
        if(selected) {
            g.setColor(242, 245, 251);
            g.fillRect((x + 3 * indent + iconSize), y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect((x + 3 * indent + iconSize), y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2);
        }
        if(presence == 1) {
            g.drawImage(network.equals("mig33") ? host.getImage(10) : network.equals("MSN") ? host.getImage(15) : host.getImage(20), x + 2 * indent, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else if(presence == 4) {
            g.drawImage(network.equals("mig33") ? host.getImage(11) : network.equals("MSN") ? host.getImage(16) : host.getImage(21), x + 2 * indent, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else if(presence == 3) {
            g.drawImage(network.equals("mig33") ? host.getImage(12) : network.equals("MSN") ? host.getImage(17) : host.getImage(22), x + 2 * indent, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else if(presence == 99) {
            g.drawImage(network.equals("mig33") ? host.getImage(9) : network.equals("MSN") ? host.getImage(14) : host.getImage(19), x + 2 * indent, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
        g.drawString(text, (x + 3 * indent + iconSize) + 2, y + rowHeight / 2 - (fontHeight / 2), Graphics.TOP | Graphics.LEFT);
    }

}
