/*
 * Background task that makes sure each requested image exists as a local file, then sizes an
 * ImageView to show it. doInBackground caches each non-null request on a worker thread,
 * downloading and saving through AppHelper when the file is missing. It publishes each request at
 * once, so onProgressUpdate runs on the UI thread and applyToView decodes the file and sets the
 * view's layout params by layout type.
 */
package app.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sm3.model.ImageRequest;

import java.io.File;

public class ImageLoadTask extends AsyncTask<ImageRequest, ImageRequest, Void> {
    /**
     * Does all download, file and size work; it is called unchecked, so it must not be null.
     */
    private AppHelper callback;

    public ImageLoadTask(final Activity activity, AppHelper callback){

        this.callback = callback;
    }

    private void cacheImage(ImageRequest request){

        String remotePath = request.getFileName();
        String encKey = request.getEncKey();
        String localPath = null;
        // The cache file is the remote path with the key appended, e.g. "/c/img" + "k1" gives
        // "/c/imgk1".
        String filePath = remotePath + encKey;
        File imgFile = new File(filePath);
        if (!imgFile.exists()) {
            // Only a missing file triggers a download, which is given the request's table name.
            Bitmap bitmap = callback.downloadBitmap(request.getTableName());
            if (bitmap != null) {
                localPath = callback.saveBitmapToFile(bitmap, remotePath, encKey);
                if(localPath != null) {
                    request.setLocalPath(localPath);

                }else{
                    // A failed save or download leaves the local path null, which onProgressUpdate
                    // skips.
                    request.setLocalPath(null);
                }

            }else {

                request.setLocalPath(null);
            }

        }else {
            localPath = remotePath + encKey;
            request.setLocalPath(localPath);
        }

        // Published in every case, so each request reaches the UI thread as soon as it is
        // processed rather than after the whole batch.
        publishProgress(request);

    }
   private void applyToView(ImageRequest request){

       ImageView v = request.getImageView();

       // Views of a missing or finishing activity are left untouched.
       if (request.getActivity() != null && !request.getActivity().isFinishing()) {

           String localPath = request.getLocalPath();
           if(localPath == null){
               return;
           }
           int viewIndex = request.getPosition();
           int[] panelSize;
           // Layout type 6 carries its own sizes
           if (viewIndex == 6) {
               panelSize = request.getSizes();
           } else {
               // Other types get the panel size from AppHelper; below, panelSize[0] is used as the
               // width and panelSize[1] as the height.
               panelSize = callback.calculateLayoutSize(viewIndex);
           }
           Bitmap bitmap = callback.loadBitmapFromFile(localPath, panelSize);
           // When decoding fails, only types 5 and 10 get setBannerSize with the page count; other
           // views keep their current content.
           if (bitmap == null) {
               if (viewIndex == 5 || viewIndex == 10) {

                   callback.setBannerSize(v, request.getPageCount(), true);
               }

           } else {
               // The view must already have LayoutParams, since every case below edits them in
               // place.
               v.setAdjustViewBounds(true);
               v.setImageBitmap(bitmap);
               // kitKat is true only on releases older than KitKat (API 19), which get sizes from
               // calculateScaledSize instead of WRAP_CONTENT or 0.
               boolean kitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
               int[] resultSize;
               // Both sides are lowercased, so the match ignores case:
               // "Android.Widget.RelativeLayout" sets isRelative.
               String parentViewName = request.getRemotePath().toLowerCase();
               String testKey = "android.widget.RelativeLayout".toLowerCase();
               boolean isRelative = parentViewName.equals(testKey);
               testKey = "android.support.constraint.ConstraintLayout".toLowerCase();
               boolean isConstraint = parentViewName.equals(testKey);
               // Size the view according to its layout type
               switch (viewIndex) {
                   // Type 2 keeps the panel height and lets the width follow the image.
                   case 2:
                       if (kitKat) {
                           resultSize = callback.calculateScaledSize(bitmap, panelSize, false);
                           v.getLayoutParams().width = resultSize[0];

                       } else v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                       v.getLayoutParams().height = panelSize[1];
                       break;
                   case 3:
                       v.getLayoutParams().width = panelSize[0];
                       v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                       break;
                   case 4:
                       if (kitKat) {
                           resultSize = callback.calculateScaledSize(bitmap, panelSize, true);
                           v.getLayoutParams().height = resultSize[1];
                       } else v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                       v.getLayoutParams().width = panelSize[0];
                       break;
                   case 5:
                       if (kitKat) {
                           resultSize = callback.calculateScaledSize(bitmap, panelSize, true);
                           v.getLayoutParams().width = resultSize[0];
                           v.getLayoutParams().height = resultSize[1];
                       } else {
                           // Width 0 is set only when the remote path names ConstraintLayout,
                           // where 0 means match constraints; otherwise the panel width is used.
                           if (!isRelative && isConstraint) {
                               v.getLayoutParams().width = 0;
                           } else {
                               v.getLayoutParams().width = panelSize[0];
                           }
                           v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                       }
                       break;
                   case 6:

                       if (kitKat) {
                           resultSize = callback.calculateScaledSize(bitmap, panelSize, true);
                           v.getLayoutParams().width = panelSize[0];
                           v.getLayoutParams().height = resultSize[1];

                       } else {

                           // On API 19 and above, type 6 always gets width 0, whatever the parent.
                           v.getLayoutParams().width = 0;
                           v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                       }
                       break;
                   // Cases from here on ignore the API level; type 8 takes the scaled width and
                   // fills the parent's height.
                   case 8:
                       resultSize = callback.calculateScaledSize(bitmap, panelSize, false);
                       v.getLayoutParams().width = resultSize[0];
                       v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                       break;
                   case 9:
                   case 11:
                   case 12:
                   case 13:

                       resultSize = callback.calculateScaledSize(bitmap, panelSize, false);
                       v.getLayoutParams().width = resultSize[0];
                       v.getLayoutParams().height = resultSize[1];
                       break;

                   // Type 10 differs from 9 and 11 to 13 only in the flag passed to
                   // calculateScaledSize.
                   case 10:

                       resultSize = callback.calculateScaledSize(bitmap, panelSize, true);
                       v.getLayoutParams().width = resultSize[0];
                       v.getLayoutParams().height = resultSize[1];

                       break;
                   case 14:
                       resultSize = callback.calculateScaledSize(bitmap, panelSize, true);
                       v.getLayoutParams().width = resultSize[0];
                       v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                       break;
                   // Any other type, including 1 and 7, takes the panel size exactly.
                   default:
                       v.getLayoutParams().width = panelSize[0];
                       v.getLayoutParams().height = panelSize[1];
               }
               // Changing fields of the existing LayoutParams does not remeasure the view, so a
               // layout pass is requested explicitly.
               v.requestLayout();
           }
       }

   }

    @Override
    protected Void doInBackground(ImageRequest... requests) {
       for(ImageRequest request : requests){
           if(request != null) {
               cacheImage(request);
           }
       }
        return null;
    }

    @Override
    protected void onProgressUpdate(ImageRequest... imageRequests) {
        super.onProgressUpdate(imageRequests);
        for(ImageRequest request : imageRequests) {
           // Requests without a local path are dropped here, so applyToView only sees paths that
           // were found or saved.
           if(request != null && request.getLocalPath() != null) {
               applyToView(request);
           }
       }
    }
}
