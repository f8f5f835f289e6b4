package unnamed;

public final class Option {

	public String label;

	public String hint;

	public int order;

	public boolean visible;

	public boolean checked;

	public Option(FormPanel f, boolean v, String l, int i, String h) {
		visible = v;
		label = l;
		order = i;
		hint = h;
	}

	public Option(FormPanel f, boolean v, boolean c, String l, int i, String h) {
		visible = v;
		label = l;
		order = i;
		hint = h;
		checked = c;
	}

}
