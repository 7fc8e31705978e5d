/*
 * Drives sign-in through a phone step that asks the server whether the number has an account, then
 * shows either a login card or a registration card. A fourth waiting card covers a session that
 * exists but is not usable. The current step and the accepted phone live in two fields that are
 * saved and restored across recreation. Every screen change goes through renderScreen, which
 * either hands off to MainActivity once AccountManager reports the account usable, or shows
 * exactly one card. Network results come back through SyncManager callbacks, which restore the
 * button label and then either render again or show an error banner.
 */
package vn.norbenor.vgame

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

import com.google.android.material.button.MaterialButton

class AuthActivity : AppCompatActivity() {

    /**
     * Chooses among the phone, login and register cards only while AccountManager reports no
     * session; a logged-in but unusable session always shows the waiting card instead.
     */
    private enum class Step { PHONE, LOGIN, REGISTER }

    private var step: Step = Step.PHONE
    /**
     * Set only after the server has answered a phone check, or restored from the bundle, and both
     * login and register send it. It is emptied again by the switch-account button.
     */
    private var currentPhone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle entry yields PHONE, and so does an unknown saved name, because valueOf
        // throws and runCatching turns that into null.
        step = savedInstanceState?.getString(KEY_STEP)
            ?.let { runCatching { Step.valueOf(it) }.getOrNull() }
            ?: Step.PHONE
        currentPhone = savedInstanceState?.getString(KEY_PHONE).orEmpty()

        setContentView(R.layout.activity_auth)
        AppearanceManager.applyToActivity(this)
        AppearanceManager.applyScreenBackground(
            this,
            findViewById(R.id.authRoot),
        )
        // Back sends the whole task to the background instead of finishing this activity, so the
        // auth screen stays where it was.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })

        // These setup calls look up views, so they must follow setContentView; they only attach
        // listeners, and renderScreen runs after them so whichever card appears is already wired.
        setupPhoneStep()
        setupLoginStep()
        setupRegisterStep()
        setupContactButtons()
        setupWaitingCard()
        renderVersion()

        // Check for update dialog on first load
        if (savedInstanceState == null) {
            // Runs only on a fresh start, not when the activity is recreated from saved state.
            checkAndShowUpdateDialog()
        }

        renderScreen()
        if (savedInstanceState == null) {
            // Skipped after recreation so a restored screen appears at once instead of fading in
            // again.
            animateEntrance()
        }
    }

    private fun animateEntrance() {
        val content = findViewById<ViewGroup>(R.id.authContent)
        // Staggers the visible children: the first starts after 40 ms, the next after 95, then
        // 150, adding 55 ms each. Hidden children are skipped and take no slot.
        var delay = 40L
        for (i in 0 until content.childCount) {
            val child = content.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            child.alpha = 0f
            child.scaleX = 0.985f
            child.scaleY = 0.985f
            child.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(340)
                .setInterpolator(DecelerateInterpolator())
                .start()
            delay += 55L
        }
    }

    /**
     * Hiding is immediate. Showing animates only when the view was not already visible, so
     * repeated renderScreen calls don't restart the fade on the card already on screen.
     */
    private fun setCardVisible(view: View, visible: Boolean) {
        if (!visible) {
            view.visibility = View.GONE
            return
        }
        if (view.visibility == View.VISIBLE) return
        view.alpha = 0f
        view.scaleX = 0.985f
        view.scaleY = 0.985f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(260)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun showError(banner: View, label: TextView, message: String) {
        label.text = message
        // Cancelling first stops an earlier fade from running on top of the new one. Alpha is
        // reset to 0 only when the banner was hidden, so a banner already showing just swaps its
        // text and stays opaque.
        banner.animate().cancel()
        if (banner.visibility != View.VISIBLE) {
            banner.alpha = 0f
            banner.visibility = View.VISIBLE
        }
        banner.animate().alpha(1f).setDuration(160).start()
    }

    /**
     * Toggle password visibility on an [EditText] when the eye icon
     * at the end of the field is tapped. Wires an `OnTouchListener`
     * that hit-tests the drawable end region.
     */
    private fun setupPasswordToggle(editText: EditText) {
        editText.setOnTouchListener { v, event ->
            val drawableEnd = editText.compoundDrawablesRelative[2]
            if (drawableEnd != null && event.action == MotionEvent.ACTION_UP) {
                // The hit area runs from the icon's start to the right edge, measured from the
                // left. For example, with width 600, paddingEnd 24 and a 48-pixel icon, a release
                // at x ≥ 528 toggles.
                val touchAreaStart = v.width - v.paddingEnd - drawableEnd.bounds.width()
                if (event.x >= touchAreaStart) {
                    togglePasswordVisibility(editText)
                    // The touch is consumed by returning true, so performClick is called to keep
                    // click semantics for accessibility, and the EditText does not also handle
                    // this release.
                    v.performClick()
                    return@setOnTouchListener true
                }
            }
            // Any other touch falls through to the EditText's normal handling, such as cursor
            // placement and focus.
            false
        }
    }

    /** Clear the field and reset it to the hidden password state. */
    private fun resetPasswordField(editText: EditText) {
        editText.text = null
        // Puts the field back into the hidden mode with the eye-off icon, which is the pair that
        // togglePasswordVisibility reads as hidden.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_off, 0)
    }

    private fun togglePasswordVisibility(editText: EditText) {
        // Visibility is read from the inputType flags instead of a separate field, so the mode and
        // the icon stay tied to the EditText itself.
        val currentlyVisible = (editText.inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ==
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // selectionStart can be -1 when there is no selection, hence the clamp to 0 before it is
        // reused.
        val selectionStart = editText.selectionStart.coerceAtLeast(0)
        editText.inputType = InputType.TYPE_CLASS_TEXT or
            (if (currentlyVisible) InputType.TYPE_TEXT_VARIATION_PASSWORD
             else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0,
            if (currentlyVisible) R.drawable.ic_eye_off else R.drawable.ic_eye,
            0
        )
        // Restoring inputType nukes the selection — put the cursor back at
        // roughly where the user was typing.
        editText.setSelection(selectionStart.coerceAtMost(editText.text?.length ?: 0))
    }

    /** Disable button + show a progress hint while a network call is in flight. */
    private fun setButtonLoading(button: MaterialButton, loading: Boolean, loadingText: String, idleText: String) {
        // Callers pass both labels on every call, so the idle text comes back exactly as given
        // even though the button never remembers it.
        button.isEnabled = !loading
        button.text = if (loading) loadingText else idleText
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the step and the phone are saved; typed field contents are left to the views, and
        // the waiting state is derived again from AccountManager.
        outState.putString(KEY_STEP, step.name)
        outState.putString(KEY_PHONE, currentPhone)
    }

    override fun onResume() {
        super.onResume()
        // A session that exists but is not usable is checked again with the server on every
        // resume. The callback renders again, which opens MainActivity if access was granted in
        // the meantime.
        if (AccountManager.isLoggedIn(this) && !AccountManager.isUsable(this)) {
            SyncManager.checkAccountStatus(this) {
                renderScreen()
            }
        }
    }

    private fun renderVersion() {
        val pkg = packageManager.getPackageInfo(packageName, 0)
        val versionCode = PackageInfoCompat.getLongVersionCode(pkg)
        val tv: TextView = findViewById(R.id.tvAuthVersion)
        tv.text = "Phiên bản ${pkg.versionName} · Build $versionCode"
    }

    private fun renderScreen() {
        // A usable account overrides any step. Finishing after starting MainActivity keeps this
        // screen off the back stack.
        if (AccountManager.isUsable(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // LOGGED_IN but not usable -> waiting state
        val loggedIn = AccountManager.isLoggedIn(this)

        // Taken together, these four calls leave exactly one card visible: the waiting card when
        // logged in, otherwise the card for the current step.
        setCardVisible(findViewById(R.id.waitingCard), loggedIn)
        setCardVisible(findViewById(R.id.phoneCard), !loggedIn && step == Step.PHONE)
        setCardVisible(findViewById(R.id.loginCard), !loggedIn && step == Step.LOGIN)
        setCardVisible(findViewById(R.id.registerCard), !loggedIn && step == Step.REGISTER)

        if (loggedIn) {
            renderWaitingState()
        }
    }

    private fun goToStep(newStep: Step) {
        // All step changes pass through here so the step field and the visible card cannot
        // disagree.
        step = newStep
        renderScreen()
    }

    /**
     * Phone step: validate format client-side, then ask the server whether
     * the phone already has an account. Branch to Login with the nickname
     * prefilled or Register with the phone locked in.
     */
    private fun setupPhoneStep() {
        val etPhone: EditText = findViewById(R.id.etPhone)
        val tvError: TextView = findViewById(R.id.tvAuthErrorPhone)
        val errorBanner: View = findViewById(R.id.errorBannerPhone)
        val btnContinue: MaterialButton = findViewById(R.id.btnPhoneContinue)

        etPhone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnContinue.performClick()
                true
            } else false
        }

        btnContinue.setOnClickListener {
            val phone = etPhone.text?.toString()?.trim().orEmpty()
            // The input is trimmed first, so surrounding spaces are ignored. It must be a 0, one
            // of the listed two-digit prefixes, then seven digits, which makes ten digits. For
            // example, "0912345678" passes, while "912345678" (nine digits, no leading 0) fails.
            if (!VN_PHONE_REGEX.matches(phone)) {
                showError(errorBanner, tvError, "Số điện thoại không hợp lệ — cần đúng 10 số, đầu số di động Việt Nam.")
                return@setOnClickListener
            }
            errorBanner.visibility = View.GONE
            setButtonLoading(btnContinue, true, "Đang kiểm tra…", "Tiếp tục")
            // A null result means the server could not be reached. Otherwise, exists picks the
            // branch and nickname may be null.
            SyncManager.checkPhone(this, phone) { result ->
                setButtonLoading(btnContinue, false, "Đang kiểm tra…", "Tiếp tục")
                if (result == null) {
                    showError(errorBanner, tvError, "Không kết nối được máy chủ, vui lòng thử lại.")
                    return@checkPhone
                }
                // The phone is stored only after a successful answer, so the login or register
                // request sends the number that was checked.
                currentPhone = phone
                if (result.exists) {
                    val nickname = result.nickname ?: ""
                    // The avatar shows the first letter uppercased; an empty or null nickname
                    // shows "?".
                    findViewById<TextView>(R.id.tvLoginAvatar).text = nickname.take(1).uppercase().ifEmpty { "?" }
                    findViewById<TextView>(R.id.tvLoginNickname).text = nickname
                    findViewById<TextView>(R.id.tvLoginPhone).text = phone
                    // The password and error banner are cleared before switching, so nothing from
                    // an earlier attempt carries into the new step; the register branch below does
                    // the same for its three fields.
                    resetPasswordField(findViewById(R.id.etLoginPassword))
                    findViewById<View>(R.id.errorBannerLogin).visibility = View.GONE
                    goToStep(Step.LOGIN)
                } else {
                    findViewById<TextView>(R.id.tvRegisterSubtitle).text =
                        "Số $phone chưa có tài khoản — tạo mới bên dưới."
                    findViewById<EditText>(R.id.etNickname).text = null
                    resetPasswordField(findViewById(R.id.etRegisterPassword))
                    resetPasswordField(findViewById(R.id.etRegisterPasswordConfirm))
                    findViewById<View>(R.id.errorBannerRegister).visibility = View.GONE
                    goToStep(Step.REGISTER)
                }
            }
        }
    }

    private fun setupContactButtons() {
        // Apply pulse animation and click handlers to all contact admin buttons
        listOf(R.id.btnContactAdminPhone, R.id.btnContactAdminLogin, R.id.btnContactAdminRegister).forEach { id ->
            val btn: MaterialButton = findViewById(id)
            // All three cards open the same contact dialog.
            btn.setOnClickListener { showContactAdmin() }
            // Apply pulse animation
            btn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse_button))
        }
    }

    private fun showContactAdmin() {
        AlertDialog.Builder(this)
            .setTitle("Liên hệ hỗ trợ")
            .setMessage(getString(R.string.contact_owner))
            .setPositiveButton("Đã hiểu", null)
            .show()
    }

    private fun setupLoginStep() {
        val etPassword: EditText = findViewById(R.id.etLoginPassword)
        val tvError: TextView = findViewById(R.id.tvAuthErrorLogin)
        val errorBanner: View = findViewById(R.id.errorBannerLogin)
        val btnSubmit: MaterialButton = findViewById(R.id.btnLoginSubmit)

        setupPasswordToggle(etPassword)

        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnSubmit.performClick()
                true
            } else false
        }

        findViewById<TextView>(R.id.tvChangePhoneFromLogin).setOnClickListener {
            goToStep(Step.PHONE)
        }

        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Quên mật khẩu?")
                .setMessage("App chưa hỗ trợ tự đặt lại mật khẩu qua SMS. Vui lòng liên hệ admin_hotro (WePlay) kèm số điện thoại của bạn để được admin cấp mật khẩu mới.")
                .setPositiveButton("Đã hiểu", null)
                .show()
        }

        btnSubmit.setOnClickListener {
            val password = etPassword.text?.toString().orEmpty()
            // Only the length is checked locally, with a minimum of 6 characters, the same rule
            // registration uses.
            if (password.length < 6) {
                showError(errorBanner, tvError, "Mật khẩu tối thiểu 6 ký tự.")
                return@setOnClickListener
            }
            setButtonLoading(btnSubmit, true, "Đang đăng nhập…", "Đăng nhập")
            errorBanner.visibility = View.GONE
            // On success no navigation happens here: renderScreen decides from AccountManager
            // whether to open MainActivity or show the waiting card. On failure, the server's
            // message is shown in the banner.
            SyncManager.login(this, currentPhone, password) { result ->
                setButtonLoading(btnSubmit, false, "Đang đăng nhập…", "Đăng nhập")
                when (result) {
                    is SyncManager.AuthResult.Success -> renderScreen()
                    is SyncManager.AuthResult.Failure -> showError(errorBanner, tvError, result.message)
                }
            }
        }
    }

    private fun setupRegisterStep() {
        val etNickname: EditText = findViewById(R.id.etNickname)
        val etPassword: EditText = findViewById(R.id.etRegisterPassword)
        val etPasswordConfirm: EditText = findViewById(R.id.etRegisterPasswordConfirm)
        val tvError: TextView = findViewById(R.id.tvAuthErrorRegister)
        val errorBanner: View = findViewById(R.id.errorBannerRegister)
        val btnSubmit: MaterialButton = findViewById(R.id.btnRegisterSubmit)

        setupPasswordToggle(etPassword)
        setupPasswordToggle(etPasswordConfirm)

        etNickname.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etPassword.requestFocus()
                true
            } else false
        }
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etPasswordConfirm.requestFocus()
                true
            } else false
        }
        etPasswordConfirm.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnSubmit.performClick()
                true
            } else false
        }

        findViewById<TextView>(R.id.tvChangePhoneFromRegister).setOnClickListener {
            goToStep(Step.PHONE)
        }

        btnSubmit.setOnClickListener {
            val nickname = etNickname.text?.toString()?.trim().orEmpty()
            val password = etPassword.text?.toString().orEmpty()
            val confirm = etPasswordConfirm.text?.toString().orEmpty()

            // The checks run in this order: nickname, password length, then the confirmation
            // match; only the first failure is shown. For example, "player_01" passes the nickname
            // rule, "Player01" fails on the capital letter, and "abc" is too short.
            if (!NICKNAME_REGEX.matches(nickname)) {
                showError(errorBanner, tvError, "Nickname phải 8-30 ký tự, chỉ gồm chữ thường, số, gạch dưới (_) hoặc gạch ngang (-).")
                return@setOnClickListener
            }
            if (password.length < 6) {
                showError(errorBanner, tvError, "Mật khẩu tối thiểu 6 ký tự.")
                return@setOnClickListener
            }
            if (password != confirm) {
                showError(errorBanner, tvError, "Mật khẩu xác nhận không khớp.")
                return@setOnClickListener
            }

            setButtonLoading(btnSubmit, true, "Đang đăng ký…", "Đăng ký")
            errorBanner.visibility = View.GONE
            // Handled like login: success falls to renderScreen, and failure shows the returned
            // message.
            SyncManager.register(this, currentPhone, nickname, password) { result ->
                setButtonLoading(btnSubmit, false, "Đang đăng ký…", "Đăng ký")
                when (result) {
                    is SyncManager.AuthResult.Success -> renderScreen()
                    is SyncManager.AuthResult.Failure -> showError(errorBanner, tvError, result.message)
                }
            }
        }
    }

    private fun setupWaitingCard() {
        findViewById<MaterialButton>(R.id.btnWaitingRefresh).setOnClickListener {
            // The clicked view is the refresh button itself; the cast lets its label be swapped
            // while loading.
            val btn = it as MaterialButton
            setButtonLoading(btn, true, "Đang làm mới…", "Làm mới")
            // The result is not inspected; the screen is always rendered again, so
            // AccountManager's updated state decides what shows next.
            SyncManager.checkAccountStatus(this) {
                setButtonLoading(btn, false, "Đang làm mới…", "Làm mới")
                renderScreen()
            }
        }
        findViewById<MaterialButton>(R.id.btnWaitingSwitchAccount).setOnClickListener {
            // Clearing the session and resetting both fields makes renderScreen fall back to the
            // phone card with no remembered number.
            AccountManager.clearSession(this)
            step = Step.PHONE
            currentPhone = ""
            renderScreen()
        }
    }

    private fun renderWaitingState() {
        val tvIcon = findViewById<TextView>(R.id.tvWaitingIcon)
        val tvTitle = findViewById<TextView>(R.id.tvWaitingTitle)
        val tvMessage = findViewById<TextView>(R.id.tvWaitingMessage)
        val nickname = AccountManager.username(this).orEmpty()
        val access = AccountManager.access(this)

        // Only PENDING and BLACKLISTED get their own text. Any other value, including null, is
        // shown as an expired trial.
        when (access) {
            "PENDING" -> {
                tvIcon.text = "⏳"
                tvTitle.text = "Đang chờ admin kích hoạt"
                tvMessage.text = "Tài khoản \"$nickname\" đã đăng ký thành công nhưng cần admin kích hoạt trước khi dùng được. Vui lòng thử lại sau."
            }
            "BLACKLISTED" -> {
                tvIcon.text = "🔒"
                tvTitle.text = "Tài khoản đã bị khóa"
                tvMessage.text = "Tài khoản \"$nickname\" đã bị khóa (có thể do đăng nhập cùng lúc ở thiết bị khác — mỗi tài khoản chỉ dùng được trên 1 máy). Vui lòng liên hệ admin để mở lại."
            }
            else -> {
                tvIcon.text = "⌛"
                tvTitle.text = "Đã hết hạn dùng thử"
                tvMessage.text = "Tài khoản \"$nickname\" đã hết hạn dùng thử. Vui lòng liên hệ admin để được gia hạn."
            }
        }
    }

    private fun checkAndShowUpdateDialog() {
        val errorMsg = AccountManager.getAndClearErrorMessage(this)
        // The stored error is read and cleared in one call. The dialog appears only when the
        // message contains the outdated_version marker or, compared in lowercase, the phrase "cập
        // nhật".
        if (errorMsg != null && (errorMsg.contains("outdated_version") || errorMsg.lowercase().contains("cập nhật"))) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("🔓 Cần cập nhật phiên bản")
                .setMessage(
                    "Ứng dụng hiện tại không còn được hỗ trợ.\n\n" +
                    "Vui lòng tải phiên bản mới nhất để:\n" +
                    "• Tiếp tục sử dụng\n" +
                    "• Cải thiện bảo mật\n" +
                    "• Nhận tính năng mới\n\n" +
                    "Phiên bản cũ sẽ bị khóa hoàn toàn."
                )
                .setPositiveButton("📥 Tải phiên bản mới") { _, _ ->
                    try {
                        // Opening the download page also finishes this activity; a failure to
                        // start the intent is only printed.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/downloads/")))
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .setCancelable(false)
                .show()
            // The button exists only after show(), which is why this runs last.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
        }
    }
    companion object {
        /**
         * Bundle keys for the two fields written in onSaveInstanceState and read in onCreate.
         */
        private const val KEY_STEP = "auth_step"
        private const val KEY_PHONE = "auth_phone"
        private val VN_PHONE_REGEX = Regex("^0(32|33|34|35|36|37|38|39|86|96|97|98|70|76|77|78|79|89|90|93|81|82|83|84|85|88|91|94|52|56|58|92|59|99|87|55)\\d{7}$")
        /**
         * Allows 8 to 30 characters of lowercase letters, digits, underscore or hyphen; matches is
         * applied to the whole trimmed nickname.
         */
        private val NICKNAME_REGEX = Regex("^[a-z0-9_-]{8,30}$")
    }
}
