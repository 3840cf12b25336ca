/*
 * Holds one flow's protocol, endpoints and byte counters, with a pipe-joined identity key and a
 * combined byte total.
 */
package ip.alexe.phantomtunnel

/** 누적 소비 트래픽 키. 프로토콜+양쪽 엔드포인트.
 */
data class UsageFlow(
    val proto: Int,
    val localIP: String,
    val localPort: Int,
    val remoteIP: String,
    val remotePort: Int,
    val bytesIn: Long,
    val bytesOut: Long,
    val lastSeenMs: Long,
) {
    /**
     * Only the protocol and endpoints form the key, so snapshots of the same flow with different
     * counters or times share it.
     */
    val key: String get() = "$proto|$localIP|$localPort|$remoteIP|$remotePort"
    val total: Long get() = bytesIn + bytesOut
}
