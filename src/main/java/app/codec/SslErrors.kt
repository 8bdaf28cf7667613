package app.codec

import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/** Tells TLS certificate failures apart from other network errors. */
object SslErrors {
    /**
     * True when the error or one of its causes is a certificate or handshake failure.
     * [includePlainSsl] also counts any other SSLException; [causesOnly] skips the error itself.
     */
    @JvmStatic
    fun isCertificateFailure(error: Throwable?, includePlainSsl: Boolean, causesOnly: Boolean): Boolean {
        var current = if (causesOnly) error?.cause else error
        var depth = 0
        while (current != null && depth < 16) {
            if (current is CertificateException || current is SSLPeerUnverifiedException ||
                current is SSLHandshakeException) return true
            if (includePlainSsl && current is javax.net.ssl.SSLException) return true
            current = current.cause
            depth++
        }
        return false
    }
}
