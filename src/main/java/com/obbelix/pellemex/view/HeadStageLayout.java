/*
 * Lays out participants' heads: a row of small heads across a strip at the top, and large heads
 * placed on the 16:9 whiteboard below it. Sizes come from the real screen size at construction,
 * and the teacher's slot is created then too; other users are added or removed by stage messages.
 * Each user has a background image and a HeadView, kept in uidOrder order. layoutChildren puts
 * them in the strip, except heads with an entry in positions, which placeHeadView enlarges and
 * moves onto the board. onPositionData replaces the board placements from a point list, and
 * restoreHeadSize returns a head to its strip slot.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.ReliableMessage;
import com.obbelix.pellemex.model.BaseMessage;
import com.obbelix.pellemex.model.MessageRegistry;
import com.obbelix.pellemex.model.PointArrayMessage;
import com.obbelix.pellemex.pen.CoordinateConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HeadStageLayout extends FrameLayout {

    /**
     * Read from CourseSession at construction and on reset; a slot exists for it only when it is
     * positive.
     */
    private Integer teacherUid;
    private int whiteboardWidth;
    private int whiteboardHeight;
    private int stageWidth;
    private int borderWidth;

    private final String tag = "HeadStageLayout";

    private int headHeight;
    private int headWidth;
    private int bigHeadWidth;
    private int bigHeadHeight;
    /**
     * Left edge of strip slot 0, recomputed by computeStartX whenever a user is added or removed.
     */
    private float startX;
    /**
     * Height of the head strip, which is also the whiteboard's top edge in this layout; onDraw
     * fills the strip to this height.
     */
    private int topOffset;
    /**
     * Horizontal inset of the centred whiteboard inside the stage width, added to every board x
     * coordinate.
     */
    private int stageLeft;

    /**
     * Strip order of users; a uid's index here is its slot in the strip.
     */
    private ArrayList<Integer> uidOrder = new ArrayList<>();
    private SparseArray<UserSlot> userSlots = new SparseArray<>();
    private SparseArray<ImageView> backgrounds = new SparseArray<>();
    /**
     * Board position in view pixels, relative to the whiteboard's top-left, of each head currently
     * placed on the board; a head without an entry belongs in the strip.
     */
    private SparseArray<Point> positions = new SparseArray<>();
    private Paint bgPaint;
    private Context context;

    private void initPaint() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.mine_text));
        // The stage is sized here, before any user is added, because all head sizes derive from
        // the real screen size.
        Point screenPoint = CourseSession.getInstance().getRealScreenSize();
        layoutStage(screenPoint.x, screenPoint.y);
    }

    //根据屏幕实际分辨率，以单个头像为单位，计算背景图的头像区域的宽度和头像高度
    private void layoutStage(int screenWidth, int screenHeight) {
        // Example: a 1920x1080 screen gives 240 and 180; 240 >= 180*4/3, so topOffset is 180. A
        // 1440x1080 screen gives 180, under 240, so topOffset becomes 180*3/4 = 135, keeping a 4:3
        // head that fits eight across.
        int headPerWidth = screenWidth / 8;
        int headPerHeight = screenHeight / 6;
        if (headPerWidth >= (headPerHeight * 4) / 3) {
            topOffset = headPerHeight;
        } else {
            topOffset = (headPerWidth * 3) / 4;
        }

        // With topOffset 180 and a 2 px border, headHeight is 178, headWidth 178*4/3-1 = 236, and
        // stageWidth 180*8*4/3 = 1920.
        headHeight = topOffset - borderWidth;
        headWidth = headHeight * 4 / 3 - 1;
        stageWidth = topOffset * 8 * 4 / 3;

        int calcWhiteBoardWidth = stageWidth;
        int calcWhiteBoardHeight = screenHeight - topOffset;

        // The area below the strip is trimmed to 16:9 on its too-long side: 1920x900 is wider than
        // 16:9, so the width becomes 900*16/9 = 1600. Sizes whose integer checks already match are
        // left as they are.
        if (calcWhiteBoardWidth * 100 / 16 != calcWhiteBoardHeight * 100 / 9) {
            if ((calcWhiteBoardWidth * 1.0f / calcWhiteBoardHeight) > (16 * 1.0 / 9)) {
                calcWhiteBoardWidth = calcWhiteBoardHeight * 16 / 9;
            } else {
                calcWhiteBoardHeight = calcWhiteBoardWidth * 9 / 16;
            }
        }

        setWhiteboardSize(calcWhiteBoardWidth, calcWhiteBoardHeight);
    }

    //根据白板实际大小和白板的大小和白板上头像的相对位置，计算头像在屏幕上的绝对位置
    public void setWhiteboardSize(int childWidth, int childHeight) {
        this.whiteboardWidth = childWidth;
        this.whiteboardHeight = childHeight;
        stageLeft = (stageWidth - childWidth) / 2;
        bigHeadHeight = (childHeight * 240 / 836);
        bigHeadWidth = 4 * bigHeadHeight / 3;

        if (positions.size() > 0) {
            applyPositions();
        }
    }

    /**
     * Only margins and sizes change here, so the requestLayout at the end is what makes them take
     * effect; uids without a slot are skipped.
     */
    private void applyPositions() {
        for (int i = 0; i < positions.size(); i++) {
            int uid = positions.keyAt(i);
            UserSlot slot = userSlots.get(uid);
            if (slot == null) continue;
            Point point = positions.valueAt(i);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) slot.getHeadView().getLayoutParams();
            params.width = bigHeadWidth;
            params.height = bigHeadHeight;
            params.topMargin = topOffset + point.y;
            params.leftMargin = stageLeft + point.x;
        }
        requestLayout();
    }

    public HeadStageLayout(Context context) {
        this(context, null);
    }

    public HeadStageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeadStageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderWidth = getResources().getDimensionPixelSize(R.dimen.dp_1);

        // FrameLayout skips onDraw by default; this enables the strip background.
        setWillNotDraw(false);
        this.context = context;
        // initPaint sizes the stage before initStage adds the teacher, since createHeadParams uses
        // headWidth, headHeight and startX.
        initPaint();
        initStage();
    }

    private void initStage() {
        putTeacherOnStage();
    }

    private void putTeacherOnStage() {
        teacherUid = CourseSession.getInstance().getTeacherId();
        if (teacherUid > 0) {
            addUser(teacherUid, null);
        }
    }

    /**
     * A non-positive uid is accepted only together with a message. An existing uid is moved to the
     * end of uidOrder.
     */
    private void addUser(int uid, ReliableMessage message) {
        if (uid <= 0 && message == null) {
            return;
        }

        //添加新用户之前，重新计算children的位置
        relayoutAfterAdd();

        ImageView background = new ImageView(context);
        background.setImageResource(R.drawable.course_head_bg);
        LayoutParams backgroundParam = createHeadParams();
        addView(background, backgroundParam);

        HeadView headView = new HeadView(getContext());
        LayoutParams headParam = createHeadParams();
        addView(headView, headParam);

        // The teacher's head starts in the leave state until setTeacher or a status or exit
        // message clears it.
        if (uid == teacherUid) {
            headView.showLeaveState(true);
        }

        backgrounds.put(uid, background);
        userSlots.put(uid, new UserSlot(message, headView));
        uidOrder.remove((Integer) uid);
        uidOrder.add(uid);
    }

    /**
     * Removes both views and every map entry for the uid, then re-centres the remaining heads;
     * unknown uids are ignored.
     */
    private void removeUser(ReliableMessage message) {
        int uid = message.uid;
        UserSlot slot = userSlots.get(uid);
        if (slot == null) return;

        removeView(backgrounds.get(uid));
        removeView(slot.getHeadView());
        uidOrder.remove((Integer) uid);
        backgrounds.remove(uid);
        userSlots.remove(uid);

        positions.remove(uid);
        relayoutAfterRemove();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Fills only the strip area; heads and backgrounds are children drawn over it.
        canvas.drawRect(0, 0, stageWidth, topOffset, bgPaint);
    }

    private void relayoutAfterRemove() {
        //重新计算每个孩子节点的起始位置和idx
        computeStartX(false);
        layoutChildren();
    }

    private void relayoutAfterAdd() {
        //重新计算每个孩子节点的起始位置和idx
        computeStartX(true);
        layoutChildren();
    }

    /**
     * Centres the row with 1 px gaps. With stageWidth 1920, headWidth 236 and two heads, startX =
     * 960 - 236 - 0.5 = 723.5, so the heads sit at 723 and 960. With three heads, startX = 960 -
     * 354 - 0.5 = 605.5.
     */
    private void computeStartX(boolean hasNewChild) {
        int newCount = uidOrder.size();
        if (hasNewChild) {
            newCount = newCount + 1;
        }

        if (newCount == 1) { //1
            startX = ((stageWidth * 1.0f) / 2) - ((headWidth * 1.0f) / 2);
        } else if (newCount % 2 == 0) { //2,4,6
            startX = ((stageWidth * 1.0f) / 2) - ((headWidth * newCount * 1.0f) / 2) - (((newCount - 1) * 1.0f) / 2);
        } else { //3,5,7
            startX = ((stageWidth * 1.0f) / 2) - ((headWidth * newCount * 1.0f) / 2) - (((newCount - 2) * 1.0f) / 2);
        }
    }

    /**
     * Backgrounds always go to their strip slot; a head with a board position is skipped so its
     * board size and place stay.
     */
    private void layoutChildren() {
        for (int i = 0; i < uidOrder.size(); i++) {
            Integer uid = uidOrder.get(i);
            ImageView imageView = backgrounds.get(uid);
            if (imageView != null) {
                layoutHeadView(i, imageView);
            }

            UserSlot slot = userSlots.get(uid);
            Point p = positions.get(uid);
            if (p == null && slot != null && slot.getHeadView() != null) {
                layoutHeadView(i, slot.getHeadView());
            }
        }
    }

    private void layoutHeadView(int index, View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        params.width = headWidth;
        params.height = headHeight;
        // Slot index i sits at startX + i*(headWidth + 1), truncated to int.
        params.leftMargin = (int) (startX + headWidth * index + index);
        params.topMargin = 0;
    }


    /**
     * A head counts as on the board when its height equals bigHeadHeight; only then is it moved
     * back to its strip slot and its position dropped. Relies on every uid in uidOrder having a
     * slot, which addUser and removeUser keep in step.
     */
    private void restoreHeadSize(Integer uid) {
        int index = uidOrder.indexOf(uid);
        if (index == -1) return;
        HeadView headView = userSlots.get(uid).getHeadView();
        LayoutParams headParam = (LayoutParams) headView.getLayoutParams();
        if (headParam.height == bigHeadHeight) { //头像在白板上，则重置头像位置和大小
            layoutHeadView(index, headView);
            positions.remove(uid);
        }
    }

    private LayoutParams createHeadParams() {
        LayoutParams headParam = new LayoutParams(headWidth, headHeight);
        headParam.topMargin = 0;
        // The new view is placed at the next free index, which depends on addUser having called
        // relayoutAfterAdd first.
        headParam.leftMargin = (int) (startX + headWidth * uidOrder.size() + uidOrder.size());
        return headParam;
    }

    /**
     * An already-staged user with a message only gets a state refresh. For the teacher, the
     * message is attached to the existing slot; for anyone else, a new slot is added. Then the
     * state is shown and a head already on the board is re-placed.
     */
    public void putOnStage(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        //更新用户当前状态
        if (userSlot != null && userSlot.getMessage() != null) {
            //表明用户已经在台上
            userSlot.getHeadView().setVideoVisibility(View.VISIBLE);
            userSlot.getHeadView().updateState(message);
            userSlot.setMessage(message);
            return;
        }


        // A role of 9 marks the teacher. The teacher's slot already exists from construction,
        // so only its message is attached.
        if (message.role == 9) { //收到老师的上台消息
            if (userSlot != null) {
                userSlot.setMessage(message);
            }
        } else {
            addUser(message.uid, message); //收到其他用户上台消息
        }

        // Re-read because addUser may have just created the slot; a teacher message with no
        // teacher slot ends here with an error log.
        userSlot = userSlots.get(message.uid);
        if (userSlot == null) {
            Logger.error(tag, "putOnStage, but user info is null");
            return;
        }

        if (userSlot.getHeadView() != null) {
            userSlot.getHeadView().updateState(message);
        }


        // Uses the stored board point, so a user keeps their place on the board across stage
        // messages.
        Point point = positions.get(message.uid);
        if (point != null) { //在白板上，更新位置
            placeHeadView(message.uid, point.x, point.y);
            requestLayout();
        }
    }

    /**
     * For the teacher the slot stays and only its message is cleared, so a later putOnStage treats
     * the teacher as not on stage; other users lose their slot entirely.
     */
    public void onLeaveStage(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        if (message.role == 9) {
            if (userSlot != null) {
                userSlot.setMessage(null);
            }
            getTeacherView().showLeaveState(true);
        } else {
            removeUser(message);
        }
    }

    /**
     * Same as onLeaveStage, except the teacher's head is shown without the leave state.
     */
    public void onStageExit(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        if (message.role == 9) {
            if (userSlot != null) {
                userSlot.setMessage(null);
            }
            getTeacherView().showLeaveState(false);
        } else {
            removeUser(message);
        }
    }

    /**
     * A user without a stage message is first put on stage and reported to CourseSession. The slot
     * is then re-read, since putOnStage may have created it.
     */
    public void refreshUser(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        if (userSlot == null || userSlot.getMessage() == null) {
            //如果没数据，就添加用户到大家庭
            putOnStage(message);
            CourseSession.getInstance().onUserStateChanged(message); //保存用户的状态
            userSlot = userSlots.get(message.uid);
        }

        if (userSlot != null) {
            // The slot keeps the newest state, which placeHeadView applies to a head on the board.
            userSlot.setMessage(message);
            Point point = positions.get(message.uid);
            if (point == null) {
                userSlot.getHeadView().updateState(message);
            } else {
                placeHeadView(message.uid, point.x, point.y);
                requestLayout();
            }
        }
    }

    /**
     * For the teacher, a head with a stored board position is left in place; for others,
     * restoreHeadSize acts only if the head is at board size.
     */
    public void resetUserPosition(ReliableMessage message) {
        if (message.role == 9) {
            Point p = positions.get(message.uid);
            if (p == null) {
                restoreHeadSize(message.uid);
                requestLayout();
            }
            return;
        }

        restoreHeadSize(message.uid);
        requestLayout();
    }

    //按收到的位置摆放头像，不在本次数据中的头像恢复原位
    public void onPositionData(int encodeType, byte[] data) {
        // encodeType 1 carries a message string; a message of type 9 holds the full set of board
        // points. encodeType 2 clears the board, and other types are ignored. Exceptions while
        // handling type 1 are caught and printed.
        if (encodeType == 1) {
            String str = new String(data);
            try {
                BaseMessage baseMessage = MessageRegistry.decodeString(str);
                if (baseMessage.getType() == 9) {
                    PointArrayMessage message = baseMessage.cast(PointArrayMessage.class);
                    if (message == null || message.data == null) return;

                    HashMap<Integer, Point> newPoints = new HashMap<>();
                    for (int i = 0; i < message.data.length; i++) {
                        int uid = message.data[i].uid;
                        // Coordinates are converted against the current whiteboard size, so the
                        // board size must be set before points arrive.
                        int x = CoordinateConverter.toViewX(whiteboardWidth, message.data[i].x);
                        int y = CoordinateConverter.toViewY(whiteboardHeight, message.data[i].y);
                        newPoints.put(uid, new Point(x, y));
                    }

                    //放置新的头像
                    for (Map.Entry<Integer, Point> entry : newPoints.entrySet()) {
                        Integer uid = entry.getKey();
                        Point point = positions.get(uid);
                        // Unchanged points are skipped, so a repeated message does not bring those
                        // heads to the front again.
                        if (point != null && point.x == entry.getValue().x && point.y == entry.getValue().y) {
                            continue;
                        }

                        placeHeadView(uid, entry.getValue().x, entry.getValue().y);
                        positions.put(uid, entry.getValue());
                    }

                    //重置不需要摆放的头像
                    for (int i = positions.size() - 1; i >= 0; i--) {
                        Integer uid = positions.keyAt(i);
                        Point pos = newPoints.get(uid);
                        if (pos == null) { //表明这个头像在上一次摆放的过程中存在，在这次摆放中不存在
                            positions.remove(uid);
                            restoreHeadSize(uid);
                        }
                    }
                    requestLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (encodeType == 2) {
            // Walks backwards for the same reason, since restoreHeadSize may remove entries.
            // clear() then drops any whose head was not at board size.
            for (int i = positions.size() - 1; i >= 0; i--) {
                restoreHeadSize(positions.keyAt(i));
            }

            positions.clear();
            requestLayout();
        }
    }

    /**
     * Brings the head above the other children, reapplies its stored state and switches it to the
     * big size. Margins are set relative to the board: with stageLeft 160, topOffset 180 and point
     * (100, 50), the head goes to left 260, top 230. Neither positions nor layout are updated
     * here; callers handle both.
     */
    private void placeHeadView(Integer uid, int x, int y) {
        UserSlot slot = userSlots.get(uid);
        if (slot != null) {
            HeadView headView = slot.getHeadView();
            bringChildToFront(headView);
            if (slot.getMessage() != null) {
                onStatusChanged(slot.getMessage());
            }

            LayoutParams headParam = (LayoutParams) headView.getLayoutParams();
            int oldLeft = headParam.leftMargin;
            int oldTop = headParam.topMargin;

            int newLeft = stageLeft + x;
            int newTop = topOffset + y;

            int oldHeight = headParam.height;
            int oldWidth = headParam.width;

            if (oldHeight != bigHeadHeight) {
                headParam.height = bigHeadHeight;
                headParam.width = bigHeadWidth;
            }


            if (oldLeft != newLeft || oldTop != newTop) { //参数发生了变化
                headParam.topMargin = newTop;
                headParam.leftMargin = newLeft;
            }
        }
    }

    private HeadView getTeacherView() {
        // teacherUid is set during construction, but a slot is only added when it is positive;
        // without one the state goes to a head that is not on the strip.
        UserSlot slot = userSlots.get(teacherUid);
        return slot != null ? slot.getHeadView() : new HeadView(getContext());
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public int getBigHeadHeight() {
        return bigHeadHeight;
    }

    public int getBigHeadWidth() {
        return bigHeadWidth;
    }

    public UserSlot getUserSlot(Integer uid) {
        return userSlots.get(uid);
    }

    /**
     * Without a stage message, only a teacher event has an effect, clearing the leave state.
     */
    public void onStatusChanged(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        if (userSlot != null && userSlot.getMessage() != null) {
            userSlot.getHeadView().updateState(message);
        } else if (message.role == 9) {
            getTeacherView().showLeaveState(false);
        }
    }

    public void onTeacherStopped(ReliableMessage message) {
        getTeacherView().showLeaveState(false);
    }

    /**
     * The teacher has entered the room: the slot created at construction is shown as present and
     * shows the teacher's name. Its message stays null until the teacher is put on stage.
     */
    public void setTeacher(ReliableMessage message) {
        UserSlot userSlot = userSlots.get(message.uid);
        if (userSlot != null) {
            userSlot.getHeadView().bindUser(message);
            userSlot.getHeadView().showLeaveState(false);
        }
    }

    public void setPraiseCount(int uid, int praiseCount) {
        UserSlot userSlot = getUserSlot(uid);
        if (userSlot != null) {
            HeadView headView = userSlot.getHeadView();
            if (headView != null) {
                headView.setPraiseCount(praiseCount);
            }
        }
    }

    public void showPraiseAnimation(int uid) {
        UserSlot userSlot = getUserSlot(uid);
        if (userSlot != null) {
            HeadView currentHead = userSlot.getHeadView();
            if (currentHead != null) {
                Point ip = currentHead.getPraiseIconPoint();
                // The session receives whether the head is on the board, together with the icon
                // point reported by the head view.
                CourseSession.getInstance().onPraiseReceived(uid, hasPosition(uid), ip.x, ip.y);
            }
        }
    }

    public Point getPraiseIconPoint(int uid) {
        UserSlot userSlot = getUserSlot(uid);
        if (userSlot != null) {
            HeadView currentHead = userSlot.getHeadView();
            if (currentHead != null) {
                return currentHead.getPraiseIconPoint();
            }
        }

        return null;
    }

    public void showHandUp(int uid) {
        UserSlot userSlot = getUserSlot(uid);
        if (userSlot != null) {
            HeadView currentHead = userSlot.getHeadView();
            if (currentHead != null) {
                currentHead.showHandUp();
            }
        }
    }

    public void setAudioLevel(int uid, int level) {
        UserSlot userSlot = getUserSlot(uid);
        if (userSlot != null) {
            // Calls straight through to the slot's head view, with no null check as in the praise
            // methods.
            userSlot.getHeadView().getAudioLevelView().setLevel(level);
        }
    }

    /**
     * Clears all tracking and child views, then recreates the teacher slot from the current
     * CourseSession teacher id.
     */
    public void reset() {
        backgrounds.clear();
        userSlots.clear();
        uidOrder.clear();
        positions.clear();
        removeAllViews();

        initStage();
    }

    public int getWhiteboardHeight() {
        return whiteboardHeight;
    }

    private boolean hasPosition(int uid) {
        Point point = positions.get(uid);
        return point != null;
    }

    public void refreshHeadView(int uid) {
        UserSlot userSlot = userSlots.get(uid);
        if (userSlot != null && userSlot.getHeadView() != null) {
            userSlot.getHeadView().refresh();
        }
    }
}
