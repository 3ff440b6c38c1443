/*
 * Plain ListView created from code; it has only the context constructor.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.widget.ListView;

// ListView simples
public class Grid extends ListView {

	public Grid(Context context) {
		super(context);
	}
}
