/*
 * Plays one button sound through a shared SoundPool; the sound is chosen by a content URI stored
 * in the Settings_press_sound preference. init builds the pool with six streams on the music
 * stream, then calls reloadSounds. reloadSounds turns the URI into a file path through the
 * MediaStore DATA column and swaps the loaded sound. playButtonPressSound plays the soundId from
 * the last load and does nothing until init has run.
 */
package rils.apps.touchportal

import android.content.ContentResolver
import android.content.Context
import android.database.CursorIndexOutOfBoundsException
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.provider.MediaStore
import androidx.preference.PreferenceManager
import rils.apps.touchportal.base.Logger

/**
 * Singleton that plays the configured button press sound
 */
object SoundManager {


    private var soundPool: SoundPool? = null

    /**
     * Set only at the end of init, so a press before then plays nothing.
     */
    private var isInitialized: Boolean = false

    /**
     * Zero until the first load. reloadSounds unloads this id before loading the next file.
     */
    private var soundId: Int = 0

    /**
     * Safe to call again. The old pool is released before it is replaced.
     */
    fun init(context: Context) {

        Logger.log("Audio", "Initializing...")
        this.soundPool?.release()
        this.soundPool = SoundPool(6, AudioManager.STREAM_MUSIC, 0)
        reloadSounds(context)

        this.isInitialized = true
        Logger.log("Audio", "Initialized!")
    }

    fun playButtonPressSound() {
        if(this.isInitialized) {
            Logger.log("Audio", "Playing audio: $soundId")
            val streamId = this.soundPool?.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f)
            Logger.log("Audio", "Playing audio result: $streamId")
        }
    }

    fun reloadSounds(context: Context) {
        Logger.log("Audio", "Reloading Audio - reloading sounds")

        val automationSoundSetting = PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_press_sound", "")
        val fileUri: Uri = Uri.parse(automationSoundSetting)

        val audioPath = getFilePathFromContentUri(fileUri, context.contentResolver)

        // A blank path keeps the previously loaded sound. A missing pool, as before the first
        // init, returns without touching soundId.
        if(audioPath.isNotBlank()) {

            val currentSoundPool = this.soundPool ?: return

            Logger.log("Audio", "Reloading Audio - Unloading previous audio: $soundId")
            currentSoundPool.unload(soundId)
            Logger.log("Audio", "Reloading Audio - Loaded new audio... $audioPath")
            soundId = currentSoundPool.load(audioPath, 1)
            Logger.log("Audio", "Reloading Audio - Loaded new audio: $soundId")
        }
        else {
            Logger.logError("Audio", "Reloading Audio - audio file path is empty")
        }
    }

    private fun getFilePathFromContentUri(audioUri: Uri, contentResolver: ContentResolver): String {
        var filePath = ""
        val filePathColumn = arrayOf(MediaStore.Audio.Media.DATA)
        try {
            // The empty string comes back in each of these cases: a null cursor, no rows
            // (moveToFirst fails and getString throws), or any exception. reloadSounds treats that
            // empty string as no sound.
            val cursor = contentResolver.query(audioUri, filePathColumn, null, null, null) ?: return filePath
            cursor.use {
                cursor.moveToFirst()
                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                filePath = cursor.getString(columnIndex)
            }
        } catch (e: IllegalArgumentException) {
            Logger.logError("Audio", "Could get file path from content data (1) $audioUri: ${e.message}")
        } catch (e: CursorIndexOutOfBoundsException) {
            Logger.logError("Audio", "Could get file path from content data (2) $audioUri: ${e.message}")
        } catch (e: SecurityException) {
            Logger.logError("Audio", "Could get file path from content data (3) $audioUri: ${e.message}")
        }
        catch (e: Exception) {
            Logger.logError("Audio", "Could get file path from content data (4) $audioUri: ${e.message}")
        }

        return filePath
    }
}
