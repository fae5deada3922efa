/*
 * Shows a profile header (avatar, name, username, follower count and bio) inside a collapsing app
 * bar, filled either from the signed-in user's account or from a section's profile link. onMeasure
 * stacks the child heights and records the collapse distance and the avatar's target scale.
 * onLayout places the children and works out how far the avatar must move to land on its small
 * placeholder. Once attached to an AppBarLayout parent, the offset listener reads those values to
 * shrink and slide the avatar as the bar scrolls, so a measure and layout pass must come before
 * the offsets mean anything.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import utils.ViewUtils.interpolate
import extensions.setTextOrGone
import flipboard.gui.CarouselItemBase
import flipboard.gui.bindView
import flipboard.gui.lazyDimen
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import kotlin.math.min
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes

class ProfileHeaderView(
    context: Context,
    attrs: AttributeSet
) : CarouselItemBase(context, attrs) {
    private val avatarImageViewPlaceholder: View by bindView(IdRes.profile_avatar_placeholder)
    private val avatarImageView: ImageView by bindView(IdRes.profile_avatar)
    private val cardView: View by bindView(IdRes.profile_card)
    private val nameTextView: TextView by bindView(IdRes.profile_name)
    private val usernameAndFollowersCountLayout: View by bindView(IdRes.profile_username_and_followers_count)
    private val usernameTextView: TextView by bindView(IdRes.profile_username)
    private val followersCountSeparatorView: View by bindView(IdRes.profile_followers_count_separator)
    private val followersCountTextView: TextView by bindView(IdRes.profile_followers_count)
    private val bioTextView: TextView by bindView(IdRes.profile_bio)

    private val profileAvatarSize: Int by lazyDimen(DimenRes.profile_avatar_size)
    private val profileButtonsIconSize: Int by lazyDimen(DimenRes.profile_buttons_icon_size)
    private val verifiedIconPadding: Int by lazyDimen(DimenRes.verified_icon_padding)

    /**
     * Held in a field so the same listener instance added in onAttachedToWindow is the one removed
     * in onDetachedFromWindow.
     */
    private val offsetListener = AppBarOffsetListener()
    /**
     * Set in onMeasure to minimumHeight minus measuredHeight, so it is zero or negative, matching
     * the sign of the app bar's vertical offset.
     */
    private var collapsibleHeight = 0f

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.profile_header_view, this)
        // The callbacks are read at click time, so they can be assigned after construction;
        // avatar, name and username all share the profile callback.
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * Reads the account registered under "flipboard"; with no account only the name is set, to the
     * default string, and avatar URL, username and bio stay null.
     */
    fun bindAccount(context: Context) {
        var avatarUrl: String? = null
        var name: String? = null
        var username: String? = null
        var bio: String? = null
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account != null) {
            avatarUrl = account.avatarUrl
            name = account.name
            username = "@${account.username}"
            bio = account.profile.description
        } else {
            name = context.getString(StringRes.profile_default_name)
        }
        // Built from account?.name, which is null when no account exists, not from the default
        // name shown in the text view.
        val placeholderAvatar = FollowerCountFormatter.createDefaultAvatar(context, account?.name, profileAvatarSize)
        // The network request runs only when there is an avatar URL; otherwise the generated
        // placeholder is set directly.
        if (avatarUrl != null) {
            ImageManager.createRequestBuilder(context)
                .originalSize()
                .placeholder(placeholderAvatar)
                .fallbackUrl(avatarUrl)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderAvatar)
        }
        nameTextView.setTextOrGone(name)
        usernameTextView.setTextOrGone(username)
        bioTextView.setTextOrGone(bio)
    }

    /**
     * The title always comes from the section; username, bio, avatar and verified type are filled
     * only when the section has a profile link.
     */
    fun bindSection(section: Section) {
        val title = section.title
        val profileSectionLink = section.meta.profileSectionLink
        var avatarImage: Image? = null
        var username: String? = null
        var bio: String? = null
        var verifiedType: String? = null
        if (profileSectionLink != null) {
            avatarImage = profileSectionLink.image
            username = "@${profileSectionLink.username}"
            bio = profileSectionLink.description
            verifiedType = profileSectionLink.verifiedType
        }
        val placeholderAvatar = FollowerCountFormatter.createDefaultAvatar(context, title, profileAvatarSize)
        if (avatarImage != null) {
            ImageManager.createRequestBuilder(context)
                .originalSize()
                .placeholder(placeholderAvatar)
                .image(avatarImage)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderAvatar)
        }
        nameTextView.setTextOrGone(title)
        // Any non-null verified type puts the verified icon in the right-hand drawable slot of the
        // name.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_verified, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        usernameTextView.setTextOrGone(username)
        bioTextView.setTextOrGone(bio)
    }

    /**
     * The user's hide-follower-count setting overrides any count passed in.
     */
    fun setFollowersCount(count: String?) {
        val hidesFollowerCount = FlipboardManager.instance.user.hidesFollowerCount()
        if (hidesFollowerCount) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator is shown only for a non-blank count, so the username is not followed
            // by a dangling separator.
            followersCountSeparatorView.visibility = if (!count.isNullOrBlank()) View.VISIBLE else View.GONE
            followersCountTextView.setTextOrGone(count)
        }
    }

    /**
     * Registers only when the direct parent is an AppBarLayout; any other parent gets no collapse
     * animation.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetListener)
    }

    /**
     * Removal happens before super so the parent reference is still in place.
     */
    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetListener)
        super.onDetachedFromWindow()
    }

    /**
     * The value placeTop returns advances the top cursor tt; the card and bio do not advance it,
     * so the avatar starts at the same top as the card.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var tt = paddingTop
        val lx = paddingLeft
        val rx = r - l - paddingRight
        with(CarouselItemBase) {
            placeTop(cardView, tt, lx, rx, Gravity.CENTER_HORIZONTAL)
            tt += placeTop(avatarImageView, tt, lx, rx, Gravity.START)
            tt += placeTop(nameTextView, tt, lx, rx, Gravity.START)
            tt += placeTop(usernameAndFollowersCountLayout, tt, lx, rx, Gravity.START)
            placeTop(bioTextView, tt, lx, rx, Gravity.START)

            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val insets = lx
            // The placeholder is centred vertically in the band from 0 to minimumHeight, the
            // collapsed bar height, at the start edge.
            layoutStart(avatarImageViewPlaceholder, if (rtl) rx else insets, 0, minimumHeight, Gravity.CENTER_VERTICAL, rtl)
            // Offsets that move the avatar onto its placeholder once the header is fully collapsed
            avatarTranslationX = if (rtl) {
                // These offsets line up the centres: with both lefts at 16, a placeholder 40 wide
                // and an avatar 96 wide, the LTR result is 0 + (40 - 96) / 2 = -28, moving the
                // avatar centre from 64 to 36.
                avatarImageViewPlaceholder.right - avatarImageView.right -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
            } else {
                avatarImageViewPlaceholder.left - avatarImageView.left +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
            }
            // The same centre alignment applied vertically, using the heights.
            avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
        }
    }

    /**
     * Every child gets the parent's specs; the measured height sums only the stacked rows, leaving
     * out the card and the placeholder.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)

        var h = 0
        with(CarouselItemBase) {
            h += heightOf(avatarImageView)
            h += heightOf(nameTextView)
            h += heightOf(usernameAndFollowersCountLayout)
            h += heightOf(bioTextView)
        }

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.resolveSize(h, heightMeasureSpec))
        // Example: minimumHeight 200 and measured height 600 give -400.
        collapsibleHeight = (minimumHeight - measuredHeight).toFloat()

        // Skips the division when the avatar has no width; an icon size of 32 over an avatar width
        // of 96 gives a scale of about 0.33.
        if (avatarImageView.measuredWidth > 0) {
            avatarScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // The offset is negative while collapsing, so the positive translation cancels the
            // scroll and keeps the card in place; the avatar's Y uses the same compensation.
            cardView.translationY = -verticalOffset.toFloat()
            // Avatar shrinks and slides toward its placeholder during the first part of the collapse
            val collapseProgress = min(verticalOffset / collapsibleHeight / .4f, 1f)
            // At progress 0 the scale is 1, and at progress 1 it is avatarScale.
            val scale = interpolate(collapseProgress, 1f, avatarScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = collapseProgress * avatarTranslationX
            avatarImageView.translationY = collapseProgress * avatarTranslationY - verticalOffset
        }
    }

    /**
     * Written by onLayout and onMeasure and read only by the offset listener; the defaults mean no
     * movement and no scaling until a pass has run.
     */
    private var avatarTranslationX = 0
    private var avatarTranslationY = 0
    private var avatarScale = 1.0f
}
