/*
 * Android screen that refreshes the device's local company data from one of two sources chosen by
 * radio button: a direct import from a transfer server, or a fixed-width file fetched through the
 * ECN web service. A tap first checks that no unsent movements, receipts or competitor prices
 * remain, then asks for confirmation and starts a chain of AsyncTasks, each launching the next
 * from its onPostExecute on the UI thread. The direct chain checks for receipts pending at
 * headquarters, then runs the server import with optional inventory and images. The ECN chain
 * checks the service state, then either downloads the file and loads it into SQLite inside one
 * transaction, or offers to send an update request. The tasks share the activity fields ctx, mECN,
 * mECNDataFile and lastDateImporta, and mECNDataFile must be set by the check task before the
 * download task stores it.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.util.EncodingUtils;

public class frmImporta extends Activity
{
	/**
	 * Holds the activity itself so the anonymous listeners and the nested tasks can pass it to
	 * dialogs, alerts and database helpers.
	 */
	Context ctx;
	
	private CheckBox chkImportaInv;
	private CheckBox chkImportaImg;
	private RadioButton radECN;
	private RadioButton radDirect;
	/**
	 * One ECN client, created in onCreate and shared by every ECN task started from this screen.
	 */
	private ECN mECN;
	
	/**
	 * Value of UltimaImportacaoECN loaded by ReadConfig in onCreate. It is never null after that
	 * and is empty when nothing was stored or reading failed. It is not reloaded after an import,
	 * so a second import on the same screen compares against the value seen at creation.
	 */
	private String lastDateImporta;
	/**
	 * File date returned by WS_TabelasPDACheck in TestaImportaECN.onPostExecute. GetDadosECN
	 * writes it to Config.UltimaImportacaoECN, so that task must only start after this has been
	 * set.
	 */
	private GregorianCalendar mECNDataFile;	
	private boolean bigscr = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ctx = this;
		
		// The result only selects which layout is inflated; both layouts must define every view id
		// looked up below.
		bigscr = Funcoes.IsBigDisplay(this);
		mECN = new ECN();
		
		if (bigscr)
		{
			setContentView(R.layout.frmimporta_tab);
		}
		else
		{
			setContentView(R.layout.frmimporta);
		}
		
		radECN = (RadioButton) findViewById(R.id.frmimporta_ecn);
		radDirect = (RadioButton) findViewById(R.id.frmimporta_direct);
		chkImportaInv = (CheckBox) findViewById(R.id.frmimporta_chkImportaInv);
		chkImportaImg = (CheckBox) findViewById(R.id.frmimporta_chkImportaImg);
		
		/*Só ECN*/
		if (MainMod.ImportaDadosECN == 0)
		{
			// With ECN import switched off globally, the ECN option is disabled and the direct
			// import is preselected, so the user can only start the direct chain.
			radECN.setEnabled(false);
			radDirect.setChecked(true);
		}

		/*Verifica DB Imagens*/
		if (!(CheckDBImagens()))
		{
			// When the image database or its ImagensProdutos table cannot be queried, the image
			// import is forced on and locked, so the direct import fetches that data.
			chkImportaImg.setChecked(true);
			chkImportaImg.setEnabled(false);
		}				
		
		// Must run before any ECN import task, because TestaImportaECN reads lastDateImporta.
		ReadConfig();

		Button butImporta = (Button) findViewById(R.id.but_frmImporta_Importar);
		butImporta.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Refuses to start while unsent movements, receipts or competitor prices remain,
				// since the ECN load clears local tables, Movimentos included.
				if (CheckCondicoesParaImportar())
				{
					Alert al = new Alert(ctx);
					al.setOnRetAlertListener(new Alert.RetAlertListener()
					{
						@Override
						public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems)
						{
							// Only Button1 of the OK/Cancel alert starts work. The checked radio
							// button then picks the direct chain (receipt check, then server
							// import) or the ECN chain (service check, then download or update
							// request).
							if (Button == Alert.Button1)
							{
								if(radDirect.isChecked())
								{
									new CheckRecibosPorProcessar().execute();
								} 
								else if (radECN.isChecked())
								{
									new TestaImportaECN().execute();
								}
							}
						}
					});
					al.ShowOkCancelAlert("Data Import:", "Do you acknowledge the data import?");
				}
			}
		});

		butImporta.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning false leaves the long press unconsumed, so the framework may still
				// deliver the normal click, and with it the import confirmation, on release.
				Toast.makeText(ctx, "Headquarters data Import", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}
	
	/**
	 * First step of the direct import. It asks the transfer server how many receipts are still
	 * unprocessed at headquarters and only starts WebServiceToDevice when that count is zero.
	 */
	private class CheckRecibosPorProcessar extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdial;
		/**
		 * Result of WSTemRecibosPorProcessar. Negative values are errors (-2 is reported as an
		 * unreachable server, any other negative as bad SQL credentials); positive values are a
		 * count of pending receipts.
		 */
		private int retRecibos = 0;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pgdial = ProgressDialog.show(ctx, "Please stand by...", "Checking for unprocessed receipts!");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
        	// Runs on the background thread; onPostExecute reads retRecibos afterwards, and
        	// AsyncTask orders that read after this call returns.
        	retRecibos = AndroidImportService.WSTemRecibosPorProcessar(MainMod.ServerAddress, MainMod.SQLServer, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.SQLDatabase, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// The dismissal is wrapped because the dialog may no longer be attached to a window,
			// for instance when the activity went away while the task ran.
			try {
				pgdial.dismiss();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Example: -2 gives the server address message, -1 the credentials message, 3 the
			// pending-receipts warning, and 0 starts the server import.
			if (retRecibos<0)
			{
				if (retRecibos == -2)
				{
					new Alert(ctx).ShowInfoAlert("Can't import!", "Please check the transfer server address and its availability", "Ok");				
				}
				else
				{
					new Alert(ctx).ShowInfoAlert("Can't import!", "Please check yout SQL server credentials (Database, Login and Password).", "Ok");
				}
			}
			else
			{
				if (retRecibos>0)
				{
					new Alert(ctx).ShowInfoAlert("Attention", "Can't import while unprocessed receipts exist on headquarters!", "OK").show();
				} else {
					new WebServiceToDevice().execute();
				}
			}
		}
	}	

	/**
	 * Downloads the table file named by the ECN service and rebuilds the local company tables from
	 * it. Each line is a fixed-width record whose first letter selects the target table. The
	 * deletes and all inserts share one transaction, so a failing insert or an empty file leaves
	 * the previous data in place.
	 */
	private class GetDadosECN extends AsyncTask<Void, Void, retECN>
	{
		ProgressDialog pgdialDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pgdialDialog = ProgressDialog.show(ctx, "Please stand by...", "Getting data from ECN...", true);
		}

		@Override
		protected retECN doInBackground(Void... params)
		{
			// Default result, kept when the service returns an empty file name or when the file
			// contains no lines.
			retECN ret = new retECN(retECN.retImportacaoFalhou, "ECN sent no tables");
			
			String filename = mECN.WS_TabelasPDA(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);

			if (filename.length()>0)
			{
				String url = "http://ws.company.example/temp/" + filename;
				try
				{					
					File cacheDir = ctx.getCacheDir();
					File target = new File(cacheDir, filename);
					String cachePath = cacheDir.getCanonicalPath();
					// Canonical paths resolve '..' and separators, so a name such as ../x, whose
					// file would land outside the cache directory, is rejected before anything is
					// downloaded.
					if (!target.getCanonicalPath().startsWith(cachePath + File.separator))
					{
						return new retECN(retECN.retImportacaoFalhou, "Invalid file name: " + filename);
					}
					String localfile = target.getPath();
										
					// A local file that is missing after this call makes the FileInputStream below
					// throw, and the outer catch turns that into a failed result carrying the
					// exception message.
					Funcoes.DownloadFile(ctx, filename, url, localfile);												
					
					InputStream instream =  new FileInputStream(new File(localfile));
				
					if (instream != null)
					{
						// ISO-8859-1 maps every byte to exactly one char, so the character offsets
						// used by cSubString match the byte offsets in the file.
						InputStreamReader inputreader = new InputStreamReader(instream, "ISO-8859-1");
						BufferedReader buffreader = new BufferedReader(inputreader);
						String line;
						// Tabela names the last record type seen and appears in the failure
						// message; tempret holds the result of the last insert.
						String Tabela = "";
						boolean tempret = false;

						DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
						// The deletes and all the inserts run in this one transaction;
						// endTransaction without setTransactionSuccessful rolls all of it back.
						db.open();
						db.Database().beginTransaction();
						
						// Clearing happens before the first line is read, so a table with no
						// records in the file ends up empty after a successful import.
						if (!(EliminaTabelasLocais(db)))
						{
							instream.close();
							db.Database().endTransaction();
							db.close();
							return new retECN(retECN.retImportacaoFalhou, "Error while deleting local records");
						}						
						
						
						// Reads until readLine returns null at end of file; the check below skips
						// that final null.
						do
						{
							line = buffreader.readLine();

							if (line != null)
							{
								// The prefix test is case-insensitive and only the first character
								// counts, e.g. a line starting with B or b goes to Clientes. A
								// line with any other first character changes nothing, leaving
								// Tabela and tempret as the previous line set them; as the very
								// first line it makes the import fail with an empty table name.
								if (line.toLowerCase().startsWith("a"))
								{
									Tabela = "Settings";
									tempret = ECN_InsertConfig(db, line);
								}
								else if (line.toLowerCase().startsWith("b"))
								{
									Tabela = "Customers";
									tempret = ECN_InsertClientes(db, line);
								}
								else if (line.toLowerCase().startsWith("c"))
								{
									Tabela = "Products";
									tempret = ECN_InsertProdutos(db, line);
								}
								else if (line.toLowerCase().startsWith("d"))
								{
									Tabela = "Wharehouse Counts";
									tempret = ECN_InsertArmazensExistencias(db, line);
								}
								else if (line.toLowerCase().startsWith("g"))
								{
									Tabela = "Customer Entries";
									tempret = ECN_InsertMovCliente(db, line);
								}
								else if (line.toLowerCase().startsWith("h"))
								{
									Tabela = "Product Entries";
									tempret = ECN_InsertMovProduto(db, line);
								}
								else if (line.toLowerCase().startsWith("i"))
								{
									Tabela = "Discounts";
									tempret = ECN_InsertTabDescontos(db, line);
								}
								else if (line.toLowerCase().startsWith("e"))
								{
									Tabela = "Bonuses";
									tempret = ECN_InsertTabBonus(db, line);
								}
								else if (line.toLowerCase().startsWith("f"))
								{
									Tabela = "Bonuses Steps";
									tempret = ECN_InsertTabBonusPatamares(db, line);
								}
								else if (line.toLowerCase().startsWith("j"))
								{
									Tabela = "Objectives";
									tempret = ECN_InsertTabObjectivos(db, line);
								}
								else if (line.toLowerCase().startsWith("l"))
								{
									Tabela = "Payment Mechanisms";
									tempret = ECN_InsertPagaComo(db, line);
								}
								else if (line.toLowerCase().startsWith("m"))
								{
									Tabela = "Customer Products";
									tempret = ECN_InsertClienteProdutos(db, line);
								}

								// The first insert that reports failure ends the import: the
								// transaction closes without being marked successful, which undoes
								// the deletes and every earlier insert.
								if (!tempret)
								{
									instream.close();
									db.Database().endTransaction();								
									db.close();
									return new retECN(retECN.retImportacaoFalhou, "Error while inserting records in table " + Tabela);
								}								
							}
						} while (line != null);

						// True here only when at least one recognised line was read, because any
						// failed insert has already returned.
						if (tempret)
						{
							try
							{
								ContentValues cv = new ContentValues();
								// Records when the import ran and the ECN file date set by
								// TestaImportaECN. The update has no WHERE clause, so it applies
								// to every Config row, which are the rows just inserted from 'a'
								// lines (none if the file had no such line).
								cv.put("UltimaImportacao", Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime());
								cv.put("UltimaImportacaoECN", Funcoes.getCalendarDate(mECNDataFile));
								db.Database().update("Config", cv, null, null);
								// Reached only when the update did not throw; otherwise
								// endTransaction below rolls back the whole load.
								db.Database().setTransactionSuccessful();
							}							
							catch (SQLiteException e)
							{
								e.printStackTrace();								
							}
							db.Database().endTransaction();								
							db.close();
							ret = new retECN(retECN.retOk, "Import Finished!");
						}
						else
						{
							// an empty file: the deletes are rolled back
							db.Database().endTransaction();
							db.close();
						}
						
					}
					instream.close();					
				}
				catch (Exception ex)
				{
					// Download, path, read and other unexpected exceptions all become a failed
					// result that carries the exception message.
					ex.printStackTrace();
					ret = new retECN(retECN.retImportacaoFalhou, ex.getMessage());
				}
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(retECN result)
		{
			super.onPostExecute(result);
			
			pgdialDialog.dismiss();
			
			// Only retOk counts as success; every other code shows Msg.
			if (result.retCode == retECN.retOk)
			{
				new Alert(ctx).ShowInfoAlert("Message:", "Finished!", "Ok");			
			}
			else
			{
				new Alert(ctx).ShowInfoAlert("Import failed:", result.Msg, "Ok");
			}
			
			
		}
		
		/**
		 * Empties all thirteen local tables, Movimentos included, even though no record type
		 * refills it. Returns false on the first SQLite error and leaves the rollback to the
		 * caller.
		 */
		private boolean EliminaTabelasLocais(DB_Empresa db)
		{
			boolean ret = false;
			try
			{
				db.Database().execSQL("Delete from Config");
				db.Database().execSQL("Delete from Movimentos");
				db.Database().execSQL("Delete from Clientes");
				db.Database().execSQL("Delete from Produtos");
				db.Database().execSQL("Delete from ArmazensExistencia");
				db.Database().execSQL("Delete from Bonus");
				db.Database().execSQL("Delete from BonusPatamares");
				db.Database().execSQL("Delete from MovCliente");
				db.Database().execSQL("Delete from MovProduto");
				db.Database().execSQL("Delete from TabDescontos");
				db.Database().execSQL("Delete from TabObjectivos");
				db.Database().execSQL("Delete from PagaComo");
				db.Database().execSQL("Delete from ClienteProdutos");
				ret = true;
			}
			catch (SQLiteException ex)
			{
				ex.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Maps an 'a' record to one Config row. Each field is read by start position and length,
		 * and each start is the previous start plus its length, e.g. Armazem at 1 for 3 chars,
		 * then TabDescontosMandaDataVazia at 4. The three decimal counts are stored as integers
		 * and the rest as text. Returns true once db.Insert returns without throwing.
		 */
		private boolean ECN_InsertConfig(DB_Empresa db, String linha)
		{			
			boolean ret = false;
			ContentValues cv =  new ContentValues();
			try
			{
				
				cv.put("Armazem", Funcoes.cSubString(linha, 1, 3, true));
				cv.put("TabDescontosMandaDataVazia", Funcoes.cSubString(linha, 4, 1, true));
				cv.put("TipoPreco", Funcoes.cSubString(linha, 5, 1, true));
				cv.put("Preco", Funcoes.cSubString(linha, 6, 1, true));
				cv.put("TipoDesconto", Funcoes.cSubString(linha, 7, 1, true));
				cv.put("Desconto1", Funcoes.cSubString(linha, 8, 1, true));
				cv.put("Desconto2", Funcoes.cSubString(linha, 9, 1, true));
				cv.put("Desconto3", Funcoes.cSubString(linha, 10, 1, true));
				cv.put("DecimaisPreco", Funcoes.ParseInt(Funcoes.cSubString(linha, 11, 1, true)));
				cv.put("DecimaisQuantidade", Funcoes.ParseInt(Funcoes.cSubString(linha, 12, 1, true)));
				cv.put("DecimaisGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 13, 1, true)));
				cv.put("VendedorNome", Funcoes.cSubString(linha, 14, 30, true));
				cv.put("Fornecedor_CodigoECN", Funcoes.cSubString(linha, 44, 4, true));
				cv.put("Fornecedor_Contribuinte", Funcoes.cSubString(linha, 48, 9, true));
				cv.put("NomeEmpresa", Funcoes.cSubString(linha, 57, 50, true));
				cv.put("AlteraPrecos", Funcoes.cSubString(linha, 107, 1, true));
				cv.put("AlteraDescontos", Funcoes.cSubString(linha, 108, 1, true));
				cv.put("TipoRec", Funcoes.cSubString(linha, 109, 3, true));
				cv.put("UltNumeroRec", Funcoes.cSubString(linha, 112, 8, true));
				cv.put("MovimentaClientesBloqueados", Funcoes.cSubString(linha, 120, 1, true));
				cv.put("EmpresaCab1", Funcoes.cSubString(linha, 121, 50, true));
				cv.put("EmpresaCab2", Funcoes.cSubString(linha, 171, 50, true));
				cv.put("EmpresaCab3", Funcoes.cSubString(linha, 221, 50, true));
				cv.put("EmpresaCab4", Funcoes.cSubString(linha, 271, 50, true));
				cv.put("EmpresaCab5", Funcoes.cSubString(linha, 321, 50, true));
				cv.put("EmpresaCab6", Funcoes.cSubString(linha, 371, 50, true));
				cv.put("EmpresaCab7", Funcoes.cSubString(linha, 421, 50, true));
				cv.put("TipoRec1", Funcoes.cSubString(linha, 471, 3, true));
				cv.put("UltNumeroRec1", Funcoes.cSubString(linha, 474, 8, true));
				cv.put("EliminaRecibos", Funcoes.cSubString(linha, 482, 1, true));
				cv.put("AlteraNumerosRecibos", Funcoes.cSubString(linha, 483, 1, true));
				db.Insert("Config", cv);
				ret = true;
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}


		/**
		 * Maps a 'b' record to a Clientes row. Amounts and discounts are parsed as doubles, and
		 * the decimal and rounding settings as ints. Fields are contiguous except for two ranges
		 * that are never read: 452 to 461 (after Saldo, 437 + 15) and 483 to 499 (after
		 * FormulaIVA).
		 */
		private boolean ECN_InsertClientes(DB_Empresa db, String linha)
		{
		    boolean ret = false;
		    ContentValues cv = new ContentValues();
		    try
		    {
	            cv.put("Codigo", Funcoes.cSubString(linha, 1, 10, true));
	            cv.put("Descricao", Funcoes.cSubString(linha, 11, 50, true));
	            cv.put("Deferencia", Funcoes.cSubString(linha, 61, 20, true));
	            cv.put("Morada", Funcoes.cSubString(linha, 81, 50, true));
	            cv.put("Localidade", Funcoes.cSubString(linha, 131, 50, true));
	            cv.put("CodigoPostal", Funcoes.cSubString(linha, 181, 41, true));
	            cv.put("Contribuinte", Funcoes.cSubString(linha, 222, 15, true));
	            cv.put("Situacao", Funcoes.cSubString(linha, 237, 1, true));
	            cv.put("Telefone", Funcoes.cSubString(linha, 238, 30, true));
	            cv.put("Telemovel", Funcoes.cSubString(linha, 268, 30, true));
	            cv.put("Fax", Funcoes.cSubString(linha, 298, 30, true));
	            cv.put("Email", Funcoes.cSubString(linha, 328, 75, true));
	            cv.put("Precario", Funcoes.cSubString(linha, 403, 1, true));
	            cv.put("LimiteCredito", Funcoes.ParseDouble(Funcoes.cSubString(linha, 404, 15, true)));
	            cv.put("Desconto1", Funcoes.ParseDouble(Funcoes.cSubString(linha, 419, 6, true)));
	            cv.put("Desconto2", Funcoes.ParseDouble(Funcoes.cSubString(linha, 425, 6, true)));
	            cv.put("Desconto3", Funcoes.ParseDouble(Funcoes.cSubString(linha, 431, 6, true)));
	            cv.put("Saldo", Funcoes.ParseDouble(Funcoes.cSubString(linha, 437, 15, true)));
	            cv.put("DecValor", Funcoes.ParseInt(Funcoes.cSubString(linha, 462, 1, true)));
	            cv.put("DecDesc", Funcoes.ParseInt(Funcoes.cSubString(linha, 463, 1, true)));
	            cv.put("DecIva", Funcoes.ParseInt(Funcoes.cSubString(linha, 464, 1, true)));
	            cv.put("DecMerLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 465, 1, true)));
	            cv.put("DecDescLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 466, 1, true)));
	            cv.put("DecIvaLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 467, 1, true)));
	            cv.put("DecMerGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 468, 1, true)));
	            cv.put("DecDescGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 469, 1, true)));
	            cv.put("DecIvaGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 470, 1, true)));
	            cv.put("DecTotalGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 471, 1, true)));
	            cv.put("ArreValor", Funcoes.ParseInt(Funcoes.cSubString(linha, 472, 1, true)));
	            cv.put("ArreDesc", Funcoes.ParseInt(Funcoes.cSubString(linha, 473, 1, true)));
	            cv.put("ArreIva", Funcoes.ParseInt(Funcoes.cSubString(linha, 474, 1, true)));
	            cv.put("ArreMerLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 475, 1, true)));
	            cv.put("ArreDescLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 476, 1, true)));
	            cv.put("ArreIvaLin", Funcoes.ParseInt(Funcoes.cSubString(linha, 477, 1, true)));
	            cv.put("ArreMerGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 478, 1, true)));
	            cv.put("ArreDescGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 479, 1, true)));
	            cv.put("ArreIvaGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 480, 1, true)));
	            cv.put("ArreTotalGeral", Funcoes.ParseInt(Funcoes.cSubString(linha, 481, 1, true)));
	            cv.put("FormulaIVA", Funcoes.ParseInt(Funcoes.cSubString(linha, 482, 1, true)));
	            cv.put("Grupo", Funcoes.cSubString(linha, 500, 35, true));
	            cv.put("Familia", Funcoes.cSubString(linha, 535, 35, true));
	            cv.put("Subfamilia", Funcoes.cSubString(linha, 570, 35, true));
	            db.Insert("Clientes", cv);
	            ret = true;
		    }
		    catch (SQLiteException e)
		    {
		        e.printStackTrace();
		    }
		    catch (Exception e)
		    {   
		        e.printStackTrace();
		    }
		    return ret;
		}
		
		/**
		 * Maps a 'c' record to a Produtos row and stores prices without VAT. When the VAT-included
		 * flag is "1", each of the seven prices is divided by 1 + rate/100 and rounded to
		 * Config_DecimaisPreco places, e.g. 123.00 at rate 23 becomes 123 / 1.23 = 100.00. With
		 * any other flag the prices are stored as read, unrounded.
		 */
		private boolean ECN_InsertProdutos(DB_Empresa db, String linha)
		{
			boolean ret = false;
			
			/*determina preços consoante iva incluído ou não (reverse)*/
			String incluido = Funcoes.cSubString(linha, 70, 1, true);
			double taxa = Funcoes.ParseDouble(Funcoes.cSubString(linha, 71, 6, true));						
			
			double preco1 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 77, 15, true));
			double preco2 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 92, 15, true));
            double preco3 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 107, 15, true));
            double preco4 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 122, 15, true));
            // Prices 5 to 7 sit after PrecoMedioCusto (216 + 15 = 231), not right after price 4.
            double preco5 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 231, 15, true));
            double preco6 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 246, 15, true));
            double preco7 = Funcoes.ParseDouble(Funcoes.cSubString(linha, 261, 15, true));
            
            if ("1".equals(incluido))
            {
            	preco1 = preco1 / (1 + (taxa / 100)); 
                preco2 = preco2 / (1 + (taxa / 100)); 
                preco3 = preco3 / (1 + (taxa / 100)); 
                preco4 = preco4 / (1 + (taxa / 100));
                preco5 = preco5 / (1 + (taxa / 100));
                preco6 = preco6 / (1 + (taxa / 100));
                preco7 = preco7 / (1 + (taxa / 100));

                /*arredondamento casas decimais do preço*/
                preco1 = Funcoes.Arredonda(preco1, MainMod.Config_DecimaisPreco);
                preco2 = Funcoes.Arredonda(preco2, MainMod.Config_DecimaisPreco);
                preco3 = Funcoes.Arredonda(preco3, MainMod.Config_DecimaisPreco);
                preco4 = Funcoes.Arredonda(preco4, MainMod.Config_DecimaisPreco);
                preco5 = Funcoes.Arredonda(preco5, MainMod.Config_DecimaisPreco);
                preco6 = Funcoes.Arredonda(preco6, MainMod.Config_DecimaisPreco);
                preco7 = Funcoes.Arredonda(preco7, MainMod.Config_DecimaisPreco);                
            }            
                
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Codigo", Funcoes.cSubString(linha, 1, 15, true));
                cv.put("Descricao", Funcoes.cSubString(linha, 16, 50, true));
                cv.put("Situacao", Funcoes.cSubString(linha, 66, 1, true));
                cv.put("Unidade", Funcoes.cSubString(linha, 67, 3, true));
                // The flag and rate are stored as read, so IvaIncluido can be "1" while the stored
                // prices are already net.
                cv.put("IvaIncluido", incluido);
                cv.put("TaxaIva", taxa);
                cv.put("PrecoVenda1", preco1);
                cv.put("PrecoVenda2", preco2);
                cv.put("PrecoVenda3", preco3);
                cv.put("PrecoVenda4", preco4);
                cv.put("PrecoVenda5", preco5);
                cv.put("PrecoVenda6", preco6);
                cv.put("PrecoVenda7", preco7);
                cv.put("Desconto1", Funcoes.ParseDouble(Funcoes.cSubString(linha, 137, 6, true)));
                cv.put("Desconto2", Funcoes.ParseDouble(Funcoes.cSubString(linha, 143, 6, true)));
                cv.put("Desconto3", Funcoes.ParseDouble(Funcoes.cSubString(linha, 149, 6, true)));
                cv.put("Lote", Funcoes.cSubString(linha, 155, 1, true));
                cv.put("Existencia", Funcoes.ParseDouble(Funcoes.cSubString(linha, 156, 15, true)));
                cv.put("QtyConverteEtiquetas", Funcoes.ParseDouble(Funcoes.cSubString(linha, 171, 15, true)));
                cv.put("UltPrecoCompra", Funcoes.ParseDouble(Funcoes.cSubString(linha, 186, 15, true)));
                cv.put("UltPrecoCusto", Funcoes.ParseDouble(Funcoes.cSubString(linha, 201, 15, true)));
                cv.put("PrecoMedioCusto", Funcoes.ParseDouble(Funcoes.cSubString(linha, 216, 15, true)));
                // Positions 291 and 292, between ValorImposto (276 + 15) and Grupo at 293, are not
                // read.
                cv.put("ValorImposto", Funcoes.ParseDouble(Funcoes.cSubString(linha, 276, 15, true)));
                cv.put("Grupo", Funcoes.cSubString(linha, 293, 35, true));
                cv.put("Familia", Funcoes.cSubString(linha, 328, 35, true));
                cv.put("Subfamilia", Funcoes.cSubString(linha, 363, 35, true));
                db.Insert("Produtos", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;
		}
	
		/**
		 * 'd' record: stock per product, warehouse and lot. Dates are kept as the 10-character
		 * text from the file.
		 */
		private boolean ECN_InsertArmazensExistencias(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Produto", Funcoes.cSubString(linha, 1, 15, true));
                cv.put("Armazem", Funcoes.cSubString(linha, 16, 3, true));
                cv.put("Lote", Funcoes.cSubString(linha, 19, 10, true));
                cv.put("DataFabrico", Funcoes.cSubString(linha, 29, 10, true));
                cv.put("DataValidade", Funcoes.cSubString(linha, 39, 10, true));
                cv.put("Existencia", Funcoes.ParseDouble(Funcoes.cSubString(linha, 49, 15, true)));
                cv.put("localizacao", Funcoes.cSubString(linha, 64, 5, true));
                
                db.Insert("ArmazensExistencia", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'g' record: one customer document with its total and open balance; Afecta is stored as
		 * its raw 2-character code.
		 */
		private boolean ECN_InsertMovCliente(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Cliente", Funcoes.cSubString(linha, 1, 10, true));
                cv.put("Data", Funcoes.cSubString(linha, 11, 10, true));
                cv.put("DataVenc", Funcoes.cSubString(linha, 21, 10, true));
                cv.put("Tipo", Funcoes.cSubString(linha, 31, 35, true));
                cv.put("Numero", Funcoes.cSubString(linha, 66, 8, true));
                cv.put("Afecta", Funcoes.cSubString(linha, 74, 2, true));
                cv.put("TotalDoc", Funcoes.ParseDouble(Funcoes.cSubString(linha, 76, 15, true)));
                cv.put("SaldoDoc", Funcoes.ParseDouble(Funcoes.cSubString(linha, 91, 15, true)));
                db.Insert("MovCliente", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'h' record: one product line of a customer document, with quantity, price and three
		 * discounts.
		 */
		private boolean ECN_InsertMovProduto(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Cliente", Funcoes.cSubString(linha, 1, 10, true));
                cv.put("Produto", Funcoes.cSubString(linha, 11, 15, true));
                cv.put("Data", Funcoes.cSubString(linha, 26, 10, true));
                cv.put("Tipo", Funcoes.cSubString(linha, 36, 35, true));
                cv.put("Numero", Funcoes.cSubString(linha, 71, 8, true));
                cv.put("AfectaStk", Funcoes.cSubString(linha, 79, 2, true));
                cv.put("AfectaCli", Funcoes.cSubString(linha, 81, 2, true));
                cv.put("Quantidade", Funcoes.ParseDouble(Funcoes.cSubString(linha, 83, 15, true)));
                cv.put("Preco", Funcoes.ParseDouble(Funcoes.cSubString(linha, 98, 15, true)));
                cv.put("Desconto1", Funcoes.ParseDouble(Funcoes.cSubString(linha, 113, 6, true)));
                cv.put("Desconto2", Funcoes.ParseDouble(Funcoes.cSubString(linha, 119, 6, true)));
                cv.put("Desconto3", Funcoes.ParseDouble(Funcoes.cSubString(linha, 125, 6, true)));

                db.Insert("MovProduto", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'i' record: a discount or price rule for a customer, product and warehouse over a date
		 * range; the one-character flags are stored as text.
		 */
		private boolean ECN_InsertTabDescontos(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Cliente", Funcoes.cSubString(linha, 1, 10, true));
                cv.put("Produto", Funcoes.cSubString(linha, 11, 15, true));
                cv.put("Armazem", Funcoes.cSubString(linha, 26, 3, true));
                cv.put("DataInicial", Funcoes.cSubString(linha, 29, 10, true));
                cv.put("DataFinal", Funcoes.cSubString(linha, 39, 10, true));
                cv.put("PrecoDesc", Funcoes.cSubString(linha, 49, 1, true));
                cv.put("PrecoDigit", Funcoes.ParseDouble(Funcoes.cSubString(linha, 50, 15, true)));
                cv.put("Desc1Digit", Funcoes.ParseDouble(Funcoes.cSubString(linha, 65, 6, true)));
                cv.put("Desc2Digit", Funcoes.ParseDouble(Funcoes.cSubString(linha, 71, 6, true)));
                cv.put("Desc3Digit", Funcoes.ParseDouble(Funcoes.cSubString(linha, 77, 6, true)));
                cv.put("DescCli", Funcoes.cSubString(linha, 83, 1, true));
                cv.put("DescPro", Funcoes.cSubString(linha, 84, 1, true));
                cv.put("PrecoPro", Funcoes.cSubString(linha, 85, 1, true));

                db.Insert("TabDescontos", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;
		}
		
		/**
		 * 'e' record: a bonus header with a 15-character Codigo, the same width the 'f' step
		 * records carry.
		 */
		private boolean ECN_InsertTabBonus(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Codigo", Funcoes.cSubString(linha, 1, 15, true));
                cv.put("Cliente", Funcoes.cSubString(linha, 16, 10, true));
                cv.put("Produto", Funcoes.cSubString(linha, 26, 15, true));
                cv.put("Armazem", Funcoes.cSubString(linha, 41, 3, true));
                cv.put("DataInicial", Funcoes.cSubString(linha, 44, 10, true));
                cv.put("DataFinal", Funcoes.cSubString(linha, 54, 10, true));
                cv.put("FormulaAcumulativa", Funcoes.cSubString(linha, 64, 1, true));
                cv.put("FormulaPatamar", Funcoes.cSubString(linha, 65, 1, true));

                db.Insert("Bonus", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'f' record: one step of a bonus, giving the bonus quantity for a minimum-to-maximum
		 * range.
		 */
		private boolean ECN_InsertTabBonusPatamares(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Codigo", Funcoes.cSubString(linha, 1, 15, true));
                cv.put("LimiteMinimo", Funcoes.ParseDouble(Funcoes.cSubString(linha, 16, 15, true)));
                cv.put("LimiteMaximo", Funcoes.ParseDouble(Funcoes.cSubString(linha, 31, 15, true)));
                cv.put("BonusQuantidade", Funcoes.ParseDouble(Funcoes.cSubString(linha, 46, 15, true)));
                
                db.Insert("BonusPatamares", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'j' record: a product quantity objective for a date range.
		 */
		private boolean ECN_InsertTabObjectivos(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("DataInicial", Funcoes.cSubString(linha, 1, 10, true));
                cv.put("DataFinal", Funcoes.cSubString(linha, 11, 10, true));
                cv.put("Produto", Funcoes.cSubString(linha, 21, 15, true));
                cv.put("Quantidade", Funcoes.ParseDouble(Funcoes.cSubString(linha, 36, 15, true)));
                
                db.Insert("TabObjectivos", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
		
		/**
		 * 'l' record: a one-character payment code and its description.
		 */
		private boolean ECN_InsertPagaComo(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("codigo", Funcoes.cSubString(linha, 1, 1, true));
                cv.put("descricao", Funcoes.cSubString(linha, 2, 25, true));
                
                db.Insert("PagaComo", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;
		}
		
		/**
		 * 'm' record: a customer and product code pair, 10 and 15 characters wide.
		 */
		private boolean ECN_InsertClienteProdutos(DB_Empresa db, String linha)
		{
            boolean ret = false;
            ContentValues cv = new ContentValues();
            try
            {
                cv.put("Cliente", Funcoes.cSubString(linha, 1, 10, true));
                cv.put("Produto", Funcoes.cSubString(linha, 11, 15, true));
                
                db.Insert("ClienteProdutos", cv);
                ret = true;
            }
            catch (SQLiteException e)
            {   
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return ret;		    
		}
	}
	
	/**
	 * Sends the ECN service a fixed-width update request record for transaction 5021, the same
	 * code TestaImportaECN checks before it allows an import.
	 */
	private class ProcessaPedidoActualizacaoPDA extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdialDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pgdialDialog = ProgressDialog.show(ctx, "Please stand by...", "Data update request is being processed.", true);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			ProcessaPedido();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			pgdialDialog.dismiss();
		}
		
		
		/**
		 * Builds the request file name and a single CRLF-terminated record, then uploads both
		 * through WS_PedidoActualizacaoPDA. Example: seller code 12 and supplier code 34 with file
		 * number 7 give E12R34T5021N7.ecn. Returns the service result, or 0 when building or
		 * sending throws.
		 */
		private int ProcessaPedido()
		{
			String filename = "E" + MainMod.CodEcnVendedor + "R" + MainMod.Config_Fornecedor_CodigoECN + "T5021N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
			StringBuilder strMsg = new StringBuilder();
			
            // Field order and widths define the record layout, so adding, removing or resizing a
            // field shifts every field after it. Only the seller, supplier, date, transaction
            // code, the two one-letter flags and the description carry values; the rest are blank
            // padding.
            strMsg.append(Funcoes.ZerarD(MainMod.CodEcnVendedor, 10, " ")); // eCN Vendedor
            strMsg.append(Funcoes.ZerarD(MainMod.Config_Fornecedor_CodigoECN, 10, " ")); // eCN Fornecedor
            strMsg.append(Funcoes.ZerarD(Funcoes.getCurrentDateAMD(), 10, " ")); // Data
            strMsg.append("5021"); // Transacção Actual
            strMsg.append(Funcoes.ZerarD("", 10, " "));
            strMsg.append(Funcoes.ZerarD("", 10, " ")); 
            strMsg.append(Funcoes.ZerarD("", 50, " "));
            strMsg.append(Funcoes.ZerarD("", 50, " "));
            strMsg.append(Funcoes.ZerarD("", 50, " "));
            strMsg.append(Funcoes.ZerarD("", 10, " "));
            strMsg.append(Funcoes.ZerarD("", 20, " "));
            strMsg.append(Funcoes.ZerarD("", 12, " "));
            strMsg.append(Funcoes.ZerarD("", 3, " "));
            strMsg.append(Funcoes.ZerarD("", 10, " ")); 
            strMsg.append(Funcoes.ZerarD("", 10, " "));
            strMsg.append(Funcoes.ZerarD("", 20, " "));
            strMsg.append(Funcoes.ZerarD("", 20, " "));
            strMsg.append(Funcoes.ZerarD("", 1, " "));
            strMsg.append(Funcoes.ZerarD("", 30, " "));
            strMsg.append(Funcoes.ZerarD("", 100, " "));
            strMsg.append(Funcoes.ZerarD("", 20, " "));
            strMsg.append(Funcoes.ZerarD("", 3, " "));
            strMsg.append(Funcoes.ZerarD("", 60, " ")); 
            strMsg.append(Funcoes.ZerarD("", 60, " ")); 
            strMsg.append(Funcoes.ZerarD("", 30, " "));
            strMsg.append(Funcoes.ZerarD("", 2, " "));
            strMsg.append(Funcoes.ZerarD("", 3, " "));
            strMsg.append(Funcoes.ZerarD("", 3, " "));
            strMsg.append(Funcoes.ZerarD("C", 1, " "));
            strMsg.append(Funcoes.ZerarD("N", 1, " "));
            strMsg.append(Funcoes.ZerarD("Pedido de Actualização  (PDA - Vend.)", 50, " "));
            strMsg.append(Funcoes.ZerarD("", 10, " "));
            strMsg.append(Funcoes.ZerarD("", 14, " "));
            strMsg.append("\r\n");
           
            int ret = 0; 
            try 
            { 
			// ASCII encoding yields one byte per character, so the byte layout of the record
			// matches its character layout.
			byte[] bmsg = EncodingUtils.getAsciiBytes(strMsg.toString());
            ret = mECN.WS_PedidoActualizacaoPDA(filename, bmsg, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor); 
            } catch (Exception ex) { 
            	ex.printStackTrace(); 
            } 
            return ret; 
		}
	}
	
	/**
	 * Decides whether an ECN import may go ahead. In the background it checks connectivity and the
	 * last transactions; on the UI thread it then compares the file date with the last import and
	 * starts GetDadosECN or offers to send an update request.
	 */
	private class TestaImportaECN extends AsyncTask<Void, Void, retECN>
	{
		ProgressDialog pgdialDialog;

		@Override
		protected void onPreExecute()
		{
			pgdialDialog = ProgressDialog.show(ctx, "ECN Import", "Establishing connections", true);
			super.onPreExecute();
		}

		@Override
		protected retECN doInBackground(Void... params)
		{
			retECN ret;
			
			// Order of checks: no connection means no import; a non-empty message for 5022 means
			// no import and shows that message; a pending 5021 request means no update yet; no
			// 5014 gives retPerguntaPedido, which offers a new request; otherwise retOk.
			if (mECN.WS_VerInternet() > 0)
			{
				String msgTransaccao;
				boolean temTransaccao;

				msgTransaccao = mECN.WS_TestaUltimaTransaccaoMSG(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, "5022");
		
				if (msgTransaccao.trim().length() > 0)
				{
					ret = new retECN(retECN.retNaoPodeImportar, msgTransaccao);
				}
				else
				{
					temTransaccao = mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, "5021");
	
					if (temTransaccao)
					{
						ret = new retECN(retECN.retNaoPodeImportar, "There are still no available updates");
					}
					else
					{
						temTransaccao = mECN.WS_TestaUltimaTransaccao(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, "5014");
	
						if (!temTransaccao)
						{
							ret = new retECN(retECN.retPerguntaPedido, "Can't update because there are no available updates.");
						}
						else
						{
							ret = new retECN(retECN.retOk, "");
						}
					}
				}
			}
			else
			{
				ret = new retECN(retECN.retNaoPodeImportar, "ECN is not accessible!");
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(retECN result)
		{
			super.onPostExecute(result);

			pgdialDialog.dismiss();
			
			// Every negative code is a failure. Only retPerguntaPedido leads to the request
			// question; the rest just show Msg.
			if (result.retCode<0)
			{
				if (result.retCode == retECN.retPerguntaPedido)
				{
					PerguntaProcessaPedido();
				}
				else
				{
					new Alert(ctx).ShowInfoAlert("Request processing not possible!", result.Msg, "Ok");
				}					
			} 
			else 
			{
				/*verifica pedido ao ecn*/
						
				GregorianCalendar datefile = mECN.WS_TabelasPDACheck(MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN);
		
				/*guarda data do ficheiro para mais tarde*/		
				mECNDataFile = datefile;
				
				/*erro*/
				if (datefile.get(Calendar.YEAR) == 1)
				{
					// A file date in year 1 is treated as an error reply, so no download is
					// attempted and the user is offered a new request. mECNDataFile has already
					// been overwritten at this point.
					PerguntaProcessaPedido();
				}
				else
				{
					// segundos stays 0 when no earlier import is recorded. Otherwise datediff0
					// gives the seconds between the last import time and the file date, and zero
					// or less means the file is not newer, e.g. when the file date equals the
					// stored one. The user must then confirm before it is loaded again.
					int segundos = 0;
					if (!lastDateImporta.equals(""))
					{
						segundos = Funcoes.datediff0("s", Funcoes.getDateFromDateTime(lastDateImporta, ""), datefile);
					}
					
					if (!lastDateImporta.equals("") && segundos<=0)
					{
						final Alert al = new Alert(ctx);
						al.setOnRetAlertListener(new Alert.RetAlertListener()
						{
							@Override
							public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems)
							{
								// Button1 leads to the update-request question; any other button
								// loads the file anyway.
								if (Button == Alert.Button1)
								{
									PerguntaProcessaPedido();
								}
								else
								{
									new GetDadosECN().execute();
								}
							}
						});
	
						al.Show2ButtonAlert("This file was already imported:", "Do you wish to proceed?", "No", "Yes");
					}
					else
					{
						new GetDadosECN().execute();
					}
				}
			}
		}

		/**
		 * Asks whether to send an update request. Only Button2 starts
		 * ProcessaPedidoActualizacaoPDA; any other answer does nothing.
		 */
		private void PerguntaProcessaPedido()
		{
			final Alert al2 = new Alert(ctx);
			al2.setOnRetAlertListener(new Alert.RetAlertListener()
			{
				@Override
				public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems)
				{
					if (Button == Alert.Button2)
					{
						new ProcessaPedidoActualizacaoPDA().execute();
					}
				}
			});
			al2.Show2ButtonAlert("Question:", "Do you acknowledge the data update request?", "No", "Yes");				
		}
	}

	/**
	 * Direct import. It asks the server service to write company data to the device, syncs the
	 * company name and the NV list between the company database and the configuration database,
	 * and then runs the optional inventory and image imports.
	 */
	private class WebServiceToDevice extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pgdial;
		/**
		 * Result of the last service call: empty means success, and a value starting with exp_ (in
		 * any case) is an error whose text follows the prefix. Each later call overwrites the
		 * earlier result, so the final message reflects the last call made.
		 */
		private String retWSToDevice = "";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pgdial = ProgressDialog.show(ctx, "Please stand by...", "Importing data from server!");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
        	retWSToDevice = AndroidImportService.WSWebServiceToDevice(getPackageName(), MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword);  
        	
        	// The follow-up steps run only when the main import did not return an exp_ error.
        	if (!retWSToDevice.toLowerCase().startsWith("exp_"))
        	{
        		/*PASSA VALOR COMANDO DA TABELA CONFIG PARA A NV*/
        		DB_Empresa dbe=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				// dbe stays open while dbc is used, because one branch below writes back into
				// Config.
				dbe.open();

				/*obter dados Empresa activa*/
				Cursor c = dbe.Database().rawQuery("Select * from Config where numregisto>0 ", null);
				// Only Config rows with numregisto > 0 are read, and only the first of them is
				// used.
				if (c!=null && c.getCount()>0)
				{
					c.moveToFirst();

					/*obter dados Empresa activa*/
					String NomeEmpresa =c.getString(c.getColumnIndex("NomeEmpresa"));
					String listaBloq=c.getString(c.getColumnIndex("Comando"));
					
					c.close();
					// A null Comando is treated as an empty list, which skips the NV update below.
					if(listaBloq==null){listaBloq="";}

					/*obter numregisto da empresa activa*/
					DB_Config dbc=new DB_Config(ctx,MainMod.DB_ConfigName);
					dbc.open();
					// The company name just imported is copied to the active company's row in
					// Configura.
					int numregactivo=dbc.GetNumRegistoEmpresaActiva();

					/*Updated nome da empresa activa*/
					ContentValues values = new ContentValues();
					values.put("NomeEmpresa", NomeEmpresa);
					dbc.Update("Configura", values, numregactivo);

					/*actualizar lista NV*/
					String dtdb="";
					// Comando is a semicolon-separated list whose first element serves as its
					// date, e.g. "B2;x;y" has the date "B2".
					String[] listaveio=listaBloq.split(";");
					String listanv="";

					Cursor cc=dbc.Database().rawQuery("Select * from nv", null);
					// Only the first NV row is read; with no row, dtdb stays empty.
					if (cc.moveToNext())
					{
						dtdb=cc.getString(cc.getColumnIndex("Date"));
						listanv=cc.getString(cc.getColumnIndex("lista"));
					}
					cc.close();

					if (!listaBloq.equals("")) 
					{
						// No stored date: the incoming list is inserted as the first NV row.
						if (dtdb.trim().length()==0)
						{//insert
							ContentValues cv = new ContentValues();
							cv.put("Date", listaveio[0]);
							cv.put("lista", listaBloq);
							dbc.Database().insert("NV", null, cv);
						}
						else
						{
							// Dates are compared as strings, so a later date only counts as
							// greater when its format sorts in time order. A greater incoming date
							// replaces every NV row. Otherwise the stored list is written back
							// into Config.Comando, so an older incoming list never replaces the
							// device's list.
							if (listaveio[0].compareTo(dtdb)>0)
							{//update
								ContentValues cv = new ContentValues();
								cv.put("Date", listaveio[0]);
								cv.put("lista", listaBloq);
								dbc.Database().update("NV", cv, null, null);
							}
							else
							{
								//actualizar a NV com o que está na base de dados
								ContentValues cv = new ContentValues();
								cv.put("Comando", listanv);
								dbe.Database().update("Config", cv, null, null);	
							}
						}
					}
					dbc.close();
				}
				dbe.close();

        		/*inventário*/
        		if (chkImportaInv.isChecked())
        		{
					// Tried only when its box is checked; an exp_ error here ends the task before
					// the image step.
					retWSToDevice = AndroidImportService.WSWebServiceToDeviceInv(getPackageName(), MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword);
					if (retWSToDevice.toLowerCase().startsWith("exp_"))
					{
						return null;
					}        			
        		}
        		
        		/*imagens*/
        		if (chkImportaImg.isChecked())
        		{
					// Runs when its box is checked, which onCreate forces when the image database
					// could not be queried.
					retWSToDevice = AndroidImportService.WSWebServiceToDeviceImg(getPackageName(), MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword);
					if (retWSToDevice.toLowerCase().startsWith("exp_"))
					{
						
					}        			
        		}        		
        	}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			try
			{
				pgdial.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// An empty result means every call made succeeded. Any other text is shown as an
			// error, e.g. "exp_Timeout" is shown as "Timeout".
			if (retWSToDevice.trim().length() == 0)
			{
				new Alert(ctx).ShowInfoAlert("Information!", "Import Completed", "Ok");
			}
			else
			{
				String msg = retWSToDevice;
				try
				{
					if (msg.toLowerCase().startsWith("exp_"))
					{
						msg = msg.substring(4);
					}
				}
				catch (Exception e)
				{
				}

				new Alert(ctx).ShowInfoAlert("Attention!", "An error has occurred while importing data from the server\r\n" + msg + "!", "Ok");
			}
		}
	}

	/**
	 * Loads UltimaImportacaoECN from Config into lastDateImporta; with several rows, the last row
	 * read wins. A missing value or any failure leaves an empty string, which TestaImportaECN
	 * treats as no earlier import.
	 */
	private void ReadConfig()
	{
		DB_Empresa dbe=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
			dbe.open();
			Cursor ce=dbe.Database().rawQuery("Select UltimaImportacaoECN from config", null);
			if (ce!=null)
			{
				while (ce.moveToNext())
				{
					lastDateImporta = ce.getString(ce.getColumnIndex("UltimaImportacaoECN"));
				}
				ce.close();
			}
			dbe.close();
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (lastDateImporta == null)
		{
			lastDateImporta = "";
		}
	}
	
	/**
	 * Probes the image database by querying ImagensProdutos and returns false when opening it or
	 * running the query throws, e.g. when the table does not exist. The cursor is closed unread
	 * because only the success of the query matters.
	 */
	private boolean CheckDBImagens()
	{
		boolean ret = true;
		try
		{
			DB_Empresa dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaNameImg);
			dbe.open();

			StringBuilder sql = new StringBuilder();
			
			/*não quer dizer que tenha imagens mas garante que as imagens não vão falhar*/
			sql.append("Select count(*) from ImagensProdutos ;");
			Cursor c = dbe.Database().rawQuery(sql.toString(), null);
						
			c.close();
			dbe.close();
		}
		catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Import is allowed only when TemMovimentos and TemPrecosConcorrencia both return zero. The
	 * first blocking reason found is shown, and the other check is then skipped.
	 */
	private boolean CheckCondicoesParaImportar()
	{
		boolean ret = true;
		if (TemMovimentos() > 0)
		{
			new Alert(ctx).ShowInfoAlert("Attention", "Data import is not possible because there is still unsent data!", "OK").show();
			ret = false;
		} 
        else if (TemPrecosConcorrencia(ctx) > 0) 
        {
            new Alert(ctx).ShowInfoAlert("Attention", "Data import is not possible because there are still competitors prices not sent!", "OK").show();
            ret = false;
        }
		
		return ret;
	}
	
	/**
	 * Counts competitor price rows not yet sent (EnviadoECN other than 'S'). Under SQL comparison
	 * rules a NULL EnviadoECN does not satisfy <> 'S', so such rows are not counted. Any failure
	 * returns 0, which lets the import proceed.
	 */
	private int TemPrecosConcorrencia(Context ctx)
    {
        int ret = 0;
        Cursor cur;

        try
        {
            DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            db.open();
            try
            {
                cur = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Concorrencia Where EnviadoECN<>'S'", null);
                if (cur.moveToFirst())
                {
                    ret = cur.getInt(cur.getColumnIndex("Contagem"));    
                }
                cur.close();
            }
            catch (Exception e)
            {
            }
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }
	
    /**
     * Counts receipts already sent (EnviadoSQL = 'S'); returns 0 on any failure.
     */
    public int TemRecibosEnviadosSQL(Context ctx)
	{
		int ret = 0;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		Cursor cur;

		try
		{
			db.open();
			cur = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Recibos Where EnviadoSQL='S'", null);
			if (cur.moveToFirst())
			{
				ret = cur.getInt(cur.getColumnIndex("Contagem"));
			}
			cur.close();
			db.close();
		}
		catch (Exception e)
		{

		}
		return ret;
	}

	/**
	 * Sum of unsent Movimentos (EnviadoECN not 'S') and unsent Recibos (EnviadoSQL not 'S'), e.g.
	 * 2 movements and 1 receipt give 3. If the second query fails, the first count is kept; if the
	 * first fails, the result is 0. NULL flags are not counted, because <> 'S' is not true for
	 * NULL.
	 */
	private int TemMovimentos()
	{
		int ret = 0;
		Cursor cur;

		try
		{
			DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			try
			{
				cur = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos Where EnviadoECN<>'S'", null);
				if (cur.moveToFirst())
				{
					ret = cur.getInt(cur.getColumnIndex("Contagem"));	
				}
				cur.close();
				
	            cur = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Recibos Where EnviadoSQL<>'S'", null);
	            if (cur.moveToFirst())
	            {
	                ret += cur.getInt(cur.getColumnIndex("Contagem"));    
	            }
	            cur.close();
			}
			catch (Exception e)
			{                                    
			}
			db.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Result passed between the ECN tasks. retOk is 0 and every failure code is negative, which
	 * TestaImportaECN.onPostExecute relies on when it tests retCode < 0.
	 */
	private class retECN
	{
		public static final int retOk = 0;
		public static final int retNaoPodeImportar = -1;
		public static final int retPerguntaPedido = -2;
		public static final int retImportacaoFalhou = -3;
		
		public int retCode=0;
		public String Msg="";
	
		public retECN(int iretCode, String iMsg)
		{
			retCode = iretCode;
			Msg = iMsg;
		}		
	}
}
