/*
 * Keeps one Room database per process for the cached Message rows; getInstance builds it on first
 * use and returns the same object afterwards, and messageDao reaches the table through it.
 */
package com.android.qwx.qxim.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.android.qwx.qxim.data.model.Message;

/**
 * 本地数据库（消息缓存）
 */
@Database(entities = {Message.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "qxim_database";

    // volatile, so a thread that skips the lock still sees a fully built database.
    private static volatile AppDatabase instance;

    public abstract MessageDao messageDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one database; the application context keeps the singleton from holding a
                // short-lived activity.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
