package net.alvorix.aegis.otp

import java.security.SecureRandom

/**
 * Builds random passwords from a [SecureRandom]. Every character class that is switched on is
 * guaranteed to appear at least once, so a chosen set of character kinds is always met; each
 * position is then filled from the combined pool and the whole string is shuffled with a
 * Fisher–Yates pass, so no class has a predictable position.
 */
object PasswordGenerator {
    const val MIN_LENGTH = 8
    const val MAX_LENGTH = 256
    const val DEFAULT_LENGTH = 20

    private const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    private const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val DIGITS = "0123456789"
    private const val SYMBOLS = "!@#\$%^&*()-_=+[]{}<>?"

    fun generate(
        length: Int = DEFAULT_LENGTH,
        useLowercase: Boolean = true,
        useUppercase: Boolean = true,
        useDigits: Boolean = true,
        useSymbols: Boolean = true,
    ): String {
        require(length in MIN_LENGTH..MAX_LENGTH) { "Pick a length between $MIN_LENGTH and $MAX_LENGTH characters." }
        val pools = buildList {
            if (useLowercase) add(LOWER)
            if (useUppercase) add(UPPER)
            if (useDigits) add(DIGITS)
            if (useSymbols) add(SYMBOLS)
        }
        require(pools.isNotEmpty()) { "Pick at least one kind of character to make a password from." }
        require(length >= pools.size) { "That length is too short to fit every kind of character you picked." }

        val rng = SecureRandom()
        // Each character in the combined pool is equally likely, so a class's share follows its
        // size: digits are 10 of 83 with all four classes.
        val all = pools.joinToString("")
        val chars = ArrayList<Char>(length)
        // Guarantee one character from each enabled class, then fill the rest from the full pool.
        for (pool in pools) chars.add(pool[rng.nextInt(pool.length)])
        while (chars.size < length) chars.add(all[rng.nextInt(all.length)])
        // Fisher–Yates shuffle.
        for (i in chars.size - 1 downTo 1) {
            // The bound is i + 1 so j may equal i; excluding it would bias the shuffle.
            val j = rng.nextInt(i + 1)
            val tmp = chars[i]; chars[i] = chars[j]; chars[j] = tmp
        }
        return chars.joinToString("")
    }
}
