/*
 * Supplies ViewPager2 launch-screen pages from the activity's bannerItems list. Each item's
 * bannerType code picks a fragment class and its arguments. Any other code, or a null entry, falls
 * back to a quote page. Page count and page content both read the same list at call time.
 */
package com.sylanix.apps.tamil.tnpsc

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sylanix.apps.tamil.tnpsc.fragment.LaunchBannerExamFragment
import com.sylanix.apps.tamil.tnpsc.fragment.LaunchCurrentAffairsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.LaunchQuotesFragment
import com.sylanix.apps.tamil.tnpsc.fragment.LaunchUserStatsFragment
import com.sylanix.apps.tamil.tnpsc.models.LaunchBannerData

class LaunchBannerPagerAdapter(private val activity: LaunchActivity) :
    FragmentStateAdapter(activity) {
    /**
     * The page count always equals the current size of the activity's list.
     */
    override fun getItemCount(): Int {
        return activity.bannerItems.size
    }

    override fun createFragment(position: Int): Fragment {
        // The entry may be null; a null type matches no branch and lands in the quote fallback.
        val bannerData: LaunchBannerData? = activity.bannerItems[position]

        return when (bannerData?.bannerType) {
            // Nullable fields go through toString(), so a missing title becomes the text "null"
            // rather than empty. Type1 has no article, so it passes -1 and uses webViewUrl as its
            // link.
            LaunchBannerType.Type1.value -> LaunchBannerExamFragment
                .newInstance(
                    LaunchBannerType.Type1.value,
                    -1,
                    bannerData?.title.toString(),
                    bannerData?.shortDesc.toString(),
                    bannerData?.webViewUrl.toString(),
                    bannerData?.bannerUrl.toString(),
                    activity,
                    position
                )

            LaunchBannerType.Type2.value -> LaunchCurrentAffairsFragment
                .newInstance(
                    LaunchBannerType.Type2.value,
                    bannerData?.bannerUrl.toString(),
                    bannerData?.title.toString(),
                    bannerData?.shortDesc.toString(),
                    activity,
                    position
                )

            // Type3 passes bannerUrl as both link and image.
            LaunchBannerType.Type3.value -> LaunchBannerExamFragment
                .newInstance(
                    LaunchBannerType.Type3.value,
                    -1,
                    bannerData?.title.toString(),
                    bannerData?.shortDesc.toString(),
                    bannerData?.bannerUrl.toString(),
                    bannerData?.bannerUrl.toString(),
                    activity,
                    position
                )

            // Type4 needs articleId; the !! throws NullPointerException if it is missing. After
            // that, bannerData is known non-null.
            LaunchBannerType.Type4.value -> LaunchBannerExamFragment
                .newInstance(
                    LaunchBannerType.Type4.value,
                    bannerData?.articleId!!,
                    bannerData.title.toString(),
                    bannerData.shortDesc.toString(),
                    bannerData.bannerUrl.toString(),
                    bannerData.bannerUrl.toString(),
                    activity,
                    position
                )

            // Type10 ignores the item's fields and shows the activity's progress and last exam
            // score.
            LaunchBannerType.Type10.value -> LaunchUserStatsFragment
                .newInstance(activity.getUserProgress(), activity.lastExamScore, "General Tamil")
            // Types 11 and 12 pass only their type code and position, with blank strings for every
            // text field.
            LaunchBannerType.Type11.value -> LaunchCurrentAffairsFragment.newInstance(
                LaunchBannerType.Type11.value,
                "",
                "",
                "",
                activity,
                position
            )
            LaunchBannerType.Type12.value -> LaunchBannerExamFragment
                .newInstance(
                    LaunchBannerType.Type12.value,
                    -1,
                    "",
                    "",
                    "",
                    "",
                    activity,
                    position
                )
            else -> LaunchQuotesFragment.newInstance(activity.getTodayQuote())
        }
    }
}
