/*
 * Shows a dialog whose content comes from an inflated layout, and whose window is set to 70% of
 * the display width each time show runs. The nested Builder gathers a title, a message, update
 * text, a cancelable flag and up to two buttons with their click listeners. Its create method then
 * inflates the layout, hides the views whose values are missing, and wires one shared click
 * handler to the buttons. A button click calls the matching listener, if there is one, and then
 * dismisses the dialog.
 */
package com.allaren.ficc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.allaren.ficc.R;

/**
 * 自定义对话框
 */

public class FiccAlertDialog extends Dialog
{
	@Override
	public void show()
	{
		super.show();
		WindowManager m=getWindow().getWindowManager();
		Display display=m.getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The width is set after super.show has run. For example, a display 1080 px wide gives
		// params.width = (int)(1080 * 0.7) = 756.
		params.width=(int)(display.getWidth()*0.7);
		getWindow().setAttributes(params);
	}

	public FiccAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public FiccAlertDialog(Context context)
	{
		super(context);
	}

	public void setAnimStyle(int style)
	{
		// Does nothing when the dialog has no window.
		if (getWindow() != null)
		{
			getWindow().setWindowAnimations(style);
		}
	}

	public static class Builder
	{
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private CharSequence update;
		/**
		 * Dialogs are cancelable unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private CharSequence positiveButtonText;
		private CharSequence negativeButtonText;
		/**
		 * These flags, not the text fields, decide whether each button is visible; the
		 * setPositiveButton and setNegativeButton overloads set them.
		 */
		private boolean positiveShow;
		private boolean negativeShow;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		private View line_v;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public Builder setMessage(int message)
		{
			// The resource is resolved through the builder's context at the time of the call.
			this.message = context.getText(message);
			return this;
		}

		public Builder setUpdate(CharSequence update)
		{
			this.update = update;
			return this;
		}

		public Builder setTitle(int title)
		{
			this.title = context.getText(title);
			return this;
		}

		public Builder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}


		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener)
		{
			// The int overloads resolve the string resource and hand off to the CharSequence form.
			return setPositiveButton(context.getText(positiveButtonText),
					listener);
		}

		public Builder setPositiveButton(CharSequence positiveButtonText,
				OnClickListener listener)
		{
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			this.positiveShow = true;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener)
		{
			return setNegativeButton(context.getText(negativeButtonText),
					listener);
		}

		public Builder setNegativeButton(CharSequence negativeButtonText,
				OnClickListener listener)
		{
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			this.negativeShow = true;
			return this;
		}

		public Builder setNegativeButton(CharSequence negativeButtonText,
				OnClickListener listener, boolean negativeShow)
		{
			// Unlike the two-argument form, this one takes negativeShow from the caller, so the
			// text and listener can be stored while the button stays hidden.
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			this.negativeShow = negativeShow;
			return this;
		}

		public FiccAlertDialog create()
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The same style resource is also passed to setAnimStyle below as the window
			// animation.
			final FiccAlertDialog dialog = new FiccAlertDialog(context, R.style.AlertDialogTheme);
			View layout = inflater.inflate(R.layout.layout_dialog, null);
			// The divider between the buttons shows only when both buttons are shown; with only a
			// positive button, it is hidden.
			if (!positiveShow || !negativeShow)
				layout.findViewById(R.id.line_v).setVisibility(View.GONE);
			TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
			TextView tv_message = (TextView) layout.findViewById(R.id.tv_content);
			TextView tv_update = (TextView) layout.findViewById(R.id.tv_update);
			TextView sbtn_p = (TextView) layout.findViewById(R.id.tv_confirm);
			sbtn_p.setVisibility(positiveShow ? View.VISIBLE : View.GONE);
			TextView sbtn_n = (TextView) layout.findViewById(R.id.tv_cancel);
			sbtn_n.setVisibility(negativeShow ? View.VISIBLE : View.GONE);
			// LinkMovementMethod makes links in the message text respond to clicks.
			tv_message.setMovementMethod(LinkMovementMethod.getInstance());
			View.OnClickListener btnListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Dispatches by view id. Each branch calls its listener with the matching
					// DialogInterface.BUTTON_ constant and then dismisses; with no listener, it
					// only dismisses.
					int itemId = v.getId();
					if (itemId == R.id.tv_confirm)
					{
						if (positiveButtonClickListener != null)
						{
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						} else
						{
							dialog.dismiss();
						}
					}
					if (itemId == R.id.tv_cancel)
					{
						if (negativeButtonClickListener != null)
						{
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							dialog.dismiss();
						} else
						{
							dialog.dismiss();
						}
					}
				}
			};
			// The title is hidden only when it is null, while update and message use
			// TextUtils.isEmpty. So an empty title still shows an empty title view, but an empty
			// update or message is hidden.
			if (title != null)
			{
				tv_title.setText(title);
				tv_title.setVisibility(View.VISIBLE);
			} else
			{
				tv_title.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(update))
			{
				tv_update.setText(update);
				tv_update.setVisibility(View.VISIBLE);
			} else
			{
				tv_update.setVisibility(View.GONE);
			}
			// A button gets its text and the click handler only when its text is non-null; a
			// visible button with null text keeps the layout's text and gets no handler here.
			if (positiveButtonText != null)
			{
				sbtn_p.setText(positiveButtonText);
				sbtn_p.setOnClickListener(btnListener);
			}
			if (negativeButtonText != null)
			{
				sbtn_n.setText(negativeButtonText);
				sbtn_n.setOnClickListener(btnListener);
			}
			if (!TextUtils.isEmpty(message))
			{
				tv_message.setText(message);
				tv_message.setVisibility(View.VISIBLE);
			} else
			{
				tv_message.setVisibility(View.GONE);
			}

			// The cancelable flag is applied as given; Dialog.setCancelable controls whether
			// back-key presses dismiss the dialog.
			dialog.setCancelable(cancelable);
			dialog.setAnimStyle(R.style.AlertDialogTheme);
			dialog.setContentView(layout);
			return dialog;
		}

		public FiccAlertDialog show()
		{
			// Builds the dialog with create and then shows it, which also applies the 70% width.
			FiccAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
