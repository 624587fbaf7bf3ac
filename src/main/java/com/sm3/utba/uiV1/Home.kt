/*
 * Runs the main screen: a navigation drawer with an expandable list filled from settings loaded in
 * the background, a custom action bar with search, cart and messenger actions, and one content
 * frame whose fragment is swapped or reused. onCreate reads the intent, loads company info, queues
 * an optional detail deep link, builds the layout and starts LoadDataTask, whose onPostExecute
 * builds the drawer adapter and chooses the first fragment from itemType. Drawer clicks go through
 * navigateToSection and navigateToChildItem, which either rebuild the current list fragment in
 * place through showListFragment or replace it. fragmentType, sideBarMenuLabels and childItems are
 * shared state that the task writes and the search, back key and adapter read.
 */
package com.sm3.utba.uiV1

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.BaseExpandableListAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.sm3.model.ImageRequest
import com.sm3.model.UTBAIntentInfo
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import java.util.Calendar
import java.util.Vector

/**
 * Home Page Activity
 */
@Suppress("UNCHECKED_CAST")
class Home : AppCompatActivity() {
    /**
     * Section code read from the launching intent; the initial branch of
     * LoadDataTask.onPostExecute switches on it (6 to 11) to build the first fragment, and any
     * other value, including the default 0, leaves the content frame empty.
     */
    private var itemType: Int = 0
    /**
     * Together with month and dayOfMonth, holds the date currently chosen in the picker; month is
     * zero-based as in Calendar. createBuyerFormDialog seeds all three with today, the picker
     * listener overwrites them live, and the OK button copies them into the displayed date.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var dayOfMonth: Int = 0

    /**
     * Set in onCreate before setupLayout; almost every method dereferences it with !!, so no
     * layout or data work may run before it is assigned.
     */
    internal var fileController: AppHelper? = null

    /**
     * Created lazily by the first showProgressDialog call and reused afterwards;
     * hideProgressDialog reads it without an initialization check, so it must only run after at
     * least one show.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Null until createBuyerFormDialog runs; submitBuyerFormData and the my-order branch of
     * LoadDataTask read the phone and date views from it with !!.
     */
    internal var buyerFormDialog: Dialog? = null
    /**
     * Date picker dialog, built as not cancelable, so only its OK and Cancel labels close it.
     */
    private lateinit var dobDialog: Dialog
    /**
     * Banner header of the drawer list: inflated in setupNavigationDrawer, attached in
     * buildNavAdapter and filled by loadNavHeaderImage.
     */
    private lateinit var navHeaderView: View
    /**
     * customActionView and customActionSearchView are swapped as the action bar's custom view: the
     * search label shows the search bar, and resetSearchView puts the normal bar back.
     */
    private lateinit var customActionView: View
    private lateinit var customActionSearchView: View
    /**
     * Built only in buildNavAdapter, when the initial load returns data; the refresh and my-order
     * results and the drawer-closed listener use it without a check.
     */
    private lateinit var expandableAdapter: NavExpandableAdapter
    /**
     * Lives inside customActionSearchView, so it is only on screen while the search bar is the
     * custom view.
     */
    private lateinit var searchEditText: EditText
    private lateinit var actionSearchLabel: TextView
    private lateinit var actionTitleLabel: TextView
    private lateinit var actionCartLabel: TextView
    private lateinit var inputMethodManager: InputMethodManager
    internal lateinit var handler: Handler

    /**
     * Company row loaded in onCreate; it is passed to every created fragment and to the detail
     * intent, and loadNavHeaderImage reads its entries 3 and 5. Null makes loadNavHeaderImage
     * return early.
     */
    internal var companyInfo: Array<String>? = null
    /**
     * Group labels, taken from element 0 of getSettings on the background thread; onPostExecute
     * reads fixed indexes (0, 1, 3 or 4) from it for default titles.
     */
    private var sideBarMenuLabels: Array<String?> = arrayOf()
    /**
     * One entry per drawer group, each an array of child rows or null. In every row, index 0 is
     * passed on as the category or item id and index 1 is shown as the label and title.
     */
    private var childItems: Array<Array<Array<String?>?>?> = arrayOf()
    /**
     * Most child rows a group shows; a group with more rows shows exactly this many plus one extra
     * "More Category" row.
     */
    private var maxSubMenuCount: Int = 0
    /**
     * Base spacing for drawer rows; groups pad half of it on every side, children three times it
     * on the left.
     */
    private var paddingSize: Int = 0
    private var menuWidth: Int = 0                  // Height of the navigation header banner
    private var subMenuWidth: Int = 0               // Width of the navigation header banner
    /**
     * Tells applySearchQuery how to treat the current fragment: 6, 7 and 8 cast it to
     * ArticleListFragment, 11 to ProductListFragment, and other values only reload it.
     */
    private var fragmentType: Int = 0               // List type of the current main content fragment

    /**
     * The three request codes travel into LoadDataTask and come back in Message.what to pick the
     * onPostExecute branch, so they must stay distinct.
     */
    private var requestInitial: Int = 1
    private var requestRefresh: Int = 2
    internal var requestMyOrder: Int = 3

    /**
     * Helper Methods
     */

    internal fun replaceMainFragment(fragment: Fragment, title: String, addToBackStack: Boolean) {
        // Both branches build one transaction that puts the fragment in the frame and, if asked,
        // adds it to the back stack under "DemoHome"; the second branch also removes the old
        // fragment explicitly in the same transaction. commit only schedules the change, so
        // findFragmentById right after this call still returns the previous fragment.
        val m: FragmentTransaction

        if (supportFragmentManager.findFragmentById(R.id.MainFramContentContent) == null) {                    // The FrameLayout has No Children
            m = supportFragmentManager.beginTransaction()
            m.replace(R.id.MainFramContentContent, fragment)
            if (addToBackStack) {
                m.addToBackStack("DemoHome")
            }
        } else {                                                                                               // The FrameLayout already has Children
            m = supportFragmentManager.beginTransaction()
            m.remove(supportFragmentManager.findFragmentById(R.id.MainFramContentContent)!!)
            m.replace(R.id.MainFramContentContent, fragment)
            if (addToBackStack) {
                m.addToBackStack("DemoHome")
            }
        }

        m.commit()
        // The title is shown at once, before the scheduled transaction runs, and like every label
        // here goes through FontIconCodec.shiftCharsUp.
        actionTitleLabel.text = FontIconCodec.shiftCharsUp(title)
    }

    /**
     * Prefers changing the current list fragment's fields and rebuilding its view over creating a
     * new one; the fragment parameter is only passed on in the recursive call.
     */
    private fun showListFragment(fragment: Fragment?, title: String, type: Int, catId: String?, tag: String?, isMainBack: Boolean) {
        // Nothing is changed once the activity is finishing, including the title label.
        if (isFinishing) {
            return
        }

        var m: FragmentTransaction
        val fragmentTMP: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
        // An article list is rebuilt only when its list type or selected tag differs. Example:
        // current type 13 with tag "5" and a call with 13 and "5" does nothing; with "6" the
        // fields are updated and detach then attach recreates its view so it loads again.
        if (fragmentTMP is ArticleListFragment) {
            var needToUpdate = true

            val articleFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent) as ArticleListFragment
            if (articleFragment.listType == type) {
                if (articleFragment.selectedTag == catId) {
                    needToUpdate = false
                }
            }

            if (needToUpdate) {
                articleFragment.listType = type
                articleFragment.title = title
                articleFragment.selectedTag = catId
                // A null tag is stored as an empty filter.
                articleFragment.filter = tag ?: ""
                m = supportFragmentManager.beginTransaction()
                m.detach(articleFragment)
                m.attach(articleFragment)
                m.commit()
            }
        } else if (fragmentTMP is ProductListFragment) {
            var needToUpdate = true

            val productFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent) as ProductListFragment
            // For products, the same type skips the reload unless the type is 13, where it also
            // needs searchText to equal catId. Example: 12 called with 12 never reloads; 13 with
            // searchText "4" called with catId "7" reloads.
            if (productFragment.filterType == type) {
                if (productFragment.filterType != 13 || productFragment.searchText == catId) {
                    needToUpdate = false
                }
            }

            if (needToUpdate) {
                productFragment.filterType = type
                // resetSearch gets the title first, and searchText is then set to catId.
                productFragment.resetSearch(title)
                productFragment.searchText = catId
                m = supportFragmentManager.beginTransaction()
                m.detach(productFragment)
                m.attach(productFragment)
                m.commit()
            }
        } else {
            // Any other fragment is removed and one back-stack entry is popped; whatever the frame
            // then reports is shown if it is an article list, with its type and tag changed only
            // when type is not -1 and differs.
            removeFragment(supportFragmentManager.findFragmentById(R.id.MainFramContentContent)!!)

            val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
            if (f is ArticleListFragment) {
                if (type != -1) {
                    if (f.listType != type) {
                        f.listType = type
                        f.selectedTag = catId
                    }
                }

                m = supportFragmentManager.beginTransaction()
                m.show(f)
                m.commit()
            } else if (isMainBack) {
                /**
                 * Invalid Fragment, need to create again
                 */

                showListFragment(fragment, title, type, catId, tag, isMainBack)
            }
        }

        // A non-empty title always wins; with an empty title an article list's own title is shown,
        // and otherwise the label stays as it was.
        if (title.isNotEmpty()) {
            actionTitleLabel.text = FontIconCodec.shiftCharsUp(title)
        } else if (supportFragmentManager.findFragmentById(R.id.MainFramContentContent) is ArticleListFragment) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent) as ArticleListFragment
            actionTitleLabel.text = FontIconCodec.shiftCharsUp(currentFragment.title)
        }
    }

    /**
     * Company info goes through the arguments bundle while the list settings are set as plain
     * properties; searchKeyword becomes searchFilter, the active search, and a null filterTag
     * becomes an empty filter.
     */
    private fun createArticleFragment(title: String, type: Int, catId: String?, searchKeyword: String?, filterTag: String?): ArticleListFragment {
        val f = ArticleListFragment()
        val b = Bundle()

        b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        f.arguments = b
        f.listType = type
        f.title = title
        f.selectedTag = catId
        f.filter = filterTag ?: ""
        f.searchFilter = searchKeyword

        return f
    }

    /**
     * catId becomes searchText and searchKeyword becomes selectedTag, the same field that
     * applySearchQuery writes a query into and that onKeyDown treats as an active search.
     */
    private fun createProductFragment(title: String, type: Int, catId: String?, searchKeyword: String?): ProductListFragment {
        val f = ProductListFragment()
        val b = Bundle()

        b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        f.arguments = b
        f.filterType = type
        f.resetSearch(title)
        f.searchText = catId
        f.selectedTag = searchKeyword

        return f
    }

    /**
     * Clears the text, drops focus, hides the keyboard and restores the normal action bar; it
     * leaves fragment filters alone, which its callers clear themselves.
     */
    private fun resetSearchView() {
        searchEditText.setText("")
        searchEditText.clearFocus()
        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)

        supportActionBar!!.setCustomView(customActionView)
    }

    /**
     * Local Methods
     */

    private fun setupLayout() {
        // Padding of the Side Bar Items
        paddingSize = resources.getDimension(R.dimen.Padding_10).toInt()
        // These values are read once here and used by the drawer adapter when it binds rows.
        maxSubMenuCount = resources.getInteger(R.integer.sideBarMaxSubMenuShowCount)

        // Size of the Navigation Header Banner
        subMenuWidth = fileController!!.getScreenSize()[0] * 85 / 100
        // Both banner sizes come from the screen width: with 1080 px, subMenuWidth is 1080*85/100
        // = 918 and menuWidth 918*55/100 = 504. loadNavHeaderImage passes them to the image
        // request in that order.
        menuWidth = subMenuWidth * 55 / 100

        inputMethodManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The no-argument Handler binds to the looper of the calling thread, the main thread here
        // since onCreate calls this method.
        handler = Handler()

        // The content view is set before any setup below, since each of them looks up views in it.
        setContentView(R.layout.main)
        // The toolbar is found inside the ResourceIds container and installed as the support
        // action bar, which the supportActionBar!! calls in setupActionBar and resetSearchView
        // need.
        setSupportActionBar(findViewById<View>(ResourceIds.toolbarContainer).findViewById<Toolbar>(R.id.MainFramContentToolBar))

        setupActionBar()
        setupDrawerListener()
        setupNavigationDrawer()
    }

    /**
     * Builds new buyer form and date dialogs on each call and resets the date fields to today. The
     * phone field and date label get 30 percent of the screen width, 324 px on a 1080 px screen.
     */
    @SuppressLint("SetTextI18n")
    internal fun createBuyerFormDialog() {
        val screenWidth = fileController!!.getScreenSize()[0] * 30 / 100

        // Config Data Picker Box
        val calendar: Calendar = Calendar.getInstance()
        // This calendar is captured by the OK listener, so it carries the last date chosen for the
        // label.
        calendar.timeInMillis = System.currentTimeMillis()
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

        // Create Buyer Form Dialog
        buyerFormDialog = Dialog(this, R.style.CustomDialogTheme)
        // The no-title feature is requested before setContentView, as the platform requires
        // features to be set before content is added.
        buyerFormDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        buyerFormDialog!!.setContentView(R.layout.buyer_form)
        buyerFormDialog!!.setCancelable(true)
        buyerFormDialog!!.setCanceledOnTouchOutside(true)

        // Create Calendar Dialog (Data Picker Box)
        dobDialog = Dialog(this, R.style.CustomDialogTheme)
        // Same ordering for the date dialog, through its window.
        dobDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dobDialog.setContentView(R.layout.calendar_dialog)
        dobDialog.setCancelable(false)
        dobDialog.setCanceledOnTouchOutside(false)

        // Setup Data Picker Box
        setupDatePicker()

        // Hide the "Name" and "Address" input boxes
        buyerFormDialog!!.findViewById<LinearLayout>(R.id.BuyerFormLlName).visibility = View.GONE
        buyerFormDialog!!.findViewById<LinearLayout>(R.id.BuyerFormLlAddress).visibility = View.GONE

        // Find Widget IDs
        val lblTitle = buyerFormDialog!!.findViewById<TextView>(R.id.BuyerFormLblTitle)
        val txtPhone = buyerFormDialog!!.findViewById<EditText>(R.id.BuyerFormTxtPhone)
        val lblDOB = buyerFormDialog!!.findViewById<TextView>(R.id.BuyerFormLblDOBValue)
        val lblSubmit = buyerFormDialog!!.findViewById<TextView>(R.id.BuyerFormLblSubmit)
        val lblOK = dobDialog.findViewById<TextView>(R.id.CalendarDialogLblOK)
        val lblCancel = dobDialog.findViewById<TextView>(R.id.CalendarDialogLblCancel)

        // Update Font
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblTitle.typeface = fileController!!.getZawgyiTypeface()
            txtPhone.typeface = fileController!!.getZawgyiTypeface()
            lblDOB.typeface = fileController!!.getZawgyiTypeface()
            lblSubmit.typeface = fileController!!.getZawgyiTypeface()
            lblOK.typeface = fileController!!.getZawgyiTypeface()
            lblCancel.typeface = fileController!!.getZawgyiTypeface()
        }

        lblTitle.text = FontIconCodec.shiftCharsUp(resources.getString(R.string.title_activity_login))
        lblSubmit.text = FontIconCodec.shiftCharsUp("OK")
        // The form is dismissed before validation, so when a field is empty the toast appears with
        // the form already closed.
        lblSubmit.setOnClickListener {
            buyerFormDialog!!.dismiss()

            submitBuyerFormData()
        }

        txtPhone.layoutParams.width = screenWidth    // Re-config Phone Number Width Size
        lblDOB.layoutParams.width = screenWidth      // Re-config DOB Width Size

        // Config DOB Label
        lblDOB.text = FontIconCodec.shiftCharsUp(fileController!!.formatDate("yyyy-MM-dd", calendar.timeInMillis, false))
        // Tapping the date label opens the picker dialog.
        lblDOB.setOnClickListener {
            dobDialog.show()
        }

        // Config Data Picker OK, Cancel Button
        lblCancel.setOnClickListener {
            dobDialog.dismiss()
        }

        lblOK.setOnClickListener {
            // OK writes the picker's date into the calendar at hour 10 and shows it as yyyy-MM-dd.
            // Example: year 1990, month 4, day 12 shows "1990-05-12", since Calendar months start
            // at 0.
            calendar.set(year, month, dayOfMonth)
            calendar.set(Calendar.HOUR_OF_DAY, 10)

            lblDOB.text = FontIconCodec.shiftCharsUp(fileController!!.formatDate("yyyy-MM-dd", calendar.timeInMillis, false))
            dobDialog.dismiss()
        }
    }

    /**
     * Starts the picker at the current year, month and day fields, and its listener writes every
     * change straight back into those fields, which the OK button then reads.
     */
    private fun setupDatePicker() {
        val datePicker = dobDialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)

        datePicker.init(this.year, this.month, this.dayOfMonth, object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(picker: DatePicker?, newYear: Int, newMonth: Int, newDay: Int) {
                year = newYear
                month = newMonth
                dayOfMonth = newDay
            }
        })
    }

    /**
     * Installs the normal custom bar, inflates the search bar to be swapped in later, wires every
     * action, then hides the cart or messenger icons and realigns the rest.
     */
    @SuppressLint("InflateParams")
    private fun setupActionBar() {
        val actionBar: ActionBar = supportActionBar!!

        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)

        // Inflating Custom Search Bar and Set Listeners
        customActionView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        customActionSearchView = layoutInflater.inflate(R.layout.action_bar_search, null)
        actionBar.setCustomView(customActionView)
        actionBar.setDisplayShowCustomEnabled(true)

        // Config Main Menu
        val lblMenu = customActionView.findViewById<TextView>(R.id.CActionBarLblMenu)
        actionTitleLabel = customActionView.findViewById(R.id.CActionBarLblTitle)
        actionSearchLabel = customActionView.findViewById(R.id.CActionBarLblSearch)
        actionCartLabel = customActionView.findViewById(R.id.CActionBarLblCart)
        val lblMessenger = customActionView.findViewById<TextView>(R.id.CActionBarLblFBMsg)
        val lblBackSearch = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblBack)
        searchEditText = customActionSearchView.findViewById(R.id.ActionBarSearchTxtSearch)    // Edit Text Pointer
        val lblSearch = customActionSearchView.findViewById<TextView>(R.id.ActionBarSearchLblSearch)
        val lblMsgOTM = findViewById<TextView>(R.id.MainFrameContentLblMsg)

        // Update Custom Font
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblMenu.typeface = fileController!!.getZawgyiTypeface()
            actionTitleLabel.typeface = fileController!!.getZawgyiTypeface()
            actionSearchLabel.typeface = fileController!!.getZawgyiTypeface()
            actionCartLabel.typeface = fileController!!.getZawgyiTypeface()
            lblMessenger.typeface = fileController!!.getZawgyiTypeface()
            lblBackSearch.typeface = fileController!!.getZawgyiTypeface()
            searchEditText.typeface = fileController!!.getZawgyiTypeface()
            lblSearch.typeface = fileController!!.getZawgyiTypeface()
            lblMsgOTM.typeface = fileController!!.getZawgyiTypeface()
        }

        // Config Render Listeners
        searchEditText.setOnEditorActionListener { _, _, _ ->
            submitSearchQuery()

            // The listener ignores which action fired, so any editor action submits the search and
            // is consumed.
            true
        }

        // The menu label opens the drawer from the start edge.
        lblMenu.setOnClickListener {

            val drawer: DrawerLayout = findViewById(ResourceIds.drawerLayout)

            drawer.openDrawer(Gravity.START)
        }
        actionSearchLabel.setOnClickListener {

            // Search swaps the custom view to the search bar, then focuses the field and shows the
            // keyboard.
            actionBar.setCustomView(customActionSearchView)
            searchEditText.requestFocusFromTouch()
            inputMethodManager.showSoftInput(searchEditText, 0)
        }

        actionCartLabel.setOnClickListener {

            // The cart opens ProductOrder with request code 1 and the single-icon flag off.
            val intent = Intent(this@Home, ProductOrder::class.java)
            intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
            startActivityForResult(intent, 1)

        }

        lblMessenger.setOnClickListener {

            openFacebookPage()
        }

        lblMsgOTM.setOnClickListener {

            openFacebookPage()
        }

        // Leaving search restores the normal bar and applies a null query, so the current list
        // drops its search and reloads.
        lblBackSearch.setOnClickListener {

            resetSearchView()
            applySearchQuery(null)
        }

        lblSearch.setOnClickListener {

            submitSearchQuery()
        }

        // Hide or Show Facebook Icon According to Chat Type and Facebook Application Info
        var isAppInstalled = true

        // When the chat type equals the live-chat constant, isAppInstalled stays true and the
        // messenger icons stay; otherwise they depend on whether the messenger package is
        // installed.
        if (resources.getInteger(R.integer.chatType) != resources.getInteger(R.integer.CHAT_TYPE_LIVE_CHAT)) {
            isAppInstalled = fileController!!.isAppInstalled(resources.getString(R.string.fbMessengerPkgName))
        }

        // Hide / Display Cart Icon conditionally
        if (!fileController!!.isProductOrderActive() || "Anycall" == resources.getString(R.string.utbaYICTFBuildVariant)) {
            // The cart is hidden when ordering is inactive or the build variant string equals the
            // literal; if messenger is also unavailable, search takes the right edge.
            actionCartLabel.visibility = View.GONE

            if (!isAppInstalled) {
                (actionSearchLabel.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }

        // Without messenger both messenger labels are hidden and the cart aligns right; when the
        // cart is hidden too, the rule set on the search label above fills that edge.
        if (!isAppInstalled) {
            lblMessenger.visibility = View.GONE
            lblMsgOTM.visibility = View.GONE
            (actionCartLabel.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
    }

    /**
     * Missing extras leave itemType at 0, and getInt also returns 0 for a missing key; in both
     * cases the initial load shows no fragment.
     */
    private fun readIntentExtras() {
        if (intent.extras == null) {
            return
        }

        val extras: Bundle = intent.extras!!

        // Product Information
        val value = extras.getInt(resources.getString(R.string.intentExtraItemType))
        itemType = value
    }

    /**
     * Loads the banner into the header image asynchronously; without company info the default
     * banner set in setupNavigationDrawer stays.
     */
    private fun loadNavHeaderImage() {
        if (companyInfo == null) {
            return
        }
        val navImage: ImageView = navHeaderView.findViewById(R.id.NavigationHeaderImgV)
        val request = ImageRequest(this, navImage, "tbl_company", companyInfo!![3], fileController!!.getLocalImagePath("tbl_company"),
                companyInfo!![5], "android.support.constraint.ConstraintLayout", 6)

        // Sizes are passed as width then height: subMenuWidth then menuWidth.
        request.setSizes(arrayOf(subMenuWidth, menuWidth).toIntArray())

        val imageTask = ImageLoadTask(this, fileController!!)
        imageTask.execute(request)
    }

    /**
     * Inflates the banner header with the default image and wires group and child clicks; both
     * listeners read their ids from view tags set by the adapter's getGroupView and getChildView,
     * not from getGroup or getChild, which return null.
     */
    @SuppressLint("InflateParams")
    private fun setupNavigationDrawer() {
        navHeaderView = layoutInflater.inflate(R.layout.nav_header, null, false)

        navHeaderView.findViewById<ImageView>(R.id.NavigationHeaderImgV).setImageResource(R.drawable.ic_default_banner)

        // Config the Group Indicator of the Expandable List View
        if ("Anycall" == resources.getString(R.string.utbaMHMobileBuildVariant)) {
            // Dividers are removed only when the build variant string equals the literal.
            findViewById<ExpandableListView>(ResourceIds.navExpandableList).setDividerHeight(0)            // Set Divider Height (0=No Lines)
            findViewById<ExpandableListView>(ResourceIds.navExpandableList).setDivider(null)               // Set Divider Null (No Lines)
        }

        findViewById<ExpandableListView>(ResourceIds.navExpandableList).setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {

            override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
                val groupId: Int = v.getTag(R.id.id_nav_group_id) as Int
                val groupName: String = v.getTag(R.id.id_nav_group_name) as String

                navigateToSection(groupId, groupName)

                // Returning false lets the list still expand or collapse the group after
                // navigating.
                return false
            }
        })

        findViewById<ExpandableListView>(ResourceIds.navExpandableList).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {

            override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                // The row array comes from the tag set in getChildView, and the group id from the
                // adapter's groupIds, which navigateToChildItem compares with the R.id.icon*
                // constants.
                val childItemInfo: Array<String?>? = v.getTag(R.id.id_nav_child_info) as Array<String?>?

                navigateToChildItem(childPosition, childItemInfo, expandableAdapter.getGroupId(groupPosition).toInt())

                // Returning true marks the child click as handled.
                return true
            }
        })
    }

    /**
     * Closes the drawer, then either opens the category screen or shows the tapped child's list,
     * reusing the current list fragment when its class fits.
     */
    private fun navigateToChildItem(position: Int, childItemInfo: Array<String?>?, groupId: Int) {
        findViewById<DrawerLayout>(ResourceIds.drawerLayout).closeDrawers()

        // Only the extra row added by getChildrenCount can reach this, at index maxSubMenuCount.
        // Example: cap 5 and 8 rows give rows 0 to 5, and row 5 opens CategoryListFragment, added
        // to the back stack so back returns.
        if (position >= maxSubMenuCount) {
            // Beyond the Last Shown Sub Menu Item, Navigate to the Category Section

            val f = CategoryListFragment()
            val b = Bundle()

            b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
            f.arguments = b
            // Each group id picks a category view type; any other group gets 0.
            f.viewType = when (groupId) {
                R.id.iconPromo -> CategoryListFragment.TYPES.secondType
                R.id.iconArticle -> CategoryListFragment.TYPES.firstType
                R.id.iconProduct -> CategoryListFragment.TYPES.thirdType
                R.id.iconOrder -> CategoryListFragment.TYPES.fourthType
                else -> 0
            }

            replaceMainFragment(f, "Category", true)
        } else {
            // Search stays available on every child list screen.
            if (actionSearchLabel.visibility != View.VISIBLE) {
                actionSearchLabel.visibility = View.VISIBLE
            }

            val f: Fragment
            val title: String?

            when (groupId) {
                // Article child: an article list already shown is rebuilt with type 13, the row id
                // as tag and the row label as title, and the method returns early; otherwise a new
                // one is created with the same values.
                R.id.iconArticle -> {
                    fragmentType = 7
                    if (supportFragmentManager.findFragmentById(R.id.MainFramContentContent) is ArticleListFragment) {
                        showListFragment(null, childItemInfo!![1]!!, 13, childItemInfo[0], "", false)
                        return
                    }

                    f = createArticleFragment(childItemInfo!![1]!!, 13, childItemInfo[0], null, "")
                    title = childItemInfo[1]
                }
                // Product child: same pattern, with the row id becoming the product list's
                // searchText.
                R.id.iconProduct -> {
                    fragmentType = 11
                    if (supportFragmentManager.findFragmentById(R.id.MainFramContentContent) is ProductListFragment) {
                        showListFragment(null, childItemInfo!![1]!!, 13, childItemInfo[0], "", false)
                        return
                    }

                    f = createProductFragment(childItemInfo!![1]!!, 13, childItemInfo[0], null)
                    title = childItemInfo[1]
                }
                // Promotion child: same as the article case but with list type 14.
                R.id.iconPromo -> {
                    fragmentType = 8
                    if (supportFragmentManager.findFragmentById(R.id.MainFramContentContent) is ArticleListFragment) {
                        showListFragment(null, childItemInfo!![1]!!, 14, childItemInfo[0], "", false)
                        return
                    }

                    f = createArticleFragment(childItemInfo!![1]!!, 14, childItemInfo[0], null, "")
                    title = childItemInfo[1]
                }
                // An order child opens ProductOrder with the row id as item type, single-icon flag
                // on and request code 1, and the content frame is left as is.
                R.id.iconOrder -> {
                    val intent = Intent(this, ProductOrder::class.java)
                    intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
                    intent.putExtra(resources.getString(R.string.intentExtraItemType), childItemInfo!![0])
                    startActivityForResult(intent, 1)

                    return
                }
                else -> return
            }

            // New fragments reached from a child row replace the content without a back-stack
            // entry.
            replaceMainFragment(f, title!!, false)
        }
    }

    /**
     * Builds the page URI by joining two string resources and opens it with ACTION_VIEW, the
     * messenger app or any viewer that takes it.
     */
    private fun openFacebookPage() {
        val uri: Uri = Uri.parse(resources.getString(R.string.fbMessengerUriPrefix) + resources.getString(R.string.facebook_page_id))
        val messengerIntent: Intent = Intent(Intent.ACTION_VIEW, uri)

        startActivity(messengerIntent)
    }

    /**
     * The progress dialog is shown here, before the thread starts; HomeRefreshTask receives the
     * title to use.
     */
    private fun openMyOrderLater(title: String) {
        showProgressDialog()

        // A short-lived thread runs the task and ends when it returns. HomeRefreshTask switches to
        // the UI thread before starting the activity and hiding the dialog.
        Thread(HomeRefreshTask(this, title)).start()
    }

    /**
     * Closes the drawer and handles a group tap. About and contact replace the content and hide
     * search (INVISIBLE keeps its space); article, promotion, product and category reuse a
     * matching list fragment through showListFragment or create one; cart and order leave the
     * content frame as it is.
     */
    private fun navigateToSection(groupId: Int, title: String) {
        findViewById<DrawerLayout>(ResourceIds.drawerLayout).closeDrawers()

        when (groupId) {
            R.id.iconAbout -> {
                fragmentType = 10
                val f: Fragment = ArticleDetailFragment2()
                val b: Bundle = Bundle()
                b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                f.arguments = b
                replaceMainFragment(f, title, false)
                // INVISIBLE rather than GONE keeps the other action bar icons in place.
                actionSearchLabel.visibility = View.INVISIBLE
            }
            R.id.iconCart -> {

                val intent = Intent(this, ProductOrder::class.java)
                intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
                startActivityForResult(intent, 1)
            }
            R.id.iconOrder -> {

                openMyOrderLater(title)
            }
            // Example: tapping articles while a promotion list of type 14 is shown reuses that
            // fragment, and the type mismatch with 12 makes showListFragment rebuild it as type
            // 12.
            R.id.iconArticle -> {
                fragmentType = 7
                val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
                if (f is ArticleListFragment) {
                    showListFragment(f, title, 12, null, "", false)
                } else {
                    replaceMainFragment(createArticleFragment(title, 12, null, null, ""), title, false)
                }

                if (actionSearchLabel.visibility != View.VISIBLE) {
                    actionSearchLabel.visibility = View.VISIBLE
                }
            }
            R.id.iconPromo -> {
                fragmentType = 8
                val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
                if (f is ArticleListFragment) {
                    showListFragment(f, title, 14, null, "", false)
                } else {
                    replaceMainFragment(createArticleFragment(title, 14, null, null, ""), title, false)
                }

                if (actionSearchLabel.visibility != View.VISIBLE) {
                    actionSearchLabel.visibility = View.VISIBLE
                }
            }
            // Product group: type 12 with no category, on the current product list if there is
            // one.
            R.id.iconProduct -> {
                fragmentType = 11
                val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
                if (f is ProductListFragment) {
                    showListFragment(f, title, 12, null, "", false)
                } else {
                    replaceMainFragment(createProductFragment(title, 12, null, null), title, false)
                }

                if (actionSearchLabel.visibility != View.VISIBLE) {
                    actionSearchLabel.visibility = View.VISIBLE
                }
            }
            R.id.iconContact -> {
                fragmentType = 9
                val f: Fragment = ContactListFragment()
                val b: Bundle = Bundle()
                b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
                f.arguments = b
                replaceMainFragment(f, title, false)
                actionSearchLabel.visibility = View.INVISIBLE
            }
            R.id.iconCategory -> {
                fragmentType = 6
                // The category group needs the launch intent to have extras; its tag filter comes
                // from them and defaults to an empty string, giving list type 17.
                val extras: Bundle = intent.extras!!
                val filterTag: String = extras.getString(resources.getString(R.string.intentExtraTagsByItem), "")
                val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
                if (f is ArticleListFragment) {
                    showListFragment(f, title, 17, null, filterTag, false)
                } else {
                    replaceMainFragment(createArticleFragment(title, 17, null, null, filterTag), title, false)
                }

                if (actionSearchLabel.visibility != View.VISIBLE) {
                    actionSearchLabel.visibility = View.VISIBLE
                }
            }
            else -> return
        }
    }

    /**
     * Validates the form values and starts the my-order request, which reads the same views again
     * on the background thread.
     */
    private fun submitBuyerFormData() {
        val phone: String = (buyerFormDialog!!.findViewById<View>(R.id.BuyerFormTxtPhone) as EditText).text.toString().trim()
        val dob: String = (buyerFormDialog!!.findViewById<View>(R.id.BuyerFormLblDOBValue) as TextView).text.toString().trim()

        // Both values are trimmed first, so input of only spaces counts as empty.
        if (phone.isEmpty() || dob.isEmpty()) {
            Toast.makeText(this, "Please insert require field!", Toast.LENGTH_SHORT).show()
        } else {
            showProgressDialog()
            LoadDataTask().execute(requestMyOrder)
        }
    }

    /**
     * The keyboard is hidden even when the query is empty; an empty query changes no filter.
     */
    private fun submitSearchQuery() {
        val query: String = searchEditText.text.toString().trim()

        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)

        // Only a non-empty query reaches applySearchQuery from here; null comes only from leaving
        // search.
        if (query.isEmpty()) {
            return
        }

        applySearchQuery(query)
    }

    /**
     * Stores the query on the current fragment and reloads it; a fragment must be in the frame.
     */
    private fun applySearchQuery(query: String?) {
        val f: Fragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)!!

        // The casts rely on fragmentType matching the fragment's class; types 9 and 10 store
        // nothing but still reload.
        when (fragmentType) {
            6, 7, 8 -> (f as ArticleListFragment).searchFilter = query
            11 -> (f as ProductListFragment).selectedTag = query
        }

        // Detach then attach rebuilds the fragment's view, so it reloads with the new filter.
        val m = supportFragmentManager.beginTransaction()

        m.detach(f)
        m.attach(f)
        m.commit()
    }

    /**
     * Removes the fragment and pops one back-stack entry; both are only scheduled, not done at
     * once.
     */
    private fun removeFragment(fragment: Fragment) {
        val m: FragmentTransaction = supportFragmentManager.beginTransaction()

        m.remove(fragment)
        m.commit()
        // The pop is queued behind the remove transaction committed above.
        supportFragmentManager.popBackStack()
    }

    /**
     * Helper Methods
     */

    private fun buildNavAdapter(groupItems: Array<String?>, groupItemIds: Array<Int>) {
        // The second argument becomes the adapter's group ids; the header is added before
        // setAdapter, the order older platform versions require.
        expandableAdapter = NavExpandableAdapter(groupItems, groupItemIds, childItems)

        findViewById<ExpandableListView>(ResourceIds.navExpandableList).addHeaderView(navHeaderView)     // Set Banner Header for the Navigation
        findViewById<ExpandableListView>(ResourceIds.navExpandableList).setAdapter(expandableAdapter)
    }

    private fun setupDrawerListener() {
        findViewById<DrawerLayout>(ResourceIds.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {

            }

            // Only closing acts: every expanded group is collapsed, so the drawer always reopens
            // collapsed.
            override fun onDrawerClosed(drawerView: View) {
                // Collapse All Expanded Groups
                for (i in 0 until expandableAdapter.groupCount) {
                    if (findViewById<ExpandableListView>(ResourceIds.navExpandableList).isGroupExpanded(i)) {
                        findViewById<ExpandableListView>(ResourceIds.navExpandableList).collapseGroup(i)
                    }
                }
            }
        })
    }

    /**
     * Opens the detail screen for an item named in the launch intent; the work is posted with a 10
     * ms delay on the main looper, so it runs after onCreate, and with it setupLayout and the
     * start of the initial load, has returned.
     */
    private fun openIntentItem() {
        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (intent.extras == null) {
                    return
                }

                val extras: Bundle = intent.extras!!
                val tableName: String? = extras.getString(resources.getString(R.string.intentExtraTableName))
                val itemId: String? = intent.extras!!.getString(resources.getString(R.string.intentExtraID))
                var data: Vector<Array<String>>? = null

                if (tableName == null || tableName.isEmpty()) {
                    return
                }

                if (itemId == null || itemId.isEmpty()) {
                    return
                }

                when (tableName) {
                    "tbl_article" -> data = fileController!!.getLocalDatabase().getArticleById(itemId)
                    "tbl_product" -> data = fileController!!.getLocalDatabase().getProductById(itemId, resources.getString(R.string.companyID))
                }
                // Only tbl_article and tbl_product are looked up; any other table leaves data null
                // and nothing opens.
                if (data == null) {
                    return
                }

                val utbaInfo: UTBAIntentInfo = UTBAIntentInfo()

                utbaInfo.setPrimaryArrays(arrayOf(data[0]))

                val detailIntent = Intent(this@Home, ListItemDetail::class.java)
                detailIntent.putExtra(resources.getString(R.string.intentExtraUTBAInfo), utbaInfo)
                detailIntent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), 0)
                detailIntent.putExtra(resources.getString(R.string.intentExtraIsHideProductOrder), !fileController!!.isProductOrderActive())
                detailIntent.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem), false)
                detailIntent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)

                // Articles use request code 7 with item type 1, products code 11 with item type 5;
                // onActivityResult starts a refresh when a code-11 request returns.
                var resultCode: Int = 7
                if ("tbl_product" == tableName) {
                    resultCode = 11
                    detailIntent.putExtra(resources.getString(R.string.intentExtraItemType), 5)
                } else {
                    detailIntent.putExtra(resources.getString(R.string.intentExtraItemType), 1)
                }

                startActivityForResult(detailIntent, resultCode)
            }
        }

        // A new Handler and a new runnable are made on each call.
        val loadHandler: Handler = Handler(Looper.getMainLooper())
        loadHandler.removeCallbacks(runnable)
        loadHandler.postDelayed(runnable, 10)
    }

    /**
     * The first call creates the dialog through showWaitDialog with the first label of
     * PleaseWaitLabels; later calls show the same dialog again if it is hidden.
     */
    private fun showProgressDialog() {
        if (isFinishing) {
            return
        }

        // The isInitialized check on the lateinit field is what keeps a second dialog from being
        // created.
        if (!::progressDialog.isInitialized) {
            progressDialog = fileController!!.showWaitDialog(this, resources.getStringArray(R.array.PleaseWaitLabels)[0],
                    resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed), resources.getInteger(R.integer.waitScreenType))
        } else if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    /**
     * Dismisses only a showing dialog and does nothing while finishing.
     */
    internal fun hideProgressDialog() {
        if (isFinishing) {
            return
        }

        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Overridden Methods
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A returning code-11 request reloads the settings behind a progress dialog unless the
        // variant string equals the literal; every result is then forwarded to the current
        // fragment, which must exist.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 11) {
            if ("Anycall" != resources.getString(R.string.utbaYICTFBuildVariant)) {
                showProgressDialog()
                LoadDataTask().execute(requestRefresh)
            }
        }

        // Forward the result to the current content fragment
        val f: Fragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)!!
        f.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read first, then the helper and company info that setupLayout and the
        // fragments need; openIntentItem only posts its work, so it runs after the layout is
        // built.
        super.onCreate(savedInstanceState)

        readIntentExtras()

        fileController = MDApplication.getDatabaseFor(this)
        // The company id resource is parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        companyInfo = fileController!!.getLocalDatabase().getCompanyInfoById(Integer.parseInt(resources.getString(R.string.companyID)))

        openIntentItem()
        setupLayout()

        showProgressDialog()
        LoadDataTask().execute(requestInitial)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Handles back: close the drawer, else clear an active search, else step back in the list
        // or content, else finish. The count is of back-stack entries taken before any change.
        val f: Fragment? = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
        val fragmentCount: Int = supportFragmentManager.getBackStackEntryCount()

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (findViewById<DrawerLayout>(ResourceIds.drawerLayout).isDrawerOpen(Gravity.START)) {
                    findViewById<DrawerLayout>(ResourceIds.drawerLayout).closeDrawer(Gravity.LEFT)
                    return true
                }

                // The loop runs at most once: every branch either breaks, after clearing a search,
                // or returns. Only a break reaches the reload below.
                while (true) {
                    if (f is ArticleListFragment) {
                        if (f.searchFilter != null) {
                            resetSearchView()
                            f.searchFilter = null
                            break
                        } else {
                            // Article type 13 with at least 2 entries returns to type 12 titled
                            // "News" with the same tag; other types remove the fragment only with
                            // more than 2 entries. Example: type 12 with 1 entry finishes the
                            // activity.
                            if (f.listType == 13) {
                                if (fragmentCount >= 2) {
                                    showListFragment(f, "News", 12, f.selectedTag, "", false)
                                    return true
                                } else {
                                    finish()
                                    return true
                                }
                            } else {
                                if (fragmentCount > 2) {
                                    removeFragment(f)
                                    return true
                                } else {
                                    finish()
                                    return true
                                }
                            }
                        }
                    } else if (f is ProductListFragment) {
                        if (f.selectedTag != null) {
                            resetSearchView()
                            f.selectedTag = null
                            break
                        } else {
                            // A product list of type 13 goes back to type 12 titled with the first
                            // group label; any other product case finishes.
                            if (f.filterType == 13 && fragmentCount >= 2) {
                                showListFragment(f, sideBarMenuLabels[0]!!, 12, f.searchText, "", false)
                                return true
                            } else {
                                finish()
                                return true
                            }
                        }
                    } else if (f == null) {
                        finish()
                        return true
                    } else {
                        if (actionSearchLabel.visibility != View.VISIBLE) {
                            actionSearchLabel.visibility = View.VISIBLE
                        }

                        if (fragmentCount > 2) {
                            removeFragment(f)
                            return true
                        } else {
                            finish()
                            return true
                        }
                    }
                }

                // Refresh the Current Fragment after Clearing its Search
                val m: FragmentTransaction = supportFragmentManager.beginTransaction()
                // f is not null here, since only the article and product branches break.
                m.detach(f!!)
                m.attach(f)
                m.commit()

                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Inner Classes
     */

    @Suppress("DEPRECATION")
    private inner class LoadDataTask : AsyncTask<Int, Message, Message>() {

        /**
         * Background loader for all three request codes. loadData fills the labels and child rows
         * from getSettings and puts its third array in the result bundle, which onPostExecute
         * turns into the group ids.
         */
        private fun loadData(msg: Message, groupId: Int): Message {
            val lastSyncDetail: Array<String>? = fileController!!.getLocalDatabase().getLastSyncDetail()
            // The last sync id is the first field of the last sync record, parsed as an int, or 0
            // when there is none.
            val lastSyncId: Int = if (lastSyncDetail != null) Integer.parseInt(lastSyncDetail[0]) else 0
            val companyInfoResult: Array<Any> = fileController!!.getSettings("Anycall", groupId, lastSyncId)
            val articlePhotoCount: Array<Int>

            // These shared fields are written on the worker thread and read in onPostExecute on
            // the main thread.
            sideBarMenuLabels = companyInfoResult[0] as Array<String?>
            childItems = companyInfoResult[1] as Array<Array<Array<String?>?>?>
            articlePhotoCount = companyInfoResult[2] as Array<Int>

            val bundle: Bundle = Bundle()
            bundle.putIntArray(resources.getString(R.string.intentExtraArticlePhotoCount), articlePhotoCount.toIntArray())

            msg.data = bundle

            return msg
        }

        /**
         * Message.what carries the request code back. Initial and refresh requests load the
         * settings; the my-order request stores the buyer, submits the order basket and may reload
         * the order group's children.
         */
        override fun doInBackground(vararg params: Int?): Message {
            val companyId: String = resources.getString(R.string.companyID)
            val result: Message = Message()

            result.what = params[0]!!

            // The company id resource is both the group argument for getSettings and, as a string,
            // the id sent with the basket.
            if (params[0] != requestMyOrder) {
                loadData(result, Integer.parseInt(resources.getString(R.string.companyID)))
            } else {

                // Phone and date are read from the dialog views on this worker thread, so the
                // dialog must still exist.
                val phone: String = (buyerFormDialog!!.findViewById<View>(R.id.BuyerFormTxtPhone) as EditText).text.toString().trim()
                val dob: String = (buyerFormDialog!!.findViewById<View>(R.id.BuyerFormLblDOBValue) as TextView).text.toString().trim()

                // Submit the Buyer (Phone and DOB), stored first so the fetched order lines are its own
                val buyerId = fileController!!.getLocalDatabase().insertCustomer(arrayOf("", phone, dob, "", "", "", "1")).toInt()
                // The last sync record is read again here, for the basket call and for reloading
                // the order children.
                val lastSyncDetail: Array<String>? = fileController!!.getLocalDatabase().getLastSyncDetail()

                fileController!!.getDataHelper().submitOrderBasket(companyId, arrayOf(resources.getString(R.string.urlParam_phone),
                        resources.getString(R.string.urlParam_DOB)), arrayOf(phone, dob), lastSyncDetail?.get(0), resources.getString(R.string.apiFolderOpen))
                // The buyer takes the name and address of its newest order; without an order it is not kept
                val order = fileController!!.getLocalDatabase().getOrderMenuItems(buyerId)?.let { fileController!!.getLocalDatabase().getOrderRecord(it[0][0]) }
                // Without an order record the new buyer row is deleted; otherwise it is updated
                // with fields 1 and 3 of the order record.
                if (order == null) fileController!!.getLocalDatabase().deleteRowById("tbl_buyer", buyerId)
                else fileController!!.getLocalDatabase().updateCustomer(arrayOf(order[1], phone, order[3], dob, "", ""), "" + buyerId)

                // Reload the Child Items of the Sixth Menu Group
                if (fileController!!.isProductOrderActive()) {
                    // Index 5 requires childItems to hold at least six groups; the reload happens
                    // only while ordering is active.
                    childItems[5] = fileController!!.getLocalDatabase().getOrderMenuItems(if (lastSyncDetail != null) Integer.parseInt(lastSyncDetail[0]) else 0)
                }
            }

            return result
        }

        /**
         * Runs on the main thread after doInBackground; the progress dialog is hidden first, then
         * Message.what picks the branch.
         */
        override fun onPostExecute(result: Message?) {
            super.onPostExecute(result)

            hideProgressDialog()

            // The result is assumed non-null; doInBackground always returns a Message.
            val data: Bundle? = result!!.data
            val msgType: Int = result.what

            when (msgType) {
                requestInitial -> {
                    // The initial branch needs the launch intent to have extras, which this and
                    // the next reads dereference.
                    val selectedCatId: String? = intent.extras!!.getString(resources.getString(R.string.intentExtraSelectedPosition))

                    loadNavHeaderImage()

                    // A non-empty prefix here replaces each section's default title.
                    val preSearchFilter: String = intent.extras!!.getString(resources.getString(R.string.intentExtraItemPrefix), "")

                    if (data != null) {
                        val articlePhotoCount: Array<Int> = data.getIntArray(resources.getString(R.string.intentExtraArticlePhotoCount))!!.toTypedArray()

                        // The drawer is built only when the bundle exists; its third array
                        // supplies the group ids.
                        buildNavAdapter(sideBarMenuLabels, articlePhotoCount)
                    }

                    var demoHome: Fragment? = null
                    val b: Bundle = Bundle()
                    var title: String = ""

                    b.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)

                    when (itemType) {
                        6 -> {
                            /**
                             * Article Tag Page
                             */

                            val extras: Bundle? = intent.extras
                            val filterTag: String = extras!!.getString(resources.getString(R.string.intentExtraTagsByItem), "")

                            // With no prefix the title is label 1; the null check on the array
                            // never triggers, as its type is non-null.
                            title = if (preSearchFilter == "") {
                                if (sideBarMenuLabels == null) resources.getString(R.string.default_setting_article_news_promo) else sideBarMenuLabels[1]!!
                            } else {
                                preSearchFilter
                            }

                            fragmentType = 6
                            val articleFragment = ArticleListFragment()
                            // Example: a selected id "3" gives type 13; no id with tag "x" gives
                            // 17; no id and no tag gives 12.
                            var listType = 13
                            if (selectedCatId == null) {
                                listType = if (filterTag.length > 0) 17 else 12
                            }
                            articleFragment.listType = listType
                            articleFragment.selectedTag = selectedCatId
                            articleFragment.title = title
                            articleFragment.arguments = b
                            articleFragment.filter = filterTag
                            demoHome = articleFragment
                        }
                        7 -> {
                            /**
                             * Article Section
                             */

                            val extras: Bundle? = intent.extras
                            val filterTag: String = extras!!.getString(resources.getString(R.string.intentExtraTagsByItem), "")

                            title = if (preSearchFilter == "") {
                                "News"
                            } else {
                                preSearchFilter
                            }

                            fragmentType = 7
                            val articleFragment = ArticleListFragment()
                            articleFragment.listType = 12                 // News Page
                            articleFragment.selectedTag = selectedCatId
                            articleFragment.title = title
                            articleFragment.arguments = b
                            articleFragment.filter = filterTag
                            demoHome = articleFragment
                        }
                        8 -> {
                            /**
                             * Promotion Section
                             */

                            title = if (preSearchFilter == "") {
                                "Promotions"
                            } else {
                                preSearchFilter
                            }

                            fragmentType = 8
                            val articleFragment = ArticleListFragment()
                            articleFragment.listType = 14                 // Promotions Page
                            articleFragment.selectedTag = selectedCatId
                            articleFragment.title = title
                            articleFragment.arguments = b
                            demoHome = articleFragment
                        }
                        9 -> {
                            /**
                             * Contact Us Section
                             */

                            val index: Int = if ("Anycall" != resources.getString(R.string.utbaMHMobileBuildVariant)) 3 else 4

                            title = if (preSearchFilter == "") {
                                if (sideBarMenuLabels == null) "Branches" else sideBarMenuLabels[index]!!
                            } else {
                                preSearchFilter
                            }

                            demoHome = ContactListFragment()
                            fragmentType = 9
                            demoHome.arguments = b
                        }
                        10 -> {
                            /**
                             * Our Story
                             */

                            title = if (preSearchFilter == "") {
                                if (sideBarMenuLabels == null) "Our Story" else sideBarMenuLabels[4]!!
                            } else {
                                preSearchFilter
                            }

                            demoHome = ArticleDetailFragment2()
                            fragmentType = 10
                            demoHome.arguments = b
                        }
                        11 -> {
                            /**
                             * Product Section
                             */

                            title = if (preSearchFilter == "") {
                                if (sideBarMenuLabels == null) "Product" else sideBarMenuLabels[0]!!
                            } else {
                                preSearchFilter
                            }

                            val productFragment = ProductListFragment()
                            fragmentType = 11
                            productFragment.searchText = selectedCatId
                            productFragment.arguments = b
                            // Product type 12 without a category id and 13 with one; the id
                            // becomes searchText, as in createProductFragment.
                            productFragment.filterType = if (selectedCatId == null) 12 else 13
                            productFragment.resetSearch(title)
                            demoHome = productFragment
                        }
                    }

                    // Other itemType values build nothing, and the content frame stays empty.
                    if (demoHome != null) {
                        replaceMainFragment(demoHome, title, false)
                    }
                }
                requestRefresh -> {
                    if (data != null) {
                        val articlePhotoCount: IntArray? = data.getIntArray(resources.getString(R.string.intentExtraArticlePhotoCount))

                        // The refresh updates the existing adapter in place, so buildNavAdapter
                        // must already have run.
                        expandableAdapter.groupNames = sideBarMenuLabels
                        // These values become the group ids that onChildClick and onGroupClick
                        // compare against the R.id.icon* constants. The third array returned by
                        // getSettings must therefore hold those ids, one per label.
                        expandableAdapter.groupIds = articlePhotoCount!!.toTypedArray()
                        expandableAdapter.childItems = childItems
                        expandableAdapter.notifyDataSetChanged()
                    }
                }
                requestMyOrder -> {
                    // The my-order branch shows the reloaded order children before the order
                    // screen opens.
                    expandableAdapter.childItems = childItems
                    expandableAdapter.notifyDataSetChanged()

                    // The title passed to openMyOrderLater is the fixed "My Order".
                    openMyOrderLater("My Order")
                }
            }
        }

    }

    /**
     * Drawer adapter over three arrays indexed by group position: labels, group ids and child
     * rows. groupIds must have an entry for every label, since getGroupView reads both. It uses
     * the activity's maxSubMenuCount and paddingSize.
     */
    private inner class NavExpandableAdapter(var groupNames: Array<String?>, var groupIds: Array<Int>, var childItems: Array<Array<Array<String?>?>?>) : BaseExpandableListAdapter() {

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return null
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return 0L
        }

        /**
         * Reuses convertView when given; new child views get the indicator hidden, two-line text
         * and a deeper left indent (3 times padding against half for groups, 60 against 10 px when
         * padding is 20).
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var v: View? = convertView

            if (v == null) {
                v = layoutInflater.inflate(R.layout.list_item_view, parent, false)

                (v!!.findViewById<TextView>(R.id.ListItemLblIndicator)).visibility = View.GONE
                (v.findViewById<TextView>(R.id.ListItemLblText)).maxLines = 2   // Force Allow Two Line

                // Config the Left, Top, Right, Bottom Padding
                v.setPadding(paddingSize * 3, paddingSize / 2, paddingSize / 2, paddingSize / 2)
            }

            // The row at index maxSubMenuCount is labelled "More Category", and all others show
            // field 1. That row exists only when a group has more rows than the cap, so the tag
            // lookup at that index stays in bounds.
            v.findViewById<TextView>(R.id.ListItemLblText).text = FontIconCodec.shiftCharsUp(if (childPosition == maxSubMenuCount) "More Category" else childItems[groupPosition]!![childPosition]!![1])
            v.setTag(R.id.id_nav_child_info, childItems[groupPosition]!![childPosition]!!)

            return v
        }

        /**
         * Caps the visible children. Example with cap 5: a null group gives 0, 3 rows give 3, 9
         * rows give 6.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            var childCount: Int = 0

            if (childItems[groupPosition] != null) {
                // More rows than the cap leave room for the extra "More Category" row.
                if (childItems[groupPosition]!!.size > maxSubMenuCount) {
                    childCount = maxSubMenuCount + 1
                } else {
                    childCount = childItems[groupPosition]!!.size
                }
            }

            return childCount
        }

        override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        override fun getGroupCount(): Int {
            return groupNames.size
        }

        /**
         * Returns the stored id, which navigateToChildItem compares with the R.id.icon* constants.
         */
        override fun getGroupId(groupPosition: Int): Long {
            return groupIds[groupPosition].toLong()
        }

        /**
         * Builds or reuses a group row: one text line, arrow text by expanded state, arrow shown
         * only when the group has children, and tags that onGroupClick reads.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            // Check if need new convert View
            var v: View? = convertView

            if (v == null) {
                v = layoutInflater.inflate(R.layout.list_item_view, parent, false)
                v!!.findViewById<TextView>(R.id.ListItemLblText).setLines(1)                      // Force only 1 line for Text

                // Config the Left, Top, Right, Bottom Padding
                v.setPadding(paddingSize / 2, paddingSize / 2, paddingSize / 2, paddingSize / 2)
            }

            // Config the Arrow Icon
            (v.findViewById<View>(R.id.ListItemLblIndicator) as TextView).text = FontIconCodec.shiftCharsUp(resources.getString(if (isExpanded) R.string.groupUpArrowIcon else R.string.groupDwnArrowIcon))

            // Set Title
            v.findViewById<TextView>(R.id.ListItemLblText).text = FontIconCodec.shiftCharsUp(groupNames[groupPosition])

            // Show the Group Indicator (Up & Down Arrows) only when the Group has Children
            (if (getChildrenCount(groupPosition) > 0) v.findViewById<View>(R.id.ListItemLblIndicator) as TextView else v.findViewById<View>(R.id.ListItemLblIndicator) as TextView).visibility = if (getChildrenCount(groupPosition) > 0) View.VISIBLE else View.GONE

            (v.findViewById<View>(R.id.ListItemLblIndicator) as TextView).tag = groupPosition   // Add Indicator View Tag
            (v.findViewById<View>(R.id.ListItemLblIndicator) as TextView).setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {

                    // The position comes from the indicator's tag, so a recycled view acts on the
                    // group it was last bound to.
                    val groupPosition: Int = v.tag as Int

                    if (isExpanded) {
                        findViewById<ExpandableListView>(ResourceIds.navExpandableList).collapseGroup(groupPosition)
                    } else {
                        findViewById<ExpandableListView>(ResourceIds.navExpandableList).expandGroup(groupPosition)
                    }
                }
            })

            // These two tags are what onGroupClick reads to navigate.
            v.setTag(R.id.id_nav_group_id, groupIds[groupPosition])
            v.setTag(R.id.id_nav_group_name, groupNames[groupPosition])

            return v
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Children are reported selectable so that taps on them reach the child click listener.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }
}
