/*
 * Keeps a local SQLite cache of board pages, threads, posts, subscriptions and banned threads in a
 * database file under external storage, shared through one static helper that the first
 * constructor creates. Page and thread readers compare a freshly computed hash with the stored one
 * to decide whether to refetch, and the save methods write that hash plus the posts inside
 * transactions. Most tables key their rows on an "id" string made by joining a post or page number
 * with the board name, so re-saving the same item replaces its row instead of adding one. Most
 * methods also store the first database handle they open into Patterns.database while that field
 * is still null.
 */
package chan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import chan.reader.Patterns;
import chan.reader.objects.Post;
import chan.reader.objects.Subscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ThreadDatabase {
    /**
     * Static, so every instance shares one helper; only the first constructor's context and path
     * are used, and later contexts are ignored.
     */
    private static DatabaseHelper dbHelper;

    public ThreadDatabase(Context context) {
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context, Environment.getExternalStorageDirectory().getPath() + "/iichan/threads.db");
    }

    /**
     * Returns true (changed) when the hash is empty, when no hash is stored for this board and
     * page, or when the stored hash differs; only an equal stored hash gives false.
     */
    public boolean isPageChanged(String board, Integer page, String hash) {
        if (hash.equals("")) {
            return true;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Hands the open handle to Patterns only once; later calls keep the first handle stored
        // there.
        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT hash FROM boardhashes WHERE board = ? AND page = ?", new String[] { board, page.toString() });

        // Only the first matching row is read; the replace-on-id writes in savePageHash keep one
        // row per board and page.
        if (c.getCount() > 0) {
            c.moveToFirst();
            String oldValue = c.getString(c.getColumnIndex("hash"));
            c.close();
            return !hash.equals(oldValue);
        }

        c.close();
        return true;
    }

    /**
     * Same rule as isPageChanged, applied to a single thread's stored hash: empty hash or no
     * stored row means changed.
     */
    public boolean isThreadChanged(String board, Integer thread_id, String hash) {
        if (hash.equals("")) {
            return true;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT hash FROM threadhashes WHERE board = ? AND thread_id = ?", new String[] { board, thread_id.toString() });

        if (c.getCount() > 0) {
            c.moveToFirst();
            String oldValue = c.getString(c.getColumnIndex("hash"));
            if (hash.equals(oldValue)) {
                c.close();
                return false;
            }
        }

        c.close();
        return true;
    }

    /**
     * Rebuilds a page as saved by savePageHash: the boards table gives the page's thread ids in
     * their saved order, and the posts table gives each thread's opening post. For every thread,
     * two more queries fill the omitted counts and up to ten latest replies. replies stays null
     * when the thread has no stored replies.
     */
    public List<Post> getThreadsOnPage(String board, Integer page) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT p.post_id, p.board, p.title, p.name, p.text, p.thumb, p.image, p.timestamp FROM posts p JOIN boards b ON p.post_id = b.thread_id AND p.board = b.board WHERE p.board = ? AND b.page = ? ORDER BY b.\"order\"", new String[] { board, page.toString() });

        final int
                postIdColumn = c.getColumnIndex("post_id"),
                boardColumn = c.getColumnIndex("board"),
                titleColumn = c.getColumnIndex("title"),
                thumbColumn = c.getColumnIndex("thumb"),
                imageColumn = c.getColumnIndex("image"),
                textColumn = c.getColumnIndex("text"),
                nameColumn = c.getColumnIndex("name"),
                timestampColumn = c.getColumnIndex("timestamp");

        List<Post> list = new LinkedList<>();

        Post item;
        Integer post_id;
        String
                board_name,
                thumb,
                image,
                title,
                text,
                poster_name;
        Long timestamp;

        while(c.moveToNext()) {
            post_id = c.getInt(postIdColumn);
            board_name = c.getString(boardColumn);
            title = c.getString(titleColumn);
            thumb = c.getString(thumbColumn);
            image = c.getString(imageColumn);
            text = c.getString(textColumn);
            poster_name = c.getString(nameColumn);
            timestamp = c.getLong(timestampColumn);

            item = new Post();

            item.postId = post_id;
            item.board = board_name;
            item.title = title;
            item.thumb = thumb;
            item.image = image;
            item.text = text;
            item.name = poster_name;
            // Stored timestamps are in seconds and Date takes milliseconds, so 1500 becomes
            // 1,500,000.
            item.date = new Date(timestamp * 1000);
            item.replies = null;

            // Run once per thread, so a page of N threads costs 2N queries beyond the outer one.
            Cursor c_omitted = db.rawQuery("SELECT omitted, omitted_images FROM omitted WHERE board = ? AND post_id = ?", new String[] { item.board, item.postId.toString() });

            final int
                omittedColumn = c_omitted.getColumnIndex("omitted"),
                omittedImagesColumn = c_omitted.getColumnIndex("omitted_images");

            // Without an omitted row, hasReplies, omitted and omittedImages keep whatever defaults
            // Post gives them; only the reply loop below can still set hasReplies.
            if (c_omitted.getCount() > 0) {
                c_omitted.moveToFirst();
                item.hasReplies = true;
                item.omitted = c_omitted.getInt(omittedColumn);
                item.omittedImages = c_omitted.getInt(omittedImagesColumn);
            }

            c_omitted.close();

            // Last ten replies of the thread, oldest first; the column order matches the outer query
            final Cursor c_replies = db.rawQuery("SELECT p.post_id, p.board, p.title, p.name, p.text, p.thumb, p.image, p.timestamp FROM (SELECT p.post_id, p.board, p.title, p.name, p.text, p.thumb, p.image, p.timestamp FROM posts p WHERE parent = ? AND board = ? ORDER BY p.post_id DESC LIMIT 10) AS p ORDER BY p.post_id ASC", new String[] { post_id.toString(), item.board });
            // At most 10 because of the inner LIMIT; the outer ORDER BY turns the newest ten back
            // into ascending id order.
            final int replies_count = c_replies.getCount();

            if (replies_count > 0) {
                item.replies = new ArrayList<>(replies_count);
                while (c_replies.moveToNext()) {
                    post_id = c_replies.getInt(postIdColumn);
                    board_name = c_replies.getString(boardColumn);
                    title = c_replies.getString(titleColumn);
                    thumb = c_replies.getString(thumbColumn);
                    image = c_replies.getString(imageColumn);
                    text = c_replies.getString(textColumn);
                    poster_name = c_replies.getString(nameColumn);
                    timestamp = c_replies.getLong(timestampColumn);

                    final Post nested_item = new Post();

                    nested_item.postId = post_id;
                    nested_item.board = board_name;
                    nested_item.title = title;
                    nested_item.thumb = thumb;
                    nested_item.image = image;
                    nested_item.text = text;
                    nested_item.name = poster_name;
                    nested_item.date = new Date(timestamp * 1000);

                    item.replies.add(nested_item);
                    item.hasReplies = true;
                }
            }

            c_replies.close();

            list.add(item);
        }

        c.close();

        return list;
    }

    /**
     * Loads a whole thread: the post whose id is the thread id plus every post whose parent is
     * that id, all sorted by post id. Only the basic fields and date are filled; replies and
     * omitted counts are not set.
     */
    public List<Post> getThreadPosts(String board, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT id, post_id, board, title, name, text, thumb, image, parent, timestamp FROM posts WHERE (parent = ? OR post_id = ?) AND board = ? ORDER BY post_id", new String[] { thread_id.toString(), thread_id.toString(), board });

        final int
                postIdColumn = c.getColumnIndex("post_id"),
                boardColumn = c.getColumnIndex("board"),
                titleColumn = c.getColumnIndex("title"),
                textColumn = c.getColumnIndex("text"),
                nameColumn = c.getColumnIndex("name"),
                thumbColumn = c.getColumnIndex("thumb"),
                imageColumn = c.getColumnIndex("image"),
                timestampColumn = c.getColumnIndex("timestamp");

        Integer post_id;
        String
                board_name,
                thumb,
                image,
                title,
                text,
                poster_name;
        Long timestamp;

        List<Post> list = new LinkedList<>();
        while (c.moveToNext()) {
            post_id = c.getInt(postIdColumn);
            board_name = c.getString(boardColumn);
            title = c.getString(titleColumn);
            thumb = c.getString(thumbColumn);
            image = c.getString(imageColumn);
            poster_name = c.getString(nameColumn);
            text = c.getString(textColumn);
            timestamp = c.getLong(timestampColumn);

            Post item = new Post();

            item.postId = post_id;
            item.board = board_name;
            item.title = title;
            item.name = poster_name;
            item.text = text;
            item.board = board_name;
            item.thumb = thumb;
            item.image = image;
            item.date = new Date(timestamp * 1000);

            list.add(item);
        }

        c.close();

        return list;
    }

    /**
     * Saves one thread: the first post is taken as the thread head, and its id and board key the
     * hash row. The posts are then stored through savePosts in appended mode, which makes every
     * later post a reply to the head. An empty list writes nothing and returns false.
     */
    public synchronized boolean saveThreadHash(String board, List<Post> posts, String md5hash) {
        int length = posts.size();
        if (length > 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The instance lock alone would not stop savePosts or banThread running on the same
            // handle from another instance, so writes also lock the database object.
            synchronized (db) {
                if (Patterns.database == null)
                    Patterns.database = db;

                db.beginTransaction();

                // Used with prepareForReplace below, so a thread that is saved again overwrites
                // its earlier hash row instead of failing on the key.
                DatabaseUtils.InsertHelper hashHelper = new DatabaseUtils.InsertHelper(db, "threadhashes");

                final int
                        hashBoardColumn = hashHelper.getColumnIndex("board"),
                        hashIdColumn = hashHelper.getColumnIndex("id"),
                        hashThreadIdColumn = hashHelper.getColumnIndex("thread_id"),
                        hashLengthColumn = hashHelper.getColumnIndex("length"),
                        hashHashColumn = hashHelper.getColumnIndex("hash");

                final Post head = posts.get(0);

                try {
                    hashHelper.prepareForReplace();
                    // Key is the head post id followed by the board, for example 42 and "b" give
                    // "42b"; isSubscribed and isBanned build keys the same way.
                    hashHelper.bind(hashIdColumn, head.postId + board);
                    hashHelper.bind(hashThreadIdColumn, head.postId);
                    hashHelper.bind(hashBoardColumn, board);
                    // length is always written as 0 here.
                    hashHelper.bind(hashLengthColumn, 0);
                    hashHelper.bind(hashHashColumn, md5hash);
                    hashHelper.execute();
                } finally {
                    hashHelper.close();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }

            // Runs after the hash transaction has ended, so posts are written in a transaction of
            // their own.
            savePosts(board, posts, true);

            return true;
        }

        return false;
    }

    /**
     * The page twin of saveThreadHash: saves the page hash and the page's threads in their order,
     * replacing the page's earlier rows, then stores the threads as page threads. An empty list
     * writes nothing and returns false; otherwise true.
     */
    public synchronized boolean savePageHash(String board, Integer page, List<Post> posts, String md5hash) {
        // Checked before opening the database, so an empty page leaves the stored hash and order
        // untouched.
        if (posts.isEmpty())
            return false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (db) {
            if (Patterns.database == null)
                Patterns.database = db;

            try {
                db.beginTransaction();

                ContentValues hash = new ContentValues();
                hash.put("id", page + board);
                hash.put("board", board);
                hash.put("page", page);
                hash.put("length", 0);
                hash.put("hash", md5hash);
                db.replace("boardhashes", null, hash);

                // Without this delete, threads that have dropped off the page would keep their old
                // rows, because replace only touches the rows written below.
                db.delete("boards", "board = ? AND page = ?", new String[] { board, page.toString() });
                for (int i = 0; i < posts.size(); ++i) {
                    ContentValues row = new ContentValues();
                    row.put("id", posts.get(i).postId + board);
                    row.put("page", page);
                    row.put("board", board);
                    // Quoted because ORDER is an SQL keyword. The 0-based position i is what
                    // getThreadsOnPage sorts on.
                    row.put("\"order\"", i);
                    row.put("thread_id", posts.get(i).postId);
                    db.replace("boards", null, row);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Page mode: each thread's reply previews and omitted counts are stored, and threads
        // already in the posts table are not rewritten.
        savePosts(board, posts, false);

        return true;
    }

    /**
     * Writes posts in one transaction, in one of two modes. With appended false the list is a page
     * of threads: each thread's replies are replaced with parent set to the thread, its omitted
     * row is written when hasReplies is set, and the thread post is inserted only if not yet
     * stored. With appended true the list is one thread: every post is replaced, with the first as
     * parent 0 and the rest pointing at it. It returns false in both modes.
     */
    public boolean savePosts(String board, List<Post> posts, boolean appended) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (db) {
            if (Patterns.database == null)
                Patterns.database = db;

            final DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "posts");

            final int
                    idColumn = helper.getColumnIndex("id"),
                    postIdColumn = helper.getColumnIndex("post_id"),
                    boardColumn = helper.getColumnIndex("board"),
                    titleColumn = helper.getColumnIndex("title"),
                    nameColumn = helper.getColumnIndex("name"),
                    textColumn = helper.getColumnIndex("text"),
                    thumbColumn = helper.getColumnIndex("thumb"),
                    imageColumn = helper.getColumnIndex("image"),
                    parentColumn = helper.getColumnIndex("parent"),
                    timestampColumn = helper.getColumnIndex("timestamp");

            // Created before the transaction starts so the finally block can close both helpers.
            final DatabaseUtils.InsertHelper omittedHelper = new DatabaseUtils.InsertHelper(db, "omitted");

            try {
                db.beginTransaction();

                final int
                        omittedIdColumn = omittedHelper.getColumnIndex("id"),
                        omittedBoardColumn = omittedHelper.getColumnIndex("board"),
                        omittedPostIdColumn = omittedHelper.getColumnIndex("post_id"),
                        omittedColumn = omittedHelper.getColumnIndex("omitted"),
                        omittedOmittedImagesColumn = omittedHelper.getColumnIndex("omitted_images");

                Post post, subpost;
                int postSize = posts.size(), parentId;

                for (int i = 0; i < postSize; ++i) {
                    post = posts.get(i);

                    if (!appended) {
                        // Only page mode reads the replies list; in thread mode any nested replies
                        // are ignored.
                        if(post.replies != null) {
                            for (int j = 0, size = post.replies.size(); j < size; ++j) {
                                subpost = post.replies.get(j);

                                helper.prepareForReplace();
                                helper.bind(idColumn, subpost.postId + subpost.board);
                                helper.bind(postIdColumn, subpost.postId);
                                helper.bind(boardColumn, subpost.board);
                                helper.bind(nameColumn, subpost.name);
                                helper.bind(titleColumn, subpost.title);
                                helper.bind(thumbColumn, subpost.thumb);
                                helper.bind(imageColumn, subpost.image);
                                helper.bind(textColumn, subpost.text);
                                // The parent comes from the enclosing thread, not from the reply,
                                // so previews always attach to the thread they were listed under.
                                helper.bind(parentColumn, post.postId);
                                // Date must be set on every reply, since getTime is called on it;
                                // milliseconds become seconds, for example 1,500,000 gives 1500.
                                helper.bind(timestampColumn, subpost.date.getTime() / 1000);
                                helper.execute();
                            }

                            // Written only when the thread also has a non-null replies list,
                            // because this block sits inside that check.
                            if (post.hasReplies) {
                                omittedHelper.prepareForReplace();
                                omittedHelper.bind(omittedIdColumn, post.postId + post.board);
                                omittedHelper.bind(omittedBoardColumn, post.board);
                                omittedHelper.bind(omittedPostIdColumn, post.postId);
                                omittedHelper.bind(omittedColumn, post.omitted);
                                omittedHelper.bind(omittedOmittedImagesColumn, post.omittedImages);
                                omittedHelper.execute();
                            }
                        }

                        // Uses the same handle inside the open transaction, so posts inserted
                        // earlier in this loop are already seen; an existing thread row is kept as
                        // it is.
                        if (postExists(db, post.board, post.postId))
                            continue;
                    }

                    // In an appended thread every post after the first one is a reply to it
                    parentId = (i != 0 && appended) ? posts.get(0).postId : 0;

                    // For ids 100, 101, 102 in appended mode the parents written are 0, 100, 100;
                    // in page mode every thread post gets parent 0.
                    helper.prepareForReplace();
                    helper.bind(idColumn, post.postId + post.board);
                    helper.bind(postIdColumn, post.postId);
                    helper.bind(boardColumn, post.board);
                    helper.bind(nameColumn, post.name);
                    helper.bind(titleColumn, post.title);
                    helper.bind(thumbColumn, post.thumb);
                    helper.bind(imageColumn, post.image);
                    helper.bind(textColumn, post.text);
                    helper.bind(parentColumn, parentId);
                    helper.bind(timestampColumn, post.date.getTime() / 1000);
                    helper.execute();
                }

                db.setTransactionSuccessful();
            } finally {
                helper.close();
                omittedHelper.close();
                db.endTransaction();
            }

            return false;
        }
    }

    /**
     * Reads every subscription row; an "exists" value of 1 maps to true and any other value to
     * false.
     */
    public List<Subscription> getSubscriptions() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        // "exists" is quoted because EXISTS is an SQL keyword.
        Cursor c = db.rawQuery("SELECT thread_id, board, \"exists\" FROM subscriptions", new String[] { });

        List<Subscription> sList = new LinkedList<>();

        final int
                idColumn = c.getColumnIndex("thread_id"),
                boardColumn = c.getColumnIndex("board"),
                existsColumn = c.getColumnIndex("exists");

        while (c.moveToNext()) {
            Subscription item = new Subscription();

            item.board = c.getString(boardColumn);
            item.threadId = c.getInt(idColumn);
            item.exists = c.getInt(existsColumn) == 1;

            sList.add(item);
        }

        c.close();

        return sList;
    }

    /**
     * The inner join on the shared id string drops subscriptions whose thread post is not stored,
     * and parent = 0 keeps only opening posts. Results are grouped by board, then by post id.
     */
    public List<Post> getSubscribedThreads() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT p.id, p.post_id, p.board, p.title, p.name, p.text, s.\"exists\" FROM posts p JOIN subscriptions s ON s.id = p.id WHERE parent = 0 ORDER BY p.board, p.post_id", new String[] { });

        final int
                postIdColumn = c.getColumnIndex("post_id"),
                boardColumn  = c.getColumnIndex("board"),
                titleColumn  = c.getColumnIndex("title"),
                textColumn   = c.getColumnIndex("text"),
                nameColumn   = c.getColumnIndex("name"),
                existsColumn = c.getColumnIndex("exists");

        List<Post> list = new LinkedList<>();

        Integer post_id;
        String
                board_name,
                title,
                text,
                poster_name;

        while (c.moveToNext()) {
            post_id = c.getInt(postIdColumn);
            board_name = c.getString(boardColumn);
            title = c.getString(titleColumn);
            text = c.getString(textColumn);
            poster_name = c.getString(nameColumn);

            Post item = new Post();

            item.postId = post_id;
            item.board = board_name;
            item.title = title;
            item.text = text;
            item.name = poster_name;
            item.threadExists = c.getInt(existsColumn) == 1;

            list.add(item);
        }

        c.close();

        return list;
    }

    /**
     * Replace keyed on thread id plus board, so subscribing twice leaves a single row. The
     * "exists" column is not bound here, so its value comes from the table definition. Always
     * returns true.
     */
    public synchronized boolean addSubscription(final String board_name, final Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "subscriptions");

        final int
                idColumn = helper.getColumnIndex("id"),
                boardColumn = helper.getColumnIndex("board"),
                threadIdColumn = helper.getColumnIndex("thread_id");

        try {
            db.beginTransaction();

            helper.prepareForReplace();
            helper.bind(idColumn, thread_id + board_name);
            helper.bind(threadIdColumn, thread_id);
            helper.bind(boardColumn, board_name);

            helper.execute();
        } finally {
            helper.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return true;
    }

    /**
     * Deletes by the board and thread_id columns rather than the joined id; the result is true
     * whether or not a row matched.
     */
    public synchronized boolean removeSubscription(String board_name, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        db.delete("subscriptions", "board = ? AND thread_id = ?", new String[] { board_name, thread_id.toString() });
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Looks up by the joined key, for example thread 42 on board "b" is searched as "42b".
     */
    public synchronized boolean isSubscribed(String board_name, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT thread_id FROM subscriptions WHERE id = ?", new String[] { thread_id + board_name });

        boolean result = c.getCount() > 0;

        c.close();

        return result;
    }

    /**
     * Replace keyed on the joined id, so banning the same thread twice keeps one row. Always
     * returns true.
     */
    public boolean banThread(String board, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (db) {
            if (Patterns.database == null)
                Patterns.database = db;

            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "banned");

            final int
                    idColumn = helper.getColumnIndex("id"),
                    boardColumn = helper.getColumnIndex("board"),
                    threadIdColumn = helper.getColumnIndex("thread_id");
            try {
                db.beginTransaction();

                helper.prepareForReplace();
                helper.bind(idColumn, thread_id + board);
                helper.bind(threadIdColumn, thread_id);
                helper.bind(boardColumn, board);

                helper.execute();
            } finally {
                helper.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            return true;
        }
    }

    /**
     * Deletes by the separate columns, like removeSubscription; true even when nothing was banned.
     */
    public synchronized boolean unbanThread(String board, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        db.beginTransaction();
        db.delete("banned", "board = ? AND thread_id = ?", new String[] { board, thread_id.toString() });
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Ban check by the joined key, the same form banThread writes.
     */
    public boolean isBanned(String board, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT thread_id FROM banned WHERE id = ?", new String[] { thread_id + board });

        boolean banned = c.getCount() > 0;

        c.close();

        return banned;
    }

    /**
     * Same selection as getThreadPosts, narrowed to posts with a non-empty thumb; rows whose thumb
     * is NULL also fall out, because NULL != '' is not true in SQL. Dates are not filled.
     */
    public List<Post> getThreadsWithThumbs(String board, Integer thread_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        Cursor c = db.rawQuery("SELECT id, post_id, board, title, name, text, thumb, image, parent FROM posts WHERE (parent = ? OR post_id = ?) AND board = ? AND thumb != '' ORDER BY post_id", new String[] { thread_id.toString(), thread_id.toString(), board });

        final int
                postIdColumn = c.getColumnIndex("post_id"),
                boardColumn = c.getColumnIndex("board"),
                titleColumn = c.getColumnIndex("title"),
                textColumn = c.getColumnIndex("text"),
                nameColumn = c.getColumnIndex("name"),
                thumbColumn = c.getColumnIndex("thumb"),
                imageColumn = c.getColumnIndex("image");

        Integer post_id;
        String
                board_name,
                thumb,
                image,
                title,
                text,
                poster_name;

        List<Post> list = new LinkedList<>();
        while (c.moveToNext()) {
            post_id = c.getInt(postIdColumn);
            board_name = c.getString(boardColumn);
            title = c.getString(titleColumn);
            thumb = c.getString(thumbColumn);
            image = c.getString(imageColumn);
            poster_name = c.getString(nameColumn);
            text = c.getString(textColumn);

            Post item = new Post();

            item.postId = post_id;
            item.board = board_name;
            item.title = title;
            item.name = poster_name;
            item.text = text;
            item.thumb = thumb;
            item.image = image;

            list.add(item);
        }

        c.close();

        return list;
    }

    /**
     * Takes the handle as a parameter so savePosts can call it inside its own open transaction.
     * Any number of matching rows above zero counts as existing.
     */
    public boolean postExists(SQLiteDatabase db, String boardname, Integer postId) {
        Cursor c = db.rawQuery("SELECT id, post_id, board, title, name, text, thumb, image, parent FROM posts WHERE post_id = ? AND board = ?", new String[] { postId.toString(), boardname });
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /**
     * Sets "exists" to 0 on the matching subscription, so getSubscriptions and
     * getSubscribedThreads then report the thread as gone; the row itself stays.
     */
    public void markSubscriptionGone(String board, Integer threadId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (Patterns.database == null)
            Patterns.database = db;

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("\"exists\"", 0);

            // The Integer is unboxed by toString, so a null threadId throws here; a subscription
            // that does not match updates nothing.
            db.update("subscriptions", values, "board = ? AND thread_id = ?", new String[] { board, Integer.toString(threadId) });
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
