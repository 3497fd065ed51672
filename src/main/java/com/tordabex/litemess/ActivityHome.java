package com.tordabex.litemess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.Views.Adapter.HomeMessageAdapter;

/**
 * The conversations: the last message of each, newest on top.
 */
public class ActivityHome extends ActionBarActivity {

    ListView lvMessages;
    HomeMessageAdapter mAdapter;
    BroadcastReceiver messageReceiver;
    boolean isMultiSelectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        lvMessages = (ListView) findViewById(R.id.home_lvMessages);
        lvMessages.setEmptyView(findViewById(R.id.home_tvEmpty));
        loadListData();

        lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.isMultiSelectMode()) {
                    mAdapter.toggleSelection(position);
                } else {
                    Intent intent = new Intent(ActivityHome.this, ActivityChat.class);
                    intent.putExtra("id", mAdapter.getItem(position).getPartnerId());
                    startActivity(intent);
                }
            }
        });
        lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleSelection(position);
                return true;
            }
        });

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAdapter.addMessage((LITEMessage) intent.getExtras().get(Global.KEY_GET_MESSAGE));
            }
        };
        registerReceiver(messageReceiver, new IntentFilter("com.tpq.qchat.newmessage"), GlobalBroadcast.PERMISSION, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the rows of conversations read in a chat are no longer bold
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    private void loadListData() {
        mAdapter = new HomeMessageAdapter(this, LITEHistoryService.getInstance(null, null).getListLastMessage());
        lvMessages.setAdapter(mAdapter);
    }

    /**
     * Called by the adapter when the first row is selected or the last one unselected: shows or
     * hides the delete action.
     */
    public void toggleMultiSelectMode(boolean isMultiSelectMode) {
        this.isMultiSelectMode = isMultiSelectMode;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        menu.findItem(R.id.action_delete).setVisible(isMultiSelectMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                mAdapter.deleteListSelected();
                mAdapter.toggleMultiSelectMode(false);
                toggleMultiSelectMode(false);
                return true;
            case R.id.action_contacts:
                startActivity(new Intent(this, ActivityContact.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, ActivitySetting.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
