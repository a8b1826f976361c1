package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MainActivity.chooseWorkspace] used by the account menu. */
private class AccountMenuChooseWorkspaceRef(
    p: MainActivity,
) : FunctionReferenceImpl(0, p, MainActivity::class.java, "chooseWorkspace", "chooseWorkspace()V", 0),
    Function0<Any?> {
    /**
     * The receiver is the activity bound at construction and never changes.
     */
    override fun invoke() {
        (this.receiver as MainActivity).chooseWorkspace()
    }
}
