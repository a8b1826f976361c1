/*
 * Binds a MainActivity into a zero-argument function; invoking it calls modules on the activity
 * passed in.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class NavigationModulesRef(p: MainActivity) :
    FunctionReferenceImpl(0, p, MainActivity::class.java, "modules", "modules()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).modules()
    }
}
