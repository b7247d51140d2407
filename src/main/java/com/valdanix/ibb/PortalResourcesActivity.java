/*
 * Lists the web resources of one health portal as a stack of buttons and opens the chosen one in
 * ResourceWebActivity. The integer PORTAL extra, as sent by ResourcesActivity, picks the logo, the
 * header text, a short portal name and one of five static label-to-URL maps. Each button carries
 * its URL and that portal name as view tags. onClick copies both into the PORTAL_RESOURCE_URL and
 * PORTAL_RESOURCE_TITLE extras of a new Intent.
 */
package com.valdanix.ibb;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.common.BaseActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortalResourcesActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * LinkedHashMap keeps insertion order, so buttons appear in the order of the put calls below.
	 * Keys are button labels and values are the URLs handed on.
	 */
	static HashMap<String,String> mResourcesVA = new LinkedHashMap<String,String>();
	static
	{
		mResourcesVA.put("eBenefits/Veterans Application", "http://www.ebenefits.va.gov/ebenefits-portal/ebenefits.portal?_nfpb=true&_portlet.async=false&_pageLabel=ebenefits_myeb_vonapp1");
		mResourcesVA.put("Enroll/Update Medical Benefits", "https://www.1010ez.med.va.gov/");
		mResourcesVA.put("Life Insurance Applications", "http://www.insurance.va.gov/miscellaneous/choose.htm");
		mResourcesVA.put("A-Z Health Topic Finder", "http://www.va.gov/health/topics/");
		mResourcesVA.put("Refill Prescriptions", "https://www.myhealth.va.gov/mhv-portal-web/anonymous.portal?_nfpb=true&_pageLabel=rxRefill&_nfls=false");
		mResourcesVA.put("Crisis Prevention", "http://www.veteranscrisisline.net/");
		mResourcesVA.put("Mental Health", "http://www.mentalhealth.va.gov/");
		mResourcesVA.put("PTSD", "http://www.ptsd.va.gov/");
		mResourcesVA.put("Public Health", "http://www.publichealth.va.gov/");
		mResourcesVA.put("Federal Jobs for Veterans", "http://www.fedshirevets.gov/");
		mResourcesVA.put("VA Forms", "http://www.va.gov/vaforms/");
		mResourcesVA.put("Notices", "http://www.va.gov/about_va/va_notices.asp");

	}
	/**
	 * Same label-to-URL layout as mResourcesVA, for the Medicare portal.
	 */
	static HashMap<String,String> mResourcesMedicare = new LinkedHashMap<String,String>();
	static
	{
		mResourcesMedicare.put("Medicare Home", "http://www.medicare.gov/default.aspx");
		mResourcesMedicare.put("Long-Term Care Ombudsman", "http://www.Ltcombudsman.org");
		mResourcesMedicare.put("Aging & Disability Resources", "http://www.adrc-tae.org");
		mResourcesMedicare.put("Centers for Independent Living", "http://www.ilru.org/html/publications/directory/index.html");												
		mResourcesMedicare.put("State Technology Assistance", "http://www.resna.org");
		mResourcesMedicare.put("Long-Term Care Info", "http://www.longtermcare.gov");
		mResourcesMedicare.put("National Council on Aging", "http://www.benefitscheckup.org");
	}
	static HashMap<String,String> mResourcesTricare = new LinkedHashMap<String,String>();
	static
	{
		mResourcesTricare.put("TRICARE Online Home", "https://www.tricareonline.com/portal/page/portal/TricareOnline/Portal");
		mResourcesTricare.put("TRICARE Online Video", "http://www.youtube.com/watch?v=s7VeUIyTMa4&feature=channel_video_title");
		mResourcesTricare.put("DoD Self-Service Access Center", "https://www.dmdc.osd.mil/appj/dsaccess/index.jsp");
		mResourcesTricare.put("Access Center FAQs", "https://www.dmdc.osd.mil/appj/dsaccess/pub/FAQ.do");
		mResourcesTricare.put("Contact Us", "https://www.tricareonline.com/portal/page/portal/TricareOnline/Contact%20Us");
	}

	/**
	 * Both the Aetna and RelayHealth maps use the label "Find a Doctor"; keys only need to be
	 * unique within one map.
	 */
	static HashMap<String,String> mResourcesAetna = new LinkedHashMap<String,String>();
	static
	{
		mResourcesAetna.put("Home Page", "http://www.aetna.com/individuals-families-health-insurance/index.html");
		mResourcesAetna.put("Find a Doctor", "http://www.aetna.com/docfind/home.do?site_id=docfind&langpref=en&this_page=enter_welcome.jsp");
		mResourcesAetna.put("Health and Wellness", "http://www.aetna.com/health-wellness/index.html");
		mResourcesAetna.put("Aetna Pharmacy", "http://www.aetna.com/pharmacy-insurance/individuals-families/index.html");
		mResourcesAetna.put("Member Guidelines", "http://www.aetna.com/individuals-families-health-insurance/member-guidelines/index.html");
	}

	static HashMap<String,String> mResourcesRelay = new LinkedHashMap<String,String>();
	static
	{
		mResourcesRelay.put("RelayHealth Login", "https://app.relayhealth.com/Security/Login/Default.aspx");
		mResourcesRelay.put("Find a Doctor", "https://app.relayhealth.com/Patients/FindaDoctor.aspx");
	}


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
		setContentView(R.layout.portal_resources);
		setupButtons();
	}


	/**
	 * Builds the portal's buttons into list_panel. title holds the short portal name, which
	 * becomes the web page header later, not the button label.
	 */
	private void setupButtons() {
		HashMap<String,String> m = null;
		LinearLayout panel = (LinearLayout) findViewById(R.id.list_panel);

		String title = null;
		Button fb = null;
		// Each case sets the logo, the header text, the portal title and the map m that the loop
		// below turns into buttons.
		switch(getIntent().getIntExtra(HMContext.PORTAL, -1)){
		case HMContext.VA:
			title = "My HealtheVet";
			((ImageView) findViewById(R.id.portal_logo)).setImageResource(R.drawable.portals_va);
			((TextView) findViewById(R.id.title)).setText("VA Resources");
			m = mResourcesVA;
			break;

		case HMContext.MEDICARE:
			title = "MyMedicare";
			((ImageView) findViewById(R.id.portal_logo)).setImageResource(R.drawable.portals_medicare);
			((TextView) findViewById(R.id.title)).setText("Medicare Resources");
			m = mResourcesMedicare;
			break;

		case HMContext.TRICARE:
			title = "TRICARE Online";
			((ImageView) findViewById(R.id.portal_logo)).setImageResource(R.drawable.portals_tricare);
			((TextView) findViewById(R.id.title)).setText("TRICARE Resources");
			m = mResourcesTricare;
			break;

		case HMContext.AETNA:
			title = "Aetna";
			((ImageView) findViewById(R.id.portal_logo)).setImageResource(R.drawable.portals_aetna);
			((TextView) findViewById(R.id.title)).setText("Aetna Resources");
			m = mResourcesAetna;
			break;


		case HMContext.RELAY:
			title = "RelayHealth";
			((ImageView) findViewById(R.id.portal_logo)).setImageResource(R.drawable.portals_relay);
			((TextView) findViewById(R.id.title)).setText("RelayHealth Resources");
			m = mResourcesRelay;
			break;
		}

		// i counts buttons from 1, so the first one can get its own background.
		int i=0;
		for (Map.Entry<String, String> e : m.entrySet()) 
		{
			i++;
			fb = new Button(this);
			fb.setText(e.getKey());
			// Backgrounds form one rounded group: the first gets top_rounded, the middle ones
			// rect, and after the loop the last is switched to bot_rounded. With a single entry,
			// that one button ends with bot_rounded.
			if (i==1){
				fb.setBackgroundResource(R.drawable.top_rounded);
			}
			else {
				fb.setBackgroundResource(R.drawable.rect);
			}

			// The arrow drawable goes only on the right end; the arguments are left, top, right
			// and bottom resource ids.
			fb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrowdark, 0);
			fb.setGravity(Gravity.LEFT);
			fb.setTextSize(18);
			fb.setTextColor(Color.parseColor("#FF0E3E78"));

			fb.setOnClickListener(this);
			// Tags keyed by resource ids keep the URL and the portal title on the button itself,
			// so one onClick serves all buttons without a lookup.
			fb.setTag(R.id.resource_url, e.getValue());
			fb.setTag(R.id.resource_title, title);

			panel.addView(fb);
		}

		// After the loop, fb is the last button added.
		fb.setBackgroundResource(R.drawable.bot_rounded);
	}

	@Override
	public void onClick(View v) {
		// Every view wired to this listener is a resource button, so its tags are read without
		// checking the view id.
		Intent i = new Intent(this, ResourceWebActivity.class);
		i.putExtra(HMContext.PORTAL_RESOURCE_URL,(String)v.getTag(R.id.resource_url));
		i.putExtra(HMContext.PORTAL_RESOURCE_TITLE,(String)v.getTag(R.id.resource_title));
		startActivity(i);

	}
}
