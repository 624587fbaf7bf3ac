/*
 * Hosts a five-tab bottom bar that swaps fragments into one frame, with a cart badge shown over
 * the Home and Promotion tabs. onCreate sets the layout and calls initialize, which styles the
 * tabs, counts basket items and, if the company row already exists locally, builds the fragments
 * and shows Home at once; a background sync then starts either way. When no company row existed,
 * the sync result is posted back to the main thread, which builds the fragments, closes the wait
 * dialog and shows Home, deferring itself to onPostResume if fragment state is already saved.
 * selectedTabId, the fragments map and cartCount are shared by showFragment, onItemEvent and
 * onActivityResult.
 */
package com.sm3.utba.view.eco

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ChatFragment
import com.sm3.utba.uiV2.ProductOrderV2
import com.sm3.utba.uiV2.ProfileFragment

/**
 * Eco main activity with a bottom navigation bar and a cart badge.
 */
class EcoMain : AppCompatActivity(), OnItemEventListener {

    /**
     * Assigned first in initialize; the setup steps, the badge count and the worker thread all
     * reach the database, typefaces, sizes and dialogs through it, so nothing may use it before
     * onCreate runs.
     */
    private lateinit var mdFileController: AppHelper

    /**
     * Stays null until the first wait dialog is requested, then is kept and reused by later calls.
     */
    private var progressDialog: Dialog? = null
    /**
     * Basket item count from the local database, read in initialize and again after every activity
     * result; the badge is shown only when it is above zero.
     */
    private var cartCount = 0
    /**
     * Resolved once in initialize: primaryColor marks the selected tab label, grayColor the other
     * four.
     */
    private var primaryColor: Int = 0
    private var grayColor: Int = 0
    /**
     * Id of the bottom-bar view whose fragment was last shown; it stays 0 until the first
     * showFragment, so the first real tab id never matches it.
     */
    private var selectedTabId: Int = 0
    /**
     * Holds a RefreshUiTask that arrived after fragment state was saved; onPostResume runs it once
     * and clears it.
     */
    private var pendingUiTask: Runnable? = null

    /**
     * Maps view ids to views found once by getCachedView, so repeated tab restyling skips
     * findViewById.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * Keyed by bottom-bar view id.
     */
    private val fragments: MutableMap<Int, Fragment> = LinkedHashMap()

    /**
     * Uses cartCount as it stands without reading the database; callers refresh it first. For
     * example, 3 sets the label from shiftCharsUp("3") and shows the floating layout, while 0
     * hides it.
     */
    private fun updateCartBadge() {
        if (cartCount > 0) {
            (getCachedView(R.id.MainLblCountIcon) as TextView).text =
                FontIconCodec.shiftCharsUp(cartCount.toString())
            (getCachedView(R.id.MainRlBRFloating) as RelativeLayout).visibility =
                android.view.View.VISIBLE
        } else {
            (getCachedView(R.id.MainRlBRFloating) as RelativeLayout).visibility =
                android.view.View.GONE
        }
    }

    /**
     * The first call builds the dialog from the first PleaseWaitLabels entry and the theme and
     * type resources and keeps it; later calls show that same instance again.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            val label = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            progressDialog = mdFileController.showWaitDialog(
                this,
                label,
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            progressDialog!!.show()
        }
    }

    /**
     * Does nothing when no dialog was ever created or when it is already hidden.
     */
    private fun dismissProgressDialog() {
        if (progressDialog == null) return
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * resId comes from the tab's select or deselect tag stored by setupTab, so tags must be set
     * before any restyle.
     */
    private fun applyTabStyle(tab: View, color: Int, resId: Int) {
        tab.findViewById<ImageView>(R.id.ImageLableImgV).setImageResource(resId)
        tab.findViewById<TextView>(R.id.ImageLableLblText).setTextColor(color)
    }

    // isAnimate: when true, the fragment currently shown is removed in the same transaction
    private fun showFragment(fragment: Fragment, isAnimate: Boolean, menuId: Int) {
        // Returning here stops repeat taps from committing another transaction; for example,
        // tapping Home while Home is shown commits nothing, and callers that select Home while it
        // is already selected only restyle the tabs.
        if (menuId == selectedTabId) return

        // Home and Promotion show the badge; when the floating layout is not yet visible,
        // updateCartBadge still hides it if cartCount is 0, while every other tab hides it.
        if (menuId == R.id.MainBtmActionBarItem1V || menuId == R.id.MainBtmActionBarItem3V) {
            if ((getCachedView(R.id.MainRlBRFloating) as RelativeLayout).visibility != android.view.View.VISIBLE) {
                updateCartBadge()
            }
        } else {
            hideFloatingLayout()
        }

        // Recorded before the commit so that onActivityResult's badge check and the next
        // repeat-tap check both see the new tab.
        selectedTabId = menuId

        var existing = supportFragmentManager.findFragmentById(R.id.MainReplaceFrame)
        val transaction: FragmentTransaction
        if (isAnimate && existing != null) {
            transaction = supportFragmentManager.beginTransaction()
            transaction.remove(existing)
        } else {
            transaction = supportFragmentManager.beginTransaction()
        }
        transaction.replace(R.id.MainReplaceFrame, fragment)
        // commit throws IllegalStateException once the activity state is saved, which is why
        // RefreshUiTask checks isStateSaved before reaching here.
        transaction.commit()
    }

    private fun hideFloatingLayout() {
        (getCachedView(R.id.MainRlBRFloating) as RelativeLayout).visibility =
            android.view.View.GONE
    }

    /**
     * The order matters: mdFileController must be set before the setup calls that read its
     * typeface and sizes, and setupBottomBar must store the tab tags before the Home tab is
     * restyled below.
     */
    private fun initialize() {
        mdFileController = MDApplication.getDatabaseFor(this)

        // API 23 and above use ContextCompat; older versions fall back to the deprecated
        // Resources.getColor, which the annotation covers.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= 23) {
            primaryColor = ContextCompat.getColor(this, R.color.colorPrimary)
            grayColor = ContextCompat.getColor(this, R.color.color_comment_gray)
        } else {
            primaryColor = resources.getColor(R.color.colorPrimary)
            grayColor = resources.getColor(R.color.color_comment_gray)
        }

        setupCartIcon()
        setupBottomBar()

        cartCount = mdFileController.localDatabase.countBasketItems(0, null)

        val companyId = resources.getString(R.string.companyID)
        val isCompanyExist = mdFileController.localDatabase.countCompanyRows(companyId) > 0

        // With a local company row the UI appears at once and the sync runs without a dialog, so
        // RefreshUiTask later returns early and does not rebuild the fragments.
        if (isCompanyExist) {
            mdFileController.localDatabase.markCompanySelected(companyId)
            loadFragments()
            val homeTab = getCachedView(R.id.MainBtmActionBarItem1V)
            applyTabStyle(homeTab, primaryColor, homeTab.getTag(R.id.id_item_select) as Int)
            fragments[R.id.MainBtmActionBarItem1V]?.let { fragment ->
                showFragment(fragment, false, R.id.MainBtmActionBarItem1V)
            }
        }

        // The dialog is shown only when no company row exists yet; it is then closed by
        // RefreshUiTask after the sync.
        syncData(!isCompanyExist)
    }

    private fun setupBottomBar() {
        // The returned array is used as the icon width at index 0 and height at index 1 in
        // setupTab.
        val iconSize = mdFileController.calculateLayoutSize(9)
        // Each tab holder gets a fifth of the first screen-size value; for example, 1080 gives 216
        // per tab.
        val screenWidth = mdFileController.getScreenSize()[0] / 5

        // Each call passes the deselected icon, then the selected one; tabs 2 and 3 share icons,
        // as do tabs 1 and 5.
        setupTab(getCachedView(R.id.MainBtmActionBarItem1V), "Home", R.drawable.ic_main_news, R.drawable.ic_home_select, iconSize)
        setupTab(getCachedView(R.id.MainBtmActionBarItem2V), "Category", R.drawable.ic_main_product, R.drawable.ic_grid_select, iconSize)
        setupTab(getCachedView(R.id.MainBtmActionBarItem3V), "Promotion", R.drawable.ic_main_product, R.drawable.ic_grid_select, iconSize)
        setupTab(getCachedView(R.id.MainBtmActionBarItem4V), "Chat", R.drawable.ic_main_promo, R.drawable.ic_chat_select, iconSize)
        setupTab(getCachedView(R.id.MainBtmActionBarItem5V), "Profile", R.drawable.ic_main_news, R.drawable.ic_home_select, iconSize)

        // Each of the five listeners highlights its own tab, grays the other four and shows its
        // fragment; before loadFragments has filled the map, a tap only restyles the tabs.
        getCachedView(R.id.MainBtmActionBarItem1V).setOnClickListener { v ->
            applyTabStyle(v, primaryColor, v.getTag(R.id.id_item_select) as Int)
            getCachedView(R.id.MainBtmActionBarItem2V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem3V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem4V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem5V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            fragments[R.id.MainBtmActionBarItem1V]?.let { frag ->
                showFragment(frag, true, R.id.MainBtmActionBarItem1V)
            }
        }

        getCachedView(R.id.MainBtmActionBarItem2V).setOnClickListener { v ->
            applyTabStyle(v, primaryColor, v.getTag(R.id.id_item_select) as Int)
            getCachedView(R.id.MainBtmActionBarItem1V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem3V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem4V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem5V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            fragments[R.id.MainBtmActionBarItem2V]?.let { frag ->
                showFragment(frag, true, R.id.MainBtmActionBarItem2V)
            }
        }

        getCachedView(R.id.MainBtmActionBarItem3V).setOnClickListener { v ->
            applyTabStyle(v, primaryColor, v.getTag(R.id.id_item_select) as Int)
            getCachedView(R.id.MainBtmActionBarItem1V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem2V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem4V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem5V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            fragments[R.id.MainBtmActionBarItem3V]?.let { frag ->
                showFragment(frag, true, R.id.MainBtmActionBarItem3V)
            }
        }

        getCachedView(R.id.MainBtmActionBarItem4V).setOnClickListener { v ->
            applyTabStyle(v, primaryColor, v.getTag(R.id.id_item_select) as Int)
            getCachedView(R.id.MainBtmActionBarItem1V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem2V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem3V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem5V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            fragments[R.id.MainBtmActionBarItem4V]?.let { frag ->
                showFragment(frag, true, R.id.MainBtmActionBarItem4V)
            }
        }

        getCachedView(R.id.MainBtmActionBarItem5V).setOnClickListener { v ->
            applyTabStyle(v, primaryColor, v.getTag(R.id.id_item_select) as Int)
            getCachedView(R.id.MainBtmActionBarItem1V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem2V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem3V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            getCachedView(R.id.MainBtmActionBarItem4V).let { applyTabStyle(it, grayColor, it.getTag(R.id.id_item_deselect) as Int) }
            fragments[R.id.MainBtmActionBarItem5V]?.let { frag ->
                showFragment(frag, true, R.id.MainBtmActionBarItem5V)
            }
        }

        // Widths are set straight on the layout params; this takes effect because onCreate runs
        // before the first layout pass.
        getCachedView(R.id.MainBtmActionBarItem1V).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width = screenWidth
        getCachedView(R.id.MainBtmActionBarItem2V).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width = screenWidth
        getCachedView(R.id.MainBtmActionBarItem3V).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width = screenWidth
        getCachedView(R.id.MainBtmActionBarItem4V).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width = screenWidth
        getCachedView(R.id.MainBtmActionBarItem5V).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width = screenWidth
    }

    /**
     * Each call starts a new worker thread; the dialog is shown first so that it is visible while
     * the sync runs.
     */
    private fun syncData(isShowDialog: Boolean) {
        if (isShowDialog) {
            showProgressDialog()
        }
        // Handler() binds to the calling thread's Looper. syncData runs from onCreate on the main
        // thread, so RefreshUiTask touches views on the main thread while syncAll runs on
        // the worker.
        val handler = Handler()
        // The Handler created above belongs to the main thread, so the task's UI step runs there.
        val syncRunnable = Thread(CompanyRefreshTask(handler, isShowDialog))
        syncRunnable.start()
    }

    /**
     * Each call creates new fragment instances and overwrites every map entry; companyID must
     * parse as an Int, or toInt throws NumberFormatException.
     */
    private fun loadFragments() {
        val companyInfo: Array<String?> = mdFileController.localDatabase
            .getCompanyInfoById(resources.getString(R.string.companyID).toInt())

        val fragment1 = ProductListFragment()
        val fragment2 = EcoCategoryListFragment(this)
        val fragment3 = ProductListFragment()
        val fragment5 = ProfileFragment()

        val args = Bundle()
        // The same Bundle object is set on all fragments except ChatFragment.
        args.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)

        fragment1.setArguments(args)
        // Tabs 1 and 3 share ProductListFragment and differ only by list type: 12 for Home, 14
        // for Promotion.
        fragment1.listType = 12

        fragment2.setArguments(args)

        fragment3.setArguments(args)
        fragment3.listType = 14

        fragment5.setArguments(args)

        fragments[R.id.MainBtmActionBarItem1V] = fragment1
        fragments[R.id.MainBtmActionBarItem2V] = fragment2
        fragments[R.id.MainBtmActionBarItem3V] = fragment3
        fragments[R.id.MainBtmActionBarItem4V] = ChatFragment()
        fragments[R.id.MainBtmActionBarItem5V] = fragment5
    }

    /**
     * The count label is made visible here, but whether the badge shows depends on its floating
     * parent, which updateCartBadge controls.
     */
    private fun setupCartIcon() {
        (getCachedView(R.id.MainLblCountIcon) as TextView).visibility = android.view.View.VISIBLE
        (getCachedView(R.id.MainLblCartIcon) as TextView).typeface = mdFileController.zawgyiTypeface
        (getCachedView(R.id.MainLblCountIcon) as TextView).typeface = mdFileController.zawgyiTypeface
        (getCachedView(R.id.MainLblCartIcon) as TextView).setOnClickListener {
            openProductOrder()
        }
    }

    /**
     * Request code 15 is matched in onActivityResult, where a result code of 15 also returns the
     * screen to Home.
     */
    private fun openProductOrder() {
        val intent = Intent(this, ProductOrderV2::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
        startActivityForResult(intent, 15)
    }

    /**
     * The deselect tag stores fallbackResId and the select tag stores fallbackIconResId; every tab
     * starts with its deselected icon, with Dimen_3 padding on all sides and its label passed
     * through shiftCharsUp.
     */
    private fun setupTab(tab: View, label: String, fallbackResId: Int, fallbackIconResId: Int, size: IntArray) {
        val img = tab.findViewById<ImageView>(R.id.ImageLableImgV)
        val lbl = tab.findViewById<TextView>(R.id.ImageLableLblText)
        val p = resources.getDimension(R.dimen.Dimen_3).toInt()
        tab.findViewById<TextView>(R.id.ImageLableLblImg).visibility = android.view.View.GONE
        tab.setTag(R.id.id_item_deselect, fallbackResId)
        tab.setTag(R.id.id_item_select, fallbackIconResId)
        img.adjustViewBounds = true
        img.layoutParams.width = size[0]
        img.layoutParams.height = size[1]
        img.setImageResource(fallbackResId)
        img.setPadding(p, p, p, p)
        img.visibility = android.view.View.VISIBLE
        lbl.typeface = mdFileController.zawgyiTypeface
        lbl.text = FontIconCodec.shiftCharsUp(label)
    }

    /**
     * Ignores actionTag and extraData and always switches to Home; if Home is already selected,
     * showFragment returns early and only the styling is reapplied.
     */
    override fun onItemEvent(actionTag: Int, extraData: Any) {
        val fragment1 = fragments[R.id.MainBtmActionBarItem1V]
        if (fragment1 != null) {
            // loadFragments always stores a ProductListFragment under this key, so the cast
            // holds.
            val productFragment = fragment1 as ProductListFragment
            showFragment(fragment1, true, R.id.MainBtmActionBarItem1V)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem1V), primaryColor, getCachedView(R.id.MainBtmActionBarItem1V).getTag(R.id.id_item_select) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem2V), grayColor, getCachedView(R.id.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem3V), grayColor, getCachedView(R.id.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem4V), grayColor, getCachedView(R.id.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem5V), grayColor, getCachedView(R.id.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int)
        }
    }

    /**
     * The first lookup of an id calls findViewById and caches the result; later lookups return the
     * cached view, and the !! throws NullPointerException when the id is missing from the layout.
     */
    fun getCachedView(id: Int): View {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache[id] = view
        }
        return view!!
    }

    /**
     * The result is first passed to the fragment in the frame; the !! throws if the frame is still
     * empty, for example when the company sync has not finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.MainReplaceFrame)
        currentFragment!!.onActivityResult(requestCode, resultCode, data)

        // Both the request code and the result code must be 15 to highlight Home and switch to it.
        if (requestCode == 15 && resultCode == 15) {
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem1V), primaryColor, getCachedView(R.id.MainBtmActionBarItem1V).getTag(R.id.id_item_select) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem2V), grayColor, getCachedView(R.id.MainBtmActionBarItem2V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem3V), grayColor, getCachedView(R.id.MainBtmActionBarItem3V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem4V), grayColor, getCachedView(R.id.MainBtmActionBarItem4V).getTag(R.id.id_item_deselect) as Int)
            applyTabStyle(getCachedView(R.id.MainBtmActionBarItem5V), grayColor, getCachedView(R.id.MainBtmActionBarItem5V).getTag(R.id.id_item_deselect) as Int)

            val fragment1 = fragments[R.id.MainBtmActionBarItem1V]
            if (fragment1 != null) showFragment(fragment1, true, R.id.MainBtmActionBarItem1V)
        }

        // The count is always re-read, but the badge is refreshed only while Home or Promotion is
        // selected, because other tabs keep it hidden.
        cartCount = mdFileController.localDatabase.countBasketItems(0, null)
        when (selectedTabId) {
            R.id.MainBtmActionBarItem1V, R.id.MainBtmActionBarItem3V -> updateCartBadge()
        }
    }

    /**
     * Back press shows the exit confirmation instead of finishing the activity directly.
     */
    override fun onBackPressed() {
        mdFileController.showExitConfirmation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initialize, because getCachedView relies on findViewById.
        setContentView(R.layout.activity_main_btm_actionbar)
        initialize()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The field is cleared before run so that a task which defers itself again is kept rather
        // than overwritten.
        pendingUiTask?.let { task ->
            pendingUiTask = null
            task.run()
        }
    }

    /**
     * Runs on the worker thread: it syncs the company data, marks the company selected, then posts
     * the UI step back through the main-thread handler; a delay of 0 queues it like a plain post.
     */
    private inner class CompanyRefreshTask(private val handler: Handler, private val showProgress: Boolean) : Runnable {
        override fun run() {
            val companyId = resources.getString(R.string.companyID)

            mdFileController.getDataHelper().syncAll(companyId)
            mdFileController.localDatabase.markCompanySelected(companyId)

            handler.postDelayed(RefreshUiTask(), 0)
        }

        // Posted back to the handler's thread once the company data is refreshed
        private inner class RefreshUiTask : Runnable {
            override fun run() {
                // When no dialog was shown, the fragments were already built in initialize, so
                // there is nothing left to do.
                if (!showProgress) return
                // After the activity is finishing or destroyed, no views or fragments are touched.
                if (isFinishing || isDestroyed) return
                // A commit now would throw, so the task waits in pendingUiTask until onPostResume
                // runs it.
                if (supportFragmentManager.isStateSaved) {
                    pendingUiTask = this
                    return
                }
                // The map is empty until this call, so it must come before showFragment; Home is
                // then restyled and shown without removing the previous fragment.
                loadFragments()
                dismissProgressDialog()
                applyTabStyle(getCachedView(R.id.MainBtmActionBarItem1V), primaryColor, getCachedView(R.id.MainBtmActionBarItem1V).getTag(R.id.id_item_select) as Int)
                fragments[R.id.MainBtmActionBarItem1V]?.let { fragment ->
                    showFragment(fragment, false, R.id.MainBtmActionBarItem1V)
                }
            }
        }
    }
}
