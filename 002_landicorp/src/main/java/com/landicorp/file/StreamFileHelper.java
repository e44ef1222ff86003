/*
 * Keeps one output stream and one input stream open per path, in two maps keyed by the path
 * string, so repeated writes reuse the same handle. openStreams must come first. writeText and
 * writeBytes look up the output stream by the same string, and release closes and forgets both
 * streams. The file and folder helpers match those in FileUtil, except that createFile here does
 * not create parent folders.
 */
package com.landicorp.file;

import com.landicorp.logcat.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class StreamFileHelper {
    private static final String TAG = "landi_tag_andcomlib_LTFile";

    /**
     * Keyed by the exact path string given to openStreams, so two spellings of one file get
     * separate entries.
     */
    HashMap<String, FileOutputStream> outputs = new HashMap<String, FileOutputStream>();
    HashMap<String, FileInputStream> inputs = new HashMap<String, FileInputStream>();

    /**
     * 该文件是否存在
     *
     * @return
     */
    public boolean exists(File file) {
        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * 该文件是否存在
     *
     * @param filename
     * @return
     */
    public boolean exists(String filename) {
        return exists(new File(filename));
    }

    /**
     * 创建一个文件夹
     */
    public boolean makeDirs(String directory) {
        boolean dirOk = false;
        if (directory != null) {
            File file = new File(directory);
            if (file.exists()) {
                // 目录已经存在
                dirOk = true;
            } else {
                dirOk = file.mkdirs();
            }
        }
        return dirOk;
    }

    /**
     * 删除一个文件夹
     *
     * @param dir
     * @return
     */
    public boolean deleteDir(String dir) {
        boolean ok = true;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        // 获取所有文件列表
        File[] files = dirFile.listFiles();

        // Children go first, with recursion into subfolders. The first failure stops the loop and
        // leaves this folder in place.
        for (File f : files) {
            if (f.isFile()) {
                // 删除文件
                ok = deleteFile(f.getAbsolutePath());
            } else {
                // 递归删除文件夹
                ok = deleteDir(f.getAbsolutePath());
            }
            if (!ok) {
                break;
            }
        }
        if (ok) {
            if (!dirFile.delete()) {
                return false;
            }
        }
        return ok;
    }

    /**
     * 创建一个文件
     */
    public boolean createFile(String filename) {
        return createFile(new File(filename));
    }

    /**
     * 创建一个文件
     */
    public boolean createFile(File file) {
        // No parent folder is made here, so a missing parent makes createNewFile throw and the
        // result false.
        boolean operation = true;
        try {
            if (file.exists()) {
                operation = true;
            } else {
                operation = file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            operation = false;
        }
        return operation;
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String filename) {
        return deleteFile(new File(filename));
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(File file) {
        boolean ok = false;
        if (file.isFile() && file.exists()) {
            ok = file.delete();
        }
        Logger.debug(TAG, "rmFile " + file.getAbsolutePath() + " " + ok);
        return ok;
    }

    /**
     * 打开文件输出流和输入流
     *
     * @param existingFile
     * @param append
     * @return
     */
    public boolean openStreams(String existingFile, boolean append) {
        // A path already open in either map returns true at once, and the new append flag is then
        // ignored.
        if (outputs.containsKey(existingFile) || inputs.containsKey(existingFile)) {
            return true;
        }
        boolean ok = true;
        File file = new File(existingFile);

        // A missing file is created first, so the input stream below can open it.
        if (!exists(file)) {
            ok = createFile(file);
            if (!ok) {
                return false;
            }
        }

        FileOutputStream osOut = null;
        FileInputStream osIn = null;
        try {
            // Both streams go into the maps only after both open. If opening the input fails, the
            // output is closed so it is not left open.
            osOut = new FileOutputStream(file, append);
            osIn = new FileInputStream(existingFile);
            outputs.put(existingFile, osOut);
            inputs.put(existingFile, osIn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeStream(osOut);
            return false;
        }

        return true;
    }

    /**
     * 写入文本
     *
     * @param existingFile 指定要写入的文本文件 需先通过openStreams打开
     * @return
     */
    public boolean writeText(String existingFile, String text, boolean append) {
        OutputStreamWriter osw = null;
        // The append argument has no effect; where text lands follows the flag given to
        // openStreams. A new writer wraps the shared stream on each call and is flushed but not
        // closed, so the stream stays usable.
        FileOutputStream os = outputs.get(existingFile);
        try {
            osw = new OutputStreamWriter(os, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            osw.write(text);
            osw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 写入数据
     *
     * @param existingFile
     * @param writeBuf
     * @param append
     * @return
     */
    public boolean writeBytes(String existingFile, byte[] writeBuf, boolean append) {
        FileOutputStream os = outputs.get(existingFile);

        try {
            // Writes through the stream opened by openStreams; the append argument is not used.
            os.write(writeBuf);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 始终返回true
     *
     * @return
     */
    public boolean isReady() {
        return true;
    }

    /**
     * 始终返回true
     *
     * @param existingFile
     * @return
     */
    public boolean release(String existingFile) {
        // remove returns null for an unknown path and closeStream ignores null, so release can be
        // called twice.
        closeStream(outputs.remove(existingFile));
        closeStream(inputs.remove(existingFile));
        return true;
    }

    /**
     * Close errors are printed and swallowed, so callers get no signal of them.
     */
    private static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
