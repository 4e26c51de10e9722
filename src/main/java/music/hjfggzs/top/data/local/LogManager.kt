/*
 * Appends timestamped log lines to a daily file, either in a plain directory or in a document tree
 * granted through the Storage Access Framework. init must run first: it keeps the application
 * context and picks one target, a tree URI when one is given, otherwise a directory. logSync is
 * the synchronized entry point. For a directory target it also rotates an oversized file and
 * deletes expired files after each write, while the tree-URI path only appends.
 */
package music.hjfggzs.top.data.local

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局单例日志管理器
 * 支持将日志同步写入到指定的目录（支持标准路径以及 SAF）中
 */
object LogManager {
    private const val MAX_FILE_SIZE = 10 * 1024 * 1024 // 10MB
    private const val RETENTION_DAYS = 7
    /**
     * After init, at most one of logFolder and logFolderUri is non-null, and logSync tests the URI
     * first.
     */
    private var logFolder: File? = null
    private var logFolderUri: android.net.Uri? = null
    private var isEnabled: Boolean = false
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private var appContext: android.content.Context? = null

    /**
     * 初始化日志目录
     */
    fun init(context: android.content.Context, enabled: Boolean, folderPath: String, folderUri: String = "") {
        appContext = context.applicationContext
        isEnabled = enabled
        // Disabling clears both targets, so later logSync calls return at once.
        if (!enabled) {
            logFolder = null
            logFolderUri = null
            return
        }

        // A non-empty folderUri wins over folderPath; the path branch runs only when no URI is
        // given.
        logFolderUri = folderUri.takeIf { it.isNotEmpty() }?.let { android.net.Uri.parse(it) }
        
        if (logFolderUri == null) {
            // An empty folderPath falls back to a "logs" subfolder of the app's external files
            // directory.
            val path = folderPath.ifEmpty {
                File(context.getExternalFilesDir(null), "logs").absolutePath
            }
            logFolder = File(path).apply {
                if (!exists()) mkdirs()
            }
        } else {
            logFolder = null
        }

        val targetDesc = logFolderUri?.toString() ?: (logFolder?.absolutePath ?: "")
        Log.d("LogManager", "Initialized: enabled=$enabled, target=$targetDesc")
        // Going through logSync means this first line is also written to the chosen target.
        logSync("LogManager", "Initialized: enabled=$enabled, target=$targetDesc")
    }

    /**
     * 同步写入一行日志
     */
    @Synchronized
    fun logSync(tag: String, message: String, level: String = "D") {
        if (!isEnabled) return
        
        val timestamp = dateFormat.format(Date())
        val logLine = "$timestamp [$level] $tag: $message\n"

        try {
            if (logFolderUri != null) {
                writeBySaf(logFolderUri!!, logLine)
            } else {
                val folder = logFolder ?: return
                val logFile = File(folder, currentFileName())

                // appendText creates the file on the first write of the day, since the name comes
                // from today's date.
                logFile.appendText(logLine)

                // 如果文件大小超过 10MB，从头归档
                if (logFile.length() > MAX_FILE_SIZE) {
                    val backupName = "log_${fileNameFormat.format(Date())}_${System.currentTimeMillis()}.txt"
                    logFile.renameTo(File(folder, backupName))
                }

                // 清理超期日志
                cleanOldLogs(folder)
            }
        } catch (e: Exception) {
            // I/O failures are only reported to Logcat, so logging never throws to the caller.
            Log.e("LogManager", "Failed to write log: ${e.message}")
        }
    }

    private fun writeBySaf(treeUri: android.net.Uri, logLine: String) {
        val context = appContext ?: return
        // Returns without writing when init never ran or the tree cannot be opened.
        val pickedDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri) ?: return
        val fileName = currentFileName()
        
        // 寻找当前文件
        var mLogFile = pickedDir.findFile(fileName)
        if (mLogFile == null) {
            // createFile may return null, in which case the line is dropped.
            mLogFile = pickedDir.createFile("text/plain", fileName)
        }
        
        mLogFile?.let { file: androidx.documentfile.provider.DocumentFile ->
            context.contentResolver.openOutputStream(file.uri, "wa")?.use { outputStream: java.io.OutputStream ->
                outputStream.write(logLine.toByteArray())
            }
        }
    }

    /**
     * Names carry only the day, so all lines of one day share a file until it is rotated.
     */
    private fun currentFileName(): String = "log_${fileNameFormat.format(Date())}.txt"

    /**
     * 清理超过 7 天的日志
     */
    private fun cleanOldLogs(folder: File) {
        try {
            // The cutoff is now minus 604,800,000 ms (7 × 86,400,000). Every regular file in the
            // folder is judged by lastModified, not only files this class named.
            val cutoffTime = System.currentTimeMillis() - (RETENTION_DAYS * 24 * 60 * 60 * 1000L)
            folder.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoffTime) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            Log.e("LogManager", "Failed to clean old logs: ${e.message}")
        }
    }
}
