package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.anycall.R

import java.util.Calendar

/**
 * The listener arrives only through the constructor, which the fragment lint check flags; this
 * suppresses that warning.
 */
@SuppressLint("ValidFragment")
class OrderFormFragment(onFragmentItemClick: OnItemEventListener)
    : Fragment(), DataSource, ItemEventListener {

    /**
     * Lateinit, so it must be assigned before setupDialogs runs, or the typeface reads throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mdFileController: AppHelper
    private var orderAdapter: SelectableAdapter? = null

    private var progressDialog: Dialog? = null
    private var otpDialog: Dialog? = null
    private lateinit var buyerFrmDialog: Dialog
    private lateinit var dobDialog: Dialog
    private var orderEditDialog: Dialog? = null
    private var confirmDialog: Dialog? = null
    private var confirmDialog2: Dialog? = null
    private var checkedIcon: Drawable? = null
    private lateinit var roundedWhite: Drawable

    private var orderRows: Array<Array<String?>>? = null
    private var selectedRow: Array<String?>? = null
    private var selectedIndex: Int = 0
    private var dobYear: Int = 0
    private var dobMonth: Int = 0
    private var dobDay: Int = 0
    private var retryCount: Int = 0
    private var screenWidth: Int = 0
    private var errorText: String = ""
    private var companyId: String = ""
    private var addressText: String = ""
    private var nameText: String = ""
    private var phoneText: String = ""
    private var dialogWidth: Int = 0
    private var errorMessage: String? = null
    /**
     * Kept for navigation callbacks; it is fixed for the fragment's lifetime.
     */
    private val navigator: OnItemEventListener = onFragmentItemClick

    private val MSG_START = 1
    private val MSG_PROGRESS = 2
    private val MSG_LOADING = 3
    private val MSG_SUCCESS = 4
    private val MSG_FAILURE = 5
    private val MSG_DONE = 6
    private var dataLoaded: Boolean = false
    private var boldItems: Boolean = false

    /**
     * Builds the buyer form and date-of-birth dialogs. Needs an attached activity, since
     * requireActivity throws otherwise, plus a set roundedWhite and mdFileController.
     */
    private fun setupDialogs() {
        val padding = resources.getDimension(R.dimen.Padding_10).toInt()
        var v: View
        var lblCalendarTitle: TextView
        var lblCalendarOK: TextView
        var lblCalendarCancel: TextView
        var calendarLlBottom: LinearLayout
        var bottomParams: RelativeLayout.LayoutParams
        var dobRlMain: RelativeLayout
        // Buyer Form Dialog and Calendar Dialog
        buyerFrmDialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        // requestFeature has to come before setContentView, or Android throws because content was
        // already added.
        buyerFrmDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        buyerFrmDialog.window!!.setGravity(Gravity.CENTER)
        buyerFrmDialog.setContentView(R.layout.buyer_form_v2)
        // Width comes from dialogWidth as it stands when this runs, so it must be computed first.
        buyerFrmDialog.window!!.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        val buyerConstL = buyerFrmDialog.findViewById<ConstraintLayout>(R.id.BuyerForm2ConstlMain)
        buyerConstL.background = roundedWhite
        dobDialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        // Same ordering rule as the buyer dialog: feature request before content.
        dobDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dobDialog.window!!.setGravity(Gravity.CENTER)
        dobDialog.setContentView(R.layout.calendar_dialog)
        dobDialog.window!!.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        // Phone Verification And Expiry View
        v = buyerFrmDialog.findViewById(R.id.BuyerForm2PhV)
        v.findViewById<TextView>(R.id.ProfilePhLblTitle).visibility = View.GONE
        dobRlMain = dobDialog.findViewById(R.id.CalendarDialogRlMain)
        dobRlMain.background = roundedWhite
        // Buyer Form - EditTexts
        val txtName = buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2TxtName)
        val lblPhPrefix = v.findViewById<TextView>(R.id.ProfilePhLblPrefix)
        val txtPhone = v.findViewById<EditText>(R.id.ProfilePhTxt)
        val txtAddress = buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2Txtaddress)
        // Buyer Form - Labels
        val lblDOBValue = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue)
        val lblSubmit = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblSubmit)
        lblCalendarTitle = dobDialog.findViewById(R.id.CalendarDialogLblTitle)
        lblCalendarOK = dobDialog.findViewById(R.id.CalendarDialogLblOK)
        lblCalendarCancel = dobDialog.findViewById(R.id.CalendarDialogLblCancel)
        calendarLlBottom = dobDialog.findViewById(R.id.CalendarDialogLlBottom)
        // These casts rely on the parent layouts in the XML; changing a parent type makes them
        // throw ClassCastException.
        bottomParams = calendarLlBottom.layoutParams as RelativeLayout.LayoutParams
        bottomParams.leftMargin = 0
        bottomParams.topMargin = 0
        bottomParams.rightMargin = 0
        bottomParams.bottomMargin = 0
        // Right padding is halved because the buttons already add a right margin of padding.
        calendarLlBottom.setPadding(padding, padding, padding / 2, padding)
        (lblCalendarCancel.layoutParams as LinearLayout.LayoutParams).rightMargin = padding
        (lblCalendarOK.layoutParams as LinearLayout.LayoutParams).rightMargin = padding
        lblCalendarTitle.visibility = View.VISIBLE
        // bottomParams is reused here for the title, not the bottom bar.
        bottomParams = lblCalendarTitle.layoutParams as RelativeLayout.LayoutParams
        bottomParams.leftMargin = padding
        bottomParams.topMargin = padding
        bottomParams.rightMargin = padding
        bottomParams.bottomMargin = padding
        // Phone Verification - Labels
        val lblPhVerified = v.findViewById<TextView>(R.id.ProfilePhLblVerified)
        lblPhVerified.typeface = mdFileController.zawgyiTypeface
        // Below Sdk 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblName).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblNameStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblPhone).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblPhStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOB).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblAddress).typeface = mdFileController.zawgyiTypeface
            lblSubmit.typeface = mdFileController.zawgyiTypeface
            lblPhPrefix.typeface = mdFileController.zawgyiTypeface
            txtPhone.typeface = mdFileController.zawgyiTypeface
            lblDOBValue.typeface = mdFileController.zawgyiTypeface
            lblCalendarTitle.typeface = mdFileController.zawgyiTypeface
            lblCalendarOK.typeface = mdFileController.zawgyiTypeface
            lblCalendarCancel.typeface = mdFileController.zawgyiTypeface
        }
        val drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.white_rounded_corner_dropshadow)!!
        lblCalendarTitle.text = FontIconCodec.shiftCharsUp("Date of Birth")
        lblCalendarTitle.background = drawable
        lblCalendarOK.background = drawable
        lblCalendarCancel.background = drawable
        // EditTexts
        txtName.typeface = null
        lblPhPrefix.textSize = 20f
        txtPhone.textSize = 20f
        txtAddress.typeface = null

        // Only name and phone get watchers; address changes are not tracked.
        addTextWatcher(txtName)
        addTextWatcher(txtPhone)

        // Set onClickListeners
        lblDOBValue.setOnClickListener { dobDialog.show() }
        lblCalendarCancel.setOnClickListener { dobDialog.dismiss() }
        lblCalendarOK.setOnClickListener {
            // dobMonth is zero-based, as Calendar expects: 0 is January and 11 is December.
            val calendar = Calendar.getInstance()
            calendar.set(dobYear, dobMonth, dobDay)
            // Only the hour is pinned to 10; minute and second keep the current time. Only the
            // yyyy-MM-dd part is shown.
            calendar.set(Calendar.HOUR_OF_DAY, 10)
            lblDOBValue.text = FontIconCodec.shiftCharsUp(mdFileController.formatDate("yyyy-MM-dd", calendar.timeInMillis, false))
            dobDialog.dismiss()
        }
    }

    private fun loadDataDelayed() {
        // A zero delay still defers the work to a later main-loop pass, after the current call
        // returns. The three steps then run in order on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                run {
                    restartOtpTimer()
                    setCustomerRecord(mdFileController.getLocalDatabase().loadCustomerRecord())
                    reloadBasket()
                }
            }
        }, 0)
    }
}
