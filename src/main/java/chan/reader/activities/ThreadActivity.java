/*
 * Shows every post of one thread. The board and thread URL come from the intent, and the thread
 * number is cut out of the URL. load fetches and parses the page on a worker, stores it when its
 * hash changed, and on any failure shows the database's copy instead. The options menu toggles the
 * subscription, opens the reply form and reloads; a finished reply or delete also reloads.
 */
package chan.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import chan.adapters.PostAdapter;
import chan.database.ThreadDatabase;
import chan.parser.BoardParser;
import chan.reader.BoardUtils;
import chan.reader.PostResult;
import chan.reader.ReaderSettings;
import chan.reader.objects.Post;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

/**
 * A whole thread, loaded from the site and cached; a thread the site no longer has is shown from
 * the cache and its subscription is marked gone. A long press copies or deletes a post.
 */
public class ThreadActivity extends Activity {
	private String board, url;
	private Integer threadId;
	private ThreadDatabase store;
	private PostAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		board = getIntent().getStringExtra("BOARD_PREFIX");
		url = getIntent().getStringExtra("THREAD_URL");
		threadId = Integer.valueOf(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
		setTitle("/" + board + "/ №" + threadId);
		store = new ThreadDatabase(this);
		adapter = new PostAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Post post = adapter.getPost(position);
				// Dialog item 0 opens the copy dialog for the post, any other item deletes it.
				new AlertDialog.Builder(ThreadActivity.this).setItems(new String[] { "Копировать", "Удалить" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							BoardUtils.showCopyDialog(ThreadActivity.this, post);
						else
							delete(post);
					}
				}).show();
				return true;
			}
		});
		setContentView(list);
		load();
	}

	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Post> posts = null;
				String error = null;
				try {
					HttpResponse response = BoardUtils.executeGet(ThreadActivity.this, url);
					String html = BoardUtils.readStream(response.getEntity().getContent(), BoardUtils.isGzipEncoded(response.getHeaders("Content-Encoding")));
					BoardParser parser = new BoardParser();
					parser.parseBoard(board, html, url);
					// The first parsed post is taken as the opening post, and the list shown is
					// that post followed by its replies.
					Post head = parser.getPosts().get(0);
					posts = new ArrayList<>();
					posts.add(head);
					if (head.replies != null)
						posts.addAll(head.replies);
					// Saved only when the HTML's String.hashCode differs from the stored one; the
					// freshly parsed list is shown either way.
					String hash = Integer.toString(html.hashCode());
					if (store.isThreadChanged(board, threadId, hash))
						store.saveThreadHash(board, posts, hash);
				} catch (HttpException e) {
					store.markSubscriptionGone(board, threadId);
					error = "Тред удалён, показан кэш";
				} catch (Exception e) {
					e.printStackTrace();
					error = "Тред не загружен, показан кэш";
				}
				// Any failure drops what was parsed so far and shows the cached posts instead.
				if (error != null)
					posts = store.getThreadPosts(board, threadId);
				final List<Post> shown = posts;
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setPosts(shown);
						if (message != null)
							Toast.makeText(ThreadActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	private void delete(final Post post) {
		// Read on the UI thread before the worker starts; it is the same password the posting form
		// fills in.
		final String password = new ReaderSettings(this).getPassword();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PostResult result = BoardUtils.deletePost(ThreadActivity.this, "http://iichan.hk", board, post.postId, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A successful delete reloads so the post disappears; otherwise the
						// result's error message is shown.
						if (result.success)
							load();
						else
							Toast.makeText(ThreadActivity.this, result.errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The first item's label reflects the current subscription state; invalidateOptionsMenu
		// after a toggle rebuilds it.
		menu.add(0, 1, 0, store.isSubscribed(board, threadId) ? "Отписаться" : "Подписаться");
		menu.add(0, 2, 0, "Ответить");
		menu.add(0, 3, 0, "Обновить");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				if (store.isSubscribed(board, threadId))
					store.removeSubscription(board, threadId);
				else
					store.addSubscription(board, threadId);
				invalidateOptionsMenu();
				break;
			case 2:
				// Request code 1; onActivityResult reloads the thread once the reply was posted.
				startActivityForResult(new Intent(this, PostingActivity.class).putExtra("board", board).putExtra("thread", threadId), 1);
				break;
			case 3:
				load();
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
			load();
	}
}
