package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Message
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import lib.net.api.ApiResponse
import org.json.JSONObject

@SuppressLint("ValidFragment")
class OrderFormFragment : Fragment(), DataSource, ItemEventListener {

    //UI components
    private lateinit var mdFileController: AppHelper
    private var orderAdapter: SelectableAdapter? = null
    private lateinit var dobDialog: Dialog
    private var orderDetailDialog: Dialog? = null
    private var confirmOrderDialog: Dialog? = null
    private var declareOrderDialog: Dialog? = null
    private var checkCirLgIcon: Drawable? = null
    private var crSlRightBgWhIcon: Drawable? = null

    //arrays
    private var orderRows: Array<Array<String?>?>? = null
    private var paramObjAtClick: Array<String?>? = null

    //Variables
    private val MSG_LOADING = 0
    private val MSG_SUCCESS = 1
    private val MSG_FAILURE = 2
    private var errorText = ""
    private var width = 0
    private var height = 0
    private var companyId = ""
    private var phoneNumber = ""
    private var password: String? = ""

    private fun updatePriceLabels() {
        // Without loaded rows the labels keep their previous text.
        if(orderRows==null) return

        var actPrice = sumFilteredPrices()
        val orgPrice = sumItemPrices()

        //set amount
        var frc = findCachedView(ResourceIds.OrderForm2LblSubTotalPrice) as TextView
        frc.text = FontIconCodec.shiftCharsUp(  mdFileController.formatAmount(orgPrice) + " Ks")
        //set promo
        frc = findCachedView(ResourceIds.OrderForm2LblDiscountValue) as TextView
        frc.text = FontIconCodec.shiftCharsUp("- " + mdFileController.formatAmount(actPrice) + " Ks")
        //set to pay
        frc = findCachedView(ResourceIds.OrderForm2LblTotalPrice) as TextView
        // Amount due is the subtotal minus the discount. For example, 5000 - 1200 gives 3800 Ks.
        frc.text = FontIconCodec.shiftCharsUp(  mdFileController.formatAmount(orgPrice - actPrice) + " Ks")
    }

    private fun onOrderResponse(resp: ApiResponse?, respType: Int) {
        // The progress dialog is hidden before the null check, so it closes on both paths.
        hideProgressDialog()
        if(resp == null) {
            // A null response shows whatever errorText currently holds.
            showErrorMessage(errorText)
            return
        }

        mdFileController.incrementDailyOtpErrors()
        mdFileController.saveRequestOtpType(respType)
    }

    private fun processBasket(msg: Message) {
        if(!mdFileController.isNetworkConnected()) {
            // The caller reads msg.what, so returning early with MSG_FAILURE skips every request.
            msg.what = MSG_FAILURE
            return
        }
        //init
        val scrSize= mdFileController.getScreenSize()
        var url = mdFileController.apiUrl+resources.getString(R.string.apiFolderOpen)+
                resources.getString(R.string.urlPropertyProduct)

        //params
        var arr = arrayOf(resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.urlParam_scW),
            resources.getString(R.string.urlParam_scH),
            resources.getString(R.string.urlParam_partials))

        var arrValues = arrayOf(companyId,
            scrSize[0].toString(), scrSize[1].toString(),
            "currency")

        //json fields to extract
        var rH = arrayOf(resources.getString(R.string.jsonParam_price),
            resources.getString(R.string.jsonParam_promoTypeId),
            resources.getString(R.string.jsonParam_promoPercent),
            resources.getString(R.string.jsonParam_promoParam),
            resources.getString(R.string.jsonParam_productStatusId),
            resources.getString(R.string.jsonParam_deleteTm),
            "currency",
            resources.getString(R.string.jsonParam_currencyId))

        var arrCurrToMap = resources.getStringArray(R.array.currencyJsonResultHeader)
        val dateFormat = resources.getString(R.string.jsonDateTimeFormatFromServer)
        var sbf: StringBuffer = StringBuffer()

        var newData : Array<String>;var curcyInfo : Array<String>
        var promoprops : Array<out Any?>?;var origPromoParams : Array<out Any?>?
        var jObj : JSONObject?; var temp : String?; var curcyID : String
        var realCurrency: String?; var currentCurrencyName : String?
        var productStatus : String? = null;

        // orderRows must already be loaded; the !! throws if it is null. Rows are read by
        // position: 0 is the basket row id, 1 the product id sent to the server, 2 the display
        // name.
        for (ar in this.orderRows!!) {
            if (ar == null) continue
            //skip if quantity is zero
            if (ar[3]!!.toInt() < 1) continue
            //parse promo
            origPromoParams = if (!ar[11].isNullOrEmpty()) mdFileController.parsePromoParam(ar[11]!!) else null
            //get data
            temp = mdFileController.dataHelper.buildUrl(url, ar[1], arr, arrValues)
            if (temp == null)
                continue

            //validate
            if (!mdFileController.isJsonObject(temp)) continue

            //extract fields
            jObj = JSONObject(temp)
            newData = mdFileController.dataHelper.extractFields(jObj, rH).map { it ?: "" }.toTypedArray()

            //validate
            if(newData[0].isEmpty()) newData[0] = "0"
            if(newData[1].isEmpty()) newData[1] = "0"
            if(newData[2].isEmpty()) newData[2] = "-10"
            if(newData[4].isEmpty()) newData[4] = "1"
            if(newData[7].isEmpty()) newData[7] = "0"

            //if item is not deleted, compute promo
            if (newData[5].isEmpty()) {

                // checkProductStatus deletes the basket row itself for unavailable statuses, so
                // this loop does not delete it again.
                productStatus = checkProductStatus(newData[4].toInt(), ar[0]!!.toInt())

                if(productStatus.isNotEmpty()) {
                    //set status message
                    sbf.append(ar[2]+" is $productStatus\n");

                    // Pre-order items fall through and still get their price and promo refreshed;
                    // every other flagged status skips the rest of the work for this row.
                    if(newData[4].toInt() != resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID))
                        continue
                }

                //init vars
                curcyID = ""
                //parse new promo
                promoprops = if (newData[3].isNotEmpty()) mdFileController.parsePromoParam(newData[3]) else null
                // newData[6] must hold a JSON object string, or the JSONObject constructor throws.
                curcyInfo = mdFileController.dataHelper.extractFields(JSONObject(newData[6]), arrCurrToMap)
                //get currency from db
                realCurrency = mdFileController.localDatabase.getCurrencyId(ar[1]!!)
                currentCurrencyName = if (mdFileController.localDatabase.hasCurrencyRow(
                        "tbl_currency", "_id = $realCurrency")
                )
                    mdFileController.localDatabase.getCurrencyName(realCurrency)
                else
                    null

                //update database
                if (currentCurrencyName == null) {
                    //create new currency
                    mdFileController.localDatabase.updateCurrencyInfo(arrayOf<String?>(curcyInfo[0],
                                curcyInfo[1],
                                curcyInfo[2],
                                curcyInfo[3],
                                mdFileController.parseDateTime(
                                    curcyInfo[4],
                                    dateFormat,
                                    true
                                ).toString()
                                ,
                                mdFileController. parseDateTime(
                                    curcyInfo[5],
                                    dateFormat,
                                    true
                                ).toString()
                            ))
                        //set currency id
                        curcyID = curcyInfo[0]
                } else {
                    //check if currency is updated
                    if (curcyInfo[3].toDouble() != currentCurrencyName.toDouble()) {
                        //set currency id
                        curcyID = curcyInfo[0]
                    }
                }

                //skip unchanged items
                if (ar[14]!!.toInt() == newData[0].toInt() &&
                    ar[5] == newData[2] &&
                    ar[10] == newData[1] &&
                    ar[11] == newData[3] &&
                    curcyID.isEmpty()
                ) continue

                //update currency record id
                if (curcyID.isNotEmpty()) {
                    mdFileController.localDatabase.updateBasketItem(ar[0]!!,
                        ar[1]!!,
                        arrayOf<String>(newData[0],
                            newData[2],
                            newData[3],
                            newData[1],
                            newData[4],
                            curcyID),
                        curcyID
                    )
                }
                else
                    mdFileController.localDatabase.updateBasketItem(ar[0]!!,
                        ar[1]!!,
                        arrayOf<String>(newData[0],
                            newData[2],
                            newData[3],
                            newData[1],
                            newData[4]),
                        null
                    )

                //send appropriate message
                if(productStatus.isEmpty())
                    sbf.append(ar[2]+"\n")

                if (ar[4] != newData[0] || curcyID.isNotEmpty())
                    sbf.append(resources.getString(R.string.priceChangesText)+"\n");
                if (ar[10] != newData[1] || ar[5] != newData[2])
                    sbf.append(resources.getString(R.string.promoPriceChangesText)+"\n");

                if(promoprops != null && origPromoParams != null &&
                    !promoprops.contentEquals(origPromoParams)){

                    if (promoprops[0] != origPromoParams[0])
                        // Fires only when the first promo flag changed and is now false.
                        if (!(promoprops[0] as Boolean)) //promotion has ended
                            sbf.append(resources.getString(R.string.promoTimeEndText)+"\n")

                    // When the basket quantity is above the promo's max count, the message is
                    // added and the stored promo count is capped to that max. For example,
                    // quantity 5 with max 3 stores 3.
                    if (ar[3]!!.toInt() > promoprops[1] as Int)
                    {
                        sbf.append(resources.getString(R.string.promoMaxCountReachText)+"\n")
                        //update promotion
                        mdFileController.localDatabase.updatePromoCount(ar[0]!!, arrayOf<String>(ar[6]!!, (promoprops[1] as Int).toString()))
                    }
                }
            }
            else
            {
                sbf.append(ar[2] + " is unavailable.\n");
                //delete row
                mdFileController.localDatabase.deleteRow("tbl_order_basket", ar[0]!!.toInt());
            }
        }

        // The postfix is added only when at least one change message was written.
        if (sbf.length > 0)
            sbf.append(resources.getString(R.string.orderChangesPostfixText))

        //reload basket
        loadOrderRows()
        // trim drops the trailing newline. The text is empty when nothing changed.
        msg.obj = sbf.toString().trim();
        msg.what = MSG_SUCCESS
    }

    /**
     * Returns an empty string when the product can be ordered normally. It has a side effect: for
     * unavailable statuses it deletes the basket row.
     */
    private fun checkProductStatus(statusId: Int, rowId: Int) : String {
        var result = ""

        if (statusId == 2 ||
            statusId == resources.getInteger(R.integer.PRODUCT_STATUS_OUT_OF_STOCK_ID) ||
            statusId == resources.getInteger(R.integer.PRODUCT_STATUS_COMING_SOON_ID)
        ) {
            result = "unavailable."
            //delete row
            mdFileController.localDatabase.deleteRow("tbl_order_basket", rowId);
        } else if (statusId == resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID)) {
            result = "available in pre-order only."
        }

        return result
    }

    private fun createCustomer(phone:String) {
        // The generated password is kept in the field, so later calls reuse the same value instead
        // of making a new one.
        if(password.isNullOrEmpty())
            password = mdFileController.randomString(20, 20)

        //build url
        val url = resources.getString(R.string.apiFolderOpen)+
                resources.getString(R.string.urlPropertyCustomerCreate)

        //init params
        val arr = arrayOf(resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.jsonParam_name),
            resources.getString(R.string.urlParam_phoneCustomerCreate),
            resources.getString(R.string.urlParam_password),
            resources.getString(R.string.urlParam_DOB))

        //init param values
        val arrValues = arrayOf(companyId,
            paramObjAtClick!![1]!!,
            phone,
            password,
            paramObjAtClick!![3]
        )

        //create obj
        val obj = mdFileController.dataHelper.toJsonObject(arr, arrValues)

        // submit customer params
        Thread(CreateCustomerRunnable(this, url, obj, phone)).start()
    }

    /**
     * Deletes every non-null row currently in orderRows. orderRows itself is not reloaded here.
     */
    private fun clearBasket(arr: Array<String>) {

        for (ar in this.orderRows!!) {
            if (ar != null)
                mdFileController.localDatabase.deleteRow("tbl_order_basket", ar[0]!!.toInt())
        }
    }

    /**
     * These accessors expose private fields to code outside the fragment that is handed the
     * instance.
     */
    companion object {

        fun refreshBasket(forU: OrderFormFragment) {
            forU.hideProgressDialog()
        }

        fun getPassword(forU: OrderFormFragment): String? {
            return forU.password
        }

        fun applyStatus(forU: OrderFormFragment, orderAddressId: String) {
            forU.updateCustomerInfo(orderAddressId)
        }

        fun getCompanyId(forU: OrderFormFragment): String {
            return forU.companyId
        }

        fun getScreenWidth(forU: OrderFormFragment): Int {
            return forU.width
        }

        fun getPhoneNumber(forU: OrderFormFragment): String {
            return forU.phoneNumber
        }

        fun getScreenHeight(forU: OrderFormFragment): Int {
            return forU.height
        }

        fun getDobDialog(forU: OrderFormFragment): Dialog {
            return forU.dobDialog
        }

        fun getMdFileController(forU: OrderFormFragment): AppHelper {
            return forU.mdFileController
        }

    }
}
