package chan.reader.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.parser.CommentParser;
import chan.reader.BoardUtils;
import chan.reader.R;
import chan.reader.objects.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * One post: its number, subject, name and date, its thumbnail, which opens the picture, and its
 * styled text, whose references point into the thread's posts.
 */
public class PostView extends LinearLayout {
	/** The posts that this post's references may point at, opening post first. */
	public List<Post> thread = new ArrayList<>();
	/**
	 * The shared loader by default. Replace it before setPost to change it.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public final TextView header, text;
	public final ImageView thumb;

	public PostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.post, this);
		header = (TextView) findViewById(R.id.header);
		thumb = (ImageView) findViewById(R.id.thumb);
		text = (TextView) findViewById(R.id.text);
		// Needed for taps on links and spoilers in the text to reach their spans.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setPost(final Post post) {
		header.setText("№" + post.postId + " " + post.title + " " + post.name + " "
				+ BoardUtils.dateFormat.format(post.date));
		// A null or empty thumb hides the image. Otherwise it is made visible again, since a view
		// may show several posts in turn.
		if (post.thumb == null || post.thumb.equals("")) {
			thumb.setVisibility(GONE);
		} else {
			thumb.setVisibility(VISIBLE);
			// Thumb paths are relative to the site.
			imageLoader.displayImage("http://iichan.hk" + post.thumb, thumb);
			thumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BoardUtils.openPictureActivity(post.image, getContext());
				}
			});
		}
		// With no thread list, the post is taken as its own thread.
		Integer threadId = thread.isEmpty() ? post.postId : thread.get(0).postId;
		text.setText(new CommentParser(thread, imageLoader, threadId).parse(post.text));
	}
}
