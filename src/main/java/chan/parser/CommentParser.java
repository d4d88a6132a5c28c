/*
 * Turns one post's HTML comment into styled text by running TagSoup with a fresh PostTextHandler
 * on each call. The posts, thread id and image loader are only passed through to that handler, for
 * the post-reference links it creates.
 */
package chan.parser;

import android.text.SpannableStringBuilder;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.reader.BoardUtils;
import chan.reader.objects.Post;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;

public class CommentParser {
  private final List<Post> posts;
  private final ImageLoader imageLoader;
  private final Integer threadId;

  public CommentParser(final List<Post> posts, final ImageLoader imageLoader, final Integer threadId) {
    this.posts = posts;
    this.threadId = threadId;
    this.imageLoader = imageLoader;
  }

  public SpannableStringBuilder parse(final String comment) {
    final Parser xmlReader = new Parser();
    final PostTextHandler handler = new PostTextHandler(posts, threadId, imageLoader);

    try {
      final InputStream xmlStream = new ByteArrayInputStream(comment.getBytes("UTF-8"));
      final InputSource xmlSource = new InputSource(xmlStream);

      xmlReader.setContentHandler(handler);
      xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
      xmlReader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/cdata-elements", true);
      xmlReader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/ignorable-whitespace", false);
      xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      // Any failure, including a non-numeric post reference, is logged, and the text collected so
      // far is still returned. Spans are set only in the handler's endDocument, so a parse that
      // throws returns text without them.
      xmlReader.parse(xmlSource);

    } catch (Exception e) {
      Log.e("POST PARSER", "PARSE FAILED" + e.getMessage());
    }

    return BoardUtils.trimTrailingNewlines(handler.text);
  }
}
