/*
 * Keeps the game's word pairs and play sessions in one SQLite database, opened as a process-wide
 * singleton through getInstance. Word pairs arrive from a seed asset when the database is first
 * created, from local adds, and from server rows. They leave through the unpushed and
 * pending-verification queries, and a sync caller closes each batch with markPushed or
 * markVerifyPushed. Server removals do not delete rows: rejected_at acts as a tombstone that the
 * pair read paths filter out and that stops addPair from recreating the pair. Most pair writes
 * bump a shared revision counter and call the registered listeners, and each session edit clears
 * pushed_at so the session is queued for pushing again.
 */
package vn.norbenor.vgame

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The helper opens on the application context so the singleton does not hold an Activity. The same
 * context is kept in appContext for reading the seed asset.
 */
class WordPairRepository(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DB_NAME, null, DB_VERSION
) {

    private val appContext: Context = context.applicationContext

    /**
     * One row of sessions as read back. playersJson and remoteId default to null, and
     * getRecentSessions leaves remoteId at that default because it does not select the column.
     */
    data class SessionRecord(
        val id: Long,
        val roomId: String?,
        val keyword: String?,
        val pairWord: String?,
        val playersJson: String? = null,
        val createdAt: Long,
        val remoteId: Long? = null
    )

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        /**
         * Write-ahead logging lets readableDatabase reads go on while a write is in progress. It
         * is enabled in onConfigure, which runs before the database is used.
         */
        db.enableWriteAheadLogging()
    }

    /**
     * Creates only the first schema. Here word_pairs lacks remote_id, updated_at, pushed_at,
     * rejected_at, source, verified_at and verify_pushed_at, and sessions lacks players_json.
     * SQLiteOpenHelper calls onOpen right afterwards, and onOpen adds those columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE word_pairs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                spy_word TEXT NOT NULL,
                civilian_word TEXT NOT NULL,
                note TEXT,
                created_at INTEGER NOT NULL,
                UNIQUE(spy_word, civilian_word)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_word_pairs_spy_word ON word_pairs(spy_word)")
        db.execSQL("CREATE INDEX idx_word_pairs_civilian_word ON word_pairs(civilian_word)")
        db.execSQL(
            """
            CREATE TABLE sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                room_id TEXT,
                keyword TEXT,
                pair_word TEXT,
                created_at INTEGER NOT NULL,
                pushed_at INTEGER,
                remote_id INTEGER
            )
            """.trimIndent()
        )
        // Seed rows get only created_at. When onOpen then adds updated_at with default 0, the
        // backfill copies created_at into it, so seeded rows end up with updated_at equal to
        // created_at.
        seedFromAssets(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only versions below 5 need work. The same migration also runs from onOpen on every open,
        // so each of its steps has to be idempotent.
        if (oldVersion < 5) migrateWordPairsIfNeeded(db)
    }

    /**
     * Đảm bảo bảng `word_pairs` có đủ các cột bổ sung (remote_id, updated_at, pushed_at,
     * rejected_at, source, verified_at, verify_pushed_at) và các index. Chạy khi upgrade
     * DB_VERSION, và cũng chạy trong onOpen.
     */
    private fun migrateWordPairsIfNeeded(db: SQLiteDatabase) {
        val cols = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(word_pairs)", null).use { c ->
            val nameIdx = c.getColumnIndex("name")
            while (c.moveToNext()) cols.add(c.getString(nameIdx))
        }
        if (cols.isEmpty()) return // bảng chưa tồn tại — onCreate đã xử lý
        if ("remote_id" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN remote_id INTEGER")
        if ("updated_at" !in cols) {
            // SQLite allows ADD COLUMN with NOT NULL only when the default is non-null, so
            // existing rows first get 0 and are then backfilled. A row created at 1000 ends with
            // updated_at 1000.
            db.execSQL("ALTER TABLE word_pairs ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0")
            db.execSQL("UPDATE word_pairs SET updated_at = created_at WHERE updated_at = 0")
        }
        if ("pushed_at" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN pushed_at INTEGER")
        if ("rejected_at" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN rejected_at INTEGER")
        if ("source" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN source TEXT")
        if ("verified_at" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN verified_at INTEGER")
        if ("verify_pushed_at" !in cols) db.execSQL("ALTER TABLE word_pairs ADD COLUMN verify_pushed_at INTEGER")
        // The partial unique index allows at most one row per server id and leaves rows without a
        // remote_id out of the index. upsertFromServer looks rows up by remote_id, and those
        // lookups use this index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_word_pairs_remote_id ON word_pairs(remote_id) WHERE remote_id IS NOT NULL")
        // IF NOT EXISTS lets these statements run again on every open, even though onCreate
        // already built the two text indexes.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_word_pairs_spy_word ON word_pairs(spy_word)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_word_pairs_civilian_word ON word_pairs(civilian_word)")
    }

    /**
     * Runs after onCreate or onUpgrade each time the database opens, and brings both tables to the
     * current column set.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        migrateWordPairsIfNeeded(db)
        // sessions: tạo lại nếu thiếu cột bắt buộc, nếu không thì bổ sung các cột mới.
        val cols = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(sessions)", null).use { c ->
            val nameIdx = c.getColumnIndex("name")
            while (c.moveToNext()) cols.add(c.getString(nameIdx))
        }
        val required = setOf("room_id", "keyword", "pair_word", "created_at")
        // If sessions exists but lacks a required column, the table is dropped and rebuilt, which
        // discards every stored session. An empty column set means the table is absent, and then
        // neither branch runs.
        if (cols.isNotEmpty() && !cols.containsAll(required)) {
            db.execSQL("DROP TABLE IF EXISTS sessions")
            db.execSQL(
                """
                CREATE TABLE sessions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    room_id TEXT,
                    keyword TEXT,
                    pair_word TEXT,
                    players_json TEXT,
                    created_at INTEGER NOT NULL,
                    pushed_at INTEGER,
                    remote_id INTEGER
                )
                """.trimIndent()
            )
        } else if (cols.isNotEmpty()) {
            // Later columns are appended one at a time. A sessions table built by onCreate gets
            // players_json here, and saveSession and the other session writes need that column.
            if ("pushed_at" !in cols) db.execSQL("ALTER TABLE sessions ADD COLUMN pushed_at INTEGER")
            if ("remote_id" !in cols) db.execSQL("ALTER TABLE sessions ADD COLUMN remote_id INTEGER")
            if ("players_json" !in cols) db.execSQL("ALTER TABLE sessions ADD COLUMN players_json TEXT")
        }
    }

    /**
     * Reads word_pairs_seed.csv line by line and splits each line at the first comma only, so
     * "a,b,c" gives spy "a" and civilian "b,c". Lines with no comma, or with an empty side after
     * trimming, are skipped. Each accepted line takes the next timestamp, so seeds keep file order
     * in created_at: three lines starting at t get t, t+1 and t+2.
     */
    private fun seedFromAssets(db: SQLiteDatabase) {
        var ts = System.currentTimeMillis()
        // Lỗi khi đọc file seed được bỏ qua.
        runCatching {
            appContext.assets.open("word_pairs_seed.csv").bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val parts = line.split(",", limit = 2)
                    if (parts.size == 2) {
                        val spy = parts[0].trim()
                        val civilian = parts[1].trim()
                        if (spy.isNotEmpty() && civilian.isNotEmpty()) {
                            val cv = ContentValues().apply {
                                put("spy_word", spy)
                                put("civilian_word", civilian)
                                put("created_at", ts++)
                            }
                            // CONFLICT_IGNORE turns a repeated exact pair into a no-op instead of
                            // an error. The UNIQUE check compares text exactly, so "Cat,Dog" and
                            // "cat,dog" are both inserted.
                            db.insertWithOnConflict("word_pairs", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
                        }
                    }
                }
            }
        }
    }

    fun countPairs(): Int {
        // Counts only rows without a tombstone, the same rows getAllPairs lists.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM word_pairs WHERE rejected_at IS NULL", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun addPair(
        spyWord: String,
        civilianWord: String,
        note: String? = null,
        verifiedAt: Long? = null,
    ): Boolean {
        // Blank input is refused before trimming, so both trimmed words are non-empty.
        if (spyWord.isBlank() || civilianWord.isBlank()) return false
        val spy = spyWord.trim()
        // Both lookups below match the two words case-insensitively and in either order, so
        // "Cat"/"Dog" also finds a stored "dog"/"cat". The first lookup returns false when the
        // matching row carries rejected_at.
        val civ = civilianWord.trim()
        // Tombstone: cặp này đã bị từ chối (rejected_at) → không tạo lại.
        if (readableDatabase.rawQuery(
                "SELECT rejected_at FROM word_pairs " +
                    "WHERE (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) " +
                    "   OR (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) LIMIT 1",
                arrayOf(spy, civ, civ, spy)
            ).use { c -> c.moveToFirst() && !c.isNull(0) }
        ) return false

        // Dedupe — coi (spy,civ) và (civ,spy) là cùng 1 cặp
        val existingId = readableDatabase.rawQuery(
            "SELECT id FROM word_pairs " +
                "WHERE (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) " +
                "   OR (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) " +
                "LIMIT 1",
            arrayOf(spy, civ, civ, spy)
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        // An existing pair is not inserted again. Its verified_at is refreshed to verifiedAt or
        // now, which can put it back into getPendingVerifications, and listeners are notified even
        // though the method returns false.
        if (existingId != null) {
            val cv = ContentValues().apply { put("verified_at", verifiedAt ?: System.currentTimeMillis()) }
            writableDatabase.update("word_pairs", cv, "id=?", arrayOf(existingId.toString()))
            pairsChanged()
            return false
        }

        val cv = ContentValues().apply {
            put("spy_word", spy)
            put("civilian_word", civ)
            put("note", note)
            // created_at, and updated_at with it, take verifiedAt when given, so the row dates from
            // its verification time.
            put("created_at", verifiedAt ?: System.currentTimeMillis())
            // getAsLong reads back the value put one line above, so a fresh row's updated_at
            // always equals its created_at.
            put("updated_at", getAsLong("created_at"))
            if (verifiedAt != null) put("verified_at", verifiedAt)
        }
        // CONFLICT_IGNORE returns -1 instead of throwing if UNIQUE(spy_word, civilian_word) trips.
        // Only a real insert notifies listeners and returns true.
        val id = writableDatabase.insertWithOnConflict(
            "word_pairs", null, cv, SQLiteDatabase.CONFLICT_IGNORE
        )
        if (id != -1L) pairsChanged()
        return id != -1L
    }

    fun deletePair(id: Long) {
        // Removes the row outright rather than setting rejected_at, so a later addPair of the same
        // words succeeds. Listeners fire only when a row was actually deleted.
        if (writableDatabase.delete("word_pairs", "id=?", arrayOf(id.toString())) > 0) pairsChanged()
    }

    /** Các local row chưa đẩy (pushed_at), chưa có remote_id và chưa bị tombstone. */
    fun getUnpushedPairs(limit: Int = 200): List<WordPair> = buildList {
        // Rows written by upsertFromServer carry remote_id, and markPushed later sets pushed_at,
        // so this returns only local rows that have not been marked. Results are oldest first, at
        // most limit rows.
        readableDatabase.query(
            "word_pairs",
            arrayOf("id", "spy_word", "civilian_word", "created_at", "note", "remote_id", "updated_at", "pushed_at", "rejected_at", "source", "verified_at"),
            "pushed_at IS NULL AND remote_id IS NULL AND rejected_at IS NULL", null, null, null,
            "created_at ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                // The ninth WordPair argument is passed false here, while getAllPairs derives it
                // from rejected_at. The selection already excludes rejected rows.
                add(
                    WordPair(
                        c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        if (c.isNull(4)) null else c.getString(4),
                        if (c.isNull(5)) null else c.getLong(5),
                        c.getLong(6),
                        if (c.isNull(7)) null else c.getLong(7),
                        false,
                        if (c.isNull(8)) null else c.getLong(8),
                        if (c.isNull(9)) null else c.getString(9),
                        if (c.isNull(10)) null else c.getLong(10),
                    )
                )
            }
        }
    }

    fun markPushed(ids: List<Long>, pushedAt: Long = System.currentTimeMillis()) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        // Every id gets the same pushed_at inside one transaction, so the batch is marked as a
        // whole or not at all. Ids that match no row change nothing.
        db.beginTransaction()
        try {
            val cv = ContentValues().apply { put("pushed_at", pushedAt) }
            for (id in ids) db.update("word_pairs", cv, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Listeners are notified after the transaction has ended, so a listener that reads the
        // table sees the new pushed_at values.
        pairsChanged()
    }

    // --- Verification push ---

    /** Các cặp đã được xác minh cục bộ nhưng chưa đẩy xác thực (verify_pushed_at
     *  chưa có hoặc cũ hơn verified_at hiện tại). */
    fun getPendingVerifications(limit: Int = 200): List<WordPair> = buildList {
        // A pair verified again after its last push is pending: verified_at 200 with
        // verify_pushed_at 150 is returned, while verified_at 150 with verify_pushed_at 200 is
        // not. The oldest verification comes first.
        readableDatabase.query(
            "word_pairs",
            arrayOf("id", "spy_word", "civilian_word", "created_at", "note", "remote_id", "updated_at", "pushed_at", "rejected_at", "source"),
            "rejected_at IS NULL AND verified_at IS NOT NULL AND (verify_pushed_at IS NULL OR verify_pushed_at < verified_at)",
            null, null, null, "verified_at ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                // Only ten columns are selected, so verified_at is not passed to WordPair here.
                add(
                    WordPair(
                        c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        if (c.isNull(4)) null else c.getString(4),
                        if (c.isNull(5)) null else c.getLong(5),
                        c.getLong(6),
                        if (c.isNull(7)) null else c.getLong(7),
                        false,
                        if (c.isNull(8)) null else c.getLong(8),
                        if (c.isNull(9)) null else c.getString(9),
                    )
                )
            }
        }
    }

    fun markVerifyPushed(ids: List<Long>, at: Long = System.currentTimeMillis()) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Unlike markPushed, this does not call pairsChanged, so pairsRevision and the
            // listeners stay unchanged when verifications are pushed.
            val cv = ContentValues().apply { put("verify_pushed_at", at) }
            for (id in ids) db.update("word_pairs", cv, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Áp dụng 1 row từ server.
     * - removed=true → soft delete (rejected_at = now), không xoá hẳn.
     * - removed=false → upsert vào bảng cục bộ. Dedupe theo (spy,civ) bất kể thứ tự.
     * verifiedAt: nếu có thì ghi vào verified_at.
     */
    fun upsertFromServer(
        remoteId: Long,
        spyWord: String,
        civilianWord: String,
        note: String?,
        updatedAt: Long,
        removed: Boolean = false,
        source: String? = null,
        verifiedAt: Long? = null,
    ) {
        val db = writableDatabase
        val spy = spyWord.trim()
        val civ = civilianWord.trim()
        // Resolution order: a row already holding remoteId wins, then any row with the same two
        // words in either order and any case, and only then a new insert. A removal applies only
        // to a row found by remoteId.
        val existingByRemoteId = db.rawQuery(
            "SELECT id FROM word_pairs WHERE remote_id=? LIMIT 1",
            arrayOf(remoteId.toString())
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

        // A server removal sets a tombstone instead of deleting. The row stays, so addPair refuses
        // to recreate it and the rejected_at filters hide it. rejected_at is local time, while
        // updated_at is the server's.
        if (removed) {
            if (existingByRemoteId == null) return
            val now = System.currentTimeMillis()
            val cv = ContentValues().apply {
                put("rejected_at", now)
                put("updated_at", updatedAt)
            }
            db.update("word_pairs", cv, "id=?", arrayOf(existingByRemoteId.toString()))
            pairsChanged()
            return
        }

        if (existingByRemoteId != null) {
            val cv = ContentValues().apply {
                put("spy_word", spy)
                put("civilian_word", civ)
                put("note", note)
                put("updated_at", updatedAt)
                put("source", source)
                if (verifiedAt != null) put("verified_at", verifiedAt)
                putNull("rejected_at")
            }
            // With CONFLICT_IGNORE the update returns 0 when the new text would duplicate another
            // row's exact spy_word and civilian_word. For example, remote row 7 is renamed to
            // "a"/"b" while local row 3 already holds "a"/"b".
            val updated = db.updateWithOnConflict(
                "word_pairs", cv, "id=?", arrayOf(existingByRemoteId.toString()),
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // In that case the old words stay. Only note, timestamps, verification and the cleared
            // tombstone are written, and pushed_at is set to updatedAt.
            if (updated == 0) {
                val metadata = ContentValues().apply {
                    put("note", note)
                    put("updated_at", updatedAt)
                    put("pushed_at", updatedAt)
                    if (verifiedAt != null) put("verified_at", verifiedAt)
                    putNull("rejected_at")
                }
                db.update("word_pairs", metadata, "id=?", arrayOf(existingByRemoteId.toString()))
            }
            pairsChanged()
            return
        }

        // Có thể đã có row khác trùng text
        val existingByText = db.rawQuery(
            "SELECT id FROM word_pairs " +
                "WHERE (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) " +
                "   OR (spy_word=? COLLATE NOCASE AND civilian_word=? COLLATE NOCASE) " +
                "LIMIT 1",
            arrayOf(spy, civ, civ, spy)
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        // A matching local row is adopted: it takes remoteId and pushed_at, so getUnpushedPairs
        // stops returning it, and any tombstone on it is cleared.
        if (existingByText != null) {
            val cv = ContentValues().apply {
                put("spy_word", spy)
                put("civilian_word", civ)
                put("note", note)
                put("remote_id", remoteId)
                put("updated_at", updatedAt)
                put("pushed_at", updatedAt)
                if (verifiedAt != null) put("verified_at", verifiedAt)
                putNull("rejected_at")
            }
            // If rewriting the row to the server's casing or word order would collide, the
            // fallback keeps the local text and does not store remoteId. A later call with the
            // same remoteId then reaches this text-match branch again.
            val updated = db.updateWithOnConflict(
                "word_pairs", cv, "id=?", arrayOf(existingByText.toString()),
                SQLiteDatabase.CONFLICT_IGNORE
            )
            if (updated == 0) {
                val metadata = ContentValues().apply {
                    put("updated_at", updatedAt)
                    put("pushed_at", updatedAt)
                    if (verifiedAt != null) put("verified_at", verifiedAt)
                    putNull("rejected_at")
                }
                db.update("word_pairs", metadata, "id=?", arrayOf(existingByText.toString()))
            }
            pairsChanged()
            return
        }
        // Nothing matched, so a row is inserted with created_at and pushed_at taken from
        // updatedAt; it counts as already synced and never appears in getUnpushedPairs.
        val cv = ContentValues().apply {
            put("spy_word", spy)
            put("civilian_word", civ)
            put("note", note)
            put("created_at", updatedAt)
            put("updated_at", updatedAt)
            put("remote_id", remoteId)
            put("pushed_at", updatedAt)
            put("source", source)
            if (verifiedAt != null) put("verified_at", verifiedAt)
        }
        db.insertWithOnConflict("word_pairs", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        // An ignored insert conflict leaves the table unchanged, but listeners still fire.
        pairsChanged()
    }

    /**
     * Lists every non-rejected pair, or only those where either word contains filter. Rows are
     * ordered newest first by verified_at, falling back to updated_at and then created_at.
     */
    fun getAllPairs(filter: String? = null): List<WordPair> {
        val out = mutableListOf<WordPair>()
        val selection: String
        val args: Array<String>?
        if (filter.isNullOrBlank()) {
            selection = "rejected_at IS NULL"
            args = null
        } else {
            // The filter sits between % wildcards, so any % or _ inside it also acts as a
            // wildcard. SQLite's default LIKE ignores case only for ASCII letters.
            val like = "%$filter%"
            selection = "rejected_at IS NULL AND (spy_word LIKE ? OR civilian_word LIKE ?)"
            args = arrayOf(like, like)
        }
        readableDatabase.query(
            "word_pairs",
            arrayOf("id", "spy_word", "civilian_word", "created_at", "note", "remote_id", "updated_at", "pushed_at", "rejected_at", "source", "verified_at"),
            selection, args, null, null, "COALESCE(verified_at, updated_at, created_at) DESC"
        ).use { c ->
            while (c.moveToNext()) {
                // Here the ninth argument is true when rejected_at is set, though the selection
                // only returns rows where it is null.
                out.add(
                    WordPair(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getLong(3),
                        if (c.isNull(4)) null else c.getString(4),
                        if (c.isNull(5)) null else c.getLong(5),
                        c.getLong(6),
                        if (c.isNull(7)) null else c.getLong(7),
                        !c.isNull(8),
                        if (c.isNull(8)) null else c.getLong(8),
                        if (c.isNull(9)) null else c.getString(9),
                        if (c.isNull(10)) null else c.getLong(10),
                    )
                )
            }
        }
        return out
    }

    fun suggestFor(keyword: String): List<WordSuggestion> {
        if (keyword.isBlank()) return emptyList()
        // A LinkedHashMap keyed by the other word drops repeats and keeps the position of the
        // first, newest occurrence. For "cat", rows dog/cat and then cat/dog give a single "dog"
        // entry. Matching uses plain =, so it is exact and case-sensitive, unlike the NOCASE
        // checks in addPair.
        val out = linkedMapOf<String, WordSuggestion>()
        // Bỏ qua các cặp có source = 'ADMIN'.
        readableDatabase.rawQuery(
            "SELECT spy_word, civilian_word FROM word_pairs WHERE " +
                "(spy_word=? OR civilian_word=?) AND rejected_at IS NULL AND " +
                "(source IS NULL OR source != 'ADMIN') " +
                "ORDER BY COALESCE(verified_at, updated_at, created_at) DESC",
            arrayOf(keyword, keyword)
        ).use { c ->
            while (c.moveToNext()) {
                val a = c.getString(0); val b = c.getString(1)
                // When the keyword is the spy word, the civilian word is suggested; otherwise the
                // spy word is. A pair whose two words both equal keyword suggests the keyword
                // itself.
                val other = if (a == keyword) b else a
                out[other] = WordSuggestion(other)
            }
        }
        return out.values.toList()
    }

    /** Các cặp trong DB cục bộ chứa CHÍNH XÁC từ này và đã được xác minh. */
    fun verifiedPairsFor(keyword: String, limit: Int = 50): List<WordPair> =
        exactPairsFor(keyword, "verified_at IS NOT NULL", "verified_at DESC, id DESC", limit)

    /** All non-rejected local pairs containing exactly this word, newest
     *  (verified/updated/created) first. */
    fun standardPairsFor(keyword: String, limit: Int = 100): List<WordPair> =
        exactPairsFor(keyword, "1=1", "COALESCE(verified_at, updated_at, created_at) DESC", limit)

    private fun exactPairsFor(
        keyword: String,
        extraWhere: String,
        orderBy: String,
        limit: Int,
    ): List<WordPair> {
        // extraWhere and orderBy are pasted into the SQL text rather than bound, so they must be
        // fixed fragments; both callers above pass constants. Either word must equal keyword
        // exactly and case-sensitively, and limit is bound as the last argument.
        if (keyword.isBlank()) return emptyList()
        val out = mutableListOf<WordPair>()
        readableDatabase.rawQuery(
            "SELECT id, spy_word, civilian_word, created_at, note, remote_id, updated_at, pushed_at, rejected_at, source, verified_at " +
                "FROM word_pairs WHERE (spy_word=? OR civilian_word=?) AND rejected_at IS NULL AND $extraWhere " +
                "ORDER BY $orderBy LIMIT ?",
            arrayOf(keyword, keyword, limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    WordPair(
                        c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        if (c.isNull(4)) null else c.getString(4),
                        if (c.isNull(5)) null else c.getLong(5),
                        c.getLong(6),
                        if (c.isNull(7)) null else c.getLong(7),
                        !c.isNull(8),
                        if (c.isNull(8)) null else c.getLong(8),
                        if (c.isNull(9)) null else c.getString(9),
                        if (c.isNull(10)) null else c.getLong(10),
                    )
                )
            }
        }
        return out
    }

    /** Local DB-only fuzzy lookup. */
    fun fuzzySuggestFor(keyword: String, limit: Int = 30): List<WordPair> {
        // A row matches when either word contains keyword, or when keyword contains a stored word
        // of at least two characters. So "cats" can find "cat", but one-letter words never match
        // that way.
        if (keyword.isBlank()) return emptyList()
        val out = mutableListOf<WordPair>()
        val like = "%$keyword%"
        val startsWith = "$keyword%"
        // Ranking: 0 for an exact word, 1 for a word starting with keyword, 2 for a word
        // containing it, and 3 for rows found only because keyword contains the stored word. Ties
        // go to the smaller length gap, then to the newest row. For "cat", a rank-1 "cats" (gap 1)
        // sorts before "catalog" (gap 4) unless their other words are closer in length. The
        // arguments are positional and must follow the order of the thirteen ? marks.
        readableDatabase.rawQuery(
            """
            SELECT id, spy_word, civilian_word, created_at, note, remote_id, updated_at, pushed_at, rejected_at, source FROM word_pairs
            WHERE rejected_at IS NULL
              AND (spy_word LIKE ? COLLATE NOCASE
               OR civilian_word LIKE ? COLLATE NOCASE
               OR (LENGTH(spy_word) >= 2 AND ? LIKE ('%' || spy_word || '%') COLLATE NOCASE)
               OR (LENGTH(civilian_word) >= 2 AND ? LIKE ('%' || civilian_word || '%') COLLATE NOCASE))
            ORDER BY
              CASE
                WHEN spy_word = ? COLLATE NOCASE OR civilian_word = ? COLLATE NOCASE THEN 0
                WHEN spy_word LIKE ? COLLATE NOCASE OR civilian_word LIKE ? COLLATE NOCASE THEN 1
                WHEN spy_word LIKE ? COLLATE NOCASE OR civilian_word LIKE ? COLLATE NOCASE THEN 2
                ELSE 3
              END ASC,
              MIN(ABS(LENGTH(spy_word) - LENGTH(?)), ABS(LENGTH(civilian_word) - LENGTH(?))) ASC,
              COALESCE(verified_at, updated_at, created_at) DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                like, like, keyword, keyword,
                keyword, keyword, startsWith, startsWith,
                like, like,
                keyword, keyword, limit.toString()
            )
        ).use { c ->
            while (c.moveToNext()) {
                // verified_at is used by ORDER BY but not selected, so WordPair gets eleven values
                // here.
                out.add(
                    WordPair(
                        c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        if (c.isNull(4)) null else c.getString(4),
                        if (c.isNull(5)) null else c.getLong(5),
                        c.getLong(6),
                        if (c.isNull(7)) null else c.getLong(7),
                        !c.isNull(8),
                        if (c.isNull(8)) null else c.getLong(8),
                        if (c.isNull(9)) null else c.getString(9)
                    )
                )
            }
        }
        return out
    }

    fun saveSession(roomId: String?, keyword: String?, pairWord: String?, playersJson: String? = null) {
        // The session is stored in one insert with pushed_at null, so getUnpushedSessions will
        // return it. The insert result is dropped, so a failed insert goes unreported.
        val cv = ContentValues().apply {
            put("room_id", roomId)
            put("keyword", keyword)
            put("pair_word", pairWord)
            put("players_json", playersJson)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert("sessions", null, cv)
    }

    fun startSession(roomId: String?, keyword: String?, playersJson: String? = null): Long {
        // Returns the new row id, or -1 if the insert failed; finishSession and the update methods
        // take that id. pair_word starts as null.
        val cv = ContentValues().apply {
            put("room_id", roomId)
            put("keyword", keyword)
            putNull("pair_word")
            put("players_json", playersJson)
            put("created_at", System.currentTimeMillis())
        }
        return writableDatabase.insert("sessions", null, cv)
    }

    fun finishSession(id: Long, pairWord: String?) {
        val cv = ContentValues().apply {
            put("pair_word", pairWord)
            // Clearing pushed_at re-queues the session, so the next push resends it together with
            // any stored remote_id. The two update methods below do the same.
            putNull("pushed_at")
        }
        writableDatabase.update("sessions", cv, "id=?", arrayOf(id.toString()))
    }

    fun updateSessionPlayers(id: Long, playersJson: String?) {
        val cv = ContentValues().apply {
            put("players_json", playersJson)
            putNull("pushed_at")
        }
        writableDatabase.update("sessions", cv, "id=?", arrayOf(id.toString()))
    }

    fun updateSessionKeyword(id: Long, keyword: String) {
        val cv = ContentValues().apply {
            put("keyword", keyword)
            putNull("pushed_at")
        }
        writableDatabase.update("sessions", cv, "id=?", arrayOf(id.toString()))
    }

    /**
     * Returns null when no session has this id.
     */
    fun sessionCreatedAt(id: Long): Long? {
        readableDatabase.rawQuery(
            "SELECT created_at FROM sessions WHERE id=?", arrayOf(id.toString())
        ).use { c -> return if (c.moveToFirst()) c.getLong(0) else null }
    }

    fun countSessions(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM sessions", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun getRecentSessions(limit: Int = 100): List<SessionRecord> {
        val out = mutableListOf<SessionRecord>()
        // Newest first. remote_id is not selected, so every record keeps the null default for
        // remoteId.
        readableDatabase.query(
            "sessions",
            arrayOf("id", "room_id", "keyword", "pair_word", "players_json", "created_at"),
            null, null, null, null, "created_at DESC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                out.add(SessionRecord(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5)))
            }
        }
        return out
    }

    fun getUnpushedSessions(limit: Int = 20): List<SessionRecord> {
        val out = mutableListOf<SessionRecord>()
        // Oldest first, at most limit rows. remote_id is read so that a session re-queued after an
        // edit still carries the server id stored by markSessionsRemoteIds.
        readableDatabase.query(
            "sessions",
            arrayOf("id", "room_id", "keyword", "pair_word", "players_json", "created_at", "remote_id"),
            "pushed_at IS NULL", null, null, null, "created_at ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    SessionRecord(
                        id = c.getLong(0),
                        roomId = c.getString(1),
                        keyword = c.getString(2),
                        pairWord = c.getString(3),
                        playersJson = c.getString(4),
                        createdAt = c.getLong(5),
                        remoteId = if (c.isNull(6)) null else c.getLong(6),
                    )
                )
            }
        }
        return out
    }

    fun markSessionsPushed(ids: List<Long>) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // One timestamp covers the whole batch, written inside a single transaction.
            val now = System.currentTimeMillis()
            for (id in ids) {
                db.execSQL("UPDATE sessions SET pushed_at=? WHERE id=?", arrayOf(now, id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun markSessionsRemoteIds(idToRemoteId: Map<Long, Long>) {
        if (idToRemoteId.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Stores the server id and the push time for each local id in one transaction. A later
            // edit clears only pushed_at, so the remote_id survives for the next push.
            val now = System.currentTimeMillis()
            for ((localId, remoteId) in idToRemoteId) {
                db.execSQL(
                    "UPDATE sessions SET pushed_at=?, remote_id=? WHERE id=?",
                    arrayOf(now, remoteId, localId)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteSession(id: Long) {
        writableDatabase.delete("sessions", "id=?", arrayOf(id.toString()))
    }

    fun deleteAllSessions() {
        // Removes every session; word pairs are left as they are.
        writableDatabase.delete("sessions", null, null)
    }

    companion object {
        private const val DB_NAME = "vgame.db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade, which only acts for old
         * versions below 5.
         */
        private const val DB_VERSION = 5

        @Volatile private var instance: WordPairRepository? = null

        /** Single-thread executor cho các DB op nền. */
        val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /** Tăng mỗi lần word_pairs thay đổi (thêm/xoá/đẩy/pull). */
        private val revision = AtomicLong(0)
        /**
         * A caller can compare this value with one it saved earlier to see whether word pairs have
         * changed since.
         */
        val pairsRevision: Long get() = revision.get()
        /**
         * CopyOnWriteArrayList lets a listener be added while pairsChanged is iterating, without a
         * ConcurrentModificationException.
         */
        private val pairListeners = CopyOnWriteArrayList<() -> Unit>()
        fun addPairsChangedListener(listener: () -> Unit) { pairListeners.add(listener) }
        /**
         * Listeners run synchronously on the writing thread, after the counter is bumped, so a
         * listener that reads pairsRevision sees the new value.
         */
        private fun pairsChanged() {
            revision.incrementAndGet()
            pairListeners.forEach { it() }
        }

        fun getInstance(context: Context): WordPairRepository {
            // Double-checked locking: the unsynchronized read returns an existing instance
            // quickly, and the second check inside the lock keeps two threads from each building
            // one.
            return instance ?: synchronized(this) {
                instance ?: WordPairRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
