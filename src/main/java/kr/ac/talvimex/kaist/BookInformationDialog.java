/*
 * Builds a custom dialog that shows a book's title, author, publisher, location and cover image,
 * plus up to three buttons. Callers chain the Builder setters and then call create(). create
 * inflates bookinfodialog, fills or hides each view depending on whether its value is null, and
 * returns the dialog without showing it. When an image URL is given, create starts a LogBitmap
 * task that downloads the cover in the background and writes it into the ImageView held in
 * BOOKIMAGE. Each button calls its listener with the matching DialogInterface constant and then
 * dismisses the dialog.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BookInformationDialog extends Dialog {

    public BookInformationDialog(Context context, int theme) {
        super(context, theme);
    }
    public BookInformationDialog(Context context) {
        super(context);
    }
    
	
	/**
	 * Holds every setting until create(). Setters return this for chaining and render nothing
	 * themselves, so their order does not matter and a later call overrides an earlier one.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String book_title;
		private String book_author;
		private String book_publisher;
		private String book_imgUrl;
		private String book_type;
		
		private String book_locaiton;

		private String positiveButtonText;
		private OnClickListener positiveButtonClickListener;
		private String negativeButtonText;
		private String neutralButtonText;

		private OnClickListener negativeButtonClickListener;
		private OnClickListener neutralButtonClickListener;

		/**
		 * Defaults to false, so neither the back key nor a tap outside closes the dialog unless
		 * setCancelable(true) is called.
		 */
		private boolean mbCancelable = false;

		private View contentView;
		/**
		 * When true the message text is centred; it has no effect when only a content view is set.
		 */
		private boolean SetCenterText;

		/**
		 * Assigned in create and read later by LogBitmap.onPostExecute on the main thread.
		 */
		private ImageView	BOOKIMAGE;

		public Builder(Context context) {
			this.context = context;
		}
		public Builder(Activity context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * getText returns a CharSequence. The cast succeeds only for plain string resources; a
		 * styled resource throws ClassCastException. The same holds for the other int-resource
		 * setters.
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setCancelable(boolean value) {
			this.mbCancelable = value;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		/**
		 * In create, only null hides one of these fields; an empty string leaves its TextView
		 * visible but blank. The image URL works differently: null or empty both show the noimg
		 * drawable.
		 */
		public Builder setBookInfo(String title,String author,String publisher,String imgUrl,String locationName) {
			this.book_title = title;
			this.book_author = author;
			this.book_publisher = publisher;
			this.book_imgUrl = imgUrl;
			
			this.book_locaiton	=	locationName;
			return this;
		}
		
		public Builder setBookType(String booktype) {
			this.book_type = booktype;
			return this;
		}

		/**
		 * Used only when no message is set; create then places it in the message area.
		 */
		public Builder setView(View v) {
			contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(int neutralButtonText,
									   OnClickListener listener) {
			this.neutralButtonText = (String) context
					.getText(neutralButtonText);
			this.neutralButtonClickListener = listener;
			return this;
		}
		public Builder setNeutralButton(String neutralButtonText,
									   OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder SetCenterText(boolean center) {
			this.SetCenterText = center;
			return this;
		}
		
		@SuppressWarnings("deprecation")
		public BookInformationDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			// R.style.Dialog supplies the theme, and the window animation is set through the
			// window's attributes before any content is added.
			final BookInformationDialog dialog = new BookInformationDialog(context,R.style.Dialog);

			dialog.getWindow().getAttributes().windowAnimations = R.style.Dialog_Animation;

			// Inflated with a null parent, then added with WRAP_CONTENT in both directions, so the
			// dialog sizes itself to the layout.
			View layout = inflater.inflate(R.layout.bookinfodialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// set the dialog title
			if (title != null) {
				((TextView) layout.findViewById(R.id.sb_dialog_title_text))
						.setText(title);
			} else {
				((TextView) layout.findViewById(R.id.sb_dialog_title_text))
						.setVisibility(View.GONE);
			}

			if (book_title != null) {
				((TextView) layout.findViewById(R.id.booktitle))
						.setText(book_title);
			} else {
				((TextView) layout.findViewById(R.id.booktitle))
						.setVisibility(View.GONE);
			}
			
			if (book_author != null) {
				((TextView) layout.findViewById(R.id.author))
						.setText(book_author);
			} else {
				((TextView) layout.findViewById(R.id.author))
						.setVisibility(View.GONE);
			}
			
			if (book_publisher != null) {
				((TextView) layout.findViewById(R.id.publisher))
						.setText(book_publisher);
			} else {
				((TextView) layout.findViewById(R.id.publisher))
						.setVisibility(View.GONE);
			}

			if(book_locaiton != null){
				((TextView) layout.findViewById(R.id.locationName))
						.setText(book_locaiton);
			}else {
				((TextView) layout.findViewById(R.id.locationName))
						.setVisibility(View.GONE);
			}
			
			// An image is fetched only for a non-empty URL. The noimg drawable shown otherwise is
			// also LogBitmap's fallback when the download fails.
			if (book_imgUrl != null && !book_imgUrl.equals("")) {
				BOOKIMAGE = (ImageView) layout
						.findViewById(R.id.bookImg);
				new LogBitmap().execute(book_imgUrl);
			}else {
				BOOKIMAGE = (ImageView) layout
						.findViewById(R.id.bookImg);
				BOOKIMAGE.setImageResource(R.drawable.noimg);
			}
			
			// set the confirm button : OK
			if (positiveButtonText != null) {
				((TextView) layout.findViewById(R.id.sb_dialog_button1))
						.setText(positiveButtonText);
				// With button text but no listener, the button is shown but a click does nothing,
				// not even dismiss.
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
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.sb_dialog_button1).setVisibility(
						View.GONE);
			}

			// set the neutral button
			if (neutralButtonText != null) {
				((TextView) layout.findViewById(R.id.sb_dialog_button2))
						.setText(neutralButtonText);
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
				// if no neutral button just set the visibility to GONE
				layout.findViewById(R.id.sb_dialog_button2).setVisibility(
						View.GONE);
			}

			// set the cancel button
			if (negativeButtonText != null) {
				((TextView) layout.findViewById(R.id.sb_dialog_button3))
						.setText(negativeButtonText);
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
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.sb_dialog_button3).setVisibility(
						View.GONE);
			}
			

			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.sb_dialog_view_text))
						.setTextSize(20);
				// Size 20 is in scaled pixels, the default unit of TextView.setTextSize. A message
				// takes precedence over contentView when both are set.
				if (SetCenterText == true) {
					((TextView) layout.findViewById(R.id.sb_dialog_view_text))
							.setGravity(Gravity.CENTER);
				}
				((TextView) layout.findViewById(R.id.sb_dialog_view_text))
						.setText(message);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

				((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout))
						.setVisibility(View.VISIBLE);

				// With a custom content view, line1 is shown and line2 is hidden.
				layout.findViewById(R.id.line1)
						.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.line2)
						.setVisibility(View.GONE);
			}

			// Applies mbCancelable to the built dialog; the caller still has to call show().
			dialog.setCancelable(mbCancelable);

			return dialog;
		}
		
		/**
		 * Downloads and scales the cover on a worker thread, then sets it on BOOKIMAGE on the main
		 * thread. Any failure leaves bitmap null and ends with the noimg drawable.
		 */
		public class LogBitmap extends AsyncTask <String, Integer,Bitmap >{
			Bitmap bitmap = null;
		    @Override
		    protected Bitmap doInBackground(String... urls) {

		        HttpClient client = new DefaultHttpClient();      
		        HttpParams httpParameters = client.getParams();

		        // These 5-second connect and read timeouts apply only to the HttpClient request.
		        // The url.openStream call below uses URLConnection defaults.
		        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		        HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		         try{
		        	URL url = new URL(urls[0]);
		        	HttpGet request = new HttpGet(url.toURI());

					HttpEntity entity=client.execute(request).getEntity();
					BufferedHttpEntity bufHttpEntity=new BufferedHttpEntity(entity);
					bitmap=BitmapFactory.decodeStream(bufHttpEntity.getContent());
					
		            // This second decode from url.openStream replaces the bitmap decoded from the
		            // buffered entity. If it returns null, createScaledBitmap throws, bitmap stays
		            // null, and onPostExecute shows noimg.
		            bitmap = BitmapFactory.decodeStream(url.openStream());
		            // Scaled to exactly 200 by 285 pixels with filtering, whatever the source
		            // aspect ratio.
		            bitmap = Bitmap.createScaledBitmap(bitmap,200,285,true);
		         }    
		         catch (Exception  e) {
		             try {
		                 Log.e("log_bitmap", "Error parsing data "+e.toString());
		             } catch(Exception e1) {
		                 Log.d("Background Task",e1.toString());
		             }
		         }


		         // Runs after both success and a caught exception, releasing the client's
		         // connections before returning.
		         client.getConnectionManager().shutdown();
		                 
		        return bitmap;     
		    }

		    protected void onPostExecute(Bitmap result) {
		         try{
		             // Reads the field instead of result; both hold the same bitmap returned by
		             // doInBackground.
		             if (bitmap != null) {
		            	 BOOKIMAGE.setImageBitmap(bitmap);
		             } else {
		            	 BOOKIMAGE.setImageResource(R.drawable.noimg);
		             }
		         } catch (Exception e) {
		             Log.e("log_bitmap", e.toString());
		             BOOKIMAGE.setImageResource(R.drawable.noimg);
		         }
		    }

		}
	}
}
