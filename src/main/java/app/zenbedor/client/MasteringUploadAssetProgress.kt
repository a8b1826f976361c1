/*
 * Turns a MainActivity into an ApiClient.Progress; every update message goes straight to the
 * activity's showProgress.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MasteringUploadAssetProgress(
    private val activity: MainActivity,
) : ApiClient.Progress, FunctionAdapter {
    override fun update(message: String) {
        activity.showProgress(message)
    }

    /**
     * Rebuilt per call, so equals and hashCode depend on reference value equality.
     */
    override fun getFunctionDelegate(): Function<*> =
        FunctionReferenceImpl(1, activity, MainActivity::class.java, "showProgress", "showProgress(Ljava/lang/String;)V", 0)

    /**
     * Class is not checked: any Progress adapter whose delegate matches, such as another
     * showProgress wrapper, is equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ApiClient.Progress && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
