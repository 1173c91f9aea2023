/*
 * A classroom tool bar that combines pen and eraser toggles, a raise-hand button, a chat list with
 * an unread badge, and a chat input panel with an emoji grid. Incoming messages arrive through
 * addMessage. Outgoing text goes from the send button through a send-interval check and a
 * background sensitive-word check, then to sendMessage on the UI thread, which encodes JSON for
 * the SDK and appends a local copy. Both paths share the messages list that backs chatAdapter.
 * setmActivity must be called before sending, raising a hand or using the keyboard helpers,
 * because those paths use activity or the handler it creates. The host calls shouldInterceptTouch
 * to route touches and release to stop the timer and the filter.
 */
package com.obbelix.pellemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.adapter.ChatMessageAdapter;
import com.obbelix.pellemex.adapter.EmojiAdapter;
import com.obbelix.pellemex.callback.ValueCallback;
import com.obbelix.pellemex.filter.SensitiveWordsFilter;
import com.obbelix.pellemex.model.ChatMessage;
import com.obbelix.pellemex.model.MessageRegistry;
import com.obbelix.pellemex.model.TextMessage;
import com.obbelix.pellemex.model.UidMessage;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.TextAssetUtils;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.util.ViewHitUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 课堂控制菜单
 */

public class CourseToolsView extends RelativeLayout implements View.OnClickListener {
    /**
     * Character cap checked only by fitsMessageLimit, when an emoji code is inserted; typed text
     * is not measured against it here.
     */
    private static final int CHAT_MAX_LENGTH = 60;
    /**
     * Minimum gap in milliseconds between two sends, enforced by checkSendInterval.
     */
    private static final long timeSpace = 5000;

    private Context context;
    private Activity activity;

    private ListView chatListView;
    private GridView emojiGridView;
    private String[] emotionNames;
    private EmojiAdapter emotionAdapter;
    private LinearLayout chatListLayout;

    private CheckBox penCheckBox, eraseCheckBox, handCheckBox, chatCheckBox;
    private TextView msgNumView;
    private ImageView deleteButton, emojiButton;
    private TextView sendTipView;
    private Button sendButton;

    private EditText chatEditText;

    private LinearLayout rightLayout;
    private LinearLayout editLayout;
    private final int mode = 1;
    /**
     * Backing list of chatAdapter; addMessage and sendMessage both drop index 0 once the size
     * reaches maxMessages, so it holds at most 100 entries.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private ChatMessageAdapter chatAdapter;
    private String inputText = "";
    /**
     * Incremented for every incoming message and reset to 0 whenever the chat checkbox changes
     * state.
     */
    private int unreadCount = 0;
    private int maxMessages = 100;

    private Timer handTimer = null;
    private TimerTask handTimerTask = null;
    private PenStateListener penStateListener;

    private SensitiveWordsFilter sensitiveChecker;
    /**
     * lastSendTime is written only when checkSendInterval passes; lastTouchTime records the latest
     * drag on the chat list and is used to hold back auto-scroll.
     */
    private long lastSendTime, lastTouchTime;

    /**
     * allForbidden and sendEnabled together decide the hint text in sendTipView; scrollTimeout is
     * how many milliseconds after a drag auto-scroll stays off.
     */
    private boolean allForbidden = false;
    private boolean sendEnabled = false;
    private int scrollTimeout = 5000;

    public CourseToolsView(Context context) {
        super(context);
        initView(context);
    }

    public CourseToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        this.context = context;
        // With a null parent the layout root's own layout attributes are not applied; addView
        // below attaches it with default parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.view_tools_layout, null);
        editLayout = (LinearLayout) v.findViewById(R.id.chat_edit_layout);
        rightLayout = (LinearLayout) v.findViewById(R.id.tools_right_layout);
        chatListLayout = (LinearLayout) v.findViewById(R.id.chat_list_layout);
        chatListView = (ListView) v.findViewById(R.id.chat_listview);
        emojiGridView = (GridView) v.findViewById(R.id.chat_gridview);
        penCheckBox = (CheckBox) v.findViewById(R.id.tools_pen);
        eraseCheckBox = (CheckBox) v.findViewById(R.id.tools_erase);
        handCheckBox = (CheckBox) v.findViewById(R.id.tools_hand);
        chatCheckBox = (CheckBox) v.findViewById(R.id.tools_chat);
        msgNumView = (TextView) v.findViewById(R.id.chat_msg_num);
        deleteButton = (ImageView) v.findViewById(R.id.chat_del);
        sendTipView = (TextView) v.findViewById(R.id.chat_show);
        sendButton = (Button) v.findViewById(R.id.chat_send);
        chatEditText = (EditText) v.findViewById(R.id.chat_edittext);
        emojiButton = (ImageView) v.findViewById(R.id.chat_emojy);
        emojiButton.setOnClickListener(this);
        penCheckBox.setOnCheckedChangeListener(checkedListener);
        eraseCheckBox.setOnCheckedChangeListener(checkedListener);
        handCheckBox.setOnCheckedChangeListener(checkedListener);
        chatCheckBox.setOnCheckedChangeListener(checkedListener);
        deleteButton.setOnClickListener(this);
        sendTipView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        chatAdapter = new ChatMessageAdapter(this.context, messages);
        chatListView.setAdapter(chatAdapter);
        // Records the time of each drag move and returns false, so the list still handles the
        // scroll itself.
        chatListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        lastTouchTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });
        addView(v);
        // Runs after every view lookup, because both setup methods use the fields assigned above.
        setupInput();
        setupEmotionGrid();
    }

    /**
     * 编辑框处理
     */
    private void setupInput() {
        // Keeps the full-screen extract editor from covering the classroom in landscape.
        chatEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        chatEditText.setSelection(chatEditText.getText().length());

        chatEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        chatEditText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 点击编辑框时收起表情面板
                emojiButton.setImageResource(R.drawable.btn_expression);
                emojiGridView.setVisibility(GONE);
            }
        });
    }

    /**
     * 显示表情
     */
    private void setupEmotionGrid() {
        emojiGridView.setNumColumns(12);
        // 取得表情图片名
        emotionNames = TextAssetUtils.listAssets(context, "Emotion");

        // If the asset listing returns null, no adapter or click listener is installed and the
        // grid stays empty.
        if (emotionNames != null) {
            emotionAdapter = new EmojiAdapter(context, emotionNames);
            emojiGridView.setAdapter(emotionAdapter);
            emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (inputText == null) {
                        inputText = "";
                    }
                    // Takes the file name up to its first dot and wraps it as a code, e.g.
                    // "smile.png" becomes "[:smile:]".
                    String name = "[:" + emotionNames[position].split("\\.")[0] + ":]";
                    // Rejects codes that would pass the cap, e.g. 55 characters already typed
                    // leaves 5, so the 9-character "[:smile:]" is not inserted.
                    if (!fitsMessageLimit(name)) {
                        return;
                    }
                    // The span covers the whole code, so the editor shows the image while the text
                    // keeps the code, and that code is what gets sent.
                    Spannable span = Spannable.Factory.getInstance().newSpannable(name);
                    span.setSpan(new ImageSpan(imageGetter.getDrawable(emotionNames[position])), 0, name.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    chatEditText.append(span);
                    chatEditText.setSelection(chatEditText.getText().length());
                }
            });
        }
    }

    private boolean fitsMessageLimit(String name) {
        // Counts the raw text, so earlier emoji codes count at their full code length.
        int remain = CHAT_MAX_LENGTH - chatEditText.getText().toString().length();
        return remain >= name.length();
    }

    public void setmActivity(Activity activity) {
        this.activity = activity;
        // Until this runs handRaiseHandler is null, and the hand timer's task then posts nothing.
        handRaiseHandler = new HandRaiseHandler(this.activity);
    }

    /**
     * 通过该方法添加消息
     * 
     * @param message
     */
    public void addMessage(ChatMessage message) {
        if (messages.size() >= maxMessages) {
            messages.remove(0);
        }
        messages.add(message);
        chatAdapter.notifyDataSetChanged();
        // Auto-scrolls only if the user has not dragged within scrollTimeout, e.g. a drag at 0 ms
        // and a message at 3000 ms gives no scroll, while one at 6000 ms scrolls.
        if (System.currentTimeMillis() - lastTouchTime > scrollTimeout) {
            chatListView.smoothScrollToPosition(messages.size() - 1);
        }
        // The count always rises, but the badge shows only while both the chat list and the edit
        // panel are hidden.
        unreadCount++;
        if (msgNumView != null && chatListLayout.getVisibility() == GONE && editLayout.getVisibility() == GONE) {
            msgNumView.setText("" + unreadCount);
            msgNumView.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs on a worker thread from ThreadUtils and posts all UI work back through
     * activity.runOnUiThread. Whitespace is stripped only for the check, so "a b" is tested as
     * "ab" while the original text is what gets sent.
     */
    private void checkAndSend(final String str) {
        ThreadUtils.execute(() -> {
            final String newStr = str.replaceAll("\\s", "");
            // Created lazily on the first send and reused until release destroys it.
            if (sensitiveChecker == null) {
                sensitiveChecker = new SensitiveWordsFilter();
            }
            sensitiveChecker.loadKeywords(new ValueCallback<Boolean>() {
                @Override
                public void accept(Boolean value) {
                    // A false value means the keyword load failed; the input is kept and the panel
                    // stays open.
                    if (value) {
                        if (sensitiveChecker.containsSensitiveWord(newStr)) {
                            // On a match the input is cleared and nothing is sent.
                            activity.runOnUiThread(() -> {
                                ToastUtil.showToast(activity, activity.getString(R.string.remind_chat_invalid), Toast.LENGTH_LONG);
                                clearInput();
                            });
                        } else {
                            activity.runOnUiThread(() -> {
                                sendMessage(str);
                                clearInput();
                            });
                        }
                    } else {
                        activity.runOnUiThread(() -> {
                            ToastUtil.showToast(activity, activity.getString(R.string.down_sensi_failed), Toast.LENGTH_SHORT);
                        });
                    }
                }
            });
        });
    }

    /**
     * 发送消息
     * 
     * @param str
     */
    private void sendMessage(String str) {
        String msg = str.trim();
        String mUid = AppConfig.getInstance().getUid();
        // With no uid nothing is sent and no local copy is added, although the caller still clears
        // the input.
        if (mUid != null) {
            com.google.gson.JsonObject map = new com.google.gson.JsonObject();
            try {
                TextMessage textMsg = new TextMessage();
                // A non-numeric uid throws NumberFormatException, which the catch below absorbs,
                // so nothing is sent.
                textMsg.uid = Integer.parseInt(AppConfig.getInstance().getUid());
                textMsg.msg = msg;
                // encode fills map, and its JSON text is sent as bytes in the platform default
                // charset.
                MessageRegistry.encode(textMsg, map);

                ObbelixPellemexSdk.getInstance().sendChatMessage(0, 0, map.toString().getBytes());
                // The local copy follows the same size cap as addMessage, but it always scrolls
                // and does not raise unreadCount.
                ChatMessage message = new ChatMessage(Integer.parseInt(AppConfig.getInstance().getUid()), msg,
                    AppConfig.getInstance().getNickname(), true, 0);
                if (messages.size() >= maxMessages) {
                    messages.remove(0);
                }
                messages.add(message);
                chatAdapter.notifyDataSetChanged();
                chatListView.smoothScrollToPosition(messages.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_del:
                // Clears the whole input, not just the last character.
                inputText = "";
                chatEditText.setText(inputText);
                chatEditText.requestFocus();
                break;
            case R.id.chat_emojy:
                // Swaps between emoji grid and soft keyboard, changing the icon to show what the
                // next tap will open.
                if (emojiGridView.getVisibility() == GONE) {
                    emojiButton.setImageResource(R.drawable.btn_keyboard);
                    emojiGridView.setVisibility(VISIBLE);
                    hideKeyboard(chatEditText);
                } else {
                    emojiButton.setImageResource(R.drawable.btn_expression);
                    emojiGridView.setVisibility(GONE);
                    showKeyboard(chatEditText);
                }
                break;
            case R.id.chat_send:
                // Permission comes from CourseSession, not from the local sendEnabled field.
                if (!CourseSession.getInstance().isSendEnabled()) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.str_chat_permission), Toast.LENGTH_SHORT);
                    showToolsPanel();
                    return;
                }
                inputText = chatEditText.getText().toString();
                // Empty input is ignored without any message.
                if (inputText != null && !inputText.equals("")) {
                    // The interval is checked before the filter, so the send time is recorded even
                    // if the filter later rejects the text or fails to load.
                    if (checkSendInterval()) {
                        checkAndSend(inputText);
                    } else {
                        ToastUtil.showToast(context, context.getString(R.string.send_msg_frequent), Toast.LENGTH_LONG);
                        // Too soon after the last send: the panel closes but the typed text is
                        // kept.
                        hideChatPanel();
                    }
                }
                break;
            case R.id.chat_show:
                // Opening the input is also blocked while all chat is forbidden, which the send
                // button itself does not check.
                if (!CourseSession.getInstance().isSendEnabled() || CourseSession.getInstance().isAllChatForbidden()) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.str_chat_permission), Toast.LENGTH_SHORT);
                    return;
                }
                showChatPanel();
                showKeyboard(chatEditText);
                break;
        }
    }

    private void clearInput() {
        chatEditText.setText("");
        inputText = "";
        hideChatPanel();
    }

    /**
     * Loads emoji images from the "Emotion" asset folder at 20 dp square, e.g. 40×40 px at density
     * 2.0; returns null if the asset cannot be opened.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String arg0) {
            Drawable drawable = null;
            InputStream is = null;
            try {
                is = context.getAssets().open("Emotion/" + arg0);
                drawable = Drawable.createFromStream(is, arg0);
                drawable.setBounds(0, 0, (int) (20 * AppConfig.getInstance().getDensity()),
                    (int) (20 * AppConfig.getInstance().getDensity()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return drawable;
        }
    };

    /**
     * Treats the keyboard as open when the bottom of the visible window frame lies above the edit
     * panel's top; it is false whenever activity is unset or the panel is gone.
     */
    private boolean isKeyboardShowing() {
        boolean isKeyboardShowing = false;
        if (activity != null && editLayout.getVisibility() != GONE) {
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            if (r.bottom < editLayout.getTop()) {
                isKeyboardShowing = true;
            }
        }
        return isKeyboardShowing;
    }

    /**
     * 显示键盘
     * 
     * @param view
     */
    private void showKeyboard(EditText view) {
        // Does nothing until setmActivity has been called, even though the manager comes from
        // getContext.
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                view.requestFocus();
                inputManager.showSoftInput(view, 0);
            }
        }
    }

    /**
     * 隐藏键盘
     * 
     * @param view
     */
    private void hideKeyboard(EditText view) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Also sets the window's soft input mode to always hidden, which stays in effect for
            // the window afterwards.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Returns true when the touch should be consumed here rather than passed on, and hides an open
     * keyboard first. Touches inside the right tool layout return true. With the edit panel
     * visible, a touch outside it switches back to the tools panel and returns true, and a touch
     * inside returns true while the emoji grid is visible. All other cases return true only while
     * the pen or eraser is checked.
     */
    public boolean shouldInterceptTouch(float x, float y) {
        if (isKeyboardShowing()) {
            hideKeyboard(chatEditText);
        }
        if (!ViewHitUtil.isTouchInWindow(rightLayout, x, y)) {
            if (editLayout.getVisibility() == VISIBLE) {
                int left = editLayout.getLeft();
                int right = editLayout.getRight();
                int top = editLayout.getTop();
                int bottom = editLayout.getBottom();
                // Strict bounds, so a touch exactly on an edge counts as outside and closes the
                // panel.
                if (x > left && x < right && y > top && y < bottom) {
                    if (emojiGridView.getVisibility() == VISIBLE) {
                        return true;
                    }
                } else {
                    showToolsPanel();
                    return true;
                }
            }
            return (penCheckBox.isChecked() || eraseCheckBox.isChecked());
        }
        return true;
    }

    /**
     * The chat input panel and the tool column are shown one at a time; showToolsPanel and
     * hideChatPanel reverse this.
     */
    private void showChatPanel() {
        editLayout.setVisibility(VISIBLE);
        rightLayout.setVisibility(GONE);
    }

    private void showToolsPanel() {
        rightLayout.setVisibility(VISIBLE);
        editLayout.setVisibility(GONE);
        emojiButton.setImageResource(R.drawable.btn_expression);
        emojiGridView.setVisibility(GONE);
    }

    /**
     * Returns true only if the edit panel was visible and has now been closed, so a caller can
     * tell whether anything changed.
     */
    public boolean hideChatPanel() {
        boolean closed = false;
        if (editLayout.getVisibility() == VISIBLE) {
            editLayout.setVisibility(GONE);
            rightLayout.setVisibility(VISIBLE);
            if (isKeyboardShowing()) {
                hideKeyboard(chatEditText);
            }
            closed = true;
        }
        return closed;
    }

    public interface PenStateListener {
        void onPenToggled(boolean open);

        void onEraseToggled(boolean open);
    }

    /**
     * 笔状态监听
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Pen and eraser exclude each other: checking one unchecks the other, which re-enters
            // this listener with false, so the listener receives both events.
            switch (buttonView.getId()) {
                case R.id.tools_pen:
                    if (penStateListener != null) {
                        penStateListener.onPenToggled(isChecked);
                    }
                    if (isChecked) {
                        eraseCheckBox.setChecked(false);
                    }
                    break;
                case R.id.tools_erase:
                    if (penStateListener != null) {
                        penStateListener.onEraseToggled(isChecked);
                    }
                    if (isChecked) {
                        penCheckBox.setChecked(false);
                    }
                    break;
                case R.id.tools_hand:
                    // Only the checked state acts: the box stays checked and unclickable until the
                    // hand timer's handler resets it.
                    if (isChecked) {
                        handCheckBox.setClickable(false);
                        enableHandRaise();
                    }
                    break;
                case R.id.tools_chat:
                {
                    if (isChecked) {
                        chatListLayout.setVisibility(View.VISIBLE);
                        // Opening the list hides the badge; closing resets the count so the badge
                        // starts again from the next message.
                        unreadCount = 0;
                        msgNumView.setVisibility(View.GONE);
                    } else {
                        chatListLayout.setVisibility(View.GONE);
                        unreadCount = 0;
                    }
                }
                break;
            }
        }
    };

    public void setPenStateChange(PenStateListener penStateListener) {
        this.penStateListener = penStateListener;
    }

    /**
     * With a null uid neither the message nor the timer runs, so this class does not re-enable the
     * hand checkbox.
     */
    private void enableHandRaise() {
        UidMessage uidMessage = new UidMessage();
        String mUid = AppConfig.getInstance().getUid();
        if (mUid != null) {
            uidMessage.uid = Integer.parseInt(mUid);
            com.google.gson.JsonObject map = new com.google.gson.JsonObject();
            try {
                MessageRegistry.encode(uidMessage, map);
                // A failure while encoding or sending is caught, and the stage refresh and timer
                // below still run.
                ObbelixPellemexSdk.getInstance().sendCtrlMessage(0, 0, map.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            CourseSession.getInstance().refreshSelfOnStage();
            startHandTimer();
        }
    }

    private HandRaiseHandler handRaiseHandler;

    /**
     * 举手定时器
     */
    private void startHandTimer() {
        // Cancels any pending timer first, so repeated raises never leave two timers running.
        cancelHandTimer();
        handTimer = new Timer();
        handTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (handRaiseHandler != null) {
                    handRaiseHandler.sendEmptyMessage(1);
                }
            }
        };
        // One-shot after 5000 ms on the Timer thread; it posts to the handler, which runs on the
        // Looper of the thread that called setmActivity.
        handTimer.schedule(handTimerTask, 5000);
    }

    /**
     * 取消举手定时器
     */
    private void cancelHandTimer() {
        // Both the Timer and its task are cancelled and cleared, so a later start begins clean.
        if (handTimer != null) {
            handTimer.cancel();
            handTimer = null;
        }
        if (handTimerTask != null) {
            handTimerTask.cancel();
            handTimerTask = null;
        }
    }

    /**
     * @Title: setPenEraseVisible
     * @Description: 设置笔和橡皮的可见性
     * @param visible
     * @return: void
     */
    public void setPenEraseVisible(boolean visible) {
        // Unchecks before hiding, so the listener reports both tools as off.
        if (!visible) {
            penCheckBox.setChecked(false);
            eraseCheckBox.setChecked(false);
        }
        // INVISIBLE keeps the space the boxes take up in the layout.
        penCheckBox.setVisibility(visible ? VISIBLE : INVISIBLE);
        eraseCheckBox.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Handles message 1 from the hand timer by unchecking the hand box and making it clickable
     * again; the message is ignored once the activity is gone or finishing.
     */
    class HandRaiseHandler extends Handler {
        /**
         * 当我们在Activity 中需要更新相应的ui视图的时候， 做一个弱引用， Activity 销毁了，引用也会随之结束销毁
         */
        private WeakReference<Activity> activityRef;

        public HandRaiseHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity owner = activityRef.get();
            if (owner != null && !owner.isFinishing()) {
                switch (msg.what) {
                    case 1:
                        handCheckBox.setChecked(false);
                        handCheckBox.setClickable(true);
                        break;
                }
            }
        }
    };

    /**
     * Stops a pending hand timer and destroys the filter; a later send creates a new filter on
     * demand.
     */
    public void release() {
        cancelHandTimer();
        if (sensitiveChecker != null) {
            sensitiveChecker.destroy();
            sensitiveChecker = null;
        }
    }

    /**
     * 橡皮状态改变
     * @param erase
     */
    public void onEraseChanged(boolean erase) {

    }

    /**
     * Example: with the last send at 10000 ms, a send at 13000 ms gives 3000 < 5000 and fails
     * without updating; one at 15000 ms passes and is stored. The initial value 0 lets the first
     * send through.
     */
    private boolean checkSendInterval() {
        long current = System.currentTimeMillis();
        if (current - lastSendTime < timeSpace) {
            return false;
        }
        lastSendTime = current;
        return true;
    }

    /**
     * The flag is stored even when the text is not updated, so setAllForbidden(false) can later
     * restore the right hint.
     */
    public void setSendEnabled(boolean isSend) {
        sendEnabled = isSend;
        if (sendTipView == null || allForbidden) {
            return;
        }
        if (isSend) {
            sendTipView.setText(context.getString(R.string.str_send_msg));
        } else {
            sendTipView.setText(context.getString(R.string.str_forbidden_words));
        }
    }

    /**
     * The all-forbidden hint overrides the per-user one; clearing it falls back to the stored
     * sendEnabled value.
     */
    public void setAllForbidden(boolean allForbidden) {
        this.allForbidden = allForbidden;
        if (allForbidden) {
            sendTipView.setText(context.getString(R.string.str_all_forbidden_words));
        } else {
            if (sendEnabled) {
                sendTipView.setText(context.getString(R.string.str_send_msg));
            } else {
                sendTipView.setText(context.getString(R.string.str_forbidden_words));
            }
        }
    }

}
