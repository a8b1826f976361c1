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
        server = ApiServer(JSONObject(File("stubs/seed.json").readText()), "localhost", 0).start()
        device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get()).settle()
    }

    @After
    fun stop() = server.stop()

    fun signIn(email: String = "artist@example.com", password: String = "listen-loud-2026"): Device =
        device.type("Server address", server.address).type("Email", email).type("Password", password).tap("Sign in")

    /** Signs in with the seeded owner and opens the Northern Lights workspace. */
    fun dashboard(): Device = signIn().tap("Northern Lights Records · owner")

    fun shows(text: String) = device.texts().any { it.contains(text) }
}
