package pt.elsif.mobileorders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that writes its word (the contentDescription) over its image, wrapped to the
 * button's width, so each button can be told apart by what it does.
 */
public class Ebotao extends ImageButton {
	private final TextPaint pincel = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public Ebotao(Context context) {
		this(context, null);
	}

	public Ebotao(Context context, AttributeSet attrs) {
		super(context, attrs);
		pincel.setFakeBoldText(true);
		pincel.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		pincel.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence palavra = getContentDescription();
		int largura = getWidth() - 4;
		if (palavra == null || largura <= 0) return;
		StaticLayout texto = new StaticLayout(palavra, pincel, largura, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		canvas.save();
		canvas.translate(2, (getHeight() - texto.getHeight()) / 2f);
		// a black outline first, then the white letters, so the word reads on any colour
		pincel.setStyle(Paint.Style.STROKE);
		pincel.setColor(Color.BLACK);
		texto.draw(canvas);
		pincel.setStyle(Paint.Style.FILL);
		pincel.setColor(Color.WHITE);
		texto.draw(canvas);
		canvas.restore();
	}
}
