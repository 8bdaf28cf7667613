/*
 * Starting a call's background task simply runs pollCallStatus.
 */
package app.torlano.call

internal suspend fun CallSession.startCallTask() = pollCallStatus()
