package chan.reader.views;

import android.content.Context;
import android.widget.TextView;

import chan.reader.objects.Post;

import java.util.ArrayList;

/**
 * An opening post on a board page, with the counts of the replies left out and the replies that
 * the page shows.
 */
public class OpPostView extends PostView {
	private final TextView omitted;

	public OpPostView(Context context) {
		super(context, null);
		omitted = new TextView(context);
		addView(omitted);
	}

	@Override
	public void setPost(Post post) {
		// Built before super.setPost, because that parses references against this list and takes
		// its first post as the thread.
		thread = new ArrayList<>();
		thread.add(post);
		if (post.replies != null)
			thread.addAll(post.replies);
		super.setPost(post);
		omitted.setText(post.omitted > 0 ? "Пропущено " + post.omitted + " сообщений и " + post.omittedImages + " изображений" : "");
		// Removes the reply views left from an earlier setPost, keeping the first two children.
		removeViews(2, getChildCount() - 2);
		for (Post reply : thread.subList(1, thread.size())) {
			PostView view = new PostView(getContext(), null);
			view.thread = thread;
			view.setPost(reply);
			addView(view);
		}
	}
}
