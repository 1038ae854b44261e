/*
 * Shows a launch banner with the user's round profile picture, name, previous visit date, progress
 * and last exam score, and lets the user pick a new picture. Progress comes from the fragment
 * arguments that newInstance sets. Name, dates, score and the name-registered flag are read from
 * and written to the TnpscApplication fetched in onStart. Tapping the picture may first ask for a
 * name and then opens an image chooser. The picked image is cropped to a circle for display and
 * saved as user.jpg in private app storage, which onStart loads again on later visits.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.date
import com.sylanix.apps.tamil.tnpsc.dialog.UserNameDialog
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlash
import java.io.File
import java.io.IOException
import java.util.Date

class LaunchUserStatsFragment: Fragment() {

    private var userProgress: String = "0.0"
    private var lastExamScore: String = ""
    private var lastExamTitle: String = ""
    private lateinit var app: TnpscApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads what newInstance put in arguments, also when the pager re-creates the page.
        // Absent keys become empty strings rather than keeping the defaults.
        arguments?.let {
            userProgress = it.getString("USER_PROGRESS").orEmpty()
            lastExamScore = it.getString("LAST_EXAM_SCORE").orEmpty()
            lastExamTitle = it.getString("LAST_EXAM_TITLE").orEmpty()
            lastExamTitle = it.getString("LAST_EXAM_DATE").orEmpty()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_launch_user_banner, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Everything here runs only while attached to an activity. app is assigned here, so
        // setUserName and the picker callback, which both read it, depend on onStart having run
        // first.
        activity?.let { fragmentActivity ->
            val tempDate = Date()
            app = fragmentActivity.application as TnpscApplication
            // Loads the picture saved by savePhotoToInternalStorage from filesDir. When no file
            // exists yet, the exception is swallowed and the layout's own image stays.
            try {
                val uri = Uri.fromFile(File("${activity?.filesDir?.absolutePath}/user.jpg"))
                val bitmap = getBitmapFromUri(uri)
                requireView().findViewById<ImageView>(R.id.view_launch_banner_user_img)
                    ?.setImageBitmap(bitmap.getCroppedBitmap())
            } catch (e: Exception) {
            }
            setUserName()
            // With no stored date, today's date is shown; otherwise the stored string is read with
            // the dd/MM/yy pattern.
            requireView().findViewById<TextView>(R.id.view_launch_banner_last_viewed_date_txt).text =
                if (app.getLastViewedDate().isEmpty()) {
                    tempDate.displayStringWithSlash
                } else {
                    app.getLastViewedDate().date("dd/MM/yy")
                        .displayStringWithSlash
                }
            requireView().findViewById<TextView>(R.id.view_launch_banner_user_progress_txt).text =
                userProgress
            // A stored score of 0 shows a dash; other scores are truncated, so 87.6 shows as 87.
            requireView().findViewById<TextView>(R.id.view_launch_banner_last_exam_score_txt).text =
                if (app.getLastExamScore() != 0.0f) app.getLastExamScore().toInt().toString() else "-"

            requireView().findViewById<ImageView>(R.id.view_launch_banner_user_img)
                .setOnClickListener {
                    // Without a registered name, the tap first asks for one. Both dialog callbacks
                    // dismiss the dialog and open the chooser, but only the callback receiving a
                    // name stores it, marks it registered and refreshes the label.
                    if (!app.isUserBannerNameSet()) {
                        val dialog = UserNameDialog(fragmentActivity)
                        dialog.show()
                        dialog.setDialog({ nameString ->
                            dialog.dismiss()
                            app.apply {
                                setUserNameBanner(nameString)
                                setUserBannerNameRegistered()
                            }
                            startActivityForResult.launch(getPickImageIntent())
                            setUserName()
                        }, {
                            dialog.dismiss()
                            startActivityForResult.launch(getPickImageIntent())
                        })
                    } else {
                        startActivityForResult.launch(getPickImageIntent())
                    }
                }
            // Stored only after the label is filled, so the banner shows the previous visit's date
            // and the next onStart sees this one.
            app.setLastViewedDate()
        }
    }

    fun setUserName() {
        requireView().findViewById<TextView>(R.id.view_launch_banner_user_name_txt).text =
            "${app.getUserNameBanner()?.uppercase()}!"
    }

    /**
     * Opens the URI read-only through the content resolver, so it serves both the file URI from
     * onStart and the content URIs the chooser returns. The descriptor is closed after decoding.
     */
    private fun getBitmapFromUri(selectedFileUri: Uri): Bitmap {
        val parcelFileDescriptor = requireActivity().contentResolver.openFileDescriptor(selectedFileUri, "r")
        val fileDescriptor = parcelFileDescriptor?.fileDescriptor
        val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor?.close()
        return image
    }

    /**
     * Returns a square bitmap with the picture clipped to a circle and transparent corners.
     */
    private fun Bitmap.getCroppedBitmap() : Bitmap{
        var sourceBitmap = this
        // The condition holds only for equal sides, which keep the bitmap and its side length.
        // Otherwise the side is the shorter dimension and the longer one is cropped around its
        // middle: 400x300 gives a 300x300 crop starting at x = 200 - 150 = 50.
        val intRadius = if (this.width <= this.height &&
            this.height <= this.width) {
            this.height
        } else {
            val intSize = this.width.coerceAtMost(this.height)

            // crop the longer side to a centred square
            sourceBitmap = if (this.width >= this.height) {
                Bitmap.createBitmap(
                    this,
                    this.width / 2 - this.height / 2,
                    0,
                    this.height,
                    this.height,
                )
            } else {
                Bitmap.createBitmap(
                    this,
                    0,
                    this.height / 2 - this.width / 2,
                    this.width,
                    this.width,
                )
            }
            intSize
        }
        Log.e("RADIUS", intRadius.toString())
        val output = Bitmap.createBitmap(intRadius, intRadius, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, intRadius, intRadius)

        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        // Clears to fully transparent so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(
            intRadius / 2 + 10.0f,
            intRadius / 2 + 10.0f,
            intRadius / 2 + 0.5f,
            paint,
        )
        // SRC_IN keeps bitmap pixels only where the circle already has alpha, masking the square
        // to that disc.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(sourceBitmap, rect, rect, paint)

        return output
    }

    companion object {

        fun newInstance(
            userProgress: String,
            lastExamScore: String,
            lastExamTitle: String
        ): LaunchUserStatsFragment {
            // Values go into arguments so onCreate can restore them when the fragment is
            // re-created, and are also set directly on the new instance.
            return LaunchUserStatsFragment().apply {
                arguments = Bundle().apply {
                    putString("USER_PROGRESS", userProgress)
                    putString("LAST_EXAM_SCORE", lastExamScore)
                    putString("LAST_EXAM_TITLE", lastExamTitle)
                }
            }.also {
                it.userProgress = userProgress
                it.lastExamScore = lastExamScore
                it.lastExamTitle = lastExamTitle
            }
        }
    }


    /**
     * Wraps an ACTION_OPEN_DOCUMENT image intent in a chooser. The last list entry becomes the
     * target and any others go in as initial intents; with the single entry added here, the result
     * is non-null.
     */
    private fun getPickImageIntent(): Intent? {
        var chooserIntent: Intent? = null

        var intentList: MutableList<Intent> = ArrayList()

        val pickIntent = Intent(
            Intent.ACTION_OPEN_DOCUMENT,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )


        intentList.add(pickIntent)


        if (intentList.size > 0) {
            chooserIntent = Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                "Select Image"
            )
            chooserIntent!!.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intentList.toTypedArray<Parcelable>()
            )
        }

        return chooserIntent
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created. A click can launch it only after onStart has set app.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val resultIntent = result.data
            // Handle the Intent
            try {
                // On success, the chosen URI string is stored and the image is shown cropped. The
                // uncropped bitmap is written to user.jpg so onStart can show it next time; any
                // failure is only logged.
                app.setProfileImagePath(resultIntent?.data.toString())
                val bitmap = resultIntent?.data?.let { getBitmapFromUri(it) }
                requireView().findViewById<ImageView>(R.id.view_launch_banner_user_img)
                    .setImageBitmap(bitmap?.getCroppedBitmap())
                if (bitmap != null) {
                    savePhotoToInternalStorage(bitmap)
                }
            }catch (e: Exception) {
                Log.e("WHILOGS", e.toString())
            }
        }
    }

    /**
     * Writes a JPEG at quality 95 to user.jpg in private app files, replacing any earlier file.
     * use closes the stream, and a failed compress is turned into an IOException, so both failure
     * cases return false.
     */
    private fun savePhotoToInternalStorage(bmp: Bitmap): Boolean {
        return try {
            activity?.openFileOutput("user.jpg", Context.MODE_PRIVATE).use { stream ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream!!)) {
                    throw IOException("Couldn't save bitmap.")
                }
                true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
