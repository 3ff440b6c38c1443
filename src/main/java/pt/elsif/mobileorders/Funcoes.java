/*
 * Static helpers shared across the app. They cover string padding and list conversion, date
 * formatting and parsing, date differences by interval code, number formatting and rounding, and
 * spelling an amount in English words with a currency unit. They also copy the app's database file
 * to and from external storage, download a URL to a file, and style screen views. The class holds
 * no state, and most methods stand alone. Chains are gData → GetCalendarFromDataAMD, DateDiff →
 * datediff0 → CheckIntervaloDatas, Zerar → isNulo, and Extenso and drint/drdouble →
 * ParseInt/ParseDouble. Many failures are swallowed, giving 0, null, an empty string or a Toast
 * instead of an exception.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Funcoes {

    /**
     * Builds Length NUL characters and replaces each one with Base, so Base is repeated Length
     * times. For example, ("ab", 3) gives "ababab" and Length 0 gives "". A negative Length throws
     * NegativeArraySizeException.
     */
    public static String getString(String Base, int Length){
	    return new String(new char[Length]).replace("\0", Base);
    }
    
    /**
     * Uses String.split, which drops trailing empty pieces but keeps inner ones. So "a;b;" gives
     * [a, b], "a;;b" gives [a, "", b], and "" gives one empty element. A null list throws.
     */
    public static ArrayList<String> Lista2ArrayList(String lista){
    	ArrayList<String> ret = new ArrayList<String>();
    	String[] al = lista.split(";");
    	for (String s : al) {
    		ret.add(s);
		}
    	return ret;
    }
    
    /**
     * Copies the list into an array of exactly its size and keeps its order.
     */
    public static String[] ArrayList2Array(ArrayList<String> lista)
    {
        int conta = lista.size();
        String[] Ret = new String[conta];
        for (int i = 0; i < lista.size(); i++)
        {
            Ret[i] = lista.get(i);
        }
        return Ret;
    }
    
	/**
	 * Uses the default time zone and a 24-hour clock, giving for example "14:05:09".
	 */
	public static String getCurrentTime(){
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date d = new GregorianCalendar().getTime();
        return df.format(d);
    }
	
	/**
	 * fmt is any SimpleDateFormat pattern, and an invalid pattern throws IllegalArgumentException.
	 */
	public static String getCurrentDate(String fmt){
        SimpleDateFormat df = new SimpleDateFormat(fmt);
        Date d = new GregorianCalendar().getTime();
        return df.format(d);
    }
	
	public static String getCurrentDateAMD(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new GregorianCalendar().getTime();
        return df.format(d);
    }
    public static String getCurrentDateDMA(){
    
    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
    Date d = new GregorianCalendar().getTime();
    return df.format(d);
    }

    
    
    
    /**
     * Turns a yyyy-MM-dd string into the device locale's short date. Null or blank input gives "".
     */
    public static String gData(String dataAMD) {
        if (dataAMD== null)
            dataAMD= "";
        String s;
        if (dataAMD.trim().equals("")) {
        	s = "";
        } else {
            // Formats a known probe date (day 31, month index 11 = December, year 1989) in the
            // locale's SHORT style, then turns the output back into a pattern by replacing the
            // known digits. For example, "31/12/89" becomes "dd/MM/yyyy". "1989" is replaced
            // before "89" so a four-digit year is not split, and a two-digit year also ends up as
            // yyyy.
            GregorianCalendar cformat = new GregorianCalendar (1989, 12-1, 31);
            DateFormat dformat = DateFormat.getDateInstance(DateFormat.SHORT);
            String format = dformat.format(cformat.getTime());
            format = format.replace("31", "dd");
            format = format.replace("12", "MM");
            format = format.replace("1989", "yyyy");
            format = format.replace("89", "yyyy");
            // Input shorter than 10 characters makes GetCalendarFromDataAMD return null, and the
            // getTime call below then throws NullPointerException.
            GregorianCalendar cData = GetCalendarFromDataAMD(dataAMD);
            SimpleDateFormat df = new SimpleDateFormat(format);
            s = df.format(cData.getTime()); 
        }
        return s;
    }
    
    
    /**
     * Returns a date as a string by a GregorianCalendar
     */
    public static String getCalendarDate (GregorianCalendar Cal) 
    {   return getCalendarDate(Cal, "");	        
    }
    
    /**
     * Returns a date as a string by a GregorianCalendar
     */
    public static String getCalendarDate (GregorianCalendar Cal, String Format) 
    {   String s;
        // A blank Format falls back to "yyyy-MM-dd HH:mm:ss". A null Format throws.
        if (Format.trim().length() == 0) 
        {   s = "yyyy-MM-dd HH:mm:ss";
        } else {
            s = Format;
        }
        SimpleDateFormat df = new SimpleDateFormat(s);
        Date d = Cal.getTime();
        return df.format(d);
    }
    
	 /**
	  * Formats value with grouping separators and a fixed number of decimals. For example, 1234.5
	  * with 2 decimals in an English locale gives "1,234.50".
	  */
	 public static String FDNum(double value, int decimais){
			DecimalFormatSymbols fs = new DecimalFormatSymbols (Locale.getDefault());
		    String thousep=  String.valueOf(fs.getGroupingSeparator());
	        // The "%,.Nf" format takes its grouping and decimal symbols from the default locale,
	        // which is the locale whose separator was read above, so that separator is the one
	        // that can appear in ret.
	        String ret = String.format("%,." + decimais + "f", value);
	        if (!(thousep.trim().equals(" "))) {
	        	// Non-breaking space as grouping separator becomes a plain space
	        	if (thousep.codePointAt(0)==160) {
	        		ret = ret.replace(thousep, " ");
	        	}
	        }
	    	return ret;
	    }

	    /**
	     * Two-argument form that always uses mode 1, HALF_EVEN.
	     */
	    public static double Arredonda(double unrounded, int precision){ 
	    	return Arredonda(unrounded, precision, 1);
	    }

	    /**
	     * Rounds 0-x where x is provided
	     * 
	     * @param roundingMode - EVEN 1, DOWN 2, UP 3
	     */
	    public static double Arredonda(double unrounded, int precision, int roundingMode){ 
	    	// Maps the mode code to a RoundingMode. Any code other than 1, 2 or 3 returns the
	    	// input unrounded.
	    	RoundingMode round = null;
	    	
	    	if (roundingMode == 1)
	    	{
	    		round = RoundingMode.HALF_EVEN;
	    	}	    	
	    	else if (roundingMode == 2)
	    	{
	    		round = RoundingMode.HALF_DOWN;
	    	}  
	    	else if (roundingMode == 3)
	    	{
	    		round = RoundingMode.HALF_UP;
	    	}  
	    	else
	    	{
	    		return unrounded;
	    	}
	       
	    	// BigDecimal.valueOf works from the double's shortest decimal string, so 2.675 is
	    	// rounded as exactly 2.675. At precision 2, HALF_EVEN gives 2.68, HALF_DOWN gives 2.67
	    	// and HALF_UP gives 2.68. A negative precision rounds to tens or hundreds, so (1234,
	    	// -2) gives 1200.0.
	    	BigDecimal bd = BigDecimal.valueOf(unrounded); 
	        BigDecimal rounded = bd.setScale(precision, round); 
	        return rounded.doubleValue(); 
	    }

		public static int BoolToInt(boolean value){
			int ret = 0;
			if (value){
				ret = 1;
			}
			return ret;
		}
		
		/**
		 * Only exactly 1 maps to true, so 2 or -1 give false.
		 */
		public static boolean IntToBool(int value){
			 boolean ret = false;
			 if (value ==1){
				 ret = true;
			 }
			 return ret;
		}
		
		/**
		 * Copies databases/dbName from the app's data folder into a backup folder. Every error is
		 * shown as a Toast and nothing is thrown. If the source file does not exist, nothing
		 * happens.
		 */
		public static void CopiaDBToSDCard(Context ctx, String dbName, String sd_path, Boolean use_externalstoragedir)
		{ 
				try 
				{ 
					// java.io.File collapses the doubled leading slash, so this resolves to the
					// usual /data/data/<package>/databases path.
					File f1 = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName); 
				if (f1.exists()) 
				{ 
					String basepath = "";
					// With the flag false, basepath stays empty, so the destination is built from
					// sd_path and dbName alone. A null Boolean throws on unboxing.
					if (use_externalstoragedir){
						// the app's own folder on external storage: other apps can't read the copies
						basepath = ctx.getExternalFilesDir(null).getAbsolutePath();
					}
					// Shows the base folder before sd_path is appended to it.
					Toast.makeText(ctx,basepath, Toast.LENGTH_LONG).show();
						
					
					// The mkdirs result is not checked. If the folder can't be made, opening the
					// output stream below throws FileNotFoundException, which reaches the Toast
					// handler.
					if (!sd_path.equals("")){
						basepath = basepath + "/" + sd_path;
						File dir = new File(basepath);
				        if (!dir.exists()){
				        	dir.mkdirs();
				        }
					}
					
					
					String DestFile = basepath + "/"  + dbName;
					
					
					// The check ignores case, so "orders.DB" keeps its name while "orders" becomes
					// "orders.db".
					if (!DestFile.toLowerCase().endsWith(".db")){
						DestFile = DestFile + ".db";
					}
					
				        File f2 = new File(DestFile);
				        // createNewFile returns false when the file already exists. The
				        // FileOutputStream below then truncates it, so an earlier backup with the
				        // same name is overwritten.
				        f2.createNewFile(); 
				        //copy the file from phone to sdcard 
				        InputStream in = new FileInputStream(f1); 
					OutputStream out = new FileOutputStream(f2); 
					byte[] buf = new byte[1024]; 
					int len; 
					// Copies in 1 KB chunks until read returns -1 at end of file.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					} 
					in.close(); 
					out.close();
				} 
				} 
				catch (FileNotFoundException e) { 
				Toast.makeText(ctx, dbName + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
				
				
				} catch (IOException e) { 
				Toast.makeText(ctx, dbName + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
				} 
		}
		
		
		/**
		 * Restores a backup over the live database file, the reverse of CopiaDBToSDCard. Unlike
		 * that method, no ".db" is appended here, so the same dbName finds its own backup only
		 * when it already ends in ".db".
		 */
		public static void CopiaDBFromSDCard(Context ctx, String dbName, String sd_path, Boolean use_externalstoragedir)
		{ 
				try 
				{ 
					String DestFile = "";
					// An empty sd_path reads from the base folder itself, with no extra separator.
					if (sd_path.length() > 0)
					{
						DestFile = sd_path + "/";
					}
					
					String path = "";
					// With the flag false, the source path is relative to the process working
					// directory, built from sd_path and dbName.
					if (use_externalstoragedir){
						path = ctx.getExternalFilesDir(null).getAbsolutePath() + "/";
					}
					
				        File f1 = new File(path + DestFile + dbName);
				        //copy the file from sdcard to phone; a missing backup stops here, before the live database is replaced
				        InputStream in = new FileInputStream(f1);
				// Once the backup has been opened, the live file is deleted and recreated empty
				// before copying. A read error part way leaves it partly written.
				File f2 = new File("/data/data/" +     ctx.getPackageName() + "/databases/" + dbName); 
				
				if (f2.exists()) 
				{ 
				f2.delete(); 
				} 
				f2.createNewFile(); 
				// Copies only if the empty target file was actually created.
				if (f2.exists())
				{
				        
					OutputStream out = new FileOutputStream(f2); 
					byte[] buf = new byte[1024]; 
					int len; 
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					} 
					in.close(); 
					out.close();
				}
				} 
				catch (FileNotFoundException e) { 
				Toast.makeText(ctx, dbName + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
				    Toast.makeText(ctx, dbName + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
				} 
		}
		
		/**
		 * Trims the input and returns 0 for anything Integer.parseInt rejects, such as "", "3.5"
		 * or "12a", so 0 also stands for unparsable input. A sign such as "+5" or "-5" is
		 * accepted. A null value throws before the try.
		 */
		public static int ParseInt(String value){
			String s = value.trim();
			int i = 0;
			try
			{
				i = Integer.parseInt(s);	
			}
			catch (Exception ex){				
			}
			return i;
		}
		
		/**
		 * Trims the input and returns 0 on failure. Double.parseDouble needs a dot as decimal
		 * point, so "1,5" gives 0, while "1e3" gives 1000.0.
		 */
		public static double ParseDouble(String value){
				String s = value.trim();
				double d = 0;
				try
				{
					d = Double.parseDouble(s);	
				}
				catch (Exception ex){				
				}
				return d;
			}
	
		/**
		 * Spells a money amount in English words with singular and plural unit names chosen by
		 * Cambio. An empty Cambio returns "". Any other unrecognised Cambio spells the number with
		 * no unit words. The sign is handled by working on the absolute value and prefixing "Minus
		 * ".
		 */
		public static String Extenso(double valor, String Cambio, String Sexo) {
			  boolean neg = false;
		      if(valor < 0.0){
		    	  neg = true;
		      }
		      double abs = Math.abs(valor);
		      
			        String retorna = "";
			        String[] Uni = new String[10];
			        String[] DEZ = new String[9];
			        String[] CEN = new String[9];
			        String[] DEZ1 = new String[10];
			        StringBuilder MENSA = new StringBuilder();
			        String Var = "";
			        String strZeroEscudos = "";
			        String strCentavo = "";
			        String strCentavos = "";
			        String strEscudo = "";
			        String strEscudos = "";

			        if (Cambio.equals("DOLARES")) {
			            strCentavo = " Cent";
			            strCentavos = " Cents";
			            strEscudo = " Dollar";
			            strEscudos = " Dollars";
			                strZeroEscudos = " Zero " + strZeroEscudos;
			        }
			        if (Cambio.equals("EUROS")) {
			            strCentavo = " Cent";
			            strCentavos = " Cents";
			            strEscudo = " Euro";
			            strEscudos = " Euros";
			                strZeroEscudos = " Zero " + strZeroEscudos;
			        }
			        if (Cambio.equals("ESCUDOS")) {
			            strCentavo = " Cent";
			            strCentavos = " Cents";
			            strEscudo = " Escudo";
			            strEscudos = " Escudos";
			                strZeroEscudos = " Zero " + strZeroEscudos;
			        }
			        if (!Cambio.equals("")) {
			                Uni[0] = "One";
			                Uni[1] = "Two";
			                Uni[2] = "Three";
			                Uni[3] = "Four";
			                Uni[4] = "Five";
			                Uni[5] = "Six";
			                Uni[6] = "Seven";
			                Uni[7] = "Eight";
			                Uni[8] = "Nine";
			                Uni[9] = "Zero";

			            DEZ[0] = "Ten";
			            DEZ[1] = "Twenty";
			            DEZ[2] = "Thirty";
			            DEZ[3] = "Fourty";
			            DEZ[4] = "Fifty";
			            DEZ[5] = "Sixty";
			            DEZ[6] = "Seventy";
			            DEZ[7] = "Eighty";
			            DEZ[8] = "Ninety";
			                CEN[0] = "One Hundred";
			                CEN[1] = "Two Hundred";
			                CEN[2] = "Three Hundred";
			                CEN[3] = "Four Hundred";
			                CEN[4] = "Five Hundred";
			                CEN[5] = "Six Hundred";
			                CEN[6] = "Seven Hundred";
			                CEN[7] = "Eight Hundred";
			                CEN[8] = "Nine Hundred";
			            DEZ1[0] = "Eleven";
			            DEZ1[1] = "Twelve";
			            DEZ1[2] = "Thirteen";
			            DEZ1[3] = "Fourteen";
			            DEZ1[4] = "Fifteen";
			            DEZ1[5] = "Sisteen";
			            DEZ1[6] = "Seventeen";
			            DEZ1[7] = "Eighteen";
			            DEZ1[8] = "Nineteen";
			            DEZ1[9] = "Ten";
			            // toPlainString keeps large values out of exponent notation, so every
			            // later step sees plain digits.
			            String bbb = BigDecimal.valueOf(abs).toPlainString().trim();
			            bbb = bbb.replace(",", ".");

			            // Normalise to exactly two decimal places
			            int ali = bbb.indexOf(".");
			            // Forces exactly two decimals: "5.0" becomes "5.00" and "12.345" is
			            // truncated, not rounded, to "12.34".
			            if (ali < 0) {
			                bbb = bbb + ".00";
			            }
			            int ondeestaponto = bbb.indexOf(".");
			            int tantos = bbb.length() - ondeestaponto - 1;
			            if (tantos == 1) {
			                bbb = bbb + "0";
			            }
			            if (tantos > 2) {
			                bbb = bbb.substring(0, bbb.indexOf(".") + 3);
			            }
			            // Right-align the number in a 12 character field
			            int Comp = bbb.length();
			            int n;
			            for (n = 0; n < 12 - Comp; n++) {
			                Var = Var + " ";
			            }
			            Var = Var + bbb;
			            // When EX is set, the joiner word after the current digit is suppressed: "
			            // Millions ", " Thousand ", the cents unit or " and ". It is reset after
			            // every digit.
			            int EX = 0;
			            for (n = 0; n <= 11; n++) {
			                if ((!(Var.substring(n, n + 1).equals(" "))) && (!(Var.substring(n, n + 1).equals(".")))) {
			                    if ((n != 0) && (n != 3) && (n != 6)) {
			                        // Units positions: 2 (millions), 5 (thousands), 8 (units) and
			                        // 11 (cents units).
			                        if ((n == 2) || (n == 5) || (n == 8) || (n == 11)) {
			                            if (Var.substring(n, n + 1).equals("1")) {
			                                // A lone 1 in the millions position, with blanks
			                                // before it, becomes "One Million " and sets EX so the
			                                // plural " Millions " is skipped.
			                                if (n == 2) {
			                                    if (Var.substring(0, 2).equals("  ")) {
			                                        MENSA.append("One Million ");
			                                        EX = 1;
			                                    } else {
			                                        MENSA.append(Uni[ParseInt(Var.substring(n, n + 1)) - 1]);
			                                    }
			                                } else if (n == 5) {
			                                    // The thousands group read as a lone 1 or as "001"
			                                    // becomes "One Thousand ", with EX set for the same
			                                    // reason.
			                                    if (Var.substring(0, 5).equals("     ") || (Var.substring(3, 6).equals("001"))) {
			                                        MENSA.append("One Thousand ");
			                                        EX = 1;
			                                    } else {
			                                        MENSA.append(Uni[ParseInt(Var.substring(n, n + 1)) - 1]);
			                                    }
			                                } else {
			                                    MENSA.append(Uni[ParseInt(Var.substring(n, n + 1)) - 1]);
			                                }
			                            } else if (!Var.substring(n, n + 1).equals("0")) {
			                                MENSA.append(Uni[ParseInt(Var.substring(n, n + 1)) - 1]);
			                            } else {
			                                // A zero cents-units digit suppresses the cents word
			                                // only when both cents digits are zero.
			                                if (n == 11) {
			                                    if (Var.substring(10, 12).equals("00")) {
			                                        EX = 1;
			                                    }
			                                }
			                            }
			                        } else if ((n == 1) || (n == 4) || (n == 7) || (n == 10)) {
			                            // A tens digit of 1 reads the next digit too and gives
			                            // "Ten" or a teen from DEZ1. It then advances n so that
			                            // digit is not spoken again, and the joiner below uses the
			                            // units position. For example, 15000 gives "Fifteen
			                            // Thousand ".
			                            if (Var.substring(n, n + 1).equals("1")) {
			                                if (Var.substring(n + 1, n + 2).equals("0")) {
			                                    MENSA.append(DEZ[ParseInt(Var.substring(n, n + 1)) - 1]);
			                                } else {
			                                    MENSA.append(DEZ1[ParseInt(Var.substring(n + 1, n + 2)) - 1]);
			                                }
			                                n = n + 1;
			                            } else if (!Var.substring(n, n + 1).equals("0")) {
			                                MENSA.append(DEZ[ParseInt(Var.substring(n, n + 1)) - 1]);
			                                // A round ten such as "Twenty" with a zero units digit
			                                // sets EX, so no " and " follows it.
			                                if ((Var.substring(n + 1, n + 2).equals("0"))) {
			                                    EX = 1;
			                                }
			                            } else {
			                               EX = 1;
			                            }
			                        }

			                    } else {

			                        // Hundreds positions (0, 3, 6): a 1 followed by "00" gives a
			                        // bare "Hundred", otherwise CEN gives "One Hundred" to "Nine
			                        // Hundred".
			                        if (Var.substring(n, n + 1).equals("1")) {
			                            if (Var.substring(n + 1, n + 3).equals("00")) {
			                                if (n == 6) {
			                                    if (!Var.substring(0, 6).equals("      ")) {
			                                        MENSA.append(" Hundred");
			                                        EX = 1;
			                                    } else {
			                                        MENSA.append("Hundred");
			                                        EX = 1;
			                                    }
			                                } else {
			                                    MENSA.append("Hundred");
			                                    EX = 1;
			                                }
			                            } else {
			                                MENSA.append(CEN[ParseInt(Var.substring(n, n + 1)) - 1]);
			                            }
			                        } else if (!Var.substring(n, n + 1).equals("0")) {
			                            MENSA.append(CEN[ParseInt(Var.substring(n, n + 1)) - 1]);
			                            if (Var.substring(n + 1, n + 3).equals("00")) {
			                                EX = 1;
			                            }
			                        } else {
			                            EX = 1;
			                        }
			                    }
			                    if (EX == 0) {
			                        if (n == 2) {
			                            MENSA.append(" Millions ");
			                        } else if (n == 5) {
			                            // When the thousands and units groups are all zeros, "Of"
			                            // is appended instead of " Thousand ".
			                            if (Var.substring(3, 9).equals("000000")) {
			                                MENSA.append("Of");
			                            } else if (!Var.substring(3, 6).equals("000")) {
			                                MENSA.append(" Thousand ");
			                            }
			                        } else if (n == 11) {
			                            if (Var.substring(10, 12).equals("01")) {
			                                MENSA.append(strCentavo);
			                            } else {
			                                MENSA.append(strCentavos);
			                            }
			                        } else {
			                            // After tens and hundreds digits, " and " is appended. The
			                            // units digit at 8 gets nothing, because the currency word
			                            // follows at the point.
			                            if (n != 8) {
			                                MENSA.append(" and ");
			                            }
			                        }
			                    }
			                    EX = 0;

			                }
			                // At the point, the unit word is singular when the integer part is 1,
			                // plural when it is above 1, and the zero word when the whole amount
			                // is 0. Then " and " links to the cents only when cents are non-zero
			                // and the amount exceeds 1. Trace for 21.50 in EUROS: "Twenty and One
			                // Euros and Fifty Cents". For 0.50, no unit word is appended and the
			                // result is "Fifty Cents".
			                if (Var.substring(n, n + 1).equals(".")){
			                  if(ParseInt(Var.substring(0,n))==1)
			                  {MENSA.append(strEscudo);}
			                  else if (ParseDouble(Var.substring(0,n))>1)
			                  {MENSA.append(strEscudos);}
			                  else if (ParseDouble(Var)==0)
			                  {MENSA.append(strZeroEscudos);}
			                   if(!(Var.substring(10,12).equals("00")))
			                   {
			                    if (ParseDouble(Var)>1)
			                    {
			                       MENSA.append( " and ");
			                    }
			                   }
			            }
			        }
			        retorna = MENSA.toString();
			        if(neg){
			        	retorna = "Minus " + retorna;
			        }
			        
			    }
		      return retorna;
		}

		/**
		 * Reads the year, month and day at fixed positions 0-4, 5-7 and 8-10, without checking the
		 * separators. Input shorter than 10 characters returns null. Non-digit fields become 0
		 * through ParseInt, and the lenient calendar rolls out-of-range months or days into
		 * neighbouring ones.
		 */
		public static GregorianCalendar GetCalendarFromDataAMD(String dtAMD) {
	        GregorianCalendar ret = null;
	            //dataAMD : yyyy-MM-dd
	          
	        try{
		        int y = ParseInt(dtAMD.substring(0, 4));
		        int m = ParseInt(dtAMD.substring(5, 7));
		        int d = ParseInt(dtAMD.substring(8, 10));
		        ret = new GregorianCalendar (y, m - 1, d);
	        } catch (Exception ex) {
	        }
	        return ret;
	        
	    }
	      
	   /**
	    * Start and end are validated with the yyyy-MM-dd formatter. Failure on the start returns
	    * Integer.MIN_VALUE and failure on the end returns Integer.MAX_VALUE, so callers can tell
	    * which one failed.
	    */
	   public static int DateDiff (String interval, String dateIni, String dateFim){
	        //dateAMD : yyyy-MM-dd
		   	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        int y;
	        int m;
	        int d;
	        GregorianCalendar dteIni;
	        
	        try
	        {
	        	df.parse(dateIni);
		        y = ParseInt(dateIni.substring(0, 4));
			    m = ParseInt(dateIni.substring(5, 7));
			    d = ParseInt(dateIni.substring(8, 10));
			    // Precisa de menos 1 no Jan que é '0'
			    dteIni = new GregorianCalendar(y, m - 1, d, 0, 0, 0);			    
	        } catch (ParseException ex) {
	            return Integer.MIN_VALUE;
	        }
	        GregorianCalendar dteFim;
	        try
	        {
	        	df.parse(dateFim);
		        y = ParseInt(dateFim.substring(0, 4));
			    m = ParseInt(dateFim.substring(5, 7));
			    d = ParseInt(dateFim.substring(8, 10));
			    // The end is placed at 23:59:59 and the start at midnight, so the end day counts
			    // in full. In "d" the same day gives 0 and consecutive days give 1 (172799 s /
			    // 86400).
			    dteFim = new GregorianCalendar(y, m - 1, d, 23, 59, 59);			    
	        } catch (ParseException ex) {
	            return Integer.MAX_VALUE;
	        }
	        return datediff0(interval, dteIni, dteFim);
	    }
	   
	   /**
	    * Returns the span from dteIni to dteFim in the unit named by interval. Time-based codes
	    * divide elapsed milliseconds, and "yyyy", "m", "ww" and "q" count calendar fields.
	    */
	   public static int datediff0(String interval, GregorianCalendar dteIni, GregorianCalendar dteFim){
	        
	        long tot;
	        tot = (dteFim.getTimeInMillis() - dteIni.getTimeInMillis());

	        if (interval.equals(""))
	        {
	        	// An empty interval returns raw milliseconds. The int cast wraps for spans above
	        	// Integer.MAX_VALUE ms, about 24.8 days.
	        	return (int)tot;
	        }
	        tot = tot / 1000; // em segundos

	        if (interval.equals("s"))
	        {
	        	return (int)tot;
	        }
	        // "s" is compared before trimming and the other codes after. "n" is minutes, "h" hours
	        // and "d" days, and integer division truncates toward zero.
	        String s = interval.trim();
		        if (s.equals("n"))
		        {
		        		tot = tot / 60;
		        }            
		        else if (s.equals("h"))
		        {
		            tot = tot / 60 / 60;
		        }
		        else if (s.equals("d"))
		        {
		            tot = tot / 60 / 60 / 24;
		        }
		        else
		        {
			            // Calendar-field codes are counted with the earlier date first, then the
			            // sign is restored. An unknown code gives 0 from CheckIntervaloDatas.
			            boolean neg = false;
			            GregorianCalendar tempdi;
			            GregorianCalendar tempdf;
			            if (tot >= 0)
			            {
			                tempdi = dteIni;
			                tempdf = dteFim;
			            }
			            else
			            {
			                neg = true;
			                tempdi = dteFim;
			                tempdf = dteIni;
			            }
			            tot = CheckIntervaloDatas(tempdi, tempdf, s);
			            if (neg)
			            {
			                tot = tot * -1;
			            }
		        }

		        return (int)tot;
	    }

	    /**
	     * Expects dteIni not after dteFim. "yyyy" compares only the YEAR fields, so the last day
	     * of one year to the first day of the next counts as 1.
	     */
	    private static long CheckIntervaloDatas(GregorianCalendar dteIni, GregorianCalendar dteFim, String Intervalo)
	    {
	        long ret = 0;

	        if (Intervalo.equals("yyyy"))
	        {
	            ret = (dteFim.get(Calendar.YEAR) - dteIni.get(Calendar.YEAR));
	        }
	        else if (Intervalo.equals("m"))
	        {
	            if (dteIni.get(Calendar.YEAR) == dteFim.get(Calendar.YEAR))
	            {
	                ret = (dteFim.get(Calendar.MONTH) - dteIni.get(Calendar.MONTH));
	            }
	            else
	            {
	                // Across years: months left in the first year (12 minus its month index) plus
	                // the last year's month index plus 12 per whole year between. November to
	                // February of the next year gives 2 + 1 + 0 = 3.
	                int atedezembro = 12 - dteIni.get(Calendar.MONTH);
	                int desdejaneiro = dteFim.get(Calendar.MONTH);
	                // Ate dezembro do primeiro ano
	                // Desde Janeiro ate ao mes do ultimo ano
	                int anosmeio = (dteFim.get(Calendar.YEAR) - 1) - dteIni.get(Calendar.YEAR);    // Anos que estão no meio (Inteiros)
	                if (anosmeio <= 0)
	                {
	                    anosmeio = 0;
	                }
	                ret = (atedezembro + desdejaneiro + (anosmeio * 12));
	            }
	        }
	        else if (Intervalo.equals("ww"))
	        {
	            if (dteIni.get(Calendar.YEAR) == dteFim.get(Calendar.YEAR))
	            {
	                ret = (dteFim.get(Calendar.WEEK_OF_YEAR) - dteIni.get(Calendar.WEEK_OF_YEAR));
	            }
	            else
	            {
	                // Same scheme in WEEK_OF_YEAR units with 52 weeks per year. Week numbering
	                // follows the default locale's calendar rules.
	                int atedezembro = 52 - dteIni.get(Calendar.WEEK_OF_YEAR);
	                int desdejaneiro = dteFim.get(Calendar.WEEK_OF_YEAR);
	                // Ate dezembro do primeiro ano
	                // Desde Janeiro ate ao mes do ultimo ano
	                int anosmeio = (dteFim.get(Calendar.YEAR) - 1) - dteIni.get(Calendar.YEAR);    // Anos que estão no meio (Inteiros)
	                if (anosmeio <= 0)
	                {
	                    anosmeio = 0;
	                }
	                ret = (atedezembro + desdejaneiro + (anosmeio * 52));
	            }
	        }
	        else if (Intervalo.equals("q"))
	        {
	            // 3 meses por trimestre
	            if (dteIni.get(Calendar.YEAR) == dteFim.get(Calendar.YEAR))
	            {
	                ret = (dteFim.get(Calendar.MONTH) - dteIni.get(Calendar.MONTH));
	            }
	            else
	            {                    
	                int atedezembro = 12 - dteIni.get(Calendar.MONTH);
	                int desdejaneiro = dteFim.get(Calendar.MONTH);
	                // Ate dezembro do primeiro ano
	                // Desde Janeiro ate ao mes do ultimo ano
	                int anosmeio = (dteFim.get(Calendar.YEAR) - 1) - dteIni.get(Calendar.YEAR);    // Anos que estão no meio (Inteiros)
	                if (anosmeio <= 0)
	                {
	                    anosmeio = 0;
	                }
	                ret = (atedezembro + desdejaneiro + (anosmeio * 12));                    
	            }
	            // Quarters are the month count divided by 3 and truncated, so 5 months gives 1.
	            ret = ret / 3;
	        }
	        return ret;
	    }

		/**
		 * Left-pads with "0". For example, ("7", 3) gives "007".
		 */
		public static String Zerar(String value, int NumZeros){
			return Zerar(value, NumZeros, "0");
		}
		
		public static String Zerar (String value, int NumZeros, String chr)
		{
			String s =  Funcoes.isNulo(value,"").toString();
			// A null value is treated as "". A value longer than NumZeros makes the array size
			// negative and throws NegativeArraySizeException. A multi-character chr is repeated
			// whole, so the result can exceed NumZeros.
			String fill = new String(new char[NumZeros - s.length()]).replace("\0", chr);
			fill = fill + s;
			return fill;
		}
		
		/**
		 * Right-pad version of Zerar. For example, ("ab", 4, " ") gives "ab  ".
		 */
		public static String ZerarD (String value, int NumZeros, String chr)
		{
			String s =  Funcoes.isNulo(value,"").toString();
			String fill = new String(new char[NumZeros - s.length()]).replace("\0", chr);
			
			fill = s + fill;
			return fill;
		}
		
		/**
		 * A null value throws inside the try, so it prints a stack trace and returns 0, as does
		 * unparsable text.
		 */
		public static double drdouble(Object value){
			double ret = 0;
			try{
				ret = ParseDouble(value.toString());	
			} catch (Exception e){
				e.printStackTrace();
			}		
			return ret;
		}
		
		public static int drint(Object value){
			int ret = 0;
			try{
				ret = ParseInt(value.toString());	
			} catch (Exception e){
				e.printStackTrace();
			}		
			return ret;
		}
		
		// ISNULO
		public static Object isNulo(Object value, Object def)
	    {
	        Object ret = value;
	        if (value == null)	        
	        	ret = def;
	        
	        return ret;
	    }

		//getKSoapStringResult
		public static String getKSoapStringResult(String Result) 
		{
			String ret = Result;
			// Any result starting with "anytype{}", in any letter case, becomes an empty string. A
			// null Result throws.
			if (ret.toLowerCase().startsWith("anytype{}")){
				ret = "";
			}			
			return ret;
		}	
		
		//CRIANUMEROFICHEIROECN		
		public static String CriaNumeroFicheiroECN()
		{
			// Builds a 12-digit yyMMddHHmmss stamp from the current time. substring(2) drops the
			// century, and each field comes from a separate clock read.
			return Zerar(getCurrentDate("yyyy"), 4, "0").substring(2) + Zerar(getCurrentDate("MM"), 2, "0") + Zerar(getCurrentDate("dd"), 2, "0") + Zerar(getCurrentDate("HH"), 2, "0") + Zerar(getCurrentDate("mm"), 2, "0") + Zerar(getCurrentDate("ss"), 2, "0");
		}
		
		
		public static GregorianCalendar getDateFromXMLDateTime(String datetime) {
	        // Every "T" becomes a space. SimpleDateFormat.parse(String) ignores text after the
	        // pattern, so a trailing zone or fraction is dropped.
	        return getDateFromDateTime(datetime.replace("T", " "), "yyyy-MM-dd HH:mm:ss");
	    }

		/**
		 * A blank format falls back to "yyyy-MM-dd HH:mm:ss". A parse failure or an invalid
		 * pattern prints a stack trace and returns null.
		 */
		public static GregorianCalendar getDateFromDateTime(String datetime, String format) {
			
	        GregorianCalendar ret = null;
	        String s;
	        if (format.equals("")) {
	            s = "yyyy-MM-dd HH:mm:ss";
	        } else {
	            s = format;
	        }
	        try {
				SimpleDateFormat dateForm = new SimpleDateFormat(s);
	            dateForm.parse(datetime);
	            // After a successful parse, the formatter's own Calendar holds the parsed fields,
	            // so it is returned instead of a new calendar built from the Date.
	            ret = (GregorianCalendar) dateForm.getCalendar();
	                   
			} catch (ParseException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
	      return ret;        
	    }
		
		//DOWNLOADFILEFROMHTTP
	    public static void DownloadFile(Context ctx, String fileName, String Address, String OutputFile) throws Exception 
        { 
	        String s = "";
	        // With a blank OutputFile, the file goes into the app cache folder under fileName.
	        if (OutputFile.trim().length()==0) 
	        {
	             s = ctx.getCacheDir() + "/" + fileName;
	        }
	        else{
	             s = OutputFile;
	        }
	        try 
	        {
	        	URL url = new URL(Address);
	        	URLConnection conexion = url.openConnection();
	            conexion.connect();
	     
	            // Used only to size the read buffer. url.openStream below opens a separate
	            // connection for the data.
	            int lenghtOfFile = conexion.getContentLength();
	            
	            // download the file
	            InputStream input = new BufferedInputStream(url.openStream());
	            
	            // Output stream
	            OutputStream output = new FileOutputStream(s);
	     
	            // Content length may be unknown (-1) or zero
	            byte data[] = new byte[lenghtOfFile > 0 ? lenghtOfFile : 1024];
	            int count;
	            while ((count = input.read(data)) != -1) {
	                //escreve ficheiro
	                output.write(data, 0 , count);
	            }	            
	            output.flush();
	            output.close();
	            input.close();
	        } 
	        catch (Exception ex)
	        {
	        	// Rethrows, so callers see every network or file error.
	        	throw ex;
	        }
        }
	    
	    /**
	     * Returns the Length characters from Start. Out-of-range bounds or a null input print a
	     * stack trace and yield "", which is then optionally trimmed.
	     */
	    public static String cSubString(String input, int Start, int Length, boolean Trim)
	    {
	        String ret = "";
	        int i = Start + Length;
	        try
	        {
	            ret = input.substring(Start, i);
	        }
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        if (Trim)
	        {
	            ret = ret.trim();
	        }
	        return ret;
	    }
	    
	    public static DisplayMetrics GetDisplayMetrics(Activity base){
	    	DisplayMetrics metrics = new DisplayMetrics();
			base.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return metrics;
	    }
	    
	    /**
	     * True if either dimension exceeds 1000 pixels, so the result does not depend on
	     * orientation.
	     */
	    public static boolean IsBigDisplay(Activity base){
	    	boolean ret = false;
	    	DisplayMetrics metrics = GetDisplayMetrics(base);
			if (metrics.widthPixels > 1000){
				ret = true;		
			}
			if (metrics.heightPixels > 1000){
				ret = true;		
			}
			return ret;
	    }
	    
	    /**
	     * Integer division gives how many buttons of butWidth fit across the screen. For example,
	     * 1080 / 200 gives 5. A zero butWidth throws ArithmeticException.
	     */
	    public static int getTotBotoesPorCol(Activity base, int butWidth){
	    	DisplayMetrics met = GetDisplayMetrics(base);
	    	int ret = met.widthPixels / butWidth;
	    	
	    	if ((butWidth * ret) > met.widthPixels){
	    		ret = ret - 1;
	    	}
	    	return ret;
	    }
	    
	    public static String ReplacePelicula(String in){
	    	// Every apostrophe becomes a backtick, so "it's" becomes "it`s".
	    	return in.replace("'", "`");
	    }
	    
	    /**
	     * Gives a header TextView a light grey background and black text. A missing id (null view)
	     * or a view that is not a TextView throws inside the try, which prints the stack trace and
	     * leaves the screen unchanged.
	     */
	    public static void SetCorCab(Activity base, int ControlId){
	        try
	        {
	        	TextView cab = (TextView)base.findViewById(ControlId);
	        	cab.setBackgroundColor(Color.LTGRAY);
	        	cab.setTextColor(Color.BLACK);
	        }
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	    }	    
}
