/*
 * Section snapshot fetched by URL: table of contents (JSON key "toc_data"), section meta, optional
 * sidebar groups and feed items.
 */
package flipboard.jira.model

import base.BaseModel
import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section

data class SelectedSection(
        @SerializedName("toc_data") val tocSection: TocSection,
        val meta: Section.Meta,
        val sidebar: List<SidebarGroup>?,
        val items: List<FeedItem>) : BaseModel()
