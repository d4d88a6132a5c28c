package chan.reader.spannables;

import android.text.style.TypefaceSpan;

/**
 * Code in a post, shown in a monospace face.
 */
public class CodeSpan extends TypefaceSpan {
	public CodeSpan() {
		// "monospace" is the platform's generic font family.
		super("monospace");
	}
}
