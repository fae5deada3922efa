/*
 * Renders one native ad card from a FeedItem, for Facebook ads, Google DFP unified or
 * custom-format ads, or plain sponsored items, with media, title, excerpt, a sponsor row, a call
 * to action and an overflow button. bind() picks the source from whichever ad object the item
 * carries, hides every optional child, then shows and wires only what that source supplies.
 * onMeasure sizes the media by aspect ratio, clips the excerpt to a fixed height and sets
 * collapseDistance; onLayout places the children and stores the translation and scale targets that
 * applyPageOffset later applies when a floater host moves it. DFP video state comes from
 * VideoController callbacks and is paused and resumed across onViewed and onBecomeVisible.
 */
package flipboard.gui.section.item

import app.feed.ui.AdActions
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cards.CardView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import utils.ViewUtils
import flipboard.gui.CarouselItemBase
import flipboard.gui.FLMediaView
import flipboard.gui.FloaterDismissListener
import flipboard.gui.FloaterHost
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import ads.nativead.VideoEventHelper
import extensions.findActivity as activityOf
import resources.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * layoutRes is inflated as the children; useAlternateLayout puts the promoted text above the media
 * instead of under the advertiser; a non-null fixedHeight caps the measured height as an AT_MOST
 * spec and, for non-video custom-template ads, lifts the minimum aspect ratio.
 */
class ConstructedNativeAdView(context: Context, layoutRes: Int, private val useAlternateLayout: Boolean, private val fixedHeight: Int?) : CarouselItemBase(context), CardView, VideoEventHelper.VideoEventListener {
	private val titleView: TextView
	private val promotedTextView: TextView
	private val callToActionView: TextView
	private val overflowButton: View
	private val imageView: FLMediaView
	private val excerptView: TextView
	private val advertiserView: TextView
	private val facebookMediaView: MediaView
	private val dfpWrapper: View
	private val dfpMediaView: com.google.android.gms.ads.nativead.MediaView
	private val adChoicesContainer: ViewGroup
	private val publisherLogoContainer: View
	private val publisherLogoView: ImageView
	private val playButton: ImageView
	private val muteButton: ImageView
	private val tapTargetView: View
	private val backgroundView: View
	private val adChoicesIconView: ImageView
	private val spacing: Int
	private val videoSessionTracker: VideoEventHelper
	/**
	 * Read once at construction; it sets overflow visibility in bind and whether onLayout shifts
	 * the call to action inward by the overflow width.
	 */
	private val overflowEnabled = AdActions.isOverflowEnabled()

	/**
	 * Set only by wrapInNativeAdView; floater() captures it as the host when present, so wrapping
	 * has to happen before floater() is called for the wrapper to be the host.
	 */
	private var nativeAdView: NativeAdView? = null
	/**
	 * Written by onMeasure as the card height minus half the DFP media height, and read live by
	 * the floater host.
	 */
	private var collapseDistance = 0
	private var minAspectRatio = 0f
	/**
	 * Starts at 0, so an initial applyPageOffset(0f) returns at once and leaves views at their
	 * resting state.
	 */
	private var lastPageOffset = 0f
	/**
	 * These targets are computed in onLayout and only read by applyPageOffset, so offsets applied
	 * before the first layout use zero translations and unit scales.
	 */
	private var mediaTranslationY = 0f
	private var ctaTranslationY = 0f
	private var overflowTranslationY = 0f
	private var ctaScale = 1f
	private var overflowScale = 1f
	private var promotedTextTranslationX = 0f
	private var promotedTextTranslationY = 0f
	private var promotedTextScale = 1f
	private var playButtonTranslationY = 0f
	/**
	 * Starts true so the first onBecomeVisible starts the video; onBecomeVisible clears it and
	 * onViewed sets it again only if the video was playing.
	 */
	var shouldResumeVideo = true

	/**
	 * Assigned at the top of bind; click handlers and onAttachedToWindow read it, so bind must run
	 * before the view is attached or clicked.
	 */
	private lateinit var adItem: FeedItem
	/**
	 * bind returns before assigning this when the item has no refersTo, so on a first bind it
	 * stays uninitialized.
	 */
	private lateinit var contentItem: FeedItem
	/**
	 * Keeps Facebook register and unregister calls paired across repeated attach and detach.
	 */
	private var viewRegistered = false
	private var floaterDismissListener: FloaterDismissListener? = null

	/**
	 * Defaults to true for direct construction, but create() overwrites it with its own parameter,
	 * which defaults to false.
	 */
	private var isVideoEnabled = true
	private var isVideoAd = false
	private var isVideoPlaying = false

	init {
		setBackgroundColor(ViewUtils.resolveColor(context, R.attr.gray_light))

		// Inflation has to come before the findViewById lookups below, which require every id to
		// exist in layoutRes.
		inflate(context, layoutRes, this)

		titleView = findViewById(R.id.constructed_native_ad_title)
		promotedTextView = findViewById(R.id.constructed_native_ad_promoted_text)
		callToActionView = findViewById(R.id.constructed_native_ad_call_to_action)
		overflowButton = findViewById(R.id.constructed_native_ad_overflow_button)
		imageView = findViewById(R.id.constructed_native_ad_image)
		excerptView = findViewById(R.id.constructed_native_ad_excerpt)
		advertiserView = findViewById(R.id.constructed_native_ad_advertiser)
		facebookMediaView = findViewById(R.id.constructed_native_ad_facebook_mediaview)
		dfpWrapper = findViewById(R.id.constructed_native_ad_dfp_wrapper)
		dfpMediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)
		adChoicesContainer = findViewById(R.id.constructed_native_ad_choices_container)
		publisherLogoContainer = findViewById(R.id.constructed_native_ad_publisher_logo_container)
		publisherLogoView = findViewById(R.id.constructed_native_ad_publisher_logo)
		playButton = findViewById(R.id.dfp_mediaview_play_button)
		muteButton = findViewById(R.id.dfp_mediaview_mute_button)
		// Starts hidden and fully transparent; applyPageOffset fades it in with the call-to-action
		// alpha near offset 1, and a tap asks the floater to dismiss the ad at its position, doing
		// nothing if the ad has no position.
		tapTargetView = findViewById<View>(R.id.tap_target).apply {
			visibility = View.INVISIBLE
			alpha = 0f
			setOnClickListener {
				val position = adItem.flintAd?.position ?: return@setOnClickListener
				floaterDismissListener?.onDismiss(position)
			}
		}

		backgroundView = findViewById<View>(R.id.constructed_native_ad_background)

		// Built in code rather than the layout; bind adds it to the ad choices container only for
		// items that are neither Facebook nor DFP ads and carry an ad choices image.
		adChoicesIconView = ImageView(context).apply {
			layoutParams = ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.ad_choices_image_width), resources.getDimensionPixelSize(R.dimen.ad_choices_image_height))

			setOnClickListener {
				AdTracker.trackAdClick(activityOf(), null, contentItem.flintAd, contentItem.adChoicesClickUrl)
			}
		}

		// Reuses the small text size as a pixel gap in the scale and translation math in onLayout.
		spacing = resources.getDimensionPixelSize(R.dimen.text_size_small)
		videoSessionTracker = VideoEventHelper(this)
	}

	/**
	 * GONE views are skipped so fading never reveals a view bind hid; a zero fraction also makes
	 * the view INVISIBLE so it stops taking touches.
	 */
	private fun fadeView(view: View, fractionNotZero: Float) {
		if (view.visibility == View.GONE) return

		view.alpha = fractionNotZero
		view.visibility = if (fractionNotZero == 0f) View.INVISIBLE else View.VISIBLE
	}

	/**
	 * Facebook media wins over the DFP wrapper, and the image view is the fallback even when bind
	 * left it GONE; measure and layout both size and place whichever this returns.
	 */
	private val imageOrVideoView: View
		get() = when {
			facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
			dfpWrapper.visibility == View.VISIBLE -> dfpWrapper
			else -> imageView
		}

	/**
	 * Uses imageAspectRatio unless it is zero, then 1.77 for video ads or 1.91 otherwise, never
	 * going below minAspectRatio; with minAspectRatio 1 and an image ratio of 0.8, the result is
	 * 1, so media is no taller than it is wide.
	 */
	private val imageOrVideoAspectRatio: Float
		get() = max(minAspectRatio, imageAspectRatio.takeIf { it != 0f } ?: if (isVideoAd) 1.77f else 1.91f)

	/**
	 * Overwritten by most bind branches; the Facebook branch sets 0 when there is no image, which
	 * sends imageOrVideoAspectRatio to its fallback.
	 */
	private var imageAspectRatio = 1.91f

	/**
	 * The host view is fixed when the host is created, while collapseDistance is read on each
	 * access so it reflects the latest measure.
	 */
	fun floater(): FloaterHost<ConstructedNativeAdView> {
		return object : FloaterHost<ConstructedNativeAdView> {
			private val hostView: ViewGroup = nativeAdView ?: this@ConstructedNativeAdView

			override fun getView(): ViewGroup = hostView

			override val collapseDistance: Int
				get() = this@ConstructedNativeAdView.collapseDistance

			override fun applyPageOffset(offset: Float) {
				this@ConstructedNativeAdView.applyPageOffset(offset)
			}

			override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
				this@ConstructedNativeAdView.setOnFloaterDismissListener(listener)
			}
		}
	}

	private fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
		floaterDismissListener = listener
	}

	/**
	 * Between offsets 0.1 and 0.9, overflowAlpha stays 0, so promoted text, call to action and
	 * overflow are hidden mid-transition; near 0 they follow the text alpha and near 1 the
	 * call-to-action alpha. The switch to layout targets at 0.5 happens inside that hidden band,
	 * so the jump is not seen.
	 */
	private fun applyPageOffset(offset: Float) {
		if (lastPageOffset == offset) return
		lastPageOffset = offset

		// Offsets outside 0 to 1 fall into neither range below, leaving overflowAlpha at 0.
		val mediaScale = ViewUtils.interpolate(offset, 1f, 0.5f)
		val textAlpha = 1f - ViewUtils.normalize(offset.coerceAtMost(0.1f), 0f, 0.1f)

		val ctaAlpha = ViewUtils.normalize(offset.coerceAtLeast(0.9f), 0.9f, 1f)
		var overflowAlpha = 0f

		if (offset in 0f..0.1f) {
			overflowAlpha = textAlpha
		}
		else if (offset in 0.9f..1f) {
			overflowAlpha = ctaAlpha
		}

		// onMeasure puts the pivot at the top-left corner, so at offset 1 the wrapper's top lands
		// on collapseDistance while it scales.
		dfpWrapper.run {
			scaleX = mediaScale
			scaleY = mediaScale
			translationY = offset * mediaTranslationY
		}

		fadeView(titleView, textAlpha)
		fadeView(excerptView, textAlpha)
		fadeView(publisherLogoContainer, textAlpha)
		fadeView(advertiserView, textAlpha)

		promotedTextView.run {
			translationX = if (offset <= 0.5f) 0f else promotedTextTranslationX
			translationY = if (offset <= 0.5f) 0f else promotedTextTranslationY
			scaleX = if (offset <= 0.5f) 1f else promotedTextScale
			scaleY = if (offset <= 0.5f) 1f else promotedTextScale
			alpha = overflowAlpha
		}

		callToActionView.takeIf { it.visibility != View.GONE }?.run {
			translationY = if (offset <= 0.5f) 0f else ctaTranslationY
			scaleX = if (offset <= 0.5f) 1f else ctaScale
			scaleY = if (offset <= 0.5f) 1f else ctaScale
			alpha = overflowAlpha
		}
		// Unlike the call to action, the overflow scale is applied at every offset, not only above
		// 0.5.
		overflowButton.run {
			translationY = if (offset <= 0.5f) 0f else overflowTranslationY
			scaleX = overflowScale
			scaleY = overflowScale
			alpha = overflowAlpha
		}

		// Play and mute move by the same fraction as the media, so they stay on its bottom edge
		// while it shrinks.
		playButton.takeIf { it.visibility != View.GONE }?.run {
			translationY = offset * playButtonTranslationY
		}
		muteButton.takeIf { it.visibility != View.GONE }?.run {
			translationY = offset * playButtonTranslationY
		}

		fadeView(tapTargetView, ctaAlpha)
	}

	/**
	 * Exactly one of three branches runs: Facebook, DFP (unified or custom template), or a plain
	 * sponsored item. Sponsor text is the author name for the first two, the sponsor field for
	 * native ads, and a formatted sponsor line otherwise.
	 */
	fun bind(item: FeedItem, section: Section?) {
		adItem = item

		// Returning here leaves every child showing whatever the previous bind put there.
		val itemRefersTo = item.refersTo ?: return
		contentItem = itemRefersTo

		val isFacebookAd = adItem.facebookNativeAd != null
		val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd

		var sponsorText: CharSequence? = null

		if (isFacebookAd || isDfpAd) {
			sponsorText = contentItem.authorDisplayName
		}
		else if (item.isNativeAd()) {
			sponsorText = contentItem.sponsor
		}
		else {
			sponsorText = FollowerCountFormatter.formatSponsor(context, null, contentItem, ViewUtils.resolveColor(context, R.attr.gray_titanium), true, false, true)
		}

		// The false check excludes a missing flintAd, and nothing in bind resets minAspectRatio,
		// so it persists if the view is rebound.
		if (contentItem.isDfpCustomTemplateAd && adItem.flintAd?.isDfpVideoAd() == false && fixedHeight != null) {
			minAspectRatio = 1f
		}

		ViewUtils.setTextOrGone(titleView, contentItem.strippedTitle)
		ViewUtils.setTextOrGone(excerptView, contentItem.strippedExcerptText ?: contentItem.subtitle)
		ViewUtils.setTextOrGone(callToActionView, contentItem.callToActionText)

		promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) R.string.ad_app_install_promoted_html_tags else R.string.sponsored_by)

		// Every optional child is hidden and the ad choices container emptied first, so a reused
		// card keeps nothing from the previous ad; each branch below shows only the parts it has.
		with(imageView) {
			scaleType = ImageView.ScaleType.FIT_CENTER
			reset()
			visibility = View.GONE
		}
		facebookMediaView.visibility = View.GONE
		dfpWrapper.visibility = View.GONE
		publisherLogoContainer.visibility = View.GONE
		advertiserView.visibility = View.GONE
		adChoicesContainer.run {
			removeAllViews()
			visibility = View.GONE
		}
		muteButton.visibility = View.GONE
		playButton.visibility = View.GONE
		backgroundView.visibility = View.GONE

		overflowButton.visibility = if (overflowEnabled) View.VISIBLE else View.GONE

		// Facebook ads read the image field directly, while the other sources use availableImage.
		val image = if (isFacebookAd) {
			contentItem.image
		} else {
			contentItem.availableImage
		}

		overflowButton.setOnClickListener {
			AdActions.openAd(activityOf(), section, item, this)
		}

		// The Facebook media view is shown here but filled by registerViewForInteraction in
		// onAttachedToWindow; a missing image gives ratio 0 and so the fallback ratio.
		if (isFacebookAd) {
			ViewUtils.setTextOrGone(advertiserView, sponsorText)

			val adChoicesView = AdOptionsView(context, adItem.facebookNativeAd, null)

			adChoicesContainer.run {
				addView(adChoicesView)
				visibility = View.VISIBLE
			}

			facebookMediaView.run {
				visibility = View.VISIBLE
			}

			imageAspectRatio = image?.aspectRatio() ?: 0f
		}
		else if (isDfpAd) {
			ViewUtils.setTextOrGone(advertiserView, sponsorText)

			adItem.dfpUnifiedNativeAd?.let { nativeAd ->
				val mediaContent = nativeAd.mediaContent
				// A video with a zero media ratio falls back to the image ratio, then to 0;
				// without video the wrapper is still shown, and imageAspectRatio is left unchanged
				// when there is no image.
				if (mediaContent != null && mediaContent.hasVideoContent()) {
					isVideoAd = true
					bindVideoController(mediaContent.videoController)
					with(dfpWrapper) {
						visibility = View.VISIBLE
					}
					imageAspectRatio = if (mediaContent.aspectRatio == 0f) {
						image?.aspectRatio() ?: 0f
					}
					else {
						mediaContent.aspectRatio
					}
				}
				else {
					with(dfpWrapper) {
						visibility = View.VISIBLE
					}

					image?.apply {
						imageAspectRatio = aspectRatio()
					}
				}

				// The publisher logo is shown only when the icon has a URI to load.
				nativeAd.icon?.apply {
					uri?.let {
						with(publisherLogoContainer) {
							visibility = View.VISIBLE
						}

						ImageManager.createRequestBuilder(context)
							.loadUrl(it.toString())
							.intoImageView(publisherLogoView)
					}
				}
			}

			// Each click records the tap with AdTracker, fires the click tracking URLs, then
			// reports the asset name to the ad so the click is attributed to that asset; the
			// background reports as the headline.
			adItem.dfpNativeCustomTemplateAd?.let { customTemplateAd ->
				fun reportClick(ad: NativeCustomFormatAd, format: String) {
					AdTracker.trackAdClick(activityOf(), null, adItem.flintAd, contentItem.sourceURL)
					AdTracker.trackClickUrls(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, FlipboardManager.instance.isBoxer)
					ad.performClick(format)
				}

				if (image != null) {
					with(imageView) {
						visibility = View.VISIBLE
					}

					ImageManager.createRequestBuilder(context)
						.disableSizeCheck()
						.placeholder(R.drawable.image_placeholder)
						.loadImage(image)
						.intoMediaView(imageView)

					imageAspectRatio = image.aspectRatio()

					with(imageView) {
						setOnClickListener { reportClick(customTemplateAd, "image") }
					}
				}

				contentItem.authorImage?.let { logoImage ->
					ImageManager.createRequestBuilder(context)
						.loadImage(logoImage)
						.intoImageView(publisherLogoView)

					with(publisherLogoContainer) {
						visibility = View.VISIBLE
					}

					with(publisherLogoView) {
						setOnClickListener { reportClick(customTemplateAd, "logo") }
					}
				}

				with(titleView) {
					setOnClickListener { reportClick(customTemplateAd, "headline") }
				}

				with(callToActionView) {
					setOnClickListener { reportClick(customTemplateAd, "call_to_action") }
				}

				with(excerptView) {
					setOnClickListener { reportClick(customTemplateAd, "body") }
				}

				with(advertiserView) {
					setOnClickListener { reportClick(customTemplateAd, "advertiser") }
				}

				with(backgroundView) {
					setOnClickListener { reportClick(customTemplateAd, "headline") }
				}

			}

			// With whitespace taps disabled, the background is GONE and the card area outside the
			// assets does not react to taps.
			with(backgroundView) {
				visibility = if (AppConfig.current().disableWhitespaceTapsInDFPNativeAds) {
					View.GONE
				} else {
					View.VISIBLE
				}
			}
		}
		else {
			ViewUtils.setTextOrGone(advertiserView, sponsorText)

			if (image != null) {
				with(imageView) {
					visibility = View.VISIBLE
				}
				ImageManager.createRequestBuilder(context)
					.disableSizeCheck()
					.placeholder(R.drawable.image_placeholder)
					.loadImage(image)
					.intoMediaView(imageView)

				imageAspectRatio = image.aspectRatio()
			}

			contentItem.adChoicesImage?.apply {
				adChoicesContainer.visibility = View.VISIBLE

				with(adChoicesContainer) {
					addView(adChoicesIconView)
				}

				ImageManager.createRequestBuilder(context).disableSizeCheck().loadUrl(this).intoImageView(adChoicesIconView)
			}
			contentItem.logoUrl?.apply {
				ImageManager.createRequestBuilder(context).loadUrl(this).intoImageView(publisherLogoView)

				with(publisherLogoContainer) {
					visibility = View.VISIBLE
				}
			}
		}
	}

	/**
	 * The same visibility flag goes to the video tracker and the page offset callback, and is
	 * returned unchanged.
	 */
	override fun onVisibilityChanged(visible: Boolean): Boolean {
		videoSessionTracker.setVisible(visible)
		onPageOffsetChanged(visible)
		return visible
	}

	/**
	 * Pausing only when video is enabled and marking a resume only if it was playing lets
	 * onBecomeVisible restart the video exactly where the user left it; the viewed metric is then
	 * sent with the view time before the session-ended callback runs.
	 */
	override fun onViewed(timeMs: Long) {
		if (isVideoEnabled) {
			adItem.dfpMediaContent?.videoController?.pause()

			if (isVideoPlaying) {
				shouldResumeVideo = true
			}
		}
		contentItem.adMetricValues?.viewed?.let {
			AdTracker.trackViewed(it, timeMs, null, null, false)
		}

		onSessionEnded()
	}

	/**
	 * Must run after bind, because mediaView and iconView are registered only if bind left the DFP
	 * wrapper or publisher logo visible. This view's background is cleared because the wrapper
	 * paints the same color around padding, and the headline asset follows the same whitespace-tap
	 * flag bind uses for the background.
	 */
	fun wrapInNativeAdView(): NativeAdView {
		setBackgroundResource(0)

		return NativeAdView(context).apply {
			layoutParams = ViewGroup.LayoutParams(-1, -2)
			with(context.resources.getDimensionPixelSize(R.dimen.text_size_small)) {
				setPadding(this, this, this, this)
			}
			setBackgroundColor(ViewUtils.resolveColor(context, R.attr.gray_light))

			addView(this@ConstructedNativeAdView)

			headlineView = if (AppConfig.current().disableWhitespaceTapsInDFPNativeAds) titleView else backgroundView
			callToActionView = this@ConstructedNativeAdView.callToActionView
			bodyView = excerptView
			if (dfpWrapper.visibility == View.VISIBLE) {
				mediaView = dfpMediaView
			}
			advertiserView = this@ConstructedNativeAdView.advertiserView
			if (publisherLogoContainer.visibility == View.VISIBLE) {
				iconView = this@ConstructedNativeAdView.publisherLogoView
			}
		}.also { nativeAdView = it }
	}

	/**
	 * These callbacks default to shared no-ops so owners assign only the ones they need.
	 */
	var onPageOffsetChanged: (handled: Boolean) -> Unit = NoOpOffsetListener

	var onSessionBegun: () -> Unit = NoOpSessionBegunListener

	var onSessionEnded: () -> Unit = NoOpSessionEndedListener

	/**
	 * With custom controls, mute flips the current state and then picks the icon from the new
	 * state, and play toggles according to isVideoPlaying; the lifecycle callbacks keep that flag
	 * and the play icon in step, and video end also asks the floater to dismiss the ad.
	 */
	private fun bindVideoController(nativeVideoController: VideoController) {
		if (nativeVideoController.isCustomControlsEnabled) {
			muteButton.run {
				visibility = View.VISIBLE
				setOnClickListener {
					nativeVideoController.mute(!nativeVideoController.isMuted)
					setImageDrawable(ViewUtils.getDrawable(this@ConstructedNativeAdView.context, if (nativeVideoController.isMuted) R.drawable.video_muted else R.drawable.video_sound_on))
				}
			}

			playButton.run {
				visibility = View.VISIBLE
				setOnClickListener {
					if (isVideoPlaying) {
						nativeVideoController.pause()
					}
					else {
						nativeVideoController.play()
					}
				}
			}
		}

		nativeVideoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
			override fun onVideoEnd() {
				isVideoPlaying = false
				playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.video_replay))
				adItem.flintAd?.position?.let {
					floaterDismissListener?.onDismiss(it)
				}
				super.onVideoEnd()
			}

			override fun onVideoPause() {
				isVideoPlaying = false
				playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.video_replay))
				super.onVideoPause()
			}

			override fun onVideoPlay() {
				isVideoPlaying = true
				playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.video_resume))
				super.onVideoPlay()
			}

			override fun onVideoStart() {
				isVideoPlaying = true
				super.onVideoStart()
			}
		})
	}

	/**
	 * The flag is cleared even when no video plays, so only a later onViewed can request another
	 * resume.
	 */
	override fun onBecomeVisible() {
		if (shouldResumeVideo && isVideoEnabled) {
			adItem.dfpMediaContent?.videoController?.play()
		}

		shouldResumeVideo = false
		onSessionBegun()
	}

	/**
	 * Registers the Facebook ad with the card, its media view and the title and call to action as
	 * click targets; the flag stops a second registration on reattach.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		if (!viewRegistered) {
			adItem.facebookNativeAd?.apply {
				registerViewForInteraction(this@ConstructedNativeAdView, facebookMediaView, listOf(titleView, callToActionView))
			}
			viewRegistered = true
		}
	}

	/**
	 * Unregisters before calling super so the Facebook ad releases the view while it is still
	 * attached.
	 */
	override fun onDetachedFromWindow() {
		if (viewRegistered) {
			adItem.facebookNativeAd?.apply {
				unregisterView()
			}
			viewRegistered = false
		}
		super.onDetachedFromWindow()
	}

	/**
	 * lp is the start edge, the right padding edge in RTL. Media goes below the promoted text
	 * (alternate) or at the top with ad choices overlaid at its top margin, then title and excerpt
	 * stack down, and the action row is pinned to the bottom with logo and advertiser at the start
	 * and overflow and call to action at the end.
	 */
	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		var pl = paddingLeft
		var pt = paddingTop
		val pr = right - left - paddingRight
		val pb = bottom - top - paddingBottom
		val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

		val lp = if (isRtl) pr else pl

		layoutHelper.placeTop(backgroundView, pt, pl, pr, Gravity.CENTER_HORIZONTAL)

		var y = pt
		val imageOrVideoViewLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
		if (useAlternateLayout) {
			y += layoutHelper.placeTop(promotedTextView, pt, pl, pr, Gravity.START)
			layoutHelper.placeTop(adChoicesContainer, pt, pl + promotedTextView.measuredWidth, pr, Gravity.END)
		}
		else {
			layoutHelper.placeTop(adChoicesContainer, pt + imageOrVideoViewLayoutParams.topMargin, pl, pr, Gravity.END)
		}

		y += layoutHelper.placeTop(imageOrVideoView, y, pl, pr, Gravity.CENTER_HORIZONTAL)

		// Play sits at the media's bottom start corner, and mute sits just past play's right edge.
		layoutHelper.placeBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
		layoutHelper.placeBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

		y += layoutHelper.placeTop(titleView, y, pl, pr, Gravity.START)
		layoutHelper.placeTop(excerptView, y, pl, pr, Gravity.START)

		if (useAlternateLayout) {
			val actionRowHeight = maxOf(
				layoutHelper.heightOf(publisherLogoContainer),
				layoutHelper.heightOf(advertiserView),
				layoutHelper.heightOf(callToActionView),
				layoutHelper.heightOf(overflowButton)
			)

			val y2 = pb - actionRowHeight
			var xl = lp
			xl += layoutHelper.layoutStart(publisherLogoContainer, lp, y2, pb, Gravity.CENTER_VERTICAL, isRtl)
			layoutHelper.layoutStart(advertiserView, xl, y2, pb, Gravity.CENTER_VERTICAL, isRtl)

			var xr = if (isRtl) pl else pr
			layoutHelper.layoutEnd(overflowButton, xr, y2, pb, Gravity.CENTER_VERTICAL, isRtl)
			if (overflowEnabled) {
				xr = if (isRtl) xr + overflowButton.width else xr - overflowButton.width
			}

			layoutHelper.layoutEnd(callToActionView, xr, y2, pb, Gravity.CENTER_VERTICAL, isRtl)
		}
		else {
			val actionRowHeight = maxOf(
				layoutHelper.heightOf(publisherLogoContainer),
				layoutHelper.heightOf(advertiserView) + layoutHelper.heightOf(promotedTextView),
				layoutHelper.heightOf(callToActionView),
				layoutHelper.heightOf(overflowButton)
			)

			val y2 = pb - actionRowHeight

			var x = lp
			x += layoutHelper.layoutStart(publisherLogoContainer, lp, y2, pb, Gravity.CENTER_VERTICAL, isRtl)

			// Centers the stacked advertiser and promoted text in the row: with row 48, advertiser
			// 20 and promoted 16, leftover is 6, so the advertiser's top sits 6 below the row top
			// and the promoted text's bottom 6 above the row bottom.
			val leftoverSpace = (actionRowHeight - layoutHelper.heightOf(advertiserView) - layoutHelper.heightOf(promotedTextView)) / 2

			layoutHelper.layoutStart(advertiserView, x, y2 + leftoverSpace, pb, Gravity.TOP, isRtl)
			layoutHelper.layoutStart(promotedTextView, x, y2, pb - leftoverSpace, Gravity.BOTTOM, isRtl)

			var xr = if (isRtl) pl else pr
			layoutHelper.layoutEnd(overflowButton, xr, y2, pb, Gravity.CENTER_VERTICAL, isRtl)
			if (overflowEnabled) {
				xr = if (isRtl) xr + overflowButton.width else xr - overflowButton.width
			}

			layoutHelper.layoutEnd(callToActionView, xr, y2, pb, Gravity.CENTER_VERTICAL, isRtl)
		}

		val mediaEnd = collapseDistance
		val ctaBottom = bottom - top
		val actionRowBottom = bottom - top

		// Centers the tap target against the promoted text at collapseDistance: with promoted text
		// 40 tall and the target 24, it sits 8 below collapseDistance.
		layoutHelper.placeTop(tapTargetView, mediaEnd + (max(promotedTextView.height, tapTargetView.height) - tapTargetView.height) / 2, pl, pr, Gravity.RIGHT)

		mediaTranslationY = (mediaEnd - dfpWrapper.top).toFloat()

		ctaTranslationY = (ctaBottom - callToActionView.bottom).toFloat()
		// Room beside the half-scaled media is the card width minus half the wrapper width minus
		// spacing; with width 1080, wrapper 1000 and spacing 30 that is 550, so a 600 wide call to
		// action scales to about 0.917.
		ctaScale = run {
			val availableWidth = (right - left).toFloat() - dfpWrapper.width * 0.5f - spacing
			return@run if (availableWidth < callToActionView.width) {
				availableWidth / callToActionView.width
			}
			else 1f
		}

		overflowTranslationY = (actionRowBottom - overflowButton.bottom).toFloat()
		overflowScale = run {
			val availableWidth = (right - left).toFloat() - dfpWrapper.width * 0.5f - spacing
			return@run if (availableWidth < overflowButton.width) {
				availableWidth / overflowButton.width
			}
			else 1f
		}

		// Moves the promoted text to end one spacing before the tap target and centers it in the
		// same band the tap target uses.
		promotedTextTranslationX = (tapTargetView.left - spacing - promotedTextView.right).toFloat()
		promotedTextTranslationY = (mediaEnd + (max(promotedTextView.height, tapTargetView.height) - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
		promotedTextScale = run {
			val availableWidth = tapTargetView.left - spacing - dfpWrapper.width * 0.5f - spacing
			return@run if (availableWidth < promotedTextView.width) {
				availableWidth / promotedTextView.width
			}
			else 1f
		}

		// With a top pivot, halving the scale pulls the media bottom up by half its height, so
		// play and mute move by the media translation minus that half.
		playButtonTranslationY = mediaTranslationY - dfpWrapper.height * 0.5f
	}

	/**
	 * A fixedHeight turns into an AT_MOST spec, and children are measured in order while mh
	 * collects the height used so far, so the media and excerpt get only what is left.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val cardHeightMeasureSpec = fixedHeight?.let {
			MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST)
		} ?: heightMeasureSpec

		val w = MeasureSpec.getSize(widthMeasureSpec)
		val h = MeasureSpec.getSize(cardHeightMeasureSpec)
		val cw = w - paddingLeft - paddingRight
		val ch = h - paddingTop - paddingBottom

		measureChildView(adChoicesContainer, widthMeasureSpec, cardHeightMeasureSpec)
		measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, cardHeightMeasureSpec, 0)
		measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, cardHeightMeasureSpec, 0)

		measureChildWithMargins(titleView, widthMeasureSpec, 0, cardHeightMeasureSpec, 0)
		var mh = layoutHelper.heightOf(titleView)

		measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, cardHeightMeasureSpec, mh)
		measureChildWithMargins(callToActionView, widthMeasureSpec, 0, cardHeightMeasureSpec, mh)
		measureChildWithMargins(overflowButton, widthMeasureSpec, 0, cardHeightMeasureSpec, mh)

		val actionRowHeight: Int
		if (useAlternateLayout) {
			measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, cardHeightMeasureSpec, mh)
			mh += layoutHelper.heightOf(promotedTextView)

			// The advertiser gets the width left after logo, call to action and overflow, since
			// they share one row.
			val requiredWidth = layoutHelper.widthOf(publisherLogoContainer) + layoutHelper.widthOf(callToActionView) + layoutHelper.widthOf(overflowButton)
			measureChildWithMargins(advertiserView, widthMeasureSpec, requiredWidth, cardHeightMeasureSpec, mh)

			actionRowHeight = maxOf(
				layoutHelper.heightOf(publisherLogoContainer),
				layoutHelper.heightOf(advertiserView),
				layoutHelper.heightOf(callToActionView),
				layoutHelper.heightOf(overflowButton)
			)
		}
		else {
			val requiredWidth = layoutHelper.widthOf(publisherLogoContainer) + layoutHelper.widthOf(callToActionView) + layoutHelper.widthOf(overflowButton)
			measureChildWithMargins(advertiserView, widthMeasureSpec, requiredWidth, cardHeightMeasureSpec, mh)
			measureChildWithMargins(promotedTextView, widthMeasureSpec, requiredWidth, cardHeightMeasureSpec, mh)

			actionRowHeight = maxOf(
				layoutHelper.heightOf(publisherLogoContainer),
				layoutHelper.heightOf(advertiserView) + layoutHelper.heightOf(promotedTextView),
				layoutHelper.heightOf(callToActionView),
				layoutHelper.heightOf(overflowButton)
			)
		}

		mh += actionRowHeight

		// Media height follows the content width and ratio, capped by the space left when the
		// height is bounded: width 1000 at 1.91 gives 524, and with 900 of content, 400 used and
		// margins 16 and 16, the cap is 468.
		var maxMediaHeight = (cw / imageOrVideoAspectRatio).roundToInt()
		if (MeasureSpec.getMode(cardHeightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			with(imageOrVideoView.layoutParams as MarginLayoutParams) {
				maxMediaHeight = min(ch - mh - topMargin - bottomMargin, maxMediaHeight)
			}
		}

		// (Fit inside the card) Keep the image/video the correct aspect ratio.
		val mediaWidthSpec = MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY)
		val mediaHeightSpec = MeasureSpec.makeMeasureSpec(maxMediaHeight, MeasureSpec.EXACTLY)
		imageOrVideoView.measure(mediaWidthSpec, mediaHeightSpec)
		mh += layoutHelper.heightOf(imageOrVideoView)

		if (MeasureSpec.getMode(cardHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// (Expanding) "Normal" measurement for a full page card.
			measureChildView(excerptView, widthMeasureSpec, cardHeightMeasureSpec)
			mh += layoutHelper.heightOf(excerptView)
		}
		else {
			// (Clipping) measure only as many lines as can fit
			val lp = excerptView.layoutParams as MarginLayoutParams
			// Whole lines that fit in the leftover height: 100 pixels at a line height of 40
			// allows 2 lines; under one line hides the excerpt.
			val maxLines = (ch - mh - lp.topMargin - lp.bottomMargin) / excerptView.lineHeight
			if (maxLines < 1) {
				// no text would fit in the render area
				excerptView.visibility = View.GONE
			}
			else {
				excerptView.maxLines = maxLines
				measureChildWithMargins(excerptView, widthMeasureSpec, 0, cardHeightMeasureSpec, mh)
				mh += layoutHelper.heightOf(excerptView)
			}
		}

		measureChildView(tapTargetView, widthMeasureSpec, cardHeightMeasureSpec)
		val actualHeight = ViewGroup.resolveSize(mh + paddingTop + paddingBottom, cardHeightMeasureSpec)

		// With a measured height of 1200 and DFP media 600 tall, collapseDistance is 900.
		collapseDistance = actualHeight - (dfpWrapper.measuredHeight * 0.5f).toInt()
		// Pivots use the sizes from the last layout: media scales from its top-left, the call to
		// action and overflow from their bottom-right, and the promoted text from its
		// right-center.
		with(dfpWrapper) {
			pivotX = 0f
			pivotY = 0f
		}
		with(callToActionView) {
			pivotX = width.toFloat()
			pivotY = height.toFloat()
		}
		with(overflowButton) {
			pivotX = width.toFloat()
			pivotY = height.toFloat()
		}
		with(promotedTextView) {
			pivotX = width.toFloat()
			pivotY = height / 2f
		}

		// The background is measured to exactly the final card height so it covers the whole card
		// as a tap target.
		backgroundView.run {
			measureChildView(this, widthMeasureSpec, MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY))
		}

		setMeasuredDimension(w, actualHeight)
	}

	companion object {
		private val NoOpOffsetListener: (Boolean) -> Unit = {}
		private val NoOpSessionBegunListener: () -> Unit = {}
		private val NoOpSessionEndedListener: () -> Unit = {}

		/**
		 * Sets match-parent width, wrap-content height and the video flag, which defaults to off
		 * here even though the field itself starts as on.
		 */
		fun create(context: Context, layoutRes: Int = R.layout.g_fl_ads_card_facebook, useAlternateLayout: Boolean = false, isVideoEnabled: Boolean = false, fixedHeight: Int? = null): ConstructedNativeAdView {
			val view = ConstructedNativeAdView(context, layoutRes, useAlternateLayout, fixedHeight)
			view.apply {
				layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				this.isVideoEnabled = isVideoEnabled
			}
			return view
		}
	}
}
