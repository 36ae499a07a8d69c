/*
 * Edits a form column's numeric value through an on-screen keypad instead of a text field. Each
 * digit, decimal or delete click builds a new string from the pending typedValue, or from the
 * committed value when nothing is pending. It shows that string in numberLabel, formatted with the
 * column's number format, and posts a delayed save. The save commits through setCurrentValue only
 * if typedValue and the label are unchanged when it runs, so a quick burst of keys commits once;
 * setCurrentValue then clears typedValue. bindColumn reads the column's size, format and read-only
 * flag, and setFormat derives the digit limits that digit clicks enforce.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import app.files.ValueHolder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RFormNumpadView extends ColumnEditorView {

	private TextView numberLabel;
	private Button digit0Button;
	private Button digit1Button;
	private Button digit2Button;
	private Button digit3Button;
	private Button digit4Button;
	private Button digit5Button;
	private Button digit6Button;
	private Button digit7Button;
	private Button digit8Button;
	private Button digit9Button;
	private Button decimalButton;
	private Button deleteButton;
	
	/**
	 * Column number format, stored only when it passes RFormUtil.isNumberFormat; it stays null
	 * until bindColumn finds such a format.
	 */
	private String formatPattern;
	/**
	 * Uncommitted keypad text; null means the next key starts from getCurrentValue().
	 */
	private String typedValue;
	/**
	 * Digit limits derived by setFormat; -1 means no limit is known, while 0 on the decimal side
	 * means no decimals are allowed.
	 */
	private int maxIntegerDigits = -1;
	private int maxDecimalDigits = -1;
	/**
	 * Wait before a keypad edit is committed; only the save whose snapshot still matches
	 * typedValue and the label at that time commits.
	 */
	private int updateDelayMillis = 500;
	
	private String getFormat() {
		return formatPattern;
	}
	
	/**
	 * Both limits are reset to -1 first, so a format that does not match the regex leaves typing
	 * unlimited. Commas and dollar signs are stripped before matching: "$#,##0.00" becomes
	 * "###0.00", where group 1 "###0" gives 4 integer digits and group 3 "00" gives 2 decimals;
	 * "#,##0" becomes "##0", giving 3 and 0.
	 */
	private void setFormat(String pattern) {
		formatPattern = pattern;
		
		maxIntegerDigits = -1;
		maxDecimalDigits = -1;
		
		if (!RFormUtil.isEmpty(pattern)){
			String format1Remove = pattern.replace(",", "");
			String format2Remove = format1Remove.replace("$", "");
			Pattern p = Pattern.compile("([#0]+)(\\.([#0]+))?");
	        Matcher m = p.matcher(format2Remove);
	        if(m.matches())
	        {
	            if (m.groupCount() >= 1 && !RFormUtil.isEmpty(m.group(1))) maxIntegerDigits = m.group(1).length(); else maxIntegerDigits = 0;
	            // Group 3 holds the digits after the point; with no point it is null, so the
	            // decimal limit becomes 0.
	            if (m.groupCount() >= 3 && !RFormUtil.isEmpty(m.group(3))) maxDecimalDigits = m.group(3).length(); else maxDecimalDigits = 0;
	        }
		}	
	}
	
	public RFormNumpadView(Context context, Column column) {
		this(context, null, 0, column);
	}

	public RFormNumpadView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
		super(context, attrs, defStyleAttr, column);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_rform_numpad, this, true);

		this.setBackground(this.getResources().getDrawable(R.drawable.rounded_border));		
		
		this.numberLabel = (TextView) this.findViewById(R.id.tvNumberLabel);
		this.digit0Button = (Button) this.findViewById(R.id.btnDigit0);
		this.digit1Button = (Button) this.findViewById(R.id.btnDigit1);
		this.digit2Button = (Button) this.findViewById(R.id.btnDigit2);
		this.digit3Button = (Button) this.findViewById(R.id.btnDigit3);
		this.digit4Button = (Button) this.findViewById(R.id.btnDigit4);
		this.digit5Button = (Button) this.findViewById(R.id.btnDigit5);
		this.digit6Button = (Button) this.findViewById(R.id.btnDigit6);
		this.digit7Button = (Button) this.findViewById(R.id.btnDigit7);
		this.digit8Button = (Button) this.findViewById(R.id.btnDigit8);
		this.digit9Button = (Button) this.findViewById(R.id.btnDigit9);
		this.decimalButton = (Button) this.findViewById(R.id.btnDecimal);
		this.deleteButton = (Button) this.findViewById(R.id.btnDelete);
	}

	/**
	 * Shared by all ten digit buttons; the character appended comes from the clicked button's own
	 * text, so the layout labels decide what is typed.
	 */
	private OnClickListener digitClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isEditBlocked()) {
				return;
			}
			
			if (view instanceof Button) {
				Button btn = (Button)view;
				String digit = btn.getText().toString();
				if (RFormUtil.isEmpty(digit)) return;
				
				// typedValue keeps what the user typed so far, so quick successive clicks are not lost
				// while the delayed save below is pending; it is cleared by setCurrentValue
				final ValueHolder<String> f = new ValueHolder<String>(typedValue != null ? typedValue : getCurrentValue() != null ? getCurrentValue() : ""); // current value
				f.set(f.get() + digit);
				
				// check upper & decimal limits
				if ((maxIntegerDigits > 0) || (maxDecimalDigits > 0)) {
					Pattern p = Pattern.compile("([0-9]+)(\\.([0-9]+))?");
			        Matcher m = p.matcher(f.get());
			        if (m.matches())
			        {
			            // check intergral part length
			            if ((maxIntegerDigits >= 0) && (m.groupCount() >= 1) && (!RFormUtil.isEmpty(m.group(1)))) {
			            	if (m.group(1).length() > maxIntegerDigits) return;
			            }

			            // check decimal part length
			            if ((maxDecimalDigits >= 0) && (m.groupCount() >= 3) && (!RFormUtil.isEmpty(m.group(3)))) {
			            	if (m.group(3).length() > maxDecimalDigits) return;
			            }
			            
			        }
				}
				
				// saved typed value so we don'a actually change the value if user types two numbers or digit+delete in fast interval
				typedValue = f.get();
				
				// keep currency and other formatting
				final ValueHolder<String> l = new ValueHolder<String>(f.get());
				if (!RFormUtil.isEmpty(formatPattern)) {
					String newvalue = RFormUtil.formatText(typedValue, formatPattern);
					if (newvalue != null) l.set(newvalue);
				}
				
				numberLabel.setText(l.get());
				
				// save value to the column
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((f.get()).equals(typedValue) && (numberLabel.getText().equals(l.get()))) {
							setCurrentValue(f.get());
						}
					}
				}, updateDelayMillis);
			}

		}
	};
	
	/**
	 * Adds a decimal point to the label and typedValue, then posts the same delayed save as a
	 * digit, so the point reaches the column even if no key follows.
	 */
	private OnClickListener decimalClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// typedValue keeps what the user typed so far, so quick successive clicks are not lost;
			// it is cleared by setCurrentValue
			String value = typedValue != null ? typedValue : getCurrentValue() != null ? getCurrentValue() : ""; // current value
			
			if (isEditBlocked()) {
				return;
			}
		
			// decimals allowed?
			if (maxDecimalDigits == 0) return;
			
			// contains decimal point already?
			if (value.contains(".")) return;

			// An empty value becomes "0." so the point is never the first character.
			if (RFormUtil.isEmpty(value)) value = "0";
			value = value + ".";
			
			// saved typed value so we don'a actually change the value if user types two numbers or digit+delete in fast interval
			typedValue = value;
			
			// keep currency and other formatting
			if (!RFormUtil.isEmpty(formatPattern)) {
				String newvalue = RFormUtil.formatText(typedValue, formatPattern);
				// If the formatted text lacks the trailing point, one is appended so the label
				// still shows the point just typed.
				if (newvalue != null) {
					if (!newvalue.endsWith(".")) value = newvalue + ".";
					else value = newvalue;
				}
			}
			
			numberLabel.setText(value);
			
			final String f = typedValue;
			final String l = value;
			// The snapshots f and l let the run method tell whether another key has been pressed
			// since this one.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (f.equals(typedValue) && numberLabel.getText().toString().equals(l)) {
						setCurrentValue(f);
						// the point stays typed, so the next digit follows it
						typedValue = f;
					}
				}
			}, updateDelayMillis);
		}
	};
	
	/**
	 * Drops the last character of the pending or committed value; a value of one character or less
	 * becomes an empty string, so "12.5" becomes "12." and "7" becomes "".
	 */
	private OnClickListener deleteClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// typedValue keeps what the user typed so far, so quick successive clicks are not lost
			// while the delayed save below is pending; it is cleared by setCurrentValue
			final ValueHolder<String> f = new ValueHolder<String>(typedValue != null ? typedValue : getCurrentValue() != null ? getCurrentValue() : ""); // current value

			if (isEditBlocked()) {
				return;
			}
		
			if ((!RFormUtil.isEmpty(f.get()))&&(f.get().length() > 1)) {
				f.set(f.get().substring(0, f.get().length()-1));
			}
			else {
				f.set("");
			}
			
			// saved typed value so we don'a actually change the value if user types two numbers or digit+delete in fast interval
			typedValue = f.get();
			
			// keep currency and other formatting
			final ValueHolder<String> l = new ValueHolder<String>(f.get());
			if (!RFormUtil.isEmpty(formatPattern)) {
				String newvalue = RFormUtil.formatText(typedValue, formatPattern);
				if (newvalue != null) l.set(newvalue);
			}
			
			numberLabel.setText(l.get());
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((f.get()).equals(typedValue) && (numberLabel.getText().equals(l.get()))) {
						setCurrentValue(f.get());
					}
				}
			}, updateDelayMillis);
		}
	};

	/**
	 * A long press on delete empties the value at once; returning false reports the long press as
	 * not handled.
	 */
	private OnLongClickListener clearClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (!isEditBlocked()) {
				clearValue();
			}
			return false;
		}
	};
	
	/**
	 * Sizes and places the keypad from the column, picks its number format and wires or unwires
	 * the keys. Width example: a column 100 dp wide is raised to 150 dp, converted to pixels and
	 * scaled for font size; height is then width * 3 / 2, so 300 px wide gives 450 px high.
	 * Sub-detail columns with a positive width or height use those numbers unchanged.
	 */
	@Override
	protected void bindColumn(Column column) {
		int width = 0;
		if (column.isSubDetailColumn() && (column.getWidth()>0)) width = column.getWidth();
		else width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(150, column.getWidth())));
	
		int height = 0;
		if (column.isSubDetailColumn() && (column.getHeight()>0)) height = column.getHeight();
		else height = (width * 3) / 2;
		
		int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
		int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));
		
		if (!RFormUtil.isEmpty(column.getFormat()) && RFormUtil.isNumberFormat(column.getFormat())) {
			setFormat(column.getFormat());
		}
		
		// The point key is shown when there is no number format or the format contains a point;
		// otherwise it is INVISIBLE, so it keeps its place in the key grid.
		if (RFormUtil.isEmpty(getFormat()) || (formatPattern.contains("."))) {
			decimalButton.setVisibility(View.VISIBLE);
		} else {
			decimalButton.setVisibility(View.INVISIBLE);
		}
		
		// Read-only columns get no listeners, so the keys do nothing; in the other case each
		// listener still checks isEditBlocked on every click.
		if (column.isReadOnly()) {
			digit0Button.setOnClickListener(null);
			digit1Button.setOnClickListener(null);
			digit2Button.setOnClickListener(null);
			digit3Button.setOnClickListener(null);
			digit4Button.setOnClickListener(null);
			digit5Button.setOnClickListener(null);
			digit6Button.setOnClickListener(null);
			digit7Button.setOnClickListener(null);
			digit8Button.setOnClickListener(null);
			digit9Button.setOnClickListener(null);
			decimalButton.setOnClickListener(null);
			deleteButton.setOnClickListener(null);
			deleteButton.setLongClickable(false);
			deleteButton.setOnLongClickListener(null);
		} else {
			digit0Button.setOnClickListener(digitClickListener);
			digit1Button.setOnClickListener(digitClickListener);
			digit2Button.setOnClickListener(digitClickListener);
			digit3Button.setOnClickListener(digitClickListener);
			digit4Button.setOnClickListener(digitClickListener);
			digit5Button.setOnClickListener(digitClickListener);
			digit6Button.setOnClickListener(digitClickListener);
			digit7Button.setOnClickListener(digitClickListener);
			digit8Button.setOnClickListener(digitClickListener);
			digit9Button.setOnClickListener(digitClickListener);
			decimalButton.setOnClickListener(decimalClickListener);
			deleteButton.setOnClickListener(deleteClickListener);
			deleteButton.setLongClickable(true);
			deleteButton.setOnLongClickListener(clearClickListener);
		}
		
		if (column.getColor() != null && !RFormUtil.isEmpty(column.getColor().getDefaultColor())) {
			numberLabel.setTextColor(RFormUtil.parseHexColor(column.getColor().getDefaultColor()));
		}
		
		// The label starts with the raw column format applied to an empty string, even when that
		// format failed the number-format check.
		if (!RFormUtil.isEmpty(column.getFormat())) {
			String formatted = RFormUtil.formatText("", column.getFormat());
			numberLabel.setText(formatted);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.setMargins(left, top, 0, 0);
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Runs only when the value really changes, with null handled on both sides: null to "5" passes
	 * the first test, "5" to null passes the second, and null to null passes neither and returns
	 * without clearing typedValue. The base value is stored before the changing flag is raised,
	 * and the label is rewritten only if its text differs from the formatted value. The finally
	 * block lowers the flag and clears typedValue even if a listener throws.
	 */
	@Override
	public void setCurrentValue(String value) {
		if ((value != null && !value.equals(this.getCurrentValue()))
				|| (this.getCurrentValue() != null && !this.getCurrentValue().equals(value))) {
	
			String oldValue = null;
			try {
				oldValue = getCurrentValue();
				super.setCurrentValue(value);
				setIsValueChanging(true);
				
				// Conditional colour is applied here only when the column's colour rule names no
				// source column.
				if (getColumn() != null && getColumn().getColor() != null && RFormUtil.isEmpty(getColumn().getColor().getSourceColumnName())) {
					onValueSet(value);
				}
				
				String display = value;
				if (!RFormUtil.isEmpty(getFormat())) {
					display = RFormUtil.formatText(value, getFormat());
				}
				
				if (display != null && display.contentEquals(numberLabel.getText().toString())) {
					// already displayed
				} else {
					numberLabel.setText(display);
				}
				
				if (getValueChangedListener() != null) {
					getValueChangedListener().onValueChanged(this, oldValue, value);
				}
			} finally {
				setIsValueChanging(false);
				
				// clear the typed value after the view has been updated
				typedValue = null;
			}
		}
	}
	
	/**
	 * Colours the label with the column's conditional colour for this value; nothing happens when
	 * there is no colour rule or the view is disabled.
	 */
	@Override
	public void onValueSet(String value) {
		if (getColumn() == null || getColumn().getColor() == null || isDisabled()) return;
		numberLabel.setTextColor(getConditionalColor(value, getColumn().getColor()));
	}
}
