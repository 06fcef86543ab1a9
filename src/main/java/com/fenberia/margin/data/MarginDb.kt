/*
 * Declares the Room database over the books and sessions tables, using Converters for column
 * types, and builds it from the file margin.db; callers reach every query through dao().
 */
package com.fenberia.margin.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Changing either entity's columns needs a higher version, since Room checks the stored schema
 * against it when opening.
 */
@Database(
    entities = [
        Book::class,
        Session::class,
    ],
    version = 1,
)
@TypeConverters(Converters::class)
abstract class MarginDb : RoomDatabase() {
    abstract fun dao(): MarginDao
    companion object {
        /**
         * Each call builds a separate database object over the same file.
         */
        fun create(context: Context): MarginDb =
            Room.databaseBuilder(context, MarginDb::class.java, "margin.db")
                // A downgrade drops and recreates all tables instead of failing to open.
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
    }
}
