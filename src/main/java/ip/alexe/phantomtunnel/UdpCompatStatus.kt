package ip.alexe.phantomtunnel

/** State of the UDP compatibility root worker, shown in Settings. */
enum class UdpCompatStatus(private val res: Int) {
    OFF(R.string.udp_compat_off),
    CHECKING(R.string.udp_compat_checking),
    WAITING(R.string.udp_compat_waiting),
    ERROR(R.string.udp_compat_error),
    STARTING(R.string.udp_compat_starting),
    ACTIVE(R.string.udp_compat_active);

    /** The status text, from the app context UdpCompatibility was last given. */
    val text: CharSequence get() = UdpCompatibility.context?.getText(res) ?: ""
}
