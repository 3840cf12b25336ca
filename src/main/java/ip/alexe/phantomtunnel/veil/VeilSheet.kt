package ip.alexe.phantomtunnel.veil

/**
 * A list of choices with an optional title and an optional footer line.
 */
data class VeilSheet(
    val title: String?,
    val items: List<Item>,
    /** Optional bottom line shown under the items. */
    val footer: String? = null,
) {
    /**
     * Each item carries its own click action. secondary defaults to false.
     */
    data class Item(val label: String, val secondary: Boolean = false, val onClick: () -> Unit)
}
