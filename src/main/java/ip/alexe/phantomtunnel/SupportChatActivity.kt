/*
 * Runs a support chat screen that sends the conversation to a chat endpoint and shows the replies
 * as message bubbles. Tapping send checks for a token or session flag, then appends the user's
 * message to both `history` and the screen. It then disables input, shows an animated typing row
 * and posts the recent history from a coroutine. The reply, or a toast built from the failure,
 * replaces the typing row. `history` is the state shared by `addBubble` and `postChat`, so the
 * user's message must be added before the request is built. `typingRow` and `typingAnimators` are
 * set by `showTypingIndicator` and cleared by `hideTypingIndicator`.
 */
package ip.alexe.phantomtunnel

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ip.alexe.phantomtunnel.databinding.ActivitySupportChatBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SupportChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySupportChatBinding
    private val prefs by lazy { getSharedPreferences("pt_prefs", MODE_PRIVATE) }

    /**
     * Each entry is (role, content), with role "user" or "assistant", kept in display order;
     * `postChat` builds the request payload from this list.
     */
    private val history = mutableListOf<Pair<String, String>>()

    private var typingAnimators: List<ValueAnimator> = emptyList()
    private var typingRow: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnSend.setOnClickListener { send() }
    }

    /**
     * A theme attribute can point to a color resource, giving a nonzero resourceId that is loaded
     * through ContextCompat, or it can hold an inline color value in `data`, which is returned as
     * is.
     */
    private fun resolveThemeColor(attrRes: Int): Int {
        val tv = TypedValue()
        theme.resolveAttribute(attrRes, tv, true)
        val resId = tv.resourceId
        return if (resId != 0) {
            ContextCompat.getColor(this, resId)
        } else {
            tv.data
        }
    }

    private fun send() {
        val text = binding.inputMessage.trimmedText
        if (text.isEmpty()) return

        val token = SecurePrefs.getString(this, "active_token")
        // A blank token is still allowed when the session flag is set; `postChat` then sends no
        // Authorization header.
        if (token.isBlank() && !prefs.getBoolean("key_session", false)) {
            toast(getString(R.string.support_chat_error_unauthorized))
            return
        }

        // The bubble is added before the request starts, so the new message is already in
        // `history` when `postChat` builds its payload.
        addBubble("user", text)
        binding.inputMessage.setText("")

        setLoading(true)
        showTypingIndicator()

        lifecycleScope.launch {
            try {
                val reply = postChat(token)
                // The indicator is removed before the reply bubble is added, so the reply takes
                // the typing row's place at the bottom.
                hideTypingIndicator()
                addBubble("assistant", reply)
            } catch (e: Exception) {
                hideTypingIndicator()
                toast(friendlyError(e))
            } finally {
                // Runs on success and on failure, so the send button and input are always
                // re-enabled after a request.
                setLoading(false)
            }
        }
    }

    /**
     * Disabling both controls while a request is in flight prevents a second send from overlapping
     * it.
     */
    private fun setLoading(loading: Boolean) {
        binding.btnSend.isEnabled = !loading
        binding.inputMessage.isEnabled = !loading
    }

    private fun addBubble(role: String, text: String) {
        history.add(Pair(role, text))
        binding.textEmpty.visibility = View.GONE

        val bubble = TextView(this).apply {
            this.text = text
            setPadding(dp(12), dp(12), dp(12), dp(12))
            maxWidth = (resources.displayMetrics.widthPixels * 0.80).toInt()
            setTextColor(
                if (role == "user") {
                    getColor(R.color.chat_text_on_accent)
                } else {
                    resolveThemeColor(android.R.attr.textColorPrimary)
                }
            )
            setBackgroundResource(
                if (role == "user") R.drawable.bubble_user else R.drawable.bubble_assistant
            )
        }

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (role == "user") android.view.Gravity.END else android.view.Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
            addView(bubble, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            // The row starts transparent and 10dp lower, then animates to full opacity at its
            // resting position over 200 ms.
            alpha = 0f
            translationY = dp(10).toFloat()
        }
        binding.messagesContainer.addView(row)
        row.animate().alpha(1f).translationY(0f).setDuration(200).start()

        // After the layout updates, scroll to bottom so the new message is visible
        binding.scrollMessages.post {
            binding.scrollMessages.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Converts dp to pixels and truncates the result, so at density 2.75, dp(6) gives 16.5, which
     * becomes 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun chatBaseUrl(): String {
        // POST /chat is served on the auth-proxy port (default 8445), TLS.
        val raw = (prefs.getString("server", "") ?: "").trim()
        val host = (if (raw.contains("://")) raw.substringAfter("://") else raw).substringBefore(":")
        val port = (prefs.getString("auth_proxy_port", "") ?: "").trim()
            .ifEmpty { "8445" }
        return "https://${host.trimEnd()}:$port/chat"
    }

    private suspend fun postChat(token: String): String {
        val messagesArr = JSONArray()
        // At most the last 20 history entries are sent.
        for (m in history.takeLast(20)) {
            messagesArr.put(JSONObject().put("role", m.first).put("content", m.second))
        }

        val payload = JSONObject()
            .put("service", "phantom")
            .put("messages", messagesArr)

        val url = chatBaseUrl() + "/v1/chat"
        val headers = if (token.isBlank()) emptyMap()
        else mapOf("Authorization" to "Bearer $token")
        val res = Http.postJson(
            url,
            payload,
            headers = headers,
            skipVerify = Dist.tlsSkip(prefs),
            connectTimeoutSec = 100L,
        )
        val reply = res.optString("reply")
        // A missing or blank "reply" field shows the generic error text as an assistant bubble
        // instead of throwing.
        return reply.ifBlank { getString(R.string.support_chat_error_generic) }
    }

    /**
     * Only HTTP status failures get specific messages (401, 429, 502 and 503); every other status
     * and every other exception type gets the generic text.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is Http.HttpException -> when (e.code) {
            401 -> getString(R.string.support_chat_error_unauthorized)
            429 -> getString(R.string.support_chat_error_rate_limited)
            502, 503 -> getString(R.string.support_chat_error_unavailable)
            else -> getString(R.string.support_chat_error_generic)
        }
        else -> getString(R.string.support_chat_error_generic)
    }

    private fun showTypingIndicator() {
        binding.textEmpty.visibility = View.GONE
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
        }

        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setBackgroundResource(R.drawable.bubble_assistant)
        }
        val dotSize = dp(8)
        val dotMargin = dp(5)
        // Builds three dots, and each one after the first gets a start margin so they sit
        // dotMargin apart.
        val dots = List(3) {
            View(this).apply {
                setBackgroundResource(R.drawable.dot_teal)
                layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).also { lp ->
                    if (it > 0) lp.marginStart = dotMargin
                }
            }
        }

        dots.forEach { bubble.addView(it) }
        row.addView(bubble, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        typingRow = row
        binding.messagesContainer.addView(row)
        binding.scrollMessages.post {
            binding.scrollMessages.fullScroll(View.FOCUS_DOWN)
        }

        // Each dot bounces for 600 ms each way, with start delays of 0, 150 and 300 ms so the
        // motion ripples across the row. At f = 0 a dot sits at rest with alpha 0.35; at f = 1 it
        // is raised by dp(5) with alpha 1.0.
        typingAnimators = dots.mapIndexed { index, dot ->
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 600L
                startDelay = index * 150L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener { anim ->
                    val f = anim.animatedValue as Float
                    dot.translationY = -dp(5) * f
                    dot.alpha = 0.35f + f * 0.65f
                }
                start()
            }
        }
    }

    private fun hideTypingIndicator() {
        // The animators repeat forever, so they must be cancelled here or they keep running after
        // the row is gone. Because the fields are reset afterwards, a second call does nothing.
        typingAnimators.forEach { it.cancel() }
        typingAnimators = emptyList()
        typingRow?.let { binding.messagesContainer.removeView(it) }
        typingRow = null
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
