/*
 * Creates and upgrades the local SQLite schema for posts, board pages, page and thread hashes,
 * subscriptions, banned threads and omitted counts. onCreate builds the full current schema
 * directly at VERSION. onUpgrade instead walks the migrations list one version step at a time,
 * then empties the board, hash and banned tables. A schema change must therefore be made in both
 * places: the table or column in onCreate, and a matching Migration appended to the list with
 * VERSION raised by one.
 */
package chan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import chan.reader.DatabaseContext;

import java.util.Arrays;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Schema version handed to SQLiteOpenHelper. The migrations list needs one entry for each
	 * version below it, at indexes 0 to VERSION - 1.
	 */
	private static final int VERSION = 5;
	private final List<Migration> migrations;
	
	public DatabaseHelper(final Context context, final String name) {
		// SQLiteOpenHelper opens and creates the database through the context it is given, which
		// here is the DatabaseContext wrapper and not the caller's context.
		super(new DatabaseContext(context), name, null, VERSION);
		
		// Indexed by the version being upgraded from
		migrations = Arrays.asList(
			null,
			new Migration() {
				@Override
				public void migrate(SQLiteDatabase db) {
					// Keeps only posts whose id equals a subscription's thread_id joined to its
					// board; for example, thread 123 on board x keeps the id '123x'. Every other
					// cached post is dropped before the timestamp column is added.
					db.execSQL("DELETE FROM posts WHERE id not in( SELECT thread_id || board FROM subscriptions)");
					db.execSQL("ALTER TABLE posts ADD COLUMN timestamp long default 0");
				}
			},
			new Migration() {
				@Override
				public void migrate(SQLiteDatabase db) {
					db.execSQL("ALTER TABLE subscriptions ADD COLUMN \"exists\" BOOLEAN NOT NULL DEFAULT 1");
				}
			},
			new Migration() {
				@Override
				public void migrate(SQLiteDatabase db) {
					// Cached hashes are cleared before the hash columns are added, so no existing
					// row is left holding the empty default.
					db.execSQL("DELETE FROM boardhashes;");
					db.execSQL("DELETE FROM threadhashes;");
					db.execSQL("ALTER TABLE boardhashes ADD COLUMN \"hash\" STRING NOT NULL DEFAULT \"\"");
					db.execSQL("ALTER TABLE threadhashes ADD COLUMN \"hash\" STRING NOT NULL DEFAULT \"\"");
				}
			},
			new Migration() {
				@Override public void migrate(SQLiteDatabase db) {
					db.execSQL(	"CREATE TABLE \"omitted\" " +
												"(\"id\" STRING PRIMARY KEY NOT NULL," +
														"\"board\" TEXT NOT NULL," +
														"\"post_id\" INTEGER NOT NULL," +
														"\"omitted\" INTEGER NOT NULL," +
														"\"omitted_images\" INTEGER NOT NULL)");
				}
			}
		);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase sqldb) {
		sqldb.execSQL(	"CREATE TABLE \"posts\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
												"\"post_id\" INTEGER NOT NULL, " +
												"\"board\" TEXT NOT NULL," +
												"\"title\" TEXT," +
												"\"text\" TEXT," +
												"\"name\" TEXT," +
												"\"thumb\" TEXT," +
												"\"image\" TEXT," +
												"\"parent\" INTEGER NOT NULL DEFAULT (0)," +
												"\"timestamp\" INTEGER DEFAULT 0" +
										")");
				
		sqldb.execSQL(	"CREATE TABLE \"boards\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
												"\"page\" INTEGER NOT NULL," +
												"\"board\" TEXT NOT NULL," +
												"\"order\" INTEGER NOT NULL," +
												"\"thread_id\" INTEGER NOT NULL " +
										")");
		
		sqldb.execSQL(	"CREATE TABLE \"boardhashes\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
												"\"board\" TEXT NOT NULL, " +
												"\"page\" INTEGER NOT NULL," +
												"\"hash\" STRING NOT NULL DEFAULT \"\"," +
												"\"length\" INTEGER NOT NULL " +
										")");
		
		sqldb.execSQL(	"CREATE TABLE \"threadhashes\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
												"\"thread_id\" INTEGER NOT NULL," +
												"\"board\" STRING NOT NULL," +
												"\"hash\" STRING NOT NULL DEFAULT ''," +
												"\"length\" INTEGER NOT NULL" +
										")");
		
		sqldb.execSQL(	"CREATE TABLE \"subscriptions\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
										"\"board\" TEXT NOT NULL," +
										"\"thread_id\" INTEGER NOT NULL," +
										"\"interval\" INTEGER NOT NULL DEFAULT (60)," +
										"\"exists\" BOOLEAN NOT NULL DEFAULT 1" +
										")");
		
		sqldb.execSQL(	"CREATE TABLE \"banned\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
												"\"board\" TEXT NOT NULL," +
												"\"thread_id\" INTEGER NOT NULL)");	
		
		sqldb.execSQL(	"CREATE TABLE \"omitted\" " +
										"(\"id\" STRING PRIMARY KEY NOT NULL," +
										    "\"board\" TEXT NOT NULL," +
										    "\"post_id\" INTEGER NOT NULL," +
										    "\"omitted\" INTEGER NOT NULL," +
										    "\"omitted_images\" INTEGER NOT NULL)"
										    );	
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase sqldb, int oldVersion, final int newVersion) {
		// Each step runs the migration stored at the version being left. For example, upgrading
		// from 2 to 5 runs entries 2, 3 and 4. A null entry is skipped, and the counter still
		// advances.
		while (oldVersion < newVersion) {
			final Migration migration = migrations.get(oldVersion);
			
			if (migration != null) {
				migration.migrate(sqldb);
				Log.i("Migration", "Migration " + oldVersion + " completed");
			}
			
			oldVersion++;
		}
		
		// After every upgrade these cache tables are emptied, while posts, subscriptions and
		// omitted rows are kept.
		sqldb.execSQL("DELETE FROM boards");
		sqldb.execSQL("DELETE FROM boardhashes");
		sqldb.execSQL("DELETE FROM threadhashes");
		sqldb.execSQL("DELETE FROM banned");
	}
	
	/**
	 * Callback for a single upgrade step; onUpgrade passes it the database being upgraded.
	 */
	private static interface Migration {
		public void migrate(final SQLiteDatabase sqldb);
	}
}
