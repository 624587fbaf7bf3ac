/*
 * Draws a colored bar of the given height under each visible RecyclerView child, painted after the
 * items and inset from both sides.
 */
package app.webview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/**
 * Simple divider between recycler items
 */
class DividerItemDecoration(
    context: Context,
    private val color: Int,
    private val height: Int,
    private val inset: Int
) : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    init {
        paint.color = color
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The bar spans the padded width minus inset on each side. For example, width 1080,
        // padding 0 and inset 16 give x from 16 to 1064.
        val left = parent.paddingLeft + inset
        val right = parent.width - parent.paddingRight - inset
        val childCount = parent.childCount
        for (i in 0..<childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The top edge sits at the child's bottom plus its bottom margin, so the bar moves
            // with each item as it scrolls.
            val top = child.bottom + params.bottomMargin
            val bottom = top + height
            c.drawRect(
                left.toFloat(),
                top.toFloat(),
                right.toFloat(),
                bottom.toFloat(),
                paint
            )
        }
    }
}
