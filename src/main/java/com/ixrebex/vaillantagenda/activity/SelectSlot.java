/*
 * Lets the user pick time slots on a weekly agenda and returns their start and end only after the
 * server confirms they are free. onCreate reads an optional other-technician id and operation type
 * from the intent, then opens the AgendaWeekly widget on a Monday computed from today. The week
 * buttons move the widget and refresh the month label. onSelectOK turns the selected day and its
 * earliest and latest slot into two dates and runs TaskCheckSlot, whose callback either returns
 * both dates with RESULT_OK or shows a not-available dialog.
 */
package com.ixrebex.vaillantagenda.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.ixrebex.vaillantagenda.widget.AgendaWeekly;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class SelectSlot extends Activity {	

	// Query parameter names for the availability check; the two RETURN_ keys carry the chosen
	// start and end in the result intent as epoch milliseconds from Date.getTime().
	public static final String PARAM_START_SLOT = "startSlot";
    public static final String PARAM_END_SLOT = "endSlot";
    public static final String PARAM_OTHER_TECH_ID = "otherTechnicianId";
    public static final String RETURN_FIRST_DATE = "firstDate";
    public static final String RETURN_LAST_DATE = "lastDate";
	// Intent extra key read in onCreate for the other technician's id; that id is then sent to the
	// server under PARAM_OTHER_TECH_ID, a different name.
	public static final String PAR_OTHER_TECH_ID = "other_techincia_id";

	private static final String TAG = AppUtils.tag(Agenda.class);
	AgendaWeekly agendaView;
	TextView monthLabel;
	private Context mContext;
	Attivita.AttivitaTipo operationType;
	private String otherTechId;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_slots);

		mContext = this;
		
		Intent i = getIntent();
		if(i!=null){
			otherTechId = i.getStringExtra(PAR_OTHER_TECH_ID);
		}

		agendaView = (AgendaWeekly) findViewById(R.id.agenda);
		monthLabel = (TextView) findViewById(R.id.month);

		// valueOf throws IllegalArgumentException unless the extra is the exact name of an
		// AttivitaTipo constant; the parsed type is echoed back in the result intent.
		String tmp = getIntent().getStringExtra("TypeConst");
		if(tmp!=null){
			operationType = Attivita.AttivitaTipo.valueOf(tmp);
		}

		// Only the presence of the id switches the widget into other-technician mode; its value is
		// used later by the availability query.
		if(otherTechId != null){
			agendaView.setOtherTechniciant(true);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Moves to the Monday of the current week: Wednesday (4) gives 2 - 4 = -2, but Sunday (1)
		// gives +1, so on a Sunday the agenda opens on the following Monday.
		int diffDay = Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK);
		cal.add(Calendar.DATE,diffDay);
		Integer day = cal.get(Calendar.DAY_OF_MONTH); 
		Integer month = cal.get(Calendar.MONTH);
		Integer year = cal.get(Calendar.YEAR);
		Integer week = cal.get(Calendar.WEEK_OF_YEAR);

		agendaView.setWeek(week, year, month, day);
		agendaView.setCreatingNew(true);
		updateMonthLabel();
	}

	private void updateMonthLabel() {
		int month = agendaView.getCalculatedMonth();
		int year = agendaView.getCalculateYear();

		String[] names = getResources().getStringArray(R.array.month_names);
		monthLabel.setText(names[month]+" "+year);

	}

	public void onPreviousWeek(View v){
		agendaView.previous();
		updateMonthLabel();
	}

	public void onNextWeek(View v){
		agendaView.next();
		updateMonthLabel();
	}

	public void onSelectOK(View v){

		List<String> slots = agendaView.getSelectedSlots();

		if(slots==null || slots.isEmpty())
			return;

		// Plain string sort; for slots sharing the same day prefix, zero-padded HH:mm times sort
		// chronologically, so first and last are the earliest and latest start times, and the end
		// date is the start of the last slot.
		Collections.sort(slots);

		Date day = agendaView.getSelectedDay();

		String firstSlot = slots.get(0);
		String lastSlot = slots.get(slots.size()-1);

		// A slot is the day of the week, a '-' and the slot's start time. Keeps the text after the
		// '-' and drops the colons, so "2-09:30" becomes "0930" for the HHmm part below.
		firstSlot = firstSlot.replaceAll(".*-", "").replaceAll(":", "");
		lastSlot = lastSlot.replaceAll(".*-", "").replaceAll(":", "");

		SimpleDateFormat sdfd = new SimpleDateFormat(
				"yyyyMMdd");
		SimpleDateFormat sdft = new SimpleDateFormat(
				"yyyyMMddHHmm");

		Date firstDate = null;
		Date lastDate = null;

		try {
			// The day as yyyyMMdd followed by the HHmm text gives yyyyMMdd + "0930", parsed as
			// 09:30 on the selected day.
			firstDate = sdft.parse(sdfd.format(day)+firstSlot);
			lastDate = sdft.parse(sdfd.format(day)+lastSlot);
		} catch (ParseException e) {
			// A parse failure leaves a date null, and the check below then skips the server call
			// with no message to the user.
			Log.e(TAG, e.getMessage(), e);
		}

		if(firstDate!=null && lastDate!=null) {

			TaskCheckSlot task = new TaskCheckSlot();
			final Date fFirstDate = firstDate;
			final Date fLastDate = lastDate;
			task.execute(new TaskCheckSlotData(SelectSlot.this, firstDate, lastDate, new Runnable() {

				@Override
				public void run() {

					// result stays false unless onPostExecute got an ok response whose body parsed
					// to true.
					boolean slotOK = task.isResult();

					if(slotOK){
						Intent data = new Intent();
						data.putExtra(RETURN_FIRST_DATE, fFirstDate.getTime());
						data.putExtra(RETURN_LAST_DATE, fLastDate.getTime());
						if(operationType!=null){
							data.putExtra("TypeConst", operationType.name());
						}
						setResult(RESULT_OK, data);
						finish();
					}else{
						AlertDialog.Builder dlg = new AlertDialog.Builder(
								SelectSlot.this).setMessage(
								R.string.select_slot_notavailable).setNegativeButton(
								R.string.OK, null);
						dlg.create().show();
					}
				}

			}));

		}



	}
	
	// Inputs for one availability check plus the callback to run when it finishes; the task reads
	// start, end and onFinish, while the HTTP call uses the activity's mContext.
	class TaskCheckSlotData {
		
		public Context context;
        public Date start;
        public Date end;
        public Runnable onFinish;
		
		public TaskCheckSlotData(Context context,  Date start, Date end , Runnable executable) {
			super();
			this.context = context;
			this.start = start;
			this.end = end;
            this.onFinish = executable;
		}
		
	}

    class TaskCheckSlot extends AsyncTask<TaskCheckSlotData, Void, RESTResponse> {

        private boolean result;
		private TaskCheckSlotData mParams;

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        @Override
        protected RESTResponse doInBackground(TaskCheckSlotData... params) {
            RESTResponse response = null;
            if(params.length < 1){
                return response;
            }
            TaskCheckSlotData param = params[0];
            mParams = param;
            try{
                // Created before the call so that, when the request throws, the caught exception
                // still leaves a non-null response for onPostExecute.
                response = new RESTResponse();
                SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);
                List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
                nvpList.add(new BasicNameValuePair(PARAM_START_SLOT, sdf.format(param.start)));
                nvpList.add(new BasicNameValuePair(PARAM_END_SLOT, sdf.format(param.end)));
                if(otherTechId != null)
                	nvpList.add(new BasicNameValuePair(PARAM_OTHER_TECH_ID, otherTechId));
                // GET with startSlot and endSlot formatted by the FULL pattern, plus
                // otherTechnicianId only when the intent supplied one.
                response = RestServices.httpGET(mContext, "api/PlanNewActivity/CheckSlotAvailability", nvpList);
            } catch(Exception e){
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(RESTResponse result) {
            if(result.isOk()) {
                Boolean isSlotOk=false;
                try {
                    // The body is expected to be a JSON boolean; a parse exception leaves isSlotOk
                    // false.
                    isSlotOk = JsonUtils.jsonToObject(result.response,Boolean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(isSlotOk){
                    setResult(true);
                } else{
                    setResult(false);
                }
            }else{
                //TODO: Gestire l'errore durante il checkslot
                result.printCallData();
            }
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the callback at
            // once; it runs whether or not the response was ok, and a non-ok response reaches it
            // with result still false.
            if(mParams.onFinish!=null){
                runOnUiThread(mParams.onFinish);
            }
        }

    }
	
}
