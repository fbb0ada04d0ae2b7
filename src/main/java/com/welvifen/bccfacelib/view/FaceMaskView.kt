/*
 * Paints a mask over the whole view, leaving an oval hole whose size comes from frameSize.
 * positionRect gives the same oval in view coordinates and is recomputed from the current width
 * and height on each read.
 */
package com.welvifen.bccfacelib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.welvifen.bccfacelib.R

/**
 * Covers the preview with the mask colour (app:maskColor) except a centred oval frame.
 */
class FaceMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    var frameSize: FrameSize = FrameSize.default
        set(value) {
            // Redraws the mask with the new oval.
            field = value
            invalidate()
        }

    /** The oval frame in view coordinates, from the current size and frameSize. */
    val positionRect: RectF
        get() {
            // Example: a 1000×2000 view with the default 0.7 by 0.5 frame gives a 700×1000 oval at
            // left 150, top 500.
            val frameWidth = width * frameSize.widthFraction
            val frameHeight = height * frameSize.heightFraction
            val left = (width - frameWidth) / 2f
            val top = (height - frameHeight) / 2f
            return RectF(left, top, left + frameWidth, top + frameHeight)
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FaceMaskView)
        paint.color = a.getColor(R.styleable.FaceMaskView_maskColor, 0xCC000000.toInt())
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        // With even-odd fill, the oval inside the rectangle is left unpainted, which cuts the
        // hole.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addOval(positionRect, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }
}
