/*
 * Lists the subscribed threads; onCreate only builds an empty list, and the data is filled in on
 * every resume.
 */
package chan.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import chan.adapters.SubscribedPostAdapter;
import chan.database.ThreadDatabase;
import chan.reader.BoardUtils;
import chan.reader.ReaderSettings;

/**
 * The subscribed threads, read again each time the screen comes back.
 */
public class SubscriptionsActivity extends Activity {
	private SubscribedPostAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BoardUtils.themeForTextSize(new ReaderSettings(this).getTextSize()));
		super.onCreate(savedInstanceState);
		adapter = new SubscribedPostAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queried in onResume rather than onCreate, so subscriptions added or removed in a thread
		// screen show up on return.
		adapter.setItems(new ThreadDatabase(this).getSubscribedThreads());
	}
}
