/*
 * Binds a MainActivity into a zero-argument function that, when invoked, calls chooseWorkspace
 * again on the same activity.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChooseWorkspaceRetryRef(p: MainActivity) :
    FunctionReferenceImpl(0, p, MainActivity::class.java, "chooseWorkspace", "chooseWorkspace()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).chooseWorkspace()
    }
}
