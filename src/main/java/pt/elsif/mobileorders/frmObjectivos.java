/*
 * Shows the quantity objectives whose date range includes today, rates each one by how much of its
 * target has been moved, and lets the user hide ratings through four menu toggles. onCreate picks
 * a layout, restores the four show flags and starts LoadObjectivosClass. That task queries the
 * company database into mobjectivos and counts each rating, then on the UI thread filters into
 * mobjectivosgrid, attaches the adapter and writes the percentage labels. Each menu toggle flips
 * one flag, saves it and rebuilds mobjectivosgrid before notifying the adapter, which reads only
 * that filtered list.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmObjectivos extends Activity {
	/**
	 * Every row loaded from the database, unfiltered; replaced on each load.
	 */
	private ArrayList<ObjectivoItem> mobjectivos;
	/**
	 * Rows whose rating is currently shown; rebuilt from mobjectivos by CopyToColGrid and read by
	 * the adapter.
	 */
	private ArrayList<ObjectivoItem> mobjectivosgrid;
    private ListView lvwobj; 
    
    /**
     * Show the share of all loaded rows for each rating, not of the filtered rows.
     */
    private TextView lblRed; 
    private TextView lblYellow; 
    private TextView lblGreen; 
    private TextView lblBlue;     
    /**
     * Row count of the last query; each loaded row adds one to exactly one of the four status
     * counters, so they sum to mtotregs after a complete load.
     */
    private int mtotregs=0;    
    private int mtotred=0;         
    private int mtotyellow=0;   
    private int mtotgreen=0;
    private int mtotblue=0;
    
    private Context mctx;
    private ObjectivosAdapter madapter;

    /**
     * Chooses the tablet layouts and the 64-pixel star icons in place of the 48-pixel ones.
     */
    private boolean bigscr = false;
	
	/**
	 * Menu item ids compared against MenuItem.getItemId in onOptionsItemSelected.
	 */
	private static int mnuRed=0;
	private static int mnuYellow=1;
	private static int mnuGreen=2;
	private static int mnuBlue=3;	
    /**
     * Show flags per rating: 1 shows, 0 hides; saved under keys of the same names and flipped with
     * 1 - value.
     */
    private int checkred=1;
    private int checkyellow=1;
    private int checkgreen=1;
    private int checkblue=1;    
      
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		bigscr = Funcoes.IsBigDisplay(this);
		if (bigscr) {
			setContentView(R.layout.frmobjectivos_tab);
		} else {
			setContentView(R.layout.frmobjectivos);
		}
		mctx = this;

		lblRed = (TextView) findViewById(R.id.lblobj_red); 
		lblYellow = (TextView) findViewById(R.id.lblobj_yellow); 
		lblGreen = (TextView) findViewById(R.id.lblobj_green);
		lblBlue = (TextView) findViewById(R.id.lblobj_blue);				
		// Labels stay blank until the load finishes and onPostExecute fills them.
		lblRed.setText("");
		lblYellow.setText("");
		lblGreen.setText("");
		lblBlue.setText("");				
		
		lvwobj = (ListView) findViewById(R.id.lvwobj);
		
		// A header may be missing from one of the two layouts; SetCorCab skips null views.
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabstat));
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabobj));
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabqty));
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabproduto));
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabdtini));
		SetCorCab((TextView)findViewById(R.id.lvwobj_cabdtfim));							
		
		// The flags must be restored before RefreshObjectivos, because CopyToColGrid reads them
		// when the load completes.
		checkred = SaveSettings.getIntSetting(mctx,"checkred",1);
		checkyellow = SaveSettings.getIntSetting(mctx,"checkyellow",1);
		checkgreen = SaveSettings.getIntSetting(mctx,"checkgreen",1);
		checkblue =  SaveSettings.getIntSetting(mctx,"checkblue",1);		
				
		setTitle("Objectives");		
		RefreshObjectivos();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// A hidden rating gets a grey star; the icons set here are always the 48-pixel ones,
    	// whatever the screen size.
    	int imgred = R.drawable.star_red_48;
    	if (checkred==0) imgred=R.drawable.star_grey_48;
    	int imgyellow = R.drawable.star_yellow_48;
    	if (checkyellow==0) imgyellow=R.drawable.star_grey_48;        	
    	int imggreen = R.drawable.star_green_48;
    	if (checkgreen==0) imggreen=R.drawable.star_grey_48;
    	int imgblue = R.drawable.star_blue_48;
    	if (checkblue==0) imgblue=R.drawable.star_grey_48;
    	menu.add(0,mnuRed, 1, "See unachieved objectives").setIcon(imgred);  
    	menu.add(0,mnuYellow, 2, "See started objectives").setIcon(imgyellow);
    	menu.add(0,mnuGreen, 3, "See achieved objectives").setIcon(imggreen); 
    	menu.add(0,mnuBlue, 4, "See surpassed objectives").setIcon(imgblue);    	
    	return super.onCreateOptionsMenu(menu);
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	int stargrey;
    	int starred;
    	int staryellow;
    	int stargreen;
    	int starblue;
    	
    	// Picks the icon size that matches the current screen before one is applied to the toggled
    	// item.
    	if (bigscr) { 
    		stargrey=R.drawable.star_grey_64;
    		starred=R.drawable.star_red_64;
    		staryellow=R.drawable.star_yellow_64;          		    		
    		stargreen=R.drawable.star_green_64;          		
    		starblue=R.drawable.star_blue_64; 		
    	} else {
    		stargrey=R.drawable.star_grey_48;
    		starred=R.drawable.star_red_48;
    		staryellow=R.drawable.star_yellow_48;          		    		
    		stargreen=R.drawable.star_green_48;          		
    		starblue=R.drawable.star_blue_48;    		    		    		
    	}    	
    	
    	int id = item.getItemId();
            if (id == mnuRed)    {
            	// Example: checkred 1 becomes 0, is saved, and the item turns grey; selecting it
            	// again restores 1 and the red star.
            	checkred = 1 - checkred;  
            	SaveSettings.setIntSetting(mctx,"checkred",checkred);
            	if (checkred==0) {
            		item.setIcon(stargrey);
            	} else {
            		item.setIcon(starred);
            	}
            } else if (id == mnuYellow) {
            	checkyellow = 1 - checkyellow;
            	SaveSettings.setIntSetting(mctx,"checkyellow",checkyellow);
            	if (checkyellow==0) {
            		item.setIcon(stargrey);
            	} else {
            		item.setIcon(staryellow);
            	}
            } else if (id == mnuGreen) {
            	checkgreen = 1 - checkgreen;
            	SaveSettings.setIntSetting(mctx,"checkgreen",checkgreen);
            	if (checkgreen==0) {
            		item.setIcon(stargrey);
            	} else {
            		item.setIcon(stargreen);
            	}            	
            } else if (id == mnuBlue) {
            	checkblue = 1 - checkblue;     
            	SaveSettings.setIntSetting(mctx,"checkblue",checkblue);
            	if (checkblue==0) {
            		item.setIcon(stargrey);
            	} else {
            		item.setIcon(starblue);
            	}            	
            								
            } 
       	// Refilters the full list with the new flags; the percentage labels are not recomputed.
       	CopyToColGrid();		            		
		madapter.notifyDataSetChanged();
    	
    	return super.onOptionsItemSelected(item);
    }
    
    private void RefreshObjectivos() {
		new LoadObjectivosClass().execute();
    }
    
    /**
     * Shows a blocking progress dialog, runs the query off the UI thread, then updates views back
     * on the UI thread.
     */
    private class LoadObjectivosClass extends AsyncTask<Void, Void, Void> {
    	
    	private ProgressDialog mpgdiag;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// The final true makes the dialog indeterminate, with no progress value.
    		mpgdiag = ProgressDialog.show(mctx, "Please stand by...", "Loading objectives",true);
    	}

  
		@Override
		protected Void doInBackground(Void... params) {
			LoadObjectivos();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The filtered list must exist before the adapter is attached, since getCount
				// reads it.
				CopyToColGrid();
		        lvwobj.setAdapter(madapter);
		        double pred=0;
		        double pyellow=0;
		        double pgreen=0;
		        double pblue=0;
		        // Skipping the division when there are no rows leaves every label at 0 %.
		        if (mtotregs!=0) {
		        	// Example: 3 red rows of 8 give 37.5, which the int cast below truncates to
		        	// 37, so the four labels can add up to less than 100.
		        	pred = ((double)mtotred/(double)mtotregs)*100;
		        	pyellow = ((double)mtotyellow/(double)mtotregs)*100;    		        	
		        	pgreen = ((double)mtotgreen/(double)mtotregs)*100;
		        	pblue = ((double)mtotblue/(double)mtotregs)*100;
		        }		        
		        lblRed.setText(String.valueOf((int)pred) + " % Not initiated");
		        lblYellow.setText(String.valueOf((int)pyellow) + " % initiated");
		        lblGreen.setText(String.valueOf((int)pgreen) + " % Fulfilled");		        
		        lblBlue.setText(String.valueOf((int)pblue) + " % Surpassed");		        
	        } catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try block, so the dialog closes even when updating the views throws.
			mpgdiag.dismiss(); 
		}
		
		/**
		 * Creates a new list and adapter on every call, then fills the list and the status
		 * counters from the query.
		 */
		private void LoadObjectivos() {
			mobjectivos = new ArrayList<ObjectivoItem>();
	        madapter = new ObjectivosAdapter();
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try { 
				db.open();
				// For each objective active today, sums Movimentos quantities for the same product
				// within the objective's own dates, giving 0 when there are none; the inner join
				// leaves out objectives whose product is not in Produtos.
				String sql = "Select TabObjectivos.Quantidade as Objectivo, IfNull((SELECT Sum(Quantidade) FROM Movimentos Where Movimentos.Produto= TabObjectivos.Produto and Movimentos.Data >= TabObjectivos.DataInicial and Movimentos.Data <=TabObjectivos.DataFinal),0) as Quantidade, TabObjectivos.Produto, Produtos.Descricao, TabObjectivos.DataInicial, TabObjectivos.DataFinal from TabObjectivos Inner Join Produtos on Produtos.Codigo = TabObjectivos.Produto Where TabObjectivos.DataInicial <=? and TabObjectivos.DataFinal >=? Order By Produtos.Descricao "; 
		    	// The same current-date string fills both placeholders, so only ranges that start
		    	// on or before it and end on or after it match.
		    	Cursor cur = db.Database().rawQuery(sql,new String[]{Funcoes.getCurrentDateAMD(),Funcoes.getCurrentDateAMD()});
		    	mtotregs = cur.getCount();
		    	mtotred = 0;
		    	mtotyellow = 0;
		    	mtotgreen = 0;
		    	mtotblue = 0;
		    	while (cur.moveToNext()) {
		    		int status=0;
		    		double objectivo = cur.getDouble(cur.getColumnIndex("Objectivo"));
		    		double quant = cur.getDouble(cur.getColumnIndex("Quantidade"));		    		
		    		// Example with objective 10: moved 0 is red, 4 yellow, 10 green and 12 blue.
		    		// An objective of 0 or less is always red.
		    		if (objectivo>0) {
		    			if (quant==0) {
		    				status=0;
		    				mtotred++;
		    			} else if (quant<objectivo) {
		    				status=1;
		    				mtotyellow++;
		    			} else if (quant==objectivo) {
		    				status=2;
		    				mtotgreen++;
		    			} else if (quant>objectivo) {
		    				status=3;
		    				mtotblue++;
		    			}
		    		} else {
		    			status=0;
		    			mtotred++;
		    		}
		    		
		    		ObjectivoItem obj = new ObjectivoItem(objectivo,quant,cur.getString(cur.getColumnIndex("Produto")),cur.getString(cur.getColumnIndex("Descricao")),cur.getString(cur.getColumnIndex("DataInicial")),cur.getString(cur.getColumnIndex("DataFinal")),status);
		    		mobjectivos.add(obj);
		    	}
		    	cur.close();
			    db.close(); 
			} catch (SQLiteException sqlex) { 
				sqlex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }
  
    /**
     * Keeps a row unless the flag for its rating is 0; a status outside 0 to 3 would always be
     * kept. Example: with checkgreen 0, only status 2 rows are dropped.
     */
    private void CopyToColGrid() {
    	mobjectivosgrid = new ArrayList<ObjectivoItem>();
    	boolean sai;
    	for (ObjectivoItem item : mobjectivos) {
    		sai = true;
    		if (item.Status==0) {
    			if (checkred==0) sai=false;
    		} else if (item.Status==1) {
    			if (checkyellow==0) sai=false;    			
    		} else if (item.Status==2) {
    			if (checkgreen==0) sai=false;
    		} else if (item.Status==3) {
    			if (checkblue==0) sai=false;     			
    		}
    		if (sai) mobjectivosgrid.add(item);
    	}
    }    
    
	/**
	 * Positions index the filtered list, so it must be rebuilt before each notifyDataSetChanged.
	 */
	private class ObjectivosAdapter extends BaseAdapter {
		public int getCount() {
			return mobjectivosgrid.size();
		}

		public Object getItem(int position) {
			return mobjectivosgrid.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowLayout = convertView;
			ObjectivoItem t = mobjectivosgrid.get(position);
			// A recycled row is reused as is; only a newly inflated row gets the position as its
			// id.
			if (convertView == null) {
		        LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        if (bigscr) {
		        	rowLayout  = vi.inflate(R.layout.frmobjectivoslista_tab, null);
		        } else {
		        	rowLayout  = vi.inflate(R.layout.frmobjectivoslista, null);
		        }
		        rowLayout.setId(position);
			}
			try { 
				ImageView imgStatusR = (ImageView) rowLayout.findViewById(R.id.lvwobj_stat_red);
				ImageView imgStatusY = (ImageView) rowLayout.findViewById(R.id.lvwobj_stat_yellow);
				ImageView imgStatusG = (ImageView) rowLayout.findViewById(R.id.lvwobj_stat_green);				
				ImageView imgStatusB = (ImageView) rowLayout.findViewById(R.id.lvwobj_stat_blue);				
				// Exactly one of the four stars is visible for each status from 0 to 3, clearing
				// what a recycled row showed before.
				if (t.Status==0) {
					imgStatusR.setVisibility(View.VISIBLE);
					imgStatusY.setVisibility(View.INVISIBLE);
					imgStatusG.setVisibility(View.INVISIBLE);
					imgStatusB.setVisibility(View.INVISIBLE);					
				} else if (t.Status==1) {
					imgStatusR.setVisibility(View.INVISIBLE);
					imgStatusY.setVisibility(View.VISIBLE);
					imgStatusG.setVisibility(View.INVISIBLE);
					imgStatusB.setVisibility(View.INVISIBLE);										
				} else if (t.Status==2) {
					imgStatusR.setVisibility(View.INVISIBLE);
					imgStatusY.setVisibility(View.INVISIBLE);
					imgStatusG.setVisibility(View.VISIBLE);
					imgStatusB.setVisibility(View.INVISIBLE);										
				} else if (t.Status==3) {
					imgStatusR.setVisibility(View.INVISIBLE);
					imgStatusY.setVisibility(View.INVISIBLE);
					imgStatusG.setVisibility(View.INVISIBLE);
					imgStatusB.setVisibility(View.VISIBLE);										
				}
			} catch (Exception e) {
				e.printStackTrace();				
			}			
			TextView tvObjectivo = (TextView) rowLayout.findViewById(R.id.lvwobj_obj); 
			// Both quantities use the configured number of quantity decimals.
			tvObjectivo.setText(Funcoes.FDNum(t.Objectivo,MainMod.Config_DecimaisQuantidade));
			TextView tvQty = (TextView) rowLayout.findViewById(R.id.lvwobj_qty);
			tvQty.setText(Funcoes.FDNum(t.Quant,MainMod.Config_DecimaisQuantidade));
			TextView tvProdutoCod = (TextView) rowLayout.findViewById(R.id.lvwobj_produtocod);
			tvProdutoCod.setText(t.ProdutoCod);
			TextView tvProdutoDesc = (TextView) rowLayout.findViewById(R.id.lvwobj_produtodesc);
			tvProdutoDesc.setText(t.ProdutoDesc);	
			TextView tvDtIni = (TextView) rowLayout.findViewById(R.id.lvwobj_dtini);
			tvDtIni.setText(Funcoes.gData(t.DtIni));	
			TextView tvDtFim = (TextView) rowLayout.findViewById(R.id.lvwobj_dtfim);
			tvDtFim.setText(Funcoes.gData(t.DtFim));									
			
			return rowLayout;
		}	
	}     
	
    /**
     * One objective row with the target, the moved quantity, product fields, date range strings
     * and the rating 0 to 3 computed in LoadObjectivos.
     */
    private class ObjectivoItem {
    	public double Objectivo=0;
    	public double Quant=0;
    	public String ProdutoCod="";
    	public String ProdutoDesc="";   
    	public String DtIni="";
    	public String DtFim="";
    	public int Status=0;
    	
    	public ObjectivoItem(double iObjectivo, double iQuant, String iProdutoCod, String iProdutoDesc,String iDtIni,String iDtFim,int iStatus) {
    		Objectivo=iObjectivo;
    		Quant=iQuant;
    		ProdutoCod=iProdutoCod;
    		ProdutoDesc=iProdutoDesc;
    		DtIni=iDtIni;
    		DtFim=iDtFim;
    		Status=iStatus;
    	}
    } 	
    
	/**
	 * Gives a list header a light grey background and black text; null views are ignored.
	 */
	private void SetCorCab(TextView cab) {
		if (cab!=null) {
			cab.setBackgroundColor(Color.LTGRAY);
			cab.setTextColor(Color.BLACK);
		}
	}	
	
}
