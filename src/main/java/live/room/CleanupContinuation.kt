/*
 * Hands the pager back to the feed through the page controller's exitToFeed.
 */
package live.room

import app.feed.FeedRoom

private suspend fun cleanup(coordinator: RoomCoordinator, pager: FeedRoom) {
    coordinator.pageController.exitToFeed(pager)
}
