package com.fenberia.margin.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao interface MarginDao {
    // Live lists exclude tombstones.
    @Query("SELECT * FROM books WHERE deleted = 0 ORDER BY finished ASC, updatedAt DESC") fun books(): Flow<List<Book>>
    /**
     * Unlike books(), there is no deleted filter, so tombstoned rows are returned too.
     */
    @Query("SELECT * FROM books WHERE id = :id") fun book(id: Long): Flow<Book?>
    @Insert suspend fun insert(book: Book): Long
    @Update suspend fun update(book: Book)

    // All rows, tombstones included.
    @Query("SELECT * FROM books") suspend fun allBooks(): List<Book>
    @Query("SELECT * FROM books WHERE id = :id") suspend fun bookNow(id: Long): Book?
    @Query("SELECT * FROM books WHERE syncedAt < updatedAt") suspend fun dirtyBooks(): List<Book>

    // Stamping `syncedAt` with the sent `updatedAt` marks a row clean; a later local edit keeps it dirty.
    @Query("UPDATE books SET syncedAt = :updatedAt WHERE uid = :uid") suspend fun bookSent(uid: String, updatedAt: Long)

    // Counts of live rows not yet sent.
    @Query("SELECT COUNT(*) FROM books WHERE deleted = 0 AND syncedAt < updatedAt") fun unsentBooks(): Flow<Int>
    @Query("SELECT COUNT(*) FROM sessions WHERE deleted = 0 AND syncedAt < updatedAt") fun unsentSessions(): Flow<Int>

    @Query("SELECT * FROM sessions WHERE deleted = 0 ORDER BY at DESC") fun sessions(): Flow<List<Session>>
    @Query("SELECT * FROM sessions") suspend fun allSessions(): List<Session>
    /**
     * Tombstones are included, so soft deletes are sent too.
     */
    @Query("SELECT * FROM sessions WHERE syncedAt < updatedAt") suspend fun dirtySessions(): List<Session>
    /**
     * Sets only the flag; updatedAt is unchanged, so this alone does not make the rows dirty.
     */
    @Query("UPDATE sessions SET deleted = 1 WHERE bookId = :id") suspend fun deleteSessionsOf(id: Long)
    /**
     * IGNORE makes a conflicting insert a no-op that returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insert(session: Session): Long
    // REPLACE overwrites an existing session on conflict.
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertSessions(sessions: List<Session>)

    // Remove all rows outright.
    @Query("DELETE FROM books") suspend fun clearBooks()
    @Query("DELETE FROM sessions") suspend fun clearSessions()
    // Drop tombstoned rows.
    @Query("DELETE FROM books WHERE deleted = 1") suspend fun purgeBooks()
    @Query("DELETE FROM sessions WHERE deleted = 1") suspend fun purgeSessions()

    /**
     * Stamps the row with the updatedAt that was sent; a later local edit keeps it dirty.
     */
    @Query("UPDATE sessions SET syncedAt = :updatedAt WHERE uid = :uid") suspend fun sessionSent(uid: String, updatedAt: Long)
}
