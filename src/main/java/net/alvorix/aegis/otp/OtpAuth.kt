package net.alvorix.aegis.otp

object OtpAuth {
    private fun parseFail(message: String): Nothing = throw OtpAuthParseException(message)

    fun parse(uriText: String): ParsedOtp {
        val text = uriText.trim()
        val hashIndex = text.indexOf('#')
        val i = text.indexOfFirst { it.code < 0x20 || it.code == 0x7F }
        if (i >= 0 || (hashIndex >= 0 && hashIndex < text.length - 1)) {
            parseFail("That code setup text isn't written correctly.")
        }
        val schemeEnd = text.indexOf("://")
        // A result of 0 means the text has an empty scheme, as in "://x", so this also rejects
        // text with no "://" at all.
        if (schemeEnd <= 0) parseFail("That code setup text isn't complete. Check it and try again.")
        if (!text.substring(0, schemeEnd).equals("otpauth", ignoreCase = true)) {
            parseFail("That code setup text isn't complete. Check it and try again.")
        }
        val rest = text.substring(schemeEnd + 3).removeSuffix("#")
        val q = rest.indexOf('?')
        val pathPart = if (q >= 0) rest.substring(0, q) else rest
        val query = if (q >= 0) rest.substring(q + 1) else ""
        val slash = pathPart.indexOf('/')
        // slash <= 0 rejects both "totp" with no '/' and a path that starts with '/'.
        if (slash <= 0) parseFail("That code setup text isn't complete. Check it and try again.")
        val type = pathPart.substring(0, slash).lowercase()
        if (type != "totp" && type != "hotp") {
            parseFail("Aegis only handles the two usual kinds of codes.")
        }
        val label = percentDecode(pathPart.substring(slash + 1))
        if (label.isEmpty()) parseFail("That code setup text has no account name.")

        val params = mutableMapOf<String, String>()
        if (query.isNotEmpty()) {
            for (pair in query.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                if (eq < 0) parseFail("That code setup text isn't written correctly.")
                val key = percentDecode(pair.substring(0, eq)).lowercase()
                val value = percentDecode(pair.substring(eq + 1))
                // Keys are compared after decoding and lowercasing, so "Secret=A&secret=B" counts
                // as a duplicate and fails.
                if (params.put(key, value) != null) parseFail("That code setup text isn't written correctly.")
            }
        }
        val secretRaw = params["secret"] ?: parseFail("That code setup text is missing its secret key.")
        val secret = try {
            Otp.normalizeSecret(secretRaw)
        } catch (e: SecretFormatException) {
            parseFail(e.message ?: "That code setup text's secret key isn't written correctly.")
        }
        val algorithm = (params["algorithm"] ?: "SHA1").uppercase()
        if (algorithm !in setOf("SHA1", "SHA256", "SHA512")) {
            parseFail("Aegis doesn't handle that kind of code.")
        }
        // A missing value takes the default d, and a non-integer fails. Ranges are checked by the
        // callers that follow.
        fun parseIntParam(v: String?, d: Int, name: String): Int = if (v == null) d else v.toIntOrNull()
            ?: parseFail("That code's $name isn't written correctly.")
        val digits = parseIntParam(params["digits"], 6, "digits")
        if (digits !in 6..8) parseFail("Codes must be 6, 7 or 8 digits long.")
        val period = parseIntParam(params["period"], 30, "period")
        if (period !in 5..300) parseFail("That code's time step isn't one Aegis can use.")
        // For hotp the counter is required and must parse. For totp an absent or unparseable
        // counter quietly becomes 0.
        val counter = if (type == "hotp") {
            val c = params["counter"] ?: parseFail("That code setup text is missing its counter.")
            c.toLongOrNull() ?: parseFail("That code's counter isn't written correctly.")
        } else {
            params["counter"]?.toLongOrNull() ?: 0L
        }
        if (counter < 0) parseFail("That code's counter isn't written correctly.")
        var issuerFromLabel: String? = null
        var account = label
        val colon = label.indexOf(':')
        if (colon >= 0) {
            issuerFromLabel = label.substring(0, colon).trim()
            account = label.substring(colon + 1).trim()
        }
        if (account.isEmpty()) parseFail("That code setup text has no account name.")
        val issuerParam = params["issuer"]?.trim()
        // The flag is set only when both issuers are non-empty and differ. For example, label
        // "Acme:bob" with issuer=Other gives issuer "Other", account "bob" and mismatch true.
        val mismatch = issuerParam != null && issuerFromLabel != null &&
            issuerParam.isNotEmpty() && issuerFromLabel.isNotEmpty() && issuerParam != issuerFromLabel
        val issuer = when {
            !issuerParam.isNullOrEmpty() -> issuerParam
            !issuerFromLabel.isNullOrEmpty() -> issuerFromLabel
            else -> ""
        }
        return ParsedOtp(issuer, account, secret, type, algorithm, digits, period, counter, mismatch)
    }

    /** Decodes percent-escapes only; `+` stays literal. Other characters are kept as their UTF-8 bytes. */
    fun percentDecode(s: String): String {
        val out = mutableListOf<Byte>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // An escape needs two characters after '%'. If those characters are not hex, the '%'
            // is copied literally.
            if (c == '%' && i + 2 < s.length) {
                val hex = s.substring(i + 1, i + 3)
                val v = hex.toIntOrNull(16)
                if (v != null) {
                    out.add(v.toByte())
                    i += 3
                    continue
                }
            }
            c.toString().toByteArray(Charsets.UTF_8).forEach { out.add(it) }
            i += 1
        }
        // Escaped and literal bytes are decoded together, so "%C3%A9" becomes one character.
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
