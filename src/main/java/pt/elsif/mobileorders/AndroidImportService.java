/*
 * Calls SOAP operations of a .NET-style web service through ksoap2 to pull data onto the device.
 * Three methods request a whole database for the seller, receive it Base64-encoded and write the
 * decoded bytes over a file in the app's databases folder. One fetches a single product image and
 * inserts or updates it in the images database, and one asks how many clients have receipts to
 * process. Each call builds its request from named properties, turns off HTTP keep-alive and waits
 * up to ten minutes. On failure it stores the exception message in the shared static lastErrorMsg,
 * and the string-returning methods mark errors with an exp_ prefix.
 */
package pt.elsif.mobileorders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/************************************************************************************************************************
 * Classe utilizada para interligação com o Servidor Web para importaçao de dados da base de dados ECN do PC para este dispositivo
 *
 */
public class AndroidImportService {
	
	/**
	 * Holds the message of the last failure from any method here. Each method clears it on entry,
	 * so read it right after the call that failed and before another call starts, since all
	 * callers share it.
	 */
	public static String lastErrorMsg = "";

	/** Método que recebe uma BD Local preenchida a partir dos dados do servidor local SQL. 
	 * Os dados solicitados são filtrados com base no vendedor que os pediu.  */
	static String WSWebServiceToDevice(String PackageName, String ServerAddress, String Vendedor, String cecnVend,
			   		   				String s, String db, String u, String p) {
		// Returns an empty string after the database file is written. Otherwise it returns the
		// server's own reply when that starts with exp_ in any case, "exp_" plus the exception
		// message when the call or decoding fails, or a bare "exp_" when the file cannot be
		// written.
		lastErrorMsg = "";
		String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/SQLToDevice";
		// result stays empty unless the outer catch fills it, so an empty return means success.
		String result = "";
		String OPERATION_NAME = "SQLToDevice";
		String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		String SOAP_ADDRESS = ServerAddress;
		
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo pi=new PropertyInfo();
		pi.setName("pp");
		pi.setValue("PP_PLACEHOLDER");
		request.addProperty(pi);
	
        PropertyInfo pi1=new PropertyInfo();
		pi1.setName("Vendedor");
		pi1.setValue(Vendedor);
		request.addProperty(pi1);

        PropertyInfo pi2=new PropertyInfo();
		pi2.setName("cecnVend");
		pi2.setValue(cecnVend);
		request.addProperty(pi2);

		PropertyInfo pi3=new PropertyInfo();
		pi3.setName("s");
		pi3.setValue(s);
		request.addProperty(pi3);

		PropertyInfo pi4=new PropertyInfo();
		pi4.setName("db");
		pi4.setValue(db);
		request.addProperty(pi4);

		PropertyInfo pi5=new PropertyInfo();
		pi5.setName("u");
		pi5.setValue(u);
		request.addProperty(pi5);

		PropertyInfo pi6=new PropertyInfo();
		pi6.setName("p");
		pi6.setValue(p);
		request.addProperty(pi6);

        // This sets a process-wide system property, so keep-alive stays off for every later HTTP
        // connection in the app, not only this one.
        System.setProperty("http.keepAlive", "false");
        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialise the request in the form .NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
       
        // The second argument is the timeout in milliseconds, and 600000 ms is ten minutes.
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
       
        try {
            httpTransport.call(SOAP_ACTION, envelope);

        	// Ler o XML e converter para Base64 para recolher um FileStream
            String rawresponse = envelope.getResponse().toString();

            // houve um erro
            if (rawresponse.toLowerCase().startsWith("exp_")) {
            	return rawresponse;
            }

        	// The reply is the whole database file encoded in Base64, and decoding yields the raw
        	// file bytes.
        	byte[] ab = org.kobjects.base64.Base64.decode(rawresponse);
            
        	// Guardar BD
            try {
				// Writes over any existing file named MainMod.DB_EmpresaName in the databases
				// folder of the package given by PackageName.
				File file = new File("//data/data/" + PackageName+ "/databases/"+MainMod.DB_EmpresaName);
				FileOutputStream fo  = new FileOutputStream(file);
				fo.write(ab);
				fo.close();
			} catch (Exception ex) {
				lastErrorMsg = ex.getMessage();
				// A write failure returns a bare exp_ without the message, so the detail is only
				// in lastErrorMsg.
				return "exp_";
			}
        } catch (Exception exception) {           
        	lastErrorMsg = exception.getMessage();          
          	result = "exp_" + exception.getMessage();
        }
		return (result);
	}
	
	/** @return  a contagem de clientes com recibos a processar e -2 em caso de erro */
	public static int WSTemRecibosPorProcessar (String ServerAddress, String SQLServer, String SQLLogin, String SQLPassword, String SQLDBName,
												String Vendedor, String cecnVend, String codecnForn )  {
		// Returns the server's reply parsed as an int. Any failure, including a reply that is not
		// a number or a null response, gives -2 and sets lastErrorMsg.
		int ret = 0;
		lastErrorMsg = "";
		String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/TemRecibosPorProcessar";
		String OPERATION_NAME = "TemRecibosPorProcessar";
		String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		String SOAP_ADDRESS = ServerAddress;
		
		try {
		    SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		    PropertyInfo pi=new PropertyInfo();
			// Unlike the database downloads, this call names its connection properties SQLServer,
			// SQLLogin, SQLPwd and SQLDBName, and sends the seller codes as vendedor and
			// codecn_vend.
			pi.setName("SQLServer");
			pi.setValue(SQLServer);
			request.addProperty(pi);
			
		    PropertyInfo pi1=new PropertyInfo();
			pi1.setName("SQLLogin");
			pi1.setValue(SQLLogin);
			request.addProperty(pi1);
		
		    PropertyInfo pi2=new PropertyInfo();
			pi2.setName("SQLPwd");
			pi2.setValue(SQLPassword);
			request.addProperty(pi2);
			
		    PropertyInfo pi3=new PropertyInfo();
			pi3.setName("SQLDBName");
			pi3.setValue(SQLDBName);
			request.addProperty(pi3);
			
		    PropertyInfo pi4=new PropertyInfo();
			pi4.setName("vendedor");
			pi4.setValue(Vendedor);
			request.addProperty(pi4);
			
		    PropertyInfo pi5=new PropertyInfo();
			pi5.setName("codecn_vend");
			pi5.setValue(cecnVend);
			request.addProperty(pi5);
			
		    PropertyInfo pi6=new PropertyInfo();
			pi6.setName("codecn_forn");
			pi6.setValue(codecnForn);
			request.addProperty(pi6);
			
		    System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
		    HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
		    //Make the call
	        httpTransport.call(SOAP_ACTION, envelope);
	        Object response = envelope.getResponse();
	        // Integer.valueOf accepts only a plain decimal number, so "3" gives 3, while "3 " or
	        // "" throws and ends in -2.
	        ret = Integer.valueOf(response.toString());
		} catch (Exception ex) {
			lastErrorMsg = ex.getMessage();
			ret = -2;
		}
		return ret;
	}
	
	
	/** Método que recebe uma BD Local preenchida a partir dos dados do servidor local SQL. 
	 * Os dados solicitados são filtrados com base no vendedor que os pediu.  */
	static String WSWebServiceToDeviceInv(String PackageName, String ServerAddress, String Vendedor, String cecnVend,
	   		   				String s, String db, String u, String p) {
		// Same flow and return values as WSWebServiceToDevice, but this calls SQLToDeviceInv and
		// writes the file named MainMod.DB_EmpresaNameInv.
		lastErrorMsg = "";
		String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/SQLToDeviceInv";
		String result = "";
		String OPERATION_NAME = "SQLToDeviceInv";
		String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		String SOAP_ADDRESS = ServerAddress;
		
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pi=new PropertyInfo();
		pi.setName("pp");
		pi.setValue("PP_PLACEHOLDER");
		request.addProperty(pi);
	
		PropertyInfo pi1=new PropertyInfo();
		pi1.setName("Vendedor");
		pi1.setValue(Vendedor);
		request.addProperty(pi1);
		
		PropertyInfo pi2=new PropertyInfo();
		pi2.setName("cecnVend");
		pi2.setValue(cecnVend);
		request.addProperty(pi2);
		
		PropertyInfo pi3=new PropertyInfo();
		pi3.setName("s");
		pi3.setValue(s);
		request.addProperty(pi3);
		
		PropertyInfo pi4=new PropertyInfo();
		pi4.setName("db");
		pi4.setValue(db);
		request.addProperty(pi4);
		
		PropertyInfo pi5=new PropertyInfo();
		pi5.setName("u");
		pi5.setValue(u);
		request.addProperty(pi5);
		
		PropertyInfo pi6=new PropertyInfo();
		pi6.setName("p");
		pi6.setValue(p);
		request.addProperty(pi6);
		
		System.setProperty("http.keepAlive", "false");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
		try {
		    httpTransport.call(SOAP_ACTION, envelope);
		
		    // Ler o XML e converter para Base64 para recolher um FileStream
		    String rawresponse = envelope.getResponse().toString();
		
		    // houve um erro
		    if (rawresponse.toLowerCase().startsWith("exp_")) {
		        return rawresponse;
		    }
		
		    byte[] ab = org.kobjects.base64.Base64.decode(rawresponse);
		    
		    // Guardar BD
		    try {
		        File file = new File("//data/data/" + PackageName+ "/databases/"+MainMod.DB_EmpresaNameInv);
		        FileOutputStream fo  = new FileOutputStream(file);
		        fo.write(ab);
		        fo.close();
		    } catch (Exception ex) {
		        lastErrorMsg = ex.getMessage();
		        return "exp_";
		    }
		} catch (Exception exception) {          
		    lastErrorMsg = exception.getMessage();          
		    result = "exp_" + exception.getMessage();
		}
		return (result);
	}
	
	
	/** Método que recebe uma BD Local preenchida a partir dos dados do servidor local SQL. 
	 * Os dados solicitados são filtrados com base no vendedor que os pediu.  */
	static String WSWebServiceToDeviceImg(String PackageName, String ServerAddress, String Vendedor, String cecnVend,
	   		   				String s, String db, String u, String p) {
		// Same flow and return values as WSWebServiceToDevice, but this calls SQLToDeviceImg and
		// writes the whole images database to MainMod.DB_EmpresaNameImg.
		lastErrorMsg = "";
		String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/SQLToDeviceImg";
		String result = "";
		String OPERATION_NAME = "SQLToDeviceImg";
		String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		String SOAP_ADDRESS = ServerAddress;
		
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pi=new PropertyInfo();
		pi.setName("pp");
		pi.setValue("PP_PLACEHOLDER");
		request.addProperty(pi);
	
		PropertyInfo pi1=new PropertyInfo();
		pi1.setName("Vendedor");
		pi1.setValue(Vendedor);
		request.addProperty(pi1);
		
		PropertyInfo pi2=new PropertyInfo();
		pi2.setName("cecnVend");
		pi2.setValue(cecnVend);
		request.addProperty(pi2);
		
		PropertyInfo pi3=new PropertyInfo();
		pi3.setName("s");
		pi3.setValue(s);
		request.addProperty(pi3);
		
		PropertyInfo pi4=new PropertyInfo();
		pi4.setName("db");
		pi4.setValue(db);
		request.addProperty(pi4);
		
		PropertyInfo pi5=new PropertyInfo();
		pi5.setName("u");
		pi5.setValue(u);
		request.addProperty(pi5);
		
		PropertyInfo pi6=new PropertyInfo();
		pi6.setName("p");
		pi6.setValue(p);
		request.addProperty(pi6);
		
		System.setProperty("http.keepAlive", "false");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
		try {
		    httpTransport.call(SOAP_ACTION, envelope);
		
		    // Ler o XML e converter para Base64 para recolher um FileStream
		    String rawresponse = envelope.getResponse().toString();
		
		    // houve um erro
		    if (rawresponse.toLowerCase().startsWith("exp_")) {
		    	return rawresponse;
		    }
		
		    byte[] ab = org.kobjects.base64.Base64.decode(rawresponse);
		    
		    // Guardar BD
		    try {
		        File file = new File("//data/data/" + PackageName+ "/databases/"+MainMod.DB_EmpresaNameImg);
		        FileOutputStream fo  = new FileOutputStream(file);
		        fo.write(ab);
		        fo.close();
		    } catch (Exception ex) {
		        lastErrorMsg = ex.getMessage();
		        return "exp_";
		    }
		} catch (Exception exception) {          
		    lastErrorMsg = exception.getMessage();          
		    result = "exp_" + exception.getMessage();
		}
		return (result);
	}
	
	
	/** Método que descarrega imagem de um produto de um WS */
	static String WSWebServiceToDevice1Img(Context ctx, String PackageName, String Produto, String ServerAddress, String Vendedor, String cecnVend,
	   		   				String s, String db, String u, String p) {
		// Fetches one product's image and stores it in the images database instead of writing a
		// file, and the request sends produto in place of the seller codes. Returns an empty
		// string on success and follows the same exp_ conventions as the database downloads.
		lastErrorMsg = "";
		String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/SQLToDevice1Img";
		String result = "";
		String OPERATION_NAME = "SQLToDevice1Img";
		String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
		String SOAP_ADDRESS = ServerAddress;
		
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pi=new PropertyInfo();
		pi.setName("pp");
		pi.setValue("PP_PLACEHOLDER");
		request.addProperty(pi);
	
		PropertyInfo pi1=new PropertyInfo();
		pi1.setName("produto");
		pi1.setValue(Produto);
		request.addProperty(pi1);

		
		PropertyInfo pi3=new PropertyInfo();
		pi3.setName("s");
		pi3.setValue(s);
		request.addProperty(pi3);
		
		PropertyInfo pi4=new PropertyInfo();
		pi4.setName("db");
		pi4.setValue(db);
		request.addProperty(pi4);
		
		PropertyInfo pi5=new PropertyInfo();
		pi5.setName("u");
		pi5.setValue(u);
		request.addProperty(pi5);
		
		PropertyInfo pi6=new PropertyInfo();
		pi6.setName("p");
		pi6.setValue(p);
		request.addProperty(pi6);
		
		System.setProperty("http.keepAlive", "false");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
		try {
		    httpTransport.call(SOAP_ACTION, envelope);
		
		    // Ler o XML e converter para Base64 para recolher um FileStream
		    String rawresponse = envelope.getResponse().toString();
		
		    // houve um erro
		    if (rawresponse.toLowerCase().startsWith("exp_")) {			    	
		    	return rawresponse;
		    }
		
		    byte[] ab = org.kobjects.base64.Base64.decode(rawresponse);
		    
		    // Guardar imagem na BD
		    try {
		    	
		        // The decoded bitmap is not kept; the raw bytes received are what get stored.
		        BitmapFactory.decodeByteArray(ab, 0, ab.length);

			    // Opens the images database file that WSWebServiceToDeviceImg writes, and the
			    // ImagensProdutos table must exist in it.
			    DB_Empresa dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaNameImg);
			    dbe.open();

			    int conta = 0;
	    		String[] pars = {Produto};
	    		// The row count for the code decides the branch. With one or more rows, every
	    		// matching row gets the new image; with none, a row with Codigo and Imagem is
	    		// inserted.
	    		Cursor c = dbe.Database().rawQuery("Select * from ImagensProdutos where codigo=? " , pars);
	    		if ((c != null) && (c.getCount() > 0)) {
	    			conta = c.getCount();
	    		}
	    		c.close();
	    		if (conta > 0) {	    		
	    			ContentValues cv = new ContentValues();
	    			cv.put("Imagem", ab);
	    			dbe.Database().update("ImagensProdutos", cv, "Codigo=?", pars);
	    		} else {
	    			ContentValues cv = new ContentValues();
	    			cv.put("Codigo", Produto);
	    			cv.put("Imagem", ab);
	    			dbe.Insert("ImagensProdutos", cv);
	    		}
			    dbe.close();
		        
		    } catch (Exception ex) {
		        lastErrorMsg = ex.getMessage();
		        // Errors while storing the image are reported as a bare exp_, with the detail in
		        // lastErrorMsg.
		        return "exp_";
		    }
		} catch (Exception exception) {          
		    lastErrorMsg = exception.getMessage();          
		    // Errors from the call or from Base64 decoding reach this outer handler and return
		    // exp_ followed by the message.
		    result = "exp_" + exception.getMessage();
		}
		return (result);
	}
	
}
