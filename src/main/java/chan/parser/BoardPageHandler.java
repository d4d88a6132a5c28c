/*
 * Streams a board page's HTML through SAX callbacks and turns each thread's opening post, and
 * every reply after it, into Post objects. startElement sets flags and counters as a thread,
 * reply, name, title, label or omitted-posts span opens. characters routes text into every builder
 * whose flag is on, and endElement clears those flags. A Post is built, and its reader state
 * reset, when the outermost blockquote of a thread or reply closes: threads go into the caller's
 * list and replies onto the last thread in it. Omitted counts also go to the last thread, so one
 * handler instance must see a page in document order.
 */
package chan.parser;

import android.text.TextUtils;

import chan.reader.BoardUtils;
import chan.reader.Patterns;
import chan.reader.objects.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BoardPageHandler extends DefaultHandler {
  StringBuilder bodyBuilder = new StringBuilder();
  /**
   * Number taken from the thread's id attribute; for example, 'thread-123' gives 123. It is reset
   * to 0 after each thread is emitted.
   */
  Integer threadId = 0;
  private StringBuilder nameBuilder = new StringBuilder();
  private String threadBody = "";
  private String threadLink = "", threadImage = "";
  private String boardName = "";
  private StringBuilder titleBuilder = new StringBuilder();
  Attributes attributes = null;
  /**
   * True from the thread's id marker until its outer blockquote closes; inBody is true only inside
   * that blockquote.
   */
  boolean inThread = false;
  boolean inBody = false;
  boolean flagged = false;
  boolean inPosterName = false;
  private boolean inFileTitle = false;
  /**
   * Counts outer blockquotes seen while not in the body. Only the first one, which brings it to 1,
   * starts body capture. It is reset to 0 along with the rest of the thread state.
   */
  int bodyDepth = 0;
  /**
   * Only a thread's first image and first matching file link are kept; these counters cause later
   * ones to be ignored.
   */
  int imageCount = 0;
  int linkCount = 0;
  private int posterNameCount = 0;
  /**
   * Nesting level of blockquote elements in the current thread; the body ends when it returns to
   * 0.
   */
  private int quoteDepth = 0;
  private boolean inLabel = false;
  private StringBuilder labelBuilder = new StringBuilder();
  private boolean inOmitted = false;
  private StringBuilder omittedBuilder = new StringBuilder();
  /**
   * Omitted counts parsed from the latest omittedposts span, held until they are copied onto the
   * last thread.
   */
  boolean hasOmitted = false;
  int omittedPosts = 0;
  int omittedImages = 0;
  /**
   * Caller-owned list that receives one Post per thread; replies are attached to its last element.
   */
  final List<Post> posts;
  //Reply reader
  private boolean inReply = false, inReplyQuote = false;
  private StringBuilder replyBodyBuilder = new StringBuilder();
  private String replyBody, replyImage, replyLink;
  /**
   * replyQuoteCount plays the role of bodyDepth for replies, and the other counters keep only the
   * first link, image and name of each reply.
   */
  private int replyLinkCount = 0, replyImageCount = 0, replyQuoteDepth = 0, replyQuoteCount = 0, replyNameCount = 0;
  private boolean inReplyName = false, inReplyTitle = false, inReplyLabel = false;
  /**
   * Number after the 'reply' prefix of the reply cell's id; for example, 'reply456' gives 456.
   */
  private int replyId = 0;
  private StringBuilder replyNameBuilder = new StringBuilder(), replyLabelBuilder = new StringBuilder(), replyTitleBuilder = new StringBuilder();

  public BoardPageHandler(final String boardName, final List<Post> posts) {
    super();

    // Slashes are removed, so '/x/' and 'x' both become 'x'. The result builds the '/x/src/' link
    // prefix and fills Post.board.
    this.boardName = boardName.replace("/", "").trim();
    this.posts = posts;
  }

  public void endDocument() throws SAXException {
    super.endDocument();
  }

  public void startDocument() throws SAXException {
    super.startDocument();
  }

  public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) throws SAXException {
    // Any element whose id begins with 'thread-' starts a thread. The text after the first hyphen
    // must parse as an integer, or a NumberFormatException ends the parse.
    if (attrs.getIndex("id") != -1 && attrs.getValue("id").startsWith("thread-")) {
      threadId = Integer.parseInt(attrs.getValue("id").split("-")[1]);
      inThread = true;
    }

    if (inThread) {
      // Inner tags of the body are written back as HTML text, with attribute values HTML-encoded.
      // The outer blockquote itself is not written, because inBody is still false when it opens.
      if (inBody) {
        final StringBuilder strBuild = new StringBuilder();

        for (int i = 0; i < attrs.getLength(); i++)
          strBuild.append(" ").append(attrs.getQName(i)).append("=\"").append(TextUtils.htmlEncode(attrs.getValue(i))).append("\"");

        String tagBuilder = "<" + qName;
        if (strBuild.length() != 0) tagBuilder += strBuild.toString();
        tagBuilder += ">";

        bodyBuilder.append(tagBuilder);
      }

      if (qName.equals("a") && attrs.getIndex("target") != -1 && attrs.getIndex("href") != -1) {
        final String target = attrs.getValue("target");
        final String link = attrs.getValue("href");

        // Only links that open in a new tab and point to this board's src path count as the
        // full-size file link.
        if (target.equals("_blank") && link.startsWith("/" + boardName + "/src/")) {
          linkCount++;

          if (linkCount == 1)
            threadLink = link;
        }
      }

      if (qName.equals("img")) {
        imageCount++;

        if (imageCount == 1)
          threadImage = attrs.getValue("src");
      }

      // The first blockquote of a thread turns body capture on; nested blockquotes only deepen
      // quoteDepth.
      if (qName.equals("blockquote")) {
        quoteDepth++;
        if (!inBody) bodyDepth++;
        if (bodyDepth == 1) inBody = true;
      }

      // Only the first postername span is read; once posterNameCount is 1, later spans are skipped
      // for this thread.
      if (qName.equals("span") && attrs.getIndex("class") != -1 && posterNameCount == 0) {
        final String clazz = attrs.getValue("class");

        if (clazz.equals("postername")) {
          inPosterName = true;
          posterNameCount++;
        }

        if (clazz.equals("filetitle"))
          inFileTitle = true;
      }
    }

    // The omitted-posts span is detected whether or not a thread is open; its counts are applied
    // to the last thread collected.
    if (qName.equals("span") && attrs.getValue("class") != null && attrs.getValue("class").equals("omittedposts")) {
      inOmitted = true;
    }

    // A td whose id starts with 'reply' opens a reply. substring(5) drops those five letters, so
    // the rest must be an integer.
    if (qName.equals("td") && attrs.getValue("id") != null && attrs.getValue("id").startsWith("reply")) {
      replyId = Integer.parseInt(attrs.getValue("id").substring(5));
      inReply = true;
    }

    if (inReply) {
      if (inReplyQuote) {
        final StringBuilder strBuild = new StringBuilder();

        for (int i = 0; i < attrs.getLength(); i++)
          strBuild.append(" ").append(attrs.getQName(i)).append("=\"").append(TextUtils.htmlEncode(attrs.getValue(i))).append("\"");

        String tagBuilder = "<" + qName;
        if (strBuild.length() != 0) tagBuilder += strBuild.toString();
        tagBuilder += ">";

        replyBodyBuilder.append(tagBuilder);
      }


      if (qName.equals("a") && attrs.getIndex("target") != -1 && attrs.getIndex("href") != -1) {
        final String target = attrs.getValue("target");
        final String src = attrs.getValue("href");

        if (target.equals("_blank") && src.startsWith("/" + boardName + "/src/")) {
          replyLinkCount++;

          if (replyLinkCount == 1)
            replyLink = src;
        }
      }

      // Unlike thread images, reply images count only when they carry a src attribute.
      if (qName.equals("img") && attrs.getIndex("src") != -1) {
        replyImageCount++;

        if (replyImageCount == 1)
          replyImage = attrs.getValue("src");
      }

      // The first blockquote of a reply starts reply body capture; nested ones only raise
      // replyQuoteDepth.
      if (qName.equals("blockquote")) {
        replyQuoteDepth++;
        if (!inReplyQuote)
          replyQuoteCount++;

        if (replyQuoteCount == 1)
          inReplyQuote = true;
      }

      if (qName.equals("span") && attrs.getIndex("class") != -1 && replyNameCount == 0) {
        if (attrs.getValue("class").equals("commentpostername")) {
          inReplyName = true;
          replyNameCount++;
        }

        if (attrs.getValue("class").equals("replytitle"))
          inReplyTitle = true;
      }
    }

    super.startElement(uri, localName, qName, attrs);
  }

  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {

    super.endElement(uri, localName, qName);

    if (inThread) {
      // The label after the poster name holds the date text, so closing the name span starts label
      // capture, which lasts until </label>.
      if (inPosterName && qName.equals("span")) {
        inPosterName = false;
        inLabel = true;
      }

      if (inFileTitle && qName.equals("span"))
        inFileTitle = false;

      if (inLabel && qName.equals("label"))
        inLabel = false;

      if (qName.equals("blockquote")) {
        quoteDepth--;

        // Closing the outermost blockquote finishes the body text. Its closing tag is not
        // appended, because inBody is already false when the append check further down runs.
        if (inBody && quoteDepth == 0) {
          inBody = false;

          threadBody = bodyBuilder.toString();
          bodyBuilder = new StringBuilder();
        }


        // Runs on the same end tag, right after the body is saved. It emits the thread and clears
        // every per-thread field, so the next thread starts from zero counts and empty strings.
        if (!inBody && quoteDepth == 0) {
          bodyDepth = 0;
          imageCount = 0;
          linkCount = 0;
          inThread = false;
          posterNameCount = 0;

          // Populate object array and reset all the thread reader vars.
          Post post = new Post();
          post.text = threadBody.trim();
          post.image = threadLink;
          post.thumb = threadImage;
          post.postId = threadId;
          post.board = boardName;
          post.name = nameBuilder.toString();
          post.title = titleBuilder.toString();
          // The date comes from the label text captured after the poster name.
          post.date = BoardUtils.parseDate(labelBuilder.toString());
          posts.add(post);

          threadId = 0;
          threadBody = "";
          nameBuilder = new StringBuilder();
          threadImage = "";
          threadLink = "";
          bodyBuilder = new StringBuilder();
          titleBuilder = new StringBuilder();
          labelBuilder = new StringBuilder();
          quoteDepth = 0;
        }
      }

      // Closing tags inside the body are written back to match the start tags re-emitted in
      // startElement.
      if (inBody)
        bodyBuilder.append("</").append(qName).append(">");
    }


    if (inOmitted && qName.equals("span")) {
      final String omitted = omittedBuilder.toString();
      // The pattern with both posts and images is tried first. When only the posts-only pattern
      // matches, the image count is set to 0.
      final Matcher m = Patterns.OMITTED_POSTS.matcher(omitted), n = Patterns.OMITTED_POSTS_IMAGES.matcher(omitted);

      if (n.find()) {
        omittedPosts = Integer.parseInt(n.group(1));
        omittedImages = Integer.parseInt(n.group(2));
        hasOmitted = true;

      } else if (m.find()) {
        omittedPosts = Integer.parseInt(m.group(1));
        omittedImages = 0;
        hasOmitted = true;
      }

      // Counts go to the most recent thread. When no thread has been collected yet, the builder
      // and counts are not reset here.
      if (posts.size() > 0) {
        Post post = posts.get(posts.size() - 1);
        post.omitted = omittedPosts;
        post.omittedImages = omittedImages;
        post.hasReplies = hasOmitted;

        hasOmitted = false;
        omittedPosts = 0;
        omittedImages = 0;

        omittedBuilder = new StringBuilder();
      }

      inOmitted = false;
    }

    if (inReply) {
      if (inReplyName && qName.equals("span")) {
        inReplyName = false;
        inReplyLabel = true;
      }

      if (inReplyTitle && qName.equals("span"))
        inReplyTitle = false;

      if (inReplyLabel && qName.equals("label"))
        inReplyLabel = false;

      if (qName.equals("blockquote")) {
        replyQuoteDepth--;

        // Closing the reply's outermost blockquote saves its body without that closing tag, as for
        // threads.
        if (inReplyQuote && replyQuoteDepth == 0) {
          inReplyQuote = false;

          replyBody = replyBodyBuilder.toString();
          replyBodyBuilder = new StringBuilder();
        }


        // Runs on the same end tag: it builds the reply and resets every reply field. A reply is
        // emitted only when a blockquote closes.
        if (!inReplyQuote && replyQuoteDepth == 0) {
          replyQuoteCount = 0;
          replyImageCount = 0;
          replyLinkCount = 0;
          replyNameCount = 0;
          inReply = false;

          // Populate the reply, attach it to the last thread and reset all the reply reader vars.
          Post reply = new Post();
          reply.text = replyBody.trim();
          reply.image = replyLink;
          reply.thumb = replyImage;
          reply.postId = replyId;
          reply.board = boardName;
          reply.name = replyNameBuilder.toString();
          reply.title = replyTitleBuilder.toString();
          reply.date = BoardUtils.parseDate(replyLabelBuilder.toString());
          // The reply is attached to the last thread in the list; a reply seen before any thread
          // is dropped.
          if (posts.size() > 0) {
            Post parent = posts.get(posts.size() - 1);
            if (parent.replies == null) parent.replies = new ArrayList<>();
            parent.replies.add(reply);
          }

          replyId = 0;
          replyBody = "";
          replyNameBuilder = new StringBuilder();
          replyImage = "";
          replyLink = "";
          replyBodyBuilder = new StringBuilder();
          replyTitleBuilder = new StringBuilder();
          replyLabelBuilder = new StringBuilder();
          replyQuoteDepth = 0;
        }
      }

      if (inReplyQuote)
        replyBodyBuilder.append("</").append(qName).append(">");
    }
  }

  public void characters(final char ch[], final int start, final int length) throws SAXException {
    super.characters(ch, start, length);
    final String string = new String(ch, start, length);
    // Angle brackets in text are escaped so the captured body stays valid markup once tags are
    // re-added around it.
    final String s = string.replace("<", "&lt;").replace(">", "&gt;");

    // Every builder whose flag is on receives the text. The flags are independent, so overlapping
    // regions feed more than one builder.
    if (inBody) bodyBuilder.append(s);
    if (inPosterName) nameBuilder.append(s);
    if (inFileTitle) titleBuilder.append(s);
    if (inLabel) labelBuilder.append(s);
    if (inOmitted) omittedBuilder.append(s);

    if (inReplyQuote) replyBodyBuilder.append(s);
    if (inReplyName) replyNameBuilder.append(s);
    if (inReplyLabel) replyLabelBuilder.append(s);
    if (inReplyTitle) replyTitleBuilder.append(s);
  }
}
