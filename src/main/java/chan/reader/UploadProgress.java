package chan.reader;

/**
 * The size of a post being sent, read once all its parts are added.
 */
public class UploadProgress {
	/**
	 * Stays 0 until set. A negative value means the size is unknown, and the status then shows
	 * only the bytes sent.
	 */
	public long contentLength;
}
