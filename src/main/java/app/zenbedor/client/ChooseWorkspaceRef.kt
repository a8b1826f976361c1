/*
 * Binds a MainActivity into a zero-argument function; each invocation calls chooseWorkspace on the
 * activity held as receiver.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChooseWorkspaceRef(p: MainActivity) :
    FunctionReferenceImpl(0, p, MainActivity::class.java, "chooseWorkspace", "chooseWorkspace()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).chooseWorkspace()
    }
}
