/*
 * Buffers receipt text and printer commands as a list of items and sends them over Bluetooth to
 * one of two printer models, chosen by the model constant given to the constructor. StartPrinter
 * makes sure Bluetooth is on, asking the user to enable it if needed, then tries the given
 * address. If that fails it scans, shows a pick list, connects to the chosen device (pairing it
 * first for modZonerichAB330) and reports the address through onPrinterReadyListener. Once
 * connected, callers place text with L, R and C, change style with PFont and SetBold, break lines
 * with NewLine and send everything with Show. modZebraMZ320 goes through the Zebra SDK connection
 * and printer kept in static fields, while modZonerichAB330 writes bytes to an RFCOMM socket
 * stream.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.discovery.BluetoothDiscoverer;
import com.zebra.android.discovery.DiscoveredPrinter;
import com.zebra.android.discovery.DiscoveredPrinterBluetooth;
import com.zebra.android.discovery.DiscoveryHandler;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;
import com.zebra.android.printer.ZebraPrinterLanguageUnknownException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class ZPrinterLib {
		
	private Context mctx = null;
	/**
	 * Static, so every instance shares one model: constructing a second ZPrinterLib switches the
	 * model used by the first.
	 */
	private static int mprnModel = 0;
	/**
	 * Buffered print items. L, R, C, PFont and SetBold all work on the last element, which acts as
	 * the current line. Null until InitZPrinter or InitSerialPrinter succeeds and again after
	 * ClosePrinter, so text methods need a successful connection first.
	 */
	private ArrayList<PrintObjs> m_printobj = null;
	/**
	 * Line width in characters used by L, R and C to pad lines; PFont changes it per font.
	 */
	private int m_printcols = 48;
	private float m_paperwidth = 75.5F;
	/**
	 * Font number and flag state used only by modZonerichAB330; ML330_getFont combines them into
	 * one command value.
	 */
	private int mtempfont = 0;
	private boolean memphasize = false;
	private boolean mdblheight = false;
	private boolean mdblwidth = false;
	private ProgressDialog pgwait = null;
	/**
	 * Address given to StartPrinter; in the modZonerichAB330 pick-list path it is replaced by the
	 * chosen device's address.
	 */
	private String printeradd = "";
	/**
	 * Last error text from connecting, closing or discovery; it is not cleared when a later call
	 * succeeds.
	 */
	private String mErrorString = "";
	private int mRequestCode = 0;
	private BluetoothAdapter mBlueAdapter = null;
	private Intent enableBtIntent = null;
	private BroadcastReceiver mbroadrec = null;
	/**
	 * Each *_registered flag records whether its receiver is registered, so it is unregistered at
	 * most once; Android throws IllegalArgumentException when unregistering a receiver that is not
	 * registered.
	 */
	private boolean mbroadrec_registered = false;

	private BroadcastReceiver mbroadevicefound = null;
	private boolean mbroadevicefound_registered = false;
	
	private BroadcastReceiver mbroadfinishsearch = null;
	private boolean mbroadfinishsearch_registered = false;
	
	private BroadcastReceiver mbroadpairingcomplete = null;
	private boolean mbroadpairingcomplete_registered = false;
	
	private ArrayList<ZPrinterLibPrinters> m_printers = null;
	
	private onDiscoveryStartedListener onDiscoveryStart = null;
	private onDiscoveryFinishedListener onDiscoveryEnd = null;
	private onBluetoothRequestListener onBluetoothRequest = null;
	private onPrinterReadyListener onPrinterReady = null; 
	
	private boolean m_findprinters = false;
	private Activity mBaseActivity = null;
	
	/**
	 * Bluetooth check result that StartBluetooth.onPostExecute hands to onBluetoothRequest; reset
	 * to false and empty in onPreExecute.
	 */
	private boolean mblueretvalue = false;
	private String mblueretmsg = "";
  
	/**
	 * Model values for the constructor's prnModel argument; any other value takes the non-Zebra
	 * branches in PFont, SetBold and Show.
	 */
	public static int modZebraMZ320 = 0;
	public static int modZonerichAB330 = 1;	

	/**
	 * Font numbers for PFont, matching the cases in GetFontHeightFromFont; there is no font 3.
	 */
	public static int ZFONT_Standard_P1 = 0;
	public static int ZFONT_Script = 1;
	public static int ZFONT_OCRA_P2NA = 2;
	public static int ZFONT_Unison = 4;
	public static int ZFONT_Manhattan = 5;
	public static int ZFONT_MICR_P3NA = 6;
	public static int ZFONT_Warwick_P4 = 7;
	
	
	public void setOnDiscoveryFinishedListener(onDiscoveryFinishedListener onEndDiscovery){
		onDiscoveryEnd = onEndDiscovery;
	}

	public void setOnPrinterReadyListener(onPrinterReadyListener onReadyPrinter){
		onPrinterReady = onReadyPrinter;
	}
		
	/**
	 * Builds every receiver and listener but registers none. StartBluetooth, DiscoverPrinters and
	 * the pick-list handler register them later, on mctx or on the activity passed to
	 * StartPrinter. Calling setOnDiscoveryFinishedListener afterwards replaces the pick-list logic
	 * installed here.
	 */
	public ZPrinterLib(Context ctx, int prnModel){
		mctx = ctx;
		mprnModel = prnModel;
		m_printers = new ArrayList<ZPrinterLibPrinters>();
		// Registered by StartBluetooth only when Bluetooth was off. It calls back only while
		// isEnabled() is true, so states passed while switching on never reach the listener.
		mbroadrec = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {			    
			  String action = intent.getAction();
			  if(action.compareTo(BluetoothAdapter.ACTION_STATE_CHANGED) == 0){
				  boolean connected = false;
				  String msg = "";
				  int state = mBlueAdapter.getState();
				  if(state == BluetoothAdapter.STATE_ON){
	    			msg = "";
			    	connected = true;
    			}else{
    				msg = "Impossible to start Bluetooth";
    				connected = false;	    				  
    			}
				  
				 if(mBlueAdapter.isEnabled()){
					 if(onBluetoothRequest != null){
						 mblueretmsg = msg;
						 mblueretvalue = connected;
						 onBluetoothRequest.onBluetoothRequest(connected, msg);
					 }
				 } 
			  }
		  	}
		};
		
		// onBluetoothRequest has no setter, so this handler is the only one. When connected it
		// first tries the saved address with the model's init method. On failure, or with a blank
		// address, it starts discovery, and the user then picks a printer. A false result does
		// nothing.
		onBluetoothRequest = new onBluetoothRequestListener(){
			@Override
			public void onBluetoothRequest(boolean Connected, String ErrorMsg) {				
				if(Connected)
	 			{
					boolean ready = false;
	             	if(printeradd.trim().length() > 0){
	             		if(mprnModel == modZebraMZ320){
	             			ready = InitZPrinter(printeradd);
	             		}else{
	             			ready = InitSerialPrinter(printeradd);
	             		}
	             	}
	             	if(!ready){
	             		new DiscoverPrinters().execute();
	             	}else{
	             		if(onPrinterReady != null){
	             			onPrinterReady.onPrinterReady(mRequestCode, printeradd);
	             		}
	             	}
	 			}		
			}  			
		};
       
		// Handles system discovery results for modZonerichAB330. It keeps m_printers free of
		// repeated addresses and stores the BluetoothDevice so the pick-list handler can pair with
		// it.
		mbroadevicefound = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String tempaddr = device.getAddress();
					boolean exists = false;
					for(ZPrinterLibPrinters pp : m_printers){
						if(pp.Addr.equals(tempaddr))
							exists = true;
					}
					if(!exists){
						BluetoothClass deviceClass = device.getBluetoothClass();
						int majorClass = deviceClass.getMajorDeviceClass();
						//adiciona dispositivo se tem classe esperada
						if(majorClass == BluetoothClass.Device.Major.IMAGING || majorClass == BluetoothClass.Device.Major.UNCATEGORIZED){
							m_printers.add(new ZPrinterLibPrinters(device.getAddress(), device.getName(), device));
						}
					}
				}
			}			
		};
		
		// Only modZonerichAB330 ends its scan here; the Zebra path ends through
		// btDiscoveryHandler.discoveryFinished.
		mbroadfinishsearch = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
					if(mprnModel == modZonerichAB330){
						if(onDiscoveryEnd != null){
							onDiscoveryEnd.onDiscoveryFinished("");	
						}
					}
				}
			}
			
		};
		
		// Reacts to every bond-state change and lets InitSerialPrinter decide. A change to bonding
		// fails quietly because the device is not yet among the bonded devices. A later change to
		// bonded connects and fires onPrinterReady.
		mbroadpairingcomplete = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        final String action = intent.getAction();
		        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
		        	if(mprnModel == modZonerichAB330){		        		
		        		if(InitSerialPrinter(printeradd)){
		        			if(onPrinterReady != null){
		        				onPrinterReady.onPrinterReady(mRequestCode, printeradd);
		        			}	        		
		        		}		        		        		
		        	}
		        }
		    }		    
		}; 
		//
		//this event keeps the wait screen open until the search ends,
		//so it is responsible for unregistering the discovery receivers
		//
		this.setOnDiscoveryFinishedListener(new onDiscoveryFinishedListener(){
			@Override
			public void onDiscoveryFinished(String ErrorMsg) {
				// Dismisses the dialog opened in DiscoverPrinters.onPreExecute, so this listener
				// relies on discovery having gone through that task.
				pgwait.dismiss();
				if(mprnModel == modZonerichAB330){
					if(mbroadevicefound_registered){
						mBaseActivity.unregisterReceiver(mbroadevicefound);
						mbroadevicefound_registered = false;
					}
					if(mbroadpairingcomplete_registered){
						mBaseActivity.unregisterReceiver(mbroadpairingcomplete);
						mbroadpairingcomplete_registered = false;
					}
					if(mbroadfinishsearch_registered){
						mBaseActivity.unregisterReceiver(mbroadfinishsearch);
						mbroadfinishsearch_registered = false;
					}
				}
				
				Alert selprinter = new Alert(mBaseActivity);
				selprinter.setOnRetAlertListener(new Alert.RetAlertListener(){
					@Override
					public void RetAlert(Context ctx, int Button,
							String chave, String itemtexto,
							String listaselecteditems) {
						if(Button == Alert.Button1){
							// The list shows addresses with '.' because ':' separates address from
							// name in the Alert list string; this turns the key back into a real
							// address, e.g. a.b becomes a:b.
							String address = chave.replace(".", ":");
							if(address.trim().length() > 0){
								if(mprnModel == modZebraMZ320){
									if(InitZPrinter(address)){
										if(onPrinterReady != null){	        			
											onPrinterReady.onPrinterReady(mRequestCode, address);
										}
									}
								}
								// Searches m_printers for the chosen address to reach its
								// BluetoothDevice, which only receiver-found entries carry.
								if(mprnModel == modZonerichAB330){
									for(ZPrinterLibPrinters pr : m_printers){
										if(pr.Addr.equals(address)){											
											printeradd = pr.device.getAddress();
											// An unpaired device is bonded first, and connecting
											// is left to mbroadpairingcomplete once the bond state
											// changes.
											if(pr.device.getBondState() == BluetoothDevice.BOND_NONE){
												try {
													// Looks up createBond by reflection and calls it
													// without arguments. Any reflection failure is only
													// printed, so the printer stays unconnected and no
													// callback fires.
													Method m = pr.device.getClass().getMethod("createBond", (Class[])null);
													m.invoke(pr.device, (Object[])null);
													IntentFilter filtroBond = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
													mctx.registerReceiver(mbroadpairingcomplete, filtroBond);
													mbroadpairingcomplete_registered = true;
												} catch (IllegalArgumentException e) {
													e.printStackTrace();
												} catch (IllegalAccessException e) {
													e.printStackTrace();
												} catch (InvocationTargetException e) {
													e.printStackTrace();
												} catch (SecurityException e) {
													e.printStackTrace();
												} catch (NoSuchMethodException e) {
													e.printStackTrace();
												}										
											}else{
												// Devices already bonded or bonding connect at once.
												if(InitSerialPrinter(printeradd)){
													if(onPrinterReady != null){
														onPrinterReady.onPrinterReady(mRequestCode, printeradd);
													}	        		
												}
											}
										}
									}
								}										
							}
						}
					}  							
				});
				// Builds "address:name;" entries with dots in the address. The default selection
				// is the StartPrinter address, or the first printer found when that is blank.
				String listaprinters = "";
				String def = printeradd.replace(":", ".");
				for(ZPrinterLibPrinters printer : m_printers){
					if(def.trim().equals("")){
						def = printer.Addr.replace(":", ".");
					}
					listaprinters += printer.Addr.replace(":", ".") + ":" + printer.FriendlyName + ";";									
				}
				// With nothing found only a toast appears, and the caller receives neither
				// onPrinterReady nor an error.
				if(listaprinters.trim().length() > 0){
					selprinter.ShowSingleSelDialog("Please select your Printer:", "Ok", "Cancel", listaprinters, def);								
				}else{
					Toast.makeText(mctx, "No available printers found!", Toast.LENGTH_SHORT).show();
				}
				
			}
		});		
		
		if (this.onDiscoveryStart != null) {
			this.onDiscoveryStart.onDiscoveryStarted();
		}
		
		// Stored in a static field, so DiscoverPrinters uses the handler of the most recently
		// constructed instance. Entries added here carry address and name but no BluetoothDevice.
		btDiscoveryHandler = new DiscoveryHandler() {
			public void foundPrinter(final DiscoveredPrinter printer) {
				DiscoveredPrinterBluetooth p = (DiscoveredPrinterBluetooth)printer;
				m_printers.add(new ZPrinterLibPrinters(p.address, p.friendlyName));
			}

			public void discoveryFinished() {	    
				if(onDiscoveryEnd != null){
					onDiscoveryEnd.onDiscoveryFinished("");	
				}
			}

			// Unregisters the state receiver if needed and still calls onDiscoveryFinished,
			// passing mErrorString, so the wait dialog is closed and any printers found so far are
			// offered.
			public void discoveryError(String errorMessage) {
				if(mbroadrec_registered){
					mctx.unregisterReceiver(mbroadrec);
					mbroadrec_registered = false;
				}
				if(onDiscoveryEnd != null){
					onDiscoveryEnd.onDiscoveryFinished(mErrorString);	
				}
			}
		};
	}
                    
	public interface onPrinterReadyListener{
		void onPrinterReady(int requestCode, String address);
	}

	public interface onBluetoothRequestListener{
		void onBluetoothRequest(boolean connected, String errorMsg);
	}

	public interface onDiscoveryFinishedListener{
		void onDiscoveryFinished(String errorMsg);
	}

	public interface onDiscoveryStartedListener{
		void onDiscoveryStarted();
	}
		
    /**
     * Closes a previous serial socket, stores address and activity, then starts the Bluetooth
     * check. mRequestCode is assigned after execute(), but the callbacks that read it run later on
     * the main thread, so a call from the UI thread sets it in time.
     */
    public void StartPrinter(Activity BaseActivity, String PrinterAddress, int requestCode) {		  
    	if(mBlueSocket != null){
    		try{
    			mBlueSocket.close();	
    		}
    		catch(Exception e){}    		
    		mBlueSocket = null;
    	}
    	printeradd = PrinterAddress;
    	mBaseActivity = BaseActivity;
    	new StartBluetooth().execute();
    	mRequestCode = requestCode;
    }
    
    /**
     * Returns the height value that PFont_Base places in the font command for a font and size
     * pair, or -1 for unknown pairs; e.g. font 1 with size 1 gives -1.
     */
    private static int GetFontHeightFromFont(int font, int size)
    {
        int ret = -1;
        switch (font)
        {
            case 0:
                //P1
                if (size == 0)
                {
                    ret = 6;
                }
                else if (size == 1)
                {
                    ret = 9;
                }
                else if (size == 2)
                {
                    ret = 14;
                }
                else if (size == 3)
                {
                    ret = 16;
                }
                else if (size == 4)
                {
                    ret = 16;
                }
                else if (size == 5)
                {
                    ret = 32;
                }
                else if (size == 6)
                {
                    ret = 36;
                }
                break;
            case 1:
                //Script
                if (size == 0)
                {
                    ret = 48;
                }
                break;
            case 2:
                //P2NA
                if (size == 0)
                {
                    ret = 8;
                }
                else if (size == 1)
                {
                    ret = 20;
                }
                break;
            case 4:
                //Unison
                if (size == 0)
                {
                    ret = 20;
                }
                else if (size == 1)
                {
                    ret = 94;
                }
                else if (size == 2)
                {
                    ret = 45;
                }
                else if (size == 3)
                {
                    ret = 90;
                }
                else if (size == 4)
                {
                    ret = 180;
                }
                else if (size == 5)
                {
                    ret = 270;
                }
                else if (size == 6)
                {
                    ret = 360;
                }
                else if (size == 7)
                {
                    ret = 450;
                }
                break;
            case 5:
                //Manhattan
                if (size == 0)
                {
                    ret = 24;
                }
                else if (size == 1)
                {
                    ret = 48;
                }
                else if (size == 2)
                {
                    ret = 46;
                }
                else if (size == 3)
                {
                    ret = 92;
                }
                break;
            case 6:
                //P3NA
                if (size == 0)
                {
                    ret = 28;
                }
                break;
            case 7:
                //Warwick
                if (size == 0)
                {
                    ret = 12;
                }
                else if (size == 1)
                {
                    ret = 36;
                }
                break;
        }
        return ret;
    }

    /**
     * Writes the string's bytes straight to the Zebra connection, bypassing the buffer. Needs
     * m_printerconn created and open; write errors are ignored.
     */
    public void WriteTestLabel(String ToWrite)
    {
    	byte configLabel[] = ToWrite.getBytes();
    	try {
    		m_printerconn.write(configLabel);   
    	} catch (ZebraPrinterConnectionException e) {
    	}
    }
    
    /**
     * Closes only the Zebra connection. It returns true with an empty error when there is none or
     * it is not open, and in those cases leaves the buffer untouched. Otherwise it returns false
     * with mErrorString set if closing throws.
     */
    public boolean ClosePrinter(){
    	boolean ret = true;  
    	if (m_printerconn == null){
    		mErrorString = "";
    		return ret;
    	}
    	if (!m_printerconn.isConnected()){
    		mErrorString = "";
    		return ret;
    	}
    	try{
    		m_printerconn.close();
    	}
    	catch(ZebraPrinterConnectionException zprex){
    		ret = false;
    		mErrorString = zprex.getMessage();
    	}
    	catch(Exception ex){
    		ret = false;
    		mErrorString = ex.getMessage();
    	}
    	// After this, text methods need a new InitZPrinter or InitSerialPrinter before use.
    	m_printobj.clear();
    	m_printobj = null;
    	return ret;
    }
    
    //propriedade para setar a quantidade de colunas por linha, padrão é 48 colunas por linha
    public void setPrintCols(int cols){
    	m_printcols = cols;
    }
    
    //propriedade para retornar a quantidade de colunas por linha usadas atualmente
    //(usada pelos métodos de impressão de texto)
    public int getPrintCols(){
    	return m_printcols;
    }
    
    //método usado como valor de retorno do tamanho da bobina em milímetros
    public float getPaperWidth(){
    	return m_paperwidth;
    }
    
    //propriedade usada para setar o valor do papel, em milímetros, de utilização atual
    public void setPaperWidth(float width){
    	m_paperwidth = width;
    }
    
    /**
     * Left-aligned text. col is 1-based, and 0 writes from the first character.
     */
    public void L(String print){
    	L_base(print, 0);    	
    }
    
    public void L(String print, int col){
    	L_base(print, col);
    }
    
    /**
     * Text longer than maxwidth is cut to its first maxwidth characters before placing.
     */
    public void L(String print, int col, int maxwidth){
    	if(print.length() > maxwidth){
    		print = print.substring(0, maxwidth);
    	}
    	L_base(print, col);    	
    }
    
    /**
     * Overwrites the current line starting at index col-1 and keeps the rest of the line. With 48
     * columns, L("AB", 5) gives 4 spaces, "AB", then the original characters from index 6, so the
     * line stays 48 long. Text running past the end makes the line longer.
     */
    private void L_base(String print, int col){
    	String s = CheckStrings(print);

    	PrintObjs item = m_printobj.get(m_printobj.size() - 1);
    	if(item.printObj == null){
    		item.printObj = GetFiller(getPrintCols());
    	}
    	String curprint;
    	try{
    		// A printObj that is not a String makes the cast throw; the text then goes on a fresh
    		// line after a NewLine.
    		curprint = (String) item.printObj;
    	}
    	catch (Exception e) {
    		if(item.printObj == null){
    			item.printObj = GetFiller(getPrintCols());
    			curprint = (String) item.printObj;
    		}else{
    			NewLine();
    			item = m_printobj.get(m_printobj.size() - 1);
    			item.printObj = GetFiller(getPrintCols());
    			curprint = (String) item.printObj;
    		}		
    	}
    	String ori = curprint;
    	try{
    		if(col > 0){
    			// Pads with spaces when the column lies beyond the current line, e.g. col 10 on a
    			// 5-character line adds 4 spaces.
    			if(ori.length() < col - 1){
    				ori = ori + GetFiller((col - 1 - ori.length()));
    			}
    			curprint = ori.substring(0, col - 1);
    		}else{
    			curprint = "";
    		}
        	curprint += s;
        	if(curprint.length() < ori.length()){
        		curprint += ori.substring(curprint.length());
        	}
    	}
    	catch (Exception e) {
    		// Any exception replaces the line's content with the exception message.
    		curprint = e.getMessage();
		}   		
    	item.printObj = curprint;	
    } 	
    
    public void R(String print){
    	R_base(print, 0); 
    }
    
    public void R(String print, int col){
    	R_base(print, col);    	
    }
    
    /**
     * Right-aligns so the text ends at column col, where 0 means the line width. With 48 columns,
     * R("12.50") gives bocado 43: 43 original characters plus the text, 48 in all. R("AB", 20)
     * fills indices 18 and 19 and keeps the line from index 20.
     */
    private void R_base(String print, int col){
    	String s = CheckStrings(print);
    	
    	String curprint;
        if(col == 0){
        	col = getPrintCols();
        }
    	PrintObjs item = m_printobj.get(m_printobj.size() - 1);
    	if(item.printObj == null){
    		item.printObj = GetFiller(getPrintCols());
    	}
    	try{
    		curprint = (String) item.printObj;
    	}
    	catch (Exception e) {
    		if(item.printObj == null){
    			item.printObj = GetFiller(getPrintCols());
    			curprint = (String) item.printObj;
    		}else{
    			NewLine();
    			item = m_printobj.get(m_printobj.size() - 1);
    			item.printObj = GetFiller(getPrintCols());
    			curprint = (String) item.printObj;
    		}
    	}
    	try{
    		String ori = curprint;
    		int bocado = col - s.length();
    		if(bocado > 0){
    			if(ori.length() < bocado){
    				ori = ori + GetFiller((bocado - ori.length()));	
    			}
    			curprint = ori.substring(0, bocado);
    			curprint += s;
    			if(col < ori.length()){    			
    				String appendFim = ori.substring(col);
    				curprint += appendFim; 
    			}    		
    		}else{
    			// Text as long as col or longer starts the line and keeps what was after col.
    			curprint = s + (col < ori.length() ? ori.substring(col) : "");
    		}  		
        	item.printObj = curprint;
    	}
    	catch (Exception e) {
    		item.printObj = e.getMessage();
		}        	
    }    
    
    /**
     * Centres the text across the whole line, columns 0 to getPrintCols().
     */
    public void C(String Print){    	
    	C_base(Print, 0, getPrintCols());   	
    }
    
    /**
     * Span is col minus and plus half the text length; "ABCD" at col 24 covers 22 to 26.
     */
    public void C(String print, int col){
    	int col1 = col - (print.length() / 2);
    	int col2 = col + (print.length() / 2);
    	C_base(print, col1, col2);
    }
    
    public void C(String print, int col1, int col2){
    	C_base(print, col1, col2);
    }
    
    /**
     * Text shorter than the span is centred inside it. Otherwise it starts at Col1, and the line
     * from Col2 onward is appended after it, so a long text pushes that tail right.
     */
    private void C_base(String Print, int Col1, int Col2){
    	String s = CheckStrings(Print); 
    	try{
    		int col1;
    		int col2;
        	//ajuste para centralizar o texto caso seja menor que a area evidenciada!
        	if(s.length() < Col2 - Col1){
        		int dif = Col2 - Col1;
        		// With span 0..48 and "HELLO", dif is 48, so col1 = 24 + 0 - 2 = 22 and col2 = 27;
        		// the text replaces indices 22 to 26.
        		col1 = (((dif / 2) + Col1) - (s.length() / 2));
        		col2 = col1 + s.length();
        	}else{
        		col1 = Col1;
        		col2 = Col2;
        	}
        	PrintObjs item = m_printobj.get(m_printobj.size() - 1);
        	if(item.printObj == null){
        		item.printObj = GetFiller(getPrintCols());
        	}
        	String curprint;
        	try{
        		curprint = (String) item.printObj;
        	}
        	catch (Exception e) {
        		if(item.printObj == null){
        			item.printObj = GetFiller(getPrintCols());
        			curprint = (String) item.printObj;
        		}else{
        			NewLine();
        			item = m_printobj.get(m_printobj.size() - 1);
        			item.printObj = GetFiller(getPrintCols());
        			curprint = (String) item.printObj;
        		}
        	}
        	String ori = curprint;
        	// Pads the line with spaces when col1 lies beyond its end.
        	if(col1 - ori.length() > 0){
        		ori = ori + GetFiller(col1 - ori.length());
        	}
    		curprint = ori.substring(0, col1);
        	curprint += s;    		
    		if(ori.length() > col2){
    			curprint += ori.substring(col2);   			
    		}
        	item.printObj = curprint;
    	}
    	catch(Exception ex){
    		// On error the message is only printed and the line keeps its previous content.
    		System.out.print(ex.getMessage());
    	}       	
    }
  
    /**
     * Defaults to font 7 (ZFONT_Warwick_P4), size 0.
     */
    public void PFont(){
    	PFont_Base(7, 0);
    }
    
    public void PFont(int size){
    	PFont_Base(7, size);
    }
    
    public void PFont(int font, int size){
    	PFont_Base(font, size);
    }
    
    /**
     * For modZebraMZ320 it appends a font command to the current item's control string and sets
     * the column count. Fonts 1, 4 and 5, and font 0 with an unlisted size, keep the previous
     * count. Otherwise it resets bold and size flags and adds a new item carrying the font value,
     * so later text goes into an item sent after that command.
     */
    private void PFont_Base(int font, int size){
    	if(mprnModel == modZebraMZ320){
    		PrintObjs item = m_printobj.get(m_printobj.size() - 1);
    		int fonthei = GetFontHeightFromFont(font, size); 
    		String cmd;
    		// Unknown font and size pairs put the text "Unsupported Font!" into the command stream
    		// instead of a command.
    		if(fonthei < 0){
    			cmd = "Unsupported Font!\r\n"; 
    		}else{
        		cmd = "! U1 SETLP " + String.valueOf(font) + " " + String.valueOf(size) + " " + String.valueOf(fonthei) + "\r\n";	
    		}
    		if(font == ZFONT_Warwick_P4){
    			this.setPrintCols(48);
    		}else if(font == ZFONT_Standard_P1){
    			if(size == 0){
    				this.setPrintCols(72);	
    			}else if(size == 1){
    				this.setPrintCols(36);
    			}else if(size == 2){
    				this.setPrintCols(72);
    			}else if(size == 3){
    				this.setPrintCols(36);
    			}else if(size == 4){
    				this.setPrintCols(18);
    			}else if(size == 5){
    				this.setPrintCols(36);
    			}else if(size == 6){
    				this.setPrintCols(18);
    			}
    		}else if(font == ZFONT_OCRA_P2NA){
    			this.setPrintCols(28);
    		}else if(font == ZFONT_MICR_P3NA){
    			this.setPrintCols(20);
    		}
    		item.controlString += cmd;
    	}else{
    		if(font > 1){
    			font = 0;   //ignore, we dont have support, only ASCII    		
    		}
        	mtempfont = font;
        	memphasize = false;
        	mdblheight = false;
        	mdblwidth = false;
    		// Any non-zero size turns on double height; the size value itself is not used further.
    		if(size != 0){
    			mdblheight = true;
    		} 	
        	if(font == 0){
        		if(!mdblwidth){
        			this.setPrintCols(48);
        		}else{
        			this.setPrintCols(24);	
        		}
        	}else{
        		if(!mdblwidth){
        			this.setPrintCols(62);
        		}else{
        			this.setPrintCols(32);	
        		}        		
        	}              
        	PrintObjs item = new PrintObjs();
        	item.controlString = ML330_getFont();
        	m_printobj.add(item);
    	}    	        	   	  	
    } 
    
    /**
     * ORs the font number with flags 8 (bold), 16 (double height) and 32 (double width) and
     * returns "27+33+" plus the value. Font 1 with bold and double height gives 1|8|16 = 25, so
     * the result is "27+33+25". Show sends these as single bytes.
     */
    private String ML330_getFont(){
    	byte temp = 0;
    	temp |= (byte) mtempfont;
    	if(memphasize){
    		temp |= 8;
    	}
    	if(mdblheight){
    		temp |= 16;
    	}
    	if(mdblwidth){
    		temp |= 32;
    	}
    	return "27+33+" + String.valueOf(temp);
    }
    
    /**
     * For modZebraMZ320 the bold command is appended to the current item. Otherwise it adds a new
     * item whose font value keeps the current font and height flags and sets bold for any non-zero
     * value.
     */
    public void SetBold(int value){
    	if(mprnModel == modZebraMZ320){
    		PrintObjs item = m_printobj.get(m_printobj.size() - 1);
    		String cmd = "! U1 SETBOLD " + String.valueOf(value) + "\r\n";
    		item.controlString += cmd;	
    	}else{
    		if(value == 0){
    			memphasize = false;
    		}else{
    			memphasize = true;
    		}
    		PrintObjs item = new PrintObjs(ML330_getFont(), "");
    		m_printobj.add(item);
    	}    	
    }
    
	/**
	 * Leaves the list empty but not null. L, R, C and SetBold read its last element and fail on an
	 * empty list; NewLine adds one.
	 */
	public void ClearBuffer(){
		if(m_printobj != null) m_printobj.clear();
	}
	
	//devolve uma string de espaços com o tamanho indicado
	public String GetFiller(int len){
		// A new char array holds only '\0', which replace turns into spaces. len 0 gives an empty
		// string, and a negative len throws NegativeArraySizeException.
		char[] array = new char[len];
		return new String(array).replace("\0", " ");
	}
	
	public void NewLine(){
		// The new item has a null printObj, so the next L, R or C starts a fresh line of
		// getPrintCols() spaces in it.
		m_printobj.add(new PrintObjs("\r\n", null));		
	}
	
	/**
	 * posX is the horizontal offset. This overload passes 0 for width and height to the Zebra
	 * graphics call.
	 */
	public void PrintImage(Bitmap img, int posX){
		PrintImage_base(img, posX, 0, 0);
	}
	
	public void PrintImage(Bitmap img, int posX, int width, int height){
		PrintImage_base(img, posX, width, height);
	}

	/**
	 * Sends the buffered text first so the image follows it, and opens again the connection that
	 * Show closed. A placeholder item is added only after a successful print, so later text starts
	 * on its own line.
	 */
	private void PrintImage_base(Bitmap img, int posX, int width, int height){
		Show();
		try {
			m_printerconn.open();
			m_printer.getGraphicsUtil().printImage(img, posX, 0, width, height, false);
		} catch (ZebraPrinterConnectionException e) {
			return;
		}
		m_printobj.add(new PrintObjs("", null));
	}

	/**
	 * Sends every item in order, first its control string and then its text, and leaves the item
	 * list as it is. modZebraMZ320 gets all of it in one write, after which the connection is
	 * closed. The other model gets byte-paced writes over the socket, which is then closed. Either
	 * way the calling thread then sleeps 5 seconds.
	 */
	public void Show(){
        String testprint = "";
        ByteArrayBuffer buff = new ByteArrayBuffer(m_printobj.size());
        PrintObjs append;
        for(int i = 0; i < m_printobj.size(); i++){
        	append = m_printobj.get(i);
        	if(append.controlString.compareTo("") != 0){
        		byte[] bytes = append.controlString.getBytes();
        		buff.append(bytes, 0, bytes.length);
        		testprint += append.controlString;
        	}
        	// Items whose printObj is not a String are skipped here by the failing cast.
        	if(append.printObj != null){
        		byte[] bytes;
        		String temp = "";
        		try{
        			temp = (String) append.printObj;
        			bytes = temp.getBytes();
                	buff.append(bytes, 0, bytes.length);
                	testprint += temp;
        		}
        		catch(Exception e){
        		}
        	}
        }
        
		try {
			if(mprnModel == modZebraMZ320){
				m_printerconn.write(testprint.getBytes());
				m_printerconn.close();
				// Closes a second time if the connection still reports connected.
				if(m_printerconn.isConnected()){
					try{
						m_printerconn.close();
					}
					catch(Exception e){}					
				}
			}else{
		    		try {
		    			// Adds a final line break item so the last line ends; it stays in the list
		    			// afterwards.
		    			NewLine();
		    			for(PrintObjs pr : m_printobj){
		    				// control strings are byte values separated by '+'
		    				String[] temp = pr.controlString.split("[+]");
		    				String cmd = "";
							byte[] buffer;
		    				try{
		        				for(int i = 0; i < temp.length; i++){
		        					cmd = temp[i];
		        					// Each '+' part is parsed as a decimal byte value, so "27+64"
		        					// sends 27 and then 64. Text such as "\r\n" fails to parse and
		        					// falls to the catch below, which sends the whole control
		        					// string as text.
		        					int intTemp = Integer.valueOf(cmd);
		        					buffer = new byte[] {(byte) intTemp};
		        					// Waits 50 ms before each command byte and 25 ms before each
		        					// text write.
		        					Thread.sleep(50);
		        					mOutputStream.write(buffer);	
		        				}
		    				}
		    				catch(Exception e){
		    					try{
		    						Thread.sleep(25);
		    	    				mOutputStream.write(pr.controlString.getBytes());	
		    					}
		    					catch(Exception ex){
		    						System.out.print(ex.getMessage());
		    					}    					
		    				}
		    				if(pr.printObj != null){
		    					String conteudo = pr.printObj.toString();
		    					// Lines holding only spaces, including the empty initial item, are
		    					// not sent.
		    					if(conteudo.trim().length() == 0){
		    						continue;
		    					}
		    					buffer = conteudo.getBytes();
		    					try{
		    						Thread.sleep(25);
		    						mOutputStream.write(buffer);		    						
		    					}
		    					catch(Exception ex){
		    						System.out.print(ex.getMessage());
		    					}
		    				}
		    			}
		    			// Closing the socket ends the session, so the next print needs
		    			// StartPrinter to connect again.
		    			mOutputStream.close();
		    			mBlueSocket.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
			}
		} catch (ZebraPrinterConnectionException e) {
			e.printStackTrace();
		}
		buff.clear();
        try {
			// Always blocks the calling thread for 5 seconds, whether or not sending failed.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Returns the live list. Each DiscoverPrinters run replaces it with a new list, so references
	 * from earlier calls keep the old results.
	 */
	public ArrayList<ZPrinterLibPrinters> getPrinters(){
		return m_printers;
	}
	
    /**
     * One buffered unit: controlString is sent first, then printObj, the line text, when it is a
     * non-null String.
     */
    public class PrintObjs{
    	/**
    	 * For modZonerichAB330 either '+'-separated decimal byte values or plain text; for
    	 * modZebraMZ320 command lines.
    	 */
    	public String controlString = "";
    	public Object printObj = null;
    	
    	public PrintObjs(){};
    	
    	public PrintObjs(String ct, Object prt){
    		controlString = ct;
    		printObj = prt;
    	}    	
    }
	
    /**
     * A printer found by discovery; device is set only for entries found through the system
     * ACTION_FOUND broadcast.
     */
    public class ZPrinterLibPrinters{
    	public String Addr = "";
    	public String FriendlyName = "";
    	public BluetoothDevice device = null;
    	
    	public ZPrinterLibPrinters(){};
    	
    	public ZPrinterLibPrinters(String address, String friendlyName){
    		Addr = address;
    		FriendlyName = friendlyName;
    	}
 	
    	public ZPrinterLibPrinters(String address, String friendlyName, BluetoothDevice dev){
    		Addr = address;
    		FriendlyName = friendlyName;
    		device = dev;
    	}    	
    }
  	
	/**
	 * Replaces the listed accented Latin letters, ç, º and ª with plain ASCII letters, e.g. "Ação"
	 * becomes "Acao". Other non-ASCII characters pass through unchanged.
	 */
	private String CheckStrings(String s){
		String printer_str;
    	printer_str = s.replace("ç", "c");
    	printer_str = printer_str.replace("Ç","C");
    	printer_str = printer_str.replace("à","a");
    	printer_str = printer_str.replace("á","a");
    	printer_str = printer_str.replace("ã","a");
    	printer_str = printer_str.replace("â","a");
    	printer_str = printer_str.replace("À","A");
    	printer_str = printer_str.replace("Á","A");
    	printer_str = printer_str.replace("Ã","A");
    	printer_str = printer_str.replace("Â","A");
    	printer_str = printer_str.replace("è","e");
    	printer_str = printer_str.replace("é","e");
    	printer_str = printer_str.replace("ê","e");
    	printer_str = printer_str.replace("È","E");
    	printer_str = printer_str.replace("É","E");
    	printer_str = printer_str.replace("Ê","E");
    	printer_str = printer_str.replace("í","i");
    	printer_str = printer_str.replace("ì","i");
    	printer_str = printer_str.replace("î","i");
    	printer_str = printer_str.replace("Ì","I");
    	printer_str = printer_str.replace("Í","I");
    	printer_str = printer_str.replace("Î","I");
    	printer_str = printer_str.replace("ó","o");
    	printer_str = printer_str.replace("ò","o");
    	printer_str = printer_str.replace("õ","o");
    	printer_str = printer_str.replace("ô","o");
    	printer_str = printer_str.replace("Ò","O");
    	printer_str = printer_str.replace("Ó","O");
    	printer_str = printer_str.replace("Õ","O");
    	printer_str = printer_str.replace("Ô","O");
    	printer_str = printer_str.replace("ú","u");
    	printer_str = printer_str.replace("ù","u");
    	printer_str = printer_str.replace("Ú","U");
    	printer_str = printer_str.replace("Ù","U");
    	printer_str = printer_str.replace("º","o");
    	printer_str = printer_str.replace("ª","a");    	
    	return printer_str;
	}
	
	/**
	 * Socket and streams used only by modZonerichAB330, set by InitSerialPrinter and closed by
	 * Show.
	 */
	private BluetoothSocket mBlueSocket;
	private BluetoothDevice mBlueDevice;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	
	/**
	 * Static, so they outlive the instance and are shared. InitZPrinter reuses an existing
	 * connection whatever address it is given, and resets it to null after a failed open so the
	 * next call builds one for the new address.
	 */
	private static ZebraPrinterConnection m_printerconn = null;
	private static ZebraPrinter m_printer = null;
	private static DiscoveryHandler btDiscoveryHandler = null;
	
	/**
	 * Request code sent with the system enable-Bluetooth intent in StartBluetooth.
	 */
	private static final int REQUEST_ENABLE_BT = 3;
	
	/**
	 * Connects only to an already bonded device whose address string equals PrinterAddress
	 * exactly. If none matches, mBlueDevice stays null and the socket call throws
	 * NullPointerException, which is caught and returns false. connect() blocks until the link is
	 * made or fails. On success the buffer restarts with an item holding bytes 27 and 64 and empty
	 * text.
	 */
	private boolean InitSerialPrinter(String PrinterAddress){			
	    mBlueDevice = null;
	    mBlueSocket = null;
	    BluetoothDevice dev;
	    Set<BluetoothDevice> dispositivosPareados;
	    dispositivosPareados = mBlueAdapter.getBondedDevices(); 
	    for(Iterator<BluetoothDevice> iterator = dispositivosPareados.iterator(); iterator.hasNext();) {
	        dev = iterator.next();		        
	        if(dev.getAddress().equals(PrinterAddress)){
	        	mBlueDevice = dev;
	        	break;
	        }
	    }
	    try {
			//serial port profile (SPP) connection over bluetooth
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
			mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
			mBlueSocket.connect();
			mOutputStream = mBlueSocket.getOutputStream();
			mInputStream = mBlueSocket.getInputStream();
			ClearBuffer();
			m_printobj = new ArrayList<PrintObjs>();
			PrintObjs init = new PrintObjs("27+64", "");
			m_printobj.add(init);
			return true;
    	} catch (NullPointerException npex) { 
    		npex.printStackTrace();
    	} catch (Exception e) {
			e.printStackTrace();
		} 
    	return false;
	}
	
	/**
	 * Accepts addresses with '.' or ':' separators. "Printer in use!" is recorded, but opening is
	 * still tried, so a true result can leave that message set. On success the buffer restarts
	 * with a country command item; either exception resets the connection and returns false.
	 */
	private boolean InitZPrinter(String PrinterAddress){
    	if(m_printerconn == null){
    		m_printerconn = new
    			BluetoothPrinterConnection(PrinterAddress.replace(".", ":"));
    	}

    	if(m_printerconn.isConnected()){
    		mErrorString = "Printer in use!";
    	}

    	try {
    		m_printerconn.open();

    		if(!m_printerconn.isConnected()){
    			m_printerconn.open();
    		}
    		
			if(m_printer == null){
				// The printer object is created once and then kept, even when a later failure
				// resets the connection.
				m_printer = ZebraPrinterFactory.getInstance(m_printerconn);	
			}
    	} catch (ZebraPrinterConnectionException e) { 
    		mErrorString = e.getMessage();
    		m_printerconn = null;
    		return false;
    	} catch (ZebraPrinterLanguageUnknownException e) {
    		mErrorString = e.getMessage();
    		m_printerconn = null;
    		return false;
    	}
		ClearBuffer();
		m_printobj = new ArrayList<PrintObjs>();
		m_printobj.add(new PrintObjs("! U1 COUNTRY LATIN9\r\n", null));
		return true;
	}
	
    /**
     * Checks the adapter off the main thread; onPostExecute then reports the result on the main
     * thread. When Bluetooth is already on, that report makes the listener connect. When it was
     * off, the report is false and does nothing; the state receiver delivers true after the user
     * enables it.
     */
    private class StartBluetooth extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	if(onBluetoothRequest != null){
    			onBluetoothRequest.onBluetoothRequest(mblueretvalue, mblueretmsg);
        	}
        }

		@Override
		protected Void doInBackground(Void... params) {
        	mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
        	if(mBlueAdapter == null)
        	{
        		// Without an adapter the listener is called from the background thread with false,
        		// and onPostExecute reports false again.
        		if(onBluetoothRequest != null){
        			onBluetoothRequest.onBluetoothRequest(false, "Bluettoth not supported!");
        		}
        	}else if(mBlueAdapter.getState() != BluetoothAdapter.STATE_ON)
          	{
          		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        		mctx.registerReceiver(mbroadrec, filter);
        		mbroadrec_registered = true;
        		enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		mBaseActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT); 		
          	}else{
          		mblueretmsg = "";
          		mblueretvalue = true; 		
          	}
			return null;
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            mblueretmsg = "";
            mblueretvalue = false;
        }
    }
	
    /**
     * Runs a printer scan behind a progress dialog. The dialog is closed, and the pick list shown,
     * by onDiscoveryFinished, which the Zebra handler or the discovery-finished receiver calls.
     */
    private class DiscoverPrinters extends AsyncTask<Void, Void, Void> {
	
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        } 
               
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list drops the results of any earlier scan before this one starts.
            m_printers = new ArrayList<ZPrinterLibPrinters>();
            pgwait = ProgressDialog.show(mBaseActivity, "Please stand by...", "Finding printers"); 
        }

		@Override
		protected Void doInBackground(Void... params) {
			if(mprnModel == modZebraMZ320){
				try {
					// Runs on the background thread; the handler's foundPrinter and
					// discoveryFinished callbacks add to m_printers and end the scan.
					BluetoothDiscoverer.findPrinters(mctx, btDiscoveryHandler);	
				}
				catch(ZebraPrinterConnectionException e){
					mErrorString = e.getMessage();
					// Posted to the UI thread because the error path ends in onDiscoveryFinished,
					// which dismisses the dialog and shows the Alert.
					mBaseActivity.runOnUiThread(() -> btDiscoveryHandler.discoveryError(mErrorString));
				} catch (InterruptedException e) {
					mErrorString = e.getMessage();
					mBaseActivity.runOnUiThread(() -> btDiscoveryHandler.discoveryError(mErrorString));
				}
			}else{
				if(mprnModel == modZonerichAB330){		
					IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					// Both receivers are registered on the activity; onDiscoveryFinished
					// unregisters them through the same activity.
					mBaseActivity.registerReceiver(mbroadfinishsearch, filter);
					mbroadfinishsearch_registered = true;
					filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					mBaseActivity.registerReceiver(mbroadevicefound, filter);
					mbroadevicefound_registered = true;
					try {
						mBlueAdapter.startDiscovery();					
					} catch (Exception e) {
						//exception may be thrown also for security reasons.
					}  			
				}
				if (onDiscoveryStart != null){
					onDiscoveryStart.onDiscoveryStarted();
				}					  		
			}
			return null;
		}
	}

}
