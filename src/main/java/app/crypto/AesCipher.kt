/*
 * Turns a text passphrase into a cipher key, then encrypts strings into Base64 text and decrypts
 * Base64 text back into strings. Both public methods take the same path. padKey stretches the
 * passphrase to the length keySizeFor picks, and the result is wrapped in a SecretKeySpec. The key
 * algorithm name and the Cipher transformation both come from string resources read through the
 * held Context. The data then goes through a single doFinal call. Each caught crypto failure
 * prints its stack trace and gives null instead of being thrown.
 */
package app.crypto

import android.content.Context
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import app.res.ResIds

class AesCipher(private val context: Context) {
    
    //Constants
    private val keySize128 = 16
    private val keySize192 = 24
    private val keySize256 = 32

    /**
     * Picks the smallest of 16, 24 or 32 that is at least length: 10 gives 16, 20 gives 24 and 30
     * gives 32. Any length over 24 gives 32, so a 40-character key gets 32, and padKey then
     * returns it unchanged.
     */
    private fun keySizeFor(length: Int): Int {
        return if (length > keySize128) {
            if (length > keySize192) {
                keySize256
            } else {
                keySize192
            }
        } else {
            keySize128
        }
    }

    // Pads the key with '-' up to the given key size
    private fun padKey(key: String, size: Int): String =
        if(key.length < size) {
            // Appends one '-' for each missing character, so "secret" (6 characters) with size 16
            // gets ten dashes. A key already at or above size comes back as is.
            val missing = size - key.length
            if(missing == 0) key else {
                val buff = StringBuffer(key)
                for(i in 0 until missing) buff.append("-")
                buff.toString()
            }
        } else key

    /**
     * Undoes encrypt: Base64-decodes encText with the DEFAULT flags, decrypts it with the padded
     * key and reads the bytes as UTF-8. Returns null when the text is not valid Base64
     * (IllegalArgumentException), or when the key, padding or block length is rejected.
     */
    fun decrypt(key: String,  encText: String): String? {
        var decrypted: String?
        val keyBytes = padKey(key, keySizeFor(key.length)).toByteArray()
        val encBytes = encText.toByteArray()
        try {
            val decodedBytes = Base64.decode(encBytes, Base64.DEFAULT)
            val skeySpec: SecretKey = SecretKeySpec(keyBytes, context.resources.getString(ResIds.cipherKeyAlgorithm))
            val cipher = Cipher.getInstance(context.resources.getString(ResIds.cipherTransformation))
            cipher.init(Cipher.DECRYPT_MODE, skeySpec)
            val bytes = cipher.doFinal(decodedBytes)
            decrypted = String(bytes, Charset.forName("UTF-8"))
        } catch (e: NoSuchAlgorithmException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            decrypted = null
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            decrypted = null
            e.printStackTrace()
        }

        return decrypted
    }

    /**
     * Encodes text as UTF-8, encrypts it with the padded key and returns Base64 text. DEFAULT
     * flags wrap long output with line breaks, which decrypt accepts. Returns null if the
     * resource-named algorithm or transformation is unknown or the key is rejected.
     */
    fun encrypt(key: String, text: String): String? {
        var encrypted: String?
        val keyBytes = padKey(key, keySizeFor(key.length)).toByteArray()
        val bytes: ByteArray?
        try {
            bytes = text.toByteArray(Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return null
        }
        try {
            val skeySpec: SecretKey? =
                SecretKeySpec(keyBytes, context.resources.getString(ResIds.cipherKeyAlgorithm))
            val cipher = Cipher.getInstance(context.resources.getString(ResIds.cipherTransformation))
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
            val encBytes = cipher.doFinal(bytes)
            encrypted = Base64.encodeToString(encBytes, Base64.DEFAULT)
        } catch (e: NoSuchAlgorithmException) {
            encrypted = null
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            encrypted = null
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            encrypted = null
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            encrypted = null
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            encrypted = null
            e.printStackTrace()
        }

        return encrypted
    }

}
