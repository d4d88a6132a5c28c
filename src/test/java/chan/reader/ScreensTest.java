/*
 * Runs the app's screens against threads seeded into the SiteStub server. It covers the boards
 * grid, paged board listings with an offline fall back to the cache, banning a thread, reply
 * links, and a subscription marked gone after its thread is deleted. It also covers the
 * subscriptions list, picture viewing, image downloads, connection release after failed downloads,
 * copying post text and the text size setting. Helpers build intents for board b and thread 1, and
 * shown waits until an activity's list holds a given number of rows.
 */
package chan.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chan.database.ThreadDatabase;
import chan.reader.activities.BoardActivity;
import chan.reader.activities.BoardsActivity;
import chan.reader.activities.ImagesActivity;
import chan.reader.activities.PictureActivity;
import chan.reader.activities.SettingsActivity;
import chan.reader.activities.SubscriptionsActivity;
import chan.reader.activities.ThreadActivity;
import chan.reader.spannables.PostLinkSpan;
import chan.reader.views.OpPostView;
import chan.reader.views.PostView;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppCase {
	/**
	 * Thread 1 is the number seed gives the first post in each test.
	 */
	private static final String THREAD = "http://iichan.hk/b/res/1.html";

	private static Intent intent(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/**
	 * Expects the activity's root view to be a ListView; it waits until the adapter holds exactly
	 * count rows.
	 */
	private static ListView shown(Activity activity, int count) throws InterruptedException {
		ListView list = content(activity);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	private static BoardActivity openBoard() {
		return start(BoardActivity.class, intent(BoardActivity.class).putExtra("board", "b"));
	}

	private static ThreadActivity openThread() {
		return start(ThreadActivity.class, intent(ThreadActivity.class).putExtra("BOARD_PREFIX", "b").putExtra("THREAD_URL", THREAD));
	}

	private static TextView boardName(Activity activity) {
		GridView grid = content(activity);
		// Builds the first cell straight from the adapter, with no recycled view, and takes its
		// name label.
		return (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.name);
	}

	@Test
	public void boardsGridOpensBoard() {
		BoardsActivity activity = start(BoardsActivity.class, null);
		GridView grid = content(activity);
		// Six boards, the first being b.
		assertEquals(6, grid.getCount());
		assertEquals("b", boardName(activity).getText().toString());
		// Index 1 of getCompoundDrawables is the drawable above the text.
		assertNotNull(boardName(activity).getCompoundDrawables()[1]);
		grid.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("b", next.getStringExtra("board"));
	}

	@Test
	public void boardPagesShowThreadsThenTheCacheOffline() throws Exception {
		// Threads 1 to 11 are seeded, then six replies to thread 11. Thread 11 is newest, page 0
		// holds 10 threads, and thread 1 falls to the next page.
		for (int i = 1; i <= 11; ++i)
			seed("b", 0, "тред " + i, "p", png(10, 7));
		for (int i = 0; i < 6; ++i)
			seed("b", 11, "ответ " + i, "p", null);
		BoardActivity activity = openBoard();
		ListView list = shown(activity, 10);
		OpPostView first = (OpPostView) list.getAdapter().getView(0, null, list);
		assertTrue(first.header.getText().toString().startsWith("№11 "));
		assertEquals("тред 11", first.text.getText().toString());
		// Of six replies, the preview shows five, and the omitted line counts 1 post and 0 images.
		// Child 0 is the op part, child 1 the omitted line and children 2 to 6 the replies, so the
		// last one, ответ 5, is child 6.
		assertEquals("Пропущено 1 сообщений и 0 изображений", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals(2 + 5, first.getChildCount());
		assertEquals("ответ 5", ((PostView) first.getChildAt(6)).text.getText().toString());

		// Menu item 2 moves to the next page, which holds only thread 1; item 1 moves back.
		shadowOf(activity).clickMenuItem(2);
		list = shown(activity, 1);
		assertTrue(((PostView) list.getAdapter().getView(0, null, list)).header.getText().toString().startsWith("№1 "));
		shadowOf(activity).clickMenuItem(1);
		shown(activity, 10);

		// With the server stopped, a new board screen shows the cached page 0, still 10 threads
		// led by thread 11, and a toast says the cache is shown.
		stopServer();
		list = shown(openBoard(), 10);
		assertEquals("Страница не загружена, показан кэш", ShadowToast.getTextOfLatestToast());
		assertEquals("тред 11", ((PostView) list.getAdapter().getView(0, null, list)).text.getText().toString());
	}

	@Test
	public void banFoldsThreadAndStaysAfterReload() throws Exception {
		seed("b", 0, "one", "p", png(10, 7));
		seed("b", 0, "two", "p", png(10, 7));
		ListView list = shown(openBoard(), 2);
		// A long press on row 0, the newer thread 2, bans it. View type 1 marks a banned row and 0
		// a normal one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, list.getAdapter().getItemViewType(0));

		// A new screen reads the ban back from the cache, and a second long press lifts it.
		list = shown(openBoard(), 2);
		assertEquals(1, list.getAdapter().getItemViewType(0));
		assertEquals(0, list.getAdapter().getItemViewType(1));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(0, list.getAdapter().getItemViewType(0));
	}

	@Test
	public void threadShowsPostsAndAGoneThreadMarksItsSubscription() throws Exception {
		seed("b", 0, "op", "p", png(10, 7));
		seed("b", 1, ">>1 ответ", "p", null);
		ThreadActivity activity = openThread();
		ListView list = shown(activity, 2);
		PostView reply = (PostView) list.getAdapter().getView(1, null, list);
		assertEquals(">>1 ответ", reply.text.getText().toString());
		// The first three chars, >>1, carry exactly one post link.
		assertEquals(1, ((Spanned) reply.text.getText()).getSpans(0, 3, PostLinkSpan.class).length);

		// Menu item 1 subscribes. Thread 1 is then deleted on the server with its password p, and
		// menu item 3 loads the thread again.
		shadowOf(activity).clickMenuItem(1);
		ThreadDatabase store = new ThreadDatabase(activity);
		assertTrue(store.isSubscribed("b", 1));
		assertTrue(BoardUtils.deletePost(activity, "http://iichan.hk", "b", 1, "p").success);
		shadowOf(activity).clickMenuItem(3);
		// The subscription is marked gone, a toast says the cache is shown, and both posts stay in
		// the list.
		waitFor(() -> !store.getSubscriptions().get(0).exists);
		waitFor(() -> "Тред удалён, показан кэш".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void subscriptionsListOpensAndUnsubscribes() throws Exception {
		seed("b", 0, "op", "p", png(10, 7));
		ThreadActivity thread = openThread();
		shown(thread, 1);
		shadowOf(thread).clickMenuItem(1);
		SubscriptionsActivity activity = start(SubscriptionsActivity.class, null);
		ListView list = shown(activity, 1);
		View row = list.getAdapter().getView(0, null, list);
		// The title is the thread number, then the start of the op text with an ellipsis.
		assertEquals("1 op...", ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.performClick();
		assertEquals(THREAD, shadowOf(activity).getNextStartedActivity().getStringExtra("THREAD_URL"));
		// Unsubscribing empties the list at once and removes the row from the database.
		row.findViewById(R.id.unsubscribe).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(new ThreadDatabase(activity).isSubscribed("b", 1));
	}

	@Test
	public void thumbnailTapOpensThePicture() throws Exception {
		seed("b", 0, "op", "p", png(10, 7));
		ThreadActivity thread = openThread();
		ListView list = shown(thread, 1);
		((PostView) list.getAdapter().getView(0, null, list)).thumb.performClick();
		Intent next = shadowOf(thread).getNextStartedActivity();
		// The intent carries the full-size image URL. The picture screen is done once its bitmap
		// is 10 px wide, the seeded size.
		assertEquals("http://iichan.hk/b/src/1.png", next.getStringExtra("image_url"));
		ImageView image = content(start(PictureActivity.class, next));
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 10);
	}

	@Test
	public void imagesGridDownloadsTheSelectedFiles() throws Exception {
		byte[] png = png(10, 7);
		// Two threads, with images 10 and 12 px wide. The board is loaded first, so its page is
		// cached before ImagesActivity opens.
		seed("b", 0, "one", "p", png);
		seed("b", 0, "two", "p", png(12, 7));
		shown(openBoard(), 2);
		ImagesActivity activity = start(ImagesActivity.class, intent(ImagesActivity.class).putExtra("board", "b"));
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// Clicking cell 1 selects it, marked by a background. Reusing that view for the unselected
		// cell 0 must clear the background again.
		grid.performItemClick(null, 1, 1);
		View selected = grid.getAdapter().getView(1, null, grid);
		assertNotNull(selected.getBackground());
		assertNull(grid.getAdapter().getView(0, selected, grid).getBackground());
		// Menu item 0 downloads the selection into iichan/b under external storage. Only 1.png,
		// the older thread shown in cell 1, is saved, byte for byte.
		shadowOf(activity).clickMenuItem(0);
		File saved = new File(Environment.getExternalStorageDirectory(), "iichan/b/1.png");
		waitFor(() -> saved.length() == png.length);
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
		assertFalse(new File(saved.getParentFile(), "2.png").exists());
	}

	@Test
	public void failedDownloadsFreeTheirConnections() throws Exception {
		seed("b", 0, "one", "p", png(10, 7));
		HttpClient client = BoardUtils.getHttpClient(RuntimeEnvironment.getApplication());
		// A 1000 ms wait for a pooled connection makes the third call fail quickly unless the two
		// failed downloads gave their connections back.
		HttpClientParams.setConnectionManagerTimeout(client.getParams(), 1000);
		String folder = RuntimeEnvironment.getApplication().getCacheDir().getPath();
		for (int i = 0; i < 2; ++i)
			assertFalse(BoardUtils.downloadFile(client, "http://iichan.hk/b/src/9.png", folder));
		assertTrue(BoardUtils.downloadFile(client, "http://iichan.hk/b/src/1.png", folder));
	}

	@Test
	public void copyShowsThePostText() throws Exception {
		seed("b", 0, "копия", "p", png(10, 7));
		ListView list = shown(openThread(), 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Dialog item 0 copies: it shows the post text in an editable field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("копия", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.copyText)).getText().toString());
	}

	@Test
	public void textSizeSettingChangesTheTheme() {
		float normal = boardName(start(BoardsActivity.class, null)).getTextSize();
		SettingsActivity settings = start(SettingsActivity.class, null);
		((ListPreference) settings.findPreference("text_size")).setValue("2");
		// Value "2" must make the same label 22/14 of its former size, e.g. 14 to 22, within 0.01.
		assertEquals(22f / 14f, boardName(start(BoardsActivity.class, null)).getTextSize() / normal, 0.01);
	}
}
