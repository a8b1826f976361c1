package app.zenbedor.client

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private companion object {
        val AUDIO = 1
        val ARTWORK = 2
        val STATEMENT_CSV = 3
        val MASTERING_AUDIO = 4
        val VIDEO_MASTER = 5
    }

    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private var picked: TextView? = null
    private var audio: Uri? = null
    private var artwork: Uri? = null
    private val documentPickers = mutableMapOf<Int, ActivityResultLauncher<Intent>>()
    private var statementCsv: Uri? = null
    private var masteringAudio: Uri? = null
    private var previewAudio: File? = null
    private var previewPlayer: MediaPlayer? = null
    private var previewReady = false
    private var videoMaster: Uri? = null

    private fun showProgress(message: String) {
        runOnUiThread {
            // This can run after the activity is gone, and then the update is dropped.
            if (!isDestroyed) {
                status.text = message
            }
        }
    }

    private fun picker(code: Int, vararg types: String) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (types.size == 1) types[0] else "audio/*"
            putExtra(Intent.EXTRA_MIME_TYPES, types)
        }
        // This throws if no launcher is registered for the code.
        documentPickers.getValue(code).launch(intent)
    }

    private fun documentPicked(kind: Int, uri: Uri?) {
        when (kind) {
            STATEMENT_CSV -> {
                // A cancelled pick passes null and clears the previous selection.
                statementCsv = uri
                status.setText(R.string.statement_csv_selected)
            }
            VIDEO_MASTER -> {
                videoMaster = uri
                status.setText(R.string.video_master_selected)
            }
            MASTERING_AUDIO -> {
                masteringAudio = uri
                status.setText(R.string.audio_selected)
            }
            AUDIO -> {
                audio = uri
                showPicked()
            }
            ARTWORK -> {
                artwork = uri
                showPicked()
            }
        }
    }

    private fun showPicked() {
        picked?.text = getString(
            R.string.release_file_status,
            getString(if (audio == null) R.string.release_audio_needed else R.string.audio_selected),
            getString(if (artwork == null) R.string.release_artwork_needed else R.string.release_artwork_selected),
        )
    }

    private fun cache(uri: Uri): File {
        val file = File.createTempFile("release-", ".asset", cacheDir)
        try {
            contentResolver.openInputStream(uri).use { input ->
                FileOutputStream(file).use { output ->
                    if (input == null) throw IOException("The selected file cannot be read.")
                    val buffer = ByteArray(1 shl 16)
                    var copied = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        copied += read
                        // Stop before writing anything past the size limit
                        if (copied > (64 shl 20)) throw IOException("Choose a file of at most 64 MiB.")
                        output.write(buffer, 0, read)
                    }
                }
            }
            return file
        } catch (error: IOException) {
            // A partial copy is never left in the cache.
            file.delete()
            throw error
        } catch (error: RuntimeException) {
            file.delete()
            throw error
        }
    }

    private fun reviews() {
        page("Independent release review", true)
        task({ getApi().get("/api/v1/music-release/review-queue").getJSONArray("data") }) { queue ->
            if (queue.length() == 0) panel.addView(text("No pending releases in this workspace.", 16, false))
            for (index in 0 until queue.length()) {
                val release = queue.optJSONObject(index)
                panel.addView(button(release.optString("title")) { reviewPage(release.optString("id")) })
            }
        }
    }

    private fun reviewPage(releaseId: String) {
        page("Review release", true)
        val base = "/api/v1/music-release/review/$releaseId"
        task({ getApi().get("$base/package") }) { data ->
            val release = data.getJSONObject("release")
            panel.addView(text(release.optString("title"), 19, true))
            panel.addView(
                text(
                    "${label(release.optString("release_type"))} · ${release.optString("language")} · ${release.optString("release_date")}",
                    15,
                    false,
                ),
            )
            val assets = data.getJSONObject("assets")
            val artworkImage = ImageView(this).apply {
                contentDescription = "Submitted release artwork"
                adjustViewBounds = true
                maxHeight = dp(320)
            }
            panel.addView(
                button("Show artwork") {
                    task({
                        val artwork = assets.getJSONObject("artwork")
                        val artworkFile = reviewAsset(base, "artwork", artwork)
                        try {
                            // This pass reads only the dimensions and allocates no bitmap.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeFile(artworkFile.absolutePath, bounds)
                            val pixels = maxOf(bounds.outWidth, bounds.outHeight)
                            // Sample size is the longer side divided by 720, floored at 1. A 3000
                            // x 2000 image gives 3000 / 720 = 4, about 750 x 500. When the bounds
                            // pass cannot read the file, both sides are -1, the size falls back to
                            // 1, and the null decode below throws.
                            val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, pixels / 720) }
                            BitmapFactory.decodeFile(artworkFile.absolutePath, options) ?: throw IOException("Artwork could not be displayed.")
                        } finally {
                            // The temp file is deleted whether decoding succeeds or throws. The
                            // decoded bitmap no longer needs it.
                            artworkFile.delete()
                        }
                    }) { bitmap -> artworkImage.setImageBitmap(bitmap) }
                },
            )
            panel.addView(artworkImage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            panel.addView(
                button("Play or pause audio") {
                    previewPlayer?.let { player ->
                        if (!previewReady) return@button
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.start()
                        }
                        return@button
                    }
                    task({
                        val audioAsset = assets.getJSONObject("audio")
                        reviewAsset(base, "audio", audioAsset)
                    }) { audioFile ->
                        previewAudio = audioFile
                        val player = MediaPlayer()
                        previewPlayer = player
                        try {
                            // The descriptor may be closed as soon as setDataSource returns, so
                            // closing the stream here is fine.
                            FileInputStream(audioFile).use { input ->
                                player.setDataSource(input.fd)
                                player.setOnPreparedListener {
                                    // A player that was cleared or replaced before it finished
                                    // preparing must not mark the preview ready or start.
                                    if (it == previewPlayer) {
                                        previewReady = true
                                        // Autoplay happens only while this window has focus.
                                        // Otherwise the first tap on the button starts it.
                                        if (hasWindowFocus()) {
                                            it.start()
                                        }
                                    }
                                }
                                player.setOnErrorListener { _, _, _ ->
                                    clearPreview()
                                    status.setText(R.string.audio_playback_failed)
                                    // Returning true marks the error as handled, so no completion
                                    // callback follows.
                                    true
                                }
                                player.prepareAsync()
                            }
                        } catch (_: IOException) {
                            clearPreview()
                            status.setText(R.string.audio_playback_failed)
                        } catch (_: RuntimeException) {
                            clearPreview()
                            status.setText(R.string.audio_playback_failed)
                        }
                    }
                },
            )
            val reason = input("Review reason", "", 1)
            for (decision in arrayOf("approved", "rejected")) {
                // One request key per reason text, so resubmitting the same reason reuses it
                val keys = mutableMapOf<String, String>()
                panel.addView(button(if (decision == "approved") "Approve" else "Reject") {
                    val reviewReason = value(reason)
                    if (reviewReason.isEmpty()) {
                        status.setText(R.string.review_reason_required)
                        return@button
                    }
                    val key = keys.computeIfAbsent(reviewReason) { UUID.randomUUID().toString() }
                    // After a decision, the page returns to the review queue.
                    task({ getApi().command("$base/decide", ApiClient.`object`("decision", decision, "reason", reviewReason), key) }) { reviews() }
                })
            }
        }
    }

    private fun reviewAsset(base: String, kind: String, asset: JSONObject): File {
        val file = File.createTempFile("review-", ".asset", cacheDir)
        try {
            getApi().downloadReviewAsset(
                "$base/$kind",
                file,
                asset.getLong("byte_size"),
                asset.getString("checksum"),
            )
            // The caller owns the returned file and must delete it. On any failure the temp file
            // is removed here.
            return file
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    private fun deliveries(release: JSONObject) {
        page("Store delivery status", true)
        panel.addView(text(release.optString("title"), 18, true))
        task({
            getApi().get("/api/v1/music-release/records/${release.optString("id")}/deliveries")
                .getJSONArray("data")
        }) { data ->
            if (data.length() == 0) panel.addView(text("No delivery records yet.", 16, false))
            for (index in 0 until data.length()) {
                val delivery = data.optJSONObject(index)
                panel.addView(
                    text(
                        "${delivery.optString("store_key")} · ${label(delivery.optString("status"))}",
                        17,
                        true,
                    ),
                )
                val storeUrl = delivery.optString("confirmed_store_url")
                // Only https store links get a button.
                if (storeUrl.startsWith("https://")) {
                    panel.addView(
                        button("Open store page") {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                        },
                    )
                }
            }
        }
    }

    private fun value(input: EditText?): String = input?.text?.toString()?.trim().orEmpty()

    private fun label(key: String): String {
        // "pending_review" becomes "Pending review".
        val clean = key.replace('_', ' ').replace('-', ' ')
        return clean.replaceFirstChar(Char::uppercaseChar)
    }

    private fun put(body: JSONObject, key: String, value: Any) {
        try {
            body.put(key, value)
        } catch (error: JSONException) {
            // This turns the checked JSONException into an unchecked exception for callers.
            throw IllegalArgumentException(error)
        }
    }

    private fun minor(amount: String, currency: String): Long {
        // Only unsigned plain decimals are allowed, so signs, exponents and a leading "." are
        // rejected.
        if (!amount.matches(Regex("[0-9]+(\\.[0-9]+)?"))) throw IllegalArgumentException("Invalid amount.")
        val decimal = BigDecimal(amount)
        val exponent = exponent(currency)
        if (decimal.scale() > exponent) throw IllegalArgumentException("Too many decimal places.")
        // "12.50" in USD gives 1250, and "5" in JPY gives 5. "12.505" in USD is rejected by the
        // scale check. So is "1.0" in JPY, despite the trailing zero.
        val minor = decimal.movePointRight(exponent).longValueExact()
        // "0" ends up here as 0 and is rejected. Values too large for a Long throw
        // ArithmeticException from longValueExact before this check runs.
        if (minor < 1 || minor > 9_000_000_000_000L) throw IllegalArgumentException("Amount out of range.")
        return minor
    }

    /**
     * Any currency not listed uses two decimal places.
     */
    private fun exponent(currency: String): Int = when (currency) {
        "JPY" -> 0
        "KWD" -> 3
        else -> 2
    }

    private class Dropdown(
        private val field: MaterialAutoCompleteTextView,
        private val items: List<String>,
    ) {
        /**
         * This stays -1 only when the item list is empty.
         */
        var selectedIndex = -1
            private set

        init {
            field.setOnItemClickListener { _, _, position, _ -> select(position) }
            select(0)
        }

        fun select(index: Int) {
            if (index !in items.indices) return
            selectedIndex = index
            // Passing false keeps the dropdown from filtering its list to the chosen text.
            field.setText(items[index], false)
        }
    }
}
