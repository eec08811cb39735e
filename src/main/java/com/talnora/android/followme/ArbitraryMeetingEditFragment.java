/*
 * Builds an HTML form for creating or editing one meeting request and shows it in a WebView, then
 * reads the entered values back and saves them. Arguments choose what is loaded: onActivityCreated
 * reads them, and init runs InitializeMeetingTask, which loads or creates the MeetingObject in the
 * background, fills the template and then loads the page and registers the "Android" bridge. Links
 * in the page that use the meetingedit scheme come back through overrideUrl, either to save or to
 * open the native date picker. Every value read from the page is asynchronous: Java runs
 * JavaScript that calls Android.onGetValue(field, value), and EditWebInterface routes that reply
 * to a one-shot callback stored under the field key. Saving chains fieldsAreComplete,
 * ValidateAndSaveAction, FetchFieldsAndSave and SaveMeetingTask, and an "arbitraryMeetingUpdated"
 * broadcast rebuilds the whole page through init.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.CommonMeetingTimes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own URL listener for page links, as the receiver of CommonMeetingTimes results and
 * as the callback given to the date picker controller, so all three feed results back into the
 * same fields below.
 */
public class ArbitraryMeetingEditFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener, CommonMeetingTimes.TimeListener, DateTimePickerController.DateTimeCallback {
    public static final String TAG = "ArbitraryMeetingEditFragment";
    protected static final String EDIT_URLSCHEME = "meetingedit";
    public static final String CAPTION_CONTEXT = "Meetings";
    /**
     * Set from the "id" argument. When it is non-null it takes priority over meetingId when
     * InitializeMeetingTask chooses which meeting to load.
     */
    Long rowid;
    /**
     * Comes from the "meetingId" argument, or is taken from the newly created object when neither
     * id is given.
     */
    String meetingId;
    /**
     * Loaded or created in InitializeMeetingTask and replaced by the saved copy after a successful
     * save. Most methods read meeting.start or its other fields directly, so they assume init has
     * already finished once.
     */
    MeetingObject meeting;
    /**
     * Rebuilt empty on every init and filled with participants' attendee data, keyed by
     * attendeeId.
     */
    Map<String, AttendeeData> attendeeDataMap;
    /**
     * The participant whose participantObjectId equals SyncEngine.getMdsId, found while the
     * participant list is built.
     */
    MeetingParticipant currentUser;
    /**
     * Non-null only while a save is collecting its five field values. ValidateAndSaveAction starts
     * a new collection only when this is null, so a second tap during collection is ignored.
     */
    FetchFieldsAndSave fetchAllFields;
    MessageCenterNav messageCenterNav;

    /**
     * Date-time formatter set to the database time zone in the background task. It labels every
     * time entry in the date selector.
     */
    SimpleDateFormat format;

    LinearLayout dateSelect;
    DateTimePickerController dateTimeController;
    boolean isDateSelectOpen = false;

    /**
     * True when the fragment opened with neither id nor meetingId. It makes the subject editable,
     * marks the save as "create" and picks the toast text, and it is cleared after the first
     * successful save.
     */
    boolean isNewMeeting = false;

    MeetingEditInterface editJsInterface;

    EditWebInterface editWebInterface;

    /**
     * For a new meeting this comes from the arguments. Otherwise it becomes the first participant
     * that is not the current user, and it is the id CommonMeetingTimes fetches times for.
     */
    String attendeeId;

    List<Date> commonMeetingTimes;

    /**
     * Localized lazily on the first out-of-bounds warning and reused afterwards.
     */
    private String outOfBoundsError;

    public ArbitraryMeetingEditFragment(){
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    /**
     * Turns URL parameters into fragment arguments. Only one key is stored, checked in the order
     * id, meetingId, attendeeId. For example, {meetingId: "m1", attendeeId: "a1"} stores only
     * meetingId, which loads an existing meeting rather than starting a new one for a1. A
     * non-numeric "id" makes Long.parseLong throw NumberFormatException.
     */
    public static TimedFragment handleMeetingEditAction(HashMap<String, String> parameters){
        Bundle args = new Bundle();
        if(parameters.containsKey("id")){
            args.putLong("id", Long.parseLong(parameters.get("id")));
        }
        else if(parameters.containsKey("meetingId")){
            args.putString("meetingId", parameters.get("meetingId"));
        }
        else if(parameters.containsKey("attendeeId")){
            args.putString("attendeeId", parameters.get("attendeeId"));
        }
        TimedFragment f = new ArbitraryMeetingEditFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.ar_meeting_edit);
    }

    /**
     * editJsInterface must exist before init, because InitializeMeetingTask.onPreExecute calls
     * resetTemplateStatus on it. The receiver registered here is removed again in onDestroy.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Meeting Proposal Screen");

        Bundle b = getArguments();

        // Without "id", a missing "meetingId" leaves meetingId null (Bundle.getString returns null
        // for an absent key), which sends InitializeMeetingTask down the new-meeting branch.
        if(b.containsKey("id")){
            rowid = b.getLong("id");
        }
        else{
            meetingId = b.getString("meetingId");
        }

        // When the "menuFragment" argument is present, the fragment uses the message center nav
        // bar instead of the action bar, and after a save it goes back through that nav bar rather
        // than popLastFragment.
        useActionBar = !b.containsKey("menuFragment");

        editJsInterface = new MeetingEditInterface();

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("arbitraryMeetingUpdated"));

        // Registered with this fragment as lifecycle owner, so the dispatcher only uses it while
        // the fragment is active.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

        init();
    }

    /**
     * Back first closes an open date picker and only leaves the screen when no picker is open.
     */
    OnBackPressedCallback callback = new OnBackPressedCallback(true){

        @Override
        public void handleOnBackPressed() {
            if(dateTimeController != null && dateTimeController.isOpen()){
                dateTimeController.close();
            }
            else {
                popLastFragment();
            }
        }
    };


    /**
     * Tells the JS interface that the page has loaded. resetTemplateStatus clears this state again
     * at the start of each init.
     */
    public void onLoadFinished(WebView v, String url){
        editJsInterface.setTemplateLoaded(activity);
    }

    public void onDestroy(){
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the page when a meeting-updated broadcast arrives, but only while the fragment is
     * attached and not being removed, because init uses the activity and views.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("arbitraryMeetingUpdated")){
                if(ArbitraryMeetingEditFragment.this.isAdded() && !ArbitraryMeetingEditFragment.this.isRemoving()) {
                    init();
                }
            }
        }
    };

    @Override
    public boolean overrideUrl(WebView view, String url){
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if(EDIT_URLSCHEME.equals(uri.getScheme())){
            if("saveChanges".equals(host)){
                saveMeeting();
                return true;
            }
            else if("datePicker".equals(host)) {
                // Moves focus off the WebView, whose focus listener hides dateSelect whenever the
                // WebView gains focus.
                dateSelect.requestFocus();
                dateTimeController.open(activity, meeting.start);
                // Updates the choose entry's label right away with the meeting's start, or with
                // the controller's current calendar value when the meeting has no start yet.
                if(meeting.start != null) {
                    onDateTimeUpdate(meeting.start);
                }
                else if(dateTimeController.dateCal != null){
                    onDateTimeUpdate(dateTimeController.dateCal.getTime());
                }
                return true;
            }
        }
        else if(SyncEngine.urlscheme(activity).equals(uri.getScheme())){
            PanesURILauncher.launchUri(activity, uri, this);
            return true;
        }
        return false;
    }

    /**
     * Runs only after setupDateSelect has created the controller. It looks up the picker container
     * and content view again and passes them to the controller with the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(dateTimeController != null) {
            dateSelect = (LinearLayout) findViewById(R.id.date_select);
            View contentView = parentView.findViewById(R.id.content);
            dateTimeController.onConfigurationChanged(activity, contentView, dateSelect, newConfig);
        }
    }

    private void updateDateSelectOpen(boolean open){
        isDateSelectOpen = open;
    }

    /**
     * Each call starts a fresh InitializeMeetingTask that rebuilds the whole page, both on first
     * display and after every update broadcast.
     */
    private void init(){
        new InitializeMeetingTask().execute();
    }

    /**
     * Adds the show's theme block only when features has a themeBlock with content and
     * themeSettings exists with at least one key. A JSONException, for example when "features" is
     * absent, is printed and the template is returned without the theme block.
     */
    private Template parseTheme(Template tmpl) {
        try {
            String themeBlockContent = "";
            JSONObject showRecord = SyncEngine.getShowRecord(activity);
            JSONObject features = showRecord.getJSONObject("features");
            JSONObject themeSettings = null;
            if (features.has("themeSettings")) {
                themeSettings = features.getJSONObject("themeSettings");
            }
            if (features.has("themeBlock") && (themeSettings != null && themeSettings.length() > 0)) {
                JSONObject themeBlock = features.getJSONObject("themeBlock");
                if (themeBlock.has("content")) {
                    themeBlockContent = themeBlock.getString("content");
                    tmpl.assign("SHOWTHEMEBLOCK", themeBlockContent);
                    tmpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpl;
    }

    /**
     * Puts the date selector into its loading state before starting the background fetch. The
     * results arrive through onTimesReceived, which clears that state.
     */
    private void getCommonMeetingTimes(){
        editJsInterface.setSelectionLoading("date-selector", SyncEngine.localizeString(activity, "Getting meeting times\u2026", "Getting meeting times\u2026", CAPTION_CONTEXT));
        CommonMeetingTimes.backgroundFetch(activity, attendeeId, this);
    }

    /**
     * Adds one entry per time, with id "date-selector_" plus its millis and the millis string as
     * its value. An entry is marked active only when it equals meeting.start exactly. For example,
     * times 10:00 and 11:00 with start 10:30 leave both inactive, and the choose entry is selected
     * and labelled with 10:30. A null list adds no entries and no choose entry, but loading is
     * still cleared.
     */
    public void onTimesReceived(List<Date> times){
        commonMeetingTimes = times;
        if(!isRemoving() && !isDetached()) {
            if(commonMeetingTimes != null) {
                boolean foundActiveTime = false;
                for (Date time : times) {
                    boolean active = meeting.start != null && meeting.start.equals(time);
                    foundActiveTime = foundActiveTime || active;
                    String timeLabel = format.format(time);
                    editJsInterface.addSelectionItem("date-selector", "date-selector_" + Long.toString(time.getTime()), timeLabel, Long.toString(time.getTime()), "normal", null, active);
                }
                addChooseOption(!foundActiveTime && meeting.start != null, meeting.start);
            }
            editJsInterface.setSelectionNotLoading("date-selector");
        }
    }

    /**
     * The entry's value is the start in millis when it is selected and the literal
     * "choose_another_time" otherwise. Its action opens the native picker through overrideUrl, and
     * it is the only entry added with shouldSave true.
     */
    private void addChooseOption(boolean selected, Date time){
        String timeLabel = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
        if(selected){
            timeLabel += (": " + format.format(time));
        }
        String value = (selected && time != null) ? Long.toString(time.getTime()) : "choose_another_time";
        editJsInterface.addSelectionItem("date-selector", "date-selector-choose", timeLabel, value, "normal", "meetingedit://datePicker", selected, true);
    }

    /**
     * Relabels the existing choose entry in place instead of adding a new one. A null date gives
     * the bare label and the "choose_another_time" value.
     */
    private void updateChooseOption(Date date){
        String timeLabel = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
        timeLabel += (date != null) ? (": " + format.format(date)) : "";
        String value = date != null ? Long.toString(date.getTime()) : "choose_another_time";
        editJsInterface.updateSelectionItem("date-selector", "date-selector-choose", timeLabel, value);
    }

    /**
     * The duration is read from the page before the end time can be computed. An empty field or
     * text that is no number counts as 0 ms, and a value such as "45" becomes 45 * 60 * 1000 =
     * 2,700,000 ms (decimals as save() reads them).
     */
    public void onDateTimeUpdate(final Date date){
        editJsInterface.getInputValue("duration", new ValueAction(){

            @Override
            public void handleValue(String field, String durationValue) {
                Long duration = 0l;
                if(durationValue.length() > 0) {
                    try {
                        duration = (long)(Double.parseDouble(durationValue) * 60.0 * 1000.0);
                    } catch (NumberFormatException e) {
                    }
                }
                updateMeetingTime(date, duration);
            }

        });
    }

    /**
     * start must be non-null. For example, start 14:00 with duration 2,700,000 ms gives end 14:45.
     * The choose label is updated even when constrainTimes returns false, and in that case only
     * the throttled warning is shown.
     */
    public void updateMeetingTime(Date start, Long duration){
        Date end = new Date(start.getTime() + duration);
        updateChooseOption(start);
        if(!DateTimePickerController.constrainTimes(activity, start, end)){
            showOutOfShowBoundsError();
        }
    }

    /**
     * Creates the controller once and reuses it on later inits. It must run after meeting is set,
     * because it passes meeting.start as the picker's starting value.
     */
    protected void setupDateSelect(){
        if(dateTimeController == null){
            dateTimeController = new DateTimePickerController();
            dateTimeController.restrictToShowDates(true);
        }
        dateSelect = (LinearLayout) findViewById(R.id.date_select);
        View contentView = parentView.findViewById(R.id.content);
        dateTimeController.setup(activity, contentView, dateSelect, this, meeting.start);

        if(webView != null) {
            // Hides the picker whenever the page gains focus, for example when the user taps into
            // a text field.
            webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if(focused && dateSelect != null){
                        dateSelect.setVisibility(View.GONE);
                        updateDateSelectOpen(false);
                    }
                }
            });
        }
    }

    /**
     * Throttles the toast through a timestamp kept in shared preferences, so it holds across
     * fragment instances. If it was shown at 10,000 ms, a call at 12,500 is skipped (2,500 is not
     * above 3000) and a call at 13,001 shows it again. commit writes the new time synchronously.
     */
    private void showOutOfShowBoundsError(){
        if(outOfBoundsError == null){
            outOfBoundsError = SyncEngine.localizeString(activity, "Make sure your %%meeting%% happens within the show!", "Make sure your %%meeting%% happens within the show!", CAPTION_CONTEXT);
        }
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE);
        long now = new Date().getTime();
        long lastShown = prefs.getLong("meetingOutOfBoundsErrorDisplayed", -1l);
        if(lastShown == -1 || now - lastShown > 3000) {
            Toast.makeText(activity, outOfBoundsError, Toast.LENGTH_SHORT).show();
            prefs.edit().putLong("meetingOutOfBoundsErrorDisplayed", now).commit();
        }
    }

    /**
     * First step of the save chain: the page reports whether all required fields are filled, and
     * ValidateAndSaveAction receives the answer.
     */
    private void saveMeeting(){
        editJsInterface.fieldsAreComplete(new ValidateAndSaveAction());
    }

    private void showValidationError(){
        String errorMsg = SyncEngine.localizeString(activity, "MeetingRequiredError", "All required fields have not been filled in.", CAPTION_CONTEXT);
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Turns Java calls into JavaScript calls on the page's Template object, escaping each argument
     * with escapeParameter. A null label, value or class becomes an empty string literal, and a
     * null action becomes JavaScript null.
     */
    class MeetingEditInterface extends TemplateInterface {

        /**
         * Shorthand for entries that are not marked shouldSave.
         */
        public void addSelectionItem(String selectionId, String id, String label, String value, String itemClass, String action, boolean selected){
            addSelectionItem(selectionId, id, label, value, itemClass, action, selected, false);
        }

        public void addSelectionItem(String selectionId, String id, String label, String value, String itemClass, String action, boolean selected, boolean shouldSave){
            StringBuilder js = new StringBuilder("Template.addSelectionItem(");
            js.append(escapeParameter(selectionId)).append(",");
            js.append(escapeParameter(id)).append(",");
            js.append(label != null ? escapeParameter(label) : "\"\"").append(",");
            js.append(value != null ? escapeParameter(value) : "\"\"").append(",");
            js.append(itemClass != null ? escapeParameter(itemClass) : "\"\"").append(",");
            js.append(action != null ? escapeParameter(action) : "null").append(",");
            js.append(Boolean.toString(selected)).append(",");
            js.append(Boolean.toString(shouldSave)).append(");");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        public void updateSelectionItem(String selector, String id, String label, String value){
            StringBuilder js = new StringBuilder("Template.updateSelectionItemLabel(");
            js.append(escapeParameter(selector)).append(",");
            js.append(escapeParameter(id)).append(",");
            js.append(label != null ? escapeParameter(label) : "\"\"").append(",");
            js.append(value != null ? escapeParameter(value) : "\"\"").append(");");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        public void setSelectionLoading(String selectorId, String message){
            StringBuilder js = new StringBuilder("Template.setSelectionLoading(");
            js.append(escapeParameter(selectorId)).append(",");
            js.append(escapeParameter(message)).append(");");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        public void setSelectionNotLoading(String selectorId){
            StringBuilder js = new StringBuilder("Template.setSelectionNotLoading(");
            js.append(escapeParameter(selectorId)).append(");");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        /**
         * The callback is stored under selectorId before the script runs, so the reply finds it.
         * Because the key is only the field name, a second request for the same field before the
         * first reply replaces the first callback.
         */
        public void getSelectionValue(String selectorId, ValueAction action){
            editWebInterface.setValueAction(selectorId, action);
            StringBuilder js = new StringBuilder("Android.onGetValue(");
            js.append(escapeParameter(selectorId)).append(", Template.getSelectionValue(");
            js.append(escapeParameter(selectorId)).append(") );");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        public void getSelectionSelectedId(String selectorId, ValueAction action){
            editWebInterface.setValueAction(selectorId, action);
            StringBuilder js = new StringBuilder("Android.onGetValue(");
            js.append(escapeParameter(selectorId)).append(", Template.getSelectionSelectedId(");
            js.append(escapeParameter(selectorId)).append(") );");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        public void getInputValue(String fieldId, ValueAction action){
            editWebInterface.setValueAction(fieldId, action);
            StringBuilder js = new StringBuilder("Android.onGetValue(");
            js.append(escapeParameter(fieldId)).append(", Template.getInputValue(");
            js.append(escapeParameter(fieldId)).append(") );");
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js.toString());
        }

        /**
         * Uses the fixed key "field-validation" instead of a field id, because this reply is a
         * whole-form check rather than one field's value.
         */
        public void fieldsAreComplete(ValueAction action){
            editWebInterface.setValueAction("field-validation", action);
            String js = "Android.onGetValue(\"field-validation\", Template.fieldsAreComplete());";
            executeUiJavascript(ArbitraryMeetingEditFragment.this.activity, js);
        }

    }

    /**
     * onPreExecute runs on the main thread before the background work: it resets the template
     * status, sets up either the nav bar or the action bar title, and shows the loading dialog.
     */
    private class InitializeMeetingTask extends AsyncTask<Void, Void, String> {
        protected void onPreExecute(){
            editJsInterface.resetTemplateStatus();
            if(!useActionBar) {
                messageCenterNav = new MessageCenterNav(ArbitraryMeetingEditFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT), false);
            }
            else{
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                setActionBarTitle(SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT));
            }
            showLoadingDialog();
        }

        /**
         * Picks the meeting source in order: rowid, then meetingId, then a new meeting for the
         * optional attendeeId argument.
         */
        public String doInBackground(Void... voidParam){
            setURLListener(ArbitraryMeetingEditFragment.this);
            format = Temporal.getDateTimeFormat(activity);
            format.setTimeZone(FMDatabase.getTimeZone(activity));

            editJsInterface.setWebview(webView);

            if(rowid != null){
                meeting = MeetingManager.getMeetingObject(activity, rowid);
            }
            else if(meetingId != null) {
                meeting = MeetingManager.getMeetingObject(activity, meetingId);
            }
            else{
                isNewMeeting = true;
                attendeeId = null;
                Bundle b = getArguments();
                if(b != null && b.containsKey("attendeeId")){
                    attendeeId = b.getString("attendeeId");
                }
                meeting = MeetingManager.createMeetingObject(activity, attendeeId);
                meetingId = meeting.getMeetingId();
            }


            attendeeDataMap = new HashMap<>();

            SimpleDateFormat format = Temporal.getDateTimeFormat(activity);
            format.setTimeZone(FMDatabase.getTimeZone(activity));

            setTimedId(meeting.getMeetingId());

            // Each form section below follows the same pattern: assign the placeholders, then
            // parse from the innermost block outward up to main.content.section.item. A failure in
            // one try block is reported silently and the sections after it are still built.
            Template tmpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
            tmpl.assign("DETAILTYPE", "edit_meeting_request");
            tmpl.assign("TMPLBODYCLASS", "simple");

            try {
                tmpl.assign("TEXT", SyncEngine.localizeString(activity, "New Meeting Request", "New Meeting Request", CAPTION_CONTEXT));
                tmpl.parse("main.content.section.item.heading");
                tmpl.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            try{
                tmpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Subject", "Subject", CAPTION_CONTEXT));
                tmpl.assign("INPUTID", "subject");
                tmpl.parse("main.content.section.item.input.content.label");
                tmpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Subject", "Subject", CAPTION_CONTEXT) + " ("+ SyncEngine.localizeString(activity, "Required") + ")");
                tmpl.assign("INPUTVALUE", (meeting.subject != null ? meeting.subject : ""));
                // An existing meeting's subject is shown read-only, and save only copies the
                // subject from the page for new meetings.
                tmpl.assign("INPUTCLASS", (isNewMeeting ? "" : "readonly"));
                tmpl.assign("INPUTVALIDATION", "required");
                tmpl.assign("INPUTID", "subject");
                tmpl.parse("main.content.section.item.input.content.field");
                tmpl.parse("main.content.section.item.input.content");
                tmpl.parse("main.content.section.item.input");
                tmpl.parse("main.content.section.item");

                // The description field gets an empty validation value, so unlike subject it is
                // not a required field.
                tmpl.assign("INPUTVALIDATION", "");
                tmpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
                tmpl.assign("INPUTID", "description");
                tmpl.parse("main.content.section.item.input.content.label");
                tmpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
                tmpl.assign("INPUTVALUE", (meeting.description != null ? meeting.description : ""));
                tmpl.assign("INPUTCLASS", "multiline");
                tmpl.assign("INPUTID", "description");
                tmpl.parse("main.content.section.item.input.content.field");
                tmpl.parse("main.content.section.item.input.content");
                tmpl.parse("main.content.section.item.input");
                tmpl.parse("main.content.section.item");

                tmpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT));
                tmpl.assign("INPUTID", "location");
                tmpl.parse("main.content.section.item.input.content.label");
                tmpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT));
                tmpl.assign("INPUTVALUE", (meeting.location != null ? meeting.location : ""));
                tmpl.assign("INPUTCLASS", "");
                tmpl.assign("INPUTID", "location");
                tmpl.parse("main.content.section.item.input.content.field");
                tmpl.parse("main.content.section.item.input.content");
                tmpl.parse("main.content.section.item.input");
                tmpl.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            try{
                tmpl.assign("TEXT", SyncEngine.localizeString(activity, "Choose a meeting time:", "Choose a meeting time:", CAPTION_CONTEXT));
                tmpl.parse("main.content.section.item.title");
                tmpl.parse("main.content.section.item");

                tmpl.assign("SELECTORVALIDATION", "required");
                tmpl.assign("SELECTORID", "date-selector");
                tmpl.parse("main.content.section.item.selector");
                tmpl.parse("main.content.section.item");

                tmpl.assign("SELECTORVALIDATION", "");

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            try {
                tmpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)", CAPTION_CONTEXT));
                tmpl.assign("INPUTID", "duration");
                tmpl.parse("main.content.section.item.input.content.label");
                tmpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)", CAPTION_CONTEXT));
                // A stored duration above zero is shown without decimals; for example, 45.0
                // becomes "45" and 22.5 becomes "23" under %.0f's half-up rounding. Zero or a
                // negative value gives the default "30".
                String duration = meeting.duration > 0 ? String.format("%.0f", meeting.duration) : "30";
                tmpl.assign("INPUTVALUE", duration);
                tmpl.assign("INPUTVALIDATION", "numeric required");
                tmpl.assign("INPUTID", "duration");
                tmpl.parse("main.content.section.item.input.content.field");
                tmpl.assign("INPUTVALIDATION", "");
                tmpl.parse("main.content.section.item.input.content");
                tmpl.parse("main.content.section.item.input");
                tmpl.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try{
                // While listing participants, this also finds the current user and, when no
                // attendeeId is set yet, takes the first other participant as the one to fetch
                // common times for. Participants without attendee data are skipped, and an
                // exception for one participant only skips that participant.
                if(meeting.participants != null && meeting.participants.size() > 0) {
                    tmpl.assign("TEXT", SyncEngine.localizeString(activity, "Participants", "Participants", CAPTION_CONTEXT));
                    tmpl.parse("main.content.section.item.heading");
                    tmpl.parse("main.content.section.item");
                    tmpl.assign("LISTCLASS", "noninteractive");
                    for (MeetingParticipant participant : meeting.participants) {
                        try {
                            if (SyncEngine.getMdsId(activity).equals(participant.participantObjectId)) {
                                currentUser = participant;
                            }
                            else{
                                if(attendeeId == null){
                                    attendeeId = participant.participantObjectId;
                                }
                            }

                            if(participant.attendeeData == null){
                                continue;
                            }

                            AttendeeData data = participant.attendeeData;
                            attendeeDataMap.put(data.attendeeId, data);

                            tmpl.assign("ITEMURL", "#");
                            if (data.image != null && data.image.length() > 0) {
                                tmpl.assign("THUMBURL", data.image);
                                tmpl.parse("main.content.section.item.list.list_item.thumbnail");
                            }
                            tmpl.assign("LINEONE", "");
                            tmpl.assign("LABEL", data.name);
                            tmpl.parse("main.content.section.item.list.list_item.lineone.label");
                            tmpl.parse("main.content.section.item.list.list_item.lineone");
                            if (data.company != null && data.company.length() > 0) {
                                tmpl.assign("LINETWO", data.company);
                                tmpl.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            tmpl.parse("main.content.section.item.list.list_item");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    tmpl.parse("main.content.section.item.list");
                    tmpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {

                // The button's URL is caught by overrideUrl, which starts saveMeeting.
                tmpl.assign("BTNURL", "meetingedit://saveChanges");
                tmpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Send Invitation", "Send Invitation", CAPTION_CONTEXT));
                tmpl.assign("BTNCLASS", "accept");
                tmpl.parse("main.content.section.item.link");
                tmpl.parse("main.content.section.item");

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            tmpl.parse("main.content.section");
            tmpl.parse("main.content");

            // The theme block is added before finishParsingTemplate produces the final HTML
            // string.
            return finishParsingTemplate(parseTheme(tmpl));
        }

        /**
         * Does nothing when the fragment is being removed. A new EditWebInterface is made for
         * every page load, so callbacks still waiting from an earlier page are dropped with the
         * old instance.
         */
        @Override
        public void onPostExecute(String html) {
            if(isRemoving()){
                return;
            }
            getCommonMeetingTimes();

            setupDateSelect();

            if(webView != null) {
                editWebInterface = new EditWebInterface(activity, webView);
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                webView.addJavascriptInterface(editWebInterface, "Android");
            }

        }
    }

    /**
     * A one-shot callback that gets the key it was registered under and the string the page
     * returned for it.
     */
    private interface ValueAction{
        public void handleValue(String field, String value);
    }

    /// js interface handles updating callbacks for values
    private class EditWebInterface extends GenericJavascriptInterface {
        Map<String, ValueAction> actions = new ConcurrentHashMap<>();

        public EditWebInterface(Activity activity, WebView webview){
            super(activity, webview);
        }

        @JavascriptInterface
        public void onGetValue(String field, String value){
            if(actions.containsKey(field)){
                actions.get(field).handleValue(field, value);
                actions.remove(field);
            }
        }

        public void setValueAction(String field, ValueAction action){
            actions.put(field, action);
        }

    }

    private class ValidateAndSaveAction implements ValueAction{

        /**
         * Only the string "true" passes (Boolean.parseBoolean ignores case). An empty or any other
         * reply shows the required-fields toast.
         */
        public void handleValue(String field, String boolValue){
            if(boolValue.length() > 0 && Boolean.parseBoolean(boolValue)){
                if(fetchAllFields == null) {
                    // The count of 5 must match the five requests sent below, or save would never
                    // run or would run before all replies arrive.
                    fetchAllFields = new FetchFieldsAndSave(5);
                    editJsInterface.getInputValue("subject", fetchAllFields);
                    editJsInterface.getInputValue("duration", fetchAllFields);
                    editJsInterface.getSelectionValue("date-selector", fetchAllFields);
                    editJsInterface.getInputValue("description", fetchAllFields);
                    editJsInterface.getInputValue("location", fetchAllFields);
                }
            }
            else{
                showValidationError();
            }
        }

    }

    // helper class to keep track of arriving field values and save meeting when complete
    private class FetchFieldsAndSave implements ValueAction {
        int fieldCount;
        int valueCount;

        Map<String, String> values;

        public FetchFieldsAndSave(int fieldCount){
            this.fieldCount = fieldCount;
            this.valueCount = 0;
            this.values = new ConcurrentHashMap<>();
        }

        /**
         * Every reply increases the count, even one the page returned as "null" or "undefined",
         * but those are not stored. For example, five replies with location "undefined" leave four
         * values and still trigger save.
         */
        public void handleValue(String field, String value){
            if(field != null && value != null && !"null".equals(value) && !"undefined".equals(value)) {
                values.put(field, value);
            }
            valueCount++;
            if(valueCount == fieldCount) {
                try {
                    save();
                }
                finally{
                    // clear everything for the next save
                    fetchAllFields = null;
                }
            }
        }

        /**
         * Works on a copy of meeting, so the fragment's meeting changes only after a successful
         * save. It returns without saving and without a message when a new meeting has no subject,
         * or when duration or the date-selector value is empty.
         */
        public void save(){
            MeetingObject updated = new MeetingObject(meeting);

            if(isNewMeeting){
                if(values.containsKey("subject")) {
                    updated.subject = values.get("subject");
                }
                else {
                    return;
                }
                updated.action = "create";
            }
            else{
                updated.action = "update";
            }

            if(values.containsKey("description")) {
                updated.description = values.get("description");
            }
            if(values.containsKey("location")) {
                updated.location = values.get("location");
            }

            String duration = null;
            if(values.containsKey("duration")) {
                duration = values.get("duration");
            }

            if (duration == null || duration.length() <= 0) {
                return;
            }

            updated.duration = Double.parseDouble(duration);

            String timeSelectValue = null;
            if(values.containsKey("date-selector")) {
                timeSelectValue = values.get("date-selector");
            }
            if(timeSelectValue == null || timeSelectValue.length() <= 0){
                return;
            }

            // The date-selector value is the start in millis, taken from the selected entry's
            // value. With duration "45" the end is start + 2,700,000 ms.
            updated.start = new Date(Long.parseLong(timeSelectValue));
            Date end = new Date(updated.start.getTime() + (long)(updated.duration * 60.0 * 1000.0));

            String errorMsg = null;
            if (!DateTimePickerController.constrainTimes(activity, updated.start, end)) {
                errorMsg = "date-constraint";
            }

            if (errorMsg != null) {
                if ("date-constraint".equals(errorMsg)) {
                    showOutOfShowBoundsError();
                } else if ("validation".equals(errorMsg)) {
                    showValidationError();
                } else {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                new SaveMeetingTask(updated).execute();
            }
        }

    }

    /**
     * Saves locally, creates the meeting request and syncs, all off the main thread. Any exception
     * sets a message that onPostExecute localizes and shows on the main thread.
     */
    private class SaveMeetingTask extends AsyncTask<Void, Void, Void> {
        MeetingObject updated;
        String error = null;

        public SaveMeetingTask(MeetingObject updated){
            this.updated = updated;
        }


        @Override
        public Void doInBackground(Void... nothing){
            try{
                MeetingManager.saveMeetingObject(activity, updated);
                MeetingManager.createMeetingRequest(activity, updated);
                ClientSyncManager.sync(activity);
            }
            catch(Exception e){
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                error = "An error occurred while attempting to save the %%meeting%%.";
            }
            return null;
        }

        @Override
        public void onPostExecute(Void nothing){
            if(error != null){
                Toast.makeText(activity, SyncEngine.localizeString(activity, error, error, CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
            }
            else{
                // The saved copy becomes the fragment's meeting, so later saves start from it.
                meeting = updated;
                // Logs whether the user saved with a manually chosen time, the entry with id
                // "date-selector-choose", or with one of the fetched common times.
                editJsInterface.getSelectionSelectedId("date-selector", new ValueAction() {
                    @Override
                    public void handleValue(String field, String value) {
                        if (value != null && value.equalsIgnoreCase("date-selector-choose")) {
                            UserDatabase.logAction(activity, "Selected Manual Time");
                        } else {
                            UserDatabase.logAction(activity, "Selected Auto Time");
                        }
                    }
                });
                if(isNewMeeting) {
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Meeting Request Sent"), Toast.LENGTH_LONG).show();
                    UserDatabase.logAction(activity, "Send Invitation");
                }
                else{
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Meeting Updated"), Toast.LENGTH_LONG).show();
                }
                // Later saves from this screen are then sent as updates instead of creates.
                isNewMeeting = false;
                // The end is recomputed from the saved start and duration in minutes, as in save,
                // and passed to the conflict check.
                Date end = new Date(updated.start.getTime() + (long)(updated.duration * 60.0 * 1000.0));
                Scheduling.scheduleConflictCheck(updated.start, end, updated.clientId, activity, meeting.getMeetingId());
                if(dateTimeController.isOpen()){
                    dateTimeController.close();
                }
                // Leaves the screen the same way it was set up: through the fragment stack for
                // action-bar mode, or through the nav bar when the "menuFragment" argument was
                // present.
                if(useActionBar) {
                    popLastFragment();
                }
                else{
                    messageCenterNav.back();
                }
                MeetingManager.broadcastMeetingUpdated(activity);
            }
        }
    }

}
