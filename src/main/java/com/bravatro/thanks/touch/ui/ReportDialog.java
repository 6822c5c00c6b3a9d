/*
 * Custom dialog with seven selectable report reasons, a report button and a close button.
 * DialogBuilder inflates the layout and makes itself the click handler of every reason row. A row
 * tap checks that row, unchecks the others and records the row's index. Report passes that index
 * to the listener and then dismisses, while close dismisses without calling the listener.
 * showDialog uses a fresh builder each time, so the selection starts over.
 */
package com.bravatro.thanks.touch.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.thanks.touch.R;

public class ReportDialog extends Dialog {

	public ReportDialog(Context context, int theme) {
		super(context, theme);
	}

	public static void showDialog(Context context, onClickListener listener) {
		DialogBuilder builder = new DialogBuilder(context, listener);
		builder.Create().show();
	}

	public static class DialogBuilder implements android.view.View.OnClickListener {
		private Context mContext;
		onClickListener mListener;

		/**
		 * Stays -1 if the user reports without tapping a reason, so the listener must accept -1.
		 */
		int				mSelectedPosition	= -1;

		/**
		 * Parallel arrays: index i holds reason row i and its check image, and their length must
		 * match the seven rows bound in Create.
		 */
		private ImageView[]		mImageViewChecks	= new ImageView[7];
		private LinearLayout[]	mLayoutReasons		= new LinearLayout[7];
		private TextView		mTextViewReport;
		private ImageButton		mImageButtonClose;

		/**
		 * With no listener, Report only dismisses the dialog.
		 */
		public DialogBuilder(Context context) {
			this.mContext = context;
		}

		public DialogBuilder(Context context, onClickListener listener) {
			this.mContext = context;
			this.mListener = listener;
		}

		public Dialog Create() {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ReportDialog dialog = new ReportDialog(mContext, R.style.Dialog);
			// Inflated with a null parent, so the root's layout params come from setContentView
			// below instead.
			View layout = inflater.inflate(R.layout.dialog_report, null);

			// 이미지체크
			mImageViewChecks[0] = (ImageView) layout.findViewById(R.id.image_view_check_1);
			mImageViewChecks[1] = (ImageView) layout.findViewById(R.id.image_view_check_2);
			mImageViewChecks[2] = (ImageView) layout.findViewById(R.id.image_view_check_3);
			mImageViewChecks[3] = (ImageView) layout.findViewById(R.id.image_view_check_4);
			mImageViewChecks[4] = (ImageView) layout.findViewById(R.id.image_view_check_5);
			mImageViewChecks[5] = (ImageView) layout.findViewById(R.id.image_view_check_6);
			mImageViewChecks[6] = (ImageView) layout.findViewById(R.id.image_view_check_7);

			// 레이아웃
			mLayoutReasons[0] = (LinearLayout) layout.findViewById(R.id.layout_reason_1);
			mLayoutReasons[1] = (LinearLayout) layout.findViewById(R.id.layout_reason_2);
			mLayoutReasons[2] = (LinearLayout) layout.findViewById(R.id.layout_reason_3);
			mLayoutReasons[3] = (LinearLayout) layout.findViewById(R.id.layout_reason_4);
			mLayoutReasons[4] = (LinearLayout) layout.findViewById(R.id.layout_reason_5);
			mLayoutReasons[5] = (LinearLayout) layout.findViewById(R.id.layout_reason_6);
			mLayoutReasons[6] = (LinearLayout) layout.findViewById(R.id.layout_reason_7);

			for (int i = 0; i < mLayoutReasons.length; i++) {
				mLayoutReasons[i].setOnClickListener(this);
			}

			// 신고하기 버튼
			mTextViewReport = (TextView) layout.findViewById(R.id.text_view_report);
			mTextViewReport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClickReport(mSelectedPosition);
					}

					dialog.dismiss();
				}
			});

			// 닫기 버튼
			mImageButtonClose = (ImageButton) layout.findViewById(R.id.image_button_close);
			mImageButtonClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// The transparent window background lets the layout's own background show instead of
			// the default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The content fills the window's width and is only as tall as the layout needs.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		@Override
		public void onClick(View view) {
			// Rows are matched by view id. Tapping the third row checks index 2, unchecks the
			// other six and sets mSelectedPosition to 2; tapping it again leaves the selection
			// unchanged.
			for (int i = 0; i < mImageViewChecks.length; i++) {
				if (view.getId() == mLayoutReasons[i].getId()) {
					mImageViewChecks[i].setImageResource(R.drawable.check);
					mSelectedPosition = i;
				} else {
					mImageViewChecks[i].setImageResource(R.drawable.uncheck);
				}
			}
		}
	}

	/**
	 * Named in lowercase, distinct from View.OnClickListener; it receives a reason index from 0 to
	 * 6, or -1.
	 */
	public interface onClickListener {
		public void onClickReport(int selectedPosition);
	}
}
