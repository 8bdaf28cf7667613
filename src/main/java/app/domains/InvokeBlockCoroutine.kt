/*
 * Holds a suspending block and runs it on demand, returning the block's result.
 */
package app.domains

class InvokeBlockCoroutine(
    private val block: suspend () -> Any?,
) {
    suspend fun run(): Any? = block()
}
