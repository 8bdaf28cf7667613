package app.domains

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches one signed domain list from a snapshot URL of the pool config. The list is JSON
 * `{"key_id", "version", "hosts": [...], "signature"}`; the signature is Ed25519, made with the key
 * that snapshotVerificationKeys holds under key_id (base64 of the 32-byte public key), over the
 * UTF-8 text `productCode \n version \n host1 \n host2 …`. An unreachable or unreadable list gives
 * null; a list that fails verification throws DomainPoolException.
 */
internal class SnapshotListFetcher(
    private val pool: DomainPool,
    private val url: String,
) {
    class SignedList(val version: Long, val hosts: List<String>)

    suspend fun run(): SignedList? {
        val target = pool.parseUrlOrNull(url) ?: return null
        val body = pool.runWithTimeout(2_000L) { pool.sendRequest(Request.Builder().url(target).build(), true) as String? } ?: return null
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val version = json.optLong("version", -1L)
        val array = json.optJSONArray("hosts") ?: return null
        val hosts = List(array.length()) { array.optString(it) }
        val key = pool.config.snapshotVerificationKeys[json.optString("key_id")]
        val text = (listOf(pool.config.productCode, version.toString()) + hosts).joinToString("\n")
        if (version < 0 || key == null || !verify(key, text, json.optString("signature"))) {
            throw DomainPoolException("Domain snapshot failed verification: $url")
        }
        return SignedList(version, hosts)
    }

    private fun verify(publicKey: String, text: String, signature: String): Boolean =
        runCatching {
            // X.509 prefix of an Ed25519 public key, followed by the raw 32 bytes.
            val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(prefix + Base64.getDecoder().decode(publicKey)))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(text.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
}
