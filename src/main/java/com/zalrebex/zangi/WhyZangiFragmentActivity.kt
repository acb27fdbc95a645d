/*
 * Runs a four-page onboarding pager with a page indicator and close, previous and next buttons,
 * all placed by WhyZangiFragmentActivityUI, which is given a tablet flag. The adapter creates an
 * OnboardingPageFragment for each position and passes the position through the fragment arguments.
 * Each fragment inflates its own layout and opens a feature web page from its learn-more button.
 * Selecting a page sets which navigation buttons are visible, and scrolling reports progress to
 * setAnimationProgress. The pager's scroller is swapped by reflection so page-change animations
 * can be lengthened by a factor.
 */
package com.zalrebex.zangi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ui.WhyZangiFragmentActivityUI
import com.pcglobalco.bingotelapp.R
import com.rd.PageIndicatorView

import java.lang.reflect.Field

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {

    private lateinit var mPagerAdapter: OnboardingPagerAdapter
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mCloseButton: ImageView
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView

    /**
     * Multiplies every pager scroll duration, so a value of 1 leaves the duration unchanged.
     */
    private val ANIMATION_SPEED_FACTOR = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isTablet = isTablet(this)
        val whyZangiUI = WhyZangiFragmentActivityUI(this, isTablet)
        setContentView(whyZangiUI)
        val supportFragmentManager = supportFragmentManager
        mPagerAdapter = OnboardingPagerAdapter(supportFragmentManager)

        mViewPager = whyZangiUI.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // A limit of 4 keeps every page alive, so no page fragment is torn down while the user
        // swipes.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Called on every frame of a swipe with the left page's index and the fraction
                // scrolled past it.
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // Runs only when a page is selected, and the shown onCreate does not call it for
                // page 0, so the starting button state comes from the built UI.
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        mPagerIndicator = whyZangiUI.pageIndicator!!
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = whyZangiUI.closeImageView!!
        mPreviousButton = whyZangiUI.previewBtn!!
        mNextButton = whyZangiUI.nextBtn!!

        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Must run after mViewPager is assigned, because the replacement scroller is set on that
        // instance.
        setViewPagerScroller()

    }

    /**
     * Holds one more entry than PAGE_COUNT, so position + 1 stays in range for positions 0 to 3.
     * For example, position 2 gives a scene from 0.6 to 0.8.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f)

    private fun setAnimationProgress(position: Int, progress: Float) {
        val sceneStart = ANIMATION_TIMES[position]
        val sceneEnd = ANIMATION_TIMES[position + 1]


    }

    /**
     * Hides both buttons first and then shows them by page: page 0 shows only next, pages 1 and 2
     * show both, and page 3 shows only previous. Any other position leaves both hidden.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE
        when (position) {
            0 -> mNextButton.visibility = View.VISIBLE
            1, 2 -> {
                mNextButton.visibility = View.VISIBLE
                mPreviousButton.visibility = View.VISIBLE
            }

            3 -> mPreviousButton.visibility = View.VISIBLE
        }
    }

    /**
     * Throws on a null context. A tablet is a masked screen-size value equal to 4 or to
     * SCREENLAYOUT_SIZE_LARGE.
     */
    fun isTablet(context: Context?): Boolean {
        val xlarge = context!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == 4
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> finish()
            // ViewPager clamps an out-of-range item to the last page, so this step never moves
            // past page 3.
            R.id.next_button_id -> if (mViewPager.currentItem < mPagerAdapter.count) {
                mViewPager.currentItem = mViewPager.currentItem + 1
            }

            // Keeps the previous button from going below page 0.
            R.id.preview_button_id -> if (mViewPager.currentItem > 0) {
                mViewPager.currentItem = mViewPager.currentItem - 1
            }
        }
    }


    inner class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment yet
            // for the position, and otherwise reuses the existing one.
            return OnboardingPageFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }

    }

    class OnboardingPageFragment : Fragment() {
        private var position = 0;
        private lateinit var learnMoreButton: TextView
        private var packageManager: PackageManager? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            // Kept so the click handler can check for a browser later without needing the context
            // again.
            packageManager = context?.packageManager
            // Without arguments, the position keeps its previous value, which starts at 0.
            position = arguments?.getInt("position") ?: position

            // Positions outside 0 to 3 give null, and the !! below then throws.
            val rootView = when (position) {
                0 -> inflater.inflate(R.layout.getting_started_first_page, container, false)
                1 -> inflater.inflate(R.layout.getting_started_second_page, container, false)
                2 -> inflater.inflate(R.layout.getting_started_third_page, container, false)
                3 -> inflater.inflate(R.layout.getting_started_fourth_page, container, false)
                else -> null
            }

            learnMoreButton = rootView!!.findViewById<TextView>(R.id.learn_more_button)!!
            learnMoreButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Each page adds its own feature path to the application_link base string.
                    val baseUrlString = getString(R.string.application_link)
                    val uri: Uri?

                    when (position) {
                        0 -> uri = Uri.parse(baseUrlString + "/features/security")
                        1 -> uri = Uri.parse(baseUrlString + "/features/bandwidth-usage")
                        2 -> uri = Uri.parse(baseUrlString + "/features/free-voice-and-video-chat")
                        3 -> uri = Uri.parse(baseUrlString + "/features/messaging")
                        else -> uri = null
                    }

                    // For a position outside 0 to 3 the uri is null, so the intent carries no
                    // data.
                    val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                    @SuppressLint("WrongConstant")
                    val resolveInfo = packageManager?.queryIntentActivities(browserIntent, 0)
                    // The browser is started only when some activity can handle the intent, so
                    // startActivity never fails for lack of a handler.
                    if (resolveInfo != null && resolveInfo.size > 0) {
                        startActivity(browserIntent)
                    }
                }
            })

            return rootView
        }

        companion object {
            fun newInstance(position: Int): OnboardingPageFragment {
                val fragment = OnboardingPageFragment()
                // Storing the position in the arguments lets it survive when the system recreates
                // the fragment.
                fragment.arguments = Bundle().apply { putInt("position", position) }
                return fragment
            }
        }
    }

    /**
     * Replaces ViewPager's private mScroller with a Scroller that keeps ViewPager's static
     * sInterpolator but multiplies each startScroll duration by ANIMATION_SPEED_FACTOR. A missing
     * field or denied access is swallowed, and the default scroller stays in place.
     */
    private fun setViewPagerScroller() {
        try {
            val scroller: Field
            val interpolator: Field
            scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            // The argument null works here because sInterpolator is a static field.
            val view = object : Scroller(this, interpolator.get(null) as Interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            scroller.set(mViewPager, view)
        } catch (ignore: NoSuchFieldException) {
        } catch (ignored: IllegalAccessException) {
        }
    }

    companion object {
        /**
         * Sets the adapter count, the indicator count and the offscreen limit, while the layout
         * and URL choices handle only positions 0 to 3.
         */
        private const val PAGE_COUNT = 4
    }

}
