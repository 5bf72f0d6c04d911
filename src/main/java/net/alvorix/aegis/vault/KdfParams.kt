/*
 * Holds Argon2id cost settings and checks them against fixed bounds, throwing VaultFormatException
 * on the first value out of range.
 */
package net.alvorix.aegis.vault

/** Argon2id cost parameters; validate() rejects any value outside the fixed bounds. */
data class KdfParams(val memoryKib: Int, val timeCost: Int, val parallelism: Int, val hashLen: Int = 32) {

    /**
     * Ranges are inclusive, so FAST sits exactly at each lower bound; hashLen must equal
     * KEY_BYTES, 32.
     */
    fun validate() {
        if (memoryKib !in MIN_MEMORY_KIB..MAX_MEMORY_KIB) throw VaultFormatException()
        if (timeCost !in MIN_TIME_COST..MAX_TIME_COST) throw VaultFormatException()
        if (parallelism !in MIN_PARALLELISM..MAX_PARALLELISM) throw VaultFormatException()
        if (hashLen != KEY_BYTES) throw VaultFormatException()
    }

    companion object {
        /** Default: 64 MiB. */
        val DEFAULT = KdfParams(memoryKib = 65536, timeCost = 3, parallelism = 4)

        /** The cheapest parameters that still pass validate(). */
        val FAST = KdfParams(memoryKib = 8192, timeCost = 1, parallelism = 1)

        const val MIN_MEMORY_KIB = 8192
        /**
         * 1,048,576 KiB equals 1 GiB, the largest memory cost validate() accepts.
         */
        const val MAX_MEMORY_KIB = 1_048_576
        const val MIN_TIME_COST = 1
        const val MAX_TIME_COST = 10
        const val MIN_PARALLELISM = 1
        const val MAX_PARALLELISM = 16
        /**
         * Kdf.deriveKey rejects salts shorter than this.
         */
        const val SALT_BYTES = 16
        const val KEY_BYTES = 32
    }
}
