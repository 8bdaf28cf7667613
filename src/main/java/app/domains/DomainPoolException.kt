package app.domains

import java.io.IOException

/** A pool answer that must not be used (e.g. a snapshot that fails verification); it is not retried as a plain failure. */
class DomainPoolException(message: String) : IOException(message)

typealias DomainProbeException = DomainPoolException
