/*
 * Shows a physician's details read-only from a string map passed in the launching intent. onCreate
 * inflates the doc_info layout, then setupContent copies each map entry into its text field and
 * disables that field so it cannot be edited. Without the map, only the default heading is set.
 * The click handler and the start/stop overrides add nothing beyond their base class.
 */
package com.valdanix.ibb;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.common.BaseActivity;

import java.util.HashMap;

public class DocInfoActivity extends BaseActivity implements View.OnClickListener {

   @Override
	protected void onStart()
	{
		super.onStart();
	}
	
	  @Override
	  protected void onStop()
	  {
	    super.onStop();
	  }	
	
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.doc_info);
    setupContent();
  }

  private void setupContent() {
    
    // The extra must be a HashMap stored under HMContext.DOC_INFO. Any other Serializable type
    // makes this cast throw ClassCastException, and an absent extra gives null. The String
    // generics are not checked at run time.
    HashMap<String, String> mDocInfo = (HashMap<String, String>)this.getIntent().getSerializableExtra(HMContext.DOC_INFO); 
    
    ((TextView)findViewById(R.id.title)).setText("My Primary Physician");
    // With no map, the fields keep their layout contents and stay editable under the default
    // heading. With a map, the heading is first name, a space, then last name, so a missing
    // first-name key shows the word "null" before the last name.
    if(mDocInfo != null) {
      ((TextView)findViewById(R.id.title)).setText(mDocInfo.get(Keys.FirstName) + " " + mDocInfo.get(Keys.LastName)); 
      ((EditText)findViewById(R.id.first)).setText(mDocInfo.get(Keys.FirstName)); 
      ((EditText)findViewById(R.id.last)).setText(mDocInfo.get(Keys.LastName));
      ((EditText)findViewById(R.id.specialty)).setText(mDocInfo.get("Specialty"));
      ((EditText)findViewById(R.id.group)).setText(mDocInfo.get("MedGroup"));
      ((EditText)findViewById(R.id.address)).setText(mDocInfo.get(Keys.Street));
      ((EditText)findViewById(R.id.city)).setText(mDocInfo.get(Keys.City));
      ((EditText)findViewById(R.id.state)).setText(mDocInfo.get(Keys.State));
      ((EditText)findViewById(R.id.zip)).setText(mDocInfo.get(Keys.Zip));
      ((EditText)findViewById(R.id.email)).setText(mDocInfo.get(Keys.Email));
      ((EditText)findViewById(R.id.phone)).setText(mDocInfo.get(Keys.Phone));
      ((EditText)findViewById(R.id.fax)).setText(mDocInfo.get("Fax"));
      ((EditText)findViewById(R.id.license)).setText(mDocInfo.get("License"));
      ((EditText)findViewById(R.id.salutation)).setText(mDocInfo.get("Salutation"));
      ((EditText)findViewById(R.id.direct)).setText(mDocInfo.get("Direct"));
      ((EditText)findViewById(R.id.first)).setEnabled(false); 
      ((EditText)findViewById(R.id.last)).setEnabled(false);
      ((EditText)findViewById(R.id.specialty)).setEnabled(false);
      ((EditText)findViewById(R.id.group)).setEnabled(false);
      ((EditText)findViewById(R.id.address)).setEnabled(false);
      ((EditText)findViewById(R.id.city)).setEnabled(false);
      ((EditText)findViewById(R.id.state)).setEnabled(false);
      ((EditText)findViewById(R.id.zip)).setEnabled(false);
      ((EditText)findViewById(R.id.email)).setEnabled(false);
      ((EditText)findViewById(R.id.phone)).setEnabled(false);
      ((EditText)findViewById(R.id.fax)).setEnabled(false);
      ((EditText)findViewById(R.id.license)).setEnabled(false);
      ((EditText)findViewById(R.id.salutation)).setEnabled(false);
      ((EditText)findViewById(R.id.direct)).setEnabled(false);
    }
    
  }

  /**
   * Clicks routed to this listener do nothing.
   */
  public void onClick(View v) {
  }
}
