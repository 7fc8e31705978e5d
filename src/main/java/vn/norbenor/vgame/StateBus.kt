/*
 * StateBus keeps the single current GameState in memory, merges partial updates into it on the
 * main looper, and hands every new state to registered listeners. Each update can also save
 * keyword and room to SharedPreferences, push live status, and start, update or finish a game
 * session row through the repository's io executor. Word suggestions for the keyword are read off
 * the main thread, cached by keyword plus pairs revision, and applied only if a generation token
 * still matches. Session and cache fields are changed only on the main thread. sessionEpoch lets
 * late session-start results be recognised and discarded.
 */
package vn.norbenor.vgame

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Future

/**
 * Singleton holding the latest game state.
 */
object StateBus {

    /**
     * Volatile so other threads see the latest assignment, while only StateBus can assign it.
     */
    @Volatile
    var state: GameState = GameState()
        private set

    /**
     * Guarded by its own monitor so listeners can be added or removed from any thread.
     */
    private val listeners = mutableListOf<(GameState) -> Unit>()

    private const val PREFS_NAME = "vgame_state"

    /**
     * Set on the first update; until then requestSuggestions returns without doing anything.
     */
    private var repo: WordPairRepository? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Session đang được ghi (room + từ khoá + người chơi xuất phát)
    private var currentSessionId: Long? = null
    /**
     * JSON of the players last written to the active session, compared against new snapshots to
     * detect a player change.
     */
    private var currentSessionPlayersKey: String? = null
    /**
     * True from queuing startSession until its result is handled on the main thread, so a second
     * insert is not queued meanwhile.
     */
    private var sessionStartInFlight = false
    /**
     * Bumped on room change, round end and reset; a start result carrying an older epoch is thrown
     * away.
     */
    private var sessionEpoch = 0L

    /**
     * Only the first 20 players are serialized. With 25 seats, a change to seat 22 leaves the JSON
     * unchanged, so no player update is written.
     */
    private fun playersJson(players: List<PlayerSeat>): String = JSONArray().apply {
        players.take(20).forEach { player ->
            put(JSONObject().put("seat", player.seatNumber).put("name", player.name))
        }
    }.toString()

    /**
     * Each pairs change cancels the pending refresh and schedules it again 100 ms later. A burst
     * of changes less than 100 ms apart therefore triggers one lookup.
     */
    init {
        WordPairRepository.addPairsChangedListener {
            mainHandler.removeCallbacks(refreshSuggestions)
            mainHandler.postDelayed(refreshSuggestions, 100)
        }
    }

    fun addListener(listener: (GameState) -> Unit) {
        synchronized(listeners) { listeners += listener }
    }

    fun removeListener(listener: (GameState) -> Unit) {
        synchronized(listeners) { listeners -= listener }
    }

    /**
     * Listeners run on a copy, outside the lock, so a listener may add or remove listeners during
     * its callback.
     */
    private fun notifyListeners(s: GameState) {
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it(s) }
    }

    // Keyword cache: single entry, invalidated when keyword or revision changes
    private var cachedKeyword: String? = null
    /**
     * cachedKeyword starts null and a cache hit needs a non-null keyword equal to it, so the
     * initial cache never counts as valid.
     */
    private var cachedRevision: Long = -1
    private var cachedSuggestions: List<WordSuggestion> = emptyList()
    private var cachedVerifiedPairs: List<WordPair> = emptyList()
    private var cachedStandardPairs: List<WordPair> = emptyList()
    private var cachedFuzzySuggestions: List<WordPair> = emptyList()

    /**
     * Only a switch between two non-blank ids counts. Joining from no room (null to "A") keeps the
     * keyword; "A" to "B" clears it.
     */
    private fun shouldClearOnKeywordChange(oldRoomId: String?, newRoomId: String?): Boolean =
        !oldRoomId.isNullOrBlank() &&
            !newRoomId.isNullOrBlank() &&
            oldRoomId != newRoomId

    // Keep the active keyword unless the payload explicitly carries a new one.
    private fun resolveKeyword(
        roomChanged: Boolean,
        incoming: String?,
        current: String?
    ): String? =
        when {
            // A non-blank incoming keyword always wins. For example, "B" with keyword "cat" gives
            // "cat", and "B" with a blank keyword gives null.
            !incoming.isNullOrBlank() -> incoming
            roomChanged -> null
            else -> current
        }

    /**
     * Fields other than keyword, roomId, the suggestion lists and updatedAt come from partial
     * exactly as given, not from the previous state.
     */
    fun update(context: Context, partial: GameState) {
        val appContext = context.applicationContext
        // Calls from other threads are reposted with the application context, so the body always
        // runs on the main looper in posting order.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { update(appContext, partial) }
            return
        }
        // The repository is looked up once and reused for later updates and lookups.
        val repository = repo ?: WordPairRepository.getInstance(appContext).also { repo = it }
        val prev = state
        val prevRoomId = prev.roomId
        // A partial without a room keeps the previous room.
        val roomId = partial.roomId ?: prevRoomId
        val roomChanged = shouldClearOnKeywordChange(prevRoomId, roomId)
        val keyword = resolveKeyword(roomChanged, partial.keyword, prev.keyword)
        // Drops the lookup for the old keyword so its result is ignored when it arrives.
        if (roomChanged || keyword != prev.keyword) cancelLookup()
        // Cached lists are reused only for the same keyword at the same revision. Otherwise the
        // lists start empty until requestSuggestions at the end fills them.
        val cacheValid = keyword != null && keyword == cachedKeyword && cachedRevision == WordPairRepository.pairsRevision
        val suggestions = if (cacheValid) cachedSuggestions else emptyList()
        val verifiedPairs = if (cacheValid) cachedVerifiedPairs else emptyList()
        val standardPairs = if (cacheValid) cachedStandardPairs else emptyList()
        val fuzzySuggestions = if (cacheValid) cachedFuzzySuggestions else emptyList()

        val now = System.currentTimeMillis()
        val updated = partial.copy(
            keyword = keyword,
            suggestions = suggestions,
            verifiedPairs = verifiedPairs,
            standardPairs = standardPairs,
            fuzzySuggestions = fuzzySuggestions,
            roomId = roomId,
            updatedAt = now
        )
        // State is replaced before the session work, so callbacks posted from here read the new
        // keyword.
        state = updated
        // The old room's session is abandoned without being finished. The epoch bump makes any
        // pending start for it delete its row.
        if (roomChanged) {
            currentSessionId = null
            currentSessionPlayersKey = null
            sessionStartInFlight = false
            sessionEpoch += 1
        }

        val playersChanged = partial.players != prev.players

        // Chỉ đẩy trạng thái live và mở session khi có keyword hoặc room.
        val hasLiveContent = !keyword.isNullOrBlank() || !roomId.isNullOrBlank()

        // Saving, live status and session writes happen only when keyword, room or players differ;
        // a repeated identical partial only notifies listeners.
        if (keyword != prev.keyword || roomId != prevRoomId || playersChanged) {
            // Lưu trạng thái của host cho Home screen
            saveCached(appContext, updated)
            if (hasLiveContent) {
                // Broadcast live status to leaderboard
                SyncManager.pushLiveStatus(appContext, roomId, keyword, partial.players)
                // Tạo session mới khi host vào room.
                if (currentSessionId == null && !sessionStartInFlight) {
                    sessionStartInFlight = true
                    // Captured so the result handler can tell whether a room change, round end or
                    // reset happened while the insert ran.
                    val startEpoch = sessionEpoch
                    WordPairRepository.ioExecutor.execute {
                        val playersSnapshot = playersJson(partial.players)
                        val result = runCatching { repository.startSession(roomId, keyword, playersSnapshot) }
                        result.exceptionOrNull()?.let { Log.e("StateBus", "Could not start game session", it) }
                        val id = result.getOrNull()
                        // The result is handled on the main thread, where all session fields are
                        // changed.
                        mainHandler.post {
                            sessionStartInFlight = false
                            // Accept the new id only if no room change, round end or reset bumped
                            // the epoch meanwhile and no other session was set; otherwise the row
                            // just created belongs to nothing and is deleted.
                            if (id != null && sessionEpoch == startEpoch && currentSessionId == null) {
                                currentSessionId = id
                                currentSessionPlayersKey = playersSnapshot
                                // A keyword that arrived while the insert ran is written now.
                                val latest = state.keyword
                                // While no session id exists, keyword changes are not written to a
                                // session. Example: the insert starts with "apple", the keyword
                                // becomes "pear" before it returns, and the row is then set to
                                // "pear".
                                if (!latest.isNullOrBlank() && latest != keyword) {
                                    WordPairRepository.ioExecutor.execute { repository.updateSessionKeyword(id, latest) }
                                    SyncManager.scheduleQuickSync(appContext)
                                }
                            } else if (id != null) {
                                // The row created for a superseded start is deleted here.
                                repository.deleteSession(id)
                            }
                        }
                    }
                    // Scheduled when the insert is queued, not when it finishes.
                    SyncManager.scheduleQuickSync(appContext)
                }
            }
            // Keep the active session's keyword and player snapshot up to date.
            if (currentSessionId != null) {
                // A keyword cleared to blank is not written, so the session keeps its last
                // non-blank keyword.
                if (!keyword.isNullOrBlank() && keyword != prev.keyword) {
                    // Copied to a local so the queued task captures a fixed id.
                    val id = currentSessionId
                    if (id != null) {
                        WordPairRepository.ioExecutor.execute { repository.updateSessionKeyword(id, keyword) }
                    }
                    SyncManager.scheduleQuickSync(appContext)
                }
                val playersSnapshot = playersJson(partial.players)
                // Compares serialized JSON, so renames and seat reorders count as changes, but
                // differences after the 20th player do not.
                if (playersSnapshot != currentSessionPlayersKey) {
                    currentSessionPlayersKey = playersSnapshot
                    val id = currentSessionId
                    if (id != null) {
                        WordPairRepository.ioExecutor.execute { repository.updateSessionPlayers(id, playersSnapshot) }
                    }
                    SyncManager.scheduleQuickSync(appContext)
                }
            }
        }
        // Listeners see the merged state first; a round end below notifies again with the flag
        // cleared.
        notifyListeners(updated)

        // A round end with both words known saves the session with the other word and also stores
        // the pair.
        if (partial.endGamePair && partial.hasCompletePair()) {
            val spy = partial.spyWord!!
            val civilian = partial.civilianWord!!

            // Từ còn lại của cặp, khác với từ host đang cầm
            val wrongWord = if (keyword == civilian) spy else civilian

            // Ghi keyword hiện tại, hoặc từ dân thường nếu keyword trống.
            val keywordToSave = keyword?.takeIf { it.isNotBlank() } ?: civilian

            // Session fields are cleared and the epoch bumped before the background work, so the
            // next update opens a fresh session and any pending start deletes its row.
            val sessionToEnd = currentSessionId
            currentSessionId = null
            currentSessionPlayersKey = null
            sessionStartInFlight = false
            sessionEpoch += 1
            WordPairRepository.ioExecutor.execute {
                val now = System.currentTimeMillis()
                // Session và pair là hai thao tác độc lập: lỗi session không
                // chặn việc lưu cặp từ.
                val sessionSaved = runCatching {
                    // An active session is finished; without one, a complete session record is
                    // saved in one step.
                    if (sessionToEnd != null) repository.finishSession(sessionToEnd, wrongWord)
                    else repository.saveSession(roomId, keywordToSave, wrongWord, playersJson(partial.players))
                }
                sessionSaved.exceptionOrNull()?.let { Log.e("StateBus", "Could not save game session", it) }

                val pairSaved = runCatching {
                    // The pair is saved even if the session write failed, stamped with the io
                    // thread's current time.
                    repository.addPair(spy, civilian, verifiedAt = now)
                }
                pairSaved.exceptionOrNull()?.let { Log.e("StateBus", "Could not save game pair", it) }
                SyncManager.scheduleQuickSync(appContext)
            }
            // Reported at once, without waiting for the queued saves.
            SyncManager.reportRoundEnded(appContext)

            // Only the flag is cleared; the rest of the merged state is kept.
            state = state.copy(endGamePair = false)
            notifyListeners(state)
        } else if (partial.endGamePair && !keyword.isNullOrBlank()) {
            // The pair is incomplete but a keyword exists, so history is saved with no wrong word.
            // If the keyword is blank as well, neither branch runs and endGamePair stays set in
            // state.
            val sessionToEnd = currentSessionId
            currentSessionId = null
            currentSessionPlayersKey = null
            sessionStartInFlight = false
            sessionEpoch += 1
            WordPairRepository.ioExecutor.execute {
                // Lưu lại lịch sử cả khi chưa có đủ cặp từ
                val saved = runCatching {
                    if (sessionToEnd != null) repository.finishSession(sessionToEnd, null)
                    else repository.saveSession(
                        roomId,
                        keyword,
                        null,
                        playersJson(partial.players)
                    )
                }
                saved.exceptionOrNull()?.let { Log.e("StateBus", "Could not save incomplete game session", it) }
                SyncManager.scheduleQuickSync(appContext)
            }
            SyncManager.reportRoundEnded(appContext)

            // Reset chốt chặn cờ
            state = state.copy(endGamePair = false)
            notifyListeners(state)
        }

        // Fills the lists left empty above when the cache missed.
        requestSuggestions()
    }

    // Debounces DB reads during rapid keyword updates
    private var lookup: Future<*>? = null
    /**
     * Revision the in-flight lookup is reading; -1 when no lookup is pending.
     */
    private var pendingRevision = -1L
    /**
     * Token compared by lookup results and retries; any increment makes older results stale.
     */
    private var generation = 0L

    // Invalidates any in-flight lookup
    private fun cancelLookup() {
        // cancel(false) does not interrupt a read already running; its result is dropped by the
        // token check instead.
        generation++
        lookup?.cancel(false)
        lookup = null
        pendingRevision = -1
    }

    // Refresh when the DB changes with the same keyword
    private val refreshSuggestions = Runnable { requestSuggestions() }

    // Runs the DB reads off the main thread; stale results are dropped by the generation token.
    private fun requestSuggestions(attempt: Int = 0) {
        // Nothing to look up before the first update or without a keyword.
        val repository = repo ?: return
        val keyword = state.keyword ?: return
        val revision = WordPairRepository.pairsRevision
        // The cached lists were already put into state when they were cached.
        if (cachedKeyword == keyword && cachedRevision == revision) return
        // A lookup for this revision is already running for the current keyword, because a keyword
        // change cancels lookups.
        if (lookup != null && pendingRevision == revision) return
        cancelLookup()
        val token = generation
        pendingRevision = revision
        lookup = WordPairRepository.ioExecutor.submit(Runnable {
            val result = runCatching {
                // Read all lists within one transaction for a consistent snapshot.
                val db = repository.writableDatabase
                db.beginTransactionNonExclusive()
                try {
                    Triple(
                        repository.suggestFor(keyword),
                        repository.fuzzySuggestFor(keyword),
                        repository.verifiedPairsFor(keyword) to repository.standardPairsFor(keyword)
                    )
                } finally {
                    // Ends without setTransactionSuccessful, so the transaction rolls back; only
                    // reads ran inside it.
                    db.endTransaction()
                }
            }
            mainHandler.post {
                // Dropped if the lookup was superseded or the keyword changed while reading.
                if (token != generation || state.keyword != keyword) return@post
                lookup = null
                // Pairs changed during the read, so a new read is started for the newer revision
                // instead of caching old data.
                if (revision != WordPairRepository.pairsRevision) {
                    requestSuggestions()
                    return@post
                }
                result.onSuccess { (suggestions, fuzzy, exactPairs) ->
                    val (verifiedPairs, standardPairs) = exactPairs
                    cachedKeyword = keyword
                    cachedRevision = revision
                    cachedSuggestions = suggestions
                    cachedFuzzySuggestions = fuzzy
                    cachedVerifiedPairs = verifiedPairs
                    cachedStandardPairs = standardPairs
                    // Listeners are notified only when a list actually differs.
                    if (state.suggestions != suggestions ||
                        state.fuzzySuggestions != fuzzy ||
                        state.verifiedPairs != verifiedPairs ||
                        state.standardPairs != standardPairs
                    ) {
                        state = state.copy(
                            suggestions = suggestions,
                            verifiedPairs = verifiedPairs,
                            standardPairs = standardPairs,
                            fuzzySuggestions = fuzzy
                        )
                        notifyListeners(state)
                    }
                }.onFailure {
                    Log.e("StateBus", "Could not load suggestions", it)
                    // Only SQLiteException is retried, after 250, 500 and 1000 ms (250 shl 0, 1,
                    // 2), giving four tries at most, and only while token and keyword are
                    // unchanged.
                    if (it is SQLiteException && attempt < 3) mainHandler.postDelayed(
                        { if (token == generation && state.keyword == keyword) requestSuggestions(attempt + 1) },
                        (250L shl attempt)
                    )
                }
            }
        })
    }

    /**
     * Clears the state, cancels lookups and abandons the session; the epoch bump makes a pending
     * start delete its row.
     */
    fun reset(context: Context) {
        val appContext = context.applicationContext
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { reset(appContext) }
            return
        }
        cancelLookup()
        state = GameState()
        currentSessionId = null
        currentSessionPlayersKey = null
        sessionStartInFlight = false
        sessionEpoch += 1
        // Stores null keyword and room for the home screen.
        saveCached(appContext, state)
        notifyListeners(state)
    }

    /**
     * apply() writes asynchronously; only keyword and room are persisted.
     */
    private fun saveCached(context: Context, s: GameState) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("last_keyword", s.keyword)
            .putString("last_room_id", s.roomId)
            .apply()
    }
}
