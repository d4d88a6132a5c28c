/*
 * Name and icon resource of one cell in the start screen's grid.
 */
package chan.reader.objects;

public class Board {
	public final String name;
	public final int icon;

	public Board(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}
}
