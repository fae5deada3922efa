package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import utils.DrawableUtils
import util.SettableLazy as MutableLazy
import utils.StringUtils
import utils.ViewUtils
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.FollowTexts
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.ViewUtil
import header.SectionHeaderBuilder
import ads.nativead.FlipboardLauncher
import helpers.ImageSaver
import helpers.ItemActions
import ads.nativead.canSaveFeedItemImage
import ads.nativead.ReaderFeatures
import ads.nativead.TextFormatter
import util.ViewExtensions
import ads.nativead.NativeAdHelper
import app.feed.ui.PersonalizeTopicDialog
import app.feed.ui.TopicCustomizeSheet
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.MenuRes
import res.Selectable
import res.StringRes
import res.StyleRes
import res.StyleableRes
import usage.UsageEventFactory

/**
 * Custom toolbar implementation.
 *
 * It has the ability to be inverted, tinted or shown in the default color.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(wrapContext(context, attrs, 0), attrs) {

    /**
     * Evaluated on first read, in addActionViews, after the superclass has applied minimumHeight
     * and the content insets. For example, a 56px minimum height and a 16px inset give 56 - 2*16 =
     * 24px.
     */
    private var busyViewSize: Int by MutableLazy { minimumHeight - 2 * contentInsetStart }
    private var sectionHeaderView: TextView? = null
    private var titleTextView: FLTextView? = null
    private var busyView: FLBusyView? = null
    private var customTitleView: View? = null
    private var webDetailView: WebDetailView? = null
    var readerModeTappedAtleastOnce = false
    private var showUp = false
    private var showUpText = false
    var isInverted = false

    /**
     * Whether or not this toolbar is tinted
     */
    private var tinted = false

    /**
     * The title to be displayed once the title view is created
     */
    private var titleString: String? = null
    /**
     * Bitmask read in addActionViews; see the bit values there.
     */
    private var featureFlags = 0x0
    private var dividerEnabledField = false

    /**
     * The color applied to the [dividerPaint]; -1 means the default divider color is used
     */
    private var dividerColor = -1
    /**
     * Defaults to the feed icon margin unless the dividerInset attribute overrides it.
     */
    private var dividerInset: Int = getContext().resources.getDimensionPixelSize(DimenRes.feed_icon_margin)
    private var usagePartnerId: String? = null

    /**
     * Gets the registered menu item listeners for this toolbar
     */
    private val menuItemClickListeners = ArrayList<Toolbar.OnMenuItemClickListener>()

    /**
     * When a menu item is clicked, this is first used to dispatch through the list of callback listeners.
     */
    private val menuItemClickDispatcher: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { item -> handleMenuItemClick(item) }

    /**
     * The bottom divider for the ActionBar
     */
    private val dividerPaint = Paint()

    /**
     * [FollowButton] bound to the toolbar
     */
    private var followButton: FollowButton? = null

    private var personalizeButton: ImageView? = null

    var dividerEnabled: Boolean
        get() = dividerEnabledField
        set(dividerEnabled) {
            dividerEnabledField = dividerEnabled
            updateDividerPaint()
        }

    /**
     * This block must stay below the property declarations above, because Kotlin runs initializers
     * in textual order: readAttributes writes through the dividerEnabled setter, which uses
     * dividerPaint, and initialize registers menuItemClickDispatcher. Both must already be
     * assigned.
     */
    init {
        // Attributes are read before initialize because addActionViews and setupNavigation depend
        // on featureFlags, isInverted, showUp and showUpText.
        readAttributes(attrs)
        initialize()
    }

    /**
     * Handles colors for inverted mode including title view, follow button, and divider.
     */
    private fun updateInvertedColors() {
        followButton?.setInverted(isInverted)
        val color = ViewUtils.resolveColor(context, if (isInverted) ColorRes2.toolbar_title_inverted else ColorRes2.toolbar_title)
        titleTextView?.setTextColor(color)
        personalizeButton?.imageTintList = ColorStateList.valueOf(color)
        // -1 selects the theme's default divider color. As an int, -1 is also opaque white, so an
        // explicit white dividerColor takes this path too. The field starts at -1, so the default
        // applies when no attribute sets it.
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor()
        }
        // The paint is refreshed only while the divider is enabled. Enabling it later runs the
        // setter, which applies the current color.
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, StyleableRes.FLToolbar, 0, 0)
        showUp = attributes.getBoolean(StyleableRes.FLToolbar_showUp, showUp)
        showUpText = attributes.getBoolean(StyleableRes.FLToolbar_showUpText, showUpText)
        // Inverted is on if either the theme attribute or the XML attribute says so.
        isInverted = ViewUtils.getBooleanFromAttr(context, ColorRes.toolbar_inverted, false) || attributes.getBoolean(StyleableRes.FLToolbar_inverted, isInverted)
        tinted = attributes.getBoolean(StyleableRes.FLToolbar_tinted, tinted)
        titleString = attributes.getString(StyleableRes.FLToolbar_title) ?: titleString
        featureFlags = attributes.getInt(StyleableRes.FLToolbar_features, featureFlags)
        // This assignment goes through the setter, which paints with dividerColor before it is
        // read on the next line. updateInvertedColors later reapplies the paint with the final
        // color when the divider is enabled.
        dividerEnabled = attributes.getBoolean(StyleableRes.FLToolbar_dividerEnabled, dividerEnabled)
        dividerColor = attributes.getColor(StyleableRes.FLToolbar_dividerColor, dividerColor)
        dividerInset = attributes.getDimensionPixelSize(StyleableRes.FLToolbar_dividerInset, dividerInset)
        attributes.recycle()
    }

    /**
     * Replaces the [customTitleView] with a new view while handling the old view.
     *
     * @param view   - New view to display
     * @param params - The layout parameters for the new view
     */
    private fun replaceCustomTitleView(view: View, params: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = view
        addView(view, params)
    }

    /**
     * Returns the busy [FLBusyView] for this toolbar
     *
     * @return busyView
     */
    val loadingIndicator: FLBusyView
        get() {
            // Throws unless the busy-view flag (4) was set and setupBackToSectionButton has not
            // removed the view since.
            if (!hasBusyView()) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            }
            return busyView!!
        }

    /**
     * Gets the reader mode icon view in the Toolbar
     *
     * @return [View]
     */
    val readerModeIconView: View?
        get() = findViewById(IdRes.reader_mode)

    /**
     * Returns the text of the title view
     *
     * @return
     */
    override fun getTitle(): CharSequence? {
        // Returns null when the toolbar has no title view. A custom title view is not consulted.
        val y = titleTextView
        return y?.text
    }

    /**
     * Returns the title text view if it exists otherwise returns the
     * [customTitleView]
     *
     * @return [View]
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    /**
     * Shows the [sectionHeaderView] or creates it if one doesn't already exist
     */
    fun showSectionHeader(section: Section, navFrom: String) {
        if (sectionHeaderView == null) {
            // Built only once. Later calls with a different section just show the existing header
            // again.
            sectionHeaderView = SectionHeaderBuilder(ViewExtensions.getActivity(this), section, navFrom).build()
            val params = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    (if (FlipboardManager.instance.isRtl) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(sectionHeaderView, params)
        }
        sectionHeaderView?.visibility = View.VISIBLE
    }

    /**
     * Adds a plain item to the toolbar menu.
     */
    fun addMenuItem(resId: Int, title: CharSequence): MenuItem {
        return menu.add(Menu.NONE, resId, Menu.NONE, title)
    }

    /**
     * Adds an observer which receives all of the clicks for the Toolbar menu items.
     *
     * @param listener the OnMenuItemClickListener to receive callbacks
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // New listeners go to the front of the list, so the most recently added one is asked
        // first. handleMenuItemClick stops at the first listener that returns true. Listeners are
        // never removed, so each setup call adds another one.
        menuItemClickListeners.add(0, listener)
    }

    /**
     * The toolbar draws its own title view, so Toolbar's built-in title and subtitle styling is
     * ignored.
     */
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        // no-op
    }

    override fun setSubtitleTextColor(color: Int) {
        // no-op
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {
        // no-op
    }

    /**
     * Resets the title auto size type back to the default DISABLED setting.
     */
    fun resetTitleAutoSize() {
        val titleView = this.titleTextView
        // Turns off the uniform auto-size configured in addActionViews.
        titleView?.let { TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) }
    }

    /**
     * Sets up the state for a button leading back to the origin section.
     *
     * @param originSection
     */
    fun setupBackToSectionButton(originSection: Section, from: String, buttonText: String?) {
        val layoutId = if (isInverted) LayoutRes.toolbar_back_button_inverted else LayoutRes.toolbar_back_button
        val button = ViewExtensions.getActivity(this).layoutInflater.inflate(layoutId, this, false) as Button
        button.maxLines = 1
        // Auto-sizes between 11dp and 14dp in 1dp steps on a single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        button.text = buttonText ?: originSection.title
        // Vertical padding is cleared so the button fits inside the toolbar height.
        button.setPadding(button.paddingLeft, 0, button.paddingRight, 0)
        // Index 0 makes the button the first child, ahead of views added in addActionViews.
        addView(button, 0, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL))
        val listener = View.OnClickListener { onBackToSectionClick(originSection, from) }
        button.setOnClickListener(listener)
        // The navigation icon and the button share one listener, so both return to the origin
        // section.
        setNavigationOnClickListener(listener)
        // After this, loadingIndicator throws.
        if (hasBusyView()) {
            removeView(busyView)
            busyView = null
        }
    }

    /**
     * Opens the origin section and closes the current activity.
     */
    private fun onBackToSectionClick(originSection: Section, from: String) {
        val launcher = SectionLauncher.fromSection(originSection)
        launcher.startSection(context, from) { it.putExtra("launched_by_flipboard_activity", false) }
        // The transition is set after the new section is opened and before finishing, so it
        // applies to this switch.
        ViewExtensions.getActivity(this).overridePendingTransition(Selectable.section_enter, Selectable.section_exit)
        ViewExtensions.getActivity(this).finish()
    }

    /**
     * Sets a click listener on the personalize button for personalizing the section and makes it visible
     *
     * @param section [Section] object to personalize regarding subsequent actions.
     */
    fun setupPersonalizeButton(section: Section) {
        personalizeButton?.apply {
            setOnClickListener {
                TopicCustomizeSheet.show(ViewExtensions.getActivity(this), section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { success ->
                    if (success) {
                        PersonalizeTopicDialog.show(ViewExtensions.getActivity(this), section, "layout_nav_bar")
                    }
                }
            }
            visibility = View.VISIBLE
        }
    }

    /**
     * Sets the visibility for the [followButton]
     */
    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * Sets title from resource, passes on to super class
     *
     * @param resId
     */
    override fun setTitle(resId: Int) {
        setTitle(resources.getString(resId))
    }

    /**
     * Sets title string into title view if it exists in the FLToolbar.
     *
     * @param title
     */
    override fun setTitle(title: CharSequence?) {
        // Does nothing when the title flag was not set. This path also lets setTitle(resId) land
        // in the custom title view.
        titleTextView?.text = title
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // no-op
    }

    override fun setSubtitle(resId: Int) {
        // no-op
    }

    /**
     * Subtitles are never shown, so this always returns null.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    /**
     * Determines whether the FLToolbar is in showUp mode.
     *
     * @return
     */
    fun isShowUp(): Boolean {
        return showUp
    }

    /**
     * Sets up the toolbar to show up navigation with optional read more text.
     *
     * @param showUp               boolean indicating if up navigation is enabled.
     * @param hasTitle             boolean indicating if the read more text is shown.
     * @param usageUtmCampaignName source partner id for usage events
     */
    fun setUpNavigationOptions(showUp: Boolean, hasTitle: Boolean, usageUtmCampaignName: String?) {
        this.showUp = showUp
        showUpText = hasTitle
        usagePartnerId = usageUtmCampaignName
        // Re-running navigation setup replaces any custom title view when hasTitle is true.
        setupNavigation()
    }

    /**
     * Sets the title for a given menuItem
     *
     * @param menuItemId
     * @param title
     */
    fun setMenuItemTitle(menuItemId: Int, title: String) {
        val item = menu.findItem(menuItemId)
        item?.title = title
    }

    /**
     * Sets the visibility and tints the icon for a given menuItem
     *
     * @param menuItemId
     */
    fun setMenuItemVisible(menuItemId: Int, visible: Boolean) {
        val item = menu.findItem(menuItemId)
        // Acts only when visibility actually changes, so an item that is already visible is not
        // re-tinted.
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible) {
                // A checked like item keeps its liked color and is not overwritten by the toolbar
                // tint.
                if (item.itemId != likeItemId || !item.isChecked) {
                    item.icon?.let {
                        // Icon color precedence is inverted (white), then tinted (theme tint),
                        // then black. tintMenuIcons uses the same order.
                        val color = if (isInverted) Color.WHITE else if (tinted) ViewUtils.resolveColor(context, ColorRes2.toolbar_tint) else Color.BLACK
                        item.icon = DrawableUtils.tint(it, color)
                    }
                }
            }
        }
    }

    /**
     * Sets the show-as-action mode and the visibility for a given menuItem
     */
    fun setMenuItemVisibilityAndAction(menuItemId: Int, visible: Boolean, showAsAction: Int) {
        // The action mode is applied even when the visibility does not change.
        menu.findItem(menuItemId)?.setShowAsAction(showAsAction)
        setMenuItemVisible(menuItemId, visible)
    }

    /**
     * Binds the follow button to a section and sets it to visible
     */
    fun bindFollowButton(section: Section, from: String) {
        followButton?.apply {
            setSection(section)
            setFeedId(section.feedId)
            setFrom(from)
            visibility = VISIBLE
        }
    }

    /**
     * Shows the reader mode item and keeps a reference to the [WebDetailView] it toggles.
     */
    fun bindWebDetailView(detailView: WebDetailView) {
        showReaderModeItem()
        webDetailView = detailView
    }

    /**
     * Gets the reader mode item, always shows it as an action and enables it. Used on the [WebDetailView].
     */
    fun showReaderModeItem() {
        menu.findItem(readerModeItemId)?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            isEnabled = true
        }
    }

    /**
     * Iterates the menu and, depending on the inverted and tinted state, colors the appropriate icons
     */
    fun tintMenuIcons() {
        val iconColor = if (isInverted) Color.WHITE else if (tinted) ViewUtils.resolveColor(context, ColorRes2.toolbar_tint) else Color.BLACK
        val menu = menu
        val menuSize = menu.size()
        if (menuSize > 0) {
            for (i in 0 until menuSize) {
                val item = menu.getItem(i)
                if (item.itemId != likeItemId || !item.isChecked) {
                    item.icon?.let { item.icon = DrawableUtils.tint(it, iconColor) }
                }
            }
        }
        // The overflow icon gets the same color as the menu icons.
        overflowIcon?.let { overflowIcon = DrawableUtils.tint(it, iconColor) }
    }

    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        // Tinting after inflation gives newly added items the toolbar's icon color.
        tintMenuIcons()
    }

    /**
     * Sets up the toolbar's menu items depending on certain preferences
     *
     * @param feedItem The current feed item for whom this Toolbar is setup.
     * @param rootItem The root item, possible flipboard magazine, around the feedItem.
     */
    fun setupSectionMenu(
            section: Section,
            feedItem: FeedItem,
            originSection: Boolean,
            commentsEnabled: Boolean,
            rootItem: FeedItem,
            from: String,
            isVisible: Boolean) {
        val manager = FlipboardManager.instance
        val service = manager.getConfigService("flipboard")
        val commentaryChangedObserver = CommentaryMenuRefresher(this, service)
        val signedInAndNetwork = manager.user.isSignedIn()
        // Share and like are kept only for a signed-in user when originSection is true.
        val disableShareForInternalPartner = signedInAndNetwork && originSection
        with(menu) {
            clear()
            ViewExtensions.getActivity(this@FLToolbar).menuInflater.inflate(MenuRes.detail_menu, this)
            if (disableShareForInternalPartner && rootItem.canShare(service)) {
                findItem(shareItemId).setTitle(StringUtils.formatMenuTitle(service.singularShareItemString()))
                        .setIcon(ViewUtil.getShareIcon(service))
            } else {
                removeItem(shareItemId)
            }
            if (!rootItem.canShareLink) {
                removeItem(shareLinkItemId)
            }
            val likeItem = feedItem.itemForFlipboardLike
            val logoutSignIn = !manager.user.isReadOnly()
            if (disableShareForInternalPartner && likeItem != null && logoutSignIn) {
                val isLiked = likeItem.isLiked
                findItem(likeItemId)
                        .setTitle(StringUtils.formatMenuTitle(FollowTexts.getLikeTitle(ViewExtensions.getActivity(this@FLToolbar), service)))
                        .setIcon(getLikeIcon(service, isLiked))
                        .isChecked = isLiked

                // Update like/unlike item icon on commentary changes
                addOnAttachStateChangeListener(FLToolbar.AttachStateListener(likeItem, commentaryChangedObserver))
            } else {
                removeItem(likeItemId)
            }
            if (feedItem.getPrimaryItem().canReply && commentsEnabled) {
                findItem(commentItemId).setIcon(ViewUtil.getReplyIcon(service))
            } else {
                removeItem(commentItemId)
            }
            if (ReaderFeatures.isReaderAvailableForLocale()) {
                findItem(readerModeItemId).setIcon(DrawableRes.ic_magazine_wheat)
            } else {
                removeItem(readerModeItemId)
            }
            if (rootItem.canShareLink) {
                findItem(socialCardItemId).setTitle(StringUtils.formatMenuTitle(resources.getString(StringRes.create_social_card)))
            } else {
                removeItem(socialCardItemId)
            }
            if (!rootItem.canSaveFeedItemImage()) {
                removeItem(addToMagazineItemId)
            }
            // The Elvis operator falls back to sourceURL only when the list is null or empty. A
            // blank first url is kept and then removes the item below.
            val firstPartnerUrl: String? = rootItem.urls?.firstOrNull()
                    ?: rootItem.sourceURL
            if (firstPartnerUrl.isNullOrBlank()) {
                removeItem(viewOnWebItemId)
            }
            // Mark unread stays only when the item can be read, can be unread, and is currently
            // read.
            if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
                removeItem(markUnreadItemId)
            }
            if (!isVisible) {
                removeItem(sectionItemId)
            }
            // && binds tighter than ||. Mute is removed when the section is not visible, or when
            // the item can't be muted and the section is not a topic with a matching topic locale.
            if (!isVisible || !rootItem.canMute && !(manager.isTopicLocaleSupported() && section.isTopic)) {
                removeItem(muteItemId)
            }

            // add DFP debug menu item
            updateDfpDebugItem(section)
            // Added after the DFP listener, so this one is asked before it.
            addMenuItemClickListener { item ->
                handleSectionMenuItem(section, rootItem, from, likeItem, feedItem, originSection, item)
            }
            tintMenuIcons()
            // clearShowAsAction also removes the like item that was just configured above.
            if (showUpText) {
                clearShowAsAction()
            }
        }
    }

    /**
     * Sets up the overflow menu for the web detail view.
     *
     * @param webDetailView
     * @param section
     * @param from
     */
    fun setupWebMenu(webDetailView: WebDetailView, section: Section?, from: String) {
        menu.clear()
        ViewExtensions.getActivity(this).menuInflater.inflate(MenuRes.detail_menu_web, menu)
        updateDfpDebugItem()
        addMenuItemClickListener { handleWebMenuItem(section, from, webDetailView, it) }
        tintMenuIcons()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // A dividerHeight (1px) strip sits just above paddingBottom and is inset horizontally.
            // Adding scrollX/scrollY keeps it fixed when content scrolls. For example, height 56,
            // paddingBottom 0, width 1080 and inset 32 give x 32..1048, y 55..56.
            canvas.drawRect(scrollX.toFloat() + dividerInset,
                    scrollY.toFloat() + height.toFloat() - paddingBottom.toFloat() - dividerHeight.toFloat(),
                    scrollX.toFloat() + width.toFloat() - dividerInset,
                    scrollY.toFloat() + height.toFloat() - paddingBottom.toFloat(),
                    dividerPaint)
        }
    }

    /**
     * Adds the dfp debug menu item when the section has a dfp unit and the debug preference is enabled.
     */
    fun updateDfpDebugItem(section: Section? = null) {
        val dfpUnitId = section?.meta?.adHints?.let { NativeAdHelper.findDfpUnit(it) }?.unit_id
        // The item appears only when the section has a DFP unit and the debug preference is on.
        // Web menus pass no section, so they never get it.
        if (dfpUnitId != null && PreferenceStore.main().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(MenuRes.detail_menu_dfp_debug)
            addMenuItemClickListener { item -> handleDfpDebugMenuItem(dfpUnitId, item) }
        }
    }

    // Menu handling
    private fun handleMenuItemClick(menuItem: MenuItem): Boolean {
        // Returns false when no listener handles the item.
        var result = false
        for (menuItemClickListener in menuItemClickListeners) {
            if (menuItemClickListener.onMenuItemClick(menuItem)) {
                result = true
                break
            }
        }
        return result
    }

    private fun handleSectionMenuItem(
            section: Section,
            rootItem: FeedItem,
            navFrom: String,
            likeItem: FeedItem?,
            feedItem: FeedItem,
            originSection: Boolean,
            item: MenuItem): Boolean {
        when (item.itemId) {
            shareItemId -> ItemActions.shareItem(ViewExtensions.getActivity(this), section, rootItem, navFrom)
            shareLinkItemId -> ItemActions.shareLink(ViewExtensions.getActivity(this), rootItem, section, navFrom)
            // Returns true and consumes the click even when likeItem is null.
            likeItemId -> if (likeItem != null) {
                ItemActions.toggleLike(ViewExtensions.getActivity(this), section, rootItem, likeItem, navFrom, this)
            }
            commentItemId -> ItemActions.openComments(feedItem, section, ViewExtensions.getActivity(this), "detail_button", false)
            socialCardItemId -> {
                val sectionLink = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                ItemActions.createSocialCard(ViewExtensions.getActivity(this),
                        ViewExtensions.getActivity(this).getUsageOrigin(),
                        section,
                        rootItem,
                        if (originSection) "detail" else "social_card",
                        sectionLink?.title)
            }
            readerModeItemId -> {
                // Set even when no WebDetailView is bound, in which case nothing is toggled and no
                // event is sent.
                readerModeTappedAtleastOnce = true
                webDetailView?.let {
                    it.loadReaderContent()
                    UsageEventFactory.createItemEvent(UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                            .submit()
                }
            }
            addToMagazineItemId -> ImageSaver.save(ViewExtensions.getActivity(this), rootItem, section)
            viewOnWebItemId -> {
                ItemActions.viewOnWeb(ViewExtensions.getActivity(this), rootItem)
                UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
            }
            muteItemId -> {
                val muteTitle = SectionNavigator.getMuteTitle(ViewExtensions.getActivity(this), rootItem, section, navFrom)
                SectionNavigator.showMuteOptions(ViewExtensions.getActivity(this), rootItem, section, muteTitle, navFrom)
            }
            sectionItemId -> SectionNavigator.goToSection(ViewExtensions.getActivity(this), rootItem, section, navFrom)
            markUnreadItemId -> {
                // The local read flag is cleared before the server call and is not restored if the
                // call fails.
                rootItem.isRead = false
                val observer = object : Flap.TypedResultObserver<Map<String, Any>> {
                    override fun notifyFailure(message: String) {
                        val log = Logger.defaultLogger
                        if (log.isEnabled) {
                            Log.w(Logger.tag, "failed to mark unread item: " + rootItem.id)
                        }
                    }

                    override fun notifySuccess(result: Map<String, Any>) {
                        val log = Logger.defaultLogger
                        if (log.isEnabled) {
                            Log.i(Logger.tag, "successfully mark unread item: " + rootItem.id)
                        }
                    }
                }
                val manager = FlipboardManager.instance
                manager.feedFetcher.markUnread(manager.user, section.feedId, listOf(rootItem), observer)
            }
            else -> return false
        }
        return true
    }

    private fun handleWebMenuItem(section: Section?, navFrom: String, webDetailView: WebDetailView, item: MenuItem): Boolean {
        when (item.itemId) {
            socialCardItemId -> {
                UsageEventFactory.createSocialCardEvent(section?.remoteId, navFrom).submit()
                val activity = ViewExtensions.getActivity(this)
                ItemActions.createSocialCardFromUrl(activity, webDetailView.currentUrl, section, navFrom)
            }
            shareLinkItemId -> {
                val linkItem = FeedItem()
                linkItem.sourceURL = webDetailView.currentUrl
                ItemActions.shareLink(ViewExtensions.getActivity(this), linkItem, null, navFrom)
            }
            else -> return false
        }
        return true
    }

    private fun handleDfpDebugMenuItem(adUnitId: String, item: MenuItem): Boolean {
        return if (item.itemId == IdRes.dfp_debug) {
            // The ads SDK is initialized before its debug menu is opened.
            MobileAds.initialize(ViewExtensions.getActivity(this))
            MobileAds.openDebugMenu(ViewExtensions.getActivity(this), adUnitId)
            true
        } else {
            false
        }
    }

    private fun handleNavMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation from the home item.
            android.R.id.home -> ViewExtensions.getActivity(this).performUpNavigation()
            IdRes.search -> ViewExtensions.getActivity(this).openSearch(null, null)
            IdRes.settings -> FLPreferenceActivity.launch(context)
            else -> return false
        }
        return true
    }

    /**
     * Checks whether a [FLBusyView] was added to this toolbar
     *
     * @return boolean value
     */
    private fun hasBusyView(): Boolean {
        return busyView != null
    }

    /**
     * The initialization for the FLToolbar
     */
    fun initialize() {
        setOnMenuItemClickListener(menuItemClickDispatcher)
        setupNavigation()
        addActionViews()
        updateInvertedColors()
        // Added last during initialization, but every later addMenuItemClickListener call inserts
        // ahead of it. That makes the home, search and settings handling the final fallback.
        addMenuItemClickListener { menuItem -> handleNavMenuItem(menuItem) }
    }

    /**
     * Initializes the navigation with the icon, contentDescription and onClick behavior.
     */
    private fun setupNavigation() {
        if (isShowUp()) {
            // The back icon is only ever white or black; the tinted state is ignored.
            navigationIcon = DrawableUtils.tint(ViewUtils.getDrawable(context, DrawableRes.ic_ab_detail_back), if (isInverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(StringRes.cd_nav_up)
            setNavigationOnClickListener { view -> onNavigationUp(view) }
        } else {
            navigationIcon = null
        }
        if (showUpText) {
            val customView = LayoutInflater.from(context).inflate(LayoutRes.item_bottom_hint, this, false)
            val upText = customView.findViewById<FLTextView>(IdRes.toolbar_up_text)
            upText.text = TextFormatter.buildReadMoreText(context)
            upText.setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            customView.setOnClickListener { view -> onUpTextClick(view) }
            replaceCustomTitleView(customView, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            // Moves the current items to the overflow and drops the like item. setupSectionMenu
            // repeats this after it refills the menu.
            clearShowAsAction()
        } else {
            logo = null
        }
    }

    /**
     * Removes the like item and moves all remaining menu items into the overflow.
     */
    private fun clearShowAsAction() {
        val menu = menu
        // The like item is removed outright, not moved to the overflow.
        menu.removeItem(likeItemId)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Click listener for the navigation up view
     *
     * @param view
     */
    private fun onNavigationUp(view: View) {
        ViewExtensions.getActivity(this).performUpNavigation()
    }

    /**
     * Click listener which continues the user's flow by closing (only for briefing) or
     * by launching the section depending on the features available.
     *
     * @param view
     */
    private fun onUpTextClick(view: View) {
        if (FlipboardManager.instance.isBoxer) {
            FlipboardLauncher.openBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            ViewExtensions.getActivity(this).overridePendingTransition(Selectable.activity_in, Selectable.activity_out)
            ViewExtensions.getActivity(this).finish()
        } else {
            val openSectionIntent = ViewExtensions.getActivity(this).createHomeIntent("single_item_back")
            // Null when setUpNavigationOptions never supplied a campaign name.
            openSectionIntent.putExtra("usage_partner_id", usagePartnerId)
            ViewExtensions.getActivity(this).openHome(openSectionIntent)
        }
    }

    /**
     * Sets up the FLToolbar's actionViews depending on a flags bitmask
     */
    private fun addActionViews() {
        // Setup and then add dynamic views depending on feature flags
        val showFollowButton = (featureFlags and 2) == 2
        // featureFlags bits: 1 = title, 2 = follow button, 4 = busy view, 8 = personalize button.
        // For example, features=5 adds the title and the busy view.
        val isTitle = (featureFlags and 1) == 1
        val showBusyView = (featureFlags and 4) == 4
        val showPersonalizeButton = (featureFlags and 8) == 8
        val margin = contentInsetStart
        // On first launch the follow button is never created, so bindFollowButton and
        // setFollowButtonVisibility do nothing.
        if (showFollowButton && !FlipboardManager.instance.isFirstLaunch()) {
            // Adding the follow button
            val followButton = FollowButton(ViewExtensions.getActivity(this))
            followButton.setInverted(isInverted)
            val params = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL)
            params.setMarginEnd(resources.getDimensionPixelSize(DimenRes.grid_unit_2x))
            addView(followButton, params)
            this.followButton = followButton
        }
        if (showBusyView) {
            val busyView = FLBusyView(ViewExtensions.getActivity(this))
            // Hidden until a caller shows it through loadingIndicator.
            busyView.visibility = View.GONE
            busyView.id = IdRes.actionbar_spinner
            // Square busy view with a top and bottom margin equal to the start inset. With the
            // 24px example, 16 + 24 + 16 fills the 56px minimum height.
            val params = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            params.setMargins(0, margin, 0, margin)
            addView(busyView, params)
            this.busyView = busyView
        }
        if (isTitle) {
            val titleTextView = FLTextView(context)
            titleTextView.setTextColor(ViewUtils.resolveColor(context, if (isInverted) ColorRes2.toolbar_title_inverted else ColorRes2.toolbar_title))
            val res = resources
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(DimenRes.toolbar_title_size))
            titleTextView.maxLines = 2
            // In edit mode, layout previews skip FlipboardManager.
            if (!isInEditMode) {
                titleTextView.typeface = FlipboardManager.instance.medium
            }
            // Shrinks from toolbar_title_size down to toolbar_title_min_size in 1px steps to fit
            // the two lines.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleTextView,
                    res.getDimensionPixelSize(DimenRes.toolbar_title_min_size),
                    res.getDimensionPixelSize(DimenRes.toolbar_title_size),
                    1, TypedValue.COMPLEX_UNIT_PX)
            addView(titleTextView, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            this.titleTextView = titleTextView
            // Applies the title read from XML now that a view exists to hold it.
            setTitle(titleString)
        }
        if (showPersonalizeButton) {
            personalizeButton = LayoutInflater.from(context)
                    .inflate(LayoutRes.layout_personalize_button, this, false) as ImageView
            val params = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL)
            // The layout decides the initial visibility. setupPersonalizeButton makes it visible.
            addView(personalizeButton, params)
        }
    }

    /**
     * Updates the dividerPaint to the current state of these variables
     */
    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Gets a toolbar like icon for the like state (normal vs liked), tinted for the toolbar's state.
     */
    fun getLikeIcon(service: ConfigService, normal: Boolean): Drawable {
        // true means the item is liked, as getDividerColor reads it.
        val isItemLiked = normal

        val toolbarLikeColor = getDividerColor(isItemLiked)
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        val mutateDrawable: Drawable = ResourcesCompat.getDrawable(resources, ViewUtil.getLikeIconRes(service, isItemLiked), null)!!.mutate()
        DrawableUtils.tint(mutateDrawable, toolbarLikeColor)
        return mutateDrawable
    }

    private fun getDefaultDividerColor(): Int {
        return ViewUtils.resolveColor(context, if (isInverted) ColorRes2.toolbar_divider_inverted else ColorRes2.toolbar_divider)
    }

    /**
     * Returns the icon color for the like item in the given like state.
     */
    private fun getDividerColor(normal: Boolean): Int {
        // true selects the liked color whatever the toolbar state. Otherwise the order is
        // inverted, tinted, then black.
        return if (normal) {
            ViewUtils.resolveColor(context, ColorRes2.toolbar_liked)
        } else if (isInverted) {
            Color.WHITE
        } else if (tinted) {
            ViewUtils.resolveColor(context, ColorRes2.toolbar_tint)
        } else {
            Color.BLACK
        }
    }

    /**
     * Removes the custom title view from this [Toolbar] if it exists.
     */
    private fun removeCustomTitleView() {
        customTitleView?.let { removeView(it) }
        customTitleView = null
    }

    /**
     * Hides the section header view if it exists
     */
    fun hideSectionHeader() {
        sectionHeaderView?.visibility = View.GONE
    }

    /**
     * Hides the personalize button if it exists
     */
    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    /**
     * Sets a custom view for the TitleView.  Any previous custom title will be removed.
     *
     * @param layoutResId layout to be inflated and used as the title view
     */
    fun setCustomTitleView(layoutResId: Int) {
        val view = LayoutInflater.from(context).inflate(layoutResId, this, false)
        // The companion's single LayoutParams instance is passed for every custom title view.
        replaceCustomTitleView(view, centerLayoutParams)
    }

    // System listeners
    /**
     * Only the internal dispatcher may be set as the menu item click listener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Any listener other than the internal dispatcher is silently ignored. Outside code must
        // use addMenuItemClickListener, so every click still goes through the listener list.
        if (listener === menuItemClickDispatcher) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * A [View.OnAttachStateChangeListener] that will update the like icon when the item's commentary changes
     */
    class AttachStateListener
    /**
     * Constructor for the class
     *
     * @param item
     * @param commentaryChangedObserver
     */
    (private val item: FeedItem, private val commentaryChangedObserver: FLToolbar.CommentaryMenuRefresher) : View.OnAttachStateChangeListener {
        // The observer lives only while the toolbar is attached, so detached toolbars stop
        // receiving updates.
        override fun onViewAttachedToWindow(v: View) {
            item.addObserver(commentaryChangedObserver)
        }

        override fun onViewDetachedFromWindow(v: View) {
            item.removeObserver(commentaryChangedObserver)
        }
    }

    /**
     * If a user Un/Likes an item when the like button is visible, this instance is where the menu icon of the item is updated.
     */
    class CommentaryMenuRefresher(private val toolbar: FLToolbar, private val configService: ConfigService) : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            // The like item may have been removed by menu setup or clearShowAsAction.
            val menuItem = toolbar.menu.findItem(likeItemId)
            if (menuItem != null) {
                menuItem.setIcon(toolbar.getLikeIcon(configService, item.isLiked))
            }
        }
    }

    companion object {
        private val centerLayoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        private val likeItemId = IdRes.like
        private val commentItemId = IdRes.comment
        private val shareItemId = IdRes.share
        private val shareLinkItemId = IdRes.share_link
        private val socialCardItemId = IdRes.create_social_card
        private val readerModeItemId = IdRes.reader_mode

        /**
         * The id of the "add to magazine" menu item
         */
        @JvmField
        val addToMagazineItemId = IdRes.magazine_add

        /**
         * The id of the "view on web" menu item
         */
        private val viewOnWebItemId = IdRes.source
        private val muteItemId = IdRes.mute

        /**
         * The id of the go to section (i.e. origin section) menu item
         */
        private val sectionItemId = IdRes.go_to_section
        private val markUnreadItemId = IdRes.mark_unread

        /**
         * The height in pixels of the divider line.
         */
        private val dividerHeight = 1

        /**
         * Determines according to the inverted and tinted attributes
         * which themed context to use.
         *
         * @param context
         * @param attrs
         * @param defStyleAttr
         * @return [ContextThemeWrapper]
         */
        private fun wrapContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            // Runs in the companion object before the superclass constructor, so only the raw XML
            // attributes are read here. The toolbar_inverted theme attribute used in
            // readAttributes plays no part in choosing the theme.
            val array = context.obtainStyledAttributes(attrs, StyleableRes.FLToolbar,
                    defStyleAttr, 0)
            val isInverted = array.getBoolean(StyleableRes.FLToolbar_inverted, false)
            val isTinted = array.getBoolean(StyleableRes.FLToolbar_tinted, false)
            array.recycle()
            // Tinted takes precedence over inverted.
            val themeId = if (isTinted) StyleRes.toolbar_tinted else if (isInverted) StyleRes.toolbar_inverted else StyleRes.toolbar_default
            return ContextThemeWrapper(context, themeId)
        }
    }
}
