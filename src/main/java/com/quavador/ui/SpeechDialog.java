/*
 * Builds its whole layout in code and drives it through showState, which sets the status text and
 * shows or hides the end and again buttons for each state. Each button's click goes to the single
 * ButtonListener, and any dismissal resets the view to the initializing state.
 */
package com.quavador.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavador.AIError;

/**
 * 语音交互对话框：一行状态文字、一个音量条和三个按钮（取消、说完了、重说），界面在代码中构建。
 * show*方法切换显示的状态，按钮点击交给ButtonListener。
 */
public class SpeechDialog extends Dialog implements DialogInterface.OnDismissListener {

	/**
	 * 按钮点击回调
	 */
	public interface ButtonListener {
		void onCancelButtonClicked();

		void onEndButtonClicked();

		void onAgainButtonClicked();
	}

	/**
	 * May be null; clicks are then ignored.
	 */
	private ButtonListener buttonListener;
	private TextView status;
	private ProgressBar volume;
	private Button cancelButton;
	private Button endButton;
	private Button againButton;

	public SpeechDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(context);
		layout.addView(status);
		volume = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		volume.setMax(100);
		layout.addView(volume);
		LinearLayout buttons = new LinearLayout(context);
		cancelButton = addButton(buttons, "取消");
		endButton = addButton(buttons, "说完了");
		againButton = addButton(buttons, "重说");
		layout.addView(buttons);
		setContentView(layout);
		setOnDismissListener(this);
		// resetView runs last because it needs the bar and the buttons built above.
		resetView();
	}

	private Button addButton(LinearLayout buttons, String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonListener == null) {
					return;
				}
				// The button is matched by identity, and any button other than cancel and end
				// counts as again.
				if (v == cancelButton) {
					buttonListener.onCancelButtonClicked();
				} else if (v == endButton) {
					buttonListener.onEndButtonClicked();
				} else {
					buttonListener.onAgainButtonClicked();
				}
			}
		});
		buttons.addView(button);
		return button;
	}

	public void setButtonListener(ButtonListener listener) {
		this.buttonListener = listener;
	}

	/**
	 * 设置状态文字的样式
	 *
	 * @param style 文字样式资源
	 */
	public void setStyle(int style) {
		// TextView.setTextAppearance(int) exists from API level 23.
		status.setTextAppearance(style);
	}

	private void showState(String text, boolean end, boolean again) {
		status.setText(text);
		// Only end and again are toggled; cancel stays visible in every state.
		endButton.setVisibility(end ? View.VISIBLE : View.GONE);
		againButton.setVisibility(again ? View.VISIBLE : View.GONE);
	}

	public void showInitializing() {
		showState("正在初始化…", false, false);
	}

	public void showSpeaking() {
		// The volume bar restarts at zero for each speaking phase.
		volume.setProgress(0);
		showState("请说话", true, false);
	}

	public void showProcessing() {
		showState("正在识别…", false, false);
	}

	public void showResult() {
		showState("识别完成", false, true);
	}

	/**
	 * 显示错误码，如“出错了（70904）”
	 */
	public void showError(AIError error) {
		showState("出错了（" + error.getErrId() + "）", false, true);
	}

	public void showInitFailed() {
		showState("初始化失败", false, false);
	}

	/**
	 * @param rmsdB 音量，0到100
	 */
	public void updateVolume(float rmsdB) {
		// The value is truncated to an int, and ProgressBar keeps it within 0 to its max of 100.
		volume.setProgress((int) rmsdB);
	}

	/**
	 * 回到初始状态
	 */
	public void resetView() {
		volume.setProgress(0);
		showInitializing();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal, whether by button, Back or code, makes the next show start from
		// initializing.
		resetView();
	}

	/**
	 * 对话框只持有界面；子类在这里之后释放自己的引擎
	 */
	public void release() {
		// Only resets the view; the dialog is not dismissed here.
		resetView();
	}
}
