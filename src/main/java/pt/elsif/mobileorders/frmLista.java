/*
 * Shows the file names in the app's databases folder as a single-choice checked list, and toasts
 * an item's text when it is tapped. The layout is built in code: a ListView filling a
 * LinearLayout, with no layout resource.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class frmLista extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    LinearLayout la = new LinearLayout (this);
    la.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT));
    setContentView(la);
    
    final ListView lvw = new ListView (this);
    lvw.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT));
    lvw.setClickable(true);
    lvw.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    lvw.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // The adapter holds Strings, so the toast shows the tapped file name.
        Object o = lvw.getItemAtPosition(position);
        Toast.makeText(getBaseContext(), o.toString(),Toast.LENGTH_LONG).show();
        }
       });
    la.addView(lvw);
    
    // List the files in the app's databases folder
    File f = new File ("//data/data/" + getPackageName() + "/databases");
    File[] fs = f.listFiles();
    List<String> lista = new ArrayList<String>(); 
    // listFiles() returns null when the folder does not exist or cannot be read. In that case the
    // list stays empty and the ListView shows no rows.
    if (fs != null)
    {
    for (File curFile : fs)
    {
    	lista.add(curFile.getName());
    }
    }
    ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked,lista);
    lvw.setAdapter(listAdapter);
	// Marks position 2 as the checked row in single-choice mode.
	lvw.setItemChecked(2, true); 
        
    }
}
