/*
 * Lets the user edit a report's run schedule and sends it to the server when the screen is left
 * with the back key. onCreate takes an RnElement from the intent, parses its stored schedule into
 * a ScheduleBean, and loadFromBean copies that bean into plain fields that then seed every widget.
 * Listeners write user changes back into those fields, and saveToBean builds a fresh ScheduleBean
 * from the fields and widget text. The options button hands that bean to ReportOptionsScreen and
 * takes back the report option. On back, the bean is turned into XML and sent on a worker thread,
 * and the screen closes afterwards.
 */
package com.solledex.reportnow.activity;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.ScheduleBean;
import com.solledex.reportnow.beans.ScheduleParser;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import picker.NumberPicker;

/**
 * Acts as the shared checked-change listener for the seven weekday boxes. Other widgets use their
 * own anonymous listeners.
 */
public class ScheduleOptionsScreen extends BaseActivity implements CompoundButton.OnCheckedChangeListener
{
	private EditText dayCountField;
	private EditText weekCountField;
	private EditText monthDayField;
	private EditText monthNumField;
	private EditText monthStepField;
	private EditText oaTimeField;
	private EditText oeIntervalField;
	private EditText fromTimeField;
	private EditText toTimeField;

	/**
	 * Parallel to weekdayIds and weekdayBoxes. Index i is saved as digit i+1, so checking the
	 * first and third boxes yields "13".
	 */
	private boolean[] weekdayChecked = new boolean[] { false, false, false, false, false, false, false };
	private int[] weekdayIds = new int[] { R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat, R.id.sun };
	private CheckBox[] weekdayBoxes = new CheckBox[7];

	private Spinner oeUnitSpinner;
	private ViewFlipper flipper;
	private RadioButton dayRadio;
	private RadioButton nthRadio;
	private CheckBox enableCheck;
	private Button optionsButton;

	private EditText scheduleDescView;

	private ScheduleBean scheduleBean;

	private String reportOption;

	private RnElement reportElement;
	private String reportCode;
	private String reportDescription;
	private String scheduleDescription;

	private boolean enabled = true;
	/**
	 * 0 while oaButton is checked, 1 for oeButton; saved as DF_METHOD.
	 */
	private int dateMethod = 0;
	/**
	 * True when the bean's MS_METHOD is 0. It decides whether dayRadio or nthRadio starts checked.
	 */
	private boolean dayMode = true;
	/**
	 * Spinner position the flipper currently shows. flipToDateType compares the new position
	 * against it to choose a direction. It starts at 0 because the flipper starts on its first
	 * child.
	 */
	private int dateTypeIndex = 0;

	/**
	 * onCreate always runs loadFromBean before any widget reads these fields, so these defaults
	 * are replaced by bean values.
	 */
	private int scheduleFrequency = 2;
	private String dayCountText = "1";
	private String weekCountText = "1";

	private String monthDayText = "1";
	private String monthNumText = "1";
	private String monthStepText = "1";

	/**
	 * Time texts are held in display form, "hh:mm AM" or "hh:mm PM", and are converted by
	 * formatDisplayTime and formatStoredTime.
	 */
	private String oaTimeText = "00:00 AM";
	private String oeIntervalText = "1";
	private int monthPrefix = 0;
	private int monthDayName = 0;
	private int oeUnit = 0;

	private String fromTimeText = "00:00 AM";
	private String toTimeText = "11:59 PM";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(buildTitle(null, R.string.scheduleOptions));
		setContentView(R.layout.schedule);

		// The element may be absent. In that case reportOption comes only from the intent extra
		// keyed by the r_o_beans string resource.
		reportElement = (RnElement) this.getIntent().getParcelableExtra("REPORT_ELEMENT");
		reportOption = this.getIntent().getStringExtra(this.getResources().getString(R.string.r_o_beans));

		if (reportElement != null)
		{
			// When an element is present, its report option overrides the extra read above.
			reportOption = reportElement.getReportOption();

			reportCode = reportElement.getReportCode();
			reportDescription = reportElement.getReportDesp();
			scheduleDescription = reportElement.getScheduleDesp();

			if (!RFormUtil.isEmpty(reportElement.getScheduleOption()))
			{
				ScheduleParser parser = new ScheduleParser(reportElement.getScheduleOption());
				scheduleBean = parser.getScheduleBean();
				// Enabled only when the element's trimmed status is "R", the same code the back
				// key writes for a checked enable box ("D" otherwise).
				scheduleBean.setEnabled(reportElement.getStatus().trim().equals("R"));
			}
		}

		if (scheduleBean == null)
		{
			// No element or no stored schedule option: start from a default bean that is enabled.
			scheduleBean = new ScheduleBean();
			scheduleBean.setEnabled(true);
		}

		if (RFormUtil.isEmpty(scheduleDescription))
		{
			scheduleDescription = reportDescription;
		}

		// These values are copied into the bean so loadFromBean, which reads them back from the
		// bean, leaves the report code and descriptions intact.
		scheduleBean.setReportCode(reportCode);
		scheduleBean.setReportDes(reportDescription);
		scheduleBean.setScheduleDes(scheduleDescription);

		this.loadFromBean();

		// set desc
		TextView reportDesc = (TextView) this.findViewById(R.id.desc);
		reportDesc.setText(reportDescription);

		this.scheduleDescView = (EditText) this.findViewById(R.id.descView);
		this.scheduleDescView.setText(scheduleDescription);

		// set enable
		this.enableCheck = (CheckBox) this.findViewById(R.id.enable);
		this.enableCheck.setChecked(enabled);
		this.enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enabled = isChecked;
			}
		});

		// set up oa
		RadioButton oaButton = (RadioButton) this.findViewById(R.id.oaButton);
		// Each radio derives dateMethod from its own checked state, so whichever listener fires
		// last decides the value.
		oaButton.setChecked(dateMethod == 0);
		oaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				dateMethod = isChecked ? 0 : 1;
			}
		});
		RadioButton oeButton = (RadioButton) this.findViewById(R.id.oeButton);
		oeButton.setChecked(dateMethod == 1);
		oeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				dateMethod = isChecked ? 1 : 0;
			}
		});

		final Spinner dateType = (Spinner) this.findViewById(R.id.dateType);
		// The flipper is not moved here; the explicit flipToDateType call near the end of onCreate
		// shows the matching child.
		dateType.setSelection(scheduleFrequency);

		// create month spinners
		final Spinner monthLieSpinner = new Spinner(this);
		ArrayAdapter<CharSequence> od = ArrayAdapter.createFromResource(this, R.array.count, android.R.layout.simple_spinner_item);
		od.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthLieSpinner.setAdapter(od);
		monthLieSpinner.setSelection(monthPrefix);
		monthLieSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				monthPrefix = position;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		final Spinner monthUnitSpinner = new Spinner(this);
		ArrayAdapter<CharSequence> od2 = ArrayAdapter.createFromResource(this, R.array.unit, android.R.layout.simple_spinner_item);
		od2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthUnitSpinner.setAdapter(od2);
		monthUnitSpinner.setSelection(monthDayName);
		monthUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				monthDayName = position;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		LinearLayout m3Layout = (LinearLayout) this.findViewById(R.id.m3);
		m3Layout.addView(monthLieSpinner);
		m3Layout.addView(monthUnitSpinner);

		this.flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		this.dayRadio = (RadioButton) this.findViewById(R.id.day);
		nthRadio = (RadioButton) this.findViewById(R.id.the);
		// Each radio clears the other on click, keeping at most one checked. saveToBean reads only
		// dayRadio.isChecked() to pick MS_METHOD.
		dayRadio.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (nthRadio.isChecked())
				{
					nthRadio.setChecked(false);
				}
			}
		});
		nthRadio.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				if (dayRadio.isChecked())
				{
					dayRadio.setChecked(false);
				}
			}
		});
		if (dayMode)
		{
			dayRadio.setChecked(dayMode);
		}
		else
		{
			nthRadio.setChecked(!dayMode);
		}

		optionsButton = (Button) this.findViewById(R.id.options);
		optionsButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Saving first makes the bean sent to the options screen reflect the current
				// edits. Request code 100 is the one onActivityResult checks.
				ScheduleOptionsScreen.this.saveToBean();

				Intent intent = new Intent(ScheduleOptionsScreen.this, ReportOptionsScreen.class);

				intent.putExtra("REPORT_ELEMENT", reportElement);
				intent.putExtra(ScheduleOptionsScreen.this.getResources().getString(R.string.r_o_beans), reportOption);
				intent.putExtra(ScheduleOptionsScreen.this.getResources().getString(R.string.s_bean), scheduleBean);
				ScheduleOptionsScreen.this.startActivityForResult(intent, 100);
			}
		});

		oeUnitSpinner = (Spinner) this.findViewById(R.id.oe_unit);
		oeUnitSpinner.setSelection(oeUnit);
		oeUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				oeUnit = position;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		dateType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> v, View parent, int position, long id)
			{
				final Spinner spinner = (Spinner) v;
				flipToDateType(spinner);
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// set up day of week name
		for (int i = 0; i < this.weekdayIds.length; i++)
		{
			weekdayBoxes[i] = (CheckBox) this.findViewById(this.weekdayIds[i]);
			weekdayBoxes[i].setChecked(weekdayChecked[i]);
			// The activity itself handles these boxes; see onCheckedChanged below.
			weekdayBoxes[i].setOnCheckedChangeListener(this);
		}

		// Shows the child for the loaded frequency, moving from child 0 because dateTypeIndex is
		// still 0.
		this.flipToDateType(dateType);
		// set up number picker dialogs
		bindViews();
	}

	/**
	 * Matches the changed box by id to its slot in weekdayChecked. It is only registered on the
	 * weekday boxes.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		for (int i = 0; i < weekdayIds.length; i++)
		{
			if (buttonView.getId() == weekdayIds[i])
			{
				weekdayChecked[i] = isChecked;
			}
		}
	}

	/**
	 * Moves the flipper by one step relative to dateTypeIndex rather than jumping to an index, and
	 * depends on ViewFlipper wrapping. From 0 to 2 it calls showPrevious, which wraps to the last
	 * child (child 2 with three children). A repeated position moves nothing.
	 */
	private void flipToDateType(Spinner dateType)
	{
		int position = dateType.getSelectedItemPosition();
		switch (position)
		{
			case 0:
			{

				flipper.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				switch (dateTypeIndex)
				{
					case 1:
					{
						flipper.showPrevious();
						break;
					}
					case 2:
					{
						flipper.showNext();
						break;
					}
				}
				break;
			}
			case 1:
			{
				flipper.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				switch (dateTypeIndex)
				{
					case 0:
					{
						flipper.showNext();
						break;
					}
					case 2:
					{
						flipper.showPrevious();
						break;
					}
				}
				break;
			}
			case 2:
			{
				flipper.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				switch (dateTypeIndex)
				{
					case 0:
					{
						flipper.showPrevious();
						break;
					}
					case 1:
					{
						flipper.showNext();
						break;
					}
				}
				break;
			}
		}
		// Recorded so the next call knows where the flipper stands, and so saveToBean can save it
		// as the frequency.
		dateTypeIndex = dateType.getSelectedItemPosition();
	}

	/**
	 * Writes a chosen time back into its field in the "hh:mm AM/PM" form the rest of the screen
	 * parses.
	 */
	private class TimeFieldListener implements OnTimeSetListener
	{
		private EditText timeField;

		public TimeFieldListener(EditText timeField)
		{
			this.timeField = timeField;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			String pm = (hourOfDay >= 12) ? "PM" : "AM";
			// Hour 12 becomes "00", so 13:05 shows as "01:05 PM" and 12:30 as "00:30 PM".
			// formatStoredTime adds 12 back for PM, keeping the round trip consistent.
			String hr = String.valueOf((hourOfDay % 12));
			hr = hr.length() == 1 ? "0" + hr : hr;

			String min = String.valueOf(minute);
			min = min.length() == 1 ? "0" + min : min;

			this.timeField.setText(hr + ":" + min + " " + pm);
		}
	}

	/**
	 * Reads the field once, so the dialog, built a single time, always opens at the time the field
	 * held when this ran, not at later picks. Example: "02:30 PM" gives pm "PM", hr 2, min 30,
	 * then hr 14.
	 */
	private void setupTimePicker(EditText timeField)
	{
		String pm = "";
		int hr = 0, min = 0;
		try
		{
			String str = timeField.getText().toString().trim();
			pm = str.substring(str.length() - 2);
			hr = Integer.parseInt(str.substring(0, 2));
			min = Integer.parseInt(str.substring(3, 5));
		}
		catch (Exception e)
		{

		}

		hr = pm.equals("PM") ? (hr + 12) : hr;

		final TimePickerDialog dialog = new TimePickerDialog(this, new TimeFieldListener(timeField), hr, min, false);
		timeField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.show();
			}
		});
	}

	/**
	 * Builds a new bean from the fields and widgets rather than updating the old one. This is only
	 * valid after bindViews has assigned the text fields. A parse failure is logged, and
	 * scheduleBean keeps the new bean filled up to the failing step.
	 */
	private void saveToBean()
	{
		try
		{
			scheduleBean = new ScheduleBean();
			scheduleBean.setEnabled(this.enabled);
			scheduleBean.setDF_METHOD(dateMethod);
			// Inverse of loadFromBean: 0 when dayRadio is checked, 1 otherwise.
			scheduleBean.setMS_METHOD(dayRadio.isChecked() ? 0 : 1);
			scheduleBean.setSCHEDULE_FREQUENCY(dateTypeIndex);
			scheduleBean.setDS_DAYS(Integer.parseInt(dayCountField.getText().toString()));
			scheduleBean.setWS_WEEKS(Integer.parseInt(weekCountField.getText().toString()));
			String weekdays = "";

			// Concatenates the 1-based slots of checked boxes, e.g. slots 0, 4 and 6 give "157";
			// none checked gives "".
			for (int j = 0; j < weekdayChecked.length; j++)
			{
				if (weekdayChecked[j])
				{
					weekdays += String.valueOf(j + 1);
				}
			}
			scheduleBean.setWS_WEEKDAYS(weekdays);

			scheduleBean.setMS0_DAY(Integer.parseInt(monthDayField.getText().toString()));
			scheduleBean.setMS0_MONTHS(Integer.parseInt(monthNumField.getText().toString()));
			scheduleBean.setMS1_MONTHS(Integer.parseInt(monthStepField.getText().toString()));
			scheduleBean.setMS1_PREFIX(monthPrefix);
			scheduleBean.setMS1_DAYNAME(monthDayName);
			// Times go back to stored "HH:mm:00" form. An unparsable time is stored as null.
			scheduleBean.setDF0_TIME(formatStoredTime(oaTimeField.getText().toString()));
			scheduleBean.setDF1_INTERVAL(Integer.parseInt(oeIntervalField.getText().toString()));
			scheduleBean.setDF1_UNIT(oeUnit);
			scheduleBean.setDF1_STARTING_AT(formatStoredTime(fromTimeField.getText().toString()));
			scheduleBean.setDF1_ENDING_AT(formatStoredTime(toTimeField.getText().toString()));

			scheduleBean.setReportCode(this.reportCode);
			scheduleBean.setReportDes(this.reportDescription);
			scheduleBean.setScheduleDes(this.scheduleDescView.getText().toString());
		}
		catch (Exception e)
		{
			RFormUtil.logException("ScheduleOptionsScreen.saveScreen", e);
		}
	}

	private String formatDisplayTime(String storedTime)
	{
		// store as "00:00:00"
		// display as "00:00 AM"
		int hour = 0;
		String min = "";

		String[] sparts = storedTime.split(":");
		// Example: "14:05:00" gives hour 14, so "PM" and hour 2, giving "02:05 PM". "9:5:00" gives
		// "09:05 AM". The seconds part is ignored.
		hour = Integer.parseInt(sparts[0]);
		String ampm = "AM";
		if (hour >= 12)
		{
			ampm = "PM";
			hour -= 12;
		}

		min = sparts[1];
		if (min.length() == 1)
		{
			min = "0" + min;
		}

		String result = "";
		if (hour < 10)
		{
			result = "0" + String.valueOf(hour) + ":" + min + " " + ampm;
		}
		else
		{
			result = String.valueOf(hour) + ":" + min + " " + ampm;
		}

		return result;
	}

	/**
	 * Example: "02:05 PM" gives hour 14, then "14" + ":05" + ":00" = "14:05:00". "09:30 AM" gives
	 * "9:30:00", padded to "09:30:00". On failure the error is reported and null is returned.
	 */
	private String formatStoredTime(String value)
	{
		String result = null;
		String ampm = "";
		int hour = 0;

		try
		{
			hour = Integer.parseInt(value.substring(0, 2));
			ampm = value.substring(value.length() - 2);
			if (ampm.equals("PM"))
			{
				// PM
				hour += 12;
			}
			result = String.valueOf(hour) + value.substring(2, 5) + ":00";
			if (hour < 10)
			{
				result = "0" + result;
			}
		}
		catch (Exception e)
		{
			RFormUtil.reportError("transformTime", e);
		}
		return result;
	}

	private String buildScheduleXml()
	{
		// Saves first so the XML matches what is on screen.
		this.saveToBean();
		return new ScheduleParser().getScheduleXml(this.scheduleBean);
	}

	/**
	 * Assigns each text field, fills it from the strings set by loadFromBean, and attaches its
	 * picker. A new number dialog is built on each click, so it opens at the field's current
	 * value.
	 */
	private void bindViews()
	{
		dayCountField = (EditText) this.findViewById(R.id.d_num);
		dayCountField.setText(dayCountText);
		dayCountField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createNumberPickerDialog(dayCountField, 1, 31).show();
			}
		});

		weekCountField = (EditText) this.findViewById(R.id.w_num);
		weekCountField.setText(weekCountText);
		weekCountField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createNumberPickerDialog(weekCountField, 1, 12).show();
			}
		});

		monthDayField = (EditText) this.findViewById(R.id.m_num0);
		monthDayField.setText(monthDayText);
		monthDayField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createNumberPickerDialog(monthDayField, 1, 31).show();
			}
		});
		monthNumField = (EditText) this.findViewById(R.id.m_num1);
		monthNumField.setText(monthNumText);
		monthNumField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createNumberPickerDialog(monthNumField, 1, 12).show();
			}
		});
		monthStepField = (EditText) this.findViewById(R.id.m_num2);
		monthStepField.setText(monthStepText);
		monthStepField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createNumberPickerDialog(monthStepField, 1, 12).show();
			}
		});

		oaTimeField = (EditText) this.findViewById(R.id.oa_time);
		oaTimeField.setText(oaTimeText);

		setupTimePicker(oaTimeField);

		oeIntervalField = (EditText) this.findViewById(R.id.oe_num);
		oeIntervalField.setText(oeIntervalText);
		oeIntervalField.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The interval may range from 1 to 1439.
				createNumberPickerDialog(oeIntervalField, 1, 1439).show();
			}
		});

		fromTimeField = (EditText) this.findViewById(R.id.from_time);
		fromTimeField.setText(fromTimeText);
		setupTimePicker(fromTimeField);
		toTimeField = (EditText) this.findViewById(R.id.to_time);
		toTimeField.setText(toTimeText);
		setupTimePicker(toTimeField);

	}

	/**
	 * The dialog starts at the field's number, or 0 if the text is not a number. OK copies the
	 * picker's shown value into the field; Cancel leaves the field as it was.
	 */
	private AlertDialog createNumberPickerDialog(final EditText field, int min, int max)
	{
		int value = 0;
		try
		{
			value = Integer.parseInt(field.getText().toString().trim());
		}
		catch (Exception e)
		{
		}

		final NumberPicker picker = new NumberPicker(this);
		picker.setRange(min, max);
		picker.setCurrent(value);
		picker.setOnChangeListener(new NumberPicker.OnChangedListener()
		{
			public void onChanged(NumberPicker changedPicker, int oldVal, int newVal)
			{
				picker.setCurrent(newVal);
			}
		});
		LinearLayout lp = new LinearLayout(this);
		picker.setAnimation(lp.getAnimation());
		lp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		lp.setGravity(Gravity.CENTER);
		lp.addView(picker);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dlg_name)).setView(lp).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Reads the value from the picker's child at index 1, which this code treats as
				// the picker's EditText.
				field.setText(((EditText) picker.getChildAt(1)).getText().toString());
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).create();
		return dialog;
	}

	/**
	 * Copies every bean value into the screen's fields. onCreate relies on this running before any
	 * widget is created.
	 */
	public void loadFromBean()
	{
		this.enabled = scheduleBean.isEnabled();
		dateMethod = scheduleBean.getDF_METHOD();
		dayMode = scheduleBean.getMS_METHOD() == 0;
		scheduleFrequency = scheduleBean.getSCHEDULE_FREQUENCY();
		dayCountText = String.valueOf(scheduleBean.getDS_DAYS());
		weekCountText = String.valueOf(scheduleBean.getWS_WEEKS());

		String weekdays = scheduleBean.getWS_WEEKDAYS();
		// A missing list or the literal text "null" leaves all boxes unchecked.
		if (weekdays != null && !weekdays.trim().equalsIgnoreCase("null"))
		{
			for (int i = 0; i < weekdays.length();)
			{
				// Since i is incremented before the comparison and the loop stops at length, this
				// always takes one character. Each digit d marks slot d-1, so "135" checks slots
				// 0, 2 and 4. Slots are only set, never cleared.
				int j = ++i <= weekdays.length() ? Integer.valueOf(weekdays.substring(i - 1, i)) : Integer.valueOf(weekdays.substring(i - 1));
				this.weekdayChecked[j - 1] = true;
			}
		}

		monthDayText = String.valueOf(scheduleBean.getMS0_DAY());
		monthNumText = String.valueOf(scheduleBean.getMS0_MONTHS());
		monthStepText = String.valueOf(scheduleBean.getMS1_MONTHS());
		monthPrefix = scheduleBean.getMS1_PREFIX();
		monthDayName = scheduleBean.getMS1_DAYNAME();

		oaTimeText = formatDisplayTime(scheduleBean.getDF0_TIME());
		oeIntervalText = String.valueOf(scheduleBean.getDF1_INTERVAL());
		oeUnit = scheduleBean.getDF1_UNIT();
		fromTimeText = formatDisplayTime(scheduleBean.getDF1_STARTING_AT());
		toTimeText = formatDisplayTime(scheduleBean.getDF1_ENDING_AT());

		reportCode = scheduleBean.getReportCode();
		reportDescription = scheduleBean.getReportDes();
		scheduleDescription = scheduleBean.getScheduleDes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 100)
			{
				// Only a successful return from the options screen replaces reportOption. The bean
				// itself is not updated from the result.
				this.reportOption = data.getStringExtra(this.getResources().getString(R.string.r_o_beans));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true for every key code marks each one as handled here.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Without a connection, the screen closes and nothing is sent.
				if (RFormUtil.isOnlineAvailable())
				{
					// The XML, status and description are captured on the UI thread before the
					// worker thread starts.
					final String scheduleXml = this.buildScheduleXml();
					final String status = enableCheck.isChecked() ? "R" : "D";
					final String description = scheduleDescView.getText().toString();

					this.showBusy();

					new Thread()
					{
						public void run()
						{
							// Stays true unless a failure dialog is shown, which closes the screen itself.
							boolean closeNow = true;
							try
							{
								boolean result = false;

								// Category 1000, or a screen opened without an element, creates a
								// new schedule. Any other category updates the element in place.
								if (reportElement == null || reportElement.getListCategory() == 1000)
								{
									// add new schedule
									result = WebServiceUtil.getInstance().scheduleReport(description, scheduleXml, status, reportCode, reportOption);
								}
								else
								{
									// The element is updated before the call, so it carries the
									// new values even if the server rejects them.
									reportElement.setScheduleDesp(scheduleDescView.getText().toString());
									reportElement.setScheduleOption(scheduleXml);
									reportElement.setStatus(status);
									reportElement.setReportOption(reportOption);

									// Elements not flagged for update send nothing. The return
									// still runs the finally block, which hides the busy dialog
									// and closes the screen.
									if (reportElement.isUpdate())
									{
										result = WebServiceUtil.getInstance().updateSchedule(reportElement.getScheduleCode(), description, scheduleXml, status, reportCode, reportOption);
										// The flag is cleared only on success, so a failed update
										// stays flagged.
										if (result) reportElement.setUpdate(false);
									}
									else
									{
										return;
									}
								}

								// Failure is reported in a dialog built on the UI thread; the screen
								// closes when the dialog is answered.
								if (!result)
								{
									closeNow = false;
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											TextView tv = new TextView(ScheduleOptionsScreen.this);
											// Category 1003 gets the update-failed text; every
											// other case, including no element, gets the
											// add-failed text.
											if (reportElement != null && reportElement.getListCategory() == 1003)
											{
												tv.setText(R.string.update_failed);
											}
											else
											{
												tv.setText(R.string.add_failed);
											}

											AlertDialog dialog = new AlertDialog.Builder(ScheduleOptionsScreen.this).setTitle(getResources().getString(R.string.dlg_name)).setView(tv).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int whichButton)
												{
													finish();
												}
											}).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int whichButton)
												{
													finish();
												}
											}).create();

											dialog.show();
										}
									});
								}
							}
							catch (Exception e)
							{
								// closeNow is still true here, so the finally block also closes
								// the screen after the error is shown.
								RFormUtil.logException("ScheduleOptionsScreen.onKeyDown", e);
								hideBusyDialog();
								showException(e);
							}
							finally
							{
								// Runs on every path, including the early return above.
								hideBusyDialog();
								if (closeNow) finish();
							}
						}
					}.start();
				}
				else
				{
					this.finish();
				}
				break;
			}
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only delegates. Screen state is rebuilt from the intent in onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}
}
