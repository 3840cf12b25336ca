/*
 * Forwards every account menu pick, including a null key, unchanged to
 * MainActivity.onAccountMenuPick.
 */
package ip.alexe.phantomtunnel

internal class AccountMenuPickFunction(private val receiver: MainActivity) : (String?) -> Unit {
    override fun invoke(key: String?) {
        receiver.onAccountMenuPick(key)
    }
}
