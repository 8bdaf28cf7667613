/*
 * Calls the suspend block in the caller's coroutine and returns its result.
 */
package live.room

private suspend fun <T> invokeBlock(block: suspend () -> T): T {
    return block()
}
