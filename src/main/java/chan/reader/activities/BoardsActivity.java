/*
 * Start screen listing a fixed set of boards in a three-column grid; tapping a cell starts
 * BoardActivity with the board's name in the extra board, and the options menu opens either
 * subscriptions or settings.
 */
package chan.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import chan.adapters.BoardAdapter;
import chan.reader.BoardUtils;
import chan.reader.R;
import chan.reader.ReaderSettings;
import chan.reader.objects.Board;

/**
 * The start screen: a grid of the site's boards; a tap opens the board.
 */
public class BoardsActivity extends Activity {
	/**
	 * Board names as they appear in the site's paths; every one gets the launcher icon, and the
	 * six fill two rows of three.
	 */
	private static final String[] BOARDS = { "b", "a", "d", "dev", "to", "vg" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		Board[] boards = new Board[BOARDS.length];
		for (int i = 0; i < boards.length; ++i)
			boards[i] = new Board(BOARDS[i], R.drawable.ic_launcher);
		final BoardAdapter adapter = new BoardAdapter(this, boards);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BoardsActivity.this, BoardActivity.class);
				intent.putExtra("board", adapter.getBoard(position).name);
				startActivity(intent);
			}
		});
		setContentView(grid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Подписки");
		menu.add(0, 2, 0, "Настройки");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 opens subscriptions; any other id, which here can only be item 2, opens settings.
		startActivity(new Intent(this, item.getItemId() == 1 ? SubscriptionsActivity.class : SettingsActivity.class));
		return true;
	}
}
