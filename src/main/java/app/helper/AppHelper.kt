/*
 * Holds shared app state and helpers: encrypted preference storage, OTP dialogs and their
 * countdown, config loading, HTML and text formatting, image loading and layout sizing.
 * Construction decrypts a config asset chosen by companyID and takes keySalt, baseUrl and apiUrl
 * from its lines. It also creates the local image folder and the DataRepository, so the other
 * methods can rely on those fields. Most preference methods go through getPreferences and
 * AesCipher, and a value must be decrypted with the same password it was encrypted with: keySalt,
 * or the caller's vPswd for several listener-file entries. The single otpDialog is configured by
 * showOtp*Dialog and showBackOtpDialog, each of which calls prepareOtpDialog first, and the
 * countdown Timer is started by resetOtpInput or resetOtpInputField.
 */
package app.helper

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.callback.OnViewClickListener
import app.crypto.AesCipher
import app.font.FontIconCodec
import com.sm3.utba.anycall.R
import com.sm3.model.AppSync
import com.sm3.model.DataRepository
import com.sm3.model.UtbaFileUploader
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.Vector
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor values feed AppSync and DataRepository. companyID also names the config asset
 * and is part of its decryption key, so a wrong value makes init fail when it reads the config
 * lines.
 */
class AppHelper(
    private val context: Context,
    private val applicationID: String,
    private val dbName: String,
    private val buildFlavorName: Int,
    private val companyID: String
) {

    // ---- OTP dialog / timer state ----
    private lateinit var otpDialog: Dialog
    /**
     * Created only in cancelOtpCountdownTimer. cancelOtpTimer calls cancel without an
     * isInitialized check, so calling it before any countdown has started throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var otpTimer: Timer
    /**
     * The getter is renamed on the JVM because the property's generated getOtpCountdown would
     * clash with the explicit getOtpCountdown() function further down.
     */
    @get:JvmName("otpCountdownRef")
    var otpCountdown: Int = 0
        /**
         * The value is in milliseconds, because formatCountdown divides it by 1000. Only
         * setOtpCountdown and resetOtpInput() write it from outside the property itself.
         */
        private set

    /**
     * Character cap used by truncateBody, and by formatHtmlBody for every variant except the
     * full-text one.
     */
    private val maxBodyLength = 250
    /**
     * Five minutes in milliseconds. resetOtpInput() loads it into otpCountdown, which
     * formatCountdown then renders as '05 : 00'.
     */
    private val otpTimeoutMillis = 300000

    /**
     * Page wrapper that declares a font from the app assets. Callers put the body in place with a
     * case-insensitive replace of the htmlBodyReplaceString resource text.
     */
    private val htmlTemplate = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;\" charset=\"UTF-8\"> <style>@font-face {font-family: 'myFont'; src: url('file:///android_asset/fonts/ut_sm3_roboto_2020_20200815.ttf');}body {font-family: 'verdana';}</style></head><body style=\"font-family: myFont\">~UTBABd~</body></html>"
    /**
     * The same wrapper without the custom font. formatHtmlBody and buildYoutubeHtml pick it for
     * the plain-HTML variant.
     */
    private val htmlPlainTemplate = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;\" charset=\"UTF-8\"> </head><body>~UTBABd~</body></html>"
    /**
     * Video iframe chosen by checkVideoLink for links containing 'v='. buildYoutubeHtml later
     * fills its height and ID markers.
     */
    private val youtubeEmbedTemplate = "<br><iframe width=\"100%\" height=\"~UTBAVdoH~\" src=\"https://www.youtube.com/embed/~UTBAVdo~\" frameborder=\"0\" allowfullscreen></iframe>"
    /**
     * Live-stream iframe chosen by checkVideoLink for channel links. Its ID slot then takes the
     * channel segment that extractVideoId returns.
     */
    private val youtubeLiveTemplate = "<br><iframe width=\"100%\" height=\"~UTBAVdoH~\" src=\"https://www.youtube.com/embed/live_stream?channel=~UTBAVdo~\" frameborder=\"0\" allowfullscreen></iframe>"

    // ---- Core services/managers ----
    private var syncDatabase: AppSync = AppSync(context, applicationID, dbName, buildFlavorName, companyID)
    /**
     * The setter is renamed on the JVM so it does not clash with the explicit
     * setDialogNeedsRebuild function. The flag starts true, so the first prepareOtpDialog builds a
     * dialog. showOtpMessageDialog and the exit confirmation set it again, and createOtpDialog
     * clears it.
     */
    @set:JvmName("dialogNeedsRebuildSet")
    var dialogNeedsRebuild = true
    /**
     * The getter is renamed to avoid a JVM clash with getZawgyiTypeface(). styleLabel and
     * showWaitDialog always apply this typeface, while the OTP dialog and the multi-icon bitmap
     * apply it only below Android O.
     */
    @get:JvmName("zawgyiTypefaceRef")
    val zawgyiTypeface: Typeface = FontIconCodec.loadTypeface(context)
    /**
     * Declared before the init block, so it already exists when init decrypts the config. Kotlin
     * runs property initializers and init blocks in source order.
     */
    private var cipher: AesCipher = AesCipher(context)

    // ---- UI/layout helpers ----
    private var largeIconSize: Int = context.resources.getDimension(R.dimen.favIconLarge).toInt()
    /**
     * Pixel sizes from dimension resources. styleFavoriteLabel gives the label the large size when
     * mFavDow is 1 and this small size otherwise.
     */
    private var smallIconSize: Int = context.resources.getDimension(R.dimen.favIconSmall).toInt()

    // ---- Config / credentials ----
    private var configTokens: Array<String>
    private var keySalt: String
    @get:JvmName("baseUrlRef")
    val baseUrl: String
    @get:JvmName("apiUrlRef")
    val apiUrl: String
    /**
     * Set in init. getLocalImagePath appends folder names to it directly, with no separator added.
     */
    lateinit var baseLocalImagePath: String
    /**
     * Renamed getter to avoid a JVM clash with getLocalDatabase(). Created at the end of init,
     * after the image folder.
     */
    @get:JvmName("localDatabaseRef")
    val localDatabase: DataRepository

    /**
     * Order matters here: the config must be decrypted before keySalt and the URLs are assigned,
     * and baseLocalImagePath must be set before its directory is created.
     */
    init {
        getScreenSize()
        getScaledDensity()

        // The decrypted text is split on CRLF only. Bare LF line ends give a single line, so the
        // index reads below throw, as they do for text with fewer than seven lines. A null result
        // from decryption throws at the !!.
        val sAry = readConfigText(context)!!.trim().split("\r\n".toRegex())
        val token = sAry[0].split("\\|".toRegex())
        configTokens = token.toTypedArray()
        keySalt = sAry[1]
        baseUrl = sAry[2]
        // The two literals never match, so apiUrl always comes from line index 6. getConfigLine
        // uses the same switch.
        if ("prod" == "dev") {
            apiUrl = sAry[7]
        } else {
            apiUrl = sAry[6]
        }

        try {
            val base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The folder name is the part of applicationID after its last dot, so 'a.b.shop' gives
            // 'shop'. An ID without a dot gives the whole ID, because lastIndexOf returns -1 and
            // the cut starts at 0.
            val firstPos = applicationID.lastIndexOf(".") + 1
            val nPos = applicationID.length
            val localImagePath = applicationID.substring(firstPos, nPos)
            // getExternalFilesDir returns null when shared storage is unavailable. In that case
            // the path is built by hand under the external storage root.
            baseLocalImagePath = if (base == null) {
                Environment.getExternalStorageDirectory().toString() + "/Android/data/" + applicationID + "/" + localImagePath
            } else {
                base.toString() + "/" + localImagePath
            }
        } catch (e1: Exception) {
            // If the block above throws before assigning, baseLocalImagePath stays unset and the
            // File call below throws UninitializedPropertyAccessException.
            e1.printStackTrace()
        }
        val filePath = File(baseLocalImagePath)
        // mkdirs also creates missing parents. Its boolean result is ignored, so a failure only
        // shows up later when images are written.
        if (!filePath.exists()) {
            filePath.mkdirs() // Create the directory
        }
        localDatabase = DataRepository(context, dbName, buildFlavorName)
        // createTables runs only when isOpen reports false for the new repository.
        if (!localDatabase.isOpen()) {
            localDatabase.createTables()
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package. That exception, and any
     * other, is logged and turned into false.
     */
    fun isAppInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns false early when there is no active network, and otherwise true only when the active
     * network reports CONNECTED.
     */
    fun isNetworkConnected(): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connMgr.activeNetworkInfo ?: return false
        val info = connMgr.activeNetworkInfo
        return info != null && info.state == NetworkInfo.State.CONNECTED
    }

    /**
     * Returns today's 23:59:59.000 in the device's default time zone, as epoch milliseconds.
     */
    fun getEndOfDayMillis(): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * Local midnight at the start of today. Together with getEndOfDayMillis it brackets the
     * current day.
     */
    fun getStartOfDayMillis(): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * Uses the default time zone, so a timestamp close to the turn of a year can give different
     * years on devices in different zones.
     */
    fun getYear(dateMillis: Long): Int {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(dateMillis)
        return calendar[Calendar.YEAR]
    }

    /**
     * This reads the API-login preference file, not the app-info file used by isApiTokenExpired.
     * It is expired when no expiry is stored, when decryption fails, or when the current time is
     * past the stored milliseconds.
     */
    fun isLoginExpired(context: Context): Boolean {
        val spf: String = context.resources.getString(R.string.apiLoginSpfFileName)
        val sPrefs = getPreferences(spf)
        val apiTokenExpire = sPrefs.getString(context.resources.getString(R.string.spfExpTime), null)
        if (apiTokenExpire != null) {
            val exp = cipher.decrypt(keySalt, apiTokenExpire)
            // The check uses <=, so an expiry equal to now still counts as valid. A decrypted
            // value that is not numeric throws NumberFormatException at toLong.
            if (exp != null && System.currentTimeMillis() <= exp.toLong()) {
                return false
            }
        }
        return true
    }

    /**
     * Reads the expiry that saveLoginInfo writes to the app-info file, not the API-login expiry. A
     * missing value counts as expired, and a value that fails to decrypt throws
     * NullPointerException at the !!.
     */
    fun isApiTokenExpired(): Boolean {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val expTime = context.getSharedPreferences(spf, Context.MODE_PRIVATE)
            .getString(context.resources.getString(R.string.spfExpTime), null) ?: return true
        val exp = cipher.decrypt(keySalt, expTime)
        val mills = System.currentTimeMillis()
        return mills > exp!!.toLong()
    }

    /**
     * Stores the code as decimal text, which getApiTokenCode parses back with toInt.
     */
    fun setApiTokenCode(context: Context, apiTokenCode: Int) {
        val spf: String = context.resources.getString(R.string.appInfoSpfFileName)
        val sp = context.resources.getString(R.string.spfApiTokenCode)
        saveEncryptedPref(spf, sp, apiTokenCode.toString(), keySalt)
    }

    /**
     * Returns 0 when nothing is stored or decryption gives null. A non-numeric plaintext throws
     * NumberFormatException.
     */
    fun getApiTokenCode(context: Context): Int {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val sPrefs = getPreferences(spf)
        val sApiTokenCode = context.resources.getString(R.string.spfApiTokenCode)
        val apiTokenCode = sPrefs.getString(sApiTokenCode, null)
        var result = 0
        if (apiTokenCode != null) {
            val tempResult = cipher.decrypt(this.keySalt, apiTokenCode)
            if (tempResult != null) result = tempResult.toInt()
        }
        return result
    }

    /**
     * Looks up the platform dimension 'status_bar_height' by name and returns 0 when the system
     * has no such resource. calculateLayoutSize case 14 subtracts this value.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) result = context.resources.getDimensionPixelSize(resourceId)
        return result
    }

    /**
     * Returns the token saved by saveApiToken, or null when none is stored or decryption fails.
     */
    fun getApiLoginToken(context: Context): String? {
        val spf: String = context.resources.getString(R.string.apiLoginSpfFileName)
        val sPrefs = getPreferences(spf)
        val apiLoginToken = sPrefs.getString(context.resources.getString(R.string.spfApiToken), null)
        var result: String? = null
        if (apiLoginToken != null) {
            result = cipher.decrypt(this.keySalt, apiLoginToken)
        }
        return result
    }

    /**
     * Writes the token and an expiry of now + 3,600,000 ms (one hour) in one commit to the
     * API-login file, which isLoginExpired reads.
     */
    fun saveApiToken(context: Context, token: String, token_expire: String) {
        val expTime = (System.currentTimeMillis() + 3600000).toString()
        val spf = context.resources.getString(R.string.apiLoginSpfFileName)
        val keys = arrayOf(
            context.resources.getString(R.string.spfApiToken),
            context.resources.getString(R.string.spfExpTime)
        )
        saveEncryptedPrefs(spf, keys, arrayOf(token, expTime), keySalt)
    }

    /**
     * Returns an empty string, not null, when the value is missing or does not decrypt.
     * saveCustomerCredentials writes this key together with the phone.
     */
    fun getCustomerPswd(): String {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(appPref)
        val vPswd = vPref.getString(context.resources.getString(R.string.spfVCustomerPswd), null)
        if (vPswd != null) {
            val capPswd = cipher.decrypt(keySalt, vPswd)
            if (capPswd != null) return capPswd
        }
        return ""
    }

    /**
     * Same pattern as getCustomerPswd, for the phone key. The stored text is returned as saved,
     * with no normalizePhone applied.
     */
    fun getCustomerPhone(): String {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(appPref)
        val vPhone = vPref.getString(context.resources.getString(R.string.spfVCustomerPh), null)
        if (vPhone != null) {
            val capPhone = cipher.decrypt(keySalt, vPhone)
            if (capPhone != null) return capPhone
        }
        return ""
    }

    /**
     * Returns the type saved by saveRequestOtpType, or 0 when it is absent or does not decrypt.
     * Non-numeric text throws NumberFormatException.
     */
    fun getRequestOtpType(): Int {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(appPref)
        val vReqOtpType = vPref.getString(context.resources.getString(R.string.spfRequestOTPType), null)
        if (vReqOtpType != null) {
            val tempResult = cipher.decrypt(keySalt, vReqOtpType)
            if (tempResult != null) return tempResult.toInt()
        }
        return 0
    }

    /**
     * 22 is returned both when nothing is stored and after resetOtpState, which writes 22
     * explicitly, so callers cannot tell those cases apart.
     */
    fun getOtpStatus(): Int {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(appPref)
        val vOtpStatus = vPref.getString(context.resources.getString(R.string.spfOTPStatus), null)
        var result = 22
        if (vOtpStatus != null) {
            val tempResult = cipher.decrypt(keySalt, vOtpStatus)
            if (tempResult != null) result = tempResult.toInt()
        }
        return result
    }

    /**
     * Overwrites the value that getOtpStatus reads. resetOtpState calls it with 22.
     */
    fun setOtpStatus(nStatus: Int) {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vOTPStatus: String = context.resources.getString(R.string.spfOTPStatus)
        saveEncryptedPref(appPref, vOTPStatus, nStatus.toString(), keySalt)
    }

    fun saveRequestOtpType(reqType: Int) {
        val apppref = context.resources.getString(R.string.appInfoSpfFileName)
        val vReqOTPType = context.resources.getString(R.string.spfRequestOTPType)
        saveEncryptedPref(apppref, vReqOTPType, reqType.toString(), keySalt)
    }

    /**
     * Zeroes only the five-minute counter that isOtpLockedFiveMin reads. The daily counter and the
     * stored error time are left unchanged.
     */
    fun resetOtpErrorTime() {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vOtpError: String = context.resources.getString(R.string.spfOTPErrorCount5Min)
        saveEncryptedPref(appPref, vOtpError, "0", keySalt)
    }

    /**
     * Returns true and calls resetOtpState when the stored error time is below 1 or more than
     * 86,400,000 ms (24 h) old. A more recent time returns false. With no stored time, or one that
     * does not decrypt, it returns true without resetting. For example, an error time 25 hours
     * back gives nDiff of 90,000,000, so the counters are cleared.
     */
    fun isOtpErrorWindowExpired(): Boolean {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(appPref)
        val OTPErrorTime = context.resources.getString(R.string.spfOTPErrorTime)
        val lastErrorTime = vPref.getString(OTPErrorTime, null)
        if (lastErrorTime != null) {
            val tempErrorTime = cipher.decrypt(keySalt, lastErrorTime)
            if (tempErrorTime != null) {
                val currentTime = System.currentTimeMillis()
                val nDiff = currentTime - tempErrorTime.toLong()
                // && binds tighter than ||, so this reads as (time > 0 and older than a day) or
                // time < 1. The 0 written by resetOtpState falls in the second case, so each later
                // call resets again.
                if (tempErrorTime.toLong() > 0 && nDiff > 86400000 || tempErrorTime.toLong() < 1) {
                    resetOtpState()
                } else {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Shared reader for the OTP counters. It returns 0 when the key is missing or decryption
     * fails, and a non-numeric plaintext throws NumberFormatException.
     */
    private fun readIntPref(key: String): Int {
        val fName = context.resources.getString(R.string.appInfoSpfFileName)
        var totalTimes = 0
        val sPref = getPreferences(fName)
        val readValue = sPref.getString(key, null) ?: return totalTimes
        val totalTimesV = cipher.decrypt(keySalt, readValue) ?: return totalTimes
        totalTimes = totalTimesV.toInt()
        return totalTimes
    }

    /**
     * Returns the text that saveSettingJson stored under spfSettingText, decrypted, or null when
     * it is absent.
     */
    fun getSettingLabels(): String? {
        var customerName: String? = null
        val spf: String = context.resources.getString(R.string.settingLabelsSpfFileName)
        val sPrefs = getPreferences(spf)
        val sNameObj = context.resources.getString(R.string.spfSettingText)
        val capName = sPrefs.getString(sNameObj, null)
        if (capName != null) customerName = cipher.decrypt(keySalt, capName)
        return customerName
    }

    /**
     * Returns the buyer name written by saveCustomerName, or null when it is absent or does not
     * decrypt.
     */
    fun getUserName(context: Context): String? {
        var customerName: String? = null

        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val sPrefs = getPreferences(spf)
        val buyName = sPrefs.getString(context.resources.getString(R.string.spfBuyerName), null)
        if (buyName != null) customerName = cipher.decrypt(keySalt, buyName)

        return customerName
    }

    fun saveCustomerName(context: Context, name: String) {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val sBuyerName = context.resources.getString(R.string.spfBuyerName)
        saveEncryptedPref(spf, sBuyerName, name, keySalt)
    }

    /**
     * Locks once the count reaches 3. Within this class only resetOtpState, through
     * resetDailyOtpErrors, sets the count back to 0.
     */
    fun isOtpLockedDaily(): Boolean {
        val sDailyKey = context.resources.getString(R.string.spfOTPErrorCount24Hr)
        val totalTimes = readIntPref(sDailyKey)
        return (totalTimes >= 3)
    }

    /**
     * Same threshold of 3 for the five-minute counter. No elapsed time is checked here, so the
     * lock lasts until resetOtpErrorTime or resetOtpState zeroes the counter.
     */
    fun isOtpLockedFiveMin(): Boolean {
        val sFiveMinKey = context.resources.getString(R.string.spfOTPErrorCount5Min)
        val totalTimes = readIntPref(sFiveMinKey)
        return totalTimes >= 3
    }

    /**
     * Reads the current count through readIntPref and writes count + 1. For example, 2 becomes 3,
     * after which isOtpLockedDaily returns true.
     */
    fun incrementDailyOtpErrors() {
        val tempDaily = readIntPref(context.resources.getString(R.string.spfOTPErrorCount24Hr)) + 1
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val OTPDailyExhausted: String =
            context.resources.getString(
                R.string.spfOTPErrorCount24Hr
            )
        saveEncryptedPref(appPref, OTPDailyExhausted, tempDaily.toString(), keySalt)
    }

    /**
     * Same increment for the five-minute counter. Starting from 0, the third call makes
     * isOtpLockedFiveMin true.
     */
    fun incrementFiveMinOtpErrors() {
        val tempFiveMin = readIntPref(context.resources.getString(R.string.spfOTPErrorCount5Min)) + 1
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val OTPFiveMinLock = context.resources.getString(R.string.spfOTPErrorCount5Min)
        saveEncryptedPref(appPref, OTPFiveMinLock, tempFiveMin.toString(), keySalt)
    }

    /**
     * Encrypts with the caller's vPswd rather than keySalt, so isNetworkListenerNeeded must be
     * given the same password.
     */
    fun saveNetworkListenerFlag(context: Context, vPswd: String, nCount: Int) {
        val sPrefName = context.resources.getString(R.string.appListenerSpfFileName)
        val sp = context.resources.getString(R.string.spfIsNeedNetworkListener)
        val nCountV = nCount.toString()
        saveEncryptedPref(sPrefName, sp, nCountV, vPswd)
    }

    /**
     * Returns true when no flag is stored. Otherwise it is true only when the decrypted value is
     * the integer 1. A wrong password or a non-numeric value is caught and gives false.
     */
    fun isNetworkListenerNeeded(context: Context, vPswd: String): Boolean {
        val sPrefName = context.resources.getString(R.string.appListenerSpfFileName)
        val storedFlag = getPreferences(sPrefName)
            .getString(context.resources.getString(R.string.spfIsNeedNetworkListener), null) ?: return true
        val flagValue = cipher.decrypt(vPswd, storedFlag)
        var result = false
        try {
            result = flagValue!!.toInt() == 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Index 1 of getVersionInfo (the link) must be non-empty. A status at index 2 other than 1
     * then blocks the result for 24 hours after the time saved by saveUpdatePageShownTime, while
     * status 1 skips that wait. An empty or non-numeric status throws inside the try and the
     * method ends with false.
     */
    fun shouldShowOtpError(context: Context, vPswd: String): Boolean {
        val strStoredValue = getVersionInfo(context)
        val sPrefName = context.resources.getString(R.string.appListenerSpfFileName)
        val sPrefs = getPreferences(sPrefName)
        val capStoredData = sPrefs.getString(context.resources.getString(R.string.spfVUpdPgShowTime), null)
        var result = false
        try {
            if (strStoredValue[1]!!.isNotEmpty()) {
                if (strStoredValue[2]!!.toInt() != 1 && capStoredData != null) {
                    val capStoredDate = cipher.decrypt(vPswd, capStoredData)
                    val nowMillis = System.currentTimeMillis()
                    // For example, a page shown 3 hours ago gives 10,800,000 ms, which is below
                    // 86,400,000, so the method returns false.
                    if ((nowMillis - capStoredDate!!.toLong()) < 86400000) return false
                }
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Records the current time, encrypted with vPswd. shouldShowOtpError measures its 24-hour gap
     * from this value, so both must use the same password.
     */
    fun saveUpdatePageShownTime(context: Context, vPswd: String) {
        val spf = context.resources.getString(R.string.appListenerSpfFileName)
        val appKey = context.resources.getString(R.string.spfVUpdPgShowTime)
        val dataV = System.currentTimeMillis().toString()
        saveEncryptedPref(spf, appKey, dataV, vPswd)
    }

    /**
     * Stores the current time under the last-version-check key, encrypted with the caller's vPswd.
     */
    fun saveLastVersionCheckTime(context: Context, vPswd: String) {
        val spf = context.resources.getString(R.string.appListenerSpfFileName)
        val appKey = context.resources.getString(R.string.spfLastVersionCheckTime)
        val dataV = System.currentTimeMillis().toString()
        saveEncryptedPref(spf, appKey, dataV, vPswd)
    }

    /**
     * The sync is due (true) unless the stored time is less than 24 hours old. A value that does
     * not decrypt or is not numeric is swallowed and leaves the result true, so the sync then
     * runs.
     */
    fun isNotificationSyncDue(context: Context, vPswd: String): Boolean {
        val spf = context.resources.getString(R.string.appListenerSpfFileName)
        val sPrefs = getPreferences(spf)
        val storedAt = sPrefs.getString(context.resources.getString(R.string.spfApiNotiSyncTime), null)
        var result = true
        if (storedAt != null) {
            val storedAtV = cipher.decrypt(vPswd, storedAt)
            try {
                val nowAt = System.currentTimeMillis()
                val checkDone = nowAt - (storedAtV!!.toLong())
                if (checkDone < 86400000) result = false
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Pairs with isNotificationSyncDue. Both calls must pass the same vPswd, or the stored time
     * cannot be read back.
     */
    fun saveNotiSyncTime(context: Context, vPswd: String) {
        val spf = context.resources.getString(R.string.appListenerSpfFileName)
        val appKey = context.resources.getString(R.string.spfApiNotiSyncTime)
        val dataV = System.currentTimeMillis().toString()
        saveEncryptedPref(spf, appKey, dataV, vPswd)
    }

    /**
     * commit writes synchronously on the calling thread and its success result is ignored. The
     * value is encrypted with password, so the reader must decrypt with that same password.
     */
    private fun saveEncryptedPref(spfFileName: String, key: String, value: String, password: String) {
        val editor = getPreferences(spfFileName).edit()
        editor.putString(key, cipher.encrypt(password, value))
        editor.commit()
    }

    /**
     * All pairs share one editor and one commit, so they are written together. values needs at
     * least keys.size entries or the indexing throws; extra values are ignored.
     */
    private fun saveEncryptedPrefs(spfFileName: String, keys: Array<String>, values: Array<String>, password: String) {
        val editor = getPreferences(spfFileName).edit()
        for (i in keys.indices) {
            editor.putString(keys[i], cipher.encrypt(password, values[i]))
        }
        editor.commit()
    }

    /**
     * Private-mode file. Android caches SharedPreferences per file name, so repeated calls with
     * the same name reuse one instance.
     */
    fun getPreferences(spfFileName: String): SharedPreferences {
        return context.getSharedPreferences(spfFileName, Context.MODE_PRIVATE)
    }

    /**
     * Lets other classes encrypt and decrypt values in the same format as the preferences written
     * here.
     */
    fun getCipher(): AesCipher {
        return cipher
    }

    fun getDataHelper(): AppSync {
        return syncDatabase
    }

    fun getZawgyiTypeface(): Typeface {
        return zawgyiTypeface
    }

    fun getCompanyId(): String {
        return companyID
    }

    /**
     * For a watch link it returns the text after 'v=' up to the next '&', so a query of
     * 'v=abc123&t=5' gives 'abc123'. For a channel link it returns the segment after 'channel/' up
     * to '/' or '&'. Input without the YouTube host comes back unchanged, and a YouTube link with
     * neither marker gives ''.
     */
    fun extractVideoId(videoLink: String): String {
        if (videoLink == "") return ""
        var result = videoLink
        if (videoLink.contains("www.youtube.com", true)) {
            var firstPos = videoLink.indexOf("v=")
            if (firstPos > 0) {
                firstPos += 2
                // substringBefore starts searching at the ID, so an '&' earlier in the link is
                // ignored. When no '&' follows, the whole link is kept and the cut below runs to
                // its end.
                val host = substringBefore(videoLink, firstPos, "&")
                result = host.substring(firstPos, host.length)
            } else {
                val channelPos = videoLink.indexOf("channel/")
                val startPos = channelPos + 8
                // This cut runs before the channelPos check. With no 'channel/', the start is -1 +
                // 8 = 7, but the check below returns '' before that start is used to cut.
                val host = substringBefore(substringBefore(videoLink, startPos, "/"), startPos, "&")
                if (channelPos <= 0) {
                    return ""
                }
                result = host.substring(startPos, host.length)
            }
        }
        return result
    }

    /**
     * Returns a template that still contains its markers; buildYoutubeHtml fills them later. A
     * link without the YouTube host, or a YouTube link with neither 'v=' nor 'channel/', is
     * returned as is and lands in the page unchanged.
     */
    private fun checkVideoLink(host: String?): String {
        if (host == null || host == "") return ""
        var result: String = host
        if (host.contains("www.youtube.com", true)) {
            if (host.indexOf("v=") > 0) {
                result = youtubeEmbedTemplate
            } else if (host.indexOf("channel/") > 0) {
                result = youtubeLiveTemplate
            }
        }
        return result
    }

    /**
     * style 0 keeps the default theme. The dialog is shown before it is returned, so callers such
     * as showWaitDialog can look up its views right away. It can be cancelled only when
     * isCancelable is true.
     */
    fun createAndShowDialog(context: Context, layoutId: Int, style: Int, isCancelable: Boolean): Dialog {
        val layout = layoutId
        val builder: AlertDialog.Builder = if (style != 0) {
            AlertDialog.Builder(context, style)
        } else {
            AlertDialog.Builder(context)
        }
        // Builder.setView(int) exists only from API 21, so older versions inflate the layout by
        // hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(layout)
        } else {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(layout, null, false)
            builder.setView(view)
        }
        builder.setCancelable(isCancelable)
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    /**
     * Returns null rather than an empty array when no value qualifies. Each reported value appears
     * only once, because of the contains check.
     */
    fun findDuplicates(str: Array<String>, minCount: Int): Array<String>? {
        val repeated = Vector<String>()
        for (i in str.indices) {
            var count = 0
            for (j in i + 1 until str.size) {
                if (str[i] == str[j]) {
                    // The first match counts as 2, so the count includes str[i] itself.
                    if (count == 0) count += 2 else count++
                }
                // Only consecutive repeats are counted
                if (count < 1) break
                // The scan breaks early only while count is 0, that is when str[i+1] differs.
                // After one match, later equal items still count even with other values between
                // them. With minCount 3, [a, a, b, a] reaches count 2 at j=1 and 3 at j=3, so 'a'
                // is reported.
                if (count >= minCount && !repeated.contains(str[j])) {
                    repeated.add(str[j])
                    break
                }
            }
        }
        if (repeated.size > 0) {
            val result = Array(repeated.size) { "" }
            repeated.copyInto(result)
            return result
        }
        return null
    }

    /**
     * Only the full-text variant keeps bodies longer than maxBodyLength; every other variant is
     * cut to 250 characters. The plain-HTML variant uses the template without the font. The
     * description itself, cut or not, is what replaces the body marker.
     */
    fun formatHtmlBody(rawBodyText: String, buildVariantName: String): String {
        var description = rawBodyText
        if (description == "") return ""
        if (buildVariantName != context.resources.getString(R.string.variantFullText)) {
            if (description.length > maxBodyLength) description = description.substring(0, maxBodyLength)
        }
        val template = if (buildVariantName == context.resources.getString(R.string.variantPlainHtml)) htmlPlainTemplate else htmlTemplate
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(description, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            Html.fromHtml(description)
        }
        Linkify.addLinks(SpannableString(text), Linkify.ALL)
        return template.replace(context.getString(R.string.htmlBodyReplaceString), description, true)
    }

    /**
     * Cuts the text to its first 250 characters. Shorter or empty text is returned unchanged.
     */
    fun truncateBody(rawBodyText: String): String {
        var description = rawBodyText
        if (description == "") {
            description = ""
        } else if (description.length > maxBodyLength) {
            description = description.substring(0, maxBodyLength)
        }
        return description
    }

    /**
     * With a non-empty youtubeID, isMatched true puts the embed above the text with two breaks
     * between them, and false puts it after the text following one break. Except in the plain-HTML
     * variant, the text goes through FontIconCodec.shiftCharsUp before the embed is joined to it.
     */
    fun buildYoutubeHtml(
        rawBodyText: String,
        youtubeID: String,
        isMatched: Boolean,
        videoLink: String,
        buildVariantName: String
    ): String {
        var description = rawBodyText
        val isCapAvailable = buildVariantName != context.resources.getString(R.string.variantPlainHtml)
        val template = if (!isCapAvailable) htmlPlainTemplate else htmlTemplate
        val text = getScreenSize()[0].toDouble()
        val dimension = getScaledDensity().toDouble()
        // Embed height is screen width × 0.65 / scaledDensity. For example, a width of 1080 px and
        // a density of 3.0 give 702 / 3 = 234.
        val boundHeight = (text * 0.65 / dimension).toInt()
        if (youtubeID != "") {
            if (isMatched) {
                val builder = StringBuilder()
                builder.append(checkVideoLink(videoLink))
                builder.append("<br><br>")
                if (isCapAvailable) description = FontIconCodec.shiftCharsUp(description)
                description = builder.append(description).toString()
            } else {
                if (isCapAvailable) description = FontIconCodec.shiftCharsUp(description)
                description = description + "<br>" + checkVideoLink(videoLink)
            }
        } else {
            if (isCapAvailable) description = FontIconCodec.shiftCharsUp(description)
        }
        // The markers are replaced after the parts are joined and without regard to case, so
        // markers from the embed template and from the description both receive the height and the
        // ID.
        description =
            description.replace(context.resources.getString(R.string.embedYoutubeHeightReplaceString), boundHeight.toString(), true)
        description =
            description.replace(context.resources.getString(R.string.embedYoutubeReplaceString), youtubeID, true)
        return template.replace(context.resources.getString(R.string.htmlBodyReplaceString), description, true)
    }

    /**
     * actionID 2 and 3 give the codes 19 and 20, each paired with the string stored under a
     * resource-named JSON key, or '' when that key is absent. Any other ID gives 18 and ''. A
     * non-numeric actionID throws NumberFormatException, and text that is not a JSON object throws
     * JSONException.
     */
    fun parseFeatureAction(actionID: String, highlightObjText: String): Array<String> {
        val slArySearch =
            JSONObject(highlightObjText)
        val hltArights: Array<String>
        val hltType = actionID.toInt()
        when (hltType) {
            2 -> {
                val prices = context.resources.getString(R.string.showID_IDKey)
                val hltArightGV = if (slArySearch.has(prices)) slArySearch.getString(prices) else ""
                hltArights = arrayOf(19.toString(), hltArightGV)
            }
            3 -> {
                val rateList = context.resources.getString(R.string.typeAnyKey)
                val hltArightGV = if (slArySearch.has(rateList)) slArySearch.getString(rateList) else ""
                hltArights = arrayOf(20.toString(), hltArightGV)
            }
            else -> {
                hltArights = arrayOf(18.toString(), "")
            }
        }
        return hltArights
    }

    /**
     * Column 10 of the company row holds the expiry in milliseconds; 0 or less means it never
     * expires. companyID must be numeric.
     */
    fun isProductOrderExpired(): Boolean {
        val fMainOrderData = localDatabase.getCompanyInfoById(companyID.toInt())
        var flag = false
        if (fMainOrderData != null) {
            // A null in column 10 throws at the !!, and non-numeric text throws
            // NumberFormatException.
            val oExpiredDate: String = fMainOrderData[10]!!
            val nExpDate = oExpiredDate.toLong()
            if (nExpDate > 0 && nExpDate <= System.currentTimeMillis()) {
                flag = true
            }
        }
        return flag
    }

    /**
     * posS and posE index into the text that shiftCharsUp returns, not into the raw price.
     * Positions out of range make setSpan throw IndexOutOfBoundsException. EXCLUSIVE_EXCLUSIVE
     * keeps the colour from spreading to text inserted at either edge.
     */
    fun buildColoredSpan(price: String?, posS: Int, posE: Int, priceColor: Int): SpannableString {
        val cPrice = FontIconCodec.shiftCharsUp(price)
        val rPriceSpan = SpannableString(cPrice)
        val colSPrice =
            ForegroundColorSpan(priceColor)
        rPriceSpan.setSpan(colSPrice, posS, posE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return rPriceSpan
    }

    /**
     * Same index rules as buildColoredSpan, but the range gets a strikethrough instead of a
     * colour.
     */
    fun convertPriceTicker(priceTicker: String, posS: Int, posE: Int): SpannableString {
        val cPrice = FontIconCodec.shiftCharsUp(priceTicker)
        val rPriceSpan = SpannableString(cPrice)
        val strikeSSpan = StrikethroughSpan()
        rPriceSpan.setSpan(strikeSSpan, posS, posE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return rPriceSpan
    }

    /**
     * Uses US grouping with NumberFormat's default of at most three fraction digits, so 1234567.5
     * gives '1,234,567.5' and 2.34567 gives '2.346'.
     */
    fun formatMoney(amount: Double): String {
        val formatter = NumberFormat.getInstance(Locale.US)
        return formatter.format(amount)
    }

    /**
     * Trims, turns each non-overlapping doubled textToRemove into one copy, then drops a trailing
     * copy. With ',', ' a,,b, ' becomes 'a,,b,', then 'a,b,', then 'a,b'. A run of three becomes
     * two, because the regex does not rescan its own output.
     */
    fun trimTrailing(originText: String, textToRemove: String): String {
        if (originText == "") return ""
        val oldStr = originText.trim { it <= ' ' }
        // Regex.escape and escapeReplacement make regex symbols and '$' in textToRemove match
        // literally.
        var newStr = Regex(Regex.escape(textToRemove + textToRemove))
            .replace(oldStr, Regex.escapeReplacement(textToRemove))
        if (newStr.endsWith(textToRemove)) {
            val nPos = newStr.lastIndexOf(textToRemove)
            if (nPos >= 0 && nPos <= newStr.length) {
                newStr =
                    newStr.substring(0, nPos)
            }
        }
        return newStr
    }

    /**
     * Text that is not a JSON object returns the price unchanged with an empty label, and an
     * object without 'code' throws JSONException. With '%', price 2000 and value '10' give 200
     * off, so ['1800.0', '10%']. With 'xz', value '5' and factor '100' give 500 off, so ['1500.0',
     * '5']. Any other code takes nothing off but is added to the label.
     */
    fun calculatePromoValue(
        promoName: String,
        configObjText: String,
        prices: Double,
        promotionValue: String,
        currencyFactor: String
    ): Array<String> {
        if (!isJsonObject(configObjText)) return arrayOf(prices.toString(), "")
        val orderDiscount = JSONObject(configObjText).getString("code")
        val subDisHw = when (orderDiscount) {
            "%" -> (promotionValue.toDouble() * prices) / 100
            "xz" -> promotionValue.toDouble() * currencyFactor.toDouble()
            else -> 0.0
        }
        return arrayOf(
            (prices - subDisHw).toString(),
            (promotionValue + if (orderDiscount == "xz") "" else orderDiscount)
        )
    }

    /**
     * Reads 'name:value' pairs separated by '|' and checks only 'start' and 'end' against now. A
     * value that is not six dash-separated numbers makes that bound false, which turns the
     * promotion off. A missing bound counts as open, and a later duplicate overwrites an earlier
     * one.
     */
    fun isPromoActive(promoParam: String): Boolean {
        val curTime =
            System.currentTimeMillis()
        val promoNameVal =
            promoParam.split("\\|".toRegex())
        val plName = context.resources.getString(R.string.dateTimeFormatForPromoParam)
        var isValidStart = true
        var isValidEnd = true
        for (promoItem in promoNameVal) {
            if (promoItem.isEmpty()) continue
            val promoNameValue = promoItem.split("\\:".toRegex())
            if (promoNameValue.size < 2) continue
            val curTimeS = promoNameValue[1].trim()
            // Pairs are split on ':', so a date must use dashes throughout, as in
            // 'end:YYYY-M-D-h-m-s'.
            val isLongDate = "\\d{4}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}".toRegex().matches(curTimeS)
            when (promoNameValue[0].lowercase(Locale.getDefault())) {
                "start" -> {
                    isValidStart = if (isLongDate) {
                        // Parses with the dateTimeFormatForPromoParam pattern in the default time
                        // zone. A value the pattern cannot read throws ParseException out of this
                        // method.
                        val sMillis = parseDateTime(promoNameValue[1], plName, false)
                        sMillis < 1 || curTime > sMillis
                    } else {
                        false
                    }
                }
                "end" -> {
                    isValidEnd = if (isLongDate) {
                        val eMillis = parseDateTime(promoNameValue[1], plName, false)
                        eMillis < 1 || eMillis > curTime
                    } else {
                        false
                    }
                }
            }
        }
        return isValidStart and isValidEnd
    }

    /**
     * Returns 0 for an empty string. Otherwise it parses with an English-locale formatter in the
     * default zone, or in GMT when isGmt is set, and throws ParseException on a mismatch. Each
     * call builds its own formatter, so concurrent calls share no SimpleDateFormat state.
     */
    fun parseDateTime(dateTime: String, format: String, isGmt: Boolean): Long {
        if (dateTime == "") return 0
        val formatter = SimpleDateFormat(
            format,
            Locale.ENGLISH
        )
        if (isGmt) {
            formatter.timeZone = TimeZone.getTimeZone("GMT")
        }
        val parseDate = formatter.parse(dateTime)
        return parseDate.time
    }

    /**
     * Returns '' for 0. Otherwise it formats in the default zone, or in GMT when isGmt is set,
     * using English month and day names.
     */
    fun formatDate(dateFormat: String, datetime: Long, isGmt: Boolean): String {
        if (datetime == 0L) return ""
        val dateTimeFormat = SimpleDateFormat(
            dateFormat,
            Locale.ENGLISH
        )
        if (isGmt) {
            dateTimeFormat.timeZone = TimeZone.getTimeZone("GMT")
        }
        val rDate = Date(datetime)
        return dateTimeFormat.format(rDate)
    }

    /**
     * When the bounds differ, the length is the number of values in minimum..maximum, so (4, 8)
     * gives 5 characters and minimum > maximum gives ''. Equal bounds give exactly minimum
     * characters. Each character is drawn from A–Z, a–z and 0–9.
     */
    fun randomString(minimum: Int, maximum: Int): String {
        val source = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return if (minimum != maximum) {
            (minimum..maximum).map { source.random() }.joinToString("")
        } else {
            List(minimum) { source.random() }.joinToString("")
        }
    }

    /**
     * Returns 0 when this package has no drawable with that name.
     */
    fun getDrawableId(resourceName: String): Int {
        return context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    }

    /**
     * Searches forwards from curPos for splitter, ignoring case. It returns the text before the
     * match only when the match is past index 0; otherwise it returns the whole string.
     */
    private fun substringBefore(dateStr: String, curPos: Int, splitter: String): String {
        var result = dateStr
        // curPos only sets where the search begins. The returned prefix always starts at index 0,
        // so callers then cut from their own start index.
        val secPos = dateStr.indexOf(splitter, curPos, true)
        if (secPos > 0) result = dateStr.substring(0, secPos)
        return result
    }

    /**
     * Strips one leading prefix, tested in the order '09', '+9509', '+959', then any '+', and then
     * trims. Both '09123456789' and '+959123456789' give '123456789'. The specific prefixes must
     * stay ahead of the bare '+' case, or only the '+' would be removed.
     */
    fun normalizePhone(rawPhone: String): String {
        var myPhone = rawPhone
        if (myPhone.startsWith("09")) {
            val nPos = myPhone.indexOf("09") + 2
            myPhone = myPhone.substring(nPos, myPhone.length)
        } else if (myPhone.startsWith("+9509")) {
            val nPos = myPhone.indexOf("+9509") + 5
            myPhone = myPhone.substring(nPos, myPhone.length)
        } else if (myPhone.startsWith("+959")) {
            val nPos = myPhone.indexOf("+959") + 4
            myPhone = myPhone.substring(nPos, myPhone.length)
        } else if (myPhone.startsWith("+")) {
            val nPos = myPhone.indexOf("+") + 1
            myPhone = myPhone.substring(nPos, myPhone.length)
        }
        return myPhone.trim()
    }

    fun maskPhoneNumber(rawPhone: String, replaceChar: String): String {
        val phoneNewF =
            normalizePhone(rawPhone)
        val nLength = phoneNewF.length
        // For example, '09123456789' normalises to '123456789' (9 characters). nHalf = (9 − 3) / 2
        // = 3, so with '*' the result is '123***789'. At four characters or fewer, nHalf is 0 and
        // every character is masked.
        val nHalf = (nLength - 3) / 2
        val oldPhone =
            StringBuffer()
        for (i in 0 until nLength) {
            if ((i < nHalf) || (i >= (nLength - nHalf))) {
                oldPhone.append(phoneNewF[i])
            } else {
                oldPhone.append(replaceChar)
            }
        }
        return oldPhone.toString().trim()
    }

    /**
     * Compares normalised forms, so '09123456789' matches a stored '+959123456789'. The stored
     * phone, the stored password and the given phone must all be non-empty, or the result is
     * false.
     */
    fun isSameCustomerPhone(phone: String?): Boolean {
        val stored = getCustomerCredentials(context)
        var result = false
        if (stored != null) {
            if (!stored[0].isNullOrEmpty() && !stored[1].isNullOrEmpty() && !phone.isNullOrEmpty()) {
                result = normalizePhone(stored[0]!!) == normalizePhone(phone)
            }
        }
        return result
    }

    /**
     * Each of the eight tables is seeded from its own asset only when countRows reports it empty,
     * so running this again after a partial import fills only the missing tables.
     */
    fun seedDefaultTables() {
        val myDataRetrieval = UtbaFileUploader(this, context, "sampleUTBA")
        if (localDatabase.countRows("tbl_company") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileCompany), "tbl_company")
        }
        if (localDatabase.countRows("tbl_tags") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileTag), "tbl_tags")
        }
        if (localDatabase.countRows("tbl_category") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileCategory), "tbl_category")
        }
        if (localDatabase.countRows("tbl_article") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileArticle), "tbl_article")
        }
        if (localDatabase.countRows("tbl_product") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileProduct), "tbl_product")
        }
        if (localDatabase.countRows("tbl_contact") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileContact), "tbl_contact")
        }
        if (localDatabase.countRows("tbl_app_setting") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileAppSetting), "tbl_app_setting")
        }
        if (localDatabase.countRows("tbl_feature") < 1) {//For Default Data Import
            myDataRetrieval.storeFile(null, context.resources.getString(R.string.assetsFileFeature), "tbl_feature")
        }
    }

    /**
     * Yes marks the OTP dialog for rebuilding before finishing the activity, so the next
     * prepareOtpDialog creates a new dialog instead of reusing one built on this activity.
     */
    fun showExitConfirmation(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure you want to exit?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, _ ->
                setDialogNeedsRebuild(true)
                dialog.dismiss()
                activity.finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.show()
    }

    fun saveUserLocation(context: Context, latitude: Double, longitude: Double) {
        val spf: String = context.resources.getString(R.string.appInfoSpfFileName)
        val keys = arrayOf(context.resources.getString(R.string.spfUsrLat), context.resources.getString(R.string.spfUsrLng))
        val values = arrayOf(latitude.toString(), longitude.toString())
        saveEncryptedPrefs(spf, keys, values, keySalt)
    }

    fun getStoredLocation(context: Context): DoubleArray {
        val spf: String =
            context.resources.getString(
                R.string.appInfoSpfFileName
            )
        val sp = context.getSharedPreferences(spf, Context.MODE_PRIVATE)
        val latitude =
            sp.getString(
                context.resources.getString(
                    R.string.spfUsrLat
                ), null
            )
        val longitude =
            sp.getString(
                context.resources.getString(
                    R.string.spfUsrLng
                ), null
            )
        var lat = 0.0
        var lng = 0.0
        // If either value is stored, both are decrypted, so a latitude or longitude stored alone
        // throws at the !! on the missing one. With nothing stored the result is [0.0, 0.0].
        if ((latitude != null) || (longitude != null)) {
            val strLat = cipher.decrypt(keySalt, latitude!!)
            val strLng = cipher.decrypt(keySalt, longitude!!)
            if (strLat != null) lat = strLat.toDouble()
            if (strLng != null) lng = strLng.toDouble()
        }
        return doubleArrayOf(lat, lng)
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    fun getApiUrl(): String {
        return apiUrl
    }

    /**
     * Returns [phone, password] only when both keys exist. An element is null when its decryption
     * fails, which is why isSameCustomerPhone checks both elements.
     */
    fun getCustomerCredentials(context: Context): Array<String?>? {
        var sResult: Array<String?>? = null
        val spf: String = context.resources.getString(R.string.appInfoSpfFileName)
        val sp: SharedPreferences = getPreferences(spf)
        val sbankCod = sp.getString(context.resources.getString(R.string.spfVCustomerPh), null)
        val sbankPswd =
            sp.getString(context.resources.getString(R.string.spfVCustomerPswd), null)
        if ((sbankCod != null) && (sbankPswd != null)) {
            val bankCodu =
                cipher.decrypt(keySalt, sbankCod)
            val bankPswdu =
                cipher.decrypt(keySalt, sbankPswd)
            sResult = arrayOf(bankCodu, bankPswdu)
        }
        return sResult
    }

    /**
     * A lineWidth of 0 or less skips the stroke, as the OTP dialog's -1 does. cornerRadii is
     * applied last, so it overrides cornerRadius and must hold eight values. shape takes
     * GradientDrawable constants, where 0 is RECTANGLE.
     */
    fun createRoundedDrawable(
        shape: Int,
        bodyColor: Int,
        lineColor: Int,
        lineWidth: Int,
        cornerRadius: Int,
        multiCornerRadius: FloatArray?
    ): GradientDrawable {
        val drShape = GradientDrawable()
        drShape.shape = shape //GradientDrawable.LINE or  RECTANGLE or  GradientDrawable.OVAL
        drShape.setColor(bodyColor)
        if (lineWidth > 0) drShape.setStroke(lineWidth, lineColor)
        if (cornerRadius > 0) drShape.cornerRadius = cornerRadius.toFloat()
        if (multiCornerRadius != null) drShape.cornerRadii = multiCornerRadius
        // Starts with empty bounds; a view that uses it as its background sets the real bounds
        // when it draws it.
        drShape.setBounds(0, 0, 0, 0)
        return drShape
    }

    /**
     * Inflates the multi-icon layout without a parent, colours and sizes its label, and renders
     * the layout's root through captureViewBitmap. The custom typeface is applied only below
     * Android O.
     */
    fun createMultiIconBitmap(context: Context, text: String, widthV: Int, heightV: Int, tintColor: Int): Bitmap {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.custom_multi_icon, null)
        val label = view.findViewById<View>(R.id.txtMultiIcon) as TextView
        label.setTextColor(tintColor)
        val tSize: Float = context.resources.getDimension(R.dimen.multiIconTextSize)
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            label.setTypeface(zawgyiTypeface)
        }
        label.text = FontIconCodec.shiftCharsUp(text)
        val viewReal = view.findViewById<View>(R.id.CustomMultiIconRlMain)
        return captureViewBitmap(viewReal, widthV, heightV)
    }

    /**
     * A view that was never measured is measured and drawn at its own measured size, and widthV
     * and heightV are ignored. An already measured view is drawn into a bitmap of the requested
     * size, laid out to its LayoutParams width and height. layout must run before draw, or the
     * children are not positioned.
     */
    private fun captureViewBitmap(view: View, scBitWidth: Int, scBitHeight: Int): Bitmap {
        val bitmap: Bitmap
        val canvas: Canvas
        val layoutWidth: Int
        val layoutHeight: Int
        if (view.measuredHeight <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            layoutWidth = view.measuredWidth
            layoutHeight = view.measuredHeight
        } else {
            bitmap = Bitmap.createBitmap(scBitWidth, scBitHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            layoutWidth = view.layoutParams.width
            layoutHeight = view.layoutParams.height
        }
        view.layout(0, 0, layoutWidth, layoutHeight)
        view.draw(canvas)
        return bitmap
    }

    /**
     * PNG is lossless, so the encoder ignores the quality value of 100.
     */
    private fun convertBitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Picks the largest power of two that keeps both halved sides above the request. For a 4000 ×
     * 3000 image and a 1000 × 750 request, the halves are 2000 × 1500, so the size goes 1 → 2.
     * Then 1000 is not above 1000, so it stops at 2 and decodes 2000 × 1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
     * outHeight; the second decodes at the chosen reduction. Equal inDensity and inTargetDensity
     * stop density scaling from resizing the result again.
     */
    private fun decodeSampledBitmap(data: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inScaled = true
        options.inTargetDensity = 1
        options.inDensity = 1
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    /**
     * dataId 1 to 5 select the article, category, contact, tags or product key. Any other id still
     * writes the time, under a blank key.
     */
    fun saveDataSyncTime(dataId: Int, syncTime: Long) {
        val sTypeName: String = when (dataId) {
            1 -> context.resources.getString(R.string.spfArticleSyncTime)
            2 -> context.resources.getString(R.string.spfCategorySyncTime)
            3 -> context.resources.getString(R.string.spfContactSyncTime)
            4 -> context.resources.getString(R.string.spfTagsSyncTime)
            5 -> context.resources.getString(R.string.spfProductSyncTime)
            else -> ""
        }
        val spf: String = context.resources.getString(R.string.dataSyncSpfFileName)
        saveEncryptedPref(spf, sTypeName, syncTime.toString(), keySalt)
    }

    /**
     * infoId selects the key set: 1 article, 2 category, 3 contact, 4 tags, 5 product, 15 product
     * order. An unmatched infoId leaves the keys blank and the values are still written.
     */
    fun savePageInfo(currentPg: String, lastPg: String, dataPerPage: String, infoId: Int, isCheck: Boolean) {
        var keyObj0 = ""
        var keyObj1 = ""
        var keyObj2 = ""

        when (infoId) {
            1 -> {
                // For article, contact and product, isCheck switches current and last page to
                // separate search keys, so search paging and normal paging are stored apart.
                keyObj0 = context.resources.getString(if (isCheck) R.string.spfArticleSearchCurrentPage else R.string.spfArticleCurrentPage)
                keyObj1 = context.resources.getString(if (isCheck) R.string.spfArticleSearchLastPage else R.string.spfArticleLastPage)
                keyObj2 = context.resources.getString(R.string.spfArticleDataPerPage)
            }
            2 -> {
                keyObj0 = context.resources.getString(R.string.spfCategoryCurrentPage)
                keyObj1 = context.resources.getString(R.string.spfCategoryLastPage)
                keyObj2 = context.resources.getString(R.string.spfCategoryDataPerPage)
            }
            3 -> {
                keyObj0 = context.resources.getString(if (isCheck) R.string.spfContactSearchCurrentPage else R.string.spfContactCurrentPage)
                keyObj1 = context.resources.getString(if (isCheck) R.string.spfContactSearchLastPage else R.string.spfContactLastPage)
                keyObj2 = context.resources.getString(R.string.spfContactDataPerPage)
            }
            4 -> {
                keyObj0 = context.resources.getString(R.string.spfTagsCurrentPage)
                keyObj1 = context.resources.getString(R.string.spfTagsLastPage)
                keyObj2 = context.resources.getString(R.string.spfTagsDataPerPage)
            }
            5 -> {
                keyObj0 = context.resources.getString(if (isCheck) R.string.spfProductSearchCurrentPage else R.string.spfProductCurrentPage)
                keyObj1 = context.resources.getString(if (isCheck) R.string.spfProductSearchLastPage else R.string.spfProductLastPage)
                keyObj2 = context.resources.getString(R.string.spfProductDataPerPage)
            }
            15 -> {
                keyObj0 = context.resources.getString(R.string.spfProductOrderCurrentPage)
                keyObj1 = context.resources.getString(R.string.spfProductOrderLastPage)
                keyObj2 = context.resources.getString(R.string.spfProductOrderDataPerPage)
            }
        }

        val sFile = context.resources.getString(R.string.dataSyncSpfFileName)
        /* If isCheck is TRUE, only current page and last page are saved, not data per page */
        if (!isCheck) {
            val sps = arrayOf(keyObj0, keyObj1, keyObj2)
            val dps = arrayOf(currentPg, lastPg, dataPerPage)
            saveEncryptedPrefs(sFile, sps, dps, keySalt)
        } else {
            val sps = arrayOf(keyObj0, keyObj1)
            val dps = arrayOf(currentPg, lastPg)
            saveEncryptedPrefs(sFile, sps, dps, keySalt)
        }
    }

    /**
     * Unknown table names fall back to the default folder. The folder text is appended to
     * baseLocalImagePath with no separator added.
     */
    fun getLocalImagePath(tableName: String): String {
        val folderId = when (tableName) {
            "tbl_app_setting" -> R.string.imgFolderAppSetting
            "tbl_feature" -> R.string.imgFolderFeature
            "tbl_feature_attach" -> R.string.imgFolderFeatureAttach
            "tbl_article" -> R.string.imgFolderArticle
            "tbl_product" -> R.string.imgFolderProduct
            "tbl_article_attach" -> R.string.imgFolderArticleAttach
            "tbl_app_setting_attach" -> R.string.imgFolderAppSettingAttach
            "tbl_contact_attach" -> R.string.imgFolderContactAttach
            "tbl_company" -> R.string.imgFolderCompany
            "tbl_contact" -> R.string.imgFolderContact
            "tbl_product_attach" -> R.string.imgFolderProductAttach
            else -> R.string.imgFolderDefault
        }
        return baseLocalImagePath + context.resources.getString(folderId)
    }

    /**
     * Sets the error time to 0, both error counters to 0 and the status to 22, as four separate
     * commits. isOtpErrorWindowExpired calls this once the window has passed.
     */
    fun resetOtpState() {
        saveOtpErrorTime(0)
        resetOtpErrorTime()
        resetDailyOtpErrors()
        setOtpStatus(22)
    }

    /**
     * Returns true only when the decrypted flag is the integer 1, as written by saveLoginInfo. A
     * value that does not decrypt throws at the !!.
     */
    fun isFirstTimeLogin(): Boolean {
        val sAppPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPref = getPreferences(sAppPref)
        val vUserName = vPref.getString(context.resources.getString(R.string.spfIs1stTimeLogin), null)
        var result = false
        if (vUserName != null) {
            val capUserName = cipher.decrypt(keySalt, vUserName)!!
            if (capUserName.isNotEmpty() && capUserName.toInt() == 1) result = true
        }
        return result
    }

    /**
     * Reads the order status saved by saveLoginInfo. Only the decrypted integer 1 counts as
     * active, and non-numeric text throws NumberFormatException.
     */
    fun isProductOrderActive(): Boolean {
        val sAppPref = context.resources.getString(R.string.appInfoSpfFileName)
        val orderStatus = context.getSharedPreferences(sAppPref, Context.MODE_PRIVATE)
            .getString(context.resources.getString(R.string.spfPdOrderStatus), null) ?: return false
        val capOrderStatus = cipher.decrypt(keySalt, orderStatus)
        return capOrderStatus != null && capOrderStatus.toInt() == 1
    }

    /**
     * The basic variant never shows the order menu, whatever status is stored.
     */
    private fun isOrderMenuActive(buildVariantName: String): Boolean {
        return if (buildVariantName == context.resources.getString(R.string.variantBasic)) false else isProductOrderActive()
    }

    /**
     * All four values go in one commit. expTime must be a decimal millisecond string, because
     * isApiTokenExpired and isExpTimeSet parse it with toLong.
     */
    fun saveLoginInfo(firstTimeLogin: Int, productOrderStatus: String, expTime: String) {
        val spf = context.resources.getString(R.string.appInfoSpfFileName)
        val keys = arrayOf(
            context.resources.getString(R.string.spfIs1stTimeLogin),
            context.resources.getString(R.string.spfPdOrderStatus),
            context.resources.getString(R.string.spfLoginTime),
            context.resources.getString(R.string.spfExpTime)
        )
        // Keys and values are matched by position. The login time is taken here rather than passed
        // in.
        val values = arrayOf(
            firstTimeLogin.toString(),
            productOrderStatus,
            System.currentTimeMillis().toString(),
            expTime
        )
        saveEncryptedPrefs(spf, keys, values, keySalt)
    }

    /**
     * Only a top-level JSON object counts, so '[1]' or '42' give false. Malformed text is caught
     * and gives false. JSONTokener reads only the first value, so text after a complete object
     * still gives true.
     */
    fun isJsonObject(rawText: String): Boolean {
        if (rawText == "") return false
        var result = false
        try {
            val json = JSONTokener(rawText).nextValue()
            result = (json is JSONObject)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Reads the config asset named from companyID and decrypts it with a key made of a fixed
     * prefix plus companyID, reversed. If the asset is missing, readAssetFile logs the error and
     * returns ''.
     */
    private fun readConfigText(context: Context): String? {
        val assetFile = "i/au_" + companyID + ".utba"
        val key_salt = StringBuffer("com.sm3.datalibrary$companyID").reverse().toString()
        val originalData = readAssetFile(assetFile)
        return cipher.decrypt(key_salt, originalData)
    }

    fun getConfigLine(context: Context, isPrimary: Boolean): String {
        val configText = readConfigText(context)!!.trim()
        val index = if (isPrimary) {
            if ("prod" == "dev") 3 else 8
        } else {
            if ("prod" == "dev") 5 else 4
        }
        return configText.split("\r\n".toRegex())[index]
    }

    @Throws(JSONException::class)
    fun saveSettingJson(settingJsonObj: JSONObject) {
        val curPasses = context.resources.getStringArray(R.array.keySettingJsonResultHeader)
        val targetPasses = arrayOf(
            context.resources.getString(R.string.spfSettingAbout),
            context.resources.getString(R.string.spfSettingContact),
            context.resources.getString(R.string.spfSettingProduct),
            context.resources.getString(R.string.spfSettingText)
        )
        val appPref = context.resources.getString(R.string.settingLabelsSpfFileName)
        val vPref = getPreferences(appPref)
        val appPrefEditor = vPref.edit()
        for (i in 0..3) {
            if (settingJsonObj.has(curPasses[i])) {
                val sVVal = settingJsonObj.getString(curPasses[i])
                val capVVal = cipher.encrypt(keySalt, sVVal)
                appPrefEditor.putString(targetPasses[i], capVVal)
            }
        }
        appPrefEditor.commit()
    }

    /**
     * Credentials are saved or cleared as a pair. Putting a null string removes the key, so
     * getCustomerCredentials then returns null.
     */
    fun saveCustomerCredentials(context: Context, pNumber: String?, vPswd: String?) {
        val sAppPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vPhoneKey = context.resources.getString(R.string.spfVCustomerPh)
        val vCustPswd = context.resources.getString(R.string.spfVCustomerPswd)
        if (pNumber != null && pNumber.isNotEmpty() && vPswd != null && vPswd.isNotEmpty()) {
            val sNamePswdA = arrayOf(
                vPhoneKey,
                vCustPswd
            )
            val sNamePswdV = arrayOf(
                pNumber,
                vPswd
            )
            saveEncryptedPrefs(sAppPref, sNamePswdA, sNamePswdV, keySalt)
        } else {
            val vPref = getPreferences(sAppPref)
            val appPrefEditor = vPref.edit()
            appPrefEditor.putString(vPhoneKey, null)
            appPrefEditor.putString(vCustPswd, null)
            appPrefEditor.commit()
        }
    }

    /**
     * Restarts the countdown from the full 300,000 ms, makes the code field focusable and numeric,
     * then replaces any running timer. otpDialog must exist already, so a show call has to come
     * first.
     */
    fun resetOtpInput() {
        otpCountdown = otpTimeoutMillis
        val txtOTPCode: EditText = otpDialog.findViewById(R.id.OTPTxtCode)
        resetOtpInput(txtOTPCode, false, InputType.TYPE_CLASS_NUMBER)
        cancelOtpCountdownTimer()
    }

    /**
     * Returns [number, link, status], each '' when it is stored blank or absent, and null when it
     * fails to decrypt. These values use keySalt even though other entries in the same listener
     * file use a caller's password.
     */
    fun getVersionInfo(context: Context): Array<String?> {
        val appPref = context.resources.getString(R.string.appListenerSpfFileName)
        val vPref: SharedPreferences = getPreferences(appPref)
        val sVersionInfo = arrayOfNulls<String>(3)
        // These keys are literal strings rather than resources, and they match the ones
        // saveVersionInfo writes.
        val sVStatus: String? = vPref.getString("VStatus", "")
        val sVNo: String? = vPref.getString("VNo", "")
        val sVLink: String? = vPref.getString("VLink", "")
        sVersionInfo[0] = if (sVNo!!.trim { it <= ' ' }.isEmpty()) "" else
            cipher.decrypt(keySalt, sVNo)
        sVersionInfo[1] = if (sVLink!!.trim { it <= ' ' }.isEmpty()) "" else
            cipher.decrypt(keySalt, sVLink)
        sVersionInfo[2] = if (sVStatus!!.trim { it <= ' ' }.isEmpty()) "" else
            cipher.decrypt(keySalt, sVStatus)
        return sVersionInfo
    }

    /**
     * versionInfo must be ordered number, link, status to line up with getVersionInfo's indices,
     * and needs at least three entries.
     */
    fun saveVersionInfo(context: Context, versionInfo: Array<String>) {
        val appPref = context.resources.getString(R.string.appListenerSpfFileName)
        saveEncryptedPrefs(appPref, arrayOf("VNo", "VLink", "VStatus"), versionInfo, keySalt)
    }

    /**
     * When both versions contain a dot they are compared number by number, a missing part
     * counting as 0. Otherwise both must parse as positive integers, and any other mix gives false.
     */
    fun isNewerVersion(curVersion: String, newVersion: String): Boolean {
        var isNewer = false
        // Both plain parses run even for dotted versions. A failure is only logged and falls back
        // to 0, which the else branch treats as invalid.
        val newVC = try {
            newVersion.toInt()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            0
        }
        val oldVC = try {
            curVersion.toInt()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            0
        }
        if (curVersion.contains(".") && newVersion.contains(".")) {
            val cur = curVersion.split(".").map { it.toIntOrNull() ?: 0 }
            val new = newVersion.split(".").map { it.toIntOrNull() ?: 0 }
            // For example, current '1.2.9' and new '1.2.10' give differences [0, 0, 1]; the first
            // non-zero is 1, so the result is newer. '1.2' against '1.2.0' has no non-zero
            // difference, so the result is false.
            val diff = (0 until maxOf(cur.size, new.size)).map { new.getOrElse(it) { 0 } - cur.getOrElse(it) { 0 } }.firstOrNull { it != 0 }
            isNewer = (diff ?: 0) > 0 //check older version
        } else if ((oldVC > 0) && (newVC > 0)) {
            isNewer = (newVC > oldVC)
        }
        return isNewer
    }

    /**
     * Builds three arrays matched by index: labels, submenu arrays and icon view IDs. The build
     * variant decides which entries exist, and whether ordering is active plus the basket count
     * add the order and cart entries.
     */
    fun getSettings(buildVariantName: String, graphicId: Int, orientation: Int): Array<Any> {
        val sMenuOptions: Array<String>
        val sMenuOKeys: Array<String>
        val iMenuResIDs: Array<Int>
        val aMenuMItems: Array<Array<Array<String>>?>
        // Basic variant: four fixed entries, and only the first two get submenus. Slots 2 and 3
        // stay null.
        if (buildVariantName == context.resources.getString(R.string.variantBasic)) {
            iMenuResIDs = arrayOf(
                R.id.iconProduct,
                R.id.iconArticle,
                R.id.iconContact,
                R.id.iconAbout
            )
            sMenuOptions = arrayOf(
                context.resources.getString(R.string.spfSettingProduct),
                context.resources.getString(R.string.spfSettingPromotion),
                context.resources.getString(R.string.spfSettingContact),
                context.resources.getString(R.string.spfSettingAbout)
            )
            sMenuOKeys = arrayOf(
                context.resources.getString(R.string.default_setting_product),
                context.resources.getString(R.string.default_setting_article_news_promo),
                context.resources.getString(R.string.default_setting_contact),
                context.resources.getString(R.string.default_setting_about)
            )
            aMenuMItems = arrayOfNulls(4)
            aMenuMItems[0] = localDatabase.getProductCategories(graphicId) //Product Category
            aMenuMItems[1] = localDatabase.getArticleCategories(graphicId, false) //Article Category
        } else if (buildVariantName == context.resources.getString(R.string.variantReview)) {
            // The cart entry appears only when ordering is active and the basket holds items. The
            // ID and label lists grow together, so indices stay aligned.
            val isOrderActive = isOrderMenuActive(buildVariantName)
            val capCartInfo = if (isOrderActive) localDatabase.countBasketItems(0, null) else 0

            iMenuResIDs =
                if (!isOrderActive) arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconCategory,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout
                ) else if (capCartInfo > 0) arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconCategory,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout,
                    R.id.iconOrder,
                    R.id.iconCart
                ) else arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconCategory,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout,
                    R.id.iconOrder
                )
            // Matched by index with sMenuOKeys for the label override below. Here the category
            // label key sits in slot 3, which is the news entry in this variant.
            sMenuOptions = arrayOf(
                context.resources.getString(R.string.spfSettingProduct),
                context.resources.getString(R.string.spfSettingPromotion),
                "",
                context.resources.getString(R.string.spfSettingCategory),
                context.resources.getString(R.string.spfSettingContact),
                context.resources.getString(R.string.spfSettingAbout)
            )
            sMenuOKeys =
                if (!isOrderActive) arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article_Review),
                    context.resources.getString(R.string.default_setting_article_news),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about)
                ) else if (capCartInfo > 0) arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article_Review),
                    context.resources.getString(R.string.default_setting_article_news),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about),
                    context.resources.getString(R.string.default_setting_MyOrder),
                    context.resources.getString(R.string.default_setting_Cart)
                ) else arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article_Review),
                    context.resources.getString(R.string.default_setting_article_news),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about),
                    context.resources.getString(R.string.default_setting_MyOrder)
                )
            aMenuMItems = arrayOfNulls(sMenuOKeys.size)
            aMenuMItems[0] = localDatabase.getProductCategories(graphicId) //Product Category
            aMenuMItems[1] = localDatabase.getArticleCategories(graphicId, true) //Promo Category
            aMenuMItems[3] = localDatabase.getArticleCategories(graphicId, false) //Article Category
            if (isOrderActive) {
                // Slot 6 is the My Order entry, which both order-active label lists contain.
                aMenuMItems[6] = localDatabase.getOrderMenuItems(orientation)
            }
        } else {
            val isOrderActive = isOrderMenuActive(buildVariantName)
            val capCartInfo = if (isOrderActive) localDatabase.countBasketItems(0, null) else 0
            iMenuResIDs =
                if (!isOrderActive) arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout
                ) else if (capCartInfo > 0) arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout,
                    R.id.iconOrder,
                    R.id.iconCart
                ) else arrayOf(
                    R.id.iconProduct,
                    R.id.iconPromo,
                    R.id.iconArticle,
                    R.id.iconContact,
                    R.id.iconAbout,
                    R.id.iconOrder
                )
            // These five option keys line up with the first five labels. The order and cart
            // entries therefore have no option key and always keep their defaults.
            sMenuOptions = arrayOf(
                context.resources.getString(R.string.spfSettingProduct),
                context.resources.getString(R.string.spfSettingPromotion),
                context.resources.getString(R.string.spfSettingCategory),
                context.resources.getString(R.string.spfSettingContact),
                context.resources.getString(R.string.spfSettingAbout)
            )
            sMenuOKeys =
                if (!isOrderActive) arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about)
                ) else if (capCartInfo > 0) arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about),
                    context.resources.getString(R.string.default_setting_MyOrder),
                    context.resources.getString(R.string.default_setting_Cart)
                ) else arrayOf(
                    context.resources.getString(R.string.default_setting_product),
                    context.resources.getString(R.string.default_setting_promotion),
                    context.resources.getString(R.string.default_setting_article),
                    context.resources.getString(R.string.default_setting_contact),
                    context.resources.getString(R.string.default_setting_about),
                    context.resources.getString(R.string.default_setting_MyOrder)
                )
            // The full-text variant renames the article entry before the overrides run, so a
            // stored label still takes precedence.
            if (buildVariantName == context.resources.getString(R.string.variantFullText)) {
                sMenuOKeys[2] = context.resources.getString(R.string.default_setting_article_news)
            }
            aMenuMItems = arrayOfNulls(sMenuOKeys.size)
            aMenuMItems[0] = localDatabase.getProductCategories(graphicId) //Product Category
            aMenuMItems[1] = localDatabase.getArticleCategories(graphicId, true) //Promo Category
            aMenuMItems[2] = localDatabase.getArticleCategories(graphicId, false) //Article Category
            if (isOrderActive) {
                // Slot 5 is the My Order entry in this variant's order-active lists.
                aMenuMItems[5] = localDatabase.getOrderMenuItems(orientation)
            }
        }
        // Stored labels (see saveSettingJson) replace defaults by index. A label that fails to
        // decrypt keeps its default.
        val vPref: SharedPreferences = getPreferences(context.resources.getString(R.string.settingLabelsSpfFileName))
        for (i in sMenuOptions.indices) {
            val sVVal = vPref.getString(sMenuOptions[i], null)
            if (sVVal != null) {
                val capVVal = cipher.decrypt(keySalt, sVVal)
                if (capVVal != null) sMenuOKeys[i] = capVVal
            }
        }
        // Callers read the result by position: [0] labels, [1] submenus (null where an entry has
        // none), [2] icon IDs.
        return arrayOf(sMenuOKeys, aMenuMItems, iMenuResIDs)
    }

    /**
     * A new row is made for each key, because a View can belong to only one parent.
     */
    private fun createHorizontalLayout(): LinearLayout {
        val horizontalLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        horizontalLayout.layoutParams = layoutParams
        horizontalLayout.orientation = LinearLayout.HORIZONTAL
        return horizontalLayout
    }

    /**
     * A color of -1 means no background. Color.WHITE is also -1, so a white spacer cannot be
     * requested this way.
     */
    fun createSpacerView(width: Int, height: Int, color: Int): View {
        val spacer = LinearLayout(context)
        spacer.layoutParams = LinearLayout.LayoutParams(width, height)
        if (color != -1) spacer.setBackgroundColor(color)
        return spacer
    }

    /**
     * Builds one row per key, and each item needs at least three elements. tag false marks an item
     * as unselected, and id_item_info holds the item's data. HashMap key order is unspecified, so
     * row order can change.
     */
    fun buildFilterTagsLayout(
        showTitle: Boolean,
        filterTags: Map<String, List<Array<out String?>?>>,
        cusViewClick: OnViewClickListener,
        nameIndex: Int,
        UILabelSize: Float,
        isOrientation: Boolean
    ): LinearLayout {
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        var horizontalLayout = createHorizontalLayout()
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val dpLabelPadding = context.resources.getDimension(R.dimen.paddingSmall).toInt()
        val dpPadding = context.resources.getDimension(R.dimen.paddingLarge).toInt()
        val labelBlob: Int
        val labelBlobActive: Int
        val labelColor: Int
        val strokeColor: Int
        // Landscape passes the same drawable as both the normal and the active background, while
        // portrait has a separate active drawable.
        if (isOrientation) {
            labelBlob = R.drawable.bgTagLandscape
            labelBlobActive = labelBlob
            labelColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(context, R.color.colorText)
            } else {
                context.resources.getColor(R.color.colorText)
            }
            strokeColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(context, R.color.colorHighlightLandscape)
            } else {
                context.resources.getColor(R.color.colorHighlightLandscape)
            }
        } else {
            labelBlob = R.drawable.bgTag
            labelBlobActive = R.drawable.bgTagActive
            labelColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(context, R.color.colorText)
            } else {
                context.resources.getColor(R.color.colorText)
            }
            strokeColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(context, R.color.colorHighlight)
            } else {
                context.resources.getColor(R.color.colorHighlight)
            }
        }
        // The top gap is dpPadding square in portrait and dpPadding + dpLabelPadding in landscape.
        val packSpace: View = if (!isOrientation) {
            createSpacerView(dpPadding, dpPadding, -1)
        } else {
            createSpacerView(dpPadding + dpLabelPadding, dpPadding + dpLabelPadding, -1)
        }
        mainLayout.addView(packSpace)
        var index = 0
        for (tag in filterTags.keys) {
            if (showTitle) {
                val label: TextView = styleLabel("$tag :", 0, false, UILabelSize)
                label.gravity = Gravity.CENTER_VERTICAL
                label.setPadding(
                    dpLabelPadding,
                    dpLabelPadding,
                    dpLabelPadding,
                    dpLabelPadding
                )
                horizontalLayout.addView(label, layoutParams)
            }
            horizontalLayout.addView(createSpacerView(dpLabelPadding, dpLabelPadding, -1))
            val curFilter = filterTags[tag]
            // When a key maps to null, nothing is added to mainLayout and horizontalLayout is not
            // replaced, so that key's title and spacer carry over into the next key's row.
            if (curFilter != null) {
                for (brand in curFilter) {
                    // Items with fewer than three elements are skipped without notice. nameIndex
                    // must be a valid index into every item that is kept.
                    if ((brand != null) && (brand.size >= 3)) {
                        val checkBoxLabel = styleLabel(
                            brand[nameIndex] ?: "",
                            labelBlob,
                            true,
                            UILabelSize
                        )
                        checkBoxLabel.gravity = Gravity.CENTER
                        checkBoxLabel.setPadding(
                            dpPadding,
                            dpLabelPadding,
                            dpPadding,
                            dpLabelPadding
                        )
                        checkBoxLabel.tag = false
                        checkBoxLabel.setTag(R.id.id_item_info, brand)
                        checkBoxLabel.setOnClickListener(
                            ToggleClickListener(
                                checkBoxLabel,
                                strokeColor,
                                labelBlobActive,
                                labelColor,
                                labelBlob,
                                cusViewClick
                            )
                        )
                        horizontalLayout.addView(checkBoxLabel, layoutParams)
                        horizontalLayout.addView(createSpacerView(dpLabelPadding, dpLabelPadding, -1))
                    }
                }
                mainLayout.addView(horizontalLayout)
                // No spacer follows the last key's row. index counts every key, including keys
                // whose lists are null.
                if (index < filterTags.size - 1) {
                    mainLayout.addView(createSpacerView(dpLabelPadding, dpLabelPadding, -1))
                }
                horizontalLayout = createHorizontalLayout()
            }
            index += 1
        }
        return mainLayout
    }

    /**
     * Encodes the bitmap as PNG and writes it to rootFilePath + fileName, joined with no
     * separator; an existing file is overwritten. Returns the file path, or null after logging any
     * failure.
     */
    fun saveBitmapToFile(bmp: Bitmap, rootFilePath: String, fileName: String): String? {
        var resultPath: String?
        try {
            val bByteData = convertBitmapToByteArray(bmp)
            val filePath =
                File(rootFilePath)
            if (!filePath.exists()) {
                filePath.mkdirs()
            }
            val file =
                File(rootFilePath + fileName)
            if (!file.exists()) {
                file.createNewFile()
            }

            val fos =
                FileOutputStream(file)
            fos.write(bByteData)
            fos.flush()
            fos.close()
            resultPath = file.toString()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultPath = null
        }
        return resultPath
    }

    /**
     * A missing file is ignored, and the result of delete is discarded.
     */
    fun deleteFile(fileName: String) {
        val file =
            File(fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * mFavDow 1 gives the large background and size with 30 sp highlight-coloured text; any other
     * value gives the small style with 26 sp text. requestLayout is needed because changing
     * layoutParams fields in place does not trigger a new layout.
     */
    fun styleFavoriteLabel(lblFav: TextView, mFavDow: Int, favText: String) {
        lblFav.text = FontIconCodec.shiftCharsUp(favText)
        val favLabelColor: Int
        if (mFavDow == 1) {
            lblFav.setBackgroundResource(R.drawable.bgFavLarge)
            lblFav.layoutParams.width = largeIconSize
            lblFav.layoutParams.height = largeIconSize
            lblFav.textSize = 30f
            favLabelColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context.resources.getColor(R.color.colorHighlight)
            } else {
                ContextCompat.getColor(context, R.color.colorHighlight)
            }
        } else {
            lblFav.setBackgroundResource(R.drawable.bgFavSmall)
            lblFav.layoutParams.width = smallIconSize
            lblFav.layoutParams.height = smallIconSize
            lblFav.textSize = 26f
            favLabelColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context.resources.getColor(R.color.colorText)
            } else {
                ContextCompat.getColor(context, R.color.colorText)
            }
        }
        lblFav.setTextColor(favLabelColor)
        lblFav.requestLayout()
    }

    /**
     * Applies the same start and end rules as isPromoActive and also reads 'max:N' as the returned
     * limit; a non-numeric N throws NumberFormatException. Returns [active as Boolean, limit as
     * Int], with 0 when no max is given. For example, a past start and 'max:5' give [true, 5].
     */
    fun parsePromoParam(promoParam: String): Array<Any> {
        var qLimit = 0
        val curTime = System.currentTimeMillis()
        val promoParamVal = promoParam.split("\\|".toRegex())
        val plName = context.resources.getString(R.string.dateTimeFormatForPromoParam)
        var isValidStart = true
        var isValidEnd = true
        for (promoParamItem in promoParamVal) {
            if (promoParamItem.isEmpty()) continue
            val promoParamSolo = promoParamItem.split("\\:".toRegex())
            if (promoParamSolo.size < 2) continue
            val sPeriod = promoParamSolo[1].trim()
            val isLongDate = "\\d{4}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}".toRegex().matches(sPeriod)
            when (promoParamSolo[0].lowercase(Locale.getDefault())) {
                "start" -> {
                    isValidStart = if (isLongDate) {
                        val sMillis = parseDateTime(promoParamSolo[1], plName, false)
                        sMillis < 1 || curTime > sMillis
                    } else {
                        false
                    }
                }

                "end" -> {
                    isValidEnd = if (isLongDate) {
                        val eMillis = parseDateTime(promoParamSolo[1], plName, false)
                        (eMillis < 1 || eMillis > curTime)
                    } else {
                        false
                    }
                }

                "max" -> {
                    qLimit = promoParamSolo[1].trim().toInt()
                }
            }
        }
        return arrayOf(isValidStart and isValidEnd, qLimit)
    }

    /**
     * Arrays.toString gives '[x, y]', so stripping the brackets leaves 'x, y'. An empty array
     * gives ''.
     */
    fun arrayToPlainString(strArr: Array<String>): String {
        var result = Arrays.toString(strArr)
        if (result.startsWith("[")) {
            result = result.substring(result.indexOf('[') + 1)
        }
        if (result.endsWith("]")) {
            result = result.substring(0, result.indexOf(']'))
        }
        return result
    }

    /**
     * Lowercases, removes line breaks and <br>, <p> and </p> tags, then keeps only digits and
     * commas. '1,200<br>\n' gives '1,200'. '12, 34,,' becomes '12,34,,', then '12,34,', then
     * '12,34'.
     */
    fun cleanNumericText(rawText: String): String {
        val removeTexts = arrayOf("\r\n", "\n", "<br>", "<p>", "</p>")
        var lowerText = rawText.lowercase(Locale.getDefault())
        for (removeText in removeTexts) {
            // The leading backslash makes each token match literally, including '<' and '/'.
            lowerText = Regex("\\" + removeText).replace(lowerText, "")
        }
        val trimmedText = lowerText.trim()
        val digits = StringBuffer()
        for (charAt in trimmedText) {
            if (Character.isDigit(charAt) || charAt == ',') {
                digits.append(charAt)
            }
        }
        // Pairs of commas are collapsed in a single pass, so a run of three becomes two.
        var result = Regex(",,").replace(digits, ",")
        if (result.endsWith(",")) {
            result = result.substring(0, result.lastIndexOf(","))
        }
        return result.trim()
    }

    /**
     * Reads the current display metrics, so width and height swap when the orientation changes.
     */
    fun getScreenSize(): IntArray {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        return intArrayOf(screenWidth, screenHeight)
    }

    /**
     * This is the display density multiplied by the user's font scale.
     */
    fun getScaledDensity(): Float {
        return context.resources.displayMetrics.scaledDensity
    }

    /**
     * Sizes start from the shorter screen side, and -2 and -1 are WRAP_CONTENT and MATCH_PARENT.
     * On a 1080 × 2340 screen, id 1 gives 162 × 162, id 5 gives 1080 × 594, id 7 gives 540 × -2
     * and id 8 gives 864 × 1872. Ids without a case get height 0.
     */
    fun calculateLayoutSize(viewId: Int): IntArray {
        val screenSize = getScreenSize()
        var width = min(screenSize[0], screenSize[1]) // Get the smaller dimension
        var height = -2

        when (viewId) {
            1 -> {
                width = width * 15 / 100
                height = width
            }
            2 -> {
                height = width * 28 / 100
                width = -2
            }
            5 -> {
                height = width * 55 / 100
            }
            7 -> {
                width /= 2
            }
            8 -> {
                width = width * 80 / 100
                height = screenSize[1] * 80 / 100
            }
            9 -> {
                width = width * 6 / 100
                height = width
            }
            10 -> {
                height = width * 85 / 100
            }
            11 -> {
                height = width * 35 / 100
                width = -1
            }
            12 -> {
                width = width * 12 / 100
                height = width
            }
            13 -> {
                width = width * 40 / 100
                height = width
            }
            14 -> {
                // Uses the full long side minus the status bar height.
                height = max(screenSize[0], screenSize[1]) - getStatusBarHeight(context)
            }
            else -> {
                height = 0
            }
        }

        return intArrayOf(width, height)
    }

    // Load a bitmap from an image file and scale it if required
    fun loadBitmapFromFile(imgLink: String, reqSize: IntArray): Bitmap? {
        var bitmap: Bitmap? = null
        var fin: FileInputStream? = null
        try {
            fin = FileInputStream(imgLink)
            val data = ByteArray(fin.available())
            fin.read(data)
            bitmap = decodeSampledBitmap(data, reqSize[0], reqSize[1])
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            try {
                fin?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    /**
     * This is a blocking network call, so it must run off the main thread, or Android throws
     * NetworkOnMainThreadException. Only a 200 response is decoded; other codes, errors or data
     * that cannot be decoded give null.
     */
    fun downloadBitmap(imageURL: String): Bitmap? {
        var bitmap: Bitmap? = null
        var stream: InputStream? = null
        try {
            val connection = URL(imageURL).openConnection() as HttpURLConnection
            connection.doInput = true
            // Asks caches along the way to revalidate, so a changed image at the same link is
            // fetched again.
            if (Build.VERSION.SDK_INT >= 13) {
                connection.addRequestProperty("Cache-Control", "no-cache")
            }
            connection.connect()
            if (connection.responseCode != 200) {
                return null
            }
            stream = connection.inputStream
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return bitmap
    }

    /**
     * Keeps the bitmap's aspect ratio while fixing one side to reqSize. For an 800 × 400 bitmap
     * and reqSize [1080, 594], isWidth gives ratio 1.35 and [1080, 540], while isWidth false gives
     * ratio 1.485 and [1188, 594]. A null bitmap returns reqSize itself.
     */
    fun calculateScaledSize(sBanner: Bitmap?, reqSize: IntArray, isWidth: Boolean): IntArray {
        if (sBanner == null) {
            return reqSize
        }

        val width: Int
        val height: Int

        if (isWidth) {
            val ratio = reqSize[0].toFloat() / sBanner.width
            width = reqSize[0]
            height = ((sBanner.height * ratio).toInt())
        } else {
            val ratio = reqSize[1].toFloat() / sBanner.height
            height = reqSize[1]
            width = (sBanner.width * ratio).toInt()
        }

        return intArrayOf(width, height)
    }

    /**
     * Decodes the whole resource only to read its size, then scales it against
     * calculateLayoutSize(5). If the resource cannot be decoded, the case-5 size is applied
     * unchanged.
     */
    fun setBannerSize(imgBanner: ImageView, imgId: Int, isWidth: Boolean) {
        val sBorrowedinRes = BitmapFactory.decodeResource(context.resources, imgId)
        val reqSize = calculateScaledSize(sBorrowedinRes, calculateLayoutSize(5), isWidth)

        imgBanner.layoutParams.width = reqSize[0]
        imgBanner.layoutParams.height = reqSize[1]
    }

    /**
     * mFavDow 1 shows the label and any other value removes it from layout. The text size is in
     * sp.
     */
    fun setFavoriteLabelSize(lblFav: TextView, mFavDow: Int, iconSize: Float) {
        lblFav.textSize = iconSize
        lblFav.visibility = if (mFavDow == 1) View.VISIBLE else View.GONE
        lblFav.requestLayout()
    }

    /**
     * Like resetOtpInput() but keeps otpCountdown, so the new timer continues from the current
     * remaining time.
     */
    fun resetOtpInputField() {
        val txtOTPCode: EditText = otpDialog.findViewById(R.id.OTPTxtCode)
        resetOtpInput(txtOTPCode, false, InputType.TYPE_CLASS_NUMBER)
        cancelOtpCountdownTimer()
    }

    /**
     * true makes the field unfocusable and false makes it focusable. inputType defaults to 0,
     * which is InputType.TYPE_NULL.
     */
    fun resetOtpInput(
        txtOTPCode: EditText,
        isEnabled: Boolean,
        inputType: Int = 0,
    ) {
        if (isEnabled) {
            txtOTPCode.isFocusable = false
            txtOTPCode.isFocusableInTouchMode = false
        } else {
            txtOTPCode.isFocusable = true
            txtOTPCode.isFocusableInTouchMode = true
        }
        txtOTPCode.inputType = inputType
    }

    /**
     * Returns the file name between the last '/' and the last '.', so 'dir/photo.jpg' gives
     * 'photo'. A name without a slash or without a dot gives ''.
     */
    private fun getLocalImagePathBase(imgURL: String): String {
        if (imgURL == "") return ""
        val slashPos = imgURL.lastIndexOf("/")
        val dotPos = imgURL.lastIndexOf(".")
        if (slashPos >= 0 && dotPos >= 0) {
            return imgURL.substring(slashPos + 1, dotPos)
        }
        return ""
    }

    /**
     * For example, 'dir/photo.jpg' with locationSize 2 and priority '7' gives 'th_7_photo'. Sizes
     * other than 1, 2, 4 and 5 get no prefix, which leaves '7_photo'.
     */
    fun buildImageName(rawImgName: String, locationSize: Int, imgIDPriority: String): String {
        if (rawImgName == "") return ""
        val imgNameBase = getLocalImagePathBase(rawImgName)
        val imgNamePrefix: String =
            when (locationSize) {
                1 ->
                    "l_"
                2 ->
                    "th_"
                4 ->
                    "d_"
                5 ->
                    "b_"
                else ->
                    ""
            }
        return imgNamePrefix + imgIDPriority + "_" + imgNameBase
    }

    /**
     * textSize 0 or less keeps the size from labelTextAppearance, and drawableId 0 leaves no
     * background. The two setTextAppearance overloads cover API 23 and later and older versions.
     */
    private fun styleLabel(curText: String, drawableId: Int, isButton: Boolean, textSize: Float): TextView {
        val myLabel = TextView(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myLabel.setTextAppearance(R.style.labelTextAppearance)
        } else {
            myLabel.setTextAppearance(context, R.style.labelTextAppearance)
        }
        if (textSize > 0) myLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        myLabel.typeface = zawgyiTypeface
        myLabel.text = FontIconCodec.shiftCharsUp(curText)
        myLabel.isClickable = isButton
        if (drawableId != 0) myLabel.setBackgroundResource(drawableId)
        return myLabel
    }

    /**
     * Full-screen mode uses the popup theme. Only the vertical layout type restacks the content,
     * with vertical orientation, a centred progress bar and a drawable background. The dialog is
     * returned already showing and cannot be cancelled by back or an outside touch.
     */
    fun showWaitDialog(context: Context, showText: String, isFullScreen: Boolean, layoutType: Int): Dialog {
        val waitDialog = createAndShowDialog(
            context,
            R.layout.dialog_wait,
            if (isFullScreen) R.style.popupDialogTheme else R.style.waitDialogTheme,
            false
        )
        val txtWaitMessage = waitDialog.findViewById<TextView>(R.id.txtWaitMessage)
        txtWaitMessage.text = FontIconCodec.shiftCharsUp(showText)
        txtWaitMessage.typeface = zawgyiTypeface
        if (layoutType == context.resources.getInteger(R.integer.waitDialogVertical)) {
            val llMain = waitDialog.findViewById<LinearLayout>(R.id.llWaitMain)
            llMain.orientation = LinearLayout.VERTICAL
            val progressBar = waitDialog.findViewById<ProgressBar>(R.id.waitProgressBar)
            (progressBar.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
            llMain.background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getDrawable(context, R.drawable.bgWaitDialog)
            } else {
                context.resources.getDrawable(R.drawable.bgWaitDialog)
            }
        }
        return waitDialog
    }

    /**
     * Sets up the shared dialog for code entry: centre title, code label, field and timer are
     * visible and the send label is hidden. It does not show the dialog; the caller must.
     */
    fun showOtpInputDialog(activity: Activity, dialogWidth: Int): Dialog {
        prepareOtpDialog(activity, dialogWidth)
        val lblOTPCenterTitle = otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle)
        val lblOTPInfo = otpDialog.findViewById<TextView>(R.id.OTPLblInfo)
        val lblOTPCode = otpDialog.findViewById<TextView>(R.id.OTPLblCode)
        val lblOTPSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val colorText =
            ContextCompat.getColor(activity, R.color.colorText)
        lblOTPCenterTitle.text = activity.resources.getString(R.string.otpInputTitle)
        lblOTPCenterTitle.visibility = View.VISIBLE
        lblOTPCode.visibility = View.VISIBLE
        otpDialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.VISIBLE
        lblOTPInfo.setTextColor(colorText)
        lblOTPCode.setTextColor(colorText)
        lblOTPInfo.text = activity.resources.getString(R.string.otpInputInfo)
        lblOTPCode.text = activity.resources.getString(R.string.otpInputCode)
        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.VISIBLE
        lblOTPSend.text = activity.resources.getString(R.string.otpInputButton)
        lblOTPSend.visibility = View.GONE
        return otpDialog
    }

    /**
     * Shows the error image with error texts and the send label, and hides the centre title, code
     * field and timer. The caller shows the dialog.
     */
    fun showOtpErrorDialog(activity: Activity, dialogWidth: Int, errorIcon: Int): Dialog {
        prepareOtpDialog(activity, dialogWidth)
        val dlgOTPImageV = otpDialog.findViewById<ImageView>(R.id.OTPImgV)
        val lblOTPInfo = otpDialog.findViewById<TextView>(R.id.OTPLblInfo)
        val lblOTPCode = otpDialog.findViewById<TextView>(R.id.OTPLblCode)
        val lblOTPSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val colorText =
            ContextCompat.getColor(activity, R.color.colorText)
        dlgOTPImageV.visibility = View.VISIBLE
        dlgOTPImageV.setImageResource(errorIcon)
        lblOTPInfo.setTextColor(colorText)
        lblOTPCode.setTextColor(colorText)
        otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle).visibility = View.GONE
        lblOTPInfo.text = activity.resources.getString(R.string.otpErrorInfo)
        lblOTPCode.text = activity.resources.getString(R.string.otpErrorCode)
        lblOTPCode.visibility = View.VISIBLE
        otpDialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        lblOTPSend.text = activity.resources.getString(R.string.otpErrorButton)
        lblOTPSend.visibility = View.VISIBLE
        return otpDialog
    }

    /**
     * Request state: no centre title, field or timer, with request texts on the info, code and
     * send labels. The code label's visibility is not set here, so it keeps the state a previous
     * call left.
     */
    fun showOtpCenterDialog(activity: Activity, dialogWidth: Int): Dialog {
        prepareOtpDialog(activity, dialogWidth)
        otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle).visibility = View.GONE
        otpDialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        val lblOTPInfo = otpDialog.findViewById<TextView>(R.id.OTPLblInfo)
        val lblOTPCode = otpDialog.findViewById<TextView>(R.id.OTPLblCode)
        val lblOTPSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val colorText =
            ContextCompat.getColor(activity, R.color.colorText)
        lblOTPInfo.setTextColor(colorText)
        lblOTPCode.setTextColor(colorText)
        lblOTPInfo.text = activity.resources.getString(R.string.otpRequestInfo)
        lblOTPCode.text = activity.resources.getString(R.string.otpRequestCode)
        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        lblOTPSend.text = activity.resources.getString(R.string.otpRequestButton)
        lblOTPSend.visibility = View.VISIBLE
        return otpDialog
    }

    /**
     * Sets only the centre title. Every other view keeps what prepareOtpDialog or an earlier show
     * call left it with.
     */
    fun showOtpWaitDialog(activity: Activity, dialogWidth: Int): Dialog {
        prepareOtpDialog(activity, dialogWidth)
        val lblOTPCenterTitle = otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle)
        lblOTPCenterTitle.text = activity.resources.getString(R.string.otpInputTitle)
        lblOTPCenterTitle.visibility = View.VISIBLE
        return otpDialog
    }

    /**
     * Always builds a new dialog, because the rebuild flag is set before prepareOtpDialog runs. It
     * also hides the title that prepareOtpDialog has just made visible. It replaces the send
     * label's click listener with a dismiss, and unlike the other OTP setup methods it shows the
     * dialog itself.
     */
    fun showOtpMessageDialog(activity: Activity, dialogWidth: Int, errorIcon: Int, showText: String?, isOK: Boolean = true): Dialog {
        val lblOTPSend: TextView
        val dlgOTPImageV: ImageView
        val lblOTPInfo: TextView
        setDialogNeedsRebuild(true)
        prepareOtpDialog(activity, dialogWidth)
        dlgOTPImageV = otpDialog.findViewById(R.id.OTPImgV)
        lblOTPInfo = otpDialog.findViewById(R.id.OTPLblInfo)
        lblOTPSend = otpDialog.findViewById(R.id.OTPLblSend)
        val colorText =
            ContextCompat.getColor(activity, R.color.colorText)
        if (errorIcon == 0) {
            dlgOTPImageV.visibility = View.GONE
        } else {
            dlgOTPImageV.visibility = View.VISIBLE
            dlgOTPImageV.setImageResource(errorIcon)
        }
        lblOTPInfo.setTextColor(colorText)
        lblOTPInfo.text = FontIconCodec.shiftCharsUp(showText)
        otpDialog.findViewById<TextView>(R.id.OTPLblTitle).visibility = View.GONE
        otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle).visibility = View.GONE
        otpDialog.findViewById<TextView>(R.id.OTPLblCode).visibility = View.GONE
        otpDialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        lblOTPSend.text = "OK"
        lblOTPSend.visibility = View.VISIBLE
        lblOTPSend.setOnClickListener {
            if (otpDialog.isShowing) {
                otpDialog.dismiss()
            }
        }
        if (isOK) {
            // With isOK the dialog closes after 5000 ms. The lambda reads the otpDialog property
            // when it runs, so it acts on whichever dialog is current at that moment.
            Handler(Looper.getMainLooper()).postDelayed({
                if (otpDialog.isShowing) {
                    otpDialog.dismiss()
                }
            }, 5000)
        }

        if (!otpDialog.isShowing) {
            otpDialog.show()
        }
        return otpDialog
    }

    /**
     * Shows the error image with back texts and labels the send view 'Back', hiding the code
     * label, field and timer. No click listener is set here, so a dismiss listener left by
     * showOtpMessageDialog on the same dialog still applies.
     */
    fun showBackOtpDialog(activity: Activity, dialogWidth: Int, errorIcon: Int): Dialog {
        val lblOTPCenterTitle: TextView
        val lblOTPInfo: TextView
        val dlgOTPImageV: ImageView
        val lblOTPSend: TextView
        prepareOtpDialog(activity, dialogWidth)
        dlgOTPImageV = otpDialog.findViewById(R.id.OTPImgV)
        lblOTPCenterTitle = otpDialog.findViewById(R.id.OTPLblCenterTitle)
        lblOTPInfo = otpDialog.findViewById(R.id.OTPLblInfo)
        lblOTPSend = otpDialog.findViewById(R.id.OTPLblSend)
        dlgOTPImageV.visibility = View.VISIBLE
        dlgOTPImageV.setImageResource(errorIcon)
        lblOTPCenterTitle.text = activity.resources.getString(R.string.otpBackTitle)
        if (lblOTPCenterTitle.visibility != View.VISIBLE) lblOTPCenterTitle.visibility = View.VISIBLE
        lblOTPInfo.setTextColor(ContextCompat.getColor(activity, R.color.colorText))
        lblOTPInfo.text = activity.resources.getString(R.string.otpBackInfo)
        otpDialog.findViewById<TextView>(R.id.OTPLblCode).visibility = View.GONE
        otpDialog.findViewById<EditText>(R.id.OTPTxtCode).visibility = View.GONE
        otpDialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        lblOTPSend.text = "Back"
        lblOTPSend.visibility = View.VISIBLE
        return otpDialog
    }

    /**
     * Checks isInitialized first, so a call before any dialog exists returns false instead of
     * throwing.
     */
    fun isOtpDialogShowing(): Boolean {
        return if (::otpDialog.isInitialized) otpDialog.isShowing else false
    }

    fun setDialogNeedsRebuild(u: Boolean) {
        dialogNeedsRebuild = u
    }

    /**
     * Creates the dialog on first use or when dialogNeedsRebuild is set, then resets the shared
     * parts: title visible, image hidden, field emptied and made focusable and numeric. Views not
     * touched here keep whatever the previous call set.
     */
    private fun prepareOtpDialog(activity: Activity, dialogWidth: Int) {
        if (!::otpDialog.isInitialized || dialogNeedsRebuild) {
            createOtpDialog(activity, dialogWidth)
        }

        val lblOTPTitle = otpDialog.findViewById<TextView>(R.id.OTPLblTitle)
        val txtOTPCode: EditText = otpDialog.findViewById(R.id.OTPTxtCode)
        if (lblOTPTitle.visibility != View.VISIBLE) lblOTPTitle.visibility = View.VISIBLE
        val dlgOTPImageV = otpDialog.findViewById<ImageView>(R.id.OTPImgV)
        dlgOTPImageV.visibility = View.GONE
        txtOTPCode.text.clear()
        resetOtpInput(txtOTPCode, false, InputType.TYPE_CLASS_NUMBER)
    }

    /**
     * Clears the rebuild flag first, then puts a new themed dialog with no title into otpDialog;
     * touches outside it do not close it. A previous instance is not dismissed here.
     */
    private fun createOtpDialog(activity: Activity, dialogWidth: Int) {
        setDialogNeedsRebuild(false)
        otpDialog = Dialog(activity, R.style.popupDialogTheme)
        // requestFeature must be called before setContentView, or Android throws
        // AndroidRuntimeException.
        otpDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        otpDialog.window!!.setGravity(Gravity.CENTER)
        otpDialog.window!!.setContentView(R.layout.dialog_otp)
        otpDialog.setCanceledOnTouchOutside(false)
        // The height is 1.5 × the width, so a dialog 600 px wide is 900 px tall.
        val dialogHeight: Int = dialogWidth / 2 + dialogWidth
        otpDialog.window!!.setLayout(dialogWidth, dialogHeight)
        val txtOTPCode: EditText = otpDialog.findViewById(R.id.OTPTxtCode)
        val lblOTPTimer = otpDialog.findViewById<TextView>(R.id.OTPLblTimer)
        val lblOTPSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        val rlMain: RelativeLayout = otpDialog.findViewById(R.id.OTPRlMain)
        // Shape 0 is a rectangle. A line width of -1 means no white stroke is drawn.
        rlMain.background =
            createRoundedDrawable(0, ContextCompat.getColor(activity, R.color.colorHighlight), Color.WHITE, -1, activity.resources.getDimension(R.dimen.paddingLarge).toInt(), null)

        // Custom typeface only below Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            otpDialog.findViewById<TextView>(R.id.OTPLblTitle).typeface = zawgyiTypeface
            otpDialog.findViewById<TextView>(R.id.OTPLblCenterTitle).typeface = zawgyiTypeface
            otpDialog.findViewById<TextView>(R.id.OTPLblInfo).typeface = zawgyiTypeface
            otpDialog.findViewById<TextView>(R.id.OTPLblCode).typeface = zawgyiTypeface
            txtOTPCode.typeface = zawgyiTypeface
            lblOTPTimer.typeface = zawgyiTypeface
            lblOTPSend.typeface = zawgyiTypeface
        }
        // Each text change sets the send label to 'OK' when its current text is longer than one
        // character, and recolours the timer label.
        txtOTPCode.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
            ) {
                if (!(lblOTPSend.length() <= 1)) {
                    lblOTPSend.text = "OK"
                    lblOTPTimer.setTextColor(timerColor)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
            ) {
                // This method is called before the text is changed
            }

            override fun afterTextChanged(s: Editable) {
                // This method is called after the text has been changed
            }

            // Looked up on every read from the activity that was passed to createOtpDialog.
            private val timerColor: Int
                get() = ContextCompat.getColor(activity, R.color.colorHighlight)
        })
    }

    fun getContext(): Context {
        return context
    }

    /**
     * Throws UninitializedPropertyAccessException until some show call has built the dialog.
     */
    fun getOtpDialog(): Dialog {
        return otpDialog
    }

    /**
     * The value is in milliseconds, as formatCountdown expects.
     */
    fun setOtpCountdown(countdown: Int) {otpCountdown = countdown}

    fun getOtpCountdown(): Int {return otpCountdown}

    fun formatCountdown(): String {
        val mins = otpCountdown / 1000 / 60
        val secs = otpCountdown / 1000 % 60
        // The leading '0' is fixed, so 300000 gives '05 : 00' and 65000 gives '01 : 05'. Seconds
        // below 10 are padded through the ' : 0' separator.
        return StringBuilder().append('0').append(mins).append(if (secs < 10) " : 0" else " : ").append(secs).toString()
    }

    // Cancels any running countdown and starts a new one
    private fun cancelOtpCountdownTimer() {
        // Needs otpDialog to exist. The timer label is made visible before the first tick.
        if (::otpTimer.isInitialized) otpTimer.cancel()
        val lblOTPCode = otpDialog.findViewById<TextView>(R.id.OTPLblCode)
        val txtOTPCode: EditText = otpDialog.findViewById(R.id.OTPTxtCode)
        val lblOTPTimer = otpDialog.findViewById<TextView>(R.id.OTPLblTimer)
        val sMessage: String = context.resources.getString(R.string.otpCodeErrorCountExceeds)
        if (lblOTPTimer.visibility != View.VISIBLE) lblOTPTimer.visibility = View.VISIBLE
        otpTimer = Timer()
        val handler = Handler(Looper.getMainLooper())
        // The task runs at once and then every 1000 ms on the Timer's own background thread; a
        // handler on the main looper is passed in with the views.
        otpTimer.schedule(
            CountdownTask(this, handler, lblOTPTimer, txtOTPCode, lblOTPCode, sMessage),
            0L,
            1000L
        )
    }

    /**
     * Does nothing until the dialog has been created for the first time.
     */
    fun dismissOtpDialog() {
        if (::otpDialog.isInitialized) otpDialog.dismiss()
    }

    /**
     * Throws UninitializedPropertyAccessException if no countdown has ever been started.
     */
    fun cancelOtpTimer() {
        otpTimer.cancel()
    }

    /**
     * Reads one byte per call into a buffer and decodes the collected bytes as UTF-8 at the end,
     * which keeps multi-byte characters whole. Any failure is logged and gives ''.
     */
    fun readAssetFile(fileName: String): String {
        var data = ""
        try {
            val `is` = context.assets.open(fileName)
            val buffer = ByteArrayOutputStream()
            val nRead = ByteArray(1)
            while (`is`.read(nRead) != -1) {
                buffer.write(nRead)
            }
            val byteArray = buffer.toByteArray()
            data = String(byteArray, Charsets.UTF_8)
            `is`.close()
            buffer.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return data
    }

    fun getLocalDatabase(): DataRepository {
        return localDatabase
    }

    fun getLoginCredentials(): Array<String> {
        return configTokens
    }

    /**
     * Private, and called only from resetOtpState within this class.
     */
    private fun resetDailyOtpErrors() {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val vOtpError: String = context.resources.getString(R.string.spfOTPErrorCount24Hr)
        saveEncryptedPref(appPref, vOtpError, "0", keySalt)
    }

    /**
     * Stores the time that isOtpErrorWindowExpired measures from. A value of 0 makes that check
     * reset the OTP state.
     */
    fun saveOtpErrorTime(tempErrorTime: Long) {
        val appPref = context.resources.getString(R.string.appInfoSpfFileName)
        val OTPErrorTime: String = context.resources.getString(R.string.spfOTPErrorTime)
        saveEncryptedPref(appPref, OTPErrorTime, tempErrorTime.toString(), keySalt)
    }

    /**
     * Returns true when the app-info expiry decrypts to a positive number. A missing or
     * undecryptable value gives false, and non-numeric text throws NumberFormatException.
     */
    fun isExpTimeSet(): Boolean {
        var isSet = false
        val sprefName = context.resources.getString(R.string.appInfoSpfFileName)
        val appSpf: SharedPreferences = context.getSharedPreferences(sprefName, Context.MODE_PRIVATE)
        val expireTime = appSpf.getString(context.resources.getString(R.string.spfExpTime), null)
        if (expireTime != null) {
            val capExpTime = cipher.decrypt(keySalt, expireTime)
            if (capExpTime != null && capExpTime.toLong() > 0) {
                isSet = true
            }
        }
        return isSet
    }
}
