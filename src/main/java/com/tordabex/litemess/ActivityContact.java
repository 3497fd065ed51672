package com.tordabex.litemess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Views.Adapter.ContactAdapter;

/**
 * The contacts of the logged-in account, with a text search, a presence filter (the spinner's
 * positions are ContactAdapter's SHOW_* values) and favourites.
 */
public class ActivityContact extends ActionBarActivity {

    EditText edtSearch;
    Spinner spnPresence;
    ListView lvContacts;
    ContactAdapter mAdapter;
    BroadcastReceiver presenceReceiver;
    boolean isMultiSelectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        edtSearch = (EditText) findViewById(R.id.contact_edtSearch);
        spnPresence = (Spinner) findViewById(R.id.contact_spnPresence);
        lvContacts = (ListView) findViewById(R.id.contact_lvContacts);

        mAdapter = new ContactAdapter(this, LITEContactService.getInstance().getContacts());
        lvContacts.setAdapter(mAdapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAdapter.filterContact(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        spnPresence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filterByPresence();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.isMultiSelectMode()) {
                    mAdapter.toggleSelection(position);
                } else {
                    Intent intent = new Intent(ActivityContact.this, ActivityChat.class);
                    intent.putExtra("id", mAdapter.getItem(position).getId());
                    startActivity(intent);
                }
            }
        });
        lvContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleSelection(position);
                return true;
            }
        });

        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LITEContact c = LITEContactService.getInstance().getContactByID(intent.getStringExtra("contactId"));
                if (c != null) {
                    mAdapter.changeContactStatus(c);
                    // the online and offline filters follow the change
                    filterByPresence();
                }
            }
        };
        registerReceiver(presenceReceiver, new IntentFilter("com.tpq.qchat.presence"), GlobalBroadcast.PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(presenceReceiver);
    }

    private void filterByPresence() {
        mAdapter.filterContactByPresence(spnPresence.getSelectedItemPosition(), edtSearch.getText().toString());
    }

    /**
     * Called by the adapter when the first contact is selected or the last one unselected: shows
     * or hides the favourite action.
     */
    public void toggleMultiSelectMode(boolean isMultiSelectMode) {
        this.isMultiSelectMode = isMultiSelectMode;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contact, menu);
        menu.findItem(R.id.action_favorite).setVisible(isMultiSelectMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favorite) {
            // marks the selection as favourite, or unmarks it when all of it already is
            mAdapter.markFavoriteListSelected(!mAdapter.isAllContactIsFavorite());
            mAdapter.toggleMultiSelectMode(false);
            toggleMultiSelectMode(false);
            filterByPresence();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
