package ip.alexe.phantomtunnel.veil

/** How a cover leaves: CONTINUE on in its own direction, or RETRACT back the way it came. */
enum class RevealMode { CONTINUE, RETRACT }
