package ip.alexe.phantomtunnel.lens;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Constants are listed in declaration order, which fixes both their ordinals and the order of
 * getEntries(). Reordering them changes both.
 */
public enum ConnectMode {
    CONNECT,
    CANCEL,
    DISCONNECT;

    /**
     * Built once from values() when the class loads, so every caller shares the same entries list.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
