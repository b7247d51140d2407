/*
 * Plain holder of what one summary button is built from: layout class name, record type, resource
 * ids, colors and bundles.
 */
package com.valdanix.ibb.summary.button;

import android.os.Bundle;

public class SummaryButtonData
{
	public String layoutManagerClassName;
	public SummaryButton.RecordType recordType;
	public int titleTextResource;
	public int buttonColor;
	public int listOtherRowColor;
	public int viewResourceId;
	public Bundle bundle;
	public Bundle annotatedBundle;
}
