/*
 * Builds the update-prompt or expiry-notice screen for the running build variant and returns it as
 * one view tree. buildView compares the variant string with string resources and hands the mode to
 * one variant-specific builder, falling back to buildExpireUpdateView. Most builders inflate a
 * layout, make a label view with buildLabelView and put it into a bottom holder sized with
 * getBottomBarHeight. In mode 2 they hide the button holder and show getExpiredText parsed as HTML
 * with linkified text; otherwise getUpdateText is shown. All builders read the same screenSize
 * array and the helper's typeface, scaling and size methods.
 */
package com.sm3.utba.setting

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.anycall.R
import kotlin.math.sqrt

/**
 * Holds no state beyond the constructor arguments and a cached screen size, so each build call
 * inflates a fresh view tree.
 */
class SettingViewBuilder(private val activity: Activity,
                         private val mdFileController: AppHelper,
                         private val buildVariant: String)
{
    /**
     * Read once at construction; index 0 is used as the width and index 1 as the height
     * throughout, so a rotation after construction is not reflected.
     */
    private val screenSize = mdFileController.getScreenSize()
    /**
     * Returns a full-size RelativeLayout with the label text filling the space above the inflated
     * update/exit button row, which is pinned to the bottom.
     */
    private fun buildLabelView(label:String):View
    {
        val lblView = RelativeLayout(activity)
            val llLabel = RelativeLayout(activity)

            // Callers look up this button row by id_custom_view and the text view by
            // id_custom_text_view to hide the buttons or replace the text, so both ids must stay
            // as set below.
            val lrView = activity.layoutInflater.inflate(R.layout.lr_button_holder, null)
            val lblUpdate = lrView.findViewById<TextView>(R.id.LRBtnLblUpdate)
            val lblExit = lrView.findViewById<TextView>(R.id.LRBtnLblExit)

        lblView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)

            lrView.id = R.id.id_custom_view

            val lblText = TextView(activity)
            val padding = activity.resources.getDimension(R.dimen.Padding_10).toInt()
            lblText.id = R.id.id_custom_text_view
            lblText.setTextAppearance(activity, R.style.TextStyleBlack20)
            lblText.gravity = Gravity.CENTER
            lblText.setPadding(padding,padding,padding,padding)
            lblText.typeface = mdFileController.getZawgyiTypeface()

            // Below API 26 the label and both button texts are given the helper's typeface
            // explicitly; from API 26 on they keep whatever their style or layout supplies.
            if(Build.VERSION.SDK_INT < 26)
            {
                lblUpdate.typeface = mdFileController.getZawgyiTypeface()
                lblExit.typeface = mdFileController.getZawgyiTypeface()
            }

            lblText.text = label
            // Button captions come from string resources passed through
            // FontIconCodec.shiftCharsUp, the same step applied to every displayed string in this
            // class.
            lblUpdate.text = FontIconCodec.shiftCharsUp(activity.resources.getString(R.string.btnUpgradeText))
            lblExit.text = FontIconCodec.shiftCharsUp(activity.resources.getString(R.string.btnExitText))


            val txtParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            txtParams.addRule(RelativeLayout.CENTER_VERTICAL)
            txtParams.leftMargin = padding
            txtParams.rightMargin = padding

            val llLabelParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
            // Keeps the text container above the button row, which resolves through the id
            // assigned to lrView; the row itself is added last with ALIGN_PARENT_BOTTOM.
            llLabelParams.addRule(RelativeLayout.ABOVE,R.id.id_custom_view)
            llLabel.layoutParams = llLabelParams

            llLabel.addView(lblText,txtParams)
            lblView.addView(llLabel)

            val lrParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            lrParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lblView.addView(lrView,lrParams)

            return lblView
    }

    /**
     * Gives 40 percent of the screen height; for a height of 1920 that is (1920*0.4).toInt() = 768
     * pixels.
     */
    private fun getBottomBarHeight():Int
    {
        return (screenSize[1]*0.4).toInt()
    }

    /**
     * Lays out the diamond menu via layoutDBakeryViews and hides its four captions; only modes 1
     * and 2 add the label overlay, any other mode returns the bare layout.
     */
    private fun buildDBakeryView(mode:Int):View
    {
        val v = activity.layoutInflater.inflate(R.layout.dbakery_main, null)

        layoutDBakeryViews(v,screenSize)


        v.findViewById<TextView>(R.id.DBakeryMainLblOptions).visibility = View.INVISIBLE
        v.findViewById<TextView>(R.id.DBakeryMainLblLogo).visibility = View.INVISIBLE
        v.findViewById<TextView>(R.id.DBakeryMainLblCakes).visibility = View.INVISIBLE
        v.findViewById<TextView>(R.id.DBakeryMainLblDrinks).visibility = View.INVISIBLE

        if(mode == 1 || mode == 2)
        {
            val rlReplaceV = v.findViewById<RelativeLayout>(R.id.DBakeryMainRlReplaceV)
            rlReplaceV.visibility = View.VISIBLE
            // The replacement holder is cleared and resized to full width by the bottom-bar height
            // before the label is added, so nothing from the inflated layout remains in it.
            rlReplaceV.removeAllViews()
            rlReplaceV.layoutParams.width = screenSize[0]
            rlReplaceV.layoutParams.height = getBottomBarHeight()
            val rlParams = rlReplaceV.layoutParams as RelativeLayout.LayoutParams
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            // Mode 2 starts with an empty label because the expiry HTML replaces the text a few
            // lines further down.
            val label = if(mode == 2) "" else getUpdateText()
            val customLbl = buildLabelView(label)

            rlReplaceV.addView(customLbl)
            customLbl.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_white_80Trans))

            val customLblText = customLbl.findViewById<TextView>(R.id.id_custom_text_view)

            if (mode == 2) {
                val lrButtonHolder = customLbl.findViewById<View>(R.id.id_custom_view)
                lrButtonHolder.visibility = View.GONE
                val expText = getExpiredText()
                // From API 24 the flag form of Html.fromHtml is used so CSS color values in the
                // text are applied; older versions use the single-argument form.
                val text = if(Build.VERSION.SDK_INT >= 24)
                    Html.fromHtml(expText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                else
                    Html.fromHtml(expText)

                customLblText.text = text

                // Linkify scans the already styled text for web, email and similar patterns and
                // turns them into clickable spans, colored with color_links below.
                Linkify.addLinks(customLblText, Linkify.ALL)

                customLblText.setLinkTextColor(ContextCompat.getColor(activity,R.color.color_links))
            }
        }
        return v
    }
    /**
     * Fallback builder for variants not matched in buildView; it uses the text and button views
     * already present in activity_expire_update instead of buildLabelView.
     */
    private fun buildExpireUpdateView(mode:Int):View
    {
        val v = activity.layoutInflater.inflate(R.layout.activity_expire_update, null)
        val lrview = v.findViewById<View>(R.id.SettingBtnView)
        val lblText = v.findViewById<TextView>(R.id.SettingLblText)

        if(Build.VERSION.SDK_INT < 26)
        {
            lblText.typeface = mdFileController.getZawgyiTypeface()
            lrview.findViewById<TextView>(R.id.LRBtnLblUpdate).typeface = mdFileController.getZawgyiTypeface()
            lrview.findViewById<TextView>(R.id.LRBtnLblExit).typeface = mdFileController.getZawgyiTypeface()
        }

        // Mode 2 hides the whole button view; every other mode, not only 1, shows the update text
        // and sets both button captions.
        if(mode == 2)
        {
            lrview.visibility = View.GONE
            val expText = getExpiredText()
            val text = if(Build.VERSION.SDK_INT >= 24)
                        Html.fromHtml(expText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        else
            Html.fromHtml(expText)

            lblText.text = text

            Linkify.addLinks(lblText, Linkify.ALL)

            lblText.setLinkTextColor(ContextCompat.getColor(activity,R.color.color_links))
        }
        else
        {
            lblText.text = getUpdateText()
            lrview.findViewById<TextView>(R.id.LRBtnLblUpdate).text = FontIconCodec.shiftCharsUp(activity.resources.getString(R.string.btnUpgradeText))
            lrview.findViewById<TextView>(R.id.LRBtnLblExit).text = FontIconCodec.shiftCharsUp(activity.resources.getString(R.string.btnExitText))
        }

        // Applies only when the variant equals the anycall variant string; for any other fallback
        // variant the layout's own background stays.
        if(buildVariant == activity.resources.getString(R.string.utbaAnycallBuildVariant))
        {
            v.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_white))
            v.background = null
        }

        return v
    }

    /**
     * Uses the helper's setting labels unless they are null, empty or the text "null" in any
     * letter case; in those cases the default_expired_text resource is used, and either result
     * goes through shiftCharsUp.
     */
    private fun getExpiredText():String
    {
        var exText = mdFileController.getSettingLabels()
        exText = if(exText != null && !exText.isEmpty() && !exText.equals("null",true))
            exText
        else
            activity.resources.getString(R.string.default_expired_text)

        exText = FontIconCodec.shiftCharsUp(exText)

        return exText
    }

    /**
     * Reuses the bakery layout but hides the diagonal holder, shows a cropped full-size background
     * with a scaled logo on top, and places the label holder below the logo.
     */
    private fun buildMHMobileView(mode:Int):View
    {
        val v = activity.layoutInflater.inflate(R.layout.dbakery_main, null)

        v.findViewById<RelativeLayout>(R.id.DBakeryMainRlDiagonalHoler).visibility = View.GONE

        val imgTop = v.findViewById<ImageView>(R.id.DBakeryMainImgBgTop)
        val imgBtm = v.findViewById<ImageView>(R.id.DBakeryMainImgBgBtm)

        imgTop.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
        imgTop.adjustViewBounds = true
        imgTop.scaleType = ImageView.ScaleType.CENTER_CROP
        imgTop.setImageResource(R.drawable.ic_main_bg)

        val bitmap = BitmapFactory.decodeResource(activity.resources,R.drawable.ic_main_logo)
        imgBtm.setImageBitmap(bitmap)
        imgBtm.adjustViewBounds = true
        imgBtm.scaleType = ImageView.ScaleType.CENTER_CROP
        // The logo is sized from the helper's layout-size result for 5 and the bitmap's own
        // dimensions; sizes[0] and sizes[1] become its width and height.
        val athSize = mdFileController.calculateLayoutSize(5)
        val sizes = mdFileController.calculateScaledSize(bitmap,athSize,true)
        imgBtm.layoutParams = RelativeLayout.LayoutParams(sizes[0],sizes[1])

        val rlParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
        rlParams.addRule(RelativeLayout.BELOW,R.id.DBakeryMainImgBgBtm)

        val rlReplaceV = v.findViewById<RelativeLayout>(R.id.DBakeryMainRlReplaceV)
        rlReplaceV.layoutParams = rlParams
        rlReplaceV.setBackgroundColor(Color.TRANSPARENT)
        rlReplaceV.visibility = View.VISIBLE

        var customLbl:View?= null
        // Only modes 1 and 2 produce a label; for any other mode customLbl stays null and the view
        // is returned with an empty transparent holder.
        when(mode)
        {
            1 -> {
                val label = getUpdateText()
                customLbl = buildLabelView(label)
            }
            2 -> {
                val label = ""
                customLbl = buildLabelView(label)
            }
        }


        if(customLbl != null)
        {
            rlReplaceV.addView(customLbl)
            customLbl.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_white_80Trans))

            val customLblText = customLbl.findViewById<TextView>(R.id.id_custom_text_view)

            if (mode == 2) {
                val lrButtonHolder = customLbl.findViewById<View>(R.id.id_custom_view)
                lrButtonHolder.visibility = View.GONE
                val expText = getExpiredText()
                val text = if (Build.VERSION.SDK_INT >= 24)
                    Html.fromHtml(expText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                else
                    Html.fromHtml(expText)

                customLblText.text = text

                Linkify.addLinks(customLblText, Linkify.ALL)

                customLblText.setLinkTextColor(ContextCompat.getColor(activity, R.color.color_links))
            }
        }
        return v
    }


    /**
     * Replaces all controls in the main menu's control row with the label view at bottom-bar
     * height and sizes the logo square.
     */
    private fun buildSampleMainMenuView(mode:Int):View
    {
        val v = activity.layoutInflater.inflate(R.layout.sample_main_menu, null)

        val llCtrlMain = v.findViewById<LinearLayout>(R.id.SampleMainMenuLlCtrlMain)

        // Any mode other than 2 is treated as the update prompt, so the buttons stay visible.
        val customLbl = buildLabelView(if(mode ==2) "" else getUpdateText())
        val customLblText = customLbl.findViewById<TextView>(R.id.id_custom_text_view)
        val llParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getBottomBarHeight())

        if(mode == 2)
        {
            val lrButtonHolder = customLbl.findViewById<View>(R.id.id_custom_view)
            lrButtonHolder.visibility = View.GONE
            val expText = getExpiredText()
            val text = if(Build.VERSION.SDK_INT >= 24)
                Html.fromHtml(expText,Html.FROM_HTML_OPTION_USE_CSS_COLORS)
            else
                Html.fromHtml(expText)

            customLblText.text = text

            Linkify.addLinks(customLblText, Linkify.ALL)

            customLblText.setLinkTextColor(ContextCompat.getColor(activity,R.color.color_links))
        }


        // Padding is cleared so the label fills the row's whole width and the bottom-bar height
        // given in llParams.
        llCtrlMain.removeAllViews()
        llCtrlMain.setPadding(0,0,0,0)
        llCtrlMain.addView(customLbl,llParams)

        // The logo is a square of 30 percent of the screen width, using integer math; for a width
        // of 1080 that is 1080*30/100 = 324 pixels.
        val logoLength = screenSize[0]*30/100

        val imgLogo = v.findViewById<ImageView>(R.id.SamplemainMenuImgLogo)

        imgLogo.layoutParams.width = logoLength
        imgLogo.layoutParams.height = logoLength

        return v
    }

    /**
     * Needs UpdateAppLabels to hold at least two entries, otherwise indexing throws; the first two
     * are joined with a newline and shifted together as one string.
     */
    private fun getUpdateText():String
    {
        val lblString = activity.resources.getStringArray(R.array.UpdateAppLabels)

        return FontIconCodec.shiftCharsUp(lblString[0] + "\n" + lblString[1])
    }

    /**
     * Puts the label view into the bottom row at bottom-bar height; in update mode the text itself
     * gets the yictf button background, in mode 2 it shows the linked expiry text.
     */
    private fun buildYictfMainMenuView(mode:Int):View
    {
        val v = activity.layoutInflater.inflate(R.layout.yictf_main_menu, null)

        val llBtm = v.findViewById<LinearLayout>(R.id.YICTFMainLlBtm)

        val customLbl = buildLabelView(if(mode == 2) "" else getUpdateText())
        val customLblText = customLbl.findViewById<TextView>(R.id.id_custom_text_view)
        val llParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getBottomBarHeight())

        customLbl.setBackgroundColor(ContextCompat.getColor(activity,R.color.color_white_80Trans))

        if(mode == 2)
        {
            val lrButtonHolder = customLbl.findViewById<View>(R.id.id_custom_view)
            lrButtonHolder.visibility = View.GONE
            val expText = getExpiredText()
            val text = if(Build.VERSION.SDK_INT >= 24)
                    Html.fromHtml(expText,Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                else
                    Html.fromHtml(expText)
            customLblText.text = text

            Linkify.addLinks(customLblText, Linkify.ALL)

            customLblText.setLinkTextColor(ContextCompat.getColor(activity,R.color.color_links))
        }
        else
        {
            customLblText.setBackgroundResource(R.drawable.yictf_btn_bg)
        }


        llBtm.removeAllViews()
        llBtm.addView(customLbl,llParams)
        return v
    }

    /**
     * Sizes the bakery menu from the screen size: five square cells sized from the width, an item
     * holder and two background images whose offsets split the usable height.
     */
    private fun layoutDBakeryViews(pView:View, sizes:IntArray)
    {
        // Usable height excludes the status bar; for a height of 1920 and a status bar of 60 this
        // is 1860.
        val actualHeight = sizes[1] - mdFileController.getStatusBarHeight(activity)
        // The width is divided as an integer before scaling by the square root of two; for 1080
        // that is 270*1.41421 = 381.8, truncated to 381, and the main layout becomes 5*381 = 1905
        // wide.
        val baseLength = ((sizes[0]/4)*sqrt(2.0)).toInt()
        val logicLength = baseLength*5

        val rlMain = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlMain)
        rlMain.layoutParams = ViewGroup.LayoutParams(logicLength, actualHeight)

        val rlOptions = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlOptions)
        rlOptions.layoutParams.width = baseLength
        rlOptions.layoutParams.height = baseLength

        val rlLogo = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlLogo)
        rlLogo.layoutParams.width = baseLength
        rlLogo.layoutParams.height = baseLength

        val rlCakes = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlCakes)
        rlCakes.layoutParams.width = baseLength
        rlCakes.layoutParams.height = baseLength

        val rlDrinks = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlDrinks)
        rlDrinks.layoutParams.width = baseLength
        rlDrinks.layoutParams.height = baseLength

        val rlExtra = pView.findViewById<RelativeLayout>(R.id.DBakeryMainRlExtra)
        rlExtra.layoutParams.width = baseLength
        rlExtra.layoutParams.height = baseLength

        // With actualHeight 1860, width 1080 and scaled density 3.0: topHeight = 930, holderHeight
        // = 810, margin = 9, so the item holder's top margin is 930-810+9 = 129.
        val topHeight = (actualHeight * 0.5)
        val ratio = 0.25
        val margin = 3*mdFileController.getScaledDensity()
        val holderHeight = sizes[0]*(1-ratio)
        val llItemHolder = pView.findViewById<LinearLayout>(R.id.DBakeryMainLlItemholder)
        val llParams = llItemHolder.layoutParams as RelativeLayout.LayoutParams
        val topMargin = (topHeight-holderHeight+margin).toInt()
        llParams.topMargin = topMargin

        // The split line between the two backgrounds sits at topHeight minus a quarter of the
        // width, 930-270 = 660 in the example above; the top image uses it as bottom margin and
        // the lower image as top margin.
        val bgHeight = (topHeight - (sizes[0]*ratio)).toInt()

        val bg = BitmapFactory.decodeResource(activity.resources,R.drawable.ic_main_bg)
        val topBg = pView.findViewById<ImageView>(R.id.DBakeryMainImgBgTop)
        topBg.adjustViewBounds = true
        topBg.layoutParams.width = sizes[0]
        topBg.scaleType = ImageView.ScaleType.MATRIX
        val topBgMatrix = topBg.matrix
        // MATRIX scaling with an equal factor on both axes makes the image exactly the screen
        // width while keeping its aspect ratio; a 720-pixel-wide bitmap on a 1080-pixel screen
        // gets a scale of 1.5.
        var scale = sizes[0].toFloat()/bg.width
        topBgMatrix.setScale(scale,scale)
        topBg.imageMatrix = topBgMatrix
        val topBGParams = topBg.layoutParams as RelativeLayout.LayoutParams
        topBGParams.bottomMargin = bgHeight


        val buttonBg = pView.findViewById<ImageView>(R.id.DBakeryMainImgBgBtm)
        buttonBg.adjustViewBounds = true
        buttonBg.layoutParams.width = sizes[0]
        val buttonIcon = BitmapFactory.decodeResource(activity.resources,R.drawable.ic_main_btn_icon)
        buttonBg.scaleType = ImageView.ScaleType.MATRIX
        val btnMatrix = buttonBg.matrix
        // The lower image gets the same width-fitting scale, computed from the button icon
        // bitmap's width.
        scale = sizes[0].toFloat()/buttonIcon.width
        btnMatrix.setScale(scale,scale)
        buttonBg.imageMatrix = btnMatrix
        val btnParams = buttonBg.layoutParams as RelativeLayout.LayoutParams
        btnParams.topMargin = bgHeight
    }

    // Mode 1 shows the update prompt with its buttons, mode 2 the expiry notice without buttons.
    fun buildView(mode:Int):View
    {
        // Variants are tried in order against their string resources and the first match wins; any
        // unmatched value, including an unknown one, gets the generic expire/update layout.
        return if(buildVariant == activity.resources.getString(R.string.utbaDBakeryBuildVariant))
            buildDBakeryView(mode)
        else if(buildVariant == activity.resources.getString(R.string.utbaYICTFBuildVariant))
            buildYictfMainMenuView(mode)
        else if(buildVariant == activity.resources.getString(R.string.utbaSampleBuildVariant))
            buildSampleMainMenuView(mode)
        else if(buildVariant == activity.resources.getString(R.string.utbaMHMobileBuildVariant))
            buildMHMobileView(mode)
        else
        buildExpireUpdateView(mode)
    }
}
