/*
 * Shows the portal menu of five buttons. Each one opens PortalResourcesActivity with its matching
 * HMContext constant in the PORTAL extra, which that activity uses to choose the logo, the header
 * and the resource list.
 */
package com.valdanix.ibb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.common.BaseActivity;

public class ResourcesActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onStart ()
	{
		super.onStart ();
		 
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
		 
	}

	@Override
	public void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		setContentView(R.layout.resources);

		// tb is reused for each lookup; every button reports to onClick, which tells them apart by
		// view id.
		Button tb = (Button) findViewById(R.id.va);
		tb.setOnClickListener(this);
		tb = (Button) findViewById(R.id.medicare);
		tb.setOnClickListener(this);
		tb = (Button) findViewById(R.id.tricare);
		tb.setOnClickListener(this);
		tb = (Button) findViewById(R.id.aetna);
		tb.setOnClickListener(this);
		tb = (Button) findViewById(R.id.relay);
		tb.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		// Every case builds the same Intent and differs only in the PORTAL value; an id with no
		// case starts nothing.
		switch (v.getId()){
		case R.id.va:
			i = new Intent(this, PortalResourcesActivity.class);
			i.putExtra(HMContext.PORTAL, HMContext.VA);
			startActivity(i);
			break;
		case R.id.medicare:
			i = new Intent(this, PortalResourcesActivity.class);
			i.putExtra(HMContext.PORTAL, HMContext.MEDICARE);
			startActivity(i);
			break;
		case R.id.tricare:
			i = new Intent(this, PortalResourcesActivity.class);
			i.putExtra(HMContext.PORTAL, HMContext.TRICARE);
			startActivity(i);
			break;
		case R.id.aetna:
			i = new Intent(this, PortalResourcesActivity.class);
			i.putExtra(HMContext.PORTAL, HMContext.AETNA);
			startActivity(i);
			break;
		case R.id.relay:
			i = new Intent(this, PortalResourcesActivity.class);
			i.putExtra(HMContext.PORTAL, HMContext.RELAY);
			startActivity(i);
			break;
		}
		
	}
}
