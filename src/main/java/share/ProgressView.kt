/*
 * Stacks a progress bar, a label and a cancel button vertically and centred, and clicking the
 * button runs onCancel. The label stays empty until update is first called, which rewrites only
 * the label with index/total exactly as passed.
 */
package share

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** The import screen: which item is being read, and a cancel button. */
class ProgressView(context: Context, onCancel: () -> Unit) : LinearLayout(context) {
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
        addView(label)
        addView(Button(context).apply {
            text = "\u53d6\u6d88"
            setOnClickListener { onCancel() }
        })
    }

    fun update(index: Int, total: Int) {
        label.text = "\u6b63\u5728\u8bfb\u53d6\u5206\u4eab\u5185\u5bb9 $index/$total"
    }
}
