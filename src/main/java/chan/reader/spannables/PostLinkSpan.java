/*
 * Click handler for a reference to another post. It searches the given thread list for the target
 * number and, on the first match, shows that post in a dialog built from a new PostView; when no
 * post matches, a toast names the post and the thread.
 */
package chan.reader.spannables;

import android.app.AlertDialog;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.reader.objects.Post;
import chan.reader.views.PostView;

import java.util.List;

/**
 * A ">>N" reference: a tap shows post N of the thread, with its thumbnail, in a dialog.
 */
public class PostLinkSpan extends ClickableSpan {
	private final List<Post> posts;
	private final int postId;
	private final Integer threadId;
	private final ImageLoader imageLoader;

	public PostLinkSpan(List<Post> posts, int postId, Integer threadId, ImageLoader imageLoader) {
		this.posts = posts;
		this.postId = postId;
		this.threadId = threadId;
		this.imageLoader = imageLoader;
	}

	@Override
	public void onClick(View widget) {
		for (Post post : posts) {
			if (post.postId == postId) {
				PostView view = new PostView(widget.getContext(), null);
				// The nested view gets the same list and loader, so references inside the dialog
				// resolve against the same posts.
				view.thread = posts;
				view.imageLoader = imageLoader;
				view.setPost(post);
				new AlertDialog.Builder(widget.getContext()).setView(view).show();
				return;
			}
		}
		Toast.makeText(widget.getContext(), "Пост №" + postId + " не в треде №" + threadId, Toast.LENGTH_SHORT).show();
	}
}
