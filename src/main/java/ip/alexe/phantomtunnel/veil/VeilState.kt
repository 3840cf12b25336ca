package ip.alexe.phantomtunnel.veil

/** Phase of [VeilMotion]: an edge gesture (TOUCH … REST), a cover (COVERING … REVEALING) or IDLE. */
enum class VeilState { IDLE, TOUCH, DRAGGING, RELEASED, SETTLING, REST, COVERING, COVERED, REVEALING }
