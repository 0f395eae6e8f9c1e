/*
 * Builds a custom dialog with a title, up to three buttons, and a body that is either HTML text or
 * a supplied view. The Builder setters only store values and return the builder for chaining.
 * create() inflates the layout, sets the window animation, and applies each stored value. Unset
 * parts are hidden, or left as inflated in the case of the body. A message takes precedence over a
 * content view. Images in the HTML are loaded from the server or from drawable resources while
 * create() runs.
 */
package kr.ac.talvimex.kaist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class NewClickerDialog extends Dialog {
	public NewClickerDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public NewClickerDialog(Context context) {
		super(context);
	}

	/**
	 * Every field starts as null or false. So with no setters called, create() hides the title and
	 * all three buttons and makes the dialog non-cancelable.
	 */
	public static class Builder {
		private String title;
		private String message;
		private String positiveButtonText;
		private String neutralButtonText;
		private String negativeButtonText;
		private View contentView;
		private DialogInterface.OnClickListener 
		positiveButtonClickListener,
		neutralButtonClickListener,
		negativeButtonClickListener;
		private Context context;
		private boolean mbCancelable, SetCenterText;
		
		/**
		 * Both constructors only store the context. It is used later to resolve resource ids and
		 * to inflate in create().
		 */
		public Builder(Context ctx) {
			this.context = ctx;
		}
		
		public Builder(Activity ctx) {
			this.context = ctx;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// Resource-id overloads resolve the text immediately, so the builder keeps only the
			// resulting string.
			this.message = context.getText(message).toString();			
			return this;
		}
		
		public Builder setCancelable(boolean yes) {
	     	 this.mbCancelable = yes;
		     return this;
		}


		public Builder setTitle(int title) {
			this.title = context.getText(title).toString();
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, 
				 		final DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(positiveButtonText).toString();
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, final
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int neutralButtonText, 
				final DialogInterface.OnClickListener listener) {
			this.neutralButtonText = context.getText(neutralButtonText).toString();
			this.neutralButtonClickListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(String neutralButtonText,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;
		}
		
		
		public Builder setNegativeButton(int negativeButtonText, 
				final DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(negativeButtonText).toString();
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		/**
		 * When true, the HTML message is centred both ways; it has no effect on a content view.
		 */
		public Builder SetCenterText(boolean center) {
			this.SetCenterText = center;
			return this;
		}
		
	
		@SuppressLint("InflateParams")
		public NewClickerDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The dialog uses the Dialog style. Its window attributes are changed in place to
			// apply the Dialog_Animation animation.
			final NewClickerDialog dialog = new NewClickerDialog(context, R.style.Dialog);
			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.windowAnimations = R.style.Dialog_Animation;
			
			View layout = inflater.inflate(R.layout.newclickerdialog, null);
			// The inflated layout is added as content at wrap-content size, so the dialog is sized
			// to its contents.
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// set the title for dialog.
			if (title != null)
				((TextView) layout.findViewById(R.id.sb_dialog_title_text))
				.setText(title);
			else
				((TextView) layout.findViewById(R.id.sb_dialog_title_text))
				.setVisibility(View.GONE);
			
			// set the confirm button
			if (positiveButtonText != null) {				
				((TextView) layout.findViewById(R.id.sb_dialog_button1))
				.setText(positiveButtonText);
				// Without a listener the button is shown but gets no click handler, so tapping it
				// does not dismiss the dialog. With one, the listener runs first with
				// BUTTON_POSITIVE and the dialog is then dismissed.
				if (positiveButtonClickListener != null) {
					((TextView) layout.findViewById(R.id.sb_dialog_button1))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				}
			} else {
				layout.findViewById(R.id.sb_dialog_button1).setVisibility(View.GONE);
			}
			
			// set the neutral button
			if (neutralButtonText != null) {				
				((TextView) layout.findViewById(R.id.sb_dialog_button2))
				.setText(neutralButtonText);
				// This follows the positive button's rule, using BUTTON_NEUTRAL.
				if (neutralButtonClickListener != null) {
					((TextView) layout.findViewById(R.id.sb_dialog_button2))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							neutralButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_NEUTRAL);
							dialog.dismiss();
						}
					});
				}
			} else {
				layout.findViewById(R.id.sb_dialog_button2).setVisibility(View.GONE);
			}
			
			// set the negative button
			if (negativeButtonText != null) {				
				((TextView) layout.findViewById(R.id.sb_dialog_button3))
				.setText(negativeButtonText);
				// This follows the positive button's rule, using BUTTON_NEGATIVE.
				if (negativeButtonClickListener != null) {
					((TextView) layout.findViewById(R.id.sb_dialog_button3))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_NEGATIVE);
							dialog.dismiss();
						}
					});
				}
			} else {
				layout.findViewById(R.id.sb_dialog_button3).setVisibility(View.GONE);
			}
			
			// set the content message
			final TextView htmlMsgView = ((TextView) layout.findViewById(R.id.sb_dialog_view_text));
			// A message wins over setView. If both are set, the content view is ignored and line1
			// and line2 keep their inflated visibility.
			if (message != null) {
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).setVisibility(View.VISIBLE);
				
				if (SetCenterText) {
					htmlMsgView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				}
				
				// fromHtml calls this getter once per img tag during parsing, on the thread that
				// calls create(). A null return gives no drawable from this getter.
				htmlMsgView.setText(Html.fromHtml(message, new Html.ImageGetter() {
					@SuppressWarnings("deprecation")
					@Override
					public Drawable getDrawable(String source) {
						Drawable d = null;
						// Paths beginning with /LibtechUpload get a host prefix and are
						// downloaded. A failed connection or an undecodable image leaves d null.
						if(source.startsWith("/LibtechUpload")) {
							source = "http://talvimex.example" + source;
							try {
								URL url = new URL(source);
								URLConnection conn = url.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();
					            BufferedInputStream bis = new BufferedInputStream(is);
					            Bitmap bm = BitmapFactory.decodeStream(bis);
					            bis.close();
					            if (bm != null) {
					            	d = new BitmapDrawable(context.getResources(), bm);
					            	// The bounds are set to the bitmap's own size; a drawable
					            	// without bounds would take up no space in the text.
					            	d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
					            }
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
					    } else {
					    	// Any other source is treated as a drawable resource name in the app
					    	// package. An id of 0 means no match, and d stays null.
					    	int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
					    	if (id != 0) {
								d = context.getResources().getDrawable(id);
								d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					    	}
					    }
						
						return d;
					} 
				}, null));
				
				// This makes links in the HTML message respond to taps.
				htmlMsgView.setMovementMethod(LinkMovementMethod.getInstance());
			} else if (contentView != null) {
				// if no message set add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).addView(
						contentView, 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).setVisibility(View.VISIBLE);
				// For a content view, line1 is shown and line2 is hidden.
				layout.findViewById(R.id.line1).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.line2).setVisibility(View.GONE);
			}
			// This is applied even when setCancelable was never called, so the default is
			// non-cancelable.
			dialog.setCancelable(mbCancelable);
		
			return dialog;
		}
		
	}
}
