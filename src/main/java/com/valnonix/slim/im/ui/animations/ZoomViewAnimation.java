/*
 * Runs a zoom transition that opens a full-screen photo dialog from a thumbnail and shrinks it
 * back when the photo is tapped or the dialog is cancelled. Callers set the thumbnail, the
 * container and the view model with the fluent setters (and the duration if they want) before
 * calling animate, which reads those fields directly. animate shows a thumbnail URL first, then
 * loads the full image from debounced view-model tokens, and animates the PhotoView from the
 * thumbnail's bounds to the root view's bounds. The animator, subscription and attacher are shared
 * by animate, scaleDown and cleanup, and each is cancelled or released before it is replaced.
 */
package com.valnonix.slim.im.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.ui.dialogs.PhotoPreviewDialog;
import com.valnonix.slim.im.viewmodels.FileViewerViewModel;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.view.ViewObservable;
import rx.subscriptions.Subscriptions;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomViewAnimation {

    /**
     * Starts as the platform's short animation time, in milliseconds; duration() overrides it for
     * both zoom-in and zoom-out.
     */
    private int duration;
    private View container;
    private ImageView thumbView;
    private FileViewerViewModel viewModel;
    /**
     * Starts non-null so the isUnsubscribed checks in animate and cleanup need no null test.
     */
    private Subscription subscription = Subscriptions.empty();
    /**
     * Holds whichever zoom set is running; the listeners set it back to null when that set ends or
     * is cancelled.
     */
    private Animator currentAnimator;
    private PhotoViewAttacher photoViewAttacher;
    private Bitmap cachedBitmap;
    private final Context context;

    public ZoomViewAnimation(Context context){
        this.context = context;
        duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    private PhotoPreviewDialog createFullScreenDialog(){
        PhotoPreviewDialog dialog = new PhotoPreviewDialog(context, R.style.AppTheme_Dialog_FullScreen);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public ZoomViewAnimation duration(int duration) {
        this.duration = duration;
        return this;
    }

    public ZoomViewAnimation thumbnail(ImageView thumb) {
        this.thumbView = thumb;
        return this;
    }

    public ZoomViewAnimation from(View container) {
        this.container = container;
        return this;
    }

    public ZoomViewAnimation viewModel(FileViewerViewModel viewModel){
        this.viewModel = viewModel;
        return this;
    }

    /**
     * Cancels the running animation, releases the attacher and recycles any bitmap before
     * unsubscribing from the token stream; scaleDown calls this after the zoom-out ends or is
     * cancelled.
     */
    public void cleanup(){

        if(currentAnimator != null)currentAnimator.cancel();

        if(photoViewAttacher != null)photoViewAttacher.cleanup();

        if(cachedBitmap != null){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        if(!subscription.isUnsubscribed())
            subscription.unsubscribe();

        System.gc();
    }

    public void animate(){

        /*if currentAnimator is already running (not null), cancel it*/
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        // Drops the token stream from an earlier dialog so that only the dialog created below gets
        // image loads.
        if(!subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }

        if(photoViewAttacher != null)photoViewAttacher.cleanup();

        final  PhotoPreviewDialog dialog = createFullScreenDialog();
        final PhotoView target = dialog.getPhotoView();

        /*allow up to 16x scale */
        target.setMaximumScale(16.0f);

        // The attacher drives pinch and tap on the PhotoView, and update() is called after each
        // load so its zoom state matches the new drawable.
        photoViewAttacher = new PhotoViewAttacher(target);

        String server = SlimApp.get(context).preferences().getAccountServer();

        // A center-cropped thumbnail fills the view at once while the full image waits for a
        // token.
        Ion.with(target)
                .centerCrop()
                .load(Resources.getFileThumbnailUrl(server, viewModel.getMessage().metadata.uuid))
                .setCallback((e,v)-> photoViewAttacher.update())
        ;

        dialog.show();

        /*debounce rapid token updates */
            subscription = ViewObservable.bindView(target,
                viewModel.getToken().debounce(200,TimeUnit.MILLISECONDS))
                .subscribe( token ->{

                    // Each token that survives the 200 ms debounce is loaded as the full image,
                    // with GIF animation and deep zoom. The stream is bound to the target view,
                    // and the callback refreshes the attacher and hides the dialog's progress bar.
                    Ion.with(target)
                    .animateGif(AnimateGifMode.ANIMATE)
                    .deepZoom()
                    .load(token)
                    .setCallback((e,v)->{
                        photoViewAttacher.update();
                        dialog.setProgressBarVisibility(View.GONE);
                    });
        });

        /*
        * 1. Get global visible rects for target view thumbnail or image view and container (root view)
        * 2. Compute relative starting point for the calculations
        *
        * */
        final Rect startBounds;
        final float startScale;
        startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point startPoint = new Point();

        /* Get global visible rects of the thumbnail and container */
        thumbView.getGlobalVisibleRect(startBounds);
        // The offset point gets the root view's global origin, which is then subtracted from both
        // rects.
        container.getRootView().getGlobalVisibleRect(finalBounds, startPoint);

        /*make both bounds relative to the root view's origin */
        startBounds.offset(-startPoint.x, -startPoint.y);
        finalBounds.offset(-startPoint.x, -startPoint.y);

        // This widens or heightens startBounds to the root's aspect ratio so that one uniform
        // scale fits. Example: with a 1080x1920 root (ratio 0.5625) and a 200x100 thumbnail (ratio
        // 2), the else branch runs, giving startScale = 200/1080 ≈ 0.185 and startHeight ≈ 355.6.
        // That makes deltaHeight ≈ 127.8, so the top and bottom each move out by about 128 px.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {

            // The root is relatively wider, so the heights are matched and the start bounds grow
            // sideways.
            startScale = (float) startBounds.height() / finalBounds.height();

            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();

            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        thumbView.setAlpha(1f);
        // With the pivot at the top-left corner, X and Y place the scaled view's corner exactly on
        // the bounds' corner.
        target.setPivotX(0f); // set pivot to upper left
        target.setPivotY(0f);

        /*
        * construct the animator on 4 values: X, Y, SCALE_X, and SCALE_Y
        * finally,
        *  a) start anim the currentAnimator will hold the refs so we can cancel if needed
        *  b) add listener and reset anim refs to null onEnd and  onCancel
        *
        * */
        AnimatorSet set = new AnimatorSet();
        // Moves and scales the view from the expanded thumbnail bounds at startScale to the root
        // bounds at scale 1, all at once.
        set.play(ObjectAnimator.ofFloat(target, View.X, startBounds.left,finalBounds.left))
                .with(ObjectAnimator.ofFloat(target, View.Y, startBounds.top,finalBounds.top))
                .with(ObjectAnimator.ofFloat(target, View.SCALE_X, startScale,1f))
                .with(ObjectAnimator.ofFloat(target, View.SCALE_Y, startScale,1f));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Kept so that a second animate call or scaleDown can cancel this zoom-in.
        currentAnimator = set;

        final float startScaleFinal = startScale;

        // Cancelling the dialog by back press or outside touch, and tapping the photo, both run
        // the same zoom-out to the thumbnail bounds.
        dialog.setOnCancelListener(di-> {
            scaleDown(target,dialog, startBounds,startScaleFinal);
        });

        photoViewAttacher.setOnViewTapListener((view,x,y) -> {
            scaleDown(target, dialog, startBounds, startScaleFinal);
        });
    }

    /**
     * Reverses the zoom-in toward the thumbnail rect and scale, then dismisses the dialog and
     * calls cleanup. It does this whether the animation ends or is cancelled, so interrupting it
     * still closes the dialog.
     */
    void scaleDown(final PhotoView target, final Dialog dialog, Rect startBounds,
            float startScaleFinal){

        // Cancelling a zoom-in that is still running stops it where it is, and its listener clears
        // the field.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        AnimatorSet layoutAnimatorSet = new AnimatorSet();
        // With a single value, each ofFloat starts from the property's current value, so the
        // zoom-out begins wherever the zoom-in or the user's gestures left the view.
        layoutAnimatorSet.play(ObjectAnimator.ofFloat(target, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(target,
                        View.Y, startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(target, View.SCALE_X, startScaleFinal))
                .with(ObjectAnimator
                        .ofFloat(target, View.SCALE_Y, startScaleFinal));
        layoutAnimatorSet.setDuration(duration);
        layoutAnimatorSet.setInterpolator(new DecelerateInterpolator());
        layoutAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                thumbView.setAlpha(1f);
                target.setVisibility(View.GONE);
                currentAnimator = null;

                // cleanup runs after the dismiss, so the token subscription and attacher are
                // released only once the dialog is gone.
                dialog.dismiss();
                cleanup();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                thumbView.setAlpha(1f);
                target.setVisibility( View.GONE);
                currentAnimator = null;

                dialog.dismiss();
                cleanup();
            }
        });
        layoutAnimatorSet.start();

        // Stored so that a later animate or scaleDown call can cancel this zoom-out, which in turn
        // dismisses the dialog.
        currentAnimator = layoutAnimatorSet;
    }
}
