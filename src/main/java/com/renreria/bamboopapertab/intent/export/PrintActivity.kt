/*
 * Prints one image shared through a send intent. It reads the EXTRA_STREAM Uri, builds a
 * Completable from PrintCallback, and finishes with RESULT_OK or result code 4, depending on
 * whether that callback signals completion or error.
 */
package com.renreria.bamboopapertab.intent.export

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.host.HostActivity
import io.reactivex.disposables.CompositeDisposable as DisposableContainer
import io.reactivex.internal.operators.completable.CompletableCreate as EmitterJob
import app.export.PrintCallback

class PrintActivity : HostActivity() {
    private val disposables = DisposableContainer()

    companion object {
        const val RESULT_NONE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent? = intent

        // Only ACTION_SEND is read. Any other action, or a missing stream, ends at once with
        // result code 4.
        val imageUri: Uri? = if (intent?.action == Intent.ACTION_SEND) {
            this.intent.getParcelableExtra(Intent.EXTRA_STREAM)
        } else {
            null
        }

        if (imageUri == null) {
            setResult(4)
            finish()
            return
        }

        val task = PrintCallback(this, imageUri) .let {
            EmitterJob(it)
        }

        disposables.add(task.subscribe(
                {
                    setResult(RESULT_OK)
                    finish()
                },
                {
                    setResult(4)
                    finish()
                }))
    }

    /**
     * Disposing makes the emitter ignore a late signal from PrintCallback, so no result is set on
     * a destroyed activity.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
