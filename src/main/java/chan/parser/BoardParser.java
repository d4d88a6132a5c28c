/*
 * Parses one board page's HTML with TagSoup, using BoardPageHandler to fill a list that getPosts
 * then exposes. parseBoard clears that same list first. Results from an earlier call are therefore
 * lost, and a list obtained from getPosts changes on the next parse.
 */
package chan.parser;

import android.util.Log;

import chan.reader.objects.Post;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BoardParser {
  final private List<Post> posts = new ArrayList<>();
  final private static String TAG = BoardParser.class.getSimpleName();

  public BoardParser() {

  }

  public void parseBoard(final String boardName, final String data, final String url) throws IOException, SAXException {
    posts.clear();

    final InputStream xmlStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
    final InputSource xmlSource = new InputSource(xmlStream);
    final Parser xmlReader = new Parser();
    xmlReader.setContentHandler(new BoardPageHandler(boardName, posts));
    xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
    xmlReader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/cdata-elements", true);
    xmlReader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/ignorable-whitespace", false);
    xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    final long startTime = System.currentTimeMillis();
    // Parsing runs synchronously, so the posts are complete when this returns; the elapsed
    // milliseconds are logged.
    xmlReader.parse(xmlSource);
    final long endTime = System.currentTimeMillis();
    Log.i(TAG, "BOARD PARSE STOP " + (endTime - startTime));
  }

  public List<Post> getPosts() {
    return posts;
  }
}
