/*
 * Each direction maps null to null; pathToFile rebuilds a File from the stored text when a row
 * loads.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.TypeConverter
import java.io.File

/** Room converters other than dates: a File is stored as its path. */
class Converters {
    @TypeConverter
    fun fileToPath(file: File?): String? = file?.path

    @TypeConverter
    fun pathToFile(path: String?): File? = path?.let { File(it) }
}
