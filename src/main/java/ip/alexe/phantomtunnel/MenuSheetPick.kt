package ip.alexe.phantomtunnel

// Hands the tapped row's key to the menu's pick callback.
internal class MenuSheetPick(
    private val onPick: (String?) -> Unit,
    private val key: String,
) : () -> Unit {
    /**
     * The key is fixed at construction, so this never passes null.
     */
    override fun invoke() = onPick(key)
}
