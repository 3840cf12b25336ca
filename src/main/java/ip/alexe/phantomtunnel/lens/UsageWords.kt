package ip.alexe.phantomtunnel.lens

// Labels used by the usage card.
class UsageWords(
    val title: String,
    val apps: String,
    val sites: String,
    val periods: List<String>,
    val copy: String,
    val clear: String,
    val more: String,
    val showAll: String,
    val showMore: String,
    val showLess: String,
    val now: String,
    val kept: String
)
