/*
 * Dialog-style activity that lists the warnings attached to one ConditionsProcedures, read from
 * the launching Intent together with the list row it came from. Tapping the understood area
 * records the acknowledgment through the Api, posts a RefreshAdapterEvent carrying that row on the
 * default EventBus and closes the screen.
 */
package com.valdanix.ibb.summary.conditions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.events.RefreshAdapterEvent;
import com.valdanix.ibb.models.ConditionsProcedures;

import org.greenrobot.eventbus.EventBus;

public class ConditionsWarningDialog extends BaseActivity
{
	private static final String TAG = "ConditionsWarningDialog";
	private Api api;
	private ConditionsProcedures conditionsProcedures;
	private ViewGroup understoodContainer;
	private int listRow;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condition_warning);

		api = ((TheApplication) getApplication()).getApi();

		// onCreate needs this extra and its warnings list to be non-null.
		conditionsProcedures = getIntent().getParcelableExtra("key_data");
		// Defaults to -1 when the extra is absent; the value is passed through unchanged in the
		// refresh event.
		listRow = getIntent().getIntExtra("key_list_position", -1);

		ViewGroup warningsContainer = (ViewGroup) findViewById(R.id.warnings_container);
		understoodContainer = (ViewGroup) findViewById(R.id.understood_container);
		understoodContainer.setOnClickListener(new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														api.addHasBeenUnderstood(conditionsProcedures);
														EventBus.getDefault().post(new RefreshAdapterEvent(listRow));
														finish();
													}
												}
		);

		String description = conditionsProcedures.getDisplayText();

		((TextView) findViewById(R.id.sub_title)).setText(description);

		// Touches outside the window are ignored, so an outside tap cannot dismiss the dialog
		// without recording the acknowledgment.
		setFinishOnTouchOutside(false);

		int index = 0;
		int size = conditionsProcedures.getWarnings().size();
		for (ConditionWarning warning : conditionsProcedures.getWarnings())
		{

			View warningRow = LayoutInflater.from(this).inflate(R.layout.condition_warning_row, warningsContainer, false);
			TextView warningTv = (TextView) warningRow.findViewById(R.id.text);
			// Each newline becomes a blank line, which spaces out the paragraphs within one
			// warning.
			warningTv.setText(warning.getDisplay().replaceAll("\n", "\n\n"));
			warningsContainer.addView(warningRow);

			// Separators go between rows but not after the last one: three warnings give row,
			// separator, row, separator, row.
			if (index != size - 1)
			{
				View separator = LayoutInflater.from(this).inflate(R.layout.separator, warningsContainer, false);
				warningsContainer.addView(separator);
			}

			index++;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Passing 0, 0 turns off the transition animation as the activity pauses.
		overridePendingTransition(0, 0);
	}
}
