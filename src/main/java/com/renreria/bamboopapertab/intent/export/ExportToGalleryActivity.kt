/*
 * Receives shared image Uris from a send or send-multiple intent, inserts them into the device
 * media store with a task chosen by API level, and closes with a result code. onCreate collects
 * the Uris, wraps the insert task in a Completable, and subscribes so the success or error
 * callback sets the result and finishes. onDestroy disposes that subscription.
 */
package com.renreria.bamboopapertab.intent.export

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.host.HostActivity
import app.storage.PathResolver
import io.reactivex.disposables.CompositeDisposable as DisposableContainer
import io.reactivex.internal.operators.completable.CompletableFromAction as CallableJob
import app.export.InsertMediaTask
import app.export.MediaInsertTask

/**
 * Called when sharing images.
 */
class ExportToGalleryActivity : HostActivity() {
    private val disposables = DisposableContainer()

    lateinit var pathResolver: PathResolver

    companion object {
        const val RESULT_NONE = 0
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pathResolver = applicationContext.getSystemService("pathResolver") as PathResolver

        // Get action
        val action: String? = intent?.action
        // Any other action, or a send without EXTRA_STREAM, leaves this null. An empty list from a
        // multiple send is not null, so it goes on to the task.
        val uris: List<Uri>? = when(action) {
            Intent.ACTION_SEND -> {
                // Handle single image being sent.  Simply move single Uri into a list.
                val uri: Parcelable? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                if (uri != null) listOf(uri as Uri) else null
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                // Handle multiple images being sent.
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
            else -> {
                // Handle other intents
                null
            }
        }

        if (uris == null) {
            setResult(3)
            finish()
            return
        }

        val mimeType: String? = intent.type
        val task = with (mimeType ?: "image/*") {
            when {
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q -> InsertMediaTask(this@ExportToGalleryActivity, uris, this).let {
                    CallableJob(it)
                }
                else -> MediaInsertTask(this@ExportToGalleryActivity, uris, this).let {
                    CallableJob(it)
                }
            }
        }

        // No scheduler is applied, so the action runs on the main thread that subscribes.
        // Completion reports RESULT_OK, and any thrown error reports result code 3.
        disposables.add(task
                .subscribe(
                        {
                            setResult(RESULT_OK)
                            finish()
                        },
                        {
                            setResult(3)
                            finish()
                        }))
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

}
