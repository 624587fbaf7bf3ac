/*
 * Android activity with a side drawer holding an expandable navigation list and a home screen of
 * square tiles. onCreate inflates the tile layout into the content frame, sizes views from the
 * screen size, shows a wait dialog and starts a background load that runs twice: the first pass
 * only seeds default tables, the second syncs through the data helper. Each pass reads company
 * info and two category lists, then onPostExecute copies them into the activity fields and rebinds
 * the drawer header and list. Tile, group and child clicks close the drawer and start Home with a
 * type code, an optional selected id and a title, except the Favourite group, which swaps in a
 * fragment.
 */
package com.sm3.utba.view.dbakery

import android.content.Intent
import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV1.ArticleListFragment2
import com.sm3.utba.uiV1.Home

import kotlin.math.sqrt

class DBakeryMain : AppCompatActivity() {
    private lateinit var mdFileController: AppHelper
    /**
     * groupType and refreshType are passed to LoadCompanyTask and come back as Message.what; only
     * groupType seeds tables and triggers the follow-up run.
     */
    private val groupType = 1
    private val refreshType = 2
    /**
     * Pixel size of Padding_10, set in setupViews; group rows use half of it on every side, and
     * child rows use three times it as a left indent.
     */
    private var padding = 0
    private lateinit var pDialog: Dialog

    private var companyInfo: Array<String>? = null
    private val groupTitles = arrayOf("Promotions", "Articles", "Favourite")
    /**
     * Slots line up with groupTitles. The task fills only slots 0 and 1, so slot 2 stays null and
     * Favourite reports zero children. Each row is a String array where [0] is the id sent to Home
     * and [1] is the shown text.
     */
    private val childItems = arrayOfNulls<Array<Array<String>>>(3)

    /**
     * contentWidth is 85% of screen width and contentHeight is 55% of that, in integer math: a
     * width of 1080 gives 918 and then 504. Both go to the header logo request.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    private var screenSize = IntArray(2)
    private lateinit var customNavHeaderV: View
    /**
     * Holds the latest run so onDestroy can cancel whichever pass is live.
     */
    private var loadTask: AsyncTask<Int, Message, Message>? = null

    // Runs first with groupType, then once more with refreshType.
    private inner class LoadCompanyTask : AsyncTask<Int, Message, Message>() {
        private var loadedInfo: Array<String>? = null
        private val loadedChildren = arrayOfNulls<Array<Array<String>>>(2)
        override fun doInBackground(vararg params: Int?): Message {
            val res = resources
            val cid = res.getString(R.string.companyID)
            // what carries the pass type to onPostExecute; params[0]!! throws if execute is called
            // with null.
            val msg = Message().apply { what = params[0]!! }

            // Any value other than groupType runs the full sync, so the first pass renders from
            // local tables before the sync pass refreshes them.
            if (params[0] != groupType) {
                mdFileController.getDataHelper().syncAll(cid)
            } else {
                mdFileController.seedDefaultTables()
            }

            val db = mdFileController.localDatabase
            // Results are loaded on the background thread and copied into companyInfo and
            // childItems in onPostExecute, just before the header and list are rebound.
            loadedInfo = db.getCompanyInfoById(cid.toInt())
            // The boolean flag picks which category list fills slot 0 (Promotions) and which fills
            // slot 1 (Articles).
            loadedChildren[0] = db.getArticleCategories(cid.toInt(), true)
            loadedChildren[1] = db.getArticleCategories(cid.toInt(), false)
            return msg
        }

        override fun onPostExecute(msg: Message?) {
            super.onPostExecute(msg)
            // showProgress is called only from onCreate, so the dialog covers only the first pass;
            // on the second pass this just finds it hidden.
            dismissProgress()
            // Only the groupType pass chains, so the task runs exactly twice. Replacing loadTask
            // lets onDestroy cancel the sync pass.
            if (msg!!.what == groupType) {
                loadTask = LoadCompanyTask().execute(refreshType)
            }
            // These assignments run on the UI thread, just before the adapter is rebuilt to read
            // them.
            companyInfo = loadedInfo
            childItems[0] = loadedChildren[0]
            childItems[1] = loadedChildren[1]
            bindHeaderTitle()
            // A fresh adapter is set on each pass instead of notifying the old one.
            bindNavList()
        }
    }

    /**
     * Reads childItems and groupTitles live on every call, so it shows whatever the last
     * onPostExecute stored.
     */
    private inner class NavListAdapter : BaseExpandableListAdapter() {

        /**
         * Returns the display text at [1], or null for a group whose slot was never loaded.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): String? =
                childItems[groupPosition]?.let { it[childPosition][1] }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long =
                childPosition.toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            // Hiding the indicator, the two-line limit and the padding happen only when a view is
            // inflated; recycled views keep those settings.
            var childView = convertView ?: run {
                val v = layoutInflater.inflate(R.layout.list_item_view, parent, false)
                v.findViewById<TextView>(R.id.ListItemLblIndicator)!!.visibility = View.GONE
                v.findViewById<TextView>(R.id.ListItemLblText)!!.maxLines = 2
                val hp = padding / 2
                v.setPadding(padding * 3, hp, hp, hp)
                v
            }

            val txtView = childView.findViewById<TextView>(R.id.ListItemLblText)
            txtView!!.text = FontIconCodec.shiftCharsUp(childItems[groupPosition]!![childPosition][1])
            // The whole row array is tagged so the child click listener can read the id at [0]
            // without the adapter.
            childView.setTag(R.id.id_nav_child_info, childItems[groupPosition]!![childPosition])
            return childView
        }

        override fun getChildrenCount(groupPosition: Int): Int =
                childItems[groupPosition]?.size ?: 0

        override fun getGroup(groupPosition: Int): Any = groupTitles[groupPosition]

        override fun getGroupCount(): Int = groupTitles.size

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            var groupView = convertView ?: run {
                val v = layoutInflater.inflate(R.layout.list_item_view, parent, false)
                v.findViewById<TextView>(R.id.ListItemLblText)!!.setLines(1)
                val hp = padding / 2
                v.setPadding(hp, hp, hp, hp)
                v
            }

            val indicator = groupView.findViewById<TextView>(R.id.ListItemLblIndicator)
            // The arrow icon follows the expansion state passed in for this bind.
            indicator!!.text = FontIconCodec.shiftCharsUp(resources.getString(
                    if (isExpanded) R.string.groupUpArrowIcon else R.string.groupDwnArrowIcon))
            groupView.findViewById<TextView>(R.id.ListItemLblText)!!.text = FontIconCodec.shiftCharsUp(groupTitles[groupPosition])

            // The indicator shows only when the group has children, so an unloaded or empty group
            // shows no arrow.
            if (getChildrenCount(groupPosition) > 0) {
                groupView.findViewById<TextView>(R.id.ListItemLblIndicator)!!.visibility = View.VISIBLE
            } else {
                groupView.findViewById<TextView>(R.id.ListItemLblIndicator)!!.visibility = View.GONE
            }

            groupView.findViewById<TextView>(R.id.ListItemLblIndicator)!!.tag = groupPosition
            // The lambda captures isExpanded from this bind, so a tap collapses the group if it
            // was expanded then and expands it otherwise. The position comes from the view tag.
            groupView.findViewById<TextView>(R.id.ListItemLblIndicator)!!.setOnClickListener { v ->
                val posIdx = v.tag as Int
                if (isExpanded) {
                    findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.collapseGroup(posIdx)
                } else {
                    findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.expandGroup(posIdx)
                }
            }

            // The group click listener reads this name back as the title for Home.
            groupView.setTag(R.id.id_nav_group_name, groupTitles[groupPosition])
            return groupView
        }

        override fun hasStableIds(): Boolean = true

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
    }

    private fun bindNavList() {
        val listV = findViewById<ExpandableListView>(ResourceIds.mainExpandableList)
        listV!!.setAdapter(NavListAdapter())
    }

    /**
     * Extra keys come from string resources; when itemId is null the selected-position extra is
     * left out entirely.
     */
    private fun launchHomeActivity(itemId: String?, uiType: Int, title: String) {
        val intent = Intent(this, Home::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraItemType), uiType)
        if (itemId != null) {
            intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), itemId)
        }
        intent.putExtra(resources.getString(R.string.intentExtraItemPrefix), title)
        startActivity(intent)
    }

    /**
     * The dialog is built once through showWaitDialog; later calls re-show the same instance.
     * Nothing happens while the activity is finishing.
     */
    private fun showProgress() {
        if (isFinishing) return
        if (!::pDialog.isInitialized) {
            val txt = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            pDialog = mdFileController.showWaitDialog(this, txt,
                    resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                    resources.getInteger(R.integer.waitScreenType))
        } else {
            pDialog.show()
        }
    }

    /**
     * Needs pDialog to be set already, which onCreate ensures by calling showProgress before
     * starting the task.
     */
    private fun dismissProgress() {
        if (isFinishing) return
        if (pDialog.isShowing) pDialog.dismiss()
    }

    private fun setupViews() {
        // Must be assigned first because applyLayoutSizes, showProgress and the task all go
        // through mdFileController.
        mdFileController = MDApplication.getDatabaseFor(this)

        screenSize = mdFileController.getScreenSize()
        contentWidth = screenSize[0] * 85 / 100
        val ratio = 55
        contentHeight = contentWidth * ratio / 100
        padding = resources.getDimension(R.dimen.Padding_10).toInt()

        // Relies on screenSize and mdFileController set just above.
        applyLayoutSizes()

        findViewById<TextView>(ResourceIds.optionsButton)!!.setOnClickListener {
            findViewById<DrawerLayout>(ResourceIds.mainDrawerLayout)!!.openDrawer(GravityCompat.START)
        }

        findViewById<TextView>(ResourceIds.logoButton)!!.setOnClickListener {
            // Each tile starts Home with type 11 and a fixed title; the cake and drink tiles also
            // pass a comma-separated id string as the selected position.
            launchHomeActivity(null, 11, "Sample Shop")
        }

        findViewById<TextView>(ResourceIds.cakesButton)!!.setOnClickListener {
            launchHomeActivity("16,18", 11, "Bread Cake")
        }

        findViewById<TextView>(ResourceIds.drinksButton)!!.setOnClickListener {
            launchHomeActivity("14,21", 11, "Coffee Drinks")
        }

        // Runs after the list view exists and before bindNavList's first setAdapter, so the header
        // sits above the groups.
        setupNavHeader()
    }

    private fun setupNavHeader() {
        customNavHeaderV = layoutInflater.inflate(R.layout.nav_header, null, false)
        customNavHeaderV.findViewById<ImageView>(R.id.NavigationHeaderImgV)!!.setImageResource(R.drawable.ic_default_banner)
        findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.addHeaderView(customNavHeaderV)

        findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.setOnGroupClickListener { parent, v, groupPos, id ->
            val groupName = v.getTag(R.id.id_nav_group_name) as String
            handleGroupAction(groupPos, groupName)
            // Returning false lets the list still expand or collapse the group after the action
            // runs.
            false
        }

        findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val childInfo = v.getTag(R.id.id_nav_child_info) as Array<String>
            handleChildAction(groupPosition, childPosition, childInfo)
            // Returning true consumes the child click.
            true
        }
    }

    /**
     * Groups 0 and 1 start Home with action 8 or 6 and the group title. Group 2 takes the company
     * id from companyInfo[0] and adds the tbl_article and tbl_product row counts for it. If
     * company info hasn't loaded yet or the total is below 1, it shows a toast and stays put;
     * otherwise it replaces the main content with ArticleListFragment2. Any other position does
     * nothing.
     */
    private fun handleGroupAction(groupPos: Int, groupName: String) {
        val drawer = findViewById<DrawerLayout>(ResourceIds.mainDrawerLayout)
        drawer!!.closeDrawers()

        var action = 8
        when (groupPos) {
            0 -> action = 8
            1 -> action = 6
            2 -> {
                val dbHandler = mdFileController.localDatabase
                val cid = companyInfo?.get(0) ?: run {
                    Toast.makeText(this@DBakeryMain, "No Favourite Data!", Toast.LENGTH_SHORT).show()
                    return
                }
                val totalRows = (dbHandler!!.countRows(cid, "tbl_article")
                        + mdFileController.localDatabase.countRows(cid, "tbl_product"))

                if (totalRows < 1) {
                    Toast.makeText(this@DBakeryMain, "No Favourite Data!", Toast.LENGTH_SHORT).show()
                    return
                }
                supportFragmentManager.findFragmentById(R.id.MainFLContentMain)
                val tx = supportFragmentManager.beginTransaction()
                tx.replace(R.id.MainFLContentMain, ArticleListFragment2())
                tx.commit()
                return
            }
            else -> return
        }
        launchHomeActivity(null, action, groupName)
    }

    /**
     * Uses childInfo[0] as the selected id and the group title as the title; mode is 8 for
     * Promotions and 6 for Articles, and other groups return early.
     */
    private fun handleChildAction(groupPosition: Int, childPosition: Int, childInfo: Array<String>) {
        val drawer = findViewById<DrawerLayout>(ResourceIds.mainDrawerLayout)
        drawer!!.closeDrawers()

        var itemId = childInfo[0]
        var mode = 8
        var titleStr = groupTitles[groupPosition]

        when (groupPosition) {
            0 -> mode = 8
            1 -> mode = 6
            else -> return
        }
        launchHomeActivity(itemId, mode, titleStr)
    }

    private fun applyLayoutSizes() {
        // Integer division happens before the multiply: for a width of 1080, 1080/4 = 270, times
        // sqrt(2) gives 381.8, so boxWidth is 381. The root layout then gets 5 × 381 = 1905.
        val boxWidth = (screenSize[0] / 4 * sqrt(2.0)).toInt()

        findViewById<RelativeLayout>(R.id.DBakeryMainRlMain)!!.layoutParams!!.width = boxWidth * 5
        findViewById<ExpandableListView>(ResourceIds.mainExpandableList)!!.layoutParams!!.width = (screenSize[0] * 0.85).toInt()

        findViewById<RelativeLayout>(ResourceIds.optionsBox)!!.layoutParams!!.width = boxWidth
        findViewById<RelativeLayout>(ResourceIds.optionsBox)!!.layoutParams!!.height = boxWidth
        findViewById<RelativeLayout>(ResourceIds.logoBox)!!.layoutParams!!.width = boxWidth
        findViewById<RelativeLayout>(ResourceIds.logoBox)!!.layoutParams!!.height = boxWidth
        findViewById<RelativeLayout>(ResourceIds.cakesBox)!!.layoutParams!!.width = boxWidth
        findViewById<RelativeLayout>(ResourceIds.cakesBox)!!.layoutParams!!.height = boxWidth
        findViewById<RelativeLayout>(ResourceIds.drinksBox)!!.layoutParams!!.width = boxWidth
        findViewById<RelativeLayout>(ResourceIds.drinksBox)!!.layoutParams!!.height = boxWidth
        findViewById<RelativeLayout>(ResourceIds.extraBox)!!.layoutParams!!.width = boxWidth
        findViewById<RelativeLayout>(ResourceIds.extraBox)!!.layoutParams!!.height = boxWidth

        // halfHeight is half the screen height after removing the status bar. yPos is that minus
        // three quarters of the screen width, plus 3 scaled-density units. For example, a height
        // of 1920, a status bar of 72, a width of 1080 and a density of 3 give 924 - 810 + 9 = 123
        // for the itemHolder top margin.
        val halfHeight = (screenSize[1] - mdFileController.getStatusBarHeight(this)) * 0.5
        val yPos = halfHeight - (screenSize[0] * 0.75) + (3 * mdFileController.getScaledDensity())

        val lllLowerM = findViewById<LinearLayout>(ResourceIds.itemHolder)!!.layoutParams as RelativeLayout.LayoutParams
        lllLowerM.topMargin = yPos.toInt()

        // With the same numbers, 924 - 270 = 654; this one value becomes both the top image's
        // bottom margin and the bottom image's top margin.
        val yBtnTopMargin = halfHeight - (screenSize[0] * 0.25)
        val pixelValue = yBtnTopMargin.toInt()

        // The bitmaps are decoded only for their widths, to get a uniform scale of screen width
        // over bitmap width, e.g. 1080/720 = 1.5.
        val mainBG = BitmapFactory.decodeResource(resources, R.drawable.ic_main_bg)
        findViewById<ImageView>(ResourceIds.backgroundTop)!!.adjustViewBounds = true
        findViewById<ImageView>(ResourceIds.backgroundTop)!!.layoutParams!!.width = screenSize[0]
        findViewById<ImageView>(ResourceIds.backgroundTop)!!.scaleType = ImageView.ScaleType.MATRIX

        val matrixBG = findViewById<ImageView>(ResourceIds.backgroundTop)!!.matrix
        val scaleRatio = screenSize[0].toFloat() / mainBG.width.toFloat()
        // With scale type MATRIX, the drawable is drawn through this matrix, scaled equally on
        // both axes to fill the screen width.
        matrixBG.setScale(scaleRatio, scaleRatio)
        findViewById<ImageView>(ResourceIds.backgroundTop)!!.imageMatrix = matrixBG
        val layH = findViewById<ImageView>(ResourceIds.backgroundTop)!!.layoutParams as RelativeLayout.LayoutParams
        layH.bottomMargin = pixelValue

        findViewById<ImageView>(ResourceIds.backgroundBottom)!!.adjustViewBounds = true
        findViewById<ImageView>(ResourceIds.backgroundBottom)!!.layoutParams!!.width = screenSize[0]
        val imgBtn = BitmapFactory.decodeResource(resources, R.drawable.ic_main_btn_icon)
        findViewById<ImageView>(ResourceIds.backgroundBottom)!!.scaleType = ImageView.ScaleType.MATRIX

        val matIcon = findViewById<ImageView>(ResourceIds.backgroundBottom)!!.matrix
        val iconScale = screenSize[0].toFloat() / imgBtn.width.toFloat()
        matIcon.setScale(iconScale, iconScale)
        findViewById<ImageView>(ResourceIds.backgroundBottom)!!.imageMatrix = matIcon
        val layG = findViewById<ImageView>(ResourceIds.backgroundBottom)!!.layoutParams as RelativeLayout.LayoutParams
        layG.topMargin = pixelValue
    }

    private fun bindHeaderTitle() {
        // Returns early until a load pass has filled companyInfo.
        if (companyInfo == null) return

        val cmp = companyInfo!!
        val headerView = customNavHeaderV
        // Uses companyInfo[1] as the title, [3] as the logo URI and [5] as the visibility value
        // passed to ImageRequest.
        headerView.findViewById<TextView>(R.id.NavigationHeaderLblTitle)!!.text = FontIconCodec.shiftCharsUp(cmp[1])

        val logoView = headerView.findViewById<ImageView>(R.id.NavigationHeaderImgV)
        val logoUri = cmp[3]
        val defaultPath = mdFileController.getLocalImagePath("tbl_company")
        val visState = cmp[5]
        val metaInfo = "android.support.constraint.ConstraintLayout"
        val req = ImageRequest(this@DBakeryMain, logoView, "tbl_company", logoUri, defaultPath, visState, metaInfo, 6)
        // Asks for the logo at contentWidth × contentHeight. It loads asynchronously through
        // ImageLoadTask, once for each load pass.
        req.setSizes(intArrayOf(contentWidth, contentHeight))
        ImageLoadTask(this@DBakeryMain, mdFileController).execute(req)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        // Clears the shared content frame and inflates the tile layout into it; setupViews needs
        // these views in place before it looks them up.
        findViewById<FrameLayout>(ResourceIds.mainContentFrame)!!.removeAllViews()
        findViewById<FrameLayout>(ResourceIds.mainContentFrame)!!.addView(layoutInflater.inflate(R.layout.dbakery_main, null))

        setupViews()
        showProgress()
        // showProgress comes before the task so that pDialog exists when onPostExecute dismisses
        // it.
        loadTask = LoadCompanyTask().execute(groupType)
    }

    override fun onDestroy() {
        // cancel(false) doesn't interrupt doInBackground, but AsyncTask then skips onPostExecute,
        // so no chained pass or rebind happens after destroy.
        loadTask?.cancel(false)
        if (::pDialog.isInitialized && pDialog.isShowing) pDialog.dismiss()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes an open drawer, or else asks for exit confirmation; either way it returns
        // true, so the default back handling doesn't run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val drawer = findViewById<DrawerLayout>(ResourceIds.mainDrawerLayout)
            if (drawer!!.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(Gravity.LEFT)
            } else {
                mdFileController.showExitConfirmation(this)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
