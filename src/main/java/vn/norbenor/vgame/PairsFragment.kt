/*
 * Lists the stored word pairs with a live search filter, delete on tap and a manual sync. Typing,
 * resuming, a finished sync and a finished delete all call reload. reload reads the filtered list
 * and the total count on the repository's IO executor and posts the result back to the main
 * thread. A request id and a check that the fragment still shows the same view drop results that
 * are outdated or belong to a replaced view. onDestroyView bumps the id and clears pending posts
 * for the same reason.
 */
package vn.norbenor.vgame

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pairs tab: the stored pairs, filtered by the search box, with delete and sync now. */
class PairsFragment : Fragment(R.layout.fragment_pairs) {

    /**
     * Carries results from the IO executor back to the main thread; onDestroyView empties its
     * queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repo: WordPairRepository
    private val adapter = PairAdapter()

    // Each reload takes a new id, so an older result that arrives late is dropped.
    @Volatile
    private var requestId = 0L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repo = WordPairRepository.getInstance(requireContext())
        view.findViewById<RecyclerView>(R.id.rvPairs).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@PairsFragment.adapter
        }
        view.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit reloads, and the id check in reload keeps only the latest search on
            // screen.
            override fun afterTextChanged(s: Editable?) = reload(view)
        })
        view.findViewById<View>(R.id.btnSyncNow).setOnClickListener {
            val status = view.findViewById<TextView>(R.id.tvSyncStatus)
            status.text = "Đang đồng bộ…"
            SyncManager.sync(requireContext()) { result ->
                status.text = when (result) {
                    is SyncManager.SyncResult.Success -> "Đã đồng bộ: gửi ${result.pushed}, nhận ${result.pulled} cặp"
                    is SyncManager.SyncResult.Failure -> "Đồng bộ lỗi: ${result.message}"
                }
                // The list is reloaded only if the fragment still shows the view the sync was
                // started from.
                if (this.view === view) reload(view)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        view?.let { reload(it) }
    }

    private fun reload(view: View) {
        // The id is taken before the background read, so when loads overlap only the one with the
        // highest id may update the list.
        val id = ++requestId
        val filter = view.findViewById<EditText>(R.id.etSearch).text.toString()
        WordPairRepository.ioExecutor.execute {
            // Both reads sit in one block, so a failure in either gives no partial update. The
            // stats line uses the unfiltered total.
            val result = runCatching { repo.getAllPairs(filter) to repo.countPairs() }
            handler.post {
                // Dropped when a newer reload has started or the fragment's view has been
                // replaced.
                if (id != requestId || this.view !== view) return@post
                result
                    .onSuccess { (pairs, total) ->
                        adapter.submit(pairs)
                        view.findViewById<TextView>(R.id.tvSearchStats).text =
                            if (filter.isBlank()) "$total cặp" else "${pairs.size} / $total cặp"
                    }
                    .onFailure { Log.e(TAG, "Could not load pairs", it) }
            }
        }
    }

    /**
     * The delete runs on the IO executor. The list then reloads on the main thread whether or not
     * the delete succeeded, so the screen matches what is stored.
     */
    private fun confirmDelete(pair: WordPair) {
        AlertDialog.Builder(requireContext())
            .setTitle("Xoá cặp từ?")
            .setMessage("${pair.spyWord} — ${pair.civilianWord}")
            .setPositiveButton("Xoá") { _, _ ->
                val view = view ?: return@setPositiveButton
                WordPairRepository.ioExecutor.execute {
                    runCatching { repo.deletePair(pair.id) }.onFailure { Log.e(TAG, "Could not delete pair", it) }
                    handler.post { if (this.view === view) reload(view) }
                }
            }
            .setNegativeButton("Huỷ", null)
            .show()
            .styleButtons()
    }

    override fun onDestroyView() {
        // Bumping the id makes any load still running drop its result.
        requestId++
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private inner class PairAdapter : RecyclerView.Adapter<PairAdapter.VH>() {
        private val items = mutableListOf<WordPair>()
        /**
         * A single formatter for the adapter, used only while binding on the main thread.
         */
        private val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

        fun submit(newItems: List<WordPair>) {
            items.clear()
            items.addAll(newItems)
            // Replaces every item and redraws every row, with no diffing.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_pair, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val pair = items[position]
            // The row number is the position in the current filtered list, counting from 1, not
            // the pair's stored id.
            holder.stt.text = (position + 1).toString()
            holder.spy.text = pair.spyWord
            holder.civilian.text = pair.civilianWord
            // verifiedAt is a millisecond timestamp; a null value shows a dash.
            holder.verified.text = pair.verifiedAt?.let { fmt.format(Date(it)) } ?: "—"
            // Tapping any row asks whether to delete that pair.
            holder.itemView.setOnClickListener { confirmDelete(pair) }
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val stt: TextView = view.findViewById(R.id.tvStt)
            val spy: TextView = view.findViewById(R.id.tvSpyWord)
            val civilian: TextView = view.findViewById(R.id.tvCivilianWord)
            val verified: TextView = view.findViewById(R.id.tvVerifiedAt)
        }
    }

    private companion object {
        const val TAG = "PairsFragment"
    }
}
