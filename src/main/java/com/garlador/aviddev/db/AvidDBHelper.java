package com.garlador.aviddev.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlador.aviddev.db.model.Profile;

/**
 * Opens the app database holding the AppRoom, RoomMessage and Profile tables. Every caller gets
 * the same open database, so the provider's nested transactions share one connection.
 */
public class AvidDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "avid.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The table takes the class's simple name, so renaming Profile renames the table.
	 */
	private static final String PROFILE_TABLE = Profile.class.getSimpleName();

	private static AvidDBHelper helper;
	private final Context context;

	private AvidDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized SQLiteDatabase getdbInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Keyed on the application context, so activity contexts neither make new helpers nor stay
		// referenced.
		if (helper == null || helper.context != appContext) {
			helper = new AvidDBHelper(appContext);
		}
		// Returns the helper's one open database on every call; onCreate runs here the first time.
		return helper.getWritableDatabase();
	}

	/**
	 * Deletes every stored room, message and profile; the database stays open for the next user.
	 */
	public static void clearBatabase(Context context) {
		SQLiteDatabase db = getdbInstance(context);
		// Only rows go, the tables stay. There is no transaction, so each delete commits on its
		// own.
		db.delete(RoomTable.TABLE_NAME, null, null);
		db.delete(RoomMessageTable.TABLE_NAME, null, null);
		db.delete(PROFILE_TABLE, null, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + RoomTable.TABLE_NAME + " ("
				+ "_id TEXT PRIMARY KEY, userId TEXT, lastMessage TEXT, lmt INTEGER, lct INTEGER, lrt INTEGER, "
				+ "users TEXT, unReadCount INTEGER, isBlockByMe INTEGER DEFAULT 0, isBlockByHim INTEGER DEFAULT 0)");
		// A message seen live and again in history has the same room, sender and time, so the
		// second insert is refused.
		db.execSQL("CREATE TABLE " + RoomMessageTable.TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, chType INTEGER, type INTEGER, frm TEXT, roomId TEXT, "
				+ "media TEXT, msg TEXT, time INTEGER, isSender INTEGER, msgStatus INTEGER, isRead INTEGER, "
				+ "duration INTEGER, ender TEXT, UNIQUE (roomId, frm, time))");
		// Flags are INTEGER 0 or 1 and may be NULL; the DAO queries test them with "= 1".
		db.execSQL("CREATE TABLE " + PROFILE_TABLE + " ("
				+ "_id TEXT PRIMARY KEY, name TEXT, sm TEXT, privateNote TEXT, lastSeen INTEGER, dob INTEGER, "
				+ "lastWinkTime INTEGER, lat REAL, lng REAL, distance REAL, metaData TEXT, primaryMedia TEXT, "
				+ "toShowMapData INTEGER, inQueue INTEGER, online INTEGER, hot INTEGER, isBlock INTEGER, "
				+ "isFav INTEGER, isForWinkGame INTEGER, isBrowseData INTEGER, dnd INTEGER, isDeleted INTEGER, "
				+ "isDeactivate INTEGER, isBlockByHim INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
