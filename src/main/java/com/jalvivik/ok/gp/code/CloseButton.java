/*
 * Draws an oval that fills the view, with a centered "Close" label, and forwards each click to a
 * host given later through setHost. A change in pressed state triggers a redraw, so the fill color
 * follows the press.
 */
package com.jalvivik.ok.gp.code;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A dark grey circle with "Close" in white, lighter grey while pressed. A click closes the host.
 */
public class CloseButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WebActivityHost host;

    public CloseButton(Context context) {
        super(context);
        // host is read only when a click happens, so setHost must run before the first click.
        setOnClickListener(v -> host.onWebClose());
    }

    public void setHost(WebActivityHost host) {
        this.host = host;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this invalidate, onDraw would not run again on press changes and the old fill
        // color would stay.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        paint.setColor(isPressed() ? Color.GRAY : Color.DKGRAY);
        canvas.drawOval(0, 0, w, h, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Example: a 120 by 80 view gets text 20 px tall.
        paint.setTextSize(Math.min(w, h) / 4f);
        // ascent is negative, so halving h - ascent - descent lines up the middle of the text with
        // the middle of the view.
        canvas.drawText("Close", w / 2f, (h - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
