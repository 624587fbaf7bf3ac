/*
 * Sets up process-wide services when the app starts. It initialises the embedded chat SDK with its
 * launcher hidden, and registers a callback that rebroadcasts network availability to
 * UTBABroadcastReceiver. It also asks for a single location fix, which is saved through the
 * database helper. That helper is created lazily and cached in the companion object, so the
 * location listener and any other caller of getDatabaseFor share one instance.
 */
package com.sm3.utba

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import androidx.multidex.MultiDex
import app.helper.AppHelper
import com.sm3.utba.anycall.R
import com.sm3.utba.notification.UTBABroadcastReceiver
import com.zoho.salesiqembed.ZohoSalesIQ

class MDApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        ZohoSalesIQ.init(this, resources.getString(R.string.liveChat3rdPartyAppKey), resources.getString(R.string.liveChat3rdPartyAccessKey))
        ZohoSalesIQ.showLauncher(false);

        // NetworkRequest and registerNetworkCallback need API 21, so older devices get no
        // connectivity broadcasts from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = NetworkRequest.Builder()
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val connectivityManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getSystemService(ConnectivityManager::class.java)
            else getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerNetworkCallback(builder.build(), object :
                    ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)

                    val intentbr = Intent(baseContext, UTBABroadcastReceiver::class.java)
                    intentbr.action = resources.getString(R.string.customIntentActionName_ConnectivityChg)
                    // The extra holds whichever network is active when the callback fires, which
                    // need not be the network passed in, and activeNetworkInfo can be null.
                    intentbr.putExtra("networkInfo", connectivityManager.activeNetworkInfo)
                    sendBroadcast(intentbr)
                }
            })
        }


        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= 23) {
            // Location is requested only if coarse or fine permission is granted. The early return
            // ends onCreate, so any setup placed after this block would be skipped when both
            // permissions are missing.
            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // GPS is preferred, and the network provider is used only when GPS is disabled. If
            // both providers are off, nothing is requested.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                requestLocation(locationManager, LocationManager.GPS_PROVIDER)
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                requestLocation(locationManager, LocationManager.NETWORK_PROVIDER)
            }
        } else {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                requestLocation(locationManager, LocationManager.GPS_PROVIDER)
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                requestLocation(locationManager, LocationManager.NETWORK_PROVIDER)
            }
        }
    }

    private fun requestLocation(locationManager: LocationManager, provider: String) {
        try {
            // The minimum interval is 3600000 ms, which is one hour, and the minimum distance is
            // 10 metres. The try/catch keeps a failed request, such as a SecurityException, from
            // crashing app start.
            locationManager.requestLocationUpdates(provider, 3600000, 10.0F, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Removing the listener on the first fix makes this a one-shot request. Each
                    // process start therefore stores at most one location.
                    locationManager.removeUpdates(this)
                    getDatabaseFor(this@MDApplication).saveUserLocation(this@MDApplication, location.latitude, location.longitude)
                }

                override fun onProviderDisabled(provider: String) {

                }

                override fun onProviderEnabled(provider: String) {

                }

                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed this early so that classes in secondary dex files can load
        // before onCreate runs.
        MultiDex.install(this)
    }

    companion object {

        private var database: AppHelper? = null

        @JvmStatic
        fun getDatabaseFor(context: Context): AppHelper {
            // Resources are read only on the first call. Later calls ignore their context argument
            // and return the cached helper.
            if (database == null) {
                val dbName = context.resources.getString(R.string.databaseName)
                val dbVersion = context.resources.getInteger(R.integer.databaseVersion)
                val key = context.resources.getString(R.string.companyID)
                database = AppHelper(context, "com.sm3.utba.anycall", dbName, dbVersion, key)
            }

            return database!!
        }
    }
}
