package app.random

import java.security.MessageDigest

/**
 * Hashes a bearer token so cached entries can be tied to it without keeping the token itself.
 * The same token always gives the same hex digest.
 */
object TokenHasher {
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
