package chan.reader.spannables;

import android.text.style.ForegroundColorSpan;

/**
 * A quoted line of a post, shown in green.
 */
public class QuoteSpan extends ForegroundColorSpan {
	public QuoteSpan() {
		// ARGB, fully opaque.
		super(0xFF789922);
	}
}
