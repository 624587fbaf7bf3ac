/*
 * Applies the customer lookup from HomeRefreshTask on Home's handler. It hides the progress
 * dialog, shows the buyer form when no customer is stored, and otherwise loads that customer's
 * order menu items to either list them or open the order screen directly.
 */
package com.sm3.utba.uiV1

import android.content.Intent
import android.os.Bundle
import com.sm3.utba.anycall.R

internal class HomeRefreshRunnable(private val task: HomeRefreshTask, private val result:Array<String>?): Runnable {

    override fun run() {
        task.home.hideProgressDialog()

        if(result==null){
            // The buyer form dialog is created once and reused on later refreshes.
            if(task.home.buyerFormDialog==null){
                task.home.createBuyerFormDialog()
            }
            task.home.buyerFormDialog!!.show()
        }else{

            val categories = task.home.fileController!!.localDatabase.getOrderMenuItems(result[0].toInt())
            if(categories != null) {
                if(categories.size>1) {

                    // More than one menu item opens the category list in fourth-type mode with
                    // Home's company info.
                    val fragment = CategoryListFragment()
                    val bundle = Bundle()
                    bundle.putStringArray(task.home.resources.getString(R.string.intentExtraCompanyInfo), task.home.companyInfo)
                    fragment.arguments = bundle
                    fragment.viewType = CategoryListFragment.TYPES.fourthType
                    task.home.replaceMainFragment(fragment, task.id, false)

                }else{

                    // Otherwise the list is skipped: the first item's id starts ProductOrder,
                    // whose result comes back under requestMyOrder.
                    val intent = Intent(task.home, ProductOrder::class.java)
                    intent.putExtra(task.home.resources.getString(R.string.intentExtraIsUseSingleIcon), true)
                    intent.putExtra(task.home.resources.getString(R.string.intentExtraItemType), categories[0][0])
                    task.home.startActivityForResult(intent, task.home.requestMyOrder)
                }
            }
        }
    }
}
