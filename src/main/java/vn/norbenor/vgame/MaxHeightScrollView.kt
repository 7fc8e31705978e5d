package vn.norbenor.vgame

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * ScrollView có trần chiều cao [maxHeightPx].
 * - Chiều cao EXACTLY: giữ nguyên như layout yêu cầu.
 * - Không giới hạn hoặc lớn hơn trần: đo tối đa bằng trần → nội dung tự cuộn bên trong.
 */
class MaxHeightScrollView : ScrollView {

    /**
     * The default of Int.MAX_VALUE means no cap.
     */
    var maxHeightPx: Int = Int.MAX_VALUE

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // EXACTLY passes through even above the cap. Example: cap 600 with AT_MOST 2000 gives
        // AT_MOST 600, and AT_MOST 400 stays as is.
        val capped = when {
            heightMode == MeasureSpec.EXACTLY -> heightMeasureSpec
            heightMode == MeasureSpec.UNSPECIFIED || heightSize > maxHeightPx ->
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            else -> heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, capped)
    }
}
