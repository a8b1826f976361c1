/*
 * Binds a MainActivity into a zero-argument function; invoking it calls dashboard on the activity
 * passed in.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class NavigationDashboardRef(p: MainActivity) :
    FunctionReferenceImpl(0, p, MainActivity::class.java, "dashboard", "dashboard()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).dashboard()
    }
}
