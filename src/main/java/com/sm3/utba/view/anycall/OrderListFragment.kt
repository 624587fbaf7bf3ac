/*
 * Shows a list of orders in a RecyclerView, with the fragment acting as both the DataSource and
 * the ItemEventListener of a SelectableAdapter. onCreate reads three arguments and gets the
 * AppHelper. onViewCreated either runs submitOrderBasket on a background thread first or goes
 * straight to scheduleDataLoad. scheduleDataLoad posts one reusable runnable on the main Handler,
 * which fills orders from getOrders and then either installs the adapter or shows the empty state.
 * Tapping a row opens ProductOrderV2 with request code 15, and a matching result reloads the list.
 */
package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ProductOrderV2
import java.util.Vector

/**
 * The constructor listener receives onItemEvent(0, 12) when the continue-shopping button in the
 * empty state is tapped.
 */
@SuppressLint("ValidFragment")
class OrderListFragment
@SuppressLint("ValidFragment")
constructor(val onFragmentItemClick: OnItemEventListener) : Fragment(), DataSource, ItemEventListener {
	private lateinit var mdFileController: AppHelper
	private var itemType: String? = null
	private var itemId: String? = null
	private var tagsByItem: String? = null
	// Each row is read by column: 0 by onItemEvent, and 1, 4, 5 and 6 by bindViewHolder; null
	// means no data, and getCount2 then returns 0.
	private var orders: Vector<Array<String?>>? = null
	// Pixel value of Padding_10, used for the left, top and right margins of every row and the
	// bottom margin of the last row only.
	private var padding = 0

	private val handler = Handler(Looper.getMainLooper())
	// Built on the first scheduleDataLoad call and reused after that, so the isInitialized checks
	// guard every use before then.
	private lateinit var dataRunnable: Runnable

	private fun showRecyclerView() {
		// Does nothing unless the view exists.
		view?.findViewById<RelativeLayout>(R.id.OrderListRlNoDataMain)?.let {
			it.visibility = View.GONE
			requireView().findViewById<RecyclerView>(R.id.OrderListRcV).visibility = View.VISIBLE
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Reloads only when both codes are 15, the request code used in onItemEvent.
		if (requestCode == 15 && resultCode == 15) {
			scheduleDataLoad()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (arguments != null) {
			// The extra keys are string resources; a missing key leaves the field null.
			itemType = requireArguments().getString(resources.getString(R.string.intentExtraItemType))
			itemId = requireArguments().getString(resources.getString(R.string.intentExtraID))
			tagsByItem = requireArguments().getString(resources.getString(R.string.intentExtraTagsByItem))
		}

		mdFileController = MDApplication.getDatabaseFor(requireActivity())

		padding = resources.getDimension(R.dimen.Padding_10).toInt()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.order_list, container, false)

		view.findViewById<LinearLayout>(R.id.OrderListLlTitle).visibility = View.GONE

		setupRecyclerView(view)

		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Removing the pending load keeps the runnable from touching views after they are gone.
		if (::dataRunnable.isInitialized)
			handler.removeCallbacks(dataRunnable)
	}

	override fun onDetach() {
		super.onDetach()
		if (::dataRunnable.isInitialized)
			handler.removeCallbacks(dataRunnable)
	}

	private fun setupRecyclerView(view: View) {
		LinearLayoutManager(activity!!).apply {
			isSmoothScrollbarEnabled = true
			view.findViewById<RecyclerView>(R.id.OrderListRcV).run {
				layoutManager = this@apply
				itemAnimator = DefaultItemAnimator()
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Only when all three arguments are present is the basket submitted before loading;
		// otherwise the runnable's null check on itemId decides the outcome.
		if (itemId != null && tagsByItem != null && itemType != null) {
			// submitOrderBasket runs off the main thread; scheduling goes back through runOnUiThread
			// because the Handler and the views belong to the main looper.
			Thread(Runnable {
				mdFileController.getDataHelper().submitOrderBasket(resources.getString(R.string.companyID), null, null, itemType, resources.getString(R.string.apiFolderCustomer))
				// If the fragment has no activity by then, no load is scheduled.
				activity?.runOnUiThread {
					scheduleDataLoad()
				}
			}).start()
		} else
			scheduleDataLoad()
	}

	// Uses requireView, so it must only run while the view exists.
	private fun showNoDataView() {
		requireView().findViewById<RelativeLayout>(R.id.OrderListRlNoDataMain).visibility = View.VISIBLE
		requireView().findViewById<RecyclerView>(R.id.OrderListRcV).visibility = View.GONE
		val textMessage = requireView().findViewById<TextView>(R.id.OrderListLblNoData)
		val btnContinue = requireView().findViewById<TextView>(R.id.OrderListLblShopping)

		Pair(textMessage, btnContinue).run {
			first.setTypeface(mdFileController.getZawgyiTypeface())
			second.setTypeface(mdFileController.getZawgyiTypeface())

			first.text = FontIconCodec.shiftCharsUp("No order history.")
			second.text = resources.getString(R.string.btnContinueShoppingText)
			second.setOnClickListener {
				onFragmentItemClick.onItemEvent(0, 12)
			}
		}
	}

	// Loads the orders on the main thread after a short delay, replacing any pending load
	private fun scheduleDataLoad() {
		// The argument is either the existing runnable or the one just built, so a load still
		// pending is dropped before reposting; two calls within 10 ms produce one load.
		handler.removeCallbacks(
				if (::dataRunnable.isInitialized)
					dataRunnable
				else {
					dataRunnable = Runnable {
						if (itemId == null) {
							orders = null
							showNoDataView()
						} else {
							showRecyclerView()
							// Runs on the main thread; tagsByItem may be passed as null.
							mdFileController.getLocalDatabase().getOrders(itemId!!, tagsByItem).run {
								orders = this

								// A null result from getOrders shows the empty state instead of
								// an adapter.
								if (orders != null)
									// If the view is already gone, no adapter is set.
									view?.findViewById<RecyclerView>(R.id.OrderListRcV)?.adapter = SelectableAdapter(this@OrderListFragment, this@OrderListFragment)
								else
									showNoDataView()
							}
						}
					}
					dataRunnable
				}
		)
		handler.postDelayed(dataRunnable, 10)
	}

	// Returning the position gives each row its own view type.
	override fun getItemViewType(position: Int) = position

	override fun onItemLongEvent(position: Int, flag: Int, holder: ClickableViewHolder, callerAdapter: SelectableAdapter): Boolean {
		// Long presses are not consumed.
		return false
	}

	override fun onItemEvent(position: Int, flag: Int, holder: ClickableViewHolder, callerAdapter: SelectableAdapter) {
		Intent(activity!!, ProductOrderV2::class.java).run {
			putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
			// Column 0 of the tapped row becomes the item type extra for ProductOrderV2.
			putExtra(resources.getString(R.string.intentExtraItemType), orders!![position][0])
			startActivityForResult(this, 15)
		}
	}

	override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
		return OrderViewHolder(layoutInflater.inflate(R.layout.order_list_item, parent, false))
	}

	// Margins are set on every bind because holders are recycled: with 3 orders, rows 0 and 1 get
	// a bottom margin of 0 and row 2 gets padding.
	override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
		(holder as OrderViewHolder).run {
			label1.text = FontIconCodec.shiftCharsUp(orders!![position][1])
			// Column 5 is parsed as an int; a value of 6 shows "Cancel", and any other value shows
			// column 6.
			label2.text = FontIconCodec.shiftCharsUp(if (orders!![position][5]!!.toInt() == 6) "Cancel" else orders!![position][6])
			label3.text = FontIconCodec.shiftCharsUp(orders!![position][4])
			(mainLayout.layoutParams as RecyclerView.LayoutParams).bottomMargin = if (position >= getCount2() -1) padding else 0
		}
	}

	override fun getCount2(): Int {
		return orders?.size ?: 0
	}

	// Inner class, so it can read padding, mdFileController and the activity.
	private inner class OrderViewHolder(view: View) : ClickableViewHolder(view) {
		val mainLayout = itemView.findViewById<RelativeLayout>(R.id.OrderListItemRlMain)
		val label1 = itemView.findViewById<TextView>(R.id.OrderListItemLbl1)
		val label2 = itemView.findViewById<TextView>(R.id.OrderListItemLbl2)
		val label3 = itemView.findViewById<TextView>(R.id.OrderListItemLbl3)

		init {
			ContextCompat.getDrawable(activity!!, R.drawable.white_rounded_corner_dropshadow)!!.run {
				// The typeface is applied only below API 26.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					label1.setTypeface(mdFileController.getZawgyiTypeface())
					label2.setTypeface(mdFileController.getZawgyiTypeface())
					label3.setTypeface(mdFileController.getZawgyiTypeface())
				}

				mainLayout.background = this

				(mainLayout.layoutParams as RecyclerView.LayoutParams).run {
					leftMargin = padding
					topMargin = padding
					rightMargin = padding
				}
			}
		}
	}
}
