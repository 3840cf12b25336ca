/*
 * Shows one of two bundled legal texts with a matching title, chosen by the EXTRA_DOC string in
 * the launching intent. Callers go through open(), which puts that extra on the intent; onCreate
 * then reads it back to pick both the title and the asset file.
 */
package ip.alexe.phantomtunnel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ip.alexe.phantomtunnel.databinding.ActivityLegalBinding
import ip.alexe.phantomtunnel.veil.Veil

/**
 * Shows a bundled legal document — the in-app privacy policy and the
 * account/data-deletion page — as plain text loaded from the app's assets.
 */
class LegalActivity : AppCompatActivity() {

    companion object {
        /** Which document to show — one of the DOC_* keys. */
        const val EXTRA_DOC = "doc"
        const val DOC_PRIVACY = "privacy"
        const val DOC_DELETE  = "account-deletion"

        fun open(context: Context, doc: String) {
            val intent = Intent(context, LegalActivity::class.java)
                .putExtra(EXTRA_DOC, doc)
            // Activity contexts launch through Veil, while other contexts start the intent
            // directly.
            if (context is Activity) {
                Veil.startActivity(context, intent)
            } else {
                context.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLegalBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to the privacy document, and any value other than
        // DOC_PRIVACY, including an unknown one, shows the deletion page.
        val doc = intent.getStringExtra(EXTRA_DOC) ?: DOC_PRIVACY
        val isPrivacy = doc == DOC_PRIVACY

        binding.tvLegalTitle.setText(
            if (isPrivacy) R.string.legal_privacy_title else R.string.legal_delete_title
        )

        val file = if (isPrivacy) "privacy.txt" else "account-deletion.txt"
        // Any failure opening or reading the asset shows the load-error string instead.
        binding.tvLegalBody.text = try {
            assets.open(file).bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            getString(R.string.legal_load_error)
        }
    }
}
