package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

/**
 * a compares items with equals. b compares them by reference identity.
 */
class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
	override fun a(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem == newItem
	}

	override fun b(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem === newItem
	}
}
