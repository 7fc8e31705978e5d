/*
 * RecyclerView adapter that shows stored session records, one styled line each, with a delete
 * button that passes the record to the caller's callback. Each bind formats the time, keyword and
 * pair word into colored spans.
 */
package vn.norbenor.vgame

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private val onDelete: (WordPairRepository.SessionRecord) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.VH>() {
    private val items = mutableListOf<WordPairRepository.SessionRecord>()
    /**
     * Day/month and 24-hour time with no year, for example 05/03 14:30.
     */
    private val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

    /**
     * Replaces the whole list without diffing, so every visible row rebinds after each call.
     */
    fun submit(newItems: List<WordPairRepository.SessionRecord>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val time = fmt.format(Date(item.createdAt))
        // Example: a null keyword and pairWord "cat" give "[05/03 14:30] ? → cat", with the dim
        // color on the prefix and bold purple on "cat".
        val prefix = "[$time] ${item.keyword ?: "?"} → "
        val pair = item.pairWord ?: "?"
        val dim = ContextCompat.getColor(holder.itemView.context, R.color.text_secondary)
        val bold = ContextCompat.getColor(holder.itemView.context, R.color.purple_primary_dark)
        holder.text.text = SpannableString(prefix + pair).apply {
            setSpan(ForegroundColorSpan(dim), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(bold), prefix.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), prefix.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The listener is set again on each bind, so a recycled holder deletes the item it
        // currently shows.
        holder.delete.setOnClickListener { onDelete(item) }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvHistory)
        val delete: Button = view.findViewById(R.id.btnDeleteHistory)
    }
}
