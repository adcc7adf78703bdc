/*
 * Stores movements in SQLite, each with an id, a stamp with its offset, its instant in
 * milliseconds and a strength from 0 to 5. A one-row undo table names the movement whose change
 * can be undone. save and remove change a movement and its undo entry in one transaction, and all
 * lists movements newest first. merge compares an imported list with the stored one and inserts
 * only new ids when asked. A single static worker thread is provided for running these calls in
 * order.
 */
package com.zendanor.standarddelivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Stamps keep their offset as text; millis holds the instant used for ordering.
final class MovementDatabase extends SQLiteOpenHelper{
    /**
     * Shared by every instance; tasks submitted to it run one at a time in submission order.
     */
    static final ExecutorService WORK=Executors.newSingleThreadExecutor();
    /**
     * Version 1; a database at any other version fails to open, through onUpgrade or the default
     * downgrade.
     */
    MovementDatabase(Context context){super(context,"movements.db",null,1);}
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE movements(id TEXT PRIMARY KEY, stamp TEXT NOT NULL, "+
                "millis INTEGER NOT NULL, strength INTEGER NOT NULL CHECK(strength BETWEEN 0 AND 5))");
        // Holds at most one id, since save clears it before inserting.
        db.execSQL("CREATE TABLE undo(id TEXT PRIMARY KEY)");
    }
    @Override public void onUpgrade(SQLiteDatabase db,int old,int next){
        // Unknown old data is never deleted or copied.
        throw new IllegalStateException("Unknown movement schema");
    }
    List<Movement> all(){
        var result=new ArrayList<Movement>();
        try(Cursor cursor=getReadableDatabase().rawQuery(
                "SELECT id,stamp,strength FROM movements ORDER BY millis DESC,rowid DESC",null)){
            while(cursor.moveToNext())result.add(new Movement(cursor.getString(0),
                    OffsetDateTime.parse(cursor.getString(1)),cursor.getInt(2)));
        }
        return result;
    }
    String undoId(){
        try(Cursor cursor=getReadableDatabase().rawQuery("SELECT id FROM undo",null)){
            // Null when nothing can be undone.
            return cursor.moveToFirst()?cursor.getString(0):null;
        }
    }
    private static ContentValues values(Movement movement){
        var values=new ContentValues();values.put("id",movement.id);
        values.put("stamp",movement.time.toString());
        // Stamps with different offsets but the same instant share millis, so ordering follows
        // real time.
        values.put("millis",movement.time.toInstant().toEpochMilli());
        values.put("strength",movement.strength);return values;
    }
    // Replacement and its undo identity commit together; readers never see the middle.
    void save(Movement movement,boolean replaceLastUndo){
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try{
            // An update that touches no row means a new id; insertOrThrow then either inserts or
            // throws, and a throw rolls back the whole transaction.
            if(db.update("movements",values(movement),"id=?",new String[]{movement.id})==0)
                db.insertOrThrow("movements",null,values(movement));
            if(replaceLastUndo){db.delete("undo",null,null);
                db.execSQL("INSERT INTO undo VALUES(?)",new Object[]{movement.id});}
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    void remove(String id){
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        // Removing the undo target also clears the undo entry, so undo never names a missing
        // movement.
        try{db.delete("movements","id=?",new String[]{id});db.delete("undo","id=?",new String[]{id});
            db.setTransactionSuccessful();}finally{db.endTransaction();}
    }
    RecordingDatabase.MergeSummary merge(List<Movement> incoming,boolean apply){
        var summary=new RecordingDatabase.MergeSummary();
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        // putIfAbsent also adds each incoming movement, so an id repeated later in the same import
        // is compared with its first copy and never inserted twice.
        try{Map<String,Movement> mine=new HashMap<>();for(Movement movement:all())mine.put(movement.id,movement);
            // A matching id counts as a duplicate only if time (including offset) and strength are
            // equal; any other match is a conflict and the stored row is left unchanged.
            for(Movement movement:incoming){Movement old=mine.putIfAbsent(movement.id,movement);
                // With apply false nothing is written, and the summary is a preview of the same
                // counts.
                if(old==null){if(apply)db.insertOrThrow("movements",null,values(movement));summary.added++;}
                else if(old.time.equals(movement.time)&&old.strength==movement.strength)summary.duplicates++;
                else summary.conflicts++;}
            db.setTransactionSuccessful();}finally{db.endTransaction();}
        return summary;
    }
}
