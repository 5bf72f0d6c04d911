/*
 * Creates vault files and opens them again. Creating draws a random vault key and wraps it twice
 * with AES-GCM: once under a key derived from the password and once under a key derived from a
 * fresh recovery key. It stores both wraps in a new header and hands a session to publishNew.
 * Opening reads the file and splits it into prefix, header and payload. It unwraps the vault key
 * with the chosen factor, or takes one directly. It then decrypts the chunked payload and parses
 * the bundle into a creation time and ordered entries. Each session gets the vault key array
 * itself and, for opened files, the SHA-256 hex of the bytes read.
 */
package net.alvorix.aegis.vault

import java.io.File
import java.time.Instant

/**
 * The door into a vault file: creating one, or opening it with the password, the recovery key
 * or an already-unwrapped vault key.
 */
object Vault {
    /** Minimum master password length. */
    const val MIN_PASSWORD_LENGTH = 8

    /**
     * Length of both the vault key and the raw recovery key. openWithVaultKey rejects any other
     * length.
     */
    const val VAULT_KEY_BYTES = 32

    /** Creates a new vault at [path] with [password] and a fresh recovery key. */
    fun create(path: File, password: String, params: KdfParams = KdfParams.DEFAULT): CreatedVault {
        // Rejections with no side effects, checked before any key material is generated.
        if (VaultFormat.windowsUnsafeSegment(path.name)) {
            throw VaultSaveException(
                "That name can't be used for a vault file on Windows. Pick a different name and try again."
            )
        }
        if (path.exists()) throw VaultExistsException()
        if (password.length < MIN_PASSWORD_LENGTH) throw WeakPasswordException()
        params.validate()

        // Made outside the try so the catch can zero it on any later failure. On success this same
        // array goes to the VaultSession and is not zeroed here.
        val vaultKeyRaw = VaultSession.randomBytes(VAULT_KEY_BYTES)
        try {
            val recoveryKeyRaw = VaultSession.randomBytes(VAULT_KEY_BYTES)
            // The text form is the only copy returned to the caller. The raw bytes are zeroed once
            // the recovery wrapping key is derived.
            val recoveryKeyText = RecoveryKeys.format(recoveryKeyRaw)
            // Nonces and wrapped keys are placeholders here and get filled in below.
            val header = VaultFormat.Header(
                params,
                VaultSession.randomBytes(VaultFormat.VAULT_ID_BYTES),
                VaultSession.randomBytes(VaultFormat.SALT_BYTES),
                ByteArray(VaultFormat.WRAP_NONCE_BYTES),
                ByteArray(VaultFormat.WRAPPED_KEY_BYTES),
                VaultSession.randomBytes(VaultFormat.SALT_BYTES),
                ByteArray(VaultFormat.WRAP_NONCE_BYTES),
                ByteArray(VaultFormat.WRAPPED_KEY_BYTES),
                VaultFormat.CHUNK_SIZE,
                VaultSession.randomBytes(VaultFormat.NONCE_PREFIX_BYTES),
            )

            // Zeroed in the finally even when key derivation throws.
            val passwordBytes = password.toByteArray(Charsets.UTF_8)
            val passwordKey = try {
                Kdf.deriveKey(passwordBytes, header.passwordSalt, params)
            } finally {
                passwordBytes.fill(0)
            }
            try {
                val passwordNonce = VaultSession.randomBytes(VaultFormat.WRAP_NONCE_BYTES)
                // open rebuilds this context from the stored header. So any header field the
                // context reads must already hold the value that will be written to disk.
                header.passwordNonce = passwordNonce
                header.passwordWrappedKey = AesGcm.encrypt(
                    passwordKey, passwordNonce,
                    VaultFormat.wrapContextPassword(header), vaultKeyRaw,
                )
            } finally {
                passwordKey.fill(0)
            }

            // Uses the header's separate recovery salt with the same KDF params as the password,
            // so the two factors never share a derived key.
            val recoveryKey = Kdf.deriveKey(recoveryKeyRaw, header.recoverySalt, params)
            recoveryKeyRaw.fill(0)
            try {
                val recoveryNonce = VaultSession.randomBytes(VaultFormat.WRAP_NONCE_BYTES)
                header.recoveryNonce = recoveryNonce
                header.recoveryWrappedKey = AesGcm.encrypt(
                    recoveryKey, recoveryNonce,
                    VaultFormat.wrapContextRecovery(header), vaultKeyRaw,
                )
            } finally {
                recoveryKey.fill(0)
            }

            // Instant.toString gives an ISO-8601 UTC timestamp. It ends up in the bundle's
            // created_utc field.
            val createdUtc = Instant.now().toString()
            // A new vault has no entries and no on-disk hash yet, so the hash is null.
            val session = VaultSession(path, header, vaultKeyRaw, linkedMapOf(), createdUtc, null)
            // The recovery text is returned only after publishNew succeeds. If publishNew throws,
            // the catch zeroes the vault key.
            session.publishNew()
            return CreatedVault(session, recoveryKeyText)
        } catch (exception: Exception) {
            vaultKeyRaw.fill(0)
            throw exception
        }
    }

    /** Opens with the master password. */
    fun openWithPassword(path: File, password: String): VaultSession =
        open(path, password.toByteArray(Charsets.UTF_8), isPassword = true)

    /** Opens with the recovery key. */
    fun openWithRecoveryKey(path: File, recoveryKey: String): VaultSession {
        // Recovery text that can't be parsed is reported as a wrong key, just like one that fails
        // to unwrap.
        val rawBytes = RecoveryKeys.toBytes(recoveryKey) ?: throw WrongRecoveryKeyException()
        return open(path, rawBytes, isPassword = false)
    }

    /**
     * Opens the current on-disk vault with an already-unwrapped `vault_key`, skipping key
     * derivation. The returned session holds its own copy of [vaultKey].
     */
    fun openWithVaultKey(path: File, vaultKey: ByteArray): VaultSession {
        // The file is read and parsed before the key length is checked. A missing or damaged file
        // therefore reports a format error first.
        val (header, payload, vaultSha256) = readVaultFile(path)
        if (vaultKey.size != VAULT_KEY_BYTES) throw VaultTamperedException()

        // The session owns a private copy. Zeroing it on failure leaves the caller's array
        // untouched.
        val ownKey = vaultKey.copyOf()
        try {
            val (createdUtc, entries) = parseBundle(unsealPayload(header, ownKey, payload))
            return VaultSession(path, header, ownKey, entries, createdUtc, vaultSha256)
        } catch (exception: Exception) {
            ownKey.fill(0)
            throw exception
        }
    }

    // ---- open ---------------------------------------------------------------------------------

    private fun open(path: File, factorSecret: ByteArray, isPassword: Boolean): VaultSession {
        val (header, payload, vaultSha256) = readVaultFile(path)

        val factorSalt: ByteArray
        val factorNonce: ByteArray
        val wrappedKey: ByteArray
        val wrapContext: ByteArray
        // Picks which of the header's two key slots to unwrap. Each slot has its own salt, nonce,
        // wrapped key and context.
        if (isPassword) {
            factorSalt = header.passwordSalt
            factorNonce = header.passwordNonce
            wrappedKey = header.passwordWrappedKey
            wrapContext = VaultFormat.wrapContextPassword(header)
        } else {
            factorSalt = header.recoverySalt
            factorNonce = header.recoveryNonce
            wrappedKey = header.recoveryWrappedKey
            wrapContext = VaultFormat.wrapContextRecovery(header)
        }

        val factorKey = try {
            // KDF params come from the file's header, not KdfParams.DEFAULT, so vaults made with
            // other params still open.
            Kdf.deriveKey(factorSecret, factorSalt, header.kdf)
        } finally {
            factorSecret.fill(0)
        }

        // `null` means AES-GCM's tag check rejected the factor-derived key, i.e. a wrong factor.
        val vaultKey = try {
            AesGcm.decrypt(factorKey, factorNonce, wrapContext, wrappedKey)
        } finally {
            factorKey.fill(0)
        }

        if (vaultKey == null) {
            if (isPassword) throw WrongPasswordException() else throw WrongRecoveryKeyException()
        }

        try {
            val (createdUtc, entries) = parseBundle(unsealPayload(header, vaultKey, payload))
            // Ownership of vaultKey passes to the session. It is zeroed only if unsealing or
            // parsing throws.
            return VaultSession(path, header, vaultKey, entries, createdUtc, vaultSha256)
        } catch (exception: Exception) {
            vaultKey.fill(0)
            throw exception
        }
    }

    /**
     * File layout: a fixed-length prefix that encodes the header length, then the header bytes,
     * then the encrypted payload up to end of file.
     */
    private fun readVaultFile(path: File): Triple<VaultFormat.Header, ByteArray, String> {
        val bytes = try {
            path.readBytes()
        } catch (exception: Exception) {
            throw VaultFormatException(
                "Aegis couldn't open that file. It may have moved, or this phone can't read it right now."
            )
        }
        if (bytes.size < VaultFormat.PREFIX_LEN) throw VaultFormatException()

        val headerLen = VaultFormat.parsePrefix(bytes.copyOfRange(0, VaultFormat.PREFIX_LEN))
        // Rejects a prefix that claims more header bytes than the file holds.
        if (bytes.size < VaultFormat.PREFIX_LEN + headerLen) throw VaultFormatException()

        val headerBytes = bytes.copyOfRange(VaultFormat.PREFIX_LEN, VaultFormat.PREFIX_LEN + headerLen)
        val payload = bytes.copyOfRange(VaultFormat.PREFIX_LEN + headerLen, bytes.size)
        val header = VaultFormat.decodeHeader(headerBytes)
        // The hash covers the whole file, so a later save can tell whether the file changed on
        // disk.
        return Triple(header, payload, VaultSession.sha256Hex(bytes))
    }

    // ---- payload --------------------------------------------------------------------------------

    /** Decrypts the chunked payload and joins the plaintext chunks back together. */
    internal fun unsealPayload(header: VaultFormat.Header, vaultKey: ByteArray, payload: ByteArray): ByteArray {
        // A valid vault always has at least one sealed chunk.
        if (payload.isEmpty()) throw VaultTamperedException()

        // Every sealed chunk carries a 16-byte GCM tag after its plaintext.
        val sealedChunkSize = header.chunkSize + VaultFormat.GCM_TAG_BYTES
        val chunks = ArrayList<ByteArray>()
        var counter = 0L
        var offset = 0
        while (offset < payload.size) {
            // Example: with chunkSize 4096, sealed chunks are 4112 bytes. A 10000-byte payload
            // splits into 4112, 4112 and 1776, and the last yields 1760 plaintext bytes.
            val length = Math.min(sealedChunkSize, payload.size - offset)
            // A piece holding only tag bytes or fewer is rejected. So the final chunk must carry
            // at least one plaintext byte.
            if (length <= VaultFormat.GCM_TAG_BYTES) throw VaultTamperedException()
            val end = offset + length
            val sealed = payload.copyOfRange(offset, end)
            val isLast = end == payload.size
            val nonce = VaultFormat.chunkNonce(header.noncePrefix, counter)
            // The counter and the last-chunk flag are passed into the AAD, binding each chunk's
            // authentication to its position and to whether it ends the payload.
            val aad = VaultFormat.chunkAad(header, header.noncePrefix, counter, isLast)
            val plain = AesGcm.decrypt(vaultKey, nonce, aad, sealed) ?: throw VaultTamperedException()
            // Every chunk except the last must decrypt to exactly chunkSize bytes.
            if (!isLast && plain.size != header.chunkSize) throw VaultTamperedException()
            chunks.add(plain)
            counter += 1L
            offset = end
        }

        // Joins the chunks in counter order into one buffer.
        var total = 0
        for (chunk in chunks) total += chunk.size
        val result = ByteArray(total)
        var position = 0
        for (chunk in chunks) {
            System.arraycopy(chunk, 0, result, position, chunk.size)
            position += chunk.size
        }
        return result
    }

    /** Splits a plaintext bundle back into its creation time and its entries. */
    internal fun parseBundle(bundle: ByteArray): Pair<String, LinkedHashMap<String, ByteArray>> {
        // Every structural problem in the bundle is reported as tampering rather than as a format
        // error.
        fun tampered(): Nothing = throw VaultTamperedException()

        if (bundle.size < 4) tampered()
        // The bundle starts with a 4-byte length of the JSON metadata. Entry bytes follow,
        // concatenated in the order of the entries array.
        val mapLen = VaultFormat.u32At(bundle, 0)
        // Example: mapLen 40 means the JSON is bytes 4 to 44, and entry data starts at cursor 44.
        if (mapLen < 1 || 4 + mapLen > bundle.size) tampered()
        var cursor = mapLen.toInt() + 4

        val root = try {
            StrictJson.parseBytes(bundle.copyOfRange(4, cursor))
        } catch (exception: JsonParseException) {
            tampered()
        }
        if (root !is JVal.JObj) tampered()
        val version = root.map["version"] ?: tampered()
        // Only version 1 is accepted.
        if (version !is JVal.JInt || version.value != 1L) tampered()
        val createdUtc = (root.map["created_utc"] as? JVal.JStr)?.value ?: tampered()
        val entriesArr = (root.map["entries"] as? JVal.JArr)?.items ?: tampered()

        val entries = linkedMapOf<String, ByteArray>()
        for (e in entriesArr) {
            val obj = e as? JVal.JObj ?: tampered()
            val name = (obj.map["name"] as? JVal.JStr)?.value ?: tampered()
            val size = obj.map["size"] as? JVal.JInt ?: tampered()
            // Sizes must fit an Int because they are used as array offsets.
            if (size.value < 0 || size.value > Int.MAX_VALUE) tampered()
            val sizeInt = size.value.toInt()
            try {
                VaultFormat.validateName(name)
            } catch (exception: InvalidEntryNameException) {
                tampered()
            }
            // Duplicate names are rejected, so no entry can silently replace another.
            if (entries.containsKey(name)) tampered()
            // Example: with cursor 44, sizes 3 then 5 take bytes 44 to 47 and 47 to 52.
            val end = sizeInt + cursor
            if (end > bundle.size) tampered()
            entries[name] = bundle.copyOfRange(cursor, end)
            cursor = end
        }
        // Trailing bytes after the last entry are rejected. In the example, the bundle must be
        // exactly 52 bytes.
        if (cursor != bundle.size) tampered()
        return createdUtc to entries
    }
}
