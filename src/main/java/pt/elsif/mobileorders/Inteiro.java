/*
 * An EditText for a signed integer that keeps m_value as the real value and the text only as its
 * view. On gaining focus the field shows the raw number for editing; on losing focus the text is
 * parsed, clamped to minimo..maximo and shown with grouping separators. setValor and getValor go
 * through the same clamp and format, and each format notifies the onInteiroChangedListener.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Inteiro extends EditText {
		
	/**
	 * Input type that ResetInputType restores after SetInputTypeToNull.
	 */
	public static int InteiroInputType=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			
	public interface onInteiroChangedListener
	{
	  public void onInteiroChanged(View v);
	}
	
	private Context m_ctx;
	private int m_value=0;
	private int m_minimo=Integer.MIN_VALUE;
	private int m_maximo=Integer.MAX_VALUE;
	private onInteiroChangedListener onInteiroChange=null;
	
	public void setOnInteiroChangedListener(onInteiroChangedListener change){ onInteiroChange=change;}
	
	public Inteiro(Context context) {
		super(context);
		m_ctx=context;
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx=context;
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx=context;
		Init();
	}
	
	private void Init() 
	{
		// Gravity values are bit flags, and RIGHT and CENTER_VERTICAL share no bits, so + gives
		// the same result as |.
		this.setGravity(Gravity.RIGHT+Gravity.CENTER_VERTICAL);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					// Zero is shown as an empty field, so the user need not delete a 0 before
					// typing.
					if(m_value==0)
						setText("");
					else
						setText(String.valueOf(m_value));
				}
				else
				{
					try
					{
						CheckInput();
						FormatValue();						
					}
					catch(Exception e)
					{
						// On failure the text is redrawn from the last good value.
						setValor(m_value);
					}
				}
			}
		});

		FormatValue();
	}
	
	/**
	 * Empty text counts as 0. Unparsable text shows a toast and also becomes 0 before clamping, so
	 * "12a" with minimo 5 ends as 5.
	 */
	private void CheckInput() 
	{			
		String text=getEditableText().toString();
		
		if(text.equals(""))
			text="0";
		
		int input=0;
		
		try
		{
			// Integer.valueOf rejects grouping separators and values outside int range, so "1,234"
			// or "3000000000" becomes 0.
			input = Integer.valueOf(text);
		}
		catch(Exception e)
		{
			Toast.makeText(m_ctx, "Unrecognized value ("+text, Toast.LENGTH_SHORT).show();
		}
		
		input = CheckMinimoMaximo(input);
		
		m_value=input;
	}

	/**
	 * Clamps the value and shows a toast when it does. If minimo is greater than maximo, minimo
	 * wins because it is checked second.
	 */
	private int CheckMinimoMaximo(int input) 
	{
		if(input>m_maximo)
		{
			input=m_maximo;
			Toast.makeText(m_ctx, "The maximum value is "+String.valueOf(m_maximo)+"!", Toast.LENGTH_SHORT).show();
		}
		
		if(input<m_minimo)
		{
			input=m_minimo;
			Toast.makeText(m_ctx, "The mimimum value is "+String.valueOf(m_minimo)+"!", Toast.LENGTH_SHORT).show();
		}
		return input;
	}
	
	/**
	 * For example, 1234567 shows as "1,234,567" in an English locale, and as "1234567" while the
	 * field is focused. The listener is notified on every format, including from setValor.
	 */
	private void FormatValue() 
	{
		setText(hasFocus() ? String.valueOf(m_value) : String.format("%,d", m_value));	
		if(onInteiroChange!=null)
			onInteiroChange.onInteiroChanged(this);
	}
	
	public int getValor()
	{	
		// While focused, the text being edited is parsed first, so the caller gets what was typed.
		// Text already showing the value, as when a change listener reads it, is not parsed again.
		if(hasFocus() && !getEditableText().toString().equals(String.valueOf(m_value)))
		{
			CheckInput();
			FormatValue();
		}
		return m_value;
	}
	
	public void setValor(int valor)
	{
		m_value=CheckMinimoMaximo(valor);
		FormatValue();
	}
	
	 public int getMinimo()
	 {
		 return m_minimo;
	 }
	 
	 /**
	  * Assigning an int cannot throw, so this returns true.
	  */
	 public boolean setMinimo(int minimo)
	 {
		 boolean retvalue=true;
		 try
		 {
			 m_minimo=minimo;
		 }
		 catch(Exception e)
		 {
			 Toast.makeText(m_ctx, "The minimum value is -2147483648", Toast.LENGTH_SHORT).show();
			 retvalue=false;
		 }
		 return retvalue;
	 }
	 
	 public int getMaximo()
	 {
		 return m_maximo;
	 }
	 
	 public boolean setMaximo(int maximo)
	 {
		 boolean retvalue=true;
		 try
		 {
			 m_maximo=maximo;
		 }
		 catch(Exception e)
		 {
			 Toast.makeText(m_ctx, "The maximum value is 2147483647", Toast.LENGTH_SHORT).show();
			 retvalue=false;
		 }
		 return retvalue;
	 }

	/**
	 * Disabling also clears the input type so no keyboard opens. setEnabled(true) does not restore
	 * it, so call ResetInputType after re-enabling.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if(!enabled)SetInputTypeToNull();
		super.setEnabled(enabled);
	}
	
	public void SetInputTypeToNull()
	{
		setInputType(InputType.TYPE_NULL);
	}
	
	/**
	 * Has an effect only while the field is enabled.
	 */
	public void ResetInputType()
	{
		if(this.isEnabled())
			setInputType(InteiroInputType);		
	}
}
