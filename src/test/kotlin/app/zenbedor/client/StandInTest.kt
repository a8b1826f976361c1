package app.zenbedor.client

import app.zenbedor.stubs.ApiServer
import app.zenbedor.stubs.Certificate
import app.zenbedor.stubs.Device
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each test: a fresh server stand-in with the seed, and a freshly launched MainActivity on its sign-in page. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    lateinit var server: ApiServer
    lateinit var device: Device

    @Before
    fun launch() {
        Certificate.trust()
        // The seed is parsed anew for each test because loading writes fields into the seed
        // objects. Port 0 lets the system pick a free port, which address then reports.
        server = ApiServer(JSONObject(File("stubs/seed.json").readText()), "localhost", 0).start()
        device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get()).settle()
    }

    @After
    fun stop() = server.stop()

    fun signIn(email: String = "artist@example.com", password: String = "listen-loud-2026"): Device =
        device.type("Server address", server.address).type("Email", email).type("Password", password).tap("Sign in")

    /** Signs in with the seeded owner and opens the Northern Lights workspace. */
    fun dashboard(): Device = signIn().tap("Northern Lights Records · owner")

    /**
     * This is a substring match, so an expected text also passes against any longer line that
     * contains it.
     */
    fun shows(text: String) = device.texts().any { it.contains(text) }

    /** A WAV file of about the given size: 8 kHz, 8-bit mono. */
    fun wav(size: Int): File = File.createTempFile("audio", ".wav").apply {
        // The 44 header bytes come off the size, so the file is exactly size bytes. For example,
        // wav(40_000) holds 39,956 samples. The size must be at least 44.
        val samples = size - 44
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(samples)
        // Samples swing 60 either side of the 8-bit midpoint 128, from 68 to 188. The file starts
        // with RIFF and has WAVE at byte 8, which the server reads as audio/wav.
        writeBytes(header.array() + ByteArray(samples) { (128 + 60 * Math.sin(it * 0.345)).toInt().toByte() })
    }

    fun jpeg(width: Int = 640, height: Int = 640): File = File.createTempFile("artwork", ".jpg").apply {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // Red follows x and green follows y, with blue fixed; at x 320 of 640, red is 320*255/640
        // = 127.
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, (x * 255 / width shl 16) or (y * 255 / height shl 8) or 0x40)
        javax.imageio.ImageIO.write(image, "jpg", this)
    }

    /** An API client signed in as the seeded owner, in the Northern Lights workspace. */
    fun client() = ApiClient(server.address).apply { login("artist@example.com", "listen-loud-2026"); workspace = NORTHERN }

    /** Submits a draft release with the API client, as the app's submit page does, so that it waits for review. */
    fun submitForReview(release: String = "c1a2b3d4-e5f6-4a7b-8c9d-0e1f2a3b4c01", audio: File = wav(40_000), artwork: File = jpeg()) {
        val api = client()
        // The key makes this a command, which the server scopes by account, workspace, route and
        // key and replays on repeat. With the server's 16 KiB chunks, the default 40,000-byte WAV
        // goes up as exactly three chunks.
        api.command("/api/v1/music-release/records/$release/submit", ApiClient.`object`("version", 1,
            "audio_asset_id", api.upload(audio, "audio", quiet), "artwork_asset_id", api.upload(artwork, "artwork", quiet),
            "legal_version_id", "a7e5c3b1-9f8d-4e6c-b4a2-0e9f8d7c6b01", "rights_confirmed", true), "submit-$release")
    }

    companion object {
        val quiet = object : ApiClient.Progress { override fun update(message: String) = Unit }
        const val NORTHERN = "3f9c2a1e-8b7d-4c6e-9a5f-2e1d0c9b8a70"
    }
}
