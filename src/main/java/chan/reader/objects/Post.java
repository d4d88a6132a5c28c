package chan.reader.objects;

import java.util.Date;
import java.util.List;

/**
 * One post of a board: an opening post carries its replies and the counts of those left out.
 */
public class Post {
	public Integer postId;
	public String board, title, name, text, thumb, image;
	public Date date;
	public List<Post> replies;
	/**
	 * selected is screen state used by ImagesActivity.
	 */
	public boolean hasReplies, threadExists, selected;
	/**
	 * Counts left out of a board page. They are 0 when nothing is left out.
	 */
	public int omitted, omittedImages;
}
