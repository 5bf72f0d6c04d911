package net.alvorix.aegis.store

/** A stored login. */
public data class CredentialEntry(
    val id: String,
    val title: String,
    val username: String,
    val password: String,
    val url: String,
    val notes: String,
    val createdUtc: String,
    val modifiedUtc: String,
)
