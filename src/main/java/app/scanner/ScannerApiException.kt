package app.scanner

/**
 * The SDK's one API error: the backend `code`, the HTTP status (0 when the error did not come from an
 * HTTP reply) and the message. Callers also name it ScanException, ScanRequestException,
 * scanner.ScannerException and api.ApiException; the typealiases below keep the Kotlin spellings.
 */
open class ScannerApiException(
    @JvmField val code: Int,
    @JvmField val httpStatus: Int,
    @JvmField val errorMessage: String?,
) : Exception(errorMessage) {
    /** Same as [httpStatus]. */
    val status: Int
        get() = httpStatus
}

typealias ScanException = ScannerApiException

typealias ScanRequestException = ScannerApiException
