/*
 * Checks a user name and password typed into the login form against credential entries loaded from
 * the app database, then opens a main screen. onCreate loads the entries and wires the Done key
 * and the login button to attemptLogin. attemptLogin validates the fields and starts a LoginTask,
 * which matches the password in the background. Its callbacks clear the loginTask field and
 * restore the form, so a new attempt is possible again. On success the task saves login info with
 * an expiry time from toEndOfMonth, then starts the chosen screen and finishes.
 */
package com.sm3.utba.setting

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV1.Home
import com.sm3.utba.view.anycall.AnycallMain
import com.sm3.utba.view.dbakery.DBakeryMain
import com.sm3.utba.view.eco.EcoMain
import com.sm3.utba.view.mhMobile.MHMobileMain
import com.sm3.utba.view.sample.SampleAppMainMenu
import com.sm3.utba.view.yictf.YICTFMain

import java.util.Calendar

class LoginActivity : AppCompatActivity() {
    /**
     * Non-null only while a login attempt runs. attemptLogin uses it to block a second task, and
     * onPostExecute, onCancelled and onDestroy reset it to null.
     */
    private var loginTask: LoginTask? = null
    // Entries in the form "userName:password"
    private var credentials: Array<String>? = null

    private fun attemptLogin() {
        // Ignores repeated button taps or Done key presses until the running task completes or is
        // cancelled.
        if (loginTask != null) {
            return
        }

        findViewById<AutoCompleteTextView>(ResourceIds.userName).error = null
        findViewById<EditText>(ResourceIds.password).error = null

        hideKeyboard()

        val userName = findViewById<AutoCompleteTextView>(ResourceIds.userName).text.toString()
        val password = findViewById<EditText>(ResourceIds.password).text.toString()
        var cancel = false
        var focusView: View? = null

        // The password is checked before the user name, so when both fail, focusView ends on the
        // user name field and that field gets focus.
        if (TextUtils.isEmpty(password)) {
            findViewById<EditText>(ResourceIds.password).error = getString(R.string.error_field_required)
            focusView = findViewById(ResourceIds.password)
            cancel = true
        }

        if (TextUtils.isEmpty(userName)) {
            findViewById<AutoCompleteTextView>(ResourceIds.userName).error =
                getString(R.string.error_field_required)
            focusView = findViewById(ResourceIds.userName)
            cancel = true
        } else if (!hasUserName(userName)) {
            findViewById<AutoCompleteTextView>(ResourceIds.userName).error =
                getString(R.string.error_invalid_userName)
            focusView = findViewById(ResourceIds.userName)
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            // Hides the form and shows the spinner before the task starts, so the form cannot be
            // edited during the check.
            showProgress(true)
            loginTask = LoginTask(userName, password)
            loginTask!!.execute(null as Void?)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<AutoCompleteTextView>(ResourceIds.userName).windowToken, 0)
        imm.hideSoftInputFromWindow(findViewById<EditText>(ResourceIds.password).windowToken, 0)
    }

    /**
     * Splits each "userName:password" entry at ':' and compares the part before the colon. It
     * needs credentials to be loaded, which onCreate does first.
     */
    private fun hasUserName(userName: String): Boolean =
        credentials!!.map { it.split(":") }.find { it[0] == userName } != null

    // Moves to 23:59:59 of the same day in the following month, capping the day for shorter months.
    private fun toEndOfMonth(timeInMillis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 0)

        // Calendar.MONTH is zero-based, so adding one makes month the 1-based current month. That
        // same number, passed back to Calendar.MONTH below, is the following month.
        var month = calendar.get(Calendar.MONTH) + 1
        var day = calendar.get(Calendar.DATE)
        var year = calendar.get(Calendar.YEAR)

        // Example: 31 January gives month 1 and day 31. The day is capped to 28, and MONTH 1 then
        // sets February 28 at 23:59:59.
        when (month) {
            1 -> if (day >= 28) day = 28
            3, 5, 8, 10 -> if (day >= 31) day = 30
            // December rolls over to month 0 (January) of the next year, keeping the day.
            12 -> {
                year += 1
                month = 0
            }
        }

        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        return calendar.timeInMillis
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(showProgress: Boolean) {
        // On newer SDKs the form and spinner fade over the platform's short animation time. Older
        // SDKs only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility is set at once, and the end listener sets it again after the fade.
            findViewById<ScrollView>(ResourceIds.login_form).visibility =
                    if (showProgress) View.GONE else View.VISIBLE
            findViewById<ScrollView>(ResourceIds.login_form).animate().setDuration(shortAnimTime).alpha(
                    (if (showProgress) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ScrollView>(ResourceIds.login_form).visibility = if (showProgress) View.GONE else View.VISIBLE
                }
            })

            findViewById<ProgressBar>(ResourceIds.login_progress).visibility =
                    if (showProgress) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(ResourceIds.login_progress).animate().setDuration(shortAnimTime).alpha(
                    (if (showProgress) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ProgressBar>(ResourceIds.login_progress).visibility = if (showProgress) View.VISIBLE else View.GONE
                }
            })
        } else {
            findViewById<ProgressBar>(ResourceIds.login_progress).visibility =
                    if (showProgress) View.VISIBLE else View.GONE
            findViewById<ScrollView>(ResourceIds.login_form).visibility =
                    if (showProgress) View.GONE else View.VISIBLE
        }
    }

    private fun chooseMainScreen() {
        // Compares the fixed string "Anycall" with each build-variant resource in order. The first
        // match picks the activity, and Home is used when none match.
        val intent = when ("Anycall") {
            resources.getString(R.string.utbaSampleBuildVariant) ->
                Intent(this, SampleAppMainMenu::class.java)

            resources.getString(R.string.utbaYICTFBuildVariant) ->
                Intent(this, YICTFMain::class.java)

            resources.getString(R.string.utbaDBakeryBuildVariant) ->
                Intent(this, DBakeryMain::class.java)

            resources.getString(R.string.utbaMHMobileBuildVariant) ->
                Intent(this, MHMobileMain::class.java)

            resources.getString(R.string.utbaAnycallBuildVariant) ->
                Intent(this, AnycallMain::class.java)

            resources.getString(R.string.utbaEcoBuildVariant) ->
                Intent(this, EcoMain::class.java)

            else -> Intent(this, Home::class.java).apply {
                // Home gets an item-type extra of 6 under the resource-named key.
                putExtra(resources.getString(R.string.intentExtraItemType), 6)
            }
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Loads the credential array before any listener can trigger attemptLogin, which needs it.
        credentials = MDApplication.getDatabaseFor(this).getLoginCredentials()

        findViewById<EditText>(ResourceIds.password).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                // IME_NULL is also the action id sent for the Enter key, so both Done and Enter
                // submit the form. Returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        (findViewById<View>(ResourceIds.login_button) as Button).setOnClickListener { attemptLogin() }
    }

    override fun onDestroy() {
        // Cancels a running check so its callbacks do not touch the destroyed activity's views.
        loginTask?.cancel(true)
        loginTask = null
        super.onDestroy()
    }

    inner class LoginTask internal constructor(private val mUserName: String,
                                               private val mPassword: String) :
            AsyncTask<Void, Void, Boolean>() {
        /**
         * Looks up the first entry whose name matches, then compares the part after the colon with
         * the password. If no name matches, the result is false.
         */
        override fun doInBackground(vararg params: Void): Boolean =
                credentials!!.map { it.split(":") }.find { it[0] == this@LoginTask.mUserName }?.let { it[1] == this@LoginTask.mPassword } ?: false

        override fun onPostExecute(success: Boolean?) {
            // Clears the guard first, so attemptLogin can start a new task after a failure.
            loginTask = null
            showProgress(false)

            // The result comes from doInBackground, which always returns a Boolean.
            if (success!!) {
                // Stores login info whose last value is a timestamp in milliseconds, one month
                // ahead as computed by toEndOfMonth.
                MDApplication
                    .getDatabaseFor(this@LoginActivity)
                    .saveLoginInfo(1, "1",
                                toEndOfMonth(System.currentTimeMillis()).toString()
                    )
                chooseMainScreen()
                // Finishing removes the login screen, so Back from the main screen does not return
                // to it.
                finish()
            } else {
                // A wrong password for an existing name lands here and marks the password field.
                findViewById<EditText>(ResourceIds.password).error = getString(R.string.error_incorrect_password)
                findViewById<EditText>(ResourceIds.password).requestFocus()
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true), so it also clears the guard and
         * restores the form.
         */
        override fun onCancelled() {
            loginTask = null
            showProgress(false)
        }
    }
}
