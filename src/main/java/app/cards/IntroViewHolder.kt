/*
 * Binds an intro card with body text, author name and author description. Tapping the author name
 * opens the author's section link when the card has one. The click listener set in init reads
 * introItem, which only bind assigns. A tap before the first bind would therefore throw
 * UninitializedPropertyAccessException.
 */
package app.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import ads.nativead.ActionHandler
import flipboard.service.Section
import extensions.setTextOrGone as setTextOrHide

class IntroViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : SectionItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_intro, parent, false)) {

    private lateinit var introItem: ItemIntroCard
    private val bodyText = itemView.findViewById<TextView>(R.id.package_item_intro_text)
    private val authorName = itemView.findViewById<TextView>(R.id.package_item_intro_author_name)
    private val authorDescription = itemView.findViewById<TextView>(R.id.package_item_intro_author_description)

    init {
        authorName.setOnClickListener {
            onIntroClicked(it)
        }
    }

    private fun onIntroClicked(view: View) {
        // A card without an author section link makes the tap do nothing.
        introItem.authorSectionLink?.let {
            actionHandler.openSectionLink(it)
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val introCard = packageItem as ItemIntroCard
        introItem = introCard
        bodyText.text = introCard.text
        authorName.setTextOrHide(introCard.authorTitle)
        authorDescription.setTextOrHide(introCard.authorDescription)
    }
}
