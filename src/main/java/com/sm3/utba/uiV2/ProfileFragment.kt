/*
 * Shows and edits the stored customer's profile (name, phone, address, birth date) and runs phone
 * verification by OTP through a chain of dialogs. In the normal build, onStart reads the customer
 * row and loadProfile fills the fields. The Edit/Update label then switches between enterEditMode
 * and saveProfile, which writes the local customer table. Tapping Verify calls verifyPhoneNumber,
 * which picks a dialog from the OTP status kept by the helper; each dialog's button carries an
 * integer tag that handleOtpAction dispatches on. The task objects started on threads report back
 * through the CustomerTaskHost overrides, and each step dismisses and replaces the shared
 * otpDialog field. In eco mode only the name is shown and saved.
 */
package com.sm3.utba.uiV2

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.view.anycall.AnycallMain
import com.sm3.utba.view.anycall.CreateCustomerTask
import com.sm3.utba.view.anycall.CustomerTaskHost
import com.sm3.utba.view.anycall.RequestOtpTask
import com.sm3.utba.view.anycall.UpdateCustomerInfoTask
import com.sm3.utba.view.anycall.VerifyOtpTask
import app.helper.AppHelper
import app.font.FontIconCodec
import remote.api.model.ApiResponse
import java.util.Calendar

/**
 * Implements CustomerTaskHost so that CreateCustomerTask, RequestOtpTask, UpdateCustomerInfoTask
 * and VerifyOtpTask can call back into it with results and errors.
 */
class ProfileFragment : Fragment(), CustomerTaskHost {
    /**
     * Each view property looks its widget up again through requireView() on every read. It works
     * only while the fragment has a view, from the end of onCreateView until onDestroyView; a read
     * outside that window throws IllegalStateException.
     */
    private val ProfileTxtName: EditText get() = requireView().findViewById(R.id.ProfileTxtName)
    private val ProfilePhTxt: EditText get() = requireView().findViewById(R.id.ProfilePhTxt)
    private val ProfileTxtAddress: EditText get() = requireView().findViewById(R.id.ProfileTxtAddress)
    private val ProfileLblBD: TextView get() = requireView().findViewById(R.id.ProfileLblBD)
    private val ProfileLblUpdate: TextView get() = requireView().findViewById(R.id.ProfileLblUpdate)
    private val ProfileLblVerify: TextView get() = requireView().findViewById(R.id.ProfileLblVerify)
    private val ProfilePhLblVerified: TextView get() = requireView().findViewById(R.id.ProfilePhLblVerified)
    private val ProfileLlBDHolder: LinearLayout get() = requireView().findViewById(R.id.ProfileLlBDHolder)
    /**
     * Helper returned by MDApplication.getDatabaseFor. It gives access to the local database, OTP
     * counters and status, formatting and dialog builders. It is set in onCreate, so touching it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mdFileController: AppHelper
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Created on the first showProgressDialog call; hideProgressDialog checks isInitialized before
     * using it, so hiding before any show does nothing.
     */
    private lateinit var pDialog: Dialog
    /**
     * The OTP dialog most recently assigned. Each step dismisses it and stores the next dialog
     * here, and verifyOTP hands the current one to VerifyOtpTask.
     */
    private lateinit var otpDialog: Dialog
    /**
     * Read from the fragment arguments. Element 0 is sent as the company id in createCustomer,
     * updateCustomerInfo and verifyOTP, so those calls throw if no array was supplied.
     */
    private var company: Array<String>? = null
    /**
     * Customer row as getCustomer returns it. Index 0 is the row id, 1 the name, 2 the phone, 3
     * the birth date and 4 the address, matching how loadProfile and saveProfile read it. It is
     * null when no row exists.
     */
    private var customer: Array<String?>? = null
    /**
     * Working date for the birth-date picker. Month is zero-based as Calendar returns it, so March
     * is 2.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    /**
     * Width given to every dialog this fragment builds, set once in onCreate.
     */
    private var width = 0
    private var isEcoBuild = false
    private var noConnMessage = ""
    /**
     * Password sent with the create and update requests. When empty it is filled from
     * randomString(20, 20); when the phone matches the saved customer, it is replaced with the
     * stored password.
     */
    override var password: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mdFileController = MDApplication.getDatabaseFor(requireActivity())
        inputMethodManager = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Eco mode is on when the eco variant string resource equals a fixed literal. It hides
        // phone, address and orders, and the save click then goes to saveName.
        isEcoBuild = "Anycall" == resources.getString(R.string.utbaEcoBuildVariant)
        noConnMessage = resources.getString(R.string.noConnectionText)
        // The dialog width comes from contentWidth when the host is AnycallMain. Otherwise it is
        // the first element of getScreenSize().
        width =
            if (requireActivity() is AnycallMain) (requireActivity() as AnycallMain).contentWidth else
                mdFileController.getScreenSize()[0]
        // The argument key is itself a string resource; with no arguments, company stays null.
        if (arguments != null) company =
            requireArguments().getStringArray(
                getResources().getString(R.string.intentExtraCompanyInfo)
            )
    } //onCreate()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        // The layout is wired through the inflated view passed in, because the requireView-based
        // properties cannot resolve until this method has returned.
        val view = inflater.inflate(R.layout.profile, container, false)

        initUiVariables(view)

        // When the variant resource matches the literal, the title bar is removed from the layout.
        if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            val profileLlTitle = view.findViewById<LinearLayout>(R.id.ProfileLlTitle)
            profileLlTitle.visibility = View.GONE
        }

        val llBD = view.findViewById<LinearLayout>(R.id.ProfileLlBDHolder)

        // Tapping the birth-date row parses the current label as yyyy-MM-dd and opens the picker
        // at that time. If parsing yields 0, showDatePicker starts at today.
        llBD.setOnClickListener(
            View.OnClickListener {
                val oldBD = ProfileLblBD.text.toString().trim()
                showDatePicker(mdFileController.parseDateTime(oldBD, "yyyy-MM-dd", false))
            }
        )

        return view
    } //onCreateView()

    override fun onViewCreated(view: View, savedState: Bundle?) {
        // The view properties only resolve once the view exists, which is why this runs
        // here and not in onCreateView.
        hideKeyboard()
    }

    /**
     * Runs on every start. Coming back to the fragment reloads the stored row and writes it over
     * the fields, including edits that were never saved.
     */
    override fun onStart() {
        super.onStart()
        if (!isEcoBuild) {
            customer = mdFileController.getLocalDatabase().getCustomer()
            loadProfile()
        } else {
            // In eco mode only the saved user name is shown; a null name leaves the field as it
            // is.
            val version = mdFileController.getUserName(requireActivity())
            if (version != null) {
                ProfileTxtName.setText(version)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    } //onDestroyView()

    private fun initUiVariables(view: View) {
        val txtPh = view.findViewById<EditText>(R.id.ProfilePhTxt)
        val lblUpdate = view.findViewById<TextView>(R.id.ProfileLblUpdate)
        val lblVerify = view.findViewById<TextView>(R.id.ProfileLblVerify)
        val txtName = view.findViewById<EditText>(R.id.ProfileTxtName)
        val txtAddress = view.findViewById<EditText>(R.id.ProfileTxtAddress)

        val lblMyOrder = view.findViewById<TextView>(R.id.ProfileLblMyOrder)
        val lblInfo = view
            .findViewById<TextView>(R.id.ProfileLblAppInfo)
        val lblAboutIcon = view
            .findViewById<TextView>(R.id.ProfileLblAboutIcon)
        // Below API 26 the labels and the phone field get the typeface from getZawgyiTypeface.
        // Name and address are set to the default typeface on every API level.
        if (Build.VERSION.SDK_INT < 26) {
            view.findViewById<TextView>(R.id.ProfileLblTitle).setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfileLblNameTitle).setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfilePhLblTitle).setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfilePhLblVerified).setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfileLblBDTitle).setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfileLblBD).setTypeface(mdFileController.getZawgyiTypeface())
            txtPh.setTypeface(mdFileController.getZawgyiTypeface())
            view.findViewById<TextView>(R.id.ProfileLblAddressTitle).setTypeface(
                mdFileController.getZawgyiTypeface()
            )
            lblUpdate.setTypeface(mdFileController.getZawgyiTypeface())
            lblVerify.setTypeface(mdFileController.getZawgyiTypeface())
            lblInfo.setTypeface(mdFileController.getZawgyiTypeface())
            lblAboutIcon.setTypeface(mdFileController.getZawgyiTypeface())
        }
        txtName.typeface = null
        txtAddress.typeface = null
        txtName.addTextChangedListener(ProductOrderV2.BuyerTextWatcher(txtName))
        txtPh.addTextChangedListener(ProductOrderV2.BuyerTextWatcher(txtPh))
        // Losing focus on name or phone re-checks whether Verify should show. For address the
        // check runs when it gains focus instead.
        txtName.onFocusChangeListener = View.OnFocusChangeListener { _, isFocus: Boolean ->
            if (!isFocus) {
                lblVerify.visibility = if (isVerifyNeeded()) View.VISIBLE else View.GONE
            }
        }
        txtPh.onFocusChangeListener = View.OnFocusChangeListener { _, isFocus: Boolean ->
            if (!isFocus) {
                lblVerify.visibility = if (isVerifyNeeded()) View.VISIBLE else View.GONE
            }
        }
        txtAddress.onFocusChangeListener = View.OnFocusChangeListener { _, isFocus: Boolean ->
            if (isFocus) {
                lblVerify.visibility = if (isVerifyNeeded()) View.VISIBLE else View.GONE
            }
        }
        // All three fields start locked: they are not focusable and have input type 0, so nothing
        // can be typed until enterEditMode unlocks them.
        setEditTextMode(txtName, true, 0)
        setEditTextMode(txtPh, true, 0)
        setEditTextMode(txtAddress, true, 0)
        // The OTP flow starts only when isNetworkConnected() is true; otherwise the no-connection
        // message dialog appears.
        lblVerify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!mdFileController.isNetworkConnected()) {
                    showErrorMessage(noConnMessage)
                } else {
                    verifyPhoneNumber()
                }
            }
        })
        // The label text goes through FontIconCodec.shiftCharsUp, and the tag records which action
        // the next click performs.
        lblUpdate.text = FontIconCodec.shiftCharsUp("Edit")
        lblUpdate.tag = UPDATE
        lblUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Odd and even clicks alternate. The first click enters edit mode, the next one
                // saves, and a successful save sets the tag back to UPDATE.
                val tag = v.tag as Int
                if (tag == UPDATE) {
                    v.tag = SAVE
                    enterEditMode()
                } else {
                    // A failed validation in saveProfile or saveName returns before the tag is
                    // reset. The label stays in SAVE, so the next click tries to save again.
                    if (isEcoBuild) saveName() else saveProfile()
                }
            }
        })
        // The version text from appVersion goes through the same FontIconCodec.shiftCharsUp call
        // as the other labels.
        lblInfo.text = FontIconCodec.shiftCharsUp(appVersion)
        lblAboutIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openCompanyAbout()
            }
        })
        // Eco mode removes the phone, address and order rows from view; isFormValid and
        // isVerifyNeeded also treat eco mode separately.
        if (isEcoBuild) {
            view.findViewById<View>(R.id.ProfilePhV).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.ProfileLlPhSeparator).visibility =
                View.GONE
            view.findViewById<TextView>(R.id.ProfileLblAddressTitle).visibility =
                View.GONE
            txtAddress.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.ProfileLlAddressSeparator).visibility =
                View.GONE
            lblMyOrder.visibility = View.GONE
        }
    } //initUiVariables()

    private val appVersion: String
        get() = "Version - 1.1.03\n\u00a9" + appName + "\nPowered by Example Labs"

    private val appName: String
        get() {
            // For the matched build variant this is a fixed display name; otherwise it is the
            // app_name resource.
            return if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) "Example App" else resources.getString(R.string.app_name)
        }

    /**
     * Forwards the company array to CompanyAbout under the same extra key the fragment received it
     * with.
     */
    private fun openCompanyAbout() {
        val intent = Intent(requireActivity(), CompanyAbout::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), company)
        requireActivity().startActivity(intent)
    } //openCompanyAbout()

    /**
     * Asks the InputMethodManager to hide the soft keyboard for each text field's window token in
     * turn.
     */
    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(
            ProfileTxtName.windowToken, 0
        )
        inputMethodManager.hideSoftInputFromWindow(
            ProfilePhTxt.windowToken, 0
        )
        inputMethodManager.hideSoftInputFromWindow(
            ProfileTxtAddress.windowToken, 0
        )
    }

    /**
     * Returns true only when the trimmed name and phone are both non-empty and the build is not
     * eco. In eco mode it always returns false.
     */
    private fun isFormValid(): Boolean {
        val profileTxtName = ProfileTxtName
        val name = profileTxtName.text.toString().trim()
        val profilePhTxt = ProfilePhTxt
        val phone = profilePhTxt.text.toString().trim()
        return if (name.length > 0 && phone.length > 0 && !isEcoBuild) true
        else false
    }

    /**
     * Returns false when a non-empty phone already matches the saved customer outside eco mode;
     * otherwise the answer is isFormValid. Example: a matching phone hides Verify, a new phone
     * with a name shows it, and a new phone with an empty name hides it.
     */
    private fun isVerifyNeeded(): Boolean {
        val profilePhTxt = ProfilePhTxt
        val phone = profilePhTxt.text.toString().trim()
        return if (phone.length > 0 && mdFileController.isSameCustomerPhone(phone) && !isEcoBuild) {
            false
        } else isFormValid()
    }

    /**
     * Unlocks the fields with suitable input types and moves each cursor to the end of its text.
     * Outside eco mode it also shows the birth-date row and sets Verify visibility from
     * isVerifyNeeded.
     */
    private fun enterEditMode() {
        val profileTxtName = ProfileTxtName
        setEditTextMode(profileTxtName, false, InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        profileTxtName.setSelection(profileTxtName.text.toString().length)
        val btnUpdate = ProfileLblUpdate
        btnUpdate.text = FontIconCodec.shiftCharsUp("Update")
        if (!isEcoBuild) {
            val profilePhTxt = ProfilePhTxt
            setEditTextMode(profilePhTxt, false, InputType.TYPE_CLASS_NUMBER)
            val txtAddress = ProfileTxtAddress
            setEditTextMode(txtAddress, false, InputType.TYPE_CLASS_TEXT)
            profilePhTxt.setSelection(profilePhTxt.text.toString().length)
            txtAddress.setSelection(txtAddress.text.toString().length)
            val profileLlBDHolder = ProfileLlBDHolder
            profileLlBDHolder.visibility = View.VISIBLE
            if (isVerifyNeeded()) {
                val profileLblVerify = ProfileLblVerify
                profileLblVerify.visibility = View.VISIBLE
            } else {
                val profileLblVerify = ProfileLblVerify
                profileLblVerify.visibility = View.GONE
            }
        } //if(!isEcoBuild)
    }

    /**
     * With isLock true the field can get focus neither in touch nor non-touch mode. The input type
     * is applied either way, and callers pass 0 when locking.
     */
    private fun setEditTextMode(editText: EditText, isLock: Boolean, inputType: Int) {
        editText.isFocusable = !isLock
        editText.isFocusableInTouchMode = !isLock
        editText.inputType = inputType
    }

    /**
     * Validates the name and then the phone, writes the customer table, locks the form again and
     * refreshes the verified label. An empty name or phone puts an exclamation icon on that field
     * and returns, leaving edit mode open.
     */
    private fun saveProfile() {
        hideKeyboard()
        val profileTxtName = ProfileTxtName
        val name = profileTxtName.text.toString().trim()
        val profilePhTxt = ProfilePhTxt
        var phone = profilePhTxt.text.toString()
        // The phone is compared and stored in the form normalizePhone returns. The stored customer
        // phone is normalized the same way below before the comparison.
        phone = mdFileController.normalizePhone(phone)
        val txtAddress = ProfileTxtAddress
        val address = txtAddress.text.toString().trim()

        // The two values from getStoredLocation are saved as strings with the profile on every
        // update and insert.
        val date = mdFileController.getStoredLocation(requireActivity())

        //get date
        val lblBD = ProfileLblBD
        val bd = lblBD.text.toString().trim()
        if (name.length == 0) {
            profileTxtName.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_exclamation, 0
            )
            return
        } else if (phone.length == 0) {
            profilePhTxt.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_exclamation, 0
            )
            val profileLblCodeInform = ProfilePhLblVerified
            profileLblCodeInform.visibility = View.GONE
            return
        } else {
            // With an existing row, an unchanged phone and birth date update that same row, keyed
            // by its id at index 0.
            val loginInfo = customer
            if (loginInfo != null) {
                if (!customer!![2].isNullOrEmpty()) {
                    customer!![2] = mdFileController.normalizePhone(customer!![2]!!)
                }
                if (customer!![2] == phone && customer!![3] == bd) {
                    mdFileController.getLocalDatabase().updateCustomer(
                        arrayOf<String?>(
                            name, phone, address, bd, date[0].toString(), date[1].toString()
                        ), customer!![0]!!
                    )
                } else {
                    // A changed phone or birth date looks for another row with that pair. If one
                    // is found it is updated and made the only row with status 1; otherwise a new
                    // row is inserted with status 1 and all other rows are set to 0.
                    val res = mdFileController.getLocalDatabase().findCustomer(phone, bd, 0)
                    if (res != null) {
                        mdFileController.getLocalDatabase().updateCustomer(
                            arrayOf<String?>(
                                name, phone, address, bd, date[0].toString(), date[1].toString()
                            ), res[0]!!
                        )
                        mdFileController.getLocalDatabase().updateCustomerStatus(" _id = " + res[0], 1) // New update main profile
                        mdFileController.getLocalDatabase().updateCustomerStatus(" _id != " + res[0], 0)//Reset other updates to 0
                    } else {
                        // The insert array order differs from updateCustomer's: name, phone, birth
                        // date, the two stored values, address, then the status string.
                        val row = mdFileController.getLocalDatabase().insertCustomer(
                            arrayOf<String?>(
                                name, phone, bd, date[0].toString(), date[1].toString(), address,
                                1.toString()
                            )
                        )
                        mdFileController.getLocalDatabase().updateCustomerStatus("_id != $row", 0)//Reset other updates to 0
                    }
                    // After switching to a different customer row, every tbl_order row and the
                    // basket rows with status 1 are deleted.
                    mdFileController.getLocalDatabase().deleteWhere("tbl_order", null)
                    mdFileController.getLocalDatabase().deleteWhere(
                        "tbl_order_basket", "status = 1"
                    )
                }
            } else {
                // With no stored row, the profile is inserted as a new row with status 1.
                mdFileController.getLocalDatabase().insertCustomer(
                    arrayOf<String?>(
                        name, phone, bd, date[0].toString(), date[1].toString(), address, 1.toString()
                    )
                )
            }
            //now update profile view for new info
            setEditTextMode(ProfileTxtName, true, 0)
            setEditTextMode(ProfilePhTxt, true, 0)
            setEditTextMode(ProfileTxtAddress, true, 0)
            // The birth-date row and Verify are hidden, and the label and its tag go back to Edit
            // and UPDATE, so the next click enters edit mode again.
            ProfileLlBDHolder.visibility = View.GONE
            ProfileLblVerify.visibility = View.GONE
            ProfileLblUpdate.text = FontIconCodec.shiftCharsUp("Edit")
            ProfileLblUpdate.tag = UPDATE
            // The row is reloaded. If its phone matches the verified customer, the verified label
            // shows and the method ends. Otherwise the label hides, the saved credentials are
            // blanked and the data helper's token is cleared.
            customer = mdFileController.getLocalDatabase().getCustomer()
            if (customer != null && customer!!.size > 0 && mdFileController.isSameCustomerPhone(customer!![2])) {
                val profileLblCodeInform = ProfilePhLblVerified
                profileLblCodeInform.visibility = View.VISIBLE
                return
            }
            val profileLblCodeInform = ProfilePhLblVerified
            profileLblCodeInform.visibility = View.GONE
            mdFileController.saveCustomerCredentials(requireContext(), "", "")
            val restWAPI = mdFileController.getDataHelper()
            restWAPI.clearToken()
        }
    } //saveProfile()

    /**
     * Save path in eco mode. An empty trimmed name gets the exclamation icon and keeps edit mode;
     * otherwise the name is stored through saveCustomerName and the label returns to Edit.
     */
    private fun saveName() {
        hideKeyboard()
        val profileTxtName = ProfileTxtName
        val name = profileTxtName.text.toString().trim()
        if (name.length == 0) {
            profileTxtName.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_exclamation, 0
            )
            return
        }
        setEditTextMode(profileTxtName, true, 0)
        mdFileController.saveCustomerName(requireActivity(), name)
        val lblUpdate = ProfileLblUpdate
        lblUpdate.text = FontIconCodec.shiftCharsUp("Edit")
        lblUpdate.tag = UPDATE
    }

    /**
     * Pairs the resource parameter names with the values position by position through toJsonObject
     * and gives the body to CreateCustomerTask on a new thread. A password is generated first if
     * none is set.
     */
    override fun createCustomer(phone: String) {
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }
        val url = resources.getString(R.string.apiFolderOpen) +
                resources.getString(R.string.urlPropertyCustomerCreate)
        val restWAPI = mdFileController.getDataHelper()
        val pp = arrayOf(
            resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.jsonParam_name),
            resources.getString(R.string.urlParam_phoneCustomerCreate),
            resources.getString(R.string.urlParam_password),
            resources.getString(R.string.urlParam_DOB)
        )
        // The birth date is sent as the label's trimmed text, in whatever form loadProfile or the
        // picker last wrote there.
        val rs = arrayOf(
            company!![0],
            ProfileTxtName.text.toString().trim(),
            phone,
            password,
            ProfileLblBD.text.toString().trim()
        )
        val info2Send = restWAPI.toJsonObject(pp, rs)
        Thread(CreateCustomerTask(this, url, info2Send, phone)).start()
    }

    /**
     * A null response is treated as a connection failure. Otherwise the daily OTP request count
     * goes up and the server's retry count is stored.
     */
    override fun handleOtpRequestResponse(response: ApiResponse?, retryCount: Int) {
        hideProgressDialog()
        if (response == null) {
            showErrorMessage(noConnMessage)
            return
        }
        mdFileController.incrementDailyOtpErrors()
        mdFileController.saveRequestOtpType(retryCount)
    }

    override fun showCustomerCreateError(message: String) {
        showErrorMessage("Cannot create customer, Please try again!")
    }

    /**
     * Called once the OTP is accepted. It stores phone and password as credentials and swaps the
     * OTP dialog for a confirmation whose button carries OTP_VIEW. onPhoneVerified then saves the
     * profile under that phone.
     */
    override fun submitOtpCode(phone: String) {
        hideProgressDialog()
        mdFileController.saveCustomerCredentials(requireContext(), phone, password)
        otpDialog.dismiss()
        otpDialog = mdFileController.showOtpMessageDialog(
            requireActivity(), width,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo else R
                .mipmap.ic_default_logo, "Your phone number is verified.", false
        )
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        lblSend.tag = OTP_VIEW
        lblSend.setOnClickListener { v: View -> handleOtpAction(v.tag as Int, v, "", "") }
        otpDialog.show()
        onPhoneVerified(phone)
    }

    /**
     * Clears the OTP state, puts the verified phone in the field and runs the normal save, which
     * also locks the form.
     */
    private fun onPhoneVerified(phone: String) {
        mdFileController.resetOtpState()
        ProfilePhTxt.setText(phone)
        saveProfile()
    }

    /**
     * A trimmed phone shorter than 7 characters, such as 123456, gets the error icon and a message
     * dialog, and the flow stops there.
     */
    private fun verifyPhoneNumber() {
        val profilePhTxt = ProfilePhTxt
        val phone = profilePhTxt.text.toString().trim()
        if (phone.length < 7) {
            profilePhTxt.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_exclamation, 0
            )
            mdFileController.showOtpMessageDialog(
                requireActivity(), width,
                if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo else R
                    .mipmap.ic_default_logo,
                "Please insert correct phone number!"
            )
            return
        }
        // A phone that matches the saved customer reuses the stored password, so a later create or
        // update request keeps it.
        if (mdFileController.isSameCustomerPhone(phone)) password = mdFileController.getCustomerPswd()
        // The OTP status kept by the helper decides which dialog resumes the flow, so reopening
        // Verify continues where the last attempt left off.
        val page = mdFileController.getOtpStatus()
        val phoneToDisplay = mdFileController.maskPhoneNumber(phone, "x")
        when (page) {
            OTP_CODE_REQUEST -> {
                otpDialog = mdFileController.showOtpCenterDialog(requireActivity(), width)
                otpDialog.findViewById<TextView>(R.id.OTPLblInfo).append(phoneToDisplay)
                val btnOK = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
                btnOK.tag = page
            }
            OTP_CODE_VERIFY -> {
                otpDialog = mdFileController.showOtpInputDialog(requireActivity(), width)
                setupOtpSubmit(otpDialog, phoneToDisplay)
            }
            OTP_CODE_INPUT -> {
                otpDialog = mdFileController.showOtpWaitDialog(requireActivity(), width)
                setupOtpDialog(otpDialog, false)
            }
            else -> {
                // For any other status, such as OTP_CODE_EXPIRE set by showOtpResetDialog, the
                // request dialog returns once isOtpErrorWindowExpired is true. Until then a back
                // dialog keeps that status as its tag, and handleOtpAction only dismisses on it.
                if (mdFileController.isOtpErrorWindowExpired()) {
                    otpDialog = mdFileController.showOtpCenterDialog(requireActivity(), width)
                    otpDialog.findViewById<TextView>(R.id.OTPLblInfo).append(phoneToDisplay)
                    val btnOK = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
                    btnOK.tag = OTP_CODE_REQUEST
                } else {
                    otpDialog = mdFileController.showBackOtpDialog(
                        requireActivity(), width, R.drawable
                            .anc_exclamation
                    )
                    val btnBack = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
                    btnBack.tag = page
                }
            }
        }
        // This listener replaces any set on the button earlier. The number passed on is 09
        // followed by normalizePhone(phone), so a normalized 123 would be sent as 09123.
        otpDialog.findViewById<TextView>(R.id.OTPLblSend).setOnClickListener { view: View ->
            handleOtpAction(
                (view.tag as Int),
                view,
                phoneToDisplay,
                "09" + mdFileController.normalizePhone(phone)
            )
        }
        otpDialog.show()
    }

    /**
     * Rebuilds the entry dialog either for an expired code or for a failed or retried entry. A
     * failed verify first checks the daily lock and switches to the reset dialog.
     */
    override fun setupOtpDialog(otpDialog: Dialog, isVerifyFailed: Boolean) {
        if (isVerifyFailed) {
            if (mdFileController.isOtpLockedDaily()) {
                showOtpResetDialog()
                return
            }
        }

        val lblInfo = otpDialog.findViewById<TextView>(R.id.OTPLblInfo)
        val lblCode = otpDialog.findViewById<TextView>(R.id.OTPLblCode)
        val txtCode = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val lblTimer = otpDialog.findViewById<TextView>(R.id.OTPLblTimer)
        // Five or more characters stop the timer and show Send, and one to three characters hide
        // Send and resume the timer. Lengths 0 and 4 leave the current state unchanged.
        txtCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrEmpty() && s.length > 4) {
                    if (lblSend.visibility != View.VISIBLE) {
                        mdFileController.cancelOtpTimer() //Stop OTP timer
                        lblSend.visibility = View.VISIBLE
                        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View
                            .GONE
                    }
                } else if (!s.isNullOrEmpty() && s.length < 4) {
                    if (lblSend.visibility == View.VISIBLE) {
                        mdFileController.resetOtpInputField() //Resume OTP timer
                        lblSend.visibility = View.GONE
                        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.VISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }) //txtCode.addTextChangedListener()

        // A countdown below 1 means the code expired. The labels turn black, a five-minute lock's
        // error time is reset, and Send becomes a resend button tagged OTP_CODE_REQUEST unless the
        // daily lock applies.
        if (mdFileController.getOtpCountdown() < 1) {
            val color = ContextCompat.getColor(requireContext(), R.color.color_black)
            lblInfo.setTextColor(color)
            lblCode.setTextColor(color)
            if (mdFileController.isOtpLockedFiveMin()) {
                mdFileController.resetOtpErrorTime()
            }
            lblSend.visibility = View.VISIBLE
            txtCode.visibility = View.GONE
            lblTimer.visibility = View.GONE
            if (mdFileController.isOtpLockedDaily()) {
                showOtpResetDialog()
            } else {
                lblInfo.text = resources.getString(R.string.otpExpireInform)
                lblCode.text = resources.getString(R.string.otpCodeNewRequestLabel)
                if (lblCode.visibility != View.VISIBLE) {
                    lblCode.visibility = View.VISIBLE
                }
                lblSend.tag = OTP_CODE_REQUEST
                lblSend.text = resources.getString(R.string.btnResendOTPText)
                mdFileController.setOtpStatus(OTP_CODE_INPUT)
            }
            return
        }
        // The code is still live: the error text is red, the input is cleared, and Send stays
        // hidden until the watcher sees at least five characters.
        val color = ContextCompat.getColor(requireContext(), R.color.color_red)
        lblInfo.text = resources.getString(R.string.otpVerifyError)
        lblCode.text = resources.getString(R.string.otpCodeErrorLabel)
        lblInfo.setTextColor(color)
        lblCode.setTextColor(color)
        txtCode.text.clear()
        mdFileController.resetOtpInputField()
        lblSend.tag = OTP_CODE_INPUT
        lblSend.text = resources.getString(R.string.btnSubmitText)
        lblSend.visibility = View.GONE
        // Only a real failed verify counts toward the five-minute lock; a plain reopen passes
        // false and adds nothing.
        if (isVerifyFailed) {
            mdFileController.incrementFiveMinOtpErrors()
        }
        // Under the five-minute lock, the input and timer are hidden and the ~T~ placeholder in
        // the message is replaced by formatCountdown().
        if (mdFileController.isOtpLockedFiveMin()) {
            txtCode.visibility = View.GONE
            lblTimer.visibility = View.GONE
            val errMessage = resources.getString(R.string.otpCodeErrorCountExceeds)
            lblCode.text = errMessage.replace(
                Regex("~T~"), mdFileController.formatCountdown()
            )
        } else {
            if (txtCode.visibility != View.VISIBLE) txtCode.visibility = View.VISIBLE
            if (lblTimer.visibility != View.VISIBLE) lblTimer.visibility = View.VISIBLE
        }
        // Saving the INPUT status makes the next verifyPhoneNumber reopen the wait dialog and
        // return here.
        mdFileController.setOtpStatus(OTP_CODE_INPUT)
    } //setupOtpDialog()

    /**
     * Dispatches on the tag of the clicked dialog button. crypted is the masked phone shown in the
     * dialog, and phone is the number sent to the server.
     */
    private fun handleOtpAction(btnTag: Int, aView: View, crypted: String, phone: String) {
        when (btnTag) {
            // The input dialog opens before the request starts, so the code can be typed while
            // RequestOtpTask runs. It needs its own listener because it is a new dialog.
            OTP_CODE_REQUEST -> {
                otpDialog.dismiss()
                otpDialog = mdFileController.showOtpInputDialog(requireActivity(), width)
                mdFileController.resetOtpInput()
                setupOtpSubmit(otpDialog, crypted)

                val btnOK = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
                btnOK.setOnClickListener { v: View -> handleOtpAction(v.tag as Int, v, crypted, phone) }
                otpDialog.show()
                requestOTP(phone)
            }
            // Both tags submit. The code field is made visible and editable if it was hidden, then
            // its trimmed text goes to verifyOTP.
            OTP_CODE_VERIFY, OTP_CODE_INPUT -> {
                val txtOTP = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
                if (txtOTP.visibility != View.VISIBLE) {
                    txtOTP.visibility = View.VISIBLE
                    setEditTextMode(txtOTP, false, InputType.TYPE_CLASS_NUMBER)
                }
                val enteredOTPCode = txtOTP.text.toString().trim()
                verifyOTP(phone, enteredOTPCode)
            }
            // Closes the confirmation and, when the host is AnycallMain, calls onItemEvent(0, 12)
            // on it.
            OTP_VIEW -> {
                otpDialog.dismiss()
                if (requireActivity() is AnycallMain) {
                    (requireActivity() as AnycallMain)
                            .onItemEvent(0, 12)
                }
            }
            else -> otpDialog.dismiss()
        }
    } //handleOtpAction()

    /**
     * Sets up the code-entry dialog: it appends the masked phone to the info text, shows an
     * editable numeric field and tags Send for submission.
     */
    private fun setupOtpSubmit(otpDialog: Dialog, crypted: String) {
        val pageDisplay = mdFileController.getOtpStatus()
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val txtCode = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
        otpDialog.findViewById<TextView>(R.id.OTPLblInfo).append(crypted)
        txtCode.visibility = View.VISIBLE
        setEditTextMode(txtCode, false, InputType.TYPE_CLASS_NUMBER)
        // Only the VERIFY status checks expiry. A countdown below 1 turns the button into resend
        // with tag OTP_CODE_REQUEST and hides the input and timer.
        if (pageDisplay == OTP_CODE_VERIFY) {
            if (mdFileController.getOtpCountdown() < 1) {
                lblSend.tag = OTP_CODE_REQUEST
                lblSend.text = resources.getString(R.string.btnResendOTPText)
                txtCode.visibility = View.GONE
                lblSend.visibility = View.VISIBLE
                otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
            } else {
                lblSend.text = resources.getString(R.string.btnSubmitText)
                lblSend.tag = OTP_CODE_VERIFY
                mdFileController.resetOtpInputField()
            }
        } else {
            lblSend.text = resources.getString(R.string.btnSubmitText)
            lblSend.tag = OTP_CODE_VERIFY
        }
        // Same length rules as the watcher in setupOtpDialog: five or more characters show Send,
        // one to three hide it.
        txtCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrEmpty() && s.length > 4) {
                    if (lblSend.visibility != View.VISIBLE) {
                        mdFileController.cancelOtpTimer()
                        lblSend.visibility = View.VISIBLE
                        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View
                            .GONE
                    }
                } else if (!s.isNullOrEmpty() && s.length < 4) {
                    if (lblSend.visibility == View.VISIBLE) {
                        mdFileController.resetOtpInputField()
                        lblSend.visibility = View.GONE
                        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.VISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }) //txtCode.addTextChangedListener()
        // The status is written last, so the getOtpStatus read at the top reflects the previous
        // step.
        mdFileController.setOtpStatus(OTP_CODE_VERIFY)
    }

    /**
     * Shows the progress dialog and runs RequestOtpTask on a new thread; its result comes back
     * through handleOtpRequestResponse.
     */
    private fun requestOTP(phone: String) {
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }
        showProgressDialog()
        Thread(RequestOtpTask(this, phone)).start()
    }

    /**
     * Builds the URL from getBaseUrl() plus the customer folder and property resources, then pairs
     * the names and values the same way createCustomer does and runs UpdateCustomerInfoTask on a
     * thread.
     */
    override fun updateCustomerInfo(phone: String) {
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }
        val name = ProfileTxtName.text.toString().trim()
        val sb = StringBuilder()
        val url = sb.append(mdFileController.getBaseUrl())
            .append(resources.getString(R.string.apiFolderCustomer))
            .append(resources.getString(R.string.urlPropertyUpdateCustomerInfo)).toString()
        val restWAPI = mdFileController.getDataHelper()
        val pp = arrayOf(
            resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.jsonParam_name),
            resources.getString(R.string.urlParam_phoneCustomerCreate),
            resources.getString(R.string.urlParam_password)
        )
        val rs = arrayOf(company!![0], name, phone, password)
        val info2Send = restWAPI.toJsonObject(pp, rs)
        Thread(UpdateCustomerInfoTask(this, url, info2Send, phone)).start()
    }

    /**
     * The endpoint follows getRequestOtpType: OTP_CODE_RESET selects the reset-password verify
     * URL, and any other value selects the normal verify URL.
     */
    private fun verifyOTP(phone: String, code: String) {
        val action = mdFileController.getRequestOtpType()
        var url = resources.getString(R.string.apiFolderOpen)
        url += if (action == OTP_CODE_RESET) resources.getString(R.string.urlPropertyResetPswdOTPVerify)
        else resources.getString(R.string.urlPropertyOTPVerify)
        val restWAPI = mdFileController.getDataHelper()
        val pp = arrayOf(
            resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.urlParam_phoneCustomerCreate),
            resources.getString(R.string.urlParam_code)
        )
        val rs = arrayOf(company!![0], phone, code)
        val info2Send = restWAPI.toJsonObject(pp, rs)
        showProgressDialog()
        // The action and the current otpDialog go to VerifyOtpTask, which reports back through
        // submitOtpCode, setupOtpDialog or showErrorMessage.
        Thread(VerifyOtpTask(this, url, info2Send, action, phone, otpDialog)).start()
    }

    /**
     * Closes the progress dialog and any open OTP dialog before showing the message. The
     * isInitialized check covers calls made before any OTP dialog exists.
     */
    override fun showErrorMessage(message: String?) {
        hideProgressDialog()
        if (this::otpDialog.isInitialized && otpDialog.isShowing) otpDialog.dismiss()
        mdFileController.showOtpMessageDialog(
            requireActivity(), width,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo else R
                .mipmap.ic_default_logo,
            message
        )
    }

    /**
     * Puts the flow into the expired state: status EXPIRE, request type 0 and error time now.
     * verifyPhoneNumber therefore waits for isOtpErrorWindowExpired before it allows a new
     * request.
     */
    override fun showOtpResetDialog() {
        hideProgressDialog()
        if (otpDialog.isShowing) otpDialog.dismiss()
        otpDialog = mdFileController.showBackOtpDialog(
            requireActivity(), width,
            R.drawable.anc_exclamation
        )
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        mdFileController.setOtpStatus(OTP_CODE_EXPIRE)
        mdFileController.saveRequestOtpType(0)
        mdFileController.saveOtpErrorTime(System.currentTimeMillis())
        lblSend.tag = OTP_CODE_EXPIRE
        lblSend.text = "Back"
        lblSend.setOnClickListener { v: View -> handleOtpAction(v.tag as Int, v, "", "") }
        otpDialog.show()
    }

    /**
     * Does nothing without an attached or active activity. The first call builds the dialog; later
     * calls show it again only if it is hidden.
     */
    private fun showProgressDialog() {
        if (activity == null) return
        if (requireActivity().isFinishing) return
        if (!this::pDialog.isInitialized) {
            pDialog = mdFileController.showWaitDialog(
                requireActivity(),
                resources.getStringArray(R.array.PleaseWaitLabels)[0],
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            if (pDialog.isShowing) return
            pDialog.show()
        }
    } //showProgressDialog()

    /**
     * Carries the same activity guards as showProgressDialog, so calls that come after the
     * activity has finished are ignored.
     */
    override fun hideProgressDialog() {
        if (activity == null) return
        if (requireActivity().isFinishing) return
        if (this::pDialog.isInitialized) {
            if (pDialog.isShowing) pDialog.dismiss()
        }
    } //hideProgressDialog()

    /**
     * With no stored row, only the birth-date label is set, to today's date in yyyy-MM-dd.
     */
    private fun loadProfile() {
        if (customer == null) {
            ProfileLblBD.text = FontIconCodec.shiftCharsUp(
                mdFileController.formatDate("yyyy-MM-dd", System.currentTimeMillis(), false)
            )
            return
        }
        ProfileTxtName.setText(customer!![1])
        ProfilePhTxt.setText(customer!![2])
        ProfileTxtAddress.setText(customer!![4])
        ProfileLblBD.text = FontIconCodec.shiftCharsUp(customer!![3])
        // The verified label shows only when the stored phone matches the saved customer phone.
        ProfilePhLblVerified.visibility =
            if (mdFileController.isSameCustomerPhone(customer!![2])) View.VISIBLE else View.GONE
    }

    //Date picker
    private fun showDatePicker(expiredDate: Long) {
        // A zero argument falls back to the current time, and the picker starts on that date.
        var longDate = expiredDate
        // One padding dimension sets the dialog margins and padding below. With adjust at 20 px,
        // the bottom bar gets padding 20, 20, 10, 20.
        val adjust = resources.getDimension(R.dimen.Padding_10).toInt()
        val calendar = Calendar.getInstance()
        if (0L == longDate) longDate = System.currentTimeMillis()
        calendar.timeInMillis = longDate
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DAY_OF_MONTH]
        val dateDialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        dateDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dateDialog.window!!.setGravity(Gravity.CENTER)
        dateDialog.setContentView(R.layout.calendar_dialog)
        dateDialog.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lblCalendarTitle = dateDialog.findViewById<TextView>(R.id.CalendarDialogLblTitle)
        val lblCalendarOK = dateDialog.findViewById<TextView>(R.id.CalendarDialogLblOK)
        val lblCalendarCancel = dateDialog.findViewById<TextView>(R.id.CalendarDialogLblCancel)
        val calendarLlBottom = dateDialog.findViewById<LinearLayout>(R.id.CalendarDialogLlBottom)

        // The bottom bar's margins are cleared and replaced by padding, and Cancel and OK each get
        // a right margin of adjust.
        var params = calendarLlBottom.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = 0
        params.topMargin = 0
        params.rightMargin = 0
        params.bottomMargin = 0
        calendarLlBottom.setPadding(adjust, adjust, adjust / 2, adjust)
        var lparams = lblCalendarCancel.layoutParams as LinearLayout.LayoutParams
        lparams.rightMargin = adjust
        lparams = lblCalendarOK.layoutParams as LinearLayout.LayoutParams
        lparams.rightMargin = adjust
        lblCalendarTitle.visibility = View.VISIBLE
        params = lblCalendarTitle.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = adjust
        params.topMargin = adjust
        params.rightMargin = adjust
        params.bottomMargin = adjust

        if (Build.VERSION.SDK_INT < 26) {
            lblCalendarTitle.typeface = mdFileController.getZawgyiTypeface()
            lblCalendarOK.typeface = mdFileController.getZawgyiTypeface()
            lblCalendarCancel.typeface = mdFileController.getZawgyiTypeface()
        }
        val drawable = ContextCompat.getDrawable(
            requireActivity(), R.drawable
                .white_rounded_corner_dropshadow
        )!!
        lblCalendarTitle.text = FontIconCodec.shiftCharsUp("Date of Birth")
        lblCalendarTitle.background = drawable
        lblCalendarOK.background = drawable
        lblCalendarCancel.background = drawable
        val datePicker = dateDialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)
        // The listener copies each picked date into the fields, so OK uses the last values picked,
        // not the starting date.
        datePicker.init(
            year,
            month,
            day
        ) { _, year, monthOfYear, dayOfMonth ->
            this@ProfileFragment.year = year
            this@ProfileFragment.month = monthOfYear
            this@ProfileFragment.day = dayOfMonth
        }
        lblCalendarCancel.setOnClickListener { dateDialog.dismiss() }
        lblCalendarOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The month stays zero-based as the picker gave it. The hour is set to 10, while
                // the minutes and seconds keep the starting time's values.
                calendar[year, month] = day
                calendar.set(Calendar.HOUR_OF_DAY, 10)
                val pickedDate = calendar.timeInMillis
                val lblBD = ProfileLblBD
                lblBD.text =
                    FontIconCodec.shiftCharsUp(mdFileController.formatDate("yyyy-MM-dd", pickedDate, false))
                dateDialog.dismiss()
            }
        })
        dateDialog.show()
    }

    /**
     * Integer tags stored on the dialog's OTPLblSend view and passed to setOtpStatus. UPDATE and
     * SAVE are the two tags of the Edit/Update label.
     */
    companion object {
        private const val OTP_VIEW = 26
        private const val OTP_CODE_INPUT = 24
        private const val OTP_CODE_REQUEST = 22
        private const val OTP_CODE_VERIFY = 23
        private const val OTP_CODE_EXPIRE = 25
        private const val OTP_CODE_RESET = 29
        private const val UPDATE = 10
        private const val SAVE = 9
    }
}
