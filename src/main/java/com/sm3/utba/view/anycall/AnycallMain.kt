/*
 * Runs a five-item bottom bar that swaps fragments into R.id.MainReplaceFrame, with an optional
 * splash pager and a wait overlay shown while company data syncs on a background thread. onCreate
 * reads the company id and the helper, posts intent-extra handling, inflates the layout and calls
 * initialize. initialize builds the bar, chooses between the splash and a wait dialog, seeds
 * tables when the local database has no rows for the company, and then builds the fragment map.
 * Each tab switch recolors all five items from icon ids stored in their view tags, may delete a
 * basket row named by an intent extra, refreshes the order badge and shows the mapped fragment.
 * The flags dataReady and waitDone are written on worker threads and read on the main thread.
 */
package com.sm3.utba.view.anycall

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ChatFragment
import com.sm3.utba.uiV2.ImagePagerAdapter
import com.sm3.utba.uiV2.ProductDetailV2
import com.sm3.utba.uiV2.TagFeatureListFragment
import com.zoho.livechat.android.ZohoLiveChat
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Implements OnItemEventListener so that onItemEvent can receive either a tag array, which opens
 * the second tab, or an Int action id, which decides whether to return home.
 */
class AnycallMain : FragmentActivity(), OnItemEventListener {

    /**
     * Assigned in onCreate before initialize runs. Every other method reaches the database,
     * preferences and dialogs through it, so none may run earlier.
     */
    private lateinit var mdFileController: AppHelper
    /**
     * Badge on the fourth bar item. It is found in setupBottomBar, so updateOrderCount must not
     * run before the bar is set up.
     */
    private lateinit var lblOrderCount: TextView

    /**
     * Resolved from resources in initialize. They stay 0 until then, so no tab may be recolored
     * earlier.
     */
    private var selectedColor = 0
    private var deselectedColor = 0

    /**
     * View id of the tab last shown. It starts at 0, so the first showTabFragment call always
     * commits. onBackPressed branches on it.
     */
    private var currentTabId = 0
    /**
     * Screen width minus Dimen_60, computed once in onCreate. It is readable from outside but
     * written only here.
     */
    var contentWidth = 0
        private set
    /**
     * Created on the first showWaitDialog call and kept for reuse. It stays null until then, which
     * hideWaitDialog tolerates.
     */
    private var waitDialog: Dialog? = null

    /**
     * Maps each bottom-bar view id to its fragment. It is empty until setupFragments runs, so taps
     * made while seeding is still in progress only recolor the items.
     */
    private val fragments = LinkedHashMap<Int, Fragment>()

    /**
     * Returned by getCategoryIds when no category setting is stored.
     */
    private val defaultCategoryIds = "362,363,364,373,374,376,377,384,385,381"
    /**
     * Passed to the tab fragments under the intentExtraQueryProductPrefix key.
     */
    private val queryPrefix = "[sub"
    /**
     * Filled from R.string.intentExtraID in initialize. It is the key for the basket id in both
     * the intent extras and the cart fragment's arguments.
     */
    private var extraIdKey = ""
    /**
     * Read from R.string.companyID in onCreate. setupFragments calls toInt on it, so it must hold
     * a numeric string, or a NumberFormatException follows.
     */
    private var companyId = ""
    /**
     * Set to false only on the splash path while tables are being seeded. The splash timer and
     * waitUntilDataReady read it to decide when the wait dialog can close.
     */
    private var dataReady = true
    /**
     * False while loadData syncs. showTabFragment uses it to decide whether the first two tabs
     * keep the overlay visible.
     */
    private var waitDone = true

    /**
     * Lazily created by getCachedView. Every view looked up through it stays referenced for the
     * activity's lifetime.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Held so that onDestroy can cancel the splash timer.
     */
    private var splashTimer: Timer? = null

    /**
     * The icon resource comes from a tag that setupTabItem stored on the item view. Both the label
     * and the icon-text view receive the same color.
     */
    private fun setTabColors(view: View, color: Int, iconRes: Int) {
        val icon = view.findViewById<ImageView>(R.id.ImageLableImgV)
        icon.setImageResource(iconRes)

        view.findViewById<TextView>(R.id.ImageLableLblText).setTextColor(color)
        view.findViewById<TextView>(R.id.ImageLableLblImg).setTextColor(color)
    }

    private fun showTabFragment(fragment: Fragment, removeCurrent: Boolean, tabId: Int) {

        // The first two tabs keep the wait view visible while data is still loading
        when (tabId) {
            R.id.MainBtmActionBarItem1V,  R.id.MainBtmActionBarItem2V -> {
                if (!waitDone) {
                    getCachedView(ResourceIds.MainRTWaitV).visibility = View.VISIBLE
                } else {
                    if (getCachedView(ResourceIds.MainRTWaitV).visibility == View.VISIBLE) {
                        getCachedView(ResourceIds.MainRTWaitV).visibility = View.GONE
                    }
                }
            }

            else -> {
                // Tabs other than the first two always hide the overlay, even while a sync is
                // still running.
                if (getCachedView(ResourceIds.MainRTWaitV).visibility == View.VISIBLE) {
                    getCachedView(ResourceIds.MainRTWaitV).visibility = View.GONE
                }
            }
        }

        // The overlay handling above runs before this early return, so tapping the current tab
        // again still updates the overlay without re-adding the fragment.
        if (currentTabId == tabId) return

        currentTabId = tabId

        // Finds the fragment currently in the frame, if any, so it can be removed before the new
        // one goes in.
        val current = supportFragmentManager.findFragmentById(R.id.MainReplaceFrame)
        val transaction = supportFragmentManager.beginTransaction()
        if (removeCurrent && current != null) {
            transaction.remove(current)
        }

        transaction.replace(R.id.MainReplaceFrame, fragment)
        // Commits even after the activity state has been saved, for example when this is reached
        // from onActivityResult or from a posted handler. The transaction may then be lost if the
        // activity is restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Returns 0 when there are no extras or no value stored under extraIdKey. Callers treat any
     * value of 0 or less as meaning there is no basket id.
     */
    private fun getIntentExtraInt(): Int {
        return if (intent.extras != null) {
            intent.extras!!.getInt(extraIdKey, 0)
        } else {
            0
        }
    }


    /**
     * The stored count is raised only when a splash run finishes, by incrementSplashCounter. With
     * counts 0, 1 and 2 the splash shows; at 3 it no longer does.
     */
    private fun shouldShowSplash(): Boolean {
        val pref = mdFileController.getPreferences(resources.getString(R.string.appInfoSpfFileName))
        val count = pref.getInt(resources.getString(R.string.spfSplashScreenShowed), 0)
        return count < 3
    }

    /**
     * Steps must run in this order: extraIdKey and the colors first, then the bar views and their
     * tags, and only then any tab selection. The two no-data branches return early and leave
     * fragment creation, home selection and badge update to loadData(true).
     */
    private fun initialize() {
        extraIdKey = resources.getString(R.string.intentExtraID)

        selectedColor = ContextCompat.getColor(this, R.color.colorPrimary)
        deselectedColor = ContextCompat.getColor(this, R.color.color_comment_gray)

        setupBottomBar()
        setupWaitView()

        // Any company rows present means the fragments can be built immediately from the local
        // data.
        val hasData = mdFileController.getLocalDatabase().countCompanyRows(companyId) > 0

        if (shouldShowSplash()) {
            hideSplashViews()
            startSplashAnimation()

            // On the splash path the splash covers seeding. dataReady tells the splash timer
            // whether to hand over to the wait dialog when the slides end.
            if (!hasData) {
                dataReady = false
                // A main-looper handler, so that loadData, which touches views, runs on the UI
                // thread after the worker thread finishes.
                val workerHandler = Handler(Looper.getMainLooper())
                Thread {
                    mdFileController.seedDefaultTables()
                    dataReady = true
                    workerHandler.postDelayed({
                        loadData(true)
                    }, 0)
                }.start()
                // Returns early because loadData(true) marks the company, builds the fragments and
                // selects home once the sync completes.
                return
            } else {
                setupFragments()
            }
        } else {
            // Without the splash, the wait dialog covers seeding. dataReady stays true here, and
            // loadData(true) dismisses the dialog later.
            if (!hasData) {
                showWaitDialog()
                val workerHandler = Handler(Looper.getMainLooper())
                Thread {
                    mdFileController.seedDefaultTables()
                    workerHandler.postDelayed({
                        loadData(true)
                    }, 0)
                }.start()
                return
            } else {
                setupFragments()
            }
        }

        // Reached only when local data already exists. Home is shown at once, and loadData(false)
        // then syncs in the background behind the overlay.
        mdFileController.getLocalDatabase().markCompanySelected(companyId)
        selectHomeTab()
        updateOrderCount()
        loadData(false)
    }

    /**
     * Each item is one fifth of the screen width. For example, 1080 px gives 216 px per item. The
     * size array from calculateLayoutSize supplies the icon width at index 0 and the height at
     * index 1.
     */
    private fun setupBottomBar() {
        val bottomIconSize = mdFileController.calculateLayoutSize(9)
        val screenSize = mdFileController.getScreenSize()
        val fragmentWidth = screenSize[0] / 5

        var tabView = getCachedView(ResourceIds.MainBtmActionBarItem1V)
        setupTabItem(tabView, "Home", null, R.drawable.ic_main_news, R.drawable.ic_home_select, bottomIconSize, fragmentWidth)

        tabView = getCachedView(ResourceIds.MainBtmActionBarItem2V)
        setupTabItem(tabView, "Category", null, R.drawable.ic_main_product, R.drawable.ic_grid_select, bottomIconSize, fragmentWidth)

        tabView = getCachedView(ResourceIds.MainBtmActionBarItem3V)
        setupTabItem(tabView, "Chat", null, R.drawable.ic_main_promo, R.drawable.ic_chat_select, bottomIconSize, fragmentWidth)

        tabView = getCachedView(ResourceIds.MainBtmActionBarItem4V)
        setupTabItem(tabView, "Cart", null, R.drawable.ic_main_branch, R.drawable.ic_cart_select, bottomIconSize, fragmentWidth)

        tabView = getCachedView(ResourceIds.MainBtmActionBarItem5V)
        setupTabItem(tabView, "Anycall", null, R.drawable.ic_main_about, R.drawable.ic_anycall_select, bottomIconSize, fragmentWidth)

        // The order badge lives inside the fourth item's layout.
        lblOrderCount = getCachedView(ResourceIds.MainBtmActionBarItem4V)
            .findViewById(R.id.ImageLabelLblTag) as TextView

        // The Home item recolors and switches through selectHomeTab after clearing any basket id
        // carried by the intent.
        getCachedView(ResourceIds.MainBtmActionBarItem1V).setOnClickListener {
            clearOrderBasketFromIntent()
            updateOrderCount()
            selectHomeTab()
        }

        // Marks this item selected and the other four deselected, using the select and deselect
        // icon ids stored as tags by setupTabItem.
        getCachedView(ResourceIds.MainBtmActionBarItem2V).setOnClickListener {
            setTabColors(
                it,
                selectedColor,
                it.getTag(R.id.id_item_select) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem1V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem3V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem4V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem5V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int
            )

            // Deletes the intent's basket row before recounting, so the badge no longer includes
            // it.
            clearOrderBasketFromIntent()
            updateOrderCount()

            // Null until setupFragments has run, in which case only the colors change.
            val tagFrag = fragments[R.id.MainBtmActionBarItem2V]
            if (tagFrag != null) showTabFragment(
                tagFrag,
                true,
                R.id.MainBtmActionBarItem2V
            )
        }

        // Recolors in the same way as the second item, then also opens the live chat before
        // switching to the third fragment.
        getCachedView(ResourceIds.MainBtmActionBarItem3V).setOnClickListener {
            setTabColors(it, selectedColor, it.getTag(R.id.id_item_select) as Int)
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem1V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem2V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int
            )

            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem4V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem5V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int
            )

            clearOrderBasketFromIntent()
            updateOrderCount()

            // Show Zoho live chat
            ZohoLiveChat.Chat.show()

            // setupFragments maps this item to the ChatFragment instance.
            val chatFrag = fragments[R.id.MainBtmActionBarItem3V]
            if (chatFrag != null) showTabFragment(
                chatFrag,
                true,
                R.id.MainBtmActionBarItem3V
            )
        }

        // Goes through selectCartTab(false), which drops any basket id from both the intent and
        // the cart arguments.
        getCachedView(ResourceIds.MainBtmActionBarItem4V).setOnClickListener { selectCartTab(false) }

        // Fifth item. setupFragments maps it to the CustomTabFragment created with tab mode 9.
        getCachedView(ResourceIds.MainBtmActionBarItem5V).setOnClickListener {
            setTabColors(it, selectedColor, it.getTag(R.id.id_item_select) as Int)
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem1V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem2V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int
            )

            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem3V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem4V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int
            )

            clearOrderBasketFromIntent()
            updateOrderCount()

            val aboutFrag = fragments[R.id.MainBtmActionBarItem5V]
            if (aboutFrag != null) showTabFragment(
                aboutFrag,
                true,
                R.id.MainBtmActionBarItem5V
            )
        }
        //Set tab item widths
        (getCachedView(ResourceIds.MainBtmActionBarItem1V).findViewById(R.id.ImageLabelLlItemHolder) as LinearLayout)
            .layoutParams.width = fragmentWidth
        (getCachedView(ResourceIds.MainBtmActionBarItem2V).findViewById(R.id.ImageLabelLlItemHolder) as LinearLayout)
            .layoutParams.width = fragmentWidth
        (getCachedView(ResourceIds.MainBtmActionBarItem3V).findViewById(R.id.ImageLabelLlItemHolder) as LinearLayout)
            .layoutParams.width = fragmentWidth
        (getCachedView(ResourceIds.MainBtmActionBarItem4V).findViewById(R.id.ImageLabelLlItemHolder) as LinearLayout)
            .layoutParams.width = fragmentWidth
        (getCachedView(ResourceIds.MainBtmActionBarItem5V).findViewById(R.id.ImageLabelLlItemHolder) as LinearLayout)
            .layoutParams.width = fragmentWidth
    }

    /**
     * When reload is true, the wait dialog is shown and the overlay hidden. When false, only the
     * overlay is shown. A worker thread syncs and marks the company, then posts UI work to the
     * main looper. Only a reload builds the fragments, closes the dialog, selects home and updates
     * the badge afterwards.
     */
    private fun loadData(reload: Boolean) {
        // Cleared before the thread starts, so tab switches to the first two items show the
        // overlay until the sync ends.
        waitDone = false
        if (reload) showWaitDialog()

        val handler = Handler(Looper.getMainLooper())

        if (!reload) {
            getCachedView(ResourceIds.MainRTWaitV).visibility = View.VISIBLE
        } else {
            getCachedView(ResourceIds.MainRTWaitV).visibility = View.GONE
        }
        Thread(Runnable {
            mdFileController.getDataHelper().syncAll(companyId)
            mdFileController.getLocalDatabase().markCompanySelected(companyId)

            // Set on the worker thread before the UI block is posted. A tab switch made in that
            // gap no longer shows the overlay.
            waitDone = true
            handler.postDelayed({
                getCachedView(ResourceIds.MainRTWaitV).visibility =View.GONE

                if (reload) {
                    setupFragments()
                    hideWaitDialog()
                    selectHomeTab()
                    updateOrderCount()
                }
            }, 0)
        }).start()
    }

    /**
     * Creates new fragment instances on every call and overwrites the five map entries, so their
     * insertion order stays the same. All four fragments that receive arguments hold the same
     * Bundle instance, so selectCartTab's edits to the cart arguments are visible to the others.
     * ChatFragment gets no arguments.
     */
    private fun setupFragments() {
        // Throws if companyId is not numeric.
        val companyInfo = mdFileController.getLocalDatabase().getCompanyInfoById(companyId.toInt())

        val anycallFrag       = AnycallFragment()
        val tagFrag = TagFeatureListFragment()
        val catTabFrag   = CustomTabFragment(this).apply { setTabMode(11) }
        val promoFrag    = CustomTabFragment(this).apply { setTabMode(9) }
        val chatFrag = ChatFragment()


        val args = Bundle()
        args.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        args.putString(     resources.getString(R.string.intentExtraQueryProductPrefix), queryPrefix)
        args.putString(     resources.getString(R.string.intentExtraCustomCategoryID), getCategoryIds())

        anycallFrag.arguments       = args

        tagFrag.arguments =args
        // The tag fragment starts at position 0 with no tags. onItemEvent later supplies real
        // ones.
        tagFrag.setSelectedPosition(0)
        tagFrag.onTagsChanged(emptyArray())

        catTabFrag.arguments   = args
        promoFrag.arguments    = args

        // Keys are the bar item view ids that the click handlers and showTabFragment use to find
        // these fragments.
        fragments[R.id.MainBtmActionBarItem1V] = anycallFrag
        fragments[R.id.MainBtmActionBarItem2V] = tagFrag
        fragments[R.id.MainBtmActionBarItem3V] = chatFrag
        fragments[R.id.MainBtmActionBarItem4V] = catTabFrag
        fragments[R.id.MainBtmActionBarItem5V] = promoFrag
    }

    /**
     * Hides the overlay's message text so that only the tinted spinner shows.
     */
    private fun setupWaitView() {
        val wait = getCachedView(ResourceIds.MainRTWaitV)

        val waitText = wait.findViewById(R.id.txtWaitMessage) as TextView
        waitText.visibility = View.GONE

        val progress = wait.findViewById(R.id.progressBar1) as ProgressBar
        tintProgressBar(
            progress,
            ContextCompat.getColor(this, R.color.colorActionBarText)
        )
    }

    /**
     * Prepares the splash container before startSplashAnimation makes it visible: the close button
     * and background holder are hidden, and the background is white.
     */
    private fun hideSplashViews() {
        (getCachedView(ResourceIds.SplashMainImgClose) as ImageView).visibility = View.GONE
        (getCachedView(ResourceIds.SplashMainRlBgHolder) as RelativeLayout).visibility = View.GONE

        getCachedView(ResourceIds.MainSplashV).setBackgroundColor(
            ContextCompat.getColor(this, R.color.color_white)
        )

        // Block manual swiping of the splash pager
        (getCachedView(ResourceIds.SplashMainVP) as ViewPager).setOnTouchListener(NoOpTouchListener)
    }

    /**
     * Returning true consumes every touch, so the pager never sees a drag and pages change only
     * through the splash timer.
     */
    private object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
    }

    /**
     * Reached from the splash timer when the slides end before seeding finishes. It polls on the
     * UI thread every 1000 ms, starting immediately, and cancels itself and closes the dialog once
     * dataReady is true.
     */
    private fun waitUntilDataReady() {
        showWaitDialog()
        val timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (dataReady) {
                        timer.cancel()
                        hideWaitDialog()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * A positive intent id is passed as a string filter; otherwise null is passed. For example, an
     * extra of 7 counts with "7". A count above 0 is shown through FontIconCodec.shiftCharsUp, and
     * 0 hides the badge.
     */
    private fun updateOrderCount() {
        val extra = getIntentExtraInt()
        val selectedId = if (extra > 0) extra.toString() else null
        val orderCount = mdFileController.getLocalDatabase().countBasketItems(0, selectedId)

        if (orderCount > 0) {
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderCount.toString())
            if (lblOrderCount.visibility != View.VISIBLE)
                lblOrderCount.visibility = View.VISIBLE
        } else {
            lblOrderCount.visibility = View.GONE
        }
    }

    /**
     * Any id below 1, including a missing key, does nothing. Otherwise the row with that id is
     * deleted from tbl_order_basket and the extra is removed, so repeated calls are no-ops. For
     * example, an id of 5 deletes row 5 once.
     */
    private fun clearOrderBasketFromIntent() {
        if (intent.extras != null) {
            val id = intent.extras!!.getInt(extraIdKey, -1)
            if (id < 1) return
            mdFileController.getLocalDatabase().deleteRowById("tbl_order_basket", id)
            intent.removeExtra(extraIdKey)
        }
    }

    /**
     * Marks the first item selected and the rest deselected, then shows the fragment mapped to the
     * first item if the map has been built.
     */
    private fun selectHomeTab() {
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem1V),
            selectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_select) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem2V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem3V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem4V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem5V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int
        )

        val home = fragments[R.id.MainBtmActionBarItem1V]
        if (home != null) showTabFragment(home, true, R.id.MainBtmActionBarItem1V)
    }

    /**
     * withOrderId is true only when onActivityResult has just stored a basket id in the intent.
     * That id is copied into the cart arguments. When false, the intent's basket row is deleted
     * and the key is removed from the arguments. If the map has not been built, only the colors
     * change.
     */
    private fun selectCartTab(withOrderId: Boolean) {
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem4V),
            selectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_select) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem1V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_deselect) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem2V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int
        )
        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem3V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int
        )

        setTabColors(
            getCachedView(ResourceIds.MainBtmActionBarItem5V),
            deselectedColor,
            getCachedView(ResourceIds.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int
        )

        val cart = fragments[R.id.MainBtmActionBarItem4V]
        if (cart != null) {
            val args = cart.arguments
            if (!withOrderId) {
                clearOrderBasketFromIntent()
                if (args != null && args.containsKey(extraIdKey)) {
                    args.remove(extraIdKey)
                }
            } else {
                // Uses getIntentExtraInt, so a missing id is written as 0.
                if (args != null) args.putInt(extraIdKey, getIntentExtraInt())
            }
            cart.arguments = args
            showTabFragment(cart, true, R.id.MainBtmActionBarItem4V)
        }
    }

    /**
     * Every call in setupBottomBar passes a null iconText, so the image branch is the one used.
     * iconRes is stored as the deselect tag and selectIconRes as the select tag, which later drive
     * all recoloring.
     */
    private fun setupTabItem(view: View, text: String, iconText: String?, iconRes: Int, selectIconRes: Int, fragmentHeight: IntArray, fragmentWidth: Int) {

        val imgIcon = view.findViewById<ImageView>(R.id.ImageLableImgV)
        val lblText = view.findViewById<TextView>(R.id.ImageLableLblText)
        val lblIconText = view.findViewById<TextView>(R.id.ImageLableLblImg)
        val lblTag = view.findViewById<TextView>(R.id.ImageLabelLblTag)

        val padding = resources.getDimension(R.dimen.Dimen_3).toInt()

        if (iconText != null) {
            // The text-icon branch draws the icon as 14 dp text in the Zawgyi typeface instead of
            // an image.
            lblIconText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
            lblIconText.setTypeface(mdFileController.getZawgyiTypeface())
            lblIconText.text = FontIconCodec.shiftCharsUp(iconText)
            lblIconText.gravity = Gravity.NO_GRAVITY
            lblIconText.visibility = View.VISIBLE
            imgIcon.visibility = View.GONE
        } else {
            imgIcon.adjustViewBounds = true
            imgIcon.layoutParams.width = fragmentHeight[0]
            imgIcon.layoutParams.height = fragmentHeight[1]
            imgIcon.setImageResource(iconRes)
            imgIcon.setPadding(padding, padding, padding, padding)
            imgIcon.visibility = View.VISIBLE
            lblIconText.visibility = View.GONE
        }

        view.setTag(R.id.id_item_deselect, iconRes)
        view.setTag(R.id.id_item_select, selectIconRes)

        lblText.typeface = mdFileController.getZawgyiTypeface()
        lblText.text = FontIconCodec.shiftCharsUp(text)

        lblTag.typeface = mdFileController.getZawgyiTypeface()

        val tagSize = lblTag.resources.getDimension(R.dimen.Dimen_15).toInt()
        val lp = lblTag.layoutParams as RelativeLayout.LayoutParams

        // Clears any right-alignment rule on the badge. removeRule exists only from API 17; on
        // older versions, setting the anchor to 0 has the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.removeRule(RelativeLayout.ALIGN_RIGHT)
        } else {
            lp.addRule(RelativeLayout.ALIGN_RIGHT, 0)
        }

        lp.width = tagSize
        lp.height = tagSize
        // Positions the badge horizontally by margin. For example, an item 216 px wide with a 60
        // px icon and a 30 px tag gives 216 - (60 + 15) = 141.
        lp.leftMargin = fragmentWidth - (fragmentHeight[0] + tagSize / 2)
        lp.rightMargin = 0
    }

    /**
     * Below Lollipop the indeterminate drawable is wrapped, tinted and unwrapped back. From
     * Lollipop on, a tint list is set directly.
     */
    private fun tintProgressBar(progressBar: ProgressBar, color: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val wrappedDrawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)
            DrawableCompat.setTint(wrappedDrawable, color)
            progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrappedDrawable)
        } else {
            progressBar.indeterminateTintList = ColorStateList.valueOf(color)
        }
    }

    /**
     * Reads the stored count, adds 1 and writes it with commit, which is synchronous. After three
     * completed runs, shouldShowSplash returns false.
     */
    private fun incrementSplashCounter() {
        val pref = mdFileController.getPreferences(resources.getString(R.string.appInfoSpfFileName))
        val count = pref.getInt(resources.getString(R.string.spfSplashScreenShowed), 0) + 1
        val editor = mdFileController.getPreferences(resources.getString(R.string.appInfoSpfFileName)).edit()
        editor.putInt(resources.getString(R.string.spfSplashScreenShowed), count)
        editor.commit()
    }

    /**
     * Shows five slides in the pager, with the tab layout acting as page dots. The timer is stored
     * in splashTimer so that onDestroy can stop it.
     */
    private fun startSplashAnimation() {
        getCachedView(ResourceIds.MainSplashV).visibility = View.VISIBLE

        val splashTabs = arrayOf(
            R.drawable.anc_w_1,
            R.drawable.anc_w_2,
            R.drawable.anc_w_3,
            R.drawable.anc_w_4,
            R.drawable.anc_w_5)

        val slideAdapter = ImagePagerAdapter(mdFileController, this, 14, null, true, false)
        for (i in splashTabs.indices) slideAdapter.addIcon(splashTabs[i])

        (getCachedView(ResourceIds.SplashMainVP) as ViewPager).adapter = slideAdapter

        (getCachedView(ResourceIds.SplashMainTabLayout) as TabLayout)
            .setupWithViewPager(getCachedView(ResourceIds.SplashMainVP) as ViewPager, true)

        // Advance the splash pages every 3 seconds, then hide the splash
        val timer = Timer()
        splashTimer = timer
        // With a 3000 ms fixed rate starting at 0, slides 0 to 4 appear at 0, 3, 6, 9 and 12 s. At
        // 15 s the index reaches 5, so the timer stops, the counter rises, the splash hides and,
        // if seeding is unfinished, the wait dialog takes over.
        timer.scheduleAtFixedRate(object : TimerTask() {
            var index = 0
            override fun run() {
                runOnUiThread {
                    if (index >= splashTabs.size) {
                        timer.cancel()
                        incrementSplashCounter()
                        getCachedView(ResourceIds.MainSplashV).visibility = View.GONE
                        if (!dataReady) waitUntilDataReady()
                    } else {
                        (getCachedView(ResourceIds.SplashMainVP) as ViewPager).currentItem = index
                    }
                    // Incremented inside the posted block, so the index changes only on the UI
                    // thread.
                    index++
                }
            }
        }, 0, 3000)
    }

    /**
     * An array payload carries tags: they are applied to the tag fragment and that tab is opened.
     * Any other payload is cast to Int, and a non-Int value throws ClassCastException. Action 19
     * keeps the current tab and the intent's basket id; every other value returns home and deletes
     * that basket row.
     */
    override fun onItemEvent(position: Int, extraData: Any) {
        if (extraData is Array<*>) {
            val tagFrag = fragments[R.id.MainBtmActionBarItem2V] ?: return

            val tagList = tagFrag as TagFeatureListFragment
            @Suppress("UNCHECKED_CAST")
            tagList.onTagsChanged(extraData as Array<String>)
            tagList.setSelectedPosition(position)

            // The same fragment instance already holds the new tags, so it is updated even when
            // this call returns early because the second tab is current.
            showTabFragment(tagFrag, true, R.id.MainBtmActionBarItem2V)

            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem2V),
                selectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem2V).getTag(R.id.id_item_select) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem1V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem1V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem3V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem4V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int
            )
            setTabColors(
                getCachedView(ResourceIds.MainBtmActionBarItem5V),
                deselectedColor,
                getCachedView(ResourceIds.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int
            )
        } else {
            val fragActionId = extraData as Int
            if (fragActionId != 19) {
                selectHomeTab()
                clearOrderBasketFromIntent()
            }
            updateOrderCount()
        }
    }

    /**
     * A stored setting is passed through cleanNumericText; otherwise defaultCategoryIds is
     * returned. setupFragments places the result in the shared fragment arguments.
     */
    fun getCategoryIds(): String {
        val customCats =
            mdFileController.getLocalDatabase().getSettingValue("#setting: 10categories")
        return if (customCats != null) mdFileController.cleanNumericText(customCats)
        else defaultCategoryIds
    }

    /**
     * Same lookup as getCategoryIds, using its own setting key and its own default list.
     */
    fun getMainMenuSortCategories(): String {
        val customCats =
            mdFileController.getLocalDatabase().getSettingValue("#setting: main_menu_product_sort_cat")
        return if (customCats != null) mdFileController.cleanNumericText(customCats) else "362,363,364,365,366"
    }

    /**
     * Callers must pass ids that exist in the current layout, and only after setContentView.
     * Otherwise findViewById yields null and the final !! throws. After the first lookup, a view
     * is served from the cache.
     */
    fun getCachedView(viewId: Int): View {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view!!
    }

    /**
     * The result is forwarded to whatever fragment is in the frame, and there must be one, because
     * of the !!. Request 11 comes from handleIntentExtras. For example, result 16 with id 8 stores
     * 8 in the intent and opens the cart with it. Any other result except RESULT_OK opens the cart
     * without an id. A missing data object or extras, or an id below 1, returns before the badge
     * update.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mdFileController.getLocalDatabase().markCompanySelected(companyId)

        // Forward the result to the fragment currently shown
        val currentFragment = supportFragmentManager.findFragmentById(R.id.MainReplaceFrame)!!
        currentFragment.onActivityResult(requestCode, resultCode, data)

        // Request 15 returns home only when its result code is also 15.
        if (requestCode == 15 && resultCode == 15) selectHomeTab()
        else if (requestCode == 11) if (resultCode == 16) {
            if (data == null) return
            if (data.extras == null) return

            val id = data.extras!!.getInt(extraIdKey, -1)
            if (id < 1) return

            intent.putExtra(extraIdKey, id)
            selectCartTab(true)
        } else if (resultCode != Activity.RESULT_OK) selectCartTab(false)
        updateOrderCount()
    }

    /**
     * super is never called, so back alone never finishes the activity. From the cart it goes home
     * and deletes the intent's basket row. From the fifth item it first closes an OTP dialog if
     * one is showing. From the first three items it shows the exit confirmation.
     */
    override fun onBackPressed() {
        when (currentTabId) {
            R.id.MainBtmActionBarItem4V -> {
                selectHomeTab()
                clearOrderBasketFromIntent()
            }

            R.id.MainBtmActionBarItem5V -> {
                if (mdFileController.isOtpDialogShowing()) {
                    mdFileController.dismissOtpDialog()
                    return
                }
                selectHomeTab()
            }
            else -> {
                mdFileController.showExitConfirmation(this)
                return
            }
        }
        updateOrderCount()
    }

    /**
     * companyId and the helper must be set before anything else uses them. handleIntentExtras only
     * posts its work, which cannot run until onCreate returns, so setContentView and initialize
     * finish first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        companyId = resources.getString(R.string.companyID)
        mdFileController = MDApplication.getDatabaseFor(this)
        // Screen width at index 0 minus the Dimen_60 dimension.
        contentWidth = mdFileController.getScreenSize()[0] -
                resources.getDimension(R.dimen.Dimen_60).toInt()
        handleIntentExtras()
        setContentView(R.layout.activity_main_btm_actionbar)
        initialize()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause and passes only a flag to the helper.
        mdFileController.setDialogNeedsRebuild(true)
    }

    override fun onDestroy() {
        // Stops the splash task so it no longer posts UI work after destruction.
        splashTimer?.cancel()
        splashTimer = null
        super.onDestroy()
    }

    /**
     * Runs 10 ms after posting on the main looper. Only a tbl_product table name with a non-empty
     * id whose product is found opens ProductDetailV2. Its result comes back to onActivityResult
     * as request 11.
     */
    private fun handleIntentExtras() {
        val handler = Handler(Looper.getMainLooper())
        val intentHandler = Runnable {
            // Check if intent contains extra data
            if (intent.extras != null) {
                val tableName = intent.extras!!.getString(resources.getString(R.string.intentExtraTableName))
                val browseID = intent.extras!!.getString(resources.getString(R.string.intentExtraID))

                if (!tableName.isNullOrEmpty() && !browseID.isNullOrEmpty()) {
                    if (tableName == "tbl_product") {
                        val articleInfo = mdFileController.getLocalDatabase()
                            .getProductById(browseID, companyId)
                        if (articleInfo != null) {
                            val gotoDetailPage = Intent(this, ProductDetailV2::class.java)

                            @Suppress("UNCHECKED_CAST")
                            gotoDetailPage.putExtra(resources.getString(R.string.intentExtraArticleInfo), articleInfo[0] as Array<String>)

                            startActivityForResult(gotoDetailPage, 11)
                        }
                    }
                }
            }
        }

        handler.removeCallbacks(intentHandler)
        handler.postDelayed(intentHandler, 10)
    }

    /**
     * The first call creates the dialog through the helper, using the first PleaseWaitLabels entry
     * and the theme and type resources. Later calls call show() on the stored instance.
     */
    private fun showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = mdFileController.showWaitDialog(
                this,
                resources.getStringArray(R.array.PleaseWaitLabels)[0],
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType),
            )
        } else {
            waitDialog!!.show()
        }
    }

    private fun hideWaitDialog() {
        // Does nothing before the first showWaitDialog call or when the dialog is already hidden.
        // The instance is kept so that showWaitDialog can reuse it.
        waitDialog?.takeIf { it.isShowing }?.dismiss()
    }
}
