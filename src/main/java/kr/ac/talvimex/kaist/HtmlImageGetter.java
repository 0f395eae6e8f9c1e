/*
 * Supplies images for HTML text shown in a TextView. For each img source, getDrawable returns a
 * placeholder at once and starts a Glide bitmap load into it. When Glide reports a placeholder,
 * error or loaded image, the placeholder takes that drawable, scales its bounds to fit the
 * TextView width and resets the text so the view lays it out again.
 */
package kr.ac.talvimex.kaist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class HtmlImageGetter implements Html.ImageGetter {
    private Context context;
    private TextView textView;

    public HtmlImageGetter(Context activity, TextView container) {
        this.context = activity;
        this.textView = container;
    }

    @Override
    public Drawable getDrawable(String source) {
        BitmapDrawablePlaceholder bitmapDrawablePlaceholder = new BitmapDrawablePlaceholder();
        RequestOptions options = new RequestOptions().centerInside();

        // A source that neither starts with "http" nor contains the base URL is treated as
        // relative: "/img/a.png" becomes GLOBAL_CLICKER_URL + "/img/a.png".
        if(!source.contains(((LibtechGlobal)context.getApplicationContext()).GLOBAL_CLICKER_URL) && !source.startsWith("http")){
            source = ((LibtechGlobal)context.getApplicationContext()).GLOBAL_CLICKER_URL+source;
        }
        // The load runs asynchronously and reports back through the placeholder's Target methods.
        Glide.with(context).asBitmap().load(source).apply(options).into(bitmapDrawablePlaceholder);

        return bitmapDrawablePlaceholder;
    }

    private class BitmapDrawablePlaceholder extends BitmapDrawable implements Target<Bitmap> {
        /**
         * Null until a Glide callback arrives, so draw paints nothing before then.
         */
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        BitmapDrawablePlaceholder() {
            // A 1x1 bitmap gives the base class something valid to hold until the real drawable
            // arrives.
            super(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        private void setDrawable(Drawable drawable) {
            this.drawable = drawable;
            int width = this.drawable.getIntrinsicWidth();
            int height = this.drawable.getIntrinsicHeight();
            final int maxWidth = textView.getMeasuredWidth();
            // 이미지 너비 크기가 작을 경우 2배 크게
            if (width*2 < maxWidth) {
                width *= 2;
                height *= 2;
            }

            // 이미지 너비가 텍스트뷰 너비보다 큰 경우 텍스트뷰 너비로 변경
            if (width > maxWidth) {
                // Height is computed before width is overwritten: 1200x600 into 1000 gives 1000 *
                // 600 / 1200 = 500, then width 1000.
                height = maxWidth * height / width;
                width = maxWidth;
            }
            this.drawable.setBounds(0, 0, width, height);
            this.setBounds(0, 0, width, height);

            // Setting the same text again makes the TextView rebuild its layout with the new image
            // bounds.
            textView.setText(textView.getText());
        }

        @Override
        public void onLoadStarted(Drawable placeholderDrawable) {
            if (placeholderDrawable != null)
                setDrawable(placeholderDrawable);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (errorDrawable != null)
                setDrawable(errorDrawable);
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            Drawable fetchedDrawable = new BitmapDrawable(context.getResources(), resource);
            setDrawable(fetchedDrawable);
        }

        @Override
        public void onLoadCleared(Drawable placeholderDrawable) {
            if (placeholderDrawable != null)
                setDrawable(placeholderDrawable);
        }

        @Override
        public void getSize(final SizeReadyCallback cb) {
            // Posted so the width is read after the TextView has been laid out.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    // only the width bounds the picture: the text view's height grows with it
                    cb.onSizeReady(textView.getWidth(), Target.SIZE_ORIGINAL);
                }
            });
        }
        @Override
        public void removeCallback(SizeReadyCallback cb) {
        }

        @Override
        public void setRequest(Request request) {
        }

        /**
         * No request is stored; getDrawable creates a new placeholder for each image, so each one
         * serves a single load.
         */
        @Override
        public Request getRequest() {
            return null;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }
    }
}
