/*
 * Asks a SOAP web service whether this device is registered, and reports the answer to a listener.
 * The call runs on an AsyncTask behind a non-cancellable progress dialog. Verifica starts the
 * task, and doInBackground sends CheckReg with the licence credentials and the device ID from
 * MainMod. onPostExecute then runs on the UI thread, dismisses the dialog and calls the listener.
 * Set the listener before calling Verifica, because with no listener the result is dropped.
 */
package pt.elsif.mobileorders;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg
{
	private onVerifiedListener onVerified = null;
    ProgressDialog dialog;
    private Context m_ctx;
    /**
     * Refers to the same object as VerificaDeviceReg.this, and the task reaches the listener
     * through it.
     */
    VerificaDeviceReg thisInstance;
	
	public VerificaDeviceReg(Context ctx)
	{
        this.m_ctx = ctx;
        thisInstance = this;
	}	
	
	public void setOnVerifiedListener(onVerifiedListener listener)
	{
		this.onVerified = listener;
	}

    public interface onVerifiedListener
	{
		public void onVerified(boolean isVerified,String message);
	}
	
	/**
	 * Each call starts a new task and sends a new request. AsyncTask requires execute to be called
	 * from the UI thread.
	 */
	public void Verifica()
	{
			new AT_VerificaDeviceReg().execute();
	}
	
	private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String>
	{
		AT_VerificaDeviceReg()
		{
		}
		
		ProgressDialog dialog = new ProgressDialog(m_ctx);	
		
		@Override
		protected String doInBackground(Void... urls) 
		{
			String ret = VerificaDevReg();
			return ret;
		}

		@Override
		protected void onPreExecute() 
		{				
		    dialog = ProgressDialog.show(VerificaDeviceReg.this.m_ctx,
		            "Aguarde por Favor!", "Verificando Registo ", true);	    
		   super.onPreExecute();
		}
		
        @Override
        protected void onPostExecute(String result)
        {
        	dialog.dismiss();

			if (thisInstance.onVerified != null)
			{
				// Only a trimmed reply of exactly "1" counts as verified. Any other reply,
				// including the "exp_" error text, gives false, and the text goes through
				// MainMod.FiltraMsgExcep as the message.
				boolean ok = result.equals("1");
                thisInstance.onVerified.onVerified(ok,MainMod.FiltraMsgExcep(result));
			}
            super.onPostExecute(result);
        }


        private String VerificaDevReg()
		{

            String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/CheckReg";
            String OPERATION_NAME = "CheckReg";
            String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
            String SOAP_ADDRESS = MainMod.ServerAddress;
            
	        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
	        
	        PropertyInfo pi = new PropertyInfo();
            pi.setName("s");
            pi.setValue(MainMod.WS_LicSQL);
            request.addProperty(pi);
	        
	        PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("u");
            pi1.setValue(MainMod.WS_LicLogin);
            request.addProperty(pi1);
            
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("p");
            pi2.setValue(MainMod.WS_LicPwd);
            request.addProperty(pi2);
            
            PropertyInfo pi3 = new PropertyInfo();
            pi3.setName("did");
            pi3.setValue(MainMod.getDeviceID(m_ctx));
            request.addProperty(pi3);
            
            PropertyInfo pi4 = new PropertyInfo();
            pi4.setName("aid");
            pi4.setValue("APP_ID_PLACEHOLDER");
            request.addProperty(pi4);	        
		       
	        // This is a process-wide system property, so it also turns off keep-alive for other
	        // HTTP connections in the app.
	        System.setProperty("http.keepAlive", "false");
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);		    
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
		    envelope.implicitTypes = true;
		    HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 60000);

			String ret;

		    try 
		    {   
		    	// Registers base64 marshalling so that byte arrays can be serialised in the
		    	// envelope.
		    	MarshalBase64 marchal = new MarshalBase64();
		    	marchal.register(envelope);
		        httpTransport.debug = true;
		        
		        httpTransport.call(SOAP_ACTION, envelope);
		        
		        String response = envelope.getResponse().toString();
		        		        
		        ret = response.trim();
		        
		        try
				{
		        	// A failed disconnect is only logged, and the reply already read is still
		        	// returned.
		        	httpTransport.getConnection().disconnect();
				} 
		        catch (IOException e)
				{
					e.printStackTrace();	
				}   
		    } 
		    catch (ConnectException exception)
			{
		    	// A failure becomes "exp_" plus the exception message, for example "exp_null" when
		    	// there is no message, and the listener then reports it as not verified.
		    	ret = "exp_" + exception.getMessage();
			}
			catch (Exception exception)
			{
				ret = "exp_" + exception.getMessage();
		        exception.printStackTrace();		       
		    }
		    	return ret;
		}
	}
}
