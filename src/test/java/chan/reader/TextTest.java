/*
 * Checks text handling without the network. CommentParser must turn post HTML into styled text,
 * and a reference link in a PostView must open the post it names in a dialog. PostListAdapter must
 * fold a banned thread only while filter_banned is on, and the adapters must reflect each list
 * they are given. post builds a minimal board b post dated now, and spanned returns the text under
 * the one span of a type.
 */
package chan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.adapters.PostAdapter;
import chan.adapters.PostListAdapter;
import chan.database.ThreadDatabase;
import chan.parser.CommentParser;
import chan.reader.objects.Post;
import chan.reader.spannables.CodeSpan;
import chan.reader.spannables.PostLinkSpan;
import chan.reader.spannables.QuoteSpan;
import chan.reader.spannables.SpoilerSpan;
import chan.reader.views.BannedPostView;
import chan.reader.views.OpPostView;
import chan.reader.views.PostView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextTest extends AppCase {

	private static Post post(int id, String text) {
		Post post = new Post();
		post.postId = id;
		post.board = "b";
		post.title = "";
		post.name = "Анон";
		post.text = text;
		post.date = new Date();
		return post;
	}

	private static String spanned(Spanned text, Class<?> type) {
		Object[] spans = text.getSpans(0, text.length(), type);
		// Fails unless exactly one span of the type exists, naming the type in the message.
		assertEquals(type.getSimpleName(), 1, spans.length);
		return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
	}

	@Test
	public void commentParserStylesEachMarkup() {
		// No thread posts are given, so >>7 points at a post outside the list; only the markup
		// matters here.
		Spanned text = new CommentParser(new ArrayList<Post>(), ImageLoader.getInstance(), 1).parse(
				"<blockquote class=\"unkfunc\">&gt;q</blockquote>a <span class=\"spoiler\">s</span> <del>d</del> "
				+ "<strong>b</strong> <em>e</em> <code>x<i>y</i></code> <a href=\"http://u.v/\" rel=\"nofollow\">http://u.v/</a>"
				+ "<ul><li>one</li></ul><ol><li>two</li><li>three</li></ol><a href=\"#7\" onclick=\"highlight(7)\">&gt;&gt;7</a><br /><br />");
		// The quote is followed by a newline, and list items become "- " and "1. " lines. Text
		// inside code keeps its tags literally, and the two trailing br tags add nothing at the
		// end.
		assertEquals(">q\na s d b e x<i>y</i> http://u.v/\n- one\n\n\n1. two\n2. three\n>>7", text.toString());
		assertEquals(">q", spanned(text, QuoteSpan.class));
		assertEquals("s", spanned(text, SpoilerSpan.class));
		assertEquals("d", spanned(text, StrikethroughSpan.class));
		assertEquals("x<i>y</i>", spanned(text, CodeSpan.class));
		assertEquals("http://u.v/", spanned(text, URLSpan.class));
		assertEquals("http://u.v/", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		assertEquals(">>7", spanned(text, PostLinkSpan.class));
		// Bold and italic each give one StyleSpan, in text order.
		StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(2, styles.length);
		assertEquals("b", text.subSequence(text.getSpanStart(styles[0]), text.getSpanEnd(styles[0])).toString());
		assertEquals("e", text.subSequence(text.getSpanStart(styles[1]), text.getSpanEnd(styles[1])).toString());
	}

	@Test
	public void referenceTapShowsThatPost() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PostView view = new PostView(activity, null);
		// thread holds the posts a reference can resolve to. Clicking the link in post 8 opens a
		// dialog whose view shows post 7.
		view.thread = Arrays.asList(post(7, "seven"), post(8, "<a href=\"#7\" onclick=\"highlight(7)\">&gt;&gt;7</a> look"));
		view.setPost(view.thread.get(1));
		Spanned text = (Spanned) view.text.getText();
		text.getSpans(0, text.length(), PostLinkSpan.class)[0].onClick(view.text);
		PostView shown = (PostView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shown.header.getText().toString().startsWith("№7 "));
		assertEquals("seven", shown.text.getText().toString());
	}

	@Test
	public void bannedThreadFoldsOnlyWhileFilterIsOn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Thread 1 is banned in the cache and filter_banned is unset. Row 0 is a BannedPostView
		// and row 1 a normal op.
		new ThreadDatabase(activity).banThread("b", 1);
		List<Post> posts = Arrays.asList(post(1, "one"), post(2, "two"));
		PostListAdapter adapter = new PostListAdapter(activity);
		adapter.setPosts(posts);
		assertTrue(adapter.getView(0, null, null) instanceof BannedPostView);
		assertTrue(adapter.getView(1, null, null) instanceof OpPostView);

		// With filter_banned false, a new adapter shows the banned thread in full.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("filter_banned", false).commit();
		adapter = new PostListAdapter(activity);
		adapter.setPosts(posts);
		assertTrue(adapter.getView(0, null, null) instanceof OpPostView);
	}

	@Test
	public void adaptersAnnounceEachNewList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PostListAdapter board = new PostListAdapter(activity);
		int[] announced = { -1 };
		board.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Records the count at the moment of notification, so 1 proves setPosts notified
				// after the new list was in place.
				announced[0] = board.getCount();
			}
		});
		board.setPosts(Arrays.asList(post(1, "one")));
		assertEquals(1, announced[0]);

		PostAdapter thread = new PostAdapter(activity);
		List<Post> posts = new ArrayList<>(Arrays.asList(post(1, "one")));
		thread.setPosts(posts);
		// The same list object, grown and passed again, must yield the new count of 2.
		posts.add(post(2, "two"));
		thread.setPosts(posts);
		assertEquals(2, thread.getCount());
	}
}
