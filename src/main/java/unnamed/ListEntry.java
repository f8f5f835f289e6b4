/*
 * Holds the id, text, kind, subtext and value of one list row; the owner argument is not kept.
 */
package unnamed;

public final class ListEntry {
	public int id;

	public String text;

	public byte kind;

	public String subtext;

	public int value;

	public ListEntry(ScrollList owner, int id, String text, byte kind,
			String subtext, int value) {
		this.id = id;
		this.text = text;
		this.kind = kind;
		this.subtext = subtext;
		this.value = value;
	}
}
