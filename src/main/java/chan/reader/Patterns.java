package chan.reader;

import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Pattern;

/**
 * Patterns of the board's markup, and the first database the cache opened.
 */
public class Patterns {
	/**
	 * Matches every ending of the word by its stem, for example 1, 3 or 5 posts.
	 */
	public static SQLiteDatabase database;
	/** "Пропущено 5 сообщений." gives 5 posts. */
	public static final Pattern OMITTED_POSTS = Pattern.compile("Пропущено (\\d+) сообщени");
	/** "Пропущено 5 сообщений и 2 изображений." gives 5 posts and 2 images. */
	public static final Pattern OMITTED_POSTS_IMAGES = Pattern.compile("Пропущено (\\d+) сообщени\\S* и (\\d+) изображени");
}
