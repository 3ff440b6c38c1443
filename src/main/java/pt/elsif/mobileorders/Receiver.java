/*
 * Forwards each received broadcast Intent to the one listener set via setOnReciveListener;
 * broadcasts that arrive while no listener is set are dropped.
 */
package pt.elsif.mobileorders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

	public interface onDataReceived{
		abstract void onReceived(Intent intent);		
	}

	private onDataReceived onReceived = null;

	
	@Override
	public void onReceive(Context context, Intent intent) {
			
		if (onReceived != null){
			onReceived.onReceived(intent);			
		}	
		
	}
	
	
	public void setOnReciveListener(onDataReceived rec) {
		this.onReceived = rec;
    }
	
	

}
