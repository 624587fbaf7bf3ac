/*
 * Posts Android notifications for newly stored articles and discounts, and for an available app
 * update. refresh() starts a background thread that waits a minute and fetches version info. It
 * then syncs company data when the product order is expired, syncs notification content when that
 * is due, merges up to three of the newest items and downloads any missing images. The thread
 * hands both results as a two-element array to a handler on the main looper, which posts item
 * notifications, then an update notification when the fetched version is newer, and records the
 * check time. The database reference is nullable and ensureDatabase looks it up again before each
 * refresh; every other database use dereferences it with !!.
 */
package com.sm3.utba.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.setting.UpdateActivity
import com.sm3.utba.uiV1.Home
import com.sm3.utba.view.DemoHome
import com.sm3.utba.view.anycall.AnycallMain
import com.sm3.utba.view.eco.EcoMain
import java.io.File

// build variant compared against the variant resources
private const val BUILD_VARIANT = "Anycall"

class UpdateNotifier(val context: Context) {
    /**
     * Delay in milliseconds that the refresh thread sleeps before any network work.
     */
    private val sleepMillis = 60000
    /**
     * Nullable because the lookup can give null; ensureDatabase retries it, and later code asserts
     * non-null with !!.
     */
    private var database = MDApplication.getDatabaseFor(context)
    private val handler = MessageHandler()

    /**
     * Used both by the Android 8+ builders and by the channel created in the notificationManager
     * getter, so the two must match.
     */
    private val channelId = "anycallProd.Noti"
    /**
     * Added to the time-based request code of each article notification and incremented on every
     * build, so items built in the same millisecond get different PendingIntent request codes and
     * FLAG_UPDATE_CURRENT does not overwrite one item's extras with another's.
     */
    private var articleRequestOffset = 0
    /**
     * Parsed once at construction; toInt throws NumberFormatException if the resource is not a
     * decimal integer.
     */
    private val companyId =
        context.resources.getString(R.string.companyID).toInt()

    /**
     * Posts one notification per non-null merged item, reading fields by position: 1 is the title
     * and expanded text, 2 the discount percent, 4 the image file name and 6 the table name that
     * selects the image folder. Null entries are skipped without using up a notification id.
     */
    private fun showItemNotifications(
        context: Context,
        items: Array<Array<String?>?>
    ) {
        val notificationManager = this.notificationManager
        // Ids are companyId*100 plus the number of items already posted, e.g. companyId 12 gives
        // 1200, 1201, 1202, so each refresh replaces the previous refresh's notifications instead
        // of adding more.
        var baseRequestCode = companyId * 100
        var ii = 0
        val cnt = items.size

        val res = context.resources
        val dScale = getDensityScale(res)
        val defaultBmp = BitmapFactory.decodeResource(
            context.resources,
            R.mipmap.ic_menu_noti
        )

        val iconSize = arrayOf(100, 100).toIntArray()

        // display the merged recent items
        while (ii < cnt) {
            val item = items[ii]
            if (item == null) {
                ii += 1
                continue
            }

            var builder = buildArticleNotification(item)

            // The folder for the item's table plus its file name, the same place mergeItems saves
            // downloads.
            val imgPath = database!!.getLocalImagePath(item[6]!!)
            val imgName = item[4]!!
            val bitmap = database!!.loadBitmapFromFile("$imgPath$imgName", iconSize)
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(item[1])

            // build notification
            builder.setSmallIcon(R.mipmap.ic_menu_noti)
            if (bitmap == null) {
                builder.setLargeIcon(defaultBmp)
            } else {
                // Scales by density/4, e.g. a 100 px bitmap at density 2.0 becomes 50 px.
                val iconWidth = (bitmap.width * dScale).toInt()
                val iconHeight = (bitmap.height * dScale).toInt()
                val scaledBmp = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false)
                builder.setLargeIcon(scaledBmp)
            }
            builder.setContentTitle(item[1])
            builder.setStyle(bigTextStyle)

            // The empty check guards toInt, which throws on an empty string; zero or negative
            // values get no sub text, while 15 shows "15% off".
            if (item[2]!!.isNotEmpty() && item[2]!!.toInt() > 0) {
                builder.setSubText(item[2] + "% off")
            }

            notificationManager.notify(baseRequestCode, builder.build())
            ii += 1
            baseRequestCode += 1
        }
    }

    /**
     * Builds the app update notification from the fetched version array. If index 2, trimmed,
     * equals 1, the tap opens the URL at index 1 in a viewer; any other number opens
     * UpdateActivity. The whole array is attached as an extra either way, and the notification
     * cancels itself when tapped.
     */
    @Suppress("DEPRECATION")
    private fun buildUpdateNotification(
        context: Context,
        ticker: String,
        title: String,
        info: String,
        utba: Array<String>
    ): NotificationCompat.Builder {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, channelId)
        } else {
            //For API 25 and below
            NotificationCompat.Builder(context)
        }
        // toInt throws unless index 2 holds a number, so the array needs at least three entries.
        val isRedirect = (utba[2].trim().toInt()) == 1

        val notifyIntent = if (isRedirect) {
            Intent(Intent.ACTION_VIEW, Uri.parse(utba[1]))
        } else {
            Intent(context, UpdateActivity::class.java)
        }

        notifyIntent.putExtra(
            context.resources.getString(R.string.intentExtraUTBAInfo),
            utba)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(notifyIntent)
        val requestCode = createRequestCode()
        val notifyPendingIntent = stackBuilder.getPendingIntent(
            requestCode,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        //build notification
        builder.setSmallIcon(R.mipmap.ic_menu_noti)
        builder.setColor(context.resources.getColor(R.color.colorPrimary))
        builder.setContentTitle(title)
        builder.setContentText(info)
        builder.setTicker(ticker)
        builder.setContentIntent(notifyPendingIntent)
        builder.setAutoCancel(true)

        return builder
    }

    /**
     * Builds an article or discount notification whose tap opens the home activity picked by
     * comparing BUILD_VARIANT with the variant name resources, falling back to Home. Fields used
     * are 0 for the id, 2 for the discount percent and 6 for the table name.
     */
    private fun buildArticleNotification(strings: Array<String?>): NotificationCompat.Builder {
        // Create an Intent for the activity you want to start
        val notiClass = if (BUILD_VARIANT == context.resources.getString(R.string.utbaDemoBuildVariant)) {
            DemoHome::class.java
        } else if (BUILD_VARIANT == context.resources.getString(R.string.utbaAnycallBuildVariant)) {
            AnycallMain::class.java
        } else if (BUILD_VARIANT == context.resources.getString(R.string.utbaEcoBuildVariant)) {
            EcoMain::class.java
        }else {
            Home::class.java
        }
        val resultIntent = Intent(
            context,
            notiClass
        )

        val stackBuilder = TaskStackBuilder.create(context)
        // A tbl_article row gives 6 when BUILD_VARIANT equals the YICTF name; otherwise it gives 8
        // when its discount is positive and 7 when the discount is empty or not positive. Any
        // other table gives 11. E.g. a tbl_article row with discount 20 on a non-YICTF variant
        // gives 8.
        val itemType = if (strings[6] == "tbl_article") {
            val yictfBuildVariant = context.resources.getString(R.string.utbaYICTFBuildVariant)
            if (BUILD_VARIANT == yictfBuildVariant) {
                6
            } else {
                if (strings[2]!!.isNotEmpty()) {
                    val discount = strings[2]!!
                    if (discount.toInt() > 0) {
                        8
                    } else {
                        7
                    }
                } else {
                    7
                }
            }
        } else {
            11
        }
        // Table name and row id are attached only when the boolean resource enables it.
        if (context.resources.getBoolean(R.bool.updateRdByNotiClick)) {
            resultIntent.putExtra(
                context.resources.getString(R.string.intentExtraTableName),
                strings[6]
            )
            resultIntent.putExtra(
                context.resources.getString(R.string.intentExtraID),
                strings[0]
            )
        }
        resultIntent.putExtra(
            context.resources.getString(R.string.intentExtraItemType),
            itemType
        )
        val mHMobileBuildVariant = context.resources.getString(R.string.utbaMHMobileBuildVariant)
        if (BUILD_VARIANT == mHMobileBuildVariant) {
            resultIntent.putExtra(
                context.resources.getString(R.string.intentExtraTagsByItem),
                "345"
            )
        }
        stackBuilder.addNextIntent(resultIntent)
        // Post-increment: the first article notification uses offset 0, the next 1, and so on for
        // the notifier's lifetime.
        val requestCode = createRequestCode() + articleRequestOffset++
        val resultPendingIntent =
            stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT)

        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, channelId)
        } else {
            //For API 25 and below
            NotificationCompat.Builder(context)
        }
        builder.setContentIntent(resultPendingIntent)
        builder.setAutoCancel(true)
        @Suppress("DEPRECATION")
        builder.setColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.getColor(context, R.color.colorPrimary)
        } else {
            context.resources.getColor(R.color.colorPrimary)
        })

        return builder
    }

    /**
     * E.g. density 3.0 returns 0.75.
     */
    private fun getDensityScale(res: Resources): Float {
        val dmetrics = res.displayMetrics
        val density = dmetrics.density

        return density / 4f
    }


    /**
     * Merges new discounts and articles into at most three items, placing the larger field-5
     * timestamp first, so the output is newest first when each input list already is. Returns null
     * only when both queries return null. Before returning, it downloads any item image not yet on
     * disk.
     */
    private fun mergeItems (companyId: String): Array<Array<String?>?>? {
        val localDb = database!!.localDatabase
        val newArticles = localDb.getNewArticles(companyId, 0)
        val newDiscounts = database!!.localDatabase.getNewDiscounts(companyId, 0)

        if (newArticles == null && newDiscounts == null) {
            return null
        }

        val articles = newArticles ?: emptyArray()
        val discounts = newDiscounts ?: emptyArray()
        val na = articles.size
        val nd = discounts.size
        val topItemCount = 3

        // With no article list the discount array itself is the buffer and may hold more than
        // three entries; otherwise unused slots of the three-slot buffer stay null.
        var buf = if (newArticles == null) discounts else arrayOfNulls<Array<String?>>(topItemCount)

        //get the top three items by notification time
        var ii = 0
        var jj = 0
        var nn = 0
        // taken counts the discounts placed and becomes the next discount index; jj is the next
        // article index and nn the next buffer slot. Example: discount times 50, 20 and article
        // times 40, 30, 10 give d50, then a40 and a30, since 20 is older than both.
        var taken = 0
        while (ii < nd) {
            if (jj < na) {
                while (jj < na && nn < topItemCount) {
                    // A newer discount is placed, and the inner loop ends so the next discount
                    // gets compared.
                    if (discounts[ii]!![5]!!.toLong() > articles[jj]!![5]!!.toLong()) {
                        buf[nn++] = discounts[ii]
                        taken += 1
                        break
                    }
                    // An older discount lets the article go first, and the same discount is then
                    // compared with the next article.
                    if (discounts[ii]!![5]!!.toLong() != articles[jj]!![5]!!.toLong()) {
                        buf[nn++] = articles[jj]
                        jj += 1
                        continue
                    }
                    // same time: discount first, then article
                    buf[nn++] = discounts[ii]
                    // On a tie the article is added only if a slot is left; both lists advance.
                    if (nn < topItemCount) {
                        buf[nn++] = articles[jj]
                    }
                    taken += 1
                    jj += 1
                    break
                }
            } else {
                // Once the articles run out, each remaining discount is placed in turn.
                buf[nn++] = discounts[ii]
                taken += 1
            }
            if (nn >= topItemCount) {
                break
            }
            // a discount that was not placed yet is handled again
            ii = taken
        }
        // Leftover slots are filled from whichever list still has entries, copying at most the
        // remaining count; e.g. no discounts and five articles copies the first three articles.
        if (nn < topItemCount) {
            val remaining = topItemCount - nn
            if (taken < nd) {
                val delta = nd - taken
                System.arraycopy(discounts, taken, buf, nn, if (remaining < delta) remaining else delta)
            } else if (jj < na) {
                val delta2 = na - jj
                System.arraycopy(articles, jj, buf, nn, if (remaining < delta2) remaining else delta2)
            }
        }
        // Missing images are downloaded from the URL in field 3 and saved under the folder and
        // file name that showItemNotifications reads later; a failed download saves nothing.
        for (item in buf) {
            if (item == null) continue
            val imgPath = database!!.getLocalImagePath(item[6]!!)
            val imgName = item[4]
            val file = File("$imgPath$imgName")
            if (!file.exists()) {
                // not exist
                val bitmap: Bitmap? = database!!.downloadBitmap(item[3]!!)
                if (bitmap != null) {
                    database!!.saveBitmapToFile(bitmap, imgPath, imgName!!)
                }
            }
        }
        return buf
    }

    /**
     * Returns at once; results reach the main thread only through the handler message, and each
     * call starts a new thread.
     */
    fun refresh() {
        ensureDatabase()
        object : Thread() {
            override fun run() {
                //wait a minute before syncing
                try {
                    // An interrupt only cuts the wait short; the sync still runs.
                    sleep(sleepMillis.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                val j2s = database!!.getDataHelper()
                val curVerInfo = j2s.fetchProfile(context, database!!.baseUrl, 47.toString())

                val companyId = context.resources.getString(R.string.companyID)
                val apiFolder = database!!.apiUrl + context.resources.getString(R.string.apiFolderOpen)

                // make sure product is not expired
                val expired = database!!.isProductOrderExpired()

                if (expired) {
                    database!!.getDataHelper().syncCompanyInfo(apiFolder + context.resources.getString(R.string.urlPropertyCompany), companyId)
                }

                // sync notification content
                val vPswd = context.resources.getString(R.string.vPswd)
                // The sync time is saved right after the partial sync, so later refreshes skip it
                // until it is due again.
                if (database!!.isNotificationSyncDue(context, vPswd)) {
                    database!!.getDataHelper().syncPartial(companyId)
                    database!!.saveNotiSyncTime(context, vPswd)
                }

                val itemStrings: Array<Array<String?>?>? = mergeItems(context.resources.getString(R.string.companyID))
                // Version info goes at index 0 and merged items at index 1, the layout
                // MessageHandler reads.
                val finalData = arrayOf(curVerInfo, itemStrings)
                val message = Message()
                message.obj = finalData
                handler.sendMessage(message)
            }
        }.start()
    }

    /**
     * Looked up on every access; on Android 8+ each access also creates the channel, so the
     * channel exists before any notify call.
     */
    val notificationManager: NotificationManager
        get() {
            val notificationManager: NotificationManager
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, "Allow Notification", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager = context.getSystemService<NotificationManager>(
                    NotificationManager::class.java
                )
                notificationManager.createNotificationChannel(channel)
            } else {
                //below Api 26
                @Suppress("DEPRECATION")
                notificationManager = this.context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            return notificationManager
        }

    fun createRequestCode(): Int {
        // Keeps the low 28 bits of the current time, so the result is non-negative and fits an
        // Int; codes repeat about every 74.5 hours.
        return (System.currentTimeMillis() and 268435455L).toInt()
    }

    /**
     * refresh calls this before starting its thread, so a null first lookup gets another try.
     */
    fun ensureDatabase() {
        if (database == null) {
            database = MDApplication.getDatabaseFor(context)
        }
    }

    /**
     * Runs on the main looper, so posting notifications and saving version data happen on the UI
     * thread after the background work.
     */
    @Suppress("DEPRECATION")
    private inner class MessageHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {

            val objs = msg.obj as Array<Any?>
            @Suppress("UNCHECKED_CAST")
            val newVersionInfo = objs[0] as Array<String>?
            @Suppress("UNCHECKED_CAST")
            val itemStrings = objs[1] as Array<Array<String?>?>?

            // show newly released articles and specials
            if (itemStrings != null) {
                showItemNotifications(context, itemStrings)
            }
            // Without version info the check time is saved only when the network is connected, so
            // a check made offline is not recorded.
            if (newVersionInfo == null) {
                if (database!!.isNetworkConnected()) {
                    val vPswd = context.resources.getString(R.string.vPswd)
                    database!!.saveLastVersionCheckTime(context, vPswd)
                }
                return
            }
            // An update needs at least two entries and a non-empty index 1; index 0 is the version
            // compared with the stored one.
            if (newVersionInfo.size > 1 && newVersionInfo[1] != "") {
                val oldVersion = database!!.getVersionInfo(context)
                val manager = notificationManager
                val updateLabel = context.resources.getStringArray(
                    R.array.UpdateAppLabels)[0]

                // A notice is posted when no version is stored yet or the fetched one is newer;
                // the fixed id 1 makes a later notice replace the earlier one.
                if ((oldVersion[0] == null || oldVersion[0]!!.trim().isEmpty()) ||
                    database!!.isNewerVersion(oldVersion[0]!!, newVersionInfo[0])) {
                    val builder = buildUpdateNotification(
                        context,
                        updateLabel, updateLabel,
                        "For " + context.resources.getString(R.string.app_name),
                        newVersionInfo
                    )
                    // build notification
                    manager.notify(1, builder.build())
                }

                // save the version info to database
                database!!.saveVersionInfo(context, newVersionInfo)
            }
            // Reached whenever version info was present, even without a usable update, so the
            // check time is always saved on this path.
            val vPswd = context.resources.getString(R.string.vPswd)
            database!!.saveLastVersionCheckTime(context, vPswd)
        }
    }
}
