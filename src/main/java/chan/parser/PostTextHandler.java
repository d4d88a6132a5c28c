/*
 * Converts a post's HTML into a SpannableStringBuilder. characters appends all text, while
 * startElement and endElement add newlines and list markers and record where spoilers, quotes,
 * strikethrough, bold, italic, code, links and post references begin and end. Each finished range
 * is stored as a SpanRange, and only endDocument sets them on the text, so the parse must reach
 * its end for any styling to appear. Each kind of span has a single flag and start offset, so only
 * one open element of each kind is tracked at a time.
 */
package chan.parser;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.reader.SpanRange;
import chan.reader.objects.Post;
import chan.reader.spannables.CodeSpan;
import chan.reader.spannables.PostLinkSpan;
import chan.reader.spannables.QuoteSpan;
import chan.reader.spannables.SpoilerSpan;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PostTextHandler extends DefaultHandler {
  private boolean inSpoiler = false, inLink = false, inQuote = false, inDelete = false;
  private boolean inStrong = false, inEm = false, inCode = false, inOnclick = false;
  private boolean inOrderedList = false, inUnorderedList = false, inListItem = false;
  private int orderedIndex;
  private int spoilerStart = 0, spoilerEnd = 0,
      quoteStart = 0, quoteEnd = 0,
      linkStart = 0, linkEnd = 0,
      deleteStart = 0, deleteEnd = 0,
      strongStart = 0, strongEnd = 0,
      emStart = 0, emEnd = 0,
      codeStart = 0, codeEnd = 0,
      refStart = 0, refEnd = 0;
  private final Integer threadId;
  private final ImageLoader imageLoader;

  /**
   * Finished ranges waiting for endDocument. Quote ranges are inserted at the front, so they are
   * set before the others.
   */
  private final List<SpanRange> spans = new ArrayList<>();
  /**
   * Read by CommentParser once parsing ends.
   */
  public final SpannableStringBuilder text = new SpannableStringBuilder();
  private final List<Post> posts;

  public PostTextHandler(final List<Post> posts, final Integer threadId, final ImageLoader imageLoader) {
    super();
    this.posts = posts;
    this.threadId = threadId;
    this.imageLoader = imageLoader;
  }

  public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) {
    // Inside code, markup is shown as literal text. A br becomes a newline and returns early;
    // every other start tag is written out with its attributes.
    if (inCode) {
      if (qName.equals("br")) {
        text.append("\n");
        return;
      }

      final StringBuilder strBuild = new StringBuilder();

      for (int i = 0; i < atts.getLength(); i++)
        strBuild.append(" ").append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append("\"");
      String tagBuilder = "<" + qName;
      if (strBuild.length() != 0) tagBuilder += strBuild.toString();
      tagBuilder += ">";

      text.append(tagBuilder);
    }

    // Offsets come from the current text length, so each span covers exactly the characters
    // appended before its closing tag.
    if (qName.equals("span") && atts.getIndex("class") != -1 && atts.getValue("class").equals("spoiler")) {
      inSpoiler = true;
      spoilerStart = text.length();
    }

    if (qName.equals("blockquote") && atts.getIndex("class") != -1 && atts.getValue("class").equals("unkfunc")) {
      inQuote = true;
      quoteStart = text.length();
    }

    if (qName.equals("del")) {
      inDelete = true;
      deleteStart = text.length();
    }

    if (qName.equals("strong")) {
      inStrong = true;
      strongStart = text.length();
    }

    if (qName.equals("em")) {
      inEm = true;
      emStart = text.length();
    }

    // Only links with rel=nofollow become URL spans; links with an onclick attribute become post
    // references.
    if (qName.equals("a") && atts.getIndex("rel") != -1 && atts.getValue("rel").equals("nofollow")) {
      inLink = true;
      linkStart = text.length();
    }

    if (qName.equals("code")) {
      inCode = true;
      codeStart = text.length();
    }

    if (qName.equals("a") && atts.getIndex("onclick") != -1) {
      inOnclick = true;
      refStart = text.length();
    }

    if (qName.equals("ul")) {
      inUnorderedList = true;

      text.append("\n");
    }

    if (qName.equals("ol")) {
      inOrderedList = true;
      // Numbering restarts at 1 for each ol, so items read '1. ', '2. ' and so on.
      orderedIndex = 1;

      text.append("\n");
    }

    if (qName.equals("li")) {
      inListItem = true;

      if (inOrderedList) {
        text.append(Integer.toString(orderedIndex)).append(". ");
        orderedIndex++;
      }

      if (inUnorderedList)
        text.append("- ");
    }
  }

  public void endElement(final String namespaceURI, final String localName, final String qName) {
    // Inside code the matching closing tag is written out, except for br, whose newline was
    // already added in startElement.
    if (inCode && !qName.equals("code")) {
      if (qName.equals("br")) return;
      text.append("</").append(qName).append(">");
    }

    if (qName.equals("p")) text.append("\n");
    if (qName.equals("br")) text.append("\n");

    // This check uses localName, and any closing span ends the spoiler, including a span nested
    // inside it.
    if (inSpoiler && localName.equals("span")) {
      spoilerEnd = text.length();

      spans.add(new SpanRange(new SpoilerSpan(), spoilerStart, spoilerEnd));

      inSpoiler = false;
    }

    if (inQuote && qName.equals("blockquote")) {
      quoteEnd = text.length();

      // The newline is appended after the range end is taken, so it sits outside the quote span.
      spans.add(0, new SpanRange(new QuoteSpan(), quoteStart, quoteEnd));
      text.append("\n");

      inQuote = false;
    }

    if (inDelete && qName.equals("del")) {
      deleteEnd = text.length();

      spans.add(new SpanRange(new StrikethroughSpan(), deleteStart, deleteEnd));

      inDelete = false;
    }

    if (inStrong && qName.equals("strong")) {
      strongEnd = text.length();

      spans.add(new SpanRange(new StyleSpan(Typeface.BOLD), strongStart, strongEnd));

      inStrong = false;
    }

    if (inEm && qName.equals("em")) {
      emEnd = text.length();

      spans.add(new SpanRange(new StyleSpan(Typeface.ITALIC), emStart, emEnd));

      inEm = false;
    }

    if (inCode && qName.equals("code")) {
      codeEnd = text.length();

      spans.add(new SpanRange(new CodeSpan(), codeStart, codeEnd));

      inCode = false;
    }

    if (inLink && qName.equals("a")) {
      linkEnd = text.length();

      // The URL is the link's visible text, not its href attribute.
      spans.add(new SpanRange(new URLSpan(text.subSequence(linkStart, linkEnd).toString()), linkStart, linkEnd));

      inLink = false;
    }

    if (inOnclick && qName.equals("a")) {
      refEnd = text.length();
      // Skips two characters before the number; for example, the text '>>4567' yields 4567. A
      // non-numeric remainder throws a NumberFormatException, which CommentParser catches.
      final int no = Integer.parseInt(text.subSequence(refStart + 2, refEnd).toString());

      spans.add(new SpanRange(new PostLinkSpan(posts, no, threadId, imageLoader), refStart, refEnd));

      inOnclick = false;
    }

    // Closing an ol adds no newline, unlike a ul; each closing li has already ended its line.
    if (inOrderedList && qName.equals("ol")) inOrderedList = false;
    if (inUnorderedList && qName.equals("ul")) {
      text.append("\n");
      inUnorderedList = false;
    }

    if (inListItem && qName.equals("li")) {
      text.append("\n");
      inListItem = false;
    }

  }

  public void characters(final char[] ch, final int start, final int length) {
    // Text is appended unchanged; inside code it sits between the re-emitted tags.
    text.append(new String(ch, start, length));
  }

  public void endDocument() throws SAXException {
    for (final SpanRange span : spans) {
      // SPAN_EXCLUSIVE_EXCLUSIVE stops each span from growing when text is later inserted at its
      // edges.
      text.setSpan(span.what, span.start, span.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    spans.clear();
    super.endDocument();
  }

}
