/*
 * Empty activity: onCreate only calls the superclass and sets no content view.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.os.Bundle;

public class frmInventarioListaProd extends Activity
{

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
