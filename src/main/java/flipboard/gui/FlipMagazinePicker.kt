/*
 * Shows a vertical list from which the user picks a magazine to flip into, or starts creating a
 * new one. The constructor builds a flat list of typed items: a header, a create row, and the
 * user's magazines except the one whose remoteid equals folderId. If no magazines remain, it adds
 * suggested-magazine rows instead, and it appends community groups once a background fetch
 * returns. The adapter reads the shared items list, each item's viewType picks a view holder, and
 * binding casts the item back to its subtype. Tapping a magazine row passes it to flipInTo, while
 * create and suggested rows open the magazine creation screen.
 */
package flipboard.gui

import app.R
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.bindTo
import extensions.flipboardActivity
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.service.FeatureToggles
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.util.ImageManager
import rx.ObserverAdapter
import utils.DrawableUtils
import utils.ViewUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale

class FlipMagazinePicker(
	private val activity: FlipboardActivity,
	folderId: String?,
	private val flipInTo: (Magazine) -> Unit
) {

	/**
	 * Each viewType number must match a branch in onCreateViewHolder, and any value other than 0,
	 * 1 or 2 falls through to MagazineViewHolder.
	 */
	private sealed class FlipUiItem(val viewType: Int) {
		class HeaderItem(val title: String): FlipUiItem(0)
		/**
		 * Holds the picker's folderId, which is forwarded as remoteIdToAddTo when the user creates
		 * a magazine from this row.
		 */
		class CreateMagazineItem(val remoteId: String?) : FlipUiItem(1)
		class SuggestedMagazineItem(
			val titleResId: Int,
			val backgroundResId: Int,
			val magazineVisibility: MagazineVisibility,
			val remoteId: String?
		) : FlipUiItem(2)

		class MagazineItem(val magazine: Magazine) : FlipUiItem(3)
	}

	/**
	 * Declared before contentView because property initializers run in declaration order, and
	 * contentView's apply block reads this field.
	 */
	private val adapter = MagazinePickerAdapter()

	val contentView = RecyclerView(activity).apply {
		layoutManager = LinearLayoutManager(flipboardActivity, RecyclerView.VERTICAL, false)
		adapter = this@FlipMagazinePicker.adapter
	}

	/**
	 * Replaced as a whole rather than mutated, and read by the adapter on every call, so each
	 * replacement must be followed by notifyDataSetChanged.
	 */
	private var items: List<FlipUiItem> = emptyList()

	init {
		// Build the UI list
		items = buildList {
			add(FlipUiItem.HeaderItem(activity.resources.getString(R.string.magazines)))
			// The create row always sits directly under the first header, whatever the user owns.
			add(FlipUiItem.CreateMagazineItem(folderId))
			// Add all magazines from profile, filtered by current folder
			FlipboardManager.instance.user.allMagazines
				.filter { it.remoteid != folderId }
				.run {
					addAll(
						map { FlipUiItem.MagazineItem(it) }
					)
					// isEmpty() refers to the filtered magazine list (the run receiver), not the
					// list being built, which already holds two items. For example, a user whose
					// only magazine has remoteid equal to folderId gets six items: two headers,
					// the create row and three suggestions.
					if (isEmpty()) {
						add(FlipUiItem.HeaderItem(activity.getString(R.string.suggested_magazines_to_make)))
						// The Pair only lets the three suggestion rows share one visibility and
						// one folderId through first and second.
						Pair(MagazineVisibility.publicMagazine, folderId).apply {
							add(FlipUiItem.SuggestedMagazineItem(R.string.suggested_magazine_first_title, R.color.suggested_magazine_first_background, first, second))
							add(FlipUiItem.SuggestedMagazineItem(R.string.suggested_magazine_second_title, R.color.suggested_magazine_second_background, first, second))
							add(FlipUiItem.SuggestedMagazineItem(R.string.suggested_magazine_third_title, R.color.suggested_magazine_third_background, first, second))
						}
					}
				}
		}
		// Notifies after the first assignment so the adapter's count matches items before any
		// layout pass.
		adapter.notifyDataSetChanged()

		// Fetch the user's community groups
		ViewUtils.observeOnMain(
			FlipboardManager.instance
				.flapClient.client.getUserCommunityGroups(FlipboardManager.instance.user.userID)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.bindTo(contentView)
		)
			.doOnNext { result ->
				val newList = buildList {
					// communities may be null, and the current folder is filtered out here as
					// well. If nothing remains, the early return leaves items and the adapter
					// untouched.
					val list = result.communities?.filter { it.remoteid != folderId }
					// Bail if the list is empty
					if (list.isNullOrEmpty()) return@doOnNext

					// Build list
					addAll(items)
					// Groups go after everything built in init, suggestion rows included, under a
					// header uppercased with the device's default locale.
					add(
						FlipUiItem.HeaderItem(
							activity.resources.getString(R.string.profile_metric_groups_plural).uppercase(Locale.getDefault())
						)
					)
					addAll(
						list.map { FlipUiItem.MagazineItem(it) }
					)
				}

				// The new list is assigned before the notify, so the adapter never reports a count
				// that differs from items.
				items = newList
				adapter.notifyDataSetChanged()
			}
			.subscribe(ObserverAdapter<CommunityListResult>())
	}

	private inner class MagazinePickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		/**
		 * Returns the number stored on the item, which decides the holder type that
		 * onCreateViewHolder builds.
		 */
		override fun getItemViewType(position: Int): Int {
			return items[position].viewType
		}

		override fun getItemCount(): Int = items.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return when (viewType) {
				0 -> HeaderViewHolder(parent)
				1 -> CreateMagazineViewHolder(parent)
				2 -> SuggestedMagazineViewHolder(parent)
				else -> MagazineViewHolder(parent, flipInTo)
			}
		}

		/**
		 * Each cast holds only while getItemViewType and onCreateViewHolder keep pairing each item
		 * subtype with its own holder.
		 */
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			when (holder) {
				is HeaderViewHolder -> holder.bind(items[position] as FlipUiItem.HeaderItem)
				is CreateMagazineViewHolder -> holder.bind(items[position] as FlipUiItem.CreateMagazineItem)
				is SuggestedMagazineViewHolder -> holder.bind(items[position] as FlipUiItem.SuggestedMagazineItem)
				is MagazineViewHolder -> holder.bind(items[position] as FlipUiItem.MagazineItem)
				else -> Unit
			}
		}
	}

	private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)
	) {
		private val headerTextView by bindView<TextView>(R.id.flip_ui_header_title)

		fun bind(header: FlipUiItem.HeaderItem) {
			headerTextView.text = header.title
		}
	}

	/**
	 * The icon and text never vary, so they are set once in init. Bind only records remoteId,
	 * which the click handler reads later, so a recycled holder uses the most recent row's value.
	 */
	private class CreateMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)
	) {
		private val titleTextView by bindView<TextView>(R.id.flip_ui_item_title)
		private val descriptionTextView by bindView<TextView>(R.id.flip_ui_item_description)
		private val imageView by bindView<ImageView>(R.id.flip_ui_item_image)

		private var remoteId : String? = null

		init {
			itemView.run {
				val context = this.flipboardActivity
				imageView.apply {
					setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_magazine_icon))
					setColorFilter(DrawableUtils.getColor(context, R.color.create_magazine_icon_tint))
					setBackgroundResource(R.drawable.create_magazine_icon_background)
				}

				// Set text
				titleTextView.text = context.getString(R.string.create_magazine)
				descriptionTextView.text = context.getString(R.string.create_magazine_description)

				setOnClickListener { view ->
					openCreateMagazine(context, this@CreateMagazineViewHolder, view)
				}
			}
		}

		private fun openCreateMagazine(
			activity: FlipboardActivity,
			holder: CreateMagazineViewHolder,
			view: View
		) {

			// Uses the same request code and navFrom value as the suggested-magazine rows.
			CreateCustomMagazineActivity.launcher.start(
				activity = activity,
				analyticsType = CreateCustomMagazineActivity.MagazineType.Magazine,
				anonymous = false,
				navFrom ="flip_ui",
				requestCode = 2732,
				remoteIdToAddTo = holder.remoteId
			)
		}

		/**
		 * Only stores the id. Nothing visible changes, because the row's look is fixed in init.
		 */
		fun bind(magazineCreateItem: FlipUiItem.CreateMagazineItem) {
			remoteId = magazineCreateItem.remoteId
		}
	}

	private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)
	) {
		private val titleTextView by bindView<TextView>(R.id.flip_ui_item_title)
		private val descriptionTextView by bindView<TextView>(R.id.flip_ui_item_description)
		private val imageView by bindView<ImageView>(R.id.flip_ui_item_image)

		private var title : String? = null
		private var visibility : MagazineVisibility? = null
		private var remoteId : String? = null

		init {
			// The description is hidden once for the holder's whole life, since bind never sets
			// it.
			descriptionTextView.visibility = View.GONE

			itemView.run {
				setOnClickListener { view ->
					openCreateMagazine(this@SuggestedMagazineViewHolder, view)
				}
			}
		}

		/**
		 * Reads remoteId, title and visibility at click time, so it uses whatever the most recent
		 * bind stored.
		 */
		private fun openCreateMagazine(holder: SuggestedMagazineViewHolder, view: View) {
			val activity = holder.itemView.flipboardActivity

			CreateCustomMagazineActivity.launcher.start(
				activity = activity,
				analyticsType = CreateCustomMagazineActivity.MagazineType.Magazine,
				anonymous = false,
				navFrom ="flip_ui",
				requestCode = 2732,
				remoteIdToAddTo = holder.remoteId,
				magazineTitle = holder.title,
				magazineVisibilityType = holder.visibility
			)
		}

		fun bind(suggestedMagazineCreateItem: FlipUiItem.SuggestedMagazineItem) {
			itemView.run {
				imageView.setBackgroundResource(suggestedMagazineCreateItem.backgroundResId)

				// Set text
				title = context.getString(suggestedMagazineCreateItem.titleResId).also {
					titleTextView.text = it
				}

				// The qualified this is needed because inside itemView.run a bare visibility would
				// resolve to the View's own visibility property.
				this@SuggestedMagazineViewHolder.visibility = suggestedMagazineCreateItem.magazineVisibility
				remoteId = suggestedMagazineCreateItem.remoteId
			}
		}
	}

	private class MagazineViewHolder(
		parent: ViewGroup,
		private val flipInTo: (Magazine) -> Unit
	) : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)
	) {
		private val titleTextView by bindView<TextView>(R.id.flip_ui_item_title)
		private val descriptionTextView by bindView<TextView>(R.id.flip_ui_item_description)
		private val backgroundImageView by bindView<ImageView>(R.id.flip_ui_item_image)

		private fun openMagazine(
			magazine: Magazine,
			activity: FlipboardActivity,
			holder: MagazineViewHolder,
			view: View
		) {
			// Only community feeds are gated. Anonymous users are prompted before the email check.
			// A signed-in user with no flipboard service skips both prompts and flips directly.
			if (magazine.feedType == "community") {
				val user = FlipboardManager.instance.user
				val userAccount = user.getAccount("flipboard")
				val userService: UserService? = userAccount?.getUserService()

				if (user.isAnonymous) {
					// Ask user to create an account
					FeatureToggles.showCreateAccountPrompt(activity, "flip")
					return
				}

				if (userService != null && !userService.getConfirmedEmail()) {
					// Ask user to confirm their email
					FeatureToggles.showConfirmEmailPrompt(
						activity,
						magazine.remoteid,
						magazine.title,
						userService.getEmail(),
						"flip",
						"flip_ui"
					)
					return
				}
			}

			// Reached for any non-community magazine, or for a community once both checks pass.
			holder.flipInTo(magazine)
		}

		fun bind(flipUIItem: FlipUiItem.MagazineItem) {
			itemView.run {
				val activity = this.flipboardActivity
				val magazine = flipUIItem.magazine

				// Set text
				titleTextView.text = magazine.title
				// Shows the visibility value's toString form as the row description.
				descriptionTextView.text = magazine.magazineVisibility.toString()
				backgroundImageView.setBackgroundColor(ViewUtils.resolveColor(activity, R.color.magazine_image_background))

				// Set Magazine image
				ImageManager.createRequestBuilder(activity)
					.load(magazine.image)
					.into(backgroundImageView)

				// The listener is replaced on every bind, so a recycled row opens the magazine it
				// currently displays.
				setOnClickListener { view ->
					openMagazine(magazine, activity, this@MagazineViewHolder, view)
				}
			}
		}
	}
}
