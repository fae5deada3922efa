package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

/**
 * areContentsTheSame compares items with equals. areItemsTheSame compares them by reference identity.
 */
class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
	override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem == newItem
	}

	override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem === newItem
	}
}
