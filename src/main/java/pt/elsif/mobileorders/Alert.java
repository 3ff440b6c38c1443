/*
 * Builds and shows Android alert dialogs with a message, one or two buttons, or a single- or
 * multi-choice list parsed from text like key:text;key:text. Every public Show method forwards to
 * ShowAlert0, which fills a fresh AlertDialog.Builder and keeps the parsed keys, texts and ticks
 * in instance fields. Item taps update those fields, and a button tap reports them with Button1 or
 * Button2 to the listener set through setOnRetAlertListener. With no listener set, button taps
 * report nothing.
 */
package pt.elsif.mobileorders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {
	public static final int Button1 = 1;
	public static final int Button2 = 2;
	
	/**
	 * Callback for a button tap: selitemkey and selitemtext carry the current single-choice pick,
	 * and selitemkeys carries the ticked multi-choice keys joined with ';'.
	 */
	public interface RetAlertListener {
		public void RetAlert(Context ctx, int buttonpressed, String selitemkey, String selitemtext, String selitemkeys );
	}
	
	private boolean monmultisel = false;
	private String mselkey = "";
	private String mseltext = "";
	/**
	 * Parallel arrays indexed like the dialog's items: keys, display texts and, for multi-choice
	 * only, each item's live tick state.
	 */
	private String[] mchaves,mlista;
	private boolean[] mchecked;
	private Context ctx;
	RetAlertListener onRetAlert = null; 
	
	private AlertDialog.Builder alert;
	public Alert(Context c) {
		ctx = c;
	}
	
	public void setOnRetAlertListener(RetAlertListener link) {
		onRetAlert = link;
	}
    
	// Mostra dialog apenas com botão e texto de informação
	public AlertDialog ShowInfoAlert(String title, String info, String _btnOK) {
		return ShowAlert0(title, info, _btnOK, "", "", "", "");
	}
	
	// Mostra diálogo c/ dois botões e mensagem de informação.
	public AlertDialog ShowOkCancelAlert(String title, String msg) {
		return ShowAlert0(title, msg, "Ok", "Cancel", "", "", "");
	}

	// Mostra diálogo c/ dois botões e mensagem de informação/pergunta
	public AlertDialog Show2ButtonAlert(String title, String msg, String _btn1, String _btn2) {
   		return ShowAlert0(title, msg, _btn1, _btn2, "", "","");
   }
	
	public AlertDialog ShowSingleSelDialog(String _title, String _btn1, String _btn2, String _lista, String selchave ) {
		return ShowAlert0(_title, "", _btn1, _btn2, _lista, "", selchave);
	}
	
	public AlertDialog ShowMultiSelDialog(String _title, String _btn1, String _btn2, String _lista, String selchaves ) {
		return ShowAlert0(_title, "", _btn1, _btn2, "", _lista, selchaves);
	}
	
	/**
	 * An empty string for msg, a button label or a list leaves that part out. selchave names the
	 * key to preselect or, for multi-choice, the keys to tick.
	 */
	private AlertDialog ShowAlert0(String title, String msg, String _btn1, String _btn2, String _lista, String _listaComSelMult, String selchave) {
		AlertDialog ret = null;
		String[] listitems;
		monmultisel = false;
   		alert = new AlertDialog.Builder(ctx);
   		alert.setTitle(title);
   		if (msg != "")
   			alert.setMessage(msg);
   	 
   		if (_btn1 != "") {
   			alert.setPositiveButton(_btn1, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					if (onRetAlert != null) {
   						onRetAlert.RetAlert(ctx, Button1, mselkey, mseltext, buildListaSelectedItems() );
   					}
   				}
   			});
   		}
   		if (_btn2 != "") {
   			alert.setNegativeButton(_btn2, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
   					if (onRetAlert != null) {
   						onRetAlert.RetAlert(ctx, Button2, mselkey, mseltext, buildListaSelectedItems() );
   					}
   				}
   			});
   		}
   		
   		// Example: _lista "01:Lisboa;02:Porto" with selchave "02" gives keys {01,02}, texts
   		// {Lisboa,Porto}, selitem 1 and the pick 02/Porto. The key match ignores case.
   		if (_lista != "") {
   			listitems = _lista.split(";");
   			mchaves = new String[listitems.length];
   			mlista = new String[listitems.length];
   			int selitem = -1;
   			
   			for (int i=0;i<listitems.length;i++) {
   				String[] temp = listitems[i].split(":");
   				// An entry without ':' throws on temp[1], and the exception is swallowed. That
   				// item keeps its key but has a null text and is skipped for preselection.
   				try {
   					mchaves[i] = temp[0];
   					mlista[i] = temp[1];
   					String tempchave = temp[0];
   					if (tempchave.toLowerCase().equals(selchave.toLowerCase())) {
   						mselkey = mchaves[i];
   						mseltext = mlista[i];
   						selitem = i;
   					}
   				} catch (Exception e) {}
   			}
   			if (mselkey == null) {
   				mselkey = mchaves[0];
   				mseltext = mlista[0];
   			}
   			if (mselkey == "") {
   				mselkey = mchaves[0];
   				mseltext = mlista[0];
   			}
   			alert.setSingleChoiceItems( mlista, selitem, new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int item) {
           			if (item >= 0 ) {
           				mselkey = mchaves[item];
           				mseltext = mlista[item];
           			}
           		}
   			});
   		}
		
   		if (_listaComSelMult != "") {
   			monmultisel = true;
   			listitems = _listaComSelMult.split(";");
   			mchaves = new String[listitems.length];
   			mlista = new String[listitems.length];
   			mchecked = new boolean[listitems.length];
   			boolean[] checkeditems = new boolean[listitems.length];
   			
   			for (int i=0;i<listitems.length;i++) {
   				String[] temp = listitems[i].split(":");
   				try {
   					mchaves[i] = temp[0];
   					mlista[i] = temp[1];
   				} catch (Exception e) {}
   				// An item is ticked when the lowercased selchave contains its key as written
   				// anywhere, so "A1;B2" becomes "a1;b2" and ticks key b2.
   				if (selchave.toLowerCase().contains((mchaves[i]))) {
   					checkeditems[i] = true;
   					mchecked[i] = true;
   				} else {
   					checkeditems[i] = false;
   					mchecked[i] = false;
   				}
   			}
   			
   			alert.setMultiChoiceItems(mlista, checkeditems, new DialogInterface.OnMultiChoiceClickListener() {
   				   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
   				       mchecked[which] = isChecked;
   				   }
   				});
   		}
   		
   		ret = alert.create();
    	ret.show();
    	return ret;
	}
	
	/**
	 * Joins ticked keys with ';' without a trailing separator, so ticks on 01 and 03 give "01;03".
	 * Outside multi-choice it returns an empty string.
	 */
	private String buildListaSelectedItems() {
		String ret = "";
		if (monmultisel) {
			for (int i=0;i<mchecked.length;i++) {
				if (mchecked[i]) {
					ret = ret.concat(mchaves[i]).concat(";");
				}
			}
			if (ret.endsWith(";"))
				ret = ret.substring(0,ret.length()-1);
		}
		return ret;
	}
}
