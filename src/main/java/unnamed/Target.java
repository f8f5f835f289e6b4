/*
 * Wraps a ListItem, a ContactEntry or nothing; getType returns 1 for a ListItem, 0 for any other
 * held object and 3 when empty.
 */
package unnamed;

public final class Target {
    private Object target;

    public Target(ListItem entry) {
        this.target = entry;
    }

    public Target(ContactEntry group) {
        this.target = group;
    }

    public Target() {
    }

    public final int getType() {
        if (this.target == null) return 3;
        if (this.target instanceof ListItem) return 1;
        return 0;
    }

    public final ListItem getContact() {
        // Both getters cast without checking, so each should be called only after getType confirms
        // the held kind.
        return (ListItem) this.target;
    }

    public final ContactEntry getGroup() {
        return (ContactEntry) this.target;
    }

}
