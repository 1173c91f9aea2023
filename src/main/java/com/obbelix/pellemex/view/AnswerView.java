/*
 * Shows a multiple-choice quiz one question at a time, submits each answer to a server, and then
 * lists the user's answers next to the correct ones. showQuestion either starts the question flow
 * or goes straight to the result list. In the question flow, loadOptions builds QuestionInfo
 * entries and showCurrentItem plays a slide-in that rebuilds the option boxes. Checking a box
 * enables commit; submitAnswer sends the joined labels off the main thread and, on success,
 * appends to myAnswers and advances currentIndex until showResult takes over. currentIndex,
 * answerItems, myAnswers and checkBoxes are the state these steps share.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.ChoiceMessage;
import com.obbelix.pellemex.model.MessageRegistry;
import com.obbelix.pellemex.model.QuestionInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.util.ViewHitUtil;
import com.obbelix.pellemex.view.tools.TouchDragHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerView extends LinearLayout {

	private LinearLayout questionLayout;
	private LinearLayout resultLayout;
	private LinearLayout myAnswerLayout;
	private LinearLayout trueAnswerLayout;
	private FrameLayout optionLayout;
	private TextView selectTipsView;
	private TextView commitButton;
	private Context context;
	private TextView numberView;
	/**
	 * Labels for the option boxes; their count caps a question at six options.
	 */
	private final String[] optionLabels = new String[] {"A", "B", "C", "D", "E", "F"};
	/**
	 * Sizes in dp scaled by the screen density and cut to whole pixels, e.g. at density 2
	 * optionSize is 46 px and optionGap is 42 px.
	 */
	private final int itemMarginSmall = (int) (AppConfig.getInstance().getDensity() * 2f);
	private final int itemHeight = (int) (AppConfig.getInstance().getDensity() * 13f);
	private final int optionSize = (int) (AppConfig.getInstance().getDensity() * 23f);
	private final int optionGap = (int) (AppConfig.getInstance().getDensity() * 21f);
	private final int optionVerticalGap = (int) (AppConfig.getInstance().getDensity() * 11f);
	private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private boolean multipleChoice = false;
	private List<String> myAnswers = new ArrayList<String>();
	private List<QuestionInfo> answerItems = new ArrayList<QuestionInfo>();
	private int currentIndex = 0;
	/**
	 * Replaced by the real question count in loadOptions.
	 */
	private int totalCount = 5;
	private String taskId;
	private String selectedAnswer = "";
	private String sourceId;
	private Animation slideInAnimation;
	private TouchDragHelper dragHelper;
	private boolean draggable;

	public AnswerView(Context context) {
		super(context);
		init(context);
	}

	public AnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		dragHelper = new TouchDragHelper(this);
		View.inflate(context, R.layout.view_answer, this);
		questionLayout = (LinearLayout) findViewById(R.id.answer_question);
		resultLayout = (LinearLayout) findViewById(R.id.answer_result);
		myAnswerLayout = (LinearLayout) findViewById(R.id.answer_my_layout);
		trueAnswerLayout = (LinearLayout) findViewById(R.id.answer_true_layout);
		optionLayout = (FrameLayout) findViewById(R.id.answer_option_layout);
		selectTipsView = (TextView) findViewById(R.id.answer_select_tips);
		commitButton = (TextView) findViewById(R.id.answer_commit);
		numberView = (TextView) findViewById(R.id.answer_number);
		commitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAnswer();
			}
		});
		slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_left_anim);
	}

	/**
	 * Type 0 starts the questions at startIndex; type 2 shows the results with right/wrong marks
	 * and the true answers filled in; any other type does nothing. taskId and sourceId are kept
	 * for submitAnswer.
	 */
	public void showQuestion(String taskId, String sourceId, ChoiceMessage info, int startIndex) {
		this.taskId = taskId;
		this.sourceId = sourceId;
		switch (info.type) {
		case 0:
			loadOptions(info, startIndex);
			break;
		case 2:
			showResult(true);
			break;
		}
	}

	/**
	 * Kept by reference, so both the truncation in loadOptions and the appends in submitAnswer
	 * change the caller's list.
	 */
	public void setMyAnswerList(List<String> lists){
		myAnswers = lists;
	}
	private void loadOptions(ChoiceMessage info, int startIndex) {
		answerItems.clear();
		// Keeps the answers before startIndex (those setMyAnswerList handed in, used directly rather
		// than copied) and clears the rest.
		myAnswers.subList(Math.min(startIndex, myAnswers.size()), myAnswers.size()).clear();
		String[] options = info.options;
		String[] trueAnswer = info.results;
		// Options and results must pair up one to one; when the lengths differ the question view
		// is not updated.
		if (options.length == trueAnswer.length) {
			int allNum = options.length;
			int optionNum;
			QuestionInfo item;
			for (int i = 0; i < options.length; i++) {
				// A true answer of more than one letter, e.g. "AC", makes the question multiple
				// choice; the box count is the length of that question's option string, e.g.
				// "ABCD" gives four boxes.
				boolean multiple = trueAnswer[i].length() > 1;
				optionNum = options[i].length();
				item = new QuestionInfo(i, allNum, optionNum, trueAnswer[i], multiple);
				answerItems.add(item);
			}
			totalCount = allNum;
			questionLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			// A startIndex at or past the question count goes straight to the result list through
			// showCurrentItem.
			currentIndex = startIndex;
			showCurrentItem();

		}
	}

	private void showCurrentItem() {
		if (currentIndex < totalCount) {
			QuestionInfo item = answerItems.get(currentIndex);
			animateIn(item.isMultipleSelect(), currentIndex, item.getAllNum(), item.getOptionNum());
		} else {
			showResult(false);
		}
	}

	private void animateIn(final boolean multiple, final int index, final int allNum, final int optionNum) {
		// More than six options can't be labelled, so such a question is not shown at all.
		if (optionNum > optionLabels.length) return;
		multipleChoice = multiple;
		questionLayout.startAnimation(slideInAnimation);
		// The one animation object is reused, so each call replaces its listener; the old boxes
		// are removed and the new ones added when the slide-in starts, with commit disabled until
		// a box is checked.
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				optionLayout.removeAllViews();
				checkBoxes.clear();
				commitButton.setEnabled(false);
				for (int num = 0; num < optionNum; num++) {
					addOptionBox();
				}
				updateTitle(index, allNum);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void addOptionBox() {
		// The next box's label and position come from the current child count, so boxes must be
		// added one after another into an emptied layout.
		int optionNum = optionLayout.getChildCount();
		if (optionNum < optionLabels.length) {
			int optionWidth = optionSize;
			int margin = optionGap;
			int vGap = optionVerticalGap;
			CheckBox checkBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.layout_options_item, null);
			checkBox.setText(optionLabels[optionNum]);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(optionWidth, optionWidth);
			// Boxes sit four per row, and the last column gets no right margin.
			if((optionNum % 4) == 3){

			}else{
				params.rightMargin = margin;
			}
			// For example, the sixth box (index 5) lands in column 1, row 1: leftMargin =
			// optionGap + optionSize and topMargin = optionSize + optionVerticalGap.
			params.leftMargin = (margin + optionWidth) * (optionNum % 4);
			params.topMargin = (optionNum / 4) * (optionWidth + vGap);
			optionLayout.addView(checkBox, params);
			checkBoxes.add(checkBox);
			checkBox.setOnCheckedChangeListener(checkChangeListener);
		}
	}

	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any check enables commit; after an uncheck every box is scanned, so commit stays
			// enabled only while some box is still checked.
			if (isChecked && !commitButton.isEnabled()) {
				commitButton.setEnabled(true);
			} else if (!isChecked && commitButton.isEnabled()) {
				boolean hasSelected = false;
				for (CheckBox checkBox : checkBoxes) {
					if (checkBox.isChecked()) {
						hasSelected = true;
						break;
					}
				}
				commitButton.setEnabled(hasSelected);
			}
			// For single choice, checking a box unchecks the others; each of those calls re-enters
			// this listener with isChecked false, and its rescan finds the new box and keeps
			// commit enabled.
			if (!multipleChoice && isChecked) {
				for (CheckBox checkBox : checkBoxes) {
					if (checkBox != buttonView) {
						checkBox.setChecked(false);
					}
				}
			}
		}
	};

	private void addResultRow(final boolean done, final boolean isMyAnswer, final int index, final String answer, final boolean bTrue) {
		// Each row is half this view's width, so the view must already be laid out.
		int resultItemWidth = getWidth() / 2;
		int resultItemHeight = itemHeight;
		RelativeLayout resultView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_answer_item, null);
		TextView leftView = (TextView) resultView.findViewById(R.id.answer_item_left);
		TextView middleView = (TextView) resultView.findViewById(R.id.answer_item_middle);
		ImageView rightView = (ImageView) resultView.findViewById(R.id.answer_item_right);
		// Answers of two or more letters are spaced out, e.g. "AC" becomes "A C " with a trailing
		// space; a single letter is left as is.
		String strAnswer = answer;
		if (strAnswer != null) {
			int count = strAnswer.length();
			if (count > 1) {
				strAnswer = "";
				for (int i = 0; i < count; i++) {
					strAnswer += answer.substring(i, i + 1) + " ";
				}
			}
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resultItemWidth, resultItemHeight);
		params.topMargin = itemMarginSmall;
		params.bottomMargin = itemMarginSmall;
		// User rows show a right or wrong icon only when done; true-answer rows show their text
		// only when done and never show an icon.
		if (isMyAnswer) {
			myAnswerLayout.addView(resultView, params);
			if (done) {
				if (bTrue) {
					rightView.setBackgroundResource(R.drawable.zhengque);
				} else {
					rightView.setBackgroundResource(R.drawable.cuowu);
				}
				rightView.setVisibility(View.VISIBLE);
			} else {
				rightView.setVisibility(View.GONE);
			}
			middleView.setText(strAnswer + "");
		} else {
			trueAnswerLayout.addView(resultView, params);
			rightView.setVisibility(View.GONE);
			if (done) {
				middleView.setText(strAnswer + "");

			} else {
				middleView.setText("");
			}
		}
		// index arrives already 1-based from showResult.
		leftView.setText(index + "");
	}

	public void submitAnswer() {
		// Commit stays disabled while the answer is on its way, so it is sent once.
		if (!commitButton.isEnabled()) {
			return;
		}
		commitButton.setEnabled(false);
		selectedAnswer = "";
		// Labels are joined in box order, e.g. A and C checked give "AC", the same form the true
		// answers are compared with in showResult.
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				selectedAnswer += checkBox.getText().toString();
			}
		}
		final String answer = selectedAnswer;
		final Runnable enableCommit = new Runnable() {
			@Override
			public void run() {
				commitButton.setEnabled(true);
			}
		};
		// The network call runs off the main thread; the UI is updated on the main thread. When
		// the response is null or not valid JSON, only commit is enabled again: no toast and no
		// advance.
		ThreadUtils.postSerial(new Runnable() {
			@Override
			public void run() {
				try {
					String answerResult = ApiClient.commitAnswer(taskId, answer, sourceId);
					if (answerResult != null) {
						JSONObject json = new JSONObject(answerResult);
						// A response without an integer "code" also throws JSONException and ends
						// in the catch below.
						final int code = json.getInt("code");

						ThreadUtils.postMain(new Runnable() {
							@Override
							public void run() {
								// Any nonzero code keeps the user on the same question with commit
								// enabled again.
								if (code != 0) {
									commitButton.setEnabled(true);
									ToastUtil.showToast(context, context.getString(R.string.error_commit_answer), Toast.LENGTH_SHORT);
								} else {
									// On success a type 1 ChoiceMessage is encoded to JSON and
									// sent as a control message; a failure there is only printed,
									// and the flow still advances.
									ChoiceMessage ret = new ChoiceMessage();
									ret.type = 1;
									JsonObject out = new JsonObject();
									try {
										MessageRegistry.encode(ret, out);
										ObbelixPellemexSdk.getInstance().sendCtrlMessage(0, 0, out.toString().getBytes());
									} catch (Exception ex) {
										ex.printStackTrace();
									}

									// myAnswers holds the answers before the start index and is
									// appended in submission order, so position i matches question i.
									myAnswers.add(answer);
									// Moves to the next question, or after the last one shows
									// results without marks.
									if (currentIndex < totalCount - 1) {
										currentIndex++;
										QuestionInfo item = answerItems.get(currentIndex);
										animateIn(item.isMultipleSelect(), currentIndex, item.getAllNum(), item.getOptionNum());
									} else {
										showResult(false);
									}
								}
							}
						});
					} else {
						ThreadUtils.postMain(enableCommit);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ThreadUtils.postMain(enableCommit);
				}
			}
		});
	}

	private void updateTitle(int index, int allNum) {
		// The format string takes the question number and the single or multiple label, with
		// numbers as words from toNumberString.
		String multipleText = context.getString(R.string.str_answer_index);
		String strIndex = toNumberString(index + 1);
		String strNum = toNumberString(allNum);
		String strMultiple = "";
		if (multipleChoice) {
			strMultiple = String.format(multipleText, strIndex, context.getString(R.string.str_double));
		} else {
			strMultiple = String.format(multipleText, strIndex, context.getString(R.string.str_single));
		}
		SpannableString ss = new SpannableString(strMultiple);
		ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), 0,
		        7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		selectTipsView.setText(ss);
		numberView.setText(String.format(context.getString(R.string.str_answer_all), strNum));
	}

	/**
	 * Only 1 to 5 have word strings; any other number, e.g. a sixth question, gives an empty
	 * string.
	 */
	private String toNumberString(int num) {
		String number = "";
		switch (num) {
		case 1:
			number = context.getString(R.string.str_1);
			break;
		case 2:
			number = context.getString(R.string.str_2);
			break;
		case 3:
			number = context.getString(R.string.str_3);
			break;
		case 4:
			number = context.getString(R.string.str_4);
			break;
		case 5:
			number = context.getString(R.string.str_5);
			break;
		default:
			break;
		}
		return number;
	}

	private void showResult(final boolean done) {
		// Posted so the rows are built on the UI thread.
		resultLayout.post(new Runnable() {
			@Override
			public void run() {
				questionLayout.setVisibility(GONE);
				resultLayout.setVisibility(VISIBLE);
				// The first child of each layout is kept and all rows after it removed, so
				// repeated calls don't stack rows.
				myAnswerLayout.removeViews(1, myAnswerLayout.getChildCount() - 1);
				trueAnswerLayout.removeViews(1, trueAnswerLayout.getChildCount() - 1);
				for (int i = 0; i < answerItems.size(); i++) {
					QuestionInfo item = answerItems.get(i);
					String stuAnswer = "";
					// A question with no stored answer counts as an empty answer, which is marked
					// wrong unless the true answer is empty too.
					if(i < myAnswers.size()){
						stuAnswer = myAnswers.get(i);
					}
					boolean isOK = item.getTrueAnswer().equals(stuAnswer);
					addResultRow(done, true, item.getIndex() + 1, stuAnswer, isOK);
				}
				// True answers pass bTrue as false, which only matters for the user's rows.
				for (int i = 0; i < answerItems.size(); i++) {
					QuestionInfo item = answerItems.get(i);
					addResultRow(done, false, item.getIndex() + 1, item.getTrueAnswer(), false);
				}
			}
		});
	}

	/**
	 * Drops the box references, so the check listener sees no boxes, and stops a running slide-in;
	 * the option views themselves stay in place.
	 */
	public void reset() {
		checkBoxes.clear();
		if (questionLayout.getAnimation() != null) {
			questionLayout.clearAnimation();
		}
	}

	public boolean isPointInside(float x, float y) {
		return ViewHitUtil.isTouchInScreen(this, x, y);
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While dragging is on, events the helper consumes never reach the normal touch handling.
		if (draggable && dragHelper.handleTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
