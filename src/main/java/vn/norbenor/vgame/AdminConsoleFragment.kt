/*
 * Renders an in-memory list of user records as cards, one per entry in sampleUsers. Each card has
 * a name and phone row with a status badge, an expiry line, and two buttons. A button click
 * changes its record in place, shows a toast, and calls renderUsersList again, which rebuilds
 * every card from the list. The list lives only in this fragment instance, and layoutUsersList
 * must be assigned before any render.
 */
package vn.norbenor.vgame

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

class AdminConsoleFragment : Fragment(R.layout.fragment_admin_console) {

    /**
     * status is a plain string. The badge treats any value other than "ACTIVE" or "EXPIRED" as
     * locked, but the lock button treats only exactly "LOCKED" as locked.
     */
    private data class UserItem(
        val phone: String,
        val name: String,
        var status: String, // "ACTIVE", "EXPIRED", "LOCKED"
        var expiresAt: String,
        var isVip: Boolean
    )

    /**
     * Assigned in onViewCreated; calling renderUsersList before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layoutUsersList: LinearLayout

    // Dữ liệu người dùng mẫu
    private val sampleUsers = mutableListOf(
        UserItem("0900000001", "Admin Support 24/7", "ACTIVE", "Vĩnh viễn", true),
        UserItem("0900000002", "shizuka_fan", "ACTIVE", "Đến 15/11/2026", true),
        UserItem("0900000003", "nguyen_van_a", "EXPIRED", "Hết hạn 01/10/2026", false),
        UserItem("0900000004", "hoang_minh_c", "LOCKED", "Đã bị khóa từ xa", false)
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutUsersList = view.findViewById(R.id.layoutAdminTabUsersList)

        // Runs after layoutUsersList is found, which is why the lookup must come first.
        renderUsersList()
    }

    private fun renderUsersList() {
        // If the fragment is detached, context is null and nothing is drawn.
        val ctx = context ?: return
        // Clearing first makes each re-render replace the cards rather than append a second copy
        // of them.
        layoutUsersList.removeAllViews()

        // Pixel sizes are computed once per render. dpToPx truncates, so 12 dp at density 2.75
        // gives 33 px.
        val dpPx12 = dpToPx(12)
        val dpPx10 = dpToPx(10)
        val dpPx8 = dpToPx(8)
        val dpPx6 = dpToPx(6)
        val dpPx4 = dpToPx(4)
        val dpPx2 = dpToPx(2)

        for (u in sampleUsers) {
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpPx12, dpPx10, dpPx12, dpPx10)
                background = ContextCompat.getDrawable(ctx, R.drawable.keyword_box_bg)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpPx8
                }
            }

            // Dòng 1: Tên, số điện thoại, trạng thái
            val row1 = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val nameTv = TextView(ctx).apply {
                text = "${u.name} (${u.phone})"
                textSize = 13.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#F8FAFC"))
                // Zero width with weight 1 gives the name all the leftover width, which pushes the
                // badge to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            row1.addView(nameTv)

            val badge = TextView(ctx).apply {
                // The else branch also catches any status string that is not listed.
                text = when (u.status) {
                    "ACTIVE" -> "🟢 ACTIVE"
                    "EXPIRED" -> "🟡 EXPIRED"
                    else -> "🔴 LOCKED"
                }
                textSize = 10.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                setPadding(dpPx6, dpPx2, dpPx6, dpPx2)
                setBackgroundResource(R.drawable.status_badge_bg)
            }
            row1.addView(badge)
            card.addView(row1)

            // Dòng 2: Thông tin thời hạn hiện tại
            val expiryTv = TextView(ctx).apply {
                text = "Thời hạn: ${u.expiresAt}"
                textSize = 11f
                setTextColor(Color.parseColor("#94A3B8"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpPx2
                }
            }
            card.addView(expiryTv)

            // Dòng 3: Cụm điều khiển gia hạn hoặc khóa tài khoản
            val btnRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpPx8
                }
            }

            // Nút Gia hạn nhanh 30 ngày
            val btnExtend = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "⚡ Gia hạn +30 ngày"
                textSize = 10.5f
                isAllCaps = false
                strokeColor = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
                setTextColor(Color.parseColor("#38BDF8"))
                cornerRadius = dpPx8
                layoutParams = LinearLayout.LayoutParams(0, dpToPx(32), 1f).apply {
                    marginEnd = dpPx4
                }
                setOnClickListener {
                    // Status becomes ACTIVE from any state, so extending a LOCKED user also
                    // unlocks it.
                    u.status = "ACTIVE"
                    // expiresAt is replaced with fixed text; no date is computed.
                    u.expiresAt = "Gia hạn thêm 30 ngày VIP"
                    u.isVip = true
                    Toast.makeText(ctx, "Đã kích hoạt +30 ngày cho ${u.name}!", Toast.LENGTH_SHORT).show()
                    // The rebuild removes this button's own card from the layout and draws fresh
                    // views from the changed record.
                    renderUsersList()
                }
            }
            btnRow.addView(btnExtend)

            // Nút Khóa / Mở khóa tài khoản
            val btnLock = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                // Label and colors reflect the status at render time. After a click, the re-render
                // updates them.
                text = if (u.status == "LOCKED") "🔓 Mở khóa" else "🔒 Khóa tài khoản"
                textSize = 10.5f
                isAllCaps = false
                strokeColor = ColorStateList.valueOf(if (u.status == "LOCKED") Color.parseColor("#34D399") else Color.parseColor("#EF4444"))
                setTextColor(if (u.status == "LOCKED") Color.parseColor("#34D399") else Color.parseColor("#EF4444"))
                cornerRadius = dpPx8
                layoutParams = LinearLayout.LayoutParams(0, dpToPx(32), 1f).apply {
                    marginStart = dpPx4
                }
                setOnClickListener {
                    // Only "LOCKED" flips to ACTIVE. Every other status, including EXPIRED,
                    // becomes LOCKED, so unlocking never restores EXPIRED.
                    u.status = if (u.status == "LOCKED") "ACTIVE" else "LOCKED"
                    // The message reads the status after the toggle, so it describes the new
                    // state.
                    Toast.makeText(ctx, if (u.status == "LOCKED") "Đã khóa ${u.name}" else "Đã mở khóa ${u.name}", Toast.LENGTH_SHORT).show()
                    renderUsersList()
                }
            }
            btnRow.addView(btnLock)

            card.addView(btnRow)
            layoutUsersList.addView(card)
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero. For example, 32 dp at density 1.5
     * gives 48 px, and 2 dp at 0.75 gives 1 px.
     */
    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale).toInt()
    }
}
