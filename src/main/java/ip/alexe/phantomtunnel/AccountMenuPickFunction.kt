package ip.alexe.phantomtunnel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountMenuPickFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "onAccountMenuPick", "onAccountMenuPick(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The receiver must be a MainActivity, or invoke throws ClassCastException.
     */
    override fun invoke(p0: String) {
        (receiver as MainActivity).onAccountMenuPick(p0)
    }
}
