/*
 * Exercises ThreadDatabase with posts that BoardParser produces from hand-built markup. The tests
 * cover page and thread hashes that decide whether cached content changed, pages and threads that
 * read back in order with their fields, and preview replies that stay with their own board. They
 * also cover per-board subscriptions and bans and the upgrade of a version 1 cache file. post
 * builds one post's markup: an op puts its file before the label, and a reply sits in a table
 * cell. parse wraps that markup in a page and returns the parsed posts.
 */
package chan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import chan.database.ThreadDatabase;
import chan.parser.BoardParser;
import chan.reader.objects.Post;
import chan.reader.objects.Subscription;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends AppCase {
	/**
	 * One date string for every post, so the parsed date can be compared with BoardUtils.parseDate
	 * of the same string.
	 */
	private static final String DATE = "Сб 12 декабря 2026 07:23:20";

	private static String post(int id, boolean op, boolean file, String text) {
		// For example, post(12, false, true, ...) gives td id="reply12" with links to
		// /b/src/12.png and /b/thumb/12.png; without a file, both links are left out.
		String files = file ? "<a target=\"_blank\" href=\"/b/src/" + id + ".png\">f</a><img src=\"/b/thumb/" + id + ".png\" />" : "";
		String label = "<label><span class=\"" + (op ? "filetitle" : "replytitle") + "\">T" + id + "</span> <span class=\""
				+ (op ? "postername" : "commentpostername") + "\">N" + id + "</span> " + DATE + "</label>";
		return op ? files + label + "<blockquote>" + text + "</blockquote>"
				: "<table><tbody><tr><td id=\"reply" + id + "\">" + label + files + "<blockquote>" + text + "</blockquote></td></tr></tbody></table>";
	}

	private static List<Post> parse(String html) throws Exception {
		BoardParser parser = new BoardParser();
		parser.parseBoard("/b/", "<html><body><form>" + html + "</form></body></html>", "http://iichan.hk/b/");
		return parser.getPosts();
	}

	private ThreadDatabase store;

	@Before
	public void openCache() {
		// AppCase has cleared the static helper, so this store works on a fresh cache for each
		// test.
		store = new ThreadDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void boardPageIsParsedCachedAndReadBackInOrder() throws Exception {
		// Thread 10 shows two replies (12 with a file, 13 without) and omits 3 posts and 1 image.
		// Thread 20's omitted line gives only a post count, 2.
		List<Post> page = parse("<div id=\"thread-10\">" + post(10, true, true, "op <strong>one</strong>")
				+ "<span class=\"omittedposts\">Пропущено 3 сообщений и 1 изображений.</span>"
				+ post(12, false, true, "r12") + post(13, false, false, "r13") + "</div><hr />"
				+ "<div id=\"thread-20\">" + post(20, true, true, "two")
				+ "<span class=\"omittedposts\">Пропущено 2 сообщений.</span>" + post(21, false, false, "r21") + "</div>");
		// Nothing is stored yet, so any hash counts as changed.
		assertTrue(store.isPageChanged("b", 0, "h1"));
		// The first save holds only thread 30 under hash h0. The second save of page 0 must
		// replace it, since exactly two threads read back below.
		assertTrue(store.savePageHash("b", 0, parse("<div id=\"thread-30\">" + post(30, true, true, "old") + "</div>"), "h0"));
		assertTrue(store.savePageHash("b", 0, page, "h1"));
		// Hashes are kept per board and page: the same hash on page 0 is unchanged, while another
		// hash or another page counts as changed.
		assertFalse(store.isPageChanged("b", 0, "h1"));
		assertTrue(store.isPageChanged("b", 0, "h2"));
		assertTrue(store.isPageChanged("b", 1, "h1"));

		List<Post> cached = store.getThreadsOnPage("b", 0);
		assertEquals(2, cached.size());
		Post first = cached.get(0);
		assertEquals(Integer.valueOf(10), first.postId);
		assertEquals("op <strong>one</strong>", first.text);
		assertEquals("T10", first.title);
		assertEquals("N10", first.name);
		assertEquals("/b/thumb/10.png", first.thumb);
		assertEquals("/b/src/10.png", first.image);
		assertEquals(BoardUtils.parseDate(DATE), first.date);
		assertEquals(3, first.omitted);
		assertEquals(1, first.omittedImages);
		// Replies come back in page order, each with its own fields.
		assertEquals(Arrays.asList(12, 13), Arrays.asList(first.replies.get(0).postId, first.replies.get(1).postId));
		assertEquals("/b/thumb/12.png", first.replies.get(0).thumb);
		assertEquals("N13", first.replies.get(1).name);
		Post second = cached.get(1);
		assertEquals(Integer.valueOf(20), second.postId);
		assertEquals(2, second.omitted);
		// An omitted line with no image count reads back as 0 images.
		assertEquals(0, second.omittedImages);
	}

	@Test
	public void markupInAttributeValuesStaysQuoted() throws Exception {
		// The href value holds entity-escaped quotes and angle brackets. The parsed text of both
		// op and reply must keep them escaped inside the one quoted attribute, so no onclick
		// attribute or i element appears.
		String link = "<a href=\"/b/x&quot; onclick=&quot;y&quot;&gt;&lt;i&gt;\">l</a>";
		Post op = parse("<div id=\"thread-5\">" + post(5, true, false, link) + post(6, false, false, link) + "</div>").get(0);
		assertTrue(op.text, op.text.contains(" href=\"/b/x&quot; onclick=&quot;y&quot;&gt;&lt;i&gt;\""));
		assertTrue(op.replies.get(0).text, op.replies.get(0).text.contains(" href=\"/b/x&quot; onclick=&quot;y&quot;&gt;&lt;i&gt;\""));
	}

	@Test
	public void previewRepliesComeFromTheirOwnBoard() throws Exception {
		List<Post> other = parse("<div id=\"thread-10\">" + post(10, true, false, "a") + post(11, false, false, "a11") + "</div>");
		// Thread 10 exists on boards a and b with different replies. The a copy is relabelled
		// before saving, so reading board b must return only reply 12, matched by board as well as
		// by thread number.
		other.get(0).board = other.get(0).replies.get(0).board = "a";
		store.savePageHash("a", 0, other, "h");
		store.savePageHash("b", 0, parse("<div id=\"thread-10\">" + post(10, true, false, "b") + post(12, false, false, "b12") + "</div>"), "h");
		List<Post> replies = store.getThreadsOnPage("b", 0).get(0).replies;
		assertEquals(1, replies.size());
		assertEquals("b12", replies.get(0).text);
	}

	@Test
	public void threadIsCachedWithItsHash() throws Exception {
		List<Post> thread = parse("<div id=\"thread-5\">" + post(5, true, true, "op") + post(6, false, false, "no file")
				+ post(7, false, true, "file") + "</div>");
		// The parsed op holds its replies nested; this flat list of 5, 6 and 7 is what
		// saveThreadHash is given.
		thread.addAll(thread.get(0).replies);
		assertTrue(store.isThreadChanged("b", 5, "x"));
		assertTrue(store.saveThreadHash("b", thread, "x"));
		assertFalse(store.isThreadChanged("b", 5, "x"));
		assertTrue(store.isThreadChanged("b", 5, "y"));

		List<Post> posts = store.getThreadPosts("b", 5);
		assertEquals(Arrays.asList(5, 6, 7), Arrays.asList(posts.get(0).postId, posts.get(1).postId, posts.get(2).postId));
		assertEquals("no file", posts.get(1).text);
		// Only posts with a file are kept, so 5 and 7 but not 6.
		List<Post> withThumbs = store.getThreadsWithThumbs("b", 5);
		assertEquals(2, withThumbs.size());
		assertEquals(Integer.valueOf(7), withThumbs.get(1).postId);
		// Threads are keyed by board and number, so board a has no thread 5.
		assertTrue(store.getThreadPosts("a", 5).isEmpty());
	}

	@Test
	public void subscriptionsAreKeptMarkedGoneAndRemoved() throws Exception {
		// The thread is cached first, so getSubscribedThreads has its op post to return.
		store.saveThreadHash("b", parse("<div id=\"thread-5\">" + post(5, true, true, "op") + "</div>"), "x");
		store.addSubscription("b", 5);
		// Subscribing twice still leaves one subscription, as the size check below shows.
		store.addSubscription("b", 5);
		assertTrue(store.isSubscribed("b", 5));
		assertFalse(store.isSubscribed("a", 5));
		List<Subscription> subscriptions = store.getSubscriptions();
		assertEquals(1, subscriptions.size());
		assertTrue(subscriptions.get(0).exists);
		assertEquals(Integer.valueOf(5), store.getSubscribedThreads().get(0).postId);
		assertTrue(store.getSubscribedThreads().get(0).threadExists);

		// The subscription stays listed, but both views of it now report the thread as gone.
		store.markSubscriptionGone("b", 5);
		assertFalse(store.getSubscriptions().get(0).exists);
		assertFalse(store.getSubscribedThreads().get(0).threadExists);

		store.removeSubscription("b", 5);
		assertFalse(store.isSubscribed("b", 5));
		assertTrue(store.getSubscriptions().isEmpty());
		assertTrue(store.getSubscribedThreads().isEmpty());
	}

	@Test
	public void bansAreKeptPerBoard() {
		store.banThread("b", 5);
		// A second ban is harmless: one unban clears it.
		store.banThread("b", 5);
		assertTrue(store.isBanned("b", 5));
		assertFalse(store.isBanned("a", 5));
		store.unbanThread("b", 5);
		assertFalse(store.isBanned("b", 5));
	}

	@Test
	public void versionOneCacheIsUpgradedKeepingSubscribedPosts() throws Exception {
		// The old file is written before any store call touches the database, so the first open
		// finds version 1 and upgrades it.
		File file = new File(Environment.getExternalStorageDirectory(), "iichan/threads.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Ids in the version 1 schema have the form '5b', post number then board; the hash tables
		// store lengths.
		old.execSQL("CREATE TABLE posts (id STRING PRIMARY KEY NOT NULL, post_id INTEGER NOT NULL, board TEXT NOT NULL, title TEXT, text TEXT, name TEXT, thumb TEXT, image TEXT, parent INTEGER NOT NULL DEFAULT (0))");
		old.execSQL("CREATE TABLE boards (id STRING PRIMARY KEY NOT NULL, page INTEGER NOT NULL, board TEXT NOT NULL, \"order\" INTEGER NOT NULL, thread_id INTEGER NOT NULL)");
		old.execSQL("CREATE TABLE boardhashes (id STRING PRIMARY KEY NOT NULL, board TEXT NOT NULL, page INTEGER NOT NULL, length INTEGER NOT NULL)");
		old.execSQL("CREATE TABLE threadhashes (id STRING PRIMARY KEY NOT NULL, thread_id INTEGER NOT NULL, board STRING NOT NULL, length INTEGER NOT NULL)");
		old.execSQL("CREATE TABLE subscriptions (id STRING PRIMARY KEY NOT NULL, board TEXT NOT NULL, thread_id INTEGER NOT NULL, interval INTEGER NOT NULL DEFAULT (60))");
		old.execSQL("CREATE TABLE banned (id STRING PRIMARY KEY NOT NULL, board TEXT NOT NULL, thread_id INTEGER NOT NULL)");
		// Post 5 is subscribed and post 6 is only banned, so the upgrade can be seen keeping one
		// and dropping the other.
		old.execSQL("INSERT INTO posts (id, post_id, board, text) VALUES ('5b', 5, 'b', 'kept'), ('6b', 6, 'b', 'dropped')");
		old.execSQL("INSERT INTO subscriptions (id, board, thread_id) VALUES ('5b', 'b', 5)");
		old.execSQL("INSERT INTO banned (id, board, thread_id) VALUES ('6b', 'b', 6)");
		old.setVersion(1);
		old.close();

		assertTrue(store.isSubscribed("b", 5));
		// Opening the file upgrades it from the version set above to 5.
		assertEquals(5, Patterns.database.getVersion());
		List<Post> subscribed = store.getSubscribedThreads();
		assertEquals("kept", subscribed.get(0).text);
		assertTrue(subscribed.get(0).threadExists);
		// The unsubscribed post and its ban are gone, and the hash tables start empty, so page 0
		// counts as changed.
		assertTrue(store.getThreadPosts("b", 6).isEmpty());
		assertFalse(store.isBanned("b", 6));
		assertTrue(store.isPageChanged("b", 0, "h"));
		// Saving and checking a new thread shows that the upgraded tables accept writes.
		store.saveThreadHash("b", parse("<div id=\"thread-7\">" + post(7, true, false, "new") + "</div>"), "h");
		assertFalse(store.isThreadChanged("b", 7, "h"));
	}
}
