package ip.alexe.phantomtunnel

internal class AccountMenuPickFunction(private val receiver: Any?) : (String?) -> Unit {
    /**
     * The receiver must be a MainActivity, or invoke throws ClassCastException.
     */
    override fun invoke(p0: String?) {
        (receiver as MainActivity).onAccountMenuPick(p0)
    }
}
