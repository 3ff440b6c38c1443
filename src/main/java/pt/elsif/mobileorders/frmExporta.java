/*
 * Declares an Activity subclass with no members, adding no behaviour.
 */
package pt.elsif.mobileorders;

import android.app.Activity;

public class frmExporta extends Activity {

}
