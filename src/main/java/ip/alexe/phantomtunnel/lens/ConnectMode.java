package ip.alexe.phantomtunnel.lens;

/**
 * Constants are listed in declaration order, which fixes both their ordinals and the order of
 * values(). Reordering them changes both.
 */
public enum ConnectMode {
    CONNECT,
    CANCEL,
    DISCONNECT
}
