/*
 * Stores chat messages, favorite contact ids and settings in a per-user SQLite database through
 * Android's SQLiteOpenHelper. Each data method follows the same pattern: open the shared
 * connection if needed, run its statements, then close the connection in a finally block. Any
 * exception is printed and dropped. Reads map cursor columns by position, so they depend on the
 * column order written in onCreate. The settings read seeds a default set when the table is empty,
 * and onUpgrade rebuilds every table from scratch.
 */
package com.tordabex.litemess.Controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tordabex.litemess.Global;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.Models.LITESetting;

import java.util.ArrayList;

/**
 * A class to communicate with local database
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Log tag used by every debug line in the class, set to the fully qualified class name.
     */
    private final String TAG = DBHelper.class.getCanonicalName();

    // Database Version
    private static final int DATABASE_VERSION = 10;

    // Database Name
    private static final String DATABASE_NAME = "QChatDB";

    // Table Names
    private static final String TABLE_FAVORITES = "tblFavorites";
    private static final String TABLE_MESSAGES = "tblMessages";
    private static final String TABLE_SETTING = "tblSetting";

    // tblFavorites Table - column names
    private static final String TABLE_FAVORITES_KEY_ID = "id";
    private static final String TABLE_FAVORITES_KEY_FRIEND_ID = "FriendId";

    // tblMessages Table - column names
    private static final String TABLE_MESSAGES_KEY_ID = "id";
    /**
     * The message columns are declared in this order in onCreate, and getMessage and
     * getAllMessages read them by index: id is 0 and IsSeen is 9.
     */
    private static final String TABLE_MESSAGES_KEY_PARTNER_ID = "PartnerId";
    private static final String TABLE_MESSAGES_KEY_SENDER = "Sender";
    private static final String TABLE_MESSAGES_KEY_SENDER_DISPLAYNAME = "SenderDisplayName";
    /**
     * Declared TEXT although a long is stored; the readers parse it back with Long.parseLong.
     */
    private static final String TABLE_MESSAGES_KEY_TIMESTAMP = "Timestamp";
    private static final String TABLE_MESSAGES_KEY_CONTENT = "Content";
    private static final String TABLE_MESSAGES_KEY_STATUS = "Status";
    private static final String TABLE_MESSAGES_KEY_TYPE = "Type";
    private static final String TABLE_MESSAGES_KEY_UNIQUE_ID = "UniqueId";
    /**
     * Stored as 1 or 0 because SQLite has no boolean type; the readers treat only 1 as seen.
     */
    private static final String TABLE_MESSAGES_KEY_IS_SEEN = "IsSeen";

    // tblSetting Table - column names
    private static final String TABLE_SETTING_KEY_ID = "id";
    /**
     * Settings are keyed by this column rather than by id: update and delete match on it, and
     * getListSettings reads it into the setting's id.
     */
    private static final String TABLE_SETTING_KEY_SETTING_ID = "SettingId";
    private static final String TABLE_SETTING_KEY_VALUE = "Value";
    /**
     * Holds null for every default row written by initDefaultSetting.
     */
    private static final String TABLE_SETTING_KEY_APPLY_FOR = "ApplyFor";

    /**
     * One connection is shared by every method; each method reopens it when it is null or closed
     * and closes it again in its finally block, so no method may call another while still relying
     * on the connection staying open afterwards. The methods are synchronized, so that one thread
     * does not close the connection while another uses it.
     */
    SQLiteDatabase db;

    /**
     * Opens a database named QChatDB with no user suffix.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each user id selects its own file, for example userId 42 opens QChatDB42, so data of one
     * user is never read through another user's helper.
     */
    public DBHelper(Context context, String userId) {
        super(context, DATABASE_NAME + userId, null, DATABASE_VERSION);

    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet; onUpgrade also
     * calls it after dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create tables SQL execution
        String CREATE_FAVORITES_TABLE = "CREATE TABLE " + TABLE_FAVORITES + "("
                + TABLE_FAVORITES_KEY_ID + " INTEGER PRIMARY KEY," + TABLE_FAVORITES_KEY_FRIEND_ID + " TEXT" + ")";

        // The column order here fixes the cursor indexes 0 to 9 used by the message readers;
        // inserting a column in the middle would shift every later index.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
                + TABLE_MESSAGES_KEY_ID + " INTEGER PRIMARY KEY," + TABLE_MESSAGES_KEY_PARTNER_ID + " TEXT, "
                + TABLE_MESSAGES_KEY_SENDER + " TEXT, " + TABLE_MESSAGES_KEY_SENDER_DISPLAYNAME + " TEXT, "
                + TABLE_MESSAGES_KEY_TIMESTAMP + " TEXT, " +  TABLE_MESSAGES_KEY_CONTENT + " TEXT, "
                + TABLE_MESSAGES_KEY_STATUS + " TEXT, " + TABLE_MESSAGES_KEY_TYPE + " TEXT, "
                + TABLE_MESSAGES_KEY_UNIQUE_ID + " TEXT, " + TABLE_MESSAGES_KEY_IS_SEEN + " INTEGER )";

        String CREATE_SETTING_TABLE = "CREATE TABLE " + TABLE_SETTING + "("
                + TABLE_SETTING_KEY_ID + " INTEGER PRIMARY KEY," + TABLE_SETTING_KEY_SETTING_ID + " TEXT,"
                + TABLE_SETTING_KEY_VALUE + " TEXT, " + TABLE_SETTING_KEY_APPLY_FOR + " TEXT)";

        // Execute the query
        db.execSQL(CREATE_FAVORITES_TABLE);
        Log.d(TAG, TABLE_FAVORITES + ": table created");
        db.execSQL(CREATE_MESSAGES_TABLE);
        Log.d(TAG, TABLE_MESSAGES + ": table created");
        db.execSQL(CREATE_SETTING_TABLE);
        Log.d(TAG, TABLE_SETTING + ": table created");

    }

    /**
     * Runs when DATABASE_VERSION is greater than the stored version; it keeps no data, dropping
     * the tables and recreating them empty through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade SQL execution
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts new message. "tblMessages" table will be used for interacting with
     * the database.
     *
     * @param message
     */
    public synchronized void addNewMessage(LITEMessage message) {

        // Any exception, including one from a null message or a null status or type, is printed
        // and dropped; the finally block closes the connection in every case.
        try {
            // On first open getWritableDatabase creates the file and runs onCreate or onUpgrade,
            // so the schema exists before the first statement.
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TABLE_MESSAGES_KEY_PARTNER_ID, message.getPartnerId());
            values.put(TABLE_MESSAGES_KEY_SENDER, message.getSender());
            values.put(TABLE_MESSAGES_KEY_SENDER_DISPLAYNAME, message.getSenderDisplayName());
            values.put(TABLE_MESSAGES_KEY_CONTENT, message.getContent());
            // Status and Type are stored by enum name so that the readers can restore them with
            // valueOf.
            values.put(TABLE_MESSAGES_KEY_STATUS, message.getStatus().toString());
            values.put(TABLE_MESSAGES_KEY_TIMESTAMP, message.getTimeStamp());
            values.put(TABLE_MESSAGES_KEY_TYPE, message.getType().toString());
            values.put(TABLE_MESSAGES_KEY_UNIQUE_ID, message.getUniqueId());
            values.put(TABLE_MESSAGES_KEY_IS_SEEN, message.isSeen() ? 1 : 0);

            // insert returns the new row id, or -1 when the insert fails; the result is only
            // logged, so callers cannot tell whether the row was written.
            long insertedRowId = db.insert(TABLE_MESSAGES, null, values);
            Log.d(TAG, "@@Add new message, return " + insertedRowId);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The null and isOpen checks keep the close from failing when getWritableDatabase
            // itself threw.
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Get message by message's unique id
     * @param uniqueId
     */
    public synchronized LITEMessage getMessage(String uniqueId) {
        // Returned as is when an exception is thrown part way, so a caller may get a message with
        // only some fields set; null is returned only when no row matches.
        LITEMessage message = new LITEMessage();
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            String[] cols = new String[] {
                    TABLE_MESSAGES_KEY_ID,
                    TABLE_MESSAGES_KEY_PARTNER_ID,
                    TABLE_MESSAGES_KEY_SENDER,
                    TABLE_MESSAGES_KEY_SENDER_DISPLAYNAME,
                    TABLE_MESSAGES_KEY_TIMESTAMP,
                    TABLE_MESSAGES_KEY_CONTENT,
                    TABLE_MESSAGES_KEY_STATUS,
                    TABLE_MESSAGES_KEY_TYPE,
                    TABLE_MESSAGES_KEY_UNIQUE_ID,
                    TABLE_MESSAGES_KEY_IS_SEEN
            };

            // Matches on UniqueId, not the row id; if several rows share the unique id, only the
            // first row the cursor returns is read.
            Cursor cursor = db.query(TABLE_MESSAGES,
                    cols,
                    TABLE_MESSAGES_KEY_UNIQUE_ID + "=?",
                    new String[]{String.valueOf(uniqueId)}, null, null, null, null);

            // On no match the cursor is empty and null is returned.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            // Column 0 is the integer row id, read as text and kept as the db id that
            // deleteMessage later matches on.
            message.setDbId(cursor.getString(0));
            message.setPartnerId(cursor.getString(1));
            message.setSender(cursor.getString(2));
            message.setSenderDisplayName(cursor.getString(3));

            try {
                // Timestamp text that does not parse as a long, such as a null column, becomes 0
                // instead of failing the whole read.
                message.setTimeStamp(Long.parseLong(cursor.getString(4)));
            }catch (Exception ex) {
                message.setTimeStamp(0);
            }
            message.setContent(cursor.getString(5));
            // valueOf throws on a name that is not a constant of the enum; the outer catch then
            // returns the partly filled message.
            message.setStatus(LITEMessage.Status.valueOf(cursor.getString(6)));
            message.setType(LITEMessage.Type.valueOf(cursor.getString(7)));
            message.setUniqueId(cursor.getString(8));
            try {
                // Only a stored 1 marks the message seen; a parse failure leaves the seen flag as
                // the new LITEMessage had it.
                if (Long.parseLong(cursor.getString(9)) == 1) {
                    message.setSeen(true);
                } else {
                    message.setSeen(false);
                }
            }catch (Exception e) {}
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

        return message;
    }

    /**
     * Get list of messages. "tblMessages" table will be used for interacting
     * with the database.
     */
    public synchronized ArrayList<LITEMessage> getAllMessages() {
        // Rows come back in whatever order SQLite returns, since the query has no ORDER BY.
        ArrayList<LITEMessage> lstMessage = new ArrayList<LITEMessage>();
        try {

            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Select query
            String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES;

            // Query execution
            Cursor cursor = db.rawQuery(selectQuery, null);

            // An empty table skips the loop and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    LITEMessage message = new LITEMessage();
                    message.setDbId(cursor.getString(0));
                    message.setPartnerId(cursor.getString(1));
                    message.setSender(cursor.getString(2));
                    message.setSenderDisplayName(cursor.getString(3));
                    try {
                        message.setTimeStamp(Long.parseLong(cursor.getString(4)));
                    }catch (Exception ex) {
                        message.setTimeStamp(0);
                    }
                    message.setContent(cursor.getString(5));
                    // A stored name that is not an enum constant throws here; the outer catch ends
                    // the loop and the messages read so far are returned.
                    message.setStatus(LITEMessage.Status.valueOf(cursor.getString(6)));
                    message.setType(LITEMessage.Type.valueOf(cursor.getString(7)));
                    message.setUniqueId(cursor.getString(8));
                    try {
                        if (Long.parseLong(cursor.getString(9)) == 1) {
                            message.setSeen(true);
                        } else {
                            message.setSeen(false);
                        }
                    }catch (Exception e) {}
                    lstMessage.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

        return lstMessage;
    }

    /**
     * Update message.
     * "tblMessages" table will be used for interacting with
     * the database.
     * @param message
     */
    public synchronized int updateMessage(LITEMessage message) {
        // Stays -1 when an exception occurs; otherwise it holds the count of changed rows, which
        // is 0 when no row has this unique id, so this method never inserts.
        int updatedRowId = -1;
        try {

            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // updating row
            ContentValues values = new ContentValues();
            values.put(TABLE_MESSAGES_KEY_PARTNER_ID, message.getPartnerId());
            values.put(TABLE_MESSAGES_KEY_SENDER, message.getSender());
            values.put(TABLE_MESSAGES_KEY_SENDER_DISPLAYNAME, message.getSenderDisplayName());
            values.put(TABLE_MESSAGES_KEY_CONTENT, message.getContent());
            values.put(TABLE_MESSAGES_KEY_STATUS, message.getStatus().toString());
            values.put(TABLE_MESSAGES_KEY_TIMESTAMP, message.getTimeStamp());
            values.put(TABLE_MESSAGES_KEY_TYPE, message.getType().toString());
            values.put(TABLE_MESSAGES_KEY_UNIQUE_ID, message.getUniqueId());
            values.put(TABLE_MESSAGES_KEY_IS_SEEN, message.isSeen() ? 1 : 0);

            // Every column, UniqueId included, is rewritten from the message; the where clause
            // uses the unique id, so all rows sharing it receive the same values.
            updatedRowId = db.update(TABLE_MESSAGES, values, TABLE_MESSAGES_KEY_UNIQUE_ID + " = ?",
                    new String[] { String.valueOf(message.getUniqueId()) });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

        return updatedRowId;
    }

    /**
     * Delete message.
     * "tblMessages" table will be used for interacting with the database.
     * @param message
     */
    public synchronized void deleteMessage(LITEMessage message) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Deletes by the row id from getDbId, so the message must carry the id set when it was
            // read back from this table.
            db.delete(TABLE_MESSAGES, TABLE_MESSAGES_KEY_ID + " = ?",
                    new String[] {String.valueOf(message.getDbId()) });

            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Delete messages belongs to conversation with an contact id.
     * "tblMessages" table will be used for interacting with the database.
     * @param friendId
     */
    public synchronized void deleteMessagesByFriendId(String friendId) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Removes every message whose PartnerId equals friendId, that is the whole
            // conversation with that contact; no match deletes nothing.
            db.delete(TABLE_MESSAGES, TABLE_MESSAGES_KEY_PARTNER_ID + " = ?",
                    new String[] {String.valueOf(friendId) });

            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Inserts new favorite item. "tblFavorites" table will be used for
     * interacting with the database.
     * 
     * @param favoriteId
     */
    public synchronized void addNewFavorite(String favoriteId) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TABLE_FAVORITES_KEY_FRIEND_ID, favoriteId);

            // There is no check for an existing row, so adding the same id twice stores two rows
            // and getListFavorites then returns it twice.
            db.insert(TABLE_FAVORITES, null, values);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }
    
    /**
     * Delete favorite item. "tblFavorites" table will be used for interacting
     * with the database.
     * 
     * @param favoriteId
     */
    public synchronized void deleteFavorite(String favoriteId) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Removes every row with this friend id, duplicates included.
            db.delete(TABLE_FAVORITES, TABLE_FAVORITES_KEY_FRIEND_ID + " = ?",
                    new String[] {String.valueOf(favoriteId) });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Get list of favorite items
     */
    public synchronized ArrayList<String> getListFavorites() {
        // An empty table leaves this list empty.
        ArrayList<String> lstFavorite = new ArrayList<String>();
        try {

            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Select query
            String selectQuery = "SELECT  * FROM " + TABLE_FAVORITES;

            // Query execution
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is FriendId; the row id in column 0 is not returned.
                    lstFavorite.add(cursor.getString(1));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return lstFavorite;
    }

    /**
     * Inserts new setting item. "tblSetting" table will be used for interacting
     * with the database.
     * 
     * @param settingId
     * @param value
     * @param applyFor
     */
    public synchronized void addNewSetting(String settingId, String value, String applyFor) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TABLE_SETTING_KEY_SETTING_ID, settingId);
            values.put(TABLE_SETTING_KEY_VALUE, value);
            values.put(TABLE_SETTING_KEY_APPLY_FOR, applyFor);

            // As with favorites, a second call with the same settingId adds a second row, and
            // getListSettings returns both.
            db.insert(TABLE_SETTING, null, values);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Delete setting item. "tblSetting" table will be used for interacting
     * with the database.
     * 
     * @param settingId
     */
    public synchronized void deleteSetting(String settingId) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            db.delete(TABLE_SETTING, TABLE_SETTING_KEY_SETTING_ID + " = ?",
                    new String[] {String.valueOf(settingId) });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Get list of setting items; the default settings are created when none exist
     */
    public synchronized ArrayList<LITESetting> getListSettings() {
        ArrayList<LITESetting> settings = new ArrayList<LITESetting>();
        try {

            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // Select query
            String selectQuery = "SELECT  * FROM " + TABLE_SETTING;

            // Query execution
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    LITESetting setting = new LITESetting();
                    // Columns 1 to 3 are SettingId, Value and ApplyFor; the row id is not read.
                    setting.setId(cursor.getString(1));
                    setting.setValue(cursor.getString(2));
                    setting.setApplyFor(cursor.getString(3));
                    settings.add(setting);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // An empty table is seeded with the defaults and read again, and the second pass reads
            // the five default rows just added. initDefaultSetting and the nested call each reopen
            // and close the connection themselves, so the outer finally finds it closed.
            if (settings.size() == 0) {
                initDefaultSetting(true);
                settings = getListSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return settings;
    }

    /**
     * Update setting item
     * 
     * @param settingId
     * @param value
     * @param applyFor
     */
    public synchronized void updateSetting(String settingId, String value, String applyFor) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TABLE_SETTING_KEY_SETTING_ID, settingId);
            values.put(TABLE_SETTING_KEY_VALUE, value);
            values.put(TABLE_SETTING_KEY_APPLY_FOR, applyFor);

            // Matches by SettingId; when no row has it, nothing changes and no row is added, so
            // the setting must already exist, as it does once getListSettings has seeded the
            // defaults.
            db.update(TABLE_SETTING, values, TABLE_SETTING_KEY_SETTING_ID + " = ?",
                    new String[] { String.valueOf(settingId) });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Init default setting
     * @param isApplyAll
     */
    public synchronized void initDefaultSetting(boolean isApplyAll) {
        try {
            if (db == null || !db.isOpen())
                db = getWritableDatabase();

            // With true, every setting row is removed before the defaults are written, so all
            // stored values are replaced.
            if (isApplyAll) {
                db.delete(TABLE_SETTING, null, null);
            } else {
                String condition = TABLE_SETTING_KEY_APPLY_FOR + "=" + (null);
                db.delete(TABLE_SETTING, condition, null);
            }
            // apply settings
            addNewSetting(Global.SETTING_NOTIFICATION, "1", null);
            addNewSetting(Global.SETTING_SOUND, "1", null);
            addNewSetting(Global.SETTING_VIBRATE, "1", null);
            addNewSetting(Global.SETTING_SHOW_CONTENT, "1", null);
            // The background setting starts with no value.
            addNewSetting(Global.SETTING_BACKGROUND_CHAT, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }
}
