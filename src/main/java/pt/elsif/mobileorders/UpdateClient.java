/*
 * Shows a banner that asks a SOAP web service whether a newer package of the app exists, and on
 * confirmation downloads that package and hands it to the system installer. InitUpdateClient
 * stores the service address, the database login, and the app's name, package and version. It then
 * starts AskService unless the version or the address is blank. AskService parses the reply into
 * an UpdateClientRetValue on a worker thread, then either shows the offer with the button or shows
 * only a message, and records the offered version. Pressing the button opens a confirm alert whose
 * first button runs UpdatePackage, which fetches that recorded version, writes it as an .apk in
 * the cache folder and starts the installer.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdateClient extends LinearLayout {

	/**
	 * Set only by InitUpdateClient; both tasks use it for dialogs, toasts, the cache folder and
	 * the installer intent, which holds because AskService starts only from that call.
	 */
	private Activity mCallingActivity;

	private LinearLayout lParent;
	private TextView vText;
	private Button bUpdate;

	private String mWsAddress = "";
	private String msqlServer = "";
	private String msqlLogin = "";
	private String msqlPwd = "";
	private String mdbName = "";

	private String mAppPackage = "";
	private String mAppVersion = "";
	private String mAppName = "";

	/**
	 * Filled by AskService only when an update is offered; UpdatePackage sends it as
	 * packageVersion, so the download asks for the offered version, not the running one.
	 */
	private String mAvailableVersion = "";

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.HORIZONTAL);

		inflate(getContext(), R.layout.updateclientbase, this);

		// The root of the inflated updateclientbase layout; all later sizing, colour and
		// visibility changes act on it rather than on this view.
		lParent = (LinearLayout) getChildAt(0);
		lParent.setBackgroundColor(Color.BLACK);

		// At run time the banner starts with zero height and invisible, so it takes no room until
		// AskService decides to show it; the layout editor keeps it visible with sample text.
		if (isInEditMode() == false) {
			lParent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					0));
			lParent.setVisibility(View.INVISIBLE);
		}

		vText = (TextView) lParent.findViewById(R.id.updClientTv);
		bUpdate = (Button) lParent.findViewById(R.id.updClientButon);

		if (isInEditMode()) {
			vText.setVisibility(View.VISIBLE);
			vText.setText("Update Client Messages");
		}

		if (isInEditMode() == false) {
			bUpdate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Alert a = new Alert(v.getContext());
					
					a.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctx, int Button, String chave,
								String itemtexto, String listaselecteditems) {
							// Only Alert.Button1 starts the download; any other choice leaves the
							// banner as it is.
							if(Button == Alert.Button1)
								new UpdatePackage().execute();
						}
					});
					a.ShowOkCancelAlert("Updating process will start", "Confirm?\r\nDuring this process this application will close.\r\nAfter system dialog, restart application as usual.");
				}
			});
		}
	}

	public void InitUpdateClient(Activity callingActivity, String wsAddress,
			String sqlServer, String sqlLogin, String sqlPwd, String dbName,
			String appName, String appPackage, String appVersion) {

		this.mCallingActivity = callingActivity;

		this.mWsAddress = wsAddress;
		this.msqlServer = sqlServer;
		this.msqlLogin = sqlLogin;
		this.msqlPwd = sqlPwd;
		this.mdbName = dbName;

		this.mAppName = appName;
		this.mAppPackage = appPackage;
		this.mAppVersion = appVersion;

		// A blank current version or service address skips the check and leaves the banner hidden,
		// though the values above are already stored.
		if (appVersion.trim().equals("") || mWsAddress.trim().equals(""))
			return;

		new AskService().execute();
	}

	/**
	 * Carries the check result from AskService's worker thread to its UI step: canUpdate picks
	 * between the offer layout and the message-only layout, Message is the banner text and
	 * availableVersion is what UpdatePackage will request.
	 */
	public class UpdateClientRetValue {
		private boolean canUpdate = false;
		private String currentVersion = "";
		private String availableVersion = "";

		private String ParentVersion = "";
		private String ParentRequiredVersion = "";

		private String Message = "";

		public boolean getCanUpdate() {
			return canUpdate;
		}

		public void setCanUpdate(boolean canUpdate) {
			this.canUpdate = canUpdate;
		}

		public String getCurrentVersion() {
			return currentVersion;
		}

		public void setCurrentVersion(String currentVersion) {
			this.currentVersion = currentVersion;
		}

		public String getAvailableVersion() {
			return availableVersion;
		}

		public void setAvailableVersion(String availableVersion) {
			this.availableVersion = availableVersion;
		}

		public String getParentVersion() {
			return ParentVersion;
		}

		public void setParentVersion(String parentVersion) {
			ParentVersion = parentVersion;
		}

		public String getParentRequiredVersion() {
			return ParentRequiredVersion;
		}

		public void setParentRequiredVersion(String parentRequiredVersion) {
			ParentRequiredVersion = parentRequiredVersion;
		}

		public String getMessage() {
			return Message;
		}

		public void setMessage(String message) {
			Message = message;
		}

	}

	private class UpdatePackage extends AsyncTask<Void, Void, Void> {

		private File retUpdatePackage;
		/**
		 * Empty means success; non-empty text is shown in a toast; null, from an exception without
		 * a message, makes onPostExecute stop after closing the dialog.
		 */
		private String retError;

		ProgressDialog pgdial;
		
		public UpdatePackage() {
			super();
			retError = "";
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The wait dialog from onPreExecute is closed first, whatever the outcome.
			pgdial.dismiss();
			
			if(retError == null)
				return;
			
			if(retError.trim().length() != 0){
				Toast.makeText(mCallingActivity, retError,
						Toast.LENGTH_LONG).show();
			}else{
				try {
					// Reached only with empty error text, so retUpdatePackage is the file just
					// written; a view intent with the APK MIME type opens the system installer.
					Uri fil = Uri.fromFile(retUpdatePackage);
					
					Intent run = new Intent(Intent.ACTION_VIEW);
					run.setDataAndType(fil, "application/vnd.android.package-archive");
					
					mCallingActivity.startActivity(run);
				} catch (Exception e) {
					// Failure to start the installer is only logged; the user sees nothing.
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = new ProgressDialog(mCallingActivity);
			pgdial.setIndeterminate(true);
			pgdial.setMessage("Please wait...\r\nDownload in progress");
			pgdial.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/RequestDownload";
			String OPERATION_NAME = "RequestDownload";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ADDRESS = mWsAddress;

			try {
				SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
						OPERATION_NAME);

				PropertyInfo pi;

				pi = new PropertyInfo();
				pi.setName("appName");
				pi.setValue(mAppName);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("packageVersion");
				pi.setValue(mAvailableVersion);
				request.addProperty(pi);

				// Keep-alive is switched off for the whole process before each call.
				System.setProperty("http.keepAlive", "false");
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		        envelope.dotNet = true;
		        
		        envelope.setOutputSoapObject(request);

		        // The second argument is the timeout in milliseconds: 600000 ms is ten minutes for
		        // the whole package to arrive.
		        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);

		        httpTransport.call(SOAP_ACTION, envelope);
		        String response = envelope.getResponse().toString();
		        
				// The service signals an error by prefixing its reply with exp_; the four prefix
				// characters are dropped and the rest becomes the toast text. Unlike AskService,
				// this match is case-sensitive.
				if (response.startsWith("exp_")) {
					retError = response.substring(4);
					retUpdatePackage = null;
				} else {

					// The app's own cache folder: no other app can write the package there; it is
					// made readable to all so the package installer can read it.
					String cachedir;
					cachedir = mCallingActivity.getCacheDir().getAbsolutePath() + "/ElsifUpdate";

					File cache = new File(cachedir);
					cache.mkdirs();

					// The name is the app name plus .apk, so each download overwrites the previous
					// file.
					retUpdatePackage = new File(cachedir + "/" + mAppName + ".apk");

					byte[] ab;

					// Any reply without the prefix is the whole package as Base64 text, decoded
					// into memory in one piece.
					ab = Base64.decode(response);

					try {
						FileOutputStream fo = new FileOutputStream(retUpdatePackage);

						fo.write(ab);

						fo.close();
						retUpdatePackage.setReadable(true, false);

					} catch (Exception ex) {
						// A write failure sets retError, so onPostExecute shows it, or does
						// nothing if it is null, and never starts the installer.
						retError = ex.getMessage();
					}

				}//else response
			} catch (Exception ex) {
				retError = ex.getMessage();
			}

			return null;
		}
		
	}

	
	private class AskService extends
			AsyncTask<Void, Void, UpdateClientRetValue> {

		@Override
		protected void onPostExecute(UpdateClientRetValue result) {
			super.onPostExecute(result);

			lParent.setBackgroundColor(Color.GRAY);

			// Offer case: the banner is widened to the screen width, the text gets 70% of
			// lParent's width and the button gets the rest.
			if (result.canUpdate == true) {
				lParent.setVisibility(View.VISIBLE);

				DisplayMetrics screenw = Funcoes.GetDisplayMetrics(mCallingActivity);

				lParent.setLayoutParams(new LinearLayout.LayoutParams(
						screenw.widthPixels, LayoutParams.WRAP_CONTENT));

				lParent.setBackgroundColor(Color.TRANSPARENT);

				vText.setText(result.Message);
				vText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				// getWidth returns the width from the last layout pass, since new layout params
				// apply only at the next one; e.g. a 1000 px banner gives the text 700 px.
				vText.setLayoutParams(new LinearLayout.LayoutParams(
						(int) (lParent.getWidth() * 0.7), LayoutParams.WRAP_CONTENT));
				vText.setHeight(120);

				bUpdate.setWidth(lParent.getWidth() - vText.getWidth());
				bUpdate.setHeight(vText.getHeight());
				bUpdate.setEnabled(true);

				// Recorded here for UpdatePackage, which sends it as packageVersion.
				mAvailableVersion = result.availableVersion;

			} else {
				lParent.setVisibility(View.INVISIBLE);

				// No offer but a message: the text alone is shown in the colour set below and the
				// button is removed; an empty message keeps the banner hidden.
				if (result.getMessage().trim().length() != 0) {

					lParent.setVisibility(View.VISIBLE);
					bUpdate.setVisibility(View.GONE);

					DisplayMetrics screenw = Funcoes.GetDisplayMetrics(mCallingActivity);

					lParent.setLayoutParams(new LinearLayout.LayoutParams(
							screenw.widthPixels, LayoutParams.WRAP_CONTENT));

					lParent.setBackgroundColor(Color.TRANSPARENT);

					vText.setTextColor(Color.argb(0xFF, 0xFF, 0x00, 0x32));
					vText.setText(result.Message);

				} else {
					lParent.setVisibility(View.INVISIBLE);
				}

			}

		}

		// Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9.
		private int CompareVersions(String a, String b) {
			String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
			for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
				// A part missing on the shorter side counts as 0; e.g. 2.1 against 2.1.0 loops
				// three times and returns 0.
				double d = (i < pa.length ? Funcoes.drdouble(pa[i]) : 0) - (i < pb.length ? Funcoes.drdouble(pb[i]) : 0);
				if (d != 0)
					return d < 0 ? -1 : 1;
			}
			return 0;
		}

		@Override
		protected UpdateClientRetValue doInBackground(Void... arg0) {
			UpdateClientRetValue ret = new UpdateClientRetValue();

			String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/GetListaActualizacoes";
			String OPERATION_NAME = "GetListaActualizacoes";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ADDRESS = mWsAddress;

			try {
				SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
						OPERATION_NAME);

				PropertyInfo pi;

				pi = new PropertyInfo();
				pi.setName("sqlServer");
				pi.setValue(msqlServer);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("dbName");
				pi.setValue(mdbName);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("uid");
				pi.setValue(msqlLogin);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("pwd");
				pi.setValue(msqlPwd);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("packagename");
				pi.setValue(mAppPackage);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("packageversion");
				pi.setValue(mAppVersion);
				request.addProperty(pi);

				System.setProperty("http.keepAlive", "false");
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		        envelope.dotNet = true;
		        
		        envelope.setOutputSoapObject(request);

		        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);

		        httpTransport.call(SOAP_ACTION, envelope);
		        String response = envelope.getResponse().toString();
				
				// Here the exp_ prefix is matched in any letter case.
				if (response.toLowerCase().startsWith("exp_")) {
					ret.setCanUpdate(false);
					ret.setMessage(response.substring(4));
				} else {

					String retPackage = "";
					String retAvailableVersion = "";
					String retParent = "";
					String retParentVersionReq = "";
					String retParentVersionCurr = "";

					String retSrvVersionReq = "";
					String retSrvVersionCur = "";

					// The reply's fields 0 to 7 go, in order, into the ret locals below. A reply
					// with fewer than eight fields throws inside the try, which clears the result
					// but keeps the fields read so far for the messages further down.
					String[] split = response.split("<@>");

					String retCanUpdate = split[0];

					try {
						retPackage = split[1];
						retAvailableVersion = split[2];
						retParent = split[3];
						retParentVersionReq = split[4];
						retParentVersionCurr = split[5];

						retSrvVersionReq = split[6];
						retSrvVersionCur = split[7];

						double cuVersion = 0;

						// Each version becomes major + minor/10000; e.g. 2.15 gives 2 + 15/10000 =
						// 2.0015, so 2.9 (2.0009) counts as older. A version with no dot makes
						// substring throw, which lands in the catch below.
						cuVersion = Funcoes.drdouble(mAppVersion.substring(0,
								mAppVersion.indexOf(".")));
						cuVersion += (Funcoes.drdouble(mAppVersion
								.substring(mAppVersion.indexOf(".") + 1)) / 10000);

						double avVersion = 0;

						avVersion = Funcoes.drdouble(retAvailableVersion
								.substring(0, retAvailableVersion.indexOf(".")));
						avVersion += (Funcoes
								.drdouble(retAvailableVersion
										.substring(retAvailableVersion
												.indexOf(".") + 1)) / 10000);

						// Equal versions end the check at once with no message, so the dependency
						// checks below are skipped.
						if (cuVersion == avVersion) {
							ret.setCanUpdate(false);
							ret.setMessage("");
							return ret;
						}

						// An offer needs all three: flag "1", a higher offered version, and the
						// same package name as this app.
						if (retCanUpdate.equals("1") && cuVersion < avVersion
								&& retPackage.equals(mAppPackage)) {
							ret.setCanUpdate(true);
							ret.setAvailableVersion(retAvailableVersion);

							String msg = "";

							msg = String
									.format("Version %1$s of this application is available for download.",
											retAvailableVersion);

							ret.setMessage(msg);

						}
					} catch (Exception e) {
						ret.setCanUpdate(false);
						ret.setMessage("");
					}

					// With no offer, the parent versions are checked first, then the service
					// versions; otherwise a generic message is built if a package name came back.
					if (ret.getCanUpdate() == false) {
						// possivelmente nosso antecessor está desactualizado

						if (CompareVersions(retParentVersionCurr,
								retParentVersionReq) < 0) {
							// caso o antecessor updatable estiver
							// desactualizado
							String msg = "";

							// An empty current parent version leaves the message empty, so the
							// banner stays hidden.
							if (retParentVersionCurr.trim().length() > 0) {
								msg = String
										.format("Version %1$s is available for download but cannot update because %2$s is outdated.\r\nCurrent Version %3$s and Required Version is %4$s",
												retAvailableVersion, retParent,
												retParentVersionCurr,
												retParentVersionReq);
								ret.setMessage(msg);
							}
						} else if (CompareVersions(retSrvVersionCur, retSrvVersionReq) < 0) {

							String msg = "";

							if (retSrvVersionCur.trim().length() > 0) {
								msg = String
										.format("Version %1$s is available for download but cannot update because the Android Import Service is Outdated.\r\nCurrent Service Version %2$s and Required Service Version is %3$s",
												retAvailableVersion,
												retSrvVersionCur,
												retSrvVersionReq);
								ret.setMessage(msg);
							}
						} else {

							if (retPackage.trim().length() > 0) {
								// other not trapped
								String msg = "";

								msg = String
										.format("Unable to access updating information.\r\nReturned Package %1$s\r\nReturned Version %2$s\r\nReturned Dependecy %3$s\r\nCurrent Dependecy Version %4$s\r\nRequired Dependency Version %5$s.",
												retPackage,
												retAvailableVersion,
												retParent,
												retParentVersionCurr,
												retParentVersionReq);
								ret.setMessage(msg);
							}

						}
					}

				}//else response
			} catch (ConnectException ex) {
				// Connection and socket failures stay silent with an empty message, keeping the
				// banner hidden; any other exception is shown as text.
				ret.setCanUpdate(false);
				ret.setMessage("");
			} catch (SocketException ex) {
				ret.setCanUpdate(false);
				ret.setMessage("");
			} catch (Exception exception) {
				ret.setCanUpdate(false);
				ret.setMessage("Exception detected:\r\n"
						+ exception.getMessage());
			}

			return ret;
		}

	}

}
