/*
 * Makes a MainActivity usable as an ApiClient.Progress; update forwards each message to
 * showProgress as is.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubmitPageArtIdProgress(
    private val activity: MainActivity,
) : ApiClient.Progress, FunctionAdapter {
    override fun update(message: String) {
        activity.showProgress(message)
    }

    /**
     * A fresh reference per call; comparisons use its value equality.
     */
    override fun getFunctionDelegate(): Function<*> =
        FunctionReferenceImpl(1, activity, MainActivity::class.java, "showProgress", "showProgress(Ljava/lang/String;)V", 0)

    /**
     * Any Progress FunctionAdapter with an equal delegate matches, whatever its class, including
     * other showProgress adapters.
     */
    override fun equals(other: Any?): Boolean =
        other is ApiClient.Progress && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
