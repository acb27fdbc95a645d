/*
 * Runs a four-page slider during registration and hands control back to the host activity when the
 * user finishes it. onCreateView wires a ViewPager to GettingStartedPagerAdapter, then links the
 * page indicator and the Previous/Next buttons. Swipes and button taps both change the pager's
 * current item, and the pager's onPageSelected callback then restyles the buttons. Each page is a
 * GettingStartedPageFragment that picks one of four layouts from the page number in its arguments.
 * The count of four is repeated in the adapter, the indicator and the page layout switch, so they
 * must change together.
 */
package com.zalrebex.zangi.screens.register

import android.graphics.Typeface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.GettingStartedScreenUI
import com.pcglobalco.bingotelapp.R
import com.rd.PageIndicatorView

class GettingStartedFragment : BaseScreenFragment(), View.OnClickListener {

    private lateinit var mPagerAdapter: GettingStartedPagerAdapter
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView
    private val OFFSETS = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)
    private val FIXED_TRAVEL_COEFFICIENT = 1
    /**
     * Casts the host activity on every read, so it throws if the host is not a
     * RegistrationActivity or the fragment is detached.
     */
    val registrationActivity: RegistrationNavigator
        get() = activity as RegistrationActivity


    /**
     * Page 0 makes Previous INVISIBLE, which keeps its layout space. The last page (3 of 0..3)
     * swaps Next's arrow for the bold start label. Every other page shows the arrow with empty
     * text.
     */
    private fun showHideButtons(position: Int) {
        mPreviousButton.visibility = View.VISIBLE
        mNextButton.visibility = View.VISIBLE
        mNextButton.text = ""
        mPreviousButton.text = ""
        if (position == 0) {
            mPreviousButton.visibility = View.INVISIBLE
        }
        if (position == mPagerAdapter.count - 1) {
            mNextButton.ellipsize = TextUtils.TruncateAt.END
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mNextButton.text = getString(R.string.getting_starting_start_btn)
            mNextButton.gravity = Gravity.CENTER_VERTICAL
            mNextButton.typeface = Typeface.DEFAULT_BOLD
        } else {
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
            mNextButton.text = ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val ui = GettingStartedScreenUI(context!!, isTablet(context!!))
        registrationActivity.setTitle(R.string.titel_zangi)
        registrationActivity.setToolbarVisibility(false)
        val fm = childFragmentManager
        mPagerAdapter = GettingStartedPagerAdapter(fm)
        mViewPager = ui.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // With four pages, a limit of 4 keeps every page fragment alive.
        mViewPager.offscreenPageLimit = 4
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
                transformPage(arg0, arg1)
            }

            override fun onPageSelected(position: Int) {
                showHideButtons(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        mPagerIndicator = ui.pageIndicator!!
        // Matches the adapter's count of 4; setViewPager keeps the selected dot in step with the
        // pager.
        mPagerIndicator.setCount(4)
        mPagerIndicator.setSelection(0)
        mPagerIndicator.setViewPager(mViewPager)
        mPreviousButton = ui.previewBtn!!
        mNextButton = ui.nextBtn!!

        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)
        // Must come after the mViewPager assignment, since it swaps that pager's scroller.
        openVideoCapture()
        return ui
    }

    private fun transformPage(position: Int, offset: Float) {
        val startOffset = OFFSETS[position]
        val endOffset = OFFSETS[position + 1]
    }

    /**
     * Example: on page 2, Next moves to page 3, while on page 3 it calls gettingStartedEnded
     * instead; Previous stops at page 0.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_button_id -> {
                val currentPage = mViewPager.currentItem
                if (currentPage == mPagerAdapter.count - 1) {
                    registrationActivity.gettingStartedEnded()
                } else {
                    val item = mViewPager.currentItem
                    if (item < mPagerAdapter.count) {
                        mViewPager.currentItem = mViewPager.currentItem + 1
                    }
                }
            }
            R.id.preview_button_id -> {
                val item = mViewPager.currentItem
                if (item > 0) {
                    mViewPager.currentItem = mViewPager.currentItem - 1
                }
            }
        }
    }

    // Swaps the ViewPager's private scroller for one that scales the page-change duration
    private fun openVideoCapture() {
        // If either private field is missing or inaccessible, the exception is swallowed and the
        // default scroller stays in place. sInterpolator is static, hence get(null).
        try {
            val viewPagerScroller = ViewPager::class.java.getDeclaredField("mScroller")
            viewPagerScroller.isAccessible = true

            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            val scroller = object : Scroller(context, interpolatorField.get(null) as Interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // With FIXED_TRAVEL_COEFFICIENT at 1 the duration is unchanged, e.g. 600 ms
                    // stays 600 ms.
                    super.startScroll(startX, startY, dx, dy, duration * FIXED_TRAVEL_COEFFICIENT)
                }
            }
            viewPagerScroller.set(mViewPager, scroller)
        } catch (ignore: NoSuchFieldException) {
        } catch (ignored: IllegalAccessException) {
        }

    }

    /**
     * Built on the child fragment manager, so the pages belong to this fragment; positions 0..3
     * each get a new page through newInstance.
     */
    inner class GettingStartedPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return GettingStartedPageFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return 4
        }
    }

    class GettingStartedPageFragment : Fragment() {

        /**
         * Set through newInstance's fragment arguments, so a fragment recreated by the system
         * keeps its page.
         */
        private var pageId: Int = 0
        private lateinit var learnMoreButton: TextView

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            var view: View? = null
            // Falls back to the field's current value, 0, when there are no arguments.
            pageId = arguments?.getInt("pageId") ?: pageId
            // Only ids 0 to 3 have a layout. Any other id leaves view null, so the !! below
            // throws, as does a layout without learn_more_button.
            when (pageId) {
                0 -> view = inflater.inflate(R.layout.getting_started_first_page, container, false)
                1 -> view = inflater.inflate(R.layout.getting_started_second_page, container, false)
                2 -> view = inflater.inflate(R.layout.getting_started_third_page, container, false)
                3 -> view = inflater.inflate(R.layout.getting_started_fourth_page, container, false)
            }
            learnMoreButton = view!!.findViewById<TextView>(R.id.learn_more_button)!!
            learnMoreButton.visibility = View.GONE
            return view
        }

        companion object {

            fun newInstance(pageId: Int): GettingStartedPageFragment {
                val fragment = GettingStartedPageFragment()
                // The "pageId" key must match the one onCreateView reads.
                fragment.arguments = Bundle().apply { putInt("pageId", pageId) }
                return fragment
            }
        }
    }


}
