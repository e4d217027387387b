/*
 * Lists visitor records fetched from a server, grouped by check-in day, and can check out every
 * loaded record that has no check-out time. onResume starts the first load, and LoadVisitorTask
 * posts the filter fields to the server in the background. parseJson fills acs and checkoutList on
 * that background thread, then parseIntoListView builds the collapsible day sections on the UI
 * thread. The text on menuButton, refreshButton and filterButton records whether the screen is in
 * listing or filter mode, and the click handlers branch on it. Check out runs through a yes/no
 * dialog, then RunCheckout and CheckOutTask, and sends the ids that the last load collected.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the filter inputs, the panels and dialogs, and the grouped records from the last load.
 * Both background tasks are inner classes, so they read and write these fields directly.
 */
public class Activity_Visitor extends AppCompatActivity
{
    LinearLayout listView, analysisPanel;
    ScrollView filterPanel, listingPanel;
    TextView headerText;
    TextView activeTitle, inTitle, outTitle;
    AlertDialog.Builder yesnoDialog;
    AlertDialog infoDialog, alert, announcement;
    private Calendar calendar;
    private int year, month, day;
    EditText txtFilterAccessCard, txtFilterMobile, txtFilterDateStart, txtFilterDateEnd, txtFilterNric;
    CheckBox chkShowOnlyIncompleteVisitor;
    Button menuButton, refreshButton, filterButton, checkoutButton;
    /**
     * Set true by LoadVisitorTask.onPostExecute whatever the outcome, so onResume triggers only
     * one automatic load for each instance of the activity.
     */
    boolean loaded = false;
    /**
     * Each flag hides or shows one optional row section in parseIntoListView. onCreate overwrites
     * all four from the cached settings.
     */
    boolean showTempField = true, showPassField = true, showNRICField = true, showDetailedDestination = false;
    VisitorClass vc;
    /**
     * Maps a day key such as "05-03-YYYY Tuesday" to the records checked in that day, in server
     * order. parseJson clears it and refills it on every successful load.
     */
    HashMap<String, Vector<VisitorClass>> acs = new HashMap<>();
    /**
     * Becomes the same map object as acs in parseIntoListView, which ConvertKeySet then reads.
     */
    HashMap<String, Vector<VisitorClass>> displayAcs = new HashMap<>();
    /**
     * Mode value for the start-date picker. onSelectEndDate uses 2 for the end date, and
     * myDateListener treats any value other than START as the end date.
     */
    private final int START = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);

        // The first three settings are on unless the cached text is exactly "No", so a missing or
        // unexpected value still shows the field. The detailed destination is shown only when the
        // text is exactly "Yes".
        showTempField = !Database.getCache(Activity_Visitor.this,"TEMPERATURE_FIELD").equals("No");
        showPassField = !Database.getCache(Activity_Visitor.this,"PASS_ID_MANDATORY").equals("No");
        showNRICField = !Database.getCache(Activity_Visitor.this,"NRIC_MANDATORY").equals("No");
        showDetailedDestination = Database.getCache(Activity_Visitor.this,"DETAILED_DESTINATION").equals("Yes");

        // Not cancellable, with a spinner set below and no buttons. Every path that shows it
        // dismisses it again: the offline branch, both onPostExecute methods, and the dismiss at
        // the start of the YES handler.
        infoDialog = new AlertDialog.Builder(this).create();
        infoDialog.setTitle("Self Registration VMS");
        infoDialog.setCancelable(false);

        // Its Ok button also finishes the activity, so it is used only for a failed check out.
        // announcement below dismisses only itself.
        alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Self Registration VMS");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, id) -> {dialog.dismiss(); finish();});

        announcement = new AlertDialog.Builder(this).create();
        announcement.setTitle("Self Registration VMS");
        announcement.setCancelable(false);
        announcement.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, id) -> dialog.dismiss());

        yesnoDialog = new AlertDialog.Builder(this);
        yesnoDialog.setTitle("Self Registration VMS");
        yesnoDialog.setCancelable(false);
        // YES swaps the confirmation for the progress dialog and then sends the check-out request.
        // NO only closes the dialog.
        yesnoDialog.setPositiveButton("YES", (dialog, which) -> {
            dialog.dismiss();

            infoDialog.setMessage("Checking out Visitor Record(s)...");
            infoDialog.show();
            RunCheckout();
        });
        yesnoDialog.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());

        // The progress spinner is the only content of infoDialog, next to whatever message is set
        // before each show.
        ProgressBar pbar = new ProgressBar(this);
        infoDialog.setView(pbar);

        headerText = findViewById(R.id.visitor_header_text);

        listView = findViewById(R.id.visitor_listview);
        analysisPanel = findViewById(R.id.visitor_analysis_panel);

        menuButton = findViewById(R.id.visitor_menu_button);
        refreshButton = findViewById(R.id.visitor_refresh_button);
        filterButton = findViewById(R.id.visitor_filter_button);
        checkoutButton = findViewById(R.id.visitor_checkout_button);

        filterPanel = findViewById(R.id.visitor_filter_panel);
        listingPanel = findViewById(R.id.visitor_listview_panel);

        txtFilterAccessCard = findViewById(R.id.visitor_filter_access_card);
        txtFilterNric = findViewById(R.id.visitor_filter_nric);
        txtFilterMobile = findViewById(R.id.visitor_filter_mobile);
        txtFilterDateStart = findViewById(R.id.visitor_date_start_text);
        txtFilterDateEnd = findViewById(R.id.visitor_date_end_text);
        chkShowOnlyIncompleteVisitor = findViewById(R.id.visitor_show_only_incomplete_visitor);

        activeTitle = findViewById(R.id.visitor_active_visitor);
        inTitle = findViewById(R.id.visitor_check_in_visitor);
        outTitle = findViewById(R.id.visitor_check_out_visitor);

        // The field is only set to null here. parseJson declares its own local of the same name.
        vc = null;

        // Setup Date Selected
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added for display. For example, index 2 gives
        // month 3 and the text "03".
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        txtFilterDateStart.setOnClickListener(v -> onSelectStartDate(null));
        txtFilterDateEnd.setOnClickListener(v -> onSelectEndDate(null));

        // display the current format start/end date
        txtFilterDateStart.setText(new StringBuilder().append(day < 10 ? "0" + day : day).append("/").append(month < 10 ? "0" + month : month).append("/").append(year));
        // Both date filters start on today as dd/MM/yyyy, with single digits padded. Day 5 becomes
        // "05" and day 12 stays "12". This layout must match the pattern that onCreateDialog
        // parses.
        txtFilterDateEnd.setText(new StringBuilder().append(day < 10 ? "0" + day : day).append("/").append(month < 10 ? "0" + month : month).append("/").append(year));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Loads only the first time. A later resume keeps the list on screen until the user
        // presses Refresh or Search.
        if(!loaded)
            loadVisitor();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * The button text selects the action. "Exit" closes the activity. "Back" leaves the filter
     * panel for the listing without reloading. Any other text does nothing.
     */
    public void onMenu(View v)
    {
        Button btn = (Button) v;
        if(btn.getText().equals("Exit"))
        {
            finish();
        }
        else if(btn.getText().equals("Back"))
        {
            headerText.setText(R.string.visitor_record_listing);
            displayVisitor();
        }
    }

    /**
     * Switches to filter mode only while the button reads "Filter". It hides both listing panels
     * and relabels menuButton to "Back" and refreshButton to "Search", which onMenu and onRefresh
     * then branch on.
     */
    @SuppressLint("SetTextI18n")
    public void onFilter(View v)
    {
        Button btn = (Button) v;
        if(btn.getText().equals("Filter"))
        {
            listingPanel.setVisibility(View.GONE);
            analysisPanel.setVisibility(View.GONE);
            menuButton.setText("Back");
            refreshButton.setText("Search");
            headerText.setText("Visitor Records Filter");
            filterPanel.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * "Refresh" reloads with the current filter values. "Search" first restores the listing layout
     * and then reloads, so the new results appear in the visible list.
     */
    public void onRefresh(View v)
    {
        Button btn = (Button) v;
        if(btn.getText().equals("Refresh"))
            loadVisitor();
        else if(btn.getText().equals("Search"))
        {
            displayVisitor();
            loadVisitor();
        }
    }

    /**
     * The dialog is rebuilt from the builder on each show. The positive button it was given in
     * onCreate starts the check out.
     */
    public void onCheckout(View v)
    {
        yesnoDialog.setMessage("Check out all the displayed Visitor Record(s)?");
        yesnoDialog.show();
    }

    /******************************** LOAD VISITOR **********************************/
    //<editor-fold desc="recall">
    private void loadVisitor()
    {
        // The progress dialog stays up until LoadVisitorTask.onPostExecute dismisses it, or until
        // the offline branch below dismisses it.
        infoDialog.setMessage("Loading Visitor Record(s)...");
        infoDialog.show();

        // Without a connection no task starts, so loaded stays false and the next onResume tries
        // again.
        if (Utility.isConnected(Activity_Visitor.this))
        {
            infoDialog.setMessage("Searching......");
            infoDialog.show();

            JSONObject jsontosend = getLoadData();

            // LOAD_VISITOR_RECORDS selects the load endpoint in LoadVisitorTask; any other value is
            // rejected there.
            LoadVisitorTask mRegistrationTask = new LoadVisitorTask(ConnectorAsync.LOAD_VISITOR_RECORDS, jsontosend);
            mRegistrationTask.execute();
        }
        else
        {
            infoDialog.dismiss();
            announcement.setMessage("Failed! It's no internet connection! please try later.");
            announcement.show();
        }
    }

    /**
     * Combines the filter fields, read at call time, with the stored config, company and device
     * values and the app key and version. If a put throws, the error is logged and the object is
     * returned holding only the keys added before the failure.
     */
    private JSONObject getLoadData()
    {
        // The dates are sent as typed, in dd/MM/yyyy form, and OnlyIncompleteRecords is sent as a
        // boolean.
        JSONObject json = new JSONObject();

        try
        {
            json.put("PassCode", txtFilterAccessCard.getText().toString().trim());
            json.put("NRIC", txtFilterNric.getText().toString().trim());
            json.put("Mobile", txtFilterMobile.getText().toString().trim());
            json.put("DateStart", txtFilterDateStart.getText().toString().trim());
            json.put("DateEnd", txtFilterDateEnd.getText().toString().trim());
            json.put("OnlyIncompleteRecords", chkShowOnlyIncompleteVisitor.isChecked());

            json.put("ConfigCode", Database.getConfigCode(this));
            json.put("CompanyUID", Database.getCompanyUid(this));
            json.put("Imei", Database.getCache(this, "UUID"));
            json.put("Key", Utility.getKey());
            json.put("Version", Utility.getVersionNumber(this));
        }
        catch (JSONException e)
        {
            Log.i("error - getLoadData", Objects.requireNonNull(e.getMessage()));
        }
        return json;
    }

    /**
     * Runs on the background thread from LoadVisitorTask. It replaces acs and checkoutList with
     * the contents of the response. Any JSON or date error is caught here and stops the loop, so
     * the records already grouped stay in place and the caller still reports success.
     */
    private void parseJson(String jsonSrc)
    {
        try
        {
            // Both collections are emptied first, so records from an earlier load never mix with
            // this one.
            acs.clear();
            checkoutList.clear();

            JSONObject root = new JSONObject(jsonSrc);

            // The three counters are read as strings and shown unchanged in the analysis panel.
            String activeRecords = root.getString("activeRecords");
            String totalRecords = root.getString("totalRecords");
            String completeRecords = root.getString("completeRecords");
            // Views may only be touched on the UI thread, so the counters are posted there.
            runOnUiThread(() -> {
                activeTitle.setText(activeRecords);
                inTitle.setText(totalRecords);
                outTitle.setText(completeRecords);
            });

            // The visitors value is turned into text, and an empty string skips the loop. The
            // groups stay empty and the check-out button is hidden.
            String vList = root.get("visitors").toString();

            // The JSON text is parsed again as an array. Each element must have every field read
            // below, or getString throws and the remaining records are skipped.
            if(!vList.equals(""))
            {
                JSONArray visitors = new JSONArray(vList);

                for (int i = 0; i < visitors.length(); i++)
                {
                    JSONObject visitorRecord = visitors.getJSONObject(i);

                    VisitorClass vc = new VisitorClass();

                    vc.setEntryId(visitorRecord.getLong("entryId"));
                    vc.setName(visitorRecord.getString("name"));
                    vc.setNric(visitorRecord.getString("nric"));
                    vc.setMobile(visitorRecord.getString("mobile"));
                    vc.setFromCompany(visitorRecord.getString("fromCompany"));
                    vc.setDest(visitorRecord.getString("dest"));
                    vc.setType(visitorRecord.getString("type"));
                    vc.setPurpose(visitorRecord.getString("purpose"));
                    vc.setHostdept(visitorRecord.getString("hostDept"));
                    vc.setAccessCard(visitorRecord.getString("accessCard"));
                    vc.setVehicleNo(visitorRecord.getString("vehicleNo"));
                    vc.setTemperature(visitorRecord.getString("temperature"));
                    vc.setRemarks(visitorRecord.getString("remarks"));
                    vc.setBlock(visitorRecord.getString("block"));
                    vc.setFloor(visitorRecord.getString("floor"));
                    vc.setUnit(visitorRecord.getString("unit"));

                    // An empty checkInDate means no check-in time. Such a record is never grouped,
                    // so it is not shown in the list.
                    if (visitorRecord.getString("checkInDate").equals(""))
                    {
                        vc.setCheckInDate(null);
                    }
                    else
                    {
                        // The server sends 14-digit timestamps laid out year, month, day, hour,
                        // minute, second.
                        vc.setCheckInDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(visitorRecord.getString("checkInDate")));
                    }

                    // An empty checkOutDate marks an open visit. Its id goes into checkoutList
                    // even when the check-in date is also empty.
                    if (visitorRecord.getString("checkOutDate").equals(""))
                    {
                        vc.setCheckOutDate(null);

                        // The id is stored as the raw string from the JSON. getCheckOutData joins
                        // these strings for the check-out request.
                        checkoutList.add(visitorRecord.getString("entryId"));
                    }
                    else
                    {
                        vc.setCheckOutDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(visitorRecord.getString("checkOutDate")));
                    }

                    // Only records with a check-in time are grouped under a day key.
                    if (vc.getCheckInDate() != null)
                    {
                        // The key is the check-in day plus the English weekday name, for example
                        // "05-03-YYYY Tuesday". ConvertKeySet depends on this fixed layout.
                        String id = DateFormat.format("dd-MM-yyyy", vc.getCheckInDate()) + " " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(vc.getCheckInDate());

                        // The first record of a day creates that day's vector, and later records
                        // append in server order.
                        if (acs.get(id) == null)
                            acs.put(id, new Vector<>());
                        Objects.requireNonNull(acs.get(id)).add(vc);
                    }
                }
            }

            // The button shows only if at least one loaded record lacks a check-out time.
            runOnUiThread(() -> {
                if(!checkoutList.isEmpty())
                    checkoutButton.setVisibility(View.VISIBLE);
                else
                    checkoutButton.setVisibility(View.GONE);
            });
        }
        catch (ParseException | JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Sorts the day-group keys newest first. Keys have the form "dd-MM-yyyy Weekday" as built in
     * parseJson. Each is rewritten to "yyyy-MM-dd Weekday", where plain string order matches date
     * order, then sorted in reverse and rewritten back. For example "DD-MM-YYYY Monday" becomes
     * "YYYY-MM-DD Monday" and comes back unchanged after sorting. Every key must have at least ten
     * characters in that layout or substring throws.
     */
    private String[] ConvertKeySet()
    {
        String[] allKeys = displayAcs.keySet().toArray(new String[]{});

        List<String> keys = new ArrayList<>(5);
        for(String s:allKeys)
            keys.add(s.substring(6, 10) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2) + s.substring(10));
        allKeys = keys.toArray(new String[]{});
        Arrays.sort(allKeys, Collections.reverseOrder());
        keys.clear();
        // The reversed keys are in "yyyy-MM-dd Weekday" form, so the year is at characters 0–4,
        // the month at 5–7 and the day at 8–10.
        for(String s:allKeys)
            keys.add(s.substring(8, 10) + "-" + s.substring(5, 7) + "-" + s.substring(0, 4) + s.substring(10));
        allKeys = keys.toArray(new String[]{});

        return allKeys;
    }

    /**
     * Rebuilds the whole list from acs on the UI thread, with one collapsible section per day and
     * the newest day first. Each record gets a row inside its section. Column labels and
     * visibility follow the company uid and the four field flags.
     */
    @SuppressLint("SetTextI18n")
    private void parseIntoListView()
    {
        listView.removeAllViews();
        // This is an assignment, not a copy, so displayAcs refers to the same map as acs.
        displayAcs = acs;
        String[] allKeys = ConvertKeySet();
        for(String key : allKeys)
        {
            Vector<VisitorClass> values = displayAcs.get(key);
            // Skips a day with no records. parseJson only creates a vector when adding to it, so
            // this case does not arise from a load.
            if (values.size() == 0) continue;
            View itemView = Objects.requireNonNull((LayoutInflater) getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.section_grouping_listview_item, null);
            TextView listSectionHeader = itemView.findViewById(R.id.section_grouping_listview_item_header);
            Button listExpandButton = itemView.findViewById(R.id.section_grouping_listview_expand_button);
            @SuppressLint("CutPasteId") final LinearLayout listSectionContent = itemView.findViewById(R.id.section_grouping_linear_scroll);

            // The button text holds the expanded state. "+" means collapsed and "-" means
            // expanded, and each click flips the text and then sets the visibility to match.
            listExpandButton.setOnClickListener(view -> {
                listExpandButton.setText(listExpandButton.getText().toString().equals("+") ? "-" : "+");
                listSectionContent.setVisibility(listExpandButton.getText().toString().equals("+") ? View.GONE : View.VISIBLE);
            });

            // The header shows the day key and its record count, for example "05-03-YYYY Tuesday
            // (3)". Sections start collapsed.
            listSectionHeader.setText(key + " (" + values.size() + ")");
            listSectionContent.setVisibility(View.GONE);
            listExpandButton.setText("+");

            for(int j = 0; j < values.size(); j++)
            {
                /*register dynamic layout*/
                View subitemView = Objects.requireNonNull((LayoutInflater) getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.visitor_list_view_item, null);

                /*write the formatted information for linearscrollviewitem's textview*/
                VisitorClass vcls = values.get(j);
                TextView entryId = subitemView.findViewById(R.id.visitor_list_view_item_entry_id);
                TextView name = subitemView.findViewById(R.id.visitor_list_view_item_name);
                TextView nric = subitemView.findViewById(R.id.visitor_list_view_item_nric);
                TextView mobile = subitemView.findViewById(R.id.visitor_list_view_item_mobile);
                TextView type = subitemView.findViewById(R.id.visitor_list_view_item_type);
                TextView fromCompany = subitemView.findViewById(R.id.visitor_list_view_item_from);
                TextView dest = subitemView.findViewById(R.id.visitor_list_view_item_dest);
                TextView purpose = subitemView.findViewById(R.id.visitor_list_view_item_purpose);
                TextView hostdept = subitemView.findViewById(R.id.visitor_list_view_item_hostdept);
                TextView accessCard = subitemView.findViewById(R.id.visitor_list_view_item_access_card);
                TextView checkInDate = subitemView.findViewById(R.id.visitor_list_view_item_check_in);
                TextView checkOutDate = subitemView.findViewById(R.id.visitor_list_view_item_check_out);
                TextView vehicleNo = subitemView.findViewById(R.id.visitor_list_view_item_vehicle_no);
                TextView temperature = subitemView.findViewById(R.id.visitor_list_view_item_temperature);
                TextView remarks = subitemView.findViewById(R.id.visitor_list_view_item_remarks);
                TextView block = subitemView.findViewById(R.id.visitor_list_view_item_block);
                TextView floor = subitemView.findViewById(R.id.visitor_list_view_item_floor);
                TextView unit = subitemView.findViewById(R.id.visitor_list_view_item_unit);
                TextView sectionDate = subitemView.findViewById(R.id.visitor_hidden_section_grouping_date);
                TextView itemPosition = subitemView.findViewById(R.id.visitor_hidden_item_position);
                // The hidden fields store the section key and the row's index within that day.
                sectionDate.setText(key);
                itemPosition.setText(j + "");
                entryId.setText(vcls.getEntryId()+"");
                name.setText(vcls.getName());
                nric.setText(vcls.getNric());
                mobile.setText(vcls.getMobile());
                type.setText(vcls.getType());
                fromCompany.setText(vcls.getFromCompany());
                dest.setText(vcls.getDest());
                purpose.setText(vcls.getPurpose());
                accessCard.setText(vcls.getAccessCard());
                vehicleNo.setText(vcls.getVehicleNo());
                temperature.setText(vcls.getTemperature());
                remarks.setText(vcls.getRemarks());
                block.setText(vcls.getBlock());
                floor.setText(vcls.getFloor());
                unit.setText(vcls.getUnit());

                // Shown in 12-hour form with a three-letter month. A missing check-in or check-out
                // time is shown as "-".
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy hh:mm a", Locale.ENGLISH);
                checkInDate.setText(vcls.getCheckInDate() == null ? "-" : sdf.format(vcls.getCheckInDate()));
                checkOutDate.setText(vcls.getCheckOutDate() == null ? "-" : sdf.format(vcls.getCheckOutDate()));

                // When the stored company uid is 68, four field titles are relabeled and the host
                // department row is shown.
                if (Database.getCompanyUid(Activity_Visitor.this) == 68)
                {
                    hostdept.setText(vcls.getHostdept());

                    TextView txt = subitemView.findViewById(R.id.visitor_list_view_item_from_title);
                    txt.setText(getString(R.string.visitor_list_visitor_co_title));
                    txt = subitemView.findViewById(R.id.visitor_list_view_item_access_card_title);
                    txt.setText(getString(R.string.visitor_list_pass_title));
                    txt = subitemView.findViewById(R.id.visitor_list_view_item_type_title);
                    txt.setText(getString(R.string.visitor_list_category_title));
                    txt = subitemView.findViewById(R.id.visitor_list_view_item_dest_title);
                    txt.setText(getString(R.string.visitor_list_host_name_title));

                    hostdept.setText(vcls.getHostdept());
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_hostdept_view);
                    lay.setVisibility(View.VISIBLE);
                }

                // When the uid is 159, the host department row is shown under a different title.
                // The two uid checks are separate ifs, but one uid can match only one of them.
                if (Database.getCompanyUid(Activity_Visitor.this) == 159)
                {
                    hostdept.setText(vcls.getHostdept());
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_hostdept_view);
                    lay.setVisibility(View.VISIBLE);

                    TextView txt = subitemView.findViewById(R.id.visitor_list_view_item_hostdept_text);
                    txt.setText(getString(R.string.visitor_list_host_title));
                }

                // Each disabled field hides its whole layout in every row. The detailed
                // destination layout is the reverse: it is shown only when its flag is true.
                if(!showTempField)
                {
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_temperature_layout);
                    lay.setVisibility(View.GONE);
                }

                if(!showPassField)
                {
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_access_card_layout);
                    lay.setVisibility(View.GONE);
                }

                if(!showNRICField)
                {
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_nric_layout);
                    lay.setVisibility(View.GONE);
                }

                if(showDetailedDestination)
                {
                    LinearLayout lay = subitemView.findViewById(R.id.visitor_list_view_item_detailed_destination_layout);
                    lay.setVisibility(View.VISIBLE);
                }

                listSectionContent.addView(subitemView);
            }

            listView.addView(itemView);
        }
    }

    /**
     * Restores the listing mode: the filter panel is hidden and the buttons go back to Exit,
     * Refresh and Filter. onMenu and onRefresh rely on this button text for their next click.
     */
    @SuppressLint("SetTextI18n")
    private void displayVisitor()
    {
        filterPanel.setVisibility(View.GONE);
        menuButton.setText("Exit");
        refreshButton.setText("Refresh");
        refreshButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setText("Filter");
        listingPanel.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        analysisPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the load request off the UI thread, and parseJson fills the groups there.
     * onPostExecute then builds the list or shows a message, and always ends by dismissing the
     * progress dialog and setting loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVisitorTask extends AsyncTask<Void, Void, Integer>
    {
        int action;
        ConnectorAsync ca;
        JSONObject jsontosend;

        LoadVisitorTask(int action, JSONObject jsontosend)
        {
            this.action = action;
            this.jsontosend = jsontosend;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Stays 0 when the action does not match. onPostExecute has no branch for 0, so it
            // shows no message.
            int result = 0;
            String responsetext;
            String targeturl;
            // The URL is the API base string plus the endpoint name. The connector's status code
            // becomes the result unless the body is inspected below.
            if(action == ConnectorAsync.LOAD_VISITOR_RECORDS)
            {
                targeturl = Utility.getApiString() + "srLoadVisitorRecords";
                ca = new ConnectorAsync(ConnectorAsync.LOAD_VISITOR_RECORDS, targeturl, jsontosend, getApplicationContext());
                ca.connect();
                result = ca.ConnectorStatus();
                responsetext = ca.ResponseText();
                // COMPLETE is the only connector result whose body is inspected; other statuses
                // pass unchanged to onPostExecute. The status is matched as raw text, so it must
                // appear exactly as "status":"S" with no spaces.
                if(result == ConnectorAsync.COMPLETE)
                {
                    if(responsetext.contains("\"status\":\"S\""))
                    {
                        // LOAD_VISITOR_RECORDS_SUCCESS is set only after parsing has filled acs, so
                        // onPostExecute can build the views on the UI thread.
                        parseJson(responsetext);
                        result = ConnectorAsync.LOAD_VISITOR_RECORDS_SUCCESS;
                    }
                    else if(responsetext.contains("\"status\":\"NA\""))
                    {
                        result = ConnectorAsync.NO_RECORD_FOUND;
                    }
                    else if(responsetext.contains("\"status\":\"E\""))
                    {
                        result = ConnectorAsync.ERROR_OCCUR;
                    }
                    else
                    {
                        result = ConnectorAsync.ERROR_OCCUR;
                    }
                }
            }
            else
            {
                // Reached only when the task was created with a different action code. loadVisitor
                // always passes LOAD_VISITOR_RECORDS.
                Toast.makeText(getApplicationContext(), "Error! Invalid action!", Toast.LENGTH_LONG).show();
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            // Any result code not handled here shows no message.
            if(result == ConnectorAsync.LOAD_VISITOR_RECORDS_SUCCESS)
            {
                parseIntoListView();
            }
            else if(result == ConnectorAsync.NO_RECORD_FOUND)
            {
                announcement.setMessage("No available visitor record.");
                announcement.show();
            }
            else if(result == ConnectorAsync.CONNECTION_TIMEOUT)
            {
                announcement.setMessage("Failed! Connection timeout! Please try later.");
                announcement.show();
            }
            else if(result == ConnectorAsync.ERROR_OCCUR)
            {
                announcement.setMessage("Failed! Unknown error! Please try later.");
                announcement.show();
            }
            else if(result == ConnectorAsync.NO_NETWORK)
            {
                announcement.setMessage("Failed! No internet connection! Please try later.");
                announcement.show();
            }

            // Runs after every outcome, so the spinner never stays up once the task finishes.
            infoDialog.dismiss();
            loaded = true;
        }
    }
    //</editor-fold>

    /******************************** MISCELLANEOUS **********************************/
    //<editor-fold desc="selectdate">
    @Override
    public void onBackPressed()
    {
        // The system back key behaves like the menu button. In listing mode it exits, and in
        // filter mode it returns to the listing.
        onMenu(menuButton);
    }

    /**
     * Tells myDateListener which text field the shared picker callback should fill.
     */
    private int MODE = START;

    /**
     * The id 998 makes onCreateDialog build the start-date picker.
     */
    public void onSelectStartDate(View v)
    {
        MODE = START;
        showDialog(998);
    }

    /**
     * Sets the end-date mode and shows the dialog with id 999, which onCreateDialog builds from
     * the end field.
     */
    public void onSelectEndDate(View v)
    {
        MODE = 2;
        showDialog(999);
    }

    /**
     * With this managed-dialog API the activity builds each id once and then reuses it, so the
     * field text is read only the first time that picker opens.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // open datepicker dialog.
        // set date picker for current date
        // add pickerListener listener to date picker

        if (id == 998)
        {
            // The picker opens on the date in the field. If the text does not parse, year, month
            // and day keep their last values.
            try
            {
                Date d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(txtFilterDateStart.getText().toString());
                calendar.setTime(d);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // DatePickerDialog expects a zero-based month, so one is taken off the stored
            // one-based month.
            return new DatePickerDialog(this, R.style.DateTimeDialog, myDateListener,
                    year, month - 1, day);
        }
        else if (id == 999)
        {
            try
            {
                Date d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(txtFilterDateEnd.getText().toString());
                calendar.setTime(d);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            return new DatePickerDialog(this, R.style.DateTimeDialog, myDateListener,
                    year, month - 1, day);
        }
        // Any id other than 998 or 999 gets no dialog.
        return null;
    }

    /**
     * Shared by both pickers. It saves the chosen date and writes it into the field that MODE
     * selects.
     */
    private final DatePickerDialog.OnDateSetListener myDateListener = (picker, selectedYear, selectedMonth, selectedDay) -> {
        year = selectedYear;
        // The picker reports a zero-based month. It is stored one-based so the padded text comes
        // out right, for example index 0 gives "01".
        month = selectedMonth + 1;
        day = selectedDay;
        // set selected date into start datepicker
        if (MODE == START)
            txtFilterDateStart.setText(new StringBuilder().append(day < 10 ? "0" + day : day).append("/").append(month < 10 ? "0" + month : month).append("/").append(year));
        else
            txtFilterDateEnd.setText(new StringBuilder().append(day < 10 ? "0" + day : day).append("/").append(month < 10 ? "0" + month : month).append("/").append(year));
    };
    //</editor-fold>

    /******************************** CHECK OUT MULTI VISITOR **********************************/
    // <editor-fold desc="checkout">
    final private List<String> checkoutList = new ArrayList<>();

    /**
     * Sends every id in checkoutList from the last load, not just the rows that are visible or
     * expanded.
     */
    private void RunCheckout()
    {
        JSONObject jsontosend = getCheckOutData();

        CheckOutTask mCheckOutTask = new CheckOutTask(ConnectorAsync.MULTIPLE_CHECK_OUT, jsontosend);
        mCheckOutTask.execute();
    }

    /**
     * Builds the check-out request from the collected ids, the phone's current time and the same
     * identity values used for loading.
     */
    private JSONObject getCheckOutData()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The ids are sent as one comma-and-space separated string. For ids 12 and 15 this
            // gives "12, 15".
            json.put("EntryId", TextUtils.join(", ", checkoutList));
            // The submit time uses the same 14-digit timestamp layout that parseJson reads from
            // the server.
            json.put("PhoneSubmitDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
            json.put("ConfigCode", Database.getConfigCode(this));
            json.put("CompanyUID", Database.getCompanyUid(this));
            json.put("Imei", Database.getCache(this, "UUID"));
            json.put("Key", Utility.getKey());
            json.put("Version", Utility.getVersionNumber(this));
        }
        catch (JSONException e)
        {
            Log.i("error - getCheckOutData", Objects.requireNonNull(e.getMessage()));
        }
        return json;
    }

    /**
     * Posts the check-out request in the background and reports the outcome on the UI thread. The
     * dialog and alert fields it uses belong to the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckOutTask extends AsyncTask<Void, Void, Integer>
    {
        int action;
        ConnectorAsync ca;
        JSONObject jsontosend;

        CheckOutTask(int action, JSONObject jsontosend)
        {
            this.action = action;
            this.jsontosend = jsontosend;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            int result;
            String responsetext;
            String targeturl;
            // RunCheckout always creates the task with MULTIPLE_CHECK_OUT. Any other code returns
            // 0, which onPostExecute shows as a failure.
            if(action == ConnectorAsync.MULTIPLE_CHECK_OUT)
            {
                targeturl = Utility.getApiString() + "SrVmsMultiCheckOut";
                ca = new ConnectorAsync(action, targeturl, jsontosend, getApplicationContext());
                ca.connect();
                result = ca.ConnectorStatus();
                responsetext = ca.ResponseText();
                // Only a received response whose body holds "status":"S" counts as success. Any
                // other body becomes ERROR_OCCUR, and other connector statuses pass through
                // unchanged.
                if(result == ConnectorAsync.COMPLETE)
                {
                    if(responsetext.contains("\"status\":\"S\""))
                    {
                        result = ConnectorAsync.CHECK_OUT_SUCCESS;
                    }
                    else
                    {
                        result = ConnectorAsync.ERROR_OCCUR;
                    }
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error! Invalid action!", Toast.LENGTH_LONG).show();
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            // Any result other than CHECK_OUT_SUCCESS shows alert, whose Ok closes the screen. A
            // successful check out does not reload the list, so checkoutList keeps the same ids
            // until the next load.
            if(result == ConnectorAsync.CHECK_OUT_SUCCESS)
            {
                // Success reports a message but does not reload, so the list and the counters keep
                // their old values until the user presses Refresh.
                infoDialog.dismiss();
                announcement.setMessage("Check out success.");
                announcement.show();
            }
            else
            {
                infoDialog.dismiss();
                alert.setMessage("Fail! Please try again!");
                alert.show();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    // </editor-fold>
}
