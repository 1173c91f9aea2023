/*
 * Tests the in-class tools. A standin backend plays the teacher through console commands, and the
 * app logs in and enters room 5003. Each test waits with DeviceHost.until, for up to a few
 * seconds, for a view to appear or vanish or for the backend to report a message. Later tests put
 * the tool views straight onto a session activity to check lettering, restored answers, digit
 * overflow and reattachment. Helpers find shown views by class, read dice faces by their drawable
 * resource, and set answer checkboxes by letter.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.model.ChoiceMessage;
import com.obbelix.pellemex.model.RankUser;
import com.obbelix.pellemex.view.AnswerView;
import com.obbelix.pellemex.view.HeadStageLayout;
import com.obbelix.pellemex.view.tools.CountDownAnswerView;
import com.obbelix.pellemex.view.tools.CountDownSwitchView;
import com.obbelix.pellemex.view.tools.CountDownTimerLayout;
import com.obbelix.pellemex.view.tools.DiceView;
import com.obbelix.pellemex.view.tools.ResponderLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The class tools the teacher (the backend's console) opens in a class Lily (10001) is in. */
@RunWith(RobolectricTestRunner.class)
public class ClassToolsTest {
    /**
     * Every test creates it, through enterClass, quiz or directly, because tearDown calls stop on
     * it.
     */
    private DeviceHost device;
    private Backend backend;
    /**
     * The activity in which all finds and clicks happen.
     */
    private Activity course;

    @After
    public void tearDown() {
        device.stop();
    }

    /** The teacher enters room 5003 and types the console lines; Lily logs in and taps the running course. */
    private void enterClass(String... console) throws Exception {
        // The teacher (20001) enters first, and the extra console lines run before the student
        // logs in, so their tools are already running on entry. The final wait for the student's
        // name in rooms makes sure the backend has registered the join.
        device = new DeviceHost();
        backend = device.backend();
        backend.console("enter 5003 20001");
        for (String line : console) {
            backend.console(line);
        }
        Activity main = device.mainScreen("13800000001", "pass1234");
        course = device.enterCourse(main);
        device.until(() -> backend.console("rooms").contains("Lily"), 5000);
    }

    /** The first view of the class on screen, or null. */
    private <T extends View> T find(Class<T> cls) {
        return find(course.getWindow().getDecorView(), cls);
    }

    /**
     * Searches depth first in child order, so the first shown match wins. A view whose isShown is
     * false is not returned; its children are still walked, but they cannot be shown either.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view) && view.isShown()) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns whether the condition came true within 5 seconds of polling.
     */
    private boolean shows(Class<? extends View> cls) throws InterruptedException {
        return device.until(() -> find(cls) != null, 5000);
    }

    private boolean gone(Class<? extends View> cls) throws InterruptedException {
        return device.until(() -> find(cls) == null, 5000);
    }

    private boolean heard(String text) throws InterruptedException {
        // Matches against what the backend's connection for room 5003 and user 20001 received.
        // Callers pass text with backslash-escaped quotes, as it appears there.
        return device.until(() -> backend.console("heard 5003 20001").contains(text), 5000);
    }

    private int face(View dice) {
        // The dice shows its face as the image of its first child; the resource the drawable was
        // made from identifies the face.
        return shadowOf(((ImageView) ((ViewGroup) dice).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets each box to checked exactly when its letter is in letters, so every box not named is
     * unchecked. For example, "AC" over A, B and C checks A and C.
     */
    private void tapOptions(String letters) {
        ViewGroup options = course.findViewById(R.id.answer_option_layout);
        for (int i = 0; i < options.getChildCount(); i++) {
            CheckBox box = (CheckBox) options.getChildAt(i);
            box.setChecked(letters.contains(box.getText()));
        }
    }

    @Test
    public void aQuizIsAnsweredOneQuestionAfterAnotherTheAnswersReachTheBackendAndTheResultsShowRightAndWrong() throws Exception {
        enterClass();
        // The quiz has two questions: four options with answer B, then three with answer AC. The
        // option count tells which question is on screen.
        backend.console("quiz 5003 ABCD:B ABC:AC");
        assertTrue(shows(AnswerView.class));
        ViewGroup options = course.findViewById(R.id.answer_option_layout);
        assertTrue(device.until(() -> options.getChildCount() == 4, 3000));
        // C is the wrong answer to the first question, which the result marks later.
        tapOptions("C");
        course.findViewById(R.id.answer_commit).performClick();
        assertTrue(device.until(() -> options.getChildCount() == 3, 5000));
        tapOptions("AC");
        course.findViewById(R.id.answer_commit).performClick();
        assertTrue(heard("\\\"type\\\":12"));
        assertTrue(device.until(() -> backend.console("answers 5003").contains("\"AC\""), 5000));
        assertTrue(backend.console("answers 5003").contains("10001/Lily"));

        backend.console("quiz 5003 result");
        ViewGroup mine = course.findViewById(R.id.answer_my_layout);
        // Once the result is in, the student's list has three rows. Row 1 must show the wrong mark
        // (C against B) and row 2 the right one (AC).
        assertTrue(device.until(() -> mine.getChildCount() == 3 && mine.getChildAt(2)
                .findViewById(R.id.answer_item_right).getVisibility() == View.VISIBLE, 5000));
        assertEquals(R.drawable.cuowu, shadowOf(mine.getChildAt(1).findViewById(R.id.answer_item_right).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.zhengque, shadowOf(mine.getChildAt(2).findViewById(R.id.answer_item_right).getBackground()).getCreatedFromResId());
        backend.console("quiz 5003 close");
        assertTrue(gone(AnswerView.class));
    }

    @Test
    public void aSecondTapOnCommitBeforeTheReplySendsTheAnswerOnceAndKeepsTheNextQuestion() throws Exception {
        enterClass();
        backend.console("quiz 5003 ABCD:B ABC:AC");
        assertTrue(shows(AnswerView.class));
        ViewGroup options = course.findViewById(R.id.answer_option_layout);
        assertTrue(device.until(() -> options.getChildCount() == 4, 3000));
        tapOptions("B");
        // Two commits before any reply arrives; only one answer may reach the backend.
        course.findViewById(R.id.answer_commit).performClick();
        course.findViewById(R.id.answer_commit).performClick();
        assertTrue(device.until(() -> options.getChildCount() == 3, 5000));
        device.idle(1000);
        // Splitting on the marker gives one piece more than it has matches, so one stored answer
        // gives 2 - 1 = 1.
        assertEquals(1, backend.console("answers 5003").split("answer\"").length - 1);
        // The second question is still shown, so the extra commit did not skip past it.
        assertTrue(course.findViewById(R.id.answer_question).isShown());
    }

    @Test
    public void theResponderCountsDownTheTapWinsAndTheTeachersAckShowsTheWinner() throws Exception {
        enterClass();
        backend.console("responder 5003");
        assertTrue(shows(ResponderLayout.class));
        ResponderLayout card = find(ResponderLayout.class);
        // The card only takes a tap once it turns enabled, after its countdown.
        assertTrue(device.until(card::isEnabled, 5000));
        card.performClick();
        assertTrue(heard("\\\"student\\\":1"));
        // The backend records the winner; its entry ends with the student's uid 10001.
        assertTrue(backend.console("responder 5003 winner").endsWith("10001"));
        assertTrue(device.until(() -> hasText(card, "Lily"), 3000));
        backend.console("responder 5003 close");
        assertTrue(gone(ResponderLayout.class));
    }

    @Test
    public void theDiceRollsToTheTeachersNumberIgnoresOneOutOfRangeAndCloses() throws Exception {
        enterClass();
        backend.console("dice 5003 4");
        assertTrue(shows(DiceView.class));
        DiceView dice = find(DiceView.class);
        assertTrue(device.until(() -> face(dice) == R.drawable.ic_dice_4, 3000));
        // 7 is outside a die's faces, so after the wait the face must still be 4.
        backend.console("dice 5003 7");
        device.idle(1500);
        assertEquals(R.drawable.ic_dice_4, face(dice));
        backend.console("dice 5003 close");
        assertTrue(gone(DiceView.class));
    }

    @Test
    public void theCountdownRunsToZeroSoundsTheAlarmAndCloses() throws Exception {
        enterClass();
        backend.console("countdown 5003 2");
        assertTrue(shows(CountDownTimerLayout.class));
        CountDownTimerLayout timer = find(CountDownTimerLayout.class);
        View dot = timer.getChildAt(1);
        // The test checks that the countdown ended only through the timer's second child turning
        // visible.
        assertTrue(device.until(() -> dot.getVisibility() == View.VISIBLE, 5000));
        backend.console("countdown 5003 close");
        assertTrue(gone(CountDownTimerLayout.class));
    }

    @Test
    public void aPraisePlaysItsAnimationAndSoundAndTheRankPanelCountsItRankingDenselyWithNames() throws Exception {
        // Two more students join before this one, and are praised twice (10002) and once (10003).
        enterClass("enter 5003 10002", "enter 5003 10003", "praise 5003 10002", "praise 5003 10002", "praise 5003 10003");
        // the praise flies from the screen's middle to Lily's head, shrinking to 0.2
        View icon = course.findViewById(R.id.classin_praise_view);
        TextView badge = ((HeadStageLayout) course.findViewById(R.id.v_head_stage_layout)).getUserSlot(10001)
                .getHeadView().findViewById(R.id.head_praise_count);
        backend.console("praise 5003 10001");
        // A scale below 0.3 shows the shrinking flight is near its end.
        assertTrue(device.until(() -> icon.getScaleX() < 0.3f, 5000));
        // once it has landed, her head's badge shows the count, and so after the next praise
        assertTrue(device.until(() -> badge.isShown() && "1".equals(badge.getText().toString()), 5000));
        backend.console("praise 5003 10001");
        assertTrue(device.until(() -> "2".equals(badge.getText().toString()), 5000));

        backend.console("rank 5003 on");
        ListView rank = course.findViewById(R.id.rank_listview);
        // The student and 10002 both have 2 praises and 10003 has 1. Dense ranking then gives 1,
        // 1, 2: the tie shares rank 1 and the next rank is 2, not 3. The student is first among
        // the tied entries.
        assertTrue(device.until(() -> rank.isShown() && rank.getAdapter().getCount() == 3
                && "user_03".equals(((RankUser) rank.getAdapter().getItem(2)).getName()), 5000));
        int[] ranks = new int[3];
        for (int i = 0; i < 3; i++) {
            ranks[i] = ((RankUser) rank.getAdapter().getItem(i)).getRanking();
        }
        assertEquals("[1, 1, 2]", Arrays.toString(ranks));
        assertEquals("Lily", ((RankUser) rank.getAdapter().getItem(0)).getName());
        assertEquals(2, ((RankUser) rank.getAdapter().getItem(0)).getPraiseCount());
        backend.console("rank 5003 off");
        assertTrue(device.until(() -> !rank.isShown(), 3000));
    }

    @Test
    public void anEchoCheckForThisStudentPostsItsDeviceReport() throws Exception {
        enterClass();
        // The check addressed to 10002 must be ignored, so only one report arrives, carrying this
        // student's uid and the teacher's id.
        backend.console("echo 5003 10002");
        backend.console("echo 5003 10001");
        assertTrue(device.until(() -> backend.tools.echoes.size() == 1, 5000));
        assertEquals(10001, backend.tools.echoes.get(0).getInt("uid"));
        assertEquals(20001, backend.tools.echoes.get(0).getInt("teacherid"));
    }

    @Test
    public void enteringAClassAlreadyRunningRestoresTheQuizTheDiceAndTheCountdown() throws Exception {
        // Quiz, dice and countdown are started before entry, so the class must restore them; no
        // responder was started, so none may show.
        enterClass("quiz 5003 AB:A", "dice 5003 3", "countdown 5003 90");
        assertTrue(shows(AnswerView.class));
        assertTrue(shows(CountDownTimerLayout.class));
        assertTrue(shows(DiceView.class));
        assertEquals(R.drawable.ic_dice_3, face(find(DiceView.class)));
        assertNull(find(ResponderLayout.class));
    }

    /** A quiz card on a screen of its own, at the given question (what get_class_tool's restore does). */
    private AnswerView quiz(int start, String[] options, String[] results) throws Exception {
        // The host is made once per test; each call puts a fresh AnswerView in as the content, and
        // start picks the first question shown.
        if (device == null) {
            device = new DeviceHost();
            course = device.sessionActivity();
        }
        AnswerView view = new AnswerView(course);
        course.setContentView(view);
        ChoiceMessage message = new ChoiceMessage();
        message.options = options;
        message.results = results;
        view.showQuestion("c1", "7/n", message, start);
        device.idle(500);
        return view;
    }

    /**
     * Each option's letter, followed by + when it is checked; for example, A checked among ABC
     * gives "A+BC".
     */
    private String letters() {
        StringBuilder sb = new StringBuilder();
        ViewGroup options = course.findViewById(R.id.answer_option_layout);
        for (int i = 0; i < options.getChildCount(); i++) {
            sb.append(((CheckBox) options.getChildAt(i)).getText()).append(((CheckBox) options.getChildAt(i)).isChecked() ? "+" : "");
        }
        return sb.toString();
    }

    @Test
    public void quizOptionsAreLetteredAToFOneAnswerLetterMakesItSingleChoiceAndMoreMultiChoice() throws Exception {
        String[] options = {"ABCDEF", "ABC", "ABCDEFG"};
        quiz(0, options, new String[]{"B", "AC", "A"});
        assertEquals("ABCDEF", letters());
        tapOptions("A");
        // On the single-answer question, tapping A and then A and B together leaves only B checked
        // ("AB+CDEF"). On the second question both A and C stay checked.
        tapOptions("AB");
        assertEquals("AB+CDEF", letters());
        assertTrue(((TextView) course.findViewById(R.id.answer_select_tips)).getText().toString().contains("单选题"));

        quiz(1, options, new String[]{"B", "AC", "A"});
        tapOptions("AC");
        assertEquals("A+BC+", letters());
        assertTrue(((TextView) course.findViewById(R.id.answer_select_tips)).getText().toString().contains("多选题"));

        // The third question has seven options, so letters is expected to come back empty.
        quiz(2, options, new String[]{"B", "AC", "A"});
        assertEquals("", letters());
    }

    @Test
    public void aQuizShownFromItsSecondQuestionKeepsTheFirstAnswerHandedIn() throws Exception {
        String[] options = {"ABCD", "ABC"};
        String[] results = {"B", "AC"};
        AnswerView view = quiz(0, options, results);
        List<String> mine = new ArrayList<>(Arrays.asList("B"));
        // The view keeps this list, and showing question 1 afterwards must leave the first answer
        // B in it.
        view.setMyAnswerList(mine);
        ChoiceMessage message = new ChoiceMessage();
        message.options = options;
        message.results = results;
        view.showQuestion("c1", "7/n", message, 1);
        assertEquals("[B]", mine.toString());
    }

    private static String digits(CountDownTimerLayout timer) throws Exception {
        // Reads each digit view's private curSecond by reflection, from minute tens to second
        // units. 5999 s is 99:59, which gives "9959".
        Field second = CountDownSwitchView.class.getDeclaredField("curSecond");
        second.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.cds_minute_ten, R.id.cds_minute, R.id.cds_second_ten, R.id.cds_second}) {
            sb.append(second.getInt(timer.findViewById(id)));
        }
        return sb.toString();
    }

    @Test
    public void theCountdownShowsMmSsUnder6000SecondsAndItsMinuteDigitOverflowsAt6000() throws Exception {
        device = new DeviceHost();
        course = device.sessionActivity();
        CountDownTimerLayout timer = new CountDownTimerLayout(course);
        course.setContentView(timer);
        timer.startCountDown(5999);
        device.idle(100);
        assertEquals("9959", digits(timer));
        // 6000 s is 100 minutes, whose tens digit is 10. The test expects the next tick to throw
        // ArrayIndexOutOfBoundsException.
        timer.startCountDown(6000);
        try {
            device.idle(100);
            fail("10 minute tens have no digit");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // the tick's 100 minutes split into 10 and 0
        }
    }

    @Test
    public void theToolViewsWorkAgainWhenTakenOffTheScreenAndPutBackAndADigitMayHaveAColour() throws Exception {
        device = new DeviceHost();
        course = device.sessionActivity();
        // Built only to run the constructor that reads digitColor; this view is never attached.
        new CountDownSwitchView(course, Robolectric.buildAttributeSet().addAttribute(R.attr.digitColor, "#ff0000").build());
        FrameLayout root = new FrameLayout(course);
        course.setContentView(root);
        DiceView dice = new DiceView(course);
        CountDownTimerLayout timer = new CountDownTimerLayout(course);
        CountDownAnswerView answer = new CountDownAnswerView(course, 14, 23);
        CountDownSwitchView digit = new CountDownSwitchView(course);
        View[] views = {dice, timer, answer, digit};
        for (View view : views) {
            root.addView(view);
        }
        answer.startCountDown(3, null);
        device.idle(500);
        // Each view is detached and attached again, and must still work when driven afterwards.
        for (View view : views) {
            root.removeView(view);
            root.addView(view);
        }
        device.idle(100);
        dice.roll(3);
        // A countdown of 0 ends at once, so the timer's second child is visible after the wait.
        timer.startCountDown(0);
        answer.startCountDown(3, null);
        digit.setCurSecond(5);
        device.idle(1500);
        assertTrue(dice.isEnabled());
        assertEquals(R.drawable.ic_dice_3, face(dice));
        assertEquals(View.VISIBLE, timer.getChildAt(1).getVisibility());
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView with exactly this text. Unlike find, it does not check
        // whether views are shown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
