/*
 * Shared stateless button listener that closes whichever dialog was clicked.
 */
package app.helper

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
