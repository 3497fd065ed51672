/*
 * Runs a one-to-one chat screen for the partner whose id arrives in the launching intent's "id"
 * extra. onCreate wires the views, then cancelNotification reads that id and builds a chat
 * manager, and initScreen looks up the contact, marks unseen messages seen and fills the list from
 * history. Two broadcast receivers then keep the message list, typing line, presence subtitle and
 * connection banner current. An emoji panel takes the soft keyboard's place: a layout listener
 * measures the keyboard and the panel is sized to match, with shared flags tracking which one is
 * showing.
 */
package com.tordabex.litemess;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.LITEChatManager;
import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Controllers.Utils.InfinitiveScroll;
import com.tordabex.litemess.Controllers.Utils.NetworkStatus;
import com.tordabex.litemess.Controllers.Utils.StringEncryption;
import com.tordabex.litemess.Controllers.Utils.StringUtils;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.Views.Adapter.MessageAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ActivityChat extends ActionBarActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Holds the partner of the chat in front: set in onResume, cancelNotification and on login
     * success, cleared to null in onPause; viewFacebookProfile reads it.
     */
    public static String currentChattingId = null;

    // Declare
    final String TAG = this.getClass().getCanonicalName();
    Context mContext;
    /**
     * Set by cancelNotification from the intent extra "id"; every history query and every incoming
     * broadcast is matched against it.
     */
    String partnerId;
    /**
     * Filled by initScreen from the contact, else from the last loaded message's sender name, else
     * from a string resource; used in the typing line, the empty-list text and outgoing messages.
     */
    String partnerDisplayName = null;
    // Chat Engine
    LITEChatManager chatManager;
    // UI Variables
    TextView tvTyping;
    TextView tvStatus;
    EmojiconEditText edtChatContent;
    /**
     * Stays null when the contact lookup fails or finds nothing.
     */
    LITEContact partner = null;
    ImageView ivSend;
    ImageView ivEmotion;
    ListView lvMessages;
    TextView tvEmptyList;
    /**
     * Replaced with a fresh, empty adapter on every initScreen call.
     */
    MessageAdapter mAdapter;
    ProgressBar progressConnecting;
    ImageView ivBackground;
    LinearLayout layoutStatus;
    LinearLayout layoutEmotion;
    /**
     * Created lazily on the first background image load and reused afterwards.
     */
    Picasso picasso;
    // BroadCastReceiver
    BroadcastReceiver messageReceiver;
    BroadcastReceiver connectionReceiver;
    // Scroll Listener
    InfinitiveScroll scrollListener;

    // Emotion
    boolean isKeyboardShowed = false;
    int screenHeight = 0;
    /**
     * Starts at the emoji panel dimension set in onCreate and is replaced by the measured keyboard
     * height the first time the keyboard is seen.
     */
    int keyboardHeight = 0;
    /**
     * Flipped by setKeyboardHeight on layout changes and cleared directly by hideKeyBoard.
     */
    boolean isKeyBoardVisible = false;
    /**
     * True only while the emoji panel has a non-zero height; it decides the emoji button toggle
     * and the back-key behaviour.
     */
    boolean isEmotionVisible = false;
    /**
     * Receives the keyboard transitions detected in setKeyboardHeight.
     */
    onKeyboardShowHideListener onKeyboardShowHideListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Log.d(TAG, "###SCREENCHAT: onCreate()");
        // Advertisement
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads once per activity instance, not on each new intent.
        adView.loadAd(adRequest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        // Analytics
        LITE.sendScreenTracker(((LITE) mContext.getApplicationContext()).getTracker(LITE.TrackerName.APP_TRACKER), "Screen Chat");

        // Init Views
        tvStatus = (TextView) findViewById(R.id.chat_tvStatus);
        tvTyping = (TextView) findViewById(R.id.chat_tvComposing);
        tvEmptyList = (TextView) findViewById(R.id.chat_tvEmptyMessage);
        ivEmotion = (ImageView) findViewById(R.id.chat_ivEmotion);
        ivSend = (ImageView) findViewById(R.id.chat_ivSend);
        edtChatContent = (EmojiconEditText) findViewById(R.id.chat_edtMessage);
        lvMessages = (ListView) findViewById(R.id.chat_lvMessages);
        layoutStatus = (LinearLayout) findViewById(R.id.chat_layoutStatus);
        layoutEmotion = (LinearLayout) findViewById(R.id.chat_layoutEmotion);
        progressConnecting = (ProgressBar) findViewById(R.id.chat_progressConnecting);
        ivBackground = (ImageView) findViewById(R.id.chat_ivBackground);

        // Events

        lvMessages.requestFocus();
        // The list shows tvEmptyList instead of rows whenever the adapter holds no items.
        lvMessages.setEmptyView(tvEmptyList);

        // Must run before initScreen: it reads partnerId from the intent and creates chatManager,
        // and both are needed by initScreen and sendMessage.
        cancelNotification();

        applyBackground();

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Message
                String content = edtChatContent.getText().toString().trim();
                // Content is trimmed first, so whitespace-only input sends nothing and the text
                // box keeps its text.
                if (!StringUtils.isNullOrEmpty(content)) {
                    sendMessage(content);
                }
            }
        });

        ivEmotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoji button toggles the panel; opening it also hides the keyboard.
                if (isEmotionVisible) {
                    hideEmotionLayout();
                } else {
                    showEmotionLayout();
                }
            }
        });

        edtChatContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field closes the emoji panel so the keyboard can take its
                // place.
                if (isEmotionVisible) {
                    hideEmotionLayout();
                }
            }
        });


        // Scroll Listener
        scrollListener = new InfinitiveScroll() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The offset is the count already loaded; for example, with 40 messages shown the
                // next history query starts at 40.
                loadListData(mAdapter.getCount());
            }
        };


        initScreen();

        lvMessages.setOnScrollListener(scrollListener);

        this.onKeyboardShowHideListener = new onKeyboardShowHideListener() {
            @Override
            public void onKeyboardOpen(int keyboardHeight) {
            }

            @Override
            public void onKeyboardHide(boolean isShowEmotion) {
                // When the keyboard hides while the panel flag is still set, the panel is
                // re-applied at the measured keyboard height.
                if (isShowEmotion) {
                    showEmotionLayout();
                }
            }
        };

        // the emoji panel's height until the soft keyboard has shown its own
        keyboardHeight = getResources().getDimensionPixelSize(R.dimen.emoji_panel_height);
        // The listener must be attached before the panel is first shown, so that a real keyboard
        // height can replace the default dimension.
        checkKeyboardHeight(layoutEmotion);
        // Passing false asks the library fragment not to use the system emoji set; the panel
        // starts collapsed.
        setEmojiconFragment(false);

        // Receiver
        registerBroadCastReceiver();
    }

    /**
     * The background path is stored per user under KEY_BACKGROUND_CHAT plus the user id; with no
     * logged user the path stays null and the background is hidden.
     */
    private void applyBackground() {
        String currentBackgroundPath = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String user = GlobalUtils.getLoggedUser();
        if (!StringUtils.isNullOrEmpty(user)) {
            currentBackgroundPath = pref.getString(Global.KEY_BACKGROUND_CHAT + user, null);
        }
        onBackgroundChanged(currentBackgroundPath);
    }

    /**
     * A null or empty path hides the image view; a path whose file does not exist leaves the view
     * visible but loads nothing.
     */
    private void onBackgroundChanged(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            ivBackground.setVisibility(View.GONE);
        } else {
            ivBackground.setVisibility(View.VISIBLE);
            File f = new File(path);
            if (f.exists()) {
                Uri uri = Uri.fromFile(f);
                if (picasso == null) {
                    picasso = Picasso.with(mContext);
                }
                // Dropping the cached image for this uri makes a new file at the same path show up
                // instead of the old bitmap.
                picasso.invalidate(uri);
                picasso.load(uri).into(ivBackground);
            }
        }
    }

    /**
     * The fragment replace is committed asynchronously, and the panel is then collapsed to zero
     * height.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.chat_layoutEmotion, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
        hideEmotionLayout();
    }

    /**
     * Fires on every layout pass and computes keyboard height as root view height minus visible
     * frame height; for example, 1920 minus a frame 1100 tall gives 820.
     */
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = parentLayout.getRootView()
                        .getHeight();
                int heightDifference = screenHeight
                        - (r.bottom - r.top);

                setKeyboardHeight(heightDifference);
            }
        });
    }

    /**
     * Only transitions are reported, so repeated layout passes in the same state do nothing; a
     * difference above 100 px counts as shown and one below 100 as hidden, while exactly 100
     * changes nothing.
     */
    private void setKeyboardHeight(int height) {
        if (height > 100 && !isKeyBoardVisible) {
            // Keyboard is shown
            keyboardHeight = height;
            isKeyBoardVisible = true;

            onKeyboardShowHideListener.onKeyboardOpen(keyboardHeight);
            Log.d("", "@@@ Keyboard SHOW, Height = " + keyboardHeight);
        } else if (height < 100 && isKeyBoardVisible) {
            isKeyBoardVisible = false;
            onKeyboardShowHideListener.onKeyboardHide(isEmotionVisible);
            Log.d("", "@@@ Keyboard HIDE");
        }
    }

    private void hideEmotionLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutEmotion.getLayoutParams();
        // A zero height collapses the panel while keeping its fragment attached.
        params.height = 0;
        layoutEmotion.setLayoutParams(params);
        isEmotionVisible = false;
        Log.e("", "@@@ Emotion - HIDE, " + layoutEmotion.getLayoutParams().height);
    }

    /**
     * The keyboard is hidden first so the panel does not stack on top of it; the panel then takes
     * the last known keyboard height.
     */
    private void showEmotionLayout() {
        // Hide keyboard if it is showed
        hideKeyBoard();
        // Show Emotion
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutEmotion.getLayoutParams();
        params.height = keyboardHeight;
        layoutEmotion.setLayoutParams(params);
        isEmotionVisible = true;
        Log.e("", "@@@ Emotion - SHOW, height = " + keyboardHeight + ", " + layoutEmotion.getLayoutParams().height);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Acts only when the flag says the keyboard is up. It clears the flag at once, so the layout
     * listener's later shrink is not reported as a hide, and then pauses the calling thread 200 ms
     * before the caller resizes the panel.
     */
    private void hideKeyBoard() {
        if (isKeyBoardVisible) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtChatContent.getWindowToken(), 0);
            isKeyBoardVisible = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back is consumed (returns true) while the emoji panel is open and only closes it; otherwise
     * default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean _result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && isEmotionVisible) {
            // Back closes the emotion panel first
            hideEmotionLayout();
        } else {
            _result = super.onKeyDown(keyCode, event);
        }
        return _result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in onCreate, so they are removed here.
        unregisterReceiver();
    }

    /**
     * When a running instance is reused, setIntent must come first so cancelNotification reads the
     * new partner id; initScreen then rebuilds the screen, and the receivers compare against the
     * updated partnerId field.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "###SCREENCHAT: onNewIntent()");
        setIntent(intent);
        cancelNotification();
        initScreen();
    }

    /**
     * Any exception from the contact lookup is ignored and leaves partner null, which the name and
     * status code handle.
     */
    public void initScreen() {
        partnerDisplayName = null;
        partner = null;
        try {
            partner = LITEContactService.getInstance().getContactByID(partnerId);
        } catch (Exception e) {
        }
        if (partner != null) {
            partnerDisplayName = partner.getDisplayName();
        }

        // Clear Unseen Messages
        ArrayList<LITEMessage> unseenMessages = LITEHistoryService.getInstance(null, null).getUnseenMessagesByFriendId(partnerId);
        // Opening the conversation marks all of this partner's unseen messages as seen.
        LITEHistoryService.getInstance(null, null).updateSeenMessage(unseenMessages);
        // Load database
        mAdapter = new MessageAdapter(mContext, new ArrayList<LITEMessage>());
        lvMessages.setAdapter(mAdapter);
        // Offset 0 clears the list and loads the first batch into the new adapter.
        loadListData(0);
        // Move to the last message position
        if (mAdapter.getCount() > 0)
            lvMessages.setSelection(mAdapter.getCount() - 1);
        // Set Name & Status
        if (StringUtils.isNullOrEmpty(partnerDisplayName)) {
            // Used when the contact has no display name: the last loaded message's sender name, or
            // a string resource when no messages exist.
            ArrayList<LITEMessage> _messages = mAdapter.getListItems();
            if (_messages.size() > 0) {
                partnerDisplayName = _messages.get(_messages.size() - 1).getSenderDisplayName();
            } else {
                partnerDisplayName = getString(R.string.facebook_user);
            }
        }

        // The title comes from partner, not partnerDisplayName, so without a contact it shows the
        // string resource even if a name was recovered from messages.
        setNameAndStatus();

        tvEmptyList.setText(getString(R.string.chat_empty_message, this.partnerDisplayName));
        // Whenever the text field gains focus, the window asks for the soft input to be always
        // visible.
        edtChatContent.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Inform Network Status
        if (NetworkStatus.getNetworkStatus(mContext) == NetworkStatus.TYPE_NOT_CONNECTED) {
            // Not connected
            layoutStatus.setVisibility(View.VISIBLE);
            // Banner states: red with no network, amber with a spinner while the chat engine is
            // not logged in, hidden once logged in.
            layoutStatus.setBackgroundColor(Color.RED);
            progressConnecting.setVisibility(View.GONE);
            tvStatus.setText("No network");
        } else {
            if (!ChatEngine.getInstance().isLogged) {
                layoutStatus.setVisibility(View.VISIBLE);
                layoutStatus.setBackgroundColor(Color.parseColor("#ffc107"));
                tvStatus.setText(getString(R.string.login_logging));
                progressConnecting.setVisibility(View.VISIBLE);
            } else {
                layoutStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a contact, both title and subtitle fall back to string resources; otherwise the
     * subtitle follows the contact's online flag.
     */
    private void setNameAndStatus() {
        String name = getString(R.string.facebook_user);
        String status = getString(R.string.status_unknow);
        if (partner != null) {
            name = partner.getDisplayName();
            if (partner.isOnline()) {
                status = getString(R.string.status_online);
            } else {
                status = getString(R.string.status_offline);
            }
        }
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setSubtitle(status);
    }

    /**
     * Sending is refused with a toast when the chat manager reports it cannot send; the adapter is
     * not changed here.
     */
    public void sendMessage(String content) {
        if (!chatManager.canSendMessage()) {
            showToast(getString(R.string.can_not_send_message));
        } else {
            // Save message history
            LITEMessage message = new LITEMessage();
            message.setContent(content);
            message.setPartnerId(partnerId);
            // The outgoing message is stored already seen, marked Outgoing, and timestamped with
            // the current time.
            message.setSeen(true);
            message.setSender(ChatEngine.getInstance().getConnection().getUser());
            message.setSenderDisplayName(partnerDisplayName);
            message.setStatus(LITEMessage.Status.Outgoing);
            message.setTimeStamp(System.currentTimeMillis());
            message.setType(LITEMessage.Type.Text);
            message.setUniqueId(GlobalUtils.getUID());
            // The history write and broadcast happen before the network send, so the message stays
            // stored even when the send fails and the toast is shown.
            LITEHistoryService.getInstance(null, null).addMessage(message);
            // Send Broadcast
            GlobalBroadcast.sendMessageBroadCast(mContext, message);
            if (!chatManager.sendMessage(content)) {
                showToast(getString(R.string.can_not_send_message));
            }
            lvMessages.setSelection(mAdapter.getCount() - 1);
            // The input is cleared whether or not the network send succeeded.
            edtChatContent.setText("");
        }
    }

    // FACEBOOK

    private void sendInviteMessage() {
        // Go to Analytics
        ((LITE) mContext.getApplicationContext()).getTracker(LITE.TrackerName.APP_TRACKER);
        // The store link is built from this package's name and sent through sendMessage, so the
        // same send checks and history write apply.
        String inviteMessage = getString(R.string.invitation_message, "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendMessage(inviteMessage);
    }

    private void viewFacebookProfile() {
        // The id comes from the static currentChattingId, which onResume sets to this partner.
        String facebookId = GlobalUtils.getFacebookIdOnly(ActivityChat.currentChattingId);
        Intent i;
        try {
            // The web profile intent is used only if building the app-scheme intent throws.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookId));
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookId));
        }
        startActivity(i);
    }

    /**
     * Listens for three actions. Registration passes GlobalBroadcast.PERMISSION, so only senders
     * holding that permission are delivered, and it is tied to this activity's context.
     */
    public void registerBroadCastReceiver() {

        IntentFilter message_filter = new IntentFilter();
        message_filter.addAction("com.tpq.qchat.newmessage");
        message_filter.addAction("com.tpq.qchat.typingmessage");
        message_filter.addAction("com.tpq.qchat.presence");

        messageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {

                // Get action to determine what will be done in this
                // BroadcastReceiver
                String action = intent.getAction();

                try {
                    // New messages are shown only when they belong to this partner and an adapter
                    // exists; each one shown is also marked seen in history.
                    if (action.equals("com.tpq.qchat.newmessage")) {

                        final LITEMessage message = (LITEMessage) intent.getExtras().get(Global.KEY_GET_MESSAGE);
                        if (mAdapter != null && message.getPartnerId().equals(partnerId)) {
                            // Just update when only been chatting message
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    mAdapter.addMessage(message);
                                    lvMessages.setSelection(mAdapter.getCount() - 1);
                                }
                            });
                            // Update Seen Message
                            ArrayList<LITEMessage> _unseenMessages = new ArrayList<LITEMessage>();
                            _unseenMessages.add(message);
                            LITEHistoryService.getInstance(null, null).updateSeenMessage(_unseenMessages);
                        }

                    } else if (action.equals("com.tpq.qchat.typingmessage")) {
                        // Get extra data included in the Intent
                        String id = (String) intent.getExtras().get("com.tpq.qchat.typing_typingid");
                        // The typing line appears or clears only when the typing id equals this
                        // partner's id.
                        final boolean isTyping = (Boolean) intent.getExtras().get("com.tpq.qchat.typing_istyping");

                        if (id.equals(partnerId)) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    if (isTyping) {
                                        tvTyping.setText(getString(R.string.typing, partnerDisplayName));
                                    } else {
                                        tvTyping.setText("");
                                    }
                                }
                            });
                        }
                    } else if (action.equals("com.tpq.qchat.presence")) {
                        // Presence ids are compared to the partner id with its resource part
                        // stripped; on a match the online flag and subtitle are updated.
                        String contactId = intent.getExtras().getString("contactId", "");
                        boolean isOnline = intent.getExtras().getBoolean("isOnline");
                        if (contactId.equals(GlobalUtils
                                .getIdWithoutResource(partner.getId()))) {
                            partner.setOnline(isOnline);
                            setNameAndStatus();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Register the BroadcastReceiver
        mContext.registerReceiver(messageReceiver, message_filter, GlobalBroadcast.PERMISSION, null);
        // The connection receiver is registered right after the message receiver, with the same
        // permission.
        registerConnectionReceiver();
    }

    /**
     * Item positions follow the order of the add calls: 0 sends an invite, 1 opens the profile.
     */
    private void showDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add(getString(R.string.option_invite, getString(R.string.app_name)));
        arrayAdapter.add(getString(R.string.options_view_fb_profile));

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Invite
                    sendInviteMessage();
                } else if (which == 1) {
                    // View Facebook profile
                    viewFacebookProfile();
                }
            }
        });
        builderSingle.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared whenever the screen leaves the foreground.
        ActivityChat.currentChattingId = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restored from partnerId whenever the screen returns.
        ActivityChat.currentChattingId = this.partnerId;
    }

    /**
     * Both unregistrations share one try, so if the first throws the second is skipped; failures
     * are ignored.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(this.messageReceiver);
            unregisterReceiver(this.connectionReceiver);
        } catch (Exception e) {

        }
    }

    // Register Connection Receiver
    public void registerConnectionReceiver() {
        // The "doLogin.nosaveddata" action matches no branch below, so for it only tvStatus
        // visibility is set.
        IntentFilter login_filter = new IntentFilter();
        login_filter.addAction("doLogin.failed");
        login_filter.addAction("doLogin.success");
        login_filter.addAction("doLogin.logging");
        login_filter.addAction("doLogin.nosaveddata");
        login_filter.addAction("com.tpq.qchat.network.disconnected");

        // Setup BroadcastReceiver

        connectionReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                tvStatus.setVisibility(View.VISIBLE);
                // A successful login builds a new chat manager for the partner and shows a green
                // banner, which a posted runnable hides 2000 ms later.
                if (action.equals("doLogin.success")) {
                    // Create Connection If It Hasn't
                    chatManager = new LITEChatManager(mContext, partnerId);
                    currentChattingId = partnerId;
                    layoutStatus.setVisibility(View.VISIBLE);
                    layoutStatus.setBackgroundColor(Color.parseColor("#14e715"));
                    tvStatus.setClickable(false);
                    tvStatus.setText(getString(R.string.login_success));
                    progressConnecting.setVisibility(View.GONE);
                    // Refresh content
                    mAdapter.notifyDataSetChanged();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layoutStatus.setVisibility(View.GONE);
                        }
                    }, 2000);


                } else if (action.equals("doLogin.failed")) {
                    // A failed login shows a red banner and makes the status text a retry button.
                    layoutStatus.setVisibility(View.VISIBLE);
                    layoutStatus.setBackgroundColor(Color.parseColor("#e51c23"));
                    tvStatus.setText(getString(R.string.login_failed));
                    // Show Retry Text
                    tvStatus.setClickable(true);
                    tvStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry reads the saved username and the stored encrypted password,
                            // decrypts the password and broadcasts a new login request.
                            SharedPreferences account_info = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String username = account_info.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
                            String password = StringEncryption.decrypt(account_info.getString(Global.KEY_SAVED_USERINFO_PASSWORD, ""), "ENCRYPTION_KEY_PLACEHOLDER");
                            GlobalBroadcast.sendLoginBroadCast(getApplicationContext(), username, password);
                        }
                    });
                    progressConnecting.setVisibility(View.GONE);

                } else if (action.equals("doLogin.logging")) {
                    // Logging in shows an amber banner with a spinner and disables the retry
                    // click.
                    tvStatus.setClickable(false);
                    layoutStatus.setVisibility(View.VISIBLE);
                    layoutStatus.setBackgroundColor(Color.parseColor("#ffc107"));
                    tvStatus.setText(getString(R.string.login_logging));
                    progressConnecting.setVisibility(View.VISIBLE);
                } else if (action.equals("com.tpq.qchat.network.disconnected")) {
                    // Disconnection shows a red banner without a spinner and disables the retry
                    // click.
                    tvStatus.setClickable(false);
                    layoutStatus.setVisibility(View.VISIBLE);
                    layoutStatus.setBackgroundColor(Color.parseColor("#e51c23"));
                    progressConnecting.setVisibility(View.GONE);
                    tvStatus.setText(getString(R.string.login_no_network));
                }

            }

        };
        mContext.registerReceiver(connectionReceiver, login_filter, GlobalBroadcast.PERMISSION, null);
    }

    /**
     * Reads the partner id from the current intent, marks it as the chat in front, creates the
     * chat manager and broadcasts a request to cancel this partner's notification.
     */
    private void cancelNotification() {
        // Cancel Notification
        this.partnerId = getIntent().getExtras().getString("id");
        Log.d(TAG, "@Screenchat: Partner ID = " + partnerId);
        currentChattingId = partnerId;
        chatManager = new LITEChatManager(mContext, partnerId);
        GlobalBroadcast.sendCancelNotifBroadCast(mContext, partnerId);
    }

    private void showToast(String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    // Load list messages

    private void loadListData(int numberMessage) {
        // Offset 0 means the first load and empties the list; any other offset adds more items to
        // it.
        if (numberMessage == 0) {
            // This is initialization
            mAdapter.getListItems().clear();
        }
        ArrayList<LITEMessage> messages = LITEHistoryService.getInstance(null, null).getListMessage(this.partnerId, numberMessage);
        // After adding, the selection moves by the batch size; for example, with the first visible
        // row at 0 and 20 messages added, row 20 is selected.
        if (messages.size() > 0) {
            mAdapter.addAll(messages);
            // Move position
            lvMessages.setSelection(lvMessages.getFirstVisiblePosition() + messages.size());
        }
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chat, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The options item opens the invite and profile dialog; other items go to default
            // handling, including home-as-up.
            case R.id.action_options:
                showDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // The emoji panel's backspace deletes from the chat text field.
        EmojiconsFragment.backspace(edtChatContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // A tapped emoji is inserted into the chat text field.
        EmojiconsFragment.input(edtChatContent, emojicon);
    }

    /**
     * Lets setKeyboardHeight report keyboard transitions, passing the measured height on open and
     * the panel flag on hide.
     */
    private interface onKeyboardShowHideListener {
        public void onKeyboardOpen(int keyboardHeight);

        public void onKeyboardHide(boolean withEmotion);
    }

}
