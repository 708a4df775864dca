/*
 * Groups startup steps that a subclass can call from onInitialize: crash capture with background
 * upload of saved crash files, package registry setup, log setup, runtime channel setup and
 * diagnostic logging. The methods share nothing but the application context, and the shown code
 * sets no order for calling them.
 */
package app.bootstrap

import android.app.Application
import com.talterio.toolkit.utils.log.L
import common.AppScope
import app.media2.CodecInfoJson
import app.media2.CrashUploader
import app.media2.LogFacade
import app.media2.RtspLogAdapter
import engine.EngineSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rtsp.Logger
import pm.InstallRegistry
import pm.PackageListener
import runtime.ChannelInfo
import runtime.RuntimeConfig
import melviren.CrashHandler
import java.io.File

abstract class AppInitializer(val context: Application) {

    abstract fun onInitialize()

    /**
     * Uses its own context parameter rather than the field. The handler is installed first, then
     * saved crash files are drained on the IO dispatcher, so the file work stays off the calling
     * thread.
     */
    fun initCrash(context: Application) {
        CrashHandler.getInstance().install(context)
        AppScope.getInstance().submit(AppScope.defaultScope()) {
            withContext(Dispatchers.IO) {
                CrashHandler.getInstance().drainCrashFiles { file -> uploadCrashFile(file) }
            }
        }
    }

    private fun uploadCrashFile(file: File) {
        CrashUploader.INSTANCE.uploadCrash(file)
    }

    fun initPackageManager() {
        L.logD("package manager init")
        // getDir with mode 0 gives a private app directory and creates it if it does not exist.
        val builder = InstallRegistry.Config.builder()
            .application(context)
            .workDir(context.getDir("dradelor", 0))
            .build()
        InstallRegistry.getInstance().init(builder)
        // The listener is added only after init, and it only logs events.
        InstallRegistry.getInstance().addListener(PackageChangeListener())
    }

    private class PackageChangeListener : PackageListener {
        override fun onPackageChanged(pkg: String) {
            L.logI("onPackageChanged: $pkg")
        }

        override fun onPackageAdded(pkg: String) {
            L.logI("onPackageAdded: $pkg")
        }
    }

    fun initLogging() {
        L.init(LogFacade(), 5)
        Logger.register(RtspLogAdapter())
    }

    fun initRuntime() {
        L.logD("runtime init")

        val builder = RuntimeConfig.builder()
            .channel("yingyongbao".uppercase())
            .session(EngineSession())
            .build()
        ChannelInfo.init(context, builder)
    }

    /**
     * Sets only the level 5, with no sink, whereas initLogging also installs LogFacade.
     */
    fun initLogLevel() {
        L.init(5)
    }

    fun logBuildInfo() {
        L.logI(
            "build_info " + listOf(
                "channel:yingyongbao", "version:2.1.1", "user_id:devuser",
                "time:2026-09-10 10:34:16"
            )
        )
    }

    fun logEncoderInfo() {
        AppScope.getInstance().submit(AppScope.defaultScope()) {
            // Each codec lookup has its own try, so a failed video lookup still lets the audio one
            // run, and errors are logged as warnings rather than thrown.
            try {
                L.logD("ENCODER_V: " + CodecInfoJson.instance.getCachedEncoders("video/avc"))
            } catch (e: Exception) {
                L.logW("print video encoder", e)
            }

            try {
                L.logD("ENCODER_A: " + CodecInfoJson.instance.getCachedEncoders("audio/mp4a-latm"))
            } catch (e: Exception) {
                L.logW("print audio encoder", e)
            }
        }
    }
}
