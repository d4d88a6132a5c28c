package chan.reader.views;

import android.content.Context;
import android.widget.TextView;

import chan.reader.objects.Post;

/**
 * A banned thread folded into one line.
 */
public class BannedPostView extends TextView {

	public BannedPostView(Context context) {
		super(context);
	}

	public void setPost(Post post) {
		// Only the number is shown.
		setText("Тред №" + post.postId + " скрыт");
	}
}
