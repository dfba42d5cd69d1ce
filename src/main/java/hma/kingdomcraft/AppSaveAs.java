/*
 * Lets the user enter a save name, pre-filled from the launching Intent's filename extra. The
 * button puts a non-empty name back into that Intent with RESULT_OK and closes, while an empty
 * name closes without setting a result.
 */
package hma.kingdomcraft;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AppSaveAs extends Activity implements View.OnClickListener {
	public static final String EXTRA_FILENAME = "filename";
	public static final int INTENT_REQUEST_CODE = 10002; 
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saveas);
        
        if(getIntent().hasExtra(EXTRA_FILENAME))
        	((EditText) findViewById(R.id.txtfilename)).setText(getIntent().getStringExtra(EXTRA_FILENAME));

        Button btnSaveAs = (Button) findViewById(R.id.btnsaveas);
        btnSaveAs.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
        EditText txtFilename = (EditText) findViewById(R.id.txtfilename);
        String fn = txtFilename.getText().toString();

        // An empty name leaves the result unset, so the caller receives the default result.
        if(fn.length()>0) {
        	getIntent().putExtra(EXTRA_FILENAME, fn);
        	setResult(RESULT_OK, getIntent());
        }
        finish();
	}
}
