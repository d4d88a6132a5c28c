/*
 * Shows one board page. load runs on a worker: it hashes the fetched HTML, parses and saves the
 * threads only when the hash changed, then fills the list from the ThreadDatabase whatever
 * happened, so a failed fetch shows the cache with a toast. The menu moves the page field and
 * calls load again; taps open ThreadActivity and long presses toggle a thread's ban.
 */
package chan.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import chan.adapters.PostListAdapter;
import chan.database.ThreadDatabase;
import chan.parser.BoardParser;
import chan.reader.BoardUtils;
import chan.reader.ReaderSettings;
import chan.reader.objects.Post;

import java.util.List;

import org.apache.http.HttpResponse;

/**
 * One page of a board: loaded from the site and cached, or read from the cache when the site
 * can't be reached. A long press bans or unbans a thread.
 */
public class BoardActivity extends Activity {
	private String board;
	private int page = 0;
	private ThreadDatabase store;
	private PostListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the chosen text-size theme applies to every view built
		// afterwards.
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		board = getIntent().getStringExtra("board");
		store = new ThreadDatabase(this);
		adapter = new PostListAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BoardActivity.this, ThreadActivity.class);
				intent.putExtra("BOARD_PREFIX", board);
				intent.putExtra("THREAD_URL", "http://iichan.hk/" + board + "/res/" + adapter.getPost(position).postId + ".html");
				startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles: the database gives the current ban state and the adapter is told to do
				// the opposite.
				if (store.isBanned(board, adapter.getPost(position).postId))
					adapter.unbanPost(position);
				else
					adapter.banPost(position);
				return true;
			}
		});
		setContentView(list);
		load();
	}

	private void load() {
		// Copied into a final local so the worker fetches the page that was current when load was
		// called, even if the menu changes the field meanwhile.
		final int page = this.page;
		setTitle("/" + board + "/ " + page);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = "http://iichan.hk/" + board + "/" + (page == 0 ? "" : page + ".html");
				String error = null;
				try {
					HttpResponse response = BoardUtils.executeGet(BoardActivity.this, url);
					String html = BoardUtils.readStream(response.getEntity().getContent(), BoardUtils.isGzipEncoded(response.getHeaders("Content-Encoding")));
					String hash = Integer.toString(html.hashCode());
					// Only a changed page is parsed and stored; the hash is String.hashCode of the
					// HTML, so identical HTML skips the parse.
					if (store.isPageChanged(board, page, hash)) {
						BoardParser parser = new BoardParser();
						parser.parseBoard(board, html, url);
						store.savePageHash(board, page, parser.getPosts(), hash);
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = "Страница не загружена, показан кэш";
				}
				// Read from the database whether or not the fetch worked, so after a failure the
				// list shows the cached page.
				final List<Post> posts = store.getThreadsOnPage(board, page);
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setPosts(posts);
						adapter.notifyDataSetChanged();
						if (message != null)
							Toast.makeText(BoardActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Предыдущая");
		menu.add(0, 2, 0, "Следующая");
		menu.add(0, 3, 0, "Картинки");
		menu.add(0, 4, 0, "Новый тред");
		menu.add(0, 5, 0, "Обновить");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				page = Math.max(0, page - 1);
				break;
			case 2:
				page++;
				break;
			case 3:
				startActivity(new Intent(this, ImagesActivity.class).putExtra("board", board).putExtra("page", page));
				return true;
			case 4:
				startActivityForResult(new Intent(this, PostingActivity.class).putExtra("board", board), 1);
				return true;
		}
		// Previous, next, refresh and any other id reach this reload; images and new thread return
		// before it.
		load();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The posting form sets RESULT_OK only after a successful post, so the page is reloaded to
		// show the new thread.
		if (resultCode == RESULT_OK)
			load();
	}
}
