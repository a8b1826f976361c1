/*
 * Console launcher for the device stand-in: starts the API server stand-in with its seed, runs
 * MainActivity under Robolectric (the same settings as the tests) and reads one command a line:
 *   tap LABEL [#N] | type HINT = TEXT (\n: a line break) | tick LABEL | choose HINT = ITEM | pick PATH | save PATH | screen | quit
 * Started by stubs/run, which JUnit runs as a single test so that Robolectric hosts the app.
 */
package app.zenbedor.stubs

import app.zenbedor.client.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        Certificate.trust()
        val server = ApiServer.fromSettings()
        println("API server stand-in at ${server.address}")
        val device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get()).settle()
        show(device)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (verb) {
                    "tap" -> Regex("(.*) #(\\d+)").matchEntire(rest)?.let { device.tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: device.tap(rest)
                    "type" -> device.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim().replace("\\n", "\n"))
                    "tick" -> device.tick(rest)
                    "choose" -> device.choose(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                    "pick", "save" -> device.pick(rest)
                    "screen" -> Unit
                    "quit" -> break
                    else -> { println("Commands: tap LABEL [#N] | type HINT = TEXT (\\n: a line break) | tick LABEL | choose HINT = ITEM | pick PATH | save PATH | screen | quit"); continue }
                }
                show(device)
            } catch (error: Exception) {
                println("! ${error.message?.substringBefore("\n=== screen")}")
            }
        }
        server.stop()
    }

    private fun show(device: Device) {
        print(device.screen())
        device.started.clear()
    }
}
