/*
 * Stand-in for the image picker library's DefaultCallback: receives what
 * EasyImage.handleActivityResult makes of a camera or gallery result.
 */
package pl.aprilapps.easyimage;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {
    /** The picked pictures as files in the app's cache; type is the int given when opening. */
    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

    /** The camera or gallery returned no picture. */
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    /** The user backed out of the camera or gallery. */
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
