/*
 * Opens the system document picker through the given activity result launcher, whose own callback
 * receives the chosen Uri or null.
 */
package music.hjfggzs.top.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickBackgroundImageAction(

    private val backgroundImagePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>

) : () -> Unit {

    override fun invoke() {

        // The MIME filter limits the picker to image types.
        backgroundImagePickerLauncher.launch(arrayOf("image/*"))

    }

}
