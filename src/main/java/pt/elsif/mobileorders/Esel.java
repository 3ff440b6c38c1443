/*
 * A Spinner that holds parallel key and text lists built from a "key:text;key:text" string, shows
 * the texts and reports the key of the selected entry. The two-argument constructor, the one used
 * when inflating from a layout, installs the listener that records actualpos and forwards each
 * selection to OnSelClickListener. sp is assigned only there and in SetLista.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class Esel extends Spinner {
	ArrayList<String> chaves=new ArrayList<String>();
	ArrayList<String> Textos=new ArrayList<String>();
	Spinner sp;
	/**
	 * Position last reported by onItemSelected; GetChave and GetTexto index both lists with it.
	 */
	int actualpos;

	OnSelClickListener onSelClicou=null;
	  public Esel(Context context) {
	      super(context);
	  }
	
	public Esel(Context context,AttributeSet attrs) {
	      super(context,attrs);
	      sp=this;
	      sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				actualpos=position;
				if(onSelClicou!=null)
				{
					onSelClicou.onSelClick();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}
	
	  public Esel(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	  }
	  
	  public void setOnSelClickListener(OnSelClickListener listener)
	  {
		  onSelClicou=listener;
	  }
	  
	  public interface OnSelClickListener
	  {
	    public abstract void onSelClick();
	  }
	  
	  public String GetChave()
	  {
		  // Returns an empty string when no list is loaded; otherwise returns the key at the same
		  // index as the shown text.
		  return chaves.size()==0?"":chaves.get(actualpos);
	  }
	  
	  public String GetTexto()
	  {
		  return Textos.size()==0?"":Textos.get(actualpos);
	  }
	  
	  /**
	   * An unknown key leaves the selection unchanged; with duplicate keys, the first match is
	   * selected.
	   */
	  public void SetChave(String chave)
	  {
		  if(chaves.contains(chave))
		  {
		  	int p=chaves.indexOf(chave);
		  	sp.setSelection(p);
		  }
	  }
	  
	  /**
	   * Example: "01:Box;02:Unit" gives keys [01, 02] and texts [Box, Unit]. A blank or all-space
	   * string installs an empty adapter.
	   */
	  public void SetLista(String lista)
	  {
		  if(lista.trim().length()==0)
		  {
			  sp=this;
			  chaves=new ArrayList<String>();
	    	  Textos=new ArrayList<String>();
	    	  ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_dropdown_item_1line,Textos);
		      sp.setAdapter(spinnerArrayAdapter); 
		  }
		  else
		  {
		  	  String aLista[]=lista.split(";");
		      sp=this;
		      chaves=new ArrayList<String>();
		      Textos=new ArrayList<String>();
			  for(int x=0;x<aLista.length;x++)
			  {
			  	  // An item without ":" throws ArrayIndexOutOfBoundsException, and any text after
			  	  // a second ":" is dropped.
			  	  String itemSep[]=aLista[x].split(":");
			  	  chaves.add(itemSep[0]);
			  	  Textos.add(itemSep[1]);
			  }
			  ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_dropdown_item_1line,Textos);
		      sp.setAdapter(spinnerArrayAdapter); 
		  }
	  }
}
