package ip.alexe.phantomtunnel.tunnel.crypto

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.SecureRandom

/**
 * The device's Ed25519 keypair. The private half signs nonces.
 *
 * Hex format: private key = `seed(32)||pub(32)` (64 bytes), raw public key = 32 bytes.
 */
class DeviceKey private constructor(private val priv: Ed25519PrivateKeyParameters) {
    /** 64-byte raw private blob (`seed||pub`) as lowercase hex. */
    fun exportPrivateHex(): String {
        // For this BouncyCastle type, encoded is the 32-byte seed only, so the public half is
        // appended to make the 64-byte blob.
        val seed = priv.encoded
        val pub = ByteArray(32)
        priv.generatePublicKey().encode(pub, 0)
        return (seed + pub).toHex()
    }

    /** 32-byte raw public key as lowercase hex. */
    val publicKeyHex: String
        get() {
            val pub = ByteArray(32)
            priv.generatePublicKey().encode(pub, 0)
            return pub.toHex()
        }

    /** Sign [nonce] with pure Ed25519. */
    fun sign(nonce: ByteArray): ByteArray {
        // A new signer per call keeps each signature's message buffer separate from other calls.
        val signer = Ed25519Signer()
        signer.init(true, priv)
        signer.update(nonce, 0, nonce.size)
        return signer.generateSignature()
    }

    companion object {
        fun generate(): DeviceKey = DeviceKey(Ed25519PrivateKeyParameters(SecureRandom()))

        fun fromPrivateHex(hex: String): DeviceKey {
            val blob = hex.hexToBytes()
            // Only the 64-byte export format is accepted here, not a bare 32-byte seed.
            require(blob.size == 64) { "expected 64-byte Ed25519 private key, got ${blob.size}" }
            return DeviceKey(Ed25519PrivateKeyParameters(blob, 0))
        }
    }
}
