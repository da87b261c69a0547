/*
 * Draws a checkerboard of 8dp squares over the whole view in one onDraw pass, using a single Path
 * that collects every filled square before one draw call.
 */
package com.cocos.game.pag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {


    public BackgroundView(Context context) {
        super(context);
    }



    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // 创建一个方格大小
        float dp = getContext().getResources().getDisplayMetrics().density;
        // The cell size is in pixels. For example, a density of 2.0 gives 16px cells, so each row
        // and column steps by 16.
        int cellSize = (int) (8 * dp); // 方格大小为8dp
        Path path = new Path();

        // 动态生成方格路径
        for (int y = 0; y < height; y += cellSize) {
            // A cell is added when its row index plus column index is odd. Row 0 starts unfilled
            // and row 1 starts filled, and each step along x flips the flag, giving the
            // alternating pattern.
            boolean offset = (y / cellSize) % 2 == 1; // 交替行偏移
            for (int x = 0; x < width; x += cellSize) {
                if (offset) {
                    // Cells at the right or bottom edge may extend past the view's size, and the
                    // canvas clips them.
                    path.addRect(x, y, x + cellSize, y + cellSize, Path.Direction.CCW);
                }
                offset = !offset; // 切换偏移
            }
        }

        // 设置浅灰色（完全透明）
        Paint paint = new Paint();
        // The colour has alpha 0, matching the transparent intent stated above.
        paint.setColor(Color.argb(0, 204, 204, 204)); // alpha 为 0 的浅灰色

        // 绘制固定方格
        canvas.drawPath(path, paint);
    }

}
