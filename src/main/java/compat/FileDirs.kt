/*
 * Returns the context's no-backup files directory, which Android leaves out of automatic backups.
 */
package compat

import android.content.Context
import java.io.File

object FileDirs {
    @JvmStatic
    fun noBackupDir(context: Context): File = context.noBackupFilesDir
}
