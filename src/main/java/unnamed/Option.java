/*
 * Holds one form option's label, value, type and editable and checked flags; the form argument is
 * not kept, and the first constructor leaves checked false.
 */
package unnamed;

public final class Option {

	public String label;

	public String value;

	public int type;

	public boolean editable;

	public boolean checked;

	public Option(FormPanel form, boolean editable, String label, int type, String value) {
		this.editable = editable;
		this.label = label;
		this.type = type;
		this.value = value;
	}

	public Option(FormPanel form, boolean editable, boolean checked, String label, int type, String value) {
		this.editable = editable;
		this.label = label;
		this.type = type;
		this.value = value;
		this.checked = checked;
	}

}
