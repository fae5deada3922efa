/*
 * Checks several content gates against one story from the technology topic feed: full-page image
 * suitability, image saving, reader education and locale availability, and onboarding state.
 */
package ads.nativead

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.toValidItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FeatureGatesTest : AppTest() {

    /**
     * Fetches the topic section and waits until items are present and fetching has stopped;
     * first() throws if no item has the id tech-1.
     */
    private fun story(): FeedItem {
        val section = FlipboardManager.instance.user.sectionById("flipboard/topic%2Ftechnology")
        SectionFetcher.fetch(section, false)
        waitFor(what = "feed") { section.items.isNotEmpty() && !section.isFetching }
        return section.items.first { it.id == "tech-1" }
    }

    @Test
    fun fullPageImagesNeedAMatchingShapeLittleUpscalingAndNoNsfw() {
        val item = story().toValidItem() as PostItem<FeedItem>
        val image = item.images!!.first()
        // The same image passes at 1080x608 but fails when the target needs far more upscaling
        // (4000x2250) or has another shape (1080x1920).
        assertTrue(FullPageImageChecker.isFullPageImageSuitable(item, image, 1080, 608))
        assertFalse(FullPageImageChecker.isFullPageImageSuitable(item, image, 4000, 2250))
        assertFalse(FullPageImageChecker.isFullPageImageSuitable(item, image, 1080, 1920))
        // A missing image is never suitable.
        assertFalse(FullPageImageChecker.isFullPageImageSuitable(item, null, 1080, 608))
        // Marking the story as nsfw makes an otherwise suitable image fail.
        item.legacyItem.nsfw = 1
        assertFalse(FullPageImageChecker.isFullPageImageSuitable(item, image, 1080, 608))
    }

    @Test
    fun imagesOfBlockedSitesCannotBeSaved() {
        val item = story()
        assertTrue(item.canSaveFeedItemImage())
        val blacklist = AppConfig.instance.photoSaveDomainBlacklist
        AppConfig.instance.photoSaveDomainBlacklist = listOf("127.0.0.1")
        try {
            assertFalse(item.canSaveFeedItemImage())
        } finally {
            AppConfig.instance.photoSaveDomainBlacklist = blacklist
        }
        // Without a source URL, saving is refused too.
        item.sourceURL = null
        assertFalse(item.canSaveFeedItemImage())
    }

    @Test
    fun readerAndOnboardingGates() {
        assertTrue(ReaderFeatures.shouldShowReaderEdu())
        // commit() writes synchronously, so the flag is stored before the next check reads it.
        PreferenceStore.main().edit().putBoolean("reader_view_visited", true).commit()
        assertFalse(ReaderFeatures.shouldShowReaderEdu())

        assertTrue(ReaderFeatures.isReaderAvailableForLocale())
        val blocked = AppConfig.instance.readerLocaleBlacklist
        // Blacklisting the default locale's string form turns the reader off for it.
        AppConfig.instance.readerLocaleBlacklist = listOf(Locale.getDefault().toString())
        try {
            assertFalse(ReaderFeatures.isReaderAvailableForLocale())
        } finally {
            AppConfig.instance.readerLocaleBlacklist = blocked
        }

        assertEquals(1, OnboardingPrefs.onboardingState)
        // -3 is not accepted: the stored state stays 1, while 0 is.
        OnboardingPrefs.setOnboardingState(-3)
        assertEquals(1, OnboardingPrefs.onboardingState)
        OnboardingPrefs.setOnboardingState(0)
        assertEquals(0, OnboardingPrefs.onboardingState)
    }
}
