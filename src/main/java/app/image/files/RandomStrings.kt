/*
 * Random identifiers: newUuid returns a random UUID string, and randomSaltUrlSafe draws from one
 * SecureRandom shared by all calls.
 */
package app.image.files

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID

object RandomStrings {
    private val random = SecureRandom()

    @JvmStatic
    fun newUuid(): String = UUID.randomUUID().toString()

    /**
     * 16 random bytes as URL-safe Base64 without padding.
     */
    @JvmStatic
    fun randomSaltUrlSafe(): String = ByteArray(16).let {
        random.nextBytes(it)
        // 16 bytes encode to 22 characters once padding is dropped; NO_WRAP keeps out the line
        // break Android's Base64 would add.
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
