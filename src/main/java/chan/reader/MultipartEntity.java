/*
 * Wraps the stream that writeTo is given in a counting filter, so writing the multipart body
 * reports progress; after each write the listener receives the running total of bytes written so
 * far, not the size of that write.
 */
package chan.reader;

import org.apache.http.entity.mime.HttpMultipartMode;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public interface ProgressListener {
		void transferred(long bytes);
	}

	private final ProgressListener listener;

	public MultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long written = 0;

			// Overridden so a buffer goes to the underlying stream in one call instead of
			// FilterOutputStream's byte-by-byte default.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				written += len;
				listener.transferred(written);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++written);
			}
		});
	}
}
