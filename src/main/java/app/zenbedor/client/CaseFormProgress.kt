/*
 * Adapts one MainActivity into an ApiClient.Progress callback whose update hands each message
 * unchanged to showProgress.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

/** Progress callback forwarding to [MainActivity.showProgress]; equality follows the bound reference. */
internal class CaseFormProgress(
    private val activity: MainActivity,
) : ApiClient.Progress, FunctionAdapter {
    override fun update(message: String) {
        activity.showProgress(message)
    }

    /**
     * A new reference is built on each call, so equality relies on reference value equality, not
     * identity.
     */
    override fun getFunctionDelegate(): Function<*> =
        FunctionReferenceImpl(1, activity, MainActivity::class.java, "showProgress", "showProgress(Ljava/lang/String;)V", 0)

    /**
     * Only the delegates are compared, not the class, so sibling showProgress adapters over the
     * same activity also count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ApiClient.Progress && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
