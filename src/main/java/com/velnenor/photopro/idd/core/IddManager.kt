/*
 * Queues IDD events onto a dedicated high-priority handler thread and passes them to Idd.addEvent
 * there. init must run first: it starts the thread once, creates the single instance on that
 * thread and builds the handler. send posts only when the privacy policy is accepted and init has
 * run. Events are dropped if the Idd class or its addEvent method is missing.
 */
package com.velnenor.photopro.idd.core

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process

import com.sonyericsson.idd.api.Idd
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy
import com.velnenor.photopro.setting.CameraProSetting
import com.velnenor.photopro.setting.CommonSettings

class IddManager private constructor(context: Context, private var listener: IddListener?) {
    private val isSupported = isSupported()

    init {
        listener?.onIddInitialized(isSupported)
    }

    /**
     * Probes by reflection for Idd.addEvent taking an Object. A missing class or method, or a
     * linkage failure, means unsupported.
     */
    private fun isSupported(): Boolean {
        return try {
            Class.forName(IDD_CLASS_NAME).getMethod(IDD_METHOD_NAME, Object::class.java)
            true
        } catch (e: ReflectiveOperationException) {
            false
        } catch (e: LinkageError) {
            false
        }
    }

    companion object {
        private const val IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd"
        private const val IDD_METHOD_NAME = "addEvent"
        private const val THREAD_NAME = "IddManagerThread"
        private const val MSG_SEND = 0

        private var handler: Handler? = null

        @JvmStatic
        fun init(context: Context, listener: IddListener?) {
            if (handler == null) {
                lateinit var instance: IddManager
                val thread: HandlerThread = object : HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_URGENT_DISPLAY) {
                    override fun onLooperPrepared() {
                        super.onLooperPrepared()
                        // Created inside onLooperPrepared, which runs before the looper starts
                        // dispatching, so instance is set before handleMessage can be called.
                        instance = IddManager(context, listener)
                    }
                }
                thread.start()

                // thread.looper waits until the thread's looper exists, so the handler is bound to
                // the new thread.
                handler = Handler(thread.looper, Handler.Callback { msg -> instance.handleMessage(msg) })
            }
        }

        @JvmStatic
        fun send(event: IddEvent) {
            if (!isIddEnabled()) return

            // Before init the handler is null, and the event is silently dropped.
            val message = handler?.obtainMessage(MSG_SEND, event)
            message?.sendToTarget()
        }

        @JvmStatic
        fun isIddEnabled(): Boolean {
            return CameraProSetting.getInstance().get(CommonSettings.PRIVACY_POLICY) == PrivacyPolicy.ACCEPT
        }
    }

    internal fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_SEND -> {
                // The message counts as handled even when IDD is unsupported, so the event is
                // discarded rather than passed on.
                if (isSupported) addAppData(msg.obj as IddEvent)
                return true
            }
            else -> return false
        }
    }

    private fun addAppData(event: IddEvent) {
        try {
            Idd.addEvent(event.getProbeEvent())
            listener?.onIddEventSent(event.getProbeDump())
        } catch (e: NoClassDefFoundError) {
            // The event is discarded.
        }
    }
}
