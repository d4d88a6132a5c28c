package chan.reader;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * Lets a database name be an absolute path, making its folder when it is missing.
 */
public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}

	/**
	 * Creates any missing folders above the file so that the database can be opened at that path.
	 */
	@Override
	public File getDatabasePath(String name) {
		File file = new File(name);
		file.getParentFile().mkdirs();
		return file;
	}
}
