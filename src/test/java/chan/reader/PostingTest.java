/*
 * Drives PostingActivity from start to finish against the SiteStub server. A form opens for a
 * thread number, 0 for a new thread, and waits for its captcha picture. It takes a PNG picked
 * through the Picker content provider and is sent with the code the stub keeps in codes. The
 * results are then read back from board and thread pages fetched with the app's own HTTP client.
 * Other tests cover refused posts, deletion from ThreadActivity with the posting password, and a
 * picked document the media store has no row for.
 */
package chan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chan.reader.activities.PostingActivity;
import chan.reader.activities.ThreadActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostingTest extends AppCase {
	/**
	 * The document the picker result carries; its authority is the one pick registers Picker
	 * under.
	 */
	private static final Uri PICKED = Uri.parse("content://chan.test.documents/document/image%3A1");

	/** The host's part: the system picker's document and the media store row that names its file. */
	public static class Picker extends ContentProvider {
		/**
		 * Set before the provider is used; when it is null, query returns an empty cursor.
		 */
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One DATA column, the media store's file path column. With no row, getPathFromUri
			// gives "", as the last test checks.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (file != null)
				cursor.addRow(new Object[] { file.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The app reads the picked bytes from this descriptor, opened read-only on the file
			// pick wrote.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String page(String path) throws Exception {
		// Fetched through BoardUtils, so the test sees the pages the same way the app does.
		return BoardUtils.readStream(BoardUtils.executeGet(RuntimeEnvironment.getApplication(), "http://iichan.hk" + path).getEntity().getContent(), false);
	}

	/** Opens the form and waits for its captcha picture. */
	private PostingActivity form(int thread) throws Exception {
		PostingActivity activity = start(PostingActivity.class, new Intent(RuntimeEnvironment.getApplication(), PostingActivity.class)
				.putExtra("board", "b").putExtra("thread", thread));
		ImageView captcha = (ImageView) activity.findViewById(R.id.captcha_image);
		// The form is ready once the captcha picture has loaded at 130 pixels wide; only then do
		// the tests read the page's code from stub.codes.
		waitFor(() -> captcha.getDrawable().getIntrinsicWidth() == 130);
		return activity;
	}

	private void pick(Activity activity) throws Exception {
		// The PNG is written to the activity's cache dir. Picker answers both the media authority
		// for the path query and the documents authority for opening the file.
		Picker.file = new File(activity.getCacheDir(), "pic.png");
		Files.write(Picker.file.toPath(), png(10, 7));
		Robolectric.setupContentProvider(Picker.class, "media");
		Robolectric.setupContentProvider(Picker.class, "chan.test.documents");
		activity.findViewById(R.id.file).performClick();
		// The file button must start ACTION_OPEN_DOCUMENT for a result. PICKED is then fed back as
		// that result's data, as the system picker would return it.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
	}

	private static void send(Activity activity, String text, String captcha) {
		((EditText) activity.findViewById(R.id.subject)).setText(text);
		((EditText) activity.findViewById(R.id.captcha)).setText(captcha);
		activity.findViewById(R.id.send).performClick();
	}

	private static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	}

	/** Sends the form and waits for it to close; a file streamed from the picker has no length ahead. */
	private void posted(PostingActivity activity, String key, String text, String progress) throws Exception {
		// Looks up the code by key, e.g. "b/res1" for a reply to thread 1.
		send(activity, text, stub.codes.get("b/" + key));
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The progress pattern differs by case. A new thread shows one count. A reply shows two,
		// and the backreference \1 requires them to be equal, e.g. "Отправлено 512 из 512 байт".
		assertTrue(status(activity), status(activity).matches(progress));
	}

	@Test
	public void newThreadAndRepliesAppearOnTheSite() throws Exception {
		PostingActivity activity = form(0);
		pick(activity);
		// The first post makes thread 1 with file 1.png; its *тред* markup must come back as an em
		// element.
		posted(activity, "mainpage", "новый *тред*", "Отправлено \\d+ байт");
		activity = form(1);
		pick(activity);
		// Post 2 replies with a file and post 3 without one, so thread 1 has both kinds.
		posted(activity, "res1", "ответ с файлом", "Отправлено (\\d+) из \\1 байт");
		posted(form(1), "res1", "ответ без файла", "Отправлено (\\d+) из \\1 байт");

		String board = page("/b/");
		assertTrue(board.contains("<div id=\"thread-1\"><a target=\"_blank\" href=\"/b/src/1.png\">"));
		assertTrue(board.contains("новый <em>тред</em>"));
		String thread = page("/b/res/1.html");
		assertTrue(thread.contains("<td id=\"reply2\">"));
		assertTrue(thread.contains("href=\"/b/src/2.png\""));
		assertTrue(thread.contains("<td id=\"reply3\">"));
		assertFalse(thread.contains("/b/src/3."));
		assertTrue(thread.contains("ответ без файла"));
	}

	/**
	 * An empty code is refused with a status message, and the stub then holds a code for the main
	 * page.
	 */
	@Test
	public void refusedPostsShowTheirErrorAndLeaveNothing() throws Exception {
		PostingActivity activity = form(0);
		pick(activity);
		send(activity, "текст", "");
		waitFor(() -> status(activity).equals("Введён неверный код подтверждения."));
		String code = stub.codes.get("b/mainpage");
		assertTrue(code != null);

		// A wrong code, the right one with 0 appended, is refused too. This status starts with a
		// space, and the test waits for a fresh code before the next send.
		send(activity, "текст", code + "0");
		waitFor(() -> status(activity).equals(" Введён неверный код подтверждения."));
		waitFor(() -> stub.codes.get("b/mainpage") != null);

		// A second form sends text with no file and is refused. Neither form finishes, and the
		// board still lists no thread.
		PostingActivity noFile = form(0);
		send(noFile, "текст", stub.codes.get("b/mainpage"));
		waitFor(() -> status(noFile).equals("Сообщения без изображений запрещены."));
		assertFalse(activity.isFinishing() || noFile.isFinishing());
		assertFalse(page("/b/").contains("thread-"));
	}

	@Test
	public void deleteNeedsThePostingPassword() throws Exception {
		// Thread 1 is posted with the password "other" and reply 2 with the app's own posting
		// password, so only the reply can be deleted.
		seed("b", 0, "чужой", "other", png(10, 7));
		seed("b", 1, "мой", new ReaderSettings(RuntimeEnvironment.getApplication()).getPassword(), null);
		ThreadActivity activity = start(ThreadActivity.class, new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
				.putExtra("BOARD_PREFIX", "b").putExtra("THREAD_URL", "http://iichan.hk/b/res/1.html"));
		ListView list = content(activity);
		waitFor(() -> list.getAdapter().getCount() == 2);

		// Row 1 is the reply, and dialog item 1 deletes it; with the matching password it leaves
		// both the list and the page.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(page("/b/res/1.html").contains("мой"));

		// The same action on the op gets the wrong-password toast, and the thread keeps its text.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> " Неверный пароль для удаления.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page("/b/res/1.html").contains("чужой"));
	}

	@Test
	public void fileUnknownToTheMediaStoreGivesNoPath() {
		Picker.file = null;
		Robolectric.setupContentProvider(Picker.class, "media");
		assertEquals("", BoardUtils.getPathFromUri(RuntimeEnvironment.getApplication(), PICKED));
	}
}
