/*
 * Lets the user pick images from a board page and save them. The adapter loads the posts for the
 * board and page extras; a tap flips a post's selected flag, and the one menu item starts a worker
 * that downloads the full image of each selected post, then clears the selection and reports the
 * count on the UI thread.
 */
package chan.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import chan.adapters.ImageAdapter;
import chan.reader.BoardUtils;
import chan.reader.R;
import chan.reader.ReaderSettings;
import chan.reader.objects.Post;

import java.io.File;
import java.io.IOException;

/**
 * The thumbnails of a cached board page; taps select them, and "download" saves the selected full
 * images to a folder on external storage.
 */
public class ImagesActivity extends Activity {
	private String board;
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);
		board = getIntent().getStringExtra("board");
		try {
			// The adapter's constructor can throw IOException; it is rethrown unchecked, so such a
			// failure stops the screen from starting.
			adapter = new ImageAdapter(this, getIntent().getIntExtra("page", 0), board);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Post post = adapter.getItem(position);
				// Only the flag changes here; notifyDataSetChanged redraws the grid to show the
				// new selection.
				post.selected = !post.selected;
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Скачать");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!BoardUtils.isExternalStorageMounted()) {
			Toast.makeText(this, "Нет внешней памяти", Toast.LENGTH_SHORT).show();
			return true;
		}
		final File folder = new File(Environment.getExternalStorageDirectory(), "iichan/" + board);
		// Made before the worker starts so every download has its target folder; a folder that
		// already exists is left as it is.
		folder.mkdirs();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int saved = 0;
				// Because of &&, downloadFile runs only for selected posts, and saved counts just
				// the downloads that returned true.
				for (Post post : adapter.getPosts())
					if (post.selected && BoardUtils.downloadFile(BoardUtils.getHttpClient(ImagesActivity.this), "http://iichan.hk" + post.image, folder.getPath()))
						saved++;
				final int count = saved;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.clearSelection();
						adapter.notifyDataSetChanged();
						Toast.makeText(ImagesActivity.this, "Сохранено файлов: " + count + " в " + folder, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
		return true;
	}
}
