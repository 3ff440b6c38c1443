/*
 * Provides a numeric EditText that keeps its value in m_value, rounded to m_numdec places, and
 * shows it with default-locale grouping while unfocused. On focus, PreparaTextoInput reduces the
 * text to plain digits with a dot; on focus loss, CheckInput parses it back and FormatValue
 * redisplays it and fires the change listener. With setEditOnAlert, a touch instead opens a dialog
 * holding a second Valor and copies its value back on Ok. Disabling sets the input type to
 * TYPE_NULL, and a touch restores the numeric type if the field is enabled.
 */
package pt.elsif.mobileorders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Valor extends EditText {
	
	public static int ValorInputType = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

	public interface onValorChangedListener {
		public void onValorChanged(View view);
	}

	public interface onValorAlertListener {
		public void onValorAlert(double value);
	}

	private AlertDialog.Builder alertbuilder;
	private Valor thisInstance;

	private double m_value = 0;
	private int m_numdec = 4;
	/**
	 * Default-locale separators read once in Init; e.g. with comma decimals and dot grouping,
	 * 1234.5 shows as 1.234,5000.
	 */
	private String m_decsep = "";
	private String m_thousep = "";

	private onValorChangedListener onValorChange = null;
	private onValorAlertListener onValorAlert = null;

	private boolean m_AlertValue;
	private boolean m_editonalert;
	/**
	 * True only while the dialog's Ok handler runs, so FormatValue does not fire the change
	 * listener and getValor does not re-parse.
	 */
	private boolean m_onRetAlert;

	public Valor(Context context) {
		super(context);
		Init();
	}

	public Valor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public Valor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public void setOnValorChangedListener(onValorChangedListener change) {
		this.onValorChange = change;
	}

	public void setOnValorAlertListener(onValorAlertListener alert) {
		this.onValorAlert = alert;
	}

	private void Init() {
		
		this.setGravity(Gravity.RIGHT | Gravity.CENTER);
		
		this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		DecimalFormatSymbols fs = new DecimalFormatSymbols(Locale.getDefault());

		m_thousep = String.valueOf(fs.getGroupingSeparator());
		m_decsep = String.valueOf(fs.getDecimalSeparator());

		this.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				String edittext = getEditableText().toString();

				// Only formatted text containing both separators is converted; returning true
				// consumes the long press.
				if (edittext.contains(m_thousep) && edittext.contains(m_decsep)) {
					PreparaTextoInput();
					return true;
				}
				return false;

			}
		});

		this.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// With dialog editing, the field keeps showing formatted text, since typing
					// happens in the dialog.
					if (m_editonalert) {
						setText(getFormatedString());
					} else {
						PreparaTextoInput();
						selectAll();
					}
				} else {
					// If parsing or redisplay throws, the previous value is shown again.
					try {
						CheckInput();
						FormatValue();
					} catch (Exception e) {
						setValor(m_value);
					}
				}

			}
		});

		FormatValue();

		thisInstance = this;
	}

	@Override
	public void setEnabled(boolean enabled) {

		// TYPE_NULL stops keyboard input while disabled; a later touch calls ResetInputType.
		if (!enabled) {
			SetInputTypeToNull();
		}

		super.setEnabled(enabled);
	}
	
	public void SetInputTypeToNull(){
		this.setInputType(InputType.TYPE_NULL);
	}
	
	public void ResetInputType(){
		if(this.isEnabled())
			this.setInputType(ValorInputType);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A non-null builder marks an open dialog, so further touches open no second one; Ok,
		// Cancel and cancelling each clear it.
		if (m_editonalert) {
			if (alertbuilder == null) {
				alertbuilder = new AlertDialog.Builder(this.getContext());

				final Valor val = new Valor(this.getContext());
				val.setNumDec(m_numdec);

				alertbuilder.setView(val);

				val.ResetInputType();
				
				val.setValor(m_value);
				val.setAlertValue(true);
				alertbuilder.setMessage("Set the value:");
				alertbuilder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_onRetAlert = true;

								// m_value is set directly rather than through setValor, so the
								// listeners are called explicitly below instead of through
								// FormatValue.
								thisInstance.m_value = val.getValor();
								thisInstance.setText(thisInstance
										.getFormatedString());

								if (thisInstance.onValorChange != null)
									thisInstance.onValorChange
											.onValorChanged(thisInstance);

								if (thisInstance.onValorAlert != null)
									thisInstance.onValorAlert.onValorAlert(val
											.getValor());

								m_onRetAlert = false;
								alertbuilder = null;
							}
						});
				alertbuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertbuilder = null;
							}
						});
				alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						alertbuilder = null;
					}
				});

				AlertDialog dial;

				dial = alertbuilder.create();
				dial.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) val
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(val,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});

				dial.show();
			}
		}
		
		if(this.getInputType() == InputType.TYPE_NULL)
			ResetInputType();

		return super.onTouchEvent(event);
	}

	private void CheckInput(){
		
		double input = 0;
		
		String txinput = getEditableText().toString().trim();

		// Empty text means zero.
		if (txinput.equals("")) {
			input = 0;
		} else {
			
			try {
				
				// Text being edited has a dot as decimal point and no grouping (PreparaTextoInput), so
				// a dot grouping separator is removed only from formatted text, which has m_decsep.
				if (!m_thousep.equals(".") || txinput.contains(m_decsep))
					txinput = txinput.replace(m_thousep, "");
				txinput = txinput.replace(m_decsep, ".");
				
				if (txinput.contains(".") && txinput.length() > 1) {
					String dec = txinput.substring(txinput.indexOf(".") + 1);

					// a trailing 5 beyond the decimals gets a 1 appended so it rounds up
					if (dec.length() > m_numdec) {
						if (txinput.substring(txinput.length() - 1, txinput.length()).equals("5"))
							txinput = txinput + "1";
					}

				}
				
				input = new Double(txinput);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Unparsable text keeps the previous value.
				input = m_value;
			}
		}

		// new BigDecimal(double) keeps the exact binary value; half-even rounding at 2 decimals
		// turns 1.125 into 1.12, but the appended 1 makes it 1.1251, giving 1.13.
		BigDecimal bd = new BigDecimal(input);

		m_value = bd.setScale(m_numdec, RoundingMode.HALF_EVEN).doubleValue();
		
	}
	
	private void PreparaTextoInput() {

		// Zero is shown as empty text while editing, so typing starts fresh.
		if (m_value == 0)
			setText("");
		else {

			String textvalue = getEditableText().toString();
			textvalue = textvalue.replace(m_thousep, "");
			textvalue = textvalue.replace(m_decsep, ".");

			setText(textvalue);

		}

	}

	private String getFormatedString() {
		// E.g. m_numdec 2 and 1234.5 give "1,234.50" in an English locale.
		return String.format("%,." + m_numdec + "f", m_value);
	}

	private void FormatValue() {

		try {

			setText(getFormatedString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (m_onRetAlert == false && onValorChange != null)
			onValorChange.onValorChanged(this);

	}

	public void setEditOnAlert(boolean editOnAlert) {
		m_editonalert = editOnAlert;
	}

	public boolean getEditOnAlert() {
		return m_editonalert;
	}

	public void setAlertValue(boolean alert) {
		m_AlertValue = alert;
	}

	public boolean getAlertValue() {
		return m_AlertValue;
	}

	public int getNumDec() {
		return m_numdec;
	}

	public void setNumDec(int numdec) {
		this.m_numdec = numdec;
		// Only the display changes; m_value is not re-rounded until the next CheckInput.
		FormatValue();
	}

	public double getValor() {
		
		// Formatted text, as when a change listener reads the value, is not parsed again.
		if(hasFocus() && m_onRetAlert == false && !getEditableText().toString().equals(getFormatedString())){
			// While the field is being edited, the typed text is parsed and redisplayed, then
			// turned back into its edit form.
			CheckInput();
			FormatValue();
			PreparaTextoInput();
		}
		
		return m_value;
	}

	public void setValor(double valor) {
		m_value = valor;
		FormatValue();

		// While focused, the formatted text is turned back into its edit form.
		if (hasFocus()) {
			PreparaTextoInput();
		}
	}
}
