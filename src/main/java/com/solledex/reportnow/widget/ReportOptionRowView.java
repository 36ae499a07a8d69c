/*
 * Builds one editable report-option row: an operator label and icon, plus a from and a to token
 * field, each with an icon that opens a date picker or a token picker dialog. Callers set the
 * options bean and report code and then call initialize. initialize reads the bean's type and
 * operator, applies the operator's visibility, seeds date or stored tokens and wires every
 * listener. The pickers report back through listeners that change optionsBean or the fields, and
 * getOptions later writes the fields' tokens back into that same bean as comma-joined strings.
 */
package com.solledex.reportnow.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dialog.OperatorPickerDialog;
import dialog.TokenPickerDialog;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.ReportBean;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.util.RFormUtil;
import com.tokenautocomplete.TokenCompleteTextView;

import adapter.ReportSuggestionAdapter;
import app.rform.ui.DatePickerFragment;

import java.util.Calendar;

public class ReportOptionRowView extends LinearLayout implements TokenCompleteTextView.TokenListener {
	/**
	 * Kept from the constructor and cast to AppCompatActivity or FragmentActivity when a dialog is
	 * shown, so the row must live in such an activity.
	 */
	private Context context = null;
	/**
	 * Supplies name, type, operator and the two stored values; the operator listener and
	 * getOptions change it in place, and updateOperatorState and getOptions use it without a null
	 * check.
	 */
	private ReportOptionsBean optionsBean = null;
	/**
	 * Passed to the picker dialogs and the suggestion adapters with the option id to choose which
	 * values they offer.
	 */
	private String reportCode = null;

    /**
     * Set in initialize from the option type; when true the icons open calendar pickers instead of
     * token pickers.
     */
    private boolean isDate = false;
    /**
     * Date each picker opens on: parsed from the stored value or today in loadDateFields, then
     * replaced by each picked date.
     */
    private Calendar fromDate = null;
    private Calendar toDate = null;
    /**
     * The picker currently shown for each side, or null; it is dismissed and cleared before a new
     * one opens and after a pick or cancel.
     */
    private DatePickerFragment fromPicker = null;
    private DatePickerFragment toPicker = null;

	private ImageView operatorIcon = null;
	private TextView optionNameView = null;
	private TextView operatorText = null;
	private TextView fromLabel = null;
	private TextView toLabel = null;
	private ReportOptionLookupView fromView = null;
	private ReportOptionLookupView toView = null;
	private ImageView fromIcon = null;
	private ImageView toIcon = null;
	
	/**
	 * Created in initialize and null before it; the picker dialogs call them back with the user's
	 * choice.
	 */
	private OperatorPickerDialog.OperatorSelectListener operatorListener = null;
	private TokenPickerDialog.TokenSelectListener fromListener = null;
	private TokenPickerDialog.TokenSelectListener toListener = null;
	
	/**
	 * Only inflates and binds the child views; nothing shows option data until setOptionsBean,
	 * setReportCode and initialize have run.
	 */
	public ReportOptionRowView(final Context context) {
		super(context);
		this.context = context;
		
		bindViews();
	}
	
	/**
	 * Values are expected as yyyy-MM-dd, e.g. "2023-04-09" gives year 2023, month index 3
	 * (Calendar months start at 0) and day 9. A null value or one whose trimmed length is not 10
	 * leaves today's date. The substrings come from the trimmed string.
	 */
	private void loadDateFields() {
        if (isDate == false) {
            return;
        }

        // getInstance gives the current date and time; only year, month and day are overwritten
        // below, so the time of day stays the current one.
        fromDate = Calendar.getInstance();
        if ((optionsBean.getValue1() != null) && (optionsBean.getValue1().trim().length() == 10)) {
            String dateString = optionsBean.getValue1().trim();
            int year = Integer.parseInt(dateString.substring(0, 4));
            int month = Integer.parseInt(dateString.substring(5, 7)) - 1;
            int day = Integer.parseInt(dateString.substring(8));
            fromDate.set(Calendar.YEAR, year);
            fromDate.set(Calendar.MONTH, month);
            fromDate.set(Calendar.DAY_OF_MONTH, day);
        }
        // Only with no stored value is a token for today's date added; loadTokens adds stored ones.
        if (RFormUtil.isEmpty(optionsBean.getValue1(), true)) {
            addDateToken(fromView, fromDate);
        }

        toDate = Calendar.getInstance();
        if ((optionsBean.getValue2() != null) && (optionsBean.getValue2().trim().length() == 10)) {
            String dateString = optionsBean.getValue2().trim();
            int year = Integer.parseInt(dateString.substring(0, 4));
            int month = Integer.parseInt(dateString.substring(5, 7)) - 1;
            int day = Integer.parseInt(dateString.substring(8));
            toDate.set(Calendar.YEAR, year);
            toDate.set(Calendar.MONTH, month);
            toDate.set(Calendar.DAY_OF_MONTH, day);
        }
        if (RFormUtil.isEmpty(optionsBean.getValue2(), true)) {
            addDateToken(toView, toDate);
        }
    }

    /**
     * Needs the row's context to be an AppCompatActivity, or the cast throws.
     */
    private void showTokenPicker(final TokenPickerDialog.TokenSelectListener listener) {
		// Force focus off the text views
		requestFocus();
		AppCompatActivity context = (AppCompatActivity)this.context;
		// The dialog receives the report code and option id to list choices; the picked bean goes
		// to the given listener, which adds it to its field.
		TokenPickerDialog dialog = TokenPickerDialog.newInstance(listener, reportCode, optionsBean.getId());
		dialog.show(context.getSupportFragmentManager(),"OptionsDialog");
	}
	
	private void showOperatorPicker() {
		// Force focus off the text views
		requestFocus();
		AppCompatActivity context = (AppCompatActivity)this.context;
		// operatorListener exists here because this is reached only from click listeners set in
		// initialize after it is created.
		OperatorPickerDialog dialog = OperatorPickerDialog.newInstance(reportCode, optionsBean.getId(), operatorListener);
		dialog.show(context.getSupportFragmentManager(), "OptionsDialog");
	}
	
	/**
	 * Sets the operator label, empties both fields, then shows or hides them: ALL hides both
	 * sides, IN and NOT show both, INC and EXC show only the from side. Matching ignores case, an
	 * operator outside these five leaves icon and visibility as they were, and the operator must
	 * not be null because equalsIgnoreCase is called on it.
	 */
	private void updateOperatorState() {
		operatorText.setText(optionsBean.getOperator());
		// On an operator change the entered tokens are dropped; in initialize, loadTokens and
		// loadDateFields refill them afterwards.
		fromView.clearAsync();
		toView.clearAsync();

		if (optionsBean.getOperator().equalsIgnoreCase("ALL")) {
			operatorIcon.setImageResource(R.drawable.op_all);
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.GONE);
			fromIcon.setVisibility(View.GONE);
			toIcon.setVisibility(View.GONE);
			fromLabel.setVisibility(View.GONE);
			toLabel.setVisibility(View.GONE);
		} else if (optionsBean.getOperator().equalsIgnoreCase("IN")) {
			operatorIcon.setImageResource(R.drawable.op_in);
			fromView.setVisibility(View.VISIBLE);
			toView.setVisibility(View.VISIBLE);
			fromIcon.setVisibility(View.VISIBLE);
			toIcon.setVisibility(View.VISIBLE);
			fromLabel.setVisibility(View.VISIBLE);
			toLabel.setVisibility(View.VISIBLE);
		} else if (optionsBean.getOperator().equalsIgnoreCase("NOT")) {
			operatorIcon.setImageResource(R.drawable.op_not);
			fromView.setVisibility(View.VISIBLE);
			toView.setVisibility(View.VISIBLE);
			fromIcon.setVisibility(View.VISIBLE);
			toIcon.setVisibility(View.VISIBLE);
			fromLabel.setVisibility(View.VISIBLE);
			toLabel.setVisibility(View.VISIBLE);
		} else if (optionsBean.getOperator().equalsIgnoreCase("INC")) {
			operatorIcon.setImageResource(R.drawable.op_inc);
			fromView.setVisibility(View.VISIBLE);
			toView.setVisibility(View.GONE);
			fromIcon.setVisibility(View.VISIBLE);
			toIcon.setVisibility(View.GONE);
			fromLabel.setVisibility(View.VISIBLE);
			toLabel.setVisibility(View.GONE);
		} else if (optionsBean.getOperator().equalsIgnoreCase("EXC")) {
			operatorIcon.setImageResource(R.drawable.op_exc);
			fromView.setVisibility(View.VISIBLE);
			toView.setVisibility(View.GONE);
			fromIcon.setVisibility(View.VISIBLE);
			toIcon.setVisibility(View.GONE);
			fromLabel.setVisibility(View.VISIBLE);
			toLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns each stored comma-separated value into tokens, one bean per piece with the piece as
	 * its name, untrimmed: "a, b" gives "a" and " b". The lookup view trims names when drawing
	 * them, and getOptions trims when reading them back.
	 */
	private void loadTokens() {
		// With no options bean there is nothing to load.
		if (optionsBean == null) {
			return;
		}

		String value1 = optionsBean.getValue1();
		String value2 = optionsBean.getValue2();
		
		if (!RFormUtil.isEmpty(value1)) {
			String[] values = value1.split(",");
			for (String value : values) {
				ReportBean bean = new ReportBean();
				bean.setName(value);
				fromView.addObjectAsync(bean);
			}
		}
		
		if (!RFormUtil.isEmpty(value2)) {
			String[] values = value2.split(",");
			for (String value : values) {
				ReportBean bean = new ReportBean();
				bean.setName(value);
				toView.addObjectAsync(bean);
			}
		}
	}

    // Removes the date token if it is already present, otherwise adds it
    private void addDateToken(ReportOptionLookupView view, Calendar date) {
        // Builds the same yyyy-MM-dd form loadDateFields parses, e.g. year 2023, month index 3,
        // day 9 gives "2023-04-09".
        String dateString = padThree(date.get(Calendar.YEAR)) + "-" +
                padTwo(date.get(Calendar.MONTH) + 1) + "-" +
                padTwo(date.get(Calendar.DAY_OF_MONTH));
        ReportBean bean = new ReportBean();
        bean.setName(dateString);
        boolean exists = false;
        // The lookup is done by equals against every current token, so picking a date that is
        // already shown takes it away again.
        for (Object x : view.getObjects()) {
            if ((x instanceof ReportBean) && (x.equals(bean))) {
                exists = true;
                break;
            }
        }
        if (exists) {
            view.removeObjectAsync(bean);
        } else {
            view.addObjectAsync(bean);
        }
    }
	
	private void bindViews() {
		// Inflates into this row as parent, so the layout's children become the row's own; the
		// findViewById calls below depend on it.
		LinearLayout.inflate(getContext(), R.layout.list_cell_report_option_lookup, this);
		
		operatorIcon = (ImageView)findViewById(R.id.iv_operator);
		optionNameView = (TextView)findViewById(R.id.tv_option_name);
		operatorText = (TextView)findViewById(R.id.tv_operator);
		fromLabel = (TextView)findViewById(R.id.tv_from);
		toLabel = (TextView)findViewById(R.id.tv_to);
		fromView = (ReportOptionLookupView)findViewById(R.id.rolv_from);
		toView = (ReportOptionLookupView)findViewById(R.id.rolv_to);
		fromIcon = (ImageView)findViewById(R.id.iv_from);
		toIcon = (ImageView)findViewById(R.id.iv_to);
	}

    /**
     * Adds a leading zero below 10: 4 gives "04", 12 stays "12".
     */
    private String padTwo(int value) {
        String str = String.valueOf(value);
        if (value < 10) {
            str = "0" + str;
        }

        return str;
    }

    /**
     * Left-pads to four characters: 7 gives "0007", 99 gives "0099", 999 gives "0999"; four or
     * more digits are unchanged.
     */
    private String padThree(int value) {
        String str = String.valueOf(value);
        switch (str.length()) {
            case 1:
                str = "000" + str;
                break;
            case 2:
                str = "00" + str;
                break;
            case 3:
                str = "0" + str;
                break;
            default:
                break;
        }

        return str;
    }

	/**
	 * Wraps the value in quotes if it contains commas
	 * @param value the value to be wrapped if needed.
	 */
	public String quoteToken(String value) {
		String tmp = value;
		// Values without a comma are returned as given. A value that also holds a double quote is
		// wrapped in single quotes instead, e.g. a,b gives "a,b" and x"y,z gives 'x"y,z'.
		if (tmp.contains(",")) {
			if (tmp.contains("\"")) {
				tmp = String.format("'%1$s'", tmp);
			} else {
				tmp = String.format("\"%1$s\"", tmp);
			}
		}
		return tmp;
	}
	
	/**
	 * Joins each field's trimmed token names with commas, skipping blank ones and quoting them
	 * only under INC or EXC. For example, tokens " a " and "b,c" give a,"b,c" with INC but a,b,c
	 * with IN. The result is then stored by operator, and the same bean instance is returned.
	 */
	public ReportOptionsBean getOptions() {
		String operator = optionsBean.getOperator();
		String value1 = "";
		for (int t = 0; t < fromView.getObjects().size(); t++) {
			// Tokens are read through getObjects and cast to ReportBean, which is the type the
			// lookup view creates.
			String val = (((ReportBean)fromView.getObjects().get(t)).getName()).trim();
			if (val.length() > 0) {
				if ((operator != null)
						&& (operator.equalsIgnoreCase("INC") || operator.equalsIgnoreCase("EXC"))) {
					val = quoteToken(val);
				}
				if (value1.length() > 0) {
					value1 = value1 + ",";
				}
				value1 = value1 + val;
			}
		}

		String value2 = "";
		for (int t = 0; t < toView.getObjects().size(); t++) {
			String val = (((ReportBean)toView.getObjects().get(t)).getName()).trim();
			if (val.length() > 0) {
				if ((operator != null)
						&& (operator.equalsIgnoreCase("INC") || operator.equalsIgnoreCase("EXC"))) {
					val = quoteToken(val);
				}
				if (value2.length() > 0) {
					value2 = value2 + ",";
				}
				value2 = value2 + val;
			}
		}

		// ALL stores empty values on both sides, INC and EXC clear value2, IN and NOT keep both;
		// any other operator leaves the stored values untouched.
		if (operator.equalsIgnoreCase("ALL")) {
			optionsBean.setValue1("");
			optionsBean.setValue2("");
		} else if (operator.equalsIgnoreCase("IN")) {
			optionsBean.setValue1(value1);
			optionsBean.setValue2(value2);
		} else if (operator.equalsIgnoreCase("NOT")) {
			optionsBean.setValue1(value1);
			optionsBean.setValue2(value2);
		} else if (operator.equalsIgnoreCase("INC")) {
			optionsBean.setValue1(value1);
			optionsBean.setValue2("");
		} else if (operator.equalsIgnoreCase("EXC")) {
			optionsBean.setValue1(value1);
			optionsBean.setValue2("");
		}

		return this.optionsBean;
	}
	
	/**
	 * Only stores the bean; the views change only when initialize runs afterwards.
	 */
	public void setOptionsBean(ReportOptionsBean optionsBean) {
		this.optionsBean = optionsBean;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
	
	/**
	 * Expects setOptionsBean and setReportCode to have been called; with no bean only the focus
	 * setting below applies.
	 */
	public void initialize() {
		// Lets the row itself take focus, which the pickers' requestFocus calls rely on to pull
		// focus off the token fields.
		this.setFocusableInTouchMode(true);

        if (optionsBean != null) {
            if (optionsBean.getType() != null) {
                // Compared after trimming and case-sensitively: " DATE " matches but "date" does
                // not; a null type leaves isDate false.
                isDate = optionsBean.getType().trim().equals("DATE");
            }

            // Clears the fields first (cleared asynchronously), so the date tokens added below stay.
            updateOperatorState();

            if (isDate) {
                loadDateFields();

                fromIcon.setImageResource(R.drawable.ic_action_calendar);
                toIcon.setImageResource(R.drawable.ic_action_calendar);
            }

            operatorListener = new OperatorPickerDialog.OperatorSelectListener() {
			@Override
			public void onOperatorSelected(String newOperator) {
                    // Picking the same operator again, in any case, changes nothing, so the
                    // entered tokens are not cleared.
                    if (!optionsBean.getOperator().equalsIgnoreCase(newOperator)) {
                        optionsBean.setOperator(newOperator);
                        updateOperatorState();
                    }
				}
			};

			fromListener = new TokenPickerDialog.TokenSelectListener() {
				@Override
				public void onTokenSelected(ReportBean bean) {
					// Adds the picked bean straight to the from field; the lookup view's
					// shouldIgnoreToken drops one already present.
					fromView.addObjectSync(bean);
				}
			};
			
			toListener = new TokenPickerDialog.TokenSelectListener() {
				@Override
				public void onTokenSelected(ReportBean bean) {
					toView.addObjectSync(bean);
				}
			};

			optionNameView.setText(optionsBean.getName());

			operatorIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOperatorPicker();
				}
			});
			operatorText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOperatorPicker();
				}
			});

			// setup from lookup
			ReportSuggestionAdapter fromAdapter = new ReportSuggestionAdapter(context, android.R.layout.simple_list_item_2, reportCode, optionsBean.getId());
			this.fromView.setAdapter(fromAdapter);
			// Suggestions start after the first typed character.
			this.fromView.setThreshold(1);
			// With the Delete style, tapping a token removes it.
			this.fromView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
			// Keeps every token shown when the field is unfocused instead of collapsing them.
			this.fromView.allowCollapse(false);
			this.fromView.setFocusableInTouchMode(true);
			this.fromView.setTokenListener(new TokenCompleteTextView.TokenListener<ReportBean>() {

				@Override
				public void onTokenAdded(ReportBean token) {
					// Under IN or NOT each field holds one value: once a second token arrives, the
					// new one is removed again.
					if ((optionsBean.getOperator().equalsIgnoreCase("IN") || (optionsBean.getOperator().equalsIgnoreCase("NOT")))
							&& (fromView.getObjects().size() > 1)) {
						fromView.removeObjectAsync(token);
					}
				}

				@Override
				public void onTokenRemoved(ReportBean token) {
					
				}

				@Override
				public void onTokenIgnored(ReportBean token) {
					
				}

			});
			
			fromView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// A null event means the keyboard's action button fired rather than a hardware
					// key; Next is consumed so focus does not move on, and other actions return
					// false to keep the default handling.
					if (event == null) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// display current text as token value
							String value = v.getText().toString().trim();
							if (!RFormUtil.isEmpty(value) && !value.endsWith(",")) {
								// Only the text after the last comma becomes the token, e.g. "a,
								// b" gives "b". A comma at position 0 leaves the whole text, and
								// text that ends with a token's comma holds nothing to add.
								if ((value.lastIndexOf(',') > 0) && (value.length() > (value.lastIndexOf(',')+1))) {
									value = value.substring(value.lastIndexOf(',') + 1).trim();
								}
								
								if (!RFormUtil.isEmpty(value)) {
									fromView.addObjectAsync(fromView.defaultObject(value));
								}
							}

							// Clearing focus also makes the lookup view complete pending text
							// through its onFocusChanged, and performCompletion then completes
							// whatever text is left.
							fromView.clearFocus();
							fromView.performCompletion();
						} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
							return true;
						}
					}
					return false;
				}
			});

			// setup to lookup
			ReportSuggestionAdapter toAdapter = new ReportSuggestionAdapter(context, android.R.layout.simple_list_item_2, reportCode, optionsBean.getId());
			this.toView.setAdapter(toAdapter);
			this.toView.setThreshold(1);
			this.toView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
			this.toView.allowCollapse(false);
			this.toView.setFocusableInTouchMode(true);
			this.toView.setTokenListener(new TokenCompleteTextView.TokenListener<ReportBean>() {

				@Override
				public void onTokenAdded(ReportBean token) {
					// Same one-value rule as the from field, applied to the to side.
					if ((optionsBean.getOperator().equalsIgnoreCase("IN") || (optionsBean.getOperator().equalsIgnoreCase("NOT")))
							&& (toView.getObjects().size() > 1)) {
						toView.removeObjectAsync(token);
					}
				}

				@Override
				public void onTokenRemoved(ReportBean token) {
					
				}

				@Override
				public void onTokenIgnored(ReportBean token) {
					
				}

			});
			toView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (event == null) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// display current text as token value
							String value = v.getText().toString().trim();
							if (!RFormUtil.isEmpty(value) && !value.endsWith(",")) {
								// Same rule as the from field: only text after the last comma past
								// the start becomes the token.
								if ((value.lastIndexOf(',') > 0) && (value.length() > (value.lastIndexOf(',')+1))) {
									value = value.substring(value.lastIndexOf(',') + 1).trim();
								}
								
								if (!RFormUtil.isEmpty(value)) {
									toView.addObjectAsync(toView.defaultObject(value));
								}
							}

							toView.clearFocus();
							toView.performCompletion();
						} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
							return true;
						}
					}
					return false;
				}
			});

			// Runs after both token listeners are set, so stored values pass through onTokenAdded
			// and its IN and NOT one-value limit.
			loadTokens();

			fromIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Date options open a single-date calendar; other options open the token
					// picker dialog for this side.
					if (isDate) {
                        final SublimeOptions options = new SublimeOptions();
                        options.setCanPickDateRange(false);

                        if (fromDate != null) {
                            options.setDisplayOptions(
                                    SublimeOptions.ACTIVATE_DATE_PICKER);
                            options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                            // Opens on the current from date; the month is given as Calendar's
                            // 0-based index, as read from fromDate.
                            options.setDateParams(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
                        }

                        final Bundle bundle = new Bundle();
                        bundle.putParcelable("SUBLIME_OPTIONS", options);

                        // Shared by the cleanup below and the picker callbacks; it closes
                        // whichever picker fromPicker holds at that moment and clears the field.
                        final Runnable dismissDialog = new Runnable() {
                            @Override
                            public void run() {
                                if (fromPicker != null)
                                {
                                    fromPicker.dismiss();
                                    fromPicker = null;
                                }
                            }
                        };

                        // Closes a picker still open from an earlier tap, so at most one from
                        // picker exists.
                        dismissDialog.run();

                        fromPicker = new DatePickerFragment();
                        fromPicker.setArguments(bundle);

                        fromPicker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                        // The context must be a FragmentActivity, or the cast throws.
                        fromPicker.show(((FragmentActivity)context).getSupportFragmentManager(), "FROM_CALENDAR_FRAGMENT");

                        fromPicker.setListener(new DatePickerFragment.PickerListener() {
                            @Override
                            public void onDateTimeSet(SelectedDate selectedDate,
                                                                 int hourOfDay, int minute,
                                                                 SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                                 String recurrenceRule) {
                                // The picked day becomes the date the next picker opens on, and it
                                // is toggled in the field: picking a date already present removes
                                // it.
                                fromDate = selectedDate.getFirstDate();
                                addDateToken(fromView, fromDate);
                                dismissDialog.run();
                            }

                            @Override
                            public void onCancelled() {
                                dismissDialog.run();
                            }
                        }
                        );
                    } else {
                        showTokenPicker(fromListener);
                    }
				}
			});
			
			toIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors the from icon for the to side, using toDate, toPicker and its own
					// fragment tag.
					if (isDate) {
                        final SublimeOptions options = new SublimeOptions();
                        options.setCanPickDateRange(false);

                        if (toDate != null) {
                            options.setDisplayOptions(
                                    SublimeOptions.ACTIVATE_DATE_PICKER);
                            options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                            options.setDateParams(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));
                        }

                        final Bundle bundle = new Bundle();
                        bundle.putParcelable("SUBLIME_OPTIONS", options);

                        final Runnable dismissDialog = new Runnable() {
                            @Override
                            public void run() {
                                if (toPicker != null)
                                {
                                    toPicker.dismiss();
                                    toPicker = null;
                                }
                            }
                        };

                        // Closes a picker still open from an earlier tap, so at most one to picker
                        // exists.
                        dismissDialog.run();

                        toPicker = new DatePickerFragment();
                        toPicker.setArguments(bundle);

                        toPicker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                        toPicker.show(((FragmentActivity)context).getSupportFragmentManager(), "TO_CALENDAR_FRAGMENT");

                        toPicker.setListener(new DatePickerFragment.PickerListener() {
                                                         @Override
                                                         public void onDateTimeSet(SelectedDate selectedDate,
                                                                                              int hourOfDay, int minute,
                                                                                              SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                                                              String recurrenceRule) {
                                                             // The picked day becomes the date the next to picker
                                                             // opens on; addDateToken adds it, or removes it if
                                                             // it is already shown.
                                                             toDate = selectedDate.getFirstDate();
                                                             addDateToken(toView, toDate);
                                                             dismissDialog.run();
                                                         }

                                                         @Override
                                                         public void onCancelled() {
                                                             dismissDialog.run();
                                                         }
                                                     }
                        );
                    } else {
                        showTokenPicker(toListener);
                    }
				}
			});
		}
	}

	/**
	 * The row-level token callbacks do nothing; each field reacts through the listener set on it
	 * in initialize.
	 */
	@Override
	public void onTokenAdded(Object productBean) {
		
	}

	@Override
	public void onTokenRemoved(Object productBean) {
		
	}

	@Override
	public void onTokenIgnored(Object productBean) {
		
	}

}
