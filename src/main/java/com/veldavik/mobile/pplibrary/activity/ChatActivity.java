/*
 * Runs a customer support chat screen. Creation reads launch extras, chooses between the back and
 * menu buttons, and builds ppPubnub from the operator settings keys. It then hands the default
 * support channel with channelCallback to ppPubnub.h, restores or creates the message adapter, and
 * asks whether to request a chat. Accepting sends a request carrying a fresh UUID private channel
 * name, then hands that name to h; incoming payloads reach channelCallback, are parsed into
 * ChatMessageNative and dispatched by publish type and addressee. Sends and receipts restart a
 * no-response timer whose expiry disconnects and may email the transcript kept in chatContents.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.e.a.f;
import com.e.a.s;
import com.e.a.t;
import com.e.a.x;
import com.e.a.y;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ChatAdapter;
import com.veldavik.mobile.pplibrary.crypto.EncryptionUtil;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends PActivity {
    private EditText          messageTextField;
    private ListView          messagesContainer;
    private ChatAdapter       chatAdapter;

    /**
     * True makes navigateBack show the leave confirmation first; every confirmed exit path sets it
     * false before calling navigateBack again, so the second call disconnects and leaves instead
     * of prompting again.
     */
    private boolean           promptOnNavigateBack = true;
    /**
     * Either launch flag swaps the side menu icon for a back button in initComponents.
     */
    private boolean           fromHelpActivity     = false;
    private boolean           fromHomeActivity     = false;

    /**
     * Kept in a field so a chat_accepted message can dismiss it later.
     */
    private PDialog           connectingToSupportDialog;

    /**
     * Empty until connectCallback runs; used as the target of outgoing chat messages and in the
     * channel list passed to b on disconnect.
     */
    private String            channelName          = "";
    /**
     * Null until constructChatRequest sets it to the stored PARKER_ID or, for unregistered users,
     * to the private channel name; incoming messages are accepted only when their to_user_id
     * equals it.
     */
    private String            userId;
    private String            privateChannelName   = "";
    private s      ppPubnub;

    /**
     * The same instance is passed to h for both the default and the private channel, so both feed
     * handlePubnubMessage.
     */
    private final f channelCallback    = new f() {

                                                     @Override
                                                     public void connectCallback(String channel, Object message) {
                                                         // Because both channels share this callback,
                                                         // channelName ends up as whichever channel reported
                                                         // a connect last.
                                                         channelName = channel;
                                                     }

                                                     @Override
                                                     public void disconnectCallback(String channel, Object message) {
                                                         System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel
                                                                 + " : " + message.getClass() + " : " + message.toString());
                                                     }

                                                     @Override
                                                     public void reconnectCallback(String channel, Object message) {
                                                         System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel
                                                                 + " : " + message.getClass() + " : " + message.toString());
                                                     }

                                                     @Override
                                                     public void successCallback(String channel, Object message) {
                                                         System.out.println("SUBSCRIBE successcb... : " + message.toString());
                                                         // getJSON yields null for empty or unparseable text,
                                                         // and getChatMessage then returns an object with
                                                         // null fields rather than null, which
                                                         // handlePubnubMessage drops because to_user_id is
                                                         // null.
                                                         ChatMessageNative cmn = getChatMessage(getJSON(message.toString()));
                                                         if (cmn != null)
                                                             handlePubnubMessage(cmn);
                                                     }

                                                     @Override
                                                     public void errorCallback(String channel, x error) {
                                                         System.out.println("SUBSCRIBE : ERROR on channel " + channel
                                                                 + " : " + error.toString());
                                                     }
                                                 };

    /**
     * Plain text transcript of both sides, each entry prefixed "user: " or "opsman_user: " and
     * followed by a blank line; it becomes the body of the expiry email.
     */
    private String            chatContents         = "";

    private final static Handler      mHandler             = new Handler();
    /**
     * One Runnable instance is kept so removeCallbacks can cancel exactly the expiry that
     * postDelayed queued.
     */
    private final Runnable    chatSessionTimer     = this::expireChatSession;

    /**
     * Row model handed to ChatAdapter; isMe is true for text typed on this device and false for
     * agent messages.
     */
    public class ChatMessage {
        private boolean isMe;
        private String  message;
        private String  dateTime;

        public boolean getIsMe() {
            return isMe;
        }

        public String getMessage() {
            return message;
        }

        public String getDate() {
            return dateTime;
        }

        public void setMe(boolean isMe) {
            this.isMe = isMe;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setDate(String dateTime) {
            this.dateTime = dateTime;
        }
    }

    /**
     * Parsed form of an incoming payload; any key absent from the JSON leaves its field null.
     */
    public class ChatMessageNative {

        String publishtype;
        String tousertype;
        String touserid;
        String message;

        ChatMessageNative() {
        }

        void setPublishType(String publishtype) {
            this.publishtype = publishtype;
        }

        void setToUserType(String tousertype) {
            this.tousertype = tousertype;
        }

        void setToUserId(String touserid) {
            this.touserid = touserid;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        String getPublishType() {
            return publishtype;
        }

        String getToUserType() {
            return tousertype;
        }

        String getToUserId() {
            return touserid;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Wire values written into and compared against the publish_type, to_user_type and
     * from_user_type keys.
     */
    private final class ChatMessageNativeConstants {

        static final String UNREGISTERED_USER = "Unregistered User";
        static final String CUSTOMER      = "user";
        public static final String CHAT_INIT = "chat_init";
        static final String CHAT_REQUEST = "chat_request";
        static final String CHAT_ACCEPTED = "chat_accepted";
        static final String CHAT_MESSAGE = "chat_message";
        static final String CHAT_END = "chat_end";
        static final String OPSMAN_USER = "opsman_user";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before initComponents because button visibility depends on the two
        // launch flags.
        getIntentData();
        setContentView(R.layout.activity_chat);
        setupUI(findViewById(R.id.messagesContainer));
        initComponents();
    }

    private void getIntentData() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Keys are checked in order, so when both are present only fromHelpActivity is read.
            if (extras.containsKey("fromHelpActivity")) {
                fromHelpActivity = extras.getBoolean("fromHelpActivity");
            } else if (extras.containsKey("fromHomeActivity")) {
                fromHomeActivity = extras.getBoolean("fromHomeActivity");
            }
        }
    }

    private void initComponents() {
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        ImageView menuImageView = (ImageView) findViewById(R.id.menuImageView);

        if (fromHelpActivity || fromHomeActivity) {
            menuImageView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            menuImageView.setVisibility(View.VISIBLE);
            // Only the non-help, non-home entry enables the side menu, whose navigation is then
            // gated by isNavigateWithSideMenuAllowed.
            setMenuEnabled(true);
        }

        ppPubnub = new s(MobileApp.getOperatorSettings().getPubnubPublishKey(), MobileApp.getOperatorSettings()
                .getPubnubSubscribeKey());
        try {
            ppPubnub.h(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelCallback);
        } catch (y e) {
            e.printStackTrace();
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageTextField = (EditText) findViewById(R.id.messageTextField);

        // An adapter stored by onStop is reused so earlier rows reappear; disconnectChatSession
        // empties it, so only an unfinished session's rows carry over.
        if (MobileApp.getChatActivityAdapter() != null) {
            chatAdapter = MobileApp.getChatActivityAdapter();
            messagesContainer.setAdapter(chatAdapter);
        } else {
            chatAdapter = new ChatAdapter(ChatActivity.this, new ArrayList<>());
            messagesContainer.setAdapter(chatAdapter);
        }

        // The request prompt opens right away; declining clears promptOnNavigateBack and leaves
        // without the second confirmation.
        promptRequestChatSession();
    }

    private void promptRequestChatSession() {
        final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_request_chat_support_title),
                Strings.get(R.string.chat_request_chat_support_message), this::sendChatRequest, () -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void promptEndChatSession(Runnable positiveCallback) {
        final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_leaving_title),
                Strings.get(R.string.chat_leaving_message), positiveCallback, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void showConnectingToSupportDialog() {
        // runOnUiThread lets this be called from any thread, including the success callback of
        // sendChatRequest.
        runOnUiThread(() -> {
            connectingToSupportDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connecting_title),
                    Strings.get(R.string.chat_connecting_message), () -> {
                promptOnNavigateBack = false;
                navigateBack();
            });
            connectingToSupportDialog.setPositiveButtonText(Strings.get(R.string.cancel));
            connectingToSupportDialog.show();
        });
    }

    private void showConnectedToSupportDialog() {
        runOnUiThread(() -> {
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connected_title),
                    Strings.get(R.string.chat_connected_message), () -> startChatSessionTimer());
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            dialog.show();
        });
    }

    private void showSessionExpiredDialog(boolean success) {
        runOnUiThread(() -> {
            String msg = success ? Strings.get(R.string.chat_expired_emailed_message)
                    : Strings.get(R.string.chat_expired_message);
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_expired_title), msg,
                    () -> {
                promptOnNavigateBack = false;
                navigateBack();
            });
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            // Showing is skipped when the activity is inactive or finishing, since expiry and the
            // email thread's result can arrive after the screen is gone.
            if (getActivityIsActive() && !ChatActivity.this.isFinishing()) {
                dialog.show();
            }
        });
    }

    private void showSessionEndedByAgentDialog() {
        runOnUiThread(() -> {
            final PDialog dialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_ended),
                    Strings.get(R.string.chat_closed_by_opsmanuser), () -> {
                promptOnNavigateBack = false;
                navigateBack();
            });
            dialog.setPositiveButtonText(Strings.get(R.string.ok));
            dialog.show();
        });
    }

    @Override
    public void onBackButtonClick(View view) {
        // The toolbar back button goes through the same leave confirmation as navigateBack before
        // actually leaving.
        promptEndChatSession(() -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
    }

    public void onSendChatButtonClick(View view) {
        // Whitespace-only input is ignored, but the untrimmed text is what gets sent and shown.
        if (!messageTextField.getText().toString().trim().isEmpty()) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(messageTextField.getText().toString());
            // Local rows are stamped like "Mar 5, 3:07:09 PM" in English, while agent rows use the
            // default locale date-time format.
            chatMessage.setDate(new SimpleDateFormat("MMM d, h:mm:ss a", Locale.ENGLISH).format(new Date()));
            chatMessage.setMe(true);
            ((t) ppPubnub).a(channelName,
                    constructChatMessage(messageTextField.getText().toString()), new f() {

                        @Override
                        public void successCallback(String channel, Object message) {
                            // Each acknowledged send restarts the countdown, so an active customer
                            // does not time out.
                            startChatSessionTimer();
                        }

                        @Override
                        public void errorCallback(String channel, x error) {
                            ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error),
                                    Strings.get(R.string.chat_message_not_sent));
                        }
                    });
            // The row is shown immediately, without waiting for the send result; displayMessage
            // also clears the input because isMe is true.
            displayMessage(chatMessage);
            chatContents += "user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    /**
     * constructChatRequest runs before the send and sets privateChannelName and userId as side
     * effects, so the success callback below hands the new private channel to h.
     */
    final void sendChatRequest() {
        ((t) ppPubnub).a(MobileApp.getOperatorSettings()
                        .getChatSupportDefaultChannel(), constructChatRequest(), new f() {

                    @Override
                    public void successCallback(String channel, Object message) {
                        // The waiting dialog stays up until a chat_accepted message arrives or the
                        // user cancels.
                        showConnectingToSupportDialog();
                        try {
                            ppPubnub.h(privateChannelName, channelCallback);
                        } catch (y e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void errorCallback(String channel, x error) {
                        // Failure is logged and alerted, leaving the user on the request-less
                        // screen.
                        PLog.i("pubnub error in channel: " + channel + " : " + error.toString());
                        ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error),
                                Strings.get(R.string.chat_message_not_sent));
                    }
                });
    }

    /**
     * Stops the timer and empties the shared adapter; with notifyOpsman a chat_end payload is sent
     * to the default channel, then both the default channel and channelName are passed to b.
     */
    private void disconnectChatSession(boolean notifyOpsman) {
        stopChatSessionTimer();
        runOnUiThread(() -> chatAdapter.clearAll());

        if (notifyOpsman) {
            ((t) ppPubnub).a(MobileApp.getOperatorSettings()
                    .getChatSupportDefaultChannel(), constructChatEnd(), new f() {
            });
        }
        ppPubnub.b(new String[]{MobileApp.getOperatorSettings()
                .getChatSupportDefaultChannel(), channelName});
    }

    /**
     * Returns null for null, empty or unparseable text, never throwing.
     */
    private JSONObject getJSON(String message) {
        JSONObject jsonObject = null;
        if (message != null && !message.isEmpty()) {
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * A null input gives an object with all fields null; null is returned only when reading a
     * present key throws.
     */
    private ChatMessageNative getChatMessage(JSONObject jsonObject) {
        ChatMessageNative cm = new ChatMessageNative();
        try {
            if (jsonObject != null) {
                if (jsonObject.has("publish_type"))
                    cm.setPublishType(jsonObject.getString("publish_type"));
                if (jsonObject.has("message"))
                    cm.setMessage(jsonObject.getString("message"));
                if (jsonObject.has("to_user_type"))
                    cm.setToUserType(jsonObject.getString("to_user_type"));
                if (jsonObject.has("to_user_id"))
                    cm.setToUserId(jsonObject.getString("to_user_id"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
            cm = null;
        }
        return cm;
    }

    private void showOpsmanUserMessage(String message) {
        // Empty agent messages produce no row and no transcript entry.
        if (!message.isEmpty()) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(message);
            chatMessage.setDate(DateFormat.getDateTimeInstance().format(new Date()));
            chatMessage.setMe(false);
            displayMessage(chatMessage);
            chatContents += "opsman_user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    private void displayMessage(ChatMessage chatMessage) {
        runOnUiThread(() -> {

            // Add, refresh and scroll all run together on the UI thread so the list and its count
            // stay consistent when called from callbacks.
            chatAdapter.add(chatMessage);
            chatAdapter.notifyDataSetChanged();
            scroll();

            if (chatMessage.isMe) {
                messageTextField.setText("");
            }
        });
    }

    private void scroll() {
        // Selecting index count minus one brings the newest row into view.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    private void handlePubnubMessage(ChatMessageNative cm) {
        // Before a request userId is null, so equals fails and every message is ignored;
        // afterwards only payloads addressed to this user id are handled.
        if (cm.getToUserId() != null && cm.getToUserId().equals(userId)) {
            // Agent text counts only when addressed to the "user" type; other publish types or
            // types are dropped.
            if (cm.getPublishType().equals(ChatMessageNativeConstants.CHAT_MESSAGE)
                    && cm.getToUserType().equals(ChatMessageNativeConstants.CUSTOMER)) {
                startChatSessionTimer();
                showOpsmanUserMessage(cm.getMessage());
            } else if (cm.getPublishType().equals(ChatMessageNativeConstants.CHAT_ACCEPTED)) {
                // Acceptance replaces the waiting dialog with the connected dialog, whose OK
                // starts the timer.
                connectingToSupportDialog.dismiss();
                showConnectedToSupportDialog();
            } else if (cm.getPublishType().equals(ChatMessageNativeConstants.CHAT_END)) {
                stopChatSessionTimer();
                // The agent ended the chat, so no chat_end is sent back.
                disconnectChatSession(false);
                showSessionEndedByAgentDialog();
            }
        }
    }

    /**
     * Runs when the no-response timer fires: it disconnects with notification, then emails the
     * transcript only if userId matches the stored PARKER_ID (a registered user) and something was
     * said; otherwise it shows the plain expiry dialog.
     */
    final void expireChatSession() {
        disconnectChatSession(true);
        if (userId.equals(AppData.getString("PARKER_ID"))
                && !chatContents.trim().isEmpty()) {
            // The email request runs on its own thread; its result is turned into a dialog through
            // runOnUiThread in showSessionExpiredDialog.
            final Thread sendChatEmailThread = new Thread(() -> {
                String userName = AppData.getString("USER_FIRST_NAME")
                        .trim();
                String userLastName = AppData.getString("USER_LAST_NAME")
                        .trim();
                String userContactInfo = AppData.getString("EMAIL_ADDRESS");
                String userPhoneNumber = AppData.getString("PHONE_NUMBER");

                // Example: first "Sam", last "Lee" gives "Sam Lee"; empty first and last "Lee"
                // gives "Lee"; first "Sam" with no last name stays "Sam".
                if (!userName.isEmpty() && !userLastName.isEmpty()) {
                    userName += " " + userLastName;
                } else if (!userLastName.isEmpty()) {
                    userName = userLastName;
                }

                List<String> contactInfo = new ArrayList<>();
                if (!userName.isEmpty()) {
                    contactInfo.add(userName);
                }
                if (!userContactInfo.isEmpty()) {
                    contactInfo.add(userContactInfo);
                }
                if (!userPhoneNumber.isEmpty()) {
                    contactInfo.add(userPhoneNumber);
                }

                String contactInfoString = "";
                // Non-empty fields are joined by newlines; with none, the body is just the trimmed
                // transcript, otherwise a blank line separates contact lines from it.
                if (contactInfo.size() > 0) {
                    contactInfoString = StringUtils.join(contactInfo, "\n");
                }

                PResponse sendEmailResponse = PRestService.sendEmailForChatSupport(contactInfoString
                        + (!contactInfoString.isEmpty() ? "\n\n" : "") + chatContents.trim());
                parseSendEmailResponse(sendEmailResponse);
            });
            sendChatEmailThread.start();
        } else {
            showSessionExpiredDialog(false);
        }
    }

    private void parseSendEmailResponse(PResponse response) {
        // status starts at 0, so a missing response body or status key counts as not sent; only
        // 200 shows the emailed variant of the expiry dialog.
        int status = 0;
        JSONObject responseJson = response.response;
        if (responseJson != null) {
            try {
                status = responseJson.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final boolean emailSent = (status == 200);
        showSessionExpiredDialog(emailSent);
    }

    final void startChatSessionTimer() {
        // Removing any pending expiry first keeps at most one queued; a setting of 120 seconds
        // posts it 120000 ms ahead.
        stopChatSessionTimer();
        mHandler.postDelayed(chatSessionTimer,
                MobileApp.getOperatorSettings().getChatSupportNoResponseTimeoutSecs() * 1000);
    }

    private void stopChatSessionTimer() {
        mHandler.removeCallbacks(chatSessionTimer);
    }

    /**
     * Outgoing chat text addressed to the agent type, tagged with this user's id.
     */
    private JSONObject constructChatMessage(String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", msg);
            jsonObject.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            jsonObject.put("from_user_id", userId);
            jsonObject.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            jsonObject.put("publish_type", ChatMessageNativeConstants.CHAT_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same addressing as a chat message but with publish type chat_end and no text.
     */
    private JSONObject constructChatEnd() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            jsonObject.put("from_user_id", userId);
            jsonObject.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            jsonObject.put("publish_type", ChatMessageNativeConstants.CHAT_END);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Each call creates a new private channel name; registered users send their PARKER_ID and
     * stored contact fields, others use the channel name as id and a placeholder first name. The
     * nested details object is serialized, passed to EncryptionUtil.encryptParams and stored under
     * "chloe".
     */
    private JSONObject constructChatRequest() {
        JSONObject jsonObject = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            privateChannelName = UUID.randomUUID().toString();
            jsonObject.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            jsonObject.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            jsonObject.put("publish_type", ChatMessageNativeConstants.CHAT_REQUEST);
            object.put("channel_name", privateChannelName);

            if (AppData.has("PARKER_ID")) {
                userId = AppData.getString("PARKER_ID");
                jsonObject.put("from_user_id", userId);
                object.put("first_name", AppData.getString("USER_FIRST_NAME"));
                object.put("last_name", AppData.getString("USER_LAST_NAME"));
                object.put("email", AppData.getString("EMAIL_ADDRESS"));
                object.put("phone", AppData.getString("PHONE_NUMBER"));
            } else {
                userId = privateChannelName;
                jsonObject.put("from_user_id", userId);
                object.put("first_name", ChatMessageNativeConstants.UNREGISTERED_USER);
                object.put("last_name", "");
            }

            jsonObject.put("chloe", EncryptionUtil.encryptParams(object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is parked in MobileApp so the next initComponents can reuse it.
        MobileApp.setChatActivityAdapter(chatAdapter);
    }

    @Override
    public void navigateBack() {
        // First call asks for confirmation; confirming clears the flag and re-enters, taking the
        // else branch.
        if (promptOnNavigateBack) {
            promptEndChatSession(() -> {
                promptOnNavigateBack = false;
                navigateBack();
            });
        } else {
            // chat_end is sent only when a request set userId; otherwise the session is closed
            // silently.
            disconnectChatSession(userId != null);
            super.navigateBack();
        }
    }

    @Override
    public boolean isNavigateWithSideMenuAllowed() {
        // Always returns false so the menu does not navigate at once; confirming disconnects with
        // notification and then forces the pending menu navigation.
        promptEndChatSession(() -> {
            disconnectChatSession(true);
            forceAttemptedNavigationWithSideMenu();
        });
        return false;
    }
}
