/*
 * Runs a visitor self-registration screen that collects visitor details, can step through a
 * questionnaire and a terms page, and then posts a check-in request to a remote API in the
 * background. onCreate reads option flags and option lists from Database, shows or hides fields to
 * match them, and, unless the cached BLE_TMM value is "No", starts a Bluetooth LE scan whose
 * readings fill the temperature field through mGattUpdateReceiver and availableDataBle. onSubmit
 * chooses its step from the submit button's label text, which onCreate, onCancel and the question
 * dialog change as the visitor moves between form, questions and terms. getCheckInData gathers the
 * form fields, the stored answers and cached settings into one JSON object that CheckInTask sends;
 * the search by NRIC and mobile also uses CheckInTask and refills the form from its reply.
 * StopBleService is called on cancel, after a confirmed check-in and in onDestroy to release the
 * receivers and the BLE service.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BleService.LeCallBack so scan results arrive in onLeScan; the view references and
 * option flags below are filled in onCreate and shared by all the handlers.
 */
public class Activity_Visitor_Entry_Form extends AppCompatActivity implements BleService.LeCallBack {
    ScrollView formSv;
    Button btnSubmit;
    Button btnReset;
    Button btnCancel;

    EditText txtName;
    EditText txtNric;
    EditText txtMobile;
    TextView txtPassTitle;
    EditText txtPass;
    EditText txtCompany;
    EditText txtDestination;
    EditText txtPurpose;
    EditText txtVehicleNo;
    EditText txtTemperature;
    EditText txtRemarks;
    EditText txtBlock;
    EditText txtFloor;
    EditText txtUnit;

    LinearLayout temperatureView;
    LinearLayout nricView;
    LinearLayout detailedDestinationView;

    Spinner ddlType;
    Spinner ddlDestination;
    Spinner ddlHostDept;
    Spinner ddlPurpose;

    /**
     * Parallel lists: each ...Ids list holds database ids as strings and the list after it holds
     * the labels at the same index, so one spinner position selects both; they come from index 0
     * and 1 of the nested lists that Database returns.
     */
    ArrayList<String> typeIds;
    ArrayList<String> types;
    ArrayList<String> destinationIds;
    ArrayList<String> destinations;
    ArrayList<String> hostDeptIds;
    ArrayList<String> hostDepts;
    ArrayList<String> purposeIds;
    ArrayList<String> purposes;

    /**
     * Spinner positions written by the selection listeners, by the appointment and search fill-in
     * and by onReset; getCheckInData uses them to index both the id list and the label list.
     */
    int typePosition = 0;
    int destPosition = 0;
    int hostDeptPosition = 0;
    int purposePosition = 0;

    /**
     * Taken from the cached appointment JSON; getCheckInData sends it as AppointmentID only when
     * isAppointment is true and sends 0 otherwise.
     */
    int appointmentId = 0;

    /**
     * Lets onResume load the cached appointment into the form once, and not again each time the
     * activity comes back to the foreground.
     */
    boolean initial = true;
    boolean isAppointment = false;
    /**
     * Option flags read from Database cache keys in onCreate. The show... flags default to shown
     * and are turned off only by the exact value "No"; vmsTempSync and showDetailedDestination
     * work the other way and need exactly "Yes".
     */
    boolean showTempField = true;
    boolean showNRICField = true;
    boolean showPassField = true;
    boolean showFromField = true;
    boolean vmsTempSync = false;
    boolean showDestinationList = true;
    boolean showPurposeList = true;
    boolean showDetailedDestination = false;

    /**
     * alert has a single Ok button that only dismisses, is reused for every validation and result
     * message, and a new setMessage replaces its text; infoDialog has no buttons and shows
     * progress text until code dismisses it.
     */
    private AlertDialog alert;
    private AlertDialog infoDialog;

    //region Custom titles
    TextView fromTitle;
    TextView visitortypeTitle;
    TextView destinationTitle;
    //endregion

    //region Host department
    boolean armourSecurity = false;

    TextView hostDeptTitle;
    //endregion

    //region Host
    boolean boysTown = false;
    //endregion

    //region Bluetooth
    private BleService mBleService;
    /**
     * Bound to the main looper, so the delayed scan posted by scanBle runs on the UI thread where
     * txtBleStatus is updated.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only by mGattUpdateReceiver: a connect broadcast clears connecting and sets isConnected,
     * a disconnect clears both.
     */
    protected boolean connecting;
    protected boolean isConnected;

    /**
     * Last device handed to connectDevice; while it is null, starting a scan also shows the
     * searching status text.
     */
    protected BluetoothDevice mConDevice;
    protected BluetoothLeService mBluetoothLeService;

    /**
     * Turned off only when the cached BLE_TMM value is "No"; when off, onCreate creates no BLE
     * objects and StopBleService does nothing.
     */
    boolean enableBleThermometer = true;
    private BleBroadCastRecever myBleRecever;
    TextView txtBleStatus;
    //endregion

    //region Terms & Conditions
    WebView tcWebview;
    //endregion

    //region question
    RadioButton questionYes, questionNo;
    LinearLayout questionDotLayout;
    /**
     * Questions of the active set, loaded by LoadQuestions; each entry also holds the visitor's
     * answer (yes/no data, checkbox selection and others text) that getCheckInData reads.
     */
    ArrayList<QuestionClass> questions = new ArrayList<>();
    TextView questionTitle, questionContent;
    Button btnQuestionNext, btnQuestionBack;
    RadioGroup questionRg;
    LinearLayout llCheckboxList;

    /**
     * maxStep is the question count and currentStep is 1-based, so questions.get(currentStep - 1)
     * is the question on screen.
     */
    int maxStep = 0;
    int currentStep = 0;
    //endregion
    
    String globalAddress = "";
    /**
     * Receives the GATT broadcasts that BleService forwards (registered in initBle, unregistered
     * in StopBleService) and turns them into status text, rescans and temperature readings.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // When present, the address extra is kept in globalAddress; data broadcasts are only
            // handled when they carry an address, because the answer command is written back to
            // that device.
            String address = intent.getStringExtra("address");
            if(address != null){
                globalAddress = address;
            }

            // Actions are compared as plain strings, so any broadcast that matches none of these
            // branches is ignored.
            if ("JUMPER_ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                //获取蓝牙设备支持的特征值
                mBleService.displayGattServices();
            } else if ("JUMPER_ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                //接收到的数据都保存在这个里面
                Bundle bundle = Objects.requireNonNull(intent.getExtras());
                // Raw notification bytes; availableDataBle turns them into hex and reads the
                // command code and value from fixed positions.
                byte[] bt = bundle.getByteArray("data");
                Log.e("Ble.form", address +"----------------"+ bt);
                if (address != null) {
                    availableDataBle(address, bt);
                }
            } else if ("JUMPER_ACTION_GATT_CONNECTED".equals(action)) {
                //蓝牙连接
                Log.e("Ble.form","-----------------------连接到蓝牙");
                txtBleStatus.setText("** BT Thermometer connected...");
                txtBleStatus.setTextColor(Color.GREEN);
                isConnected = true;
                // Once connected, scanning stops so onLeScan does not pick up another device.
                scanLeDevice(false);
                connecting = false;
            } else if ("JUMPER_ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                //蓝牙断开
                Log.e("Ble.form","-----------------------蓝牙断开");
                connecting = false;
                isConnected = false;
                txtBleStatus.setText("** BT Thermometer disconnected...");
                txtBleStatus.setTextColor(Color.RED);
                // A disconnect restarts scanning after the 200 ms delay in scanBle, so a matching
                // thermometer can be found and connected again.
                scanBle(); //自动搜索蓝牙设备

            } else if("JUMPER_ACTION_GATT_CLOSE_BLE".equals(action)){
                //关闭蓝牙
                txtBleStatus.setText("** BLE gatt closed...");
                txtBleStatus.setTextColor(Color.GRAY);
            } else if ("JUMPER_ACTION_GATT_NOTIFY_SUCCESS"
                    .equals(action)) {
                //开启接收通知
                Log.e("Ble.form", "-----------------------写入据到蓝牙");
                txtBleStatus.setText("** Read thermometer value success...");

            } else if ("JUMPER_ACTION_GATT_WRITE_SUCCESS".equals(action)) {
                //上载到蓝牙
                Log.e("Ble.form", "-----------------------上载到蓝牙");
                txtBleStatus.setText("** Write thermometer value success...");
            }else if (action != null && action.equals("UPDATE UNIT")) {
                //更新数值
                txtBleStatus.setText("** N.A");
                txtBleStatus.setTextColor(Color.GRAY);
            }
        }
    };
    
    /**
     * Binds views, reads the lists and option flags from Database, then sets up each section; the
     * spinner adapters need the lists and the later visibility blocks need the flags, so those
     * reads come first. It ends by setting up the dialogs, the optional BLE thermometer and the
     * question list, whose size decides the first submit label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_entry_form);

        formSv = findViewById(R.id.visitor_entry_form_sv);
        btnSubmit = findViewById(R.id.visitor_entry_submit_button);
        btnReset = findViewById(R.id.visitor_entry_reset_button);
        btnCancel = findViewById(R.id.visitor_entry_cancel_button);
        txtName = findViewById(R.id.visitor_entry_txt_name);
        txtNric = findViewById(R.id.visitor_entry_txt_nric);
        txtMobile = findViewById(R.id.visitor_entry_txt_mobile);
        txtPassTitle = findViewById(R.id.visitor_entry_txt_pass_title);
        txtPass = findViewById(R.id.visitor_entry_txt_pass);
        txtCompany = findViewById(R.id.visitor_entry_txt_company);
        txtDestination = findViewById(R.id.visitor_entry_txt_destination);
        txtPurpose = findViewById(R.id.visitor_entry_txt_purpose);
        txtVehicleNo = findViewById(R.id.visitor_entry_txt_vechicle);
        txtTemperature = findViewById(R.id.visitor_entry_txt_temperature);
        txtRemarks = findViewById(R.id.visitor_entry_txt_remarks);
        txtBlock = findViewById(R.id.visitor_entry_txt_block);
        txtFloor = findViewById(R.id.visitor_entry_txt_floor);
        txtUnit = findViewById(R.id.visitor_entry_txt_unit);

        temperatureView = findViewById(R.id.visitor_entry_temperature_layout);
        nricView = findViewById(R.id.visitor_entry_nric_layout);
        detailedDestinationView = findViewById(R.id.visitor_entry_detailed_destination_layout);

        ddlType = findViewById(R.id.visitor_entry_ddl_type);
        ddlDestination = findViewById(R.id.visitor_entry_ddl_destination);
        ddlHostDept = findViewById(R.id.visitor_entry_ddl_hostdept);
        ddlPurpose = findViewById(R.id.visitor_entry_ddl_purpose);
        tcWebview = findViewById(R.id.tc_webView);

        // Each call returns two lists: ids at index 0 and labels at index 1.
        ArrayList<ArrayList<String>> typesTemp = Database.getTypes(this);
        ArrayList<ArrayList<String>> destinationsTemp = Database.getDestinations(this);
        ArrayList<ArrayList<String>> purposesTemp = Database.getPurposes(this);

        showTempField = !Database.getCache(this, "TEMPERATURE_FIELD").equals("No");
        showNRICField = !Database.getCache(this, "NRIC_MANDATORY").equals("No");
        showPassField = !Database.getCache(this, "PASS_ID_MANDATORY").equals("No");
        vmsTempSync = Database.getCache(this, "VMS_STAND").equals("Yes");
        showFromField = !Database.getCache(this, "FROM_FIELD").equals("No");
        showDestinationList = !Database.getCache(this, "DESTINATION_FIELD_LIST").equals("No");
        showPurposeList = !Database.getCache(this, "PURPOSE_FIELD_LIST").equals("No");
        showDetailedDestination = Database.getCache(this, "DETAILED_DESTINATION").equals("Yes");

        typeIds = typesTemp.get(0);
        types = typesTemp.get(1);

        destinationIds = destinationsTemp.get(0);
        destinations = destinationsTemp.get(1);

        purposeIds = purposesTemp.get(0);
        purposes = purposesTemp.get(1);

        // Company uid 68 shows the host department spinner, fills it from Database.getHostDept and
        // relabels the company, pass, type and destination titles.
        if(Database.getCompanyUid(this) == 68){
            armourSecurity = true;

            ArrayList<ArrayList<String>> hostDeptTemp = Database.getHostDept(this);

            hostDeptIds = hostDeptTemp.get(0);
            hostDepts = hostDeptTemp.get(1);

            LinearLayout hostDept = findViewById(R.id.visitor_entry_hostdept);
            hostDept.setVisibility(View.VISIBLE);

            fromTitle = findViewById(R.id.visitor_entry_txt_company_title);
            fromTitle.setText(getString(R.string.visitor_entry_visitor_co_title));
            txtPassTitle.setText(getString(R.string.visitor_entry_pass_title));
            visitortypeTitle = findViewById(R.id.visitor_entry_ddl_type_title);
            visitortypeTitle.setText(getString(R.string.visitor_entry_category_title));
            destinationTitle = findViewById(R.id.visitor_entry_ddl_destination_title);
            destinationTitle.setText(getString(R.string.visitor_entry_host_name_title));
        }

        //region Host
        if(Database.getCompanyUid(this) == 159){
            // Company uid 159 uses the same spinner and the same hostDeptIds and hostDepts fields,
            // but fills them from Database.getHost and relabels the spinner title.
            boysTown = true;

            ArrayList<ArrayList<String>> hostDeptTemp = Database.getHost(this);

            hostDeptIds = hostDeptTemp.get(0);
            hostDepts = hostDeptTemp.get(1);

            LinearLayout hostDept = findViewById(R.id.visitor_entry_hostdept);
            hostDept.setVisibility(View.VISIBLE);

            hostDeptTitle = findViewById(R.id.visitor_entry_hostdept_text);
            hostDeptTitle.setText(getString(R.string.visitor_list_host_title));
        }
        //endregion

        txtTemperature.setFilters(new InputFilter[] {new InputFilterMinMax(1.0, 50.0)});
        // Colours and resizes the temperature text by band: up to 37 is green at size 30, above 37
        // up to 38 is yellow at 40, above 38 is red at 50, so 37.5 shows yellow. Text that does
        // not parse is ignored and keeps the last colour. The InputFilterMinMax set just before is
        // given the bounds 1.0 and 50.0.
        txtTemperature.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                try {
                    if(!TextUtils.isEmpty(s)) {
                        double val = Double.parseDouble(s.toString().trim());
                        if (val <= 37) {
                            //Set green
                            txtTemperature.setTextColor(Color.GREEN);
                            //Set font size
                            txtTemperature.setTextSize(30);
                        } else if (val <= 38) {
                            //Set yellow
                            txtTemperature.setTextColor(Color.YELLOW);
                            //Set font size
                            txtTemperature.setTextSize(40);
                        } else if (val > 38) {
                            //Set red
                            txtTemperature.setTextColor(Color.RED);
                            //Set font size
                            txtTemperature.setTextSize(50);
                        }
                    }
                }
                catch (Exception e){

                }
            }
        });

        // The selection listener keeps typePosition equal to the spinner index, which is also the
        // index into typeIds and types.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlType.setAdapter(typeAdapter);
        ddlType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typePosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });

        // With the list turned off, the spinner is hidden and a free-text destination is shown;
        // validation and getCheckInData check the same flag and then use the typed text instead of
        // a list entry.
        if(showDestinationList) {
            ArrayAdapter<String> destinationAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, destinations);
            destinationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddlDestination.setAdapter(destinationAdapter);
            ddlDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    destPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
        }
        else{
            ddlDestination.setVisibility(View.GONE);
            txtDestination.setVisibility(View.VISIBLE);
        }

        // Same switch for purpose: with the list off, getCheckInData sends PurposeID 0 and the
        // typed purpose as the name.
        if(showPurposeList) {
            ArrayAdapter<String> purposeAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, purposes);
            purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddlPurpose.setAdapter(purposeAdapter);
            ddlPurpose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    purposePosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
        }
        else{
            ddlPurpose.setVisibility(View.GONE);
            txtPurpose.setVisibility(View.VISIBLE);
        }

        // The host spinner gets an adapter only for uid 68 or 159; for other companies hostDepts
        // stays null and the spinner is left without one.
        if(armourSecurity || boysTown){
            ArrayAdapter<String> hostDeptAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, hostDepts);
            hostDeptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddlHostDept.setAdapter(hostDeptAdapter);
            ddlHostDept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    hostDeptPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
        }

        if(!showTempField){
            temperatureView.setVisibility(View.GONE);
        }

        if(!showNRICField){
            nricView.setVisibility(View.GONE);
        }

        if(showDetailedDestination) {
            detailedDestinationView.setVisibility(View.VISIBLE);
        }

        // When a pass code is used, submit is visible only while the typed text is non-empty and
        // Database.checkPassId accepts it; every edit checks again.
        if(showPassField){
            txtPass.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if(s.length() == 0){ //no input
                        btnSubmit.setVisibility(View.INVISIBLE);
                    }
                    else if(Database.checkPassId(Activity_Visitor_Entry_Form.this, s.toString())){
                        btnSubmit.setVisibility(View.VISIBLE);
                    }
                    else{
                        btnSubmit.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        else{
            // Without a pass field nothing gates submit, so it is shown at once.
            txtPassTitle.setVisibility(View.GONE);
            txtPass.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }

        if (!showFromField) {
            fromTitle = findViewById(R.id.visitor_entry_txt_company_title);
            fromTitle.setVisibility(View.GONE);
            txtCompany.setVisibility(View.GONE);

        }

        // When the cached VMS_STAND option is "Yes", the temperature is filled in from the cached
        // VMS_STAND_TEMP value unless that value is "0" or empty.
        if(vmsTempSync){
            String temp = Database.getCache(this, "VMS_STAND_TEMP");
            if (!(temp.equals("0")) && !(Database.getCache(this, "VMS_STAND_TEMP").isEmpty())) {
                txtTemperature.setText(temp);
            }
        }
        // Leaving the NRIC field shortens longer input through processNric.
        txtNric.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                processNric();
            }
        });

        // Not cancelable, so the visitor has to press Ok to close a message.
        alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Self Registration VMS");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> dialog.dismiss());

        infoDialog = new AlertDialog.Builder(this).create();
        infoDialog.setTitle("Self Registration VMS");
        infoDialog.setCancelable(false);

        // Comes from the starting intent; onResume uses it to decide whether to load the cached
        // appointment.
        isAppointment = getIntent().getBooleanExtra("isAppointment", false);

        enableBleThermometer = !Database.getCache(this, "BLE_TMM").equals("No");
        if(enableBleThermometer) {
            txtBleStatus = findViewById(R.id.visitor_entry_ble_status);

            myBleRecever = new BleBroadCastRecever();
            // Listens for Bluetooth adapter state changes so BleBroadCastRecever can prompt again
            // or resume scanning when Bluetooth is switched off or on.
            registerReceiver(myBleRecever, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));

            initBle();
        }

        // Questions are loaded last; a non-empty list sets the submit label to R.string.next, and
        // onSubmit chooses its branch from the label text.
        LoadQuestions();
        if (questions.size() > 0) {
            btnSubmit.setText(R.string.next);
        }
    }

    /**
     * Input longer than 4 characters is replaced by what Utility.getLast4CharatersOfNric returns
     * and the cursor is moved to its end; 4 or fewer characters are left as typed. Runs when the
     * field loses focus and after a barcode scan.
     */
    private void processNric() {
        String nric = txtNric.getText().toString().trim();
        if (nric.length() > 4) {
            nric = Utility.getLast4CharatersOfNric(nric);
            txtNric.setText(nric);
            txtNric.setSelection(nric.length());
        }
    }

    /**
     * Loads the cached appointment JSON only on the first resume of an appointment visit; the
     * loading dialog is shown and dismissed within this one call, and an empty cache leaves the
     * form blank.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(isAppointment && initial) {
            infoDialog.setMessage("loading appointment.....");
            infoDialog.show();
            String data = Database.getCache(this, "CacheAppointmentData");
            if (!(data.equals(""))) {
                parseAppointmentData(data);
            }
            infoDialog.dismiss();
            initial = false;
        }
    }

    /**
     * Back acts like the Cancel button: on the terms page it returns to the form, and on the form
     * it stops BLE and closes the activity.
     */
    @Override
    public void onBackPressed() {
        onCancel(null);
    }

    /**
     * StopBleService nulls what it releases, so calling it here after an earlier cancel or
     * check-in already stopped BLE repeats nothing.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        StopBleService();
    }

    /**
     * Fills the form from the cached appointment JSON. All the ids, hostId included, are read
     * before any field is set, so a missing id key throws before anything is filled and the
     * exception is only printed; a missing text key stops filling at that key. An id not found in
     * the current list leaves that spinner unchanged.
     */
    private void parseAppointmentData(String data) {
        try{
            JSONObject jsonData = new JSONObject(data);
            appointmentId = jsonData.getInt("appointmentId");
            int typeId = jsonData.getInt("typeId");
            int destId = jsonData.getInt("destId");
            int hostDeptId = jsonData.getInt("hostDeptId");
            int purposeId = jsonData.getInt("purposeId");

            //region Host
            int boysTownHostId = jsonData.getInt("hostId");
            //endregion

            txtCompany.setText(jsonData.getString("fromCompany"));
            txtName.setText(jsonData.getString("name"));
            txtNric.setText(jsonData.getString("nric"));
            txtMobile.setText(jsonData.getString("mobile"));
            txtVehicleNo.setText(jsonData.getString("vehicleNo"));
            txtRemarks.setText(jsonData.getString("remarks"));

            //region Type
            int pos = typeIds.indexOf("" + typeId);
            // The id is looked up as a string because the id lists hold strings; indexOf returns
            // -1 when the appointment's id is not among the current options.
            if(pos != -1) {
                typePosition = pos;
                ddlType.setSelection(typePosition);
            }
            //endregion

            //region Destination
            if(showDestinationList) {
                pos = destinationIds.indexOf("" + destId);
                if (pos != -1) {
                    destPosition = pos;
                    ddlDestination.setSelection(destPosition);
                }
            }
            //endregion

            //region Purpose
            if(showPurposeList){
                pos = purposeIds.indexOf("" + purposeId);
                if(pos != -1) {
                    purposePosition = pos;
                    ddlPurpose.setSelection(purposePosition);
                }
            }
            //endregion

            if (showPassField){
                // Focus goes to the pass field because submit stays hidden until a pass code that
                // Database.checkPassId accepts is typed.
                txtPass.requestFocus();
            }

            //region Host department
            if(armourSecurity){
                pos = hostDeptIds.indexOf("" + hostDeptId);
                if(pos != -1) {
                    hostDeptPosition = pos;
                    ddlHostDept.setSelection(hostDeptPosition);
                }
            }
            //endregion

            //region Host
            if(boysTown){
                // For uid 159 the host spinner is matched against the hostId key instead of
                // hostDeptId.
                pos = hostDeptIds.indexOf("" + boysTownHostId);
                if(pos != -1) {
                    hostDeptPosition = pos;
                    ddlHostDept.setSelection(hostDeptPosition);
                }
            }
            //endregion

            //region Detailed Destination
            if(showDetailedDestination) {
                txtBlock.setText(jsonData.getString("block"));
                txtFloor.setText(jsonData.getString("floor"));
                txtUnit.setText(jsonData.getString("unit"));
            }
            //endregion
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from a successful search reply and expects the fields at the top level of the
     * JSON. Unlike parseAppointmentData it leaves NRIC and the appointment id alone and matches
     * only the uid 68 host department, not the uid 159 host.
     */
    private void parseVisitorData(String data){
        try{
            JSONObject jsonData = new JSONObject(data);
            int typeId = jsonData.getInt("typeId");
            int destId = jsonData.getInt("destId");
            int hostDeptId = jsonData.getInt("hostDeptId");
            int purposeId = jsonData.getInt("purposeId");

            txtCompany.setText(jsonData.getString("fromCompany"));
            txtName.setText(jsonData.getString("name"));
            txtMobile.setText(jsonData.getString("mobile"));
            txtVehicleNo.setText(jsonData.getString("vehicleNo"));
            txtRemarks.setText(jsonData.getString("remarks"));

            //region Type
            int pos = typeIds.indexOf("" + typeId);
            if(pos != -1) {
                typePosition = pos;
                ddlType.setSelection(typePosition);
            }
            //endregion

            //region Destination
            if(showDestinationList) {
                pos = destinationIds.indexOf("" + destId);
                if (pos != -1) {
                    destPosition = pos;
                    ddlDestination.setSelection(destPosition);
                }
            }
            //endregion

            //region Host department
            if(armourSecurity){
                pos = hostDeptIds.indexOf("" + hostDeptId);
                if(pos != -1) {
                    hostDeptPosition = pos;
                    ddlHostDept.setSelection(hostDeptPosition);
                }
            }
            //endregion

            //region Purpose
            if(showPurposeList){
                pos = purposeIds.indexOf("" + purposeId);
                if(pos != -1) {
                    purposePosition = pos;
                    ddlPurpose.setSelection(purposePosition);
                }
            }
            //endregion

            //region Detailed Destination
            if(showDetailedDestination) {
                txtBlock.setText(jsonData.getString("block"));
                txtFloor.setText(jsonData.getString("floor"));
                txtUnit.setText(jsonData.getString("unit"));
            }
            //endregion

            if (showPassField){
                txtPass.requestFocus();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Two-stage cancel: when the terms page is showing and the form is hidden, it returns to the
     * form, shows Reset again and restores the label that fits whether questions exist; only from
     * the form does it stop BLE and finish.
     */
    public void onCancel(View v){
        if (formSv.getVisibility() == View.VISIBLE) {
            StopBleService();
            finish();
        }
        else{
            tcWebview.setVisibility(View.GONE);
            formSv.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            if (questions.size() > 0) {
                btnSubmit.setText(R.string.next);
            }
            else {
                btnSubmit.setText(R.string.visitor_entry_submit);
            }
        }
    }

    /**
     * The submit label picks the step, compared in upper case: a label reading CHECK IN validates,
     * then shows the terms page or checks in; NEXT validates and opens the question dialog; any
     * other label, such as R.string.agreed set when the terms page opens, checks in without
     * validating again.
     */
    public void onSubmit(View v){
        if (btnSubmit.getText().toString().toUpperCase().equals("CHECK IN")){
            if(validation()) {
                if(Database.getCache(this, "T&C After").equals("Yes")) {
                    // The terms page takes the form's place and Reset is hidden; onCancel undoes
                    // both.
                    tcWebview.loadData(Database.getTermsConditions(this), "text/html; charset=UTF-8", null);
                    tcWebview.setVisibility(View.VISIBLE);
                    formSv.setVisibility(View.GONE);
                    btnReset.setVisibility(View.GONE);
                    btnSubmit.setText(R.string.agreed);
                }
                else {
                    // Connectivity is checked before the task starts; infoDialog stays up until
                    // CheckInTask.onPostExecute dismisses it.
                    if (Utility.isConnected(this)) {
                        infoDialog.setMessage("clocking in....");
                        infoDialog.show();
                        JSONObject json = getCheckInData();
                        new CheckInTask(ConnectorAsync.CHECK_IN, json).execute();
                    }
                    else {
                        alert.setMessage("No internet connection!");
                        alert.show();
                    }
                }
            }
        }
        else if (btnSubmit.getText().toString().toUpperCase().equals("NEXT")){
            if (validation()) {
                showQuestionDialog();
                closeKeyboard();
            }
        }
        else{
            if (Utility.isConnected(this)) {
                infoDialog.setMessage("clocking in....");
                infoDialog.show();
                JSONObject json = getCheckInData();
                new CheckInTask(ConnectorAsync.CHECK_IN, json).execute();
            }
            else {
                alert.setMessage("No internet connection!");
                alert.show();
            }
        }
    }

    /**
     * Searches past visits by NRIC and mobile with the same length rules as validation: at least 4
     * NRIC characters when the NRIC field is shown and at least 8 mobile characters.
     */
    public void onSearch(View v){
        if (Utility.isConnected(this)) {
            if (txtNric.getText().toString().trim().length() < 4 && showNRICField) {
                alert.setMessage("Please enter last 4 characters of NRIC / passport number");
                alert.show();
            } else if (txtMobile.getText().toString().trim().length() < 8) {
                alert.setMessage("Please enter a mobile number of at least 8 characters");
                alert.show();
            } else {
                infoDialog.setMessage("searching....");
                infoDialog.show();
                JSONObject json = getSearchData();
                new CheckInTask(ConnectorAsync.SEARCH_VISITOR, json).execute();
            }
        }
        else{
            alert.setMessage("No internet connection!");
            alert.show();
        }
    }

    /**
     * Starts an external barcode scanner through its intent action with request code 0; if no app
     * handles the intent, a toast asks the visitor to install one.
     */
    public void onScan(View v){
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(getApplicationContext(), "Please install a barcode scanner app from Google Play Store!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only request code 0 with RESULT_OK is handled: the scanned text replaces the NRIC and is
     * then shortened the same way as typed input.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                txtNric.setText(contents);

                processNric();
            }
        }
    }

    /**
     * Clears every text field and returns each spinner to its first entry; a spinner is touched
     * only when its id list is non-empty, and the host spinner only for uid 68 or 159, where
     * hostDeptIds is filled.
     */
    public void onReset(View v){
        txtCompany.setText("");
        txtName.setText("");
        txtMobile.setText("");
        txtVehicleNo.setText("");
        txtRemarks.setText("");
        txtPurpose.setText("");
        txtDestination.setText("");

        if(typeIds.size() > 0) {
            typePosition = 0;
            ddlType.setSelection(0);
        }

        if(destinationIds.size() > 0) {
            destPosition = 0;
            ddlDestination.setSelection(0);
        }

        if(purposeIds.size() > 0){
            purposePosition = 0;
            ddlPurpose.setSelection(0);
        }

        if((armourSecurity || boysTown) && hostDeptIds.size() > 0){
            hostDeptPosition = 0;
            ddlHostDept.setSelection(0);
        }

        txtPass.setText("");
        txtNric.setText("");
        txtTemperature.setText("");
        txtBlock.setText("");
        txtFloor.setText("");
        txtUnit.setText("");
    }

    /**
     * Builds the check-in request from the form, the stored answers and cached settings. A
     * JSONException is logged and the partly filled object is still returned. ID and
     * PhoneSubmitDate come from two separate new Date() calls, so they can differ by a second.
     */
    private JSONObject getCheckInData(){
        JSONObject json = new JSONObject();
        try {
            //region Data
            //add ID
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // ID is the current local time as 14 digits in yyyyMMddHHmmss order.
            String now = outputDateFormat.format(new Date());
            json.put("ID", now);
            //add Name
            json.put("Name", txtName.getText().toString().trim());
            //add NRIC
            String nric = txtNric.getText().toString().trim();
            // NRIC is sent empty when the field is hidden; otherwise input over 4 characters is
            // shortened as in processNric.
            if (!showNRICField) {
                json.put("NRIC", "");
            } else {
                if(nric.length() > 4) {
                    json.put("NRIC", Utility.getLast4CharatersOfNric(nric));
                }
                else{
                    json.put("NRIC", nric);
                }
            }
            //add Mobile
            json.put("Mobile", txtMobile.getText().toString().trim());
            //add From
            json.put("Company", txtCompany.getText().toString().trim());
            //add Vehicle No
            json.put("VehicleNo", txtVehicleNo.getText().toString().trim());
            //add Temperature
            String temp = txtTemperature.getText().toString().trim().equals("") ? "0" : txtTemperature.getText().toString().trim();
            // An empty temperature field is sent as "0".
            json.put("Temperature", temp);
            //add Remarks
            json.put("Remarks", txtRemarks.getText().toString().trim());
            //add PassId
            if (showPassField) {
                // PassID is looked up from the typed code through Database.getPassId; without a
                // pass field, PassID "0" and an empty PassCode are sent.
                json.put("PassID", Database.getPassId(this, txtPass.getText().toString().trim()));
                json.put("PassCode", txtPass.getText().toString().trim());
            }
            else {
                json.put("PassID", "0");
                json.put("PassCode", "");
            }
            //add Type
            json.put("TypeID", Integer.parseInt(typeIds.get(typePosition)));
            // Ids are parsed back to integers, and the name sent with each is the label at the
            // same position.
            if(showDestinationList) {
                //add Dest
                json.put("DestID", Integer.parseInt(destinationIds.get(destPosition)));
                json.put("DestName", destinations.get(destPosition));
            }
            else{
                // JSONObject.put with a null value removes the key, so DestID is left out of the
                // request when the typed destination is used; HostDeptID below works the same way.
                json.put("DestID", null);
                json.put("DestName", txtDestination.getText().toString().trim());
            }
            //add HostDept
            if(armourSecurity || boysTown) {
                json.put("HostDeptID", Integer.parseInt(hostDeptIds.get(hostDeptPosition)));
                json.put("HostDeptName", hostDepts.get(hostDeptPosition));
            }
            else {
                json.put("HostDeptID", null);
                json.put("HostDeptName", "");
            }
            //add Purpose
            if(showPurposeList) {
                json.put("PurposeID", Integer.parseInt(purposeIds.get(purposePosition)));
                json.put("PurposeName", purposes.get(purposePosition));
            }
            else{
                json.put("PurposeID", 0);
                json.put("PurposeName", txtPurpose.getText().toString().trim());
            }
            //add Type
            json.put("TypeName", types.get(typePosition));
            //region Detailed Destination
            if(showDetailedDestination) {
                json.put("Block", txtBlock.getText().toString().trim());
                json.put("Floor", txtFloor.getText().toString().trim());
                json.put("Unit", txtUnit.getText().toString().trim());
            }
            else{
                json.put("Block", "");
                json.put("Floor", "");
                json.put("Unit", "");
            }
            //endregion
            if (isAppointment) {
                json.put("AppointmentID", appointmentId);
            } else {
                json.put("AppointmentID", 0);
            }
            //endregion

            //region Question
            StringBuilder answer = new StringBuilder();
            // Answers form one string. A yes/no question adds setId~questionId~Yes or No; a
            // checkbox question adds setId~questionId~ and then the ticked options joined by ;;
            // with any others text added as (+text+); each entry ends with |. Example: set 3,
            // question 7 answered Yes and question 8 with A and B ticked and others x gives
            // 3~7~Yes|3~8~A;;B;;(+x+) once the last | is cut.
            for (QuestionClass question : questions) {
                if (question.getTypeId() == 1) { //yesno question
                    answer.append(question.getSetId());
                    answer.append("~");
                    answer.append(question.getQuestionId());
                    answer.append("~");
                    answer.append(question.getData());
                    answer.append("|");
                } else if (question.getTypeId() == 2) { //checkbox question
                    answer.append(question.getSetId());
                    answer.append("~");
                    answer.append(question.getQuestionId());
                    answer.append("~");

                    HashMap<String, Boolean> map = question.getSelection();
                    String[] keys = map.keySet().toArray(new String[0]);
                    // Keys are sorted so options come out in the same alphabetical order shown on
                    // screen, whatever the HashMap order; ~ and | are removed from each option so
                    // they cannot break the separators.
                    Arrays.sort(keys);
                    ArrayList<String> selected = new ArrayList<>();
                    for (String key : keys)
                        if (map.get(key)) selected.add(key.replace("~", "").replace("|", ""));

                    if (question.getOthers().trim().length() > 0)
                        selected.add("(+" + question.getOthers().trim().replace("~", "").replace("|", "") + "+)");

                    // With nothing ticked and no others text, the entry is just setId~questionId~
                    // followed by |.
                    if (selected.size() > 0) {
                        answer.append(TextUtils.join(";;", selected));
                        answer.append("|");
                    } else {
                        answer.append("");
                        answer.append("|");
                    }
                }
            }

            // Drops the last | separator; with no questions, Answers is empty.
            if (answer.length() > 0) {
                json.put("Answers", answer.toString().substring(0, answer.length() - 1));
            } else {
                json.put("Answers", "");
            }
            //endregion

            //region Others
            //add NRIC Mandatory
            json.put("NRICRequired", showNRICField ? "Yes" : "No");
            //add Phone Submit Date
            json.put("PhoneSubmitDate", outputDateFormat.format(new Date()));
            //add config code
            json.put("ConfigCode", Database.getConfigCode(this));
            //add company
            json.put("CompanyUID", Database.getCompanyUid(this));
            //add device id
            json.put("Imei", Database.getCache(this, "UUID"));
            //add key
            json.put("Key", Utility.getKey());
            //add apk version
            json.put("Version", Utility.getVersionNumber(this));
            //endregion
        }
        catch (JSONException e){
            Log.i("error - getCheckInData", Objects.requireNonNull(e.getMessage()));
        }
        return json;
    }

    /**
     * Builds the search request from the NRIC, shortened as for check-in, and the mobile number,
     * plus the same config, company, device, key and version fields as check-in.
     */
    private JSONObject getSearchData(){
        JSONObject json = new JSONObject();

        try{
            //add NRIC
            String nric = txtNric.getText().toString().trim();
            if(!showNRICField){
                json.put("NRIC", "");
            }
            else {
                if(nric.length() > 4) {
                    json.put("NRIC", Utility.getLast4CharatersOfNric(nric));
                }
                else{
                    json.put("NRIC", nric);
                }
            }

            //add Mobile
            json.put("Mobile", txtMobile.getText().toString().trim());
            //add NRIC Mandatory
            json.put("NRICRequired", showNRICField ? "Yes" : "No");
            //add config code
            json.put("ConfigCode", Database.getConfigCode(this));
            //add company
            json.put("CompanyUID", Database.getCompanyUid(this));
            //add device id
            json.put("Imei", Database.getCache(this, "UUID"));
            //add key
            json.put("Key", Utility.getKey());
            //add apk version
            json.put("Version", Utility.getVersionNumber(this));
        }
        catch (JSONException e){
            Log.i("error - getSearchData", Objects.requireNonNull(e.getMessage()));
        }
        return json;
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message in alert. Lists
     * that are turned on must have entries, typed destination and purpose need 3 characters, the
     * name 3, the NRIC 4 when shown, and the mobile 8.
     */
    private boolean validation(){
        if(typeIds.size() == 0){
            alert.setMessage("Please ask the staff for help, no visitor type selection available.");
            alert.show();
            return false;
        }

        if(showDestinationList && destinationIds.size() == 0){
            alert.setMessage("Please ask the staff for help, no destination selection available.");
            alert.show();
            return false;
        }

        if(!showDestinationList && txtDestination.getText().toString().trim().length() < 3){
            // For uid 68 the destination field is titled as a host name, so the message matches
            // that title.
            if(armourSecurity){
                alert.setMessage("Please enter a host name of at least 3 characters");
            }
            else {
                alert.setMessage("Please enter a destination of at least 3 characters");
            }
            alert.show();
            return false;
        }

        if(showPurposeList && purposeIds.size() == 0){
            alert.setMessage("Please ask the staff for help, no purpose selection available.");
            alert.show();
            return false;
        }

        if(!showPurposeList && txtPurpose.getText().toString().trim().length() < 3){
            alert.setMessage("Please enter a purpose of at least 3 characters");
            alert.show();
            return false;
        }

        if(txtName.getText().toString().trim().length() < 3){
            alert.setMessage("Please enter a visitor name of at least 3 characters");
            alert.show();
            return false;
        }

        if(txtNric.getText().toString().trim().length() < 4 && showNRICField){
            alert.setMessage("Please enter last 4 characters of NRIC / passport number");
            alert.show();
            return false;
        }

        if(txtMobile.getText().toString().trim().length() < 8){
            alert.setMessage("Please enter a mobile number of at least 8 characters");
            alert.show();
            return false;
        }

        // An empty temperature passes. A filled one, when the field is shown, must parse and be
        // above 18: 18 fails and 18.1 passes, and text that does not parse fails because val stays
        // false.
        if(!txtTemperature.getText().toString().trim().equals("") && showTempField) {
            boolean val = false;
            try{
                val = !(Double.parseDouble(txtTemperature.getText().toString().trim()) <= 18);
            }
            catch (Exception ignored){

            }
            if (!val) {
                alert.setMessage("Please enter a valid temperature value");
                alert.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Only yes/no questions must be answered; a checkbox question may be left with nothing ticked.
     */
    private boolean questionValidation() {
        boolean valid = true;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getTypeId() == 1) { //yesno question
                if (questions.get(i).getData().equals(""))
                    valid = false;
            }
        }

        return valid;
    }

    /**
     * Releases the BLE parts in order: GATT receiver, scan, service and the BleService object,
     * then the adapter state receiver. Each is nulled after release, so later calls skip it.
     */
    private void StopBleService() {
        if (enableBleThermometer) {
            if (mBleService != null) {
                mBleService.unRegisterReceiver(mGattUpdateReceiver);
                mBleService.scanLeDevice(false);
                mBleService.stopService();
                mBleService.destory();
                mBleService = null;
            }

            if (myBleRecever != null) {
                unregisterReceiver(myBleRecever);
                myBleRecever = null;
            }
        }
    }

    //region BLE Thermometer
    @SuppressLint("SetTextI18n")
    private void initBle() {

        // Without BLE support it returns before mBleService is created, so no GATT receiver is
        // registered. Otherwise it sets the scan callback, the GATT receiver, the service callback
        // and the close listener before startBle, so the first scan results and broadcasts already
        // have handlers.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("Ble.form", "Device not support bluetooth LE");
            return;
        }

        mBleService = new BleService(this, mHandler);
        mBleService.setLeCallBack(this);
        mBleService.registerReceiver(mGattUpdateReceiver);
        mBleService.setmLeServiceCallBack(bluetoothLeService -> mBluetoothLeService = bluetoothLeService);
        mBleService.setOnCloseBleListener(() -> {
            txtBleStatus.setText("** Device bluetooth closed...");
            txtBleStatus.setTextColor(Color.RED);
        });
        startBle();
    }

    /**
     * False when no BleService was created.
     */
    protected boolean isEnabled() {
        if (mBleService != null) {
            return mBleService.isEnabled();
        }
        return false;
    }

    /**
     * With Bluetooth off it asks BleService to show its prompt and returns; BleBroadCastRecever
     * calls this again when the adapter state changes.
     */
    public void startBle() {
        if (!isEnabled()) {
            mBleService.showBleDialog();
            return;
        }
        scanBle();
    }

    /**
     * Scan callback from BleService; devices without a name are dropped before the name match.
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        if (TextUtils.isEmpty(bluetoothDevice.getName())){//设备名称为空则不添加到列表中
            return;
        }
        scanLeDevice(bluetoothDevice, bytes);
    }

    /**
     * Connects to a scanned device whose name contains the thermometer name it looks for;
     * connectDevice then stops scanning.
     */
    private void scanLeDevice(BluetoothDevice device, byte[] bytes) {
        if (!TextUtils.isEmpty(device.getName())&&device.getName().contains("Comper IR-FT")) {//修改对应的体温枪名字
            Log.i("Ble.form", "true name:" + device.getName());
            connectDevice(device);
        } else {
            Log.i("Ble.form", "false name:" + device.getName());
        }
    }

    /**
     * Records the device, shows the connecting status and starts the BLE service for it; the
     * connected state arrives later as a broadcast to mGattUpdateReceiver.
     */
    @SuppressLint("SetTextI18n")
    protected void connectDevice(BluetoothDevice device) {
        mConDevice = device;
        txtBleStatus.setText("** BT Thermometer found, connecting...");
        txtBleStatus.setTextColor(Color.BLUE);

        Log.i("name", device.getName());
        if (mBleService != null) {
            mBleService.startService(device);
        }
        // Scanning stops as soon as a connection attempt starts.
        scanLeDevice(false);
    }


    /**
     * Starts or stops scanning through BleService; the searching status text appears only when
     * starting while no device has been chosen yet.
     */
    @SuppressLint("SetTextI18n")
    protected void scanLeDevice(boolean isStart) {

        if(mConDevice == null && isStart) {
            txtBleStatus.setText("** Searching BT Thermometer...");
            txtBleStatus.setTextColor(Color.GRAY);
        }

        if (mBleService != null) {
            mBleService.scanLeDevice(isStart);
        }
    }

    /**
     * 扫描 指令
     */
    public void scanBle() {
        // Delays the scan start by 200 ms on the main handler.
        Log.i("Ble.form", "Start scanning device...");
        //指定时间后扫描设备
        mHandler.postDelayed(() -> scanLeDevice(true), 200);
    }

    /**
     * Sends a command string to the device with that address; nothing is sent when there is no
     * service or no address.
     */
    protected void writeValue(String address, String v){
        if (mBleService != null && address != null) {
            Log.e("ble.form", "-----------------指令 " + v);
            mBleService.write(address, v);
        }
    }

    /**
     * 接收蓝牙传回来的
     */
    @SuppressLint("SetTextI18n")
    public void availableDataBle(String address, byte[] data){
        // Decodes one thermometer notification. In the hex string two characters make one byte, so
        // characters 20–21 give the code matched against Comper_Command and characters 16–19 a
        // 16-bit value in hundredths. Example: 0E74 is 3700, giving 3700 / 100 = 37 plus 3700 %
        // 100 * 0.01 = 0.0, so "37.0". A reading is shown and answered with the answer command;
        // status codes only raise an alert, and unknown codes are ignored.
        String val = BluetoothLeService.bytesToHex(data);
        switch (val.substring(20, 22)) {
            case Comper_Command.THERMOMETER_VALUE1: //Get temp
                int re = Integer.parseInt(val.substring(16, 20), 16);
                String yval = re / 100 + re % 100 * 0.01 + "";
                TemperatureResult t = new TemperatureResult(yval, 0);
                // Setting the text also runs the colour watcher from onCreate.
                txtTemperature.setText("" + t.getTemp4C());
                writeValue(address, getBleCommand("answer"));
                break;
            // This code still carries a reading, so it is shown and answered before the warning
            // appears.
            case Comper_Command.FOREHEAD_RCV_TEMPERATURE_VAL_LOW: //Low battery warning. You should change the battery
                int re1 = Integer.parseInt(val.substring(16, 20), 16);
                String yval1 =re1 / 100 + re1 % 100 * 0.01 + "";
                TemperatureResult t1 = new TemperatureResult(yval1, 0);
                txtTemperature.setText("" + t1.getTemp4C());
                writeValue(address, getBleCommand("answer"));
                alert.setMessage("Battery low!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_VAL_DEAD: //Battery failure, you need to change the battery !
                alert.setMessage("The battery is dead!");
                alert.show();
                break;
            case Comper_Command.FOREHEAD_RCV_MEASURE_TEMPERATURE_HIGH: //The measured temperature is abnormal (temperature is too high)
                alert.setMessage("Temperature measured is too high!");
                alert.show();
                break;
            case Comper_Command.FOREHEAD_RCV_MEASURE_TEMPERATURE_LOW: //The measured temperature is abnormal (temperature is too low)
                alert.setMessage("Temperature measured is too low!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_ENVRM_TEMPERATURE_HIGH: //The working temperature is abnormal (the ambient temperature is too high)
                alert.setMessage("Operating environment temperature is too high!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_ENVRM_TEMPERATURE_LOW: //The working temperature is abnormal (the ambient temperature is too low)
                alert.setMessage("Operating environment temperature is too low!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_HARDWARE_ERR: //Abnormal working current (abnormal hardware of the equipment, please return to the factory for repair)
                alert.setMessage("Device hardware error!");
                alert.show();
                break;
            case Comper_Command.FOREHEAD_RCV_SET_UNIT_OK: //config uint sucess
                alert.setMessage("Config unit successfully!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_SET_UNIT_ERR: //config uint failed
                alert.setMessage("Config unit failed!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_DATA_FORMAT: //data format error
                alert.setMessage("Data format error!");
                alert.show();

                break;
            case Comper_Command.FOREHEAD_RCV_DATA_ARR_NUM: //invalid memory size
                alert.setMessage("Invalid memory size!");
                alert.show();

                break;
        }
    }

    /**
     * Get the command based on the cmdStr<br/>
     * 根据cmdStr 获取指定的命令集合<br/>
     */
    private String getBleCommand(String cmdStr){
        // Builds a command frame as hex text: the two head constants, the current local time as
        // six two-digit hex bytes (year of century, month, day, hour, minute, second), the body
        // chosen by cmdStr, then the two end constants. An unknown cmdStr adds no body.
        String cmd = Comper_Command.FOREHEAD_HEAD_CMD1 + Comper_Command.FOREHEAD_HEAD_CMD2;
        //get time
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to send 1–12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String y = Integer.toHexString(year%100);
        String m = Integer.toHexString(month);
        String d = Integer.toHexString(day);
        String hh = Integer.toHexString(hour);
        String ii = Integer.toHexString(minute);
        String ss = Integer.toHexString(second);

        // Pads each value to two hex digits, e.g. month 9 becomes "9" and then "09", and second 45
        // becomes "2d"; every value is below 100, so two digits always suffice.
        if (y.length() < 2) {
            y = "0"+y;
        }

        if (m.length() < 2) {
            m = "0"+m;
        }

        if (d.length() < 2) {
            d = "0"+d;
        }

        if (hh.length() < 2) {
            hh = "0"+hh;
        }

        if (ii.length() < 2) {
            ii = "0"+ii;
        }

        if (ss.length() < 2) {
            ss = "0"+ss;
        }

        cmd += y+m+d+hh+ii+ss;
        switch (cmdStr) {
            case "setC":
                cmd += Comper_Command.THERMOMETER_UNIT_SET_C;
                break;
            case "setF":
                cmd += Comper_Command.THERMOMETER_UNIT_SET_F;
                break;
            case "answer":
                cmd += Comper_Command.THERMOMETER_ANSWER;
                break;
            case "history":
                cmd += "8C";
                break;
        }
        cmd += Comper_Command.FOREHEAD_END_CMD1 + Comper_Command.FOREHEAD_END_CMD2;

        return cmd;
    }

    public String getBindMac() {
        return null;
    }

    /**
     * Reacts to adapter state broadcasts: on OFF or ON it dismisses BleService's prompt and calls
     * startBle again, which prompts while Bluetooth is off and scans once it is on; TURNING_OFF
     * only updates the status text.
     */
    private class BleBroadCastRecever extends BroadcastReceiver {

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    if (mBleService != null)
                        mBleService.dissmissBleDialog();

                    txtBleStatus.setText("** Device bluetooth closed...");
                    txtBleStatus.setTextColor(Color.RED);
                    startBle();
                    break;

                case BluetoothAdapter.STATE_ON:
                    if (mBleService != null) {
                        mBleService.dissmissBleDialog();
                    }

                    txtBleStatus.setText("** Device bluetooth opened...");
                    txtBleStatus.setTextColor(Color.GRAY);
                    startBle();
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    txtBleStatus.setText("** Device bluetooth closing...");
                    txtBleStatus.setTextColor(Color.RED);
                    break;
            }
        }

    }
    //endregion

    //region Communication
    @SuppressLint("StaticFieldLeak")
    private class CheckInTask extends AsyncTask<Void, Void, Integer> {
        /**
         * action picks the endpoint and how the reply is read; responseText is kept so
         * onPostExecute can pass a search reply to parseVisitorData.
         */
        int action;
        JSONObject jsontosend;
        String responseText;
        ConnectorAsync connectorAsync;

        public CheckInTask(int action, JSONObject json) {
            super();
            this.action = action;
            this.jsontosend = json;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A connector status other than COMPLETE is passed through to onPostExecute. It ends
            // in the generic failure unless it equals one of the result codes handled there.
            int result = 0;
            String url;
            if (action == ConnectorAsync.CHECK_IN) {
                result = ConnectorAsync.ERROR_OCCUR;
                // The endpoint is the API base from Utility plus the method name; connect() runs
                // on this background thread before the status and reply are read.
                url = Utility.getApiString() + "SrVmsCheckIn";
                connectorAsync = new ConnectorAsync(action, url, jsontosend, getApplicationContext());
                connectorAsync.connect();
                int connectionResult = connectorAsync.ConnectorStatus();
                responseText = connectorAsync.ResponseText();
                // Only connector status COMPLETE has its response examined.
                if (connectionResult == ConnectorAsync.COMPLETE) {
                    // The reply is matched by substring, not parsed. The success pattern is tested
                    // first, and a reply matching none of the patterns stays ERROR_OCCUR.
                    if (responseText.contains("\"status\":\"S\"")) { //success
                        result = ConnectorAsync.CHECK_IN_SUCCESS;
                    } else if (responseText.contains("access card has been used")) {
                        result = ConnectorAsync.ACCESS_CARD_USED;
                    } else if (responseText.contains("\"status\":\"E\"")) { //error
                        result = ConnectorAsync.ERROR_OCCUR;
                    }
                } else {
                    result = connectionResult;
                }
            }
            else if (action == ConnectorAsync.SEARCH_VISITOR) {
                // Search replies are read the same way, with status NA meaning no record was
                // found.
                result = ConnectorAsync.ERROR_OCCUR;
                url = Utility.getApiString() + "SrSearchHistoryByNric";
                connectorAsync = new ConnectorAsync(action, url, jsontosend, getApplicationContext());
                connectorAsync.connect();
                int connectionResult = connectorAsync.ConnectorStatus();
                responseText = connectorAsync.ResponseText();
                if (connectionResult == ConnectorAsync.COMPLETE) {
                    if (responseText.contains("\"status\":\"S\"")) //success
                        result = ConnectorAsync.VISITOR_RECORD_FOUND;
                    else if (responseText.contains("\"status\":\"NA\"")) //no record found
                        result = ConnectorAsync.NO_RECORD_FOUND;
                    else if (responseText.contains("\"status\":\"E\"")) //error
                        result = ConnectorAsync.ERROR_OCCUR;
                } else {
                    result = connectionResult;
                }
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), "Error! Invalid action!", Toast.LENGTH_LONG);
                toast.show();
            }
            return result;
        }

        /**
         * Runs on the UI thread: dismisses the progress dialog and reports the result. Only a
         * successful check-in ends the activity, once its own dialog is confirmed; a successful
         * search refills the form from the reply.
         */
        @Override
        protected void onPostExecute(final Integer result) {
            infoDialog.dismiss();
            if (result == ConnectorAsync.CHECK_IN_SUCCESS) {
                // A new dialog is built so its Ok button can stop BLE and finish, unlike the
                // shared alert, whose button only dismisses.
                AlertDialog checkInalert = new AlertDialog.Builder(Activity_Visitor_Entry_Form.this).create();
                checkInalert.setTitle("Self Registration VMS");
                checkInalert.setMessage("Check in success.");
                checkInalert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> {
                    dialog.dismiss();

                    StopBleService();

                    finish();
                });
                checkInalert.show();
            }
            else if(result == ConnectorAsync.ACCESS_CARD_USED){
                alert.setMessage("This access card has been used by another visitor! please use another access card.");
                alert.show();
            }
            else if (result == ConnectorAsync.VISITOR_RECORD_FOUND) {
                // responseText is the raw search reply, so its top-level keys must match the ones
                // parseVisitorData reads.
                parseVisitorData(responseText);
                alert.setMessage("Success! Visitor record found!\n\n**If data is wrong, please enter mobile number and search again.");
                alert.show();
            }
            else if(result == ConnectorAsync.NO_RECORD_FOUND){
                alert.setMessage("No record found.");
                alert.show();
            }
            else {
                alert.setMessage("Fail! Please try again!");
                alert.show();
            }
        }
    }
    //endregion

    //region Question
    private void LoadQuestions() {
        // Reloads the active questions of the configured set, inside an active question set, from
        // the local SQLite database, ordered by Seq and then by question text. The Selection
        // column is split on ;; and each distinct option becomes an unticked entry, so a repeated
        // option appears once.
        questions.clear();
        SQLiteDatabase db = openOrCreateDatabase(Utility.getDBName(), SQLiteDatabase.OPEN_READWRITE, null);
        Cursor cur;

        String query = " SELECT Q.ID, Q.Question, Q.Seq, Q.SetID, Q.TypeID, Q.Selection FROM ContactTracingQuestion Q " +
                " INNER JOIN ContactTracingQuestionSet QS ON QS.ID = Q.SetID AND QS.Status = 'Active' " +
                "WHERE Q.Status = 'Active' AND Q.SetID = " + Database.getQuestionSetId(this) + " " +
                " ORDER BY Q.Seq, Q.Question;";

        cur = db.rawQuery(query, null);
        while (cur.moveToNext()) {
            QuestionClass question = new QuestionClass();
            question.setQuestionId(cur.getInt(0));
            question.setQuestion(cur.getString(1));
            question.setSeq(cur.getInt(2));
            question.setSetId(cur.getInt(3));
            question.setTypeId(cur.getInt(4));
            String[] category = cur.getString(5).split(";;");
            for (String option : category) {
                if (question.getSelection().get(option) == null)
                    question.getSelection().put(option, false);
            }
            questions.add(question);
        }
        cur.close();
        db.close();
    }

    /**
     * Hides the soft keyboard for the focused view, if there is one, before the question dialog
     * appears.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens a non-cancelable dialog that steps through the questions one at a time from question
     * 1; it reads questions.get(0), so it needs at least one question. The dialog's views are kept
     * in fields so nextStep, backStep and the option renderer can update them.
     */
    private void showQuestionDialog() {
        maxStep = questions.size();
        currentStep = 1;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.question_layout);
        dialog.setCancelable(false);

        // Copies the window attributes and sets both sizes to wrap content; they are applied after
        // show(), once the window exists.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        }
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        questionTitle = dialog.findViewById(R.id.question_pager_title);
        questionContent = dialog.findViewById(R.id.question_content);
        btnQuestionBack = dialog.findViewById(R.id.question_back_button);
        btnQuestionNext = dialog.findViewById(R.id.question_next_button);
        llCheckboxList = dialog.findViewById(R.id.question_checkbox_list);
        questionRg = dialog.findViewById(R.id.question_radio_group);
        questionYes = dialog.findViewById(R.id.question_yes);
        questionNo = dialog.findViewById(R.id.question_no);
        questionDotLayout = dialog.findViewById(R.id.layoutDots);

        // Choosing Yes or No stores the answer and moves on unless this is the last question.
        // These are click listeners, so restoring a checked button when revisiting a question does
        // not move on.
        questionYes.setOnClickListener(v -> {
            questionYes.setChecked(true);
            questions.get(currentStep - 1).setData("Yes");
            if (currentStep != maxStep) { //next question
                nextStep(currentStep);
                bottomProgressDots(currentStep);
                if (currentStep == maxStep) {
                    btnQuestionNext.setText(getString(R.string.visitor_entry_submit));
                }
            }
        });

        questionNo.setOnClickListener(v -> {
            questionNo.setChecked(true);
            questions.get(currentStep - 1).setData("No");
            if (currentStep != maxStep) { //next question
                nextStep(currentStep);
                bottomProgressDots(currentStep);
                if (currentStep == maxStep) {
                    btnQuestionNext.setText(getString(R.string.visitor_entry_submit));
                }
            }
        });

        // On question 1 Back closes the dialog, and backStep then leaves the step as it is; from
        // the last question it first puts the Next label back.
        btnQuestionBack.setOnClickListener(v -> {
            if (currentStep == maxStep) {
                btnQuestionNext.setText(getString(R.string.next));
            }
            if (currentStep == 1) {
                dialog.dismiss();
            }
            backStep(currentStep);
            bottomProgressDots(currentStep);
        });

        // Next moves forward; on the last question it checks that every yes/no question is
        // answered, then either shows the terms page and closes this dialog or starts check-in
        // while the dialog stays open.
        btnQuestionNext.setOnClickListener(v -> {
            if (currentStep != maxStep) {
                nextStep(currentStep);
                bottomProgressDots(currentStep);
                if (currentStep == maxStep) {
                    btnQuestionNext.setText(getString(R.string.visitor_entry_submit));
                }
            } else {
                if (questionValidation()) {
                    if (Database.getCache(this, "T&C After").equals("Yes")) {
                        tcWebview.loadData(Database.getTermsConditions(this), "text/html; charset=UTF-8", null);
                        tcWebview.setVisibility(View.VISIBLE);
                        formSv.setVisibility(View.GONE);
                        btnReset.setVisibility(View.GONE);
                        btnSubmit.setText(R.string.agreed);

                        dialog.dismiss();
                    } else {
                        if (Utility.isConnected(this)) {
                            infoDialog.setMessage("clocking in....");
                            infoDialog.show();
                            JSONObject json = getCheckInData();
                            new CheckInTask(ConnectorAsync.CHECK_IN, json).execute();
                        } else {
                            alert.setMessage("No internet connection!");
                            alert.show();
                        }
                    }
                } else {
                    alert.setMessage("Please answer all questions!");
                    alert.show();
                }
            }
        });
        // R.string.question_of is formatted with the current step and the total, e.g. 1 and 5.
        String title = String.format(getString(R.string.question_of), currentStep, maxStep);
        questionTitle.setText(title);
        questionContent.setText(questions.get(currentStep - 1).getQuestion());
        bottomProgressDots(currentStep);
        SetContactTracingQuestionOption();
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setAttributes(layoutParams);
    }

    /**
     * Moves one question forward only while below maxStep, e.g. step 4 of 5 becomes 5, then
     * redraws the options and fades the title; the title text is refreshed in either case.
     */
    private void nextStep(int i) {
        if (i < maxStep) {
            i++;
            currentStep = i;
            questionContent.setText(questions.get(currentStep - 1).getQuestion());
            SetContactTracingQuestionOption();
            ViewAnimation.fadeOutIn(questionTitle);
        }
        String title = String.format(getString(R.string.question_of), currentStep, maxStep);
        questionTitle.setText(title);
    }

    /**
     * Moves one question back only while above 1; at question 1 only the title is refreshed, which
     * is why the Back handler closes the dialog there.
     */
    private void backStep(int i) {
        if (i > 1) {
            i--;
            currentStep = i;
            questionContent.setText(questions.get(currentStep - 1).getQuestion());
            SetContactTracingQuestionOption();
            ViewAnimation.fadeOutIn(questionTitle);
        }
        String title = String.format(getString(R.string.question_of), currentStep, maxStep);
        questionTitle.setText(title);
    }

    /**
     * Renders the answer controls for the current question. A yes/no question restores its stored
     * answer or clears the group; a checkbox question is rebuilt from its sorted option map plus
     * an others field, and each control writes straight back into the question.
     */
    private void SetContactTracingQuestionOption() {
        if (questions.get(currentStep - 1).getTypeId() == 1) { //yesno question
            llCheckboxList.setVisibility(View.GONE);
            questionRg.setVisibility(View.VISIBLE);
            if (questions.get(currentStep - 1).getData().equals("Yes"))
                questionYes.setChecked(true);
            else if (questions.get(currentStep - 1).getData().equals("No"))
                questionNo.setChecked(true);
            else
                questionRg.clearCheck();
        } else if (questions.get(currentStep - 1).getTypeId() == 2) { //checkbox question
            questionRg.setVisibility(View.GONE);
            llCheckboxList.setVisibility(View.VISIBLE);
            // The same container is reused for every question, so the previous checkboxes are
            // removed first.
            llCheckboxList.removeAllViews();
            HashMap<String, Boolean> map = questions.get(currentStep - 1).getSelection();
            String[] keys = map.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            for (final String key : keys) {
                CheckBox cb = new CheckBox(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cb.setLayoutParams(layoutParams);
                cb.setText(key);
                cb.setChecked(map.get(key));
                cb.setTextColor(Color.BLACK);
                cb.setTextSize(25);
                int top = 10, bottom = 10, left = 0, right = 0;
                cb.setPadding(left, top, right, bottom);
                // Attached after setChecked, so restoring the stored state does not trigger a
                // write.
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> questions.get(currentStep - 1).getSelection().put(key, isChecked));
                llCheckboxList.addView(cb);
            }

            // The others field is added last, after all the options.
            EditText view = new EditText(this);
            float height = getResources().getDimension(R.dimen.edit_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
            view.setLayoutParams(params);
            view.setHint(R.string.others);
            view.setHintTextColor(getResources().getColor(R.color.grey_20));
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    questions.get(currentStep - 1).setOthers(s.toString());
                }
            });

            // Restoring the others text runs the watcher above, which stores the same text again.
            view.setText(questions.get(currentStep - 1).getOthers());
            llCheckboxList.addView(view);
        }
    }

    /**
     * Redraws one grey dot per question and colours the current one; e.g. with 5 questions and
     * current_index 3, dots[2] gets colorPrimary.
     */
    private void bottomProgressDots(int current_index) {
        int actual_index = current_index - 1;
        ImageView[] dots = new ImageView[maxStep];

        questionDotLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            dots[i].setColorFilter(getResources().getColor(R.color.grey_20), PorterDuff.Mode.SRC_IN);
            questionDotLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[actual_index].setImageResource(R.drawable.shape_circle);
            dots[actual_index].setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion
}
