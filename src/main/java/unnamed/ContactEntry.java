package unnamed;

// A group of the contact list: its members follow it in ContactListView.
public final class ContactEntry {
	public String name;

	public int id;

	public boolean collapsed;

	public int memberCount;

	public ContactEntry(String name, int id, boolean collapsed, int memberCount) {
		this.name = name;
		this.id = id;
		this.collapsed = collapsed;
		this.memberCount = memberCount;
	}

	// op 0 adds n members, 1 subtracts n
	public final void updateMemberCount(int op, int n) {
		// Any op other than 0 subtracts. The count is not clamped, so it can go below zero.
		memberCount += op == 0 ? n : -n;
	}
}
