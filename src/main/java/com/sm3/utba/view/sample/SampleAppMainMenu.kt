/*
 * Shows a main menu whose square cards are sized from the screen width, and each card opens Home
 * with its own type value. After the layout is set up, a wait dialog is shown and LoadPromosTask
 * runs twice in a chain. The first pass seeds default tables and the second syncs data, and both
 * then read promotion articles from the local database. Results are built off the main thread and
 * copied into promoItems, promoSubItems and promoTexts, which are aligned by position. A Timer
 * then rotates the promo text through the main-thread handler, and the shown index is stored as
 * the label's tag so a tap can open ListItemDetail at that article.
 */
package com.sm3.utba.view.sample

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.model.UTBAIntentInfo
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV1.Home
import com.sm3.utba.uiV1.ListItemDetail

import java.util.Timer
import java.util.TimerTask
import java.util.Vector

class SampleAppMainMenu : AppCompatActivity() {
    private lateinit var fileController: AppHelper
    private var progressDialog: Dialog? = null
    private var timer: Timer? = null
    private lateinit var handler: Handler
    /**
     * Delay between promo text changes; the first change happens immediately because the timer
     * starts with a zero delay.
     */
    private val refreshIntervalMs = 5000L

    // Promotion articles.
    private var promoItems: Vector<Array<String?>?>? = null
    private var promoSubItems: Vector<Array<Array<String?>?>?>? = null // Sub-items per article.
    private var promoTexts: Vector<String?>? = null // Formatted promo strings.
    /**
     * Index of the next promo text to show; the timer callback wraps it back to 0 once it reaches
     * the list size.
     */
    private var promoIndex = 0
    /**
     * Written on the background thread in doInBackground and on the main thread in
     * onActivityResult, and read by updateBadge.
     */
    private var pendingCount = 0
    /**
     * Passed as the task parameter and echoed back in Message.what, so onPostExecute knows whether
     * to start the second pass.
     */
    private val firstOrderType = 1
    private val secondOrderType = 2

    /**
     * Splits the screen width into i equal cards with i+1 gaps of Padding_10, using integer
     * division. Example: width 1080, padding 20, i = 4 gives (1080 - 5*20) / 4 = 245.
     */
    private fun computeItemWidth(i: Int): Int {
        val screenWidth = fileController.getScreenSize()[0]
        val padding = resources.getDimension(R.dimen.Padding_10)
        return (screenWidth - (i + 1) * padding.toInt()) / i
    }

    private fun initScreen() {
        // Must be assigned before setupLogo and setupMenuItems, since both read the screen size
        // through it.
        fileController = MDApplication.getDatabaseFor(this)
        // Created here on the main thread, so the runnables that the Timer posts run where views
        // may be touched.
        this.handler = Handler()
        setupLogo()
        setupMenuItems()
        showWaitDialog()
        LoadPromosTask().execute(firstOrderType)
    }

    private fun setupMenuItems() {
        val cardSize = computeItemWidth(4)

        // Below API level 26 these labels get their typeface from fileController; on newer levels
        // the layout's typeface is kept.
        if (Build.VERSION.SDK_INT < 26) {
            findViewById<TextView>(ResourceIds.SampleMainMenuLblNews).typeface = fileController.getZawgyiTypeface()
            findViewById<TextView>(ResourceIds.SampleMainMenuLblBranch).typeface = fileController.getZawgyiTypeface()
            findViewById<TextView>(ResourceIds.SampleMainMenuLblAbout).typeface = fileController.getZawgyiTypeface()
            findViewById<TextView>(ResourceIds.SampleMainMenuLblPromoText).typeface = fileController.getZawgyiTypeface()
            findViewById<TextView>(ResourceIds.SampleMainMenuLblProduct).typeface = fileController.getZawgyiTypeface()
            findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti).typeface = fileController.getZawgyiTypeface()
        }

        val homeCard = findViewById<RelativeLayout>(ResourceIds.SampleMainMenuRlProduct)
        homeCard.layoutParams.width = cardSize
        homeCard.layoutParams.height = cardSize
        homeCard.setOnClickListener { openHome(11) }

        val topupCard = findViewById<TextView>(ResourceIds.SampleMainMenuLblNews)
        topupCard.layoutParams.width = cardSize
        topupCard.layoutParams.height = cardSize
        topupCard.setOnClickListener { openHome(7) }

        val appsCard = findViewById<TextView>(ResourceIds.SampleMainMenuLblBranch)
        appsCard.layoutParams.width = cardSize
        appsCard.layoutParams.height = cardSize
        appsCard.setOnClickListener { openHome(9) }

        val offerCard = findViewById<TextView>(ResourceIds.SampleMainMenuLblAbout)
        offerCard.layoutParams.width = cardSize
        offerCard.layoutParams.height = cardSize
        offerCard.setOnClickListener { openHome(10) }

        findViewById<ImageView>(ResourceIds.SampleMainMenuImgPromo).layoutParams.width = cardSize
        findViewById<ImageView>(ResourceIds.SampleMainMenuImgPromo).layoutParams.height = cardSize

        val helpCard = findViewById<RelativeLayout>(ResourceIds.SampleMainMenuRlPromo)
        // Only the height is forced here; the width is left to the layout.
        helpCard.layoutParams.height = cardSize
        helpCard.setOnClickListener { openHome(8) }
        findViewById<ImageView>(ResourceIds.SampleMainMenuImgPromo).setOnClickListener { openHome(8) }

        findViewById<TextView>(ResourceIds.SampleMainMenuLblPromoText).setOnClickListener { v: View ->
            if (v.tag == null) return@setOnClickListener
            val selectedPosition = v.tag as Int
            val info = UTBAIntentInfo()
            // Both full lists are copied, and the entries of primaryArrays and nestedArrays match
            // by index because the task adds one sub-item entry per article.
            info.primaryArrays = arrayOfNulls(promoItems?.size ?: 0)
            promoItems!!.copyInto(info.primaryArrays)
            info.nestedArrays = arrayOfNulls(promoSubItems?.size ?: 0)
            promoSubItems!!.copyInto(info.nestedArrays)
            val intent = Intent(this, ListItemDetail::class.java)
            intent.putExtra(resources.getString(R.string.intentExtraUTBAInfo), info)
            intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), selectedPosition)
            intent.putExtra(resources.getString(R.string.intentExtraItemType), 1)
            startActivityForResult(intent, 1)
        }
    }

    private fun setupLogo() {
        // The logo is a square 30% of the screen width, e.g. 1080 * 30 / 100 = 324.
        val size = fileController.getScreenSize()[0] * 30 / 100
        findViewById<ImageView>(ResourceIds.SamplemainMenuImgLogo).layoutParams.width = size
        findViewById<ImageView>(ResourceIds.SamplemainMenuImgLogo).layoutParams.height = size
    }

    private fun openHome(type: Int) {
        val intent = Intent(this, Home::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraItemType), type)
        // onActivityResult ignores the request code, so returning from Home or ListItemDetail
        // refreshes the badge either way.
        startActivityForResult(intent, 2)
    }

    private fun showWaitDialog() {
        if (isFinishing) return
        // The dialog is created only on the first call and reused with show() after that.
        if (progressDialog == null) {
            val waitMsg = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            progressDialog = fileController.showWaitDialog(this, waitMsg, resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed), resources.getInteger(R.integer.waitScreenType))
        } else {
            progressDialog!!.show()
        }
    }

    private fun hideWaitDialog() {
        if (isFinishing) return
        // Relies on progressDialog having been assigned by showWaitDialog, which initScreen calls
        // before starting the task.
        if (progressDialog!!.isShowing) progressDialog!!.dismiss()
    }

    private fun updateBadge() {
        // The badge is shown only for positive counts; INVISIBLE keeps its space in the layout.
        if (pendingCount > 0) {
            // Larger badge for three-digit counts.
            if (pendingCount > 99) {
                // Counts over 99 get a square of three Padding_10 units, e.g. 3 * 20 = 60.
                val size = 3 * resources.getDimension(R.dimen.Padding_10).toInt()
                val badge = findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti)
                badge.layoutParams.width = size
                badge.layoutParams.height = size
                findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti).requestLayout()
            }
            findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti).text = FontIconCodec.shiftCharsUp(pendingCount.toString())
        } else {
            findViewById<TextView>(ResourceIds.SampleMainMenuLblPdNoti).visibility = View.INVISIBLE
        }
    }

    private fun updatePromoText() {
        val texts = promoTexts ?: return
        // Shows the entry at promoIndex and then advances; the bounds check happens in the timer
        // runnable, not here.
        findViewById<TextView>(ResourceIds.SampleMainMenuLblPromoText).text = FontIconCodec.shiftCharsUp(texts[promoIndex])
        findViewById<TextView>(ResourceIds.SampleMainMenuLblPromoText).tag = promoIndex
        promoIndex++
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Re-reads the pending count for every returning activity, whatever the request or result
        // code.
        pendingCount = fileController.getLocalDatabase().getPendingNotificationCount(resources.getString(R.string.companyID))
        updateBadge()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.sample_main_menu)
        initScreen()
    }

    override fun onDestroy() {
        // Stops the timer so its task no longer posts promo updates after the activity is
        // destroyed.
        if (timer != null) timer!!.cancel()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val handled: Boolean
        // Back is consumed and shows an exit confirmation instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fileController.showExitConfirmation(this)
            handled = true
        } else {
            handled = super.onKeyDown(keyCode, event)
        }
        return handled
    }

    // Runs first with firstOrderType, which then starts a second pass with secondOrderType.
    private inner class LoadPromosTask : AsyncTask<Int, Message, Message>() {
        // Filled off the main thread and handed to the activity fields in onPostExecute.
        private var loadedItems: Vector<Array<String?>?>? = null
        private var loadedSubItems: Vector<Array<Array<String?>?>?>? = null
        private var loadedTexts: Vector<String?>? = null

        override fun doInBackground(vararg params: Int?): Message {
            val companyId = resources.getString(R.string.companyID)
            val result = Message()
            // The order type is echoed in what so onPostExecute can tell the passes apart.
            result.what = params[0]!!
            // Any value other than firstOrderType runs a full sync; the first pass only seeds
            // default tables. Both then read articles the same way.
            if (params[0] != firstOrderType) {
                fileController.getDataHelper().syncAll(companyId)
            } else {
                fileController.seedDefaultTables()
            }
            // Load promotion articles (orderType = articlePromotionOrderType).
            loadedItems = fileController.getLocalDatabase().getPromotionArticles(companyId, resources.getInteger(R.integer.articlePromotionOrderType))
            if (loadedItems != null) {
                loadedSubItems = Vector()
                loadedTexts = Vector()
                var promoText = ""
                for (item in loadedItems!!) {
                    // loadedSubItems and loadedTexts get exactly one entry per article, null
                    // included, so their positions match loadedItems.
                    if (item == null) { loadedSubItems!!.add(null); loadedTexts!!.add(null); continue }
                    // promoText is only replaced when column 3 is non-empty, so a header carries
                    // over to later articles. Example: article A has "Sale" and B has an empty
                    // column 3, so B's text also starts with "Sale\n".
                    if (!item[3].isNullOrEmpty()) promoText = item[3] + "\n"
                    // Column 0 is used as the key for the article's detail rows.
                    val subItems = fileController.getLocalDatabase().getArticleDetailRows(item[0]!!)
                    loadedSubItems!!.add(subItems)
                    var found = false
                    if (subItems != null) {
                        // The first sub-item with non-blank text in column 2 becomes the display text.
                        for (subItem in subItems) {
                            if (subItem != null && subItem[2] != null && !subItem[2]!!.trim().isEmpty()) { loadedTexts!!.add(promoText + subItem[2]); found = true; break }
                        }
                    }
                    if (!found) loadedTexts!!.add(null)
                }
            } else { loadedSubItems = null; loadedTexts = null }
            // Set here and shown through updateBadge in onPostExecute.
            pendingCount = fileController.getLocalDatabase().getPendingNotificationCount(companyId)
            return result
        }

        override fun onPostExecute(result: Message) {
            super.onPostExecute(result)
            hideWaitDialog()
            // Stops the running rotation before the lists are swapped, so an empty result leaves
            // no timer running.
            timer?.cancel()
            promoItems = loadedItems
            promoSubItems = loadedSubItems
            promoTexts = loadedTexts
            // The second pass carries secondOrderType, so the chain stops after it. It is started
            // before the empty check, so the sync runs even when no promo texts were found.
            if (result.what == firstOrderType) LoadPromosTask().execute(secondOrderType)
            // Returning here also skips updateBadge, so the badge then changes only through
            // onActivityResult.
            if (promoTexts.isNullOrEmpty()) return
            // Rotates the promo text every refreshIntervalMs.
            timer?.cancel()
            // The Timer thread cannot touch views, so each tick only posts work to handler.
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // The wrap also covers a new list that is shorter than the old one. Example:
                    // size 3 and promoIndex 3 reset to 0 before the text is shown.
                    handler.post { if (promoIndex >= promoTexts!!.size) promoIndex = 0; updatePromoText() }
                }
            }, 0L, refreshIntervalMs)
            updateBadge()
        }
    }
}
