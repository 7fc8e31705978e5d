/*
 * Keeps a buy and sell board only on this device, stored as one JSON array string in
 * SharedPreferences, and lets the user add to it. showPostDialog reads the form and appends a JSON
 * object to the array from loadListings. It then writes the whole array back and calls
 * renderListings. renderListings rebuilds every card from scratch, walking the array from its end,
 * so the last listing appended is shown first.
 */
package vn.norbenor.vgame

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Market tab: listings kept on this device, newest first, and posting one. */
class MarketplaceFragment : Fragment(R.layout.fragment_marketplace) {

    /**
     * Set in onViewCreated; renderListings draws into it, so it must not run before that.
     */
    private lateinit var layoutList: LinearLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutList = view.findViewById(R.id.layoutMarketplaceList)
        view.findViewById<View>(R.id.btnMarketPostNew).setOnClickListener { showPostDialog() }
        renderListings()
    }

    /**
     * Fetches the preferences on every call through requireContext, which throws if the fragment
     * is not attached.
     */
    private fun prefs() = requireContext().getSharedPreferences("vgame_marketplace", Context.MODE_PRIVATE)

    /**
     * A missing key gives "[]" and so an empty array. Stored text that does not parse as a JSON
     * array is also read as empty, so the next post starts a new array from that.
     */
    private fun loadListings(): JSONArray =
        runCatching { JSONArray(prefs().getString("listings", "[]")) }.getOrDefault(JSONArray())

    private fun showPostDialog() {
        val ctx = requireContext()
        // Inflated with no parent because the dialog supplies the container.
        val content = layoutInflater.inflate(R.layout.dialog_post_listing, null)
        val dialog = AlertDialog.Builder(ctx).setView(content).create()
        content.findViewById<View>(R.id.btnClosePostListing).setOnClickListener { dialog.dismiss() }
        content.findViewById<View>(R.id.btnSubmitPostListing).setOnClickListener {
            val title = content.findViewById<EditText>(R.id.etListingTitle).text.toString().trim()
            // The dialog stays open, with what was typed, until a title is given.
            if (title.isEmpty()) {
                Toast.makeText(ctx, "Vui lòng nhập tiêu đề tin đăng", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Anything but the sell button counts as a buy, including no checked button (id -1).
            val selling = content.findViewById<RadioGroup>(R.id.rgListingType).checkedRadioButtonId == R.id.rbTypeSell
            val listing = JSONObject()
                .put("title", title)
                .put("price", content.findViewById<EditText>(R.id.etListingPrice).text.toString().trim())
                .put("description", content.findViewById<EditText>(R.id.etListingDesc).text.toString().trim())
                .put("type", if (selling) "SELL" else "BUY")
                .put("seller", AccountManager.username(ctx) ?: "Bạn")
                .put("time", SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date()))
            // Read, append, then write back the whole array. apply() updates the in-memory
            // preferences at once, so the renderListings call just below already sees the new
            // listing.
            prefs().edit().putString("listings", loadListings().put(listing).toString()).apply()
            dialog.dismiss()
            renderListings()
        }
        dialog.show()
    }

    private fun renderListings() {
        // With no context there is nothing to build views with, so nothing is drawn.
        val ctx = context ?: return
        layoutList.removeAllViews()
        val listings = loadListings()
        // Shows the empty-state label; the loop below then runs zero times.
        if (listings.length() == 0) {
            layoutList.addView(TextView(ctx).apply {
                text = "Chưa có tin đăng nào"
                setTextColor(Color.parseColor("#64748B"))
                setPadding(0, 24, 0, 24)
            })
        }
        // Walks the indices in reverse: with three stored listings it shows 2, 1, 0, newest first.
        for (i in listings.length() - 1 downTo 0) {
            val item = listings.getJSONObject(i)
            // Any other type, including a missing one, is shown as a buy.
            val selling = item.optString("type") == "SELL"
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = ContextCompat.getDrawable(ctx, R.drawable.keyword_box_bg)
                // The padding and margin values are raw pixels, not dp.
                setPadding(24, 20, 24, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 16 }
            }
            card.addView(TextView(ctx).apply {
                text = "${if (selling) "🏷️ Bán" else "🛒 Mua"} · ${item.optString("title")}"
                setTextColor(Color.parseColor("#F8FAFC"))
                setTypeface(null, Typeface.BOLD)
            })
            card.addView(TextView(ctx).apply {
                // Price and description each go on their own line, and blank ones are dropped; if
                // both are blank the line is empty.
                text = listOf(item.optString("price"), item.optString("description"))
                    .filter { it.isNotBlank() }.joinToString("\n")
                setTextColor(Color.parseColor("#CBD5E1"))
            })
            card.addView(TextView(ctx).apply {
                text = "${item.optString("seller")} · ${item.optString("time")}"
                setTextColor(Color.parseColor("#94A3B8"))
                textSize = 11f
            })
            layoutList.addView(card)
        }
    }
}
