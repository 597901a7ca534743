/*
 * Feeds a pagination scroll listener from the activity's own isLoading and isLastPage flags, and
 * asks the activity to download more history when more items are needed.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import androidx.recyclerview.widget.LinearLayoutManager

internal class ConfigListScrollListener(
    linearLayoutManager: LinearLayoutManager,
    private val activity: ChatSchoolRunActivity
) : ChatSchoolRunActivity.PaginationScrollListener(
    linearLayoutManager
) {
    override val isLoading: Boolean
        get() = activity.isLoading

    override val isLastPage: Boolean
        get() = activity.isLastPage

    override fun loadMoreItems() {
        // isLoading above reads this same flag, so it reports true from here until other code
        // clears it.
        activity.isLoading = true
        activity.downloadHistory()
    }
}
