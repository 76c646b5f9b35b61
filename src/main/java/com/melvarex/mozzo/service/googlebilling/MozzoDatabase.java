/*
 * Keeps one process-wide writable SQLite connection for purchased content. init opens it once, and
 * the static helpers then run caller-built SQL text or a query on it. The schema is a single table
 * keyed by content id, with a state and an order id. init must be called before any other method.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Mozzo implementation of the DB support used for purchased content.
 */
public class MozzoDatabase {
	
    private static final String DATABASE_NAME = "mozzoPurchase.db";
    private static final int DATABASE_VERSION = 5;

    /**
     * Static, so every caller shares one helper and one connection; init does nothing on later
     * calls, even with another context.
     */
    private static DatabaseHelper databaseHelper = null;
    private static SQLiteDatabase dbWriter = null;
    
    public static void init(Context context) {
    	if(databaseHelper == null) {
    		databaseHelper = new DatabaseHelper(context);
        	dbWriter = databaseHelper.getWritableDatabase();
    	}
    }
    
    
    public static void createTable(String createCommand) {
    	dbWriter.execSQL(createCommand);
    }
    
    
    public static void insert(String insertCommand) {
    	dbWriter.execSQL(insertCommand);
    }
    
    
    public static void delete(String deleteCommand) {
    	dbWriter.execSQL(deleteCommand);
    }
    
    
    public static void update(String updateSQLCommand){
    	dbWriter.execSQL(updateSQLCommand);
    }
    
    
    public static Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs, 
						    			String groupBy, String having, String orderBy) {
    	
    	Cursor dbCursor=dbWriter.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
    	
    	// Only exactly one matching row counts as found. Zero rows or several rows both close the
    	// cursor and yield null, and the caller owns and must close a returned cursor.
    	boolean dataFound = dbCursor.getCount() == 1;
    	
    	if(!dataFound && dbCursor != null){
    		dbCursor.close();
    	}
    	
    	return dataFound ? dbCursor : null;
    }
    
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create the permanent table
            String createCommand = "CREATE TABLE IF NOT EXISTS MozzoGGLContent " +
            					   "(ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)";
            db.execSQL(createCommand);
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Any version change drops and recreates the table, so stored purchase rows are lost
			// on upgrade.
			String dropCommand = "DROP TABLE IF EXISTS MozzoGGLContent";
			db.execSQL(dropCommand);
			String createCommand = "CREATE TABLE IF NOT EXISTS MozzoGGLContent " +
			   					   "(ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)";
			db.execSQL(createCommand);
		}
    }
}
