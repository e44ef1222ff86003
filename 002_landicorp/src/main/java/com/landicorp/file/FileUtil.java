/*
 * Static helpers gather every regular file under a folder tree, order files by length, and build
 * test buffers, random ints and XOR checksums. Instance methods create, delete, write and read
 * files on disk. The write methods first create a missing file through createFile, which creates
 * its parent folders through makeDirs. deleteDir removes a tree bottom-up through deleteFile and
 * itself. The self tests chain these calls: runSelfTest builds a folder under the SD card path,
 * deletes it and recreates a file, and runReadWriteCheck writes a buffer of random length, reads
 * it back and compares it byte for byte.
 */
package com.landicorp.file;

import android.content.Context;

import com.landicorp.logcat.Logger;
import com.landicorp.storage.SdCardHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * FileUtil helps to do some operations like create file, delete dir,
 * read and write files, and generates test data
 */

public class FileUtil {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "landi_tag_andcomlib_FileCfg";

    ///// 以下是辅助操作

    /**
     * 列出某个文件夹下的所有文件（只是文件）
     *
     * @param dir 文件夹所在的目录
     * @param f   返回的文件变量
     */
    public static void collectFiles(String dir, ArrayList<File> f) {

        File d = new File(dir);
        // listFiles yields null when the path is not a readable folder; that case adds nothing and
        // returns quietly.
        File[] fs = d.listFiles();

        if (fs == null) {
            return;
        }

        // 遍历目录下的文件或文件夹
        for (File son : fs) {
            // Subfolders are walked depth-first, so only plain files land in the list. The list is
            // only appended to, never cleared, so a caller can gather several roots into one list.
            if (son.isDirectory()) {
                // 是文件夹
                collectFiles(son.getAbsolutePath(), f);
            } else {
                f.add(son);
            }
        }
    }

    /**
     * 按文件长度从小到大排序
     *
     * @param f
     * @return
     */
    public static File[] sortBySize(ArrayList<File> f) {
        int sz = f.size();
        // Copies into a fresh array, so the caller's list keeps its own order.
        File files[] = new File[sz];
        for (int i = 0; i < sz; i++) {
            files[i] = f.get(i);
        }

        File temp;
        // Exchange sort, ascending by length, with length() read from disk on each compare.
        // Lengths 30,10,20 become 10,30,20 at i=0, then 10,20,30 at i=1.
        for (int i = 0; i < files.length - 1; i++) {
            for (int j = i + 1; j < files.length; j++) {
                if (files[i].length() > files[j].length()) {
                    // 交换
                    temp = files[i];
                    files[i] = files[j];
                    files[j] = temp;
                }
            }
        }

        for (int i = 0; i < sz; i++) {
            Logger.debug(TAG, "file: " + files[i].getAbsolutePath() + " ;length:" + files[i].length());
        }

        return files;
    }

    //////// 生成测试数据

    //全1
    public final static int FILL_ONES = 1;
    //0~0xff循环
    public final static int FILL_SEQUENCE = 2;
    //全0
    public final static int FILL_ZERO = 3;
    //随机
    public final static int FILL_RANDOM = 4;

    /**
     * 用于生成测试buffer
     *
     * @param mode 见FILL_开头的常量
     */
    public static byte[] fillBytes(int size, int mode) {
        // An unknown mode falls to default and returns the array still all zero, the same result
        // as FILL_ZERO.
        byte[] buf = new byte[size];

        switch (mode) {
            case FILL_ONES:
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = (byte) 0xff;
                }
                break;
            case FILL_SEQUENCE:
                for (int i = 0; i < buf.length; i++) {
                    // Counts 0..255 and wraps, so index 256 holds 0 again and index 257 holds 1.
                    buf[i] = (byte) (i % 0x100);
                }
                break;
            case FILL_ZERO:
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = 0x00;
                }
                break;
            case FILL_RANDOM:
                for (int i = 0; i < buf.length; i++) {
                    // Math.random()*10*256 lies in [0,2560), and %256 folds it into [0,256) before
                    // the int cast. The byte cast then maps 128..255 onto -128..-1.
                    buf[i] = (byte) (int) (Math.random() * 10 * 0x100 % 0x100);
                }
                break;
            default:
                break;
        }
        return buf;
    }

    /**
     * 生成一个随机数 该随机数范围是 0~range-1
     *
     * @param range
     * @return
     */
    public static int randomInt(int range) {
        // A new Random seeded with the current millisecond is built on each call. nextInt throws
        // IllegalArgumentException when range is zero or negative.
        return new Random(System.currentTimeMillis()).nextInt(range);
    }

    /**
     * 生成一个随机数 该随机数范围是 rangeMin~rangeMax-1
     *
     * @param rangeMin
     * @param rangeMax
     * @return
     */
    public static int randomInRange(int rangeMin, int rangeMax) {
        // The result lies in [rangeMin, rangeMax): for 5 and 8 it draws 0..2 and shifts that to
        // 5..7. rangeMax must exceed rangeMin, or randomInt throws.
        int r = randomInt(rangeMax - rangeMin);
        r += rangeMin;
        return r;
    }

    ///// 校验数据

    /**
     * 比较两个byte数组是否相等
     *
     * @param buffer1
     * @param buffer2
     * @return 相等时返回true,否则false
     */
    public static boolean bytesEqual(byte[] buffer1, byte[] buffer2) {
        // Arrays.equals is true when both arrays are null, or when both hold the same bytes in the
        // same order.
        return Arrays.equals(buffer1, buffer2);
    }

    /**
     * @param data  源数据
     * @param cmp   待比较的数据
     * @param xored 待比较的数据是否为源数据按位取反
     * @return
     */
    public static boolean compareBytes(byte[] data, byte[] cmp, boolean xored) {

        // The inverted copy is built even when xored is false, so data must not be null. For
        // example, source 0x0F matches cmp 0xF0 only when xored is true.
        byte[] xordata = new byte[data.length];
        for (int i = 0; i < xordata.length; i++) {
            xordata[i] = (byte) ~data[i];
        }
        if (xored)
            return bytesEqual(xordata, cmp);
        else
            return bytesEqual(data, cmp);
    }

    /**
     * 计算校验和（全部异或）
     *
     * @param buffer
     * @return
     */
    public static byte checksum(byte[] buffer) {
        // XOR of all bytes, so an empty buffer gives 0. For example, 0x12 ^ 0x34 gives 0x26.
        byte val = 0x00;

        for (byte b : buffer) {
            val ^= b;
        }
        return val;
    }

    ///////// file util 文件操作

    /**
     * 创建一个文件夹
     */
    public boolean makeDirs(String directory) {
        // Returns true when the path already exists, even as a plain file. Returns false for null
        // or when mkdirs fails.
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
        // A missing path or a plain file is reported as failure without touching anything.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }
        // Children are removed first: files through deleteFile and subfolders by recursion. The
        // first failure stops the loop and leaves the remaining entries and this folder in place.
        for (File f : files) {
            if (f.isFile()) {
                // 删除文件
                ok = deleteFile(f.getAbsolutePath());
            } else {
                ok = deleteDir(f.getAbsolutePath());
            }
            if (!ok) {
                break;
            }
        }
        if (ok) {
            // The folder itself is removed only once it is empty; a failed delete here returns
            // false.
            if (!dirFile.delete()) {
                return false;
            }
        }
        return ok;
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
     * 创建一个文件 会先检查父目录是否存在
     */
    public boolean createFile(String filename) {
        return createFile(new File(filename));
    }

    /**
     * 创建一个文件
     */
    public boolean createFile(File file) {
        boolean operation = true;
        // For a bare name with no folder part, getParent is null, makeDirs returns false, and so
        // createFile returns false.
        String parent = file.getParent();

        if (!makeDirs(parent)) {
            Logger.debug(TAG, "make parent dir :" + parent + " error");
            return false;
        }
        try {
            // An existing file counts as success. An exception from createNewFile, such as denied
            // permission, is printed and turned into false.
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
        // Only regular files are removed; a folder or a missing path gives false. The outcome is
        // logged either way.
        if (file.isFile() && file.exists()) {
            ok = file.delete();
        }
        Logger.debug(TAG, "rmFile " + file.getAbsolutePath() + " " + ok);
        return ok;
    }

    /**
     * 以utf-8编码写入文本
     *
     * @param existingFile
     * @param text
     * @param append
     * @return
     */
    public boolean writeText(String existingFile, String text, boolean append) {
        return writeText(existingFile, text, append, "utf-8");
    }

    /**
     * 写入文本
     *
     * @param existingFile 指定要写入的文本文件 不存在时会先创建
     * @return
     */
    public boolean writeText(String existingFile, String text, boolean append, String encoding) {
        boolean ok = true;

        // A missing file is created first, together with its parent folders, so callers need not
        // prepare the path.
        if (!exists(existingFile)) {
            Logger.debug(TAG, "when write " + existingFile + " .the file is not exists");
            ok = createFile(existingFile);
            if (!ok) {
                Logger.debug(TAG, "mkFile " + existingFile + " error");
                return false;
            }
        }

        FileOutputStream os = null;
        OutputStreamWriter osw = null;

        try {
            // With append true the text goes to the end of the file; with false the file is
            // truncated before writing.
            os = new FileOutputStream(existingFile, append);
            osw = new OutputStreamWriter(os, encoding);
            osw.write(text);
            osw.flush();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            // A failure while closing also turns the result false, even after a successful write.
            try {
                if (osw != null) {
                    osw.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        return ok;
    }

    public boolean writeBytes(String existingFile, byte[] writeBuf, boolean append) {
        boolean ok = true;

        if (!exists(existingFile)) {
            Logger.debug(TAG, "when write " + existingFile + " .the file is not exists");
            ok = createFile(existingFile);
            if (!ok) {
                Logger.debug(TAG, "mkFile " + existingFile + " error");
                return false;
            }
        }

        FileOutputStream os = null;

        try {
            // With append false the file is truncated, so it holds exactly writeBuf afterwards.
            os = new FileOutputStream(existingFile, append);
            os.write(writeBuf);
            os.flush();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        return ok;
    }

    public long fileLength(String filename) {
        File f = new File(filename);
        // File.length gives 0 for a missing file or when the size cannot be read.
        return f.length();
    }

    /**
     * 读取Bytes
     *
     * @param filename
     * @param readBuf
     * @param len
     * @return
     */
    public int readBytes(String filename, byte[] readBuf, int len) {

        FileInputStream is = null;
        int readLen = 0;
        try {
            is = new FileInputStream(filename);
            // One read call only: it may return fewer than len bytes, and -1 at end of file when
            // len is positive. readBuf needs room for len bytes. An open or read error leaves
            // readLen at 0.
            readLen = is.read(readBuf, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed close discards what was read and reports 0.
                readLen = 0;
            }
        }
        return readLen;
    }

    ///////// 自测试

    /**
     * 测试文件基本操作的稳定性
     *
     * @return
     */
    public boolean runSelfTest(Context ctx) {
        SdCardHelper sdCardHelper = new SdCardHelper();
        // The folder name is appended directly, so the SD card path needs its own trailing
        // separator.
        String dir = sdCardHelper.getSdCardPath() + "fileTest/";
        boolean ok = makeDirs(dir);
        Logger.debug(TAG, "mkDir:" + ok);
        if (ok) {
            ok = createFile(dir + "test.txt");
            Logger.debug(TAG, "mkFile:" + ok);
            if (ok) {
                // Deleting the folder with its file and then recreating the file checks that
                // createFile rebuilds the missing parent folder. Any failed step returns false.
                if (deleteDir(dir)) {
                    ok = createFile(dir + "test.txt");
                    Logger.debug(TAG, "mkFile:" + ok);
                    return ok;
                }
            }
        }
        return false;
    }

    /**
     * 压力写文件 累计失败3次后退出
     */
    public void stressWrite() {
        // Appends numbered marker text to a fixed path in an endless loop. Only the third failed
        // write ends it, counted in total rather than in a row. The number in the text rises with
        // every attempt, failed or not.
        boolean ok = true;
        int errCnt = 0, okCnt = 0;
        do {
            ok = writeText("/mnt/sdcard/fileTest/debug.txt", "#########excuseTime:" + (++okCnt) + "#############", true);
            Logger.debug(TAG, "writeTest " + okCnt + ":" + ok);
            if (!ok) {
                errCnt++;
            }
            if (errCnt == 3) {
                break;
            }
        } while (true);
    }

    /**
     * 自动进行写文件，读文件，校验操作
     * 文件的长度由随机数决定
     *
     * @param ctx
     * @return
     */
    public boolean runReadWriteCheck(Context ctx) {
        boolean ok = true;
        SdCardHelper scdr = new SdCardHelper();
        String fileCache = scdr.getSdCardPath() + "fileTest/";
        String fileName = fileCache + "log.txt";
        Logger.debug(TAG, "file test name:" + fileName);
        int fileLen = 0;
        // 随机产生一个文件长度
        fileLen = randomInt(1024);

        byte[] buf = new byte[fileLen];

        if (!makeDirs(fileCache)) {
            Logger.error(TAG, "mkDir:" + fileCache + " error!!!");
            ok = false;
        } else if (!createFile(fileName)) {
            Logger.error(TAG, "mkFile " + fileName + " err!");
            ok = false;
        } else {
            byte[] wBuf = fillBytes(fileLen, FILL_ONES);
            // 写文件
            if (!writeBytes(fileName, wBuf, false)) {
                ok = false;
                Logger.error(TAG, "writeFile:" + fileLen + " err!");
            }
            // 读文件
            int l = readBytes(fileName, buf, fileLen);
            // Each failure sets ok to false, but the later steps still run and log, so one run can
            // report several errors.
            if (l != fileLen) {
                ok = false;
                Logger.error(TAG, "readFile err! exp" + fileLen + " act:" + l);
            }
            // 比较文件内容
            if (!bytesEqual(wBuf, buf)) {
                Logger.error(TAG, "cmp err!");
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Rewrites a text file in place. Each line that contains sourceBuf is replaced whole by
     * replaceBuf, and an empty sourceBuf matches every line. Every line ends in CRLF whatever its
     * first ending was. The whole text is held in memory between reading and rewriting, and
     * FileReader and FileWriter use the platform default charset. A missing file throws from the
     * FileReader constructor.
     */
    public void replaceLine(String filename, String sourceBuf, String replaceBuf) throws IOException {
        File file = new File(filename);
        Logger.debug(TAG, "EXISTS:" + file.exists() + " ; length :" + file.length());
        BufferedReader br = null;
        String line = null;
        StringBuffer buf = new StringBuffer();

        br = new BufferedReader(new FileReader(filename));

        try {
            Logger.debug(TAG, "TEST:" + file.length());

            while ((line = br.readLine()) != null) {
                Logger.debug(TAG, line);
                // 替换包含指定字符串的整行
                if (line.contains(sourceBuf)) {
                    Logger.debug(TAG, "contains the source buf");
                    buf.append(replaceBuf + "\r\n");
                } else {
                    Logger.debug(TAG, "dis contains the source buf");
                    buf.append(line + "\r\n");
                }
            }
        } finally {
            br.close();
        }

        // The file is reopened for writing only after the reader is closed, and FileWriter
        // truncates it first.
        BufferedWriter bufw = new BufferedWriter(new FileWriter(filename));
        try {
            // 将内容写入文件中
            bufw.write(buf.toString());
        } finally {
            bufw.close();
        }
    }

}
