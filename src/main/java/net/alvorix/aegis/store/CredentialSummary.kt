package net.alvorix.aegis.store

/** Everything about a login EXCEPT its secrets. */
public data class CredentialSummary(
    val id: String,
    val title: String,
    val username: String,
    val url: String,
)
