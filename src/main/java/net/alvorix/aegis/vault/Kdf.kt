package net.alvorix.aegis.vault

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Argon2id, version 1.3 (0x13), raw output.
 *
 * The secret is used as the password octet string as-is, without any charset decode or
 * Unicode normalization.
 */
object Kdf {
    fun deriveKey(secret: ByteArray, salt: ByteArray, params: KdfParams): ByteArray {
        // Checking first means out-of-range costs never reach the generator.
        params.validate()
        // Salts longer than 16 bytes are accepted and used in full.
        if (salt.size < KdfParams.SALT_BYTES) throw VaultFormatException()

        val built = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(params.timeCost)
            .withMemoryAsKB(params.memoryKib)
            .withParallelism(params.parallelism)
            .withSalt(salt)
            .build()
        val generator = Argon2BytesGenerator()
        generator.init(built)

        // The length comes from hashLen, which validate() pins to 32 bytes.
        val output = ByteArray(params.hashLen)
        generator.generateBytes(secret, output)
        return output
    }
}
