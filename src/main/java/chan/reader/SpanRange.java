package chan.reader;

/**
 * A span waiting to be set on the text from start to end.
 */
public class SpanRange {
	/**
	 * The span is set as is over start to end.
	 */
	public final Object what;
	public final int start, end;

	public SpanRange(Object what, int start, int end) {
		this.what = what;
		this.start = start;
		this.end = end;
	}
}
