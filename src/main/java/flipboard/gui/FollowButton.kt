/*
 * Shows a follow control whose flipper switches between a follow label and a following button, and
 * turns taps into follow or unfollow actions for the assigned section. Each tap goes through
 * setFollowing. When an onFollowButtonClicked callback is set, setFollowing hands the choice to it
 * and flips at once. Otherwise it runs its own chain of account checks, login prompts, a
 * minimum-sections guard, a follow with an optional personalize offer, or an unfollow
 * confirmation. Without a callback, the flipper follows section.isFollowing on assignment and
 * attach, and FollowingChanged events while attached.
 */
package flipboard.gui

import ai.ColorRes2
import ai.DimenRes
import ai.DrawableRes
import ai.IdRes
import ai.LayoutRes
import ai.Selectable
import ai.StringRes
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.io.FavoritesRepository
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.AppSettings as User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil
import flipboard.util.ViewUtil
import app.feed.ui.PersonalizeTopicDialog
import app.feed.ui.TopicCustomizeSheet
import dialogs.DialogActionListener
import dialogs.FLDialog
import utils.DrawableUtils
import utils.StringUtils
import utils.ViewUtils
import app.feedui.SectionTitleItem
import app.feedui.TitledItem
import ads.nativead.FlipboardLauncher
import helpers.activity
import extensions.bindTo

class FollowButton : FrameLayout {

    /**
     * Syncs the flipper to the section's follow state only when no onFollowButtonClicked callback
     * is set; with a callback, taps drive the flipper instead. The JvmName keeps this setter apart
     * from setSection.
     */
    var section: Section? = null; @JvmName("assignSection") set(value) { field = value; if (value != null && onFollowButtonClicked == null) setFlipperState(followingButtonFlipper, value.isFollowing) }

    /**
     * Stored here because setOnClickListener is overridden. It fires after each inner follow or
     * unfollow tap.
     */
    private var clickListener: OnClickListener? = null

    var requireAccount: Boolean = false
        set(value) {
            field = value
            val followButton = followButton
            val layoutParams = followButton.layoutParams
            val user = FlipboardManager.instance.user
            // Logged-out users get the fixed follow_button_width dimension and everyone else gets
            // wrap content. This runs on every assignment, even when the value is unchanged.
            layoutParams.width =
                if (user.isLoggedOut) resources.getDimensionPixelOffset(DimenRes.follow_button_width)
                else ViewGroup.LayoutParams.WRAP_CONTENT
            if (user.isLoggedOut && value) {
                val drawable = ViewUtils.getDrawable(activity, DrawableRes.follow_icon)
                drawable.colorFilter = DrawableUtils.getColor(context, ColorRes2.follow_icon_tint)
                // The icon is drawn at 65% of its intrinsic size; for example, 48 by 48 becomes 31
                // by 31 after truncation.
                drawable.setBounds(
                    0,
                    0,
                    (drawable.intrinsicWidth * 0.65).toInt(),
                    (drawable.intrinsicHeight * 0.65).toInt()
                )
                followButton.setCompoundDrawables(drawable, null, null, null)
                followButton.setText(StringRes.follow_with_account)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
                followButton.setText(StringRes.follow)
            }
        }
    var ad: Ad? = null
    var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    var feedId: String? = null; @JvmName("assignFeedId") set
    /**
     * As with feedId, the generated setter is renamed so that the explicit setFrom can exist
     * without a JVM signature clash.
     */
    var from: String = "follow_button"; @JvmName("assignFrom") set; fun setFrom(from: String) { this.from = from }

    private val followButton: TextView by bindView(IdRes.follow_button_label)

    private val followingButton: FLChameleonImageView by bindView(IdRes.following_button)

    private val followingButtonFlipper: ViewFlipper by bindView(IdRes.following_button_flipper)

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        setup()
    }

    private fun setup() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        // Inflation comes first because the bound label, button and flipper are children of this
        // layout, and the listeners below need them.
        inflater.inflate(LayoutRes.follow_button, this, true)
        followButton.setOnClickListener {
            onFollowClicked()
        }
        followingButton.setOnClickListener {
            onUnfollowClicked()
        }

        val manager = FlipboardManager.instance
        // These animations play when setFlipperState changes the displayed child.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(manager.context, Selectable.flip_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(manager.context, Selectable.flip_out)
    }

    private fun onFollowClicked() {
        setFollowing(true)
        // The external listener runs after setFollowing has started its flow, which may still be
        // waiting on a dialog or a login.
        clickListener?.onClick(this)
    }

    private fun onUnfollowClicked() {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    /**
     * Invoked by tryShowPersonalizeSheet just before the personalize sheet opens.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null

    private fun onFollowingChanged(event: FollowingChanged) {
        val section = event.section
        // Ignores events while a callback owns the state. It also ignores events for other
        // sections, matched by remote id.
        if (onFollowButtonClicked == null && this.section?.hasRemoteId(section.remoteId) == true) {
            setFlipperState(followingButtonFlipper, section.isFollowing)
        }
    }

    private fun showUnfollowDialog(section: Section) {
        val confirmDialog = FLDialog()
        confirmDialog.setTitle(StringRes.unfollow_confirmation_title)
        confirmDialog.setMessage(
            StringUtils.format(resources.getString(StringRes.unfollow_confirmation_message), section.title)
        )
        confirmDialog.setPositiveButton(StringRes.unfollow)
        confirmDialog.setNegativeButton(StringRes.cancel)
        confirmDialog.setActionListener(object : DialogActionListener {
            override fun onAction(dialog: DialogFragment) {
                val user = FlipboardManager.instance.user
                val metrics = section.adMetrics
                // The only unfollow in this class happens here, on the dialog's positive action.
                // It passes along from, the section's unfollow metric if any, and the ad.
                user.unfollow(
                    section, true, from,
                    metrics?.unfollow, ad
                )
                ViewUtil.showMessage(this@FollowButton, this@FollowButton.context, StringRes.unfollowed_message, -1)
            }
        })
        confirmDialog.show(activity, "unfollow_confirmation")
    }

    private fun tryShowPersonalizeSheet(section: Section) {
        // Passed to user.follow as a callback. It offers the sheet only for a personalizable
        // section and a logged-in user, and only while the dynamic feed count is below the
        // configured favorites maximum.
        if (section.canPersonalize && !FlipboardManager.instance.user.isLoggedOut
            && FavoritesRepository.countDynamicFeeds() < AppConfig.current().maxFavoritesCount
        ) {
            onShowPersonalizeSheet?.let { it() }

            // Offers to personalize the topic; the personalize dialog opens only if the user accepts
            TopicCustomizeSheet.show(
                activity,
                section,
                UsageEvent.MethodEventData.personalize,
                "follow_button",
                StringRes.personalize_title,
                StringRes.personalize_message
            ) { confirmed ->
                if (confirmed) {
                    PersonalizeTopicDialog.show(activity, section, "follow_button")
                }
            }
        }
    }

    private fun setFollowing(following: Boolean) {
        // Nothing happens when no section is assigned.
        val currentSection = section ?: return
        val listener = onFollowButtonClicked
        // Without a callback, the checks below run in order and the first match wins. None of them
        // flips the view directly; onFollowingChanged handles that.
        if (listener == null) {
            val user = FlipboardManager.instance.user
            // A briefing-plus user following with requireAccount is sent to the section through
            // FlipboardLauncher instead of following here.
            if (following && requireAccount && user.isBriefingPlus) {
                FlipboardLauncher.openFlipboardSection(
                    activity, currentSection.toValidSectionLink(),
                    false, from, campaign = "briefing_plus_follow"
                )
            } else if (following && SignInUtil.isSignInEnabled() && requireAccount) {
                // After a successful login the same request is retried through setFollowing. An
                // unsuccessful login leaves the state as it was.
                AccountLoginActivity.launcher.startForResult(
                    activity,
                    from,
                    SectionTitleItem(currentSection.title)
                ) { loginResult ->
                    if (loginResult.isSuccessful) {
                        setFollowing(following)
                    }
                }
            } else if (currentSection.isPersonalizable && user.isLoggedOut) {
                // A logged-out user on a personalizable section must accept a login dialog first,
                // and this holds for unfollow taps too. After a successful login the request is
                // retried.
                val loginDialog = FLDialog()
                loginDialog.setTitle(StringRes.login_required_title)
                loginDialog.setMessage(StringRes.login_required_message)
                loginDialog.setPositiveButton(StringRes.log_in)
                loginDialog.setNegativeButton(StringRes.cancel)
                loginDialog.setActionListener(object : DialogActionListener {
                    override fun onAction(dialog: DialogFragment) {
                        AccountLoginActivity.launcher.startForResult(
                            activity,
                            "follow_button",
                            TitledItem(currentSection.title)
                        ) { loginResult ->
                            if (loginResult.isSuccessful) {
                                setFollowing(following)
                            }
                        }
                    }
                })
                loginDialog.show(activity.supportFragmentManager, "login")
            } else if (!following && currentSection.isFollowable && user.sections.size <= 2) {
                // Unfollowing is blocked with a message while the user has two or fewer sections.
                activity.toaster.show(context.getString(StringRes.sections_minimum_message))
            } else {
                if (following) {
                    val metrics = currentSection.adMetrics
                    // tryShowPersonalizeSheet is handed over as the callback that may offer
                    // personalization after the follow.
                    user.follow(
                        currentSection,
                        true,
                        true,
                        from,
                        metrics?.follow,
                        ad,
                        feedId,
                        this::tryShowPersonalizeSheet
                    )
                    ViewUtil.showMessage(
                        this,
                        StringUtils.format(
                            context.getString(StringRes.followed_message),
                            currentSection.title
                        ),
                        -1
                    )
                } else {
                    // Unfollowing waits for confirmation in a dialog.
                    showUnfollowDialog(currentSection)

                }
            }
        } else {
            // With a callback, the caller decides what the tap means, and the flipper switches at
            // once to the tapped state.
            listener(currentSection, following)
            setFlipperState(followingButtonFlipper, following)
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun centerFollowingButton(centered: Boolean) {
        val layoutParams = followingButton.layoutParams
        // Reassigning the params requests a new layout so the changed gravity takes effect. END
        // keeps the button on the trailing side in right-to-left layouts.
        val params = layoutParams as FrameLayout.LayoutParams
        params.gravity = if (centered) {
            Gravity.CENTER
        } else {
            GravityCompat.END or Gravity.CENTER_VERTICAL
        }
        followingButton.layoutParams = params
    }


    /**
     * Child 0 shows when not following and child 1 when following. The child is set only when it
     * differs, so an unchanged state is not set again.
     */
    fun setFlipperState(flipper: ViewFlipper, following: Boolean) {
        if (following && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!following && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val current = section
        // Resyncs on attach because the section's follow state may have changed while the view was
        // detached.
        if (current != null && onFollowButtonClicked == null) {
            setFlipperState(followingButtonFlipper, current.isFollowing)
        }
        // isInEditMode is true in layout editor previews, so no event subscription is made there.
        if (!isInEditMode) {
            val events = User.eventBus
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
            ViewUtils.observeOnMain(events)
                .doOnNext {
                    onFollowingChanged(it)
                }
                .subscribe()
        }
    }

    /**
     * Same effect as assigning the section property, including skipping the sync when a callback
     * is set.
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            setFlipperState(followingButtonFlipper, section.isFollowing)
        }
    }

    /**
     * Switches both children together between the inverted and the normal backgrounds and colors.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(DrawableRes.follow_background_inverted)
            followButton.setTextColor(ViewUtils.resolveColor(context, ColorRes2.follow_text_inverted))
            followingButton.setBackgroundResource(DrawableRes.following_background_inverted)
            followingButton.setDefaultColorResource(ColorRes2.following_icon_inverted)
        } else {
            followButton.setBackgroundResource(DrawableRes.follow_background)
            followButton.setTextColor(ViewUtils.resolveColor(context, ColorRes2.follow_text))
            followingButton.setBackgroundResource(DrawableRes.following_background)
            followingButton.setDefaultColorResource(ColorRes2.following_icon)
        }
    }

    /**
     * Does not call super, so the listener is never attached to the frame itself. It fires only
     * from the inner follow and following taps.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
    }
}
