/*
 * Shows a locally stored community chat with group, admin, member-list and per-member private
 * channels. All messages live in one in-memory list, which is written as a JSON array to shared
 * preferences after every change. onViewCreated binds the views, loads the history and then
 * selects the group channel. switchChannel restyles the tabs and either rebuilds the member list
 * or redraws the bubbles whose channel equals activeChannel. Picked images or videos are copied
 * into the app cache and held as pending media until sendMessage attaches them to a new message;
 * in the admin and private channels a canned reply follows one second later.
 */
package vn.norbenor.vgame

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ChatFragment : Fragment() {

    /**
     * Every message's channel field is compared against this value when rendering. Private
     * channels are built as "private_" plus the member name, so tapping the row for shizuka_fan
     * gives "private_shizuka_fan".
     */
    private var activeChannel = "group" // "group", "admin", "members", or "private_MemberName"
    /**
     * Set just before switching to a private channel. The header title reads it, and sendMessage
     * copies it as the sender name of the private auto-reply.
     */
    private var privateTargetName = ""
    /**
     * Holds the messages of every channel in insertion order. saveChatHistory serialises the whole
     * list, so this order is also the display order within each channel.
     */
    private val chatList = mutableListOf<ChatMessage>()

    // Views
    private lateinit var layoutMessages: LinearLayout
    private lateinit var scrollMessages: ScrollView
    private lateinit var layoutMembers: LinearLayout
    private lateinit var scrollMembers: ScrollView
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSub: TextView
    private lateinit var ivHeaderAvatar: ImageView
    /**
     * The three channel tabs are restyled together in switchChannel. When a private channel is
     * active, none of them is highlighted.
     */
    private lateinit var btnChannelGroup: TextView
    private lateinit var btnChannelAdmin: TextView
    private lateinit var btnChannelMembers: TextView
    
    /**
     * Preview row that is visible only while an attachment is pending; clearPendingMedia hides it
     * again.
     */
    private lateinit var layoutPendingMedia: View
    private lateinit var ivPendingThumb: ImageView
    private lateinit var tvPendingType: TextView
    private var pendingMediaUri: String? = null
    private var pendingMediaType: String? = null
    private lateinit var etMessage: EditText

    // Activity Result launcher to pick an image or video attachment
    private val pickMediaLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A cancelled picker, or a result without a data URI, leaves the pending state
            // unchanged.
            val uri = result.data?.data ?: return@registerForActivityResult
            // The picked content is copied into the cache first, so the message keeps a readable
            // file after the picker's grant ends. A null result means the copy failed, and a toast
            // is shown instead.
            val copiedInfo = copyUriToCache(uri)
            if (copiedInfo != null) {
                pendingMediaUri = copiedInfo.first.toString()
                pendingMediaType = copiedInfo.second
                layoutPendingMedia.visibility = View.VISIBLE
                
                // For videos the thumbnail is a frame taken by MediaMetadataRetriever, which is
                // released in finally even when setDataSource throws. A null frame or any
                // throwable falls back to setImageURI on the copied file.
                if (copiedInfo.second == "video") {
                    tvPendingType.text = "🎥 Video đã đính kèm"
                    try {
                        val retriever = MediaMetadataRetriever()
                        val bitmap = try {
                            retriever.setDataSource(requireContext(), copiedInfo.first)
                            retriever.frameAtTime
                        } finally { retriever.release() }
                        if (bitmap != null) ivPendingThumb.setImageBitmap(bitmap)
                        else ivPendingThumb.setImageURI(copiedInfo.first)
                    } catch (e: Throwable) {
                        ivPendingThumb.setImageURI(copiedInfo.first)
                    }
                } else {
                    tvPendingType.text = "📷 Ảnh đã đính kèm"
                    ivPendingThumb.setImageURI(copiedInfo.first)
                }
            } else {
                Toast.makeText(requireContext(), "Không đọc được file đính kèm", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only inflates the layout without attaching it; all binding happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * The views must be bound before the listeners and before switchChannel runs, because reading
     * an unset lateinit field throws. loadChatHistory must run before the first switchChannel so
     * that the first render sees the stored messages.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize Views
        layoutMessages = view.findViewById(R.id.layoutTabChatMessages)
        scrollMessages = view.findViewById(R.id.scrollTabChatMessages)
        layoutMembers = view.findViewById(R.id.layoutTabChatMemberList)
        scrollMembers = view.findViewById(R.id.scrollTabChatMembers)
        tvHeaderTitle = view.findViewById(R.id.tvTabChatHeaderTitle)
        tvHeaderSub = view.findViewById(R.id.tvTabChatHeaderSubtitle)
        ivHeaderAvatar = view.findViewById(R.id.ivTabChatHeaderAvatar)
        btnChannelGroup = view.findViewById(R.id.btnTabChannelGroup)
        btnChannelAdmin = view.findViewById(R.id.btnTabChannelAdmin)
        btnChannelMembers = view.findViewById(R.id.btnTabChannelMembers)
        
        layoutPendingMedia = view.findViewById(R.id.layoutTabPendingMediaPreview)
        ivPendingThumb = view.findViewById(R.id.ivTabPendingMediaThumbnail)
        tvPendingType = view.findViewById(R.id.tvTabPendingMediaType)
        etMessage = view.findViewById(R.id.etTabChatMessage)

        // Remove pending media
        view.findViewById<View>(R.id.btnTabRemovePendingMedia).setOnClickListener {
            clearPendingMedia()
        }

        // Pick Media
        view.findViewById<View>(R.id.btnTabAttachMedia).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            // The chosen item comes back through pickMediaLauncher's callback, not here.
            pickMediaLauncher.launch(Intent.createChooser(intent, "Chọn ảnh/video đính kèm"))
        }

        // Send message
        view.findViewById<View>(R.id.btnTabSendMessage).setOnClickListener {
            sendMessage()
        }

        // Channels
        btnChannelGroup.setOnClickListener { switchChannel("group") }
        btnChannelAdmin.setOnClickListener { switchChannel("admin") }
        btnChannelMembers.setOnClickListener { switchChannel("members") }

        // Load chat history
        loadChatHistory()
        // Opening the group channel also performs the first render of the messages.
        switchChannel("group")
    }

    /**
     * Only forgets the pending attachment and hides the preview. The cached copy stays in the
     * chat_media directory.
     */
    private fun clearPendingMedia() {
        pendingMediaUri = null
        pendingMediaType = null
        layoutPendingMedia.visibility = View.GONE
    }

    // Copy URI to local cache so that FileProvider can read it anytime, and read types
    private fun copyUriToCache(uri: Uri): Pair<Uri, String>? {
        // Returns null when the fragment is not attached to a context.
        val ctx = context ?: return null
        return try {
            // The type depends only on the MIME prefix, and an unknown MIME becomes "". For
            // example, "video/mp4" gives "video" with ".mp4", while "image/png" or "" gives
            // "image" with ".jpg", whatever the real format is.
            val mime = ctx.contentResolver.getType(uri) ?: ""
            val type = if (mime.startsWith("video")) "video" else "image"
            val extension = if (type == "video") ".mp4" else ".jpg"
            
            val destDir = File(ctx.cacheDir, "chat_media")
            destDir.mkdirs()
            // The file name comes from the current time in milliseconds, for example
            // media_1700000000000.jpg.
            val destFile = File(destDir, "media_${System.currentTimeMillis()}$extension")
            
            // use closes both streams even if the copy throws, and any exception makes the whole
            // function return null.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            // The result has the file scheme. loadChatHistory keeps it unchecked, and
            // renderSingleBubble converts it through FileProvider when the attachment is opened.
            Pair(Uri.fromFile(destFile), type)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The list is cleared first, so calling this more than once does not duplicate messages.
     */
    private fun loadChatHistory() {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("vgame_community_chat", Context.MODE_PRIVATE)
        // Reads the JSON array that saveChatHistory writes under the same preference file and key.
        val jsonStr = prefs.getString("chat_history_v2", null)
        
        chatList.clear()
        // With no stored or only blank history, four seed messages are added, three in group and
        // one in admin, all stamped with the current HH:mm. They are saved right away, so the next
        // load takes the parsing path.
        if (jsonStr.isNullOrBlank()) {
            // Default initial messages
            val timeNow = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            chatList.addAll(listOf(
                ChatMessage("group", "shizuka_fan", "shizuka_fan", "Ván vừa rồi đáp án shizuka đúng không các bác?", timeNow),
                ChatMessage("group", "nguyen_van_a", "nguyen_van_a", "Chính xác luôn bác, vừa bắt từ khóa xong!", timeNow),
                ChatMessage("group", "admin", "Admin", "Mọi người cần hỗ trợ gì cứ nhắn ở đây hoặc chuyển sang tab Admin nhé! ✨", timeNow),
                ChatMessage("admin", "admin", "Admin Support 24/7", "Xin chào! Admin sẵn sàng hỗ trợ 24/7. Bạn cần kích hoạt hay thắc mắc gì cứ nhắn ở đây nhé! ✨", timeNow)
            ))
            saveChatHistory()
        } else {
            try {
                // Each object is read with optString defaults. For example, an object with no
                // sender field becomes sender "user" and is drawn as the user's own bubble.
                val arr = JSONArray(jsonStr)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // saveChatHistory stores a missing URI as "", and takeIf turns that back into
                    // null here.
                    val storedUri = obj.optString("mediaUri", "").takeIf { it.isNotBlank() }
                    val validUri = if (storedUri != null) {
                        // file:// URIs are kept as they are
                        if (storedUri.startsWith("file://")) {
                            storedUri
                        } else {
                            // Other URIs are kept only while the resolver still knows their type
                            try {
                                val uri = Uri.parse(storedUri)
                                val mime = ctx.contentResolver.getType(uri)
                                if (mime != null) storedUri else null
                            } catch (e: Throwable) { null }
                        }
                    } else null

                    // Fields missing from the stored object get defaults; for example, a missing
                    // channel becomes "group" and a missing time becomes "10:00".
                    chatList.add(ChatMessage(
                        channel = obj.optString("channel", "group"),
                        sender = obj.optString("sender", "user"),
                        senderName = obj.optString("senderName", "Thành viên"),
                        text = obj.optString("text", ""),
                        time = obj.optString("time", "10:00"),
                        mediaUri = validUri,
                        mediaType = obj.optString("mediaType", "").takeIf { it.isNotBlank() }
                    ))
                }
            } catch (e: Throwable) {
                // Keep parsed ones if crash
            }
        }
    }

    /**
     * Rewrites the entire list on every call. Null media fields are stored as "", which
     * loadChatHistory maps back to null, and apply() writes asynchronously.
     */
    private fun saveChatHistory() {
        val ctx = context ?: return
        val arr = JSONArray()
        for (msg in chatList) {
            val obj = JSONObject()
            obj.put("channel", msg.channel)
            obj.put("sender", msg.sender)
            obj.put("senderName", msg.senderName)
            obj.put("text", msg.text)
            obj.put("time", msg.time)
            obj.put("mediaUri", msg.mediaUri ?: "")
            obj.put("mediaType", msg.mediaType ?: "")
            arr.put(obj)
        }
        ctx.getSharedPreferences("vgame_community_chat", Context.MODE_PRIVATE)
            .edit().putString("chat_history_v2", arr.toString()).apply()
    }

    /**
     * When the fragment is detached it returns before activeChannel changes, so the old channel
     * stays selected.
     */
    private fun switchChannel(channel: String) {
        val ctx = context ?: return
        activeChannel = channel

        // Style channel buttons
        val isGroup = channel == "group"
        val isAdmin = channel == "admin"
        val isMembers = channel == "members"

        // The active tab gets the card background and white text, and the others get no background
        // and grey text.
        btnChannelGroup.background = if (isGroup) ContextCompat.getDrawable(ctx, R.drawable.status_card_bg) else null
        btnChannelGroup.setTextColor(if (isGroup) Color.WHITE else Color.parseColor("#94A3B8"))

        btnChannelAdmin.background = if (isAdmin) ContextCompat.getDrawable(ctx, R.drawable.status_card_bg) else null
        btnChannelAdmin.setTextColor(if (isAdmin) Color.WHITE else Color.parseColor("#94A3B8"))

        btnChannelMembers.background = if (isMembers) ContextCompat.getDrawable(ctx, R.drawable.status_card_bg) else null
        btnChannelMembers.setTextColor(if (isMembers) Color.WHITE else Color.parseColor("#94A3B8"))

        // The members view hides the message list and the input bar, so nothing can be sent while
        // activeChannel is "members".
        if (isMembers) {
            scrollMessages.visibility = View.GONE
            scrollMembers.visibility = View.VISIBLE
            // The input bar has no field and is looked up on each switch; it is skipped when view
            // is null.
            view?.findViewById<View>(R.id.layoutTabChatInputBar)?.visibility = View.GONE
            tvHeaderTitle.text = "Danh sách Thành viên"
            tvHeaderSub.text = "👥 Chọn thành viên để nhắn tin riêng"
            ivHeaderAvatar.setImageResource(R.drawable.ic_nav_account)
            renderMemberList()
        } else {
            scrollMessages.visibility = View.VISIBLE
            scrollMembers.visibility = View.GONE
            view?.findViewById<View>(R.id.layoutTabChatInputBar)?.visibility = View.VISIBLE

            // The header depends on the channel. Any other string that does not start with
            // "private_" leaves the previous header text unchanged.
            if (isGroup) {
                tvHeaderTitle.text = "💬 Chat Chung Cộng Đồng"
                tvHeaderSub.text = "🟢 128 thành viên đang trực tuyến"
                ivHeaderAvatar.setImageResource(R.drawable.ic_chat_support)
            } else if (isAdmin) {
                tvHeaderTitle.text = "🎧 Hỗ Trợ Admin 24/7"
                tvHeaderSub.text = "🟢 Trực tuyến sẵn sàng giải đáp"
                ivHeaderAvatar.setImageResource(R.drawable.ic_chat_support)
            } else if (channel.startsWith("private_")) {
                tvHeaderTitle.text = "🔒 Chat riêng với $privateTargetName"
                tvHeaderSub.text = "💬 Trò chuyện riêng tư 1-1"
                ivHeaderAvatar.setImageResource(R.drawable.ic_nav_account)
            }
            // The message area is redrawn from chatList for the newly active channel.
            renderChatMessages()
        }
    }

    /**
     * Rebuilds the rows from a fixed list each time. removeAllViews runs first so that repeated
     * visits do not stack rows.
     */
    private fun renderMemberList() {
        val ctx = context ?: return
        layoutMembers.removeAllViews()
        val members = listOf(
            MemberItem("shizuka_fan", true, "Thành viên VIP"),
            MemberItem("nguyen_van_a", true, "Thành viên"),
            MemberItem("tran_van_b", true, "Thành viên"),
            MemberItem("hoang_minh_c", false, "Thành viên"),
            MemberItem("admin_support", true, "Quản trị viên 24/7")
        )

        // The dp sizes are converted once per render and reused for every row.
        val pad12 = dpToPx(12)
        val pad10 = dpToPx(10)
        val size36 = dpToPx(36)
        val width78 = dpToPx(78)
        val height32 = dpToPx(32)

        for (m in members) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad12, pad10, pad12, pad10)
                background = ContextCompat.getDrawable(ctx, R.drawable.keyword_box_bg)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(6)
                }
            }

            val dot = TextView(ctx).apply {
                // The avatar letter is the first character in upper case; for example,
                // "nguyen_van_a" gives "N".
                text = m.name.take(1).uppercase()
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.auth_avatar_bg)
                layoutParams = LinearLayout.LayoutParams(size36, size36)
            }
            row.addView(dot)

            val infoLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 lets the info column fill the space between the 36dp
                // avatar and the fixed 78x32dp button.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = dpToPx(10)
                }
            }
            val nameTv = TextView(ctx).apply {
                text = m.name
                textSize = 13.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#F8FAFC"))
            }
            infoLayout.addView(nameTv)

            val statusTv = TextView(ctx).apply {
                val statusIcon = if (m.isOnline) "🟢 Trực tuyến" else "⚪ Vắng mặt"
                text = "$statusIcon · ${m.role}"
                textSize = 11f
                setTextColor(Color.parseColor("#94A3B8"))
            }
            infoLayout.addView(statusTv)
            row.addView(infoLayout)

            val msgBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "Nhắn tin"
                textSize = 11f
                isAllCaps = false
                setPadding(dpToPx(8), 0, dpToPx(8), 0)
                strokeWidth = dpToPx(1)
                strokeColor = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
                setTextColor(Color.parseColor("#38BDF8"))
                cornerRadius = dpToPx(8)
                layoutParams = LinearLayout.LayoutParams(width78, height32)
            }
            // privateTargetName must be set before switchChannel, because the private header reads
            // it while switching.
            msgBtn.setOnClickListener {
                privateTargetName = m.name
                switchChannel("private_${m.name}")
            }
            row.addView(msgBtn)

            layoutMembers.addView(row)
        }
    }

    /**
     * Performs a full redraw of only the messages whose channel equals activeChannel.
     */
    private fun renderChatMessages() {
        layoutMessages.removeAllViews()
        val filtered = chatList.filter { it.channel == activeChannel }
        for (msg in filtered) {
            renderSingleBubble(msg)
        }
        // Scroll down
        scrollMessages.post {
            // The scroll is posted so that it runs after the new bubbles are laid out; fullScroll
            // then reaches the real bottom.
            scrollMessages.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    /**
     * Appends one bubble to the end of layoutMessages without checking its channel. Callers make
     * sure the message belongs to activeChannel.
     */
    private fun renderSingleBubble(msg: ChatMessage) {
        val ctx = context ?: return
        // Only the sender "user" counts as the user's own message. Admin replies, member replies
        // and the seeded usernames are all drawn as other people.
        val isUser = msg.sender == "user"

        val bubble = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(if (isUser) R.drawable.chat_bubble_user else R.drawable.chat_bubble_admin)
            setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(10)
                // User bubbles are indented 36dp on the left and all others 36dp on the right,
                // which gives the two-sided layout.
                if (isUser) {
                    leftMargin = dpToPx(36)
                    rightMargin = 0
                } else {
                    leftMargin = 0
                    rightMargin = dpToPx(36)
                }
            }
        }

        // Show sender name if not user
        if (!isUser && msg.senderName.isNotBlank()) {
            // The sender name label appears only on other people's bubbles, and only when the name
            // is not blank.
            val sender = TextView(ctx).apply {
                textSize = 11f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#38BDF8"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(2)
                }
                text = msg.senderName
            }
            bubble.addView(sender)
        }

        // Show message text
        if (msg.text.isNotBlank()) {
            // Blank text is left out, so a message with only media shows just the picture and the
            // time.
            val txt = TextView(ctx).apply {
                textSize = 13f
                setTextColor(Color.parseColor(if (isUser) "#ffffff" else "#1e293b"))
                setLineSpacing(dpToPx(2).toFloat(), 1.0f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                text = msg.text
            }
            bubble.addView(txt)
        }

        // Show media if present
        if (!msg.mediaUri.isNullOrBlank()) {
            try {
                // Any exception in this block drops only the media part; the bubble still gets its
                // time label.
                val mUri = Uri.parse(msg.mediaUri)
                
                // Skip local files that no longer exist
                if (mUri.scheme != "file" || File(mUri.path ?: "").exists()) {
                    // Reached for non-file schemes, or for file URIs whose file still exists. The
                    // preview box is fixed at 180x120dp.
                    val wrapper = FrameLayout(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(dpToPx(180), dpToPx(120)).apply {
                            topMargin = dpToPx(6)
                            bottomMargin = dpToPx(4)
                        }
                    }
                    
                    val imgView = ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                    // Video thumbnails are made the same way as in the picker callback: a frame
                    // from the retriever, with the plain URI as the fallback.
                    if (msg.mediaType == "video") {
                        try {
                            val retriever = MediaMetadataRetriever()
                            val bitmap = try {
                                retriever.setDataSource(ctx, mUri)
                                retriever.frameAtTime
                            } finally { retriever.release() }
                            if (bitmap != null) imgView.setImageBitmap(bitmap)
                            else imgView.setImageURI(mUri)
                        } catch (e: Throwable) {
                            imgView.setImageURI(mUri)
                        }
                    } else {
                        imgView.setImageURI(mUri)
                    }
                    wrapper.addView(imgView)
                    
                    if (msg.mediaType == "video") {
                        // Videos get a centred play symbol drawn over the thumbnail.
                        val playBtn = TextView(ctx).apply {
                            text = "▶"
                            textSize = 22f
                            setTextColor(Color.WHITE)
                            gravity = Gravity.CENTER
                            setBackgroundResource(R.drawable.overlay_bg)
                            layoutParams = FrameLayout.LayoutParams(dpToPx(44), dpToPx(44)).apply {
                                gravity = Gravity.CENTER
                            }
                        }
                        wrapper.addView(playBtn)
                    }

                    // Before viewing, a file URI is turned into a content URI through FileProvider
                    // with the authority package name plus ".fileprovider". The read-grant flag
                    // lets the viewing app open it, and any failure, including no app that can
                    // handle it, shows a toast.
                    wrapper.setOnClickListener {
                        try {
                            val fileUri = if (mUri.scheme == "file") {
                                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(mUri.path ?: ""))
                            } else mUri
                            val shareIntent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(fileUri, if (msg.mediaType == "video") "video/*" else "image/*")
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            startActivity(shareIntent)
                        } catch (e: Throwable) {
                            Toast.makeText(ctx, "Không mở được file đính kèm", Toast.LENGTH_SHORT).show()
                        }
                    }
                    bubble.addView(wrapper)
                }
            } catch (e: Throwable) {
                // Ignore crashed file
            }
        }

        // The right-aligned footer shows "Bạn · HH:mm" for the user's own messages and "senderName
        // · HH:mm" for others, for example "shizuka_fan · 09:30".
        val timeTv = TextView(ctx).apply {
            textSize = 10f
            setTextColor(Color.parseColor(if (isUser) "#dbeafe" else "#64748b"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END
                topMargin = dpToPx(4)
            }
            val userLabel = if (isUser) "Bạn" else msg.senderName
            text = "$userLabel · ${msg.time}"
        }
        bubble.addView(timeTv)

        layoutMessages.addView(bubble)
    }

    /**
     * Does nothing when detached.
     */
    private fun sendMessage() {
        val ctx = context ?: return
        val text = etMessage.text?.toString()?.trim() ?: ""
        // Nothing is sent when the trimmed text is empty and no media is pending; for example, "
        // " with no attachment returns here.
        if (text.isEmpty() && pendingMediaUri.isNullOrBlank()) return

        // The pending values are captured before clearPendingMedia below sets them to null.
        val uri = pendingMediaUri
        val type = pendingMediaType

        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Falls back to "Bạn" when AccountManager.username returns null.
        val myName = AccountManager.username(ctx) ?: "Bạn"
        val chatMessage = ChatMessage(
            channel = activeChannel,
            sender = "user",
            senderName = myName,
            text = text,
            time = timeFormat.format(Date()),
            mediaUri = uri,
            mediaType = type
        )
        
        // The message is stored and saved, and then only its single bubble is appended instead of
        // redrawing the whole channel.
        chatList.add(chatMessage)
        saveChatHistory()
        renderSingleBubble(chatMessage)
        
        // Scroll down
        scrollMessages.post {
            scrollMessages.fullScroll(ScrollView.FOCUS_DOWN)
        }

        // The input field and the attachment are reset only after the message has been stored.
        etMessage.setText(null)
        clearPendingMedia()

        // Simulate auto-reply
        if (activeChannel == "admin") {
            // After 1000 ms on the main looper the reply is added and saved whatever channel is
            // open. It is drawn only if admin is still the active channel.
            Handler(Looper.getMainLooper()).postDelayed({
                val reply = ChatMessage(
                    channel = "admin",
                    sender = "admin",
                    senderName = "Admin Support 24/7",
                    text = "Dạ Admin đã nhận được tin nhắn và đang kiểm tra cho bạn. Vui lòng chờ chút nhé! 🌟",
                    time = timeFormat.format(Date())
                )
                chatList.add(reply)
                saveChatHistory()
                if (activeChannel == "admin") {
                    renderSingleBubble(reply)
                    scrollMessages.post { scrollMessages.fullScroll(ScrollView.FOCUS_DOWN) }
                }
            }, 1000L)
        } else if (activeChannel.startsWith("private_")) {
            // The name and channel are captured now, so the reply goes to the channel the message
            // was sent from. For example, a reply to a message sent in private_tran_van_b is
            // stored there even after a switch to group, and it shows the next time that channel
            // is opened.
            val memberName = privateTargetName
            val privateChannel = activeChannel
            Handler(Looper.getMainLooper()).postDelayed({
                val reply = ChatMessage(
                    channel = privateChannel,
                    sender = "member",
                    senderName = memberName,
                    text = "Chào bạn! Mình đã nhận được tin nhắn riêng rồi nhé 👍",
                    time = timeFormat.format(Date())
                )
                chatList.add(reply)
                saveChatHistory()
                if (activeChannel == privateChannel) {
                    renderSingleBubble(reply)
                    scrollMessages.post { scrollMessages.fullScroll(ScrollView.FOCUS_DOWN) }
                }
            }, 1000L)
        }
    }

    /**
     * The result is truncated toward zero; for example, 36dp at density 2.75 gives 99.0 and so
     * 99px, and 10dp at density 1.5 gives 15px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * channel takes the same values as activeChannel. mediaType is "image", "video" or null, and
     * mediaUri is a URI string or null.
     */
    private data class ChatMessage(
        val channel: String = "group",
        val sender: String,
        val senderName: String,
        val text: String,
        val time: String,
        val mediaUri: String? = null,
        val mediaType: String? = null
    )

    /**
     * Each row in renderMemberList is built from one MemberItem, and its name also becomes part of
     * the private channel key.
     */
    private data class MemberItem(
        val name: String,
        val isOnline: Boolean,
        val role: String
    )
}
