/*
 * Binds a MainActivity into a zero-argument function; invoking it calls profile on the activity
 * passed in.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class AccountMenuProfileRef(p: MainActivity) :
    FunctionReferenceImpl(0, p, MainActivity::class.java, "profile", "profile()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).profile()
    }
}
