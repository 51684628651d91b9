/*
 * Creates or edits an IP-list or domain-list rule. onCreate records the note field's padding, then
 * either starts a BackgroundTask when the rule store is not loaded or calls loadRule directly.
 * loadRule fills the form from a URI intent through onNewIntent, or otherwise from the "rule_type"
 * and "rule_name" extras. save checks the action, name, priority and optional list URL; a new or
 * changed URL starts a ProfileSyncTask, other changes go through saveRule, and returnRuleResult
 * passes the result back. finishWithResult just finishes when proxyMode is 0, and otherwise
 * navigates up, rebuilding the parent stack when needed.
 */
package co.torverel.firewall;

import util.EditTextReader;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.text.UpNavigator;
import app.util.AppRefresher;
import nav.IntentStack;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import app.support.ActivityBase;

import app.ui.AccessRule;
import app.ui.BackgroundTask;
import app.ui.ProfileSyncTask;
import app.ui.RuleConfig;

public class RuleEditActivity extends ActivityBase
        implements CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    public RuleConfig ruleStore;
    /**
     * True when the form creates a rule. save uses it to decide whether to build a new AccessRule,
     * and saveRule uses it to choose between appending to the store's lists and editing the
     * existing rule.
     */
    public boolean isNewRule;
    /**
     * Null for a new rule until save creates it, so saveRule and returnRuleResult must only run
     * after save has set it.
     */
    public AccessRule editingRule;
    // 0: IP list, otherwise domain list
    public int ruleType;
    /**
     * The name the rule had when it was loaded, sent back as old_rule_name; null for new rules.
     */
    public String oldRuleName;
    /**
     * Holds either the store-loading BackgroundTask or the ProfileSyncTask, so that onDestroy can
     * cancel whichever one was started last.
     */
    public AsyncTask loadTask;
    /**
     * Left, top, right and bottom padding of the note field as laid out. onCreate fills it before
     * loadRule or onNewIntent change the right padding, so the domain branch can restore the
     * original value.
     */
    public int[] defaultPadding = null;
    /**
     * Copied from the launching intent and sent up again as from_rulesettingsActivity when
     * navigating up.
     */
    public boolean fromRulesettingsActivity;


    /**
     * Click handler that leaves the form without saving.
     */
    public void cancle(View view) {
        finishWithResult(false);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 10 matches the one used by select_group_list; the picked name goes into the
        // name field and the url goes into the note field.
        if (requestCode == 10
                && resultCode == RESULT_OK) {

            String url = data.getStringExtra("url");
            String name = data.getStringExtra("name");

            EditText ruleName = (EditText) findViewById(R.id.rule_name);
            ruleName.setText(name);

            EditText noteField = (EditText) findViewById(R.id.edit_note);
            noteField.setText(url);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        finishWithResult(false);
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch turns the note (list URL) field on or off, and for IP lists it also turns the
        // group-select button on or off, showing the disabled button at half opacity.
        if (isChecked) {
            View v = findViewById(R.id.edit_note);
            ((EditText) v).setEnabled(true);
            if (ruleType == 0) {
                ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
                btn.setEnabled(true);
                btn.setClickable(true);
                btn.setAlpha(1.0f);
            }
        } else {
            View v = findViewById(R.id.edit_note);
            ((EditText) v).setEnabled(false);
            if (ruleType == 0) {
                ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
                btn.setEnabled(false);
                btn.setClickable(false);
                btn.setAlpha(0.5f);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networkrule_edit_activity);

        // Set the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //save original padding info
        View noteField = findViewById(R.id.edit_note);
        // Captured here, before any setPadding call, so these are the layout's own values.
        defaultPadding = new int[4];
        defaultPadding[0] = noteField.getPaddingLeft();
        defaultPadding[1] = noteField.getPaddingTop();
        defaultPadding[2] = noteField.getPaddingRight();
        defaultPadding[3] = noteField.getPaddingBottom();

        Firewall app = Firewall.install(getApplicationContext());
        ruleStore = app.ruleStore;

        // loadRule is called directly only when the store is already loaded; otherwise the
        // background task is started and stored, so onDestroy can cancel it.
        if (null == ruleStore) {
            loadTask = new BackgroundTask(6, this).execute();
        } else {
            loadRule();
        }
    }

    @Override
    public final void onDestroy() {
        if (null != loadTask) {
            // With false, a task that is already running is not interrupted; only further work is
            // cancelled.
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Done in the name, priority or note field takes the same path as the save
        // button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Trigger validation

                save(v);

            return true;
        }
        return false;
    }

    /**
     * Fills the form from a URI with the query parameters name, type, url and rule, where a
     * missing parameter becomes an empty string. Only type "ip" selects an IP list; any other
     * value, including an empty one, gives a domain list. The result is always a new rule with the
     * list switch turned on.
     */
    @Override
    public final void onNewIntent(Intent intent) {

        intent.getAction();
        Objects.toString(intent.getData());

        Uri data = intent.getData();

        String name = data.getQueryParameter("name");
        String type = data.getQueryParameter("type");
        String listUrl = data.getQueryParameter("url");
        String action = data.getQueryParameter("rule");

        type = type == null ? "" : type;
        listUrl = listUrl == null ? "" : listUrl;
        action = action == null ? "" : action;
        name = name == null ? "" : name;

        type = type.trim();
        listUrl = listUrl.trim();
        action = action.trim();
        name = name.trim();

        //replace all ',' with ' ' before initializing the UI elements
        name = name.replace(',', ' ');

        // save rejects names that contain commas, so a name such as "a,b" arrives here as "a b"
        // and still passes that check.
        isNewRule = true;

        SwitchCompat group_switch = (SwitchCompat) findViewById(R.id.group_switch);
        group_switch.setOnCheckedChangeListener(this);

        if (type.equals("ip")) {
            ruleType = 0;
        } else {
            ruleType = 1;
        }

        //initialize the UI elements
        editingRule = null;
        oldRuleName = null;

        if (ruleType == 0) {
            setTitle(R.string.add_ip_list);
            ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
            btn.setVisibility(View.VISIBLE);

            btn.setEnabled(true);
            btn.setClickable(true);
            btn.setAlpha(1.0f);

            View noteField = findViewById(R.id.edit_note);
            final float scale = getResources().getDisplayMetrics().density;
            // = 50dp converted to pixels
            int pixels = (int) (scale * 50.0f);

            noteField.setPadding(defaultPadding[0], defaultPadding[1], pixels, defaultPadding[3]);
        } else {
            setTitle(R.string.add_domain_list);
            ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
            btn.setVisibility(View.GONE);

            View noteField = findViewById(R.id.edit_note);
            noteField.setPadding(defaultPadding[0], defaultPadding[1], defaultPadding[2], defaultPadding[3]);
        }

        group_switch = (SwitchCompat) findViewById(R.id.group_switch);
        group_switch.setClickable(true);
        group_switch.setVisibility(View.VISIBLE);
        group_switch.setChecked(true);

        View v = findViewById(R.id.edit_note);
        ((EditText)v).setEnabled(true);

        //set rule name, url and action to textEdit items
        EditText editText = (EditText) findViewById(R.id.rule_name);
        editText.setText(name);

        editText = (EditText) findViewById(R.id.edit_note);
        editText.setText(listUrl);

        Spinner spin = (Spinner) findViewById(R.id.rule_action);

        ArrayAdapter adapter;
        adapter = (ArrayAdapter) spin.getAdapter();

        // Picks the first enabled entry that equals the rule parameter; with no match the current
        // selection stays. This relies on loadRule setting the adapter before it calls
        // onNewIntent.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.isEnabled(i) && ((String) adapter.getItem(i)).equals(action)) {
                spin.setSelection(i);
                break;
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishWithResult(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets RESULT_OK with the rule type, the new and old names and the add flag, then calls
     * finishWithResult(true), which may put the same extras on the up intent.
     */
    public final void returnRuleResult() {

        Intent data = new Intent();
        data.putExtra("rule_type", editingRule.subdomainMatching);
        data.putExtra("rule_name", editingRule.name);
        data.putExtra("old_rule_name", oldRuleName);
        data.putExtra("is_add", isNewRule);
        setResult(RESULT_OK, data);

        finishWithResult(true);
    }

    /**
     * When proxyMode is 0 it only finishes. Otherwise, if the parent must be recreated or this is
     * the task root, it starts a fresh stack made of the parent activities plus the up intent,
     * without rule extras. In all other cases it navigates up, attaching rule extras only when
     * saved is true and a rule exists.
     */
    public final void finishWithResult(boolean saved) {
        final Firewall app = Firewall.install(getApplicationContext());
        if(app.proxyMode == 0) {
            finish();
            return;
        }

        final Intent data = UpNavigator.impl.getUpIntent(this);
        if (shouldUpRecreateTask(data) || isTaskRoot()) {
            IntentStack stack = new IntentStack(this);
            ComponentName component = data.getComponent();
            if (component == null) {
                component = data.resolveActivity(stack.context.getPackageManager());
            }
            if (component != null) {
                stack.addParentStack(component);
            }
            stack.intents.add(data);
            stack.startActivities();
        } else {
            if(saved && editingRule != null) {
                // put necessary information to the parent activity
                data.putExtra("rule_type", editingRule.subdomainMatching);
                data.putExtra("rule_name", editingRule.name);
                data.putExtra("old_rule_name", oldRuleName);
                data.putExtra("is_add", isNewRule);
            }

            data.putExtra("from_rulesettingsActivity", fromRulesettingsActivity);
            navigateUpTo(data);
        }

        // Covers the branches in which starting or navigating to the parent did not already finish
        // this activity.
        if (!isFinishing()) {
            finish();
        }
    }

    public final void loadRule() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Read before the branch, so both the URI path and the extras path keep the flag.
        fromRulesettingsActivity = getIntent().getBooleanExtra( "from_rulesettingsActivity", false);

        final Intent intent = getIntent();

        intent.getAction();
        Objects.toString(intent.getData());

        // A launch with both an action and a data URI is treated as a link: the spinner adapter is
        // set first because onNewIntent selects its entry from that adapter.
        if (intent.getAction() != null && intent.getData() != null) {

            Spinner spin = (Spinner) findViewById(R.id.rule_action);
            spin.setAdapter(ruleStore.createRouteSpinner(getApplicationContext(), "all"));
            onNewIntent(intent);//load rule information from intent

            EditText editText = (EditText) findViewById(R.id.rule_name);
            editText.setOnEditorActionListener(this);

            editText = (EditText) findViewById(R.id.rule_priority);
            editText.setOnEditorActionListener(this);

            editText = (EditText) findViewById(R.id.edit_note);
            editText.setOnEditorActionListener(this);

            return;
        }


        // A missing extra gives -1, which takes the domain branches, because only 0 means an IP
        // list.
        ruleType = getIntent().getIntExtra("rule_type", -1);
        String name = getIntent().getStringExtra("rule_name");

        if (ruleType == 0) {

            if (null != name) {
                setTitle(getString(R.string.edit_ip_list));
            } else {
                setTitle(R.string.add_ip_list);
            }

            ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
            btn.setVisibility(View.VISIBLE);
            // The select button starts disabled. It is turned on below for an existing rule that
            // has a note, or through onCheckedChanged for a new rule.
            btn.setEnabled(false);
            btn.setClickable(false);
            btn.setAlpha(0.5f);

            View v = findViewById(R.id.edit_note);
            final float scale = getResources().getDisplayMetrics().density;
            // = 50dp converted to pixels
            int pixels = (int) (scale * 50.0f);

            v.setPadding(defaultPadding[0], defaultPadding[1], pixels, defaultPadding[3]);
        } else {
            if (null != name) {
                setTitle(getString(R.string.edit_domain_list));
            } else {
                setTitle(R.string.add_domain_list);
            }

            ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);
            btn.setVisibility(View.GONE);
        }

        if (null != name) {
            isNewRule = false;
            if (ruleType == 0) {
                editingRule = ruleStore.findIpList(name);
            } else {
                editingRule = ruleStore.findDomainList(name);
            }
            // The name no longer matches any list in the store: AppRefresher takes over, and the
            // form stays unfilled.
            if (editingRule == null) {
                AppRefresher.refresh(this);
                return;
            }

            oldRuleName = name;
        } else {
            isNewRule = true;
            // Only new rules listen to the switch; for an edited rule the switch is hidden below.
            SwitchCompat group_switch = (SwitchCompat) findViewById(R.id.group_switch);
            group_switch.setOnCheckedChangeListener(this);
        }

        Spinner spin = (Spinner) findViewById(R.id.rule_action);
        spin.setAdapter(ruleStore.createRouteSpinner(getApplicationContext(), "all"));

        if (!isNewRule) {
            EditText editText = (EditText) findViewById(R.id.rule_name);
            editText.setText(editingRule.name);

            editText = (EditText) findViewById(R.id.rule_priority);
            editText.setText(editingRule.priority + "");

            Adapter adapter;
            adapter = spin.getAdapter();
            // Selects the entry equal to the rule's action; if none matches, the adapter's default
            // selection stays.
            for (int i = 0; i < adapter.getCount(); ++i) {
                String v = (String) adapter.getItem(i);
                if (v.equals(editingRule.action)) {
                    spin.setSelection(i);
                    break;
                }
            }

            SwitchCompat group_switch = (SwitchCompat) findViewById(R.id.group_switch);
            group_switch.setClickable(false);
            group_switch.setVisibility(View.GONE);

            // A rule with a note shows its URL in an editable field. Without a note the field is
            // hidden, and save then leaves note null for that rule.
            if (editingRule.note != null) {
                group_switch.setChecked(true);

                View v = findViewById(R.id.edit_note);
                ((EditText)v).setEnabled(true);

                editText = (EditText) findViewById(R.id.edit_note);
                editText.setText(editingRule.note);

                if (this.ruleType == 0) {
                    ImageButton btn = (ImageButton) findViewById(R.id.btn_select_group);

                    btn.setEnabled(true);
                    btn.setClickable(true);
                    btn.setAlpha(1.0f);
                }
            } else {
                editText = (EditText) findViewById(R.id.edit_note);
                editText.setVisibility(View.GONE);
            }

        }

        EditText editText = (EditText) findViewById(R.id.rule_name);
        editText.setOnEditorActionListener(this);

        editText = (EditText) findViewById(R.id.rule_priority);
        editText.setOnEditorActionListener(this);

        editText = (EditText) findViewById(R.id.edit_note);
        editText.setOnEditorActionListener(this);

    }

    /**
     * The content read happens before editingRule.name is overwritten, and an IOException there
     * does not stop the save. New rules go to ipRules when subdomainMatching is 0 and to
     * domainRules otherwise. Exactly one notice is sent: add_rulelist, add_rulelist_subscribe for
     * a new rule with a note, or edit_rulelist for an edit.
     */
    public final void saveRule(String name, String action, int priority, String note) {
        if (!isNewRule) {
            // load content if not loaded and the name changed
            if (!this.editingRule.isInitialized() && !name.equals(editingRule.name)) {
                try {
                    ruleStore.readRuleContent(getFilesDir().getAbsolutePath(), editingRule);
                } catch (IOException ignore) {
                }
            }
        }

        editingRule.name = name;
        editingRule.action = action;
        editingRule.priority = priority;
        editingRule.note = note;

        if (isNewRule) {
            if(editingRule.subdomainMatching == 0) {
                ruleStore.ipRules.add(this.editingRule);
            } else {
                ruleStore.domainRules.add(this.editingRule);
            }
        }

        if (isNewRule) {
            if(editingRule.note == null) {
                Firewall.install(getApplicationContext()).notifyConfigChanged("add_rulelist");
            } else {
                Firewall.install(getApplicationContext()).notifyConfigChanged("add_rulelist_subscribe");
            }
        } else {
            Firewall.install(getApplicationContext()).notifyConfigChanged("edit_rulelist");
        }
    }

    public void save(View view) {
        final Firewall app = Firewall.install(getApplicationContext());
        // proxyMode 0 blocks saving with a toast; this is the same mode in which finishWithResult
        // just finishes.
        if(app.proxyMode == 0) {
            Toast.makeText(getApplicationContext(), R.string.not_support_rule_in_none_mode, Toast.LENGTH_LONG).show();
            return;
        }

        Spinner spin = (Spinner) findViewById(R.id.rule_action);
        String action = (String) spin.getSelectedItem();

        //validate rule target
        if(!(action.equals("direct")
                || action.equals("block")
                || action.equals("disabled")
                || ruleStore.hasProxy(action))) {
            // An action that is not direct, block, disabled or a proxy known to the store returns
            // without showing any error.
            return;
        }

        if (isNewRule) {
            // A new rule object is built on each save attempt, before validation.
            // subdomainMatching is set from ruleType so that hasRule below checks the right list.
            editingRule = new AccessRule();
            editingRule.initItems();
            editingRule.subdomainMatching = ruleType;
        }

        EditText focusView = null;
        EditText editText;

        String priorityText = "";

        editText = (EditText) findViewById(R.id.rule_name);
        final String name = EditTextReader.readText(editText);

        // Check for a valid name.
        if (name.equals("")
                || name.indexOf('=') != -1
                || name.indexOf(',') != -1) {

            editText.setError(getString(R.string.input_rule_name_err));
            focusView = editText;
        }

        if(isNewRule && ruleStore.hasRule(editingRule.subdomainMatching, name)) {
            editText.setError(getString(R.string.rule_name_exists));
            focusView = editText;
        }

        // When editing, the duplicate check runs only if the name changed, so keeping the current
        // name does not clash with the rule itself.
        if(!isNewRule && !name.equals(editingRule.name)
                && ruleStore.hasRule(editingRule.subdomainMatching, name)) {
            editText.setError(getString(R.string.rule_name_exists));
            focusView = editText;
        }

        editText = (EditText)findViewById(R.id.rule_priority);
        priorityText = EditTextReader.readText(editText);

        if(!RuleConfig.isDigits(priorityText)) {
            editText.setError(getString(R.string.input_format_err));

            // focusView keeps the first field that failed, so a name error takes focus ahead of a
            // priority or URL error.
            focusView = (focusView == null) ? editText : focusView;
        }

        String note = null;
        URL url = null;
        // A URL is read only for a new rule with the switch on, or for an existing rule that
        // already has a note. It must parse as a java.net.URL and pass isHttpUrl, and both
        // failures show the same error.
        if(isNewRule) {
            SwitchCompat group_switch = (SwitchCompat) findViewById(R.id.group_switch);
            if (group_switch.isChecked()) {
                editText = (EditText) findViewById(R.id.edit_note);
                note = EditTextReader.readText(editText);

                try {
                    url = new URL(note);
                } catch (MalformedURLException e) {
                    editText.setError(getString(R.string.input_format_err));
                    focusView = (focusView == null) ? editText : focusView;
                }
                if( url != null && !RuleConfig.isHttpUrl(note)) {
                    editText.setError(getString(R.string.input_format_err));
                    focusView = (focusView == null) ? editText : focusView;
                }
            }

        } else if(this.editingRule.note != null) {
            editText = (EditText) findViewById(R.id.edit_note);
            note = EditTextReader.readText(editText);

            try {
                url = new URL(note);
            } catch (MalformedURLException e) {
                editText.setError(getString(R.string.input_format_err));
                focusView = (focusView == null) ? editText : focusView;
            }
            if(url != null && !RuleConfig.isHttpUrl(note)) {
                editText.setError(getString(R.string.input_format_err));
                focusView = (focusView == null) ? editText : focusView;
            }
        }

        // After any error, focus moves to the first bad field and nothing is saved.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Saving happens only when something differs. For example, an edit that keeps the same
        // name, action, note and priority "10" for a stored priority of 10 skips straight to
        // returnRuleResult.
        if(isNewRule
                || !this.editingRule.name.equals(name)
                || !this.editingRule.action.equals(action)
                || this.editingRule.priority != Integer.parseInt(priorityText)
                || ((this.editingRule.note != null) && !this.editingRule.note.equals(note))) {

            // The note is non-null only if its URL parsed, so url is set here. A new or changed
            // URL starts ProfileSyncTask with the URL's host and returns without sending a result
            // from this method.
            if (null != note && (isNewRule || !note.equals(this.editingRule.note))) {
                int priority = Integer.parseInt(priorityText);
                this.loadTask = new ProfileSyncTask(
                        RuleEditActivity.this, note, url.getHost(), name, action, priority)
                        .execute(new String[]{note});
                return;
            } else {
                saveRule(name, action, Integer.parseInt(priorityText), note);
            }
        }
        returnRuleResult();
    }

    public void select_group_list(View view) {
        // Started with request code 10, which onActivityResult uses to fill the name and note
        // fields from the choice.
        Intent i = new Intent(this, FeatureListActivity.class);
        startActivityForResult(i, 10);
    }

}
